package unnamed;

/** One frame rectangle of an effect sheet, read from an /eff_<id> file (EffectSet). */
public final class EffectEntry
{
	public byte id;
	/**
	 * Java bytes are signed, so any value above 127 in the file reads as negative here.
	 */
	public byte srcX;
	public byte srcY;
	public byte width;
	public byte height;

	public EffectEntry(byte id, byte srcX, byte srcY, byte width, byte height)
	{
		this.id = id;
		this.srcX = srcX;
		this.srcY = srcY;
		this.width = width;
		this.height = height;
	}
}
