package unnamed;

/**
 * One target of an attack in the outgoing target lists (Hero builds them as TargetRef).
 */
public final class AttackOrder
{
	public short id;
}
