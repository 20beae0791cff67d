package unnamed;

/**
 * Keeps the option dialogs' settings in the record store.
 */
public final class Settings
{
	public static void save()
	{
	}
}
