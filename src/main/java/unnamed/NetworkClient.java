/*
 * Keeps the single socket link to the game server: it opens the link on a background thread,
 * frames and optionally encrypts outgoing packets, and tears the link down. connect clears the
 * send queue and starts a ConnectTask, and package-level static accessors let other classes set
 * the socket and output stream, reach the queue, write packets and reset. Each packet goes out as
 * a type byte, a two-byte length and the payload. Once encrypted is set, outgoing bytes are XORed
 * with cipherKey at a running write position, and decryptByte undoes incoming bytes with a
 * separate read position; reset clears the key, both positions and the flags and closes the
 * streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NetworkClient {

    private static NetworkClient instance = new NetworkClient();

    public PacketHandler handler;
    private com.dorverio.knight.SocketConnection socket;
    private DataOutputStream output;
    public DataInputStream input;
    public boolean connected;
    public boolean connecting;
    /**
     * Packets handed to queuePacket wait here; connect empties it so nothing left from an earlier
     * session is sent.
     */
    private final PacketSender3 sendQueue = new PacketSender3(this);
    private Thread connector;
    public Thread receiver;
    private int bytesSent;
    public int retries;
    boolean encrypted;
    /**
     * XOR key, null until set from outside this class; encryptByte and decryptByte walk it with
     * their own positions.
     */
    public byte[] cipherKey = null;
    private byte readKeyPos;
    private byte writeKeyPos;
    long lastActivity;
    public static boolean timedOut;
    public static int packetCount = 0;

    public static NetworkClient getInstance() {
        return instance;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    public final void connect(String host, int port) {
        // Ignored while a connect is under way or a link is up.
        if (!connecting && !connected) {
            if (this.sendQueue.queue != null) {
                this.sendQueue.queue.removeAllElements();
            }
            encrypted = false;
            socket = null;
            // the server port is fixed; the port argument is not used
            connector = new Thread(new ConnectTask(this, host, 19129));
            connector.start();
        }
    }

    public final void queuePacket(PacketStream packet) {
        this.sendQueue.queue.addElement(packet);
    }

    /**
     * Synchronized so that writes from different threads neither interleave on the stream nor
     * advance writeKeyPos out of order. The length goes high byte first, so a 300-byte payload
     * gets length bytes 0x01 and 0x2C.
     */
    private synchronized void writePacket(PacketStream packet) {
        byte[] payload = packet.toByteArray();
        try {
            if (encrypted) {
                byte opcode = encryptByte(packet.type);
                output.writeByte(opcode);
            } else {
                output.writeByte(packet.type);
            }
            if (payload == null) {
                // A packet with no payload is sent with a zero length and no body.
                output.writeShort(0);
                bytesSent += 5;
            } else {
                int length = payload.length;
                if (encrypted) {
                    byte high = encryptByte((byte) (length >> 8));
                    output.writeByte(high);
                    byte low = encryptByte((byte) length);
                    output.writeByte(low);
                } else {
                    output.writeShort(length);
                }
                if (encrypted) {
                    // The payload array is XORed in place before it is written.
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] = encryptByte(payload[i]);
                    }
                }
                output.write(payload);
                // bytesSent counts 5 per packet plus the payload length, so a 10-byte payload adds
                // 15.
                bytesSent += 5 + payload.length;
            }
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //client outgoing
    private byte encryptByte(byte value) {
        // With a 4-byte key, position 3 uses key[3] and then wraps to 0, so the key repeats every
        // 4 bytes, running on across packets.
        byte out = (byte) ((value & 255) ^ (cipherKey[writeKeyPos++] & 255));
        if (writeKeyPos >= cipherKey.length) {
            writeKeyPos %= cipherKey.length;
        }
        return out;
    }

    public final void disconnect() {
        reset();
    }

    private void reset() {
        // a write still under way on the old link goes out plain, so it cannot move the key position
        encrypted = false;
        cipherKey = null;
        readKeyPos = writeKeyPos = 0;

        try {
            // connected and connecting are cleared before any close, so they read false even if a
            // close throws and skips the remaining steps.
            connected = false;
            connecting = false;
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            receiver = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These package-level static accessors give other classes in the package access to the private
     * link state and methods.
     */
    static com.dorverio.knight.SocketConnection getSocket(NetworkClient client) {
        return client.socket;
    }

    static void setSocket(NetworkClient client, com.dorverio.knight.SocketConnection socket) {
        client.socket = socket;
    }

    static void setOutput(NetworkClient client, DataOutputStream output) {
        client.output = output;
    }

    static PacketSender3 getSendQueue(NetworkClient client) {
        return client.sendQueue;
    }

    static void sendPacketInternal(NetworkClient client, PacketStream packet) {
        client.writePacket(packet);
    }

    static void resetConnection(NetworkClient client) {
        client.reset();
    }

    // uses its own key position, separate from the outgoing one
    static byte decryptByte(NetworkClient client, byte b) {
        // Same wrap as encryptByte: with a 4-byte key, the fifth incoming byte is XORed with
        // key[0] again.
        byte out = (byte) ((client.cipherKey[client.readKeyPos++] & 255) ^ (b & 255));
        if (client.readKeyPos >= client.cipherKey.length) {
            client.readKeyPos %= client.cipherKey.length;
        }
        return out;
    }
}
