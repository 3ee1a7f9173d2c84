/*
 * Two-stage exit screen: stage 0 asks for confirmation, and stage 1 shows a logo with promotional
 * text before leaving the application. init must run before paint and input, because it loads the
 * logo, takes the host font and precomputes the centred text positions. paint and handleInput both
 * branch on stage. Touch hits are tested against rectangles that match where the corner labels are
 * drawn, and keys 19/12 and 13 give the same two choices. Declining in stage 0 only removes the
 * page. Every stage 1 choice ends in host.exit, one after asking the platform to open
 * GameConfig.forumUrl.
 */
package game.craft;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.ui.UiRenderer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 退出页面。 */
public final class QuitPage extends GameScreen {

    /** logo 图片 */
    private Image logoImage = null;
    /** 字体 */
    private Font font = null;

    /** 标题 X 坐标 */
    private int titleX;
    /** 标题 Y 坐标 */
    private int titleY;
    /** 频道 X 坐标 */
    private int channelX;
    /** 频道 Y 坐标 */
    private int channelY;
    /** 网站 X 坐标 */
    private int websiteX;
    /** 网站 Y 坐标 */
    private int websiteY;
    /** 确认退出提示文本 X 坐标 */
    private int exitTextX;
    /** 确认退出提示文本 Y 坐标 */
    private int exitTextY;

    /** "更多精彩游戏" 文本 */
    private String title = "更多精彩游戏";
    /** 频道文本 */
    private String channel = "尽在游戏频道";
    /** 网站 */
    private String website = "wap.games.example";
    /** 确认退出提示文本 */
    private String exitText = "确认退出";
    /** 当前阶段：0-确认退出，1-引流 */
    private int stage = 0;

    public QuitPage(Host host) {
        super(host);
    }

    public void init() {
        logoImage = UiRenderer.loadImage("/ui/quit.png");
        font = host.getFont();

        // In the stage 1 text block, the channel line is centred vertically, with the title a
        // font height plus 5 px above it and the website the same distance below. Font 16 on a
        // 320-high screen gives y 131, 152 and 173.
        channelY = host.getHeight() / 2 - font.getHeight() / 2;
        titleY = channelY - font.getHeight() - 5;
        websiteY = channelY + font.getHeight() + 5;
        // The confirmation prompt uses the same vertical centring as the channel line.
        exitTextY = host.getHeight() / 2 - font.getHeight() / 2;

        // Each string is centred by subtracting half its measured width from the screen centre.
        // For example, a 96 px string on a 240 px screen starts at x 72.
        titleX = host.getWidth() / 2 - font.stringWidth(title) / 2;
        channelX = host.getWidth() / 2 - font.stringWidth(channel) / 2;
        websiteX = host.getWidth() / 2 - font.stringWidth(website) / 2;
        exitTextX = host.getWidth() / 2 - font.stringWidth(exitText) / 2;
    }

    public void paint(Graphics g) {
        // The screen is cleared to black first, because both stages draw only text and the logo
        // over it.
        g.setColor(0);
        g.fillRect(0, 0, host.getWidth(), host.getHeight());
        if (stage == 0) {
            g.setColor(255, 255, 255);
            g.drawString(exitText, exitTextX, exitTextY, 20);
            // Anchor 36 (BOTTOM|LEFT) puts the left label's bottom-left corner at (5, height-5).
            // Anchor 40 (BOTTOM|RIGHT) puts the right label's bottom-right corner at (width-5,
            // height-5).
            g.drawString("是", 5, host.getHeight() - 5, 36);
            g.drawString("否", host.getWidth() - 5, host.getHeight() - 5, 40);
            return;
        } else if (stage == 1) {
            // Anchor 3 (HCENTER|VCENTER) centres the logo on the screen; the text is drawn
            // afterwards so it lies on top.
            g.drawImage(logoImage, host.getWidth() / 2, host.getHeight() / 2, 3);
            g.setColor(255, 255, 255);
            g.drawString(title, titleX, titleY, 20);
            g.drawString(channel, channelX, channelY, 20);
            g.drawString(website, websiteX, websiteY, 20);
            g.drawString("退出", 5, host.getHeight() - 5, 36);
            g.drawString("确认", host.getWidth() - 5, host.getHeight() - 5, 40);
        }
    }

    public boolean handleInput() {
        if (host.isKeyDown(14)) {
            int touchX = host.getInput().x;
            int touchY = host.getInput().y;
            QuitPage page = this;
            if (page.stage == 0) {
                // The hit box rebuilds the left label's drawn area: left edge 5, top
                // height-5-fontHeight, one font height tall and as wide as the string. With a 16
                // px font on a 320 px screen it starts at y 299 and is 16 high.
                if (new Rect(5, page.host.getHeight() - 5 - page.font.getHeight(), page.font.stringWidth("是"), page.font.getHeight()).contains(touchX, touchY)) {
                    page.stage = 1;
                    page.host.clearKeys();
                } else if (new Rect(page.host.getWidth() - 5 - page.font.stringWidth("否"), page.host.getHeight() - 5 - page.font.getHeight(), page.font.stringWidth("否"), page.font.getHeight()).contains(touchX, touchY)) {
                    page.host.getScreens().remove(page);
                    page.host.clearKeys();
                }
            } else if (page.stage == 1) {
                if (new Rect(5, page.host.getHeight() - 5 - page.font.getHeight(), page.font.stringWidth("退出"), page.font.getHeight()).contains(touchX, touchY)) {
                    page.host.exit();
                    page.host.clearKeys();
                } else if (new Rect(page.host.getWidth() - 5 - page.font.stringWidth("确认"), page.host.getHeight() - 5 - page.font.getHeight(), page.font.stringWidth("确认"), page.font.getHeight()).contains(touchX, touchY)) {
                    // A failed platform request is only printed; the exit below runs either way.
                    try {
                        page.host.getMidlet().platformRequest(GameConfig.forumUrl);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    page.host.exit();
                    page.host.clearKeys();
                }
            }
            // The touch branch releases key 14 and reports the input as handled whether or not a
            // label was hit.
            host.releaseKey(14);
            return true;
        }
        // Without touch, keys 19 or 12 act as the left label and key 13 as the right label in each
        // stage; keys that match neither fall through.
        if (stage == 0) {
            if (host.isKeyDown(19) || host.isKeyDown(12)) {
                stage = 1;
                host.clearKeys();
                return true;
            } else if (host.isKeyDown(13)) {
                host.getScreens().remove(this);
                host.clearKeys();
                return true;
            }
        } else if (stage == 1) {
            // In stage 1 these key branches exit without clearing keys.
            if (host.isKeyDown(19) || host.isKeyDown(12)) {
                host.exit();
                return true;
            } else if (host.isKeyDown(13)) {
                try {
                    host.getMidlet().platformRequest(GameConfig.forumUrl);
                } catch (ConnectionNotFoundException ex) {
                    ex.printStackTrace();
                }
                host.exit();
                return true;
            }
        }
        // Input is reported as handled even for keys that match nothing.
        return true;
    }
}
