/*
 * Models one unit in the scene: its position and per-tick motion, hit shake, layered sprite part
 * ids, status effects, speech bubble and name display. onTick adds moveDx and moveDy to the
 * position and ages the shake, bubble and effects. think steps the animation row by state: 0 idle,
 * 1 walking, 2 handed to animation, 4 a fixed pose. updateMovement, applyPush and the home-seeking
 * methods rewrite the deltas from map tiles and from homeX and homeY. drawCreature stacks the
 * shadow, background effects, base sprite and parts, selector, name block and foreground effects,
 * and asks again through requestAppearance when parts are missing. Static helpers search
 * GameWorld.units, test the view rectangle, measure distances and start knockback and loot
 * effects.
 */
package unnamed;

import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * Subclass of ButtonBar; the drawing code reaches the shared sheets rankBadges, panelThree,
 * sprite9, questIcons and emoteIcons through that class name.
 */
public class Creature extends ButtonBar {

    public long lastUpdate;
    /**
     * Scene position in pixels. Body parts, shadow and effects are drawn from here, the view tests
     * compare it with Screen.sceneLayer, and distance checks use it. onTick adds moveDx and moveDy
     * to it every tick.
     */
    public int posX;
    public int posY;
    /**
     * Index into stepCycle in state 0 or stepSequence in state 1; think advances it by one per
     * call and wraps it, and startAction and the drop back to idle set it to 0.
     */
    public int cycle;
    /**
     * Per-tick displacement along each axis. chooseDirection, moveTowardHome, setStep, startMove
     * and setTarget set it, updateMovement and applyPush trim or redirect it, and stopMoving, idle
     * and resetHome zero it.
     */
    public int moveDx;
    public int moveDy;
    /**
     * Half extents of the sprite: inViewOf uses them as view margins, and the name, health bar,
     * speech bubble and head-anchored effects are raised by halfHeight.
     */
    public int halfWidth;
    public int halfHeight;
    /**
     * The point walking heads for. chooseDirection and moveTowardHome steer toward it, settle
     * adopts the current position once it is within one speed step, and stopMoving and resetHome
     * move it to the current position.
     */
    public int homeX;
    public int homeY;
    public int extra;
    /**
     * Pixels per tick for axis-aligned walking. It is also the arrival tolerance: a gap no larger
     * than speed counts as reached in chooseDirection and settle. setTarget divides by it, so it
     * must be non-zero there.
     */
    public int speed;
    /**
     * Vertical jolt subtracted from every body draw y. onTick holds it at hitValue while that is
     * positive, then lets it fall under shakeVelocity until it is below 3 and snaps it to 0.
     */
    public int shake;

    /**
     * Added to the body draw y: 3 while blocked is set by updateMovement or applyPush, 0
     * otherwise.
     */
    public int liftOffset;
    private int hitValue;

    /**
     * Copy of the position that settle records when it adopts it as the new home.
     */
    public int lastX;
    public int lastY;
    /**
     * offsetX shifts effects sideways; offsetY is subtracted from the body y, so a larger value
     * draws the figure higher, while the state-4 shadow ignores it.
     */
    public int offsetX;
    public int offsetY;
    public int extraFlag;
    private int hitStreak;
    /**
     * Downward pull on shake: it drops by 2 each tick while shake is positive and is reset to 0
     * when shake goes negative and is mirrored back.
     */
    private int shakeVelocity = 0;
    /**
     * The health bar fill is 40 * health / maxHealth pixels, multiplied first so integer division
     * keeps precision; maxHealth must be non-zero whenever a bar is drawn. With 30 of 120 the fill
     * is 10 pixels.
     */
    public int health;
    public int maxHealth;
    public int rotation;
    public int scale;
    /**
     * Threshold for updateAttackTimer: while health is below it, animPhase is pinned to 3.
     */
    public int minHealth;
    /**
     * Selects the base sprite set. MathUtil.findBaseFrames and poseFrames are looked up by it,
     * setSpriteIndices swaps types 2 and 3 when reading the base id, and drawCreature compares
     * animRow with 4 for type 3 and with 5 for other types.
     */
    public byte type;
    public short statA;
    public short statB;
    public long timerA;
    public long timerB;
    public int idleCounter = 0;
    /**
     * Step count from the last setTarget call.
     */
    int stepDivisor = 0;
    /**
     * While true, drawCreature skips the body for units not in state 4. onTick counts moveTicks
     * and clears the flag on the 41st tick.
     */
    public boolean vanished = false;
    /**
     * Forces the health bar in drawInfo and drawActiveMarker even without a party mark.
     */
    public boolean showBar;
    public int moveTicks;

    /**
     * Calls of updateAttackTimer spent in the current animPhase; reset to 0 on each phase change
     * that method makes and by startCooldown.
     */
    public int actionCounter;
    /**
     * The animPhase an action phase returns to; setSprites sets it, always to 8 or more.
     */
    public int defaultState;
    /**
     * Length of the rest before updateAttackTimer moves a resting phase to 0; drawn again at
     * random each time an action phase ends.
     */
    private int waitLimit;
    /**
     * Game.currentTime of the last appearance request; 0 until the first one.
     */
    public long appearanceRequestTime;
    /**
     * Sprite part ids, -1 for none. Each goes to MathUtil.partSprite with a layer number: 0 legs,
     * 1 head, 2 torso, 3 cloak, 4 animPhase, 5 weapon, 6 shield. animPhase is also the phase
     * updateAttackTimer steps through, so those steps change the layer-4 image.
     */
    public int cloakId = 2;
    public int torsoId = 1;
    public int headId = 2;
    public int legsId = 2;
    public int animPhase = 2;
    public int weaponId = 2;
    public int shieldId = 1;
    /**
     * Frame row passed to every part draw; think sets it from stepCycle or stepSequence, and
     * drawCharacterSprite caps it at 2 for the base sprite.
     */
    public int animRow;

    // frame sequence while idle
    private int[] stepCycle = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1 };
    // frame sequence while walking
    public int[] stepSequence = new int[]{ 2, 2, 2, 0, 0, 3, 3, 3, 0, 0 };
    public int runCounter;
    public int sleepTicks;
    public int wanderTicks;
    public int minimumHealth;
    /**
     * Only read in state 4: think toggles it at random, and drawCreature draws sprite9 over the
     * pose only while it is 0.
     */
    private int idleFlag;
    /**
     * Frame of questIcons drawn over kind-2 units that have no speech bubble.
     */
    public int iconFrame;
    public byte roleIndex;

    public static String[] names = null;
    public static byte defaultKind = 0;

    /**
     * Style index for the kind-3 name font in drawActiveInfo.
     */
    public byte styleIndex;
    /**
     * id and kind together identify a unit in GameWorld.units; both finders match on the pair, and
     * requestAppearance sends the id. kind 0 gets the title line and emotes, kind 2 the quest icon
     * and a health bar placed from halfHeight.
     */
    public int id;
    public byte kind;
    /**
     * Emote row, -1 for none. On a kind-0 unit, drawInfo loops frames lookSlot * 3 to lookSlot * 3
     * + 2, one step every 3 game frames, so row 2 shows frames 6, 7 and 8.
     */
    public byte lookSlot;
    public byte variant;
    public byte mood;
    /**
     * 1 draws Codes.titleLine above the name of a kind-0 unit and hides the clan nameplate.
     */
    public byte titleMode;
    public int target;
    public short tier;


    public String name;
    public String label;
    public String tag;
    /**
     * Text queued for the speech bubble; the next onTick shows it and sets this back to null.
     */
    public String pendingSpeech;
    /**
     * Behaviour mode: 0 idle, 1 walking, 2 driven by animation (think calls animation.advance), 4
     * a fixed pose with its own drawing. settle also leaves state 3 alone, and stopMoving keeps
     * states 2 and 4.
     */
    public int state;
    /**
     * Direction the unit faces, matching setStep: 0 is +y, 1 is -y, 2 is -x, 3 is +x. It indexes
     * the per-direction sprite tables, so it must be 0 to 3.
     */
    public int facing;
    public int counter;
    /**
     * Count of axis-order flips from applyPush; it jumps to 25 after the tenth flip, so flipping
     * pauses while it counts back down below 12.
     */
    public int bumpCount;
    public boolean active;
    /**
     * Axis order for moveTowardHome.
     */
    private boolean xFirst;
    /**
     * While non-null, think keeps a walking unit in state 1 even when both deltas are 0.
     */
    public short[] pathData;
    /**
     * Clan data behind withPrefix and drawNameplate; onTick drops it once its expired flag is set.
     */
    public ItemDefinition clan;
    /**
     * Reset to 0 by startAction.
     */
    public int ticks;
    public int actionValue;
    public ObjectList items;
    public int markX;
    public int markY;
    public boolean hidden;
    /**
     * Shows the blinking selector under the unit and goes with liftOffset 3; set by updateMovement
     * for tile 2 and by applyPush for bump 2.
     */
    public boolean blocked;
    public boolean aggro;
    /**
     * With Hero.party set, makes drawInfo and drawActiveMarker show the health bar.
     */
    public boolean marked;
    public long lastActionTime;

    /**
     * Images shared by every unit: the ground shadow, the active-unit arrow and the blocked
     * selector sheet among them.
     */
    public static Bitmap spriteC;
    public static Bitmap arrowSprite;
    public static Bitmap shadowSprite;
    public static Bitmap selectorSprite;
    public static Bitmap cachedSprite = null;

    /**
     * Status effects on this unit. drawOverlays draws the background ones before the body and
     * drawEffects the foreground ones after it; onTick updates them and removes finished ones, and
     * addEffect refreshes an existing entry rather than adding a second.
     */
    public ObjectList effects;
    /**
     * In state 2, think finishes moveAction and then advances animation on each call.
     */
    public AnimationState animation;
    public MoveAction moveAction;
    /**
     * 7 raises the name by 8 pixels and always shows the health bar; 3, 5, 8 and 10 lift the
     * active arrow on kind-1 units.
     */
    public int specialState;
    public boolean locked;
    /**
     * Bubble that follows the unit 30 pixels above its head; onTick removes it once expired,
     * except the player's own while a dialog is open. Kind-2 units hide their quest icon while it
     * exists.
     */
    public Tooltip speechBubble;
    public int lastTarget;
    public int lastSeen;
    public NpcData npcData;

    public static ObjectList EMPTY = new ObjectList();
    public static String emptyText = "";
    public boolean ready;
    /**
     * Cleared by onTick on its 41st tick, counted in flashTicks.
     */
    public boolean flashing;
    public int flashTicks;
    public int respawnDelay;
    /**
     * Reset by startMove when it drops the unit to idle.
     */
    public int pauseTicks;
    /**
     * Base-sprite frame read by drawCharacterSprite; stopMoving resets it to 0.
     */
    public int animFrame;
    /**
     * Base sprite id looked up through MathUtil.findBaseFrames; -1 draws no base.
     */
    public int baseId;
    // written by the animation states and never read back
    public int animOffset;

    // state other units, effects and the world read on any unit
    public boolean removed;
    public boolean highlighted;
    public boolean ignored;
    public boolean actionSent;
    // foot line for the depth sort
    public int sortKey;
    public int topOffset;
    public int stepTimer;
    public int waitTicks;
    public int actionTimer;
    public int recoverTimer;
    // hit reaction of a kind-0 unit (2 hit, 4 light hit), its recoil and bounce
    public int aiState;
    public int recoil;
    public int bounce;
    // -1, 0 or 10
    public int restriction;
    // 2 is the special mode
    public int stance;
    // 7 is a clan unit
    public int subKind;
    public int itemGrade;
    public int pkMode;
    public int level;
    // 1 is online
    public int category;
    // walking a path: the next waypoint, the pending action slot (-1 none), its approach point and
    // targets, the destination, the retry count and the last reported position
    public int pathIndex;
    public int pendingAction = -1;
    public ObjectList pendingTargets;
    public int anchorX;
    public int anchorY;
    public int destX;
    public int destY;
    public int stuckTicks;
    public int prevX;
    public int prevY;
    // 0: talking only sends the id; otherwise a menu opens
    public int menuMode;

    // recent chat commands and the line being typed
    public static java.util.Vector commandHistory = new java.util.Vector();
    public static String commandText = "";
    // speech bubble images and text shared by all units
    public static Bitmap bubbleImage;
    public static Bitmap bubbleBackground;
    public static String text;

    /**
     * A 4 by 16 by 8 grid of TileMap slots; the static block allocates every row and leaves the
     * slots null.
     */
    public static TileMap[][][] tileGrid = new TileMap[4][][];

    static {
        // Builds the inner arrays so tileGrid[i][j][k] is valid for i under 4, j under 16 and k
        // under 8.
        for(int i = 0; i<tileGrid.length; i++) {
            tileGrid[i] = new TileMap[16][];
            for(int j = 0; j < tileGrid[i].length; j++) {
                tileGrid[i][j] = new TileMap[8];
            }
        }
    }

    /**
     * Sets the same defaults as the five-argument constructor but leaves id, kind, position and
     * home at 0.
     */
    public Creature() {
        this.idleFlag = 0;
        this.iconFrame = 0;
        this.roleIndex = 0;
        this.lookSlot = -1;
        this.mood = 0;
        this.target = -1;
        this.tier = 0;
        this.name = "";
        // Every new unit starts with the shared default label.
        this.label = Codes.defaultLabel;
        this.tag = "";
        this.pendingSpeech = null;
        this.counter = 0;
        this.bumpCount = 0;
        this.xFirst = false;
        this.clan = null;
        this.hidden = false;
        this.blocked = false;
        this.aggro = false;
        this.marked = false;
        this.effects = new ObjectList();
        this.locked = false;
        this.lastTarget = 0;
        this.lastSeen = -1;
        this.ready = false;
        this.flashTicks = 0;
        this.respawnDelay = 1500;
        this.pauseTicks = 0;
        this.animFrame = 0;
        this.baseId = -1;
    }


    /**
     * The spawn point also becomes home, so chooseDirection and settle treat the unit as already
     * arrived until home changes.
     */
    public Creature(final int id, final byte kind, final String name, final int x, final int y) {
        this.idleFlag = 0;
        this.iconFrame = 0;
        this.roleIndex = 0;
        this.lookSlot = -1;
        this.mood = 0;
        this.target = -1;
        this.tier = 0;
        this.name = "";
        this.label = Codes.defaultLabel;
        this.tag = "";
        this.pendingSpeech = null;
        this.counter = 0;
        this.bumpCount = 0;
        this.xFirst = false;
        this.clan = null;
        this.hidden = false;
        this.blocked = false;
        this.aggro = false;
        this.marked = false;
        this.effects = new ObjectList();
        this.locked = false;
        this.lastTarget = 0;
        this.lastSeen = -1;
        this.ready = false;
        this.flashTicks = 0;
        this.respawnDelay = 1500;
        this.pauseTicks = 0;
        this.animFrame = 0;
        this.baseId = -1;
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
        this.homeX = x;
        this.homeY = y;
        // Starts facing +y.
        this.facing = 0;
    }

    /**
     * Sets the torso, layer-4 and weapon parts. Values of animPhase below 8 are raised by 8, so 3
     * becomes 11; the result is also stored as defaultState, which keeps it clear of the action
     * phases 0 to 5 that updateAttackTimer times.
     */
    public final void setSprites(final int torsoId, final int animPhase, final int weaponId) {
        int phase = animPhase;
        if (animPhase < 8) {
            phase = animPhase + 8;
        }
        this.torsoId   = torsoId;
        this.animPhase    = phase;
        this.weaponId      = weaponId;
        this.defaultState = phase;
    }

    /**
     * Reads part ids from a byte record: [0] head, [1] legs, [2] cloak, [7] shield, and the base
     * id at type + 8 with types 2 and 3 swapped, so type 0 reads [8], type 2 reads [11] and type 3
     * reads [10]. Torso, layer 4 and weapon are left as they are. The array needs at least 12
     * entries for type 2.
     */
    public final void setSpriteIndices(final byte[] array) {
        // A null record sets every part and the base to -1; drawCreature then finds the legs
        // missing and asks for the appearance again.
        if (array == null) {
            this.headId = -1;
            this.legsId = -1;
            this.cloakId = -1;
            this.shieldId = -1;
            this.weaponId = -1;
            this.animPhase = -1;
            this.torsoId = -1;
            this.baseId = -1;
            return;
        }
        this.headId = array[0];
        this.legsId = array[1];
        this.cloakId = array[2];
        this.shieldId = array[7];
        // The swap maps type 3 to slot 2 and type 2 to slot 3; other types keep their value.
        byte typeSlot;
        if ((typeSlot = this.type) == 3) {
            typeSlot = 2;
        }
        else if (typeSlot == 2) {
            typeSlot = 3;
        }
        this.baseId = array[typeSlot + 8];
    }

    /**
     * Same idea with another layout: [0] base, [1] head, [6] cloak, [7] legs, [10] shield, so the
     * array needs at least 11 entries. Torso, layer 4 and weapon stay unchanged, and a null array
     * throws NullPointerException at the first read.
     */
    public final void setSpriteIndicesAlt(final byte[] array) {
        this.headId = array[1];
        this.legsId = array[7];
        this.cloakId = array[6];
        this.shieldId = array[10];
        this.baseId = array[0];
    }

    /**
     * Does nothing in this class.
     */
    public void render(final ScaledGraphics g) {

    }

    /**
     * Draws effects whose foreground flag is set, last added first, after the body in
     * drawCreature. Kind-4 effects are anchored 5 pixels below the top of the sprite (posY -
     * halfHeight + 5), others at the feet, both shifted by offsetX and offsetY.
     */
    public final void drawEffects(ScaledGraphics graphics) {
        if(this.effects == null) {
            return;
        }

        for(int i = this.effects.size()-1; i >= 0; i--) {
            CreatureEffect effect;
            if ((effect = (CreatureEffect)this.effects.get(i)) != null && effect.foreground) {
                if (effect.kind == 4) {
                    effect.draw(graphics, this.posX + this.offsetX, this.posY - this.halfHeight + 5 + this.offsetY);
                } else {
                    effect.draw(graphics, this.posX + this.offsetX, this.posY + this.offsetY);
                }
            }
        }
    }

    /**
     * Background counterpart of drawEffects: the same placement for effects without the foreground
     * flag, called before the body so they end up beneath it.
     */
    public final void drawOverlays(ScaledGraphics graphics) {
        if(this.effects == null) {
            return;
        }

        for(int i = this.effects.size()-1; i >= 0; i--) {
            CreatureEffect effect;
            if ((effect = (CreatureEffect)this.effects.get(i)) != null && !effect.foreground) {
                if (effect.kind == 4) {
                    effect.draw(graphics, this.posX + this.offsetX, this.posY - this.halfHeight + 5 + this.offsetY);
                } else {
                    effect.draw(graphics, this.posX + this.offsetX, this.posY + this.offsetY);
                }
            }
        }
    }

    /**
     * Draws only torso, layer 4, weapon and cloak, in that order, at (x - 1, y + 23) with facing 0
     * and row 0; legs, head, shield and the base are left out.
     */
    public void drawSprites(final ScaledGraphics g, final int x, final int y) {
        if (this.torsoId != -1) {
            MathUtil.partSprite(2, this.torsoId).draw(g, x - 1, y + 23, 0, 0);
        }
        if (this.animPhase != -1) {
            MathUtil.partSprite(4, this.animPhase).draw(g, x - 1, y + 23, 0, 0);
        }
        if (this.weaponId != -1) {
            MathUtil.partSprite(5, this.weaponId).draw(g, x - 1, y + 23, 0, 0);
        }
        if (this.cloakId != -1) {
            MathUtil.partSprite(3, this.cloakId).draw(g, x - 1, y + 23, 0, 0);
        }
    }

    /**
     * Returns the name alone without a clan; with one, the clan tag, the separator and the name,
     * so tag T, separator " - " and name N give T - N.
     */
    public final String withPrefix(final String separator) {
        String string = this.name;
        if (this.clan != null) {
            string = new StringBuffer(String.valueOf(this.clan.tag)).append(separator).append(this.name).toString();
        }
        return string;
    }

    /**
     * Draws the clan image chosen by clan.typeId, the rank badge frame over it and, for some
     * styles, text. Style 2 places image and tag as one block around x in the large font, 0 starts
     * at x with the tag in the small font to the right, -1 draws image and badge only, and -2 is
     * like 2 with the text tag - name. Other styles and a null clan draw nothing.
     */
    public final void drawNameplate(final ScaledGraphics g, final int x, final int y, final int style) {
        if (this.clan != null) {
            final ImageEntry petImage = ImageCache.getPetImage(this.clan.typeId);
            if (style == 2) {
                // Half the block width: the tag width plus 12 for the image. For a 40-pixel tag
                // halfSpan is 26, so the image goes at x - 20 and the text at x - 11.
                final int halfSpan = (Drawing.largeFont.stringWidth(this.clan.tag) + 12) / 2;
                // A missing image skips both image and badge, but the text is still drawn.
                if (petImage.image != null) {
                    g.drawImage(petImage.image, x - halfSpan + 6, y, 0x3);
                    ButtonBar.rankBadges.drawFrame(this.clan.getRankFrame(), x - halfSpan + 6, y - 1, 0, 3, g);
                }
                Drawing.largeFont.drawString(g, this.clan.tag, x - halfSpan + 9 + 6, y - 6, 0);
            }
            else if (style == 0) {
                if (petImage.image != null) {
                    g.drawImage(petImage.image, x, y, 0x3);
                    ButtonBar.rankBadges.drawFrame(this.clan.getRankFrame(), x - 1, y - 1, 0, 3, g);
                }
                Drawing.smallFont.drawString(g, this.clan.tag, x + 12 + 1, y, 0);
            }
            else if (style == -1) {
                if (petImage.image != null) {
                    g.drawImage(petImage.image, x, y, 0x3);
                    ButtonBar.rankBadges.drawFrame(this.clan.getRankFrame(), x - 1, y - 1, 0, 3, g);
                }
            }
            else if (style == -2) {
                // Same layout as style 2 with 3 extra pixels of width; the image sits one pixel
                // right of its badge here.
                final int halfSpan = (Drawing.largeFont.stringWidth(new StringBuffer(String.valueOf(this.clan.tag)).append(" - ").append(this.clan.name).toString()) + 12 + 3) / 2;
                if (petImage.image != null) {
                    g.drawImage(petImage.image, x - halfSpan + 7, y, 0x3);
                    ButtonBar.rankBadges.drawFrame(this.clan.getRankFrame(), x - halfSpan + 6, y - 1, 0, 3, g);
                }
                Drawing.largeFont.drawString(g, new StringBuffer(String.valueOf(this.clan.tag)).append(" - ").append(this.clan.name).toString(), x - halfSpan + 9 + 6, y - 6, 0);
            }
        }
    }

    /**
     * Draws one unit in depth order. State 4 draws the shadow, background effects, the panelThree
     * pose, sprite9 while idleFlag is 0, the selector, info and foreground effects. Other states,
     * unless vanished, draw the shadow, background effects, the base when it goes under, the
     * shield (after the cloak when facing -y), legs, head, selector, torso, layer 4, weapon,
     * cloak, the base when it goes over, then info and foreground effects. style -1 suppresses the
     * info.
     */
    public final void drawCreature(final ScaledGraphics g, final int style) {
        if (this.state == 4) {
            g.drawImage(Creature.shadowSprite, this.posX + 1, this.posY + 1, 0x3);
            this.drawOverlays(g);
            // The pose frame ignores shake and liftOffset; only offsetY raises it.
            ButtonBar.panelThree.drawFrame(0, this.posX + 1, this.posY - this.offsetY + 5, 0, 33, g);
            if (this.idleFlag == 0) {
                g.drawImage(ButtonBar.sprite9, this.posX + 1, this.posY - this.offsetY + 5 - 24, 0x11);
            }

            if (this.blocked && this.shake == 0) {
                // Selector column offset: 1, or 3 facing -x, or -1 facing +x.
                int selectorDx = 1;
                if (this.facing == 2) {
                    selectorDx += 2;
                }
                else if (this.facing == 3) {
                    selectorDx -= 2;
                }
                // Source y picks one of two frames that swap every 2 game frames, plus 34 for a
                // non-idle state: at frameCounter 6 in state 1 it reads from y 51.
                g.drawRegion(Creature.selectorSprite, 0, 17 * (Game.frameCounter / 2 % 2) + ((this.state != 0) ? 34 : 0), 28, 17, 0, this.posX + selectorDx, this.posY - this.offsetY - 2 + this.liftOffset, 3);
            }

            // Names are drawn for every unit except the active one unless Game.compact is set;
            // drawActiveInfo covers the active unit when compact is off.
            if ((Game.compact || this != GameWorld.activeUnit) && style != -1) {
                this.drawInfo(g, style);
            }
            this.drawEffects(g);

        }
        else if (!this.vanished) {
            // This shadow follows offsetY, unlike the state-4 shadow.
            g.drawImage(Creature.shadowSprite, this.posX + 1, this.posY - this.offsetY + 2, 0x3);

            this.drawOverlays(g);

            // the base sprite goes under the parts unless the current frame shows it on top
            boolean baseUnder = false;
            // Facings 0, 2 and 3 put the base under the parts unless animRow is 5, or 4 for type
            // 3; facing -y always draws it on top. A type-0 unit facing -x on row 5 gets its base
            // drawn last.
            if (this.facing == 0 || this.facing == 2 || this.facing == 3) {
                if (!((this.type != 3) ? (this.animRow == 5) : (this.animRow == 4))) {
                    baseUnder = true;
                }
            }
            if (baseUnder) {
                this.drawCharacterSprite(g, 0);
            }

            boolean requested = false;
            // Facing -y draws the shield after the cloak instead, so it covers the body.
            if (this.shieldId != -1 && this.facing != 1) {
                MathUtil.partSprite(6, this.shieldId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            // A missing leg, head, torso, anim or weapon part triggers at most one appearance
            // request per frame; requested stops the repeats. A missing head alone, though, doesn't set
            // requested.
            if (this.legsId != -1) {
                MathUtil.partSprite(0, this.legsId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            else {
                requested = true;
                this.requestAppearance();
            }
            if (this.headId != -1) {
                MathUtil.partSprite(1, this.headId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            else if (!requested) {
                requested = true;
                this.requestAppearance();
            }
            if (this.blocked && this.shake == 0) {
                int selectorDx = 1;
                if (this.facing == 2) {
                    selectorDx += 2;
                }
                else if (this.facing == 3) {
                    selectorDx -= 2;
                }
                g.drawRegion(Creature.selectorSprite, 0, 17 * (Game.frameCounter / 2 % 2) + ((this.state != 0) ? 34 : 0), 28, 17, 0, this.posX + selectorDx, this.posY - this.offsetY - 2 + this.liftOffset, 3);
            }
            if (this.torsoId != -1) {
                MathUtil.partSprite(2, this.torsoId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            else if (!requested) {
                requested = true;
                this.requestAppearance();
            }
            if (this.animPhase != -1) {
                // Layer 4 is skipped when facing -y even though its id is set.
                if (this.facing != 1) {
                    MathUtil.partSprite(4, this.animPhase).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
                }
            }
            else if (!requested) {
                requested = true;
                this.requestAppearance();
            }
            if (this.weaponId != -1) {
                MathUtil.partSprite(5, this.weaponId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            else if (!requested) {
                this.requestAppearance();
            }
            if (this.cloakId != -1) {
                MathUtil.partSprite(3, this.cloakId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            if (this.shieldId != -1 && this.facing == 1) {
                MathUtil.partSprite(6, this.shieldId).draw(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset, this.facing, this.animRow);
            }
            // The base drawn last covers the parts for facing -y and for the rows chosen above.
            if (!baseUnder) {
                this.drawCharacterSprite(g, 0);
            }

            if ((Game.compact || this != GameWorld.activeUnit) && style != -1) {
                this.drawInfo(g, style);
            }
            this.drawEffects(g);
        }

    }

    // asks the server again for missing appearance data, at most once a minute
    private void requestAppearance() {
        // Whole seconds since the last request must be over 60. appearanceRequestTime starts at 0, so
        // the first request goes out at once.
        if ((Game.currentTime - this.appearanceRequestTime) / 1000L > 60L) {
            // Sends the id through PacketSender as a short, which the cast cuts to its low 16
            // bits.
            PacketSender.getInstance().sendShort((short)this.id);
            // Stamped only when a request goes out, so calls within the minute are dropped, not
            // deferred.
            this.appearanceRequestTime = Game.currentTime;
        }
    }

    /**
     * Draws the whole figure at (x, y) with the given direction instead of the unit's position and
     * facing, ignoring offsetY, shake and liftOffset. Rows alternate between 0 and 1 every 4 game
     * frames: frameCounter 13 gives 13 / 4 % 2 = 1. The base always goes under the parts here, and
     * direction indexes the base tables, so it must be 0 to 3.
     */
    public final void drawPartsAt(final ScaledGraphics g, final int x, final int y, final int direction) {
        final int frame = Game.frameCounter / 4 % 2;

        g.drawImage(Creature.shadowSprite, x + 1, y + 2, 0x3);


        final int base = this.baseId;

        TileMap tileMap;
        // The base needs an id, a frame table and a loaded image; findBaseFrames is called twice,
        // once for the null test and once for the assignment.
        if(base != -1 && MathUtil.findBaseFrames(type, base, 0) != null && (tileMap = MathUtil.findBaseFrames(type, base, 0)).image != null) {
            g.drawRegion(
                    tileMap.image,
                    tileMap.columns[direction][0],
                    0,
                    tileMap.columns[direction][1],
                    tileMap.frameHeight,
                    0,
                    x + tileMap.offsets[direction][frame][0],
                    y + tileMap.offsets[direction][frame][1],
                    0
            );
        }



        // Same layer order as drawCreature, except the shield is always first and layer 4 is
        // skipped only for direction 1.
        if (this.shieldId != -1) {
            MathUtil.partSprite(6, this.shieldId).draw(g, x, y, direction, frame);
        }
        if (this.legsId != -1) {
            MathUtil.partSprite(0, this.legsId).draw(g, x, y, direction, frame);
        }
        if (this.headId != -1) {
            MathUtil.partSprite(1, this.headId).draw(g, x, y, direction, frame);
        }
        if (this.torsoId != -1) {
            MathUtil.partSprite(2, this.torsoId).draw(g, x, y, direction, frame);
        }
        if (this.animPhase != -1) {
            if (direction != 1) {
                MathUtil.partSprite(4, this.animPhase).draw(g, x, y, direction, frame);
            }
        }
        if (this.weaponId != -1) {
            MathUtil.partSprite(5, this.weaponId).draw(g, x, y, direction, frame);
        }
        if (this.cloakId != -1) {
            MathUtil.partSprite(3, this.cloakId).draw(g, x, y, direction, frame);
        }
    }

    /**
     * Like drawPartsAt but always facing 0 with layer 4 always drawn, and the weapon layer uses
     * the weapon argument instead of weaponId, so the shown weapon can differ from the unit's; -1
     * leaves it out.
     */
    public final void drawPartsDirectional(final ScaledGraphics g, final int x, final int y, final int weapon) {
        final int frame = Game.frameCounter / 4 % 2;
        g.drawImage(Creature.shadowSprite, x + 1, y + 2, 0x3);

        final int base = this.baseId;
        TileMap tileMap;
        if( base != -1 && MathUtil.findBaseFrames(type, base, 0) != null && (tileMap = MathUtil.findBaseFrames(type, base, 0)).image != null ) {



            g.drawRegion(
                    tileMap.image,
                    tileMap.columns[0][0],
                    0,
                    tileMap.columns[0][1],
                    tileMap.frameHeight,
                    0,
                    x + tileMap.offsets[0][frame][0],
                    y + tileMap.offsets[0][frame][1],
                    0
            );
        }

        if (this.shieldId != -1) {
            MathUtil.partSprite(6, this.shieldId).draw(g, x, y, 0, frame);
        }
        if (this.legsId != -1) {
            MathUtil.partSprite(0, this.legsId).draw(g, x, y, 0, frame);
        }
        if (this.headId != -1) {
            MathUtil.partSprite(1, this.headId).draw(g, x, y, 0, frame);
        }
        if (this.torsoId != -1) {
            MathUtil.partSprite(2, this.torsoId).draw(g, x, y, 0, frame);
        }
        if (this.animPhase != -1) {
            MathUtil.partSprite(4, this.animPhase).draw(g, x, y, 0, frame);
        }
        if (weapon != -1) {
            MathUtil.partSprite(5, weapon).draw(g, x, y, 0, frame);
        }

        if (this.cloakId != -1) {
            MathUtil.partSprite(3, this.cloakId).draw(g, x, y, 0, frame);
        }
    }

    /**
     * Does nothing in this class.
     */
    public void drawExtra(final ScaledGraphics g, final int n, final int n2) {

    }

    public final void drawInfo(final ScaledGraphics g, final int style) {
        String s = this.name;
        Drawing font = null;
        // Style numbers 100 and up select a style font by style-100; lower values select a regular
        // font.
        if (style >= 100) {
            font = BattleHud.largeFont(style - 100);
        }
        else {
            font = BattleHud.smallFont(style);
        }
        // 18 pixels normally, 12 in compact mode, plus 8 for specialState 7; a title adds 10 more,
        // so specialState 7 with a title outside compact mode gives 36.
        int nameOffset = 18;
        if (Game.compact) {
            nameOffset = 12;
        }
        if (this.specialState == 7) {
            nameOffset += 8;
        }
        font.drawString(g, s, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset - this.halfHeight - nameOffset, 2);

        if (this.kind == 0 && this.titleMode == 1) {
            nameOffset += 10;
            font.drawString(g, Codes.titleLine, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset - this.halfHeight - nameOffset, 2);
        }

        if (this.kind == 2) {
            if (this.speechBubble == null) {
                // The quest icon bobs by frameCounter / 2 % 4, cycling 0 to 3 pixels for a
                // non-negative counter, and is hidden while the unit has a bubble.
                ButtonBar.questIcons.drawFrameAt(this.iconFrame, this.posX - 6, this.posY - this.offsetY - this.shake + this.liftOffset - this.halfHeight - nameOffset - 18 - 4 + Game.frameCounter / 2 % 4, 0, g);
            }
        }
        int stacked = 0;
        // A party mark, showBar or specialState 7 shows the bar. It rises 44 pixels, or halfHeight
        // + 5 for kind 2 and specialState 7, plus nameOffset; the first rectangle is the full
        // 40-pixel track, the second the fill.
        if ((Hero.party != null && this.marked) || this.showBar || this.specialState == 7) {
            int barRise = 44;
            if (this.kind == 2 || this.specialState == 7) {
                barRise = this.halfHeight + 5;
            }
            g.setColor(-8714722);
            g.fillRect(this.posX - 20, this.posY - this.offsetY - this.shake + this.liftOffset - barRise - nameOffset, 40, 3);
            g.setColor(-579511);
            g.fillRect(this.posX - 20, this.posY - this.offsetY - this.shake + this.liftOffset - barRise - nameOffset, 40 * this.health / this.maxHealth, 3);
            stacked += 5;
        }
        // The clan plate goes 8 pixels above the name, and above the bar when one was drawn.
        if (this.clan != null && this.titleMode != 1) {
            this.drawNameplate(g, this.posX, this.posY - this.offsetY - this.shake + this.liftOffset - this.halfHeight - nameOffset - 8 - stacked, 2);
            stacked += 16;
        }
        // The emote adds 59 to stacked and is drawn 18 lower than that, measured from the feet
        // rather than the head.
        if (this.lookSlot >= 0 && this.kind == 0) {
            stacked += 59;
            ButtonBar.emoteIcons.drawFrame(this.lookSlot * 3 + Game.frameCounter / 3 % 3, this.posX, this.posY - this.shake + this.liftOffset - this.offsetY - stacked + 18 - nameOffset, 0, 33, g);
        }
    }

    /**
     * Draws the prefixed name at (x, y) in the small font. With a clan, the text moves 16 pixels
     * right and the clan image and badge are drawn at the fixed x of 58, 6 pixels lower, whatever
     * x was passed.
     */
    public final void drawNameLine(final ScaledGraphics g, int x, final int y) {
        final String line = this.withPrefix(" - ");
        if (this.clan != null) {
            x += 16;
            this.drawNameplate(g, 58, y + 6, -1);
        }
        Drawing.smallFont.drawString(g, line, x, y, 0);
    }

    /**
     * Draws the name block over GameWorld.activeUnit when not compact. Positions, the party mark
     * and the clan-plate and emote tests read the active unit; the name, kind, clan, title, icon
     * and emote frame read this object. Rows use fixed steps: the name 18 above the head, the
     * title 28, the emote 20 above the stacked rows.
     */
    public final void drawActiveInfo(final ScaledGraphics g) {
        if (GameWorld.activeUnit != null && !Game.compact) {
            final Creature activeUnit;
            final int x = (activeUnit = GameWorld.activeUnit).posX;
            final int headY = activeUnit.posY - activeUnit.offsetY - activeUnit.shake + activeUnit.liftOffset - activeUnit.halfHeight;
            int nameOffset = 18;
            Drawing drawing = Drawing.smallFont;
            if (this.kind == 3) {
                drawing = BattleHud.largeFont(this.styleIndex);
            }
            if (this.kind == 2) {
                if (this.speechBubble == null) {
                    ButtonBar.questIcons.drawFrameAt(this.iconFrame, x - 6, headY - 18 - 18 - 4 + Game.frameCounter / 2 % 4, 0, g);
                }
            }
            drawing.drawString(g, this.name, x, headY - 18, 2);
            int stacked = 0;
            if (this.kind == 0) {
                if (this.titleMode == 1) {
                    nameOffset += 10;
                    stacked += 10;
                    drawing.drawString(g, Codes.titleLine, x, headY - 28, 2);
                }
            }
            // A party mark sets stacked to 5, replacing the 10 a title added, so the clan plate
            // sits nameOffset + 13 above the head.
            if (Hero.party != null && activeUnit.marked) {
                stacked = 5;
            }
            if (this.clan != null && activeUnit.titleMode != 1) {
                this.drawNameplate(g, x, headY - nameOffset - 8 - stacked, 2);
                stacked += 16;
            }
            if (activeUnit.lookSlot >= 0 && activeUnit.kind == 0) {
                stacked += 20;
                ButtonBar.emoteIcons.drawFrame(this.lookSlot * 3 + Game.frameCounter / 3 % 3, x, headY - stacked, 0, 33, g);
            }
        }
    }

    /**
     * Draws the bobbing arrow and the bar over the active unit, unless compact. The arrow rises
     * frameCounter % 5, 0 to 4 pixels, above the head less a lift: 1 by default, 4 for kind 1, and
     * 12 for kind 1 in specialState 3, 5, 8 or 10.
     */
    public static void drawActiveMarker(final ScaledGraphics g) {
        if (GameWorld.activeUnit != null && !Game.compact) {
            final Creature activeUnit = GameWorld.activeUnit;
            int lift = 1;
            if (activeUnit.kind == 1) {
                lift = 4;
                if (activeUnit.specialState == 3 || activeUnit.specialState == 5 || activeUnit.specialState == 10 || activeUnit.specialState == 8) {
                    lift = 12;
                }
            }
            g.drawImage(Creature.arrowSprite, activeUnit.posX, activeUnit.posY - activeUnit.halfHeight - activeUnit.shake + activeUnit.liftOffset - lift - Game.frameCounter % 5, 0x3);
            // This bar is measured from posY alone, without offsetY, shake or lift: 64 pixels up,
            // or halfHeight + 23 for kind 2. A unit with health 45 of 90 fills 20 of its 40
            // pixels.
            if ((Hero.party != null && activeUnit.marked) || activeUnit.showBar) {
                int barRise = 64;
                if (activeUnit.kind == 2) {
                    barRise = activeUnit.halfHeight + 23;
                }
                g.setColor(-8714722);
                g.fillRect(activeUnit.posX - 20, activeUnit.posY - barRise, 40, 3);
                g.setColor(-579511);
                g.fillRect(activeUnit.posX - 20, activeUnit.posY - barRise, 40 * activeUnit.health / activeUnit.maxHealth, 3);
            }
        }
    }

    /**
     * Per-tick update: it moves by the deltas, runs the hit shake, keeps the bubble over the head,
     * counts down vanished and flashing, updates and expires effects, shows pendingSpeech and
     * drops an expired clan. The deltas are applied as they stand; updateMovement is where map
     * tiles adjust them.
     */
    public void onTick() {
        this.posX += this.moveDx;
        this.posY += this.moveDy;

        // While hitValue is positive, shake is held at it and hitStreak counts ticks; past 30
        // ticks hitValue is set to 30.
        if (this.hitValue > 0) {
            this.shake = this.hitValue;
            this.hitStreak++;
            if (this.hitStreak > 30) {
                this.hitValue = 30;
            }
        }
        else {
            // Otherwise shake bounces down: from 10 with no velocity it goes 8, then 4, then -2,
            // which is mirrored to 2 and, being under 3, cleared, so 10, 8, 4, 0.
            if (this.shake > 0) {
                this.shakeVelocity -= 2;
                this.shake += this.shakeVelocity;
            }
            if (this.shake < 0) {
                this.shake = -this.shake;
                this.shakeVelocity = 0;
            }
            if (this.shake < 3) {
                this.shake = 0;
            }
            this.hitStreak = 0;
        }
        if (this.speechBubble != null) {
            this.speechBubble.setPosition(this.posX, this.posY - this.halfHeight - 30);
            // The player's bubble stays while activeDialog is open, even after expiring; any other
            // bubble goes once isExpired is true.
            if ((this != GameWorld.player || GameWorld.player.activeDialog == null) && this.speechBubble.isExpired()) {
                this.speechBubble = null;
            }
        }
        if (this.vanished) {
            this.moveTicks++;
            if (this.moveTicks > 40) {
                this.moveTicks = 0;
                this.vanished = false;
            }
        }
        // Removal happens in the same pass; after a removal the index is stepped back so slot i is
        // read again.
        for (int i = 0; i < this.effects.size(); ++i) {
            final CreatureEffect creatureEffect = (CreatureEffect)this.effects.get(i);
            if (!creatureEffect.finished) {
                // Kind-4 effects spawn a particle when randomBelow(2) gives 0, at a random offset,
                // with drift only for variant 3, and drop particles whose age reaches 3.
                if (creatureEffect.kind == 4) {
                    if (MathUtil.randomBelow(2) == 0) {
                        final Particle particle = new Particle();
                        particle.x = MathUtil.randomOffset(16);

                        particle.y = MathUtil.randomOffset(10);
                        if (creatureEffect.variant == 3) {
                            particle.dx = MathUtil.randomOffset(3);
                            particle.dy = MathUtil.randomOffset(2);
                        }
                        creatureEffect.particles.add(particle);
                    }
                    for (int j = 0; j < creatureEffect.particles.size(); ++j) {
                        final Particle particle;
                        (particle = (Particle)creatureEffect.particles.get(j)).update();
                        if (particle.age >= 3) {
                            creatureEffect.particles.remove(particle);
                            --j;
                        }
                    }
                }
                // Expiry is tested only on every tenth game frame, so an effect can run up to 9
                // frames past its duration.
                if (Game.frameCounter % 10 == 0) {
                    if (Game.currentTime - creatureEffect.startTime > creatureEffect.duration) {
                        creatureEffect.finished = true;
                    }
                }
                // A queued pending value replaces current once per tick while the effect is still
                // running.
                if (creatureEffect.pending != null) {
                    creatureEffect.current = creatureEffect.pending;
                    creatureEffect.pending = null;
                }
            }
            if (creatureEffect.finished) {
                this.effects.remove(creatureEffect);
                --i;
            }
        }
        if (this.flashing) {
            this.flashTicks++;
            if (this.flashTicks > 40) {
                this.flashing = false;
                this.flashTicks = 0;
            }
        }
        // The queued text is shown here, so the bubble appears on the next tick at the unit's
        // current position.
        if (this.pendingSpeech != null) {
            this.showSpeech(this.pendingSpeech, true);
            this.pendingSpeech = null;
        }
        // An expired clan is dropped so the name and plate stop showing it.
        if (this.clan != null && this.clan.expired) {
            this.clan = null;
        }
    }

    /**
     * Advances behaviour once per call. State 4 turns idleFlag on when randomBelow(20) gives 0 and
     * off when randomBelow(3) does, and when not paused queues skill 69 on itself when
     * randomBelow(50) gives 0, with a second on a further randomBelow(10) of 0. States 0 and 1
     * step the animation row, state 2 hands over to animation, and other states do nothing.
     */
    public final void think() {
        if (this.state == 4) {
            if (this.idleFlag == 0) {
                if (MathUtil.randomBelow(20) == 0) {
                    this.idleFlag = 1;
                }
            }
            else if (MathUtil.randomBelow(3) == 0) {
                this.idleFlag = 0;
            }
            if (!Game.paused && MathUtil.randomBelow(50) == 0) {
                GameWorld.queueSkillAt(69, this.id, this.kind, this.id, this.kind, 0, 0);
                if (MathUtil.randomBelow(10) == 0) {
                    GameWorld.queueSkillAt(69, this.id, this.kind, this.id, this.kind, 0, 0);
                }
            }
            return;
        }
        switch (this.state) {
            case 0: {
                // stepCycle has 12 entries, so idle shows row 0 for 8 calls and row 1 for 4.
                ++this.cycle;
                if (this.cycle > this.stepCycle.length - 1) {
                    this.cycle = 0;
                }
                this.animRow = this.stepCycle[this.cycle];
                break;
            }
            case 1: {
                // stepSequence repeats rows 2, 0, 3, 0 over 10 calls.
                ++this.cycle;
                if (this.cycle > this.stepSequence.length - 1) {
                    this.cycle = 0;
                }
                // With no velocity and no path the unit drops to idle with cycle 0, but this call
                // still shows stepSequence[0], row 2.
                if (this.moveDx == 0 && this.moveDy == 0 && this.pathData == null) {
                    this.state = 0;
                    MathUtil.randomBelow(4);
                    this.cycle = 0;
                }
                this.animRow = this.stepSequence[this.cycle];
                break;
            }
            case 2: {
                // Without an animation, state 2 just waits; with one, any moveAction is finished
                // before the animation steps.
                if (this.animation != null) {
                    if (this.moveAction != null) {
                        this.moveAction.finish();
                    }
                    this.animation.advance(this);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Steps animPhase as a timed phase machine. Phases 0, 1, 2, 4 and 5 are actions: 2 lasts 8
     * calls, the others 3, and 4 becomes 5 once the count passes 2. When an action ends the unit
     * returns to defaultState and draws a rest length, randomRange(30, 80) for type below 2 and
     * (10, 60) otherwise. Any other phase rests until actionCounter reaches waitLimit, then goes
     * to 0. Phase -1 is left alone.
     */
    public final void updateAttackTimer() {
        // Below minHealth, phase 3 overrides everything; the first call at or above it restores
        // defaultState.
        if (this.health < this.minHealth) {
            this.animPhase = 3;
            return;
        }
        if (this.animPhase == 3) {
            this.animPhase = this.defaultState;
        }
        if (this.animPhase != -1) {
            // startCooldown sets phase 1 with count 0, so the third call here returns it to
            // defaultState.
            ++this.actionCounter;
            if (this.animPhase < 3 || this.animPhase == 4 || this.animPhase == 5) {
                if (this.animPhase == 4) {
                    if (this.actionCounter > 2) {
                        this.animPhase = 5;
                    }
                }
                if (this.animPhase == 2) {
                    if (this.actionCounter >= 8) {
                        this.actionCounter = 0;
                        this.animPhase = this.defaultState;
                        if (this.type < 2) {
                            this.waitLimit = MathUtil.randomRange(30, 80);
                        }
                        else {
                            this.waitLimit = MathUtil.randomRange(10, 60);
                        }
                    }
                }
                else if (this.actionCounter >= 3) {
                    this.actionCounter = 0;
                    this.animPhase = this.defaultState;
                    if (this.type < 2) {
                        this.waitLimit = MathUtil.randomRange(30, 80);
                    }
                    else {
                        this.waitLimit = MathUtil.randomRange(10, 60);
                    }
                }
            }
            else if (this.actionCounter >= this.waitLimit) {
                // A rest with waitLimit 45 ends on the 45th call and starts action phase 0.
                this.actionCounter = 0;
                this.animPhase = 0;
            }
        }
    }

    /**
     * Picks a single axis step toward home, X before Y, only when the gap on that axis exceeds
     * speed. posX 100, homeX 60 and speed 4 give moveDx -4, facing -x and state 1. When both gaps
     * are within speed the unit stops without reaching home exactly, and settle can adopt the
     * position then.
     */
    public final void chooseDirection() {
        if (MathUtil.abs(this.posX - this.homeX) > this.speed) {
            this.moveDy = 0;
            this.state = 1;
            if (MathUtil.abs(this.posX - this.homeX) > this.speed) {
                if (this.posX > this.homeX) {
                    this.moveDx = -this.speed;
                    this.facing = 2;
                }
                else {
                    this.moveDx = this.speed;
                    this.facing = 3;
                }
            }
            else {
                this.moveDx = this.homeX - this.posX;
            }
        }
        else if (MathUtil.abs(this.posY - this.homeY) > this.speed) {
            this.moveDx = 0;
            this.state = 1;
            if (MathUtil.abs(this.posY - this.homeY) > this.speed) {
                if (this.posY > this.homeY) {
                    this.moveDy = -this.speed;
                    this.facing = 1;
                }
                else {
                    this.moveDy = this.speed;
                    this.facing = 0;
                }
            }
            else {
                this.moveDy = this.homeY - this.posY;
            }
        }
        else {
            this.moveDx = 0;
            this.moveDy = 0;
        }
    }

    /**
     * Returns the last unit in GameWorld.units with this id and kind, or null.
     */
    public static Creature findByIdKind(final int id, final byte kind) {
        // Searches from the end and skips null entries; findByIdAndKind searches from the start.
        for (int i = GameWorld.units.size() - 1; i >= 0; --i) {
            final Creature unit;
            if ((unit = (Creature)GameWorld.units.get(i)) != null && unit.kind == kind && unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Returns the first match, or null; kind is compared as an int against the byte field.
     */
    public static Creature findByIdAndKind(final int id, final int kind) {
        for (int i = 0; i < GameWorld.units.size(); ++i) {
            final Creature unit;
            if ((unit = (Creature)GameWorld.units.get(i)) != null && unit.kind == kind && unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Integer distance between two points, through magnitude.
     */
    public static int distance(final int x1, final int y1, final int x2, final int y2) {
        return magnitude(x1 - x2, y1 - y2);
    }

    /**
     * MathUtil.sqrt of the squared length, so magnitude(3, 4) is MathUtil.sqrt(25). The squares
     * are int, so a component beyond 46340 overflows.
     */
    public static int magnitude(final int dx, final int dy) {
        return MathUtil.sqrt(dx * dx + dy * dy);
    }

    /**
     * Adjusts the deltas for the map. Tile 2 at the target slows each moving axis to speed - 1 and
     * sets blocked with liftOffset 3; tile 1 makes it try to slide around; standing on tile 2 also
     * marks blocked. A stopped unit inside tile 1 or -1 is then moved to a free spot found by a
     * circular search. The boolean argument is not read.
     */
    public final void updateMovement(final boolean b) {
        final int tile;
        if ((tile = Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy)) == 2) {
            if (this.moveDy != 0) {
                // The sign is kept: speed 4 gives 3 or -3, whatever the current magnitude.
                if (this.moveDy > 0) {
                    this.moveDy = this.speed - 1;
                }
                else {
                    this.moveDy = -this.speed + 1;
                }
            }
            if (this.moveDx != 0) {
                if (this.moveDx > 0) {
                    this.moveDx = this.speed - 1;
                }
                else {
                    this.moveDx = -this.speed + 1;
                }
            }
            this.blocked = true;
            this.liftOffset = 3;
        }
        else {
            this.blocked = false;
            this.liftOffset = 0;
            if (tile == 1) {
                int index = Game.map.indexAt(this.posX + this.moveDx, this.posY + this.moveDy);
                // Moving vertically, it sidesteps to -x if the column one tile over reads 0 or 2
                // at both the target and the current y, else to +x under the same test, else stops
                // vertically. The index modulo widthTiles keeps the sidestep off the map's first
                // and last columns.
                if (this.moveDy != 0) {
                    // try to slide sideways around the obstacle
                    if (index % Game.map.widthTiles > 0 && (Game.map.tileAt(this.posX + this.moveDx - Config.tileSize, this.posY + this.moveDy) == 0 || Game.map.tileAt(this.posX + this.moveDx - Config.tileSize, this.posY + this.moveDy) == 2) && (Game.map.tileAt(this.posX + this.moveDx - Config.tileSize, this.posY) == 0 || Game.map.tileAt(this.posX + this.moveDx - Config.tileSize, this.posY) == 2)) {
                        this.moveDx = -this.speed;
                        this.facing = 2;
                        this.moveDy = 0;
                    }
                    else if (index % Game.map.widthTiles < Game.map.widthTiles - 1 && (Game.map.tileAt(this.posX + this.moveDx + Config.tileSize, this.posY + this.moveDy) == 0 || Game.map.tileAt(this.posX + this.moveDx + Config.tileSize, this.posY + this.moveDy) == 2) && (Game.map.tileAt(this.posX + this.moveDx + Config.tileSize, this.posY) == 0 || Game.map.tileAt(this.posX + this.moveDx + Config.tileSize, this.posY) == 2)) {
                        this.moveDx = this.speed;
                        this.facing = 3;
                        this.moveDy = 0;
                    }
                    else {
                        this.moveDy = 0;
                    }
                }
                else if (this.moveDx != 0) {
                    // Moving horizontally, it tries one tile up, then one down, with the same
                    // test; horizontal motion is dropped either way.
                    if ((Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy - Config.tileSize) == 0 || Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy - Config.tileSize) == 2) && (Game.map.tileAt(this.posX, this.posY + this.moveDy - Config.tileSize) == 0 || Game.map.tileAt(this.posX, this.posY + this.moveDy - Config.tileSize) == 2)) {
                        this.moveDy = -this.speed;
                        this.facing = 1;
                    }
                    else if ((Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy + Config.tileSize) == 0 || Game.map.tileAt(this.posX + this.moveDx, this.posY + this.moveDy + Config.tileSize) == 2) && (Game.map.tileAt(this.posX, this.posY + this.moveDy + Config.tileSize) == 0 || Game.map.tileAt(this.posX, this.posY + this.moveDy + Config.tileSize) == 2)) {
                        this.moveDy = this.speed;
                        this.facing = 0;
                    }
                    this.moveDx = 0;
                }
                // No way around leaves the unit idle.
                if (this.moveDx == 0) {
                    if (this.moveDy == 0) {
                        this.state = 0;
                        MathUtil.randomBelow(4);
                    }
                }
            }
            // Standing on tile 2 keeps the blocked marker even when the target tile is clear.
            if (Game.map.tileAt(this.posX, this.posY) == 2) {
                this.blocked = true;
                this.liftOffset = 3;
            }
        }
        int probeTile;
        // stuck inside a wall: search outward in growing circles for a free tile
        if (this.moveDx == 0 && this.moveDy == 0 && ((probeTile = Game.map.tileAt(this.posX, this.posY)) == 1 || probeTile == -1)) {
            // The search starts 24 pixels out, and each ring has 9 probes at angles 0, 44, ...,
            // 352. A hit moves the unit there, and stopMoving makes that spot home.
            int radius = 24;
            // The origin is scaled by 1000 and each probe is divided by 1000 before the tile
            // lookup; probes with a negative coordinate are skipped.
            final int originX = this.posX * 1000;
            final int originY = this.posY * 1000;
            int angle = 0;
            int ring = 0;
            int found = 0;
            do {
                found = 0;
                final int probeX = originX + MathUtil.sin(angle) * radius;
                final int probeY = originY + MathUtil.cos(angle) * radius;
                if (probeX >= 0 && probeY >= 0 && (((probeTile = Game.map.tileAt(probeX / 1000, probeY / 1000)) == 0 || probeTile == 2))) {
                    this.posX = probeX / 1000;
                    this.posY = probeY / 1000;
                    this.stopMoving();
                    found = 1;
                }
                // Steps the angle by 44 per probe; after a full turn (angle reaches 360) the
                // radius grows by 24, so the rings are 24, 48, 72 and so on. The search ends at a
                // tile of 0 or 2, or once the rings are wider than the map.
                angle += 44;
                if (angle >= 360) {
                    angle = 0;
                    ring += 24;
                    radius = ring + 24;
                }
            } while (found == 0 && ring <= (Game.map.widthTiles + Game.map.heightTiles) * Config.tileSize);
        }
    }

    /**
     * Sets the step along the facing axis and zeroes the other; a facing outside 0 to 3 leaves
     * both deltas unchanged.
     */
    public final void setStep(final int step) {
        switch (this.facing) {
            case 0: {
                this.moveDy = step;
                this.moveDx = 0;
                break;
            }
            case 1: {
                this.moveDy = -step;
                this.moveDx = 0;
                break;
            }
            case 2: {
                this.moveDy = 0;
                this.moveDx = -step;
                break;
            }
            case 3: {
                this.moveDy = 0;
                this.moveDx = step;
                break;
            }
        }
    }

    /**
     * Starts a wandering step along facing with a random sideways drift. If the horizontal delta
     * ends up 0, randomBelow(3) giving 0 stops the unit and makes it idle. Facing is then reset
     * from moveDx to 3 or 2, so a vertical step still faces sideways. Facing 0, step 4 and drift 2
     * give step 3, moveDy 3, moveDx 2 and facing 3.
     */
    public final void startMove(int step) {
        int drift;
        // randomOffset(3) gives the sideways drift. When its absolute value is over 1, the forward
        // step is cut by one.
        if (MathUtil.abs(drift = MathUtil.randomOffset(3)) > 1) {
            --step;
        }
        switch (this.facing) {
            case 0: {
                this.moveDy = step;
                this.moveDx = drift;
                break;
            }
            case 1: {
                this.moveDy = -step;
                this.moveDx = drift;
                break;
            }
            case 2: {
                this.moveDy = drift;
                this.moveDx = -step;
                break;
            }
            case 3: {
                this.moveDy = drift;
                this.moveDx = step;
                break;
            }
        }
        if (this.moveDx == 0) {
            if (MathUtil.randomBelow(3) == 0) {
                this.pauseTicks = 0;
                this.state = 0;
                this.moveDx = 0;
                this.moveDy = 0;
            }
        }
        // A moveDx of 0 ends with facing 2.
        if (this.moveDx > 0) {
            this.facing = 3;
        }
        else {
            this.facing = 2;
        }
    }

    /**
     * Tests a point against the view rectangle at Screen.sceneLayer with viewWidth and viewHeight.
     * The sides widen by marginX, the top by marginY / 2 and the bottom by marginY * 3 / 2. With
     * marginY 20 the y range runs from sceneLayer.y - 10 to sceneLayer.y + viewHeight + 30.
     */
    public static boolean inView(final int x, final int y, final int marginX, final int marginY) {
        if (x >= Screen.sceneLayer.x - marginX && x <= Screen.sceneLayer.x + Game.viewWidth + marginX
                && y >= Screen.sceneLayer.y - marginY / 2)
        {
            return y <= Screen.sceneLayer.y + Game.viewHeight + marginY * 3 / 2;
        }
        return false;
    }

    /**
     * The same rectangle test with the creature's own halfWidth for the sides, halfHeight for the
     * top and 1.5 times halfHeight for the bottom.
     */
    public static boolean inViewOf(final Creature creature) {
        if (creature.posX >= Screen.sceneLayer.x - creature.halfWidth && creature.posX <= Screen.sceneLayer.x + Game.viewWidth + creature.halfWidth && creature.posY >= Screen.sceneLayer.y - creature.halfHeight && creature.posY <= Screen.sceneLayer.y + Game.viewHeight + creature.halfHeight * 3 / 2) {
            return true;
        }
        return false;
    }

    /**
     * Finishes a walk. More than speed from home on either axis, it calls moveTowardHome; within
     * speed on both, and not in state 2, 3 or 4, it makes the current spot home, records lastX and
     * lastY, stops and goes idle. Exactly at home it does nothing.
     */
    public final void settle() {
        if (this.posX != this.homeX || this.posY != this.homeY) {
            if (MathUtil.abs(this.posX - this.homeX) > this.speed || MathUtil.abs(this.posY - this.homeY) > this.speed) {
                this.moveTowardHome();
            }
            else if (this.state != 2 && this.state != 3 && this.state != 4) {
                this.lastX = this.posX;
                this.lastY = this.posY;
                this.homeX = this.posX;
                this.homeY = this.posY;
                this.moveDx = 0;
                this.moveDy = 0;
                this.state = 0;
                MathUtil.randomBelow(4);
            }
        }
    }

    public final void moveTowardHome() {
        // xFirst picks the axis order: X first when set, Y first otherwise. applyPush
        // toggles it to get around obstacles.
        if (this.xFirst) {
            // Uses >= where chooseDirection uses >, so a gap equal to speed still takes one more
            // step: speed 4 with a gap of 4 gives a delta of -4 or 4.
            if (MathUtil.abs(this.posX - this.homeX) >= this.speed) {
                this.stepX();
            }
            else if (MathUtil.abs(this.posY - this.homeY) >= this.speed) {
                this.stepY();
            }
            else {
                this.moveDx = 0;
                this.moveDy = 0;
            }
        }
        else if (MathUtil.abs(this.posY - this.homeY) >= this.speed) {
            this.stepY();
        }
        else if (MathUtil.abs(this.posX - this.homeX) >= this.speed) {
            this.stepX();
        }
        else {
            this.moveDx = 0;
            this.moveDy = 0;
        }
    }

    /**
     * Sets a step along X toward home, with state 1, the matching facing and moveDy zeroed.
     */
    private void stepX() {
        this.moveDy = 0;
        this.state = 1;
        if (MathUtil.abs(this.posX - this.homeX) >= this.speed) {
            if (this.posX >= this.homeX) {
                this.moveDx = -this.speed;
                this.facing = 2;
            }
            else {
                this.moveDx = this.speed;
                this.facing = 3;
            }
        }
        else {
            this.moveDx = this.homeX - this.posX;
        }
    }

    /**
     * The Y counterpart of stepX.
     */
    private void stepY() {
        this.moveDx = 0;
        this.state = 1;
        if (MathUtil.abs(this.posY - this.homeY) >= this.speed) {
            if (this.posY > this.homeY) {
                this.moveDy = -this.speed;
                this.facing = 1;
            }
            else {
                this.moveDy = this.speed;
                this.facing = 0;
            }
        }
        else {
            this.moveDy = this.homeY - this.posY;
        }
    }

    // cancels a pending action (Hero)
    public void moveHorizontally() {
    }

    // keypad movement (Hero)
    public void moveVertically() {
    }

    // clears dialogs on a screen change (Hero)
    public void clearDialogs() {
    }

    /**
     * Does nothing in this class.
     */
    public void onKey(final int action, final boolean pressed) {
    }

    /**
     * Reacts to a push result. A bump of 1 or -1 while bumpCount is under 12 stops the unit and
     * flips xFirst, so moveTowardHome tries the other axis first. The tenth flip sets bumpCount to
     * 25; later calls fall to the else branch and count it down, so 14 more calls pass before
     * flipping resumes. Any other bump clears the blocked marker and, for 2, slows the moving
     * axes.
     */
    public final void applyPush(int slowdown, final int bump) {
        if ((bump == 1 || bump == -1) && this.bumpCount < 12) {
            this.blocked = false;
            this.liftOffset = 0;
            this.moveDx = 0;
            this.moveDy = 0;
            this.xFirst = !this.xFirst;
            ++this.bumpCount;
            if (this.bumpCount >= 10) {
                this.bumpCount = 25;
            }
        }
        else {
            this.blocked = false;
            this.liftOffset = 0;
            if (this.bumpCount > 0) {
                --this.bumpCount;
            }
            // A bump of 2 slows motion by slowdown on each moving axis and shows the blocked marker.
            if (bump == 2) {
                this.blocked = true;
                this.liftOffset = 3;
                if (this.moveDy != 0) {
                    if (this.moveDy > 0) {
                        // The sign is kept: speed 4 and slowdown 1 give 3 or -3.
                        this.moveDy = this.speed - slowdown;
                    }
                    else {
                        this.moveDy = -this.speed + slowdown;
                    }
                }

                if (this.moveDx != 0) {
                    if (this.moveDx > 0) {
                        this.moveDx = this.speed - slowdown;
                    }
                    else {
                        this.moveDx = -this.speed + slowdown;
                    }
                }
            }
        }
    }

    /**
     * Draws the base sprite. In state 2 with animFrame 4 or more it uses the pose palette frame
     * for the facing; otherwise it uses the base tile map with animRow capped at 2. If the pose
     * table for the type is not yet present, it asks MathUtil to load it and draws nothing this
     * frame. The int argument is not read.
     */
    private void drawCharacterSprite(final ScaledGraphics g, final int n) {
        final byte type = this.type;

            // A negative animFrame skips the base sprite. In state 2 with animFrame 4 or more, the
            // palette frame is drawn, and only when the index is in range.
            if (this.animFrame >= 0) {

                final ColorPalette colorPalette;
                if ((colorPalette = MathUtil.poseFrames[type][0][0]) == null) {
                    MathUtil.loadPoseFrames(type, 0, 0);
                    return;
                }
                final int base = this.baseId;
                if (this.state == 2 && this.animFrame >= 4) {
                    if (this.animFrame < colorPalette.sourceX[this.facing].length) {
                        if (colorPalette.sprite != null) {
                            g.drawRegion(colorPalette.sprite, colorPalette.sourceX[this.facing][this.animFrame], colorPalette.sourceY[this.facing][this.animFrame], colorPalette.sourceW[this.facing][this.animFrame], colorPalette.sourceH[this.facing][this.animFrame], 0, this.posX + colorPalette.offsetX[this.facing][this.animFrame], 0 + (this.posY - this.offsetY + colorPalette.offsetY[this.facing][this.animFrame] - this.shake + this.liftOffset), 0);
                        }
                    }

                }
                else {
                    // Outside the stun pose, animFrame is clamped to 0 or 1. The frame index is
                    // capped at 2 because offsets hold only 3 frames.
                    if (this.animFrame > 1) {
                        this.animFrame = 0;
                    }
                    if (this.animFrame < 0) {
                        this.animFrame = 0;
                    }
                    TileMap tileMap;
                    if(base != -1 && MathUtil.findBaseFrames(type, base, 0) != null && (tileMap = MathUtil.findBaseFrames(type, base, 0)) != null) {
                        int row;
                        if ((row = this.animRow) > 2) {
                            row = 2;
                        }



                        if(tileMap.image != null) {
                            g.drawRegion(
                                    tileMap.image,
                                    tileMap.columns[facing][0],
                                    0,
                                    tileMap.columns[facing][1],
                                    tileMap.frameHeight,
                                    0,
                                    this.posX + tileMap.offsets[facing][row][0],
                                    this.posY - this.offsetY + tileMap.offsets[facing][row][1] - this.shake + this.liftOffset,
                                    0
                            );
                        }
                    }
                }
            }


    }



    /**
     * Makes the current spot home and stops, leaving state as it is, unlike stopMoving.
     */
    public final void resetHome() {
        this.homeX = this.posX;
        this.homeY = this.posY;
        this.moveDx = 0;
        this.moveDy = 0;
    }

    /**
     * Enters state 2 with cycle and ticks reset and motion stopped, so think hands each call to
     * animation.
     */
    public void startAction() {
        this.cycle = 0;
        this.state = 2;
        this.ticks = 0;
        this.moveDx = 0;
        this.moveDy = 0;
    }

    /**
     * Pushes a monster away from the kind-0 unit with id unitId through applyKnockback. The vector
     * is twice the offset from unit to monster, cut to two thirds until its length is at most 20;
     * mode 1 then doubles it, while mode 2 cuts it to at most 16 and raises the dying and knock
     * timers to 20 and 18. specialState 7 gives a zero push with the default timers 5 and 0. A
     * null monster or unknown unit does nothing.
     */
    public static void knockBack(final Monster2 monster, final int unitId, final int mode) {
        final Creature unit;
        if ((unit = findByIdKind(unitId, (byte)0)) == null) {
            return;
        }
        int dyingDuration = 5;
        int knockTimer = 0;
        if (monster != null) {
            int pushX = 0;
            int pushY = 0;
            if (monster.specialState != 7 && unit != null) {
                // The shift binds after the subtraction, doubling the difference. Monster at x 130
                // and unit at 100 give 60, then 40, 26 and 17, which is under 20; mode 1 makes it
                // 34, mode 2 cuts it to 11.
                pushX = monster.posX - unit.posX << 1;
                pushY = monster.posY - unit.posY << 1;
                while (magnitude(pushX, pushY) > 20) {
                    pushX = (pushX << 1) / 3;
                    pushY = (pushY << 1) / 3;
                }
                if (mode == 1) {
                    pushX <<= 1;
                    pushY <<= 1;
                }
                else if (mode == 2) {
                    while (magnitude(pushX, pushY) > 16) {
                        pushX = (pushX << 1) / 3;
                        pushY = (pushY << 1) / 3;
                    }
                    dyingDuration = 20;
                    knockTimer = 18;
                }
            }
            monster.applyKnockback(pushX, pushY, dyingDuration, knockTimer);
        }
    }

    public void interact() {
    }

    /**
     * Reuses the existing bubble or creates one, replaces its text and places it 30 pixels above
     * the head; the boolean is not read.
     */
    public final void showSpeech(final String message, final boolean b) {
        if (this.speechBubble == null) {
            this.speechBubble = new Tooltip();
        }
        this.speechBubble.setText(message, true);
        this.speechBubble.setPosition(this.posX, this.posY - this.halfHeight - 30);
    }

    /**
     * Stops and makes the current position home. Idle and walking units return to state 0 with
     * animFrame 0; states 2 and 4 keep their state, so a running animation or pose goes on.
     */
    public final void stopMoving() {
        this.moveDy = 0;
        this.moveDx = 0;
        this.homeX = this.posX;
        this.homeY = this.posY;
        if (this.state != 2 && this.state != 4) {
            this.state = 0;
            this.animFrame = 0;
        }
    }

    /**
     * Stops motion without touching home; only a walking unit drops to idle, so a later settle can
     * set it walking again if it is more than speed from home.
     */
    public final void idle() {
        this.moveDy = 0;
        this.moveDx = 0;
        if (this.state == 1) {
            this.state = 0;
        }
    }

    /**
     * Turns unit toward other along the axis with the larger gap; ties go to the vertical axis. A
     * unit at (50, 0) and other at (10, 20) give dx 40 against dy -20, and since dx is positive
     * the unit faces -x, toward other.
     */
    public static void directionBetween(final Creature unit, final Creature other) {
        final int dx = unit.posX - other.posX;
        final int dy;
        if (MathUtil.abs(dx) > MathUtil.abs(dy = unit.posY - other.posY)) {
            if (dx > 0) {
                unit.facing = 2;
            }
            else {
                unit.facing = 3;
            }
        }
        else if (dy > 0) {
            unit.facing = 1;
        }
        else {
            unit.facing = 0;
        }
    }

    /**
     * An effect with the same kind and variant restarts with the new duration instead of being
     * added twice.
     */
    public final void addEffect(final int kind, final int duration, final int variant) {
        CreatureEffect creatureEffect;
        if ((creatureEffect = this.findEffect(kind, variant)) != null) {
            creatureEffect.startTime = Game.currentTime;
            creatureEffect.duration = duration;
        }
        else {
            this.effects.add(new CreatureEffect(kind, duration, variant));
        }
    }

    // the effect of that kind and variant this creature already has, or null
    private CreatureEffect findEffect(final int kind, final int variant) {
        for (int i = 0; i < this.effects.size(); ++i) {
            final CreatureEffect creatureEffect;
            if ((creatureEffect = (CreatureEffect)this.effects.get(i)) != null && creatureEffect.kind == kind && creatureEffect.variant == variant) {
                return creatureEffect;
            }
        }
        return null;
    }

    /**
     * Starts action phase 1 with a zero count; the argument is not read.
     */
    public final void startCooldown(final int n) {
        this.animPhase = 1;
        this.actionCounter = 0;
    }

    /**
     * Builds a new list of other kind-0 units, leaving out the player and this one, whose point
     * halfHeight / 2 above the feet lies within 30 pixels of this unit's position.
     */
    public final ObjectList findNearbyAllies() {
        final ObjectList objectList = new ObjectList();
        for (int i = 0; i < GameWorld.units.size(); ++i) {
            final Creature creature;
            if ((creature = (Creature)GameWorld.units.get(i)) != null && creature != GameWorld.player && creature != this && creature.kind == 0) {
                if (distance(this.posX, this.posY, creature.posX, creature.posY - creature.halfHeight / 2) <= 30) {
                    objectList.add(creature);
                }
            }
        }
        return objectList;
    }

    /**
     * Heads in a straight line toward (homeX, homeY) at about speed per tick. From (0, 0) to (30,
     * 40) with speed 5: length 50, 10 steps, moveDx 3, moveDy 4. A zero gap on an axis is counted
     * as 1, a distance under one step gives steps 1 so the whole gap is taken, and the clamps keep
     * each delta within its gap.
     */
    public final void setTarget(final int homeX, final int homeY) {
        this.homeX = homeX;
        this.homeY = homeY;
        int dx = this.homeX - this.posX;
        int dy = this.homeY - this.posY;
        if (dy == 0) {
            dy = 1;
        }
        if (dx == 0) {
            dx = 1;
        }
        int steps = magnitude(dx, dy) / this.speed;
        if (steps == 0) {
            steps = 1;
        }
        this.moveDx = dx / steps;
        this.moveDy = dy / steps;
        if (MathUtil.abs(this.moveDx) > MathUtil.abs(dx)) {
            this.moveDx = dx;
        }
        if (MathUtil.abs(this.moveDy) > MathUtil.abs(dy)) {
            this.moveDy = dy;
        }
        this.stepDivisor = steps;
    }

    /**
     * Loot burst over a monster the player killed: a gem fountain on a roll of 0, else a gold
     * fountain. The items themselves come from the server.
     */
    public static void dropLoot(final Monster2 monster, final int killerId, final int roll) {
        // Only kills by the local player show the burst, placed at the monster's x and half its
        // height above its feet.
        if (killerId == GameWorld.player.id) {
            GameWorld.queueEffect(roll == 0 ? 33 : 21, monster.posX, monster.posY - monster.halfHeight / 2);
        }
    }
}
