package com.dorverio.knight;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.Game;

/**
 * The MIDlet the host starts: it shows the game canvas and runs its frame loop.
 */
public final class TemMidlet extends MIDlet
{
	public static TemMidlet instance;

	private Game game;

	public TemMidlet()
	{
		instance = this;
	}

	protected final void startApp()
	{
		// The host calls startApp again after each pause; the game is made and shown only the
		// first time.
		if (this.game == null)
		{
			this.game = new Game();
			// Set before init so code reached from init finds Game.instance.
			Game.instance = this.game;
			Display.getDisplay(this).setCurrent(this.game);
			this.game.init();
		}
		this.game.start();
	}

	protected final void pauseApp()
	{
		this.game.stop();
	}

	protected final void destroyApp(boolean unconditional)
	{
		this.game.stop();
	}

	/** Ends the application. */
	public static void exit()
	{
		// The frame loop is stopped before the host is told the MIDlet is gone.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
