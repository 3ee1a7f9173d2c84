/*
 * Interface for objects that give a focus point as x and y.
 */
package app.battle.unit;

public interface ViewTarget {
	int getFocusX();
	int getFocusY();
}
