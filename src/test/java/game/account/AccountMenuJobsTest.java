package game.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static core.ui.GameDriver.text;

import app.net.NmgWriter;
import app.packet.decode.RoleHandler;
import app.recordstore.RecordStoreHelper;
import core.ui.GameDriver;
import game.GameConfig;
import game.craft.QuitPage;
import game.packet.PacketFactory;
import game.ui.ReloginDialog;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account jobs reached from the world (system menu 我的账号), auto-login, channel 1000's quick
 * start and a lost connection, by keys against the stand-in.
 */
public class AccountMenuJobsTest {
  private static GameDriver game;
  private static RecordStoreHelper storage;

  @BeforeClass
  public static void start() throws Exception {
    game = GameDriver.start("0001");
    storage = game.canvas.getStorage();
  }

  /** The start menu's one auto-login of the session has had its turn, as after the first menu. */
  @Before
  public void autoLoginSpent() {
    GameConfig.soundLoaded = true;
  }

  /** The world screen with its map, the one shown after the given one (null: any). */
  private static RoleHandler inWorld(final RoleHandler not) throws Exception {
    game.until("the world with its map", new GameDriver.Condition() {
      public boolean holds() {
        RoleHandler world = game.find(RoleHandler.class);
        return world != null && world != not && world.getMap() != null;
      }
    });
    return game.find(RoleHandler.class);
  }

  /** From the world: right soft key, 7.系统, 我的账号, then that many steps right, and select. */
  private static void accountMenu(int right) throws Exception {
    game.systemMenu('7');
    game.action(Canvas.FIRE);
    for (int i = 0; i < right; i++) {
      game.action(Canvas.RIGHT);
    }
    game.action(Canvas.FIRE);
  }

  @Test
  public void autoLoginEntersTheSavedRoleOrShowsTheServersMessage() throws Exception {
    RoleHandler first = game.enterWorld("自动甲");
    GameConfig.soundLoaded = false; // a new start of the app
    game.restart();
    inWorld(first);
    assertEquals("自动甲", game.canvas.getScreenManager().player.caption);

    storage.saveString(GameConfig.passwordKey, "000000");
    GameConfig.soundLoaded = false;
    game.restart();
    game.dialogSays("密码错误");
    assertTrue(game.top() instanceof StartMenuScreen);
  }

  @Test
  public void quickStartOnChannel1000GoesStraightIntoTheWorld() throws Exception {
    GameConfig.channelId = "1000"; // the channel a 1000 install's .jad names
    try {
      game.restart();
      game.startMenu();
      game.deliver(() -> { // the quick start's login refused
        NmgWriter refusal = PacketFactory.newPacket(20801);
        refusal.putInt(1, 1);
        refusal.putUtf8String(2, "账号已停用");
        return refusal;
      });
      game.dialogSays("账号已停用");
      game.action(Canvas.UP); // 退出, the last item
      game.action(Canvas.FIRE);
      QuitPage quit = game.waitFor(QuitPage.class);
      game.action(Canvas.FIRE); // 是: the channel's page, its lines a line height and more apart
      int line = game.canvas.getFont().getHeight();
      assertTrue((Integer) GameDriver.field(quit, "channelY") - (Integer) GameDriver.field(quit, "titleY") > line);
      game.canvas.getScreens().remove(quit); // (its keys would end the program)
      game.action(Canvas.DOWN);
      game.action(Canvas.FIRE); // 快速游戏
      inWorld(null);
      assertFalse(game.find(StartMenuScreen.class) != null);
    } finally {
      GameConfig.channelId = "0001";
      java.lang.reflect.Field items = StartMenuScreen.class.getDeclaredField("itemCount");
      items.setAccessible(true);
      items.setInt(null, 4); // the menu of this JVM's install again
      game.restart();
    }
  }

  @Test
  public void changePasswordShowsTheServersMessageAndSavesTheAccountInItsList() throws Exception {
    game.enterWorld("改密甲");
    String account = storage.loadString(GameConfig.accountKey);
    String password = storage.loadString(GameConfig.passwordKey);
    accountMenu(1); // 修改密码
    ChangePasswordScreen change = game.waitFor(ChangePasswordScreen.class);
    text(change, "oldPasswordInput").setText("000000");
    text(change, "newPasswordInput").setText("654321");
    text(change, "confirmInput").setText("654321");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("原密码错误");

    text(change, "oldPasswordInput").setText(password);
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("密码修改成功");
    assertTrue(game.top() instanceof StartMenuScreen);
    assertEquals(account, storage.loadString(GameConfig.accountKey));
    assertEquals("654321", storage.loadString(GameConfig.passwordKey));
    String[] accounts = storage.loadStrings(GameConfig.accountListKey);
    assertEquals(account, accounts[0]);
    assertFalse(Arrays.asList(accounts).contains(GameConfig.accountKey));
    String[] passwords = storage.loadStrings(GameConfig.passwordListKey);
    assertFalse(Arrays.asList(passwords).contains(GameConfig.passwordKey));
    assertEquals("654321", passwords[0]);

    // The account picked from the saved list logs in.
    game.startMenu();
    game.action(Canvas.FIRE);
    game.waitFor(LoginScreen.class);
    game.action(Canvas.UP);
    game.action(Canvas.UP);
    game.action(Canvas.FIRE);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // the first saved account
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();

    // A password that logs in takes the place of the list's stale one.
    passwords[0] = password;
    storage.saveStrings(GameConfig.passwordListKey, passwords);
    game.press(GameConfig.closeKeyCode);
    game.startMenu();
    game.action(Canvas.FIRE);
    game.waitFor(LoginScreen.class);
    game.press(GameConfig.leftSoftKeyCode); // the saved account and its new password
    game.serverList();
    assertEquals("654321", storage.loadStrings(GameConfig.passwordListKey)[0]);
  }

  @Test
  public void renameMakesTheNewNameTheRolesOnNextEntry() throws Exception {
    final RoleHandler world = game.enterWorld("改名甲");
    accountMenu(0); // 修改姓名
    CreateRoleScreen rename = game.waitFor(CreateRoleScreen.class);
    assertEquals("改名甲", text(rename, "nameInput").getText());
    game.press(GameConfig.closeKeyCode); // 返回: the world again
    game.until("the world on top", new GameDriver.Condition() {
      public boolean holds() {
        return game.top() == world;
      }
    });
    accountMenu(0);
    rename = game.waitFor(CreateRoleScreen.class);
    text(rename, "nameInput").setText("改名乙");
    game.press(GameConfig.leftSoftKeyCode);
    game.startMenu();

    GameConfig.soundLoaded = false; // enter again with the saved account, server and role
    game.restart();
    inWorld(world);
    assertEquals("改名乙", game.canvas.getScreenManager().player.caption);
  }

  @Test
  public void registerNewAccountFromTheSystemMenu() throws Exception {
    game.enterWorld("注册甲");
    accountMenu(2); // 注册新号
    game.waitFor(RegisterScreen.class);
    assertEquals(1, game.canvas.getScreens().toArray().length);
  }

  /** Stops the stand-in while in the world; the next request finds the connection gone. */
  private static void loseConnection() throws Exception {
    game.server.stop();
    try {
      game.hold(game.canvas.getKeyCode(Canvas.DOWN), "the relogin question", new GameDriver.Condition() {
        public boolean holds() {
          return game.find(ReloginDialog.class) != null;
        }
      });
    } finally {
      game.server.restart();
    }
  }

  @Test
  public void lostConnectionAsksToReloginAndBothAnswersRestartAtTheStartMenu() throws Exception {
    RoleHandler world = game.enterWorld("断线甲");
    loseConnection();
    game.action(Canvas.RIGHT); // 取消
    game.action(Canvas.FIRE);
    game.startMenu();
    assertEquals(1, game.canvas.getScreens().toArray().length);

    GameConfig.soundLoaded = false;
    game.restart(); // back in through the saved account
    world = inWorld(world);
    loseConnection();
    game.action(Canvas.LEFT); // 确定: the start menu logs in again at once
    game.action(Canvas.FIRE);
    game.waitFor(StartMenuScreen.class);
    inWorld(world);
  }
}
