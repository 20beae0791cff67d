package unnamed;

/**
 * One piece of an effect frame: the id of the EffectEntry to draw, and its offset in pixels from
 * the effect's position.
 */
public final class TileRef {
	public short offsetX;
	public short offsetY;
	public byte entryId;

}
