/*
 * Plain data holder for a guild's id, capacity, member count and name.
 */
package app.battle.unit;

public final class GuildListing {
   public Long id;
   public int capacity;
   public int memberCount;
   public String name;

   public final String toString() {
      return super.toString();
   }
}
