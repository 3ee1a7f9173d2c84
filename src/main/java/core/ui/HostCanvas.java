package core.ui;

import app.Rect;
import app.battle.unit.FloatTextLayer;
import app.battle.unit.ResourceLoader;
import app.battle.unit.ResourceStore;
import app.net.NmgReader;
import app.net.SocketClient;
import app.net.SocketListener;
import app.packet.decode.PacketHandler;
import app.packet.decode.SpriteLayer;
import app.recordstore.Initializer;
import app.recordstore.RecordStoreCache;
import app.recordstore.RecordStoreHelper;
import core.event.ResultListener;
import game.GameConfig;
import game.account.StartMenuScreen;
import game.ui.LoadingScreen;
import game.ui.UiRenderer;
import standin.CarrierService;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The program's canvas and host. It builds the managers, and its subclass's loop calls, each frame:
 * handleLoaderEvents (each packet goes to the screens top-down until one takes it), tick (loading
 * overlay, status bar), updateGame (input to the screens top-down until one takes it, then update
 * on every screen). paint draws the screens bottom first, then the loading overlay and the status
 * bar. A raw key code goes to the top screen's handleKey as it arrives.
 */
public abstract class HostCanvas extends Canvas implements Host, SocketListener {
  /** The current frame's start time in ms. */
  public long frameStart;

  /** A restart is pending. */
  public boolean restartPending;

  /** The last frame's duration in ms. */
  public int speed;

  /** The shortest frame in ms. */
  public int minFrameTime = 50;

  /** The game clock kept in step with the server. */
  public long lastTime;

  private final MIDlet midlet;
  private final Display display;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private final ScreenStack screens = new ScreenStack();
  private final Rect input = new Rect();
  private final boolean[] keys = new boolean[20];
  private final boolean[] released = new boolean[20];
  private LoadingScreen scene;
  private final RecordStoreHelper storage;
  private final ResourceStore overlay;
  private final ResourceLoader menus;
  private final PacketHandler mediaManager;
  private final SpriteLayer screenManager;
  private final FloatTextLayer statusBar;
  private final SocketClient loader;
  /** Carrier answers not yet handed on: {listener, Boolean}. */
  private final java.util.Vector answers = new java.util.Vector();

  protected HostCanvas(MIDlet midlet, Display display) {
    this.midlet = midlet;
    this.display = display;
    setFullScreenMode(true);
    display.setCurrent(this);
    GameConfig.launchTime = System.currentTimeMillis();
    this.frameStart = GameConfig.launchTime;
    this.storage = new RecordStoreCache(GameConfig.rmsStoreName);
    new Initializer(this.storage);
    this.overlay = new ResourceStore(this);
    this.menus = new ResourceLoader(this);
    this.mediaManager = new PacketHandler(this);
    this.screenManager = new SpriteLayer(this);
    this.statusBar = new FloatTextLayer(this);
    this.statusBar.addLine(0, 3 * UiRenderer.lineSpacing, getWidth(), 0, 3, false, 1, 1);
    this.statusBar.setScrollStep(3000, 1);
    this.statusBar.addLine(1, getHeight() - UiRenderer.lineSpacing, getWidth(), 0, 2, false, 3, 1);
    this.statusBar.setScrollStep(3000, 3);
    this.loader = new SocketClient(this, this, 0);
  }

  /** Shows the start menu in place of every screen. */
  public void restart() {
    this.screens.setScreen(new StartMenuScreen(this));
  }

  /** Ends the session and goes back to the start menu. */
  public void restartGame() {
    this.loader.stop();
    hideScene();
    restart();
  }

  public void exit() {
    this.midlet.notifyDestroyed();
  }

  /**
   * Hands a verification (kind 2, 3) or billing request to the carrier's service. It answers from
   * its own thread; the answer reaches the listener on the game loop, as packets do, so it never
   * runs beside a screen's handling (two connects at once would start two socket threads).
   */
  public void request(int kind, final ResultListener listener) {
    CarrierService.request(kind, new ResultListener() {
      public void confirmPayment(boolean confirmed) {
        answers.addElement(new Object[] {listener, Boolean.valueOf(confirmed)});
      }
    });
  }

  /** Shows the canvas again after the carrier's service had the display. */
  public void refresh() {
    setFullScreenMode(true);
    this.display.setCurrent(this);
  }

  /** The game loop's steps and a key's handling hold the canvas in turn, never at once. */
  public synchronized void handleLoaderEvents() {
    NmgReader[] messages = this.loader.takeMessages();
    for (int m = 0; messages != null && m < messages.length; m++) {
      GameScreen[] all = this.screens.toArray();
      for (int i = all.length - 1; i >= 0 && !all[i].handleMessage(messages[m]); i--) {
      }
    }
  }

  public synchronized void tick() {
    GameConfig.frameTime = this.frameStart;
    while (!this.answers.isEmpty()) {
      Object[] answer = (Object[]) this.answers.elementAt(0);
      this.answers.removeElementAt(0);
      ((ResultListener) answer[0]).confirmPayment(((Boolean) answer[1]).booleanValue());
    }
    LoadingScreen scene = this.scene;
    if (scene != null) {
      scene.tick();
    }
    this.statusBar.update();
  }

  public synchronized void updateGame() {
    GameScreen[] all = this.screens.toArray();
    for (int i = all.length - 1; i >= 0 && !all[i].handleInput(); i--) {
    }
    for (int i = 0; i < all.length; i++) {
      all[i].update();
    }
    for (int k = 0; k < this.keys.length; k++) {
      if (this.released[k]) {
        this.released[k] = false;
        this.keys[k] = false;
      }
    }
  }

  protected void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
    GameScreen[] all = this.screens.toArray();
    for (int i = 0; i < all.length; i++) {
      g.setClip(0, 0, getWidth(), getHeight());
      all[i].paint(g);
    }
    g.setClip(0, 0, getWidth(), getHeight());
    LoadingScreen scene = this.scene;
    if (scene != null) {
      scene.render(g);
    }
    g.setClip(0, 0, getWidth(), getHeight());
    this.statusBar.paint(g, 1);
    this.statusBar.paint(g, 3);
  }

  /** The logical key of a key code, or -1. */
  private int keyOf(int keyCode) {
    if (keyCode >= '0' && keyCode <= '9') {
      return keyCode - '0';
    } else if (keyCode == '*') {
      return 10;
    } else if (keyCode == '#') {
      return 11;
    } else if (keyCode == GameConfig.leftSoftKeyCode) {
      return 12;
    } else if (keyCode == GameConfig.closeKeyCode) {
      return 13;
    }
    switch (getGameAction(keyCode)) {
      case UP:
        return 15;
      case DOWN:
        return 16;
      case LEFT:
        return 17;
      case RIGHT:
        return 18;
      case FIRE:
        return 19;
      default:
        return -1;
    }
  }

  protected synchronized void keyPressed(int keyCode) {
    int key = keyOf(keyCode);
    if (key >= 0) {
      this.keys[key] = true;
      this.released[key] = false;
    }
    GameScreen[] all = this.screens.toArray();
    if (all.length > 0) {
      all[all.length - 1].handleKey(keyCode);
    }
  }

  /**
   * A repeat of a key that is not down is a new press whose last release was lost: MicroEmulator
   * releases a shifted key ('#', '*') under the character of the release, the digit once Shift is
   * let go first, and then takes each later press of it for a repeat.
   */
  protected void keyRepeated(int keyCode) {
    int key = keyOf(keyCode);
    if (key >= 0 && !this.keys[key]) {
      keyPressed(keyCode);
    }
  }

  /** A key held while a text box takes the display is released there, not here. */
  protected void hideNotify() {
    clearKeys();
  }

  /** The key stays down until the end of the next frame, so a short press is still seen. */
  protected void keyReleased(int keyCode) {
    int key = keyOf(keyCode);
    if (key >= 0) {
      this.released[key] = true;
    }
  }

  protected void pointerPressed(int x, int y) {
    this.input.x = x;
    this.input.y = y;
    this.keys[14] = true;
  }

  public SocketClient getLoader() {
    return this.loader;
  }

  public SpriteLayer getScreenManager() {
    return this.screenManager;
  }

  public PacketHandler getMediaManager() {
    return this.mediaManager;
  }

  public ResourceLoader getMenus() {
    return this.menus;
  }

  public ResourceStore getOverlay() {
    return this.overlay;
  }

  public RecordStoreHelper getStorage() {
    return this.storage;
  }

  public FloatTextLayer getStatusBar() {
    return this.statusBar;
  }

  public Font getFont() {
    return this.font;
  }

  public Display getDisplay() {
    return this.display;
  }

  public HostCanvas getThis() {
    return this;
  }

  public MIDlet getMidlet() {
    return this.midlet;
  }

  public ScreenStack getScreens() {
    return this.screens;
  }

  public Rect getInput() {
    return this.input;
  }

  public boolean isKeyDown(int key) {
    return this.keys[key];
  }

  public void releaseKey(int key) {
    this.keys[key] = false;
  }

  public void clearKeys() {
    for (int k = 0; k < this.keys.length; k++) {
      this.keys[k] = false;
    }
  }

  public int getSpeed() {
    return this.speed;
  }

  public long getFrameStart() {
    return this.frameStart;
  }

  public long getLastTime() {
    return this.lastTime;
  }

  public void setLastTime(long time) {
    this.lastTime = time;
  }

  /** Mode: LoadingScreen.MODE_DEFAULT, MODE_PERCENT, MODE_DOWNLOAD or MODE_SWORD. */
  public void showScene(int mode) {
    LoadingScreen scene = new LoadingScreen(this, mode);
    if (mode == LoadingScreen.MODE_PERCENT || mode == LoadingScreen.MODE_DOWNLOAD) {
      scene.setUp();
      scene.pickHelpTip();
    }
    this.scene = scene;
  }

  /** The same overlay without its time limit. */
  public void showSceneStatic(int mode) {
    showScene(mode);
    this.scene.setUseTimeLimit(false);
  }

  public void setSceneText(String text) {
    LoadingScreen scene = this.scene;
    if (scene != null) {
      scene.setMessage(text);
    }
  }

  public void hideScene() {
    this.scene = null;
  }

  public Image createImage(int width, int height) {
    return Image.createImage(width, height);
  }

  /** Nothing of the host's shows the player's status. */
  public void updatePlayerStatus() {
  }
}
