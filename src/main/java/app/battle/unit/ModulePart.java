package app.battle.unit;

/** Part reference within module groups. */
public final class ModulePart {
	/**
	 * One part of a ModuleGroup: a frame index plus x, y.
	 */
	public int frame, x, y;
	public String name;
}
