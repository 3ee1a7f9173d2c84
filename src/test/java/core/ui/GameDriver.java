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
  public final GameScreen2 canvas;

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
    GameScreen2 found = null;
    while (found == null && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen2) {
        found = (GameScreen2) Display.getDisplay(midlet).getCurrent();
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
    java.lang.reflect.Field field = game.ui.MessageDialog.class.getDeclaredField("lines");
    field.setAccessible(true);
    StringBuffer text = new StringBuffer();
    java.util.Vector lines = (java.util.Vector) field.get(dialog);
    for (int i = 0; i < lines.size(); i++) {
      text.append((char[]) lines.elementAt(i));
    }
    return text.toString();
  }

  public GameScreen top() {
    GameScreen[] all = this.canvas.getScreens().toArray();
    return all.length == 0 ? null : all[all.length - 1];
  }

  /** Presses and releases a key, a few frames apart, as a hand does. */
  public void press(int keyCode) throws InterruptedException {
    this.canvas.keyPressed(keyCode);
    Thread.sleep(150);
    this.canvas.keyReleased(keyCode);
    Thread.sleep(150);
  }

  /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
  public void action(int gameAction) throws InterruptedException {
    press(this.canvas.getKeyCode(gameAction));
  }

  public void tap(int x, int y) throws InterruptedException {
    this.canvas.pointerPressed(x, y);
    Thread.sleep(300);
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

  /** Back to the start menu, as after a lost connection. */
  public void restart() throws InterruptedException {
    this.canvas.dirty = true;
    long end = System.currentTimeMillis() + 20000;
    while (this.canvas.dirty && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
  }
}
