/*
 * Shows a full-screen panel with a friends tab (1) and a guild tab (2), each listing people in a
 * PagedTableView with a popup action menu. init lays out the tab bar and list frame, then
 * switchTab either fills the friend table from a supplied list or sends a request and shows the
 * wait scene. handleMessage sends each reply type to a builder that turns the parsed Friend or
 * GuildMember objects into table rows. handleInput routes touch and keys to the tabs, the table,
 * the popup menu or the confirmation dialog, and confirmMemberAction and handleGuildAction run in
 * two steps: the first call opens the menu and the second runs the chosen item. These methods
 * share memberList, menuOpen, popupMenu, confirmDialog and tabFocus, and each method's branches
 * depend on the others keeping them consistent.
 */
package game.craft;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import app.battle.unit.GuildMember;
import app.battle.unit.Friend;
import app.packet.decode.PacketHandler;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import game.chat.ChatScreen;
import game.guild.InviteMemberScreen;
import game.packet.PacketFactory;
import game.ui.ConfirmItem;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.PagedTableView;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FriendGuildScreen extends GameScreen {

    /**
     * Null until init copies the host font, so init must run before paint or any layout that
     * measures text.
     */
    private Font font = null;
    /**
     * Only 1 or 2 are used; paint matches it against loop index plus one to find the active tab.
     */
    private int currentTab = 1; // 1=好友, 2=帮会
    /**
     * True while the keyboard works on the tab bar rather than the table. Up and down move focus
     * in and out of the table, left and right switch tabs, and paint makes the active label blink.
     */
    private boolean tabFocus = true;
    /**
     * Increased once per paint. With tabFocus set, the active label is drawn only when counter % 8
     * is 5, 6 or 7, so it shows for three frames in every eight.
     */
    private int blinkCounter = 0;
    
    /**
     * Built by the action methods when a row is picked and dropped with menuOpen cleared, so most
     * branches check menuOpen rather than this reference.
     */
    private ListMenu popupMenu = null;
    /**
     * Table for the current tab. It is null while a request is pending or after an empty reply,
     * and nearly every input branch does nothing unless it is non-null with at least one row.
     */
    private PagedTableView memberList = null;
    /**
     * Row i of the friend table comes from element i here, so the table's selected index is used
     * directly to fetch the Friend.
     */
    private Vector friendList = null;
    /**
     * Same index mapping as friendList: the table's selected index picks the GuildMember.
     */
    private Vector guildMemberList = null;
    private boolean menuOpen = false;
    /**
     * Set only by the constructor that takes a list. Tab 1 then uses that list without a request,
     * and picking a row returns the Friend to the caller instead of opening a menu.
     */
    private boolean friendMode = false;
    /**
     * Chooses between the leader menus and the member menus in handleGuildAction.
     */
    private boolean isGuildLeader = false;
    /**
     * While non-null on the guild tab, it takes touches and left/right keys before the table and
     * the menu. handleGuildAction compares its title with "quit", "dismiss" and "ban", the same
     * strings showConfirm receives as type.
     */
    private ConfirmItem confirmDialog = null;
    /**
     * Key of the member chosen for removal. It is stored when the removal confirmation opens and
     * sent with command 32004 once the player answers yes.
     */
    private Long pendingBanId = null;
    /**
     * This is the friend tab menu. The guild tab replaces menuItems with a menu built for the
     * selected member, and the friend tab puts this one back when its menu opens.
     */
    private final String[] friendMenuItems = {"1.查看", "2.密语", "3.删除", "4.返回"};
    /**
     * Labels of the menu currently open. Index positions matter because the action methods branch
     * on the selected index, not on the text.
     */
    private String[] menuItems = friendMenuItems;

    /**
     * Frame drawn behind the table. It runs from listTop to margin above the bottom, e.g. (5, 30,
     * 230, 285) on a 240x320 screen.
     */
    private Rect listArea = null;
    /**
     * Spans the full width inside the margins; its bottom edge equals listTop, where paint anchors
     * the inactive tab images.
     */
    private Rect tabArea = null; // x,y,width,height

    private Image barNowImage = null;
    private Image barOtherImage = null;
    private String[] tabLabels = {"好友", "帮会"};
    /**
     * Text positions of the two tab labels. paint draws the labels here and handleInput uses the
     * same rectangles as touch targets, so the hit area is only the text itself.
     */
    private Rect[] tabBounds = new Rect[2]; // 分页选项卡位置区域
    
    /**
     * Passed to each new PagedTableView. On the guild tab it starts one font line plus 2 pixels
     * lower, leaving room for the guild name and member count that paint draws above the table.
     */
    private Rect contentArea = null; // 标签页与最下窗口面板之间区域;


    /** 左、右边界 */
    private int margin = 5;

    /** 标签栏底边，列表区顶边 */
    private int listTop = 30;

    /**
     * Without a list, friendMode stays false, so the friends tab asks the server for its rows.
     */
    public FriendGuildScreen(Host host) {
        super(host, 0, 0, host.getWidth(), host.getHeight());
        super.setCloseButton(true);
    }

    /**
     * Opens in picking mode: tab 1 shows the given Friend objects, and choosing one sends it back
     * in a ScreenMessage and closes the screen.
     */
    public FriendGuildScreen(Host host, Vector friendList) {
        super(host, 0, 0, host.getWidth(), host.getHeight());
        super.setCloseButton(true);
        this.name = "FriendPage";
        this.friendList = friendList;
        this.friendMode = true;
    }

    /**
     * Must run before paint or handleInput, because it sets font, images and every layout
     * rectangle, then loads the starting tab.
     */
    public final void init() {
        font = host.getFont();
        barNowImage = UiRenderer.loadImage("/ui/bar_now.png");
        barOtherImage = UiRenderer.loadImage("/ui/bar_other.png");
        // 初始化标签页
        int startX = margin;
        // The tab bar sits directly above the list frame with its bottom at listTop, so a
        // 20-pixel tab image starts at y = 10.
        int tabY = listTop - barNowImage.getHeight();
        // The bar's height is the tab image's height, so tabArea.y + tabArea.height lands on
        // listTop.
        tabArea = new Rect(startX, tabY, host.getWidth() - 2*margin, barNowImage.getHeight());
        // Tabs overlap by 15 pixels and labels are inset 14 pixels. With a 60-pixel tab image and
        // margin 5, label 0 starts at x = 19 and label 1 at 5 + 45 + 14 = 64, both 5 pixels below
        // the bar's top.
        for (int i = 0; i < tabBounds.length; i++) {
            tabBounds[i] = new Rect(tabArea.x + i * (barOtherImage.getWidth() - 15) + 14, tabArea.y + 5, font.stringWidth(tabLabels[i]), font.getHeight());
        }

        listArea = new Rect(margin, listTop, host.getWidth() - 2* margin, host.getHeight() - listTop - margin);

        // currentTab starts at 1, so the friends tab loads first.
        this.switchTab(currentTab);
    }

    /**
     * In friend mode, tab 1 builds rows from the supplied list at once. Otherwise each tab sends a
     * request, shows the wait scene and drops the old list, menu and confirmation, and rows are
     * built when the reply reaches handleMessage.
     */
    private void switchTab(int tabIndex) {
        // In friend mode nothing is sent. The supplied list is converted straight away, and an
        // empty or null list only shows a message, leaving memberList as it was.
        if (tabIndex == 1) {
            if (this.friendMode) {
                // A 10-pixel inset inside the list frame; on 240x320 this gives (15, 35, 215,
                // 275), so the three column widths 140 + 20 + 55 fill the 215-pixel width.
                contentArea = new Rect(15, 35, host.getWidth()-15-10, host.getHeight()-35-10);
                if (friendList != null && friendList.size() != 0) {
                    memberList = new PagedTableView(host, contentArea);
                    if (friendList != null && friendList.size() != 0) {
                        Vector rowData = new Vector();
                        for (int i = 0; i < friendList.size(); i++) {
                            Friend info = (Friend) friendList.elementAt(i);
                            String[] row = new String[3];
                            row[0] = info.name;
                            row[1] = info.count + "";
                            row[2] = info.online?"在线":"离线";
                            rowData.addElement(row);
                        }
                        int[] columnWidths = {140,20,55}; // 列宽
                        memberList.setData(rowData, columnWidths);
                    } else {
                        host.getScreens().remove(this);// 关闭本界面
                        new MessageDialog(host, "暂时无法获取好友列表，请稍后再试。");
                    }
                } else {
                    new MessageDialog(host, "无法获得好友列表，请稍后再试。");
                }
            } else {
                // The reply arrives as command 27008 in handleMessage.
                host.getLoader().send(PacketFactory.buildFriendListRequest(1));
                // The wait scene stays up until the matching handler calls hideScene.
                host.showScene(0);
                contentArea = new Rect(15, 35, host.getWidth()-15-10, host.getHeight()-35-10);
                // Menu, confirmation and table are dropped so no input acts on rows from the
                // previous tab while the reply is pending.
                popupMenu = null;
                confirmDialog = null;
                menuOpen = false;
                memberList = null;
            }
        } else if (tabIndex == 2) {
            // The guild request has no fields; its reply arrives as command 32010 and goes to
            // handleGuildMembers.
            NmgWriter guildReq = PacketFactory.newPacket(32010);
            host.getLoader().send(guildReq);
            host.showScene(0);
            // With a 16-pixel font the table starts at y = 53 and is 18 pixels shorter, e.g. 257
            // instead of 275 on a 320-high screen.
            contentArea = new Rect(15, 35 + font.getHeight() + 2, host.getWidth() - 15 - 10, host.getHeight() - 35 - 10 - font.getHeight() - 2);
            memberList = null;
            popupMenu = null;
            confirmDialog = null;
            menuOpen = false;
        }
    }

    /**
     * Handles the two list replies and the replies to friend deletion (27007) and member removal
     * (32004), returning true for these. Any other type returns false untouched.
     */
    public final boolean handleMessage(NmgReader p) {
        int cmd = p.getType();
        
        // Reply to the friend list request that switchTab sends when not in friend mode.
        if (cmd == 27008) {
            // 好友列表
            NmgReader recvPacket = (NmgReader)p;
            FriendGuildScreen ui = this;
            ui.host.hideScene();
            
            // Field 1 is the result code; 0 means success, and anything else shows the server's
            // text from field 2.
            int resultCode = recvPacket.getInt(1);
            if (resultCode == 0) {
                // Field 6005 holds the encoded friend records, which parseNotices turns into
                // Friend objects in display order.
                byte[] infData = recvPacket.getBytes(6005);
                ui.friendList = PacketHandler.parseNotices(infData);
                if (ui.friendList != null && ui.friendList.size() != 0) {
                    ui.memberList = new PagedTableView(ui.host, ui.contentArea);
                    if (ui.friendList != null && ui.friendList.size() != 0) {
                        Vector rowData = new Vector();
                        for (int i = 0; i < ui.friendList.size(); i++) {
                            Friend info = (Friend) ui.friendList.elementAt(i);
                            String[] row = new String[3];
                            row[0] = info.name;
                            // A count of 0 is shown as "?" rather than a number; friend-mode rows
                            // built in switchTab show it as given.
                            if (info.count != 0) {
                                row[1] = info.count + "";
                            } else {
                                row[1] = "?";
                            }
                            row[2] = info.online ? "在线" : "离线";
                            rowData.addElement(row);
                        }
                        int[] columnWidths = {140, 20, 55}; // 列宽
                        ui.memberList.setData(rowData, columnWidths);
                    } else {
                        ui.host.getScreens().remove(ui);// 关闭本界面
                        new MessageDialog(ui.host, "暂时无法获取好友列表，请稍后再试。");
                    }
                } else {
                    new MessageDialog(ui.host, "无法获得好友列表，请稍后再试。");
                }
            } else {
                // 失败时显示服务器返回的信息
                String message = recvPacket.getString(2);
                new MessageDialog(ui.host, message);
            }
            return true;

        } else if (cmd == 32010) {
            // Guild member list reply to the request sent by switchTab for tab 2.
            return handleGuildMembers(p);
        } else if (cmd == 27007) {
            // Reply to the delete request that confirmMemberAction sends with command 27007.
            return handleFriendList(p);
        } else if (cmd == 32004) {
            // Reply to the removal request that handleGuildAction sends with command 32004.
            return handleGuildListUpdate(p);
        }

        return false;
    }
    /**
     * Builds the four-column guild table and works out whether the player leads the guild. On
     * failure the server message is shown and memberList stays null from switchTab.
     */
    private boolean handleGuildMembers(NmgReader p) {
        // 返回 true 表示已处理
        host.hideScene();
        int guildResultCode = p.getInt(1);
        if (guildResultCode == 0) {
            // Field 8000 is stored as the player's guild name, which paint draws above the table.
            host.getScreenManager().player.guildName = p.getString(8000);
            byte[] memberData = p.getBytes(8002);
            // Field 8002 holds the member records, parsed into GuildMember objects in row order.
            guildMemberList = PacketHandler.parseRewards(memberData);
            if (guildMemberList != null && guildMemberList.size() != 0) {
                memberList = new PagedTableView(host, contentArea);
                if (guildMemberList != null && guildMemberList.size() != 0) {
                    Vector rowData = new Vector();
                    for (int i = 0; i < guildMemberList.size(); i++) {
                        GuildMember info = (GuildMember) guildMemberList.elementAt(i);
                        String[] row = new String[4];
                        row[0] = info.label;
                        if (info.count != 0) {
                            row[1] = info.count + "";
                        } else {
                            row[1] = "?";
                        }
                        // Rank 1 marks the leader; any other rank is shown as a member.
                        row[2] = info.rank == 1 ? "会长" : "会员";
                        row[3] = info.online ? "在线" : "离线";
                        rowData.addElement(row);
                        // The player counts as leader only if their own entry has rank 1, compared
                        // by objectId value.
                        if (info.rank == 1 && info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                            isGuildLeader = true;
                        }
                    }
                    // 105 + 20 + 45 + 45 = 215, the same total as the friend columns, so both
                    // tables fill a 215-pixel content area.
                    int[] columnWidths = {105, 20, 45, 45}; // 列宽
                    memberList.setData(rowData, columnWidths);
                } else {
                    host.getScreens().remove(this);// 关闭本界面
                    new MessageDialog(host, "暂时无法获取帮会列表，请稍后再试。");
                }
            } else {
                new MessageDialog(host, "无法获得帮会成员列表，请稍后再试。");
            }
        } else {
            // 失败时显示服务器返回的信息
            String message = p.getString(2);
            new MessageDialog(host, message);
        }
        return true;
    }

    /**
     * Rebuilds the friend table after a deletion. On success it also shows the server's message,
     * and with an empty list it sets tabFocus so the keys return to the tab bar.
     */
    private boolean handleFriendList(NmgReader p) {
        int resultCode = p.getInt(1);
        String message = p.getString(2);
        host.hideScene();
        if (resultCode == 0) {
            // Same field and parser as the initial friend list, so the reply carries the whole
            // updated list.
            byte[] data = p.getBytes(6005);
            friendList = PacketHandler.parseNotices(data);
            if (friendList != null && friendList.size() != 0) {
                memberList = new PagedTableView(host, contentArea);
                if (friendList != null && friendList.size() != 0) {
                    Vector rowData = new Vector();
                    for (int i = 0; i < friendList.size(); i++) {
                        Friend info = (Friend) friendList.elementAt(i);
                        String[] row = new String[3];
                        row[0] = info.name;
                        if (info.count != 0) {
                            row[1] = info.count + "";
                        } else {
                            row[1] = "?";
                        }
                        row[2] = info.online ? "在线" : "离线";
                        rowData.addElement(row);
                    }
                    int[] columnWidths = {140, 20, 55};
                    memberList.setData(rowData, columnWidths);
                } else {
                    // Clearing the table makes the input branches ignore list keys until the tab
                    // is loaded again.
                    memberList = null;
                    new MessageDialog(host, "暂时无法获取好友列表，请稍后再试。");
                    tabFocus = true;
                }
                new MessageDialog(host, message);
            } else {
                memberList = null;
                new MessageDialog(host, "无法获得好友列表，请稍后再试。");
                tabFocus = true;
            }
        } else {
            new MessageDialog(host, message);
        }
        return true;
    }

    /**
     * Rebuilds the guild table after a member is removed and shows the server's message on
     * success.
     */
    private boolean handleGuildListUpdate(NmgReader p) {
        int resultCode = p.getInt(1);
        String message = p.getString(2);
        host.hideScene();
        if (resultCode == 0) {
            byte[] data = p.getBytes(8002);
            guildMemberList = PacketHandler.parseRewards(data);
            if (guildMemberList != null && guildMemberList.size() != 0) {
                memberList = new PagedTableView(host, contentArea);
                if (guildMemberList != null && guildMemberList.size() != 0) {
                    Vector rowData = new Vector();
                    for (int i = 0; i < guildMemberList.size(); i++) {
                        GuildMember info = (GuildMember) guildMemberList.elementAt(i);
                        String[] row = new String[4];
                        row[0] = info.label;
                        row[1] = info.count != 0 ? info.count + "" : "?";
                        row[2] = info.rank == 1 ? "会长" : "会员";
                        row[3] = info.online ? "在线" : "离线";
                        rowData.addElement(row);
                        // Here the leader flag is set whenever the player's key is in the list,
                        // with no check on rank.
                        if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                            isGuildLeader = true;
                        }
                    }
                    int[] columnWidths = {105, 20, 45, 45};
                    memberList.setData(rowData, columnWidths);
                    new MessageDialog(host, message);
                } else {
                    memberList = null;
                    new MessageDialog(host, "暂时无法获取帮会列表，请稍后再试。");
                    tabFocus = true;
                }
            } else {
                new MessageDialog(host, "无法获得帮会成员列表，请稍后再试。");
                tabFocus = true;
            }
        } else {
            new MessageDialog(host, message);
        }
        return true;
    }

    /**
     * Centres the dialog on screen; a 200-pixel-wide dialog on a 240-pixel screen sits at x = 20.
     */
    private void showConfirm(String text, String type) {
        confirmDialog = new ConfirmItem(host, text, host.getWidth(), type);
        confirmDialog.setPosition((host.getWidth() - confirmDialog.getWidth()) / 2, (host.getHeight() - confirmDialog.getHeight()) / 2);
    }

    /**
     * Draws from back to front: panel, list frame, tabs, table, guild header, popup menu,
     * confirmation dialog, then the base screen's drawing.
     */
    public final void paint(Graphics g) {
    	g.setFont(font);
        UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
        UiRenderer.drawPack02Frame(g, listArea);
        
        // 绘制标签页
    	g.setColor(0);
        int activeTabIndex = 0;
        // Inactive tabs are drawn from index 1 down to 0, so tab 0 lies over the 15-pixel overlap;
        // the active tab is drawn afterwards to cover both.
        for (int i = 1; i >= 0; i--) {
            if (this.currentTab == i+1) {
                // 记录选中的标签
                activeTabIndex = i;
            } else {
                // Anchor 36 is BOTTOM|LEFT, so inactive tab images hang down to tabArea's bottom
                // edge, i.e. listTop.
                g.drawImage(this.barOtherImage, tabArea.x + i * (barOtherImage.getWidth()-15), tabArea.y + tabArea.height, 36);
                g.drawString(this.tabLabels[i],tabBounds[i].x,tabBounds[i].y,20|4);
            }
        }
        // 绘制当前标签，覆盖旧标签
        g.drawImage(this.barNowImage, tabArea.x + activeTabIndex * (barOtherImage.getWidth() - 15), tabArea.y+2, 20);
        // 16777215 is 0xFFFFFF, white, used for the active label on the selected-tab image.
        g.setColor(16777215);
        // Without tab focus the label is drawn every frame; with focus it blinks on blinkCounter.
        if (!tabFocus || blinkCounter % 8 > 4) {
            g.drawString(tabLabels[activeTabIndex], tabBounds[activeTabIndex].x, tabBounds[activeTabIndex].y, 20 | 4);
        }
        blinkCounter++;

        // 绘制当前内容
        if (memberList != null) {
            memberList.render(g);
        }

        // 绘制人数
        if (this.currentTab == 2) {
            // The guild name and member count are drawn only after a non-empty guild table has
            // loaded, in the strip that the taller guild contentArea leaves free.
            if (memberList != null && memberList.getRowCount() > 0) {
                g.setColor(0xFD,0x90,0x03);
                int yOfMembers = 5;
                g.drawString(host.getScreenManager().player.guildName, listArea.x+30, listArea.y+yOfMembers, 20);
                // Anchor 24 is TOP|RIGHT, so the count ends 30 pixels left of the frame's right
                // edge.
                g.drawString("帮会人数:" + memberList.getRowCount() + "", listArea.x + listArea.width - 30, listArea.y + yOfMembers, 24);
            }
        }
        // 显示弹出菜单
        if (this.popupMenu != null) {
            this.popupMenu.paint(g);
        }
        // 显示确认框
        if (this.confirmDialog != null) {
            this.confirmDialog.paint(g);
        }
        
        super.paint(g);
    }

    // ==================== 输入处理 ====================
    private void confirmMemberAction() {
        // In friend mode the chosen Friend goes back to the caller under tag/name and the
        // screen closes. Otherwise the first call opens the menu and the second runs the chosen
        // item; "4.返回" only closes the menu.
        if (friendMode) {
            // Needs a non-empty friendList in the same order as the table; the picked Friend goes
            // out as the message's only argument.
            Friend info = (Friend) friendList.elementAt(memberList.getSelectedIndex());
            Object[] result = new Object[]{info};
            ScreenMessage act = new ScreenMessage(tag, name);
            act.args = result;
            send(act);
            host.getScreens().remove(this);
        } else if (!menuOpen) {
            // The friend menu is restored here because the guild tab may have replaced menuItems.
            menuItems = friendMenuItems;
            this.popupMenu = new ListMenu(menuItems, font);
            this.popupMenu.setWidth(font.stringWidth(menuItems[0]) + 30);
            // 行高取该字体高度+4
            this.popupMenu.setRowHeight(font.getHeight() + 4);
            // Centres the menu. With a 16-pixel font the rows are 20 high, so four items take 80
            // pixels and the menu's top sits at (320 - 80) / 2 = 120 on a 320-high screen.
            this.popupMenu.setPosition((host.getWidth() - (font.stringWidth(menuItems[0]) + 30)) / 2, (host.getHeight() - (font.getHeight() + 4) * menuItems.length) / 2);
            menuOpen = true;
        } else {

            // Second call: the menu's selection picks the action, applied to the row still
            // selected in the table.
            int selectedIndex = popupMenu.getSelectedIndex();
            Friend info = (Friend) friendList.elementAt(memberList.getSelectedIndex());

            // Viewing is requested only for an online friend, and the wait scene stays until the
            // reply arrives.
            if (selectedIndex == 0) {
                if (info.online) {
                    host.getLoader().send(PacketFactory.buildViewPlayer(info.id));
                    host.showScene(0);
                } else {
                    new MessageDialog(host, info.name + "不在线，不能查看。");
                }
            } else if (selectedIndex == 1) {
                ChatScreen pm = new ChatScreen(host, info.name, info.id, 1);
                host.getScreens().push(pm);
            } else if (selectedIndex == 2) {
                SocketClient sc = host.getLoader();
                Long longId = info.id;
                NmgWriter packet = PacketFactory.newPacket(27007);
                packet.putLong(2053, longId);
                sc.send(packet);
                host.showScene(0);
            }
            menuOpen = false;
            popupMenu = null;
        }
    }

    /**
     * Has three states in order of priority: answer an open confirmation, open a menu built for
     * the selected member, or run the chosen menu item.
     */
    private void handleGuildAction() {
        if (confirmDialog != null) {
            if (confirmDialog.isYesSelected()) {
                // Leaving or dismissing the guild sends its command and closes the screen at once,
                // without waiting for a reply.
                if ("quit".equals(confirmDialog.getTitle())) {
                    host.getLoader().send(PacketFactory.newPacket(32003));
                    host.getScreens().remove(this);
                } else if ("dismiss".equals(confirmDialog.getTitle())) {
                    host.getLoader().send(PacketFactory.newPacket(32006));
                    host.getScreens().remove(this);
                } else if ("ban".equals(confirmDialog.getTitle())) {
                    SocketClient sc = host.getLoader();
                    Long id = pendingBanId;
                    NmgWriter packet = PacketFactory.newPacket(32004);
                    packet.putLong(2053, id);
                    sc.send(packet);
                    host.showScene(0);
                    this.popupMenu = null;
                    this.confirmDialog = null;
                    this.menuOpen = false;
                }
            } else {
                // Any answer other than yes just closes the dialog.
                this.confirmDialog = null;
            }
        } else if (!menuOpen) {
            GuildMember info = (GuildMember) guildMemberList.elementAt(memberList.getSelectedIndex());
            // Four menus are possible. Leader on self: view, chat, invite, dismiss, back (5).
            // Leader on another: view, chat, kick, back. Member on self: view, chat, leave, back.
            // Member on another: view, chat, back (3).
            if (isGuildLeader) {
                if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                    menuItems = new String[5];
                    menuItems[0] = "1.查看";
                    menuItems[1] = "2.密语";
                    menuItems[2] = "3.加人";
                    menuItems[3] = "4.解散";
                    menuItems[4] = "5.返回";
                } else {
                    menuItems = new String[4];
                    menuItems[0] = "1.查看";
                    menuItems[1] = "2.密语";
                    menuItems[2] = "3.踢除";
                    menuItems[3] = "4.返回";
                }
            } else {
                if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                    menuItems = new String[4];
                    menuItems[0] = "1.查看";
                    menuItems[1] = "2.密语";
                    menuItems[2] = "3.退出";
                    menuItems[3] = "4.返回";
                } else {
                    menuItems = new String[3];
                    menuItems[0] = "1.查看";
                    menuItems[1] = "2.密语";
                    menuItems[2] = "3.返回";
                }
            }
            this.popupMenu = new ListMenu(menuItems, font);
            this.popupMenu.setWidth(font.stringWidth(menuItems[0]) + 30);
            this.popupMenu.setRowHeight(font.getHeight() + 4);
            this.popupMenu.setPosition((host.getWidth() - (font.stringWidth(menuItems[0]) + 30)) / 2, (host.getHeight() - ((font.getHeight() + 4) * menuItems.length)) / 2);
            menuOpen = true;
        } else {
            // The selected index means different things per menu, so each branch below checks the
            // same leader and self conditions used to build it.
            int selectedIndex = popupMenu.getSelectedIndex();
            GuildMember info = (GuildMember) guildMemberList.elementAt(memberList.getSelectedIndex());
            if (selectedIndex == 0) {
                if (info.online) {
                    host.getLoader().send(PacketFactory.buildViewPlayer(info.key));
                    host.showScene(0);
                } else {
                    new MessageDialog(host, info.label + "不在线，不能查看。");
                }
            } else if (selectedIndex == 1) {
                ChatScreen pm = new ChatScreen(host, info.label, info.key, 1);
                host.getScreens().push(pm);
            } else if (selectedIndex == 2) {
                // Index 2 is invite for the leader on self, kick for the leader on another and
                // leave for a member on self. For a member on another it is "3.返回", so nothing
                // happens.
                if (isGuildLeader) {
                    if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                        host.getScreens().push(new InviteMemberScreen(host));
                    } else {
                        showConfirm("你确认移除" + info.label + "出帮会吗?", "ban");
                        // The key is held in pendingBanId because the removal request is sent
                        // later, when the confirmation is answered in the first branch above.
                        pendingBanId = info.key;
                    }
                } else if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                    showConfirm("你确认退出帮会吗?", "quit");
                }
            } else if (selectedIndex == 3 && isGuildLeader) {
                if (info.key.longValue() == host.getScreenManager().player.objectId.longValue()) {
                    showConfirm("你确认解散帮会吗?", "dismiss");
                }
            }
            // The menu closes after every choice, including those that open a confirmation, so the
            // dialog then takes over input.
            menuOpen = false;
            popupMenu = null;
        }
    }

    /**
     * Key 14 is a touch at the input's x and y. Keys 15 to 18 are up, down, left and right on the
     * tab, table, menu and dialog; 19 runs the tab's action and 13 closes the menu or the screen.
     * Keys are cleared before almost every return, and the method always returns true.
     */
    public final boolean handleInput() {
        if (host.isKeyDown(14)) {
            // 获取点击位置
            int x = host.getInput().x;
            int y = host.getInput().y;

            // 检查返回按钮
            if (super.hitCloseButton(x, y)) {
                super.pressCloseButton();
                host.getScreens().remove(this);
            } else {
                // 检查标签点击
                boolean tabClicked = false;
                // Tabs ignore touches while a menu is open; touching the current tab loads it
                // again.
                for (int i = 0; i < tabBounds.length && !this.menuOpen; i++) {
                    if (tabBounds[i].contains(x, y)) {
                        currentTab = i + 1;
                        switchTab(currentTab);
                        tabFocus = true;
                        tabClicked = true;
                        break;
                    }
                }

                // 如果没有点击标签，检查内容列表点击
                if (!tabClicked) {
                    if (this.currentTab == 1) {
                        // 检查内容点击
                        if (memberList != null && memberList.getRowCount() > 0) {
                            if (!this.menuOpen) {
                                // Touching a row moves focus into the table and opens the action
                                // menu, or in friend mode returns the friend at once.
                                if (memberList.selectAt(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                    confirmMemberAction();
                                } else if (memberList.hitPrevPage(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                } else if (memberList.hitNextPage(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                }
                            } else {
                                // The menu reports true only for a touch that picks an item, which
                                // then runs the second step of the action.
                                if (popupMenu.handleTouch(x, y)) {
                                    this.confirmMemberAction();
                                }
                            }
                        }
                    } else if (this.currentTab == 2) {
                        // 帮会界面的点击处理
                        if (memberList != null && memberList.getRowCount() > 0) {
                            // An open dialog takes every touch; only a touch the dialog accepts
                            // runs its answer.
                            if (confirmDialog != null) {
                                if (confirmDialog.handleClick(x, y)) {
                                    handleGuildAction();
                                }
                            } else if (!menuOpen) {
                                if (memberList.selectAt(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                    handleGuildAction();
                                } else if (memberList.hitPrevPage(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                } else if (memberList.hitNextPage(x, y)) {
                                    if (tabFocus) {
                                        tabFocus = false;
                                    }
                                }
                            } else {
                                if (popupMenu.handleTouch(x, y)) {
                                    handleGuildAction();
                                }
                            }
                        }
                    }
                }
            }
            // The touch is released rather than cleared, and the popup check below still runs
            // before returning.
            host.releaseKey(14);
            return true;
        } else if (host.isKeyDown(15)) {
            // While the tab bar has focus, up does nothing.
            if (tabFocus) {
                host.clearKeys();
                return true;
            } else {
                if (memberList != null && memberList.getRowCount() > 0) {
                    // Moving up from the first row hands focus to the tab bar, and this press
                    // still reaches selectPrev below.
                    if (memberList.getSelectedIndex() == 0) {
                        tabFocus = true;
                    }
                }
            }
            if (this.currentTab == 1) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    if (!menuOpen) {
                        memberList.selectPrev();
                    } else {
                        popupMenu.selectPrevious();
                    }
                    host.clearKeys();
                    return true;
                }
            } else if (this.currentTab == 2) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    if (confirmDialog != null) {
                        // An open dialog swallows up and down without clearing keys.
                        return true;
                    } else if (!menuOpen) {
                        memberList.selectPrev();
                    } else {
                        popupMenu.selectPrevious();
                    }
                }
                host.clearKeys();
                return true;
            }
        } else if (host.isKeyDown(16)) {
            // Down from the tab bar enters a non-empty table and uses up that press.
            if (tabFocus) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    tabFocus = false;
                    host.clearKeys();
                    return true;
                }
            }
            if (this.currentTab == 1) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    if (!menuOpen) {
                        memberList.selectNext();
                    } else {
                        popupMenu.selectNext();
                    }
                    host.clearKeys();
                    return true;
                }
            } else if (this.currentTab == 2) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    if (confirmDialog != null) {
                        return true;
                    } else if (!menuOpen) {
                        memberList.selectNext();
                    } else {
                        popupMenu.selectNext();
                    }
                    host.clearKeys();
                    return true;
                }
            }
        } else if (host.isKeyDown(17)) {
            if (tabFocus) {
                // On the tab bar, left goes from guild to friends and right from friends to guild;
                // the opposite press at either end does nothing.
                if (this.currentTab == 2) {
                    currentTab -= 1;
                    switchTab(currentTab);
                    host.clearKeys();
                    return true;
                } else {
                    return true;
                }
            }
            if (this.currentTab == 1) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    memberList.prevPage();
                    host.clearKeys();
                    return true;
                }
            } else if (this.currentTab == 2) {
                if (confirmDialog != null) {
                    // In the dialog, left selects yes and right selects no.
                    confirmDialog.setYesSelected(true);
                    super.consume(17);
                    return true;
                } else if (memberList != null && memberList.getRowCount() > 0) {
                    memberList.prevPage();
                    host.clearKeys();
                    return true;
                }
            }
        } else if (host.isKeyDown(18)) {
            if (tabFocus) {
                if (this.currentTab == 1) {
                    currentTab += 1;
                    switchTab(currentTab);
                    host.clearKeys();
                    return true;
                } else {
                    return true;
                }
            }
            if (this.currentTab == 1) {
                if (memberList != null && memberList.getRowCount() > 0) {
                    memberList.nextPage();
                    host.clearKeys();
                    return true;
                }
            } else if (this.currentTab == 2) {
                if (confirmDialog != null) {
                    confirmDialog.setYesSelected(false);
                    super.consume(18);
                    return true;
                } else if (memberList != null && memberList.getRowCount() > 0) {
                    memberList.nextPage();
                    host.clearKeys();
                    return true;
                }
            }
        } else if (host.isKeyDown(19) && memberList != null && memberList.getRowCount() > 0) {
            if (this.currentTab == 1) {
                confirmMemberAction();
                host.clearKeys();
                return true;
            } else if (this.currentTab == 2) {
                handleGuildAction();
                host.clearKeys();
            }
        } else if (host.isKeyDown(13)) {
            if (this.currentTab == 1) {
                // Back closes an open menu first; only with no menu open does it remove the
                // screen.
                if (menuOpen) {
                    popupMenu = null;
                    menuOpen = false;
                } else {
                    host.getScreens().remove(this);
                }
                host.clearKeys();
                return true;
            } else if (this.currentTab == 2) {
                if (menuOpen) {
                    popupMenu = null;
                    menuOpen = false;
                } else {
                    host.getScreens().remove(this);
                }
                host.clearKeys();
            }
        }
        // 检测弹出菜单的输入
        if (popupMenu != null) {
            if (popupMenu.handleInput(this.host)) {
                if (this.currentTab == 1) {
                    confirmMemberAction();
                } else if (this.currentTab == 2) {
                    handleGuildAction();
                }
                host.clearKeys();
                return true;
            }
        }

        // Keys no branch used are cleared so they don't carry over to the next frame.
        host.clearKeys();
        return true;
    }

    /**
     * Nothing changes per frame here; the blink timing lives in paint.
     */
    public final boolean update() {
        return true;
    }
}
