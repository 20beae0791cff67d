/*
 * Signs up, signs in and reconnects against one StandInServer, driving the login screen through
 * the emulator and checking both the client's state and the server's accounts. The tests run in
 * name order and share the server and game state, so each starts where the last left off. The
 * account made in a is used by b to d, and c adds the character before signing in. The helpers
 * poll: waitForMessage waits for a modal box containing some words, waitForScreen for one exact
 * screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stub.StandInServer;

/**
 * Sign up and sign in against the stand-in server on 127.0.0.1, through the key exchange
 * and the XOR link; a lost link returns to the login screen and a later sign-in connects again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest
{
	private static final String NAME = "hero@example.org";
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new StandInServer();
		server.start();
		Emulator.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static LoginScreen login()
	{
		return (LoginScreen) Game.activeScreen;
	}

	private static void waitForMessage(final String text)
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// Both must hold, and indexOf only asks for a substring, so "is registered"
				// matches a longer sentence.
				return Game.activeDialog instanceof ModalScreen && LoginScreenTest.message().indexOf(text) >= 0;
			}
		});
	}

	private static void waitForScreen(final Screen screen)
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return Game.activeScreen == screen;
			}
		});
	}

	private static void fill(String name, String password)
	{
		// Each field is tapped before it is cleared and typed into, so the typed keys go to that
		// field.
		Emulator.tap(LoginScreen.userField.x + 5, LoginScreen.userField.y + 5);
		LoginScreen.userField.setText("");
		Emulator.type(name);
		Emulator.tap(LoginScreen.passField.x + 5, LoginScreen.passField.y + 5);
		LoginScreen.passField.setText("");
		Emulator.type(password);
	}

	@Test
	public void a_signUpKeepsTheAccountOnTheServer()
	{
		Emulator.tapButton(Codes.signUp);
		assertEquals(2, login().mode);
		fill(NAME, "secret");
		// The first press only asks for confirmation; the second one sends the sign-up.
		Emulator.tapButton(Codes.register);
		assertTrue(LoginScreenTest.message().startsWith(Codes.confirmRegister));
		Emulator.tapButton(Codes.register);
		waitForMessage("is registered");
		assertEquals("secret", server.accounts.get(NAME));
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void b_aWrongPasswordIsRefusedAndTheFormStays()
	{
		Emulator.tap(20, Game.screenHeight - 20);
		Emulator.tapRow(0); // back to sign in
		assertEquals(1, login().mode);
		fill(NAME, "wrong");
		Emulator.tapButton(Codes.login);
		waitForMessage("Wrong password.");
		assertEquals(1, login().mode);
		assertNull(Game.session);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void c_theRightPasswordSignsInAndKeepsTheLogin() throws Exception
	{
		// The character is created on the server first, so the sign-in can go on to the home
		// screen.
		server.create(NAME, "Walter", 0, 0, 8, 0);
		// Only the password is reset; the name typed in b stays in its field.
		LoginScreen.passField.setText("secret");
		Emulator.tapButton(Codes.login);
		waitForScreen(Game.home);
		assertEquals(NAME, Game.session);
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(MathUtil.loadRecord("user_pass")));
		assertEquals(NAME, saved.readUTF());
		assertEquals("secret", saved.readUTF());
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// Both lists arrive after sign-in, so waiting for them lets d cut the link only
				// once loading is done.
				return WorldMapScreen.pointNames != null && TaskListScreen.itemNames != null;
			}
		});
	}

	@Test
	public void d_aLostLinkReturnsToLoginAndALaterSignInConnectsAgain() throws Exception
	{
		// With the server stopped, the client must return to the start screen, show connectionLost
		// and clear the session.
		server.stop();
		waitForScreen(Game.startScreen);
		waitForMessage(Codes.connectionLost);
		assertNull(Game.session);
		Emulator.tapButton(Codes.closeLabel);
		server.start();
		// The fields still hold the name and "secret", so one tap signs in again.
		Emulator.tapButton(Codes.login);
		waitForScreen(Game.home);
		assertEquals(NAME, Game.session);
	}
}
