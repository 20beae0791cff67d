/*
 * Holds one typed message body in one of two modes. The one-argument constructor makes a writable
 * buffer whose bytes toByteArray returns, and the package constructor reads a received array
 * through getDIS. The unused side's streams stay null, and the no-argument constructor leaves all
 * four null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class PacketStream {

    private ByteArrayOutputStream byteOut = null;
    private DataOutputStream dataOut = null;
    private ByteArrayInputStream byteIn = null;
    private DataInputStream dataIn = null;
    public byte type;

    public PacketStream() {
    }

    public PacketStream(byte type) {
        this.type = type;
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
    }

    PacketStream(byte type, byte[] array) {
        this.type = type;
        byteIn = new ByteArrayInputStream(array);
        dataIn = new DataInputStream(byteIn);
    }

    public final DataInputStream getDIS() {
        return dataIn;
    }

    public final DataOutputStream getStream() {
        return dataOut;
    }

    /**
     * Needs the one-argument constructor, because with the other two byteOut is null.
     */
    public final byte[] toByteArray() {
        return byteOut.toByteArray();
    }
}
