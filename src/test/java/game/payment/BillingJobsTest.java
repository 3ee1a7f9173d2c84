/*
 * Drives the payment screens by key presses through GameDriver and checks how billing opens from
 * the start menu and from the system menu. It also checks recharge input, the balance, records and
 * help pages, and purchases by phone bill and by card, each of which ends in a refusal message.
 * The static helper channel writes GameConfig.channelId and, for any channel but 1000, puts
 * StartMenuScreen's static itemCount back, and restoreChannel replays the value saved when the
 * test instance was built. billingMenu restarts under channel 1000 to reach the start menu's
 * billing item, and buy walks the in-world system menu to a PurchaseScreen.
 */
package game.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Rect;
import app.battle.unit.NamedRef;
import app.packet.decode.RoleHandler;
import core.ui.GameDriver;
import core.ui.GameScreen;
import game.GameConfig;
import game.account.StartMenuScreen;
import game.ui.ListMenu;
import game.ui.SelectMenu;
import game.ui.TextField2;
import game.ui.TextPanel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** The payment screens against the stand-ins, which never let a purchase or recharge through. */
public class BillingJobsTest {
  /**
   * Read when JUnit builds the instance, before any test body has changed the channel, so it holds
   * the value every later test expects to find.
   */
  private final String channel = GameConfig.channelId;

  @After
  public void restoreChannel() throws Exception {
    // GameConfig.channelId and the start menu's item count are static, so a test that ended on
    // channel 1000 would otherwise change the menu seen by the tests after it.
    channel(this.channel);
  }

  /**
   * The ChannelID the .jad gives. The start menu sets its item count to 6 for channel 1000 and
   * keeps it, so it goes back to 4 for the others.
   */
  private static void channel(String id) throws Exception {
    GameConfig.channelId = id;
    if (!"1000".equals(id)) {
      // getDeclaredField with setAccessible reaches the field even though it is not public; setInt
      // gets a null target because the field is static.
      java.lang.reflect.Field count = StartMenuScreen.class.getDeclaredField("itemCount");
      count.setAccessible(true);
      count.setInt(null, 4);
    }
  }

  @Test
  public void billingOpensFromTheStartMenuAndTheSystemMenu() throws Exception {
    GameDriver game = GameDriver.start("0001");
    // billingMenu moves two rows down from the first start-menu item and fires, which opens the
    // BillingScreen awaited next.
    StartMenuScreen menu = billingMenu(game);
    BillingScreen local = game.waitFor(BillingScreen.class);
    // Opened from the start menu, the screen carries product type 100, the same value the
    // channel-1000 system menu gives at the end of this test.
    assertEquals(100, GameDriver.field(local, "selectedProductType"));
    // owner is the screen that opened billing, here the start menu returned by billingMenu.
    assertSame(menu, local.owner);
    closeTop(game);

    // Under channel 0001 the in-world system menu fills billItems with the ways to pay, whereas
    // under 1000 it yields the fixed product type checked at the end.
    channel("0001");
    RoleHandler world = game.enterWorld("账单一");
    game.systemMenu('4'); // 4.充值: 38001 and the server's ways to pay
    BillingScreen remote = game.waitFor(BillingScreen.class);
    NamedRef[] ways = (NamedRef[]) GameDriver.field(remote, "billItems");
    // The first way listed carries index 4, not 0, so the rows do not simply count from zero.
    assertEquals(4, ways[0].index);
    assertSame(world, remote.owner);
    game.action(Canvas.FIRE); // the ways and 0.返回, centred
    ListMenu list = (ListMenu) GameDriver.field(remote, "subMenuList");
    // Vertical centring, for example a 320-pixel canvas and a 120-pixel list put the list's
    // rectangle at y 100.
    assertEquals((game.canvas.getHeight() - list.getHeight()) / 2, ((Rect) GameDriver.field(list, "r")).y);
    closeTop(game);

    // Same world session; only the channel changes before the system menu is opened again.
    channel("1000");
    game.systemMenu('4');
    assertEquals(100, GameDriver.field(game.waitFor(BillingScreen.class), "selectedProductType"));
  }

  @Test
  public void rechargeShowsTheBalanceIgnoresZeroAndIsRefused() throws Exception {
    GameDriver game = GameDriver.start("0001");
    billingMenu(game);
    game.waitFor(BillingScreen.class);
    game.action(Canvas.FIRE); // 1.点数充值
    final RechargeScreen recharge = game.waitFor(RechargeScreen.class);
    final Form form = (Form) GameDriver.field(recharge, "mainForm");
    // until polls until the fourth form item shows the balance, which is filled only after the
    // reply arrives.
    game.until("the balance 42006", new GameDriver.Condition() {
      public boolean holds() {
        return "当前余额: 0".equals(((StringItem) form.get(3)).getText());
      }
    });
    TextField amount = (TextField) form.get(0);
    // An amount of 0 is ignored, so the recharge screen stays on the stack.
    amount.setString("0");
    ok(recharge, form);
    assertTrue(game.canvas.getScreens().contains(recharge));
    amount.setString("50");
    ok(recharge, form);
    // 50 passes the form's check; the refusal comes as a SelectMenu whose title panel holds the
    // text, and the recharge screen has been removed.
    assertEquals("充值服务暂不可用,未能充值", title(game.waitFor(SelectMenu.class)));
    assertTrue(!game.canvas.getScreens().contains(recharge));
  }

  @Test
  public void balanceRecordsAndHelp() throws Exception {
    GameDriver game = GameDriver.start("0001");
    billingMenu(game);
    game.waitFor(BillingScreen.class);
    // Closing a dialog leaves the same BillingScreen with its focus kept, so each DOWN moves one
    // row on from the job before.
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // 2.余额查询
    assertEquals("当前余额: 0", title(game.waitFor(SelectMenu.class)));
    closeTop(game);

    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // 3.充值记录
    RechargeScreen records = game.waitFor(RechargeScreen.class);
    Form form = (Form) GameDriver.field(records, "recordForm");
    ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true); // 月记录 asks for the month
    ok(records, form);
    TextField month = (TextField) form.get(0);
    // A four-digit month is not accepted and opens no dialog; the six-digit "201105" below is sent
    // and answered with the no-records text.
    month.setString("2011");
    ok(records, form);
    assertNull(game.find(SelectMenu.class));
    month.setString("201105");
    ok(records, form);
    assertEquals("没有记录", title(game.waitFor(SelectMenu.class)));
    closeTop(game);

    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // 4.消费记录
    RechargeScreen spending = game.waitFor(RechargeScreen.class);
    // The spending form is accepted as opened, with nothing changed.
    ok(spending, (Form) GameDriver.field(spending, "recordForm"));
    assertEquals("没有记录", title(game.waitFor(SelectMenu.class)));
    closeTop(game);

    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE); // 5.帮助
    RechargeScreen help = game.waitFor(RechargeScreen.class);
    Form text = (Form) GameDriver.field(help, "mainForm");
    // The help form holds three items, and its OK goes back to the billing screen.
    assertEquals(3, text.size());
    ok(help, text);
    assertTrue(game.top() instanceof BillingScreen);
  }

  @Test
  public void buyingIsNeverPaid() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    channel("0001");
    game.enterWorld("账单二");
    PurchaseScreen phone = buy(game, 0); // 话费: the carrier service
    // The first FIRE picks the phone-bill product and the second confirms it.
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    // scene() returns null once the wait overlay has gone, which happens after the refusal; the
    // product list must then be on top again.
    game.until("the wait gone once the carrier refused", new GameDriver.Condition() {
      public boolean holds() throws Exception {
        return game.scene() == null;
      }
    });
    assertSame(phone, game.top());
    // Leaving the product list lets buy start again from the system menu.
    game.press(GameConfig.closeKeyCode);

    PurchaseScreen card = buy(game, 1); // 充值卡: card number and password
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    CardLoginScreen login = game.waitFor(CardLoginScreen.class);
    // With both fields empty, OK shows the wrong-card dialog, and the next left soft key dismisses
    // it.
    game.press(GameConfig.leftSoftKeyCode);
    assertTrue(game.dialogText().startsWith("您的卡号密码不正确"));
    game.press(GameConfig.leftSoftKeyCode);
    type(game, (TextField2) GameDriver.field(login, "cardField"), "12345678");
    // DOWN moves the focus from the card field to the password field so type opens the right box.
    game.action(Canvas.DOWN);
    type(game, (TextField2) GameDriver.field(login, "passwordField"), "8888");
    game.press(GameConfig.leftSoftKeyCode);
    TextPanel unpaid = game.waitFor(TextPanel.class);
    assertEquals("支付服务暂不可用,未能完成支付", GameDriver.panelText(unpaid));
    // The pause gives any later screen change time to happen before the check that the refusal
    // panel is still on top.
    Thread.sleep(300);
    assertSame(unpaid, game.top());
    assertTrue(!game.canvas.getScreens().contains(login));
    // The card login screen is gone and the product list it came from is still on the stack below.
    assertSame(card, game.find(PurchaseScreen.class));
  }

  @Test
  public void backFromCardLoginAndRechargeReturnsBelow() throws Exception {
    GameDriver game = GameDriver.start("0001");
    billingMenu(game);
    BillingScreen billing = game.waitFor(BillingScreen.class);
    game.action(Canvas.FIRE);
    RechargeScreen recharge = game.waitFor(RechargeScreen.class);
    Form form = (Form) GameDriver.field(recharge, "mainForm");
    // Fires the back command on the form directly, as the device's command button would.
    recharge.commandAction((Command) GameDriver.field(recharge, "backCommand"), form);
    assertSame(billing, game.top());

    channel("0001");
    game.enterWorld("账单三");
    PurchaseScreen purchase = buy(game, 1);
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    CardLoginScreen login = game.waitFor(CardLoginScreen.class);
    TextField2 above = (TextField2) GameDriver.field(login, "cardField");
    // The password field sits 5 pixels below the card field's full height, for example a card
    // field at y 60 that is 30 high puts the password at y 95.
    assertEquals(above.getY() + above.getTotalHeight() + 5, ((TextField2) GameDriver.field(login, "passwordField")).getY());
    game.press(GameConfig.closeKeyCode); // 返回
    assertTrue(!game.canvas.getScreens().contains(login));
    assertSame(purchase, game.top());
  }

  /** Channel 1000's start menu, its 充值 item (2). */
  private static StartMenuScreen billingMenu(GameDriver game) throws Exception {
    channel("1000");
    // The restart rebuilds the start menu under channel 1000 so its billing item exists.
    game.restart();
    StartMenuScreen menu = game.startMenu();
    game.action(Canvas.DOWN);
    game.action(Canvas.DOWN);
    game.action(Canvas.FIRE);
    return menu;
  }

  /** In the world: 充值, the way to pay in row `way`, confirmed; returns the product list. */
  private static PurchaseScreen buy(GameDriver game, int way) throws Exception {
    game.systemMenu('4');
    game.waitFor(BillingScreen.class);
    // This FIRE opens the list of ways; DOWN is pressed `way` times, then one FIRE picks and one
    // confirms.
    game.action(Canvas.FIRE);
    for (int i = 0; i < way; i++) {
      game.action(Canvas.DOWN);
    }
    game.action(Canvas.FIRE);
    game.action(Canvas.FIRE);
    final PurchaseScreen purchase = game.waitFor(PurchaseScreen.class);
    // waitFor returns once the screen exists; this also waits until it is the top screen before
    // the caller presses keys on it.
    game.until("the products", new GameDriver.Condition() {
      public boolean holds() {
        return game.top() == purchase;
      }
    });
    return purchase;
  }

  /** FIRE on the focused field opens its text box; the text is typed there and confirmed. */
  private static void type(GameDriver game, TextField2 field, String text) throws Exception {
    // The field's FIRE opens its native TextBox; setting the text and firing the field's okCommand
    // copies it back as the box's OK would.
    game.pressIntoTextBox(game.canvas.getKeyCode(Canvas.FIRE));
    TextBox box = (TextBox) GameDriver.field(field, "textBox");
    box.setString(text);
    field.commandAction((Command) GameDriver.field(field, "okCommand"), box);
  }

  private static void ok(RechargeScreen screen, Form form) throws Exception {
    // Fires the screen's own OK command with the given form as the displayable.
    screen.commandAction((Command) GameDriver.field(screen, "okCommand"), form);
  }

  private static String title(SelectMenu menu) throws Exception {
    // Dialog texts live in the SelectMenu's titleMenu panel.
    return GameDriver.panelText((TextPanel) GameDriver.field(menu, "titleMenu"));
  }

  private static void closeTop(final GameDriver game) throws Exception {
    // The screen is captured before the key press, so the wait checks that this very screen left
    // the stack rather than whatever is on top later.
    final GameScreen top = game.top();
    game.press(GameConfig.closeKeyCode);
    game.until("the screen closed", new GameDriver.Condition() {
      public boolean holds() {
        return !game.canvas.getScreens().contains(top);
      }
    });
  }
}
