package unnamed;

/**
 * The UI strings of the game, one table for every screen (the files also call it Strings, Text,
 * Texts and GameStrings). The texts are plain placeholders that say what each name is used for.
 */
public final class Codes
{
	// --- Game ---
	public static String waitText = "Please wait...";
	public static String deleteLabel = "Delete";
	public static String connectionLost = "No connection to the server.";

	// --- LoginScreen ---
	public static String welcome = "Welcome! Sign in or sign up.";
	public static String signIn = "Sign in";
	public static String signUp = "Sign up";
	public static String login = "Log in";
	public static String register = "Register";
	public static String backToLogin = "Back to sign in";
	public static String menuLabel = "Menu";
	public static String menu = "Menu";
	public static String menuTitle = "Options";
	public static String exit = "Exit";
	public static String exitConfirm = "Exit the game?";
	public static String forgotPassword = "Forgot password";
	public static String recoverPassword = "Open the page to recover your password?";
	public static String changeServer = "Change server";
	public static String lowGraphics = "low graphics";
	public static String lowModeOnPrefix = "Turn off ";
	public static String lowModeOffPrefix = "Turn on ";
	public static String username = "Name";
	public static String password = "Password";
	public static String enterCredentials = "Enter your name and password.";
	public static String usernameEmpty = "The name is empty.";
	public static String passwordEmpty = "The password is empty.";
	public static String usernameTooShort = "The name needs at least 5 letters.";
	public static String invalidPhone = "A phone number has 8 to 12 digits and starts with 0 or 84.";
	public static String invalidEmail = "That is not an e-mail address.";
	public static String confirmRegister = "Register this account?";
	public static String phoneLabel = "Phone: ";
	public static String emailLabel = "E-mail: ";
	public static String registerInfo = "Sign up with a phone number or an e-mail address as your name.";
	public static String registering = "Registering...";

	// --- ModalScreen ---
	public static String okLabel = "OK";
	public static String yesLabel = "Yes";
	public static String backLabel = "Back";
	public static String retryLabel = "Retry";
	public static String selectLabel = "Select";
	public static String acceptLabel = "Accept";
	public static String openLinkLabel = "Open link";
	public static String toggleLabel = "On/Off";
	public static String timeoutTitle = "Connection timed out.";
	public static String timeoutText = "The server is not answering.";
	public static String requestTitle = "Request";
	public static String questMenuLabel = "Quests";
	public static String questActionLabel = "Take/Drop";
	public static String questActionPrompt = "Take or drop the quest: ";
	public static String partyTitle = "Party";
	public static String partyMenuTitle = "Party menu";
	public static String partyChatLabel = "Party chat";
	public static String noPartyText = "You are not in a party.";
	public static String levelPrefix = "Lv.";
	public static String channelPrefix = "Channel ";
	public static String memberInfoLabel = "Info";
	public static String memberMessageLabel = "Message";
	public static String memberActionPrefix = "Make ";
	public static String leaveLabel = "Leave";
	public static String disbandLabel = "Disband";
	public static String removePrompt = "Remove ";
	public static String leavePrompt = "Leave the party?";
	public static String settingsTitle = "Settings";
	public static String slotLockedText = "Learn this skill first.";
	public static String[] percentLabels = { "HP below", "MP below" };
	public static String[] toggleLabels = { "Use weaker potions first", "Use stronger potions first" };
	public static String[] choiceLabels = { "Equipment", "Potions", "Other items" };
	public static String[][] choiceValues = { { "All", "Grade 1+", "Grade 2+", "Grade 3+", "Off" }, { "All", "First kind", "Second kind", "None" }, { "On", "Off" } };

	// --- PopupMenu ---
	public static String closeLabel = "Close";
	public static String refreshLabel = "Refresh";
	public static String guildLabel = "Guild";
	public static String eventLabel = "Events";
	public static String colorLabel = "Color";
	public static String chatLabel = "Chat";
	public static String soundLabel = "Sound";
	public static String muteLabel = "Mute";
	public static String vibrateLabel = "Vibrate";
	public static String settingsLabel = "Settings";
	public static String selectHint = "Select";

	// --- BattleHud, ButtonBar, Background ---
	public static String noDetails = "No details";

	// --- PacketSender ---
	public static String loginText = "Logging in...";
	public static String loginNewCharacterText = "Logging in with a new character...";
	public static String dialogButtonText = "Close";
	public static String chatTitle = "Chat";

	// --- later slices ---
}
