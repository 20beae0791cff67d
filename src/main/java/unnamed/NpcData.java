package unnamed;

/**
 * The NPC data a creature may carry (Creature.npcData); nothing reads it yet.
 */
public final class NpcData
{
}
