package unnamed;

import com.dorverio.knight.Bitmap;

/** One cached server image (ImageCache tables): the bitmap, its size once read, and its retry and age bookkeeping. */
public final class ImageEntry
{
	/** Null until the image is read from the record store or arrives from the server. */
	public Bitmap image;
	/**
	 * Zero until the image has been read.
	 */
	public short width;
	public short height;
	/** Draw requests while the image is missing; the request is sent again every 200. */
	public int missCount;
	/** Last use, in seconds; entries unused for 300 s are purged. */
	public int lastUsed;
}
