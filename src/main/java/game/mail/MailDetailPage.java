/*
 * Displays one mail's text in a TextPanel with bottom buttons and a pop-up ListMenu. Reply and
 * forward push a ComposeMailPage prefilled from the mail. Delete sends a request, shows a waiting
 * scene and removes this screen at once. The menu and menuShown fields are set and cleared
 * together, and input goes to the menu while it is open.
 */
package game.mail;

import core.ui.GameScreen;
import core.ui.Host;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.TextPanel;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one mail's content with a reply/delete/forward menu. It must be built with a non-null
 * MailItem, because init reads its content.
 */
public final class MailDetailPage extends GameScreen {
	private Font font = null;
	private MailItem mail = null;

	private TextPanel mailView = null;

	private Button rightButton;
	private Button leftButton;

	private ListMenu menu = null;
	private boolean menuShown = false;
	private String[] menuLabels = new String[] { "1.回复", "2.删除", "3.转发",
			"4.返回" };

	public MailDetailPage(Host host, MailItem mailItem) {
		super(host);
		this.mail = mailItem;
	}

	public final void init() {
		font = host.getFont();

		// The text panel covers the whole screen except the bottom 30 px, which is left for the
		// buttons.
		mailView = new TextPanel(host, mail.content, 0, 0,
				host.getWidth(), host.getHeight() - 30);
		leftButton = new Button(host, 6);
		leftButton.setPosition(4, host.getHeight() - leftButton.getHeight()
				- UiRenderer.getPadding() - 1);
		rightButton = new Button(host, 1);
		rightButton.setPosition(host.getWidth() - rightButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- rightButton.getHeight() - UiRenderer.getPadding() - 1);
	}

	/**
	 * Width and centring both use the first label's width plus 30; vertical centring uses four
	 * rows of font height + 4.
	 */
	private void showMenu() {
		this.menu = new ListMenu(this.menuLabels, font);
		this.menu.setWidth(font.stringWidth(menuLabels[0]) + 30);
		this.menu.setRowHeight(font.getHeight() + 4);
		this.menu.setPosition((host.getWidth() - (font
				.stringWidth(menuLabels[0]) + 30)) >> 1,
				(host.getHeight() - ((font.getHeight() + 4) * this.menuLabels.length)) >> 1);
		this.menuShown = true;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
		if (this.mailView != null) {
			this.mailView.paint(g);
		}
		if (this.menu != null) {
			this.menu.paint(g);
		}
		this.leftButton.paint(g);
		this.rightButton.paint(g);
	}

	/**
	 * Reply and forward add their prefix only when the title does not already contain it anywhere,
	 * so repeated replies do not stack prefixes. E.g. "Hi" becomes "回复:Hi", while "回复:Hi" stays as
	 * it is. Reply fills the sender and the sender's id with empty content; forward leaves the
	 * recipient empty and copies the content.
	 */
	private void menuAction() {

		if (menu.getSelectedIndex() == 0) {

			// 回复

			String title = "";

			if (this.mail.title.indexOf("回复:") == -1) {
				title = "回复:" + this.mail.title;
			} else {
				title = this.mail.title;
			}
			String sender = this.mail.senderName;

			ComposeMailPage composePage = new ComposeMailPage(host);
			host.getScreens().push(composePage);
			composePage.fillFields(title, sender, "");

			composePage.setRecipientId(this.mail.senderId);

			this.menu = null;
			this.menuShown = false;

		} else if (this.menu.getSelectedIndex() == 1) {
			// 删除

			host.getLoader().send(PacketFactory.buildDeleteMail(mail.mailId));
			// The waiting scene is shown and this screen removed straight away, without waiting
			// for the delete reply.
			host.showScene(0);
			this.host.getScreens().remove(this);

			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 2) {
			// 转发

			String title = "";

			if (this.mail.title.indexOf("转发:") == -1) {
				title = "转发:" + this.mail.title;
			} else {
				title = this.mail.title;
			}
			String content = this.mail.content;

			ComposeMailPage composePage = new ComposeMailPage(host);
			host.getScreens().push(composePage);
			composePage.fillFields(title, "", content);

			this.menu = null;
			this.menuShown = false;

		} else if (this.menu.getSelectedIndex() == 3) {
			// 返回

			this.menu = null;
			this.menuShown = false;
		}
	}

	/**
	 * A pointer press on the text pages forward while more text remains, and opens the menu once
	 * the last page is shown. Keys 12 and 19 open the menu or run its selection, and key 13 closes
	 * the menu or the screen. Keys 15 and 16 move the selection only while the menu is open.
	 */
	public final boolean handleInput() {
		if (host.isKeyDown(14)) {
			int touch_x = host.getInput().x;
			int touch_y = host.getInput().y;
			if (this.menuShown == false) {
				if (mailView.contains(touch_x, touch_y)) {

					if (mailView.hasMore()) {
						mailView.advance();
					} else {
						showMenu();
					}
				} else if (rightButton.contains(touch_x, touch_y)) {
					host.getScreens().remove(this);
				} else if (leftButton.contains(touch_x, touch_y)) {
					showMenu();
				}
			} else {

				if (this.menu.handleTouch(touch_x, touch_y)) {
					menuAction();
				} else {
					this.menu = null;
					this.menuShown = false;
				}
			}
			host.releaseKey(14);
			return true;
		}
		if (host.isKeyDown(12) || host.isKeyDown(19)) {
			if (!this.menuShown) {
				this.showMenu();
			} else {
				menuAction();
			}
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(13)) {
			if (!this.menuShown) {
				host.getScreens().remove(this);
			} else {
				this.menu = null;
				this.menuShown = false;
			}
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(15)) {
			if (this.menuShown) {
				this.menu.selectPrevious();
			}
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(16)) {
			if (this.menuShown) {
				this.menu.selectNext();
			}
			host.clearKeys();
			return true;
		}
		// menu is null whenever the menu was never opened, hence the check.
		if (this.menu != null && this.menu.handleInput(host)) {
			menuAction();
			host.clearKeys();
			return true;
		}
		return false;
	}
}
