package unnamed;

/** One wrapped line of a chat tab, with its colour (0 plain, 5 own or alternate line). */
public final class ChatLine
{
	public String text;
	public byte color;

	/**
	 * One line already wrapped; ChatView draws it without wrapping again.
	 */
	public ChatLine(String text, byte color)
	{
		this.text = text;
		this.color = color;
	}
}
