package unnamed;

/** A line particle of a skill effect: two end points moving together by one velocity. */
public final class Shard
{
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int vx;
	public int vy;
	/**
	 * launch() sets neither life, tick nor colorIndex; a reused shard keeps its old values unless
	 * they are set elsewhere.
	 */
	public int life;
	/** Steps taken; step() counts it. */
	public int tick;
	public int colorIndex;
	/** Drawn two pixels wide. */
	public boolean thick;

	/** Places the line from x1, y1 to x2, y2 with its velocity. */
	public final void launch(int x1, int y1, int x2, int y2, int vx, int vy, boolean thick)
	{
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.vx = vx;
		this.vy = vy;
		this.thick = thick;
	}

	/** Moves both ends by the velocity and counts one step. */
	public final void step()
	{
		// Both ends move by the same velocity, so the line keeps its length and direction: ends
		// (0,0)-(4,0) with vx 2 become (2,0)-(6,0).
		this.x1 += this.vx;
		this.y1 += this.vy;
		this.x2 += this.vx;
		this.y2 += this.vy;
		this.tick++;
	}
}
