package unnamed;

/**
 * A stat and its amount: the stat's id (an index into ShopItem's stat tables) and the amount.
 */
public final class ByteIntPair {
  public byte statId;
  
  public int amount;
  
  public ByteIntPair(byte statId, int amount) {
    this.statId = statId;
    this.amount = amount;
  }
}
