/*
 * Each drawChars entry carries the colour last set, so a test can tell which runs of a string were
 * drawn in which colour; calls that would paint pixels, set fonts or set the clip are dropped, and
 * every clip query reports 0.
 */
package game.ui;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that only notes what a widget draws: its strings, each char run with its colour, and the images. */
public class Pen extends Graphics {
  public final List<String> texts = new ArrayList<>();
  public int images;
  private int color;

  /**
   * Only the low 24 bits are kept, so any alpha byte is lost; setColor(255, 0, 0) packs to
   * 0xFF0000.
   */
  public void setColor(int rgb) { color = rgb & 0xFFFFFF; }
  public void setColor(int r, int g, int b) { setColor(r << 16 | g << 8 | b); }
  public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
  public void drawChars(char[] c, int from, int n, int x, int y, int anchor) {
    // Integer.toHexString drops leading zeros: "ab" drawn in 0xFF0000 is noted as "ab#ff0000", but
    // in 0x0000FF as "ab#ff".
    texts.add(new String(c, from, n) + "#" + Integer.toHexString(color));
  }
  public void drawImage(Image img, int x, int y, int anchor) { images++; }
  public void setFont(Font font) {}
  public void fillRect(int x, int y, int w, int h) {}
  public void drawRect(int x, int y, int w, int h) {}
  public void drawLine(int x1, int y1, int x2, int y2) {}
  public void setClip(int x, int y, int w, int h) {}
  public int getClipX() { return 0; }
  public int getClipY() { return 0; }
  public int getClipWidth() { return 0; }
  public int getClipHeight() { return 0; }
}
