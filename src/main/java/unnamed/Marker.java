package unnamed;

/** A point on the minimaps: a quest NPC (kind = its quest icon) or a monster (kind 8), in map pixels. */
public final class Marker
{
	/**
	 * Id of the NPC or monster this point belongs to.
	 */
	public int id;
	/** Frame 4 + kind of ButtonBar.mapIcons draws it. */
	public int kind;
	public int x;
	public int y;

	public Marker(int id, int x, int y)
	{
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
