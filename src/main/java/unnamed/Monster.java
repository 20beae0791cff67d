/*
 * Defines a map creature whose tick runs its own thinking, retries a pending move while it stays
 * near the move origin, and then either updates movement and attack timing while in view or snaps
 * back home when out of view. Interaction depends on kind: kind 2 either sends its id or opens a
 * talk and quest popup, and kind 0 in phase 0 opens a player menu. Popup buttons carry a window
 * type and an index back to onOwnerCommand. That method starts quests, refreshes quest labels,
 * sends the id or opens the quest list built by showQuestMenu, all from the shared Quest lists.
 */
package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class Monster extends Creature {
    /**
     * The loot fields start at 0, 0, 1 and 2 in the constructor and are not read anywhere else in
     * this class.
     */
    public int stat_maxLoot;
    public int lootDelay;
    public int lootBonus;
    public int lootRange;
    // the player menu opens only in phase 0
    public int phase;
    public int lockCount;

    /**
     * Starts as kind 0 with zero health; speed doubles as the arrival tolerance in
     * onTick().
     */
    public Monster(int id, byte clan, String name, int x, int y) {
        super(id, clan, name, x, y);
        kind = 0;
        speed = 6;
        halfHeight = 40;
        halfWidth = 30;
        health = 0;
        maxHealth = 0;
        stat_maxLoot = 0;
        lootDelay = 0;
        lootBonus = 1;
        lootRange = 2;
        animation = new AnimationState();
        moveAction = new MoveAction();
    }

    /**
     * Window types 0 to 3 come from showQuestMenu buttons, and types 4 and 5 come from the talk
     * and quest buttons built in interact. Types 0 and 1 start the quest at that index in the
     * active or pending list, and types 2 and 3 refresh the label of a registered or completed
     * quest; an index outside its list is ignored. The superclass handler runs after every branch,
     * unknown types included.
     */
    public final void onOwnerCommand(int windowType, int index) {
        switch (windowType) {
            case 0:
                if (!(index < 0 || index >= Quest.activeQuests.size())) {
                    Quest quest = (Quest) Quest.activeQuests.get(index);
                    quest.start();
                    break;
                } else {
                    break;
                }
            case 1:
                if (!(index < 0 || index >= Quest.pendingQuests.size())) {
                    Quest quest = (Quest) Quest.pendingQuests.get(index);
                    quest.start();
                    break;
                } else {
                    break;
                }
            case 2:
                if (!(index < 0 || index >= Quest.questRegistry.size())) {
                    Quest quest = (Quest) Quest.questRegistry.get(index);
                    quest.updateLabel();
                    break;
                } else {
                    break;
                }
            case 3:
                if (!(index < 0 || index >= Quest.completedQuests.size())) {
                    Quest quest = (Quest) Quest.completedQuests.get(index);
                    quest.updateLabel();
                    break;
                } else {
                    break;
                }
            case 4:
                PacketSender.getInstance().sendByte((byte) id);
                break;
            case 5:
                this.showQuestMenu();
                break;
            default:
                break;
        }
        super.onOwnerCommand(windowType, index);
    }

    /**
     * Builds one button per quest tied to this monster. Active quests are matched by
     * offerNpcId; pending, registered and completed quests are matched by returnNpcId. Each
     * button carries its list type and index back to onOwnerCommand.
     */
    private void showQuestMenu() {
        ObjectList buttons = new ObjectList();
        for (int i = 0; i < Quest.activeQuests.size(); i++) {
            Quest quest = (Quest) Quest.activeQuests.get(i);
            if (quest.offerNpcId == id) {
                Widget widget =
                        new Widget(quest.name, 0, i, this);
                widget.bindFrameAt(ButtonBar.questIcons, 1, 1);
                buttons.add(widget);
            }
        }
        Quest quest;
        Widget widget;
        for (int i = 0; i < Quest.pendingQuests.size(); i++) {
            quest = (Quest) Quest.pendingQuests.get(i);
            if (quest.returnNpcId == id) {
                widget = new Widget(quest.name, 1, i, this);
                widget.bindFrameAt(ButtonBar.questIcons, 1, 3);
                buttons.add(widget);
            }
        }
        for (int i = 0; i < Quest.questRegistry.size(); i++) {
            quest = (Quest) Quest.questRegistry.get(i);
            if (quest.returnNpcId == id) {
                widget = new Widget(quest.name, 2, i, this);
                widget.bindFrameAt(ButtonBar.questIcons, 1, 2);
                buttons.add(widget);
            }
        }
        for (int i = 0; i < Quest.completedQuests.size(); i++) {
            quest = (Quest) Quest.completedQuests.get(i);
            if (quest.returnNpcId == id) {
                widget = new Widget(quest.name, 3, i, this);
                widget.bindFrameAt(ButtonBar.questIcons, 1, 2);
                buttons.add(widget);
            }
        }
        // With no buttons the popup is only closed. Otherwise it is closed before overlays are
        // cleared and the screen redrawn, so the new popup opens after the redraw.
        if (buttons.size() == 0) {
            Game.clearOverlays();
            Game.redraw();
            Game.popup.close();
        } else {
            Game.popup.close();
            Game.clearOverlays();
            Game.redraw();
            Game.popup.openSimple(buttons, 2, Codes.questTitle, false, null);
        }
    }

    public final void render(ScaledGraphics g) {
        drawCreature(g, 0);
    }

    public final void drawExtra(ScaledGraphics g, int i, int j) {
        super.drawExtra(g, i, j);
    }

    public final void onTick() {
        think();
        // While a move is pending, each tick spent within speed of the move origin on
        // both axes restarts the move. The sixth such tick begins it and clears the pending state.
        if (pendingAction != -1) {
            // Distance is checked separately on each axis from anchorX and anchorY, with speed, 6
            // by default, as the tolerance.
            if (MathUtil
                    .abs(posX - anchorX) <=
                    speed
                    && MathUtil
                    .abs(posY -
                            anchorY)
                    <= speed) {
                stuckTicks++;
                // Each retry discards the stored path and reinitialises moveAction with the same
                // targets and action, so the move is rebuilt from scratch.
                pathData = null;
                moveAction.init(this,
                        pendingTargets,
                        pendingAction, (byte) -1);
                if (stuckTicks > 5) {
                    moveAction.begin();
                    stuckTicks = 0;
                    pendingAction = -1;
                }
            }
        } else {
            // The counter is cleared only here or after a begin. Ticks spent away from the anchor
            // while a move is pending neither add to it nor reset it, so six near-anchor ticks in
            // total, not necessarily in a row, trigger the begin.
            stuckTicks = 0;
        }
        // Full movement runs only while the monster or its home box is in view. The push uses the
        // tile at the next position, posX plus moveDx and posY plus moveDy.
        if (inViewOf(this) || Creature.inView(homeX, homeY, halfWidth, halfHeight)) {
            settle();
            applyPush(1, Game.map.tileAt(posX + moveDx, posY + moveDy));
            updateAttackTimer();
            super.onTick();
        } else {
            // out of view: snap back to the home position
            posX =
                    homeX;
            posY = homeY;
            moveDx = 0;
            moveDy = 0;
            // State 4 survives the snap home; every other state returns to 0.
            if (state != 4) {
                state = 0;
            }
        }
    }

    public final void interact() {
        if (kind == 2) {
            Creature
                    .directionBetween(
                            GameWorld.player,
                            this);
            // With menuMode 0 the id goes straight to the server, the same byte that window type 4
            // sends.
            if (menuMode == 0) PacketSender.getInstance()
                    .sendByte((byte) id);
            else {
                ObjectList buttons = new ObjectList();
                // The talk entry is added only for a non-empty label.
                if (label.length() > 0) buttons
                        .add(new Widget(label, 4, this));
                boolean foundQuest = false;
                int i = 0;

                // Stops at the first match. Active quests are checked by offerNpcId first, then
                // pending, registered and completed quests by returnNpcId, the same rules
                // showQuestMenu uses, so the quest button appears only when that menu would be
                // non-empty.
                while (true) {
                    if (i >= Quest.activeQuests.size()) {
                        for (int j = 0; j < Quest.pendingQuests.size(); j++) {
                            Quest quest = (Quest) Quest.pendingQuests.get(j);
                            if (quest.returnNpcId == id) {
                                foundQuest = true;
                                break;
                            }
                        }

                        if (!foundQuest) {
                            for (int k = 0; k < Quest.questRegistry.size(); k++) {
                                Quest quest = (Quest) Quest.questRegistry.get(k);
                                if (quest.returnNpcId == id) {
                                    foundQuest = true;
                                    break;
                                }
                            }

                            if (!foundQuest) {
                                for (int k = 0; k < Quest.completedQuests.size(); k++) {
                                    Quest quest = (Quest) Quest.completedQuests.get(k);
                                    if (quest.returnNpcId == id) {
                                        foundQuest = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    Quest quest = (Quest) Quest.activeQuests.get(i);
                    if (quest.offerNpcId == id) {
                        foundQuest = true;
                        break;
                    }
                    i++;
                }
                // The quest button uses window type 5, which onOwnerCommand routes to
                // showQuestMenu.
                if (foundQuest)
                    buttons.add(new Widget(
                            Codes.questTitle, 5,
                            this));
                // This popup opens with no option list, unlike the player menu in showLevelMenu.
                Game.popup.openSimple(buttons, 2,
                        Codes.npcMenuTitle, false, null);
            }
        } else if (kind == 0
                && (phase == 0))
            showLevelMenu();
    }

    /**
     * Adds the fixed message, profile and trade buttons, then the conditional party, friend,
     * invite and clan buttons in that order. It then opens the popup with nearby allies as the
     * option list.
     */
    private void showLevelMenu() {
        int hideFriends;
        ObjectList mainButtons = new ObjectList();
        mainButtons.add(GameWorld.getInstance().messageButton);
        mainButtons.add(GameWorld.getInstance().profileButton);
        mainButtons.add(GameWorld.getInstance().tradeButton);
        // The party invite button is hidden once the party holds five or more members.
        if (Hero.party != null && Hero.party.entries.size() >= 5) hideFriends = 1;
        else hideFriends = 0;
        if (hideFriends == 0) mainButtons.add(GameWorld
                .getInstance().partyInviteButton);
        mainButtons.add(GameWorld.getInstance().addFriendButton);
        // The invite button is omitted on platforms 1 and 2.
        if (Config.platform != 1 && Config.platform != 2)
            mainButtons.add(GameWorld.getInstance().inviteButton);
        boolean isAdmin;
        if (GameWorld.player.clan != null) {
            ItemDefinition def = GameWorld.player.clan;
            // The clan invite button is offered only when the player's clan has code 126 or 127.
            isAdmin = (def.rank == 127 || def.rank
                    == 126);
        } else isAdmin = false;
        if (isAdmin) mainButtons.add(GameWorld
                .getInstance().clanInviteButton);
        // This monster is inserted at index 0, so it leads the option list ahead of the allies
        // found nearby.
        ObjectList options = findNearbyAllies();
        options.insert(this, 0);
        Game.popup.openSimple(mainButtons, 2, Codes.npcMenuTitle, true, options);
    }
}
