/*
 * Shows a Vector of String[] rows as a paged table inside bounds. Each page holds rowsPerPage
 * rows, and at least one row height at the bottom is left for a page label and two half-image page
 * buttons. setData() stores the rows and column widths and computes this layout. render(),
 * selection and paging read that layout, so setData() with non-empty data must come first.
 * selectedRow is relative to the current page, and getSelectedIndex() maps it back to a row index.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Rect;
import core.ui.Host;
import core.ui.GameScreen;

public final class PagedTableView extends GameScreen {
    private int[] columnWidths = null;
    private Vector rows = null;
    private int pageCount = 0;
    private int page = 0;
    private int rowsPerPage = 0;
    private int selectedRow = 0;
    private Image buttonBackground = null;
    private Rect[] pageButtons = null;
    private Font font;
    private Image leftImage = null;
    private Image middleImage = null;
    private Image rightImage = null;
    private int middleCount = 0;

    public PagedTableView(Host host, Rect bounds) {
        super(host);
        this.bounds = bounds;
        this.font = host.getFont();
    }

    /**
     * Stores the references, not copies, and goes back to the first row of the first page. Images,
     * page layout and buttons are computed only for non-empty rows and widths. Without that, render
     * draws nothing and pageButtons stays null.
     */
    public void setData(Vector rows, int[] columnWidths) {
        this.page = 0;
        this.selectedRow = 0;
        this.rows = rows;
        this.columnWidths = columnWidths;
        if ((this.rows == null) || (this.rows.size() == 0)) {
            return;
        }
        if ((this.columnWidths == null) || (this.columnWidths.length == 0)) {
            return;
        }
        Image localImage = UiRenderer.loadImage("/ui/50.png");
        // Transform 5 is Sprite.TRANS_ROT90, so the button image is the loaded one turned a
        // quarter turn.
        this.buttonBackground = Image.createImage(localImage, 0, 0, localImage.getWidth(), localImage.getHeight(), 5);

        this.leftImage = UiRenderer.loadImage("/ui/left.png");
        this.middleImage = UiRenderer.loadImage("/ui/middle.png");
        this.rightImage = UiRenderer.loadImage("/ui/right.png");

        // One row is the font height plus 2, and the -1 keeps the bottom row free. bounds.height
        // must fit at least two rows, or rowsPerPage is not positive and the divisions below fail.
        // Example: height 200 with a font height of 18 gives 200/20-1 = 9.
        this.rowsPerPage = (this.bounds.height / (this.font.getHeight() + 2) - 1);

        // Ceiling division: 20 rows at 9 per page give 2 pages plus 1 for the remainder, 3 in all.
        this.pageCount = (this.rows.size() / this.rowsPerPage);
        if (this.rows.size() % this.rowsPerPage != 0) {
            this.pageCount += 1;
        }
        // Index 0 is the previous-page button near the left edge, and index 1 is the next-page
        // button near the right. Each is half the button image tall and sits 5 above the bottom.
        this.pageButtons = new Rect[2];

        this.pageButtons[0] = new Rect(this.bounds.x + 30, this.bounds.y + this.bounds.height - this.buttonBackground.getHeight() / 2 - 5, this.buttonBackground.getWidth(), this.buttonBackground.getHeight() / 2);

        this.pageButtons[1] = new Rect(this.bounds.x + this.bounds.width - 30 - this.buttonBackground.getWidth(), this.bounds.y + this.bounds.height - this.buttonBackground.getHeight() / 2 - 5, this.buttonBackground.getWidth(), this.buttonBackground.getHeight() / 2);

        // Number of middle tiles that fit between the caps, e.g. width 200, caps of 10 each and a
        // tile of 20 give (200+6-20)/20 = 9.
        this.middleCount = ((this.bounds.width + 6 - this.leftImage.getWidth() - this.rightImage.getWidth()) / this.middleImage.getWidth());
    }

    public void render(Graphics paramGraphics) {
        if ((this.rows == null) || (this.rows.size() == 0)) {
            return;
        }
        if ((this.columnWidths == null) || (this.columnWidths.length == 0)) {
            return;
        }
        paramGraphics.setFont(this.font);
        for (int i = 0; i < this.rowsPerPage; i++) {
            if (this.rowsPerPage * this.page + i < this.rows.size()) {
                String[] cells = (String[]) this.rows.elementAt(this.rowsPerPage * this.page + i);

                // A row whose cell count differs from columnWidths stops the whole render, so
                // later rows, the highlight, the label and the buttons are not drawn that frame.
                if (cells.length != this.columnWidths.length) {
                    return;
                }
                int k = 0;

                paramGraphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());

                // Row background: the left cap at x-3, then the middle tiles, then one more tile
                // anchored TOP|RIGHT (24) against the right cap, then the right cap. All are
                // offset down by half the cap-to-font height difference, less 1.
                paramGraphics.drawImage(this.leftImage, this.bounds.x - 3, this.bounds.y + i * (this.font.getHeight() + 2) + (this.leftImage.getHeight() - this.font.getHeight()) / 2 - 1, 20);

                for (int j = 0; j < this.middleCount; j++) {
                    paramGraphics.drawImage(this.middleImage, this.bounds.x - 3 + this.leftImage.getWidth() + this.middleImage.getWidth() * j, this.bounds.y + i * (this.font.getHeight() + 2) + (this.leftImage.getHeight() - this.font.getHeight()) / 2 - 1, 20);
                }

                paramGraphics.drawImage(this.middleImage, this.bounds.x + this.bounds.width - this.rightImage.getWidth(), this.bounds.y + i * (this.font.getHeight() + 2) + (this.leftImage.getHeight() - this.font.getHeight()) / 2 - 1, 24);

                paramGraphics.drawImage(this.rightImage, this.bounds.x + this.bounds.width - this.rightImage.getWidth(), this.bounds.y + i * (this.font.getHeight() + 2) + (this.leftImage.getHeight() - this.font.getHeight()) / 2 - 1, 20);
                for (int j = 0; j < this.columnWidths.length; j++) {
                    // Each cell is clipped to its column width less 5, so long text is cut before
                    // the next column. k is the running column offset.
                    paramGraphics.setClip(this.bounds.x + k, this.bounds.y + i * (this.font.getHeight() + 2), this.columnWidths[j] - 5, this.font.getHeight());

                    paramGraphics.setColor(16777215);
                    paramGraphics.drawString(cells[j], this.bounds.x + k, this.bounds.y + i * (this.font.getHeight() + 2), 20);
                    k += this.columnWidths[j];
                }
            }
        }
        paramGraphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());

        paramGraphics.setColor(16777215);
        paramGraphics.drawRect(this.bounds.x - 2, this.bounds.y + this.selectedRow * (this.font.getHeight() + 2), this.bounds.width, this.font.getHeight() + 2);

        paramGraphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());

        paramGraphics.setColor(16777215);
        // Anchor 33 is BOTTOM|HCENTER. The label reads page/pageCount, counting pages from 1.
        paramGraphics.drawString(new StringBuffer().append(this.page + 1).append("/").append(this.pageCount).toString(), this.bounds.x + this.bounds.width / 2, this.bounds.y + this.bounds.height - 2, 33);
        paramGraphics.setClip(this.pageButtons[0].x, this.pageButtons[0].y, this.pageButtons[0].width, this.pageButtons[0].height);
        // Both buttons clip to half the image. The previous button shows the lower half by drawing
        // one half-height higher, and the next button shows the upper half.
        paramGraphics.drawImage(this.buttonBackground, this.pageButtons[0].x, this.pageButtons[0].y - this.pageButtons[0].height, 20);

        paramGraphics.setClip(this.pageButtons[1].x, this.pageButtons[1].y, this.pageButtons[1].width, this.pageButtons[1].height);
        paramGraphics.drawImage(this.buttonBackground, this.pageButtons[1].x, this.pageButtons[1].y, 20);
        paramGraphics.setClip(0, 0, this.host.getWidth(), this.host.getHeight());
    }

    public int getSelectedIndex() {
        // Example: page 1, selectedRow 3 and 9 rows per page give row 12.
        return this.selectedRow + this.page * this.rowsPerPage;
    }

    public int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    public boolean selectAt(int x, int y) {
        if (this.bounds.contains(x, y)) {
            // Maps y to a row slot on the current page. Taps on the reserved bottom slot or past
            // the last row are rejected.
            int i = (y - this.bounds.y) / (this.font.getHeight() + 2);
            if ((i < this.rowsPerPage) && (i + this.page * this.rowsPerPage < this.rows.size())) {
                this.selectedRow = i;
                return true;
            }
        }
        return false;
    }

    public boolean hitPrevPage(int x, int y) {
        if (this.pageButtons != null && this.pageButtons[0].contains(x, y)) {
            prevPage();
            return true;
        }
        return false;
    }

    public boolean hitNextPage(int x, int y) {
        if (this.pageButtons != null && this.pageButtons[1].contains(x, y)) {
            nextPage();
            return true;
        }
        return false;
    }

    public void selectNext() {
        // Stops at the page's last slot and at the last row overall, and does not move to the next
        // page. E.g. with 20 rows at 9 per page, the highlight on page 2 stops at slot 1, which is
        // row 19.
        if ((this.selectedRow < this.rowsPerPage - 1) && (this.selectedRow + this.page * this.rowsPerPage < this.rows.size() - 1)) {
            this.selectedRow += 1;
        }
    }

    public void selectPrev() {
        if (this.selectedRow != 0) {
            this.selectedRow -= 1;
        }
    }

    public void nextPage() {
        // Changing page resets the highlight to the first row of the new page.
        if (this.page < this.pageCount - 1) {
            this.page += 1;
            this.selectedRow = 0;
        }
    }

    public void prevPage() {
        if (this.page != 0) {
            this.page -= 1;
            this.selectedRow = 0;
        }
    }
}
