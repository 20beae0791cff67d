package unnamed;

import com.dorverio.knight.ScaledGraphics;

/* forward stub, see README.txt */
public class Creature {
    public int health;
    public int maxHealth;
    public String name;
    public boolean marked;
    public ItemDefinition equipped;
    public static java.util.Vector commandHistory = new java.util.Vector();
    public static String commandText = "";
    public void drawSprites(ScaledGraphics g, int x, int y) { }
    public final void drawPartsDirectional(ScaledGraphics g, int x, int y, int id) { }
    public static Creature findByIdKind(int id, byte kind) { return null; }
}
