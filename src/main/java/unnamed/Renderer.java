package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

/**
 * The scene's HUD: the player's header and bars, the action slots, the prompt, the soft keys,
 * the message badge and the tile grid.
 */
public final class Renderer
{
	/** The tap-target marker's frames. */
	public static MapImage targetMarker = new MapImage(-1, 16, 16);
	/** The tile grid over the scene (a display setting). */
	public static boolean showGrid;
	/** The key or touch tips under the header. */
	public static boolean showTip = true;
	/** Unread messages, and where their badge is drawn. */
	public static int badgeCount, badgeX, badgeY;
	/** A hint (a String) the HUD shows instead of the tips; null for none. */
	public Object prompt;

	private static final int SLOT = 22;
	private static final String[] SLOT_KEYS = { "1", "3", "5", "7", "9" };

	/** The player's name and level at x, y; the full header adds the hit points. */
	public static void drawHud(ScaledGraphics g, int x, int y, boolean full, Drawing font)
	{
		Hero player = GameWorld.player;
		font.drawString(g, player.name + " " + Codes.levelPrefix + player.level, x + 4, y + 3, 0);
		if (full)
			font.drawString(g, player.health + "/" + player.maxHealth, x + 4, y + 3 + Game.lineHeight, 0);
	}

	/** The hit point and energy bars under the header. */
	public static void drawBars(ScaledGraphics g)
	{
		Hero player = GameWorld.player;
		drawBar(g, 2 * Game.lineHeight + 6, player.health, player.maxHealth, 0xd83830);
		drawBar(g, 2 * Game.lineHeight + 12, player.energy, player.maxEnergy, 0x3870d8);
	}

	private static void drawBar(ScaledGraphics g, int y, int value, int max, int color)
	{
		g.setColor(0x202020);
		g.fillRect(4, y, 60, 4);
		if (max > 0)
		{
			g.setColor(color);
			// The fill is proportional and clamped to 0..max. For example, 30 of 120 gives 15 px.
			// When max is 0 or less, only the background is drawn.
			g.fillRect(4, y, 60 * Math.max(0, Math.min(value, max)) / max, 4);
		}
	}

	/** The action slots of the active bank with their keys, darkened by the cooldown left. */
	public final void drawStatusBar(ScaledGraphics g)
	{
		drawSlots(g, true);
	}

	private static int slotX(int i)
	{
		// The row is 5 * 22 + 8 = 118 wide, with a 24 px step. slotX(0) is centerX - 59 and the
		// last slot ends at centerX + 59.
		return Game.centerX - (5 * SLOT + 8) / 2 + i * (SLOT + 2);
	}

	private static int slotY()
	{
		// Sits 4 above the soft key bar.
		return Game.screenHeight - Game.barHeight - SLOT - 4;
	}

	private static void drawSlots(ScaledGraphics g, boolean keys)
	{
		for (int i = 0; i < 5; i++)
		{
			ActionSlot slot = Hero.actionSlots[Hero.activeBank][i];
			ButtonBar.drawBox(g, slotX(i), slotY(), SLOT, SLOT, slot != null && slot.state != ActionSlot.NONE);
			TimedCounter cooldown;
			// Shading applies only to state 0 slots with an item id in range and a running
			// cooldown. Its height follows the time left: 3 of 6 gives 11 px.
			if (slot != null && slot.state == 0 && slot.itemId >= 0 && slot.itemId < Hero.unitCooldowns.length
					&& (cooldown = Hero.unitCooldowns[slot.itemId]) != null && cooldown.remaining > 0 && cooldown.duration > 0)
			{
				g.setColor(0x000000);
				// remaining is capped at duration so the shade never exceeds the slot.
				g.fillRect(slotX(i), slotY(), SLOT, SLOT * Math.min(cooldown.remaining, cooldown.duration) / cooldown.duration);
			}
			if (keys)
				Drawing.smallFont.drawString(g, SLOT_KEYS[i], slotX(i) + 3, slotY() + 2, 0);
		}
	}

	/** The prompt, in a framed box under the header. */
	public final void drawAlerts(ScaledGraphics g)
	{
		if (this.prompt instanceof String)
		{
			ButtonBar.drawFramedPanel(g, 10, 3 * Game.lineHeight + 10, Game.screenWidth - 20, Game.lineHeight + 8, 1);
			ButtonBar.drawShadowText(g, (String) this.prompt, Game.centerX, 3 * Game.lineHeight + 14, 2);
		}
	}

	/** The scene's soft keys and, in the touch layout, the action slots to tap. */
	public final void drawMenuHints(ScaledGraphics g)
	{
		GameWorld.getInstance().drawButtons(g);
		if (Game.compactLayout && GameWorld.player.state != 4)
			drawSlots(g, false);
	}

	/** Touch layout: a tap on an action slot uses it, a tap on the prompt closes it. */
	public final void handleTouch()
	{
		for (int i = 0; i < 5; i++)
		{
			if (Game.wasClickedIn(slotX(i), slotY(), SLOT, SLOT) && Hero.actionSlots[Hero.activeBank][i] != null)
			{
				Game.pointerPressed = false;
				// The slot index is passed as the key.
				GameWorld.player.onKey(i, true);
			}
		}
		// This must match the panel rectangle in drawAlerts.
		if (this.prompt != null && Game.wasClickedIn(10, 3 * Game.lineHeight + 10, Game.screenWidth - 20, Game.lineHeight + 8))
		{
			Game.pointerPressed = false;
			this.prompt = null;
		}
	}

	/** The tile grid over the view, when it is switched on. */
	public static void drawOverlays(ScaledGraphics g)
	{
		if (!showGrid)
			return;
		g.setColor(0x404040);
		// Java's % keeps the dividend's sign, so the first line lands on the tile edge at or left
		// of 0. For example, x = 50 with tiles of 16 gives -2.
		for (int x = -Screen.sceneLayer.x % Config.tileSize; x < Game.viewWidth; x += Config.tileSize)
			g.drawLine(x, 0, x, Game.viewHeight);
		for (int y = -Screen.sceneLayer.y % Config.tileSize; y < Game.viewHeight; y += Config.tileSize)
			g.drawLine(0, y, Game.viewWidth, y);
	}
}
