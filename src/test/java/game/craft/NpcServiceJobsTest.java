package game.craft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Rect;
import app.battle.unit.Item;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import app.net.NmgWriter;
import app.packet.decode.RoleHandler;
import app.packet.decode.SpriteLayer;
import core.ui.GameDriver;
import game.GameConfig;
import game.chat.ChatScreen;
import game.guild.CreateGuildScreen;
import game.guild.GuildListScreen;
import game.packet.PacketFactory;
import game.quest.QuestPanel;
import game.ui.Button;
import game.ui.InputItem;
import game.ui.ListMenu;
import game.ui.MutualMenu;
import game.ui.Pen;
import game.ui.ScrollList;
import game.ui.SelectMenu;
import game.ui.TextField2;
import game.ui.TextPanel;
import game.ui.WrappedText;
import game.ui.Tooltip;
import game.ui.UiRenderer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The services of the NPCs on the start map (quest, warehouse, selling, enhancing, the exchange,
 * guilds, rankings) and trading with another player, each as a user does it: taps and keys on the
 * real screens against the stand-in, which plays the merchant's side of a trade.
 */
public class NpcServiceJobsTest {
  private GameDriver game;
  private RoleHandler world;
  private SpriteLayer layer;
  private Unit hero;

  private void enter(String role) throws Exception {
    game = GameDriver.start("0001");
    world = game.enterWorld(role);
    layer = game.canvas.getScreenManager();
    hero = layer.player;
  }

  private Unit unit(String caption) {
    for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
      Unit unit = (Unit) e.nextElement();
      if (caption.equals(unit.caption)) {
        return unit;
      }
    }
    return null;
  }

  /** Taps a unit on the map until it is the target (a tap on the target then interacts). */
  private void focus(final String caption) throws Exception {
    game.until(caption + " on the map", () -> unit(caption) != null);
    final Unit unit = unit(caption);
    TileMapView map = world.getMap();
    for (int i = 0; i < 5 && hero.target != unit; i++) {
      game.tap(unit.posX - map.camera.getX(), unit.posY - 20 - map.camera.getY());
    }
    assertTrue(hero.target == unit);
  }

  /** Talks to an NPC (OK on it) and picks the option at this row of its dialog. */
  private void talk(String npc, int option) throws Exception {
    focus(npc);
    game.action(Canvas.FIRE);
    game.until("the NPC's dialog", () -> game.top() instanceof SelectMenu);
    keys(option, Canvas.DOWN);
    game.action(Canvas.FIRE);
  }

  private void keys(int times, int action) throws Exception {
    for (int i = 0; i < times; i++) {
      game.action(action);
    }
  }

  /** The text of the topmost TextPanel once one shows; it is then closed. */
  private String panelText() throws Exception {
    String text = GameDriver.panelText(game.waitFor(TextPanel.class));
    game.action(Canvas.FIRE);
    game.waitGone(TextPanel.class);
    return text;
  }

  /** Waits until the status bar's top line shows the text. */
  private void status(final String text) throws Exception {
    game.until("the status line " + text, () -> {
      Object line = GameDriver.field(game.canvas.getStatusBar(), "topLine");
      StringBuffer all = new StringBuffer();
      for (String s : (String[]) GameDriver.field(line, "texts")) {
        all.append(s);
      }
      return all.indexOf(text) >= 0;
    });
  }

  private int count(String name) {
    int n = 0;
    for (int i = 0; i < hero.items.size(); i++) {
      Item item = (Item) hero.items.elementAt(i);
      n += name.equals(item.name) && item.bag != 0 ? item.extra2 : 0;
    }
    return n;
  }

  /** Types into the top screen's quantity box as its native text box would, then takes the left button. */
  private void quantity(final String box, String text) throws Exception {
    game.until("a quantity box", () -> GameDriver.field(game.top(), box) != null);
    InputItem input = (InputItem) GameDriver.field(game.top(), box);
    ((TextField2) GameDriver.field(input, "editor")).setText(text);
    game.action(Canvas.LEFT);
    game.action(Canvas.FIRE);
  }

  @Test
  public void questIsTakenTravelledToAndHandedInForTheChosenReward() throws Exception {
    enter("接任务");
    talk("村长", 0);
    QuestPanel offer = game.waitFor(QuestPanel.class);
    assertEquals(1, GameDriver.field(offer, "panelType"));
    game.action(Canvas.FIRE); // 接受
    game.waitGone(QuestPanel.class);
    status("接受了任务");

    // In progress: the path line has the focus; OK lists its places, and one on this map is walked to.
    talk("村长", 0);
    QuestPanel panel = game.waitFor(QuestPanel.class);
    assertEquals(0, GameDriver.field(panel, "panelType"));
    ((app.battle.unit.ItemDef) GameDriver.field(panel, "questData")).parts[1].name = "南郊山后树林深处的野兔";
    game.action(Canvas.FIRE);
    app.Rect menu = (app.Rect) GameDriver.field(GameDriver.field(panel, "popupMenu"), "r");
    assertEquals(game.canvas.getWidth() - menu.width >> 1, menu.x); // centred on its widest place
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE); // 确定
    game.waitGone(QuestPanel.class);
    assertEquals(96, hero.returnX);
    assertEquals(96, hero.returnY);
    // on the way to the rabbits, past the NPCs' column (a tap just below it then lands on no one)
    final int npcs = unit("村长").getLeft();
    game.until("on the way to the rabbits", () -> hero.posX < npcs - 6);
    // stopped by a tap on its own place, short of the rabbits (they would keep it fighting)
    TileMapView map = world.getMap();
    game.tap(hero.posX - map.camera.getX(), hero.posY - map.camera.getY() + 30);
    game.until("standing", () -> hero.getCurrentAction() == null && hero.actionState == 0);

    // Three rabbits killed (the client reports each kill), then the elder takes the quest back.
    Vector rabbits = new Vector();
    for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
      Unit unit = (Unit) e.nextElement();
      if (unit.flagged) {
        rabbits.addElement(unit.objectId);
      }
    }
    for (int i = 0; i < 3; i++) {
      NmgWriter kill = PacketFactory.newPacket(39305);
      kill.putLong(3020, (Long) rabbits.elementAt(i));
      game.canvas.getLoader().send(kill);
    }
    status("3/3");
    final int pills = count("回气丹");
    talk("村长", 0);
    QuestPanel rewards = game.waitFor(QuestPanel.class);
    assertEquals(2, GameDriver.field(rewards, "panelType"));
    game.action(Canvas.RIGHT); // the second reward
    game.action(Canvas.FIRE);
    game.waitGone(QuestPanel.class);
    status("获得回气丹");
    game.until("the reward in the bag", () -> count("回气丹") == pills + 1);
  }

  /** The quest text's path line, its link colour and highlight, and a reward's tip, as QuestPanel sets them. */
  @Test
  public void questTextColoursItsPathAndTipsStayByTheirTarget() throws Exception {
    game = GameDriver.start("0001");
    WrappedText text = new WrappedText("清除野兔\n去打败\n寻路", 200, 100, null);
    int w = 0xFFFFFF, c = 0x1AFBFB;
    text.colorRange(c, "去打败");
    assertArrayEquals(new int[][] {{w, w, w, w}, {c, c, c}, {w, w}}, (int[][]) GameDriver.field(text, "lineColors"));
    text = new WrappedText("目标：野兔", 200, 100, null);
    text.setHighlight("野兔");
    text.setHighlightFilled(true);
    Pen pen = new Pen();
    text.paint(pen);
    assertEquals("目标：野兔#ffffff", pen.texts.get(0)); // white on the yellow fill

    int x = game.canvas.getWidth() / 2;
    Tooltip tip = new Tooltip(game.canvas, new Rect(x - 20, game.canvas.getHeight() / 2 - 20, 40, 40), "回气丹", w);
    assertEquals(x, GameDriver.field(tip, "anchorX"));
  }

  /** NPC options (SelectMenu's list) with icon codes, the bought-item list, and the bag's item menu. */
  @Test
  public void listsDrawIconCodesAsIconsAndMenusFitTheirRows() throws Exception {
    game = GameDriver.start("0001");
    Font font = game.canvas.getFont();
    int width = font.stringWidth("甲") + GameConfig.uiImages[0].getWidth() + font.stringWidth("乙");
    assertArrayEquals(new String[] {"甲{!}乙"}, UiRenderer.splitLinesByWidth("甲{!}乙", font, width));
    assertEquals(2, UiRenderer.splitLinesByWidth("甲{!}乙", font, width - 1).length);
    ScrollList list = new ScrollList(game.canvas, new String[] {"{!}甲{?}乙"}, 15, 210, 4);
    list.setBorderVisible(false);
    Pen pen = new Pen();
    list.paint(pen);
    assertEquals("甲乙", String.join("", pen.texts).trim());
    assertEquals(3, pen.images); // the two icons and the check mark

    list = new ScrollList(game.canvas, 40, 40, 160, 130);
    list.setBorderVisible(false);
    list.setItemsWithIcons(new String[] {"甲"}, new Image[] {GameConfig.uiImages[0]});
    list.setItems(new String[] {"乙", "丙"});
    pen = new Pen();
    list.paint(pen);
    assertEquals(0, pen.images);

    ListMenu menu = new ListMenu(new String[] {"1.查看", "", "3.丢弃", "0.返回"}, font);
    menu.setItem(1, "2.出售给商店的物品");
    assertEquals(font.stringWidth("2.出售给商店的物品") + 20, menu.getWidth());
  }

  @Test
  public void questDeletionAsksFirstAndGoesOnlyOnYes() throws Exception {
    enter("删任务");
    talk("村长", 0);
    game.waitFor(QuestPanel.class);
    game.action(Canvas.FIRE);
    game.waitGone(QuestPanel.class);
    for (boolean yes : new boolean[] {false, true}) {
      talk("村长", 0);
      QuestPanel panel = game.waitFor(QuestPanel.class);
      assertEquals(0, GameDriver.field(panel, "panelType"));
      game.action(Canvas.DOWN); // off the path line, onto 选项
      game.action(Canvas.RIGHT);
      assertTrue(((game.ui.Button[]) GameDriver.field(panel, "buttons"))[1].isPressed()); // 返回
      game.action(Canvas.LEFT);
      game.action(Canvas.FIRE); // 1.删除 / 0.返回, on 0.返回
      game.action(Canvas.UP);
      game.action(Canvas.FIRE); // 确认删除任务?
      game.action(yes ? Canvas.LEFT : Canvas.RIGHT);
      game.action(Canvas.FIRE);
      if (!yes) {
        assertTrue(game.top() == panel);
        game.action(Canvas.FIRE); // the prompt again: back on yes only takes it down
        game.action(Canvas.LEFT);
        game.press(GameConfig.closeKeyCode);
        assertTrue(game.top() == panel);
        game.press(GameConfig.closeKeyCode); // the menu
        game.press(GameConfig.closeKeyCode); // the panel
      }
      game.waitGone(QuestPanel.class);
    }
    status("放弃了任务");
    talk("村长", 0); // offered again
    assertEquals(1, GameDriver.field(game.waitFor(QuestPanel.class), "panelType"));
    game.press(GameConfig.closeKeyCode);
  }

  @Test
  public void warehouseKeepsBagItemsButNotWornOnesAndGivesThemBackOrThrowsThemAway() throws Exception {
    enter("存仓库");
    talk("仓库管理员", 1); // 存放物品: the bag on its equipment page
    game.waitFor(PlayerPanel.class);
    keys(2, Canvas.DOWN); // the worn row, then the worn sword
    game.action(Canvas.FIRE);
    assertEquals("你需要将穿戴的装备卸下后才能放入仓库", panelText());
    keys(2, Canvas.DOWN); // the bag below: the robe
    game.action(Canvas.FIRE);
    assertEquals("存入了布衣", panelText());
    game.until("the robe out of the bag", () -> count("布衣") == 0);
    game.press(GameConfig.closeKeyCode);
    talk("仓库管理员", 1);
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.LEFT); // the item page
    game.action(Canvas.DOWN); // its first slot: the herbs
    game.action(Canvas.FIRE);
    assertEquals("存入了金创药", panelText());
    game.press(GameConfig.closeKeyCode);

    talk("仓库管理员", 0); // 仓库: its equipment and item pages
    BagScreen store = game.waitFor(BagScreen.class);
    game.action(Canvas.DOWN); // the first slot
    game.action(Canvas.FIRE); // 1.取出 2.查看 3.丢弃 4.返回
    game.action(Canvas.FIRE);
    assertEquals("取出了布衣", panelText());
    game.until("the robe back in the bag", () -> count("布衣") == 1);
    Item[][] slots = (Item[][]) GameDriver.field(store, "slotItems");
    assertNull(slots[0][0]);
    game.action(Canvas.FIRE); // an empty slot has no menu
    assertNull(GameDriver.field(store, "popupMenu"));

    game.action(Canvas.UP); // to the page tabs
    game.action(Canvas.RIGHT); // 物品
    game.action(Canvas.DOWN);
    assertEquals("金创药", slots[1][0].name);
    game.action(Canvas.UP); // the tabs again: the details go
    assertNull(GameDriver.field(store, "detailPanel"));
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    keys(2, Canvas.DOWN);
    game.action(Canvas.FIRE); // 3.丢弃
    assertEquals("丢弃了金创药", panelText());
    assertNull(slots[1][0]);
    assertEquals(0, count("金创药"));
    game.press(GameConfig.closeKeyCode);
    game.waitGone(BagScreen.class);
  }

  @Test
  public void sellingAStackAsksHowManyAndSellsNoMoreThanItHolds() throws Exception {
    enter("卖东西");
    final int gold = hero.lookupValue(2047);
    talk("村长", 3); // 出售物品
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.LEFT); // the item page
    game.action(Canvas.DOWN); // 5 herbs
    game.action(Canvas.FIRE); // 1.查看 2.出售 3.丢弃 0.返回
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    quantity("pendingInput", "9");
    game.until("asked to confirm", () -> GameDriver.field(game.top(), "pendingConfirm") != null);
    Object ask = GameDriver.field(GameDriver.field(game.top(), "pendingConfirm"), "label");
    assertEquals("你确定要以50g出售5个金创药么？", GameDriver.field(ask, "text"));
    game.action(Canvas.FIRE);
    assertEquals("出售金创药x5,获得50金", panelText());
    game.until("the herbs sold", () -> count("金创药") == 0 && hero.lookupValue(2047) == gold + 50);
    game.press(GameConfig.closeKeyCode);
  }

  @Test
  public void enhancingTakesAWeaponFromTheBagAndThenItsMaterial() throws Exception {
    enter("强化剑");
    talk("村长", 1); // 兑换装备: a second sword, for the bag
    game.waitFor(ItemSelectPage.class);
    game.action(Canvas.FIRE);
    game.until("the sword bought", () -> count("木剑") == 1);

    talk("仓库管理员", 2); // 合成装备
    SynthesisScreen synthesis = game.waitFor(SynthesisScreen.class);
    keys(2, Canvas.RIGHT); // 放道具 first
    game.action(Canvas.FIRE);
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.DOWN);
    keys(2, Canvas.RIGHT); // the refining stones
    game.action(Canvas.FIRE);
    game.dialogSays("您还未能添加需要强化的道具");

    keys(2, Canvas.LEFT); // 放装备
    game.action(Canvas.FIRE);
    game.waitFor(PlayerPanel.class);
    keys(2, Canvas.DOWN); // the worn sword
    game.action(Canvas.FIRE);
    assertEquals("请先将装备卸下再强化!", panelText());
    keys(2, Canvas.DOWN); // the bag: the robe
    game.action(Canvas.FIRE);
    assertEquals("此物品不能被强化!", panelText());
    game.action(Canvas.RIGHT); // the bought sword
    game.action(Canvas.FIRE);
    game.waitGone(PlayerPanel.class);
    game.until("the preview", () -> String.valueOf(GameDriver.field(synthesis, "infoText")).indexOf("木剑+1") >= 0);

    keys(2, Canvas.RIGHT); // 放道具
    game.action(Canvas.FIRE);
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.DOWN);
    keys(2, Canvas.RIGHT);
    game.action(Canvas.FIRE);
    game.until("the material's bonus", () -> GameDriver.field(synthesis, "extraText") != null);
    game.action(Canvas.DOWN);
    game.action(Canvas.LEFT); // 添加: its menu is drawn over the rest
    game.action(Canvas.FIRE);
    Image drawn = Image.createImage(240, 320), again = Image.createImage(240, 320);
    synthesis.paint(drawn.getGraphics());
    synthesis.paint(again.getGraphics());
    ((ListMenu) GameDriver.field(synthesis, "popupMenu")).paint(again.getGraphics());
    int[] a = new int[240 * 320], b = new int[240 * 320];
    drawn.getRGB(a, 0, 240, 0, 0, 240, 320);
    again.getRGB(b, 0, 240, 0, 0, 240, 320);
    assertArrayEquals(a, b);
    game.press(GameConfig.closeKeyCode);
    game.action(Canvas.UP);
    game.action(Canvas.RIGHT); // the synthesis button
    game.action(Canvas.FIRE);
    game.dialogSays("合成成功,木剑+1");
    game.until("the better sword in the bag", () -> count("木剑+1") == 1 && count("强化石") == 1);
    game.press(GameConfig.closeKeyCode);
  }

  @Test
  public void theExchangeListsOneCategoryAndBuysTheRowPicked() throws Exception {
    enter("买药品");
    final int gold = hero.lookupValue(2047);
    talk("村长", 2); // 兑换药品
    ItemSelectPage page = game.waitFor(ItemSelectPage.class);
    assertEquals(2, GameDriver.field(page, "category"));
    app.battle.unit.ExchangeItem[] goods = (app.battle.unit.ExchangeItem[]) GameDriver.field(page, "items");
    assertEquals("回气丹", goods[1].name);
    assertEquals(20, goods[1].price);
    // a tap beside the list closes it, buying nothing
    game.tap(2, game.canvas.getHeight() - 2);
    game.waitGone(ItemSelectPage.class);

    talk("村长", 2);
    game.waitFor(ItemSelectPage.class);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.waitGone(ItemSelectPage.class);
    status("购买了回气丹x1");
    game.until("the pill bought", () -> count("回气丹") == 4 && hero.lookupValue(2047) == gold - 20);
  }

  @Test
  public void aGuildIsJoinedFromTheList() throws Exception {
    enter("入帮会");
    talk("帮会总管", 0); // 帮会列表
    GuildListScreen list = game.waitFor(GuildListScreen.class);
    assertEquals("天下会", ((app.battle.unit.GuildListing) ((Vector) GameDriver.field(list, "guildList")).elementAt(0)).name);
    game.action(Canvas.FIRE); // 您确定要加入天下会吗?
    game.action(Canvas.FIRE);
    game.dialogSays("加入了帮会天下会");
    game.press(GameConfig.closeKeyCode);
    game.waitGone(GuildListScreen.class);
  }

  @Test
  public void aGuildIsCreatedOnceItHasAName() throws Exception {
    enter("建帮会");
    talk("帮会总管", 1); // 创建帮会
    CreateGuildScreen create = game.waitFor(CreateGuildScreen.class);
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("请输入帮会名称");
    ((TextField2) GameDriver.field(create, "nameInput")).setText("青龙会");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("创建帮会青龙会成功");
    game.waitGone(CreateGuildScreen.class);
    talk("帮会总管", 0);
    Vector guilds = (Vector) GameDriver.field(game.waitFor(GuildListScreen.class), "guildList");
    assertEquals("青龙会", ((app.battle.unit.GuildListing) guilds.lastElement()).name);
    game.press(GameConfig.closeKeyCode);
  }

  /** Opens the player ranking on the merchant's row and picks this action of its menu. */
  private void rankingAction(int action) throws Exception {
    talk("帮会总管", 2); // 玩家英雄榜
    RankingScreen ranking = game.waitFor(RankingScreen.class);
    Vector rows = (Vector) GameDriver.field(ranking, "entries");
    int row = 0;
    while (!"行商".equals(((app.battle.unit.RankingEntry) rows.elementAt(row)).name)) {
      row++;
    }
    keys(row, Canvas.DOWN);
    game.action(Canvas.FIRE); // 1.查看 2.密语 3.加好友 4.邀请帮会 5.返回
    keys(action, Canvas.DOWN);
    game.action(Canvas.FIRE);
    game.waitGone(RankingScreen.class);
  }

  @Test
  public void rankingRowsAreViewedWhisperedBefriendedAndInvited() throws Exception {
    enter("看排行");
    rankingAction(0);
    game.until("the view", () -> game.top() instanceof SelectMenu);
    assertTrue(GameDriver.panelText((TextPanel) GameDriver.field(game.top(), "titleMenu")).startsWith("行商"));
    game.press(GameConfig.closeKeyCode);
    rankingAction(1);
    assertEquals("行商", ((TextField2) GameDriver.field(game.waitFor(ChatScreen.class), "targetField")).getText());
    game.press(GameConfig.closeKeyCode);
    game.waitGone(ChatScreen.class);
    rankingAction(2);
    status("已将行商加为好友");
    rankingAction(3);
    status("你还没有加入帮会");

    talk("帮会总管", 3); // 隋唐英雄榜: no menu on its rows
    RankingScreen heroes = game.waitFor(RankingScreen.class);
    game.action(Canvas.FIRE);
    assertNull(GameDriver.field(heroes, "popupMenu"));
    game.press(GameConfig.closeKeyCode);
    game.waitGone(RankingScreen.class);

    // A ranking without rows: back leaves it, and so does its close button.
    for (int i = 0; i < 2; i++) {
      game.deliver(() -> {
        NmgWriter p = PacketFactory.newPacket(25005);
        p.putInt(3, 7);
        p.putBytes(12004, new byte[4]);
        return p;
      });
      RankingScreen empty = game.waitFor(RankingScreen.class);
      if (i == 0) {
        game.press(GameConfig.closeKeyCode);
      } else {
        Button close = (Button) GameDriver.field(empty, "closeButton");
        game.tap(close.getX() + 2, close.getY() + 2);
      }
      game.waitGone(RankingScreen.class);
    }
  }

  /** Asks the merchant to trade: OK on him, 4.交易. */
  private TradeScreen trade() throws Exception {
    focus("行商");
    game.action(Canvas.FIRE);
    game.waitFor(MutualMenu.class);
    keys(3, Canvas.DOWN);
    game.action(Canvas.FIRE);
    return game.waitFor(TradeScreen.class);
  }

  /** The trade menu (left soft key) and its row; the menu keeps the row picked last. */
  private void tradeMenu(int row) throws Exception {
    game.press(GameConfig.leftSoftKeyCode);
    int at = ((game.ui.ListMenu) GameDriver.field(game.find(TradeScreen.class), "actionMenu")).getSelectedIndex();
    keys(Math.abs(row - at), row > at ? Canvas.DOWN : Canvas.UP);
    game.action(Canvas.FIRE);
  }

  private String theirOffer(TradeScreen trade) throws Exception {
    StringBuffer all = new StringBuffer();
    Vector items = (Vector) GameDriver.field(trade, "pendingItems");
    for (int i = 0; i < items.size(); i++) {
      Item item = (Item) items.elementAt(i);
      all.append(item.id == -100 ? "金" : item.name).append(item.extra2).append(' ');
    }
    return all.toString().trim();
  }

  @Test
  public void aTradeOffersMoneyAndUpToSixTradableItemsForTheMerchantsOffer() throws Exception {
    enter("做买卖");
    final int gold = hero.lookupValue(2047);
    final TradeScreen trade = trade();
    tradeMenu(0); // 1.添加金钱
    quantity("inputBox", " "); // a blank amount adds nothing
    tradeMenu(0);
    quantity("inputBox", "50");
    game.until("the merchant's answer", () -> "回气丹1".equals(theirOffer(trade)));

    tradeMenu(1); // 2.添加物品
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.DOWN); // the herbs, one at a time
    game.action(Canvas.FIRE);
    quantity("pendingInput", " "); // a blank count adds nothing
    for (int i = 0; i < 3; i++) {
      game.action(Canvas.FIRE);
      quantity("pendingInput", "1");
    }
    for (int i = 0; i < 2; i++) {
      game.action(Canvas.RIGHT); // the pills, the stones: whole stacks
      game.action(Canvas.FIRE);
      quantity("pendingInput", i == 0 ? "3" : "2");
    }
    assertEquals(6, trade.itemCount());
    keys(2, Canvas.LEFT);
    game.action(Canvas.FIRE);
    quantity("pendingInput", "1");
    game.dialogSays("你只能交易6件物品");
    game.press(GameConfig.closeKeyCode); // the quantity box stays open: cancel it
    game.press(GameConfig.closeKeyCode);
    game.waitGone(PlayerPanel.class);

    tradeMenu(2); // 3.添加装备
    game.waitFor(PlayerPanel.class);
    keys(2, Canvas.DOWN); // the worn sword
    game.action(Canvas.FIRE);
    game.dialogSays("木剑不能交易给其他玩家。");
    game.press(GameConfig.closeKeyCode);
    game.waitGone(PlayerPanel.class);
    game.until("the merchant pays for the goods", () -> "金110 回气丹1".equals(theirOffer(trade)));

    tradeMenu(3); // 4.完成交易: the merchant locks too, and the goods change hands
    game.until("the result", () -> GameDriver.field(trade, "messagePanel") != null);
    assertEquals("交易成功", GameDriver.field(GameDriver.field(trade, "messagePanel"), "text"));
    assertTrue((Boolean) GameDriver.field(trade, "rightActive"));
    game.action(Canvas.FIRE);
    game.waitGone(TradeScreen.class);
    game.until("the bag after the trade", () -> count("金创药") == 2 && count("回气丹") == 1 && count("强化石") == 0
        && hero.lookupValue(2047) == gold - 50 + 110 && game.scene() == null);
  }

  @Test
  public void leavingATradeGivesTheOfferedItemsBack() throws Exception {
    enter("不换了");
    trade();
    tradeMenu(1);
    game.waitFor(PlayerPanel.class);
    game.action(Canvas.DOWN);
    game.action(Canvas.RIGHT); // the pills, as a stack the offer shows in one row
    hero.findItem(2, 1).stackMax = 1;
    game.action(Canvas.FIRE);
    quantity("pendingInput", "2");
    game.action(Canvas.FIRE); // the one left
    game.until("the pills offered", () -> count("回气丹") == 0);
    game.press(GameConfig.closeKeyCode);
    game.waitGone(PlayerPanel.class);
    game.action(Canvas.FIRE); // their row taken back
    assertEquals(3, count("回气丹"));
    game.press(GameConfig.closeKeyCode); // leave: 30010, then the bag is asked for again
    game.waitGone(TradeScreen.class);
    game.until("the pills back and the wait over", () -> count("回气丹") == 3 && game.scene() == null);
  }
}
