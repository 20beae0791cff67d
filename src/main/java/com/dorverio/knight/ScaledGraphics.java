package com.dorverio.knight;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps a Graphics so callers draw in logical units; graphics must be set before any call.
 */
public final class ScaledGraphics
{	public Graphics graphics;
	/**
	 * Shared by every instance; each drawing call multiplies logical coordinates by this, so it
	 * must stay at least 1 or the getOffset divisions fail.
	 */
	public static int scale = 1;	/* faktor skaliranja */		

	/**
         * Konstruktor 
         */
	public ScaledGraphics()
	{
	}
	
	/**
	Iscrtavanje slike
         */
	public final void drawImage(Bitmap bitmap, int x, int y, int anchor)
	{
		x *= scale;
		y *= scale;
		
		this.graphics.drawImage(bitmap.image, x, y, anchor);
	}
	
	/**
	Iscrtavanje linije
         */
	public final void drawLine(int x, int y, int upperLeftX, int upperLeftY) // x1, y1, x2, y2
	{	
		x *= scale;
		y *= scale;
		upperLeftX *= scale;
		upperLeftY *= scale;
		
		int i = 0;

	  // Draws scale parallel lines offset diagonally, plus horizontal and vertical offsets from
	  // the second pass on, to thicken the line. With scale 3, up to seven lines are drawn.
	  while (i < scale)
	  {	
			this.graphics.drawLine(x + i, y + i, upperLeftX + i, upperLeftY + i);

			if (i > 0)
			{
				this.graphics.drawLine(x + i, y, upperLeftX + i, upperLeftY);
				this.graphics.drawLine(x, y + i, upperLeftX, upperLeftY + i);
			}
			
	    i++;    // increment i to continue the loop
	  }
						
	}

	/**
	Iscrtavanje okvira
         */
	public final void drawRect(int x, int y, int width, int height)
	{
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		
		// pettlja
		for (int index = 0; index < scale; ++index)
		{
  		// Each pass insets the outline by one pixel on every side, so a scale of 3 gives a
  		// three-pixel border growing inward.
  		this.graphics.drawRect(x + index, y + index, width - (index << 1), height - (index << 1));
    }	
	}
	
	/* Iscrtavanje regiona */
	public final void drawRegion(Bitmap image, int x, int y, int width, int height, int transform, int upperLeftX, int upperLeftY, int anchor)
	{	
		upperLeftX *= scale;
		upperLeftY *= scale;
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		
		// Source region and destination are both scaled, so the bitmap image is expected to be
		// stored at the scaled size.
		this.graphics.drawRegion(image.image, x, y, width, height, transform, upperLeftX, upperLeftY, anchor);
	}
	
	/* Popunjavagne */
	public final void fillRect(int x, int y, int width, int height)
	{
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		
		this.graphics.fillRect(x, y, width, height);
	}
	
	public final void fillRoundRect(int upperLeftX, int upperLeftY, int width, int height, int arcWidth, int arcHeight)
	{
		upperLeftX *= scale;
		upperLeftY *= scale;
		width *= scale;
		height *= scale;
		arcWidth *= scale;
		arcHeight *= scale;
		
		this.graphics.fillRoundRect(upperLeftX, upperLeftY, width, height, arcWidth, arcHeight);
	}
	
	public final void fillTriangle(int x1, int y1, int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY)
	{	
		x1 *= scale;
		y1 *= scale;
		upperLeftX *= scale;
		upperLeftY *= scale;
		lowerRightX *= scale;
		lowerRightY *= scale;
		
		this.graphics.fillTriangle(x1, y1, upperLeftX, upperLeftY, lowerRightX, lowerRightY);	
	}
	
	/* Vracanje koordinata */
	public final int getOffsetX()
	{
		// Integer division truncates, so a translation that is not a multiple of scale loses its
		// remainder.
		return this.graphics.getTranslateX() / scale;		
	}
	
	// vraca vrednost
	public final int getOffsetY()
	{
		return this.graphics.getTranslateY() / scale;
	}
	
	// setuje oblast crtanja
	public final void setClip(int x, int y, int width, int height)
	{
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		
		this.graphics.setClip(x, y, width, height);	
	}
	
	// setuje boju
	public final void setColor(int color)
	{
		// Colour is not a coordinate and is passed through unscaled.
		this.graphics.setColor(color);
	}
	
	// pomera koordinatni pocetak
	public final void translate(int newCoordX, int newCoordY)
	{
		// Translations accumulate in device pixels, so getOffsetX returns the logical value only
		// while every translate goes through this method.
		newCoordX *= ScaledGraphics.scale;
		newCoordY *= ScaledGraphics.scale;
		
		this.graphics.translate(newCoordX, newCoordY);
	}
}
