package unnamed;

public class Widget2 extends ButtonBar
{
    /**
     * Shared layout fields set by subclasses.
     */
    int posX, posY, width, height;
    int left, top;
    String[] lines;
    
    public void onScroll(int paramInt)
    {
        super.onScroll(paramInt);
    }
}
