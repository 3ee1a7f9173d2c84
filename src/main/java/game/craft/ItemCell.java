/*
 * Draws one shop entry as a vertical stack: an icon under a bar image at the top, then a title row
 * and a price row on layered backgrounds, with a double outline when the entry is selected. The
 * constructor lays out the three rects from the bar image size and the owner's font height.
 * setItem fills in the icon, title and price text and works out where each string starts. paintAt
 * only moves the rects to the y it is given and draws, so until setItem runs it shows just the bar
 * and empty strings.
 */
package game.craft;

import app.Rect;
import app.battle.unit.Item;
import core.ui.GameScreen;
import core.ui.Host;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemCell extends GameScreen {

    /**
     * Package-visible and set only by setItem.
     */
    Item item;
    /**
     * When true, paintAt adds the double outline; the grid flips it as the selection moves.
     */
    boolean selected;
    /**
     * Three RGB fills for the title and price backgrounds, outermost first.
     */
    private int[][] colors;
    private int[][] borderColors;
    private int padding;
    /**
     * Left x of the title and price text, fixed by setItem so that painting does no measuring.
     */
    private int titleX, priceX;
    private int titleWidth, priceWidth;
    private String title;
    private String priceText;
    private Image icon, barImage;
    private Rect barBounds, titleBounds, priceBounds;
    private final ShopPage owner;

    public ItemCell(ShopPage owner, Host aHost, int x, int y, int w, int h) {
        super(aHost, x, y, w, h);
        this.owner = owner;

        this.padding = 4;
        this.colors = new int[][]{{20, 15, 10}, {117, 106, 89}, {34, 29, 18}};
        this.borderColors = new int[][]{{233, 133, 3}, {253, 133, 3}};
        this.title = "";
        this.priceText = "";
        this.barImage = UiRenderer.loadCachedImage("/ui/empty_bar.png");

        // The shift binds after the subtraction, so this centres the bar: a 60-wide cell and a
        // 40-wide bar give a start 10 pixels in.
        this.barBounds = new Rect(bounds.x + (bounds.width - barImage.getWidth() >> 1),
                bounds.y + padding, barImage.getWidth(), barImage.getHeight());
        // The title row sits one padding below the bar, is one font line tall, and is inset by the
        // padding on both sides.
        this.titleBounds = new Rect(bounds.x + padding, barBounds.y + barBounds.height + padding,
                bounds.width - 2 * padding, ShopPage.getFont(owner).getHeight());
        // The price row follows the title row with no gap.
        this.priceBounds = new Rect(bounds.x + padding, this.titleBounds.y + this.titleBounds.height,
                bounds.width - 2 * padding, ShopPage.getFont(owner).getHeight());

        // A height of 0 means: size the cell to fit its content
        if (h == 0) {
            // The fitted height is padding + bar height + padding + two font lines; with padding
            // 4, a 40-high bar and a 12-high font that is 72.
            setBounds(x, y, w, this.priceBounds.y + this.priceBounds.height - y);
        } else {
            setBounds(x, y, w, h);
        }
    }

    /**
     * Only the per-item icon is dropped, because the bar image comes from a cache. A released cell
     * paints without an icon until setItem loads one again.
     */
    public void releaseResources() {
        this.icon = null;
    }

    /**
     * Draws the cell with its top at y rather than at its stored bounds.y, so a scrolling parent
     * can place it; the x positions stay as laid out. The caller's clip is saved first because the
     * title and price steps narrow it and must put it back.
     */
    public void paintAt(Graphics aG, int y) {
        this.clipX = aG.getClipX();
        this.clipY = aG.getClipY();
        this.clipWidth = aG.getClipWidth();
        this.clipHeight = aG.getClipHeight();

        // The rows are moved to the given y on every call and keep the constructor's gaps.
        this.barBounds.y = y + this.padding;
        this.titleBounds.y = this.barBounds.y + this.barBounds.height + this.padding;
        this.priceBounds.y = this.titleBounds.y + this.titleBounds.height;
        int inset = 1;

        // Layered backgrounds, each one pixel further inside
        for (int layer = 0; layer < this.colors.length; ++inset) {
            aG.setColor(this.colors[layer][0], this.colors[layer][1], this.colors[layer][2]);
            // inset runs 1, 2, 3 as layer advances, so for a 60 by 12 row the fills cover 58x10,
            // 56x8 and 54x6, each painted over the last.
            aG.fillRect(this.titleBounds.x + inset, this.titleBounds.y + inset, this.titleBounds.width - 2 * inset,
                    this.titleBounds.height - 2 * inset);
            aG.fillRect(this.priceBounds.x + inset, this.priceBounds.y + inset, this.priceBounds.width - 2 * inset,
                    this.priceBounds.height - 2 * inset);
            ++layer;
        }

        if (this.icon != null) {
            // Anchor 20 is TOP|LEFT. The icon is set in by the padding from the bar's corner and
            // drawn before the bar image, so the bar is painted over it.
            aG.drawImage(this.icon, this.barBounds.x + this.padding, this.barBounds.y + this.padding, 20);
        }

        // White text.
        aG.setColor(16777215);
        // The title clip is the row less a padding on each side, so an overlong title, drawn from
        // the left padding, is cut at the right padding.
        aG.setClip(this.titleBounds.x + this.padding, this.titleBounds.y, this.titleBounds.width - 2 * this.padding,
                this.titleBounds.height);
        aG.drawString(this.title, this.titleX, this.titleBounds.y, 20);
        aG.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        aG.setColor(16777215);
        // The price clip spans the full row, unlike the title's, though the price x was centred
        // within the padded width.
        aG.setClip(this.priceBounds.x, this.priceBounds.y, this.priceBounds.width, this.priceBounds.height);
        aG.drawString(this.priceText, this.priceX, this.priceBounds.y, 20);
        aG.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        aG.drawImage(this.barImage, this.barBounds.x, this.barBounds.y, 20);
        if (this.selected) {
            // Two nested one-pixel outlines at insets 2 and 3, placed from the given y rather than
            // bounds.y.
            aG.setColor(this.borderColors[0][0], this.borderColors[0][1], this.borderColors[0][2]);
            aG.drawRect(bounds.x + 2, y + 2, bounds.width - 4, bounds.height - 4);
            aG.setColor(this.borderColors[1][0], this.borderColors[1][1], this.borderColors[1][2]);
            aG.drawRect(bounds.x + 3, y + 3, bounds.width - 6, bounds.height - 6);
        }

    }

    /**
     * The item must not be null. The icon path is built from its level, and the price format is
     * chosen by the owner's shop type. Both text widths are measured in the owner's font so that
     * paintAt can use the stored x values.
     */
    public void setItem(Item anItem) {
        this.item = anItem;
        this.icon = UiRenderer.loadImage("/icon/" + anItem.level + "_a.png");
        this.title = anItem.name;
        StringBuffer buffer = new StringBuffer();
        // Price format depends on the shop type
        switch (ShopPage.getShopType(owner)) {
            // Type 1 shows the extra field after a currency sign. Type 2 shows value, followed by
            // a point marker in a point shop or after the currency sign otherwise. Any type other
            // than 1 to 3 leaves the price empty.
            case 1:
                buffer.append("￥ ");
                buffer.append(anItem.extra);
                break;
            case 2:
                if (ShopPage.isPointShop(owner)) {
                    buffer.append(anItem.value);
                    buffer.append("点");
                } else {
                    buffer.append("￥ ");
                    buffer.append(anItem.value);
                }
                break;
            case 3:
                buffer.append("￥ ");
                // Here the price is held in hundredths: 1250 is shown as "12.50", 1205 as "12.05".
                buffer.append(anItem.value / 100);
                buffer.append(".");
                if (anItem.value % 100 < 10) {
                    buffer.append("0");
                }
                buffer.append(anItem.value % 100);
        }

        this.priceText = buffer.toString();
        this.priceWidth = ShopPage.getFont(owner).stringWidth(this.priceText);
        this.titleWidth = ShopPage.getFont(owner).stringWidth(this.title);
        // Text wider than the padded row starts at the left padding and is cut by the clip in
        // paintAt; narrower text is centred. With a 60-wide row and padding 4 the space is 52, so
        // a 20-wide title starts at x + 4 + 16.
        if (this.titleWidth > this.titleBounds.width - 2 * this.padding) {
            this.titleX = this.titleBounds.x + this.padding;
        } else {
            this.titleX = (this.titleBounds.width - 2 * this.padding - this.titleWidth) / 2 + this.titleBounds.x
                    + this.padding;
        }

        if (this.priceWidth > this.priceBounds.width - 2 * this.padding) {
            this.priceX = this.priceBounds.x + this.padding;
        } else {
            this.priceX = (this.priceBounds.width - 2 * this.padding - this.priceWidth) / 2 + this.priceBounds.x
                    + this.padding;
        }

    }

}
