package unnamed;

/**
 * One level of a skill: its stats (times in milliseconds, crit and dodge in tenths of a percent),
 * its costs and targets, plus its stat bonuses.
 */
public final class FrameData {
    public short attack;
    public short cooldown;
    public short crit;
    public short dodge;
    public short nextCost;
    public short spare;
    public int speed;
    public int duration;
    public byte range;
    public byte mode;
    public ByteIntPair[] parts;
    public int cost;
    public int maxTargets;
    public int socketCount;
}
