/*
 * Runs the registration form: account, password and confirmation fields plus two soft keys. init
 * builds the widgets, seeds the account suggestions from GameConfig.playerName and connects the
 * loader if it is not already connected. Input moves focus through the fields and soft keys.
 * submitRegister sends type 20801 only when both password entries match. handleMessage either puts
 * the server's proposed credentials into the form or, on success, records the account in storage
 * and hands the reply to a ServerListScreen. The suggestion menu can also clear the form or switch
 * back to LoginScreen.
 */
package game.account;

import app.net.NmgReader;
import app.net.NmgWriter;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameCanvas;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RegisterScreen extends GameScreen {
	private TextField2 accountField;
	/**
	 * Static, so the field last built by init is shared across every RegisterScreen and any
	 * outside code that reads it.
	 */
	public static TextField2 passwordField;
	private TextField2 confirmField;
	private Button leftSoftKey;
	private Button rightSoftKey;
	/**
	 * Stays null until init sets it from the host, and paint applies it before drawing.
	 */
	private Font font = null;

	public RegisterScreen(Host host) {
		super(host);
	}

	public final void init() {
		this.font = this.host.getFont();
		// Input mode 2 and an 11-character limit apply to the account field, unlike the mode 0,
		// 12-character limit of the two password fields.
		this.accountField = new TextField2("\u8bf7\u8f93\u5165\u60a8\u8981\u6ce8\u518c\u7684\u5e10\u53f7(6-11\u4f4d\u6570\u5b57)", this.host.getWidth() - 30, null);
		this.accountField.setInputMode(2);
		this.accountField.setMaxChars(11);
		this.accountField.setPosition(15, 5);
		this.accountField.setFocused(true);
		// The suggestions always hold exactly three entries at indices 0, 1 and 2, which
		// handleMenuSelect maps to fill-in, clear and switch to login.
		this.accountField.addSuggestion(GameConfig.playerName);
		this.accountField.addSuggestion("\u7528\u5176\u4ed6\u53f7\u7801\u6ce8\u518c");
		this.accountField.addSuggestion("\u4f7f\u7528\u5df2\u6709\u8d26\u53f7\u767b\u9646");
		passwordField = new TextField2("\u8bf7\u8f93\u5165\u5bc6\u7801(6-12\u4f4d\u5b57\u6bcd\u6570\u5b57)", this.host.getWidth() - 30, null);
		passwordField.setInputMode(0);
		passwordField.setMaxChars(12);
		passwordField.setPosition(15, this.accountField.getY() + this.accountField.getTotalHeight() + 2);
		this.confirmField = new TextField2("\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801", this.host.getWidth() - 30, null);
		this.confirmField.setInputMode(0);
		this.confirmField.setMaxChars(12);
		this.confirmField.setPosition(15, passwordField.getY() + passwordField.getTotalHeight() + 2);
		this.leftSoftKey = new Button(this.host, 4);
		this.leftSoftKey.setPosition(4, this.host.getHeight() - this.leftSoftKey.getHeight() - UiRenderer.getPadding() - 1);
		this.rightSoftKey = new Button(this.host, 1);
		this.rightSoftKey.setPosition(this.host.getWidth() - this.rightSoftKey.getWidth() - UiRenderer.getPadding() - 1,
				this.host.getHeight() - this.leftSoftKey.getHeight() - UiRenderer.getPadding() - 1);
		// Registration needs a live connection, so init opens one to GameCanvas.serverUrl when the
		// loader reports none.
		if (!this.host.getLoader().isConnected()) {
			this.host.getLoader().connect(GameCanvas.serverUrl);
		}

	}

	/**
	 * Fills all three fields and moves focus to the left soft key. It dereferences fields built in
	 * init, so it must be called after init.
	 */
	public final void fillFields(String account, String password, String confirm) {
		this.accountField.setText(account);
		passwordField.setText(password);
		this.confirmField.setText(confirm);
		this.leftSoftKey.setPressed(true);
		this.accountField.setFocused(false);
		passwordField.setFocused(false);
		this.confirmField.setFocused(false);
		this.rightSoftKey.setPressed(false);
	}

	public final void paint(Graphics g) {
		g.setFont(this.font);
		// 16777215 is 0xFFFFFF, which setColor takes as white.
		g.setColor(16777215);
		UiRenderer.drawBackPanel(g, 0, 0, this.host.getWidth(), this.host.getHeight());
		// The account field is painted last, so anything it draws lands over the other fields and
		// the soft keys.
		this.confirmField.paint(g);
		passwordField.paint(g);
		this.accountField.paint(g);
		this.leftSoftKey.paint(g);
		this.rightSoftKey.paint(g);
	}

	/**
	 * Only type 20801 is handled; every other type returns false so another handler can take it.
	 */
	public final boolean handleMessage(NmgReader reader) {
		switch (reader.getType()) {
		case 20801:
			try {
				int code = reader.getInt(1);
				String message = reader.getString(2);
				// A nonzero code means the registration was refused. The reply's fields 1000 and
				// 1002 are loaded into the form as a proposed account and password. The
				// suggestions are rebuilt in the same three-entry order that init uses, so
				// handleMenuSelect's indices stay valid.
				if (code != 0) {
					String account = reader.getString(1000).trim();
					String password = reader.getString(1002).trim();
					if (account != null && password != null) {
						GameConfig.playerName = account;
						GameConfig.playerId = password;
						this.accountField.clearSuggestions();
						this.accountField.setText(GameConfig.playerName);
						this.accountField.addSuggestion(GameConfig.playerName);
						this.accountField.addSuggestion("\u7528\u5176\u4ed6\u53f7\u7801\u6ce8\u518c");
						this.accountField.addSuggestion("\u4f7f\u7528\u5df2\u6709\u8d26\u53f7\u767b\u9646");
						passwordField.setText(GameConfig.playerId);
						this.confirmField.setText(GameConfig.playerId);
					}

					this.host.hideScene();
					new MessageDialog(this.host, message);
					return true;
				}

				// Success path: the typed account and password become GameConfig.playerName and
				// playerId before anything is stored.
				GameConfig.playerName = this.accountField.getText().trim();
				GameConfig.playerId = passwordField.getText().trim();
				if (this.accountField.getText() != null) {
					this.host.getStorage().saveString(GameConfig.accountKey, this.accountField.getText().trim());
					String[] accounts = this.host.getStorage().loadStrings(GameConfig.accountListKey);
					String[] newAccounts = null;
					String[] passwords = this.host.getStorage().loadStrings(GameConfig.passwordListKey);
					String[] newPasswords = null;
					if (accounts != null && accounts.length != 0 && passwords != null && passwords.length != 0) {
						boolean found = false;

						// Same ordering as the login path: a matched account moves to the front.
						// With [A,B,C] and a match at index 2, the loop copies A and B into slots
						// 1 and 2, giving [C,A,B].
						for (int index = 0; index < accounts.length; ++index) {
							if (accounts[index].equals(this.accountField.getText().trim())) {
								found = true;
								// Move the known account to the front of the saved list
								newAccounts = new String[accounts.length];
								newAccounts[0] = accounts[index];
								newPasswords = new String[accounts.length];
								// Unlike the login path, an account already in the list keeps its
								// stored password rather than taking the one just typed.
								newPasswords[0] = passwords[index];

								for (int k = 0; k < newAccounts.length - 1; ++k) {
									if (k + 1 > index) {
										newAccounts[k + 1] = accounts[k + 1];
										newPasswords[k + 1] = passwords[k + 1];
									} else {
										newAccounts[k + 1] = accounts[k];
										newPasswords[k + 1] = passwords[k];
									}
								}
							}
						}

						// Unlike LoginScreen, this screen keeps no cached copy of the lists, so
						// only storage is updated.
						if (found) {
							this.host.getStorage().saveStrings(GameConfig.accountListKey, newAccounts);
							this.host.getStorage().saveStrings(GameConfig.passwordListKey, newPasswords);
						} else {
							// Prepend the new account; a full list drops its last entry
							if (accounts.length == GameConfig.fontSize) {
								newAccounts = new String[GameConfig.fontSize];
								newAccounts[0] = this.accountField.getText().trim();
								newPasswords = new String[GameConfig.fontSize];
								newPasswords[0] = passwordField.getText().trim();

								for (int k = 0; k < newAccounts.length - 1; ++k) {
									newAccounts[k + 1] = accounts[k];
									newPasswords[k + 1] = passwords[k];
								}
							} else {
								// Below the GameConfig.fontSize cap the list grows by one; at the
								// cap the new entry goes first and the last entry is dropped.
								newAccounts = new String[accounts.length + 1];
								newAccounts[0] = this.accountField.getText().trim();
								newPasswords = new String[passwords.length + 1];
								newPasswords[0] = passwordField.getText().trim();

								for (int k = 0; k < accounts.length; ++k) {
									newAccounts[k + 1] = accounts[k];
									newPasswords[k + 1] = passwords[k];
								}
							}

							this.host.getStorage().saveStrings(GameConfig.passwordListKey, newPasswords);
							this.host.getStorage().saveStrings(GameConfig.accountListKey, newAccounts);
						}
					} else {
						newAccounts = new String[1];
						newAccounts[0] = this.accountField.getText().trim();
						newPasswords = new String[1];
						newPasswords[0] = passwordField.getText().trim();
						this.host.getStorage().saveStrings(GameConfig.accountListKey, newAccounts);
						this.host.getStorage().saveStrings(GameConfig.passwordListKey, newPasswords);
					}
				}

				if (passwordField.getText() != null) {
					this.host.getStorage().saveString(GameConfig.passwordKey, passwordField.getText().trim());
				}

				// Shares the account with LoginScreen through its static field.
				LoginScreen.savedAccount = this.accountField.getText();
				ServerListScreen serverList;
				// Passing false and this same reader lets ServerListScreen read the server list
				// from the registration reply. Here the loading scene is hidden after that read,
				// whereas LoginScreen hides it before.
				boolean handled = (serverList = new ServerListScreen(this.host, false)).handleServerList(reader);
				this.host.hideScene();
				this.host.getScreens().push(serverList);
				this.host.getScreens().remove(this);
				return handled;
			} catch (Exception e) {
				// Any exception on this path shows a fixed message and reports the packet as not
				// handled.
				new MessageDialog(this.host, "数据异常!");
				return false;
			}
		default:
			return false;
		}
	}

	public final boolean update() {
		return false;
	}

	/**
	 * Key 14 is treated as a touch. Touching a field gives it sole focus before its editor opens,
	 * so handleKey's focus checks see exactly one focused field.
	 */
	public final boolean handleInput() {
		if (this.host.isKeyDown(14)) {
			int x = this.host.getInput().x;
			int y = this.host.getInput().y;
			// The suggestion list is tested first, so a touch it consumes reaches no other widget.
			if (this.accountField.handleTouch(x, y)) {
				this.handleMenuSelect();
			} else if (this.accountField.hitTest(x, y)) {
				this.accountField.setFocused(true);
				passwordField.setFocused(false);
				this.confirmField.setFocused(false);
				this.accountField.show(this.host.getDisplay(), this.host.getThis());
			} else if (passwordField.hitTest(x, y)) {
				this.accountField.setFocused(false);
				passwordField.setFocused(true);
				this.confirmField.setFocused(false);
				passwordField.show(this.host.getDisplay(), this.host.getThis());
			} else if (this.confirmField.hitTest(x, y)) {
				this.accountField.setFocused(false);
				passwordField.setFocused(false);
				this.confirmField.setFocused(true);
				this.confirmField.show(this.host.getDisplay(), this.host.getThis());
			} else if (this.leftSoftKey.contains(x, y)) {
				this.submitRegister();
			} else if (this.rightSoftKey.contains(x, y)) {
				this.openMenu();
			}

			this.host.releaseKey(14);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Index 0 restores the GameConfig credentials into all three fields, index 1 empties the
	 * fields and removes all suggestions, and index 2 replaces this screen with a new LoginScreen.
	 * Any other index does nothing.
	 */
	private void handleMenuSelect() {
		if (this.accountField.getSelectedSuggestion() == 0) {
			this.accountField.setText(GameConfig.playerName);
			passwordField.setText(GameConfig.playerId);
			this.confirmField.setText(GameConfig.playerId);
		} else if (this.accountField.getSelectedSuggestion() == 1) {
			this.accountField.setText("");
			passwordField.setText("");
			this.confirmField.setText("");
			this.accountField.clearSuggestions();
		} else if (this.accountField.getSelectedSuggestion() == 2) {
			this.host.getScreens().setScreen(new LoginScreen(this.host));
		}

	}

	/**
	 * When the account field has focus and acceptSuggestionFromKey returns false, nothing is
	 * checked or sent.
	 */
	private void submitRegister() {
		if (this.accountField.isFocused()) {
			if (!this.accountField.acceptSuggestionFromKey()) {
				return;
			}
		}

		// On a mismatch, focus returns to the password field and both soft keys are cleared, so
		// nothing is sent.
		if (!passwordField.getText().equals(this.confirmField.getText())) {
			new MessageDialog(this.host, "\u60a8\u7684\u4e24\u6b21\u5bc6\u7801\u8f93\u5165\u4e0d\u4e00\u81f4\uff01");
			this.accountField.setFocused(false);
			passwordField.setFocused(true);
			this.confirmField.setFocused(false);
			this.leftSoftKey.setPressed(false);
			this.rightSoftKey.setPressed(false);
		} else {
			NmgWriter packet = PacketFactory.newPacket(20801);
			String account = this.accountField.getText();
			String password = passwordField.getText();
			this.host.getLoader().send(PacketFactory.addPlayerInfo(packet, account, password));
			this.host.showScene(LoadingScreen.MODE_PERCENT);
		}
	}

	/**
	 * Goes back to StartMenuScreen only when closeSuggestions returns true, stopping the loader
	 * first.
	 */
	private void openMenu() {
		if (this.accountField.closeSuggestions()) {
			this.host.getLoader().stop();
			this.host.getScreens().setScreen(new StartMenuScreen(this.host));
		}
	}

	/**
	 * Uses the same MIDP game actions as LoginScreen, with one more stop. DOWN goes from the
	 * account field to the password field, then the confirmation field, then the left soft key,
	 * and UP walks back.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == GameConfig.leftSoftKeyCode) {
			this.submitRegister();
			return;
		}
		if (keyCode == GameConfig.closeKeyCode) {
			this.openMenu();
			return;
		}

		int gameAction = this.host.getThis().getGameAction(keyCode);
		if (this.accountField.isFocused()) {
			if (gameAction == 6) {
				if (!this.accountField.nextSuggestion()) {
					return;
				}

				this.accountField.setFocused(false);
				passwordField.setFocused(true);
				return;
			}

			if (gameAction == 8) {
				if (!this.accountField.acceptSuggestion()) {
					this.handleMenuSelect();
					return;
				}

				this.accountField.show(this.host.getDisplay(), this.host.getThis());
				return;
			}

			if (gameAction == 1) {
				this.accountField.previousSuggestion();
			}
			return;
		}

		if (passwordField.isFocused()) {
			if (gameAction == 1) {
				this.accountField.setFocused(true);
				passwordField.setFocused(false);
				return;
			}

			if (gameAction == 6) {
				this.confirmField.setFocused(true);
				passwordField.setFocused(false);
				return;
			}

			if (gameAction == 8) {
				passwordField.show(this.host.getDisplay(), this.host.getThis());
			}
			return;
		}

		// From the confirmation field, UP returns to the password field, DOWN selects the left
		// soft key and FIRE opens the editor.
		if (this.confirmField.isFocused()) {
			if (gameAction == 1) {
				this.confirmField.setFocused(false);
				passwordField.setFocused(true);
				return;
			}

			if (gameAction == 6) {
				this.confirmField.setFocused(false);
				this.leftSoftKey.setPressed(true);
				return;
			}

			if (gameAction == 8) {
				this.confirmField.show(this.host.getDisplay(), this.host.getThis());
			}
			return;
		}

		// UP from either soft key lands on the confirmation field, the lowest field on this form.
		if (this.leftSoftKey.isPressed()) {
			if (gameAction == 1) {
				this.confirmField.setFocused(true);
				this.leftSoftKey.setPressed(false);
				return;
			}

			if (gameAction == 5) {
				this.rightSoftKey.setPressed(true);
				this.leftSoftKey.setPressed(false);
				return;
			}

			if (gameAction == 8) {
				// FIRE on the left key re-enters handleKey with the left soft key code, which ends
				// in submitRegister.
				this.handleKey(GameConfig.leftSoftKeyCode);
			}
		} else if (this.rightSoftKey.isPressed()) {
			if (gameAction == 1) {
				this.confirmField.setFocused(true);
				this.rightSoftKey.setPressed(false);
				return;
			}

			if (gameAction == 2) {
				this.leftSoftKey.setPressed(true);
				this.rightSoftKey.setPressed(false);
				return;
			}

			if (gameAction == 8) {
				this.openMenu();
			}
		}

	}
}
