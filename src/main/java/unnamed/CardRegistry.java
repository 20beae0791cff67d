package unnamed;

import java.util.Hashtable;

/**
 * Card and equipment definitions (server data): one entry per card id, the kind of item each
 * equipment slot takes and the slot each kind goes to.
 */
public final class CardRegistry
{
	private static Hashtable definitions = new Hashtable();
	/** The Forge's materials (ShopItem) by id (as text). */
	public static Hashtable materials = new Hashtable();
	/** The item kind each of the 12 equipment slots takes: -2 opens no picker, -1 the kind of the hero's class. */
	public static int[] slotTypes = { -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2 };
	/** The equipment slot each item kind goes to; -1 for rings, which go to slot 3 or 9. */
	public static int[] kindSlots = new int[0];

	/** Null until the definition arrives. */
	public String name;
	/** The item's image id. */
	public int imageId;
	/** The item's kind. */
	public int kind;
	/** The stat amounts, by stat id. */
	public int[] statAmounts;

	/** The entry of a card id; an empty one (no name) is kept for the definition to fill. */
	public static CardRegistry find(short id)
	{
		// Keys are Integer, so equal ids share one entry; looking up an unknown id adds an empty
		// entry that stays.
		Integer key = new Integer(id);
		CardRegistry entry = (CardRegistry) definitions.get(key);
		if (entry == null)
		{
			entry = new CardRegistry();
			definitions.put(key, entry);
		}
		return entry;
	}
}
