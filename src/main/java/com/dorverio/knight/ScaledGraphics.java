/*
 * Wraps a MIDP Graphics so callers draw in logical units: every coordinate and size is multiplied
 * by the shared static scale before the call is passed on, and getOffsetX/Y divide back. The
 * graphics field must be set before any drawing; Game.paint assigns it each frame.
 */
package com.dorverio.knight;

import javax.microedition.lcdui.Graphics;

public final class ScaledGraphics
{	public Graphics graphics;
	/**
	 * Shared by every instance, and Game also divides the canvas size and pointer positions by it,
	 * so it must be set before Game.init and must never be 0, or the divisions throw.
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
	public final void drawLine(int x1, int y1, int x2, int y2)
	{	
		x1 *= scale;
		y1 *= scale;
		x2 *= scale;
		y2 *= scale;
		
		// Thickens the line to scale pixels: step i draws copies shifted by i diagonally, to the
		// right and down. With scale 2, (1,1)-(5,1) becomes (2,2)-(10,2) plus (3,3)-(11,3),
		// (3,2)-(11,2) and (2,3)-(10,3).
		int i = 0;

	  while (i < scale)
	  {	
			this.graphics.drawLine(x1 + i, y1 + i, x2 + i, y2 + i);

			if (i > 0)
			{
				this.graphics.drawLine(x1 + i, y1, x2 + i, y2);
				this.graphics.drawLine(x1, y1 + i, x2, y2 + i);
			}
			
	    i++;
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
		
		// one outline per scale step
		for (int index = 0; index < scale; ++index)
		{
  		// Each pass insets the outline by one pixel per side, so the size shrinks by 2*index; with
  		// scale 2, drawRect(0,0,10,10) draws (0,0,20,20) and (1,1,18,18).
  		this.graphics.drawRect(x + index, y + index, width - (index << 1), height - (index << 1));
    }	
	}
	
	/* Iscrtavanje regiona */
	public final void drawRegion(Bitmap image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
	{	
		x *= scale;
		y *= scale;
		// The source rectangle is scaled too, so it is given in the same logical units as the
		// destination.
		srcX *= scale;
		srcY *= scale;
		width *= scale;
		height *= scale;
		
		this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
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
	
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{	
		x1 *= scale;
		y1 *= scale;
		x2 *= scale;
		y2 *= scale;
		x3 *= scale;
		y3 *= scale;
		
		this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);	
	}
	
	/* The translation, in logical coordinates */
	public final int getOffsetX()
	{
		// Integer division, so a translation that is not a multiple of scale rounds toward zero.
		return this.graphics.getTranslateX() / scale;		
	}
	
	// the vertical translation
	public final int getOffsetY()
	{
		return this.graphics.getTranslateY() / scale;
	}
	
	// sets the drawing area
	public final void setClip(int x, int y, int width, int height)
	{
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		
		this.graphics.setClip(x, y, width, height);	
	}
	
	// sets the colour
	public final void setColor(int color)
	{
		this.graphics.setColor(color);
	}
	
	// moves the origin
	public final void translate(int newCoordX, int newCoordY)
	{
		newCoordX *= ScaledGraphics.scale;
		newCoordY *= ScaledGraphics.scale;
		
		this.graphics.translate(newCoordX, newCoordY);
	}
}
