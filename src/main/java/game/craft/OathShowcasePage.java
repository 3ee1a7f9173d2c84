/*
 * Shows a paged 4×4 grid of up to 46 slots, each filled from a server list of entries that carry a
 * label, an optional sprite and a detail text. init requests the list with packet 60007 when none
 * is held and shows the loading scene; handleMessage parses the reply into entries, hides that
 * scene and calls loadPendingEntries, which asks in one batch for sprites missing from the host's
 * object cache. The 24002 reply goes to applyDetailPacket, which hands the pack to the media
 * manager and reattaches cached sprites through the saved indexes. selectedIndex and pageOffset
 * drive both paint and input, and choosing a slot pushes a popup with that entry's tag.
 */
package game.craft;

import app.Rect;
import app.codec.ByteCodec;
import app.battle.unit.ObjectEntry;
import app.battle.unit.SpriteFrame;
import app.net.NmgReader;
import app.net.NmgWriter;
import core.ui.GameScreen;
import core.ui.Host;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.TextPanel;
import game.ui.UiRenderer;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OathShowcasePage extends GameScreen {
	private Font font;

	/**
	 * Full-screen frame drawn behind everything else.
	 */
	private Rect frameRect;

	/**
	 * Grid area between the header image and the back button; its height is set only after the
	 * back button is placed.
	 */
	private Rect listRect;

	/**
	 * Horizontal space before, between and after the slots: five gaps around four columns. rowGap
	 * does the same vertically.
	 */
	private int colGap;

	private int rowGap;

	/**
	 * Absolute slot index from 0 to maxCount - 1, not relative to the visible page.
	 */
	private int selectedIndex;

	/**
	 * Number of grid rows scrolled past, so the first visible slot is pageOffset * colCount.
	 */
	private int pageOffset;

	/**
	 * Size of the highlight frame, 6 pixels larger than the slot image so it sits 3 pixels outside
	 * on each side.
	 */
	private int slotWidth;

	private int slotHeight;

	private Image headerImage;

	private Image slotImage;

	private Image arrowImage;

	private Rect prevButtonRect;

	private Rect nextButtonRect;

	/**
	 * rowCount by colCount is the visible grid; maxCount is the total number of slots, drawn
	 * whether or not entries fill them.
	 */
	private static int rowCount;

	private static int colCount;

	private static int maxCount;

	/**
	 * Null until the 60007 reply arrives. A list shorter than maxCount leaves the trailing slots
	 * with only their frame.
	 */
	private ObjectEntry[] entries;

	private Image defaultAvatar;

	private Button backButton;

	/**
	 * Scratch coordinates, overwritten on each pass of the paint and touch loops.
	 */
	private int slotX;

	private int slotY;

	private Rect touchRect;

	private TextPanel detailPopup;

	/**
	 * pendingIds[k] is the id of the entry at index pendingIndexes.elementAt(k); applyDetailPacket
	 * relies on this pairing.
	 */
	private int[] pendingIds;

	private Vector pendingIndexes;

	static {
		rowCount = 4;
		colCount = 4;
		maxCount = 46;
	}

	public OathShowcasePage(Host main) {
		super(main);
		font = null;
		frameRect = null;
		listRect = null;
		headerImage = null;
		slotImage = null;
		arrowImage = null;
		defaultAvatar = null;
		prevButtonRect = null;
		nextButtonRect = null;
		backButton = null;
		detailPopup = null;
		pendingIds = null;
		pendingIndexes = null;
		colGap = 0;
		rowGap = 0;
		selectedIndex = 0;
		pageOffset = 0;
		slotWidth = 0;
		slotHeight = 0;
		entries = null;
		slotX = 0;
		slotY = 0;
		touchRect = null;
	}

	@Override
	public void init() {
		font = host.getFont();
		frameRect = new Rect(0, 0, host.getWidth(), host.getHeight());
		headerImage = UiRenderer.loadCachedImage("/ui/" + "stat01" + ".png");
		slotImage = UiRenderer.loadCachedImage("/ui/" + "back_hero" + ".png");
		arrowImage = UiRenderer.loadCachedImage("/ui/" + "50" + ".png");
		defaultAvatar = UiRenderer.loadCachedImage("/ui/" + "default" + ".png");
		backButton = new Button(host, 1);
		backButton.setPosition(host.getWidth() - backButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- backButton.getHeight() - UiRenderer.getPadding() - 1);
		listRect = new Rect(5, 5 + headerImage.getHeight() + 5,
				host.getWidth() - 10, 0);
		// listRect.y is 10 plus the header height, so this height ends the grid 5 pixels above the
		// back button.
		listRect.height = backButton.getY() - 5 - headerImage.getHeight() - 10;
		// Four slot images and five equal gaps share the width, e.g. width 230 and 40-pixel slots
		// give (230 - 160) / 5 = 14.
		colGap = (listRect.width - (slotImage.getWidth() << 2)) / 5;
		rowGap = (listRect.height - (slotImage.getHeight() << 2)) / 5;
		// Both arrow buttons are half of arrowImage wide and centred horizontally. paint clips each
		// to its rect so that only one half of the image shows.
		prevButtonRect = new Rect(host.getWidth() / 2 - arrowImage.getWidth()
				/ 4, listRect.y + 5, arrowImage.getWidth() / 2, arrowImage
				.getHeight());
		// The next arrow sits 5 pixels above the bottom of the list and the prev arrow 5 pixels
		// below its top.
		nextButtonRect = new Rect(host.getWidth() / 2 - arrowImage.getWidth()
				/ 4, listRect.y + listRect.height - 5 - arrowImage.getHeight(),
				arrowImage.getWidth() / 2, arrowImage.getHeight());
		slotWidth = slotImage.getWidth() + 6;
		slotHeight = slotImage.getHeight() + 6;
		// An empty held list is treated like a missing one and requested again; the loading scene
		// stays until handleMessage hides it.
		if (entries == null || entries.length == 0) {
			NmgWriter pkt = PacketFactory.newPacket(60007);
			host.getLoader().send(pkt);
			host.showScene(0);
		} else {
			loadPendingEntries();
		}
	}

	/**
	 * Looks up each visible entry's sprite in the object cache by id and collects the misses, with
	 * their indexes into entries, for one batch query. Hidden entries get no lookup. When nothing
	 * is missing no packet is sent and pendingIds keeps its earlier value.
	 */
	private void loadPendingEntries() {
		Vector pending = new Vector();
		pendingIndexes = new Vector();
		for (int i = 0; i < entries.length; ++i) {
			if (entries[i].visible) {
				entries[i].sprite = (SpriteFrame) host.getMenus().getObjectCache().get(
						new Integer(entries[i].id));
				if (entries[i].sprite == null) {
					pending.addElement(entries[i]);
					pendingIndexes.addElement(new Integer(i));
				}
			}
		}
		if (pending.size() > 0) {
			pendingIds = new int[pending.size()];
			for (int i = 0; i < pendingIds.length; ++i) {
				pendingIds[i] = ((ObjectEntry) pending.elementAt(i)).id;
			}
			NmgWriter pkt = PacketFactory.buildBatchQuery(pendingIds);
			host.getLoader().send(pkt);
		}
	}

	@Override
	public boolean handleMessage(NmgReader pkt) {
		switch (pkt.getType()) {
		case 60007: {
			byte[] packData = pkt.getBytes(16002);
			ObjectEntry[] parsed;
			if (packData == null) {
				parsed = new ObjectEntry[0];
			} else {
				// entry count, then per entry: id, visible flag, label and tag
				int offset = 0;
				// A buffer shorter than the 4-byte count yields no entries.
				int count = packData.length < 4 ? 0 : ByteCodec.bytesToInt(
						packData, 0);
				offset += 4;
				// Each entry needs at least 13 bytes (4 for the id, 1 for the flag and two 4-byte
				// lengths), so a negative count, or one the buffer cannot hold (above 2 for 30
				// bytes, since (30 - 4) / 13 = 2), becomes zero.
				if (count < 0 || count > (packData.length - offset) / 13) {
					count = 0;
				}
				parsed = new ObjectEntry[count];
				int parsedCount = 0;
				for (int i = 0; i < count; ++i) {
					// Parsing stops at the first entry whose fields no longer fit; the entries
					// read before it are kept.
					if (packData.length - offset < 13) {
						break;
					}
					ObjectEntry entry = new ObjectEntry();
					entry.id = ByteCodec.bytesToInt(packData, offset);
					offset += 4;
					// Only the byte value 1 marks an entry visible.
					entry.visible = packData[offset] == 1;
					offset++;
					int labelLength = ByteCodec.bytesToInt(packData, offset);
					offset += 4;
					// The label may not run into the 4 bytes that the tag length still needs.
					if (labelLength < 0
							|| labelLength > packData.length - offset - 4) {
						break;
					}
					entry.label = ByteCodec.readString(packData, offset,
							labelLength);
					offset += labelLength;
					int tagLength = ByteCodec.bytesToInt(packData, offset);
					offset += 4;
					if (tagLength < 0 || tagLength > packData.length - offset) {
						break;
					}
					entry.tag = ByteCodec.readString(packData, offset,
							tagLength);
					offset += tagLength;
					parsed[i] = entry;
					parsedCount++;
				}
				// Parsing stops at a break, so the filled slots are contiguous; trimming keeps
				// nulls out of entries.
				if (parsedCount < count) {
					ObjectEntry[] complete = new ObjectEntry[parsedCount];
					System.arraycopy(parsed, 0, complete, 0, parsedCount);
					parsed = complete;
				}
			}
			entries = parsed;
			loadPendingEntries();
			host.hideScene();
			return true;
		}
		case 24002:
			return applyDetailPacket(pkt);
		}
		// Other packet types are reported as not handled.
		return false;
	}

	/**
	 * Loads the sprite pack, then reattaches sprites to the entries that were pending. This
	 * happens only while both pending lists still have matching sizes. The packet is always
	 * reported as handled.
	 */
	private boolean applyDetailPacket(NmgReader pkt) {
		{
			byte[] packData = pkt.getBytes(3003);
			host.getMediaManager().handlePacketByType(packData, 4);
			if (pendingIds != null && pendingIndexes != null
					&& pendingIndexes.size() == pendingIds.length) {
				for (int i = 0; i < pendingIds.length; ++i) {
					int entryIndex = ((Integer) pendingIndexes.elementAt(i))
							.intValue();
					// A sprite still missing from the cache stays null, and paint then shows
					// defaultAvatar if the entry is visible.
					entries[entryIndex].sprite = (SpriteFrame) host.getMenus()
							.getObjectCache().get(new Integer(pendingIds[i]));
				}
			}
		}
		return true;
	}

	@Override
	public void paint(Graphics g) {
		g.setFont(font);
		UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
		UiRenderer.drawPack01Frame(g, frameRect);
		UiRenderer
				.drawPack04Frame(g, listRect);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, used by every draw on this page.
		g.drawImage(headerImage, (host.getWidth() - headerImage.getWidth()) / 2,
				5, 20);
		// The title text is centred on the header image both ways.
		int labelWidthHeader = font.stringWidth("\u7ed3\u4e49\u5c55\u793a");
		g.setColor(233, 133, 3);
		g.drawString("\u7ed3\u4e49\u5c55\u793a",
				(host.getWidth() - labelWidthHeader) / 2,
				5 + (headerImage.getHeight() - font.getHeight()) / 2, 20);
		g.setColor(16777215);
		// Draws up to 16 slots for the current page, skipping slots past maxCount. Slot i shows
		// entry i + pageOffset*colCount, where the list holds one.
		for (int i = 0; i < rowCount * colCount; ++i) {
			if (maxCount - pageOffset * colCount <= i) {
				continue;
			}
			// Slot i is in column i % colCount and row i / colCount, e.g. slot 6 is in column 2,
			// row 1.
			slotX = listRect.x + colGap
					+ (colGap + slotImage.getWidth()) * (i % colCount);
			slotY = listRect.y + rowGap
					+ (rowGap + slotImage.getHeight()) * (i / colCount);
			g.drawImage(slotImage, slotX, slotY, 20);
			if (entries != null
					&& entries.length > i + pageOffset * colCount
					&& entries[i + pageOffset
							* colCount] != null) {
				// The label is centred on the slot and drawn 2 pixels below it; a label wider than
				// the slot overhangs both sides equally.
				g.drawString(entries[i + pageOffset * colCount].label, slotX
						- (font.stringWidth(entries[i + pageOffset * colCount].label) - slotImage
								.getWidth()) / 2, slotY + slotImage.getHeight()
						+ 2, 20);
			}
			if (entries != null
					&& entries.length > i + pageOffset * colCount
					&& entries[i + pageOffset
							* colCount] != null
					&& entries[i + pageOffset * colCount].sprite != null
					&& entries[i + pageOffset * colCount].sprite.sheet != null) {
				// The first sprite region is drawn with its centre at (slotX + 15, slotY + 13),
				// e.g. a 30×26 region starts exactly at the slot corner.
				g
						.drawRegion(
								entries[i + pageOffset * colCount].sprite.sheet,
								entries[i + pageOffset * colCount].sprite.regions[0][0],
								entries[i + pageOffset * colCount].sprite.regions[0][1],
								entries[i + pageOffset * colCount].sprite.regions[0][2],
								entries[i + pageOffset * colCount].sprite.regions[0][3],
								0,
								slotX
										- (entries[i + pageOffset * colCount].sprite.regions[0][2] >> 1)
										+ 15,
								slotY
										- (entries[i + pageOffset * colCount].sprite.regions[0][3] >> 1)
										+ 13, 20);
			} else if (entries != null
					&& entries.length > i + pageOffset * colCount
					&& entries[i + pageOffset
							* colCount] != null
					&& entries[i + pageOffset * colCount].visible) {
				// A visible entry without a sprite shows defaultAvatar centred in the slot; a
				// hidden one shows only its frame and label.
				g.drawImage(defaultAvatar, slotX
						+ (slotImage.getWidth() - defaultAvatar.getWidth())
						/ 2, slotY
						+ (slotImage.getHeight() - defaultAvatar.getHeight())
						/ 2, 20);
			}
		}
		// Converts the selection to a slot on the visible page, e.g. selectedIndex 18 with
		// pageOffset 3 gives slot 6, column 2, row 1. Two nested rectangles, 3 and 2 pixels
		// outside the slot, form the highlight.
		int i = selectedIndex - pageOffset * colCount;
		g.setColor(233, 133, 3);
		g.drawRect(listRect.x + colGap
				+ (colGap + slotImage.getWidth()) * (i % colCount) - 3,
				listRect.y + rowGap - 3
						+ (rowGap + slotImage.getHeight()) * (i / colCount),
				slotWidth, slotHeight);
		g.setColor(253, 217, 3);
		g.drawRect(listRect.x + colGap
				+ (colGap + slotImage.getWidth()) * (i % colCount) - 2,
				listRect.y + rowGap - 2
						+ (rowGap + slotImage.getHeight()) * (i / colCount),
				slotWidth - 2, slotHeight - 2);
		// The clip shows the left half of arrowImage for prev; for next the image is shifted left
		// by half its width, so the right half shows.
		g.setClip(prevButtonRect.x, prevButtonRect.y, prevButtonRect.width,
				prevButtonRect.height);
		g.drawImage(arrowImage, prevButtonRect.x, prevButtonRect.y, 20);
		g.setClip(nextButtonRect.x, nextButtonRect.y, nextButtonRect.width,
				nextButtonRect.height);
		g.drawImage(arrowImage, nextButtonRect.x - (arrowImage.getWidth() >> 1),
				nextButtonRect.y, 20);
		// The clip is reset to the whole screen before the back button and the base class paint.
		g.setClip(0, 0, host.getWidth(), host.getHeight());
		backButton.paint(g);
		super.paint(g);
	}

	@Override
	public boolean handleInput() {
		// Key 14 is a pointer press at host.getInput(). Back closes, the arrow rects page, and
		// otherwise the first slot hit is selected and its detail opened. The key is released and
		// the press reported handled.
		if (host.isKeyDown(14)) {
			int tx = host.getInput().x;
			int ty = host.getInput().y;
			if (backButton.contains(tx, ty)) {
				close();
			} else if (prevButtonRect.contains(tx, ty)) {
				pageUp();
			} else if (nextButtonRect.contains(tx, ty)) {
				pageDown();
			} else {
				for (int i = 0; i < rowCount * colCount; ++i) {
					// Skips slots past maxCount on this page; rowCount equals colCount, so this
					// matches the bound paint uses.
					if (maxCount - pageOffset * rowCount <= i) {
						continue;
					}
					slotX = listRect.x + colGap
							+ (colGap + slotImage.getWidth()) * (i % colCount);
					slotY = listRect.y + rowGap
							+ (rowGap + slotImage.getHeight())
							* (i / colCount);
					touchRect = new Rect(slotX, slotY, slotImage.getWidth(),
							slotImage.getHeight());
					if (touchRect.contains(tx, ty)) {
						selectedIndex = pageOffset * rowCount + i;
						openDetail();
						break;
					}
				}
			}
			host.releaseKey(14);
			return true;
		}
		// Keys 15 and 16 move the selection one row and keys 17 and 18 one column; these paths
		// return false.
		if (host.isKeyDown(15)) {
			pageUp();
			host.clearKeys();
		} else if (host.isKeyDown(16)) {
			pageDown();
			host.clearKeys();
		} else if (host.isKeyDown(17)) {
			if (selectedIndex % colCount != 0) {
				selectedIndex -= 1;
			}
			host.clearKeys();
		} else if (host.isKeyDown(18)) {
			// Moving right stops at the last column and at maxCount, e.g. from 45 the step to 46
			// is undone.
			if (selectedIndex % colCount != colCount - 1) {
				selectedIndex += 1;
				if (selectedIndex >= maxCount) {
					selectedIndex -= 1;
				}
			}
			host.clearKeys();
		} else if (host.isKeyDown(19) || host.isKeyDown(12)) {
			openDetail();
			host.clearKeys();
		} else if (host.isKeyDown(13)) {
			close();
			return true;
		}
		return false;
	}

	private void openDetail() {
		// A slot past the entries received, or any slot before the list arrives, opens nothing.
		if (entries == null || selectedIndex >= entries.length) {
			return;
		}
		// The popup spans the full width and the middle half of the height, starting at height /
		// 4.
		detailPopup = new TextPanel(host, entries[selectedIndex].tag, 0,
				host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
		detailPopup.setDimmed(true);
		host.getScreens().push(detailPopup);
	}

	/**
	 * Moves up one row unless the selection is in the first row. From the top visible row the page
	 * also scrolls, e.g. selectedIndex 17 with pageOffset 4 is row 0, so pageOffset becomes 3 and
	 * selectedIndex 13.
	 */
	private void pageUp() {
		int row = (selectedIndex - pageOffset * colCount) / colCount;
		if (selectedIndex >= colCount) {
			if (row == 0) {
				pageOffset -= 1;
			}
			selectedIndex -= colCount;
		}
	}

	/**
	 * Moves down one row while the selection is below 46 - 46 % 4 = 44; from the bottom visible
	 * row the page scrolls one row. The result is clamped to the last slot, e.g. 42 + 4 = 46
	 * becomes 45.
	 */
	private void pageDown() {
		int row = (selectedIndex - pageOffset * colCount) / colCount;
		if (selectedIndex < maxCount - maxCount % colCount) {
			if (row == rowCount - 1) {
				pageOffset += 1;
			}
			selectedIndex += colCount;
			if (selectedIndex >= maxCount) {
				selectedIndex = maxCount - 1;
			}
		}
	}

	/**
	 * Removes this page from the screen stack and clears held keys.
	 */
	private void close() {
		host.getScreens().remove(this);
		host.clearKeys();
	}
}
