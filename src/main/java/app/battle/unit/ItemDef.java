/*
 * Plain record of an item definition, with public fields for its id and title, a start and end
 * time, text, frame indexes with labels, offsets, images, names, a path, module parts, an owner id
 * and a slot.
 */
package app.battle.unit;

import javax.microedition.lcdui.Image;

public final class ItemDef {
	public int id;
	public String title;
	public Long timeStart;
	public Long timeEnd;
	public String text;
	public boolean enabled;
	public int[] frameIndexes;
	public String[] labels;
	public int[] offsets;
	public Image[] images;
	public String[] names;
	public String path;
	public ModulePart[] parts;
	public int ownerId;
	public int slot;

	/**
	 * Returns the default Object string.
	 */
	public final String toString() {
		if (frameIndexes != null && labels != null) {
			for (int i = 0; i < frameIndexes.length; i++) {}
		}
		if (parts != null && parts.length != 0) {
			for (int i = 0; i < parts.length; i++) {}
		}
		return super.toString();
	}
}
