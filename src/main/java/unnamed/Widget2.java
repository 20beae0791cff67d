/*
 * Panel base class adding position, size and wrapped text lines to ButtonBar.
 */
package unnamed;

public class Widget2 extends ButtonBar
{
    int posX, posY, width, height;
    int left, top;
    String[] lines;
    
    public void onKeyPressed(int keyCode)
    {
        super.onKeyPressed(keyCode);
    }
}
