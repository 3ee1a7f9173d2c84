/*
 * Plain data for one unit type: id, name, size and drawing offset, solidity, combat stats, level,
 * cost and skills. baseRadius and sightRadius both default to 30, and bounds starts as null.
 */
package app.battle.unit;

import app.Rect;

public final class UnitTemplate {
    public int typeId;
    public String name;
    public short width;
    public short height;
    public short offsetX;
    public short offsetY;
    public boolean solid;
    public int baseRadius = 30;
    public int sightRadius = 30;
    public Rect bounds = null;
    public int attack;
    public int defense;
    public int level;
    public int cost;
    public UnitSkill[] skills;
}
