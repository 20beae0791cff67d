package unnamed;

/**
 * A vertical scroll position over an area: keys move its target, a drag moves it directly, and
 * the offset eases toward the target.
 */
public final class ScrollBar
{
	public int x, y, width, height;
	public int offset;
	public int target;
	public int maxTarget;
	private int dragY = -1;

	public ScrollBar(int x, int y, int width, int height, int step, int start, int max)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offset = start;
		this.target = start;
		// A negative max means the content fits, so there is no scrolling.
		this.maxTarget = max < 0 ? 0 : max;
	}

	public final void update()
	{
		// The offset halves the distance each tick, 0 to 100 goes 50, 75, 87. It snaps when one
		// unit is left.
		int step = (this.target - this.offset) / 2;
		this.offset = step == 0 ? this.target : this.offset + step;
	}

	/** Dragging inside the area scrolls by the pointer's movement. */
	public final void handleTouch()
	{
		if (!Game.pointerHeld)
		{
			this.dragY = -1;
			return;
		}
		// A drag starts only if the press begins inside the area, and then follows the pointer
		// anywhere.
		if (this.dragY < 0)
		{
			if (Game.isPointerIn(this.x, this.y, this.width, this.height))
				this.dragY = Game.pointerY;
			return;
		}
		this.target += this.dragY - Game.pointerY;
		this.dragY = Game.pointerY;
		if (this.target < 0)
			this.target = 0;
		if (this.target > this.maxTarget)
			this.target = this.maxTarget;
		// There is no easing while dragging.
		this.offset = this.target;
	}
}
