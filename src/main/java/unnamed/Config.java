package unnamed;

/**
 * The configuration of the current scene, filled when a map loads.
 */
public final class Config
{
	public static int tileSize = 16;
	public static WeatherEffect[] effects;
}
