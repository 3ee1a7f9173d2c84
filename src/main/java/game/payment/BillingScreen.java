/*
 * Shows a billing menu. Depending on the chosen row, and on whether the product list is a single
 * type-100 entry, it opens a recharge screen, sends a request packet, or opens a product sub-menu.
 * handleInput routes touches and keys to handleSelection, which acts on whichever of the main
 * menu, sub-menu or confirm dialog is present. A confirmed product is passed up as a ScreenMessage
 * carrying its type. handleMessage turns server replies into an error menu or a recharge screen.
 */
package game.payment;

import app.battle.unit.NamedRef;

import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;

import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;

import game.GameConfig;
import game.packet.PacketFactory;

import game.ui.ConfirmItem;
import game.ui.ListMenu;
import game.ui.SelectMenu;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BillingScreen extends GameScreen {
  private Font font = null; //字体
  private String[] billingItems = null; //计费项目
  private ListMenu menuList = null; //菜单列表
  private ListMenu subMenuList = null; //子菜单列表
  private NamedRef[] billItems = null; //计费项目
  private ConfirmItem billDialog = null; //计费对话框
  /**
   * -1 means no product chosen. 100 switches main-menu rows 0 to 4 to their recharge branches.
   */
  private int selectedProductType = -1; //选中的产品类型
  //BillingScreen(计费画面、付费画面)
  public BillingScreen(Host host, String[] items, NamedRef[] refs) {
    super(host);
    this.billingItems = items;
    this.billItems = refs;

    // Type 100 is chosen only for exactly one non-null ref whose index is 100; two refs both with
    // index 100 keep -1. A null refs array throws here.
    if (refs.length == 1 && refs[0] != null && refs[0].index == 100) {
      this.selectedProductType = 100;
    }

    super.name = "Billing";
  }

  public final void init() {
    this.font = this.host.getFont(); //获取字体
    layoutMenu(); //布局菜单
  }

  //Lay out the menu. (布局菜单)
  private void layoutMenu() {
    this.menuList = new ListMenu(this.billingItems, this.font);
    // Width comes from the first item alone plus 30, so billingItems must have at least one entry
    // or this index throws.
    this.menuList.setWidth(this.font.stringWidth(this.billingItems[0]) + 30);
    this.menuList.setRowHeight(this.font.getHeight() + 4);
    // Centered on screen. On a 240x320 screen with first-item width 90, font height 16 and 6
    // items, x = (240 - 120) / 2 = 60 and y = (320 - 20 * 6) / 2 = 100.
    this.menuList.setPosition((this.host.getWidth() - (this.font.stringWidth(this.billingItems[0]) + 30)) / 2, (this.host.getHeight() - (this.font.getHeight() + 4) * this.billingItems.length) / 2);
  }

  public final void paint(Graphics graphics) {
    if (this.menuList != null) { //菜单列表
      this.menuList.paint(graphics);
    }

    if (this.subMenuList != null) { //子菜单列表
      this.subMenuList.paint(graphics);
    }

    if (this.billDialog != null) { //计费(对话框)
      this.billDialog.paint(graphics);
    }
  }

  //Handle the user selection. (句柄选择)
  private void handleSelection() {
    if (this.subMenuList != null) {
      int selectedIndex;

      // The last row is always the appended back entry; choosing it rebuilds the main menu and
      // drops the sub-menu.
      if ((selectedIndex = this.subMenuList.getSelectedIndex()) == this.subMenuList.getItemCount() - 1) {
        layoutMenu(); //布局菜单
        this.subMenuList = null;
        return;
      } else {
        // Sub-menu row i maps to billItems[i] because the rows were built in that order. The
        // chosen ref's index becomes the product type sent on confirm.
        this.selectedProductType = this.billItems[selectedIndex].index;
        this.billDialog = new ConfirmItem(this.host, this.billItems[selectedIndex].label, this.host.getWidth(), "bill");
        this.billDialog.setPosition((this.host.getWidth() - this.billDialog.getWidth()) / 2, (this.host.getHeight() - this.billDialog.getHeight()) / 2);
        this.subMenuList = null;
        this.host.clearKeys();
        return;
      }
    } else if (this.menuList != null) {
      if (this.menuList.getSelectedIndex() == 0) {
        // In type-100 mode rows 0, 2, 3 and 4 push a RechargeScreen with modes 0, 1, 2 and 6,
        // leaving this screen beneath it.
        if (this.selectedProductType == 100) {
          RechargeScreen Charge = new RechargeScreen(this.host, 0);
          this.host.getScreens().push(Charge);
        } else {
          NamedRef[] billItems = this.billItems;
          if (billItems != null && billItems.length != 0) {
            // One extra slot holds the back entry. Each row is the 1-based number then the key, so
            // i = 0 with key "X" gives "1X".
            String menuItems[] = new String[billItems.length + 1];
            for (int i = 0; i < billItems.length; i++) {
              menuItems[i] = new StringBuffer().append(i + 1).append(billItems[i].key).toString();
            }
            menuItems[billItems.length] = "0.返回";
            this.subMenuList = new ListMenu(menuItems, this.font);
            this.subMenuList.setWidth(this.font.stringWidth(menuItems[0]) + 30);
            this.subMenuList.setRowHeight(this.font.getHeight() + 4);
            this.subMenuList.setPosition((this.host.getWidth() - (this.font.stringWidth(menuItems[0]) + 30)) / 2,
                    (this.host.getHeight() - (this.font.getHeight() + 4) * menuItems.length) / 2);
          }
          // menuList is cleared whether or not a sub-menu was built.
          this.menuList = null;
        }
      } else if (this.menuList.getSelectedIndex() == 1) {
        if (this.selectedProductType == 100) {
          SocketClient Loader = this.host.getLoader();

          NmgWriter Out;
          (Out = PacketFactory.newPacket(41002)).putString(1007, GameConfig.userAccount);
          Out.putString(1008, GameConfig.userPassword);
          Out.putString(1009, GameConfig.channelId);
          Loader.send(Out);

          this.host.showScene(0);
        } else {
          // Outside type-100 mode, rows 1 to 3 send a bare packet 38007, 38004 or 38005, show the
          // waiting scene and close this screen.
          this.host.getLoader().send(PacketFactory.newPacket(38007));
          this.host.showScene(0);
          closeScreen();
        }
      } else if (this.menuList.getSelectedIndex() == 2) {
        if (this.selectedProductType == 100) {
          RechargeScreen Charge = new RechargeScreen(this.host, 1);
          this.host.getScreens().push(Charge);
        } else {
          this.host.getLoader().send(PacketFactory.newPacket(38004));
          this.host.showScene(0);
          closeScreen();
        }
      } else if (this.menuList.getSelectedIndex() == 3) {
        if (this.selectedProductType == 100) {
          RechargeScreen Charge = new RechargeScreen(this.host, 2);
          this.host.getScreens().push(Charge);
        } else {
          this.host.getLoader().send(PacketFactory.newPacket(38005));
          this.host.showScene(0);
          closeScreen();
        }
      } else if (this.menuList.getSelectedIndex() == 4) {
        if (this.selectedProductType == 100) {
          RechargeScreen Charge = new RechargeScreen(this.host, 6);
          this.host.getScreens().push(Charge);
        }
      } else if (this.menuList.getSelectedIndex() == 5) {
        closeScreen();
      }
    }

    // A dialog is reached here only once both lists are gone, since the sub-menu branch returns
    // right after creating it. No closes the whole screen; Yes on the bill dialog sends the
    // product type as the message's only argument.
    if (this.billDialog != null) {
      if (!this.billDialog.isYesSelected()) {
        closeScreen();
      } else {
        if ("bill".equals(this.billDialog.getTitle())) {
          ScreenMessage message = new ScreenMessage(this.tag, this.name);
          message.args = new Integer[]{new Integer(this.selectedProductType)};
          send(message);
          closeScreen();
        }
      }
    }
  }

  private void closeScreen() {
    // Keys are cleared along with the removal, so the closing press does not carry over to the
    // screen beneath.
    this.host.getScreens().remove(this);
    this.host.clearKeys();
  }

  public final boolean handleInput() {
    // Key 14 is handled as a touch: the point goes to the main menu, then the sub-menu, then the
    // dialog, and a touch none of them takes closes the screen.
    if (this.host.isKeyDown(14)) {
      int touchX = this.host.getInput().x;
      int touchY = this.host.getInput().y;

      if (this.menuList != null && this.menuList.handleTouch(touchX, touchY)) {
        handleSelection();
      } else if (this.subMenuList != null && this.subMenuList.handleTouch(touchX, touchY)) {
        handleSelection();
      } else if (this.billDialog != null && this.billDialog.handleClick(touchX, touchY)) {
        handleSelection();
      } else {
        closeScreen();
      }

      super.consume(14);
      return true;
    } else if (this.menuList != null && this.menuList.handleInput(this.host)) {
      handleSelection();
      this.host.clearKeys();
      return true;
    } else if (this.subMenuList != null && this.subMenuList.handleInput(this.host)) {
      handleSelection();
      this.host.clearKeys();
      return true;
    } else if (this.host.isKeyDown(15)) {
      if (this.menuList != null) {
        this.menuList.selectPrevious();
      }

      if (this.subMenuList != null) {
        this.subMenuList.selectPrevious();
      }

      this.host.clearKeys();
      return true;
    } else if (this.host.isKeyDown(16)) {
      if (this.menuList != null) {
        this.menuList.selectNext();
      }

      if (this.subMenuList != null) {
        this.subMenuList.selectNext();
      }

      this.host.clearKeys();
      return true;
    } else if (this.host.isKeyDown(18)) {
      if (this.billDialog != null) {
        this.billDialog.setYesSelected(false);
      }

      this.host.clearKeys();
      return true;
    } else if (this.host.isKeyDown(17)) {
      if (this.billDialog != null) { //计费框
        this.billDialog.setYesSelected(true);
      }

      this.host.clearKeys();
      return true;
    } else if (!this.host.isKeyDown(19) && !this.host.isKeyDown(12)) {
      if (this.host.isKeyDown(13)) {
        closeScreen();
        return true;
      } else {
        return false;
      }
    } else {
      handleSelection();
      this.host.clearKeys();
      return true;
    }
  }

  public final boolean handleMessage(NmgReader reader) {
    int packetId = reader.getType();

    try {
      // The waiting scene is hidden for every packet, including ones this screen then declines by
      // returning false.
      this.host.hideScene();

      switch (packetId) {
        case 42003:
        case 42002:
        case 42005:
          openBillingError(reader);
          return true;

        case 42001:
          NmgReader Ip = reader;
          int Readheaders;

          // Field 10125 equal to 0 opens the recharge screen with field 10110 parsed as an int and
          // field 2 passed along. A non-numeric 10110 throws, and the catch turns that into a
          // false return. Any nonzero value shows the error menu.
          if ((Readheaders = Ip.getInt(10125)) == 0) {
            String Result = Ip.getString(10110);
            String Url = Ip.getString(2);
            RechargeScreen Charge = new RechargeScreen(this.host, Url, Integer.parseInt(Result), 1);
            this.host.getScreens().push(Charge);
            return true;
          } else {
            openBillingError(Ip);
            return true;
          }

        default:
          return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private boolean openBillingError(NmgReader reader) {
    String errorMsg = reader.getString(2);
    // Field 2 becomes the title of a SelectMenu tagged 25005 and owned by this screen's owner. The
    // method always returns true.
    SelectMenu selectMenu = new SelectMenu(this.host, 1, 0);
    selectMenu.setTitle(errorMsg);
    selectMenu.setOwner(this.owner);
    selectMenu.tag = 25005;
    this.host.getScreens().push(selectMenu);
    return true;
  }
}
