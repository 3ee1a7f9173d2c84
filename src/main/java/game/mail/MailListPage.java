/*
 * Lists mails in a paged two-column table of sender and title. The top line shows the selected
 * mail's status and sender. A menu offers read, delete, forward, save and close. The mails Vector
 * is the shared source: rows are rebuilt from it in the same order, and every action looks up the
 * mail at the table's selected index. Delete and save send requests behind a waiting scene, and
 * handleMessage applies the replies and hides that scene.
 */
package game.mail;

import app.Rect;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.PagedTableView;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MailListPage extends GameScreen {
	private Font font = null;

	private Vector mails = null;
	private PagedTableView mailList = null;
	private Rect listArea = null;

	private Vector rows = null;

	private ListMenu menu = null;

	private Button leftButton;
	private Button rightButton;

	private boolean menuShown = false;

	private String statusText = null;
	private String detailText = null;

	private String[] menuLabels = new String[] { "1.阅读", "2.删除", "3.转发",
			"4.保存", "5.返回" };

	public MailListPage(Host host, Vector mails) {
		super(host);
		this.mails = mails;
	}

	public final void init() {
		font = host.getFont();
		// The table begins at y 30, leaving the top line free for the status texts drawn at y 4.
		listArea = new Rect(8, 30, host.getWidth() - 10,
				host.getHeight() - 60);
		mailList = new PagedTableView(host, listArea);
		// rightButton sits at the bottom left and opens the menu; leftButton sits at the bottom
		// right and closes the screen.
		this.rightButton = new Button(host, 6);
		this.rightButton.setPosition(4, host.getHeight()
				- this.rightButton.getHeight() - UiRenderer.getPadding() - 1);
		this.leftButton = new Button(host, 1);
		this.leftButton.setPosition(host.getWidth() - this.leftButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- this.leftButton.getHeight() - UiRenderer.getPadding() - 1);
		this.loadMails();
		GameConfig.reconnecting = false;
	}

	/**
	 * Rebuilds the table with one {sender, title} row per mail, in mails order, so table row i is
	 * mail i. A null or empty list shows a dialog and removes this screen. The same happens after
	 * the last mail is deleted.
	 */
	private void loadMails() {
		if ((this.mails == null) || (this.mails.size() == 0)) {
			new MessageDialog(host, "你的邮箱里没有邮件");
			this.host.getScreens().remove(this);
			return;
		}

		this.rows = new Vector();
		for (int i = 0; i < this.mails.size(); i++) {
			String[] row = new String[2];
			row[0] = ((MailItem) this.mails.elementAt(i)).senderName;
			row[1] = ((MailItem) this.mails.elementAt(i)).title;
			this.rows.addElement(row);

		}
		// Both columns are given 100 px.
		int[] columnWidths = new int[] { 100, 100 };
		this.mailList.setData(this.rows, columnWidths);
		updateStatus();
	}

	/**
	 * Sets the status text for the selected mail: 0 unread, 1 read, 2 saved. Any other status
	 * keeps the previous text, and the sender name goes to detailText.
	 */
	private void updateStatus() {
		if ((this.rows == null) || (this.rows.size() == 0)) {
			return;
		}
		MailItem mail = mailAt(this.mailList.getSelectedIndex());
		if (mail == null) {
			return;
		}
		if (mail.status == 0) {
			this.statusText = "未读";
		} else if (mail.status == 1) {
			this.statusText = "已读";
		} else if (mail.status == 2) {
			this.statusText = "已保存";
		}

		this.detailText = mail.senderName;
	}

	/**
	 * Returns null for a missing or empty list, or for an index outside 0..size-1; e.g. index 3 in
	 * a three-mail list gives null.
	 */
	private MailItem mailAt(int i) {
		if ((this.mails == null) || (this.mails.size() == 0)) {
			return null;
		}
		if ((i < 0) || (i > this.mails.size() - 1)) {
			return null;
		}
		return (MailItem) this.mails.elementAt(i);
	}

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
		if (this.mailList != null) {
			this.mailList.render(g);
		}
		if (this.menu != null) {
			this.menu.paint(g);
		}
		this.rightButton.paint(g);
		this.leftButton.paint(g);
		if (this.statusText != null) {
			g.drawString(this.statusText, 20, 4, Graphics.TOP | Graphics.LEFT);
		}
		if (this.detailText != null) {
			g.drawString(this.detailText, host.getWidth() - 20, 4,
					Graphics.TOP | Graphics.RIGHT);
		}

	}

	/**
	 * Type 39201 removes the selected mail and type 39202 marks it saved. Both act on the current
	 * selection, so it must not move between request and reply. Each hides the waiting scene and
	 * returns true; other types return false.
	 */
	public final boolean handleMessage(NmgReader packet) {
		int dataSize = packet.getType();

		if (dataSize == 39201) {
			int error = packet.getInt(1);
			if (error == 0) {
				// Reloading rebuilds the rows from the shortened list; the deleted index now
				// refers to the next mail.
				this.mails.removeElementAt(this.mailList.getSelectedIndex());
				loadMails();
			} else {
				String errorMessage = packet.getString(2);
				new MessageDialog(host, errorMessage);
			}
			host.hideScene();
			return true;
		}

		if (dataSize == 39202) {
			int error = packet.getInt(1);
			if (error == 0) {
				mailAt(this.mailList.getSelectedIndex()).status = 2;
				updateStatus();
			}
			// The text in field 2 is shown whether or not the code was 0.
			String errorMessage = packet.getString(2);
			new MessageDialog(host, errorMessage);
			host.hideScene();
			return true;
		}
		return false;
	}

	/**
	 * Each entry first resolves the selected mail. If that mail or a field it needs is null, the
	 * method returns and the menu stays open.
	 */
	private void menuAction() {
		if (this.menu.getSelectedIndex() == 0) {
			MailItem mail = mailAt(this.mailList.getSelectedIndex());

			if ((mail == null) || (mail.content == null)) {
				return;
			}
			// Reading pushes the detail page, sends packet 39205 with the mail id, and marks the
			// mail read locally without waiting for a reply.
			MailDetailPage mailDetailPage = new MailDetailPage(host, mail);
			host.getScreens().push(mailDetailPage);

			SocketClient socket = host.getLoader();
			String id = mail.mailId;

			NmgWriter packet = PacketFactory.newPacket(39205);
			packet.putString(13003, id);
			socket.send(packet);

			mailAt(this.mailList.getSelectedIndex()).status = 1;
			updateStatus();

			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 1) {
			// 删除
			MailItem mail = mailAt(this.mailList.getSelectedIndex());
			if ((mail == null) || (mail.mailId == null)) {
				return;
			}
			host.getLoader().send(PacketFactory.buildDeleteMail(mail.mailId));
			host.showScene(0);
			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 2) {
			// 转发
			MailItem mail = mailAt(this.mailList.getSelectedIndex());
			if ((mail == null) || (mail.title == null)) {
				return;
			}

			String title;
			if (mail.title.indexOf("转发:") == -1) {
				// Uses the same prefix rule as the detail page: "Hi" becomes "转发:Hi".
				title = "转发" + ":" + mail.title;
			} else {
				title = mail.title;
			}
			String content = mail.content;

			ComposeMailPage composePage = new ComposeMailPage(host);
			host.getScreens().push(composePage);
			composePage.fillFields(title, "", content);
			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 3) {

			// 保存

			MailItem mail = mailAt(this.mailList.getSelectedIndex());
			if ((mail == null) || (mail.mailId == null)) {
				return;
			}

			SocketClient socket = host.getLoader();
			String id = mail.mailId;

			// Packet 39202 carries the mail id in field 13003; the reply of the same type is
			// handled in handleMessage.
			NmgWriter packet = PacketFactory.newPacket(39202);
			packet.putString(13003, id);
			socket.send(packet);

			// Hidden again in handleMessage when the save reply arrives.
			host.showScene(0);

			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 4) {
			// 返回
			this.menu = null;
			this.menuShown = false;
		}
	}

	/**
	 * Pointer presses are ignored while the table is empty. A press on a row selects it, opens the
	 * menu and refreshes the status, and the page arrows page the table. Keys 15 and 16 move the
	 * table selection when the menu is closed and the menu selection when it is open.
	 */
	public final boolean handleInput() {
		if (host.isKeyDown(14)) {
			int touch_x = host.getInput().x;
			int touch_y = host.getInput().y;
			if ((this.mailList != null) && (this.mailList.getRowCount() > 0)) {
				if (this.menuShown == false) {
					if (this.mailList.selectAt(touch_x, touch_y)) {

						showMenu();
						updateStatus();
					} else if (this.mailList.hitPrevPage(touch_x, touch_y)) {

						updateStatus();
					} else if (this.mailList.hitNextPage(touch_x, touch_y)) {
						updateStatus();

					} else if (this.leftButton.contains(touch_x, touch_y)) {
						host.getScreens().remove(this);
					} else if (this.rightButton.contains(touch_x, touch_y)) {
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
			if (!this.menuShown) {
				this.mailList.selectPrev();
				updateStatus();
			} else {
				this.menu.selectPrevious();
			}
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(16)) {
			if (!this.menuShown) {
				this.mailList.selectNext();
				updateStatus();
			} else {
				this.menu.selectNext();
			}
			host.clearKeys();
			return true;
		}
		if (this.menu != null && this.menu.handleInput(host)) {
			menuAction();
			host.clearKeys();
			return true;
		}
		return false;

	}
}
