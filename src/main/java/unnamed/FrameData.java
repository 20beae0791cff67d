package unnamed;

/**
 * Bounds, offsets and size of one sprite frame, plus its parts.
 */
public final class FrameData {
    public short left;
    public short top;
    public short right;
    public short bottom;
    public short offsetX;
    public short offsetY;
    public int width;
    public int height;
    public byte flags;
    public byte mode;
    public ByteIntPair[] parts;
    public int cost;
    public int maxTargets;
    public int socketCount;
}
