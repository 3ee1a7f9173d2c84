/*
 * Lays the owner's items out as a three-column grid of item cells, scrolls it one row at a time as
 * the selection moves, and paints it with bobbing up and down arrows. The constructor builds every
 * cell and selects the first. selectNext and selectPrevious move a linear index through the items,
 * shift the selected flag and adjust scrollOffset. paint draws each row at its scrolled y, and
 * handleInput flips the arrow offset each time tick reports the 500 period.
 */
package game.craft;

import app.Rect;
import app.battle.unit.Item;
import core.ui.GameScreen;
import core.ui.Host;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemGrid extends GameScreen {

    /**
     * This cell is always cells[index / columns][index % columns], starting at the first cell.
     */
    ItemCell selectedCell;
    Image arrowImage;
    Rect upArrow, downArrow;
    /**
     * Rows are painted at bounds.y plus scrollOffset, so moving down one row subtracts rowHeight
     * and moving back up adds it.
     */
    private int scrollOffset, rowHeight, rowCount, columns;
    /**
     * index is the selection's position in the owner's item list, starting at 0.
     */
    private int index, cellX, cellY, cellWidth, rowMaxHeight;
    private boolean blink;
    private ItemCell[][] cells;
    private final ShopPage owner;

    public ItemGrid(ShopPage owner, Host aHost, int x, int y, int w, int h) {
        super(aHost, x, y, w, h);
        this.owner = owner;

        this.scrollOffset = 0;
        this.rowHeight = 0;
        this.rowCount = 0;
        this.columns = 0;
        this.selectedCell = null;
        this.cellX = 0;
        this.cellY = 0;
        this.cellWidth = 0;
        this.rowMaxHeight = 0;
        this.arrowImage = null;
        this.upArrow = new Rect();
        this.downArrow = new Rect();

        int itemCount = ShopPage.getItems(owner).size();
        this.columns = 3;
        // Rounds up: 7 items make 3 rows, and the last two slots of the last row stay null.
        this.rowCount = itemCount % this.columns > 0 ? itemCount / this.columns + 1 : itemCount / this.columns;
        this.cells = new ItemCell[this.rowCount][this.columns];

        this.cellX = bounds.x;
        this.cellY = bounds.y;
        this.cellWidth = bounds.width / this.columns;
        this.rowMaxHeight = 0;

        for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                int idx = row * this.columns + col;
                if (idx < ShopPage.getItems(owner).size()) {
                    // The first cell is given height 0 and so sizes itself to its content. Each
                    // later cell is given the height of the cell before it, so every cell takes
                    // that fitted height.
                    this.cells[row][col] = new ItemCell(owner, aHost, this.cellX, this.cellY, this.cellWidth,
                            this.rowMaxHeight);
                    this.cells[row][col].setItem((Item) ShopPage.getItems(owner).elementAt(idx));
                    // Advances x to the next column; the y values stored here are not used when
                    // painting, since paint supplies its own y.
                    this.cellX = bounds.x + (col + 1) * this.cellWidth;
                    this.rowMaxHeight = this.cells[row][col].getBounds().height;
                }
            }

            this.cellX = bounds.x;
            this.cellY += this.rowMaxHeight;
            // rowHeight is the single step used for painting and for scrolling.
            this.rowHeight = this.rowMaxHeight;
        }

        this.selectedCell = this.cells[0][0];
        this.selectedCell.selected = true;

        // The arrow image holds the up and down arrows side by side
        this.arrowImage = UiRenderer.loadImage("/ui/50.png");
        if (this.arrowImage != null) {
            // Each arrow is half the image wide and centred on the host width; the up arrow sits
            // 10 pixels below the grid top and the down arrow 10 pixels above its bottom.
            upArrow.set((aHost.getWidth() - (this.arrowImage.getWidth() >> 1)) >> 1,
                    bounds.y + 10, (this.arrowImage.getWidth() >> 1), this.arrowImage.getHeight());
            downArrow.set(upArrow.x, bounds.y + bounds.height - 10 - upArrow.height,
                    upArrow.width, upArrow.height);
        }

        // The interval that tick checks in handleInput.
        this.period = 500;
    }

    public void releaseResources() {
        for (int i = 0; i < this.cells.length; ++i) {
            for (int j = 0; j < this.cells[i].length; ++j) {
                if (this.cells[i][j] != null) {
                    this.cells[i][j].releaseResources();
                }
            }
        }

        this.arrowImage = null;
    }

    public void paint(Graphics aGraphics) {
        this.clipX = aGraphics.getClipX();
        this.clipY = aGraphics.getClipY();
        this.clipWidth = aGraphics.getClipWidth();
        this.clipHeight = aGraphics.getClipHeight();

        // Clips to the grid so that a row running past the bottom is cut; each cell saves and
        // restores this clip itself.
        aGraphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        UiRenderer.drawPack04Frame(aGraphics, this.bounds);

        this.cellY = this.bounds.y + this.scrollOffset;

        for (int r = 0; r < this.cells.length; ++r) {
            for (int c = 0; c < this.cells[r].length; ++c) {
                // A row is painted only when its top lies within the grid, with both ends
                // included. A row scrolled above the top is skipped whole, while one that starts
                // inside and runs past the bottom is drawn and clipped.
                if (this.cellY >= this.bounds.y && this.cellY <= this.bounds.y + this.bounds.height
                        && this.cells[r][c] != null) {
                    this.cells[r][c].paintAt(aGraphics, this.cellY);
                }
            }

            this.cellY += this.rowHeight;
        }

        if (this.arrowImage != null) {
            int offset = 0;
            // While blink is on, both arrows shift 4 pixels toward each other.
            if (this.blink) {
                offset = 4;
            }

            aGraphics.drawRegion(this.arrowImage, 0, 0, this.upArrow.width, this.upArrow.height, 0, this.upArrow.x,
                    this.upArrow.y + offset, 20);
            // The down arrow is the right half of the image, read from an x of one arrow width.
            aGraphics.drawRegion(this.arrowImage, this.downArrow.width, 0, this.downArrow.width, this.downArrow.height,
                    0, this.downArrow.x, this.downArrow.y - offset, 20);
        }

        aGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
    }

    public void selectNext() {
        ++this.index;
        int row;
        // At the last item the index is put back and nothing else changes.
        if (this.index >= ShopPage.getItems(owner).size()) {
            --this.index;
        } else {
            row = this.index / this.columns;
            int col = this.index % this.columns;
            // Scrolls one row when the new row's bottom would fall below the grid. For example,
            // with the grid top at 0, height 100, row height 40 and no scroll, moving to row 2
            // gives a bottom of 120, so scrollOffset becomes -40. One row is enough because with
            // three columns a single step moves the selection by at most one row.
            int rowBottom = this.bounds.y + this.scrollOffset + row * this.rowHeight + this.rowHeight;
            if (rowBottom > this.bounds.y + this.bounds.height) {
                this.scrollOffset -= this.rowHeight;
            }

            this.selectedCell.selected = false;
            this.selectedCell = this.cells[row][col];
            this.selectedCell.selected = true;
        }
    }

    public void selectPrevious() {
        --this.index;
        int row;
        if (this.index < 0) {
            this.index = 0;
        } else {
            row = this.index / this.columns;
            int col = this.index % this.columns;
            // Mirrors selectNext: if the new row's top is above the grid, the grid scrolls back
            // down by one row.
            int rowTop = this.bounds.y + this.scrollOffset + row * this.rowHeight;
            if (rowTop < this.bounds.y) {
                this.scrollOffset += this.rowHeight;
            }

            this.selectedCell.selected = false;
            this.selectedCell = this.cells[row][col];
            this.selectedCell.selected = true;
        }
    }

    public boolean handleInput() {
        // The arrow blink flips each time tick returns true, and then the normal input handling
        // runs.
        if (tick(host.getSpeed())) {
            this.blink = !this.blink;
        }

        return super.handleInput();
    }

}
