/*
 * Plays one skill or ambient visual effect chosen by an integer type, and for effects built from
 * attack orders it also applies the server's hit results to the creatures involved. One
 * constructor builds an effect from a caster order and a list of hit orders; the other builds it
 * at a fixed point with a lifespan. Both set up sprites, timing and starting particles per type in
 * a large switch. Each tick, update advances frame, applies damage when frame equals hitFrame (or
 * inside deactivate when hitFrame is -1), steps the type's particles and ends the effect; render
 * then draws the state update left. dealDamage, showHit and applyHitEffects turn each order into
 * floating text, hit reactions, deaths, loot and follow-up skills queued on GameWorld.
 */
package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * Skill / spell visual effect. Effects built from attack orders also apply
 * the damage carried by those orders when their hit frame is reached.
 */
public final class SkillEffect extends Animation2 {

    /**
     * Game.currentTime when the effect was built. The repeating types (29, 30, 57, 70, 84, 85, 87)
     * subtract it from currentTime and compare the result with lifespan to decide whether to
     * respawn or end.
     */
    private long spawnTime;
    /**
     * Only the point constructor sets this; attack effects keep 0. At the end of update an effect
     * whose lifespan is 0 is ended once frame passes 200, so 0 means the effect is bounded by
     * frames, not endless.
     */
    public int lifespan;
    /**
     * Per-type sub-choice from the caller: the sprite sheet for types 0, 41, 50, 56 and 68, the
     * pose for applyDirectionOffset in 29 and 30, the palette row for the debris types 57 and 70,
     * and the colour of the "+N" text that showHit prints for type 41.
     */
    private int variant;
    /**
     * Meaning depends on the type: a centre in thousandths of a pixel for 6, 29, 30, 57 and 70; a
     * plain pixel point for 20, 49, 51, 67, 82 and 85; and the caster's per-tick push offset for
     * 50. Check every case that reads it before changing what one type stores here.
     */
    private int originX;
    /**
     * Same per-type meaning as originX, on the y axis.
     */
    private int originY;
    /**
     * Velocity or axis depending on the type. The homing types 0, 41 and 83 keep speed times a
     * trig value shifted down by 10 bits. Type 51 uses dirX and dirY as a 0 or 1 perpendicular
     * axis for its ray lines. The falling-bolt types 11, 61, 77 and 86 store the fall per frame in
     * thousandths in dirY.
     */
    private int dirX;
    private int dirY;
    /**
     * Target centre recorded at the start of every update, before any type case runs. Type 62
     * queues its hit effect at this point, which is where the target stood on this tick.
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * Type 6 only: six rows, one per triangle. Each row holds two outer corners as x, y, x, y in
     * thousandths; the origin is the third corner of every triangle.
     */
    private int[][] waveCoords;
    /**
     * Radius in pixels of the five orbs of type 40. Multiplied by a thousandths trig value, it
     * gives each orb's offset in thousandths.
     */
    private int orbitRadius;
    /**
     * Heading in degrees for the homing types 0, 41 and 83. Update turns it at most 15 degrees per
     * tick toward the goal.
     */
    private int angle;
    /**
     * Colour rows for the line-drawn shard and flame types. The row comes from paletteIndex (row 0
     * for type 6), and the entry is picked at random or read from a flame's colorIndex.
     */
    private static int[][] palette = {{-466912, -479160, 0xFFFFFFFF}, {-9732096, -4133256, 0xFFFFFFFF}};
    /**
     * Colours chosen once per burst and read by render through the particle index: colors[i / 2]
     * for the shard pairs of 29 and 84 and for the triangle pairs of 6, and colors[i] for the
     * twelve debris shards of 57 and 70. The array length has to match the way render indexes it.
     */
    private int[] colors;
    /**
     * Four colour rows for the debris types 57 and 70. spawnDebris and spawnDebrisSmall select the
     * row from variant modulo 4 and the entry with randomBelow(3).
     */
    private static int[][] palettes = {{-4898304, -479160, 0xFFFFFFFF, 0xFFFFFFFF}, {-532951, -479160, 0xFFFFFFFF, 0xFFFFFFFF}, {-7294728, -479160, 0xFFFFFFFF, 0xFFFFFFFF}, {-5207896, -479160, 0xFFFFFFFF, 0xFFFFFFFF}};
    /**
     * Row of palette used by 29, 84 and 85. For attack type 29 it is 1 when the caster's tier is
     * 1, otherwise 0; the point types pick it at random.
     */
    private int paletteIndex;
    // frame at which damage lands; -1 means damage is applied when the effect ends
    private byte hitFrame;
    /**
     * Main per-type list. It holds plain Particle, Shard or StatBlock items depending on the type,
     * and render and update must cast each item to the same class that the constructor or spawner
     * added for that type.
     */
    private ObjectList particles = new ObjectList();
    /**
     * Second list for secondary pieces: lightning branch points in 10, 12 and 82, spark trails in
     * 11 and 86, the inward sparks of the orbs in 40, and the puffs behind the shots in 65 and 73.
     * deactivate empties it together with particles.
     */
    private ObjectList trail = new ObjectList();
    /**
     * Maps an angle step from angleToIndex to one of 24 sprite direction slots. Step 12, a heading
     * near 180 degrees, maps to slot 0, and steps above and below it count outward from there.
     */
    private static final int[] angleSteps = {12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13};
    /**
     * Indexed by the slot from angleToIndex. Each entry is the third of the sheet (0, 1 or 2) that
     * drawFrame uses for that direction.
     */
    private static final int[] frameRows = {0, 0, 2, 1, 1, 2, 0, 0, 2, 1, 1, 2, 0, 0, 2, 1, 1, 2, 0, 0, 2, 1, 1, 2};
    /**
     * Transform value per direction slot, passed to MapImage.drawFrame together with the row from
     * frameRows, so one row of frames serves several headings.
     */
    private static final int[] frameTransforms = {2, 2, 3, 3, 3, 4, 5, 5, 5, 5, 5, 1, 0, 0, 0, 0, 0, 7, 6, 6, 6, 6, 6, 2};
    /**
     * Reused per type: the second distinct random sheet in 21, the puff transform in 25 (0 or 2
     * from the sign of stepX), and the transform passed to drawFrame in 50. It defaults to 0,
     * which the puff transform in 31, 65 and 73 relies on.
     */
    private int frameIndex = 0;
    /**
     * For 12, a one-pixel offset perpendicular to the bolt for its dark side lines. For 29 and 84
     * it is the lower bound, and spreadY the upper bound, of shard length passed to spawnShards.
     */
    private int spreadX;
    private int spreadY;
    /**
     * Next index into targets to visit. Type 34 starts at 1 because the constructor already aimed
     * at the first order; types 65 and 73 start at 0 and fire at the first order on frame 0.
     */
    private int targetIndex;
    /**
     * Creature that launched the effect, found from the caster order. The attack constructor
     * returns before any type setup when it is null, which is why some cases read it without a
     * check.
     */
    private Creature caster;
    /**
     * The hit order list as passed in, kept by reference. The constructor's damage pass and type
     * 79 remove entries from it, and the caller's list sees those removals; type 42 also hands
     * this same list to the skill it queues.
     */
    private ObjectList targets;
    /**
     * When true, dealDamage skips the floating text and the caster death check but still plays hit
     * reactions. update also skips the hitFrame call to dealDamage. It is set for the local
     * player's own attacks (except 41) and for the purely visual types.
     */
    private boolean noDamage = false;
    /**
     * Ticks moved by the homing types 0, 41 and 83. Ending once it exceeds duration stops a
     * projectile that keeps circling a target it cannot reach.
     */
    private int moveTicks = 0;
    /**
     * Speed of the homing types, used as a fixed-point factor: dirX = speed * cos >> 10. Update
     * raises it by a fixed amount each tick until it is 8192 or more.
     */
    private int speed;

    /**
     * Builds an effect from an attack order for the caster (casterOrder) and a list of hit orders
     * (targetOrders). The first order in targetOrders is the primary target; the constructor
     * returns early and leaves the effect unconfigured when no world has loaded yet, the list is
     * null or empty, or either creature cannot be found.
     */
    public SkillEffect(int type, AttackOrder casterOrder, ObjectList targetOrders, int variant) {
        // Built before a world exists, the effect keeps every field at its default, including a
        // null targets list.
        if (!GameScreen.worldLoaded) {
            return;
        }
        this.variant = variant;
        if (targetOrders == null || targetOrders.size() == 0) {
            return;
        }
        this.targets = targetOrders;
        // the first update advances the frame to 0
        this.frame = -1;
        this.effectType = type;
        // spawnTime anchors the lifespan checks in update; attack effects leave lifespan at 0.
        this.spawnTime = Game.currentTime;
        // The caster is found from casterOrder; target is the creature named by the first hit
        // order.
        this.caster = Creature.findByIdAndKind(casterOrder.id, casterOrder.kind);
        AttackOrder first = (AttackOrder) this.targets.get(0);
        this.target = Creature.findByIdAndKind(first.id, first.kind);
        this.noDamage = false;
        if (this.caster == null || this.target == null) {
            return;
        }
        // The effect starts at the caster's position raised by halfHeight / 2, and focus is the
        // same height on the target; many cases below override one or both.
        this.posX = this.caster.posX;
        this.posY = this.caster.posY - this.caster.halfHeight / 2;
        this.focusX = this.target.posX;
        this.focusY = this.target.posY - this.target.halfHeight / 2;
        // Types 10, 66, 30 and 29 keep the caster's current facing. Every other type turns the
        // caster toward the target with directionBetween and uses that as the effect's direction.
        if (this.effectType != 10 && this.effectType != 66 && this.effectType != 30 && this.effectType != 29) {
            this.direction = directionBetween(this.caster, this.target);
            this.caster.facing = this.direction;
        } else {
            this.direction = this.caster.facing;
        }
        // The default of -1 means damage lands in deactivate. Types that set a later hitFrame
        // below apply it from update on that frame instead, and deactivate then skips dealDamage.
        this.hitFrame = -1;
        // For the local player's own attacks (except type 41), noDamage is set so no damage text
        // or health change is applied through dealDamage.
        if (casterOrder.id == GameWorld.player.id && casterOrder.kind == GameWorld.player.kind && this.effectType != 41) {
            this.noDamage = true;
        }
        // If neither creature is on screen, the effect ends at once. deactivate still applies the
        // damage, so it is not lost.
        if (!Creature.inViewOf(this.target) && !Creature.inViewOf(this.caster)) {
            this.deactivate();
            return;
        }
        // Each case sets sprites, duration, motion and starting particles for one type. Unknown
        // types fall to default, and only the damage pass after the switch runs.
        switch (type) {
            case 0: {
                // Type 0 is a homing projectile. Its duration is the tick limit for moveTicks in
                // update, not a frame count that render checks.
                this.duration = 60;
                switch (this.variant) {
                    case 0:
                        this.sprite = new MapImage(101, 14, 14);
                        break;
                    case 1:
                        this.sprite = new MapImage(98, 14, 14);
                        break;
                    case 2:
                        this.sprite = new MapImage(100, 14, 14);
                        break;
                    case 3:
                        this.sprite = new MapImage(99, 14, 14);
                        break;
                    case 4:
                        this.sprite = new MapImage(32, 14, 14);
                        break;
                    case 5:
                        this.sprite = new MapImage(102, 14, 14);
                        break;
                    default:
                        this.sprite = new MapImage(32, 14, 14);
                        break;
                }
                this.stepSize = 8000;
                if (this.caster != null) {
                    // The start heading comes from the caster's facing: facing 3 gives 0 degrees,
                    // 0 gives 90, 2 gives 180 and 1 gives 270. The shot therefore leaves along the
                    // axis that nudge uses for the same direction, before homing turns it.
                    switch (this.caster.facing) {
                        case 0:
                            this.angle = 90;
                            break;
                        case 1:
                            this.angle = 270;
                            break;
                        case 2:
                            this.angle = 180;
                            break;
                        case 3:
                            this.angle = 0;
                            break;
                        default:
                            break;
                    }
                } else {
                    this.angle = 0;
                }
                this.speed = 4096;
                this.stepX = 0;
                this.stepY = 0;
                this.moveTicks = 0;
                // cos and sin are used as thousandths throughout this class, so at angle 0, dirX =
                // 4096 * 1000 >> 10 = 4000. Update adds this to the pixel gap and shifts by 10
                // again, which gives about 4 pixels a tick.
                this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                break;
            }
            case 1:
            case 38:
            case 59: {
                // Straight projectile. computeStep turns the distance into duration frames of
                // stepSize pixels, stores the per-frame move in stepX and stepY, and refreshes
                // focus to the target centre.
                this.stepSize = 14;
                if (type == 1) {
                    this.sprite = new MapImage(32, 14, 14);
                }
                if (type == 59) {
                    this.posY += 10;
                    this.sprite = new MapImage(17, 20, 20);
                    this.sprite2 = new MapImage(24, 38, 38);
                }
                // Type 59 aims from its lowered start, so its step is computed after the offset.
                computeStep(this.focusX - this.posX, this.focusY - this.posY, null);
                if (type == 59) {
                    this.hitFrame = (byte) this.duration;
                }
                break;
            }
            case 6: {
                // Type 6 is purely visual, so noDamage is set and dealDamage shows no text for it.
                this.noDamage = true;
                // Coordinates in this case are kept in thousandths of a pixel. render divides by
                // 1000.
                this.originX = this.target.posX * 1000;
                this.originY = this.target.posY * 1000 - this.target.halfHeight / 2 * 1000;
                // Three colours, one per triangle pair, each drawn at random from palette row 0.
                this.colors = new int[3];
                for (int i = 0; i < 3; i++) {
                    this.colors[i] = palette[0][MathUtil.randomBelow(3)];
                }
                // The effect lasts a random 5 to 9 frames; update ends it once frame reaches this
                // duration.
                this.duration = MathUtil.randomRange(5, 9);
                this.waveCoords = Arrays2D.create(6, 4);
                // Each pass builds two triangles on opposite sides of the origin. angle1 is picked
                // inside the pass's own 60-degree sector (5 + 60i to 55 + 60i); the second corner
                // adds a small random angle and radius; the opposite triangle adds 180 degrees to
                // both angles. Pixel radius times a thousandths trig value, plus the thousandths
                // origin, keeps every corner in thousandths.
                for (int i = 0; i < 3; i++) {
                    int angle1 = MathUtil.randomRange(5 + i * 60, 55 + i * 60);
                    int radius1 = MathUtil.randomRange(20, 30);
                    this.waveCoords[i << 1][0] = MathUtil.sin(MathUtil.normalizeAngle(angle1)) * radius1 + this.originX;
                    this.waveCoords[i << 1][1] = MathUtil.cos(MathUtil.normalizeAngle(angle1)) * radius1 + this.originY;
                    int angle2 = angle1 + MathUtil.randomOffset(4, 12);
                    int radius2 = radius1 + MathUtil.randomOffset(3, 10);
                    this.waveCoords[i << 1][2] = MathUtil.sin(MathUtil.normalizeAngle(angle2)) * radius2 + this.originX;
                    this.waveCoords[i << 1][3] = MathUtil.cos(MathUtil.normalizeAngle(angle2)) * radius2 + this.originY;
                    angle1 += 180;
                    int radius3 = radius1 + MathUtil.randomOffset(3, 10);
                    this.waveCoords[(i << 1) + 1][0] = MathUtil.sin(MathUtil.normalizeAngle(angle1)) * radius3 + this.originX;
                    this.waveCoords[(i << 1) + 1][1] = MathUtil.cos(MathUtil.normalizeAngle(angle1)) * radius3 + this.originY;
                    angle2 += 180;
                    int radius4 = radius3 + MathUtil.randomOffset(3, 10);
                    this.waveCoords[(i << 1) + 1][2] = MathUtil.sin(MathUtil.normalizeAngle(angle2)) * radius4 + this.originX;
                    this.waveCoords[(i << 1) + 1][3] = MathUtil.cos(MathUtil.normalizeAngle(angle2)) * radius4 + this.originY;
                }
                break;
            }
            // Lightning from above: the chain starts at sceneLayer.y - 5 over a random x near the
            // target and ends at the target's feet. focusY is reset to posY here, not to the
            // centre.
            case 10:
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY;
                }
                this.duration = 10;
                // Damage lands on frame 7 of the 10-frame strike.
                this.hitFrame = 7;
                this.spawnChain(this.focusX + MathUtil.randomOffset(20), Screen.sceneLayer.y - 5, this.focusX, this.focusY, true);
                break;
            case 11:
                // Type 11 sends one bolt per target found. spawnParticle divides by stepX to get
                // the frames of the horizontal run, so stepX is set before the loop.
                this.sprite = new MapImage(30, 20, 18);
                this.sprite2 = new MapImage(31, 12, 14);
                this.sprite3 = new MapImage(40, 23, 33);
                this.stepSize = 14;
                this.stepX = this.stepSize;
                // Orders whose creature is missing get no bolt. spawnParticle overwrites posX,
                // posY and duration for every bolt, so the values left afterwards belong to the
                // last bolt made. The effect itself ends through allLanded in update, not through
                // duration.
                for (int i = 0; i < this.targets.size(); i++) {
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdAndKind(order.id, order.kind)) != null) {
                        Particle bolt = this.spawnParticle(hit.posX, hit.posY);
                        this.particles.add(bolt);
                    }
                }
                break;
            case 12: {
                Sound.soundId = MathUtil.randomRange(6, 12);
                this.layer = -1;
                this.duration = 20;
                this.hitFrame = 8;
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                // The dark side lines go perpendicular to the bolt's main axis: a mostly
                // horizontal bolt gets a y offset of 1, and a mostly vertical one an x offset of
                // 1.
                if (MathUtil.abs(this.posX - this.focusX) > MathUtil.abs(this.posY - this.focusY)) {
                    this.spreadX = 0;
                    this.spreadY = 1;
                } else {
                    this.spreadX = 1;
                    this.spreadY = 0;
                }
                // The chain runs 24 pixels past the target along the caster-to-target heading,
                // with thousandths trig values divided back to pixels. Example: at distance 100
                // and heading 0, endX = posX + 1000 * 124 / 1000 = posX + 124.
                int length = Creature.distance(this.posX, this.posY, this.focusX, this.focusY);
                length += 24;
                int heading = MathUtil.angleOf(this.focusX - this.posX, this.focusY - this.posY);
                int endX = this.posX + MathUtil.cos(heading) * length / 1000;
                int endY = this.posY + MathUtil.sin(heading) * length / 1000;
                // toTarget false lets the chain keep its random number of segments instead of
                // snapping onto the end point.
                this.spawnChain(this.posX, this.posY, endX, endY, false);
                break;
            }
            case 14:
                // initRing sets the sprites, a 25-frame duration and sixteen outward shots. Damage
                // is fixed at frame 18, whenever the shots hit.
                this.hitFrame = 18;
                this.initRing();
                break;
            case 20:
                // Rain of drops on each target. The drops are spawned in update on every frame
                // before duration; here only the sprite, timing and hit frame are set.
                this.sprite = new MapImage(91, 8, 5);
                this.nudge(5);
                if (this.target != null) {
                    // The drop column starts 70 pixels to the side of the target; update repeats
                    // the same offset for each drop it makes.
                    this.originX = this.target.posX - 70;
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY;
                } else {
                    this.originX = this.focusX - 70;
                }
                // The start height, 10 to 20 pixels above the scene top, is drawn again on each
                // spawning frame in update.
                this.originY = Screen.sceneLayer.y - MathUtil.randomRange(10, 20);
                this.stepSize = 18;
                this.duration = 20;
                this.hitFrame = 11;
                break;
            case 21:
                if (this.target != null) {
                    this.posX = this.target.posX;
                    this.posY = this.target.posY - this.target.halfHeight / 2;
                } else {
                    this.posX = this.focusX;
                    this.posY = this.focusY;
                }
                // The loop draws a second index until it differs from the first, so the two
                // overlaid sheets 118 + spriteIndex and 118 + frameIndex are always different.
                this.spriteIndex = MathUtil.randomBelow(4);
                do {
                    this.frameIndex = MathUtil.randomBelow(4);
                } while (this.spriteIndex == this.frameIndex);
                this.sprite = new MapImage(118 + this.spriteIndex, 55, 55);
                this.sprite2 = new MapImage(118 + this.frameIndex, 55, 55);
                this.duration = 6;
                break;
            case 22:
            case 31: {
                // The bolt starts 5 pixels lower, and type 31 a further 3, before the step toward
                // the target centre is taken.
                this.posY += 5;
                if (this.effectType == 22) {
                    this.sprite = new MapImage(74, 21, 17);
                    this.stepSize = 22;
                } else if (this.effectType == 31) {
                    this.posY += 3;
                    this.sprite = new MapImage(97, 12, 12);
                    this.sprite2 = new MapImage(31, 12, 13);
                    this.stepSize = 16;
                }
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.target.halfHeight / 2 - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                computeStep(dx, dy, null);
                // spriteIndex is the direction slot from angleToIndex; render passes it to
                // drawFrame to pick the sheet row and transform.
                this.spriteIndex = this.angleToIndex(MathUtil.angleOf(dx, dy));
                break;
            }
            // Four pellets fly at the target, each aimed at a point displaced by randomOffset(0,
            // 13) on each axis. computeStep fills a StatBlock instead of the effect: sixth and
            // seventh are the per-frame move, and third is the step count that becomes the
            // pellet's limit.
            case 23: {
                this.posY += 5;
                // Duration 5 is only the earliest frame at which the effect may end; update also
                // waits until every pellet has reached its limit.
                this.duration = 5;
                this.sprite = new MapImage(47, 15, 15);
                this.stepSize = 22;
                int aimX;
                int aimY;
                if (this.target != null) {
                    aimX = this.target.posX;
                    aimY = this.target.posY - this.target.halfHeight / 2;
                } else {
                    aimX = this.focusX;
                    aimY = this.focusY;
                }
                this.spriteIndex = this.angleToIndex(MathUtil.angleOf(aimX - this.posX, aimY - this.posY));
                for (int i = 0; i < 4; i++) {
                    int dx = aimX + MathUtil.randomOffset(0, 13) - this.posX;
                    int dy = aimY + MathUtil.randomOffset(0, 13) - this.posY;
                    StatBlock step = new StatBlock();
                    this.computeStep(dx, dy, step);
                    Particle shot = new Particle();
                    shot.x = this.posX;
                    shot.y = this.posY;
                    shot.dx = step.sixth;
                    shot.dy = step.seventh;
                    shot.limit = step.third;
                    this.particles.add(shot);
                }
                break;
            }
            case 25: {
                // Projectile with a puff trail; update lays a puff at each position until
                // duration.
                this.posY += 8;
                this.stepSize = 12;
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.target.halfHeight / 2 - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                this.posY += 6;
                this.stepSize = 16;
                this.sprite = new MapImage(57, 25, 25);
                this.sprite2 = new MapImage(3, 20, 20);
                this.spriteIndex = this.angleToIndex(MathUtil.angleOf(dx, dy));
                computeStep(dx, dy, null);
                // The puff transform follows the direction of travel: 0 when moving toward larger
                // x or straight along y, 2 when moving toward smaller x.
                if (this.stepX >= 0) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex = 2;
                }
                break;
            }
            case 26: {
                // Direction 1 starts 5 pixels higher than the others and, further down, gets no
                // starting puff.
                this.posY += 10;
                if (this.direction == 1) {
                    this.posY -= 5;
                }
                this.sprite = new MapImage(8, 22, 30);
                this.sprite2 = new MapImage(53, 62, 64);
                this.stepSize = 14;
                // nudge moves the start amount + 10 = 20 pixels toward the facing side.
                this.nudge(10);
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                computeStep(dx, dy, null);
                if (this.direction != 1) {
                    Particle start = new Particle();
                    start.x = this.posX;
                    start.y = this.posY;
                    this.particles.add(start);
                }
                // The step above aimed at the target's feet and left focus on its centre. Focus
                // now moves to a quarter of halfHeight above the feet, where render plays the
                // impact frames.
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 4;
                }
                break;
            }
            case 27: {
                // The caster is hidden during the dash and its movement counter is cleared; update
                // shows it again once the dash frames are over.
                if (this.caster != null) {
                    this.posY += this.caster.halfHeight / 2;
                    this.caster.vanished = true;
                    this.caster.moveTicks = 0;
                }
                this.sprite = new MapImage(50, 24, 35);
                this.stepSize = 20;
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                // First landing guess: the target's own distance along the caster-to-target
                // heading, in plain pixels.
                int reach = Creature.magnitude(dx, dy);
                int heading = MathUtil.angleOf(dx, dy);
                this.focusX = this.posX + reach * MathUtil.cos(heading) / 1000;
                this.focusY = this.posY + reach * MathUtil.sin(heading) / 1000;
                int nextX = this.focusX;
                int nextY = this.focusY;
                int tile;
                // extend the dash until it reaches a blocking tile or the range limit
                do {
                    this.focusX = nextX;
                    this.focusY = nextY;
                    // Each pass first moves focus to the previous candidate and then tests the
                    // tile under it. Focus therefore ends on the first 10-pixel step whose tile
                    // value is -1 or 1, or one step past a reach of 120. Example: a target 50
                    // pixels away on open ground gives candidates 50, 60 and so on up to 130, and
                    // the loop stops with focus 130 pixels out.
                    if (reach > 120) {
                        tile = -1;
                    } else {
                        reach += 10;
                        nextX = this.posX + reach * MathUtil.cos(heading) / 1000;
                        nextY = this.posY + reach * MathUtil.sin(heading) / 1000;
                        tile = Game.map.tileAt(this.focusX, this.focusY);
                    }
                } while (tile != -1 && tile != 1);
                // This is the same step split as computeStep, done inline at stepSize 20. Zero
                // axes become 1 so the magnitude and divisions stay above zero.
                int moveX = this.focusX - this.posX;
                int moveY;
                if ((moveY = this.focusY - this.posY) == 0) {
                    moveY = 1;
                }
                if (moveX == 0) {
                    moveX = 1;
                }
                int steps;
                // Example: a dash of 130 pixels along x gives moveY 1, a magnitude of about 130,
                // 130 / 20 = 6 steps, stepX 21 and stepY 0. Duration is then 6 and hitFrame 3.
                if ((steps = Creature.magnitude(moveX, moveY) / this.stepSize) == 0) {
                    steps = 1;
                }
                int stepMoveX = moveX / steps;
                int stepMoveY = moveY / steps;
                if (MathUtil.abs(stepMoveX) > MathUtil.abs(moveX)) {
                    stepMoveX = moveX;
                }
                if (MathUtil.abs(stepMoveY) > MathUtil.abs(moveY)) {
                    stepMoveY = moveY;
                }
                this.stepX = stepMoveX;
                this.stepY = stepMoveY;
                this.duration = steps;
                if (this.duration > 0) {
                    this.hitFrame = (byte) (this.duration / 2);
                }
                if (this.caster != null && this.target != null) {
                    // The landing point is where the caster stands after duration - 1 steps; in
                    // the example above that is 5 * 21 = 105 pixels from the caster. Update moves
                    // the caster there on frame 0. The landing y adds a quarter of the target's
                    // halfHeight.
                    this.focusX = this.caster.posX + (this.duration - 1) * stepMoveX;
                    if (this.target != null) {
                        this.focusY = this.caster.posY + this.target.halfHeight / 4 + (this.duration - 1) * stepMoveY;
                        break;
                    }
                    this.focusY = this.caster.posY + (this.duration - 1) * stepMoveY;
                }
                break;
            }
            case 28: {
                // Strikes in place at the target: the sprite is anchored at the feet plus a
                // quarter of halfHeight, and damage falls on frame 3 of 6.
                Sound.soundId = 103;
                if (this.target != null) {
                    this.posX = this.target.posX;
                    this.posY = this.target.posY + this.target.halfHeight / 4;
                } else {
                    this.posX = this.focusX;
                    this.posY = this.focusY;
                }
                this.sprite = new MapImage(53, 62, 64);
                this.stepSize = 4;
                this.duration = 6;
                if (this.duration > 0) {
                    this.hitFrame = (byte) (this.duration / 2);
                }
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 4;
                }
                break;
            }
            case 29:
                this.noDamage = true;
                if (this.caster != null) {
                    this.paletteIndex = this.caster.tier == 1 ? 1 : 0;
                } else {
                    this.paletteIndex = 0;
                }
                // applyDirectionOffset shifts the start point by an amount set per pose (the
                // variant) and facing, before the thousandths origin is taken from it.
                this.applyDirectionOffset(this.variant);
                this.originX = this.posX * 1000;
                if (this.caster != null) {
                    this.originY = (this.posY - this.caster.halfHeight / 2) * 1000;
                } else {
                    this.originY = this.focusY * 1000;
                }
                this.duration = 2;
                this.stepSize = 5;
                this.spreadX = 10;
                this.spreadY = 20;
                break;
            case 30:
                this.noDamage = true;
                // Spikes converge on a point in thousandths that is shifted by pose. spawnSpikes
                // places eight of them 30 pixels out, and update keeps making new rings until
                // currentTime - spawnTime exceeds lifespan.
                this.applyDirectionOffset(this.variant);
                this.originX = this.posX * 1000;
                // This case reads caster without a null check. The constructor has already
                // returned if it was null.
                this.originY = (this.posY - this.caster.halfHeight / 2) * 1000;
                // The caster's tier picks one of two spike sheets.
                if (this.caster.tier == 3) {
                    this.sprite = new MapImage(6, 8, 8);
                } else {
                    this.sprite = new MapImage(10, 8, 8);
                }
                this.duration = 5;
                this.spawnSpikes();
                break;
            case 34:
                this.sprite = new MapImage(33, 30, 37);
                this.sprite2 = new MapImage(18, 32, 32);
                // Duration 57 leaves room for update's jump to frame 56, which is how the
                // multi-target slash closes.
                this.duration = 57;
                if (this.caster != null && this.target != null) {
                    // The caster is hidden while it slashes. aimAt(0) places the first slash 50
                    // pixels from the primary target on the effect's side, and targetIndex 1 makes
                    // update continue with the second order.
                    this.caster.vanished = true;
                    this.caster.moveTicks = 0;
                    this.aimAt(0, this.target);
                    this.targetIndex = 1;
                    break;
                }
                // This type cannot aim without both creatures, so it is marked removed and the
                // constructor returns before the damage pass; update and render both return at
                // once for a removed effect.
                this.removed = true;
                return;
            case 40: {
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                this.duration = 20;
                this.stepSize = 20;
                this.sprite = new MapImage(15, 36, 30);
                this.sprite2 = new MapImage(17, 20, 20);
                this.sprite3 = new MapImage(26, 36, 30);
                this.orbitRadius = 32;
                // The first orb's angle is random; the other four follow at 72-degree steps.
                int startAngle = MathUtil.randomBelow(360);
                for (int i = 0; i < 5; i++) {
                    Particle orb = new Particle();
                    // Example: radius 32 at an angle whose sin is 1000 gives dx = 32000, which
                    // render shows 32 pixels to the side of the centre.
                    orb.x = this.focusX * 1000;
                    orb.y = this.focusY * 1000;
                    // Five orbs are spread 72 degrees apart around the target. dx/dy hold the
                    // orbit offset in thousandths, not a velocity.
                    orb.angle = MathUtil.normalizeAngle(startAngle + i * 72);
                    orb.dx = MathUtil.sin(MathUtil.normalizeAngle(orb.angle)) * this.orbitRadius;
                    orb.dy = MathUtil.cos(MathUtil.normalizeAngle(orb.angle)) * this.orbitRadius;
                    // frameNo is the direction slot pointing from the orb back toward the centre,
                    // hence the negated offset.
                    orb.frameNo = this.angleToIndex(MathUtil.angleOf(-orb.dx, -orb.dy));
                    this.particles.add(orb);
                    // Each orb gets a spark in trail that starts at the orb and moves 5 pixels a
                    // tick in thousandths back toward the centre, along the angle plus 180.
                    Particle spark = new Particle();
                    spark.x = orb.x + orb.dx;
                    spark.y = orb.y + orb.dy;
                    spark.dx = MathUtil.sin(MathUtil.normalizeAngle(orb.angle + 180)) * 5;
                    spark.dy = MathUtil.cos(MathUtil.normalizeAngle(orb.angle + 180)) * 5;
                    this.trail.add(spark);
                }
                break;
            }
            case 41: {
                // Type 41 is the homing shot whose results showHit prints as "+N". dealDamage
                // skips hit reactions for it, and the constructor does not set noDamage for it
                // even when the local player casts it.
                this.duration = 60;
                if (this.variant == 0) {
                    this.sprite = new MapImage(103, 12, 12);
                } else {
                    this.sprite = new MapImage(104, 12, 12);
                }
                this.stepSize = 12000;
                if (this.caster == null) {
                    this.angle = 0;
                } else {
                    // Type 41 maps facing to a start heading differently from type 0: 0 gives 0
                    // degrees, 1 gives 180, 2 gives 90 and 3 gives 270.
                    switch (this.caster.facing) {
                        case 0:
                            this.angle = 0;
                            break;
                        case 1:
                            this.angle = 180;
                            break;
                        case 2:
                            this.angle = 90;
                            break;
                        case 3:
                            this.angle = 270;
                            break;
                        default:
                            break;
                    }
                }
                // It starts faster than type 0; update then adds 3096 per tick instead of 2048.
                this.speed = 6144;
                this.stepX = 0;
                this.stepY = 0;
                this.moveTicks = 0;
                this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                break;
            }
            case 42: {
                // Purely visual aura that follows the caster. On its first frame update queues
                // type 43 with the same order list.
                this.noDamage = true;
                this.layer = -1;
                if (this.caster != null) {
                    this.posY += this.caster.halfHeight / 2;
                }
                this.sprite = new MapImage(65, 42, 27);
                this.sprite2 = new MapImage(67, 59, 17);
                this.duration = 23;
                // Ten spark lines start on a 17 by 15 ellipse 5 pixels above the caster. Angles
                // 180 to 360 put them on the half opposite the 0 to 180 used by type 43.
                for (int i = 0; i < 10; i++) {
                    Particle spark = new Particle();
                    int sparkAngle = MathUtil.randomRange(180, 360);
                    spark.x = 17 * MathUtil.cos(sparkAngle) / 1000;
                    spark.y = 15 * MathUtil.sin(sparkAngle) / 1000 - 5;
                    // limit is a 0 or 1 flag for whether the line is drawn, frameNo picks the
                    // line's colour and an optional second line, and length is the line height in
                    // pixels.
                    spark.limit = MathUtil.randomBelow(2);
                    spark.frameNo = MathUtil.randomBelow(4);
                    spark.length = 50;
                    this.particles.add(spark);
                }
                break;
            }
            case 43:
                this.noDamage = true;
                this.sprite = new MapImage(50, 24, 35);
                this.duration = 11;
                // The caster's halfHeight is read without a check; the constructor has already
                // returned if the caster was null.
                this.posY += this.caster.halfHeight / 2;
                for (int i = 0; i < 10; i++) {
                    Particle spark = new Particle();
                    int sparkAngle = MathUtil.randomRange(0, 180);
                    spark.x = 17 * MathUtil.cos(sparkAngle) / 1000;
                    spark.y = 15 * MathUtil.sin(sparkAngle) / 1000 - 5;
                    spark.limit = MathUtil.randomBelow(2);
                    spark.frameNo = MathUtil.randomBelow(4);
                    spark.length = 60;
                    this.particles.add(spark);
                }
                break;
            case 46:
                // Sprite at the target for three frames, then sprite2 following the target's feet
                // until frame 15.
                this.sprite = new MapImage(70, 50, 50);
                this.sprite2 = new MapImage(72, 34, 38);
                this.duration = 15;
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY;
                }
                break;
            case 47: {
                this.hitFrame = 4;
                this.sprite = new MapImage(87, 24, 30);
                this.sprite2 = new MapImage(75, 32, 22);
                if (this.caster != null) {
                    this.posY = this.caster.posY;
                }
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 4;
                }
                this.duration = 20;
                // Positions are in thousandths. A target more than 60 pixels away moves the start
                // to 50 pixels short of it along the heading; a closer target starts the line at
                // the caster.
                int startX = this.posX * 1000;
                int startY = this.posY * 1000;
                int heading = MathUtil.angleOf(this.focusX - this.posX, this.focusY - this.posY);
                int reach;
                if ((reach = Creature.magnitude(this.focusX - this.posX, this.focusY - this.posY)) > 60) {
                    startX = this.posX * 1000 + (reach - 50) * MathUtil.cos(heading);
                    startY = this.posY * 1000 + (reach - 50) * MathUtil.sin(heading);
                }
                // Spikes are 18 pixels apart along the heading, and the first is one step past the
                // start. Example: a reach of 100 puts the start 50 pixels out and the spikes at
                // 68, 86, 104, 122, 140 and 158.
                int gapX = 18 * MathUtil.cos(heading);
                int gapY = 18 * MathUtil.sin(heading);
                Particle firstSpike = new Particle();
                firstSpike.limit = 0;
                firstSpike.x = startX + gapX;
                firstSpike.y = startY + gapY;
                firstSpike.frameNo = MathUtil.randomBelow(5);
                // Direction 2 draws every spike with transform 2.
                if (this.direction == 2) {
                    firstSpike.mode = 2;
                }
                this.particles.add(firstSpike);
                for (int i = 1; i < 6; i++) {
                    Particle spike = new Particle();
                    // limit = i / 2 staggers the spikes: they appear in pairs on frames 0, 0, 1,
                    // 1, 2, 2 (the first has limit 0). Render keeps each one for duration - 3
                    // frames after it appears.
                    spike.limit = i / 2;
                    Particle previous = (Particle) this.particles.get(i - 1);
                    spike.x = previous.x + gapX;
                    if (heading > 1575 && heading <= 3375) {
                        spike.y = previous.y + gapY;
                    } else {
                        spike.y = previous.y + gapY;
                    }
                    spike.mode = 0;
                    spike.frameNo = MathUtil.randomBelow(5);
                    if (this.direction == 2) {
                        spike.mode = 2;
                    }
                    this.particles.add(spike);
                }
                break;
            }
            case 49: {
                // Projectile with a puff trail, a muzzle sprite at the start and an impact sprite
                // at focus once the flight frames are over.
                this.sprite = new MapImage(23, 12, 12);
                this.sprite2 = new MapImage(24, 38, 38);
                this.stepSize = 12;
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                computeStep(dx, dy, null);
                // originX and originY mark the muzzle sprite: the caster's position 10 pixels
                // lower (5 for direction 1), then 20 pixels toward the facing side. Render shows
                // sprite2 there for the first 6 frames.
                this.originX = this.posX;
                this.originY = this.posY;
                this.originY += 10;
                if (this.direction == 1) {
                    this.originY -= 5;
                }
                switch (this.direction) {
                    case 0:
                        this.originY += 20;
                        break;
                    case 1:
                        this.originY -= 20;
                        break;
                    case 2:
                        this.originX -= 20;
                        break;
                    case 3:
                        this.originX += 20;
                        break;
                    default:
                        break;
                }
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                break;
            }
            case 50: {
                this.stepSize = 5;
                // A target within 15 pixels gets a 2-pixel push instead of 5.
                if (this.caster != null && this.target != null && Creature.distance(this.caster.posX, this.caster.posY, this.target.posX, this.target.posY) < 15) {
                    this.stepSize = 2;
                }
                // originX/originY hold the caster's push-back offset
                switch (this.direction) {
                    case 0:
                        this.posY += this.stepSize;
                        // spriteIndex here is used as the anchor argument and frameIndex as the
                        // transform in render.
                        this.originY = this.stepSize;
                        this.spriteIndex = 17;
                        this.frameIndex = 5;
                        break;
                    case 1:
                        this.posY -= this.stepSize;
                        this.originY = -this.stepSize;
                        this.spriteIndex = 33;
                        this.frameIndex = 6;
                        break;
                    case 2:
                        this.posX -= this.stepSize;
                        this.originX = -this.stepSize;
                        this.spriteIndex = 10;
                        this.frameIndex = 2;
                        break;
                    case 3:
                        this.posX += this.stepSize;
                        this.originX = this.stepSize;
                        this.spriteIndex = 6;
                        this.frameIndex = 0;
                        break;
                    default:
                        break;
                }
                // The variant picks one of five sheets; any other value uses the first.
                switch (this.variant) {
                    case 0:
                        this.sprite = new MapImage(106, 50, 25);
                        break;
                    case 1:
                        this.sprite = new MapImage(107, 50, 25);
                        break;
                    case 2:
                        this.sprite = new MapImage(108, 50, 25);
                        break;
                    case 3:
                        this.sprite = new MapImage(109, 50, 25);
                        break;
                    case 4:
                        this.sprite = new MapImage(110, 50, 25);
                        break;
                    default:
                        this.sprite = new MapImage(106, 50, 25);
                        break;
                }
                this.duration = 8;
                break;
            }
            case 51:
                // Starts 7 pixels lower, and nudge(10) then moves it 20 pixels toward the facing
                // side. The beam itself is set up on frame 8 in update.
                this.sprite = new MapImage(21, 48, 48);
                this.sprite2 = new MapImage(59, 32, 32);
                this.duration = 16;
                this.posY += 7;
                this.nudge(10);
                break;
            case 52:
            case 54:
                // Sprite at the target's feet that follows it in update, with puffs where it was
                // when it moves.
                this.sprite = new MapImage(83, 27, 32);
                this.sprite2 = new MapImage(68, 17, 23);
                this.duration = 15;
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY;
                }
                break;
            case 53:
            case 78:
                // One mark per target found, at its feet plus liftOffset. Render draws a pillar on
                // each mark that grows in and shrinks out, with sprite2 under it for the first
                // frames.
                if (type == 53) {
                    this.sprite = new MapImage(85, 19, 45);
                } else if (type == 78) {
                    this.sprite = new MapImage(117, 19, 45);
                }
                this.sprite2 = new MapImage(53, 62, 64);
                this.duration = 20;
                for (int i = 0; i < this.targets.size(); i++) {
                    Particle mark = new Particle();
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdKind(order.id, order.kind)) != null) {
                        mark.x = hit.posX;
                        mark.y = hit.posY + hit.liftOffset;
                        this.particles.add(mark);
                    }
                }
                break;
            case 55:
                // Damage falls on frame 5 of 12, while update scatters streaks around the target.
                this.sprite = new MapImage(51, 70, 70);
                this.duration = 12;
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                this.hitFrame = 5;
                break;
            case 56:
                // Variant 10 uses its own sheet. Render draws only variants 10 and 11, so other
                // variants show nothing.
                if (this.variant == 10) {
                    this.sprite = new MapImage(29, 40, 31);
                } else {
                    this.sprite = new MapImage(22, 21, 34);
                }
                this.posY = this.caster.posY;
                this.duration = 6;
                this.noDamage = true;
                break;
            case 57:
                // Debris burst around the effect point in thousandths. spawnDebris also fills the
                // twelve colours that render reads by index.
                this.noDamage = true;
                this.originX = this.posX * 1000;
                this.originY = this.posY * 1000;
                this.spawnDebris();
                break;
            case 58:
                // A column drawn from the scene top down to the caster's feet plus liftOffset,
                // with drops falling through it.
                this.noDamage = true;
                this.posY = this.caster.posY + this.caster.liftOffset;
                this.sprite = new MapImage(65, 42, 27);
                this.sprite2 = new MapImage(94, 30, 14);
                this.duration = 8;
                break;
            case 60:
                Sound.soundId = 16;
                // One mark per target found. Update queues two effects at each mark on frame 0,
                // and render has no case for this type.
                for (int i = 0; i < this.targets.size(); i++) {
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdAndKind(order.id, order.kind)) != null) {
                        Particle mark = new Particle();
                        mark.x = hit.posX;
                        mark.y = hit.posY + hit.liftOffset;
                        this.particles.add(mark);
                    }
                }
                this.duration = 20;
                break;
            case 61:
            case 77:
                // Both types drop one vertical bolt onto each target; the sheets differ.
                if (type == 61) {
                    this.sprite = new MapImage(71, 31, 31);
                    this.sprite2 = new MapImage(5, 7, 7);
                    this.sprite3 = new MapImage(92, 16, 16);
                } else if (type == 77) {
                    this.sprite = new MapImage(114, 31, 31);
                    this.sprite2 = new MapImage(116, 7, 7);
                    this.sprite3 = new MapImage(115, 16, 16);
                }
                this.stepSize = 22;
                this.stepX = this.stepSize;
                for (int i = 0; i < this.targets.size(); i++) {
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdAndKind(order.id, order.kind)) != null) {
                        int hitY = hit.posY;
                        Particle bolt = new Particle();
                        // the bolt falls from the top of the scene onto the target
                        this.posX = hit.posX;
                        this.posY = Screen.sceneLayer.y;
                        // fall is the pixel drop from the scene top to the target's feet. duration
                        // is fall / stepSize frames (at least 1), and dirY is the fall per frame
                        // in thousandths. Example: a fall of 220 at stepSize 22 gives duration 10
                        // and dirY 22000, so render lowers the bolt 22 pixels per frame.
                        int fall = MathUtil.abs(this.posY - hitY);
                        this.duration = fall / this.stepSize;
                        if (this.duration == 0) {
                            this.duration = 1;
                        }
                        this.dirY = fall * 1000 / this.duration;
                        bolt.y = this.posY;
                        bolt.x = this.posX;
                        bolt.dx = 0;
                        bolt.dy = this.dirY;
                        // age records the frame on which this bolt lands.
                        bolt.age = this.duration;
                        // mode picks which of two bolt frames render draws.
                        bolt.mode = MathUtil.randomBelow(2);
                        bolt.children = new ObjectList();
                        // Three to seven sparks hang above the bolt and fall with it. About one in
                        // six draws from sprite3 (mode 1); the rest use a random sprite2 frame.
                        int sparkCount = MathUtil.randomRange(3, 7);
                        for (int k = 0; k < sparkCount; k++) {
                            Particle spark = new Particle();
                            spark.x = bolt.x + MathUtil.randomOffset(20);
                            spark.y = bolt.y - 10 - MathUtil.randomBelow(35);
                            spark.mode = 0;
                            if (MathUtil.randomBelow(6) == 0) {
                                spark.mode = 1;
                            } else {
                                spark.frameNo = MathUtil.randomBelow(4);
                            }
                            bolt.children.add(spark);
                        }
                        this.particles.add(bolt);
                    }
                }
                break;
            case 62:
                // Volley of pellets. Update fires them every third frame, and damage lands on
                // frame 10 during the volley.
                this.posY += 5;
                this.duration = 20;
                this.hitFrame = 10;
                this.sprite = new MapImage(47, 15, 15);
                this.stepSize = 22;
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                break;
            case 63:
                // Stream of shots that update fires one per tick while the target exists; damage
                // lands on frame 10.
                this.posY += 8;
                this.sprite = new MapImage(74, 21, 17);
                if (this.target != null) {
                    this.focusX = this.target.posX;
                    this.focusY = this.target.posY - this.target.halfHeight / 2;
                }
                this.duration = 20;
                this.hitFrame = 10;
                this.stepSize = 16;
                break;
            case 64:
                // One pillar mark per target found, drawn like type 53.
                this.sprite = new MapImage(95, 25, 45);
                this.sprite2 = new MapImage(53, 62, 64);
                this.duration = 20;
                for (int i = 0; i < this.targets.size(); i++) {
                    Particle mark = new Particle();
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdKind(order.id, order.kind)) != null) {
                        mark.x = hit.posX;
                        mark.y = hit.posY + hit.liftOffset;
                        this.particles.add(mark);
                    }
                }
                break;
            case 65:
            case 73:
                // No shots are made here. Update fires one per living target, every fourth frame,
                // until the orders run out.
                this.posY += 8;
                if (type == 65) {
                    this.sprite = new MapImage(97, 12, 12);
                    this.sprite2 = new MapImage(31, 12, 13);
                } else if (type == 73) {
                    this.sprite = new MapImage(48, 14, 11);
                    this.sprite2 = new MapImage(38, 9, 9);
                }
                this.stepSize = 20;
                this.duration = 40;
                break;
            case 66:
                // Turns the caster to facing 1. On its first tick, update passes each order on as
                // a queued type-10 skill and ends the effect.
                this.caster.facing = 1;
                this.duration = 2;
                this.noDamage = true;
                break;
            case 67: {
                // This type keeps noDamage false even for the local player's own cast, because it
                // clears the flag after the check above.
                this.noDamage = false;
                this.sprite = new MapImage(21, 48, 48);
                this.sprite2 = new MapImage(6, 8, 8);
                this.originX = this.posX;
                this.originY = this.posY;
                this.stepSize = 18;
                int dx;
                int dy;
                if (this.target != null) {
                    dx = this.target.posX - this.posX;
                    dy = this.target.posY - this.target.halfHeight / 2 - this.posY;
                } else {
                    dx = this.focusX - this.posX;
                    dy = this.focusY - this.posY;
                }
                computeStep(dx, dy, null);
                break;
            }
            case 68:
                // Because noDamage is set and hitFrame is not -1, dealDamage is never called for
                // this type; it is only a marker that follows the target.
                this.hitFrame = 20;
                this.noDamage = true;
                if (this.variant == 0) {
                    this.sprite = new MapImage(111, 32, 30);
                    this.duration = 6;
                    break;
                }
                if (this.variant == 1) {
                    this.sprite = new MapImage(112, 28, 15);
                    this.duration = 8;
                }
                break;
            case 69:
                // A rising puff; update ends it at frame 16.
                this.duration = 16;
                this.noDamage = true;
                this.sprite = new MapImage(9, 14, 15);
                this.stepX = MathUtil.randomOffset(2);
                this.stepY = -2;
                // In the attack form the puff starts a random height up to halfHeight / 2 above
                // the caster's chest.
                this.posY -= MathUtil.randomBelow(this.caster.halfHeight / 2);
                break;
            case 70:
                this.noDamage = true;
                this.originX = this.posX * 1000;
                this.originY = this.posY * 1000;
                // Variants of 28 and above are reduced by 28 before spawnDebrisSmall reads them as
                // a palette choice.
                if (this.variant >= 28) {
                    this.variant -= 28;
                }
                this.spawnDebrisSmall();
                break;
            case 71:
            case 75:
                // Type 71 adds sprite2 under the caster and under each mark for the first frames;
                // 75 draws only the marks.
                if (type == 71) {
                    this.sprite = new MapImage(36, 37, 40);
                    this.sprite2 = new MapImage(53, 62, 64);
                } else {
                    this.sprite = new MapImage(61, 50, 50);
                }
                this.duration = 16;
                for (int i = 0; i < this.targets.size(); i++) {
                    Particle mark = new Particle();
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdKind(order.id, order.kind)) != null) {
                        mark.x = hit.posX;
                        mark.y = hit.posY + hit.liftOffset;
                        this.particles.add(mark);
                    }
                }
                break;
            case 72:
            case 74:
                // Each bolt is a StatBlock: first and second hold its position, sixth and seventh
                // its per-frame move, third the step count and fifth the direction slot. Update
                // counts steps taken in fourth.
                this.stepSize = 14;
                if (type == 72) {
                    this.sprite = new MapImage(45, 14, 11);
                    this.sprite2 = new MapImage(37, 50, 24);
                } else if (type == 74) {
                    this.sprite = new MapImage(63, 46, 50);
                }
                for (int i = 0; i < this.targets.size(); i++) {
                    AttackOrder order;
                    Creature hit;
                    if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdKind(order.id, order.kind)) != null) {
                        int dx = hit.posX - this.posX;
                        int dy = hit.posY - hit.halfHeight / 2 - this.posY;
                        StatBlock bolt = new StatBlock();
                        int moveY = dy;
                        int moveX = dx;
                        if (moveY == 0) {
                            moveY = 1;
                        }
                        if (moveX == 0) {
                            moveX = 1;
                        }
                        int steps;
                        // This is the same split as computeStep, done inline. Example: dx 100 and
                        // dy 0 at stepSize 14 give moveY 1, a magnitude of about 100, 7 steps and
                        // a move of 14 and 0, so 7 steps cover 98 of the 100 pixels.
                        if ((steps = Creature.magnitude(moveX, moveY) / this.stepSize) == 0) {
                            steps = 1;
                        }
                        int stepMoveX = moveX / steps;
                        int stepMoveY = moveY / steps;
                        if (MathUtil.abs(stepMoveX) > MathUtil.abs(moveX)) {
                            stepMoveX = moveX;
                        }
                        if (MathUtil.abs(stepMoveY) > MathUtil.abs(moveY)) {
                            stepMoveY = moveY;
                        }
                        // Focus is left on the last target found.
                        this.focusX = hit.posX;
                        this.focusY = hit.posY - hit.halfHeight / 2;
                        bolt.sixth = stepMoveX;
                        bolt.seventh = stepMoveY;
                        bolt.third = steps;
                        bolt.first = this.posX;
                        bolt.second = this.posY;
                        bolt.fifth = this.angleToIndex(MathUtil.angleOf(dx, dy));
                        this.particles.add(bolt);
                    }
                }
                this.duration = 10;
                break;
            case 76:
                // Sixteen shots fan out at 22.5-degree steps (i * 225 / 10 gives 0, 22, 45, 67 and
                // so on) at 8 pixels a tick in thousandths. Update removes them on tiles -1 or 1
                // or when off screen.
                this.layer = -1;
                this.sprite2 = new MapImage(113, 88, 60);
                this.sprite = new MapImage(81, 17, 10);
                this.duration = 20;
                this.hitFrame = 13;
                this.stepSize = 8;
                for (int i = 0; i < 16; i++) {
                    Particle shot = new Particle();
                    shot.x = this.posX * 1000;
                    shot.y = this.posY * 1000;
                    shot.dx = MathUtil.cos(i * 225 / 10) * this.stepSize;
                    shot.dy = MathUtil.sin(i * 225 / 10) * this.stepSize;
                    shot.age = 0;
                    this.particles.add(shot);
                }
                break;
            case 79:
                // On frame 0, update relays each order as a type-12 skill from the primary target,
                // and the effect ends after one frame.
                this.duration = 1;
                this.noDamage = true;
                break;
            case 82: {
                // The chain aims at a point 30 pixels beyond the target. origin is taken before
                // nudge(0) shifts the start 10 pixels toward the facing side, and the chain starts
                // from the shifted point.
                int heading = MathUtil.angleOf(this.focusX - this.posX, this.focusY - this.posY);
                int reach = MathUtil.abs(Creature.distance(this.posX, this.posY, this.focusX, this.focusY)) + 30;
                this.originX = this.posX + MathUtil.cos(heading) * reach / 1000;
                this.originY = this.posY + MathUtil.sin(heading) * reach / 1000;
                this.duration = 10;
                this.hitFrame = 7;
                this.nudge(0);
                this.spawnChain(this.posX, this.posY, this.originX, this.originY, true);
                break;
            }
            default:
                break;
        }
        // without a hit frame the server results are applied right away
        if (!this.noDamage && this.caster != null && this.caster.kind != 1) {
            for (int i = 0; i < this.targets.size(); i++) {
                AttackOrder order;
                if ((order = (AttackOrder) this.targets.get(i)) == null) {
                    this.targets.remove(order);
                    i--;
                } else {
                    Creature hit;
                    if ((hit = Creature.findByIdAndKind(order.id, order.kind)) == null) {
                        this.targets.remove(order);
                        i--;
                    } else if (hit.state != 4) {
                        hit.health = order.remaining;
                        if (hit.health <= 0 && hit != GameWorld.player) {
                            hit.stopMoving();
                            hit.state = 4;
                            if (hit instanceof Monster2) {
                                ((Monster2) hit).stateTime = Game.currentTime;
                            }
                            GameWorld.queueEffect(11, hit.posX, hit.posY);
                        }
                    }
                    // The list is checked for emptiness after each non-null order; an emptied list
                    // finishes and removes the effect.
                    if (this.targets.size() == 0) {
                        this.finished = true;
                        this.removed = true;
                    }
                }
            }
        }
    }

    /**
     * Builds an ambient or status effect at a fixed point, not tied to attack orders. lifespan is
     * compared against Game.currentTime minus spawnTime; type 85 multiplies it by 1000 first.
     */
    public SkillEffect(int type, int px, int py, int lifespan, short srcId, byte srcKind) {
        // The point constructor leaves hitFrame at 0 and targets null. deactivate calls dealDamage
        // only when hitFrame is -1, so ending a point effect never reads the orders.
        this.effectType = type;
        this.posX = px;
        this.posY = py;
        this.lifespan = lifespan;
        this.spawnTime = Game.currentTime;
        switch (type) {
            // Sparkle burst with a random palette row, lasting 4 to 6 frames. Update clears and
            // respawns the shards with the same stepSize and spread until lifespan has passed.
            case 29:
                this.noDamage = true;
                this.paletteIndex = MathUtil.randomBelow(2);
                this.originX = px * 1000;
                this.originY = py * 1000;
                this.duration = MathUtil.randomRange(4, 6);
                this.stepSize = 5;
                this.spreadX = 10;
                this.spreadY = 20;
                this.spawnShards(this.stepSize, this.spreadX, this.spreadY);
                return;
            case 69:
                // Rising puff at a fixed point, with a small random sideways drift.
                this.duration = 16;
                this.noDamage = true;
                this.sprite = new MapImage(9, 14, 15);
                this.stepX = MathUtil.randomOffset(2);
                this.stepY = -2;
                return;
            case 80:
                this.duration = 16;
                this.noDamage = true;
                // Follows a kind-1 creature found by srcId; srcKind is not used for this type.
                // Update holds the sprite 70 pixels above that creature for ten frames, then
                // freezes it and finally sets its state to 4 and its health to 0.
                this.sprite = new MapImage(16, 23, 32);
                this.target = Creature.findByIdAndKind(srcId, (byte) 1);
                if (this.target == null) {
                    return;
                }
                break;
            case 81:
                this.duration = 30;
                this.noDamage = true;
                // initRing sets the ring sprites, sixteen shots and a duration of 25.
                this.initRing();
                return;
            // Homing sparkle aimed back at the spawn point: focus is the given point, the start is
            // moved away by randomOffset(24, 48) on each axis, and the first heading is a random
            // axis direction.
            case 83: {
                this.noDamage = true;
                this.duration = 60;
                int pick;
                if ((pick = MathUtil.randomBelow(3)) == 0) {
                    this.sprite = new MapImage(103, 12, 12);
                } else if (pick == 1) {
                    this.sprite = new MapImage(104, 12, 12);
                } else if (pick == 2) {
                    this.sprite = new MapImage(23, 12, 12);
                }
                this.focusX = this.posX;
                this.focusY = this.posY;
                this.posX += MathUtil.randomOffset(24, 48);
                this.posY += MathUtil.randomOffset(24, 48);
                switch (MathUtil.randomBelow(4)) {
                    case 0:
                        this.angle = 0;
                        break;
                    case 1:
                        this.angle = 180;
                        break;
                    case 2:
                        this.angle = 90;
                        break;
                    case 3:
                        this.angle = 270;
                        break;
                    default:
                        break;
                }
                this.speed = 6144;
                this.stepX = 0;
                this.stepY = 0;
                this.moveTicks = 0;
                this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                return;
            }
            case 84:
                // Like 29 but slower. The first burst uses a minimum speed of 1, and the bursts
                // respawned in update use stepSize 2.
                this.noDamage = true;
                this.paletteIndex = MathUtil.randomBelow(2);
                this.originX = px * 1000;
                this.originY = py * 1000;
                this.duration = MathUtil.randomRange(6, 8);
                this.stepSize = 2;
                this.spreadX = 10;
                this.spreadY = 20;
                this.spawnShards(1, this.spreadX, this.spreadY);
                return;
            case 85:
                this.lifespan = lifespan * 1000;
                this.noDamage = true;
                // Flames need a visible creature. When none is found, or it is hidden, the effect
                // ends at once through deactivate, which deals no damage because hitFrame stays 0.
                this.target = Creature.findByIdAndKind(srcId, srcKind);
                if (this.target != null && !this.target.hidden) {
                    this.paletteIndex = MathUtil.randomBelow(2);
                    this.originX = px;
                    this.originY = py;
                    this.duration = 5;
                    return;
                }
                this.deactivate();
                return;
            case 86:
                // srcKind is used here as the number of bolts, not as a creature kind.
                this.sprite = new MapImage(30, 20, 18);
                this.sprite2 = new MapImage(31, 12, 14);
                this.sprite3 = new MapImage(40, 23, 33);
                this.noDamage = true;
                // Each bolt gets its own random speed of 5 to 10 and aims at a random point in an
                // area 5/4 of the screen size, starting 20 pixels into the scene. posX, posY and
                // duration end up with the values of the last bolt.
                for (int i = 0; i < srcKind; i++) {
                    this.stepSize = MathUtil.randomRange(5, 10);
                    this.stepX = this.stepSize;
                    Particle bolt = this.spawnParticle(Screen.sceneLayer.x + 20 + MathUtil.randomBelow(Game.screenWidth * 5 / 4), Screen.sceneLayer.y + 20 + MathUtil.randomBelow(Game.screenHeight * 5 / 4));
                    this.particles.add(bolt);
                }
                return;
            case 87:
                // A sprite that follows a visible creature until lifespan passes; the effect ends
                // at once if the creature is missing or hidden.
                this.sprite = new MapImage(11, 24, 19);
                this.target = Creature.findByIdAndKind(srcId, srcKind);
                if (this.target != null && !this.target.hidden) {
                    this.noDamage = true;
                    this.duration = 10;
                    break;
                }
                this.deactivate();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the current frame for this type from the state that update left. Positions are pixels
     * unless the type keeps thousandths, which are divided by 1000 here. An exception while
     * drawing is printed and ends the effect through deactivate.
     */
    @Override
    public final void render(ScaledGraphics g) {
        try {
            if (this.removed) {
                return;
            }
            switch (this.effectType) {
                case 0:
                case 1:
                case 80:
                    if (this.sprite == null) {
                        return;
                    }
                    // The sheet advances one frame every two ticks and wraps at its frame count.
                    this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                    return;
                case 6:
                    // Drawn only on even global frames, so the triangles flash on and off.
                    if (Game.frameCounter % 2 == 0) {
                        for (int i = 0; i < this.waveCoords.length; i++) {
                            g.setColor(this.colors[i / 2]);
                            // colors[i / 2] gives both triangles of a pair one colour; every
                            // corner and the origin are thousandths.
                            g.fillTriangle(this.originX / 1000, this.originY / 1000, this.waveCoords[i][0] / 1000, this.waveCoords[i][1] / 1000, this.waveCoords[i][2] / 1000, this.waveCoords[i][3] / 1000);
                        }
                        return;
                    }
                    return;
                case 10:
                case 82:
                    // flicker: skip some frames
                    if (this.frame % 5 >= 2 && this.frame % 5 != 3) {
                        return;
                    }
                    // Each chain segment is drawn as three offset lines in one colour and a centre
                    // line in another, which makes a thick bolt. The lines are drawn one pixel
                    // above and below centre.
                    for (int i = 1; i < this.particles.size(); i++) {
                        Particle from = (Particle) this.particles.get(i - 1);
                        Particle to = (Particle) this.particles.get(i);
                        g.setColor(-985352);
                        g.drawLine(from.x / 1000, from.y / 1000 - 1, to.x / 1000, to.y / 1000 - 1);
                        g.drawLine(from.x / 1000, from.y / 1000 + 1, to.x / 1000, to.y / 1000 + 1);
                        g.drawLine(from.x / 1000, from.y / 1000 + 2, to.x / 1000, to.y / 1000 + 2);
                        g.setColor(-5708810);
                        g.drawLine(from.x / 1000, from.y / 1000, to.x / 1000, to.y / 1000);
                    }
                    // A branch line is skipped when either end has x == -1, the marker spawnChain
                    // appends after each run of twigs, so separate branches are never joined.
                    for (int i = 1; i < this.trail.size(); i++) {
                        Particle from = (Particle) this.trail.get(i - 1);
                        Particle to;
                        if ((to = (Particle) this.trail.get(i)).x != -1 && from.x != -1) {
                            g.setColor(-985352);
                            g.drawLine(from.x / 1000, from.y / 1000, to.x / 1000, to.y / 1000);
                            g.drawLine(from.x / 1000, from.y / 1000 + 1, to.x / 1000, to.y / 1000 + 1);
                        }
                    }
                    return;
                case 11:
                case 86:
                    if (this.sprite == null) {
                        return;
                    }
                    // Trail sparks step one sprite2 frame every two ticks of age. Each bolt is
                    // drawn only until its landing frame, at y + dy * frame / 1000.
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle spark = (Particle) this.trail.get(i);
                        this.sprite2.drawFrame(spark.age / 2, spark.x, spark.y, 0, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle bolt = (Particle) this.particles.get(i);
                        if (this.frame < bolt.age) {
                            this.sprite3.drawFrame(MathUtil.randomBelow(2), bolt.x - 10, bolt.y + bolt.dy * this.frame / 1000 - 13, 0, 3, g);
                            this.sprite.drawFrame(bolt.phase / 2 % this.sprite.frameCount, bolt.x, bolt.y + bolt.dy * this.frame / 1000, 0, 3, g);
                        }
                    }
                    return;
                case 12: {
                    int shown;
                    // Only the first part of the chain is drawn at first, so the bolt grows: shown
                    // = (nodes / duration + 2) * frame, capped at the node count. Example: 10
                    // nodes and duration 20 give 2 * frame, so frame 3 draws 6 nodes, which is 5
                    // segments.
                    if ((shown = (this.particles.size() / this.duration + 2) * this.frame) > this.particles.size()) {
                        shown = this.particles.size();
                    }
                    for (int i = 1; i < shown; i++) {
                        Particle from = (Particle) this.particles.get(i - 1);
                        Particle to = (Particle) this.particles.get(i);
                        g.setColor(0);
                        // The side lines drop out in the last frame, and the outer one in the last
                        // two frames.
                        if (this.frame <= this.duration - 1) {
                            g.drawLine(from.x / 1000 - this.spreadX, from.y / 1000 - this.spreadY, to.x / 1000 - this.spreadX, to.y / 1000 - this.spreadY);
                            g.drawLine(from.x / 1000 + this.spreadX, from.y / 1000 + this.spreadY, to.x / 1000 + this.spreadX, to.y / 1000 + this.spreadY);
                        }
                        if (this.frame <= this.duration - 2) {
                            g.drawLine(from.x / 1000 + 2 * this.spreadX, from.y / 1000 + 2 * this.spreadY, to.x / 1000 + 2 * this.spreadX, to.y / 1000 + 2 * this.spreadY);
                        }
                        g.setColor(-12636649);
                        g.drawLine(from.x / 1000, from.y / 1000, to.x / 1000, to.y / 1000);
                    }
                    // Branches grow by the same rule and are drawn only until two frames before
                    // the end.
                    if (this.frame <= this.duration - 2) {
                        int branchShown;
                        if ((branchShown = (this.trail.size() / this.duration + 2) * this.frame) > this.trail.size()) {
                            branchShown = this.trail.size();
                        }
                        for (int i = 1; i < branchShown; i++) {
                            Particle from = (Particle) this.trail.get(i - 1);
                            Particle to;
                            if ((to = (Particle) this.trail.get(i)).x != -1 && from.x != -1) {
                                g.setColor(0);
                                g.drawLine(from.x / 1000, from.y / 1000, to.x / 1000, to.y / 1000);
                                g.drawLine(from.x / 1000 + this.spreadX, from.y / 1000 + this.spreadY, to.x / 1000 + this.spreadX, to.y / 1000 + this.spreadY);
                            }
                        }
                        return;
                    }
                    return;
                }
                case 14:
                case 81:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        // An age of 0 means the shot is still flying. An age above 0 plays the
                        // impact animation, rising 1 pixel per tick.
                        if ((shot = (Particle) this.particles.get(i)).age == 0) {
                            this.sprite.drawFrame(this.frame % this.sprite.frameCount, shot.x / 1000, shot.y / 1000, 0, 3, g);
                        } else if (shot.age > 0) {
                            this.sprite2.drawFrame((shot.age - 1) / 2 % this.sprite2.frameCount, shot.x / 1000, shot.y / 1000 - 4 - shot.age, 0, 3, g);
                        }
                    }
                    return;
                case 20:
                    if (this.sprite == null) {
                        return;
                    }
                    // Drops are drawn from the newest back. Mode 0 is a falling streak of two
                    // lines; mode 1 is the splash frame indexed by age, raised by half of dy.
                    for (int i = this.particles.size() - 1; i >= 0; i--) {
                        Particle drop;
                        if ((drop = (Particle) this.particles.get(i)) != null) {
                            if (drop.mode == 0) {
                                g.setColor(-5324012);
                                g.drawLine(drop.x, drop.y, drop.x + 6, drop.y + 8);
                                g.drawLine(drop.x, drop.y, drop.x + 5, drop.y + 8);
                            } else if (drop.mode == 1) {
                                this.sprite.drawFrameAt(drop.age, drop.x, drop.y - drop.dy / 2, 0, g);
                            }
                        }
                    }
                    return;
                case 21:
                    if (this.sprite == null) {
                        return;
                    }
                    // Both sheets use frame / 2 % 3 as their frame, not their own frame counts.
                    this.sprite.drawFrame(this.frame / 2 % 3, this.posX, this.posY, 0, 3, g);
                    this.sprite2.drawFrame(this.frame / 2 % 3, this.posX, this.posY, 0, 3, g);
                    return;
                case 22:
                case 31:
                    if (this.sprite == null) {
                        return;
                    }
                    // Type 31 draws its puff trail with frameIndex as the transform. The
                    // projectile itself is hidden once frame reaches duration, while the puffs
                    // finish.
                    if (this.effectType == 31) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle puff = (Particle) this.particles.get(i);
                            this.sprite2.drawFrame(puff.age / 2 % this.sprite2.frameCount, puff.x, puff.y, this.frameIndex, 3, g);
                        }
                    }
                    if (this.frame < this.duration) {
                        this.drawFrame(g, this.sprite, this.spriteIndex, this.posX, this.posY, false);
                        return;
                    }
                    return;
                case 23:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot = (Particle) this.particles.get(i);
                        this.drawFrame(g, this.sprite, this.spriteIndex, shot.x, shot.y, false);
                    }
                    return;
                case 25:
                    if (this.sprite == null) {
                        return;
                    }
                    // The puffs use frameIndex, set from the direction of travel, as their
                    // transform, and their age picks the sheet frame.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        this.sprite2.drawFrame(puff.age % this.sprite2.frameCount, puff.x, puff.y, this.frameIndex, 3, g);
                    }
                    if (this.effectType == 25 && this.frame < this.duration) {
                        this.drawFrame(g, this.sprite, this.spriteIndex, this.posX, this.posY, false);
                        return;
                    }
                    return;
                case 26:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff;
                        // Puffs are drawn while younger than 7 ticks, the age at which update
                        // removes them. The impact sprite2 plays at focus for frames duration to
                        // duration + 5.
                        if ((puff = (Particle) this.particles.get(i)).age < 7) {
                            this.sprite.drawFrame(puff.age / 2 % this.sprite.frameCount, puff.x, puff.y, 0, 3, g);
                        }
                    }
                    if (this.frame >= this.duration && this.frame <= this.duration + 5) {
                        this.sprite2.drawFrame((this.frame - this.duration) / 2 % this.sprite2.frameCount, this.focusX, this.focusY - 5, 0, 3, g);
                        return;
                    }
                    return;
                case 27:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle ghost;
                        // Ghosts are drawn for the three ticks they live, one sheet frame per
                        // tick.
                        if ((ghost = (Particle) this.particles.get(i)).age < 3) {
                            this.sprite.drawFrame(ghost.age % this.sprite.frameCount, ghost.x, ghost.y, 0, 3, g);
                        }
                    }
                    return;
                case 28:
                    if (this.sprite == null) {
                        return;
                    }
                    // Drawn a sprite height above posY with anchor 17.
                    this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY - this.sprite.height, 0, 17, g);
                    return;
                case 29:
                case 84:
                    for (int i = this.particles.size() - 1; i >= 0; i--) {
                        Shard shard;
                        if ((shard = (Shard) this.particles.get(i)) != null) {
                            int color = 0;
                            // A shard whose pair has no colour entry is drawn with colour 0.
                            if (i / 2 < this.colors.length) {
                                color = this.colors[i / 2];
                            }
                            g.setColor(color);
                            g.drawLine(shard.x1 / 1000, shard.y1 / 1000, shard.x2 / 1000, shard.y2 / 1000);
                            if (shard.thick) {
                                g.drawLine(shard.x1 / 1000 + 1, shard.y1 / 1000, shard.x2 / 1000 + 1, shard.y2 / 1000);
                            }
                        }
                    }
                    return;
                case 30:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spike;
                        if ((spike = (Particle) this.particles.get(i)) != null) {
                            // Spikes hold frame 3 from age 4 on; update removes them at age 5.
                            if (spike.age < 4) {
                                this.sprite.drawFrame(spike.age % this.sprite.frameCount, spike.x / 1000, spike.y / 1000, 0, 3, g);
                            } else {
                                this.sprite.drawFrame(3, spike.x / 1000, spike.y / 1000, 0, 3, g);
                            }
                        }
                    }
                    return;
                case 34:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle slash = (Particle) this.particles.get(i);
                        int transform = 0;
                        // A slash moving toward smaller x is drawn with transform 2. The hit
                        // sprite on the target shows on two of every three ages.
                        if (slash.dx < 0) {
                            transform = 2;
                        }
                        this.sprite.drawFrame(slash.age % this.sprite.frameCount, slash.x, slash.y, transform, 3, g);
                        if (slash.age % 3 != 2 && this.target != null) {
                            this.sprite2.drawFrame(slash.age % this.sprite2.frameCount, this.target.posX, this.target.posY - this.target.halfHeight / 2, 0, 3, g);
                        }
                    }
                    return;
                case 40:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle orb;
                        if ((orb = (Particle) this.particles.get(i)) != null) {
                            int drawX = (orb.x + orb.dx) / 1000;
                            int drawY = (orb.y + orb.dy) / 1000;
                            // Orbs switch between sprite and sprite3 every 2 frames, at the orb's
                            // direction slot.
                            if (this.frame / 2 % 2 == 0) {
                                this.drawFrame(g, this.sprite, orb.frameNo, drawX, drawY, false);
                            } else {
                                this.drawFrame(g, this.sprite3, orb.frameNo, drawX, drawY, false);
                            }
                        }
                    }
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle spark = (Particle) this.trail.get(i);
                        this.sprite2.drawFrame(this.frame % this.sprite2.frameCount, spark.x / 1000, spark.y / 1000, 0, 3, g);
                    }
                    return;
                case 41:
                case 83:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle point = (Particle) this.particles.get(i);
                        this.sprite.drawFrame(point.age % this.sprite.frameCount, point.x, point.y, 0, 3, g);
                    }
                    return;
                case 42:
                    this.sprite.drawFrame(this.frame / 4 % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                    // In the first half of the duration the sprite is drawn with flickering spark
                    // lines. In the second half sprite2 rises 2 pixels a frame from 50 pixels
                    // above the caster. Example: duration 23 gives a half of 11, and frame 15
                    // draws sprite2 at posY - 50 - 8.
                    if (this.frame < this.duration / 2) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle spark = (Particle) this.particles.get(i);
                            g.setColor(-1);
                            if (spark.frameNo == 1) {
                                g.setColor(-7309104);
                            }
                            if (spark.limit == 1) {
                                g.drawLine(this.posX + spark.x, this.posY + spark.y, this.posX + spark.x, this.posY + spark.y - spark.length);
                            }
                            if (spark.frameNo == 2) {
                                g.setColor(-7309104);
                                g.drawLine(this.posX + spark.x + 1, this.posY + spark.y, this.posX + spark.x + 1, this.posY + spark.y - spark.length);
                            }
                        }
                        return;
                    }
                    this.sprite2.drawFrame(0, this.posX, this.posY - 50 - (this.frame - this.duration / 2 << 1), 0, 3, g);
                    return;
                case 43:
                    this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY - 10, 0, 3, g);
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spark = (Particle) this.particles.get(i);
                        g.setColor(-1);
                        if (spark.frameNo == 1) {
                            g.setColor(-7309104);
                        }
                        if (spark.limit == 1) {
                            g.drawLine(this.posX + spark.x, this.posY + spark.y, this.posX + spark.x, this.posY + spark.y - spark.length);
                        }
                        if (spark.frameNo == 2) {
                            g.setColor(-7309104);
                            g.drawLine(this.posX + spark.x + 1, this.posY + spark.y, this.posX + spark.x + 1, this.posY + spark.y - spark.length);
                        }
                    }
                    return;
                case 46:
                    if (this.sprite == null) {
                        return;
                    }
                    // The first 3 frames show the opening sprite at the target centre; only after
                    // that is sprite2 drawn at the feet.
                    if (this.frame < 3) {
                        if (this.target != null) {
                            this.sprite.drawFrame(this.frame % this.sprite.frameCount, this.focusX, this.focusY - this.target.halfHeight / 2, 0, 3, g);
                            return;
                        }
                        return;
                    }
                    // sprite2 gets a random transform of 0 or 2 each frame, so it flips while it
                    // plays.
                    this.sprite2.drawFrame(this.frame / 2 % this.sprite2.frameCount, this.focusX, this.focusY + 5, MathUtil.randomBelow(2) == 0 ? 0 : 2, 33, g);
                    return;
                case 47:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spike = (Particle) this.particles.get(i);
                        // A spike shows from its limit frame until duration - 3 + limit, so later
                        // spikes also vanish later. Example: with duration 20 the first pair shows
                        // on frames 0 to 17 and the last pair on frames 2 to 19.
                        if (this.frame >= spike.limit && this.frame <= this.duration - 3 + spike.limit) {
                            this.sprite.drawFrame(spike.frameNo, spike.x / 1000, spike.y / 1000, spike.mode, 33, g);
                            this.sprite2.drawFrame((this.frame / 3 + spike.limit) % this.sprite2.frameCount, spike.x / 1000, spike.y / 1000 + 4, spike.mode, 33, g);
                        }
                    }
                    return;
                case 49:
                    if (this.sprite == null) {
                        return;
                    }
                    // The muzzle sprite plays at origin for the first 6 frames while the puffs
                    // trail the projectile.
                    if (this.frame < 6) {
                        this.sprite2.drawFrame(this.frame / 2, this.originX, this.originY, 0, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        this.sprite.drawFrame(puff.age % this.sprite.frameCount, puff.x, puff.y, 0, 3, g);
                    }
                    if (this.frame >= this.duration && this.frame < this.duration + 6) {
                        this.sprite2.drawFrame((this.frame - this.duration) / 2, this.focusX, this.focusY, 0, 3, g);
                        return;
                    }
                    return;
                case 50:
                    // Only the first 3 frames draw, with frameIndex as the transform and
                    // spriteIndex as the anchor.
                    if (this.frame < 3) {
                        this.sprite.drawFrame(this.frame % this.sprite.frameCount, this.posX, this.posY, this.frameIndex, this.spriteIndex, g);
                        return;
                    }
                    return;
                case 51:
                    if (this.sprite == null) {
                        return;
                    }
                    if (this.frame < this.duration) {
                        this.sprite.drawFrame(this.frame % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                        // After frame 8 the beam is drawn as duration - frame pairs of lines (at
                        // least one). Line k is offset k pixels along the 0/1 axis that update
                        // chose, on both sides, so the beam narrows to a single line at the end;
                        // the last pair takes the second colour. Example: duration 16 at frame 10
                        // draws pairs for k = 0 to 5.
                        if (this.frame > 8) {
                            int rays;
                            if ((rays = this.duration - this.frame) < 1) {
                                rays = 1;
                            }
                            for (int k = 0; k < rays; k++) {
                                if (k == rays - 1) {
                                    g.setColor(-65536);
                                } else {
                                    g.setColor(-1);
                                }
                                g.drawLine(this.posX + k * this.dirX, this.posY + k * this.dirY, this.originX + k * this.dirX, this.originY + k * this.dirY);
                                g.drawLine(this.posX - k * this.dirX, this.posY - k * this.dirY, this.originX - k * this.dirX, this.originY - k * this.dirY);
                            }
                        }
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle burst;
                        if ((burst = (Particle) this.particles.get(i)) != null) {
                            this.sprite2.drawFrame(burst.age % this.sprite2.frameCount, burst.x, burst.y, 0, 3, g);
                        }
                    }
                    return;
                case 52:
                case 54:
                    if (this.sprite == null) {
                        return;
                    }
                    // The sprite gets a random transform each frame, and the puffs left where the
                    // target moved step every two ticks.
                    this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.focusX, this.focusY, MathUtil.randomBelow(2) == 0 ? 0 : 2, 33, g);
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        this.sprite2.drawFrame(puff.age / 2 % this.sprite2.frameCount, puff.x, puff.y, 0, 3, g);
                    }
                    return;
                case 53:
                case 64:
                case 78:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle mark = (Particle) this.particles.get(i);
                        if (this.frame <= this.duration) {
                            int parts = 3;
                            int visible;
                            // For most of the effect, parts 3 and visible 2 show the full height
                            // (3/3). In the last five frames parts becomes 5 and visible shrinks
                            // with the frames left. Example: with duration 20, frame 18 shows 3/5
                            // of the sprite and frame 20 shows 1/5.
                            if (this.frame > this.duration - 5) {
                                visible = this.duration - this.frame;
                                parts = 5;
                            } else {
                                visible = 2;
                            }
                            // draw only the upper part of the pillar while it grows or fades
                            g.drawRegion(this.sprite.bitmap, 0, 0, this.sprite.width, this.sprite.height / parts * (visible + 1), 0, mark.x, mark.y, 33);
                            if (this.frame < 3) {
                                this.sprite2.drawFrame(this.frame, mark.x, mark.y + 10, 0, 33, g);
                            }
                        }
                    }
                    return;
                case 55:
                    if (this.sprite == null) {
                        return;
                    }
                    // The opening sprite plays for 6 frames at the target centre, while the
                    // streaks keep drawing as long as update has any.
                    if (this.frame < 6) {
                        this.sprite.drawFrame(this.frame / 2, this.focusX, this.focusY, 0, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        if (i < this.particles.size()) {
                            Shard streak = (Shard) this.particles.get(i);
                            // Streak coordinates are plain pixels. colorIndex 1 selects the second
                            // colour, and thick streaks add a line in a third colour offset to (x
                            // + 1, y - 1).
                            g.setColor(-7);
                            if (streak.colorIndex == 1) {
                                g.setColor(-462656);
                            }
                            g.drawLine(streak.x1, streak.y1, streak.x2, streak.y2);
                            if (streak.thick) {
                                g.setColor(-466864);
                                g.drawLine(streak.x1 + 1, streak.y1 - 1, streak.x2 + 1, streak.y2 - 1);
                            }
                        }
                    }
                    return;
                case 56:
                    // Only variants 10 and 11 draw: 10 steps its sheet every two frames and 11
                    // every frame.
                    if (this.variant == 10) {
                        this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY + 5, 0, 33, g);
                        return;
                    }
                    if (this.variant == 11) {
                        this.sprite.drawFrame(this.frame % this.sprite.frameCount, this.posX, this.posY + 5, 0, 33, g);
                        return;
                    }
                    return;
                case 57:
                case 70:
                    for (int i = this.particles.size() - 1; i >= 0; i--) {
                        Shard shard;
                        if ((shard = (Shard) this.particles.get(i)) != null) {
                            // colors[i] gives each of the twelve debris shards the colour chosen
                            // for it by spawnDebris or spawnDebrisSmall.
                            g.setColor(this.colors[i]);
                            g.drawLine(shard.x1 / 1000, shard.y1 / 1000, shard.x2 / 1000, shard.y2 / 1000);
                            if (shard.thick) {
                                g.drawLine(shard.x1 / 1000 + 1, shard.y1 / 1000 + 1, shard.x2 / 1000 + 1, shard.y2 / 1000);
                            }
                        }
                    }
                    return;
                case 58:
                    // On frames 0 and 1 the column grows down from the scene top by half its full
                    // height each frame. On frames 2 to 7 it keeps full height and narrows by 3
                    // pixels on each side every two frames. Example: frame 4 starts the wide fill
                    // at posX - 6 and makes it 12 pixels wide.
                    if (this.frame < 2) {
                        g.setColor(-1);
                        g.fillRect(this.posX - 9, Screen.sceneLayer.y, 18, (this.posY - Screen.sceneLayer.y) / 2 * (this.frame + 1));
                        g.setColor(-7309104);
                        g.fillRect(this.posX - 10, Screen.sceneLayer.y, 2, (this.posY - Screen.sceneLayer.y) / 2 * (this.frame + 1));
                        g.fillRect(this.posX + 9, Screen.sceneLayer.y, 2, (this.posY - Screen.sceneLayer.y) / 2 * (this.frame + 1));
                    } else if (this.frame < 8) {
                        g.setColor(-1);
                        g.fillRect(this.posX - 9 + (this.frame - 2) / 2 * 3, Screen.sceneLayer.y, 18 - (this.frame - 2) / 2 * 6, this.posY - Screen.sceneLayer.y);
                        g.setColor(-7309104);
                        g.fillRect(this.posX - 10 + (this.frame - 2) / 2 * 3, Screen.sceneLayer.y, 2, this.posY - Screen.sceneLayer.y);
                        g.fillRect(this.posX + 9 - (this.frame - 2) / 2 * 3, Screen.sceneLayer.y, 2, this.posY - Screen.sceneLayer.y);
                    }
                    // The ground sprite runs frames 3, 3, 3, 4, 4, 4, 5, 5, 5 over ticks 2 to 10.
                    if (this.frame > 1 && this.frame < 11) {
                        this.sprite.drawFrame(3 + (this.frame - 2) / 3, this.posX, this.posY + 5, 0, 33, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle drop = (Particle) this.particles.get(i);
                        // Drops switch to the second frame from frame 8 onward.
                        this.sprite2.drawFrame(this.frame < 8 ? 0 : 1, drop.x, drop.y + 4, 0, 33, g);
                    }
                    return;
                case 59:
                    if (this.sprite == null) {
                        return;
                    }
                    // Before duration the projectile flies; after it, the impact plays at focus.
                    if (this.frame < this.duration) {
                        this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                        return;
                    }
                    this.sprite2.drawFrame((this.frame - this.duration) / 2 % this.sprite2.frameCount, this.focusX, this.focusY, 0, 3, g);
                    return;
                case 61:
                case 77:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle bolt = (Particle) this.particles.get(i);
                        // Bolts and their sparks are drawn only until the landing frame. The
                        // sparks use the bolt's dy, so they fall together with it.
                        if (this.frame < bolt.age) {
                            for (int k = 0; k < bolt.children.size(); k++) {
                                Particle spark;
                                if ((spark = (Particle) bolt.children.get(k)).mode == 1) {
                                    this.sprite3.drawFrame(0, spark.x, spark.y + bolt.dy * this.frame / 1000, 0, 3, g);
                                } else {
                                    this.sprite2.drawFrame(spark.frameNo, spark.x, spark.y + bolt.dy * this.frame / 1000, 0, 3, g);
                                }
                            }
                            this.sprite.drawFrame(bolt.mode, bolt.x, bolt.y + bolt.dy * this.frame / 1000, 0, 3, g);
                        }
                    }
                    return;
                case 62:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        // A shot is drawn only once its age is above 0, at the direction slot
                        // stored in frameNo.
                        if ((shot = (Particle) this.particles.get(i)).age > 0) {
                            this.drawFrame(g, this.sprite, shot.frameNo, shot.x, shot.y, false);
                        }
                    }
                    return;
                case 63:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        if ((shot = (Particle) this.particles.get(i)).age > 0) {
                            this.drawFrame(g, this.sprite, shot.frameNo, shot.x, shot.y, false);
                        }
                    }
                    return;
                case 65:
                case 73:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle puff = (Particle) this.trail.get(i);
                        this.sprite2.drawFrame(puff.age / 2 % this.sprite2.frameCount, puff.x, puff.y, this.frameIndex, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        if ((shot = (Particle) this.particles.get(i)).age > 0) {
                            this.drawFrame(g, this.sprite, shot.frameNo, shot.x, shot.y, false);
                        }
                    }
                    return;
                case 67:
                    if (this.sprite == null) {
                        return;
                    }
                    // sprite stays at the start point stepping every two frames, while sprite2
                    // travels with the effect until duration.
                    this.sprite.drawFrame(this.frame / 2, this.originX, this.originY, 0, 3, g);
                    if (this.frame < this.duration) {
                        this.sprite2.drawFrame(this.frame % this.sprite2.frameCount, this.posX, this.posY, 0, 3, g);
                        return;
                    }
                    return;
                case 68:
                    // Variant 0 steps its sheet every frame, and the other variants every two
                    // frames.
                    if (this.frame < this.duration) {
                        if (this.variant == 0) {
                            this.sprite.drawFrame(this.frame, this.posX, this.posY, 0, 3, g);
                            return;
                        }
                        this.sprite.drawFrame(this.frame / 2, this.posX, this.posY, 0, 3, g);
                        return;
                    }
                    return;
                case 69:
                    this.sprite.drawFrame(this.frame / 4 % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                    return;
                case 71:
                    if (this.frame < 6) {
                        // sprite2 plays under the caster and under each mark for the first 6
                        // frames.
                        this.sprite2.drawFrame(this.frame / 2, this.posX, this.posY + this.caster.halfHeight / 2, 0, 33, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle mark = (Particle) this.particles.get(i);
                        if (this.frame <= this.duration) {
                            int cell;
                            // The cell opens over frames 0 to 2, closes over the last two frames,
                            // and is random in between, so the pillar flickers.
                            if (this.frame < 3) {
                                cell = this.frame;
                            } else if (this.frame > this.duration - 3) {
                                cell = this.duration - this.frame;
                            } else {
                                cell = MathUtil.randomRange(2, 4);
                            }
                            this.sprite.drawFrame(cell, mark.x, mark.y, 0, 33, g);
                            if (this.frame < 6) {
                                this.sprite2.drawFrame(this.frame / 2, mark.x, mark.y + 10, 0, 33, g);
                            }
                        }
                    }
                    return;
                case 72:
                    if (this.sprite == null) {
                        return;
                    }
                    // sprite2 plays at the caster until duration; each bolt is drawn at its
                    // StatBlock position and direction slot.
                    if (this.frame < this.duration) {
                        this.sprite2.drawFrame(this.frame / 2 % this.sprite2.frameCount, this.posX, this.posY, 0, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        StatBlock bolt = (StatBlock) this.particles.get(i);
                        this.drawFrame(g, this.sprite, bolt.fifth, bolt.first, bolt.second, false);
                    }
                    return;
                case 74:
                    if (this.sprite == null) {
                        return;
                    }
                    // The same sheet plays at the caster until duration and on every bolt, with
                    // frameIndex (0 for this type) as the transform.
                    if (this.frame < this.duration) {
                        this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY + this.caster.halfHeight / 2, 0, 33, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        StatBlock bolt = (StatBlock) this.particles.get(i);
                        this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, bolt.first, bolt.second, this.frameIndex, 33, g);
                    }
                    return;
                case 75:
                    if (this.sprite == null) {
                        return;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle mark = (Particle) this.particles.get(i);
                        if (this.frame <= this.duration) {
                            int cell;
                            // Like type 71 at half speed: the opening and closing run over five
                            // frames, and the cell is halved.
                            if (this.frame < 5) {
                                cell = this.frame / 2;
                            } else if (this.frame > this.duration - 5) {
                                cell = (this.duration - this.frame) / 2;
                            } else {
                                cell = MathUtil.randomRange(2, 4);
                            }
                            this.sprite.drawFrame(cell, mark.x, mark.y, 0, 33, g);
                        }
                    }
                    return;
                case 76:
                    if (this.sprite == null) {
                        return;
                    }
                    // Each shot is drawn with a random frame and a random jitter each tick, so the
                    // ring sparkles.
                    if (this.frame < 6) {
                        this.sprite2.drawFrame(this.frame / 2 % this.sprite2.frameCount, this.posX, this.posY, 0, 3, g);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot = (Particle) this.particles.get(i);
                        this.sprite.drawFrame(MathUtil.randomBelow(3), shot.x / 1000 + MathUtil.randomOffset(5), shot.y / 1000 + MathUtil.randomOffset(5), 0, 3, g);
                    }
                    return;
                case 85:
                    // Flames are hidden while the target is hidden or vanished.
                    if (this.target != null && !this.target.hidden && !this.target.vanished) {
                        for (int i = this.particles.size() - 1; i >= 0; i--) {
                            Shard flame;
                            if ((flame = (Shard) this.particles.get(i)) != null) {
                                // Flame colours come from the palette row chosen at build time,
                                // indexed by each flame's colorIndex; coordinates are plain
                                // pixels.
                                g.setColor(palette[this.paletteIndex][flame.colorIndex]);
                                g.drawLine(flame.x1, flame.y1, flame.x2, flame.y2);
                                if (flame.thick) {
                                    g.drawLine(flame.x1 + 1, flame.y1, flame.x2 + 1, flame.y2);
                                }
                            }
                        }
                        return;
                    }
                    return;
                case 87:
                    // The sprite follows the position that update copies from the creature each
                    // tick.
                    this.sprite.drawFrame(this.frame / 2 % this.sprite.frameCount, this.posX, this.posY, 0, 3, g);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.deactivate();
        }
    }

    /**
     * Advances one tick. frame is incremented first, so an attack effect that starts at -1 sees
     * frame 0. Then the target centre is recorded, damage is applied on hitFrame unless noDamage
     * is set, and the type's logic runs before Animation2.update. Most types end through
     * deactivate once their frame and particle lists say they are done; an exception is printed
     * and ends the effect the same way.
     */
    @Override
    public final void update() {
        if (this.removed) {
            return;
        }
        this.frame++;
        try {
            if (this.target != null) {
                this.lastTargetX = this.target.posX;
                this.lastTargetY = this.target.posY - this.target.halfHeight / 2;
            }
            // A hitFrame of -1 cannot match here because frame is at least 0; those effects are
            // damaged in deactivate instead.
            if (this.frame == this.hitFrame && !this.noDamage) {
                this.dealDamage();
            }
            // allLanded starts true, and any case that still has a moving or playing particle
            // clears it. Types 11, 14, 61, 77, 81 and 86 end when it stays true.
            boolean allLanded = true;
            switch (this.effectType) {
                case 0: {
                    if (this.target == null) {
                        this.deactivate();
                        break;
                    }
                    int dx = this.target.posX - this.posX;
                    int dy = this.target.posY - (this.target.halfHeight >> 1) - this.posY;
                    this.moveTicks++;
                    // The shot ends within 16 pixels of the target on both axes, or after more
                    // than duration ticks of moving. deactivate then deals the damage, because
                    // hitFrame is -1 for this type.
                    if (MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16 || this.moveTicks > this.duration) {
                        this.deactivate();
                        break;
                    }
                    int heading;
                    // turn at most 15 degrees per frame toward the target
                    if (Math.abs((heading = MathUtil.angleOf(dx, dy)) - this.angle) < 90 || dx * dx + dy * dy > 4096) {
                        // Turning happens only while the heading is within 90 degrees of the angle
                        // or the target is more than 64 pixels away (4096 is 64 squared). The sign
                        // test takes the shorter way round: angle 350 and heading 10 differ by
                        // -340, which is below -180, so the angle rises by 15 to 5 after
                        // normalizing.
                        if (Math.abs(heading - this.angle) < 15) {
                            this.angle = heading;
                        } else if (heading - this.angle >= 0 && heading - this.angle < 180 || heading - this.angle < -180) {
                            this.angle = MathUtil.normalizeAngle(this.angle + 15);
                        } else {
                            this.angle = MathUtil.normalizeAngle(this.angle - 15);
                        }
                    }
                    // speed goes from 4096 to 6144 to 8192 and then stays there.
                    if (this.speed < 8192) {
                        this.speed += 2048;
                    }
                    this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                    this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                    // The pixel gap is added before the shift, so a far target pulls a little
                    // harder. >> 10 rounds toward negative infinity. Example: dx 100 and dirX 4000
                    // give 4100 >> 10 = 4.
                    this.posX += (dx + this.dirX) >> 10;
                    this.posY += (dy + this.dirY) >> 10;
                    break;
                }
                case 1:
                case 22:
                case 38:
                    // The shot keeps flying while it is more than 8 pixels from focus and frame is
                    // before duration. When either ends, the type's impact effect is queued and
                    // the effect is deactivated.
                    if (Creature.distance(this.posX, this.posY, this.focusX, this.focusY) > 8 && this.frame < this.duration) {
                        break;
                    }
                    if (this.effectType == 22) {
                        if (this.target != null) {
                            GameWorld.queueEffect(7, this.focusX, this.focusY + this.target.halfHeight / 4);
                        }
                    } else if (this.effectType == 38) {
                        GameWorld.queueEffect(2, this.focusX, this.focusY);
                    }
                    this.deactivate();
                    break;
                case 6:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 10:
                case 82:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 11:
                case 86:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle bolt = (Particle) this.particles.get(i);
                        // On its landing frame a bolt queues three impact effects at its landed y.
                        // Before that it moves dx along x, and with a 1 in 2 chance leaves a spark
                        // where it just was.
                        if (this.frame == bolt.age) {
                            if (this.effectType == 11) {
                                Sound.soundId = 103;
                            }
                            GameWorld.queueEffect(0, bolt.x, bolt.y + bolt.dy * this.frame / 1000 - 5);
                            GameWorld.queueEffect(9, bolt.x, bolt.y + bolt.dy * this.frame / 1000 + 5);
                            GameWorld.queueEffect(26, bolt.x, bolt.y + bolt.dy * this.frame / 1000 + 10);
                        } else if (this.frame < bolt.age) {
                            bolt.x += bolt.dx;
                            allLanded = false;
                            if (MathUtil.randomBelow(2) == 0) {
                                Particle spark = new Particle();
                                spark.x = bolt.x - bolt.dx;
                                spark.y = bolt.y + bolt.dy * (this.frame - 1) / 1000;
                                this.trail.add(spark);
                            }
                        }
                    }
                    // Sparks are removed once their age reaches 8, when age / 2 first exceeds 3.
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle spark = (Particle) this.trail.get(i);
                        spark.age++;
                        if (spark.age / 2 > 3) {
                            this.trail.remove(spark);
                            i--;
                        }
                    }
                    if (allLanded) {
                        this.deactivate();
                    }
                    break;
                case 12:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 14:
                case 81:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        // A flying shot (age 0) moves each tick until duration, when it turns into
                        // an impact (age 1). Type 14 runs the tile and view test from its first
                        // frame; type 81 only after frame 6.
                        if ((shot = (Particle) this.particles.get(i)).age == 0) {
                            allLanded = false;
                            if (this.frame >= this.duration) {
                                shot.age = 1;
                            } else {
                                shot.x += shot.dx;
                                shot.y += shot.dy;
                                int tile;
                                if ((this.effectType == 14 || this.frame > 6) && ((tile = Game.map.tileAt(shot.x / 1000, shot.y / 1000)) == -1
                                        || tile == 1 || !Creature.inView(shot.x / 1000, shot.y / 1000, this.sprite.width, this.sprite.height))) {
                                    shot.age = 1;
                                }
                            }
                        } else if (shot.age > 0) {
                            shot.age++;
                            // An impact lasts until (age - 1) / 2 reaches sprite2's frame count;
                            // age is set to -1 before the shot is removed.
                            if ((shot.age - 1) / 2 >= this.sprite2.frameCount) {
                                shot.age = -1;
                                this.particles.remove(shot);
                            }
                            allLanded = false;
                        }
                    }
                    // The effect ends only when no shot is flying or playing and frame has reached
                    // hitFrame, so type 14 still reaches its damage frame 18.
                    if (allLanded && this.frame >= this.hitFrame) {
                        this.deactivate();
                    }
                    break;
                case 20:
                    if (this.frame < this.duration) {
                        // With effects reduced, drops spawn only on even global frames and in
                        // smaller batches.
                        if (!Game.effectsDisabled || Game.frameCounter % 2 == 0) {
                            this.originY = Screen.sceneLayer.y - MathUtil.randomRange(10, 20);
                            for (int i = 0; i < this.targets.size(); i++) {
                                AttackOrder order;
                                Creature hit;
                                if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdAndKind(order.id, order.kind)) != null) {
                                    // Each spawning frame makes one to four drops per target, or
                                    // one to three with effects reduced.
                                    int count = MathUtil.randomRange(1, 4);
                                    if (Game.effectsDisabled) {
                                        count = MathUtil.randomRange(1, 3);
                                    }
                                    for (int k = 0; k < count; k++) {
                                        this.stepSize = MathUtil.randomRange(14, 18);
                                        Particle drop = new Particle();
                                        // A drop starts 70 pixels to the side of its target,
                                        // scattered a little, and aims at a scattered point near
                                        // the target's feet.
                                        drop.x = hit.posX - 70 + MathUtil.randomOffset(15);
                                        drop.y = this.originY;
                                        int dx = hit.posX - drop.x + MathUtil.randomOffset(30);
                                        int dy;
                                        // When the fall would take more than 8 steps, stepSize
                                        // becomes dy / 8, so every drop lands in about 8 frames.
                                        // Example: dy 200 at stepSize 16 is 12 steps, so stepSize
                                        // becomes 25.
                                        if ((dy = hit.posY - drop.y + 8 + MathUtil.randomOffset(10)) / this.stepSize > 8) {
                                            this.stepSize = dy / 8;
                                        }
                                        // computeStep also resets focus to the primary target's
                                        // centre on every drop.
                                        StatBlock step = this.computeStep(dx, dy, new StatBlock());
                                        drop.dx = step.sixth;
                                        drop.dy = step.seventh;
                                        drop.limit = step.third;
                                        drop.age = 0;
                                        this.particles.add(drop);
                                    }
                                }
                            }
                        }
                    } else if (this.particles.size() == 0) {
                        // After duration no new drops spawn, and the effect ends once the last
                        // splash is gone.
                        this.deactivate();
                    }
                    // A falling drop (mode 0) switches to the 2-tick splash (mode 1) when its age
                    // reaches limit, with a 1 in 4 chance of effect 24 unless effects are reduced.
                    // Dead drops are removed in a second pass, so the first loop's indexes stay
                    // valid.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle drop;
                        if ((drop = (Particle) this.particles.get(i)).mode == 0) {
                            drop.update();
                            if (drop.age >= drop.limit) {
                                drop.mode = 1;
                                drop.age = 0;
                                if (!Game.effectsDisabled && MathUtil.randomBelow(4) == 0) {
                                    GameWorld.queueEffect(24, drop.x, drop.y);
                                }
                            }
                        } else if (drop.mode == 1) {
                            drop.age++;
                            if (drop.age >= 2) {
                                drop.dead = true;
                            }
                        }
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle drop;
                        if ((drop = (Particle) this.particles.get(i)).dead) {
                            this.particles.remove(drop);
                            i--;
                        }
                    }
                    break;
                case 21:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 23:
                    // Pellets are removed when their age reaches the step count that computeStep
                    // gave them.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        (shot = (Particle) this.particles.get(i)).update();
                        if (shot.age >= shot.limit) {
                            this.particles.remove(shot);
                            i--;
                        }
                    }
                    // The effect ends with effect 12 at the target once the minimum frames have
                    // passed and every pellet has arrived.
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        if (this.target != null) {
                            GameWorld.queueEffect(12, this.focusX, this.focusY + this.target.halfHeight / 4);
                        }
                        this.deactivate();
                    }
                    // On frame 0 a flash, effect 13, is queued 20 pixels from the start toward the
                    // facing side.
                    if (this.frame == 0) {
                        int flashX = this.posX;
                        int flashY = this.posY;
                        switch (this.direction) {
                            case 0:
                                flashY += 20;
                                break;
                            case 1:
                                flashY -= 20;
                                break;
                            case 2:
                                flashX -= 20;
                                break;
                            case 3:
                                flashX += 20;
                                break;
                            default:
                                break;
                        }
                        GameWorld.queueEffect(13, flashX, flashY);
                    }
                    break;
                case 25:
                    // On the arrival frame two impact effects are queued at the target.
                    if (this.frame == this.duration && this.target != null) {
                        if (this.effectType == 25) {
                            GameWorld.queueEffect(10, this.focusX, this.focusY);
                            GameWorld.queueEffect(15, this.focusX, this.focusY + this.target.halfHeight / 4);
                        } else {
                            GameWorld.queueEffect(4, this.focusX, this.focusY);
                            GameWorld.queueEffect(14, this.focusX, this.focusY + this.target.halfHeight / 4);
                        }
                    }
                    // A puff is left at the current position on every frame of flight; puffs are
                    // removed once their age passes 3, and the effect ends when none are left.
                    if (this.frame < this.duration) {
                        Particle puff = new Particle();
                        puff.x = this.posX;
                        puff.y = this.posY;
                        this.particles.add(puff);
                    } else if (this.particles.size() == 0 && this.frame >= this.duration) {
                        this.deactivate();
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        puff.age++;
                        if (puff.age > 3) {
                            // The age is increased again after removal; the removed puff is not
                            // read afterwards.
                            this.particles.remove(puff);
                            puff.age++;
                            i--;
                        }
                    }
                    break;
                case 26:
                    // Puffs age out at 7 ticks, the same limit render draws them to.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        puff.age++;
                        if (puff.age >= 7) {
                            this.particles.remove(puff);
                            i--;
                        }
                    }
                    // Puffs are added up to and including frame duration. After that the effect
                    // waits for them and for frame duration + 5, the last impact frame that render
                    // draws.
                    if (this.frame <= this.duration) {
                        Particle puff = new Particle();
                        puff.x = this.posX;
                        puff.y = this.posY;
                        this.particles.add(puff);
                        break;
                    }
                    if (this.frame == this.duration + 1 && this.effectType == 26) {
                        Sound.soundId = 103;
                    }
                    if (this.particles.size() == 0 && this.frame > this.duration + 5) {
                        this.deactivate();
                    }
                    break;
                case 27:
                    // Ghost images of the dash live for three ticks.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle ghost = (Particle) this.particles.get(i);
                        ghost.age++;
                        if (ghost.age >= 3) {
                            this.particles.remove(ghost);
                            i--;
                        }
                    }
                    if (this.frame < this.duration) {
                        // Frame 0 moves the caster to the landing point at once; the ghosts that
                        // follow show the path.
                        if (this.frame == 0) {
                            GameWorld.queueEffect(6, this.posX, this.posY);
                            int curX = this.posX;
                            int destX = this.focusX;
                            int curY = this.posY;
                            int destY = this.focusY;
                            if (this.caster != null && this.caster == GameWorld.player) {
                                // send the dash path to the server in 4-pixel steps
                                int moveX = 0;
                                int moveY = 0;
                                // Example: from (100, 100) to (113, 92), distX is 13 and distY 8,
                                // the moves are +4 and -4, stepsX is 3 and stepsY 2. The longer
                                // axis gives 3 packets, (104, 96), (108, 92) and (112, 92),
                                // followed by the exact destination (113, 92).
                                int distX = MathUtil.abs(curX - destX);
                                int distY = MathUtil.abs(curY - destY);
                                if (distX >= 4) {
                                    if (curX > destX) {
                                        moveX = -4;
                                    } else {
                                        moveX = 4;
                                    }
                                }
                                if (distY >= 4) {
                                    if (curY > destY) {
                                        moveY = -4;
                                    } else {
                                        moveY = 4;
                                    }
                                }
                                int stepsX = distX / 4;
                                int stepsY = distY / 4;
                                int steps;
                                if (distX > distY) {
                                    steps = stepsX;
                                } else {
                                    steps = stepsY;
                                }
                                for (int s = 0; s < steps; s++) {
                                    if (s < stepsX) {
                                        curX += moveX;
                                    }
                                    if (s < stepsY) {
                                        curY += moveY;
                                    }
                                    // Coordinates are cast to short, so only values that fit in 16
                                    // bits are sent unchanged.
                                    PacketSender.getInstance().sendShortPair((short) curX, (short) curY);
                                }
                                PacketSender.getInstance().sendShortPair((short) destX, (short) destY);
                                // The local player's home, position, previous and anchor points
                                // all jump to the destination; other casters get only home and
                                // position.
                                this.caster.homeX = destX;
                                this.caster.homeY = destY;
                                this.caster.posX = destX;
                                this.caster.posY = destY;
                                this.caster.prevX = destX;
                                this.caster.prevY = destY;
                                this.caster.anchorX = destX;
                                this.caster.anchorY = destY;
                            } else {
                                this.caster.homeX = destX;
                                this.caster.homeY = destY;
                                this.caster.posX = destX;
                                this.caster.posY = destY;
                            }
                        }
                        Particle ghost = new Particle();
                        ghost.x = this.posX;
                        ghost.y = this.posY - 10;
                        this.particles.add(ghost);
                    } else if (this.caster != null) {
                        // When the dash ends, the caster is put in state 2 with its wait and
                        // action timers set, unless it is in state 3 or 4. It is made visible
                        // again on every tick after the dash.
                        if (this.frame == this.duration) {
                            if (this.caster.state != 4 && this.caster.state != 3) {
                                this.caster.state = 2;
                                this.caster.waitTicks = 6;
                                this.caster.actionTimer = 5;
                            }
                        } else if (this.frame == this.duration + 5 && this.caster.state == 2) {
                            this.frame = 0;
                            this.caster.state = 0;
                        }
                        if (this.caster.vanished) {
                            this.caster.vanished = false;
                        }
                        // Once the last ghost has faded the effect ends, and the caster's blocked
                        // flag is set from whether its landing tile has value 2.
                        if (this.particles.size() == 0) {
                            if (this.caster.state == 2) {
                                this.frame = 0;
                                this.caster.state = 0;
                            }
                            this.deactivate();
                            if (Game.map.tileAt(this.caster.posX, this.caster.posY) == 2) {
                                this.caster.blocked = true;
                            } else {
                                this.caster.blocked = false;
                            }
                        }
                    }
                    // Effect 5 marks the hit on the target at the dash's midpoint frame.
                    if (this.frame == this.hitFrame && this.target != null) {
                        GameWorld.queueEffect(5, this.target.posX, this.target.posY - this.target.halfHeight / 2);
                    }
                    break;
                case 28:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    // On frame 0, effect 9 is queued at the target, plus effect 1 when its tile is
                    // blocked.
                    if (this.frame == 0) {
                        GameWorld.queueEffect(9, this.focusX, this.focusY);
                        if (GameWorld.isTileBlocked(this.focusX, this.focusY)) {
                            GameWorld.queueEffect(1, this.focusX, this.focusY);
                        }
                    }
                    break;
                case 29:
                case 84:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Shard shard;
                        (shard = (Shard) this.particles.get(i)).step();
                    }
                    if (this.frame >= this.duration) {
                        // A burst ends at duration. If lifespan has not yet passed since
                        // spawnTime, the shards are cleared and a new burst with a fresh 4 to 6
                        // frame duration starts from frame 0.
                        if (Game.currentTime - this.spawnTime >= this.lifespan) {
                            this.deactivate();
                            break;
                        }
                        this.particles.clear();
                        this.duration = MathUtil.randomRange(4, 6);
                        this.frame = 0;
                        this.spawnShards(this.stepSize, this.spreadX, this.spreadY);
                    }
                    break;
                case 30:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spike;
                        // Spikes move while their age is below 5 and speed up by a fifth each
                        // tick. Example: dx 4000 becomes 4800, then 5760.
                        if ((spike = (Particle) this.particles.get(i)).age < 5) {
                            spike.update();
                            spike.dx += spike.dx / 5;
                            spike.dy += spike.dy / 5;
                        } else {
                            this.particles.remove(spike);
                            i--;
                        }
                    }
                    // An emptied ring is replaced by a new one until currentTime - spawnTime
                    // exceeds lifespan.
                    if (this.particles.size() == 0) {
                        if (Game.currentTime - this.spawnTime > this.lifespan) {
                            this.deactivate();
                            break;
                        }
                        this.spawnSpikes();
                    }
                    break;
                case 31:
                    // Puffs start from frame 2 and are placed one step behind the projectile.
                    if (this.frame < this.duration && this.frame > 1) {
                        Particle puff = new Particle();
                        puff.x = this.posX - this.stepX;
                        puff.y = this.posY - this.stepY;
                        this.particles.add(puff);
                    } else if (this.particles.size() == 0 && this.frame >= this.duration) {
                        this.deactivate();
                    }
                    if (this.frame == this.duration && this.target != null) {
                        GameWorld.queueEffect(12, this.focusX, this.focusY + this.target.halfHeight / 4);
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        puff.age++;
                        if (puff.age / 2 > 3) {
                            this.particles.remove(puff);
                            i--;
                        }
                    }
                    break;
                case 34:
                    // Each slash lives three ticks.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle slash;
                        (slash = (Particle) this.particles.get(i)).update();
                        if (slash.age >= 3) {
                            this.particles.remove(slash);
                            i--;
                        }
                    }
                    // Frame 3 adds a return slash that starts on the far side of the same target
                    // (offset 180).
                    if (this.frame == 3 && this.target != null) {
                        this.aimAt(180, this.target);
                    }
                    if (this.frame == 6) {
                        // move on to the next living target
                        if (this.targetIndex >= this.targets.size()) {
                            // With no orders left, the jump to 56 (duration - 1) runs the closing
                            // branch on this same tick. The effect then ends on a later tick once
                            // the slashes are gone.
                            this.frame = 56;
                        } else {
                            Creature next = null;
                            if (this.targetIndex < this.targets.size()) {
                                // Each living target found restarts the frame count at 0 and gets
                                // an opening slash; dead (state 4) or missing creatures are
                                // skipped.
                                this.frame = 0;
                                do {
                                    AttackOrder order;
                                    if ((next = Creature.findByIdKind((order = (AttackOrder) this.targets.get(this.targetIndex)).id, order.kind)) != null) {
                                        if (next.state == 4) {
                                            next = null;
                                        } else {
                                            this.target = next;
                                            if (this.target != null) {
                                                this.aimAt(0, this.target);
                                            }
                                        }
                                    }
                                    this.targetIndex++;
                                } while (next == null && this.targetIndex < this.targets.size());
                            }
                            if (this.targetIndex >= this.targets.size() && next == null) {
                                this.frame = 56;
                            }
                        }
                    }
                    // Closing step: the caster turns to the opposite facing, reappears, and enters
                    // state 2 with its timers set, unless it is in state 3 or 4.
                    if (this.frame == this.duration - 1 && this.caster != null) {
                        switch (this.caster.facing) {
                            case 0:
                                this.caster.facing = 1;
                                break;
                            case 1:
                                this.caster.facing = 0;
                                break;
                            case 2:
                                this.caster.facing = 3;
                                break;
                            case 3:
                                this.caster.facing = 2;
                                break;
                            default:
                                break;
                        }
                        if (this.caster.state != 4 && this.caster.state != 3) {
                            this.caster.state = 2;
                            this.caster.waitTicks = 6;
                            this.caster.actionTimer = 5;
                            this.caster.recoverTimer = 6;
                        }
                        this.caster.vanished = false;
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                        if (this.caster != null && this.caster.state == 2) {
                            this.frame = 0;
                            this.caster.state = 0;
                        }
                    }
                    break;
                case 40:
                    // After frame 4 the orbs stop following and pull in: every third frame halves
                    // their offsets, and after frame 7 they are removed and effect 6 is queued
                    // once at focus.
                    if (this.frame > 4) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle orb = (Particle) this.particles.get(i);
                            if (this.frame % 3 == 0) {
                                orb.dx /= 2;
                                orb.dy /= 2;
                            }
                            if (this.frame > 7) {
                                this.particles.clear();
                                GameWorld.queueEffect(6, this.focusX, this.focusY);
                            }
                        }
                    } else if (this.target != null && (this.focusX != this.target.posX || this.focusY != this.target.posY - this.target.halfHeight / 2) && this.target.state != 4) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle orb = (Particle) this.particles.get(i);
                            this.focusX = this.target.posX;
                            this.focusY = this.target.posY - this.target.halfHeight / 2;
                            orb.x = this.focusX * 1000;
                            orb.y = this.focusY * 1000;
                            orb.angle = MathUtil.normalizeAngle(orb.angle + 5);
                            orb.dx = MathUtil.sin(MathUtil.normalizeAngle(orb.angle)) * this.orbitRadius;
                            orb.dy = MathUtil.cos(MathUtil.normalizeAngle(orb.angle)) * this.orbitRadius;
                            orb.frameNo = this.angleToIndex(MathUtil.angleOf(-orb.dx, -orb.dy));
                        }
                    }
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle spark;
                        (spark = (Particle) this.trail.get(i)).update();
                        // After frame 16 the sparks are cleared and the effect ends; deactivate
                        // applies the damage because hitFrame is -1.
                        if (this.frame > 16) {
                            this.trail.clear();
                            this.deactivate();
                        }
                    }
                    break;
                case 41: {
                    if (this.target != null && this.frame < this.duration) {
                        int dx = this.target.posX - this.posX;
                        int dy = this.target.posY - (this.target.halfHeight >> 1) - this.posY;
                        this.moveTicks++;
                        if (MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16 || this.moveTicks > this.duration) {
                            // Arrival or timeout jumps frame to duration. The effect then ends
                            // when the trail points have aged out, after more than 4 ticks.
                            this.frame = this.duration;
                        } else {
                            int heading;
                            if (Math.abs((heading = MathUtil.angleOf(dx, dy)) - this.angle) < 90 || dx * dx + dy * dy > 4096) {
                                if (Math.abs(heading - this.angle) < 15) {
                                    this.angle = heading;
                                } else if (heading - this.angle >= 0 && heading - this.angle < 180 || heading - this.angle < -180) {
                                    this.angle = MathUtil.normalizeAngle(this.angle + 15);
                                } else {
                                    this.angle = MathUtil.normalizeAngle(this.angle - 15);
                                }
                            }
                            if (this.speed < 8192) {
                                // speed rises from 6144 to 9240 on the first tick and stays there,
                                // since it is then above 8192.
                                this.speed += 3096;
                            }
                            this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                            this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                            this.posX += (dx + this.dirX) >> 10;
                            this.posY += (dy + this.dirY) >> 10;
                            // A trail point is left at each new position, and render draws it by
                            // age.
                            Particle point = new Particle();
                            point.x = this.posX;
                            point.y = this.posY;
                            this.particles.add(point);
                        }
                    } else {
                        this.frame = this.duration;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle point = (Particle) this.particles.get(i);
                        point.age++;
                        if (point.age > 4) {
                            this.particles.remove(point);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    break;
                }
                case 42:
                    if (this.caster != null) {
                        this.posX = this.caster.posX;
                        this.posY = this.caster.posY;
                    }
                    if (this.frame == 0 && this.caster != null) {
                        // Type 43 is queued once, on the first frame, with the same order list
                        // object.
                        GameWorld.queueSkill(43, this.caster.id, this.caster.kind, this.targets);
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    // Effect 21 is queued at the caster at the halfway frame, when render switches
                    // to the rising sprite.
                    if (this.frame == this.duration / 2) {
                        GameWorld.queueEffect(21, this.posX, this.posY);
                    }
                    // Until half the duration, each spark line toggles its visibility with a 1 in
                    // 3 chance and picks a new colour when it turns on.
                    if (this.frame < this.duration / 2) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle spark = (Particle) this.particles.get(i);
                            if (MathUtil.randomBelow(3) == 0) {
                                if (spark.limit == 1) {
                                    spark.limit = 0;
                                } else {
                                    spark.limit = 1;
                                    spark.frameNo = MathUtil.randomBelow(4);
                                }
                            }
                        }
                    }
                    break;
                case 43:
                    if (this.caster != null) {
                        this.posX = this.caster.posX;
                        this.posY = this.caster.posY;
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    // The sparks flicker for the whole effect, unlike type 42, which stops them at
                    // half.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spark = (Particle) this.particles.get(i);
                        if (MathUtil.randomBelow(3) == 0) {
                            if (spark.limit == 1) {
                                spark.limit = 0;
                            } else {
                                spark.limit = 1;
                                spark.frameNo = MathUtil.randomBelow(4);
                            }
                        }
                    }
                    break;
                case 46:
                    if (this.target != null) {
                        // Effect 24 is dropped behind a target that moved more than 2 pixels, one
                        // time in three, before focus follows it.
                        if ((MathUtil.abs(this.focusX - this.target.posX) > 2 || MathUtil.abs(this.focusY - this.target.posY) > 2) && MathUtil.randomBelow(3) == 0) {
                            GameWorld.queueEffect(24, this.focusX, this.focusY - 5);
                        }
                        this.focusX = this.target.posX;
                        this.focusY = this.target.posY;
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 47:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle spike = (Particle) this.particles.get(i);
                        // Effect 26 is queued under each spike on the frame it appears.
                        if (this.frame == spike.limit) {
                            GameWorld.queueEffect(26, spike.x / 1000, spike.y / 1000 - 5);
                        }
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 49:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        puff.age++;
                        // Puffs live five ticks.
                        if (puff.age >= 5) {
                            this.particles.remove(puff);
                            i--;
                        }
                    }
                    if (this.frame < this.duration) {
                        Particle puff = new Particle();
                        puff.x = this.posX;
                        puff.y = this.posY;
                        this.particles.add(puff);
                        break;
                    }
                    // The effect ends after the impact sprite's six frames and the last puff.
                    if (this.particles.size() == 0 && this.frame >= this.duration + 6) {
                        this.deactivate();
                    }
                    break;
                case 50:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    // Frames 0 to 2 push the caster by the offset each tick, and frames 3 to 5
                    // pull it back by the same amount, so it ends where it started. Example:
                    // stepSize 5 while facing 3 moves it +15 in x, then back by 15.
                    if (this.caster != null) {
                        if (this.frame < 3) {
                            this.caster.posX += this.originX;
                            this.caster.posY += this.originY;
                            break;
                        }
                        if (this.frame < 6) {
                            this.caster.posX -= this.originX;
                            this.caster.posY -= this.originY;
                        }
                    }
                    break;
                case 51:
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    if (this.frame < this.duration) {
                        // Frame 8 sets up the beam: the caster faces the target, and the line axis
                        // and far end are fixed for the rest of the effect.
                        if (this.frame == 8) {
                            int facing = 2;
                            if (this.target != null && this.caster != null) {
                                this.caster.facing = directionBetween(this.caster, this.target);
                                facing = this.caster.facing;
                            }
                            // The line axis is perpendicular to the facing: facing 2 or 3 offsets
                            // the lines in y, and any other facing offsets them in x.
                            if (facing != 2 && facing != 3) {
                                this.dirY = 0;
                                this.dirX = 1;
                            } else {
                                this.dirY = 1;
                                this.dirX = 0;
                            }
                            if (this.target != null && this.caster != null) {
                                int heading = MathUtil.angleOf(this.target.posX - this.caster.posX, this.target.posY - this.caster.posY);
                                // Reach is the largest of 320, the screen height and the screen
                                // width, so the far end of the beam is at least a full screen
                                // dimension from the start.
                                int reach = 320;
                                if (320 < Game.screenHeight) {
                                    reach = Game.screenHeight;
                                }
                                if (reach < Game.screenWidth) {
                                    reach = Game.screenWidth;
                                }
                                this.originX = this.posX + MathUtil.cos(heading) * reach / 1000;
                                this.originY = this.posY + MathUtil.sin(heading) * reach / 1000;
                                this.focusX = this.target.posX;
                                this.focusY = this.target.posY - this.target.halfHeight / 2;
                            }
                        }
                        // After frame 8, a burst is added near the target on every third frame;
                        // each burst lives 4 ticks.
                        if (this.frame > 8 && this.frame % 3 == 2) {
                            Particle burst = new Particle();
                            burst.x = this.focusX + MathUtil.randomOffset(5);
                            burst.y = this.focusY + MathUtil.randomOffset(5);
                            this.particles.add(burst);
                        }
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle burst = (Particle) this.particles.get(i);
                        burst.age++;
                        if (burst.age >= 4) {
                            this.particles.remove(burst);
                            i--;
                        }
                    }
                    break;
                case 52:
                case 54:
                    if (this.effectType == 54) {
                        if (this.frame == 0) {
                            // On frame 0 a single effect is queued at the target; type 54 places
                            // it 10 pixels higher.
                            GameWorld.queueEffect(3, this.focusX, this.focusY - 10);
                        }
                    } else if (this.effectType == 52 && this.frame == 0) {
                        GameWorld.queueEffect(14, this.focusX, this.focusY);
                    }
                    if (this.frame < this.duration && this.target != null) {
                        // A puff is left behind, with a 1 in 3 chance, when the target has moved
                        // more than 2 pixels since the last tick.
                        if ((MathUtil.abs(this.focusX - this.target.posX) > 2 || MathUtil.abs(this.focusY - this.target.posY) > 2) && MathUtil.randomBelow(3) == 0) {
                            Particle puff = new Particle();
                            puff.x = this.focusX;
                            puff.y = this.focusY - 5;
                            this.particles.add(puff);
                        }
                        this.focusX = this.target.posX;
                        this.focusY = this.target.posY;
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle puff = (Particle) this.particles.get(i);
                        puff.age++;
                        if (puff.age / 2 >= 4) {
                            this.particles.remove(puff);
                            i--;
                        }
                    }
                    break;
                case 53:
                case 64:
                case 71:
                case 75:
                case 78:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle mark = (Particle) this.particles.get(i);
                        // On frame 0 each mark plays sound 103 and its ground effects: type 75
                        // gets effect 15 instead of 9, 64 adds 15 and 28, and 53 and 78 add 25.
                        if (this.frame == 0) {
                            Sound.soundId = 103;
                            if (this.effectType == 75) {
                                GameWorld.queueEffect(15, mark.x, mark.y);
                            } else {
                                GameWorld.queueEffect(9, mark.x, mark.y);
                            }
                            if (this.effectType == 64) {
                                GameWorld.queueEffect(15, mark.x, mark.y);
                                GameWorld.queueEffect(28, mark.x, mark.y - 2);
                            } else if (this.effectType == 53 || this.effectType == 78) {
                                GameWorld.queueEffect(25, mark.x, mark.y - 2);
                            }
                        }
                        mark.age++;
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 55: {
                    for (int i = 0; i < this.particles.size(); i++) {
                        Shard streak;
                        (streak = (Shard) this.particles.get(i)).step();
                        // Streaks are stepped each tick and removed once their tick count passes
                        // their life.
                        if (streak.tick > streak.life) {
                            this.particles.remove(streak);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration) {
                        if (this.particles.size() == 0) {
                            this.deactivate();
                        }
                        break;
                    }
                    // A living target re-centres the streaks on itself each tick and sets their
                    // scatter to halfHeight / 2; otherwise the last focus and a scatter of 20 are
                    // used.
                    int spread = 20;
                    if (this.target != null && this.target.state != 4) {
                        this.focusX = this.target.posX;
                        this.focusY = this.target.posY - this.target.halfHeight / 2;
                        spread = this.target.halfHeight / 2;
                    }
                    int count = MathUtil.randomRange(2, 4);
                    for (int k = 0; k < count; k++) {
                        int length = MathUtil.randomRange(10, 24);
                        int offset = MathUtil.randomOffset(15);
                        int streakSpeed = MathUtil.randomOffset(6, 12);
                        Shard streak = new Shard();
                        // The streak axis follows the cast direction: vertical streaks moving in y
                        // for directions 0 and 1, horizontal ones moving in x for 2 and 3. Each
                        // streak extends away from the focus on the side where its offset falls.
                        if (this.direction != 2 && this.direction != 3) {
                            streak.y1 = this.focusY + offset;
                            streak.y2 = streak.y1 + (offset > 0 ? length : -length);
                            streak.x1 = streak.x2 = this.focusX + MathUtil.randomOffset(spread + 10);
                            streak.vy = streakSpeed;
                        } else {
                            streak.x1 = this.focusX + offset;
                            streak.x2 = streak.x1 + (offset > 0 ? length : -length);
                            streak.y1 = streak.y2 = this.focusY + MathUtil.randomOffset(spread + 10);
                            streak.vx = streakSpeed;
                        }
                        streak.life = MathUtil.randomRange(2, 5);
                        streak.thick = MathUtil.randomBelow(5) == 0;
                        streak.colorIndex = MathUtil.randomBelow(3);
                        this.particles.add(streak);
                    }
                    break;
                }
                case 56:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 57:
                case 70:
                    // The caster is held in state 2 with no movement for as long as the debris
                    // runs, unless it has died.
                    if (this.caster != null && this.caster.state != 4) {
                        this.caster.state = 2;
                        this.caster.moveDx = 0;
                        this.caster.moveDy = 0;
                    }
                    // Each shard is stepped twice a tick and its velocity grows by a fifth. The
                    // whole list is cleared as soon as any shard's tick count reaches 6.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Shard shard;
                        (shard = (Shard) this.particles.get(i)).step();
                        shard.step();
                        shard.vx += shard.vx / 5;
                        shard.vy += shard.vy / 5;
                        if (shard.tick >= 6) {
                            this.particles.clear();
                        }
                    }
                    // An emptied list starts another burst until currentTime - spawnTime passes
                    // lifespan.
                    if (this.particles.size() == 0) {
                        if (Game.currentTime - this.spawnTime > this.lifespan) {
                            this.deactivate();
                            break;
                        }
                        if (this.effectType == 57) {
                            this.spawnDebris();
                            break;
                        }
                        if (this.effectType == 70) {
                            this.spawnDebrisSmall();
                        }
                    }
                    break;
                case 58:
                    if (this.frame < this.duration) {
                        // Two drops, 3 pixels apart, are added on every third frame (frame % 3 ==
                        // 1).
                        if (this.frame % 3 == 1) {
                            // Drops start on a 30-pixel grid above the ground line, so the stream
                            // lines up with the column drawn in render.
                            int startY = Screen.sceneLayer.y + (this.posY - Screen.sceneLayer.y) % 30 - 30;
                            for (int k = 0; k < 2; k++) {
                                Particle drop = new Particle();
                                drop.x = this.posX;
                                drop.y = startY + k * 3;
                                drop.dy = 30;
                                this.particles.add(drop);
                            }
                        }
                        if (this.frame >= this.duration - 3 && this.caster != null) {
                            // The caster vanishes and comes back each of the last three frames to
                            // make it blink.
                            this.caster.vanished = !this.caster.vanished;
                        }
                    } else if (this.caster != null && this.caster.vanished) {
                        this.caster.vanished = false;
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle drop;
                        (drop = (Particle) this.particles.get(i)).update();
                        // A drop is removed once it is below the caster's y.
                        if (drop.y > this.posY) {
                            this.particles.remove(drop);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        if (this.caster != null) {
                            this.caster.vanished = false;
                        }
                        this.deactivate();
                    }
                    break;
                case 59:
                    // The effect ends six frames after arrival, when the impact sheet has played.
                    if (this.frame >= this.duration + 6) {
                        this.deactivate();
                    }
                    break;
                case 60:
                    // Frame 0 queues two effects at each mark; the effect then runs out its 20
                    // frames.
                    if (this.frame == 0) {
                        for (int i = 0; i < this.particles.size(); i++) {
                            Particle mark = (Particle) this.particles.get(i);
                            GameWorld.queueEffect(9, mark.x, mark.y);
                            GameWorld.queueEffect(25, mark.x, mark.y - 2);
                        }
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 61:
                case 77:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle bolt = (Particle) this.particles.get(i);
                        // Sparks move sideways with the bolt; for these types the bolt's dx is 0.
                        for (int k = 0; k < bolt.children.size(); k++) {
                            Particle spark = (Particle) bolt.children.get(k);
                            spark.x += bolt.dx;
                        }
                        if (this.frame == bolt.age) {
                            Sound.soundId = 105;
                            if (this.effectType == 61) {
                                // Impact effects are queued at the bolt's landed height, which is y
                                // plus the total fall.
                                GameWorld.queueEffect(27, bolt.x + 3, bolt.y + bolt.dy * this.frame / 1000 + 3);
                                GameWorld.queueEffect(15, bolt.x, bolt.y + bolt.dy * this.frame / 1000);
                                GameWorld.queueEffect(0, bolt.x, bolt.y + bolt.dy * this.frame / 1000);
                            } else if (this.effectType == 77) {
                                GameWorld.queueEffect(30, bolt.x + 3, bolt.y + bolt.dy * this.frame / 1000 + 3);
                                GameWorld.queueEffect(14, bolt.x, bolt.y + bolt.dy * this.frame / 1000);
                                GameWorld.queueEffect(0, bolt.x, bolt.y + bolt.dy * this.frame / 1000);
                            }
                        } else if (this.frame < bolt.age) {
                            bolt.x += bolt.dx;
                            allLanded = false;
                        }
                    }
                    if (allLanded) {
                        this.deactivate();
                    }
                    break;
                case 62:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        (shot = (Particle) this.particles.get(i)).update();
                        if (shot.age >= shot.limit) {
                            this.particles.remove(shot);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    // Every third frame before duration fires a flash 20 pixels toward the facing
                    // side and six pellets aimed within randomOffset(0, 35) of focus. Each pellet
                    // lives one or two ticks beyond its step count. Without a target the volley
                    // stops by jumping to duration.
                    if (this.frame % 3 == 0 && this.frame < this.duration) {
                        int flashX = this.posX;
                        int flashY = this.posY;
                        switch (this.direction) {
                            case 0:
                                flashY += 20;
                                break;
                            case 1:
                                flashY -= 20;
                                break;
                            case 2:
                                flashX -= 20;
                                break;
                            case 3:
                                flashX += 20;
                                break;
                            default:
                                break;
                        }
                        GameWorld.queueEffect(13, flashX, flashY);
                        if (this.target != null) {
                            this.spriteIndex = this.angleToIndex(MathUtil.angleOf(this.focusX - this.posX, this.focusY - this.posY));
                            for (int k = 0; k < 6; k++) {
                                int dx = this.focusX + MathUtil.randomOffset(0, 35) - this.posX;
                                int dy = this.focusY + MathUtil.randomOffset(0, 35) - this.posY;
                                StatBlock step = new StatBlock();
                                this.computeStepFor(dx, dy, step);
                                Particle shot = new Particle();
                                shot.x = this.posX;
                                shot.y = this.posY;
                                shot.dx = step.sixth;
                                shot.dy = step.seventh;
                                shot.limit = step.third + MathUtil.randomBelow(2);
                                shot.frameNo = this.spriteIndex;
                                this.particles.add(shot);
                            }
                        } else if (this.frame < this.duration) {
                            this.frame = this.duration;
                        }
                    }
                    // Every fifth frame, while the target stays within 30 pixels of focus, effect
                    // 12 is queued at the target centre recorded at the start of this tick.
                    if (this.frame % 5 == 4 && this.frame < this.duration && this.target != null && Creature.distance(this.target.posX, this.target.posY - this.target.halfHeight / 2, this.focusX, this.focusY) <= 30) {
                        GameWorld.queueEffect(12, this.lastTargetX, this.lastTargetY + this.target.halfHeight / 4);
                    }
                    break;
                case 63:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        (shot = (Particle) this.particles.get(i)).update();
                        if (shot.age >= shot.limit) {
                            this.particles.remove(shot);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    // While the target exists, one shot per tick flies toward focus, with a flash
                    // every third frame; without a target the frame jumps to duration.
                    if (this.frame < this.duration) {
                        if (this.target == null) {
                            if (this.frame < this.duration) {
                                this.frame = this.duration;
                            }
                        } else {
                            int flashX = this.posX;
                            int flashY = this.posY;
                            switch (this.direction) {
                                case 0:
                                    flashY += 20;
                                    break;
                                case 1:
                                    flashY -= 20;
                                    break;
                                case 2:
                                    flashX -= 20;
                                    break;
                                case 3:
                                    flashX += 20;
                                    break;
                                default:
                                    break;
                            }
                            if (this.frame % 3 == 0) {
                                GameWorld.queueEffect(13, flashX, flashY);
                            }
                            this.spawnToward(this.focusX, this.focusY);
                        }
                    }
                    if (this.frame % 5 == 4 && this.frame < this.duration && this.target != null) {
                        GameWorld.queueEffect(7, this.focusX, this.focusY + this.target.halfHeight / 4);
                    }
                    break;
                case 65:
                case 73:
                    // Puffs are removed once their age reaches 8.
                    for (int i = 0; i < this.trail.size(); i++) {
                        Particle puff = (Particle) this.trail.get(i);
                        puff.age++;
                        if (puff.age / 2 > 3) {
                            this.trail.remove(puff);
                            i--;
                        }
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot;
                        (shot = (Particle) this.particles.get(i)).update();
                        if (shot.age >= shot.limit) {
                            GameWorld.queueEffect(12, shot.x, shot.y + 10);
                            this.particles.remove(shot);
                            i--;
                        } else if (shot.age > 1) {
                            Particle puff = new Particle();
                            puff.x = shot.x - shot.dx;
                            puff.y = shot.y - shot.dy;
                            this.trail.add(puff);
                        }
                    }
                    if (this.frame >= this.duration) {
                        if (this.particles.size() == 0 && this.trail.size() == 0) {
                            this.deactivate();
                        }
                        break;
                    }
                    // every fourth frame fire at the next living target
                    if (this.frame % 4 == 0 && this.targetIndex < this.targets.size()) {
                        if (this.targetIndex >= this.targets.size()) {
                            this.frame = this.duration;
                            break;
                        }
                        Creature next = null;
                        if (this.targetIndex < this.targets.size()) {
                            // frame is reset to 0 before each shot, so the next one fires 4 ticks
                            // later. The scan skips missing or dead orders, and once the targets
                            // run out frame jumps to duration, so the effect ends after its last
                            // shot and puffs are gone.
                            this.frame = 0;
                            do {
                                AttackOrder order;
                                if ((order = (AttackOrder) this.targets.get(this.targetIndex)) != null && (next = Creature.findByIdKind(order.id, order.kind)) != null) {
                                    if (next.state == 4) {
                                        next = null;
                                    } else {
                                        if (this.caster != null) {
                                            this.direction = directionBetween(this.caster, next);
                                            this.caster.facing = this.direction;
                                            this.spawnToward(next.posX, next.posY - next.halfHeight / 2);
                                            // Each shot turns the caster toward its victim and
                                            // holds it for 11 wait ticks.
                                            this.caster.waitTicks = 11;
                                        }
                                        int flashX = this.posX;
                                        int flashY = this.posY;
                                        switch (this.direction) {
                                            case 0:
                                                flashY += 20;
                                                break;
                                            case 1:
                                                flashY -= 20;
                                                break;
                                            case 2:
                                                flashX -= 20;
                                                break;
                                            case 3:
                                                flashX += 20;
                                                break;
                                            default:
                                                break;
                                        }
                                        GameWorld.queueEffect(13, flashX, flashY);
                                    }
                                }
                                this.targetIndex++;
                            } while (next == null && this.targetIndex < this.targets.size());
                        }
                        if (this.targetIndex >= this.targets.size() && next == null) {
                            this.frame = this.duration;
                        }
                    }
                    break;
                case 66:
                    // Each order whose creature exists is passed on as a type-10 skill from the
                    // caster, with effect 0 at the creature, and the effect ends on this first
                    // tick.
                    for (int i = 0; i < this.targets.size(); i++) {
                        AttackOrder order;
                        Creature hit;
                        if ((hit = Creature.findByIdKind((order = (AttackOrder) this.targets.get(i)).id, order.kind)) != null) {
                            if (this.caster != null) {
                                GameWorld.queueSkillAt(10, this.caster.id, this.caster.kind, order.id, order.kind, order.amount, order.remaining);
                            }
                            GameWorld.queueEffect(0, hit.posX, hit.posY + 5);
                        }
                    }
                    this.deactivate();
                    break;
                case 67:
                    // The effect ends at duration, but never before frame 8.
                    if (this.frame > 7 && this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 68:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                        break;
                    }
                    // The marker follows the target each tick, at its centre for variant 0 or 8
                    // pixels above its top for others. A dead target jumps the frame to duration,
                    // so the effect ends on the next tick.
                    if (this.target != null) {
                        if (this.target.state == 4) {
                            this.frame = this.duration;
                            break;
                        }
                        this.posX = this.target.posX;
                        if (this.variant == 0) {
                            this.posY = this.target.posY - this.target.halfHeight / 2;
                            break;
                        }
                        this.posY = this.target.posY - this.target.halfHeight - 8;
                    }
                    break;
                case 69:
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 72:
                case 74:
                    for (int i = 0; i < this.particles.size(); i++) {
                        // Each bolt moves one step per tick; when its step count is reached it
                        // queues effect 12 ten pixels lower and is removed.
                        StatBlock bolt = (StatBlock) this.particles.get(i);
                        bolt.fourth++;
                        bolt.first += bolt.sixth;
                        bolt.second += bolt.seventh;
                        if (bolt.fourth >= bolt.third) {
                            GameWorld.queueEffect(12, bolt.first, bolt.second + 10);
                            this.particles.remove(bolt);
                            i--;
                        }
                    }
                    if (this.particles.size() == 0 && this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 76:
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle shot = (Particle) this.particles.get(i);
                        shot.x += shot.dx;
                        shot.y += shot.dy;
                        int tile;
                        // Shots die on tile values -1 or 1 or once out of view.
                        if ((tile = Game.map.tileAt(shot.x / 1000, shot.y / 1000)) == -1 || tile == 1
                                || !Creature.inView(shot.x / 1000, shot.y / 1000, this.sprite.width, this.sprite.height)) {
                            this.particles.remove(shot);
                            i--;
                        }
                    }
                    // The effect ends at duration, or earlier once no shot is left and hitFrame
                    // has passed.
                    if ((this.particles.size() != 0 || this.frame < this.hitFrame) && this.frame < this.duration) {
                        break;
                    }
                    this.deactivate();
                    break;
                case 79:
                    if (this.frame == 0) {
                        // On frame 0 each order is relayed as a type-12 skill from the primary
                        // target; null orders are dropped from the list.
                        for (int i = 0; i < this.targets.size(); i++) {
                            AttackOrder order;
                            if ((order = (AttackOrder) this.targets.get(i)) == null) {
                                this.targets.remove(order);
                                i--;
                            } else {
                                GameWorld.queueSkillAt(12, this.target.id, this.target.kind, order.id, order.kind, order.amount, order.remaining);
                            }
                        }
                    }
                    if (this.frame >= this.duration) {
                        this.deactivate();
                    }
                    break;
                case 80:
                    if (this.target != null && this.frame < this.duration) {
                        // For ten frames the sprite is pinned 70 pixels above the creature.
                        // Afterwards stepY grows by 2 each tick, the creature's movement is
                        // zeroed, and from frame 13 it is held in state 3.
                        if (this.frame < 10) {
                            this.posX = this.target.posX;
                            this.posY = this.target.posY - 70;
                            break;
                        }
                        this.stepY += 2;
                        if (this.frame > 12) {
                            this.target.state = 3;
                        }
                        this.target.moveDx = 0;
                        this.target.moveDy = 0;
                        break;
                    }
                    // At duration the creature is put in state 4 with health 0, and effect 11 is
                    // queued at it.
                    this.target.state = 4;
                    this.target.health = 0;
                    GameWorld.queueEffect(11, this.target.posX, this.target.posY);
                    this.deactivate();
                    break;
                case 83: {
                    // The same homing as type 41, toward the spawn point instead of a creature.
                    if (this.frame >= this.duration) {
                        this.frame = this.duration;
                    } else {
                        int dx = this.focusX - this.posX;
                        int dy = this.focusY - this.posY;
                        this.moveTicks++;
                        if (MathUtil.abs(dx) < 16 && MathUtil.abs(dy) < 16 || this.moveTicks > this.duration) {
                            this.frame = this.duration;
                        } else {
                            int heading;
                            if (Math.abs((heading = MathUtil.angleOf(dx, dy)) - this.angle) < 90 || dx * dx + dy * dy > 4096) {
                                if (Math.abs(heading - this.angle) < 15) {
                                    this.angle = heading;
                                } else if (heading - this.angle >= 0 && heading - this.angle < 180 || heading - this.angle < -180) {
                                    this.angle = MathUtil.normalizeAngle(this.angle + 15);
                                } else {
                                    this.angle = MathUtil.normalizeAngle(this.angle - 15);
                                }
                            }
                            if (this.speed < 8192) {
                                this.speed += 3096;
                            }
                            this.dirX = this.speed * MathUtil.cos(this.angle) >> 10;
                            this.dirY = this.speed * MathUtil.sin(this.angle) >> 10;
                            this.posX += (dx + this.dirX) >> 10;
                            this.posY += (dy + this.dirY) >> 10;
                            Particle point = new Particle();
                            point.x = this.posX;
                            point.y = this.posY;
                            this.particles.add(point);
                        }
                    }
                    for (int i = 0; i < this.particles.size(); i++) {
                        Particle point = (Particle) this.particles.get(i);
                        point.age++;
                        if (point.age > 4) {
                            this.particles.remove(point);
                            i--;
                        }
                    }
                    if (this.frame >= this.duration && this.particles.size() == 0) {
                        this.deactivate();
                    }
                    break;
                }
                case 85:
                    // Flames are stepped each tick and removed when their tick count reaches their
                    // life.
                    for (int i = 0; i < this.particles.size(); i++) {
                        Shard flame;
                        (flame = (Shard) this.particles.get(i)).step();
                        if (flame.tick >= flame.life) {
                            this.particles.remove(flame);
                            i--;
                        }
                    }
                    // While the creature is visible and alive the flames follow it, until a
                    // positive lifespan has passed; on every even global frame one to three new
                    // flames are added.
                    if (this.target != null && !this.target.hidden && this.target.state != 4) {
                        this.originX = this.target.posX;
                        this.originY = this.target.posY;
                        if (this.lifespan > 0 && Game.currentTime - this.spawnTime >= this.lifespan) {
                            this.deactivate();
                            break;
                        }
                        if (Game.frameCounter % 2 == 0) {
                            int count = MathUtil.randomRange(1, 3);
                            for (int k = 0; k < count; k++) {
                                Shard flame = new Shard();
                                int length = MathUtil.randomRange(3, 12);
                                int rise;
                                // Short flames live longer and rise more slowly: up to 5 pixels
                                // long they live 16 ticks at 2 pixels a tick, up to 8 they live 12
                                // ticks at 4, and longer ones live 9 ticks at 5.
                                if (length <= 5) {
                                    flame.life = 16;
                                    rise = 2;
                                } else if (length <= 8) {
                                    rise = 4;
                                    flame.life = 12;
                                } else {
                                    rise = 5;
                                    flame.life = 9;
                                }
                                int startX = this.originX + MathUtil.randomOffset(15);
                                int startY = this.originY - MathUtil.randomOffset(10);
                                // launch receives the flame's bottom point, its top point length
                                // pixels higher, and the velocity (0, -rise).
                                flame.launch(startX, startY, startX, startY - length, 0, -rise, false);
                                flame.colorIndex = MathUtil.randomBelow(3);
                                this.particles.add(flame);
                            }
                        }
                        break;
                    }
                    // Once the creature is hidden or dead, the effect waits until frame 20 and
                    // then ends, while the remaining flames burn out.
                    if (this.frame > 20) {
                        this.deactivate();
                    }
                    break;
                case 87:
                    // The sprite follows the creature's centre until a positive lifespan has
                    // passed; once the creature is gone, hidden or dead, the effect ends after
                    // frame 20.
                    if (this.target != null && !this.target.hidden && this.target.state != 4) {
                        this.posX = this.target.posX;
                        this.posY = this.target.posY - this.target.halfHeight / 2;
                        if (this.lifespan > 0 && Game.currentTime - this.spawnTime >= this.lifespan) {
                            this.deactivate();
                        }
                        break;
                    }
                    if (this.frame > 20) {
                        this.deactivate();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.deactivate();
        }
        // Animation2.update runs after the type logic, even when the effect was just deactivated
        // or an exception was caught.
        super.update();
        // This cap applies to every type whose lifespan is 0, which includes all attack effects.
        if (this.frame > 200 && this.lifespan == 0) {
            this.deactivate();
        }
    }

    /**
     * Returns the facing from body toward target along the larger axis: 2 when the target has the
     * smaller x, 3 the larger x, 1 the smaller y and 0 the larger y; ties between the axes go to
     * y. Example: body (100, 50) and target (40, 60) give dx 60 and dy -10, so the result is 2.
     */
    private static int directionBetween(Creature body, Creature target) {
        int dx = body.posX - target.posX;
        int dy = body.posY - target.posY;
        int dir;
        if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
            if (dx > 0) {
                dir = 2;
            } else {
                dir = 3;
            }
        } else if (dy > 0) {
            dir = 1;
        } else {
            dir = 0;
        }
        return dir;
    }

    /**
     * Moves the effect amount + 10 pixels along its direction with the same axis mapping as
     * directionBetween: 0 is +y, 1 is -y, 2 is -x and 3 is +x. Any other direction leaves it in
     * place, and nudge(0) still moves 10 pixels.
     */
    private void nudge(int amount) {
        switch (this.direction) {
            case 0:
                this.posY += amount + 10;
                return;
            case 1:
                this.posY -= amount + 10;
                return;
            case 2:
                this.posX -= amount + 10;
                return;
            case 3:
                this.posX += amount + 10;
                break;
            default:
                break;
        }
    }

    /**
     * Turns a heading in degrees into a sprite direction slot. Angles from 16 to 345 use step
     * (angle - 15) / 15 + 1, which is 1 to 23, looked up in angleSteps; any other angle maps to
     * 12. Example: 90 gives step 6 and slot 6, 180 gives step 12 and slot 0, and 10 gives slot 12.
     */
    private int angleToIndex(int angle) {
        int index;
        if (angle > 15 && angle <= 345) {
            int step;
            if ((step = (angle - 15) / 15 + 1) > 24) {
                step = 24;
            }
            index = angleSteps[step];
        } else {
            index = 12;
        }
        return index;
    }

    /**
     * Shifts the start point by a fixed pixel offset chosen by pose and direction. Poses 0, 1, 3
     * and 4 have offsets; any other pose, including 2, leaves the point unchanged.
     */
    private void applyDirectionOffset(int pose) {
        switch (pose) {
            case 0:
                switch (this.direction) {
                    case 0:
                        this.posX -= 8;
                        this.posY += 20;
                        return;
                    case 1:
                        this.posX += 8;
                        this.posY += 40;
                        return;
                    case 2:
                        this.posX += 15;
                        this.posY += 20;
                        return;
                    case 3:
                        this.posX -= 15;
                        this.posY += 20;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (this.direction) {
                    case 0:
                        this.posY += 45;
                        return;
                    case 1:
                        this.posY += 10;
                        return;
                    case 2:
                        this.posX -= 16;
                        this.posY += 30;
                        return;
                    case 3:
                        this.posX += 18;
                        this.posY += 30;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (this.direction) {
                    case 0:
                        this.posX += 8;
                        this.posY += 25;
                        return;
                    case 1:
                        this.posX += 5;
                        this.posY += 45;
                        return;
                    case 2:
                        this.posX += 13;
                        this.posY += 35;
                        return;
                    case 3:
                        this.posX -= 13;
                        this.posY += 35;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (this.direction) {
                    case 0:
                        this.posX -= 15;
                        this.posY += 17;
                        return;
                    case 1:
                        this.posX += 15;
                        this.posY += 33;
                        return;
                    case 2:
                        this.posX += 3;
                        this.posY += 11;
                        return;
                    case 3:
                        this.posX -= 3;
                        this.posY += 11;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void deactivate() {
        // Ends the effect: both lists are emptied, damage is applied when hitFrame is -1 (attack
        // types that set no hit frame), and the effect is marked finished. It sets finished, not
        // removed, and render and update test only removed.
        if (this.particles.size() > 0) {
            this.particles.clear();
        }
        if (this.trail.size() > 0) {
            this.trail.clear();
        }
        if (this.hitFrame == -1) {
            this.dealDamage();
        }
        this.finished = true;
        // The frame is reset so a later super.update or render sees a fresh count.
        this.frame = 0;
    }

    /**
     * Applies every order in targets. It shows the hit through showHit unless noDamage is set,
     * then plays a hit reaction unless the type is 41, 58 or 42, and finally kills the caster if
     * its health is already 0 or below. The reaction runs when the order did damage or the local
     * player cast it, even with noDamage set.
     */
    private void dealDamage() {
        for (int i = 0; i < this.targets.size(); i++) {
            AttackOrder order;
            Creature hit;
            if ((order = (AttackOrder) this.targets.get(i)) != null && (hit = Creature.findByIdAndKind(order.id, order.kind)) != null) {
                if (!this.noDamage) {
                    showHit(order, hit, this.caster, this.effectType, this.variant);
                }
                if (this.effectType != 41 && this.effectType != 58 && this.effectType != 42 && (order.amount > 0 || this.caster != null && this.caster == GameWorld.player)) {
                    // Kind 1 creatures are stopped and put in state 3 with the animation
                    // restarted, unless they are already in state 3.
                    if (hit.kind == 1) {
                        if (hit.state != 3) {
                            hit.stopMoving();
                            hit.state = 3;
                            hit.animFrame = 0;
                        }
                    } else if (hit.kind == 0) {
                        if (hit.aiState != 3) {
                            // A kind 0 creature hit by a kind 0 caster for a small blow while
                            // above half health (amount at most maxHealth / 20) gets aiState 4 and
                            // recoil -6; otherwise it gets aiState 2 with no recoil. Example:
                            // maxHealth 200, health 150 and amount 8 give 8 ≤ 10 and 150 > 100, so
                            // aiState 4. A creature already in aiState 3 keeps it.
                            if (this.caster != null && this.caster.kind == 0 && hit.health > hit.maxHealth / 2 && order.amount <= hit.maxHealth / 20) {
                                hit.aiState = 4;
                                hit.recoil = -6;
                            } else {
                                hit.aiState = 2;
                                hit.recoil = 0;
                            }
                        }
                        // One hit in five also sets a random shake of -2 to -5.
                        if (MathUtil.randomBelow(5) == 0) {
                            hit.shake = -MathUtil.randomRange(2, 5);
                        }
                    }
                }
            }
        }
        // The caster's own death is checked only after the whole list, so a caster brought down by
        // effects queued during these hits is stopped here.
        if (!this.noDamage && this.caster != null && this.caster.health <= 0 && this.caster.state != 4) {
            this.caster.stopMoving();
            this.caster.state = 4;
            GameWorld.queueEffect(11, this.caster.posX, this.caster.posY);
        }
    }

    /**
     * Shows one hit on the unit hit: "-N" ("+N" for a heal, 41), its extra effects, and for a
     * kind-1 unit the hit points left, its death and loot. The server's answer to the player's own
     * attack comes here directly, since the effect the player's client plays has no result.
     */
    public static void showHit(AttackOrder order, Creature hit, Creature caster, int effectType, int variant) {
        // The text colour is 2 for targets whose kind is not 0 and 6 for kind 0; applyHitEffects
        // may override it when the caster is known.
        int textColor = 2;
        if (hit.kind == 0) {
            textColor = 6;
        }
        // An order with amount 0 shows only the fixed zero-damage text and skips the hit effects.
        if (order.amount == 0) {
            GameWorld.queueText(Codes.zeroDamageText, hit.posX, hit.posY - hit.halfHeight, textColor);
        } else {
            int effectColor;
            if (caster != null && (effectColor = applyHitEffects(order.hitType, caster, hit, order.hitParam)) != -1) {
                textColor = effectColor;
            }
            // Type 41 prints "+N" in colour 3 for variant 0 and 4 otherwise, the same colours
            // applyHitEffects gives codes 2 and 3.
            if (effectType == 41) {
                GameWorld.queueText(new StringBuffer("+").append(order.amount).toString(), hit.posX, hit.posY - hit.halfHeight,
                        variant == 0 ? 3 : 4);
            } else {
                GameWorld.queueText(new StringBuffer("-").append(order.amount).toString(), hit.posX, hit.posY - hit.halfHeight, textColor);
            }
        }
        // Only kind 1 targets have their health set here, and the casts to Monster2 require every
        // kind 1 creature that reaches this path to be one. At 0 or below it drops loot for a
        // known caster, stops, records stateTime and queues effect 11.
        if (hit.kind == 1) {
            hit.health = order.remaining;
            if (hit.health <= 0) {
                if (caster != null) {
                    Creature.dropLoot((Monster2) hit, caster.id, MathUtil.randomBelow(3));
                }
                hit.stopMoving();
                hit.state = 4;
                ((Monster2) hit).stateTime = Game.currentTime;
                GameWorld.queueEffect(11, hit.posX, hit.posY);
            }
        }
    }

    /**
     * Splits (dx, dy) into whole-pixel steps of about stepSize, which must already be set and
     * above zero. A zero axis becomes 1, steps is magnitude / stepSize with a minimum of 1, and
     * each move uses integer division, so the steps may fall a few pixels short. Example: dx 100
     * and dy 0 at stepSize 14 give dy 1, 7 steps and moves of 14 and 0, which is 98 pixels in 7
     * frames.
     */
    private StatBlock computeStep(int dx, int dy, StatBlock out) {
        if (dy == 0) {
            dy = 1;
        }
        if (dx == 0) {
            dx = 1;
        }
        int steps;
        if ((steps = Creature.magnitude(dx, dy) / this.stepSize) == 0) {
            steps = 1;
        }
        int stepMoveX = dx / steps;
        int stepMoveY = dy / steps;
        if (MathUtil.abs(stepMoveX) > MathUtil.abs(dx)) {
            stepMoveX = dx;
        }
        if (MathUtil.abs(stepMoveY) > MathUtil.abs(dy)) {
            stepMoveY = dy;
        }
        // Whenever there is a target, focus is reset to its centre on every call, including the
        // StatBlock calls made for drops and pellets.
        if (this.target != null) {
            this.focusX = this.target.posX;
            this.focusY = this.target.posY - this.target.halfHeight / 2;
        }
        // without an output block the step is applied to the effect itself
        if (out != null) {
            out.sixth = stepMoveX;
            out.seventh = stepMoveY;
            out.third = steps;
        } else {
            this.duration = steps;
            this.stepX = stepMoveX;
            this.stepY = stepMoveY;
        }
        return out;
    }

    /**
     * The same split as computeStep, but always written into out and without touching focus; out
     * must not be null. Callers use it to step toward points that differ from the target centre.
     */
    private StatBlock computeStepFor(int dx, int dy, StatBlock out) {
        if (dy == 0) {
            dy = 1;
        }
        if (dx == 0) {
            dx = 1;
        }
        int steps;
        if ((steps = Creature.magnitude(dx, dy) / this.stepSize) == 0) {
            steps = 1;
        }
        int stepMoveX = dx / steps;
        int stepMoveY = dy / steps;
        if (MathUtil.abs(stepMoveX) > MathUtil.abs(dx)) {
            stepMoveX = dx;
        }
        if (MathUtil.abs(stepMoveY) > MathUtil.abs(dy)) {
            stepMoveY = dy;
        }
        out.sixth = stepMoveX;
        out.seventh = stepMoveY;
        out.third = steps;
        return out;
    }

    /** Builds a jagged lightning chain in particles with side branches in trail. */
    private void spawnChain(int fromX, int fromY, int toX, int toY, boolean toTarget) {
        int drift = 0;
        // The segment count is distance / 15 plus 0 to 2 extra. Positions are thousandths (a pixel
        // length times a thousandths trig value), and the first node is the start point. particles
        // must be empty on entry, because each new node reads the previous one back at index i -
        // 1.
        int segments = Creature.distance(fromX, fromY, toX, toY) / 15 + MathUtil.randomBelow(3);
        int parity = MathUtil.randomBelow(2);
        int heading = MathUtil.angleOf(toX - fromX, toY - fromY);
        for (int i = 0; i < segments; i++) {
            Particle node = new Particle();
            if (i == 0) {
                node.x = fromX * 1000;
                node.y = fromY * 1000;
            } else {
                Particle previous = (Particle) this.particles.get(i - 1);
                int length = 20 + MathUtil.randomOffset(10);
                // A chain to the target snaps a node onto the end point and stops when it comes
                // within 25 pixels or reaches its last segment, so it ends exactly on the end
                // point.
                if ((Creature.distance(previous.x / 1000, previous.y / 1000, toX, toY) < 25 || i == segments - 1) && toTarget) {
                    node.x = toX * 1000;
                    node.y = toY * 1000;
                    this.particles.add(node);
                    return;
                }
                int bend;
                if (toTarget) {
                    // drift sums how far the bends have turned from the heading; beyond 50 degrees
                    // either way, the next bend turns back the other way, and otherwise bends
                    // alternate sides by parity. Chains to the target bend 5 to 50 degrees, and
                    // free chains 10 to 40 while they alternate.
                    if (MathUtil.abs(drift) > 50) {
                        if (drift > 0) {
                            bend = heading - MathUtil.randomRange(5, 50);
                        } else {
                            bend = heading + MathUtil.randomRange(5, 50);
                        }
                    } else if (i % 2 == parity) {
                        bend = heading - MathUtil.randomRange(5, 50);
                    } else {
                        bend = heading + MathUtil.randomRange(5, 50);
                    }
                } else if (MathUtil.abs(drift) > 50) {
                    if (drift > 0) {
                        bend = heading - MathUtil.randomRange(5, 50);
                    } else {
                        bend = heading + MathUtil.randomRange(5, 50);
                    }
                } else if (i % 2 == parity) {
                    bend = heading - MathUtil.randomRange(10, 40);
                } else {
                    bend = heading + MathUtil.randomRange(10, 40);
                }
                drift += bend - heading;
                int segmentAngle = MathUtil.normalizeAngle(bend);
                node.x = previous.x + MathUtil.cos(segmentAngle) * length;
                node.y = previous.y + MathUtil.sin(segmentAngle) * length;
                // With a chance of five in six, a node also starts a branch in trail: the node
                // itself, then 3 to 7 twigs of about 5 pixels, each bending 10 to 40 degrees off
                // the segment angle and starting from the previous twig's end.
                if (MathUtil.randomBelow(6) < 5) {
                    this.trail.add(node);
                    Particle tip = node;
                    int twigCount = MathUtil.randomRange(3, 7);
                    for (int k = 0; k < twigCount; k++) {
                        int twigLength = 5 + MathUtil.randomOffset(3);
                        int twigBend;
                        if (k % 2 == parity) {
                            twigBend = segmentAngle - MathUtil.randomRange(10, 40);
                        } else {
                            twigBend = segmentAngle + MathUtil.randomRange(10, 40);
                        }
                        int twigAngle = MathUtil.normalizeAngle(twigBend);
                        Particle twig = new Particle();
                        twig.x = tip.x + MathUtil.cos(twigAngle) * twigLength;
                        twig.y = tip.y + MathUtil.sin(twigAngle) * twigLength;
                        this.trail.add(twig);
                        tip = twig;
                    }
                    // x == -1 marks the end of a branch
                    tip = new Particle();
                    tip.x = -1;
                    this.trail.add(tip);
                }
            }
            this.particles.add(node);
        }
    }

    /**
     * Places a bolt to the left of the view, up to 40 pixels past the edge. It sets duration to
     * the frames needed to cover the horizontal run at stepX, and dy so it falls to targetY by
     * then. stepX must not be zero.
     */
    private Particle spawnParticle(int targetX, int targetY) {
        // The returned bolt keeps the frame it lands on in age and its per-frame move in dx and
        // dy; update and render read those fields.
        Particle bolt = new Particle();
        int back = MathUtil.randomRange(0, 40);
        int slope = MathUtil.randomRange(20, 50);
        this.posX = Screen.sceneLayer.x - back;
        int run = MathUtil.abs(this.posX - targetX);
        // Example: sceneLayer.x 0, a pull-back of 20 and targetX 300 give a run of 320, which
        // takes 22 frames at stepX 14.
        this.duration = MathUtil.abs(run / this.stepX);
        if (this.duration == 0) {
            this.duration = 1;
        }
        // The start height comes from the slope angle of 20 to 50: the bolt begins run * 1000 /
        // tan(slope) pixels above targetY.
        this.posY = targetY - run * 1000 / MathUtil.tan(slope);
        // dirY is the vertical drop per frame in thousandths, so render places the bolt at bolt.y
        // + dy * n / 1000 on frame n. Example: a 220-pixel drop over 22 frames gives dirY 10000.
        this.dirY = MathUtil.abs(this.posY - targetY) * 1000 / this.duration;
        bolt.y = this.posY;
        bolt.x = this.posX;
        bolt.dx = this.stepX;
        bolt.dy = this.dirY;
        bolt.age = this.duration;
        return bolt;
    }

    /**
     * Sets the ring sprites, a 25-frame duration and sixteen shots starting at posX and posY in
     * thousandths, one per 22.5 degrees (i * 225 / 10 gives 0, 22, 45, 67 and so on up to 337),
     * each moving 7 pixels a tick.
     */
    private void initRing() {
        this.sprite = new MapImage(41, 32, 32);
        this.sprite2 = new MapImage(42, 24, 24);
        this.duration = 25;
        this.stepSize = 7;
        for (int i = 0; i < 16; i++) {
            Particle shot = new Particle();
            shot.x = this.posX * 1000;
            shot.y = this.posY * 1000;
            shot.dx = MathUtil.cos(i * 225 / 10) * this.stepSize;
            shot.dy = MathUtil.sin(i * 225 / 10) * this.stepSize;
            shot.age = 0;
            this.particles.add(shot);
        }
    }

    private void spawnShards(int minSpeed, int minReach, int maxReach) {
        // Each of the four colours is a random entry of the palette row or, half the time, entry
        // 2. Render reads colors[i / 2], so both shards of a pair share one colour.
        this.colors = new int[4];
        for (int i = 0; i < 4; i++) {
            if (MathUtil.randomBelow(2) == 0) {
                this.colors[i] = palette[this.paletteIndex][MathUtil.randomBelow(3)];
            } else {
                this.colors[i] = palette[this.paletteIndex][2];
            }
        }
        // Shard pair i is placed in the 45-degree sector from 5 + 45i to 40 + 45i, with a partner
        // about 180 degrees opposite that has the same length, speed and thickness. Each shard is
        // a line from reach + gap to gap pixels out, and it moves toward the origin because its
        // start subtracts sin and cos while its velocity adds them. Shards are appended, so
        // callers clear particles first when respawning.
        for (int i = 0; i < 4; i++) {
            Shard shard = new Shard();
            int reach = MathUtil.randomRange(minReach, maxReach);
            int shardSpeed = MathUtil.randomRange(minSpeed, minSpeed + 3);
            int shardAngle = MathUtil.randomRange(5 + i * 45, 45 + i * 45 - 5);
            int gap = MathUtil.randomRange(13, 23);
            boolean thick = MathUtil.randomBelow(4) == 0;
            shard.launch(this.originX - MathUtil.sin(shardAngle) * (reach + gap), this.originY - MathUtil.cos(shardAngle) * (reach + gap), this.originX - MathUtil.sin(shardAngle) * gap, this.originY - MathUtil.cos(shardAngle) * gap,
                    MathUtil.sin(shardAngle) * shardSpeed, MathUtil.cos(shardAngle) * shardSpeed, thick);
            this.particles.add(shard);
            Shard opposite = new Shard();
            int oppositeAngle = shardAngle + (180 + MathUtil.randomOffset(2, 5));
            opposite.launch(this.originX - MathUtil.sin(oppositeAngle) * (reach + gap), this.originY - MathUtil.cos(oppositeAngle) * (reach + gap), this.originX - MathUtil.sin(oppositeAngle) * gap, this.originY - MathUtil.cos(oppositeAngle) * gap,
                    MathUtil.sin(oppositeAngle) * shardSpeed, MathUtil.cos(oppositeAngle) * shardSpeed, thick);
            this.particles.add(opposite);
        }
    }

    /**
     * Adds eight spikes 45 degrees apart from a random start of 0 to 45 degrees. Each is placed 30
     * pixels from the origin (thousandths) and moves 4 pixels a tick back toward it (sin << 2).
     */
    private void spawnSpikes() {
        int startAngle = MathUtil.randomRange(0, 45);
        for (int i = 0; i < 8; i++) {
            Particle spike = new Particle();
            int spikeAngle = startAngle + i * 360 / 8;
            spike.x = this.originX - MathUtil.sin(MathUtil.normalizeAngle(spikeAngle)) * 30;
            spike.y = this.originY - MathUtil.cos(MathUtil.normalizeAngle(spikeAngle)) * 30;
            spike.dx = MathUtil.sin(MathUtil.normalizeAngle(spikeAngle)) << 2;
            spike.dy = MathUtil.cos(MathUtil.normalizeAngle(spikeAngle)) << 2;
            this.particles.add(spike);
        }
    }

    private void spawnDebris() {
        int tone;
        // Variants 5 to 8 fold onto rows 0 to 3. Other values wrap onto
        // the four palettes.
        if ((tone = this.variant) > 3 && tone > 4 && tone < 9) {
            tone -= 5;
        }
        MathUtil.randomBelow(4);
        this.colors = new int[12];
        int startAngle = MathUtil.randomRange(0, 30);
        for (int i = 0; i < 12; i++) {
            this.colors[i] = palettes[tone % 4][MathUtil.randomBelow(3)];
            Shard shard = new Shard();
            int shardSpeed = 5;
            int shardAngle = startAngle + i * 360 / 12;
            int distance = MathUtil.randomRange(20, 40);
            if (MathUtil.randomBelow(3) == 0) {
                shardSpeed = 8;
                distance = MathUtil.randomRange(40, 55);
            }
            shard.vx = MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * shardSpeed;
            shard.vy = MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * shardSpeed;
            shard.x1 = this.originX - MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * distance;
            shard.y1 = this.originY - MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * distance;
            shard.y2 = this.originY - MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * (distance + 6);
            shard.x2 = this.originX - MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * (distance + 6);
            shard.thick = MathUtil.randomBelow(3) == 0;
            this.particles.add(shard);
        }
    }

    /**
     * Same layout as spawnDebris with a shorter reach and lower speed: 10 to 25 pixels at 4 a
     * tick, or, one time in three, 20 to 40 pixels at 6. The variant folding and colour choice
     * match spawnDebris.
     */
    private void spawnDebrisSmall() {
        int tone;
        if ((tone = this.variant) > 3 && tone > 4 && tone < 9) {
            tone -= 5;
        }
        MathUtil.randomBelow(4);
        this.colors = new int[12];
        int startAngle = MathUtil.randomRange(0, 30);
        for (int i = 0; i < 12; i++) {
            this.colors[i] = palettes[tone % 4][MathUtil.randomBelow(3)];
            Shard shard = new Shard();
            int shardSpeed = 4;
            int shardAngle = startAngle + i * 360 / 12;
            int distance = MathUtil.randomRange(10, 25);
            if (MathUtil.randomBelow(3) == 0) {
                shardSpeed = 6;
                distance = MathUtil.randomRange(20, 40);
            }
            shard.vx = MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * shardSpeed;
            shard.vy = MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * shardSpeed;
            shard.x1 = this.originX - MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * distance;
            shard.y1 = this.originY - MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * distance;
            shard.y2 = this.originY - MathUtil.cos(MathUtil.normalizeAngle(shardAngle)) * (distance + 6);
            shard.x2 = this.originX - MathUtil.sin(MathUtil.normalizeAngle(shardAngle)) * (distance + 6);
            shard.thick = MathUtil.randomBelow(3) == 0;
            this.particles.add(shard);
        }
    }

    /**
     * Adds one slash passing through aim's centre, or through focus when there is no aim. outward
     * is the angle from that centre to the effect plus angleOffset, and inward is the reverse plus
     * the same offset. The slash starts 50 pixels out along outward and moves 30 pixels a tick
     * along inward: with offset 0 it comes from the effect's side, and with 180 it starts on the
     * far side and moves back toward the effect.
     */
    private void aimAt(int angleOffset, Creature aim) {
        int dx;
        int dy;
        if (aim != null) {
            dx = this.posX - aim.posX;
            dy = this.posY - (aim.posY - aim.halfHeight / 2);
        } else {
            dx = this.posX - this.focusX;
            dy = this.posY - this.focusY;
        }
        int outward = MathUtil.normalizeAngle(MathUtil.angleOf(dx, dy) + angleOffset);
        int inward = MathUtil.normalizeAngle(MathUtil.angleOf(-dx, -dy) + angleOffset);
        Particle slash = new Particle();
        if (aim != null) {
            slash.x = aim.posX + 50 * MathUtil.cos(outward) / 1000;
            slash.y = aim.posY - aim.halfHeight / 2 + 50 * MathUtil.sin(outward) / 1000;
        } else {
            slash.x = this.focusX + 50 * MathUtil.cos(outward) / 1000;
            slash.y = this.focusY + 50 * MathUtil.sin(outward) / 1000;
        }
        slash.dx = 30 * MathUtil.cos(inward) / 1000;
        slash.dy = 30 * MathUtil.sin(inward) / 1000;
        this.particles.add(slash);
    }

    /**
     * Adds one shot from the effect's position to (x, y), with the step from computeStepFor as dx
     * and dy, the step count as limit, and the direction slot as frameNo for drawFrame.
     */
    private void spawnToward(int x, int y) {
        int dx = x - this.posX;
        int dy = y - this.posY;
        StatBlock step = new StatBlock();
        this.computeStepFor(dx, dy, step);
        Particle shot = new Particle();
        shot.x = this.posX;
        shot.y = this.posY;
        shot.dx = step.sixth;
        shot.dy = step.seventh;
        shot.limit = step.third;
        shot.frameNo = this.angleToIndex(MathUtil.angleOf(dx, dy));
        this.particles.add(shot);
    }

    private void drawFrame(ScaledGraphics g, MapImage sprite, int index, int x, int y, boolean highlit) {
        // the sheet holds three rows of frames; the index picks row and transform
        int perRow = sprite.frameCount / 3;
        // Example: a sheet of 9 frames has 3 per row; slot 6 uses row 0 and transform 5, so on
        // frame 7 it draws cell 0 * 3 + 7 % 3 = 1.
        sprite.drawFrame(perRow * frameRows[index] + this.frame % perRow, x, y, frameTransforms[index], 3, g);
    }

    /**
     * Runs each hit code in effects with the value at the same index in values, and queues the
     * code's follow-up skill, effect or text. It returns the colour for the damage text: 7 if code
     * 1 or 4 appeared, otherwise -1 so the caller keeps its own colour. values must be at least as
     * long as effects whenever codes 2 to 5 appear.
     */
    public static int applyHitEffects(int[] effects, Creature attacker, Creature victim, int[] values) {
        int textColor = -1;
        for (int i = 0; i < effects.length; i++) {
            switch (effects[i]) {
                case 1:
                    GameWorld.queueEffect(29, victim.posX, victim.posY - victim.halfHeight / 2);
                    GameWorld.queueText(Codes.specialHitText, victim.posX, victim.posY - victim.halfHeight / 2, 7);
                    textColor = 7;
                    break;
                case 2:
                case 3:
                    // Codes 2 and 3 queue a type-41 skill from the victim back to the attacker
                    // with variant 0 or 1 (the code minus 2), and show "-value" over the victim in
                    // colour 3 or 4.
                    GameWorld.queueSkillPair(41, victim.id, victim.kind, attacker.id, attacker.kind, values[i], attacker.health, (byte) (effects[i] - 2));
                    GameWorld.queueText(new StringBuffer("-").append(values[i]).toString(), victim.posX, victim.posY - victim.halfHeight / 2,
                            effects[i] == 2 ? 3 : 4);
                    break;
                case 4:
                    // Code 4 queues a type-6 skill on the victim itself and shows its fixed text.
                    GameWorld.queueSkillAt(6, victim.id, victim.kind, victim.id, victim.kind, values[i], attacker.health);
                    GameWorld.queueText(Codes.selfEffectText, victim.posX, victim.posY - victim.halfHeight / 2, 7);
                    textColor = 7;
                    break;
                case 5:
                    // Code 5 queues a type-67 skill from the victim to the attacker. It kills the
                    // attacker here when its health is already 0 or below, the same way the
                    // constructor handles a hit creature that has died.
                    GameWorld.queueSkillAt(67, victim.id, victim.kind, attacker.id, attacker.kind, values[i], attacker.health);
                    if (attacker.health <= 0 && attacker.state != 4) {
                        attacker.stopMoving();
                        attacker.state = 4;
                        if (attacker instanceof Monster2) {
                            ((Monster2) attacker).stateTime = Game.currentTime;
                        }
                        GameWorld.queueEffect(11, attacker.posX, attacker.posY);
                    }
                    break;
                default:
                    break;
            }
        }
        return textColor;
    }
}
