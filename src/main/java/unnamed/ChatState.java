package unnamed;

/**
 * The world's "begin" reply gate of the loading screen, and a notice that waits for the scene.
 */
public final class ChatState
{
	/** The server's "begin" reply has come: loading may finish. */
	public static boolean ready;
	/** A notice is waiting to be shown once the scene is back. */
	public static boolean pending;
	/**
	 * Starts empty, not null.
	 */
	public static String text = "";
}
