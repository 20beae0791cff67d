/*
 * Runs a standing character that plays a vertical strip of animation frames and offers a popup
 * menu tied to quests that name its id. interact() builds the first menu, and the chosen entries
 * come back through onOwnerCommand, where code 5 builds a second menu of matching quests whose
 * entries return codes 0 to 3 with a list index. render and drawSprites measure the frame size
 * from the loaded image on first use and keep it in shared fields. onTick moves the speech bubble
 * and runs a 70-tick flashing sequence that ends by spawning an effect and marking the unit
 * removed.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class Creature2 extends Creature
{
    /**
     * Key passed to ImageCache.getNpcImage by every draw method here.
     */
    private short iconId;
    /**
     * frameCount is how many frames are stacked top to bottom in the image; iconWidth and
     * iconHeight hold the icon crop size that drawSprites works out once.
     */
    private int frameCount, iconWidth, iconHeight;
    /**
     * A frameWidth of 0 means the frames have not been measured yet; a menuMode of 0 makes
     * interact send the id instead of opening a menu.
     */
    public int frameWidth, frameHeight, menuMode;
    public String menuType;
    
    /**
     * Codes 0 to 3 come from the quest widgets built in case 5, and index is the position in the
     * list that code names. Each index is checked against the list's current size, so an index
     * that no longer fits is ignored.
     */
    public final void onOwnerCommand(int action, int index)
    {
        switch (action)
        {
        // Codes 0 and 1 start the quest, while codes 2 and 3 only call updateLabel on it.
        case 0:
        	if (index >= 0 && index < Quest.activeQuests.size())
        	{
        		Quest quest = (Quest)Quest.activeQuests.get(index);
        		quest.start();
        	}
            break;
        case 1:
        	if (index >= 0 && index < Quest.pendingQuests.size())
        	{
        		Quest quest = (Quest)Quest.pendingQuests.get(index);
        		quest.start();
        	}
            break;
        case 2:
        	if (index >= 0 && index < Quest.questRegistry.size())
        	{
        		Quest quest = (Quest)Quest.questRegistry.get(index);
        		quest.updateLabel();
        	}
            break;
        case 3:
        	if (index >= 0 && index < Quest.completedQuests.size())
        	{
        		Quest quest = (Quest)Quest.completedQuests.get(index);
        		quest.updateLabel();
        	}
            break;
        // Code 4 comes from the label entry added in interact and sends this unit's id cut down to
        // one byte.
        case 4:
            PacketSender.getInstance().sendByte((byte)this.id);
            break;
        // Each widget's code names the list it came from (0 active, 1 pending, 2 registry, 3
        // completed), and its index is the quest's position in that list, which cases 0 to 3 read
        // back.
        case 5:
			int i = 0;
			
            ObjectList menuItems = new ObjectList();
            
            for (i = 0; i < Quest.activeQuests.size(); i++)
            {
            	Quest quest = (Quest)Quest.activeQuests.get(i);
            	
            	// Active quests match on the npc that offers them, and the other three lists match
            	// on the npc they return to.
            	if (quest.offerNpcId == this.id)
            	{
            		Widget widget = new Widget(quest.name, 0, i, this);
                    // The icon frame arguments differ by list: (1,1) for offers, (1,3) for
                    // pending, and (1,2) for registry and completed quests.
                    widget.bindFrameAt(ButtonBar.questIcons, 1, 1);
                    menuItems.add(widget);
            	}
            }
            
            for (i = 0; i < Quest.pendingQuests.size(); i++)
            {
            	Quest quest = (Quest)Quest.pendingQuests.get(i);
            	
            	if (quest.returnNpcId == this.id)
            	{
            		Widget widget = new Widget(quest.name, 1, i, this);
                    widget.bindFrameAt(ButtonBar.questIcons, 1, 3);
                    menuItems.add(widget);
            	}
            }
            
            for (i = 0; i < Quest.questRegistry.size(); i++)
            {
            	Quest quest = (Quest)Quest.questRegistry.get(i);
            	
            	if (quest.returnNpcId == this.id)
            	{
            		Widget widget = new Widget(quest.name, 2, i, this);
                    widget.bindFrameAt(ButtonBar.questIcons, 1, 2);
                    menuItems.add(widget);
            	}
            }
            
            for (i = 0; i < Quest.completedQuests.size(); i++)
            {
            	Quest quest = (Quest)Quest.completedQuests.get(i);
            	
            	if (quest.returnNpcId == this.id)
            	{
            		Widget widget = new Widget(quest.name, 3, i, this);
                    widget.bindFrameAt(ButtonBar.questIcons, 1, 2);
                    menuItems.add(widget);
            	}
            }
            
            // No matches can occur if the quest lists changed after interact found one; the
            // overlays are cleared and the popup is closed with no new menu.
            if (menuItems.size() == 0)
            {
            	Game.clearOverlays();
    			Game.redraw();
            	Game.popup.close();
    			break;
            }

			// The old popup is closed and the screen is redrawn before the quest list opens.
			Game.popup.close();
    		Game.clearOverlays();
			Game.redraw();
			Game.popup.openSimple(menuItems, 2, Codes.questMenuLabel, false, null);
                
            break;
        }
        // The base handler runs after every code, including the ones handled above.
        super.onOwnerCommand(action, index);
    }
    
    /**
     * Builds a unit with 100 of 100 health, state 0 and kind 2, and registers its footprint on the
     * map.
     */
    public Creature2(String name, String label, byte id, byte iconId, short x, 
    		short y, byte width, byte height, byte frameCount)
    {
        this.name = name;
        this.label = label;
        this.id = id;
        this.iconId = iconId;
        // The drawn position is 12 pixels right of x, while the map footprint uses x as given and
        // sits 24 pixels above y.
        this.posX = x + 12;
        this.posY = y;
        this.frameCount = frameCount;
        this.health = 100;
        this.maxHealth = 100;
        this.state = 0;
        this.kind = 2;
        Game.map.placeUnit(x, y - 24, width, height);
    }

    public final void render(ScaledGraphics g)
    {
        // Until the image is available no sprite is drawn, but the info tag below still is.
        ImageEntry imageEntry = ImageCache.getNpcImage(this.iconId);
        if (imageEntry.image != null)
        {
            // The frame size is measured once: for a 32x128 image with frameCount 4, frameWidth is
            // 32 and frameHeight is 32.
            if (this.frameWidth == 0)
            {
            	this.frameHeight = Bitmap.getHeight(imageEntry.image.image) / this.frameCount;
            	this.frameWidth = Bitmap.getWidth(imageEntry.image.image);
            }
            // The frame advances every 5 ticks and wraps at frameCount. For example, with counter
            // 23 and 4 frames, 23/5 is 4 and 4%4 is 0, so the source y is 0.
            g.drawRegion(imageEntry.image, 0, Game.frameCounter / 5 % this.frameCount * 
            		this.frameHeight, this.frameWidth, this.frameHeight, 0, this.posX, this.posY, 33);
        }

		// The tag is skipped for the active unit unless the compact HUD is on (as in Creature.drawCreature).
		if (this == GameWorld.activeUnit && !Game.compact) return;
		
		this.drawInfo(g, 0);
    }

    /**
     * A pending speech line is shown on the next tick and then cleared. An existing bubble is kept
     * 30 pixels above the sprite's top and dropped once it has expired.
     */
    public final void onTick()
    {
        if (this.pendingSpeech != null)
        {
            showSpeech(this.pendingSpeech, true);
            this.pendingSpeech = null;
        }
        if (this.speechBubble != null)
        {
            // frameHeight is still 0 here if render has not measured the frames yet.
            this.speechBubble.setPosition(this.posX, this.posY - this.frameHeight - 30);
            if (this.speechBubble.isExpired())
            {
                this.speechBubble = null;
            }
        }
        
        // For up to 70 ticks, each tick has a 1 in 3 chance of a burst of effects, and half of
        // those bursts also set sound 103. The effects land up to 25 pixels right and 30 pixels
        // down from half a frame above posY.
        if (this.flashing)
        {
            if (this.flashTicks < 70)
            {
                this.flashTicks++;
                if (MathUtil.randomBelow(3) == 1)
                {
                    if (MathUtil.randomBelow(2) == 1)
                    {
                    	Sound.soundId = 103;
                    }
                    
                    int shakes =  MathUtil.randomRange(1, 3);
                    
                    for (int i = 0; i < shakes; i++)
                    {
                        int j = MathUtil.randomBelow(25);
                        int offset = MathUtil.randomBelow(30);
                        GameWorld.queueEffect(36, this.posX + j, this.posY + offset - this.frameHeight / 2);
                        
                        if (MathUtil.randomBelow(3) == 1)
                        {
                            GameWorld.queueEffect(9, this.posX + j, this.posY + offset - this.frameHeight / 2);
                        }
                    }
                }
                // On the tick that reaches 70, a final burst of six effects is queued, then spawn
                // 81 is queued and the unit is removed. flashing is cleared so this block does not
                // run again.
                if (this.flashTicks >= 70)
                {
                    for (int shakes = 0; shakes < 6; shakes++)
                    {
                        int j = MathUtil.randomBelow(25);
                        int offset = MathUtil.randomBelow(30);
                        GameWorld.queueEffect(36, this.posX + j, this.posY + offset - this.frameHeight / 2);
                        
                        if (MathUtil.randomBelow(3) == 1)
                        {
                            GameWorld.queueEffect(9, this.posX + j, this.posY + offset - this.frameHeight / 2);
                        }
                    }

                    GameWorld.queueSpawn(81, this.posX, this.posY - 20, 200, (short)0, (byte)0);
                    this.removed = true;
                    this.flashing = false;
                    return;
                }
            }
        }
    }
    
    /**
     * Draws a small icon cut from the top frame, centred on it and capped at 26x26. A frame 40
     * wide gives an iconWidth of 26, so the source x is 20-13=7.
     */
    public final void drawSprites(ScaledGraphics g, int x, int y)
    {
    	ImageEntry imageEntry = ImageCache.getNpcImage(this.iconId);
        if (imageEntry.image != null)
        {
            // An iconWidth of zero or less means the crop has not been computed yet; the frame is
            // measured here too if render has not done it.
            if (this.iconWidth <= 0)
            {
                if (this.frameWidth == 0)
                {
                	this.frameHeight = Bitmap.getHeight(imageEntry.image.image) / this.frameCount;
                	this.frameWidth = Bitmap.getWidth(imageEntry.image.image);
                }
                this.iconWidth = this.frameWidth;
                this.iconHeight = this.frameHeight;
                if (this.iconWidth > 26)
                {
                	this.iconWidth = 26;
                }
                if(this.iconHeight > 26)
                {
                	this.iconHeight = 26;
                }
            }
            g.drawRegion(imageEntry.image, this.frameWidth / 2 - this.iconWidth / 2, 0, 
            		this.iconWidth, this.iconHeight, 0, x, y, 3);
        }
    }

    /**
     * Draws the whole image, every frame of the strip, at the given point.
     */
    public final void drawAt(ScaledGraphics g, int x, int y)
    {
    	ImageEntry imageEntry = ImageCache.getNpcImage(iconId);
        if (imageEntry.image != null)
        {
            g.drawImage(imageEntry.image, x, y, 40);
        }
    }
    
    @Override
	public final void interact()
	{
		// This runs before either branch below, so the direction is worked out even when only the
		// id is sent.
		Creature.directionBetween(GameWorld.player, this);
		
        // With menuMode 0 no menu opens and only the id is sent.
        if (this.menuMode == 0)
        {
            PacketSender.getInstance().sendByte((byte)this.id);
            return;
        }
		
        // The menu gets a label entry (code 4) only when the label is non-empty, and a quest entry
        // (code 5) when any quest list refers to this id.
        ObjectList menu = new ObjectList();
        if (this.label.length() > 0)
        {
            menu.add(new Widget(this.label, 4, this));
        }

		boolean hasQuest = false;
		
		int i = 0;
		
		for (i = 0; i < Quest.activeQuests.size(); i++)
		{
			Quest quest = (Quest)Quest.activeQuests.get(i);
			
			if (quest.offerNpcId == this.id)
			{
				hasQuest = true;
				break;
			}
		}
		
		// Each later list is searched only if no earlier one matched; one match is enough to add
		// the quest entry.
		if (!hasQuest)
			for (i = 0; i < Quest.pendingQuests.size(); i++)
			{
				Quest quest = (Quest)Quest.pendingQuests.get(i);
				
				if (quest.returnNpcId == this.id)
				{
					hasQuest = true;
					break;
				}
			}
		
		if (!hasQuest)
			for (i = 0; i < Quest.questRegistry.size(); i++)
			{
				Quest quest = (Quest)Quest.questRegistry.get(i);
				
				if (quest.returnNpcId == this.id)
				{
					hasQuest = true;
					break;
				}
			}
		
		if (!hasQuest)
			for (i = 0; i < Quest.completedQuests.size(); i++)
			{
				Quest quest = (Quest)Quest.completedQuests.get(i);
				
				if (quest.returnNpcId == this.id)
				{
					hasQuest = true;
					break;
				}
			}
		
		if (hasQuest)
		{
			// Choosing this entry comes back as code 5 in onOwnerCommand, which lists the matching
			// quests.
			menu.add(new Widget(Codes.questMenuLabel, 5, this));
		}
		
        // With only menuMode checked above, the popup can open even when both conditions added
        // nothing.
        Game.popup.open(menu, this.menuType, this.id, (byte)2, false, 0);
	}
}
