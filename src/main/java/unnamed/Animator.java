package unnamed;

/**
 * The delay before a changed panel animates again.
 */
public final class Animator
{
	/**
	 * One value shared by every panel; it starts at 0.
	 */
	public static int frameDelay;
}
