package unnamed;

/**
 * A clan record: a creature's clan badge (Creature.equipped), a row of the clan list, or the clan info panel.
 */
public final class ItemDefinition
{
	/** One line of the clan's stats: its icon id, amount and label. */
	public static final class Stat
	{
		public int id;
		public int amount;
		public String label;
	}

	public String name = "";
	/** The clan tag shown before member names. */
	public String upperName = "";
	public String description = "";
	/** Second text of the info panel. */
	public String icon = "";
	public String statName = "";
	/** The clan id: its icon is the pet image of that id. */
	public short id;
	public short typeId;
	public int spriteId;
	/** -1 marks a header row of the clan list. */
	public int grade;
	/** The member's rank: 127 leader down to 122; lower values are plain members. */
	public int code;
	/** In tenths of a percent. */
	public int statPercent;
	public int durability;
	public int maxDurability;
	public int weightFraction;
	public long price;
	public boolean locked;
	/** The membership has ended; the creature drops the badge on its next update. */
	public boolean expired;
	public Object extraInfo;
	public Object extraValue;
	public Stat[] stats;

	/** The rank badge frame: 0 for the leader (127) up to 5 (122), 6 for a plain member. */
	public int getEquipSlot()
	{
		int slot = 127 - this.code;
		return slot < 0 || slot > 5 ? 6 : slot;
	}

	/** The name of a rank, or "" for a plain member. */
	public static String getLabel(int rank)
	{
		int index = 127 - rank;
		return index >= 0 && index < Codes.FUSE_LABELS.length ? Codes.FUSE_LABELS[index] : "";
	}
}
