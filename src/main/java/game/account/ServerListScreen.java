/*
 * Receives the server list, shows it in a scroll list, logs in to the chosen server, and routes
 * the login reply to character select or creation. handleServerList fills index-aligned arrays of
 * ids, names, hosts and ports from packet 20800 or 20801, along with versionCode and a token.
 * connectTo reads one index from those arrays to build a socket URL, save it and send the game
 * login. handleMessage handles the 21000 reply: it sets the host's time offset from two server
 * timestamps, then pushes RoleSelectScreen, or CreateRoleScreen over it on result 3003, and
 * removes itself. Taps arrive through handleInput and key codes through handleKey.
 */
package game.account;

import app.battle.unit.Unit;
import app.net.NmgReader;
import core.ui.Host;
import core.ui.GameScreen;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.MessageDialog;
import game.ui.ScrollList;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 服务器选择界面
 */
public final class ServerListScreen extends GameScreen {
  private Font font = null;
  private String title;
  private ScrollList serverList;
  /**
   * Chooses which screen's password field connectTo reads for the login.
   */
  private boolean isLogin;
  /**
   * serverIds, serverNames, serverHosts and serverPorts are index-aligned by list position.
   */
  private int[] serverIds;
  private String[] serverNames;
  private String[] serverHosts;
  private int[] serverPorts;
  private int versionCode;
  /**
   * Taken from the server list reply and sent back unchanged with the game login.
   */
  private byte[] token;

  public ServerListScreen(Host base, boolean isLogin) {
    // Covers the whole host and shows a close button, which both handleInput and handleKey use to
    // return to the start menu.
    super(base, 0, 0, base.getWidth(), base.getHeight());
    super.setCloseButton(true);
    font = base.getFont();
    this.isLogin = isLogin;
    title = "选择您要登录的服务器";
  }

  public void init() {
  }

  public boolean handleServerList(NmgReader p) {
    int cmd = p.getType();
    try {
      switch (cmd) {
      case 20800:
      case 20801:
        versionCode = p.getInt(1100);
        token = p.getBytes(1001);
        for (int i = 0; i < token.length; ++i) {
        }
        serverIds = p.getIntArray(500);
        // Fields 501 and 503 are read and discarded.
        p.getIntArray(501);
        serverNames = p.getStringArray(502);
        p.getStringArray(503);

        serverHosts = p.getStringArray(504);
        serverPorts = p.getIntArray(505);
        // The current connection is stopped once the list arrives; connectTo later connects to the
        // chosen server.
        host.getLoader().stop();
        // An empty list leaves serverList null, and every input path checks for that.
        if (serverIds == null || serverIds.length == 0) {
          serverList = null;
          return true;
        }
        // The widget is built once, sized to the widest name plus 20 px and centred horizontally;
        // later replies only replace its items.
        if (serverList == null) {
          int w = game.ui.UiRenderer.maxStringWidth(serverNames, font)
              + 20;
          serverList = new ScrollList(host, (host.getWidth() - w)
              >> 1, (host.getHeight() - host.getHeight() + 40
              >> 1) + 10, w, host.getHeight() - 40);
          serverList.setBackgroundVisible(false);
          serverList.setBorderVisible(true);
        }
        serverList.setItems(serverNames);
        break;
      default:
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  public void paint(Graphics g) {
    g.setFont(font);
    game.ui.UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
    g.setColor(0xffffff);
    g.drawString(title, ((host.getWidth() - font
        .stringWidth(title)) >> 1), 5, Graphics.TOP
        | Graphics.LEFT);
    if (serverList != null) {
      serverList.paint(g);
    }
    super.paint(g);
  }

  public boolean handleMessage(NmgReader p) {
    int cmd = p.getType();
    try {
      switch (cmd) {
      case 21000:
        int resultCode = p.getInt(1);
        String message = p.getString(2);
        long time1 = p
            .getLong(506);
        long time2 = p
            .getLong(507);
        long time3 = time1;
        long time4 = System.currentTimeMillis();
        // Example: time1 = 5000 and now = 7000 give 2000 ms elapsed, so offset = time2 + 1000 -
        // 1000 = time2; under 1000 ms elapsed it is time2 - 1000.
        long offset = (time4 - time3) < 1000 ? (time2
            - 1000)
            : (time2 + ((time4 - time3) >> 1) - 1000);
        this.host.setLastTime(offset);
        // Only results 0 and 3003 go on; any other code shows the message and stays on this
        // screen.
        if ((resultCode != 0) && (resultCode != 3003)) {
          new MessageDialog(this.host, message, 1);
          this.host.hideScene();
          return true;
        }
        byte[] playlist = p
            .getBytes(1012);
        // Field 1012 is handed over before the branch, so both the 3003 and the normal path get
        // it.
        this.host.getMediaManager().handleSyncPacket(playlist);
        // On 3003 an empty select screen is pushed first and a prefilled creation screen above it,
        // with sex 1 when field 2002 is 男 and 0 otherwise.
        if (resultCode == 3003) {
          String username = p.getString(2000);
          String tipString = p.getString(2002);
          RoleSelectScreen screen = null;
          screen = new RoleSelectScreen(this.host, this.versionCode);
          this.host.getScreens().push(screen);
          CreateRoleScreen createScreen = new CreateRoleScreen(this.host, this.versionCode);
          this.host.getScreens().push(createScreen);
          createScreen.setNameAndSex(username, "男".equals(tipString) ? 1 : 0);
          this.host.hideScene();
          this.host.getScreens().remove(this);
          return true;
        }
        byte[] chars = p.getBytes(10003);
        Unit[] roles = this.host.getMediaManager().parseCharacters(
            chars);
        RoleSelectScreen screen = new RoleSelectScreen(this.host,
            this.versionCode);
        // Same slot mapping as RoleSelectScreen: first role in slot one, second in slot two.
        if (roles.length > 1) {
          screen.bindRoles(roles[0], roles[1]);
        } else if (roles.length > 0) {
          screen.bindRoles(roles[0], null);
        }
        this.host.getScreens().push(screen);
        this.host.getScreens().remove(this);
        this.host.hideScene();
        return true;
      default:
        return false;
      }
    } catch (Exception e) {
      // A failure shows the exception's message in a dialog and returns false.
      new MessageDialog(host, e.getMessage(), 1);
      return false;
    }
  }

  public boolean update() {
    if (serverList != null) {
      serverList.update();
    }
    return false;
  }

  public boolean handleInput() {
    if (host.isKeyDown(14)) {
      int tx = host.getInput().x;
      int ty = host.getInput().y;
      // A tap that selects an item connects at once and returns; otherwise it may scroll the list.
      if (serverList != null
          && serverList.selectAt(tx, ty)) {
        // 选中项后直接连接
        connectTo(serverList.getSelectedIndex());
        host.showScene(game.ui.LoadingScreen.MODE_PERCENT);
        host.releaseKey(14);
        return true;
      } else if (serverList != null && serverList.clickUp(tx, ty)) {
        // 已处理
      } else if (serverList != null && serverList.clickDown(tx, ty)) {
        // 已处理
      }
      // Checked on every tap that did not select a server.
      if (super.hitCloseButton(tx, ty)) { // 按下"返回"键
        super.pressCloseButton();
        StartMenuScreen menu = new StartMenuScreen(host);
        host.getScreens().setScreen(menu);
      }
      host.releaseKey(14);
      return true;
    }
    return false;
  }

  private void connectTo(int selectedIndex) {
    StringBuffer sb = new StringBuffer();
    sb.append("socket://");
    sb.append(serverHosts[selectedIndex]);
    sb.append(":");
    sb.append(serverPorts[selectedIndex]);
    String url = sb.toString();
    // The server id is narrowed to short and becomes the channel id used by PacketFactory.
    PacketFactory.channelId = (short) serverIds[selectedIndex];
    // The URL and channel id are saved to storage.
    host.getStorage().saveString(GameConfig.gameIpKey, url);
    host.getStorage().saveInt(
        GameConfig.gameIdKey,
        PacketFactory.channelId);
    host.getLoader().connect(url);
    // The login carries the account, the password from the login or register screen, versionCode,
    // the token and the current time.
    if (isLogin) {
      host.getLoader().send(
          PacketFactory.buildGameLogin(LoginScreen.savedAccount, LoginScreen.passwordField
                  .getText(), versionCode, this.token,
              new Long(System.currentTimeMillis())));
    } else {
      host.getLoader().send(
          PacketFactory.buildGameLogin(LoginScreen.savedAccount,
              RegisterScreen.passwordField.getText(), versionCode, this.token,
              new Long(System.currentTimeMillis())));
    }
    host.showSceneStatic(game.ui.LoadingScreen.MODE_PERCENT);
  }

  public void handleKey(int c) {
    // Game actions follow the MIDP Canvas constants: 1 is UP, 6 is DOWN and 8 is FIRE.
    int action = host.getThis().getGameAction(c);
    switch (action) {
    case 1:
      if (serverList != null && serverList.getItemCount() != 0) {
        serverList.selectPrevious();
      }
      host.clearKeys();
      break;
    case 6:
      if (serverList != null && serverList.getItemCount() != 0) {
        serverList.selectNext();
      }
      host.clearKeys();
      break;
    // FIRE falls into default: the left soft key or FIRE connects to the selected server, the
    // close key returns to the start menu, and other keys do nothing.
    case 8:
    default:
      if (c == GameConfig.leftSoftKeyCode
          || action == 8) {
        if (serverList != null && serverList.getItemCount() != 0) {
          connectTo(serverList.getSelectedIndex());
          host.showScene(game.ui.LoadingScreen.MODE_PERCENT);
        }
        host.clearKeys();
        break;
      }
      if (c == GameConfig.closeKeyCode) {
        super.pressCloseButton();
        StartMenuScreen menu = new StartMenuScreen(host);
        host.getScreens().setScreen(menu);
      }
    }
  }

}
