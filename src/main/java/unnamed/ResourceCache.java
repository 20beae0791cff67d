package unnamed;

/**
 * The decorations' effect sheets and frame tables, loaded from the jar by id; dropped when the
 * map changes, the new map's decorations load theirs again.
 */
public final class ResourceCache
{
	public static void clearAll()
	{
		// Sheets and frame tables go together. Each loads again by id when a decoration next asks
		// for it.
		EffectImageCache.clearCache();
		EffectSet.cache.clear();
	}
}
