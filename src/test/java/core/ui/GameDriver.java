package core.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.GameServer;

/**
 * The client as the program runs it: the game-server stand-in on 127.0.0.1, and the MIDlet
 * game.SanJie started by MicroEmulator (headless, records in memory) with a .jad that points Auth
 * at the stand-in. One of each serves the whole test run. Keys and taps go to the canvas as the
 * emulator hands them on.
 */
public final class GameDriver {
  private static GameDriver instance;

  public final GameServer server;
  public final HostCanvas canvas;

  /** Starts the client with this ChannelID on first use; later calls return the same one. */
  public static synchronized GameDriver start(String channelId) throws Exception {
    if (instance == null) {
      instance = new GameDriver(channelId);
    }
    return instance;
  }

  private GameDriver(String channelId) throws Exception {
    System.setProperty("java.awt.headless", "true");
    this.server = GameServer.start(0);
    final File jad = File.createTempFile("sanjie", ".jad");
    jad.deleteOnExit();
    Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
    out.write("MIDlet-1: SanJie,,game.SanJie\nMIDlet-Name: SanJie\nMIDlet-Vendor: SanJie\n"
        + "MIDlet-Version: 0.5.5\nAuth: socket://127.0.0.1:" + this.server.port() + "\n"
        + "ChannelID: " + channelId + "\nVer: 0.5.5\nSimu: false\nSoftleft: -6\nSoftright: -7\n");
    out.close();
    Thread emulator = new Thread() {
      public void run() {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
            "--propertiesjad", jad.getPath(), "game.SanJie"});
      }
    };
    emulator.setDaemon(true);
    emulator.start();
    long end = System.currentTimeMillis() + 30000;
    HostCanvas found = null;
    while (found == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof HostCanvas) {
        found = (HostCanvas) Display.getDisplay(midlet).getCurrent();
      }
    }
    if (found == null) {
      throw new IllegalStateException("the MIDlet did not show its canvas");
    }
    this.canvas = found;
  }

  /** The topmost screen of this type on the stack, waiting up to 20 s for one to appear. */
  public <T> T waitFor(Class<T> type) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      T screen = find(type);
      if (screen != null) {
        return screen;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getName() + " on the screen stack");
  }

  /** The topmost screen of this type on the stack, or null. */
  public <T> T find(Class<T> type) {
    GameScreen[] all = this.canvas.getScreens().toArray();
    for (int i = all.length - 1; i >= 0; i--) {
      if (type.isInstance(all[i])) {
        return type.cast(all[i]);
      }
    }
    return null;
  }

  /** The text of the topmost message dialog, or null when none shows. */
  public String dialogText() throws Exception {
    game.ui.MessageDialog dialog = find(game.ui.MessageDialog.class);
    if (dialog == null) {
      return null;
    }
    StringBuffer text = new StringBuffer();
    java.util.Vector lines = (java.util.Vector) field(dialog, "lines");
    for (int i = 0; i < lines.size(); i++) {
      text.append((char[]) lines.elementAt(i));
    }
    return text.toString();
  }

  /** Waits for the message dialog with this text, closes it with a key and waits until it has gone. */
  public void dialogSays(final String text) throws Exception {
    until("the message " + text, new Condition() {
      public boolean holds() throws Exception {
        return text.equals(dialogText());
      }
    });
    action(javax.microedition.lcdui.Canvas.FIRE); // any key closes it
    until("the message closed", new Condition() {
      public boolean holds() throws Exception {
        return dialogText() == null;
      }
    });
  }

  /** The wait scene shown over the screens, or null. */
  public Object scene() throws Exception {
    java.lang.reflect.Field f = HostCanvas.class.getDeclaredField("scene");
    f.setAccessible(true);
    return f.get(this.canvas);
  }

  /** The text a TextPanel shows. */
  public static String panelText(game.ui.TextPanel panel) throws Exception {
    return (String) field(panel.getText(), "text");
  }

  /** Waits until a screen of this type is on top. */
  public void waitTop(final Class<?> type) throws Exception {
    until(type.getName() + " on top", new Condition() {
      public boolean holds() {
        return type.isInstance(top());
      }
    });
  }

  /** Waits until no screen of this type is on the stack. */
  public void waitGone(final Class<?> type) throws Exception {
    until("no " + type.getName(), new Condition() {
      public boolean holds() {
        return find(type) == null;
      }
    });
  }

  /** From the world: the system menu (right soft key), and its main item by this digit. */
  public void systemMenu(char digit) throws Exception {
    press(game.GameConfig.closeKeyCode);
    waitFor(game.ui.SystemMenuScreen.class);
    press(digit);
  }

  public GameScreen top() {
    GameScreen[] all = this.canvas.getScreens().toArray();
    return all.length == 0 ? null : all[all.length - 1];
  }

  /** Presses and releases a key, a few frames apart, as a hand does. */
  public void press(int keyCode) throws InterruptedException {
    this.canvas.keyPressed(keyCode);
    frames(1); // the next frame sees it down: the release holds it to that frame's end
    this.canvas.keyReleased(keyCode);
    frames(2); // the frame that lets it go has ended
  }

  /** Waits until the game loop has begun this many more frames (up to 5 s). */
  public void frames(int count) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    for (int i = 0; i < count; i++) {
      long frame = this.canvas.frameStart;
      while (this.canvas.frameStart == frame && System.currentTimeMillis() < end) {
        Thread.sleep(5);
      }
    }
  }

  /**
   * Types '#' or '*' on the computer's keyboard as MicroEmulator takes it when Shift is let go
   * before the digit: the press comes as the character, the release as the digit.
   */
  public void typeShifted(char key, char digit) throws InterruptedException {
    org.microemu.device.j2se.J2SEInputMethod keyboard =
        (org.microemu.device.j2se.J2SEInputMethod) org.microemu.device.DeviceFactory.getDevice().getInputMethod();
    keyboard.buttonPressed(null, key);
    frames(1);
    keyboard.buttonReleased(null, digit);
    Thread.sleep(100); // the host hands the release on 50 ms later
    frames(2);
  }

  /** Presses a key whose release never reaches the canvas: the press opened a text box. */
  public void pressIntoTextBox(int keyCode) throws InterruptedException {
    this.canvas.keyPressed(keyCode);
    Thread.sleep(150);
  }

  /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
  public void action(int gameAction) throws InterruptedException {
    press(this.canvas.getKeyCode(gameAction));
  }

  public void tap(int x, int y) throws InterruptedException {
    this.canvas.pointerPressed(x, y);
    frames(6);
  }

  /** Waits until the condition holds, up to 20 s. */
  public void until(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(50);
    }
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** A private field of a screen, read as the test needs it. */
  public static Object field(Object screen, String name) throws Exception {
    java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(screen);
  }

  /** A screen's private text field. */
  public static game.ui.TextField2 text(Object screen, String name) throws Exception {
    return (game.ui.TextField2) field(screen, name);
  }

  /** Waits until a start menu is on top and takes keys (the client check has been answered). */
  public game.account.StartMenuScreen startMenu() throws Exception {
    until("the start menu ready", new Condition() {
      public boolean holds() throws Exception {
        GameScreen menu = top();
        return menu instanceof game.account.StartMenuScreen && Boolean.TRUE.equals(field(menu, "menuReady"));
      }
    });
    return (game.account.StartMenuScreen) top();
  }

  /** A fresh install's start menu, 进入游戏: the register screen with the generated account. */
  public game.account.RegisterScreen registerScreen() throws Exception {
    this.canvas.getStorage().saveString(game.GameConfig.accountKey, "");
    this.canvas.getStorage().saveString(game.GameConfig.passwordKey, "");
    restart();
    startMenu();
    action(javax.microedition.lcdui.Canvas.FIRE); // 进入游戏 (item 0)
    final game.account.RegisterScreen register = waitFor(game.account.RegisterScreen.class);
    until("the generated account filled in", new Condition() {
      public boolean holds() throws Exception {
        return text(register, "accountField").getText().length() > 0;
      }
    });
    return register;
  }

  /** The server list on top, once its servers are in. */
  public game.account.ServerListScreen serverList() throws Exception {
    final game.account.ServerListScreen servers = waitFor(game.account.ServerListScreen.class);
    until("the server list", new Condition() {
      public boolean holds() throws Exception {
        return field(servers, "serverList") != null && top() == servers;
      }
    });
    return servers;
  }

  /** A fresh install's generated account registered and the first server chosen: role creation on top. */
  public game.account.CreateRoleScreen roleCreation() throws Exception {
    registerScreen();
    press(game.GameConfig.leftSoftKeyCode); // the filled-in account: register
    serverList();
    action(javax.microedition.lcdui.Canvas.FIRE);
    final game.account.CreateRoleScreen create = waitFor(game.account.CreateRoleScreen.class);
    until("the role creation screen on top, with the server's suggestion", new Condition() {
      public boolean holds() throws Exception {
        return top() == create && find(game.account.ServerListScreen.class) == null;
      }
    });
    return create;
  }

  /**
   * From any state, into the world as a user does on a fresh install: the start menu with no
   * saved account, 进入游戏 (the generated account fills the register screen), register, the first
   * server, a new role of this name, and enter; returns once the world screen has its map. The
   * account, server and role stay saved, as the program keeps them: a later start menu logs in by
   * itself while GameConfig.soundLoaded is false (the session's one auto-login not yet spent).
   */
  public app.packet.decode.RoleHandler enterWorld(String roleName) throws Exception {
    game.account.CreateRoleScreen create = roleCreation();
    text(create, "nameInput").setText(roleName);
    press(game.GameConfig.leftSoftKeyCode); // create
    until("the role list with the new role", new Condition() {
      public boolean holds() throws Exception {
        GameScreen roles = top();
        return roles instanceof game.account.RoleSelectScreen && field(roles, "roleOne") != null;
      }
    });
    action(javax.microedition.lcdui.Canvas.FIRE); // enter with the first role
    final app.packet.decode.RoleHandler world = waitFor(app.packet.decode.RoleHandler.class);
    until("the map loaded", new Condition() {
      public boolean holds() {
        return world.getMap() != null;
      }
    });
    return world;
  }

  /** In the world: walks up to a living monster and focuses it with '*'; returns it. */
  public app.battle.unit.Unit targetMonster() throws Exception {
    final app.packet.decode.SpriteLayer layer = this.canvas.getScreenManager();
    final app.battle.unit.Unit hero = layer.player;
    until("a monster", new Condition() {
      public boolean holds() {
        return monster(layer) != null;
      }
    });
    app.battle.unit.Unit near = monster(layer);
    app.battle.unit.TileMapView map = find(app.packet.decode.RoleHandler.class).getMap();
    tap(near.posX - map.camera.getX(), near.posY + 30 - map.camera.getY());
    until("walked", new Condition() {
      public boolean holds() {
        return hero.getCurrentAction() == null && hero.actionState == 0;
      }
    });
    for (int i = 0; i < 8 && (hero.target == null || !hero.target.flagged); i++) {
      press('*');
    }
    return hero.target;
  }

  private static app.battle.unit.Unit monster(app.packet.decode.SpriteLayer layer) {
    for (java.util.Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
      app.battle.unit.Unit unit = (app.battle.unit.Unit) e.nextElement();
      if (unit.flagged && unit.hp > 0) {
        return unit;
      }
    }
    return null;
  }

  /** Holds a key down until the condition holds, then lets it go. */
  public void hold(int keyCode, String what, Condition condition) throws Exception {
    this.canvas.keyPressed(keyCode);
    try {
      until(what, condition);
    } finally {
      this.canvas.keyReleased(keyCode);
    }
  }

  /** Builds a packet; toBytes scrambles a writer in place, so each try needs a new one. */
  public interface PacketMaker {
    app.net.NmgWriter make();
  }

  /**
   * Hands the client a packet as the server would send it: it joins the socket's queue and the
   * game loop offers it to the screens on its next frame. The writer's scramble mode must be the
   * one the reader undoes (inversion), so the packet is built again until it is.
   */
  public void deliver(PacketMaker maker) throws Exception {
    byte[] bytes;
    do {
      bytes = maker.make().toBytes();
    } while (bytes[26] != 0x10);
    // The writer counts one entry more than it writes (bytes 42-43, inverted here); a server's
    // packet counts what it holds.
    int count = (~bytes[42] & 0xFF | (~bytes[43] & 0xFF) << 8) - 1;
    bytes[42] = (byte) ~count;
    bytes[43] = (byte) ~(count >> 8);
    app.net.NmgReader[] read = new app.net.NmgStreamParser().readPackets(new java.io.ByteArrayInputStream(bytes));
    app.net.SocketClient client = this.canvas.getLoader();
    synchronized (client) {
      ((java.util.Vector) field(client, "received")).addElement(read[0]);
    }
  }

  /** Back to the start menu, as after a lost connection. */
  public void restart() throws InterruptedException {
    this.canvas.restartPending = true;
    long end = System.currentTimeMillis() + 20000;
    while (this.canvas.restartPending && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }
}
