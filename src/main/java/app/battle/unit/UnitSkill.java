/*
 * Plain record of one skill: its id, display name and whether it is passive.
 */
package app.battle.unit;

public final class UnitSkill {
    public int skillId;
    public String skillName;
    public boolean passive;
}
