package unnamed;

import com.dorverio.knight.ObjectList;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (memory record store) and
 * drives it as a player would: keys, typed letters and taps, a frame at a time.
 */
public final class Emulator
{
	/**
	 * Set before the host starts and never cleared, so only the first call in a JVM launches it.
	 * Later test classes share the same running MIDlet and find it on whatever screen the previous
	 * class left.
	 */
	private static boolean started;

	/** Starts the MIDlet and waits for the login screen. */
	public static synchronized void start()
	{
		launch();
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen instanceof LoginScreen;
			}
		});
		// Two more frames let the login screen run before the first tap reaches it.
		frames(2);
	}

	/** Starts the MIDlet and returns once its canvas is up, during the splash. */
	public static synchronized void launch()
	{
		if (started)
			return;
		started = true;
		// The resizable device is set to 240 by 320; LoginScreenTest asserts exactly those sizes.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
				"--resizableDevice", "240", "320", "com.dorverio.knight.TemMidlet" });
		// activeScreen stays null until the canvas runs its first screen. This loop has no time
		// limit.
		while (Game.activeScreen == null)
			sleep(5);
	}

	/**
	 * Starts the MIDlet and plays its way into the world on the stand-in: an account with one
	 * character, signed in, the character chosen; returns once the scene shows.
	 */
	public static void enterWorld(stub.StandInServer server)
	{
		server.accounts.put("tester@example.org", "secret");
		server.create("tester@example.org", "Tester", 0, 0, 8, 0);
		start();
		tapButton(Codes.signIn);
		LoginScreen.userField.setText("tester@example.org");
		LoginScreen.passField.setText("secret");
		tapButton(Codes.login);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen == Game.home;
			}
		});
		// auto-fight off, as the scene's settings toggle does, so the hero stands where the test puts him
		Hero.movementMode = -1;
		tapButton(Codes.enterLabel);
		waitFor(new Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen instanceof GameWorld;
			}
		});
		frames(2);
	}

	public interface Condition
	{
		boolean holds();
	}

	/** The tester's character on the stand-in (the one enterWorld plays). */
	public static stub.StandInServer.Hero hero(stub.StandInServer server)
	{
		return server.characters.get("tester@example.org").get(0);
	}

	/** The unit of this kind and id in the scene (not one on its way out), or null. */
	public static Creature unit(int kind, int id)
	{
		synchronized (GameWorld.units)
		{
			// The lookup and the removed check both run under the lock on GameWorld.units, so the
			// list cannot change between them.
			Creature unit = Creature.findByIdKind(id, (byte) kind);
			return unit == null || unit.removed ? null : unit;
		}
	}

	/** Puts the player at x, y (pixels) and waits for the view to follow. */
	public static void place(int x, int y)
	{
		Hero player = GameWorld.player;
		// The path is dropped and the home point moves with the position, so only the new spot is
		// left for the hero.
		player.pathData = null;
		player.posX = player.homeX = x;
		player.posY = player.homeY = y;
		// The view counts as settled once two frames pass without sceneLayer moving. A view that
		// keeps scrolling runs into the 20 s limit.
		waitFor(() -> {
			int viewX = Screen.sceneLayer.x, viewY = Screen.sceneLayer.y;
			frames(2);
			return viewX == Screen.sceneLayer.x && viewY == Screen.sceneLayer.y;
		});
	}

	/** Waits for the login screen with the lost-link message over it. */
	public static void waitForLostLink()
	{
		waitFor(() -> Game.activeScreen == Game.startScreen && Game.activeDialog != null
				&& Codes.connectionLost.equals(LoginScreenTest.message()));
	}

	/** Waits up to twenty seconds for the condition, a frame at a time. */
	public static void waitFor(Condition condition)
	{
		// Fails the test with "timed out" after 20 s. The condition is checked again after every
		// frame.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			frames(1);
		}
	}

	public static void frames(int count)
	{
		// The target counts from the current frame. After 10 s this returns without failing, so a
		// stopped frame loop only shows up in the caller's checks.
		int target = Game.frameCounter + count;
		long end = System.currentTimeMillis() + 10000;
		while (Game.frameCounter < target && System.currentTimeMillis() < end)
			sleep(5);
	}

	/** Presses and releases a key; returns once the frame that took the release has ended. */
	public static void key(int keyCode)
	{
		// The press gets two frames of its own before the release, so the game sees a key held
		// down rather than a press and release in one frame.
		Game.instance.keyPressed(keyCode);
		frames(2);
		Game.instance.keyReleased(keyCode);
		frames(2);
	}

	public static void fire()
	{
		key(Canvas.KEY_NUM5);
	}

	public static void leftSoftKey()
	{
		key(-6);
	}

	public static void type(String text)
	{
		// Every character is pressed and released with no frame in between. Only one frame runs
		// after the whole text.
		for (int i = 0; i < text.length(); i++)
		{
			Game.instance.keyPressed(text.charAt(i));
			Game.instance.keyReleased(text.charAt(i));
		}
		frames(1);
	}

	public static void tap(int x, int y)
	{
		Game.instance.pointerPressed(x, y);
		frames(2);
		Game.instance.pointerReleased(x, y);
		frames(2);
	}

	/** Taps the placed (visible) button with this label on the top layer: dialog, popup or screen. */
	public static void tapButton(String label)
	{
		// Looks at the topmost layer only: an open dialog hides the popup, and the popup hides the
		// screen.
		Object top = Game.activeDialog != null ? (Object) Game.activeDialog : Game.popup.isShown ? (Object) Game.popup : Game.activeScreen;
		Widget button = find(top, label);
		if (button == null)
			throw new AssertionError("no button " + label + " on " + top);
		tap(button.x, button.y);
	}

	/** Taps row index of the open popup list. */
	public static void tapRow(int index)
	{
		// Taps 10 px in from the popup's left, in the middle of the row. For example, with
		// cellHeight 20, row 2 is tapped at popupY + 40 + 10.
		int x = field(Game.popup, "popupX") + 10;
		int y = field(Game.popup, "popupY") + index * field(Game.popup, "cellHeight") + field(Game.popup, "cellHeight") / 2;
		tap(x, y);
		frames(2);
	}

	private static Widget find(Object owner, String label)
	{
		// Walks the owner's class and its superclasses, static fields included, and looks one
		// level into ObjectList fields. The first visible widget with exactly this text wins.
		for (Class type = owner.getClass(); type != Object.class; type = type.getSuperclass())
		{
			Field[] fields = type.getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				Object value = get(fields[i], owner);
				if (value instanceof Widget && label.equals(((Widget) value).text) && ((Widget) value).isVisible())
					return (Widget) value;
				if (value instanceof ObjectList)
				{
					ObjectList list = (ObjectList) value;
					for (int j = 0; j < list.size(); j++)
						if (list.get(j) instanceof Widget && label.equals(((Widget) list.get(j)).text) && ((Widget) list.get(j)).isVisible())
							return (Widget) list.get(j);
				}
			}
		}
		return null;
	}

	private static int field(Object owner, String name)
	{
		return ((Integer) value(owner, name)).intValue();
	}

	/** A field of an object, private ones too: what the player sees of it on the screen. */
	public static Object value(Object owner, String name)
	{
		try
		{
			// Only fields declared on the owner's own class are found, not inherited ones. A
			// missing name fails the test.
			return get(owner.getClass().getDeclaredField(name), owner);
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Object get(Field field, Object owner)
	{
		try
		{
			field.setAccessible(true);
			// Static fields are read with a null owner.
			return java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? field.get(null) : field.get(owner);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			// An interrupt is swallowed, so the sleep may end early.
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** Holds a key down for a number of frames, then lets it go. */
	public static void hold(int keyCode, int count)
	{
		Game.instance.keyPressed(keyCode);
		frames(count);
		Game.instance.keyReleased(keyCode);
		frames(2);
	}

	/**
	 * Signs a second client in to the stand-in (password "secret") and enters the world with the
	 * character; returns its link (reads time out after ten seconds).
	 */
	public static stub.StandInServer.Link connect(String account, stub.StandInServer.Hero hero) throws java.io.IOException
	{
		java.net.Socket socket = new java.net.Socket("127.0.0.1", stub.StandInServer.PORT);
		socket.setSoTimeout(10000);
		stub.StandInServer.Link link = new stub.StandInServer.Link(socket.getInputStream(), socket.getOutputStream());
		// The reply to the empty -40 message is read and kept in link.key before the sign-in
		// message goes out.
		link.write(-40, new byte[0]);
		link.key = link.read().data;
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		// The sign-in body: account, password and four empty strings as UTF. Then come the bytes 1
		// and 0, the character id, and the whole is sent as message type 1.
		String[] texts = { account, "secret", "", "", "", "" };
		for (int i = 0; i < texts.length; i++)
			out.writeUTF(texts[i]);
		out.write(new byte[] { 1, 0 });
		out.writeInt(hero.id);
		link.write(1, bytes.toByteArray());
		return link;
	}
}
