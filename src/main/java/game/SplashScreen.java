/*
 * Shows the opening splash. For channel 1000 it plays a title animation of seven flash steps at
 * period 250, then steps through three centred roll images at period 1000; other channels show one
 * centred logo for a period of 3000. When the sequence ends it restarts the host, frees its images
 * and removes itself from the host's screen list. init() must run before paint() or update(),
 * since it loads the images and sets state.
 */
package game;

import core.ui.GameScreen;
import core.ui.Host;

import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameScreen {
    private Image[] rollFrames = new Image[3];
    private int rollIndex;
    private int flashIndex;
    private Image titleImage = null;
    private Image[] flashFrames = new Image[3];

    private Image gameLogo = null;
    private int state = 0;
    private int titleX = 0;
    private int titleY = 50;
    /**
     * flashX, flashOffsetY and flashFrameOrder are parallel: row k lists, for step k, each image's
     * x, its y offset from titleY and its index into flashFrames; the last, empty row draws
     * nothing.
     */
    private int[][] flashX = {{130}, {120, 125}, {132, 118}, {120, 92}, {88}, {93}, new int[0]};
    private Image channelLogo = null;

    private int[][] flashOffsetY = {{-44}, {-62, -62}, {12, -56}, {-6, -106}, {-100}, {-50}, new int[0]};

    private int[][] flashFrameOrder = {{0}, {0, 1}, {2, 1}, {2, 0}, {1}, {2}, new int[0]};

    public SplashScreen(Host host) {
        super(host);
    }

    public final void init() {
        if (GameConfig.channelId.equals("1000")) {
            rollFrames[0] = UiRenderer.loadImage("/roll1.png");
            rollFrames[1] = UiRenderer.loadImage("/roll2.png");
            rollFrames[2] = UiRenderer.loadImage("/roll3.png");

            for (int i = 0; i < flashFrames.length; i++) {
                flashFrames[i] = UiRenderer.loadImage("/flashing" + (i + 1) + ".png");
            }

            titleImage = UiRenderer.loadImage("/title.png");
            gameLogo = UiRenderer.loadImage("/gameLogo.png");
            rollIndex = 0;
            period = 250;
            state = 2;
            // Centres the title horizontally.
            titleX = (host.getWidth() - titleImage.getWidth()) / 2;
        } else {
            channelLogo = UiRenderer.loadImage("/channellogo.png");
            period = 3000;
        }
    }


    public final void release() {
        super.release();
        channelLogo = null;
        rollFrames = null;
        flashFrames = null;
        titleImage = null;

        System.gc();
        Thread.yield();
    }

    public final void paint(Graphics graphics) {
        if (GameConfig.channelId.equals("1000")) {
            if (state == 1) {
                // Centres the current roll image; >> binds looser than -, so it halves the
                // leftover space.
                graphics.drawImage(rollFrames[rollIndex], host.getWidth() - rollFrames[rollIndex].getWidth() >> 1, host.getHeight() - rollFrames[rollIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            } else if (state == 2) {
                graphics.setClip(0, 0, host.getWidth(), host.getHeight());
                graphics.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(gameLogo, (host.getWidth() - gameLogo.getWidth()) / 2, titleY + titleImage.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
                // Clipping to the title's rectangle means flash frames drawn at negative offsets
                // show only where they overlap the title.
                graphics.setClip(titleX, titleY, titleImage.getWidth(), titleImage.getHeight());

                // In state 2 flashIndex stays between 0 and 6, because update() switches state as
                // soon as it reaches 7.
                for (int i = 0; i < flashFrameOrder[flashIndex].length; i++) {
                    graphics.drawImage(flashFrames[flashFrameOrder[flashIndex][i]], flashX[flashIndex][i], titleY + flashOffsetY[flashIndex][i], Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            graphics.drawImage(channelLogo, host.getWidth() - channelLogo.getWidth() >> 1, host.getHeight() - channelLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean update() {
        if (GameConfig.channelId.equals("1000")) {
            if (state == 1) {
                if (tick(host.getSpeed())) {
                    rollIndex++;
                    // After the third roll image the splash ends.
                    if (rollIndex >= rollFrames.length) {
                        host.restart();
                        release();
                        host.getScreens().remove(this);
                        return true;
                    }
                }
            } else if (state == 2 && tick(host.getSpeed())) {
                flashIndex++;
                if (flashIndex >= flashFrameOrder.length) {
                    state = 1;
                    // The roll phase steps at period 1000; rollIndex starts at 0 from init().
                    period = 1000;
                    return true;
                }
            }
        } else if (tick(host.getSpeed())) {
            host.restart();
            release();
            host.getScreens().remove(this);
        }

        // Returns true on every path.
        return true;
    }
}
