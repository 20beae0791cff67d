package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.Bitmap;

public final class ColorPalette
{
	/**
	 * Each map is a 4 by 8 grid.
	 */
	public int[][] lightMap = Arrays2D.create(4, 8);
	public int[][] shadowMap = Arrays2D.create(4, 8);
	public int[][] colorMap = Arrays2D.create(4, 8);
	public int[][] depthMap = Arrays2D.create(4, 8);
	public int[][] alphaMap = Arrays2D.create(4, 8);
	public int[][] heightMap = Arrays2D.create(4, 8);
	public Bitmap sprite;
}
