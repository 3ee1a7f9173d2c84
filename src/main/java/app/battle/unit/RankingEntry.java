/*
 * Record holding a name, a numeric id and a count.
 */
package app.battle.unit;

public final class RankingEntry {
	public String name;
	public Long id;
	public int count;

	public final String toString() {
		return super.toString();
	}
}
