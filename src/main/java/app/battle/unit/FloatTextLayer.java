/*
 * Keeps up to two scrolling text windows, one in slot 1 and one in slot 3, each a FloatTextLine;
 * slot 2 and any other slot number are accepted but do nothing. addLine must create a window for a
 * slot before setScrollStep, addText or paint have any effect on it. update, called once per tick,
 * ages both windows together, while paint draws a single slot so the caller chooses where in its
 * drawing order each window appears. The font is read from the host once, at construction.
 */
package app.battle.unit;

import app.Ticker;
import core.ui.Host;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FloatTextLayer extends Ticker {
    private FloatTextLine topLine;
    private FloatTextLine bottomLine;
    private Font font;

    public FloatTextLayer(Host host) {
        super(host);
        this.font = host.getFont();
    }

    /**
     * Builds a shadowed window whose bounds start at x 0, with anchorY as the baseline of its
     * newest line and maxWidth as the wrap width; the window grows upward from there. Calling it
     * again for a slot replaces that slot's window, and its text is lost.
     */
    public final void addLine(int lineIndex, int anchorY, int maxWidth, int maxHeight, int maxLines, boolean noScroll, int slot, int align) {
        FloatTextLine line = new FloatTextLine(this, maxLines, true, align);
        // The height of 0 is only a start value: paint overwrites bounds.height with its running
        // baseline on every draw.
        line.bounds.set(0, anchorY, maxWidth, 0);
        switch (slot) {
            case 1:
                this.topLine = line;
                return;
            case 2:
            default:
                break;
            case 3:
                this.bottomLine = line;
        }

    }

    /**
     * step is compared with the sum of host.getSpeed() values added on each update, so with a
     * speed of 100 a step of 300 drops one line every third update; a step of 0 or less drops one
     * on every update.
     */
    public final void setScrollStep(int step, int slot) {
        switch (slot) {
            case 1:
                if (this.topLine != null) {
                    (this.topLine).interval = step;
                    return;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.bottomLine != null) {
                    (this.bottomLine).interval = step;
                }
            default:
        }

    }

    public final void update() {
        if (this.topLine != null) {
            (this.topLine).update();
        }

        if (this.bottomLine != null) {
            (this.bottomLine).update();
        }

    }

    public final void addText(String text, int color, int slot) {
        switch (slot) {
            case 1:
                if (this.topLine != null) {
                    this.topLine.addText(text, color);
                    return;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.bottomLine != null) {
                    this.bottomLine.addText(text, color);
                }
            default:
        }

    }

    public final void paint(Graphics g, int slot) {
        switch (slot) {
            case 1:
                if (this.topLine != null) {
                    (this.topLine).paint(g);
                    return;
                }
                break;
            case 2:
                break;
            case 3:
                if (this.bottomLine != null) {
                    (this.bottomLine).paint(g);
                }
            default:
        }

    }

    /**
     * Gives FloatTextLine the font this layer captured, which it uses to measure each string when
     * centring or right-aligning it.
     */
    static Font getFont(FloatTextLayer layer) {
        return layer.font;
    }
}
