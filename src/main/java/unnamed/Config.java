package unnamed;

/**
 * The configuration of the current scene, filled when a map loads.
 */
public final class Config
{
	/**
	 * Pixels per tile. GameMap divides by this value, so it must stay above 0. With 16, pixel 40
	 * falls in tile 2.
	 */
	public static int tileSize = 16;
	/**
	 * Null until it is assigned.
	 */
	public static WeatherEffect[] effects;

	/** The client's platform; 1 and 2 have no in-game store. */
	public static int platform;

	/** 2 shows the monsters on the minimaps. */
	public static int mode;

	/** The minimap tiles: a 3 x 3 cell per tile code (Game.map.tiles - 1), stacked in one column; the minimap scale cuts 1 to 3 px of each. */
	public static com.dorverio.knight.Bitmap tileSheet;

	/** The scene's particles (Particle), also drawn as bars on the minimap image. */
	public static com.dorverio.knight.ObjectList particles = new com.dorverio.knight.ObjectList();

	/** Frames of screen shake left; above 100 it shakes only vertically until 101. */
	public static int shakeTimer;
	/** The map's decorations, drawn depth-sorted with the units. */
	public static Entity[] sceneEntities = new Entity[0];
	/** Transform of the exit arrow per particle sprite index: west, east, north, south (the image points up). */
	public static int[] particleSprites = { 6, 5, 0, 3 };
	/** A map that fits the view sets panTarget to panMax: the view then stays on the map's centre. */
	public static int panTarget, panMax = -1;

	/** The player's gold as the scene's HUD shows it. */
	public static String getGoldText()
	{
		// GameWorld.player must be set before this is called, or it throws a NullPointerException.
		return ShopItem.formatDecimal(GameWorld.player.primaryCurrency);
	}
}
