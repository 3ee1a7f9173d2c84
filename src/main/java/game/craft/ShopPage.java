/*
 * Shop screen made of an item grid, a balance line and a chain of modal overlays that lead to a
 * purchase request. Touch (handleInput) and keys (handleKey) go to the first non-null overlay in
 * the order confirm, quantity, message, info, tip, and only then to the grid. Picking a cell opens
 * infoDialog, onItemSelected then opens a quantity prompt or a confirm box, and onConfirm sends
 * the request and shows scene 0. handleMessage takes replies 30101, 42004 and 42006, which hide
 * that scene, show text or set the balance.
 */
package game.craft;

import app.Rect;
import core.event.ResultListener;
import app.codec.ByteCodec;
import app.battle.unit.Item;
import app.net.NmgReader;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ConfirmItem;
import game.ui.InputItem;
import game.ui.MessageDialog;
import game.ui.WrappedText;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 商城场景 — 支持道具商店和点卡商店两种模式。 */
public final class ShopPage extends GameScreen implements ResultListener {

    // ========== 字体和布局 ==========
    private Font font = null;
    /**
     * The host canvas. Its size positions every overlay, and its getGameAction turns key codes
     * into actions in handleKey.
     */
    private Canvas canvas;

    /**
     * Soft-key button in the bottom-right corner. A tap on it dismisses the message, info or tip
     * overlay; when none is open and the list has items, the tap closes the page.
     */
    private Button softKeys;

    /** 道具列表 */
    private Vector items;
    // ========== 弹窗组件 ==========
    private WrappedText infoDialog;
    /**
     * Holds server reply text. Taps inside it or FIRE scroll it to the end, and the next one drops
     * it.
     */
    private WrappedText messageDialog;
    /**
     * Built only in the point-shop mode, in the constructor, so it is the first overlay shown. A
     * tap on it or on the soft key removes it, and so do FIRE and the close key.
     */
    private WrappedText tipDialog;
    /** 信息面板区域 */
    private Rect listArea;
    /** 余额文本 */
    private String balanceText = null;

    /**
     * Shown only for items with stackMax 1; its result is handled in onQuantityResult.
     */
    private InputItem quantityPrompt;

    /**
     * Final yes/no step. Its title, "buy" or "cmcc", decides which request onConfirm sends.
     */
    private ConfirmItem confirmDialog;

    // ========== 类型和待处理值 ==========
    /** 商城类型：1-金币商店，2、3-点数商店 */
    private int shopType = 0;
    /** 服务器返回的待确认值 */
    private int pendingValue = 0;

    // ========== 渠道和支付 ==========
    /** 是否点卡商店模式 */
    private boolean isPointShop;
    /** 充值状态 */
    private int loadState;
    /** 当前选中的道具 */
    private Item selectedItem = null;

    // ========== 标题 ==========
    private String title = "商店";
    /**
     * Rectangle for the title text, centred inside the title image; both are computed in the
     * constructor.
     */
    private Rect titleRect;
    private Image titleImage;
    private Rect titleImageRect;

    // ========== 网格控件 ==========
    private ItemGrid itemGrid;

    /**
     * 创建商城场景。
     *
     * @param host 宿主
     * @param type 1=金币商店，2、3=点数商店
     * @param items 道具列表
     */
    public ShopPage(Host host, int type, Vector items) {
        super(host);
        this.name = "ShopPage";
        super.setBounds(0, 0, host.getWidth(), host.getHeight());
        shopType = type;
        this.items = items;

        // The point-shop mode needs shop type 2 and a channelId equal to "1000". Every other
        // combination, type 3 included, uses the plain balance and purchase paths.
        if (this.shopType == 2) {
            this.isPointShop = GameConfig.channelId.equals("1000");
        } else {
            this.isPointShop = false;
        }

        // 初始化字体
        this.font = host.getFont();
        this.canvas = host.getThis();
        this.softKeys = new Button(host, 1);
        // The soft keys sit 5 px in from the bottom-right corner of the canvas.
        this.softKeys.setPosition(((Displayable)this.canvas).getWidth() - this.softKeys.getWidth()
                - 5, ((Displayable)this.canvas).getHeight() - this.softKeys.getHeight() - 5);

        // 初始化标题
        this.titleImage = UiRenderer.loadImage("/ui/stat01.png");
        // The title image is centred horizontally 8 px from the top, and the title text is centred
        // inside it. For example, a 120x40 image on a 240 px page sits at x 60, and a 32x16 string
        // inside it lands at (104, 20).
        this.titleImageRect = new Rect((this.bounds.width - this.titleImage.getWidth()) >> 1,
                8,
                this.titleImage.getWidth(),
                this.titleImage.getHeight());
        this.titleRect = new Rect(this.titleImageRect.x + ((this.titleImageRect.width - this.font.stringWidth(this.title)) >> 1),
                this.titleImageRect.y
                + ((this.titleImageRect.height - this.font.getHeight()) >> 1),
                this.font.stringWidth(this.title),
                this.font.getHeight());
        // The grid fills the page below the title image, 10 px in from each side, and stops above
        // the soft keys. On 240x320 with a 40 px title image and 20 px soft keys it is (10, 50,
        // 220, 240).
        this.itemGrid = new ItemGrid(this,
                host,
                this.bounds.x + 10,
                this.bounds.y + this.titleImageRect.height + 10,
                this.bounds.width - 20,
                this.bounds.height - this.titleImageRect.height - this.softKeys.getHeight() - 20);
        if (this.isPointShop) {
            this.tipDialog = new WrappedText("购买提示: 100点等同于1元人民币，点数余额不足时购买道具将会用话费自动充值补足点数 。",
                    ((Displayable)this.canvas).getWidth(),
                    ((Displayable)this.canvas).getHeight() / 2,
                    this.font);
            this.tipDialog.setPosition(0, ((Displayable)this.canvas).getHeight() / 4);
        }

        // 初始化信息面板区域
        this.listArea = new Rect(10,
                host.getWidth() >> 2,
                host.getWidth() - 20,
                host.getHeight() >> 1);
    }

    public void init() {
        // The point shop asks the server for its balance and shows a placeholder until reply 42006
        // arrives. Types 1, 2 and 3 read a player value locally. For any other type balanceText
        // stays null and no balance is drawn.
        if (this.isPointShop) {
            this.balanceText = "当前余额: 请稍候...";
            this.host.getLoader().send(PacketFactory.buildShowRankDefault());
            return;
        }

        if (shopType == 1) {
            this.balanceText = new StringBuffer().append("金: ")
                    .append(this.host.getScreenManager().player.lookupValue(2047)).toString();
            return;
        }

        if (shopType == 2 || shopType == 3) {
            this.balanceText = new StringBuffer().append("点: ")
                    .append(this.host.getScreenManager().player.lookupValue(2058)).toString();
        }
    }

    /**
     * These package-level static accessors give other classes in this package read access to the
     * page's fields.
     */
    static Vector getItems(ShopPage page) {
        return page.items;
    }

    static Font getFont(ShopPage page) {
        return page.font;
    }

    static int getShopType(ShopPage page) {
        return page.shopType;
    }

    static boolean isPointShop(ShopPage page) {
        return page.isPointShop;
    }

    /** 设置道具列表 */
    public void setItems(Vector items) {
        // Only the vector reference is replaced; handleInput's size test reads it on the next tap.
        this.items = items;
    }

    /** 释放列表资源 */
    public void releaseResources() {
        // Both close paths, the soft-key tap and the close key, call this before the page removes
        // itself.
        if (this.itemGrid != null) {
            this.itemGrid.releaseResources();
        }
    }

    public void paint(Graphics g) {
        g.setFont(this.font);

        // Layers are drawn back to front: frame and title, the grid, each overlay on its own back
        // panel at listArea, the balance, then the quantity prompt and confirm box, and the soft
        // keys last.
        UiRenderer.drawBackPanel(g, 0, 0, this.bounds.width, this.bounds.height);
        UiRenderer.drawPack01Frame(g, this.bounds);
        g.drawImage(this.titleImage,
                this.titleImageRect.x,
                this.titleImageRect.y,
                20);
        g.setColor(0xE98503);
        g.drawString(this.title,
                this.titleRect.x,
                this.titleRect.y,
                20);

        if (this.itemGrid != null) {
            this.itemGrid.paint(g);
        }
        if (this.messageDialog != null) {
            UiRenderer.drawBackPanel(g,
                    this.listArea.x,
                    this.listArea.y,
                    this.listArea.width,
                    this.listArea.height);
            this.messageDialog.paint(g);
        }
        if (this.infoDialog != null) {
            UiRenderer.drawBackPanel(g,
                    this.listArea.x,
                    this.listArea.y,
                    this.listArea.width,
                    this.listArea.height);
            this.infoDialog.paint(g);
        }
        if (this.tipDialog != null) {
            UiRenderer.drawBackPanel(g,
                    this.listArea.x,
                    this.listArea.y,
                    this.listArea.width,
                    this.listArea.height);
            this.tipDialog.paint(g);
        }
        if (this.balanceText != null) {
            int oldColor = g.getColor();
            g.setColor(0xffffff);
            // Non-point shops rebuild the balance text every frame, so changes to the player
            // values show at once. The point shop keeps the text set by init or handleMessage.
            if (!this.isPointShop) {
                if (shopType == 1) {
                    this.balanceText = new StringBuffer()
                            .append("金: ")
                            .append(this.host.getScreenManager().player.lookupValue(2047))
                            .toString();
                } else if (shopType == 2 || shopType == 3) {
                    this.balanceText = new StringBuffer().append("点: ")
                            .append(this.host.getScreenManager().player.lookupValue(2058))
                            .toString();
                }
            }
            // The balance is drawn at the left edge, level with the top of the soft keys, and the
            // previous colour is restored afterwards.
            g.drawString(this.balanceText, 10, this.softKeys.getY(), 20);
            g.setColor(oldColor);
        }

        if (this.quantityPrompt != null) {
            this.quantityPrompt.paint(g);
        }

        if (this.confirmDialog != null) {
            this.confirmDialog.paint(g);
        }

        this.softKeys.paint(g);
    }

    public boolean handleMessage(NmgReader in) {
        // getType() supplies the command id here. Handled commands return true; unknown ones,
        // or a read failure, return false.
        int cmd = in.getType();
        try {
            switch (cmd) {
                // Reply 30101: field 1 is read and dropped. The text in field 2 closes the
                // confirm, quantity and info overlays and becomes a message box, and the scene
                // opened by the purchase is hidden.
                case 30101:
                    in.getInt(1);
                    String context2 = in.getString(2);
                    this.host.hideScene();
                    this.confirmDialog = null;
                    this.quantityPrompt = null;
                    this.infoDialog = null;
                    this.messageDialog = new WrappedText(context2,
                            ((Displayable)this.canvas).getWidth(),
                            ((Displayable)this.canvas).getHeight() / 2,
                            this.font);
                    this.messageDialog.setPosition(this.listArea.x + 5,
                            ((Displayable)this.canvas).getHeight() / 4);
                    return true;
                case 42004:
                    this.host.hideScene();
                    // Field 10125 decides the branch. A value of 0 keeps the flow open: loadState
                    // becomes 1, field 3200 is saved in pendingValue and the text goes into
                    // infoDialog. The next FIRE or tap there reaches onItemSelected, whose "cmcc"
                    // confirm then sends pendingValue with flag 1.
                    this.loadState = in.getInt(10125);
                    if (this.loadState == 0) {
                        this.loadState = 1;
                        this.pendingValue = in.getInt(3200);
                        String context1 = in.getString(2);
                        this.infoDialog = new WrappedText(context1,
                                ((Displayable)this.canvas).getWidth(),
                                ((Displayable)this.canvas).getHeight() / 2,
                                this.font);
                        this.infoDialog.setPosition(0,
                                ((Displayable)this.canvas).getHeight() / 4);
                        return true;
                    }
                    // Any other result ends the flow with a message box, and the point shop then
                    // requests a fresh balance.
                    String context = in.getString(2);
                    this.messageDialog = new WrappedText(context,
                            ((Displayable)this.canvas).getWidth(),
                            ((Displayable)this.canvas).getHeight() / 2,
                            this.font);
                    this.messageDialog.setPosition(0,
                            ((Displayable)this.canvas).getHeight() / 4);
                    if (this.isPointShop) {
                        this.balanceText = "当前余额: 请稍候...";
                        this.host.getLoader().send(PacketFactory.buildShowRankDefault());
                    }
                    return true;
                case 42006:
                    // Reply 42006 carries the point balance in field 10126 and replaces the
                    // placeholder text.
                    int point = in.getInt(10126);
                    this.balanceText = new StringBuffer().append("当前余额: ")
                            .append(point)
                            .toString();
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each frame goes to the grid, which times its arrow blink; returns false.
     */
    public boolean update() {
        if (this.itemGrid != null) {
            this.itemGrid.handleInput();
        }
        return false;
    }

    /**
     * 处理触摸点击事件。
     *
     * @return 是否处理了点击
     */
    public boolean handleInput() {
        // Only key 14 is handled here: it reads the input point and passes it to the topmost
        // overlay. Every key 14 press sets consumed to true, whether or not anything was hit, so
        // consume(14) runs for it.
        boolean consumed = false;
        if (host.isKeyDown(14)) {
            consumed = true;
            int touchX = host.getInput().x;
            int touchY = host.getInput().y;
            if (this.confirmDialog != null) {
                if (this.confirmDialog.handleClick(touchX, touchY)) {
                    this.onConfirm();
                }
            } else if (this.quantityPrompt != null) {
                // Taps go to the prompt, and its result code goes to onQuantityResult as with
                // keys.
                this.onQuantityResult(this.quantityPrompt.handleTouch(touchX,
                        touchY,
                        this.host.getDisplay(),
                        this.host.getThis()));
            } else if (this.messageDialog != null) {
                // A tap on the soft keys closes the message. A tap inside it scrolls it, and the
                // tap after the last page closes it. Taps elsewhere leave it open.
                if (!this.softKeys.contains(touchX, touchY)) {
                    if (this.messageDialog.contains(touchX, touchY)) {
                        if (this.messageDialog.canScrollDown()) {
                            this.messageDialog.scrollDown();
                        } else {
                            this.messageDialog = null;
                        }
                    }
                } else {
                    this.messageDialog = null;
                }
            } else if (this.infoDialog != null) {
                if (this.softKeys.contains(touchX, touchY)) {
                    this.infoDialog = null;
                } else if (this.infoDialog.contains(touchX, touchY)) {
                    this.onItemSelected();
                }
            } else if (this.tipDialog != null) {
                if (this.softKeys.contains(touchX, touchY)) {
                    this.tipDialog = null;
                } else if (this.tipDialog.contains(touchX, touchY)) {
                    this.tipDialog = null;
                }
            } else if (this.items.size() > 0) {
                if (this.softKeys.contains(touchX, touchY)) {
                    this.releaseResources();
                    this.host.getScreens().remove(this);
                } else if (this.itemGrid.arrowImage != null) {
                    if (this.itemGrid.upArrow.contains(touchX, touchY)) {
                        this.itemGrid.selectPrevious();
                        this.host.clearKeys();
                    } else if (this.itemGrid.downArrow.contains(touchX, touchY)) {
                        this.itemGrid.selectNext();
                        this.host.clearKeys();
                    } else if (this.itemGrid.selectedCell != null) {
                        ItemCell cell = this.itemGrid.selectedCell;
                        if (cell != null) {
                            if (this.isPointShop) {
                                // The point shop resets loadState to 0, so the next "cmcc" confirm
                                // sends the item id rather than a pending server value.
                                this.loadState = 0;
                            }
                            this.selectedItem = cell.item;
                            StringBuffer sb1 = new StringBuffer();
                            sb1.append(this.selectedItem.name);
                            sb1.append("\n");
                            sb1.append(this.selectedItem.description);
                            this.infoDialog = new WrappedText(sb1.toString(),
                                    this.listArea.width,
                                    this.listArea.height,
                                    this.font);
                            this.infoDialog.setPosition(this.listArea.x, this.listArea.y);
                            this.host.clearKeys();
                        }
                    }
                }
            }
        }
        if (consumed) {
            super.consume(14);
        }
        return consumed;
    }

    /** 当道具被选中的时候。 */
    private void onItemSelected() {
        // Scrolling comes first: the info text has to be shown to its end before the next step
        // opens.
        if (this.infoDialog.canScrollDown()) {
            this.infoDialog.scrollDown();
            this.host.clearKeys();
            return;
        }
        // The point shop skips the quantity step and leaves infoDialog open under the confirm box;
        // onConfirm clears it on yes.
        if (this.isPointShop) {
            this.confirmDialog = new ConfirmItem(this.host,
                    "确定购买",
                    ((Displayable)this.canvas).getWidth(),
                    "cmcc");
            this.confirmDialog.setPosition((((Displayable)this.canvas).getWidth()
                    - this.confirmDialog.getWidth()) / 2,
                    (((Displayable)this.canvas).getHeight()
                    - this.confirmDialog.getHeight()) / 2);
            return;
        }
        this.infoDialog = null;
        // The cell is read again from the grid, so the item bought is the grid's selection at this
        // moment. With no selected cell the info overlay just closes.
        ItemCell selectedCell = this.itemGrid.selectedCell;
        if (selectedCell != null) {
            this.selectedItem = selectedCell.item;
            // Countable items (stackMax == 1) ask for a quantity, limited to two digits and
            // prefilled with 1; other items buy exactly one.
            if (this.selectedItem.stackMax == 1) {
                this.quantityPrompt = new InputItem(this.host,
                        "请输入数量：",
                        ((Displayable)this.canvas).getWidth(),
                        "buy");
                this.quantityPrompt.setPosition((((Displayable)this.canvas).getWidth()
                        - this.quantityPrompt.getWidth()) / 2,
                        (((Displayable)this.canvas).getHeight()
                        - this.quantityPrompt.getHeight()) / 2);
                this.quantityPrompt.setMaxChars(2);
                this.quantityPrompt.selectFirst();
                this.quantityPrompt.setText("1");
            } else {
                this.selectedItem.buyCount = 1;
                this.confirmDialog = new ConfirmItem(this.host,
                        new StringBuffer().append("你确定要购买")
                        .append(this.selectedItem.name)
                        .append("么？")
                        .toString(),
                        ((Displayable)this.canvas).getWidth(),
                        "buy");
                this.confirmDialog.setPosition((((Displayable)this.canvas).getWidth()
                        - this.confirmDialog.getWidth()) / 2,
                        (((Displayable)this.canvas).getHeight()
                        - this.confirmDialog.getHeight()) / 2);
            }
        }
    }

    /** 处理确认窗口的操作 */
    private void onConfirm() {
        // Only a yes choice sends anything. On no, the lines after the branch just clear keys and
        // drop the box.
        if (this.confirmDialog.isYesSelected()) {
            if ("buy".equals(this.confirmDialog.getTitle())) {
                this.confirmDialog = null;
                // Sends the id, count and shop type, then switches to scene 0. The 30101 and 42004
                // handlers in handleMessage hide it again.
                this.host.getLoader().send(PacketFactory.buildUpgradeRequest(this.selectedItem.id,
                        this.selectedItem.buyCount,
                        this.shopType));
                this.host.showScene(0);
            } else if ("cmcc".equals(this.confirmDialog.getTitle())) {
                this.messageDialog = null;
                this.infoDialog = null;
                // loadState 0, set when an item was just opened, sends the item id with flag 0.
                // Otherwise, as after a 42004 reply with result 0, pendingValue is sent with flag
                // 1.
                if (this.loadState == 0) {
                    this.host.getLoader().send(PacketFactory.buildShowRankTier(this.selectedItem.id,
                            0));
                } else {
                    this.host.getLoader().send(PacketFactory.buildShowRankTier(this.pendingValue,
                            1));
                }
                this.host.showScene(0);
            }
        }
        this.host.clearKeys();
        this.confirmDialog = null;
    }

    /** 当确认了数量时。 */
    private void onQuantityResult(int action) {
        // Action 1 reads the entered text and action 2 just drops the prompt; other values leave
        // it open. After action 1 the prompt is dropped unless the text is not numeric; then a
        // MessageDialog appears and the prompt stays for correction.
        if (action == 1) {
            if ("buy".equals(this.quantityPrompt.getTitle())) {
                String text = this.quantityPrompt.getText().trim();
                // Blank text or a count of 0 closes the prompt without a confirm box.
                if (text.length() > 0) {
                    if (!ByteCodec.isNumeric(text.trim())) {
                        new MessageDialog(this.host, "请输入正确的数量。");
                        this.host.clearKeys();
                        return;
                    }
                    int qty = Integer.parseInt(text);
                    if (qty > 0) {
                        // Counts above 99 are capped at 99. Entering 7 gives the confirm text
                        // 你确定要购买7个<name>么？.
                        if (qty > 99) {
                            qty = 99;
                        }
                        ItemCell selectedCell = this.itemGrid.selectedCell;
                        if (selectedCell != null) {
                            this.selectedItem = selectedCell.item;
                            this.selectedItem.buyCount = qty;
                            this.confirmDialog = new ConfirmItem(this.host,
                                    new StringBuffer().append("你确定要购买")
                                    .append(this.selectedItem.buyCount)
                                    .append("个")
                                    .append(this.selectedItem.name)
                                    .append("么？")
                                    .toString(),
                                    ((Displayable)this.canvas).getWidth(),
                                    "buy");
                            this.confirmDialog.setPosition((((Displayable)this.canvas).getWidth()
                                    - this.confirmDialog.getWidth()) >> 1,
                                    (((Displayable)this.canvas).getHeight()
                                    - this.confirmDialog.getHeight()) >> 1);
                        }
                        this.host.clearKeys();
                    }
                }
            }
            this.quantityPrompt = null;
        } else if (action == 2) {
            this.quantityPrompt = null;
            this.host.clearKeys();
        }
    }

    /** 键盘按键事件处理。 */
    public void handleKey(int keyCode) {
        // Key codes become game actions: 2 (LEFT) picks yes, 5 (RIGHT) picks no, and 8 (FIRE)
        // commits. The close key is compared as a raw code against GameConfig.closeKeyCode.
        int action = this.canvas.getGameAction(keyCode);
        if (this.confirmDialog != null) {
            if (action == 2) {
                this.confirmDialog.setYesSelected(true);
                this.host.clearKeys();
            } else if (action == 5) {
                this.confirmDialog.setYesSelected(false);
                this.host.clearKeys();
            } else if (action == 8) { //FIRE
                this.onConfirm();
            }
        } else if (this.quantityPrompt != null) {
            // The prompt takes the action and returns its own result code, which onQuantityResult
            // interprets.
            action = this.quantityPrompt.handleKey(action,
                    this.host.getDisplay(),
                    this.host.getThis());
            this.onQuantityResult(action);
        } else if (this.messageDialog != null) {
            if (action == 8) {
                if (this.messageDialog.canScrollDown()) {
                    this.messageDialog.scrollDown();
                    this.host.clearKeys();
                } else {
                    this.messageDialog = null;
                    this.host.clearKeys();
                }
            }
            // This test comes after the FIRE test, so the close key drops the message even after a
            // scroll in the same call.
            if (keyCode == GameConfig.closeKeyCode) {
                this.messageDialog = null;
                this.host.clearKeys();
            }
        } else if (this.infoDialog != null) {
            if (action == 8) {
                this.onItemSelected();
                // Returns before clearKeys; onItemSelected clears keys itself only when it
                // scrolls.
                return;
            } else if (keyCode == GameConfig.closeKeyCode) {
                this.infoDialog = null;
            }
            this.host.clearKeys();
        } else if (this.tipDialog != null) {
            if (action == 8) {
                this.tipDialog = null;
            } else if (keyCode == GameConfig.closeKeyCode) {
                this.tipDialog = null;
            }
            this.host.clearKeys();
        } else if (this.itemGrid != null) {
            // The grid branch reads the host key state rather than keyCode. Key 19 opens the info
            // overlay for the selected cell, and keys 17/15 and 18/16 move the selection.
            if (this.host.isKeyDown(19)) {
                ItemCell selectedItem = this.itemGrid.selectedCell;
                if (selectedItem != null) {
                    if (this.isPointShop) {
                        this.loadState = 0;
                    }
                    this.selectedItem = null;
                    this.selectedItem = selectedItem.item;
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(this.selectedItem.name);
                    sb2.append("\n");
                    sb2.append(this.selectedItem.description);
                    this.infoDialog = new WrappedText(sb2.toString(),
                            this.listArea.width,
                            this.listArea.height,
                            this.font);
                    this.infoDialog.setPosition(this.listArea.x, this.listArea.y);
                    this.host.clearKeys();
                }
            } else if (this.host.isKeyDown(17)
                    || this.host.isKeyDown(15)) {
                this.itemGrid.selectPrevious();
                this.host.clearKeys();
            } else if (this.host.isKeyDown(18)
                    || this.host.isKeyDown(16)) {
                this.itemGrid.selectNext();
                this.host.clearKeys();
            }
            // The close key also releases grid resources and removes the page, after any selection
            // move made in the same call.
            if (keyCode == GameConfig.closeKeyCode) {
                this.host.clearKeys();
                this.releaseResources();
                this.host.getScreens().remove(this);
            }
        }
    }

    /** 当使用道具的购买确定的时候。 */
    public void confirmPayment(boolean confirmed) {
        // True sends the same purchase request as a yes on "buy", for the current selectedItem,
        // but does not show scene 0. False sends ScreenMessage 1002 tagged with this page's name,
        // then removes the page and clears keys.
        if (confirmed) {
            this.host.getLoader().send(PacketFactory.buildUpgradeRequest(this.selectedItem.id,
                    this.selectedItem.buyCount,
                    this.shopType));
        } else {
            ScreenMessage message = new ScreenMessage(1002, this.name);
            this.send(message);
            this.host.getScreens().remove(this);
            this.host.clearKeys();
        }
    }
}
