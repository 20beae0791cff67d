package unnamed;

/** One frame of an effect (EffectSet): the tiles drawn together, each an EffectEntry id with its offset. */
public final class EffectAnimation
{
	/**
	 * Null until filled, so a new frame has no tiles.
	 */
	public TileRef[] tiles;

	public EffectAnimation()
	{
	}
}
