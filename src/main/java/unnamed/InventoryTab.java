/*
 * Shows the held, stored or offered items of one list as a scrollable grid of cells and turns each
 * chosen action on the selected item into a packet, a confirmation or a dialog. The list comes
 * from ShopItem.registry, ShopItem.slotRegistry or ShopItem.tierRegistry for kinds 0, 9 and 12,
 * and from the list given to the constructor for every other kind. Every Widget made here carries
 * an action code (and sometimes an option) that comes back into onOwnerCommand, so popups,
 * confirms and dialogs chain into later cases of that switch. onTick counts BattleHud.hoverTicks
 * and builds the tooltip once the delay passes, render draws the grid and that tooltip, and
 * handleKeyInput and handleTouch move selectedIndex. The grid scroll lives in Screen.overlayLayer,
 * and the focus state lives in BattleHud.mode, so the grid acts on input only while that mode is
 * 1.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

/**
 * Item grid screen built on BattleHud. It uses the inherited kind, title, content position, button
 * slots, tooltip fields and the shared static mode and hoverTicks.
 */
public final class InventoryTab extends BattleHud
{
    /**
     * Values compared against tabMode. The static block sets them to 0, 1, 2, 3, 4 and 6.
     * MODE_EQUIP, MODE_CRAFT, MODE_STORAGE and MODE_TRADE change which entries buildSubMenu
     * offers. MODE_PANEL adds the player card frame in render.
     */
    public static byte MODE_DEFAULT;
    public static byte MODE_PANEL;
    public static byte MODE_STORAGE;
    public static byte MODE_EQUIP;
    public static byte MODE_TRADE;
    public static byte MODE_CRAFT;
    private static byte defaultMode;
    /**
     * Sent as the first byte of the deposit packet in case 14, where case 13 sends 0 for take-out.
     */
    private static byte depositMode;
    /**
     * Sell price per unit for categories other than 3 and 5 (case 11). priceBase, levelDivisor,
     * bonusPercent and priceCap feed the category-3 price. The static block gives them no value
     * here.
     */
    public static short sellMultiplier;
    public static short priceBase;
    public static short levelDivisor;
    public static short bonusPercent;
    /**
     * Per-unit price for category-5 items in case 11. It starts at 1, so by default the price
     * equals the item amount.
     */
    public static short craftMultiplier;
    public static short priceCap;
    public static short maxCount;
    public static short minCount;
    /** Cost of a broadcast message (the system tab's message item; server data). */
    public static int broadcastCost;
    /**
     * Set outside this class. onOpen reads it for kind 0 and clears it after re-sorting the bag.
     */
    public static boolean needsRefresh;
    /**
     * Sent as the first byte of the buy packet in cases 2 and 3, so the server knows which tab the
     * purchase came from.
     */
    private int tabType;
    /**
     * Cells per row, set in the constructor from contentWidth / cellSize. All index-to-cell
     * arithmetic (i % columns, i / columns) depends on it.
     */
    private int columns;
    private int rows;
    /**
     * How many whole rows fit in contentHeight. placeTooltip uses half of it to decide whether the
     * tooltip goes below or above the cell.
     */
    private int visibleRows;
    /**
     * Item count rounded up to a full row, with a minimum for kinds 0 and 9. It only serves to
     * derive rows.
     */
    private int totalSlots;
    /**
     * Index into the active list. -1 means no cell is selected; touch mode uses that state, and
     * onOwnerCommand ignores positive actions while it holds.
     */
    private int selectedIndex;
    /**
     * Height taken by the touch submenu under the side panel. It is subtracted from availHeight
     * before deciding whether the tooltip needs a scroll bar.
     */
    private int extraHeight;
    /**
     * Backing list for kinds other than 0, 9 and 12. For those three kinds each method reads the
     * ShopItem static list directly, so a replaced registry is picked up without rebuilding the
     * tab.
     */
    private ObjectList items;
    /**
     * The entry Widgets below are made once per tab and reused by every popup. buildSubMenu
     * changes the text of defaultEntry and onOwnerCommand changes the text of messageEntry, and
     * these texts stay on the shared objects.
     */
    private Widget defaultEntry;
    private Widget useEntry;
    private Widget closeEntry;
    private Widget dialogEntry;
    private Widget messageEntry;
    private Widget dropEntry;
    private Widget confirmDropEntry;
    private Widget itemEntry;
    private Widget shortcutEntry;
    private Widget sellEntry;
    private Widget confirmSellEntry;
    private Widget takeOutEntry;
    private Widget depositEntry;
    private Widget takeOutAmountEntry;
    private Widget depositAmountEntry;
    private Widget sellAllEntry;
    private Widget moveEntry;
    private Widget unequipEntry;
    private Widget inspectEntry;
    private Widget craftEntry;
    /**
     * Most recent amount dialog. Cases 2, 13 and 14 read its input field after it is confirmed, so
     * it must have been opened by case 0, 15 or 16 first.
     */
    private DialogBox dialog;
    /**
     * Scrolls the grid in touch mode. onOpen rebuilds it with the range stored in
     * Screen.overlayLayer.maxY.
     */
    private ScrollBar scrollBar;
    /**
     * Entries shown under the side panel in touch mode. handleTouch builds and lays them out,
     * render draws them, and onTick drops them when the selection falls off the list.
     */
    private ObjectList subMenu;
    /**
     * One of the MODE_ values, taken from the constructor argument after the field defaults are
     * set.
     */
    private byte tabMode;
    
    static {
        // MODE_CRAFT takes 6, so no mode constant equals 5.
        InventoryTab.MODE_DEFAULT = 0;
        InventoryTab.MODE_PANEL = 1;
        InventoryTab.MODE_STORAGE = 2;
        InventoryTab.MODE_EQUIP = 3;
        InventoryTab.MODE_TRADE = 4;
        InventoryTab.MODE_CRAFT = 6;
        InventoryTab.defaultMode = 0;
        InventoryTab.depositMode = 1;
        InventoryTab.craftMultiplier = 1;
        InventoryTab.minCount = 0;
        InventoryTab.needsRefresh = false;
    }
    
    /**
     * Chooses the list for the tab's kind, sizes the grid, creates every action Widget and then
     * calls onOpen. The list argument is always read for its size, even when the kind replaces it
     * with a registry.
     */
    public InventoryTab(final ObjectList list, final byte kind, final String title, final int tabType, final byte tabMode) {
        this.columns = 6;
        this.rows = 6;
        this.totalSlots = 60;
        this.selectedIndex = 0;
        this.extraHeight = 0;
        this.items = new ObjectList();
        this.tabMode = 0;
        this.kind = kind;
        // The grid starts one cell plus three gaps to the right of the left margin. Its top sits
        // one fifth down the screen, plus one cell and one pixel.
        this.contentX = this.leftMargin + InventoryTab.cellSize + InventoryTab.cellGap * 3;
        this.contentY = 0 + Game.screenHeight / 5 + InventoryTab.cellSize + 1;
        // For example, a contentWidth of 240 with cellSize 40 gives 6 columns. A contentHeight of
        // 200 then gives 5 visible rows.
        this.columns = InventoryTab.contentWidth / InventoryTab.cellSize;
        this.visibleRows = InventoryTab.contentHeight / InventoryTab.cellSize;
        this.totalSlots = list.size();
        // Pads the count up to a multiple of columns. For example, 14 items in 6 columns gives 14
        // + (6 − 2) = 18 slots.
        if (this.totalSlots % this.columns != 0) {
            this.totalSlots += this.columns - this.totalSlots % this.columns;
        }
        // Kind 0 ignores the list passed in and always shows ShopItem.registry. It still keeps the padded
        // size of the passed list as a lower bound.
        if (this.kind == 0) {
            this.items = ShopItem.registry;
            // Kind 0 shows at least Hero.bagSlots slots, so the grid keeps a fixed minimum
            // size even when few items are held.
            if (this.totalSlots < Hero.bagSlots) {
                this.totalSlots = Hero.bagSlots;
            }
        }
        else if (this.kind == 9) {
            this.items = ShopItem.slotRegistry;
            if (this.totalSlots < Hero.storageSlots) {
                this.totalSlots = Hero.storageSlots;
            }
        }
        else if (this.kind == 12) {
            this.items = ShopItem.tierRegistry;
        }
        else {
            this.items = list;
        }
        // Ceiling division of slots by columns. For example, 18 slots and 6 columns give (17 / 6)
        // + 1 = 3 rows, and render draws a frame of exactly that many rows.
        this.rows = (this.totalSlots - 1) / this.columns + 1;
        this.title = title;
        this.tabType = tabType;
        this.tabMode = tabMode;
        // An empty or null title falls back to a fixed label.
        if (title == null || title.length() == 0) {
            this.title = "Name Tab";
        }
        // The second Widget argument is the action code that comes back into onOwnerCommand(int, int). Each
        // entry here maps to a case of that switch.
        this.defaultEntry = new Widget(Codes.buyLabel, 0, this);
        this.useEntry = new Widget(Codes.useLabel, 6, this);
        // Action -1 closes the tab through handleBack().
        this.closeEntry = new Widget(Codes.tabBackLabel, -1, this);
        if (Game.touchMode) {
            this.closeEntry.text = Codes.okButtonLabel;
        }
        // dialogEntry (action 2) is the confirm target of the amount dialog in case 0.
        // messageEntry (action 3) is the confirm target of the single-unit prompts, whatever text
        // case 0 gives it.
        this.dialogEntry = new Widget(Codes.buyLabel, 2, this);
        this.messageEntry = new Widget(Codes.buyLabel, 3, this);
        this.dropEntry = new Widget(Codes.dropLabel, 4, this);
        this.confirmDropEntry = new Widget(Codes.dropLabel, 5, this);
        this.itemEntry = new Widget(Codes.itemSelectLabel, 7, this);
        this.shortcutEntry = new Widget(Codes.shortcutLabel, 8, this);
        this.sellEntry = new Widget(Codes.sellLabel, 11, this);
        this.confirmSellEntry = new Widget(Codes.sellLabel, 10, this);
        this.takeOutEntry = new Widget(Codes.takeOutLabel, 13, this);
        this.depositEntry = new Widget(Codes.depositLabel, 14, this);
        this.takeOutAmountEntry = new Widget(Codes.takeOutLabel, 15, this);
        this.depositAmountEntry = new Widget(Codes.depositLabel, 16, this);
        this.sellAllEntry = new Widget(Codes.sellAllLabel, 17, this);
        this.moveEntry = new Widget(Codes.putInLabel, 20, this);
        this.unequipEntry = new Widget(Codes.takeOutLabel, 21, this);
        this.inspectEntry = new Widget(Codes.inspectLabel, 22, this);
        this.craftEntry = new Widget(Codes.craftLabel, 23, this);
        // Runs the same reset as reopening the tab, so selection, scroll range and buttons are
        // ready before the first tick.
        this.onOpen();
    }
    
    /**
     * Resets selection and hover, refreshes the bag order when asked, and sets the scroll range
     * from the row count. It also binds the middle and right buttons to the current list and stays
     * in mode 0 when the list is empty.
     */
    @Override
    public final void onOpen() {
        // In touch mode nothing is selected until a cell is tapped. Otherwise the first cell starts
        // selected.
        if (Game.touchMode) {
            this.selectedIndex = -1;
        }
        else {
            this.selectedIndex = 0;
        }
        BattleHud.hoverTicks = 0;
        // count decides between leaving the grid unfocused and binding buttons. For kind 0 it is
        // read after the optional re-sort, so it reflects the sorted list.
        int count = 0;
        if (this.kind == 0) {
            // The kind-0 list is rebuilt through ShopItem.sortBag only when needsRefresh is set. The
            // flag is then cleared so the rebuild happens once per request.
            if (InventoryTab.needsRefresh) {
                ShopItem.registry = ShopItem.sortBag(ShopItem.registry);
                InventoryTab.needsRefresh = false;
            }
            count = ShopItem.registry.size();
        }
        else if (this.kind == 9) {
            count = ShopItem.slotRegistry.size();
        }
        else if (this.kind == 12) {
            count = ShopItem.tierRegistry.size();
        }
        else {
            count = this.items.size();
        }
        // The vertical range is the part of the grid taller than the view, plus 8 pixels, minus
        // one gap. For example, 10 rows of 40 pixels with contentHeight 200 and gap 4 give 400 −
        // 200 − 4 + 8 = 204.
        Screen.overlayLayer.setBounds(0, this.rows * InventoryTab.cellSize - InventoryTab.contentHeight - InventoryTab.cellGap + 8, 0, 0);
        // A new ScrollBar is built on every reset using the range just stored in
        // Screen.overlayLayer.maxY. The two must be set in this order.
        this.scrollBar = new ScrollBar(this.contentX, this.contentY, InventoryTab.contentWidth, InventoryTab.contentHeight, 0, 0, Screen.overlayLayer.maxY);
        // Drops any tooltip scroll bar from the previous opening, so key input goes back to moving
        // the selection.
        this.detailsScroll = null;
        // With nothing to show, the grid is left unfocused (mode 0), and the buttons are not
        // rebound.
        if (count == 0) {
            BattleHud.mode = 0;
        }
        else if (!Game.touchMode) {
            // Kind 8 in trade mode opens the per-item menu (action 7). In any other mode it uses
            // the direct confirm entry (action 0).
            if (this.kind == 8) {
                if (this.tabMode == InventoryTab.MODE_TRADE) {
                    this.middleButton = this.itemEntry;
                }
                else {
                    this.middleButton = this.defaultEntry;
                }
            }
            else if (this.kind == 9) {
                if (ShopItem.slotRegistry.size() > 0) {
                    this.middleButton = this.itemEntry;
                }
            }
            else if (this.kind == 12) {
                if (ShopItem.tierRegistry.size() > 0) {
                    this.middleButton = this.itemEntry;
                }
            }
            else if (this.kind == 0 && ShopItem.registry.size() > 0) {
                this.middleButton = this.itemEntry;
            }
            // The close entry is always bound to rightButton whenever the list is not empty.
            this.rightButton = this.closeEntry;
        }
        // Runs after the buttons are bound.
        super.onOpen();
    }
    
    /**
     * Clears the grid focus and puts the selection back on the first cell before the base class
     * closes the tab.
     */
    @Override
    public final void handleBack() {
        BattleHud.mode = 0;
        this.selectedIndex = 0;
        super.handleBack();
    }
    
    /**
     * Carries out one action code from an entry Widget. option is the extra value given to the
     * four-argument Widget constructor, such as a shortcut slot, a ring choice or a grade. Most
     * cases look up the selected item in the same list the grid shows. Cases 18 and 19 scan
     * ShopItem.registry, and cases 20, 21 and 23 index it directly.
     */
    @Override
    public final void onOwnerCommand(final int action, int option) {
        // Picks the same list as render and onTick, so selectedIndex points at the item the player
        // sees.
        ObjectList list = null;
        if (this.kind == 0) {
            list = ShopItem.registry;
        }
        else if (this.kind == 9) {
            list = ShopItem.slotRegistry;
        }
        else if (this.kind == 12) {
            list = ShopItem.tierRegistry;
        }
        else {
            list = this.items;
        }
        // Action -1 (close) and action 0 still run with no selection. Every positive action is
        // ignored then.
        if (this.selectedIndex < 0 && action > 0) {
            return;
        }
        // Without a side panel, any action restarts the hover count, so the floating tooltip is
        // rebuilt afterwards.
        if (BattleHud.popupWidth == 0) {
            BattleHud.hoverTicks = 0;
        }
        switch (action) {
            case -1: {
                this.handleBack();
                return;
            }
            default: {
                break;
            }
            case 0: {
                // Action 0 is the primary confirm. It branches on the item category.
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                // Items whose definition is still loading cannot be acted on, so the action stops here.
                if (shopItem.loadDefinition()) {
                    return;
                }
                if (shopItem.category == 4 || shopItem.category == 7) {
                    this.dialog = new DialogBox();
                    this.dialog.showNumericInput(Codes.buyAmountPrompt, this.dialogEntry, true, -1, shopItem.price, Codes.amountTitle, shopItem.getCurrencySuffix());
                    Game.activeMenu = this.dialog;
                    break;
                }
                if (shopItem.category == 3) {
                    this.messageEntry.text = Codes.buyLabel;
                    Game.showConfirm(new StringBuffer(String.valueOf(Codes.buyPrompt)).append("1 ").append(shopItem.displayName).append(". ").append(Codes.pricePrefix).append(shopItem.price).append(shopItem.getCurrencySuffix()).append("?").toString(), this.messageEntry);
                    break;
                }
                if (shopItem.category == 6) {
                    // Category 6 with a positive price asks a confirmation that includes the price.
                    // Free, it either shows a notice if its image is the player's weaponId or offers
                    // action 6.
                    if (shopItem.price > 0) {
                        this.messageEntry.text = Codes.buyLabel;
                        Game.showConfirm(new StringBuffer(String.valueOf(Codes.buyPrompt)).append(shopItem.displayName).append(". ").append(Codes.pricePrefix).append(shopItem.price).append(shopItem.getCurrencySuffix()).append("?").toString(), this.messageEntry);
                        break;
                    }
                    if (shopItem.imageId == GameWorld.player.weaponId) {
                        Game.showMessage(Codes.alreadyInUseText);
                        break;
                    }
                    // Only the label changes. messageEntry still carries action 3, so accepting
                    // the "use" confirm sends the same one-unit packet as a purchase.
                    this.messageEntry.text = Codes.useLabel;
                    Game.showConfirm(Codes.useConfirm, this.messageEntry);
                    break;
                }
                else if (shopItem.category == 8) {
                    this.messageEntry.text = Codes.itemSelectLabel;
                    Game.showConfirm(Codes.petConfirm, this.messageEntry);
                    break;
                }
                break;
            }
            // Same class check as case 6, done before the confirm. Accepting the confirm runs case
            // 6 through a fresh Widget.
            case 1: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                // A category-3 item is refused when its slot (class) is below 4 and differs from the
                // hero's class. Case 6 applies the same rule.
                if (shopItem.category == 3 && shopItem.heroClass != GameWorld.player.heroClass && shopItem.heroClass < 4) {
                    Game.showMessage(Codes.wrongClassText);
                    return;
                }
                Game.showConfirm(Codes.useConfirm, new Widget(Codes.useLabel, 6, this));
                break;
            }
            // Reads the amount typed into the dialog from case 0. Text that is not a number, such
            // as an empty field, becomes 1, while "12" sends 12. The packet carries tabType, the
            // item id and the amount, each narrowed to its field size.
            case 2: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                int amount = 0;
                try {
                    amount = Integer.parseInt(this.dialog.inputField.getText());
                }
                catch (Exception e) {
                    amount = 1;
                }
                PacketSender.getInstance().sendByteTwoShorts((byte)this.tabType, (short)shopItem.id, (short)amount);
                Game.clearOverlays();
                break;
            }
            // Sends a fixed amount of 1 for the single-unit confirms of case 0, unless the item
            // definition is still loading.
            case 3: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem != null) {
                    if (shopItem.loadDefinition()) {
                        return;
                    }
                    PacketSender.getInstance().sendByteTwoShorts((byte)this.tabType, (short)shopItem.id, (short)1);
                    Game.clearOverlays();
                }
                break;
            }
            // Asks for confirmation naming the item. Accepting it runs case 5 through
            // confirmDropEntry.
            case 4: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem != null) {
                    if (shopItem.loadDefinition()) {
                        return;
                    }
                    Game.showConfirm(new StringBuffer(String.valueOf(Codes.dropPrompt)).append(shopItem.displayName).append("?").toString(), this.confirmDropEntry);
                }
                break;
            }
            case 5: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem != null) {
                    if (shopItem.loadDefinition()) {
                        return;
                    }
                    // Sends category, id and a last byte of 0. Cases 10 and 18 send the same
                    // packet with 1 after a sell confirmation.
                    PacketSender.getInstance().sendByteShortByte((byte)shopItem.category, (short)shopItem.id, (byte)0);
                    BattleHud.hoverTicks = 0;
                    Game.clearOverlays();
                }
                break;
            }
            // Uses or equips the selected item. Category 4 is consumed through sendSlot, subject
            // to its cooldown and to full health or energy. Every other category is equipped into
            // the slot CardRegistry.kindSlots gives for its kind, or the player picks slot 3 or 9
            // when none is fixed.
            case 6: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                if (shopItem.category == 3 && shopItem.heroClass != GameWorld.player.heroClass && shopItem.heroClass < 4) {
                    Game.showMessage(Codes.wrongClassText);
                    return;
                }
                // Category 4 with potionKind 0 or 1 uses the cooldown Hero.potionCooldowns[potionKind]. It
                // is only used while that cooldown's time has run down to 0. Above 1 there is none.
                if (shopItem.category == 4) {
                    // The potionKind > 1 test comes first, so kinds 2 and above never index
                    // potionCooldowns. They are always usable.
                    if (shopItem.potionKind > 1 || Hero.potionCooldowns[shopItem.potionKind].remaining <= 0) {
                        // Moves the tutorial camera on when it is waiting at step (2, 4) and a
                        // potionKind-0 item is used.
                        if (GameWorld.camera.isAt(2, 4) && shopItem.potionKind == 0) {
                            ++GameWorld.camera.step;
                            GameWorld.camera.refresh();
                        }
                        // A potionKind-0 item is not sent while health is full, and a potionKind-1 item
                        // is not sent while energy is full.
                        if (shopItem.potionKind >= 2 || ((shopItem.potionKind != 0 || GameWorld.player.health != GameWorld.player.maxHealth) && (shopItem.potionKind != 1 || GameWorld.player.energy != GameWorld.player.maxEnergy))) {
                            PacketSender.getInstance().sendSlot((short)shopItem.id);
                            // Only potionKind 0 and 1 start a 2000 ms cooldown, stamped with the current
                            // time. The draw code shades the cell while remaining is positive.
                            if (shopItem.potionKind < 2) {
                                Hero.potionCooldowns[shopItem.potionKind].remaining = 2000;
                                Hero.potionCooldowns[shopItem.potionKind].duration = 2000;
                                Hero.potionCooldowns[shopItem.potionKind].timestamp = System.currentTimeMillis();
                            }
                        }
                    }
                }
                else {
                    // A CardRegistry.kindSlots value of -1 means no fixed slot is known. The player is
                    // then offered slot 3 or slot 9 through action 12.
                    if (CardRegistry.kindSlots[shopItem.kind] == -1) {
                        final ObjectList choices = new ObjectList();
                        // Option 0 makes case 12 equip into slot 3, and option 1 into slot 9.
                        final Widget firstChoice = new Widget(Codes.firstRingLabel, 12, 0, this);
                        // Looks up the item stored under key 3 in ShopItem.byId, the same key
                        // addComparison reads for slot 3, and shows its image on the choice.
                        final ShopItem firstRing = (ShopItem)ShopItem.byId.get(new Byte((byte)3));
                        if (firstRing != null) {
                            final ImageEntry firstImage = ImageCache.getPlayerImage((short)firstRing.imageId);
                            if (firstImage != null && firstImage.image != null) {
                                // A cached size of 0 is replaced by the bitmap's real size the
                                // first time it is used, and stored back into the cache entry.
                                if (firstImage.width == 0 || firstImage.height == 0) {
                                    firstImage.height = (short)Bitmap.getHeight(firstImage.image.image);
                                    firstImage.width = (short)Bitmap.getWidth(firstImage.image.image);
                                }
                                firstChoice.bindFrame(new MapImage(firstImage.image, firstImage.width, firstImage.height));
                            }
                        }
                        final Widget secondChoice = new Widget(Codes.secondRingLabel, 12, 1, this);
                        final ShopItem secondRing = (ShopItem)ShopItem.byId.get(new Byte((byte)9));
                        if (secondRing != null) {
                            final ImageEntry secondImage = ImageCache.getPlayerImage((short)secondRing.imageId);
                            if (secondImage != null && secondImage.image != null) {
                                if (secondImage.width == 0 || secondImage.height == 0) {
                                    secondImage.height = (short)Bitmap.getHeight(secondImage.image.image);
                                    secondImage.width = (short)Bitmap.getWidth(secondImage.image.image);
                                }
                                secondChoice.bindFrame(new MapImage(secondImage.image, secondImage.width, secondImage.height));
                            }
                        }
                        choices.add(firstChoice);
                        choices.add(secondChoice);
                        Game.popup.openSimple(choices, 2, Codes.ringSlotTitle, false, null);
                        // the choice stays open
                        break;
                    }
                    else {
                        // Equips into the fixed slot and advances the tutorial when it waits at
                        // step (3, 4).
                        PacketSender.getInstance().sendBytePairAlt((byte)shopItem.id, (byte)CardRegistry.kindSlots[shopItem.kind]);
                        if (GameWorld.camera.isAt(3, 4)) {
                            ++GameWorld.camera.step;
                            GameWorld.camera.refresh();
                        }
                    }
                }
                BattleHud.hoverTicks = 0;
                // While the tutorial is at step 5 of either stage, the popup is kept open and
                // Game.clearOverlays() is skipped.
                if (GameWorld.camera.isAt(2, 5) || GameWorld.camera.isAt(3, 5)) {
                    break;
                }
                Game.clearOverlays();
                break;
            }
            // Opens the per-item popup built by buildSubMenu. At the tutorial steps listed,
            // PopupMenu.hovered is forced on so the popup starts highlighted.
            case 7: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                ObjectList menu = this.buildSubMenu(shopItem);
                String popupTitle = Codes.itemMenuTitle;
                if (this.tabMode == InventoryTab.MODE_TRADE) {
                    popupTitle = Codes.tradeMenuTitle;
                }
                Game.popup.openSimple(menu, 2, popupTitle, false, null);
                if (GameWorld.camera.isAt(2, 9) || GameWorld.camera.isAt(2, 4) || GameWorld.camera.isAt(3, 4)) {
                    PopupMenu.hovered = true;
                    break;
                }
                break;
            }
            // Offers five shortcut slots labelled by input mode: numbered for touch, otherwise by
            // Resources.altSlotKeys or Resources.slotKeys. Each choice sends its index back as the
            // option of action 9.
            case 8: {
                final ObjectList choices = new ObjectList();
                for (int i = 0; i < 5; ++i) {
                    Widget choice = null;
                    if (Game.touchMode) {
                        choice = new Widget(new StringBuffer(String.valueOf(Codes.slotPrefix)).append(i + 1).toString(), 9, i, this);
                    }
                    else if (TextBox.altInput) {
                        choice = new Widget(new StringBuffer(String.valueOf(Codes.keyPrefix)).append(Resources.altSlotKeys[i]).toString(), 9, i, this);
                    }
                    else {
                        choice = new Widget(new StringBuffer(String.valueOf(Codes.keyPrefix)).append(Resources.slotKeys[i]).toString(), 9, i, this);
                    }
                    choices.add(choice);
                }
                Game.popup.openSimple(choices, 2, Codes.shortcutLabel, false, null);
                // Moves the tutorial from step 9 to step 10 of stage 2 when this popup opens
                // there.
                if (GameWorld.camera.mode >= 0 && GameWorld.camera.isAt(2, 9)) {
                    GameWorld.camera.step = 10;
                    PopupMenu.hovered = true;
                    break;
                }
                break;
            }
            case 9: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                // Only items with potionKind 0 or 1 can be placed on a shortcut.
                if (shopItem.potionKind > 1) {
                    return;
                }
                // Slot index 2 is refused with a message; it takes skills only.
                if (option == 2) {
                    Game.showMessage(Codes.skillsOnlyText);
                    return;
                }
                // Binds the item to the chosen slot of the hero's active action bank and refreshes
                // the shortcut display.
                Hero.actionSlots[Hero.activeBank][option].assign(shopItem.id, ActionSlot.STATE_READY, shopItem.potionKind);
                Quit.refresh();
                if (GameWorld.camera.mode >= 0 && (GameWorld.camera.isAt(2, 9) || GameWorld.camera.isAt(2, 10))) {
                    GameWorld.camera.step = 11;
                    GameWorld.camera.refresh();
                    break;
                }
                break;
            }
            // Sends the sell packet (last byte 1) after the confirm from case 11. Touch mode then
            // clears the selection, because the sold item's cell may now hold another item.
            case 10: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem != null) {
                    if (shopItem.loadDefinition()) {
                        return;
                    }
                    PacketSender.getInstance().sendByteShortByte((byte)shopItem.category, (short)shopItem.id, (byte)1);
                    if (Game.touchMode) {
                        this.selectedIndex = -1;
                    }
                    BattleHud.hoverTicks = 0;
                    Game.clearOverlays();
                }
                break;
            }
            // Works out the sale price for the prompt only. The packet itself is sent in case 10
            // and carries no price.
            case 11: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                if (shopItem.loadDefinition()) {
                    return;
                }
                int price = 0;
                if (shopItem.category == 3) {
                    // Category-3 price: ((level / levelDivisor) + 1) × priceBase × (100 + grade ×
                    // bonusPercent) / 100, capped at priceCap. For example, level 25, divisor 10, base
                    // 50, grade 2 and bonus 10 give 3 × 50 × 120 / 100 = 180. A levelDivisor of 0
                    // throws.
                    price = (shopItem.level / InventoryTab.levelDivisor + 1) * InventoryTab.priceBase * (100 + shopItem.grade * InventoryTab.bonusPercent) / 100;
                    if (price > InventoryTab.priceCap) {
                        price = InventoryTab.priceCap;
                    }
                }
                else if (shopItem.category == 5) {
                    // For example, 3 units with craftMultiplier 1 show a price of 3.
                    price = shopItem.amount * InventoryTab.craftMultiplier;
                }
                else {
                    price = shopItem.amount * InventoryTab.sellMultiplier;
                }
                // Accepting runs case 10 through confirmSellEntry.
                Game.showConfirm(new StringBuffer(String.valueOf(Codes.sellPrompt)).append(shopItem.displayName).append("? ").append(Codes.pricePrefix).append(price).append(" ").append(Codes.goldUnit).append(".").toString(), this.confirmSellEntry);
                break;
            }
            // Result of the ring-slot popup from case 6. Any option other than 0 or 1 sends
            // nothing.
            case 12: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    return;
                }
                if (option == 0) {
                    PacketSender.getInstance().sendBytePairAlt((byte)shopItem.id, (byte)3);
                    break;
                }
                if (option == 1) {
                    PacketSender.getInstance().sendBytePairAlt((byte)shopItem.id, (byte)9);
                    break;
                }
                break;
            }
            // Take-out confirm, reached directly from takeOutEntry or through the amount dialog of
            // case 15. The amount stays 1 unless the item is countable (category 4 or 7). Only
            // then is the dialog text parsed, with 1 as the fallback.
            case 13: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    Game.clearOverlays();
                    return;
                }
                int amount = 1;
                if (shopItem.category == 4 || shopItem.category == 7) {
                    try {
                        amount = Integer.parseInt(this.dialog.inputField.getText());
                    }
                    catch (Exception e) {
                        amount = 1;
                    }
                }
                // Cases 13 and 14 differ only in the first byte sent: 0 here, depositMode there.
                PacketSender.getInstance().sendMixed((byte)0, (short)shopItem.id, (byte)shopItem.category, (short)amount);
                if (Game.touchMode) {
                    this.selectedIndex = -1;
                }
                Game.clearOverlays();
                break;
            }
            case 14: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    Game.clearOverlays();
                    return;
                }
                int amount = 1;
                if (shopItem.category == 4 || shopItem.category == 7) {
                    try {
                        amount = Integer.parseInt(this.dialog.inputField.getText());
                    }
                    catch (Exception e) {
                        amount = 1;
                    }
                }
                PacketSender.getInstance().sendMixed(InventoryTab.depositMode, (short)shopItem.id, (byte)shopItem.category, (short)amount);
                if (Game.touchMode) {
                    this.selectedIndex = -1;
                }
                Game.clearOverlays();
                break;
            }
            case 15: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    // Case 15 opens an amount dialog only for countable categories. Confirming it
                    // returns action 13 through takeOutEntry.
                    break;
                }
                if (shopItem.category == 4 || shopItem.category == 7) {
                    this.dialog = new DialogBox();
                    this.dialog.showPrompt(Codes.takeOutAmountPrompt, this.takeOutEntry, true, Codes.takeOutConfirmLabel);
                    Game.activeMenu = this.dialog;
                    break;
                }
                break;
            }
            case 16: {
                final ShopItem shopItem = (ShopItem)list.get(this.selectedIndex);
                if (shopItem == null) {
                    break;
                }
                if (shopItem.category == 4 || shopItem.category == 7) {
                    this.dialog = new DialogBox();
                    // Confirming this dialog returns action 14 through depositEntry.
                    this.dialog.showPrompt(Codes.depositAmountPrompt, this.depositEntry, true, Codes.depositConfirmLabel);
                    Game.activeMenu = this.dialog;
                    break;
                }
                break;
            }
            // Starts bulk sell by asking which grade to sell. Each choice runs case 19 with option
            // 0 (normal) or 1 (good).
            case 17: {
                final ObjectList choices = new ObjectList();
                choices.add(new Widget(Codes.normalGradeLabel, 19, 0, this));
                choices.add(new Widget(Codes.goodGradeLabel, 19, 1, this));
                Game.popup.openSimple(choices, 2, Codes.sellLabel, false, null);
                break;
            }
            case 18: {
                // Case 18 acts on every category-3 item in ShopItem.registry whose grade
                // matches the option and whose locked is 0. It does not use the current selection.
                // The list is assumed to hold no null entries.
                for (int j = 0; j < ShopItem.registry.size(); ++j) {
                    final ShopItem shopItem = (ShopItem)ShopItem.registry.get(j);
                    if (option == 0) {
                        if (shopItem.category == 3 && shopItem.grade == 0 && shopItem.locked == 0) {
                            PacketSender.getInstance().sendByteShortByte((byte)shopItem.category, (short)shopItem.id, (byte)1);
                        }
                    }
                    else if (option == 1 && shopItem.category == 3 && shopItem.grade == 1 && shopItem.locked == 0) {
                        PacketSender.getInstance().sendByteShortByte((byte)shopItem.category, (short)shopItem.id, (byte)1);
                    }
                }
                if (Game.touchMode) {
                    this.selectedIndex = -1;
                }
                Game.clearOverlays();
                break;
            }
            // Counts unlocked category-3 items of the chosen grade. The confirm then runs case 18
            // with the same option.
            case 19: {
                int count = 0;
                for (int k = 0; k < ShopItem.registry.size(); ++k) {
                    final ShopItem shopItem = (ShopItem)ShopItem.registry.get(k);
                    if (option == 0) {
                        if (shopItem.category == 3 && shopItem.grade == 0 && shopItem.locked == 0) {
                            ++count;
                        }
                    }
                    else if (option == 1 && shopItem.category == 3 && shopItem.grade == 1 && shopItem.locked == 0) {
                        ++count;
                    }
                }
                // With nothing to sell, a message matching the grade replaces the confirm.
                if (count == 0) {
                    if (option == 0) {
                        Game.showMessage(Codes.noNormalGradeText);
                        break;
                    }
                    if (option == 1) {
                        Game.showMessage(Codes.noGoodGradeText);
                        break;
                    }
                    break;
                }
                else {
                    // For example, 4 matching items give the sell prompt followed by "4" and the
                    // normal-grade suffix.
                    if (option == 0) {
                        Game.showConfirm(new StringBuffer(String.valueOf(Codes.sellPrompt)).append(count).append(Codes.normalGradeSuffix).toString(), new Widget(Codes.sellLabel, 18, 0, this));
                        break;
                    }
                    if (option == 1) {
                        Game.showConfirm(new StringBuffer(String.valueOf(Codes.sellPrompt)).append(count).append(Codes.goodGradeSuffix).toString(), new Widget(Codes.sellLabel, 18, 1, this));
                        break;
                    }
                    break;
                }
            }
            // Sends first byte 0 (move in) for the selected bag item. Case 21 sends 1 (take out).
            // With a side panel open the selection and hover are cleared after sending.
            case 20: {
                // Cases 20, 21 and 23 always index ShopItem.registry, whatever the tab's kind.
                final ShopItem shopItem = (ShopItem)ShopItem.registry.get(this.selectedIndex);
                if (shopItem != null) {
                    PacketSender.getInstance().sendByteShortByteAlt((byte)0, (short)shopItem.id, (byte)shopItem.category);
                    if (BattleHud.popupWidth > 0) {
                        this.selectedIndex = -1;
                        BattleHud.hoverTicks = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 21: {
                final ShopItem shopItem = (ShopItem)ShopItem.registry.get(this.selectedIndex);
                if (shopItem != null) {
                    PacketSender.getInstance().sendByteShortByteAlt((byte)1, (short)shopItem.id, (byte)shopItem.category);
                    if (BattleHud.popupWidth > 0) {
                        this.selectedIndex = -1;
                        BattleHud.hoverTicks = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            // Sends a request that needs no selection, then shows a notice whose OK Widget carries
            // action -1.
            case 22: {
                PacketSender.getInstance().sendOpcode8((byte)8);
                Game.showMessage(Codes.requestSentText, new Widget(Codes.okButtonLabel, -1));
                break;
            }
            // Sends a craft request for the selected bag item with first byte 0.
            case 23: {
                final ShopItem shopItem = (ShopItem)ShopItem.registry.get(this.selectedIndex);
                if (shopItem != null) {
                    PacketSender.getInstance().sendByteShortAlt((byte)0, (short)shopItem.id);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Builds the popup entries for one item. The choice depends on the tab kind, on tabMode and on
     * the item's category. The entries are shared fields, so their text changes carry over to
     * later menus.
     */
    private ObjectList buildSubMenu(final ShopItem shopItem) {
        final ObjectList entries = new ObjectList();
        if (this.kind == 0) {
            // In equip mode a category-3 item offers unequip (action 21) when it matches
            // FusionScreen.heroCard by both id and category, and move in (action 20) otherwise.
            // Other categories, apart from material kind 11, get an empty menu.
            if (this.tabMode == InventoryTab.MODE_EQUIP) {
                if (shopItem.category == 3) {
                    if (FusionScreen.heroCard != null && FusionScreen.heroCard.id == shopItem.id && FusionScreen.heroCard.category == shopItem.category) {
                        entries.add(this.unequipEntry);
                    }
                    else {
                        entries.add(this.moveEntry);
                    }
                }
                else if (shopItem.category == 7 && shopItem.materialKind == 11) {
                    if (!FusionScreen.confirmed) {
                        entries.add(this.moveEntry);
                    }
                    else {
                        entries.add(this.unequipEntry);
                    }
                }
            }
            else if (this.tabMode == InventoryTab.MODE_CRAFT) {
                // Craft mode offers only the craft entry (action 23), and only for category-3
                // items.
                if (shopItem.category == 3) {
                    entries.add(this.craftEntry);
                }
            }
            else if (this.tabMode == InventoryTab.MODE_STORAGE) {
                // Category 5 gets no entry in storage mode.
                if (shopItem.category != 5) {
                    if (shopItem.category == 4 || shopItem.category == 7) {
                        entries.add(this.depositAmountEntry);
                    }
                    else {
                        entries.add(this.depositEntry);
                    }
                }
            }
            else {
                // Sell, plus bulk sell for category 3, is offered only on the shop screen and only
                // when the item is sellable (1).
                if (Game.activeScreen == Game.shopScreen && shopItem.sellable == 1) {
                    entries.add(this.sellEntry);
                    if (shopItem.category == 3) {
                        entries.add(this.sellAllEntry);
                    }
                }
                // Outside the shop screen every item can be used. Category-4 items with potionKind
                // 0 or 1 also get the shortcut entry, since case 9 accepts only those.
                if (Game.activeScreen != Game.shopScreen) {
                    entries.add(this.useEntry);
                    if (shopItem.category == 4 && shopItem.potionKind < 2) {
                        entries.add(this.shortcutEntry);
                    }
                }
                // Drop (action 4) is offered only while the navigator screen is active.
                if (Game.activeScreen == Game.navigator) {
                    entries.add(this.dropEntry);
                }
            }
        }
        else if (this.kind == 9) {
            if (shopItem.category == 4 || shopItem.category == 7) {
                entries.add(this.takeOutAmountEntry);
            }
            else {
                entries.add(this.takeOutEntry);
            }
        }
        else if (this.kind == 12) {
            entries.add(this.useEntry);
        }
        else {
            // The label is reset on each call, then becomes "use" for free category-6 items. Trade
            // mode overwrites it again and adds inspect (action 22). The action code stays 0 in
            // every case.
            this.defaultEntry.text = Codes.buyLabel;
            if (shopItem.category == 6 && shopItem.price <= 0) {
                this.defaultEntry.text = Codes.useLabel;
            }
            entries.add(this.defaultEntry);
            if (this.tabMode == InventoryTab.MODE_TRADE) {
                this.defaultEntry.text = Codes.itemSelectLabel;
                entries.add(this.inspectEntry);
            }
        }
        return entries;
    }
    
    /**
     * Draws the item cells in the scrolled and clipped content area, then the highlight frames,
     * cooldown shading, grid lines and selection. It then draws the tooltip after the hover delay,
     * the tutorial hint and, in panel mode, the player card.
     */
    @Override
    public final void render(final ScaledGraphics g) {
        ObjectList list = null;
        if (this.kind == 0) {
            list = ShopItem.registry;
        }
        else if (this.kind == 9) {
            list = ShopItem.slotRegistry;
        }
        else if (this.kind == 12) {
            list = ShopItem.tierRegistry;
        }
        else {
            list = this.items;
        }
        Game.resetClip(g);
        // Clips to the grid area, widened by one gap on each side so cell highlights at the edges
        // are not cut off.
        g.setClip(this.contentX - InventoryTab.cellGap, this.contentY, InventoryTab.contentWidth + (InventoryTab.cellGap << 1), InventoryTab.contentHeight - InventoryTab.cellGap / 2 + 1);
        // Shifts drawing by the overlay scroll, so cell positions are computed in unscrolled grid
        // space.
        g.translate(-Screen.overlayLayer.x, -Screen.overlayLayer.y);
        for (int i = 0; i < list.size(); ++i) {
            final ShopItem shopItem = (ShopItem)list.get(i);
            if (shopItem != null) {
                // Cell centre from the index. For example, with 6 columns and cellSize 40, item 8
                // sits in column 2, row 1, so its centre is contentX + 20 + 80 and contentY + 20 +
                // 40.
                shopItem.draw(g, this.contentX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize, this.contentY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize, InventoryTab.cellSize, 0);
                // In equip mode, frames the item matching FusionScreen.heroCard, and category-7
                // material kind 11 once FusionScreen.confirmed is set. The frame is inset 4 pixels
                // from the cell border.
                if (this.tabMode == InventoryTab.MODE_EQUIP && FusionScreen.heroCard != null && ((shopItem.id == FusionScreen.heroCard.id && shopItem.category == FusionScreen.heroCard.category) || (shopItem.category == 7 && shopItem.materialKind == 11 && FusionScreen.confirmed))) {
                    g.setColor(-397307);
                    g.drawRect(this.contentX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.contentY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                }
                // In craft mode the left and right fusion cards get frames in two different
                // colours, so both picks are visible at once.
                if (this.tabMode == InventoryTab.MODE_CRAFT) {
                    if (FusionScreen.leftCard != null && shopItem.id == FusionScreen.leftCard.id && shopItem.category == FusionScreen.leftCard.category) {
                        g.setColor(-397307);
                        g.drawRect(this.contentX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.contentY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                    }
                    if (FusionScreen.rightCard != null && shopItem.id == FusionScreen.rightCard.id && shopItem.category == FusionScreen.rightCard.category) {
                        g.setColor(-2737107);
                        g.drawRect(this.contentX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, this.contentY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize - InventoryTab.cellSize / 2 + 4, InventoryTab.cellSize - 8, InventoryTab.cellSize - 8);
                    }
                }
                // Shades bag potions (kind 0, potionKind 0 or 1) whose cooldown still has time
                // left, matching the check in case 6.
                if (shopItem.category == 4 && shopItem.potionKind < 2 && this.kind == 0 && Hero.potionCooldowns[shopItem.potionKind].remaining > 0) {
                    g.drawRegion(ButtonBar.disabledOverlay, 0, 0, InventoryTab.cellSize - 1, InventoryTab.cellSize - 1, 0, this.contentX + InventoryTab.cellSize / 2 + i % this.columns * InventoryTab.cellSize, this.contentY + InventoryTab.cellSize / 2 + i / this.columns * InventoryTab.cellSize, 3);
                }
            }
        }
        // The outer frame is drawn after the items and before the selection, so the selection
        // outline lies over the grid lines.
        g.setColor(BattleHud.palette[1]);
        g.drawRect(this.contentX, this.contentY, InventoryTab.contentWidth, InventoryTab.cellSize * this.rows);
        // Outlines every other column and then every other row inside the outer frame, which gives
        // the grid lines.
        for (int j = 0; j < this.columns / 2; ++j) {
            g.drawRect(this.contentX + InventoryTab.cellSize + (j * InventoryTab.cellSize << 1), this.contentY, InventoryTab.cellSize, InventoryTab.cellSize * this.rows);
        }
        for (int k = 0; k < this.rows / 2; ++k) {
            g.drawRect(this.contentX, this.contentY + InventoryTab.cellSize + (k * InventoryTab.cellSize << 1), InventoryTab.contentWidth, InventoryTab.cellSize);
        }
        // The selection is drawn as an outline inset by 1 px, then an outline the size of the
        // cell.
        if (this.selectedIndex > -1 && BattleHud.mode == 1) {
            g.setColor(BattleHud.palette[2]);
            g.drawRect(this.contentX + this.selectedIndex % this.columns * InventoryTab.cellSize + 1, this.contentY + this.selectedIndex / this.columns * InventoryTab.cellSize + 1, InventoryTab.cellSize - 2, InventoryTab.cellSize - 2);
            g.setColor(BattleHud.palette[3]);
            g.drawRect(this.contentX + this.selectedIndex % this.columns * InventoryTab.cellSize, this.contentY + this.selectedIndex / this.columns * InventoryTab.cellSize, InventoryTab.cellSize, InventoryTab.cellSize);
        }
        // The item popup appears only after hoverTicks passes tooltipDelay, and only while no
        // menu or dialog is open.
        if (!Game.popup.isShown && Game.activeMenu == null && Game.activeDialog == null && BattleHud.mode == 1 && BattleHud.hoverTicks > InventoryTab.tooltipDelay) {
            this.drawDetails(g, false);
            if (this.subMenu != null) {
                for (int l = 0; l < this.subMenu.size(); ++l) {
                    final Widget widget = (Widget)this.subMenu.get(l);
                    widget.render(g, widget.x, widget.y);
                }
            }
        }
        // The tutorial hint gets the selected item, or null, and is drawn only when no popup, menu
        // or dialog covers the grid.
        if (GameWorld.camera.mode >= 0) {
            ShopItem selectedItem = null;
            if (this.selectedIndex > -1 && BattleHud.mode == 1) {
                selectedItem = (ShopItem)list.get(this.selectedIndex);
            }
            if (!Game.popup.isShown && Game.activeMenu == null && Game.activeDialog == null) {
                GameWorld.camera.drawHint(g, selectedItem, this.kind);
            }
        }
        // With nothing selected, the frame falls back to the player's current weapon card.
        if (!Game.compact && this.tabMode == InventoryTab.MODE_PANEL) {
            ShopItem selectedItem = null;
            if (this.selectedIndex > -1 && BattleHud.mode == 1) {
                selectedItem = (ShopItem)list.get(this.selectedIndex);
            }
            // With nothing selected, the frame shows the card GameWorld.player.weaponId.
            int cardId = GameWorld.player.weaponId;
            if (selectedItem != null) {
                cardId = selectedItem.imageId;
            }
            BattleHud.drawPlayer(g, cardId);
        }
    }
    
    /**
     * Advances the tutorial, updates whichever scroll applies and keeps the selection within the
     * list. It counts hover ticks, builds the tooltip on the tick the delay is reached, and asks
     * the server for tooltip text that has not arrived yet.
     */
    @Override
    public final void onTick() {
        // Only a positive camera mode ticks here, while render draws hints for any mode of 0 or
        // above.
        if (GameWorld.camera.mode > 0) {
            GameWorld.camera.tick();
        }
        // Outside mode 1 the hover count is held at 0, so no tooltip builds while the grid is not
        // focused.
        if (BattleHud.mode == 1) {
            if (this.detailsScroll != null) {
                this.detailsScroll.update();
            }
            // Touch mode scrolls by its own bar. Otherwise the overlay layer steps its own scroll.
            if (Game.touchMode) {
                this.scrollBar.update();
            }
            else {
                Screen.overlayLayer.stepBounded();
            }
            ObjectList list = null;
            if (this.kind == 0) {
                list = ShopItem.registry;
            }
            else if (this.kind == 9) {
                list = ShopItem.slotRegistry;
            }
            else if (this.kind == 12) {
                list = ShopItem.tierRegistry;
            }
            else {
                list = this.items;
            }
            // An emptied list drops the focus at once, before any index is used.
            if (list.size() == 0) {
                BattleHud.mode = 0;
                return;
            }
            // Keeps the selection inside the list after items were removed. Touch mode clears the
            // selection instead of clamping it.
            if (this.selectedIndex >= list.size()) {
                if (Game.touchMode) {
                    this.selectedIndex = -1;
                    this.subMenu = null;
                }
                else {
                    this.selectedIndex = list.size() - 1;
                }
            }
            // The tab's kind, not its tabMode, is compared with MODE_TRADE (4), so a tab of kind 4
            // never builds tooltips.
            if (this.kind != InventoryTab.MODE_TRADE) {
                final int index = this.selectedIndex;
                // the tooltip is built once hoverTicks reaches the delay
                if (BattleHud.hoverTicks < InventoryTab.tooltipDelay + 2 && ++BattleHud.hoverTicks == InventoryTab.tooltipDelay) {
                    // Clears the inherited tooltip lines, comparison values and notes, so nothing
                    // from the previous item is left if the new one has none.
                    super.items = null;
                    this.itemValues = null;
                    this.subLabels = null;
                    ObjectList current = null;
                    if (this.kind == 0) {
                        current = ShopItem.registry;
                    }
                    else if (this.kind == 9) {
                        current = ShopItem.slotRegistry;
                    }
                    else if (this.kind == 12) {
                        current = ShopItem.tierRegistry;
                    }
                    else {
                        current = this.items;
                    }
                    if (this.selectedIndex < current.size() && this.selectedIndex >= 0) {
                        final ShopItem shopItem = (ShopItem)current.get(this.selectedIndex);
                        // A definition still loading sets the count back to 0, so the build is
                        // tried again after another full delay.
                        if (shopItem.loadDefinition()) {
                            BattleHud.hoverTicks = 0;
                        }
                        else {
                            this.caption = shopItem.displayName;
                            this.captionFontId = shopItem.grade;
                            // Notes are shown for category-3 items in any tab and for every item
                            // in a kind-8 tab.
                            if (shopItem.category == 3 || this.kind == 8) {
                                this.subLabels = shopItem.notes;
                                this.subFontIds = shopItem.noteTypes;
                            }
                            this.detailsScroll = null;
                            // Side panel path. For example, 4 tooltip lines and 2 notes give 1 + 4
                            // + 2 = 7 lines. At lineHeight 14 that is 98 pixels, so with
                            // availHeight 80 and no extraHeight the scroll range is 18.
                            if (BattleHud.popupWidth > 0) {
                                int lines = 1;
                                super.items = shopItem.tooltipLines;
                                this.itemFontIds = shopItem.lineTypes;
                                if (shopItem.tooltipLines != null) {
                                    lines = 1 + super.items.length;
                                }
                                if (shopItem.notes != null) {
                                    lines += shopItem.notes.length;
                                }
                                if (lines * Game.lineHeight > InventoryTab.availHeight - this.extraHeight) {
                                    this.detailsScroll = new ScrollBar(BattleHud.popupX, BattleHud.popupY, BattleHud.popupWidth, InventoryTab.availHeight, 0, 0, lines * Game.lineHeight - (InventoryTab.availHeight - this.extraHeight));
                                }
                                else if (Game.touchMode) {
                                    // A scroll bar with range 0 still marks the panel area, which
                                    // handleTouch checks before the grid.
                                    this.detailsScroll = new ScrollBar(BattleHud.popupX, BattleHud.popupY, BattleHud.popupWidth, InventoryTab.availHeight, 0, 0, 0);
                                }
                                this.addComparison(shopItem);
                            }
                            else {
                                // Floating tooltip path. The width comes from the item, and
                                // placeTooltip sets originY before originX is set below.
                                this.width = shopItem.panelWidth;
                                this.placeTooltip(shopItem);
                                // Columns 0 and 1 put the tooltip's left edge at the cell centre,
                                // columns 2 to 4 centre it on the cell, and later columns put its
                                // right edge at the cell centre. This keeps it inside the grid
                                // width.
                                if (this.selectedIndex % this.columns < 2) {
                                    this.originX = this.contentX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize;
                                }
                                else if (this.selectedIndex % this.columns < 5) {
                                    this.originX = this.contentX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize - this.width / 2;
                                }
                                else {
                                    this.originX = this.contentX + InventoryTab.cellSize / 2 + this.selectedIndex % this.columns * InventoryTab.cellSize - this.width;
                                }
                                // placeTooltip made the tooltip's scroll bar at the previous originX; it follows the popup's place.
                                if (this.detailsScroll != null) {
                                    this.detailsScroll.x = this.originX;
                                }
                            }
                        }
                    }
                    else {
                        // A selection past the end is pulled back to the last item, and the hover
                        // count restarts.
                        if (this.selectedIndex > current.size() - 1) {
                            this.selectedIndex = current.size() - 1;
                        }
                        BattleHud.hoverTicks = 0;
                    }
                }
                // Tooltip text not yet loaded is requested from the server for kind 0. The request
                // goes out when the per-item counter requestTicks mod 100 is 3, that is, once every 100
                // frames of waiting.
                if (super.items == null && index >= 0 && index < list.size()) {
                    final ShopItem shopItem = (ShopItem)list.get(index);
                    if (shopItem.category != 5) {
                        if (shopItem.tooltipLines == null) {
                            if (shopItem.requestTicks % 100 == 3 && this.kind == 0) {
                                PacketSender.getInstance().sendBytePair((byte)0, (byte)shopItem.id);
                            }
                            ++shopItem.requestTicks;
                        }
                        else {
                            // When the requested lines have arrived, they are shown without
                            // waiting for another hover delay.
                            super.items = shopItem.tooltipLines;
                            this.itemFontIds = shopItem.lineTypes;
                            this.placeTooltip(shopItem);
                        }
                    }
                }
            }
        }
        else {
            BattleHud.hoverTicks = 0;
        }
    }
    
    /**
     * Moves the selection with the arrow keys while the grid has focus. While a tooltip scroll
     * exists, up and down scroll the tooltip and left and right still move the selection. Any
     * change of cell scrolls the grid and restarts the hover count.
     */
    @Override
    public final void handleKeyInput() {
        ObjectList list = null;
        if (this.kind == 0) {
            list = ShopItem.registry;
        }
        else if (this.kind == 9) {
            list = ShopItem.slotRegistry;
        }
        else if (this.kind == 12) {
            list = ShopItem.tierRegistry;
        }
        else {
            list = this.items;
        }
        if (BattleHud.mode == 1) {
            final int previousIndex = this.selectedIndex;
            boolean moved = false;
            if (this.detailsScroll != null) {
                // While a tooltip scrolls, up and down scroll it by one line height, clamped to 0
                // through maxTarget, instead of moving the selection.
                if (Game.keyStates[2]) {
                    if (this.detailsScroll.target > 0) {
                        this.detailsScroll.target -= Game.lineHeight;
                    }
                    else {
                        this.detailsScroll.target = 0;
                    }
                    Game.consumeKey(2);
                }
                else if (Game.keyStates[8]) {
                    if (this.detailsScroll.target < this.detailsScroll.maxTarget) {
                        this.detailsScroll.target += Game.lineHeight;
                    }
                    else {
                        this.detailsScroll.target = this.detailsScroll.maxTarget;
                    }
                    Game.consumeKey(8);
                }
            }
            else if (Game.keyStates[2]) {
                this.selectedIndex -= this.columns;
                Game.consumeKey(2);
                moved = true;
            }
            else if (Game.keyStates[8]) {
                this.selectedIndex += this.columns;
                Game.consumeKey(8);
                moved = true;
            }
            // Left from the first column leaves the grid (mode 0) instead of wrapping to the
            // previous row. Right has no such limit, and the clamp below keeps it in range.
            if (Game.keyStates[4]) {
                if (this.selectedIndex % this.columns == 0) {
                    BattleHud.mode = 0;
                }
                else {
                    --this.selectedIndex;
                }
                Game.consumeKey(4);
                moved = true;
            }
            else if (Game.keyStates[6]) {
                ++this.selectedIndex;
                Game.consumeKey(6);
                moved = true;
            }
            if (moved) {
                this.detailsScroll = null;
                // Any move drops the tooltip scroll and clamps the index with ButtonBar.clamp
                // against the last list index. Up from the top row or down past the end is caught
                // here.
                this.selectedIndex = ButtonBar.clamp(this.selectedIndex, list.size() - 1, false);
                if (!Game.touchMode && (this.kind == 0 || this.kind == 9)) {
                    this.middleButton = this.itemEntry;
                }
                // Sets Animator.frameDelay to 10 after each move.
                Animator.frameDelay = 10;
            }
            if (previousIndex != this.selectedIndex) {
                // Scrolls so the selected row is second from the top. For example, index 14 in 6
                // columns is row 2, so the target is one cellSize down.
                Screen.overlayLayer.setTarget(0, (this.selectedIndex / this.columns - 1) * InventoryTab.cellSize);
                BattleHud.hoverTicks = 0;
            }
        }
        super.handleKeyInput();
    }
    
    /**
     * Puts the floating tooltip below or above the selected cell and keeps it on screen. It then
     * adds a scroll bar when the text is taller than the room, and fills the comparison values.
     */
    private void placeTooltip(final ShopItem shopItem) {
        // Counts the rows scrolled past, so the half-view test below is made against the visible
        // rows.
        int scrolledRows = 0;
        if (Screen.overlayLayer.y > 0) {
            scrolledRows = Screen.overlayLayer.y / InventoryTab.cellSize;
        }
        int lines = 1;
        super.items = shopItem.tooltipLines;
        this.itemFontIds = shopItem.lineTypes;
        if (shopItem.tooltipLines != null) {
            lines = 1 + super.items.length;
        }
        if (shopItem.notes != null) {
            lines += shopItem.notes.length;
        }
        // Rows in the upper half of the view put the tooltip just under the cell. For example,
        // with 5 visible rows and no scroll, rows 0 and 1 go below and later rows go above.
        if (this.selectedIndex / this.columns < this.visibleRows / 2 + scrolledRows) {
            this.originY = this.contentY + (1 + this.selectedIndex / this.columns) * InventoryTab.cellSize + 2;
            // If the tooltip would run into the bottom bar, it is lifted so its last line ends 5
            // pixels above the bar's top edge, allowing for the scroll offset.
            if (this.originY - Screen.overlayLayer.y + (lines + 1) * Game.lineHeight > Game.screenHeight - (Game.barHeight - 5)) {
                this.originY = Game.screenHeight - (Game.barHeight - 5) - ((lines + 1) * Game.lineHeight - Screen.overlayLayer.y);
            }
        }
        else {
            // Above the cell the tooltip ends 7 pixels over the cell top. It is clamped to 6
            // pixels below the visible top.
            this.originY = this.contentY + this.selectedIndex / this.columns * InventoryTab.cellSize - 7 - lines * Game.lineHeight;
            if (this.originY - Screen.overlayLayer.y < 6) {
                this.originY = 6 + Screen.overlayLayer.y;
            }
        }
        // Adds one line for the caption. The scroll bar starts at the current originX, which
        // onTick later moves.
        if ((lines + 1) * Game.lineHeight > InventoryTab.availHeight - this.extraHeight) {
            this.detailsScroll = new ScrollBar(this.originX, this.originY, this.width, InventoryTab.availHeight, 0, 0, (lines + 1) * Game.lineHeight - (InventoryTab.availHeight - this.extraHeight));
        }
        this.addComparison(shopItem);
    }
    
    /**
     * Shows, for each tooltip line, how the item's stat differs from the item already equipped in
     * the same slot. This is done only for kind-0 category-3 items the hero can wear (class 4 or
     * the hero's own class). Positive or zero differences get font 2 with "+", negative ones font
     * 6 with "−". The popup is widened to fit.
     */
    private void addComparison(final ShopItem shopItem) {
        if (this.kind == 0 && shopItem.category == 3 && (shopItem.heroClass == 4 || shopItem.heroClass == GameWorld.player.heroClass)) {
            ShopItem equipped = null;
            // A slot of -1 has no single slot, so the comparison picks between the items stored
            // under keys 3 and 9 in ShopItem.byId.
            final byte slot = (byte)CardRegistry.kindSlots[shopItem.kind];
            if (slot != -1) {
                equipped = (ShopItem)ShopItem.byId.get(new Byte(slot));
            }
            else {
                // When both exist, the comparison is made against the one with the smaller total
                // of component amounts, and a tie picks the second. For example, totals 30 and 25
                // compare against the second ring.
                int firstTotal = 0;
                int secondTotal = 0;
                final ShopItem firstRing = (ShopItem)ShopItem.byId.get(new Byte((byte)3));
                final ShopItem secondRing = (ShopItem)ShopItem.byId.get(new Byte((byte)9));
                if (firstRing == null) {
                    equipped = secondRing;
                }
                else if (secondRing != null) {
                    for (int i = 0; i < firstRing.components.length; ++i) {
                        firstTotal += firstRing.components[i].amount;
                    }
                    for (int j = 0; j < secondRing.components.length; ++j) {
                        secondTotal += secondRing.components[j].amount;
                    }
                    if (firstTotal >= secondTotal) {
                        equipped = secondRing;
                    }
                    else {
                        equipped = firstRing;
                    }
                }
                else {
                    equipped = firstRing;
                }
            }
            // Differences wait for the tooltip lines, which the pending request fills.
            if (equipped == null || super.items == null) {
                return;
            }
            // Differences are shown only when the compared item is of the same kind.
            if (equipped.kind != shopItem.kind) {
                return;
            }
            // Sized from the tooltip lines. This assumes components has at least as many entries as
            // lines.
            this.itemValues = new String[super.items.length];
            this.valueFontIds = new int[super.items.length];
            // Each tooltip line k is matched to the equipped component with the same statId. A
            // line with no match keeps an empty value and font 0.
            for (int k = 0; k < this.itemValues.length; ++k) {
                this.itemValues[k] = "";
                this.valueFontIds[k] = 0;
                int l = 0;
                while (l < equipped.components.length) {
                    if (shopItem.components[k].statId != equipped.components[l].statId) {
                        ++l;
                    }
                    else {
                        // For example, 12 against an equipped 8 gives "+" followed by 4 formatted
                        // for that stat. 5 against 9 gives "−" followed by 4.
                        final int diff = shopItem.components[k].amount - equipped.components[l].amount;
                        if (diff >= 0) {
                            this.valueFontIds[k] = 2;
                            this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append("+").toString();
                        }
                        else {
                            this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append("-").toString();
                            this.valueFontIds[k] = 6;
                        }
                        this.itemValues[k] = new StringBuffer(String.valueOf(this.itemValues[k])).append(ShopItem.formatPercent(ShopItem.statFormats[shopItem.components[k].statId], MathUtil.abs(diff))).toString();
                        final String label = new StringBuffer(String.valueOf(ShopItem.statNames[shopItem.components[k].statId])).append(": ").append(ShopItem.formatPercent(ShopItem.statFormats[shopItem.components[k].statId], shopItem.components[k].amount)).toString();
                        final int textWidth = Drawing.smallPlain.stringWidth(new StringBuffer(String.valueOf(label)).append(" ").append(this.itemValues[k]).toString());
                        // The width grows to the formatted "label: value diff" plus 10 pixels, so
                        // the popup only ever widens here.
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
    
    /**
     * Gives a tap to the tooltip scroll first, then the grid scroll, then the grid cells. Tapping
     * a new cell selects it (and builds the touch submenu when a side panel exists). Tapping the
     * selected cell again runs its main entry, and tapping past the list clears the selection.
     */
    @Override
    public final void handleTouch() {
        boolean handled = false;
        // A touch inside the tooltip scroll area is used by that bar alone, so it neither scrolls
        // the grid nor picks a cell.
        if (this.detailsScroll != null && Game.isPointerIn(this.detailsScroll.x, this.detailsScroll.y, this.detailsScroll.width, this.detailsScroll.height)) {
            this.detailsScroll.handleTouch();
            handled = true;
        }
        // The overlay scroll copies the bar's offset, so render and cell hit testing follow the
        // dragged position.
        if (Game.touchMode && !handled) {
            this.scrollBar.handleTouch();
            Screen.overlayLayer.y = this.scrollBar.offset;
        }
        if (Game.wasClickedIn(this.contentX, this.contentY, this.columns * InventoryTab.cellSize, InventoryTab.contentHeight - InventoryTab.cellGap / 2) && !handled) {
            // Cell from pointer position with the scroll added. For example, with cellSize 40, 6
            // columns and scroll 40, a tap 85 pixels right and 50 pixels down is column 2, row (50
            // + 40) / 40 = 2, so cell 14.
            final int cell = (Game.pointerX - this.contentX) / InventoryTab.cellSize + (Game.pointerY - this.contentY + Screen.overlayLayer.y) / InventoryTab.cellSize * this.columns;
            int size = 0;
            if (this.kind == 0) {
                size = ShopItem.registry.size();
            }
            else if (this.kind == 9) {
                size = ShopItem.slotRegistry.size();
            }
            else if (this.kind == 12) {
                size = ShopItem.tierRegistry.size();
            }
            else {
                size = this.items.size();
            }
            if (cell >= 0 && cell < size) {
                Game.pointerPressed = false;
                // A second tap on the selected cell acts only without a side panel. Kinds 0, 9 and
                // 12, and kind 8 in trade mode, open the item menu (action 7). Other kinds confirm
                // directly (action 0).
                if (cell == this.selectedIndex) {
                    if (BattleHud.popupWidth == 0) {
                        if (this.kind != 0 && this.kind != 9 && this.kind != 12 && (this.kind != 8 || this.tabMode != InventoryTab.MODE_TRADE)) {
                            this.defaultEntry.activate();
                        }
                        else {
                            this.itemEntry.activate();
                        }
                    }
                }
                else {
                    BattleHud.hoverTicks = 0;
                    this.selectedIndex = cell;
                    // With a side panel in touch mode, the item's entries are laid out under it.
                    // For example, 3 entries take (3 + 1) / 2 = 2 rows of Widget.defaultHeight,
                    // which is kept in extraHeight.
                    if (BattleHud.popupWidth > 0 && Game.touchMode) {
                        this.extraHeight = 0;
                        ObjectList list = null;
                        if (this.kind == 0) {
                            list = ShopItem.registry;
                        }
                        else if (this.kind == 9) {
                            list = ShopItem.slotRegistry;
                        }
                        else if (this.kind == 12) {
                            list = ShopItem.tierRegistry;
                        }
                        else {
                            list = this.items;
                        }
                        if (this.selectedIndex >= 0 && this.selectedIndex < list.size()) {
                            this.subMenu = this.buildSubMenu((ShopItem)list.get(this.selectedIndex));
                            this.layoutWidgets(this.subMenu);
                            this.extraHeight = (this.subMenu.size() + 1) / 2 * Widget.defaultHeight;
                        }
                    }
                    this.detailsScroll = null;
                }
                if (BattleHud.mode != 1) {
                    BattleHud.mode = 1;
                }
            }
            else {
                // A tap on an empty cell of the grid clears the selection and tooltip without
                // leaving mode 1.
                this.selectedIndex = -1;
                BattleHud.hoverTicks = 0;
                this.detailsScroll = null;
            }
        }
        // Submenu entries react to hover only once the tooltip delay has passed, the same time
        // render starts drawing them.
        if (this.subMenu != null && BattleHud.mode == 1 && BattleHud.hoverTicks > InventoryTab.tooltipDelay) {
            for (int i = 0; i < this.subMenu.size(); ++i) {
                final Widget widget = (Widget)this.subMenu.get(i);
                widget.updateHover();
            }
        }
        super.handleTouch();
    }
}
