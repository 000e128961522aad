/*
 * Floating name label for a tank on the battle screen. init copies the tank's name-tag title,
 * image and world position, removes any older bubble for the same tank, and for kind 2 or above
 * marks the tank as destroyed. Each update lifts the bubble by riseSpeed until it leaves the top
 * of the world. It then removes itself from the overlay list that matches its kind. A kind 2+
 * bubble also asks the screen for the next overlay exactly once, guarded by triggered.
 */
package game.program.sprite;

import game.engine.Sprite;
import game.program.screen.dialog.BattleScreen;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpeechBubble extends Sprite {
   private Image image = null;
   private String text = null;
   private int startY;
   public int index;
   public int kind;
   private int elapsed;
   private BattleScreen dialog;
   private final byte riseSpeed = 3;
   private final byte triggerOffset = 24;
   public boolean ready = false;
   private boolean triggered = false;
   private int screenX;
   private int screenY;
   private int textWidth;

   public SpeechBubble(BattleScreen dialog, int index, int kind) {
      this.dialog = dialog;
      this.index = index;
      this.kind = kind;
   }

   public void init() {
      this.ready = true;
      this.text = this.dialog.tanks[this.index].nameTag.title;
      this.textWidth = Font.getDefaultFont().stringWidth(this.text);
      // The image is chosen by the tank's animation frame divided by 3, so frames 0 to 2 use image
      // 0, frames 3 to 5 use image 1, and so on.
      this.image = this.dialog.tanks[this.index].nameTag.images[this.dialog.tanks[this.index].getAnimator().getFrame() / 3];
      this.x = this.dialog.tanks[this.index].nameTag.getScreenX();
      this.y = this.dialog.tanks[this.index].nameTag.getScreenY();
      this.startY = this.y;
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();

      // drop any other bubble shown for the same tank
      int i;
      for(i = 0; i < this.dialog.overlays.size(); ++i) {
         SpeechBubble other = (SpeechBubble)this.dialog.overlays.elementAt(i);
         if (other != this && other.index == this.index) {
            // Stepping i back after a removal keeps the element that slid into slot i from being
            // skipped.
            this.dialog.overlays.removeElementAt(i--);
         }
      }

      for(i = 0; i < this.dialog.topOverlays.size(); ++i) {
         SpeechBubble other = (SpeechBubble)this.dialog.topOverlays.elementAt(i);
         if (other != this && other.index == this.index) {
            this.dialog.topOverlays.removeElementAt(i--);
         }
      }

      // Kind 2 or above zeroes health and deactivates the tank only if it was still alive, so a
      // repeated init changes nothing.
      if (this.kind >= 2 && this.dialog.tanks[this.index].health > 0) {
         this.dialog.tanks[this.index].health = 0;
         this.dialog.tanks[this.index].active = false;
      }

   }

   public void update() {
      if (this.ready) {
         this.elapsed += this.riseSpeed;
         // elapsed grows by 3 per update, so this first fires on the ninth update (27 > 24), and
         // only while this bubble is the view target.
         if (this.kind >= 2 && this.dialog.viewTarget == this && this.elapsed > this.triggerOffset && !this.triggered) {
            this.triggered = true;
            this.dialog.showNextOverlay();
         }

         this.y = this.startY - this.elapsed;
         // Removal happens once the image's bottom edge is at or above world y 0. A kind 2+ bubble
         // that never triggered calls showNextOverlay here, so every such bubble calls it exactly
         // once.
         if (this.y + this.image.getHeight() <= 0) {
            if (this.kind >= 2 && !this.triggered) {
               this.triggered = true;
               this.dialog.showNextOverlay();
            }

            if (this.kind >= 2) {
               this.dialog.overlays.removeElement(this);
            } else {
               this.dialog.topOverlays.removeElement(this);
            }
         }

      }
   }

   public void paint(Graphics g) {
      if (this.ready) {
         this.dialog.applyClip(g);
         // World coordinates become screen coordinates by subtracting the view origin; anchor 20
         // is TOP|LEFT in MIDP Graphics.
         this.screenX = this.x - this.dialog.viewX();
         this.screenY = this.y - this.dialog.viewY();
         g.drawImage(this.image, this.screenX, this.screenY, 20);
         if (this.text != null) {
            // The text is centred under the image, 2 px below it. With width 40 and textWidth 30,
            // textX = screenX + 20 - 15 = screenX + 5.
            int textX = this.screenX + (this.width >> 1) - (this.textWidth >> 1);
            int textY = this.screenY + this.height + 2;
            if (this.dialog.tanks[this.index].signType == 0) {
               g.setColor(69, 152, 220);
            } else {
               g.setColor(236, 29, 37);
            }

            // outline in the side colour, then the white text on top
            g.drawString(this.text, textX + 1, textY, 20);
            g.drawString(this.text, textX - 1, textY, 20);
            g.drawString(this.text, textX, textY + 1, 20);
            g.drawString(this.text, textX, textY - 1, 20);
            g.setColor(255, 255, 255);
            g.drawString(this.text, textX, textY, 20);
         }

      }
   }
}
