package app.battle.unit;

/**
 * One monster skill (MonsterConfig.skills).
 */
public final class MonsterSkill {
	public int kind; // 2 = direct status skill
	public int cooldown; // ms
	public int cooldownLeft;
	public int range;
	public int targetType; // 1 enemy, 4 self
	public int skillId;
	public int actionCode;
	public int duration; // s
	public int stunFlag;
	public int rootFlag;
}
