/*
 * Renders a tile grid into an off-screen buffer the size of the on-screen viewport and scrolls it
 * to follow a focus point. setTarget and onShow pass the focus to updateView. updateView clamps
 * the camera to the map, shifts the buffer by the scroll distance with copyArea, and redraws only
 * tiles touching the newly exposed strip unless a full redraw is forced. paint then draws the
 * buffer at the viewport, offset by any running shake, and draws the sprite layer in map
 * coordinates by translating the Graphics by the camera. Tile images are bound lazily from images
 * on first draw, and lastCamera is updated after each pass so the next scroll is measured against
 * it.
 */
package app.battle.unit;

import app.Dimension;
import app.Rectangle;
import app.Ticker;
import app.packet.decode.SpriteLayer;
import core.ui.Host;
import game.GameConfig;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView extends Ticker {

    public int level;
    public String name;
    /**
     * Filled by setImageKeys in the enumeration order of the given table; nothing in this class
     * reads it back.
     */
    public java.lang.Integer[] imageKeys;
    
    /**
     * Tile index (boxed Integer) to image, filled through putImage and read by bindImage.
     */
    public Hashtable images = new Hashtable();
    /**
     * Despite its name, this caches the mirrored copy of each tile image, keyed by the same index
     * as images, so each index is mirrored at most once.
     */
    public Hashtable tiles = new Hashtable();
    /**
     * FrameSets keyed by negative tile index; setFrameSets replaces the whole table, and
     * updateView takes frame 0 of the matching set for animated cells.
     */
    private Hashtable tileCache = new Hashtable();
    
    public int cols;
    public int rows;
    
    public int tileHeight = 24;
    public int tileWidth = 24;
    
    /**
     * Full map size in pixels, cols*tileWidth by rows*tileHeight, used to clamp the camera.
     */
    public Dimension bounds;
    public TileFrame[][] grid;
    
    /**
     * Off-screen image exactly the viewport's size; it keeps the previous pass's pixels so a
     * scroll only repaints the exposed strip.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    
    /**
     * Where the buffer is shown on the host: the map size clipped to the host size and centred.
     */
    private Rectangle viewport;
    /**
     * Visible part of the map in map pixels; lastCamera holds its position after the previous
     * updateView, which gives the scroll distance.
     */
    public Rectangle camera;
    public Rectangle lastCamera;
    
    /**
     * Map-pixel region that must be repainted this pass; zero-sized when the camera did not move.
     */
    private Rectangle dirtyArea;
    /**
     * x1/y1 are the buffer position of the first visible tile, zero or negative by the camera's
     * remainder inside a tile; cCols/cRows count the tiles needed to cover the viewport.
     */
    private int x1;
    private int y1;
    private int cCols;
    private int cRows;
    
    private int firstCol;
    private int firstRow;
    
    /**
     * Pairs of (dx, dy) pixel offsets; paint reads entries 1 to 7 only, since it increments
     * shakeStep before reading.
     */
    private int[][] shakeOffsets = {
        {0, -2}, {0, 2}, {1, -2}, {1, 2},
        {0, -2}, {0, 2}, {1, -2}, {1, 2}
    };
    private int shakeStep;
    private boolean shaking;
    private int shakeDx;
    private int shakeDy;
    
    private ViewTarget target;
    public boolean redrawPending;
    
    /**
     * grid is indexed [row][col] and w/h are the tile size in pixels. Example: a 20x10 map of
     * 24-pixel tiles on a 240x320 host gives a 480x240 map, a 240x240 viewport at (0, 40), and a
     * camera starting at that same rectangle.
     */
    public TileMapView(Host host, TileFrame[][] grid, int rows, int cols, int w, int h) {
        super(host);
        
        this.shakeStep = 0;
        this.shakeDx = 0;
        this.shakeDy = 0;
        
        this.grid = grid;
        this.rows = rows;
        this.cols = cols;
        this.tileWidth = w;
        this.tileHeight = h;
        this.bounds = new Dimension(this.cols * this.tileWidth, this.rows * this.tileHeight);
        
        int viewW = this.cols * this.tileWidth;
        int viewH = this.rows * this.tileHeight;
        
        if (viewW > this.host.getWidth()) viewW = this.host.getWidth();
        if (viewH > this.host.getHeight()) viewH = this.host.getHeight();
        
        int viewX = (this.host.getWidth() - viewW) >> 1;
        int viewY = (this.host.getHeight() - viewH) >> 1;
        
        this.viewport = new Rectangle(viewX, viewY, viewW, viewH);
        this.buffer = this.host.createImage(viewW, viewH);
        this.bufferGraphics = this.buffer.getGraphics();
        this.camera = new Rectangle(this.viewport);
        this.lastCamera = new Rectangle(this.camera);
        this.dirtyArea = new Rectangle();
    }
    
    /**
     * Passing null keeps the current view; a non-null target triggers a forced pass that redraws
     * every visible tile.
     */
    public final void setTarget(ViewTarget target) {
        this.target = target;
        if (this.target != null) {
            this.updateView(this.target.getFocusX(), this.target.getFocusY(), true);
        }
    }
    
    /**
     * Takes map pixels. Example with 24-pixel tiles: (50, 30) gives column 2, row 1. Points past
     * the map's edges return null.
     */
    public final TileFrame tileAt(int x, int y) {
        int col = x / this.tileWidth;
        int row = y / this.tileHeight;
        
        if (col < this.cols && row < this.rows && col >= 0 && row >= 0) {
            return this.grid[row][col];
        }
        
        return null;
    }
    
    /**
     * Takes a column x and row y, not pixels; only the upper bounds are checked, so callers must
     * pass non-negative values.
     */
    public final TileFrame tileAtUnchecked(int x, int y) {
        if (x < this.cols && y < this.rows) {
            return this.grid[y][x];
        }
        
        return null;
    }
    
    /**
     * Only the keys of the table are used; the array is sized to the table and filled in
     * enumeration order.
     */
    public final void setImageKeys(Hashtable images) {
        this.imageKeys = new java.lang.Integer[images.size()];
        int i = 0;
        
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            this.imageKeys[i++] = (java.lang.Integer)e.nextElement();
        }
    }
    
    public final void putImage(java.lang.Integer key, Image image) {
        this.images.put(key, image);
    }
    
    /**
     * Keeps the given table itself rather than copying its entries.
     */
    public final void setFrameSets(Hashtable frameSets) {
        this.tileCache = frameSets;
    }
    
    // Tile images come from images by tile index; mirrored copies are shared through tiles, as
    // Bullet.loadSprites does.
    private void bindImage(TileFrame frame) {
        java.lang.Integer key = new java.lang.Integer(frame.index);
        // The mirrored copy is built only when the image exists, GameConfig.connected is set and
        // flipMode is above 3; transform 2 is the MIDP mirror transform.
        if ((frame.image = (Image)this.images.get(key)) != null && GameConfig.connected && frame.flipMode > 3) {
            if ((frame.altImage = (Image)this.tiles.get(key)) == null) {
                frame.altImage = Image.createImage(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), 2);
                this.tiles.put(key, frame.altImage);
            }
        }
    }
    
    /**
     * Row-major cell index with no bounds checks. Example with 24-pixel tiles and 10 columns: (50,
     * 30) is column 2, row 1, index 12.
     */
    public final int toIndex(int x, int y) {
        int col = x / this.tileWidth;
        int row = y / this.tileHeight;
        return row * this.cols + col;
    }
    
    /**
     * x and y are the focus in map pixels; force redraws every visible tile instead of only those
     * touching the dirty area.
     */
    private void updateView(int x, int y, boolean force) {
        boolean moved = false;
        
        // A focus left of the viewport centre pins the camera to the viewport's x. A focus within
        // half a viewport of the right edge pins it to the map's right edge, and anything between
        // centres it. Example: a 240-wide viewport at x 0 on a 480-wide map gives camera x 80 for
        // focus 200 and 240 for focus 400.
        int centerX = this.viewport.getX() + (this.viewport.getSize().getWidth() >> 1);
        int mapWidth = this.bounds.getWidth() - (this.viewport.getSize().getWidth() >> 1);
        
        if (x <= centerX) {
            this.camera.setX(this.viewport.getX());
        } else if (x >= mapWidth) {
            this.camera.setX(this.bounds.getWidth() - this.viewport.getSize().getWidth());
        } else {
            this.camera.setX(x - (this.viewport.getSize().getWidth() >> 1));
        }
        
        // The same clamping, applied vertically.
        int centerY = this.viewport.getY() + (this.viewport.getSize().getHeight() >> 1);
        int mapHeight = this.bounds.getHeight() - (this.viewport.getSize().getHeight() >> 1);
        
        if (y <= centerY) {
            this.camera.setY(this.viewport.getY());
        } else if (y >= mapHeight) {
            this.camera.setY(this.bounds.getHeight() - this.viewport.getSize().getHeight());
        } else {
            this.camera.setY(y - (this.viewport.getSize().getHeight() >> 1));
        }
        
        moved = (this.camera.getX() != this.lastCamera.getX() || this.camera.getY() != this.lastCamera.getY());
        
        if (moved) {
            this.dirtyArea.setX(this.camera.getX());
            this.dirtyArea.setY(this.camera.getY());
            this.dirtyArea.getSize().setWidth(this.camera.getSize().getWidth());
            this.dirtyArea.getSize().setHeight(this.camera.getSize().getHeight());
            
            // Scroll the buffer and shrink the dirty area to the newly exposed strip (one axis per update)
            if (this.camera.getX() > this.lastCamera.getX()) {
                // Moving right by d shifts the buffer left by d (anchor 20 is TOP|LEFT), and the
                // strip starts at the old right edge. Example: camera x 0 to 4 with a 240-wide
                // view gives a dirty strip at x 240, width 4.
                int difference = this.camera.getX() - this.lastCamera.getX();
                this.dirtyArea.setX(this.lastCamera.getX() + this.lastCamera.getSize().getWidth());
                this.dirtyArea.getSize().setWidth(difference);
                this.bufferGraphics.copyArea(0, 0, this.buffer.getWidth(), this.buffer.getHeight(), -difference, 0, 20);
            } else if (this.camera.getX() < this.lastCamera.getX()) {
                // Moving left, the strip keeps the new camera x set above as its start, and only
                // its width shrinks to the distance moved.
                int difference = this.lastCamera.getX() - this.camera.getX();
                this.dirtyArea.getSize().setWidth(difference);
                this.bufferGraphics.copyArea(0, 0, this.buffer.getWidth(), this.buffer.getHeight(), difference, 0, 20);
            } else if (this.camera.getY() > this.lastCamera.getY()) {
                int difference = this.camera.getY() - this.lastCamera.getY();
                this.dirtyArea.setY(this.lastCamera.getY() + this.lastCamera.getSize().getHeight());
                this.dirtyArea.getSize().setHeight(difference);
                this.bufferGraphics.copyArea(0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 0, -difference, 20);
            } else if (this.camera.getY() < this.lastCamera.getY()) {
                int difference = this.lastCamera.getY() - this.camera.getY();
                this.dirtyArea.getSize().setHeight(difference);
                this.bufferGraphics.copyArea(0, 0, this.buffer.getWidth(), this.buffer.getHeight(), 0, difference, 20);
            }
        } else {
            // With no movement the dirty area is empty, so tiles are drawn only when force, a
            // mirrored flag or pause requires it.
            this.dirtyArea.setX(0);
            this.dirtyArea.setY(0);
            this.dirtyArea.getSize().setWidth(0);
            this.dirtyArea.getSize().setHeight(0);
        }
        
        // Example with 24-pixel tiles: camera x 30 gives firstCol 1 and x1 -6, so the first tile
        // starts 6 pixels left of the buffer.
        this.firstCol = this.camera.getX() / this.tileWidth;
        this.firstRow = this.camera.getY() / this.tileHeight;
        this.x1 = -(this.camera.getX() % this.tileWidth);
        this.y1 = -(this.camera.getY() % this.tileHeight);
        
        int offsetX = this.x1;
        int offsetY = this.y1;
        
        // A partial tile at the far edge needs one extra column. Example: a 240-wide viewport with
        // x1 -6 covers 246 pixels, 246/24 is 10 with remainder 6, so cCols is 11, columns 1 to 11.
        if ((this.viewport.getSize().getWidth() - this.x1) % this.tileWidth != 0) {
            this.cCols = (this.viewport.getSize().getWidth() - this.x1) / this.tileWidth + 1;
        } else {
            this.cCols = (this.viewport.getSize().getWidth() - this.x1) / this.tileWidth;
        }
        
        if ((this.viewport.getSize().getHeight() - this.y1) % this.tileHeight != 0) {
            this.cRows = (this.viewport.getSize().getHeight() - this.y1) / this.tileHeight + 1;
        } else {
            this.cRows = (this.viewport.getSize().getHeight() - this.y1) / this.tileHeight;
        }
        
        for (int i = 0; i < this.cRows; i++) {
            for (int j = 0; j < this.cCols; j++) {
                int row = this.firstRow + i;
                int col = this.firstCol + j;
                
                // Only upper bounds are checked; cells past the grid still advance offsetX so
                // later columns stay aligned.
                if (row < this.grid.length && col < this.grid[row].length) {
                    TileFrame frame = null;
                    
                    // A negative index is an animated cell drawn with frame 0 of its FrameSet from
                    // tileCache, and a positive index draws the cell itself. Zero is empty:
                    // nothing is drawn and only the x position moves on.
                    if (this.grid[row][col].index < 0) {
                        frame = ((FrameSet)this.tileCache.get(new java.lang.Integer(this.grid[row][col].index))).frames[0];
                    } else if (this.grid[row][col].index > 0) {
                        frame = this.grid[row][col];
                    } else {
                        offsetX += this.tileWidth;
                        continue;
                    }
                    
                    // Binding is retried on every pass while a frame's image is still missing.
                    if (frame.image == null) {
                        this.bindImage(frame);
                    }
                    
                    boolean shouldDraw = false;
                    
                    // Both rectangles are in map pixels. A tile is excluded when it lies wholly
                    // left of, above, right of or below the dirty area; the a+b >= a terms hold
                    // unless the addition overflows. Example: dirty x 240, width 4 keeps column 10
                    // (240..264) but drops column 9, whose right edge 240 does not pass dX.
                    int dX = this.dirtyArea.getX();
                    int dY = this.dirtyArea.getY();
                    int dW = this.dirtyArea.getSize().getWidth();
                    int dH = this.dirtyArea.getSize().getHeight();
                    int tX = col * this.tileWidth;
                    int tY = row * this.tileHeight;
                    int tW = this.tileWidth;
                    int tH = this.tileHeight;
                    
                    // Only tiles overlapping the dirty area need redrawing
                    boolean intersects = (dW > 0 && dH > 0 && tW > 0 && tH > 0) && !(
                        ((dX + dW >= dX && dX + dW <= tX) || (dY + dH >= dY && dY + dH <= tY)) ||
                        ((tX + tW >= tX && tX + tW <= dX) || (tY + tH >= tY && tY + tH <= dY))
                    );
                    
                    shouldDraw = intersects;
                    
                    if (force) shouldDraw = true;
                    
                    // mirrored is a one-shot request: it forces this tile to be redrawn once and
                    // is cleared here.
                    if (frame.mirrored) {
                        frame.mirrored = false;
                        shouldDraw = true;
                    }
                    
                    // While paused, every visible tile is repainted on each pass.
                    if (GameConfig.paused) shouldDraw = true;
                    
                    if (shouldDraw) {
                        // When connected, flipMode is shifted down by 4 before
                        // TileFrame.mapTransform turns it into a drawing transform.
                        int transformIndex = frame.flipMode;
                        if (GameConfig.connected) {
                            transformIndex -= 4;
                        }
                        
                        int transform = TileFrame.mapTransform(transformIndex);
                        
                        Image img = null;
                        if ((img = frame.getImage()) != null) {
                            // Draws one tile-sized region at the tile's buffer position; anchor 20
                            // means top-left.
                            this.bufferGraphics.drawRegion(frame.getImage(), 0, 0, this.tileWidth, this.tileHeight, transform, offsetX, offsetY, 20);
                        }
                    }
                    
                    offsetX += this.tileWidth;
                } else {
                    offsetX += this.tileWidth;
                }
            }
            // Each row restarts at the first tile's x offset and moves down one tile.
            offsetX = this.x1;
            offsetY += this.tileHeight;
        }
        
        // The next call measures its scroll distance and copyArea shift against this recorded
        // position.
        this.lastCamera.setX(this.camera.getX());
        this.lastCamera.setY(this.camera.getY());
    }
    
    /**
     * Restarts the sequence from the beginning, even if a shake is already running.
     */
    public final void shake() {
        this.shaking = true;
        this.shakeStep = 0;
    }
    
    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        // Each paint advances one step; with 8 entries the view is offset on 7 paints, then the
        // offsets return to zero and shaking stops.
        if (this.shaking) {
            this.shakeStep++;
            
            if (this.shakeStep >= this.shakeOffsets.length) {
                this.shaking = false;
                this.shakeStep = 0;
                this.shakeDx = 0;
                this.shakeDy = 0;
            } else {
                this.shakeDx = this.shakeOffsets[this.shakeStep][0];
                this.shakeDy = this.shakeOffsets[this.shakeStep][1];
            }
        }
        
        int viewX = this.viewport.getX() + this.shakeDx;
        int viewY = this.viewport.getY() + this.shakeDy;
        g.drawImage(this.buffer, viewX, viewY, 20);
        
        // Translating by the negative camera lets sprites paint in map coordinates; the shake
        // offset is passed separately so they move with the buffer.
        g.translate(-this.camera.getX(), -this.camera.getY());
        
        this.host.getScreenManager().paint(g, this.shakeDx, this.shakeDy);
        SpriteLayer layer = this.host.getScreenManager();
        int off1 = this.shakeDx;
        int off2 = this.shakeDy;
        
        if (layer.trees != null) {
            // trees are painted from last to first; of treeStack only the top (last) element is
            // painted.
            for (int i = layer.trees.size(); --i >= 0;) {
                ((Sprite)layer.trees.elementAt(i)).paint(g, off1, off2);
            }
        }
        
        if (layer.treeStack != null) {
            if (layer.treeStack.size() != 0) {
                ((Sprite)layer.treeStack.elementAt(layer.treeStack.size() - 1)).paint(g, off1, off2);
            }
        }
        
        // Undoes the translation and restores the clip saved on entry, so the caller gets back the
        // Graphics state it passed in.
        g.translate(this.camera.getX(), this.camera.getY());
        
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * Pending units think first (null entries are skipped), then hits and the layer refresh run.
     * Only after that is the focus read, so the camera follows positions after this tick's moves.
     */
    public final void onShow() {
        SpriteLayer layer = this.host.getScreenManager();
        
        if (layer.pending != null) {
            for (int k = 0; k < layer.pending.size(); k++) {
                if (((Unit)layer.pending.elementAt(k)) != null) {
                    ((Unit)layer.pending.elementAt(k)).think();
                }
            }
        }
        
        this.host.getScreenManager().processHits(this);
        this.host.getScreenManager().refresh(this);
        
        if (this.target != null) {
            this.updateView(this.target.getFocusX(), this.target.getFocusY(), false);
        }
    }
    
    /**
     * Tests a map-pixel point against the visible map area, not against screen coordinates.
     */
    public final boolean contains(int x, int y) {
        return this.camera.contains(x, y);
    }
}
