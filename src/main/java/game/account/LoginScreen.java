/*
 * Runs the account-and-password login form and acts on the server's replies to the login and
 * free-account requests. init loads the stored account, password and saved account/password lists
 * and builds the widgets, offering saved accounts as suggestions. Touch input (handleInput) and
 * key input (handleKey) move focus and trigger submitLogin, openMenu or selectSavedAccount.
 * handleMessage then either shows the server's message or records the login in storage and hands
 * the reply to a ServerListScreen. savedAccounts and savedPasswords are parallel arrays, so index
 * i of one belongs with index i of the other.
 */
package game.account;

import app.net.NmgReader;
import app.net.NmgWriter;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;

public final class LoginScreen extends GameScreen {
	private TextField2 accountField;
	/**
	 * Static, so the field last built by init is shared by every LoginScreen and by any code
	 * outside this class.
	 */
	public static TextField2 passwordField;
	private Button leftSoftKey;
	private Button rightSoftKey;
	/**
	 * Set from the account field after a successful login, and also written by RegisterScreen
	 * after a successful registration.
	 */
	public static String savedAccount;
	/**
	 * Cached copies of the stored lists; selectSavedAccount reads them by suggestion index, and a
	 * successful login replaces them.
	 */
	private String[] savedAccounts = null;
	private String[] savedPasswords = null;

	public LoginScreen(Host host) {
		super(host);
	}

	/**
	 * Either stored value may be missing, and a missing one becomes an empty string so setText
	 * never receives null.
	 */
	public final void init() {
		String account = this.host.getStorage().loadString(GameConfig.accountKey);
		String password = this.host.getStorage().loadString(GameConfig.passwordKey);
		this.savedAccounts = this.host.getStorage().loadStrings(GameConfig.accountListKey);
		this.savedPasswords = this.host.getStorage().loadStrings(GameConfig.passwordListKey);
		if (account == null) {
			account = "";
		}

		if (password == null) {
			password = "";
		}

		// The width is the host width minus 30, and both fields sit at x 15, which leaves a
		// 15-pixel margin on each side.
		this.accountField = new TextField2("\u8bf7\u8f93\u5165\u8d26\u53f7", this.host.getWidth() - 30, null);
		this.accountField.setMaxChars(12);
		this.accountField.setText(account);
		this.accountField.setInputMode(0);
		passwordField = new TextField2("\u8bf7\u8f93\u5165\u5bc6\u7801", this.host.getWidth() - 30, null);
		passwordField.setMaxChars(12);
		passwordField.setText(password);
		passwordField.setInputMode(0);
		this.accountField.setPosition(15, 20);
		// The password field starts 5 pixels below the bottom of the account field, including any
		// extra height it reports.
		passwordField.setPosition(15, this.accountField.getY() + this.accountField.getTotalHeight() + 5);
		this.accountField.setFocused(true);
		this.leftSoftKey = new Button(this.host, 4);
		this.leftSoftKey.setPosition(4, this.host.getHeight() - this.leftSoftKey.getHeight() - UiRenderer.getPadding() - 1);
		this.rightSoftKey = new Button(this.host, 1);
		// The right key reuses the left key's height for its y, so both soft keys share one
		// baseline.
		this.rightSoftKey.setPosition(this.host.getWidth() - this.rightSoftKey.getWidth() - UiRenderer.getPadding() - 1,
				this.host.getHeight() - this.leftSoftKey.getHeight() - UiRenderer.getPadding() - 1);
		// Suggestions are added only when a saved list exists, and the two extra entries follow
		// the saved accounts. With 2 saved accounts the extras sit at indices 2 and 3, which are
		// the positions selectSavedAccount tests as count and count + 1.
		if (this.savedAccounts != null && this.savedAccounts.length != 0) {
			for (int index = 0; index < this.savedAccounts.length; ++index) {
				this.accountField.addSuggestion(this.savedAccounts[index]);
			}

			this.accountField.addSuggestion("\u8f93\u5165\u5176\u4ed6\u8d26\u53f7");
			this.accountField.addSuggestion("\u6ce8\u518c\u65b0\u8d26\u53f7");
		}

	}

	/**
	 * Moves focus off both fields onto the left soft key, which is the state handleKey reads as
	 * the left key being selected.
	 */
	public final void hideFields() {
		this.leftSoftKey.setPressed(true);
		this.accountField.setFocused(false);
		passwordField.setFocused(false);
		this.rightSoftKey.setPressed(false);
	}

	/**
	 * The account field is painted last, so anything it draws lands over the password field and
	 * the soft keys.
	 */
	public final void paint(Graphics g) {
		UiRenderer.drawBackPanel(g, 0, 0, this.host.getWidth(), this.host.getHeight());
		passwordField.paint(g);
		this.leftSoftKey.paint(g);
		this.rightSoftKey.paint(g);
		this.accountField.paint(g);
	}

	/**
	 * Returns true when the message was consumed. Any exception while reading fields or building
	 * screens makes it return false.
	 */
	public final boolean handleMessage(NmgReader reader) {
		int type = reader.getType();
		try {
			switch (type) {
			case 20800: {
				int code = reader.getInt(1);
				String message = reader.getString(2);
				this.host.hideScene();
				// A nonzero code is treated as failure: the server's text is shown and nothing is
				// saved.
				if (code != 0) {
					new MessageDialog(this.host, message);
					return true;
				}

				if (this.accountField.getText() != null) {
					this.host.getStorage().saveString(GameConfig.accountKey, this.accountField.getText().trim());
					String[] accounts = this.host.getStorage().loadStrings(GameConfig.accountListKey);
					String[] newAccounts = null;
					String[] passwords = this.host.getStorage().loadStrings(GameConfig.passwordListKey);
					String[] newPasswords = null;
					// The move-to-front path runs only when both stored lists are non-empty.
					// Otherwise the lists are replaced by a single entry.
					if (accounts != null && accounts.length != 0 && passwords != null && passwords.length != 0) {
						int found = 0;

						// The loop does not stop at a match, so if an account is stored twice the
						// last match decides the new order.
						for (int index = 0; index < accounts.length; ++index) {
							if (accounts[index].equals(this.accountField.getText().trim())) {
								found = 1;
								// Move the known account to the front of the saved list
								newAccounts = new String[accounts.length];
								newAccounts[0] = accounts[index];
								newPasswords = new String[accounts.length];
								// The password now in the field replaces the stored one for this
								// account.
								newPasswords[0] = passwordField.getText().trim();

								// Everything before the match shifts down one slot, and everything
								// after it keeps its slot. With [A,B,C] and a match at index 1,
								// k=0 copies A into slot 1 and k=1 copies C into slot 2, giving
								// [B,A,C].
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

						if (found != 0) {
							this.host.getStorage().saveStrings(GameConfig.accountListKey, newAccounts);
							this.host.getStorage().saveStrings(GameConfig.passwordListKey, newPasswords);
							this.savedAccounts = newAccounts;
							this.savedPasswords = newPasswords;
						} else {
							// Prepend the new account; a full list drops its last entry
							if (accounts.length == GameConfig.fontSize) {
								// When the list is exactly GameConfig.fontSize long, its length
								// stays the same and the last entry falls off. With a cap of 3,
								// [A,B,C] plus D gives [D,A,B].
								newAccounts = new String[GameConfig.fontSize];
								newAccounts[0] = this.accountField.getText().trim();
								newPasswords = new String[GameConfig.fontSize];
								newPasswords[0] = passwordField.getText().trim();

								for (int k = 0; k < newAccounts.length - 1; ++k) {
									newAccounts[k + 1] = accounts[k];
									newPasswords[k + 1] = passwords[k];
								}
							} else {
								// Below the cap the list grows by one and every old entry shifts
								// down a slot.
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
							this.savedAccounts = newAccounts;
							this.savedPasswords = newPasswords;
						}
					} else {
						newAccounts = new String[1];
						newAccounts[0] = this.accountField.getText().trim();
						newPasswords = new String[1];
						newPasswords[0] = passwordField.getText().trim();
						this.host.getStorage().saveStrings(GameConfig.accountListKey, newAccounts);
						this.host.getStorage().saveStrings(GameConfig.passwordListKey, newPasswords);
						this.savedAccounts = newAccounts;
						this.savedPasswords = newPasswords;
					}
				}

				if (passwordField.getText() != null) {
					this.host.getStorage().saveString(GameConfig.passwordKey, passwordField.getText().trim());
				}

				// Stores the untrimmed text, whereas the values written to storage above are
				// trimmed.
				savedAccount = this.accountField.getText();
				ServerListScreen serverList;
				// Passing true and this same reader lets ServerListScreen read the server list
				// from the login reply. Its result becomes this method's result, and this screen
				// is removed only after the new screen has been pushed.
				boolean handled = (serverList = new ServerListScreen(this.host, true)).handleServerList(reader);
				this.host.getScreens().push(serverList);
				this.host.getScreens().remove(this);
				return handled;
			}
			// On code 0 the reply's fields 1000 and 1002 go into GameConfig and into a new
			// RegisterScreen. On any other code only the message is shown.
			case 20805: {
				int code = reader.getInt(1);
				String message = reader.getString(2);
				this.host.hideScene();
				if (code == 0) {
					GameConfig.playerName = reader.getString(1000).trim();
					GameConfig.playerId = reader.getString(1002).trim();
					RegisterScreen register = new RegisterScreen(this.host);
					this.host.getScreens().push(register);
					// fillFields writes into text fields that RegisterScreen creates in init, so
					// init must have run before this call.
					register.fillFields(GameConfig.playerName, GameConfig.playerId, GameConfig.playerId);
					this.host.getScreens().remove(this);
				} else {
					new MessageDialog(this.host, message);
				}

				return true;
			}
			default:
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Nothing animates on this screen, so the update step always reports false.
	 */
	public final boolean update() {
		return false;
	}

	/**
	 * Key 14 is treated as a touch press at the host's input position, and only the first matching
	 * target is acted on.
	 */
	public final boolean handleInput() {
		if (this.host.isKeyDown(14)) {
			int x = this.host.getInput().x;
			int y = this.host.getInput().y;
			// The suggestion list is checked first, so a touch it consumes never also reaches the
			// soft keys or the fields.
			if (this.accountField.handleTouch(x, y)) {
				this.selectSavedAccount();
			} else if (this.leftSoftKey.contains(x, y)) {
				this.submitLogin();
			} else if (this.rightSoftKey.contains(x, y)) {
				this.openMenu();
			} else if (this.accountField.hitTest(x, y)) {
				this.accountField.show(this.host.getDisplay(), this.host.getThis());
			} else if (passwordField.hitTest(x, y)) {
				passwordField.show(this.host.getDisplay(), this.host.getThis());
			}

			// Releases key 14 after handling, so the same press is not processed again on the next
			// call.
			this.host.releaseKey(14);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The account is copied into GameConfig.playerName before sending. The loading scene shown
	 * here is hidden by handleMessage when the reply arrives.
	 */
	private void submitLogin() {
		GameConfig.playerName = this.accountField.getText();
		NmgWriter packet = PacketFactory.newPacket(20800);
		String account = this.accountField.getText();
		String password = passwordField.getText();
		this.host.getLoader().send(PacketFactory.addPlayerInfo(packet, account, password));
		this.host.showScene(LoadingScreen.MODE_PERCENT);
	}

	/**
	 * Leaves for StartMenuScreen only when closeSuggestions returns true, stopping the loader
	 * first. Otherwise this call changes nothing further here.
	 */
	private void openMenu() {
		if (this.accountField.closeSuggestions()) {
			this.host.getLoader().stop();
			this.host.getScreens().setScreen(new StartMenuScreen(this.host));
		}
	}

	/**
	 * Maps the selected suggestion index onto the list built in init. A return of -1 means nothing
	 * is selected.
	 */
	private void selectSavedAccount() {
		if (this.accountField.getSelectedSuggestion() == -1) {
			return;
		}

		int count = 0;
		if (this.savedAccounts != null && this.savedAccounts.length != 0) {
			count = this.savedAccounts.length;
		}

		// An index below count picks a saved account, and its password comes from the same index
		// in the parallel array. With 2 saved accounts, index 1 fills in savedAccounts[1] and
		// savedPasswords[1].
		if (this.accountField.getSelectedSuggestion() < count) {
			GameConfig.playerName = this.savedAccounts[this.accountField.getSelectedSuggestion()];
			GameConfig.playerId = this.savedPasswords[this.accountField.getSelectedSuggestion()];
			this.accountField.setText(GameConfig.playerName);
			passwordField.setText(GameConfig.playerId);
		} else if (this.accountField.getSelectedSuggestion() == count) {
			// "enter another account" entry
			GameConfig.playerName = "";
			GameConfig.playerId = "";
			this.accountField.setText("");
			passwordField.setText("");
			this.accountField.clearSuggestions();
		} else if (this.accountField.getSelectedSuggestion() == count + 1) {
			// "register new account" entry
			this.host.getLoader().send(PacketFactory.buildFreeAccountRequest());
			this.host.showScene(LoadingScreen.MODE_PERCENT);
		}
	}

	/**
	 * The left soft key and the close key act directly. Other keys are read as MIDP game actions:
	 * 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Focus then moves in order from the account field to
	 * the password field, then to the left and right soft keys.
	 */
	public final void handleKey(int keyCode) {
		if (keyCode == GameConfig.leftSoftKeyCode) {
			this.submitLogin();
			return;
		}
		if (keyCode == GameConfig.closeKeyCode) {
			this.openMenu();
			return;
		}

		int gameAction = this.host.getThis().getGameAction(keyCode);
		if (this.accountField.isFocused()) {
			if (gameAction == 6) {
				// Focus moves down to the password field only when nextSuggestion returns true;
				// otherwise the key press ends here.
				if (!this.accountField.nextSuggestion()) {
					return;
				}

				this.accountField.setFocused(false);
				passwordField.setFocused(true);
				return;
			}

			if (gameAction == 8) {
				// When acceptSuggestion returns false the selected suggestion is applied. When it
				// returns true the field's editor opens instead.
				if (!this.accountField.acceptSuggestion()) {
					this.selectSavedAccount();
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
				this.leftSoftKey.setPressed(true);
				passwordField.setFocused(false);
				return;
			}

			if (gameAction == 8) {
				passwordField.show(this.host.getDisplay(), this.host.getThis());
			}
			return;
		}

		// From either soft key, UP returns focus to the password field, and LEFT or RIGHT switches
		// between the two keys.
		if (this.leftSoftKey.isPressed()) {
			if (gameAction == 1) {
				passwordField.setFocused(true);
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
				// in submitLogin.
				this.handleKey(GameConfig.leftSoftKeyCode);
			}
		} else if (this.rightSoftKey.isPressed()) {
			if (gameAction == 1) {
				passwordField.setFocused(true);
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
