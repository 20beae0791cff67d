package unnamed;

/**
 * One target of an attack (outgoing target lists), or one hit result (incoming).
 */
public final class AttackOrder
{
	public short id;

	public byte kind;
	/** A hit result: the amount dealt and the hit points left to the unit hit. */
	public int amount, remaining;
	/** Extra effects of a hit and their values (SkillEffect.applyHitEffects). */
	public int[] hitType, hitParam;
	/** In a monster's target list: the unit it goes for. */
	public int targetId;
	public byte targetKind;
	/** The attack the monster answers with: skill id in targetId, mode in targetKind. */
	public AttackOrder source;

	/**
	 * amount, remaining, the hit arrays and source start at 0 or null until set.
	 */
	public AttackOrder(short id, byte kind)
	{
		this.id = id;
		this.kind = kind;
	}

	/**
	 * Sets the hit result only; the target fields are left as they are.
	 */
	public final void setOffset(int amount, int remaining)
	{
		this.amount = amount;
		this.remaining = remaining;
	}
}
