package unnamed;

/* forward stub, see README.txt */
public final class ShopItem {
    public long primaryValue;
    public int secondaryValue;
    public static String formatDecimal(long value) { return String.valueOf(value); }
    public static void updateSlots(byte slotKind, boolean flag) { }
}
