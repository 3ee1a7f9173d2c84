package core.ui;

import java.util.Vector;

/**
 * The screens on show, bottom first. A screen's init runs once it is on the stack; release
 * runs when it leaves. Safe to call from the network and loader threads.
 */
public class ScreenStack {
  private final Vector screens = new Vector();

  public synchronized void push(GameScreen screen) {
    this.screens.addElement(screen);
    screen.init();
  }

  /** Puts the screen just under the top one. */
  public synchronized void insert(GameScreen screen) {
    this.screens.insertElementAt(screen, Math.max(0, this.screens.size() - 1));
    screen.init();
  }

  public synchronized void remove(Object screen) {
    if (this.screens.removeElement(screen)) {
      ((GameScreen) screen).release();
    }
  }

  /** Replaces the whole stack with this screen. */
  public synchronized void setScreen(GameScreen screen) {
    while (!this.screens.isEmpty()) {
      remove(this.screens.lastElement());
    }
    push(screen);
  }

  public synchronized boolean contains(Object screen) {
    return this.screens.contains(screen);
  }

  /** A copy of the screens, bottom first, for one frame's pass. */
  public synchronized GameScreen[] toArray() {
    GameScreen[] all = new GameScreen[this.screens.size()];
    this.screens.copyInto(all);
    return all;
  }
}
