/*
 * Holds a black loading screen with the logo and decides on each tick when to leave it. A timeout
 * message with a retry widget appears after 180 seconds if a session exists, and a loading message
 * appears while there is none. Once the world, skill and chat gates are open, it prunes removed
 * creatures, saves data, opens either the text screen or the world, and sends two packets.
 */
package unnamed;

import com.dorverio.knight.ScaledGraphics;

public final class GameScreen extends Screen {
   public boolean skillFlag = false;
   /**
    * When set, entering the world queues skill 58 with the player as both source and target and
    * marks the skill armed.
    */
   public boolean rearmSkill = false;
   /**
    * Consumed by the transition, which advances the camera one step and then clears it.
    */
   public boolean resetFlag = false;
   public static boolean worldLoaded = false;
   private long startTime;
   public byte[] savedData;

   /**
    * The start time is recorded here so that onTick can measure the timeout and the 60 second wait
    * from it.
    */
   public final void activate() {
      System.gc();
      super.activate();
      this.startTime = Game.currentTime;
      Game.clock.tick();
      Resources.loadProgress = 0;
   }

   public final void render(ScaledGraphics g) {
      Game.resetClip(g);
      g.setColor(0);
      g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      g.drawImage(LoginScreen.logo, Game.centerX, Game.centerY - 75, 3);
   }

   public final void onTick() {
      // Elapsed time is truncated to whole seconds, so 180999 ms still gives 180 and fails the
      // test. The message starts at 181000 ms and is shown again on every tick after that.
      if ((Game.currentTime - this.startTime) / 1000L > 180L && Game.session != null) {
         Game.showMessage(Codes.timeoutTitle, new Widget(Codes.timeoutRetryLabel, 0));
         if (GameWorld.player != null) {
            GameWorld.player.clearDialogs();
         }
      } else if (Game.session == null) {
         Game.showMessage(Codes.loadingText, null);
      }

      // Continues once few events are queued or 60 seconds have passed.
      if (worldLoaded && this.skillFlag && ChatState.ready && (EventPump.queue.size() <= 5 || (Game.currentTime - this.startTime) / 1000L > 60L)) {
         GameWorld.activeUnit = null;
         GameWorld.player.skillArmed = false;

         for(int i = 0; i < GameWorld.units.size(); ++i) {
            Creature c;
            // Stepping i back after a removal keeps the element that shifts into slot i from being
            // skipped.
            if ((c = (Creature)GameWorld.units.get(i)) == null || c.removed) {
               GameWorld.units.remove(c);
               --i;
            }
         }

         if (this.savedData != null) {
            Game.saveStore.save(this.savedData);
         }

         if (GameWorld.camera.isAt(0, -5)) {
            Game.textScreen = new ScrollingTextScreen();
            Game.textScreen.nextStep();
            Game.textScreen.activate();
         } else {
            GameWorld.player.moveHorizontally();
            GameWorld.player.pendingAction = -1;
            GameWorld.player.clearDialogs();
            GameWorld.getInstance().activate();
            GameWorld.getInstance().clearCaches();
            if (ChatState.text.length() > 0 && ChatState.pending) {
               ChatState.pending = false;
               Game.showNotice(Codes.notificationBody + "\n" + ChatState.text, Codes.notificationTitle);
            }

            // Divides before multiplying, so a 479 pixel screen gives 119 * 3 = 357.
            Game.dialogHeight = (Game.screenHeight / 4) * 3;
            Resources.refresh();
            if (this.rearmSkill) {
               GameWorld.queueSkillAt(58, GameWorld.player.id, GameWorld.player.kind, GameWorld.player.id, GameWorld.player.kind, 0, GameWorld.player.health);
               GameWorld.player.skillArmed = true;
            }

            // The tip needs both no pending saves and the camera at (5, 8).
            if (Game.saveStore.pendingCount == 0 && GameWorld.camera.isAt(5, 8)) {
               GameWorld.camera.showTip();
               GameWorld.camera.nextStep();
            }
         }

         if (this.resetFlag) {
            GameWorld.camera.nextStep();
            this.resetFlag = false;
         }

         // BattleScreen.entered is set before the two packets are sent, and this happens on every path
         // through the transition.
         BattleScreen.entered = true;
         PacketSender packet;
         (packet = PacketSender.getInstance()).createPacket((byte)12);
         packet.send();
         PacketSender.getInstance().sendEmpty((byte)59);
      }

   }
}
