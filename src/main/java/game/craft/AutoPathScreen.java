/*
 * Lets the player pick a target from two stacked lists and then walk or teleport to it. The top
 * list holds the groups in npcList, and the bottom list holds the parts of the selected group.
 * refreshBottomList refills the bottom list every time the top selection moves. stage decides
 * which list the previous and next keys move: 0 moves the top list and 1 moves the bottom list.
 * Confirming a part opens confirmDialog; confirmTeleport then either starts a walk on the current
 * map or opens flyDialog, and confirmFlyTeleport sends the enter-world request.
 */
package game.craft;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;
import app.battle.unit.ModuleGroup;

import game.packet.PacketFactory;
import game.ui.ConfirmItem;
import game.ui.MessageDialog;
import game.ui.ScrollList;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AutoPathScreen extends GameScreen {
    private Font font = null;
    /**
     * Each group has a name and a parts array. Indexes in topList and bottomList map straight onto
     * this array and its parts, because both lists are filled in array order.
     */
    private ModuleGroup[] npcList = null;
    private Rect topRect = null;
    private Rect bottomRect = null;
    /**
     * Height left below the title row, split evenly between the two lists.
     */
    private int listHeight = 0;
    private ScrollList topList = null;
    private ScrollList bottomList = null;
    /**
     * Non-null only while the first confirmation is showing; paint and handleInput test for null
     * to decide whether a dialog is open.
     */
    private ConfirmItem confirmDialog = null;
    /**
     * Non-null only while the teleport-scroll confirmation is showing; confirmTeleport creates it
     * and confirmFlyTeleport clears it.
     */
    private ConfirmItem flyDialog = null;
    /**
     * 0 while the top list has focus, 1 while the bottom list has focus.
     */
    private int stage = 0;

    /**
     * Covers the whole host area. npcList is only stored here; both lists are built in init.
     */
    public AutoPathScreen(Host host, ModuleGroup[] npcList) {
        super(host, 0, 0, host.getWidth(), host.getHeight());
        this.setCloseButton(true);
        this.npcList = npcList;
    }

    @Override
    public final void init() {
        // With no groups, the message dialog is shown and the screen removes itself before any
        // layout field or list is created.
        if (this.npcList == null || this.npcList.length == 0) {
            new MessageDialog(this.host, "\u6ca1\u6709\u53ef\u4ee5\u4f20\u9001\u7684NPC");
            this.host.getScreens().remove(this);
            return;
        }
        this.font = this.host.getFont();
        // The header is 8 + font height + 2 px. With a host 320 px tall and a 16 px font, the
        // header is 26 px, listHeight = 320 - 26 - 6 = 288, and each list is 144 px tall.
        this.listHeight = this.host.getHeight() - (8 + this.font.getHeight() + 2) - 6;
        // The top list starts right under the header, at y = 26 in that example.
        this.topRect = new Rect(2, 8 + this.font.getHeight() + 2, this.host.getWidth() - 4, this.listHeight / 2);
        // The bottom list starts 3 px below the end of the top list (26 + 144 + 3 = 173) and ends
        // at 317, leaving 3 px at the bottom.
        this.bottomRect = new Rect(2, 8 + this.font.getHeight() + 2 + this.listHeight / 2 + 3, this.host.getWidth() - 4, this.listHeight / 2);
        this.topList = new ScrollList(this.host, this.topRect.x, this.topRect.y, this.topRect.width, this.topRect.height);
        this.bottomList = new ScrollList(this.host, this.bottomRect.x, this.bottomRect.y, this.bottomRect.width, this.bottomRect.height);
        // Names are copied in npcList order, so a top-list index is also an npcList index.
        String[] names = new String[this.npcList.length];
        for (int index = 0; index < names.length; ++index) {
            names[index] = this.npcList[index].name;
        }
        this.topList.setItems(names);
        this.topList.showArrows(true);
        this.topList.setBorderVisible(false);
        // Fills the bottom list for whichever group the top list selects initially.
        this.refreshBottomList();
    }

    /**
     * Shows the top selection and lists the selected group's parts with their selection hidden;
     * handleInput shows that selection on entering stage 1. A group with null or empty parts
     * leaves the bottom list with no items, which blocks the step to stage 1.
     */
    private void refreshBottomList() {
        int n = this.topList.getSelectedIndex();
        this.topList.setSelectionVisible(true);
        if (this.npcList[n].parts != null && this.npcList[n].parts.length != 0) {
            String[] names = new String[this.npcList[n].parts.length];
            for (int index = 0; index < names.length; ++index) {
                names[index] = this.npcList[n].parts[index].name;
            }
            this.bottomList.setItems(names);
            this.bottomList.showArrows(true);
            this.bottomList.setBorderVisible(false);
            this.bottomList.setSelectionVisible(false);
        } else {
            this.bottomList.setItems(null);
        }
    }

    /**
     * Indexes parts by the bottom list's selection, so the bottom list must have items. The dialog
     * is centred: with a 240 px host and a 200 px dialog, x = 20.
     */
    private void showConfirm() {
        this.confirmDialog = new ConfirmItem(this.host, "\u786e\u8ba4\u81ea\u52a8\u5bfb\u8def\u5230" + this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].name + "?", this.host.getWidth(), "trans");
        this.confirmDialog.setPosition((this.host.getWidth() - this.confirmDialog.getWidth()) / 2, (this.host.getHeight() - this.confirmDialog.getHeight()) / 2);
    }

    @Override
    public final void paint(Graphics graphics) {
        // Drawn back to front: panels and title, then the non-empty lists, then any dialog.
        // super.paint runs last, so whatever it draws lands on top.
        graphics.setFont(this.font);
        UiRenderer.drawBackPanel(graphics, 0, 0, this.host.getWidth(), this.host.getHeight());
        graphics.setColor(16777215);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (10, 8) is the text's top-left corner; the
        // 8 matches the header offset used in init.
        graphics.drawString("\u81ea\u52a8\u5bfb\u8def", 10, 8, 20);
        UiRenderer.drawBackPanel(graphics, this.topRect.x, this.topRect.y, this.topRect.width, this.topRect.height);
        UiRenderer.drawBackPanel(graphics, this.bottomRect.x, this.bottomRect.y, this.bottomRect.width, this.bottomRect.height);
        if (this.topList != null && this.topList.getItemCount() != 0) {
            this.topList.paint(graphics);
        }
        if (this.bottomList != null && this.bottomList.getItemCount() != 0) {
            this.bottomList.paint(graphics);
        }
        if (this.confirmDialog != null) {
            this.confirmDialog.paint(graphics);
        }
        if (this.flyDialog != null) {
            this.flyDialog.paint(graphics);
        }
        super.paint(graphics);
    }

    @Override
    public final boolean handleInput() {
        // Key 14 carries a pointer position in getInput(). The touch is tested against the close
        // button, then confirmDialog, then flyDialog, then the lists, and only the first hit acts.
        if (this.host.isKeyDown(14)) {
            int keyX = this.host.getInput().x;
            int keyY = this.host.getInput().y;
            int pointX = keyX;
            final AutoPathScreen screen = this;
            if (screen.hitCloseButton(pointX, keyY)) {
                screen.pressCloseButton();
                // pressCloseButton runs first, then exit takes this screen off the host's list.
                screen.exit();
            } else if (screen.confirmDialog != null && screen.confirmDialog.handleClick(pointX, keyY)) {
                // When the dialog reports a hit, confirmTeleport acts on its yes/no state and then
                // clears it.
                screen.confirmTeleport();
            } else if (screen.flyDialog != null && screen.flyDialog.handleClick(pointX, keyY)) {
                screen.confirmFlyTeleport();
            } else {
                if (screen.topList != null && screen.topList.selectAt(pointX, keyY)) {
                    // A tap on a group goes back to stage 0, as its parts may be none.
                    screen.stage = 0;
                    screen.refreshBottomList();
                } else if (screen.bottomList != null && screen.bottomList.selectAt(pointX, keyY)) {
                    // Tapping a part goes straight to the confirmation without entering stage 1.
                    screen.showConfirm();
                    screen.host.clearKeys();
                }
            }
            // Releasing key 14 after every touch keeps one press from being handled twice.
            screen.host.releaseKey(14);
            return true;
        }
        // Keys 15 and 16 step the focused list back and forward. While a dialog is open they are
        // swallowed. In stage 0, moving the top list also rebuilds the bottom list.
        if (this.host.isKeyDown(15)) {
            if (this.confirmDialog != null || this.flyDialog != null) {
                this.host.clearKeys();
                return true;
            }
            if (this.stage == 0) {
                if (this.topList != null && this.topList.getItemCount() != 0) {
                    this.topList.selectPrevious();
                    this.refreshBottomList();
                }
                this.host.clearKeys();
            } else if (this.stage == 1) {
                if (this.bottomList != null && this.bottomList.getItemCount() != 0) {
                    this.bottomList.selectPrevious();
                }
                this.host.clearKeys();
            }
        } else if (this.host.isKeyDown(16)) {
            if (this.confirmDialog != null || this.flyDialog != null) {
                this.host.clearKeys();
                return true;
            }
            if (this.stage == 0) {
                if (this.topList != null && this.topList.getItemCount() != 0) {
                    this.topList.selectNext();
                    this.refreshBottomList();
                }
                this.host.clearKeys();
            } else if (this.stage == 1) {
                if (this.bottomList != null && this.bottomList.getItemCount() != 0) {
                    this.bottomList.selectNext();
                }
                this.host.clearKeys();
            }
        } else if (this.host.isKeyDown(17)) {
            // Keys 17 and 18 set the open dialog's yes choice on or off; confirmDialog is checked
            // first.
            if (this.confirmDialog != null) {
                this.confirmDialog.setYesSelected(true);
            } else if (this.flyDialog != null) {
                this.flyDialog.setYesSelected(true);
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(18)) {
            if (this.confirmDialog != null) {
                this.confirmDialog.setYesSelected(false);
            } else if (this.flyDialog != null) {
                this.flyDialog.setYesSelected(false);
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(19) || this.host.isKeyDown(12)) {
            if (this.confirmDialog != null) {
                this.confirmTeleport();
                return true;
            }
            if (this.flyDialog != null) {
                this.confirmFlyTeleport();
                return true;
            }
            if (this.stage == 0) {
                if (this.topList != null && this.topList.getItemCount() != 0 && this.bottomList != null && this.bottomList.getItemCount() != 0) {
                    this.stage = 1;
                    this.topList.setSelectionVisible(false);
                    this.bottomList.setSelectionVisible(true);
                    this.host.clearKeys();
                }
            } else if (this.stage == 1) {
                this.showConfirm();
                this.host.clearKeys();
            }
        } else if (this.host.isKeyDown(13)) {
            if (this.confirmDialog != null) {
                this.confirmDialog = null;
                this.host.clearKeys();
            } else if (this.flyDialog != null) {
                this.flyDialog = null;
                this.host.clearKeys();
            } else if (this.stage == 0) {
                this.host.clearKeys();
                this.exit();
            } else if (this.stage == 1) {
                this.stage = 0;
                // Hides the bottom selection again and shows the top one.
                this.refreshBottomList();
                this.host.clearKeys();
            }
        }
        return true;
    }

    private void confirmTeleport() {
        // A "no" answer, like a "yes" on the same map, ends here with only the dialog cleared, so
        // the picker stays open.
        if (this.confirmDialog.isYesSelected()) {
            // A target on another map needs a teleport scroll; on the current map the player walks there.
            if (this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].frame != this.host.getScreenManager().player.frame) {
                final AutoPathScreen screen = this;
                screen.flyDialog = new ConfirmItem(screen.host, "\u672c\u6b21\u4f20\u9001\u9700\u8981\u6d88\u8017\u4e00\u5f20\u4f20\u9001\u5377,\u662f\u5426\u7ee7\u7eed?", screen.host.getWidth(), "fly");
                screen.flyDialog.setPosition((screen.host.getWidth() - screen.flyDialog.getWidth()) / 2, (screen.host.getHeight() - screen.flyDialog.getHeight()) / 2);
            } else {
                // On the same map, the target's x and y become the player's target, with
                // returnMode 2, and the walk starts at once.
                this.host.getScreens().remove(this);
                this.host.getScreenManager().player.returnX = this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].x;
                this.host.getScreenManager().player.returnY = this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].y;
                this.host.getScreenManager().player.returnMode = 2;
                this.host.getScreenManager().player.sendReturnPoint();
            }
        }
        // When flyDialog was just created, clearing confirmDialog hands all dialog input to
        // flyDialog.
        this.confirmDialog = null;
        this.host.clearKeys();
    }

    /**
     * Sends the teleport request for the target map and stores the target with returnMode 1. Unlike the
     * walking path, sendReturnPoint is not called here. The dialog is cleared either way.
     */
    private void confirmFlyTeleport() {
        if (this.flyDialog.isYesSelected()) {
            this.host.getLoader().send(PacketFactory.buildEnterWorld(this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].frame));
            this.host.getScreenManager().player.returnMode = 1;
            this.host.getScreenManager().player.returnX = this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].x;
            this.host.getScreenManager().player.returnY = this.npcList[this.topList.getSelectedIndex()].parts[this.bottomList.getSelectedIndex()].y;
            this.host.getScreens().remove(this);
            // Shows scene 0, which MapScreen also shows after it sends a request.
            this.host.showScene(0);
        }
        this.flyDialog = null;
        this.host.clearKeys();
    }

    /**
     * Shared by the close-button touch and the back key in stage 0.
     */
    private void exit() {
        this.host.getScreens().remove(this);
    }
}
