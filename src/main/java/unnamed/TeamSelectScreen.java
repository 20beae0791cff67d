package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

/**
 * Character creation screen: a carousel of four preset party members, a name field, and rows for
 * body, head and legs.
 */
final public class TeamSelectScreen extends Screen {
   /**
    * Static and cleared in the constructor, so only the most recently built screen's members are
    * kept.
    */
   private static ObjectList party = new ObjectList();
   private TextBox nameField;
   private int cursorRow = 0;
   private int selectedIndex = 0;
   private int panelWidth = 180;
   private int panelHeight = 160;
   private int tick;
   private int frame;
   private int pulse;
   private int columns = 2;
   private int itemColumns = 2;
   private byte mode = 0;
   private ObjectList widgets = new ObjectList();
   private Widget portraitWidget;
   private Widget unitWidget;
   private Widget itemWidget;
   private Widget extraWidget;
   private Widget startWidget;

   final public void setMode(byte m) {
      this.mode = m;
      super.activate();
   }

   /**
    * Action 0 saves the selected member under the typed name; action 1 goes back to the lobby if
    * there are no units, otherwise to the home screen.
    */
   final public void onResize(int action, int y) {
      switch(action) {
      case 0:
         String name = this.nameField.text();
         // Names shorter than 6 characters are refused and nothing is sent.
         if(name.length() < 6) {
            GameState.showMessage(Strings.nameTooShort);
         } else {
            Monster monster = (Monster)party.get(this.selectedIndex);
            PacketSender.getInstance().sendStringBytes(monster.slotIndex, name, (byte)monster.bodyIndex, (byte)monster.headIndex, (byte)monster.legIndex);
            GameState.showDialog(Strings.saveDialog, (Widget)null);
         }
         break;
      case 1:
         if(BattleScreen.units.size() == 0) {
            GameState.lobby.activate();
            NetworkClient.getInstance().disconnect();
            // Disconnecting leaves a blank placeholder player so GameWorld.player is not null
            // afterwards.
            GameWorld.player = new Hero(0, (byte)0, "unname", 0, 0);
         } else {
            GameState.home.activate();
         }
         break;
      default:
         break;
      }

      super.onResize(action, y);
   }

   final public void onKey(int keycode) {
      if(this.nameField.isFocused()) {
         this.nameField.onKey(keycode);
      }

      super.onKey(keycode);
   }

   final public void onHover(int index, int y) {
      switch(index) {
      case 0:
         this.cursorRow = 0;
         ++this.selectedIndex;
         this.frame = 0;
         // Index 4 is one past the last member; the overlay jumps a quarter panel left before the
         // clamp wraps, giving the wrap-around scroll.
         if(this.selectedIndex == 4) {
            Screen.overlayLayer.offsetX = -this.panelWidth / 4;
         }

         this.selectedIndex = ButtonBar.clamp(this.selectedIndex, Strings.memberNames.length - 1, true);
         Screen.overlayLayer.scrollX = this.selectedIndex * this.panelWidth / 4;
         this.portraitWidget.text = Strings.memberNames[this.selectedIndex];
         break;
      case 1:
      case 2:
      case 3:
         this.cursorRow = index;
         this.adjustSelection(1);
         break;
      default:
         break;
      }

   }

   public TeamSelectScreen() {
      byte[][] sprites = new byte[][]{new byte[]{(byte)8, (byte)9}, new byte[]{(byte)10, (byte)11}};
      byte[][] items = new byte[][]{{(byte)0, (byte)1}, {(byte)2, (byte)3}};
      if(GameState.wideLayout) {
         this.panelHeight = 182;
         this.panelWidth = 200;
      }

      party.clear();
      this.middleButton = new Widget(Strings.cancelLabel, 0);
      this.startWidget = new Widget(Strings.startLabel, 1);
      int spread;
      if(GameState.wideLayout) {
         spread = Widget.defaultWidth / 2;
         if(spread < this.panelWidth / 4) {
            spread = this.panelWidth / 4;
         }

         this.middleButton.setTarget(GameState.centerX - spread, GameState.centerY + this.panelHeight / 2 + 4, null, this.middleButton.text);
         this.startWidget.setTarget(GameState.centerX + spread, GameState.centerY + this.panelHeight / 2 + 4, null, this.startWidget.text);
      }

      this.leftButton = this.startWidget;

      Monster monster;
      // Member n gets body n and head n + 8, and stands a quarter panel width apart from its
      // neighbour.
      for(spread = 0; spread < 4; ++spread) {
         monster = new Monster(spread, (byte)0, "", 0, 0);
         monster.slotIndex = (byte)spread;
         monster.weaponIndex = spread;
         monster.shieldIndex = spread;
         monster.hairIndex = -1;
         monster.legIndex = 0;
         monster.bodyIndex = spread;
         monster.headIndex = spread + 8;
         monster.defaultHeadIndex = monster.headIndex;
         monster.direction = 0;
         monster.accessoryIndex = -1;
         monster.posX = this.panelWidth / 5 + this.panelWidth * spread / 4;
         // The shift by 1 doubles the value, so members stand at two fifths of the panel height.
         monster.posY = this.panelHeight / 5 << 1;
         monster.lockCount = 0;
         party.add(monster);
      }

      this.selectedIndex = MathUtil.randomIndex(4);
      this.cursorRow = 0;
      Screen.overlayLayer.setRange(party.size() * this.panelWidth / 4, 0, this.selectedIndex * this.panelWidth / 4, 0);
      this.nameField = new TextBox(GameState.centerX - this.panelWidth / 2 + this.panelWidth / 5 - 25, GameState.centerY - this.panelHeight / 2 + this.panelHeight / 2 + 10, 60);
      if(!GameState.wideLayout) {
         this.nameField.setFocused(true);
      } else {
         this.portraitWidget = new Widget(Strings.memberNames[this.selectedIndex], 0, this);
         this.widgets.add(this.portraitWidget);
         monster = (Monster)party.get(this.selectedIndex);
         this.unitWidget = new Widget(Strings.bodyNames[this.selectedIndex / 2][monster.bodyIndex % this.columns], 1, this);
         this.widgets.add(this.unitWidget);
         // Head indices start at 8, so subtracting 8 gives the row in partNames[0].
         int partId = monster.headIndex >= 8?monster.headIndex:monster.defaultHeadIndex;
         this.itemWidget = new Widget(Strings.partNames[0][partId - 8], 2, this);
         this.widgets.add(this.itemWidget);
         this.extraWidget = new Widget(Strings.partNames[1][monster.legIndex], 3, this);
         this.widgets.add(this.extraWidget);
         int x = GameState.centerX - this.panelWidth / 2;
         int y = GameState.centerY - this.panelHeight / 2 - GameState.titleHeight / 2;

         for(int i = 0; i < this.widgets.size(); ++i) {
            Widget widget = (Widget)this.widgets.get(i);
            widget.setTarget(x + (this.panelWidth / 3 << 1), y + this.panelHeight / 5 * (i + 1) + 5, Resources.frame, widget.text);
         }

      }
   }

   final public void render(ScaledGraphics g) {
      Background.render(g);
      ButtonBar.drawPanel(g, GameState.centerX - this.panelWidth / 2, GameState.centerY - this.panelHeight / 2 - GameState.titleHeight / 2, this.panelWidth, this.panelHeight, true, (byte)0);
      g.translate(GameState.centerX - this.panelWidth / 2, GameState.centerY - this.panelHeight / 2 - GameState.titleHeight / 2);
      Monster monster = (Monster)party.get(this.selectedIndex);

      int i;
      for(i = 0; i < Strings.menuLabels.length; ++i) {
         Drawing.labelFont.drawShadowText(g, Strings.menuLabels[i], this.panelWidth / 3 << 1, this.panelHeight / 5 * i + this.panelHeight / 10, 2);
      }

      if(!GameState.wideLayout) {
         ButtonBar.drawOutlinedText(g, Strings.memberNames[this.selectedIndex], this.panelWidth / 3 << 1, this.panelHeight / 5, 2, 2);
         ButtonBar.drawOutlinedText(g, Strings.bodyNames[this.selectedIndex / 2][monster.bodyIndex % this.columns], this.panelWidth / 3 << 1, this.panelHeight / 5 << 1, 2, 2);
         int partId = monster.headIndex >= 8?monster.headIndex:monster.defaultHeadIndex;
         ButtonBar.drawOutlinedText(g, Strings.partNames[0][partId - 8], this.panelWidth / 3 << 1, this.panelHeight / 5 * 3, 2, 2);
         ButtonBar.drawOutlinedText(g, Strings.partNames[1][monster.legIndex], this.panelWidth / 3 << 1, this.panelHeight / 5 << 2, 2, 2);
      }

      if(!GameState.wideLayout) {
         // tick / 2 % 4 moves the arrows 0 to 3 pixels every two ticks for a pulse.
         g.drawSprite(Creature.arrowSprite, 0, 0, 11, 9, 5, (this.panelWidth / 3 << 1) - 35 - this.tick / 2 % 4, this.panelHeight / 5 * (this.cursorRow + 1) + 4, 3);
         g.drawSprite(Creature.arrowSprite, 0, 0, 11, 9, 6, (this.panelWidth / 3 << 1) + 35 + this.tick / 2 % 4, this.panelHeight / 5 * (this.cursorRow + 1) + 4, 3);
      }

      Drawing.titleFont.drawShadowText(g, Strings.title, this.panelWidth / 5 + 4, this.panelHeight / 2 + 5, 2);
      g.setClip(8, 2, (this.panelWidth / 5 << 1) - 12, this.panelHeight - 4);
      g.translate(-Screen.overlayLayer.offsetX, 0);

      for(i = 0; i < party.size(); ++i) {
         Monster member = (Monster)party.get(i);
         // draw wrap-around copies at both ends of the carousel
         if(i == 0) {
            member.drawAt(g, member.posX + this.panelWidth / 4 * party.size(), member.posY, member.direction);
         }

         if(i == party.size() - 1) {
            member.drawAt(g, member.posX - this.panelWidth / 4 * party.size(), member.posY, member.direction);
         }

         member.renderFrame(g, -1);
         if(member.state == 2) {
            member.animation.play(member);
         } else if(member.state == 1) {
            ++member.frameIndex;
            if(member.frameIndex > member.frames.length - 1) {
               member.frameIndex = 0;
            }

            member.currentFrame = member.frames[member.frameIndex];
         } else {
            member.think();
         }

         member.updateAttackTimer();
      }

      GameState.drawOverlay(g);

      for(i = 0; i < this.widgets.size(); ++i) {
         Widget widget = (Widget)this.widgets.get(i);
         widget.render(g, widget.x, widget.y);
      }

      this.nameField.render(g);
      super.render(g);
   }

   /**
    * Per-frame idle demo for the selected member: frames 10 and 30 play an action, frame 50 starts
    * a frame loop, and after 80 it turns a quarter and starts again from frame 1.
    */
   final public void reset() {
      Monster monster;
      if(this.frame == 0) {
         monster = (Monster)party.get(this.selectedIndex);
         monster.direction = 0;
      } else if(this.frame != 30 && this.frame != 10) {
         if(this.frame == 50) {
            monster = (Monster)party.get(this.selectedIndex);
            monster.state = 1;
            monster.frameIndex = 0;
         } else if(this.frame > 80) {
            monster = (Monster)party.get(this.selectedIndex);
            this.frame = 1;
            monster.state = 0;
            monster.frameIndex = 0;
            monster.direction = ++monster.direction % 4;
         }
      } else {
         monster = (Monster)party.get(this.selectedIndex);
         monster.state = 2;
         monster.frameIndex = 0;
         monster.startWander();
         monster.animation.play(monster.slotIndex);
      }

      ++this.frame;
      this.nameField.update();
      ++this.tick;
      // Updated twice per frame, so the carousel scrolls at double speed.
      Screen.overlayLayer.update();
      Screen.overlayLayer.update();
      Background.update();
   }

   final public void handleTouch() {
      this.nameField.tick();

      for(int i = 0; i < this.widgets.size(); ++i) {
         Widget widget = (Widget)this.widgets.get(i);
         widget.updateHover();
      }

      super.handleTouch();
   }

   final public void handleKeyInput() {
      if(GameState.keyDown[4]) {
         if(this.cursorRow == 0) {
            --this.selectedIndex;
            this.frame = 0;
         } else {
            this.adjustSelection(-1);
         }

         GameState.consumeKey(4);
         this.nameField.cursor = this.nameField.text().length() + 1;
      } else if(GameState.keyDown[6]) {
         if(this.cursorRow == 0) {
            ++this.selectedIndex;
            this.frame = 0;
         } else {
            this.adjustSelection(1);
         }

         GameState.consumeKey(6);
         this.nameField.cursor = this.nameField.text().length() + 1;
      } else if(GameState.keyDown[2]) {
         --this.cursorRow;
         GameState.consumeKey(2);
      } else if(GameState.keyDown[8]) {
         ++this.cursorRow;
         GameState.consumeKey(8);
      }

      this.cursorRow = ButtonBar.clamp(this.cursorRow, Strings.menuLabels.length - 1, true);
      // Like onHover, going past either end first places the overlay outside the range so the
      // clamp below wraps smoothly.
      if(this.selectedIndex == 4) {
         Screen.overlayLayer.offsetX = -this.panelWidth / 4;
      } else if(this.selectedIndex == -1) {
         Screen.overlayLayer.offsetX = 4 * this.panelWidth / 4;
      }

      this.selectedIndex = ButtonBar.clamp(this.selectedIndex, Strings.memberNames.length - 1, true);
      Screen.overlayLayer.scrollX = this.selectedIndex * this.panelWidth / 4;
      if(this.nameField.isFocused()) {
         this.rightButton = this.nameField.takeResult();
      } else {
         this.rightButton = null;
      }

      if(GameState.keyHit[3]) {
         this.pulse = (this.pulse + 1) % 4;
      }

      super.handleKeyInput();
   }

   /**
    * Steps the chosen part within the member's group of columns and wraps inside that group. For
    * example, with selectedIndex 3 and 2 columns, the body stays within 2..3.
    */
   private void adjustSelection(int step) {
      Monster monster = (Monster)party.get(this.selectedIndex);
      switch(this.cursorRow) {
      case 1:
         monster.bodyIndex = monster.bodyIndex + step;
         monster.bodyIndex = this.selectedIndex / this.columns * this.columns + ButtonBar.clamp(monster.bodyIndex - this.selectedIndex / this.columns * this.columns, this.columns - 1, true);
         if(GameState.wideLayout) {
            this.unitWidget.text = Strings.bodyNames[this.selectedIndex / 2][monster.bodyIndex % this.columns];
         }
         break;
      case 2:
         monster.headIndex = monster.headIndex + step;
         // Head uses the same grouping, offset by the 8 that head indices start at.
         monster.headIndex = 8 + this.selectedIndex / this.itemColumns * this.itemColumns + ButtonBar.clamp(monster.headIndex - 8 - this.selectedIndex / this.itemColumns * this.itemColumns, this.itemColumns - 1, true);
         monster.defaultHeadIndex = monster.headIndex;
         if(GameState.wideLayout) {
            int partId = monster.headIndex >= 8?monster.headIndex:monster.defaultHeadIndex;
            this.itemWidget.text = Strings.partNames[0][partId - 8];
         }
         break;
      case 3:
         monster.legIndex = monster.legIndex + step;
         monster.legIndex = ButtonBar.clamp(monster.legIndex, Strings.partNames[1].length - 1, true);
         if(GameState.wideLayout) {
            this.extraWidget.text = Strings.partNames[1][monster.legIndex];
         }
      }

   }
}
