/*
 * Drives the player's own creature each frame: it reads direction and slot keys, picks and cycles
 * targets from GameWorld.units, and runs an automatic mode that walks back to a rally point and
 * fires action slots in turn. It also uses potions below set percentages and asks for nearby kind
 * 3, 4, 5 and 7 units matching autoPickupRule. Most state is static and shared with GameWorld and
 * Game, chiefly GameWorld.activeUnit and the world's left, middle and right buttons, which onTick
 * rewrites every frame to match death, input lock and target kind. onKey is the common path for
 * slot actions: it checks canUseSlot and canAttack and starts moves through moveAction.init.
 * onUnitHit arms the per-skill cooldowns, and onTick wears them down by wall-clock time.
 */
package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

public final class Hero extends Creature {
  /**
   * Shared widgets, rebuilt by every Hero construction; onTick and onOwnerCommand place them into
   * GameWorld's left, middle and right buttons.
   */
  public static Widget targetButton;
  public static Widget reviveButton;
  public static Widget townButton;
  /**
   * Row of actionSlots (0 or 1) read by key presses, auto mode and auto potions.
   */
  public static int activeBank = 0;

  /**
   * When zero or less, canAttack refuses every non-kind-0 target, and auto mode (movementMode 1)
   * switches itself off.
   */
  public static int mana = 0;
  /**
   * Also sizes unitTypeIds, unitLevels and unitTierOffsets in the static block; their index is the
   * skill id passed to canUseSlot, onUnitHit and buildTargetList.
   */
  public static int unitSlotCount = 17;
  public static int spawnCount = 0;
  /**
   * Set to 60 when doPrimaryAction starts auto mode, then lowered by one per onTick until it
   * reaches 0.
   */
  public static int cooldownTicks = 0;
  public static long lastTick;
  public static boolean paused = false;
  public static boolean autoPotionEnabled = false;
  /**
   * While set, moveVertically ignores all input; onTick clears it once there is no path and the
   * camera is at neither (0, -4) nor (0, -2).
   */
  public static boolean moveBlocked = false;
  /**
   * onTick sends position updates only while this is set; it is set, and prevX/prevY recorded, the
   * first frame without a path.
   */
  public static boolean atRest = true;
  private static boolean isDirty = false;
  /**
   * 1 is auto mode around rallyX/rallyY, 0 is manual; -1 stops resetPath from changing the mode
   * and makes doPrimaryAction press keys 25 and 5 instead of starting auto mode.
   */
  public static byte movementMode = 1;
  /**
   * When 1, auto mode also casts the grade-1 skills listed in ModalScreen.slots, at most once
   * every three seconds.
   */
  public static byte targetMode = 0;
  /**
   * Non-null turns on the pickup requests in onTick; its grade and potion fields choose which
   * units are asked for.
   */
  public static SlotEntry autoPickupRule;
  /**
   * Latched true once the bag holds bagSlots items and false again only when it holds fewer, so
   * the warning repeats while the bag stays full; while true no kind-3 units are requested.
   */
  private static boolean bagFull = false;
  /**
   * Auto mode fires only when more than 1000 ms of Game.currentTime have passed since this was
   * set.
   */
  private static long lastActionTime;

  /**
   * Sized from unitSlotCount at class load (17 slots); changing unitSlotCount later does not
   * resize this array.
   */
  public static TimedCounter[] unitCooldowns = new TimedCounter[unitSlotCount];
  /**
   * Indexed by a potion's potionKind; onKey skips kind 0 at full health and kind 1 at full energy,
   * and every use arms the entry for 2000 ms.
   */
  public static TimedCounter[] potionCooldowns = new TimedCounter[3];

  public static int counterA = 0;
  public static int counterB = 0;

  public static int[][] cooldownGrid = Arrays2D.create(2, 4);

  /**
   * Two banks of five slots (filled in the static block); onKey, doPrimaryAction and auto mode
   * index the row chosen by activeBank, and auto potions read slots 4 and 3.
   */
  public static ActionSlot[][] actionSlots = new ActionSlot[2][];

  public String[] labels = new String[5];

  static {
    // Fills each bank before any Hero exists, so actionSlots[bank][i] is never null when first
    // read.
    for (int i = 0; i < actionSlots.length; i++) {
      actionSlots[i] = new ActionSlot[5];
    }

    // A unitLevels entry of 0 marks an unlearned skill: canUseSlot refuses it and buildTargetList
    // returns only the origin. Otherwise the skill's effect row is effects[level + tierOffset -
    // 1], e.g. level 2 with offset 3 reads effects[4].
    unitTypeIds = new int[unitSlotCount];
    unitLevels = new int[unitSlotCount];
    unitTierOffsets = new int[unitSlotCount];
  }

  /**
   * Compared with ShopItem.registry.size() to latch bagFull.
   */
  public static short bagSlots = 42;
  public static short storageSlots = 20;
  public static byte stateCode = 0;

  public static int[] unitTypeIds;
  public static int[] unitLevels;
  public static int[] unitTierOffsets;

  public ByteIntPair[] decorations;

  public Quest activeDialog;
  public static EntryRegistry party;

  /**
   * Cleared to -1 each time auto mode plans a path back to the rally point.
   */
  public static int pathTargetX = -1;
  public static int pathTargetY = -1;
  public static int tapMarkerTicks = 0;
  /**
   * Set to the hero's position when auto mode starts, and to -1 by resetPath.
   */
  public static int rallyX = -1;
  public static int rallyY = -1;

  /**
   * Under restriction 10, canAttack treats any kind-0 unit whose id, cast to short, appears here
   * as attackable.
   */
  public static short[] blockedIds = new short[0];

  /**
   * Last slot auto mode fired; the next search starts just after it, so slots take turns.
   */
  private static byte slotIndex = 0;
  private long lastSpawnTime;
  /**
   * Auto-mode scans in a row that found no kind-1 target; above 100 the hero walks back to the
   * rally point, and a find resets it.
   */
  private static short idleTicks = 0;
  /**
   * Frames in a row without a directional move; past 20, onTick reports moves of 5 px instead of
   * waiting for 40.
   */
  private static int idleFrames = 0;
  /**
   * Frames the open dialog has had its popup hidden; past 100 the dialog is closed.
   */
  private static int dialogTicks;
  /**
   * Kind of the last target, and frames without one (capped at 100); the auto scan skips kind 0
   * and 2 units unless the last target was one of those or 100 frames have gone by.
   */
  private static byte lastTargetType = -1;
  private static byte targetAge = 0;
  /**
   * Where the round-robin auto scan starts, and the slot onOwnerCommand's cycling records.
   */
  private int targetIndex = 0;

  // the hero's energy, PK cooldown, pickup and targeting range, and a freeze that stops acting
  public int energy, maxEnergy;
  public int cooldown;
  public int range;
  public boolean frozen;
  // set while the skill effect re-armed when loading ends is on the hero
  public boolean skillArmed;
  // copied into the move action's effect row when extra targets are picked; -1 none
  public byte effectRow = -1;
  public int spriteW, spriteH;
  // the player's mode (packet 42): -1 none, 0 guild mode, 1-3 the event chosen
  public short mode;
  // the tapped spot the tap marker is drawn on
  public Object activeTarget;
  // an item whose two prices the menu header shows instead of the currencies
  public ShopItem inspected;
  public long primaryCurrency, secondaryCurrency;
  // PK points, the class (0 to 3) and the attribute points not spent yet
  public int power;
  public int heroClass;
  public static int freePoints;

  /**
   * Ignores the kind argument: super gets 0 and kind is set to 0. The revive and town buttons are
   * centred at the bottom-left and bottom-right corners, 2 px above the bottom edge, and the
   * target button gets no position here. Every unit and potion cooldown starts at 0.
   */
  public Hero(int id, byte kind, String name, int x, int y) {
    super(id, (byte) 0, name, x, y);
    // Clears the shared party so no entries from a previous hero carry over.
    party = null;
    this.kind = 0;
    halfHeight = 40;
    halfWidth = 30;
    speed = 6;
    this.name = name;
    range = 140;
    targetButton = new Widget(Codes.TARGET, 0, this);

    reviveButton = new Widget(Codes.REVIVE, 1, this);
    reviveButton.setTarget(
            Widget.defaultWidth / 2,
            Game.screenHeight - Widget.defaultHeight / 2 - 2,
            null,
            reviveButton.text);

    townButton = new Widget(Codes.RETURN_TO_TOWN, 2, this);
    townButton.setTarget(
            Game.screenWidth - Widget.defaultWidth / 2,
            Game.screenHeight - Widget.defaultHeight / 2 - 2,
            null,
            townButton.text);

    animation = new AnimationState();
    moveAction = new MoveAction();
    paused = false;
    spriteW = 1;
    spriteH = 2;

    // Each cooldown starts at zero with a current timestamp, so the first decay in onTick()
    // subtracts only the time since construction.
    for (int i = 0; i < unitCooldowns.length; i++) {
      unitCooldowns[i] = new TimedCounter();
      unitCooldowns[i].remaining = 0;
      unitCooldowns[i].timestamp = System.currentTimeMillis();
    }

    for (int i = 0; i < potionCooldowns.length; i++) {
      potionCooldowns[i] = new TimedCounter();
      potionCooldowns[i].remaining = 0;
      potionCooldowns[i].timestamp = System.currentTimeMillis();
    }
  }

  /**
   * Builds the menu stack and pushes it as one screen list; the system and options menus share the
   * same empty list and differ only in their last argument (7 and 11).
   */
  public static void buildMenuTabs() {
    InventoryTab mainTab = new InventoryTab(ShopItem.registry, (byte) 0, Codes.MENU_BAG, -1, (byte) 0);
    ObjectList tabs = new ObjectList();
    tabs.add(mainTab);
    tabs.add(new InventoryScreen(Codes.MENU_EQUIP));
    tabs.add(new ItemShopScreen(Codes.MENU_ATTRIBUTES));
    tabs.add(new Quit(Codes.MENU_SKILLS));
    tabs.add(new TaskListScreen());
    ObjectList menuItems = new ObjectList();
    // The two GameMenu entries get the same menuItems list, so an item added through either one
    // appears in both.
    tabs.add(new GameMenu(Codes.MENU_SYSTEM, menuItems, (byte) 7));
    tabs.add(new GameMenu(Codes.MENU_OPTIONS, menuItems, (byte) 11));
    Game.screenList.add(tabs);
  }

  /**
   * Handles the widget numbers given to the constructor's target (0), revive (1) and town (2)
   * buttons and to case 2's confirmation widget (3). Case 0 cycles the target, 1 sends code 1 and
   * shows a reviving message, 2 asks for confirmation, and 3 sends code 0 and shows the loading
   * screen.
   */
  @Override
  public final void onOwnerCommand(int action, int arg) {
    switch (action) {
      case 0:
        // No cycling while the current target has stance 2; resetPath then leaves auto mode, so
        // choosing a target by hand stops the automatic hunt.
        if (GameWorld.activeUnit == null || GameWorld.activeUnit.stance != 2) {
          resetPath(0);

          // In a safe zone, when readyToAttack is set, the first kind-2 unit in range other than
          // the current one is taken, and readyToAttack is cleared so this shortcut fires once per
          // ready cycle.
          if (Game.safeZone.isEnabled() && Hero.readyToAttack) {
            for (int i = 0; i < GameWorld.units.size(); i++) {
              Creature unit = (Creature) GameWorld.units.get(i);
              if (unit.kind != 2 || (GameWorld.activeUnit != null && unit == GameWorld.activeUnit))
                continue;
              int dist = Creature.distance(unit.posX, unit.posY, posX, posY);
              if (dist < range) {
                targetIndex = i;
                GameWorld.activeUnit = unit;
                // Only kind-2 units reach this point, so the first test always holds and the talk
                // button is set.
                if (!Game.inputLocked) {
                  if (unit.kind == 2
                          || (GameWorld.activeUnit != null
                          && GameWorld.activeUnit.kind == 0
                          && !canAttack(GameWorld.activeUnit)
                          && (restriction == -1 || restriction == 10 || Game.safeZone.isEnabled())))
                    GameWorld.getInstance().middleButton = GameWorld.getInstance().talkButton;
                  else if (GameWorld.getInstance().middleButton == GameWorld.getInstance().talkButton)
                    GameWorld.getInstance().middleButton = null;
                }
                Hero.readyToAttack = false;
                return;
              }
            }
          }

          // Second pass over the list. Before the current target is seen, only the first in-range
          // candidate is kept; after it, each in-range one overwrites best. E.g. [A in range, B
          // current, C in range] gives best = A at i = 0, currentIndex 1 at i = 1, then C at i =
          // 2, whose index 2 > 1 makes C the target.
          boolean selectable;
          Creature best = null;
          int unitIndex = -1;
          int currentIndex = -1;

          for (int i = 0; i < GameWorld.units.size(); i++) {
            Creature unit = (Creature) GameWorld.units.get(i);
            if (unit == GameWorld.player || (unit.state == 4 && unit.kind != 0))
              continue;

            // Decides whether a unit may be cycled to: always in a safe zone or for kind 2, always
            // when restriction is -1 or 10, otherwise only kind-1 subKind-7 units and kind-0 units
            // whose restriction allows it.
            if (Game.safeZone.isEnabled()) selectable = true;
            else if (unit.kind == 2) selectable = true;
            else if (restriction != -1 && restriction != 10) {
              if (unit.kind == 1 && unit.subKind == 7) {
                selectable = true;
              } else if (unit.kind == 0) {
                if (unit.restriction == 0 || unit.restriction == 10) selectable = true;
                else if (unit.restriction != restriction && unit.restriction != -1) selectable = true;
                else if (restriction == 0) selectable = true;
                else selectable = false;
              } else selectable = false;
            } else selectable = true;

            if (!selectable) continue;

            if (GameWorld.activeUnit != null && unit == GameWorld.activeUnit) {
              currentIndex = i;
            } else if ((best == null || currentIndex >= 0)
                    && Creature.distance(unit.posX, unit.posY, posX, posY) < range) {
              best = unit;
              unitIndex = i;
            }

            // a candidate found after the current target replaces it
            if (currentIndex >= 0 && unitIndex > currentIndex) {
              targetIndex = i;
              GameWorld.activeUnit = best;
              if (!Game.inputLocked) {
                if (best.kind == 2
                        || (GameWorld.activeUnit.kind == 0 && !canAttack(GameWorld.activeUnit) && (restriction == -1 || restriction == 10 || Game.safeZone.isEnabled()))) {
                  GameWorld.getInstance().middleButton = GameWorld.getInstance().talkButton;
                  return;
                }
                if (GameWorld.getInstance().middleButton == GameWorld.getInstance().talkButton) {
                  GameWorld.getInstance().middleButton = null;
                }
              }
              return;
            }
          }

          // No candidate came after the current target, so the cycle wraps to the first in-range
          // candidate from before it. If no unit qualified, the target is left as it was.
          if (best != null) {
            GameWorld.activeUnit = best;
            if (!Game.inputLocked) {
              if (best.kind != 2
                      && (GameWorld.activeUnit.kind != 0 || canAttack(GameWorld.activeUnit)
                      || restriction != -1 && restriction != 10 && !Game.safeZone.isEnabled())) {
                if (GameWorld.getInstance().middleButton == GameWorld.getInstance().talkButton) {
                  GameWorld.getInstance().middleButton = null;
                }
                return;
              }
              GameWorld.getInstance().middleButton = GameWorld.getInstance().talkButton;
              // Leaves the switch after the talk button is shown.
              break;
            }
          }
          return;
        }
        return;

      case 1:
        PacketSender.getInstance().sendCode((byte) 1);
        Game.showMessage(Codes.REVIVING);
        return;

      case 2:
        Game.showMessage(Codes.RETURN_PROMPT,
                new Widget(townButton.text, 3, this));
        return;

      case 3:
        PacketSender.getInstance().sendCode((byte) 0);
        Game.showLoading();
        break;

      default:
        break;
    }
  }

  @Override
  public final void render(ScaledGraphics graphics) {
    drawCreature(graphics, 100);
  }

  @Override
  public final void drawExtra(ScaledGraphics graphics, int arg1, int arg2) {
  }

  /**
   * Runs the whole per-frame order: think, target upkeep, updateMovement, pending-action retry,
   * death, button layout, path stepping, position sync, pickups, auto mode, auto potions, target
   * age, ready timer, cooldown decay and super.onTick last.
   */
  @Override
  public final void onTick() {
    think();

    if (activeDialog == null) {
      // Automatic targeting runs only with no dialog open, outside auto mode (which picks its own
      // kind-1 targets), and while the target is not in stance 2.
      if (movementMode != 1 &&
              (GameWorld.activeUnit == null ||
                      GameWorld.activeUnit.stance != 2)) {
        if (GameWorld.activeUnit != null) {
          // Drops the target when it is a dead non-kind-0 unit, a hidden kind-1 unit, or more than
          // range + 20 away. With range 140, a unit picked at under 140 px stays the target until
          // it is past 160 px.
          if ((GameWorld.activeUnit.state == 4 && GameWorld.activeUnit.kind != 0)
                  || Creature.distance(GameWorld.activeUnit.posX,
                  GameWorld.activeUnit.posY,
                  posX, posY) > range + 20
                  || (GameWorld.activeUnit.hidden
                  && GameWorld.activeUnit.kind == 1)) {
            GameWorld.activeUnit = null;
            Shared.targetSet = false;
          } else if (!Game.inputLocked && (
                  GameWorld.activeUnit.kind == 2
                          || (GameWorld.activeUnit.kind == 0 && !canAttack(GameWorld.activeUnit)
                          && GameWorld.getInstance().middleButton != GameWorld.getInstance().talkButton
                          && (restriction == -1 || restriction == 10
                          || Game.safeZone.isEnabled())))) {
            GameWorld.getInstance().middleButton = GameWorld.getInstance().talkButton;
          }
        }

        if (GameWorld.activeUnit == null) {
          if (GameWorld.getInstance().middleButton != null) {
            GameWorld.getInstance().middleButton = null;
          }
          int size = GameWorld.units.size();
          // Clamps the round-robin start so the modulo scan below begins inside the list; an
          // empty list keeps it, and the loop is skipped.
          if (size > 0 && targetIndex > size - 1) {
            targetIndex = size - 1;
          }

          // Picks by kind priority first, then distance: kinds 0 and 2 rank 0, kind 1 ranks 1, and
          // kinds 3, 4, 5 and 7 rank 2. A higher rank wins at any distance inside range. E.g. a
          // kind-1 unit at 100 px is replaced by a kind-4 unit at 130 px. Equal ranks need a
          // shorter distance.
          int distance = 1000;
          int priority = -1;
          Creature best = null;

          for (int i = 0; i < size; i++) {
            Creature unit = (Creature) GameWorld.units.get(((i + targetIndex) % size));

            int unitPriority = -1;
            switch (unit.kind) {
              case 0:
              case 2:
                unitPriority = 0;
                break;
              case 1:
                unitPriority = 1;
                break;
              case 3:
                unitPriority = 2;
                break;
              case 4:
                unitPriority = 2;
                break;
              case 5:
                unitPriority = 2;
                break;
              case 7:
                unitPriority = 2;
                break;
            }
            int distanceToPlayer;
            // A dead kind-0 unit stays selectable. Once best is kind 0 or 2, units of kinds 1, 3,
            // 4, 5 and 7 qualify even outside range.
            if (unit.id != GameWorld.player.id
                    && (unit.state != 4 || unit.kind == 0)
                    && !unit.ignored
                    && unitPriority >= priority
                    && (!unit.hidden || unit.kind != 1)
                    && ((distanceToPlayer = Creature.distance(unit.posX,
                    unit.posY, posX, posY)) < range
                    || best != null
                    && (best.kind == 0
                    || best.kind == 2)
                    && (unit.kind == 3
                    || unit.kind == 1
                    || unit.kind == 4
                    || unit.kind == 5
                    || unit.kind == 7))
                    && (distanceToPlayer < distance
                    || unitPriority > priority)
                    && (unit.kind != 0
                    && unit.kind != 2
                    || targetAge >= 100
                    || lastTargetType == 0
                    || lastTargetType == 2)) {
              best = unit;
              distance = distanceToPlayer;
              targetIndex = i;
              priority = unitPriority;
            }
          }
          if (best != null) {
            GameWorld.activeUnit = best;
            if (!Game.inputLocked) {
              if (GameWorld.activeUnit != null && GameWorld.activeUnit.kind == 2
                      || (GameWorld.activeUnit.kind == 0 && !canAttack(GameWorld.activeUnit)
                      && (restriction == -1 || restriction == 10 || Game.safeZone.isEnabled()))) {
                GameWorld.getInstance().middleButton = GameWorld.getInstance().talkButton;
              } else if (GameWorld.getInstance().middleButton == GameWorld.getInstance().talkButton) {
                GameWorld.getInstance().middleButton = null;
              }
              // A found target brings the target button to the right slot; finding none removes
              // it.
              GameWorld.getInstance().rightButton = targetButton;
            }
          } else {
            if (GameWorld.getInstance().rightButton == targetButton) {
              GameWorld.getInstance().rightButton = null;
            }
          }
        }
      }
    }

    updateMovement(true);

    if (pendingAction != -1) {
      // Within a step (6 px, as the path ends) of the anchor the pending action is retried every
      // frame; after more than 5 tries begin() is called and the action is dropped.
      if (MathUtil.abs(posX - anchorX) <= 6
              && MathUtil.abs(posY - anchorY) <= 6) {
        stuckTicks++;
        pathData = null;
        moveAction.init(this, pendingTargets, pendingAction, (byte) -1);
        if (stuckTicks > 5) {
          moveAction.begin();
          stuckTicks = 0;
          pendingAction = -1;
        }
      }
      // With no path and more than a step from the anchor, settle() is called.
      if (pathData == null
              && (
              MathUtil.abs(posX - anchorX) > 6
                      || MathUtil.abs(posY - anchorY) > 6)) {
        settle();
      }
    } else {
      stuckTicks = 0;
    }

    // Runs only on the frame health first drops to zero, because state becomes 4. Sound.handMode
    // decides the layout: 1 puts town in the middle, 2 puts revive in the middle, anything else
    // puts revive left and town right.
    if (health <= 0 && state != 4) {
      stopMoving();
      state = 4;
      if (Sound.handMode == 1) {
        GameWorld.getInstance().middleButton = townButton;
      } else if (Sound.handMode == 2) {
        GameWorld.getInstance().middleButton = reviveButton;
      } else {
        GameWorld.getInstance().leftButton = reviveButton;
        GameWorld.getInstance().rightButton = townButton;
      }
      GameWorld.queueEffect(11, posX, posY);
    }

    // Keeps the buttons matched each frame: revive buttons while dead, none while input is locked,
    // otherwise target on the right and menu on the left.
    if (activeDialog == null) {
      if (state == 4) {
        if (Sound.handMode == 1) {
          if (GameWorld.getInstance().middleButton != townButton) {
            GameWorld.getInstance().middleButton = townButton;
          }
        } else if (Sound.handMode == 2) {
          if (GameWorld.getInstance().middleButton != reviveButton) {
            GameWorld.getInstance().middleButton = reviveButton;
          }
        } else {
          if (GameWorld.getInstance().leftButton != reviveButton) {
            GameWorld.getInstance().leftButton = reviveButton;
          }
          if (GameWorld.getInstance().rightButton != townButton) {
            GameWorld.getInstance().rightButton = townButton;
          }
        }
      } else if (Game.inputLocked) {
        if (Sound.handMode == 1) {
          if (GameWorld.getInstance().middleButton == townButton) {
            GameWorld.getInstance().middleButton = null;
          }
        } else if (Sound.handMode == 2) {
          if (GameWorld.getInstance().middleButton == reviveButton) {
            GameWorld.getInstance().middleButton = null;
          }
        } else {
          if (GameWorld.getInstance().leftButton == reviveButton) {
            GameWorld.getInstance().leftButton = null;
          }
          if (GameWorld.getInstance().rightButton == townButton) {
            GameWorld.getInstance().rightButton = null;
          }
        }
      } else {
        if (GameWorld.getInstance().middleButton == townButton || GameWorld.getInstance().middleButton == reviveButton) {
          GameWorld.getInstance().middleButton = null;
        }
        if (GameWorld.getInstance().rightButton == null
                || GameWorld.getInstance().rightButton != targetButton) {
          GameWorld.getInstance().rightButton = targetButton;
        }
        if (GameWorld.getInstance().leftButton != GameWorld.getInstance().menuButton) {
          GameWorld.getInstance().leftButton = GameWorld.getInstance().menuButton;
        }
      }
    }

    // homeX/homeY is the current waypoint, and the next one is loaded only once the hero is within
    // 6 px of it. Each pathData entry holds a column in its high byte and a row in its low byte,
    // and the waypoint is that tile's centre. E.g. with a tile size of 24, entry 0x0305 gives
    // (3*24+12, 5*24+12) = (84, 132).
    if (pathData != null) {
      if (MathUtil.abs(posX - homeX) <= 6
              && MathUtil.abs(posY - homeY) <= 6) {
        if (pathIndex > pathData.length - 1) {
          pathIndex = 0;
          pathData = null;
          destX = 0;
          destY = 0;
        } else {
          // The last step goes to the exact destX/destY pixel rather than the tile centre, but
          // only when both are positive, since 0 marks no destination.
          if (pathIndex == pathData.length
                  - 1
                  && destX > 0
                  && destY > 0) {
            homeX = destX;
            homeY = destY;
          } else {
            byte stepCol = (byte) (pathData[pathIndex] >> 8);
            byte stepRow = (byte) pathData[pathIndex];
            homeX = stepCol * Config.tileSize + Config.tileSize / 2;
            homeY = stepRow * Config.tileSize + Config.tileSize / 2;
          }
          ++pathIndex;
        }
      }
      chooseDirection();
    } else {
      if (!atRest) {
        atRest = true;
        prevX = posX;
        prevY = posY;
      }
      if (moveBlocked && !GameWorld.camera.isAt(0, -4)
              && !GameWorld.camera.isAt(0, -2)) moveBlocked = false;
    }

    // Reports the position after 40 px of movement since the last report, or after 5 px once more
    // than 20 idle frames have passed. prevX/prevY are updated even when atRest is false and
    // nothing is sent.
    int distanceMoved = Creature.distance(prevX, prevY, posX, posY);
    if (distanceMoved >= 40
            || (idleFrames > 20 && distanceMoved >= 5)) {
      if (atRest) {
        PacketSender.getInstance().sendShortPair((short) posX, (short) posY);
      }
      prevX = posX;
      prevY = posY;
    }

    // Throttled to every fifth frame. Each matching unit is asked for once, because actionSent is
    // set after its request and filters it out afterwards.
    if (autoPickupRule != null && Game.frameCounter % 5 == 0) {
      // warns every 200 frames while the count stays at or above the threshold
      if (Game.frameCounter % 200 == 0) {
        int count = ShopItem.registry.size();
        if (bagFull) {
          if (count < bagSlots) {
            bagFull = false;
          } else {
            Game.showMessage(Codes.MSG_CAPACITY_WARNING);
          }
        } else if (count >= bagSlots) {
          bagFull = true;
        }
      }
      // requests nearby objects that match the current filter, each one once
      Creature unit;
      for (int i = 0; i < GameWorld.units.size(); i++) {
        if ((unit = (Creature) GameWorld.units.get(i)) != null && !unit.actionSent &&
                (unit.kind == 4 || unit.kind == 3 || unit.kind == 5 || unit.kind == 7)) {
          boolean wanted;
          // Kind 3 needs a bag that is not full and an itemGrade at or above equipmentGrade, where
          // -1 turns it off. For kind 4, grades 0 and 1 follow potionKinds (0 accepts both), grade
          // 2 needs otherItems 0, and higher grades are always taken. Kinds 5 and 7 are always
          // taken.
          switch (unit.kind) {
            case 3:
              wanted = !bagFull && autoPickupRule.equipmentGrade != -1 && unit.itemGrade >= autoPickupRule.equipmentGrade;
              break;
            case 4:
              if (unit.itemGrade == 0) {
                wanted = autoPickupRule.potionKinds == SlotEntry.POTIONS_FIRST || autoPickupRule.potionKinds == 0;
              } else if (unit.itemGrade == 1) {
                wanted = autoPickupRule.potionKinds == SlotEntry.POTIONS_SECOND || autoPickupRule.potionKinds == 0;
              } else if (unit.itemGrade == 2) {
                wanted = autoPickupRule.otherItems == 0;
              } else {
                wanted = true;
              }
              break;
            case 5:
            case 7:
              wanted = true;
              break;
            default:
              wanted = false;
              break;
          }
          if (wanted && Creature.distance(posX, posY, unit.posX, unit.posY) < range) {
            PacketSender.getInstance().sendShortByte((short) unit.id, unit.kind);
            unit.actionSent = true;
          }
        }
      }
    }

    // Auto mode acts only when no path is being walked. Running out of mana ends the mode, but the
    // rest of this block still runs this frame.
    if (movementMode == 1 && pathData == null) {
      if (mana <= 0) {
        movementMode = 0;
      }

      // Walks back when more than 1.5x range from the rally point (210 px with range 140) or after
      // more than 100 empty scans. homeX is set to the current position so the first waypoint
      // counts as reached on the next frame.
      if (state != 2
              && state != 4
              && (Creature.distance(posX,
              posY,
              rallyX, rallyY) > range * 3 / 2 || idleTicks > 100)) {
        homeX = posX;
        homeY = posY;
        destX = rallyX;
        destY = rallyY;
        int targetCol = destX / Config.tileSize;
        int targetRow = destY / Config.tileSize;
        int startCol = posX / Config.tileSize;
        int startRow = posY / Config.tileSize;
        // The search runs from target to start and uses 20 as its last argument; a path
        // longer than 20 steps is discarded.
        pathData = GameWorld.getInstance().findPath(targetCol, targetRow, startCol,
                startRow, 20);
        pathTargetX = -1;
        pathTargetY = -1;
        if (pathData != null && pathData.length > 20) {
          pathData = null;
        }
      }

      // Once a slot fires, the labelled block is left at once, so at most one slot fires per
      // frame.
      autoAttack:
      {
        if (pathData == null && state != 2
                && state != 4) {
          // Every fifth frame, and only more than a second after the last action.
          if (Game.frameCounter % 5 == 0
                  && Game.currentTime - lastActionTime > 1000L) {
            Creature current;
            // The current target is kept only while it is a live kind-1 unit that is not hidden
            // and has no request sent; otherwise a new one is searched for, and a hidden one is
            // dropped.
            if ((current = GameWorld.activeUnit) == null || current.state == 4 || current.kind != 1 || current.actionSent
                    || current.hidden) {
              if (current != null && current.hidden) {
                GameWorld.activeUnit = null;
              }

              // Looks for the nearest live kind-1 unit within 1.5x range that a path reaches (not
              // hidden); a stance-2 unit is taken at once at any distance.
              int nearest = range * 3 / 2;
              Creature found = null;

              for (int i = 0; i < GameWorld.units.size(); i++) {
                Creature unit;
                int unitDistance;
                if ((unit = (Creature) GameWorld.units.get(i)) == null || unit.state == 4 || unit.actionSent
                        || unit.kind != 1 || unit.hidden
                        || (unitDistance = Creature.distance(posX, posY, unit.posX, unit.posY)) >= nearest
                        && unit.stance != 2) {
                  continue;
                }
                nearest = unitDistance;
                found = unit;
                if (unit.stance == 2) {
                  break;
                }
              }
              if (found != null) {
                Shared.targetSet = true;
                GameWorld.activeUnit = found;
                idleTicks = 0;
              } else {
                Shared.targetSet = false;
                ++idleTicks;
              }
            }

            if (GameWorld.activeUnit != null && GameWorld.activeUnit.kind == 1
                    && GameWorld.activeUnit.stance != 2) {
              if (targetMode == 1
                      && (Game.currentTime - lastSpawnTime) / 1000L > 2L) {
                lastSpawnTime = Game.currentTime;
                // Each row of ModalScreen.slots holds a skill id in [i][0] and a flag in [i][1];
                // flagged, usable grade-1 skills are cast at the target.
                for (int i = 0; i < ModalScreen.slotCount; ++i) {
                  ItemInfo item;
                  if (ModalScreen.slots[i][1] != 0
                          && canUseSlot(ModalScreen.slots[i][0], -1)
                          && (item = GameTables.findById(ModalScreen.slots[i][0])).grade == 1) {
                    castSkill(item.quality, ModalScreen.slots[i][0], GameWorld.activeUnit);
                  }
                }
              }

              // Round robin over the bank: slots after slotIndex are tried first, then 0 through
              // slotIndex. E.g. with slotIndex 2 the order is 3, 4, 0, 1, 2, so the slot just used
              // comes last.
              if (slotIndex < actionSlots[0].length - 1) {
                for (int i = slotIndex + 1; i < actionSlots[0].length; ++i) {
                  ActionSlot slot;
                  if ((slot = actionSlots[activeBank][i]).state == 0
                          && canUseSlot(slot.itemId, -1)) {
                    onKey(i, false);
                    lastActionTime = Game.currentTime;
                    slotIndex = (byte) i;
                    break autoAttack;
                  }
                }
              }

              if (slotIndex >= 0) {
                for (int i = 0; i <= slotIndex; ++i) {
                  ActionSlot slot;
                  if ((slot = actionSlots[activeBank][i]).state == 0
                          && canUseSlot(slot.itemId, -1)) {
                    onKey(i, false);
                    lastActionTime = Game.currentTime;
                    slotIndex = (byte) i;
                    break autoAttack;
                  }
                }
              }

              // When no slot is ready, onKey(-1) fires skill 0 through a temporary slot.
              if (canUseSlot(0, -1)) {
                onKey(-1, false);
                lastActionTime = Game.currentTime;
              }
            }
          }
        }
      }

      if (state == 4) {
        movementMode = 0;
      }
    }

    if (autoPotionEnabled && state != 4
            && Game.frameCounter % 5 == 0) {
      // Integer percentages: 30 health of 200 gives 15, which drinks when percentSettings[0] is
      // above 15. Health uses slot 4 with variant 0, energy uses slot 3 with variant 1, and both
      // wait on the same potionCooldowns as manual use.
      if (health * 100 / maxHealth < ModalScreen.percentSettings[0]) {
        ActionSlot slot;
        if ((slot = actionSlots[activeBank][4]).state == ActionSlot.STATE_READY
                && slot.variant == 0) {
          ShopItem potion;
          if ((potion = ShopItem.find(4, slot.itemId)) != null && potion.potionKind < 2) {
            if (potionCooldowns[potion.potionKind].remaining <= 0) {
              PacketSender.getInstance().sendSlot((short) potion.id);
              potionCooldowns[potion.potionKind].remaining = 2000;
              potionCooldowns[potion.potionKind].duration = 2000;
              potionCooldowns[potion.potionKind].timestamp = System.currentTimeMillis();
            }
          }
        }
      }
      if (energy * 100 / maxEnergy < ModalScreen.percentSettings[1]) {
        ActionSlot energySlot;
        if ((energySlot = actionSlots[activeBank][3]).state == ActionSlot.STATE_READY
                && energySlot.variant == 1) {
          ShopItem energyPotion;
          if ((energyPotion = ShopItem.find(4, energySlot.itemId)) != null) {
            if (potionCooldowns[energyPotion.potionKind].remaining <= 0) {
              PacketSender.getInstance().sendSlot((short) energyPotion.id);
              potionCooldowns[energyPotion.potionKind].remaining = 2000;
              potionCooldowns[energyPotion.potionKind].duration = 2000;
              potionCooldowns[energyPotion.potionKind].timestamp = System.currentTimeMillis();
            }
          }
        }
      }
    }

    if (GameWorld.activeUnit != null) {
      lastTargetType = GameWorld.activeUnit.kind;
      targetAge = 0;
    } else if (targetAge < 100) {
      ++targetAge;
    }
    // Moving pushes readyTimer to 10. From there it climbs by one per frame, and past 60 (about 51
    // frames later) readyToAttack is set and the timer returns to 0. onOwnerCommand clears the
    // flag when it uses its Game.safeZone shortcut.
    if ((moveDx != 0 || moveDy != 0) && readyTimer < 5) {
      readyTimer = 10;
    }

    if (!readyToAttack && readyTimer > 5) {
      if (++readyTimer > 60) {
        readyToAttack = true;
        readyTimer = 0;
      }
    }

    updateAttackTimer();
    if (party != null) {
      EntryRegistry registry = party;
      for (int i = 0; i < registry.entries.size(); ++i) {
        registry.entries.get(i);
      }
    }
    int index;
    // Subtracts the real milliseconds since the last update, e.g. 2000 less a 16 ms frame leaves
    // 1984. A counter at -150 or below is no longer touched, and re-arming it writes a fresh
    // timestamp first.
    for (index = 0; index < unitCooldowns.length; ++index) {
      if (unitCooldowns[index].remaining > -150) {
        unitCooldowns[index].remaining -= (int) (System
                .currentTimeMillis() - unitCooldowns[index].timestamp);
        unitCooldowns[index].timestamp = System.currentTimeMillis();
      }
    }

    for (index = 0; index < potionCooldowns.length; ++index) {
      if (potionCooldowns[index].remaining > -150) {
        potionCooldowns[index].remaining -= (int) (System
                .currentTimeMillis() - potionCooldowns[index].timestamp);
        potionCooldowns[index].timestamp = System.currentTimeMillis();
      }
    }
    if (cooldownTicks > 0) {
      --cooldownTicks;
    }
    super.onTick();
  }

  /**
   * readyToAttack enables onOwnerCommand's one-shot kind-2 pick; readyTimer counts toward it as
   * described in onTick.
   */
  public static boolean readyToAttack = false;
  public static int readyTimer = 0;

  /**
   * Reads the frame's input even though it is named for vertical moves. While a dialog is open it
   * only counts the frames its popup stays hidden and closes the dialog after 100. Otherwise keys
   * 2, 3, 1 and 0 step left, right, up and down (one direction per frame, in that order), and keys
   * 21, 23, 25 (or a press of 5), 27 and 29 trigger slots 0 to 4 through onKey.
   */
  @Override
  public final void moveVertically() {
    if (Sound.gameState == Sound.readyState) {
      return;
    }
    if (moveBlocked) {
      return;
    }
    int dialogTimeoutLimit = 100;

    if (activeDialog != null) {
      if (!Game.popup.isShown) {
        ++dialogTicks;
        if (dialogTicks > dialogTimeoutLimit) {
          activeDialog = null;
          GameWorld.getInstance().middleButton = null;
          Game.closeDialog();
          Game.busy = false;
        }
      } else {
        dialogTicks = 0;
      }

    } else {
      if (state != 4
              && !frozen) {
        // Walking is ignored in states 2 and 3, and idleFrames is counted only outside them. Each
        // step calls moveHorizontally to cancel a pending action and resetPath to leave auto mode.
        if (state != 2
                && state != 3) {
          moveDx = 0;
          moveDy = 0;

          if (Game.isPressed(2)) {
            state = 1;
            facing = 2;
            moveDx = -speed;
            moveDy = 0;
            moveHorizontally();
            resetPath(0);
          } else if (Game.isPressed(3)) {
            state = 1;
            facing = 3;
            moveDx = speed;
            moveDy = 0;
            moveHorizontally();
            resetPath(0);
          } else if (Game.isPressed(1)) {
            state = 1;
            facing = 1;
            moveDy = -speed;
            moveDx = 0;
            moveHorizontally();
            resetPath(0);
          } else if (Game.isPressed(0)) {
            state = 1;
            facing = 0;
            moveDy = speed;
            moveDx = 0;
            moveHorizontally();
            resetPath(0);
          }

          if (moveDx == 0 && moveDy == 0) idleFrames++;
          else idleFrames = 0;
        }

        if (Game.keyPressed[10] && !Game.inputLocked) {
          Game.consumeKey(10);
          MiniMapRenderer.visible = !MiniMapRenderer.visible;
        }
        if (Game.keyPressed[11] && !Game.inputLocked) {
          Game.consumeKey(11);
          ChatScreen.getInstance().clear();
          ChatScreen.getInstance().setText(Game.chatText);
        }
      }

      // Slot keys are read even while dead or frozen; onKey decides what is allowed then.
      if (Game.keyStates[21]) {
        onKey(0, true);
      } else if (Game.keyStates[23]) {
        onKey(1, true);
      } else if (Game.keyPressed[5]
              || Game.keyStates[25]) {
        onKey(2, true);
      } else {
        if (Game.keyStates[27]) {
          onKey(3, true);
        } else if (Game.keyStates[29]) {
          onKey(4, true);
        }
      }
    }

    // Key 20 turns on Shared.autoMode only when it is 0 and the target is not in stance 2, and the
    // key is consumed either way.
    if (Game.keyPressed[20]) {
      if ((GameWorld.activeUnit == null
              || GameWorld.activeUnit.stance != 2)
              && Shared.autoMode == 0) {
        Shared.autoMode = 1;
      }
      Game.consumeKey(20);
    }
  }

  /**
   * Turns a slot press into a potion, talk, pickup request, self-cast, skill or attack, depending
   * on the slot state and the active unit. Action -1 means a temporary slot for skill 0. pressed
   * is not read.
   */
  @Override
  public final void onKey(int action, boolean pressed) {
    Game.clearKeys();

    // Against a kind-1 stance-2 target, the slot number (0 to 5) is sent as a command, and no
    // local action is taken.
    if (state != 4 && GameWorld.activeUnit != null
            && GameWorld.activeUnit.kind == 1
            && GameWorld.activeUnit.stance == 2) {
      if (action >= 0 && action <= 5) {
        PacketSender.getInstance().sendCommandText((byte) action);
      }
      return;
    }

    ActionSlot slot;
    if (action == -1) {
      slot = new ActionSlot();
      slot.assign(0, 0, (byte) 0);
    } else {
      slot = actionSlots[activeBank][action];
    }

    ItemInfo item;
    ShopItem shopItem;

    // A ready slot holding a potion (potionKind below 2) is drunk only when its cooldown has run
    // out and the matching bar is not full; any other ready slot only talks, and only for slot 2
    // on a kind-2 target.
    if (slot.state == ActionSlot.STATE_READY) {
      if ((shopItem = ShopItem.find(4, slot.itemId)) != null && shopItem.potionKind < 2) {
        if (potionCooldowns[shopItem.potionKind].remaining <= 0) {
          if ((shopItem.potionKind != 0 || health != maxHealth) &&
                  (shopItem.potionKind != 1 || energy != maxEnergy)) {

            PacketSender.getInstance().sendSlot((short) shopItem.id);
            potionCooldowns[shopItem.potionKind].remaining = 2000;
            potionCooldowns[shopItem.potionKind].duration = 2000;
            potionCooldowns[shopItem.potionKind].timestamp = System.currentTimeMillis();
          }
        }

      } else if (GameWorld.activeUnit != null
              && GameWorld.activeUnit.kind == 2
              && action == 2) {
        GameWorld.getInstance().talkButton.activate();
      }
    } else if (GameWorld.activeUnit == null) {
      // With no target, only grade-1 skills of quality 1 or 2 are cast, and always on the hero
      // itself.
      if (slot.state == 0 &&
              canUseSlot(slot.itemId, action) &&
              (item = GameTables.findById(slot.itemId)).grade == 1 &&
              (item.quality == 1 || item.quality == 2)) {
        pathData = null;
        lastTarget = id;
        ObjectList targetList = new ObjectList();
        targetList.add(new AttackOrder((short) id, kind));
        moveAction.init(this, targetList, slot.itemId, (byte) -1);
      }
    } else if (GameWorld.activeUnit.kind == 3 ||
            GameWorld.activeUnit.kind == 4 ||
            GameWorld.activeUnit.kind == 5 ||
            GameWorld.activeUnit.kind == 7) {
      if (!GameWorld.activeUnit.actionSent) {
        PacketSender.getInstance().sendShortByte((short) GameWorld.activeUnit.id, GameWorld.activeUnit.kind);
        GameWorld.activeUnit.actionSent = true;
      }
    } else if (GameWorld.activeUnit.kind == 2 && action == 2) {
      GameWorld.getInstance().talkButton.activate();
    } else if (state == 2 || state == 4 || activeDialog != null || frozen) {
      if (state == 4 && GameWorld.activeUnit.kind == 0 && action == 2
              && (restriction == -1 || restriction == 10 || Game.safeZone.isEnabled())) {
        GameWorld.getInstance().talkButton.activate();
      }
    } else {
      // Grade-1 slots go through castSkill. Grade-0 slots attack a live, attackable, non-kind-2
      // target, and hitting a kind-1 target starts auto mode around the current position.
      if (slot.state == 0 &&
              canUseSlot(slot.itemId, action)) {
        if ((item = GameTables.findById(slot.itemId)).grade == 1) {
          if (castSkill(item.quality,
                  slot.itemId, GameWorld.activeUnit)) {
            return;
          }
        } else if (item.grade == 0
                && GameWorld.activeUnit.state != 4
                && GameWorld.activeUnit.kind != 2) {
          if (canAttack(GameWorld.activeUnit)) {
            short itemId = slot.itemId;
            pathData = null;
            Creature target = GameWorld.activeUnit;
            if (target != null) {
              lastTarget = target.id;
              ObjectList targetList = new ObjectList();
              targetList.add(new AttackOrder((short) target.id, target.kind));
              moveAction.init(this, targetList, itemId, (byte) -1);
              lastActionTime = Game.currentTime;
              if (target.kind == 1 && movementMode == 0) {
                movementMode = 1;
                rallyX = posX;
                rallyY = posY;
              }
            }
            return;
          }
          // A kind-1 subKind-7 unit of the hero's own clan cannot be attacked; instead it is sent
          // as a one-entry list with mode 0, and auto mode ends.
          if (GameWorld.activeUnit.kind == 1 && GameWorld.activeUnit.subKind == 7 && clan != null && GameWorld.activeUnit.clan != null &&
                  clan.id == GameWorld.activeUnit.clan.id) {
            ObjectList targetList = new ObjectList();
            targetList.add(new AttackOrder((short) GameWorld.activeUnit.id, GameWorld.activeUnit.kind));
            PacketSender.getInstance().sendItemList(targetList, (byte) 0);
            if (movementMode == 1) {
              movementMode = 0;
            }
            return;
          }
        }
      }
      // Any press that did not return above ends here, and slot 2 opens the talk button for a
      // kind-0 target that cannot be attacked while unrestricted or in Game.safeZone.
      if (GameWorld.activeUnit.kind == 0 && action == 2 &&
              !canAttack(GameWorld.activeUnit) &&
              (
                      restriction == -1 ||
                              restriction == 10 || Game.safeZone.isEnabled())) {
        GameWorld.getInstance().talkButton.activate();
      }
    }
  }

  /**
   * slot is a skill id, and action is the key's slot index, or -1 for none. Refuses an unlearned
   * skill and, for a key press, clears that key's slot (slot 2 is reassigned to skill 0, others
   * become NONE). Also refuses a skill still cooling down, one costing more energy than the hero
   * has (with a message), and the skill already pending.
   */
  private boolean canUseSlot(int slot, int action) {
    int index = unitLevels[slot] - 1;
    if (index < 0) {
      if (action >= 0) {
        if (action == 2) {
          actionSlots[activeBank][action].assign(0, 0, (byte) 0);
        } else {
          actionSlots[activeBank][action].state = ActionSlot.NONE;
        }
      }
      return false;
    }
    if (unitCooldowns[slot].remaining > 0) {
      return false;
    }
    ItemInfo item = GameTables.findById(slot);
    FrameData level = item.effects[unitLevels[slot] + unitTierOffsets[slot] - 1];
    int energyCost = level.cost;
    if (energy < energyCost) {
      Game.showMessage(Codes.MSG_NOT_ENOUGH_ENERGY);
      return false;
    }
    if (pendingAction == slot) {
      return false;
    }
    return true;
  }

  /**
   * Returns the AttackOrders a skill hits, with origin always first. Grade-1 skills look for more
   * targets only when maxTargets > 1 and either the origin is kind 0 or the quality is 3; other
   * grades need only maxTargets > 1. Extra targets are live units of the origin's kind, other than
   * the hero, within the level's range of the origin.
   */
  public final ObjectList buildTargetList(int itemId, Creature origin) {
    ItemInfo item;
    ObjectList targetList = new ObjectList();
    targetList.add(new AttackOrder((short) origin.id, origin.kind));
    byte originKind = origin.kind;
    int targetCount = 1;
    item = GameTables.findById(itemId);
    if (unitLevels[item.id] == 0) {
      return targetList;
    }
    if (item.grade == 1) {
      // Copied before the checks, so every grade-1 call passes effectRow to moveAction even when
      // no extra targets are added.
      moveAction.effectRow = effectRow;
      if (item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].maxTargets > 1) {
        if (originKind == 0 || item.quality == 3) {
        } else {
          return targetList;
        }
        for (int i = 0; i < GameWorld.units.size(); i++) {
          Creature unit = (Creature) GameWorld.units.get(i);
          if (unit.id == origin.id) {
            continue;
          }
          if (unit == GameWorld.player) {
            continue;
          }
          if (originKind != unit.kind) {
            continue;
          }
          if (unit.state == 4) {
            continue;
          }
          if (originKind == 0) {
            // Among kind-0 units, quality 3 keeps only attackable ones and quality 2 only
            // non-attackable ones.
            if ((item.quality == 3 && !canAttack(unit)) || (item.quality == 2 && canAttack(unit))) {
              continue;
            }
          }
          int distance = Creature.distance(origin.posX,
                  origin.posY,
                  unit.posX,
                  unit.posY);
          if (distance <= item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].range) {
            targetList.add(new AttackOrder((short) unit.id, unit.kind));
            targetCount++;
          }
          // maxTargets counts the origin, so with maxTargets 3 the list stops at the origin plus
          // two others.
          if (targetCount >= item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].maxTargets) {
            return targetList;
          }
        }

        return targetList;
      }
      return targetList;
    }
    if (item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].maxTargets > 1) {
      for (int i = 0; i < GameWorld.units.size(); i++) {
        Creature unit = (Creature) GameWorld.units.get(i);
        if (unit.id == origin.id) {
          continue;
        }
        if (unit == GameWorld.player) {
          continue;
        }
        if (originKind != unit.kind) {
          continue;
        }
        if (unit.state == 4) {
          continue;
        }
        if (originKind == 0) {
          // Outside grade 1, extra kind-0 targets must be attackable.
          if (!canAttack(unit)) {
            continue;
          }
        }
        int distance = Creature.distance(origin.posX,
                origin.posY,
                unit.posX, unit.posY);
        if (distance <= item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].range) {
          targetList.add(new AttackOrder((short) unit.id, unit.kind));
          targetCount++;
        }
        if (targetCount >= item.effects[unitLevels[item.id] + unitTierOffsets[item.id] - 1].maxTargets) {
          return targetList;
        }
      }

      return targetList;
    }
    return targetList;
  }

  /**
   * Damage type 35 puts every skill on a 2000 ms cooldown. Any other type arms only skill
   * unitSlot, when its unitTypeIds entry equals the type, for the level's speed in ms, and takes
   * the energy cost here, not in canUseSlot.
   */
  public final void onUnitHit(int damageType, int unitSlot) {
    if (damageType == 35) {
      for (int i = 0; i < unitTypeIds.length; i++) {
        unitCooldowns[i].remaining = 2000;
        unitCooldowns[i].duration = 2000;
        unitCooldowns[i].timestamp = System.currentTimeMillis();
      }

      return;
    }

    if (unitTypeIds[unitSlot] == damageType) {
      FrameData level = GameTables.findById(unitSlot).effects[unitLevels[unitSlot] + unitTierOffsets[unitSlot] - 1];
      unitCooldowns[unitSlot].remaining = level.speed;
      unitCooldowns[unitSlot].duration = level.speed;
      unitCooldowns[unitSlot].timestamp = System.currentTimeMillis();
      if (level.cost > 0) {
        energy -= level.cost;
      }
    }
  }

  /**
   * Called on each directional step to drop a pending action: the path and destination are cleared
   * and the waypoint moves to the current spot so updateMovement stops there.
   */
  @Override
  public final void moveHorizontally() {
    if (pendingAction != -1) {
      pendingAction = -1;
      pathData = null;
      homeX = posX;
      homeY = posY;
      destX = 0;
      destY = 0;
    }
  }

  /**
   * A safe zone always disables attacking. A pk-mode player is attackable unless in the hero's clan.
   * Non-player targets need mana. Players are then judged by restriction and the blocked list.
   */
  public final boolean canAttack(Creature target) {
    // The pk-mode test comes before the death test, so a pk-mode kind-0 target outside the hero's
    // clan is attackable even when either side is dead.
    if (Game.safeZone.isEnabled()) return false;
    if (target == null) {
      return false;
    } else if (target.kind == 0 && target.pkMode == 1) {
      if (target.clan != null && GameWorld.player.clan != null && target.clan.id == GameWorld.player.clan.id) {
        return false;
      } else {
        return true;
      }
    } else if (state == 4 || target.state == 4) {
      return false;
    } else if (target.kind != 0) {
      if (mana <= 0) {
        Game.showMessage(Codes.MSG_NO_MANA);
        return false;
      } else if (target.kind == 1 && target.subKind == 7 && clan != null && target.clan != null &&
              clan.id == target.clan.id) {
        return false;
      }
      return true;
    } else if (cooldown >= 2000) {
      return false;
    }
    if (restriction == 10) {
      short id = (short) target.id;

      for (int i = 0; i < blockedIds.length; i++) {
        if (id == blockedIds[i]) {
          return true;
        }
      }
    }
    // Restriction 0 or 10 on the target always allows. Otherwise both must be restricted and
    // different, with the hero not at 10, or the target must be above level 10 while the hero is
    // at 0. E.g. hero 1 and target 2 gives true, hero 1 and target 1 false, hero -1 and target 3
    // false.
    if (target.restriction == 0 || target.restriction == 10) {
      return true;
    } else if ((target.restriction != -1
            && restriction != -1
            && restriction != target.restriction
            && restriction != 10)
            || target.level > 10
            && restriction == 0) {
      return true;
    }
    return false;
  }

  /**
   * Main action button. It talks to kind 2 and attacks an attackable kind 0 through onKey, or
   * shows the talk marker. For kinds 3, 4, 5 and 7 it sends one request, and for a live kind 1 it
   * starts auto mode. Any exception is caught and printed.
   */
  public final void doPrimaryAction() {
    try {
      if (GameWorld.activeUnit == null) {
        return;
      }
      if (GameWorld.activeUnit.stance == 2) {
        return;
      }

      if (GameWorld.activeUnit.kind == 2) {
        GameWorld.getInstance().talkButton.activate();
        if (movementMode == 1) {
          movementMode = 0;
        }
        Game.busy = false;
        return;
      } else if (GameWorld.activeUnit.kind == 0) {
        if (canAttack(GameWorld.activeUnit)) {
          ActionSlot current;
          // If the slot auto mode used last is not free, the first free slot of the bank is used
          // instead, and auto mode ends.
          if ((current = actionSlots[activeBank][slotIndex]).state
                  != 0) {
            for (int i = 0; i < actionSlots[activeBank].length; ++i) {
              ActionSlot candidate;
              if ((candidate = actionSlots[activeBank][i]).state == 0) {
                slotIndex = (byte) i;
                if (movementMode == 1) {
                  movementMode = 0;
                }
                break;
              }
            }
          }

          onKey(slotIndex, false);
          return;
        }
        if (restriction == -1
                || restriction == 10 || Game.safeZone.isEnabled()) {
          // Places the talk button 30 px above the target's head in screen coordinates, by
          // subtracting the scene layer offset. followId keeps it on that unit, and
          // talkButtonTicks holds it for 60 ticks.
          GameWorld.getInstance().talkButton.setTarget(GameWorld.activeUnit.posX - Screen.sceneLayer.x,
                  GameWorld.activeUnit.posY - Screen.sceneLayer.y - GameWorld.activeUnit.halfHeight - 30,
                  Shared.cursorSprite, "");
          GameWorld.getInstance().talkButton.followId = GameWorld.activeUnit.id;
          GameWorld.talkButtonTicks = 60;
          return;
        }
        return;
      } else if (GameWorld.activeUnit.kind == 4 ||
              GameWorld.activeUnit.kind == 3 ||
              GameWorld.activeUnit.kind == 5 ||
              GameWorld.activeUnit.kind == 7) {
        if (!GameWorld.activeUnit.actionSent) {
          PacketSender.getInstance().sendShortByte((short) GameWorld.activeUnit.id, GameWorld.activeUnit.kind);
          GameWorld.activeUnit.actionSent = true;
        }
        return;
      } else if (GameWorld.activeUnit.kind != 1) {
        return;
      } else if (GameWorld.activeUnit.state == 4) {
        return;
      } else {
        // Starts auto mode here with this position as the rally point. In mode -1 it presses keys
        // 25 and 5 instead, which moveVertically reads as slot 2, and when auto mode is already on
        // it does nothing.
        if (movementMode == 0) {
          movementMode = 1;
          rallyX = posX;
          rallyY = posY;
          cooldownTicks = 60;
          return;
        } else if (movementMode == -1) {
          Game.keyStates[25] = true;
          Game.keyStates[5] = true;
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void clearDialogs() {
    // The shared party registry goes too, along with this hero's dialog and speech bubble.
    party = null;
    activeDialog = null;
    speechBubble = null;
  }

  /**
   * The argument is not read. Mode -1 is left unchanged; otherwise auto mode ends and the rally
   * point is cleared.
   */
  private static void resetPath(int arg0) {
    if (movementMode != -1) {
      movementMode = 0;
      if (0 == 0) {
        rallyX = -1;
        rallyY = -1;
      }
    }
  }

  /**
   * Starts a skill by quality: 1 and a null target cast on the hero, 2 casts on the target or on
   * the hero, and 3 needs an attackable target. It returns true when a move was started; false
   * lets onKey go on to its talk check.
   */
  private boolean castSkill(int quality, int itemId, Creature target) {
    if (target == null) {
      pathData = null;
      lastTarget = id;
      ObjectList targetList = new ObjectList();
      targetList.add(new AttackOrder((short) id, kind));
      moveAction.init(this, targetList, itemId, (byte) -1);
      return true;
    } else if (quality == 2) {
      pathData = null;
      lastTarget = id;
      ObjectList targetList = new ObjectList();
      AttackOrder targetRef = null;
      // Quality 2 reaches the target only when it is alive and not kind 2, neither side has
      // restriction 0, the target's is not 10, and the restrictions match or one is -1. E.g. hero
      // 3 and target 3 gives the target, hero 3 and target 5 the hero, hero -1 and target 5 the
      // target.
      if (target.state != 4
              && target.kind != 2
              && restriction != 0
              && target.restriction != 0
              && target.restriction != 10
              && (target.restriction == -1
              || restriction == -1
              || restriction == target.restriction)) {
        targetRef = new AttackOrder((short) target.id, target.kind);
      } else {
        targetRef = new AttackOrder((short) id, kind);
      }
      targetList.add(targetRef);
      moveAction.init(this, targetList, itemId, (byte) -1);
      return true;
    } else if (quality == 1) {
      pathData = null;
      lastTarget = id;
      ObjectList targetList = new ObjectList();
      targetList.add(new AttackOrder((short) id, kind));
      moveAction.init(this, targetList, itemId, (byte) -1);
      return true;
    } else {
      if (quality == 3 && target.state != 4
              && target.kind != 2) {
        if (canAttack(target)) {
          pathData = null;
          lastTarget = target.id;
          ObjectList targetList = new ObjectList();
          targetList.add(new AttackOrder((short) target.id, target.kind));
          moveAction.init(this, targetList, itemId,
                  (byte) -1);
          return true;
        }
      }

      return false;
    }
  }

}
