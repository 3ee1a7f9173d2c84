/*
 * Shows a loading screen in one of two styles chosen by mode. Percent and download modes draw a
 * full-screen panel with a logo, a wrapped random help tip, and either a time-based percentage or
 * a received/total KB count. Default and sword modes draw a small wood panel with a sword image, a
 * filling bar and an animated caption. tick() advances the counter that drives the bar and
 * rebuilds the caption, and render() reads that state each frame. setUp() loads the images for the
 * current mode and must run before render() in that mode. Both styles stop drawing and call
 * hideScene once a time limit after startTime passes, unless useTimeLimit is off.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Rect;
import app.util.RandomUtil;
import core.ui.Host;
import core.ui.GameScreen;
import game.GameConfig;

public final class LoadingScreen extends GameScreen {

    private String msgConnect = new StringBuffer().append("正在连接").append(GameConfig.gameTitle).append(",请稍候").toString();

    private String msgLoading = "请稍候";

    private StringBuffer sb;

    private int tick = 0;

    /**
     * Field initializers run after super(host), so host is already set here.
     */
    private Font font = this.host.getFont();
    private long startTime;
    private boolean useTimeLimit = true;
    private Image img_logo = null;
    private Rect rect;

    private Image img_sword = null;
    private Image img_bg = null;
    private Image img_head = null;
    private int percent = 0;
    private int mode = 0;
    public static int MODE_DEFAULT = 0;
    public static int MODE_PERCENT = 1;
    public static int MODE_SWORD = 3;
    public static int MODE_DOWNLOAD = 2;//下载模式

    /**
     * W and H size the centred wood panel in default and sword modes. SPAN lifts the sword, bar
     * and caption above the screen centre. COUNT is the number of ticks in one bar cycle.
     */
    private static int W = 108;
    private static int H = 72;
    private static int SPAN = 8;
    private static int COUNT = 16;

    //logo图片的Y坐标
    private int y = 67;
    private String str = null;
    private Vector vec = null;

    private int tipX = 0;
    private int tipY = 0;

    /**
     * setUp() runs while mode still holds its initial 0, so construction always takes the sword
     * branch. Percent and download modes need setUp() and pickHelpTip() called again after construction,
     * or img_logo and vec stay null.
     */
    public LoadingScreen(Host host, int mode) {
        super(host);
        setUp();
        this.mode = mode;
    }

    public void setUp() {
        // Every call restarts the time limit and the time-based percentage from the current frame.
        this.startTime = this.host.getFrameStart();
        if ((mode == MODE_PERCENT) || (mode == MODE_DOWNLOAD)) {
            img_logo = UiRenderer.loadCachedImage("/ui/load.png");
            String[] arrayOfString = GameConfig.helpTips;
            if ((arrayOfString != null) && (arrayOfString.length != 0)) {
                this.font = this.host.getFont();
                tipX = 20;
                // tipY lies 60 below mid-screen, e.g. 220 on a 320-high screen. tipX also sets the
                // wrap margin used in pickHelpTip.
                tipY = this.host.getHeight() / 2 + 30 + 30;
            }
        } else if ((mode == MODE_DEFAULT) || (mode == MODE_SWORD)) {
            // Centres the W by H panel, e.g. at (66, 124) on a 240 by 320 screen.
            this.rect = new Rect((this.host.getWidth() - W) / 2, (this.host.getHeight() - H) / 2, W, H);
            img_sword = UiRenderer.loadCachedImage("/ui/loading_sword.png");
            img_bg = UiRenderer.loadCachedImage("/ui/loading_fill.png");
            img_head = UiRenderer.loadCachedImage("/ui/loading_top.png");
        }

        this.sb = new StringBuffer();

    }

    /**
     * Picks a random help tip and wraps it to the screen width minus tipX on each side. helpTips
     * must be non-null and non-empty here.
     */
    public void pickHelpTip() {
        String[] arrayOfString = GameConfig.helpTips;
        this.str = arrayOfString[RandomUtil.nextIntBelow(arrayOfString.length)];
        this.vec = UiRenderer.wrapCharLines(this.str, this.font, this.host.getWidth() - 2 * tipX);
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUseTimeLimit(boolean useTimeLimit) {
        this.useTimeLimit = useTimeLimit;
    }

    public int getMode() {
        return this.mode;
    }

    /** Switches the style after construction: setUp() and pickHelpTip() run again for the new mode. */
    public void setMode(int mode) {
        this.mode = mode;
        setUp();
        pickHelpTip();
    }

    public void setMessage(String message) {
        this.msgConnect = message;
    }

    public void resetTick() {
        this.tick = 0;
    }

    public void render(Graphics paramGraphics) {
        paramGraphics.setFont(this.font);
        //判断是否超时
        if (mode == MODE_SWORD) {
            // Sword mode stops after 20000 and the other modes after 40000 since startTime,
            // measured in getFrameStart's units. hideScene is then called and nothing is drawn
            // that frame.
            if ((this.host.getFrameStart() - this.startTime > 20000L) && (this.useTimeLimit == true)) {
                this.host.hideScene();
                return;
            }
        } else {
            if ((this.host.getFrameStart() - this.startTime > 40000L) && (this.useTimeLimit == true)) {
                this.host.hideScene();
                return;
            }
        }
        //是否为百分比模式.
        if ((mode == MODE_PERCENT) || (mode == MODE_DOWNLOAD)) {
            UiRenderer.drawBackPanel(paramGraphics, 0, 0, this.host.getWidth(), this.host.getHeight());

            // The percentage comes from elapsed time, not from loader progress: 20000 elapsed
            // gives 40, and at the 40000 limit it reaches 80.
            percent = (int) ((this.host.getFrameStart() - this.startTime) * 80 / 40000);

            int i = UiRenderer.getPadding();
            int width = this.host.getWidth();
            // The clip starts at the panel padding and is 6 narrower than the screen.
            paramGraphics.setClip(i, 0, width - 6, this.host.getHeight());
            paramGraphics.drawImage(img_logo, (this.host.getWidth() - img_logo.getWidth()) / 2, y, 20);
            paramGraphics.setColor(16777215);
            int i1 = tipX;
            int i2 = tipY;
            for (int i3 = 0; i3 < this.vec.size(); i3++) {
                char[] arrayOfChar = (char[]) this.vec.elementAt(i3);
                // The last wrapped line is centred. Earlier lines start at tipX.
                if (i3 == this.vec.size() - 1) {
                    i1 = (this.host.getWidth() - this.font.stringWidth(new String(arrayOfChar))) / 2;
                }
                paramGraphics.drawChars(arrayOfChar, 0, arrayOfChar.length, i1, i2, 0);
                i2 += this.font.getHeight() + 2;
            }
            if (percent >= 100) {
                percent = 100;
            }
            if (mode == MODE_PERCENT) {
                paramGraphics.drawString(new StringBuffer().append(this.percent).append("%").toString(), (this.host.getWidth() - this.font.stringWidth(new StringBuffer().append(this.percent).append("%").toString())) / 2, 20, 20);
            } else if (mode == MODE_DOWNLOAD) {
                // Nothing is drawn until the loader reports a packet length. Byte counts are shown
                // as whole KB, e.g. 51200 of 102400 bytes gives 50KB/100KB.
                if (this.host.getLoader().getPacketLength() != 0) {
                    String loadingRate = new StringBuffer().append(this.host.getLoader().getByteCount() / 1024).append("KB").append("/").append(this.host.getLoader().getPacketLength() / 1024).append("KB").toString();
                    int j = (this.host.getWidth() - this.font.stringWidth(loadingRate)) / 2;
                    int k = 20;
                    paramGraphics.drawString(loadingRate, j, k, 20);
                }
            }

        } else if ((mode == MODE_DEFAULT) || (mode == MODE_SWORD)) {
            //非百分比模式.
            UiRenderer.drawWoodPanel(paramGraphics, rect.x, rect.y, rect.width, rect.height);
            paramGraphics.drawImage(this.img_sword, this.host.getWidth() / 2, this.host.getHeight() / 2 - SPAN, Graphics.HCENTER | Graphics.VCENTER);
            //显示进度条.
            for (int i = 0; i < this.tick % COUNT; i++) {
                for (int j = 0; j < i; j++) {
                    // Segment COUNT-3 is the last one the loops reach, and it uses the head image
                    // one pixel lower than the fill.
                    if (j == COUNT - 3) {
                        paramGraphics.drawImage(this.img_head, this.host.getWidth() / 2 - this.img_sword.getWidth() / 2 + j * this.img_bg.getWidth() + 23, this.host.getHeight() / 2 - this.img_sword.getHeight() / 2 + 10 - SPAN, Graphics.TOP | Graphics.LEFT);
                    } else {
                        paramGraphics.drawImage(this.img_bg, this.host.getWidth() / 2 - this.img_sword.getWidth() / 2 + j * this.img_bg.getWidth() + 23, this.host.getHeight() / 2 - this.img_sword.getHeight() / 2 + 9 - SPAN, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            paramGraphics.setColor(211, 195, 14);
            // The caption stays blank until tick() has run with tick%9 above 0, which first
            // happens on its second call.
            paramGraphics.drawString(this.text, this.host.getWidth() / 2 - 20, this.host.getHeight() / 2 - SPAN + this.img_sword.getHeight() / 2 + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Caption drawn in default and sword modes and rebuilt by tick().
     */
    private String text = "";

    public boolean tick() {
        // These lines restore the defaults after setMessage(null), so the caption does not read
        // null.
        if (this.msgConnect == null) {
            this.msgConnect = new StringBuffer().append("正在连接").append(GameConfig.gameTitle).append(",请稍候").toString();
        }
        if (this.msgLoading == null) {
            this.msgLoading = "请稍候";
        }
        if (this.sb == null) {
            this.sb = new StringBuffer();
        }
        // Nine-tick dot cycle: tick%9 of 1 or 2 gives one dot, 3 to 5 gives two, 6 to 8 gives
        // three, and 0 keeps the previous text. Percent and download modes use msgConnect, and
        // default and sword modes use msgLoading.
        if (this.tick % 9 > 5) {
            if ((mode == MODE_PERCENT) || (mode == MODE_DOWNLOAD)) {
                this.sb.append(this.msgConnect);
            } else if ((mode == MODE_DEFAULT) || (mode == MODE_SWORD)) {
                this.sb.append(this.msgLoading);
            }
            this.sb.append("...");
            this.text = this.sb.toString();
            // sb is reused every tick, so it is emptied once its text is copied.
            sb.setLength(0);
        } else if (this.tick % 9 > 2) {
            if ((mode == MODE_PERCENT) || (mode == MODE_DOWNLOAD)) {
                this.sb.append(this.msgConnect);
            } else if ((mode == MODE_DEFAULT) || (mode == MODE_SWORD)) {
                this.sb.append(this.msgLoading);
            }
            this.sb.append("..");
            this.text = this.sb.toString();
            sb.setLength(0);
        } else if (this.tick % 9 > 0) {
            if ((mode == MODE_PERCENT) || (mode == MODE_DOWNLOAD)) {
                this.sb.append(this.msgConnect);
            } else if ((mode == MODE_DEFAULT) || (mode == MODE_SWORD)) {
                this.sb.append(this.msgLoading);
            }
            this.sb.append(".");
            this.text = this.sb.toString();
            sb.setLength(0);
        }
        this.tick++;
        // Always returns false. Only the counter and caption change here; drawing happens in
        // render().
        return false;
    }
}
