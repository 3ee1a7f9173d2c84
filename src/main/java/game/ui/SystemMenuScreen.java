package game.ui;

import app.battle.unit.NamedRef;
import app.codec.ByteCodec;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.account.ChangePasswordScreen;
import game.account.CreateRoleScreen;
import game.account.RegisterScreen;
import game.craft.OathShowcasePage;
import game.craft.PlayerPanel;
import game.map.MapScreen;
import game.packet.PacketFactory;
import game.payment.BillingScreen;
import javax.microedition.lcdui.Graphics;

public final class SystemMenuScreen extends GameScreen {
   private KeyGrid activeMenu = null;
   /**
    * 1 is the main menu, 2 is the submenu picked by selectedIndex, and 3 is the account menu.
    */
   private int mode = 0;
   private int selectedIndex = 0;
   private int[] itemIds = null;
   private ConfirmItem dialog = null;
   private String[] mainItems = new String[]{"1.角色", "2.地图", "3.商店", "4.充值", "5.结义榜", "6.任务", "7.系统", "0.返回"};
   /**
    * Only index 2 (filled from map data) and index 6 (system) open a submenu. handleSelection
    * matches system entries by position, and buildMenus rewrites the labels at 2, 5, 6, 7 and 8,
    * so the order must not change.
    */
   private String[][] subMenus = new String[][]{new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[]{"我的账号", "帮助", "屏蔽玩家", "脱离卡死", "重置快捷", "锁定快捷", "附近玩家", "关闭音效", "关闭PK", "退出", "返回"}, new String[0]};
   private String[] accountItems = new String[]{"修改姓名", "修改密码", "注册新号", "返回"};
   private MessageBox panel = null;

   public SystemMenuScreen(Host host) {
      super(host);
      this.name = "SysMenu";
   }

   /**
    * Resets to the main menu (mode 1) and re-derives every toggle label from the current state.
    * This is also how "back" returns from a submenu.
    */
   public final void buildMenus() {
      this.device.resetInput();
      this.activeMenu = new KeyGrid(this.device, this.mainItems);
      this.mode = 1;
      byte[] data;
      if((data = GameConfig.mapData) != null && data.length != 0) {
         // layout: count, then per entry an id, a text length and the text bytes
         int offset = 0 + 4;
         // Each entry takes 8 + length bytes. For example, count=2 gives subMenus[2] 3 labels
         // ("1.x", "2.y", "0.返回") and itemIds 2 ids, with item i matching label i. With count 0,
         // subMenus[2] keeps its previous contents.
         int count = ByteCodec.readInt(data, 0);
         if(count != 0) {
            this.subMenus[2] = new String[count + 1];
            this.itemIds = new int[count];

            for(int i = 0; i < count; ++i) {
               this.itemIds[i] = ByteCodec.readInt(data, offset);
               offset += 4;
               int length = ByteCodec.readInt(data, offset);
               offset += 4;
               this.subMenus[2][i] = "" + (i + 1) + "." + ByteCodec.readString(data, offset, length);
               offset += length;
            }

            this.subMenus[2][count] = "0.返回";
         }
      }

      if(GameConfig.autoConnect) {
         this.subMenus[6][2] = "屏蔽玩家";
      } else {
         this.subMenus[6][2] = "显示玩家";
      }

      if(GameConfig.showTips) {
         this.subMenus[6][5] = "收起快捷";
      } else {
         this.subMenus[6][5] = "锁定快捷";
      }

      if(GameConfig.battleReady) {
         this.subMenus[6][6] = "收起玩家";
      } else {
         this.subMenus[6][6] = "附近玩家";
      }

      if(GameConfig.vibrateOn) {
         this.subMenus[6][7] = "关闭音效";
      } else {
         this.subMenus[6][7] = "打开音效";
      }

      if(this.device.getScene().player.pkEnabled) {
         this.subMenus[6][8] = "关闭PK";
      } else {
         this.subMenus[6][8] = "开启PK";
      }

   }

   public final void onEvent(int event) {
   }

   public final void paint(Graphics g) {
      if(this.activeMenu != null) {
         this.activeMenu.paint(g);
      }

      if(this.dialog != null) {
         this.dialog.paint(g);
      }

      super.paint(g);
   }

   private void openSubMenu(int index) {
      if(this.subMenus[index].length != 0) {
         this.activeMenu = new KeyGrid(this.device, this.subMenus[index]);
         this.mode = 2;
      }
   }

   /**
    * This screen hides what lies beneath it.
    */
   public final boolean allowsBackground() {
      return false;
   }

   public final boolean handleInput() {
      // Pointer press: an open dialog takes the tap first, and a tap that hits no menu entry
      // closes the screen.
      if(this.device.isKeyPressed(14)) {
         int x = this.device.getPointer().x;
         int y = this.device.getPointer().y;
         if(this.dialog != null) {
            if(this.dialog.handleClick(x, y)) {
               this.handleSelection();
            }
         } else if(this.activeMenu != null && this.activeMenu.selectAt(x, y)) {
            this.handleSelection();
         } else {
            this.closeMenu();
         }

         super.consumeKey(14);
         return true;
      } else {
         if(this.device.isKeyPressed(16)) {
            // While the confirm dialog is open, up and down are swallowed so the menu behind it
            // does not move.
            if(this.dialog != null) {
               return true;
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveDown();
            }

            this.device.clearKeys();
         } else if(this.device.isKeyPressed(15)) {
            if(this.dialog != null) {
               return true;
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveUp();
            }

            this.device.clearKeys();
         } else if(this.device.isKeyPressed(17)) {
            // Left and right choose yes or no in the dialog. The menu behind it also moves,
            // because both checks run.
            if(this.dialog != null) {
               this.dialog.setYesSelected(true);
               super.consumeKey(17);
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveLeft();
            }
         } else if(this.device.isKeyPressed(18)) {
            if(this.dialog != null) {
               this.dialog.setYesSelected(false);
               super.consumeKey(18);
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveRight();
            }
         } else if(!this.device.isKeyPressed(19) && !this.device.isKeyPressed(12)) {
            if(this.device.isKeyPressed(13)) {
               this.closeMenu();
            }
         } else {
            this.handleSelection();
         }

         if(this.activeMenu != null && this.activeMenu.handleKey(this.device)) {
            this.handleSelection();
         }

         return false;
      }
   }

   private void handleSelection() {
      String message;
      // A dialog answered "no" is dismissed without acting on the menu. A "yes" falls through to
      // the menu handling unless its title is "quit".
      if(this.dialog != null) {
         if(!this.dialog.isYesSelected()) {
            this.dialog = null;
            this.device.clearKeys();
            return;
         }

         // "quit" is the tag given to the dialog created for system entry 9.
         if("quit".equals(this.dialog.getTitle())) {
            this.device.getSession().quit();
            GameConfig.soundLoaded = true;
            return;
         }
      }

      if(this.mode == 1) {
         this.selectedIndex = this.activeMenu.getSelection();
         if(this.subMenus[this.selectedIndex].length != 0) {
            if(this.selectedIndex == 2) {
               // a single shop entry plus "back" is opened directly
               if(this.subMenus[this.selectedIndex].length == 2) {
                  this.device.getSession().send(PacketFactory.buildSelectTab(this.itemIds[0]));
                  this.device.setState(0);
                  this.device.getScreens().remove((Object)this);
               } else {
                  this.openSubMenu(this.selectedIndex);
               }
            } else {
               this.openSubMenu(this.selectedIndex);
            }
         } else if(this.activeMenu.getSelection() == 0) {
            PlayerPanel playerPanel = new PlayerPanel(this.device, 1);
            this.device.getScreens().push(playerPanel);
            this.device.getScreens().remove((Object)this);
         } else if(this.activeMenu.getSelection() == 1) {
            this.device.getScreens().push(new MapScreen(this.device));
            this.device.getScreens().remove((Object)this);
         } else if(this.activeMenu.getSelection() == 3) {
            // Channel "1000" opens a local billing screen; every other channel asks the server
            // with packet 38001.
            if(GameConfig.channelId.equals("1000")) {
               NamedRef[] refs = new NamedRef[]{new NamedRef()};
               refs[0].name = "";
               refs[0].label = "";
               refs[0].value = 100;
               BillingScreen billing = new BillingScreen(this.device, new String[]{"1.点数充值", "2.余额查询", "3.充值记录", "4.消费记录", "5.帮助", "0.返回"}, refs);
               billing.setPacket(this.packet);
               this.device.getScreens().push(billing);
               this.device.getScreens().remove((Object)this);
            } else {
               this.device.getSession().send(PacketFactory.newPacket(38001));
               this.device.setState(0);
               this.device.getScreens().remove((Object)this);
            }
         } else if(this.activeMenu.getSelection() == 4) {
            this.device.getScreens().push(new OathShowcasePage(this.device));
            this.device.clearKeys();
            this.device.getScreens().remove((Object)this);
         } else if(this.activeMenu.getSelection() == 5) {
            this.device.getSession().send(PacketFactory.newPacket(25009));
            this.device.setState(0);
            this.device.getScreens().remove((Object)this);
         } else if(this.activeMenu.getSelection() == 7) {
            this.device.getScreens().remove((Object)this);
         }
      } else {
         if(this.mode == 2) {
            if(this.selectedIndex == 2) {
               // last entry is "back"
               if(this.activeMenu.getSelection() == this.itemIds.length) {
                  this.buildMenus();
                  this.device.clearKeys();
                  return;
               }

               this.device.getSession().send(PacketFactory.buildSelectTab(this.itemIds[this.activeMenu.getSelection()]));
               this.device.setState(0);
               this.device.getScreens().remove((Object)this);
            } else if(this.selectedIndex == 6) {
               if(this.activeMenu.getSelection() == 0) {
                  this.activeMenu = new KeyGrid(this.device, this.accountItems);
                  this.mode = 3;
               } else if(this.activeMenu.getSelection() == 1) {
                  this.panel = new MessageBox(this.device, GameConfig.helpText, 0, 0, this.device.getWidth(), this.device.getHeight());
                  this.panel.setScrollable(true);
                  this.device.getScreens().push(this.panel);
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 2) {
                  // The assignment flips the flag and tests its new value. The label then shows
                  // the action the next press would take.
                  if(GameConfig.autoConnect = !GameConfig.autoConnect) {
                     this.subMenus[6][2] = "屏蔽玩家";
                     message = "您将其他玩家设置为正常显示";
                  } else {
                     this.subMenus[6][2] = "显示玩家";
                     message = "您将其他玩家设置为不显示";
                  }

                  this.device.getNotices().show(message, 16711935, 1);
                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 3) {
                  this.device.getSession().send(PacketFactory.newPacket(22011));
                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 4) {
                  this.device.getSession().send(PacketFactory.newPacket(24012));
                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 5) {
                  if(GameConfig.showTips = !GameConfig.showTips) {
                     this.subMenus[6][5] = "收起快捷";
                     this.device.getSettings().put(GameConfig.skillKey, "true");
                  } else {
                     this.subMenus[6][5] = "锁定快捷";
                     this.device.getSettings().put(GameConfig.skillKey, "false");
                  }

                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 6) {
                  // The stored search setting drives this toggle, not GameConfig.battleReady: only
                  // a stored "no" turns the nearby-player view on, and any other value, including
                  // no value, turns it off.
                  if((message = this.device.getSettings().get(GameConfig.searchKey)) != null && message != null && message.equals("no")) {
                     GameConfig.battleReady = true;
                     this.device.getSettings().put(GameConfig.searchKey, "yes");
                     this.subMenus[6][6] = "收起玩家";
                  } else {
                     GameConfig.battleReady = false;
                     this.device.getSettings().put(GameConfig.searchKey, "no");
                     this.subMenus[6][6] = "附近玩家";
                  }

                  if(GameConfig.battleReady) {
                     message = "您将搜索其他玩家常驻屏幕";
                  } else {
                     message = "您将搜索其他玩家移出屏幕";
                  }

                  this.device.getNotices().show(message, 16711935, 1);
                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 7) {
                  if(GameConfig.vibrateOn = !GameConfig.vibrateOn) {
                     this.subMenus[6][7] = "关闭音效";
                     message = "您打开了音效";
                     this.device.getSettings().put(GameConfig.soundKey, "true");
                  } else {
                     this.subMenus[6][7] = "打开音效";
                     message = "您关闭了音效";
                     this.device.getSettings().put(GameConfig.soundKey, "false");
                  }

                  this.device.getNotices().show(message, 16711935, 1);
                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 8) {
                  // Sends a request for the opposite of the current PK state. The label is not
                  // changed here; buildMenus reads pkEnabled the next time the menu is built.
                  if(this.device.getScene().player.pkEnabled) {
                     this.device.getSession().send(PacketFactory.buildRejectRequest(0));
                  } else {
                     this.device.getSession().send(PacketFactory.buildRejectRequest(1));
                  }

                  this.device.clearKeys();
                  this.device.getScreens().remove((Object)this);
               } else if(this.activeMenu.getSelection() == 9) {
                  String title = "quit";
                  String question = "你确认要回到主选单吗?";
                  this.dialog = new ConfirmItem(this.device, question, this.device.getWidth(), title);
                  // Centres the dialog on screen; it must be sized before its width and height are
                  // read.
                  this.dialog.setPosition((this.device.getWidth() - this.dialog.getWidth()) / 2, (this.device.getHeight() - this.dialog.getHeight()) / 2);
               } else if(this.activeMenu.getSelection() == 10) {
                  this.buildMenus();
               }
            }
         } else if(this.mode == 3) {
            if(this.activeMenu.getSelection() == 0) {
               CreateRoleScreen createRole = new CreateRoleScreen(this.device);
               this.device.getScreens().push(createRole);
               createRole.setNameAndSex(this.device.getScene().player.roleName, this.device.getScene().player.getAttribute(2002));
               this.device.getScreens().remove((Object)this);
            } else if(this.activeMenu.getSelection() == 1) {
               // The session is dropped before the password change screen opens.
               this.device.getSession().disconnect();
               ChangePasswordScreen changePassword = new ChangePasswordScreen(this.device);
               this.device.getScreens().push(changePassword);
               this.device.getScreens().remove((Object)this);
            } else if(this.activeMenu.getSelection() == 2) {
               // Registering a new account clears the scene and replaces the whole screen stack,
               // not just this screen.
               this.device.getScene().clear();
               this.device.getScene().objects.removeAllElements();
               this.device.getSession().disconnect();
               RegisterScreen register = new RegisterScreen(this.device);
               this.device.getScreens().setRoot(register);
            } else if(this.activeMenu.getSelection() == 3) {
               // Returns to the system submenu. selectedIndex is still 6 from when the account
               // menu was opened.
               this.openSubMenu(6);
            }
         }
      }

      // Drops the key that triggered the selection so it is not handled again on the next frame.
      this.device.clearKeys();
   }

   private void closeMenu() {
      this.device.getScreens().remove((Object)this);
      this.device.clearKeys();
   }
}
