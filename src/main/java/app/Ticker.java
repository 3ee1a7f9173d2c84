package app;

import core.ui.Host;

/**
 * Base of the objects that the host drives each frame. Holds the host and a periodic timer: tick
 * adds the frame time to elapsed and fires once each period.
 */
public class Ticker {
  public Host host;

  /** Timer period in ms. */
  public int period;

  /** Time accumulated since the timer last fired, in ms. */
  public int elapsed;

  public Ticker() {
  }

  public Ticker(Host host) {
    this.host = host;
  }

  /** Adds deltaMs; true once elapsed reaches period, and the count starts again. */
  public boolean tick(int deltaMs) {
    this.elapsed += deltaMs;
    if (this.elapsed >= this.period) {
      this.elapsed = 0;
      return true;
    }
    return false;
  }
}
