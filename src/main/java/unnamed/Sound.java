package unnamed;

/**
 * Sound requests and a few global state values.
 */
public final class Sound
{
	public static byte level;

	/** The sound effect the audio loop should play next; -1 when none is asked for. */
	public static int soundId = -1;

	/** Global state of the game; while it is readyState the scene stands still (no walking, no scene effects). */
	public static int gameState;
	/**
	 * gameState starts at 0, so the scene moves until gameState is set to readyState.
	 */
	public static int readyState = 1;

	/** Stops the sound: a request not yet played is dropped. */
	public final void stop()
	{
		// Only the pending request is dropped here; a sound that has already started is not
		// touched.
		soundId = -1;
	}

	/** Where the death choices sit: 0 on the left and right soft keys, 1 and 2 on the middle key. */
	public static int handMode;
}
