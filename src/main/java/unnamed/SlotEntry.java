package unnamed;

/**
 * The auto-pickup rule (Hero.autoPickupRule): the least grade of equipment to pick up (-1 none), the
 * potions (0 all, 1 the first kind, 2 the second, 3 none), other items (0 yes), and whether the
 * rule is to be dropped at the world's next update.
 */
public final class SlotEntry {
   byte equipmentGrade;
   byte otherItems;
   byte potionKinds;
   public static byte POTIONS_ALL = 0;
   public static byte POTIONS_FIRST = 1;
   public static byte POTIONS_SECOND = 2;
   public boolean dropPending = false;

   /**
    * Argument order is equipmentGrade, potionKinds, otherItems, which differs from the field order.
    */
   public SlotEntry(byte equipmentGrade, byte potionKinds, byte otherItems) {
      this.equipmentGrade = equipmentGrade;
      this.otherItems = otherItems;
      this.potionKinds = potionKinds;
   }
}
