package unnamed;

/* forward stub, see README.txt */
public final class GameMenu {
    public static Widget colorItem;
    public static Widget soundItem;
    public static Widget vibrateItem;
}
