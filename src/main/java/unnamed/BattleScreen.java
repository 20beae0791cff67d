package unnamed;

/**
 * The character-select screen: the account's characters.
 */
public final class BattleScreen extends Screen
{
	public static boolean active;
	public static int lastSelected = -1;

	/** The account's characters (Creatures with their part ids), filled from the server's list. */
	public static com.dorverio.knight.ObjectList units = new com.dorverio.knight.ObjectList();

	/* members added by later slices go above this line */
}
