package app.battle.unit;

import app.Ticker;
import core.ui.Host;

public final class TimedLayer extends Ticker {
    /**
     * Sets the inherited period to 1000 and adds nothing else to Ticker.
     */
    public TimedLayer(Host host) {
        super(host);
        this.period = 1000;
    }
}
