package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * The main menu: the tab container of the scene. It draws the tab column with the selected tab,
 * moves between the tabs and hands keys and taps to the selected one. With the tab column
 * focused (BattleHud.mode 0) keys 2/8 choose a tab and 6 or 5 enter it; the tab gives the focus
 * back (mode 0) when left.
 */
public final class Navigator extends Screen
{
	/** The selected tab. */
	public int pageIndex;
	/** The tab last opened; a pageIndex set from outside opens its tab on the next frame. */
	private int shownPage = -1;
	private Widget backButton;
	private Widget enterButton;
	/** The tabs of a shop, the storage or a trade; null for the main menu. */
	private ObjectList pages;

	public Navigator()
	{
		// Back carries action -1 and select carries 0; both reach onOwnerCommand.
		this.backButton = new Widget(Codes.backLabel, -1, this);
		this.enterButton = new Widget(Codes.selectLabel, 0, this);
		this.rightButton = this.backButton;
		// on large screens a tab's back leaves the menu (BattleHud.handleBack)
		Game.menuScreen = this;
	}

	/** The tab screen of a shop, the storage or a trade, over these tabs. */
	public Navigator(ObjectList pages)
	{
		this.backButton = new Widget(Codes.backLabel, -1, this);
		this.enterButton = new Widget(Codes.selectLabel, 0, this);
		this.rightButton = this.backButton;
		this.pages = pages;
		Game.tabScreen = this;
	}

	/** The tabs Hero.buildMenuTabs built, built on first use. */
	private ObjectList tabs()
	{
		// A shop, storage or trade screen always uses its own tabs.
		if (this.pages != null)
			return this.pages;
		// The main menu's tabs are the last list in Game.screenList. Hero.buildMenuTabs builds
		// them while that list is empty.
		if (Game.screenList.size() == 0)
			Hero.buildMenuTabs();
		return (ObjectList) Game.screenList.get(Game.screenList.size() - 1);
	}

	private BattleHud tab()
	{
		ObjectList tabs = tabs();
		// A pageIndex outside the tabs falls back to the first tab.
		if (this.pageIndex < 0 || this.pageIndex >= tabs.size())
			this.pageIndex = 0;
		return (BattleHud) tabs.get(this.pageIndex);
	}

	/** Shows the menu on its quest tab; given the menu itself, it keeps the screen it returns to (or takes the one shown now). */
	public final void open(Screen from)
	{
		// This keeps the menu from becoming its own previous screen. Given itself, it returns to
		// the screen shown now, or to none when the menu is that screen.
		if (from == this)
			from = Game.activeScreen == this ? null : Game.activeScreen;
		ObjectList tabs = tabs();
		// The last TaskListScreen tab wins. With none, the selected tab stays.
		for (int i = 0; i < tabs.size(); i++)
			if (tabs.get(i) instanceof TaskListScreen)
				this.pageIndex = i;
		activateFrom(from);
		// The opened tab takes the focus at once.
		BattleHud.mode = 1;
	}

	/** Opens the selected tab afresh. */
	public final void activateFrom(Screen screen)
	{
		select(tab());
		// Touch mode has no middle soft key.
		this.middleButton = Game.touchMode ? null : this.enterButton;
		super.activateFrom(screen);
	}

	private void select(BattleHud tab)
	{
		// Recording the shown tab stops onTick from opening it a second time.
		this.shownPage = this.pageIndex;
		Screen.overlayLayer.setBounds(0, 0, 0, 0);
		Animator.frameDelay = 10;
		tab.onOpen();
	}

	/** -1 closes the menu, 0 enters the selected tab. */
	public final void onOwnerCommand(int action, int option)
	{
		if (action == -1)
		{
			// Leaving gives the focus back to the tab column, ready for the next opening.
			BattleHud.mode = 0;
			// a list keeps the screen it returns to, as its own Back keeps the menu's
			if (this.previous instanceof ItemListScreen)
				this.previous.activateFrom(this.previous.previous);
			else if (this.previous != null)
				this.previous.activate();
		}
		else if (action == 0)
			BattleHud.mode = 1;
		super.onOwnerCommand(action, option);
	}

	public final void handleKeyInput()
	{
		if (!Game.inputState.enabled)
			return;
		BattleHud tab = tab();
		// While a tab has the focus, keys go only to it.
		if (BattleHud.mode == 1)
		{
			tab.handleKeyInput();
			return;
		}
		int count = tabs().size();
		int page = this.pageIndex;
		// One key counts per frame, and it is consumed so it acts only once.
		if (Game.keyStates[2])
		{
			page--;
			Game.consumeKey(2);
		}
		else if (Game.keyStates[8])
		{
			page++;
			Game.consumeKey(8);
		}
		else if (Game.keyStates[6])
		{
			BattleHud.mode = 1;
			Game.consumeKey(6);
			return;
		}
		page = ButtonBar.clamp(page, count - 1, true);
		// A new tab opens here at once rather than in onTick.
		if (page != this.pageIndex)
		{
			this.pageIndex = page;
			select(tab());
		}
		super.handleKeyInput();
	}

	public final void handleTouch()
	{
		// nothing answers while a card animation runs (Game.lockInput)
		if (!Game.inputState.enabled || Game.inputLocked)
			return;
		ObjectList tabs = tabs();
		BattleHud tab = tab();
		// the tab column: one cell per tab under the header
		for (int i = 0; i < tabs.size(); i++)
		{
			// Cell i starts a fifth of the screen height down, plus i cells. With a height of 320
			// and cells of 40, tab 2 starts at 64 + 80 = 144.
			if (Game.wasClickedIn(tab.leftMargin + BattleHud.cellGap, Game.screenHeight / 5 + BattleHud.cellSize * i,
					BattleHud.cellGap + BattleHud.cellSize, BattleHud.cellSize))
			{
				// The press is cleared once a tab cell has taken it.
				Game.pointerPressed = false;
				if (i != this.pageIndex)
				{
					this.pageIndex = i;
					tab = tab();
					select(tab);
				}
				// In touch mode the tapped tab takes the focus; with keys, the column keeps it.
				BattleHud.mode = (byte) (Game.touchMode ? 1 : 0);
				break;
			}
		}
		// After a change, the newly selected tab gets the tap.
		tab.handleTouch();
		super.handleTouch();
	}

	public final void onTick()
	{
		BattleHud tab = tab();
		// A pageIndex set from outside is opened here, one frame later.
		if (this.pageIndex != this.shownPage)
			select(tab);
		tab.onTick();
	}

	public final void render(ScaledGraphics g)
	{
		ObjectList tabs = tabs();
		BattleHud tab = tab();
		tab.drawPlayerBar(g, tab.title, this.pageIndex, tabs, false);
		Game.resetClip(g);
		tab.render(g);
		Game.resetClip(g);
		// No soft keys are drawn under a dialog or a popup.
		if (Game.activeDialog != null || Game.popup.isShown)
			return;
		// the tab's soft keys while it has the focus, the menu's own otherwise
		if (BattleHud.mode == 1 && !Game.touchMode)
			tab.drawButtons(g);
		else
			drawButtons(g);
	}
}
