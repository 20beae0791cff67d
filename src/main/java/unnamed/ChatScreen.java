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
            this.inputField.show();
        }
    }

    @Override
    public final void onResize(int resultCode, int value) {
        switch (resultCode) {
            case 1:
                if (this.inputField.getText().length() > 0) {
                    GameWorld.player.pendingChat = this.inputField.getText();
                    PacketSender.getInstance().sendMessage(this.inputField.getText());
                    this.inputField.setText("");
                }
                if (Game.compactMode) {
                    visible = false;
                }
                break;
            case 0:
                this.inputField.setText("");
                visible = false;
                if (!Game.compactMode) {
                    this.inputField.setEnabled(true);
                }
        }
    }

    protected ChatScreen() {
        this.inputField = new com.dorverio.knight.TextBox();
        this.inputField.active = false;
        this.inputField.setEnabled(true);
        this.inputField.x = Game.screenWidth - Widget.defaultHeight - this.inputField.width - 5;
        this.inputField.height = Game.screenHeight - 10;
        this.inputField.y = (Game.screenHeight - this.inputField.height) / 2;
        this.inputField.setFontSize(70);
        this.inputField.setStyle(Codes.chatText);
        if (!Game.compactMode) {
            this.leftButton = new Widget(Codes.closeText, 0);
            this.middleButton = new Widget(Codes.chatText, 1);
            this.rightButton = this.inputField.createButton();
        }
    }

    public final void setInputWidth(int width) {
        this.inputField.setWidth(width);
    }

    @Override
    public final void handleKeyInput() {
        this.inputField.handleKeyInput();
        super.handleKeyInput();
    }

    @Override
    public final void handleTouch() {
        this.inputField.handleTouch();
        super.handleTouch();
    }

    @Override
    public final void render(com.dorverio.knight.ScaledGraphics gfx) {
        super.render(gfx);
        this.inputField.render(gfx);
    }
}
