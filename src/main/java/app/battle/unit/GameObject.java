/*
 * Base type for objects placed on the map: a Ticker that is also a ViewTarget. It carries public
 * position, layer, state, frame and direction fields that other code reads and writes directly.
 * Every hook has a no-op default that returns 0 or false, so a subclass overrides only what it
 * needs. ResourceLoader delivers loaded sprite sets and frame tables through onData.
 */
package app.battle.unit;

import app.Rect;
import app.Ticker;
import core.ui.Host;

import javax.microedition.lcdui.Graphics;

public abstract class GameObject extends Ticker implements ViewTarget {
    public int priority;
    public MapContext context;
    public int kind;
    public int posX;
    public int layer;
    public int actionState;
    public int posY;
    public int state;
    public boolean visible;
    public int frame;
    public int direction;
    public Long objectId;
    /**
     * Protected flag that subclasses manage for themselves; nothing in the base class sets or
     * reads it.
     */
    protected boolean dirty;

    public GameObject(Host host) {
        super(host);
    }

    public void paint(Graphics g, int x, int y) {
    }

    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    /**
     * ResourceLoader calls this on its worker thread, passing the request type and either a
     * SpriteFrame or a FrameTable.
     */
    public void onData(int type, Object data) {
    }

    public void onItem(Integer id, int value) {
    }

    public int getLeft() {
        return 0;
    }

    public int getTop() {
        return 0;
    }

    /**
     * -1 is the only actionState treated as permanent.
     */
    public final boolean isPermanent() {
        return this.actionState == -1;
    }

    public boolean collidesWith(Rect bounds) {
        return false;
    }

    public boolean hitTest(int x, int y, int width, int height) {
        return false;
    }

    public void update() {
    }
}
