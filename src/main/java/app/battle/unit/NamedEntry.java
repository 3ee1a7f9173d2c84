/*
 * Record pairing a string key and a string value with an index.
 */
package app.battle.unit;

public final class NamedEntry {
	public String key;
	public String value;
	public int index;

	public final String toString() {
		return super.toString();
	}
}
