/*
 * Ticker whose period field doubles as a stored value: the int constructor and setValue both write
 * it.
 */
package app.battle.unit;

import app.Ticker;
import core.ui.Host;

public class ValueHolder extends Ticker {
	public ValueHolder(Host host) {
		super(host);
	}

	public ValueHolder(int initial) {
		this.period = initial;
	}

	public void setValue(int value) {
		this.period = value;
	}
}
