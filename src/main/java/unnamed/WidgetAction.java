package unnamed;

/**
 * What a button does when it is not a command for its owner or the screen.
 */
public interface WidgetAction
{
	/**
	 * Called with the button that was activated.
	 */
	void perform(Widget button);
}
