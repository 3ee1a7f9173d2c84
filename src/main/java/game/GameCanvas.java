/*
 * Sets up shared UI images and buttons, chooses the first screen, then drives the game from its
 * own thread. The constructor fills static arrays in GameConfig that other screens read. It then
 * either pushes a splash screen for three listed channel ids or calls restart directly, and only
 * after that starts the loop thread. Each loop pass repaints and waits for the paint, then either
 * runs a pending restart or handles loader events, tick and update and paces the frame. A true
 * status sets the restart flag that the loop checks, and a connection error stops the loader and
 * stacks a relogin dialog.
 */
package game;

import app.battle.unit.StaticSprite;

import core.ui.HostCanvas;

import app.net.SocketClient;

import game.ui.ReloginDialog;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

//Main game class
public final class GameCanvas extends HostCanvas implements Runnable {
  /**
   * Public, static and non-final, so any code can replace it; the value is in the socket:
   * connection-string form.
   */
  public static String serverUrl = "socket://203.0.113.10:29999"; //服务器URL

  public GameCanvas(MIDlet midlet, Display display) {
    super(midlet, display);

    try {
      GameConfig.uiImages = new Image[3];

      //初始化界面图片
      GameConfig.uiImages[0] = UiRenderer.loadCachedImage("/ui/44.png");  //UI形象
      GameConfig.uiImages[1] = UiRenderer.loadCachedImage("/ui/45.png");
      GameConfig.uiImages[2] = UiRenderer.loadCachedImage("/ui/46.png");

      GameConfig.uiImagesAlt = new Image[3];
      GameConfig.uiImagesAlt[0] = UiRenderer.loadCachedImage("/ui/55.png");  //UI形象备用
      GameConfig.uiImagesAlt[1] = UiRenderer.loadCachedImage("/ui/56.png");
      GameConfig.uiImagesAlt[2] = UiRenderer.loadCachedImage("/ui/57.png");

      getOverlay().convertResources();

      //初始化按钮
      GameConfig.buttons = new StaticSprite[4];

      GameConfig.buttons[0] = new StaticSprite(this, 0);
      GameConfig.buttons[1] = new StaticSprite(this, 1);
      GameConfig.buttons[2] = new StaticSprite(this, 2);
      GameConfig.buttons[3] = new StaticSprite(this, 100);

      //这些渠道先显示闪屏
      if (GameConfig.channelId.equals("1000") ||
          GameConfig.channelId.equals("90003030") ||
          GameConfig.channelId.equals("90003031")) {
        //SplashScreen闪屏
        SplashScreen ss = new SplashScreen(this);
        getScreens().push(ss);
      } else {
        super.restart(); //重新開始
      }

      // The thread starts only after the first screen or restart is set up. If any step above
      // throws, the catch skips the start and no loop ever runs.
      Thread t = new Thread(this);
      t.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  //主线程(Main Thread)
  public final void run() {
    try {
      while (true) {
        // Taken before painting, so the measured frame time covers the paint as well as the
        // update.
        super.frameStart = System.currentTimeMillis();
        super.repaint();

        // serviceRepaints blocks until the requested paint has run, so the update below never
        // changes state while this frame is being drawn.
        super.serviceRepaints();

        if (super.restartPending) {
          super.restartPending = false;
          // A restart takes the whole pass, so there is no update or pacing and lastTime does not
          // advance for that frame.
          super.restartGame();
        } else {
          super.handleLoaderEvents();
          super.tick();
          super.updateGame();
          // Frame pacing: if minFrameTime were 50 and the work took 20 ms, the thread sleeps 30 ms
          // and counts the frame as 50. A slower frame counts its real duration.
          super.speed = (int) (System.currentTimeMillis() - super.frameStart);

          if (super.speed < super.minFrameTime) {
            Thread.sleep(super.minFrameTime - super.speed);
            super.speed = super.minFrameTime;
          }

          super.lastTime += super.speed;
        }
      }
    } catch (InterruptedException e) {
      // Only the sleep can be interrupted; an interrupt ends the loop for good and the thread
      // exits after printing the trace.
      e.printStackTrace();
    }
  }

  public final void onStatusChanged( boolean status) { //状态改变
    if (status) {
      // Only a true status is stored, so a false one never cancels a restart already requested;
      // the run loop clears the flag once it acts.
      super.restartPending = status;
    }
  }

  public final void onConnectionError(SocketClient loader, Exception exception) {
    // The failed loader is stopped first, and the exception's message becomes the text of the
    // dialog pushed on top of the screen stack.
    loader.stop();
    ReloginDialog loginError = new ReloginDialog(this, exception.getMessage());
    getScreens().push(loginError);
  }
}
