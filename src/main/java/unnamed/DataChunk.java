package unnamed;

/**
 * A raw block of bytes with an id and a count.
 */
public final class DataChunk {
    public int count;
    public int id;
    public byte[] data;
}
