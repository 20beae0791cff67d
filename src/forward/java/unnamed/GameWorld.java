package unnamed;

/* forward stub, see README.txt */
public final class GameWorld extends Screen {
	public static Hero player = new Hero(0, (byte)0, "unname", 0, 0);
	public static Camera camera = new Camera();
	public Widget settingsButton, chatButton, eventButton, guildButton;
	public static GameWorld getInstance() {
		if (Game.menu == null)
			Game.menu = new GameWorld();
		return Game.menu;
	}
	public final void refreshButtons() { }
}
