/*
 * Plays each job of the in-world member menu by key presses and taps on the real screens: player
 * search, the friend and guild tabs, the team, mail, chat and auto path. enter starts the driver,
 * enters the world, keeps the hero unit and, when a second role is named, a Bystander that the
 * @After method calls leave on. The helpers build on one another: member opens the menu and
 * presses a digit, search fills the name and returns the results, and act fires on the first
 * result and picks an action. social and guild wait for table rows or a dialog, and rows and row
 * read tables by reflection. Bystander.got and request check and act on the other role's side.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static core.ui.GameDriver.text;

import app.Rect;
import app.battle.unit.ModuleGroup;
import app.battle.unit.ModulePart;
import app.battle.unit.Unit;
import app.net.NmgWriter;
import app.packet.decode.RoleHandler;
import app.packet.decode.SpriteLayer;
import core.ui.GameDriver;
import game.GameConfig;
import game.chat.ChatMessage;
import game.chat.ChatScreen;
import game.chat.ChatWindow;
import game.craft.AutoPathScreen;
import game.craft.FriendGuildScreen;
import game.craft.TradeScreen;
import game.guild.CreateGuildScreen;
import game.guild.InviteMemberScreen;
import game.mail.ComposeMailPage;
import game.mail.MailDetailPage;
import game.mail.MailListPage;
import game.packet.PacketFactory;
import game.search.PlayerInfo;
import game.search.PlayerSearchPage;
import game.search.SearchResultPage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import standin.Bystander;

/**
 * The jobs of the member menu (the left soft key in the world), each as a user does it: keys on
 * the real screens against the stand-in. A second player, where a job needs one, is a Bystander:
 * a role of its own online at the stand-in, played by the test.
 */
public class MemberMenuJobsTest {
  private GameDriver game;
  /**
   * The player unit from the screen manager, whose position, target, frame and guild name the
   * tests read.
   */
  private Unit hero;
  private Bystander other;

  private void enter(String role, String otherRole) throws Exception {
    game = GameDriver.start("0001");
    game.enterWorld(role);
    // Read only after enterWorld, once the screen manager holds the player.
    hero = game.canvas.getScreenManager().player;
    if (otherRole != null) {
      other = new Bystander(game.server, otherRole);
    }
  }

  @After
  public void leave() throws Exception {
    if (other != null) {
      other.leave();
    }
  }

  /** The member menu and a main item by its digit. */
  private void member(char digit) throws Exception {
    // The wait for MemberMenuScreen comes before the digit so the key reaches the menu and not the
    // world screen.
    game.press(GameConfig.leftSoftKeyCode);
    game.waitFor(MemberMenuScreen.class);
    game.press(digit);
  }

  /** 1.查询 with a name: the result page. */
  private SearchResultPage search(String name) throws Exception {
    member('1');
    PlayerSearchPage page = game.waitFor(PlayerSearchPage.class);
    // Sets the name on the field directly rather than through its text box.
    text(page, "nameInput").setText(name);
    game.press(GameConfig.leftSoftKeyCode);
    return game.waitFor(SearchResultPage.class);
  }

  /** The search result's action menu, row by its digit. */
  private void act(String name, char digit) throws Exception {
    search(name);
    // FIRE opens the action menu of the first result row; the digit picks the action.
    game.action(Canvas.FIRE);
    game.press(digit);
  }

  /** FIRE on the focused field opens its text box; the text is typed there and confirmed. Returns what the box opened with. */
  private String type(TextField2 field, String text) throws Exception {
    game.pressIntoTextBox(game.canvas.getKeyCode(Canvas.FIRE));
    TextBox box = (TextBox) GameDriver.field(field, "textBox");
    // Read before setString so the caller learns what the box opened with, as the mail test
    // checks.
    String shown = box.getString();
    box.setString(text);
    field.commandAction((Command) GameDriver.field(field, "okCommand"), box);
    return shown;
  }

  /** The text of the box a 27010 reply opens; FIRE closes it. */
  private String shownText() throws Exception {
    // Replies to a view are shown as a SelectMenu whose titleMenu panel holds the text; FIRE then
    // closes it.
    game.until("a text box", () -> game.top() instanceof SelectMenu);
    TextPanel panel = (TextPanel) GameDriver.field(game.top(), "titleMenu");
    String text = GameDriver.panelText(panel);
    game.action(Canvas.FIRE);
    return text;
  }

  /** Waits for a status bar line holding the text. */
  private void status(final String text) throws Exception {
    game.until("the status line " + text, () -> {
      // Both status lines are searched; a line is null when nothing is shown, and single entries
      // in texts can be null, so both are skipped.
      for (String line : new String[] {"topLine", "bottomLine"}) {
        Object l = GameDriver.field(game.canvas.getStatusBar(), line);
        if (l != null) {
          for (String t : (String[]) GameDriver.field(l, "texts")) {
            if (t != null && t.contains(text)) {
              return true;
            }
          }
        }
      }
      return false;
    });
  }

  private static int rows(Object screen) throws Exception {
    // MailListPage keeps its table under mailList, the other screens under memberList; a missing
    // table or row vector counts as 0 so wait conditions can poll before the data arrives.
    Object table = GameDriver.field(screen, screen instanceof MailListPage ? "mailList" : "memberList");
    Vector rows = table == null ? null : (Vector) GameDriver.field(table, "rows");
    return rows == null ? 0 : rows.size();
  }

  private static String[] row(Object screen, int i) throws Exception {
    Object table = GameDriver.field(screen, screen instanceof MailListPage ? "mailList" : "memberList");
    // Not guarded against null, so callers read rows only after rows has returned more than i.
    return (String[]) ((Vector) GameDriver.field(table, "rows")).elementAt(i);
  }

  /** 2.社交, with the friend tab's reply in (a dialog when there are no friends: closed). */
  private FriendGuildScreen social() throws Exception {
    member('2');
    final FriendGuildScreen screen = game.waitFor(FriendGuildScreen.class);
    // Either the friend rows arrive or a dialog says there are none; the dialog is closed so later
    // keys reach the screen.
    game.until("the friend list", () -> rows(screen) > 0 || game.dialogText() != null);
    if (game.dialogText() != null) {
      game.press(GameConfig.closeKeyCode);
    }
    return screen;
  }

  /** The guild tab, once its list is in. */
  private FriendGuildScreen guild() throws Exception {
    final FriendGuildScreen screen = social();
    // RIGHT moves to the guild tab; unlike social, a dialog here stays open, and the caller deals
    // with it.
    game.action(Canvas.RIGHT);
    game.until("the guild list", () -> rows(screen) > 0 || game.dialogText() != null);
    return screen;
  }

  /** A tap on the unit of this caption focuses it; a second tap talks to it. */
  private void tapTwice(final String caption) throws Exception {
    final SpriteLayer layer = game.canvas.getScreenManager();
    final Unit[] unit = {null};
    game.until(caption + " shown", () -> {
      // If several visible units share the caption, the last one in the enumeration is kept.
      for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
        Unit u = (Unit) e.nextElement();
        if (caption.equals(u.caption) && u.visible) {
          unit[0] = u;
        }
      }
      return unit[0] != null;
    });
    RoleHandler world = game.find(RoleHandler.class);
    // Screen point is world position minus camera, 10 pixels above the unit's position; a unit at
    // (400, 300) with the camera at (320, 200) is tapped at (80, 90).
    int x = unit[0].posX - world.getMap().camera.getX();
    int y = unit[0].posY - 10 - world.getMap().camera.getY();
    game.tap(x, y);
    // The second tap waits for the focus to change, since a tap on an unfocused unit only focuses
    // it.
    game.until(caption + " focused", () -> hero.target == unit[0]);
    game.tap(x, y);
  }

  @Test
  public void searchListsPlayersAndEachActionReachesTheOne() throws Exception {
    enter("查甲", "查乙");
    member('1');
    PlayerSearchPage page = game.waitFor(PlayerSearchPage.class);
    // With an empty name, the prompt dialog opens instead of a search.
    game.press(GameConfig.leftSoftKeyCode); // nothing typed
    game.dialogSays("请输入搜索玩家昵称");
    text(page, "nameInput").setText("无此人");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("没有找到该玩家");
    // A search that finds nobody closes the search page.
    assertNull(game.find(PlayerSearchPage.class));

    SearchResultPage results = search("查乙");
    PlayerInfo[] found = (PlayerInfo[]) GameDriver.field(results, "results");
    assertEquals(1, found.length);
    assertEquals(other.id, found[0].id.longValue());
    game.action(Canvas.FIRE);
    game.press('1'); // 查看
    String info = shownText();
    assertTrue(info, info.startsWith("查乙") && info.contains("在线"));
    // The action menu stays open after the view closes, so '5' adds the friend from the same
    // result.
    game.press('5'); // 好友: the page is still open
    status("已将查乙加为好友");

    act("查乙", '3'); // 邀请 to a team
    final SpriteLayer layer = game.canvas.getScreenManager();
    // layer.selected lists the team; it must hold exactly the other role's unit.
    game.until("the team", () -> layer.selected.size() == 1 && ((Unit) layer.selected.elementAt(0)).objectId.longValue() == other.id);

    act("查乙", '4'); // 密语
    ChatScreen whisper = game.waitFor(ChatScreen.class);
    assertEquals("查乙", text(whisper, "targetField").getText());
    text(whisper, "contentField").setText("悄悄话");
    game.press(GameConfig.leftSoftKeyCode);
    // The other role's side must receive the whispered text.
    game.until("the whisper delivered", () -> other.got(29000, 3010, "悄悄话"));

    act("查乙", '6'); // 入会, without a guild of one's own
    status("你还没有加入帮会");

    act("查乙", '2'); // 交易
    TradeScreen trade = game.waitFor(TradeScreen.class);
    assertEquals("查乙", GameDriver.field(trade, "caption"));
    // The other side receives a request carrying this player's name.
    assertTrue(other.got(30005, 2000, "查甲"));

    // A page without results: back leaves it, and so does its back button.
    for (int i = 0; i < 2; i++) {
      // An empty result page is built and pushed directly; the first pass leaves by the close key,
      // the second by a tap 2 pixels inside its back button.
      SearchResultPage empty = new SearchResultPage(game.canvas, new PlayerInfo[0]);
      game.canvas.getScreens().push(empty);
      if (i == 0) {
        game.press(GameConfig.closeKeyCode);
      } else {
        Button back = (Button) GameDriver.field(empty, "backButton");
        game.tap(back.getX() + 2, back.getY() + 2);
      }
      game.until("the empty page closed", () -> !game.canvas.getScreens().contains(empty));
    }
  }

  @Test
  public void playerMenuOfTheFocusedPlayerViewsAndBefriends() throws Exception {
    enter("点甲", null);
    tapTwice("行商");
    ListMenu menu = (ListMenu) GameDriver.field(game.waitFor(MutualMenu.class), "t_Menus");
    // Horizontal centring, for example a 240-wide canvas and a 160-wide menu put the menu's
    // rectangle at x 40.
    assertEquals((game.canvas.getWidth() - menu.getWidth()) / 2, ((Rect) GameDriver.field(menu, "r")).x); // centred
    game.press('2'); // 查看
    assertTrue(shownText().startsWith("行商"));
    // Closing the view leaves the player menu open for the next pick.
    game.action(Canvas.FIRE);
    game.waitFor(MutualMenu.class);
    game.press('5'); // 加为好友
    status("已将行商加为好友");
    // After befriending, the menu closes and the world screen is back on top.
    game.waitTop(RoleHandler.class);
  }

  @Test
  public void friendListViewsWhispersAndDeletes() throws Exception {
    enter("友甲", "友乙");
    act("友乙", '5');
    status("已将友乙加为好友");
    // The other role founds a guild and invites this player, so the guild tab has two rows to
    // show.
    other.request(32001, 8000, "友帮"); // and a guild of the two
    other.request(32002, 2000, "友甲");
    status("友乙邀请你加入了帮会友帮");

    final FriendGuildScreen tabs = guild();
    game.action(Canvas.DOWN);
    // The member menu is opened and closed without a pick, which leaves the screen on the guild
    // tab.
    game.action(Canvas.FIRE); // 友乙's guild menu: 1.查看 2.密语 3.返回
    game.press(GameConfig.closeKeyCode);
    // UP takes the focus from the rows back to the tabs so LEFT switches tabs.
    game.action(Canvas.UP);
    game.action(Canvas.LEFT); // the friend tab
    game.until("the friend list", () -> rows(tabs) > 0);
    FriendGuildScreen friends = tabs;
    // Row columns: the name first, the online state in the third.
    assertEquals("友乙", row(friends, 0)[0]);
    assertEquals("在线", row(friends, 0)[2]);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    assertEquals("3.删除", ((String[]) GameDriver.field(friends, "menuItems"))[2]); // the friend menu
    game.press('1'); // 查看
    assertTrue(shownText().startsWith("友乙"));
    game.action(Canvas.FIRE);
    game.press('2'); // 密语
    ChatScreen whisper = game.waitFor(ChatScreen.class);
    text(whisper, "contentField").setText("好友你好");
    game.press(GameConfig.leftSoftKeyCode);
    game.until("the whisper delivered", () -> other.got(29000, 3010, "好友你好"));
    game.waitTop(FriendGuildScreen.class);
    game.press(GameConfig.closeKeyCode);

    // After the other role leaves, the friend row must show offline and viewing it is refused.
    other.leave();
    other = null;
    friends = social();
    assertEquals("离线", row(friends, 0)[2]);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.press('1');
    game.dialogSays("友乙不在线，不能查看。");
    game.action(Canvas.FIRE);
    game.press('3'); // 删除
    final FriendGuildScreen list = friends;
    // Deleting the only friend empties the table and opens a dialog.
    game.until("the list emptied", () -> rows(list) == 0 && game.dialogText() != null);
  }

  @Test
  public void guildLeaderInvitesKicksAndDisbands() throws Exception {
    enter("会甲", "会乙");
    // A guild of one's own, from the guild NPC: 2.创建帮会.
    tapTwice("帮会总管");
    game.until("the NPC's options", () -> game.top() instanceof SelectMenu);
    // DOWN and FIRE pick the second of the NPC's options.
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    CreateGuildScreen create = game.waitFor(CreateGuildScreen.class);
    text(create, "nameInput").setText("甲帮");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("创建帮会甲帮成功");

    FriendGuildScreen guild = guild();
    assertEquals(1, rows(guild));
    // The founder's own row shows the leader title, and the hero's guildName is set.
    assertEquals("会长", row(guild, 0)[2]);
    assertEquals("甲帮", hero.guildName);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.press('3'); // 加人
    InviteMemberScreen invite = game.waitFor(InviteMemberScreen.class);
    // With no name typed, OK leaves the invite screen on top.
    game.press(GameConfig.leftSoftKeyCode); // no name: nothing happens
    assertTrue(game.top() == invite);
    text(invite, "nameInput").setText("会乙");
    game.press(GameConfig.leftSoftKeyCode);
    game.until("the invited one in", () -> other.got(23020, 2, "会甲邀请你加入了帮会甲帮"));
    game.press(GameConfig.closeKeyCode);

    final FriendGuildScreen members = guild();
    assertEquals(2, rows(members));
    // The first DOWN moves the focus from the tabs to row 0, the second to row 1, the invited
    // member.
    game.action(Canvas.DOWN);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.press('3'); // 踢除, then 取消
    // RIGHT moves to the cancel button of the confirmation; firing it closes the dialog and
    // removes no one.
    game.action(Canvas.RIGHT);
    game.action(Canvas.FIRE);
    assertNull(GameDriver.field(members, "confirmDialog"));
    assertEquals(2, rows(members));
    // The focus is still on row 1, so FIRE reopens that member's menu.
    game.action(Canvas.FIRE);
    game.press('3');
    game.action(Canvas.FIRE); // 确定
    game.dialogSays("开除了会乙");
    assertEquals(1, rows(members));

    // The only row left is the leader's own, whose menu has disband as item 4.
    game.action(Canvas.FIRE);
    game.press('4'); // 解散
    game.action(Canvas.FIRE);
    status("帮会甲帮已解散");
    assertNull(game.find(FriendGuildScreen.class));
  }

  @Test
  public void guildMemberSeesTheMembersAndLeaves() throws Exception {
    enter("员甲", "员乙");
    other.request(32001, 8000, "乙帮");
    other.request(32002, 2000, "员甲");
    status("员乙邀请你加入了帮会乙帮");

    FriendGuildScreen guild = guild();
    assertEquals(2, rows(guild));
    // The invited player's own row is second, with the member title.
    assertEquals("员甲", row(guild, 1)[0]);
    assertEquals("会员", row(guild, 1)[2]);
    game.action(Canvas.DOWN);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    // On one's own row, item 3 leaves the guild, and the screen closes.
    game.press('3'); // 退出
    game.action(Canvas.FIRE); // 确定
    status("你离开了帮会乙帮");
    assertNull(game.find(FriendGuildScreen.class));

    guild();
    game.dialogSays("你还没有加入帮会");
    // With no rows, FIRE selects nothing and opens no menu.
    game.action(Canvas.FIRE); // no rows: nothing to select
    game.press(GameConfig.closeKeyCode);
    game.waitGone(FriendGuildScreen.class);
  }

  @Test
  public void teamMembersAreListedKickedAndLeft() throws Exception {
    enter("队甲", "队乙");
    final SpriteLayer layer = game.canvas.getScreenManager();
    member('3');
    // With no team, the members item returns to the world without a list.
    game.press('1'); // 成员, with no team: no list
    game.waitTop(RoleHandler.class);
    assertNull(game.find(SelectMenu.class));

    act("队乙", '3');
    game.until("the team", () -> layer.selected.size() == 1);
    member('3');
    game.press('1'); // 成员: the members and the player; the one picked is focused
    game.until("the member list", () -> game.top() instanceof SelectMenu);
    game.action(Canvas.FIRE);
    // The member picked from the list becomes the hero's target.
    game.until("the member focused", () -> hero.target != null && hero.target.objectId.longValue() == other.id);

    member('3');
    game.press('2'); // 开除
    game.until("the member list", () -> game.top() instanceof SelectMenu);
    game.action(Canvas.FIRE);
    game.until("the team gone", () -> layer.selected.size() == 0);
    // The removed member is told on the other role's side.
    assertTrue(other.got(23020, 2, "你被请出了队伍"));

    act("队乙", '3');
    game.until("the team again", () -> layer.selected.size() == 1);
    member('3');
    game.press('3'); // 离队
    // Leaving empties the team here and tells the other role.
    game.until("out of the team", () -> layer.selected.size() == 0);
    game.until("the other told", () -> other.got(23020, 2, "队甲离开了队伍"));
  }

  @Test
  public void mailIsSentToAFriendPickedFromTheList() throws Exception {
    enter("信甲", "信乙");
    act("信乙", '5');
    status("已将信乙加为好友");

    member('4');
    ComposeMailPage compose = game.waitFor(ComposeMailPage.class);
    game.press(GameConfig.leftSoftKeyCode); // the menu
    game.action(Canvas.FIRE); // 1.发信, no recipient
    // Sending with no recipient is refused, and the focus moves to the recipient field.
    game.dialogSays("请输入收件人！"); // the recipient has the focus
    game.press(GameConfig.closeKeyCode); // the menu
    TextField2 to = text(compose, "recipientInput");
    // A typed name is replaced by the one picked from the friend list below.
    type(to, "某人"); // a name typed, then one picked
    game.press(GameConfig.leftSoftKeyCode);
    game.press('2'); // 好友列表
    final FriendGuildScreen pick = game.waitFor(FriendGuildScreen.class);
    game.until("the friends", () -> rows(pick) == 1);
    game.action(Canvas.DOWN);
    // DOWN moves from the tabs to row 0, the only friend, and FIRE picks it for the mail.
    game.action(Canvas.FIRE);
    game.waitTop(ComposeMailPage.class);
    assertEquals("信乙", to.getText());
    // Picking a friend also sets the recipient's id, not only the name.
    assertEquals(other.id, ((Long) GameDriver.field(compose, "recipientId")).longValue());
    game.tap(to.getX() + 5, to.getY() + to.getTotalHeight() - 2); // the name edited by tap
    // Confirming the box opened by the tap, even with the text unchanged, clears recipientId, so
    // an edited name is sent by name alone.
    to.commandAction((Command) GameDriver.field(to, "okCommand"), (TextBox) GameDriver.field(to, "textBox"));
    assertNull(GameDriver.field(compose, "recipientId"));
    // type returns the box's opening text, which must be the picked name.
    assertEquals("信乙", type(to, "信乙")); // the text box opens on the name picked
    text(compose, "titleInput").setText("约");
    game.action(Canvas.DOWN);
    TextField2 content = text(compose, "contentInput");
    type(content, "一行写不下的很长很长很长很长很长很长的内容");
    content.setText("午时见"); // the field shows the text set, not the wrapped one typed before
    Pen pen = new Pen();
    // Pen records what the field paints, so the check sees the set text, not the wrapped lines
    // from the earlier typing.
    content.paint(pen);
    assertTrue(pen.texts.toString(), pen.texts.contains("午时见"));
    game.press(GameConfig.leftSoftKeyCode);
    game.press('1'); // 发信
    game.dialogSays("发送成功");
    game.until("the mail delivered", () -> other.got(23020, 2, "你收到了信甲的邮件"));
  }

  @Test
  public void mailIsListedReadRepliedForwardedSavedAndDeleted() throws Exception {
    enter("收甲", "收乙");
    member('5'); // an empty mailbox
    game.dialogSays("你的邮箱里没有邮件");
    assertNull(game.find(MailListPage.class));

    // The other role sends a mail with a title and a body to this player.
    other.request(39203, 2000, "收甲", 13001, "问候", 13002, "明天见");
    status("你收到了收乙的邮件");
    member('5');
    MailListPage list = game.waitFor(MailListPage.class);
    assertEquals(1, rows(list));
    assertEquals("问候", row(list, 0)[1]);
    // statusText follows the selected mail: unread, read once opened, saved once saved.
    assertEquals("未读", GameDriver.field(list, "statusText"));

    game.action(Canvas.FIRE);
    game.press('1'); // 阅读
    MailDetailPage detail = game.waitFor(MailDetailPage.class);
    assertEquals("已读", GameDriver.field(list, "statusText"));
    TextPanel view = (TextPanel) GameDriver.field(detail, "mailView");
    assertEquals("明天见", GameDriver.panelText(view));

    game.action(Canvas.FIRE);
    game.press('1'); // 回复
    ComposeMailPage reply = game.waitFor(ComposeMailPage.class);
    // A reply prefixes the title and addresses the sender.
    assertEquals("回复:问候", text(reply, "titleInput").getText());
    assertEquals("收乙", text(reply, "recipientInput").getText());
    text(reply, "contentInput").setText("好的");
    game.press(GameConfig.leftSoftKeyCode);
    game.press('1');
    game.dialogSays("发送成功");
    game.until("the reply delivered", () -> other.got(23020, 2, "你收到了收甲的邮件"));

    game.waitTop(MailDetailPage.class);
    game.action(Canvas.FIRE);
    game.press('3'); // 转发
    ComposeMailPage forward = game.waitFor(ComposeMailPage.class);
    assertEquals("转发:问候", text(forward, "titleInput").getText());
    // A forward prefixes the title, leaves the recipient empty and copies the body.
    assertEquals("", text(forward, "recipientInput").getText());
    assertEquals("明天见", text(forward, "contentInput").getText());
    // Closing the forward returns to the mail, and closing that returns to the list.
    game.press(GameConfig.closeKeyCode);
    game.waitTop(MailDetailPage.class);
    game.press(GameConfig.closeKeyCode);

    game.waitTop(MailListPage.class);
    game.action(Canvas.FIRE);
    game.press('4'); // 保存
    game.dialogSays("邮件已保存");
    assertEquals("已保存", GameDriver.field(list, "statusText"));
    game.action(Canvas.FIRE);
    game.press('2'); // 删除
    // Deleting the last mail empties the box, and the list page closes.
    game.dialogSays("你的邮箱里没有邮件");
    assertNull(game.find(MailListPage.class));
  }

  /** The chat screen's lines holding the text. */
  private static boolean shows(ChatWindow chat, String text) throws Exception {
    // chatMessages is null before any line, which counts as not shown.
    Vector lines = (Vector) GameDriver.field(chat, "chatMessages");
    for (int i = 0; lines != null && i < lines.size(); i++) {
      if (((ChatMessage) lines.elementAt(i)).getText().contains(text)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void chatShowsLinesByChannelSpeaksAndBlocks() throws Exception {
    enter("聊甲", "聊乙");
    member('6');
    final ChatWindow chat = game.waitFor(ChatWindow.class);
    other.request(29000, 3009, 3, 3010, "乙在世界");
    // The line arrives with the world prefix and the speaker's name.
    game.until("the world line", () -> shows(chat, "[世]聊乙:乙在世界"));
    // One RIGHT reaches the personal tab, which leaves out world lines; two more reach the world
    // tab, and three LEFTs go back to the first tab.
    game.action(Canvas.RIGHT); // 个人
    assertFalse(shows(chat, "乙在世界"));
    game.action(Canvas.RIGHT);
    game.action(Canvas.RIGHT); // 世界
    assertTrue(shows(chat, "乙在世界"));
    game.action(Canvas.LEFT);
    game.action(Canvas.LEFT);
    game.action(Canvas.LEFT); // 全部

    game.action(Canvas.FIRE);
    game.press('1'); // 发言: the world channel
    ChatScreen speak = game.waitFor(ChatScreen.class);
    game.press(GameConfig.leftSoftKeyCode);
    // Sending with no content is refused with a dialog.
    game.dialogSays("你需要输入聊天内容。");
    text(speak, "contentField").setText("甲在世界");
    game.press(GameConfig.leftSoftKeyCode);
    game.until("the line back on the world channel", () -> shows(chat, "[世]聊甲:甲在世界"));
    assertTrue(other.got(29000, 3010, "甲在世界"));

    // 屏蔽用户 on 聊乙's line: its next line does not come.
    for (int i = 0; i < 20 && !((ChatMessage) GameDriver.field(chat, "currentMessage")).getText().contains("乙在世界"); i++) {
      game.action(Canvas.DOWN);
    }
    game.action(Canvas.FIRE);
    // Item 7 of the line's menu blocks the speaker of the current line.
    game.press('7');
    status("已屏蔽聊乙");
    other.request(29000, 3009, 3, 3010, "乙又说");
    game.action(Canvas.FIRE);
    game.press('1');
    speak = game.waitFor(ChatScreen.class);
    text(speak, "contentField").setText("甲又说");
    game.press(GameConfig.leftSoftKeyCode);
    game.until("the own line", () -> shows(chat, "甲又说"));
    // Once this player's own later line is shown, the blocked speaker's line is still absent.
    assertFalse(shows(chat, "乙又说"));

    // 屏蔽频道: the world channel no longer comes; a private line still does.
    game.action(Canvas.FIRE);
    // Item 8 blocks the channel of the current line; pressed again below, it lifts the block.
    game.press('8');
    status("已屏蔽世界频道");
    game.action(Canvas.FIRE);
    game.press('1');
    speak = game.waitFor(ChatScreen.class);
    text(speak, "contentField").setText("无人听");
    game.press(GameConfig.leftSoftKeyCode);
    game.waitTop(ChatWindow.class);
    // The line still reaches the other role, but is not shown here.
    game.until("the line on the world channel", () -> other.got(29000, 3010, "无人听"));
    game.action(Canvas.FIRE);
    game.press('8'); // 解锁: the world channel again, for the next runs
    status("已取消屏蔽世界频道");
    assertFalse(shows(chat, "无人听"));
  }

  @Test
  public void chatTabsPrivateChatAndWrappedLinesKeepTheirPlaces() throws Exception {
    enter("聊丙", null);
    member('6');
    ChatWindow chat = game.waitFor(ChatWindow.class);
    app.Rect tabs = (app.Rect) GameDriver.field(chat, "tabRect");
    // One pixel in from the right edge of the tab strip falls on the last tab, index 4.
    game.tap(tabs.x + tabs.width - 1, tabs.y + 2); // the last tab's rightmost pixel
    assertEquals(4, GameDriver.field(chat, "currentTab"));
    game.action(Canvas.FIRE);
    game.press('3'); // 私聊 with no line chosen: private, to a name still to type
    ChatScreen whisper = game.waitFor(ChatScreen.class);
    // With no line chosen, the private chat opens on channel 1 with the target still to be typed,
    // and the popup menu is closed.
    assertEquals(1, GameDriver.field(whisper, "channel"));
    assertNull(GameDriver.field(chat, "popupMenu"));
    TextField2 target = text(whisper, "targetField");
    // The content field sits 10 pixels below the target field's full height.
    assertEquals(target.getY() + target.getTotalHeight() + 10, text(whisper, "contentField").getY());
    game.press(GameConfig.closeKeyCode);

    // A line wrapped many times paints inside its own box.
    ChatMessage line = new ChatMessage(3, "聊丙", null, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", null);
    line.layout(0, 300, 60);
    javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(60, 400);
    javax.microedition.lcdui.Graphics g = image.getGraphics();
    // Black fill, so any pixel painted by the line would show as non-zero.
    g.setColor(0);
    g.fillRect(0, 0, 60, 400);
    line.paint(g);
    int[] row = new int[60];
    // Every row from 300 to the image's bottom must stay black, so nothing of the wrapped line is
    // painted there.
    for (int y = 300; y < 400; y++) {
      image.getRGB(row, 0, 60, 0, y, 60, 1);
      for (int x = 0; x < 60; x++) {
        // Masking with 0xffffff drops the alpha byte and compares only the colour.
        assertEquals("pixel " + x + "," + y, 0, row[x] & 0xffffff);
      }
    }
  }

  @Test
  public void autoPathWalksOnThisMapAndTeleportsToAnother() throws Exception {
    enter("路甲", null);
    final RoleHandler world = game.find(RoleHandler.class);
    member('7');
    AutoPathScreen path = game.waitFor(AutoPathScreen.class);
    ModuleGroup[] groups = (ModuleGroup[]) GameDriver.field(path, "npcList");
    // The last place of the first group, reached below by parts.length - 1 DOWNs.
    final ModulePart npc = groups[0].parts[groups[0].parts.length - 1];
    game.action(Canvas.FIRE); // the first group's places
    for (int i = 1; i < groups[0].parts.length; i++) {
      game.action(Canvas.DOWN);
    }
    game.action(Canvas.FIRE);
    game.press(GameConfig.closeKeyCode); // back closes the question alone
    // Back closed only the question; the screen stays in stage 1, on the places.
    assertEquals(1, GameDriver.field(path, "stage"));
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE); // 确认自动寻路到…? yes
    final int tile = world.getMap().tileWidth;
    // Walking is done when the hero is within one tile of the place on both axes and has no
    // current action.
    game.until("walked to " + npc.name, () -> Math.abs(hero.posX - npc.x) < tile && Math.abs(hero.posY - npc.y) < tile
        && hero.getCurrentAction() == null);

    member('7');
    path = game.waitFor(AutoPathScreen.class);
    groups = (ModuleGroup[]) GameDriver.field(path, "npcList");
    int n = 0;
    // Picks the first map whose frame differs from the hero's current one, so the trip leaves this
    // map.
    while (groups[1].parts[n].frame == hero.frame) {
      n++;
    }
    final ModulePart map = groups[1].parts[n];
    game.action(Canvas.DOWN); // the second group: the maps
    game.action(Canvas.FIRE);
    for (int i = 0; i < n; i++) {
      game.action(Canvas.DOWN);
    }
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE); // yes: another map asks for the teleport scroll
    // Another map needs the teleport scroll, so a second dialog opens.
    assertTrue(GameDriver.field(path, "flyDialog") != null);
    game.action(Canvas.RIGHT);
    // Answering no closes that dialog and leaves the screen on top.
    game.action(Canvas.FIRE); // no: nothing happens
    assertTrue(game.top() == path);
    assertNull(GameDriver.field(path, "flyDialog"));
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE); // yes, and yes to the scroll
    // Done once the hero's frame is the chosen map's, the map is loaded and the world screen is on
    // top.
    game.until("on " + map.name, () -> hero.frame == map.frame && world.getMap() != null && game.top() == world);

    // Groups "a" without places and "b" with one: a tap on "a" in stage 1 gives the keys back to
    // the groups, and neither OK nor a tap on the empty places opens anything.
    game.deliver(() -> {
      NmgWriter p = PacketFactory.newPacket(39002);
      // The buffer is 48 bytes long, more than is written, and array() returns all of it, the
      // unwritten bytes being zero.
      p.putBytes(3500, ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(1).put((byte) 'a').putInt(0)
          .putInt(1).put((byte) 'b').putInt(1).putInt(1).put((byte) 'c').array());
      return p;
    });
    path = game.waitFor(AutoPathScreen.class);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    Rect top = (Rect) GameDriver.field(GameDriver.field(path, "topList"), "rect");
    // A tap on the groups list in stage 1 returns to stage 0, so the FIRE that follows opens no
    // confirmation.
    game.tap(top.x + 4, top.y + 1);
    game.action(Canvas.FIRE);
    assertEquals(0, GameDriver.field(path, "stage"));
    assertNull(GameDriver.field(path, "confirmDialog"));
    Rect places = (Rect) GameDriver.field(GameDriver.field(path, "bottomList"), "rect");
    // A tap on the empty places list opens nothing, and the close key then leaves the screen.
    game.tap(places.x + 4, places.y + 1);
    game.press(GameConfig.closeKeyCode);
    game.waitGone(AutoPathScreen.class);
  }

  /** The friend and guild tables as FriendGuildScreen fills them. */
  @Test
  public void tableRowsGivenAgainStartOnTheFirstPage() throws Exception {
    game = GameDriver.start("0001");
    // The three column widths add up to 215, the same as the table's third Rect argument.
    int[] widths = {140, 20, 55};
    PagedTableView table = new PagedTableView(game.canvas, new Rect(15, 35, 215, 275));
    table.setData(new Vector(), widths);
    // With no rows there are no page buttons, so the point is not a hit.
    assertFalse(table.hitNextPage(200, 300)); // no rows, no page buttons
    Vector rows = new Vector();
    for (int i = 0; i < 40; i++) {
      rows.addElement(new String[] {"友" + i, "1", "在线"});
    }
    table.setData(rows, widths);
    // Moves to the second page and the next row before the data is replaced.
    table.nextPage();
    table.selectNext();
    // Two rows given again put the table back on its first page with row 0 selected.
    table.setData(new Vector(rows.subList(0, 2)), widths);
    assertEquals(0, table.getSelectedIndex());
  }
}
