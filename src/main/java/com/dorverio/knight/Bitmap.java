package com.dorverio.knight;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * An image of the game, loaded from the jar or from bytes.
 */
public final class Bitmap
{
	public Image image;

	public Bitmap()
	{
	}

	/** The image at a path in the jar, or null when there is none. */
	public static Bitmap load(String path)
	{
		// Any failure, whether a missing resource or undecodable data, yields null, so callers
		// must test the result.
		try
		{
			Bitmap bitmap = new Bitmap();
			bitmap.image = Image.createImage(path);
			return bitmap;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** A transparent image of the given size, for art the game has no file for. */
	public static Bitmap blank(int width, int height)
	{
		Bitmap bitmap = new Bitmap();
		// A zeroed ARGB buffer with alpha processing on is fully transparent; it needs width times
		// height pixels.
		bitmap.image = Image.createRGBImage(new int[width * height], width, height, true);
		return bitmap;
	}

	public static Bitmap fromBytes(byte[] data)
	{
		Bitmap bitmap = new Bitmap();
		bitmap.image = Image.createImage(data, 0, data.length);
		return bitmap;
	}

	public static DataInputStream openStream(String path)
	{
		InputStream in = Bitmap.class.getResourceAsStream(path);
		// Null when the resource is missing, rather than a stream that fails later.
		return in == null ? null : new DataInputStream(in);
	}

	public static int getWidth(Image image)
	{
		// In game units: the device width divided by the scale, so 96 at scale 2 gives 48.
		return image.getWidth() / ScaledGraphics.scale;
	}

	public static int getHeight(Image image)
	{
		return image.getHeight() / ScaledGraphics.scale;
	}
}
