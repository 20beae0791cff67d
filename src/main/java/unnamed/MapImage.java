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
	/** Until an id's sheet is in: one frame for each of an effect sheet's three rows. */
	public int frameCount = 3;
	public Bitmap bitmap;

	public MapImage(int id, int width, int height)
	{
		this.id = id;
		this.width = width;
		this.height = height;
	}

	/**
	 * Draws one frame at x, y with an anchor; nothing while the sheet has no image (an id's sheet is
	 * an effect image that streams in), nor for a frame before the first (an effect drawn before its
	 * first update, at frame -1).
	 */
	public final void drawFrame(int frame, int x, int y, int transform, int anchor, ScaledGraphics g)
	{
		// Each draw asks the cache again until the sheet arrives. The count is then fixed: a
		// 96-high sheet of 32-high frames gives 3. It is at least 1, so the modulo never divides
		// by zero.
		if (this.bitmap == null && this.id >= 0 && (this.bitmap = ImageCache.getEffectImage((short) this.id).image) != null)
			this.frameCount = Math.max(1, Bitmap.getHeight(this.bitmap.image) / this.height);
		if (this.bitmap == null || frame < 0)
			return;
		// Frames past the last wrap round: with 3 frames, frame 4 draws frame 1.
		g.drawRegion(this.bitmap, 0, frame % this.frameCount * this.height, this.width, this.height, transform, x, y, anchor);
	}

	/** Draws one frame with its top-left corner at x, y. */
	public final void drawFrameAt(int frame, int x, int y, int transform, ScaledGraphics g)
	{
		drawFrame(frame, x, y, transform, 0, g);
	}

	/** A sheet of one frame over an image already loaded. */
	public MapImage(Bitmap bitmap, short width, short height)
	{
		// Id -1 keeps drawFrame from asking the cache for an image.
		this.id = -1;
		this.bitmap = bitmap;
		this.frameCount = 1;
		this.width = width;
		this.height = height;
	}
}
