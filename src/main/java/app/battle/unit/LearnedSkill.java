package app.battle.unit;

/**
 * One learned skill of the player (Unit.slots), filled by PacketHandler.parseLevels.
 */
public final class LearnedSkill {
	public int id;
	public String name;
	public int iconId;
	public int cooldown; // ms left, 0 = ready
	public int cooldownSeconds;
	public int actionCode;
	public int targetType; // 0 none, 1 enemy, 2 item, 3 teammate, 4 self
	public int range;
	public int costType; // 1 hp/mp, 2 item id in hpCost
	public int hpCost;
	public int mpCost;
	public int damageType; // 1 physical, 2 magic
	public int attackSource; // 1 melee, 2 ranged
	public int damagePercent;
	public int areaFlag;
	public int areaMode; // 0 around the victim, 1 around the player
	public int areaRadius;
	public int debuffFlag;
	public int buffFlag;
	public int effectSeconds;
	public int hitDelay; // ms
}
