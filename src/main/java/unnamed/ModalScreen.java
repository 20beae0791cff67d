/*
 * Drives one reusable modal box whose layout is chosen by the mode field. Each show method clears
 * the old layout, sets mode, size and position from the screen metrics in Game, and fills the
 * button list, which layoutButtons places in rows along the bottom edge. On every frame, onTick
 * advances timers and scrolling and calls handleKeyInput and handleTouch, which move the
 * highlighted row or slot, edit settings and activate the focused button. render then draws the
 * panel for the current mode plus every listed button. Buttons carry integer ids that onCommand
 * and onOwnerCommand switch on to close the box, send packets, save settings or open popups, while
 * settings values, the slot table and the party list size live in static fields shared by all
 * instances.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TemMidlet;

public final class ModalScreen extends Widget2 {
    /**
     * Heading drawn under the request badge in mode 1; set by showRequest and showQuest.
     */
    private String title;

    /**
     * Link opened by command 12 in onOwnerCommand; it stays empty unless showLink set it, and an
     * empty value opens nothing.
     */
    private String url = "";

    /**
     * Title bar text for the scrolling text box of mode 6.
     */
    private String header;

    /**
     * Party size the current party layout was built for; onTick rebuilds the buttons and height
     * whenever the live size differs, and a value of -1 forces a rebuild on the next tick.
     */
    public static int listSize;

    /**
     * Counts onTick calls while waiting; it picks the spinner frame and triggers the timeout once
     * it passes 1200.
     */
    private int tickCount = 0;

    /**
     * Sent as a short by command 2 when a request is accepted, together with requestFlag and
     * requestType.
     */
    private int level;

    /**
     * Request kind from showRequest, reset to 0 for every other box; when it is 2, keyboard focus
     * is never left on the close button.
     */
    private int requestType;

    /**
     * Highlighted row in the party, settings and selector boxes, or highlighted column in the slot
     * box; the key handlers pass it through ButtonBar.clamp before it is used.
     */
    private int selectedIndex;

    /**
     * Index into buttons of the button that key 5 activates; layoutButtons resets it to 0.
     */
    private int focusedButton;

    private byte requestFlag;

    /**
     * True only for boxes built by showWaiting; render then draws the spinner and onTick counts
     * toward the timeout.
     */
    private boolean waiting = false;

    /**
     * When true, layoutButtons lifts every button by 4 pixels.
     */
    private boolean raisedButtons = false;

    /**
     * Number of leading rows of slots shown by the slot box; showSlots divides by it, so it must
     * be above zero before that call.
     */
    public static byte slotCount = 0;

    /**
     * Selects the branch taken by render, onTick, handleKeyInput and handleTouch: 0 message, 1
     * request or quest, 2 party, 4 percent settings, 5 tip, 6 scrolling text, 7 selectors, 8
     * slots, 9 countdown text.
     */
    private int mode = 0;

    /**
     * Widgets laid out and drawn at the bottom of the box; several show methods replace the list
     * object, and showChoices adopts the caller's list as it is.
     */
    private ObjectList buttons = new ObjectList();

    /**
     * Shared close button with id -1 and this box as owner, reused across layouts; its position
     * and look change with the layout.
     */
    private Widget closeButton = new Widget(Codes.closeLabel, -1, this);

    /**
     * Quest button with id 10; onOwnerCommand asks for confirmation before acting on the quest.
     */
    private Widget questActionButton = new Widget(Codes.questActionLabel, 10, this);

    /**
     * Party box button with id 8, rebuilt by showParty and again by onTick whenever the party size
     * changes.
     */
    private Widget partyButton;

    /**
     * Button of the current tip; while one is set, a tap anywhere on the screen activates it.
     */
    private Widget tipButton;

    /**
     * Animation drawn under the text of a waiting box; its frame is tickCount modulo its frame
     * count.
     */
    public static MapImage spinner;

    /**
     * Scroll state for the quest and request text; keys move targetY a line at a time between 0
     * and maxY, and render shifts the text up by y.
     */
    private Scroller scroller = new Scroller();

    /**
     * Created by showScrollText, the only method that sets mode 6, and used only on mode 6 paths.
     */
    private ScrollBar scrollBar;

    /**
     * Pixel height of one row in the list-style layouts, set per layout.
     */
    private int rowHeight = 0;

    /**
     * Room for the optional button of a waiting box: one button height with a button, 0 without.
     */
    private int extraHeight;

    /**
     * Pixels by which layoutButtons raises every button; 2 for request and quest boxes, otherwise
     * 0 because clearLayout resets it.
     */
    private int buttonOffset = 0;

    /**
     * Fixed height added to the wrapped text height of most boxes; a message with 3 lines is 15 *
     * 3 + 52 = 97 pixels tall.
     */
    public static int baseHeight = 52;

    /**
     * Frames left to show the touch highlight in the party list; a tap sets it to 3, onTick counts
     * it down, and the list-style show methods zero it.
     */
    private static int highlightTimer = 0;

    private Quest quest;

    /**
     * Either 0 or 1; it indexes Codes.toggleLabels for display and goes to ShopItem.updateSlots as
     * a boolean when the settings box is confirmed.
     */
    private static int toggleOption = 0;

    /**
     * Two settings stepped in tens; keys keep them between 10 and 90, while taps cycle from 90
     * back to 10.
     */
    public static int[] percentSettings = {50, 50};

    /**
     * Placement direction handed to Tooltip.draw for the tip layout.
     */
    private int arrowDirection = -1;

    /**
     * Current value index for each of the three selector rows; both keys and taps wrap it at the
     * ends.
     */
    private byte[] choiceIndices = new byte[3];

    /**
     * Width of each slot column; icons are centred in their columns.
     */
    private int slotWidth = 0;

    /**
     * Slot table: for each row, [0] indexes Hero.unitLevels, [1] is 1 when enabled and 0 when off,
     * and [2] indexes Quit.itemInfos for the icon.
     */
    public static int[][] slots;

    private Drawing font = Drawing.regular;

    /**
     * Number of button rows kept clear below the scrolled text in mode 1; render shrinks the clip
     * height by this many button heights.
     */
    private int buttonRows = 1;

    /**
     * Seconds shown after the last text line in mode 9; when it reaches zero, onTick activates the
     * close button.
     */
    private short countdown = 0;

    /**
     * Millisecond mark from which the mode 9 countdown is measured; it advances by 1000 with each
     * decrement.
     */
    private long lastTick = 0L;

    /**
     * X position of the first button column, computed by layoutButtons.
     */
    private int buttonStartX;

    /**
     * Gap between the two button columns: 10 with several buttons, 0 with one.
     */
    private int buttonSpacing;

    /**
     * Closes only the topmost layer: the active dialog if there is one, otherwise the active menu.
     * Calling it twice closes both.
     */
    public static void closeDialog() {
        if (Game.activeDialog != null) {
            Game.activeDialog = null;
        } else {
            Game.activeMenu = null;
        }
    }

    /**
     * Flips one slot between on and off and recomputes Hero.targetMode from the whole table.
     */
    private static void toggleSlot(int index) {
        // Turning a slot off first sets targetMode to 0, then back to 1 if any slot is still on;
        // with slots on, off, on, disabling the first leaves targetMode 1 because the third is
        // still on.
        if (slots[index][1] != 0) {
            slots[index][1] = 0;
            Hero.targetMode = 0;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][1] == 1) {
                    Hero.targetMode = 1;
                    break;
                }
            }
        } else if (Hero.unitLevels[slots[index][0]] > 0) {
            // A slot can be enabled only while its unit level is above zero, and enabling always
            // sets targetMode to 1; otherwise the locked message is shown and the slot stays off.
            slots[index][1] = 1;
            Hero.targetMode = 1;
        } else {
            Game.showMessage(Codes.slotLockedText);
        }
        // Saving runs for all three outcomes, so even a refused toggle writes the settings.
        Settings.save();
    }

    /**
     * Clears the soft buttons and the request state, and stops the player's current action before
     * each show method builds a new layout. The button list is cleared in place, and some show
     * methods then swap it for a fresh list.
     */
    private void clearLayout() {
        GameWorld.player.moveHorizontally();
        leftButton = null;
        this.rightButton = null;
        this.middleButton = null;
        this.buttons.clear();
        // buttonOffset is zeroed here; only showRequest and showQuest set it to 2 afterwards.
        this.buttonOffset = 0;
        // requestType goes back to 0 so the close-button focus rule of request type 2 does not
        // carry into the next box.
        this.requestType = 0;
        // the party box turns the shared close button into an icon; every box starts from the label
        this.closeButton.setTarget(0, 0, null, Codes.closeLabel);
    }

    /**
     * Lays out a bottom-anchored message box with an optional action widget and an optional close
     * button. Width starts at screenWidth - 30 capped at 200, is widened to fit the buttons, and
     * is finally capped at the screen width. With a 60-pixel default button width and both buttons
     * the minimum is 2 * 60 + 10 + 10 = 140, so a 240-wide screen gives min(210, 200) = 200,
     * already wide enough.
     */
    public final void showMessage(String text, Widget widget, boolean withoutClose) {
        clearLayout();
        // Without an action widget, the active dialog reference in Game is cleared while this box
        // is built.
        if (widget == null) {
            Game.activeDialog = null;
        }
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }
        this.buttons = new ObjectList();
        if (widget != null)
            this.buttons.add(widget);
        if (!withoutClose) {
            this.buttons.add(this.closeButton);
        }
        int count = this.buttons.size();
        // Buttons need count default widths, 10 pixels between each pair and 10 pixels of margin.
        if (this.width < count * Widget.defaultWidth + (count - 1) * 10 + 10) {
            this.width = count * Widget.defaultWidth + (count - 1) * 10 + 10;
        }
        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }
        // Text wraps 20 pixels narrower than the box, which leaves a margin inside the frame.
        this.lines = this.font.wrap(text, this.width - 20);
        // Each wrapped line takes 15 pixels, matching the 15-pixel line step that render uses in
        // mode 0.
        this.height = 15 * this.lines.length + baseHeight;
        this.left = Game.centerX - this.width / 2;
        // The box bottom sits 5 pixels above two bar heights from the screen bottom: top + height
        // = screenHeight - 2 * barHeight - 5.
        this.top = Game.screenHeight - (Game.barHeight << 1) - this.height - 5;
        layoutButtons(0);
    }

    /**
     * Uses the same sizing and placement rules as showMessage, with an open-link button (id 12,
     * owner this box) next to the close button; the link is kept in url for onOwnerCommand.
     */
    public final void showLink(String text, String link) {
        clearLayout();
        this.url = link;
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }
        this.buttons = new ObjectList();
        Widget widget = new Widget(Codes.openLinkLabel, 12, this);
        this.buttons.add(widget);
        this.buttons.add(this.closeButton);
        int count = this.buttons.size();
        if (this.width < count * Widget.defaultWidth + (count - 1) * 10 + 10) {
            this.width = count * Widget.defaultWidth + (count - 1) * 10 + 10;
        }
        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }
        this.lines = this.font.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + baseHeight;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.screenHeight - (Game.barHeight << 1) - this.height - 5;
        layoutButtons(0);
    }

    /**
     * The box grows by one button height only when a widget is given. With no buttons the box
     * shows just the spinner and text until onTick times out.
     */
    public final void showWaiting(String text, Widget widget) {
        clearLayout();
        this.waiting = true;
        // Resetting the counter restarts the 1200-tick timeout and the spinner cycle for each new
        // waiting box.
        this.tickCount = 0;
        this.raisedButtons = false;
        this.mode = 0;
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }
        this.buttons = new ObjectList();
        // extraHeight is reset on each call because the field would otherwise keep the previous
        // box's value.
        this.extraHeight = 0;
        if (widget != null) {
            this.buttons.add(widget);
            this.extraHeight = Widget.defaultHeight;
        }
        this.lines = this.font.wrap(text, this.width - 20);
        // With 2 lines and a button, if Widget.defaultHeight is 20 the box is 30 + 52 + 20 = 102
        // pixels tall.
        this.height = 15 * this.lines.length + baseHeight + this.extraHeight;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.screenHeight - (Game.barHeight << 1) - this.height - 5;
        layoutButtons(0);
    }

    /**
     * Shows text above a set of caller-built choice buttons, which become the box's button list
     * directly. Width keeps the 200 cap but has a minimum of two buttons side by side, whatever
     * the count.
     */
    public final void showChoices(String text, ObjectList choices) {
        clearLayout();
        // An empty or null list clears the top dialog; a null list leaves the box with no buttons.
        if (choices == null || choices.size() <= 0) {
            Game.activeDialog = null;
        }
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 0;
        this.buttons = choices != null ? choices : new ObjectList();
        this.width = Game.screenWidth - 30;
        if (this.width > 200) {
            this.width = 200;
        }
        int count = this.buttons.size();
        if (this.width < 2 * Widget.defaultWidth + 10) {
            this.width = 2 * Widget.defaultWidth + 10;
        }
        if (this.width > Game.screenWidth) {
            this.width = Game.screenWidth;
        }
        int secondRow = 0;
        // A third or later button goes on a second row, so the box grows by one button height.
        if (this.buttons.size() > 2) {
            secondRow = Widget.defaultHeight;
        }
        this.lines = this.font.wrap(text, this.width - 20);
        this.height = 15 * this.lines.length + baseHeight + secondRow;
        this.left = Game.centerX - this.width / 2;
        // With more than two buttons, the added height and the shift of defaultHeight + 5 cancel,
        // so the top lands 5 pixels lower than for two buttons and the bottom extends downward by
        // defaultHeight + 5.
        this.top = (Game.screenHeight - (Game.barHeight << 1) - this.height - 5
                  + (count > 2 ? Widget.defaultHeight + 5 : 0));
        layoutButtons(0);
    }

    /**
     * type 1 shows a single OK. Any other type shows accept, plus close only when flag is 1.
     * Accept sends level, flag and type through onCommand case 2.
     */
    public final void showRequest(String text, String requestTitle, int requestLevel, int type,
                        byte flag) {
        clearLayout();
        this.buttonOffset = 2;
        this.level = requestLevel;
        this.requestType = type;
        this.requestFlag = flag;
        this.raisedButtons = true;
        // The accept widget (id 2) goes to onCommand case 2; for type 1 it is relabelled OK but
        // still sends the request data.
        Widget widget = new Widget(Codes.acceptLabel, 2);
        if (type == 1) {
            widget.text = Codes.okLabel;
            this.buttons.add(widget);
        } else {
            this.buttons.add(widget);
            // Id 1 makes onCommand close the dialog without sending anything.
            Widget declineWidget = new Widget(Codes.closeLabel, 1);
            if (flag == 1)
                this.buttons.add(declineWidget);
        }
        this.title = requestTitle;
        Drawing.bold.stringWidth(this.title);
        this.waiting = false;
        this.mode = 1;
        this.buttonRows = 1;
        // The shift binds after the division, so (screenWidth / 5) << 2 is four fifths of the
        // screen; 240 gives 48 << 2 = 192, under the 200 cap.
        this.width = Game.screenWidth / 5 << 2;
        if (this.width > 200) {
            this.width = 200;
        }
        this.lines = Drawing.regular.wrap(text, this.width - 20);
        // One extra line height holds the title. At most two buttons are added here, so the
        // extra-row term stays 0.
        this.height = (Game.lineHeight * (this.lines.length + 1) + baseHeight + 20
                  + (this.buttons.size() > 2 ? Widget.defaultHeight + 5 : 0));
        // Height is capped at half the screen plus 10, and taller text is left to scroll.
        if (this.height > Game.screenHeight / 2 + 10)
            this.height = Game.screenHeight / 2 + 10;
        // The scroller bound is the text height plus 30 minus the box height, and it is negative
        // when the text fits; 8 lines of 12 pixels in a 130-pixel box give 108 + 30 - 130 = 8.
        this.scroller.setBounds(0,
                   Game.lineHeight * (this.lines.length + 1) + 30 - this.height,
                   0, 0);
        this.left = Game.centerX - this.width / 2;
        // The box is centred vertically, then raised by one bar height.
        this.top = Game.centerY - Game.barHeight - this.height / 2;
        layoutButtons(0);
    }

    /**
     * Shows a quest description in the request-style panel with three buttons: quest menu (id 3,
     * which opens the navigator), the shared quest action button and close.
     */
    public final void showQuest(Quest quest) {
        clearLayout();
        this.buttonOffset = 2;
        this.title = quest.name;
        this.quest = quest;
        this.raisedButtons = true;
        Drawing.bold.stringWidth(this.title);
        this.waiting = false;
        this.mode = 1;
        this.buttonRows = 2;
        this.width = Game.screenWidth / 5 << 2;
        if (this.width > 200) {
            this.width = 200;
        }
        Widget widget = new Widget(Codes.questMenuLabel, 3);
        this.buttons.add(widget);
        this.buttons.add(this.questActionButton);
        this.buttons.add(this.closeButton);
        this.lines = Drawing.regular.wrap(quest.description, this.width - 20);
        // Three buttons are always added here, so the second-row term defaultHeight + 5 is always
        // included.
        this.height = (Game.lineHeight * (this.lines.length + 1) + baseHeight + 15
                  + (this.buttons.size() > 2 ? Widget.defaultHeight + 5 : 0));
        // The 6/7 screen cap applies only without touch; in touch mode the box keeps its full
        // height.
        if (!Game.touchMode && this.height > Game.screenHeight * 6 / 7)
            this.height = Game.screenHeight * 6 / 7;
        // The scroll range leaves room for buttonRows rows of buttons, matching the clip that
        // render mode 1 sets.
        this.scroller.setBounds(0,
                   Game.lineHeight * (this.lines.length + 1) + 45 - this.height + Widget.defaultHeight * this.buttonRows, 0, 0);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - this.height / 2;
        // layoutButtons(4) moves every button 4 pixels down.
        layoutButtons(4);
    }

    /**
     * Builds the party list box from Hero.party. Height grows by rowHeight per member; with 3
     * members, barHeight 20 and rowHeight 25 it is 75 + 52 - 10 + 20 = 137.
     */
    public final void showParty() {
        clearLayout();
        highlightTimer = 0;
        this.waiting = false;
        this.raisedButtons = true;
        this.mode = 2;
        this.rowHeight = Game.barHeight + 5;
        this.width = Game.screenWidth / 4 * 3;
        if (this.width > 180)
            this.width = 180;
        if (Hero.party != null) {
            // listSize records the size this layout was built for, which onTick compares against
            // each tick.
            listSize = Hero.party.entries.size();
        } else
            listSize = 0;
        this.height = this.rowHeight * listSize + baseHeight - 10 + Game.barHeight;
        Widget widget = new Widget(Codes.selectLabel, 4);
        // As in the rebuild in onTick: leave for an ordinary member, the party menu for the owner.
        this.partyButton = new Widget(Codes.leaveLabel, 8);
        // With no party, the button also reads as the party menu; it carries id 8 either way.
        if (Hero.party == null || GameWorld.player.name.compareTo(Hero.party.name) == 0)
            this.partyButton.text = Codes.partyMenuTitle;
        this.left = Game.centerX - this.width / 2;
        // In touch mode the box is pushed down one bar height.
        this.top = (Game.centerY - Game.barHeight - this.height / 2
                  + (Game.touchMode ? Game.barHeight : 0));
        Widget close = this.closeButton;
        // In touch mode only the party button is laid out, so it is centred alone; the close icon
        // is added after layoutButtons so its corner position is not overwritten. Without touch,
        // party and select sit side by side and close becomes the right soft button.
        if (Game.touchMode) {
            this.buttons.add(this.partyButton);
            layoutButtons(4);
            close.setTarget(this.left + this.width - 12,
                    this.top + 10, Resources.closeIcon, "");
            this.buttons.add(close);
        } else {
            this.buttons.add(this.partyButton);
            this.buttons.add(widget);
            layoutButtons(4);
            this.rightButton = close;
        }
    }

    /**
     * Builds the settings box with two percent rows and one toggle row, each rowHeight tall.
     */
    public final void showOptions() {
        clearLayout();
        highlightTimer = 0;
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 4;
        this.rowHeight = Game.barHeight;
        this.width = Game.screenWidth;
        if (this.width > 220)
            this.width = 220;
        this.height = this.rowHeight * 3 + baseHeight + Game.barHeight - 5;
        // Without touch, Ok and close go to the soft buttons, so the box loses one button height.
        if (!Game.touchMode)
            this.height -= Widget.defaultHeight;
        Widget widget = new Widget("Ok", 5);
        this.left = Game.centerX - this.width / 2;
        // The box is centred vertically, then raised by one bar height.
        this.top = Game.centerY - Game.barHeight - this.height / 2;
        Widget close = this.closeButton;
        if (Game.touchMode) {
            close.setTarget(this.left + this.width - 12,
                    this.top + 10, Resources.closeIcon, "");
            this.buttons.add(close);
            // In touch mode the Ok button (id 5, applied by onCommand) is placed by hand at the
            // horizontal centre near the bottom edge; buttonOffset is always 0 at this point.
            widget.setTarget(this.left + this.width / 2,
                    (this.top + this.height - Widget.defaultHeight + 7
                     - this.buttonOffset),
                    null, widget.text);
            this.buttons.add(widget);
        } else {
            this.rightButton = close;
            this.leftButton = widget;
        }
    }

    /**
     * Uses the same geometry and button handling as showOptions, for the three selector rows; its
     * Ok carries id 9, which stores the chosen values as Hero.autoPickupRule.
     */
    public final void showSelectors() {
        clearLayout();
        highlightTimer = 0;
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 7;
        this.rowHeight = Game.barHeight;
        this.width = Game.screenWidth;
        if (this.width > 220)
            this.width = 220;
        this.height = this.rowHeight * 3 + baseHeight - 5 + Game.barHeight;
        if (!Game.touchMode)
            this.height -= Widget.defaultHeight;
        Widget widget = new Widget("Ok", 9);
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.barHeight - this.height / 2;
        Widget close = this.closeButton;
        if (Game.touchMode) {
            close.setTarget(this.left + this.width - 12,
                    this.top + 10, Resources.closeIcon, "");
            this.buttons.add(close);
            widget.setTarget(this.left + this.width / 2,
                    (this.top + this.height - Widget.defaultHeight + 7
                     - this.buttonOffset),
                    null, widget.text);
            this.buttons.add(widget);
        } else {
            this.rightButton = close;
            this.leftButton = widget;
        }
    }

    /**
     * Shows a tooltip at a caller-given point with a caller-given width; text wraps 4 pixels
     * narrower and the height is one line height per wrapped line.
     */
    public final void showTip(String text, Widget widget, int left,
                        int top, int direction, int tipWidth) {
        clearLayout();
        if (widget == null) {
            Game.activeDialog = null;
        }
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 5;
        this.width = tipWidth;
        this.tipButton = widget;
        this.buttons = new ObjectList();
        // The tip's button always sits centred at the bottom edge of the screen, wherever the tip
        // itself is drawn; a tip with no button has none.
        if (this.tipButton != null) {
            this.tipButton.setTarget(Game.centerX, Game.screenHeight - Widget.defaultHeight / 2,
                    null, this.tipButton.text);
            this.buttons.add(this.tipButton);
        }
        this.lines = Drawing.regular.wrap(text, this.width - 4);
        this.height = Game.lineHeight * this.lines.length;
        this.left = left;
        this.top = top;
        // Directions 3, 4, 5 and 6 move the tip down by its own height, and direction 8 moves it
        // left by its width so its right edge sits at the given x; left 150 with width 80 gives
        // left 70.
        if (direction == 5 || direction == 3 || direction == 4 || direction == 6)
            this.top += this.height;
        if (direction == 8)
            this.left -= this.width;
        this.arrowDirection = direction;
    }

    /**
     * Shows titled text with one button in a scrolling box; the third parameter is never read.
     */
    public final void showScrollText(String text, Widget widget, boolean unused,
                        String header) {
        clearLayout();
        this.header = header;
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 6;
        this.width = Game.screenWidth - 30;
        if (this.width > 200)
            this.width = 200;
        this.buttons = new ObjectList();
        this.buttons.add(widget);
        int count = this.buttons.size();
        if (this.width < count * Widget.defaultWidth + (count - 1) * 10 + 10)
            this.width = count * Widget.defaultWidth + (count - 1) * 10 + 10;
        if (this.width > Game.screenWidth)
            this.width = Game.screenWidth;
        this.lines = Drawing.regular.wrap(text, this.width - 20);
        // Content height is the text plus one extra line, plus a button height and 20 pixels.
        this.height = Game.lineHeight * (this.lines.length + 1)
                 + Widget.defaultHeight + 20;
        // When the content exceeds the screen minus one bar, the box is clamped and the scroll bar
        // gets the overflow as its last argument; content of 300 in a 240-pixel box gives 60.
        // Otherwise it gets 0.
        if (this.height > Game.screenHeight - Game.barHeight) {
            this.height = Game.screenHeight - Game.barHeight;
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollBar = new ScrollBar(this.left, this.top, this.width, this.height, 0, 0, Game.lineHeight * (this.lines.length + 1) + Widget.defaultHeight + 20 - this.height);
        } else {
            this.left = Game.centerX - this.width / 2;
            this.top = Game.centerY - this.height / 2;
            this.scrollBar = new ScrollBar(this.left, this.top, this.width, this.height, 0, 0, 0);
        }
        // In touch mode the button is moved 4 pixels lower.
        layoutButtons(Game.touchMode ? 4 : 0);
    }

    public final void showSlots() {
        clearLayout();
        highlightTimer = 0;
        this.waiting = false;
        this.raisedButtons = false;
        this.mode = 8;
        this.rowHeight = Game.barHeight;
        // Each slot gets 60 pixels, and the total is capped at 220. slotCount must be above zero
        // or the division below throws. With 4 slots: width 220, slotWidth 55.
        this.width = slotCount * 60;
        if (this.width > 220)
            this.width = 220;
        this.slotWidth = this.width / slotCount;
        // Height is two rows plus one bar height for the title.
        this.height = (this.rowHeight << 1) + Game.barHeight;
        this.left = Game.centerX - this.width / 2;
        this.top = Game.centerY - Game.barHeight - this.height / 2;
        // In touch mode close becomes a corner icon; otherwise a toggle soft button (id 10)
        // toggles the highlighted slot through onCommand.
        if (Game.touchMode) {
            this.closeButton.setTarget(this.left + this.width - 12,
                             this.top + 10, Resources.closeIcon, "");
            this.buttons.add(this.closeButton);
        } else {
            this.leftButton = new Widget(Codes.toggleLabel, 10);
            this.rightButton = this.closeButton;
        }
    }

    // Places the buttons in rows of two at the bottom of the box; a third button is centred below.
    private void layoutButtons(int yShift) {
        // Focus returns to the first button on every layout.
        this.focusedButton = 0;
        if (this.buttons.size() > 0) {
            int count = this.buttons.size();
            // One button is centred; with more, two columns are centred around the middle of the
            // box with a 10-pixel gap. With left 20, width 200 and defaultWidth 60, startX is 20 +
            // 100 - 5 - 30 = 85 and the second column is 85 + 70 = 155.
            if (count == 1) {
                this.buttonStartX = this.left + this.width / 2;
                this.buttonSpacing = 0;
            } else {
                this.buttonSpacing = 10;
                this.buttonStartX = (this.left + this.width / 2 - this.buttonSpacing / 2
                          - Widget.defaultWidth / 2);
            }
            // Rows start (count - 1) / 2 rows above the bottom row and step down by defaultHeight
            // + 5. With top 100, height 97, defaultHeight 20 and two plain buttons, both sit at
            // 100 + 97 - 20 + 7 = 184; with three, the first row moves up 25 to 159 and the third
            // button sits at 184.
            for (int i = 0; i < count; i++) {
                Widget widget = (Widget) this.buttons.get(i);
                widget.selected = false;
                // The third of exactly three buttons takes the centre of the box on the second
                // row; any other button uses the column formula, i % 2 for its column and i / 2
                // for its row.
                if (count == 3 && i == 2)
                    widget.setTarget(this.left + this.width / 2,
                            (this.top + this.height -
                             Widget.defaultHeight -
                             (count - 1) / 2 * (Widget.defaultHeight + 5) -
                             this.buttonOffset + 7
                             + i / 2 * (Widget.defaultHeight + 5) -
                             (this.raisedButtons ? 4 : 0) + yShift),
                            null, widget.text);
                else
                    widget.setTarget((this.buttonStartX + i % 2
                                      * (Widget.defaultWidth + this.buttonSpacing)),
                            (this.top + this.height -
                             Widget.defaultHeight -
                             (count - 1) / 2 * (Widget.defaultHeight + 5) -
                             this.buttonOffset + 7
                             + i / 2 * (Widget.defaultHeight + 5) -
                             (this.raisedButtons ? 4 : 0) + yShift),
                            null, widget.text);
                // Only the first button starts selected, matching focusedButton 0.
                if (i == 0)
                    widget.selected = true;
            }
        }
    }

    /**
     * Draws the panel and contents for the current mode, then every button in the list at its
     * stored position; a mode with no case draws only the buttons.
     */
    public final void render(ScaledGraphics graphics) {
        Game.resetClip(graphics);
        switch (this.mode) {
            case 0:
                ButtonBar.drawFramedPanel(graphics, this.left,
                             this.top, this.width, this.height,
                             12);
                // Lines are drawn 15 pixels apart starting 12 below the top, at the screen centre,
                // which is also the horizontal centre of the box.
                for (int i = 0; i < this.lines.length; i++)
                    this.font.drawString(graphics,
                             this.lines[i],
                                               Game.screenWidth / 2,
                                               this.top + 12 + i * 15,
                                               2);
                // The spinner sits below the last line, and tickCount modulo frameCount loops its
                // frames.
                if (this.waiting)
                    spinner.drawFrame(this.tickCount % spinner.frameCount,
                                     Game.centerX,
                                     this.top + 25 + this.lines.length * 15, 0, 3,
                                     graphics);
                break;
            case 1:
                ButtonBar.drawPanel(graphics, this.left,
                             this.top, this.width, this.height,
                             true, (byte) 0);
                // The badge behind the request title is 64 pixels wide: a plain box in simple
                // graphics, otherwise two 32-pixel copies of the same sprite region side by side.
                if (Game.simpleGraphics) {
                    BattleHud.fillBox(graphics,
                                      Game.centerX - 32, this.top + 11, 64,
                                      14, 2);
                } else {
                    for (int i = 0; i < 2; i++)
                        graphics.drawRegion(BattleHud.sprites[2], 0,
                                          0, 32, 14, 0,
                                          Game.centerX - 32 + (i << 5),
                                          this.top + 11, 0);
                }
                Drawing.bold.drawString(graphics, Codes.requestTitle,
                                       Game.centerX, this.top + 12, 2);
                Drawing.heading.drawString(graphics, this.title,
                                 this.left + 10, this.top + 27, 0);
                // The clip keeps the scrolled text between the 39-pixel header and the reserved
                // button rows, and the translate shifts the text up by the scroll position.
                graphics.setClip(this.left + 3, this.top + 39,
                                     this.width - 6,
                                     (this.height - 55
                                      - Widget.defaultHeight * this.buttonRows));
                graphics.translate(0, -this.scroller.y);
                for (int i = 0; i < this.lines.length; i++)
                    Drawing.small.drawString(graphics,
                                     this.lines[i],
                                     this.left + 11,
                                     this.top + 27 + (i + 1) * Game.lineHeight,
                                     0);
                break;
            case 2: {
                ButtonBar.drawTitledPanel(graphics, this.left, this.top, this.width, this.height, Codes.partyTitle);
                int rowY = this.top + Game.barHeight + 3;
                if (Hero.party != null) {
                    // The selection bar always shows when keys are used, and in touch mode only
                    // while highlightTimer runs after a tap.
                    if (!Game.touchMode || highlightTimer > 0) {
                        graphics.setColor(-4873075);
                        graphics.fillRect(this.left + 9, rowY - 2 + selectedIndex * this.rowHeight, this.width - 17, this.rowHeight - 1);
                    }
                    if (Hero.party != null) {
                        for (int i = 0; i < Hero.party.entries.size(); i++) {
                            ItemData member = (ItemData) Hero.party.entries.get(i);
                            // The member whose name equals the party name is drawn in coloured
                            // text; the others are drawn in bold.
                            if (member.name.compareTo(Hero.party.name) == 0) {
                                ButtonBar.drawColoredText(graphics,
                                        new StringBuffer(String.valueOf(member.name)).append(" ").append(Codes.levelPrefix).append(member.level)
                                        .toString(),
                                        this.left + 11,
                                        rowY, 0, (byte) 7, (byte) 0);
                            } else {
                                Drawing.bold.drawString(graphics,
                                                 new StringBuffer(String.valueOf(member.name)).append(" ").append(Codes.levelPrefix).append(member.level)
                                                 .toString(),
                                                 this.left + 11, rowY, 0);
                            }
                            // The player's own row copies live health from the player object
                            // before its bar is drawn.
                            if (member.name.compareTo(GameWorld.player.name) == 0) {
                                member.health = GameWorld.player.health;
                                member.maxHealth = GameWorld.player.maxHealth;
                            }
                            graphics.setColor(0);
                            graphics
                            .fillRect(this.left + 11,
                                     rowY + 14 - 2,
                                     42, 4);
                            graphics.setColor(-8714722);
                            graphics
                            .fillRect(this.left + 12,
                                     rowY + 15 - 2,
                                     40, 2);
                            // Bar width scales health to 40 pixels by integer division, so health
                            // 30 of 120 gives 10; maxHealth must not be zero.
                            graphics.setColor(-579511);
                            graphics
                            .fillRect(this.left + 12,
                                     rowY + 15 - 2,
                                     (40 * member.health / member.maxHealth), 2);
                            String place = "map";
                            // mapId indexes the map point names only when in range; otherwise the
                            // place shows as "map".
                            if (WorldMapScreen.pointNames != null && member.mapId < WorldMapScreen.pointNames.length)
                                place = WorldMapScreen.pointNames[member.mapId];
                            Drawing.regular
                            .drawString(graphics,
                                     new StringBuffer(String.valueOf(place)).append(" - ").append(Codes.channelPrefix).append(member.channel + 1)
                                     .toString(),
                                     this.left + 11,
                                     rowY + 20 - 4, 0);
                            rowY += this.rowHeight;
                            // Separators are drawn only between rows, not after the last one.
                            if (i < Hero.party.entries.size() - 1) {
                                graphics.setColor(ButtonBar.panelColors[4]);
                                graphics
                                .fillRect(this.left + 12, rowY - 3,
                                         this.width - 24, 1);
                            }
                        }
                    }
                } else {
                    Drawing.small
                    .drawString(graphics, Codes.noPartyText, this.left + this.width / 2,
                             rowY, 2);
                }
                // The base class render runs after the list, in this mode only.
                super.render(graphics);
                break;
            }
            case 4: {
                ButtonBar.drawTitledPanel(graphics, this.left, this.top, this.width, this.height, Codes.settingsTitle);
                int rowY = this.top + this.rowHeight + 11;
                // Text starts 30 pixels in from the left edge, or 20 in touch mode.
                int textX = this.left + 30 - (Game.touchMode ? 10 : 0);
                graphics.setColor(BattleHud.palette[0]);
                for (int i = 0; i < Codes.percentLabels.length; i++) {
                    Drawing.regular.drawString(graphics, Codes.percentLabels[i], textX, rowY, 0);
                    // Every row measures the first label with the small font, so the value boxes
                    // line up in one column whatever each label's length.
                    int labelWidth = Drawing.small.stringWidth(Codes.percentLabels[0]);
                    graphics.fillRect(textX + labelWidth, rowY - 3, 35, 18);
                    Drawing.regular.drawString(graphics,
                                     new StringBuffer("  ").append(percentSettings[i]).append("%").toString(),
                                     textX + 3 + labelWidth, rowY, 0);
                    rowY += this.rowHeight;
                }
                Drawing.regular.drawString(graphics, Codes.toggleLabels[toggleOption], textX, rowY, 0);
                if (!Game.touchMode) {
                    // The pointer arrow shifts by Game.frameCounter % 3, 0 to 2 pixels, and moves
                    // one row height per step of selectedIndex.
                    graphics.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4,
                                      textX - 4 + Game.frameCounter % 3,
                                      this.top + this.rowHeight + 17 + selectedIndex * this.rowHeight, 10);
                }
                Game.resetClip(graphics);
                drawButtons(graphics);
                break;
            }
            case 5:
                Tooltip.draw(graphics, this.left, this.top, this.width, this.height, this.arrowDirection, this.lines);
                break;
            case 6:
                ButtonBar.drawTitledPanel(graphics, this.left, this.top, this.width, this.height, this.header);
                // The clip leaves out the title bar and the strip at the bottom that holds the
                // button, and the text moves up by the scroll bar offset.
                graphics.setClip(this.left, this.top + Game.barHeight + 2, this.width,
                                     this.height - Game.barHeight - Widget.defaultHeight - 8);
                graphics.translate(0, -this.scrollBar.offset);
                for (int i = 0; i < this.lines.length; i++)
                    Drawing.regular.drawString(graphics,
                                     this.lines[i],
                                     this.left + 8,
                                     this.top + Game.barHeight + 2 + i * Game.lineHeight, 0);
                break;
            case 7: {
                ButtonBar.drawTitledPanel(graphics, this.left, this.top, this.width, this.height, Codes.settingsTitle);
                int rowY = this.top + this.rowHeight + 11;
                int textX = this.left + 30 - (Game.touchMode ? 10 : 0);
                graphics.setColor(BattleHud.palette[3]);
                for (int i = 0; i < Codes.choiceLabels.length;
                     i++) {
                    Drawing.bold.drawString(graphics,
                                     Codes.choiceLabels[i],
                                     textX, rowY, 0);
                    int labelWidth = (Drawing.bold.stringWidth(Codes.choiceLabels[i]));
                    // Each selector value is drawn as "< value >", looked up by its row's index in
                    // choiceIndices.
                    Drawing.regular.drawString(graphics,
                                     (new StringBuffer("< ").append(Codes.choiceValues[i][this.choiceIndices[i]]).append(" >").toString()),
                                     textX + 3 + labelWidth,
                                     rowY, 0);
                    rowY += this.rowHeight;
                }
                if (!Game.touchMode) {
                    graphics.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4,
                                      textX - 4 + Game.frameCounter % 3,
                                      this.top + this.rowHeight + 17 + selectedIndex * this.rowHeight, 10);
                }
                Game.resetClip(graphics);
                drawButtons(graphics);
                break;
            }
            case 8: {
                ButtonBar.drawTitledPanel(graphics, this.left, this.top, this.width, this.height, Codes.settingsTitle);
                // Icons sit one row below the title bar, with the first centred half a column in.
                int slotY = this.top + Game.barHeight + this.rowHeight;
                int slotX = this.left + this.slotWidth / 2;
                if (!Game.touchMode) {
                    graphics.setColor(-1054968);
                    // Without touch, a 24-pixel square marks the selected slot column.
                    graphics
                    .fillRect(slotX - 12 + selectedIndex * this.slotWidth,
                             slotY - 12, 24, 24);
                }
                for (int i = 0; i < slotCount; i++) {
                    ItemInfo iteminfo = ((ItemInfo)
                                         Quit.itemInfos.get
                                         (slots[i][2]));
                    // Each slot's item is looked up by the catalogue index in slots[i][2]. An index
                    // past the catalogue, or a null entry, makes render throw.
                    iteminfo.drawIcon(graphics,
                                         slotX, slotY, 3);
                    // A disabled slot gets an overlay drawn over its icon.
                    if (slots[i][1] == 0)
                        graphics
                        .drawRegion(ButtonBar.disabledOverlay, 0, 0, 20, 20, 0, slotX, slotY, 3);
                    slotX += this.slotWidth;
                }
                Game.resetClip(graphics);
                drawButtons(graphics);
                break;
            }
            case 9:
                ButtonBar.drawFramedPanel(graphics, this.left, this.top, this.width, this.height, 12);
                for (int i = 0; i < this.lines.length; i++) {
                    // In mode 9 the last line gets a space, the countdown and a closing mark
                    // appended; the other lines are drawn as they are.
                    if (i == this.lines.length - 1)
                        this.font.drawString(graphics,
                                         (new StringBuffer(String.valueOf(this.lines[i])).append(" ").append(this.countdown).append("'.").toString()),
                                         Game.screenWidth / 2,
                                         this.top + 12 + i * 15, 2);
                    else
                        this.font.drawString(graphics,
                                         this.lines[i],
                                         Game.screenWidth / 2,
                                         this.top + 12 + i * 15, 2);
                }
        }
        // The clip is reset here so the buttons are not cut by the text clips set in modes 1 and
        // 6.
        Game.resetClip(graphics);
        if (this.buttons != null) {
            for (int i = 0; i < this.buttons.size(); i++) {
                Widget widget = (Widget) this.buttons.get(i);
                widget.render(graphics, widget.x,
                                          widget.y);
            }
        }
    }

    /**
     * Per-frame update: advances the waiting timeout and the scroll bar, runs key and touch
     * handling, keeps the party layout in step with the live party, and runs the mode 9 countdown.
     */
    public final void onTick() {
        if (this.waiting) {
            this.tickCount++;
            // After 1200 onTick calls of waiting, the spinner gives way to a timeout message. If
            // the connection is up and a normal screen is showing, a plain alert appears.
            // Otherwise the user gets Back, plus Retry once a character has entered the game.
            if (this.tickCount > 1200) {
                if (NetworkClient.getInstance().isConnected() && Game.activeScreen != Game.startScreen && Game.activeScreen != Game.loadingScreen)
                    Game.showMessage(Codes.timeoutText);
                else {
                    ObjectList choices = new ObjectList();
                    // Retry carries id 0, handled by onCommand case 0; Back carries id 6, which
                    // activates the start screen.
                    if (BattleScreen.entered && Game.activeScreen != Game.startScreen)
                        choices.add(new
                                     Widget(Codes.retryLabel, 0));

                    choices.add(new Widget(Codes.backLabel, 6));

                    Game.showChoices(Codes.timeoutTitle,
                                     choices);
                }
            }
        }
        // Mode 6 updates its scroll bar each tick; modes 3 and 6 also step the scroller further
        // down.
        if (this.mode == 6)
            this.scrollBar.update();
        this.handleKeyInput();
        this.handleTouch();
        // If the party disappears while the box is open, the buttons shrink to close alone and the
        // method returns early, so highlightTimer stops counting down.
        if (this.mode == 2) {
            if (Hero.party == null) {
                this.buttons.clear();
                Widget widget = this.closeButton;
                if (Game.touchMode) {
                    widget.setTarget(this.left + this.width - 6,
                                             this.top + 4, Resources.closeIcon, "");
                    this.buttons.add(widget);
                } else {
                    this.rightButton = widget;
                }
                return;
            }
            if (Hero.party.entries.size() != listSize || listSize == -1) {
                listSize = Hero.party.entries.size();
                // The rebuild recomputes height and top with the same formulas as showParty and
                // leaves width and left as they were.
                this.height = this.rowHeight * listSize + baseHeight - 10 + Game.barHeight;
                this.top = (Game.centerY - Game.barHeight - this.height / 2
                          + (Game.touchMode ? Game.barHeight : 0));
                this.buttons.clear();
                Widget widget = new Widget(Codes.selectLabel, 4);
                this.partyButton = new Widget(Codes.leaveLabel, 8);
                if (GameWorld.player.name.compareTo(Hero.party.name) == 0)
                    this.partyButton.text = Codes.partyMenuTitle;
                Widget close = this.closeButton;
                if (Game.touchMode) {
                    this.buttons.add(this.partyButton);
                    layoutButtons(4);
                    close.setTarget(this.left + this.width - 12,
                                             this.top + 10, Resources.closeIcon, "");
                    this.buttons.add(close);
                } else {
                    this.buttons.add(this.partyButton);
                    this.buttons.add(widget);
                    layoutButtons(4);
                    this.rightButton = close;
                }
            }
            if (highlightTimer > 0)
                highlightTimer--;
        } else if (this.mode == 3 || this.mode == 6)
            this.scroller.stepBounded();
        else if (this.mode == 9) {
            // The check needs a difference of more than one whole second, so the first decrement
            // comes 2000 ms after lastTick; lastTick then moves only 1000 ms, so later decrements
            // come about once a second. With lastTick 0, it decrements at 2000, lastTick becomes
            // 1000, and the next comes at 3000.
            if ((Game.currentTime - this.lastTick) / 1000L > 1L) {
                this.lastTick += 1000L;
                this.countdown--;
                if (this.countdown <= 0)
                    this.closeButton.activate();
            }
        }
    }

    /**
     * Handles keys for the current mode first, then moves button focus with keys 4 and 6 and
     * activates the focused button with key 5, and finally calls the base class. Each key read
     * here is released right after use.
     */
    public final void handleKeyInput() {
        if (this.mode == 1) {
            // In mode 1 the scroller is stepped on every tick, and key 2 or 8 moves its target by
            // one line, held between 0 and maxY.
            this.scroller.stepBounded();
            if (Game.keyStates[2]) {
                this.scroller.targetY -= Game.lineHeight;
                if (this.scroller.targetY < 0)
                    this.scroller.targetY = 0;
                Game.releaseKey(2);
            } else if (Game.keyStates[8]) {
                this.scroller.targetY += Game.lineHeight;
                if (this.scroller.targetY > this.scroller.maxY)
                    this.scroller.targetY = this.scroller.maxY;
                Game.releaseKey(8);
            }
        } else if (this.mode == 2) {
            if (Hero.party != null) {
                if (Game.keyStates[2]) {
                    selectedIndex--;
                    Game.releaseKey(2);
                } else if (Game.keyStates[8]) {
                    selectedIndex++;
                    Game.releaseKey(8);
                }
                // The index goes through ButtonBar.clamp with the last valid party index.
                selectedIndex = ButtonBar.clamp(selectedIndex,
                                                     (Hero.party.entries.size()
                                                      - 1),
                                                     true);
            } else
                leftButton = null;
        } else if (this.mode == 6) {
            if (Game.keyStates[2]) {
                this.scrollBar.target -= Game.lineHeight;
                Game.releaseKey(2);
            } else if (Game.keyStates[8]) {
                this.scrollBar.target += Game.lineHeight;
                Game.releaseKey(8);
            }
            // The target is held between 0 and maxTarget on every tick, even when no key is
            // pressed.
            if (this.scrollBar.target > this.scrollBar.maxTarget)
                this.scrollBar.target = this.scrollBar.maxTarget;
            if (this.scrollBar.target < 0)
                this.scrollBar.target = 0;
        } else if (this.mode == 4) {
            if (Game.keyStates[2]) {
                selectedIndex--;
                Game.releaseKey(2);
            } else if (Game.keyStates[8]) {
                selectedIndex++;
                Game.releaseKey(8);
            }
            selectedIndex = ButtonBar.clamp(selectedIndex, 2, true);
            // In mode 4, keys 4 and 6 change the highlighted setting and are released here, before
            // the button focus code below reads the same keys.
            if (Game.keyStates[4]) {
                switch (selectedIndex) {
                    case 0:
                        // Percent values step by 10 and stop at 10 and 90; the toggle row goes to
                        // 0 on key 4 and to 1 on key 6.
                        if (percentSettings[0] > 10)
                            percentSettings[0] -= 10;
                        break;
                    case 1:
                        if (percentSettings[1] > 10)
                            percentSettings[1] -= 10;
                        break;
                    case 2:
                        if (toggleOption == 1)
                            toggleOption = 0;
                        break;
                }
                Game.releaseKey(4);
            } else if (Game.keyStates[6]) {
                switch (selectedIndex) {
                    case 0:
                        if (percentSettings[0] < 90)
                            percentSettings[0] += 10;
                        break;
                    case 1:
                        if (percentSettings[1] < 90)
                            percentSettings[1] += 10;
                        break;
                    case 2:
                        if (toggleOption == 0)
                            toggleOption = 1;
                        break;
                }
                Game.releaseKey(6);
            }
        } else if (this.mode == 7) {
            if (Game.keyStates[2]) {
                selectedIndex--;
                Game.releaseKey(2);
            } else if (Game.keyStates[8]) {
                selectedIndex++;
                Game.releaseKey(8);
            }
            selectedIndex = ButtonBar.clamp(selectedIndex, 2, true);
            if (Game.keyStates[4]) {
                // Selector values wrap: key 4 on the first value goes to the last, and key 6 on
                // the last goes to the first. With 3 values, key 4 on index 0 gives 2.
                if (this.choiceIndices[selectedIndex] == 0)
                    this.choiceIndices[selectedIndex] = ((byte)
                                              (Codes.choiceValues[selectedIndex].length
                                               - 1));
                else
                    this.choiceIndices[selectedIndex]--;
                Game.releaseKey(4);
            } else if (Game.keyStates[6]) {
                if (this.choiceIndices[selectedIndex] == ((byte)
                                              (Codes.choiceValues[selectedIndex].length
                                               - 1)))
                    this.choiceIndices[selectedIndex] = 0;
                else
                    this.choiceIndices[selectedIndex]++;
                Game.releaseKey(6);
            }
        } else if (this.mode == 8) {
            // In the slot box, keys 4 and 6 move between columns, clamped against slotCount - 1.
            if (Game.keyStates[4]) {
                selectedIndex--;
                Game.releaseKey(4);
            } else if (Game.keyStates[6]) {
                selectedIndex++;
                Game.releaseKey(6);
            }
            selectedIndex = ButtonBar.clamp(selectedIndex, slotCount - 1, true);
        }
        if (this.buttons != null) {
            int count = this.buttons.size();
            // Focus moves only without touch, and ButtonBar.clamp gets false here, unlike the list
            // indices above.
            if (!Game.touchMode && count > 0) {
                int previous = this.focusedButton;
                if (Game.keyStates[4]) {
                    this.focusedButton--;
                    Game.releaseKey(4);
                } else if (Game.keyStates[6]) {
                    this.focusedButton++;
                    Game.releaseKey(6);
                }
                this.focusedButton = ButtonBar.clamp(this.focusedButton, count - 1, false);
                // For request type 2, focus that lands on the close button goes back to the first
                // button.
                if (this.requestType == 2) {
                    Widget widget = ((Widget) this.buttons.get(this.focusedButton));
                    if (widget == this.closeButton)
                        this.focusedButton = 0;
                }
                // Selected flags are rewritten only when focus changed, so the flags set by
                // layoutButtons stay until a key moves focus.
                if (previous != this.focusedButton) {
                    for (int i = 0; i < count; i++) {
                        Widget widget = ((Widget) this.buttons.get(i));
                        if (i == this.focusedButton)
                            widget.selected = true;
                        else
                            widget.selected = false;
                    }
                }
            }
        }
        if (Game.keyStates[5]) {
            Game.releaseKey(5);
            // The bound check stops a focus index left from a longer list from reading past the
            // current one.
            if (this.buttons != null && this.focusedButton < this.buttons.size()) {
                Widget widget = ((Widget) this.buttons.get(this.focusedButton));
                widget.activate();
            }
        }
        super.handleKeyInput();
    }

    /**
     * Maps a tap to the row, value or slot under it for the current mode, then refreshes the hover
     * state of every button. Each handled tap clears Game.pointerPressed.
     */
    public final void handleTouch() {
        if (this.mode == 2) {
            if (Hero.party != null) {
                if (Game.isPointerIn(this.left,
                        this.top + Game.barHeight, this.width, this.height - Game.barHeight)) {
                    // Rows start one bar height below the top; with top 50, barHeight 20,
                    // rowHeight 25 and pointerY 120 the row is (120 - 70) / 25 = 2.
                    int row = ((Game.pointerY - (this.top + Game.barHeight)) / this.rowHeight);
                    if (row >= 0 && row <= Hero.party.entries.size() - 1) {
                        selectedIndex = row;
                        selectedIndex = ButtonBar.clamp(selectedIndex,
                                (Hero.party.entries.size()
                                                              - 1),
                                false);
                        highlightTimer = 3;
                        // A tap opens the member popup at once; tapping the player's own row opens
                        // nothing.
                        openMemberMenu();
                        Game.pointerPressed = false;
                    }
                }
            }
        } else if (this.mode == 4) {
            int rowY = this.top + this.rowHeight + 11;
            // Hit boxes sit over the value boxes that render draws, measured the same way from the
            // first label.
            int valueX = this.left + 30 - (Game.touchMode ? 10 : 0) + Drawing.small.stringWidth(Codes.percentLabels[0]);
            if (Game.wasClickedIn(valueX, rowY - 5, 40, 20)) {
                // Taps step the value up and wrap from 90 to 10, so 80 becomes 90 and 90 becomes
                // 10.
                if (percentSettings[0] < 90)
                    percentSettings[0] += 10;
                else
                    percentSettings[0] = 10;
                Game.pointerPressed = false;
            } else if (Game.wasClickedIn(valueX,
                               rowY + this.rowHeight - 5,
                               40, 20)) {
                if (percentSettings[1] < 90)
                    percentSettings[1] += 10;
                else
                    percentSettings[1] = 10;
                Game.pointerPressed = false;
            } else if (Game.wasClickedIn((this.left + 30
                                   - (Game.touchMode ? 10 : 0)),
                                  rowY + (this.rowHeight << 1),
                                  120, 20)) {
                // A tap on the third row, in a box 120 pixels wide, flips toggleOption between 0
                // and 1.
                if (toggleOption == 0)
                    toggleOption = 1;
                else
                    toggleOption = 0;
                Game.pointerPressed = false;
            }
        } else if (this.mode == 7) {
            int rowY = this.top + this.rowHeight + 11;
            int rowX = this.left;
            // Each selector row spans the full width of the box, and a tap steps its value
            // forward, wrapping from the last value to the first.
            if (Game.wasClickedIn(rowX, rowY - 4, this.width, 20)) {
                if (this.choiceIndices[0] == ((byte)
                                  (Codes.choiceValues[0].length - 1)))
                    this.choiceIndices[0] = 0;
                else
                    this.choiceIndices[0]++;
                Game.pointerPressed = false;
            } else if (Game.wasClickedIn(rowX,
                               rowY + this.rowHeight - 4,
                               this.width, 20)) {
                if (this.choiceIndices[1] == ((byte)
                                  (Codes.choiceValues[1].length - 1)))
                    this.choiceIndices[1] = 0;
                else
                    this.choiceIndices[1]++;
                Game.pointerPressed = false;
            } else if (Game.wasClickedIn(rowX,
                               rowY + (this.rowHeight << 1),
                               this.width, 20)) {
                if (this.choiceIndices[2] == ((byte)
                                  (Codes.choiceValues[2].length - 1)))
                    this.choiceIndices[2] = 0;
                else
                    this.choiceIndices[2]++;
                Game.pointerPressed = false;
            }
        } else if (this.mode == 6)
            this.scrollBar.handleTouch();
        else if (this.mode == 8) {
            int slotY = this.top + Game.barHeight + this.rowHeight;
            int slotX = this.left + this.slotWidth / 2;
            for (int i = 0; i < slotCount; i++) {
                // Hit boxes are 40 by 40 pixels centred on each slot icon, and only the first
                // match is toggled.
                if (Game.wasClickedIn(slotX + (i * this.slotWidth) - 20, slotY - 20, 40, 40)) {
                    Game.pointerPressed = false;
                    toggleSlot(i);
                    break;
                }
            }
        } else if (this.mode == 5 && this.tipButton != null
                   && Game.wasClickedIn(0, 0, Game.screenWidth,
                             Game.screenHeight)) {
            // In the tip layout, any tap anywhere on the screen activates the tip's button.
            this.tipButton.activate();
            Game.pointerPressed = false;
        }
        if (this.buttons != null) {
            // updateHover runs for every button on every tick, whether or not there was a tap.
            for (int i = 0; i < this.buttons.size(); i++) {
                Widget widget = (Widget) this.buttons.get(i);
                widget.updateHover();
            }
        }
    }

    /**
     * Opens a popup of actions for the member at selectedIndex, unless that member is the player.
     * Info (id 9) and message (id 14) are always offered; when the player's name equals the party
     * name, an option with id 6 is added, which sends the member's name from onOwnerCommand.
     */
    private void openMemberMenu() {
        if (Hero.party == null)
            return;
        ItemData member = ((ItemData)
                             Hero.party.entries.get
                             (selectedIndex));
        if (member.name.compareTo(GameWorld.player.name) == 0)
            return;
        ObjectList options = new ObjectList();
        options.add(new
                       Widget(Codes.memberInfoLabel, 9, this));
        options.add(new
                       Widget(Codes.memberMessageLabel, 14, this));
        if (GameWorld.player.name.compareTo(Hero.party.name) == 0) {
            String label = member.name;
            // A label longer than seven characters is cut to seven plus "...".
            String shortName = label.length() > 7 ? new StringBuffer(String.valueOf(label.substring(0, 7))).append("...").toString() : label;
            options.add(new
                           Widget((new StringBuffer(String.valueOf(Codes.memberActionPrefix)).append(shortName).append(" ").append(Codes.leaveLabel)
                                   .toString()),
                                  6, this));
        }
        Game.popup
        .openSimple(options, 2,
                          member.name, false, null);
    }

    /**
     * Runs a button command by id. Cases that break fall through to closeDialog at the end, while
     * cases that return either close the dialog themselves or keep the box open.
     */
    public final void onCommand(int id, int arg) {
        Game.clearKeys();
        Game.clearPointer();
        switch (id) {
            case 0:
                // Retry from a timeout re-logs in with stored credentials once a character has
                // entered the game. Without stored credentials it just goes back to the start screen. From
                // the start or loading screen it only closes the dialog.
                if (Game.activeScreen != Game.startScreen && Game.activeScreen != Game.loadingScreen) {
                    if (BattleScreen.entered) {
                        Game.startScreen.activate();
                        byte[] credentials;
                        // Credentials are reloaded only when the stored login record exists; an
                        // exception while loading is ignored and the login is sent with whatever
                        // the fields hold.
                        if ((credentials = MathUtil.loadRecord("user_pass")) != null) {
                            try {
                                LoginScreen.loadCredentials();
                            } catch (Exception exception) {
                            }
                            Game.resetSession();
                            PacketSender.getInstance().sendLogin
                                    (LoginScreen.userField.getText(),
                                     LoginScreen.passField.getText(),
                                     AppInfo.VERSION,
                                     "0", "0", "0",
                                     BattleScreen.lastSelected,
                                     Sound.level);

                            GameWorld.player.clearDialogs();
                            // If map point names or item names are still missing, an empty packet
                            // of type 61 is also sent.
                            if (WorldMapScreen.pointNames == null || TaskListScreen.itemNames == null)
                                PacketSender.getInstance().sendEmpty
                                                        ((byte) 61);
                            closeDialog();
                            return;
                        }
                        Game.startScreen.activate();
                        break;
                    }
                    // Before a character has entered the game, Retry returns without closing
                    // anything.
                    return;
                }
                // This point is reached only from the start or loading screen, so the start screen
                // is activated only when the loading screen is showing.
                if (Game.activeScreen != Game.startScreen)
                    Game.startScreen.activate();
                closeDialog();
                return;
            case 1:
                closeDialog();
                return;
            case 2:
                // Accepting sends the level as a short, then the flag and type, and the box closes
                // at the end.
                PacketSender.getInstance().sendShortBytes
                                        ((short) this.level,
                                         this.requestFlag,
                                         (byte) this.requestType);
                break;
            case 4:
                openMemberMenu();
                return;
            case -1:
            case 7:
                closeDialog();
                return;
            case 3:
                Game.navigator.open(Game.navigator);
                break;
            case 5:
                // Confirming the settings box enables auto potions, resets slots 3 and 4 of the
                // active bank to NONE, and rebuilds both slot groups with the toggle as a boolean,
                // then saves and refreshes before closing.
                Hero.autoPotionEnabled = true;
                Hero.actionSlots[Hero.activeBank][4].state = ActionSlot.NONE;

                Hero.actionSlots[Hero.activeBank][3].state = ActionSlot.NONE;

                ShopItem.updateSlots((byte) 1,
                                              toggleOption != 0);
                ShopItem.updateSlots((byte) 0,
                                              toggleOption != 0);
                Settings.save();
                Quit.refresh();
                break;
            case 6:
                GameWorld.player.clearDialogs();
                Game.startScreen.activate();
                closeDialog();
                return;
            // For the party button, the party owner gets an id 6 option (only when a different
            // member is selected), leave, disband and party chat; anyone else gets leave and party
            // chat.
            case 8:
                if (Hero.party == null)
                    return;
                if (GameWorld.player.name.compareTo(Hero.party.name) == 0) {
                    if (Hero.party == null)
                        return;
                    ItemData member = ((ItemData)
                                         Hero.party.entries.get
                                         (this.selectedIndex));
                    ObjectList options = new ObjectList();
                    if (member.name.compareTo(GameWorld.player.name) != 0) {
                        String label = member.name;
                        // Same seven-character cut as in openMemberMenu.
                        String shortName = label.length() > 7 ? (new StringBuffer(String.valueOf(label.substring(0, 7))).append("...").toString()) : label;
                        // This label puts a space after the prefix, unlike the one built in
                        // openMemberMenu.
                        options.add(new Widget
                                        (new StringBuffer(String.valueOf(Codes.memberActionPrefix)).append(" ").append(shortName).append(" ").append(Codes.leaveLabel)
                                         .toString(),
                                         6, this));
                    }
                    options.add(new Widget
                                        (Codes.leaveLabel,
                                         8, this));
                    options.add(new Widget
                                        (Codes.disbandLabel,
                                         7, this));
                    options.add(new Widget
                                        (Codes.partyChatLabel, 15,
                                         this));
                    Game.popup
                    .openSimple(options, 2,
                                      Codes.partyMenuTitle, false, null);
                } else {
                    ObjectList options = new ObjectList();
                    options.add(new Widget
                                        (Codes.leaveLabel,
                                         8, this));
                    options.add(new Widget
                                        (Codes.partyChatLabel, 15,
                                         this));
                    Game.popup
                    .openSimple(options, 2,
                                      Codes.partyMenuTitle, false, null);
                }
                return;
            case 9:
                // The last value of the first selector is stored as -1; with four values, index 3
                // becomes -1 and index 1 stays 1. The other two selectors are stored as they are.
                byte choice = -1;
                if (this.choiceIndices[0] < ((byte)
                                 (Codes.choiceValues[0].length - 1)))
                    choice = this.choiceIndices[0];
                Hero.autoPickupRule = new SlotEntry(choice,
                                                       this.choiceIndices[1],
                                                       this.choiceIndices[2]);
                Settings.save();
                break;
            case 10:
                // Toggles the highlighted slot if it is in range and returns, so the slot box
                // stays open.
                if (selectedIndex >= 0 && selectedIndex < slotCount)
                    toggleSlot(selectedIndex);

                return;
        }
        closeDialog();
    }

    /**
     * Runs the commands whose ids come from the popups, confirm buttons and owned widgets built in
     * this class. Unlike onCommand, there is no closing step after the switch, so each case closes
     * what it needs itself.
     */
    public final void onOwnerCommand(int id, int arg) {
        Game.clearKeys();
        Game.clearPointer();
        switch (id) {
            case -1:
                closeDialog();
                break;
            case 2:
                if (Hero.party == null)
                    return;
                if (selectedIndex >= 0
                    && selectedIndex < Hero.party.entries.size()) {
                    ItemData member = ((ItemData)
                                         Hero.party.entries.get
                                         (selectedIndex));
                    // The confirm's Yes widget carries id 0 with this box as owner; leaving uses
                    // id 1 the same way.
                    Game.showConfirm(new StringBuffer(String.valueOf(Codes.removePrompt)).append(member.name).append("?").toString(),
                            new Widget(Codes.yesLabel, 0, this));
                }
                break;
            case 3:
                if (Hero.party == null)
                    return;
                if (selectedIndex >= 0
                    && selectedIndex < Hero.party.entries.size())
                    Game.showConfirm(Codes.leavePrompt,
                            new Widget(Codes.yesLabel, 1, this));
                break;
            case 6: {
                if (Hero.party == null)
                    return;
                ItemData member = ((ItemData)
                                     Hero.party.entries.get
                                     (selectedIndex));
                PacketSender.getInstance().sendOptionalString((byte) 3,
                        member.name);
                break;
            }
            case 15:
                // Opens a chat entry titled with the party title, then shows the composer.
                ChatRegistry.open(Codes.partyTitle, "", "",
                        (byte) 0, true);
                Game.showComposer();
                break;
            case 14: {
                if (Hero.party == null)
                    return;
                ItemData member = ((ItemData)
                                     Hero.party.entries.get
                                     (selectedIndex));
                // Opens a chat entry named after the selected member, then shows the composer.
                ChatRegistry.open(member.name, "", "",
                        (byte) 0, true);
                Game.showComposer();
                break;
            }
            case 10:
                if (this.quest == null)
                    return;
                Game.showConfirm(new StringBuffer(String.valueOf(Codes.questActionPrompt)).append(this.quest.name).toString(),
                    new Widget(Codes.questActionLabel, 11, this));
                break;
            case 9: {
                if (Hero.party == null)
                    return;
                ItemData member = ((ItemData)
                                     Hero.party.entries.get
                                     (selectedIndex));
                PacketSender.getInstance().sendByteString((byte) 0,
                        member.name);
                break;
            }
            case 11:
                if (this.quest == null)
                    return;
                // Sends the quest number, 0 if the quest is active or 1 if not, and 2, then
                // refreshes the task list layout.
                PacketSender.getInstance().sendShortBytes((short) this.quest.number,
                        (byte) (this.quest.active ? 0 : 1), (byte) 2);
                TaskListScreen.instance.updateLayout(true);
                // Two layers are closed unless the camera is at (9, 0), in which case both stay
                // open.
                if (!GameWorld.camera.isAt(9, 0)) {
                    closeDialog();
                    closeDialog();
                }
                break;
            case 12:
                if (this.url.length() > 0) {
                    String link = this.url;
                    try {
                        // The link request is made and the application then asks to be destroyed;
                        // if either call throws, the stack trace is printed and nothing more
                        // happens.
                        TemMidlet.instance.platformRequest(link);
                        TemMidlet.instance.notifyDestroyed();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }
                }
                break;
            case 7:
                // Closes first, then sends type 4 with an empty string; case 8 does the same with
                // type 5.
                closeDialog();
                PacketSender.getInstance().sendOptionalString((byte) 4,
                                                      "");
                break;
            case 8:
                closeDialog();
                PacketSender.getInstance().sendOptionalString((byte) 5,
                                                      "");
                break;
        }
    }
}
