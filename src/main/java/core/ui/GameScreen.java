package core.ui;

import app.Rect;
import app.Ticker;
import app.net.NmgReader;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen and widget. The host calls, on the screens of its stack: init once when
 * pushed, handleMessage and handleInput top-down until one returns true, update and paint each
 * frame (paint bottom first), handleKey on the top screen with raw key codes, release when removed.
 */
public class GameScreen extends Ticker {
  public Rect bounds = new Rect();

  /** A Graphics clip saved by a subclass while it paints. */
  public int clipX, clipY, clipWidth, clipHeight;

  /** The sender name put into this screen's messages. */
  public String name;

  /** The message type put into this screen's messages. */
  public int tag;

  /** Receives this screen's messages. */
  public MessageListener owner;

  private boolean closeButton;

  private static final int CLOSE_SIZE = 20;

  public GameScreen(Host host) {
    super(host);
  }

  public GameScreen(Host host, int x, int y, int width, int height) {
    super(host);
    setBounds(x, y, width, height);
  }

  public void init() {
  }

  /** Draws the close button when it is enabled. */
  public void paint(Graphics g) {
    if (this.closeButton) {
      int x = this.bounds.x + this.bounds.width - CLOSE_SIZE - 2;
      int y = this.bounds.y + 2;
      g.setColor(0x802020);
      g.fillRect(x, y, CLOSE_SIZE, CLOSE_SIZE);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, CLOSE_SIZE - 1, CLOSE_SIZE - 1);
      g.drawLine(x + 5, y + 5, x + CLOSE_SIZE - 6, y + CLOSE_SIZE - 6);
      g.drawLine(x + CLOSE_SIZE - 6, y + 5, x + 5, y + CLOSE_SIZE - 6);
    }
  }

  /** True when the packet was consumed. */
  public boolean handleMessage(NmgReader reader) {
    return false;
  }

  public boolean update() {
    return false;
  }

  public boolean handleInput() {
    return false;
  }

  /** A raw key code as the canvas received it. */
  public void handleKey(int keyCode) {
  }

  public void release() {
  }

  public void setBounds(int x, int y, int width, int height) {
    this.bounds.x = x;
    this.bounds.y = y;
    this.bounds.width = width;
    this.bounds.height = height;
  }

  public Rect getBounds() {
    return this.bounds;
  }

  public int getX() {
    return this.bounds.x;
  }

  public int getY() {
    return this.bounds.y;
  }

  public int getWidth() {
    return this.bounds.width;
  }

  public int getHeight() {
    return this.bounds.height;
  }

  public boolean contains(int x, int y) {
    return this.bounds.contains(x, y);
  }

  /** Releases a logical key so that one press triggers one action. */
  public void consume(int key) {
    this.host.releaseKey(key);
  }

  public void setOwner(MessageListener owner) {
    this.owner = owner;
  }

  public void send(ScreenMessage message) {
    if (this.owner != null) {
      this.owner.onMessage(message);
    }
  }

  public void setCloseButton(boolean enabled) {
    this.closeButton = enabled;
  }

  public boolean hitCloseButton(int x, int y) {
    int left = this.bounds.x + this.bounds.width - CLOSE_SIZE - 2;
    return this.closeButton && x >= left && x < left + CLOSE_SIZE
        && y >= this.bounds.y + 2 && y < this.bounds.y + 2 + CLOSE_SIZE;
  }

  /** The close button was pressed: the tap is used up. The caller removes the screen. */
  public void pressCloseButton() {
    consume(14);
  }
}
