package unnamed;

/**
 * The images of the map's NPCs (GameWorld.npcImages): dropped when the map changes and
 * refreshed from the record store once in a while.
 */
public final class SceneCache
{
	public static void clearAll()
	{
		// All images go on a map change; the new map's images are read when drawn.
		GameWorld.npcImages.clear();
	}

	/** Drops the NPC images not used lately; they are read again when next drawn. */
	public static void refresh()
	{
		ImageCache.purgeStale(GameWorld.npcImages);
	}
}
