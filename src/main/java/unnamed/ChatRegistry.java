package unnamed;

/**
 * The chat tabs: world, party, clan and private ones.
 */
public final class ChatRegistry
{
	public static void open(String name, String sender, String text, byte kind, boolean show)
	{
	}
}
