package unnamed;

import com.dorverio.knight.ScaledGraphics;

/**
 * A level: its tiles and their collision codes.
 */
public final class GameMap
{
	public int widthTiles, heightTiles;

	public final void render(ScaledGraphics g)
	{
	}
}
