/*
 * Lets the player put an equipment and an optional material into two slots, shows server text
 * about the result, and sends the synthesis request. init lays everything out from the host size
 * and the loaded images. equipment and material are set only through setEquipment and setMaterial,
 * which the PlayerPanel screens pushed from onAction receive this screen for through enableEnhance
 * and enableAdd. Each of those setters sends a preview request, and handleMessage writes the reply
 * into infoText or extraText and rebuilds the wrapped text with layoutText. selectedSection drives
 * the highlight in paint, the branch taken by onAction, and the arrow-key moves in handleInput.
 */
package game.craft;

import app.Rect;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.Host;
import core.ui.GameScreen;
import app.battle.unit.Item;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.WrappedText;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Synthesis screen: pick an equipment and an optional material through PlayerPanel, fetch previews
 * from the server, then send the synthesis request. Focus covers five sections: three on the slot
 * row and the two buttons below.
 */
public final class SynthesisScreen extends GameScreen {

    private Font font = null; // 场景字体
    private Rect leftPanelArea = null; // 主操作面板区域
    private Rect equipSlotArea = null; // 装备槽区域
    private Rect itemSlotArea = null; // 材料槽区域
    private Rect equipSlotInnerArea = null; // 面板内的装备图标框
    private Rect itemSlotInnerArea = null; // 面板内的材料图标框
    private Rect doneButtonArea = null; // 合成按钮区域（done.png）
    private Rect listArea = null; // 说明文字区域
    private Button cancelButton;
    private Button confirmButton;
    private ListMenu popupMenu = null; // 弹出操作菜单
    private Image emptySlotImage = null; // 空槽背景图（empty_bar.png）
    private Image equipIconImage = null; // 当前装备图标
    private Image itemIconImage = null; // 当前材料图标
    private Image doneImage = null; // 合成按钮图（done.png）
    /**
     * Positions: 0, 1 and 2 run left to right on the slot row (equipment slot, done button,
     * material slot), and 3 and 4 are the left and right buttons below. Sections 3 and 4 are
     * marked by pressed buttons and not by a rectangle.
     */
    private int selectedSection = 0; // 焦点索引（0装备槽 1合成按钮 2材料槽 3菜单 4返回）
    private int panelMargin = 8; // 面板外边距
    private int panelGap = 10; // 面板与底部槽区垂直间距
    private int slotMargin = 20; // 底部槽区水平边距
    private int slotInset = 5; // 内框相对面板的偏移
    private Item equipment = null; // 已选装备
    private Item material = null; // 已选材料
    /**
     * Shown first. handleMessage and setEquipment replace it, and layoutText must run afterwards
     * for the change to appear.
     */
    private String infoText = null; // 第一条信息（装备详情/过程提示）
    private String extraText = null; // 第二条信息（加成说明）
    /**
     * Rebuilt by every layoutText call. extraBlock is kept when extraText is empty.
     */
    private WrappedText infoBlock = null; // 文本面板1
    private WrappedText extraBlock = null; // 文本面板2
    private String[] menuItems = {"1.添加装备", "2.添加物品", "0.返回"};

    public SynthesisScreen(Host host) {
        super(host);
    }

    /**
     * Builds the layout. The panel is 8 px in from the edges. The equipment slot sits slotMargin
     * from the left and the material slot slotMargin from the right, both panelGap below the
     * panel. The closing layoutText call makes infoBlock exist before the first paint.
     */
    public final void init() {
        this.font = this.host.getFont();
        this.emptySlotImage = UiRenderer.loadCachedImage("/ui/empty_bar.png");
        this.doneImage = UiRenderer.loadCachedImage("/ui/done.png");
        this.confirmButton = new Button(this.host, 7); // 菜单按钮
        this.cancelButton = new Button(this.host, 1); // 返回按钮
        this.confirmButton.setPosition(4, this.host.getHeight() - this.confirmButton.getHeight() - UiRenderer.getPadding() - 1);
        this.cancelButton.setPosition(
            this.host.getWidth() - this.cancelButton.getWidth() - UiRenderer.getPadding() - 1,
            this.host.getHeight() - this.cancelButton.getHeight() - UiRenderer.getPadding() - 1
        );
        // 主操作面板（pack03）
        this.leftPanelArea = new Rect(
            this.panelMargin,
            this.panelMargin,
            this.host.getWidth() - this.panelMargin * 2,
            this.host.getHeight() / 5 * 3
        );

        // 装备槽 / 材料槽区域
        this.equipSlotArea = new Rect(
            this.slotMargin,
            this.leftPanelArea.y + this.leftPanelArea.height + this.panelGap,
            this.emptySlotImage.getWidth(),
            this.emptySlotImage.getHeight()
        );
        // Both slots sit panelGap below the main panel. The panel height is host height / 5 * 3
        // with the division first, so a 320 px screen gives 64 * 3 = 192. The material slot
        // mirrors the equipment slot, slotMargin in from the right edge.
        this.itemSlotArea = new Rect(
            this.host.getWidth() - this.slotMargin - this.emptySlotImage.getWidth(),
            this.leftPanelArea.y + this.leftPanelArea.height + this.panelGap,
            this.emptySlotImage.getWidth(),
            this.emptySlotImage.getHeight()
        );

        // 面板内的图标框
        this.equipSlotInnerArea = new Rect(
            this.leftPanelArea.x + this.slotInset,
            this.leftPanelArea.y + this.slotInset,
            this.emptySlotImage.getWidth(),
            this.emptySlotImage.getHeight()
        );
        // Sits slotInset above the panel bottom. With a panel at y 8, 192 px tall, and a 24 px
        // slot image, y = 8 + 192 - 5 - 24 = 171.
        this.itemSlotInnerArea = new Rect(
            this.leftPanelArea.x + this.slotInset,
            this.leftPanelArea.y + this.leftPanelArea.height - this.slotInset - this.emptySlotImage.getHeight(),
            this.emptySlotImage.getWidth(),
            this.emptySlotImage.getHeight()
        );

        // 合成按钮（done.png 居中显示）
        this.doneButtonArea = new Rect(
            (this.host.getWidth() - this.doneImage.getWidth()) / 2,
            this.equipSlotArea.y + (this.equipSlotArea.height - this.doneImage.getHeight()) / 2,
            this.doneImage.getWidth(),
            this.doneImage.getHeight()
        );

        // 说明文字区域（面板内图标框右侧）
        this.listArea = new Rect(
            this.leftPanelArea.x + this.itemSlotArea.width + 5,
            this.leftPanelArea.y + 5,
            this.leftPanelArea.width - this.itemSlotArea.width - 10,
            this.leftPanelArea.height - 10
        );

        // 默认说明文字
        this.infoText = "\n\n请添加需要合成的装备!";
        this.layoutText();
    }

    /**
     * Does nothing while infoText is null or empty. The second block is placed below the first,
     * moved down and shortened by lineCount * (font height + 2). Four lines with a 14 px font move
     * it down 64 px.
     */
    private void layoutText() {
        if (this.infoText != null && this.infoText.length() != 0) {
            this.infoBlock = new WrappedText(
                this.infoText,
                this.listArea.width,
                this.listArea.height,
                this.font
            );
            this.infoBlock.setPosition(this.listArea.x, this.listArea.y);
            if (this.extraText != null && this.extraText.length() != 0) {
                this.extraBlock = new WrappedText(
                    this.extraText,
                    this.listArea.width,
                    this.listArea.height - this.infoBlock.getLineCount() * (this.font.getHeight() + 2),
                    this.font
                );
                this.extraBlock.setTextColor(16776960);
                this.extraBlock.setPosition(
                    this.listArea.x,
                    this.listArea.y + this.infoBlock.getLineCount() * (this.font.getHeight() + 2)
                );
            }
        }
    }

    /**
     * Each chosen icon is drawn twice: once in the inner frame on the panel and once in the
     * matching slot below. Every fill is inset 2 px on each side so the black stays inside the
     * slot image border.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        UiRenderer.drawBackPanel(g, 0, 0, this.host.getWidth(), this.host.getHeight());
        UiRenderer.drawPack03Frame(g, this.leftPanelArea); // 主面板

        g.setColor(0);

        // 面板内层：填充黑色 → 贴空槽背景图 → 贴图标
        g.fillRect(
            this.equipSlotInnerArea.x + 2,
            this.equipSlotInnerArea.y + 2,
            this.equipSlotInnerArea.width - 4,
            this.equipSlotInnerArea.height - 4
        );
        g.drawImage(this.emptySlotImage, this.equipSlotInnerArea.x, this.equipSlotInnerArea.y, 20);
        if (this.equipIconImage != null) {
            g.drawImage(this.equipIconImage, this.equipSlotInnerArea.x + 3, this.equipSlotInnerArea.y + 4, 20);
        }

        // 装备槽：填充 → 贴空槽背景图 → 贴图标
        g.fillRect(
            this.equipSlotArea.x + 2,
            this.equipSlotArea.y + 2,
            this.equipSlotArea.width - 4,
            this.equipSlotArea.height - 4
        );
        g.drawImage(this.emptySlotImage, this.equipSlotArea.x, this.equipSlotArea.y, 20);
        if (this.equipIconImage != null) {
            g.drawImage(this.equipIconImage, this.equipSlotArea.x + 3, this.equipSlotArea.y + 4, 20);
        }

        // 材料槽：填充 → 贴空槽背景图 → 贴图标
        g.fillRect(
            this.itemSlotArea.x + 2,
            this.itemSlotArea.y + 2,
            this.itemSlotArea.width - 4,
            this.itemSlotArea.height - 4
        );
        g.drawImage(this.emptySlotImage, this.itemSlotArea.x, this.itemSlotArea.y, 20);
        if (this.itemIconImage != null) {
            g.drawImage(this.itemIconImage, this.itemSlotArea.x + 3, this.itemSlotArea.y + 4, 20);
        }

        // 材料槽内层
        g.fillRect(
            this.itemSlotInnerArea.x + 2,
            this.itemSlotInnerArea.y + 2,
            this.itemSlotInnerArea.width - 4,
            this.itemSlotInnerArea.height - 4
        );
        g.drawImage(this.emptySlotImage, this.itemSlotInnerArea.x, this.itemSlotInnerArea.y, 20);
        if (this.itemIconImage != null) {
            g.drawImage(this.itemIconImage, this.itemSlotInnerArea.x + 3, this.itemSlotInnerArea.y + 4, 20);
        }

        // 重绘装备槽背景图
        g.drawImage(this.emptySlotImage, this.equipSlotArea.x, this.equipSlotArea.y, 20);

        // 合成按钮（done.png）
        g.drawImage(this.doneImage, this.doneButtonArea.x, this.doneButtonArea.y, 20);

        // 白色文字标签
        g.setColor(16777215);
        // Centres each label under its slot: x = slot x - (text width - slot width) / 2 + 2. A 42
        // px label over a 24 px slot starts 7 px left of the slot. Both lines use
        // itemSlotArea.width, because the two slots share the same image width.
        g.drawString("放装备", this.equipSlotArea.x - (this.font.stringWidth("放装备") - this.itemSlotArea.width) / 2 + 2, this.equipSlotArea.y + this.equipSlotArea.height + 5, 20);
        g.drawString("放道具", this.itemSlotArea.x - (this.font.stringWidth("放道具") - this.itemSlotArea.width) / 2 + 2, this.itemSlotArea.y + this.itemSlotArea.height + 5, 20);

        // Only the slot-row sections get a white outline.
        if (this.selectedSection == 0) {
            g.setColor(16777215);
            g.drawRect(this.equipSlotArea.x - 1, this.equipSlotArea.y - 1, this.equipSlotArea.width + 2, this.equipSlotArea.height + 2);
        } else if (this.selectedSection == 1) {
            g.setColor(16777215);
            g.drawRect(this.doneButtonArea.x - 1, this.doneButtonArea.y - 1, this.doneButtonArea.width + 2, this.doneButtonArea.height + 2);
        } else if (this.selectedSection == 2) {
            g.setColor(16777215);
            g.drawRect(this.itemSlotArea.x - 1, this.itemSlotArea.y - 1, this.itemSlotArea.width + 2, this.itemSlotArea.height + 2);
        }
        if (this.infoBlock != null) {
            this.infoBlock.paint(g);
        }
        if (this.extraBlock != null) {
            this.extraBlock.paint(g);
        }

        this.confirmButton.paint(g);
        this.cancelButton.paint(g);
        // The menu is drawn last so it covers everything else.
        if (this.popupMenu != null) {
            this.popupMenu.paint(g);
        }
    }

    public final boolean handleMessage(NmgReader packet) {
        switch (packet.getType()) {
            case 60100: {
                // Reads the reply to the preview request from setEquipment. It uses
                // equipment.name, so it relies on an equipment having been set.
                String detailInfo = packet.getString(2); // 装备合成信息
                this.infoText = this.equipment.name + "\n" + detailInfo;
                this.layoutText();
                return true;
            }
            case 60101: {
                // The status field is read and not used. Every result clears both selections and
                // their icons.
                packet.getInt(1);
                String message = packet.getString(2);
                this.equipment = null;
                this.material = null;
                this.equipIconImage = null;
                this.itemIconImage = null;
                new MessageDialog(this.host, message);
                // Pairs with host.showScene(0), called when the synthesis request is sent.
                this.host.hideScene();
                return true;
            }
            case 60103: {
                String upgradeInfo = packet.getString(2); // 材料叠加加成信息
                // The leading newline puts a blank line between the two text blocks.
                this.extraText = "\n" + upgradeInfo;
                this.layoutText();
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /* 选择装备：设置图标，请求合成预览信息 */
    public final void setEquipment(Item weapon) {
        this.equipment = weapon;
        this.equipIconImage = UiRenderer.loadImage("/icon/" + this.equipment.level + "_a.png");
        SocketClient socket = this.host.getLoader();
        int equipId = this.equipment.id;
        NmgWriter packet = PacketFactory.newPacket(60100);
        packet.putInt(3200, equipId);
        socket.send(packet);
        this.infoText = "\n\n正在获取合成后的装备信息";
        this.layoutText();
    }

    /* 选择材料：设置图标，请求材料预览信息 */
    public final void setMaterial(Item item) {
        // A material can only be added after an equipment. The preview request carries the
        // equipment id only.
        if (this.equipment == null) {
            new MessageDialog(this.host, "您还未能添加需要强化的道具");
        } else {
            this.material = item;
            this.itemIconImage = UiRenderer.loadImage("/icon/" + this.material.level + "_a.png");
            SocketClient socket = this.host.getLoader();
            int equipId = this.equipment.id;
            NmgWriter packet = PacketFactory.newPacket(60103);
            packet.putInt(3200, equipId);
            socket.send(packet);
        }
    }

    /* 菜单确认 或 区域点击确认 */
    private void onAction() {
        if (this.popupMenu != null) {
            if (this.popupMenu.getSelectedIndex() == 0) {
                PlayerPanel packScreen = new PlayerPanel(this.host, 3);
                packScreen.enableEnhance(this);
                this.host.getScreens().push(packScreen);
            } else if (this.popupMenu.getSelectedIndex() == 1) {
                PlayerPanel packScreen2 = new PlayerPanel(this.host, 2);
                packScreen2.enableAdd(this);
                this.host.getScreens().push(packScreen2);
            }
            this.popupMenu = null;
            return;
        }

        if (this.selectedSection == 0) {
            // 装备槽 → 打开装备列表
            PlayerPanel packScreen3 = new PlayerPanel(this.host, 3);
            packScreen3.enableEnhance(this);
            this.host.getScreens().push(packScreen3);
        } else if (this.selectedSection == 1) {
            // 合成按钮 → 发送合成请求
            if (this.equipment != null) {
                // -1 is sent when no material has been added.
                int materialId = -1;
                if (this.material != null) {
                    materialId = this.material.id;
                }
                SocketClient socket = this.host.getLoader();
                int equipId = this.equipment.id;
                NmgWriter packet = PacketFactory.newPacket(60101);
                packet.putInt(3200, equipId);
                packet.putInt(19000, materialId);
                socket.send(packet);
                this.host.showScene(0);
            } else {
                new MessageDialog(this.host, "请放置需要强化的装备!");
            }
        } else if (this.selectedSection == 2) {
            // 材料槽 → 打开道具列表
            PlayerPanel packScreen4 = new PlayerPanel(this.host, 2);
            packScreen4.enableAdd(this);
            this.host.getScreens().push(packScreen4);
        } else if (this.selectedSection == 3) {
            // 弹出添加菜单
            this.popupMenu = new ListMenu(this.menuItems, this.font);
            this.popupMenu.setWidth(this.font.stringWidth(this.menuItems[0]) + 30);
            this.popupMenu.setRowHeight(this.font.getHeight() + 4);
            this.popupMenu.setPosition(this.host.getWidth() - (this.font.stringWidth(this.menuItems[0]) + 30) >> 1, this.host.getHeight() - (this.font.getHeight() + 4) * this.menuItems.length >> 1);
        } else if (this.selectedSection == 4) {
            this.closeScreen();
        }
    }

    private void closeScreen() {
        this.host.getScreens().remove(this);
        this.host.clearKeys();
    }

    /**
     * Touch input goes first to an open menu, then the two buttons, the two slots and the done
     * button. Each hit sets selectedSection and runs onAction, so a tap on the left button opens
     * the menu and a tap on the right button closes the screen. The arrow keys move between
     * sections: up takes 3 to 0 and 4 to 2, down takes 0 or 1 to 3 and 2 to 4, left takes 1 to 0,
     * 2 to 1 and 4 to 3, and right takes 0 to 1, 1 to 2 and 3 to 4.
     */
    public final boolean handleInput() {
        int touchX;
        int touchY;

        if (this.host.isKeyDown(14)) {
            touchX = this.host.getInput().x;
            touchY = this.host.getInput().y;
            if (this.popupMenu != null) {
                // A touch the menu does not accept leaves it open.
                if (this.popupMenu.handleTouch(touchX, touchY)) {
                    this.onAction();
                }
                this.host.clearKeys();
            } else if (this.confirmButton.contains(touchX, touchY)) {
                this.confirmButton.setPressed(true);
                this.cancelButton.setPressed(false);
                this.selectedSection = 3;
                this.onAction();
                this.host.clearKeys();
            } else if (this.cancelButton.contains(touchX, touchY)) {
                this.confirmButton.setPressed(false);
                this.cancelButton.setPressed(true);
                this.selectedSection = 4;
                this.onAction();
                this.host.clearKeys();
            } else if (this.equipSlotArea.contains(touchX, touchY)) {
                this.selectedSection = 0;
                this.onAction();
                this.host.clearKeys();
            } else if (this.itemSlotArea.contains(touchX, touchY)) {
                this.selectedSection = 2;
                this.onAction();
                this.host.clearKeys();
            } else if (this.doneButtonArea.contains(touchX, touchY)) {
                this.selectedSection = 1;
                this.onAction();
                this.host.clearKeys();
            }

            this.host.releaseKey(14);
            return true;
        } else if (this.host.isKeyDown(15)) {
            if (this.popupMenu != null) {
                this.popupMenu.selectPrevious();
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 3) {
                this.selectedSection = 0;
                this.confirmButton.setPressed(false);
                this.cancelButton.setPressed(false);
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 4) {
                this.selectedSection = 2;
                this.confirmButton.setPressed(false);
                this.cancelButton.setPressed(false);
                this.host.clearKeys();
                return true;
            }
        } else if (this.host.isKeyDown(16)) {
            if (this.popupMenu != null) {
                this.popupMenu.selectNext();
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 0 || this.selectedSection == 1) {
                this.selectedSection = 3;
                this.confirmButton.setPressed(true);
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 2) {
                this.selectedSection = 4;
                this.cancelButton.setPressed(true);
                this.host.clearKeys();
                return true;
            }
        } else if (this.host.isKeyDown(17)) {
            if (this.popupMenu != null) {
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection < 3 && this.selectedSection != 0) {
                --this.selectedSection;
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 4) {
                this.selectedSection = 3;
                this.confirmButton.setPressed(true);
                this.cancelButton.setPressed(false);
                this.host.clearKeys();
                return true;
            }
        } else if (this.host.isKeyDown(18)) {
            if (this.popupMenu != null) {
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection < 2) {
                ++this.selectedSection;
                this.host.clearKeys();
                return true;
            } else if (this.selectedSection == 3) {
                this.selectedSection = 4;
                this.confirmButton.setPressed(false);
                this.cancelButton.setPressed(true);
                this.host.clearKeys();
                return true;
            }
        } else if (!this.host.isKeyDown(12) && !this.host.isKeyDown(19)) {
            if (this.host.isKeyDown(13)) {
                if (this.popupMenu != null) {
                    this.popupMenu = null;
                    this.host.clearKeys();
                    return true;
                }

                this.closeScreen();
                return true;
            }
        } else {
            this.onAction();
            this.host.clearKeys();
            return true;
        }

        // Reached when an arrow key did not move focus or no handled key is down. An open menu
        // gets a chance to handle the input, and returning false reports it as not handled here.
        if (this.popupMenu != null && this.popupMenu.handleInput(this.host)) {
            this.onAction();
            this.host.clearKeys();
            return true;
        } else {
            return false;
        }
    }
}
