package game.ui;

import javax.microedition.lcdui.Graphics;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;

/**
 * Paged text panel.
 *
 * <p>The panel can be initialized either inside a given rectangle or vertically centered on
 * the screen with a given width. It delegates wrapping, scrolling, and line storage to
 * {@link WrappedText}; this class only owns the optional back panel and key commands for
 * advancing or dismissing the text.</p>
 */
public final class TextPanel extends GameScreen {

    private WrappedText text = null;

    private boolean absBG;

    public TextPanel(Host screenManager, String str, int x, int y, int width, int height) {
        super(screenManager);
        // Bounds come first because the label is sized from area.
        setBounds(x, y, width, height);
        text = new WrappedText(str, bounds.width, bounds.height, screenManager.getFont());
        text.setPosition(bounds.x, bounds.y);
    }

    public TextPanel(Host screenManager, int x, int width, int color, int maxLines, String str) {
        super(screenManager);

        // The color argument is not passed on.
        text = new WrappedText(str, width, 2, maxLines, screenManager.getFont());
        // Vertical centring uses the height the label reports after wrapping; the bounds then
        // follow the label.
        text.setPosition(x, (screenManager.getHeight() - text.getHeight()) / 2);
        setBounds(text.getX(), text.getY(), text.getWidth(), text.getHeight());
    }

    /** Forwards a colour range to the underlying {@link WrappedText}. */
    public final void colorRange(int color, String str) {
        if (text != null) {
            text.colorRange(color, str);
        }
    }

    /** Sets the link text to highlight in the underlying WrappedText. */
    public final void setHighlight(String str) {
        if (text != null) {
            text.setHighlight(str);
        }
    }

    /** Returns the highlighted text's bounds, or null when there is no text. */
    public final Rect getBounds() {
        if (text != null) {
            return text.getHighlightBounds();
        }
        return null;
    }

    /** Sets whether the highlight is drawn filled. */
    public final void setHighlightFilled(boolean b) {
        if (text != null) {
            text.setHighlightFilled(b);
        }
    }

    /**
     * Controls whether the back panel is drawn behind the text.
     */
    public final void setDimmed(boolean b) {
        this.absBG = b;
    }

    /**
     * Moves the text to a new vertical position while preserving its current x-position.
     */
    public final void setVerticalOffset(int y) {
        // Requires text to be present. clearText and close leave it null.
        text.setPosition(text.getX(), y);
        setBounds(text.getX(), text.getY(), text.getWidth(), text.getHeight());
    }

    /** Draws the optional back panel followed by the paged text when it is available. */
    public final void paint(Graphics g) {
        if (absBG) {
            UiRenderer.drawBackPanel(g, bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (text != null) {
            text.paint(g);
        }
    }

    /** Scrolls the paged text; panels without text ignore the request. */
    public final void advance() {
        if (text != null && text.canScrollDown()) {
            text.scrollDown();
        }
    }

    /** Returns whether more text pages follow the page currently displayed. */
    public final boolean hasMore() {
        if (text != null) {
            return text.canScrollDown();
        }
        return false;
    }

    /** Returns the shared paged text. */
    public final WrappedText getText() {
        return text;
    }

    /** Drops the text model. */
    public final void clearText() {
        text = null;
    }

    private void close() {
        // After this, every null-guarded method here becomes a no-op.
        text = null;
        host.getScreens().remove(this);
    }

    private void advanceOrClose() {
        // With no text, hasMore is false, so this closes.
        if (hasMore()) {
            advance();
        } else {
            close();
        }
    }

    /** Keys 14 to 19 advance the text or close it after the last page; key 13 closes it. */
    @Override
    public final boolean handleInput() {
        // The first key found down wins. consume runs after advancing or closing, even once the
        // panel is removed.
        if (host.isKeyDown(14)) {
            advanceOrClose();
            consume(14);
            return true;
        }
        if (host.isKeyDown(19)) {
            advanceOrClose();
            consume(19);
            return true;
        }
        if (host.isKeyDown(15)) {
            advanceOrClose();
            consume(15);
            return true;
        }
        if (host.isKeyDown(16)) {
            advanceOrClose();
            consume(16);
            return true;
        }
        if (host.isKeyDown(17)) {
            advanceOrClose();
            consume(17);
            return true;
        }
        if (host.isKeyDown(18)) {
            advanceOrClose();
            consume(18);
            return true;
        }
        // Key 13 closes immediately, without showing remaining pages.
        if (host.isKeyDown(13)) {
            close();
            consume(13);
            return true;
        }

        return false;
    }
}
