package app.battle.unit;

import app.Rect;
import core.ui.Host;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite effect placed on the tile grid, optionally following a linked unit.
 */

public final class ActorSprite extends SpriteAnimation {
	
    public int next; // msg id
	public Long key; // msg key
	public Object[] args;
	
	public Unit link; // Related Actor Object
	
	private SpriteFrame sprite;
	private TileMapView grid;
	
	private int gridSize;
	private int paused;
	private int gridCells[][][];
	private int delay;
	private int delayElapsed;
	private int count;
	private int maxCount;
	private boolean finished;
	private int alignMode;
	
	private boolean looping;
	private int startIndex;
	private int targetX;
	
	// constructor method, set default values
	public ActorSprite(Host host, int startIndex, TileMapView grid) {
		super(host);
		this.kind = 3;
		this.actionState = 2;
		// Used as the frame, with targetX as the row, whenever the frame table is applied.
		this.startIndex = startIndex;
		this.grid = grid;
	}

	
	/**
	 * Place sprite effect with the given parameters.
	 *
	 * @param resourceId  frame table id
	 * @param spriteId    sprite frame id
	 * @param delayX      animation row
	 * @param delay       delay before the effect starts playing
	 * @param count       number of frames to play
	 * @param alignMode   how to align to the linked unit
	 * @param state       user defined state
	 * @param loop        nonzero to re-align to the linked unit on each frame
	 * @param gridSize    size of the cell cluster
	 * @param paused      nonzero to skip the effect
	 */
	public final void place(int resourceId, int spriteId, int delayX, int delay, int count, int alignMode, int state, int loop, int gridSize, int paused) {
		// Parameters are stored before the paused check, so a paused effect keeps them but
		// requests no data.
		this.targetX = delayX;
		this.delay = delay;
		this.maxCount = count;
		this.alignMode = alignMode;
		this.state = state;
		this.looping = loop > 0 ? true : false;
		this.gridSize = gridSize;
		this.paused = paused;
		
		
		if (this.paused > 0) {
			return;
		}
		
		// The frame table comes first, then the sprite frames; either may arrive later through
		// onData.
		onItem(new Integer(resourceId), 2056);
		onItem(new Integer(spriteId), 2044);

		// Must run before the cluster is laid out, because the cluster centers on posX and
		// posY.
		alignToOwner(); // align sprite effect to owner

		// Cluster Mode
		if (gridSize > 1) {	
			
			Vector cellsXY = new Vector();
			
			// gridSize 3 gives mid 1, so the cluster starts one tile left and one tile up.
			int mid = ((gridSize - 1) >> 1);	//   Center Position
			int startY = this.posY - grid.tileHeight * mid; 
			
			for (int i = 0; i < gridSize; i++) { //Y line
				
				// Rows and cells outside the map are skipped, so there may be fewer cells than
				// gridSize squared.
				if (startY < 0 || startY >= grid.rows * grid.tileHeight) { //Ignore unreachable cells
					startY += grid.tileHeight;
					continue;
				}
				
				// Each row has its own cells and starts again at the left column.
				Vector cellsX = new Vector();
				int startX = this.posX - grid.tileWidth * mid;
				for (int j = 0; j < gridSize; j++) {	//X line
					if (startX < 0 || startX >= grid.cols * grid.tileWidth) { //Ignore unreachable cells
						startX += grid.tileWidth;
						continue;
					}
					int[] pos = new int[2];
					int index = grid.toIndex(startX, startY);
					pos[0] = (index % grid.cols) * grid.tileWidth + (grid.tileWidth >> 1);
					pos[1] = (index / grid.cols) * grid.tileHeight + grid.tileHeight;
					cellsX.addElement(pos); //save X coordinate for each cell
					startX += grid.tileWidth;
				}
				
				if (cellsX.size() > 0) {
					cellsXY.addElement(cellsX); //save X,Y coordinate for each cell
				}
				startY += grid.tileHeight;
			}
			
			// gridCells is only built when at least one cell lies inside the map; else the
			// per-tick step ends the effect.
			if (cellsXY.size() > 0) {
				gridCells = new int[cellsXY.size()][((Vector) cellsXY.elementAt(0)).size()][2];
				
				for (int i = 0; i < cellsXY.size(); i++) {
					Vector lineY = (Vector) cellsXY.elementAt(i);
					for (int j = 0; j < lineY.size(); j++) {
						gridCells[i][j] = (int[]) lineY.elementAt(j);
					}
				}
				
			}

		} 

	}

	
	/**
	 *  receive loaded sprite data
	 */
	public final void onData(int type, Object obj) {
		switch (type) {
			// Load callback; its cases match the types that onItem requests.
			case 2043:
			case 2044:
			case 2045:
			case 2048:
			case 2049:{
				sprite = (SpriteFrame) obj;
			} break;
			case 2056:{
				   frameData = (FrameTable) obj;
				// When setAnim reports no change, loadFrame still restarts the current sequence.
				if (!setAnim(targetX, startIndex)) {
					if (isValidAnim()) {
						loadFrame();
					}
				}
			} break;
			default:
		}
	}


	/**
	 * look up sprite data in the caches, requesting a load when it is missing
	 *
	 * @param type  sprite type
	 * @param key   sprite item id
	 */
	public final void onItem(Integer key, int type) {
		// A cache hit applies at once. A miss queues a request, and its result comes back through
		// onData.
		switch (type) {
			case 2043:
			case 2044:
			case 2045:
			case 2048:
			case 2049:{
				sprite = (SpriteFrame) host
						.getMenus().getObjectCache().get(key);
				if (sprite == null) {
					requestLoad(key, type);
				}
			} break;
			case 2056:{
				frameData = (FrameTable) host.getMenus().getResourceCache()
														.get(key);
				if (frameData == null) {
					requestLoad(key, type);
					return;
				}
				if (!setAnim(targetX, startIndex)) {	//Check legitimacy
					if (isValidAnim()) {
						loadFrame();
						return;
					}
				}
			} break;
			default:
		}
	}

	
	/**
	 * Request missing sprite frame data
	 *
	 * @param key   item key
	 * @param type  sprite type
	 */
	private void requestLoad(Integer key, int type) {
		// Ids of 0 or less are never requested, so the effect stays without data and collidesWith
		// ends it.
		if (key.intValue() > 0) {	//illegal Id check
			// Request layout: receiver, key, type.
			Object[] param = new Object[3];
			param[0] = this;
			param[1] = key;
			param[2] = new Integer(type);
			
			host.getMenus().addRequest(param);
		}
	}

	
	/**
	 * Change sprite position to follow the linked unit
	 */
	private void alignToOwner() {
		if (link == null) {
			return;
		}
		// Modes 0 and 3 use link.getTop(), modes 1 and 4 use half the link's height above its
		// posY, and modes 2 and 5 use its posY. Any other mode keeps the current
		// position.
		switch (alignMode) {
		case 0:
		case 3: {
			this.posX = link.posX;
			this.posY = link.getTop();
		} break;
		case 1:
		case 4:
			this.posX = link.posX;
			this.posY = link.posY - (link.height >> 1);
			break;
		case 2:
		case 5:
			this.posX = link.posX;
			this.posY = link.posY;
			break;
		}
	}
	

	private boolean finish() {
		// Marks the effect done and sends next, key and args to context. The false result is what
		// collidesWith returns for an ended effect.
		this.actionState = -1;
		if (this.context != null) {
			this.context.onMessage(next, key, args);
		}
		return false;
	}

	public final void paint(Graphics g, int x, int y) {
		// finished becomes true only once delay has elapsed, so nothing is drawn before that.
		if (hasData() && sprite != null && finished && paused == 0) {
			if (gridSize > 1) {
				// Cluster mode draws the sprite at every cell, shifted by x, y.
				for (int i = gridCells.length, j; --i >= 0;) {
					for (j = gridCells[i].length; --j >= 0;) {
						draw(g, sprite, gridCells[i][j][0] + x,
								gridCells[i][j][1] + y);
					}
				}
			} else {
				draw(g, sprite, this.posX + x, this.posY + y);
			}
		}
	}

	/**
	 * Per-tick step. It counts down the start delay, then ends the effect when paused, a cluster
	 * with no cell on the map, outside r, missing data or sprite, or after maxCount frame changes.
	 */
	public final boolean collidesWith(Rect r) {

		if (finished == false) {
			delayElapsed += host.getSpeed();
			if (delayElapsed >= delay) {
				finished = true;
			}
		}
		
		if (paused != 0) { // pause
			return finish();
		}
		
		if (gridSize > 1 && gridCells == null) { // no cell of the cluster on the map
			return finish();
		}

		if (r.hitTest(this.getLeft(), this.getTop(), this.getWidth(),
				this.getHeight()) == false) {
			return finish();
		}
		if (hasData() == false) {
			return finish();
		}
		if (sprite == null) {
			return finish();
		}
		if (count >= maxCount) { // play finished
			return finish();
		}

		// it is time to change its frame
		if (finished && tick(host.getSpeed())) {
			// switch to next frame
			nextFrame();
			// Frames advance only after the delay, and count tracks frame changes against
			// maxCount.
			count++;
			
			if (looping) { // follow the linked unit
				alignToOwner();
			}
		}
		return true;
	}


	public final int getFocusX() {
		return 0;
	}

	public final int getFocusY() {
		return 0;
	}



	/**
	 * In cluster mode, bounds come from the first cell and the row count of gridCells.
	 */
	public final int getLeft() {
		if (gridSize > 1) {
			return gridCells[0][0][0] - (grid.tileWidth >> 1);
		} else {
			return super.getLeft();
		}
	}


	public final int getTop() {
		if (gridSize > 1) {
			return gridCells[0][0][1];
		} else {
			return super.getTop();
		}
	}


	public final int getHeight() {
		if (gridSize > 1) {
			return gridCells.length * grid.tileHeight;
		} else {
			return super.getHeight();
		}
	}



	public final int getWidth() {
		if (gridSize > 1) {
			return gridCells.length * grid.tileWidth;
		} else {
			return super.getWidth();
		}
	}

}
