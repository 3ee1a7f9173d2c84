/*
 * Plain data holder for one item: name, icon, texts, level, count, size, price.
 */
package game.item;

import javax.microedition.lcdui.Image;

public final class ItemEntry {
    public String name;
    public Image icon;
    public String title;
    public int level;
    public int count;
    public int width;
    public int height;
    public String description;
    public int price;
}
