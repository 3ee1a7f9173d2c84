/*
 * Mail composition screen with three text fields (title, recipient, content) and two bottom
 * buttons, driven by key and pointer input from the host. init builds every widget, so fillFields,
 * paint and handleInput all rely on it having run first. Focus works as one cursor that moves
 * across the fields and then the buttons. While the pop-up ListMenu is open, tracked by menu and
 * menuShown together, all input goes to it. A friend picked on the friend-list screen comes back
 * through onMessage with both a name and recipientId, and editing the recipient field clears
 * recipientId, so a typed name is sent without a leftover id.
 */
package game.mail;

import app.battle.unit.Friend;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.packet.decode.PacketHandler;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import core.ui.MessageListener;
import game.craft.FriendGuildScreen;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ComposeMailPage extends GameScreen implements MessageListener {
	private Font font = null;
	private TextField2 titleInput;
	private TextField2 recipientInput;
	private TextField2 contentInput;
	private Button leftButton;
	private Button rightButton;
	private ListMenu menu = null;
	private boolean menuShown = false;
	/**
	 * Database id of the chosen recipient. It is added to the send packet only when non-null; null
	 * means only the typed name in recipientInput is sent.
	 */
	private Long recipientId = null;
	/**
	 * Friend picker pushed when the friend-list reply arrives; it is tagged 101, the same number
	 * onMessage checks as the message type.
	 */
	private FriendGuildScreen friendList = null;
	/**
	 * Index order matters: menuAction treats 0 as send, 1 as friend list and 2 as close.
	 */
	private static String[] menu_items = {"1.发信", "2.好友列表", "3.返回"};

	public ComposeMailPage(Host host) {
		super(host);
	}

	public final void init() {
		font = host.getFont();
		// Fields are inset 15 px on each side, hence screen width minus 30; the title field starts
		// focused.
		titleInput = new TextField2("请输入标题", host.getWidth() - 30, null);
		titleInput.setMaxChars(12);
		titleInput.setText("");
		titleInput.setInputMode(0);
		titleInput.setFocused(true);
		titleInput.setPosition(15, 10);

		recipientInput = new TextField2("请输入收件人", host.getWidth() - 30, null);
		recipientInput.setMaxChars(12);
		recipientInput.setText("");
		recipientInput.setInputMode(0);
		// Each field is placed 5 px below the bottom of the field above it, using getTotalHeight
		// rather than the bare height.
		recipientInput.setPosition(15, titleInput.getY() + titleInput.getTotalHeight() + 5);

		leftButton = new Button(host, 6);
		// Both buttons sit on the bottom edge, one at each corner; the right button reuses the
		// left one's height for its y.
		leftButton.setPosition(4, host.getHeight() - leftButton.getHeight()
				- UiRenderer.getPadding() - 1);
		rightButton = new Button(host, 1);
		rightButton.setPosition(host.getWidth() - rightButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- leftButton.getHeight() - UiRenderer.getPadding() - 1);
		contentInput = new TextField2("请输入内容", host.getWidth() - 30, null);
		// Content takes the height left after the buttons and the two fields, less 60 px; e.g. a
		// 320 px screen with 30 px buttons and two 30 px fields gives 320-30-30-30-60 = 170 px.
		contentInput.setHeight(host.getHeight() - leftButton.getHeight()
				- recipientInput.getTotalHeight() - titleInput.getTotalHeight()
				- 60);
		contentInput.setMaxChars(100);
		contentInput.setText("");
		contentInput.setInputMode(0);
		contentInput.setPosition(15,
				recipientInput.getY() + recipientInput.getTotalHeight() + 5);
	}

	/**
	 * Puts the given text into all three fields and focuses the first empty one, checked in order
	 * title, recipient, content. If none is empty, field focus is left as it was. All three
	 * arguments must be non-null because their lengths are read. Both buttons are released either
	 * way.
	 */
	public final void fillFields(String initialTitle, String initialSender,
			String initialContent) {
		this.titleInput.setText(initialTitle);
		this.recipientInput.setText(initialSender);
		this.contentInput.setText(initialContent);
		if (initialTitle.length() == 0) {
			this.contentInput.setFocused(false);
			this.recipientInput.setFocused(false);
			this.titleInput.setFocused(true);
		} else if (initialSender.length() == 0) {
			this.contentInput.setFocused(false);
			this.recipientInput.setFocused(true);
			this.titleInput.setFocused(false);
		} else if (initialContent.length() == 0) {
			this.contentInput.setFocused(true);
			this.recipientInput.setFocused(false);
			this.titleInput.setFocused(false);
		}
		leftButton.setPressed(false);
		rightButton.setPressed(false);
	}

	/**
	 * Used by the reply path after fillFields to attach the original sender's id, so the reply
	 * does not depend on the name alone.
	 */
	public final void setRecipientId(Long id) {
		recipientId = id;
	}

	/**
	 * Runs the selected menu entry. Send refuses an empty recipient by showing a dialog and moving
	 * focus to that field, with the menu left open. Otherwise it sends the mail and removes this
	 * screen. The friend-list entry only sends the request; the list appears later from
	 * handleMessage.
	 */
	private void menuAction() {
		if (this.menu.getSelectedIndex() == 0) {

			if (recipientInput.getText().length() <= 0) {
				new MessageDialog(host, "请输入收件人！");
				titleInput.setFocused(false);
				recipientInput.setFocused(true);
				contentInput.setFocused(false);
				leftButton.setPressed(false);
				rightButton.setPressed(false);
			} else {
				SocketClient socket = host.getLoader();
				String subject = titleInput.getText();
				String content = contentInput.getText();
				String recipientName = recipientInput.getText();
				Long recipientDbId = recipientId;

				// Fields 13001, 13002 and 2000 always carry subject, content and recipient name;
				// 2053 is added only when an id is known, e.g. after a pick in the friend list.
				NmgWriter packet = PacketFactory.newPacket(39203);
				packet.putUtf8String(13001, subject);
				packet.putUtf8String(13002, content);
				packet.putUtf8String(2000, recipientName);
				if (recipientDbId != null) {
					packet.putLong(2053, recipientDbId);
				}
				socket.send(packet);

				// The success dialog appears right after sending, without waiting for any reply,
				// and the screen is removed at once.
				new MessageDialog(host, "发送成功");
				host.getScreens().remove(this);

			}
		} else if (this.menu.getSelectedIndex() == 1) {
			// 好友列表
			host.getLoader().send(PacketFactory.buildFriendListRequest(2));
			// The scene shown here is hidden again in handleMessage once the friend-list reply arrives.
			host.showScene(0);
			// The menu is closed before the reply arrives, so the picker returns to a plain
			// compose screen.
			this.menu = null;
			this.menuShown = false;
		} else if (this.menu.getSelectedIndex() == 2) {
			// 返回

			this.menu = null;
			this.menuShown = false;
		}

	}

	/**
	 * Acts as a toggle: the first call opens the menu, and a second call while it is open runs the
	 * selected entry, so one key both opens and confirms.
	 */
	private void showMenu() {
		if (this.menuShown == false) {
			this.menu = new ListMenu(menu_items, font);
			// Width comes from the second label, while horizontal centring uses the first label's
			// width plus 30. Vertical centring uses three rows of font height + 4.
			this.menu.setWidth(font.stringWidth(menu_items[1]) + 30);
			this.menu.setRowHeight(font.getHeight() + 4);
			this.menu.setPosition((host.getWidth() - (font
					.stringWidth(menu_items[0]) + 30)) >> 1,
					(host.getHeight() - ((font.getHeight() + 4) * menu_items.length)) >> 1);
			this.menuShown = true;
		} else {
			this.menuAction();
		}
	}

	/**
	 * Handles only packet type 27008, the reply this screen waits for after requesting the friend
	 * list, and returns false for every other type. It hides the waiting scene first. Code 0
	 * parses field 6005 and pushes a FriendGuildScreen owned by this screen. A null parse result
	 * or a nonzero code shows a dialog instead.
	 */
	public final boolean handleMessage(NmgReader packet) {
		int dataSize = packet.getType();
		if (dataSize != 27008) {
			return false;
		}
		host.hideScene();
		int error = packet.getInt(1);
		if (error == 0) {
			byte[] list = packet.getBytes(6005);
			host.getMediaManager();
			Vector sublist = PacketHandler.parseNotices(list);
			if (sublist != null) {
				this.friendList = new FriendGuildScreen(this.host, sublist);
				this.friendList.setOwner(this);
				this.friendList.tag = 101;
				this.host.getScreens().push(this.friendList);
			} else {
				new MessageDialog(host, "无法获得好友列表，请稍后再试。");
			}
		} else {
			String errorMessage = packet.getString(2);
			new MessageDialog(host, errorMessage);
		}
		return true;
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
		this.recipientInput.paint(g);
		this.contentInput.paint(g);
		this.titleInput.paint(g);
		this.leftButton.paint(g);
		this.rightButton.paint(g);
		// The menu is drawn after the fields and buttons so it covers them.
		if (this.menu != null) {
			this.menu.paint(g);
		}
	}

	/**
	 * Key 14 is handled as a pointer press, hit-tested against buttons and fields, or against the
	 * open menu, where a press outside the menu closes it. Keys 13 and 12 go back or open/confirm
	 * the menu. Other keys move focus or act on the focused item with key 19. Only keys 14, 13 and
	 * 12 return true.
	 */
	public final boolean handleInput() {
		if (host.isKeyDown(14)) {
			int touch_x = host.getInput().x;
			int touch_y = host.getInput().y;
			if (this.menuShown == false) {
				if (leftButton.contains(touch_x, touch_y)) {
					showMenu();
				} else if (rightButton.contains(touch_x, touch_y)) {
					goBack();
				} else if (this.recipientInput.hitTest(touch_x, touch_y)) {
					this.recipientInput.show(host.getDisplay(), host
							.getThis());
					// Opening the recipient editor drops any id from the friend picker, because
					// the edited name may no longer match it.
					recipientId = null;
				} else if (this.titleInput.hitTest(touch_x, touch_y)) {
					this.titleInput.show(host.getDisplay(),
							host.getThis());
				} else if (this.contentInput.hitTest(touch_x, touch_y)) {
					this.contentInput.show(host.getDisplay(), host
							.getThis());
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
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(13)) {
			goBack();
			host.clearKeys();
			return true;
		}
		if (host.isKeyDown(12)) {
			showMenu();
			host.clearKeys();
			return true;
		}

		// One of the three fields or two buttons is expected to hold focus. The chain checks them
		// in this order, so only the first focused item reacts.
		if (this.menuShown == false) {
			if (this.titleInput.isFocused() == true) {
				if (host.isKeyDown(16)) {
					this.recipientInput.setFocused(true);
					this.titleInput.setFocused(false);
				} else if (host.isKeyDown(19)) {
					this.titleInput.show(host.getDisplay(),
							host.getThis());
				}

			} else if (this.recipientInput.isFocused() == true) {
				if (host.isKeyDown(15)) {
					this.titleInput.setFocused(true);
					this.recipientInput.setFocused(false);
				} else if (host.isKeyDown(16)) {
					this.contentInput.setFocused(true);
					this.recipientInput.setFocused(false);
				} else if (host.isKeyDown(19)) {
					this.recipientInput.show(host.getDisplay(), host
							.getThis());
					recipientId = null;
				}

			} else if (this.contentInput.isFocused() == true) {
				if (host.isKeyDown(15)) {
					this.recipientInput.setFocused(true);
					this.contentInput.setFocused(false);
				} else if (host.isKeyDown(16)) {
					// Key 16 moves focus out of the content field onto the left button. From
					// either button, key 15 returns to content.
					this.leftButton.setPressed(true);
					this.contentInput.setFocused(false);
				} else if (host.isKeyDown(19)) {
					this.contentInput.show(host.getDisplay(), host
							.getThis());
				}

			} else if (this.leftButton.isPressed() == true) {
				if (host.isKeyDown(15)) {
					this.contentInput.setFocused(true);
					this.leftButton.setPressed(false);
				} else if (host.isKeyDown(18)) {
					// Keys 18 and 17 move between the left and right buttons; key 19 then opens
					// the menu or goes back.
					this.rightButton.setPressed(true);
					this.leftButton.setPressed(false);
				} else if (host.isKeyDown(19)) {
					this.showMenu();
				}
			} else if (this.rightButton.isPressed() == true) {
				if (host.isKeyDown(15)) {
					this.contentInput.setFocused(true);
					this.rightButton.setPressed(false);
				} else if (host.isKeyDown(17)) {
					this.leftButton.setPressed(true);
					this.rightButton.setPressed(false);
				} else if (host.isKeyDown(19)) {
					this.goBack();
				}
			}
			host.clearKeys();
		} else {
			// While the menu is open, keys 16, 15 and 19 move its selection or confirm it.
			if (host.isKeyDown(16)) {
				this.menu.selectNext();
				host.clearKeys();
			} else if (host.isKeyDown(15)) {
				this.menu.selectPrevious();
				host.clearKeys();
			} else if (host.isKeyDown(19)) {
				// 确定
				this.menuAction();
				host.clearKeys();
			}
			// menuAction above may already have closed the menu, so menu is checked for null first.
			if (this.menu != null
					&& this.menu.handleInput(host)) {
				this.menuAction();
				host.clearKeys();
			}
		}
		return false;
	}

	/**
	 * While the menu is open, going back only closes the menu; otherwise this screen is removed
	 * from the screen stack.
	 */
	private void goBack() {
		if (this.menuShown == false) {
			this.host.getScreens().remove(this);

		} else {
			this.menu = null;
			this.menuShown = false;
		}
	}

	/**
	 * Reacts only to sender "FriendPage" with type 101, whose first argument is the chosen Friend;
	 * a null Friend leaves the fields unchanged. The sender must be non-null, since equals is
	 * called on it.
	 */
	public final void onMessage(ScreenMessage message) {
		String sender = message.sender;
		if (sender.equals("FriendPage")) {
			int type = message.type;
			if (type == 101) {

				Object[] params = message.args;
				Friend clickedInfo = (Friend) params[0];
				if (clickedInfo != null) {
					this.recipientInput.setText(clickedInfo.name);
					this.recipientId = clickedInfo.id;

				}
			}
		}

	}
}
