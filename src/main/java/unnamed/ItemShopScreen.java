package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ScaledGraphics;

public final class ItemShopScreen extends PopupScreen {
   private int margin;
   private int cursor;
   private int scrollRange;
   private int scrollOffset2;
   private int rowHeight = 20;
   private int rowPadding = 0;
   private int columnOffset = 30;
   private MenuButton infoPanel;
   private MenuButton buyOneButton;
   private MenuButton buyAllButton;
   private MenuButton amountButton;
   private int highlightTimer = 0;
   private InputDialog inputDialog;
   private ScrollArea scrollPanel;
   private String helpText = "";

   public ItemShopScreen(String title) {
      super.status = 2;
      super.title = title;
      if(Game.compact) {
         this.rowHeight = 22;
      }

      if(Game.screenWidth <= 200) {
         this.rowHeight = 18;
      }

      // Extra height beyond the 20 pixel base row, used to grow and re-centre each value box.
      this.rowPadding = this.rowHeight - 20;
      super.popupX = super.baseX + PopupScreen.titleHeight + PopupScreen.padding * 3;
      super.popupY = 0 + Game.screenWidth / 5 + PopupScreen.titleHeight;
      this.margin = PopupScreen.boxWidth / 4;
      this.layout();
      super.focus = new MenuButton(Codes.backLabel, -1, this);
      if(Game.compact) {
         super.focus.text = Codes.backShortLabel;
      }

      this.infoPanel = new MenuButton(Codes.addLabel, 0, this);
      this.amountButton = new MenuButton(Codes.okLabel, 3, this);
      this.buyOneButton = new MenuButton(Codes.okLabel, 1, this);
      this.buyAllButton = new MenuButton(Codes.okLabel, 2, this);
   }

   public final void layout() {
      int top;
      int height;
      top = super.popupY + 4;
      top += Game.lineHeight;
      // Height of the attribute rows; the stat list area starts below them and fills the rest of
      // the box.
      height = 0x0 + this.rowHeight * Codes.attributeNames.length;
      top += height;
      top += 2;
      height = PopupScreen.boxHeight - (Game.lineHeight + 2 + height);
      // Pixels the stat list overflows its area by, plus 5. Example: 12 stats at line height 15 in
      // a 150 pixel area gives 35.
      this.scrollRange = World.player.stats.length * Game.lineHeight - height + 5;
      this.scrollPanel = new ScrollArea(super.popupX, top, PopupScreen.boxWidth, height, 0, 0, this.scrollRange);
      // With a side panel the list moves there and its scroll limit is measured against the panel
      // height instead.
      if(PopupScreen.sidePanelWidth > 0) {
         this.scrollPanel.x = PopupScreen.sidePanelX;
         this.scrollPanel.y = PopupScreen.sidePanelY + PopupScreen.titleHeight;
         this.scrollPanel.width = PopupScreen.sidePanelWidth;
         this.scrollPanel.height = PopupScreen.boxHeight - PopupScreen.titleHeight;
         this.scrollPanel.scrollLimit = World.player.stats.length * Game.lineHeight - super.sidePanelHeight + PopupScreen.titleHeight + 10;
      }

      // A list that fits gives zero, which also hides the extra cursor row.
      if(this.scrollRange < 0) {
         this.scrollRange = 0;
      }

      // The overlay scroll range always follows the panel limit, including the side panel case.
      MainView.overlayLayer.setRange(0, this.scrollPanel.scrollLimit, 0, 0);
      if(!Game.compact) {
         super.rightButton = super.focus;
         if(CharacterInfo.freePoints > 0) {
            super.middleButton = this.infoPanel;
         }
      }

      this.highlightTimer = 0;
      super.layout();
      if(Game.showDetails) {
         ByteIntPair stat;
         // The help text is appended to and never cleared here, so each call adds the lines again.
         for(int index = 0; index < World.player.stats.length; ++index) {
            // stat ids 23 to 26 are left out of the list
            if((stat = World.player.stats[index]).value < 23 || stat.value > 26) {
               this.helpText = new StringBuffer(String.valueOf(this.helpText)).append(ShopItem.statNames[stat.value]).append(": ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.value], stat.count)).append("\n").toString();
            }
         }
      }

   }

   public final void close() {
      PopupScreen.selectionMode = 0;
      this.cursor = 0;
      super.close();
   }

   public final void onAction(int action, int param) {
      short amount = 0;
      switch(action) {
      case -1:
         this.close();
         break;
      case 0:
         // Exactly one free point skips the amount prompt and asks to confirm one point; more
         // points first ask how many.
         if(CharacterInfo.freePoints == 1) {
            Game.openDialog(new StringBuffer(String.valueOf(Codes.confirmAddText)).append(Codes.attributeNames[this.cursor]).append(Codes.confirmSuffixText).append(this.describeBonus(1)).toString(), this.buyAllButton);
         } else if(CharacterInfo.freePoints > 0) {
            this.inputDialog = new InputDialog();
            this.inputDialog.open(new StringBuffer(String.valueOf(Codes.amountPromptText)).append(Codes.attributeNames[this.cursor]).append(Codes.amountLimitText).append(CharacterInfo.freePoints).append(") ").toString(), this.amountButton, true, Codes.amountDefaultText);
            Game.activeDialog = this.inputDialog;
         }
         break;
      case 1:
         try {
            // Confirming a multi-point purchase re-reads the typed amount, since the dialog text
            // may be edited between the two steps.
            amount = Short.parseShort(this.inputDialog.inputField.getText());
         } catch (Exception e) {
            amount = 0;
         }

         // Unparseable, zero or negative input silently does nothing and skips the base handler.
         if(amount < 1) {
            return;
         }

         // Amounts above the free points are refused with a notice rather than clamped.
         if(amount > CharacterInfo.freePoints) {
            Game.showNotice(new StringBuffer(String.valueOf(Codes.maxPointsText)).append(CharacterInfo.freePoints).toString());
         } else {
            // The request carries the attribute index and point count; the free points shown stay
            // as they are until other code updates them.
            PacketSender.getInstance().sendByteByteShort((byte)0, (byte)this.cursor, amount);
            Game.closeDialog();
            if(World.tutorial.hitRect(7, 6)) {
               ++World.tutorial.step;
               World.tutorial.advance();
            }
         }
         break;
      case 2:
         // A single free point goes straight to a one-point request without a number prompt.
         PacketSender.getInstance().sendByteByteShort((byte)0, (byte)this.cursor, (short)1);
         if(World.tutorial.hitRect(7, 6)) {
            ++World.tutorial.step;
         }

         Game.closeDialog();
         break;
      // Validates the typed amount and then shows a confirmation with the bonus preview for that
      // amount.
      case 3:
         try {
            amount = Short.parseShort(this.inputDialog.inputField.getText());
         } catch (Exception e) {
            amount = 0;
         }

         if(amount < 1) {
            return;
         }

         if(amount > CharacterInfo.freePoints) {
            Game.showNotice(new StringBuffer(String.valueOf(Codes.maxPointsText)).append(CharacterInfo.freePoints).toString());
         } else {
            Game.openDialog(new StringBuffer(String.valueOf(amount)).append(Codes.pointsIntoText).append(Codes.attributeNames[this.cursor]).append(Codes.confirmSuffixText).append(this.describeBonus(amount)).toString(), this.buyOneButton);
         }
      }

      // Every action that gets here is also passed to the base screen, including after close.
      super.onAction(action, param);
   }

   public final void paint(ScaledGraphics graphics) {
      int y = super.popupY + 4;
      int x = super.popupX + 4;
      Drawing.smallFont.drawText(graphics, new StringBuffer(String.valueOf(Codes.freePointsText)).append(CharacterInfo.freePoints).toString(), x, y, 0);
      y += Game.lineHeight + 2;

      for(int row = 0; row < Codes.attributeNames.length; ++row) {
         int boxX = super.popupX + this.margin - this.margin / 4 + this.columnOffset;
         // rowPadding moves each row down by the extra height, so the text stays at the bottom of
         // the taller row.
         int rowY = y + this.rowHeight * row + this.rowPadding;
         if(Game.fancyFrames) {
            PopupScreen.drawBorder(graphics, boxX + 2 - this.rowPadding / 2, rowY - 1 - this.rowPadding / 2, 24 + this.rowPadding, 13 + this.rowPadding, 4);
         } else {
            graphics.drawImage(PopupScreen.images[12], 0, 0, 24 + this.rowPadding, 13 + this.rowPadding, 0, boxX + 2 - this.rowPadding / 2, rowY - 1 - this.rowPadding / 2, 0);
         }

         Drawing.plainFont.drawText(graphics, new StringBuffer(String.valueOf(Codes.attributeNames[row])).append(":").toString(), boxX - this.rowPadding / 2 - this.columnOffset - this.margin / 2 - (Game.showDetails?4:0), rowY, 0);
         Drawing.plainFont.drawText(graphics, new StringBuffer(String.valueOf(CharacterInfo.cooldownGrid[0][row])).toString(), boxX + 14, rowY, 2);
         if(CharacterInfo.cooldownGrid[1][row] > 0) {
            Drawing.boldFont.drawText(graphics, new StringBuffer("+").append(CharacterInfo.cooldownGrid[1][row]).toString(), boxX + 26 + this.rowPadding, rowY, 0);
         }
      }

      graphics.setColor(PopupScreen.colors[3]);
      // The selection frame shows only in the row-focus mode and, on compact screens, only while
      // the tap highlight lasts.
      if(this.cursor != 4 && (this.highlightTimer > 0 || !Game.compact) && PopupScreen.selectionMode == 1) {
         graphics.drawRect(super.popupX + this.margin - this.margin / 4 + this.columnOffset + 2 - this.rowPadding / 2, y + this.rowHeight * this.cursor + this.rowPadding / 2 - 1, 24 + this.rowPadding, 13 + this.rowPadding);
      }

      int listY = y + this.rowHeight * Codes.attributeNames.length;
      if(PopupScreen.sidePanelWidth > 0) {
         Game.drawBackdrop(graphics);
         Drawing.plainFont.drawText(graphics, Codes.detailsTitle, PopupScreen.sidePanelX + PopupScreen.sidePanelWidth / 2, PopupScreen.sidePanelY + PopupScreen.titleHeight / 4, 2);
         // The side panel list is clipped below its title and shifted by the scroll offset, so
         // drawing then starts at 4,4 in panel space.
         graphics.setClip(PopupScreen.sidePanelX, PopupScreen.sidePanelY + PopupScreen.titleHeight + 4, PopupScreen.sidePanelWidth, super.sidePanelHeight - PopupScreen.titleHeight - 6);
         graphics.translate(PopupScreen.sidePanelX, PopupScreen.sidePanelY + PopupScreen.titleHeight);
         graphics.translate(0, -MainView.overlayLayer.offset);
         x = 4;
         listY = 4;
      } else {
         // Scroll arrows appear only while row 4 is focused, and only in the directions that can
         // still scroll; they bob by up to 2 pixels with the frame tick.
         if(!Game.showDetails && this.cursor == 4) {
            if(MainView.overlayLayer.offset > 0) {
               graphics.drawImage(PopupScreen.images[7], 0, 0, 13, 8, 0, super.popupX + PopupScreen.boxWidth - 16, listY - 2 + Game.frameTick % 3, 0);
            }

            if(MainView.overlayLayer.offset < MainView.overlayLayer.maxOffset) {
               graphics.drawImage(PopupScreen.images[7], 0, 8, 13, 8, 0, super.popupX + PopupScreen.boxWidth - 16, super.popupY + PopupScreen.boxHeight - 10 - Game.frameTick % 3, 0);
            }
         }

         if(!Game.showDetails) {
            graphics.setClip(super.popupX, listY - 5, PopupScreen.boxWidth, super.popupY + PopupScreen.boxHeight - listY + 3);
            graphics.translate(0, -MainView.overlayLayer.offset);
         }
      }

      if(!Game.showDetails) {
         for(int index = 0; index < World.player.stats.length; ++index) {
            ByteIntPair stat;
            if((stat = World.player.stats[index]).value < 23 || stat.value > 26) {
               String line = new StringBuffer(String.valueOf(ShopItem.statNames[stat.value])).append(": ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.value], stat.count)).toString();
               Drawing.smallFont.drawText(graphics, line, x, listY, 0);
               // Sums equipment bonuses for this stat across every item, shown green when positive
               // and dim when negative.
               int bonus = 0;
               if(World.player.effects != null) {
                  for(int item = 0; item < World.player.effects.size(); ++item) {
                     Equipment equipment;
                     if((equipment = (Equipment)World.player.effects.get(item)).stats != null) {
                        for(int slot = 0; slot < equipment.stats.length; ++slot) {
                           if(stat.value == equipment.stats[slot].value) {
                              bonus += equipment.stats[slot].count;
                           }
                        }
                     }
                  }
               }

               if(bonus != 0) {
                  Drawing font = Drawing.brightFont;
                  String bonusText;
                  if(bonus > 0) {
                     bonusText = new StringBuffer(" +").append(ShopItem.formatPercent(ShopItem.statFormats[stat.value], bonus)).toString();
                  } else {
                     bonusText = new StringBuffer(" ").append(ShopItem.formatPercent(ShopItem.statFormats[stat.value], bonus)).toString();
                     font = Drawing.dimFont;
                  }

                  int width = Drawing.smallFont.textWidth(line);
                  font.drawText(graphics, new StringBuffer(" ").append(bonusText).toString(), x + width, listY, 0);
               }

               listY += Game.lineHeight;
            }
         }
      } else {
         Drawing.plainFont.drawText(graphics, Codes.detailsTitle, x + PopupScreen.boxWidth / 2, listY - Game.lineHeight / 2, 2);
      }

   }

   public final void update() {
      // Compact screens scroll by drag through the scroll area and copy its position to the
      // overlay; others let the overlay scroll itself.
      if(Game.compact) {
         this.scrollPanel.handleInput();
         this.scrollPanel.update();
         MainView.overlayLayer.offset = this.scrollPanel.scrollPos;
      } else {
         MainView.overlayLayer.update();
      }

      if(!Game.compact) {
         // The add button is offered only while points remain and an attribute row, not the list,
         // is focused.
         if(CharacterInfo.freePoints > 0 && this.cursor != 4) {
            if(super.middleButton == null) {
               super.middleButton = this.infoPanel;
            }
         } else if(super.middleButton != null) {
            super.middleButton = null;
         }
      }

      if(this.highlightTimer > 0 && Game.activeDialog == null) {
         --this.highlightTimer;
      }

   }

   public final void handleKeys() {
      if(PopupScreen.selectionMode == 1) {
         // cursor 4 scrolls the stat list below the attributes
         if(this.cursor == 4) {
            // With details shown the list is not drawn inline, so row 4 opens it as a prompt
            // instead and the cursor returns to row 3.
            if(Game.showDetails) {
               this.cursor = 3;
               Game.showPrompt(this.helpText, Codes.detailsTitle);
            } else if(Game.keysDown[2]) {
               // Scrolling up past the top hands the cursor back to the last attribute row; the
               // offset is left negative and reset once the cursor moves again.
               this.scrollOffset2 -= Game.lineHeight;
               if(this.scrollOffset2 < 0) {
                  this.cursor = 3;
               }

               Game.consumeKey(2);
               MainView.overlayLayer.scrollTo(0, this.scrollOffset2);
            } else if(Game.keysDown[8]) {
               this.scrollOffset2 += Game.lineHeight;
               // Scrolling down stops at scrollRange, which layout keeps at zero or more.
               if(this.scrollOffset2 > this.scrollRange) {
                  this.scrollOffset2 = this.scrollRange;
               }

               Game.consumeKey(8);
               MainView.overlayLayer.scrollTo(0, this.scrollOffset2);
            }
         } else {
            if(Game.keysDown[2]) {
               --this.cursor;
               Game.consumeKey(2);
            } else if(Game.keysDown[8]) {
               ++this.cursor;
               Game.consumeKey(8);
            } else if(Game.keysDown[4] || Game.keysDown[6]) {
               PopupScreen.selectionMode = 0;
               Game.consumeKey(4);
               Game.consumeKey(6);
            }

            int lastRow = Codes.attributeNames.length - 1;
            if(this.scrollRange > 0) {
               ++lastRow;
            }

            // Row 4 is reachable only when the stat list overflows its area, giving one extra stop
            // past the last attribute row.
            this.cursor = ButtonBar.clamp(this.cursor, lastRow, false);
            // Moving among attribute rows resets the list scroll, so re-entering row 4 always
            // starts from the top.
            this.scrollOffset2 = 0;
         }
      }

      super.handleKeys();
   }

   public final void handlePointer() {
      if(Game.clicked) {
         // The four rows hit-tested here are assumed to match the attribute rows that paint draws;
         // the box is widened by 2 pixels left and 8 right of the drawn box.
         for(int row = 0; row < 4; ++row) {
            int boxX = super.popupX + this.margin - this.margin / 4 + this.columnOffset;
            int boxY = super.popupY + Game.lineHeight + 4 + this.rowHeight * row + this.rowPadding + 2;
            if(Game.hitRect(boxX - 2 - this.rowPadding / 2, boxY - 5 - this.rowPadding / 2, 32 + this.rowPadding, 21 + this.rowPadding)) {
               this.cursor = row;
               this.infoPanel.activate();
               Game.clicked = false;
               // Keeps the selection frame visible for ten updates in compact mode, counting down
               // only while no dialog is open.
               this.highlightTimer = 10;
               break;
            }
         }
      }

      super.handlePointer();
   }

   /**
    * Builds the preview of what spending the given number of points on the attribute under the
    * cursor adds, one line per effect, each starting with a newline. Cursor values outside 0 to 3
    * give an empty string.
    */
   private String describeBonus(int points) {
      String text = "";
      switch(this.cursor) {
      case 0:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.damagePercentLabel).append(percentText(2, points)).toString();
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.critDamageLabel).append(percentText(20, points)).toString();
         if(World.player.classType == 0) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.meleeAttackLabel).append("+").append(points * 4).toString();
         } else if(World.player.classType == 1) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.rangedAttackLabel).append("+").append(points * 4).toString();
         }
         break;
      case 1:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.hitRateLabel).append(percentText(2, points)).toString();
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append(percentText(10, points)).toString();
         if(World.player.classType == 3) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 22).toString();
         } else if(World.player.classType == 1) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 22).toString();
         } else {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.dodgeLabel).append("+").append(points * 20).toString();
         }
         break;
      case 2:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthPercentLabel).append(percentText(2, points)).toString();
         if(World.player.classType == 0) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 320).toString();
         } else if(World.player.classType == 2) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 310).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 1).toString();
         } else {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.healthLabel).append("+").append(points * 300).toString();
            // This branch is only reached when classType is not 0 or 2, so this inner test on 2 is
            // never true here.
            if(World.player.classType == 2) {
               text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.regenLabel).append(percentText(5, points)).toString();
            }
         }
         break;
      case 3:
         text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.manaPercentLabel).append(percentText(2, points)).toString();
         if(World.player.classType == 2) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.defenseLabel).append("+").append(points * 11).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.spellAttackLabel).append("+").append(points * 4).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.attackLabel).append(percentText(18, points)).toString();
            text = new StringBuffer(String.valueOf(text)).append("\n").append(Codes.spellAttackLabel).append(percentText(18, points)).toString();
         } else if(World.player.classType == 3) {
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
      // Compute the total in hundredths of a percent, then print whole, one or two decimals,
      // dropping trailing zeros. Example: rate 18, points 3 gives 54 and "+0.54%"; rate 20, points
      // 5 gives 100 and "+1%"; rate 5, points 2 gives 10 and "+0.1%".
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
