/*
 * Runs one popup panel in three modes chosen by popupMode: 0 is a scrollable list of option rows,
 * either vertical or a horizontal strip when anchor is -1; 1 is a message box with wrapped text
 * and buttons; 2 is a bottom toolbar of icon buttons that widens open and narrows shut. Each open
 * method resets the shared state, computes popupX, popupY, panelWidth, panelHeight, cellHeight and
 * maxScroll, sets shown last and then clears touch tracking. Each frame, update reads keys and
 * pointer drags, and tick eases scrolling, runs the toolbar animation and fires a delayed tap
 * selection through closeTimer. drawPopup paints the current mode, and a chosen widget reaches
 * onOwnerCommand through activate. The scroll fields, maxScroll, shown, isMultiSelect and
 * popupMode are static, so every instance shares them.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class PopupMenu extends ButtonBar
{
    /**
     * Opens a mode-0 list. When anchor is -1 it is a horizontal strip of fixed 60-pixel cells near
     * the bottom of the screen. Any other anchor gives a vertical list placed by
     * resolvePopupPlacement. In multi-select mode a creature picker row is added under the title,
     * and keys or the side arrows cycle currentChoice through creatures.
     */
    public void openSimple(ObjectList options, int anchorMode, String title, boolean multiSelect, ObjectList creatures)
    {
        // shown stays false until the layout is finished, so drawPopup returns at once and tick
        // skips its scroll steps in the meantime; both early returns below leave it false.
        shown = false;
        closeTimer = 0;
        textBox = null;
        rightButton = null;
        popupMode = 0;
        isMultiSelect = multiSelect;
        creatureList = creatures;
        cursorIndex = 0;
        // A multi-select popup needs at least one creature, because currentChoice is later read
        // from index 0 of the creature list.
        if(isMultiSelect && (creatureList == null || creatureList.size() == 0))
        {
            return;
        }
        popupTitle = title;
        hovered = false;
        selectedIndex = 0;
        anchor = anchorMode;
        // With no options the method returns before isShown and items are set, so the previous
        // list is not replaced.
        if(options == null || options.size() == 0)
        {
            return;
        }
        // items refers to the caller's list, so the close widget added below is appended to that
        // same list.
        items = options;
        isShown = true;
        if(anchor == -1)
        {
            items.add(new Widget(Codes.closeLabel, 1, this));
            headerHeight = 0;
            cellHeight = 60;
            panelHeight = 60;
            // This loop runs after the close widget was appended, so the close label is measured
            // and wrapped like any other cell and is counted in panelWidth.
            for(int i = 0; i < options.size(); i++)
            {
                Widget widget = (Widget)options.get(i);
                int labelWidth = Drawing.labelMeasurer.stringWidth(widget.text);
                // Labels wider than a cell, minus 8 pixels of margin, are wrapped into lines that
                // drawPopup stacks vertically.
                if(labelWidth > cellHeight - 8)
                {
                    widget.labelLines = Drawing.labelWrapper.wrap(widget.text, cellHeight - 8);
                }
            }

            // In this horizontal layout panelWidth holds the strip's width, one cell per option,
            // capped at the screen width less 2. cellHeight and panelHeight hold cell width and
            // height here.
            panelWidth = options.size() * cellHeight - 1;
            // Example: six cells give 6 * 60 - 1 = 359; on a 240-pixel screen this is capped to
            // 238, and popupX is then clamped so the strip starts at x 1 or later.
            if(panelWidth > Game.screenWidth - 2)
            {
                panelWidth = Game.screenWidth - 2;
            }
            popupX = Game.centerX - panelWidth / 2;
            if(popupX < 1)
            {
                popupX = 1;
            }
            // The strip sits above a bottom bar one lineHeight plus one pixel tall, lifted 3
            // pixels in compact layout and then lowered 27. Example: screenHeight 320 and
            // lineHeight 20 give 320 - 60 - 21 + 27 = 266.
            popupY = Game.screenHeight - panelHeight - (Game.lineHeight + 1);
            if(Game.compactLayout)
            {
                popupY -= 3;
            }
            popupY += 27;
            slideY = popupY;
            // The scroll range is measured against the full screen width, not panelWidth. Example:
            // six 60-pixel cells on a 240-pixel screen give 360 - 240 = 120.
            maxScroll = items.size() * cellHeight - Game.screenWidth;
            if(maxScroll < 0)
            {
                maxScroll = 0;
            }
            scrollTarget = 0;
            scrollOffset = 0;
            // tick halves scrollVelX on every tick: 50, 25, 12, 6, 3, 1, 0.
            scrollVelX = 50;
        } else
        {
            if(isMultiSelect)
            {
                currentChoice = (Creature)creatureList.get(0);
            }
            cellHeight = Game.lineHeight;
            if(Game.compactLayout)
            {
                cellHeight = 32;
            }
            // The list may fill three quarters of the screen height, less one row for the title,
            // or two in multi-select for the creature row. Integer division runs left to right.
            // Example: screenHeight 320 and cellHeight 32 give 320 / 4 * 3 / 32 - 1 = 6 rows.
            maxVisibleRows = Game.screenHeight / 4 * 3 / cellHeight - (multiSelect ? 2 : 1);
            panelWidth = Game.screenWidth / 3;
            // The panel is at least a third of the screen wide, and at least the title's width
            // plus 30 pixels.
            if(panelWidth < Drawing.largeFont.stringWidth(title) + 30)
            {
                panelWidth = Drawing.largeFont.stringWidth(title) + 30;
            }
            // headerHeight is the band drawn above popupY for the title, and in multi-select for
            // the creature row too. The list itself starts at popupY.
            headerHeight = Game.lineHeight;
            if(isMultiSelect)
            {
                headerHeight += cellHeight;
            }
            // widest starts at 120, so no list is narrower than that. Multi-select rows get 50
            // pixels of padding instead of 30. The close label is added only after this loop, so
            // its width is not measured.
            int widest = 120;
            int padding = 30;
            if(isMultiSelect)
            {
                padding = 50;
            }
            for(int i = 0; i < options.size(); i++)
            {
                Widget widget = (Widget)options.get(i);
                int width = Drawing.largeFont.stringWidth(widget.text) + padding;
                if(width > widest)
                {
                    widest = width;
                }
            }

            if(panelWidth < widest)
            {
                panelWidth = widest;
            }
            if(panelWidth > Game.screenWidth)
            {
                panelWidth = Game.screenWidth;
            }
            scrollTarget = 0;
            scrollOffset = 0;
            Widget closeWidget = null;
            // In compact layout the close action becomes a corner button in rightButton instead of
            // a list row, so it is not counted in panelHeight or maxScroll.
            if(Game.compactLayout)
            {
                closeWidget = new Widget(Codes.closeLabel, 1, this);
            } else
            {
                items.add(new Widget(Codes.closeLabel, 1, this));
            }
            // Example: ten items, six visible rows and cellHeight 32 give panelHeight 6 * 32 + 8 =
            // 200 and maxScroll 4 * 32 = 128. The extra 8 pixels are padding.
            if(options.size() > maxVisibleRows)
            {
                panelHeight = maxVisibleRows * cellHeight + 8;
                maxScroll = (options.size() - maxVisibleRows) * cellHeight;
            } else
            {
                panelHeight = options.size() * cellHeight + 8;
                maxScroll = 0;
            }
            // resolvePopupPlacement reads anchor, panelWidth, panelHeight and cellHeight, so all
            // of them must be set before this call. Setting slideY equal to popupY means the panel
            // appears without sliding.
            resolvePopupPlacement();
            slideY = popupY;
            if(closeWidget != null)
            {
                // Places the close button 11 pixels in from the panel's right edge, about halfway
                // down the title line of the header.
                closeWidget.setTarget((popupX + panelWidth) - 10 - 1, (popupY - headerHeight) + Game.lineHeight / 2 - 2, Resources.defaultFrame, "");
                rightButton = closeWidget;
            }
        }
        // In compact layout no row starts highlighted; drawPopup draws the highlight only when
        // selectedIndex is above -1.
        if(Game.compactLayout)
        {
            selectedIndex = -1;
        }
        shown = true;
        resetTouch();
    }

    /**
     * Opens a centred mode-0 list whose choice is not run locally. Each option is copied as a
     * kind-2 widget, so choosing a row sends itemKind, itemGroup and the row index to the server
     * through onOwnerCommand case 2. The caller's list is left unchanged because the copies go
     * into a new items list.
     */
    public void open(ObjectList options, int reserved, int group, int kind, String title)
    {
        shown = false;
        closeTimer = 0;
        rightButton = null;
        textBox = null;
        isMultiSelect = false;
        creatureList = null;
        popupTitle = title;
        hovered = false;
        popupMode = 0;
        selectedIndex = 0;
        itemGroup = group;
        itemKind = kind;
        // Anchor 2 selects the centred placement in resolvePopupPlacement and centred row text in
        // drawPopup.
        anchor = 2;
        isShown = true;
        items = new ObjectList();
        cellHeight = Game.lineHeight;
        if(Game.compactLayout)
        {
            cellHeight = 32;
        }
        maxVisibleRows = Game.screenHeight / 4 * 3 / cellHeight - 1;
        panelWidth = Game.screenWidth / 3;
        // Here the header is one cell tall. There is no creature row, because isMultiSelect is
        // false.
        headerHeight = cellHeight;
        int widest = 120;
        // The panel is widened to fit the title plus 30 pixels. In the loop below, each option's
        // width plus 20 pixels can widen it further.
        if(120 < Drawing.largeFont.stringWidth(title) + 30)
        {
            widest = Drawing.largeFont.stringWidth(title) + 30;
        }
        for(int i = 0; i < options.size(); i++)
        {
            Widget widget = (Widget)options.get(i);
            // Options are copied as kind-2 widgets, so every row reaches onOwnerCommand case 2 and sends
            // its index instead of running the original widget.
            Widget copy = new Widget(widget.text, 2, this);
            int width = Drawing.largeFont.stringWidth(widget.text) + 20;
            if(width > widest)
            {
                widest = width;
            }
            items.add(copy);
        }

        Widget closeWidget = null;
        if(Game.compactLayout)
        {
            closeWidget = new Widget(Codes.closeLabel, 1, this);
        } else
        {
            items.add(new Widget(Codes.closeLabel, 1, this));
        }
        panelWidth = widest;
        if(panelWidth > Game.screenWidth)
        {
            panelWidth = Game.screenWidth;
        }
        // items.size() already includes the close row when the layout is not compact, so that row
        // counts toward panel height and scrolling.
        if(items.size() > maxVisibleRows)
        {
            panelHeight = maxVisibleRows * cellHeight + 8;
            maxScroll = (items.size() - maxVisibleRows) * cellHeight;
        } else
        {
            panelHeight = items.size() * cellHeight + 8;
            maxScroll = 0;
        }
        scrollTarget = 0;
        scrollOffset = 0;
        resolvePopupPlacement();
        slideY = popupY;
        if(closeWidget != null)
        {
            closeWidget.setTarget((popupX + panelWidth) - 10 - 1, (popupY - headerHeight) + Game.lineHeight / 2 - 2, Resources.defaultFrame, "");
            rightButton = closeWidget;
        }
        if(Game.compactLayout)
        {
            selectedIndex = -1;
        }
        shown = true;
        resetTouch();
    }

    /**
     * Opens the mode-1 message box. The text is wrapped to the panel width and scrolled in by a
     * TextScroller. A creature found by kind and code is drawn in the corner, and the buttons are
     * laid out in rows of two under the text.
     */
    public void open(ObjectList buttons, String text, int kind, byte code, boolean noCloseButton, int textFlags)
    {
        shown = false;
        closeTimer = 0;
        rightButton = null;
        popupMode = 1;
        cursorIndex = 0;
        popupTitle = text;
        hovered = false;
        isMultiSelect = false;
        itemKind = kind;
        // lastItemKind is static, so the kind of the most recent message box stays readable after
        // this popup closes.
        lastItemKind = kind;
        itemCode = code;
        itemTextFlags = textFlags;
        selectedIndex = 0;
        // A non-empty caller list is used directly, so the close button is appended to it. A null
        // or empty list is replaced by a new one, which then holds only the close button.
        if(buttons != null && buttons.size() != 0)
        {
            items = buttons;
        } else
        {
            items = new ObjectList();
        }
        isShown = true;
        cellHeight = Game.lineHeight;
        if(Game.compactLayout)
        {
            cellHeight = 32;
        }
        maxVisibleRows = 0;
        // The width is the screen width less 10, capped at 300.
        panelWidth = Game.screenWidth - 10;
        if(panelWidth > 300)
        {
            panelWidth = 300;
        }
        // The wrapped lines are used only to count rows for the panel height; the TextScroller
        // wraps the text itself for drawing.
        lines = Drawing.textWrapper.wrap(text, panelWidth - 20);
        headerHeight = Game.lineHeight;
        scrollTarget = 0;
        scrollOffset = 0;
        int lineCount = lines.length;
        // Without a close button, a one-line message is sized as two lines.
        if(!noCloseButton)
        {
            items.add(new Widget(Codes.closeLabel, 1, this));
        } else
        if(lineCount == 1)
        {
            lineCount = 2;
        }
        // Height is the text lines plus two spare lines, plus one button row for each pair of
        // buttons, since (n - 1) / 2 + 1 rounds n / 2 up. Example: 3 lines, 2 buttons,
        // smallLineHeight 14 and defaultHeight 30 give 5 * 14 + 1 * 35 + 5 = 110.
        panelHeight = (lineCount + 2) * Game.smallLineHeight + ((items.size() - 1) / 2 + 1) * (Widget.defaultHeight + 5) + 5;
        maxScroll = 0;
        popupX = Game.centerX - panelWidth / 2;
        // The box sits 10 pixels above the bottom edge of the screen.
        popupY = (Game.screenHeight - panelHeight) - 10;
        slideY = popupY;
        textBox = new TextScroller();
        // The text starts 10 pixels in from the left and one small line plus 10 pixels below the
        // top, inside a width of panelWidth - 20.
        textBox.start(text, 0, popupX + 10, popupY + 10 + Game.smallLineHeight, panelWidth - 20, Drawing.renderer);
        int count;
        // baseX is the x of the first button column: the panel centre when there is one button.
        // Otherwise it is shifted left by half the gap and half a button width, so the two columns
        // sit evenly about the centre.
        if((count = items.size()) == 1)
        {
            baseX = popupX + panelWidth / 2;
            horizontalGap = 0;
        } else
        {
            horizontalGap = 20;
            baseX = popupX + panelWidth / 2 - horizontalGap / 2 - Widget.defaultWidth / 2;
        }
        // Buttons are laid out two per row; a third one is centred below
        for(int i = 0; i < count; i++)
        {
            Widget widget = (Widget)items.get(i);
            // The shared y term lifts the first row by one row step for every further row, so the
            // last row ends near the panel bottom. Example: with four buttons, row 0 is one step
            // of defaultHeight + 5 above row 1.
            if(count == 3 && i == 2)
            {
                widget.setTarget(popupX + panelWidth / 2, (popupY + panelHeight) - Widget.defaultHeight - (count - 1) / 2 * (Widget.defaultHeight + 5) + 7 + (i / 2) * (Widget.defaultHeight + 5), null, widget.text);
            } else
            {
                widget.setTarget(baseX + i % 2 * (Widget.defaultWidth + horizontalGap), (popupY + panelHeight) - Widget.defaultHeight - (count - 1) / 2 * (Widget.defaultHeight + 5) + 7 + (i / 2) * (Widget.defaultHeight + 5), null, widget.text);
            }
            // The first button starts highlighted, matching selectedIndex 0; update moves the
            // highlight with the keys.
            if(i == 0)
            {
                widget.selected = true;
            }
        }

        if(Game.compactLayout)
        {
            selectedIndex = -1;
        }
        shown = true;
        resetTouch();
    }

    /**
     * Opens the mode-2 toolbar. Buttons sit in square 40-pixel cells. transition 1 with animWidth
     * 0 makes tick widen the drawn bar one cell per tick, and the bar scrolls sideways when the
     * buttons do not all fit.
     */
    public void openToolbar()
    {
        sideLaunch = Resources.sideLayout;
        transition = 1;
        shown = false;
        closeTimer = 0;
        rightButton = null;
        popupMode = 2;
        cursorIndex = 0;
        popupTitle = "";
        hovered = false;
        isMultiSelect = false;
        selectedIndex = 0;
        panelWidth = Game.screenWidth - 40;
        isShown = true;
        cellHeight = 40;
        scrollTarget = 0;
        scrollOffset = 0;
        animWidth = 0;
        panelHeight = 40;
        // panelHeight is 40 and also serves as the cell width. Example: screenWidth 240 gives
        // panelWidth 200 and 200 / 40 = 5 visible cells.
        visibleCells = (byte)(panelWidth / panelHeight);
        items = new ObjectList();
        // The first number given to each widget matches the onOwnerCommand case that handles that
        // button.
        Widget autoSettingsButton = new Widget(Codes.autoSettingsLabel, 3, 2, this);
        Widget guildButton = new Widget(Codes.guildLabel, 4, 4, this);
        Widget eventButton = new Widget(Codes.eventLabel, 5, 3, this);
        Widget refreshButton = new Widget(Codes.refreshLabel, 6, 0, this);
        Widget chatButton = new Widget(Codes.chatLabel, 7, 1, this);
        Widget soundButton = new Widget(Codes.soundLabel + "/" + Codes.muteLabel, 8, 5, this);

        items.add(refreshButton);
        items.add(chatButton);
        // The clan and party buttons are added only when those exist, so button positions and
        // the scroll range depend on game state.
        if(GameWorld.player.clan != null)
        {
            Widget clanButton = new Widget(Codes.clanLabel, 9, 6, this);
            items.add(clanButton);
        }
        if(Hero.party != null)
        {
            Widget settingsButton = new Widget(Codes.settingsLabel, 10, 7, this);
            items.add(settingsButton);
        }
        items.add(autoSettingsButton);
        items.add(eventButton);
        items.add(guildButton);
        items.add(soundButton);
        // Fewer buttons than cells shrinks the bar to fit. Example: six buttons with five cells
        // give panelWidth 200 and, below, maxScroll (6 - 5) * 40 = 40.
        if(visibleCells > items.size())
        {
            visibleCells = items.size();
        }
        panelWidth = visibleCells * panelHeight;
        maxScroll = 0;
        // A centred bar is placed from the screen centre; the side layout fixes it at x 20, with
        // room on the left for the end cap drawn 20 pixels before popupX.
        if(!sideLaunch)
        {
            popupX = Game.centerX - panelWidth / 2;
        } else
        {
            popupX = 20;
        }
        popupY = Game.screenHeight - 40;
        slideY = popupY;
        if(Game.compactLayout)
        {
            selectedIndex = -1;
        }
        shown = true;
        // Each button is centred in its own cell, so cell i is centred at popupX + 20 + 40 * i,
        // and widget.variant picks its frame image.
        for(int i = 0; i < items.size(); i++)
        {
            Widget widget;
            (widget = (Widget)items.get(i)).setTargetWithText(popupX + panelHeight / 2 + i * panelHeight, popupY + panelHeight / 2, Resources.frames[widget.variant], widget.text, 0, -32);
        }

        // maxScroll is set again here, now that the final button count is known.
        maxScroll = (items.size() - visibleCells) * panelHeight;
        // The toolbar always starts with nothing highlighted, whatever the layout.
        selectedIndex = -1;
        resetTouch();
    }

    /**
     * Clears drag history, fling speed and any pending tap, so a press made before opening cannot
     * scroll or select in the new popup.
     */
    private void resetTouch()
    {
        for(int i = 0; i < touchHistory.length; i++)
        {
            touchHistory[i] = 0;
        }

        dragCount = 0;
        lastTouchPos = 0;
        touching = false;
        pressStoppedScroll = false;
        closeTimer = 0;
        velocity = 0;
    }

    /**
     * Places the vertical list by anchor. Anchors 0 and 1 put it in the bottom left or bottom
     * right corner, 2 pixels above a bar one lineHeight tall. Anchors 2 and 4 centre it. Anchor 3
     * puts it in the top left corner. Any other value, -1 included, leaves popupX and popupY
     * unchanged.
     */
    private void resolvePopupPlacement()
    {
        switch(anchor)
        {
        // In compact layout the bottom bar is not reserved, so the panel drops by one lineHeight.
        // The early return ends the method just as break would.
        case 0:
            popupX = 2;
            popupY = (Game.screenHeight - Game.lineHeight - panelHeight) - 2;
            if(Game.compactLayout)
            {
                popupY += Game.lineHeight;
                return;
            }
            break;

        case 1:
            popupX = (Game.screenWidth - panelWidth) - 2;
            popupY = (Game.screenHeight - Game.lineHeight - panelHeight) - 2;
            if(Game.compactLayout)
            {
                popupY += Game.lineHeight;
                return;
            }
            break;

        case 2:
        case 4:
            popupX = Game.centerX - panelWidth / 2;
            // The panel is centred vertically, then lowered by half a cell plus 4 pixels. Example:
            // screenHeight 320, panelHeight 200 and cellHeight 32 give 160 - 100 - 2 + 16 + 6 =
            // 80.
            popupY = Game.screenHeight / 2 - panelHeight / 2 - 2 + cellHeight / 2 + 6;
            return;

        case 3:
            popupX = 2;
            popupY = 2;
            break;

        default:
            break;
        }
    }

    /**
     * Handles commands from widgets owned by this popup, then always passes the same id and
     * variant to the ButtonBar handler.
     */
    public void onOwnerCommand(int id, int variant)
    {
        switch(id)
        {
        // Runs the highlighted row directly; isShown is cleared first, so the popup is hidden
        // before that row's command runs.
        case 0:
            isShown = false;
            activate((Widget)items.get(selectedIndex));
            break;

        case 1:
            close();
            break;

        // Sends the kind as a short and the group and chosen row index as bytes, then hides the
        // popup and clears the press so it does not reach what is under the popup.
        case 2:
            PacketSender.getInstance().sendShortBytesAlt((short)itemKind, (byte)itemGroup, (byte)selectedIndex);
            isShown = false;
            Game.pointerPressed = false;
            break;

        case 3:
            isShown = false;
            GameWorld.getInstance().showAutoSettings();
            break;

        case 4:
            isShown = false;
            GameWorld.getInstance().guildButton.activate();
            break;

        case 5:
            isShown = false;
            GameWorld.getInstance().eventButton.activate();
            break;

        case 6:
            isShown = false;
            GameMenu.refreshItem.activate();
            break;

        // Chat, sound, clan and settings leave isShown unchanged, so the bar stays open after
        // these.
        case 7:
            GameWorld.getInstance().friendListButton.activate();
            break;

        case 8:
            GameMenu.soundItem.activate();
            break;
        case 9:
            GameMenu.clanItem.activate();
            break;
        case 10:
            GameWorld.getInstance().partyWindowButton.activate();
            break;
        default:
            break;
        }
        super.onOwnerCommand(id, variant);
    }

    /**
     * Per-frame input. Keys and pointer drags move the selection or scroll, a press outside the
     * panel closes it, and in the end the ButtonBar key handling runs too. It does nothing while
     * itemsVisible or isShown is false.
     */
    public void update()
    {
        if(!itemsVisible)
        {
            return;
        }
        if(!isShown)
        {
            return;
        }
        boolean moved = false;
        // In multi-select, keys 2 and 8 move through the rows with wraparound, and keys 4 and 6
        // step through the creatures. Each key is consumed so one press moves only once.
        if(isMultiSelect)
        {
            if(Game.keyStates[2])
            {
                moved = true;
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = items.size() - 1;
                }
                Game.consumeKey(2);
            } else
            if(Game.keyStates[8])
            {
                moved = true;
                selectedIndex++;
                if(selectedIndex > items.size() - 1)
                {
                    selectedIndex = 0;
                }
                Game.consumeKey(8);
            }
            // currentChoice is looked up again only when clamp actually changed the cursor.
            int previousCursor = cursorIndex;
            if(Game.keyStates[4])
            {
                cursorIndex--;
                Game.consumeKey(4);
            }
            if(Game.keyStates[6])
            {
                cursorIndex++;
                Game.consumeKey(6);
            }
            cursorIndex = clamp(cursorIndex, creatureList.size() - 1, true);
            if(cursorIndex != previousCursor)
            {
                currentChoice = (Creature)creatureList.get(cursorIndex);
            }
        } else
        if(popupMode == 1)
        {
            // The message box reads keyPressed rather than keyStates. Keys 4 or 2 step back and 6
            // or 8 step forward, and clamp with false bounds the index to the buttons.
            int previousIndex = selectedIndex;
            if(Game.keyPressed[4] || Game.keyPressed[2])
            {
                selectedIndex--;
                Game.consumeKey(4);
                Game.consumeKey(2);
            } else
            if(Game.keyPressed[6] || Game.keyPressed[8])
            {
                selectedIndex++;
                Game.consumeKey(6);
                Game.consumeKey(8);
            }
            selectedIndex = clamp(selectedIndex, items.size() - 1, false);
            if(previousIndex != selectedIndex)
            {
                for(int i = 0; i < items.size(); i++)
                {
                    Widget widget = (Widget)items.get(i);
                    if(i == selectedIndex)
                    {
                        widget.selected = true;
                        continue;
                    }
                    widget.selected = false;
                }

            }
            // Key 5 runs the highlighted button. The range check also covers selectedIndex -1,
            // which compact layout sets at open.
            if(Game.keyPressed[5])
            {
                Game.consumeKey(5);
                if(selectedIndex < items.size() && selectedIndex >= 0)
                {
                    ((Widget)items.get(selectedIndex)).activate();
                }
            }
        } else
        if(popupMode == 0)
        {
            // The plain list accepts either key of each pair and wraps past both ends.
            if(Game.keyStates[2] || Game.keyStates[4])
            {
                moved = true;
                selectedIndex--;
                if(selectedIndex < 0)
                {
                    selectedIndex = items.size() - 1;
                }
                Game.consumeKey(2);
                Game.consumeKey(4);
            } else
            if(Game.keyStates[8] || Game.keyStates[6])
            {
                moved = true;
                selectedIndex++;
                if(selectedIndex > items.size() - 1)
                {
                    selectedIndex = 0;
                }
                Game.consumeKey(6);
                Game.consumeKey(8);
            }
        }
        // After a key move the list scrolls to keep the chosen row in view. The target is clamped
        // to 0..maxScroll.
        if(moved)
        {
            if(anchor == -1)
            {
                scrollTarget = selectedIndex * cellHeight + cellHeight - Game.screenWidth / 2;
            } else
            {
                // This puts the bottom of the chosen row at the middle of the panel. Example: row
                // 7, cellHeight 32 and panelHeight 200 give 256 - 100 = 156, clamped to maxScroll
                // 128.
                scrollTarget = (selectedIndex + 1) * cellHeight - panelHeight / 2;
            }
            if(scrollTarget > maxScroll)
            {
                scrollTarget = maxScroll;
            }
            if(scrollTarget < 0)
            {
                scrollTarget = 0;
            }
            // On the first or last row the drawn offset jumps straight to the target, so a wrap
            // between the ends does not ease across the whole list.
            if(selectedIndex == items.size() - 1 || selectedIndex == 0)
            {
                scrollOffset = scrollTarget;
            }
        }
        if(popupMode == 0)
        {
            if(anchor == -1)
            {
                handleHorizontalTouch();
            } else
            {
                // Keys 5 and 12 both confirm. close runs first, then the row is run; with
                // selectedIndex -1 null is passed, and activate does nothing with null.
                if(Game.keyStates[5])
                {
                    Game.clearPointer();
                    Game.clearKeys();
                    close();
                    activate(selectedIndex >= 0 ? (Widget)items.get(selectedIndex) : null);
                } else
                if(Game.keyStates[12])
                {
                    Game.clearPointer();
                    Game.clearKeys();
                    close();
                    activate(selectedIndex >= 0 ? (Widget)items.get(selectedIndex) : null);
                }
                // Each creature arrow has a 28 by 28 hit box centred 13 pixels in from the left or
                // right edge of the creature row, which is one lineHeight below the top of the
                // header.
                if(Game.pointerPressed && isMultiSelect)
                {
                    int previousCursor = cursorIndex;
                    if(Game.isPointerIn((popupX + 13) - 14, (slideY - headerHeight) + Game.lineHeight + cellHeight / 2 - 14, 28, 28))
                    {
                        cursorIndex--;
                        Game.pointerPressed = false;
                    }
                    if(Game.isPointerIn((popupX + panelWidth) - 13 - 14, (slideY - headerHeight) + Game.lineHeight + cellHeight / 2 - 14, 28, 28))
                    {
                        cursorIndex++;
                        Game.pointerPressed = false;
                    }
                    cursorIndex = clamp(cursorIndex, creatureList.size() - 1, true);
                    if(cursorIndex != previousCursor)
                    {
                        currentChoice = (Creature)creatureList.get(cursorIndex);
                    }
                }
                if(Game.pointerHeld)
                {
                    // A new press inside the panel fills the whole history with the press
                    // position, so the first drag delta is zero.
                    if(!touching && Game.wasClickedIn(popupX, popupY, panelWidth, panelHeight))
                    {
                        for(int i = 0; i < touchHistory.length; i++)
                        {
                            touchHistory[i] = Game.pointerY;
                        }

                        lastTouchPos = Game.pointerY;
                        touching = true;
                        // A press that lands while the list is still coasting only stops the
                        // motion; pressStoppedScroll keeps that press from also choosing a row when it
                        // is lifted.
                        pressStoppedScroll = velocity != 0;
                        velocity = 0;
                    } else
                    if(touching)
                    {
                        // dragCount counts the frames the press has been held.
                        dragCount++;
                        // Holding still for more than five frames at the pressed y selects the row
                        // under the pointer. lastTouchPos -1000 then stops it from firing again,
                        // and makes the release tap test fail, because the distance is at least
                        // 20.
                        if(dragCount > 5 && lastTouchPos == Game.pointerY && !pressStoppedScroll)
                        {
                            lastTouchPos = -1000;
                            // Row under the pointer in content coordinates. Example: scrollTarget 64,
                            // pointer 40 below popupY, cellHeight 32 gives row 3.
                            selectedIndex = (scrollTarget + Game.pointerY - popupY) / cellHeight;
                        }
                        int delta;
                        // Any movement since the previous frame clears the selection, so dragging
                        // never leaves a row chosen.
                        if((delta = Game.pointerY - touchHistory[0]) != 0 && selectedIndex != -1)
                        {
                            selectedIndex = -1;
                        }
                        // touchHistory keeps the newest sample at index 0, shifting older samples
                        // toward index 2.
                        for(int i = touchHistory.length - 1; i > 0; i--)
                        {
                            touchHistory[i] = touchHistory[i - 1];
                        }

                        touchHistory[0] = Game.pointerY;
                        // scrollTarget is clamped but scrollOffset is not, so the drawn list can
                        // be pulled past either end. There each move counts half, and tick eases
                        // it back to the target after release.
                        scrollTarget -= delta;
                        if(scrollTarget < 0)
                        {
                            scrollTarget = 0;
                        }
                        if(scrollTarget > maxScroll)
                        {
                            scrollTarget = maxScroll;
                        }
                        if(scrollOffset < 0 || scrollOffset > maxScroll)
                        {
                            delta /= 2;
                        }
                        scrollOffset -= delta;
                    }
                }
                // On release there are three cases: a short tap selects, a held long-press
                // selection is confirmed, or a free drag becomes a snap-back or a fling. Selection
                // is deferred through closeTimer, so tick runs the row on the next tick.
                if(Game.pointerReleased && touching)
                {
                    int delta = Game.pointerY - touchHistory[0];
                    Game.pointerReleased = false;
                    // A tap must have moved less than 20 pixels since the last sample and since
                    // the press, with pointerPressed still set. The scroll position freezes where
                    // it is drawn, and the row is taken from that position.
                    if(MathUtil.abs(delta) < 20 && MathUtil.abs(Game.pointerY - lastTouchPos) < 20 && !pressStoppedScroll && Game.pointerPressed)
                    {
                        velocity = 0;
                        scrollTarget = scrollOffset;
                        lastTouchPos = -1000;
                        selectedIndex = (scrollTarget + Game.pointerY - popupY) / cellHeight;
                        dragCount = 0;
                        closeTimer = 1;
                    } else
                    if(selectedIndex != -1 && dragCount > 5)
                    {
                        // A row kept by a long press, with no later movement, is confirmed on
                        // release.
                        dragCount = 0;
                        closeTimer = 1;
                    } else
                    if(selectedIndex == -1 && !pressStoppedScroll)
                    {
                        // When released past an end, the target snaps to that end and no fling
                        // starts.
                        if(scrollOffset < 0)
                        {
                            scrollTarget = 0;
                        } else
                        if(scrollOffset > maxScroll)
                        {
                            scrollTarget = maxScroll;
                        } else
                        {
                            // Fling speed from the last few pointer samples
                            int flick;
                            // The three differences add up to pointerY - touchHistory[2], the
                            // movement over the last three samples. Only movement beyond 10 pixels
                            // flings, and then at exactly 10, so velocity is always -1000, 0 or
                            // 1000. Example: 15 pixels upward gives -10 and velocity 1000.
                            if((flick = (Game.pointerY - touchHistory[0] + (touchHistory[0] - touchHistory[1]) + (touchHistory[1] - touchHistory[2]))) > 10)
                            {
                                flick = 10;
                            } else
                            if(flick < -10)
                            {
                                flick = -10;
                            } else
                            {
                                flick = 0;
                            }
                            velocity = -flick * 100;
                        }
                    }
                    touching = false;
                    dragCount = 0;
                    Game.pointerReleased = false;
                }
            }
            // A press outside the panel and header, with a 5-pixel margin, closes the list.
            if(Game.pointerPressed && !Game.isPointerIn(popupX - 5, slideY - 5 - headerHeight, panelWidth + 10, panelHeight + 10 + headerHeight))
            {
                close();
            }
        } else
        if(popupMode == 2)
        {
            handleHorizontalTouch();
            // A press outside the toolbar does not close it at once; transition -1 makes tick
            // narrow the bar and call close when it reaches zero width.
            if(Game.pointerPressed && !Game.isPointerIn(popupX - 5, popupY - 5, panelWidth + 10, panelHeight + 10))
            {
                transition = -1;
            }
        }
        super.handleKeyInput();
    }

    /**
     * Horizontal version of the vertical drag handling in update, used by the strip and the
     * toolbar. It tracks pointerX and maps x to a cell index. Unlike the vertical release, its tap
     * test does not require pointerPressed.
     */
    private void handleHorizontalTouch()
    {
        if(Game.pointerHeld)
        {
            // The history is filled with the press x, so the first drag delta is zero, and a press
            // that lands while the bar is still coasting only stops it.
            if(!touching && Game.wasClickedIn(popupX, popupY, panelWidth, panelHeight))
            {
                for(int i = 0; i < touchHistory.length; i++)
                {
                    touchHistory[i] = Game.pointerX;
                }

                lastTouchPos = Game.pointerX;
                touching = true;
                pressStoppedScroll = velocity != 0;
                velocity = 0;
            } else
            if(touching)
            {
                dragCount++;
                // A long press selects the cell under the pointer. Example: scrollTarget 40,
                // pointer 50 right of popupX and 40-pixel toolbar cells give cell 2.
                if(dragCount > 5 && lastTouchPos == Game.pointerX && !pressStoppedScroll)
                {
                    lastTouchPos = -1000;
                    selectedIndex = (scrollTarget + Game.pointerX - popupX) / cellHeight;
                }
                int delta;
                if((delta = Game.pointerX - touchHistory[0]) != 0 && selectedIndex != -1)
                {
                    selectedIndex = -1;
                }
                for(int i = touchHistory.length - 1; i > 0; i--)
                {
                    touchHistory[i] = touchHistory[i - 1];
                }

                touchHistory[0] = Game.pointerX;
                scrollTarget -= delta;
                if(scrollTarget < 0)
                {
                    scrollTarget = 0;
                }
                if(scrollTarget > maxScroll)
                {
                    scrollTarget = maxScroll;
                }
                if(scrollOffset < 0 || scrollOffset > maxScroll)
                {
                    delta /= 2;
                }
                scrollOffset -= delta;
            }
        }
        if(Game.pointerReleased && touching)
        {
            int delta = Game.pointerX - touchHistory[0];
            Game.pointerReleased = false;
            // A tap is less than 20 pixels of movement since the last sample and since the press.
            // The cell under the pointer is taken from the frozen scroll position, and closeTimer
            // runs it on the next tick.
            if(MathUtil.abs(delta) < 20 && MathUtil.abs(Game.pointerX - lastTouchPos) < 20 && !pressStoppedScroll)
            {
                velocity = 0;
                scrollTarget = scrollOffset;
                lastTouchPos = -1000;
                selectedIndex = (scrollTarget + Game.pointerX - popupX) / cellHeight;
                dragCount = 0;
                closeTimer = 1;
            } else
            if(selectedIndex != -1 && dragCount > 5)
            {
                dragCount = 0;
                closeTimer = 1;
            } else
            if(selectedIndex == -1 && !pressStoppedScroll)
            {
                if(scrollOffset < 0)
                {
                    scrollTarget = 0;
                } else
                if(scrollOffset > maxScroll)
                {
                    scrollTarget = maxScroll;
                } else
                {
                    int flick;
                    // Same capped fling as the vertical list: the sum is pointerX -
                    // touchHistory[2], and only a move beyond ±10 gives a velocity of ±1000.
                    if((flick = (Game.pointerX - touchHistory[0] + (touchHistory[0] - touchHistory[1]) + (touchHistory[1] - touchHistory[2]))) > 10)
                    {
                        flick = 10;
                    } else
                    if(flick < -10)
                    {
                        flick = -10;
                    } else
                    {
                        flick = 0;
                    }
                    velocity = -flick * 100;
                }
            }
            touching = false;
            dragCount = 0;
            Game.pointerReleased = false;
        }
    }

    /**
     * Paints the popup for the current mode after resetting the clip; nothing is drawn until an
     * open method has set shown.
     */
    public void drawPopup(ScaledGraphics g)
    {
        Game.resetClip(g);
        if(!shown)
        {
            return;
        }
        // Message box: framed panel, the creature sprite and name when the lookup finds one, the
        // scrolling text, then the buttons at the positions set when it opened.
        if(popupMode == 1)
        {
            int textX = popupX + 6;
            int textY = popupY + 8;
            drawFramedPanel(g, popupX, slideY, panelWidth, panelHeight, 12);
            Creature creature;
            if((creature = Creature.findByIdKind(itemKind, itemCode)) != null)
            {
                creature.drawSprites(g, popupX + panelWidth - 10, popupY);
                drawShadowText(g, creature.name, textX + 10, textY, 0);
            }
            if(textBox != null)
            {
                textBox.drawAligned(g, itemTextFlags);
            }
            // The clip is reset before the buttons are drawn, so they are not clipped by anything
            // the text box set.
            Game.resetClip(g);
            for(int i = 0; i < items.size(); i++)
            {
                Widget widget;
                (widget = (Widget)items.get(i)).render(g, widget.x, widget.y);
            }
        } else
        if(popupMode == 0)
        {
            // The frame covers the header and list with a 6-pixel border; the tiled background
            // covers only the list. The title sits a quarter line below the top of the header.
            drawFramedPanel(g, popupX - 6, (slideY - headerHeight) - 6, panelWidth + 12, panelHeight + headerHeight + 12, 0);
            drawTiledBackground(g, popupX, slideY, panelWidth, panelHeight, (byte)2);
            Drawing.smallFont.drawString(g, popupTitle, popupX + panelWidth / 2, (slideY - headerHeight) + Game.lineHeight / 4, 2);
            if(isMultiSelect)
            {
                if(!Game.simpleGraphics)
                {
                    // Tiles are 32 pixels wide, and the last tile is right-aligned to cover the
                    // remainder. Example: panelWidth 200 draws tiles at 0 to 160, then one at 168.
                    for(int i = 0; i <= panelWidth / 32; i++)
                    {
                        if(i < panelWidth / 32)
                        {
                            g.drawRegion(BattleHud.sprites[1], 0, 0, 32, cellHeight - 4, 0, popupX + (i << 5), (slideY - headerHeight) + Game.lineHeight + 2, 0);
                        } else
                        {
                            g.drawRegion(BattleHud.sprites[1], 0, 0, 32, cellHeight - 4, 0, (popupX + panelWidth) - 32, (slideY - headerHeight) + Game.lineHeight + 2, 0);
                        }
                    }

                } else
                {
                    BattleHud.fillBox(g, popupX, popupY - headerHeight + Game.lineHeight + 2, panelWidth, cellHeight - 4, 1);
                }
                // The side arrows are drawn only when there is more than one creature to switch
                // to, and frameCounter % 3 bobs each one 0 to 2 pixels outward.
                if(creatureList.size() > 1)
                {
                    g.drawRegion(BattleHud.sprites[7], 0, 16, 13, 8, 6, (popupX + 8) - Game.frameCounter % 3, (slideY - headerHeight) + Game.lineHeight + cellHeight / 2, 3);
                    g.drawRegion(BattleHud.sprites[7], 0, 24, 13, 8, 6, ((popupX + panelWidth) - 8) + Game.frameCounter % 3, (slideY - headerHeight) + Game.lineHeight + cellHeight / 2, 3);
                }
                // The name is shifted 13 pixels right of centre, and the creature sprites are
                // drawn just left of the name's start.
                drawOutlinedText(g, currentChoice.name, (popupX + panelWidth / 2) + 13, (slideY - headerHeight) + Game.lineHeight + cellHeight / 4 + 3, 2, 2);
                int halfNameWidth = Drawing.smallFont.stringWidth(currentChoice.name) / 2 + 1;
                currentChoice.drawSprites(g, (popupX + panelWidth / 2) - halfNameWidth - 2, (slideY - headerHeight) + Game.lineHeight + cellHeight / 4 + 8);
            }
            // With itemsVisible false only the frame and header are drawn.
            if(!itemsVisible)
            {
                return;
            }
            // Strip: the content moves left by scrollOffset, the chosen cell gets a rounded
            // highlight, and its label uses the large font.
            if(anchor == -1)
            {
                g.setClip(popupX + 2, slideY + 2, panelWidth - 4, panelHeight - 4);
                g.translate(-scrollOffset, 0);
                for(int i = 0; i < items.size(); i++)
                {
                    if(i == selectedIndex)
                    {
                        g.setColor(panelColors[3]);
                        g.fillRoundRect(popupX + i * cellHeight + 3, slideY + 3, cellHeight - 8, panelHeight - 6, 6, 6);
                    }
                    String labelLines[];
                    if((labelLines = ((Widget)items.get(i)).labelLines) == null)
                    {
                        labelLines = (new String[] {
                            ((Widget)items.get(i)).text
                        });
                    }
                    // Label lines are 14 pixels apart and centred vertically in the cell. Example:
                    // two lines in a 60-pixel cell start 17 pixels below the cell top.
                    int lineY = slideY + (panelHeight - labelLines.length * 14) / 2 + 1;
                    for(int line = 0; line < labelLines.length; line++)
                    {
                        if(i == selectedIndex)
                        {
                            Drawing.largeFont.drawString(g, labelLines[line], popupX + i * cellHeight + cellHeight / 2 - 1, lineY + line * 14, 2);
                        } else
                        {
                            Drawing.smallFont.drawString(g, labelLines[line], popupX + i * cellHeight + cellHeight / 2 - 1, lineY + line * 14, 2);
                        }
                    }

                }

                return;
            }

            // Vertical list: rows are clipped to the panel inside a 3-pixel margin and moved up by
            // scrollOffset.
            g.setClip(popupX + 3, popupY + 3, panelWidth - 6, panelHeight - 6);
            g.translate(0, -scrollOffset);
            g.setColor(panelColors[4]);
            if(anchor == 2 || anchor == 4)
            {
                // The centred anchors draw a one-pixel separator under each row except the last.
                for(int i = 0; i < items.size() - 1; i++)
                {
                    g.setColor(panelColors[4]);
                    g.fillRect(popupX + 8, popupY + 3 + cellHeight + i * cellHeight, panelWidth - 16, 1);
                }
            }
            // Only the rows around the visible range are drawn
            int firstRow;
            // Drawing starts one row above the first visible row.
            if((firstRow = scrollOffset / cellHeight - 1) < 0)
            {
                firstRow = 0;
            }
            int lastRow;
            // lastRow spans the visible rows plus two. Past the end the window is shifted back.
            // Example: scrollOffset 100 and cellHeight 32 give rows 2 to 10; with nine items that
            // becomes 1 to 9.
            if((lastRow = firstRow + maxVisibleRows + 2) > items.size())
            {
                firstRow = (lastRow = items.size()) - maxVisibleRows - 2;
                if(firstRow < 0)
                {
                    firstRow = 0;
                }
            }
            // The highlight is filled before the rows, so the text is drawn on top of it.
            if(selectedIndex > -1)
            {
                fillRect(g, popupX + 3, popupY + 3 + selectedIndex * cellHeight, panelWidth - 6, cellHeight + 1);
            }
            for(int row = firstRow; row < lastRow; row++)
            {
                Widget widget = (Widget)items.get(row);
                // Text alignment follows the anchor: centred for 2, left with 6 pixels for 0 and
                // 3, right for 1, and left with 10 pixels for 4.
                if(anchor == 2)
                {
                    widget.renderAligned(g, popupX + panelWidth / 2, popupY + 6 + cellHeight / 4 + row * cellHeight, 2);
                } else
                if(anchor == 0 || anchor == 3)
                {
                    widget.renderAligned(g, popupX + 6, popupY + 6 + cellHeight / 4 + row * cellHeight, 0);
                } else
                if(anchor == 1)
                {
                    widget.renderAligned(g, (popupX + panelWidth) - 6, popupY + 6 + cellHeight / 4 + row * cellHeight, 1);
                } else
                if(anchor == 4)
                {
                    widget.renderAligned(g, popupX + 10, popupY + 6 + cellHeight / 4 + row * cellHeight, 0);
                }
            }

            Game.resetClip(g);
            int hoverRow;
            // The hint tooltip is 70 pixels wide, placed left of the panel beside the row from
            // hoverRow, with an arrow that bobs 0 to 3 pixels every two frames.
            if(GameWorld.camera.selected >= 0 && hovered && (hoverRow = GameWorld.camera.hoverRow()) >= 0)
            {
                Tooltip.draw(g, popupX - 6 - 70, popupY + 16 + hoverRow * cellHeight - Game.smallLineHeight, 70, Game.smallLineHeight, -1, Codes.selectHint);
                g.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, 4, popupX + 4 + Game.frameCounter / 2 % 4, popupY + 14 + hoverRow * cellHeight, 10);
            }
            // Drawn after the clip reset, so the buttons are not clipped to the list.
            drawButtons(g);
        } else
        if(popupMode == 2)
        {
            // Toolbar: end caps sit on both sides of the width drawn so far, animWidth, so the bar
            // grows from popupX in the side layout and from the centre otherwise.
            if(sideLaunch)
            {
                g.drawRegion(Resources.images[4], 0, 0, 20, 16, 0, popupX - 20, (popupY + panelHeight) - 16, 0);
                g.drawRegion(Resources.images[4], 20, 0, 20, 16, 0, popupX + animWidth, (popupY + panelHeight) - 16, 0);
                // During the animation the bar is built from 40-pixel tiles, with the first and
                // last tiles drawn differently from the middle ones.
                if(animWidth != panelHeight)
                {
                    for(int offset = 0; offset < animWidth; offset += panelHeight)
                    {
                        if(offset == 0)
                        {
                            g.drawRegion(Resources.panelImage, 0, 0, 40, 40, 2, popupX, popupY, 0);
                            continue;
                        }
                        if(offset + panelHeight >= animWidth)
                        {
                            g.drawRegion(Resources.panelImage, 0, 0, 40, 40, 0, popupX + offset, popupY, 0);
                        } else
                        {
                            g.drawRegion(Resources.panelImage, 0, 20, 40, 40, 0, popupX + offset, popupY, 0);
                        }
                    }

                } else
                {
                    // At exactly one cell wide, the bar is drawn from two 20-pixel halves instead.
                    g.drawRegion(Resources.panelImage, 20, 0, 20, 40, 2, popupX, popupY, 0);
                    g.drawRegion(Resources.panelImage, 20, 0, 20, 40, 0, popupX + 20, popupY, 0);
                }
                // The button clip follows the animated width less 5 pixels on each side, and
                // reaches 20 pixels above the bar.
                g.setClip(popupX + 5, popupY - 20, animWidth - 10, panelHeight + 20);
            } else
            {
                g.drawRegion(Resources.images[4], 0, 0, 20, 16, 0, (popupX + panelWidth / 2) - animWidth / 2 - 20, (popupY + panelHeight) - 16, 0);
                g.drawRegion(Resources.images[4], 20, 0, 20, 16, 0, popupX + panelWidth / 2 + animWidth / 2, (popupY + panelHeight) - 16, 0);
                if(animWidth != panelHeight)
                {
                    for(int offset = 0; offset < animWidth; offset += panelHeight)
                    {
                        if(offset == 0)
                        {
                            g.drawRegion(Resources.panelImage, 0, 0, 40, 40, 2, (popupX + panelWidth / 2 - animWidth / 2) + offset, popupY, 0);
                            continue;
                        }
                        if(offset + panelHeight >= animWidth)
                        {
                            g.drawRegion(Resources.panelImage, 0, 0, 40, 40, 0, (popupX + panelWidth / 2 - animWidth / 2) + offset, popupY, 0);
                        } else
                        {
                            g.drawRegion(Resources.panelImage, 0, 20, 40, 40, 0, (popupX + panelWidth / 2 - animWidth / 2) + offset, popupY, 0);
                        }
                    }

                } else
                {
                    g.drawRegion(Resources.panelImage, 20, 0, 20, 40, 2, (popupX + panelWidth / 2) - 20, popupY, 0);
                    g.drawRegion(Resources.panelImage, 20, 0, 20, 40, 0, popupX + panelWidth / 2, popupY, 0);
                }
                g.setClip(popupX + panelWidth / 2 - animWidth / 2 + 5, popupY - 20, animWidth - 10, panelHeight + 20);
            }
            // Buttons are drawn clipped to the animated width; their labels are drawn again after
            // the clip reset, so labels are not clipped.
            g.translate(-scrollOffset, 0);
            for(int i = 0; i < items.size(); i++)
            {
                Widget widget;
                (widget = (Widget)items.get(i)).render(g, widget.x, widget.y);
            }

            Game.resetClip(g);
            g.translate(-scrollOffset, 0);
            for(int i = 0; i < items.size(); i++)
            {
                Widget widget;
                (widget = (Widget)items.get(i)).renderText(g, widget.x, widget.y, 2);
            }

        }
    }

    /**
     * Hides the popup and clears the pointer flags, so the press that closed it does not also act
     * on what lies beneath, then sets Game.closeRequested.
     */
    public void close()
    {
        isShown = false;
        Game.pointerPressed = false;
        Game.pointerReleased = false;
        Game.closeRequested = true;
    }

    /**
     * Per-tick animation. It runs the toolbar widen and narrow steps, fling decay, eased
     * scrolling, text advance and hover checks, the slide toward popupY and scrollVelX decay, then
     * any tap selection waiting in closeTimer, and ends with the ButtonBar touch handling.
     */
    public void tick()
    {
        // The bar widens by one 40-pixel cell per tick until it reaches panelWidth. Example:
        // panelWidth 200 takes five ticks, and then transition returns to 0.
        if(transition > 0)
        {
            transition++;
            if(animWidth < panelWidth)
            {
                animWidth += panelHeight;
                if(animWidth >= panelWidth)
                {
                    animWidth = panelWidth;
                    transition = 0;
                }
            }
        } else
        if(transition < 0)
        {
            // Narrowing removes one cell per tick, and close runs once the width reaches zero.
            transition--;
            if(animWidth > 0)
            {
                animWidth -= panelHeight;
                if(animWidth <= 0)
                {
                    animWidth = 0;
                    transition = 0;
                    close();
                }
            }
        }
        if(!shown)
        {
            return;
        }
        // velocity is in hundredths of a pixel per tick. At either end only the target is clamped,
        // so the eased offset settles there.
        if(velocity != 0 && !touching)
        {
            scrollTarget += velocity / 100;
            if(scrollTarget < 0)
            {
                scrollTarget = 0;
            } else
            if(scrollTarget > maxScroll)
            {
                scrollTarget = maxScroll;
            } else
            {
                scrollOffset = scrollTarget;
            }
            // Each tick keeps nine tenths of the speed and stops below 100. Example: 1000 moves
            // 10, then 900 moves 9, then 810 moves 8.
            velocity = velocity * 9 / 10;
            if(velocity < 100 && velocity > -100)
            {
                velocity = 0;
            }
        }
        // Ease the drawn scroll position toward the target
        if(scrollOffset != scrollTarget && !touching)
        {
            // Eased scroll: each tick adds four times the remaining gap to accelY and moves
            // scrollOffset by accelY/16, keeping the low four bits as a carried remainder, so the
            // drawn position closes about a quarter of the gap per tick without stalling on
            // integer rounding. Example: gap 40 gives velocityY 160, a step of 10, with nothing
            // carried.
            velocityY = scrollTarget - scrollOffset << 2;
            accelY += velocityY;
            scrollOffset += accelY >> 4;
            accelY &= 0xf;
        }
        // The message box advances its text and updates button hover every tick.
        if(popupMode == 1)
        {
            if(textBox != null)
            {
                textBox.advance();
            }
            for(int i = 0; i < items.size(); i++)
            {
                ((Widget)items.get(i)).updateHover();
            }

        } else
        if(popupMode == 2 && !Game.busy && transition == 0)
        {
            // Toolbar hover is checked only once the animation is done and the game is not busy,
            // with scrollOffset passed in to account for scrolling.
            for(int i = 0; i < items.size(); i++)
            {
                ((Widget)items.get(i)).checkHover(scrollOffset, 0);
            }

        }
        // Slides the panel toward popupY, halving the gap each tick with a minimum step of one
        // pixel, so it always arrives. slideY equals popupY at open, so this only moves when
        // slideY has been set lower.
        if(slideY > popupY)
        {
            int step;
            if((step = (slideY - popupY) >> 1) < 1)
            {
                step = 1;
            }
            slideY -= step;
        }
        // scrollVelX halves every tick.
        if(scrollVelX != 0)
        {
            scrollVelX >>= 1;
            // A right shift keeps a negative value at -1 forever, so negative values are set to 0.
            if(scrollVelX < 0)
            {
                scrollVelX = 0;
            }
        }
        // closeTimer 1 is set by a touch release, so the chosen row runs on the next tick, after
        // the pointer handling of that frame has finished.
        if(closeTimer > 0)
        {
            closeTimer--;
            if(closeTimer == 0)
            {
                isShown = false;
                // When the tap landed on a scroll or no row was chosen, selectedIndex is -1, and a
                // tap in the bottom padding gives items.size(); either way the popup just hides.
                if(selectedIndex >= 0 && selectedIndex < items.size())
                {
                    activate((Widget)items.get(selectedIndex));
                    Game.clearPointer();
                    Game.clearKeys();
                    Game.closeRequested = true;
                    Game.pointerPressed = false;
                }
            }
        }
        // The ButtonBar touch handling runs every tick that reaches this point; it is skipped
        // while shown is false.
        super.handleTouch();
    }

    /**
     * Routes a chosen widget: a widget without an action sends its kind and variant to its owner's
     * onOwnerCommand, or to the active screen when it has no owner. A null widget is ignored, and
     * otherwise the press is always cleared.
     */
    private static void activate(Widget widget)
    {
        if(widget != null)
        {
            if(widget.action == null)
            {
                if(widget.owner != null)
                {
                    widget.owner.onOwnerCommand(widget.kind, widget.variant);
                } else
                {
                    Game.activeScreen.onMenuCommand(widget.kind, widget.variant);
                }
            }
            Game.pointerPressed = false;
        }
    }
    /**
     * Public and static; every open method clears it. drawPopup shows the row hint only while it
     * is true and the camera has a selection.
     */
    public static boolean hovered = false;

    /**
     * -1 selects the horizontal strip; 0 to 4 select placement in resolvePopupPlacement and row
     * alignment in drawPopup.
     */
    private int anchor;
    /**
     * Drawn top of the list area; tick moves it down toward popupY when it is greater. Every open
     * method sets it equal to popupY.
     */
    private int slideY;
    private int popupY;
    /**
     * Height of the title band drawn above popupY; pointer bounds and the close button include it.
     */
    private int headerHeight;
    private int popupX;
    /**
     * In the toolbar this is also the width of one cell.
     */
    private int panelHeight;
    private int panelWidth;
    /**
     * Public visibility flag: update does nothing while it is false, and close or most commands
     * clear it. shown, by contrast, gates drawing.
     */
    public boolean isShown;
    private String popupTitle = "";
    /**
     * Wrapped message lines; only their count is used, in the height calculation.
     */
    private String lines[];
    public TextScroller textBox;
    /**
     * Static, so the multi-select state is shared by every instance.
     */
    private static boolean isMultiSelect = false;
    private ObjectList creatureList;
    public static Creature currentChoice = null;
    /**
     * 0 is the list, 1 the message box and 2 the toolbar; it is static and public.
     */
    public static byte popupMode;

    ObjectList items;
    private int selectedIndex;
    private int cursorIndex;
    /**
     * Static scroll state: scrollTarget is where the content should rest and scrollOffset is where
     * it is drawn, both in pixels along the scroll axis.
     */
    private static int scrollTarget;
    private static int scrollOffset;
    private static int scrollVelX;

    private int itemKind;
    private int itemGroup;
    /**
     * Kind of the last message box opened, kept after this popup closes.
     */
    public static int lastItemKind;
    private byte itemCode;

    private int baseX;
    private int horizontalGap;
    private int maxVisibleRows;
    /**
     * Positive while the toolbar widens and negative while it narrows; only its sign is tested.
     */
    private byte transition = 0;
    /**
     * Width of the toolbar drawn so far, moved one cell per tick between 0 and panelWidth.
     */
    private int animWidth;
    private int visibleCells;
    private int cellHeight;
    private int itemTextFlags;
    private boolean sideLaunch = false;

    /**
     * Static and set true only at the end of a complete open; drawPopup and most of tick skip
     * while it is false.
     */
    private static boolean shown = true;
    /**
     * When false, update does nothing and drawPopup stops after the header.
     */
    private static boolean itemsVisible = true;
    private boolean touching;
    private static int maxScroll;
    /**
     * Last three pointer positions along the drag axis, newest first; used for drag deltas and the
     * fling.
     */
    private int touchHistory[] = new int[3];
    /**
     * Position at press time, or -1000 once a long press or tap has used it, which keeps the same
     * press from selecting twice.
     */
    private int lastTouchPos;
    private boolean pressStoppedScroll;
    /**
     * Fling speed in hundredths of a pixel per tick; a press that stops a moving list sets
     * pressStoppedScroll.
     */
    private int velocity;
    private int velocityY;
    /**
     * Remainder carried by the eased scroll, kept between 0 and 15 after each step.
     */
    private int accelY;
    /**
     * Ticks left before a tap selection runs: 0 means nothing is pending, and touch release sets
     * it to 1.
     */
    private int closeTimer;
    private int dragCount;
}
