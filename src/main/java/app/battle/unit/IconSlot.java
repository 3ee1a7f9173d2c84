/*
 * Holds one icon entry for a list or bar, with its index, ids and count. loadIcon builds the path
 * "/icon/" + iconId + ".png" and fetches the image through UiRenderer's image cache, but only when
 * state is 1 or 2; for any other state, icon keeps its current value.
 */
package app.battle.unit;

import app.Ticker;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Image;

public final class IconSlot extends Ticker {
    public int index;
    public int id;
    public int iconId;
    public int state;
    public Image icon;
    public int count;

    public final void loadIcon() {
        if (this.state == 1) {
            this.icon = UiRenderer.loadCachedImage((new StringBuffer()).append("/icon/").append(this.iconId).append(".png").toString());
        } else if (this.state == 2) {
            this.icon = UiRenderer.loadCachedImage((new StringBuffer()).append("/icon/").append(this.iconId).append(".png").toString());
        }

    }
}
