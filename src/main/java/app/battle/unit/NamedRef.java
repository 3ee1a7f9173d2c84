/*
 * Record pairing a label and a key string with an index.
 */
package app.battle.unit;

public final class NamedRef {
	public String label;
	public String key;
	public int index;

	public final String toString() {
		return super.toString();
	}
}
