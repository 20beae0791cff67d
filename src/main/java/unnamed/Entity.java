package unnamed;

import com.dorverio.knight.ScaledGraphics;

/**
 * A scene decoration of the map (Config.sceneEntities), drawn depth-sorted with the units.
 */
public class Entity
{
	/** Tile position in pixels; offsetX and offsetY are the drawing offsets from it. */
	public int x, y, offsetX, offsetY;
	/** Image size, read once the image is in; 0 until then. */
	public int spriteW, spriteH;
	/** 1: animated, stepped by the scene every frame. */
	public int state;
	/** The decoration's image (ImageCache item images). */
	public short imageId;
	/** Animated decorations: their group and effect sheet. */
	public short group, effectId;

	public Entity()
	{
	}

	/** Draws the image with its top-left corner at the position plus the offsets; nothing until the image is in. */
	public void render(ScaledGraphics g)
	{
		// The entry is fetched on every draw, so the image appears as soon as it arrives.
		ImageEntry entry = ImageCache.getItemImage(this.imageId);
		// While the image is still loading the decoration is skipped for this frame, and the draw
		// is tried again on the next call.
		if (entry.image != null)
			g.drawImage(entry.image, this.x + this.offsetX, this.y + this.offsetY, 0);
	}

	/** A still decoration has no frames to step. */
	public void update()
	{
	}
}
