package unnamed;

/**
 * Sound requests and a few global state values.
 */
public final class Sound
{
	public static byte level;
}
