/*
 * Screen for spending free attribute points and viewing the player's stat list. render draws the
 * free-point count, one row per attribute from Hero.cooldownGrid (base values in grid row 0,
 * bonuses in grid row 1), and below them a scrolled list of the player's stats with equipment
 * bonuses summed in. In details mode that list goes to a notice instead. Keys or taps move the
 * cursor over the attribute rows, and cursor 4 means the list is being scrolled. Adding points
 * runs through onOwnerCommand, which confirms an amount and then sends it to the server.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class ItemShopScreen extends BattleHud {
   /**
    * A quarter of the content width. Together with columnOffset, it places the value boxes and the
    * attribute labels to their left.
    */
   private int margin;
   /**
    * Values below 4 index Codes.attributeNames. 4 means the stat list below has the focus and keys
    * scroll it.
    */
   private int cursor;
   /**
    * How far, in pixels, the stat list overflows the space below the attribute rows; it is not
    * negative after onOpen. When it is 0, the cursor cannot reach row 4.
    */
   private int scrollRange;
   /**
    * Key-driven scroll position of the stat list in pixels. It moves by one line height and stops
    * at scrollRange; stepping above the top hands the cursor back to row 3.
    */
   private int listScroll;
   private int rowHeight = 20;
   private int rowPadding = 0;
   private int columnOffset = 30;
   private Widget addButton;
   private Widget confirmPointsButton;
   private Widget confirmOnePointButton;
   private Widget amountButton;
   private int highlightTimer = 0;
   private DialogBox inputDialog;
   private ScrollBar scrollPanel;
   /**
    * Built by onOpen in details mode: one "name: value" line per listed stat, later shown as a
    * notice by handleKeyInput.
    */
   private String detailsText = "";

   public ItemShopScreen(String title) {
      super.kind = 2;
      super.title = title;
      if(Game.touchMode) {
         this.rowHeight = 22;
      }

      if(Game.screenWidth <= 200) {
         this.rowHeight = 18;
      }

      // rowPadding is rowHeight minus 20. It is 2 in touch mode, -2 on screens 200 pixels wide or
      // less (that check comes last, so it wins over touch), and 0 otherwise. It grows or shrinks
      // each value box, its frame and its touch area.
      this.rowPadding = this.rowHeight - 20;
      super.contentX = super.leftMargin + BattleHud.cellSize + BattleHud.cellGap * 3;
      super.contentY = 0 + Game.screenHeight / 5 + BattleHud.cellSize;
      this.margin = BattleHud.contentWidth / 4;
      // onOpen builds the scroll panel from rowHeight, contentX and contentY, so it has to run
      // after they are set.
      this.onOpen();
      super.exitButton = new Widget(Codes.backLabel, -1, this);
      if(Game.touchMode) {
         super.exitButton.text = Codes.backShortLabel;
      }

      // The second argument matches the onOwnerCommand case handled for that button: -1 back, 0
      // add, 3 amount entered, 1 amount confirmed, 2 single point confirmed.
      this.addButton = new Widget(Codes.addLabel, 0, this);
      this.amountButton = new Widget(Codes.okLabel, 3, this);
      this.confirmPointsButton = new Widget(Codes.okLabel, 1, this);
      this.confirmOnePointButton = new Widget(Codes.okLabel, 2, this);
   }

   public final void onOpen() {
      int top;
      int height;
      // The list area starts below the free-points line and all attribute rows, plus 2 pixels, and
      // takes the height left in the content area.
      top = super.contentY + 4;
      top += Game.lineHeight;
      height = this.rowHeight * Codes.attributeNames.length;
      top += height;
      top += 2;
      height = BattleHud.contentHeight - (Game.lineHeight + 2 + height);
      // Overflow of the list. For example, 10 stats at lineHeight 12 in an 80-pixel area give 120
      // - 80 + 5 = 45 pixels.
      this.scrollRange = GameWorld.player.decorations.length * Game.lineHeight - height + 5;
      this.scrollPanel = new ScrollBar(super.contentX, top, BattleHud.contentWidth, height, 0, 0, this.scrollRange);
      // With a popup area, the scroll panel moves into it below its title cell, and its maximum is
      // recomputed from panelHeight.
      if(BattleHud.popupWidth > 0) {
         this.scrollPanel.x = BattleHud.popupX;
         this.scrollPanel.y = BattleHud.popupY + BattleHud.cellSize;
         this.scrollPanel.width = BattleHud.popupWidth;
         this.scrollPanel.height = BattleHud.contentHeight - BattleHud.cellSize;
         this.scrollPanel.maxTarget = GameWorld.player.decorations.length * Game.lineHeight - super.panelHeight + BattleHud.cellSize + 10;
      }

      // The clamp comes after the ScrollBar was built, so it bounds only key scrolling and whether
      // row 4 can be reached.
      if(this.scrollRange < 0) {
         this.scrollRange = 0;
      }

      // The overlay layer's vertical bound is the scroll panel's maximum; render shifts the list
      // up by the overlay's y.
      Screen.overlayLayer.setBounds(0, this.scrollPanel.maxTarget, 0, 0);
      if(!Game.touchMode) {
         super.rightButton = super.exitButton;
         // Add is offered only while points are free; onTick keeps this in step afterwards.
         if(Hero.freePoints > 0) {
            super.middleButton = this.addButton;
         }
      }

      this.highlightTimer = 0;
      super.onOpen();
      // Details mode gathers the stat lines into one text up front, since the list is then shown
      // as a notice rather than drawn.
      if(Game.showDetails) {
         ByteIntPair stat;
         this.detailsText = "";
         for(int index = 0; index < GameWorld.player.decorations.length; ++index) {
            // stat ids 23 to 26 are left out of the list
            if((stat = GameWorld.player.decorations[index]).statId < 23 || stat.statId > 26) {
               this.detailsText = new StringBuffer(String.valueOf(this.detailsText)).append(ShopItem.statNames[stat.statId]).append(": ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], stat.amount)).append("\n").toString();
            }
         }
      }

   }

   /**
    * Resets focus mode and cursor, so the screen comes back on row 0 with no row focus.
    */
   public final void handleBack() {
      BattleHud.mode = 0;
      this.cursor = 0;
      super.handleBack();
   }

   /**
    * With exactly one free point, action 0 asks for confirmation with the id-2 button, and case 2
    * sends one point. With more, action 0 opens an amount prompt with the id-3 button; case 3
    * checks the amount and asks for confirmation with the id-1 button, and case 1 reads the prompt
    * again and sends.
    */
   public final void onOwnerCommand(int action, int param) {
      short amount = 0;
      switch(action) {
      case -1:
         this.handleBack();
         break;
      case 0:
         if(Hero.freePoints == 1) {
            Game.showMessage(new StringBuffer(String.valueOf(Codes.confirmAddText)).append(Codes.attributeNames[this.cursor]).append(Codes.confirmSuffixText).append(this.describeBonus(1)).toString(), this.confirmOnePointButton);
         } else if(Hero.freePoints > 0) {
            this.inputDialog = new DialogBox();
            this.inputDialog.showPrompt(new StringBuffer(String.valueOf(Codes.amountPromptText)).append(Codes.attributeNames[this.cursor]).append(Codes.amountLimitText).append(Hero.freePoints).append(") ").toString(), this.amountButton, true, Codes.amountDefaultText);
            Game.activeDialog = this.inputDialog;
         }
         break;
      case 1:
         try {
            // Case 1 parses the prompt text again, so the prompt must still hold the amount
            // checked in case 3. Unreadable text counts as 0.
            amount = Short.parseShort(this.inputDialog.inputField.getText());
         } catch (Exception e) {
            amount = 0;
         }

         // Amounts below 1 end the action silently, and the return also skips the superclass
         // handler.
         if(amount < 1) {
            return;
         }

         // Amounts above the free points are refused with a message naming the limit, and nothing
         // is sent.
         if(amount > Hero.freePoints) {
            Game.showMessage(new StringBuffer(String.valueOf(Codes.maxPointsText)).append(Hero.freePoints).toString());
         } else {
            // The request carries byte 0, the attribute index taken from cursor, and the point
            // count.
            PacketSender.getInstance().sendByteByteShort((byte)0, (byte)this.cursor, amount);
            Game.closeDialog();
            // After a send, a camera at position 7,6 moves one step on and refreshes.
            if(GameWorld.camera.isAt(7, 6)) {
               ++GameWorld.camera.step;
               GameWorld.camera.refresh();
            }
         }
         break;
      case 2:
         PacketSender.getInstance().sendByteByteShort((byte)0, (byte)this.cursor, (short)1);
         if(GameWorld.camera.isAt(7, 6)) {
            ++GameWorld.camera.step;
            GameWorld.camera.refresh();
         }

         Game.closeDialog();
         break;
      case 3:
         try {
            amount = Short.parseShort(this.inputDialog.inputField.getText());
         } catch (Exception e) {
            amount = 0;
         }

         if(amount < 1) {
            return;
         }

         if(amount > Hero.freePoints) {
            Game.showMessage(new StringBuffer(String.valueOf(Codes.maxPointsText)).append(Hero.freePoints).toString());
         } else {
            Game.showMessage(new StringBuffer(String.valueOf(amount)).append(Codes.pointsIntoText).append(Codes.attributeNames[this.cursor]).append(Codes.confirmSuffixText).append(this.describeBonus(amount)).toString(), this.confirmPointsButton);
         }
      }

      // Every action that does not return early for an amount below 1 reaches the superclass
      // handler.
      super.onOwnerCommand(action, param);
   }

   public final void render(ScaledGraphics graphics) {
      // Layout, top to bottom: the free-points line, one row per attribute starting lineHeight + 2
      // below it, then the stat list at listY.
      int y = super.contentY + 4;
      int x = super.contentX + 4;
      Drawing.smallFont.drawString(graphics, new StringBuffer(String.valueOf(Codes.freePointsText)).append(Hero.freePoints).toString(), x, y, 0);
      y += Game.lineHeight + 2;

      for(int row = 0; row < Codes.attributeNames.length; ++row) {
         // boxX puts the value box three quarters of a margin plus columnOffset into the content
         // area. The label goes left of it, the base value at boxX + 14, and any bonus just right
         // of the box.
         int boxX = super.contentX + this.margin - this.margin / 4 + this.columnOffset;
         int rowY = y + this.rowHeight * row + this.rowPadding;
         // The 24 by 13 box grows by rowPadding and shifts by half of it, so its centre stays put.
         // With padding 2, it is 26 by 15 and drawn one pixel up and left.
         if(Game.simpleGraphics) {
            BattleHud.fillBox(graphics, boxX + 2 - this.rowPadding / 2, rowY - 1 - this.rowPadding / 2, 24 + this.rowPadding, 13 + this.rowPadding, 4);
         } else {
            graphics.drawRegion(BattleHud.sprites[12], 0, 0, 24 + this.rowPadding, 13 + this.rowPadding, 0, boxX + 2 - this.rowPadding / 2, rowY - 1 - this.rowPadding / 2, 0);
         }

         Drawing.smallPlain.drawString(graphics, new StringBuffer(String.valueOf(Codes.attributeNames[row])).append(":").toString(), boxX - this.rowPadding / 2 - this.columnOffset - this.margin / 2 - (Game.showDetails?4:0), rowY, 0);
         Drawing.smallPlain.drawString(graphics, new StringBuffer(String.valueOf(Hero.cooldownGrid[0][row])).toString(), boxX + 14, rowY, 2);
         if(Hero.cooldownGrid[1][row] > 0) {
            Drawing.smallBonus.drawString(graphics, new StringBuffer("+").append(Hero.cooldownGrid[1][row]).toString(), boxX + 26 + this.rowPadding, rowY, 0);
         }
      }

      graphics.setColor(BattleHud.palette[3]);
      // The selection frame shows only in the row-focus mode and, in touch mode, only while
      // the tap highlight lasts.
      if(this.cursor != 4 && (this.highlightTimer > 0 || !Game.touchMode) && BattleHud.mode == 1) {
         // Same rectangle as the cursor row's value box, so it outlines that box.
         graphics.drawRect(super.contentX + this.margin - this.margin / 4 + this.columnOffset + 2 - this.rowPadding / 2, y + this.rowHeight * this.cursor + this.rowPadding / 2 - 1, 24 + this.rowPadding, 13 + this.rowPadding);
      }

      // listY starts right below the last attribute row.
      int listY = y + this.rowHeight * Codes.attributeNames.length;
      // With a popup area, the list is drawn inside it from its own origin. The title goes at the
      // top, the clip and translation move to the popup and scroll by the overlay's y, and x and
      // listY restart at 4.
      if(BattleHud.popupWidth > 0) {
         Game.resetClip(graphics);
         Drawing.smallPlain.drawString(graphics, Codes.detailsTitle, BattleHud.popupX + BattleHud.popupWidth / 2, BattleHud.popupY + BattleHud.cellSize / 4, 2);
         graphics.setClip(BattleHud.popupX, BattleHud.popupY + BattleHud.cellSize + 4, BattleHud.popupWidth, super.panelHeight - BattleHud.cellSize - 6);
         graphics.translate(BattleHud.popupX, BattleHud.popupY + BattleHud.cellSize);
         graphics.translate(0, -Screen.overlayLayer.y);
         x = 4;
         listY = 4;
      } else {
         // Bobbing arrows, drawn only while the list has the cursor, show that there is more above
         // (overlay y above 0) or below (y under maxY).
         if(!Game.showDetails && this.cursor == 4) {
            if(Screen.overlayLayer.y > 0) {
               graphics.drawRegion(BattleHud.sprites[7], 0, 0, 13, 8, 0, super.contentX + BattleHud.contentWidth - 16, listY - 2 + Game.frameCounter % 3, 0);
            }

            if(Screen.overlayLayer.y < Screen.overlayLayer.maxY) {
               graphics.drawRegion(BattleHud.sprites[7], 0, 8, 13, 8, 0, super.contentX + BattleHud.contentWidth - 16, super.contentY + BattleHud.contentHeight - 10 - Game.frameCounter % 3, 0);
            }
         }

         if(!Game.showDetails) {
            // The clip keeps scrolled lines between the attribute rows and the bottom of the
            // content area, and the translation moves them up by the scroll amount.
            graphics.setClip(super.contentX, listY - 5, BattleHud.contentWidth, super.contentY + BattleHud.contentHeight - listY + 3);
            graphics.translate(0, -Screen.overlayLayer.y);
         }
      }

      if(!Game.showDetails) {
         // Stat ids 23 to 26 are skipped as in onOpen, and listY grows only for drawn lines, so no
         // gaps are left.
         for(int index = 0; index < GameWorld.player.decorations.length; ++index) {
            ByteIntPair stat;
            if((stat = GameWorld.player.decorations[index]).statId < 23 || stat.statId > 26) {
               String line = new StringBuffer(String.valueOf(ShopItem.statNames[stat.statId])).append(": ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], stat.amount)).toString();
               Drawing.smallFont.drawString(graphics, line, x, listY, 0);
               int bonus = 0;
               // The bonus sums every bonus with a matching stat id over all of the player's
               // effects. For example, items giving +5 and -2 of one stat show +3.
               if(GameWorld.player.effects != null) {
                  for(int item = 0; item < GameWorld.player.effects.size(); ++item) {
                     CreatureEffect equipment;
                     if((equipment = (CreatureEffect)GameWorld.player.effects.get(item)).bonuses != null) {
                        for(int slot = 0; slot < equipment.bonuses.length; ++slot) {
                           if(stat.statId == equipment.bonuses[slot].statId) {
                              bonus += equipment.bonuses[slot].amount;
                           }
                        }
                     }
                  }
               }

               // A positive sum is drawn in the highlight font with a plus sign, a negative one in
               // smallRare without it. Each is drawn after one more space, placed right after the
               // measured width of the line.
               if(bonus != 0) {
                  Drawing font = Drawing.smallHighlight;
                  String bonusText;
                  if(bonus > 0) {
                     bonusText = new StringBuffer(" +").append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], bonus)).toString();
                  } else {
                     bonusText = new StringBuffer(" ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.statId], bonus)).toString();
                     font = Drawing.smallRare;
                  }

                  int lineWidth = Drawing.smallFont.stringWidth(line);
                  font.drawString(graphics, new StringBuffer(" ").append(bonusText).toString(), x + lineWidth, listY, 0);
               }

               listY += Game.lineHeight;
            }
         }
      } else {
         // In details mode only the title is drawn here; the lines themselves go to a notice from
         // handleKeyInput.
         Drawing.smallPlain.drawString(graphics, Codes.detailsTitle, x + BattleHud.contentWidth / 2, listY - Game.lineHeight / 2, 2);
      }

   }

   public final void onTick() {
      // In touch mode the list scrolls by drag through the scroll area and copies its position to the
      // overlay; others let the overlay scroll itself.
      if(Game.touchMode) {
         this.scrollPanel.handleTouch();
         this.scrollPanel.update();
         Screen.overlayLayer.y = this.scrollPanel.offset;
      } else {
         Screen.overlayLayer.stepBounded();
      }

      // Without touch, the middle button offers add only while points are free and the cursor is
      // on an attribute row. It is removed on row 4 or at zero points.
      if(!Game.touchMode) {
         if(Hero.freePoints > 0 && this.cursor != 4) {
            if(super.middleButton == null) {
               super.middleButton = this.addButton;
            }
         } else if(super.middleButton != null) {
            super.middleButton = null;
         }
      }

      if(this.highlightTimer > 0 && Game.activeDialog == null) {
         --this.highlightTimer;
      }

   }

   public final void handleKeyInput() {
      if(BattleHud.mode == 1) {
         // cursor 4 scrolls the stat list below the attributes
         if(this.cursor == 4) {
            // In details mode, reaching row 4 instead puts the cursor back on row 3 and shows the
            // gathered text as a notice.
            if(Game.showDetails) {
               this.cursor = 3;
               Game.showNotice(this.detailsText, Codes.detailsTitle);
            } else if(Game.keyStates[2]) {
               // The overlay target follows listScroll after each step. A negative value left here
               // is reset to 0 by the next key press on an attribute row.
               this.listScroll -= Game.lineHeight;
               if(this.listScroll < 0) {
                  this.cursor = 3;
               }

               Game.consumeKey(2);
               Screen.overlayLayer.setTarget(0, this.listScroll);
            } else if(Game.keyStates[8]) {
               this.listScroll += Game.lineHeight;
               // Scrolling down stops at scrollRange.
               if(this.listScroll > this.scrollRange) {
                  this.listScroll = this.scrollRange;
               }

               Game.consumeKey(8);
               Screen.overlayLayer.setTarget(0, this.listScroll);
            }
         } else {
            // On attribute rows, key 2 moves the cursor up a row and key 8 moves it down. Keys 4
            // and 6 leave row focus by setting mode 0, and both are consumed so neither acts
            // again.
            if(Game.keyStates[2]) {
               --this.cursor;
               Game.consumeKey(2);
            } else if(Game.keyStates[8]) {
               ++this.cursor;
               Game.consumeKey(8);
            } else if(Game.keyStates[4] || Game.keyStates[6]) {
               BattleHud.mode = 0;
               Game.consumeKey(4);
               Game.consumeKey(6);
            }

            // The last reachable row is the last attribute, or one past it (row 4 for four
            // attributes) when the list overflows.
            int lastRow = Codes.attributeNames.length - 1;
            if(this.scrollRange > 0) {
               ++lastRow;
            }

            this.cursor = ButtonBar.clamp(this.cursor, lastRow, false);
            // Zeroing here means every entry into row 4 starts the list at the top.
            this.listScroll = 0;
         }
      }

      super.handleKeyInput();
   }

   public final void handleTouch() {
      if(Game.pointerPressed) {
         for(int row = 0; row < 4; ++row) {
            int boxX = super.contentX + this.margin - this.margin / 4 + this.columnOffset;
            // boxY equals the rowY that render uses for the same row. The hit area reaches 4
            // pixels past the drawn box on each side: 32 by 21 against 24 by 13, both grown by
            // rowPadding.
            int boxY = super.contentY + Game.lineHeight + 4 + this.rowHeight * row + this.rowPadding + 2;
            if(Game.wasClickedIn(boxX - 2 - this.rowPadding / 2, boxY - 5 - this.rowPadding / 2, 32 + this.rowPadding, 21 + this.rowPadding)) {
               this.cursor = row;
               // A tap selects the row and activates add at once. Clearing pointerPressed keeps
               // the superclass from handling the same tap.
               this.addButton.activate();
               Game.pointerPressed = false;
               // Keeps the selection frame visible for ten updates in touch mode, counting down
               // only while no dialog is open.
               this.highlightTimer = 10;
               break;
            }
         }
      }

      super.handleTouch();
   }

   /**
    * Builds the confirmation text for the cursor's attribute. Each line starts with a newline,
    * percentages come from percentText, and flat gains are points times a class-specific factor.
    * For 3 points on row 0, the first lines read +0.06% and +0.6% (rates 2 and 20), followed by
    * +12 lines for heroClass 0 or 1.
    */
   private String describeBonus(int points) {
      String text = "";
      switch(this.cursor) {
      case 0:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.damagePercentLabel).append(percentText(2, points)).toString();
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.critDamageLabel).append(percentText(20, points)).toString();
         if(GameWorld.player.heroClass == 0) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.meleeAttackLabel).append("+").append(points * 4).toString();
         } else if(GameWorld.player.heroClass == 1) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.rangedAttackLabel).append("+").append(points * 4).toString();
         }
         break;
      case 1:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.hitRateLabel).append(percentText(2, points)).toString();
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append(percentText(10, points)).toString();
         if(GameWorld.player.heroClass == 3) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 22).toString();
         } else if(GameWorld.player.heroClass == 1) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 22).toString();
         } else {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 20).toString();
         }
         break;
      case 2:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthPercentLabel).append(percentText(2, points)).toString();
         if(GameWorld.player.heroClass == 0) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 320).toString();
         } else if(GameWorld.player.heroClass == 2) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 310).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 1).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.regenLabel).append(percentText(5, points)).toString();
         } else {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 300).toString();
         }
         break;
      case 3:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.manaPercentLabel).append(percentText(2, points)).toString();
         if(GameWorld.player.heroClass == 2) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 11).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.spellAttackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append(percentText(18, points)).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.spellAttackLabel).append(percentText(18, points)).toString();
         } else if(GameWorld.player.heroClass == 3) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 11).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.magicAttackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append(percentText(18, points)).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.magicAttackLabel).append(percentText(18, points)).toString();
         } else {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 10).toString();
         }
      }

      return text;
   }

   // rate is given in hundredths of a percent per point
   private static String percentText(int rate, int points) {
      String text;
      // For 3 points at rate 2, rate becomes 6, neither a whole hundred nor a whole ten, so the
      // last branch gives +0.06%. Rate 20 gives 60 and +0.6%; rate 2 with 50 points gives 100 and
      // +1%.
      if((rate *= points) % 100 == 0) {
         text = new StringBuffer("+").append(rate / 100).append("%").toString();
      } else if(rate % 10 == 0) {
         text = new StringBuffer("+").append(rate / 100).append(".").append(rate % 100 / 10).append("%").toString();
      } else {
         text = new StringBuffer("+").append(rate / 100).append(".").append(rate % 100 / 10).append(rate % 10).append("%").toString();
      }

      return text;
   }
}
