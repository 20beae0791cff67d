/*
 * Base for full screens: activate makes a screen Game's active one, closing the overlays, asking
 * for a redraw and disabling input until the next frame ends. Subclasses override onKey, onTick
 * and render.
 */
package unnamed;

public class Screen extends ButtonBar
{
	public Screen previous;
	
	public static Scroller sceneLayer = new Scroller();
	public static Scroller overlayLayer = new Scroller();

	public void onKey(int keyCode)
	{
	}

	public void activate()
	{
		Game.clearOverlays();
		Game.activeScreen = this;
		Game.redraw();
		Game.inputState.enabled = false;
	}
	
	/**
	 * A null screen keeps the screen set before instead of clearing it.
	 */
	public void activateFrom(Screen screen)
	{
		// previous is the screen Game.nextScreen returns to.
		if (screen != null)
		{
			this.previous = screen;
		}
		
		Game.clearOverlays();
		Game.activeScreen = this;
		Game.redraw();
		Game.inputState.enabled = false;
	}
	
	public void onTick()
	{
	}
	
	public void render(com.dorverio.knight.ScaledGraphics graphics)
	{
		super.render(graphics);
	}
	
	public Screen()
	{
	}
}
