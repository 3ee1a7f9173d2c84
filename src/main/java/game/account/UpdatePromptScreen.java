/*
 * Asks the player whether to update: a yes opens GameConfig.forumUrl through the MIDlet's
 * platformRequest and exits, and a no removes this screen. Taps and keys both end in
 * confirmUpdate, which clears the dialog.
 */
package game.account;

import core.ui.Host;
import core.ui.GameScreen;
import game.GameConfig;
import game.ui.ConfirmItem;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * 客户端更新对话框
 */
public final class UpdatePromptScreen extends GameScreen {
  private ConfirmItem dialog;
  private String message = null; // 要提示的信息

  public UpdatePromptScreen(Host base, String message) {
    super(base);
    this.message = message;
  }

  public void init() {
    // Built in init, so paint draws nothing before init runs.
    dialog = new ConfirmItem(host, message, host.getWidth(), "update");
    dialog.setPosition((host.getWidth() - dialog.getWidth()) / 2,
      (host.getHeight() - dialog.getHeight()) / 2);
  }

  public void paint(Graphics g) {
    if (dialog != null) {
      dialog.paint(g);
    }
  }

  private void confirmUpdate() {
    if (dialog.isYesSelected()) {
      try {
        // A failed request is only printed; the app exits anyway.
        host.getMidlet().platformRequest(GameConfig.forumUrl);
      } catch (ConnectionNotFoundException e) {
        e.printStackTrace();
      }
      host.exit();
    } else {
      host.getScreens().remove(this);
    }
    dialog = null;
  }

  public boolean handleInput() {
    if (host.isKeyDown(14)) {
      int tx = host.getInput().x;
      int ty = host.getInput().y;
      // A tap that the dialog reports as handled submits the current choice.
      if (dialog != null && dialog.handleClick(tx, ty)) {
        confirmUpdate();
      }
      host.releaseKey(14);
      return true;
    }
    if (dialog != null) // 如果正在显示确认对话框
    {
      // Keys 17 and 18 move the yes/no choice and 19 submits it; all keys are cleared afterwards.
      if (host.isKeyDown(17)) {
        dialog.setYesSelected(true);
      } else if (host.isKeyDown(18)) {
        dialog.setYesSelected(false);
      } else if (host.isKeyDown(19)) {
        confirmUpdate();
      }
      host.clearKeys();
      return true;
    }
    // Once confirmUpdate has cleared the dialog, input falls through to here.
    return false;
  }
}
