package unnamed;

/**
 * The tutorial guide: steps keyed by (mode, step); inactive while mode is -1.
 */
public final class Camera
{
	public int mode = -1;
	public int step;
	public int selected = -1;
	public Object target;

	public final boolean isAt(int mode, int step)
	{
		return this.mode == mode && this.step == step;
	}

	public final int hoverRow()
	{
		return -1;
	}

	public final void refresh()
	{
	}

	public final void clear()
	{
	}

	public final void reset()
	{
	}
}
