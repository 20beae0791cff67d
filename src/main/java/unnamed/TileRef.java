package unnamed;

/**
 * Position of a tile in tile units, plus its layer.
 */
public final class TileRef {
	public short tileX;
	public short tileY;
	public byte layer;

}
