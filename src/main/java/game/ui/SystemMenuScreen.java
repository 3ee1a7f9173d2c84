/*
 * Shows the in-game system menu as up to three levels of KeyGrid lists: the main list, a submenu
 * of it, and the account list. The mode field records which level is live. init builds the main
 * grid and refreshes submenu labels from GameConfig, the player's PK flag and the map data blob.
 * handleInput turns taps and direction keys into grid movement and calls handleSelection, which
 * dispatches on mode and the grid's selection. Most choices send a packet, push another screen or
 * flip a setting, then remove this screen from the host's stack; the quit choice opens a
 * ConfirmItem dialog that gets input ahead of the grid.
 */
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
   /**
    * Grid currently drawn and given input. It is replaced whenever the level changes, so its
    * selection always indexes the list it was built from.
    */
   private KeyGrid activeMenu = null;
   /**
    * 1 for the main list, 2 for a submenu of mainItems, 3 for accountItems. handleSelection reads
    * the selection against the list this names, so it must change together with activeMenu.
    */
   private int mode = 0;
   /**
    * Main-list position chosen when a submenu was opened; in mode 2 it tells whether the selection
    * indexes map entries (2) or system entries (6).
    */
   private int selectedIndex = 0;
   /**
    * Ids parallel to the map entries of subMenus[2], without the trailing back entry. It stays
    * null when no map data was parsed; subMenus[2] is then empty, so mode 2 with selectedIndex 2
    * is not entered.
    */
   private int[] itemIds = null;
   /**
    * Non-null while the quit confirmation is shown; handleInput and handleSelection consult it
    * before the grid.
    */
   private ConfirmItem dialog = null;
   /**
    * Labels are numbered from 1, but handleSelection works on positions, so "1.角色" is selection 0
    * and the closing back entry is selection 7.
    */
   private String[] mainItems = new String[]{"1.角色", "2.地图", "3.商店", "4.充值", "5.结义榜", "6.任务", "7.系统", "0.返回"};
   /**
    * Only index 2 (filled from map data) and index 6 (system) open a submenu. handleSelection
    * matches system entries by position, and init rewrites the labels at 2, 5, 6, 7 and 8,
    * so the order must not change.
    */
   private String[][] subMenus = new String[][]{new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], new String[]{"我的账号", "帮助", "屏蔽玩家", "脱离卡死", "重置快捷", "锁定快捷", "附近玩家", "关闭音效", "关闭PK", "退出", "返回"}, new String[0]};
   /**
    * Shown in mode 3; selection 3 goes back to the system submenu.
    */
   private String[] accountItems = new String[]{"修改姓名", "修改密码", "注册新号", "返回"};
   private TextPanel panel = null;

   public SystemMenuScreen(Host host) {
      super(host);
      this.name = "SysMenu";
   }

   /**
    * Resets to the main list and rebuilds the dynamic labels. It is also the back action from
    * submenus, so it must stay correct when called repeatedly.
    */
   public final void init() {
      this.host.clearKeys();
      this.activeMenu = new KeyGrid(this.host, this.mainItems);
      this.mode = 1;
      byte[] data;
      // The map submenu is only rebuilt when the blob is non-empty and its count is non-zero;
      // otherwise subMenus[2] keeps its old contents, which start out empty.
      if((data = GameConfig.mapData) != null && data.length != 0) {
         // layout: count, then per entry an id, a text length and the text bytes
         int offset = 0 + 4;
         int count = ByteCodec.bytesToInt(data, 0);
         if(count != 0) {
            // One extra slot holds the back entry. For example, count 3 gives four labels: "1." to
            // "3." for the entries and "0.返回" at index 3.
            this.subMenus[2] = new String[count + 1];
            this.itemIds = new int[count];

            for(int i = 0; i < count; ++i) {
               // Each entry has an 8-byte header plus its text, so offset advances by 8 + length
               // per entry; the blob must hold count complete entries.
               this.itemIds[i] = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int length = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               this.subMenus[2][i] = "" + (i + 1) + "." + ByteCodec.readString(data, offset, length);
               offset += length;
            }

            this.subMenus[2][count] = "0.返回";
         }
      }

      // Each system label names the action that would toggle the current setting, and the same
      // pairs are rewritten when an entry is chosen.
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

      // The PK label comes from the live player state rather than GameConfig.
      if(this.host.getScreenManager().player.pkEnabled) {
         this.subMenus[6][8] = "关闭PK";
      } else {
         this.subMenus[6][8] = "开启PK";
      }

   }

   /**
    * Key events are not used; input is polled in handleInput instead.
    */
   public final void handleKey(int event) {
   }

   /**
    * The grid is drawn before the dialog so the dialog appears on top.
    */
   public final void paint(Graphics g) {
      if(this.activeMenu != null) {
         this.activeMenu.paint(g);
      }

      if(this.dialog != null) {
         this.dialog.paint(g);
      }

      super.paint(g);
   }

   /**
    * Empty lists are ignored, leaving both mode and the grid unchanged.
    */
   private void openSubMenu(int index) {
      if(this.subMenus[index].length != 0) {
         this.activeMenu = new KeyGrid(this.host, this.subMenus[index]);
         this.mode = 2;
      }
   }

   public final boolean update() {
      return false;
   }

   /**
    * Checks keys in a fixed priority. It returns true for key 14, and for keys 16 and 15 while the
    * dialog is open; every other path returns false.
    */
   public final boolean handleInput() {
      // Key 14 carries a position. With the dialog up, the click goes only to it; otherwise a hit
      // on the grid selects, and a miss closes the whole menu.
      if(this.host.isKeyDown(14)) {
         int x = this.host.getInput().x;
         int y = this.host.getInput().y;
         if(this.dialog != null) {
            if(this.dialog.handleClick(x, y)) {
               this.handleSelection();
            }
         } else if(this.activeMenu != null && this.activeMenu.selectAt(x, y)) {
            this.handleSelection();
         } else {
            this.closeMenu();
         }

         super.consume(14);
         return true;
      } else {
         // Keys 16 and 15 move the grid down and up, but are swallowed unchanged while the dialog
         // is shown.
         if(this.host.isKeyDown(16)) {
            if(this.dialog != null) {
               return true;
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveDown();
            }

            this.host.clearKeys();
         } else if(this.host.isKeyDown(15)) {
            if(this.dialog != null) {
               return true;
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveUp();
            }

            this.host.clearKeys();
         } else if(this.host.isKeyDown(17)) {
            if(this.dialog != null) {
               this.dialog.setYesSelected(true);
               super.consume(17);
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveLeft();
            }
         } else if(this.host.isKeyDown(18)) {
            if(this.dialog != null) {
               this.dialog.setYesSelected(false);
               super.consume(18);
            }

            if(this.activeMenu != null) {
               this.activeMenu.moveRight();
            }
         } else if(!this.host.isKeyDown(19) && !this.host.isKeyDown(12)) {
            if(this.host.isKeyDown(13)) {
               this.closeMenu();
            }
         } else {
            this.handleSelection();
         }

         // The grid can also report a confirmation from its own key handling. This runs after the
         // branches above on every pass that did not return.
         if(this.activeMenu != null && this.activeMenu.handleKey(this.host)) {
            this.handleSelection();
         }

         return false;
      }
   }

   /**
    * Checks the dialog first, then mode. Each branch either switches level or acts and removes
    * this screen.
    */
   private void handleSelection() {
      String message;
      if(this.dialog != null) {
         // Answering no only dismisses the dialog and leaves the system submenu in place.
         if(!this.dialog.isYesSelected()) {
            this.dialog = null;
            this.host.clearKeys();
            return;
         }

         // Confirming quit reports stats and sets the flag, then returns. The dialog is still
         // shown, this screen is still on the stack, and the final clearKeys is skipped.
         if("quit".equals(this.dialog.getTitle())) {
            this.host.getLoader().reportStats();
            GameConfig.soundLoaded = true;
            return;
         }
      }

      if(this.mode == 1) {
         this.selectedIndex = this.activeMenu.getSelection();
         // A main entry with a non-empty submenu opens it. After init, only index 6 and, when map
         // data exists, index 2 have one.
         if(this.subMenus[this.selectedIndex].length != 0) {
            if(this.selectedIndex == 2) {
               // a single shop entry plus "back" is opened directly
               if(this.subMenus[this.selectedIndex].length == 2) {
                  this.host.getLoader().send(PacketFactory.buildSelectTab(this.itemIds[0]));
                  this.host.showScene(0);
                  this.host.getScreens().remove(this);
               } else {
                  this.openSubMenu(this.selectedIndex);
               }
            } else {
               this.openSubMenu(this.selectedIndex);
            }
         } else if(this.activeMenu.getSelection() == 0) {
            PlayerPanel playerPanel = new PlayerPanel(this.host, 1);
            this.host.getScreens().push(playerPanel);
            this.host.getScreens().remove(this);
         } else if(this.activeMenu.getSelection() == 1) {
            this.host.getScreens().push(new MapScreen(this.host));
            this.host.getScreens().remove(this);
         } else if(this.activeMenu.getSelection() == 3) {
            // Channel "1000" opens the billing screen locally; other channels send a packet and
            // return to scene 0 instead.
            if(GameConfig.channelId.equals("1000")) {
               NamedRef[] refs = new NamedRef[]{new NamedRef()};
               refs[0].key = "";
               refs[0].label = "";
               refs[0].index = 100;
               BillingScreen billing = new BillingScreen(this.host, new String[]{"1.点数充值", "2.余额查询", "3.充值记录", "4.消费记录", "5.帮助", "0.返回"}, refs);
               // The billing screen takes over this screen's owner before this screen is removed.
               billing.setOwner(this.owner);
               this.host.getScreens().push(billing);
               this.host.getScreens().remove(this);
            } else {
               this.host.getLoader().send(PacketFactory.newPacket(38001));
               this.host.showScene(0);
               this.host.getScreens().remove(this);
            }
         } else if(this.activeMenu.getSelection() == 4) {
            this.host.getScreens().push(new OathShowcasePage(this.host));
            this.host.clearKeys();
            this.host.getScreens().remove(this);
         } else if(this.activeMenu.getSelection() == 5) {
            this.host.getLoader().send(PacketFactory.newPacket(25009));
            this.host.showScene(0);
            this.host.getScreens().remove(this);
         } else if(this.activeMenu.getSelection() == 7) {
            this.host.getScreens().remove(this);
         }
      } else {
         if(this.mode == 2) {
            if(this.selectedIndex == 2) {
               // last entry is "back"
               if(this.activeMenu.getSelection() == this.itemIds.length) {
                  // init rebuilds the main list and sets mode 1. For example, with three ids,
                  // selection 3 lands back on the main menu, and selections 0 to 2 send
                  // itemIds[selection].
                  this.init();
                  this.host.clearKeys();
                  return;
               }

               this.host.getLoader().send(PacketFactory.buildSelectTab(this.itemIds[this.activeMenu.getSelection()]));
               this.host.showScene(0);
               this.host.getScreens().remove(this);
            } else if(this.selectedIndex == 6) {
               // System entries are matched by position, in the order of subMenus[6].
               if(this.activeMenu.getSelection() == 0) {
                  this.activeMenu = new KeyGrid(this.host, this.accountItems);
                  this.mode = 3;
               } else if(this.activeMenu.getSelection() == 1) {
                  this.panel = new TextPanel(this.host, GameConfig.helpText, 0, 0, this.host.getWidth(), this.host.getHeight());
                  this.panel.setDimmed(true);
                  this.host.getScreens().push(this.panel);
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 2) {
                  // The assignment flips the setting and the test sees the new value, so the label
                  // becomes the action that undoes it. Unlike entries 5 and 7, this one is not
                  // written to storage.
                  if(GameConfig.autoConnect = !GameConfig.autoConnect) {
                     this.subMenus[6][2] = "屏蔽玩家";
                     message = "您将其他玩家设置为正常显示";
                  } else {
                     this.subMenus[6][2] = "显示玩家";
                     message = "您将其他玩家设置为不显示";
                  }

                  this.host.getStatusBar().addText(message, 16711935, 1);
                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 3) {
                  this.host.getLoader().send(PacketFactory.newPacket(22011));
                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 4) {
                  this.host.getLoader().send(PacketFactory.newPacket(24012));
                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 5) {
                  // Flipped the same way and saved as "true" or "false" under skillKey.
                  if(GameConfig.showTips = !GameConfig.showTips) {
                     this.subMenus[6][5] = "收起快捷";
                     this.host.getStorage().saveString(GameConfig.skillKey, "true");
                  } else {
                     this.subMenus[6][5] = "锁定快捷";
                     this.host.getStorage().saveString(GameConfig.skillKey, "false");
                  }

                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 6) {
                  // Driven by the stored string, not by battleReady. Only a stored "no" turns the
                  // feature on and writes "yes"; a missing value or anything else turns it off and
                  // writes "no". On first use, with nothing stored, the result is off and the next
                  // choice turns it on.
                  if((message = this.host.getStorage().loadString(GameConfig.searchKey)) != null && message != null && message.equals("no")) {
                     GameConfig.battleReady = true;
                     this.host.getStorage().saveString(GameConfig.searchKey, "yes");
                     this.subMenus[6][6] = "收起玩家";
                  } else {
                     GameConfig.battleReady = false;
                     this.host.getStorage().saveString(GameConfig.searchKey, "no");
                     this.subMenus[6][6] = "附近玩家";
                  }

                  // The message is picked from the value just set.
                  if(GameConfig.battleReady) {
                     message = "您将搜索其他玩家常驻屏幕";
                  } else {
                     message = "您将搜索其他玩家移出屏幕";
                  }

                  this.host.getStatusBar().addText(message, 16711935, 1);
                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 7) {
                  if(GameConfig.vibrateOn = !GameConfig.vibrateOn) {
                     this.subMenus[6][7] = "关闭音效";
                     message = "您打开了音效";
                     this.host.getStorage().saveString(GameConfig.soundKey, "true");
                  } else {
                     this.subMenus[6][7] = "打开音效";
                     message = "您关闭了音效";
                     this.host.getStorage().saveString(GameConfig.soundKey, "false");
                  }

                  this.host.getStatusBar().addText(message, 16711935, 1);
                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 8) {
                  // Sends a request for the opposite of the current PK state. The label is not
                  // changed here; init reads player.pkEnabled the next time the menu is built.
                  if(this.host.getScreenManager().player.pkEnabled) {
                     this.host.getLoader().send(PacketFactory.buildRejectRequest(0));
                  } else {
                     this.host.getLoader().send(PacketFactory.buildRejectRequest(1));
                  }

                  this.host.clearKeys();
                  this.host.getScreens().remove(this);
               } else if(this.activeMenu.getSelection() == 9) {
                  String title = "quit";
                  String question = "你确认要回到主选单吗?";
                  // handleSelection matches the title "quit" when the dialog is confirmed.
                  this.dialog = new ConfirmItem(this.host, question, this.host.getWidth(), title);
                  // Centers the dialog; for example, a 240-wide host and a 200-wide dialog give x
                  // = 20.
                  this.dialog.setPosition((this.host.getWidth() - this.dialog.getWidth()) / 2, (this.host.getHeight() - this.dialog.getHeight()) / 2);
               } else if(this.activeMenu.getSelection() == 10) {
                  // Back from the system list rebuilds the main list through init.
                  this.init();
               }
            }
         } else if(this.mode == 3) {
            if(this.activeMenu.getSelection() == 0) {
               CreateRoleScreen createRole = new CreateRoleScreen(this.host);
               this.host.getScreens().push(createRole);
               // The create-role screen is pushed before its name and the value looked up under
               // 2002 are set, and before this screen is removed.
               createRole.setNameAndSex(this.host.getScreenManager().player.caption, this.host.getScreenManager().player.lookupValue(2002));
               this.host.getScreens().remove(this);
            } else if(this.activeMenu.getSelection() == 1) {
               // The loader is stopped before the password screen takes over.
               this.host.getLoader().stop();
               ChangePasswordScreen changePassword = new ChangePasswordScreen(this.host);
               this.host.getScreens().push(changePassword);
               this.host.getScreens().remove(this);
            } else if(this.activeMenu.getSelection() == 2) {
               // Registering a new account clears the scene's sprites and objects and stops the
               // loader. It then installs the screen with setScreen rather than the
               // push-and-remove used elsewhere.
               this.host.getScreenManager().clearSprites();
               this.host.getScreenManager().objects.removeAllElements();
               this.host.getLoader().stop();
               RegisterScreen register = new RegisterScreen(this.host);
               this.host.getScreens().setScreen(register);
            } else if(this.activeMenu.getSelection() == 3) {
               // Reopens the system submenu in mode 2, with selectedIndex still 6 from when it was
               // first opened.
               this.openSubMenu(6);
            }
         }
      }

      // Reached by every branch that does not return early, including those that already removed
      // this screen.
      this.host.clearKeys();
   }

   /**
    * Removes the whole menu at once, whichever level is showing.
    */
   private void closeMenu() {
      this.host.getScreens().remove(this);
      this.host.clearKeys();
   }
}
