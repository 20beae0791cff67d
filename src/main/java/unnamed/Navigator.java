package unnamed;

/**
 * The main menu: the tab container of the scene.
 */
public final class Navigator extends Screen
{
	public final void open(Screen from)
	{
	}
}
