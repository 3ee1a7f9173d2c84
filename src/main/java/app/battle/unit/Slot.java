/*
 * Plain holder pairing a value and a unit with a page and position.
 */
package app.battle.unit;

public final class Slot {
   public ValueHolder value = null;
   public Unit unit = null;
   public int page = 0;
   public int position = 0;
}
