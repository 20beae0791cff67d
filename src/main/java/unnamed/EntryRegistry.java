/*
 * Keeps a named list of ItemData entries, seeded with one entry built from the constructor's
 * arguments. updateEntry copies position and capped health into the first entry with a matching
 * name, and markTarget flags a Creature whose name is in the list. Both methods scan the list in
 * order and stop at the first match.
 */
package unnamed;

import com.dorverio.knight.ObjectList;

/**
 * Entries are matched by name with compareTo, so the first entry with an equal name wins.
 */
public final class EntryRegistry {

    public String name;

    public ObjectList entries;

    private boolean initialized;

   public EntryRegistry(String name, short level, byte mapId, byte channel) {
        this.entries = new ObjectList();
        this.initialized = false;
        this.name = name;
        this.entries.clear();
        this.initialized = false;
        this.addEntry(name, level, mapId, channel);
    }

    public final void addEntry(String name, short level, byte mapId, byte channel) {
        ItemData item = new ItemData(name, level, mapId, channel);
        // New entries start at 10 of 10 health until updateEntry overwrites both values.
        item.maxHealth = 10;
        item.health = 10;
        entries.add(item);
    }

   public final void updateEntry(String name, int x, int y, int health, int maxHealth) {
        // A name with no matching entry leaves the list unchanged.
        for(int i = 0; i < entries.size(); i++) {
            ItemData item = (ItemData) entries.get(i);
            if(item.name.compareTo(name) == 0) {
                item.x = x;
                item.y = y;
                // The stored health never exceeds the stored maxHealth; health is capped at
                // maxHealth before being saved.
                if(health > maxHealth) { health = maxHealth; }
                item.health = health;
                item.maxHealth = maxHealth;
                return;
            }
        }
    }

    public final void markTarget(Creature creature) {
        for(int i = 0; i < entries.size(); i++) {
            ItemData item = (ItemData) entries.get(i);
            // A creature that is not found keeps its marked flag, because this method only ever
            // sets it to true.
            if(item.name.compareTo(creature.name) == 0) {
                creature.marked = true;
                return;
            }
        }
    }

}
