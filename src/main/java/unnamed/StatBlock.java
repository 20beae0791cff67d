/*
 * Holds seven public int values as a plain mutable record with no behaviour.
 */
package unnamed;

public final class StatBlock {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
    public int sixth;
    public int seventh;
}
