/*
 * Plain data holder for a member's rank, label, key, count and online flag.
 */
package app.battle.unit;

public final class GuildMember {
   public int rank;
   public String label;
   public Long key;
   public int count;
   public boolean online;

   public final String toString() {
      return super.toString();
   }
}
