/*
 * Lets the player invite someone into the guild by typing a nickname, with the same
 * field-and-two-buttons layout and key handling as the guild-creation screen. Confirming trims the
 * name. A blank one does nothing and keeps the screen open with no dialog. Otherwise it sends a
 * type 32002 request and removes the screen at once without waiting for any reply. handleMessage
 * returns false, so no packet is treated as handled here.
 */
package game.guild;

import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;

import core.ui.GameScreen;
import core.ui.Host;

import game.GameConfig;
import game.packet.PacketFactory;

import game.ui.Button;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;

public final class InviteMemberScreen extends GameScreen {
  private TextField2 nameInput;
  private Button confirmButton;
  private Button cancelButton;

  public InviteMemberScreen(Host host) {
    super(host);
  }

  public final void init() {
    nameInput = new TextField2("请输入需要添加的成员昵称", host.getWidth() - 30, null);
    nameInput.setMaxChars(10);
    nameInput.setInputMode(0);
    nameInput.setPosition(15, 20);
    nameInput.setFocused(true);
    confirmButton = new Button(host, 4);
    cancelButton = new Button(host, 1);
    confirmButton.setPosition(4, host.getHeight() - confirmButton.getHeight()
        - UiRenderer.getPadding() - 1);
    cancelButton.setPosition(host.getWidth() - cancelButton.getWidth() - UiRenderer.getPadding() - 1,
        host.getHeight() - confirmButton.getHeight() - UiRenderer.getPadding() - 1);
  }

  public final void paint(Graphics g) {
    UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
    nameInput.paint(g);
    confirmButton.paint(g);
    cancelButton.paint(g);
  }

  public final boolean handleMessage(NmgReader packet) {
    return false;
  }

  public final boolean handleInput() {
    if (host.isKeyDown(14)) {
      int touchX = host.getInput().x;
      int touchY = host.getInput().y;

      if (confirmButton.contains(touchX, touchY)) {
        inviteMember();
      } else if (cancelButton.contains(touchX, touchY)) {
        goBack();
      } else if (nameInput.hitTest(touchX, touchY)) {
        nameInput.show(host.getDisplay(), host.getThis());
      }

      host.releaseKey(14);
      return true;
    }

    return false;
  }

  private void inviteMember() {
    String name = nameInput.getText().trim();
    // A blank name returns silently, with no request and no message.
    if (name == null || name.length() == 0)
      return;

    SocketClient socketClient = host.getLoader();
    NmgWriter packet = PacketFactory.newPacket(32002);
    // The nickname goes out as UTF-8 under field 2000. PacketFactory.buildInviteMemberById uses
    // the same type 32002 but sends a long id under field 2053.
    packet.putUtf8String(2000, name);
    socketClient.send(packet);

    host.clearKeys();
    // The screen is removed right after sending, so any reply must be handled by another screen.
    host.getScreens().remove(this);
  }

  private void goBack() {
    host.getScreens().remove(this);
  }

  public final void handleKey(int keyCode) {
    if (keyCode == GameConfig.leftSoftKeyCode) {
      inviteMember();
      return;
    }
    if (keyCode == GameConfig.closeKeyCode) {
      goBack();
      return;
    }
    // Soft keys were matched on raw codes above. The focus moves here work as in the creation
    // screen: down from the field to confirm, right to cancel, left back, up to the field, and
    // fire acts on the active item.
    keyCode = host.getThis().getGameAction(keyCode);
    if (nameInput.isFocused()) {
      if (keyCode == 6) {
        nameInput.setFocused(false);
        confirmButton.setPressed(true);
      } else if (keyCode == 8) {
        nameInput.show(host.getDisplay(), host.getThis());
      }
    } else if (confirmButton.isPressed()) {
      if (keyCode == 1) {
        nameInput.setFocused(true);
        confirmButton.setPressed(false);
      } else if (keyCode == 5) {
        cancelButton.setPressed(true);
        confirmButton.setPressed(false);
      } else if (keyCode == 8)
        handleKey(GameConfig.leftSoftKeyCode);
    } else if (cancelButton.isPressed()) {
      if (keyCode == 1) {
        nameInput.setFocused(true);
        cancelButton.setPressed(false);
      } else if (keyCode == 2) {
        confirmButton.setPressed(true);
        cancelButton.setPressed(false);
      } else if (keyCode == 8)
        handleKey(GameConfig.closeKeyCode);
    }
  }
}
