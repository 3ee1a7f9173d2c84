package app.battle.unit;

/**
 * Mutable record keyed by type, with all fields public. setDestination clears arrived; nothing in this class
 * sets it.
 */
public final class GameState {
	public int type;

	public int skillId = 0;
	public int actionCode = 0;
	public int effectKind = 0;
	public int powerStat = 0;
	public int guardStat = 0;
	public int hitStat;

	public int casterLevel;

	public int targetLevel;

	public boolean active;
	public boolean started;
	public boolean arrived;

	public int direction;

	public Long effectOwner;
	public Long targetId;

	public int layer;
	public int targetX;
	public int targetY;

	public LearnedSkill list;
	public Item item;

	public GameState(int type) {
		this.type = type;
	}

	/** Sets the direction and position fields and clears the arrived flag. */
	public final void setDestination(int direction, int layer, int x, int y) {
		this.direction = direction;
		this.layer = layer;
		this.targetX = x;
		this.targetY = y;
		this.arrived = false;
	}
}
