/*
 * A single-line text field drawn on a Canvas, whose editing is handed to a full-screen MIDP
 * TextBox and whose optional suggestions drop down below it as a list. show opens the list when
 * there are suggestions and otherwise switches the Display to the TextBox. commandAction takes the
 * TextBox result and switches back to the Canvas saved by show, so show must run before any
 * command arrives. The suggestion navigation methods return true only when the list is closed,
 * leaving that input to the caller. paint draws the title, the bevelled box, the text and the open
 * list from the shared rectangle r.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import app.Rect;

public final class TextField2 implements CommandListener {

	/**
	 * Drawn above the box, and used as the TextBox title unless customTitle holds non-blank text.
	 */
	private String title;
	private String customTitle;
	private Font f;
	/**
	 * Bounds of the input box; when a title is set, y is where the title starts and the box is
	 * drawn one title line lower.
	 */
	private Rect r;
	/**
	 * Bounds of the drop-down list, recomputed on position, height or suggestion changes whenever
	 * suggestions exist.
	 */
	private Rect rSuggestionRect;
	private String text;
	/**
	 * Wrapped copy of multi-line text, set only by commandAction; when it is null the text is
	 * drawn as one plain line.
	 */
	private WrappedText label;
	private TextBox textBox;
	private Command okCommand;
	private Command backCommand;
	private boolean locked;
	private boolean focused;
	private Vector suggestions;
	private boolean suggestionsOpen;
	/**
	 * -1 means the list is open with no row chosen.
	 */
	private int selectedSuggestion;
	private Image downArrowImage;
	private Canvas canvas;
	private Display display;
	private int inputMode;
	private int maxChars;
	/**
	 * Set by setHeight; lets accepted multi-line text be wrapped into label.
	 */
	private boolean showLabel;

	public TextField2(final String title, final int width, final Font f) {
		focused = false;
		suggestions = null;
		suggestionsOpen = false;
		selectedSuggestion = 0;
		downArrowImage = null;
		rSuggestionRect = new Rect();
		maxChars = 64;
		showLabel = false;
		locked = false;
		this.r = new Rect();
		// the font argument is not used; the field always uses the small system font
		this.f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.text = "";
		this.title = title;
		this.r.width = width;
		// The default box height is the font height plus 6 px.
		this.r.height = this.f.getHeight() + 6;
	}

	public final void setCustomTitle(final String customTitle) {
		this.customTitle = customTitle;
	}

	/**
	 * A custom height also turns on wrapping of accepted text.
	 */
	public final void setHeight(final int height) {
		this.r.height = height;
		this.showLabel = true;
		this.updateSuggestionBounds();
	}

	public final void setPosition(final int x, final int y) {
		this.r.x = x;
		this.r.y = y;
		this.updateSuggestionBounds();
	}

	public final void setFocused(final boolean focused) {
		this.focused = focused;
	}

	public final void addSuggestion(final String s) {
		if (s == null) {
			return;
		}
		if (this.suggestions == null) {
			this.suggestions = new Vector();
		}
		this.suggestions.addElement(s);
		this.updateSuggestionBounds();
		// The down-arrow image is reloaded for every added suggestion and dropped by
		// clearSuggestions.
		this.downArrowImage = UiRenderer.loadImage("/ui/down_show.png");
	}

	/**
	 * Empties the list and drops the arrow; the open flag and the selected index keep their
	 * values.
	 */
	public final void clearSuggestions() {
		if (this.suggestions == null || this.suggestions.size() == 0) {
			return;
		}
		this.suggestions.removeAllElements();
		this.downArrowImage = null;
	}

	public final int getSelectedSuggestion() {
		return this.selectedSuggestion;
	}

	public final boolean isFocused() {
		return this.focused;
	}

	public final void lock(final boolean value) {
		this.locked = value;
	}

	/**
	 * Null is ignored; any other text drops the wrapped label, so paint shows the new text as one
	 * line.
	 */
	public final void setText(final String text) {
		if (text != null) {
			this.text = text;
			this.label = null;
		}
	}

	public final String getText() {
		return this.text;
	}

	/**
	 * Adds one title line (font height + 4) when a title is set.
	 */
	public final int getTotalHeight() {
		if (this.title == null) {
			return this.r.height;
		}
		return this.r.height + this.f.getHeight() + 4;
	}

	public final int getX() {
		return this.r.x;
	}

	public final int getY() {
		return this.r.y;
	}

	public final int getWidth() {
		return this.r.width;
	}

	/**
	 * With a title, the tested area is moved down by font height + 6 and grown by font height + 4,
	 * then r is restored. With a 12 px font, a 20 px box and r.y = 100, the tested rectangle
	 * starts at 118 and is 36 px tall.
	 */
	public final boolean hitTest(final int x, final int y) {
		if (this.title == null) {
			return this.r.contains(x, y);
		}
		final int savedY = this.r.y;
		final int height = this.r.height;
		this.r.y += this.f.getHeight() + 6;
		this.r.height += this.f.getHeight() + 4;
		final boolean contains = this.r.contains(x, y);
		this.r.y = savedY;
		this.r.height = height;
		return contains;
	}

	/**
	 * Returns false at once when there are no suggestions. A tap on the field opens a closed list
	 * with no row chosen. On an open list, a tap inside copies the tapped row's text and closes
	 * the list; a tap outside only closes it and returns false.
	 */
	public final boolean handleTouch(final int x, final int y) {
		if (this.suggestions == null || this.suggestions.size() == 0) {
			return false;
		}
		if (!this.suggestionsOpen) {
			if (this.hitTest(x, y)) {
				this.suggestionsOpen = true;
				this.selectedSuggestion = -1;
				this.focused = true;
				return true;
			}
		} else {
			if (this.rSuggestionRect.contains(x, y)) {
				for (int i = 0; i < this.suggestions.size(); ++i) {
					// Each row is font height + 2 px tall, as in paint; with a 12 px font, row i
					// covers 14 px starting at rSuggestionRect.y + 14 * i.
					if (new Rect(this.rSuggestionRect.x,
							this.rSuggestionRect.y + i * (this.f.getHeight() + 2), this.rSuggestionRect.width,
							this.f.getHeight() + 2).contains(x, y)) {
						this.setText((String) this.suggestions.elementAt(this.selectedSuggestion = i));
						this.suggestionsOpen = false;
					}
				}
				return true;
			}
			this.suggestionsOpen = false;
		}
		return false;
	}

	/**
	 * When suggestions exist, the drop-down opens instead of the TextBox.
	 */
	public final void show(final Display display, final Canvas canvas) {
		if (this.locked) {
			return;
		}
		if (this.suggestions != null && this.suggestions.size() != 0) {
			this.suggestionsOpen = true;
			this.selectedSuggestion = -1;
			return;
		}
		this.display = display;
		this.canvas = canvas;
		// The TextBox is built only once. Its title, size limit and constraints are read only
		// here, so later setMaxChars calls do not reach it; its text is the field's on every show.
		if (this.textBox == null) {
			// The constraint comes from inputMode, so setInputMode affects the TextBox only if it
			// is called before the first show.
			this.textBox = new TextBox("", "", this.maxChars, this.inputMode);
			this.okCommand = new Command("\u786e\u5b9a", 4, 1);
			this.backCommand = new Command("\u8fd4\u56de", 2, 1);
			this.textBox.addCommand(this.okCommand);
			this.textBox.addCommand(this.backCommand);
			this.textBox.setCommandListener(this);
			if (this.customTitle == null || this.customTitle.trim().length() == 0) {
				this.textBox.setTitle(this.title);
			} else {
				this.textBox.setTitle(this.customTitle);
			}
		}
		// The TextBox starts from the field's current text on every show.
		this.textBox.setString(this.text);
		this.display.setCurrent(this.textBox);
	}

	/**
	 * Moves down the open list and stops at the last row.
	 */
	public final boolean nextSuggestion() {
		if (this.suggestionsOpen) {
			if (++this.selectedSuggestion > this.suggestions.size() - 1) {
				this.selectedSuggestion = this.suggestions.size() - 1;
			}
			return false;
		}
		return true;
	}

	/**
	 * Moves up the open list. From row 0 the index drops to -1 and is reset to 0, so the top row
	 * stays chosen once reached; from -1 it drops to -2 and is reset to -1.
	 */
	public final boolean previousSuggestion() {
		if (this.suggestionsOpen) {
			if (--this.selectedSuggestion == -2) {
				this.selectedSuggestion = -1;
				return false;
			}
			if (this.selectedSuggestion == -1) {
				this.selectedSuggestion = 0;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns false when it closed the list, and true if the list was already closed.
	 */
	public final boolean closeSuggestions() {
		if (this.suggestionsOpen) {
			this.suggestionsOpen = false;
			return false;
		}
		return true;
	}

	/**
	 * Closes the open list, and copies the chosen row's text only when a row is chosen.
	 */
	public final boolean acceptSuggestion() {
		if (this.suggestionsOpen) {
			if (this.selectedSuggestion != -1) {
				this.setText((String) this.suggestions.elementAt(this.selectedSuggestion));
				this.suggestionsOpen = false;
				return false;
			}
			this.suggestionsOpen = false;
			return false;
		} else {
			return true;
		}
	}

	public final boolean acceptSuggestionFromKey() {
		if (this.suggestionsOpen) {
			if (this.selectedSuggestion != -1) {
				this.setText((String) this.suggestions.elementAt(this.selectedSuggestion));
				this.suggestionsOpen = false;
				return false;
			}
			this.suggestionsOpen = false;
			return false;
		} else {
			return true;
		}
	}

	public final void setInputMode(final int inputMode) {
		this.inputMode = inputMode;
	}

	public final void setMaxChars(final int maxChars) {
		this.maxChars = maxChars;
	}

	private void updateSuggestionBounds() {
		if (this.suggestions == null || this.suggestions.size() == 0) {
			return;
		}
		// The list starts below the box plus one title line (font height + 4), is as wide as the
		// field and shifted 1 px right, and each suggestion adds font height + 2 px.
		this.rSuggestionRect = new Rect(this.r.x + 1,
				this.r.y + this.r.height + this.f.getHeight() + 4, this.r.width,
				(this.f.getHeight() + 2) * this.suggestions.size());
	}

	@Override
	public final void commandAction(final Command command, final Displayable displayable) {
		// Only a command with the same label as okCommand copies the TextBox text; any other
		// command leaves the text unchanged. Either way, the saved Canvas is set back to
		// full-screen mode and shown.
		if ("\u786e\u5b9a".equals(command.getLabel())) {
			this.text = this.textBox.getString();
			this.label = null;
			// A wrapped label is kept only when wrapping is on and the text needs more than one
			// line; single-line text is drawn plainly.
			if (this.showLabel && this.text.length() > 0) {
				this.label = new WrappedText(this.text, this.r.width, this.r.height, this.f);
				if (this.label.getLineCount() > 1) {
					this.label.setTextColor(16777215);
					// Placed one title line below r.y, where paint draws the box.
					this.label.setPosition(this.r.x, this.r.y + this.f.getHeight() + 4);
				} else {
					this.label = null;
				}
			}
		}
		this.canvas.setFullScreenMode(true);
		this.display.setCurrent(this.canvas);
	}

	public final void paint(final Graphics graphics) {
		graphics.setFont(this.f);
		int y = this.r.y;
		if (this.title != null) {
			graphics.setColor(164, 139, 101);
			graphics.drawString(this.title, this.r.x, this.r.y, 0);
			y += this.f.getHeight() + 4;
		}
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// Clipped to the box so long text is cut at its edge; the caller's clip is restored
		// afterwards.
		graphics.setClip(this.r.x, y, this.r.width, this.r.height);
		if (this.focused) {
			graphics.setColor(86, 80, 77);
		} else {
			graphics.setColor(22, 19, 15);
		}
		graphics.fillRect(this.r.x, y, this.r.width, this.r.height);
		if (this.text.trim().length() > 0) {
			graphics.setColor(16777215);
			// The clip is 4 px narrower, so text stops short of the right border.
			graphics.setClip(this.r.x, y, this.r.width - 4, this.r.height);
			// password constraint: the text is masked
			if (this.inputMode == 65536) {
				// Masked text sits 2 px above the box's lower edge.
				graphics.drawString("******", this.r.x + 4,
						y + this.r.height - 2 - this.f.getHeight(), 0);
			} else if (this.label != null) {
				this.label.paint(graphics);
			} else {
				graphics.drawString(this.text, this.r.x + 4, y + 2, 0);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Outer outline: four edges inset 2 px at each end, joined by diagonal corner strokes.
		graphics.setColor(125, 108, 110);
		graphics.drawLine(this.r.x + 2, y, this.r.x + 2 + this.r.width - 4, y);
		graphics.drawLine(this.r.x + 2, y + this.r.height,
				this.r.x + 2 + this.r.width - 4, y + this.r.height);
		graphics.drawLine(this.r.x, y + 2, this.r.x, y + 2 + this.r.height - 4);
		graphics.drawLine(this.r.x + this.r.width, y + 2, this.r.x + this.r.width, y + 2 + this.r.height - 4);
		graphics.drawLine(this.r.x, y + 2, this.r.x + 2, y);
		graphics.drawLine(this.r.x + 2 + this.r.width - 4, y, this.r.x + this.r.width, y + 2);
		graphics.drawLine(this.r.x + this.r.width, y + 2 + this.r.height - 4, this.r.x + 2 + this.r.width - 4,
				y + this.r.height);
		graphics.drawLine(this.r.x + 2, y + this.r.height, this.r.x, y + 2 + this.r.height - 4);
		// A darker inner outline of the same shape, 1 px further in.
		graphics.setColor(45, 36, 27);
		graphics.drawLine(this.r.x + 2 + 1, y + 1, this.r.x + 2 + this.r.width - 4 - 1, y + 1);
		graphics.drawLine(this.r.x + 2 + 1, y + this.r.height - 1,
				this.r.x + 2 + this.r.width - 4 - 1, y + this.r.height - 1);
		graphics.drawLine(this.r.x + 1, y + 2 + 1, this.r.x + 1, y + 2 + this.r.height - 4 - 1);
		graphics.drawLine(this.r.x + this.r.width - 1, y + 2 + 1, this.r.x + this.r.width - 1,
				y + 2 + this.r.height - 4 - 1);
		graphics.drawLine(this.r.x + 1, y + 2 + 1, this.r.x + 2 + 1, y + 1);
		graphics.drawLine(this.r.x + 2 + this.r.width - 4 - 1, y + 1, this.r.x + this.r.width - 1,
				y + 2 + 1);
		graphics.drawLine(this.r.x + this.r.width - 1, y + 2 + this.r.height - 4 - 1, this.r.x + 2 + this.r.width - 4 - 1,
				y + this.r.height - 1);
		graphics.drawLine(this.r.x + 2 + 1, y + this.r.height - 1, this.r.x + 1,
				y + 2 + this.r.height - 4 - 1);
		if (this.downArrowImage != null) {
			// Anchor 24 is right|top, so the arrow's right edge sits 2 px inside the box's right
			// edge.
			graphics.drawImage(this.downArrowImage, this.r.x + this.r.width - 2, y + 3, 24);
		}
		// The open list is filled, then outlined on the left, bottom and right, and the chosen row
		// gets a lighter band.
		if (this.suggestionsOpen) {
			graphics.setColor(22, 19, 15);
			graphics.fillRect(this.rSuggestionRect.x, this.rSuggestionRect.y, this.rSuggestionRect.width,
					this.rSuggestionRect.height);
			graphics.setColor(141, 141, 141);
			graphics.drawLine(this.rSuggestionRect.x, this.rSuggestionRect.y, this.rSuggestionRect.x,
					this.rSuggestionRect.y + this.rSuggestionRect.height);
			graphics.drawLine(this.rSuggestionRect.x, this.rSuggestionRect.y + this.rSuggestionRect.height,
					this.rSuggestionRect.x + this.rSuggestionRect.width - 1,
					this.rSuggestionRect.y + this.rSuggestionRect.height);
			graphics.drawLine(this.rSuggestionRect.x + this.rSuggestionRect.width - 1,
					this.rSuggestionRect.y, this.rSuggestionRect.x + this.rSuggestionRect.width - 1,
					this.rSuggestionRect.y + this.rSuggestionRect.height);
			for (int i = 0; i < this.suggestions.size(); ++i) {
				if (this.selectedSuggestion == i) {
					graphics.setColor(86, 80, 77);
					graphics.fillRect(this.rSuggestionRect.x + 1, this.rSuggestionRect.y + i * (this.f.getHeight() + 2),
							this.rSuggestionRect.width - 2, this.f.getHeight() + 2);
				}
				graphics.setColor(141, 141, 141);
				graphics.drawString((String) this.suggestions.elementAt(i), this.rSuggestionRect.x + 3,
						this.rSuggestionRect.y + i * (this.f.getHeight() + 2), 20);
			}
		}
	}
}
