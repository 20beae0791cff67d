/*
 * Holds an item or skill's description data and builds its tooltip lines lazily into a cache. If
 * the player's level is below requiredLevel, the lines are a requirement line plus the wrapped
 * description. Otherwise a row of effects is chosen from the hero's level for this id, and the
 * lines are the header from buildLines, the non-zero stats, then the bonus parts. invalidateLines
 * clears the cache on every entry in Quit.itemInfos so the next call rebuilds.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

import java.util.Hashtable;

public final class ItemInfo
{
    public static Hashtable registry = new Hashtable();
    public int id;
    public String name;
    public String description;
    public byte grade;
    public byte iconId;
    public byte quality;
    public short reach;
    public short requiredLevel;
    /**
     * Rows of effect data indexed by level row; getDescriptionLines and buildLines read the stats,
     * parts, nextCost and socketCount from the chosen row.
     */
    public FrameData[] effects;
    /**
     * Null means the lines must be rebuilt on the next call.
     */
    private String[] cachedLines;
    
    public final void drawIcon(ScaledGraphics g, int x, int y, int anchor)
    {
        ImageEntry imageEntry = ImageCache.getItemImage((short)(this.iconId));
        if (imageEntry.image != null)
        {
        	g.drawImage(imageEntry.image, x, y, 3);
        	return;
        }
        // While the icon loads, a spinner frame is shown, 16 pixels per frame over 12 frames:
        // counter 27 gives frame 3 at y 48.
        g.drawRegion(ButtonBar.loadingSpinner, 0, Game.frameCounter % 12 << 4, 16, 16, 0, x, y, 3);
    }

    public final String[] getDescriptionLines()
    {
    	// The variant chosen here, including the requirement variant, stays cached until
    	// invalidateLines runs.
    	if (this.cachedLines == null)
        {
        	if (GameWorld.player.level < this.requiredLevel)
        	{
        		// The wrap width is popupWidth minus 10, or 126 when popupWidth is not positive.
        		String[] descriptionLines = Drawing.regular.wrap(this.description, 
        				BattleHud.popupWidth > 0 ? BattleHud.popupWidth - 10 : 126);
        		this.cachedLines = new String[1 + descriptionLines.length];
        		if (GameWorld.player.level < this.requiredLevel)
        		{
        			this.cachedLines[0] = Codes.REQUIRES_LEVEL + Codes.COLON + this.requiredLevel;
        		}
        		for (int i = 1; i < this.cachedLines.length; i++)
                {
                    this.cachedLines[i] = descriptionLines[i - 1];
                }
        		return this.cachedLines;
        	}
        	
        	int level = 0;
        	
            // Level 3 with tier offset 2 gives 5, which becomes row 4 below.
            if (Hero.unitLevels[this.id] > 0)
            {
            	level = Hero.unitLevels[this.id] + Hero.unitTierOffsets[this.id];
            }
            
            // Effect row is hero level plus offset minus one, clamped to 0; skill 0 and levels from
            // 15 up use row 0, so effects needs at least 15 rows for the other skills.
            if ((level -= 1) < 0)
            {
            	level = 0;
            }
            if (this.id == 0 || level >= 15)
            {
            	level = 0;
            }
            
            FrameData effect = this.effects[level];
            
            // The non-zero stats are counted first to size the array, then filled in a fixed order
            // with speed second.
            int statCount = 0;
            if (effect.attack > 0)
            {
            	statCount++;
            }
            
            if (effect.duration > 0)
            {
            	statCount++;
            }
            
            if (effect.range > 0)
            {
            	statCount++;
            }
            
            if (effect.cooldown > 0)
            {
            	statCount++;
            }
            
            if (effect.crit > 0)
            {
            	statCount++;
            }
            
            if (effect.dodge > 0)
            {
            	statCount++;
            }
            
            if (effect.speed > 0)
            {
            	statCount++;
            }
            
            String[] stats = new String[statCount];
            
            statCount = 0;
            if (effect.attack > 0)
            {
            	stats[statCount++] = Codes.ATTACK + effect.attack;
            }
            if (effect.speed > 0)
            {
            	// Milliseconds become whole seconds by integer division, so 2500 gives 2s. Crit
            	// and dodge are in tenths of a percent, so 125 gives 12%.
            	stats[statCount++] = Codes.SPEED + (effect.speed / 1000) + "s";
            }
            if (effect.duration > 0)
            {
            	stats[statCount++] = Codes.DURATION + (effect.duration / 1000) + "s";
            }
            if (effect.range > 0)
            {
            	stats[statCount++] = Codes.RANGE + effect.range;
            }
            if (effect.cooldown > 0)
            {
            	stats[statCount++] = Codes.COOLDOWN + (effect.cooldown / 1000) + "s";
            }
            if (effect.crit > 0)
            {
            	stats[statCount++] = Codes.CRIT + (effect.crit / 10) + "%";
            }
            if (effect.dodge > 0)
            {
            	stats[statCount++] = Codes.DODGE + (effect.dodge / 10) + "%";
            }
        	
        	// The skill counts as not learned when its hero level is 0.
        	String[] infoLines = this.buildLines(level, Hero.unitLevels[this.id] == 0);
        	this.cachedLines = new String[infoLines.length + stats.length + 
        	                              effect.parts.length];
        	
        	int i = 0;
        	
            for (int j = 0; j < infoLines.length; j++)
            {
            	this.cachedLines[i] = infoLines[j];
            	i++;
            }
            
            for (int j = 0; j < stats.length; j++)
            {
            	this.cachedLines[i] = stats[j];
            	i++;
            }
            
            for (int j = 0; j < effect.parts.length; j++)
            {
            	// Each part becomes a stat name followed by its amount, formatted with that stat's
            	// format.
            	this.cachedLines[i] = ShopItem.statNames[effect.parts[j].statId] + 
						": " + ShopItem.formatPercent(ShopItem.statFormats[effect.parts[j].statId], 
								effect.parts[j].amount);
            	i++;
            }
        }
    	return this.cachedLines;
    }

    /**
     * Counts the lines first, then fills them in order: an optional status line, the grade token,
     * the description, the quality line when grade is 1, and the socket line.
     */
    private String[] buildLines(int level, boolean notLearned)
    {
        String[] descriptionLines = null;
        int i = 0;
        
        descriptionLines = Drawing.regular.wrap(this.description, 
        		BattleHud.popupWidth > 0 ? BattleHud.popupWidth - 10 : 126);
        // Rarity line plus the wrapped description, then the optional lines below
        int j = i + (1 + descriptionLines.length);
        
        // The status line is "not learned", or, for a learned id other than 0 below level 10, the
        // next cost.
        if (notLearned)
        {
        	j++;
		}
		else if ((Hero.unitLevels[this.id] < 10) && (this.id != 0))
        {
			j++;
		}
		
		if (this.grade == 1)
        {
			j++;
		}
		
		if (this.effects[level].socketCount > 0)
        {
			j++;
		}
		
		String[] combinedLines = new String[j];
		
		j = 0;
		
		if (notLearned)
		{
			combinedLines[j++] = Codes.NOT_LEARNED;
		}
		else if ((Hero.unitLevels[this.id] < 10) && (this.id != 0))
		{
			combinedLines[j++] = Codes.VALUE + this.effects[level].nextCost;
		}
		
		// The rarity token depends on grade: 1 and 2 pick other labels, anything else keeps the
		// default.
		String token = "[" + Codes.GRADE + Codes.NORMAL + "]";
		
		if (this.grade == 1)
        {
            token = "[" + Codes.GRADE + Codes.RARE + "]";
        }
        else if (this.grade == 2)
        {
            token = "[" + Codes.GRADE + Codes.EPIC + "]";
        }
		
		combinedLines[j++] = token;
		
		for (i = 0; i < descriptionLines.length; i++)
		{
			combinedLines[j++] = descriptionLines[i];
		}
		
		if (this.grade == 1)
        {
			String qualityLabel = Codes.QUALITY +" : ";
			
			// A quality outside 0 to 3 leaves the label as just its prefix.
			switch (quality)
			{
			case 0:
				qualityLabel += Codes.COMMON;
				break;
			case 1:
				qualityLabel += Codes.UNCOMMON;
				break;
			case 2:
				qualityLabel += Codes.RARE_Q;
				break;
			case 3:
				qualityLabel += Codes.LEGENDARY;
				break;
			}
			
			combinedLines[j++] = qualityLabel;
        }
		
		if (this.effects[level].socketCount > 0)
        {
			// The last slot needs no increment.
			combinedLines[j] = Codes.SOCKET + this.effects[level].socketCount;
        }
		
        return combinedLines;
    }

    public static void invalidateLines()
    {
    	for (int i = 0; i < Quit.itemInfos.size(); i++)
    	{
    		ItemInfo item = (ItemInfo)Quit.itemInfos.get(i);
    		item.cachedLines = null;
    	}
    }
}
