/*
 * Plain data holder for an item's id, text, price, icon id and name.
 */
package app.battle.unit;

public final class ExchangeItem {
   public int id;
   public String text;
   public int price;
   public int iconId;
   public String name;

   public final String toString() {
      return super.toString();
   }
}
