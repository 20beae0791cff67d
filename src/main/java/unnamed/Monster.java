package unnamed;

import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class Monster extends Creature {
    /**
     * Starts with faction 0 and zero hp; stat_minDamage doubles as the arrival tolerance in
     * reset().
     */
    public Monster(int id, byte clan, String name, int x, int y) {
        super(id, clan, name, x, y);
        faction = 0;
        stat_minDamage = 6;
        stat_damage = 40;
        stat_maxDamage = 30;
        stat_hp = 0;
        stat_hpMax = 0;
        stat_maxLoot = 0;
        lootDelay = 0;
        lootBonus = 1;
        lootRange = 2;
        animation = new AnimationState();
        moveAction = new MoveAction();
    }

    /**
     * Types 0-3 reopen a quest chosen in showQuestMenu, and index is its position in the list
     * matching that type. The superclass handler always runs afterwards, whichever case was taken.
     */
    public final void activateWindow(int windowType, int index) {
        switch (windowType) {
            case 0:
                if (!(index < 0 || index > Quest.activeQuests.size())) {
                    Quest quest = (Quest) Quest.activeQuests.get(index);
                    quest.start();
                    break;
                } else {
                    break;
                }
            case 1:
                if (!(index < 0 || index > Quest.pendingQuests.size())) {
                    Quest quest = (Quest) Quest.pendingQuests.get(index);
                    quest.start();
                    break;
                } else {
                    break;
                }
            case 2:
                if (!(index < 0 || index > Quest.questRegistry.size())) {
                    Quest quest = (Quest) Quest.questRegistry.get(index);
                    quest.updateLabel();
                    break;
                } else {
                    break;
                }
            case 3:
                if (!(index < 0 || index > Quest.completedQuests.size())) {
                    Quest quest = (Quest) Quest.completedQuests.get(index);
                    quest.updateLabel();
                    break;
                } else {
                    break;
                }
            case 4:
                PacketSender.getInstance().sendByte((byte) stat_posId);
                break;
            case 5:
                this.showQuestMenu();
                break;
            default:
                break;
        }
        super.activateWindow(windowType, index);
    }

    /**
     * Builds one button per quest tied to this monster. Active quests are matched by slot;
     * pending, registered and completed quests are matched by levelId. Each button carries its
     * list type and index back to activateWindow.
     */
    private void showQuestMenu() {
        Monster that = this;
        ObjectList buttons = new ObjectList();
        for (int i = 0; i < Quest.activeQuests.size(); i++) {
            Quest quest = (Quest) Quest.activeQuests.get(i);
            if (quest.slot == that.stat_posId) {
                Widget widget =
                        new Widget(quest.name, 0, i, that);
                widget.bindFrameAt(ButtonBar.panelFour, 1, 1);
                buttons.add(widget);
            }
        }
        Quest quest;
        Widget widget;
        for (int i = 0; i < Quest.pendingQuests.size(); i++) {
            quest = (Quest) Quest.pendingQuests.get(i);
            if (quest.levelId == that.stat_posId) {
                widget = new Widget(quest.name, 1, i, that);
                widget.bindFrameAt(ButtonBar.panelFour, 1, 3);
                buttons.add(widget);
            }
        }
        for (int i = 0; i < Quest.questRegistry.size(); i++) {
            quest = (Quest) Quest.questRegistry.get(i);
            if (quest.levelId == that.stat_posId) {
                widget = new Widget(quest.name, 2, i, that);
                widget.bindFrameAt(ButtonBar.panelFour, 1, 2);
                buttons.add(widget);
            }
        }
        for (int i = 0; i < Quest.completedQuests.size(); i++) {
            quest = (Quest) Quest.completedQuests.get(i);
            if (quest.levelId == that.stat_posId) {
                widget = new Widget(quest.name, 3, i, that);
                widget.bindFrameAt(ButtonBar.panelFour, 1, 2);
                buttons.add(widget);
            }
        }
        // With no buttons, open windows and dialogs are only closed. Otherwise dialogs are cleared
        // before the windows close, so that the new dialog is shown last.
        if (buttons.size() == 0) {
            GameState.closeWindows();
            GameState.refreshView();
            GameState.dialogs.clearDialogs();
        } else {
            GameState.dialogs.clearDialogs();
            GameState.closeWindows();
            GameState.refreshView();
            GameState.dialogs.showDialog(buttons, 2, Strings.questTitle, false, null);
        }
    }

    public final void render(ScaledGraphics buffer) {
        renderAt(buffer, 0);
    }

    public final void handleInputAt(ScaledGraphics buffer, int i, int j) {
        super.handleInputAt(buffer, i, j);
    }

    /**
     * Per-tick update.
     */
    public final void reset() {
        think();
        // While a move is pending, each tick spent within stat_minDamage of the move origin on
        // both axes restarts the move. The sixth such tick begins it and clears the pending state.
        if (actionProgress != -1) {
            if (MathUtil
                    .abs(posX - moveFromX) <=
                    stat_minDamage
                    && MathUtil
                    .abs(posY -
                            moveFromY)
                    <= stat_minDamage) {
                arriveCounter++;
                npcAction = null;
                moveAction.start(this,
                        actionTarget,
                        actionProgress, (byte) -1);
                if (arriveCounter > 5) {
                    moveAction.begin();
                    arriveCounter = 0;
                    actionProgress = -1;
                }
            }
        } else {
            // The count only accumulates across consecutive ticks with a pending move.
            arriveCounter = 0;
        }
        // Full update runs only when the monster or its home area is visible. Otherwise it is
        // parked at home with offsets cleared, and any state other than 4 is reset to 0.
        if (inViewOf(this) || Creature.inView(stat_homeX, stat_homeY, stat_maxDamage, stat_damage)) {
            advance();
            setAttribute(1, GameState.tileMap.valueAt(posX + moveOffset, posY + targetOffset));
            refreshState();
            super.reset();
        } else {
            // out of view: snap back to the home position
            posX =
                    stat_homeX;
            posY = stat_homeY;
            moveOffset = 0;
            targetOffset = 0;
            if (state != 4) {
                state = 0x0;
            }
        }
    }

    /**
     * Interaction entry point. Faction 2 faces the player and either sends its id straight away
     * (no exp reward) or opens a menu. Faction 0 opens the level menu, and only in phase 0.
     */
    public final void noop() {
        if (faction == 2) {
            Creature
                    .faceTowards(
                            GameWorld.player,
                            this);
            if (stat_expReward == 0) PacketSender.getInstance()
                    .sendByte((byte) stat_posId);
            else {
                ObjectList buttons = new ObjectList();
                // The weather option is added only for a non-empty string.
                if (stat_weather.length() > 0) buttons
                        .add(new Widget(stat_weather, 4, this));
                Monster that =
                        this;
                boolean foundQuest = false;
                int i = 0;

                // Stops at the first match. Active quests are checked by slot first, then pending,
                // registered and completed quests by levelId, the same rules showQuestMenu uses,
                // so the quest button appears only when that menu would be non-empty.
                while (true) {
                    if (i >= Quest.activeQuests.size()) {
                        for (int j = 0; j < Quest.pendingQuests.size(); j++) {
                            Quest quest = (Quest) Quest.pendingQuests.get(j);
                            if (quest.levelId == that.stat_posId) {
                                foundQuest = true;
                                break;
                            }
                        }

                        if (!foundQuest) {
                            for (int k = 0; k < Quest.questRegistry.size(); k++) {
                                Quest quest = (Quest) Quest.questRegistry.get(k);
                                if (quest.levelId == that.stat_posId) {
                                    foundQuest = true;
                                    break;
                                }
                            }

                            if (!foundQuest) {
                                for (int k = 0; k < Quest.completedQuests.size(); k++) {
                                    Quest quest = (Quest) Quest.completedQuests.get(k);
                                    if (quest.levelId == that.stat_posId) {
                                        foundQuest = true;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }

                    Quest quest = (Quest) Quest.activeQuests.get(i);
                    if (quest.slot == that.stat_posId) {
                        foundQuest = true;
                        break;
                    }
                    i++;
                }
                if (foundQuest)
                    buttons.add(new Widget(
                            Strings.questTitle, 5,
                            this));
                GameState.dialogs.showDialog(buttons, 2,
                        Strings.menuTitle, false, null);
            }
        } else if (faction == 0
                && (phase == 0))
            showLevelMenu();
    }

    private void showLevelMenu() {
        int support;
        ObjectList mainButtons = new ObjectList();
        mainButtons.add(GameWorld.getInstance().inboxButton);
        mainButtons.add(GameWorld.getInstance().profileButton);
        mainButtons.add(GameWorld.getInstance().rankButton);
        // The friends button is hidden once the map layer list holds five or more layers.
        if (Hero.mapLayer != null && Hero.mapLayer.layers.size() >= 5) support = 1;
        else support = 0;
        if (support == 0) mainButtons.add(GameWorld
                .getInstance().friendsButton);
        mainButtons.add(GameWorld.getInstance().helpButton);
        // The store button is omitted on platforms 1 and 2.
        if (Config.platform != 1 && Config.platform != 2)
            mainButtons.add(GameWorld.getInstance().storeButton);
        boolean isAdmin;
        if (GameWorld.player.clan != null) {
            ItemDefinition def = GameWorld.player.clan;
            // The arena button is offered only when the player's clan has posId 126 or 127.
            isAdmin = (def.stat_posId == 127 || def.stat_posId
                    == 126);
        } else isAdmin = false;
        if (isAdmin) mainButtons.add(GameWorld
                .getInstance().arenaButton);
        ObjectList options = buildOptions();
        // This monster is placed first in the option list before the dialog is shown.
        options.insert(this, 0);
        GameState.dialogs.showDialog(mainButtons, 2, Strings.menuTitle, true, options);
    }
}
