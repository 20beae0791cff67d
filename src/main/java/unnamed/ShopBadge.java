package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

/** The enchant-level badge over a card's icon: a frame coloured by level and "+level" in its corner. */
public final class ShopBadge
{
	/* frame colours for levels 1-5, 6-10 and 11 up */
	private static final int[] COLORS = { 0xFF78F878, 0xFF70C0FF, 0xFFE070F0 };

	public ShopBadge()
	{
	}

	/** x, y is the icon's centre and size the frame's side; a non-zero frame makes the frame blink. */
	public final void draw(int x, int y, int level, int size, ScaledGraphics g, int frame)
	{
		int half = size / 2;
		// When blinking, the frame is drawn while frameCounter / 4 is even: four frames shown,
		// four hidden.
		if (frame == 0 || Game.frameCounter / 4 % 2 == 0)
		{
			// Levels 1-5 give index 0 and 6-10 give 1; from 11 up the index is capped at 2 (level
			// 12: 11 / 5 = 2). Level 0 also gives 0.
			g.setColor(COLORS[Math.min((level - 1) / 5, COLORS.length - 1)]);
			// The width and height are size - 1, so the outline covers exactly size pixels.
			g.drawRect(x - half, y - half, size - 1, size - 1);
		}
		Drawing.smallAccent.drawShadowText(g, "+" + level, x + half, y + half - Drawing.smallAccent.height(), 1);
	}
}
