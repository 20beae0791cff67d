package com.dorverio.knight;

import javax.microedition.lcdui.Canvas;
import unnamed.Codes;
import unnamed.Game;
import unnamed.Widget;
import unnamed.WidgetAction;

/**
 * A text field drawn on the game canvas. Letters come typed, or by multi-tap on the keypad;
 * input mode 2 masks the text, mode 1 takes digits only. Its command deletes the last letter.
 */
public final class TextBox implements WidgetAction
{
	/**
	 * Multi-tap letters indexed by digit; each ends with the digit itself, so pressing 2 four
	 * times goes a, b, c, 2.
	 */
	private static final String[] KEY_LETTERS = { " 0", ".,@-_1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	/** Set when the phone's own text editor is used instead of this field. */
	public static boolean altInput;

	public int x, y, width, height, cursor;
	public String inputText = "";
	public boolean active;
	public Widget widget = new Widget(Codes.deleteLabel, this);
	private String label;
	private int inputMode;
	private int maxLength = 40;
	private int lastKey = -1;
	private int tapIndex;
	private long lastTap;

	public TextBox(int x, int y, int width)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = Drawing.regular.height() + 8;
	}

	public final String getText()
	{
		return this.inputText;
	}

	public final void setText(String text)
	{
		this.inputText = text;
		this.cursor = text.length();
	}

	public final void setLabel(String label)
	{
		this.label = label;
	}

	public final void setInputMode(int mode)
	{
		this.inputMode = mode;
	}

	public final boolean isFocused()
	{
		return this.active;
	}

	public final void setFocused(boolean focused)
	{
		this.active = focused;
		// Resets multi-tap so the next key starts a new letter, and clears typed mode (-2).
		this.lastKey = -1;
	}

	public final Widget getCommand()
	{
		return this.widget;
	}

	/** The command deletes the letter before the cursor. */
	public final void perform(Widget button)
	{
		// The cursor may sit past the end; it is clamped before the text is cut.
		this.cursor = Math.min(this.cursor, this.inputText.length());
		if (this.cursor > 0)
		{
			this.inputText = this.inputText.substring(0, this.cursor - 1) + this.inputText.substring(this.cursor);
			this.cursor--;
		}
		this.lastKey = -1;
	}

	public final void keyPressed(int keyCode)
	{
		if (!this.active)
			return;
		// screens may put the cursor past the end to mean "after the text"
		this.cursor = Math.min(this.cursor, this.inputText.length());
		// Both codes delete the letter before the cursor.
		if (keyCode == -8 || keyCode == 8)
		{
			perform(this.widget);
			return;
		}
		// lastKey -2 means characters arrive typed, so keypad digits skip multi-tap; in mode 1
		// digits fall through and are inserted as typed.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && this.inputMode != 1 && this.lastKey != -2)
		{
			String letters = KEY_LETTERS[keyCode - Canvas.KEY_NUM0];
			// The same key within a second replaces the letter before the cursor with the next one
			// on that key; cursor > 0 guards the cut.
			if (keyCode == this.lastKey && Game.currentTime - this.lastTap < 1000L && this.cursor > 0)
			{
				// Wraps round: on "abc2", index 3 goes back to 0.
				this.tapIndex = (this.tapIndex + 1) % letters.length();
				// A replacement keeps the length, so maxLength is not checked here.
				this.inputText = this.inputText.substring(0, this.cursor - 1) + letters.charAt(this.tapIndex) + this.inputText.substring(this.cursor);
			}
			else
			{
				this.tapIndex = 0;
				insert(letters.charAt(0));
			}
			this.lastKey = keyCode;
			this.lastTap = Game.currentTime;
			return;
		}
		// Codes below 32 are control keys and negative codes are game keys; neither is inserted.
		if (keyCode >= 32 && keyCode < 0xffff && (this.inputMode != 1 || Character.isDigit((char) keyCode)))
		{
			// a typed character: the keypad's digits are taken as typed from now on
			insert((char) keyCode);
			this.lastKey = -2;
		}
	}

	private void insert(char c)
	{
		// At maxLength further letters are dropped silently.
		if (this.inputText.length() >= this.maxLength)
			return;
		this.inputText = this.inputText.substring(0, this.cursor) + c + this.inputText.substring(this.cursor);
		this.cursor++;
	}

	/** Per frame: a multi-tap letter is taken once the key rests. */
	public final void update()
	{
		// After a second the next press of that key starts a new letter; typed mode (-2) is kept.
		if (this.lastKey >= 0 && Game.currentTime - this.lastTap >= 1000L)
			this.lastKey = -1;
	}

	/** A tap on the field focuses it; a tap elsewhere leaves it. */
	public final void handlePointer()
	{
		if (Game.pointerPressed)
			setFocused(Game.isPointerIn(this.x, this.y, this.width, this.height));
	}

	public final void draw(ScaledGraphics g)
	{
		if (this.label != null)
			Drawing.small.drawString(g, this.label, this.x, this.y - Drawing.small.height(), 0);
		g.setColor(this.active ? 0xfffdf9d8 : 0xffc09860);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(0xff481810);
		g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
		String shown = this.inputText;
		// One star per letter, so the cursor's position in the starred text matches the real one.
		if (this.inputMode == 2)
		{
			StringBuffer stars = new StringBuffer();
			for (int i = 0; i < shown.length(); i++)
				stars.append('*');
			shown = stars.toString();
		}
		Drawing.smallCompact.drawString(g, shown, this.x + 4, this.y + 4, 0);
		// The cursor blinks: shown 4 frames, hidden 4.
		if (this.active && Game.frameCounter / 4 % 2 == 0)
		{
			// Clamped so a cursor past the end sits after the last letter.
			int at = this.x + 4 + Drawing.smallCompact.stringWidth(shown.substring(0, Math.min(this.cursor, shown.length())));
			g.fillRect(at, this.y + 3, 1, this.height - 6);
		}
	}

	/** The height of one line of text in a field; a field is 8 taller. */
	public static int lineHeight()
	{
		return Drawing.regular.height();
	}

	public final void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	/** A field two buttons wide, placed by its owner afterwards. */
	public TextBox()
	{
		this(0, 0, Widget.defaultWidth << 1);
	}

	public final void setWidth(int width)
	{
		this.width = width;
	}
}
