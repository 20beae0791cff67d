package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

/** The on-screen chat log area the chat tabs (ChatBox) lay their lines out in, and its scroll. */
public final class ChatView
{
	public int left, top, width, height, padding;
	/** Pixels the active tab's lines are scrolled up by, 0 .. its overflow height. */
	public int scroll;

	/** The area above the soft-key bar, inside the screen margin. */
	public ChatView()
	{
		this.left = Game.margin;
		this.top = Game.margin;
		// A margin on both sides: 176 wide with a margin of 4 gives 168.
		this.width = Game.screenWidth - (Game.margin << 1);
		// The soft-key bar is left free below, as well as both margins.
		this.height = Game.screenHeight - Game.barHeight - (Game.margin << 1);
		this.padding = Game.padding;
	}

	/**
	 * While the chat log shows: left and right go through the tabs, up and down scroll a line; a
	 * tap on a tab's name shows that tab.
	 */
	public final void update()
	{
		// -1 with no active tab: left then does nothing and right shows the first tab.
		int at = ChatRegistry.tabs.indexOf(ChatRegistry.active);
		// Only one key acts per frame, in the order left, right, up, down.
		if (Game.keyPressed[4] && at > 0)
			ChatRegistry.show((ChatBox) ChatRegistry.tabs.get(at - 1));
		else if (Game.keyPressed[6] && at + 1 < ChatRegistry.tabs.size())
			ChatRegistry.show((ChatBox) ChatRegistry.tabs.get(at + 1));
		else if (Game.keyPressed[2])
			scrollBy(-1);
		else if (Game.keyPressed[8])
			scrollBy(1);
		int x = this.left + this.padding + 4;
		for (int i = 0; i < ChatRegistry.tabs.size(); i++)
		{
			// Hit widths are measured with Drawing.small and spaced 8 apart, as render lays the
			// names out; the two must stay in step.
			int w = Drawing.small.stringWidth(name((ChatBox) ChatRegistry.tabs.get(i)));
			if (Game.wasClickedIn(x, this.top + this.padding, w, BattleHud.cellSize))
				ChatRegistry.show((ChatBox) ChatRegistry.tabs.get(i));
			x += w + 8;
		}
	}

	/**
	 * A panel with the tabs' names along its top (the shown one highlighted, one with unread lines
	 * in yellow), the shown tab's lines below, scrolled, and its input line at the bottom.
	 */
	public final void render(ScaledGraphics g)
	{
		ButtonBar.drawFramedPanel(g, this.left, this.top, this.width, this.height, 0);
		int x = this.left + this.padding + 4;
		for (int i = 0; i < ChatRegistry.tabs.size(); i++)
		{
			ChatBox tab = (ChatBox) ChatRegistry.tabs.get(i);
			Drawing font = tab == ChatRegistry.active ? Drawing.smallHighlight : tab.pending ? Drawing.smallAccent : Drawing.smallMuted;
			font.drawString(g, name(tab), x, this.top + this.padding + 4, 0);
			x += Drawing.small.stringWidth(name(tab)) + 8;
		}
		ChatBox box = ChatRegistry.active;
		if (box == null)
			return;
		// the lines' area is what ChatBox.updateHeight measures the overflow against
		int linesTop = this.top + BattleHud.cellSize + 5;
		int linesHeight = this.height - BattleHud.cellSize - 10 - ((box.mode == 0) ? (TextBox.lineHeight() + 2) : 0);
		// Clipped so lines scrolled outside the area are not drawn.
		g.setClip(this.left, linesTop, this.width, linesHeight);
		for (int i = 0; i < box.messages.size(); i++)
		{
			ChatLine line = (ChatLine) box.messages.get(i);
			// Line i sits i line heights down, moved up by the scroll.
			BattleHud.smallFont(line.color).drawString(g, line.text, this.left + this.padding + 4, linesTop + i * Game.lineHeight - this.scroll, 0);
		}
		Game.resetClip(g);
		if (box.inputField != null)
			box.inputField.draw(g);
	}

	/** A tab's name: its channel, or the person of a private tab. */
	private static String name(ChatBox tab)
	{
		return tab.mode == 2 ? tab.target : tab.channel;
	}

	/** Scrolls by a number of lines (down when positive), within the active tab's overflow. */
	public final void scrollBy(int lines)
	{
		// With a line height of 14, scrollBy(3) from 0 gives 42, then capped at the overflow.
		this.scroll += lines * Game.lineHeight;
		// With no active tab the scroll always ends at 0.
		int max = ChatRegistry.active != null ? ChatRegistry.active.overflowHeight : 0;
		if (this.scroll > max)
			this.scroll = max;
		// Applied after the cap, so a negative overflow still leaves 0.
		if (this.scroll < 0)
			this.scroll = 0;
	}
}
