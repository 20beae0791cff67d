package unnamed;

/**
 * The images of the map's monsters (GameWorld.tableCache): dropped when the map changes and
 * refreshed from the record store once in a while.
 */
public final class SceneCache
{
	public static void clearAll()
	{
		GameWorld.tableCache.clear();
	}

	/** Drops the monster images not used lately; they are read again when next drawn. */
	public static void refresh()
	{
		ImageCache.purgeStale(GameWorld.tableCache);
	}
}
