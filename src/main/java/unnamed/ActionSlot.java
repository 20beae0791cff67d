package unnamed;

/**
 * A slot of the action bar: a skill or an item bound to a key.
 */
public final class ActionSlot
{
	/** State of a slot holding an item (a potion); a slot holding a skill has state 0. */
	public static final byte STATE_READY = 1;
	/** State of an empty slot, or of one whose skill is not learned. */
	public static final byte NONE = -1;
	/**
	 * Slots start empty.
	 */
	public int state = NONE;
	/** The skill's catalogue id (its tier), or the item's id. */
	public short itemId;
	/** For an item, the potion kind it restores: 0 health, 1 energy. */
	public byte variant;

	public final void assign(int id, int state, byte variant)
	{
		// Cast to short: ids above 32767 wrap to negative values.
		this.itemId = (short) id;
		this.state = state;
		this.variant = variant;
	}
}
