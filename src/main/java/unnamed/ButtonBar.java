/*
 * Draws a bottom soft-key bar of up to three buttons and turns key presses and taps into button
 * activations. It also offers static helpers for framed panels, tiled backgrounds, boxes and
 * shadowed or outlined text. Buttons sit at the left, right and center of the bottom edge, placed
 * from Game's screen metrics, and render skips them while a dialog or popup is shown. The panel
 * helpers share static sprites and color tables that this class reads but never assigns. When
 * Game.simpleGraphics is set they draw flat fills through BattleHud.fillBox instead of tiling
 * BattleHud.sprites.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public class ButtonBar {

	public Widget leftButton;

	public Widget rightButton;

	public Widget middleButton;

	/**
	 * Four slots; drawPanel reads slots 0 to 2 for its bottom corners, top corners and top-center
	 * piece.
	 */
	public static Bitmap frameImages[] = new Bitmap[4];

	/**
	 * Side of the square top-corner region in drawPanel; the rim fills are also inset from each
	 * corner by this amount less 2.
	 */
	public static int cornerSize;

	/**
	 * Read by drawBox as 4-pixel-wide pieces: the unlit set starts at row 0 and the lit set at row
	 * 30.
	 */
	public static Bitmap panelSprite;

	public static Bitmap sprite1;

	public static Bitmap sprite2;

	public static Bitmap sprite3;

	/**
	 * Vertical strip of 5x5 corner pieces: top-left at row 0, top-right at 5, bottom-right at 10,
	 * bottom-left at 15.
	 */
	public static Bitmap cornerSprite;

	public static Bitmap sprite4;

	public static Bitmap arrowImage;

	public static Bitmap sprite6;

	public static Bitmap disabledOverlay;

	public static Bitmap loadingSpinner;

	public static Bitmap sprite9;

	public static Bitmap slotFrame;

	public static Bitmap failMark;

	public static Bitmap badgeImage;

	public static Bitmap gradeFrames;

	public static Bitmap splashImage;

	public static MapImage rankBadges;

	public static MapImage mapIcons;

	public static MapImage panelThree;

	public static MapImage questIcons;

	public static MapImage emoteIcons;

	public static MapImage iconSprite;

	/**
	 * drawPanel uses index 0 for the outer and inner rim, 1 for the band between them and 2 for
	 * the interior.
	 */
	public static int panelColors[] = { 0xff481810, 0xfff8b848, 0xff989078, 0xffe0d0b8, 0xff9a8870 };

	/**
	 * Bands of the 3-pixel frame, outermost first: indices 0, 1, 2 on the top and left, and 2, 4,
	 * 0 on the bottom and right; simple mode uses 0 for the fill and 4 for the outline.
	 */
	private static int borderColors[] = { 0xff782a12, 0xfff8f8a8, 0xff510600, 0xfff8b848, 0xfff8b848 };

	public void render(ScaledGraphics g) {
		Game.resetClip(g);
		// The clip is still reset when a dialog or popup blocks drawing.
		if (Game.activeDialog != null || Game.popup.isShown) return;
		drawButtons(g);
	}

	public void onTick() {}

	public void onKeyPressed(int keyCode) {}

	/**
	 * Both layouts put the buttons at the same points, and only the compact one resets the clip
	 * first; for example, screenHeight 320 and defaultHeight 30 give y = 320 - 15 - 1 = 304.
	 */
	public final void drawButtons(ScaledGraphics g) {
		if (Game.compactLayout) {
			Game.resetClip(g);
			if (leftButton != null) leftButton.render(g, Game.softKeyOffset, Game.screenHeight - Widget.defaultHeight / 2 - 1);
			if (rightButton != null) rightButton.render(g, Game.screenWidth - Game.softKeyOffset, Game.screenHeight - Widget.defaultHeight / 2 - 1);
			if (middleButton != null) middleButton.render(g, Game.centerX, Game.screenHeight - Widget.defaultHeight / 2 - 1);
		} else {
			if (leftButton != null) leftButton.render(g, Game.softKeyOffset, Game.screenHeight - Widget.defaultHeight / 2 - 1);
			if (rightButton != null) rightButton.render(g, Game.screenWidth - Game.softKeyOffset, Game.screenHeight - Widget.defaultHeight / 2 - 1);
			if (middleButton != null) middleButton.render(g, Game.centerX, Game.screenHeight - Widget.defaultHeight / 2 - 1);
		}
	}

	public final void drawButtonLabels(ScaledGraphics g) {
		if (Game.popup.isShown || Game.activeDialog != null) return;
		Game.resetClip(g);
		if (Game.compactLayout) {
			// Compact labels use the plain font 27 px from each side, barHeight/2 - 1 above the
			// bottom; with screenHeight 320 and barHeight 30 that is y 306, against y 301 and 30
			// px in for the shadowed labels below.
			if (leftButton != null) Drawing.labelFont.drawString(g, leftButton.text, 27, Game.screenHeight - Game.barHeight / 2 + 1, 2);
			if (rightButton != null) Drawing.labelFont.drawString(g, rightButton.text, Game.screenWidth - 27, Game.screenHeight - Game.barHeight / 2 + 1, 2);
			if (middleButton != null) Drawing.labelFont.drawString(g, middleButton.text, Game.centerX, Game.screenHeight - Game.barHeight / 2 + 1, 2);
		} else {
			if (leftButton != null) drawShadowText(g, leftButton.text, 30, Game.screenHeight - Game.barHeight / 2 - 4, 2);
			if (rightButton != null) drawShadowText(g, rightButton.text, Game.screenWidth - 30, Game.screenHeight - Game.barHeight / 2 - 4, 2);
			if (middleButton != null) drawShadowText(g, middleButton.text, Game.centerX, Game.screenHeight - Game.barHeight / 2 - 4, 2);
		}
	}

	public void onCommand(int kind, int variant) {}

	public void onMenuCommand(int kind, int variant) {}

	public void onOwnerCommand(int kind, int variant) {}

	public static void drawFramedPanel(ScaledGraphics g, int x, int y, int width, int height, int style) {
		// The 35 minimum always leaves room for one tile column between the 3-pixel borders.
		if (width < 35) width = 35;
		// Tiles begin 3 px inside the frame; width 100 gives (100-6)/32 = 2, so three columns are
		// drawn, at x+3, x+35 and, right-aligned, x-3+100-32 = x+65, which ends 3 px from the
		// right edge and overlaps the middle one.
		final int widthTiles = (width - 6) / 32;
		final int heightTiles = (height - 6) / 32;
		// The row count was taken before rounding, so height 39 keeps heightTiles 1 while the
		// drawing uses 40.
		if (height % 2 != 0) height++;
		if (Game.simpleGraphics) {
			// Styles 8 and 12 become 4 and every other style above 2 becomes 3 before the flat
			// fill.
			if (style == 8 || style == 12) {
				style = 4;
			} else if (style > 2) {
				style = 3;
			}
			g.setColor(borderColors[0]);
			g.fillRect(x, y, width, height);
			g.setColor(borderColors[4]);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			BattleHud.fillBox(g, x + 3, y + 3, width - 6, height - 6, style);
		} else {
			// Under 32 px, heightTiles is 0, so each column is a single tile at y cropped to the
			// panel height.
			if (height < 32) {
				for (int cellX = 0; cellX <= widthTiles; cellX++) {
					for (int cellY = 0; cellY <= heightTiles; cellY++) {
						if (cellX == widthTiles) {
							if (cellY == heightTiles) {
								g.drawRegion(BattleHud.sprites[style], 0, 0, 32, height, 0, x - 3 + width - 32, y, 0);
							} else {
								g.drawRegion(BattleHud.sprites[style], 0, 0, 32, height, 0, x - 3 + width - 32, y + 3 + (cellY << 5), 0);
							}
						} else if (cellY == heightTiles) {
							g.drawRegion(BattleHud.sprites[style], 0, 0, 32, height, 0, x + 3 + (cellX << 5), y, 0);
						} else {
							g.drawRegion(BattleHud.sprites[style], 0, 0, 32, height, 0, x + 3 + (cellX << 5), y + 3 + (cellY << 5), 0);
						}
					}
				}
			} else {
				// The last column and row are aligned to end 3 px inside the far edge, overlapping
				// the tile before them.
				for (int cellX = 0; cellX <= widthTiles; cellX++) {
					for (int cellY = 0; cellY <= heightTiles; cellY++) {
						if (cellX == widthTiles) {
							if (cellY == heightTiles) {
								g.drawImage(BattleHud.sprites[style], x - 3 + width - 32, y - 3 + height - 32, 0);
							} else {
								g.drawImage(BattleHud.sprites[style], x - 3 + width - 32, y + 3 + (cellY << 5), 0);
							}
						} else if (cellY == heightTiles) {
							g.drawImage(BattleHud.sprites[style], x + 3 + (cellX << 5), y - 3 + height - 32, 0);
						} else {
							g.drawImage(BattleHud.sprites[style], x + 3 + (cellX << 5), y + 3 + (cellY << 5), 0);
						}
					}
				}
			}
			// corners
			g.drawRegion(cornerSprite, 0, 0, 5, 5, 0, x, y, 0);
			g.drawRegion(cornerSprite, 0, 5, 5, 5, 0, x + width - 5, y, 0);
			g.drawRegion(cornerSprite, 0, 15, 5, 5, 0, x, y + height - 5, 0);
			g.drawRegion(cornerSprite, 0, 10, 5, 5, 0, x + width - 5, y + height - 5, 0);
			// border
			g.setColor(borderColors[0]);
			// The edge lines start 3 px in and are drawn after the corner pieces, so they paint
			// over the inner two pixels of each corner piece.
			g.fillRect(x + 3, y, width - 6, 1);
			g.fillRect(x, y + 3, 1, height - 6);
			g.setColor(borderColors[1]);
			g.fillRect(x + 3, y + 1, width - 6, 1);
			g.fillRect(x + 1, y + 3, 1, height - 6);
			g.setColor(borderColors[2]);
			g.fillRect(x + 3, y + 2, width - 6, 1);
			g.fillRect(x + 2, y + 3, 1, height - 6);
			g.setColor(borderColors[2]);
			// Bottom and right bands run from the outside in: borderColors 2, 4, then 0.
			g.fillRect(x + 3, y + height - 1, width - 6, 1);
			g.fillRect(x + width - 1, y + 3, 1, height - 6);
			g.setColor(borderColors[4]);
			g.fillRect(x + 3, y + height - 2, width - 6, 1);
			g.fillRect(x + width - 2, y + 3, 1, height - 6);
			g.setColor(borderColors[0]);
			g.fillRect(x + 3, y + height - 3, width - 6, 1);
			g.fillRect(x + width - 3, y + 3, 1, height - 6);
		}
	}

	/** Draws only the outer ring of tiles and the border, leaving the inside untouched */
	public static void drawFramedBorder(ScaledGraphics g, int x, int y, int width, int height, int style) {
		// In simple mode the whole area is filled, not just the ring.
		if (Game.simpleGraphics) {
			drawFramedPanel(g, x, y, width, height, style);
			return;
		}
		// Unlike drawFramedPanel there is no 35-pixel minimum and no cropping path for short
		// heights, so every tile is drawn full size.
		final int widthTiles = (width - 6) / 32;
		final int heightTiles = (height - 6) / 32;
		if ((height % 2) != 0) height++;
		for (int cellX = 0; cellX <= widthTiles; cellX++) {
			for (int cellY = 0; cellY <= heightTiles; cellY++) {
				// Tiles are drawn only in the top two rows, the last row and the first and last
				// columns.
				if (cellY <= 1 || cellY == heightTiles || cellX == 0 || cellX == widthTiles) {
					if (cellX == widthTiles) {
						if (cellY == heightTiles) {
							g.drawImage(BattleHud.sprites[style], x - 3 + width - 32, y - 3 + height - 32, 0);
						} else {
							g.drawImage(BattleHud.sprites[style], x - 3 + width - 32, y + 3 + (cellY << 5), 0);
						}
					} else if (cellY == heightTiles) {
						g.drawImage(BattleHud.sprites[style], x + 3 + (cellX << 5), y - 3 + height - 32, 0);
					} else {
						g.drawImage(BattleHud.sprites[style], x + 3 + (cellX << 5), y + 3 + (cellY << 5), 0);
					}
				}
			}
		}
		// corners
		g.drawRegion(cornerSprite, 0, 0, 5, 5, 0, x, y, 0);
		g.drawRegion(cornerSprite, 0, 5, 5, 5, 0, x + width - 5, y, 0);
		g.drawRegion(cornerSprite, 0, 15, 5, 5, 0, x, y + height - 5, 0);
		g.drawRegion(cornerSprite, 0, 10, 5, 5, 0, x + width - 5, y + height - 5, 0);
		// border
		g.setColor(borderColors[0]);
		g.fillRect(x + 3, y, width - 6, 1);
		g.fillRect(x, y + 3, 1, height - 6);
		g.setColor(borderColors[1]);
		g.fillRect(x + 3, y + 1, width - 6, 1);
		g.fillRect(x + 1, y + 3, 1, height - 6);
		g.setColor(borderColors[2]);
		g.fillRect(x + 3, y + 2, width - 6, 1);
		g.fillRect(x + 2, y + 3, 1, height - 6);
		g.setColor(borderColors[2]);
		g.fillRect(x + 3, y + height - 1, width - 6, 1);
		g.fillRect(x + width - 1, y + 3, 1, height - 6);
		g.setColor(borderColors[4]);
		g.fillRect(x + 3, y + height - 2, width - 6, 1);
		g.fillRect(x + width - 2, y + 3, 1, height - 6);
		g.setColor(borderColors[0]);
		g.fillRect(x + 3, y + height - 3, width - 6, 1);
		g.fillRect(x + width - 3, y + 3, 1, height - 6);
	}

	public static void drawPanel(ScaledGraphics g, int x, int y, int width, int height, boolean hasCorners, byte color) {
		if (Game.simpleGraphics) {
			// Simple mode always uses style 0.
			drawFramedPanel(g, x, y, width, height, 0);
			return;
		}
		// The height is raised to 32 so the layered rim and one tile row fit.
		if (height < 32) height = 32;
		// Each color is drawn as a cross of two rects, one pixel further in each time, giving a
		// 3-pixel rim in colors 0, 1, 0 whose corners are cut back by cornerSize - 2.
		g.setColor(panelColors[0]);
		g.fillRect(x + cornerSize - 2, y + 3, width - 2 * cornerSize + 4, height - 5);
		g.fillRect(x + 4, y + cornerSize - 2, width - 8, height - 2 * cornerSize + 4);
		g.setColor(panelColors[1]);
		g.fillRect(x + cornerSize - 2, y + 4, width - 2 * cornerSize + 4, height - 7);
		g.fillRect(x + 5, y + cornerSize - 2, width - 10, height - 2 * cornerSize + 4);
		g.setColor(panelColors[0]);
		g.fillRect(x + cornerSize - 2, y + 5, width - 2 * cornerSize + 4, height - 9);
		g.fillRect(x + 6, y + cornerSize - 2, width - 12, height - 2 * cornerSize + 4);
		g.setColor(panelColors[2]);
		g.fillRect(x + 7, y + 6, width - 14, height - 12);

		// Tiles start at x+8, y+7; width 100 gives 85/32 = 2, so columns sit at x+8, x+40 and
		// x+61, the last ending at x+93, 7 px from the right edge; the last row likewise ends 5 px
		// above the bottom.
		for (int cellX = 0; cellX <= (width - 15) / 32; cellX++) {
			for (int cellY = 0; cellY <= (height - 11) / 32; cellY++) {
				if (cellX == (width - 15) / 32) {
					if (cellY == (height - 11) / 32) {
						g.drawImage(BattleHud.sprites[0], x + width - 39, y + height - 37, 0);
					} else {
						g.drawImage(BattleHud.sprites[0], x + width - 39, y + 7 + (cellY << 5), 0);
					}
				} else if (cellY == (height - 11) / 32) {
					g.drawImage(BattleHud.sprites[0], x + 8 + (cellX << 5), y + height - 37, 0);
				} else {
					g.drawImage(BattleHud.sprites[0], x + 8 + (cellX << 5), y + 7 + (cellY << 5), 0);
				}
			}
		}
		// corners
		g.drawImage(frameImages[0], x, y, 0);
		// The top-right corner is the same cornerSize square drawn with transform 2.
		g.drawRegion(frameImages[0], 0, 0, cornerSize, cornerSize, 2, x + width - cornerSize, y, 0);
		g.drawImage(frameImages[1], x + 2, y + height - cornerSize, 0);
		// A 30x30 region of the bottom-left image, drawn with transform 2, sits 2 px in from the
		// right edge, matching the bottom-left offset of x+2.
		g.drawRegion(frameImages[1], 0, 0, 30, 30, 2, x + width - 32, y + height - cornerSize, 0);
		// Anchor 3 at the horizontal middle, 2 px below the top.
		g.drawImage(frameImages[2], x + width / 2, y + 2, 3);
	}

	public static void drawTiledBackground(ScaledGraphics g, int x, int y, int width, int height, byte color) {
		// An odd height is rounded up to even before either path runs.
		if (height % 2 == 1) height++;
		if (Game.simpleGraphics) {
			// Same style remapping as drawFramedPanel's simple mode.
			if (color == 8 || color == 12) {
				color = 4;
			} else if (color > 2) {
				color = 3;
			}
			BattleHud.fillBox(g, x, y, width, height, color);
		} else {
			// The grid has width/32 + 1 columns with the last aligned to the right edge: width 70
			// places tiles at x, x+32 and x+38; with width under 32 the only column starts 32 -
			// width px left of x.
			for (int cellX = 0; cellX <= width / 32; cellX++) {
				for (int cellY = 0; cellY <= height / 32; cellY++) {
					if (cellX == width / 32) {
						if (cellY == height / 32) {
							g.drawImage(BattleHud.sprites[color], x + width - 32, y + height - 32, 0);
						} else {
							g.drawImage(BattleHud.sprites[color], x + width - 32, y + (cellY << 5), 0);
						}
					} else if (cellY == height / 32) {
						g.drawImage(BattleHud.sprites[color], x + (cellX << 5), y + height - 32, 0);
					} else {
						g.drawImage(BattleHud.sprites[color], x + (cellX << 5), y + (cellY << 5), 0);
					}
				}
			}
		}
	}

	public static void drawBox(ScaledGraphics g, int x, int y, int width, int height, boolean lit) {
		// The color chosen here is used by the two fills at the end.
		g.setColor(0xffc09860);
		if (lit) g.setColor(0xfffdf9d8);
		// Top-left piece is 4x15 from the set's base row; bottom-right is 4x15 from base+15;
		// bottom-left and top-right are 4x4 from base+11 and base+15.
		g.drawRegion(panelSprite, 0, lit ? 30 : 0, 4, 15, 0, x, y, 0);
		g.drawRegion(panelSprite, 0, (lit ? 30 : 0) + 15, 4, 15, 0, x + width - 4, y + height - 15, 0);
		g.drawRegion(panelSprite, 0, (lit ? 30 : 0) + 11, 4, 4, 0, x, y + height - 4, 0);
		g.drawRegion(panelSprite, 0, (lit ? 30 : 0) + 15, 4, 4, 0, x + width - 4, y, 0);
		// Two overlapping fills form a cross that leaves a 4x4 square at each corner for the
		// sprite pieces.
		g.fillRect(x + 4, y, width - 8, height);
		g.fillRect(x, y + 4, width, height - 8);
	}

	public static void fillRect(ScaledGraphics g, int x, int y, int width, int height) {
		g.setColor(0xff9c8c77);
		g.fillRect(x, y, width, height);
	}

	public static void drawTitledPanel(ScaledGraphics g, int x, int y, int width, int height, String title) {
		// The border extends 6 px past the content on every side, and the style-2 background
		// covers only the part below a title strip barHeight tall.
		drawFramedBorder(g, x - 6, y - 6, width + 12, height + 12, 0);
		drawTiledBackground(g, x, y + Game.barHeight, width, height - Game.barHeight, (byte) 2);
		// The title is centered horizontally and placed a quarter of barHeight below the top, in
		// color 7.
		BattleHud.drawWrappedTitle(g, x + width / 2, y + Game.barHeight / 4, width, title, 7);
	}

	/** Keeps a value within 0..max; with wrap, values past either end jump to the other end */
	public static int clamp(int value, int max, boolean wrap) {
		// Traced with max 4: -1 gives 0, or 4 with wrap; 3 gives 3; 5 gives 4, or 0 with wrap.
		if (value < 0) {
			if (!wrap) {
				return 0;
			}
		} else {
			if (value <= max) {
				return value;
			}
			if (wrap) {
				return 0;
			}
		}
		return max;
	}

	/** Activates the button bound to a pressed key */
	public void handleKeyInput() {
		// Only one button is handled per call: keys are tested in the order 5, 12, 13, and a
		// pressed key whose button is null still stops the later tests.
		if (Game.keyStates[5]) {
			if (middleButton != null) {
				Game.releaseKey(5);
				Game.clearKey(5);
				middleButton.activate();
			}
		} else if (Game.keyStates[12]) {
			if (leftButton != null) {
				Game.releaseKey(12);
				Game.clearKey(12);
				leftButton.activate();
			}
		} else if (Game.keyStates[13]) {
			if (rightButton != null) {
				Game.releaseKey(13);
				Game.clearKey(13);
				rightButton.activate();
			}
		}
	}

	/** Updates or activates the buttons from pointer input */
	public void handleTouch() {
		// A hidden button's area triggers on a tap. Each area is softKeyOffset*2 wide and extends
		// 5px above and below the bar.
		if (Game.touchMode) {
			// A visible button only updates its hover state here; a hidden one is activated by a
			// tap in its area.
			if (leftButton != null) {
				if (leftButton.isVisible()) {
					leftButton.updateHover();
				} else {
					// With softKeyOffset 20, barHeight 30 and screenHeight 320, the left area
					// spans x 0 to 40 and y 285 to 325.
					if (Game.wasClickedIn(0, Game.screenHeight - Game.barHeight - 5, Game.softKeyOffset << 1, Game.barHeight + 10)) {
						leftButton.activate();
					}
				}
			}
			if (rightButton != null) {
				if (rightButton.isVisible()) {
					rightButton.updateHover();
				} else {
					if (Game.wasClickedIn(Game.screenWidth - (Game.softKeyOffset << 1), Game.screenHeight - Game.barHeight - 5, Game.softKeyOffset << 1, Game.barHeight + 10)) {
						rightButton.activate();
					}
				}
			}
			if (middleButton != null) {
				if (middleButton.isVisible()) {
					middleButton.updateHover();
				} else {
					// The middle area is centered on centerX, starting softKeyOffset to its left.
					if (Game.wasClickedIn(Game.centerX - Game.softKeyOffset, Game.screenHeight - Game.barHeight - 5, Game.softKeyOffset << 1, Game.barHeight + 10)) {
						middleButton.activate();
					}
				}
			}
		}
	}

	public static void drawShadowText(ScaledGraphics g, String text, int x, int y, int align) {
		// The shadow is drawn first, 1 px down and right, so the main text covers it.
		Drawing.shadowFont.drawString(g, text, x + 1, y + 1, align);
		Drawing.labelFont.drawString(g, text, x, y, align);
	}

	public static void drawStyledText(ScaledGraphics g, String text, int x, int y, int align, byte style) {
		Drawing.shadowFont.drawString(g, text, x + 1, y + 1, align);
		BattleHud.smallFont(style).drawString(g, text, x, y, align);
	}

	public static void drawColoredText(ScaledGraphics g, String text, int x, int y, int align, byte foreground, byte background) {
		// The shadow uses small font 7, and the main text is drawn in the background font.
		BattleHud.smallFont(7).drawString(g, text, x + 1, y + 1, align);
		BattleHud.smallFont(background).drawString(g, text, x, y, align);
	}

	public static void drawOutlinedText(ScaledGraphics g, String text, int x, int y, int align, int color) {
		// Eight passes at each neighboring offset build a 1-pixel outline before the colored text
		// is drawn on top.
		Drawing.shadowFont.drawString(g, text, x - 1, y - 1, align);
		Drawing.shadowFont.drawString(g, text, x - 1, y + 1, align);
		Drawing.shadowFont.drawString(g, text, x + 1, y - 1, align);
		Drawing.shadowFont.drawString(g, text, x + 1, y + 1, align);
		Drawing.shadowFont.drawString(g, text, x - 1, y, align);
		Drawing.shadowFont.drawString(g, text, x + 1, y, align);
		Drawing.shadowFont.drawString(g, text, x, y - 1, align);
		Drawing.shadowFont.drawString(g, text, x, y + 1, align);
		BattleHud.smallFont(color).drawString(g, text, x, y, align);
	}
}
