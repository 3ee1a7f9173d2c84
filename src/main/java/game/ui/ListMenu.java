/*
 * A vertical text menu drawn over tiled background images, with the selected row covered by a
 * second tiled image. The constructor measures the items to size the menu rectangle and the tile
 * counts, and setPosition places the menu. The selection moves by wrapping next/previous calls, by
 * a touch on a row, or by a number or # key matched against each item's first character. Both
 * images are static and loaded by the first constructor call, so every instance shares them.
 */
package game.ui;

import core.ui.Host;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.Rect;

public final class ListMenu {
	/**
	 * Used for measuring and drawing; this is the small system font unless the constructor is
	 * given one.
	 */
	private Font f;
	private Rect r;
	private String[] s;
	private int iSel;
	/**
	 * Per-item text colour, white by default and grey once dimmed.
	 */
	private int[] iItemColor;
	/**
	 * Tile counts are rounded up so the tiles cover the whole rectangle; paint clips away the
	 * overhang.
	 */
	private int iTilesAcross;
	private int iTilesDown;
	private int iRowHeight;
	private int iSelTilesDown;
	private char[] cShortcuts;
	private static Image bgImage;
	private static Image selectImage;

	public ListMenu(final String[] s, Font f) {
		this.f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.r = new Rect();
		this.cShortcuts = null;
		if (f != null) {
			this.f = f;
		}
		if (bgImage == null) {
			ListMenu.bgImage = UiRenderer.loadCachedImage("/ui/10.png");
		}
		if (ListMenu.selectImage == null) {
			ListMenu.selectImage = UiRenderer.loadCachedImage("/ui/31.png");
		}
		this.s = s;
		this.iItemColor = new int[this.s.length];
		for (int i = 0; i < this.iItemColor.length; ++i) {
			this.iItemColor[i] = 16777215;
		}
		this.r.width = 0;
		// Each row is the font height plus 4 px of padding.
		this.iRowHeight = this.f.getHeight() + 4;
		this.r.height = this.s.length * this.iRowHeight;
		this.cShortcuts = new char[this.s.length];
		for (int i = 0; i < this.s.length; ++i) {
			final int stringWidth = this.f.stringWidth(this.s[i]);
			if (stringWidth > this.r.width) {
				this.r.width = stringWidth;
			}
			if (this.s[i] != null && this.s[i].length() != 0) {
				// the first character of an item serves as its key shortcut
				final char firstChar = this.s[i].charAt(0);
				if (firstChar == 35) {
					this.cShortcuts[i] = '#';
				}
				if ((firstChar > 47 || firstChar < 58)) {
					this.cShortcuts[i] = firstChar;
				}
			}
		}
		// 20 px of margin is added to the widest item.
		this.r.width += 20;
		// Rounding up: with a 16 px tile and a width of 100, 100 / 16 is 6 with 4 left over, so 7
		// tiles across.
		this.iTilesAcross = this.r.width / ListMenu.bgImage.getWidth();
		if (this.r.width % ListMenu.bgImage.getWidth() != 0) {
			++this.iTilesAcross;
		}
		this.iTilesDown = this.r.height / ListMenu.bgImage.getHeight();
		if (this.r.height % ListMenu.bgImage.getHeight() != 0) {
			++this.iTilesDown;
		}
		this.iSelTilesDown = this.iRowHeight / ListMenu.bgImage.getHeight();
		if (this.iRowHeight % ListMenu.bgImage.getHeight() != 0) {
			++this.iSelTilesDown;
		}
	}

	/**
	 * Changes the row height after construction; the tile count across is left as it was.
	 */
	public final void setRowHeight(final int iRowHeight) {
		this.iRowHeight = iRowHeight;
		this.r.height = this.s.length * this.iRowHeight;
		this.iSelTilesDown = this.iRowHeight / ListMenu.bgImage.getHeight();
		if (this.iRowHeight % ListMenu.bgImage.getHeight() != 0) {
			++this.iSelTilesDown;
		}
	}

	/**
	 * From now on the item at index is painted grey (0x808080).
	 */
	public final void dimItem(final int index, final int value) {
		this.iItemColor[index] = 8421504;
	}

	/**
	 * Replaces the measured width and recounts the tiles across; the height is left as it was.
	 */
	public final void setWidth(final int width) {
		this.r.width = width;
		this.iTilesAcross = this.r.width / ListMenu.bgImage.getWidth();
		if (this.r.width % ListMenu.bgImage.getWidth() != 0) {
			++this.iTilesAcross;
		}
	}

	public final void setPosition(final int x, final int y) {
		this.r.x = x;
		this.r.y = y;
	}

	// always replaces the second entry, whatever index is passed
	public final void setItem(final int index, final String s) {
		if (1 < this.s.length) {
			this.s[1] = s;
			this.cShortcuts = new char[this.s.length];
			for (int i = 0; i < this.s.length; ++i) {
				// Here r.width can only grow, to a text plus the constructor's 20 px, and the tiles
				// across are recounted. It is never reduced to fit shorter text.
				final int stringWidth = this.f.stringWidth(this.s[i]);
				if (stringWidth + 20 > this.r.width) {
					this.setWidth(stringWidth + 20);
				}
				if (this.s[i] != null && this.s[i].length() != 0) {
					final char firstChar = this.s[i].charAt(0);
					if (firstChar == 35) {
						this.cShortcuts[i] = '#';
					}
					if ((firstChar > 47 || firstChar < 58)) {
						this.cShortcuts[i] = firstChar;
					}
				}
			}
		}
	}

	/**
	 * Wraps: stepping back from 0 lands on the last item.
	 */
	public final void selectPrevious() {
		if (--this.iSel < 0) {
			this.iSel = this.s.length - 1;
		}
	}

	public final void selectNext() {
		if (++this.iSel > this.s.length - 1) {
			this.iSel = 0;
		}
	}

	/**
	 * Returns the first item whose shortcut is c, or -1 if none matches.
	 */
	private int findShortcut(final char c) {
		if (this.cShortcuts == null || this.cShortcuts.length == 0) {
			return -1;
		}
		for (int i = 0; i < this.cShortcuts.length; ++i) {
			if (c == this.cShortcuts[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Keys are tested in the order 1 to 9, then 0, then 11 (mapped to '#'), and only the first key
	 * found held is acted on. Returns true only when an item carries the matching shortcut and
	 * becomes selected.
	 */
	public final boolean handleInput(final Host host) {
		if (host.isKeyDown(1)) {
			return this.selectIndex(this.findShortcut('1'));
		}
		if (host.isKeyDown(2)) {
			return this.selectIndex(this.findShortcut('2'));
		}
		if (host.isKeyDown(3)) {
			return this.selectIndex(this.findShortcut('3'));
		}
		if (host.isKeyDown(4)) {
			return this.selectIndex(this.findShortcut('4'));
		}
		if (host.isKeyDown(5)) {
			return this.selectIndex(this.findShortcut('5'));
		}
		if (host.isKeyDown(6)) {
			return this.selectIndex(this.findShortcut('6'));
		}
		if (host.isKeyDown(7)) {
			return this.selectIndex(this.findShortcut('7'));
		}
		if (host.isKeyDown(8)) {
			return this.selectIndex(this.findShortcut('8'));
		}
		if (host.isKeyDown(9)) {
			return this.selectIndex(this.findShortcut('9'));
		}
		if (host.isKeyDown(0)) {
			return this.selectIndex(this.findShortcut('0'));
		}
		if (host.isKeyDown(11)) {
			return this.selectIndex(this.findShortcut('#'));
		}
		return false;
	}

	/**
	 * Rejects out-of-range indexes, including the -1 that findShortcut returns for no match, and
	 * leaves the selection unchanged.
	 */
	public final boolean selectIndex(final int iSel) {
		if (iSel >= 0 && iSel < this.s.length) {
			this.iSel = iSel;
			return true;
		}
		return false;
	}

	public final int getItemCount() {
		if (this.s != null) {
			return this.s.length;
		}
		return 0;
	}

	public final int getSelectedIndex() {
		return this.iSel;
	}

	public final int getWidth() {
		return this.r.width;
	}

	public final int getHeight() {
		return this.r.height;
	}

	public final boolean handleTouch(final int x, final int y) {
		if (this.r.contains(x, y)) {
			// The row is the offset from the top divided by the row height; with 18 px rows a
			// touch 40 px down selects row 2. The index is stored before it is range-checked.
			this.iSel = (y - this.r.y) / this.iRowHeight;
			return this.iSel >= 0 && this.iSel < this.s.length;
		}
		return false;
	}

	public final void paint(final Graphics graphics) {
		graphics.setFont(this.f);
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// Background tiles are clipped to the menu rectangle, then the caller's clip is put back.
		graphics.setClip(this.r.x, this.r.y, this.r.width, this.r.height);
		for (int i = 0; i < this.iTilesAcross; ++i) {
			final int x = this.r.x + i * ListMenu.bgImage.getWidth();
			for (int j = 0; j < this.iTilesDown; ++j) {
				graphics.drawImage(ListMenu.bgImage, x, this.r.y + j * ListMenu.bgImage.getHeight(), 0);
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		for (int k = 0; k < this.s.length; ++k) {
			final int rowY = this.r.y + this.iRowHeight * k;
			if (this.iSel == k) {
				// The selection image is clipped to its row, so the last tile down does not spill
				// onto the next row.
				graphics.setClip(this.r.x, rowY, this.r.width, this.iRowHeight);
				for (int l = 0; l < this.iTilesAcross; ++l) {
					final int tileX = this.r.x + l * ListMenu.selectImage.getWidth();
					for (int tile = 0; tile < this.iSelTilesDown; ++tile) {
						graphics.drawImage(ListMenu.selectImage, tileX, rowY + tile * ListMenu.selectImage.getHeight(), 0);
					}
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			graphics.setColor(this.iItemColor[k]);
			// Each label is centred horizontally and vertically within its row.
			graphics.drawString(this.s[k], this.r.x + (this.r.width - this.f.stringWidth(this.s[k])) / 2,
					rowY + (this.iRowHeight - this.f.getHeight()) / 2, 0);
			graphics.setColor(125, 108, 110);
			// Every row gets an outline, drawn 1 px above the row's top.
			graphics.drawRect(this.r.x, rowY - 1, this.r.width, this.iRowHeight);
		}
	}
}
