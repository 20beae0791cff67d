package unnamed;

/* forward stub, see README.txt */
public final class WorldMapScreen {
    public static String pointNames[] = null;
}
