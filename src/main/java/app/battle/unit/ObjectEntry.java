/*
 * Record tying an id, a tag and a label to a sprite frame and a visibility flag.
 */
package app.battle.unit;

public final class ObjectEntry {
	public int id;
	public String tag;
	public String label;
	public SpriteFrame sprite;
	public boolean visible;

	public final String toString() {
		return super.toString();
	}
}
