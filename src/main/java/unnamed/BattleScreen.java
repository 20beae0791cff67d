package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * The character-select screen: the account's characters drawn with their body parts. Choosing one
 * enters the game with it, "create" opens the creation screen, back returns to the login screen.
 */
public final class BattleScreen extends Screen
{
	public static boolean entered;
	/**
	 * -1 until a character is entered; after that, the entered character's id, not its list index.
	 */
	public static int lastSelected = -1;

	/** The account's characters (Creatures with their part ids), filled from the server's list. */
	public static ObjectList characters = new ObjectList();

	/**
	 * Each cell is 56 tall: a 50-high box and a 6-pixel gap.
	 */
	private static final int CELL = 56;
	private int selected;

	public BattleScreen()
	{
		this.middleButton = new Widget(Codes.enterLabel, 0);
		this.rightButton = new Widget(Codes.createLabel, 1);
		this.leftButton = new Widget(Codes.backLabel, 2);
		// In the compact layout the three buttons sit along the bottom, back left, enter centred,
		// create right, each 2 pixels in from the edge.
		if (Game.compactLayout)
		{
			this.leftButton.setTarget(Widget.defaultWidth / 2 + 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.leftButton.text);
			this.middleButton.setTarget(Game.centerX, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.middleButton.text);
			this.rightButton.setTarget(Game.screenWidth - Widget.defaultWidth / 2 - 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.rightButton.text);
		}
	}

	/** The top of character i's cell. */
	private static int cellTop(int i)
	{
		// Cells start two bar heights down: with a bar of 20, cell 1 starts at 40 + 56 = 96.
		return Game.barHeight * 2 + i * CELL;
	}

	public final void render(ScaledGraphics g)
	{
		Background.render(g);
		Drawing.heading.drawShadowText(g, Codes.charactersTitle, Game.centerX, Game.barHeight / 2, 2);
		for (int i = 0; i < characters.size(); i++)
		{
			Creature character = (Creature) characters.get(i);
			// A 10-pixel margin on each side of the box.
			ButtonBar.drawBox(g, 10, cellTop(i), Game.screenWidth - 20, CELL - 6, i == this.selected);
			character.drawPartsAt(g, 40, cellTop(i) + CELL / 2 + 8, 0);
			Drawing.smallCompact.drawString(g, character.name, 70, cellTop(i) + 8, 0);
			Drawing.smallCompact.drawString(g, Codes.levelPrefix + character.level, 70, cellTop(i) + 26, 0);
		}
		super.render(g);
	}

	public final void handleKeyInput()
	{
		if (Game.keyStates[2] || Game.keyStates[4])
		{
			// Keys 2 and 4 select the previous character, 8 and 6 the next; both keys of a pair
			// are consumed so one press moves once.
			this.selected = ButtonBar.clamp(this.selected - 1, characters.size() - 1, true);
			Game.consumeKey(2);
			Game.consumeKey(4);
		}
		else if (Game.keyStates[8] || Game.keyStates[6])
		{
			this.selected = ButtonBar.clamp(this.selected + 1, characters.size() - 1, true);
			Game.consumeKey(8);
			Game.consumeKey(6);
		}
		super.handleKeyInput();
	}

	/** A tap on a character selects it; a tap on the selected one enters with it. */
	public final void handleTouch()
	{
		for (int i = 0; i < characters.size(); i++)
		{
			if (Game.wasClickedIn(10, cellTop(i), Game.screenWidth - 20, CELL - 6))
			{
				// Consumed so super.handleTouch does not act on the same tap.
				Game.pointerPressed = false;
				// Only a tap on the character already selected enters; any other tap just selects.
				if (i == this.selected)
					onCommand(0, 0);
				this.selected = i;
			}
		}
		super.handleTouch();
	}

	public final void onCommand(int action, int unused)
	{
		switch (action)
		{
			case 0:
				// enter: sign in again with the chosen character's id
				if (characters.size() == 0)
					return;
				lastSelected = ((Creature) characters.get(this.selected)).id;
				// A fresh connection, then a login with the stored user and password and the
				// chosen character's id.
				Game.connect();
				PacketSender.getInstance().sendLogin(LoginScreen.userField.getText(), LoginScreen.passField.getText(), AppInfo.VERSION, "0", "0", "0", lastSelected, Sound.level);
				break;
			case 1:
				new TeamSelectScreen().setMode((byte) 0);
				break;
			case 2:
				// The connection and the session are dropped before going back to the start
				// screen.
				NetworkClient.getInstance().disconnect();
				Game.session = null;
				Game.startScreen.activate();
				break;
		}
	}
}
