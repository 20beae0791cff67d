/*
 * Drives the login screen through the emulator as a series of steps that must run in name order,
 * because each one starts from the screen state the previous one left. The welcome box leads to
 * the sign-in form, the options popup toggles low graphics and opens the sign-up form, and the
 * last step exits the MIDlet, so none of these steps can run after it. message() is shared with
 * the other test classes, which read their dialog texts through it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game starts in MicroEmulator (a touch screen), the splash gives way to the login
 * screen, and the login screen's forms, options menu and local checks work. The steps build on
 * each other, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginScreenTest
{
	/**
	 * Emulator.start launches the MIDlet only once per JVM, then waits until the active screen is
	 * a LoginScreen and lets two more frames pass.
	 */
	@BeforeClass
	public static void start()
	{
		Emulator.start();
	}

	private static LoginScreen login()
	{
		return (LoginScreen) Game.activeScreen;
	}

	/**
	 * Joins the open box's lines with single spaces and trims the end, so a message wrapped over
	 * several lines compares as one sentence. Fails the calling test when no ModalScreen is the
	 * active dialog.
	 */
	static String message()
	{
		assertTrue("a message box is open", Game.activeDialog instanceof ModalScreen);
		StringBuffer text = new StringBuffer();
		String[] lines = Game.activeDialog.lines;
		for (int i = 0; i < lines.length; i++)
			text.append(lines[i]).append(' ');
		return text.toString().trim();
	}

	/**
	 * Taps 20 pixels in from the bottom-left corner, which is (20, 300) on the 240 x 320 screen,
	 * and requires the popup to have opened.
	 */
	private static void openOptions()
	{
		Emulator.tap(20, Game.screenHeight - 20);
		assertTrue(Game.popup.isShown);
	}

	@Test
	public void a_startShowsTheWelcomeChooserOnTheWholeScreen()
	{
		assertEquals(240, Game.screenWidth);
		assertEquals(320, Game.screenHeight);
		// More than 60 frames must already have run, so the canvas was drawing before the login
		// screen appeared.
		assertTrue(Game.frameCounter > 60);
		assertEquals(0, login().mode);
		assertEquals(Codes.welcome, message());
	}

	@Test
	public void b_signInFormTakesTypedTextAndRefusesEmptyFields()
	{
		Emulator.tapButton(Codes.signIn);
		assertEquals(1, login().mode);
		assertNull(Game.activeDialog);
		Emulator.tap(LoginScreen.userField.x + 5, LoginScreen.userField.y + 5);
		Emulator.type("hero1");
		Emulator.tap(LoginScreen.passField.x + 5, LoginScreen.passField.y + 5);
		assertFalse(LoginScreen.userField.isFocused());
		Emulator.type("pw");
		assertEquals("hero1", LoginScreen.userField.getText());
		assertEquals("pw", LoginScreen.passField.getText());
		// Two backspaces remove "pw", since the password field holds the focus, so the login below
		// is refused with the empty-fields message.
		Emulator.key(8); // backspace
		Emulator.key(8);
		Emulator.tapButton(Codes.login);
		assertEquals(Codes.enterCredentials, message());
		Emulator.tapButton(Codes.closeLabel);
		assertNull(Game.activeDialog);
	}

	@Test
	public void c_optionsMenuTogglesLowGraphicsAndKeepsIt()
	{
		boolean before = Game.simpleGraphics;
		openOptions(); // sign up, forgot password, low graphics, exit
		// In the sign-in mode's popup, row 2 is low graphics, so one tap flips the flag and closes
		// the popup.
		Emulator.tapRow(2);
		assertFalse(Game.popup.isShown);
		assertEquals(!before, Game.simpleGraphics);
		// The record's first byte holds the new value: 1 when low graphics is now on, 0 when it is
		// now off.
		assertEquals(before ? 0 : 1, MathUtil.loadRecord("isLowDevice")[0]);
	}

	@Test
	public void d_forgotPasswordOpensTheLinkBox()
	{
		openOptions();
		Emulator.tapRow(1);
		assertEquals(Codes.recoverPassword, message());
		Emulator.tapButton(Codes.closeLabel);
		assertNull(Game.activeDialog);
	}

	@Test
	public void e_signUpFormChecksNamePhoneEmailAndPassword()
	{
		openOptions();
		Emulator.tapRow(0);
		assertEquals(2, login().mode);
		// Each case is the user text, the password and the expected message. "abc" is too short,
		// "12345678" is all digits but not a valid phone number, "someone" has no @, and a valid
		// phone with an empty password fails on the password.
		String[][] cases = { { "abc", "secret", Codes.usernameTooShort }, { "12345678", "secret", Codes.invalidPhone },
				{ "someone", "secret", Codes.invalidEmail }, { "0912345678", "", Codes.passwordEmpty } };
		for (int i = 0; i < cases.length; i++)
		{
			LoginScreen.userField.setText(cases[i][0]);
			LoginScreen.passField.setText(cases[i][1]);
			Emulator.tapButton(Codes.register);
			assertEquals(cases[i][2], message());
			Emulator.tapButton(Codes.closeLabel);
		}
		LoginScreen.userField.setText("someone@example.org");
		LoginScreen.passField.setText("secret");
		Emulator.tapButton(Codes.register);
		assertTrue(message().startsWith(Codes.confirmRegister));
		// indexOf(...) > 0 also requires the email line to come after the start of the
		// confirmation text.
		assertTrue(message().indexOf(Codes.emailLabel + "someone@example.org") > 0);
		Emulator.tapButton(Codes.closeLabel);
	}

	@Test
	public void f_backToSignInThenExitAsksAndEndsTheMidlet()
	{
		// The sign-up form's popup has different rows, and row 0 returns to sign-in. Back in
		// sign-in mode, row 3 is exit.
		openOptions(); // sign-up form: back to sign in, exit
		Emulator.tapRow(0);
		assertEquals(1, login().mode);
		openOptions();
		Emulator.tapRow(3);
		assertEquals(Codes.exitConfirm, message());
		Emulator.tapButton(Codes.exit);
		int frame = Game.frameCounter;
		Emulator.sleep(500);
		// One more frame is allowed, for a frame that was already running when exit was pressed.
		assertTrue("the frame loop has stopped", Game.frameCounter <= frame + 1);
	}
}
