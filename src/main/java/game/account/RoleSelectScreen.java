/*
 * Shows two character slots, lets the player enter, create or delete a character, and reacts to
 * the server replies those actions produce. bindRoles attaches parsed Unit objects to the slots,
 * and paint draws either a create prompt or the character's name, sex and level in each slot.
 * handleInput routes input in a fixed priority: an open confirm dialog, then the popup menu, then
 * the slots and buttons. selectSlot either pushes CreateRoleScreen or calls enterRole, and
 * showRoleMenu opens the popup or, when it is already open, the delete confirmation.
 * sendDeleteRole and enterRole send packets whose 21004 and 22005 replies come back through
 * handleMessage, which reads the selectedRole set before sending.
 */
package game.account;

import app.battle.unit.Unit;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.packet.decode.PacketHandler;
import app.packet.decode.RoleHandler;
import core.ui.Host;
import core.ui.GameScreen;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.ConfirmItem;
import game.ui.ListMenu;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RoleSelectScreen extends GameScreen {
  private Font font = null;
  /**
   * Passed on to every RoleSelectScreen and CreateRoleScreen this screen creates.
   */
  private int versionCode;
  private TextField2 slotOne; // 角色1
  private TextField2 slotTwo; // 角色2
  private game.ui.Button menuButton;
  private game.ui.Button backButton;
  private ConfirmItem confirmDialog; // 确认
  private Unit selectedRole; // 当前操作角色
  private Unit roleOne;
  private Unit roleTwo;
  /**
   * Null means no menu is shown; handleInput and showRoleMenu use that nullness as the menu's open
   * or closed state.
   */
  private ListMenu popupMenu = null;
  /**
   * Created on the first successful 22005 reply and reused if another arrives.
   */
  private RoleHandler loader;

  public RoleSelectScreen(Host base, int versionCode) {
    super(base);
    this.versionCode = versionCode;
  }

  /**
   * Builds the slots and buttons, so it must run before paint or handleInput touch them.
   */
  public void init() {
    font = host.getFont();
    slotOne = new TextField2(null, host.getWidth() - 30, null);
    slotTwo = new TextField2(null, host.getWidth() - 30, null);
    // Fits three text rows of font height plus 2 px spacing, plus 4 px; a 16 px font gives 18 * 3
    // + 4 = 58.
    slotOne.setHeight((font.getHeight() + 2) * 3 + 4);
    slotTwo.setHeight((font.getHeight() + 2) * 3 + 4);
    slotOne.setPosition(15, 40);
    // Slot one starts at y = 40, so T + 50 puts slot two 10 px below slot one's bottom edge at 40
    // + T.
    slotTwo.setPosition(15, slotOne.getTotalHeight() + 50);
    // Slot one starts focused, so selectSlot and the key paths always have a default slot.
    slotOne.setFocused(true);

    menuButton = new game.ui.Button(host, 6);
    backButton = new game.ui.Button(host, 1);
    // The two buttons are pinned to the bottom-left and bottom-right corners, inset by the
    // renderer padding plus 1 px.
    menuButton.setPosition(4,
        host.getHeight() - menuButton.getHeight()
            - game.ui.UiRenderer.getPadding() - 1);
    backButton.setPosition(host.getWidth() - backButton.getWidth()
        - game.ui.UiRenderer.getPadding() - 1, host.getHeight()
        - backButton.getHeight() - game.ui.UiRenderer.getPadding()
        - 1);
  }

  /**
   * Either argument may be null for an empty slot; each non-null unit gets this host, frame 0 and
   * a walkDirection() call before it is painted.
   */
  public void bindRoles(Unit role1, Unit role2) {
    this.roleOne = role1;
    this.roleTwo = role2;
    if (roleOne != null) {
      roleOne.host = this.host;
      roleOne.frameIndex = 0;
      roleOne.walkDirection();
    }
    if (roleTwo != null) {
      roleTwo.host = this.host;
      roleTwo.frameIndex = 0;
      roleTwo.walkDirection();
    }
  }

  /**
   * Draws the panel, title, slots and buttons first, then the confirm dialog and popup last so
   * they sit on top.
   */
  public void paint(Graphics g) {
    g.setFont(font);
    UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
    g.setColor(164, 139, 101);
    g.drawString("请选择角色", 15, 8, 0);
    slotOne.paint(g);
    if (roleOne == null) {
      g.setColor(0xffffff);
      g.drawString("创建角色", (host.getWidth() - font
          .stringWidth("创建角色")) / 2, slotOne.getY()
          + (slotOne.getTotalHeight() - font.getHeight()) / 2,
          0);
    } else {
      // The figure is drawn 25 px in and 50 px down within the slot; the text column starts 50 px
      // in.
      roleOne.paintLayers(g, slotOne.getX() + 25, slotOne.getY() + 50);
      g.setColor(0xffffff);
      int yoff = slotOne.getY() + 2;
      g.drawString("名称：" + roleOne.caption, slotOne.getX() + 50, yoff, 0);
      yoff += font.getHeight() + 2;
      // Field 2002 equal to 1 shows 男; any other value shows 女.
      g.drawString("性别："
          + (roleOne.lookupValue(2002) == 1 ? "男" : "女"),
          slotOne.getX() + 50, yoff, 0);
      yoff += font.getHeight() + 2;
      g.drawString("等级：" + roleOne.level, slotOne.getX() + 50, yoff, 0);
    }
    slotTwo.paint(g);
    if (roleTwo == null) {
      g.setColor(0xffffff);
      g.drawString("创建角色", (host.getWidth() - font
          .stringWidth("创建角色")) / 2, slotTwo.getY()
          + (slotTwo.getTotalHeight() - font.getHeight()) / 2,
          0);
    } else {
      roleTwo.paintLayers(g, slotTwo.getX() + 25, slotTwo.getY() + 50);
      g.setColor(0xffffff);
      int yoff = slotTwo.getY() + 2;
      g.drawString("名称：" + roleTwo.caption, slotTwo.getX() + 50, yoff, 0);
      yoff += font.getHeight() + 2;
      g.drawString("性别："
          + (roleTwo.lookupValue(2002) == 1 ? "男" : "女"),
          slotTwo.getX() + 50, yoff, 0);
      yoff += font.getHeight() + 2;
      g.drawString("等级：" + roleTwo.level, slotTwo.getX() + 50, yoff, 0);
    }
    menuButton.paint(g);
    backButton.paint(g);
    if (confirmDialog != null) {
      confirmDialog.paint(g);
    }
    if (popupMenu != null) {
      popupMenu.paint(g);
    }
  }

  /**
   * Any exception while reading the packet prints its trace, shows a data-error dialog and returns
   * false.
   */
  public boolean handleMessage(NmgReader p) {
    try {
      switch (p.getType()) {
      // 21004 is the same type sendDeleteRole sends; on result 0 a fresh screen built from field
      // 10003 replaces this one through setScreen, so slots and focus start over.
      case 21004:
        int resultCode = p.getInt(1);
        String message = p.getString(2);
        if (resultCode == 0) {
          byte[] chars = p
              .getBytes(10003);
          RoleSelectScreen screen = null;
          if (chars != null) {
            Unit[] roles = host.getMediaManager().parseCharacters(
                chars);
            screen = new RoleSelectScreen(host, versionCode);
            // Only the first two parsed roles are used; a single role goes into slot one, and none
            // leaves both slots empty.
            if (roles.length > 1) {
              screen.bindRoles(roles[0], roles[1]);
            } else if (roles.length > 0) {
              screen.bindRoles(roles[0], null);
            }
          } else {
            screen = new RoleSelectScreen(host, versionCode);
          }
          host.getScreens().setScreen(screen);
          host.hideScene();
          return false;
        } else {
          // A nonzero result shows the server's message and keeps this screen, clearing pending
          // keys.
          new MessageDialog(host, message);
          host.hideScene();
          host.clearKeys();
          return true;
        }
      // 22005 follows enterRole's packet; on success it stores map, notice and text data in
      // GameConfig statics and passes the player and map byte blocks to the media manager before
      // entering the map.
      case 22005:
        int status2 = p.getInt(1);
        p.getString(2);
        if (status2 == 0) {
          byte[] player = p.getBytes(2029);
          int mapId = p.getInt(2061);
          GameConfig.mapData = p
              .getBytes(6003);
          byte[] maps = p.getBytes(3400);
          byte[] info = p
              .getBytes(3410);
          byte[] first = p
              .getBytes(2028);
          byte[] second = p
              .getBytes(3013);
          int[] worldIds = p
              .getIntArray(14000);
          GameConfig.notices = p
              .getStringArray(14001);
          GameConfig.textArray = p
              .getStringArray(14002);
          byte[] config = p
              .getBytes(14003);
          // The muted channel list is only replaced when the reply carries one; otherwise the
          // earlier value stays.
          if (worldIds != null) {
            GameConfig.mutedChannels = worldIds;
          }
          if (GameConfig.mutedChannels != null) {
            for (int i = 0; i < GameConfig.mutedChannels.length; i += 1) {
            }
          }
          if (config != null) {
            host.getMediaManager();
            PacketHandler.applyConfig(config);
          }
          host.getMediaManager().applyPlayerData(
              player, mapId, maps,
              info, first, second);
          if (loader == null) {
            loader = new RoleHandler(host);
          }
          // The loader is pushed before this screen is removed, so the screen stack does not lose
          // its top screen in between.
          host.getScreens().push(loader);
          // Needs selectedRole, which enterRole sets before it sends the packet that leads to this
          // reply.
          loader.enterMap(selectedRole.frame);
          host.getScreens().remove(this);
          return true;
        } else {
          // A nonzero status only hides the loading scene and leaves this screen active.
          host.hideScene();
          return false;
        }
      default:
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      new MessageDialog(host, "数据异常!",
          1);
      return false;
    }
  }

  public boolean update() {

    if (roleTwo != null) {
      roleTwo.dispose();
    }
    if (roleOne != null) {
      roleOne.dispose();
    }
    return false;
  }

  public boolean handleInput() {
    // Priority while key 14 is down: confirm dialog first (it takes every tap while shown), then
    // the popup menu, then the slots and buttons.
    if (host.isKeyDown(14)) {
      int tx = host.getInput().x;
      int ty = host.getInput().y;
      if (confirmDialog != null) {
        if (confirmDialog.handleClick(tx, ty)) {
          // sendDeleteRole clears confirmDialog whatever the choice, so the next tap reaches the
          // menu or slots again.
          sendDeleteRole();
        }
      } else if (popupMenu != null) {
        if (popupMenu.handleTouch(tx, ty)) {
          if (popupMenu.getSelectedIndex() == 0) {
            // 进入游戏
            selectSlot();
            popupMenu = null;
          } else if (popupMenu.getSelectedIndex() == 1) {
            // The menu is still non-null at this call, so showRoleMenu opens the delete
            // confirmation instead of a new menu; the menu is then cleared.
            showRoleMenu();
            popupMenu = null;
          } else if (popupMenu.getSelectedIndex() == 2) {
            // 取消
            popupMenu = null;
          }
        } else {
          // 空白处等价取消
          popupMenu = null;
        }
      } else {
        // Tapping a slot both focuses it and acts on it at once, unlike the keys, which only move
        // focus.
        if (slotOne.hitTest(tx, ty)) {
          slotOne.setFocused(true);
          slotTwo.setFocused(false);
          selectSlot();
        } else if (slotTwo.hitTest(tx, ty)) {
          slotOne.setFocused(false);
          slotTwo.setFocused(true);
          selectSlot();
        } else {
          if (menuButton.contains(tx, ty)) {
            showRoleMenu();
          } else if (backButton.contains(tx, ty)) {
            backToStartMenu();
          }
        }
      }
      // Releasing the key keeps the same tap from being handled again next frame.
      host.releaseKey(14);
      return true;
    }
    if (confirmDialog != null) // 如果正在显示确认对话框
    {
      // Keys 17 and 18 move the yes/no choice and 19 submits it; all keys are then cleared and
      // true returned so nothing below runs.
      if (host.isKeyDown(17)) {
        this.confirmDialog.setYesSelected(true);
      } else if (host.isKeyDown(18)) {
        this.confirmDialog.setYesSelected(false);
      } else if (host.isKeyDown(19)) {
        sendDeleteRole();
      }
      host.clearKeys();
      return true;
    }
    if (popupMenu != null)
    // 显示弹出窗口
    {
      // Keys 15 and 16 move the selection, and 19 acts on it with the same index mapping the tap
      // path uses.
      if (host.isKeyDown(15)) {
        popupMenu.selectPrevious();
      } else if (host.isKeyDown(16)) {
        popupMenu.selectNext();
      } else if (host.isKeyDown(19)) {
        if (popupMenu.getSelectedIndex() == 0) {
          // 进入游戏
          selectSlot();
          popupMenu = null;
        } else if (popupMenu.getSelectedIndex() == 1) {
          showRoleMenu();
          popupMenu = null;
        } else if (popupMenu.getSelectedIndex() == 2) {
          // 取消
          popupMenu = null;
        }
      }
      host.clearKeys();
      return true;
    }
    // With no overlay, 12 opens the menu, 13 leaves, 15 and 16 move focus between the slots, and
    // 19 acts on the focused slot.
    if (host.isKeyDown(12)) {
      showRoleMenu();
    } else if (host.isKeyDown(13)) {
      // 返回
      backToStartMenu();
    } else if (host.isKeyDown(15)) {
      slotOne.setFocused(true);
      slotTwo.setFocused(false);
    } else if (host.isKeyDown(16)) {
      slotOne.setFocused(false);
      slotTwo.setFocused(true);
    } else if (host.isKeyDown(19)) {
      selectSlot();
    }
    host.clearKeys();
    // Unlike the overlay branches, this path returns false.
    return false;
  }

  /**
   * Only a yes choice sends 21004 with the account, role id, name and sex, then shows the loading
   * scene until handleMessage gets the reply.
   */
  private void sendDeleteRole() {
    if (confirmDialog.isYesSelected()) {
      SocketClient sc = host.getLoader();
      String n = LoginScreen.savedAccount; // 账号
      Long id = selectedRole.objectId; // 角色id
      String rn = selectedRole.caption; // 角色名称
      byte sex = (byte) selectedRole.lookupValue(2002); // 性别
      NmgWriter p = PacketFactory
          .newPacket(21004);
      p.putUtf8String(1000, n);
      p.putLong(2053, id);
      p.putUtf8String(2000, rn);
      p.putByte(2002, sex);
      sc.send(p);
      host.showScene(LoadingScreen.MODE_PERCENT);
    }
    confirmDialog = null;
  }

  /**
   * Works in two steps: the first call builds the menu; a call while it is open starts deletion
   * for the focused slot, and an empty slot does nothing.
   */
  private void showRoleMenu() {
    if (popupMenu == null) {
      String[] menu = new String[] { "1.进入", "2.删除", "3.返回" };
      popupMenu = new ListMenu(menu, font);
      // All entries are sized from the first entry's width plus 30 px.
      popupMenu.setWidth(font.stringWidth(menu[0]) + 30);
      popupMenu.setRowHeight((font.getHeight() + 4));
      // Centred on screen; a 16 px font gives 20 px rows, 3 rows make 60 px, so y = (height - 60)
      // / 2.
      popupMenu.setPosition((host.getWidth() - (font
          .stringWidth(menu[0]) + 30)) / 2,
          (host.getHeight() - (font.getHeight() + 4)
              * menu.length) / 2);
    } else {
      if (slotOne.isFocused()) {
        if (roleOne != null) {
          selectedRole = roleOne;
          confirmDialog = new ConfirmItem(host, "真的要删除角色吗？",
              host.getWidth(), "delrole");
          confirmDialog.setPosition(
              (host.getWidth() - confirmDialog.getWidth()) / 2,
              (host.getHeight() - confirmDialog.getHeight()) / 2);
        }
      } else if (slotTwo.isFocused() && roleTwo != null) {
        selectedRole = roleTwo;
        confirmDialog = new ConfirmItem(host, "真的要删除角色吗？",
            host.getWidth(), "delrole");
        confirmDialog.setPosition(
            (host.getWidth() - confirmDialog.getWidth()) / 2,
            (host.getHeight() - confirmDialog.getHeight()) / 2);
      }

    }
  }

  /**
   * Reports kilobytes sent, kilobytes received and seconds since launch, then stops the loader and
   * replaces all screens with StartMenuScreen.
   */
  private void backToStartMenu() {
    // The cast binds before the division, so each count is truncated to int before being
    // divided.
    host.getLoader().send(
        PacketFactory.buildStatsReport((int) GameConfig.bytesSent / 1024,
            (int) GameConfig.bytesReceived / 1024, (int) (GameConfig.frameTime - GameConfig.launchTime) / 1000,
            0));
    // The report is sent before the loader is stopped.
    host.getLoader().stop();
    StartMenuScreen menu = new StartMenuScreen(host);
    host.getScreens().setScreen(menu);
  }

  /**
   * An empty focused slot pushes CreateRoleScreen on top of this screen; an occupied one enters
   * the game and stores 1 or 2 as the hero index.
   */
  private void selectSlot() {
    if (slotOne.isFocused()) {
      if (roleOne == null) {
        CreateRoleScreen screen = new CreateRoleScreen(host, versionCode);
        host.getScreens().push(screen);
      } else {
        enterRole(roleOne);
        host.getStorage().saveInt(GameConfig.gameHeroIndexKey, 1);
      }
    } else if (slotTwo.isFocused()) {
      if (roleTwo == null) {
        CreateRoleScreen screen = new CreateRoleScreen(host, versionCode);
        host.getScreens().push(screen);
      } else {
        enterRole(roleTwo);
        host.getStorage().saveInt(GameConfig.gameHeroIndexKey, 2);
      }
    }
  }

  public void handleKey(int key) {
  }

  private void enterRole(Unit player) {
    // Kept in selectedRole because the 22005 reply reads its frame.
    selectedRole = player;
    // Also published as the screen manager's player.
    host.getScreenManager().player = player;
    host.showScene(LoadingScreen.MODE_PERCENT);
    // 保存角色id
    host.getStorage().saveLong(GameConfig.gameRoleIdKey, selectedRole.objectId);
    // The enter-game packet carries GameConfig.playerName and the role id; its reply is the 22005
    // case in handleMessage.
    NmgWriter packet = PacketFactory.buildEnterGame(GameConfig.playerName, selectedRole.objectId);
    host.getLoader().send(packet);
  }
}
