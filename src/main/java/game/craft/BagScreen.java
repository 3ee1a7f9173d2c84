/*
 * Shows two pages of 117 slots each (9 columns by 13 rows), filled once in init from the two byte
 * arrays given to the constructor, and lets the player take out, view or discard the item in a
 * slot. tabIndex (1 or 2) picks the page and selectedSlot picks the cell; currentItem,
 * refreshDetail, paint and every request read slotItems through that pair, so both must stay in
 * range. Focus moves between the tab bar and the grid, and choosing a slot opens popupMenu. Its
 * take-out and discard choices send a request and call host.showScene(0), and the matching reply
 * in handleMessage empties the slot on status 0, shows the reply text and calls hideScene. init
 * must run before paint or handleInput, since it builds every rect, image and slot array they use.
 */
package game.craft;

import app.Rect;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.Host;
import core.ui.GameScreen;
import app.battle.unit.Item;
import app.packet.decode.PacketHandler;
import game.packet.PacketFactory;
import game.ui.ListMenu;
import game.ui.TextPanel;
import game.ui.Tooltip;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BagScreen extends GameScreen {

    private Font font = null;
    private int tabIndex = 1; // 当前选中页签（1:装备,2:物品）
    private int blinkCounter = 0; // 光标闪烁计数器
    private boolean tabFocused = true; // 是否聚焦在页签区域
    private Image activeTabImage = null; // 选中页签背景图（bar_now.png）
    private Image inactiveTabImage = null; // 未选中页签背景图（bar_other.png）
    private int margin = 5; // 外边距
    private int topOffset = 30; // 顶部偏移（页签区域高度）
    private Image slotFrameImage = null; // 格子边框图（47.png）
    private Image selectFrameImage = null; // 选中格子高亮框图（pack06.png）
    private Rect gridArea = null; // 格子区域矩形
    private Rect tabBarArea = null; // 页签栏区域矩形
    private String[] tabNames = {"装备", "物品"}; // 页签名称
    private Rect[] tabAreas = new Rect[2]; // 各页签的矩形区域
    /**
     * Row per slot holding its top-left x and y. Slot s sits in column s % 9 and row s / 9, so
     * slot 20 is column 2, row 2.
     */
    private int[][] slotRects = null; // 每个格子的左上角坐标
    /* 背包物品列表：[0]为装备，[1]为物品 */
    private Item[][] slotItems = null;
    private byte[] firstItemData = null; // 第一页背包数据源
    private byte[] secondItemData = null; // 第二页背包数据源
    /**
     * Used for fills, hit boxes, the count position and the tooltip anchor. Slot spacing comes
     * from the frame image instead.
     */
    private int slotWidth = 18; // 单个格子宽度
    private int slotHeight = 18; // 单个格子高度
    /**
     * Kept inside 0..116 by the key handlers. Up only subtracts 9 from 9 or more, down only adds 9
     * below 108, and left and right stop at the column edges.
     */
    private int selectedSlot = 0; // 当前选中格子索引（0~116）
    private ListMenu popupMenu = null; // 格子操作弹出菜单
    private TextPanel messageBox = null; // 消息提示框
    // 菜单选项：取出、查看、丢弃、返回
    private String[] menuItems = {"1.取出", "2.查看", "3.丢弃", "4.返回"};
    private Tooltip detailPanel = null; // 物品详情浮层

    /**
     * Only keeps the raw page data. Parsing waits until init.
     */
    public BagScreen(Host host, byte[] firstData, byte[] secondData) {
        /* 全屏场景 */
        super(host, 0, 0, host.getWidth(), host.getHeight());
        super.setCloseButton(true);
        this.firstItemData = firstData;
        this.secondItemData = secondData;
    }

    /**
     * Builds the layout from the loaded images and the host size, then parses both pages. The grid
     * is centred using the frame image size. With a 240 px wide host and a 20 px frame, the grid
     * is 180 px wide and starts at x = 30, so slot 10 (column 1, row 1) starts at x = 50. Each
     * parsed item t goes into slot t, so the order of the data is the slot order, and each page
     * may hold at most 117 items. A null or empty parse leaves that page all empty. Focus starts
     * on the tab bar.
     */
    public final void init() {
        this.font = this.host.getFont();
        this.activeTabImage = UiRenderer.loadCachedImage("/ui/bar_now.png");
        this.inactiveTabImage = UiRenderer.loadCachedImage("/ui/bar_other.png");
        this.slotFrameImage = UiRenderer.loadImage("/ui/47.png");
        this.selectFrameImage = UiRenderer.loadImage("/ui/pack06.png");

        // 格子区域：顶部留出页签栏 + 间距
        this.gridArea = new Rect(
            this.margin,
            this.topOffset,
            this.host.getWidth() - this.margin * 2,
            this.host.getHeight() - this.topOffset - this.margin
        );

        // 页签栏区域：位于格子区域上方
        this.tabBarArea = new Rect(
            this.margin,
            this.topOffset - this.activeTabImage.getHeight(),
            this.host.getWidth() - this.margin * 2,
            this.activeTabImage.getHeight()
        );

        // 页签文字的点击区域
        for (int t = 0; t < this.tabAreas.length; t++) {
            // Tab t is shifted right by the inactive tab width minus 15, so neighbouring tabs
            // overlap by 15 px. The +14 and +5 place the label inside the tab image. These rects
            // are both the label positions in paint and the touch targets in handleInput.
            this.tabAreas[t] = new Rect(
                this.tabBarArea.x + t * (this.inactiveTabImage.getWidth() - 15) + 14,
                this.tabBarArea.y + 5,
                this.font.stringWidth(this.tabNames[t]),
                this.font.getHeight()
            );
        }

        // 9 列 x 13 行 = 117 个格子
        this.slotRects = new int[117][2];
        int gridTotalWidth = 9 * this.slotFrameImage.getWidth();
        int gridTotalHeight = 13 * this.slotFrameImage.getWidth();
        int gridStartX = (this.host.getWidth() - gridTotalWidth) / 2;
        // gridStartY is the vertical slack inside gridArea, and rows are offset by gridArea.y
        // later, so this value is relative to the grid area and not to the screen.
        int gridStartY = (this.gridArea.height - gridTotalHeight) / 2;
        for (int s = 0; s < 117; s++) {
            this.slotRects[s][0] = gridStartX + (s % 9) * this.slotFrameImage.getWidth();
            this.slotRects[s][1] = this.gridArea.y + gridStartY + (s / 9) * this.slotFrameImage.getHeight();
        }

        // 加载背包数据并填入格子
        this.slotItems = new Item[2][117];
        // parseMonsters may return null, which the checks below treat the same as an empty page.
        Item[] firstPage = PacketHandler.parseMonsters(this.firstItemData);
        Item[] secondPage = PacketHandler.parseMonsters(this.secondItemData);
        if (firstPage != null && firstPage.length != 0) {
            for (int t = 0; t < firstPage.length; t++) {
                this.slotItems[0][t] = firstPage[t];
            }
        }
        if (secondPage != null && secondPage.length != 0) {
            for (int t = 0; t < secondPage.length; t++) {
                this.slotItems[1][t] = secondPage[t];
            }
        }

        this.host.hideScene();
        this.tabFocused = true;
    }

    /**
     * Returns null for an empty slot. Every caller checks for null before reading fields.
     */
    private Item currentItem() {
        return this.slotItems[this.tabIndex - 1][this.selectedSlot];
    }

    /* 合成 RGB 颜色值 */
    private static int packRgb(int r, int g, int b) {
        // Puts each 0..255 channel into its own byte. For example, (1, 162, 23) gives 65536 +
        // 41472 + 23 = 107031.
        return r << 16 | g << 8 | b;
    }

    /* 刷新当前格子的详情浮层 */
    private void refreshDetail() {
        // Stays 0 when quality is outside 1..5.
        int textColor = 0;

        // An empty slot drops any tooltip, so one left over from the previous slot is not painted.
        if (this.currentItem() == null) {
            this.detailPanel = null;
            return;
        }

        // 根据品质设置文字颜色：1白 2绿 3蓝 4红 5金
        if (this.currentItem().quality == 1) {
            textColor = packRgb(255, 255, 255);
        } else if (this.currentItem().quality == 2) {
            textColor = packRgb(1, 162, 23);
        } else if (this.currentItem().quality == 3) {
            textColor = packRgb(1, 17, 232);
        } else if (this.currentItem().quality == 4) {
            textColor = packRgb(227, 1, 70);
        } else if (this.currentItem().quality == 5) {
            textColor = packRgb(238, 147, 3);
        }

        int slotX = this.slotRects[this.selectedSlot][0];
        int slotY = this.slotRects[this.selectedSlot][1];
        // The tooltip is anchored to the selected cell, using the fixed slot size and not the
        // frame image size.
        Rect refRect = new Rect(slotX, slotY, this.slotWidth, this.slotHeight);

        // 拼装属性描述：非零属性才显示
        String description = this.currentItem().name;
        if (this.currentItem().attack != 0) {
            description = description + "\n武力:" + this.currentItem().attack;
        }
        if (this.currentItem().value != 0) {
            description = description + "\n法力:" + this.currentItem().value;
        }
        if (this.currentItem().extra != 0) {
            description = description + "\n物防:" + this.currentItem().extra;
        }
        if (this.currentItem().speed != 0) {
            description = description + "\n法防:" + this.currentItem().speed;
        }
        if (this.currentItem().hpBonus != 0) {
            description = description + "\n气血:" + this.currentItem().hpBonus;
        }
        if (this.currentItem().mpBonus != 0) {
            description = description + "\n念力:" + this.currentItem().mpBonus;
        }
        if (this.currentItem().strength != 0) {
            description = description + "\n闪躲:" + this.currentItem().strength;
        }
        if (this.currentItem().agility != 0) {
            description = description + "\n暴击:" + this.currentItem().agility;
        }

        // The tooltip uses the level + "_a.png" icon, while the grid draws level + ".png".
        Image itemIcon = UiRenderer.loadImage("/icon/" + this.currentItem().level + "_a.png");
        this.detailPanel = new Tooltip(this.host, refRect, description, textColor, itemIcon);
        this.detailPanel.setMaxShows(36);
    }

    /* 菜单确认：取出 / 丢弃 / 查看 / 返回 */
    private void onMenuChoice() {
        // Acts only while a menu is open and the slot holds an item. Otherwise the menu is dropped
        // at the end.
        if (this.popupMenu != null && this.currentItem() != null) {
            if (this.popupMenu.getSelectedIndex() == 0) {
                SocketClient socketClient = this.host.getLoader();
                int itemId = this.currentItem().id;
                // Both requests send the whole stack count (extra2), the item id and the page
                // number tabIndex, which is 1 or 2.
                int itemCount = this.currentItem().extra2;
                int page = this.tabIndex;
                NmgWriter packet = PacketFactory.newPacket(50032);
                packet.putInt(15074, itemId);
                packet.putInt(15075, itemCount);
                packet.putInt(15080, page);
                socketClient.send(packet);
                // Paired with hideScene in handleMessage when the reply arrives. The menu is
                // closed right away.
                this.host.showScene(0);
                this.popupMenu = null;
                return;
            } else if (this.popupMenu.getSelectedIndex() == 1) {
                // The view choice pushes a dimmed panel with the item description and returns
                // while leaving popupMenu set, so the menu is still there after the panel goes.
                this.messageBox = new TextPanel(
                    this.host,
                    this.currentItem().description,
                    0,
                    this.host.getHeight() / 4,
                    this.host.getWidth(),
                    this.host.getHeight() / 2
                );
                this.messageBox.setDimmed(true);
                this.host.getScreens().push(this.messageBox);
                return;
            } else if (this.popupMenu.getSelectedIndex() == 2) {
                SocketClient socketClient2 = this.host.getLoader();
                int itemId = this.currentItem().id;
                int itemCount = this.currentItem().extra2;
                int page = this.tabIndex;
                NmgWriter packet2 = PacketFactory.newPacket(50033);
                packet2.putInt(15074, itemId);
                packet2.putInt(15075, itemCount);
                packet2.putInt(15080, page);
                socketClient2.send(packet2);
                this.host.showScene(0);
                this.popupMenu = null;
                return;
            } else if (this.popupMenu.getSelectedIndex() == 3) {
                this.popupMenu = null;
                return;
            }
            // Any other menu index leaves the menu open.
            return;
        }
        this.popupMenu = null;
    }

    /**
     * Draws back to front: background, grid frame, tabs, the selected tab's label, slots, tooltip,
     * menu, and last the base class so its drawing overlays everything else. Each call also
     * advances the blink counter.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        UiRenderer.drawBackPanel(g, 0, 0, this.host.getWidth(), this.host.getHeight());
        UiRenderer.drawPack02Frame(g, this.gridArea);

        int selTab = 0; // 当前选中页签索引
        // Inactive tab labels are drawn in this colour. The selected label uses the colour set
        // after the active tab.
        g.setColor(0);

        // 绘制页签（反向遍历实现层叠）
        for (int t = 1; t >= 0; t--) {
            if (this.tabIndex == t + 1) {
                selTab = t;
            } else {
                // 未选中页签
                g.drawImage(
                    this.inactiveTabImage,
                    this.tabBarArea.x + t * (this.inactiveTabImage.getWidth() - 15),
                    this.tabBarArea.y + this.tabBarArea.height,
                    36
                );
                g.drawString(this.tabNames[t], this.tabAreas[t].x, this.tabAreas[t].y, 20);
            }
        }

        // 绘制选中页签
        g.drawImage(
            this.activeTabImage,
            this.tabBarArea.x + selTab * (this.inactiveTabImage.getWidth() - 15),
            this.tabBarArea.y + 2,
            20
        );

        g.setColor(16777215);

        // 光标闪烁效果
        if (!this.tabFocused || this.blinkCounter % 8 > 4) {
            g.drawString(this.tabNames[selTab], this.tabAreas[selTab].x, this.tabAreas[selTab].y, 20);
        }

        this.blinkCounter++;

        // 绘制格子内容
        for (int s = 0; s < 117; s++) {
            Item slotItem = this.slotItems[this.tabIndex - 1][s];
            if (slotItem != null) {
                // The icon is loaded on the first paint of each item and cached on the Item.
                if (slotItem.icon == null) {
                    slotItem.icon = UiRenderer.loadImage("/icon/" + slotItem.level + ".png");
                }
                g.drawImage(slotItem.icon, this.slotRects[s][0] + 1, this.slotRects[s][1] + 1, 20);
                // 叠加数量
                if (slotItem.extra2 > 1) {
                    int countX = this.slotRects[s][0] + this.slotWidth
                        - UiRenderer.getYellowNumRenderer().measureWidth(slotItem.extra2 + "");
                    int countY = this.slotRects[s][1] + this.slotHeight
                        - UiRenderer.getYellowNumRenderer().getHeight();
                    UiRenderer.getYellowNumRenderer().drawString(String.valueOf(slotItem.extra2), g, countX, countY);
                }
                // The frame is drawn after the icon and the count so that it stays on top of them.
                g.drawImage(this.slotFrameImage, this.slotRects[s][0], this.slotRects[s][1], 20);
            } else {
                // 空格子：黑底 + 边框
                g.setColor(0);
                g.fillRect(this.slotRects[s][0], this.slotRects[s][1], this.slotWidth, this.slotHeight);
                g.drawImage(this.slotFrameImage, this.slotRects[s][0], this.slotRects[s][1], 20);
            }

            // 选中格子高亮框
            if (this.selectedSlot == s && !this.tabFocused) {
                g.setColor(16711680);
                g.drawImage(this.selectFrameImage, this.slotRects[s][0], this.slotRects[s][1], 20);
            }
        }

        // 详情浮层
        if (this.detailPanel != null) {
            this.detailPanel.paint(g);
        }

        // 弹出菜单
        if (this.popupMenu != null) {
            this.popupMenu.paint(g);
        }

        super.paint(g);
    }

    public final boolean handleMessage(NmgReader packet) {
        // getType() is matched against the same numbers passed to PacketFactory.newPacket in
        // onMenuChoice. Returning false reports the message as not handled here.
        switch (packet.getType()) {
            case 50032:
            case 50033: {
                // On status 0, the slot at the current tabIndex and selectedSlot is emptied. This
                // relies on neither value changing between the request and its reply.
                int status = packet.getInt(1);
                String message = packet.getString(2);
                if (status == 0) {
                    this.slotItems[this.tabIndex - 1][this.selectedSlot] = null; // 取出/丢弃成功，清空格子
                }
                this.messageBox = new TextPanel(
                    this.host,
                    message,
                    0,
                    this.host.getHeight() / 4,
                    this.host.getWidth(),
                    this.host.getHeight() / 2
                );
                this.messageBox.setDimmed(true);
                this.host.getScreens().push(this.messageBox);
                // Runs after the slot may have been cleared, so the tooltip disappears with the
                // item.
                this.refreshDetail();
                this.host.hideScene();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /* 打开格子操作菜单 */
    private void openMenu() {
        // When a menu is already open, this call confirms its current choice. When the slot is
        // empty, nothing opens.
        if (this.popupMenu != null) {
            this.onMenuChoice();
        } else if (this.currentItem() != null) {
            // 根据字体创建菜单
            this.popupMenu = new ListMenu(this.menuItems, this.font);
            this.popupMenu.setWidth(this.font.stringWidth(this.menuItems[0]) + 30);
            this.popupMenu.setRowHeight(this.font.getHeight() + 4);
            // Subtraction binds tighter than >> 1, so this centres the menu. With a 240 px host
            // and an 80 px menu, x = 80.
            this.popupMenu.setPosition(
                this.host.getWidth() - (this.font.stringWidth(this.menuItems[0]) + 30) >> 1,
                this.host.getHeight() - (this.font.getHeight() + 4) * this.menuItems.length >> 1
            );
        }
    }

    /**
     * Always returns true. Touch handling first tests the close button, then the tabs and grid
     * when no menu is open, and otherwise passes the touch to the menu. Each direction key handles
     * the tab bar and the grid differently, and the branches reset keys with releaseKey or
     * clearKeys.
     */
    public final boolean handleInput() {
        int touchX;
        int touchY;

        if (this.host.isKeyDown(14)) {
            touchX = this.host.getInput().x;
            touchY = this.host.getInput().y;
            if (super.hitCloseButton(touchX, touchY)) {
                // 点击关闭返回
                super.pressCloseButton();
                this.host.getScreens().remove(this);
            } else if (this.popupMenu == null) {
                // 点击页签
                for (int t = 0; t < this.tabAreas.length; t++) {
                    // Touching the current tab changes nothing. Touching the other tab switches
                    // pages and refreshes the tooltip, but the focus flag stays as it is.
                    if (this.tabAreas[t].contains(touchX, touchY)) {
                        if (this.tabIndex != t + 1) {
                            this.tabIndex = t + 1;
                            this.refreshDetail();
                        }
                        this.host.releaseKey(14);
                        return true;
                    }
                }
                // 点击格子
                for (int s = 0; s < 117; s++) {
                    Rect slotHit = new Rect(
                        this.slotRects[s][0],
                        this.slotRects[s][1],
                        this.slotWidth + 2,
                        this.slotHeight + 2
                    );
                    if (slotHit.contains(touchX, touchY)) {
                        this.selectedSlot = s;
                        this.openMenu();
                        this.refreshDetail();
                        this.host.clearKeys();
                    }
                }
            } else if (this.popupMenu.handleTouch(touchX, touchY)) {
                // 点击菜单项
                this.onMenuChoice();
                this.host.clearKeys();
            } else {
                // 点击菜单外关闭
                this.popupMenu = null;
            }
            // Every touch path releases the key, so one tap is handled once.
            this.host.releaseKey(14);
            return true;
        } else if (this.host.isKeyDown(15)) {
            // 向上切换焦点
            if (!this.tabFocused) {
                if (this.popupMenu != null) {
                    this.popupMenu.selectPrevious();
                } else {
                    // Slots 0..8 form the top row, so moving up from there returns focus to the
                    // tabs and hides the tooltip. Otherwise the selection moves up one row, for
                    // example from 20 to 11.
                    if (this.selectedSlot < 9) {
                        this.tabFocused = true; // 移到页签区
                        this.detailPanel = null;
                    } else {
                        this.selectedSlot -= 9;
                        this.refreshDetail();
                    }
                }
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(16)) {
            // 向下切换焦点
            if (this.tabFocused) {
                // Entering the grid keeps the slot selected last time.
                this.tabFocused = false; // 从页签移到格子区
                this.refreshDetail();
            } else if (this.popupMenu != null) {
                this.popupMenu.selectNext();
            } else {
                // Slots 108..116 form the last row. Adding 9 there would pass slot 116.
                if (this.selectedSlot < 108) {
                    this.selectedSlot += 9;
                }
                this.refreshDetail();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(17)) {
            // 向左切换焦点
            if (this.tabFocused) {
                // Switching pages keeps selectedSlot, so it points to the same cell on the new
                // page. The tooltip is hidden until a grid key refreshes it.
                if (this.tabIndex == 2) {
                    this.tabIndex = 1;
                    this.detailPanel = null;
                }
            } else if (this.popupMenu == null) {
                // A remainder of 0 means the first column, and there is no wrap to the row above.
                if (this.selectedSlot % 9 != 0) {
                    this.selectedSlot--;
                }
                this.refreshDetail();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(18)) {
            // 向右切换焦点
            if (this.tabFocused) {
                if (this.tabIndex == 1) {
                    this.tabIndex = 2;
                    this.detailPanel = null;
                }
            } else if (this.popupMenu == null) {
                // A remainder of 8 means the last column.
                if (this.selectedSlot % 9 != 8) {
                    this.selectedSlot++;
                }
                this.refreshDetail();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(19)) {
            // 确认
            if (!this.tabFocused) {
                // Confirm either opens the menu for the selected slot or, when a menu is open,
                // runs its choice.
                this.openMenu();
            }
            this.host.clearKeys();
        } else {
            // Key 12 only clears keys. Key 13 closes the menu if one is open and otherwise removes
            // this screen. With neither key down, the method returns without clearing keys.
            if (!this.host.isKeyDown(12)) {
                if (!this.host.isKeyDown(13)) {
                    return true;
                }
                if (this.popupMenu != null) {
                    this.popupMenu = null;
                } else {
                    this.host.getScreens().remove(this);
                }
            }
            this.host.clearKeys();
        }
        return true;
    }
}
