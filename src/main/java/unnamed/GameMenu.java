/*
 * Shows a scrollable list of menu entries on the battle HUD and runs the chosen one. onOpen fills
 * the list according to kind (7 or 11) and builds a SwipeScroller over it. onTick copies the
 * scroller's selection into selected, and render draws the highlight and the rows. A confirm goes
 * through onOwnerCommand case 0, which forwards the selected widget's kind and variant to its
 * owner or to the active screen; widgets made with this as owner carry the numbers of the cases
 * there.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class GameMenu extends BattleHud
{
    /**
     * Rebuilt by each onOpen.
     */
    private ObjectList itemList;
    private SwipeScroller scroller;

    /**
     * Row index of the highlighted entry, or -1 for none: the start state in compact layout, or
     * when the scroller reports an index past the list.
     */
    private int selected;
    /**
     * Highlight width: the content width minus two gaps, capped at 130.
     */
    private int itemWidth;
    /**
     * Horizontal centre of the entries relative to contentX, which is half the content width.
     */
    private int itemX;
    /**
     * Game.defaultRowHeight, or 28 in compact layout, which Game.init sets for touch devices.
     */
    private int rowHeight;

    /**
     * Broadcast text read in case 17 and sent in case 18, kept between the two steps.
     */
    private String messageText;

    private Widget selectItem;
    private Widget logoutItem;
    private Widget exitItem;
    private Widget infoItem;
    private Widget autoSettingsItem;
    private Widget miniMapItem;
    private Widget messageItem;

    /**
     * Static, so the last GameMenu built owns them; onOpen rewrites refreshItem's label and case 7
     * rewrites soundItem's.
     */
    public static Widget refreshItem;
    public static Widget soundItem;
    public static Widget clanItem;

    /**
     * Prompt built by case 16 and read by case 17; null until case 16 has run.
     */
    private DialogBox messageDialog;

    public GameMenu(String title, ObjectList items, byte status)
    {
        itemList = new ObjectList();
        messageText = "";

        this.kind = status;
        this.title = title;
        itemList = items;

        // Content area starts one cell and three gaps right of the left margin; the top is a fifth
        // of the screen height plus one cell.
        contentX = leftMargin + BattleHud.cellSize + BattleHud.cellGap * 3;
        contentY = 0 + Game.screenHeight / 5 + BattleHud.cellSize;

        itemX = BattleHud.contentWidth / 2;
        itemWidth = BattleHud.contentWidth - (BattleHud.cellGap << 1);

        if (itemWidth > 130)
        {
            itemWidth = 130;
        }

        rowHeight = Game.defaultRowHeight;

        if (Game.compactLayout)
        {
            rowHeight = 28;
        }

        // exitButton and selectItem become the right and left soft keys in onOpen, except in
        // compact layout.
        exitButton = new Widget(Codes.backLabel, -1, this);

        selectItem = new Widget(Codes.selectLabel, 0, this);

        logoutItem = new Widget(Codes.logoutLabel, 4, this);

        exitItem = new Widget(Codes.exit, 6, this);

        soundItem = new Widget(Codes.soundLabel, 7, this);

        infoItem = new Widget(Codes.infoLabel, 10, this);

        autoSettingsItem = new Widget(Codes.autoSettingsLabel, 11, this);

        new Widget(Codes.extraLabel, 12, this);

        refreshItem = new Widget(Codes.refreshLabel, 13, this);

        clanItem = new Widget(Codes.clanLabel, 14, this);

        miniMapItem = new Widget(Codes.miniMapLabel, 15, this);

        messageItem = new Widget(Codes.broadcastLabel, 16, this);

        onOpen();
    }

    public final void onOpen()
    {
        ObjectList items = new ObjectList();
        String guildText;
        // Only kinds 7 and 11 add entries; any other kind leaves the list empty.
        if (kind == 7)
        {
            // The guild label uses the off prefix, or the on prefix when the player's mode is
            // non-zero, and is written into the world's shared guildButton.
            guildText = new StringBuffer(String.valueOf(Codes.guildOffPrefix))
                    .append(" ")
                    .append(Codes.guildSuffix)
                    .toString();

            if (GameWorld.player.mode != 0)
            {
                guildText = new StringBuffer(String.valueOf(Codes.guildOnPrefix))
                        .append(" ")
                        .append(Codes.guildSuffix)
                        .toString();
            }

            GameWorld.getInstance().guildButton.text = guildText;
            items.add(GameWorld.getInstance().eventButton);
            items.add(GameWorld.getInstance().guildButton);
            items.add(autoSettingsItem);

            // The tutorial entry is listed only while the camera mode is not negative.
            if (GameWorld.camera.mode >= 0)
            {
                items.add(GameWorld.getInstance().tutorialButton);
            }

            items.add(infoItem);
            items.add(logoutItem);
            items.add(exitItem);
        }
        else if (kind == 11)
        {
            items.add(GameWorld.getInstance().friendListButton);
            refreshItem.text = Codes.refreshLabel;

            // A trailing star marks the refresh entry while Resources.gold is positive.
            if (Resources.gold > 0)
            {
                refreshItem.text = new StringBuffer(String.valueOf(Codes.refreshLabel))
                        .append("*")
                        .toString();
            }

            items.add(refreshItem);
            items.add(soundItem);

            // The clan and party entries appear only while the player has a clan or Hero.party is
            // set.
            if (GameWorld.player.clan != null)
            {
                items.add(clanItem);
            }

            if (Hero.party != null)
            {
                items.add(GameWorld.getInstance().partyWindowButton);
            }

            items.add(GameWorld.getInstance().leaveButton);
            items.add(miniMapItem);
            items.add(messageItem);
        }

        itemList = items;

        int maxScroll;

        // How far the list can scroll: the height of all rows beyond the visible content height,
        // never negative. Eight rows of 22 in a 150-high area give 176 - 150 = 26; five rows give
        // 0.
        if ((maxScroll = itemList.size() * rowHeight - BattleHud.contentHeight) < 0)
        {
            maxScroll = 0;
        }

        selected = 0;

        // With soft keys, the selection starts on the first row; in compact layout nothing is
        // selected until onTick takes the scroller's selection.
        if (!Game.compactLayout)
        {
            rightButton = exitButton;
            leftButton = selectItem;
        }
        else
        {
            selected = -1;
        }

        scroller = new SwipeScroller(contentX,
                contentY,
                BattleHud.contentWidth,
                BattleHud.contentHeight,
                rowHeight,
                itemList.size(),
                maxScroll,
                selected,
                itemList);

        // The shared Screen.overlayLayer is bounded with the same maxScroll; onTick steps it
        // within those bounds.
        Screen.overlayLayer.setBounds(0, maxScroll, 0, 0);
        super.onOpen();
    }

    /**
     * Leaves list mode (BattleHud.mode 0) and resets the selection before the HUD's own back
     * handling.
     */
    public final void handleBack()
    {
        BattleHud.mode = 0;
        selected = 0;
        super.handleBack();
    }

    /**
     * Codes come from the widgets' numbers: -1 is back, 0 confirms the selected row, and the rest
     * come from the entries built in the constructor or from a dialog's confirm button.
     */
    public final void onOwnerCommand(int action, int param)
    {
        Widget widget;
        switch (action)
        {
            case -1:
                handleBack();
                break;

            case 0:
                // A row is dispatched only when it is selected and its widget has no action: to
                // the widget's owner if it has one, otherwise to the active screen's menu handler.
                if (selected > -1 && (widget = (Widget) itemList.get(selected)) != null)
                {
                    if (widget.action == null)
                    {
                        if (widget.owner != null)
                        {
                            widget.owner.onOwnerCommand(widget.kind, widget.variant);
                        }
                        else
                        {
                            Game.activeScreen.onMenuCommand(widget.kind, widget.variant);
                        }
                    }
                }
                break;

            case 4:
                GameWorld.player.stopMoving();
                NetworkClient.getInstance().disconnect();
                Game.audio.stop();
                // Logging out replaces the player with a fresh placeholder hero after stopping
                // movement, networking and audio, and returns to the login screen.
                GameWorld.player = new Hero(0, (byte) 0, "unname", 0, 0);
                Game.session = null;
                Game.startScreen.activate();
                break;

            case 6:
                AppInfo.exit();
                break;

            case 7:
                // Toggles the sound setting and saves it before the label changes.
                Resources.soundOn = !Resources.soundOn;
                Settings.save();

                if (Resources.soundOn)
                {
                    soundItem.text = new StringBuffer(String.valueOf(Codes.soundLabel))
                            .append(Codes.onSuffix)
                            .toString();
                }
                else
                {
                    soundItem.text = new StringBuffer(String.valueOf(Codes.soundLabel))
                            .append(Codes.offSuffix)
                            .toString();
                }

                Game.redraw();
                Resources.refresh();
                break;

            case 9:
                // The cast sends only the low 8 bits of param.
                PacketSender.getInstance().sendByteOp42((byte) param);
                break;

            case 10:
                Game.showNotice(Codes.infoText, Codes.infoLabel);
                break;

            case 11:
                GameWorld.getInstance().showAutoSettings();
                break;

            // Resets the screen stack to just the active screen; push re-activates it, which
            // clears the overlays and disables input until the frame ends.
            case 13:
                Game.clearStack();
                Game.push(Game.activeScreen);
                break;

            case 14:
                if (GameWorld.player.clan != null)
                {
                    PacketSender.getInstance().sendOptionalString((byte) 15, GameWorld.player.clan.name);
                    Game.showMessage(Codes.clanMessage, new Widget(Codes.okLabel, -1));
                }
                break;

            case 15:
                MiniMapPopup.getInstance().activate();
                break;

            case 16:
                // The prompt becomes Game.activeMenu, so Game.update ticks it and paint draws it
                // above this screen; its confirm widget returns action 17 here.
                messageDialog = new DialogBox();
                messageDialog.showPrompt(Codes.messagePrompt,
                        new Widget(Codes.confirmLabel, 17, this),
                        false,
                        Codes.broadcastLabel);
                Game.activeMenu = messageDialog;
                break;

            case 17:
                // Valid only after action 16 created messageDialog; action 17 comes from the confirm
                // widget that 16 builds.
                messageText = messageDialog.inputField.getText();

                // A null or empty entry ends here without a box; otherwise a confirmation quoting
                // the broadcast cost and the text is shown, and its button returns action 18.
                if (messageText != null && messageText.length() > 0)
                {
                    Game.showMessage(new StringBuffer(String.valueOf(Codes.confirmIntro)).append(" (").append(Codes.detailPrefix).append(InventoryTab.broadcastCost).append(" ").append(Codes.detailUnit).append(")").append(Codes.confirmOutro).append("\n").append(messageText).toString(),
                            new Widget(Codes.confirmLabel, 18, this));
                }
                break;

            case 18:
                // Sends the text kept from action 17, which was confirmed in the dialog, and closes
                // the prompt.
                PacketSender.getInstance().sendStringOp71(messageText);
                Game.clearOverlays();
                Game.redraw();
                break;
        }
    }

    /**
     * Draws only inside the content area: the clip hides rows scrolled out of view, and
     * translating by -currentOffset shifts every row up by the scroll amount.
     */
    public final void render(ScaledGraphics graphics)
    {
        graphics.setClip(contentX, contentY, BattleHud.contentWidth, BattleHud.contentHeight);
        graphics.translate(0, -scroller.currentOffset);
        int index;
        // The highlight shows only in list mode (BattleHud.mode 1) with a row selected: a 22-high
        // box, one pixel wider on each side, centred on the row.
        if (BattleHud.mode == 1 && selected > -1)
        {
            graphics.setColor(BattleHud.palette[5]);
            graphics.fillRect(contentX + itemX - itemWidth / 2 - 1,
                    contentY + selected * rowHeight + rowHeight / 2 - 11,
                    itemWidth + 2,
                    22);

            if (!Game.simpleGraphics)
            {
                // highlight bar is built from 24-pixel tiles, the last one aligned to the right edge
                for (index = 0; index <= itemWidth / 24; ++index)
                {
                    int tileX;
                    tileX = contentX + itemX - itemWidth / 2 + index * 24;

                    // itemWidth/24 + 1 tiles are drawn, and the last is moved to end at the right
                    // edge, so it can overlap the tile before it. For width 130, tiles 0-4 start
                    // at 0, 24, ..., 96 from the left edge and tile 5 at 106.
                    if (index == itemWidth / 24)
                    {
                        tileX = contentX + itemX + itemWidth / 2 - 24;
                    }

                    graphics.drawRegion(BattleHud.sprites[8],
                            0,
                            0,
                            24,
                            20,
                            0,
                            tileX,
                            contentY + selected * rowHeight + rowHeight / 2 - 10,
                            0);
                }
            }
            else
            {
                // Simple graphics draw a plain 20-high box in place of the sprite tiles.
                BattleHud.fillBox(graphics,
                        contentX + itemX - itemWidth / 2,
                        contentY + selected * rowHeight + rowHeight / 2 - 10,
                        itemWidth,
                        20,
                        4);
            }
        }

        for (index = 0; index < itemList.size(); ++index)
        {
            Widget widget = (Widget) itemList.get(index);
            // Each row's text sits 6 above the row's vertical centre, at the list's horizontal
            // centre.
            Drawing.font.drawString(graphics,
                    widget.text,
                    contentX + itemX,
                    contentY + rowHeight / 2 + index * rowHeight - 6,
                    2);

            // A one-pixel separator at the bottom of each row, inset 8 on both sides, with none
            // under the last row.
            if (index < itemList.size() - 1)
            {
                graphics.setColor(BattleHud.palette[4]);
                graphics.fillRect(contentX + 8,
                        contentY + (index + 1) * rowHeight - 1,
                        BattleHud.contentWidth - 16,
                        1);
            }
        }
    }

    public final void handleKeyInput()
    {
        // Left or right in list mode leaves it; the keys are consumed so the HUD's handling below
        // does not act on them as well.
        if (BattleHud.mode == 1
                && (Game.keyStates[4] || Game.keyStates[6]))
        {
            BattleHud.mode = 0;
            selected = 0;
            Game.consumeKey(4);
            Game.consumeKey(6);
        }

        super.handleKeyInput();
    }

    public final void onTick()
    {
        Screen.overlayLayer.stepBounded();

        if (BattleHud.mode == 1)
        {
            // The selection stays frozen while input is disabled for the frame, an overlay is
            // open, or a screen other than the navigator is active.
            if (!Game.inputState.enabled
                    || Game.activeMenu != null
                    || Game.activeDialog != null
                    || Game.activeScreen != Game.navigator)
            {
                return;
            }

            scroller.update();

            selected = scroller.selectedIndex;

            // An index past the last row means no selection, for this menu and for the scroller.
            if (selected >= itemList.size())
            {
                selected = -1;
                scroller.selectedIndex = -1;
            }
        }
    }
}
