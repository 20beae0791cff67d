package unnamed;

/**
 * The cost of raising a card from one level: gold, gems and the number of each material.
 */
public final class DataChunk {
    public int gold;
    public int gems;
    public byte[] materials;
}
