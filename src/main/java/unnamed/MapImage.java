package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

/**
 * A sprite sheet: frames of one size stacked in one image, known by its image id.
 */
public final class MapImage
{
	public int id;
	public int width;
	public int height;
	public int frameCount = 1;
	public Bitmap bitmap;

	public MapImage(int id, int width, int height)
	{
		this.id = id;
		this.width = width;
		this.height = height;
	}

	/** Draws one frame at x, y with an anchor; nothing while the sheet has no image. */
	public final void drawFrame(int frame, int x, int y, int transform, int anchor, ScaledGraphics g)
	{
		if (this.bitmap == null)
			return;
		g.drawRegion(this.bitmap, 0, frame % this.frameCount * this.height, this.width, this.height, transform, x, y, anchor);
	}
}
