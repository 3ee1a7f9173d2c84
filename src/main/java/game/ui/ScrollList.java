package game.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;

/**
 * Scrollable selectable text list with optional icons, checkmarked choices, arrows, and
 * animated selection.
 *
 * <p>Labels are wrapped to the list width with {@link UiRenderer}. Arrow widgets move the
 * selection or scroll by one visible page, while touch selection maps a point to the item
 * under it.</p>
 */
public final class ScrollList extends GameScreen {
    /** Wrapped display lines for each item after label splitting. */
    private String[][] items;
    /** Optional icon per item; when present, icons occupy the left margin of every row. */
    private Image[] icons = null;
    /** Global line index where each logical item begins. */
    private int[] itemStart;
    /** Logical item index selected by the player. */
    private int selected;
    /** Text-area rectangle; icon rendering moves the left edge inward to leave a margin. */
    private Rect rect;

    private Font font;
    /** Pixel height used to position each rendered line in the list rectangle. */
    private int itemHeight;
    /**
     * Inset in pixels between area and rect on each side.
     */
    private int margin;
    /** Maximum number of wrapped lines drawn in one page of the list. */
    private int pageHeight;
    /**
     * Global line index of the first visible wrapped line.
     */
    private int offset;
    /** Global line index currently checked during item hit testing. */
    private int index;
    /** Total wrapped lines across all items. */
    private int totalHeight;

    private Rect[] arrowRects;
    private Image[] arrowImages;
    /** Whether the scroll arrow widgets were configured and must be painted. */
    private boolean hasArrows;
    /** Whether the animated marker is drawn at the selected item row. */
    private boolean hasBorder;
    /**
     * Accumulated host speed since the last arrow toggle.
     */
    private int count;
    private int period = 200;
    /** Frame index used to toggle the two arrow images. */
    private int arrowPhase;
    private int xseed = 2;

    /**
     * Pixel offset of the selected item's first drawn row, set by paint and used for the marker
     * and outline.
     */
    private int offsetY;

    /** Whether the back panel is filled behind the list. */
    private boolean absBG;

    /**
     * Fills the selected item's rows instead of outlining them.
     */
    private boolean hasHighlight = false;

    private boolean hasCheckIcons = false;
    
    private Image checkImage = null;
    
    private Image uncheckImage = null;

    private boolean hasSelect = true;

    /**
     * Creates an empty list that expects {@link #setItems(String[])} or
     * {@link #setItemsWithIcons(String[], Image[])} before the first paint.
     */
    public ScrollList(Host screenManager, int x, int y, int width, int height) {
        super(screenManager);
        this.font = screenManager.getFont();
        // One extra pixel separates consecutive lines.
        this.itemHeight = this.font.getHeight() + 1;
        this.margin = 10;
        int x0, y0, x1, y1;
        // The 10-px inset applies only when the size is at least 20 px; otherwise rect equals the
        // area on that axis.
        if ((width - (this.margin << 1)) >= 0) {
            x0 = x + this.margin;
            x1 = width - (this.margin << 1);
        } else {
            x0 = x;
            x1 = width;
        }
        if ((height - (this.margin << 1)) >= 0) {
            y0 = y + this.margin;
            y1 = height - (this.margin << 1);
        } else {
            y0 = y;
            y1 = height;
        }
        bounds = new Rect(x, y, width, height);
        rect = new Rect(x0, y0, x1, y1);
        // Integer division drops a partial line. For example, a 120-px rect with 13-px lines holds
        // 9 lines.
        pageHeight = rect.height / this.itemHeight;
        hasBorder = true;
    }

    /**
     * Creates a framed, selectable list from labels, centered vertically on the screen; the
     * passed y is not used.
     *
     * <p>Every label receives leading spaces so check/uncheck icons can be drawn without
     * overlapping text.</p>
     */
    public ScrollList(Host screenManager, String[] strings, int x, int width, int y) {
        super(screenManager);
        this.font = screenManager.getFont();
        this.itemHeight = this.font.getHeight() + 1;
        this.margin = 10;
        // A provisional page of 4 lines until the real line count is known.
        this.pageHeight = 4;
        int x0, x1;
        if ((width - (this.margin << 1)) >= 0) {
            x0 = x + this.margin;
            x1 = width - (this.margin << 1);
        } else {
            x0 = x;
            x1 = width;
        }
        this.rect = new Rect();
        // Only the width is needed now because setItems wraps to rect.width. Position is set after
        // the height is known.
        rect.width = x1;
        for (int i = 0; i < strings.length; i++) {
            // The caller's array is modified in place. The six spaces leave room for the check
            // images drawn at rect.x + 2.
            strings[i] = "      " + strings[i];
        }
        hasCheckIcons = true;
        checkImage = UiRenderer.loadImage("/ui/in.png");
        uncheckImage = UiRenderer.loadImage("/ui/out.png");
        setItems(strings);
        if (totalHeight < pageHeight) {
        	// The page shrinks to the content so the frame has no empty rows.
        	pageHeight = totalHeight;
        	setItems(strings);
        }
        // The frame is the page lines plus 20 px. For example, 4 lines of 13 px give 72 px, and
        // the 10-px margins leave exactly the lines inside.
        int h = pageHeight * this.itemHeight + 20;
        // The y argument is overwritten here, so the list is always centred vertically.
        y = (screenManager.getHeight() - h) / 2;
        int y0, y1;
        if ((h - (this.margin << 1)) >= 0) {
            y0 = y + this.margin;
            y1 = h - (this.margin << 1);
        } else {
            y0 = y;
            y1 = h;
        }
        bounds = new Rect(x, y, width, h);
        rect = new Rect(x0, y0, x1, y1);
        hasBorder = true;
        if (totalHeight > pageHeight) {
            // Arrows are rebuilt here because their rectangles depend on area and rect, which only
            // now have their final values.
            showArrows(true);
        }
        hasHighlight = true;
    }

    /** Moves the list to a new top y-coordinate while keeping its size and x-position. */
    public final void setTop(int top) {
        // The margin check uses the page-derived height, not area.height.
        int h = pageHeight * this.itemHeight + 20;
        int y0;
        if ((h - (this.margin << 1)) >= 0) {
            y0 = top + this.margin;
        } else {
            y0 = top;
        }
        bounds = new Rect(bounds.x, top, bounds.width, bounds.height);
        rect = new Rect(rect.x, y0, rect.width, rect.height);
        // Arrow rectangles are recomputed so they follow the new top.
        if (totalHeight > pageHeight) {
            showArrows(true);
        }
    }

    /** Controls whether the framed rectangle is filled before list text is drawn. */
    public final void setBackgroundVisible(boolean visible) {
        absBG = visible;
    }

    /** Controls the animated marker drawn at the selected item row. */
    public final void setBorderVisible(boolean visible) {
        hasBorder = visible;
    }

    /** Hides the selected-row highlight when a screen wants list contents without emphasis. */
    public final void setSelectionVisible(boolean visible) {
        hasSelect = visible;
    }

    /**
     * Replaces all list entries without icons and wraps every label to the list width.
     *
     * @param strs labels to wrap; a null or empty array clears the list
     */
    public final void setItems(String[] strs) {
        icons = null;
        if (strs == null || strs.length == 0) {
            items = null;
            return;
        }

        items = new String[strs.length][];
        itemStart = new int[items.length];
        int idx = 0;
        totalHeight = 0;

        for (int i = 0; i < strs.length; i++) {
            items[i] = UiRenderer.splitLinesByWidth(strs[i], font, rect.width);
            // An item whose wrap returns null keeps itemStart 0 and adds no lines.
            if (items[i] == null) {
                continue;
            }
            itemStart[i] = idx;
            idx += items[i].length;
            totalHeight += items[i].length;
        }
        // Every replacement resets the selection and scroll to the top.
        this.selected = 0;
        offset = 0;

        // Arrows are only ever turned on here. A later, shorter list keeps them.
        if (totalHeight > pageHeight) {
            showArrows(true);
        }
    }

    /**
     * Replaces list entries and reserves a left margin matching the first valid icon width.
     *
     * <p>The caller must pass an icon array index-aligned with the labels because rendering
     * uses the logical item index as both.</p>
     */
    public final void setItemsWithIcons(String[] strs, Image[] icons) {
        if (icons == null || icons.length == 0) {
            setItems(strs);
            return;
        }
        int iw = 0;
        // The first non-null icon sets the margin for all rows. For example, a 16-px icon moves
        // rect.x by 18 and narrows it by 20. Repeated calls add further inset.
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                iw = icons[i].getWidth();
                break;
            }
        }
        rect.x += iw + 2;
        rect.width -= iw + 4;
        setItems(strs);
        this.icons = icons;
    }

    /** Returns the count of logical label entries, excluding wrapped display lines. */
    public final int getItemCount() {
        return items == null ? 0 : items.length;
    }

    /** Returns the selected logical item index. */
    public final int getSelectedIndex() {
        return selected;
    }

    /** Selects an item and scrolls only enough to keep its complete wrapped label visible. */
    public final void setSelectedIndex(int n) {
        if (n < 0 || n >= items.length) {
            return;
        }
        selected = n;
        adjustOffset();
    }

    /** Enables the two scroll arrow images above and below the list; the flag is not used. */
    public final void showArrows(boolean flag) {

        hasArrows = true;
        if (hasArrows) {
            arrowImages = new Image[2];
            arrowImages[0] = UiRenderer.loadCachedImage("/ui/a01.png");
            arrowImages[1] = UiRenderer.loadCachedImage("/ui/a02.png");
            arrowRects = new Rect[2];
            // The upper arrow is centred 3 px below the area top. The lower arrow is centred 3 px
            // below the text rect.
            arrowRects[0] = new Rect(bounds.x + ((bounds.width - arrowImages[0].getWidth()) >> 1),
                    bounds.y + 3,
                    arrowImages[0].getWidth(),
                    arrowImages[0].getHeight());
            arrowRects[1] = new Rect(bounds.x + ((bounds.width - arrowImages[1].getWidth()) >> 1),
                    rect.y + rect.height + 3,
                    arrowImages[1].getWidth(),
                    arrowImages[1].getHeight());
        }
    }

    /** Treats a pointer press on the upper arrow as a request to scroll up. */
    public final boolean clickUp(int x, int y) {
        if (hasArrows && arrowRects[0].contains(x, y)) {
            selectPrevious();
            return true;
        }
        return false;
    }

    /** Treats a pointer press on the lower arrow as a request to scroll down. */
    public final boolean clickDown(int x, int y) {
        if (hasArrows && arrowRects[1].contains(x, y)) {
            selectNext();
            return true;
        }

        return false;
    }

    /** Selects the item under a pointer coordinate inside the visible list rectangle. */
    public final boolean selectAt(int x, int y) {
        if (items != null && rect.contains(x, y)) {
            // A point exactly on a line boundary maps to that line; any other point maps to the
            // next index. For example, with 13-px lines, 20 px down gives 1 + 1 = 2 before the
            // offset is added.
            int idx = ((y - rect.y) / itemHeight);
            idx += (((y - rect.y) % itemHeight) == 0 ? 0 : 1);
            idx += offset;
            String[] s;
            for (int i = 0; i < items.length; i++) {
                s = items[i];
                index = itemStart[i];
                // The upper bound is inclusive, so the line just after an item still matches it.
                // The first item in order wins.
                if (idx >= index && idx <= index + s.length) {
                    selected = i;
                    adjustOffset();
                    return true;
                }
            }
        }
        return false;
    }

    /** Moves selection downward by one page first, then one logical item after reaching the page end. */
    public final int selectNext() {
        if (!scrollPage(false)) {
            this.selected++;
            if (this.selected >= items.length) {
                this.selected = 0;
            }
            adjustOffset();
        }
        return selected;
    }

    /** Moves selection upward by one page first, then one logical item before reaching the page start. */
    public final int selectPrevious() {
        if (!scrollPage(true)) {
            this.selected--;
            if (this.selected < 0) {
                this.selected = items.length - 1;
            }
            adjustOffset();
        }
        return selected;
    }

    /**
     * Shifts the visible window by one page when the selected item partially leaves the top
     * or bottom of the list.
     */
    private boolean scrollPage(boolean dec) {
        // Line range [off, end) of the selected item.
        int off = itemStart[selected];
        int end = off + items[selected].length;

        if (dec) {
            if (off < this.offset) {
                this.offset -= pageHeight;
                // Paging up never goes above the first line.
                this.offset = this.offset < 0 ? 0 : this.offset;
                return true;
            }
        } else if ((end - this.offset) > pageHeight) {
            this.offset += pageHeight;
            // Paging that would start at or beyond the item's end is undone. For example, with a
            // 4-line page and an item on lines 2 to 6 (end 7), the offset goes from 0 to 4 and is
            // kept. On the next call 7 - 4 is not above 4, so the selection moves instead.
            this.offset = this.offset >= end
                    ? (this.offset - pageHeight)
                    : this.offset;
            return true;
        }
        return false;
    }

    /** Clamps the line offset so the selected logical item fits fully inside the visible page. */
    private void adjustOffset() {
        int top = itemStart[selected];
        int end = top + items[selected].length;
        int bottom = offset + pageHeight;
        // An item taller than the page ends up showing its last pageHeight lines.
        if (top < offset) {
            offset = top;
            return;
        }
        if (end > bottom) {
            offset = end - pageHeight;
        }
    }

    /**
     * Renders inline icon tokens in a list line.
     *
     * <p>Each matching token is drawn as an image at the current cursor position and the text
     * around it is drawn with ordinary string painting.</p>
     */
    private void drawRichText(Graphics g, String str, int x, int y) {
        String s0, s1;
        int idx;
        boolean over = false;
        for (int i = 0; i < GameConfig.dialogTexts.length; i++) {
            // The first token found draws the prefix, then the icon, then the suffix starting after
            // the icon's width; prefix and suffix are drawn the same way for the other tokens.
            if ((idx = str.indexOf(GameConfig.dialogTexts[i])) != -1) {
                s0 = str.substring(0, idx);
                s1 = str.substring(idx + GameConfig.dialogTexts[i].length());
                drawRichText(g, s0, x, y);
                g.drawImage(GameConfig.uiImages[i], x + font.stringWidth(s0),
                        y + ((GameConfig.uiImages[i].getHeight()
                                - font.getHeight()) / 2), 20);
                drawRichText(g, s1, x + font.stringWidth(s0) + GameConfig.uiImages[i].getWidth(), y);
                over = true;
                break;
            }
        }
        // Lines with no token are drawn as plain strings.
        if (over == false) {
            g.drawString(str, x, y, 20);
        }
    }

    /** Paints the background, visible wrapped lines, icons/check marks, and optional highlight border. */
    public final void paint(Graphics g) {
        if (items == null || items.length == 0) {
            return;
        }
        if (absBG) {
            UiRenderer.drawBackPanel(g, bounds.x, bounds.y, bounds.width, bounds.height);
        }
        g.setFont(font);

        // Counts rows actually drawn on this page, so r * itemHeight is the on-screen row
        // position.
        int r = 0;
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            String[] us = items[i];
            index = itemStart[i];
            if (i == selected && this.hasSelect) {
                offsetY = (r * itemHeight);
                if (hasHighlight) {
                    g.setColor(145, 136, 121);
                    // Covers every line of the item, including lines outside the visible page.
                    g.fillRect(bounds.x + ((margin >> 1)), rect.y + offsetY, bounds.width - margin, us.length * itemHeight);
                }
                g.setColor(0xffffff);
            } else {
                g.setColor(GameConfig.backgroundColor);
            }
            for (int j = 0; j < us.length; j++) {
                // Only lines in [offset, offset + pageHeight) are drawn.
                if (index >= offset && index < offset + pageHeight) {
                    if (us[j] != null) {
                        if (j == 0 && icons != null && icons[i] != null) {
                            // Icons sit in the left margin reserved by setItemsWithIcons, 4 px
                            // left of the text.
                            g.drawImage(icons[i], rect.x - icons[i].getWidth() - 4, rect.y + r * itemHeight + 1 + ((font.getHeight() - icons[i].getHeight()) / 2), 20);
                        }
                        drawRichText(g, us[j], rect.x, rect.y + r * itemHeight + 1);
                        if (j == 0 && this.hasCheckIcons) {
                            if (i == this.selected) {
                                g.drawImage(this.checkImage, this.rect.x + 2, this.rect.y + r * itemHeight + 1 + ((font.getHeight() - this.checkImage.getHeight()) / 2), 20);
                            } else {
                                g.drawImage(this.uncheckImage, this.rect.x + 2, this.rect.y + r * itemHeight + 1 + ((font.getHeight() - this.uncheckImage.getHeight()) / 2), 20);
                            }
                        }
                        r++;
                    }
                    // Visible lines of the selected item, used as the outline height.
                    if (i == selected) {
                        count++;
                    }
                }
                index++;
            }
        }
        // The animated marker takes precedence. The outline is drawn only without both the marker
        // and the highlight.
        if (hasBorder) {
            UiRenderer.drawAnimatedIcon(g, rect.x, rect.y + offsetY);
        } else if (!this.hasHighlight) {
            if (hasSelect) {
                g.setColor(GameConfig.backgroundColor);
                g.drawRect(bounds.x + ((margin >> 1)), rect.y + offsetY, bounds.width - margin,
                        count * itemHeight);
            }
        }

        if (this.hasArrows) {
            g.drawImage(this.arrowImages[0], arrowRects[0].x, arrowRects[0].y, 20);
            g.drawImage(this.arrowImages[1], arrowRects[1].x, arrowRects[1].y, 20);
        }
    }

    /** Toggles arrow image positions each animation period so the scroll indicators pulse; always returns true. */
    public final boolean update() {
        if (this.hasArrows) {
            // Toggles once the accumulated speed reaches the 200 period. For example, a speed of
            // 50 toggles every 4 calls.
            this.count += this.host.getSpeed();
            boolean change = false;
            if (this.count >= this.period) {
                this.count = 0;
                change = true;
            }
            if (change) {
                // The index alternates 1, 0, so the arrows move 2 px toward each other and back,
                // returning to base every second toggle.
                this.arrowPhase++;
                this.arrowPhase = (this.arrowPhase % 2);
                switch (this.arrowPhase) {
                    case 0: {
                        arrowRects[0].y -= xseed;
                        arrowRects[1].y += xseed;
                        break;
                    }
                    case 1: {
                        arrowRects[0].y += xseed;
                        arrowRects[1].y -= xseed;
                        break;
                    }
                }
            }
        }
        // Always true.
        return true;
    }
}
