/*
 * A Ticker whose period is fixed at 1000 and which adds no behaviour of its own.
 */
package app.battle.unit;

import app.Ticker;
import core.ui.Host;

public final class SecondTicker extends Ticker {
    public SecondTicker(Host host) {
        super(host);
        this.period = 1000;
    }
}
