/*
 * Animates one floating numeric label or icon around a fixed anchor. The constructor formats the
 * value as a signed label, measures it with either the critical or the normal number renderer
 * depending on kind, and picks images by type. tick advances frame and reports when the animation
 * has run past its frame limit. paint positions the label or image from frame, the anchor and the
 * caller's offset. For critical text, paint also rewrites frame, so the timing depends on how tick
 * and paint calls interleave.
 */
package app.battle.unit;

import app.Ticker;
import core.ui.Host;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends Ticker {
   private String label;
   private int baseX;
   private int baseY;
   private int kind;
   private int type;
   /**
    * Pixels moved per frame.
    */
   private int step;
   private int frame;
   /**
    * Critical text is drawn large on this frame and the next, and small otherwise.
    */
   private int pivotFrame;
   /**
    * x and y nudges applied only to the large critical text.
    */
   private int[] labelOffset;
   private int textWidth;
   private int bigTextWidth;
   private int bigTextHeight;
   private int textHeight;
   /**
    * Frame limits checked by tick: maxDodgeFrames for kind 1 and maxFrames for every other kind.
    */
   private int maxFrames;
   private int maxDodgeFrames;
   /**
    * Number of paint calls that pull frame back by one after the large frames; shiftCount counts
    * them.
    */
   private int maxShift;
   private Image dodgeImage;
   /**
    * Pixels subtracted from x for types 2 and above.
    */
   private int iconOffset;
   private int shiftCount;
   /**
    * Stays set only for value 0 with kind -1; paint then draws the dodge image in place of "+0".
    */
   private boolean zeroValue;
   private Image iconImage;
   /**
    * Vertical bob per frame: inBattleOffsets for types 5 and 6, and goldOffsets for type 3, type 4
    * and icon types. Entries past index 3 are zero, so the bob settles after four frames.
    */
   private int[] inBattleOffsets;
   private int[] goldOffsets;
   private Image goldImage;
   private Image expImage;
   private Image inBattleImage;
   private Image outBattleImage;

   public Sprite(Host host, int value, int kind, int x, int y, int type) {
      super(host);
      this.textWidth = 0;
      this.bigTextWidth = 0;
      this.bigTextHeight = 0;
      this.type = 0;
      this.step = 2;
      this.pivotFrame = 1;
      this.labelOffset = new int[]{-7, -15};
      this.maxFrames = 8;
      this.maxDodgeFrames = 11;
      this.maxShift = 7;
      this.shiftCount = 0;
      this.zeroValue = false;
      this.dodgeImage = null;
      this.iconOffset = 27;
      this.goldImage = null;
      this.expImage = null;
      this.inBattleImage = null;
      this.outBattleImage = null;
      this.iconImage = null;
      this.inBattleOffsets = new int[]{0, 18, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.goldOffsets = new int[]{0, 13, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      // Positive and zero values get a leading "+", e.g. 15 becomes "+15" and 0 becomes "+0";
      // negatives keep their own minus sign.
      if(value > 0) {
         this.label = "+" + String.valueOf(value);
      } else if(value == 0) {
         this.zeroValue = true;
         this.label = "+" + String.valueOf(value);
      } else {
         this.label = String.valueOf(value);
      }

      if(kind == 1) {
         this.textWidth = UiRenderer.getKillCriSmallRenderer().measureWidth(this.label);
         this.textHeight = UiRenderer.getKillCriSmallRenderer().getHeight();
         this.bigTextWidth = UiRenderer.getKillCriBigRenderer().measureWidth(this.label);
         this.bigTextHeight = UiRenderer.getKillCriBigRenderer().getHeight();
      } else {
         this.textWidth = UiRenderer.getKillNumRenderer().measureWidth(this.label);
         this.textHeight = UiRenderer.getKillNumRenderer().getHeight();
      }

      // Any kind other than -1 clears the zero flag again, so a zero shows as "+0" text there.
      if(kind != -1) {
         this.zeroValue = false;
      }

      this.baseX = x;
      this.baseY = y;
      this.kind = kind;
      this.type = type;
      this.dodgeImage = UiRenderer.loadCachedImage("/ui/dodge.png");
      this.goldImage = UiRenderer.loadCachedImage("/ui/gold.png");
      this.expImage = UiRenderer.loadCachedImage("/ui/exp.png");
      this.inBattleImage = UiRenderer.loadCachedImage("/ui/inBattle.png");
      this.outBattleImage = UiRenderer.loadCachedImage("/ui/outBattle.png");
      // Types above 6, and negative types, load a per-type icon such as "/icon/9.png"; types 0 to
      // 6 use the shared images above.
      if(this.type != 0 && this.type != 1 && this.type != 2 && this.type != 3 && this.type != 4 && this.type != 5 && this.type != 6) {
         this.iconImage = UiRenderer.loadImage("/icon/" + this.type + ".png");
      }

      // Types 3 to 6 run 16 frames, the last index of the offset tables, so paint's table lookups
      // stay in range; other types keep 8.
      if(this.type == 3 || this.type == 4 || this.type == 5 || this.type == 6) {
         this.maxFrames = this.inBattleOffsets.length - 1;
      }

   }

   /**
    * frame starts at 0. Without paint's rewinds, kind 1 returns true on the twelfth call, and
    * other kinds return true on the call that takes frame past maxFrames, e.g. the seventeenth for
    * type 3.
    */
   public final boolean tick() {
      if(this.kind == 1) {
         ++this.frame;
         if(this.frame > this.maxDodgeFrames) {
            return true;
         }
      } else {
         ++this.frame;
         if(this.frame > this.maxFrames) {
            return true;
         }
      }

      return false;
   }

   /**
    * Direction depends on type: 0 rises while centred on baseX, 1 drifts right, and 2 drifts left
    * shifted by iconOffset. Types 3 to 6 and others stay in place and only bob. Anchor 20 is
    * top-left.
    */
   public final void paint(Graphics graphics, int x, int y) {
      if(this.kind == 1) {
         if(this.type == 0) {
            // Frames 1 and 2 draw the large text placed by step*(frame-10); e.g. frame 1 with step
            // 2 gives +18 before labelOffset.
            if(this.frame != this.pivotFrame && this.frame != this.pivotFrame + 1) {
               if(this.frame > this.pivotFrame + 1) {
                  // Pulling frame back here cancels tick's increment for up to seven calls. With
                  // one paint per tick, frame is 3 after each tick and 2 after each paint, so the
                  // small text holds still before it moves at half speed through frame/2.
                  if(this.shiftCount < this.maxShift) {
                     ++this.shiftCount;
                     --this.frame;
                  }

                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX - (this.textWidth >> 1) + x, this.baseY - this.step * (this.frame / 2) - this.textHeight + y);
                  return;
               } else {
                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX - (this.textWidth >> 1) + x, this.baseY - this.step * this.frame - this.textHeight + y);
                  return;
               }
            } else {
               UiRenderer.getKillCriBigRenderer().drawString(this.label, graphics, this.baseX - (this.bigTextWidth >> 1) + this.labelOffset[0] + x, this.baseY - this.step * (this.frame - 10) - this.bigTextHeight + this.labelOffset[1] + y);
               return;
            }
         } else if(this.type == 1) {
            if(this.frame != this.pivotFrame && this.frame != this.pivotFrame + 1) {
               if(this.frame > this.pivotFrame + 1) {
                  if(this.shiftCount < this.maxShift) {
                     ++this.shiftCount;
                     --this.frame;
                  }

                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX + this.step * (this.frame / 2) + x, this.baseY + this.textHeight + y);
                  return;
               } else {
                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX + this.step * this.frame + x, this.baseY + this.textHeight + y);
                  return;
               }
            } else {
               UiRenderer.getKillCriBigRenderer().drawString(this.label, graphics, this.baseX + this.labelOffset[0] - this.step * (this.frame - 10) + x, this.baseY + this.bigTextHeight + this.labelOffset[1] + y);
               return;
            }
         } else if(this.type == 2) {
            if(this.frame != this.pivotFrame && this.frame != this.pivotFrame + 1) {
               if(this.frame > this.pivotFrame + 1) {
                  if(this.shiftCount < this.maxShift) {
                     ++this.shiftCount;
                     --this.frame;
                  }

                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX - this.step * (this.frame / 2) - x - this.iconOffset, this.baseY + this.textHeight + y);
                  return;
               } else {
                  UiRenderer.getKillCriSmallRenderer().drawString(this.label, graphics, this.baseX - this.step * this.frame - x - this.iconOffset, this.baseY + this.textHeight + y);
                  return;
               }
            } else {
               UiRenderer.getKillCriBigRenderer().drawString(this.label, graphics, this.baseX - this.labelOffset[0] - this.step * (this.frame - 10) - x - this.iconOffset, this.baseY + this.bigTextHeight + this.labelOffset[1] + y);
               return;
            }
         }
      } else if(this.type == 0) {
         // The dodge image takes its position from the "+0" text metrics.
         if(this.zeroValue) {
            graphics.drawImage(this.dodgeImage, this.baseX - (this.textWidth >> 1) + x, this.baseY - this.step * this.frame - this.textHeight + y, 20);
            return;
         }

         // Example: baseX 100, textWidth 20 and x 0 put the text at x 90; at frame 3 it sits 6
         // pixels above its start.
         UiRenderer.getKillNumRenderer().drawString(this.label, graphics, this.baseX - (this.textWidth >> 1) + x, this.baseY - this.step * this.frame - this.textHeight + y);
         return;
      } else if(this.type == 1) {
         if(this.zeroValue) {
            graphics.drawImage(this.dodgeImage, this.baseX + this.step * this.frame + x, this.baseY + this.textHeight + y, 20);
            return;
         }

         UiRenderer.getKillNumRenderer().drawString(this.label, graphics, this.baseX + this.step * this.frame + x, this.baseY + this.textHeight + y);
         return;
      } else if(this.type == 2) {
         if(this.zeroValue) {
            graphics.drawImage(this.dodgeImage, this.baseX - this.step * this.frame - x - this.iconOffset, this.baseY + this.textHeight + y, 20);
            return;
         }

         UiRenderer.getKillNumRenderer().drawString(this.label, graphics, this.baseX - this.step * this.frame - x - this.iconOffset, this.baseY + this.textHeight + y);
         return;
      } else if(this.type == 3) {
         // The icon and its label share the bob from goldOffsets; the label starts 2 pixels right
         // of the icon.
         graphics.drawImage(this.goldImage, this.baseX - x - this.iconOffset, this.baseY - this.textHeight + y + this.goldOffsets[this.frame], 20);
         UiRenderer.getKillNumRenderer().drawString(this.label, graphics, this.baseX - x - this.iconOffset + this.goldImage.getWidth() + 2, this.baseY - this.textHeight + y + this.goldOffsets[this.frame]);
         return;
      } else if(this.type == 4) {
         graphics.drawImage(this.expImage, this.baseX - x - this.iconOffset, this.baseY - this.textHeight + y + this.goldOffsets[this.frame], 20);
         UiRenderer.getKillNumRenderer().drawString(this.label, graphics, this.baseX - x - this.iconOffset + this.expImage.getWidth() + 2, this.baseY - this.textHeight + y + this.goldOffsets[this.frame]);
         return;
      } else if(this.type == 5) {
         // Types 5 and 6 draw only an image; the label is not shown.
         graphics.drawImage(this.inBattleImage, this.baseX - x - this.iconOffset, this.baseY - this.textHeight + y + this.inBattleOffsets[this.frame], 20);
         return;
      } else if(this.type == 6) {
         graphics.drawImage(this.outBattleImage, this.baseX - x - this.iconOffset, this.baseY - this.textHeight + y + this.inBattleOffsets[this.frame], 20);
         return;
      } else {
         // Draws nothing when no icon image was loaded.
         if(this.iconImage != null) {
            graphics.drawImage(this.iconImage, this.baseX - x - this.iconOffset, this.baseY - this.textHeight + y + this.goldOffsets[this.frame], 20);
         }

      }
   }
}
