package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

/**
 * The scene's HUD: the player's bars and status.
 */
public final class Renderer
{
	public static void drawHud(ScaledGraphics g, int x, int y, boolean full, Drawing font)
	{
	}
}
