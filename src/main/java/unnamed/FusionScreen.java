/*
 * Runs a card screen in one of two layouts. In the single layout, one hero card sits at the
 * centre, ringed by material slots, with a panel listing the required and available materials and
 * the cost. In the pair layout, two cards sit side by side, with a panel showing the left card's
 * level rising by two. Buttons send requests through PacketSender and show a wait message. The
 * phase field then drives an animation in onTick(), which refreshes the cards from ShopItem.find
 * and ends with the pendingNotice popup. Card data, phase, overlays and flags are static, so they
 * are shared with outside code that fills them. Nothing here sets phase to 1, so the animation
 * starts only when outside code does.
 */
package unnamed;

import com.dorverio.knight.Arrays2D;
import com.dorverio.knight.Bitmap;
import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;

/**
 * Screen with two layouts: MODE_SINGLE places a hero card in a centre slot ringed by five
 * material slots, MODE_PAIR places two cards side by side for fusion. Card fields and phase are
 * static, so they outlive the instance and are shared by both layouts.
 */
public final class FusionScreen extends BattleHud {
   /**
    * Chosen once in the constructor; every method branches on it to pick the slot table, the
    * action button and the tick logic.
    */
   private byte layout = 0;
   public static byte MODE_SINGLE = 0;
   public static byte MODE_PAIR = 1;
   /**
    * Count of 32-pixel background tiles across the panel inside its 4-pixel border; render draws
    * one more column and row aligned to the edge.
    */
   private int cols;
   private int rows;
   /**
    * Sprite index used for each background tile; render resets it to 12 before every tile.
    */
   private int tileIndex = 12;
   /**
    * Width of the info panel when there is no popup; it is replaced by popupWidth when popupWidth
    * is positive.
    */
   private int infoWidth = 140;
   /**
    * Centre coordinates per slot as [x, y]: six rows in the single layout and two in the pair
    * layout.
    */
   private int[][] slots;
   /**
    * Labels for each material stat, indexed in step with cardStats materials and maxStats.
    */
   public static String[] statNames;
   /**
    * Top-left corner of the info panel, computed once in the constructor.
    */
   private int anchorX;
   private int anchorY;
   /**
    * Indexed by the hero card's enchantLevel; each entry holds the required amount per stat plus a
    * gold and a gem cost.
    */
   public static DataChunk[] cardStats;
   public static ShopItem heroCard;
   public static ShopItem leftCard;
   public static ShopItem rightCard;
   /**
    * Available amount per stat; a requirement above it draws a fail mark on the slot and the
    * warning colour in the panel.
    */
   public static int[] maxStats;
   /**
    * Material id per slot; it is looked up in CardRegistry.materials under its decimal string.
    */
   public static short[] cardIds;
   /**
    * Line shown under the result title in the hero panel; phase 5 overwrites it with savedMessage.
    */
   public static String message = "";
   public static String savedMessage;
   /**
    * Animation state machine driven by onTick(). 0 is idle and accepts input; 1 starts an
    * animation, 2 waits, 3 and 4 queue the outcome effects, 5 applies the result and 6 returns to
    * idle.
    */
   public static byte phase = 0;
   /**
    * In the single layout, phase 2 waits until this is 3 or 4 and then jumps to that phase; value
    * 4 also puts a fail mark on the centre during phase 5. The pair layout sets it to -1 on open.
    */
   public static byte subPhase = 0;
   /**
    * When true, slot 4 shows a kind-11 material, an extra effect path runs from slot 4, and phase
    * 6 sends a request for a matching registry item.
    */
   public static boolean confirmed = false;
   /**
    * Whether the info panel is drawn; with a popup the panel is drawn regardless of this flag.
    */
   private static boolean infoShown;
   /**
    * Action codes passed to onOwnerCommand: enhance is 0, info is 1 and fuse is 3; the exit button
    * uses -1.
    */
   private Widget enhanceButton;
   private Widget infoButton;
   private Widget fuseButton;
   /**
    * Running animations; onTick advances them and removes finished ones, and render draws them
    * between the slots and the info panel.
    */
   private static ObjectList overlays = new ObjectList();
   /**
    * Text of the popup opened when an animation sequence ends.
    */
   public static String pendingNotice = "";
   /**
    * Touch-mode buttons; they are drawn and hovered only when no popup, menu or dialog is open and
    * mode is 1 or a popup layout is active.
    */
   private ObjectList widgets = new ObjectList();
   /**
    * Set once a fusion result has been shown; the next onOpen() clears both cards and this flag, so
    * the pair slots start empty.
    */
   public static boolean fusing = false;
   /**
    * Extra pair-mode wait derived from the left card's level at 120 per level: level 5 gives 600,
    * so the flash lasts 1800 and the wait ends after 2600.
    */
   private int durationScale;
   /**
    * Serves as a tick counter up to 10 and as a Game.currentTime stamp after that; phase 5 uses it
    * as a plain tick count.
    */
   private long timer;

   /**
    * Computes the content panel and info anchor, builds the buttons and slot table for the chosen
    * layout, then calls onOpen() to bind the buttons to the current cards.
    */
   public FusionScreen(String title, byte layout) {
      this.layout = layout;
      kind = 10;
      this.title = title;
      // The panel starts right of the left margin plus one cell and three gaps, and its top sits
      // one cell below a fifth of the screen height.
      this.contentX = leftMargin + cellSize + (cellGap * 3);
      this.contentY = Game.screenHeight / 5 + cellSize;
      // With contentWidth 210, the inner width is 202, giving 6 full tiles plus the edge-aligned
      // one.
      this.cols = (contentWidth - 8) / 32;
      this.rows = (contentHeight - 8) / 32;
      // With a popup, the info text follows the popup's position and width instead of being
      // centred over the panel.
      if(popupWidth > 0) {
         this.infoWidth = popupWidth;
         this.anchorX = popupX;
         this.anchorY = popupY + cellSize / 2;
      } else {
         this.anchorX = this.contentX + contentWidth / 2 - this.infoWidth / 2;
         this.anchorY = this.contentY + 4;
         // Clamps the anchor so a 150-pixel panel plus two bar heights fits above the bottom; a
         // 320 screen with 20-pixel bars caps it at 130.
         if(this.anchorY > Game.screenHeight - Game.barHeight - 150 - Game.barHeight) {
            this.anchorY = Game.screenHeight - Game.barHeight - 150 - Game.barHeight;
         }
      }

      // This overrides both branches above and pins the panel to the lowest allowed position.
      if(Game.bottomPopups) {
         this.anchorY = Game.screenHeight - Game.barHeight - 150 - Game.barHeight;
      }

      this.exitButton = new Widget(Codes.backLabel, -1, this);
      this.infoButton = new Widget(Codes.infoLabel, 1, this);
      if(Game.touchMode) {
         this.exitButton.text = Codes.closeLabel;
      }

      if(this.layout == MODE_SINGLE) {
         // Slot layout in mode 0: indexes 0 to 3 are stat materials around the centre, 4 is the
         // extra material shown only when confirmed, and 5 is the hero card at the centre. The
         // render and onTick code depend on index 5 being the centre.
         this.slots = Arrays2D.create(6, 2);
         // The ring uses offsets from the panel centre: 52 above for slot 4, 52 to each side and
         // 16 up for slots 0 and 2, and 32 to each side and 45 down for slots 1 and 3.
         this.slots[4][0] = this.contentX + contentWidth / 2;
         this.slots[4][1] = this.contentY + contentHeight / 2 - 52;
         this.slots[2][0] = this.contentX + contentWidth / 2 + 52;
         this.slots[2][1] = this.contentY + contentHeight / 2 - 16;
         this.slots[1][0] = this.contentX + contentWidth / 2 + 32;
         this.slots[1][1] = this.contentY + contentHeight / 2 + 45;
         this.slots[3][0] = this.contentX + contentWidth / 2 - 32;
         this.slots[3][1] = this.contentY + contentHeight / 2 + 45;
         this.slots[0][0] = this.contentX + contentWidth / 2 - 52;
         this.slots[0][1] = this.contentY + contentHeight / 2 - 16;
         this.slots[5][0] = this.contentX + contentWidth / 2;
         this.slots[5][1] = this.contentY + contentHeight / 2;
         // Opening the single layout clears the extra-material flag and hides the info panel; the
         // exit button is bound again in onOpen.
         confirmed = false;
         this.rightButton = null;
         infoShown = false;
         this.enhanceButton = new Widget(Codes.enhanceLabel, 0, this);
         // With a popup, the action button is centred at the bottom of the popup panel, 10 pixels
         // up with the wide image or 15 without it.
         if(popupWidth > 0) {
            int topY = popupY + panelHeight;
            int leftX = popupX;
            if(wide) {
               this.enhanceButton.setTarget(leftX + popupWidth / 2, topY - 10, Resources.wideButtonImage, this.enhanceButton.text);
            } else {
               this.enhanceButton.setTarget(leftX + popupWidth / 2, topY - 15, null, this.enhanceButton.text);
            }
         } else if(Game.touchMode) {
            this.enhanceButton.setTarget(Widget.defaultWidth / 2 + 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.enhanceButton.text);
            this.infoButton.setTarget(Game.screenWidth - Widget.defaultWidth / 2 - 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.infoButton.text);
         }
      } else if(this.layout == MODE_PAIR) {
         // The two pair slots reuse the positions of single slots 0 and 2, left and right of the
         // centre.
         this.slots = Arrays2D.create(2, 2);
         this.slots[1][0] = this.contentX + contentWidth / 2 + 52;
         this.slots[1][1] = this.contentY + contentHeight / 2 - 16;
         this.slots[0][0] = this.contentX + contentWidth / 2 - 52;
         this.slots[0][1] = this.contentY + contentHeight / 2 - 16;
         this.fuseButton = new Widget(Codes.fuseLabel, 3, this);
         if(popupWidth > 0) {
            int topY = popupY + panelHeight;
            int leftX = popupX;
            if(wide) {
               this.fuseButton.setTarget(leftX + popupWidth / 2, topY - 10, Resources.wideButtonImage, this.fuseButton.text);
            } else {
               this.fuseButton.setTarget(leftX + popupWidth / 2, topY - 15, null, this.fuseButton.text);
            }
         } else if(Game.touchMode) {
            this.fuseButton.setTarget(Widget.defaultWidth / 2 + 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.fuseButton.text);
            this.infoButton.setTarget(Game.screenWidth - Widget.defaultWidth / 2 - 2, Game.screenHeight - Widget.defaultHeight / 2 - 2, null, this.infoButton.text);
         }
      }

      // Run last because onOpen binds the button fields created above.
      this.onOpen();
   }

   /**
    * Handles button and popup actions by code, then always passes the same action to the parent
    * handler.
    */
   public final void onOwnerCommand(int action, int index) {
      switch(action) {
      case -1:
         this.handleBack();
         break;
      case 0:
         if(heroCard != null) {
            String text = "";
            int count = 0;
            ObjectList options = new ObjectList();
            // Offers a gold option with index 0 and a gem option with index 1; the chosen index
            // comes back through action 2. With one nonzero cost the prompt names only that one,
            // and with both it uses the double prompt. If both are zero, the popup opens with no
            // options and empty text.
            if(cardStats[heroCard.enchantLevel].gold != 0) {
               options.add(new Widget(Codes.costUnitName, 2, 0, this));
               text = String.valueOf(Codes.costPrompt) + cardStats[heroCard.enchantLevel].gold + " " + Codes.costUnitName + "?";
               ++count;
            }

            if(cardStats[heroCard.enchantLevel].gems != 0) {
               options.add(new Widget(Codes.altCostUnitName, 2, 1, this));
               text = String.valueOf(Codes.costPrompt) + cardStats[heroCard.enchantLevel].gems + " " + Codes.altCostUnitName + "?";
               ++count;
            }

            if(count == 2) {
               text = String.valueOf(Codes.doubleCostPrompt) + cardStats[heroCard.enchantLevel].gold + " " + Codes.costUnitName + Codes.costPromptJoiner + cardStats[heroCard.enchantLevel].gems + " " + Codes.altCostUnitName + "?";
            }

            Game.popup.open(options, text, PopupMenu.lastItemKind, (byte)2, false, 0);
         }
         break;
      case 1:
         // The info panel can only be toggled without a popup; with a popup it stays on because
         // onOpen forces infoShown to true.
         if(popupWidth == 0) {
            // Toggling needs a hero card in the single layout or both cards in the pair layout;
            // otherwise the panel is forced closed.
            if((heroCard != null && this.layout == MODE_SINGLE) || (leftCard != null && rightCard != null && this.layout == MODE_PAIR)) {
               infoShown = !infoShown;
            } else {
               infoShown = false;
            }

            // When shown, the touch button becomes a close icon 12 pixels inside the panel's right
            // edge and 10 below its top; keyboard mode only swaps the label.
            if(infoShown) {
               if(!Game.touchMode) {
                  this.infoButton.text = Codes.closeLabel;
               } else {
                  this.infoButton.setTarget(this.anchorX + this.infoWidth - 12, this.anchorY + 10, Resources.closeIcon, "");
               }
            } else if(!Game.touchMode) {
               this.infoButton.text = Codes.infoLabel;
            } else {
               this.infoButton.text = Codes.infoLabel;
               this.infoButton.setTarget(Game.screenWidth - Widget.defaultWidth / 2, Game.screenHeight - Widget.defaultHeight / 2, null, this.infoButton.text);
            }
         }
         break;
      // Sends the chosen payment index with the request, closes the panel if it is togglable and
      // resets the info button, then shows the wait message until a reply arrives.
      case 2:
         if(heroCard != null) {
            Game.popup.close();
            PacketSender.getInstance().sendByteShortByteAlt((byte) 2, (short)0, (byte)index);
            if(popupWidth == 0) {
               infoShown = false;
               if(!Game.touchMode) {
                  this.infoButton.text = Codes.infoLabel;
               } else {
                  this.infoButton.text = Codes.infoLabel;
                  this.infoButton.setTarget(Game.screenWidth - Widget.defaultWidth / 2, Game.screenHeight - Widget.defaultHeight / 2, null, this.infoButton.text);
               }
            }

            Game.showMessage(Codes.waitText, new Widget(Codes.closeLabel, -1));
         }
         break;
      // The fuse request is sent only when both cards are present.
      case 3:
         if(rightCard != null && leftCard != null) {
            PacketSender.getInstance().sendByteShortAlt((byte) 1, (short)0);
            Game.showMessage(Codes.waitText, new Widget(Codes.closeLabel, -1));
         }
      }

      super.onOwnerCommand(action, index);
   }

   /**
    * Rebinds the buttons from the current cards and clears the overlays and animation state, so
    * the screen reopens idle.
    */
   public final void onOpen() {
      this.infoButton.text = Codes.infoLabel;
      if(this.layout == MODE_SINGLE) {
         // Resets the inherited hoverTicks used by BattleHud. The same reset happens in the pair
         // branch and in handleBack.
         hoverTicks = 0;
         if(popupWidth > 0) {
            infoShown = true;
         }

         if(!Game.touchMode) {
            // The left and middle buttons are assigned only when a hero card exists; the exit
            // button is always assigned.
            if(heroCard != null) {
               this.leftButton = this.infoButton;
               this.middleButton = this.enhanceButton;
            }

            this.rightButton = this.exitButton;
         } else {
            // In touch mode the list is rebuilt each time; with a popup only the action button is
            // listed, because the info panel is always shown.
            this.widgets.clear();
            if(heroCard != null) {
               if(popupWidth > 0) {
                  this.widgets.add(this.enhanceButton);
               } else {
                  this.widgets.add(this.infoButton);
                  this.widgets.add(this.enhanceButton);
               }
            }
         }

         this.detailsScroll = null;
         overlays.clear();
         // Any running animation is dropped, so an onOpen in the middle of a sequence returns the
         // screen to idle.
         phase = 0;
         subPhase = 0;
         // With no hero card, a notice popup replaces the empty screen.
         if(heroCard == null) {
            Game.popup.open(null, Codes.noItemNotice, PopupMenu.lastItemKind, (byte)2, false, 0);
         }
      } else if(this.layout == MODE_PAIR) {
         hoverTicks = 0;
         if(popupWidth > 0) {
            infoShown = true;
         }

         if(!Game.touchMode) {
            // The fuse controls are bound only for a complete pair that has not just been fused.
            if(leftCard != null && rightCard != null && !fusing) {
               this.leftButton = this.infoButton;
               this.middleButton = this.fuseButton;
            }

            this.rightButton = this.exitButton;
         } else {
            this.widgets.clear();
            if(!fusing && leftCard != null && rightCard != null) {
               if(popupWidth > 0) {
                  this.widgets.add(this.fuseButton);
               } else {
                  this.widgets.add(this.infoButton);
                  this.widgets.add(this.fuseButton);
               }
            }
         }

         this.detailsScroll = null;
         overlays.clear();
         phase = 0;
         // Uses -1 here, unlike the single layout's 0.
         subPhase = -1;
         if(fusing) {
            rightCard = null;
            leftCard = null;
            fusing = false;
         }

         // Checked after the clear above, so reopening after a fusion shows the no-pair notice.
         if(leftCard == null && rightCard == null) {
            Game.popup.open(null, Codes.noPairNotice, PopupMenu.lastItemKind, (byte)2, false, 0);
         }
      }

   }

   /**
    * Clears the hover ticks, mode and overlays before the parent handles the exit; the panel is
    * hidden only when it is togglable.
    */
   public final void handleBack() {
      if(popupWidth == 0) {
         infoShown = false;
      }

      hoverTicks = 0;
      mode = 0;
      overlays.clear();
      super.handleBack();
   }

   /**
    * Draws in order: an idle highlight, the tiled or flat panel, the background image, the slots,
    * the overlays, the info panel and the touch buttons. Until the background image loads, it only
    * loads it.
    */
   public final void render(ScaledGraphics graphics) {
      if(phase == 0 && !Game.touchMode && mode == 1) {
         graphics.fillRect(this.contentX + 2, this.contentY + 2, contentWidth - 4, contentHeight - 4);
      }

      if(!Game.simpleGraphics) {
         // Tile the panel background; the last column and row are aligned to the panel edge
         for(int col = 0; col <= this.cols; ++col) {
            for(int row = 0; row <= this.rows; ++row) {
               this.tileIndex = 12;
               if(row == 0) {
                  this.tileIndex = 12;
               }

               if(col == this.cols) {
                  if(row == this.rows) {
                     graphics.drawImage(sprites[this.tileIndex], this.contentX + 4 + (contentWidth - 8) - 32, this.contentY + 4 + contentHeight - 8 - 32, 0);
                  } else {
                     graphics.drawImage(sprites[this.tileIndex], this.contentX + 4 + (contentWidth - 8) - 32, this.contentY + 4 + (row << 5), 0);
                  }
               } else if(row == this.rows) {
                  graphics.drawImage(sprites[this.tileIndex], this.contentX + 4 + (col << 5), this.contentY + 4 + contentHeight - 8 - 32, 0);
               } else {
                  graphics.drawImage(sprites[this.tileIndex], this.contentX + 4 + (col << 5), this.contentY + 4 + (row << 5), 0);
               }
            }
         }
      } else {
         fillBox(graphics, this.contentX + 4, this.contentY + 4, contentWidth - 8, contentHeight - 8, 4);
      }

      // Draws the image left of centre, then a 54 by 105 region of it at the centre with transform
      // 2.
      if(background != null && background.image != null) {
         graphics.drawImage(background, this.contentX + contentWidth / 2 - 54, this.contentY + contentHeight / 2 - 52, 0);
         graphics.drawRegion(background, 0, 0, 54, 105, 2, this.contentX + contentWidth / 2, this.contentY + contentHeight / 2 - 52, 0);
         int slot;
         if(this.layout == MODE_SINGLE) {
            for(slot = 0; slot < this.slots.length; ++slot) {
               // While an animation runs, only the centre slot is drawn, so the material slots
               // disappear.
               if(phase == 0 || slot == 5) {
                  if(Game.simpleGraphics) {
                     fillBox(graphics, this.slots[slot][0] - 10, this.slots[slot][1] - 10, 20, 20, 2);
                  } else {
                     graphics.drawRegion(sprites[2], 0, 0, 20, 20, 0, this.slots[slot][0], this.slots[slot][1], 3);
                  }

                  if(heroCard != null) {
                     ShopItem item;
                     if(slot < 5) {
                        if((item = (ShopItem)CardRegistry.materials.get(new StringBuffer().append((int)cardIds[slot]).toString())) != null) {
                           // Slot 4 shows only a kind-11 material, and only when confirmed. Slots 0 to
                           // 3 show only when the current level needs that stat.
                           if(item.materialKind == 11 && confirmed || slot < 4 && cardStats[heroCard.enchantLevel].materials[slot] > 0) {
                              item.draw(graphics, this.slots[slot][0], this.slots[slot][1], 21, 0);
                           }
                        }
                     } else if(slot == 5) {
                        // Phase 5 counts ticks in timer, so the hero card stays hidden for the
                        // first 15 ticks of the result.
                        if(phase != 5 || this.timer > 15L) {
                           heroCard.draw(graphics, this.slots[slot][0], this.slots[slot][1], 21, 1);
                        }

                        if(phase == 0) {
                           Drawing.small.drawString(graphics, new StringBuffer("Lv ").append((int)heroCard.enchantLevel).toString(), this.slots[slot][0], this.slots[slot][1] - 22, 2);
                        }
                     }
                  }

                  graphics.drawImage(ButtonBar.slotFrame, this.slots[slot][0], this.slots[slot][1], 3);
                  if(heroCard != null) {
                     // The fail mark has two causes: a material requirement above the available
                     // amount on slots 0 to 3, or a subPhase 4 outcome on the centre card during
                     // phase 5.
                     if(slot < 4 && cardStats[heroCard.enchantLevel].materials[slot] > maxStats[slot]) {
                        graphics.drawImage(ButtonBar.failMark, this.slots[slot][0], this.slots[slot][1], 3);
                     } else if(slot == 5 && phase == 5 && subPhase == 4) {
                        graphics.drawImage(ButtonBar.failMark, this.slots[slot][0], this.slots[slot][1], 3);
                     }
                  }
               }
            }
         } else if(this.layout == MODE_PAIR) {
            this.drawPairSlots(graphics);
         }

         for(slot = 0; slot < overlays.size(); ++slot) {
            ((Animation2)overlays.get(slot)).render(graphics);
         }

         // With a popup the panel is drawn regardless of infoShown.
         if(infoShown || popupWidth > 0) {
            int x = this.anchorX;
            int y = this.anchorY;
            if(this.layout == MODE_SINGLE) {
               this.drawHeroInfo(graphics, x, y);
            } else if(this.layout == MODE_PAIR && !fusing) {
               if(leftCard != null && rightCard != null) {
                  int lineGap = Game.lineHeight;
                  int lineY;
                  if(popupWidth > 0) {
                     Drawing.smallAccent.drawString(graphics, Codes.fuseLabel, x + popupWidth / 2, y - cellSize / 4, 2);
                     lineY = y + (cellSize - Game.lineHeight + Game.lineHeight / 4);
                     x += 4;
                  } else {
                     // The pair panel is 100 pixels tall, against 150 for the hero panel.
                     ButtonBar.drawTitledPanel(graphics, x, y, this.infoWidth, 100, Codes.fuseLabel);
                     lineY = y + (Game.barHeight + 2);
                     x += 4;
                  }

                  // Each name is drawn in the font chosen by its card grade.
                  BattleHud.smallFont(leftCard.grade).drawString(graphics, leftCard.displayName, x, lineY, 0);
                  int nextY = lineY + lineGap;
                  BattleHud.smallFont(rightCard.grade).drawString(graphics, rightCard.displayName, x, nextY, 0);
                  int lastY = nextY + lineGap;
                  Drawing.small.drawString(graphics, Codes.fusionLevelTitle, x, lastY, 0);
                  // Shows the level change of the left card, which fusing raises by two: level 5
                  // displays "5 > 7".
                  Drawing.smallAccent.drawString(graphics, new StringBuffer(String.valueOf(leftCard.enchantLevel)).append(" > ").append(leftCard.enchantLevel + 2).toString(), x, lastY + lineGap, 0);
               }
            }
         }

         // The return ends render here, so nothing after this block is drawn when the buttons are
         // shown.
         if(!Game.popup.isShown && Game.activeMenu == null && Game.activeDialog == null && (mode == 1 || popupWidth > 0) && this.widgets != null) {
            for(slot = 0; slot < this.widgets.size(); ++slot) {
               Widget widget;
               (widget = (Widget)this.widgets.get(slot)).render(graphics, widget.x, widget.y);
            }
            return;
         }
      } else {
         // Only the panel tiles are drawn on this frame; the slots and panels appear once the
         // image is set.
         background = Bitmap.load("/interface/rebuild.png");
      }
   }

   /**
    * Draws the hero panel line by line with each row one spacing below the last. Any exception,
    * such as a level with no cardStats entry, stops drawing at the line reached.
    */
   private void drawHeroInfo(ScaledGraphics graphics, int x, int y) {
      if(heroCard == null) {
         return;
      }

      try {
         int lineSpacing = Game.lineHeight - 2;
         int rowY;
         if(popupWidth > 0) {
            drawWrappedTitle(graphics, x + popupWidth / 2, y - cellSize / 4, popupWidth, heroCard.displayName, heroCard.grade);
            rowY = y + (cellSize - Game.lineHeight + Game.lineHeight / 4);
            x += 4;
         } else {
            ButtonBar.drawTitledPanel(graphics, x, y, this.infoWidth, 150, heroCard.displayName);
            rowY = y + (Game.barHeight + 2);
            x += 4;
         }

         // Shows the level step, for example "+5 > +6".
         Drawing.smallHighlight.drawString(graphics, new StringBuffer("+").append((int)heroCard.enchantLevel).append(" > +").append((int)heroCard.enchantLevel + 1).toString(), x, rowY, 0);
         int statsTitleY = rowY + lineSpacing;
         Drawing.smallAccent.drawString(graphics, Codes.materialsTitle, x, statsTitleY, 0);
         int statY = statsTitleY + lineSpacing;

         // One row per required stat, showing the name and "required/available" such as "3/2";
         // rows with a shortfall use the warning font.
         for(int index = 0; index < cardStats[heroCard.enchantLevel].materials.length; ++index) {
            Drawing textDrawer = Drawing.small;
            if(cardStats[heroCard.enchantLevel].materials[index] > maxStats[index]) {
               textDrawer = Drawing.smallWarning;
            }

            textDrawer.drawString(graphics, statNames[index], x + 4, statY, 0);
            textDrawer.drawString(graphics, new StringBuffer(String.valueOf((int)cardStats[heroCard.enchantLevel].materials[index])).append("/").append(maxStats[index]).toString(), x + this.infoWidth / 2 + 10, statY, 0);
            statY += lineSpacing;
         }

         Drawing.smallAccent.drawString(graphics, Codes.resultTitle, x, statY, 0);
         int messageY = statY + lineSpacing;
         Drawing.small.drawString(graphics, message, x + 4, messageY, 0);
         int costTitleY = messageY + lineSpacing;
         Drawing.smallAccent.drawString(graphics, Codes.costTitle, x, costTitleY, 0);
         // A zero gold cost shows only gems, even when gems are also zero; a zero gem cost shows
         // only gold; otherwise both are joined.
         int costY = costTitleY + (lineSpacing - 2);
         if(cardStats[heroCard.enchantLevel].gold == 0) {
            Drawing.small.drawString(graphics, new StringBuffer(String.valueOf((int)cardStats[heroCard.enchantLevel].gems)).append(" ").append(Codes.altCostUnitName).toString(), x + 4, costY, 0);
            return;
         }

         if(cardStats[heroCard.enchantLevel].gems == 0) {
            Drawing.small.drawString(graphics, new StringBuffer(String.valueOf((int)cardStats[heroCard.enchantLevel].gold)).append(" ").append(Codes.costUnitName).toString(), x + 4, costY, 0);
            return;
         }

         Drawing.small.drawString(graphics, new StringBuffer(String.valueOf((int)cardStats[heroCard.enchantLevel].gold)).append(" ").append(Codes.costUnitName).append(Codes.costJoiner).append((int)cardStats[heroCard.enchantLevel].gems).append(" ").append(Codes.altCostUnitName).toString(), x + 4, costY, 0);
      } catch (Exception ignored) {
      }

   }

   /**
    * Draws the two pair slots, each card in its own slot, with the level label shown only while
    * idle.
    */
   private void drawPairSlots(ScaledGraphics graphics) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(Game.simpleGraphics) {
            fillBox(graphics, this.slots[i][0] - 10, this.slots[i][1] - 10, 20, 20, 2);
         } else {
            graphics.drawRegion(sprites[2], 0, 0, 20, 20, 0, this.slots[i][0], this.slots[i][1], 3);
         }

         if(leftCard != null && i == 0) {
            leftCard.draw(graphics, this.slots[0][0], this.slots[0][1], 21, 1);
            if(phase == 0) {
               Drawing.small.drawString(graphics, new StringBuffer("Lv ").append((int)leftCard.enchantLevel).toString(), this.slots[0][0], this.slots[0][1] - 22, 2);
            }
         }

         if(rightCard != null && i == 1) {
            rightCard.draw(graphics, this.slots[1][0], this.slots[1][1], 21, 1);
            if(phase == 0) {
               Drawing.small.drawString(graphics, new StringBuffer("Lv ").append((int)rightCard.enchantLevel).toString(), this.slots[1][0], this.slots[1][1] - 22, 2);
            }
         }

         graphics.drawImage(ButtonBar.slotFrame, this.slots[i][0], this.slots[i][1], 3);
      }

   }

   /**
    * While an animation runs, all key input is ignored, including the parent's. Keys 4 and 6 reset
    * mode to 0 and are cleared before the parent sees them.
    */
   public final void handleKeyInput() {
      if(this.layout == MODE_SINGLE) {
         if(phase != 0) {
            return;
         }

         if(Game.keyPressed[4] || Game.keyPressed[6]) {
            mode = 0;
            Game.clearKeys();
         }
      } else if(this.layout == MODE_PAIR) {
         if(phase != 0) {
            return;
         }

         if(Game.keyPressed[4] || Game.keyPressed[6]) {
            mode = 0;
            Game.clearKeys();
         }
      }

      super.handleKeyInput();
   }

   /**
    * Advances the phase machine for the current layout, then updates every overlay.
    */
   public final void onTick() {
      int i;
      if(this.layout == MODE_SINGLE) {
         // Locks input and removes the buttons, then queues one effect path from each material
         // slot with a nonzero requirement into the centre, plus slot 4 when confirmed.
         if(phase == 1) {
            if(popupWidth == 0) {
               infoShown = false;
            }

            Game.lockInput();
            if(!Game.touchMode) {
               this.leftButton = null;
               this.middleButton = null;
            } else {
               this.widgets.clear();
            }

            if(heroCard != null) {
               overlays.clear();

               for(i = 0; i < cardStats[heroCard.enchantLevel].materials.length; ++i) {
                  if(cardStats[heroCard.enchantLevel].materials[i] > 0) {
                     queueEffect(31, this.slots[i][0], this.slots[i][1], this.slots[5][0], this.slots[5][1], 1);
                  }
               }

               if(confirmed) {
                  queueEffect(31, this.slots[4][0], this.slots[4][1], this.slots[5][0], this.slots[5][1], 1);
               }
            }

            phase = 2;
            this.timer = 0L;
         } else if(phase == 2) {
            // Counts 10 ticks, then compares timer against Game.currentTime. Each time more than
            // 12000 has passed since the stored value, it restamps and queues a fresh flash on the
            // centre.
            if(this.timer < 10L) {
               ++this.timer;
            } else {
               if(Game.currentTime - this.timer > 12000L) {
                  this.timer = Game.currentTime;
                  queueFlash(29, this.slots[5][0], this.slots[5][1], 12100);
               }

               // Leaves the wait only after 4200 since the last stamp, and only once subPhase
               // holds an outcome of 3 or 4.
               if(Game.currentTime - this.timer > 4200L && (subPhase == 3 || subPhase == 4)) {
                  phase = subPhase;
                  this.timer = 0L;
               }
            }
         } else if(phase == 3) {
            // Replaces the running animations with three centre events before showing the result.
            overlays.clear();
            queueEvent(32, this.slots[5][0], this.slots[5][1] - 11);
            queueEvent(33, this.slots[5][0], this.slots[5][1]);
            queueEvent(34, this.slots[5][0], this.slots[5][1]);
            phase = 5;
            this.timer = 0L;
         } else if(phase == 4) {
            // The other outcome replaces the animations with one centre event and two flashes.
            overlays.clear();
            queueEvent(11, this.slots[5][0], this.slots[5][1]);
            queueFlash(69, this.slots[5][0], this.slots[5][1] - 11, 300);
            queueFlash(69, this.slots[5][0], this.slots[5][1] - 11, 300);
            phase = 5;
            this.timer = 0L;
         } else if(phase == 5) {
            // Counts ticks for the hidden-card delay in render. Each tick it rebuilds heroCard
            // from the registry entry with the same category and id, so the new level shows; the
            // card becomes null if the entry is gone.
            ++this.timer;
            ShopItem item;
            if(heroCard != null && (item = ShopItem.find(heroCard.category, (short)heroCard.id)) != null) {
               heroCard = ShopItem.create(item.id, item.baseName, item.imageId, item.enchantLevel, item.grade, item.heroClass, item.category, item.components, item.kind, false, item.cardId, item.price, (short)item.extra, item.sellable, item.locked);
            } else {
               heroCard = null;
            }

            message = savedMessage;
            // Finishes when the overlays end or after 100 ticks, whichever comes first.
            if(overlays.size() == 0 || this.timer >= 100L) {
               Game.popup.open(null, pendingNotice, PopupMenu.lastItemKind, (byte)2, false, 0);
               this.timer = 0L;
               phase = 6;
            }
         } else if(phase == 6) {
            // A card that reaches level 15 is dropped from the screen, so the next onOpen shows
            // the no-item notice.
            if(heroCard != null && heroCard.enchantLevel == 15) {
               heroCard = null;
            }

            phase = 0;
            Game.inputLocked = false;
            if(confirmed) {
               // Sends a request for the first category-7, kind-11 item in the registry, at most
               // one per sequence.
               for(i = 0; i < ShopItem.registry.size(); ++i) {
                  ShopItem item;
                  if((item = (ShopItem)ShopItem.registry.get(i)).category == 7 && item.materialKind == 11) {
                     PacketSender.getInstance().sendByteShortByteAlt((byte) 0, (short)item.id, (byte)item.category);
                     break;
                  }
               }

               // Only cleared when no matching item was found
               if(i >= ShopItem.registry.size()) {
                  confirmed = false;
               }
            }

            // Keyboard mode rebinds both buttons here regardless of heroCard; touch mode lists
            // them only when a card remains.
            if(!Game.touchMode) {
               this.leftButton = this.infoButton;
               this.middleButton = this.enhanceButton;
               mode = 0;
            } else {
               this.widgets.clear();
               if(heroCard != null) {
                  if(popupWidth > 0) {
                     this.widgets.add(this.enhanceButton);
                  } else {
                     this.widgets.add(this.infoButton);
                     this.widgets.add(this.enhanceButton);
                  }
               }
            }
         }
      } else if(this.layout == MODE_PAIR) {
         // Starts the fusion animation only with both cards present; otherwise it drops straight
         // back to idle.
         if(phase == 1) {
            if(leftCard != null && rightCard != null) {
               if(popupWidth == 0) {
                  infoShown = false;
               }

               Game.lockInput();
               if(!Game.touchMode) {
                  this.leftButton = null;
                  this.middleButton = null;
               } else {
                  this.widgets.clear();
               }

               overlays.clear();
               // A single path effect runs from the left slot to the right, passing the left
               // card's level as its value.
               queueEffect(37, this.slots[0][0], this.slots[0][1], this.slots[1][0], this.slots[1][1], leftCard.enchantLevel);
               this.durationScale = leftCard.enchantLevel * 120;
               phase = 2;
               this.timer = 0L;
            } else {
               phase = 0;
            }
         } else if(phase == 2) {
            if(this.timer < 10L) {
               ++this.timer;
            } else {
               // At exactly 10 the counter becomes a timestamp, so the flash is queued once. The
               // phase ends 2000 plus durationScale after that stamp.
               if(this.timer == 10L) {
                  this.timer = Game.currentTime;
                  queueFlash(29, this.slots[1][0], this.slots[1][1], 1200 + this.durationScale);
               }

               if(Game.currentTime - this.timer > 2000 + this.durationScale) {
                  overlays.clear();
                  phase = 3;
                  this.timer = 0L;
               }
            }
         } else if(phase == 3) {
            // Shows the notice, refreshes both cards from the registry (null if missing), then
            // returns to idle with the fuse controls and panel removed.
            Game.popup.open(null, pendingNotice, PopupMenu.lastItemKind, (byte)2, false, 0);
            if(leftCard != null) {
               ShopItem item;
               if((item = ShopItem.find(leftCard.category, (short)leftCard.id)) != null) {
                  leftCard = ShopItem.create(item.id, item.baseName, item.imageId, item.enchantLevel, item.grade, item.heroClass, item.category, item.components, item.kind, false, item.cardId, item.price, (short)item.extra, item.sellable, item.locked);
               } else {
                  leftCard = null;
               }
            }

            if(rightCard != null) {
               ShopItem item;
               if((item = ShopItem.find(rightCard.category, (short)rightCard.id)) != null) {
                  rightCard = ShopItem.create(item.id, item.baseName, item.imageId, item.enchantLevel, item.grade, item.heroClass, item.category, item.components, item.kind, false, item.cardId, item.price, (short)item.extra, item.sellable, item.locked);
               } else {
                  rightCard = null;
               }
            }

            phase = 0;
            Game.inputLocked = false;
            // Marks the result as shown; the next onOpen() clears the pair and hides the fuse
            // controls until then.
            fusing = true;
            this.widgets.clear();
            infoShown = false;
            this.middleButton = null;
            this.leftButton = null;
         }
      }

      // Each overlay is advanced once per tick, and the ones that report finished are removed from
      // the shared list.
      for(i = 0; i < overlays.size(); ++i) {
         Animation2 anim;
         (anim = (Animation2)overlays.get(i)).update();
         if(anim.finished) {
            overlays.remove(anim);
         }
      }

   }

   /**
    * Touch input is ignored while animating; otherwise buttons update hover under the same
    * conditions that render uses to draw them.
    */
   public final void handleTouch() {
      if(phase != 0) {
         return;
      } else {
         if(this.widgets != null && !Game.popup.isShown && Game.activeMenu == null && Game.activeDialog == null && (mode == 1 || popupWidth > 0)) {
            for(int i = 0; i < this.widgets.size(); ++i) {
               ((Widget)this.widgets.get(i)).updateHover();
            }
         }

         super.handleTouch();
      }
   }

   /**
    * Adds a SkillEffect at one point, with the given kind and value and zero for its last two
    * arguments.
    */
   private static void queueFlash(int kind, int x, int y, int value) {
      overlays.add(new SkillEffect(kind, x, y, value, (short)0, (byte)0));
   }

   /**
    * Adds a single-point Effect; it is public, so outside code can add events to the same overlay
    * list.
    */
   public static void queueEvent(int kind, int x, int y) {
      overlays.add(new Effect(kind, x, y));
   }

   /**
    * Adds an Effect that runs between two points and carries a value.
    */
   private static void queueEffect(int kind, int x1, int y1, int x2, int y2, int value) {
      overlays.add(new Effect(kind, x1, y1, x2, y2, value));
   }
}
