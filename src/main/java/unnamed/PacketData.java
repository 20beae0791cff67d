/*
 * Pairs a Bitmap source with a byte-array payload as a plain mutable holder; payload starts null.
 */
package unnamed;

import com.dorverio.knight.Bitmap;

public final class PacketData {
    public Bitmap source;
    public byte[] payload = null;

    public PacketData() {
    }

    public PacketData(Bitmap bitmap, byte[] data) {
        this.source = bitmap;
        this.payload = data;
    }
}
