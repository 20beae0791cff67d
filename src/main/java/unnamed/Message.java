package unnamed;

/**
 * An image waiting to be saved in the record store (EventPump): its id and its PNG bytes.
 */
public final class Message {

    short id;
    byte[] payload;

    public Message(short id, byte[] payload) {
        this.id = id;
        this.payload = payload;
    }
}
