package unnamed;

/**
 * Shows the tutorial's tip boxes: the tip of a step, with a button that closes it; a step that
 * goes on by its tip goes on then.
 */
public final class Tutorial extends ButtonBar
{
	private static final Tutorial instance = new Tutorial();

	/** The tip on the screen, or null. */
	private static String shown;

	/** Shows tip index of the mode (Codes.tutorialTips), unless it is showing already. */
	public static void show(byte mode, byte index)
	{
		String text = Codes.tutorialTips[mode][index];
		// This compares the String reference from the table: the same tip is not opened again
		// while a dialog is still up.
		if (text == shown && Game.activeDialog != null)
			return;
		shown = text;
		// a key still held from what opened the tip does not close it
		Game.clearKeys();
		// The width is capped at 200; otherwise it leaves 10 pixels on each side (a 176-wide
		// screen gives 156).
		int width = Game.screenWidth - 20 > 200 ? 200 : Game.screenWidth - 20;
		Game.showTip(text, new Widget(Codes.okLabel, 0, instance), Game.centerX - width / 2, Game.centerY, -1, width);
	}

	/** The tip's button. */
	public final void onOwnerCommand(int action, int option)
	{
		shown = null;
		Game.closeDialog();
		// The tutorial moves to its next step only when the camera is not waiting on something
		// else.
		if (!GameWorld.camera.waits())
		{
			GameWorld.camera.nextStep();
			GameWorld.camera.refresh();
		}
	}
}
