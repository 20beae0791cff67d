/*
 * Pairs a MIDP system font with one fixed colour and converts between device pixels and the game's
 * logical units: measurements are divided by ScaledGraphics.scale, and drawing multiplies
 * coordinates by it. The static fields are shared styles, and many of them name the same object as
 * another field. The wrap method breaks text into lines by measuring candidate lines with
 * stringWidth, using split for both line feeds and spaces.
 */
package com.dorverio.knight;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the game: a MIDP font in one colour. Anchors: 0 left, 1 right, 2 centred on x; y is
 * the top of the text.
 */
public final class Drawing
{
	/**
	 * These four system fonts are shared by every style below; each style only adds a colour to
	 * one of them.
	 */
	private static final Font SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font SMALL_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static final Font MEDIUM_BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static Drawing regular = new Drawing(MEDIUM, 0xffffff);
	public static Drawing bold = new Drawing(MEDIUM_BOLD, 0xffffff);
	public static Drawing small = new Drawing(SMALL, 0xffffff);
	public static Drawing labelFont = new Drawing(SMALL_BOLD, 0xffffff);
	public static Drawing shadowFont = new Drawing(SMALL_BOLD, 0x000000);
	public static Drawing font = new Drawing(SMALL, 0x331c34);
	public static Drawing heading = new Drawing(MEDIUM_BOLD, 0xf8b848);
	/**
	 * These names refer to the same object as regular, so they draw identically to it.
	 */
	public static Drawing systemFont = regular;
	public static Drawing bitmapFont = regular;
	public static Drawing smallFont = small;
	public static Drawing largeFont = regular;
	public static Drawing renderer = regular;
	public static Drawing labelMeasurer = labelFont;
	public static Drawing labelWrapper = regular;
	public static Drawing textWrapper = regular;
	public static Drawing primary = regular;
	public static Drawing secondary = new Drawing(SMALL, 0xf8f8a8);
	public static Drawing tertiary = small;

	/* the panel fonts, small and large, by colour */
	public static Drawing smallPlain = small;
	public static Drawing smallAccent = new Drawing(SMALL, 0xf8b848);
	public static Drawing smallHighlight = new Drawing(SMALL, 0x78f878);
	public static Drawing smallWarning = new Drawing(SMALL, 0xf85050);
	public static Drawing smallMuted = new Drawing(SMALL, 0xb0a890);
	public static Drawing smallBonus = new Drawing(SMALL, 0x70c0ff);
	public static Drawing smallRare = new Drawing(SMALL, 0xe070f0);
	public static Drawing smallCompact = new Drawing(SMALL, 0x000000);
	public static Drawing largePlain = regular;
	public static Drawing largeAccent = new Drawing(MEDIUM, 0xf8b848);
	public static Drawing largeHighlight = new Drawing(MEDIUM, 0x78f878);
	public static Drawing largeWarning = new Drawing(MEDIUM, 0xf85050);
	public static Drawing largeMuted = new Drawing(MEDIUM, 0xb0a890);
	public static Drawing largeBonus = new Drawing(MEDIUM, 0x70c0ff);
	public static Drawing largeCompact = new Drawing(MEDIUM, 0x000000);

	private final Font face;
	private final int color;

	public Drawing(Font face, int color)
	{
		this.face = face;
		this.color = color;
	}

	public final int stringWidth(String text)
	{
		// Integer division truncates, so a 25 pixel wide string at scale 2 measures 12.
		return this.face.stringWidth(text) / ScaledGraphics.scale;
	}

	public final int height()
	{
		return this.face.getHeight() / ScaledGraphics.scale;
	}

	public final void drawString(ScaledGraphics g, String text, int x, int y, int anchor)
	{
		// A null text draws nothing instead of reaching the MIDP call.
		if (text == null)
			return;
		// Any anchor other than 0 or 1 centres the text on x.
		int align = anchor == 1 ? Graphics.RIGHT : anchor == 0 ? Graphics.LEFT : Graphics.HCENTER;
		g.graphics.setFont(this.face);
		g.graphics.setColor(this.color);
		// TOP makes y the top of the text, as the class comment states.
		g.graphics.drawString(text, x * ScaledGraphics.scale, y * ScaledGraphics.scale, Graphics.TOP | align);
	}

	/** The text in this font over a black copy one pixel down and right. */
	public final void drawShadowText(ScaledGraphics g, String text, int x, int y, int anchor)
	{
		// The black copy is drawn first so that the coloured text lands on top of it.
		shadowFont.drawString(g, text, x + 1, y + 1, anchor);
		drawString(g, text, x, y, anchor);
	}

	/** Breaks the text into lines no wider than width, at spaces and at line feeds. */
	public final String[] wrap(String text, int width)
	{
		java.util.Vector lines = new java.util.Vector();
		String[] paragraphs = split(text, "\n");
		for (int p = 0; p < paragraphs.length; p++)
		{
			String line = "";
			String[] words = split(paragraphs[p], " ");
			for (int w = 0; w < words.length; w++)
			{
				String next = line.length() == 0 ? words[w] : line + " " + words[w];
				// The length test keeps a word wider than width on a line of its own instead of
				// emitting an empty line before it.
				if (line.length() > 0 && stringWidth(next) > width)
				{
					lines.addElement(line);
					line = words[w];
				}
				else
				{
					line = next;
				}
			}
			// Every paragraph adds its last line, even an empty one, so "a\n\nb" wraps to three
			// lines, the middle one empty.
			lines.addElement(line);
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The parts of the text between the separators. */
	public static String[] split(String text, String separator)
	{
		java.util.Vector parts = new java.util.Vector();
		int start = 0;
		int at;
		while ((at = text.indexOf(separator, start)) >= 0)
		{
			// Adjacent separators give empty parts, so splitting "a  b" at " " gives "a", "", "b".
			parts.addElement(text.substring(start, at));
			start = at + separator.length();
		}
		// The rest after the last separator is always added, so text without a separator comes
		// back as a one-element array.
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Screen titles (character creation). */
	public static Drawing titleFont = heading;
}
