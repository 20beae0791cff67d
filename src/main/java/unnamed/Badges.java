package unnamed;

/**
 * The counts shown on the second and third menu tabs.
 */
public final class Badges
{
	public static int secondTabCount, thirdTabCount;

	/* members added by later slices go above this line */
}
