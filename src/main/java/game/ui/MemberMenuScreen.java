/*
 * Pop-up member menu: a KeyGrid over eight main entries, where each entry either opens another
 * screen, sends a packet or screen message and closes, or swaps the grid for its sub-menu.
 * handleInput turns pointer, arrow and select keys into grid moves or into a call to
 * handleSelection, which reads state to know which grid is shown. init() must run before use.
 * Until then subMenu is null, input can at most close the menu, and nothing is painted.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

import core.ui.Host;
import core.ui.ScreenMessage;
import core.ui.GameScreen;
import game.craft.FriendGuildScreen;
import game.mail.ComposeMailPage;
import game.packet.PacketFactory;
import game.search.PlayerSearchPage;

public final class MemberMenuScreen extends GameScreen {
    private KeyGrid subMenu = null;
    private int state = 0;
    private int selectedIndex = 0;
    private String[] mainMenuItems = {"1.查询",
            "2.社交",
            "3.队伍",
            "4.发邮件",
            "5.收邮件",
            "6.聊天",
            "7.寻路",
            "0.返回"};

    /**
     * Indexed like mainMenuItems: an empty row means the main entry acts at once, and a non-empty
     * row is that entry's sub-menu. Only entry 2 has one.
     */
    private String[][] subMenuItems = {{},
            {},
            {"1.成员", "2.开除", "3.离队", "0.返回"},
            {},
            {},
            {},
            {},
            {}};

    public MemberMenuScreen(Host paramHost) {
        super(paramHost);
        this.name = "MemberMenu";
    }

    public void init() {
        this.host.getFont();
        this.subMenu = new KeyGrid(this.host, this.mainMenuItems);
        // State 1 means the main grid is shown, and state 2 means a sub-menu is shown.
        this.state = 1;
    }

    public void handleKey(int paramInt) {
    }

    public void paint(Graphics paramGraphics) {
        if (this.subMenu != null) {
            this.subMenu.paint(paramGraphics);
        }
    }

    public boolean handleInput() {
        if (this.host.isKeyDown(14)) {
            int i = this.host.getInput().x;
            int j = this.host.getInput().y;
            // When no grid exists or selectAt misses, the menu closes. Otherwise the hit cell is
            // acted on at once.
            if ((this.subMenu == null) || (!this.subMenu.selectAt(i, j))) {
                close();
            } else {
                handleSelection();
            }
            super.consume(14);
            return true;
        }
        if (this.host.isKeyDown(16)) {
            if (this.subMenu != null) {
                this.subMenu.moveDown();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(15)) {
            if (this.subMenu != null) {
                this.subMenu.moveUp();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(17)) {
            if (this.subMenu != null) {
                this.subMenu.moveLeft();
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(18)) {
            if (this.subMenu != null) {
                this.subMenu.moveRight();
            }
            this.host.clearKeys();
        } else if ((this.host.isKeyDown(19)) || (this.host.isKeyDown(12))) {
            handleSelection();
        } else if (this.host.isKeyDown(13)) {
            close();
        }
        // The grid can also report a selection from its own key handling, which leads to the same
        // action.
        if ((this.subMenu != null) && (this.subMenu.handleKey(this.host))) {
            handleSelection();
        }
        return false;
    }

    private void handleSelection() {
        if (this.state == 1) {
            this.selectedIndex = this.subMenu.getSelection();
            // Entries without a sub-menu act here. Each branch removes this screen, and where
            // there is a target screen it is pushed first.
            if (this.subMenuItems[this.selectedIndex].length == 0) {
                if (this.subMenu.getSelection() == 0) {
                    this.host.getScreens().push(new PlayerSearchPage(this.host));

                    this.host.getScreens().remove(this);
                } else if (this.subMenu.getSelection() == 1) {
                    FriendGuildScreen friendGuildScreen = new FriendGuildScreen(this.host);
                    this.host.getScreens().push(friendGuildScreen);

                    this.host.getScreens().remove(this);
                } else if (this.subMenu.getSelection() == 3) {
                    ComposeMailPage composeMailPage = new ComposeMailPage(this.host);

                    this.host.getScreens().push(composeMailPage);
                    this.host.getScreens().remove(this);
                } else if (this.subMenu.getSelection() == 4) {

                    // Entries 4 and 6 send a request packet and switch the scene with showScene(0)
                    // instead of opening a screen.
                    this.host.getLoader().send(PacketFactory.newPacket(39200));
                    this.host.showScene(0);
                    this.host.getScreens().remove(this);
                    this.host.clearKeys();
                } else if (this.subMenu.getSelection() == 5) {

                    // Entry 5 sends a ScreenMessage carrying this screen's name instead of opening
                    // a screen.
                    this.send(new ScreenMessage(100, this.name));
                    this.host.getScreens().remove(this);
                    this.host.clearKeys();
                } else if (this.subMenu.getSelection() == 6) {

                    this.host.getLoader().send(PacketFactory.newPacket(39002));
                    this.host.showScene(0);
                    this.host.getScreens().remove(this);
                    this.host.clearKeys();
                } else if (this.subMenu.getSelection() == 7) {

                    this.host.getScreens().remove(this);
                    this.host.clearKeys();
                }
            } else {
                int j = this.selectedIndex;
                if (this.subMenuItems[j].length != 0) {
                    // Replaces the main grid with the sub-menu. selectedIndex keeps the main entry
                    // the sub-menu belongs to.
                    this.subMenu = new KeyGrid(this.host, this.subMenuItems[j]);
                    this.state = 2;
                }
            }
        } else if (this.state == 2) {
            // selectedIndex was set while the main grid was shown, so sub-menu picks are read
            // against it. Only entry 2 has actions.
            int i = this.selectedIndex;

            if (i == 2) {
                if (this.subMenu.getSelection() == 0) {
                    this.host.getScreens().remove(this);

                    this.send(new ScreenMessage(41, this.name));
                } else if (this.subMenu.getSelection() == 1) {

                    this.host.getScreens().remove(this);
                    this.send(new ScreenMessage(42, this.name));
                } else if (this.subMenu.getSelection() == 2) {
                    //离开队伍。
                    this.host.getLoader().send(PacketFactory.newPacket(27004));

                    this.host.getScreens().remove(this);
                } else if (this.subMenu.getSelection() == 3) {
                    // The return entry rebuilds the main grid and goes back to state 1.
                    init();
                }
            }
        }
        // Keys are cleared after every selection, whichever branch ran.
        this.host.clearKeys();
    }

    private void close() {
        this.host.getScreens().remove(this);
        this.host.clearKeys();
    }

    public boolean update() {
        return false;
    }
}
