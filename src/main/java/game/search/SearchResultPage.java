/*
 * Lists the players found by a search, one line each with name, id and level, and opens a
 * seven-item action menu for the chosen line. The menuOpen flag and actionMenu, which is null
 * whenever the menu is closed, route pointer and key input either to the list or to the menu.
 * runSelectedAction reads the selected player's id and name and, by menu index, sends a request
 * packet, opens a chat screen or just closes; most actions also remove this page.
 */
package game.search;

import app.net.NmgWriter;
import core.ui.GameScreen;
import core.ui.Host;
import game.chat.ChatScreen;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.ScrollList;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SearchResultPage extends GameScreen {
	private Font font;

	private ListMenu actionMenu;

	private boolean menuOpen;

	private ScrollList resultList;

	/**
	 * Must be non-null, since init reads its length.
	 */
	private PlayerInfo[] results;

	private Button backButton;

	public SearchResultPage(Host main, PlayerInfo[] results) {
		super(main);
		font = null;
		actionMenu = null;
		menuOpen = false;
		this.results = results;
	}

	@Override
	public void init() {
		font = host.getFont();
		backButton = new Button(host, 1);
		backButton.setPosition(host.getWidth() - backButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- backButton.getHeight() - UiRenderer.getPadding() - 1);
		resultList = new ScrollList(host, 0, 0, host.getWidth(),
				host.getHeight());
		// For example, name X, id 7 and level 12 give "X 7 12" followed by the level suffix.
		String[] items = new String[results.length];
		for (int i = 0; i < items.length; ++i) {
			items[i] = new StringBuffer().append(results[i].name).append(" ")
					.append(results[i].id).append(" ")
					.append(results[i].level).append("\u7ea7").toString();
		}
		resultList.setItems(items);
		resultList.setBorderVisible(false);
		resultList.setBackgroundVisible(true);
	}

	private void showActionMenu() {
		String[] items = { "1.\u67e5\u770b", "2.\u4ea4\u6613", "3.\u9080\u8bf7",
				"4.\u5bc6\u8bed", "5.\u597d\u53cb", "6.\u5165\u4f1a",
				"0.\u8fd4\u56de" };
		actionMenu = new ListMenu(items, font);
		actionMenu.setWidth(font.stringWidth(items[0]) + 30);
		actionMenu.setRowHeight(font.getHeight() + 4);
		// The shift binds looser than the minus, so each coordinate is (screen size - menu size) /
		// 2; e.g. width 240 and menu width 90 give x = 75.
		actionMenu.setPosition(
				host.getWidth()
						- (font.stringWidth(items[0]) + 30) >> 1,
				host.getHeight()
						- (font.getHeight() + 4)
						* items.length >> 1);
		menuOpen = true;
	}

	private void runSelectedAction() {
		// A selection outside results, or a record with a null id or name, shows a dialog and
		// closes the page without sending anything.
		if (resultList.getSelectedIndex() < 0
				|| resultList.getSelectedIndex() > results.length - 1) {
			new MessageDialog(host,
					"\u627e\u4e0d\u5230\u60a8\u9009\u62e9\u7684\u7528\u6237,\u8bf7\u91cd\u65b0\u641c\u7d22");
			host.getScreens().remove(this);
			return;
		}
		Long selectedId = results[resultList.getSelectedIndex()].id;
		String selectedName = results[resultList.getSelectedIndex()].name;
		if (selectedId == null || selectedName == null) {
			new MessageDialog(host,
					"\u627e\u4e0d\u5230\u60a8\u9009\u62e9\u7684\u7528\u6237,\u8bf7\u91cd\u65b0\u641c\u7d22");
			host.getScreens().remove(this);
			return;
		}
		// Index 0 keeps this page and its menu open and shows the loading scene. Indexes 1 to 6
		// remove the page; index 1 also shows the loading scene, and index 3 pushes a ChatScreen
		// with the name, the id and 1.
		if (actionMenu.getSelectedIndex() == 0) {
			NmgWriter pkt = PacketFactory.buildViewPlayer(selectedId);
			host.getLoader().send(pkt);
			host.showScene(0);
		} else if (actionMenu.getSelectedIndex() == 1) {
			NmgWriter pkt = PacketFactory.buildTradeRequest(selectedId);
			host.getLoader().send(pkt);
			host
					.showScene(LoadingScreen.MODE_SWORD);
			host.getScreens().remove(this);
		} else if (actionMenu.getSelectedIndex() == 2) {
			NmgWriter pkt = PacketFactory.buildTeamInvite(selectedId);
			host.getLoader().send(pkt);
			host.getScreens().remove(this);
		} else if (actionMenu.getSelectedIndex() == 3) {
			ChatScreen chatScreen = new ChatScreen(host, selectedName,
					selectedId, 1);
			host.getScreens().push(chatScreen);
			host.getScreens().remove(this);
		} else if (actionMenu.getSelectedIndex() == 4) {
			NmgWriter pkt = PacketFactory.buildAddFriend(selectedId,
					selectedName);
			host.getLoader().send(pkt);
			host.getScreens().remove(this);
		} else if (actionMenu.getSelectedIndex() == 5) {
			NmgWriter pkt = PacketFactory.buildInviteMemberById(selectedId);
			host.getLoader().send(pkt);
			host.getScreens().remove(this);
		} else if (actionMenu.getSelectedIndex() == 6) {
			host.getScreens().remove(this);
		}
	}

	@Override
	public void paint(Graphics g) {
		g.setFont(font);
		if (resultList != null) {
			resultList.paint(g);
		}
		if (actionMenu != null) {
			actionMenu.paint(g);
		}
		backButton.paint(g);
	}

	@Override
	public boolean handleInput() {
		// With the menu closed, a hit on a row opens the menu; otherwise clickUp and then
		// clickDown get the point, and the back button is tested afterwards on the same press.
		// With the menu open, a touch the menu does not take closes it.
		if (host.isKeyDown(14)) {
			int tx = host.getInput().x;
			int ty = host.getInput().y;
			if (resultList != null && resultList.getItemCount() > 0) {
				if (!menuOpen) {
					if (resultList.selectAt(tx, ty)) {
						showActionMenu();
					} else if (!resultList.clickUp(tx, ty)) {
						resultList.clickDown(tx, ty);
					}
					if (backButton.contains(tx, ty)) {
						host.getScreens().remove(this);
					}
				} else if (actionMenu.handleTouch(tx, ty)) {
					runSelectedAction();
				} else {
					actionMenu = null;
					menuOpen = false;
				}
			} else if (backButton.contains(tx, ty)) {
				host.getScreens().remove(this);
			}
			host.releaseKey(14);
			return true;
		}
		// While the list is empty only back works. Back closes an open menu first and the page
		// only on a second press.
		if (resultList != null && resultList.getItemCount() > 0) {
			if (host.isKeyDown(15)) {
				if (!menuOpen) {
					resultList.selectPrevious();
				} else {
					actionMenu.selectPrevious();
				}
				host.clearKeys();
			} else if (host.isKeyDown(16)) {
				if (!menuOpen) {
					resultList.selectNext();
				} else {
					actionMenu.selectNext();
				}
				host.clearKeys();
			} else if (host.isKeyDown(19) || host.isKeyDown(12)) {
				if (!menuOpen) {
					showActionMenu();
				} else {
					runSelectedAction();
				}
				host.clearKeys();
			}
			if (host.isKeyDown(13)) {
				if (!menuOpen) {
					host.getScreens().remove(this);
				} else {
					actionMenu = null;
					menuOpen = false;
				}
				host.clearKeys();
			}
			// Checked on each call after the key branches, so the menu's own input handling can
			// also trigger the action.
			if (actionMenu != null && actionMenu.handleInput(host)) {
				runSelectedAction();
				host.clearKeys();
			}
		} else if (host.isKeyDown(13)) {
			host.getScreens().remove(this);
			host.clearKeys();
		}
		// Reports input handled whether or not any key matched.
		return true;
	}
}
