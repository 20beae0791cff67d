package unnamed;

import com.dorverio.knight.ScaledGraphics;

/**
 * An item lying on the ground (unit kinds 3, 4, 5 and 7): its image from the item images and its
 * name in the colour of its grade. The player picks it up with type 20 (Hero.onKey,
 * Hero.doPrimaryAction).
 */
public final class GroundItem extends Creature
{
	/** The item's image (ImageCache item images). */
	public short imageId;

	/**
	 * The grade sets both the grade and the name's colour style; the box spans 8 either side of
	 * the position, 16 by 16.
	 */
	public GroundItem(int id, byte kind, String name, short imageId, int grade, int x, int y)
	{
		super(id, kind, name, x, y);
		this.imageId = imageId;
		this.itemGrade = grade;
		this.styleIndex = (byte) grade;
		this.halfWidth = 8;
		this.halfHeight = 8;
	}

	/** The image standing on the position; the name above it unless it is the target (drawActiveInfo shows that one). */
	public final void render(ScaledGraphics g)
	{
		ImageEntry entry = ImageCache.getItemImage(this.imageId);
		// An image that has not arrived is skipped, but the name is still drawn.
		if (entry.image != null)
			g.drawImage(entry.image, this.posX, this.posY, 33);
		if (Game.compact || this != GameWorld.activeUnit)
			this.drawInfo(g, this.styleIndex);
	}
}
