/*
 * Draws and measures text cut from one strip image: glyphChars[i] is the glyph that starts at
 * column glyphX[i] and ends where the next one starts or, for the last glyph, at the image's right
 * edge. drawChar clips to one such cell and draws the shifted strip, while drawString and
 * measureWidth add up the cell widths.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private char[] glyphChars;
    private int[] glyphX;
    private Image glyphImage;
    private int spaceWidth_unused = 0;
    private int spaceWidth = 4;

    public BitmapFont(Image glyphImage, char[] glyphChars, int[] glyphX) {
        this.glyphImage = glyphImage;
        this.glyphChars = glyphChars;
        this.glyphX = glyphX;
    }

    /**
     * Sums the cell widths of the characters found in glyphChars. Any other character adds
     * nothing, and so does a space unless it is listed. Example: offsets {0,6,13} on a 20-wide
     * image give widths 6, 7 and 7.
     */
    public int measureWidth(String paramString) {
        int k = 0;
        for (int m = 0; m < paramString.length(); m++) {
            int i;
            if ((i = indexOf(paramString.charAt(m))) < 0) {
                continue;
            }
            if (i == this.glyphChars.length - 1) {
                k += this.glyphImage.getWidth() - this.glyphX[i];
            } else {
                k += this.glyphX[(i + 1)] - this.glyphX[i];
            }
        }
        return k;
    }

    public int getHeight() {
        return this.glyphImage.getHeight();
    }

    public int drawString(String sourceString, Graphics paramGraphics, int x, int y) {
        if (sourceString == null) {
            return 0;
        }
        int k = 0;
        // A blank string draws nothing and reports spaceWidth per character, e.g. three spaces
        // give 12.
        if (sourceString.trim().equals("")) {
            return sourceString.length() * this.spaceWidth;
        }
        for (int m = 0; m < sourceString.length(); m++) {
            k += drawChar(sourceString.charAt(m), paramGraphics, x + k, y);
        }
        return k;
    }

    public int drawChar(char paramChar, Graphics paramGraphics, int x, int y) {
        if (paramChar == ' ') {
            return this.spaceWidth;
        }
        // The caller's clip is saved so it can be put back after the one-glyph clip below.
        int i = paramGraphics.getClipX();
        int j = paramGraphics.getClipY();
        int k = paramGraphics.getClipWidth();
        int m = paramGraphics.getClipHeight();
        int n;
        if ((n = indexOf(paramChar)) == -1) {
            return 0;
        }
        int i1;
        if (n == this.glyphX.length - 1) {
            i1 = this.glyphImage.getWidth() - this.glyphX[n];
        } else {
            i1 = this.glyphX[(n + 1)] - this.glyphX[n];
        }
        paramGraphics.setClip(x, y, i1, this.glyphImage.getHeight());
        // Anchor 20 is TOP|LEFT. Shifting the strip left by glyphX[n] puts glyph n at x, inside
        // the clip.
        paramGraphics.drawImage(this.glyphImage, x - this.glyphX[n], y, 20);
        paramGraphics.setClip(i, j, k, m);
        return i1;
    }

    private int indexOf(char c) {
        for (int j = 0; j < this.glyphChars.length; j++) {
            if (this.glyphChars[j] == c) {
                return j;
            }
        }
        return -1;
    }
}
