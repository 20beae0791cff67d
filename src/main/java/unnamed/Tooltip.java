/*
 * Draws a word-wrapped speech box with a pointer arrow. setText sizes the box and sets its
 * slide-in and lifetime, setPosition anchors it, render draws it each frame, and isExpired, called
 * once per tick, counts the lifetime down. The static draw methods paint a plainer box of a given
 * size without sprites, sliding or timing.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class Tooltip extends ButtonBar {
	/**
	 * Slot 0 holds the four 3x3 corner tiles stacked vertically; slot 1 holds the arrow.
	 */
	public static Bitmap[] borderSprites = new Bitmap[2];
	private int[] colors = { 0xFF331C34, 0xFFFFBE6C };

	public int textHeight;
	public int arrowSide = 0;// 1: arrow above the box, otherwise below

	public String[] lines;
	private int slideOffset;
	private boolean expires = true;

	private int textWidth;
	private int lifetime;
	/**
	 * Box centre x and text bottom y; both stay at the margins until setPosition is called.
	 */
	private int centerX = Game.marginX;
	private int baseY = Game.marginY;

	public final void setText(String text, boolean expires) {
		this.expires = expires;
		String trimmed = text.trim();
		this.textWidth = Drawing.font.stringWidth(trimmed);
		// Width is clamped to 20..100, so a long string wraps into several lines no wider than
		// 100.
		if (this.textWidth > 100) {
			this.textWidth = 100;
		} else if (this.textWidth < 20) {
			this.textWidth = 20;
		}

		// render subtracts 2 per frame from 8, so the box slides up into place over four frames.
		this.slideOffset = 8;
		this.lines = Drawing.font.wrap(trimmed, this.textWidth);
		this.textHeight = this.lines.length * Game.lineHeight;
		if (this.lines.length <= 2) {
			// Ticks before expiry: 80 for one or two lines, 140 for more.
			this.lifetime = 80;
		} else {
			this.lifetime = 140;
		}
	}

	public final void render(ScaledGraphics g) {
		if (this.slideOffset > 0) {
			this.slideOffset -= 2;
		}
		try {
			// baseY marks the bottom of the text, so the box grows upward as lines are added.
			int top = this.baseY - this.textHeight + this.slideOffset;
			int left = this.centerX - this.textWidth / 2;
			// The dark pair of rectangles forms a 1-pixel outline, and the light pair fills inside
			// it. The 3x3 corners are left notched for the corner tiles drawn next to cover.
			g.setColor(this.colors[0]);
			g.fillRect(left - 3, top, this.textWidth + 6, this.textHeight);
			g.fillRect(left, top - 3, this.textWidth, this.textHeight + 6);
			g.setColor(this.colors[1]);
			g.fillRect(left, top - 2, this.textWidth, this.textHeight + 4);
			g.fillRect(left - 2, top, this.textWidth + 4, this.textHeight);
			g.drawRegion(borderSprites[0], 0, 0, 3, 3, 0, left - 3, top - 3, 0);
			g.drawRegion(borderSprites[0], 0, 3, 3, 3, 0, left + this.textWidth, top - 3, 0);
			g.drawRegion(borderSprites[0], 0, 9, 3, 3, 0, left - 3, top + this.textHeight, 0);
			g.drawRegion(borderSprites[0], 0, 6, 3, 3, 0, left + this.textWidth, top + this.textHeight, 0);
			if (this.arrowSide == 1) {
				g.drawRegion(borderSprites[1], 0, 0, 7, 7, 3, left + this.textWidth / 2 - 3, top - 9, 0);
			} else {
				g.drawImage(borderSprites[1], left + this.textWidth / 2 - 3, top + this.textHeight + 2, 0);
			}
			for (int i = 0; i < this.lines.length; ++i) {

				Drawing.font.drawString(g,
						this.lines[i],
						left + this.textWidth / 2,
						top + 1 + i * Game.lineHeight, 2);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void setPosition(int centerX, int baseY) {
		this.centerX = centerX;
		this.baseY = baseY;
	}

	/**
	 * This counts down on every call, so call it once per tick. A tooltip set not to expire never
	 * reports expiry.
	 */
	public final boolean isExpired() {
		--this.lifetime;
		return (this.lifetime <= 0 && this.expires);
	}

	/** A box of text lines at x, y, with its arrow above (1), below (0) or none (-1). */
	public static void draw(ScaledGraphics g, int x, int y, int width, int height, int arrowSide, String[] lines) {
		// Height is not derived from the lines, so the caller must size the box. The arrow is an
		// 8-wide, 5-tall triangle.
		g.setColor(0xFF331C34);
		g.fillRect(x, y, width, height);
		g.setColor(0xFFFFBE6C);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
		if (arrowSide == 1) {
			g.fillTriangle(x + width / 2 - 4, y, x + width / 2 + 4, y, x + width / 2, y - 5);
		} else if (arrowSide == 0) {
			g.fillTriangle(x + width / 2 - 4, y + height, x + width / 2 + 4, y + height, x + width / 2, y + height + 5);
		}
		for (int i = 0; i < lines.length; ++i) {
			Drawing.font.drawString(g, lines[i], x + width / 2, y + 1 + i * Game.lineHeight, 2);
		}
	}

	public static void draw(ScaledGraphics g, int x, int y, int width, int height, int arrowSide, String text) {
		// The string is drawn as a single line without wrapping.
		draw(g, x, y, width, height, arrowSide, new String[] { text });
	}
}
