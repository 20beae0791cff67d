/*
 * Static lookup tables and helpers: five-row type and slot tables, three parallel per-entry
 * arrays, an effect-id array filled on demand, a row loader, a direction helper and a reach lookup
 * over the skill list Quit.itemInfos. loadTypeRow and findById both read Quit.itemInfos, so that
 * list must be populated before either is called. effectIds stays null until initEffectIds has
 * run.
 */
package unnamed;

public class GameTables {
    /**
     * Rows 0 to 3 hold 19 entries and row 4 holds 32. loadTypeRow copies the first
     * Quit.itemInfos.size() entries of one row, so a row shorter than that list throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[][] typeTable = {
            {15, 23, 41, 21, 5, 42, 43, 42, 5, 0, 0, 0, 0, 45, 45, 0, 0, 0, 0},
            {15, 44, 36, 22, 37, 27, 34, 27, 14, 0, 0, 0, 0, 45, 45, 0, 0, 0, 0},
            {31, 46, 20, 39, 51, 6, 48, 47, 48, 0, 0, 0, 0, 45, 45, 0, 0, 0, 0},
            {31, 19, 18, 24, 40, 49, 50, 52, 53, 0, 0, 0, 0, 45, 45, 0, 0, 0, 0},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
                    19, 20, 21, 22, 23, 24, 25, 26, 27, 70, 70, 70, 70}};
    /**
     * Has the same shape as typeTable, 19 entries in rows 0 to 3 and 32 in row 4, so both tables
     * can be read with the same row and column.
     */
    public static int[][] slotTable = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 6, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 7, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 8, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28,
                    29, 30, 31}};
    /**
     * reaches, animationStates and hitTicks each hold 54 entries and are read as parallel arrays,
     * so an entry must be added to or removed from all three together.
     */
    static int[] reaches = {
            200, 60, 200, 50, 200, 110, 110, 70, 100,
            200, 200, 200, 200, 200, 110, 45, 30, 110, 110, 110, 110,
            110, 75, 45, 110, 100, 120, 110, 160, 140, 120, 70, 60,
            100, 110, 40, 45, 110, 110, 110, 110, 45, 110, 110, 45,
            120, 110, 110, 110, 110, 110, 110, 110, 110
    };
    static int[] animationStates = {0, 0, 0, 0, 0, 5, 7, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 16, 16, 1, 5,
            1, 1, 11, 2, 5, 4, 10, 7, 0, 0, 0, 12, 7, 14, 1, 5, 0, 5, 6, 1, 7, 7, 1,
            9, 1, 7, 2, 13, 11, 5, 11, 10};
    static int[] hitTicks = {5, 5, 5, 5, 5, 11, 15, 5, 5, 5, 5, 5, 5, 5, 15, 5, 5, 5,
            9, 9, 9, 11, 9, 9, 11, 5, 5, 9, 5, 5, 5, 5, 5, 5, 15, 5,
            9, 11, 5, 11, 11, 9, 15, 15, 9, 5, 9, 15, 15, 11, 11,
            11, 9, 20};
    public static int[] effectIds; // null until initEffectIds() runs

    /**
     * Call this before reading effectIds. Indices not assigned here stay 0, and the array is sized
     * from animationStates so it keeps the same index range as the other parallel tables.
     */
    public static void initEffectIds() {
        // Sizing from animationStates gives 54 slots, so the highest index set below, 53, is the
        // last valid one.
        effectIds = new int[animationStates.length];
        effectIds[5] = 11;
        effectIds[6] = 12;
        effectIds[14] = 20;
        effectIds[15] = 21;
        effectIds[18] = 22;
        effectIds[19] = 23;
        effectIds[20] = 25;
        effectIds[21] = 26;
        effectIds[22] = 27;
        effectIds[23] = 28;
        effectIds[24] = 31;
        effectIds[27] = 34;
        effectIds[31] = 38;
        effectIds[34] = 40;
        effectIds[35] = 38;
        effectIds[36] = 46;
        effectIds[37] = 47;
        effectIds[39] = 49;
        effectIds[40] = 51;
        effectIds[41] = 52;
        effectIds[42] = 53;
        effectIds[43] = 54;
        effectIds[44] = 55;
        effectIds[45] = 57;
        effectIds[46] = 59;
        effectIds[47] = 60;
        effectIds[48] = 61;
        effectIds[49] = 62;
        effectIds[50] = 63;
        effectIds[51] = 64;
        effectIds[52] = 65;
        effectIds[53] = 66;
    }

    /**
     * Replaces Hero.unitTypeIds with a new array instead of filling the old one, so a reference
     * taken before the call keeps the previous row; index must be 0 to 4.
     */
    public static void loadTypeRow(int index) {
        Hero.unitTypeIds = new int[Quit.itemInfos.size()];
        for (int i = 0; i < Hero.unitTypeIds.length; i++) {
            Hero.unitTypeIds[i] = typeTable[index][i];
        }
    }

    /**
     * Offsets are from minus to, and the axis with the larger magnitude decides; a tie takes the
     * vertical branch. For from (10,0) and to (0,3), dx is 10 and dy is -3, so the result is 2;
     * identical positions give 0.
     */
    public static int directionBetween(Creature from, Creature to) {
        int dx = from.posX - to.posX;
        int dy = from.posY - to.posY;
        int absDx = MathUtil.abs(dx);
        int absDy = MathUtil.abs(dy);
        int dir = 0;
        if (absDx > absDy) {
            if (dx > 0) {
                dir = 2;
            } else {
                dir = 3;
            }
        } else if (dy > 0) {
            dir = 1;
        } else {
            dir = 0;
        }
        return dir;
    }

    /**
     * Falls back to 50 when no skill has this id.
     */
    public static int lookupReach(int id) {
        // Reach comes from the matching skill object's own field, not from the reaches array
        // above.
        ItemInfo info = findById(id);
        if (info != null) {
            return info.reach;
        }
        return 50;
    }

    /**
     * Linear scan in which the first skill whose id matches wins; null when none matches.
     */
    public static ItemInfo findById(int id) {
        ItemInfo itemInfo;
        for (int i = 0; i < Quit.itemInfos.size(); i++) {
            itemInfo = (ItemInfo) Quit.itemInfos.get(i);
            if (itemInfo.id == id) {
                return itemInfo;
            }
        }
        return null;
    }
}
