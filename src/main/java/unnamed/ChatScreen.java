package unnamed;

public final class ChatScreen extends ButtonBar {

    public com.dorverio.knight.TextBox inputField;
    private static ChatScreen instance;
    public static boolean visible = false;

    public static ChatScreen getInstance() {
        return (instance != null) ? instance : (instance = new ChatScreen());
    }

    public final void toggleVisible() {
        if (visible = !visible) {
            this.inputField.setFocused(true);
        }
    }

    @Override
    public final void onResize(int resultCode, int value) {
        switch (resultCode) {
            case 1:
                if (this.inputField.getText().length() > 0) {
                    GameWorld.player.pendingSpeech = this.inputField.getText();
                    PacketSender.getInstance().sendMessage(this.inputField.getText());
                    this.inputField.setText("");
                }
                if (Game.compact) {
                    visible = false;
                }
                break;
            case 0:
                this.inputField.setText("");
                visible = false;
                if (!Game.compact) {
                    this.inputField.setFocused(true);
                }
        }
    }

    protected ChatScreen() {
        this.inputField = new com.dorverio.knight.TextBox();
        this.inputField.active = false;
        this.inputField.setFocused(true);
        this.inputField.x = Game.screenWidth - Widget.defaultHeight - this.inputField.width - 5;
        this.inputField.height = Game.screenHeight - 10;
        this.inputField.y = (Game.screenHeight - this.inputField.height) / 2;
        this.inputField.setMaxLength(70);
        this.inputField.setLabel(Codes.chatLabel);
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
        this.inputField.update();
        super.handleKeyInput();
    }

    @Override
    public final void handleTouch() {
        this.inputField.handlePointer();
        super.handleTouch();
    }

    @Override
    public final void render(com.dorverio.knight.ScaledGraphics gfx) {
        super.render(gfx);
        this.inputField.draw(gfx);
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
