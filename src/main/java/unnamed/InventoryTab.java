package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

public final class InventoryTab extends BattleHud
{
    public static byte MODE_DEFAULT;
    public static byte MODE_PANEL;
    public static byte MODE_FILTER;
    public static byte MODE_EQUIP;
    public static byte MODE_TRADE;
    public static byte MODE_CRAFT;
    private static byte defaultMode;
    private static byte swapMode;
    public static short sellMultiplier;
    public static short priceBase;
    public static short levelDivisor;
    public static short bonusPercent;
    public static short craftMultiplier;
    public static short priceCap;
    public static short maxCount;
    public static short minCount;
    public static boolean needsRefresh;
    private int tabType;
    private int columns;
    private int rows;
    private int visibleRows;
    private int totalSlots;
    private int selectedIndex;
    private int extraHeight;
    private ObjectList items;
    private Widget defaultEntry;
    private Widget backEntry;
    private Widget closeEntry;
    private Widget dialogEntry;
    private Widget messageEntry;
    private Widget useEntry;
    private Widget notifyEntry;
    private Widget itemEntry;
    private Widget upgradeEntry;
    private Widget equipEntry;
    private Widget priceEntry;
    private Widget slotEntry;
    private Widget socketEntry;
    private Widget unslotEntry;
    private Widget unsocketEntry;
    private Widget repairEntry;
    private Widget moveEntry;
    private Widget unequipEntry;
    private Widget inspectEntry;
    private Widget craftEntry;
    private DialogBox dialog;
    private ScrollBar scrollBar;
    private ObjectList subMenu;
    private byte mode2;
    
    static {
        InventoryTab.MODE_DEFAULT = 0;
        InventoryTab.MODE_PANEL = 1;
        InventoryTab.MODE_FILTER = 2;
        InventoryTab.MODE_EQUIP = 3;
        InventoryTab.MODE_TRADE = 4;
        InventoryTab.MODE_CRAFT = 6;
        InventoryTab.defaultMode = 0;
        InventoryTab.swapMode = 1;
        InventoryTab.craftMultiplier = 1;
        InventoryTab.minCount = 0;
        InventoryTab.needsRefresh = false;
    }
    
    public InventoryTab(final ObjectList oList, final byte kind, final String s, final int tabType, final byte mode2) {
        this.columns = 6;
        this.rows = 6;
        this.totalSlots = 60;
        this.selectedIndex = 0;
        this.extraHeight = 0;
        this.items = new ObjectList();
        this.mode2 = 0;
        this.q = kind;
        this.pendingX = InventoryTab.r + InventoryTab.cellSize + InventoryTab.cellGap * 3;
        this.pendingY = 0 + Game.L / 5 + InventoryTab.cellSize + 1;
        this.columns = InventoryTab.contentWidth / InventoryTab.cellSize;
        this.visibleRows = InventoryTab.contentHeight / InventoryTab.cellSize;
        this.totalSlots = oList.a();
        // Pads the slot count up to a whole number of rows, so the last row is always drawn
        // complete. With 6 columns and 14 items the count is 14 + (6 - 2) = 18, which is three
        // full rows.
        if (this.totalSlots % this.columns != 0) {
            // Reached only when the count is not already a multiple of columns. An empty list
            // stays at 0 slots and yields no padding.
            this.totalSlots += this.columns - this.totalSlots % this.columns;
        }
        // Kind 0 ignores the list passed in and always shows ShopItem.z. It still keeps the padded
        // size of the passed list as a lower bound.
        if (this.q == 0) {
            this.items = ShopItem.z;
            // Kind 0 shows at least Hero.lowHpThreshold slots, so the grid keeps a fixed minimum
            // size even when few items are held.
            if (this.totalSlots < Hero.lowHpThreshold) {
                this.totalSlots = Hero.lowHpThreshold;
            }
        }
        else if (this.q == 9) {
            this.items = ShopItem.A;
            if (this.totalSlots < Hero.alarmThreshold) {
                this.totalSlots = Hero.alarmThreshold;
            }
        }
        else if (this.q == 12) {
            this.items = ShopItem.B;
        }
        else {
            this.items = oList;
        }
        // Ceiling division of slots by columns. Eighteen slots over 6 columns gives (17 / 6) + 1 =
        // 3 rows. If totalSlots is 0 this still gives 1 row.
        this.rows = (this.totalSlots - 1) / this.columns + 1;
        this.title = s;
        this.tabType = tabType;
        this.mode2 = mode2;
        // A null or empty title falls back to a fixed label, so the header always has text.
        if (s == null || s.length() == 0) {
            this.title = "Name Tab";
        }
        // The second Widget argument is the action code that comes back into a(int, int). Each
        // entry here maps to a case of that switch.
        this.defaultEntry = new Widget(Codes.s, 0, this);
        this.backEntry = new Widget(Codes.as, 6, this);
        // Action -1 closes the tab through c().
        this.closeEntry = new Widget(Codes.n, -1, this);
        if (Game.y) {
            this.closeEntry.text = Codes.f;
        }
        this.dialogEntry = new Widget(Codes.s, 2, this);
        this.messageEntry = new Widget(Codes.s, 3, this);
        this.useEntry = new Widget(Codes.aW, 4, this);
        this.notifyEntry = new Widget(Codes.aW, 5, this);
        this.itemEntry = new Widget(Codes.e, 7, this);
        this.upgradeEntry = new Widget(Codes.Y, 8, this);
        this.equipEntry = new Widget(Codes.aN, 11, this);
        this.priceEntry = new Widget(Codes.aN, 10, this);
        this.slotEntry = new Widget(Codes.dp, 13, this);
        this.socketEntry = new Widget(Codes.dq, 14, this);
        this.unslotEntry = new Widget(Codes.dp, 15, this);
        this.unsocketEntry = new Widget(Codes.dq, 16, this);
        this.repairEntry = new Widget(Codes.dt, 17, this);
        this.moveEntry = new Widget(Codes.dE, 20, this);
        this.unequipEntry = new Widget(Codes.dp, 21, this);
        this.inspectEntry = new Widget(Codes.h, 22, this);
        this.craftEntry = new Widget(Codes.eI, 23, this);
        // Runs the same reset that reopening the tab does, so selection, scroll range and default
        // buttons are set before the first draw.
        this.a();
    }
    
    @Override
    public final void a() {
        // In the Game.y input style nothing is selected until a cell is tapped. Otherwise the
        // first cell starts selected.
        if (Game.y) {
            this.selectedIndex = -1;
        }
        else {
            this.selectedIndex = 0;
        }
        BattleHud.counter = 0;
        int count = 0;
        if (this.q == 0) {
            // The kind-0 list is rebuilt through ObjectUtil.d only when needsRefresh is set. The
            // flag is then cleared so the rebuild happens once per request.
            if (InventoryTab.needsRefresh) {
                ShopItem.z = ObjectUtil.d(ShopItem.z);
                InventoryTab.needsRefresh = false;
            }
            count = ShopItem.z.a();
        }
        else if (this.q == 9) {
            count = ShopItem.A.a();
        }
        else if (this.q == 12) {
            count = ShopItem.B.a();
        }
        else {
            count = this.items.a();
        }
        // Sets the scroll range to the grid height minus the visible content area, padded by 8
        // minus the gap. Grids shorter than the view give a non-positive range.
        Screen.overlayLayer.a(0, this.rows * InventoryTab.cellSize - InventoryTab.contentHeight - InventoryTab.cellGap + 8, 0, 0);
        // A new ScrollBar is built on every reset using the range just stored in
        // Screen.overlayLayer.f. The two must be set in this order.
        this.scrollBar = new ScrollBar(this.pendingX, this.pendingY, InventoryTab.contentWidth, InventoryTab.contentHeight, 0, 0, Screen.overlayLayer.f);
        this.overlay = null;
        // An empty list leaves the grid unfocused (mode 0), so no cell is highlighted and no
        // default buttons are bound.
        if (count == 0) {
            BattleHud.mode = 0;
        }
        else if (!Game.y) {
            if (this.q == 8) {
                // Kind 8 in trade mode opens the item menu. Other kind-8 modes act on the default
                // entry directly.
                if (this.mode2 == InventoryTab.MODE_TRADE) {
                    this.bU = this.itemEntry;
                }
                else {
                    this.bU = this.defaultEntry;
                }
            }
            else if (this.q == 9) {
                if (ShopItem.A.a() > 0) {
                    this.bU = this.itemEntry;
                }
            }
            else if (this.q == 12) {
                if (ShopItem.B.a() > 0) {
                    this.bU = this.itemEntry;
                }
            }
            else if (this.q == 0 && ShopItem.z.a() > 0) {
                this.bU = this.itemEntry;
            }
            // The close entry is always bound to bT whenever the list is not empty.
            this.bT = this.closeEntry;
        }
        super.a();
    }
    
    @Override
    public final void c() {
        BattleHud.mode = 0;
        this.selectedIndex = 0;
        super.c();
    }
    
    @Override
    public final void a(final int action, int option) {
        // Resolves the same list the grid draws. Kinds 0, 9 and 12 use shared static lists, and
        // every index below is taken against this list.
        ObjectList oList = null;
        if (this.q == 0) {
            oList = ShopItem.z;
        }
        else if (this.q == 9) {
            oList = ShopItem.A;
        }
        else if (this.q == 12) {
            oList = ShopItem.B;
        }
        else {
            oList = this.items;
        }
        // With nothing selected, every positive action is ignored. Action 0 and close (-1) still
        // run.
        if (this.selectedIndex < 0 && action > 0) {
            return;
        }
        if (BattleHud.I == 0) {
            BattleHud.counter = 0;
        }
        switch (action) {
            case -1: {
                this.c();
                return;
            }
            default: {
                break;
            }
            case 0: {
                // Action 0 is the primary confirm. It branches on the item category in q.
                final ShopItem shopItem = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                // Items for which b() is true cannot be acted on, so the action stops here.
                if (shopItem.b()) {
                    return;
                }
                // Categories 4 and 7 come in counts, so a dialog asks for an amount. Confirming it
                // returns action 2 through dialogEntry.
                if (shopItem.q == 4 || shopItem.q == 7) {
                    this.dialog = new DialogBox();
                    this.dialog.a(Codes.S, this.dialogEntry, true, -1, shopItem.m, Codes.ah, shopItem.a());
                    Game.q = this.dialog;
                    break;
                }
                // Category 3 asks for a one-unit confirmation. Confirming it returns action 3
                // through messageEntry.
                if (shopItem.q == 3) {
                    this.messageEntry.text = Codes.s;
                    Game.c(new StringBuffer(String.valueOf(Codes.N)).append("1 ").append(shopItem.d_2).append(". ").append(Codes.bN).append(shopItem.m).append(shopItem.a()).append("?").toString(), this.messageEntry);
                    break;
                }
                if (shopItem.q == 6) {
                    // Category 6 with a positive m asks a confirmation that includes m. With m not
                    // positive, it either shows a notice if p matches Battle.d.Q or offers action
                    // 6.
                    if (shopItem.m > 0) {
                        this.messageEntry.text = Codes.s;
                        Game.c(new StringBuffer(String.valueOf(Codes.N)).append(shopItem.d_2).append(". ").append(Codes.bN).append(shopItem.m).append(shopItem.a()).append("?").toString(), this.messageEntry);
                        break;
                    }
                    if (shopItem.p == Battle.d.Q) {
                        Game.a(Codes.da);
                        break;
                    }
                    this.messageEntry.text = Codes.as;
                    Game.c(Codes.ar, this.messageEntry);
                    break;
                }
                else if (shopItem.q == 8) {
                    this.messageEntry.text = Codes.e;
                    Game.c(Codes.dV, this.messageEntry);
                    break;
                }
                break;
            }
            case 1: {
                final ShopItem shopItem2 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem2 == null) {
                    return;
                }
                // A category-3 item is refused when K is below 4 and differs from Battle.d.y. Case
                // 6 applies the same rule.
                if (shopItem2.q == 3 && shopItem2.K != Battle.d.y && shopItem2.K < 4) {
                    Game.a(Codes.ag);
                    return;
                }
                Game.c(Codes.ar, new Widget(Codes.as, 6, this));
                break;
            }
            case 2: {
                final ShopItem shopItem3 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem3 == null) {
                    return;
                }
                // A non-numeric or empty amount falls back to 1. A NullPointerException from a
                // missing dialog is also caught by the broad catch and gives 1.
                int amount = 0;
                try {
                    amount = Integer.parseInt(this.dialog.inputField.g());
                }
                catch (Exception e) {
                    amount = 1;
                }
                // The amount is narrowed to short, so values beyond the short range wrap.
                PacketSender.getInstance().a((byte)this.tabType, (short)shopItem3.M, (short)amount);
                Game.g();
                break;
            }
            case 3: {
                final ShopItem shopItem4 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem4 != null) {
                    if (shopItem4.b()) {
                        return;
                    }
                    PacketSender.getInstance().a((byte)this.tabType, (short)shopItem4.M, (short)1);
                    Game.g();
                }
                break;
            }
            case 4: {
                final ShopItem shopItem5 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem5 != null) {
                    if (shopItem5.b()) {
                        return;
                    }
                    Game.c(new StringBuffer(String.valueOf(Codes.R)).append(shopItem5.d_2).append("?").toString(), this.notifyEntry);
                }
                break;
            }
            case 5: {
                final ShopItem shopItem6 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem6 != null) {
                    if (shopItem6.b()) {
                        return;
                    }
                    // The trailing byte 0 is the counterpart of the 1 sent by action 10 on the
                    // same call.
                    PacketSender.getInstance().a((byte)shopItem6.q, (short)shopItem6.M, (byte)0);
                    BattleHud.counter = 0;
                    Game.g();
                }
                break;
            }
            case 6: {
                final ShopItem shopItem7 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem7 == null) {
                    return;
                }
                if (shopItem7.q == 3 && shopItem7.K != Battle.d.y && shopItem7.K < 4) {
                    Game.a(Codes.ag);
                    return;
                }
                // Category 4 with J 0 or 1 uses the cooldown slot Hero.potionCooldowns[J]. It is
                // only used while that slot's b has run down to 0. J above 1 has no cooldown.
                if (shopItem7.q == 4) {
                    if (shopItem7.J > 1 || Hero.potionCooldowns[shopItem7.J].b <= 0) {
                        // Moves the tutorial camera on when it is waiting at step (2, 4) and a J 0
                        // item is used.
                        if (Battle.camera.d_(2, 4) && shopItem7.J == 0) {
                            final Camera camera = Battle.camera;
                            ++camera.b;
                            Battle.camera.f();
                        }
                        // A J 0 item is not sent when Battle.d.t equals Battle.d.u, and a J 1 item
                        // is not sent when v_2 equals w. In both cases the value is presumably
                        // already full.
                        if (shopItem7.J >= 2 || ((shopItem7.J != 0 || Battle.d.t != Battle.d.u) && (shopItem7.J != 1 || Battle.d.v_2 != Battle.d.w))) {
                            PacketSender.getInstance().e((short)shopItem7.M);
                            // Only J 0 and 1 start a 2000 ms cooldown, stamped with the current
                            // time. The draw code shades the cell while b is positive.
                            if (shopItem7.J < 2) {
                                Hero.potionCooldowns[shopItem7.J].b = 2000;
                                Hero.potionCooldowns[shopItem7.J].c = 2000;
                                Hero.potionCooldowns[shopItem7.J].a = System.currentTimeMillis();
                            }
                        }
                    }
                }
                else {
                    // A CardRegistry.l value of -1 means no fixed slot is known. The player is
                    // then offered slot 3 or slot 9 through action 12.
                    if (CardRegistry.l[shopItem7.P] == -1) {
                        final ObjectList oList2 = new ObjectList();
                        final Widget widget = new Widget(Codes.P, 12, 0, this);
                        final ShopItem shopItem8 = (ShopItem)ShopItem.y.get(new Byte((byte)3));
                        if (shopItem8 != null) {
                            final ImageEntry image = ImageCache.d((short)shopItem8.p);
                            if (image != null && image.a != null) {
                                // Missing image sizes are filled from the bitmap once and cached
                                // on the ImageEntry.
                                if (image.b == 0 || image.c == 0) {
                                    image.c = (short)Bitmap.b(image.a.a);
                                    image.b = (short)Bitmap.a(image.a.a);
                                }
                                widget.a(new MapImage(image.a, image.b, image.c));
                            }
                        }
                        final Widget widget2 = new Widget(Codes.Q, 12, 1, this);
                        final ShopItem shopItem9 = (ShopItem)ShopItem.y.get(new Byte((byte)9));
                        if (shopItem9 != null) {
                            final ImageEntry image2 = ImageCache.d((short)shopItem9.p);
                            if (image2 != null && image2.a != null) {
                                if (image2.b == 0 || image2.c == 0) {
                                    image2.c = (short)Bitmap.b(image2.a.a);
                                    image2.b = (short)Bitmap.a(image2.a.a);
                                }
                                widget2.a(new MapImage(image2.a, image2.b, image2.c));
                            }
                        }
                        oList2.a(widget);
                        oList2.a(widget2);
                        Game.n.a(oList2, 2, Codes.ck, false, null);
                    }
                    else {
                        PacketSender.getInstance().b((byte)shopItem7.M, (byte)CardRegistry.l[shopItem7.P]);
                        if (Battle.camera.d_(3, 4)) {
                            final Camera camera2 = Battle.camera;
                            ++camera2.b;
                            Battle.camera.f();
                        }
                    }
                }
                BattleHud.counter = 0;
                // While the tutorial is at step 5 of either stage, the popup is kept open and
                // Game.g() is skipped.
                if (Battle.camera.d_(2, 5) || Battle.camera.d_(3, 5)) {
                    break;
                }
                Game.g();
                break;
            }
            case 7: {
                final ShopItem shopItem10 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem10 == null) {
                    return;
                }
                // This empty list is discarded. Only the result of buildSubMenu is used.
                ObjectList menu = new ObjectList();
                menu = null;
                menu = this.buildSubMenu(shopItem10);
                String s = Codes.aq;
                if (this.mode2 == InventoryTab.MODE_TRADE) {
                    s = Codes.dW;
                }
                Game.n.a(menu, 2, s, false, null);
                // At these tutorial steps the popup is marked hovered so the guide can point at
                // it.
                if (Battle.camera.d_(2, 9) || Battle.camera.d_(2, 4) || Battle.camera.d_(3, 4)) {
                    PopupMenu.hovered = true;
                    break;
                }
                break;
            }
            case 8: {
                final ObjectList oList3 = new ObjectList();
                // Builds five shortcut choices. Each one returns action 9 with its index as the
                // option.
                for (int i = 0; i < 5; ++i) {
                    Widget widget3 = null;
                    if (Game.y) {
                        widget3 = new Widget(new StringBuffer(String.valueOf(Codes.bt)).append(i + 1).toString(), 9, i, this);
                    }
                    else if (TextBox.g_2) {
                        widget3 = new Widget(new StringBuffer(String.valueOf(Codes.o)).append(Resources.z[i]).toString(), 9, i, this);
                    }
                    else {
                        widget3 = new Widget(new StringBuffer(String.valueOf(Codes.o)).append(Resources.y[i]).toString(), 9, i, this);
                    }
                    oList3.a(widget3);
                }
                Game.n.a(oList3, 2, Codes.Y, false, null);
                if (Battle.camera.a >= 0 && Battle.camera.d_(2, 9)) {
                    Battle.camera.b = 10;
                    PopupMenu.hovered = true;
                    break;
                }
                break;
            }
            case 9: {
                final ShopItem shopItem11 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem11 == null) {
                    return;
                }
                // Only items with J of 0 or 1 can be placed on a shortcut.
                if (shopItem11.J > 1) {
                    return;
                }
                // Option 2 is refused with a message and is never assigned.
                if (option == 2) {
                    Game.a(Codes.dn);
                    return;
                }
                // Places the item into the chosen slot of the active shortcut bank.
                Hero.actionSlots[Hero.activeBank][option].a(shopItem11.M, ActionSlot.f, shopItem11.J);
                Quit.f();
                if (Battle.camera.a >= 0 && (Battle.camera.d_(2, 9) || Battle.camera.d_(2, 10))) {
                    Battle.camera.b = 11;
                    Battle.camera.f();
                    break;
                }
                break;
            }
            case 10: {
                final ShopItem shopItem12 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem12 != null) {
                    if (shopItem12.b()) {
                        return;
                    }
                    PacketSender.getInstance().a((byte)shopItem12.q, (short)shopItem12.M, (byte)1);
                    if (Game.y) {
                        this.selectedIndex = -1;
                    }
                    BattleHud.counter = 0;
                    Game.g();
                }
                break;
            }
            case 11: {
                final ShopItem shopItem13 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem13 == null) {
                    return;
                }
                if (shopItem13.b()) {
                    return;
                }
                int price = 0;
                if (shopItem13.q == 3) {
                    // Category-3 price: ((Q / levelDivisor) + 1) × priceBase × (100 + L ×
                    // bonusPercent) / 100, capped at priceCap. For example, Q 25, divisor 10, base
                    // 50, L 2 and bonus 10 give 3 × 50 × 120 / 100 = 180. A levelDivisor of 0
                    // throws.
                    price = (shopItem13.Q / InventoryTab.levelDivisor + 1) * InventoryTab.priceBase * (100 + shopItem13.L * InventoryTab.bonusPercent) / 100;
                    if (price > InventoryTab.priceCap) {
                        price = InventoryTab.priceCap;
                    }
                }
                else if (shopItem13.q == 5) {
                    // Category 5 uses craftMultiplier, which starts at 1. All other categories use
                    // sellMultiplier.
                    price = shopItem13.I * InventoryTab.craftMultiplier;
                }
                else {
                    price = shopItem13.I * InventoryTab.sellMultiplier;
                }
                Game.c(new StringBuffer(String.valueOf(Codes.aO)).append(shopItem13.d_2).append("? ").append(Codes.bN).append(price).append(" ").append(Codes.aX).append(".").toString(), this.priceEntry);
                break;
            }
            case 12: {
                final ShopItem shopItem14 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem14 == null) {
                    return;
                }
                // Option 0 and option 1 send slots 3 and 9, which match the two choices built in
                // action 6.
                if (option == 0) {
                    PacketSender.getInstance().b((byte)shopItem14.M, (byte)3);
                    break;
                }
                if (option == 1) {
                    PacketSender.getInstance().b((byte)shopItem14.M, (byte)9);
                    break;
                }
                break;
            }
            case 13: {
                // A missing item still closes the popup before returning.
                final ShopItem shopItem15 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem15 == null) {
                    Game.g();
                    return;
                }
                int amount2 = 1;
                // Only categories 4 and 7 read the dialog amount. Every other category always
                // sends 1.
                if (shopItem15.q == 4 || shopItem15.q == 7) {
                    try {
                        amount2 = Integer.parseInt(this.dialog.inputField.g());
                    }
                    catch (Exception e) {
                        amount2 = 1;
                    }
                }
                // Cases 13 and 14 differ only in the first byte sent: 0 here, swapMode there.
                PacketSender.getInstance().a((byte)0, (short)shopItem15.M, (byte)shopItem15.q, (short)amount2);
                if (Game.y) {
                    this.selectedIndex = -1;
                }
                Game.g();
                break;
            }
            case 14: {
                final ShopItem shopItem16 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem16 == null) {
                    Game.g();
                    return;
                }
                int amount3 = 1;
                if (shopItem16.q == 4 || shopItem16.q == 7) {
                    try {
                        amount3 = Integer.parseInt(this.dialog.inputField.g());
                    }
                    catch (Exception e) {
                        amount3 = 1;
                    }
                }
                PacketSender.getInstance().a(InventoryTab.swapMode, (short)shopItem16.M, (byte)shopItem16.q, (short)amount3);
                if (Game.y) {
                    this.selectedIndex = -1;
                }
                Game.g();
                break;
            }
            case 15: {
                final ShopItem shopItem17 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem17 == null) {
                    // Case 15 opens an amount dialog only for countable categories. Confirming it
                    // returns action 13 through slotEntry.
                    break;
                }
                if (shopItem17.q == 4 || shopItem17.q == 7) {
                    this.dialog = new DialogBox();
                    this.dialog.a(Codes.dr, this.slotEntry, true, Codes.dJ);
                    Game.q = this.dialog;
                    break;
                }
                break;
            }
            case 16: {
                final ShopItem shopItem18 = (ShopItem)oList.a(this.selectedIndex);
                if (shopItem18 == null) {
                    break;
                }
                if (shopItem18.q == 4 || shopItem18.q == 7) {
                    this.dialog = new DialogBox();
                    // Confirming this dialog returns action 14 through socketEntry.
                    this.dialog.a(Codes.ds, this.socketEntry, true, Codes.cP);
                    Game.q = this.dialog;
                    break;
                }
                break;
            }
            case 17: {
                final ObjectList oList4 = new ObjectList();
                // These two choices return action 19 with option 0 or option 1.
                oList4.a(new Widget(Codes.dv, 19, 0, this));
                oList4.a(new Widget(Codes.du, 19, 1, this));
                Game.n.a(oList4, 2, Codes.aN, false, null);
                break;
            }
            case 18: {
                // Case 18 acts on every category-3 item in ShopItem.z whose L matches the option
                // and whose v is 0. It does not use the current selection. The list is assumed to
                // hold no null entries.
                for (int j = 0; j < ShopItem.z.a(); ++j) {
                    final ShopItem shopItem19 = (ShopItem)ShopItem.z.a(j);
                    if (option == 0) {
                        if (shopItem19.q == 3 && shopItem19.L == 0 && shopItem19.v == 0) {
                            PacketSender.getInstance().a((byte)shopItem19.q, (short)shopItem19.M, (byte)1);
                        }
                    }
                    else if (option == 1 && shopItem19.q == 3 && shopItem19.L == 1 && shopItem19.v == 0) {
                        PacketSender.getInstance().a((byte)shopItem19.q, (short)shopItem19.M, (byte)1);
                    }
                }
                if (Game.y) {
                    this.selectedIndex = -1;
                }
                Game.g();
                break;
            }
            case 19: {
                // Counts the matching items first. With none, a notice is shown. Otherwise the
                // count is confirmed before action 18 runs.
                int count = 0;
                for (int k = 0; k < ShopItem.z.a(); ++k) {
                    final ShopItem shopItem20 = (ShopItem)ShopItem.z.a(k);
                    if (option == 0) {
                        // Unlike case 18, this count ignores v. The number shown can therefore
                        // exceed the number actually sent.
                        if (shopItem20.q == 3 && shopItem20.L == 0) {
                            ++count;
                        }
                    }
                    else if (option == 1 && shopItem20.q == 3 && shopItem20.L == 1) {
                        ++count;
                    }
                }
                if (count == 0) {
                    if (option == 0) {
                        Game.a(Codes.dw);
                        break;
                    }
                    if (option == 1) {
                        Game.a(Codes.dx);
                        break;
                    }
                    break;
                }
                else {
                    if (option == 0) {
                        Game.c(new StringBuffer(String.valueOf(Codes.aO)).append(count).append(Codes.dy).toString(), new Widget(Codes.aN, 18, 0, this));
                        break;
                    }
                    if (option == 1) {
                        Game.c(new StringBuffer(String.valueOf(Codes.aO)).append(count).append(Codes.dz).toString(), new Widget(Codes.aN, 18, 1, this));
                        break;
                    }
                    break;
                }
            }
            case 20: {
                // Cases 20, 21 and 23 always index ShopItem.z, whatever the tab's kind.
                final ShopItem shopItem21 = (ShopItem)ShopItem.z.a(this.selectedIndex);
                if (shopItem21 != null) {
                    PacketSender.getInstance().b((byte)0, (short)shopItem21.M, (byte)shopItem21.q);
                    // When a side panel is open, the selection is cleared after sending.
                    if (BattleHud.I > 0) {
                        this.selectedIndex = -1;
                        BattleHud.counter = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 21: {
                final ShopItem shopItem22 = (ShopItem)ShopItem.z.a(this.selectedIndex);
                if (shopItem22 != null) {
                    PacketSender.getInstance().b((byte)1, (short)shopItem22.M, (byte)shopItem22.q);
                    if (BattleHud.I > 0) {
                        this.selectedIndex = -1;
                        BattleHud.counter = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 22: {
                PacketSender.getInstance().h((byte)8);
                Game.a(Codes.O, new Widget(Codes.f, -1));
                break;
            }
            case 23: {
                final ShopItem shopItem23 = (ShopItem)ShopItem.z.a(this.selectedIndex);
                if (shopItem23 != null) {
                    PacketSender.getInstance().b((byte)0, (short)shopItem23.M);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds the popup entries for one item. The choice depends on the tab kind, on mode2 and on
     * the item's category. The entries are shared fields, so their text changes carry over to
     * later menus.
     */
    private ObjectList buildSubMenu(final ShopItem shopItem) {
        final ObjectList oList = new ObjectList();
        if (this.q == 0) {
            if (this.mode2 == InventoryTab.MODE_EQUIP) {
                if (shopItem.q == 3) {
                    // The item that matches the equipped hero card offers unequip. Any other
                    // category-3 item offers move.
                    if (FusionScreen.heroCard != null && FusionScreen.heroCard.M == shopItem.M && FusionScreen.heroCard.q == shopItem.q) {
                        oList.a(this.unequipEntry);
                    }
                    else {
                        oList.a(this.moveEntry);
                    }
                }
                else if (shopItem.q == 7 && shopItem.w == 11) {
                    if (!FusionScreen.confirmed) {
                        oList.a(this.moveEntry);
                    }
                    else {
                        oList.a(this.unequipEntry);
                    }
                }
            }
            else if (this.mode2 == InventoryTab.MODE_CRAFT) {
                if (shopItem.q == 3) {
                    oList.a(this.craftEntry);
                }
            }
            else if (this.mode2 == InventoryTab.MODE_FILTER) {
                // Category 5 gets no entry in filter mode.
                if (shopItem.q != 5) {
                    if (shopItem.q == 4 || shopItem.q == 7) {
                        oList.a(this.unsocketEntry);
                    }
                    else {
                        oList.a(this.socketEntry);
                    }
                }
            }
            else {
                // Equip, plus repair for category 3, is offered only in the state Game.u and only
                // when t is 1.
                if (Game.a_2 == Game.u && shopItem.t == 1) {
                    oList.a(this.equipEntry);
                    if (shopItem.q == 3) {
                        oList.a(this.repairEntry);
                    }
                }
                if (Game.a_2 != Game.u) {
                    oList.a(this.backEntry);
                    if (shopItem.q == 4 && shopItem.J < 2) {
                        oList.a(this.upgradeEntry);
                    }
                }
                if (Game.a_2 == Game.t_2) {
                    oList.a(this.useEntry);
                }
            }
        }
        else if (this.q == 9) {
            if (shopItem.q == 4 || shopItem.q == 7) {
                oList.a(this.unslotEntry);
            }
            else {
                oList.a(this.slotEntry);
            }
        }
        else if (this.q == 12) {
            oList.a(this.backEntry);
        }
        else {
            // Text is reset on every build because the shared entry may carry a previous label.
            // The trade branch below overwrites it again.
            this.defaultEntry.text = Codes.s;
            if (shopItem.q == 6 && shopItem.m <= 0) {
                this.defaultEntry.text = Codes.as;
            }
            oList.a(this.defaultEntry);
            if (this.mode2 == InventoryTab.MODE_TRADE) {
                this.defaultEntry.text = Codes.e;
                oList.a(this.inspectEntry);
            }
        }
        return oList;
    }
    
    @Override
    public final void a(final ScaledGraphics scaledGraphics) {
        ObjectList oList = null;
        if (this.q == 0) {
            oList = ShopItem.z;
        }
        else if (this.q == 9) {
            oList = ShopItem.A;
        }
        else if (this.q == 12) {
            oList = ShopItem.B;
        }
        else {
            oList = this.items;
        }
        Game.a(scaledGraphics);
        // Clips to the content area widened by one gap on each side. Scrolled cells outside it are
        // not drawn.
        scaledGraphics.d(this.pendingX - InventoryTab.cellGap, this.pendingY, InventoryTab.contentWidth + (InventoryTab.cellGap << 1), InventoryTab.contentHeight - InventoryTab.cellGap / 2 + 1);
        // Shifts drawing by the current scroll offset. The grid is then laid out in unscrolled
        // coordinates.
        scaledGraphics.a(-Screen.overlayLayer.a, -Screen.overlayLayer.b);
        for (int i = 0; i < oList.a(); ++i) {
            final ShopItem shopItem = (ShopItem)oList.a(i);
            if (shopItem != null) {
                // Cell centre is column × cellSize and row × cellSize plus half a cell. Index 7 in
                // 6 columns sits at column 1, row 1.
                shopItem.a(scaledGraphics, this.pendingX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize, this.pendingY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize, InventoryTab.cellSize, 0);
                if (this.mode2 == InventoryTab.MODE_EQUIP && FusionScreen.heroCard != null && ((shopItem.M == FusionScreen.heroCard.M && shopItem.q == FusionScreen.heroCard.q) || (shopItem.q == 7 && shopItem.w == 11 && FusionScreen.confirmed))) {
                    scaledGraphics.a(-397307);
                    // The marker box is inset by 4 px on every side of the cell.
                    scaledGraphics.b(this.pendingX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.pendingY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                }
                if (this.mode2 == InventoryTab.MODE_CRAFT) {
                    if (FusionScreen.leftCard != null && shopItem.M == FusionScreen.leftCard.M && shopItem.q == FusionScreen.leftCard.q) {
                        scaledGraphics.a(-397307);
                        scaledGraphics.b(this.pendingX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.pendingY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                    }
                    if (FusionScreen.rightCard != null && shopItem.M == FusionScreen.rightCard.M && shopItem.q == FusionScreen.rightCard.q) {
                        scaledGraphics.a(-2737107);
                        scaledGraphics.b(this.pendingX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.pendingY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                    }
                }
                // A cooldown sprite covers cooldown items in kind 0 while their slot's time
                // remains.
                if (shopItem.q == 4 && shopItem.J < 2 && this.q == 0 && Hero.potionCooldowns[shopItem.J].b > 0) {
                    scaledGraphics.a(ButtonBar.sprite7, 0, 0, InventoryTab.cellSize - 1, InventoryTab.cellSize - 1, 0, this.pendingX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize, this.pendingY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize, 3);
                }
            }
        }
        scaledGraphics.a(BattleHud.palette[1]);
        scaledGraphics.b(this.pendingX, this.pendingY, InventoryTab.contentWidth, InventoryTab.cellSize * this.rows);
        // Shades every other column and then every other row over the base fill, which gives a
        // checker pattern.
        for (int j = 0; j < this.columns / 2; ++j) {
            scaledGraphics.b(this.pendingX + InventoryTab.cellSize + (j * InventoryTab.cellSize << 1), this.pendingY, InventoryTab.cellSize, InventoryTab.cellSize * this.rows);
        }
        for (int k = 0; k < this.rows / 2; ++k) {
            scaledGraphics.b(this.pendingX, this.pendingY + InventoryTab.cellSize + (k * InventoryTab.cellSize << 1), InventoryTab.contentWidth, InventoryTab.cellSize);
        }
        // The selection is drawn as a filled box inset by 1 px, then an outline the size of the
        // cell.
        if (this.selectedIndex > -1 && BattleHud.mode == 1) {
            scaledGraphics.a(BattleHud.palette[2]);
            scaledGraphics.b(this.pendingX + this.selectedIndex % this.columns * InventoryTab.cellSize + 1, this.pendingY + this.selectedIndex / this.columns * InventoryTab.cellSize + 1, InventoryTab.cellSize - 2, InventoryTab.cellSize - 2);
            scaledGraphics.a(BattleHud.palette[3]);
            scaledGraphics.b(this.pendingX + this.selectedIndex % this.columns * InventoryTab.cellSize, this.pendingY + this.selectedIndex / this.columns * InventoryTab.cellSize, InventoryTab.cellSize, InventoryTab.cellSize);
        }
        // The item popup appears only after the hover counter passes spacing, and only while no
        // menu or dialog is open.
        if (!Game.n.a && Game.q == null && Game.r == null && BattleHud.mode == 1 && BattleHud.counter > InventoryTab.spacing) {
            this.drawPopup(scaledGraphics, false);
            if (this.subMenu != null) {
                for (int l = 0; l < this.subMenu.a(); ++l) {
                    final Widget widget = (Widget)this.subMenu.a(l);
                    widget.render(scaledGraphics, widget.x, widget.y);
                }
            }
        }
        // The tutorial overlay gets the focused item, or null, to point at.
        if (Battle.camera.a >= 0) {
            ShopItem shopItem3 = null;
            if (this.selectedIndex > -1 && BattleHud.mode == 1) {
                shopItem3 = (ShopItem)oList.a(this.selectedIndex);
            }
            if (!Game.n.a && Game.q == null && Game.r == null) {
                Battle.camera.a(scaledGraphics, shopItem3, this.q);
            }
        }
        if (!Game.A && this.mode2 == InventoryTab.MODE_PANEL) {
            ShopItem shopItem4 = null;
            if (this.selectedIndex > -1 && BattleHud.mode == 1) {
                shopItem4 = (ShopItem)oList.a(this.selectedIndex);
            }
            // With nothing selected, the frame shows the card Battle.d.Q.
            int cardId = Battle.d.Q;
            if (shopItem4 != null) {
                cardId = shopItem4.p;
            }
            BattleHud.drawFrame(scaledGraphics, cardId);
        }
    }
    
    @Override
    public final void b() {
        // Called every frame, so the tutorial camera ticks here.
        if (Battle.camera.a > 0) {
            Battle.camera.g();
        }
        if (BattleHud.mode == 1) {
            if (this.overlay != null) {
                this.overlay.c();
            }
            // Game.y scrolls by its own bar. Otherwise the overlay layer steps its own scroll.
            if (Game.y) {
                this.scrollBar.c();
            }
            else {
                Screen.overlayLayer.a();
            }
            ObjectList oList = null;
            if (this.q == 0) {
                oList = ShopItem.z;
            }
            else if (this.q == 9) {
                oList = ShopItem.A;
            }
            else if (this.q == 12) {
                oList = ShopItem.B;
            }
            else {
                oList = this.items;
            }
            // An emptied list drops focus from the grid.
            if (oList.a() == 0) {
                BattleHud.mode = 0;
                return;
            }
            // Keeps the selection inside the list after items were removed. Game.y clears the
            // selection instead of clamping it.
            if (this.selectedIndex >= oList.a()) {
                if (Game.y) {
                    this.selectedIndex = -1;
                    this.subMenu = null;
                }
                else {
                    this.selectedIndex = oList.a() - 1;
                }
            }
            // This compares the tab kind against a mode constant (4). Kind 4 tabs therefore never
            // build a tooltip.
            if (this.q != InventoryTab.MODE_TRADE) {
                final int index = this.selectedIndex;
                // the tooltip is built once the counter reaches the delay
                if (BattleHud.counter < InventoryTab.spacing + 2 && ++BattleHud.counter == InventoryTab.spacing) {
                    this.R = null;
                    this.itemValues = null;
                    this.T = null;
                    ObjectList current = null;
                    if (this.q == 0) {
                        current = ShopItem.z;
                    }
                    else if (this.q == 9) {
                        current = ShopItem.A;
                    }
                    else if (this.q == 12) {
                        current = ShopItem.B;
                    }
                    else {
                        current = this.items;
                    }
                    if (this.selectedIndex < current.a() && this.selectedIndex >= 0) {
                        final ShopItem shopItem = (ShopItem)current.a(this.selectedIndex);
                        if (shopItem.b()) {
                            BattleHud.counter = 0;
                        }
                        else {
                            this.X = shopItem.d_2;
                            this.Z = shopItem.L;
                            // Notes are shown for category-3 items and for every item in kind 8.
                            if (shopItem.q == 3 || this.q == 8) {
                                this.T = shopItem.notes;
                                this.W = shopItem.k;
                            }
                            this.overlay = null;
                            if (BattleHud.I > 0) {
                                int lines = 1;
                                this.R = shopItem.tooltipLines;
                                this.itemFontIds = shopItem.lineTypes;
                                if (shopItem.tooltipLines != null) {
                                    lines = 1 + this.R.length;
                                }
                                if (shopItem.notes != null) {
                                    lines += shopItem.notes.length;
                                }
                                // The tooltip gets its own scroll bar when its lines exceed the
                                // space left above the submenu.
                                if (lines * Game.P > InventoryTab.availHeight - this.extraHeight) {
                                    this.overlay = new ScrollBar(BattleHud.J, BattleHud.K, BattleHud.I, InventoryTab.availHeight, 0, 0, lines * Game.P - (InventoryTab.availHeight - this.extraHeight));
                                }
                                else if (Game.y) {
                                    this.overlay = new ScrollBar(BattleHud.J, BattleHud.K, BattleHud.I, InventoryTab.availHeight, 0, 0, 0);
                                }
                                this.c(shopItem);
                            }
                            else {
                                this.width = shopItem.o;
                                this.b(shopItem);
                                // The first two columns anchor the popup left and columns 2–4
                                // centre it. Later columns right-align it, so the popup stays on
                                // screen in a 6-wide grid.
                                if (this.selectedIndex % this.columns < 2) {
                                    this.originX = this.pendingX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize;
                                }
                                else if (this.selectedIndex % this.columns < 5) {
                                    this.originX = this.pendingX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize - this.width / 2;
                                }
                                else {
                                    this.originX = this.pendingX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize - this.width;
                                }
                            }
                        }
                    }
                    else {
                        if (this.selectedIndex > current.a() - 1) {
                            this.selectedIndex = current.a() - 1;
                        }
                        BattleHud.counter = 0;
                    }
                }
                // Tooltip text not yet loaded is requested from the server for kind 0. The request
                // goes out when the per-item counter l mod 100 is 3, that is, once every 100
                // frames of waiting.
                if (this.R == null && index >= 0 && index < oList.a()) {
                    final ShopItem shopItem = (ShopItem)oList.a(index);
                    if (shopItem.q != 5) {
                        if (shopItem.tooltipLines == null) {
                            if (shopItem.l % 100 == 3 && this.q == 0) {
                                PacketSender.getInstance().a((byte)0, (byte)shopItem.M);
                            }
                            ++shopItem.l;
                        }
                        else {
                            this.R = shopItem.tooltipLines;
                            this.itemFontIds = shopItem.lineTypes;
                            this.b(shopItem);
                        }
                    }
                }
            }
        }
        else {
            BattleHud.counter = 0;
        }
    }
    
    @Override
    public final void a_() {
        ObjectList oList = null;
        if (this.q == 0) {
            oList = ShopItem.z;
        }
        else if (this.q == 9) {
            oList = ShopItem.A;
        }
        else if (this.q == 12) {
            oList = ShopItem.B;
        }
        else {
            oList = this.items;
        }
        if (BattleHud.mode == 1) {
            final int selectedIndex = this.selectedIndex;
            boolean moved = false;
            if (this.overlay != null) {
                // While a tooltip scrolls, up and down scroll it by one line height, clamped to 0
                // through g, instead of moving the selection.
                if (Game.Z[2]) {
                    if (this.overlay.e > 0) {
                        final ScrollBar overlay = this.overlay;
                        overlay.e -= Game.P;
                    }
                    else {
                        this.overlay.e = 0;
                    }
                    Game.d(2);
                }
                else if (Game.Z[8]) {
                    if (this.overlay.e < this.overlay.g) {
                        final ScrollBar overlay2 = this.overlay;
                        overlay2.e += Game.P;
                    }
                    else {
                        this.overlay.e = this.overlay.g;
                    }
                    Game.d(8);
                }
            }
            else if (Game.Z[2]) {
                this.selectedIndex -= this.columns;
                Game.d(2);
                moved = true;
            }
            else if (Game.Z[8]) {
                this.selectedIndex += this.columns;
                Game.d(8);
                moved = true;
            }
            if (Game.Z[4]) {
                // Left on the first column hands focus out of the grid rather than wrapping.
                if (this.selectedIndex % this.columns == 0) {
                    BattleHud.mode = 0;
                }
                else {
                    --this.selectedIndex;
                }
                Game.d(4);
                moved = true;
            }
            else if (Game.Z[6]) {
                ++this.selectedIndex;
                Game.d(6);
                moved = true;
            }
            if (moved) {
                this.overlay = null;
                // Clamps the moved index into the list. Moving past either end does not leave an
                // invalid selection.
                this.selectedIndex = ButtonBar.clamp(this.selectedIndex, oList.a() - 1, false);
                if (!Game.y && (this.q == 0 || this.q == 9)) {
                    this.bU = this.itemEntry;
                }
                Animator.f = 10;
            }
            if (selectedIndex != this.selectedIndex) {
                // Scrolls so the selected row sits one row below the top.
                Screen.overlayLayer.a(0, (this.selectedIndex / this.columns - 1) * InventoryTab.cellSize);
                BattleHud.counter = 0;
            }
        }
        super.a_();
    }
    
    /**
     * Places a tooltip under the selected row when the row is in the upper half of the visible
     * rows, and above it otherwise. It is kept inside the screen bounds.
     */
    private void b(final ShopItem shopItem) {
        int scrolledRows = 0;
        if (Screen.overlayLayer.b > 0) {
            scrolledRows = Screen.overlayLayer.b / InventoryTab.cellSize;
        }
        int lines = 1;
        this.R = shopItem.tooltipLines;
        this.itemFontIds = shopItem.lineTypes;
        if (shopItem.tooltipLines != null) {
            lines = 1 + this.R.length;
        }
        if (shopItem.notes != null) {
            lines += shopItem.notes.length;
        }
        // scrolledRows counts whole rows scrolled off the top, so the half-screen test uses
        // on-screen rows.
        if (this.selectedIndex / this.columns < this.visibleRows / 2 + scrolledRows) {
            this.originY = this.pendingY + (1 + this.selectedIndex / this.columns) * InventoryTab.cellSize + 2;
            if (this.originY - Screen.overlayLayer.b + (lines + 1) * Game.P > Game.L - (Game.O - 5)) {
                this.originY = Game.L - (Game.O - 5) - ((lines + 1) * Game.P - Screen.overlayLayer.b);
            }
        }
        else {
            this.originY = this.pendingY + this.selectedIndex / this.columns * InventoryTab.cellSize - 7 - lines * Game.P - Screen.overlayLayer.b;
            if (this.originY - Screen.overlayLayer.b < 6) {
                this.originY = 6 + Screen.overlayLayer.b;
            }
        }
        if ((lines + 1) * Game.P > InventoryTab.availHeight - this.extraHeight) {
            this.overlay = new ScrollBar(this.originX, this.originY, this.width, InventoryTab.availHeight, 0, 0, (lines + 1) * Game.P - (InventoryTab.availHeight - this.extraHeight));
        }
        this.c(shopItem);
    }
    
    /**
     * For equippable category-3 items in kind 0, builds per-line + or − differences against the
     * item in the same slot. Green marks a gain and a different font marks a loss.
     */
    private void c(final ShopItem shopItem) {
        if (this.q == 0 && shopItem.q == 3 && (shopItem.K == 4 || shopItem.K == Battle.d.y)) {
            ShopItem shopItem2 = null;
            final byte slot = (byte)CardRegistry.l[shopItem.P];
            if (slot != -1) {
                shopItem2 = (ShopItem)ShopItem.y.get(new Byte(slot));
            }
            else {
                // With no fixed slot, the item is compared against whichever of slots 3 and 9 has
                // the lower component total. Ties pick slot 9.
                int firstTotal = 0;
                int secondTotal = 0;
                final ShopItem shopItem3 = (ShopItem)ShopItem.y.get(new Byte((byte)3));
                final ShopItem shopItem4 = (ShopItem)ShopItem.y.get(new Byte((byte)9));
                if (shopItem3 == null) {
                    shopItem2 = shopItem4;
                }
                else if (shopItem4 != null) {
                    for (int i = 0; i < shopItem3.components.length; ++i) {
                        firstTotal += shopItem3.components[i].b;
                    }
                    for (int j = 0; j < shopItem4.components.length; ++j) {
                        secondTotal += shopItem4.components[j].b;
                    }
                    if (firstTotal >= secondTotal) {
                        shopItem2 = shopItem4;
                    }
                    else {
                        shopItem2 = shopItem3;
                    }
                }
                else {
                    shopItem2 = shopItem3;
                }
            }
            if (shopItem2 == null) {
                return;
            }
            // Differences are shown only when the compared item shares card P.
            if (shopItem2.P != shopItem.P) {
                return;
            }
            // Sized from the tooltip lines. This assumes R is non-null and that components has at
            // least as many entries as R.
            this.itemValues = new String[this.R.length];
            this.valueFontIds = new int[this.R.length];
            for (int k = 0; k < this.itemValues.length; ++k) {
                this.itemValues[k] = "";
                this.valueFontIds[k] = 0;
                int l = 0;
                while (l < shopItem2.components.length) {
                    if (shopItem.components[k].a != shopItem2.components[l].a) {
                        ++l;
                    }
                    else {
                        final int diff = shopItem.components[k].b - shopItem2.components[l].b;
                        if (diff >= 0) {
                            this.valueFontIds[k] = 2;
                            this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append("+").toString();
                        }
                        else {
                            this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append("-").toString();
                            this.valueFontIds[k] = 6;
                        }
                        this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append(ShopItem.formatPercent(ShopItem.c[shopItem.components[k].a], ObjectUtil.e(diff))).toString();
                        final String label = new StringBuffer(String.valueOf(ShopItem.a[shopItem.components[k].a])).append(": ").append(ShopItem.formatPercent(ShopItem.c[shopItem.components[k].a], shopItem.components[k].b)).toString();
                        final int textWidth = Drawing.i.a(new StringBuffer(String.valueOf(label)).append(" ").append(this.itemValues[k]).toString());
                        // The popup width grows to fit the widest "label diff" line plus 10 px.
                        if (this.width < textWidth + 10) {
                            this.width = textWidth + 10;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public final void b_() {
        boolean handled = false;
        if (this.overlay != null && Game.c(this.overlay.c, this.overlay.d, this.overlay.a, this.overlay.b)) {
            this.overlay.a();
            handled = true;
        }
        if (Game.y && !handled) {
            this.scrollBar.a();
            Screen.overlayLayer.b = this.scrollBar.f;
        }
        if (Game.b(this.pendingX, this.pendingY, this.columns * InventoryTab.cellSize, InventoryTab.contentHeight - InventoryTab.cellGap / 2) && !handled) {
            // Maps the touch point to a cell index, with the scroll offset added to y. The
            // row-major math matches the drawing.
            final int cell = (Game.S - this.pendingX) / InventoryTab.cellSize + (Game.T - this.pendingY + Screen.overlayLayer.b) / InventoryTab.cellSize * this.columns;
            int size = 0;
            if (this.q == 0) {
                size = ShopItem.z.a();
            }
            else if (this.q == 9) {
                size = ShopItem.A.a();
            }
            else if (this.q == 12) {
                size = ShopItem.B.a();
            }
            else {
                size = this.items.a();
            }
            if (cell >= 0 && cell < size) {
                Game.G = false;
                // Tapping the already-selected cell confirms it. The default entry is used for
                // other kinds, and the item menu for 0, 9, 12 and kind-8 trade.
                if (cell == this.selectedIndex) {
                    if (BattleHud.I == 0) {
                        if (this.q != 0 && this.q != 9 && this.q != 12 && (this.q != 8 || this.mode2 != InventoryTab.MODE_TRADE)) {
                            this.defaultEntry.a();
                        }
                        else {
                            this.itemEntry.a();
                        }
                    }
                }
                else {
                    BattleHud.counter = 0;
                    this.selectedIndex = cell;
                    if (BattleHud.I > 0 && Game.y) {
                        this.extraHeight = 0;
                        ObjectList oList = null;
                        if (this.q == 0) {
                            oList = ShopItem.z;
                        }
                        else if (this.q == 9) {
                            oList = ShopItem.A;
                        }
                        else {
                            oList = this.items;
                        }
                        if (this.selectedIndex >= 0 && this.selectedIndex < oList.a()) {
                            this.subMenu = this.buildSubMenu((ShopItem)oList.a(this.selectedIndex));
                            this.drawItems(this.subMenu);
                            // Reserves two submenu entries per row. Three entries reserve 2 rows
                            // of height.
                            this.extraHeight = (this.subMenu.a() + 1) / 2 * Widget.defaultHeight;
                        }
                    }
                    this.overlay = null;
                }
                if (BattleHud.mode != 1) {
                    BattleHud.mode = 1;
                }
            }
            else {
                // A tap on an empty cell clears the selection.
                this.selectedIndex = -1;
                BattleHud.counter = 0;
                this.overlay = null;
            }
        }
        if (this.subMenu != null && BattleHud.mode == 1 && BattleHud.counter > InventoryTab.spacing) {
            for (int i = 0; i < this.subMenu.a(); ++i) {
                final Widget widget = (Widget)this.subMenu.a(i);
                widget.updateHover();
            }
        }
        super.b_();
    }
}
