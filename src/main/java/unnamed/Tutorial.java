package unnamed;

/**
 * Shows the tutorial hint for a step.
 */
public final class Tutorial
{
	public static void show(byte mode, byte step)
	{
	}

	/* members added by later slices go above this line */
}
