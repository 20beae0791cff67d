package unnamed;

/* forward stub, see README.txt */
public final class ChatScreen {
    public static boolean visible = false;
    public static ChatScreen getInstance() { return null; }
    public final void onResize(int kind, int variant) { }
}
