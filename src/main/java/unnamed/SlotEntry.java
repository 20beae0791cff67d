package unnamed;

/**
 * Holds a tier, slot and count together with an active flag.
 */
public final class SlotEntry {
   byte tier;
   byte slot;
   byte count;
   public static byte TYPE_NONE = 0;
   public static byte TYPE_ONE = 1;
   public static byte TYPE_TWO = 2;
   public boolean active = false;

   /**
    * Argument order is tier, count, slot, which differs from the field order.
    */
   public SlotEntry(byte tier, byte count, byte slot) {
      this.tier = tier;
      this.slot = slot;
      this.count = count;
   }
}
