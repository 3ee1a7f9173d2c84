/*
 * Full-screen player panel with four tabs: attributes, a 63-slot item bag, worn equipment with a
 * smaller bag grid, and a 3×5 skill grid. init builds the tab bar, and buildTab builds each tab's
 * layout when that tab is entered. paint draws the active tab, then any open tooltip, menu,
 * confirm box or count input on top. handleInput and handleKey turn touch and key presses into
 * moves of selectGroup/selectIndex or skillIndex, and getSelectedItem resolves those into an Item.
 * Actions send packets through host.getLoader() and call showScene(0), and handleMessage hides
 * that scene when a reply arrives. The trade, store, enhance and add modes set by the public
 * setters redirect onAction before the normal menus are reached.
 */
package game.craft;

import app.battle.unit.Item;
import app.battle.unit.Unit;

import game.ui.ConfirmItem;
import game.ui.InputItem;
import game.ui.ListMenu;
import game.ui.Tooltip;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerPanel extends core.ui.GameScreen
{
	/**
	 * Taken from the host in init; every width and row height used in layout and in menu placement
	 * is measured with it.
	 */
	private Font font = null;
	// 1 = attributes, 2 = items, 3 = equipment, 4 = skills
	private int tabIndex = 1;
	/**
	 * While true, no selection frame or description is drawn, the active tab label blinks, and the
	 * left and right keys switch tabs instead of moving a cursor.
	 */
	private boolean cursorHidden = true;
	/**
	 * Incremented once per paint. While the cursor is hidden, the active tab label is drawn only
	 * when blinkTick % 8 is 5, 6 or 7, so it shows in 3 of every 8 frames.
	 */
	private int blinkTick = 0;
	private int margin = 5;
	/**
	 * Top edge of every tab's content frame. The tab bar is placed directly above it, at topY
	 * minus the tab image height.
	 */
	private int topY = 30;
	private app.Rect contentRect = null;
	private app.Rect tabBarRect = null;
	private Image selectedTabImage = null;
	private Image tabImage = null;
	/**
	 * Index 0 to 3 holds the label for tabIndex 1 to 4. The same index picks the matching entry in
	 * tabRects.
	 */
	private String[] tabNames = { "属性", "道具", "装备", "技能" };
	/**
	 * Label rectangles filled by init. paint draws tab names there, and touch input uses them to
	 * switch tabs.
	 */
	private app.Rect[] tabRects = new app.Rect[4];
	private game.ui.TextPanel dialog = null;
	private app.Rect statRect = null;
	private app.Rect combatRect = null;
	/**
	 * Vertical gap used between the three text rows of the attribute boxes. buildTab computes it
	 * for tab 1.
	 */
	private int lineHeight = 0;
	/**
	 * x offset of the left column inside statRect. valueX is the offset of the right column.
	 */
	private int labelX = 50;
	private int valueX = 0;
	private Image pointsIcon = null;
	private Image goldIcon = null;
	/**
	 * Skill entries, read as a grid of 3 rows by 5 columns at index row*5+col, and null until the
	 * 24004 reply arrives. Per entry: width 1 draws the no-use overlay, 2 or 3 allow learning, and
	 * 3 also allows a hotkey and shows count. height names the icon file, level is the id sent
	 * when learning or binding, and price is the skill-point cost.
	 */
	private game.item.ItemEntry[] skills = null;
	private app.Rect skillDescRect = null;
	/**
	 * Selected skill, 0 to 14. Up and down change it by 5, and left and right change it by 1
	 * within a row.
	 */
	private int skillIndex = 0;
	private int skillGapY = 0;
	private int skillGapX = 0;
	private ListMenu itemMenu = null;
	private ListMenu hotkeyMenu = null;
	private Image skillBarImage = null;
	private Image[] skillIcons = null;
	private Image emptySlotImage = null;
	private Image noUseImage = null;
	/**
	 * Position in this array is the index learnSkill switches on: 0 view, 1 learn, 2 hotkey, 3
	 * close.
	 */
	private String[] skillMenuItems = { "1.查看", "2.学习", "3.按键", "4.返回" };
	/**
	 * Nine entries; the chosen index (0 to 8) is passed to setSkill as the hotkey slot.
	 */
	private String[] hotkeyItems = { "1.数字键1", "2.数字键2", "3.数字键3", "4.数字键4", "5.数字键5", "6.数字键6", "7.数字键7", "8.数字键8", "9.数字键9" };
	private int equipStartX = 15;
	private int itemStartY = 5;
	private int bagStartY = 90;
	/**
	 * Twelve worn-equipment positions laid out 3 per row, so 4 rows. Positions 8 to 11 draw the
	 * locked image when empty, and touch only reaches positions 0 to 7.
	 */
	private int equipCount = 12;
	private int[][] equipRects = null;
	/**
	 * Item-tab grid size: 63 slots in 9 columns give 7 rows.
	 */
	private int bagCapacity = 63;
	/**
	 * Item-tab slots at index 27 or above draw the locked image when empty. Touch hit-testing and
	 * downward key movement stay within the first 27.
	 */
	private int bagVisibleCount = 27;
	private int[][] bagRects = null;
	/**
	 * Size of the equipment tab's bag grid: 3 rows of 9, read from bag 1.
	 */
	private int bagVisibleLimit = 27;
	private int[][] bagGridRects = null;
	private Image slotImage = null;
	private Image lockedSlotImage = null;
	private Image itemCountBg = null;
	private Image itemGridBg = null;
	private int previewX = 0;
	private int previewY = 0;
	/**
	 * slotWidth and slotHeight give the size used to black-fill empty slots, place stack counts
	 * and build touch rectangles.
	 */
	private int slotWidth = 18;
	private int slotHeight = 18;
	// 0 = worn equipment, 1 = bag below the equipment, 2 = item tab bag
	private int selectGroup = 0;
	/**
	 * Index within the group chosen by selectGroup: 0–11 into equipRects and slotOrder, 0–26 into
	 * bagGridRects, or into bagRects for the item tab.
	 */
	private int selectIndex = 0;
	private Image selectFrameImage = null;
	/**
	 * Nine-entry hotkey list opened from the action menu's fourth entry. While it is non-null,
	 * selection keys apply it through setItemHotkey.
	 */
	private ListMenu itemHotkeyMenu;
	/**
	 * Per-item menu. Its second entry starts blank and onAction fills it in. Its size (4 or 5)
	 * tells handleMenu whether index 3 means back or hotkey.
	 */
	private ListMenu actionMenu;
	/**
	 * Box under the item tab grid where the selected item's description is wrapped and clipped.
	 */
	private app.Rect itemDescArea = null;
	private int detailOffsetY = 10;
	private int detailOffsetX = 15;
	private int detailRowGap = 5;
	/**
	 * detailX and detailY are the top-left of the stat comparison column on the equipment tab, to
	 * the right of the equipment grid.
	 */
	private int detailX = 0;
	private int detailY = 0;
	/**
	 * Open yes/no box. Its title, "drop" or "sale", decides which request confirmPending sends.
	 */
	private ConfirmItem pendingConfirm = null;
	/**
	 * Open count entry. Its title, "deal" for trading or "sale" for selling, decides how
	 * handleInputResult reads the typed number.
	 */
	private InputItem pendingInput = null;
	private Tooltip itemTip = null;
	/**
	 * Holds int arrays whose first two values are a group and a slot index. getSelectedItem treats
	 * any matching slot as empty. buildTab replaces it with an empty Vector on tabs 2 and 3.
	 */
	private Vector tradeItems = null;
	/**
	 * Label shown in the tooltip for an empty equipment position, indexed by screen position like
	 * equipRects.
	 */
	private String[] slotNames = { "头盔", "铠甲", "护腿", "武器", "鞋子", "手镯", "项链", "徽章", "手套", "束腰", "神符", "鬼符" };
	/**
	 * Maps screen position to the index looked up in bag 0. For example, position 0 reads
	 * findItem(0, 1) and position 2 reads findItem(0, 0).
	 */
	private int[] slotOrder = { 1, 2, 0, 5, 4, 9, 8, 6, 3, 7, 10, 11 };
	private TradeScreen tradeListener = null;
	/**
	 * Quantity sent with the 30102 sale request. It is set either from the typed count or, for a
	 * single item, from its stack size.
	 */
	private int saleCount = 0;
	private boolean canSell = false;
	private boolean canStore = false;
	private boolean canEnhance = false;
	/**
	 * canEnhance and canAdd are set by enableEnhance and enableAdd, and each setter clears the
	 * other. In add mode the item tab shows only findSkillItem(2, index, 15) results.
	 */
	private boolean canAdd = false;
	private SynthesisScreen itemHandler = null;
	/**
	 * True once setTradeListener has run. Touch tab switching is then skipped, and the up key at
	 * the top row no longer hides the cursor.
	 */
	private boolean hasListener = false;
	/**
	 * Eight row icons for paintStats, one per statValues entry, stacked with detailRowGap between
	 * them.
	 */
	private Image[] bagIconFrames = null;
	/**
	 * Indexed by player.rank to draw the job icon beside the name on the equipment tab.
	 */
	private Image[] jobIcons = null;
	/**
	 * Preview of eight stats in this order: maxHp, maxMp, then lookupValue 2011, 2013, 2014, 2015,
	 * 2017, 2016. refreshStats and refreshPreview fill it, and paintStats compares each entry with
	 * the live value.
	 */
	private int[] statValues = new int[8];

	/**
	 * Stores only the starting tab. Images, rectangles and the font are null until init runs, so
	 * init has to be called before the panel is painted or touched.
	 */
	public PlayerPanel(core.ui.Host owner, int tab)
	{
		super(owner, 0, 0, owner.getWidth(), owner.getHeight());
		super.setCloseButton(true);
		tabIndex = tab;
	}

	/**
	 * Puts the panel in trade mode: onAction then hands tradeable bag items to the listener
	 * instead of opening menus.
	 */
	public final void setTradeListener(TradeScreen listener)
	{
		tradeListener = listener;
		hasListener = true;
	}

	public final void enableSell(boolean flag)
	{
		canSell = true;
	}

	public final void enableStore(boolean flag)
	{
		canStore = true;
	}

	/**
	 * Switches to enhance mode, where onAction passes a type-5 unworn item to handler.setEquipment
	 * and closes the panel. Add mode is cleared.
	 */
	public final void enableEnhance(SynthesisScreen handler)
	{
		itemHandler = handler;
		canEnhance = true;
		canAdd = false;
	}

	/**
	 * Switches to add mode, where only category-15 items are shown on the item tab and onAction
	 * passes one to handler.setMaterial. Enhance mode is cleared.
	 */
	public final void enableAdd(SynthesisScreen handler)
	{
		itemHandler = handler;
		canEnhance = false;
		canAdd = true;
	}

	/**
	 * Builds the tab bar shared by all tabs, then the layout of the starting tab. The bar sits
	 * directly above contentRect, because its y is topY minus the selected tab image's height.
	 */
	public final void init()
	{
		font = host.getFont();
		selectedTabImage = UiRenderer.loadCachedImage("/ui/bar_now.png");
		tabImage = UiRenderer.loadCachedImage("/ui/bar_other.png");
		tabBarRect = new app.Rect(margin, topY - selectedTabImage.getHeight(), host.getWidth() - 2 * margin, selectedTabImage.getHeight());
		for (int num2 = 0; num2 < tabRects.length; num2++)
		{
			// Tabs are spaced by the tab image width minus 15, so neighbours overlap by 15 pixels.
			// The label starts 14 pixels in. With a 60-pixel image and margin 5, tab index 2 gets
			// label x = 5 + 2*45 + 14 = 109.
			tabRects[num2] = new app.Rect(tabBarRect.x + num2 * (tabImage.getWidth() - 15) + 14, tabBarRect.y + 5, font.stringWidth(tabNames[num2]), font.getHeight());
		}
		buildTab(tabIndex);
	}

	/**
	 * Creates the images and rectangles for one tab. It runs on every tab switch, so it reloads
	 * that tab's images and recomputes its positions each time. Values other than 1 to 4 build
	 * nothing.
	 */
	private void buildTab(int tab)
	{
		if (tab == 1)
		{
			contentRect = new app.Rect(margin, topY, host.getWidth() - 2 * margin, host.getHeight() - topY - margin);
			pointsIcon = UiRenderer.loadCachedImage("/ui/41.png");
			goldIcon = UiRenderer.loadCachedImage("/ui/36.png");
			statRect = new app.Rect(10, 70, host.getWidth() - 20, 100);
			combatRect = new app.Rect(10, 70 + statRect.height + 10, host.getWidth() - 20, 100);
			// Fits three text rows into the 100-pixel box with four equal gaps. With a 16-pixel
			// font, (100 - 48) / 4 = 13.
			lineHeight = (statRect.height - font.getHeight() * 3) / 4;
			// Right column starts halfway across the space after labelX. On a 240-pixel screen,
			// statRect.width is 220, so valueX = (220 - 50) / 2 + 50 = 135.
			valueX = (statRect.width - labelX) / 2 + labelX;
		}
		else if (tab == 2)
		{
			slotImage = UiRenderer.loadImage("/ui/47.png");
			lockedSlotImage = UiRenderer.loadImage("/ui/none.png");
			selectFrameImage = UiRenderer.loadImage("/ui/pack06.png");
			itemGridBg = UiRenderer.loadImage("/ui/52.png");
			tradeItems = new Vector();
			contentRect = new app.Rect(margin, topY, host.getWidth() - 2 * margin, host.getHeight() - topY - margin);
			bagRects = new int[bagCapacity][2];
			int num = 9 * slotImage.getWidth();
			// Left edge that centres the nine-column grid on screen.
			int num2 = (host.getWidth() - num) / 2;
			for (int i = 0; i < bagCapacity; i++)
			{
				// Slot i is in column i % 9 and row i / 9, below the grid background image. Slot
				// 20 is column 2, row 2.
				bagRects[i][0] = num2 + i % 9 * slotImage.getWidth();
				bagRects[i][1] = contentRect.y + itemStartY + itemGridBg.getHeight() + 1 + i / 9 * slotImage.getHeight();
			}
			// Description box height runs from 5 pixels below the last grid row down to 8 pixels
			// above the screen bottom.
			int num3 = host.getHeight() - (bagRects[bagCapacity - 1][1] + slotImage.getHeight() + 5 + 8);
			itemDescArea = new app.Rect(num2, bagRects[bagCapacity - 1][1] + 5 + slotImage.getHeight(), num, num3);
		}
		else
		{
			if (tab == 3)
			{
				slotImage = UiRenderer.loadImage("/ui/47.png");
				lockedSlotImage = UiRenderer.loadImage("/ui/none.png");
				selectFrameImage = UiRenderer.loadImage("/ui/pack06.png");
				itemCountBg = UiRenderer.loadImage("/ui/51.png");
				bagIconFrames = new Image[8];
				for (int j = 0; j < bagIconFrames.length; j++)
				{
					bagIconFrames[j] = UiRenderer.loadImage("/ui/tip" + (j + 1) + ".png");
				}
				jobIcons = new Image[4];
				for (int k = 0; k < jobIcons.length; k++)
				{
					jobIcons[k] = UiRenderer.loadImage("/ui/job" + k + ".png");
				}
				tradeItems = new Vector();
				contentRect = new app.Rect(margin, topY, host.getWidth() - 2 * margin, host.getHeight() - topY - margin);
				// Anchor where the player figure is drawn by paintEquipment.
				previewX = contentRect.x + 45;
				previewY = contentRect.y + 68;
				equipRects = new int[equipCount][2];
				for (int l = 0; l < equipCount; l++)
				{
					// Three columns of equipment slots starting bagStartY below the frame top.
					// Position 7 is column 1, row 2.
					equipRects[l][0] = contentRect.x + equipStartX + l % 3 * slotImage.getWidth();
					equipRects[l][1] = contentRect.y + bagStartY + l / 3 * slotImage.getHeight();
				}
				// The stat column starts right of equipRects[2], the last column of the first row,
				// plus detailOffsetX.
				detailX = equipRects[2][0] + slotImage.getWidth() + detailOffsetX;
				detailY = contentRect.y + detailOffsetY;
				bagGridRects = new int[bagVisibleLimit][2];
				int num4 = 9 * slotImage.getWidth();
				int num5 = (host.getWidth() - num4) / 2;
				for (int m = 0; m < bagVisibleLimit; m++)
				{
					bagGridRects[m][0] = num5 + m % 9 * slotImage.getWidth();
					// Bag rows are anchored to the bottom of the frame: the three rows end 8
					// pixels above the frame's bottom edge.
					bagGridRects[m][1] = contentRect.y + contentRect.height - 8 - 3 * slotImage.getHeight() + m / 9 * slotImage.getHeight();
				}
				cursorHidden = true;
				// Primes statValues from the current selection, so paintStats has values before
				// any cursor movement.
				refreshStats();
				return;
			}
			if (tab != 4)
			{
				return;
			}
			skillBarImage = UiRenderer.loadImage("/ui/bar.png");
			emptySlotImage = UiRenderer.loadImage("/ui/empty_bar.png");
			noUseImage = UiRenderer.loadImage("/ui/nouse.png");
			skillIcons = new Image[3];
			for (int n = 0; n < skillIcons.length; n++)
			{
				skillIcons[n] = UiRenderer.loadImage("/ui/skill" + (n + 1) + ".png");
			}
			// Skill tab uses a fixed 196-pixel frame, and the remaining height below it becomes
			// the description box.
			contentRect = new app.Rect(margin, topY, host.getWidth() - 2 * margin, 196);
			skillDescRect = new app.Rect(margin, contentRect.y + contentRect.height + 2, host.getWidth() - 2 * margin, host.getHeight() - topY - margin - contentRect.height);
			// Three skill bars with four equal vertical gaps, and five empty slots centred across
			// a bar by skillGapX.
			skillGapY = (contentRect.height - 3 * skillBarImage.getHeight()) / 4;
			skillGapX = (skillBarImage.getWidth() - emptySlotImage.getWidth() * 5) / 2;
			// The skill list is requested only while skills is null. showScene(0) stays up until
			// the 24004 reply reaches handleMessage, which fills skills and calls hideScene.
			if (skills == null)
			{
				app.net.NmgWriter pkt = game.packet.PacketFactory.newPacket(24004);
				host.getLoader().send(pkt);
				host.showScene(0);
			}
		}
		// Entering tabs 1, 2 or 4 starts with the cursor hidden. Tab 3 set this before its early
		// return.
		cursorHidden = true;
	}

	/**
	 * Returns the same player object that paint and the other methods reach through
	 * host.getScreenManager().player.
	 */
	private Unit getSession()
	{
		return host.getScreenManager().player;
	}

	/**
	 * Four-entry menu: view, a blank second entry that onAction fills in, drop, back. handleMenu
	 * treats index 3 as back because the item count is 4.
	 */
	private void showItemMenu()
	{
		actionMenu = new ListMenu(new String[] { "1.查看", "", "3.丢弃", "0.返回" }, font);
		actionMenu.setPosition((host.getWidth() - actionMenu.getWidth()) / 2, (host.getHeight() - actionMenu.getHeight()) / 2);
	}

	/**
	 * Five-entry variant with a hotkey entry at index 3 and back at index 4. handleMenu tells it
	 * apart from the short menu by getItemCount.
	 */
	private void showItemMenuHotkey()
	{
		actionMenu = new ListMenu(new String[] { "1.查看", "", "3.丢弃", "4.快捷", "0.返回" }, font);
		actionMenu.setPosition((host.getWidth() - actionMenu.getWidth()) / 2, (host.getHeight() - actionMenu.getHeight()) / 2);
	}

	/**
	 * Builds the skill action menu, centred by its own width and by row height times the four
	 * entries. Learn (index 1) is dimmed when canLearn is false, and hotkey (index 2) when canBind
	 * is false.
	 */
	private void initItemMenu(boolean canLearn, boolean canBind)
	{
		itemMenu = new ListMenu(skillMenuItems, font);
		itemMenu.setWidth(font.stringWidth(skillMenuItems[0]) + 30);
		itemMenu.setRowHeight(font.getHeight() + 4);
		itemMenu.setPosition((host.getWidth() - (font.stringWidth(skillMenuItems[0]) + 30)) / 2, (host.getHeight() - (font.getHeight() + 4) * skillMenuItems.length) / 2);
		if (!canLearn)
		{
			itemMenu.dimItem(1, 8421504);
		}
		if (!canBind)
		{
			itemMenu.dimItem(2, 8421504);
		}
	}

	/**
	 * Packs three 8-bit channels into one int in 0xRRGGBB order. For example, rgb(1, 162, 23) =
	 * 65536 + 41472 + 23 = 107031.
	 */
	private static int rgb(int r, int g, int b)
	{
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Rebuilds the tooltip and statValues for the current selection. An equipment position shows
	 * the worn item's name and non-zero stats. An empty position shows its slot name. A bag slot
	 * also runs refreshStats so the stat column shows the change.
	 */
	private void refreshPreview()
	{
		int num = 0;
		Object obj = null;
		Object obj2 = null;
		if (selectGroup == 0)
		{
			// The tooltip is anchored to the selected slot's rectangle.
			app.Rect rect = new app.Rect(equipRects[selectIndex][0], equipRects[selectIndex][1], slotWidth, slotHeight);
			if (getSelectedItem() != null)
			{
				if (getSelectedItem().quality == 1)
				{
					num = rgb(255, 255, 255);
				}
				else if (getSelectedItem().quality == 2)
				{
					num = rgb(1, 162, 23);
				}
				else if (getSelectedItem().quality == 3)
				{
					num = rgb(1, 17, 232);
				}
				else if (getSelectedItem().quality == 4)
				{
					num = rgb(227, 1, 70);
				}
				else if (getSelectedItem().quality == 5)
				{
					num = rgb(238, 147, 3);
				}
				String str = getSelectedItem().name;
				// Each stat line is added only when non-zero. An item with attack 12 and
				// everything else 0 gets its name plus one line.
				if (getSelectedItem().attack != 0)
				{
					str = str + "\n武力:" + getSelectedItem().attack;
				}
				if (getSelectedItem().value != 0)
				{
					str = str + "\n法力:" + getSelectedItem().value;
				}
				if (getSelectedItem().extra != 0)
				{
					str = str + "\n物防:" + getSelectedItem().extra;
				}
				if (getSelectedItem().speed != 0)
				{
					str = str + "\n法防:" + getSelectedItem().speed;
				}
				if (getSelectedItem().hpBonus != 0)
				{
					str = str + "\n气血:" + getSelectedItem().hpBonus;
				}
				if (getSelectedItem().mpBonus != 0)
				{
					str = str + "\n念力:" + getSelectedItem().mpBonus;
				}
				if (getSelectedItem().strength != 0)
				{
					str = str + "\n闪躲:" + getSelectedItem().strength;
				}
				if (getSelectedItem().agility != 0)
				{
					str = str + "\n暴击:" + getSelectedItem().agility;
				}
				// Tooltip icons use the level plus "_a", while slot icons in the grids use the
				// level alone.
				Image img = UiRenderer.loadImage("/icon/" + getSelectedItem().level + "_a.png");
				itemTip = new Tooltip(host, rect, str, num, img);
				itemTip.setMaxShows(36);
				// For an item already worn, statValues match the live stats, so paintStats draws
				// those values in white.
				statValues[0] = getSession().maxHp;
				statValues[1] = getSession().maxMp;
				statValues[2] = getSession().lookupValue(2011);
				statValues[3] = getSession().lookupValue(2013);
				statValues[4] = getSession().lookupValue(2014);
				statValues[5] = getSession().lookupValue(2015);
				statValues[6] = getSession().lookupValue(2017);
				statValues[7] = getSession().lookupValue(2016);
				return;
			}
			// With no item in the position, the tooltip shows slotNames at the same screen index
			// instead of item stats.
			itemTip = new Tooltip(host, rect, slotNames[selectIndex], 16777215);
			itemTip.setMaxShows(36);
			statValues[0] = getSession().maxHp;
			statValues[1] = getSession().maxMp;
			statValues[2] = getSession().lookupValue(2011);
			statValues[3] = getSession().lookupValue(2013);
			statValues[4] = getSession().lookupValue(2014);
			statValues[5] = getSession().lookupValue(2015);
			statValues[6] = getSession().lookupValue(2017);
			statValues[7] = getSession().lookupValue(2016);
		}
		else if (selectGroup == 1 || selectGroup == 2)
		{
			// An empty bag slot, or one listed in tradeItems, removes the tooltip and resets the
			// preview to live values.
			if (getSelectedItem() == null)
			{
				itemTip = null;
				statValues[0] = getSession().maxHp;
				statValues[1] = getSession().maxMp;
				statValues[2] = getSession().lookupValue(2011);
				statValues[3] = getSession().lookupValue(2013);
				statValues[4] = getSession().lookupValue(2014);
				statValues[5] = getSession().lookupValue(2015);
				statValues[6] = getSession().lookupValue(2017);
				statValues[7] = getSession().lookupValue(2016);
				return;
			}
			if (getSelectedItem().quality == 1)
			{
				num = rgb(255, 255, 255);
			}
			else if (getSelectedItem().quality == 2)
			{
				num = rgb(1, 162, 23);
			}
			else if (getSelectedItem().quality == 3)
			{
				num = rgb(1, 17, 232);
			}
			else if (getSelectedItem().quality == 4)
			{
				num = rgb(227, 1, 70);
			}
			else if (getSelectedItem().quality == 5)
			{
				num = rgb(238, 147, 3);
			}
			int num2;
			int num3;
			// Group 1 is the small bag on the equipment tab and group 2 is the item tab grid. Each
			// tooltip anchors to its own rectangles.
			if (selectGroup == 1)
			{
				num2 = bagGridRects[selectIndex][0];
				num3 = bagGridRects[selectIndex][1];
			}
			else
			{
				num2 = bagRects[selectIndex][0];
				num3 = bagRects[selectIndex][1];
			}
			app.Rect rect2 = new app.Rect(num2, num3, slotWidth, slotHeight);
			String str2 = getSelectedItem().name;
			if (getSelectedItem().attack != 0)
			{
				str2 = str2 + "\n武力:" + getSelectedItem().attack;
			}
			if (getSelectedItem().value != 0)
			{
				str2 = str2 + "\n法力:" + getSelectedItem().value;
			}
			if (getSelectedItem().extra != 0)
			{
				str2 = str2 + "\n物防:" + getSelectedItem().extra;
			}
			if (getSelectedItem().speed != 0)
			{
				str2 = str2 + "\n法防:" + getSelectedItem().speed;
			}
			if (getSelectedItem().hpBonus != 0)
			{
				str2 = str2 + "\n气血:" + getSelectedItem().hpBonus;
			}
			if (getSelectedItem().mpBonus != 0)
			{
				str2 = str2 + "\n念力:" + getSelectedItem().mpBonus;
			}
			if (getSelectedItem().strength != 0)
			{
				str2 = str2 + "\n闪躲:" + getSelectedItem().strength;
			}
			if (getSelectedItem().agility != 0)
			{
				str2 = str2 + "\n暴击:" + getSelectedItem().agility;
			}
			Image img2 = UiRenderer.loadImage("/icon/" + getSelectedItem().level + "_a.png");
			itemTip = new Tooltip(host, rect2, str2, num, img2);
			itemTip.setMaxShows(36);
			refreshStats();
		}
	}

	/**
	 * Resolves the cursor to an item. Group 0 maps the position through slotOrder into bag 0.
	 * Group 1 reads bag 1 and group 2 reads bag 2 at the raw index. Slots listed in tradeItems,
	 * and any other group value, yield null. Callers invoke it repeatedly, and each call queries
	 * again.
	 */
	private Item getSelectedItem()
	{
		if (selectGroup == 0)
		{
			return getSession().findItem(0, slotOrder[selectIndex]);
		}
		if (selectGroup == 1)
		{
			for (int i = 0; i < tradeItems.size(); i++)
			{
				int[] array = (int[]) tradeItems.elementAt(i);
				if (array[0] == 1 && array[1] == selectIndex)
				{
					return null;
				}
			}
			return getSession().findItem(1, selectIndex);
		}
		if (selectGroup == 2)
		{
			for (int j = 0; j < tradeItems.size(); j++)
			{
				int[] array2 = (int[]) tradeItems.elementAt(j);
				if (array2[0] == 2 && array2[1] == selectIndex)
				{
					return null;
				}
			}
			// In add mode the item tab only exposes what findSkillItem(2, index, 15) returns.
			// paintItemBag uses the same lookup, so what is drawn and what is selected stay in
			// step.
			if (canAdd)
			{
				return getSession().findSkillItem(2, selectIndex, 15);
			}
			return getSession().findItem(2, selectIndex);
		}
		return null;
	}

	/**
	 * Draws background, frame and tab bar, then the active tab's content and its overlays. The
	 * overlay order is tooltip, action menu, hotkey menu, confirm, input, so later ones appear on
	 * top.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(font);
		UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
		UiRenderer.drawPack02Frame(g, contentRect);
		int num = 0;
		g.setColor(0);
		// Inactive tabs are drawn from index 3 down to 0, bottom-anchored (BOTTOM|LEFT) to the
		// bar. The active index is remembered and drawn afterwards so it covers its neighbours.
		for (int num2 = 3; num2 >= 0; num2--)
		{
			if (tabIndex == num2 + 1)
			{
				num = num2;
			}
			else
			{
				g.drawImage(tabImage, tabBarRect.x + num2 * (tabImage.getWidth() - 15), tabBarRect.y + tabBarRect.height, 36);
				g.drawString(tabNames[num2], tabRects[num2].x, tabRects[num2].y, 20);
			}
		}
		g.drawImage(selectedTabImage, tabBarRect.x + num * (tabImage.getWidth() - 15), tabBarRect.y + 2, 20);
		g.setColor(16777215);
		// With the cursor shown the active label is drawn every frame; with it hidden it blinks,
		// as described for blinkTick.
		if (!cursorHidden || blinkTick % 8 > 4)
		{
			g.drawString(tabNames[num], tabRects[num].x, tabRects[num].y, 20);
		}
		blinkTick++;
		if (tabIndex == 1)
		{
			Graphics g2 = g;
			UiRenderer.drawPack03Frame(g2, statRect);
			UiRenderer.drawPack03Frame(g2, combatRect);
			g2.setColor(199, 169, 124);
			g2.drawString(host.getScreenManager().player.caption, 30, topY + 10, 20);
			g2.drawString(host.getScreenManager().player.context.getMap().name, host.getWidth() / 2 + 30, topY + 10, 20);
			host.getScreenManager().player.paintLayers(g2, statRect.x + 30, statRect.y + 60);
			g2.setColor(253, 144, 3);
			g2.drawString("气血", statRect.x + labelX, statRect.y + lineHeight, 20);
			g2.drawString("念力", statRect.x + valueX, statRect.y + lineHeight, 20);
			g2.drawString("等级", statRect.x + labelX, statRect.y + (lineHeight << 1) + font.getHeight(), 20);
			g2.drawString("职业", statRect.x + valueX, statRect.y + (lineHeight << 1) + font.getHeight(), 20);
			g2.drawString("升级所需经验", statRect.x + labelX, statRect.y + lineHeight * 3 + (font.getHeight() << 1), 20);
			g2.setColor(16777215);
			// Numbers are drawn by the digit renderer, nudged down by (font height − 8) / 2 so
			// they line up with the font-drawn label on the same row.
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.hp + "/" + host.getScreenManager().player.maxHp, g2, statRect.x + labelX + font.stringWidth("气血") + 5, statRect.y + lineHeight + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.mp + "/" + host.getScreenManager().player.maxMp, g2, statRect.x + valueX + font.stringWidth("念力") + 5, statRect.y + lineHeight + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.level + "", g2, statRect.x + labelX + font.stringWidth("等级") + 5, statRect.y + (lineHeight << 1) + font.getHeight() + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2025) + "/" + host.getScreenManager().player.nextLevelExp, g2, statRect.x + labelX + font.stringWidth("升级所需经验") + 5, statRect.y + lineHeight * 3 + (font.getHeight() << 1) + (font.getHeight() - 8) / 2);
			// Text after the job label comes from rankTitles indexed by the player's rank.
			g2.drawString(host.getScreenManager().player.rankTitles[host.getScreenManager().player.rank], statRect.x + valueX + font.stringWidth("职业") + 5, statRect.y + (lineHeight << 1) + font.getHeight(), 20);
			g2.setColor(199, 169, 124);
			g2.drawString("物攻", combatRect.x + 20, combatRect.y + lineHeight, 20);
			g2.drawString("法攻", combatRect.x + host.getWidth() / 2, combatRect.y + lineHeight, 20);
			g2.drawString("物防", combatRect.x + 20, combatRect.y + (lineHeight << 1) + font.getHeight(), 20);
			g2.drawString("法防", combatRect.x + host.getWidth() / 2, combatRect.y + (lineHeight << 1) + font.getHeight(), 20);
			g2.drawString("暴击", combatRect.x + 20, combatRect.y + lineHeight * 3 + (font.getHeight() << 1), 20);
			g2.drawString("闪避", combatRect.x + host.getWidth() / 2, combatRect.y + lineHeight * 3 + (font.getHeight() << 1), 20);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2011) + "", g2, combatRect.x + 20 + font.stringWidth("物攻") + 5, combatRect.y + lineHeight + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2013) + "", g2, combatRect.x + host.getWidth() / 2 + font.stringWidth("法攻") + 5, combatRect.y + lineHeight + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2014) + "", g2, combatRect.x + 20 + font.stringWidth("物防") + 5, combatRect.y + (lineHeight << 1) + font.getHeight() + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2015) + "", g2, combatRect.x + host.getWidth() / 2 + font.stringWidth("法防") + 5, combatRect.y + (lineHeight << 1) + font.getHeight() + (font.getHeight() - 8) / 2);
			// These two values are divided into percent with integer maths: a value of 125 shows
			// as 125*100/1000 = 12%.
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2017) * 100 / 1000 + "%", g2, combatRect.x + 20 + font.stringWidth("暴击") + 5, combatRect.y + lineHeight * 3 + (font.getHeight() << 1) + (font.getHeight() - 8) / 2);
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2016) * 100 / 1000 + "%", g2, combatRect.x + host.getWidth() / 2 + font.stringWidth("闪避") + 5, combatRect.y + lineHeight * 3 + (font.getHeight() << 1) + (font.getHeight() - 8) / 2);
			g2.drawImage(goldIcon, 20, combatRect.y + combatRect.height + 10, 20);
			UiRenderer.getYellowNumRenderer().drawString(host.getScreenManager().player.lookupValue(2047) + "", g2, 20 + goldIcon.getWidth() + 1, combatRect.y + combatRect.height + 10 + 3);
			g2.drawImage(pointsIcon, host.getWidth() / 2 + 20, combatRect.y + combatRect.height + 10, 20);
			UiRenderer.getYellowNumRenderer().drawString(host.getScreenManager().player.lookupValue(2058) + "", g2, host.getWidth() / 2 + 20 + goldIcon.getWidth() + 1, combatRect.y + combatRect.height + 10 + 3);
		}
		else if (tabIndex == 2)
		{
			// Item tab: the large grid and its description box come first, then any overlays above
			// them.
			paintItemBag(g);
			if (itemTip != null)
			{
				itemTip.paint(g);
			}
			if (actionMenu != null)
			{
				actionMenu.paint(g);
			}
			if (itemHotkeyMenu != null)
			{
				itemHotkeyMenu.paint(g);
			}
			if (pendingConfirm != null)
			{
				pendingConfirm.paint(g);
			}
			if (pendingInput != null)
			{
				pendingInput.paint(g);
			}
		}
		else if (tabIndex == 3)
		{
			// Equipment tab: figure and worn items, then the bag grid, then the stat comparison
			// column.
			paintEquipment(g);
			paintBag(g);
			paintStats(g);
			if (itemTip != null)
			{
				itemTip.paint(g);
			}
			if (actionMenu != null)
			{
				actionMenu.paint(g);
			}
			if (itemHotkeyMenu != null)
			{
				itemHotkeyMenu.paint(g);
			}
			if (pendingConfirm != null)
			{
				pendingConfirm.paint(g);
			}
			if (pendingInput != null)
			{
				pendingInput.paint(g);
			}
		}
		else if (tabIndex == 4)
		{
			// Skill tab: the skill grid and its description, then the skill menu or hotkey menu on
			// top.
			paintSkillBar(g);
			paintSkillDesc(g);
			if (itemMenu != null)
			{
				itemMenu.paint(g);
			}
			if (hotkeyMenu != null)
			{
				hotkeyMenu.paint(g);
			}
		}
		// The base screen paints last, over the panel's content.
		super.paint(g);
	}

	/**
	 * Draws the figure, then each of the 12 positions in screen order. Item icons are loaded once
	 * and cached on the Item, with a fixed fallback file when the level icon does not load. An
	 * empty position is filled black and then framed, using the locked image for positions 8 to
	 * 11.
	 */
	private void paintEquipment(Graphics g)
	{
		host.getScreenManager().player.paintLayers(g, previewX, previewY);
		for (int num = 0; num < equipCount; num++)
		{
			Item item = getSession().findItem(0, slotOrder[num]);
			if (item != null)
			{
				if (item.icon == null)
				{
					item.icon = UiRenderer.loadImage("/icon/" + item.level + ".png");
					if (item.icon == null)
					{
						item.icon = UiRenderer.loadImage("/icon/170200066.png");
					}
				}
				// The icon is drawn one pixel inside the slot, then the slot frame is drawn over
				// it.
				g.drawImage(item.icon, equipRects[num][0] + 1, equipRects[num][1] + 1, 20);
				g.drawImage(slotImage, equipRects[num][0], equipRects[num][1], 20);
			}
			else
			{
				g.setColor(0);
				g.fillRect(equipRects[num][0], equipRects[num][1], slotWidth, slotHeight);
				if (num == 8 || num == 9 || num == 10 || num == 11)
				{
					g.drawImage(lockedSlotImage, equipRects[num][0], equipRects[num][1], 20);
				}
				else
				{
					g.drawImage(slotImage, equipRects[num][0], equipRects[num][1], 20);
				}
			}
			// The selection frame is drawn only while the cursor is shown and group 0 is active.
			if (selectGroup == 0 && selectIndex == num && !cursorHidden)
			{
				g.setColor(16711680);
				g.drawImage(selectFrameImage, equipRects[num][0], equipRects[num][1], 20);
			}
		}
	}

	/**
	 * Draws the 27-slot bag 1 grid with a header image just above its first row. A stack count is
	 * drawn only when extra2 is above 1, right-aligned against the slot's bottom-right corner.
	 */
	private void paintBag(Graphics g)
	{
		g.drawImage(itemCountBg, bagGridRects[0][0], bagGridRects[0][1] - 1 - itemCountBg.getHeight(), 20);
		for (int num = 0; num < bagVisibleLimit; num++)
		{
			Item item = getSession().findItem(1, num);
			if (item != null)
			{
				if (item.icon == null)
				{
					item.icon = UiRenderer.loadImage("/icon/" + item.level + ".png");
					if (item.icon == null)
					{
						item.icon = UiRenderer.loadImage("/icon/170200066.png");
					}
				}
				g.drawImage(item.icon, bagGridRects[num][0] + 1, bagGridRects[num][1] + 1, 20);
				if (item.extra2 > 1)
				{
					// Right-aligns the count. If the slot is 18 wide and "12" measures 10, the
					// text starts 8 pixels into the slot.
					int x = bagGridRects[num][0] + slotWidth - UiRenderer.getYellowNumRenderer().measureWidth(item.extra2 + "");
					int y = bagGridRects[num][1] + slotHeight - UiRenderer.getYellowNumRenderer().getHeight();
					UiRenderer.getYellowNumRenderer().drawString(String.valueOf(item.extra2), g, x, y);
				}
				g.drawImage(slotImage, bagGridRects[num][0], bagGridRects[num][1], 20);
			}
			else if (num > bagVisibleCount - 1)
			{
				g.drawImage(lockedSlotImage, bagGridRects[num][0] + 1, bagGridRects[num][1] + 1, 20);
			}
			else
			{
				g.setColor(0);
				g.fillRect(bagGridRects[num][0], bagGridRects[num][1], slotWidth, slotHeight);
				g.drawImage(slotImage, bagGridRects[num][0], bagGridRects[num][1], 20);
			}
			if (selectGroup == 1 && selectIndex == num && !cursorHidden)
			{
				g.setColor(16711680);
				g.drawImage(selectFrameImage, bagGridRects[num][0], bagGridRects[num][1], 20);
			}
		}
	}

	/**
	 * Draws the name, eight stat icons and the eight preview values in rows spaced by icon height
	 * plus detailRowGap. Each value is red when the preview is above the live value and green when
	 * below, otherwise the live value in white. Rows 0 and 1 test "above" against maxHp/maxMp and
	 * "below" against hp/mp.
	 */
	private void paintStats(Graphics g)
	{
		g.setColor(16777215);
		g.drawImage(jobIcons[host.getScreenManager().player.rank], detailX, detailY + (jobIcons[host.getScreenManager().player.rank].getHeight() - font.getHeight()) / 2, 20);
		g.drawString(host.getScreenManager().player.caption, detailX + jobIcons[host.getScreenManager().player.rank].getWidth() + 2, detailY, 20);
		for (int num = 0; num < bagIconFrames.length; num++)
		{
			g.drawImage(bagIconFrames[num], detailX, detailY + font.getHeight() + detailRowGap + num * (bagIconFrames[num].getHeight() + detailRowGap), 20);
		}
		// Row y offset: row k sits at detailY + fontHeight + gap + k*(iconHeight + gap), centred
		// on the icon by the digit height.
		if (statValues[0] - host.getScreenManager().player.maxHp > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[0] + "", g, detailX + bagIconFrames[0].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[0].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[0] - host.getScreenManager().player.hp < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[0] + "", g, detailX + bagIconFrames[0].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[0].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.hp + "", g, detailX + bagIconFrames[0].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[0].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[1] - host.getScreenManager().player.maxMp > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[1] + "", g, detailX + bagIconFrames[1].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[1].getHeight() + detailRowGap) + (bagIconFrames[1].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[1] - host.getScreenManager().player.mp < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[1] + "", g, detailX + bagIconFrames[1].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[1].getHeight() + detailRowGap) + (bagIconFrames[1].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.mp + "", g, detailX + bagIconFrames[1].getWidth() + 10, detailY + font.getHeight() + detailRowGap + (bagIconFrames[1].getHeight() + detailRowGap) + (bagIconFrames[1].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[2] - host.getScreenManager().player.lookupValue(2011) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[2] + "", g, detailX + bagIconFrames[2].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 2 * (bagIconFrames[2].getHeight() + detailRowGap) + (bagIconFrames[2].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[2] - host.getScreenManager().player.lookupValue(2011) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[2] + "", g, detailX + bagIconFrames[2].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 2 * (bagIconFrames[2].getHeight() + detailRowGap) + (bagIconFrames[2].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2011) + "", g, detailX + bagIconFrames[2].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 2 * (bagIconFrames[2].getHeight() + detailRowGap) + (bagIconFrames[2].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[3] - host.getScreenManager().player.lookupValue(2013) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[3] + "", g, detailX + bagIconFrames[3].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 3 * (bagIconFrames[3].getHeight() + detailRowGap) + (bagIconFrames[3].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[3] - host.getScreenManager().player.lookupValue(2013) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[3] + "", g, detailX + bagIconFrames[3].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 3 * (bagIconFrames[3].getHeight() + detailRowGap) + (bagIconFrames[3].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2013) + "", g, detailX + bagIconFrames[3].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 3 * (bagIconFrames[3].getHeight() + detailRowGap) + (bagIconFrames[3].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[4] - host.getScreenManager().player.lookupValue(2014) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[4] + "", g, detailX + bagIconFrames[4].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 4 * (bagIconFrames[4].getHeight() + detailRowGap) + (bagIconFrames[4].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[4] - host.getScreenManager().player.lookupValue(2014) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[4] + "", g, detailX + bagIconFrames[4].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 4 * (bagIconFrames[4].getHeight() + detailRowGap) + (bagIconFrames[4].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2014) + "", g, detailX + bagIconFrames[4].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 4 * (bagIconFrames[4].getHeight() + detailRowGap) + (bagIconFrames[4].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[5] - host.getScreenManager().player.lookupValue(2015) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[5] + "", g, detailX + bagIconFrames[5].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 5 * (bagIconFrames[5].getHeight() + detailRowGap) + (bagIconFrames[5].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[5] - host.getScreenManager().player.lookupValue(2015) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[5] + "", g, detailX + bagIconFrames[5].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 5 * (bagIconFrames[5].getHeight() + detailRowGap) + (bagIconFrames[5].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2015) + "", g, detailX + bagIconFrames[5].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 5 * (bagIconFrames[5].getHeight() + detailRowGap) + (bagIconFrames[5].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[6] - host.getScreenManager().player.lookupValue(2017) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[6] + "", g, detailX + bagIconFrames[6].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 6 * (bagIconFrames[6].getHeight() + detailRowGap) + (bagIconFrames[6].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[6] - host.getScreenManager().player.lookupValue(2017) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[6] + "", g, detailX + bagIconFrames[6].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 6 * (bagIconFrames[6].getHeight() + detailRowGap) + (bagIconFrames[6].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2017) + "", g, detailX + bagIconFrames[6].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 6 * (bagIconFrames[6].getHeight() + detailRowGap) + (bagIconFrames[6].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		if (statValues[7] - host.getScreenManager().player.lookupValue(2016) > 0)
		{
			UiRenderer.getRedNumRenderer().drawString(statValues[7] + "", g, detailX + bagIconFrames[7].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 7 * (bagIconFrames[7].getHeight() + detailRowGap) + (bagIconFrames[7].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else if (statValues[7] - host.getScreenManager().player.lookupValue(2016) < 0)
		{
			UiRenderer.getGreenNumRenderer().drawString(statValues[7] + "", g, detailX + bagIconFrames[7].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 7 * (bagIconFrames[7].getHeight() + detailRowGap) + (bagIconFrames[7].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
		else
		{
			UiRenderer.getWhiteNumRenderer().drawString(host.getScreenManager().player.lookupValue(2016) + "", g, detailX + bagIconFrames[7].getWidth() + 10, detailY + font.getHeight() + detailRowGap + 7 * (bagIconFrames[7].getHeight() + detailRowGap) + (bagIconFrames[7].getHeight() - UiRenderer.getRedNumRenderer().getHeight()) / 2);
		}
	}

	/**
	 * Draws the 63-slot item grid, then the description box. In add mode each slot reads
	 * findSkillItem(2, index, 15), which is the lookup getSelectedItem uses, so the drawn and the
	 * selected item match.
	 */
	private void paintItemBag(Graphics g)
	{
		g.drawImage(itemGridBg, bagRects[0][0], contentRect.y + itemStartY, 20);
		for (int num = 0; num < bagCapacity; num++)
		{
			Item item;
			if (canAdd)
			{
				item = getSession().findSkillItem(2, num, 15);
			}
			else
			{
				item = getSession().findItem(2, num);
			}
			if (item != null)
			{
				if (item.icon == null)
				{
					item.icon = UiRenderer.loadImage("/icon/" + item.level + ".png");
					if (item.icon == null)
					{
						item.icon = UiRenderer.loadImage("/icon/170200066.png");
					}
				}
				g.drawImage(item.icon, bagRects[num][0] + 1, bagRects[num][1] + 1, 20);
				if (item.extra2 > 1)
				{
					int x = bagRects[num][0] + slotWidth - UiRenderer.getYellowNumRenderer().measureWidth(item.extra2 + "");
					int y = bagRects[num][1] + slotHeight - UiRenderer.getYellowNumRenderer().getHeight();
					UiRenderer.getYellowNumRenderer().drawString(String.valueOf(item.extra2), g, x, y);
				}
				g.drawImage(slotImage, bagRects[num][0], bagRects[num][1], 20);
			}
			else if (num > bagVisibleCount - 1)
			{
				g.drawImage(lockedSlotImage, bagRects[num][0] + 1, bagRects[num][1] + 1, 20);
			}
			else
			{
				g.setColor(0);
				g.fillRect(bagRects[num][0], bagRects[num][1], slotWidth, slotHeight);
				g.drawImage(slotImage, bagRects[num][0], bagRects[num][1], 20);
			}
			if (selectGroup == 2 && selectIndex == num && !cursorHidden)
			{
				g.setColor(16711680);
				g.drawImage(selectFrameImage, bagRects[num][0], bagRects[num][1], 20);
			}
		}
		UiRenderer.drawPack03Frame(g, itemDescArea);
		// The description is shown only for a selected item while the cursor is visible. The box
		// frame is drawn either way.
		if (getSelectedItem() == null)
		{
			return;
		}
		if (cursorHidden)
		{
			return;
		}
		// Clipped to the box, then the clip is restored to the full screen for later overlays.
		g.setClip(itemDescArea.x, itemDescArea.y, itemDescArea.width, itemDescArea.height);
		String[] lines = UiRenderer.splitLinesByWidth(getSelectedItem().description, font, itemDescArea.width - 10);
		g.setColor(16777215);
		for (int num2 = 0; num2 < lines.length; num2++)
		{
			if (itemDescArea.y + 4 + num2 * (font.getHeight() + 2) + font.getHeight() < itemDescArea.y + itemDescArea.height)
			{
				g.drawString(lines[num2], itemDescArea.x + 5, itemDescArea.y + 4 + num2 * (font.getHeight() + 2), 20);
			}
		}
		g.setClip(0, 0, host.getWidth(), host.getHeight());
	}

	/**
	 * Draws the skill-point total right-aligned at the top (TOP|RIGHT anchor), then three bars of
	 * five slots. Each slot draws the skill icon, then the no-use overlay (width 1) or the count
	 * (width 3), then the empty slot frame over everything.
	 */
	private void paintSkillBar(Graphics g)
	{
		int num = 0;
		int num2 = 0;
		g.setColor(16777215);
		g.drawString("技能点:" + getSession().lookupValue(2062), contentRect.x + contentRect.width - 5, contentRect.y + 2, 24);
		for (int num3 = 0; num3 < 3; num3++)
		{
			g.drawImage(skillBarImage, contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3, 20);
			g.drawImage(skillIcons[num3], contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + 5, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + 3, 20);
			for (int num4 = 0; num4 < 5; num4++)
			{
				if (skills != null)
				{
					if (skills[num3 * 5 + num4].icon != null)
					{
						g.drawImage(skills[num3 * 5 + num4].icon, contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num4 + 4, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + skillIcons[num3].getHeight() + 3 + 5 + 4, 20);
					}
					if (skills[num3 * 5 + num4].width == 1)
					{
						g.drawImage(noUseImage, contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num4 + 4, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + skillIcons[num3].getHeight() + 3 + 5 + 4, 20);
					}
					else if (skills[num3 * 5 + num4].width == 3)
					{
						UiRenderer.getYellowNumRenderer().drawString(skills[num3 * 5 + num4].count + "", g, contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num4 + 4 + emptySlotImage.getWidth() - 14, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + skillIcons[num3].getHeight() + emptySlotImage.getHeight() + 3 + 5 + 4 - 15);
					}
				}
				g.drawImage(emptySlotImage, contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num4, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + skillIcons[num3].getHeight() + 3 + 5, 20);
				// Remembers the top-left of the selected slot, one pixel outside it, so the cursor
				// can be drawn after the loop, on top of all slots.
				if (skillIndex == num3 * 5 + num4)
				{
					num = contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num4 - 1;
					num2 = contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num3 + skillIcons[num3].getHeight() + 3 + 5 - 1;
				}
			}
		}
		// Cursor is two nested rectangles, an outer one two pixels larger than the slot and an
		// inner one matching it.
		if (!cursorHidden)
		{
			g.setColor(242, 132, 0);
			g.drawRect(num, num2, emptySlotImage.getWidth() + 2, emptySlotImage.getHeight() + 2);
			g.setColor(253, 246, 57);
			g.drawRect(num + 1, num2 + 1, emptySlotImage.getWidth(), emptySlotImage.getHeight());
		}
	}

	/**
	 * Shows the selected skill's title, wrapped and clipped the same way as the item description,
	 * but only once skills is loaded and the cursor is visible.
	 */
	private void paintSkillDesc(Graphics g)
	{
		UiRenderer.drawPack03Frame(g, skillDescRect);
		if (skills == null)
		{
			return;
		}
		if (cursorHidden)
		{
			return;
		}
		g.setClip(skillDescRect.x, skillDescRect.y, skillDescRect.width, skillDescRect.height);
		String[] lines = UiRenderer.splitLinesByWidth(skills[skillIndex].title, font, skillDescRect.width - 10);
		g.setColor(16777215);
		for (int num = 0; num < lines.length; num++)
		{
			if (skillDescRect.y + 4 + num * (font.getHeight() + 2) + font.getHeight() < skillDescRect.y + skillDescRect.height)
			{
				g.drawString(lines[num], skillDescRect.x + 5, skillDescRect.y + 4 + num * (font.getHeight() + 2), 20);
			}
		}
		g.setClip(0, 0, host.getWidth(), host.getHeight());
	}

	/**
	 * Replies are routed by the value from getType, using the same codes this panel sends as
	 * requests. Each request is followed by showScene(0), and each reply branch calls hideScene,
	 * so every reply closes that scene. Returns false for codes it does not handle.
	 */
	public final boolean handleMessage(app.net.NmgReader reader)
	{
		switch (reader.getType())
		{
		// Reply to learning a skill. Status 0 replaces the current entry with the single parsed
		// entry, and a non-zero 3300 value makes the next entry learnable by setting its width to
		// 2. The server text is always shown in a dialog.
		case 23305:
		{
			int value = reader.getInt(1);
			String text = reader.getString(2);
			if (value == 0)
			{
				byte[] bytes = reader.getBytes(2029);
				int value2 = reader.getInt(3300);
				game.item.ItemEntry[] array = app.packet.decode.PacketHandler.parseShops(bytes);
				if (array != null && array.length == 1)
				{
					// Only a payload that parses to exactly one entry replaces the current skill;
					// otherwise the old entry is kept and its icon reloaded.
					skills[skillIndex] = array[0];
				}
				if (value2 != 0)
				{
					if (skillIndex + 1 < skills.length)
					{
						skills[skillIndex + 1].width = 2;
					}
				}
				skills[skillIndex].icon = UiRenderer.loadImage("/icon/" + skills[skillIndex].height + "_a.png");
			}
			host.hideScene();
			dialog = new game.ui.TextPanel(host, text, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			return true;
		}
		// Skill list reply. It fills skills, loads every entry's icon from its height, and closes
		// the scene opened by buildTab.
		case 24004:
		{
			byte[] bytes2 = reader.getBytes(4012);
			skills = app.packet.decode.PacketHandler.parseShops(bytes2);
			if (skills != null)
			{
				for (int i = 0; i < skills.length; i++)
				{
					skills[i].icon = UiRenderer.loadImage("/icon/" + skills[i].height + "_a.png");
				}
			}
			host.hideScene();
			return true;
		}
		// Sale reply. On status 0 any item still missing an icon gets one, then the message is
		// shown and the preview rebuilt for the current selection.
		case 30102:
		{
			int value3 = reader.getInt(1);
			String text2 = reader.getString(2);
			if (value3 == 0)
			{
				loadIcons();
			}
			host.hideScene();
			dialog = new game.ui.TextPanel(host, text2, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			refreshPreview();
			return true;
		}
		// Replies to the four item requests sent by handleMenu and confirmPending. The status is
		// read but not branched on, and the message and refreshed preview follow every time.
		case 36001:
		case 36002:
		case 36003:
		case 36004:
		{
			reader.getInt(1);
			String text3 = reader.getString(2);
			host.hideScene();
			dialog = new game.ui.TextPanel(host, text3, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			refreshPreview();
			return true;
		}
		// Storage reply for the 50031 request sent from onAction in store mode.
		case 50031:
		{
			host.hideScene();
			String text4 = reader.getString(2);
			dialog = new game.ui.TextPanel(host, text4, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			refreshPreview();
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Computes the stat preview. The selected item's weight is used as an index into bag 0 to find
	 * what it would replace. Preview = live − replaced + selected. For example, maxHp 500,
	 * replaced hpBonus 40, selected 60 gives 520. With nothing there it is live + selected, and
	 * with no selection the live values.
	 */
	private void refreshStats()
	{
		int num;
		if (getSelectedItem() == null)
		{
			num = -1;
		}
		else
		{
			num = getSelectedItem().weight;
		}
		Item item = null;
		if (num != -1)
		{
			// A missing selection sets num to -1, so bag 0 is not searched.
			item = host.getScreenManager().player.findItem(0, num);
		}
		if (item == null)
		{
			if (getSelectedItem() != null)
			{
				statValues[0] = host.getScreenManager().player.maxHp + getSelectedItem().hpBonus;
				statValues[1] = host.getScreenManager().player.maxMp + getSelectedItem().mpBonus;
				statValues[2] = host.getScreenManager().player.lookupValue(2011) + getSelectedItem().attack;
				statValues[3] = host.getScreenManager().player.lookupValue(2013) + getSelectedItem().value;
				statValues[4] = host.getScreenManager().player.lookupValue(2014) + getSelectedItem().extra;
				statValues[5] = host.getScreenManager().player.lookupValue(2015) + getSelectedItem().speed;
				// Entries 6 and 7 pair 2017 with agility and 2016 with strength, the same pairing
				// as the tooltip lines and the attribute tab.
				statValues[6] = host.getScreenManager().player.lookupValue(2017) + getSelectedItem().agility;
				statValues[7] = host.getScreenManager().player.lookupValue(2016) + getSelectedItem().strength;
				return;
			}
			statValues[0] = host.getScreenManager().player.maxHp;
			statValues[1] = host.getScreenManager().player.maxMp;
			statValues[2] = host.getScreenManager().player.lookupValue(2011);
			statValues[3] = host.getScreenManager().player.lookupValue(2013);
			statValues[4] = host.getScreenManager().player.lookupValue(2014);
			statValues[5] = host.getScreenManager().player.lookupValue(2015);
			statValues[6] = host.getScreenManager().player.lookupValue(2017);
			statValues[7] = host.getScreenManager().player.lookupValue(2016);
			return;
		}
		if (getSelectedItem() != null)
		{
			statValues[0] = host.getScreenManager().player.maxHp - item.hpBonus + getSelectedItem().hpBonus;
			statValues[1] = host.getScreenManager().player.maxMp - item.mpBonus + getSelectedItem().mpBonus;
			statValues[2] = host.getScreenManager().player.lookupValue(2011) - item.attack + getSelectedItem().attack;
			statValues[3] = host.getScreenManager().player.lookupValue(2013) - item.value + getSelectedItem().value;
			statValues[4] = host.getScreenManager().player.lookupValue(2014) - item.extra + getSelectedItem().extra;
			statValues[5] = host.getScreenManager().player.lookupValue(2015) - item.speed + getSelectedItem().speed;
			statValues[6] = host.getScreenManager().player.lookupValue(2017) - item.agility + getSelectedItem().agility;
			statValues[7] = host.getScreenManager().player.lookupValue(2016) - item.strength + getSelectedItem().strength;
			return;
		}
		statValues[0] = host.getScreenManager().player.maxHp - item.hpBonus;
		statValues[1] = host.getScreenManager().player.maxMp - item.mpBonus;
		statValues[2] = host.getScreenManager().player.lookupValue(2011) - item.attack;
		statValues[3] = host.getScreenManager().player.lookupValue(2013) - item.value;
		statValues[4] = host.getScreenManager().player.lookupValue(2014) - item.extra;
		statValues[5] = host.getScreenManager().player.lookupValue(2015) - item.speed;
		statValues[6] = host.getScreenManager().player.lookupValue(2017) - item.agility;
		statValues[7] = host.getScreenManager().player.lookupValue(2016) - item.strength;
	}

	/**
	 * Loads level icons for every item in the player's list that has none. Unlike the grid
	 * painters, no fallback icon is tried here.
	 */
	private void loadIcons()
	{
		for (int num = 0; num < host.getScreenManager().player.items.size(); num++)
		{
			Item item = (Item) host.getScreenManager().player.items.elementAt(num);
			if (item != null && item.icon == null)
			{
				item.icon = UiRenderer.loadImage("/icon/" + item.level + ".png");
			}
		}
	}

	/**
	 * Acts on the open yes/no box and always closes it. Yes on "drop" sends 36003 with id, bag and
	 * slot. Yes on "sale" sends 30102 with bag, slot and saleCount. Both show scene 0 until
	 * handleMessage receives the reply.
	 */
	private void confirmPending()
	{
		if (pendingConfirm.isYesSelected())
		{
			if ("drop".equals(pendingConfirm.getTitle()))
			{
				if (getSelectedItem() != null)
				{
					app.net.SocketClient loader = host.getLoader();
					int itemId = getSelectedItem().id;
					int posX = getSelectedItem().bag;
					int posY = getSelectedItem().slot;
					app.net.NmgWriter pkt = game.packet.PacketFactory.newPacket(36003);
					pkt.putInt(3200, itemId);
					pkt.putInt(3234, posX);
					pkt.putInt(3235, posY);
					loader.send(pkt);
					host.showScene(0);
				}
			}
			else if ("sale".equals(pendingConfirm.getTitle()))
			{
				app.net.SocketClient loader2 = host.getLoader();
				int posX2 = getSelectedItem().bag;
				int posY2 = getSelectedItem().slot;
				int value = saleCount;
				app.net.NmgWriter pkt2 = game.packet.PacketFactory.newPacket(30102);
				pkt2.putInt(3234, posX2);
				pkt2.putInt(3235, posY2);
				pkt2.putInt(3236, value);
				loader2.send(pkt2);
				host.showScene(0);
			}
		}
		pendingConfirm = null;
	}

	/**
	 * Handles "act on the selection". The checks run in order: trade mode, store mode, enhance
	 * mode, add mode, an open hotkey menu, an open action menu, and only then a new action menu.
	 * The first mode that applies returns.
	 */
	private void onAction()
	{
		if (tradeListener != null)
		{
			if (getSelectedItem() == null)
			{
				host.clearKeys();
				return;
			}
			// In trade mode worn items and any item whose bindType is not 1 are refused.
			if (getSelectedItem().bindType != 1 || selectGroup == 0)
			{
				new game.ui.MessageDialog(host, getSelectedItem().name + "不能交易给其他玩家。");
				host.clearKeys();
				return;
			}
			// A stack asks for a quantity limited to two characters, so at most 99 can be typed. A
			// single item goes straight to the listener unless six are already there, and is
			// removed from the session bag.
			if (getSelectedItem().extra2 > 1)
			{
				pendingInput = new InputItem(host, "请输入数量(最大值" + getSelectedItem().extra2 + ")：", host.getWidth(), "deal");
				pendingInput.setPosition((host.getWidth() - pendingInput.getWidth()) / 2, (host.getHeight() - pendingInput.getHeight()) / 2);
				pendingInput.setMaxChars(2);
			}
			else
			{
				if (tradeListener.itemCount() == 6)
				{
					new game.ui.MessageDialog(host, "你只能交易6件物品");
					host.clearKeys();
					return;
				}
				tradeListener.addTransaction(getSelectedItem());
				getSession().removeItem(getSelectedItem().bag, getSelectedItem().slot);
			}
			host.clearKeys();
			return;
		}
		// Store mode sends the whole stack (extra2) with its source group, bag and slot. Worn
		// items must be taken off first.
		if (canStore)
		{
			if (getSelectedItem() == null)
			{
				host.clearKeys();
				return;
			}
			if (selectGroup == 0)
			{
				dialog = new game.ui.TextPanel(host, "你需要将穿戴的装备卸下后才能放入仓库", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			app.net.SocketClient loader3 = host.getLoader();
			int itemId2 = getSelectedItem().id;
			int count = getSelectedItem().extra2;
			int posX3 = getSelectedItem().bag;
			int posY3 = getSelectedItem().slot;
			int srcGroup = selectGroup;
			app.net.NmgWriter pkt3 = game.packet.PacketFactory.newPacket(50031);
			pkt3.putInt(15074, itemId2);
			pkt3.putInt(15075, count);
			pkt3.putInt(15080, srcGroup);
			pkt3.putInt(3234, posX3);
			pkt3.putInt(3235, posY3);
			loader3.send(pkt3);
			host.showScene(0);
			return;
		}
		if (canEnhance)
		{
			if (getSelectedItem() == null)
			{
				host.clearKeys();
				return;
			}
			// Only type-5 items that are not worn can be handed to the enhance screen. Doing so
			// closes this panel.
			if (getSelectedItem().weight != 5)
			{
				dialog = new game.ui.TextPanel(host, "此物品不能被强化!", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			if (selectGroup == 0)
			{
				dialog = new game.ui.TextPanel(host, "请先将装备卸下再强化!", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			itemHandler.setEquipment(getSelectedItem());
			host.getScreens().remove(this);
			host.clearKeys();
			return;
		}
		if (canAdd)
		{
			if (getSelectedItem() == null)
			{
				host.clearKeys();
				return;
			}
			// Add mode accepts only category 15, then hands the item to the synthesis screen and
			// closes this panel.
			if (getSelectedItem().category != 15)
			{
				dialog = new game.ui.TextPanel(host, "此物品不能被添加", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			itemHandler.setMaterial(getSelectedItem());
			host.getScreens().remove(this);
			host.clearKeys();
			return;
		}
		// With a submenu open, the same action applies it instead of opening a new menu.
		if (itemHotkeyMenu != null)
		{
			setItemHotkey();
			itemHotkeyMenu = null;
			return;
		}
		if (actionMenu != null)
		{
			handleMenu();
			actionMenu = null;
			return;
		}
		if (selectGroup == 0)
		{
			Item item = getSelectedItem();
			if (item != null)
			{
				// Type-5 worn items get the five-entry menu with hotkey. The blank second entry
				// becomes sell in sell mode, otherwise unequip.
				if (item.weight == 5)
				{
					showItemMenuHotkey();
				}
				else
				{
					showItemMenu();
				}
				if (canSell)
				{
					actionMenu.setItem(1, "2.出售");
					return;
				}
				actionMenu.setItem(1, "2.卸下");
			}
			return;
		}
		if (selectGroup == 1 || selectGroup == 2)
		{
			Item item2 = getSelectedItem();
			if (item2 == null)
			{
				return;
			}
			// Categories 1, 2 and 9 get the hotkey entry. The second entry becomes sell in sell
			// mode, equip when isUsable is true, otherwise use.
			if (item2.category == 1 || item2.category == 2 || item2.category == 9)
			{
				showItemMenuHotkey();
			}
			else
			{
				showItemMenu();
			}
			if (canSell)
			{
				actionMenu.setItem(1, "2.出售");
				return;
			}
			if (item2.isUsable())
			{
				actionMenu.setItem(1, "2.装备");
				return;
			}
			actionMenu.setItem(1, "2.使用");
		}
	}

	/**
	 * itemHotkeyMenu holds the 1 to 9 hotkey list, and its selected index is the hotkey slot (0 to
	 * 8). For type 5 the slot is written with kind 1 and zero ids. Otherwise it is bound as kind 2
	 * to the item id, the player's total count of that id, and the icon id.
	 */
	private void setItemHotkey()
	{
		int selectedIndex = itemHotkeyMenu.getSelectedIndex();
		if (getSelectedItem().weight == 5)
		{
			host.getScreenManager().player.setSkill(selectedIndex, 1, 0, 0, 0);
		}
		else
		{
			host.getScreenManager().player.setSkill(selectedIndex, 2, getSelectedItem().id, host.getScreenManager().player.countItems(getSelectedItem().id), getSelectedItem().level);
		}
		host.showScene(0);
		itemHotkeyMenu = null;
		host.clearKeys();
	}

	/**
	 * Runs the chosen action menu entry: 0 shows the description, 1 sells, unequips, equips or
	 * uses, 2 asks to drop, 3 is back or opens hotkeys depending on menu size, and 4 is back.
	 * Callers clear actionMenu afterwards.
	 */
	private void handleMenu()
	{
		if (actionMenu != null)
		{
			int selectedIndex = actionMenu.getSelectedIndex();
			if (selectedIndex == 0)
			{
				dialog = new game.ui.TextPanel(host, getSelectedItem().description, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			if (selectedIndex == 1)
			{
				if (canSell)
				{
					// A stack asks how many to sell, and handleInputResult turns the answer into a
					// confirm. A single item asks for confirmation directly with saleCount set to
					// its stack size.
					if (getSelectedItem().extra2 > 1)
					{
						pendingInput = new InputItem(host, "请输入数量(最大值" + getSelectedItem().extra2 + ")：", host.getWidth(), "sale");
						pendingInput.setPosition((host.getWidth() - pendingInput.getWidth()) / 2, (host.getHeight() - pendingInput.getHeight()) / 2);
						return;
					}
					pendingConfirm = new ConfirmItem(host, "你确定要出售" + getSelectedItem().name + "么？", host.getWidth(), "sale");
					pendingConfirm.setPosition((host.getWidth() - pendingConfirm.getWidth()) / 2, (host.getHeight() - pendingConfirm.getHeight()) / 2);
					saleCount = getSelectedItem().extra2;
					return;
				}
				if (selectGroup == 0)
				{
					if (getSelectedItem() != null)
					{
						app.net.SocketClient loader = host.getLoader();
						int itemId = getSelectedItem().id;
						int posX = getSelectedItem().bag;
						int posY = getSelectedItem().slot;
						// Worn item: 36002 with id, bag and slot.
						app.net.NmgWriter pkt = game.packet.PacketFactory.newPacket(36002);
						pkt.putInt(3200, itemId);
						pkt.putInt(3234, posX);
						pkt.putInt(3235, posY);
						loader.send(pkt);
						host.showScene(0);
						return;
					}
				}
				else if (getSelectedItem().isUsable())
				{
					if (getSelectedItem() != null)
					{
						app.net.SocketClient loader2 = host.getLoader();
						int itemId2 = getSelectedItem().id;
						int posX2 = getSelectedItem().bag;
						int posY2 = getSelectedItem().slot;
						// Bag item that isUsable: 36001 with bag, slot and id.
						app.net.NmgWriter pkt2 = game.packet.PacketFactory.newPacket(36001);
						pkt2.putInt(3234, posX2);
						pkt2.putInt(3235, posY2);
						pkt2.putInt(3200, itemId2);
						loader2.send(pkt2);
						host.showScene(0);
						return;
					}
				}
				else if (getSelectedItem() != null)
				{
					// the item is used on the current target, or on the player when there is none
					Long value = host.getScreenManager().player.objectId;
					if (host.getScreenManager().player.target != null)
					{
						value = host.getScreenManager().player.target.objectId;
					}
					app.net.SocketClient loader3 = host.getLoader();
					int itemId3 = getSelectedItem().id;
					int posX3 = getSelectedItem().bag;
					int posY3 = getSelectedItem().slot;
					// The target is sent as a long under key 2053, together with id, bag and slot.
					app.net.NmgWriter pkt3 = game.packet.PacketFactory.newPacket(36004);
					pkt3.putInt(3200, itemId3);
					pkt3.putLong(2053, value);
					pkt3.putInt(3234, posX3);
					pkt3.putInt(3235, posY3);
					loader3.send(pkt3);
					host.showScene(0);
					return;
				}
			}
			else
			{
				if (selectedIndex == 2)
				{
					// Drop always asks first. confirmPending sends the request only when yes is
					// chosen.
					pendingConfirm = new ConfirmItem(host, "你确定要丢弃" + getSelectedItem().name + "么？", host.getWidth(), "drop");
					pendingConfirm.setPosition((host.getWidth() - pendingConfirm.getWidth()) / 2, (host.getHeight() - pendingConfirm.getHeight()) / 2);
					return;
				}
				if (selectedIndex == 3)
				{
					// Index 3 means back in the four-entry menu and hotkey in the five-entry one.
					if (actionMenu.getItemCount() == 4)
					{
						actionMenu = null;
						return;
					}
					if (actionMenu.getItemCount() == 5)
					{
						itemHotkeyMenu = new ListMenu(hotkeyItems, font);
						itemHotkeyMenu.setWidth(font.stringWidth(hotkeyItems[0]) + 30);
						itemHotkeyMenu.setRowHeight(font.getHeight() + 2);
						itemHotkeyMenu.setPosition((host.getWidth() - (font.stringWidth(hotkeyItems[0]) + 30)) / 2, (host.getHeight() - (font.getHeight() + 4) * hotkeyItems.length) / 2);
						actionMenu = null;
						return;
					}
				}
				else if (selectedIndex == 4)
				{
					actionMenu = null;
				}
			}
		}
	}

	/**
	 * Passes the skill list to encodeShops when there is at least one entry, then removes this
	 * screen from the host's stack. Every exit route uses it: the close button and the back key.
	 */
	private void saveAndClose()
	{
		if (skills != null && skills.length != 0)
		{
			app.packet.decode.PacketHandler.encodeShops(skills);
		}
		host.getScreens().remove(this);
	}

	/**
	 * Runs the chosen skill menu entry. Learning needs width 2 or 3, a non-zero price (0 means
	 * maxed), and enough points in value 2062. It then sends 23305 with the skill's level and
	 * closes the menu. Hotkey needs width 3 and opens the nine-slot list.
	 */
	private void learnSkill()
	{
		if (itemMenu.getSelectedIndex() == 0)
		{
			if (skills == null)
			{
				return;
			}
			dialog = new game.ui.TextPanel(host, skills[skillIndex].description, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			return;
		}
		if (itemMenu.getSelectedIndex() == 1)
		{
			if (skills[skillIndex].width != 2 && skills[skillIndex].width != 3)
			{
				dialog = new game.ui.TextPanel(host, "您还没有学习" + skills[skillIndex - 1].name + ",不能学习" + skills[skillIndex].name, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			if (skills[skillIndex].price == 0)
			{
				dialog = new game.ui.TextPanel(host, "该技能已学满!", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			if (skills[skillIndex].price > getSession().lookupValue(2062))
			{
				dialog = new game.ui.TextPanel(host, "您的技能点数不足" + skills[skillIndex].price + "点,不能学习" + skills[skillIndex].name, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
				dialog.setDimmed(true);
				host.getScreens().push(dialog);
				return;
			}
			app.net.SocketClient loader = host.getLoader();
			int skillId = skills[skillIndex].level;
			app.net.NmgWriter pkt = game.packet.PacketFactory.newPacket(23305);
			pkt.putInt(3300, skillId);
			loader.send(pkt);
			host.showScene(0);
			itemMenu = null;
			return;
		}
		if (itemMenu.getSelectedIndex() == 2)
		{
			if (skills[skillIndex].width == 3)
			{
				hotkeyMenu = new ListMenu(hotkeyItems, font);
				hotkeyMenu.setWidth(font.stringWidth(hotkeyItems[0]) + 30);
				hotkeyMenu.setRowHeight(font.getHeight() + 2);
				hotkeyMenu.setPosition((host.getWidth() - (font.stringWidth(hotkeyItems[0]) + 30)) / 2, (host.getHeight() - (font.getHeight() + 2) * hotkeyItems.length) / 2);
				itemMenu = null;
				return;
			}
			dialog = new game.ui.TextPanel(host, "您还没有学习" + skills[skillIndex].name + ",不能设置快捷", 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
			dialog.setDimmed(true);
			host.getScreens().push(dialog);
			return;
		}
		if (itemMenu.getSelectedIndex() == 3)
		{
			itemMenu = null;
		}
	}

	/**
	 * Binds the selected skill to the chosen hotkey slot (menu index 0 to 8) as kind 1 with its
	 * level and icon id, then closes the hotkey list.
	 */
	private void setHotkey()
	{
		if (skills == null)
		{
			return;
		}
		int num = hotkeyMenu.getSelectedIndex() + 1;
		host.getScreenManager().player.setSkill(num - 1, 1, skills[skillIndex].level, 0, skills[skillIndex].height);
		host.showScene(0);
		hotkeyMenu = null;
	}

	/**
	 * Processes at most one key per call, in this order: touch (14), up (15), down (16), left
	 * (17), right (18), select (19), confirm (12), back (13). It then forwards input to any open
	 * skill menu, clears keys and always returns true.
	 */
	public final boolean handleInput()
	{
		if (host.isKeyDown(14))
		{
			int x = host.getInput().x;
			int y = host.getInput().y;
			// The close button presses the base close and then saves and removes the panel.
			if (super.hitCloseButton(x, y))
			{
				closeSuper();
				saveAndClose();
			}
			else
			{
				// Touching a tab label rebuilds that tab and returns at once. This is skipped in
				// trade mode.
				if (!hasListener)
				{
					for (int num = 0; num < tabRects.length; num++)
					{
						if (tabRects[num].contains(x, y))
						{
							tabIndex = num + 1;
							buildTab(tabIndex);
							host.releaseKey(14);
							return true;
						}
					}
				}
				if (tabIndex != 1)
				{
					if (tabIndex == 2)
					{
						// On the item tab, touch goes to the topmost open overlay: input, hotkey
						// list, action menu, then confirm. Menus close after any touch, whether or
						// not it picked an entry.
						if (pendingInput != null)
						{
							handleInputResult(pendingInput.handleTouch(x, y, host.getDisplay(), host.getThis()));
							host.clearKeys();
						}
						else if (itemHotkeyMenu != null)
						{
							if (itemHotkeyMenu.handleTouch(x, y))
							{
								setItemHotkey();
							}
							itemHotkeyMenu = null;
							host.clearKeys();
						}
						else if (actionMenu != null)
						{
							if (actionMenu.handleTouch(x, y))
							{
								handleMenu();
							}
							actionMenu = null;
							host.clearKeys();
						}
						else if (pendingConfirm != null && pendingConfirm.handleClick(x, y))
						{
							confirmPending();
							host.clearKeys();
						}
						else
						{
							// Touching one of the first 27 slots selects it and acts on it
							// straight away, then shows the cursor.
							for (int num2 = 0; num2 < bagVisibleCount; num2++)
							{
								app.Rect rect = new app.Rect(bagRects[num2][0], bagRects[num2][1], slotWidth + 2, slotHeight + 2);
								if (rect.contains(x, y))
								{
									selectGroup = 2;
									selectIndex = num2;
									onAction();
									if (cursorHidden)
									{
										cursorHidden = false;
									}
								}
							}
						}
					}
					else if (tabIndex == 3)
					{
						if (itemHotkeyMenu != null)
						{
							if (itemHotkeyMenu.handleTouch(x, y))
							{
								setItemHotkey();
							}
							itemHotkeyMenu = null;
							host.clearKeys();
						}
						else if (actionMenu != null)
						{
							if (actionMenu.handleTouch(x, y))
							{
								handleMenu();
							}
							actionMenu = null;
							host.clearKeys();
						}
						else if (pendingConfirm == null || !pendingConfirm.handleClick(x, y))
						{
							// Only the first eight equipment positions respond to touch, since the
							// loop stops four short of equipRects.length.
							for (int num3 = 0; num3 < equipRects.length - 4; num3++)
							{
								app.Rect rect2 = new app.Rect(equipRects[num3][0], equipRects[num3][1], slotWidth, slotHeight);
								if (rect2.contains(x, y))
								{
									selectGroup = 0;
									selectIndex = num3;
									cursorHidden = false;
									refreshPreview();
									onAction();
									host.releaseKey(14);
									return true;
								}
							}
							// The bag loop has no early return. Key 14 is released after the whole
							// branch.
							for (int num4 = 0; num4 < bagGridRects.length; num4++)
							{
								app.Rect rect3 = new app.Rect(bagGridRects[num4][0], bagGridRects[num4][1], slotWidth, slotHeight);
								if (rect3.contains(x, y))
								{
									selectGroup = 1;
									selectIndex = num4;
									cursorHidden = false;
									refreshPreview();
									onAction();
								}
							}
						}
						else
						{
							confirmPending();
							host.clearKeys();
						}
					}
					else if (tabIndex == 4)
					{
						if (itemMenu != null)
						{
							if (itemMenu.handleTouch(x, y))
							{
								learnSkill();
							}
							host.clearKeys();
						}
						else if (hotkeyMenu == null)
						{
							// Hit-test mirrors the slot geometry of paintSkillBar. A hit selects
							// the skill and opens its menu with learn and hotkey dimmed per width.
							outer:
							for (int num5 = 0; num5 < 3; num5++)
							{
								for (int num6 = 0; num6 < 5; num6++)
								{
									app.Rect rect4 = new app.Rect(contentRect.x + (contentRect.width - skillBarImage.getWidth()) / 2 + skillGapX + emptySlotImage.getWidth() * num6, contentRect.y + skillGapY + (skillBarImage.getHeight() + skillGapY) * num5 + skillIcons[num5].getHeight() + 3 + 5, emptySlotImage.getWidth(), emptySlotImage.getHeight());
									if (skills != null && rect4.contains(x, y))
									{
										skillIndex = num5 * 5 + num6;
										if (cursorHidden)
										{
											cursorHidden = false;
										}
										boolean flag = false;
										boolean flag2 = false;
										if (skills[skillIndex].width == 2 || skills[skillIndex].width == 3)
										{
											flag = true;
										}
										if (skills[skillIndex].width == 3)
										{
											flag2 = true;
										}
										initItemMenu(flag, flag2);
										break outer;
									}
								}
							}
						}
						else
						{
							if (hotkeyMenu.handleTouch(x, y))
							{
								setHotkey();
							}
							host.clearKeys();
						}
					}
				}
			}
			host.releaseKey(14);
			return true;
		}
		// Up. On the item tab it moves one row (9). From the top row it hides the cursor instead,
		// unless a trade listener is set. Open menus take the key first, and an open confirm
		// swallows it.
		if (host.isKeyDown(15))
		{
			if (tabIndex != 1)
			{
				if (tabIndex == 2)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu.selectPrevious();
							host.clearKeys();
							return true;
						}
						if (actionMenu != null)
						{
							actionMenu.selectPrevious();
							host.clearKeys();
							return true;
						}
						if (pendingConfirm != null)
						{
							host.clearKeys();
							return true;
						}
						if (selectIndex < 9)
						{
							if (!hasListener)
							{
								cursorHidden = true;
								itemTip = null;
							}
						}
						else
						{
							selectIndex -= 9;
						}
					}
				}
				else if (tabIndex == 3)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu.selectPrevious();
							host.clearKeys();
							return true;
						}
						if (actionMenu != null)
						{
							actionMenu.selectPrevious();
							host.clearKeys();
							return true;
						}
						if (pendingConfirm != null)
						{
							host.clearKeys();
							return true;
						}
						// On the equipment tab, rows are 3 wide. Going up from the bag's top row
						// jumps to equipment position 6, the start of the third row.
						if (selectGroup == 0)
						{
							if (selectIndex < 3)
							{
								if (!hasListener)
								{
									cursorHidden = true;
									itemTip = null;
								}
							}
							else
							{
								selectIndex -= 3;
								refreshPreview();
							}
						}
						else if (selectGroup == 1)
						{
							if (selectIndex < 9)
							{
								selectGroup = 0;
								selectIndex = 6;
								refreshPreview();
							}
							else
							{
								selectIndex -= 9;
								refreshPreview();
							}
						}
					}
				}
				else if (tabIndex == 4 && !cursorHidden)
				{
					// On the skill tab up moves one bar (5). From the first bar it hides the
					// cursor outside trade mode.
					if (itemMenu != null)
					{
						itemMenu.selectPrevious();
					}
					else if (hotkeyMenu != null)
					{
						hotkeyMenu.selectPrevious();
					}
					else if (skillIndex < 5)
					{
						if (!hasListener)
						{
							cursorHidden = true;
						}
					}
					else
					{
						skillIndex -= 5;
					}
				}
			}
			host.clearKeys();
		}
		else if (host.isKeyDown(16))
		{
			if (tabIndex != 1)
			{
				if (tabIndex == 2)
				{
					if (cursorHidden)
					{
						cursorHidden = false;
						selectGroup = 2;
						selectIndex = 0;
					}
					else
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu.selectNext();
							host.clearKeys();
							return true;
						}
						if (actionMenu != null)
						{
							actionMenu.selectNext();
							host.clearKeys();
							return true;
						}
						if (pendingConfirm != null)
						{
							host.clearKeys();
							return true;
						}
						// Down on the item tab moves 9 only while index < 18, so the cursor stays
						// inside the first three rows (the 27 visible slots).
						if (selectIndex < 18)
						{
							selectIndex += 9;
						}
					}
				}
				else if (tabIndex == 3)
				{
					if (cursorHidden)
					{
						cursorHidden = false;
						selectGroup = 0;
						selectIndex = 0;
					}
					else
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu.selectNext();
							host.clearKeys();
							return true;
						}
						if (actionMenu != null)
						{
							actionMenu.selectNext();
							host.clearKeys();
							return true;
						}
						if (pendingConfirm != null)
						{
							host.clearKeys();
							return true;
						}
						if (selectGroup == 0)
						{
							// From equipment, +3 that lands above 7 enters the bag at slot 0.
							// Position 5 → 8 switches group, so positions 8 to 11 are never
							// reached by keys.
							if (selectIndex < 8)
							{
								selectIndex += 3;
								if (selectIndex > 7)
								{
									selectGroup = 1;
									selectIndex = 0;
									refreshPreview();
									host.clearKeys();
									return true;
								}
								refreshPreview();
							}
							else
							{
								selectGroup = 1;
								selectIndex = 0;
								refreshPreview();
							}
						}
						else if (selectGroup == 1 && selectIndex < 18)
						{
							selectIndex += 9;
							refreshPreview();
						}
					}
				}
				else if (tabIndex == 4)
				{
					if (cursorHidden)
					{
						cursorHidden = false;
					}
					else if (itemMenu != null)
					{
						itemMenu.selectNext();
					}
					else if (hotkeyMenu != null)
					{
						hotkeyMenu.selectNext();
					}
					else if (skillIndex < 10)
					{
						skillIndex += 5;
					}
				}
			}
			host.clearKeys();
		}
		else if (host.isKeyDown(17))
		{
			if (tabIndex == 1)
			{
				tabIndex = 4;
				buildTab(tabIndex);
			}
			else if (tabIndex == 2)
			{
				if (cursorHidden)
				{
					tabIndex = 1;
					buildTab(tabIndex);
				}
				else
				{
					if (itemHotkeyMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (actionMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (pendingConfirm != null)
					{
						pendingConfirm.setYesSelected(true);
						host.clearKeys();
						return true;
					}
					if (selectIndex % 9 != 0)
					{
						selectIndex--;
					}
				}
			}
			else if (tabIndex == 3)
			{
				if (cursorHidden)
				{
					tabIndex = 2;
					buildTab(tabIndex);
				}
				else
				{
					if (itemHotkeyMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (actionMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (pendingConfirm != null)
					{
						pendingConfirm.setYesSelected(true);
						host.clearKeys();
						return true;
					}
					if (selectGroup == 0)
					{
						if (selectIndex % 3 != 0)
						{
							selectIndex--;
							refreshPreview();
						}
					}
					else if (selectGroup == 1 && selectIndex % 9 != 0)
					{
						selectIndex--;
						refreshPreview();
					}
				}
			}
			else if (tabIndex == 4)
			{
				if (cursorHidden)
				{
					tabIndex = 3;
					buildTab(tabIndex);
				}
				else if (itemMenu == null && hotkeyMenu == null && skillIndex % 5 != 0)
				{
					skillIndex--;
				}
			}
			host.clearKeys();
		}
		else if (host.isKeyDown(18))
		{
			if (tabIndex == 1)
			{
				tabIndex = 2;
				buildTab(tabIndex);
			}
			else if (tabIndex == 2)
			{
				if (cursorHidden)
				{
					tabIndex = 3;
					buildTab(tabIndex);
				}
				else
				{
					if (itemHotkeyMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (actionMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (pendingConfirm != null)
					{
						pendingConfirm.setYesSelected(false);
						host.clearKeys();
						return true;
					}
					if (selectIndex % 9 != 8)
					{
						selectIndex++;
					}
				}
				host.clearKeys();
			}
			else if (tabIndex == 3)
			{
				if (cursorHidden)
				{
					tabIndex = 4;
					buildTab(tabIndex);
				}
				else
				{
					if (itemHotkeyMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (actionMenu != null)
					{
						host.clearKeys();
						return true;
					}
					if (pendingConfirm != null)
					{
						pendingConfirm.setYesSelected(false);
						host.clearKeys();
						return true;
					}
					if (selectGroup == 0)
					{
						// On equipment, moving right stops at the last column and at position 7,
						// the last position reachable by keys.
						if (selectIndex % 3 != 2 && selectIndex != 7)
						{
							selectIndex++;
							refreshPreview();
						}
					}
					else if (selectGroup == 1 && selectIndex % 9 != 8)
					{
						selectIndex++;
						refreshPreview();
					}
				}
				host.clearKeys();
			}
			else if (tabIndex == 4)
			{
				if (cursorHidden)
				{
					tabIndex = 1;
					buildTab(tabIndex);
				}
				else if (itemMenu == null && hotkeyMenu == null && skillIndex % 5 != 4)
				{
					skillIndex++;
				}
			}
		}
		else if (host.isKeyDown(19))
		{
			if (tabIndex != 1)
			{
				if (tabIndex == 3)
				{
					if (!cursorHidden)
					{
						if (pendingConfirm != null)
						{
							confirmPending();
							host.clearKeys();
							return true;
						}
						onAction();
					}
				}
				else if (tabIndex == 2)
				{
					if (!cursorHidden)
					{
						if (pendingConfirm != null)
						{
							confirmPending();
							host.clearKeys();
							return true;
						}
						onAction();
					}
				}
				else if (tabIndex == 4 && !cursorHidden)
				{
					if (itemMenu != null)
					{
						learnSkill();
					}
					else if (hotkeyMenu != null)
					{
						setHotkey();
					}
					else if (skills != null)
					{
						boolean flag3 = false;
						boolean flag4 = false;
						if (skills[skillIndex].width == 2 || skills[skillIndex].width == 3)
						{
							flag3 = true;
						}
						if (skills[skillIndex].width == 3)
						{
							flag4 = true;
						}
						initItemMenu(flag3, flag4);
					}
				}
			}
			host.clearKeys();
		}
		else if (host.isKeyDown(12))
		{
			if (tabIndex != 1)
			{
				if (tabIndex == 3)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							setItemHotkey();
							itemHotkeyMenu = null;
						}
						else if (actionMenu != null)
						{
							handleMenu();
							actionMenu = null;
						}
						else if (pendingConfirm != null)
						{
							pendingConfirm.setYesSelected(true);
							confirmPending();
						}
						else
						{
							onAction();
						}
					}
				}
				else if (tabIndex == 2)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							setItemHotkey();
							itemHotkeyMenu = null;
						}
						else if (actionMenu != null)
						{
							handleMenu();
							actionMenu = null;
						}
						else if (pendingConfirm != null)
						{
							pendingConfirm.setYesSelected(true);
							confirmPending();
						}
						else
						{
							onAction();
						}
					}
				}
				else if (tabIndex == 4 && !cursorHidden)
				{
					if (itemMenu != null)
					{
						learnSkill();
					}
					else if (hotkeyMenu != null)
					{
						setHotkey();
					}
					else if (skills != null)
					{
						boolean flag7 = false;
						boolean flag8 = false;
						if (skills[skillIndex].width == 2 || skills[skillIndex].width == 3)
						{
							flag7 = true;
						}
						if (skills[skillIndex].width == 3)
						{
							flag8 = true;
						}
						initItemMenu(flag7, flag8);
					}
				}
			}
			host.clearKeys();
		}
		else if (host.isKeyDown(13))
		{
			if (tabIndex != 1)
			{
				if (tabIndex == 3)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu = null;
						}
						else if (actionMenu != null)
						{
							actionMenu = null;
						}
						else
						{
							saveAndClose();
						}
					}
					else
					{
						saveAndClose();
					}
				}
				else if (tabIndex == 2)
				{
					if (!cursorHidden)
					{
						if (itemHotkeyMenu != null)
						{
							itemHotkeyMenu = null;
						}
						else if (actionMenu != null)
						{
							actionMenu = null;
						}
						else
						{
							saveAndClose();
						}
					}
					else
					{
						saveAndClose();
					}
				}
				else if (tabIndex == 4)
				{
					if (!cursorHidden)
					{
						if (hotkeyMenu != null)
						{
							hotkeyMenu = null;
						}
						else if (itemMenu != null)
						{
							itemMenu = null;
						}
						else
						{
							saveAndClose();
						}
					}
					else
					{
						saveAndClose();
					}
				}
			}
			else
			{
				saveAndClose();
			}
			host.clearKeys();
		}
		// Skill menus also get a chance to read the keys on every call before they are cleared.
		if (itemMenu != null)
		{
			itemMenu.handleInput(host);
		}
		if (hotkeyMenu != null)
		{
			hotkeyMenu.handleInput(host);
		}
		host.clearKeys();
		return true;
	}

	/**
	 * Result 1 takes the typed text and result 2 just closes the input. Any other result leaves
	 * the input open.
	 */
	private void handleInputResult(int i)
	{
		if (i == 1)
		{
			// Trading count: a number equal to the stack moves the whole item; a larger number is
			// rejected; a smaller one splits the stack. Stack 10, enter 3: the bag keeps 7 and a
			// copy with 3 goes to the listener. Zero or empty closes the input without trading.
			if ("deal".equals(pendingInput.getTitle()))
			{
				String text = pendingInput.getText().trim();
				if (!app.codec.ByteCodec.isNumeric(text.trim()))
				{
					new game.ui.MessageDialog(host, "请输入正确的数量。");
					host.clearKeys();
					return;
				}
				int num;
				if (text.length() > 0 && (num = Integer.parseInt(text.trim())) > 0)
				{
					if (num >= getSelectedItem().extra2)
					{
						if (num > getSelectedItem().extra2)
						{
							new game.ui.MessageDialog(host, "请输入正确的数量。");
							host.clearKeys();
							return;
						}
						if (tradeListener.itemCount() == 6)
						{
							new game.ui.MessageDialog(host, "你只能交易6件物品");
							return;
						}
						tradeListener.addTransaction(getSelectedItem());
						getSession().removeItem(getSelectedItem().bag, getSelectedItem().slot);
					}
					else
					{
						if (tradeListener.itemCount() == 6)
						{
							new game.ui.MessageDialog(host, "你只能交易6件物品");
							return;
						}
						getSelectedItem().extra2 -= num;
						Item item = getSelectedItem();
						// the traded part of the stack becomes a separate copy
						Item item2 = new Item();
						item2.id = item.id;
						item2.name = item.name;
						item2.bindType = item.bindType;
						item2.price = item.price;
						item2.level = item.level;
						item2.icon = item.icon;
						item2.bag = item.bag;
						item2.category = item.category;
						item2.slot = item.slot;
						item2.stackMax = item.stackMax;
						item2.useType = item.useType;
						item2.target = item.target;
						item2.sellPrice = item.sellPrice;
						item2.weight = item.weight;
						item2.effectId = item.effectId;
						item2.quality = item.quality;
						item2.effectValue = item.effectValue;
						item2.durability = item.durability;
						item2.maxDurability = item.maxDurability;
						item2.description = item.description;
						item2.rarity = item.rarity;
						item2.setId = item.setId;
						item2.extra2 = item.extra2;
						item2.socketCount = item.socketCount;
						item2.attack = item.attack;
						item2.value = item.value;
						item2.extra = item.extra;
						item2.speed = item.speed;
						item2.hpBonus = item.hpBonus;
						item2.mpBonus = item.mpBonus;
						item2.strength = item.strength;
						item2.agility = item.agility;
						// The copy's count is set to the traded amount after all fields are
						// copied.
						item2.extra2 = num;
						tradeListener.addTransaction(item2);
					}
				}
			}
			else
			{
				String text3;
				// Selling count: a number at or above the stack is clamped to it, and the confirm
				// text shows count × sellPrice. Five at 20 each reads 100. Zero or less opens no
				// confirm.
				if ("sale".equals(pendingInput.getTitle()) && (text3 = pendingInput.getText()).length() > 0)
				{
					if (!app.codec.ByteCodec.isNumeric(text3))
					{
						new game.ui.MessageDialog(host, "请输入正确的数量。");
						host.clearKeys();
						return;
					}
					saleCount = Integer.parseInt(text3);
					if (saleCount > 0)
					{
						if (saleCount >= getSelectedItem().extra2)
						{
							saleCount = getSelectedItem().extra2;
						}
						pendingConfirm = new ConfirmItem(host, "你确定要以" + saleCount * getSelectedItem().sellPrice + "g出售" + saleCount + "个" + getSelectedItem().name + "么？", host.getWidth(), "sale");
						pendingConfirm.setPosition((host.getWidth() - pendingConfirm.getWidth()) / 2, (host.getHeight() - pendingConfirm.getHeight()) / 2);
					}
				}
			}
			pendingInput = null;
			return;
		}
		if (i == 2)
		{
			pendingInput = null;
		}
	}

	/**
	 * Converts the key code to a game action and passes it only to an open count input, whose
	 * result goes to handleInputResult.
	 */
	public final void handleKey(int keyCode)
	{
		int gameAction = host.getThis().getGameAction(keyCode);
		if (pendingInput != null)
		{
			handleInputResult(pendingInput.handleKey(gameAction, host.getDisplay(), host.getThis()));
			host.clearKeys();
			return;
		}
	}

	/**
	 * Triggers the base class's close-button action from inside handleInput's close-button branch.
	 */
	private void closeSuper()
	{
		super.pressCloseButton();
	}
}
