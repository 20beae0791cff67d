package unnamed;

/**
 * Whether the active screen takes input: a new screen waits one frame before it does.
 */
public final class InputState
{
	/**
	 * Navigator.handleKeyInput and handleTouch return at once while this is false.
	 */
	public boolean enabled;
}
