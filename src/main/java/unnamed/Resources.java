package unnamed;

import com.dorverio.knight.Bitmap;
import javax.microedition.lcdui.Image;

/**
 * The UI art of the game. The game ships no files for it, so the loader makes plain placeholders
 * of the sizes the drawing code cuts from them: blank images, and panel tiles in the panel colour.
 */
public final class Resources
{
	public static MapImage buttonImage = new MapImage(-1, 70, 24);
	public static MapImage buttonFrame = new MapImage(-1, 70, 24);
	public static MapImage closeIcon = new MapImage(-1, 20, 20);
	public static MapImage defaultFrame = new MapImage(-1, 20, 20);
	public static MapImage menuIcon = new MapImage(-1, 24, 24);
	public static MapImage markerSprite = new MapImage(-1, 16, 16);
	public static MapImage statusSprite = new MapImage(-1, 16, 16);
	public static MapImage[] frames = new MapImage[8];
	public static Bitmap[] images = new Bitmap[8];
	public static Bitmap panelImage;
	public static boolean sideLayout;
	/* codes of the six special-mode commands (packet -28), default and alternate-input tables */
	public static byte[] commandCodes = new byte[6], altCommandCodes = new byte[6];

	public static void load()
	{
		for (int i = 0; i < frames.length; i++)
			frames[i] = new MapImage(-1, 32, 32);
		for (int i = 0; i < images.length; i++)
			images[i] = blank();
		panelImage = blank();
		for (int i = 0; i < ButtonBar.frameImages.length; i++)
			ButtonBar.frameImages[i] = blank();
		ButtonBar.cornerSize = 30;
		ButtonBar.panelSprite = blank();
		ButtonBar.cornerSprite = blank();
		// Each chain shares one blank bitmap object among all its fields.
		ButtonBar.sprite1 = ButtonBar.sprite2 = ButtonBar.sprite3 = ButtonBar.sprite4 = ButtonBar.arrowImage = blank();
		ButtonBar.sprite6 = ButtonBar.disabledOverlay = ButtonBar.loadingSpinner = ButtonBar.sprite9 = ButtonBar.slotFrame = blank();
		ButtonBar.failMark = ButtonBar.badgeImage = ButtonBar.gradeFrames = ButtonBar.splashImage = blank();
		// the loading spinner (12 frames of 16 x 16) and the item grade frames (32 x 32 per grade)
		ButtonBar.loadingSpinner = Bitmap.blank(16, 16 * 12);
		ButtonBar.gradeFrames = Bitmap.blank(32, 32 * 8);
		ButtonBar.rankBadges = new MapImage(-1, 16, 16);
		ButtonBar.mapIcons = new MapImage(-1, 16, 16);
		ButtonBar.panelThree = new MapImage(-1, 16, 16);
		ButtonBar.questIcons = new MapImage(-1, 16, 16);
		ButtonBar.emoteIcons = new MapImage(-1, 16, 16);
		ButtonBar.iconSprite = new MapImage(-1, 16, 16);
		Creature.arrowSprite = Creature.shadowSprite = Creature.spriteC = Creature.selectorSprite = blank();
		Creature.bubbleImage = Creature.bubbleBackground = blank();
		Tooltip.borderSprites[0] = Tooltip.borderSprites[1] = blank();
		MiniMapRenderer.mapImage = Config.tileSheet = blank();
		WorldMapScreen.mapImage = new MapImage(-1, 16, 16);
		LoginScreen.logo = blank();
		ModalScreen.spinner = new MapImage(-1, 16, 16);
		// Panel tiles alternate colour 2 (even index) and colour 3 (odd). Indices 3-7 are replaced
		// by the strips below, so this loop must run first.
		for (int i = 0; i < BattleHud.sprites.length; i++)
		{
			BattleHud.sprites[i] = new Bitmap();
			// The image is 32 x 32, opaque, built from the 1024-pixel tile.
			BattleHud.sprites[i].image = Image.createRGBImage(tile(ButtonBar.panelColors[i % 2 == 0 ? 2 : 3]), 32, 32, false);
		}
		// the menu's icon strips: tab icons (16 x 16 per tab kind), currencies, stat icons,
		// equipment slot icons (20 x 20 per slot) and scroll arrows
		BattleHud.sprites[3] = Bitmap.blank(16, 16 * 13);
		BattleHud.sprites[4] = Bitmap.blank(14, 28);
		BattleHud.sprites[5] = Bitmap.blank(10, 50);
		BattleHud.sprites[6] = Bitmap.blank(20, 20 * 12);
		BattleHud.sprites[7] = Bitmap.blank(13, 32);
	}

	private static Bitmap blank()
	{
		// Every placeholder is 128 x 128 unless a size is set after it.
		return Bitmap.blank(128, 128);
	}

	private static int[] tile(int color)
	{
		int[] pixels = new int[32 * 32];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = color;
		return pixels;
	}

	public static MapImage helpIcon = new MapImage(-1, 24, 24);
	/* frame 0 online, 2 offline */
	public static MapImage statusIcons = new MapImage(-1, 12, 12);
	/** Sound on (the system tab's sound item); saved with the settings. */
	public static boolean soundOn = true;
	/** Count the options tab's refresh item shows a star for (server data). */
	public static int gold;

	/** Makes the sound follow the setting: with sound off, the sound stops. */
	public static void refresh()
	{
		// Turning sound on starts nothing here.
		if (!soundOn)
			Game.audio.stop();
	}

	/** Left edge of the corner minimap in the touch layout. */
	public static int miniMapX;

	/** The back button's icon (touch layout). */
	public static MapImage backIcon = new MapImage(-1, 24, 24);

	/** The wide button of the side panels (wide layout). */
	public static MapImage wideButtonImage = new MapImage(-1, 100, 24);

	/** Loading progress; the loading screen starts it at 0. */
	public static int loadProgress;

	/** Names of the keys of the five action-bar slots (keys 1, 3, 5, 7, 9), and with the phone's own text input. */
	public static String[] slotKeys = { "1", "3", "5", "7", "9" }, altSlotKeys = { "1", "3", "5", "7", "9" };
}
