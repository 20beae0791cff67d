/*
 * Places a sprite animation on the map from a semicolon-separated record, then steps it and draws
 * it one frame per update. The constructor parses the record into group, effect id, tile position
 * (scaled by Config.tileSize), pixel offsets, play mode and loop limit. reloadImage then fetches
 * the bitmap and the shared EffectSet for that id. update advances frameIndex and applies the play
 * mode on the last step, and render draws every tile of the current frame from the bitmap. Both do
 * nothing while the game is paused, the effect is disabled or Sound.gameState equals
 * Sound.readyState, and any exception in either turns the effect off.
 */
package unnamed;

public final class AnimatedEffect extends Entity {

    private com.dorverio.knight.Bitmap image;
    /**
     * Frame set shared through EffectSet.cache with every other effect of the same id; it stays
     * null until reloadImage finds the bitmap.
     */
    private EffectSet animation;
    private int loopCounter;
    /**
     * active only gates drawing, while enabled gates both update and render, so an inactive but
     * enabled effect keeps running its play mode while hidden.
     */
    private boolean active;
    private boolean enabled;
    private int playMode;
    /**
     * Read by the play mode: calls to stay hidden in mode 0, whole seconds to wait in mode 2, and
     * the bound passed to MathUtil.randomBelow in mode 4.
     */
    private int loopLimit;
    private int frameIndex;
    private long lastTick;

    public AnimatedEffect(String data) {
        this.loopCounter = 0;
        this.active = true;
        this.enabled = false;
        this.state = 1;
        // Needs at least eight fields; a shorter record throws out of the constructor. For
        // "1;5;3;4;0;-10;1;0" the effect with id 5 sits at tile (3,4), shifted -10 on y, and loops
        // in mode 1.
        String[] parts = com.dorverio.knight.Drawing.split(data, ";");
        this.group = Short.parseShort(parts[0]);
        this.effectId = Short.parseShort(parts[1]);
        this.x = Integer.parseInt(parts[2]) * Config.tileSize;
        this.y = Integer.parseInt(parts[3]) * Config.tileSize;
        this.offsetX = Integer.parseInt(parts[4]);
        this.offsetY = Integer.parseInt(parts[5]);
        this.playMode = Integer.parseInt(parts[6]);
        this.loopLimit = Integer.parseInt(parts[7]);
        this.spriteW = 70;
        this.spriteH = 70;
        this.reloadImage();
    }

    public final void reloadImage() {
        this.image = EffectImageCache.getEffect(this.effectId);
        if (this.image == null || this.image.image == null) {
            (new StringBuffer()).append("autoEff L\u1ed7i id hinh=").append(this.effectId).toString();
            this.active = false;
            this.enabled = false;
        } else {
            short key = this.effectId;
            // One EffectSet per id, keyed by the id's decimal text, so all effects sharing an id
            // build their frames once.
            EffectSet cached = (EffectSet) EffectSet.cache.get(new StringBuffer().append(key).toString());
            EffectSet result;
            if (cached == null) {
                result = new EffectSet(key);
                EffectSet.cache.put(new StringBuffer(String.valueOf(key)).toString(), result);
            } else {
                result = cached;
            }
            this.animation = result;
            // Starts the mode 2 wait clock at load time.
            this.lastTick = Game.currentTime;
            this.active = true;
            this.enabled = true;
        }
    }

    public final void render(com.dorverio.knight.ScaledGraphics g) {
        if (!Game.paused && this.enabled && Sound.gameState != Sound.readyState) {
            try {
                if (this.animation != null && this.active) {
                    // frameIndex is a step in indices, which names the frame to draw; a bad index
                    // throws into the catch below and switches the effect off.
                    short frameNo = this.animation.indices[this.frameIndex];
                    int count = this.animation.frames[frameNo].tiles.length;
                    for (int i = 0; i < count; i++) {
                        // Tile entry ids are boxed as Byte to match the keys of effectsById; a
                        // tile whose entry is missing is skipped.
                        EffectEntry entry = (EffectEntry) this.animation.effectsById.get(new Byte(this.animation.frames[frameNo].tiles[i].entryId));
                        if (entry != null) {
                            g.drawRegion(this.image, entry.srcX, entry.srcY, entry.width, entry.height, 0, this.x + this.offsetX + this.animation.frames[frameNo].tiles[i].offsetX, this.y + this.offsetY + this.animation.frames[frameNo].tiles[i].offsetY, 0);
                        }
                    }
                }
            } catch (Exception e) {
                this.active = false;
                this.enabled = false;
            }
        }
    }

    public final void update() {
        try {
            if (Game.paused || !this.enabled || Sound.gameState == Sound.readyState) {
                return;
            }

            // Steps forward one index per call; the play mode is applied only while sitting on the
            // last index, once per call.
            if (this.frameIndex < this.animation.indices.length - 1) {
                this.frameIndex++;
            } else {
                switch (this.playMode) {
                    // Each call at the end counts once and hides; the call that reaches loopLimit
                    // restarts visible from step 0. With loopLimit 3 the effect stays hidden for
                    // two calls and restarts on the third, while 0 or 1 restarts at once.
                    case 0:
                        this.loopCounter++;
                        this.active = false;
                        if (this.loopCounter >= this.loopLimit) {
                            this.loopCounter = 0;
                            this.active = true;
                            this.frameIndex = 0;
                        }
                        break;
                    case 1:
                        this.frameIndex = 0;
                        break;
                    case 2:
                        // Hidden at the end and checked only when Game.frameCounter is a multiple
                        // of 5. It restarts once more than loopLimit whole seconds have passed
                        // since load or the last restart, so loopLimit 2 waits at least 3000 ms.
                        this.active = false;
                        if (Game.frameCounter % 5 != 0) {
                            break;
                        }

                        if ((Game.currentTime - this.lastTick) / 1000L > this.loopLimit) {
                            this.lastTick = Game.currentTime;
                            this.frameIndex = 0;
                            this.active = true;

                        }
                        break;
                    case 3:
                        //hold on the last frame
                        break;
                    case 4:
                        // Restarts when randomBelow returns 0; otherwise the last frame stays
                        // shown.
                        if (MathUtil.randomBelow(this.loopLimit) == 0) {
                            this.frameIndex = 0;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            (new StringBuffer()).append("eff=").append(this.effectId).toString();
            this.active = false;
            this.enabled = false;
        }
    }
}
