/*
 * Fills the screen black with the splash image centered, and every 61 ticks resets its counter and
 * calls Game.nextScreen.
 */
package unnamed;

import com.dorverio.knight.ScaledGraphics;

public final class SplashScreen extends Screen {

   private int tick;

   public final void render(ScaledGraphics canvas) {
      canvas.setColor(0);
      canvas.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
      canvas.drawImage(ButtonBar.splashImage, Game.centerX, Game.centerY, 3);
   }

   public final void onTick() {
      this.tick++;
      if (this.tick > 60) {
         this.tick = 0;
         Game.nextScreen();
      }
   }
}
