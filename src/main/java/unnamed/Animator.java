package unnamed;

/**
 * The delay before a changed panel animates again.
 */
public final class Animator
{
	public static int frameDelay;

	/* members added by later slices go above this line */
}
