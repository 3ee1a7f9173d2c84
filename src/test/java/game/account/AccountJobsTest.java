package game.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static core.ui.GameDriver.text;

import app.battle.unit.Unit;
import app.net.NmgWriter;
import app.recordstore.RecordStoreHelper;
import core.ui.GameDriver;
import core.ui.GameScreen;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.TextField2;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start menu, account, server list and role jobs, by keys against the stand-in. */
public class AccountJobsTest {
  /**
   * GameDriver.start returns the one client the whole run uses, so screens and records carry over
   * from test to test.
   */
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
    // While soundLoaded is false a start menu logs in by itself into the last saved role; true
    // keeps each test on the menu it expects.
    GameConfig.soundLoaded = true;
  }

  /**
   * Waits for a RoleSelectScreen on top that is not the given one, so a list already showing
   * before a create or delete does not count.
   */
  private static RoleSelectScreen roleList(final RoleSelectScreen not) throws Exception {
    game.until("a new role list", new GameDriver.Condition() {
      public boolean holds() {
        return game.top() instanceof RoleSelectScreen && game.top() != not;
      }
    });
    return (RoleSelectScreen) game.top();
  }

  /**
   * Reads a role slot field such as roleOne or roleTwo; the tests expect null where the list holds
   * no role.
   */
  private static Unit role(RoleSelectScreen roles, String slot) throws Exception {
    return (Unit) GameDriver.field(roles, slot);
  }

  @Test
  public void oldClientGetsTheUpdatePromptAndNoClosesIt() throws Exception {
    // Reports a version older than the 0.5.5 the .jad declares, so the client check on restart
    // answers with the update prompt; finally restores it for later tests.
    String version = GameConfig.version;
    GameConfig.version = "0.5.4";
    try {
      game.restart();
      final UpdatePromptScreen prompt = game.waitFor(UpdatePromptScreen.class);
      final StartMenuScreen menu = game.find(StartMenuScreen.class);
      // The prompt alone is not enough: the menu under it must also be ready, since that is when
      // the second check goes out.
      game.until("the prompt on top of the ready menu", new GameDriver.Condition() {
        public boolean holds() throws Exception {
          return game.top() == prompt && Boolean.TRUE.equals(GameDriver.field(menu, "menuReady"));
        }
      });
      // The second check, sent as the menu became ready, is answered while this menu shows (once
      // per menu: no second prompt), not after the next test's restart.
      Thread.sleep(1000);
      assertSame(prompt, game.top());
      game.action(Canvas.RIGHT); // 取消
      game.action(Canvas.FIRE);
      game.until("the prompt closed", new GameDriver.Condition() {
        public boolean holds() {
          return game.find(UpdatePromptScreen.class) == null;
        }
      });
      assertTrue(game.top() instanceof StartMenuScreen);
    } finally {
      GameConfig.version = version;
    }
  }

  @Test
  public void registerChecksPasswordsTakesTheServersSuggestionAndSavesTheAccount() throws Exception {
    // Comes back with a generated account and the same password already in both password fields.
    RegisterScreen register = game.registerScreen();
    String account = text(register, "accountField").getText();
    // passwordField is static on RegisterScreen, so it is read from the class, not the instance.
    String password = RegisterScreen.passwordField.getText();
    assertEquals(password, text(register, "confirmField").getText());

    // A confirmation differing by one extra digit must be refused with a dialog and leave the
    // register screen on top.
    text(register, "confirmField").setText(password + "9");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("您的两次密码输入不一致！");
    assertSame(register, game.top());

    text(register, "confirmField").setText(password);
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();
    // A successful register saves the account and password as current and puts them first in the
    // saved lists.
    assertEquals(account, storage.loadString(GameConfig.accountKey));
    assertEquals(password, storage.loadString(GameConfig.passwordKey));
    assertEquals(account, storage.loadStrings(GameConfig.accountListKey)[0]);
    assertEquals(password, storage.loadStrings(GameConfig.passwordListKey)[0]);

    register = game.registerScreen();
    text(register, "accountField").setText(account);
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("该账号已被注册,请换一个");
    String suggested = text(register, "accountField").getText();
    assertTrue(suggested.length() > 0);
    assertFalse(account.equals(suggested));

    // Packet 20801 with only int 1 set carries no suggested account, and the client then shows a
    // different dialog.
    game.deliver(() -> { // a refusal without the suggested account
      NmgWriter refusal = PacketFactory.newPacket(20801);
      refusal.putInt(1, 1);
      return refusal;
    });
    game.dialogSays("数据异常!");
  }

  @Test
  public void registerNewAccountInTheLoginListFillsTheRegisterScreen() throws Exception {
    game.registerScreen();
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();
    String account = storage.loadString(GameConfig.accountKey);
    // Counts the saved accounts so the DOWN presses below step past all of them, plus two, to the
    // register-new-account entry.
    int saved = storage.loadStrings(GameConfig.accountListKey).length;
    game.press(GameConfig.closeKeyCode);
    game.startMenu();
    game.action(Canvas.FIRE); // saved account: the login screen
    game.waitFor(LoginScreen.class);
    game.action(Canvas.UP);
    game.action(Canvas.UP);
    game.action(Canvas.FIRE); // the saved-account list
    for (int i = 0; i < saved + 2; i++) {
      game.action(Canvas.DOWN);
    }
    game.action(Canvas.FIRE); // 注册新账号
    final RegisterScreen register = game.waitFor(RegisterScreen.class);
    game.until("the generated account", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        return text(register, "accountField").getText().length() > 0;
      }
    });
    // The register screen opened from the login list generates a fresh account, not the current
    // one, and fills the confirm field with the generated password.
    String generated = text(register, "accountField").getText();
    assertFalse(account.equals(generated));
    assertEquals(RegisterScreen.passwordField.getText(), text(register, "confirmField").getText());
  }

  @Test
  public void loginShowsTheServersMessageSavesAtMostFourAccountsAndPicksASavedOne() throws Exception {
    game.registerScreen();
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();
    String account = storage.loadString(GameConfig.accountKey);
    String password = storage.loadString(GameConfig.passwordKey);
    // Four saved accounts fill the list, so the login below must push one out.
    storage.saveStrings(GameConfig.accountListKey, new String[] {"30000001", "30000002", "30000003", "30000004"});
    storage.saveStrings(GameConfig.passwordListKey, new String[] {"111111", "222222", "333333", "444444"});
    game.press(GameConfig.closeKeyCode);
    game.startMenu();
    game.action(Canvas.FIRE);
    LoginScreen login = game.waitFor(LoginScreen.class);
    TextField2 above = text(login, "accountField");
    // The password field sits 5 pixels below the bottom of the account field.
    assertEquals(above.getY() + above.getTotalHeight() + 5, LoginScreen.passwordField.getY());

    // A wrong password gets the server's message and no server list.
    LoginScreen.passwordField.setText("000000");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("密码错误");
    LoginScreen.passwordField.setText(password);
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();
    // After a successful login the account goes first and the oldest entry, 30000004, is dropped
    // to keep four.
    assertArrayEquals(new String[] {account, "30000001", "30000002", "30000003"},
        storage.loadStrings(GameConfig.accountListKey));
    assertArrayEquals(new String[] {password, "111111", "222222", "333333"},
        storage.loadStrings(GameConfig.passwordListKey));

    game.press(GameConfig.closeKeyCode);
    game.startMenu();
    game.action(Canvas.FIRE);
    game.waitFor(LoginScreen.class);
    // The wrong password typed here must be replaced by the one saved with the chosen account.
    LoginScreen.passwordField.setText("000000");
    game.action(Canvas.UP);
    game.action(Canvas.UP);
    game.action(Canvas.FIRE);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // the first saved account
    assertEquals(password, LoginScreen.passwordField.getText());
    game.press(GameConfig.leftSoftKeyCode);
    game.serverList();
  }

  @Test
  public void chooseServerSavesItAndOpensRoleCreationForAnAccountWithoutRoles() throws Exception {
    CreateRoleScreen create = game.roleCreation();
    GameScreen[] screens = game.canvas.getScreens().toArray();
    // Only the role list lies under role creation; the server list has left the stack.
    assertEquals(2, screens.length);
    assertTrue(screens[0] instanceof RoleSelectScreen);
    assertTrue(text(create, "nameInput").getText().length() > 0); // the server's suggestion
    assertEquals("socket://127.0.0.1:" + game.server.port(), storage.loadString(GameConfig.gameIpKey));
    assertEquals(1, storage.getInt(GameConfig.gameIdKey));
  }

  @Test
  public void createRoleAsksForANameAndListsTheNewRole() throws Exception {
    CreateRoleScreen create = game.roleCreation();
    RoleSelectScreen under = game.find(RoleSelectScreen.class);
    // An empty name must raise a dialog; the typed name then becomes the list's first role.
    text(create, "nameInput").setText("");
    game.press(GameConfig.leftSoftKeyCode);
    game.dialogSays("请输入您的昵称");
    text(create, "nameInput").setText("建角甲");
    game.press(GameConfig.leftSoftKeyCode);
    RoleSelectScreen roles = roleList(under);
    assertEquals("建角甲", role(roles, "roleOne").caption);
    // This fresh account has one role, so the second slot stays empty.
    assertNull(role(roles, "roleTwo"));
  }

  @Test
  public void deleteRoleAsksFirstAndNoKeepsIt() throws Exception {
    CreateRoleScreen create = game.roleCreation();
    RoleSelectScreen under = game.find(RoleSelectScreen.class);
    text(create, "nameInput").setText("删角甲");
    game.press(GameConfig.leftSoftKeyCode);
    final RoleSelectScreen roles = roleList(under);

    // The options menu's second item, delete, opens a confirmation held in confirmDialog.
    game.press(GameConfig.leftSoftKeyCode); // 选项
    game.action(Canvas.DOWN); // 2.删除
    game.action(Canvas.FIRE);
    assertNotNull(GameDriver.field(roles, "confirmDialog"));
    // A tap on the second slot, away from the dialog, neither answers it nor changes the top
    // screen.
    game.tap(text(roles, "slotTwo").getX() + 5, text(roles, "slotTwo").getY() + 5); // beside the question
    assertSame(roles, game.top());
    // Cancel clears confirmDialog and keeps the same role list.
    game.action(Canvas.RIGHT); // 取消
    game.action(Canvas.FIRE);
    assertNull(GameDriver.field(roles, "confirmDialog"));
    assertSame(roles, game.top());

    game.press(GameConfig.leftSoftKeyCode);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    // This FIRE confirms the deletion; the list that follows has no first role.
    game.action(Canvas.FIRE); // 确定
    RoleSelectScreen after = roleList(roles);
    assertNull(role(after, "roleOne"));
  }

  @Test
  public void roleScreenBackGoesToTheStartMenu() throws Exception {
    CreateRoleScreen create = game.roleCreation();
    RoleSelectScreen under = game.find(RoleSelectScreen.class);
    text(create, "nameInput").setText("返回甲");
    game.press(GameConfig.leftSoftKeyCode);
    roleList(under);
    // Back from the role list leaves the start menu alone on the stack.
    game.press(GameConfig.closeKeyCode);
    game.startMenu();
    assertEquals(1, game.canvas.getScreens().toArray().length);
  }

  @Test
  public void enterTheWorldSavesTheRoleForAutoLogin() throws Exception {
    game.enterWorld("进入甲");
    Unit player = game.canvas.getScreenManager().player;
    assertEquals("进入甲", player.caption);
    // Entering saves the player's object id and hero index 1, which a later start menu uses to log
    // straight into this role.
    assertEquals(player.objectId, storage.getLong(GameConfig.gameRoleIdKey));
    assertEquals(1, storage.getInt(GameConfig.gameHeroIndexKey));
  }
}
