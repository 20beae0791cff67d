/*
 * Holds the seven part names that PartSprite builds resource paths from, and reset, which clears
 * the static instance and calls System.gc.
 */
package unnamed;

public final class PartRegistry {

  private static PartRegistry instance;
  // placeholder key
  private byte[] encodedData = new byte[]{80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82};
  public static final String[] PART_NAMES = {"leg", "body", "head", "hat", "eye", "hair", "wing"};

  public static void reset() {
    instance = null;
    System.gc();
  }
}
