package unnamed;

/**
 * The auto-fight state shared by the player's controls, and the icon of the floating talk button.
 */
public final class Shared
{
	/** Auto-fight has found a target. */
	public static boolean targetSet;
	/** 1 once the auto key (0) was pressed. */
	public static int autoMode;
	/**
	 * The talk button's icon, created once when the class loads and shared by every use.
	 */
	public static MapImage cursorSprite = new MapImage(-1, 24, 24);
}
