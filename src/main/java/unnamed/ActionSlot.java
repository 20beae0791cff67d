package unnamed;

/**
 * A slot of the action bar: a skill or an item bound to a key.
 */
public final class ActionSlot
{
	public static byte NONE = 0;
	public byte state;
}
