package unnamed;

import com.dorverio.knight.ScaledGraphics;

/* forward stub, see README.txt */
public final class ItemInfo {
    public final void drawIcon(ScaledGraphics g, int x, int y, int frame) { }
}
