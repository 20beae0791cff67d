/*
 * Shows a single shared, centered list panel over the previous screen: its rows are Creature
 * entries in modes 0, 1, 2, 4 and 5, and ItemDefinition clan entries in mode 3. The caller fills
 * items and then calls open, which sizes the panel, resets the selection and sets up the scroll
 * bounds and the ScrollBar from the current list size. Key and touch input change selected, which
 * drives updateHighlight (the width the selected text scrolls) and the scroll target of the static
 * Screen.overlayLayer. onTick moves the scroll and recomputes the firstRow..endRow window that
 * render draws. The action widgets call back into onOwnerCommand, which builds menus for the
 * current mode or sends requests through PacketSender for the selected row.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class ItemListScreen extends Screen
{

    /**
     * Creates the instance on first call and returns the same object afterwards, so state such as
     * items, mode and page carries over between uses.
     */
    public static ItemListScreen getInstance()
    {
        if (instance == null)
        {
            return instance = new ItemListScreen();
        } else
        {
            return instance;
        }
    }

    public ItemListScreen()
    {
        top = 0;
        visibleRows = 0;
        left = 0;
        top = 0;
        int night[][] = {
            {
                6, 20
            }, {
                22, 18
            }, {
                38, 20
            }, {
                14, 8
            }, {
                30, 8
            }
        };
        
        // Each Widget's second argument is the action code handed to onOwnerCommand, or to onCommand for
        // -1. Passing this makes this screen receive the callback. Back has no target and relies
        // on the -1 path in onCommand.
        backAction = new Widget(Codes.BACK, -1);
        messageAction = new Widget(Codes.MESSAGE, 1, this);
        selectAction = new Widget(Codes.SELECT, 3, this);
        tradeAction = new Widget(Codes.TRADE, 4, this);
        previousPageAction = new Widget(Codes.PREVIOUS_PAGE, 5, this);
        nextPageAction = new Widget(Codes.NEXT_PAGE, 6, this);
        // Code 0 is the OK widget inside the removal confirmation shown by code 2, so the actual
        // removal runs only after the user confirms.
        confirmRemoveAction = new Widget(Codes.OK, 0, this);
        // Code 2 asks to confirm the removal of the selected friend.
        removeFriendAction = new Widget(Codes.removeFriendLabel, 2, this);
        // Code 7 opens the rank choice menu and code 8 removes the selected member's rank.
        setRankAction = new Widget(Codes.SET_RANK, 7, this);
        removeRankAction = new Widget(Codes.REMOVE_RANK, 8, this);
        // Code 10 shows the selected clan's panel, code 11 applies to join it.
        clanInfoAction = new Widget(Codes.INFO, 10, this);
        joinClanAction = new Widget(Codes.APPLY_TO_JOIN, 11, this);
        // Code 12 kicks the selected member and code 13 asks for the list again.
        kickAction = new Widget(Codes.KICK, 12, this);
        reloadAction = new Widget(Codes.RELOAD_LIST, 13, this);
    }

    public final void activate()
    {
        // Remembers the screen that was current as the previous screen, so Back can return to it.
        activateFrom(Game.activeScreen);
    }

    /**
     * Must be called after items is filled, because the scroll range, the visible window and the
     * highlight are all computed from items.size() here and are not recomputed when rows are added
     * later (see rebuildScroller).
     */
    public final void open(byte newMode)
    {
        mode = newMode;
        // Mode 2 rows are 70 px tall instead of 50, which also changes visibleRows, the scroll
        // range and the margin used in updateHighlight.
        rowHeight = 50;
        if (mode == 2)
        {
            rowHeight = 70;
        }
        // Width is three quarters of the screen width, clamped to 160..280. Height is four fifths
        // of the screen height (divide by 5, then shift left by 2), clamped to 210..280. For a
        // 320x240 screen: width 240, height 48<<2 = 192, raised to 210.
        width = Game.screenWidth / 4 * 3;
        height = Game.screenHeight / 5 << 2;
        if (width < 160)
        {
            width = 160;
        } else
        if (width > 280)
        {
            width = 280;
        }
        if (height < 210)
        {
            height = 210;
        } else
        if (height > 280)
        {
            height = 280;
        }
        left = Game.centerX - width / 2;
        top = Game.centerY - height / 2;
        selected = 0;
        // Counts the rows that fit in the body below the title bar, plus 3 spare rows so partly
        // scrolled rows at both edges still get drawn. With a body of 190 px and rows of 50 px:
        // 190/50 = 3, plus 3 = 6.
        visibleRows = (height - Game.barHeight) / rowHeight + 3;
        if (items.size() > 0)
        {
            updateHighlight();
            // The scroll limit is the full list height minus the visible body, plus 10 px of
            // padding. For 10 rows of 50 px, height 210 and barHeight 20: 500 - 210 + 20 + 10 =
            // 320. The resulting overlayLayer.maxY also bounds the ScrollBar.
            overlayLayer.setBounds(0, items.size() * rowHeight - height + Game.barHeight + 10, 0, 0);
            scroller = new ScrollBar(left, top, width, height, rowHeight, 0, overlayLayer.maxY);
            // The draw window starts at row 0 and is cut to the list size, so a 3-row list with 6
            // visible rows draws rows 0..2.
            firstRow = 0;
            endRow = visibleRows;
            if (endRow > items.size())
            {
                endRow = items.size();
            }
            showActions();
        }
        // In touch mode there are no soft keys, so Back becomes a close icon in the panel's
        // top-right corner.
        if (Game.touchMode)
        {
            backAction.setTarget(left + width - 12, top + 10, Resources.closeIcon, "");
        }
        rightButton = backAction;
    }

    public final void onCommand(int action, int index)
    {
        switch(action)
        {
        // Back from a screen whose previous screen is the home screen reactivates home relative to
        // home's own previous screen. This keeps home's return chain rather than pointing it back at
        // this list.
        case -1:
            if (previous == Game.navigator)
            {
                previous.activateFrom(previous.previous);
            } else
            {
                previous.activate();
            }
            break;
        
        }
        // Every action still reaches the base class after the switch, including -1 after the
        // previous screen has been reactivated.
        super.onCommand(action, index);
    }

    /**
     * Receives the action codes set on this screen's widgets. value is read only by code 9, where
     * it carries the rank value from the widgets that code 7 creates.
     */
    public final void onOwnerCommand(int action, int value)
    {
        switch (action)
        {

            case 0:
            {
                // Removal reads and removes from the static sharedItems, using the selected index
                // that the list rows share, and sends opcode 3 with the creature's name.
                Creature creature = (Creature)sharedItems.get(selected);
                PacketSender.getInstance().sendByteString((byte)3, creature.name);
                sharedItems.remove(selected);
                // Moves the selection up one row after a removal so it does not point past the
                // shrunken list. At index 0 it stays at 0.
                if (selected > 0)
                {
                    selected--;
                }
                // Once the list is empty the select and message soft buttons are cleared, since no
                // row is left for them to act on.
                if (sharedItems.size() == 0)
                {
                    leftButton = null;
                    middleButton = null;
                }
                Game.redraw();
                break;
            }
            case 1:
            {
                Creature creature;
                // Rows with kind -1 are headers, not people, so they get no chat. For other rows a
                // chat to that name is opened and the composer is shown.
                if ((creature = (Creature)items.get(selected)) != null && creature.kind != -1)
                {
                    ChatRegistry.open(creature.name, "", "", (byte)0, true);
                    Game.showComposer();
                }
                break;
            }

            case 2:
                // Only shows a confirmation carrying confirmRemoveAction. Nothing is removed until
                // that widget fires code 0.
                Game.showMessage(Codes.REMOVE_FRIEND, confirmRemoveAction);
                break;

            case 3:
                // Builds the per-selection popup from the mode. Modes 0 and 1 give friend actions,
                // 4 and 5 give member actions, and 3 gives clan actions. Other modes show nothing.
                if (mode == 1 || mode == 0)
                {
            		// In mode 1 the menu starts empty and can only receive trade and page entries.
            		// Mode 0 adds message, remove and reload first.
            		ObjectList menu = new ObjectList();
            		if (this.mode == 0)
            		{
            		    menu.add(this.messageAction);
            		    menu.add(this.removeFriendAction);
            		    menu.add(this.reloadAction);
            		}
                	Creature creature;
                	// Trade is offered only for a non-header row of category 1 that is not the
                	// player.
                	if (this.selected >= 0 && this.selected < this.items.size() && 
                	            		(creature = (Creature)this.items.get(this.selected)) != null && 
                	            		creature.category == 1 && 
                	            		creature.kind != -1 && 
                	            		creature.name.compareTo(GameWorld.player.name) != 0)
                	{
                		menu.add(this.tradeAction);
                	}
                	// A page of 99 hides both page actions. Page 0 hides only previous page, and
                	// negative pages hide next page. For page -3 the label shows 3. For page 1
                	// the next label shows 3, one above the 1-based current page.
                	if (this.page != 99)
                	{
                		if (this.page != 0)
                		{
                			this.previousPageAction.text = String.valueOf(Codes.PREVIOUS_PAGE) + MathUtil.abs(this.page);
                			menu.add(this.previousPageAction);
                		}
                		if (this.page >= 0)
                		{
                			this.nextPageAction.text = String.valueOf(Codes.NEXT_PAGE) + (this.page + 2);
                			menu.add(this.nextPageAction);
                		}
                	}
                	Game.popup.openSimple(menu, 2, Codes.FRIEND_MENU, false, null);
                }
                else if (mode == 5 || mode == 4)
                {
                	// In modes 4 and 5 the player's own row gets no menu at all.
                	Creature creature;
                	if (this.selected >= 0 && this.selected < this.items.size() && 
                		    		(creature = (Creature)this.items.get(this.selected)).name.compareTo(GameWorld.player.name) != 0)
                		{
                			ObjectList menu = new ObjectList();
                			if (this.mode == 4)
                			{
                				// Rank 125 unlocks setting a rank and rank 126 removing one.
                				// Kick is always offered in mode 4.
                				if (GameWorld.player.clan.rank >= 125)
                				{
                					menu.add(this.setRankAction);
                					if (GameWorld.player.clan.rank >= 126)
                					{
                						menu.add(this.removeRankAction);
                					}
                				}
                				menu.add(this.kickAction);
                			}
                		    // Trade and message are added together, under the same rule as in the
                		    // friend menu.
                		    if (creature != null && 
                		                creature.category == 1 && 
                		                creature.kind != -1 && 
                		                creature.name.compareTo(GameWorld.player.name) != 0)
                		            {
                		                menu.add(this.tradeAction);
                		                menu.add(this.messageAction);
                		            }
                			Game.popup.openSimple(menu, 2, Codes.MEMBER_MENU, false, null);
                		}
            	}
            	else if (mode == 3)
                {
                	ItemDefinition clan;
                	if (this.selected >= 0 && this.selected < this.items.size())
                	{
                		clan = (ItemDefinition)this.items.get(this.selected);
                		// Grade -1 marks a clan header row, which has no info or join menu.
                		if (clan.level != -1)
                		{
                			ObjectList menu = new ObjectList();
                    		menu.add(this.clanInfoAction);
                    		menu.add(this.joinClanAction);
                    		Game.popup.openSimple(menu, 2, Codes.CLAN_MENU, false, null);
                		}
                	}
                }
                break;

            // value is one of 126..122 from the rank menu built by code 7. Opcode 4 carries that
            // rank byte and the member's name. The sent notice is shown even when the row is null.
            case 9:
                Creature member;
                if ((member = (Creature)items.get(selected)) != null)
                {
                    PacketSender.getInstance().sendByteByteString((byte)4, (byte)value, member.name);
                }
                Game.showMessage(Codes.REQUEST_SENT);
                break;

            // Sends a trade request for the selected name with a 0 byte. Header rows (kind -1) are
            // skipped.
            case 4:
                Creature partner;
            	if (this.selected >= 0 && this.selected < this.items.size())
            		if ((partner = (Creature)items.get(selected)) != null && partner.kind != -1)
            		{
            			PacketSender.getInstance().sendStringByte(partner.name, (byte)0);
            		}
                break;

            case 5:
                // Previous page sends abs(page) - 1. For page -3 that sends 2, matching the number
                // shown on the label.
                PacketSender.getInstance().sendByteOp56((byte)(MathUtil.abs(page) - 1));
                Game.showMessage(Codes.REQUEST_SENT, new Widget(Codes.CANCEL, -1));
                break;

            case 6:
                // Next page sends abs(page + 1). For page 1 that sends 2.
                PacketSender.getInstance().sendByteOp56((byte)MathUtil.abs(page + 1));
                Game.showMessage(Codes.REQUEST_SENT, new Widget(Codes.CANCEL, -1));
                break;

            // Each rank the player can grant becomes a widget that fires code 9 with that rank
            // value. Rank 127 may grant 126, rank 126 or higher may grant 125, and rank 125 or
            // higher may grant 124, 123 and 122. A rank-126 player sees four choices: 125, 124,
            // 123 and 122. The popup is titled with the member's name.
            case 7:
            {
            	Creature creature;
            	if (this.selected >= 0 && this.selected < this.items.size())
            		if ((creature = (Creature)this.items.get(this.selected)) != null)
            		{
            			ObjectList menu = new ObjectList();
            			if (GameWorld.player.clan.rank == 127)
            			{
            				menu.add(new Widget(Codes.RANK_NAMES[1], 9, 126, this));
            			}
            			if (GameWorld.player.clan.rank >= 126)
            			{
            				menu.add(new Widget(Codes.RANK_NAMES[2], 9, 125, this));
            			}
            			if (GameWorld.player.clan.rank >= 125)
            			{
            				menu.add(new Widget(Codes.RANK_NAMES[3], 9, 124, this));
            				menu.add(new Widget(Codes.RANK_NAMES[4], 9, 123, this));
            				menu.add(new Widget(Codes.RANK_NAMES[5], 9, 122, this));
            			}
            			Game.popup.openSimple(menu, 2, creature.name, false, null);
            		}
                break;
            }

            case 8:
                Creature demoted;
                // Sends opcode 18 with the selected member's name to remove their rank.
                if ((demoted = (Creature)items.get(selected)) != null)
                {
                    PacketSender.getInstance().sendStringOp18((byte)18, demoted.name);
                }
                break;

            // Clan info sends opcode 15 with the clan id cut to a short and opens a result message
            // whose Back closes it. Header rows are skipped.
            case 10:  
                ItemDefinition clan;
                if ((clan = (ItemDefinition)items.get(selected)) != null && (clan.level != -1))
                {
                    PacketSender.getInstance().sendByteShortAlt((byte)15, (short)clan.clanId);
                    Game.showMessage(Codes.RESULT, new Widget(Codes.BACK, -1));
                }
                break;

            // Because a switch matches by value, placing default before case 11 does not change
            // dispatch. Unknown codes do nothing.
            default:
                break;
            case 11:
                ItemDefinition clanToJoin;
                if ((clanToJoin = (ItemDefinition)items.get(selected)) != null && (clanToJoin.level != -1))
                {
                    // Joining uses the same message shape as info, but with opcode 13.
                    PacketSender.getInstance().sendByteShortAlt((byte)13, (short)clanToJoin.clanId);
                    Game.showMessage(Codes.RESULT, new Widget(Codes.BACK, -1));
                }
                break;

            case 12:
                Creature kicked;
                if ((kicked = (Creature)items.get(selected)) != null)
                {
                    // Kick sends opcode 14 with the member's name.
                    PacketSender.getInstance().sendStringOp14((byte)14, kicked.name);
                    Game.showMessage(Codes.RESULT, new Widget(Codes.BACK, -1));
                }
                break;

            case 13:
                // Reload sends opcode 4 with an empty name and no item field, so the server acts
                // without a selected entry.
                PacketSender.getInstance().sendByteString((byte)4, "");
                Game.showMessage(Codes.REQUEST_SENT, new Widget(Codes.CANCEL, -1));
                break;
        }
    }

    /**
     * The previous screen is drawn first so this panel lies on top of it. When another screen is
     * active, only the previous screen is drawn here.
     */
    public final void render(ScaledGraphics graphics)
    {
        if (previous != null)
        {
            previous.render(graphics);
        }
        if(Game.activeScreen != this) return;
       
	        Game.resetClip(graphics);
	        ButtonBar.drawTitledPanel(graphics, left, top, width, height, title);
	        // From here on, coordinates are relative to the top of the panel body. The clip leaves
	        // a 3 px left margin and hides anything above or below the body.
	        graphics.translate(left, top + Game.barHeight);
	        graphics.setClip(3, 0, width, height - Game.barHeight);
	        // A null list returns before the soft buttons are drawn.
	        if (items == null)
	        {
	            return;
	        }
	        if (items.size() > 0)
	        {
	            if (mode != 3)
	            {
	                drawItems(graphics, 5);
	            } else
	            {
	                // The selection bar is placed with -overlayLayer.y by hand because it is drawn
	                // before the scroll translation below.
	                graphics.setColor(0xff9c8c77);
	                graphics.fillRect(3, -overlayLayer.y + 5 + selected * rowHeight + 1, width - 6, rowHeight - 1);
	                // After this translation the rows are drawn at their full-list positions, so
	                // off starts at firstRow*rowHeight + 5 rather than at 5.
	                graphics.translate(0, -overlayLayer.y);
	                int off = 5 + firstRow * rowHeight;
	                for (int index = firstRow; index < endRow; index++)
	                {
	                    ItemDefinition itemDefinition;
	                    // Level -1 marks a header row: only its tag is drawn, and it gets no
	                    // separator line below it.
	                    if ((itemDefinition = (ItemDefinition)items.get(index)).level == -1)
	                    {
	                        Drawing.smallFont.drawString(graphics, itemDefinition.tag, 20, off + 5, 0);
	                        off += rowHeight;
	                    } else
	                    {
	                        ImageEntry entry;
	                        // The clan icon is drawn only when the cache entry for typeId already
	                        // holds an image.
	                        if ((entry = ImageCache.getPetImage(itemDefinition.typeId)).image != null)
	                        {
	                            graphics.drawImage(entry.image, 9, off + 11, 3);
	                        }
	                        // The entry whose tag matches the player's clan tag is drawn
	                        // with a shadow to mark the player's own clan.
	                        if (GameWorld.player.clan != null && GameWorld.player.clan.tag.compareTo(itemDefinition.tag) == 0)
	                        {
	                            ButtonBar.drawShadowText(graphics, new StringBuffer(String.valueOf(itemDefinition.tag)).append(" - ").append(itemDefinition.name).toString(), 20, off + 5, 0);
	                        } else
	                        {
	                            Drawing.smallFont.drawString(graphics, new StringBuffer(String.valueOf(itemDefinition.tag)).append(" - ").append(itemDefinition.name).toString(), 20, off + 5, 0);
	                        }
	                        Drawing.font.drawString(graphics, itemDefinition.description, 10, off + 20, 0);
	                        // Levels 0..3 use named labels. Higher levels are shown as a 1-based
	                        // number.
	                        if (itemDefinition.level < 4)
	                        {
	                            // Levels 0..3 index GRADE_NAMES. Higher levels print level+1, so
	                            // level 5 shows as 6.
	                            Drawing.smallFont.drawString(graphics, new StringBuffer(String.valueOf(Codes.LEVEL)).append(" ").append(Codes.GRADE_NAMES[itemDefinition.level]).toString(), 10, off + 35, 0);
	                        } else
	                        {
	                            Drawing.font.drawString(graphics, new StringBuffer(String.valueOf(Codes.LEVEL)).append(" ").append(itemDefinition.level + 1).toString(), 10, off + 35, 0);
	                        }
	                        off += rowHeight;
	                        // A 1 px separator is drawn under every entry except the last one.
	                        if (index < items.size() - 1)
	                        {
	                            graphics.setColor(ButtonBar.panelColors[4]);
	                            graphics.fillRect(4, off, width - 8, 1);
	                        }
	                    }
	                }
	            }
	        } else if (mode == 0)
	        {
	            // An empty list shows NO_FRIENDS in mode 0 and NO_ITEMS in every other mode,
	            // centered at the top of the body.
	            Drawing.font.drawString(graphics, Codes.NO_FRIENDS, width / 2, 5, 2);
	        } else
	        {
	            Drawing.font.drawString(graphics, Codes.NO_ITEMS, width / 2, 5, 2);
	        }
	        // Soft buttons are drawn only when no popup, dialog, chat screen or menu is open above
	        // this screen.
	        if (!Game.popup.isShown && Game.activeDialog == null && Game.activeScreen == this && !ChatScreen.visible && Game.activeMenu == null)
	        {
	            super.render(graphics);
	        }
        
        
    }

    /**
     * Draws Creature rows for every mode except 3, using the same selection bar, scroll
     * translation and row stepping as the clan branch of render.
     */
    private void drawItems(ScaledGraphics graphics, int i)
    {
        graphics.setColor(0xff9c8c77);
        graphics.fillRect(3, -overlayLayer.y + 5 + selected * rowHeight + 1, width - 6, rowHeight - 1);
        graphics.translate(0, -overlayLayer.y);
        int off = 5 + firstRow * rowHeight;
        for (int row = firstRow; row < endRow; row++)
        {
            // Guards against a stale window, such as one left larger than the list after items
            // shrank.
            if (row >= 0 && row < items.size())
            {
                Creature creature;
                // A header row (kind -1) shows only its name line, offset to x 50.
                if ((creature = (Creature)items.get(row)).kind == -1)
                {
                    creature.drawNameLine(graphics, 50, off + 5);
                    off += rowHeight;
                    if (row < items.size() - 1)
                    {
                        graphics.setColor(ButtonBar.panelColors[4]);
                        graphics.fillRect(4, off, width - 8, 1);
                    }
                } else
                {
                    creature.drawPartsAt(graphics, 20, off + 40, 0);
                    // The status icon uses frame 0 for a creature of any nonzero category and
                    // frame 2 for category 0.
                    Resources.statusIcons.drawFrame(creature.category != 0 ? 0 : 2, 40, off + 10, 0, 3, graphics);
                    // The player's own row is drawn as outlined text. When the player has a clan,
                    // a nameplate is drawn first and the name moves 16 px right to make room.
                    if (creature.name.compareTo(GameWorld.player.name) == 0)
                    {
                        String name = creature.withPrefix(" - ");
                        int nameShift = 0;
                        if (creature.clan != null)
                        {
                            nameShift = 16;
                            creature.drawNameplate(graphics, 59, off + 5 + 6, -1);
                        }
                        ButtonBar.drawOutlinedText(graphics, name, 50 + nameShift, off + 5, 0, 0);
                    } else
                    {
                        creature.drawNameLine(graphics, 50, off + 5);
                    }
                    int textX = 40;
                    // The selected row's text starts highlightPhase px further left, which makes
                    // it scroll. At phase 10 it is drawn at x 30.
                    if (row == selected)
                    {
                        // the selected row's text scrolls horizontally inside a narrower clip
                        graphics.setClip(35, overlayLayer.y, width - 40, height - Game.barHeight);
                        textX = 40 - highlightPhase;
                    }
                    // Modes 4 and 5 show the tag and the rank name from creature.clan. Other modes
                    // show the creature's label.
                    if (mode != 4 && mode != 5)
                    {
                        Drawing.font.drawString(graphics, creature.label, textX, off + 20, 0);
                    } else
                    {
                        Drawing.font.drawString(graphics, new StringBuffer(String.valueOf(Codes.TAG_PREFIX)).append(creature.tag).toString(), textX, off + 20, 0);
                        Drawing.font.drawString(graphics, ItemDefinition.getRankName(creature.clan.rank), textX, off + 35, 0);
                    }
                    // Only mode 1 adds a level line: kinds 0..3 use a named grade and higher kinds
                    // show kind+1.
                    if (mode == 1)
                    {
                        if (creature.kind < 4)
                        {
                            Drawing.smallFont.drawString(graphics, new StringBuffer(String.valueOf(Codes.LEVEL)).append(" ").append(Codes.GRADE_NAMES[creature.kind]).toString(), textX, off + 35, 0);
                        } else
                        {
                            Drawing.font.drawString(graphics, new StringBuffer(String.valueOf(Codes.LEVEL)).append(" ").append(creature.kind + 1).toString(), textX, off + 35, 0);
                        }
                    }
                    if (row == selected)
                    {
                        // Restores the normal body clip for the rows that follow. The y value
                        // equals overlayLayer.y because the graphics are already translated by
                        // -overlayLayer.y.
                        graphics.setClip(5, overlayLayer.y, width - 10, height - Game.barHeight);
                    }
                    off += rowHeight;
                    if (row < items.size() - 1)
                    {
                        graphics.setColor(ButtonBar.panelColors[4]);
                        graphics.fillRect(4, off, width - 8, 1);
                    }
                }
            }
        }


    }

    /**
     * This is the per-frame tick. It also ticks the previous screen, so the screen underneath keeps
     * animating.
     */
    public final void onTick()
    {
        previous.onTick();
        // The text scroll moves 2 px per tick and goes back to 0 once it passes highlightLimit.
        // With a limit of 45 it runs 0, 2, ..., 44, 46, then 0. A limit of 0 or less keeps it
        // still.
        if (highlightLimit > 0)
        {
            highlightPhase += 2;
            if (highlightPhase > highlightLimit)
            {
                highlightPhase = 0;
            }
        }
        if (items.size() > 0)
        {
            // In touch mode the ScrollBar moves the list. Otherwise overlayLayer eases toward the
            // target set by key input.
            if (Game.touchMode && scroller != null)
            {
                scroller.update();
            } else
            {
                overlayLayer.stepBounded();
            }
            // The visible window is recomputed only while the scroll is still moving, to follow
            // the offset.
            if (overlayLayer.y != overlayLayer.targetY)
            {
                updateVisibleRange();
                return;
            }
        } else
        if (middleButton != null || leftButton != null)
        {
            // If the list became empty while soft buttons were still set, they are cleared once.
            middleButton = null;
            leftButton = null;
            return;
        }
    }

    public final void handleKeyInput()
    {
        if (items.size() > 0)
        {
            int previous = selected;
            // keyStates[2] moves the selection up and keyStates[8] moves it down, one row per
            // press. The key is consumed so it does not repeat on the next frame.
            if (Game.keyStates[2])
            {
                selected--;
                Game.consumeKey(2);
            } else if (Game.keyStates[8])
            {
                selected++;
                Game.consumeKey(8);
            }
            selected = ButtonBar.clamp(selected, items.size() - 1, false);
            if (previous != selected)
            {
                updateHighlight();
                // Scrolls so the selected row sits near the middle of the panel. With selected 5,
                // rows of 50 px, height 210 and barHeight 20: 250 - 105 + 40 + 20 = 205.
                overlayLayer.setTarget(0, selected * rowHeight - height / 2 + 40 + Game.barHeight);
            }
        }
        super.handleKeyInput();
    }

    public final void handleTouch()
    {
        if (items.size() > 0)
        {
            if (Game.wasClickedIn(left, top + Game.barHeight, width, height - Game.barHeight))
            {
                int listY;
                // listY is the tap's y inside the full list: scroll offset plus the pointer's
                // offset below the title bar, minus 5 px of padding. The row is listY/rowHeight.
                // With offset 100 and a tap 80 px below the bar: 175/50 = row 3.
                if ((listY = ((Screen.overlayLayer.y + Game.pointerY) - top) - Game.barHeight - 5) / rowHeight >= 0 && listY / rowHeight < items.size())
                {
                    Game.pointerPressed = false;
                    // The first tap on a row selects it. A second tap on the already selected row
                    // triggers selectAction, which opens the menu through code 3.
                    if (listY / rowHeight != selected)
                    {
                        selected = listY / rowHeight;
                        updateHighlight();
                    } else
                    {
                        selectAction.activate();
                    }
                } else
                {
                    // A tap inside the body but below the last row resets the selection to the
                    // first row.
                    selected = 0;
                }
                Game.pointerPressed = false;
            }
            if (Game.touchMode && scroller != null)
            {
                scroller.handleTouch();
                // In touch mode the ScrollBar position decides the list offset, overriding any
                // easing of overlayLayer.
                Screen.overlayLayer.y = scroller.offset;
            }
        }
        super.handleTouch();
    }

    public final void updateVisibleRange()
    {
        // Starts one row above the first visible row so a partly scrolled row is still drawn. When
        // the window would run past the list end, it is moved back to end at the last row. With y
        // 260, rows of 50 px, visibleRows 6 and 8 items: first 4, end 10 is cut to 8, first
        // becomes 2.
        firstRow = overlayLayer.y / rowHeight - 1;
        if (firstRow < 0)
        {
            firstRow = 0;
        }
        if ((endRow = firstRow + visibleRows) > items.size())
        {
            endRow = items.size();
            firstRow = endRow - visibleRows;
            if (firstRow < 0)
            {
                firstRow = 0;
            }
        }
    }

    public final void updateHighlight()
    {
        // Does nothing when there is no list or the selection is outside it, which also leaves the
        // previous highlightLimit in place.
        if (items == null || selected == -1 || selected > items.size() - 1)
        {
            return;
        }
        highlightPhase = 0;
        String text = "";
        int margin = 40;
        // A clan header row keeps empty text, so its limit is negative and it never scrolls. The
        // margin is 20 px for clans, 50 for mode 2 and 40 otherwise.
        if (mode == 3)
        {
            ItemDefinition itemDefinition;
            if ((itemDefinition = (ItemDefinition)items.get(selected)).level != -1)
            {
                text = itemDefinition.description;
            }
            margin = 20;
        } else
        {
            text = ((Creature)items.get(selected)).label;
        }
        if (mode == 2)
        {
            margin = 50;
        }
        // The limit is how far the text runs past the space it has, plus 5. When positive, 25 more
        // is added so the text pauses before it wraps. Text 300 px wide in a 240 px panel with
        // margin 40: 300 - 200 + 5 = 105, then 130.
        if ((highlightLimit = Drawing.font.stringWidth(text) - (width - margin) + 5) > 0)
        {
            highlightLimit += 25;
        }
    }

    /**
     * Soft keys are used only without touch, and only when there are rows. Select goes on the
     * left, and mode 0 also puts message in the middle.
     */
    public final void showActions()
    {
        if (items.size() > 0 && !Game.touchMode)
        {
            leftButton = selectAction;
            if (mode == 0)
            {
                middleButton = messageAction;
            }
        }
    }

    /**
     * Repeats open's scroll setup, for when items changes after open has already run.
     */
    public final void rebuildScroller()
    {
        overlayLayer.setBounds(0, items.size() * rowHeight - height + Game.barHeight + 10, 0, 0);
        scroller = new ScrollBar(left, top, width, height, rowHeight, 0, overlayLayer.maxY);
    }

    private static ItemListScreen instance;
    /**
     * Holds Creature objects in every mode except 3, where it holds ItemDefinition objects, and
     * every cast in this class depends on that match.
     */
    public ObjectList items = new ObjectList();
    /**
     * Static list that the confirmed removal (code 0) reads and removes from, using the same
     * selected index as items.
     */
    public static ObjectList sharedItems = new ObjectList();
    public static boolean loaded = false;
    private int selected;
    private int highlightPhase;
    private int highlightLimit;
    private int rowHeight = 50;
    /**
     * firstRow is included in the draw window and endRow is not.
     */
    private int visibleRows;
    private int firstRow;
    private int endRow;
    private int left;
    private int top;
    private int width;
    private int height;
    private ScrollBar scroller;
    public String title;
    /**
     * Current page of the list. It decides which page entries the friend menu offers and the
     * values that codes 5 and 6 send.
     */
    public byte page;
    /**
     * Selects the row type, layout and menus: 0 and 1 friends, 2 tall rows, 3 clans, 4 and 5
     * members, and mode 4 adds rank and kick actions.
     */
    public byte mode;
    private Widget messageAction;         
    private Widget selectAction;      
    private Widget tradeAction;       
    private Widget backAction;        
    private Widget previousPageAction;   
    private Widget nextPageAction;     
    private Widget confirmRemoveAction;       
    private Widget removeFriendAction;       
    private Widget setRankAction;       
    private Widget removeRankAction;      
    private Widget clanInfoAction;        
    private Widget joinClanAction;        
    private Widget kickAction;        
    private Widget reloadAction;       


    static
    {
        new ObjectList();
        loaded = false;
    }
}
