/*
 * Holds one quest or NPC dialog and the static lists that track quests. The first two constructors
 * split a script on ">" into steps. start resets the step index and calls advance, which opens a
 * popup for the current step with a single button owned by this quest. Pressing that button calls
 * onOwnerCommand with kind 0, which shows the next step, or with kind 1 on the last step, which
 * sends the player's answer and closes the dialog. The static progress methods raise kill or item
 * counters on quests in questRegistry and completedQuests and show one summary message.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;

/**
 * One quest or NPC dialog entry. It also owns its dialog buttons, which call back into onOwnerCommand.
 */
public final class Quest extends ButtonBar {

    /**
     * Compared against 0 (item quests counted by onItemCollected), 1 (monster quests counted by
     * onMonsterKilled) and 3 (answer sent as a short packet instead of through
     * Game.respondToQuest).
     */
    public byte type;
    public int number;
    public int returnNpcId;
    public int offerNpcId;
    public int npcId;
    /**
     * This is 0 after the offer constructor and 1 after the return constructor, and it is handed
     * to Game.respondToQuest. The last two constructors leave it at 0.
     */
    private int mode;
    public boolean active;
    public String name;
    public String label;
    private String[] steps;
    public String[] lines;
    private String text;
    public String description;
    public short[] requiredIds;
    public short[] maxCounts;
    public short[] counts;
    /**
     * Index of the step the next advance shows; start resets it and each advance adds one.
     */
    private int stepIndex = 0;

    public static ObjectList activeQuests = new ObjectList();
    public static ObjectList pendingQuests = new ObjectList();
    /**
     * The progress methods scan this list and completedQuests, and a matching counter in either
     * one goes up.
     */
    public static ObjectList questRegistry = new ObjectList();
    public static ObjectList completedQuests = new ObjectList();

    /**
     * Offer form: the NPC that offers the quest is the one the dialog speaks through. After the
     * split, each step begins with one character that picks the speaker.
     */
    public Quest(int id, boolean active, String name, int offerNpcId, String rawSteps, byte type, String text) {
        number = id;
        this.active = active;
        this.offerNpcId = offerNpcId;
        npcId = offerNpcId;
        this.name = name;
        this.text = text;
        this.type = type;
        mode = 0;
        steps = Drawing.split(rawSteps, ">");
    }

    public Quest(int id, boolean active, String name, int returnNpcId, String rawSteps, String text) {
        number = id;
        this.active = active;
        this.returnNpcId = returnNpcId;
        npcId = returnNpcId;
        this.name = name;
        this.text = text;
        lines = Drawing.bitmapFont.wrap(text, BattleHud.contentWidth - 35);
        mode = 1;
        steps = Drawing.split(rawSteps, ">");
    }

    /**
     * Task form: requiredIds, maxCounts and counts are parallel arrays read at the same index.
     * steps stays null, so start needs one of the first two forms.
     */
    public Quest(int id, boolean active, String name, String text, byte taskType, String taskDescription, int npc, short[] requiredIds, short[] maxCounts, short[] counts) {
        number = id;
        this.active = active;
        returnNpcId = npc;
        npcId = npc;
        this.name = name;
        type = taskType;
        this.label = taskDescription;
        this.text = text;
        this.requiredIds = requiredIds;
        this.maxCounts = maxCounts;
        this.counts = counts;
    }


    /**
     * Sets only ids, names and text; type stays 0 and steps and the counter arrays stay null.
     */
    public Quest(int id, boolean active, String name, String text, int npc, String taskDescription) {
        number = id;
        this.active = active;
        this.name = name;
        this.label = taskDescription;
        this.text = text;
        returnNpcId = npc;
        npcId = npc;
    }

    /**
     * The state is the pressed widget's kind and flags is its variant. Both kinds wait until any
     * text box in the popup has finished, so a press while text is still showing does nothing
     * here.
     */
    public final void onOwnerCommand(int state, int flags) {
        switch(state) {
            case 0:
                if (Game.popup.textBox == null || Game.popup.textBox.isFinished()) {
                    advance();
                }
                break;

            case 1:
                if (Game.popup.textBox != null && !Game.popup.textBox.isFinished()) {
                    break;
                }
                Creature creature;
                if ((creature = Creature.findByIdKind(npcId, (byte)2)) != null) {
                    creature.speechBubble = null;
                }
                String questText;
                // A null quest text is replaced by a fixed string before it is sent.
                if ((questText = text) == null) {
                    questText = "sai roi";
                }
                GameWorld.player.speechBubble = null;
                // Type 3 sends the quest number as a short, then 0 if active or 1 if not, then a
                // constant 1. Other types report through Game.respondToQuest with the mode set by
                // the constructor.
                if (type == 3) {
                    PacketSender.getInstance().sendShortBytes((short)number, (byte)(active ? 0 : 1), (byte)1);
                } else {
                    Game.respondToQuest(questText, name, number, mode, (byte)(active ? 0 : 1));
                }
                GameWorld.player.activeDialog = null;
                GameWorld.getInstance().questPrompt = null;
                Game.popup.close();
                Game.pointerPressed = false;
                break;
        }
    }

    /**
     * Requires steps, so it works only with quests built by the first two constructors.
     */
    public final void start() {
        stepIndex = 0;
        GameWorld.player.activeDialog = this;
        advance();
    }

    /**
     * Queues the quest text, not the label, as the NPC's next speech. It does nothing without a
     * label or when no creature of kind 2 has npcId.
     */
    public final void updateLabel() {
        if (label == null || Creature.findByIdKind(npcId, (byte)2) == null) {
            return;
        }
        Creature.findByIdKind(npcId, (byte)2).pendingSpeech = text;
    }


    private Widget buildWidget() {
        Widget dialogWidget;
        // Every step except the last gets a kind 0 (continue) button. The last step gets kind 1,
        // which closes the quest in onOwnerCommand.
        if (stepIndex < steps.length - 1) {
            dialogWidget = new Widget(Codes.continueLabel, 0, this);
        } else {
            dialogWidget = new Widget(Codes.continueLabel, 1, this);
        }
        return dialogWidget;
    }

    /**
     * If the NPC has left the world, the dialog is dropped instead of being shown. For steps "0Hi"
     * and "1Bye", the first call shows "Hi" as the player with a kind 0 button, and the second
     * shows "Bye" as the NPC with a kind 1 button.
     */
    private void advance() {
        if (Creature.findByIdKind(npcId, (byte)2) == null) {
            GameWorld.player.activeDialog = null;
            return;
        }
        // A leading '0' makes the player the speaker and clears the NPC's bubble; any other first
        // character makes the NPC speak and clears the player's bubble. substring(1) drops that
        // marker character.
        if (steps[stepIndex].trim().startsWith("0")) {
            Creature.findByIdKind(npcId, (byte)2).speechBubble = null;
            ObjectList widgets = new ObjectList();
            widgets.add(buildWidget());
            Game.popup.open(widgets, steps[stepIndex].substring(1, steps[stepIndex].length()), GameWorld.player.id, (byte)0, true, 0);
        } else {
            GameWorld.player.speechBubble = null;
            ObjectList widgets = new ObjectList();
            widgets.add(buildWidget());
            Game.popup.open(widgets, steps[stepIndex].substring(1, steps[stepIndex].length()), npcId, (byte)2, true, 0);
        }
        // This comes after buildWidget has run, so the button kind is based on the index of the
        // step being shown.
        stepIndex++;
    }

    /**
     * Only creatures of kind 1 count, and the match is on their template id, not the instance id.
     */
    public static void onMonsterKilled(int monsterId) {
        Monster2 monster;
        if ((monster = (Monster2)Creature.findByIdKind(monsterId, (byte)1)) == null) {
            return;
        }
        String progress = "";
        for (int i = 0; i < questRegistry.size(); i++) {
            Quest quest;
            if ((quest = (Quest)questRegistry.get(i)).type != 1) continue;
            for (int j = 0; j < quest.requiredIds.length; j++) {
                // A counter that has reached its maximum is skipped. A quest needing 5 at count 5
                // adds nothing to the message, while one at 2 becomes 3 and adds "3/5".
                if (quest.requiredIds[j] != monster.templateId || quest.counts[j] >= quest.maxCounts[j]) continue;
                quest.counts[j] = (short)(quest.counts[j] + 1);
                if (progress.length() > 0) {
                    progress = new StringBuffer(String.valueOf(progress)).append(" , ").toString();
                }
                // Several matches are joined with " , ", for example "3/5 , 1/4" when two counters
                // move on one kill.
                progress = new StringBuffer(String.valueOf(progress)).append(quest.counts[j]).append("/").append(quest.maxCounts[j]).toString();
            }
        }
        // The same pass runs over completedQuests with the same type and cap checks.
        for (int i = 0; i < completedQuests.size(); i++) {
            Quest quest;
            if ((quest = (Quest)completedQuests.get(i)).type != 1) continue;
            for (int j = 0; j < quest.requiredIds.length; j++) {
                if (quest.requiredIds[j] != monster.templateId || quest.counts[j] >= quest.maxCounts[j]) continue;
                quest.counts[j] = (short)(quest.counts[j] + 1);
                if (progress.length() > 0) {
                    progress = new StringBuffer(String.valueOf(progress)).append(" , ").toString();
                }
                progress = new StringBuffer(String.valueOf(progress)).append(quest.counts[j]).append("/").append(quest.maxCounts[j]).toString();
            }
        }
        // No message is shown when no counter moved.
        if (progress.length() > 0) {
            Game.showMessage(new StringBuffer(String.valueOf(Codes.monsterProgress)).append(monster.name).append(": ").append(progress).toString());
        }
    }

    /**
     * Same as onMonsterKilled, but for type 0 quests, matched on the item id passed in.
     */
    public static void onItemCollected(int itemId, String itemName) {
        String progress = "";

        for (int i = 0; i < questRegistry.size(); i++) {
            Quest quest;
            if ((quest = (Quest)questRegistry.get(i)).type != 0) continue;
            for (int j = 0; j < quest.requiredIds.length; j++) {
                // The match is on the given id with no creature lookup, and itemName is used only
                // in the message.
                if (quest.requiredIds[j] != itemId || quest.counts[j] >= quest.maxCounts[j]) continue;
                quest.counts[j] = (short)(quest.counts[j] + 1);
                if (progress.length() > 0) {
                    progress = new StringBuffer(String.valueOf(progress)).append(" , ").toString();
                }
                progress = new StringBuffer(String.valueOf(progress)).append(quest.counts[j]).append("/").append(quest.maxCounts[j]).toString();
            }
        }

        for (int i = 0; i < completedQuests.size(); i++) {
            Quest quest;
            if ((quest = (Quest)completedQuests.get(i)).type != 0) continue;
            for (int j = 0; j < quest.requiredIds.length; j++) {
                if (quest.requiredIds[j] != itemId || quest.counts[j] >= quest.maxCounts[j]) continue;
                quest.counts[j] = (short)(quest.counts[j] + 1);
                if (progress.length() > 0) {
                    progress = new StringBuffer(String.valueOf(progress)).append(" , ").toString();
                }
                progress = new StringBuffer(String.valueOf(progress)).append(quest.counts[j]).append("/").append(quest.maxCounts[j]).toString();
            }
        }
        if (progress.length() > 0) {
            Game.showMessage(new StringBuffer(String.valueOf(Codes.objectiveProgress)).append(itemName).append(": ").append(progress).toString());
        }
    }
}
