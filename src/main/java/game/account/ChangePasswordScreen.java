/*
 * Lets a player change the password of an account and, on success, updates the locally stored
 * credentials. init builds four stacked text fields and two buttons, then opens the server
 * connection. handleInput (pointer, key 14) and handleKey (soft keys and game actions) move focus
 * and open the native editor, and both can reach submit or cancel. submit validates the fields,
 * sends request 21010 and shows a loading scene. handleMessage takes the 21010 reply, hides that
 * scene, and on success rewrites GameConfig and the saved account and password lists before
 * returning to StartMenuScreen; the server's message is shown as a dialog on both outcomes.
 */
package game.account;

import core.ui.GameScreen;
import core.ui.Host;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import game.GameCanvas;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChangePasswordScreen extends GameScreen {
	/**
	 * Set in init and null until then, so paint must not run before init.
	 */
	private Font font = null;

	private TextField2 accountInput;
	private TextField2 oldPasswordInput;
	private TextField2 newPasswordInput;
	private TextField2 confirmInput;

	private Button okButton;
	private Button cancelButton;

	public ChangePasswordScreen(Host host) {
		super(host);
	}

	/**
	 * Layout runs top-down: each field's y is the previous field's y plus its total height plus 2
	 * pixels, so the fields must be created in this order. All four are 30 pixels narrower than
	 * the screen, inset 15 pixels on the left, and limited to 12 characters.
	 */
	public final void init() {
		// 初始化修改密码面板UI元件
		font = host.getFont();

		// 初始化输入框
		accountInput = new TextField2("请输入您要更改密码的帐号", host.getWidth() - 30,
				null);
		accountInput.setInputMode(0);
		accountInput.setMaxChars(12);
		accountInput.setText(GameConfig.playerName);
		accountInput.setPosition(15, UiRenderer.getPadding());
		// Only the first field starts focused; handleKey picks its branch from the single element
		// that has focus or is pressed.
		accountInput.setFocused(true);

		oldPasswordInput = new TextField2("请输入旧密码", host.getWidth() - 30, null);
		oldPasswordInput.setInputMode(0);
		oldPasswordInput.setMaxChars(12);
		// Prefilled with GameConfig.playerId, which holds the current password here, since a
		// successful reply stores the new password into it.
		oldPasswordInput.setText(GameConfig.playerId);
		oldPasswordInput.setPosition(15, accountInput.getY()
				+ accountInput.getTotalHeight() + 2);

		newPasswordInput = new TextField2("请输入新密码(6-12位字母数字)", host.getWidth() - 30,
				null);
		newPasswordInput.setInputMode(0);
		newPasswordInput.setMaxChars(12);
		newPasswordInput.setPosition(15, oldPasswordInput.getY()
				+ oldPasswordInput.getTotalHeight() + 2);

		confirmInput = new TextField2("请再次输入新密码(6-12位字母数字)", host.getWidth() - 30,
				null);
		confirmInput.setInputMode(0);
		confirmInput.setMaxChars(12);
		confirmInput.setPosition(15, newPasswordInput.getY()
				+ newPasswordInput.getTotalHeight() + 2);

		// Both buttons share the bottom row, and okButton's height sets the y of both; OK sits 4
		// pixels from the left edge and Cancel is right-aligned inside the padding.
		okButton = new Button(host, 4);
		okButton.setPosition(4, host.getHeight() - okButton.getHeight() - UiRenderer.getPadding() - 1);
		cancelButton = new Button(host, 1);
		cancelButton.setPosition(host.getWidth() - cancelButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight() - okButton.getHeight() - UiRenderer.getPadding() - 1);

		// Connecting here opens the socket before submit can send; the 21010 reply comes back
		// through handleMessage.
		host.getLoader().connect(GameCanvas.serverUrl);
	}

	public final void paint(Graphics graphics) {
		// 设置字体大小
		graphics.setFont(font);
		graphics.setColor(0xffffff);

		// 绘制背景
		UiRenderer.drawBackPanel(graphics, 0, 0, host.getWidth(), host.getHeight());

		accountInput.paint(graphics);
		oldPasswordInput.paint(graphics);
		newPasswordInput.paint(graphics);
		confirmInput.paint(graphics);

		okButton.paint(graphics);
		cancelButton.paint(graphics);
	}

	/**
	 * Returns true only for type 21010 and false for any other type, marking it as unhandled.
	 */
	public final boolean handleMessage(NmgReader reader) {
		int code = reader.getType();

		if (code == 21010) {

			int status = reader.getInt(1);

			// Field 2 is read before the status branch because it is the dialog text on both
			// success and failure.
			String errorMsg = reader.getString(2);

			// Closes the loading scene that submit showed.
			host.hideScene();

			if (status == 0) {

				// The account and new password are taken from the reply rather than from the
				// fields, so what gets stored is what the server confirmed.
				String account = reader.getString(1000);
				String password = reader.getString(1002);

				GameConfig.playerName = account;
				GameConfig.playerId = password;

				host.getStorage().saveString(GameConfig.accountKey, account);
				host.getStorage().saveString(GameConfig.passwordKey, password);

				// The two lists are parallel, with index i in passwords belonging to index i in
				// accounts, and every rewrite below keeps them aligned with the newest account at
				// index 0.
				String[] accounts = host.getStorage()
						.loadStrings(GameConfig.accountListKey);
				String[] passwords = host.getStorage().loadStrings(
						GameConfig.passwordListKey);

				if (accounts == null || accounts.length == 0
						|| passwords == null || passwords.length == 0) {
					// 之前没有保存帐号，现在保存当前帐号
					String orderAccounts[] = new String[1];
					orderAccounts[0] = account;
					String orderPasswords[] = new String[1];
					orderPasswords[0] = password;

					host.getStorage().saveStrings(GameConfig.accountListKey, orderAccounts);
					host.getStorage().saveStrings(GameConfig.passwordListKey,
							orderPasswords);

				} else {
					// 之前保存了帐号
					boolean exist = false;
					String[] orderAccounts = null;
					String[] orderPasswords = null;

					// A matching account moves to the front with its new password, earlier entries
					// shift down one and later entries stay in place. For example, accounts A, B,
					// C with B found at i=1 give j=0 taking A and j=1 taking C, so the result is
					// B, A, C.
					for (int i = 0; i < accounts.length; i++) {
						// 查看最近保存的帐号是否之前保存过
						if (accounts[i].equals(account)) {
							// 之前保存过
							exist = true;
							orderAccounts = new String[accounts.length];
							orderPasswords = new String[accounts.length];
							orderAccounts[0] = accounts[i];
							orderPasswords[0] = password;
							for (int j = 0; j < (orderAccounts.length - 1); j++) {
								if (j + 1 > i) {
									orderAccounts[j + 1] = accounts[j + 1];
									orderPasswords[j + 1] = passwords[j + 1];
								} else {
									orderAccounts[j + 1] = accounts[j];
									orderPasswords[j + 1] = passwords[j];
								}
							}
						}
					}

					if (exist) {
						// 之前保存过帐号，更新
						host.getStorage().saveStrings(GameConfig.accountListKey,
								orderAccounts);
						host.getStorage().saveStrings(
								GameConfig.passwordListKey, orderPasswords);
					} else {
						// 之前没有保存过帐号，第一次传递过来
						if (accounts.length == GameConfig.fontSize) {
							orderAccounts = new String[GameConfig.fontSize];
							orderPasswords = new String[GameConfig.fontSize];
							orderAccounts[0] = account;
							orderPasswords[0] = password;

							for (int i = 0; i < (orderAccounts.length - 1); i++) {
								orderAccounts[i + 1] = accounts[i];
								orderPasswords[i + 1] = passwords[i];
							}
						} else {
							orderAccounts = new String[accounts.length + 1];
							orderPasswords = new String[passwords.length + 1];
							orderAccounts[0] = account;
							orderPasswords[0] = password;
							for (int i = 0; i < accounts.length; i++) {
								orderAccounts[i + 1] = accounts[i];
								orderPasswords[i + 1] = passwords[i];
							}
						}

						host.getStorage().saveStrings(
								GameConfig.passwordListKey, orderPasswords);
						host.getStorage().saveStrings(GameConfig.accountListKey,
								orderAccounts);
					}
				}

				// Navigation happens before the dialog is created, so the message appears over the
				// start menu.
				StartMenuScreen optionList = new StartMenuScreen(host);
				host.getScreens().setScreen(optionList);

				new MessageDialog(host, errorMsg);

			} else {
				new MessageDialog(host, errorMsg);
			}

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Always returns false; this screen does no per-frame work.
	 */
	public final boolean update() {
		return false;
	}

	/**
	 * Acts only while key 14 is down. The pointer position is tested against the fields first,
	 * then the buttons; a tapped field gets sole focus and opens its editor.
	 */
	public final boolean handleInput() {
		if (!host.isKeyDown(14)) {
			return false;
		}
		int x = host.getInput().x;
		int y = host.getInput().y;

		// 判断输入键
		if (accountInput.hitTest(x, y)) {
			accountInput.setFocused(true);
			oldPasswordInput.setFocused(false);
			newPasswordInput.setFocused(false);
			confirmInput.setFocused(false);
			accountInput.show(host.getDisplay(), host.getThis());
		} else if (oldPasswordInput.hitTest(x, y)) {
			accountInput.setFocused(false);
			oldPasswordInput.setFocused(true);
			newPasswordInput.setFocused(false);
			confirmInput.setFocused(false);
			oldPasswordInput.show(host.getDisplay(), host.getThis());
		} else if (newPasswordInput.hitTest(x, y)) {
			accountInput.setFocused(false);
			oldPasswordInput.setFocused(false);
			newPasswordInput.setFocused(true);
			confirmInput.setFocused(false);
			newPasswordInput.show(host.getDisplay(), host.getThis());
		} else if (confirmInput.hitTest(x, y)) {
			accountInput.setFocused(false);
			oldPasswordInput.setFocused(false);
			newPasswordInput.setFocused(false);
			confirmInput.setFocused(true);
			confirmInput.show(host.getDisplay(), host.getThis());
		} else if (okButton.contains(x, y)) {
			submit();
		} else if (cancelButton.contains(x, y)) {
			cancel();
		}
		// Key 14 is released even when nothing was hit.
		host.releaseKey(14);
		return true;
	}

	/**
	 * Checks run in order: the account, then all three passwords, then whether the two new entries
	 * match. The first failure shows a dialog and returns without sending. Only emptiness and
	 * equality are checked here, not length or characters.
	 */
	private void submit() {
		if (accountInput.getText().length() <= 0) {
			new MessageDialog(host, "帐号不能为空！");
			return;
		}

		if (oldPasswordInput.getText().length() <= 0
				|| newPasswordInput.getText().length() <= 0
				|| confirmInput.getText().length() <= 0) {
			new MessageDialog(host, "密码不能为空！");
			return;
		}

		if (!newPasswordInput.getText()
				.equals(confirmInput.getText())) {
			new MessageDialog(host, "密码输入不一致！");
			return;
		}

		String account = accountInput.getText();
		String oldPassword = oldPasswordInput.getText();
		String newPassword = newPasswordInput.getText();
		SocketClient socketClient = host.getLoader();
		String name = account;
		String password = newPassword;
		String password2 = oldPassword;
		// Request 21010 carries the account in field 1000, the new password in 1013 and the old
		// password in 1002; the new password goes through putString, while the other two go
		// through putUtf8String.
		NmgWriter packet = PacketFactory.newPacket(21010);
		packet.putUtf8String(1000, name);
		packet.putString(1013, password);
		packet.putUtf8String(1002, password2);
		socketClient.send(packet);

		// The loading scene stays up until handleMessage calls hideScene on the reply.
		host.showScene(LoadingScreen.MODE_PERCENT);
	}

	/**
	 * Leaves without sending anything by replacing this screen with a new StartMenuScreen.
	 */
	private void cancel() {
		StartMenuScreen optionList = new StartMenuScreen(host);
		host.getScreens().setScreen(optionList);
	}

	/**
	 * The soft keys submit or cancel from anywhere. Other keys become game actions that walk focus
	 * down the chain account, old, new, confirm, OK; Right and Left switch between OK and Cancel,
	 * and Up from either button returns to confirm. FIRE on a field opens its editor, and FIRE on
	 * a button re-enters handleKey with that soft key's code.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == GameConfig.leftSoftKeyCode) {
			submit();
			host.clearKeys();
		} else if (keyCode == GameConfig.closeKeyCode) {
			cancel();
			host.clearKeys();
		} else {
			int action = host.getThis().getGameAction(keyCode);

			if (accountInput.isFocused()) {
				if (action == Canvas.DOWN) {
					accountInput.setFocused(false);
					oldPasswordInput.setFocused(true);
				} else if (action == Canvas.FIRE) {
					accountInput.show(host.getDisplay(), host.getThis());
				}
			} else if (oldPasswordInput.isFocused()) {
				if (action == Canvas.UP) {
					accountInput.setFocused(true);
					oldPasswordInput.setFocused(false);
				} else if (action == Canvas.DOWN) {
					newPasswordInput.setFocused(true);
					oldPasswordInput.setFocused(false);
				} else if (action == Canvas.FIRE) {
					oldPasswordInput.show(host.getDisplay(), host.getThis());
				}
			} else if (newPasswordInput.isFocused()) {
				if (action == Canvas.UP) {
					newPasswordInput.setFocused(false);
					oldPasswordInput.setFocused(true);
				} else if (action == Canvas.DOWN) {
					newPasswordInput.setFocused(false);
					confirmInput.setFocused(true);
				} else if (action == Canvas.FIRE) {
					newPasswordInput.show(host.getDisplay(), host.getThis());
				}
			} else if (confirmInput.isFocused()) {
				if (action == Canvas.UP) {
					confirmInput.setFocused(false);
					newPasswordInput.setFocused(true);
				} else if (action == Canvas.DOWN) {
					confirmInput.setFocused(false);
					// Leaving the last field marks okButton pressed, and that pressed flag is what
					// the button branches below test as focus.
					okButton.setPressed(true);
				} else if (action == Canvas.FIRE) {
					confirmInput.show(host.getDisplay(), host.getThis());
				}
			} else if (okButton.isPressed()) {
				if (action == Canvas.UP) {
					confirmInput.setFocused(true);
					okButton.setPressed(false);
				} else if (action == Canvas.RIGHT) {
					cancelButton.setPressed(true);
					okButton.setPressed(false);
				} else if (action == Canvas.FIRE) {
					handleKey(GameConfig.leftSoftKeyCode);
				}
			} else if (cancelButton.isPressed()) {
				if (action == Canvas.UP) {
					confirmInput.setFocused(true);
					cancelButton.setPressed(false);
				} else if (action == Canvas.LEFT) {
					okButton.setPressed(true);
					cancelButton.setPressed(false);
				} else if (action == Canvas.FIRE) {
					handleKey(GameConfig.closeKeyCode);
				}
			}
		}
	}
}
