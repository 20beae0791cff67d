package unnamed;

import com.dorverio.knight.TextBox;

/* forward stub, see README.txt */
public final class DialogBox extends Widget2 {
	public TextBox inputField;
	public final void showPrompt(String text, Widget confirm, boolean numeric, String title) { }
}
