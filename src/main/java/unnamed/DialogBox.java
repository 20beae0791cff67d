/*
 * Shows a bottom-centred modal panel in one of three modes: a free-text prompt, a list of labelled
 * text fields, or a quantity field with a live total. Each show method clears the three buttons,
 * sizes the panel from its wrapped text, creates the text boxes and lays out the buttons for touch
 * or key control. onTick, handleKeyInput, handleTouch and onKeyPressed pass work to the boxes of
 * the current mode before calling the base class. In onCommand, code -1 closes the dialog, and
 * code 0 sends the list field texts with actionId, so it needs showOptions to have run first.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

public final class DialogBox extends Widget2
{
	/**
	 * Used by the prompt and quantity modes, and null until one of them has run.
	 */
	public TextBox inputField;
	
	private Widget closeButton;
	
	/**
	 * One box per label, created by showOptions.
	 */
	private TextBox[] options;
	
	/**
	 * These flags decide which boxes are drawn, updated and given keys; the prompt mode has both
	 * flags false.
	 */
	private boolean listMode = false, numericMode = false;
	
	/**
	 * The per-unit factor that the typed quantity is multiplied by for the shown total.
	 */
	private int multiplier;
	
	private String title, itemName, suffix;
	
	/**
	 * Sent together with the field texts when code 0 arrives.
	 */
	private short actionId = 0;
	
	/**
	 * Static, so every instance shares them. The constructor sets bottomMargin to 15, and sets
	 * topMargin to a button height plus 5 only in touch mode.
	 */
	private static int topMargin = 0, bottomMargin = 0;
		
	private Drawing wrapper = Drawing.regular;
	
	/**
	 * The last text seen in the quantity field; onTick compares against it to notice edits.
	 */
	private String initialValue;

	public DialogBox()
	{
		// Code -1 takes this button to onCommand's close case.
		closeButton = new Widget(Codes.closeLabel, -1);
		
		bottomMargin = 15;
		
		if (Game.touchMode)
		{
			topMargin = Widget.defaultHeight + 5;
		}
	}

	/**
	 * Code -1 clears activeDialog if one is set, and otherwise clears activeMenu, never both. The
	 * base handler runs for every code.
	 */
	public final void onCommand(int kind, int variant)
	{
		switch (kind)
		{
		case -1:
			if (Game.activeDialog != null)
			{
				Game.activeDialog = null;
				break;
			}
			Game.activeMenu = null;
			break;
		case 0:
			int i = 0;
			// Each slot starts as an empty string and takes the box's text only when that text is
			// non-empty.
			String[] texts = new String[this.options.length];
			while (i < texts.length)
			{
				texts[i] = "";
				if (this.options[i].getText().length() > 0)
				{
					texts[i] = this.options[i].getText();
				}
				i++;
			}
			PacketSender.getInstance().sendNamedList(this.actionId, texts);
			Game.showMessage(Codes.REQUEST_SENT, new Widget(Codes.closeLabel, -1));
			break;
		default:
		}

		super.onCommand(kind, variant);
	}

	public final void showPrompt(String text, Widget confirm, boolean digitsOnly, String title)
	{
		this.listMode = false;
		this.numericMode = false;

		this.leftButton = null;
		this.rightButton = null;
		this.middleButton = null;
		
		if (confirm == null)
		{
			Game.activeDialog = null;
		}

		// The width is the screen minus 30, capped at 200: a 240-wide screen gives 200 and a
		// 180-wide screen gives 150.
		this.width = Game.screenWidth - 30;
		if (this.width > 200)
		{
			this.width = 200;
		}

		this.lines = wrapper.wrap(text, this.width - 20);
		
		this.title = title;
		// 15 pixels per wrapped line, plus 10, one text box line and the padding, then the shared
		// margins.
		this.height = 15 * this.lines.length + 10 + TextBox.lineHeight() + Game.padding;
		this.height += DialogBox.topMargin + DialogBox.bottomMargin;
		// The panel's left edge, centred on Game.centerX; a 200-wide panel with centerX 160
		// starts at 60.
		this.left = Game.centerX - this.width / 2;
		// Places the panel so its bottom edge sits at screenHeight - 2*padding + 15.
		this.top = Game.screenHeight - (Game.padding << 1) - this.height + 15;

		// The field sits at the bottom of the panel, above the area reserved by topMargin.
		this.inputField = new TextBox(this.left + 10, this.top + this.height - DialogBox.topMargin - (TextBox.lineHeight() + 8), this.width - 20);
		this.inputField.setMaxLength(100);
		if (digitsOnly)
			this.inputField.setInputMode(1);
		this.inputField.setText("");

		// In touch mode, confirm is centred at the bottom as the left button and the close icon
		// sits at the top right. With keys, close is on the left, confirm in the middle, and the
		// focused field's widget on the right.
		if (Game.touchMode)
		{
			confirm.setTarget(this.left + this.width / 2, this.top + this.height - Widget.defaultHeight / 2 - 5, null, confirm.text);
			this.closeButton.setTarget(this.left + this.width - 13, this.top + 10, Resources.closeIcon, "");
			this.rightButton = this.closeButton;
			this.leftButton = confirm;
		}
		else
		{
			this.middleButton = confirm;
			this.leftButton = this.closeButton;
			this.inputField.setFocused(true);
			this.rightButton = this.inputField.widget;
		}
	}

	/**
	 * The labels become the text lines, and each gets one empty box below it. Rows are
	 * lineHeight+18 high and the width is capped at 140.
	 */
	public final void showOptions(String[] labels, Widget confirm, short actionId, String title)
	{
		this.listMode = true;
		this.numericMode = false;

		this.leftButton = null;
		this.rightButton = null;
		this.middleButton = null;

		this.actionId = actionId;
		if (confirm == null)
		{
			Game.activeMenu = null;
		}

		this.width = Game.screenWidth - 30;
		if (this.width > 140)
		{
			this.width = 140;
		}

		this.options = new TextBox[labels.length];
		this.lines = labels;
		this.title = title;
		
		this.height = (TextBox.lineHeight() + 18) * this.lines.length + 6 + Game.padding;
		this.height += DialogBox.topMargin + DialogBox.bottomMargin;

		this.left = Game.centerX - this.width / 2;
		this.top = Game.screenHeight - (Game.padding << 1) - this.height + 15;

		for (int i = 0; i < this.options.length; i++)
		{
			// Row i starts at top+8+bottomMargin+padding plus i rows.
			this.options[i] = new TextBox(this.left + 10, this.top + 8 + (TextBox.lineHeight() + 18) * i + DialogBox.bottomMargin + Game.padding, this.width - 20);
			this.options[i].setText("");
		}

		if (Game.touchMode)
		{
			confirm.setTarget(this.left + this.width / 2, this.top + this.height - Widget.defaultHeight / 2 - 5, null, confirm.text);
			this.closeButton.setTarget(this.left + this.width - 13, this.top + 10, Resources.closeIcon, "");
			this.rightButton = this.closeButton;
			this.leftButton = confirm;
		}
		else
		{
			this.middleButton = confirm;
			this.leftButton = this.closeButton;
		}

		if (!Game.touchMode)
		{
			this.options[0].setFocused(true);
			this.rightButton = this.options[0].widget;
		}
	}

	/**
	 * The dialog text is the item name followed by a total line, which onTick recomputes whenever
	 * the field's text changes.
	 */
	public final void showNumericInput(String itemName, Widget confirm, boolean unusedFlag, int unusedValue, int multiplier, String title, String suffix)
	{
		this.listMode = false;
		this.numericMode = true;

		this.leftButton = null;
		this.rightButton = null;
		this.middleButton = null;

		if (confirm == null)
		{
			Game.activeDialog = null;
		}

		this.multiplier = multiplier;
		this.itemName = itemName;
		this.title = title;
		this.suffix = suffix;

		// The division happens before the shift: a 240-wide screen gives (240/3)<<1=160, and wider
		// screens are capped at 160.
		this.width = Game.screenWidth / 3 << 1;
		if (this.width > 160)
			this.width = 160;

		// Before any edit the total shows the multiplier itself.
		String total = (new StringBuffer("\n")).append(Codes.TOTAL).append(" ").append(multiplier).append(" ").append(suffix).toString();
		
		String text = itemName + " " + total;
		this.lines = wrapper.wrap(text, this.width - 20);
		this.height = 15 * this.lines.length + 10 + TextBox.lineHeight() + Game.padding;
		this.height += DialogBox.topMargin + DialogBox.bottomMargin;

		this.left = Game.centerX - this.width / 2;
		this.top = Game.screenHeight - (Game.padding << 1) - this.height + 15;

		// The field is the panel width minus 100, with a minimum of 40: a 160-wide panel gives 60.
		int fieldWidth = this.width - 100;
		if (fieldWidth < 40)
		{
			fieldWidth = 40;
		}
		
		this.inputField = new TextBox((this.left + this.width / 2) - fieldWidth / 2, this.top + this.height - DialogBox.topMargin - (TextBox.lineHeight() + 8), fieldWidth);
		this.inputField.setInputMode(1);
		
		// Stores the starting text so onTick() can tell when the quantity was edited.
		this.initialValue = inputField.getText();

		if (Game.touchMode)
		{
			confirm.setTarget(this.left + this.width / 2, this.top + this.height - Widget.defaultHeight / 2 - 5, null, confirm.text);
			this.closeButton.setTarget(this.left + this.width - 12, this.top + 10, Resources.closeIcon, "");
			this.rightButton = this.closeButton;
			this.leftButton = confirm;
		}
		else
		{
			this.middleButton = confirm;
			this.leftButton = this.closeButton;
			this.inputField.setFocused(true);
			this.rightButton = this.inputField.widget;
		}
	}

	/**
	 * Text lines are centred on half the screen width; in list mode each label is drawn just above
	 * its box.
	 */
	public final void render(ScaledGraphics g)
	{
		Game.resetClip(g);

		ButtonBar.drawTitledPanel(g, this.left, this.top, this.width, this.height, this.title);
		
		int textY = this.top + DialogBox.bottomMargin + Game.padding;

		if (this.listMode)
		{
			for (int k = 0; k < this.options.length; k++)
			{
				wrapper.drawString(g, this.lines[k], Game.screenWidth / 2, textY - 5 + k * (TextBox.lineHeight() + 18), 2);
				this.options[k].draw(g);
			}
		}
		else
		{
			for (int k = 0; k < this.lines.length; k++)
			{
				wrapper.drawString(g, this.lines[k], Game.screenWidth / 2, textY + k * 15 - 5, 2);
			}
			this.inputField.draw(g);
		}

		super.drawButtons(g);
	}

	/**
	 * In list mode only the focused box gets the key and the base handler is skipped; if no box
	 * has focus, the base handler gets it. In the other modes the field and the base both get it.
	 */
	public final void onKeyPressed(int keyCode)
	{
		if (this.listMode)
		{
			for (int i = 0; i < this.options.length; i++)
			{
				if (this.options[i].isFocused())
				{
					this.options[i].keyPressed(keyCode);
					return;
				}
			}
		}
		else
		{
			this.inputField.keyPressed(keyCode);
		}
		super.onKeyPressed(keyCode);
	}

	/**
	 * Key and touch input are handled first, then the boxes update, then any quantity edit is
	 * applied before the base tick.
	 */
	public final void onTick()
	{
		handleKeyInput();
		handleTouch();

		if (this.listMode)
		{
			for (int i = 0; i < this.options.length; i++)
			{
				this.options[i].update();
			}
		}
		else
		{
			if (this.inputField != null)
			{
				this.inputField.update();
				
				// With keys, the right button is kept pointing at the field's widget.
				if (!Game.touchMode && this.rightButton != inputField.widget)
				{
					rightButton = inputField.widget;
				}
				
				// The entered quantity changed: recompute the total and re-layout the dialog
				if (numericMode && inputField.getText().compareTo(initialValue) != 0)
				{
					initialValue = inputField.getText();
					
					int quantity = 0;
					try
					{
						// Text "3" with a multiplier of 50 gives a total of 150. The panel is then
						// resized and moved, and the field keeps its width but is placed again.
						quantity = Integer.parseInt(initialValue);
					}
					catch(Exception ex)
					{
						// Non-numeric input counts as zero
						quantity = 0;
					}
					
					String total = "\n" + Codes.TOTAL + " " + (quantity * multiplier) + " " + this.suffix;
			
					String text = this.itemName + " " + total;
					this.lines = wrapper.wrap(text, this.width - 20);
					this.height = 15 * this.lines.length + 10 + TextBox.lineHeight() + DialogBox.topMargin + DialogBox.bottomMargin + Game.padding;
					
					int fieldWidth = this.width - 100;
					if (fieldWidth < 40)
					{
						fieldWidth = 40;
					}
					
					this.left = Game.centerX - this.width / 2;
					this.top = Game.screenHeight - (Game.padding << 1) - this.height + 15;
					
					inputField.x = (this.left + this.width / 2) - fieldWidth / 2;
					inputField.y = this.top + this.height - (TextBox.lineHeight() + 8) - DialogBox.topMargin;
				}
			}
		}
		super.onTick();
	}

	/**
	 * Key 8 moves focus to the next box, wrapping to the first; key 2 moves it to the previous
	 * box, wrapping to the last. With keys, rightButton follows the focus. The key is consumed
	 * even when no box has focus.
	 */
	public final void handleKeyInput()
	{
		if (this.listMode)
		{
			if (Game.keyStates[8])
			{
				for (int i = 0; i < this.options.length; i++)
				{
					if (!this.options[i].isFocused())
					{
						continue;
					}
					this.options[i].setFocused(false);
					if (i < this.options.length - 1)
					{
						this.options[i + 1].setFocused(true);
						if (!Game.touchMode)
						{
							this.rightButton = this.options[i + 1].widget;
						}
					}
					else
					{
						this.options[0].setFocused(true);
						if (!Game.touchMode)
						{
							this.rightButton = this.options[0].widget;
						}
					}
					break;
				}
				Game.consumeKey(8);
			}
			else if (Game.keyStates[2])
			{
				for (int i = 0; i < this.options.length; i++)
				{
					if (!this.options[i].isFocused())
					{
						continue;
					}
					this.options[i].setFocused(false);
					if (i > 0)
					{
						this.options[i - 1].setFocused(true);
					}
					else
					{
						this.options[this.options.length - 1].setFocused(true);
					}
					if (!Game.touchMode)
						this.rightButton = this.options[i > 0 ? i - 1 : this.options.length - 1].widget;
					break;
				}
				Game.consumeKey(2);
			}
		}
		super.handleKeyInput();
	}

	/**
	 * Gives the pointer to each list box, or to the single field, before the base handling.
	 */
	public final void handleTouch()
	{
		if (this.listMode)
		{
			for (int i = 0; i < this.options.length; i++)
			{
				this.options[i].handlePointer();
			}
		}
		else if (this.inputField != null)
		{
			this.inputField.handlePointer();
		}
		super.handleTouch();
	}
}
