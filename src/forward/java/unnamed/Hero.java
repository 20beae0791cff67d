package unnamed;

/* forward stub, see README.txt */
public final class Hero extends Creature {
  public static int activeBank = 0;
  public static boolean autoPotionEnabled = false;
  public static byte targetMode = 0;
  public static SlotEntry spawnRule;
  public static ActionSlot[][] actionSlots = new ActionSlot[2][];
  public static int[] unitLevels;
  public static EntryRegistry mapLayer;
  public ShopItem inspected;
  public long primaryCurrency, secondaryCurrency;
  public Hero(int id, byte kind, String name, int x, int y) { }
  public final void moveHorizontally() { }
  public final void reset2() { }
}
