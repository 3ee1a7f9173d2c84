package game.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;

/**
 * Two-state button that renders a background image and a centered label.
 *
 * <p>The image alternates between normal and pressed states, and the two label colors swap
 * when the button is pressed. The inherited area is the image bounds, and a separate text
 * bounds rectangle is used during painting.</p>
 */
public final class Button extends GameScreen {

    /** Normal and pressed button backgrounds. */
    private Image[] images = new Image[2];
    /** Current index in {@link #images}; zero is normal and one is pressed. */
    private int state;
    /** Labels indexed by the value passed to the constructor. */
    private static final String[] BTN_STRINGS = {"完成", "返回", "接受", "删除", "确定", "取消", "选项", "添加", "领取"};
    /** Label currently rendered by this button. */
    private String text = "";
    /** Fill/highlight colors used to give the text a simple raised appearance. */
    private int[] textColor = {0x171804, 0xB49C7F};
    /** Font used to measure and draw the label. */
    private Font font;
    /** Bounds used for label placement. */
    private Rect textRect;
    private boolean pressed;

    public Button(Host screenManager, int labelIndex) {
        super(screenManager);
        // Only indices at or past the table length fall back to the literal "NULL". Negative
        // indices are not checked.
        this.text = labelIndex >= BTN_STRINGS.length ? "NULL" : BTN_STRINGS[labelIndex];
        images[0] = UiRenderer.loadCachedImage("/ui/14.png");
        images[1] = UiRenderer.loadCachedImage("/ui/33.png");
        // The area takes the normal image's size and is used for both states.
        bounds.width = images[0].getWidth();
        bounds.height = images[0].getHeight();
        textRect = new Rect();
        textRect.height = screenManager.getFont().getHeight();
        textRect.width = screenManager.getFont().stringWidth(this.text);
        // Measuring and drawing both use the host font, so the centring from textRect matches what
        // is drawn.
        font = screenManager.getFont();
    }

    /** Moves both the button image bounds and the centered label bounds. */
    public final void setPosition(int x, int y) {
        bounds.x = x;
        bounds.y = y;
        // Halving centres the label. For example, a 60-px button with a 24-px label puts the text
        // 18 px in. The extra 1 px on y nudges it down.
        textRect.x = bounds.x + (((bounds.width - textRect.width) >> 1));
        textRect.y = bounds.y + (((bounds.height - textRect.height) >> 1)) + 1;
    }

    /** Draws the current background image followed by the layered button label. */
    public final void paint(Graphics g) {
        if (bounds != null) {
            // Anchor 20 is TOP | LEFT.
            g.drawImage(images[state], bounds.x, bounds.y, 20);
        }

        if (textRect != null) {
            g.setFont(font);
            // When pressed, the two colours swap layers, so the offset copy is dark instead of
            // light.
            if (this.pressed) {
                g.setColor(textColor[1]);
                g.drawString(text, textRect.x, textRect.y, 20);
                g.setColor(textColor[0]);
                g.drawString(text, textRect.x + 1, textRect.y - 1, 20);
            } else {
                g.setColor(textColor[0]);
                g.drawString(text, textRect.x, textRect.y, 20);
                g.setColor(textColor[1]);
                g.drawString(text, textRect.x + 1, textRect.y - 1, 20);
            }
        }
    }

    /** Returns whether the button is in the pressed visual state. */
    public final boolean isPressed() {
        return pressed;
    }

    /** Updates the pressed visual state. */
    public final void setPressed(boolean b) {
        this.pressed = b;
        // The image index follows the flag, so the background and text colours always change
        // together.
        if (this.pressed) {
            state = 1;
        } else {
            state = 0;
        }
    }
}
