/*
 * Shows a ranking received as a Vector of RankingEntry objects as one scrolling list. For rank
 * types other than 1, it also offers a five-item action menu for the chosen row. handleInput sends
 * touches and keys to the list, or to popupMenu while popupOpen is true. openOrExecuteMenu is
 * called twice per action: the first call builds and opens the menu, and the second runs the
 * chosen item against the entry at the list's selected index. Three items send a PacketFactory
 * request, one opens a ChatScreen in this screen's place, and the last only closes the menu.
 */
package game.craft;

import core.ui.GameScreen;
import core.ui.Host;
import app.battle.unit.RankingEntry;

import game.GameConfig;
import game.chat.ChatScreen;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.ScrollList;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Ranking list of RankingEntry entries shown as rank, name and count. rankType 1 or 2 picks the title.
 * Type 1 rows open no action menu.
 */
public final class RankingScreen extends GameScreen {
    private Font font = null;
    private ScrollList rankList;
    /**
     * Null while the menu is closed; openOrExecuteMenu and the back key set it together with
     * popupOpen.
     */
    private ListMenu popupMenu = null;
    private Button closeButton;
    private Vector entries = null;
    private boolean popupOpen = false;
    private int rankType = 0;
    private String title = "";
    /**
     * Index 3 sets the menu width. Index 4 has no action branch, so choosing it only closes the
     * menu.
     */
    private String[] menuItems = new String[]{"1.\u67e5\u770b", "2.\u5bc6\u8bed", "3.\u52a0\u597d\u53cb", "4.\u9080\u8bf7\u5e2e\u4f1a", "5.\u8fd4\u56de"};

    /**
     * Every element of entries is cast to RankingEntry in init and openOrExecuteMenu.
     */
    public RankingScreen(Host host, Vector entries, int rankType) {
        super(host);
        this.entries = entries;
        this.rankType = rankType;
    }

    @Override
    public final void init() {
        this.font = this.host.getFont();
        this.closeButton = new Button(this.host, 1);
        // Bottom-right corner, inset by the renderer padding plus 1 px.
        this.closeButton.setPosition(this.host.getWidth() - this.closeButton.getWidth() - UiRenderer.getPadding() - 1, this.host.getHeight() - this.closeButton.getHeight() - UiRenderer.getPadding() - 1);
        // Any other rankType keeps the empty title.
        if (this.rankType == 1) {
            this.title = "\u968b\u5510\u82f1\u96c4\u699c";
        } else if (this.rankType == 2) {
            this.title = "\u73a9\u5bb6\u82f1\u96c4\u699c";
        }
        RankingScreen screen = this;
        // The list starts below the title row, at font height + 6: with a 16 px font it starts at
        // y = 22 and fills the rest of the height.
        screen.rankList = new ScrollList(screen.host, 0, screen.font.getHeight() + 6, screen.host.getWidth(), screen.host.getHeight() - screen.font.getHeight() - 6);
        // The shown rank is position + 1, so rows appear in Vector order. An empty list comes as
        // null.
        String[] names = new String[screen.entries == null ? 0 : screen.entries.size()];
        for (int index = 0; index < names.length; ++index) {
            RankingEntry entry = (RankingEntry)screen.entries.elementAt(index);
            // Java adds index + 1 as numbers before joining the strings, so index 4 gives "5 ",
            // not "41 ". An entry named A with count 50 at index 0 becomes "1 A 50".
            names[index] = index + 1 + " " + entry.name + " " + entry.count;
        }
        screen.rankList.setItems(names);
        screen.rankList.setBorderVisible(false);
    }

    @Override
    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        UiRenderer.drawBackPanel(graphics, 0, 0, this.host.getWidth(), this.host.getHeight());
        graphics.setColor(GameConfig.backgroundColor);
        // Centred title: with a 240 px host and a 64 px title, x = 88. Anchor 20 places it by its
        // top-left corner.
        graphics.drawString(this.title, (this.host.getWidth() - this.font.stringWidth(this.title)) / 2, 3, 20);
        if (this.rankList != null) {
            this.rankList.paint(graphics);
        }
        if (this.popupMenu != null) {
            this.popupMenu.paint(graphics);
        }
        // Drawn last, so the button stays above the menu.
        this.closeButton.paint(graphics);
    }

    @Override
    public final boolean handleInput() {
        if (this.host.isKeyDown(14)) {
            int keyX = this.host.getInput().x;
            int keyY = this.host.getInput().y;
            int pointX = keyX;
            RankingScreen screen = this;
            // With an empty list, only the close button takes a touch.
            if (screen.rankList != null && screen.rankList.getItemCount() > 0) {
                if (!screen.popupOpen) {
                    // A hit on a row selects it and, outside rank type 1, opens the menu. Touches
                    // off the rows go to clickUp and, if it declines them, to clickDown.
                    if (screen.rankList.selectAt(pointX, keyY)) {
                        if (screen.rankType != 1) {
                            screen.openOrExecuteMenu();
                            screen.host.clearKeys();
                        }
                    } else if (!screen.rankList.clickUp(pointX, keyY)) {
                        screen.rankList.clickDown(pointX, keyY);
                    }
                    // Tested even after a row was hit, so one touch can both select a row and
                    // close the screen.
                    if (screen.closeButton.contains(pointX, keyY)) {
                        screen.host.getScreens().remove(screen);
                    }
                } else if (screen.popupMenu.handleTouch(pointX, keyY)) {
                    screen.openOrExecuteMenu();
                }
            } else if (screen.closeButton.contains(pointX, keyY)) {
                screen.host.getScreens().remove(screen);
            }
            // Released on every touch path so one press is handled once.
            screen.host.releaseKey(14);
            return true;
        }
        // Keys act on the list only when it has rows; with an empty list, only key 13 does
        // anything.
        if (this.rankList != null && this.rankList.getItemCount() > 0) {
            if (this.host.isKeyDown(15)) {
                if (!this.popupOpen) {
                    this.rankList.selectPrevious();
                } else {
                    this.popupMenu.selectPrevious();
                }
                this.host.clearKeys();
                return true;
            }
            if (this.host.isKeyDown(16)) {
                if (!this.popupOpen) {
                    this.rankList.selectNext();
                } else {
                    this.popupMenu.selectNext();
                }
                this.host.clearKeys();
                return true;
            }
            // The first press opens the menu and a second press runs the chosen item; rank type 1
            // ignores the key.
            if (this.host.isKeyDown(19)) {
                if (this.rankType != 1) {
                    this.openOrExecuteMenu();
                }
                this.host.clearKeys();
                return true;
            }
            // Closes the menu if it is open, otherwise the whole screen.
            if (this.host.isKeyDown(13)) {
                if (!this.popupOpen) {
                    this.host.getScreens().remove(this);
                } else {
                    this.popupMenu = null;
                    this.popupOpen = false;
                }
                this.host.clearKeys();
                return true;
            }
            // When the menu's own key handling reports a choice, that choice runs.
            if (this.popupMenu != null && this.popupMenu.handleInput(this.host)) {
                this.openOrExecuteMenu();
                this.host.clearKeys();
                return true;
            }
        } else if (this.host.isKeyDown(13)) {
            this.host.getScreens().remove(this);
            this.host.clearKeys();
            return true;
        }
        // False tells the caller no key was used.
        return false;
    }

    /**
     * Menu rows are font height + 4 px, and the width is menuItems[3] + 30. With a 16 px font the
     * five rows total 100 px, so on a 320 px host y = 110.
     */
    private void openOrExecuteMenu() {
        if (!this.popupOpen) {
            RankingScreen screen = this;
            screen.popupMenu = new ListMenu(screen.menuItems, screen.font);
            screen.popupMenu.setWidth(screen.font.stringWidth(screen.menuItems[3]) + 30);
            screen.popupMenu.setRowHeight(screen.font.getHeight() + 4);
            screen.popupMenu.setPosition((screen.host.getWidth() - (screen.font.stringWidth(screen.menuItems[3]) + 30)) / 2, (screen.host.getHeight() - (screen.font.getHeight() + 4) * screen.menuItems.length) / 2);
            screen.popupOpen = true;
            return;
        }
        int choice = this.popupMenu.getSelectedIndex();
        // The list row index is also the entries index, because init built the rows in Vector
        // order.
        RankingEntry entry = (RankingEntry) this.entries.elementAt(this.rankList.getSelectedIndex());
        if (choice == 0) {
            this.host.getLoader().send(PacketFactory.buildViewPlayer(entry.id));
            this.host.getScreens().remove(this);
            this.host.showScene(0);
        } else if (choice == 1) {
            ChatScreen chat = new ChatScreen(this.host, entry.name, entry.id, 1);
            this.host.getScreens().remove(this);
            this.host.getScreens().push(chat);
        } else if (choice == 2) {
            this.host.getLoader().send(PacketFactory.buildAddFriend(entry.id, entry.name));
            this.host.getScreens().remove(this);
            // Returns before the menu fields are reset; the screen has already left the host's
            // list.
            return;
        } else if (choice == 3) {
            this.host.getLoader().send(PacketFactory.buildInviteMemberById(entry.id));
            this.host.getScreens().remove(this);
        }
        // Reached after choices 0, 1 and 3, and by choice 4, for which this reset is the whole
        // effect.
        this.popupOpen = false;
        this.popupMenu = null;
    }

    @Override
    public final void handleKey(int idleMs) {
    }

    @Override
    public final boolean update() {
        if (this.rankList != null) {
            this.rankList.update();
        }
        return true;
    }
}
