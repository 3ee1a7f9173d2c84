/*
 * Ticker that carries an array of tile frames, null until assigned.
 */
package app.battle.unit;

import app.Ticker;

public final class FrameSet extends Ticker {

	public TileFrame[] frames = null;
}
