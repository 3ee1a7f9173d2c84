/*
 * Shows a list of exchange items, each row labelled with its name and price and given an icon,
 * above a panel that wraps the selected item's text, and sends a purchase packet for the chosen
 * row. The constructor only stores its arguments. init must run before paint or input do anything
 * with the list, because it builds the layout rectangles and the ScrollList. Touch and keys move
 * the selection, buy or close. Both buy and close remove the page from the host's screen stack, so
 * one page sends at most one purchase.
 */
package game.craft;

import app.Rect;
import app.battle.unit.ExchangeItem;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.GameScreen;
import core.ui.Host;
import game.packet.PacketFactory;
import game.ui.ScrollList;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 道具选择页面。 */
public final class ItemSelectPage extends GameScreen {

    /** 道具类型 */
    private int category = 0;
    /** 字体 */
    private Font font = null;

    /** 列表矩形区域 */
    private Rect listArea = null;
    /** 详细描述矩形区域 */
    private Rect detailArea = null;

    /** 道具列表滚动框 */
    private ScrollList itemList = null;
    /** 列表左边距 */
    private int marginLeft = 40;
    /** 列表顶边距 */
    private int marginTop = 20;
    /** 列表高度 */
    private int listHeight = 150;
    /** 列表和详细区域的间隔 */
    private int gap = 10;
    /** 详细区域的左边距 */
    private int detailMargin = 20;
    /** 详细区域底部预留高度 */
    private int bottomReserve = 40;

    /** 标题 */
    private String title = null;
    /** 道具列表 */
    private ExchangeItem[] items = null;

    /**
     * init reads items.length and every element, so items must be non-null with non-null
     * entries before layout runs. selectedItem tolerates a null or empty array.
     */
    public ItemSelectPage(Host host, int category, String caption, ExchangeItem[] items) {
        super(host);
        this.title = caption;
        this.items = items;
        this.category = category;
    }

    /** 获取当前选中的道具 */
    private ExchangeItem selectedItem() {
        // Returns null for a null or empty array and before init builds the list. Otherwise
        // the list index is used directly, so the list rows must stay in step with items.
        if (items != null && items.length != 0) {
            if (itemList == null) {
                return null;
            }
            return items[itemList.getSelectedIndex()];
        }
        return null;
    }

    public void init() {
        font = host.getFont();

        // The list panel spans the width minus marginLeft on each side, and the detail panel takes
        // what is left below it after gap and bottomReserve. On a 240x320 screen the list is
        // (40,20,160,150), the detail height is 320-(20+150+40+10)=100, and the detail panel is
        // (20,180,200,100).
        listArea = new Rect(marginLeft, marginTop, host.getWidth() - marginLeft * 2, listHeight);
        int detailHeight = host.getHeight() - (listArea.y + listArea.height + bottomReserve + gap);
        detailArea = new Rect(detailMargin, listArea.y + listArea.height + gap, host.getWidth() - (detailMargin << 1), detailHeight);
        // The ScrollList starts below the title row: a 5 px top pad, one font height, then 2 px
        // more. With a 16 px font it sits at y 43 and is 150-23=127 high.
        itemList = new ScrollList(host, listArea.x, listArea.y + 5 + font.getHeight() + 2, listArea.width, listArea.height - (5 + font.getHeight() + 2));

        String[] labels = new String[items.length];
        Image[] icons = new Image[items.length];
        for (int i = 0; i < labels.length; i++) {
            // Each label is two lines, the name and then the price line. Icons come from
            // /icon/<iconId>.png through the image cache, so labels and icons share the items
            // index.
            labels[i] = new StringBuffer().append(items[i].name).append("\n")
                    .append("消费:").append(items[i].price).append("金").toString();
            icons[i] = UiRenderer.loadCachedImage(new StringBuffer().append("/icon/")
                    .append(items[i].iconId).append(".png").toString());
        }
        itemList.setItemsWithIcons(labels, icons);
        itemList.setBorderVisible(false);
    }

    public void paint(Graphics g) {
        g.setFont(font);
        UiRenderer.drawStonePanel(g, listArea.x, listArea.y, listArea.width, listArea.height);
        UiRenderer.drawStonePanel(g, detailArea.x, detailArea.y, detailArea.width, detailArea.height);
        g.setColor(0xffffff);
        // The title is centred over the list panel and drawn with anchor 20 (TOP|LEFT), 5 px below
        // the panel's top edge.
        g.drawString(title, listArea.x + (listArea.width - font.stringWidth(title)) / 2, listArea.y + 5, 20);

        if (itemList != null) {
            itemList.paint(g);
        }

        // While no item is selected, nothing more is drawn and the detail panel stays empty.
        if (selectedItem() == null) {
            return;
        }

        // Clipping to the detail panel keeps wrapped text inside it; the full-screen clip is
        // restored at the end.
        g.setClip(detailArea.x, detailArea.y, detailArea.width, detailArea.height);
        // The wrap width is the panel width minus 10, which leaves 5 px on each side to match the
        // x+5 draw offset.
        String[] lines = UiRenderer.splitLinesByWidth(selectedItem().text, font, detailArea.width - 10);
        g.setColor(0xffffff);

        for (int i = 0; i < lines.length; i++) {
            if (detailArea.y + 4 + i * (font.getHeight() + 2) + font.getHeight() < detailArea.y + detailArea.height) {
                g.drawString(lines[i], detailArea.x + 5, detailArea.y + 4 + i * (font.getHeight() + 2), 20);
            }
        }
        g.setClip(0, 0, host.getWidth(), host.getHeight());
    }

    public boolean handleInput() {
        // While key 14 is down, the input point is tested. A hit on a row buys it, and a point
        // that hits neither scroll control closes the page. With an empty or unbuilt list the
        // press is only consumed.
        if (host.isKeyDown(14)) {
            int touchX = host.getInput().x;
            int touchY = host.getInput().y;
            ItemSelectPage page = this;
            if (page.itemList != null && page.itemList.getItemCount() > 0) {
                if (page.itemList.selectAt(touchX, touchY)) {
                    page.buy();
                } else if (!page.itemList.clickUp(touchX, touchY) && !page.itemList.clickDown(touchX, touchY)) {
                    page.close();
                }
            }
            // This branch releases only key 14 and skips clearKeys.
            host.releaseKey(14);
            return true;
        }
        // Keys 15 and 16 move the selection, 19 or 12 buys and 13 closes. Every path ends in
        // clearKeys and returns true, so the page always reports the input as handled.
        if (host.isKeyDown(15)) {
            if (itemList != null) {
                itemList.selectPrevious();
            }
        } else if (host.isKeyDown(16)) {
            if (itemList != null) {
                itemList.selectNext();
            }
        } else if (host.isKeyDown(19) || host.isKeyDown(12)) {
            buy();
        } else if (host.isKeyDown(13)) {
            close();
        }
        host.clearKeys();
        return true;
    }

    /** 购买当前选中的道具 */
    private void buy() {
        // No packet goes out unless an item is selected.
        if (selectedItem() != null) {
            SocketClient loader = host.getLoader();
            int categoryValue = category;
            int itemId = selectedItem().id;
            // Packet 60310 carries the category under field 20010 and the item id under field 1.
            // After sending it, the page removes itself from the screen stack.
            NmgWriter packet = PacketFactory.newPacket(60310);
            packet.putInt(20010, categoryValue);
            packet.putInt(1, itemId);
            loader.send(packet);
            host.getScreens().remove(this);
        }
    }

    /** 关闭页面 */
    private void close() {
        host.getScreens().remove(this);
    }
}
