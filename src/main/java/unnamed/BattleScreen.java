package unnamed;

/**
 * The character-select screen: the account's characters.
 */
public final class BattleScreen extends Screen
{
	public static boolean active;
	public static int lastSelected = -1;
}
