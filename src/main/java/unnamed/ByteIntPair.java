package unnamed;

/**
 * Mutable pair of a byte value and an int count.
 */
public final class ByteIntPair {
  public byte value;
  
  public int count;
  
  public ByteIntPair(byte value, int count) {
    this.value = value;
    this.count = count;
  }
}
