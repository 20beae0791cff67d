package unnamed;

import com.dorverio.knight.ObjectList;

/**
 * Entries are matched by label with compareTo, so the first entry with an equal label wins.
 */
public final class EntryRegistry {

    public String name;

    public ObjectList entries;

    private boolean initialized;

   /**
    * The constructor seeds the list with one entry that uses the same name as the registry.
    */
   public EntryRegistry(String name, short id2, byte worldId, byte cost3) {
        this.entries = new ObjectList();
        this.initialized = false;
        this.name = name;
        this.entries.clear();
        this.initialized = false;
        this.addEntry(name, id2, worldId, cost3);
    }

    public final void addEntry(String label1, short id1, byte cost1, byte cost2) {
        ItemData item = new ItemData(label1, id1, cost1, cost2);
        item.range = 10;
        item.speed = 10;
        entries.add(item);
    }

   public final void updateEntry(String label, int state, int countIndex, int pos, int speed) {
        for(int i = 0; i < entries.size(); i++) {
            ItemData item = (ItemData) entries.get(i);
            if(item.label.compareTo(label) == 0) {
                item.cost = state;
                item.count = countIndex;
                // The stored speed never exceeds the stored range; pos is capped at speed before
                // being saved.
                if(pos > speed) { pos = speed; }
                item.speed = pos;
                item.range = speed;
                return;
            }
        }
    }

    public final void markTarget(Creature creature) {
        for(int i = 0; i < entries.size(); i++) {
            ItemData item = (ItemData) entries.get(i);
            // Flags the creature only when its name matches an entry. A creature that is not
            // listed keeps its current flag.
            if(item.label.compareTo(creature.name) == 0) {
                creature.marked = true;
                return;
            }
        }
    }

}
