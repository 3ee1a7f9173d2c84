/*
 * Shows a wood-panel box that pages through title text, offers a scrolling choice list, or both,
 * depending on the layout given at construction. The caller must call the setter that matches the
 * layout (setTitle for LO_TITLE, setItems for LO_LIST, setTitleAndItems for LO_TITLE_LIST),
 * because each setter ignores other layouts and paint reads the bounds the setter builds. Touches
 * and keys move the selection; confirm either pages the text, moves from title to list, or sends a
 * ScreenMessage carrying selectedId, the chosen value and any context, and then removes the
 * screen.
 */
package game.ui;

import app.Rect;
import app.net.NmgReader;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import app.battle.unit.Unit;
import javax.microedition.lcdui.Graphics;

/**
 * 选择项菜单
 * 一般用于同意或拒绝
 * 操作银行或回城二次确认等
 */

public final class SelectMenu extends GameScreen {
    public final static int LO_TITLE = 1; // 标题布局
    public final static int LO_LIST = 2;  // 列表
    public final static int LO_TITLE_LIST = 3; // 标题 + 列表
    /**
     * One of LO_TITLE, LO_LIST or LO_TITLE_LIST; it decides which setter has effect and how paint,
     * input and confirm behave.
     */
    private int layout;
    private ScrollList subMenu = null;
    private TextPanel titleMenu = null;
    /**
     * Sent as the first message argument. A value of 3 also makes the cancel key leave the menu
     * open.
     */
    private int selectedId;
    /**
     * selection is the current list index. stage 0 means the title is paging in LO_TITLE_LIST, and
     * stage 1 means the list takes input.
     */
    private int selection, stage;  // 当前用户选择
    /**
     * Parallel to the list items: values[selection] is the value sent with the result.
     */
    private int[] values = null;
    private Unit context = null;
    private Rect titleBounds = null; 	// 标题包围盒
    private Rect listBounds = null; 	// 列表包围盒
    /**
     * When true, the title panel is built with height argument 8 instead of 6.
     */
    private boolean wide = false; 	// 是否是宽屏幕

    /**
     * The only constructor that sets selectedId; the other one leaves it 0.
     */
    public SelectMenu(Host gui, int layout, int selectedId) {
        super(gui);
        super.name = "SelectMenu";
        this.layout = layout;
        this.selectedId = selectedId;

        this.stage = 0;

        // 如果屏幕的宽大于200,则为宽屏幕
        if (gui.getWidth() > 200) {
            wide = true;
        }
    }

    public SelectMenu(Host gui, int layout) {
        super(gui);
        super.name = "SelectMenu";
        this.layout = layout;

        this.stage = 0;

        // 如果屏幕的宽大于200,则为宽屏幕
        if (gui.getWidth() > 200) {
            wide = true;
        }
    }

    public void init() {

        // 如果屏幕的宽大于200,则为宽屏幕
        if (host.getWidth() > 200) {
            // Rechecked against the host's width at init, so wide can be set even if the
            // constructor did not set it.
            wide = true;
        }
    }

    public void setTitle(String title) {
        // Has effect only for LO_TITLE.
        switch (layout) {
            case LO_TITLE: {
                int height = 6; // 高度
                if (wide) height = 8; // 如果是宽屏

                // x = w/16 and width = 7w/8 center the panel: with w=240, x=15 and width=210,
                // leaving 15 px on each side.
                this.titleMenu = new TextPanel(host, host.getWidth() / 16, (host.getWidth() * 7) / 8, 2, height, title);
                // paint draws the wood background from this copy of the panel's bounds.
                this.titleBounds = new Rect(titleMenu.getX(), titleMenu.getY(), titleMenu.getWidth(), titleMenu.getHeight());

                WrappedText tp = titleMenu.getText();
                tp.setTextColor(0x00ffffff); // 字体为白色
                break;
            }
        }
    }

    public void setItems(String[] items, int[] values) {
        this.values = values;

        switch (layout) {
            case LO_LIST: {
                // Same horizontal placement as the title, with at most 4 rows visible at once.
                subMenu = new ScrollList(host, items, host.getWidth() / 16, (host.getWidth() * 7) / 8,  /*maxvisible*/4);
                subMenu.setBorderVisible(false);
                // Must exist before paint for LO_LIST.
                this.listBounds = new Rect(subMenu.getX(), subMenu.getY(), subMenu.getWidth(), subMenu.getHeight());
                break;
            }
        }
    }

    public void setTitleAndItems(String title, String[] items, int[] values) {
        this.values = values;

        switch (layout) {
            case LO_TITLE_LIST: {
                final int MAX_VISIBLE = 4;

                int height = 6;
                if (wide) height = 8;

                this.titleMenu = new TextPanel(host, host.getWidth() / 16, (host.getWidth() * 7) / 8, 2, height, title);
                WrappedText tp = titleMenu.getText();
                tp.setTextColor(0x00ffffff);

                // With null or empty items no list is built; then listBounds stays null, paint
                // draws only the title, and a stage-1 touch closes the menu.
                if (items != null && items.length != 0) {
                    subMenu = new ScrollList(host, items, host.getWidth() / 16, (host.getWidth() * 7) / 8, MAX_VISIBLE);
                    subMenu.setBorderVisible(false);
                }

                // 计算整个菜单的高度
                int totalHeight = 0;
                if (subMenu != null) {
                    // Title and list are stacked; for example, a 80 px title and a 100 px list
                    // give 180.
                    totalHeight = titleMenu.getHeight() + subMenu.getHeight();
                } else {
                    totalHeight = titleMenu.getHeight();
                }

                // 修改菜单的位置
                titleMenu.setVerticalOffset((host.getHeight() - totalHeight) / 2);

                // 修改标题的包围盒
                this.titleBounds = new Rect(titleMenu.getX(), titleMenu.getY(), titleMenu.getWidth(), titleMenu.getHeight());

                // 修改列表框的位置
                if (subMenu != null) {
                    // The list's top is set to the title's bottom edge, which must be read after
                    // the title has moved.
                    subMenu.setTop(titleMenu.getY()+titleMenu.getHeight());

                    // 修改列表的包围盒
                    this.listBounds = new Rect(subMenu.getX(), subMenu.getY(), subMenu.getWidth(), subMenu.getHeight());
                }

                // The screen starts in stage 1 here, so the list takes keys and confirm at once.
                this.stage = 1;

                break;
            }
        }
    }

    public void setContext(Unit context) {
        this.context = context;
    }

    private void closeMenu() {
        // Dropping both widgets makes paintTitle and paintList draw nothing if paint runs again.
        this.subMenu = null;
        this.titleMenu = null;
        this.host.getScreens().remove(this);
    }

    public boolean handleMessage(NmgReader in) {
        // Handles no network messages.
        return false;
    }

    public void paint(Graphics g) {
        // Backgrounds are drawn before the content. For LO_TITLE and LO_LIST, the matching setter
        // must have run, or the bounds read here are null.
        if (layout == LO_TITLE) {
            UiRenderer.drawWoodPanel(g, titleBounds.x, titleBounds.y, titleBounds.width, titleBounds.height);
        } else if (layout == LO_LIST) {
            UiRenderer.drawWoodPanel(g, listBounds.x, listBounds.y, listBounds.width, listBounds.height);
        } else if (layout == LO_TITLE_LIST) {
            UiRenderer.drawWoodPanel(g, titleBounds.x, titleBounds.y, titleBounds.width, titleBounds.height);

            if (listBounds != null) {
                UiRenderer.drawWoodPanel(g, listBounds.x, listBounds.y, listBounds.width, listBounds.height);
            }
        }

        switch (layout) {
            case LO_TITLE:
                paintTitle(g);
                break;
            case LO_LIST:
                paintList(g);
                break;
            case LO_TITLE_LIST:
                paintTitle(g);
                paintList(g);
                break;
        }
    }

    private void paintTitle(Graphics g) {
        if (titleMenu != null) {
            titleMenu.paint(g);
        }
    }

    private void paintList(Graphics g) {
        if (subMenu != null) {
            subMenu.paint(g);
        }
    }

    public boolean handleInput() {
        // 客户端输入
        if (host.isKeyDown(14)) {
            // Touches are handled by layout and stage, and the key is always consumed afterwards.
            int x = host.getInput().x;
            int y = host.getInput().y;
            switch (layout) {
                case LO_TITLE:
                    if (titleMenu != null && titleMenu.contains(x, y)) {
                        confirm();
                    }
                    break;
                case LO_LIST:
                    if (subMenu != null) {
                        // 点击item
                        if (subMenu.selectAt(x, y)) {
                            selection = subMenu.getSelectedIndex();
                            confirm();
                        } else {
                            // 点击屏幕
                            if (subMenu.clickUp(x, y)) {
                                selection = subMenu.getSelectedIndex();
                            } else {
                                // 松开屏幕
                                if (subMenu.clickDown(x, y)) {
                                    selection = subMenu.getSelectedIndex();
                                }
                            }
                        }
                    }
                    break;
                case LO_TITLE_LIST:
                    switch (stage) {
                        case 0: {
                            // In stage 0 a touch on the title pages it, the same as pressing
                            // confirm.
                            if (titleMenu != null && titleMenu.contains(x, y)) {
                                confirm();
                            }
                            break;
                        }
                        case 1: {
                            if (subMenu != null) {
                                // 点击item
                                if (subMenu.selectAt(x, y)) {
                                    selection = subMenu.getSelectedIndex();
                                    confirm();
                                } else {
                                    // 点击屏幕
                                    if (subMenu.clickUp(x, y)) {
                                        selection = subMenu.getSelectedIndex();
                                    } else {
                                        // 松开屏幕
                                        if (subMenu.clickDown(x, y)) {
                                            selection = subMenu.getSelectedIndex();
                                        }
                                    }
                                }
                            } else {
                                // 关闭菜单
                                closeMenu();
                            }
                            break;
                        }
                    }
                    break;
            }

            super.consume(14);
            return true;
        }

        // 客户端输入-确认
        if (host.isKeyDown(19)) {
            confirm();
            super.consume(19);
            return true;
        }

        // 客户端输入-上
        if (host.isKeyDown(15)) {
            switch (layout) {
                case LO_LIST:
                    if (subMenu != null) {
                        // selectPrevious returns the new index, which is stored as the selection
                        // to send.
                        selection = subMenu.selectPrevious();
                    }
                    break;
                case LO_TITLE_LIST:
                    if (subMenu != null && stage == 1) {
                        selection = subMenu.selectPrevious();
                    }
                    break;
            }

            super.consume(15);
            return true;
        }

        // 客户端输入-下
        if (host.isKeyDown(16)) {
            switch (layout) {
                case LO_LIST:
                    if (subMenu != null) {
                        selection = subMenu.selectNext();
                    }
                    break;
                case LO_TITLE_LIST:
                    if (subMenu != null && stage == 1) {
                        selection = subMenu.selectNext();
                    }
                    break;
            }

            super.consume(16);
            return true;
        }

        // 客户端输入-取消
        if (host.isKeyDown(13)) {
            // With selectedId 3 the cancel key is consumed but the menu stays open.
            if (selectedId != 3)
                closeMenu();
            super.consume(13);
            return true;
        }

        // Keys other than touch, confirm, up, down and cancel return false.
        return false;
    }

    private void confirm() {
        switch (layout) {
            case LO_TITLE:
                // Each confirm shows the next page of the title; after the last page the menu
                // closes without sending a result.
                if (titleMenu.hasMore()) {
                    titleMenu.advance();
                } else {
                    closeMenu();
                }

                break;
            case LO_LIST:
                // An out-of-range selection leaves the menu open and sends nothing.
                if (isSelectionValid()) {
                    // 传递选中的消息
                    sendResult();
                    closeMenu();
                }

                break;
            case LO_TITLE_LIST:
                switch (stage) {
                    case 0: {
                        // 继续标题提示
                        if (titleMenu.hasMore()) {
                            titleMenu.advance();
                        } else {
                            // 准确选项列表
                            stage = 1;
                        }
                        break;
                    }
                    case 1: {
                        // 选择子菜单
                        if (subMenu == null) {
                            closeMenu();
                        }
                        if (isSelectionValid()) {
                            sendResult();
                            closeMenu();
                        }
                        break;
                    }
                }
                break;
        }
    }

    /**
     * 传递选中的消息
     */
    private void sendResult() {
        // Sends nothing when there is no list.
        Object[] data = null;
        Integer selId = null;
        Integer selValues = null;
        if (subMenu == null) {
            return;
        }
        selId = new Integer(selectedId);
        // 对话框的值
        if (values != null) {
            // Needs values to be at least as long as the list. With values null, the second
            // argument is null.
            selValues = new Integer(values[selection]);
        }
        data = new Object[]{selId, selValues};
        // 上下文
        if (context != null) {
            // When a context unit is set, it is passed as a third argument.
            data = new Object[]{selId, selValues, context};
        }
        // Uses the screen's inherited tag with this screen's name.
        ScreenMessage message = new ScreenMessage(tag, name); // 选择
        message.args = data;
        // The raw index goes with the message alongside the mapped value.
        message.index = selection;

        send(message);
    }

    /**
     * 判断是否选中有效项
     * @return
     */
    private boolean isSelectionValid() {
        // Valid means 0 <= selection < item count; with 4 items, 0 through 3 pass and 4 fails. No
        // list always counts as valid.
        return subMenu == null || (selection >= 0 && selection < subMenu.getItemCount());
    }

    public boolean update() {
        switch (layout) {
            case LO_LIST:
            case LO_TITLE_LIST:
                // Only list layouts need a tick for the list. The method always returns true.
                if (subMenu != null) subMenu.update();
                break;
        }

        return true;
    }
}
