/*
 * Draws the game's interface pieces: numeric bitmap fonts built on demand, bordered and tiled
 * panels, frames with decorated corners and a small animated icon. It also has helpers that split
 * text into lines that fit a pixel width. All state is static and shared by every caller. Images
 * are either kept in their own fields after the first load or stored in a cache keyed by resource
 * path. Each panel and tile method saves the caller's clip, draws inside the given rectangle and
 * then puts the clip back. splitLinesByWidth checks GameConfig.dialogTexts so that three-character
 * icon codes are measured by the width of the matching GameConfig.uiImages entry.
 */
package game.ui;

import java.util.Hashtable;
import java.util.Vector;

import app.Rect;
import game.GameConfig;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UiRenderer {
	/**
	 * Maps a resource path to its loaded Image. Only loadCachedImage writes to it, and the code
	 * shown never removes an entry.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Twelve glyphs for BitmapFont: indexes 0-9 are the digits, 10 is '-' and 11 is '+'.
	 */
	private static final char[] signedDigits = new char[] { '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9', '-', '+' };
	/**
	 * Used only by the white renderer, which has '/' and '%' where signedDigits has '-' and '+'.
	 */
	private static final char[] slashDigits = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', '/', '%', };
	/**
	 * Thirteen entries, each one the index times 5, so entry 4 is 20.
	 */
	private static final int[] yellowNumSpacing = new int[] { 0, 5, 10, 15, 20,
			25, 30, 35, 40, 45, 50, 55, 60 };
	/**
	 * Each entry is the index times 8. 8 << 1 is 16, 8 << 2 is 32 and 8 << 3 is 64, so entry 3 is
	 * 24.
	 */
	private static final int[] killNumSpacing = new int[] { 0, 8, 8 << 1,
			8 * 3, 8 << 2, 8 * 5, 8 * 6, 8 * 7, 8 << 3, 8 * 9, 8 * 10,
			8 * 11, 8 * 12 };
	/**
	 * Each entry is the index times 9, so entry 2 (9 << 1) is 18.
	 */
	private static final int[] killCriSmallSpacing = new int[] { 0, 9, 9 << 1,
			9 * 3, 9 << 2, 9 * 5, 9 * 6, 9 * 7, 9 << 3, 9 * 9, 9 * 10, 9 * 11,
			9 * 12 };
	/**
	 * Each entry is the index times 15, so entry 8 (15 << 3) is 120.
	 */
	private static final int[] killCriBigSpacing = new int[] { 0, 15, 15 << 1,
			15 * 3, 15 << 2, 15 * 5, 15 * 6, 15 * 7, 15 << 3, 15 * 9, 15 * 10,
			15 * 11, 15 * 12 };
	/**
	 * Shared by the red and the green renderers. Each entry is the index times 6.
	 */
	private static final int[] redGreenNumSpacing = new int[] { 0, 6, 12, 18,
			24, 30, 36, 42, 48, 54, 60, 66, 72 };
	/**
	 * Same values as redGreenNumSpacing, but kept as a separate array for the white renderer.
	 */
	private static final int[] whiteNumSpacing = new int[] { 0, 6, 12, 18, 24,
			30, 36, 42, 48, 54, 60, 66, 72 };
	/**
	 * Each renderer is built by its getter on the first call and then reused, so the first call
	 * pays the image load.
	 */
	private static BitmapFont yellowNumRenderer = null;
	private static BitmapFont killNumRenderer = null;
	private static BitmapFont redNumRenderer = null;
	private static BitmapFont greenNumRenderer = null;
	private static BitmapFont whiteNumRenderer = null;
	private static BitmapFont killCriSmallRenderer = null;
	private static BitmapFont killCriBigRenderer = null;
	/**
	 * Source images for the renderers, fetched through the path cache.
	 */
	private static Image yellowNumImage = null;
	private static Image redNumImage = null;
	private static Image greenNumImage = null;
	private static Image whiteNumImage = null;
	private static Image killNumImage = null;
	private static Image killCriBigImage = null;
	private static Image killCriSmallImage = null;
	/**
	 * Each array holds the loaded corner image at index 0 and three transformed copies at indexes
	 * 1-3. The array is filled on the first draw of that frame style.
	 */
	private static Image[] pack01Images = null;
	private static Image[] pack02Images = null;
	private static Image[] pack03Images = null;
	private static Image[] pack04Images = null;
	private static Image gtImage = null;
	public static int lineSpacing = 24;
	/**
	 * drawTiledGt and drawTiledBack write these and restore from them in the same call, so they
	 * hold meaningful values only during that call.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	/**
	 * Tile counts computed again on every tiled draw.
	 */
	private static int tileRows;
	private static int tileColumns;
	/**
	 * Shared by drawBackPanel and drawTiledBack. Whichever of them runs first loads it.
	 */
	private static Image backImage;
	private static Image woodImage;
	private static Image stoneImage;
	private static Image tenImage;
	/**
	 * animationCounter goes up by one on every drawAnimatedIcon call from any caller, so all icons
	 * share one animation phase.
	 */
	private static Image[] animatedImages;
	private static int animationFrame;
	private static int animationCounter;

	/**
	 * Builds the renderer on first use. If the image fails to load, loadCachedImage returns null
	 * and that null is passed to BitmapFont.
	 */
	public static BitmapFont getKillNumRenderer() {
		if (killNumRenderer == null) {
			if (killNumImage == null) {
				killNumImage = loadCachedImage("/ui/kill_num_common.png");
			}
			killNumRenderer = new BitmapFont(killNumImage, signedDigits,
					killNumSpacing);
		}
		return killNumRenderer;
	}

	/**
	 * Same pattern as the kill-number renderer, with the 9-pixel step.
	 */
	public static BitmapFont getKillCriSmallRenderer() {
		if (killCriSmallRenderer == null) {
			if (killCriSmallImage == null) {
				killCriSmallImage = loadCachedImage("/ui/kill_cri_small.png");
			}
			killCriSmallRenderer = new BitmapFont(killCriSmallImage,
					signedDigits, killCriSmallSpacing);
		}
		return killCriSmallRenderer;
	}

	/**
	 * Same pattern, with the 15-pixel step.
	 */
	public static BitmapFont getKillCriBigRenderer() {
		if (killCriBigRenderer == null) {
			if (killCriBigImage == null) {
				killCriBigImage = loadCachedImage("/ui/kill_cri_big.png");
			}
			killCriBigRenderer = new BitmapFont(killCriBigImage, signedDigits,
					killCriBigSpacing);
		}
		return killCriBigRenderer;
	}

	public static BitmapFont getYellowNumRenderer() {
		if (yellowNumRenderer == null) {
			if (yellowNumImage == null) {
				yellowNumImage = loadCachedImage("/ui/yellow_num.png");
			}
			yellowNumRenderer = new BitmapFont(yellowNumImage, signedDigits,
					yellowNumSpacing);
		}
		return yellowNumRenderer;
	}

	/**
	 * Red and green share one spacing array and differ only in their image.
	 */
	public static BitmapFont getRedNumRenderer() {
		if (redNumRenderer == null) {
			if (redNumImage == null) {
				redNumImage = loadCachedImage("/ui/num_red.png");
			}
			redNumRenderer = new BitmapFont(redNumImage, signedDigits,
					redGreenNumSpacing);
		}
		return redNumRenderer;
	}

	public static BitmapFont getGreenNumRenderer() {
		if (greenNumRenderer == null) {
			if (greenNumImage == null) {
				greenNumImage = loadCachedImage("/ui/num_green.png");
			}
			greenNumRenderer = new BitmapFont(greenNumImage, signedDigits,
					redGreenNumSpacing);
		}
		return greenNumRenderer;
	}

	/**
	 * The only renderer that uses slashDigits, so it can draw values such as 3/10 or 50%.
	 */
	public static BitmapFont getWhiteNumRenderer() {
		if (whiteNumRenderer == null) {
			if (whiteNumImage == null) {
				whiteNumImage = loadCachedImage("/ui/num_white.png");
			}
			whiteNumRenderer = new BitmapFont(whiteNumImage, slashDigits,
					whiteNumSpacing);
		}
		return whiteNumRenderer;
	}

	/**
	 * On a cache miss it creates the image and stores it under the path. If creation throws, the
	 * trace is printed, null is returned and nothing is stored, so the next call for the same path
	 * tries again.
	 */
	public static Image loadCachedImage(String path) {
		try {
			Image image = (Image) imageCache.get(path);
			if (image == null) {
				image = Image.createImage(path);
				imageCache.put(path, image);
			}
			return image;
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * No caching: every call creates a new Image. Any exception is ignored and null is returned.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception err) {
		}
		return null;
	}

	/**
	 * Draws four nested one-pixel rectangles, then places a corner image at each of the four
	 * corners. Index 1 is a horizontal mirror for the top-right corner. Index 2
	 * (TRANS_MIRROR_ROT180) is a vertical flip for the bottom-left corner. Index 3
	 * (TRANS_MIRROR_ROT90) moves the image's top-left pixel to its bottom-right, for the
	 * bottom-right corner.
	 */
	public static void drawPack01Frame(Graphics graphics, Rect bounds) {
		if (pack01Images == null || pack01Images.length != 4) {
			pack01Images = new Image[4];
			pack01Images[0] = loadImage("/ui/pack01.png");

			pack01Images[1] = Image.createImage(pack01Images[0], 0, 0,
					pack01Images[0].getWidth(), pack01Images[0].getHeight(),
					Sprite.TRANS_MIRROR);

			pack01Images[2] = Image.createImage(pack01Images[0], 0, 0,
					pack01Images[0].getWidth(), pack01Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT180);

			pack01Images[3] = Image.createImage(pack01Images[0], 0, 0,
					pack01Images[0].getWidth(), pack01Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT90);

		}
		graphics.setColor(0, 0, 0);
		// drawRect paints width+1 pixels, so width-1 covers exactly bounds.width. Each inner ring
		// starts one pixel further in and is two pixels narrower. For width 20, ring 0 spans
		// x..x+19 and ring 1 spans x+1..x+18.
		graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		graphics.setColor(155, 147, 132);
		graphics
				.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
		graphics.setColor(104, 86, 54);
		graphics
				.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
		graphics.setColor(0, 0, 0);
		graphics
				.drawRect(bounds.x + 3, bounds.y + 3, bounds.width - 7, bounds.height - 7);
		// Each corner is anchored by the edges it touches, so it sits flush with the outer ring
		// whatever its size. The corners are drawn after the rings so they cover them.
		graphics.drawImage(pack01Images[0], bounds.x, bounds.y,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(pack01Images[1], bounds.x + bounds.width, bounds.y,
				Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(pack01Images[2], bounds.x, bounds.y + bounds.height,
				Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(pack01Images[3], bounds.x + bounds.width, bounds.y
				+ bounds.height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Builds its corners the same way as drawPack01Frame but draws three rings and then fills the
	 * interior. The ring at offset 2 covers x+2..x+w-3, and the fill from x+3 with width w-6
	 * covers x+3..x+w-4, just inside that ring.
	 */
	public static void drawPack03Frame(Graphics graphics, Rect bounds) {
		if (pack03Images == null || pack03Images.length != 4) {
			pack03Images = new Image[4];
			pack03Images[0] = loadImage("/ui/pack03.png");

			pack03Images[1] = Image.createImage(pack03Images[0], 0, 0,
					pack03Images[0].getWidth(), pack03Images[0].getHeight(),
					Sprite.TRANS_MIRROR);

			pack03Images[2] = Image.createImage(pack03Images[0], 0, 0,
					pack03Images[0].getWidth(), pack03Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT180);

			pack03Images[3] = Image.createImage(pack03Images[0], 0, 0,
					pack03Images[0].getWidth(), pack03Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT90);

		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		graphics.setColor(107, 100, 92);
		graphics
				.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
		graphics.setColor(0, 0, 0);
		graphics
				.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
		graphics.setColor(51, 43, 34);
		graphics.fillRect(bounds.x + 3, bounds.y + 3, bounds.width - 6,
				bounds.height - 6);
		graphics.drawImage(pack03Images[0], bounds.x, bounds.y,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(pack03Images[1], bounds.x + bounds.width, bounds.y,
				Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(pack03Images[2], bounds.x, bounds.y + bounds.height,
				Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(pack03Images[3], bounds.x + bounds.width, bounds.y
				+ bounds.height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws exactly like drawPack02Frame (same ring and fill colours) but uses the pack04 corner
	 * image.
	 */
	public static void drawPack04Frame(Graphics graphics, Rect bounds) {
		if (pack04Images == null || pack04Images.length != 4) {
			pack04Images = new Image[4];
			pack04Images[0] = loadImage("/ui/pack04.png");

			pack04Images[1] = Image.createImage(pack04Images[0], 0, 0,
					pack04Images[0].getWidth(), pack04Images[0].getHeight(),
					Sprite.TRANS_MIRROR);

			pack04Images[2] = Image.createImage(pack04Images[0], 0, 0,
					pack04Images[0].getWidth(), pack04Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT180);

			pack04Images[3] = Image.createImage(pack04Images[0], 0, 0,
					pack04Images[0].getWidth(), pack04Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT90);

		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		graphics.setColor(107, 100, 92);
		graphics
				.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
		graphics.setColor(0, 0, 0);
		graphics
				.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
		graphics.setColor(61, 55, 42);
		graphics.fillRect(bounds.x + 3, bounds.y + 3, bounds.width - 6,
				bounds.height - 6);
		graphics.drawImage(pack04Images[0], bounds.x, bounds.y,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(pack04Images[1], bounds.x + bounds.width, bounds.y,
				Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(pack04Images[2], bounds.x, bounds.y + bounds.height,
				Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(pack04Images[3], bounds.x + bounds.width, bounds.y
				+ bounds.height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Three rings and a filled interior with the same colours as drawPack04Frame. Only the corner
	 * image differs.
	 */
	public static void drawPack02Frame(Graphics graphics, Rect bounds) {
		if (pack02Images == null || pack02Images.length != 4) {
			pack02Images = new Image[4];
			pack02Images[0] = loadImage("/ui/pack02.png");

			pack02Images[1] = Image.createImage(pack02Images[0], 0, 0,
					pack02Images[0].getWidth(), pack02Images[0].getHeight(),
					Sprite.TRANS_MIRROR);

			pack02Images[2] = Image.createImage(pack02Images[0], 0, 0,
					pack02Images[0].getWidth(), pack02Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT180);

			pack02Images[3] = Image.createImage(pack02Images[0], 0, 0,
					pack02Images[0].getWidth(), pack02Images[0].getHeight(),
					Sprite.TRANS_MIRROR_ROT90);

		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
		graphics.setColor(107, 100, 92);
		graphics
				.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
		graphics.setColor(0, 0, 0);
		graphics
				.drawRect(bounds.x + 2, bounds.y + 2, bounds.width - 5, bounds.height - 5);
		graphics.setColor(61, 55, 42);
		graphics.fillRect(bounds.x + 3, bounds.y + 3, bounds.width - 6,
				bounds.height - 6);
		graphics.drawImage(pack02Images[0], bounds.x, bounds.y,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(pack02Images[1], bounds.x + bounds.width, bounds.y,
				Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(pack02Images[2], bounds.x, bounds.y + bounds.height,
				Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(pack02Images[3], bounds.x + bounds.width, bounds.y
				+ bounds.height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * amount is not read. The result is always one slot longer, with the old entries copied in and
	 * the new last slot null.
	 */
	private static String[] growArray(String[] oldArray, int amount) {
		String[] newLines = new String[oldArray.length + 1];
		System.arraycopy(oldArray, 0, newLines, 0, oldArray.length);
		return newLines;
	}

	/**
	 * Walks the text one character at a time while tracking the pending line and its pixel width.
	 * At each position it first checks whether the next three characters form a dialog icon code.
	 * Otherwise it adds one glyph and either ends the line on CR or LF, moves the glyph to a new
	 * line when the width passes maxWidth, or stores the line at the last character. Example with
	 * maxWidth 10 and 4-pixel glyphs on "abcd": a=4, b=8, c=12 > 10, so "ab" is stored and "c"
	 * starts a new line at 4. Then d=8 is the last character, which gives ["ab","cd"].
	 */
	public static String[] splitLinesByWidth(String text, Font font, int maxWidth) {
		if (text == null) {
			return null;
		}
		String[] lines = new String[1];
		int lineWidth = 0;
		StringBuffer lineBuffer = new StringBuffer();
		for (int i = 0; i < text.length(); ++i) {
			boolean isSpecialIcon = false;
			// Guarantees that i+2 is a valid index before the three characters are read.
			if (i < text.length() - 2) {
				String threeChars = new StringBuffer().append(text.charAt(i))
						.append(text.charAt(i + 1)).append(text.charAt(i + 2)).toString();
				for (int idx = 0; idx < GameConfig.dialogTexts.length; ++idx) {
					if (threeChars.equals(GameConfig.dialogTexts[idx])) {
						isSpecialIcon = true;
						lineBuffer.append(threeChars);
						// The icon's width is added without any check against maxWidth. Only the
						// glyph branch can wrap a line.
						lineWidth += GameConfig.uiImages[idx].getWidth();
						// Together with the loop's ++i this takes the whole three-character code
						// onto the line, where the list draws its icon, and the icon's image width
						// is counted instead of glyph widths.
						i += 2;
						// If the icon code ends the text, the loop ends after this break, so the
						// line has to be stored here.
						if (i == text.length() - 1) {
							lines[lines.length - 1] = lineBuffer.toString();
						}
						break;
					}
				}
			}
			// an icon code just taken adds no glyph this round
			if (!isSpecialIcon) {
				char glyph = text.charAt(i);
				lineBuffer.append(glyph);
				lineWidth += font.charWidth(glyph);
				if (glyph == '\n' || glyph == '\r') {
					// The line-break character itself is removed before the line is stored.
					lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					lines[lines.length - 1] = lineBuffer.toString();
					// A break at the very end returns at once, so no empty trailing line is added.
					if (i != text.length() - 1) {
						lines = growArray(lines, 1);
						lineBuffer.setLength(0);
						lineWidth = 0;
					} else {
						return lines;
					}
				} else if (lineWidth > maxWidth) {
					// The glyph that overflowed is taken off this line and becomes the first glyph
					// of the next one, which therefore starts at that glyph's width.
					lineBuffer.deleteCharAt(lineBuffer.length() - 1);
					lines[lines.length - 1] = lineBuffer.toString();
					lines = growArray(lines, 1);
					lineBuffer.setLength(0);
					lineBuffer.append(glyph);
					lineWidth = font.charWidth(glyph);
					if (i == text.length() - 1) {
						lines[lines.length - 1] = lineBuffer.toString();
						return lines;
					}
				} else if (i == text.length() - 1) {
					lines[lines.length - 1] = lineBuffer.toString();
					return lines;
				}
			}
		}
		// Reached for empty text, which leaves the single slot null, or when the text ends with an
		// icon code that was already stored.
		return lines;
	}

	// Splits the text into lines of roughly equal width, none wider than maxWidth.
	public static Vector splitEvenLines(String text, Font font, int maxWidth) {
		Vector lines = new Vector();
		StringBuffer lineBuffer = new StringBuffer();
		// Total width of every character except '\n' (char 10). A null text fails on length().
		int totalWidth = 0;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch != 10) {
				totalWidth += font.charWidth(ch);
			}
		}
		// Divides by 1, 2, 3 and so on until the quotient fits. The divisor is incremented after
		// the division, so the first pass divides by 1. Example: total 250 and maxWidth 100 gives
		// 250, then 125, then 83. Text that already fits is never divided.
		int divisor = 1;
		int innerWidth = totalWidth;
		while (innerWidth > maxWidth) {
			innerWidth = totalWidth / divisor;
			++divisor;
		}
		totalWidth = innerWidth;

		// Second pass: a line closes as soon as its width reaches the target. The character that
		// reaches it stays on that line, so a line can pass the target by less than one
		// character's width.
		int currentWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\n') {
				lineBuffer.append(c);
				currentWidth = currentWidth + font.charWidth(c);
			}
			if (currentWidth >= totalWidth || c == '\n') {
				char[] c2 = lineBuffer.toString().toCharArray();
				// Elements are char arrays rather than Strings, so callers have to cast.
				lines.addElement(c2);
				lineBuffer.setLength(0);
				currentWidth = 0;

			}
			// The last character always adds whatever is left in the buffer. That is empty if a
			// line just closed, and the check below drops that empty entry. Empty lines from
			// consecutive newlines in the middle are kept.
			if (i == text.length() - 1) {
				char[] c2 = lineBuffer.toString().toCharArray();
				lines.addElement(c2);
			}
		}
		if (lines.size() > 0) {
			char[] c2 = (char[]) lines.lastElement();
			if (c2.length <= 0) {
				lines.removeElementAt(lines.size() - 1);
			}
		}
		return lines;
	}

	/**
	 * Same loop as the second pass of splitEvenLines, but the limit is maxWidth itself and there
	 * is no balancing. Lines break between any two characters, not at words. With maxWidth 20 and
	 * 6-pixel glyphs, the widths go 6, 12, 18, 24, so each line holds four characters and is 24
	 * pixels wide.
	 */
	public static Vector wrapCharLines(String text, Font font, int maxWidth) {
		Vector vector = new Vector();
		StringBuffer lineBuffer = new StringBuffer();
		int currentWidth = 0;
		for (int i = 0; i < text.length(); ++i) {
			char ch = text.charAt(i);
			if (ch != 10) {
				lineBuffer.append(ch);
				currentWidth += font.charWidth(ch);
			}
			if (currentWidth >= maxWidth || ch == '\n') {
				vector.addElement(lineBuffer.toString().toCharArray());
				lineBuffer.setLength(0);
				currentWidth = 0;
			}
			if (i == text.length() - 1) {
				vector.addElement(lineBuffer.toString().toCharArray());
			}
		}
		if (vector.size() > 0
				&& ((char[]) vector.lastElement()).length <= 0) {
			vector.removeElementAt(vector.size() - 1);
		}
		return vector;
	}

	/**
	 * Counts matches that do not overlap, scanning left to right and skipping past each match.
	 * "aaaa" with pattern "aa" gives 2. Null or empty text gives 0.
	 */
	public static int countOccurrences(String text, String pattern) {
		if (text == null || text.length() == 0) {
			return 0;
		}
		int count = 0;
		String remaining = text;
		while (remaining.indexOf(pattern) != -1) {
			remaining = remaining.substring(remaining.indexOf(pattern)
					+ pattern.length());
			++count;
		}
		return count;
	}

	/**
	 * Fills the rectangle and draws an outline whose corners are cut by 2-pixel diagonals. setClip
	 * replaces the caller's clip rather than intersecting with it, so the original clip is saved
	 * first and restored at the end.
	 */
	public static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		graphics.setColor(86, 80, 77);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(125, 108, 110);
		// The straight edges start and stop 2 pixels short of each corner, and the four diagonal
		// lines below join their ends.
		graphics.drawLine(x + 2, y, x + 2 + w - 4, y);
		graphics.drawLine(x + 2, y + h, x + 2 + w - 4, y + h);
		graphics.drawLine(x, y + 2, x, y + 2 + h - 4);
		graphics.drawLine(x + w, y + 2, x + w, y + 2 + h - 4);
		graphics.drawLine(x, y + 2, x + 2, y);
		graphics.drawLine(x + 2 + w - 4, y, x + w, y + 2);
		graphics.drawLine(x + w, y + 2 + h - 4, x + 2 + w - 4, y + h);
		graphics.drawLine(x + 2, y + h, x, y + 2 + h - 4);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Tiles the image from the top-left corner using w/width+1 columns and h/height+1 rows, so a
	 * partly covered last tile is still drawn and the clip trims it. For example, w=50 with
	 * 16-pixel tiles gives 4 columns covering 64 pixels. When w is an exact multiple, the extra
	 * column falls wholly outside the clip.
	 */
	public static void drawTiledPanel(Graphics graphics, int x, int y, int w,
			int h) {
		if (tenImage == null) {
			tenImage = loadCachedImage("/ui/10.png");
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		int colIdx = 0;
		while (colIdx < w / tenImage.getWidth() + 1) {
			int rowIdx = 0;
			while (rowIdx < h / tenImage.getHeight() + 1) {
				graphics.drawImage(tenImage,
						x + colIdx * tenImage.getWidth(), y + rowIdx
								* tenImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				++rowIdx;
			}
			++colIdx;
		}
		graphics.setColor(125, 108, 110);
		graphics.drawLine(x + 2, y, x + 2 + w - 4, y);
		graphics.drawLine(x + 2, y + h, x + 2 + w - 4, y + h);
		graphics.drawLine(x, y + 2, x, y + 2 + h - 4);
		graphics.drawLine(x + w, y + 2, x + w, y + 2 + h - 4);
		graphics.drawLine(x, y + 2, x + 2, y);
		graphics.drawLine(x + 2 + w - 4, y, x + w, y + 2);
		graphics.drawLine(x + w, y + 2 + h - 4, x + 2 + w - 4, y + h);
		graphics.drawLine(x + 2, y + h, x, y + 2 + h - 4);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	public static int getPadding() {
		return 3;
	}

	/**
	 * Returns the largest stringWidth in the array, or 0 for a null or empty array.
	 */
	public static int maxStringWidth(String[] strings, Font font) {
		if (strings == null) {
			return 0;
		}
		int maxWidth = 0;
		int i = 0;
		while (i < strings.length) {
			if (font.stringWidth(strings[i]) > maxWidth) {
				maxWidth = font.stringWidth(strings[i]);
			}
			++i;
		}
		return maxWidth;
	}

	/**
	 * Uses the same extra-column tiling as drawTiledPanel, then draws the same four rings as
	 * drawFrame, inside the clip.
	 */
	public static void drawWoodPanel(Graphics graphics, int x, int y, int w,
			int h) {
		if (woodImage == null) {
			woodImage = loadCachedImage("/ui/5.png");
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		int colIdx = 0;
		while (colIdx < w / woodImage.getWidth() + 1) {
			int rowIdx = 0;
			while (rowIdx < h / woodImage.getHeight() + 1) {
				graphics.drawImage(woodImage,
						x + colIdx * woodImage.getWidth(), y + rowIdx
								* woodImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				++rowIdx;
			}
			++colIdx;
		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(122, 103, 73);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(140, 132, 113);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Same tiling, but only three rings, with one light ring between two black ones.
	 */
	public static void drawStonePanel(Graphics graphics, int x, int y, int w,
			int h) {
		if (stoneImage == null) {
			stoneImage = loadCachedImage("/ui/32.png");
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		int colIdx = 0;
		while (colIdx < w / stoneImage.getWidth() + 1) {
			int rowIdx = 0;
			while (rowIdx < h / stoneImage.getHeight() + 1) {
				graphics.drawImage(stoneImage,
						x + colIdx * stoneImage.getWidth(), y + rowIdx
								* stoneImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				++rowIdx;
			}
			++colIdx;
		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(140, 132, 113);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Same tiling and the same four ring colours as drawWoodPanel, using back.png.
	 */
	public static void drawBackPanel(Graphics graphics, int x, int y, int w,
			int h) {
		if (backImage == null) {
			backImage = loadCachedImage("/ui/back.png");
		}
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipWidth = graphics.getClipWidth();
		int oldClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		int colIdx = 0;
		while (colIdx < w / backImage.getWidth() + 1) {
			int rowIdx = 0;
			while (rowIdx < h / backImage.getHeight() + 1) {
				graphics.drawImage(backImage,
						x + colIdx * backImage.getWidth(), y + rowIdx
								* backImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
				++rowIdx;
			}
			++colIdx;
		}
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(122, 103, 73);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(140, 132, 113);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
		graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	/**
	 * Only the four rings: no clipping, no fill and no image. The colours match the wood and back
	 * panels.
	 */
	public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.setColor(122, 103, 73);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(140, 132, 113);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(0, 0, 0);
		graphics.drawRect(x + 3, y + 3, w - 7, h - 7);
	}

	/**
	 * Uses a ceiling division, so no column or row is drawn wholly outside the area: w=50 with
	 * 16-pixel tiles gives 4 columns and w=48 gives 3. Tiles are drawn from the last column and
	 * row backwards. Tiles do not overlap, so the order does not change the result.
	 */
	public static void drawTiledGt(Graphics graphics, int x, int y, int w, int h) {
		if (gtImage == null) {
			gtImage = loadCachedImage("/ui/gt.png");
		}

		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		if (w % gtImage.getWidth() > 0) {
			tileColumns = w / gtImage.getWidth() + 1;
		} else {
			tileColumns = w / gtImage.getWidth();
		}
		if (h % gtImage.getHeight() > 0) {
			tileRows = h / gtImage.getHeight() + 1;
		} else {
			tileRows = h / gtImage.getHeight();
		}
		int colIdx = tileColumns;
		while (--colIdx >= 0) {
			int rowIdx = tileRows;
			while (--rowIdx >= 0) {
				graphics.drawImage(gtImage,
						x + colIdx * gtImage.getWidth(), y + rowIdx
								* gtImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
			}
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

	}

	/**
	 * Same ceiling-division tiling as drawTiledGt, using back.png. It saves the clip in the same
	 * static fields.
	 */
	public static void drawTiledBack(Graphics graphics, int x, int y, int w, int h) {
		if (backImage == null) {
			backImage = loadCachedImage("/ui/back.png");
		}

		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		graphics.setClip(x, y, w, h);
		if (w % backImage.getWidth() > 0) {
			tileColumns = w / backImage.getWidth() + 1;
		} else {
			tileColumns = w / backImage.getWidth();
		}
		if (h % backImage.getHeight() > 0) {
			tileRows = h / backImage.getHeight() + 1;
		} else {
			tileRows = h / backImage.getHeight();
		}
		int colIdx = tileColumns;
		while (--colIdx >= 0) {
			int rowIdx = tileRows;
			while (--rowIdx >= 0) {
				graphics.drawImage(backImage,
						x + colIdx * backImage.getWidth(), y + rowIdx
								* backImage.getHeight(), Graphics.TOP
								| Graphics.LEFT);
			}
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

	}

	/**
	 * On the first call it loads four frames from /ui/37.png through /ui/40.png. Each call picks a
	 * frame from the shared counter and then advances it, so the speed of the animation depends on
	 * how often this is called.
	 */
	public static void drawAnimatedIcon(Graphics graphics, int x, int y) {
		if (animatedImages == null) {
			animatedImages = new Image[4];
			for (int idx = 0; idx < animatedImages.length; ++idx) {
				animatedImages[idx] = loadCachedImage(
								new StringBuffer()
										.append("/ui/").append(idx + 37)
										.append(".png").toString());
			}
		}
		// frames 1-3 show only in the last three ticks of each 14-tick cycle
		if (animationCounter % 14 == 11) {
			animationFrame = 1;
		} else if (animationCounter % 14 == 12) {
			animationFrame = 2;
		} else if (animationCounter % 14 == 13) {
			animationFrame = 3;
		} else {
			animationFrame = 0;
		}
		++animationCounter;
		// The frame's right edge lands 2 pixels left of x. With a 12-pixel frame and x=100, it
		// covers 86..97.
		graphics.drawImage(animatedImages[animationFrame], x
				- animatedImages[animationFrame].getWidth() - 2, y,
				Graphics.TOP | Graphics.LEFT);
	}
}
