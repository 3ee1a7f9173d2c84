/*
 * A yes/no confirmation panel: a wrapped white message above two buttons, with a flag recording
 * which answer is chosen. setPosition places the label and both buttons, so it must run before
 * paint or handleClick; clicks and setYesSelected change the flag, and paint turns the flag into
 * the buttons' pressed states.
 */
package game.ui;

import core.ui.GameScreen;
import core.ui.Host;

import javax.microedition.lcdui.Graphics;

public final class ConfirmItem extends GameScreen {

	private WrappedText label;
	private Button yesButton;
	private Button noButton;
	private int posX;
	private int posY;
	private boolean yesSelected;
	private String title;
	private int width;

	public ConfirmItem(final Host host, final String text, final int width, final String title) {
		super(host);
		this.yesSelected = true;
		this.width = width;
		this.yesButton = new Button(host, 4);
		this.noButton = new Button(host, 5);
		(this.label = new WrappedText(text, width - 30, 100, null)).updateSize();
		this.label.setTextColor(16777215);
		this.title = title;
	}

	public final String getTitle() {
		return this.title;
	}

	public final void setPosition(final int x, final int y) {
		this.posX = x;
		this.posY = y;
		this.label.setPosition(x + 15, y);
		// Buttons are centred on the panel's thirds; for width 240 their centres fall at x + 80
		// and x + 160, 15 px below the label.
		final int subWidth1 = this.width / 3;
		this.yesButton.setPosition(x + subWidth1 - this.yesButton.getWidth() / 2, y + this.label.getHeight() + 15);
		this.noButton.setPosition(x + subWidth1 + subWidth1 - this.noButton.getWidth() / 2,
				y + this.label.getHeight() + 15);
	}

	public final int getHeight() {
		// 30 is the 15 px gap above the buttons plus 15 px below them.
		return this.label.getHeight() + this.yesButton.getHeight() + 30;
	}

	public final int getWidth() {
		return this.width;
	}

	public final void setYesSelected(final boolean yesSelected) {
		this.yesSelected = yesSelected;
	}

	public final boolean isYesSelected() {
		return this.yesSelected;
	}

	public final boolean handleClick(final int x, final int y) {
		if (this.yesButton.contains(x, y)) {
			this.yesSelected = true;
			return true;
		}
		if (this.noButton.contains(x, y)) {
			this.yesSelected = false;
			return true;
		}
		return false;
	}

	public final void paint(final Graphics graphics) {
		UiRenderer.drawBackPanel(graphics, this.posX, this.posY, this.width,
				this.getHeight());
		this.label.paint(graphics);
		// Pressed states are reset from yesSelected on every paint, so the buttons show the flag
		// however it was last set.
		if (this.yesSelected) {
			this.yesButton.setPressed(true);
			this.noButton.setPressed(false);
		} else {
			this.yesButton.setPressed(false);
			this.noButton.setPressed(true);
		}
		this.yesButton.paint(graphics);
		this.noButton.paint(graphics);
	}
}
