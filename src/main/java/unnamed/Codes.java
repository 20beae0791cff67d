/*
 * Collects the game's user-interface texts as public static String fields and String arrays of one
 * final class, grouped under comments that name the screens each block belongs to. Nothing here
 * computes anything: the values come from literals when the class is initialised and are read by
 * whatever code names the field. Many texts are fragments, either prefixes ending in a space or
 * suffixes starting with one, that read as a sentence only once a name or number is joined to
 * them. Arrays and nested arrays carry meaning by position, so reordering their entries changes
 * which text each index reads.
 */
package unnamed;

/**
 * The UI strings of the game, one table for every screen. The texts are plain placeholders that
 * say what each name is used for.
 */
public final class Codes
{
	// --- Game ---
	public static String waitText = "Please wait...";
	/**
	 * Like every field here it is not final, so an assignment at run time replaces the text for
	 * every later read of this field, while other fields holding the same words keep theirs.
	 */
	public static String deleteLabel = "Delete";
	/**
	 * A complete sentence, unlike the prefixes further down, so it needs nothing joined to it.
	 */
	public static String connectionLost = "No connection to the server.";
	public static String enterLabel = "Play";
	public static String charactersTitle = "Characters";

	// --- LoginScreen ---
	public static String welcome = "Welcome! Sign in or sign up.";
	/**
	 * signIn and signUp sit beside login and register with related wording, but they are separate
	 * fields, and editing one pair leaves the other pair's text as it was.
	 */
	public static String signIn = "Sign in";
	public static String signUp = "Sign up";
	public static String login = "Log in";
	public static String register = "Register";
	public static String backToLogin = "Back to sign in";
	/**
	 * menuLabel and menu hold the same literal. Java interns equal string literals, so both fields
	 * start out pointing at one String, and reassigning either field leaves the other untouched.
	 */
	public static String menuLabel = "Menu";
	public static String menu = "Menu";
	public static String menuTitle = "Options";
	public static String exit = "Exit";
	/**
	 * Phrased as a question, so the text alone asks the player to confirm.
	 */
	public static String exitConfirm = "Exit the game?";
	public static String forgotPassword = "Forgot password";
	public static String recoverPassword = "Open the page to recover your password?";
	public static String changeServer = "Change server";
	/**
	 * Lower case, with no leading space: lowModeOffPrefix + lowGraphics gives "Turn off low
	 * graphics", and lowModeOnPrefix + lowGraphics gives "Turn on low graphics".
	 */
	public static String lowGraphics = "low graphics";
	public static String lowModeOffPrefix = "Turn off ";
	public static String lowModeOnPrefix = "Turn on ";
	public static String username = "Name";
	public static String password = "Password";
	public static String enterCredentials = "Enter your name and password.";
	public static String usernameEmpty = "The name is empty.";
	public static String passwordEmpty = "The password is empty.";
	/**
	 * The 5 is plain text inside the string, and nothing in this class ties it to a number, so a
	 * different minimum has to be written into the text by hand.
	 */
	public static String usernameTooShort = "The name needs at least 5 letters.";
	/**
	 * The accepted format, 8 to 12 digits starting with 0 or 84, is stated only in words, and the
	 * string itself checks nothing.
	 */
	public static String invalidPhone = "A phone number has 8 to 12 digits and starts with 0 or 84.";
	public static String invalidEmail = "That is not an e-mail address.";
	public static String confirmRegister = "Register this account?";
	/**
	 * Ends in ": ", so a value joined directly reads after a colon and a space, e.g. phoneLabel +
	 * "12345678" gives "Phone: 12345678".
	 */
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
	/**
	 * Has no trailing space, so appending 12 gives "Lv.12". channelPrefix on the next line does
	 * end in one, so appending 3 gives "Channel 3".
	 */
	public static String levelPrefix = "Lv.";
	public static String channelPrefix = "Channel ";
	public static String memberInfoLabel = "Info";
	public static String memberMessageLabel = "Message";
	/**
	 * Ends in a space and forms a phrase only with a word joined after it, as does removePrompt
	 * below.
	 */
	public static String memberActionPrefix = "Make ";
	public static String leaveLabel = "Leave";
	public static String disbandLabel = "Disband";
	public static String removePrompt = "Remove ";
	public static String leavePrompt = "Leave the party?";
	public static String settingsTitle = "Settings";
	public static String slotLockedText = "Learn this skill first.";
	/**
	 * Index 0 is the HP text and index 1 the MP text, so swapping them swaps what each index
	 * reads. toggleLabels on the next line also has exactly two entries.
	 */
	public static String[] percentLabels = { "HP below", "MP below" };
	public static String[] toggleLabels = { "Use weaker potions first", "Use stronger potions first" };
	/**
	 * Three labels, and by their texts each lines up with the row of choiceValues at the same
	 * index: Equipment with the grade row 0, Potions with the kind row 1, and Other items with the
	 * on/off row 2.
	 */
	public static String[] choiceLabels = { "Equipment", "Potions", "Other items" };
	/**
	 * The rows have 5, 4 and 2 entries, so row 0 takes indexes 0 to 4, row 1 takes 0 to 3 and row
	 * 2 takes only 0 and 1. Reading index 4 of row 2 throws ArrayIndexOutOfBoundsException. The
	 * last entry of each row is its "Off" or "None" choice.
	 */
	public static String[][] choiceValues = { { "All", "Grade 1+", "Grade 2+", "Grade 3+", "Off" }, { "All", "First kind", "Second kind", "None" }, { "On", "Off" } };

	// --- PopupMenu ---
	public static String closeLabel = "Close";
	public static String autoSettingsLabel = "Auto settings";
	public static String guildLabel = "Guild";
	public static String eventLabel = "Events";
	public static String refreshLabel = "Refresh";
	public static String chatLabel = "Chat";
	public static String soundLabel = "Sound";
	public static String muteLabel = "Mute";
	public static String clanLabel = "Clan";
	public static String settingsLabel = "Settings";
	public static String selectHint = "Select";

	// --- BattleHud, ButtonBar, Background ---
	public static String noDetails = "No details";

	// --- PacketSender ---
	public static String loginText = "Logging in...";
	/**
	 * Same structure as loginText above, with wording for entering with a newly made character.
	 */
	public static String loginNewCharacterText = "Logging in with a new character...";
	public static String dialogButtonText = "Close";
	public static String chatTitle = "Chat";

	// --- SkillEffect ---
	public static String zeroDamageText = "Miss";
	/**
	 * zeroDamageText, specialHitText and selfEffectText are short so they can appear as floating
	 * combat words.
	 */
	public static String specialHitText = "Critical hit";
	public static String selfEffectText = "Extra hit";

	// --- ItemInfo ---
	public static String REQUIRES_LEVEL = "Requires level";
	/**
	 * Only a separator, so REQUIRES_LEVEL + COLON + 10 gives "Requires level: 10". ATTACK and the
	 * labels after it already carry their own ": ".
	 */
	public static String COLON = ": ";
	public static String ATTACK = "Attack: ";
	public static String SPEED = "Speed: ";
	public static String DURATION = "Duration: ";
	public static String RANGE = "Range: ";
	public static String COOLDOWN = "Cooldown: ";
	public static String CRIT = "Critical: ";
	public static String DODGE = "Dodge: ";
	public static String NOT_LEARNED = "Not learned";
	public static String VALUE = "Value: ";
	public static String GRADE = "Grade: ";
	public static String NORMAL = "Normal";
	public static String RARE = "Rare";
	public static String EPIC = "Epic";
	public static String QUALITY = "Quality";
	public static String COMMON = "Common";
	public static String UNCOMMON = "Uncommon";
	/**
	 * RARE and RARE_Q hold the same word but belong to two separate scales. One is NORMAL, RARE,
	 * EPIC, and the other is the QUALITY scale COMMON, UNCOMMON, RARE_Q, LEGENDARY. Editing one
	 * leaves the other as it was.
	 */
	public static String RARE_Q = "Rare";
	public static String LEGENDARY = "Legendary";
	/**
	 * Ends in ": ", so a count follows it directly, e.g. "Sockets: 2".
	 */
	public static String SOCKET = "Sockets: ";

	// --- MoveAction, Monster2, Creature2 ---
	public static String noPathFound = "No path to the target.";

	// --- Creature, Monster, TeamSelectScreen ---
	public static String defaultLabel = "(no status)";
	public static String titleLine = "Honoured player";
	/**
	 * Six ranks from the highest, with Leader at index 0, down to Member at index 5. LEADER_LABELS
	 * further down repeats only the first, as a one-entry array.
	 */
	public static String[] RANK_NAMES = { "Leader", "Deputy", "Elder", "Officer", "Veteran", "Member" };
	public static String npcMenuTitle = "Menu";
	public static String questTitle = "Quests";
	public static String createTitle = "New character";
	public static String createLabel = "Create";
	/**
	 * States 6 letters, while usernameTooShort above states 5. Each number lives only in its own
	 * text.
	 */
	public static String nameTooShort = "The name needs at least 6 letters.";
	public static String saveDialog = "Creating your character...";
	/**
	 * Four class names. heroClassNames further down also has four entries but differs at indexes 1
	 * to 3 (Archer, Cleric, Mage), so the same index reads different words in the two arrays.
	 */
	public static String[] classNames = { "Warrior", "Ranger", "Sorceress", "Priestess" };
	/**
	 * Four entries. By their texts, "Head" at index 2 and "Legs" at index 3 match rows 0 and 1 of
	 * partNames, so menu index i of 2 or 3 lines up with row i - 2.
	 */
	public static String[] menuLabels = { "Class", "Body", "Head", "Legs" };
	/**
	 * Two rows of two names each, so both indexes must stay within 0 and 1, or an
	 * ArrayIndexOutOfBoundsException follows.
	 */
	public static String[][] bodyNames = { { "Sturdy", "Slim" }, { "Graceful", "Lithe" } };
	/**
	 * Row 0 lists the four head choices and row 1 the four leg choices. Every row has four
	 * entries, so the second index runs from 0 to 3.
	 */
	public static String[][] partNames = { { "Head 1", "Head 2", "Head 3", "Head 4" }, { "Legs 1", "Legs 2", "Legs 3", "Legs 4" } };

	// --- DialogBox, Quest, GameMenu, TaskListScreen, ItemListScreen, CharacterInfoScreen ---
	public static String REQUEST_SENT = "Request sent.";
	public static String TOTAL = "Total:";
	public static String continueLabel = "Continue";
	/**
	 * Ends in a space, so a count or name joined after it reads as one phrase, as with
	 * objectiveProgress below.
	 */
	public static String monsterProgress = "Hunted ";
	public static String objectiveProgress = "Collected ";
	public static String logoutLabel = "Log out";
	public static String infoLabel = "Info";
	public static String extraLabel = "More";
	public static String miniMapLabel = "Mini-map";
	public static String broadcastLabel = "Broadcast";
	public static String guildOffPrefix = "Turn off";
	public static String guildOnPrefix = "Turn on";
	public static String guildSuffix = "guild mode";
	/**
	 * Starts with ": ", so a name placed before it reads, for example, "Sound: on". offSuffix
	 * below gives "Sound: off" the same way.
	 */
	public static String onSuffix = ": on";
	public static String offSuffix = ": off";
	public static String infoText = "Knight: an online role-playing game. Walk with the arrow keys or by tapping, talk and fight with the middle key, and open the menu with the left soft key.";
	public static String clanMessage = "Your clan was asked.";
	public static String messagePrompt = "Type the message to send to every player:";
	public static String confirmLabel = "Send";
	public static String confirmIntro = "Send this message to every player";
	/**
	 * Lower case and ending in a space, so detailPrefix + 50 + " " + detailUnit gives "cost: 50
	 * gold".
	 */
	public static String detailPrefix = "cost: ";
	public static String detailUnit = "gold";
	/**
	 * Holds only the closing "?" and is kept apart from confirmIntro. confirmSuffixText further
	 * down holds the same mark as a separate field.
	 */
	public static String confirmOutro = "?";
	public static String labelOpen = "Open";
	public static String labelDetails = "Details";
	public static String labelClose = "Close";
	public static String labelFallback = "Back";
	public static String labelSuffix = "Needed:";
	public static String labelNone = "No quests.";
	public static String labelActiveHeader = "In progress";
	public static String labelCompletedHeader = "Completed";
	public static String labelGuide = "Quest guide";
	public static String BACK = "Back";
	public static String MESSAGE = "Message";
	public static String SELECT = "Select";
	public static String TRADE = "Trade";
	public static String PREVIOUS_PAGE = "Previous page ";
	public static String NEXT_PAGE = "Next page ";
	public static String OK = "OK";
	public static String SET_RANK = "Set rank";
	public static String REMOVE_RANK = "Remove rank";
	public static String APPLY_TO_JOIN = "Apply to join";
	public static String KICK = "Kick";
	public static String RELOAD_LIST = "Reload list";
	public static String REMOVE_FRIEND = "Remove this friend?";
	public static String CANCEL = "Cancel";
	public static String RESULT = "The request was sent.";
	public static String FRIEND_MENU = "Friend";
	public static String MEMBER_MENU = "Member";
	public static String CLAN_MENU = "Clan";
	public static String LEVEL = "Level";
	/**
	 * Four grades in ascending order of skill, from Novice at index 0 to Master at index 3.
	 */
	public static String[] GRADE_NAMES = { "Novice", "Skilled", "Expert", "Master" };
	public static String NO_FRIENDS = "No friends yet.";
	public static String NO_ITEMS = "The list is empty.";
	public static String TAG_PREFIX = "Tag: ";
	public static String MEMBERS = "Members";
	public static String VIEW_MEMBERS = "View members";
	public static String LOADING_MEMBERS = "Loading the members...";
	public static String OPEN = "Menu";
	public static String DONATE = "Donate";
	/**
	 * Starts with a space so it follows a number directly: 250 + COINS_SUFFIX gives "250 coins",
	 * and GEMS_SUFFIX gives "250 gems" the same way.
	 */
	public static String COINS_SUFFIX = " coins";
	public static String GEMS_SUFFIX = " gems";
	public static String COINS_PROMPT = "How many coins?";
	public static String GEMS_PROMPT = "How many gems?";
	public static String LEAVE = "Leave";
	public static String THE_CLAN = "the clan";
	public static String ACTIONS = "Actions";
	public static String EDIT_DESCRIPTION = "Edit description";
	public static String EDIT_NOTICE = "Edit notice";
	public static String EDIT_MOTTO = "Edit motto";
	public static String WITHDRAW = "Withdraw";
	public static String RESIGN = "Resign rank";
	public static String CLAN_CHAT = "Clan chat";
	public static String CLAN_CHANNEL = "Clan";
	public static String CLAN = "Clan";
	public static String INFO = "Info";
	public static String MESSAGE_OK = "Sent.";
	public static String DONE = "Done.";
	public static String NOT_ALLOWED = "You cannot do this now.";
	public static String TEXT_PROMPT = "Enter the new text:";
	public static String SAVE = "Save";
	/**
	 * DESCRIPTION, NOTICE and MOTTO are lower case, unlike EDIT_DESCRIPTION and the other labels,
	 * so they read as a word inside a longer sentence.
	 */
	public static String DESCRIPTION = "description";
	public static String NOTICE = "notice";
	public static String MOTTO = "motto";
	public static String TAG_LABEL = "Clan tag:";
	public static String BONUS_PREFIX = "Bonus: ";
	public static String MOTTO_LABEL = "Motto";
	public static String MEMBERS_PREFIX = "Members: ";
	/**
	 * A one-entry array rather than a String, so it is read by index, and only index 0 is valid.
	 */
	public static String[] LEADER_LABELS = { "Leader" };
	public static String SCORE_PREFIX = "Score: ";
	public static String FUNDS_PREFIX = "Funds: ";

	// --- GameWorld, Hero, GameScreen ---
	public static String profileLabel = "Profile";
	public static String tradeLabel = "Trade";
	public static String sendMessageLabel = "Message";
	public static String partyInviteLabel = "Invite to party";
	public static String shopLabel = "Shop";
	public static String addFriendLabel = "Add friend";
	public static String worldSettingsLabel = "Settings";
	public static String clanInviteLabel = "Invite to clan";
	public static String talkLabel = "Talk";
	public static String gameMenuLabel = "Menu";
	public static String openChatLabel = "Chat";
	public static String partyLabel = "Party";
	public static String eventsLabel = "Events";
	public static String guildModeName = "guild mode";
	public static String leaveGameLabel = "Leave";
	public static String friendListLabel = "Friend list";
	public static String autoFightName = "auto-fight";
	public static String tutorialLabel = "Tutorial";
	public static String autoPickupName = "auto-pickup";
	public static String autoPotionName = "auto-potion";
	public static String inviteLabel = "Invite";
	public static String autoSkillsLabel = "Auto skills";
	public static String gridName = "grid";
	/**
	 * turnOnPrefix + autoFightName gives "Turn on auto-fight". guildModeName, autoPickupName,
	 * autoPotionName and gridName are lower case, so each reads as the end of such a phrase.
	 */
	public static String turnOnPrefix = "Turn on ";
	public static String turnOffPrefix = "Turn off ";
	public static String goldPrefix = "Gold: ";
	public static String autoSettingsTitle = "Auto settings";
	public static String guildModePrompt = "Turn guild mode on?";
	public static String leaveSentText = "Your request to leave was sent.";
	public static String okButtonLabel = "OK";
	public static String requestSentText = "Request sent, please wait.";
	public static String requestSentOkLabel = "OK";
	/**
	 * Index 0 is the way out of an event rather than an event, so the events themselves take
	 * indexes 1 to 3.
	 */
	public static String[] eventNames = { "Leave the event", "Event 1", "Event 2", "Event 3" };
	public static String TARGET = "Target";
	public static String REVIVE = "Revive";
	public static String RETURN_TO_TOWN = "Return to town";
	public static String MENU_BAG = "Bag";
	public static String MENU_EQUIP = "Equipment";
	public static String MENU_ATTRIBUTES = "Attributes";
	public static String MENU_SKILLS = "Skills";
	public static String MENU_SYSTEM = "System";
	public static String MENU_OPTIONS = "Options";
	public static String REVIVING = "Reviving...";
	public static String RETURN_PROMPT = "Return to town?";
	public static String MSG_CAPACITY_WARNING = "Your bag is almost full.";
	public static String MSG_NOT_ENOUGH_ENERGY = "Not enough energy.";
	public static String MSG_NO_MANA = "You are too tired to fight.";
	public static String timeoutRetryLabel = "Retry";
	public static String loadingText = "Loading...";
	public static String notificationBody = "You have a new notice:";
	public static String notificationTitle = "Notice";
	public static String touchTip = "Tap to walk, tap a unit to target it";
	/**
	 * The bindings appear here only as text, and this class binds no key.
	 */
	public static String keyTip = "5: act  1-9: slots  0: auto-fight";

	// --- FusionScreen, ChatBox, ScrollingTextScreen ---
	public static String enhanceLabel = "Enhance";
	public static String fuseLabel = "Fuse";
	public static String costUnitName = "gold";
	public static String altCostUnitName = "gems";
	/**
	 * Ends in a space, so costPrompt + "100 gold" gives "Enhance for 100 gold".
	 */
	public static String costPrompt = "Enhance for ";
	public static String doubleCostPrompt = "Pay for the enhancement with ";
	public static String costPromptJoiner = " or ";
	/**
	 * costPromptJoiner and costJoiner hold the same " or " as separate fields. For example,
	 * doubleCostPrompt + "100 gold" + costJoiner + "2 gems" gives "Pay for the enhancement with
	 * 100 gold or 2 gems".
	 */
	public static String costJoiner = " or ";
	public static String noItemNotice = "Choose a card from your bag to enhance.";
	public static String noPairNotice = "Choose two cards from your bag to fuse.";
	public static String fusionLevelTitle = "Level:";
	public static String materialsTitle = "Materials:";
	public static String resultTitle = "Result:";
	public static String costTitle = "Cost:";
	public static String CHANNEL_DEFAULT = "Chat";
	public static String CHANNEL_WORLD = "World";
	public static String CHANNEL_SYSTEM = "System";
	public static String CHANNEL_CLAN = "Clan";
	/**
	 * Two story pages read by index. The second begins with "Now" and follows on from the first,
	 * so the order matters.
	 */
	public static String[] introTexts = { "Long ago the knights kept the kingdom in peace, until the monsters came back from the dark lands.", "Now the villages need a new hero. Take up your sword, young knight, and begin your journey." };
	public static String continueHint = "Press OK to continue";

	// --- InventoryTab, InventoryScreen, ItemShopScreen, ShopItem, Quit ---
	public static String buyLabel = "Buy";
	public static String useLabel = "Use";
	public static String itemSelectLabel = "Select";
	public static String tabBackLabel = "Back";
	public static String dropLabel = "Drop";
	public static String shortcutLabel = "Shortcut";
	public static String sellLabel = "Sell";
	public static String takeOutLabel = "Take out";
	public static String depositLabel = "Deposit";
	public static String sellAllLabel = "Sell all";
	public static String putInLabel = "Put in";
	public static String inspectLabel = "Inspect";
	public static String craftLabel = "Craft";
	public static String firstRingLabel = "Ring slot 1";
	public static String secondRingLabel = "Ring slot 2";
	/**
	 * A question for choosing between firstRingLabel and secondRingLabel, the two entries above.
	 */
	public static String ringSlotTitle = "Which ring slot?";
	public static String normalGradeLabel = "Normal grade";
	public static String goodGradeLabel = "Good grade";
	/**
	 * slotPrefix and keyPrefix end in a space, so slotPrefix + 3 gives "Slot 3" and keyPrefix + 3
	 * gives "Key 3".
	 */
	public static String slotPrefix = "Slot ";
	public static String keyPrefix = "Key ";
	public static String buyPrompt = "Buy ";
	/**
	 * Ends in ": ", so pricePrefix + 120 + " " + goldUnit gives "Price: 120 gold".
	 */
	public static String pricePrefix = "Price: ";
	public static String dropPrompt = "Drop ";
	public static String sellPrompt = "Sell ";
	public static String goldUnit = "gold";
	/**
	 * Starts with a space and ends with the question mark, so sellPrompt + 4 + normalGradeSuffix
	 * gives "Sell 4 items of normal grade?". goodGradeSuffix works the same way.
	 */
	public static String normalGradeSuffix = " items of normal grade?";
	public static String goodGradeSuffix = " items of good grade?";
	public static String useConfirm = "Use this item?";
	public static String petConfirm = "Take this pet?";
	public static String buyAmountPrompt = "How many do you want to buy?";
	public static String amountTitle = "Amount";
	public static String takeOutAmountPrompt = "How many do you want to take out?";
	public static String depositAmountPrompt = "How many do you want to deposit?";
	public static String takeOutConfirmLabel = "Take out";
	public static String depositConfirmLabel = "Deposit";
	public static String itemMenuTitle = "Item";
	public static String tradeMenuTitle = "Trade";
	public static String alreadyInUseText = "Already in use.";
	public static String wrongClassText = "Your class cannot use this item.";
	public static String skillsOnlyText = "This key is for skills only.";
	public static String noNormalGradeText = "No items of normal grade to sell.";
	public static String noGoodGradeText = "No items of good grade to sell.";
	public static String textEquip = "Equip";
	public static String textNoItems = "No items for this slot.";
	public static String manaLabel = "Mana: ";
	public static String backShortLabel = "Back";
	public static String addLabel = "Add";
	/**
	 * Four attributes, from Strength at index 0 to Intellect at index 3, joined by index into the
	 * texts that follow.
	 */
	public static String[] attributeNames = { "Strength", "Agility", "Vitality", "Intellect" };
	/**
	 * Ends in a space, so confirmAddText + attributeNames[0] + confirmSuffixText gives "Add 1
	 * point to Strength?".
	 */
	public static String confirmAddText = "Add 1 point to ";
	public static String confirmSuffixText = "?";
	public static String amountPromptText = "Points to add to ";
	/**
	 * Starts with a space and opens a parenthesis, so amountPromptText + "Agility" +
	 * amountLimitText + 5 gives "Points to add to Agility (at most 5" before any closing ")" is
	 * appended.
	 */
	public static String amountLimitText = " (at most ";
	public static String amountDefaultText = "Add points";
	/**
	 * Ends in ": ", so the number of free points is appended directly after it.
	 */
	public static String maxPointsText = "Not enough points. Free points: ";
	/**
	 * Spaces on both sides, so 3 + pointsIntoText + "Vitality" gives "3 points into Vitality".
	 */
	public static String pointsIntoText = " points into ";
	public static String freePointsText = "Free points: ";
	public static String detailsTitle = "Stats";
	/**
	 * Each stat label from here to magicAttackLabel ends in a space, so a value follows it, as in
	 * "Defense 12".
	 */
	public static String damagePercentLabel = "Damage ";
	public static String critDamageLabel = "Critical damage ";
	public static String attackLabel = "Attack ";
	public static String meleeAttackLabel = "Melee attack ";
	public static String rangedAttackLabel = "Ranged attack ";
	public static String hitRateLabel = "Hit rate ";
	public static String dodgeLabel = "Dodge ";
	public static String healthPercentLabel = "Health ";
	public static String healthLabel = "Max health ";
	public static String defenseLabel = "Defense ";
	public static String regenLabel = "Regeneration ";
	public static String manaPercentLabel = "Mana ";
	public static String spellAttackLabel = "Spell attack ";
	public static String magicAttackLabel = "Magic attack ";
	public static String unknownName = "Unknown item";
	public static String unknownDescription = "No information yet.";
	public static String priceLabel = "Price";
	/**
	 * Same words as costUnitName and altCostUnitName, yet separate fields, so each copy can be
	 * changed alone.
	 */
	public static String suffixDefault = "gold";
	public static String suffixAlt = "gems";
	/**
	 * Four names like classNames, but with different words at indexes 1 to 3. The two arrays are
	 * separate fields.
	 */
	public static String[] heroClassNames = { "Warrior", "Archer", "Cleric", "Mage" };
	/**
	 * Ends in "+" with no space, so appending 3 gives "Enchant +3".
	 */
	public static String enchantPrefix = "Enchant +";
	public static String freeLabel = "Free";
	// --- friends, party, clan ---
	public static String removeFriendLabel = "Remove";
	// --- the tutorial's tips, per mode ---
	public static String[][] tutorialTips = {
		{ "Welcome, knight! I will show you the way. Tap anywhere or press OK to go on.", "This is you. Walk with the arrow keys, or tap the ground where you want to go.",
			"People with tasks stand in the village. Walk up to one and talk to learn more.", "Your health and energy are at the top of the screen, your gold beside the small map." },
		{ "The menu holds your bag, equipment, attributes, skills and tasks.", "Open the menu now with the left soft key or the Menu button." },
		{ "This is your bag: everything you carry is kept here.", "Choose a potion, open its menu and Use it to heal.", "A potion heals at once, then needs a moment before the next one.",
			"Put a potion on a shortcut key: open its menu and choose Shortcut.", "Now the potion is one key press away, even in a fight." },
		{ "Better gear makes you stronger. Equip what you find.", "Choose a weapon in your bag, open its menu and Use it to equip it.", "Well done! What you wear shows on your knight." },
		{ "Each level gives skill points. Learn skills in the Skills tab and put them on your action bar." },
		{ "Your bars show health and energy. Keep an eye on them in a fight.", "The small map shows where you are and who is near.", "Roads at the edge of the map lead to new places. Walk through one.",
			"You have reached a new place. Each one has its own monsters and tasks." },
		{ "Finished tasks bring gold and experience. The task tab lists what you have to do.", "Open the menu again." },
		{ "Each level also gives attribute points.", "Open the Attributes tab and add a point.", "Points make you stronger, faster or harder to hit." },
		{ "Your last lesson: go back to the task giver.", "Talk to the task giver and answer to finish the guide." } };
	// --- shops, storage, trade ---
	public static String tradeInvitation = " invites you to trade.";
}
