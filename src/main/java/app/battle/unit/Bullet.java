/*
 * Draws one projectile built from several image parts, each with its own offset and orientation
 * code. The caller sets ids, offsets and types, assigns size, and then calls loadSprites.
 * loadSprites pulls each part's image from the view, caches mirrored copies when
 * GameConfig.connected is set, and fits a bounding box that it stores in size, posX and posY.
 * paint and collidesWith both read what loadSprites left, so it must run first; for paint it must
 * also run under the same connected setting.
 */
package app.battle.unit;

import app.Dimension;
import app.Rect;
import core.ui.Host;
import game.GameConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends GameObject {
   /**
    * Assigned from outside; loadSprites writes the bounding box into it and fails if it is still
    * null.
    */
   public Dimension size;
   /**
    * ids and types hold one entry per part and offsets holds two; ids are the keys into the view's
    * image and tile tables.
    */
   private int[] ids = null;
   private Image[] images = null;
   /**
    * Filled lazily, only while connected and only for parts whose code is above 3; the other slots
    * stay null.
    */
   private Image[] mirroredImages = null;
   /**
    * Two ints per part: x at index*2 and y at index*2+1, relative to the drawing origin.
    */
   private int[] offsets = null;
   private byte[] types = null;

   public Bullet(Host host, int unused) {
      super(host);
      this.kind = 2;
      this.visible = true;
   }

   /**
    * Walks the parts from last to first. The first part visited seeds the box, then each part
    * widens it to cover x..x+width and y..y+height. Example: part 1 at (-4,2) sized 6x10 seeds
    * minX -4, minY 2, maxX 6 and maxY 10, then raises maxY to 12; part 0 at (0,0) sized 10x8
    * lowers minY to 0 and raises maxX to 10, giving size 14x12, posX -4 and posY 12.
    */
   public final void loadSprites(TileMapView view) {
      this.images = new Image[this.ids.length];
      int minX = 0;
      int minY = 0;
      int maxX = 0;
      int maxY = 0;
      boolean initialized = false;
      int index = this.ids.length;

      while(--index >= 0) {
         Integer id = new Integer(this.ids[index]);
         this.images[index] = (Image)view.images.get(id);
         // Codes above 3 carry a mirror; when connected, the mirror is baked into a separate image
         // instead of being applied by drawRegion.
         if(GameConfig.connected && this.types[index] > 3) {
            if(this.mirroredImages == null) {
               this.mirroredImages = new Image[this.ids.length];
            }

            // Mirrored copies are shared through view.tiles under the same id, so each id is
            // mirrored once per view.
            this.mirroredImages[index] = (Image)view.tiles.get(id);
            if(this.mirroredImages[index] == null) {
               // transform 2 is Sprite.TRANS_MIRROR
               this.mirroredImages[index] = Image.createImage(this.images[index], 0, 0, this.images[index].getWidth(), this.images[index].getHeight(), 2);
               view.tiles.put(id, this.mirroredImages[index]);
            }
         }

         if(!initialized) {
            minX = this.offsets[index << 1];
            minY = this.offsets[(index << 1) + 1];
            maxX = this.images[index].getWidth();
            maxY = this.images[index].getHeight();
            initialized = true;
         }

         int x = this.offsets[index << 1];
         int y = this.offsets[(index << 1) + 1];
         int width = this.images[index].getWidth();
         int height = this.images[index].getHeight();
         if(x < minX) {
            minX = x;
         }

         if(y < minY) {
            minY = y;
         }

         if(x + width > maxX) {
            maxX = x + width;
         }

         if(y + height > maxY) {
            maxY = y + height;
         }
      }

      this.size.setWidth(maxX - minX);
      this.size.setHeight(maxY - minY);
      // posX keeps the box's left edge and posY keeps its bottom edge (minY plus
      // height). collidesWith depends on both.
      this.posX = minX;
      this.posY = minY + this.size.getHeight();
   }

   // Maps a stored orientation code to a MIDP Sprite transform constant.
   private static int mapType(byte type) {
      // Codes 0 to 3 give rotations of 0, 90, 180 and 270 degrees, and codes 4 to 7 give the
      // mirrored forms of the same four; any other code draws untransformed.
      switch(type) {
      case 0:
         return 0;
      case 1:
         return 5;
      case 2:
         return 3;
      case 3:
         return 6;
      case 4:
         return 2;
      case 5:
         return 7;
      case 6:
         return 1;
      case 7:
         return 4;
      default:
         return 0;
      }
   }

   public final boolean collidesWith(Rect rect) {
      // Converts the stored bottom edge back to the top edge before the hit test.
      return rect.hitTest(this.posX, this.posY - this.size.getHeight(), this.size.getWidth(), this.size.getHeight());
   }

   public final void paint(Graphics graphics, int x, int y) {
      // Unconnected path: every part draws from its original image with the full transform,
      // mirrors included, anchored top-left (20).
      if(!GameConfig.connected) {
         int index = this.ids.length;

         while(--index >= 0) {
            int transform = mapType(this.types[index]);
            graphics.drawRegion(this.images[index], 0, 0, this.images[index].getWidth(), this.images[index].getHeight(), transform, this.offsets[index << 1] + x, this.offsets[(index << 1) + 1] + y, 20);
         }
         return;
      }

      int index = this.ids.length;

      while(--index >= 0) {
         int transform = mapType(this.types[index]);
         // Draws the pre-mirrored copy and applies only the rotation, e.g. code 6 uses mapType(2),
         // a 180-degree turn; this needs mirroredImages built by loadSprites.
         if(this.types[index] > 3) {
            int mirroredTransform = mapType((byte)(this.types[index] - 4));
            graphics.drawRegion(this.mirroredImages[index], 0, 0, this.mirroredImages[index].getWidth(), this.mirroredImages[index].getHeight(), mirroredTransform, this.offsets[index << 1] + x, this.offsets[(index << 1) + 1] + y, 20);
            continue;
         }

         graphics.drawRegion(this.images[index], 0, 0, this.images[index].getWidth(), this.images[index].getHeight(), transform, this.offsets[index << 1] + x, this.offsets[(index << 1) + 1] + y, 20);
      }
   }

   public final void setIds(int[] ids) {
      this.ids = ids;
   }

   public final void setOffsets(int[] offsets) {
      this.offsets = offsets;
   }

   public final void setTypes(byte[] types) {
      this.types = types;
   }

   public final int getHeight() {
      return this.size.getHeight();
   }

   public final int getWidth() {
      return this.size.getWidth();
   }

   public final int getFocusX() {
      return 0;
   }

   public final int getFocusY() {
      return 0;
   }
}
