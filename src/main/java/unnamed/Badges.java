package unnamed;

/**
 * The counts shown on the second and third menu tabs.
 */
public final class Badges
{
	/**
	 * Static counts shared by every menu; both start at 0.
	 */
	public static int secondTabCount, thirdTabCount;
}
