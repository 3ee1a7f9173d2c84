package game.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.Rect;
import core.ui.Host;

/**
 * Three-column rectangular grid that maps touches and D-pad movement to item labels.
 *
 * <p>The grid is created from a label array and builds one rectangle per label. `#` and
 * digits also map directly to keyboard shortcuts, while directional methods move within the
 * three-column row-major order.</p>
 */
public final class KeyGrid {
    private Host host = null;

    private Font font;

    private String[] strs = null;

    private Rect[] rs = null;

    private Image[] images = null;

    private int s = 0;

    /**
     * Gap in pixels between neighbouring cells.
     */
    private int hs = 3;

    /**
     * Horizontal padding on each side of the widest label.
     */
    private int hb = 5;

    /**
     * Vertical padding above and below the text.
     */
    private int vb = 3;

    /**
     * Shortcut character per cell, or '\0' for empty labels.
     */
    private char[] keys = null;

    /** Creates a grid for the supplied labels using the standard three-column layout. */
    public KeyGrid(Host screenManager, String[] strs) {
        this.host = screenManager;
        this.strs = strs;
        init();
    }

    /**
     * Loads cursor images, measures every label, sizes cells so the widest label fits all
     * columns, and centers the grid.
     */
    private void init() {
        font = host.getFont();

        images = new Image[4];
        images[0] = UiRenderer.loadCachedImage("/ui/cross.png");
        // Rotated copies let one corner image mark all four corners of the selected cell.
        images[1] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT90);
        images[2] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT180);
        images[3] = Image.createImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), Sprite.TRANS_ROT270);

        // Images load even without labels. rs then stays null, and paint and selectAt return
        // early.
        if (strs == null || strs.length == 0) {
            return;
        }
        rs = new Rect[strs.length];
        int mw = 0;
        for (int i = 0; i < strs.length; i++) {
            if (font.stringWidth(strs[i]) > mw) {
                mw = font.stringWidth(strs[i]);
            }
        }
        // Rows round up. For example, 10 labels need 4 rows.
        int rows = strs.length / 3;
        if (strs.length % 3 != 0) {
            rows += 1;
        }
        // Centres 3 cells of mw + 2 * hb plus 2 gaps. For example, a 240-px screen with mw 40
        // gives 3 * 50 + 6 = 156 px, so sx = 42.
        int sx = (host.getWidth() - 3 * ((hb << 1) + mw) - 2 * hs) / 2;
        int sy = (host.getHeight() - (rows * (font.getHeight() + (vb << 1))) - (rows - 1) * hs) / 2;
        for (int i = 0; i < rs.length; i++) {
            rs[i] = new Rect();
            // Cells are laid out row-major, 3 per row.
            rs[i].x = sx + ((i % 3) * (hs + mw + (hb << 1)));
            rs[i].y = sy + ((i / 3) * (hs + font.getHeight() + (vb << 1)));
            rs[i].width = (hb << 1) + mw;
            rs[i].height = (vb << 1) + font.getHeight();
        }

        keys = new char[strs.length];
        for (int i = 0; i < strs.length; i++) {
            if (strs[i] != null && strs[i].length() != 0) {
                char c = strs[i].charAt(0);
                if (c == '#') {
                    keys[i] = '#';
                }
                // This test holds for every char, so each non-empty label's first character
                // becomes its shortcut.
                if (c > '/' || c < ':') {
                    keys[i] = c;
                }
            }
        }
    }

    /** Returns the matching cell index for a shortcut such as a digit or `#`, or `-1` when absent. */
    private int indexOfKey(char key) {
        if (keys == null || keys.length == 0) {
            return -1;
        }
        for (int i = 0; i < keys.length; i++) {
            // When first characters repeat, the earliest cell wins.
            if (key == keys[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Selects a cell only when the requested index lies within the current label set. */
    private boolean setSelection(int s) {
        // Also rejects the -1 from indexOfKey, so handleKey returns false for absent shortcuts.
        if (s < 0 || s >= strs.length) {
            return false;
        }
        this.s = s;
        return true;
    }

    /** Returns the currently selected cell index. */
    public final int getSelection() {
        return s;
    }

    /** Selects the first cell whose rectangle contains the supplied point. */
    public final boolean selectAt(int x, int y) {
        if (rs == null || rs.length == 0) {
            return false;
        }
        for (int i = 0; i < rs.length; i++) {
            if (rs[i].contains(x, y)) {
                setSelection(i);
                return true;
            }
        }
        return false;
    }

    /** Moves one row upward in the fixed three-column matrix. */
    public final void moveUp() {
        // The top row (indices 0 to 2) stays put.
        if (s > 2) {
            s -= 3;
        }
        // Keys are cleared whether or not the selection moved.
        host.clearKeys();
    }

    /** Moves one row downward when a cell below exists. */
    public final void moveDown() {
        if (s + 3 < strs.length) {
            s += 3;
        }
        host.clearKeys();
    }

    /** Moves one column left without crossing an existing row boundary. */
    public final void moveLeft() {
        if (s % 3 != 0) {
            s -= 1;
        }
        host.clearKeys();
    }

    /** Moves one column right without crossing the grid edge or the label count. */
    public final void moveRight() {
        if (s % 3 != 2 && s + 1 < strs.length) {
            s += 1;
        }
        host.clearKeys();
    }

    /**
     * Selects a label from a keyboard shortcut currently pressed on the host.
     *
     * @param host host whose pressed keys are checked
     */
    public final boolean handleKey(Host host) {
        // Checks stop at the first key down, so only one shortcut is handled per call.
        if (host.isKeyDown(1)) {
            return setSelection(indexOfKey('1'));
        }
        if (host.isKeyDown(2)) {
            return setSelection(indexOfKey('2'));
        }
        if (host.isKeyDown(3)) {
            return setSelection(indexOfKey('3'));
        }
        if (host.isKeyDown(4)) {
            return setSelection(indexOfKey('4'));
        }
        if (host.isKeyDown(5)) {
            return setSelection(indexOfKey('5'));
        }
        if (host.isKeyDown(6)) {
            return setSelection(indexOfKey('6'));
        }
        if (host.isKeyDown(7)) {
            return setSelection(indexOfKey('7'));
        }
        if (host.isKeyDown(8)) {
            return setSelection(indexOfKey('8'));
        }
        if (host.isKeyDown(9)) {
            return setSelection(indexOfKey('9'));
        }
        if (host.isKeyDown(0)) {
            return setSelection(indexOfKey('0'));
        }
        if (host.isKeyDown(11)) {
            return setSelection(indexOfKey('#'));
        }

        return false;
    }

    /** Draws cell backgrounds, centered labels, and rotated cursor corners around the selection. */
    public final void paint(Graphics g) {
        g.setFont(font);
        // The clip is reset to the full screen before cells are drawn.
        g.setClip(0, 0, host.getWidth(), host.getHeight());
        if (rs == null || rs.length == 0) {
            return;
        }

        for (int i = 0; i < rs.length; i++) {
            UiRenderer.drawStonePanel(g, rs[i].x, rs[i].y, rs[i].width, rs[i].height);

            if (s == i) {
                g.setColor(0xffffff);
            } else {
                g.setColor(199, 169, 124);
            }

            g.drawString(strs[i], rs[i].x + ((rs[i].width - font.stringWidth(strs[i])) / 2), rs[i].y + vb, Graphics.TOP | Graphics.LEFT);
        }
        // draw cursor
        g.drawImage(images[0], rs[s].x, rs[s].y, Graphics.TOP | Graphics.LEFT);
        // Each corner image is anchored at its own corner, so it sits inside the cell.
        g.drawImage(images[1], rs[s].x + rs[s].width, rs[s].y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[2], rs[s].x + rs[s].width, rs[s].y + rs[s].height, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(images[3], rs[s].x, rs[s].y + rs[s].height, Graphics.BOTTOM | Graphics.LEFT);
    }
}
