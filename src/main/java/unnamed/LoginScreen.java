/*
 * Drives the sign-in and sign-up screen. It lays out a panel with a user-name and a password
 * TextBox and shows one of three views depending on mode: a welcome choice, a login form or a
 * registration form. Button and menu actions lead to login, registration, server choice and
 * graphics settings. On the first activation it restores the saved server index and, if
 * credentials were stored, logs in with them at once. The action numbers given to the widgets
 * match the cases of the three command switches. The two text fields are static, so sendLogin,
 * saveCredentials and loadCredentials act on the fields of the most recently constructed screen.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LoginScreen extends Screen {
    /**
     * Vertical shift used on screens under 240 pixels high; it is 10 while panelY is computed and
     * -15 afterwards.
     */
    private int topOffset = 0;
    /**
     * 0 shows only the welcome choice, 1 the login form and 2 the registration form; render,
     * onTick, handleTouch and updateLayout all switch on it.
     */
    public int mode = 0;
    private int spacing = 10;
    private int panelHeight;
    private int panelWidth;
    private int panelY;
    /**
     * True until the first activate; only that call restores the server choice and tries an
     * automatic login.
     */
    private static boolean firstRun = true;
    /**
     * Server choice, cycled through 0, 1 and 2 by the menu and kept as one byte in the
     * "local_server" record.
     */
    private static byte serverIndex = 0;
    public static TextBox userField;
    public static TextBox passField;
    private Widget loginButton;
    private Widget signInItem;
    private Widget signUpItem;
    private Widget menuButton;
    private Widget registerFormItem;
    private Widget exitItem;
    private Widget backToLoginItem;
    private Widget confirmRegisterItem;
    private Widget registerButton;
    private Widget forgotPasswordItem;
    private Widget lowGraphicsItem;
    public static byte currentScreenType = 1;
    public static Bitmap logo;
    /**
     * Registration notice wrapped to the panel width minus 20; it is drawn in mode 2 and counted
     * in the panel height.
     */
    private String[] infoLines;
    /**
     * Address typed into the IP prompt, trimmed; null until that prompt is confirmed.
     */
    public static String customServer = null;
    private DialogBox ipDialog;


    public LoginScreen() {
        if (Game.screenHeight < 240) {
            this.topOffset = 10;
        }
        // panelY starts 30 above the vertical centre and is pulled up so that at least 160 pixels
        // remain below it. With a screen 320 high and centerY 160 it stays at 130. A screen 200
        // high (topOffset 10, centerY 100) first gives 80, then 200 - 160 + 10 = 50.
        this.panelY = Game.centerY - 30 + this.topOffset;
        if (Game.screenHeight - this.panelY < 160) {
            this.panelY = Game.screenHeight - 160 + this.topOffset;
        }
        // In touch mode the panel is as wide as centerX, otherwise half the screen width; either
        // way it is at least 130, so a 176-wide screen gets 88 raised to 130.
        if (Game.touchMode) {
            this.panelWidth = Game.centerX;
            this.spacing = 10;
        } else {
            this.panelWidth = Game.screenWidth / 2;
        }
        if (this.panelWidth < 130) {
            this.panelWidth = 130;
        }
        // Both fields are inset 15 pixels from each panel edge. The user field sits one and a half
        // spacings below panelY (15 with spacing 10), and the password field a further spacing
        // plus the user field's height below that.
        userField = new TextBox(Game.centerX - this.panelWidth / 2 + 15, this.panelY + this.spacing + this.spacing / 2, this.panelWidth - 30);
        userField.setLabel(Codes.username);
        passField = new TextBox(Game.centerX - this.panelWidth / 2 + 15, this.panelY + (this.spacing << 1) + this.spacing / 2 + userField.height, this.panelWidth - 30);
        passField.setLabel(Codes.password);
        passField.setInputMode(2);
        // Keypad devices start typing in the user field straight away; on touch devices no field
        // has focus yet.
        if (!Game.touchMode) {
            userField.setFocused(true);
        }
        // The action numbers line up with the switches below. The soft buttons login 0, menu 1 and
        // register 2 match onCommand. Items built with this as owner (sign in 0, back to login 0,
        // sign up 1, register form 1, confirm register 2, exit -1) match onOwnerCommand. Forgot
        // password 2, change server 3, 6 and low graphics 7 match onMenuCommand.
        this.loginButton = new Widget(Codes.login, 0);
        this.signInItem = new Widget(Codes.signIn, 0, this);
        this.backToLoginItem = new Widget(Codes.backToLogin, 0, this);
        this.signUpItem = new Widget(Codes.signUp, 1, this);
        this.registerFormItem = new Widget(Codes.register, 1, this);
        new Widget(Codes.menuLabel, 0);
        this.exitItem = new Widget(new StringBuffer(String.valueOf(Codes.exit)).append(" Game").toString(), -1, this);
        this.menuButton = new Widget(Codes.menu, 1);
        this.confirmRegisterItem = new Widget(Codes.register, 2, this);
        this.registerButton = new Widget(Codes.register, 2);
        this.forgotPasswordItem = new Widget(Codes.forgotPassword, 2);
        new Widget(Codes.changeServer, 3);
        new Widget("ku Lam", 6);
        this.lowGraphicsItem = new Widget(Codes.lowGraphics, 7);
        // Small screens get a negative offset only after the field positions are fixed;
        // updateLayout sets it back to 10.
        if (Game.screenHeight < 240) {
            this.topOffset = -15;
        }
        // Wrapping needs the final panelWidth, and computePanel needs infoLines, so both run after
        // the width is settled.
        this.infoLines = Drawing.primary.wrap(Codes.registerInfo, this.panelWidth - 20);
        this.computePanel(false);
    }

    public final void activate() {
        super.activate();
        if (firstRun) {
            // The saved server index is the single byte written by onMenuCommand case 3; a read
            // failure leaves the current value.
            byte[] record = MathUtil.loadRecord("local_server");
            byte[] data;
            if (record != null && (data = MathUtil.loadRecord("local_server")) != null) {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    serverIndex = input.readByte();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // A stored user_pass record fills both fields from it, and a login is sent without
            // waiting for input.
            if (MathUtil.loadRecord("user_pass") != null) {
                try {
                    loadCredentials();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.mode = 1;
                Game.showLoading();
                sendLogin();
            } else {
                // With nothing stored, mode 0 hides the form and offers the sign-in and sign-up
                // items, whose actions 0 and 1 make onOwnerCommand switch to mode 1 or 2.
                this.mode = 0;
                ObjectList items = new ObjectList();
                items.add(this.signInItem);
                items.add(this.signUpItem);
                Game.showChoices(Codes.welcome, items);
            }
        } else {
            // Every later activation goes straight to the login form.
            this.mode = 1;
        }
        if (!Game.touchMode) {
            userField.setFocused(true);
        }
        passField.setFocused(false);
        TextBox.altInput = false;
        // Cleared after the checks so that only the first activation can log in automatically.
        firstRun = false;
        // Applies the soft buttons, focus and panel size for the mode chosen above.
        this.updateLayout();
    }

    /**
     * Connects, then sends the two field texts with AppInfo.VERSION and fixed values for the other
     * arguments. A second request of type 61 goes out only while WorldMapScreen.pointNames or
     * TaskListScreen.itemNames is still null.
     */
    private static void sendLogin() {
        Game.connect();
        PacketSender.getInstance().sendLogin(userField.getText(), passField.getText(), AppInfo.VERSION, "0", "0", "0", -1, (byte) -1);
        if (WorldMapScreen.pointNames == null || TaskListScreen.itemNames == null) {
            PacketSender.getInstance().sendEmpty((byte) 61);
        }
    }

    public final void onCommand(int action, int param) {
        switch (action) {
            case 0:
                // Login needs both fields non-empty; otherwise only a message is shown and nothing
                // is sent.
                if (userField.getText().length() != 0 && passField.getText().length() != 0) {
                    Game.showLoading();
                    sendLogin();
                    return;
                }
                Game.showMessage(Codes.enterCredentials);
                return;
            case 1:
                {
                    // The menu content depends on mode: the login form offers register, forgot
                    // password and the graphics toggle, and the registration form offers the way
                    // back to login.
                    ObjectList items = new ObjectList();
                    if (this.mode == 1) {
                        items.add(this.registerFormItem);
                        items.add(this.forgotPasswordItem);
                        // The label shows the change the item would make: with simpleGraphics on
                        // it gets the off prefix, otherwise the on prefix; onMenuCommand case 7
                        // flips the flag.
                        if (Game.simpleGraphics) {
                            this.lowGraphicsItem.text = new StringBuffer(String.valueOf(Codes.lowModeOffPrefix)).append(Codes.lowGraphics).toString();
                        } else {
                            this.lowGraphicsItem.text = new StringBuffer(String.valueOf(Codes.lowModeOnPrefix)).append(Codes.lowGraphics).toString();
                        }
                        items.add(this.lowGraphicsItem);
                    } else if (this.mode == 2) {
                        items.add(this.backToLoginItem);
                    }
                    // Exit is offered in every mode, mode 0 included.
                    items.add(this.exitItem);
                    Game.popup.openSimple(items, 2, Codes.menuTitle, false, null);
                    return;
                }
            case 2:
                {
                    // Registration checks run in order and stop at the first failure: empty user
                    // name, empty password, user name under 5 characters, then the phone or e-mail
                    // format.
                    if (userField.getText().equals("")) {
                        Game.showMessage(Codes.usernameEmpty);
                        return;
                    }
                    if (passField.getText().equals("")) {
                        Game.showMessage(Codes.passwordEmpty);
                        return;
                    }
                    if (userField.getText().length() < 5) {
                        Game.showMessage(Codes.usernameTooShort);
                        return;
                    }
                    String error = null;
                    boolean isPhone;
                    // A numeric user name is a phone number, anything else must look like an e-mail
                    try {
                        Long.parseLong(userField.getText());
                        // A phone number must have 8 to 12 characters and start with "0" or "84".
                        // "0912345678" passes, "12345678" fails on the prefix and "0123456" is too
                        // short. Long.parseLong also accepts a leading sign, so "-12345678" counts
                        // as numeric and then fails the prefix test.
                        if (userField.getText().length() < 8 || userField.getText().length() > 12
                                || !userField.getText().startsWith("0") && !userField.getText().startsWith("84")) {
                            error = Codes.invalidPhone;
                        }
                        isPhone = true;
                    } catch (Exception e) {
                        if (userField.getText().indexOf("@") == -1 || userField.getText().indexOf(".") == -1) {
                            error = Codes.invalidEmail;
                        }
                        isPhone = false;
                    }
                    if (error != null) {
                        Game.showMessage(error);
                        return;
                    }
                    // The confirm dialog repeats the user name, labelled as phone or e-mail, and
                    // the password. Confirming fires confirmRegisterItem, action 2 in
                    // onOwnerCommand.
                    Game.showConfirm(new StringBuffer(String.valueOf(Codes.confirmRegister)).append("\n").append(isPhone ? Codes.phoneLabel : Codes.emailLabel).append(userField.getText())
                            .append("\n").append(Codes.password).append(": ").append(passField.getText()).toString(), this.confirmRegisterItem);
                    break;
                }
            default:
                break;
        }
    }

    public final void onMenuCommand(int action, int param) {
        switch (action) {
            // Cases 0, 2 and 8 all open the same password-recovery page.
            case 0:
                Game.openLink(Codes.recoverPassword, "http://portal.example/matkhau");
                break;
            case 2:
                Game.openLink(Codes.recoverPassword, "http://portal.example/matkhau");
                break;
            case 3:
                {
                    // Cycles 0, 1, 2 and back to 0, and saves the new value at once so that the
                    // next first activate reads it.
                    if (++serverIndex > 2) {
                        serverIndex = 0;
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output = new DataOutputStream(bytes);
                    try {
                        output.writeByte(serverIndex);
                        MathUtil.saveRecord("local_server", bytes.toByteArray());
                        output.close();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 4:
                // The prompt's ok item carries action 5, where onOwnerCommand reads the typed text
                // through ipDialog.
                this.ipDialog = new DialogBox();
                this.ipDialog.showPrompt("Nh\u1eadp IP \u0111i ku", new Widget("ok", 5, this), false, "Lam");
                Game.activeMenu = this.ipDialog;
                break;
            case 6:
                Game.switchTo(Game.secondaryScreen);
                break;
            case 7:
                {
                    // Flips simpleGraphics and stores the new state as one byte, 1 for on and 0
                    // for off, under "isLowDevice"; a failed save still leaves the flag flipped.
                    int value = (Game.simpleGraphics = !Game.simpleGraphics) ? 1 : 0;
                    byte[] data = {(byte) value};
                    try {
                        MathUtil.saveRecord("isLowDevice", data);
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            case 8:
                Game.openLink(Codes.recoverPassword, "http://portal.example/matkhau");
                break;
            default:
                break;
        }
        // The base screen sees every action after the local handling.
        super.onMenuCommand(action, param);
    }

    public final void onOwnerCommand(int action, int param) {
        switch (action) {
            case -1:
                // Exit asks first; the confirm item's action 6 leads to AppInfo.exit.
                Game.showConfirm(Codes.exitConfirm, new Widget(Codes.exit, 6, this));
                break;
            case 0:
                // Sign in (0) and sign up (1) close the open choice or menu and rebuild the layout
                // for the new mode.
                this.mode = 1;
                Game.closeDialog();
                this.updateLayout();
                break;
            case 1:
                this.mode = 2;
                Game.closeDialog();
                this.updateLayout();
                break;
            case 2:
                // The loading indicator appears only when no connection is open yet; the
                // registration request carries the two field texts.
                if (!NetworkClient.getInstance().isConnected()) {
                    Game.showLoading();
                }
                Game.connect();
                PacketSender.getInstance().sendNamedPair(userField.getText(), passField.getText());
                Game.showMessage(Codes.registering);
                break;
            case 5:
                // Reads the prompt opened by onMenuCommand case 4, so it depends on ipDialog
                // having been set there.
                customServer = this.ipDialog.inputField.getText().trim();
                Game.closeDialog();
                break;
            case 6:
                AppInfo.exit();
                break;
            default:
                break;
        }
        super.onOwnerCommand(action, param);
    }

    public final void render(ScaledGraphics graphics) {
        Background.render(graphics);
        graphics.drawImage(logo, Game.centerX, Game.centerY - 75, 3);
        switch (this.mode) {
            case 1:
            case 2:
                // Modes 1 and 2 draw the panel and both fields; mode 0 draws only the background
                // and logo here.
                ButtonBar.drawPanel(graphics, Game.centerX - this.panelWidth / 2, this.panelY, this.panelWidth, this.panelHeight, true, (byte) 0);
                if (this.mode == 2) {
                    for (int i = 0; i < this.infoLines.length; i++) {
                        // Notice lines start below both fields at panelY + 2 × field height + 3
                        // spacings + 2, one lineHeight apart. With field height 20 and spacing 10,
                        // the first line is at panelY + 72.
                        Drawing.primary.drawString(graphics, this.infoLines[i], Game.centerX, this.panelY + (userField.height << 1) + this.spacing * 3 + 2 + i * Game.lineHeight, 2);
                    }
                }
                userField.draw(graphics);
                passField.draw(graphics);
                break;
            default:
                break;
        }
        // The clip is reset so the corner labels at the top right are drawn whatever clip the
        // panel drawing left.
        Game.resetClip(graphics);
        Drawing.secondary.drawString(graphics, "Beta test", Game.screenWidth - 2, 2, 1);
        Drawing.tertiary.drawString(graphics, new StringBuffer("version: ").append(AppInfo.VERSION).toString(), Game.screenWidth - 2, 12, 1);
        // The base screen is drawn last, on top of the form.
        super.render(graphics);
    }

    public final void onTick() {
        // The fields only update while the form is visible; the background animates in every mode.
        if (this.mode != 0) {
            userField.update();
            passField.update();
        }
        Background.update();
    }

    public final void handleKeyInput() {
        // Keys 8 and 2 move the focus between the two fields
        if (Game.keyStates[8]) {
            if (userField.isFocused()) {
                userField.setFocused(false);
                // In touch mode focus is only removed, never moved to the other field.
                if (!Game.touchMode) {
                    passField.setFocused(true);
                }
            } else if (passField.isFocused()) {
                if (!Game.touchMode) {
                    userField.setFocused(true);
                }
                passField.setFocused(false);
            }
            // Clearing the key state makes one press move the focus once.
            Game.clearKey(8);
        } else if (Game.keyStates[2]) {
            if (userField.isFocused()) {
                userField.setFocused(false);
                if (!Game.touchMode) {
                    passField.setFocused(true);
                }
            } else if (passField.isFocused()) {
                if (!Game.touchMode) {
                    userField.setFocused(true);
                }
                passField.setFocused(false);
            }
            Game.clearKey(2);
        }
        // On keypad devices the middle soft button becomes the focused field's own command, or
        // none when neither field has focus.
        if (!Game.touchMode) {
            if (userField.isFocused()) {
                this.middleButton = userField.getCommand();
            } else if (passField.isFocused()) {
                this.middleButton = passField.getCommand();
            } else {
                this.middleButton = null;
            }
        }
        super.handleKeyInput();
    }

    public final void handleTouch() {
        if (this.mode != 0) {
            userField.handlePointer();
            passField.handlePointer();
        }
        super.handleTouch();
    }

    public final void onKey(int keyCode) {
        // Keys go to whichever field has focus; with neither focused they only reach the base
        // screen.
        if (userField.isFocused()) {
            userField.keyPressed(keyCode);
        } else if (passField.isFocused()) {
            passField.keyPressed(keyCode);
        }
        super.onKey(keyCode);
    }

    /**
     * Writes both texts with writeUTF, user name first, into the "user_pass" record that activate
     * checks for; any exception is swallowed.
     */
    public static void saveCredentials() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeUTF(userField.getText());
            output.writeUTF(passField.getText());
            MathUtil.saveRecord("user_pass", bytes.toByteArray());
            output.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads the two strings in the order saveCredentials wrote them. A missing record changes
     * nothing. A short or corrupt one throws IOException, possibly after the user field is already
     * set, and activate catches it.
     */
    public static void loadCredentials() throws IOException {
        byte[] data = MathUtil.loadRecord("user_pass");
        if (data == null) {
            return;
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        userField.setText(input.readUTF());
        passField.setText(input.readUTF());
    }

    /**
     * Mode 0 removes focus from both fields. Modes 1 and 2 put the menu on the left soft button
     * and login or register on the right. They size the panel, counting the notice only in mode 2,
     * and give the user field focus on keypad devices.
     */
    public final void updateLayout() {
        switch (this.mode) {
            case 0:
                if (Game.screenHeight < 240) {
                    this.topOffset = 10;
                }
                userField.setFocused(false);
                passField.setFocused(false);
                break;
            case 1:
                if (!Game.touchMode) {
                    userField.setFocused(true);
                    passField.setFocused(false);
                }
                this.leftButton = this.menuButton;
                this.rightButton = this.loginButton;
                this.computePanel(false);
                if (Game.screenHeight < 240) {
                    this.topOffset = 10;
                    return;
                }
                break;
            case 2:
                if (Game.screenHeight < 240) {
                    this.topOffset = 10;
                }
                if (!Game.touchMode) {
                    userField.setFocused(true);
                    passField.setFocused(false);
                }
                this.leftButton = this.menuButton;
                this.rightButton = this.registerButton;
                this.computePanel(true);
                return;
            default:
                break;
        }
    }

    private void computePanel(boolean showInfo) {
        // Height is two field heights plus four spacings, one button row (defaultHeight + 3) more
        // on touch devices, and one lineHeight per notice line when showInfo is set. Field height
        // 20, spacing 10 and defaultHeight 30 give 80, or 113 on touch.
        this.panelHeight = (userField.height << 1) + (this.spacing << 2);
        if (Game.touchMode) {
            this.panelHeight += Widget.defaultHeight + 3;
        }
        if (showInfo) {
            this.panelHeight += this.infoLines.length * Game.lineHeight;
        }
        if (Game.touchMode) {
            // Place the touch button at the bottom of the panel, kept on screen
            int buttonY;
            // The button centre sits half a button plus one spacing above the panel bottom, and
            // moves up only if its lower edge would pass the screen bottom. panelY 130 with height
            // 113 gives 218, whose edge at 233 fits a screen 320 high.
            if ((buttonY = this.panelY + this.panelHeight - Widget.defaultHeight / 2 - this.spacing) + Widget.defaultHeight / 2 > Game.screenHeight) {
                buttonY = Game.screenHeight - Widget.defaultHeight / 2;
            }
            // Login and register share one spot; updateLayout puts only one of them on the right
            // soft button per mode.
            this.loginButton.setTarget(Game.centerX, buttonY, null, this.loginButton.text);
            this.registerButton.setTarget(Game.centerX, buttonY, null, this.registerButton.text);
            // The menu becomes an icon centred 20 pixels from the left and bottom edges.
            this.menuButton.setTarget(20, Game.screenHeight - 20, Resources.menuIcon, "");
        }
    }
}
