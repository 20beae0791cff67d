package unnamed;

/** A monster template from the server's list (Monster2.templates); Monster2.spawnMonster builds the unit from it. */
public final class ItemTemplate
{
	/**
	 * Monster2.findTemplate matches on this. A later template with the same id replaces the
	 * earlier one.
	 */
	public int id;
	/** 0..10: picks the unit class (BattleSprite, Monster3 or Bomber). */
	public int category;
	/** The monster's name. */
	public String name;
	/** Hit points. */
	public int hitPoints;
	/** Sprite variant (BattleSprite's z). */
	public int spriteVariant;
}
