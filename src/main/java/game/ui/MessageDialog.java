/*
 * Shows a message in a centered panel until the player confirms it, then runs the action chosen at
 * construction. Each constructor wraps the message into character lines that fit the canvas width
 * minus 30 pixels. It then records the widest line and the block height, registers the dialog on
 * the host's screen stack and hides the scene. paint uses those two measurements to center the
 * text. handleInput acts only while key 14 is down, while handleKey runs the same action for any
 * key press.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.net.NmgReader;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;

/**
 * Modal message dialog drawn over the current screen.
 *
 * <p>The action chosen at construction decides what confirming the dialog does: action 0
 * removes the dialog, 1 restarts the game, 2 opens the configured platform request and exits,
 * and 3 exits. A dialog with action 2 is inserted into the screen stack instead of pushed.
 * Showing the dialog hides the scene.</p>
 */
public final class MessageDialog extends GameScreen {

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Canvas canvas;
    private Vector lines;
    /**
     * Width of the widest wrapped line, measured once so paint can center the block horizontally.
     */
    private int textWidth;
    /**
     * Each line takes the font height plus 2 pixels, so 3 lines in a 12 pixel font give 42.
     */
    private int textHeight;
    /**
     * Stays 0 with the two-argument constructor, so confirming that dialog only removes it.
     */
    private int action = 0;

    public MessageDialog(Host screenManager, String message) {
        super(screenManager);
        this.canvas = screenManager.getThis();
        // Each element of the vector is a char array, and the 30 pixel allowance keeps a side
        // margin inside the canvas.
        this.lines = UiRenderer.wrapCharLines(message, this.font, this.canvas.getWidth() - 30);
        this.textWidth = 0;
        for (int i = 0; i < this.lines.size(); i++) {
            char[] cs = (char[]) this.lines.elementAt(i);
            int w = this.font.charsWidth(cs, 0, cs.length);
            if (w > this.textWidth) {
                this.textWidth = w;
            }
        }
        this.textHeight = this.lines.size() * (this.font.getHeight() + 2);
        screenManager.getScreens().push(this);
        screenManager.hideScene();
    }

    public MessageDialog(Host screenManager, String message, int closeObj) {
        super(screenManager);
        this.canvas = screenManager.getThis();
        this.action = closeObj;
        this.lines = UiRenderer.wrapCharLines(message, this.font, this.canvas.getWidth() - 30);
        this.textWidth = 0;
        for (int i = 0; i < this.lines.size(); i++) {
            char[] cs = (char[]) this.lines.elementAt(i);
            int w = this.font.charsWidth(cs, 0, cs.length);
            if (w > this.textWidth) {
                this.textWidth = w;
            }
        }
        this.textHeight = this.lines.size() * (this.font.getHeight() + 2);
        if (closeObj == 2) {
            screenManager.getScreens().insert(this);
        } else {
            screenManager.getScreens().push(this);
        }
        screenManager.hideScene();
    }

    @Override
    public final void init() {
    }

    @Override
    public final void paint(Graphics g) {
        g.setFont(this.font);
        int textX = (this.canvas.getWidth() - this.textWidth) / 2;
        // Top of the centered text block; the panel reaches 10 pixels above and below it and spans
        // the full canvas width.
        int y = (this.canvas.getHeight() - this.textHeight) / 2;
        UiRenderer.drawBackPanel(g, 0, y - 10, this.canvas.getWidth(), this.textHeight + 20);
        g.setColor(0xFF0000);
        for (int i = 0; i < this.lines.size(); i++) {
            char[] cs = (char[]) this.lines.elementAt(i);
            // In MIDP an anchor of 0 is treated as top-left, so each line starts at textX.
            g.drawChars(cs, 0, cs.length, textX, y, 0);
            y += this.font.getHeight() + 2;
        }
    }

    @Override
    public final boolean handleMessage(NmgReader reader) {
        return false;
    }

    @Override
    public final boolean update() {
        return false;
    }

    @Override
    public final boolean handleInput() {
        // An action outside 0 to 3 still returns true here, which consumes key 14 but leaves the
        // dialog open.
        if (this.host.isKeyDown(14)) {
            if (this.action == 0) {
                this.host.getScreens().remove(this);
            } else if (this.action == 1) {
                this.host.restartGame();
            } else if (this.action == 2) {
                // open url and quit game
                try {
                    // If the request fails, the exception is only printed and exit still follows.
                    this.host.getMidlet().platformRequest(GameConfig.noticeText);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                this.host.exit();
            } else if (this.action == 3) {
                this.host.exit();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void handleKey(int keyCode) {
        this.canvas.getGameAction(keyCode);
        // No key code is checked, so any press confirms. Actions 0 and 1 clear the host's key
        // state before the dialog goes away, while actions 2 and 3 exit without clearing it.
        if (this.action == 0) {
            this.host.clearKeys();
            this.host.getScreens().remove(this);
        } else if (this.action == 1) {
            this.host.clearKeys();
            this.host.restartGame();
        } else if (this.action == 2) {
            try {
                this.host.getMidlet().platformRequest(GameConfig.noticeText);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            this.host.exit();
        } else if (this.action == 3) {
            this.host.exit();
        }
    }
}
