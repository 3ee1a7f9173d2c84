package app.battle.unit;

/**
 * A monster's fight settings (Unit.config), built by PacketHandler.applyTasks.
 */
public final class MonsterConfig {
	public int homeX, homeY;
	public int mode; // 1 chase up to chaseRadius from home, 2 stay within alertRadius, 3 same map
	public int alertRadius;
	public int wanderRadius;
	public int chaseRadius;
	public int chaseMin, chaseMax;
	public int skillMode; // 1 random, 2 mostly skill 0
	public int aggroChance; // out of 1000
	public int defense;
	public int magicDefense;
	public MonsterSkill[] skills;
}
