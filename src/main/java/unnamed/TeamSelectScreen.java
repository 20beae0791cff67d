/*
 * Runs the character-creation screen: four preview members sit in a scrolling carousel, the player
 * picks one and sets its torso, head and weapon choices on rows 1-3 and a name, and action 0 sends
 * them to the server. The static party list, selectedIndex and cursorRow are shared by key input,
 * widget commands, onTick and render, and every change of selectedIndex is followed by clamping
 * it, moving Screen.overlayLayer's target to that member's slot and refreshing labels. The compact
 * layout shows the choices as four clickable widgets placed beside the rows; the wide layout draws
 * them as text with arrows beside the current row. onTick drives the chosen member's preview
 * animation, and render both draws and advances every member's animation.
 */
package unnamed;

import com.dorverio.knight.Drawing;
import com.dorverio.knight.ObjectList;
import com.dorverio.knight.ScaledGraphics;
import com.dorverio.knight.TextBox;

final public class TeamSelectScreen extends Screen {
   /**
    * Static and cleared by the constructor, so only the newest screen's four members are kept.
    */
   private static ObjectList party = new ObjectList();
   private TextBox nameField;
   /**
    * Row 0 picks the member, rows 1-3 the torso, head and weapon; kept within menuLabels' range.
    */
   private int cursorRow = 0;
   private int selectedIndex = 0;
   /**
    * Each carousel slot is a quarter of this width, e.g. 45 pixels at 180 or 50 at 200 in the
    * compact layout.
    */
   private int panelWidth = 180;
   private int panelHeight = 160;
   private int tick;
   /**
    * Counts ticks since the selected member last changed; onTick uses it to time the preview
    * animation.
    */
   private int frame;
   private int pulse;
   private int columns = 2;
   private int itemColumns = 2;
   private byte mode = 0;
   /**
    * Filled only in the compact layout, so in the wide layout the widget loops do nothing.
    */
   private ObjectList widgets = new ObjectList();
   private Widget classWidget;
   private Widget bodyWidget;
   private Widget headWidget;
   private Widget legsWidget;
   private Widget backWidget;

   final public void setMode(byte newMode) {
      this.mode = newMode;
      super.activate();
   }

   /**
    * Action 0 saves the selected member under the typed name; action 1 goes back to the lobby if
    * there are no characters, otherwise to the home screen.
    */
   final public void onCommand(int action, int param) {
      switch(action) {
      case 0:
         String name = this.nameField.getText();
         if(name.length() < 6) {
            Game.showMessage(Codes.nameTooShort);
         } else {
            Monster monster = (Monster)party.get(this.selectedIndex);
            // Sends the member's type, the name and its torso, head phase and weapon choices, all
            // narrowed to bytes.
            PacketSender.getInstance().sendStringBytes(monster.type, name, (byte)monster.torsoId, (byte)monster.defaultState, (byte)monster.weaponId);
            Game.showMessage(Codes.saveDialog, (Widget)null);
         }
         break;
      case 1:
         // With no existing characters, going back drops the connection and replaces the player
         // with a blank Hero.
         if(BattleScreen.characters.size() == 0) {
            Game.startScreen.activate();
            NetworkClient.getInstance().disconnect();
            GameWorld.player = new Hero(0, (byte)0, "unname", 0, 0);
         } else {
            Game.home.activate();
         }
         break;
      default:
         break;
      }

      super.onCommand(action, param);
   }

   final public void onKey(int keycode) {
      if(this.nameField.isFocused()) {
         this.nameField.keyPressed(keycode);
      }

      super.onKey(keycode);
   }

   /**
    * Called back by the four compact-layout widgets: widget 0 moves to the next member, widgets
    * 1-3 select their row and step its choice forward by one.
    */
   final public void onOwnerCommand(int action, int param) {
      switch(action) {
      case 0:
         this.cursorRow = 0;
         ++this.selectedIndex;
         this.frame = 0;
         if(this.selectedIndex == 4) {
            // Moving past the last member first places the overlay one slot left of the first, so
            // the scroll toward slot 0 starts from beyond it.
            Screen.overlayLayer.x = -this.panelWidth / 4;
         }

         this.selectedIndex = ButtonBar.clamp(this.selectedIndex, Codes.classNames.length - 1, true);
         Screen.overlayLayer.targetX = this.selectedIndex * this.panelWidth / 4;
         this.refreshLabels();
         break;
      case 1:
      case 2:
      case 3:
         this.cursorRow = action;
         this.adjustSelection(1);
         break;
      default:
         break;
      }

   }

   public TeamSelectScreen() {
      // sprites and items are built but not read by the rest of the constructor.
      byte[][] sprites = new byte[][]{new byte[]{(byte)8, (byte)9}, new byte[]{(byte)10, (byte)11}};
      byte[][] items = new byte[][]{{(byte)0, (byte)1}, {(byte)2, (byte)3}};
      if(Game.compactLayout) {
         this.panelHeight = 182;
         this.panelWidth = 200;
      }

      party.clear();
      this.middleButton = new Widget(Codes.createLabel, 0);
      this.backWidget = new Widget(Codes.backLabel, 1);
      int spread;
      if(Game.compactLayout) {
         spread = Widget.defaultWidth / 2;
         if(spread < this.panelWidth / 4) {
            spread = this.panelWidth / 4;
         }

         // Buttons sit below the panel, each at least a quarter panel width from the centre, e.g.
         // 45 pixels for panel width 180 if that exceeds half the default widget width.
         this.middleButton.setTarget(Game.centerX - spread, Game.centerY + this.panelHeight / 2 + 4, null, this.middleButton.text);
         this.backWidget.setTarget(Game.centerX + spread, Game.centerY + this.panelHeight / 2 + 4, null, this.backWidget.text);
      }

      this.leftButton = this.backWidget;

      Monster monster;
      // Each member starts with torso, head and legs ids equal to its index and head phase
      // index+8, e.g. member 2 has phase 10.
      for(int i = 0; i < 4; ++i) {
         monster = new Monster(i, (byte)0, "", 0, 0);
         monster.type = (byte)i;
         monster.headId = i;
         monster.legsId = i;
         monster.cloakId = -1;
         monster.weaponId = 0;
         monster.torsoId = i;
         monster.animPhase = i + 8;
         monster.defaultState = monster.animPhase;
         monster.facing = 0;
         monster.shieldId = -1;
         // Members are a quarter panel apart, e.g. at panel width 180 x is 36, 81, 126 and 171,
         // and y is 160/5*2=64.
         monster.posX = this.panelWidth / 5 + this.panelWidth * i / 4;
         monster.posY = this.panelHeight / 5 << 1;
         monster.lockCount = 0;
         party.add(monster);
      }

      // The first member shown is random; the overlay starts on its slot, and the carousel spans
      // four slots.
      this.selectedIndex = MathUtil.randomBelow(4);
      this.cursorRow = 0;
      Screen.overlayLayer.setBounds(party.size() * this.panelWidth / 4, 0, this.selectedIndex * this.panelWidth / 4, 0);
      this.nameField = new TextBox(Game.centerX - this.panelWidth / 2 + this.panelWidth / 5 - 25, Game.centerY - this.panelHeight / 2 + this.panelHeight / 2 + 10, 60);
      if(!Game.compactLayout) {
         this.nameField.setFocused(true);
      } else {
         this.classWidget = new Widget(Codes.classNames[this.selectedIndex], 0, this);
         this.widgets.add(this.classWidget);
         monster = (Monster)party.get(this.selectedIndex);
         this.bodyWidget = new Widget(Codes.bodyNames[this.selectedIndex / 2][monster.torsoId % this.columns], 1, this);
         this.widgets.add(this.bodyWidget);
         // The head label uses animPhase if it is 8 or more, else defaultState, and subtracts 8 to
         // index partNames[0].
         int partId = monster.animPhase >= 8?monster.animPhase:monster.defaultState;
         this.headWidget = new Widget(Codes.partNames[0][partId - 8], 2, this);
         this.widgets.add(this.headWidget);
         this.legsWidget = new Widget(Codes.partNames[1][monster.weaponId], 3, this);
         this.widgets.add(this.legsWidget);
         int x = Game.centerX - this.panelWidth / 2;
         int y = Game.centerY - this.panelHeight / 2 - Game.barHeight / 2;

         for(int i = 0; i < this.widgets.size(); ++i) {
            Widget widget = (Widget)this.widgets.get(i);
            // Widgets stack in the right two-thirds of the panel, one fifth of the panel height
            // apart.
            widget.setTarget(x + (this.panelWidth / 3 << 1), y + this.panelHeight / 5 * (i + 1) + 5, Resources.buttonFrame, widget.text);
         }

      }
   }

   final public void render(ScaledGraphics g) {
      Background.render(g);
      ButtonBar.drawPanel(g, Game.centerX - this.panelWidth / 2, Game.centerY - this.panelHeight / 2 - Game.barHeight / 2, this.panelWidth, this.panelHeight, true, (byte)0);
      // Later drawing is relative to the panel's top-left corner.
      g.translate(Game.centerX - this.panelWidth / 2, Game.centerY - this.panelHeight / 2 - Game.barHeight / 2);
      Monster monster = (Monster)party.get(this.selectedIndex);

      int i;
      for(i = 0; i < Codes.menuLabels.length; ++i) {
         Drawing.labelFont.drawShadowText(g, Codes.menuLabels[i], this.panelWidth / 3 << 1, this.panelHeight / 5 * i + this.panelHeight / 10, 2);
      }

      if(!Game.compactLayout) {
         ButtonBar.drawOutlinedText(g, Codes.classNames[this.selectedIndex], this.panelWidth / 3 << 1, this.panelHeight / 5, 2, 2);
         ButtonBar.drawOutlinedText(g, Codes.bodyNames[this.selectedIndex / 2][monster.torsoId % this.columns], this.panelWidth / 3 << 1, this.panelHeight / 5 << 1, 2, 2);
         int partId = monster.animPhase >= 8?monster.animPhase:monster.defaultState;
         ButtonBar.drawOutlinedText(g, Codes.partNames[0][partId - 8], this.panelWidth / 3 << 1, this.panelHeight / 5 * 3, 2, 2);
         ButtonBar.drawOutlinedText(g, Codes.partNames[1][monster.weaponId], this.panelWidth / 3 << 1, this.panelHeight / 5 << 2, 2, 2);
      }

      if(!Game.compactLayout) {
         // The two arrows bracket the current row and move by tick/2%4, i.e. 0 to 3 pixels, giving
         // a slow bounce.
         g.drawRegion(Creature.arrowSprite, 0, 0, 11, 9, 5, (this.panelWidth / 3 << 1) - 35 - this.tick / 2 % 4, this.panelHeight / 5 * (this.cursorRow + 1) + 4, 3);
         g.drawRegion(Creature.arrowSprite, 0, 0, 11, 9, 6, (this.panelWidth / 3 << 1) + 35 + this.tick / 2 % 4, this.panelHeight / 5 * (this.cursorRow + 1) + 4, 3);
      }

      Drawing.titleFont.drawShadowText(g, Codes.createTitle, this.panelWidth / 5 + 4, this.panelHeight / 2 + 5, 2);
      // Members are clipped to the left part of the panel, and the translate by the overlay's x
      // scrolls the carousel.
      g.setClip(8, 2, (this.panelWidth / 5 << 1) - 12, this.panelHeight - 4);
      g.translate(-Screen.overlayLayer.x, 0);

      for(i = 0; i < party.size(); ++i) {
         Monster member = (Monster)party.get(i);
         // draw wrap-around copies at both ends of the carousel
         if(i == 0) {
            // The first member is also drawn one full carousel width to the right and the last one
            // to the left, so the wrap from one end to the other shows no gap.
            member.drawPartsAt(g, member.posX + this.panelWidth / 4 * party.size(), member.posY, member.facing);
         }

         if(i == party.size() - 1) {
            member.drawPartsAt(g, member.posX - this.panelWidth / 4 * party.size(), member.posY, member.facing);
         }

         member.drawCreature(g, -1);
         // State 2 plays the action animation, state 1 steps through stepSequence and wraps to 0,
         // and any other state lets the member think.
         if(member.state == 2) {
            member.animation.advance(member);
         } else if(member.state == 1) {
            ++member.cycle;
            if(member.cycle > member.stepSequence.length - 1) {
               member.cycle = 0;
            }

            member.animRow = member.stepSequence[member.cycle];
         } else {
            member.think();
         }

         member.updateAttackTimer();
      }

      Game.resetClip(g);

      for(i = 0; i < this.widgets.size(); ++i) {
         Widget widget = (Widget)this.widgets.get(i);
         widget.render(g, widget.x, widget.y);
      }

      this.nameField.draw(g);
      super.render(g);
   }

   final public void onTick() {
      Monster monster;
      // Timeline per selected member: frame 0 faces it forward, frames 10 and 30 start the action
      // animation, frame 50 starts stepping, and after 80 it goes idle, turns to the next of 4
      // facings and restarts at frame 1.
      if(this.frame == 0) {
         monster = (Monster)party.get(this.selectedIndex);
         monster.facing = 0;
      } else if(this.frame != 30 && this.frame != 10) {
         if(this.frame == 50) {
            monster = (Monster)party.get(this.selectedIndex);
            monster.state = 1;
            monster.cycle = 0;
         } else if(this.frame > 80) {
            monster = (Monster)party.get(this.selectedIndex);
            this.frame = 1;
            monster.state = 0;
            monster.cycle = 0;
            monster.facing = ++monster.facing % 4;
         }
      } else {
         monster = (Monster)party.get(this.selectedIndex);
         monster.state = 2;
         monster.cycle = 0;
         monster.startAction();
         monster.animation.setState(monster.type);
      }

      ++this.frame;
      this.nameField.update();
      ++this.tick;
      // The overlay is stepped twice per tick, doubling its scroll speed.
      Screen.overlayLayer.stepFree();
      Screen.overlayLayer.stepFree();
      Background.update();
   }

   final public void handleTouch() {
      this.nameField.handlePointer();

      for(int i = 0; i < this.widgets.size(); ++i) {
         Widget widget = (Widget)this.widgets.get(i);
         widget.updateHover();
      }

      super.handleTouch();
   }

   /**
    * Only one key acts per call: left and right change the member on row 0 or step the row's
    * choice, up and down move the row; each is consumed so it acts once.
    */
   final public void handleKeyInput() {
      if(Game.keyStates[4]) {
         if(this.cursorRow == 0) {
            --this.selectedIndex;
            this.frame = 0;
         } else {
            this.adjustSelection(-1);
         }

         Game.consumeKey(4);
         // Moves the text cursor one past the end of the name.
         this.nameField.cursor = this.nameField.getText().length() + 1;
      } else if(Game.keyStates[6]) {
         if(this.cursorRow == 0) {
            ++this.selectedIndex;
            this.frame = 0;
         } else {
            this.adjustSelection(1);
         }

         Game.consumeKey(6);
         this.nameField.cursor = this.nameField.getText().length() + 1;
      } else if(Game.keyStates[2]) {
         --this.cursorRow;
         Game.consumeKey(2);
      } else if(Game.keyStates[8]) {
         ++this.cursorRow;
         Game.consumeKey(8);
      }

      this.cursorRow = ButtonBar.clamp(this.cursorRow, Codes.menuLabels.length - 1, true);
      // Like onOwnerCommand, going past either end first places the overlay outside the range so the
      // clamp below wraps smoothly.
      if(this.selectedIndex == 4) {
         Screen.overlayLayer.x = -this.panelWidth / 4;
      } else if(this.selectedIndex == -1) {
         // Moving before the first member places the overlay one slot past the last, the mirror of
         // the case above.
         Screen.overlayLayer.x = 4 * this.panelWidth / 4;
      }

      this.selectedIndex = ButtonBar.clamp(this.selectedIndex, Codes.classNames.length - 1, true);
      Screen.overlayLayer.targetX = this.selectedIndex * this.panelWidth / 4;
      this.refreshLabels();
      // The right soft button shows the text field's command only while the field has focus.
      if(this.nameField.isFocused()) {
         this.rightButton = this.nameField.getCommand();
      } else {
         this.rightButton = null;
      }

      if(Game.keyPressed[3]) {
         this.pulse = (this.pulse + 1) % 4;
      }

      super.handleKeyInput();
   }

   // in wide layout the row widgets show the selected member's names
   private void refreshLabels() {
      // Only the compact layout has widgets to update; the wide layout reads the names directly in
      // render.
      if(Game.compactLayout) {
         Monster monster = (Monster)party.get(this.selectedIndex);
         this.classWidget.text = Codes.classNames[this.selectedIndex];
         this.bodyWidget.text = Codes.bodyNames[this.selectedIndex / 2][monster.torsoId % this.columns];
         int partId = monster.animPhase >= 8?monster.animPhase:monster.defaultState;
         this.headWidget.text = Codes.partNames[0][partId - 8];
         this.legsWidget.text = Codes.partNames[1][monster.weaponId];
      }
   }

   /**
    * Steps the current row's choice by step, keeping each choice inside the range allowed for the
    * selected member.
    */
   private void adjustSelection(int step) {
      Monster monster = (Monster)party.get(this.selectedIndex);
      switch(this.cursorRow) {
      case 1:
         monster.torsoId = monster.torsoId + step;
         // Torso stays within the member's group of columns, e.g. member 3 with 2 columns gives
         // base 2, so torso stays 2 or 3.
         monster.torsoId = this.selectedIndex / this.columns * this.columns + ButtonBar.clamp(monster.torsoId - this.selectedIndex / this.columns * this.columns, this.columns - 1, true);
         if(Game.compactLayout) {
            this.bodyWidget.text = Codes.bodyNames[this.selectedIndex / 2][monster.torsoId % this.columns];
         }
         break;
      case 2:
         monster.animPhase = monster.animPhase + step;
         // Head phase is kept to 8 plus the member's group of itemColumns, e.g. member 1 with 2
         // columns gives phases 8 and 9.
         monster.animPhase = 8 + this.selectedIndex / this.itemColumns * this.itemColumns + ButtonBar.clamp(monster.animPhase - 8 - this.selectedIndex / this.itemColumns * this.itemColumns, this.itemColumns - 1, true);
         monster.defaultState = monster.animPhase;
         if(Game.compactLayout) {
            int partId = monster.animPhase >= 8?monster.animPhase:monster.defaultState;
            this.headWidget.text = Codes.partNames[0][partId - 8];
         }
         break;
      case 3:
         monster.weaponId = monster.weaponId + step;
         // Weapon choice spans every entry of partNames[1], whatever the member.
         monster.weaponId = ButtonBar.clamp(monster.weaponId, Codes.partNames[1].length - 1, true);
         if(Game.compactLayout) {
            this.legsWidget.text = Codes.partNames[1][monster.weaponId];
         }
      }

   }
}
