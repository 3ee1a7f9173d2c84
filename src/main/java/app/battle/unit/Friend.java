/*
 * Plain data holder; toString keeps Object's default identity form.
 */
package app.battle.unit;

public final class Friend {
	public Long id;
	public int count;
	public String name;
	public boolean online;

	public final String toString() {
		return super.toString();
	}
}
