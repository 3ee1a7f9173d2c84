/*
 * Holds one player search result: name, id and level.
 */
package game.search;

public final class PlayerInfo {
	public String name;

	public Long id;

	public int level;

	public PlayerInfo() {
	}
}
