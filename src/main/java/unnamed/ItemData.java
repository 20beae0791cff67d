/*
 * Holds an entry's name, level, map and channel, set at construction; position and health start at
 * zero, visible starts true and locked false.
 */
package unnamed;

public final class ItemData
{	
	public byte channel;
	public byte mapId;
	public boolean visible = true;
	public int health;
	public int x;
	public short level;
	public String name;
	public int maxHealth;
	public int y;
	public boolean locked = false;
	
	/* Konstruktor */
	public ItemData(String name, short level, byte mapId, byte channel)
	{
		this.channel = channel;
  	this.mapId = mapId;
  	this.name = name;
  	this.level = level;
	}
		
}
