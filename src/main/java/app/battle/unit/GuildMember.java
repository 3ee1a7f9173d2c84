package app.battle.unit;

/**
 * Plain data holder; toString keeps Object's default identity form.
 */
public final class GuildMember {
   public int index;
   public String label;
   public Long key;
   public int count;
   public boolean enabled;

   public final String toString() {
      return super.toString();
   }
}
