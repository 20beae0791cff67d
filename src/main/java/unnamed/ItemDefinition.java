package unnamed;

/**
 * A clan record: a creature's clan badge (Creature.clan), a row of the clan list, or the clan info panel.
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
	public String tag = "";
	public String description = "";
	/** Second text of the info panel. */
	public String notice = "";
	public String bonusName = "";
	/** The clan's emblem: its icon is the pet image of that id; one clan's badges share it. */
	public short id;
	public short typeId;
	public int clanId;
	/** The clan's level; -1 marks a header row of the clan list. */
	public int level;
	/** The member's rank: 127 leader down to 122; lower values are plain members. */
	public int rank;
	/** In tenths of a percent. */
	public int bonus;
	public int members;
	public int maxMembers;
	public int score;
	public long funds;
	public boolean locked;
	/** The membership has ended; the creature drops the badge on its next update. */
	public boolean expired;
	public Object leader;
	public Object motto;
	public Stat[] stats;

	/** The rank badge frame: 0 for the leader (127) up to 5 (122), 6 for a plain member. */
	public int getRankFrame()
	{
		// Rank 125 gives frame 2. Rank 0 gives 127, which is outside 0..5, so it gets frame 6.
		int frame = 127 - this.rank;
		return frame < 0 || frame > 5 ? 6 : frame;
	}

	/** The name of a rank, or "" for a plain member. */
	public static String getRankName(int rank)
	{
		// Rank 127 is index 0. Ranks above 127, or too low for the table, give "".
		int index = 127 - rank;
		return index >= 0 && index < Codes.RANK_NAMES.length ? Codes.RANK_NAMES[index] : "";
	}
}
