/*
 * GameWorld is the in-game screen, created once through getInstance. It keeps shared static lists
 * of units, animations, floating texts and weather, plus the local player and the current target.
 * onTick moves the simulation forward: it updates units and re-sorts them by depth, updates and
 * prunes effects, scrolls the scene toward the player or a dialog partner, and only at its end
 * merges animations that the queue methods have staged in pendingAnimations. render draws the map,
 * then units and scene entities merged by depth, then effects and the HUD. Taps go to tapScene,
 * which targets a unit or walks the player along a route from findPath; widget actions reach
 * onMenuCommand and onOwnerCommand, which mostly send packets.
 */
package unnamed;

import java.util.Hashtable;

public final class GameWorld extends Screen {
	
	/**
	 * The local hero is created when the class loads and is shared by the render, tick, tap and
	 * menu code.
	 */
	public static Hero player = new Hero(0, (byte)0, "unname", 0, 0);
	/**
	 * The unit currently targeted. tapScene sets it, and onTick clears it once the unit is marked
	 * removed.
	 */
	public static Creature activeUnit = null;
	/**
	 * render draws this list in two passes, layer -1 below the units and layer 0 above them. Only
	 * onTick adds to it, from pendingAnimations, filling finished slots before appending.
	 */
	public static com.dorverio.knight.ObjectList animations = new com.dorverio.knight.ObjectList();
	/**
	 * Floating texts. queueText adds to this list directly, reusing finished slots; onTick updates
	 * them and drops removed entries.
	 */
	private static com.dorverio.knight.ObjectList textEffects = new com.dorverio.knight.ObjectList();
	/**
	 * onTick re-sorts this list by foot position every tick, and the depth merge in render depends
	 * on that order.
	 */
	public static com.dorverio.knight.ObjectList units = new com.dorverio.knight.ObjectList();
	public static com.dorverio.knight.ObjectList spawnQueue = new com.dorverio.knight.ObjectList();
	public static com.dorverio.knight.ObjectList sprites = new com.dorverio.knight.ObjectList();
	/**
	 * Staging list for every queue* method. onTick empties it into animations, and clearCaches
	 * discards it.
	 */
	private static com.dorverio.knight.ObjectList pendingAnimations = new com.dorverio.knight.ObjectList();
	/**
	 * saveState purges stale entries from this table.
	 */
	public static Hashtable itemImages = new Hashtable();
	public static Hashtable npcImages = new Hashtable();
	/**
	 * Each entry is drawn in render and removed in onTick by rules that depend on its type.
	 */
	public static com.dorverio.knight.ObjectList weatherEffects = new com.dorverio.knight.ObjectList();
	public static Camera camera = new Camera();
	public static Renderer renderer = new Renderer();
	/**
	 * Creates the screen lazily and stores it in Game.world, so every later call returns that same
	 * object.
	 */
	public static GameWorld getInstance() {
		if (Game.world == null)
			Game.world = new GameWorld();
		return Game.world;
	}
    
	/**
	 * Clears all three soft buttons before super.activate runs. Only the full layout then puts the
	 * menu button on the left. Any drag in progress is cancelled.
	 */
	public final void activate() {
		leftButton = null;
		rightButton = null;
		middleButton = null;
		if (!Game.compactLayout) {
			leftButton = menuButton;
		}
		super.activate();
		dragging = false;
		Game.flushState();
	}
	
	/**
	 * At scale 1, partSprites is replaced by 7 empty rows of 53 slots. Staged animations are
	 * dropped before the resource and scene caches are cleared, and the background images and
	 * weather are released afterwards.
	 */
	public final void clearCaches() {
		if (com.dorverio.knight.ScaledGraphics.scale == 1) {
			MathUtil.partSprites = null;
			MathUtil.partSprites = new PartSprite[7][];
			for (int i = 0; i < MathUtil.partSprites.length; i++)
				MathUtil.partSprites[i] = new PartSprite[53];
		}
		if (!Game.compactLayout)
			saveState();
		
		pendingAnimations.clear();
		ResourceCache.clearAll();
		SceneCache.clearAll();
		System.gc();
		
		Background.cloudImages = null;
		Background.skyImages = null;
		weatherEffects.clear();
	}
    
	/**
	 * Each widget's number matches a case in onMenuCommand when it is built without this, or a
	 * case in onOwnerCommand when it is built with this.
	 */
	public Widget menuButton;
	public Widget talkButton;
	public Widget profileButton;
	public Widget tradeButton;
	public Widget messageButton;
	public Widget partyInviteButton;
	public Widget partyWindowButton;
	public Widget addFriendButton;
	public Widget leaveButton;
	public Widget friendListButton;
	private Widget autoFightButton;
	public Widget eventButton;
	public Widget guildButton;
	public Widget tutorialButton;
	private Widget autoPickupButton;
	private Widget autoPotionButton;
	public Widget inviteButton;
	private Widget autoSkillsButton;
	private Widget gridButton;
	public Widget clanInviteButton;
	
	/**
	 * The labels of gridButton and guildButton are placeholders; showAutoSettings and menu case 14
	 * replace them before those popups open.
	 */
	public GameWorld() {
		profileButton = new Widget(Codes.profileLabel, 0);
		tradeButton = new Widget(Codes.tradeLabel, 1);
		messageButton = new Widget(Codes.sendMessageLabel, 2);
		partyInviteButton = new Widget(Codes.partyInviteLabel, 3);
		new Widget(Codes.shopLabel, 5);
		addFriendButton = new Widget(Codes.addFriendLabel, 7);
		new Widget("mua", 25, this);
		new Widget(Codes.worldSettingsLabel, 14);
		clanInviteButton = new Widget(Codes.clanInviteLabel, 15);
		talkButton = new Widget(Codes.talkLabel, 0, this);
		menuButton = new Widget(Codes.gameMenuLabel, 1, this);
		new Widget(Codes.openChatLabel, 4, this);
		partyWindowButton = new Widget(Codes.partyLabel, 6, this);
		eventButton = new Widget(Codes.eventsLabel, 8, this);
		guildButton = new Widget(Codes.guildModeName, 10, this);
		leaveButton = new Widget(Codes.leaveGameLabel, 12, this);
		friendListButton = new Widget(Codes.friendListLabel, 15, this);
		autoFightButton = new Widget(Codes.autoFightName, 16, this);
		tutorialButton = new Widget(Codes.tutorialLabel, 17, this);
		autoPickupButton = new Widget(Codes.autoPickupName, 18, this);
		autoPotionButton = new Widget(Codes.autoPotionName, 19, this);
		inviteButton = new Widget(Codes.inviteLabel, 20, this);
		autoSkillsButton = new Widget(Codes.autoSkillsLabel, 21, this);
		gridButton = new Widget(Codes.tradeLabel, 22, this);
	}
    
	/**
	 * Action 2 re-opens the navigator on top of this screen. Every action, handled here or not, is
	 * also passed to the superclass.
	 */
	public final void onCommand(int action, int offset) {
		switch (action) {
			case 2: {
				Game.navigator.activateFrom(this);
				break;
			}
		}
		super.onCommand(action, offset);
	}
    
	/**
	 * The cases that name a player do nothing when no popup choice is selected. Case 2 still shows
	 * the composer in that situation.
	 */
	public final void onMenuCommand(int action, int offset) {
		com.dorverio.knight.ObjectList list;
		switch (action) {
			case 0: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendByteString((byte)0, PopupMenu.currentChoice.name);
				break;
			}
			case 1: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendStringByte(PopupMenu.currentChoice.name, (byte)0);
				break;
			}
			case 2: {
				if (PopupMenu.currentChoice != null)
					ChatRegistry.open(PopupMenu.currentChoice.name, "", "", (byte)0, true);
				Game.showComposer();
				break;
			}
			case 3: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendOptionalString((byte)1, PopupMenu.currentChoice.name);
				break;
			}
			case 5: {
				PacketSender.getInstance().sendOptionalString((byte)0, "");
				break;
			}
			case 7: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendSwitchPayload((byte)0, PopupMenu.currentChoice.name, (byte)0, (short)0, 0);
				break;
			}
			// Builds the world settings popup: friend list, optional events entry, guild, auto
			// fight, auto pickup, auto potion and an optional tutorial entry. Each toggle gets the
			// turn-off prefix while its feature is on, so the label names the action a tap would
			// take.
			case 14: {
				(list = new com.dorverio.knight.ObjectList()).add(friendListButton);
				String s = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(" ").append(Codes.guildModeName).toString();
				// The guild label prefix and the presence of the event entry depend on whether the
				// player's mode is other than 0 (guild mode).
				if (player.mode != 0) {
					list.add(eventButton);
					s = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(" ").append(Codes.guildModeName).toString();
				}
				guildButton.text = s;
				list.add(guildButton);
				// Auto fight counts as on whenever movementMode is 0 or more; owner case 16
				// switches it between -1 and 0.
				if (Hero.movementMode > -1)
					autoFightButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoFightName).toString();
				else
					autoFightButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoFightName).toString();
				list.add(autoFightButton);
				
				if (Hero.autoPickupRule != null)
					autoPickupButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoPickupName).toString();
				else
					autoPickupButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoPickupName).toString();
				list.add(autoPickupButton);
				
				if (Hero.autoPotionEnabled) {
					autoPotionButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoPotionName).toString();
				} else {
					autoPotionButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoPotionName).toString();
				}
				list.add(autoPotionButton);
				
				// The tutorial entry is only offered while camera.mode is not negative.
				if (camera.mode >= 0)
					list.add(tutorialButton);
				
				Game.popup.openSimple(list, 2, Codes.worldSettingsLabel, false, null);
				break;
			}
			case 15: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendSubcommandStringAlt((byte)10, PopupMenu.currentChoice.name);
				break;
			}
		}
		super.onMenuCommand(action, offset);
	}
    
	/**
	 * Sends packet 54 with no payload, sets dialogOpen, and shows a notice with an OK button
	 * numbered -1.
	 */
	public static void requestExit() {
		PacketSender packetWriter;
		(packetWriter = PacketSender.getInstance()).createPacket((byte)54);
		packetWriter.send();
		dialogOpen = true;
		Game.showMessage(Codes.leaveSentText, new Widget(Codes.okButtonLabel, -1));
	}
	/**
	 * Handles actions from widgets built with this screen as owner. Every action then reaches the
	 * superclass as well.
	 */
	public final void onOwnerCommand(int action, int offset) {
		switch (action) {
			case 0: {
				// When the target is a kind-0 unit that the player can attack, this only takes the
				// talk button off the middle slot. Any other target is interacted with: auto
				// walking mode 1 drops to 0, the player stops, and the floating talk button is
				// hidden.
				if (activeUnit != null) {
					if (activeUnit.kind == 0 && player.canAttack(activeUnit)) {
						if (middleButton == talkButton)
							middleButton = null;
					} else {
						activeUnit.interact();
						if (Hero.movementMode == 1)
							Hero.movementMode = 0;
						player.stopMoving();
						talkButtonTicks = 0;
					}
				}
				break;
			}
			// After the select and packet-59 sends, a camera at (1, 9) resets the navigator page
			// to 0 and advances. A camera at (6, 2) also advances, but without the page reset.
			case 1: {
				Game.navigator.activateFrom(this);
				PacketSender.getInstance().sendSelect(player.mode);
				PacketSender.getInstance().sendEmpty((byte)59);
				if (camera.isAt(1, 9)) {
					Game.navigator.pageIndex = 0;
					camera.reset();
					camera.nextMode();
				} else if (camera.isAt(6, 2)) {
					camera.reset();
					camera.nextMode();
				}
				break;
			}
			case 4: {
				Game.showComposer();
				break;
			}
			case 6: {
				if (Hero.party != null)
					Game.openParty();
				break;
			}
			// Entries after the first get an icon from frame i * 3 of the icon sprite; for
			// example, entry 2 uses frame 6.
			case 8: {
				com.dorverio.knight.ObjectList list = new com.dorverio.knight.ObjectList();
				for (int i = 0; i < Codes.eventNames.length; i++) {
					// Entry 0 is only offered when the player has a mode (not -1), and it sends -1
					// rather than its index.
					if (i > 0 || player.mode != -1) {
						Widget widget = new Widget(Codes.eventNames[i], 9, i == 0 ? -1 : i, this);
						if (i > 0)
							widget.bindFrameAt(ButtonBar.iconSprite, 3, i * 3);
						list.add(widget);
					}
				}
				Game.popup.openSimple(list, 4, Codes.eventsLabel, false, null);
				break;
			}
			// The offset is the number stored in the event widget: -1 for entry 0, otherwise its
			// index.
			case 9: {
				PacketSender.getInstance().sendByteOp42((byte)offset);
				break;
			}
			// When the mode is not 0, this asks for confirmation through a button numbered 24,
			// which sends 0 and shows loading. Mode 0 sends -1 at once.
			case 10: {
				if (player.mode != 0)
					Game.showMessage(Codes.guildModePrompt, new Widget(Codes.turnOnPrefix, 24, this));
				else
					PacketSender.getInstance().sendByteOp42((byte)-1);
				break;
			}
			case 12: {
				requestExit();
				break;
			}
			case 13: {
				PacketSender.getInstance().sendByteOp51((byte)offset);
				break;
			}
			// Before the friend list has loaded, this only requests it. Once loaded, the shared
			// items are set first, then the scroller, visible range, highlight and actions are
			// rebuilt in order, and the screen opens on page 99.
			case 15: {
				if (!ItemListScreen.loaded) {
					PacketSender.getInstance().sendByteString((byte)4, "");
					Game.showMessage(Codes.requestSentText, new Widget(Codes.requestSentOkLabel, -1));
				} else {
					ItemListScreen.getInstance().items = ItemListScreen.sharedItems;
					ItemListScreen.getInstance().mode = 0;
					ItemListScreen.getInstance().rebuildScroller();
					ItemListScreen.getInstance().updateVisibleRange();
					ItemListScreen.getInstance().updateHighlight();
					ItemListScreen.getInstance().showActions();
					ItemListScreen.getInstance().title = Codes.friendListLabel;
					ItemListScreen.getInstance().page = 99;
					ItemListScreen.getInstance().activateFrom(this);
				}
				break;
			}
			case 16: {
				if (Hero.movementMode > -1)
					Hero.movementMode = -1;
				else
					Hero.movementMode = 0;
				break;
			}
			// Restarts the camera sequence by clearing its target, setting mode -1 and step 0,
			// then calling nextMode before start.
			case 17: {
				camera.target = null;
				camera.mode = -1;
				camera.step = 0;
				camera.nextMode();
				camera.start();
				break;
			}
			// While auto pickup is on, this only sets dropPending; onTick then clears the rule and
			// refreshes the settings. While it is off, the settings screen opens.
			case 18: {
				if (Hero.autoPickupRule != null)
					Hero.autoPickupRule.dropPending = true;
				else
					Game.openPickupSettings();
				break;
			}
			case 19: {
				if (Hero.autoPotionEnabled) {
					Hero.autoPotionEnabled = false;
					Settings.refreshAutoPotion();
				} else {
					Game.openPotionSettings();
				}
				break;
			}
			case 20: {
				if (PopupMenu.currentChoice != null)
					PacketSender.getInstance().sendByteStringOp68((byte)0, PopupMenu.currentChoice.name);
				break;
			}
			case 21: {
				Game.openSkillSlots();
				break;
			}
			case 22: {
				Renderer.showGrid = !Renderer.showGrid;
				Settings.refreshDisplay();
				break;
			}
			case 24: {
				PacketSender.getInstance().sendByteOp42((byte)0);
				Game.showLoading();
				break;
			}
			// Queues weather type 0, not scattered, with count -4 for 300 seconds.
			case 25: {
				queueWeather((byte)0, false, -4, 300);
				break;
			}
		}
		super.onOwnerCommand(action, offset);
	}
	
	/**
	 * Counts down once per tick while the floating talk button is shown; render draws that button
	 * only while the count is positive.
	 */
	public static byte talkButtonTicks = 0;
	/**
	 * While dragging is set, onTick places the scene at the pointer minus the drag start, clamped
	 * to the scroll range.
	 */
	public static boolean dragging = false;
	public static int dragStartX;
	public static int dragStartY;
	public static int pointerX;
	public static int pointerY;
	public static int unusedCounter = 0;
	/**
	 * Set by requestExit.
	 */
	public static boolean dialogOpen = false;
	/**
	 * Read cursors into units and Config.sceneEntities for the depth merge in render.
	 */
	private int unitIndex;
	private int entityIndex;
	private Creature currentUnit;
	/**
	 * Sentinels with y at 10000 stand in for a list that has run out, so the other list always
	 * wins the comparison.
	 */
	private Creature endUnit = new Creature();
	private static Entity currentEntity;
	private static Entity endEntity = new Entity();
	/**
	 * Shake offsets, reset to 0 at the start of every frame.
	 */
	private static int cameraOffsetX = 0;
	private static int cameraOffsetY = 0;
	/**
	 * Draws in world space shifted by the shake offset: overlay, map, the low animation layer,
	 * then units and entities merged by depth, particles, target info, the upper layer, texts,
	 * speech bubbles and weather. It then draws the HUD and overlays. An exception is printed, and
	 * the next frame starts over.
	 */
	public final void render(com.dorverio.knight.ScaledGraphics g) {
		try {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
			
			// A timer above 100 jitters only vertically; at or below 100 it jitters on both axes.
			// The timer falls by one each frame.
			if (Config.shakeTimer > 0) {
				if (Config.shakeTimer > 100) {
					cameraOffsetY = MathUtil.randomBelow(3);
					if (Config.shakeTimer == 101)
						Config.shakeTimer = 0;
				} else {
					cameraOffsetY = MathUtil.randomBelow(3);
					cameraOffsetX = MathUtil.randomRange(0, 2);
				}
				Config.shakeTimer--;
			}
			// The shake offset is applied before the scene scroll, so everything drawn until
			// resetClip moves with both.
			g.translate(cameraOffsetX, cameraOffsetY);
			
			g.translate(-Screen.sceneLayer.x, -Screen.sceneLayer.y);
			if (Game.overlay != null)
				Game.overlay.render(g);
			
			Game.map.render(g);
			if (camera.mode >= 0 && !Game.popup.isShown && Game.activeDialog == null && Game.activeScreen == this && !ChatScreen.visible && Game.activeMenu == null && Game.activeScreen == Game.world)
				camera.drawCursor(g);
			
			// tapScene sets 8 ticks, and the frame is (4 - ticks / 2) modulo the frame count: 8
			// ticks gives frame 0, 7 gives 1, and 2 gives 3.
			if (Game.compactLayout && Hero.tapMarkerTicks > 0 && player.activeTarget != null && Hero.pathTargetX >= 0)
				Renderer.targetMarker.drawFrame((4 - Hero.tapMarkerTicks / 2) % Renderer.targetMarker.frameCount, Hero.pathTargetX, Hero.pathTargetY, 0, 3, g);
				
				
			
			// Only animations on layer -1 that are neither removed nor finished are drawn here,
			// under the units.
			for (int i = animations.size() - 1; i >= 0; i--) {
				Animation2 animation;
				if ((animation = (Animation2)animations.get(i)) != null && animation.layer == -1 && !animation.removed && !animation.finished)
					animation.render(g);
			}
            
            
			// Draw actors and scene entities merged by depth
			unitIndex = 0;
			entityIndex = 0;
			endUnit.posY = 10000;
			endEntity.y = 10000;
			
			// An entity is drawn first when the unit's foot (posY + halfHeight) is at or below
			// entity.y + tileSize. For example, a foot at 200 against an entity at 160 with
			// 32-pixel tiles gives 200 >= 192, so the entity is drawn first. A null entity slot
			// falls to the unit branch and is skipped there.
			while (unitIndex < units.size() || entityIndex < Config.sceneEntities.length) {
				currentUnit = endUnit;
				currentEntity = endEntity;
				if (unitIndex < units.size())
					currentUnit = (Creature)units.get(unitIndex);
				if (entityIndex < Config.sceneEntities.length)
					currentEntity = Config.sceneEntities[entityIndex];
					
				if (currentEntity != null && currentUnit.posY + currentUnit.halfHeight >= currentEntity.y + Config.tileSize) {
					ImageEntry imageEntry;
					Entity entity;
					// Sprite size is read from the item image the first time it is loaded. Until
					// then, culling uses the zero size.
					if (((entity = currentEntity).spriteH == 0 || entity.spriteW == 0) && (imageEntry = ImageCache.getItemImage(entity.imageId)).image != null) {
						entity.spriteW = com.dorverio.knight.Bitmap.getWidth(imageEntry.image.image);
						entity.spriteH = com.dorverio.knight.Bitmap.getHeight(imageEntry.image.image);
					}
					// The view test widens the entity's rectangle by its sprite size on every
					// side, so sprites that are partly on screen are still drawn.
					if (entity.x + entity.offsetX + entity.spriteW >= Screen.sceneLayer.x && entity.x + entity.offsetX - entity.spriteW <= Screen.sceneLayer.x + Game.viewWidth && entity.y + entity.offsetY + entity.spriteH >= Screen.sceneLayer.y && entity.y + entity.offsetY - entity.spriteH <= Screen.sceneLayer.y + Game.viewHeight)
						currentEntity.render(g);
					entityIndex++;
				} else {
					if (Creature.inViewOf(currentUnit))
						currentUnit.render(g);
					unitIndex++;
					if (currentEntity == null)
						entityIndex++;
				}
			}
			
			
			
			// Particles cycle over six frames: at frameCounter 13 the offset is 13 % 6 = 1 times
			// dx.
			for (int i = 0; i < Config.particles.size(); i++) {
				Particle particle = (Particle)Config.particles.get(i);
				g.drawRegion(ButtonBar.arrowImage, 0, 0, 12, 16, Config.particleSprites[particle.spriteIndex], particle.x + Game.frameCounter % 6 * particle.dx, particle.y + Game.frameCounter % 6 * particle.dy, 3);
				ButtonBar.drawShadowText(g, particle.label, particle.textX + Game.frameCounter % 6 * particle.dx, particle.textY + Game.frameCounter % 6 * particle.dy, particle.color);
			}
			
			// Target info is shown for any active unit except kind 1.
			if (activeUnit != null && activeUnit.kind != 1)
				activeUnit.drawActiveInfo(g);
				
			for (int i = animations.size() - 1; i >= 0; i--) {
				Animation2 animation;
				if ((animation = (Animation2)animations.get(i)) != null && animation.layer == 0 && !animation.removed && !animation.finished)
					animation.render(g);
			}
			
			
			// Text Effect
			for (int i = 0; i < textEffects.size(); i++) {
				Animation2 animation;
				if (Creature.inView((animation = (Animation2)textEffects.get(i)).posX, animation.posY, 10, 10)) {
					if (!animation.removed && !animation.finished)
						animation.render(g);
				}
			}
			
			// Speech bubbles come after all effects, so they stay on top of them.
			for (int i = 0; i < units.size(); i++) {
				Creature actor;
				if ((actor = (Creature)units.get(i)).speechBubble != null && actor.speechBubble.lines != null)
					actor.speechBubble.render(g);
			}
			for (int i = 0; i < weatherEffects.size(); i++) {
				WeatherEffect weather;
				(weather = (WeatherEffect)weatherEffects.get(i)).render(g);
			}
			
			Creature.drawActiveMarker(g);
			Game.resetClip(g);
			// onTick has already placed the talk button in screen coordinates by subtracting the
			// scene scroll.
			if (talkButtonTicks > 0 && talkButton != null)
				talkButton.render(g, talkButton.x, talkButton.y);
				
			// The HUD shows only when no popup is open (or the popup is mode 2), no dialog covers
			// it except during the listed camera steps, and this screen is active with no chat or
			// menu over it.
			if (!Game.popup.isShown || PopupMenu.popupMode == 2) {
				if (Game.activeDialog == null || (camera.mode == 5 && camera.step < 8 || Game.compactLayout && (camera.mode == 0 || camera.mode == 1))) {
					if (Game.activeScreen == this && !ChatScreen.visible && Game.activeMenu == null && Game.activeScreen == Game.world) {
						if (player.activeDialog == null) {
							// Compact layout puts the minimap at the top right. The full layout
							// places it 3 px from the right edge with its bottom 23 px above the
							// view's bottom edge.
							if (Game.compactLayout)
								g.translate(Game.viewWidth - Game.miniMap.width * MiniMapRenderer.scale, 0);
							else
								g.translate(Game.viewWidth - Game.miniMap.width * MiniMapRenderer.scale - 3, Game.viewHeight - 23 - Game.miniMap.height * MiniMapRenderer.scale);
							if (Game.compactLayout) {
								ButtonBar.drawFramedPanel(g, Game.miniMap.width * MiniMapRenderer.scale - 40, Game.miniMap.height * MiniMapRenderer.scale - 19, 40, 35, 1);
								com.dorverio.knight.Drawing.smallFont.drawString(g, new StringBuffer(String.valueOf(Codes.goldPrefix)).append(Config.getGoldText()).toString(), Game.miniMap.width * MiniMapRenderer.scale - 37 + 17, Game.miniMap.height * MiniMapRenderer.scale + 3, 2);
							} else if (Game.compact) {
								com.dorverio.knight.Drawing.largeFont.drawString(g, new StringBuffer(String.valueOf(Codes.goldPrefix)).append(Config.getGoldText()).toString(), 14, -13, 2);
							} else {
								ButtonBar.drawFramedPanel(g, Game.miniMap.width * MiniMapRenderer.scale - 37, -17, 40, 35, 1);
								com.dorverio.knight.Drawing.smallFont.drawString(g, new StringBuffer(String.valueOf(Codes.goldPrefix)).append(Config.getGoldText()).toString(), Game.miniMap.width * MiniMapRenderer.scale - 34 + 17, -14, 2);
							}
							if (MiniMapRenderer.visible)
								Game.miniMap.paint(g);
							Game.resetClip(g);
							Renderer.drawHud(g, 0, 0, !Game.compact, com.dorverio.knight.Drawing.regular);
							Renderer.drawBars(g);
							if (!Game.compactLayout && player.state != 4)
								renderer.drawStatusBar(g);
							renderer.drawAlerts(g);
							if (!Game.popup.isShown)
								renderer.drawMenuHints(g);
							// Counts above 20 show as "20+": 21 shows "20+", and 20 shows "20".
							if (Renderer.badgeCount > 0) {
								g.drawImage(ButtonBar.badgeImage, Renderer.badgeX, Renderer.badgeY, 0);
								String badge = new StringBuffer(String.valueOf(Renderer.badgeCount)).toString();
								if (Renderer.badgeCount > 20)
									badge = "20+";
								ButtonBar.drawShadowText(g, badge, Renderer.badgeX + 17, Renderer.badgeY - 1, 0);
							}
						}
						Game.resetClip(g);
						// The tip line appears only when no prompt is up, tips are enabled and no
						// popup is open.
						if (renderer.prompt == null && Renderer.showTip && !Game.popup.isShown)
							if (Game.compactLayout)
								drawCompactHud(g);
							else
								drawFullHud(g);
					}
				}
			}
			Game.resetClip(g);
			if (camera.mode >= 0 && !Game.popup.isShown && Game.activeDialog == null && !ChatScreen.visible && Game.activeMenu == null && Game.activeScreen == Game.world)
				camera.drawOverlay(g);
			Renderer.drawOverlays(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// The tips under the HUD's bars: touch hints, or the keypad's keys.
	private void drawCompactHud(com.dorverio.knight.ScaledGraphics g) {
		ButtonBar.drawShadowText(g, Codes.touchTip, Game.centerX, 2 * Game.lineHeight + 20, 2);
	}
	private void drawFullHud(com.dorverio.knight.ScaledGraphics g) {
		ButtonBar.drawShadowText(g, Codes.keyTip, Game.centerX, 2 * Game.lineHeight + 20, 2);
	}
	
	/**
	 * Runs the per-frame simulation in a fixed order: camera, tap marker, overlay and active scene
	 * entities, units and their depth sort, animations, texts, scene and minimap scroll, weather,
	 * cache refresh, target cleanup, and finally the merge of staged animations. The auto pickup
	 * drop, the talk button and the periodic purge run even if that part throws.
	 */
	public final void onTick() {
		try {
			if (camera.mode >= 0)
				camera.tick();
			if (Hero.tapMarkerTicks > 0)
				Hero.tapMarkerTicks--;
			if (Game.overlay != null)
				Game.overlay.onTick();
			for (int i = 0; i < Config.sceneEntities.length; i++)
				if (Config.sceneEntities[i] != null && Config.sceneEntities[i].state == 1)
					Config.sceneEntities[i].update();
            
			// Removed or null units are dropped in place, with i stepped back so the next element
			// is not skipped; the rest get a sort key at their foot (posY + halfHeight) before
			// the depth sort.
			for (int i = 0; i < units.size(); i++) {
				Creature actor;
				if ((actor = (Creature)units.get(i)) != null && !actor.removed) {
					actor.onTick();
					actor.sortKey = actor.posY + actor.halfHeight;
				} else {
					units.remove(actor);
					i--;
				}
			}
			// Sorting follows the key update, so render's merge sees the new foot positions.
			MathUtil.sortByDepth(units);
            
			// Finished animations stay in the list as reusable slots for findFreeSlot; only null
			// or removed ones are dropped, with i stepped back.
			for (int i = 0; i < animations.size(); i++) {
				Animation2 animation;
				if ((animation = (Animation2)animations.get(i)) != null && !animation.removed) {
					if (!animation.finished)
						animation.update();
				} else {
					animations.removeAt(i);
					i--;
				}
			}
            
			for (int i = 0; i < textEffects.size(); i++) {
				Animation2 animation;
				if ((animation = (Animation2)textEffects.get(i)) != null && !animation.removed) {
					if (!animation.finished)
						animation.update();
				} else {
					textEffects.remove(animation);
					i--;
				}
			}
            
			// When panTarget equals panMax, the scene aims at the middle of its scroll range.
			if (Config.panTarget == Config.panMax)
				Screen.sceneLayer.setTarget(Screen.sceneLayer.maxX / 2, Screen.sceneLayer.maxY / 2);
			else if (player.activeDialog == null) {
				if (dragging) {
					Scroller scroller = Screen.sceneLayer;
					// Example: with maxX 400, a pointer at 50 and a drag start at 120, nx is -70,
					// which is clamped to 0. Setting the target as well as the position stops
					// stepBounded from pulling the scene back.
					int nx = pointerX - dragStartX;
					int ny = pointerY - dragStartY;
					if (nx < 0)
						nx = 0;
					if (nx > scroller.maxX)
						nx = scroller.maxX;
					if (ny < 0)
						ny = 0;
					if (ny > scroller.maxY)
						ny = scroller.maxY;
					scroller.x = nx;
					scroller.y = ny;
					scroller.targetX = nx;
					scroller.targetY = ny;
				} else
					Screen.sceneLayer.setTarget(player.posX - Game.cameraMarginX, player.posY - Game.cameraMarginY);
			} else {
				// During a dialog, the view stays on the player horizontally and rises vertically
				// to the kind-2 NPC; with a margin of 80, it aims at the NPC's posY - 100.
				Creature actor;
				if ((actor = Creature.findByIdKind(player.activeDialog.npcId, (byte)2)) != null)
					Screen.sceneLayer.setTarget(player.posX - Game.cameraMarginX, actor.posY - Game.cameraMarginY - Game.cameraMarginY / 4);
				else
					Screen.sceneLayer.setTarget(player.posX - Game.cameraMarginX, player.posY - Game.cameraMarginY);
			}
			Screen.sceneLayer.stepBounded();
			// Centres the minimap on the player's tile. For example, posX 640 with 32-pixel tiles
			// is tile 20; minus half of a 30-wide map gives 5, and at scale 2 the target is 10.
			Game.miniMap.viewport.setTarget((player.posX / Config.tileSize - Game.miniMap.width / 2) * MiniMapRenderer.scale, (player.posY / Config.tileSize - Game.miniMap.height / 2) * MiniMapRenderer.scale);
			Game.miniMap.viewport.stepBounded();
			// Type 4 is dropped once finished, type 5 once finished with no particles left, and
			// any other type once its particles are gone. Wind updates whenever the list was
			// non-empty at the start of the loop, even if everything was removed.
			boolean weatherActive = false;
			for (int i = 0; i < weatherEffects.size(); i++) {
				weatherActive = true;
				WeatherEffect weather;
				(weather = (WeatherEffect)weatherEffects.get(i)).update();
				if (weather.type == 4) {
					if (weather.finished) {
						weatherEffects.remove(weather);
						i--;
					}
				} else if (weather.type == 5) {
					if (weather.finished && weather.particles.size() == 0) {
						weatherEffects.remove(weather);
						i--;
					}
				} else if (weather.particles.size() == 0) {
					weatherEffects.remove(weather);
					i--;
				}
			}
			if (weatherActive)
				WeatherEffect.updateWind();
			// Runs only on the single tick where frameCounter equals 2400 exactly.
			if (Game.frameCounter == 2400) {
				SceneCache.refresh();
				MathUtil.clearTables();
			}
			
			if (activeUnit != null && activeUnit.removed)
				activeUnit = null;
			// Queued animations are only merged here, after the animations loop has finished, so
			// queueing during iteration never changes the list being walked.
			int pendingCount = pendingAnimations.size();
			// The count is taken before the loop, and each pass takes element 0 and then removes
			// it, so the staged list empties in the order things were queued.
			for (int i = 0; i < pendingCount; i++) {
				Animation2 animation = (Animation2)pendingAnimations.get(0);
				int slot;
				if ((slot = findFreeSlot(animations)) == animations.size())
					animations.add(animation);
				else
					animations.setElementAt(animation, slot);
				pendingAnimations.removeAt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Completes the auto pickup switch-off that owner case 18 requested.
		if (Hero.autoPickupRule != null && Hero.autoPickupRule.dropPending) {
			Hero.autoPickupRule = null;
			Settings.refreshAutoPotion();
		}
		if (talkButtonTicks > 0) {
			// The button is placed 30 px above the top of the actor's half height, in screen
			// coordinates.
			if (talkButton != null) {
				Creature actor;
				// The floating talk button follows the actor whose id is stored in talkButton.followId,
				// and hides when that actor is gone.
				if ((actor = Creature.findByIdKind(talkButton.followId, (byte)0)) == null)
					talkButtonTicks = 0;
				else
					talkButton.setCoords(actor.posX - Screen.sceneLayer.x, actor.posY - Screen.sceneLayer.y - actor.halfHeight - 30);
			}
			talkButtonTicks--;
		}
		// Stale caches are purged when more than 300 seconds have passed since the last save;
		// Game.currentTime is in milliseconds.
		if (!Game.compactLayout && (Game.currentTime - lastSaveTime) / 1000L > 300L) {
			saveState();
		}
	}
	private static long lastSaveTime = 0L;
	/**
	 * Records the time first, so the check in onTick waits another 300 seconds before purging the
	 * three image caches again.
	 */
	private static void saveState() {
		lastSaveTime = Game.currentTime;
		ImageCache.purgeStale(Monster2.monsterImages);
		ImageCache.purgeStale(itemImages);
		ImageCache.purgeStale(ShopItem.petImages);
	}
	
	/**
	 * Key handling by the superclass is skipped while paused, but moveVertically still runs every
	 * time.
	 */
	public final void handleKeyInput() {
		if (!Hero.paused)
			super.handleKeyInput();
		if (player != null)
			player.moveVertically();
	}
	
	/**
	 * Works only in compact layout. The hover of the floating talk button is updated before the
	 * superclass handles buttons.
	 */
	public final void handleTouch() {
		if (Game.compactLayout) {
			if (talkButtonTicks > 0 && talkButton != null)
				talkButton.updateHover();
			super.handleTouch();
			renderer.handleTouch();
			// A tap on the scene that no button took: on the target it acts, on another unit it
			// targets that unit, elsewhere the player walks there.
			if (Game.pointerPressed && Game.pointerY < Game.screenHeight - Game.barHeight - 5) {
				Game.pointerPressed = false;
				tapScene(Game.pointerX + Screen.sceneLayer.x, Game.pointerY + Screen.sceneLayer.y);
			}
		}
	}
	
	// A unit is tapped within 16 px of its middle and from 40 px above its feet to 8 px below.
	private void tapScene(int x, int y) {
		// Taps are ignored while the player is in state 4, in a dialog, or blocked from moving.
		if (player.state == 4 || player.activeDialog != null || Hero.moveBlocked)
			return;
		Creature tapped = null;
		// When several units are hit, the closest to a point 12 px above their feet wins; the
		// player itself is never picked.
		for (int i = 0; i < units.size(); i++) {
			Creature unit = (Creature)units.get(i);
			if (unit != player && !unit.removed && MathUtil.abs(unit.posX - x) <= 16 && y >= unit.posY - 40 && y <= unit.posY + 8
					&& (tapped == null || Creature.distance(unit.posX, unit.posY - 12, x, y) < Creature.distance(tapped.posX, tapped.posY - 12, x, y)))
				tapped = unit;
		}
		// A second tap on the current target performs the primary action instead of re-selecting
		// it.
		if (tapped == activeUnit && tapped != null) {
			player.doPrimaryAction();
			return;
		}
		if (tapped != null) {
			activeUnit = tapped;
			return;
		}
		// The path is searched from the spot back to the player with at most 20 steps, as for the
		// auto-fight's walk back; a wall, or a spot it cannot reach, is refused.
		int tile = Game.map.tileAt(x, y);
		short[] path = null;
		if (tile != 1 && tile != -1)
			path = findPath(x / Config.tileSize, y / Config.tileSize, player.posX / Config.tileSize, player.posY / Config.tileSize, 20);
		// With maxSteps 20, findPath gives up with an array of at least 21 entries, so a length
		// above 20 means there is no route.
		if (tile == 1 || tile == -1 || path != null && path.length > 20) {
			Game.showMessage(Codes.noPathFound);
			return;
		}
		// findPath has no path to a spot next to the player: it is one step.
		if (path == null)
			path = new short[] { (short)((x / Config.tileSize << 8) + y / Config.tileSize) };
		player.moveHorizontally();
		// The walk starts from the current position; pathIndex 0 is the player's end of the route,
		// because findPath traces from the player's tile back to the tapped spot.
		player.homeX = player.posX;
		player.homeY = player.posY;
		player.destX = x;
		player.destY = y;
		player.pathIndex = 0;
		player.pathData = path;
		Hero.pathTargetX = x;
		Hero.pathTargetY = y;
		// Eight ticks drive the marker animation that render draws.
		Hero.tapMarkerTicks = 8;
		player.activeTarget = player.pathData;
	}
	
	/**
	 * Builds the same toggle labels as menu case 14, plus the skill slots entry and the grid
	 * toggle, whose prefix follows Renderer.showGrid.
	 */
	public final void showAutoSettings() {
		com.dorverio.knight.ObjectList list = new com.dorverio.knight.ObjectList();
		if (Hero.movementMode > -1)
			getInstance().autoFightButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoFightName).toString();
		else
			getInstance().autoFightButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoFightName).toString();
		list.add(getInstance().autoFightButton);
		
		if (Hero.autoPickupRule != null)
			getInstance().autoPickupButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoPickupName).toString();
		else
			getInstance().autoPickupButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoPickupName).toString();
		list.add(getInstance().autoPickupButton);
		
		if (Hero.autoPotionEnabled)
			getInstance().autoPotionButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.autoPotionName).toString();
		else
			getInstance().autoPotionButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.autoPotionName).toString();
		list.add(getInstance().autoPotionButton);
		list.add(getInstance().autoSkillsButton);
		
		gridButton.text = new StringBuffer(String.valueOf(Codes.turnOnPrefix)).append(Codes.gridName).toString();
		if (Renderer.showGrid)
			gridButton.text = new StringBuffer(String.valueOf(Codes.turnOffPrefix)).append(Codes.gridName).toString();
		list.add(getInstance().gridButton);
		Game.popup.openSimple(list, 2, Codes.autoSettingsTitle, false, null);
	}
	
	/**
	 * Every queue method here stages its effect in pendingAnimations, and it becomes visible only
	 * after the next onTick merges it.
	 */
	public static void queueSkill(int id, int casterId, byte casterKind, com.dorverio.knight.ObjectList targets) {
		AttackOrder caster = new AttackOrder((short)casterId, casterKind);
		SkillEffect effect = new SkillEffect(id, caster, targets, 0);
		pendingAnimations.add(effect);
	}
	/**
	 * A single target gets amount and remaining through setOffset before it is wrapped in the
	 * list.
	 */
	public static void queueSkillAt(int id, int casterId, byte casterKind, int targetId, byte targetKind, int amount, int remaining) {
		com.dorverio.knight.ObjectList targets = new com.dorverio.knight.ObjectList();
		AttackOrder target;
		(target = new AttackOrder((short)targetId, targetKind)).setOffset(amount, remaining);
		targets.add(target);
		AttackOrder caster = new AttackOrder((short)casterId, casterKind);
		SkillEffect effect = new SkillEffect(id, caster, targets, 0);
		pendingAnimations.add(effect);
	}
	public static void queueSkillAtFlags(int id, int casterId, byte casterKind, int targetId, byte targetKind, int amount, int remaining, byte variant) {
		com.dorverio.knight.ObjectList targets = new com.dorverio.knight.ObjectList();
		AttackOrder target;
		(target = new AttackOrder((short)targetId, targetKind)).setOffset(0, remaining);
		targets.add(target);
		AttackOrder caster = new AttackOrder((short)casterId, (byte)0);
		// The id, casterKind and amount parameters are ignored here; skill 68 with caster kind 0 is
		// always queued.
		SkillEffect effect = new SkillEffect(68, caster, targets, variant);
		pendingAnimations.add(effect);
	}
	/**
	 * The caster is always built with kind 1.
	 */
	public static void queueSkillMode(int id, int casterId, byte casterKind, com.dorverio.knight.ObjectList targets, byte mode) {
		AttackOrder caster = new AttackOrder((short)casterId, (byte)1);
		SkillEffect effect = new SkillEffect(id, caster, targets, mode);
		pendingAnimations.add(effect);
	}
	public static void queueSkillLife(int id, int casterId, byte casterKind, com.dorverio.knight.ObjectList targets, byte mode, int life) {
		AttackOrder caster = new AttackOrder((short)casterId, casterKind);
		SkillEffect effect;
		(effect = new SkillEffect(id, caster, targets, mode)).lifespan = life;
		pendingAnimations.add(effect);
	}
	public static void queueSkillPair(int id, int casterId, byte casterKind, int targetId, byte targetKind, int amount, int remaining, byte variant) {
		com.dorverio.knight.ObjectList targets = new com.dorverio.knight.ObjectList();
		AttackOrder target;
		(target = new AttackOrder((short)targetId, targetKind)).setOffset(amount, remaining);
		targets.add(target);
		AttackOrder caster = new AttackOrder((short)casterId, casterKind);
		SkillEffect effect = new SkillEffect(id, caster, targets, variant);
		pendingAnimations.add(effect);
	}
	/**
	 * Builds an AnimatedEffect from spec alone and returns it without queueing it.
	 */
	public static Entity createEffect(String text, String spec) {
		return new AnimatedEffect(spec);
	}
	public static void queueSkillWithLife(int id, int casterId, byte casterKind, com.dorverio.knight.ObjectList targets, int life, int variant) {
		AttackOrder caster = new AttackOrder((short)casterId, casterKind);
		SkillEffect effect;
		(effect = new SkillEffect(id, caster, targets, variant)).lifespan = life;
		pendingAnimations.add(effect);
	}
	public static void queueEffect(int type, int x, int y) {
		Effect effect = new Effect(type, x, y);
		pendingAnimations.add(effect);
	}
	public static void queueSpawn(int type, int spawnX, int spawnY, int lifespan, short srcId, byte srcKind) {
		SkillEffect effect = new SkillEffect(type, spawnX, spawnY, lifespan, srcId, srcKind);
		pendingAnimations.add(effect);
	}
	/**
	 * Texts skip the staging list and go straight into textEffects, replacing the first finished
	 * entry if there is one.
	 */
	public static void queueText(String text, int textX, int textY, int textDirection) {
		FloatingText floatingText = new FloatingText(text, textX, textY, textDirection);
		int i;
		if ((i = findFreeSlot(textEffects)) == textEffects.size())
			textEffects.add(floatingText);
		else
			textEffects.setElementAt(floatingText, i);
	}
	/**
	 * Passes 8 to FloatingText where queueText passes the direction, along with the size.
	 */
	public static void queueTextStyled(String text, int textX, int textY, int textDirection, int textSize) {
		FloatingText floatingText = new FloatingText(text, textX, textY, 8, textSize);
		int i;
		if ((i = findFreeSlot(textEffects)) == textEffects.size())
			textEffects.add(floatingText);
		else
			textEffects.setElementAt(floatingText, i);
	}
	/**
	 * The new unit is appended, and its place in the depth order is fixed at the next onTick sort.
	 */
	public static void addUnit(Creature actor) {
		units.add(actor);
	}
    
	// Pathfinding
	private int pathStartX;
	private int pathStartY;
	/**
	 * Labels cells of Game.map.grid with step numbers, starting at 1 on the start cell. Each
	 * iteration moves to the open neighbour closest to the end, then rescans the whole grid for
	 * any labelled cell with an open neighbour whose label plus distance beats the current cell,
	 * and jumps back there. On reaching the end, it walks down the labels, so path[0] is the end
	 * tile and path[step - 1] is the start tile.
	 */
	public final short[] findPath(int startX, int startY, int endX, int endY, int maxSteps) {
		short[] path = null;
		// Returns null, not an empty array, when the two tiles are at most one tile apart by
		// Creature.distance; callers must handle that.
		if (Creature.distance(startX * Config.tileSize, startY * Config.tileSize, endX * Config.tileSize, endY * Config.tileSize) <= Config.tileSize)
			return path;
		path = null;
		pathStartX = 0;
		pathStartY = 0;
		startX -= pathStartX;
		startY -= pathStartY;
		endX -= pathStartX;
		endY -= pathStartY;
		// Rebuilds the grid from the tile ids each call: tile id 1 or -1 becomes -1 (wall),
		// anything else 0 (unvisited). Cells whose flat index is past the tile ids keep their
		// previous value.
		for (int j = 0; j < Game.map.grid.length; j++) {
			for (int k = 0; k < Game.map.grid[j].length; k++) {
				int l;
				// Row-major flat index into collision, e.g. with 20 columns, cell (3, 2) is index 2
				// * 20 + 3 = 43.
				if ((l = (pathStartY + k) * Game.map.widthTiles + (pathStartX + j)) < Game.map.collision.length)
					if (Game.map.collision[l] == 1 || Game.map.collision[l] == -1)
						Game.map.grid[j][k] = -1;
					else
						Game.map.grid[j][k] = 0;
			}
		}
        
		int cellX = startX;
		int cellY = startY;
		// The origin is kept so the trace-back knows where to stop.
		int originX = (short)cellX;
		int originY = (short)cellY;
		// The start is labelled 1, and its neighbours get step 2. Labels are stored as bytes,
		// which is why traces stop below 127.
		Game.map.grid[cellX][cellY] = 1;
		short step = 2;
		int gridWidth = Game.map.grid.length;
		int gridHeight = Game.map.grid[0].length;
		int iterations = 0;
		// Hard cap of 1000 iterations; if it runs out without reaching the end, path stays null
		// and falls back to a maxSteps + 1 sized empty array below.
		while (++iterations <= 1000) {
			int nextX = -1;
			int nextY = -1;
			// Neighbours are tried in the order +x, -x, +y, -y; on equal distance the earlier one
			// is kept.
			if (cellX + 1 < gridWidth && Game.map.grid[cellX + 1][cellY] == 0) {
				Game.map.grid[cellX + 1][cellY] = (byte)step;
				nextX = cellX + 1;
				nextY = cellY;
			}
			if (cellX - 1 >= 0 && Game.map.grid[cellX - 1][cellY] == 0) {
				Game.map.grid[cellX - 1][cellY] = (byte)step;
				if (nextX == -1 || MathUtil.distance(nextX, nextY, endX, endY) > MathUtil.distance(cellX - 1, cellY, endX, endY)) {
					nextX = cellX - 1;
					nextY = cellY;
				}
			}
			if (cellY + 1 < gridHeight && Game.map.grid[cellX][cellY + 1] == 0) {
				Game.map.grid[cellX][cellY + 1] = (byte)step;
				if (nextX == -1 || MathUtil.distance(nextX, nextY, endX, endY) > MathUtil.distance(cellX, cellY + 1, endX, endY)) {
					nextX = cellX;
					nextY = cellY + 1;
				}
			}
			if (cellY - 1 >= 0 && Game.map.grid[cellX][cellY - 1] == 0) {
				Game.map.grid[cellX][cellY - 1] = (byte)step;
				if (nextX == -1 || MathUtil.distance(nextX, nextY, endX, endY) > MathUtil.distance(cellX, cellY - 1, endX, endY)) {
					nextX = cellX;
					nextY = cellY - 1;
				}
			}
			boolean moved = false;
			if (nextX != -1) {
				cellX = nextX;
				cellY = nextY;
				moved = true;
			} else {
				// At a dead end, the cell is moved to 1000,1000 so its large distance lets any
				// frontier cell in the scan below win.
				cellY = 1000;
				cellX = 1000;
			}
			for (short scanX = 0; scanX < gridWidth; scanX++) {
				for (short scanY = 0; scanY < gridHeight; scanY++) {
					if (Game.map.grid[scanX][scanY] > 1) {
						boolean frontier = false;
						byte[][] grid = Game.map.grid;
						if (scanX + 1 < grid.length && grid[scanX + 1][scanY] == 0)
							frontier = true;
						else if (scanX - 1 >= 0 && grid[scanX - 1][scanY] == 0)
							frontier = true;
						else if (scanY + 1 < grid[scanX].length && grid[scanX][scanY + 1] == 0)
							frontier = true;
						else if (scanY - 1 >= 0 && grid[scanX][scanY - 1] == 0) {
							frontier = true;
						}
						if (frontier) {
							// Example: a frontier cell labelled 3 and 4 from the end beats the
							// current step 6 at 5 from the end, because 7 < 11; the search resumes
							// there with step 3.
							if (Game.map.grid[scanX][scanY] + MathUtil.distance(scanX, scanY, endX, endY) < step + MathUtil.distance(cellX, cellY, endX, endY)) {
								cellX = scanX;
								cellY = scanY;
								step = (short)Game.map.grid[scanX][scanY];
								moved = true;
							}
						}
					}
				}
			}
			if (cellX == endX && cellY == endY) {
				// A path of 127 or more steps is not traced; an empty maxSteps + 1 array is returned
				// instead, matching the byte-label limit.
				if (step >= 127)
					path = new short[maxSteps + 1];
				else {
					int i = 0;
					path = new short[step];
					while (true) {
						path[i] = (short)((cellX << 8) + cellY);
						// Each trace step moves to a neighbour whose label is exactly one less, in
						// the same +x, -x, +y, -y order.
						if (cellX + 1 < gridWidth && Game.map.grid[cellX + 1][cellY] == Game.map.grid[cellX][cellY] - 1) {
							cellX = (short)(cellX + 1);
						} else if (cellX - 1 >= 0 && Game.map.grid[cellX - 1][cellY] == Game.map.grid[cellX][cellY] - 1) {
							cellX = (short)(cellX - 1);
						} else if (cellY + 1 < gridHeight && Game.map.grid[cellX][cellY + 1] == Game.map.grid[cellX][cellY] - 1) {
							cellY = (short)(cellY + 1);
						} else if (cellY - 1 >= 0 && Game.map.grid[cellX][cellY - 1] == Game.map.grid[cellX][cellY] - 1) {
							cellY = (short)(cellY - 1);
						}
						if (cellX == originX && cellY == originY) {
							break;
						}
						i++;
					}
					// The last slot is written with the start tile directly, so that entry always
					// holds the start.
					path[step - 1] = (short)((startX << 8) + startY);
				}
				break;
			} else if (moved) 
				step++;
			else {
				// No cell moved and no frontier cell is left, so the end is unreachable; the
				// result is an empty maxSteps + 1 array.
				path = new short[maxSteps + 1];
				break;
			}
			// Gives up once the step count exceeds maxSteps, returning a zero-filled array of that
			// length, so maxSteps bounds the path length.
			if (step > maxSteps) {
				path = new short[step];
				break;
			}
		}
		if (path == null)
			path = new short[maxSteps + 1];
		return path;
	}
	// Index of the first ready, not removed animation, or the list size if there is none
	private static int findFreeSlot(com.dorverio.knight.ObjectList list) {
		int size = list.size();
		for (int i = 0; i < list.size(); i++) {
			Animation2 animation;
			if ((animation = (Animation2)list.get(i)).finished && !animation.removed)
				return i;
		}
		return size;
	}
	/**
	 * An empty array rather than null, because render and onTick read its length.
	 */
	public static void clearSceneEntities() {
		Config.sceneEntities = new Entity[0];
	}
	/**
	 * The player is kept, and every other unit is only marked removed, so the next onTick takes it
	 * out of the list. Animations, texts and minimap markers are cleared at once.
	 */
	public static void resetUnits() {
		for (int i = 0; i < units.size(); i++) {
			Creature actor;
			if ((actor = (Creature)units.get(i)) != player)
				actor.removed = true;
		}
		animations.clear();
		textEffects.clear();
		MiniMapRenderer.markers.clear();
	}
	
	/**
	 * Only tile id 2 counts here, which differs from the 1 and -1 walls that tapScene and findPath
	 * test.
	 */
	public static boolean isTileBlocked(int x, int y) {
		if (Game.map.tileAt(x, y) == 2)
			return true;
		return false;
	}
	
	/**
	 * Weather is appended directly, without going through the staging list.
	 */
	public static void queueWeather(byte type, boolean scattered, int count, int seconds) {
		WeatherEffect weather = new WeatherEffect(type, scattered, count, seconds);
		weatherEffects.add(weather);
	}
	
	/**
	 * Bounds are inclusive: with the scene at x 100 and a view width of 240, any x from 100 to 340
	 * counts as in view.
	 */
	public static boolean isPointInView(int x, int y) {
		if (x < Screen.sceneLayer.x || x > Screen.sceneLayer.x + Game.viewWidth || y < Screen.sceneLayer.y || y > Screen.sceneLayer.y + Game.viewHeight)
			return false;
		return true;
	}

	/** The quest dialogue in progress; cleared when the quest is answered. */
	public static Object questPrompt;
}
