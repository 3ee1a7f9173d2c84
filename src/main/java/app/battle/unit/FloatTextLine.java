/*
 * Holds a fixed number of wrapped text lines, each with its own colour, in arrays ordered from
 * oldest at index 0 to newest at the end. addText wraps new text to the window width and shifts it
 * in at the end, pushing the oldest lines out. update removes the oldest remaining line each time
 * the interval passes, and paint draws the newest line at bounds.y and each older one a line
 * spacing higher. The owning FloatTextLayer supplies the host (for speed and the wrapping font)
 * and the measuring font.
 */
package app.battle.unit;

import app.Rect;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;

final class FloatTextLine {
    /**
     * x and y place the newest line's baseline and width is both the wrap width and the alignment
     * width; height serves only as paint's running baseline.
     */
    Rect bounds;
    private int align;
    /**
     * Elapsed-time threshold for dropping a line, set by FloatTextLayer.setScrollStep; it starts
     * at 0.
     */
    int interval;
    /**
     * Sum of host speeds since the last drop or the last addText.
     */
    private int elapsed;
    private boolean shadow;
    /**
     * Loop cursor for update's search for the oldest line; it keeps no value between calls.
     */
    private int scanIndex;
    private String[] texts;
    private int[] colors;
    private final FloatTextLayer owner;

    public FloatTextLine(FloatTextLayer owner, int maxLines, boolean shadow, int align) {
        this.owner = owner;
        this.bounds = null;
        this.align = 0;
        this.interval = 0;
        this.elapsed = 0;
        this.texts = null;
        this.colors = null;
        this.texts = new String[maxLines];
        this.colors = new int[maxLines];
        this.shadow = shadow;
        this.align = align;
        this.bounds = new Rect();
    }

    /**
     * A null result from the wrapper leaves the window unchanged.
     */
    public final void addText(String text, int color) {
        String[] lines;
        if ((lines = UiRenderer.splitLinesByWidth(text, this.owner.host.getFont(), this.bounds.width)) == null) {
            return;
        } else {
            // A text of more lines than the window holds keeps its last lines, as if they had
            // scrolled in one by one.
            int count = Math.min(lines.length, this.texts.length);
            // Every wrapped line of one call gets the same colour.
            int[] lineColors = new int[count];

            for (int n = count; --n >= 0; lineColors[n] = color) {
            }

            // Scroll the older lines up and append the new ones at the end.
            System.arraycopy(this.texts, count, this.texts, 0, this.texts.length - count);
            System.arraycopy(lines, lines.length - count, this.texts, this.texts.length - count, count);
            System.arraycopy(this.colors, count, this.colors, 0, this.colors.length - count);
            System.arraycopy(lineColors, 0, this.colors, this.colors.length - count, count);
            // Restarts the drop timer, so the newest text always stays a full interval before the
            // first drop.
            this.elapsed = 0;
        }
    }

    /**
     * Drops at most one line per call. Nulls only build up from index 0, because drops take the
     * first non-null entry and addText shifts entries without reordering them.
     */
    public final void update() {
        boolean expired = false;
        int delta = this.owner.host.getSpeed();
        this.elapsed += delta;
        if (this.elapsed >= this.interval) {
            expired = true;
            // elapsed is reset to zero rather than reduced by interval, so any overshoot is lost.
            // With interval 250 and speed 100, the drop comes on the third update and the next
            // count starts again from 0.
            this.elapsed = 0;
        }

        // Each time the interval passes, the oldest visible line is dropped.
        if (expired) {
            for (this.scanIndex = 0; this.scanIndex < this.texts.length; ++this.scanIndex) {
                if (this.texts[this.scanIndex] != null) {
                    this.texts[this.scanIndex] = null;
                    return;
                }
            }
        }

    }

    public final void paint(Graphics g) {
        // Starting at the newest line, empty entries are skipped without moving the baseline, so
        // the lines are drawn with no gaps.
        this.bounds.height = this.bounds.y;

        for (int n = this.texts.length; --n >= 0; ) {
            if (this.texts[n] != null) {
                if (this.shadow) {
                    // The shadow band covers the row of one line spacing that ends at the current
                    // baseline, behind the text drawn there.
                    UiRenderer.drawTiledGt(g, this.bounds.x, this.bounds.height - UiRenderer.lineSpacing, this.bounds.width, UiRenderer.lineSpacing);
                }

                g.setColor(this.colors[n]);
                switch (this.align) {
                    case 1:
                        // Anchor 36 is the MIDP BOTTOM|LEFT value, so the y coordinate is the
                        // text's baseline row. The shift applies to the difference, so a width of
                        // 100 and a string 40 wide draw at x + 30.
                        g.drawString(this.texts[n], this.bounds.x + (this.bounds.width - FloatTextLayer.getFont(this.owner).stringWidth(this.texts[n]) >> 1), this.bounds.height, 36);
                        break;
                    case 2:
                        g.drawString(this.texts[n], this.bounds.x, this.bounds.height, 36);
                        break;
                    case 3:
                        // Right alignment draws at x + width − stringWidth, so with the same
                        // numbers the text starts at x + 60.
                        g.drawString(this.texts[n], this.bounds.x + (this.bounds.width - FloatTextLayer.getFont(this.owner).stringWidth(this.texts[n])), this.bounds.height, 36);
                        break;
                    default:
                        break;
                }

                // This step sits outside the switch, so a line with an unrecognised align value is
                // not drawn but still takes up a row, together with its shadow.
                this.bounds.height -= UiRenderer.lineSpacing;
            }
        }

    }
}
