package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its static state: screen size, clock, keys and pointer, the active screen,
 * the dialog and popup slots, and the message boxes the screens open. One frame loop runs it.
 */
public final class Game extends Canvas implements Runnable
{
	public static GameWorld world;

	/* singleton i konstruktor */
	public static Game instance;

	public static int screenWidth, screenHeight, centerX, centerY;
	public static int barHeight = 24, lineHeight = 15, smallLineHeight = 13, softKeyOffset = 35, margin = 5;
	public static int figureX = 30, marginX, marginY;
	public static boolean touchMode, compactLayout, compact, simpleGraphics, useBitmapFont, imageButtons, largeScreen;
	public static boolean busy, closeRequested;

	public static long currentTime;
	public static int frameCounter;

	/* key indices: 2/4/6/8 directions, 5 fire, 10 the star key, 12/13 soft keys, 20-29 the digit keys */
	public static boolean[] keyStates = new boolean[30];
	public static boolean[] keyPressed = new boolean[30];
	private static boolean[] keyReleased = new boolean[30];
	/** Presses come between frames and count from the next frame, as taps do. */
	private static boolean[] pendingKeys = new boolean[30];

	public static int pointerX, pointerY;
	public static boolean pointerPressed, pointerHeld, pointerReleased, pointerMoved;
	private static boolean pendingPress, pendingRelease, pendingMove;
	/** The finger is down (set by the pointer events; pointerHeld takes it each frame). */
	private static boolean pointerDown;
	/** The touch began on a box or a popup: it is theirs to its release, and the screen under them does not see it. */
	private static boolean overlayTouch;
	public static InputState inputState = new InputState();

	public static PopupMenu popup;
	public static Widget2 activeDialog, activeMenu;
	private static ModalScreen modal;

	public static Screen activeScreen, startScreen, loadingScreen, menuScreen, tabScreen;
	public static Screen secondaryScreen, home;
	public static Object session;
	public static Navigator navigator = new Navigator();
	public static GameMap map;

	private boolean running;
	private final ScaledGraphics graphics = new ScaledGraphics();

	/**
	 * The static instance field is not assigned here.
	 */
	public Game()
	{
		setFullScreenMode(true);
	}

	/** Sets the layout from the canvas size and builds the first screens. */
	public final void init()
	{
		screenWidth = getWidth() / ScaledGraphics.scale;
		screenHeight = getHeight() / ScaledGraphics.scale;
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		marginX = centerX;
		marginY = screenHeight - barHeight;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		cameraMarginX = centerX;
		cameraMarginY = centerY;
		touchMode = hasPointerEvents();
		compactLayout = touchMode;
		compact = screenWidth < 176;
		largeScreen = screenWidth >= 320;
		byte[] low = MathUtil.loadRecord("isLowDevice");
		simpleGraphics = low != null && low.length > 0 && low[0] == 1;
		Resources.load();
		GameTables.initEffectIds();
		Settings.load();
		map = new GameMap();
		miniMap = new MiniMapRenderer();
		popup = new PopupMenu();
		modal = new ModalScreen();
		startScreen = new LoginScreen();
		home = new BattleScreen();
		loadingScreen = new GameScreen();
		SplashScreen splash = new SplashScreen();
		splash.activateFrom(startScreen);
	}

	public final void start()
	{
		running = true;
		new Thread(this).start();
	}

	public final void stop()
	{
		running = false;
	}

	public final void run()
	{
		while (running)
		{
			long begin = System.currentTimeMillis();
			try
			{
				update();
				repaint();
				serviceRepaints();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			long spent = System.currentTimeMillis() - begin;
			try
			{
				Thread.sleep(spent < 50 ? 50 - spent : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: input goes to the top layer only, then the active screen steps. */
	private void update()
	{
		currentTime = System.currentTimeMillis();
		frameCounter++;
		PacketHandler handler = NetworkClient.getInstance().handler;
		if (handler != null)
			handler.dispatch();
		// taken and cleared under the lock the input events take, so none comes in between and is lost
		synchronized (Game.class)
		{
			if (pendingPress)
				overlayTouch = popup.isShown || activeDialog != null || activeMenu != null;
			pointerHeld = pointerDown;
			pointerPressed |= pendingPress;
			pointerReleased |= pendingRelease;
			pointerMoved |= pendingMove;
			pendingPress = pendingRelease = pendingMove = false;
			for (int i = 0; i < keyPressed.length; i++)
			{
				keyPressed[i] |= pendingKeys[i];
				pendingKeys[i] = false;
			}
		}
		if (popup.isShown)
		{
			popup.update();
			popup.tick();
		}
		else if (activeDialog != null)
		{
			activeDialog.onTick();
		}
		else if (ChatScreen.visible)
		{
			ChatScreen.getInstance().handleKeyInput();
			ChatScreen.getInstance().handleTouch();
		}
		else if (activeMenu != null)
		{
			activeMenu.onTick();
		}
		else
		{
			activeScreen.handleKeyInput();
			activeScreen.handleTouch();
		}
		boolean pressed = pointerPressed, held = pointerHeld, released = pointerReleased, moved = pointerMoved;
		if (overlayTouch)
			pointerPressed = pointerHeld = pointerReleased = pointerMoved = false;
		activeScreen.onTick();
		if (overlayTouch)
		{
			pointerPressed = pressed;
			pointerHeld = held;
			pointerReleased = released;
			pointerMoved = moved;
		}
		synchronized (Game.class)
		{
			for (int i = 0; i < keyPressed.length; i++)
			{
				keyPressed[i] = false;
				if (keyReleased[i])
				{
					keyReleased[i] = false;
					keyStates[i] = false;
				}
			}
		}
		// a tap stays pending from the press until the frame that saw its release
		if (pointerReleased)
			pointerPressed = false;
		pointerReleased = pointerMoved = false;
		inputState.enabled = true;
	}

	protected final void paint(Graphics g)
	{
		if (activeScreen == null)
			return;
		graphics.graphics = g;
		resetClip(graphics);
		activeScreen.render(graphics);
		if (activeMenu != null)
		{
			resetClip(graphics);
			activeMenu.render(graphics);
		}
		if (ChatScreen.visible)
		{
			resetClip(graphics);
			ChatScreen.getInstance().render(graphics);
		}
		if (activeDialog != null)
		{
			resetClip(graphics);
			activeDialog.render(graphics);
		}
		if (popup.isShown)
		{
			resetClip(graphics);
			popup.drawPopup(graphics);
		}
	}

	/** Maps a device key to the game's key index, or -1. Digit keys are 20-29. */
	private int keyIndex(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 20 + keyCode - KEY_NUM0;
		if (keyCode == KEY_STAR)
			return 10;
		if (keyCode == -6)
			return 12;
		if (keyCode == -7)
			return 13;
		if (keyCode == KEY_POUND)
			return 11;
		int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
			case UP: return 2;
			case DOWN: return 8;
			case LEFT: return 4;
			case RIGHT: return 6;
			case FIRE: return 5;
		}
		return -1;
	}

	/** Presses or releases a key index and, for the keypad's 2/4/5/6/8, the direction it steers. */
	private static synchronized void setKey(int index, boolean down)
	{
		if (index < 0)
			return;
		if (down)
		{
			keyStates[index] = pendingKeys[index] = true;
			keyReleased[index] = false;
		}
		else
		{
			keyReleased[index] = true;
		}
		if (index == 22 || index == 24 || index == 25 || index == 26 || index == 28)
			setKey(index - 20, down);
	}

	protected final void keyPressed(int keyCode)
	{
		// while chatting, keys go to the chat; a typed letter or digit is no game key
		if (ChatScreen.visible && activeDialog == null && !popup.isShown)
		{
			ChatScreen.getInstance().keyPressed(keyCode);
			if (keyCode < 32)
				setKey(keyIndex(keyCode), true);
			return;
		}
		setKey(keyIndex(keyCode), true);
		if (activeDialog != null)
			activeDialog.onKeyPressed(keyCode);
		else if (activeMenu != null)
			activeMenu.onKeyPressed(keyCode);
		else if (activeScreen != null && !popup.isShown)
			activeScreen.onKey(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		setKey(keyIndex(keyCode), false);
	}

	protected final void pointerPressed(int x, int y)
	{
		pointerX = x / ScaledGraphics.scale;
		pointerY = y / ScaledGraphics.scale;
		synchronized (Game.class)
		{
			pointerDown = pendingPress = true;
		}
	}

	protected final void pointerDragged(int x, int y)
	{
		pointerX = x / ScaledGraphics.scale;
		pointerY = y / ScaledGraphics.scale;
		synchronized (Game.class)
		{
			pendingMove = true;
		}
	}

	protected final void pointerReleased(int x, int y)
	{
		pointerX = x / ScaledGraphics.scale;
		pointerY = y / ScaledGraphics.scale;
		synchronized (Game.class)
		{
			pointerDown = false;
			pendingRelease = true;
		}
	}

	public static void releaseKey(int index)
	{
		keyStates[index] = false;
	}

	public static void clearKey(int index)
	{
		keyPressed[index] = false;
	}

	public static void consumeKey(int index)
	{
		keyStates[index] = false;
		keyPressed[index] = false;
	}

	public static void clearKeys()
	{
		for (int i = 0; i < keyStates.length; i++)
			consumeKey(i);
	}

	public static void clearPointer()
	{
		pointerPressed = pointerReleased = pointerMoved = false;
	}

	public static void clearInput()
	{
		clearKeys();
		clearPointer();
	}

	public static boolean isPointerIn(int x, int y, int width, int height)
	{
		return pointerX >= x && pointerX <= x + width && pointerY >= y && pointerY <= y + height;
	}

	public static boolean wasClickedIn(int x, int y, int width, int height)
	{
		return pointerPressed && isPointerIn(x, y, width, height);
	}

	/** Takes the translation and clip back to the whole screen. */
	public static void resetClip(ScaledGraphics g)
	{
		g.translate(-g.getOffsetX(), -g.getOffsetY());
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Shows the screen that follows the active one. */
	public static void nextScreen()
	{
		activeScreen.previous.activate();
	}

	public static void switchTo(Screen screen)
	{
		screen.activate();
	}

	public static void clearOverlays()
	{
		popup.close();
		activeDialog = null;
		activeMenu = null;
	}

	public static void redraw()
	{
		if (instance != null)
			instance.repaint();
	}

	public static void showMessage(String text)
	{
		modal.showMessage(text, null, false);
		activeDialog = modal;
	}

	/** A message with one button; with no button it is the waiting box. */
	public static void showMessage(String text, Widget button)
	{
		if (button == null)
			modal.showWaiting(text, null);
		else
			modal.showMessage(text, button, false);
		activeDialog = modal;
	}

	/** A tip box of the tutorial at left, top, with its button (ModalScreen mode 5). */
	public static void showTip(String text, Widget button, int left, int top, int direction, int width)
	{
		modal.showTip(text, button, left, top, direction, width);
		activeDialog = modal;
	}

	public static void showConfirm(String text, Widget button)
	{
		modal.showMessage(text, button, false);
		activeDialog = modal;
	}

	public static void showChoices(String title, ObjectList buttons)
	{
		modal.showChoices(title, buttons);
		activeDialog = modal;
	}

	public static void showLoading()
	{
		modal.showWaiting(Codes.waitText, null);
		activeDialog = modal;
	}

	public static void openLink(String text, String link)
	{
		modal.showLink(text, link);
		activeDialog = modal;
	}

	public static void closeDialog()
	{
		ModalScreen.closeDialog();
	}

	/** Shows the chat screen after a chat tab was opened; a box it was opened from (the party window) closes, so the chat takes the input. */
	public static void showComposer()
	{
		activeDialog = null;
		activeView = chatView;
		if (!ChatScreen.visible)
			ChatScreen.getInstance().toggleVisible();
	}

	/** Connects to the game server unless connected; the incoming dispatcher handles its answers. */
	public static void connect()
	{
		NetworkClient client = NetworkClient.getInstance();
		if (client.handler == null)
			client.setHandler(new PacketHandler());
		client.connect(AppInfo.serverHost(), 19129);
	}

	/** Forgets the signed-in session and connects anew, before signing in again. */
	public static void resetSession()
	{
		NetworkClient.getInstance().disconnect();
		session = null;
		connect();
	}

	/** Login packet fields: the client build type and the login option flag. */
	public static byte clientType;
	public static boolean loginOption;
	/** Command history (packet -28) keeps the default codes even with alternate input on. */
	public static boolean useDefaultCodes;

	/** Returns the view to the scene when the tutorial ends. */
	public static void resetView()
	{
	}

	/** Inner spacing of the dialog panels. */
	public static int padding = 4;

	/** The server's request box: accept answers it with the level, type and flag (packet 52). */
	public static void respondToQuest(String text, String title, int level, int type, byte flag)
	{
		modal.showRequest(text, title, level, type, flag);
		activeDialog = modal;
	}

	/** The quest's details, with its take/drop action. */
	public static void openQuest(Quest quest)
	{
		modal.showQuest(quest);
		activeDialog = modal;
	}

	/** Reduced effects: splash, gib and water-burst effects finish at once. */
	public static boolean effectsDisabled;

	/** Size of the scene view the camera shows (set when the world's layout is made). */
	public static int viewWidth, viewHeight;

	/** The scene is paused: idle effects and creature idles stop. */
	public static boolean paused;

	/** Row height of the menu tabs' lists (a 20-pixel highlight bar and its frame). */
	public static int defaultRowHeight = 22;
	/** Row height of the quest list when it is tapped. */
	public static int touchLineHeight = 24;
	/** The screen the quest list's bottom button goes back to. */
	public static Screen returnScreen;
	/** The game's sound. */
	public static Sound audio = new Sound();
	private static ObjectList screenStack = new ObjectList();

	/** A long text under a title, scrolled when taller than the screen, with a close button. */
	public static void showNotice(String text, String title)
	{
		modal.showScrollText(text, new Widget(Codes.closeLabel, -1, modal), false, title);
		activeDialog = modal;
	}

	/** Empties the screen stack. */
	public static void clearStack()
	{
		screenStack.clear();
	}

	/** Puts the screen on top of the stack and shows it. */
	public static void push(Screen screen)
	{
		screenStack.add(screen);
		screen.activate();
	}

	/** The corner minimap of the current level. */
	public static MiniMapRenderer miniMap;

	/** The chat log area, and the view now on screen (the chat log while chatting). */
	public static ChatView chatView, activeView;

	/** Vertical centre of the view; the intro puts it back at the screen centre. */
	public static int viewY;

	/** A swipe list ran a command on release; set for the menu to pick up. */
	public static boolean refreshPending;

	/** Card panels open at the bottom of the screen (FusionScreen). */
	public static boolean bottomPopups;

	/** Set while a card animation runs; the scene's action buttons wait for it. */
	public static boolean inputLocked;

	public static void lockInput()
	{
		inputLocked = true;
	}

	/** Where the player stays in the scene's view (set with the view size: its middle). */
	public static int cameraMarginX, cameraMarginY;
	/** A layer the scene draws under its map, in scene coordinates, and steps each frame; none by default. */
	public static ButtonBar overlay;
	/** The tab lists of the main menu (built by Hero.buildMenuTabs). */
	public static ObjectList screenList = new ObjectList();
	/** Text the chat input opens with. */
	public static String chatText = "";
	/** The intro after the first load. */
	public static ScrollingTextScreen textScreen;
	/** Writes the map data received while loading. */
	public static SaveStore saveStore = new SaveStore();
	/** Height an NPC dialog may take (set when loading ends). */
	public static int dialogHeight;
	/** Brings currentTime up to now between frames (the loading screen starts its wait with it). */
	public static Clock clock = new Clock();
	/** A safe zone: attacks are off and every unit can be talked to (server data). */
	public static Flag safeZone = new Flag();

	public static final class Clock
	{
		public final void tick()
		{
			currentTime = System.currentTimeMillis();
		}
	}

	public static final class Flag
	{
		public boolean enabled;

		public final boolean isEnabled()
		{
			return this.enabled;
		}
	}

	/** An arrow key held: 0 down, 1 up, 2 left, 3 right (the keypad's 8, 2, 4, 6). */
	public static boolean isPressed(int direction)
	{
		return keyStates[direction == 0 ? 8 : direction == 1 ? 2 : direction == 2 ? 4 : 6];
	}

	/** On entering the scene: drops the keys and taps still pending from the screen before. */
	public static void flushState()
	{
		clearInput();
	}

	/** The party panel. */
	public static void openParty()
	{
		modal.showParty();
		activeDialog = modal;
	}

	/** The auto-pickup settings. */
	public static void openPickupSettings()
	{
		modal.showSelectors();
		activeDialog = modal;
	}

	/** The auto-potion settings. */
	public static void openPotionSettings()
	{
		modal.showOptions();
		activeDialog = modal;
	}

	/** The auto-skill slots, once there are skill slots to show. */
	public static void openSkillSlots()
	{
		if (ModalScreen.slotCount > 0)
		{
			modal.showSlots();
			activeDialog = modal;
		}
	}

	/** The attribute tab lists the stats in a text box of their own instead of under the attributes. */
	public static boolean showDetails;
	/** The screen where the bag offers selling (a shop); null until a shop opens. */
	public static Screen shopScreen;

	/**
	 * Opens a shop, the storage or a trade over the scene: the tabs given, then the bag in the mode
	 * given; a shop's bag offers selling.
	 */
	public static void openTabs(ObjectList tabs, byte bagMode, boolean shop)
	{
		Screen from = activeScreen;
		if (activeScreen instanceof Navigator && activeScreen != navigator)
			from = activeScreen.previous;
		tabs.add(new InventoryTab(ShopItem.registry, (byte) 0, Codes.MENU_BAG, -1, bagMode));
		Navigator screen = new Navigator(tabs);
		if (shop)
			shopScreen = screen;
		screen.activateFrom(from);
	}
}
