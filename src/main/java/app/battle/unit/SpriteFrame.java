/*
 * Holds a sprite sheet with per-frame part lists and source regions, and draws one part at a time.
 * setFrame chooses the frame and its part count. select loads a part's region and offset, works
 * out the top-left point for a transform index and, for mirrored transforms while
 * GameConfig.connected is set, fetches or builds a transformed image through ImageCache. draw then
 * paints that image or the region straight from the sheet. select must come before draw for each
 * part because both use the same position, region and cached fields.
 */
package app.battle.unit;

import app.ImageCache;
import game.GameConfig;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * it contains all animation related info
 */
public final class SpriteFrame {
	
	private Image cachedImage;
    private boolean cached;
	private int drawX;
	private int drawY;
	private int transform;
	private int offX;
	private int offY;
	private int srcX;
	private int srcY;
	private int srcW;
	private int srcH;
	private int frame;
	public Integer cacheKey;
	public Integer id;

	public int frameCount;
	public Image sheet;
	/**
	 * Each frame row holds four ints per part: region index, x offset, y offset and a fourth
	 * value, which getFrameLayer reads for the first part.
	 */
	public int frames[][];
	/**
	 * Each region is x, y, width and height on the sheet.
	 */
	public int regions[][];
	

	/**
	 * For an index past the end or a null row it returns 0 and leaves frameCount as it was, and
	 * select then rejects every part.
	 */
	public final int setFrame(int i) {
		frame = i;
		if (frame >= frames.length) {
			return 0;
		}
		if (frames[frame] == null) {
			return 0;
		}
		this.frameCount = frames[frame].length >> 2;
		return frameCount;
	}


	/**
	 * Returns -1 for an index out of range or a null row.
	 */
	public final int getFrameLayer(int i) {
		if (i < 0 || i > frames.length - 1) {
			return -1; 
		}
		if(frames[i]==null){
			return -1;
		}
		return frames[i][3];
	}

	
	private void cacheImage() {
		// cached is set before the lookup, so draw takes the cached branch even when no image was
		// found or built, and then draws nothing for this part.
		this.cached = true;
		
		// Packs srcX above srcY and the transform below them, e.g. srcX 3, srcY 10 and
		// transform 2 give 1572946.
		int key = (srcX << 19) + (srcY << 3) + transform;
		
		// Images are looked up under cacheKey plus the packed key.
		cachedImage = ImageCache.get(cacheKey, key);

		// A region outside the sheet is skipped, as draw skips it.
		if (cachedImage == null && srcX >= 0 && srcX + srcW <= sheet.getWidth() && srcY >= 0 && srcY + srcH <= sheet.getHeight()) {
			
			Image src = sheet;
			// Builds the transformed region once per cacheKey, source position and transform.
			cachedImage = Image.createImage(sheet, srcX, srcY, srcW, srcH, transform);
			
			ImageCache.put(cacheKey, key, cachedImage);
		}
	}
	
	public final boolean select(int partIndex, int imageIndex, int x, int y) {
		if (frame >= frames.length) {
			return false;	//Exception: Violation of array index;
		}
		
		if (frames[frame] == null) {
			return false;
		}
			
			
		// The part's first int selects its region.
		srcX = regions[frames[frame][(partIndex << 2)]][0];
		srcY = regions[frames[frame][(partIndex << 2)]][1];
		srcW = regions[frames[frame][(partIndex << 2)]][2];
		srcH = regions[frames[frame][(partIndex << 2)]][3];

		offX = frames[frame][(partIndex << 2) + 1];
		offY = frames[frame][(partIndex << 2) + 2];
		
		drawX = x;
		drawY = y;
		
		// Each case turns the part's box about (x, y) as its transform turns the image.
		switch (imageIndex) {
			case 0: {
				drawX += offX;
				drawY += offY;
				transform = Sprite.TRANS_NONE;
			} break;
			case 1: {
				// For example, with offX 4, offY -10, srcW 8 and srcH 12 at (100, 50), case 2
				// gives drawX 88 and drawY 48.
				drawX += -offY - srcH;
				drawY += offX;
				transform = Sprite.TRANS_ROT90;
			} break;
			case 2: {
				drawX -= offX + srcW;
				drawY -= offY + srcH;
				transform = Sprite.TRANS_ROT180;
			} break;
			case 3: {
				drawX += offY;
				drawY -= offX + srcW;
				transform = Sprite.TRANS_ROT270;
			} break;
			case 4: {
				drawX -= offX + srcW;
				drawY += offY;
				transform = Sprite.TRANS_MIRROR;

				// Only the mirrored cases 4 to 7 go through the image cache; the others are always
				// drawn with drawRegion.
				if (GameConfig.connected) {
					cacheImage();
				}
			} break;
			case 5: {
				drawX -= offY + srcH;
				drawY -= offX + srcW;
				transform = Sprite.TRANS_MIRROR_ROT90;

				if (GameConfig.connected) {
					cacheImage();
				}
			} break;
			case 6: {
				drawX += offX;
				drawY -= offY + srcH;
				transform = Sprite.TRANS_MIRROR_ROT180;
				if (GameConfig.connected) {
					cacheImage();
				}
			} break;
			case 7: {
				drawX += offY;
				drawY += offX;
				transform = Sprite.TRANS_MIRROR_ROT270;
				
				if (GameConfig.connected) {
					cacheImage();
				}
			} break;
		}
		
		// An imageIndex outside 0 to 7 draws at (x, y) with no offset and keeps the previous
		// transform.
		return true;

	}


	public final void draw(Graphics g) {
		
	    if (GameConfig.connected && cached) {
	        if (cachedImage != null) {
	            g.drawImage(cachedImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	        }
	
	        // Clearing the flag makes the next part go through select again.
	        cached = false;
	        
	    } else {
	    	
	    	if (sheet == null) {
	    		return;
	    	}
	 
			// A region reaching outside the sheet is not drawn.
			if ((srcX < 0) || ((srcX + srcW) > sheet.getWidth()) || (srcY < 0) || ((srcY + srcH) > sheet.getHeight()) ) {
			  return;
			}
			
			g.drawRegion( sheet, srcX, srcY, srcW, srcH, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
	    }

	}

}
