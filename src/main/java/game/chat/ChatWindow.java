/*
 * Shows a chat panel that filters the shared GameConfig.messageQueue by the selected tab, stacks
 * the matching messages upward from the bottom of the list area, and lets the player pick one and
 * act on its sender. init must run before painting or input, since it sets the font and every
 * rectangle that the draw, layout and hit-test code reads; addChatEntry calls it itself if the
 * list was never built. paint redraws the notice, tabs, list and buttons each frame and advances
 * currentTime, which drives the notice timing. handleInput turns touches and keys into tab
 * switches, selection moves and popup menu actions. executeMenu maps the chosen row to a new
 * ChatScreen, a packet sent through host.getLoader(), or a status bar warning.
 */
package game.chat;

import app.Rect;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.LoadingScreen;
import game.ui.UiRenderer;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat screen with a notice line cycling through GameConfig.notices, five channel tabs, a
 * bottom-up message list and a popup menu of per-user actions.
 */
public final class ChatWindow extends GameScreen {

    private Button menuButton;
    private Button backButton;
    private Font font = null;

    // 公告
    private Rect noticeRect = null;
    /**
     * Null means no notice is drawn; drawNotice replaces it through nextNotice once it has
     * finished scrolling or its hold time has passed.
     */
    private String noticeText = null;
    private int noticeTextWidth = 0;
    /**
     * Left x of the notice text; drawNotice decrements it by one pixel per paint while isScroll is
     * true.
     */
    private int noticeTextX = 0;
    private Random random = null;
    /**
     * Paint counter, incremented at the end of every paint. startTime stores its value when a
     * notice is picked, so a static notice stays while currentTime < startTime + stayTime, i.e.
     * for 100 paints.
     */
    private int currentTime = 0;
    private int startTime = 0;
    private boolean isScroll = false;
    private int stayTime = 100;

    // tab
    private Rect tabRect = null;
    /**
     * Integer share of tabRect.width per tab, so the remainder pixels belong to the last tab.
     * Example: a width of 233 over five tabs gives 46, leaving the last tab 49 wide.
     */
    private int tabWidth = 0;
    /**
     * Measured from tab[0] only, and used to centre every label.
     */
    private int tabTextWidth = 0;
    private Rect tabChatRect = null;
    /**
     * Index into tab. For 1 to 4 it is also the channel number a message must carry to be listed,
     * while 0 lists every channel.
     */
    private int currentTab = 0;

    // 聊天框
    private int currentChatIndex = 0;
    /**
     * Running bottom edge for the next message while refreshChatList stacks them; the scroll code
     * resets it to the edge it aligns to.
     */
    private int chatY = 0;
    /**
     * The filtered view for the current tab, built from GameConfig.messageQueue. Index 0 is lowest
     * on screen and higher indices stack above it. Null until refreshChatList first runs.
     */
    private Vector chatMessages = null;
    /**
     * The selected entry, kept equal to chatMessages.elementAt(currentChatIndex) by the selection
     * code; null while the list is empty.
     */
    private ChatMessage currentMessage = null;
    /**
     * Labels are drawn left to right, and their order fixes the tab numbers used as channel
     * filters.
     */
    private String[] tab = {"全部", "个人", "帮会", "世界", "队伍"};

    // button
    private Image chatImage = null;
    private Rect highlightRect1 = null;
    private Rect highlightRect2 = null;

    //popup menu
    private ListMenu popupMenu = null;
    /**
     * Each row index matches the option number tested in executeMenu; showMenu rewrites the label
     * of row 7.
     */
    private String[] popupMenuItems = {"1.发言", "2.查看", "3.私聊", "4.组队", "5.交易", "6.加为好友", "7.屏蔽用户", "8.屏蔽频道", "0.返回"};

    /**
     * No layout happens here; init must be called before the screen is painted or handles input.
     */
    public ChatWindow(final Host host) {
        super(host);

    }

    /**
     * Order matters here: font and noticeRect must be set before nextNotice, and tabChatRect before
     * refreshChatList, which lays messages out inside it.
     */
    public void init() {
        font = host.getFont();

        // 公告
        noticeRect = new Rect(2, 3, host.getWidth() - 4, font.getHeight() + 2);
        noticeText = nextNotice();

        // tab
        tabRect = new Rect(3, noticeRect.y + noticeRect.height + 2, host.getWidth() - 7, font.getHeight() + 6);
        // Each band is one font height plus padding. With a 240x320 screen and font height 16,
        // noticeRect is (2, 3, 236, 18), and tabRect starts at y 23 with height 22 and width 233,
        // so tabWidth is 46.
        tabWidth = tabRect.width / tab.length;
        tabTextWidth = font.stringWidth(tab[0]);

        // 两个button
        menuButton = new Button(host, 6);
        backButton = new Button(host, 1); // 返回
        // menuButton sits bottom-left and opens the popup menu; backButton sits bottom-right and
        // closes the screen (see handleInput).
        menuButton.setPosition(3, host.getHeight() - menuButton.getHeight() - 3);
        backButton.setPosition(host.getWidth() - backButton.getWidth() - 3, host.getHeight() - backButton.getHeight() - 3);

        // 聊天button
        chatImage = UiRenderer.loadImage("/ui/50.png");
        // chatImage is drawn as two halves, both vertically centred on the button row:
        // highlightRect1 holds its left half and highlightRect2 its right half. On a 240-wide
        // screen with a 40-wide image, rect1 spans x 100 to 120 and rect2 spans x 120 to 140, so
        // the halves sit side by side and serve as touch targets for moving the selection.
        highlightRect1 = new Rect(host.getWidth() / 2 - chatImage.getWidth() / 4 - 10, menuButton.getY() + (menuButton.getHeight() - chatImage.getHeight()) / 2, chatImage.getWidth() / 2, chatImage.getHeight());
        highlightRect2 = new Rect(host.getWidth() / 2 - chatImage.getWidth() / 4 + 10, menuButton.getY() + (menuButton.getHeight() - chatImage.getHeight()) / 2, chatImage.getWidth() / 2, chatImage.getHeight());

        // 聊天框
        int chatY = tabRect.y + tabRect.height + 2;
        // chatHeight subtracts the notice, tab and button heights plus 10 pixels of gaps, so the
        // list's bottom edge lands exactly on the buttons' top at height - buttonHeight - 3. This
        // local chatY only positions the rectangle; the field of that name is set by
        // refreshChatList.
        int chatHeight = host.getHeight() - noticeRect.height - tabRect.height - menuButton.getHeight() - 10;
        tabChatRect = new Rect(3, chatY, host.getWidth() - 6, chatHeight);

        // 刷新
        refreshChatList(currentTab);
    }

    /**
     * Does nothing while GameConfig.mutedChannels is null, so the menu, and with it executeMenu,
     * only runs once that is set. The loop only checks that currentTab - 1 is a valid index. Item
     * 8's label then follows mutedChannels[2] (1 shows unlock, 0 shows block) and stays in the
     * shared array for later calls.
     */
    private void showMenu() {
        if (GameConfig.mutedChannels == null) {
            return;
        }

        for (int i = 0; i < GameConfig.mutedChannels.length; i++) {
            if (i == currentTab - 1) {
                if (GameConfig.mutedChannels[2] == 1) {
                    popupMenuItems[7] = "8.解锁频道";
                } else if (GameConfig.mutedChannels[2] == 0) {
                    popupMenuItems[7] = "8.屏蔽频道";
                }
            }
        }
        // The menu is as wide as row 5's label plus 30 pixels and is centred on screen, with each
        // row one font height plus 4. Once popupMenu is non-null, handleInput routes keys and
        // touches to the menu.
        popupMenu = new ListMenu(popupMenuItems, font);
        popupMenu.setWidth(font.stringWidth(popupMenuItems[5]) + 30);
        popupMenu.setRowHeight(font.getHeight() + 4);
        popupMenu.setPosition((host.getWidth() - (font.stringWidth(popupMenuItems[5]) + 30)) / 2,
                (host.getHeight() - (font.getHeight() + 4) * popupMenuItems.length) / 2);
    }

    /**
     * Picks the next notice from GameConfig.notices and resets its layout. Text narrower than
     * noticeRect is centred and held for stayTime paints; wider text starts at the right edge and
     * scrolls. This reads font and noticeRect, so init must set them first. A null or empty
     * array returns null and leaves the notice blank.
     */
    private String nextNotice() {
        // Each call makes a new Random seeded from the clock; the remainder maps its output to an
        // index from 0 to length - 1.
        random = new Random(System.currentTimeMillis());
        if (GameConfig.notices == null || GameConfig.notices.length == 0) {
            return null;
        }
        int i = GameConfig.notices.length;
        int randomIndex = Math.abs(random.nextInt()) % i;
        String chatString = GameConfig.notices[randomIndex];
        // The loop redraws until the pick differs from the current text. With notices {A, B, C}
        // and A showing, the result is B or C. With a single notice the loop is skipped and the
        // same text comes back.
        if (noticeText != null) {
            // 一条以上时才换成与当前不同的公告
            while (i > 1 && chatString.equals(noticeText)) {
                int nextRandomIndex = Math.abs(random.nextInt()) % i;
                chatString = GameConfig.notices[nextRandomIndex];
            }
        } else {
            chatString = GameConfig.notices[randomIndex];
        }
        noticeTextWidth = font.stringWidth(chatString);
        // With noticeRect at x 2 and width 236, a 100-pixel notice is centred at x 70, while a
        // 300-pixel notice starts at x 238, just past the right edge.
        if (noticeTextWidth < noticeRect.width) {
            isScroll = false;
            noticeTextX = noticeRect.x + (noticeRect.width - noticeTextWidth) / 2;
        } else {
            isScroll = true;
            noticeTextX = noticeRect.x + noticeRect.width;
        }
        // Resetting startTime makes the hold time count from this pick.
        startTime = currentTime;
        return chatString;
    }

    // 添加聊天项
    public void addChatEntry(ChatMessage message) {

        // This uses the same filter as refreshChatList. On tab 0 every message passes, channel 6
        // messages pass on every tab, and otherwise the channel must equal currentTab; other
        // messages are not added to this view.
        if (currentTab == 0 || message.getChannel() == 6 || message.getChannel() == currentTab) {
            // 如果chatMessages还没有初始化，调用init()方法
            if (chatMessages == null) {
                // init builds chatMessages through refreshChatList, so tabChatRect is also
                // ready for the layout below.
                init();
            }
            // 如果当前没有选中的消息，直接添加到队列中
            if (currentMessage == null) {
                // With nothing selected (an empty list), the message becomes the selection and its
                // bottom is placed 2 pixels above the list's bottom edge, as refreshChatList does
                // for the first entry.
                message.setSelected(true);
                message.layout(tabChatRect.x + 3, tabChatRect.y + tabChatRect.height - 2, tabChatRect.width - 6);
                chatMessages.addElement(message);
                currentChatIndex = chatMessages.size() - 1;
                currentMessage = message;
                scrollToSelected();
                return;
            }
            // 如果当前选中的消息是队列中的最后一个，并且没有弹出菜单，直接添加到队列中，并自动滚动到选中的消息位置
            if (currentChatIndex == chatMessages.size() - 1 && popupMenu == null) {
                // When the newest entry is selected and no menu is open, the selection follows the
                // new message. It is stacked one pixel above the previous newest entry, and
                // scrollToSelected moves the list down if it rose past the top.
                if (currentMessage != null) {
                    currentMessage.setSelected(false);
                    ChatMessage lastMessage = (ChatMessage) chatMessages.elementAt(chatMessages.size() - 1);
                    message.layout(tabChatRect.x + 3, lastMessage.getBounds().y - 1, tabChatRect.width - 6);
                    message.setSelected(true);
                }
                chatMessages.addElement(message);
                currentChatIndex = chatMessages.size() - 1;
                currentMessage = message;
                scrollToSelected();
                return;
            }
            // 否则，将消息添加到队列的最后一个位置
            ChatMessage lastMessage = (ChatMessage) chatMessages.elementAt(chatMessages.size() - 1);
            message.layout(tabChatRect.x + 3, lastMessage.getBounds().y - 1, tabChatRect.width - 6);
            chatMessages.addElement(message);
        }
    }

    /**
     * Rebuilds chatMessages from GameConfig.messageQueue and lays out every accepted message
     * again, so the shared ChatMessage objects get new bounds on each tab change. Messages are
     * stacked by their bottom edge: the first accepted one ends 2 pixels above the box bottom, and
     * each next one ends where the previous one began, so later queue entries sit higher.
     */
    private void refreshChatList(int id) {
        // 创建新的ChatMessage列表
        chatMessages = new Vector();
        // 设置起始位置
        chatY = tabChatRect.y + tabChatRect.height - 2;
        // 重置当前选中的消息
        currentChatIndex = 0;
        currentMessage = null;

        // 遍历消息队列
        for (int i = 0; i < GameConfig.messageQueue.size(); i++) {
            // 获取消息
            ChatMessage message = (ChatMessage) GameConfig.messageQueue.elementAt(i);
            // 如果频道ID为0、消息频道为6或者消息的频道ID与当前频道ID相同
            if (id == 0 || message.getChannel() == 6 || message.getChannel() == currentTab) {
                // 布局消息
                message.layout(tabChatRect.x + 3, chatY, tabChatRect.width - 6);
                // 更新聊天框的起始位置
                chatY -= message.getBounds().height;
                // 将消息添加到消息列表中
                chatMessages.addElement(message);
            }
        }

        // 如果消息列表为空，则返回
        if (chatMessages.size() == 0) {
            // An empty result leaves currentMessage null and currentChatIndex 0. The selection
            // methods check the size, and executeMenu checks for null.
            return;
        }

        // 遍历消息列表，取消所有选中，并选中最后一条消息
        for (int i = 0; i < chatMessages.size(); i++) {
            // 获取消息
            ChatMessage message = (ChatMessage) chatMessages.elementAt(i);
            // 设置消息为未选中
            message.setSelected(false);
            // 如果是最后一个消息，则设置其为选中状态
            if (i == chatMessages.size() - 1) {
                message.setSelected(true);
                currentMessage = message;
                currentChatIndex = chatMessages.size() - 1;
            }
        }

        // 滚动到选中的消息
        scrollToSelected();
    }

    // 滚动到选中的消息
    private void scrollToSelected() {
        // Acts only when the selected message's top is above the box's inner top. It then moves
        // every message down by the same amount so that top lands at tabChatRect.y + 2. Example: a
        // top at y 30 with the box at y 47 gives offsetY -19, so each message moves 19 pixels
        // down. layout receives newY + height because it is given bottom edges, as in
        // refreshChatList. currentMessage must not be null.
        if (currentMessage.getBounds().y < tabChatRect.y + 2) {
            chatY = tabChatRect.y + 2;
            int offsetY = currentMessage.getBounds().y - chatY;
            for (int i = chatMessages.size() - 1; i >= 0; i--) {
                ChatMessage message = (ChatMessage) chatMessages.elementAt(i);
                int newY = message.getBounds().y - offsetY;
                message.layout(tabChatRect.x + 3, newY + message.getBounds().height, tabChatRect.width - 6);
            }
        }
    }

    // 选择下一条消息
    private void selectNextMessage() {
        // Needs at least two entries. At the newest entry the index is clamped and the same
        // message is selected again. A higher index is higher on screen, so this moves the
        // selection upward and then scrolls it into view.
        if (chatMessages == null || chatMessages.size() == 0 || chatMessages.size() == 1) {
            return;
        }
        currentChatIndex++;
        if (currentChatIndex > chatMessages.size() - 1) {
            currentChatIndex = chatMessages.size() - 1;
        }
        currentMessage.setSelected(false);
        currentMessage = (ChatMessage) chatMessages.elementAt(currentChatIndex);
        currentMessage.setSelected(true);
        scrollToSelected();
    }

    // 选择上一条消息
    private void selectPreviousMessage() {
        if (chatMessages == null || chatMessages.size() == 0 || chatMessages.size() == 1) {
            return;
        }
        currentChatIndex--;
        if (currentChatIndex < 0) {
            currentChatIndex = 0;
        }
        currentMessage.setSelected(false);
        currentMessage = (ChatMessage) chatMessages.elementAt(currentChatIndex);
        currentMessage.setSelected(true);

        // Mirrors scrollToSelected for the bottom edge. If the selection's bottom falls below
        // tabChatRect.y + height - 2, every message moves up by the overshoot, so the selection
        // ends on that line.
        if (currentMessage.getBounds().y + currentMessage.getBounds().height > tabChatRect.y + tabChatRect.height - 2) {
            chatY = tabChatRect.y + tabChatRect.height - 2;
            int offsetY = (currentMessage.getBounds().y + currentMessage.getBounds().height) - chatY;
            for (int i = chatMessages.size() - 1; i >= 0; i--) {
                ChatMessage message = (ChatMessage) chatMessages.elementAt(i);
                int newY = message.getBounds().y + message.getBounds().height - offsetY;
                message.layout(tabChatRect.x + 3, newY, tabChatRect.width - 6);
            }
        }
    }

    // 执行弹出菜单项
    private void executeMenu() {
        // The selected row index is the option number.
        int option = popupMenu.getSelectedIndex();
        if (option == 0) {
            // On the all tab, speaking opens a world chat on channel 3; on the guild, world and
            // team tabs it opens the tab's own channel with no target. Setting popupMenu to null
            // after each push closes the menu.
            if (currentTab == 0) {
                host.getScreens().push(new ChatScreen(host, "世界", null, 3));
                popupMenu = null;
                return;
            }
            if (currentTab == 2 || currentTab == 3 || currentTab == 4 || currentTab == 5) {
                host.getScreens().push(new ChatScreen(host, "", null, currentTab));
                popupMenu = null;
                return;
            }
            // On the personal tab this replies to the selected sender. For your own messages,
            // marked 你, the recipient is passed in that place instead. With no usable selection it
            // falls back to GameConfig.whisperName.
            if (currentTab == 1) {
                if (currentMessage != null && currentMessage.getChannel() != 6) {
                    if (!currentMessage.getSender().equals("你")) {
                        host.getScreens().push(new ChatScreen(host, currentMessage.getSender(), currentMessage.getTargetId(), currentTab));
                    } else {
                        host.getScreens().push(new ChatScreen(host, currentMessage.getRecipient(), currentMessage.getTargetId(), currentTab));
                    }
                    popupMenu = null;
                    return;
                }
                if (GameConfig.whisperName == null) {
                    host.getScreens().push(new ChatScreen(host, "", null, currentTab));
                    popupMenu = null;
                    return;
                } else {
                    host.getScreens().push(new ChatScreen(host, GameConfig.whisperName, GameConfig.whisperId, currentTab));
                    popupMenu = null;
                    return;
                }
            }

        } else if (option == 1) { // 查看
            // Viewing needs a selected message from a channel other than 6. It sends the view
            // request for the message's targetId and switches to scene 0.
            if (currentMessage != null && currentMessage.getChannel() != 6) {
                host.getLoader().send(PacketFactory.buildViewPlayer(currentMessage.getTargetId()));
                host.showScene(0);
                popupMenu = null;
                return;
            }
            // These warnings do not clear popupMenu, so the menu stays open for another choice.
            // With no selection, control also reaches the end of the method without closing it.
            if (currentMessage == null) {
                host.getStatusBar().addText("请选择一个用户", 0xFF4855, 3);
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }

        } else if (option == 2) { // 私聊
            if (currentMessage != null && currentMessage.getChannel() != 6) {
                // Private chat refuses the player's own id, compared with objectId. Otherwise it
                // opens a channel 1 chat with the sender, or with the recipient for the player's
                // own messages; with nothing selected it opens an empty private chat.
                if (currentMessage.getTargetId() != null && currentMessage.getTargetId().longValue() == host.getScreenManager().player.objectId.longValue()) {
                    host.getStatusBar().addText("不能对自己进行此操作", 0xFF4855, 3);
                    return;
                }
                if (!currentMessage.getSender().equals("你")) {
                    host.getScreens().push(new ChatScreen(host, currentMessage.getSender(), currentMessage.getTargetId(), 1));
                } else {
                    host.getScreens().push(new ChatScreen(host, currentMessage.getRecipient(), currentMessage.getTargetId(), 1));
                }
                popupMenu = null;
                return;
            }
            if (currentMessage == null) {
                host.getScreens().push(new ChatScreen(host, "", null, 1));
                popupMenu = null;
                return;
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }

        } else if (option == 3) { // 组队
            // The team, trade, friend and block-user options each reject the player's own id
            // first, then need a message from a channel other than 6 before sending their packet.
            if (currentMessage != null && currentMessage.getTargetId() != null && currentMessage.getTargetId().longValue() == host.getScreenManager().player.objectId.longValue()) {
                host.getStatusBar().addText("不能对自己进行此操作", 0xFF4855, 3);
                return;
            }

            if (currentMessage != null && currentMessage.getChannel() != 6) {
                host.getLoader().send(PacketFactory.buildTeamInvite(currentMessage.getTargetId()));
                popupMenu = null;
                return;
            }
            if (currentMessage == null) {
                host.getStatusBar().addText("请选择一个用户", 0xFF4855, 3);
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }
        } else if (option == 4) {
            if (currentMessage != null && currentMessage.getTargetId() != null && currentMessage.getTargetId().longValue() == host.getScreenManager().player.objectId.longValue()) {
                host.getStatusBar().addText("不能对自己进行此操作", 0xFF4855, 3);
                return;
            }
            if (currentMessage != null && currentMessage.getChannel() != 6) {
                host.getLoader().send(PacketFactory.buildTradeRequest(currentMessage.getTargetId()));
                // Trade is the only one of these that also switches to LoadingScreen.MODE_SWORD
                // after sending.
                host.showScene(LoadingScreen.MODE_SWORD);
                popupMenu = null;
                return;
            }
            if (currentMessage == null) {
                host.getStatusBar().addText("请选择一个用户", 0xFF4855, 3);
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }
        } else if (option == 5) { // 加为好友
            if (currentMessage != null && currentMessage.getTargetId() != null && currentMessage.getTargetId().longValue() == host.getScreenManager().player.objectId.longValue()) {
                host.getStatusBar().addText("不能对自己进行此操作", 0xFF4855, 3);
                return;
            }
            if (currentMessage != null && currentMessage.getChannel() != 6) {
                // The friend request carries both the target id and the sender name shown in the
                // message.
                host.getLoader().send(PacketFactory.buildAddFriend(currentMessage.getTargetId(), currentMessage.getSender()));
                popupMenu = null;
                return;
            }
            if (currentMessage == null) {
                host.getStatusBar().addText("请选择一个用户", 0xFF4855, 3);
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }
        } else if (option == 6) { // 屏蔽用户
            if (currentMessage != null && currentMessage.getTargetId() != null && currentMessage.getTargetId().longValue() == host.getScreenManager().player.objectId.longValue()) {
                host.getStatusBar().addText("不能对自己进行此操作", 0xFF4855, 3);
                return;
            }
            if (currentMessage != null && currentMessage.getChannel() != 6) {
                SocketClient loader = host.getLoader();
                Long id = currentMessage.getTargetId();
                int type = 1;
                // The block-user packet is built directly: the selected message's target id, then
                // type 1.
                NmgWriter out = PacketFactory.newPacket(29005);
                out.putLong(2053, id);
                out.putInt(1, type);
                loader.send(out);
                popupMenu = null;
                return;
            }
            if (currentMessage == null) {
                host.getStatusBar().addText("请选择一个用户", 0xFF4855, 3);
            }
            if (currentMessage != null && currentMessage.getChannel() == 6) {
                host.getStatusBar().addText("请选择一个有效的用户", 0xFF4855, 3);
                return;
            }
        } else if (option == 7) { // 屏蔽频道
            // result 1 asks to block the channel and 2 to unblock it, depending on mutedChannels[2].
            int result = 1;
            if (GameConfig.mutedChannels != null) {
                for (int i = 0; i < GameConfig.mutedChannels.length; i++) {
                    if (i == 2 && GameConfig.mutedChannels[i] == 1) {
                        result = 2;
                    }
                }
            }

            SocketClient loader = host.getLoader();
            int type = result;
            int index = 3;
            NmgWriter out = PacketFactory.newPacket(29004);
            out.putInt(3009, index);
            out.putInt(1, type);
            loader.send(out);
            // After sending, the local mutedChannels[2] flag is flipped to match, so the next
            // showMenu shows the other label on row 7. popupMenu is created only by showMenu, and
            // only once mutedChannels was non-null.
            if (result == 1) {
                // 屏蔽频道
                GameConfig.mutedChannels[2] = 1;
            } else if (result == 2) {
                // 解锁频道
                GameConfig.mutedChannels[2] = 0;
            }
            popupMenu = null;
            return;
        } else if (option == 8) { // 返回
            // The return row only closes the menu.
            popupMenu = null;
            return;
        }
    }

    /**
     * Later parts paint over earlier ones, so the popup ends up on top. currentTime counts paints
     * rather than milliseconds, so notice timing follows the frame rate.
     */
    public void paint(final Graphics g) {
        UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
        drawNotice(g);
        drawTabs(g);
        drawChatList(g);
        drawAfter(g);
        if (popupMenu != null) {
            popupMenu.paint(g);
        }
        currentTime++;
    }

    private void drawNotice(Graphics g) {
        if (noticeText == null || noticeText.length() == 0) {
            return;
        }
        final int time = currentTime;
        g.setFont(font);
        // The clip keeps the scrolling text inside the notice band.
        g.setClip(noticeRect.x, noticeRect.y, noticeRect.width, noticeRect.height);
        if (isScroll) {
            // Scrolling stops once the text's right end is 20 pixels in from the box's right edge.
            // With x 2, width 236 and a 300-pixel notice, that happens at x -82, after 320 paints.
            // The paint that detects this draws nothing and picks the next notice.
            if (noticeTextX > noticeRect.x + noticeRect.width - noticeTextWidth - 20) {
                g.setColor(164, 139, 101);
                g.drawString(noticeText, noticeTextX, noticeRect.y, 0x14);
                noticeTextX--;
            } else {
                noticeText = nextNotice();
            }
        } else {
            // A centred notice is drawn until stayTime paints have passed since startTime, then
            // replaced.
            if (time < startTime + stayTime) {
                g.setColor(164, 139, 101);
                g.drawString(noticeText, noticeTextX, noticeRect.y, 0x14);
            } else {
                noticeText = nextNotice();
            }
        }
    }

    private void drawTabs(Graphics g) {
        g.setFont(font);
        g.setClip(tabRect.x, tabRect.y, tabRect.width, tabRect.height);
        g.setColor(164, 139, 101);
        g.drawLine(tabRect.x, tabRect.y, tabRect.x + tabRect.width, tabRect.y);
        // Draws a divider at each tab's left edge; the extra pass draws the closing line at the
        // right edge.
        for (int i = 0; i < tab.length + 1; i++) {
            if (i == tab.length) {
                g.drawLine(tabRect.x + tabRect.width - 1, tabRect.y, tabRect.x + tabRect.width - 1, tabRect.y + tabRect.height);
                break;
            }
            g.drawLine(tabRect.x + i * tabWidth, tabRect.y, tabRect.x + i * tabWidth, tabRect.y + tabRect.height);
        }
        // The active tab is filled and gets no bottom line, while inactive tabs get one, so the
        // selected tab appears open toward the list. The last tab's fill takes the leftover
        // pixels, e.g. 233 - 46 * 4 - 2 = 47.
        for (int i = 0; i < tab.length; i++) {
            if (i == currentTab) {
                g.setColor(0x42, 0x21, 0x00);
                if (i != tab.length - 1) {
                    g.fillRect(tabRect.x + i * tabWidth + 1, tabRect.y + 1, tabWidth - 2, tabRect.height - 2);
                } else {
                    g.fillRect(tabRect.x + i * tabWidth + 1, tabRect.y + 1, tabRect.width - (tabWidth) * (tab.length - 1) - 2, tabRect.height - 2);
                }
            }
            g.setColor(164, 139, 101);
            // Every label is centred using the single width from tab[0].
            g.drawString(tab[i], tabRect.x + i * tabWidth + (tabWidth - tabTextWidth) / 2, tabRect.y + 2, 0x14);
            if (i != currentTab) {
                if (i == tab.length - 1) {
                    g.drawLine(tabRect.x + i * tabWidth, tabRect.y + tabRect.height - 1, tabRect.x + tabRect.width, tabRect.y + tabRect.height - 1);
                    break;
                }
                g.drawLine(tabRect.x + i * tabWidth, tabRect.y + tabRect.height - 1, tabRect.x + (i + 1) * tabWidth, tabRect.y + tabRect.height - 1);
            }
        }
    }

    private void drawChatList(Graphics g) {
        g.setClip(tabChatRect.x, tabChatRect.y, tabChatRect.width, tabChatRect.height);
        g.setColor(164, 139, 101);
        g.drawRect(tabChatRect.x, tabChatRect.y, tabChatRect.width - 1, tabChatRect.height - 1);

        g.setColor(22, 19, 15);
        g.fillRect(tabChatRect.x + 1, tabChatRect.y + 1, tabChatRect.width - 2, tabChatRect.height - 2);
        // The narrower clip keeps messages laid out above or below the box, such as older entries
        // after scrolling, from drawing over the frame.
        g.setClip(tabChatRect.x + 2, tabChatRect.y + 2, tabChatRect.width - 4, tabChatRect.height - 4);
        // An empty list still shows the framed box.
        if (chatMessages == null || chatMessages.size() == 0) {
            return;
        }
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage message = (ChatMessage) chatMessages.elementAt(i);
            message.paint(g);
        }
    }

    private void drawAfter(Graphics g) {
        g.setClip(highlightRect1.x, highlightRect1.y, highlightRect1.width, highlightRect1.height);
        g.drawImage(chatImage, highlightRect1.x, highlightRect1.y, 0x14);

        g.setClip(highlightRect2.x, highlightRect2.y, highlightRect2.width, highlightRect2.height);
        // Shifting the image left by half its width shows its right half through highlightRect2.
        g.drawImage(chatImage, highlightRect2.x - chatImage.getWidth() / 2, highlightRect2.y, 0x14);

        // The full-screen clip is restored so that the buttons, drawn last, are not cut off.
        g.setClip(0, 0, this.host.getWidth(), this.host.getHeight());

        menuButton.paint(g);
        backButton.paint(g);
    }

    /**
     * Empty; this screen reacts only through handleInput and paint.
     */
    public void handleKey(int elapsedTime) {
    }

    /**
     * Returns false for every message, so this screen consumes none.
     */
    public boolean handleMessage(final NmgReader msg) {
        return false;
    }

    public boolean handleInput() {

        // 触摸屏
        if (host.isKeyDown(14)) {
            // Touch hit tests run in order: open popup, menu button, back button, tab row, then
            // the list and the two arrow halves. Only the first match acts, except in the last
            // branch, where a list hit and an arrow hit are both checked.
            int x = host.getInput().x;
            int y = host.getInput().y;
            // 如果popupMenu不为空
            if (popupMenu != null) {
                // 如果popupMenu被处理过，则执行点击事件
                if (popupMenu.handleTouch(x, y)) {
                    // A touch outside the popup closes it without running any action.
                    executeMenu();
                } else {
                    // 否则，将popupMenu设置为空
                    popupMenu = null;
                }
            } else if (menuButton.contains(x, y)) {
                if (popupMenu == null) {
                    showMenu();
                }
            } else if (backButton.contains(x, y)) {
                if (popupMenu == null) {
                    host.getScreens().remove(this);
                }
            } else if (tabRect.contains(x, y)) {
                // The last tab also takes the remainder pixels, as drawTabs paints it.
                currentTab = Math.min((x - tabRect.x) / tabWidth, tab.length - 1);
                // Example: with tabRect at x 3 and tabWidth 46, a touch at x 233 gives 230 / 46 =
                // 5, which is clamped to the last tab, 4.
                refreshChatList(currentTab);
            } else {
                if (chatMessages != null) {
                    if (tabChatRect.contains(x, y)) {
                        // Every message is deselected, and the one under the touch becomes the
                        // selection and opens the menu.
                        for (int i = 0; i < chatMessages.size(); i++) {
                            ChatMessage message = (ChatMessage) chatMessages.elementAt(i);
                            message.setSelected(false);
                            if (message.getBounds().contains(x, y)) {
                                currentMessage = message;
                                currentMessage.setSelected(true);
                                currentChatIndex = i;
                                if (popupMenu == null) {
                                    showMenu();
                                }
                            }
                        }
                    }
                }
                // The left half moves the selection up to newer entries, the right half down to
                // older ones.
                if (highlightRect1.contains(x, y)) {
                    selectNextMessage();
                }
                if (highlightRect2.contains(x, y)) {
                    selectPreviousMessage();
                }
            }
            // Touch releases only key 14, whereas each key branch below calls clearKeys.
            host.releaseKey(14);
            return true;
        } // 全部,个人,帮会,世界,队伍
        else if (host.isKeyDown(17)) {
            if (popupMenu != null) {

            } else {
                // Tab cycling wraps at both ends: from 0 this goes to 4, and key 18 goes from 4
                // back to 0. Both keys only clear keys while the popup is open.
                currentTab--;
                if (currentTab < 0) {
                    currentTab = tab.length - 1;
                }
                refreshChatList(currentTab);

            }
            host.clearKeys();
            return true;
        } else if (host.isKeyDown(18)) {
            if (popupMenu != null) {
                host.clearKeys();
                return true;
            }
            currentTab++;
            if (currentTab > tab.length - 1) {
                currentTab = 0;
            }
            refreshChatList(currentTab);
            host.clearKeys();
            return true;
        } // 返回
        else if (host.isKeyDown(13)) {
            // An open popup is closed first; otherwise the screen removes itself.
            if (popupMenu != null) {
                popupMenu = null;
            } else {
                this.host.getScreens().remove(this);
            }
            host.clearKeys();
            return true;
        } // 菜单
        else if (host.isKeyDown(12)) {
            if (popupMenu == null) {
                showMenu();
            } else {
                executeMenu();
            }
            host.clearKeys();
            return true;
        } // 上
        else if (host.isKeyDown(15)) {
            // Up selects the next, higher-index message because newer entries sit higher on
            // screen; down does the reverse.
            if (popupMenu != null) {
                popupMenu.selectPrevious();
            } else {
                selectNextMessage();
            }
            host.clearKeys();

            return true;
        } // 下
        else if (host.isKeyDown(16)) {
            if (popupMenu != null) {
                popupMenu.selectNext();
            } else {
                selectPreviousMessage();
            }
            host.clearKeys();
            return true;
        } // 选择
        else if (host.isKeyDown(19)) {
            if (popupMenu != null) {
                executeMenu();
            } else {
                showMenu();
            }
            host.clearKeys();
            return true;
        }

        // Keys not handled above go to the open popup, and when it reports a choice, executeMenu
        // runs it.
        if (popupMenu != null && popupMenu.handleInput(host)) {
            executeMenu();
            host.clearKeys();
            return true;
        }

        return false;
    }

    public boolean update() {
        return false;
    }

}
