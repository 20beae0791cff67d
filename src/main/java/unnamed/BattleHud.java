/*
 * Lays out and draws a tabbed screen frame: a currency header, a column of tab icons, a titled
 * content panel and, when there is room, a side panel for details and buttons. The constructor
 * derives every size from Game's screen dimensions and stores many of them in static fields, so
 * each new instance rewrites the layout that all instances draw with; getInstance keeps one shared
 * object. drawPlayerBar paints the frame, drawDetails fills the side panel from caption, items and
 * subLabels or hands off to drawFloatingDetails when popupWidth is not positive, and layoutWidgets
 * places buttons at the side panel's bottom. Each drawing path has a flat-colour variant through
 * fillBox when Game.simpleGraphics is set.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public class BattleHud extends ButtonBar {

	/**
	 * Row of this HUD's icon in sprites[3]; drawPlayerBar also uses it in place of any tab kind
	 * above maxIconKind.
	 */
	public byte kind;
	private static byte maxIconKind = (byte) 12;
	/**
	 * X of the tab column, which is drawn cellGap to its right; the main panel starts cellSize + 2
	 * * cellGap to its right.
	 */
	public int leftMargin;
	public int scrollOffset;
	private int panelWidth;
	public int panelHeight;
	/**
	 * Count of 32-pixel tiles across the panel, rounded down; the border loops run 0 to tilesX
	 * inclusive and pin the last column to the panel's right edge.
	 */
	private int tilesX;
	private int tilesY;
	private int headerX;
	private int headerY;
	public int scrollX;
	public int titleY;
	private int clipSize;
	private int innerTilesX;
	private int innerTilesY;
	private static int screenTilesX;
	private static int screenTilesY;
	public boolean dirty = false;
	/**
	 * Panel size rounded down to whole cells, with one cell row taken off the height for the title
	 * row.
	 */
	public static int contentWidth;
	public static int contentHeight;
	/**
	 * Screen height minus both margins, or on large screens the panel height less one row and gap;
	 * it caps the floating box and the scrolled detail clip.
	 */
	public static int availHeight;
	int contentX;
	int contentY;
	public String title = "";
	/**
	 * Starts at 20 and the constructor raises it to 24 or 26 by screen size, never above 24 on
	 * screens under 240 pixels tall.
	 */
	public static byte cellSize = (byte) 20;
	public static byte cellGap;
	/**
	 * With value 0 on small screens the selected tab gets an outline and a jittering icon.
	 */
	public static byte mode = (byte) 0;
	public static Bitmap[] sprites = new Bitmap[14];
	private static BattleHud instance;
	Widget exitButton;
	/**
	 * Width of the side panel; while it stays 0 drawDetails draws a floating box instead and
	 * layoutWidgets has no width to split.
	 */
	public static int popupWidth = 0;
	public static int popupX;
	public static int popupY;
	public static int tooltipDelay = 15;
	public ScrollBar detailsScroll = null;
	public static boolean wide = false;
	Bitmap background;
	/**
	 * Only indices 0, 2, 3 and 10 are read in this class.
	 */
	public static int[] palette = new int[] {-5727870, -4543854, -477112,
			-1315861, -5859456, -3689060, -4807282, -9411756, -1845826,
			-5267575, -460632};
	/**
	 * Single-entry cache for drawWrappedTitle: the trimmed text last split and its two lines.
	 */
	private static String cachedText = "";
	private static String[] cachedLines = new String[2];
	public static int hoverTicks;
	/**
	 * items, itemValues and their font id arrays are parallel: valueFontIds must be set and as
	 * long as items whenever itemValues is, and subFontIds must match subLabels.
	 */
	public String[] items;
	public String[] itemValues;
	public String[] subLabels = null;
	public int[] itemFontIds;
    public int[] valueFontIds;
    public int[] subFontIds;
    public String caption;
    public int width;
    public int captionFontId;
    public int originX;
    public int originY;
    /**
     * Flat fill colours for fillBox: 0 screen, 1 header, panel and selected tab, 2 content area, 4
     * side panel and floating box.
     */
    private static int[] boxColors = new int[] {-2701394, -6517641, -9411756, -7832985, -11844807};

	/**
	 * Creates the shared instance on first call; any later new BattleHud() still rewrites the
	 * static layout fields.
	 */
	public static BattleHud getInstance() {
		if (instance == null) {
			instance = new BattleHud();
		}

		return instance;
	}

	public BattleHud() {
		if (Game.largeScreen) {
			cellSize = (byte) 26;
		} else if (Game.screenWidth >= 240) {
			cellSize = (byte) 24;
		}

		if (Game.screenHeight < 240) {
			if (cellSize > 24) {
				cellSize = (byte) 24;
			}
		}

		// Margin shifted left once, so both margins are subtracted.
		availHeight = Game.screenHeight - (Game.margin << 1);
		cellGap = (byte) (cellSize / 5);
		// One extra tile covers the part of the screen past the last whole 32-pixel tile.
		screenTilesX = Game.screenWidth / 32 + 1;
		screenTilesY = Game.screenHeight / 32 + 1;
		int cols;
		if ((cols = Game.screenWidth / cellSize) > 9) {
			cols = 9;
		}

		// Four fifths of the screen height less half a margin (given back on large screens), then
		// converted to whole cells. Example with height 320, margin 10, cellSize 24: 256 - 5 =
		// 251, 251 / 24 = 10, capped to 8.
		int rows = (Game.screenHeight / 5 << 2)
				- Game.margin / 2
				+ (Game.largeScreen ? Game.margin / 2 : 0);
		if ((rows = rows / cellSize) > 8) {
			rows = 8;
		}

		// The tab column takes one cell plus gaps, so the panel spans the other cols - 1 cells
		// less three gaps. Example: width 240 gives cellSize 24, cellGap 4, cols 9, panelWidth 8 *
		// 24 - 12 = 180.
		this.panelWidth = (cols - 1) * cellSize - 3 * cellGap
				+ (Game.compact ? cellGap
						: (byte) 0);
		this.panelHeight = rows * cellSize + cellGap;
		// Height is rounded down to an even number; 8 rows at 24 with gap 4 give 196, kept as is.
		if (this.panelHeight % 2 != 0) {
			this.panelHeight--;
		}

		if (Game.largeScreen) {
			// Screens at least 380 wide get a 170-pixel side panel and the whole row of tabs,
			// panel and side panel is centred; popupY lines up with the panel top at a fifth of
			// the screen height.
			if (Game.screenWidth >= 380) {
				popupWidth = 170;
				tooltipDelay = 5;
				availHeight = this.panelHeight - cellSize - cellGap;
				leftMargin = (Game.screenWidth - cols * cellSize - popupWidth) / 2;
				popupX = Game.screenWidth - leftMargin - popupWidth;
				popupY = 0 + (Game.screenHeight / 5);
			} else if (Game.screenWidth > 315) {
				wide = true;
				if (LoginScreen.currentScreenType == 1) {
					LoginScreen.currentScreenType = 2;
				}

				cols = 8;
				this.panelWidth = 7 * cellSize - 3 * cellGap;
				popupWidth = 130;
				tooltipDelay = 5;
				availHeight = this.panelHeight - cellSize - cellGap;
				popupX = Game.screenWidth - leftMargin
						- popupWidth + 5;
				popupY = 0 + (Game.screenHeight / 5);
			}
		}

		if (wide) {
			// Wide mode pins the tabs near the left edge and lets the side panel take everything
			// right of the main panel.
			leftMargin = -5;
			popupX = leftMargin + this.panelWidth + cellSize + (cellGap << 1);
			popupWidth = Game.screenWidth - popupX;
		} else {
			// Centres tabs, panel and side panel together; with width 240, 9 columns of 24 and no
			// side panel this gives (240 - 216) / 2 = 12.
			leftMargin = (Game.screenWidth - cols * cellSize - popupWidth) / 2;
		}

		this.scrollOffset = 0;
		this.tilesX = this.panelWidth / 32;
		this.tilesY = this.panelHeight / 32;
		// Example: panelWidth 180 gives 7 whole cells, 168; panelHeight 196 gives (8 - 1) * 24 =
		// 168.
		contentWidth = this.panelWidth / cellSize * cellSize;
		contentHeight = (this.panelHeight / cellSize - 1) * cellSize;
		this.innerTilesX = contentWidth / 32;
		this.innerTilesY = contentHeight / 32;
		// The header is three 22-pixel tiles, 66 wide; on large screens it is kept at least 112
		// pixels from the right edge.
		this.headerX = Game.screenWidth - (leftMargin - 9) - 72;
		if (Game.largeScreen) {
			if (this.headerX > Game.screenWidth - 112) {
				this.headerX = Game.screenWidth - 112;
			}
		}

		this.headerY = 5;
		if (Game.compact) {
			this.headerY = 2;
		}

		this.scrollX = 0;
		this.titleY = Game.screenHeight / 10 - 21;
		if (Game.compact) {
			this.titleY += 4;
		}

		// Gap plus cell, capped at one 32-pixel tile.
		this.clipSize = cellGap + cellSize;
		if (this.clipSize > 32) {
			this.clipSize = 32;
		}

	}

	public void onOpen() {

	}

	/**
	 * Clears the overlay bounds. On large screens it then hands control to the previous screen of
	 * whichever of the two known screens is current.
	 */
	public void handleBack() {
		Screen.overlayLayer.setBounds(0, 0, 0, 0);
		if (Game.largeScreen) {
			if (Game.activeScreen == Game.menuScreen) {
				Game.menuScreen.previous.activate();
			} else if (Game.activeScreen == Game.tabScreen) {
				Game.tabScreen.previous.activate();
			}
		}
	}

	public final void onKeyPressed(int amount) {
	}

	/**
	 * Resets the clip first so the figure is not cut by a clip left from earlier drawing.
	 */
	public static void drawPlayer(ScaledGraphics graphics, int weaponId) {

		Game.resetClip(graphics);
		GameWorld.player.drawPartsDirectional(graphics, Game.figureX,
				Game.screenHeight / 10 + 15, weaponId);
	}

	/**
	 * Draws the background, the currency header, the tab column with the selected tab highlighted,
	 * the content frame and, when popupWidth is positive, the side panel. With Game.simpleGraphics, tiled
	 * sprites are replaced by flat fills.
	 */
	public final void drawPlayerBar(ScaledGraphics graphics,
			String text, int selected, ObjectList tabs,
			boolean showInspected) {
		int count = tabs.size();
		if (!Game.simpleGraphics) {
			// Screen background, 32-pixel tiles; col << 5 is col * 32.
			for (int col = 0; col < screenTilesX; col++) {
				for (int row = 0; row < screenTilesY; row++) {
					graphics.drawImage(sprites[0], col << 5, row << 5, 0);
				}
			}

			for (int n = 0; n < 3; n++) {
				graphics.drawImage(sprites[1], this.headerX + n * 22,
						this.headerY, 0);
			}

			// Only edge cells of the panel grid are drawn. The last column and row are placed at
			// panelWidth - 32 and panelHeight - 32, so the border ends flush with the panel: with
			// panelWidth 180, tilesX is 5 and the last column sits at 148, not 160.
			for (int col = 0; col <= this.tilesX; col++) {
				for (int row = 0; row <= this.tilesY; row++) {
					if (col == 0 || col == this.tilesX || row == this.tilesY
							|| row == 0) {
						if (col == this.tilesX) {
							if (row == this.tilesY) {
								graphics.drawImage(sprites[1], leftMargin + cellSize + (cellGap << 1) + this.panelWidth - 32,
										0 + Game.screenHeight / 5 + this.panelHeight - 32, 0);
							} else {
								graphics.drawImage(sprites[1], leftMargin + cellSize + (cellGap << 1) + this.panelWidth - 32,
										0 + (row << 5) + Game.screenHeight / 5, 0);
							}
						} else if (row == this.tilesY) {
							graphics.drawImage(sprites[1], leftMargin + cellSize + (cellGap << 1) + (col << 5),
									0 + Game.screenHeight / 5 + this.panelHeight - 32, 0);
						} else {
							graphics.drawImage(sprites[1], leftMargin + cellSize + (cellGap << 1) + (col << 5),
									0 + (row << 5) + Game.screenHeight / 5, 0);
						}
					}
				}
			}

		} else {
			fillBox(graphics, 0, 0, Game.screenWidth, Game.screenHeight, 0);
			fillBox(graphics, this.headerX, this.headerY, 66, 32, 1);
			fillBox(graphics, leftMargin + cellSize + (cellGap << 1), 0 + Game.screenHeight / 5,
					this.panelWidth, this.panelHeight, 1);
		}

		// Panel title, placed in the panel's first cell row.
		ButtonBar.drawShadowText(graphics, text, leftMargin + cellSize + (cellGap << 1) + this.panelWidth / 2,
				0 + Game.screenHeight / 5 + cellSize / 2 - 6, 2);
		Renderer.drawHud(graphics, 0, 0, !Game.compact,
				Game.compact ? Drawing.smallCompact : Drawing.smallPlain);
		// Two 14 by 14 icons taken from stacked rows of sprites[4], one beside each header value.
		graphics.drawRegion(sprites[4], 0, 0, 14, 14, 0, this.headerX + 4, this.headerY + 2, 0);
		graphics.drawRegion(sprites[4], 0, 14, 14, 14, 0, this.headerX + 4, this.headerY + 17, 0);
		// When showInspected is set, the header shows the inspected object's two values instead of the
		// player's currencies. It shows nothing if no object is inspected.
		if (showInspected) {
			Resources.markerSprite.drawFrame(10, this.headerX - 12, this.headerY + 10, 0, 3, graphics);
			if (GameWorld.player.inspected != null) {
				Drawing.smallPlain.drawString(graphics,
						ShopItem.formatDecimal(GameWorld.player.inspected.primaryValue),
						this.headerX + 19, this.headerY + 3, 0);
				Drawing.smallPlain.drawString(graphics,
						ShopItem.formatDecimal((long) GameWorld.player.inspected.secondaryValue),
						this.headerX + 19, this.headerY + 18, 0);
			}
		} else {
			Drawing.smallPlain.drawString(graphics, ShopItem.formatDecimal(GameWorld.player.primaryCurrency),
					this.headerX + 19, this.headerY + 3, 0);
			Drawing.smallPlain.drawString(graphics, ShopItem.formatDecimal(GameWorld.player.secondaryCurrency),
					this.headerX + 19, this.headerY + 18, 0);
		}

		// The selected tab's highlight spans cellGap + cellSize; in tiled mode it is split into
		// two regions when wider than 32 so no region reads past the tile width the border loops
		// assume.
		if (Game.simpleGraphics) {
			fillBox(graphics, leftMargin + cellGap, 0 + Game.screenHeight / 5 + cellSize * selected,
					cellGap + cellSize, cellSize, 1);
		} else if (cellGap + cellSize > 32) {
			graphics.drawRegion(sprites[1], 0, 0, cellSize, cellSize, 0, leftMargin + cellGap,
					0 + Game.screenHeight / 5 + cellSize * selected, 0);
			graphics.drawRegion(sprites[1], 0, 0, cellGap, cellSize, 0, leftMargin + cellGap + cellSize,
					0 + Game.screenHeight / 5 + cellSize * selected, 0);
		} else {
			graphics.drawRegion(sprites[1], 0, 0, cellGap + cellSize, cellSize, 0, leftMargin + cellGap,
					0 + Game.screenHeight / 5 + cellSize * selected, 0);
		}

		if (!Game.largeScreen && mode == 0) {
			graphics.setColor(palette[3]);
			graphics.drawRect(leftMargin + cellGap + 1, 0 + Game.screenHeight / 5 + cellSize * selected + 1,
					cellGap + cellSize - 3, cellSize - 5);
		}

		// Each element of tabs must be a BattleHud or the cast fails. Unselected tabs get an
		// outline; the selected one, in mode 0 or on large screens, shifts its icon by -1, 0, 1 in
		// turn, changing every two frames.
		graphics.setColor(palette[0]);
		for (int index = 0; index < count; index++) {
			BattleHud tab = (BattleHud) tabs.get(index);
			int shake = 0;
			if (index != selected) {
				graphics.drawRect(leftMargin + cellGap, 0 + Game.screenHeight / 5 + cellSize * index,
						cellGap + cellSize, cellSize);
			} else if (mode == 0 || Game.largeScreen) {
				shake = -1 + Game.frameCounter / 2 % 3;
			}

			byte icon;
			// Kinds above maxIconKind have no icon row in the sprite sheet, so this HUD's own kind
			// is drawn instead.
			if ((icon = tab.kind) > maxIconKind) {
				icon = this.kind;
			}

			// icon << 4 picks the 16-pixel-tall row of that kind in sprites[3].
			graphics.drawRegion(sprites[3], 0, icon << 4, 16, 16, 0,
					leftMargin + cellGap + cellGap / 2 + cellSize / 2 + shake,
					0 + Game.screenHeight / 5 + cellSize / 2 + cellSize * index, 3);
			// Kind 2 shows status frames 0 and 1 and kind 3 frames 2 and 3, alternating every four
			// frames, while their badge counter is positive.
			if (tab.kind == 2 && Badges.secondTabCount > 0) {
				Resources.statusSprite.drawFrame(Game.frameCounter / 4 % 2,
						leftMargin + cellGap + cellGap / 2 + cellSize + shake - 4,
						0 + Game.screenHeight / 5 + cellSize + cellSize * index - 6, 0, 3, graphics);
			} else if (tab.kind == 3 && Badges.thirdTabCount > 0) {
				Resources.statusSprite.drawFrame(2 + Game.frameCounter / 4 % 2,
						leftMargin + cellGap + cellGap / 2 + cellSize + shake - 4,
						0 + Game.screenHeight / 5 + cellSize + cellSize * index - 6, 0, 3, graphics);
			}
		}

		// Content area, one cell row below the panel top and one gap further right than it, tiled
		// with sprites[2] using the same flush last row and column.
		if (!Game.simpleGraphics) {
			for (int col = 0; col <= this.innerTilesX; col++) {
				for (int row = 0; row <= this.innerTilesY; row++) {
					if (col == this.innerTilesX) {
						if (row == this.innerTilesY) {
							graphics.drawImage(sprites[2], leftMargin + cellSize + cellGap * 3 + contentWidth - 32,
									0 + Game.screenHeight / 5 + cellSize + contentHeight - 32, 0);
						} else {
							graphics.drawImage(sprites[2], leftMargin + cellSize + cellGap * 3 + contentWidth - 32,
									0 + Game.screenHeight / 5 + cellSize + (row << 5), 0);
						}
					} else if (row == this.innerTilesY) {
						graphics.drawImage(sprites[2], leftMargin + cellSize + cellGap * 3 + (col << 5),
								0 + Game.screenHeight / 5 + cellSize + contentHeight - 32, 0);
					} else {
						graphics.drawImage(sprites[2], leftMargin + cellSize + cellGap * 3 + (col << 5),
								0 + Game.screenHeight / 5 + cellSize + (row << 5), 0);
					}
				}
			}
		} else {
			fillBox(graphics, leftMargin + cellSize + cellGap * 3, 0 + Game.screenHeight / 5 + cellSize,
					contentWidth, contentHeight, 2);
		}

		// Side panel as tall as the main panel, tiled with sprites[12] the same way.
		if (popupWidth > 0) {
			Game.resetClip(graphics);
			if (!Game.simpleGraphics) {
				int cols = popupWidth / 32;
				int rows = this.panelHeight / 32;
				for (int col = 0; col <= cols; col++) {
					for (int row = 0; row <= rows; row++) {
						if (col == cols) {
							if (row == rows) {
								graphics.drawImage(sprites[12], popupX + popupWidth - 32, popupY + this.panelHeight - 32, 0);
							} else {
								graphics.drawImage(sprites[12], popupX + popupWidth - 32, popupY + (row << 5), 0);
							}
						} else if (row == rows) {
							graphics.drawImage(sprites[12], popupX + (col << 5), popupY + this.panelHeight - 32, 0);
						} else {
							graphics.drawImage(sprites[12], popupX + (col << 5), popupY + (row << 5), 0);
						}
					}
				}
			} else {
				fillBox(graphics, popupX, popupY, popupWidth, this.panelHeight, 4);
			}

			// dashed separator under the side panel header
			for (int x = popupX; x < popupX + popupWidth; x += 6) {
				// Dashes are 4 pixels long every 6 pixels, in the colour set last: palette[0] in
				// tiled mode, boxColors[4] after the flat fill.
				graphics.fillRect(x, popupY + cellSize, 4, 1);
			}
		}
	}

	/**
	 * With a side panel, details go into it at popupX, popupY; otherwise drawFloatingDetails draws
	 * them in a box at originX, originY.
	 */
	public final void drawDetails(ScaledGraphics graphics, boolean headerless) {
		if (popupWidth > 0) {
			Animator.frameDelay = 10;
			Game.resetClip(graphics);
			int left = popupX;
			int top = popupY;
			// Clip is inset one pixel so text cannot cover the panel border.
			graphics.setClip(left + 1, top + 1, popupWidth - 2, this.panelHeight - 2);
			if (!headerless) {
				drawWrappedTitle(graphics, left + popupWidth / 2, top + cellSize / 2 - 5, popupWidth, this.caption, this.captionFontId);
				// With a scroll bar the content is clipped below the header row and shifted up by
				// the scroll offset.
				if (this.detailsScroll != null) {
					graphics.setClip(left, top + cellSize + 2, popupWidth, availHeight - cellSize - 2);
					graphics.translate(0, -this.detailsScroll.offset);
				}

				// Moves top so the first line lands just under the header row; with cellSize 24
				// and lineHeight 12, top grows by 24 - 12 + 3 = 15.
				top += cellSize - Game.lineHeight + Game.lineHeight / 4;
			}

			// Each sub label advances top by one line, so the items that follow start below the
			// last sub label.
			if (this.subLabels != null) {
				for (int index = 0; index < this.subLabels.length; index++) {
					top += Game.lineHeight;
					smallFont(this.subFontIds[index]).drawString(graphics, this.subLabels[index], left + 4, top + 2, 0);
				}
			}

			if (this.items != null) {
				for (int index = 0; index < this.items.length; index++) {
					Drawing font;
					if (this.itemFontIds != null) {
						font = smallFont(this.itemFontIds[index]);
					} else {
						font = Drawing.smallPlain;
					}

					font.drawString(graphics, this.items[index], left + 4, top + 2 + (index + 1) * Game.lineHeight, 0);
					if (this.itemValues != null) {
						// The value is drawn after the item text's width plus 5 pixels, in the
						// font of valueFontIds.
						int offset = font.stringWidth(this.items[index]) + 5;
						smallFont(this.valueFontIds[index]).drawString(graphics, this.itemValues[index],
								left + offset + 4, top + 2 + (index + 1) * Game.lineHeight, 0);
					}
				}
			} else if (!headerless) {
				drawWrappedTitle(graphics, left + popupWidth / 2, top + cellSize / 2 - 5, popupWidth, this.caption, this.captionFontId);
				Drawing.smallPlain.drawString(graphics, Codes.noDetails, left + popupWidth / 2,
						top + cellSize + Game.lineHeight + 3, 2);
			} else {
				Drawing.largePlain.drawString(graphics, this.caption, left + popupWidth / 2, top + cellSize / 2 - 5, 2);
			}

			Game.resetClip(graphics);
			return;
		}

		drawFloatingDetails(graphics, headerless);
	}

	public final void drawFloatingDetails(ScaledGraphics graphics, boolean headerless) {
		Animator.frameDelay = 10;
		// Offsets are negated so the clip covers the whole screen whatever translation is active.
		graphics.setClip(-graphics.getOffsetX(), -graphics.getOffsetY(), Game.screenWidth,
				Game.screenHeight);
		// Height counts the items (or one line if there are none) plus the sub labels, one more
		// line for the caption and 8 pixels of padding: 3 items and lineHeight 12 give 4 * 12 + 8
		// = 56, capped at availHeight.
		int lines = 1;
		if (this.items != null) {
			lines = this.items.length;
		}

		if (this.subLabels != null) {
			lines += this.subLabels.length;
		}

		int boxHeight;
		if ((boxHeight = (lines + 1) * Game.lineHeight + 8) > availHeight) {
			boxHeight = availHeight;
		}

		// A box that would run past the right edge is centred instead; the new originX is stored,
		// so later calls keep it.
		if (this.originX + this.width > Game.screenWidth) {
			this.originX = Game.screenWidth / 2 - this.width / 2;
		}

		int top = this.originY;
		// A one-pixel palette[10] frame around a palette[2] fill, then the tiles on top.
		graphics.setColor(palette[10]);
		graphics.fillRect(this.originX - 1, top - 1, this.width + 2, boxHeight + 2);
		graphics.setColor(palette[2]);
		graphics.fillRect(this.originX, top, this.width + 1, boxHeight + 1);
		if (!Game.simpleGraphics) {
			int cols = this.width / 32;
			int rows = boxHeight / 32;
			for (int col = 0; col <= cols; col++) {
				for (int row = 0; row <= rows; row++) {
					if (col == cols) {
						if (row == rows) {
							graphics.drawImage(sprites[12], this.originX + this.width - 32, top + boxHeight - 32, 0);
						} else {
							graphics.drawImage(sprites[12], this.originX + this.width - 32, top + (row << 5), 0);
						}
					} else if (row == rows) {
						graphics.drawImage(sprites[12], this.originX + (col << 5), top + boxHeight - 32, 0);
					} else {
						graphics.drawImage(sprites[12], this.originX + (col << 5), top + (row << 5), 0);
					}
				}
			}
		} else {
			fillBox(graphics, this.originX, top, this.width, boxHeight, 4);
		}

		// Clip is inset one pixel for the text, then narrowed below the caption line when a scroll
		// bar is set.
		graphics.setClip(this.originX + 1, top + 1, this.width - 2, boxHeight - 2);
		if (!headerless) {
			if (this.caption != null) {
				drawWrappedTitle(graphics, this.originX + this.width / 2, top + 2, this.width, this.caption, this.captionFontId);
			}

			if (this.detailsScroll != null) {
				graphics.setClip(this.originX, top + Game.lineHeight, this.width, availHeight - Game.lineHeight);
				graphics.translate(0, -this.detailsScroll.offset);
			}
		}

		if (this.subLabels != null) {
			for (int index = 0; index < this.subLabels.length; index++) {
				top += Game.lineHeight;
				smallFont(this.subFontIds[index]).drawString(graphics, this.subLabels[index], this.originX + 4, top + 2, 0);
			}
		}

		if (this.items != null) {
			for (int index = 0; index < this.items.length; index++) {
				Drawing font;
				if (this.itemFontIds != null) {
					font = smallFont(this.itemFontIds[index]);
				} else {
					font = Drawing.smallPlain;
				}

				font.drawString(graphics, this.items[index], this.originX + 4,
						top + 2 + (index + 1) * Game.lineHeight, 0);
				if (this.itemValues != null) {
					int offset = font.stringWidth(this.items[index]) + 5;
					smallFont(this.valueFontIds[index]).drawString(graphics, this.itemValues[index],
							this.originX + offset + 4, top + 2 + (index + 1) * Game.lineHeight, 0);
				}
			}
		} else if (!headerless) {
			if (this.caption != null) {
				drawWrappedTitle(graphics, this.originX + this.width / 2, top + 2, this.width, this.caption, this.captionFontId);
			}

			Drawing.smallPlain.drawString(graphics, Codes.noDetails, this.originX + 2, top + Game.lineHeight + 3, 0);
		} else if (this.caption != null) {
			drawWrappedTitle(graphics, this.originX + this.width / 2, top + Game.lineHeight / 4, this.width,
					this.caption, this.captionFontId);
		}

		Game.resetClip(graphics);
	}

	// Text wider than maxWidth is split into two lines at the middle word; the split is cached per text.
	public static void drawWrappedTitle(ScaledGraphics graphics, int x, int y, int maxWidth, String text, int fontId) {
		// Width is always measured with largeCompact, whatever fontId is; the wrapped lines use
		// smallFont(fontId).
		if (Drawing.largeCompact.stringWidth(text) <= maxWidth) {
			largeFont(fontId).drawString(graphics, text, x, y, 2);
			return;
		}

		// The split runs only when the trimmed text differs from the cached one, so alternating
		// between two long titles re-splits on every call.
		if (cachedText.compareTo(text.trim()) != 0) {
			cachedText = text.trim();
			cachedLines = new String[2];
			for (int index = 0; index < cachedLines.length; index++) {
				cachedLines[index] = "";
			}

			String[] words = Drawing.split(cachedText, " ");
			for (int index = 0; index < words.length; index++) {
				// The first line takes words 0 to words.length / 2 inclusive: 5 words give 3 on
				// the first line and 2 on the second.
				if (index <= words.length / 2) {
					cachedLines[0] = cachedLines[0] + words[index];
					if (index < words.length / 2) {
						cachedLines[0] = cachedLines[0] + " ";
					}
				} else {
					cachedLines[1] = cachedLines[1] + words[index];
					if (index < words.length - 1) {
						cachedLines[1] = cachedLines[1] + " ";
					}
				}
			}
		}

		Drawing font = smallFont(fontId);
		// The two lines are drawn 6 pixels above and below y.
		font.drawString(graphics, cachedLines[0], x, y - 6, 2);
		font.drawString(graphics, cachedLines[1], x, y + 6, 2);
	}

	/**
	 * Ids 0 to 7 map to the small fonts; any other id gives smallPlain.
	 */
	public static Drawing smallFont(int fontId) {
		switch (fontId) {
			case 0:
				return Drawing.smallPlain;
			case 1:
				return Drawing.smallAccent;
			case 2:
				return Drawing.smallHighlight;
			case 3:
				return Drawing.smallWarning;
			case 4:
				return Drawing.smallMuted;
			case 5:
				return Drawing.smallBonus;
			case 6:
				return Drawing.smallRare;
			case 7:
				return Drawing.smallCompact;
			default:
				return Drawing.smallPlain;
		}
	}

	/**
	 * There is no case 6 here, so id 6 and any unknown id give largePlain.
	 */
	public static Drawing largeFont(int fontId) {
		switch (fontId) {
			case 0:
				return Drawing.largePlain;
			case 1:
				return Drawing.largeAccent;
			case 2:
				return Drawing.largeHighlight;
			case 3:
				return Drawing.largeWarning;
			case 4:
				return Drawing.largeMuted;
			case 5:
				return Drawing.largeBonus;
			case 7:
				return Drawing.largeCompact;
			default:
				return Drawing.largePlain;
		}
	}

	/**
	 * Places buttons along the side panel's bottom edge from popupX, popupY and panelHeight; a
	 * null or empty list does nothing and every element must be a Widget.
	 */
	public final void layoutWidgets(ObjectList widgets) {
		if (widgets == null) {
			return;
		}

		int count;
		if ((count = widgets.size()) == 0) {
			return;
		}

		int bottom = popupY + this.panelHeight;
		int left = popupX;
		// One widget sits mid-width; wide mode sits it 10 pixels above the bottom with the button
		// frame, other modes 15 pixels above with no frame.
		if (count == 1) {
			Widget widget = (Widget) widgets.get(0);
			if (wide) {
				widget.setTarget(left + popupWidth / 2, bottom - 10, Resources.buttonFrame, widget.text);
				return;
			}

			widget.setTarget(left + popupWidth / 2, bottom - 15, null, widget.text);
			return;
		}

		// Two widgets sit at a quarter and three quarters of the width, on the bottom row.
		if (count == 2) {
			Widget first = (Widget) widgets.get(0);
			if (wide) {
				first.setTarget(left + popupWidth / 4, bottom - 10, Resources.buttonFrame, first.text);
			} else {
				first.setTarget(left + popupWidth / 4, bottom - 15, null, first.text);
			}

			Widget second = (Widget) widgets.get(1);
			if (wide) {
				second.setTarget(left + popupWidth / 4 * 3 + 2, bottom - 10, Resources.buttonFrame, second.text);
				return;
			}

			second.setTarget(left + popupWidth / 4 * 3 + 2, bottom - 15, null, second.text);
			return;
		}

		// two columns; an odd last widget is centred
		for (int index = 0; index < count; index++) {
			Widget widget = (Widget) widgets.get(index);
			// Row pitch is 22 in wide mode and 30 otherwise, with earlier rows stacked upward so
			// the last row is at the bottom. Example, 5 widgets, not wide: (5 - 1) / 2 = 2, so
			// rows sit at bottom - 75, - 45 and - 15, and widget 4 alone in the last row goes
			// mid-width.
			if (index == count - 1 && count % 2 == 1) {
				if (wide) {
					widget.setTarget(left + popupWidth / 2, bottom - 10, Resources.buttonFrame, widget.text);
				} else {
					widget.setTarget(left + popupWidth / 2, bottom - 15 - (count - 1) / 2 * 30 + index / 2 * 30, null,
							widget.text);
				}
			} else if (wide) {
				widget.setTarget(left + popupWidth / 4 + index % 2 * (popupWidth / 2 + 2),
						bottom - 10 - (count - 1) / 2 * 22 + index / 2 * 22, Resources.buttonFrame, widget.text);
			} else {
				widget.setTarget(left + popupWidth / 4 + index % 2 * (popupWidth / 2 + 2),
						bottom - 15 - (count - 1) / 2 * 30 + index / 2 * 30, null, widget.text);
			}
		}
	}

	/**
	 * colorIndex selects boxColors and must be 0 to 4.
	 */
	public static void fillBox(ScaledGraphics graphics, int x, int y, int boxWidth, int boxHeight, int colorIndex) {
		graphics.setColor(boxColors[colorIndex]);
		graphics.fillRect(x, y, boxWidth, boxHeight);
	}
}
