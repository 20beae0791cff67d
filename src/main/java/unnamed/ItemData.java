package unnamed;

public final class ItemData
{	
	/**
	 * Both byte fields are narrowed by callers, so values outside -128..127 wrap.
	 */
	public byte slot;		// za oznaku slota
	public byte tier;
	/**
	 * Items start visible and unlocked unless changed after construction.
	 */
	public boolean visible = true;
	public int speed;
	public int cost;			// vrednost
	public short power;	// vrednost
	public String label;
	public int range;
	public int count;		// broj
	public boolean locked = false;
	
	/* Konstruktor */
	public ItemData(String label, short power, byte tier, byte slot)
	{
		this.slot = slot;
  	this.tier = tier;
  	this.label = label;
  	this.power = power;
	}
		
}
