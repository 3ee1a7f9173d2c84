/*
 * A dialog panel holding a text editor with a numeric constraint above two buttons, driven by
 * touch or keys. setPosition lays out the editor and buttons and must come before painting or
 * input. handleTouch and handleKey move one highlight among the editor and the two buttons, and
 * return 1 or 2 once the first or second button is chosen, else 0. getText then reads the editor's
 * value.
 */
package game.ui;

import core.ui.GameScreen;
import core.ui.Host;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import app.Rect;

public final class InputItem extends GameScreen {

	private String text;
	private TextField2 editor;
	private Button firstButton;
	private Button secondButton;
	private int posX;
	private int posY;
	private int width;

	public InputItem(final Host host, final String title, final int width, final String text) {
		super(host);
		this.width = width;
		this.firstButton = new Button(host, 4);
		this.secondButton = new Button(host, 5);
		(this.editor = new TextField2(title, width - 30, null)).setInputMode(2);
		this.editor.setFocused(true);
		this.text = text;
	}

	/**
	 * Returns the fourth constructor argument; the second argument became the editor's title.
	 */
	public final String getTitle() {
		return this.text;
	}

	public final void setMaxChars(final int maxChars) {
		if (this.editor != null) {
			this.editor.setMaxChars(maxChars);
		}
	}

	public final void setText(final String text) {
		if (this.editor != null) {
			this.editor.setText(text);
		}
	}

	public final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
		this.editor.setPosition(x + (this.width - this.editor.getWidth()) / 2, y + 15);
		final int subWidth1 = this.width / 3;
		// Buttons sit 30 px below the top of the panel plus the editor's full height including its
		// title line, centred on the panel's thirds.
		this.firstButton.setPosition(x + subWidth1 - this.firstButton.getWidth() / 2,
				y + this.editor.getTotalHeight() + 30);
		this.secondButton.setPosition(x + subWidth1 + subWidth1 - this.secondButton.getWidth() / 2,
				y + this.editor.getTotalHeight() + 30);
	}

	public final void selectFirst() {
		this.firstButton.setPressed(true);
		this.secondButton.setPressed(false);
		this.editor.setFocused(false);
	}

	public final int getHeight() {
		// The buttons start at y + editor height + 30, so 60 leaves 30 px under them.
		return this.editor.getTotalHeight() + this.firstButton.getHeight() + 60;
	}

	public final int getWidth() {
		return this.width;
	}

	public final String getText() {
		return this.editor.getText();
	}

	public final int handleTouch(final int x, final int y, final Display display, final Canvas canvas) {
		// One Rect is filled from each button's bounds in turn to hit-test it.
		final Rect rect = new Rect();
		rect.x = this.firstButton.getX();
		rect.y = this.firstButton.getY();
		rect.width = this.firstButton.getWidth();
		rect.height = this.firstButton.getHeight();
		if (rect.contains(x, y)) {
			this.firstButton.setPressed(true);
			this.secondButton.setPressed(false);
			this.editor.setFocused(false);
			return 1;
		}
		rect.x = this.secondButton.getX();
		rect.y = this.secondButton.getY();
		rect.width = this.secondButton.getWidth();
		rect.height = this.secondButton.getHeight();
		if (rect.contains(x, y)) {
			this.firstButton.setPressed(false);
			this.secondButton.setPressed(true);
			this.editor.setFocused(false);
			return 2;
		}
		if (this.editor.hitTest(x, y)) {
			// first tap focuses the editor, a tap on the focused editor opens the text box
			if (!this.editor.isFocused()) {
				this.editor.setFocused(true);
				this.secondButton.setPressed(false);
				this.firstButton.setPressed(false);
				return 0;
			}
			// Opening the TextBox also moves the highlight to the first button and drops focus
			// from the editor.
			this.editor.show(display, canvas);
			this.firstButton.setPressed(true);
			this.secondButton.setPressed(false);
			this.editor.setFocused(false);
		}
		return 0;
	}

	/**
	 * Key 2 highlights the first button, 5 the second, and 1 the editor; 6 moves from a focused
	 * editor to the first button. Key 8 returns the highlighted button's code, or opens the
	 * TextBox when the editor has focus. Any other key checks the inherited host for key states 13
	 * and 12, returning 2 or 1.
	 */
	public final int handleKey(final int key, final Display display, final Canvas canvas) {
		if (key == 2) {
			this.firstButton.setPressed(true);
			this.secondButton.setPressed(false);
			this.editor.setFocused(false);
		} else if (key == 5) {
			this.firstButton.setPressed(false);
			this.secondButton.setPressed(true);
			this.editor.setFocused(false);
		} else if (key == 1) {
			this.firstButton.setPressed(false);
			this.secondButton.setPressed(false);
			this.editor.setFocused(true);
		} else if (key == 6) {
			if (this.editor.isFocused()) {
				this.firstButton.setPressed(true);
				this.secondButton.setPressed(false);
				this.editor.setFocused(false);
			}
		} else if (key == 8) {
			if (this.firstButton.isPressed()) {
				return 1;
			}
			if (this.secondButton.isPressed()) {
				return 2;
			}
			if (this.editor.isFocused()) {
				this.editor.show(display, canvas);
				this.firstButton.setPressed(true);
				this.secondButton.setPressed(false);
				this.editor.setFocused(false);
			}
		} else {
			if (host.isKeyDown(13)) {
				return 2;
			}
			if (host.isKeyDown(12)) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Button pressed states are not set here; they come from the last touch or key.
	 */
	public final void paint(final Graphics graphics) {
		UiRenderer.drawBackPanel(graphics, this.posX, this.posY, this.width,
				this.getHeight());
		this.editor.paint(graphics);
		this.firstButton.paint(graphics);
		this.secondButton.paint(graphics);
	}
}
