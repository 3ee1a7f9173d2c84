/*
 * These tests drive the system menu through the same screens a user sees. Each test first calls
 * enter, which starts a fresh GameDriver, logs a role into the world and keeps its player unit in
 * the shared fields. It then sends key actions, presses, taps or hand-built packets through that
 * driver. Replies come back later, so results are checked by waiting with until, waitFor or
 * waitGone rather than by asserting straight after a key. Private screen state is read by name
 * through GameDriver.field, and static GameConfig values that a test changes are read back,
 * flipped back or restored by that test.
 */
package game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Rect;
import app.battle.unit.ObjectEntry;
import app.battle.unit.Unit;
import app.net.NmgWriter;
import app.packet.decode.RoleHandler;
import core.ui.GameDriver;
import core.ui.GameScreen;
import game.GameConfig;
import game.account.StartMenuScreen;
import game.craft.OathShowcasePage;
import game.craft.PlayerPanel;
import game.craft.ShopPage;
import game.map.MapScreen;
import game.packet.PacketFactory;
import game.quest.QuestPanel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The jobs of the system menu (the right soft key in the world), each as a user does it: keys on
 * the real screens against the stand-in.
 */
public class SystemMenuJobsTest {
  private GameDriver game;
  private Unit player;

  /**
   * Every other helper uses game and player, so each test calls this first; both fields are
   * replaced on each call.
   */
  private void enter(String role) throws Exception {
    game = GameDriver.start("0001");
    game.enterWorld(role);
    player = game.canvas.getScreenManager().player;
  }

  /** An entry of 7.系统 by its place in the 3-wide grid. */
  private void system(int index) throws Exception {
    // Moves are counted from the grid's first place, so the menu has to open with that place
    // selected: index 7 gives 7 / 3 = 2 DOWNs and 7 % 3 = 1 RIGHT, and index 9 gives 3 DOWNs and
    // no RIGHT.
    game.systemMenu('7');
    for (int i = 0; i < index / 3; i++) {
      game.action(Canvas.DOWN);
    }
    for (int i = 0; i < index % 3; i++) {
      game.action(Canvas.RIGHT);
    }
    game.action(Canvas.FIRE);
  }

  private void keys(int... actions) throws Exception {
    for (int a : actions) {
      game.action(a);
    }
  }

  /** The text of the topmost TextPanel once one shows. */
  private String panelText() throws Exception {
    // Blocks until a TextPanel is on screen, so it also serves as the wait for the game's answer.
    return GameDriver.panelText(game.waitFor(TextPanel.class));
  }

  @Test
  public void characterItemsAreUsedDroppedTakenOffAndWorn() throws Exception {
    enter("菜单物品");
    game.systemMenu('1');
    PlayerPanel panel = game.waitFor(PlayerPanel.class);
    keys(Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // 道具, 金创药x5, 2.使用
    assertEquals("使用了金创药", panelText());
    // The bag changes only once the server answers, so the test waits for the 金创药 entry's extra2
    // to fall from the 5 shown to 4.
    game.until("the bag after use", new GameDriver.Condition() {
      public boolean holds() {
        return player.findItem(2, 0).extra2 == 4;
      }
    });
    keys(Canvas.FIRE, Canvas.RIGHT, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // 回气丹, 3.丢弃
    keys(Canvas.RIGHT, Canvas.FIRE); // 取消: nothing is dropped
    // Cancelling should change nothing, and there is no event to wait for, so the absence of a
    // message and the pill still being there are checked after a fixed delay.
    Thread.sleep(500);
    assertNull(game.find(TextPanel.class));
    assertNotNull(player.findItem(2, 1));
    keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // 3.丢弃
    game.press(GameConfig.leftSoftKeyCode); // 确定 by the left soft key
    assertEquals("丢弃了回气丹", panelText());
    // After a drop the item's action menu is gone as well as the item.
    assertNull(GameDriver.field(panel, "actionMenu"));
    game.until("the pill gone", new GameDriver.Condition() {
      public boolean holds() {
        return player.findItem(2, 1) == null;
      }
    });
    // 装备: the worn sword (place 3 of the grid, slot 5) is taken off, then the robe worn
    keys(Canvas.FIRE, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.DOWN);
    game.press(GameConfig.leftSoftKeyCode); // its menu by the left soft key
    assertNotNull(GameDriver.field(panel, "actionMenu"));
    // The close key must shut only the open action menu, leaving the panel as the top screen.
    game.press(GameConfig.closeKeyCode); // closes the menu alone
    assertNull(GameDriver.field(panel, "actionMenu"));
    assertSame(panel, game.top());
    keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
    assertEquals("卸下了木剑", panelText());
    game.until("the sword in the bag", new GameDriver.Condition() {
      public boolean holds() {
        // Taking the sword off empties slot 5 of group 0 and puts an item at slot 1 of group 1.
        return player.findItem(0, 5) == null && player.findItem(1, 1) != null;
      }
    });
    keys(Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // 布衣, 2.装备
    assertEquals("装备了布衣", panelText());
    game.until("the robe worn", new GameDriver.Condition() {
      public boolean holds() {
        // Wearing the robe fills slot 1 of group 0 and frees the bag place it came from.
        return player.findItem(0, 1) != null && player.findItem(1, 0) == null;
      }
    });
  }

  @Test
  public void characterSkillIsLearnedAndPutOnAHotKeyButNotAnUnlearnedOne() throws Exception {
    enter("菜单技能");
    game.systemMenu('1');
    final PlayerPanel panel = game.waitFor(PlayerPanel.class);
    game.action(Canvas.LEFT); // 技能: asks 24004
    game.until("the skills", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        return GameDriver.field(panel, "skills") != null;
      }
    });
    // A 24004 reply with no fields cannot be read, and the panel is expected to clear its skills
    // instead of keeping the old list.
    game.deliver(() -> PacketFactory.newPacket(24004)); // a skill list that can't be read
    game.until("no skills", () -> GameDriver.field(panel, "skills") == null);
    // With no skills, FIRE must not open an itemMenu.
    keys(Canvas.DOWN, Canvas.FIRE); // no menu without a skill
    assertNull(GameDriver.field(panel, "itemMenu"));
    // Leaving the 技能 tab and coming back sends the request again.
    keys(Canvas.UP, Canvas.RIGHT, Canvas.LEFT); // away and back: asked again
    game.until("the skills again", () -> GameDriver.field(panel, "skills") != null);
    keys(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // 烈火斩, 2.学习
    assertEquals("学会了烈火斩1级", panelText());
    game.until("a skill point spent", new GameDriver.Condition() {
      public boolean holds() {
        return player.lookupValue(2062) == 4;
      }
    });
    keys(Canvas.FIRE, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE); // 3.按键, 数字键2
    game.until("the hot key saved", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        // Choosing 数字键2 stores the skill in skills[1], and scene() must be null again once the
        // menus close.
        return player.skills[1] != null && player.skills[1].id == 131000001 && game.scene() == null;
      }
    });
    keys(Canvas.RIGHT, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE); // 破军, 3.按键
    // 破军 has not been learned, so no hot key is set for it.
    assertEquals("您还没有学习破军,不能设置快捷", panelText());

    // Key 2 casts the skill just learned on a monster.
    for (int i = 0; i < 3; i++) { // the message, the skill's menu, the panel
      game.press(GameConfig.closeKeyCode);
    }
    game.waitTop(RoleHandler.class);
    final Unit rabbit = game.targetMonster();
    final int hp = rabbit.hp;
    // Key 2 uses skills[1], set above, and the rabbit's hp has to drop below the value read before
    // the press.
    game.press('2');
    game.until("the skill's hit", new GameDriver.Condition() {
      public boolean holds() {
        return rabbit.hp < hp;
      }
    });
  }

  @Test
  public void mapTeleportsButNotToTheMapThePlayerIsOn() throws Exception {
    enter("菜单地图");
    game.systemMenu('2');
    final MapScreen map = game.waitFor(MapScreen.class);
    game.until("the world map", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        return GameDriver.field(map, "mapNodes") != null;
      }
    });
    // The first node is the map the player is on, so FIRE only shows a dialog.
    game.action(Canvas.FIRE); // 新手村, where the player is
    game.dialogSays("您已经在新手村");
    keys(Canvas.DOWN, Canvas.FIRE); // 南郊
    final RoleHandler world = game.waitFor(RoleHandler.class);
    game.until("the player on 南郊", new GameDriver.Condition() {
      public boolean holds() {
        // The teleport is done once the player's frame is the 南郊 id, the map is loaded and the
        // world is the top screen again.
        return player.frame == 151000002 && world.getMap() != null && game.top() == world;
      }
    });

    // A list with neither the player's map nor 新手村 still leaves the map to close.
    game.systemMenu('2');
    final MapScreen again = game.waitFor(MapScreen.class);
    game.until("the world map", () -> GameDriver.field(again, "mapNodes") != null);
    game.deliver(() -> {
      NmgWriter p = PacketFactory.newPacket(60008);
      // The list is 41 bytes: an int count of 1, one int map id, then 33 zero bytes.
      p.putBytes(16003, ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(151000009).array());
      return p;
    });
    // With neither the current map nor 新手村 in the list, the selection falls back to its first
    // entry, 0; equals compares the boxed Integer.
    game.until("its first map selected", () -> GameDriver.field(again, "selectedIndex").equals(0));
    game.press(GameConfig.closeKeyCode);
    game.waitGone(MapScreen.class);
  }

  @Test
  public void shopSellsStackableItemsByTheCountGiven() throws Exception {
    enter("菜单商店");
    game.systemMenu('3');
    game.press('1'); // 杂货铺
    final ShopPage shop = game.waitFor(ShopPage.class);
    keys(Canvas.FIRE, Canvas.FIRE); // 金创药: its text, then how many
    InputItem count = (InputItem) GameDriver.field(shop, "quantityPrompt");
    TextField2 field = (TextField2) GameDriver.field(count, "editor");
    // "ab" is not a number and brings up a dialog; " 3", with its leading space, is then taken as
    // 3.
    field.setText("ab");
    game.action(Canvas.FIRE);
    game.dialogSays("请输入正确的数量。");
    field.setText(" 3");
    keys(Canvas.FIRE, Canvas.FIRE); // 确定 the count, 确定 to buy
    game.until("the purchase", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        // The purchase has finished when the shop's message dialog is up and the player's value
        // 2047 reads 940.
        return GameDriver.field(shop, "messageDialog") != null && player.lookupValue(2047) == 940;
      }
    });
    assertEquals("购买了金创药x3", GameDriver.field(GameDriver.field(shop, "messageDialog"), "text"));
    // Five pills before, three bought: 5 + 3 = 8.
    assertEquals(8, player.findItem(2, 0).extra2);

    // A shop priced in hundredths (kind 3): 1205 reads 12.05, and a title as wide as its row
    // less the paddings shows whole.
    Rect row = (Rect) GameDriver.field(GameDriver.field(GameDriver.field(shop, "itemGrid"), "selectedCell"), "titleBounds");
    Font font = game.canvas.getFont();
    String title = "";
    // Adding W's and then narrower i's builds the widest title that still fits in the row width
    // less 8 pixels of padding.
    while (font.stringWidth(title + "W") <= row.width - 8) {
      title += "W";
    }
    while (font.stringWidth(title + "i") <= row.width - 8) {
      title += "i";
    }
    final byte[] name = title.getBytes("UTF-8");
    game.deliver(new GameDriver.PacketMaker() {
      public NmgWriter make() {
        NmgWriter p = PacketFactory.newPacket(30100);
        p.putInt(6001, 3);
        // The record is two ints of 1, the name length, the name bytes, four zero ints, then the
        // price 1205; that is 32 bytes plus the name, and the rest of the 40 allocated stays zero.
        p.putBytes(6002, ByteBuffer.allocate(40 + name.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(1)
            .putInt(name.length).put(name).putInt(0).putInt(0).putInt(0).putInt(0).putInt(1205).array());
        return p;
      }
    });
    game.until("the shop of kind 3", new GameDriver.Condition() {
      public boolean holds() {
        // The kind-3 reply opens a new ShopPage over the first one, so the test waits for a top
        // screen that is a ShopPage and is not the old shop.
        return game.top() instanceof ShopPage && game.top() != shop;
      }
    });
    GameScreen cents = game.top();
    Object cell = GameDriver.field(GameDriver.field(cents, "itemGrid"), "selectedCell");
    // In kind 3, prices count hundredths, so 1205 shows as 12.05.
    assertEquals("￥ 12.05", GameDriver.field(cell, "priceText"));
    Image shot = Image.createImage(game.canvas.getWidth(), game.canvas.getHeight());
    cents.paint(shot.getGraphics());
    row = (Rect) GameDriver.field(cell, "titleBounds");
    int[] end = new int[4 * row.height];
    // The strip read back is 4 pixels wide and as tall as the row, starting 8 pixels before the
    // row's right edge, where the last letters of the title end.
    shot.getRGB(end, 0, 4, row.x + row.width - 8, row.y, 4, row.height);
    int blue = 0;
    for (int c : end) {
      blue = Math.max(blue, c & 0xFF);
    }
    // A blue component above 0xC0 in that strip is taken as title text drawn there, meaning the
    // last letters were not cut off.
    assertTrue("the title's right end is drawn", blue > 0xC0);
  }

  @Test
  public void pointShopShowsItsBalanceAndBuyingStaysUnpaid() throws Exception {
    enter("菜单点数");
    String channel = GameConfig.channelId;
    // Only this channel makes the point shop ask for the balance; the old value is put back in
    // finally so later tests see it.
    GameConfig.channelId = "1000"; // the channel whose point shop asks the balance (41006)
    try {
      game.systemMenu('3');
      game.press('2'); // 点数商城
      final ShopPage shop = game.waitFor(ShopPage.class);
      game.until("the balance", new GameDriver.Condition() {
        public boolean holds() throws Exception {
          return "当前余额: 0".equals(GameDriver.field(shop, "balanceText"));
        }
      });
      keys(Canvas.FIRE, Canvas.FIRE, Canvas.FIRE, Canvas.FIRE); // the tip, 金创药, 确定购买, 确定
      game.until("the answer", new GameDriver.Condition() {
        public boolean holds() throws Exception {
          Object text = GameDriver.field(shop, "messageDialog");
          return text != null && "余额不足,购买失败".equals(GameDriver.field(text, "text"));
        }
      });
      // The purchase failed, so the pill count stays at 5.
      assertEquals(5, player.findItem(2, 0).extra2);
      // A charge the server asks to confirm is not carried over to an item opened by touch.
      game.deliver(() -> {
        NmgWriter ask = PacketFactory.newPacket(42004);
        ask.putInt(10125, 0);
        ask.putInt(3200, 9);
        ask.putString(2, "确认?");
        return ask;
      });
      // The server's 42004 question opens infoDialog on the shop.
      game.until("the question", () -> GameDriver.field(shop, "infoDialog") != null);
      game.action(Canvas.FIRE); // the answer closed
      game.press(GameConfig.closeKeyCode); // the question closed
      game.tap(30, 100); // on the grid: the selected item's details
      // Tapping the grid after that question opens the item's details, and loadState must still
      // read 0.
      assertNotNull(GameDriver.field(shop, "infoDialog"));
      assertEquals(0, GameDriver.field(shop, "loadState"));
    } finally {
      GameConfig.channelId = channel;
    }
  }

  @Test
  public void oathShowcaseShowsItsPlacesWithTheSpritesItAskedFor() throws Exception {
    enter("菜单结义");
    game.systemMenu('5');
    final OathShowcasePage page = game.waitFor(OathShowcasePage.class);
    game.until("the places with their sprites", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        ObjectEntry[] entries = (ObjectEntry[]) GameDriver.field(page, "entries");
        // Entries arrive before their sprites, so the wait also needs a sprite on the first entry.
        return entries != null && entries[0].sprite != null;
      }
    });
    ObjectEntry[] entries = (ObjectEntry[]) GameDriver.field(page, "entries");
    assertEquals(46, entries.length);
    game.action(Canvas.FIRE);
    // FIRE on a place shows its tag in a TextPanel, and the second FIRE closes it.
    assertEquals(entries[0].tag, panelText());
    game.action(Canvas.FIRE);

    // A reply without its list, then one of a single empty place (a count of 1, then zeros): it
    // paints, and the place after it opens nothing.
    final byte[] one = new byte[17];
    // A count of 1 as a little-endian int, followed by 13 zero bytes for the place.
    one[0] = 1;
    game.deliver(new GameDriver.PacketMaker() {
      public NmgWriter make() {
        // This reply has no 16002 list at all.
        return PacketFactory.newPacket(60007);
      }
    });
    game.deliver(new GameDriver.PacketMaker() {
      public NmgWriter make() {
        NmgWriter p = PacketFactory.newPacket(60007);
        p.putBytes(16002, one);
        return p;
      }
    });
    game.until("one place", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        return ((ObjectEntry[]) GameDriver.field(page, "entries")).length == 1;
      }
    });
    // Painting a page that holds a single zeroed entry must not fail.
    page.paint(Image.createImage(game.canvas.getWidth(), game.canvas.getHeight()).getGraphics());
    // RIGHT moves past the only place, so FIRE opens nothing and the next close leaves the page.
    keys(Canvas.RIGHT, Canvas.FIRE);
    game.press(GameConfig.closeKeyCode);
    game.waitGone(OathShowcasePage.class);
  }

  @Test
  public void questListIsEmptyUntilAQuestIsTaken() throws Exception {
    enter("菜单任务");
    game.systemMenu('6');
    SelectMenu none = game.waitFor(SelectMenu.class);
    // With no quest taken, the menu's title panel says so, and FIRE dismisses it.
    assertEquals("你现在没有任务!", GameDriver.panelText((TextPanel) GameDriver.field(none, "titleMenu")));
    game.action(Canvas.FIRE);
    game.waitGone(SelectMenu.class);
    // the elder's quest: tap him twice, 1.任务, accept
    final RoleHandler world = game.waitFor(RoleHandler.class);
    game.until("the elder", new GameDriver.Condition() {
      public boolean holds() {
        Unit elder = (Unit) game.canvas.getScreenManager().sprites.get(new Long(2000001));
        // The elder becomes visible once his details have arrived, and only then is he tapped.
        return elder != null && elder.visible; // named: its details are in
      }
    });
    Unit elder = (Unit) game.canvas.getScreenManager().sprites.get(new Long(2000001));
    // Tap coordinates are his world position less the camera offset, lifted 20 pixels so the tap
    // lands on him rather than at his feet.
    int x = elder.posX - world.getMap().camera.getX();
    int y = elder.posY - world.getMap().camera.getY() - 20;
    game.tap(x, y);
    // The first tap selects him and the second opens his menu.
    game.tap(x, y);
    game.waitFor(SelectMenu.class);
    game.action(Canvas.FIRE);
    game.waitFor(QuestPanel.class);
    game.press(GameConfig.leftSoftKeyCode); // 接受
    game.waitGone(QuestPanel.class);
    game.systemMenu('6');
    QuestPanel list = game.waitFor(QuestPanel.class);
    assertEquals("清除野兔", ((String[]) GameDriver.field(list, "npcNames"))[0]);
  }

  @Test
  public void displaySettingsFlipAndAreKeptInStorage() throws Exception {
    enter("菜单设置");
    // The starting values are kept so that each round can compare against them.
    boolean players = GameConfig.autoConnect;
    boolean bar = GameConfig.showTips;
    boolean sound = GameConfig.vibrateOn;
    for (int round = 0; round < 2; round++) {
      system(2); // 屏蔽/显示玩家
      system(5); // 锁定/收起快捷
      system(6); // 附近/收起玩家
      system(7); // 关闭/打开音效
      game.waitTop(RoleHandler.class);
      // Round 0 flips every setting and round 1 flips it back: with players true, round 0 expects
      // autoConnect false and round 1 expects true.
      boolean flipped = round == 0;
      assertEquals(players != flipped, GameConfig.autoConnect);
      assertEquals(bar != flipped, GameConfig.showTips);
      // Storage has to hold the new value as well as GameConfig, as text such as "true".
      assertEquals(String.valueOf(GameConfig.showTips), game.canvas.getStorage().loadString(GameConfig.skillKey));
      assertEquals(GameConfig.battleReady ? "yes" : "no", game.canvas.getStorage().loadString(GameConfig.searchKey));
      assertEquals(sound != flipped, GameConfig.vibrateOn);
      assertEquals(String.valueOf(GameConfig.vibrateOn), game.canvas.getStorage().loadString(GameConfig.soundKey));
      game.systemMenu('7');
      // subMenus[6] holds the labels of 7.系统, and each label has to name the action that the next
      // press would take.
      String[] labels = ((String[][]) GameDriver.field(game.find(SystemMenuScreen.class), "subMenus"))[6];
      assertEquals(GameConfig.autoConnect ? "屏蔽玩家" : "显示玩家", labels[2]);
      assertEquals(GameConfig.vibrateOn ? "关闭音效" : "打开音效", labels[7]);
      game.press(GameConfig.closeKeyCode);
      game.waitGone(SystemMenuScreen.class);
    }
    system(7);
    // After one more sound flip, a restart has to read the saved value back.
    game.restart(); // the start menu reads the sound setting back
    game.startMenu();
    assertEquals(!sound, GameConfig.vibrateOn);
    enter("菜单设置二");
    // A second role flips the sound again, back to its starting value.
    system(7);
    game.waitTop(RoleHandler.class);
    assertEquals(sound, GameConfig.vibrateOn);
  }

  @Test
  public void pkIsSwitchedByTheServerAnswer() throws Exception {
    enter("菜单PK");
    assertFalse(player.pkEnabled);
    system(8); // 开启PK
    game.until("PK on", new GameDriver.Condition() {
      public boolean holds() {
        return player.pkEnabled;
      }
    });
    game.systemMenu('7');
    assertEquals("关闭PK", ((String[][]) GameDriver.field(game.find(SystemMenuScreen.class), "subMenus"))[6][8]);
    // Two DOWNs and two RIGHTs reach place 8 of the grid, the same place as system(8).
    keys(Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT, Canvas.RIGHT, Canvas.FIRE);
    game.until("PK off", new GameDriver.Condition() {
      public boolean holds() {
        return !player.pkEnabled;
      }
    });
  }

  @Test
  public void unstuckBringsThePlayerBackAndResetClearsTheHotKeys() throws Exception {
    enter("菜单卡死");
    final RoleHandler world = game.waitFor(RoleHandler.class);
    final int x = player.posX;
    for (int i = 0; i < 4; i++) {
      game.action(Canvas.RIGHT);
    }
    // Four RIGHTs move the player away from where he entered.
    assertTrue(player.posX > x);
    system(3); // 脱离卡死
    game.until("back in the middle", new GameDriver.Condition() {
      public boolean holds() {
        // 脱离卡死 is done when he is back at the starting x and the world is shown again.
        return player.posX == x && world.getMap() != null && game.top() == world;
      }
    });
    // The role enters with a hot key set, so the reset has something to clear.
    assertNotNull(player.skills[0]);
    system(4); // 重置快捷
    game.until("the hot keys cleared", new GameDriver.Condition() {
      public boolean holds() {
        return player.skills[0] == null && player.skills[1] == null;
      }
    });
  }

  @Test
  public void helpShowsTheHelpText() throws Exception {
    enter("菜单帮助");
    system(1);
    assertEquals(GameConfig.helpText, panelText());
    game.press(GameConfig.closeKeyCode);
    game.waitTop(RoleHandler.class);
  }

  @Test
  public void quitAsksFirstThenGoesBackToTheStartMenu() throws Exception {
    enter("菜单退出");
    system(9);
    final SystemMenuScreen menu = game.find(SystemMenuScreen.class);
    // Choosing 退出 first asks in a dialog instead of quitting.
    assertNotNull(GameDriver.field(menu, "dialog"));
    keys(Canvas.RIGHT, Canvas.FIRE); // 取消
    assertNull(GameDriver.field(menu, "dialog"));
    assertSame(menu, game.top());
    // LEFT moves back from 取消 to 退出; the first FIRE chooses it and the second confirms.
    keys(Canvas.LEFT, Canvas.FIRE, Canvas.FIRE); // 退出, 确定
    game.until("the start menu alone", new GameDriver.Condition() {
      public boolean holds() {
        GameScreen[] all = game.canvas.getScreens().toArray();
        // Quitting must leave the StartMenuScreen as the only screen on the stack.
        return all.length == 1 && all[0] instanceof StartMenuScreen;
      }
    });
  }
}
