/*
 * Singleton chat bar that either edits a single chat line or, while the chat log is the active
 * view, passes input to the shown chat tab's own line. field() and inLog() choose the target, so
 * key input, touch and drawing all follow the same choice. Command 1 sends, either by the tab with
 * the player's name or as the typed line, and command 0 clears and closes. The static visible flag
 * records whether the bar is open, and outside compact mode the bar carries close, chat and the
 * field's own command buttons.
 */
package unnamed;

public final class ChatScreen extends ButtonBar {

    public com.dorverio.knight.TextBox inputField;
    private static ChatScreen instance;
    public static boolean visible = false;

    public static ChatScreen getInstance() {
        // Created on the first call and reused afterwards.
        return (instance != null) ? instance : (instance = new ChatScreen());
    }

    public final void toggleVisible() {
        // Flips the shared flag and focuses the input only when it turns on.
        if (visible = !visible) {
            this.inputField.setFocused(true);
        }
    }

    @Override
    public final void onCommand(int kind, int variant) {
        switch (kind) {
            case 1:
                if (inLog()) {
                    // in the chat log the shown tab sends its own line
                    if (ChatRegistry.active != null) {
                        ChatRegistry.active.send(GameWorld.player.name);
                    }
                } else if (this.inputField.getText().length() > 0) {
                    GameWorld.player.pendingSpeech = this.inputField.getText();
                    PacketSender.getInstance().sendMessage(this.inputField.getText());
                    this.inputField.setText("");
                }
                // In compact mode the bar closes after each send.
                if (Game.compact) {
                    visible = false;
                }
                break;
            case 0:
                this.inputField.setText("");
                visible = false;
                // Clearing activeView also ends inLog, so later keys and drawing go back to
                // inputField.
                Game.activeView = null;
                if (!Game.compact) {
                    this.inputField.setFocused(true);
                }
        }
    }

    protected ChatScreen() {
        this.inputField = new com.dorverio.knight.TextBox();
        this.inputField.active = false;
        this.inputField.setFocused(true);
        // Right-aligned: screen width less one widget height, the field's own width and 5 pixels.
        this.inputField.x = Game.screenWidth - Widget.defaultHeight - this.inputField.width - 5;
        this.inputField.y = Game.margin + com.dorverio.knight.Drawing.small.height();
        this.inputField.setMaxLength(70);
        this.inputField.setLabel(Codes.chatLabel);
        // Buttons exist only outside compact mode; rightButton is the text box's own command and
        // is refreshed in handleKeyInput.
        if (!Game.compact) {
            this.leftButton = new Widget(Codes.closeLabel, 0);
            this.middleButton = new Widget(Codes.chatLabel, 1);
            this.rightButton = this.inputField.getCommand();
        }
    }

    public final void setInputWidth(int width) {
        this.inputField.setWidth(width);
    }

    @Override
    public final void handleKeyInput() {
        com.dorverio.knight.TextBox field = field();
        if (inLog()) {
            Game.chatView.update();
        }
        if (field != null) {
            field.update();
            // Replaced only when a right button exists, so compact mode stays without buttons.
            if (this.rightButton != null) {
                this.rightButton = field.getCommand();
            }
        }
        // ButtonBar's own key handling runs after the field has taken the keys and the right
        // command has been refreshed.
        super.handleKeyInput();
    }

    @Override
    public final void handleTouch() {
        if (field() != null) {
            field().handlePointer();
        }
        super.handleTouch();
    }

    @Override
    public final void render(com.dorverio.knight.ScaledGraphics g) {
        if (inLog()) {
            Game.chatView.render(g);
        } else {
            this.inputField.draw(g);
        }
        super.render(g);
    }

    /**
     * The field typed in: the shown tab's input line while the chat log is on screen (none in a
     * tab that only shows lines), else the chat input.
     */
    private com.dorverio.knight.TextBox field() {
        if (!inLog()) {
            return this.inputField;
        }
        return (ChatRegistry.active != null) ? ChatRegistry.active.inputField : null;
    }

    /** The chat log is on screen (a tab was opened to chat in). */
    private static boolean inLog() {
        return Game.activeView != null && Game.activeView == Game.chatView;
    }

    /** A key typed while chatting. */
    public final void keyPressed(int keyCode) {
        if (field() != null) {
            field().keyPressed(keyCode);
        }
    }

    /** Opens the chat input, empty. */
    public final void clear() {
        this.inputField.setText("");
        visible = true;
        this.inputField.setFocused(true);
    }

    /** Puts the text in the chat input. */
    public final void setText(String text) {
        this.inputField.setText(text);
    }
}
