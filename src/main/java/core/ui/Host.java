package core.ui;

import app.Rect;
import app.battle.unit.FloatTextLayer;
import app.battle.unit.ResourceLoader;
import app.battle.unit.ResourceStore;
import app.net.SocketClient;
import app.packet.decode.PacketHandler;
import app.packet.decode.SpriteLayer;
import app.recordstore.RecordStoreHelper;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** What screens and world objects ask of the program: its managers, keys, timing and overlay. */
public interface Host {
  SocketClient getLoader();

  SpriteLayer getScreenManager();

  PacketHandler getMediaManager();

  ResourceLoader getMenus();

  ResourceStore getOverlay();

  RecordStoreHelper getStorage();

  FloatTextLayer getStatusBar();

  Font getFont();

  Display getDisplay();

  HostCanvas getThis();

  MIDlet getMidlet();

  ScreenStack getScreens();

  /** The last pointer position. */
  Rect getInput();

  int getWidth();

  int getHeight();

  /**
   * Logical keys: 0-9 digits, 10 '*', 11 '#', 12 left soft key, 13 right soft key, 14 pointer
   * press, 15 up, 16 down, 17 left, 18 right, 19 fire.
   */
  boolean isKeyDown(int key);

  void releaseKey(int key);

  void clearKeys();

  /** The last frame's duration in ms. */
  int getSpeed();

  /** The current frame's start time in ms. */
  long getFrameStart();

  /** The game clock kept in step with the server. */
  long getLastTime();

  void setLastTime(long time);

  void showScene(int mode);

  void showSceneStatic(int mode);

  void setSceneText(String text);

  void hideScene();

  void restartGame();

  void restart();

  void exit();

  Image createImage(int width, int height);

  void updatePlayerStatus();
}
