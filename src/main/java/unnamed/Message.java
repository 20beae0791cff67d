package unnamed;

/**
 * One protocol message: a short id and its raw payload.
 */
public final class Message {

    short id;
    byte[] payload;

    public Message(short id, byte[] payload) {
        this.id = id;
        this.payload = payload;
    }
}
