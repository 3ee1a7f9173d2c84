package app.battle.unit;

/**
 * Mutable record keyed by id, with all fields public. setRect clears dirty; nothing in this class
 * sets it.
 */
public final class GameState {
	public int id;

	public int stepIndex = 0;
	public int stepCount = 0;
	public int mark = 0;
	public int progress = 0;
	public int delta = 0;
	public int limit;

	public int state2;

	public int flags;

	public boolean active;
	public boolean paused;
	public boolean dirty;

	public int cursor;

	public Long startTime;
	public Long endTime;

	public int posX;
	public int posY;
	public int posZ;

	public NpcInfo list;
	public Item view;

	public GameState(int id) {
		this.id = id;
	}

	/** Sets the cursor and position fields and clears the dirty flag. */
	public final void setRect(int cursor, int x, int y, int z) {
		this.cursor = cursor;
		this.posX = x;
		this.posY = y;
		this.posZ = z;
		this.dirty = false;
	}
}
