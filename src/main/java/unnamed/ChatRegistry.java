package unnamed;

import com.dorverio.knight.ObjectList;

/**
 * The chat tabs: world, party, clan and private ones.
 */
public final class ChatRegistry
{
	/** The tab shown in the chat view. */
	public static ChatBox active;
	/** Every tab opened, in the order opened. */
	public static ObjectList tabs = new ObjectList();

	/**
	 * Finds the tab of a channel or person, making it (kind = its ChatBox mode: 0 with an input
	 * line, 2 a private tab) when missing; appends sender + text when there is text, and makes it
	 * the active tab when show is set.
	 */
	public static void open(String name, String sender, String text, byte kind, boolean show)
	{
		// The view is made on first use, since show() sets its scroll.
		if (Game.chatView == null)
			Game.chatView = new ChatView();
		ChatBox box = null;
		for (int i = 0; i < tabs.size() && box == null; i++)
		{
			ChatBox tab = (ChatBox) tabs.get(i);
			// Private tabs match on their person, the others on their channel; names must match
			// exactly, case included.
			if (name.compareTo(tab.mode == 2 ? tab.target : tab.channel) == 0)
				box = tab;
		}
		// kind is used only for a new tab; an existing tab keeps its mode.
		if (box == null)
		{
			box = new ChatBox(name, kind);
			tabs.add(box);
		}
		if (show)
			show(box);
		// Empty text only opens or shows the tab; text must not be null.
		if (text.length() > 0)
			box.addText(sender + text, sender);
	}

	/** Makes the tab the shown one, at its last lines, its input line focused. */
	public static void show(ChatBox box)
	{
		active = box;
		// Showing a tab marks its lines read.
		box.pending = false;
		Game.chatView.scroll = box.overflowHeight;
		if (box.inputField != null)
			box.inputField.setFocused(true);
	}
}
