package unnamed;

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
		this.width = Game.screenWidth - (Game.margin << 1);
		this.height = Game.screenHeight - Game.barHeight - (Game.margin << 1);
		this.padding = Game.padding;
	}

	/** Scrolls by a number of lines (down when positive), within the active tab's overflow. */
	public final void scrollBy(int lines)
	{
		this.scroll += lines * Game.lineHeight;
		int max = ChatRegistry.active != null ? ChatRegistry.active.height : 0;
		if (this.scroll > max)
			this.scroll = max;
		if (this.scroll < 0)
			this.scroll = 0;
	}
}
