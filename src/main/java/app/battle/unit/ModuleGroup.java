package app.battle.unit;

/** Named group of module parts. */
public final class ModuleGroup {
	public String name;
	/**
	 * Stays null until parts are assigned, so readers must check it.
	 */
	public ModulePart[] parts = null;
}
