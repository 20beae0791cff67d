/*
 * Describes one item as shown in a shop or bag: its identity, category, price and enchant data,
 * plus the tooltip lines and notes drawn beside it. Each constructor zeroes the flags and copies
 * its arguments. It then builds lines either by wrapping free text in wrapText or from stat pairs
 * looked up in the static statNames, statFormats and statFonts tables, and last records its origin
 * in sourceKind. Line building widens panelWidth to fit the widest text. draw picks an icon cache
 * by category and can first fill a nameless item from CardRegistry. Static helpers search the
 * registry, sort stat pairs and bags, format numbers and pick potions for action slots.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import java.util.Hashtable;

public final class ShopItem {
   /**
    * Stat labels indexed by stat id. statFonts gives each stat's line type, and statFormats its
    * number format, where 1 marks a percentage.
    */
   public static String[] statNames;
   public static byte[] statFonts;
   public static byte[] statFormats;
   public static ShopBadge badge;
   public byte sellable;
   public byte locked;
   public int imageId;
   public int level;
   public byte enchantLevel;
   public int id;
   public int amount;
   public short power;
   public int price;
   public int category;
   public int grade;
   public short cardId;
   public byte currency;
   public byte potionKind;
   public byte materialKind;
   public int heroClass;
   public int kind;
   public String displayName;
   public String baseName;
   /**
    * Either the wrapped description or one line per stat, with lineTypes holding a type for each
    * line at the same index.
    */
   public String[] tooltipLines;
   public int[] lineTypes;
   /**
    * Extra lines such as the class, price and enchant notes, with noteTypes holding one type each;
    * null when there are none.
    */
   public String[] notes;
   public int[] noteTypes;
   public ByteIntPair[] components;
   public String parentName;
   public static MapImage image;
   public int extra;
   /**
    * Starts at 60. wrapText resets it to 86, 120 or the popup width less 5, and the stat builders
    * grow it to the widest text plus 10.
    */
   public int panelWidth;
   /**
    * Zero while a constructor runs and set at its end to 10, 1, 2, 3 or 4 depending on the
    * constructor. The one that wraps free text leaves it 0.
    */
   public byte sourceKind;
   /** Frames the bag has waited for this item's tooltip; the request is sent again every 100. */
   public int requestTicks;
   public static Hashtable byId;
   public static ObjectList registry;
   public static ObjectList slotRegistry;
   public static ObjectList tierRegistry;
   public static Hashtable playerImages;
   public static Hashtable effectImages;
   public static Hashtable buffImages;
   public static Hashtable mapImages;
   public static Hashtable petImages;
   public static Hashtable uiImages;

    public ShopItem(int id, int imageId, String displayName, String text, int amount, int category, int price,
            byte potionKind, byte currency, byte sellable, byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        // Chained assignment zeroes locked, enchantLevel and sellable in one statement before the
        // parameters overwrite them.
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.id = id;
        this.imageId = imageId;
        this.displayName = displayName;
        this.potionKind = potionKind;
        this.amount = amount;
        this.category = category;
        this.price = price;
        this.currency = currency;
        this.sellable = sellable;
        this.locked = locked;
        // Runs after price and currency are set because it reads both for the price note, and it
        // reads displayName to choose the panel width.
        this.wrapText(text);
        this.sourceKind = 0;
    }

    public static ShopItem create(int id, String baseName, int imageId, byte enchantLevel, int grade, int heroClass,
            int category, ByteIntPair[] components, int kind, boolean fromComponents, short cardId, int price, short extra,
            byte sellable, byte locked) {
        // The fromComponents argument is ignored here, so this factory always passes false and
        // the lines are built from field ids.
        return new ShopItem(id, baseName, imageId, enchantLevel, grade, heroClass, category, components, kind, false,
                cardId, price, extra, sellable, locked);
    }

    public ShopItem(int id, String baseName, int imageId, byte enchantLevel, int grade, int heroClass, int category,
            ByteIntPair[] components, int kind, boolean fromComponents, short cardId, int price, short extra, byte sellable,
            byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.baseName = baseName;
        this.displayName = baseName;
        this.imageId = imageId;
        this.id = id;
        this.enchantLevel = enchantLevel;
        // With enchant 3, a base name of "Sword" shows as "Sword +3", while baseName keeps the
        // bare name.
        if (this.enchantLevel > 0) {
            this.displayName += " +" + this.enchantLevel;
        }

        this.grade = grade;
        this.heroClass = heroClass;
        this.category = category;
        this.components = components;
        this.kind = kind;
        this.cardId = cardId;
        this.price = price;
        this.extra = extra;
        this.sellable = sellable;
        this.locked = locked;
        this.currency = 0;
        // With null or empty components no lines are built, so tooltipLines and notes stay null.
        if ((this.components != null) && (this.components.length > 0)) {
            sortEntries(components);
            if (!fromComponents) {
                this.buildLinesFromFields();
            } else {
                this.buildLinesFromComponents();
            }
        }

        this.sourceKind = 10;
    }

    public static ShopItem create(int id, String displayName, int imageId, byte enchantLevel, int category,
            ByteIntPair[] components, boolean fromComponents, short cardId, int price, byte currency, byte sellable, byte locked) {
        // This factory discards enchantLevel, category, fromComponents, sellable and locked, and
        // always passes enchant 0, category 6 and zero flags.
        return new ShopItem(id, displayName, imageId, (byte) 0, 6, components, cardId, price, currency, (byte) 0,
                (byte) 0);
    }

    private ShopItem(int id, String displayName, int imageId, byte enchantLevel, int category, ByteIntPair[] components,
            short cardId, int price, byte currency, byte sellable, byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.displayName = displayName;
        this.imageId = imageId;
        this.id = id;
        this.enchantLevel = enchantLevel;
        this.category = category;
        this.components = components;
        this.cardId = cardId;
        this.price = price;
        this.currency = currency;
        this.sellable = sellable;
        this.locked = locked;
        // Unlike the constructor above, an empty array still reaches buildSingleLine, which gives
        // zero stat lines and one note.
        if (this.components != null) {
            sortEntries(components);
            this.buildSingleLine();
        }

        this.sourceKind = 1;
    }

    public ShopItem(int id, short price) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.id = id;
        // The short argument is the price, so it shows up in the price note that wrapText
        // builds.
        this.price = price;
        this.currency = 1;
        // Category 8 makes draw fetch the pet image by id rather than imageId. Currency 1 selects
        // the alternate suffix in the price note.
        this.category = 8;
        this.displayName = Codes.unknownName;
        this.wrapText(Codes.unknownDescription);
        this.sourceKind = 1;
    }

    public static ShopItem create(int id, String displayName, int imageId, int category, int price, byte currency,
            String parentName, short power, byte materialKind, short amount, byte sellable, byte locked) {
        return new ShopItem(id, displayName, imageId, 7, price, currency, parentName, power, materialKind, amount, sellable,
                locked);
    }

    private ShopItem(int id, String displayName, int imageId, int category, int price, byte currency, String parentName,
            short power, byte materialKind, short amount, byte sellable, byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.displayName = displayName;
        this.imageId = imageId;
        this.id = id;
        this.category = category;
        this.price = price;
        this.currency = currency;
        this.power = power;
        this.amount = amount;
        this.sellable = sellable;
        this.locked = locked;
        this.parentName = parentName;
        this.materialKind = materialKind;
        // The parent name serves as the description, so it is the text the tooltip wraps.
        this.wrapText(parentName);
        this.sourceKind = 2;
    }

    public ShopItem(int id, String displayName, int amount, String text, byte sellable, byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.id = id;
        // The id is also used as the image id, which draw passes to the buff image lookup for
        // category 5.
        this.imageId = id;
        this.displayName = displayName;
        this.amount = amount;
        // Category 5 selects the buff image cache in draw.
        this.category = 5;
        this.sellable = sellable;
        this.locked = locked;
        this.wrapText(text);
        this.sourceKind = 3;
    }

    public ShopItem(int id, String displayName, int amount, int imageId, byte category, String text,
            ByteIntPair[] components, byte grade, byte heroClass, short extra, byte enchantLevel, byte sellable, byte locked) {
        this.panelWidth = 60;
        this.grade = 0;
        this.sellable = this.locked = this.enchantLevel = (byte) 0;
        this.sourceKind = 0;
        this.id = id;
        this.displayName = displayName;
        this.amount = amount;
        this.imageId = imageId;
        this.category = category;
        this.grade = grade;
        this.components = components;
        this.heroClass = heroClass;
        this.extra = extra;
        // The sellable and locked parameters are not stored; both are always zero.
        this.sellable = 0;
        this.locked = 0;
        this.enchantLevel = enchantLevel;
        if (this.enchantLevel > 0) {
            this.displayName += " +" + this.enchantLevel;
        }

        // Text, when given, takes precedence over the stat pairs. Otherwise buildLinesFromFields
        // reads components.length, so components must be non-null.
        if (text != null) {
            this.wrapText(text);
        } else {
            this.buildLinesFromFields();
        }

        this.sourceKind = 4;
    }

    final void wrapText(String text) {
        // Width starts at 86 unless a popup width is set, in which case it is 5 less than the
        // popup.
        this.panelWidth = 86;
        if (BattleHud.popupWidth > 0) {
            this.panelWidth = BattleHud.popupWidth - 5;
        }

        this.tooltipLines = Drawing.font.wrap(text, this.panelWidth - 5);
        // Without a popup, the panel widens to 120 and the text is rewrapped when the lines plus
        // one would pass three quarters of the screen height, or when the title is over 70 pixels
        // wide. With a line height of 12 on a 320 pixel screen the limit is 240, so 20 lines (21 *
        // 12 = 252) trigger it.
        if ((BattleHud.popupWidth == 0) && (((this.tooltipLines.length + 1) * Game.lineHeight) > (Game.screenHeight / 4) * 3
                || Drawing.titleFont.stringWidth(this.displayName) > 70)) {
            this.panelWidth = 120;
            this.tooltipLines = Drawing.font.wrap(text, this.panelWidth - 5);
        }

        this.lineTypes = new int[this.tooltipLines.length];

        for (int i = 0; i < this.lineTypes.length; ++i) {
            this.lineTypes[i] = 0;
        }

        int noteCount = 0;
        if (this.price > 0) {
            ++noteCount;
        }

        // At most one note is produced here, the price note, and only when price is positive.
        if (noteCount > 0) {
            this.notes = new String[1];
            this.noteTypes = new int[1];
            if (this.price > 0) {
                this.notes[0] = Codes.priceLabel + ": " + this.price + this.getCurrencySuffix();
                this.noteTypes[0] = 2;
            }
        } else {
            this.notes = null;
            this.noteTypes = null;
        }

    }

    /**
     * Currency 1 gets the alternate suffix, and every other value, including 0, gets the default;
     * both begin with a space.
     */
    public final String getCurrencySuffix() {
        String suffix = " " + Codes.suffixDefault;
        if (this.currency == 1) {
            suffix = " " + Codes.suffixAlt;
        }

        return suffix;
    }

    /**
     * Lists only the components with a positive amount. The array index selects the label, format
     * and line type, so components must line up with statNames, statFormats and statFonts.
     */
    private void buildLinesFromComponents() {
        int validCount = 0;

        int line;
        ByteIntPair pair;
        // Counts first because both arrays must be sized to the positive entries before they are
        // filled.
        for (int i = 0; i < this.components.length; ++i) {
            pair = this.components[i];
            if (pair.amount > 0) {
                ++validCount;
            }
        }

        this.tooltipLines = new String[validCount];
        this.lineTypes = new int[validCount];
        line = 0;
        int width;
        // The panel must fit the title plus 10 pixels of margin. A title 75 wide with panelWidth
        // 60 exceeds 50, so panelWidth becomes 85.
        if ((width = Drawing.titleFont.stringWidth(this.displayName)) > this.panelWidth - 10) {
            this.panelWidth = width + 10;
        }

        for (int i = 0; i < this.components.length; ++i) {
            pair = this.components[i];
            if (pair.amount > 0) {
                // line advances only for lines that are written, while i keeps indexing the stat
                // tables by position.
                this.tooltipLines[line] = statNames[i] + ": " + pair.amount;
                if (statFormats[i] == 1) {
                    // For format 1 the raw amount is shown with a "%" appended; it is not scaled
                    // like formatPercent.
                    this.tooltipLines[line] = this.tooltipLines[line] + "%";
                }

                this.lineTypes[line] = statFonts[i];
                int lineWidth;
                if ((lineWidth = Drawing.font.stringWidth(this.tooltipLines[line])) > this.panelWidth - 10) {
                    this.panelWidth = lineWidth + 10;
                }

                ++line;
            }
        }

    }

    /**
     * Builds one line per component, using each entry's stat id as an index into statNames,
     * statFormats and statFonts. A null displayName leaves the lines unset.
     */
    private void buildLinesFromFields() {
        if (this.displayName == null) {
            this.displayName = null;
        } else {
            // Every pair gets a line, even a zero or negative amount, unlike
            // buildLinesFromComponents.
            int length = this.components.length;
            this.tooltipLines = new String[length];
            this.lineTypes = new int[length];
            int width;
            if ((width = Drawing.titleFont.stringWidth(this.displayName)) > this.panelWidth - 10) {
                this.panelWidth = width + 10;
            }

            for (int i = 0; i < length; ++i) {
                ByteIntPair pair = this.components[i];
                // formatPercent turns format 1 amounts from hundredths into a percent, so 1250
                // shows as 12.5%.
                this.tooltipLines[i] = statNames[pair.statId] + ": " + formatPercent(statFormats[pair.statId], pair.amount);
                this.lineTypes[i] = statFonts[pair.statId];
                int lineWidth;
                if ((lineWidth = Drawing.font.stringWidth(this.tooltipLines[i])) > this.panelWidth - 10) {
                    this.panelWidth = lineWidth + 10;
                }
            }

            int noteCount = 0;
            int valueCount = 0;
            if (this.price > 0) {
                ++noteCount;
            }

            // The class note appears only for category 3 with a class below 4, because it indexes
            // Codes.heroClassNames.
            if (this.category == 3 && this.heroClass < 4) {
                ++noteCount;
            }

            // extra feeds the enchant note, which counts only when positive.
            if (this.extra > 0) {
                ++noteCount;
            }

            if (noteCount > 0) {
                this.notes = new String[noteCount];
                this.noteTypes = new int[noteCount];
                // Note order is class, then price, then enchant, and valueCount tracks the next
                // free index.
                if (this.category == 3 && this.heroClass < 4) {
                    // Reading the player's class requires GameWorld.player to be set whenever a
                    // category 3 item with a class below 4 is built this way.
                    this.notes[0] = "[" + Codes.heroClassNames[this.heroClass] + "]";
                    // The class that matches the player's class gets type 0, and any other class
                    // gets type 6.
                    if (this.heroClass == GameWorld.player.heroClass) {
                        this.noteTypes[0] = 0;
                    } else {
                        this.noteTypes[0] = 6;
                    }

                    ++valueCount;
                }

                if (this.price > 0) {
                    this.notes[valueCount] = Codes.priceLabel + ": " + this.price + this.getCurrencySuffix();
                    this.noteTypes[valueCount] = 2;
                    ++valueCount;
                }

                if (this.extra > 0) {
                    // As the last possible note, it needs no further index increment.
                    this.notes[valueCount] = Codes.enchantPrefix + this.extra;
                    this.noteTypes[valueCount] = 0;
                }
            } else {
                this.notes = null;
                this.noteTypes = null;
            }
        }

    }

    /**
     * Same as buildLinesFromFields, but there is always exactly one note: the price when it is
     * positive, otherwise the none label.
     */
    private void buildSingleLine() {
        if (this.displayName == null) {
            this.displayName = null;
        } else {
            int length = this.components.length;
            this.tooltipLines = new String[length];
            this.lineTypes = new int[length];
            int width;
            if ((width = Drawing.titleFont.stringWidth(this.displayName)) > this.panelWidth - 10) {
                this.panelWidth = width + 10;
            }

            for (int i = 0; i < length; ++i) {
                ByteIntPair pair = this.components[i];
                this.tooltipLines[i] = statNames[pair.statId] + ": " + formatPercent(statFormats[pair.statId], pair.amount);
                this.lineTypes[i] = statFonts[pair.statId];
                int lineWidth;
                if ((lineWidth = Drawing.font.stringWidth(this.tooltipLines[i])) > this.panelWidth - 10) {
                    this.panelWidth = lineWidth + 10;
                }
            }

            // Both arrays are sized to one, whatever the price.
            this.notes = new String[1];
            this.noteTypes = new int[1];
            if (this.price > 0) {
                this.notes[0] = Codes.priceLabel + ": " + this.price + this.getCurrencySuffix();
                this.noteTypes[0] = 2;
            } else {
                // A zero or negative price shows the free label instead, with the same type 2.
                this.notes[0] = Codes.freeLabel;
                this.noteTypes[0] = 2;
            }
        }

    }

    /**
     * Treats format 1 values as hundredths of a percent and drops trailing zero decimals: 1200
     * gives 12%, 1250 gives 12.5% and 1234 gives 12.34%. 1205 gives 12.05%, because the tenths
     * digit (5 / 10 = 0) is written before the units digit. Any other format prints the number
     * unchanged.
     */
    public static String formatPercent(int format, int value) {
        if (format == 1) {
            if (value % 100 == 0) {
                return value / 100 + "%";
            } else if (value % 10 == 0) {
                return value / 100 + "." + ((value % 100) / 10) + "%";
            } else {
                return value / 100 + "." + ((value % 100) / 10) + value % 10 + "%";
            }
        } else {
            return value + "";
        }
    }

    // Groups the digits in threes, separated by dots.
    public static String formatDecimal(long value) {
        String text = "";
        // groups is only an upper bound for the loop. The real exit is the break once fewer than
        // four digits remain.
        long groups = value / 1000L + 1L;

        for (int i = 0; i < groups; ++i) {
            if (value < 1000L) {
                text = value + text;
                break;
            }

            long rest;
            // Each lower group is zero padded to three digits. For 1005000 the remainder 0 gives
            // ".000", then 1005 leaves 5 for ".005", then 1 is prepended, which yields 1.005.000.
            if ((rest = value % 1000L) == 0L) {
                text = ".000" + text;
            } else if (rest < 10L) {
                text = ".00" + rest + text;
            } else if (rest < 100L) {
                text = ".0" + rest + text;
            } else {
                text = "." + rest + text;
            }

            value /= 1000L;
        }

        return text;
    }

    /**
     * Uses the same hundredths formatting as format 1 in formatPercent, but without the percent
     * sign, so 250 gives 2.5 and 300 gives 3.
     */
    public static String formatFraction(int value) {
        if (value % 100 == 0) {
            return value / 100 + "";
        } else {
            return value % 10 == 0 ? value / 100 + "." + ((value % 100) / 10) + ""
                    : value / 100 + "." + ((value % 100) / 10) + value % 10 + "";
        }
    }

    /**
     * Lazily fills the name, image id, kind and stat lines from the CardRegistry entry keyed by
     * cardId. It returns true only when the entry has no name yet; the loading notice is then
     * shown.
     */
    public final boolean loadDefinition() {
        if (this.displayName == null) {
            CardRegistry entry;
            if ((entry = CardRegistry.find(this.cardId)).name != null) {
                this.displayName = entry.name;
                this.imageId = entry.imageId;
                this.kind = entry.kind;
                // Components that already exist are kept and no lines are rebuilt. Only a missing
                // list is built from the entry's stat amounts.
                if (this.components == null) {
                    // Each stat amount becomes a component whose id is its array index, which is why
                    // buildLinesFromComponents indexes the tables by position.
                    ByteIntPair[] found = new ByteIntPair[entry.statAmounts.length];
                    for (int i = 0; i < entry.statAmounts.length; ++i) {
                        found[i] = new ByteIntPair((byte) i, entry.statAmounts[i]);
                    }

                    this.components = found;
                    this.buildLinesFromComponents();
                }
            } else {
                CardRegistry.find(this.cardId);
                Game.showMessage(Codes.loadingText);
                // The item stays nameless, so the next draw call tries the lookup again.
                return true;
            }
        }

        return false;
    }

    /**
     * (x, y) is the cell centre: the grade frame starts at x - (size - 1) / 2, and the amount is
     * drawn near x + size / 2.
     */
    public final void draw(ScaledGraphics graphics, int x, int y, int size, int animationFrame) {
        ImageEntry icon = null;
        // An item with no name is only resolved on this call. Nothing else is drawn for it except
        // the amount, unless the definition is still loading and the method returns early.
        if (this.displayName == null) {
            if (this.loadDefinition()) {
                return;
            }
        } else {
            if (this.grade > 0) {
                // Grade picks a 32 pixel row in the sprite sheet, so grade 1 uses row 0 and grade
                // 2 uses row 32.
                graphics.drawRegion(ButtonBar.gradeFrames, 0, (this.grade - 1) << 5, size - 1, size - 1, 2,
                        x - (size - 1) / 2, y - (size - 1) / 2, 0);
            }

            // Category 6 draws from MathUtil's sprite and returns early, so the amount is
            // skipped for it.
            if (this.category == 6) {
                if (this.price <= 0) {
                    // A category 6 item without a positive price gets the grade 1 frame row as its
                    // background.
                    graphics.drawRegion(ButtonBar.gradeFrames, 0, 0, size - 1, size - 1, 2, x - (size - 1) / 2,
                            y - (size - 1) / 2, 0);
                }

                MathUtil.partSprite(5, this.imageId).draw(graphics, x, y, 0, 0);
                return;
            }

            if (this.category == 5) {
                icon = ImageCache.getBuffImage((short) this.imageId);
            } else if (this.category == 4) {
                icon = ImageCache.getEffectImage((short) this.imageId);
            } else if (this.category == 3) {
                icon = ImageCache.getPlayerImage((short) this.imageId);
            } else if (this.category == 7) {
                icon = ImageCache.getMapImage((short) this.imageId);
            } else if (this.category == 8) {
                icon = ImageCache.getPetImage((short) this.id);
            }

            if (this.category != 6) {
                if (icon.image != null) {
                    graphics.drawImage(icon.image, x, y, 3);
                } else {
                    // While the image loads, the 16 pixel spinner frame comes from frameCounter
                    // modulo 12, so a counter of 25 gives frame 1, at row 16.
                    graphics.drawRegion(ButtonBar.loadingSpinner, 0, (Game.frameCounter % 12) << 4, 16, 16, 0, x, y, 3);
                }
            }

            // Only category 3 items show the enchant badge, drawn 4 pixels smaller than the cell.
            if (this.category == 3 && this.enchantLevel > 0) {
                badge.draw(x, y, this.enchantLevel, size - 4, graphics, animationFrame);
            }
        }

        // The amount is drawn only for values above 1.
        if (this.amount > 1) {
            Drawing.smallPlain.drawString(graphics, this.amount + "", x + size / 2 - 1, y + size / 2 - 9, 1);
        }

    }

    /**
     * Returns the first item in list that matches both id and category, or null. The short id is
     * widened for the compare, so an item whose id lies outside the short range never matches.
     */
    public static ShopItem findInList(int category, short id, ObjectList list) {
        for (int i = 0; i < list.size(); ++i) {
            ShopItem item;
            if ((item = (ShopItem) list.get(i)).id == id && item.category == category) {
                return item;
            }
        }

        return null;
    }

    /**
     * Runs the same search over the shared registry.
     */
    public static ShopItem find(int category, short id) {
        for (int i = 0; i < registry.size(); ++i) {
            ShopItem item;
            if ((item = (ShopItem) registry.get(i)).id == id && item.category == category) {
                return item;
            }
        }

        return null;
    }

    /** Sorts stat pairs by stat id, lowest first. */
    public static void sortEntries(ByteIntPair[] entries) {
        // Insertion sort in place. The strict greater-than keeps pairs with equal ids in their
        // original order, and an empty or single-entry array is left unchanged.
        for (int i = 1; i < entries.length; i++) {
            ByteIntPair entry = entries[i];
            int j = i - 1;
            for (; j >= 0 && entries[j].statId > entry.statId; j--)
                entries[j + 1] = entries[j];
            entries[j + 1] = entry;
        }
    }

    /** A new bag list with the items ordered by category, then id, keeping the order of equal ones. */
    public static ObjectList sortBag(ObjectList bag) {
        ObjectList sorted = new ObjectList();
        for (int i = 0; i < bag.size(); i++) {
            ShopItem item = (ShopItem) bag.get(i);
            int j = sorted.size();
            // Walks back from the end of the sorted list past every item that should follow this
            // one. Inserting (3, 7) into [(2, 9), (3, 7), (4, 1)] passes (4, 1), stops at the
            // equal (3, 7) and lands at index 2.
            for (; j > 0; j--) {
                ShopItem before = (ShopItem) sorted.get(j - 1);
                if (before.category < item.category || before.category == item.category && before.id <= item.id)
                    break;
            }
            // The input bag is only read; the result is a new list.
            sorted.insert(item, j);
        }
        return sorted;
    }

    /**
     * Scans the registry for category 4 items of the given potion kind. Kind 0 maps to index 4 and
     * kind 1 to index 3 of the active bank.
     */
    public static void updateSlots(byte potionKind, boolean strongest) {
        ActionSlot slot = null;
        if (potionKind == 0) {
            slot = Hero.actionSlots[Hero.activeBank][4];
        } else if (potionKind == 1) {
            slot = Hero.actionSlots[Hero.activeBank][3];
        }

        // Only a bank slot still in the NONE state is filled in place. Any other kind, or a slot
        // in another state, gets a new ActionSlot that is not put into Hero.actionSlots.
        if (slot == null || slot.state != ActionSlot.NONE) {
            (slot = new ActionSlot()).state = ActionSlot.NONE;
        }

        for (int i = 0; i < registry.size(); ++i) {
            ShopItem item;
            if ((item = (ShopItem) registry.get(i)).category == 4 && item.potionKind == potionKind) {
                // Keeps the highest item id when strongest is true and the lowest when it is false.
                // An empty slot accepts the first match.
                if (slot.itemId < item.id && strongest || slot.itemId > item.id && !strongest || slot.state == ActionSlot.NONE) {
                    slot.assign(item.id, ActionSlot.STATE_READY, potionKind);
                }
            }
        }

    }

   static {
      // The shared tables are created once, when the class loads, so find, sortBag and updateSlots
      // see a non-null registry.
      badge = new ShopBadge();
      byId = new Hashtable();
      registry = new ObjectList();
      slotRegistry = new ObjectList();
      tierRegistry = new ObjectList();
      playerImages = new Hashtable();
      effectImages = new Hashtable();
      buffImages = new Hashtable();
      mapImages = new Hashtable();
      petImages = new Hashtable();
      uiImages = new Hashtable();
   }

    /** The item's price in the two currencies, shown in the menu header while the player inspects it. */
    public long primaryValue;
    public int secondaryValue;
}
