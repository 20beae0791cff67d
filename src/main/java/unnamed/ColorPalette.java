package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.Bitmap;

public final class ColorPalette
{
	/**
	 * Per facing and frame (4 by 8): the frame's x, y, width and height in the sprite, and its
	 * offset pair.
	 */
	public int[][] sourceX = Arrays2D.create(4, 8);
	public int[][] sourceY = Arrays2D.create(4, 8);
	public int[][] sourceW = Arrays2D.create(4, 8);
	public int[][] sourceH = Arrays2D.create(4, 8);
	public int[][] offsetX = Arrays2D.create(4, 8);
	public int[][] offsetY = Arrays2D.create(4, 8);
	public Bitmap sprite;
}
