package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ScaledGraphics;

/**
 * A level: its tiles and their collision codes. The scene draws the current one; the login
 * background draws it small behind its panel, and an empty map draws nothing.
 */
public final class GameMap
{
	public int id;
	public int widthTiles, heightTiles;
	/* per cell, row by row (y * widthTiles + x): the tile image, 1-based (0 = none), and the
	   collision code (0 free, 1 wall, 2 water that slows, -1 closed) */
	public int[] tiles = new int[0];
	public int[] collision = new int[0];
	/* the path search's labels, [column][row]; sized widthTiles by heightTiles with the map */
	public byte[][] grid = new byte[0][0];
	/* the tile images: tiles of Config.tileSize in one column, image n at row n - 1 */
	public Bitmap tileImage;

	/**
	 * Indexed by collision code: 0 free, 1 wall, 2 water. Closed cells (-1) and any other code get
	 * no fill.
	 */
	private static final int[] FLAT_COLORS = { 0x3a6b35, 0x5a5048, 0x2f5f9a };

	/** The cell at a pixel position, row by row; the position must be on the map. */
	public final int indexAt(int x, int y)
	{
		// With a tileSize of 16 and widthTiles of 20, pixel (40, 35) gives row 2 * 20 + column 2 =
		// 42. Negative pixels round toward 0 here, which is why tileAt checks the bounds first.
		return y / Config.tileSize * this.widthTiles + x / Config.tileSize;
	}

	/** The collision code at a pixel position: -1 off the map, 0 free, 1 wall, 2 water. */
	public final int tileAt(int x, int y)
	{
		if (x < 0 || y < 0 || x >= this.widthTiles * Config.tileSize || y >= this.heightTiles * Config.tileSize)
			return -1;
		int index = indexAt(x, y);
		// A collision array shorter than the map makes the missing cells read as closed.
		return index < this.collision.length ? this.collision[index] : -1;
	}

	/** Makes the cells a unit stands on walls: width by height tiles from the pixel position. */
	public final void placeUnit(short x, int y, byte width, byte height)
	{
		// Each cell is clipped to the map on its own, so a unit partly off the map still marks the
		// cells that lie on it.
		for (int col = x / Config.tileSize; col < x / Config.tileSize + width; col++)
			for (int row = y / Config.tileSize; row < y / Config.tileSize + height; row++)
				if (col >= 0 && row >= 0 && col < this.widthTiles && row < this.heightTiles && row * this.widthTiles + col < this.collision.length)
					this.collision[row * this.widthTiles + col] = 1;
	}

	/** Draws the tiles inside the screen at the current translation; flat colours by collision code while the tile images are missing. */
	public final void render(ScaledGraphics g)
	{
		int size = Config.tileSize;
		// An offset of -40 with 16 px tiles starts at column 2, which is partly visible. A
		// positive offset clamps to 0.
		int firstCol = Math.max(0, -g.getOffsetX() / size);
		int firstRow = Math.max(0, -g.getOffsetY() / size);
		// The integer division includes the column cut by the right screen edge.
		int lastCol = Math.min(this.widthTiles - 1, (Game.screenWidth - g.getOffsetX()) / size);
		int lastRow = Math.min(this.heightTiles - 1, (Game.screenHeight - g.getOffsetY()) / size);
		for (int row = firstRow; row <= lastRow; row++)
		{
			for (int col = firstCol; col <= lastCol; col++)
			{
				int index = row * this.widthTiles + col;
				// A cell with tile 0, or past the end of tiles, falls back to the flat colour.
				if (this.tileImage != null && index < this.tiles.length && this.tiles[index] > 0)
				{
					// Tile n is read from row n - 1 of the one-column sheet: tile 3 at 16 px
					// starts at y 32.
					g.drawRegion(this.tileImage, 0, (this.tiles[index] - 1) * size, size, size, 0, col * size, row * size, 0);
				}
				else if (index < this.collision.length && this.collision[index] >= 0 && this.collision[index] < FLAT_COLORS.length)
				{
					g.setColor(FLAT_COLORS[this.collision[index]]);
					g.fillRect(col * size, row * size, size, size);
				}
			}
		}
	}

	/** Colour behind the tiles of the minimap image. */
	public int backgroundColor = 0xFF000000;
}
