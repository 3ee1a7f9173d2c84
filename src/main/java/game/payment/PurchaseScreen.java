/*
 * Lists products for purchase. The user picks an entry and confirms it in a pay dialog, and the
 * purchase then takes one of three paths depending on selectedIndex and the stored credentials.
 * Index 4 either sends the purchase packet at once or hands a request to the host with this screen
 * as ResultListener, and confirmPayment later sends or cancels. Any other index opens a
 * CardLoginScreen. Touch and key input both funnel into openPayDialog, which builds the confirm
 * dialog on the first call and acts on the answer on the next. A 38002 reply shows its message in
 * a dimmed panel and removes any open card screen.
 */
package game.payment;

import core.event.ResultListener;

import app.battle.unit.NamedEntry;

import app.net.NmgReader;

import core.ui.GameScreen;
import core.ui.Host;

import game.GameConfig;
import game.packet.PacketFactory;

import game.ui.Button;
import game.ui.ConfirmItem;
import game.ui.MessageDialog;
import game.ui.ScrollList;
import game.ui.TextPanel;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//PurchaseScreen(充值画面，付费画面)
public final class PurchaseScreen extends GameScreen implements ResultListener {
  private Font font = null; //字体
  private Button infoBar; //按钮
  private ConfirmItem payDialog = null; //对话框 付款
  private ScrollList itemList; //滚动列表
  private int selectedIndex = -1; //选中的索引
  private NamedEntry[] products = null; //产品
  private String[] productNames = null; //产品名称
  /**
   * Set from the chosen product's index when the pay dialog is built and sent with the purchase;
   * it is -1 until then.
   */
  private int productCode = -1; //产品代码
  private String orderId = ""; //订单码(号码)
  private String payToken = ""; //支付令牌
  private TextPanel confirmDialog = null; //确认对话框
  private CardLoginScreen chargeDialog = null; //充值对话框
  //PurchaseScreen构造函数

  public PurchaseScreen(Host host, NamedEntry[] products, int selectedIndex) {
    super(host);
    this.products = products;
    this.selectedIndex = selectedIndex;
  }

  public final void init() {
    this.font = this.host.getFont(); //字体
    this.infoBar = new Button(this.host, 1);
    this.infoBar.setPosition(this.host.getWidth() - this.infoBar.getWidth() - UiRenderer.getPadding() - 1, this.host.getHeight() - this.infoBar.getHeight() - UiRenderer.getPadding() - 1);

    // With no products the screen removes itself and itemList stays null, so paint and input skip
    // the list.
    if (this.products == null || this.products.length == 0) {
      new MessageDialog(this.host, "网络异常，请稍候再试。");
      this.host.getScreens().remove(this);
    } else {
      this.itemList = new ScrollList(this.host, 0, 0, this.host.getWidth(), this.host.getHeight()); //滚动列表
      this.productNames = new String[this.products.length];

      for (int i = 0; i < this.products.length; i++) {
        // Only each key is listed; the entry's value later becomes the pay dialog's text and its
        // index becomes productCode.
        this.productNames[i] = this.products[i].key;
      }

      this.itemList.setItems(this.productNames);
      this.itemList.setBorderVisible(false);
      this.itemList.setBackgroundVisible(true);
    }
  }

  public final boolean handleMessage(NmgReader reader) {
    int packetId;
    String message;

    if ((packetId = reader.getType()) == 38002) {
      NmgReader Ip = reader;
      this.host.hideScene();
      // Field 1 is read and discarded; field 2 is the message shown.
      Ip.getInt(1);
      message = Ip.getString(2); //字符串Message

      this.confirmDialog = new TextPanel(this.host, message, 0, this.host.getHeight() / 4, this.host.getWidth(), this.host.getHeight() / 2);
      this.confirmDialog.setDimmed(true);
      this.host.getScreens().push(this.confirmDialog);

      // Clearing payDialog hands key handling back to the list. The card screen, if one was
      // pushed, is removed so the panel remains on top.
      this.payDialog = null;

      if (this.chargeDialog != null) {
        this.host.getScreens().remove(this.chargeDialog);
        this.chargeDialog = null;
      }

      return true;
    }
    return false;
  }

  public final void paint(Graphics graphics) {
    graphics.setFont(this.font); //设置字体

    if (this.itemList != null) {
      this.itemList.paint(graphics);
    }

    if (this.payDialog != null) {
      this.payDialog.paint(graphics);
    }

    this.infoBar.paint(graphics);
  }

  public final boolean handleInput() {
    if (this.host.isKeyDown(14)) {
      int touchX = this.host.getInput().x;
      int touchY = this.host.getInput().y;

      if (this.payDialog != null && this.payDialog.handleClick(touchX, touchY)) {
        openPayDialog();
      } else if (this.itemList != null && this.itemList.getItemCount() > 0) {
        // A tap on a row acts like the fire key. Otherwise clickUp is tried and, if it does not
        // take the tap, clickDown.
        if (this.itemList.selectAt(touchX, touchY)) {
          openPayDialog();
        } else if (!this.itemList.clickUp(touchX, touchY)) {
          this.itemList.clickDown(touchX, touchY);
        }
      }

      this.host.releaseKey(14); //松开按键
    }

    // Always returns true, whatever the key; list navigation by keys is done in handleKey.
    return true;
  }

  public final void handleKey(int keyCode) {
    int gameAction = ((Canvas) this.host.getThis()).getGameAction(keyCode); //getGameAction(取游戏行动)

    // The numbers are MIDP Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. While
    // the dialog is up, only left, right and fire act.
    if (this.payDialog != null) {
      if (gameAction == 2) { //2:左
        this.payDialog.setYesSelected(true);
        super.consume(17);
        this.host.clearKeys();
      } else if (gameAction == 5) { //5:右
        this.payDialog.setYesSelected(false);
        super.consume(18);
        this.host.clearKeys();
      } else if (gameAction == 8) { //8:开火
        openPayDialog();
        this.host.clearKeys();
      }
    } else if (this.itemList != null && this.itemList.getItemCount() > 0) {
      if (gameAction == 1) { //1:上
        this.itemList.selectPrevious();
        this.host.clearKeys();
      } else if (gameAction == 6) { //6:下
        this.itemList.selectNext();
        this.host.clearKeys();
      } else if (gameAction == 8) { //8:开火
        openPayDialog();
        this.host.clearKeys();
      }

      // Checked against the raw key code, and only when no pay dialog is open and the list has
      // items.
      if (keyCode == GameConfig.closeKeyCode) { //取消键
        this.host.getScreens().remove(this); //删除此画面窗口
        this.host.clearKeys();
      }
    }
  }

  private void openPayDialog() {
    if (this.payDialog != null) {
      // A No answer just drops the dialog and returns to the list.
      if (!this.payDialog.isYesSelected()) {
        this.payDialog = null;
        return;
      }

      //Open the payment dialog. (pay支付)
      if ("pay".equals(this.payDialog.getTitle())) {
        // Index 4 with a non-empty password and account sends the purchase directly with
        // productCode, orderId and payToken.
        if (this.selectedIndex == 4) { //4:话费
          if (GameConfig.userPassword != null && GameConfig.userPassword.length() != 0 && GameConfig.userAccount != null && GameConfig.userAccount.length() != 0) {
            this.host.getLoader().send(PacketFactory.buildMailSend(this.selectedIndex, this.productCode, this.orderId, this.payToken));
            this.host.showScene(0);
            this.payDialog = null;
          } else {
            String paymentInfo;
            // A stored value under crackKey only changes the waiting text: when it is null the
            // long-wait notice is set, otherwise the static scene shows without it.
            if ((paymentInfo = this.host.getStorage().loadString(GameConfig.crackKey)) == null) {
              this.host.showSceneStatic(0);
              this.host.setSceneText("正在进行话费充值,该过程需要较长时间,请您耐心等待");
            } else {
              this.host.showSceneStatic(0);
            }

            // Without stored credentials, the request is handed off with this screen as the result
            // listener. confirmPayment later sends it only when confirmed, and takes the wait down
            // when refused.
            this.host.getThis().request(2, this);
            this.payDialog = null;
          }
        } else {
          // Any other index hands off to CardLoginScreen. The reference is kept so a 38002 reply
          // can remove it.
          this.chargeDialog = new CardLoginScreen(this.host, this.productCode, this.selectedIndex);
          this.host.getScreens().push(this.chargeDialog);
          this.payDialog = null;
        }
        return;
      }
    }

    if (this.itemList != null) {
      // First call for a product: the list selection supplies productCode from the entry's index
      // and the dialog text from its value.
      this.productCode = this.products[this.itemList.getSelectedIndex()].index;
      int selectedIndex = this.itemList.getSelectedIndex();
      //产品[选定索引] 值
      this.payDialog = new ConfirmItem(this.host, this.products[selectedIndex].value, this.host.getWidth(), "pay");
      this.payDialog.setPosition((this.host.getWidth() - this.payDialog.getWidth()) / 2, (this.host.getHeight() - this.payDialog.getHeight()) / 2);
    }
  }

  public final boolean update() {
    this.itemList.update();
    return true;
  }

  public final void confirmPayment(boolean confirmed) {
    if (confirmed) {
      // Called through ResultListener. True sends the same packet as the path with stored
      // credentials, and false hides the waiting scene shown in openPayDialog.
      this.host.getLoader().send(PacketFactory.buildMailSend(this.selectedIndex, this.productCode, this.orderId, this.payToken));
    } else {
      this.host.hideScene();
    }
  }
}
