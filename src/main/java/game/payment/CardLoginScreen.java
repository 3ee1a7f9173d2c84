/*
 * Collects a card number and password and sends them, with the channel and game ids from the
 * constructor, in one packet from PacketFactory.buildMailSend. init must run before paint or any
 * input method, because it creates every field and button. handleInput hit-tests a position from
 * the host, while handleKey moves one cursor between the two fields and two buttons. Both paths
 * use submitLogin for the left button and goBack, which only removes this screen from the host's
 * screen list, for the right one.
 */
package game.payment;

import core.ui.GameScreen;
import core.ui.Host;

import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Card no., password entry screen
 *
 */
public final class CardLoginScreen extends GameScreen {
    /**
     * Static, so every instance shares one password field and each init replaces it.
     */
    private TextField2 cardField;
    private static TextField2 passwordField;
    private Button leftButton;
    private Button rightButton;
    /**
     * Both ids start at -1, but the only constructor overwrites them; they go unchanged into the
     * login packet.
     */
    private int channelId = -1;
    private int gameId = -1;

    public CardLoginScreen(Host host, int channelId, int gameId) {
        super(host);
        this.channelId = channelId;
        this.gameId = gameId;
    }

    public final void init() {
        // Each field is the host width minus 30 wide and sits at x=15, so 15 pixels are left on
        // each side; on a 240-pixel host a field spans x 15 to 225.
        cardField = new TextField2("请输入卡号", host.getWidth() - 30, null);
        cardField.setMaxChars(30);
        passwordField = new TextField2("请输入密码", host.getWidth() - 30, null);
        passwordField.setMaxChars(30);
        cardField.setInputMode(0);
        passwordField.setInputMode(0);

        cardField.setPosition(15, 20);
        // The password field sits 5 pixels below the card field's full height. The card field
        // starts focused because handleKey does nothing until one field or button holds the
        // cursor.
        passwordField.setPosition(15, cardField.getY() + cardField.getTotalHeight() + 5);
        cardField.setFocused(true);

        leftButton = new Button(host, 4);
        rightButton = new Button(host, 1);

        UiRenderer.getPadding();
        // Both buttons share one row, placed the left button's height plus padding plus 1 above
        // the bottom edge. The left button is pinned at x=4, and the right button ends padding
        // plus 1 pixel inside the host width.
        leftButton.setPosition(4, host.getHeight() - leftButton.getHeight() - UiRenderer.getPadding() - 1);
        rightButton.setPosition(host.getWidth() - rightButton.getWidth() - UiRenderer.getPadding() - 1, host.getHeight() - leftButton.getHeight() - UiRenderer.getPadding() - 1);
    }

    public final void paint(Graphics g) {
        // The panel covers the whole host first, so the fields and buttons paint over it.
        UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
        cardField.paint(g);
        passwordField.paint(g);
        leftButton.paint(g);
        rightButton.paint(g);
    }

    public final boolean update() {
        return false;
    }

    public final boolean handleInput() {
        int ex, ey;
        // While key 14 is down, the host's input position is tested against the buttons and then
        // the fields, and only the first hit acts; a field that is hit opens its editor on the
        // host display.
        if (host.isKeyDown(14)) {
            ex = host.getInput().x;
            ey = host.getInput().y;

            if (leftButton.contains(ex, ey)) {
                submitLogin();
            } else if (rightButton.contains(ex, ey)) {
                goBack();
            } else if (cardField.hitTest(ex, ey)) {
                cardField.show(host.getDisplay(), host.getThis());
            } else if (passwordField.hitTest(ex, ey)) {
                passwordField.show(host.getDisplay(), host.getThis());
            }
            // The key is released and true returned even when nothing was hit.
            host.releaseKey(14);
            return true;
        }
        return false;
    }

    private void submitLogin() {
        String cardId = cardField.getText();
        String password = passwordField.getText();

        // A null or empty value in either field shows an error dialog and sends nothing. Otherwise
        // the packet is sent and scene 0 is shown, while this screen stays in the screen list.
        if (cardId == null || password == null || cardId.length() == 0 || password.length() == 0) {
            //invalid input
            new MessageDialog(host, "您的卡号密码不正确，请重新输入。");
            return;
        }
        host.getLoader().send(PacketFactory.buildMailSend(gameId, channelId, cardId, password));
        host.showScene(0);
    }

    private void goBack() {
        host.getScreens().remove(this);
    }

    public final void handleKey(int keyCode) {
        int gameAction;
        // Exactly one of four states takes direction keys: card field focused, password field
        // focused, left button pressed or right button pressed. Each handled move clears the old
        // state and sets the new one. The loop only repeats for fire on the right button, which
        // turns keyCode into the close key so the next pass reaches goBack.
        while (true) {
            if (keyCode == GameConfig.leftSoftKeyCode) {
                //OK
                submitLogin();
                return;
            }
            if (keyCode == GameConfig.closeKeyCode) {
                //Back button
                goBack();
                return;
            }
            gameAction = ((Canvas) host.getThis()).getGameAction(keyCode);
            if (cardField.isFocused()) {
                if (gameAction == 6) {
                    //down
                    cardField.setFocused(false);
                    passwordField.setFocused(true);
                    return;
                }
                if (gameAction == 8) {
                    cardField.show(host.getDisplay(), host.getThis());
                    return;
                }
                return;
            }
            if (passwordField.isFocused()) {
                if (gameAction == 1) {
                    //up
                    cardField.setFocused(true);
                    passwordField.setFocused(false);
                    return;
                }
                if (gameAction == 6) {
                    //down
                    leftButton.setPressed(true);
                    passwordField.setFocused(false);
                    return;
                }
                if (gameAction == 8) {
                    passwordField.show(host.getDisplay(), host.getThis());
                    return;
                }
                return;
            }
            if (leftButton.isPressed()) {
                if (gameAction == 1) {
                    //up
                    passwordField.setFocused(true);
                    leftButton.setPressed(false);
                    return;
                }
                if (gameAction == 5) {
                    //right
                    rightButton.setPressed(true);
                    leftButton.setPressed(false);
                    return;
                }
                if (gameAction == 8) {
                    //fire - ok
                    handleKey(GameConfig.leftSoftKeyCode);
                    return;
                }
                return;
            }
            if (!rightButton.isPressed()) {
                return;
            }
            if (gameAction == 1) {
                //up
                passwordField.setFocused(true);
                rightButton.setPressed(false);
                return;
            }
            if (gameAction == 2) {
                //left
                leftButton.setPressed(true);
                rightButton.setPressed(false);
                return;
            }
            if (gameAction != 8) {
                break;
            }
            //fire - back
            keyCode = GameConfig.closeKeyCode;
        }
    }
}
