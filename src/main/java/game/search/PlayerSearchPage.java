/*
 * Lets the user type a player name of up to 12 characters and sends it as a 25014 search request,
 * showing the loading scene until the reply arrives. handleMessage reads the reply. A nonzero
 * status closes the page with the server's message; otherwise the raw result bytes and count are
 * parsed into PlayerInfo records, and a non-empty result replaces this page with SearchResultPage.
 * handleInput routes pointer presses, and handleKey routes other keys, moving focus among the
 * field and the two buttons.
 */
package game.search;

import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.packet.decode.PacketHandler;
import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Graphics;

public final class PlayerSearchPage extends GameScreen {
	private Button resultsButton;

	private TextField2 nameInput;

	private Button closeButton;

	public PlayerSearchPage(Host host) {
		super(host);
	}

	@Override
	public void init() {
		nameInput = new TextField2("\u8bf7\u8f93\u5165\u641c\u7d22\u6635\u79f0",
				host.getWidth() - 30, null);
		nameInput.setMaxChars(12);
		nameInput.setInputMode(0);
		nameInput.setPosition(15, 20);
		nameInput.setFocused(true);
		resultsButton = new Button(host, 4);
		closeButton = new Button(host, 1);
		UiRenderer.getPadding();
		// The results button sits bottom-left and the close button bottom-right on the same row,
		// both placed by the results button's height.
		resultsButton.setPosition(4, host.getHeight() - resultsButton.getHeight()
				- UiRenderer.getPadding() - 1);
		closeButton.setPosition(host.getWidth() - closeButton.getWidth()
				- UiRenderer.getPadding() - 1, host.getHeight()
				- resultsButton.getHeight() - UiRenderer.getPadding() - 1);
	}

	@Override
	public boolean handleMessage(NmgReader pkt) {
		switch (pkt.getType()) {
		case 25014:
			// A nonzero status ends the search: the loading scene is hidden, this page is removed
			// and the text of field 2 is shown in a dialog.
			int status = pkt.getInt(1);
			if (status != 0) {
				String errorMsg = pkt.getString(2);
				host.hideScene();
				host.getScreens().remove(this);
				new MessageDialog(host, errorMsg);
				return true;
			}
			int count = pkt.getInt(2057);
			byte[] rawPacket = pkt.getBytes(7000);
			host.getMediaManager();
			PlayerInfo[] results = PacketHandler
					.parseAwards(rawPacket, count);
			// When parsing yields null or no records, this page stays open and only a dialog is
			// shown.
			if (results != null && results.length != 0) {
				host.getScreens().push(new SearchResultPage(host, results));
				host.getScreens().remove(this);
			} else {
				new MessageDialog(host, "\u6ca1\u6709\u7b26\u5408\u60a8\u8981\u6c42\u7684\u73a9\u5bb6");
			}
			host.hideScene();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void paint(Graphics g) {
		UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(),
				host.getHeight());
		nameInput.paint(g);
		resultsButton.paint(g);
		closeButton.paint(g);
	}

	@Override
	public boolean handleInput() {
		// Only pointer presses (key 14) are handled here, and then always reported handled;
		// touching the field opens its input display through show.
		if (host.isKeyDown(14)) {
			int tx = host.getInput().x;
			int ty = host.getInput().y;
			if (resultsButton.contains(tx, ty)) {
				submitSearch();
			} else if (closeButton.contains(tx, ty)) {
				cancel();
			} else if (nameInput.hitTest(tx, ty)) {
				nameInput.show(host.getDisplay(), host
						.getThis());
			}
			host.releaseKey(14);
			return true;
		}
		return false;
	}

	private void submitSearch() {
		// An empty or all-blank name shows a prompt dialog and sends nothing.
		String searchName = nameInput.getText().trim();
		if (searchName == null || searchName.length() == 0) {
			new MessageDialog(host, "\u8bf7\u8f93\u5165\u641c\u7d22\u73a9\u5bb6\u6635\u79f0");
			return;
		}
		SocketClient loader = host.getLoader();
		NmgWriter pkt = PacketFactory.newPacket(25014);
		pkt.putUtf8String(2000, searchName);
		loader.send(pkt);
		host.showScene(0);
	}

	private void cancel() {
		host.clearKeys();
		host.getScreens().remove(this);
	}

	/**
	 * Soft keys act directly. Other keys map to Canvas game actions (1 UP, 2 LEFT, 5 RIGHT, 6
	 * DOWN, 8 FIRE): DOWN from the field focuses the results button, UP from either button returns
	 * to the field, LEFT and RIGHT switch buttons, and FIRE activates the focused control.
	 */
	@Override
	public void handleKey(int key) {
		if (key == GameConfig.leftSoftKeyCode) {
			submitSearch();
			host.clearKeys();
			return;
		}
		if (key == GameConfig.closeKeyCode) {
			cancel();
			host.clearKeys();
			return;
		}
		int gameAction = host.getThis().getGameAction(key);
		if (nameInput.isFocused()) {
			if (gameAction == 6) {
				nameInput.setFocused(false);
				resultsButton.setPressed(true);
			} else if (gameAction == 8) {
				nameInput.show(host.getDisplay(), host.getThis());
			}
		} else if (resultsButton.isPressed()) {
			if (gameAction == 1) {
				nameInput.setFocused(true);
				resultsButton.setPressed(false);
			} else if (gameAction == 5) {
				closeButton.setPressed(true);
				resultsButton.setPressed(false);
			} else if (gameAction == 8) {
				// FIRE on a button calls handleKey again with the matching soft key code, so both
				// paths share one branch.
				handleKey(GameConfig.leftSoftKeyCode);
			}
		} else if (closeButton.isPressed()) {
			if (gameAction == 1) {
				nameInput.setFocused(true);
				closeButton.setPressed(false);
			} else if (gameAction == 2) {
				resultsButton.setPressed(true);
				closeButton.setPressed(false);
			} else if (gameAction == 8) {
				handleKey(GameConfig.closeKeyCode);
			}
		}
	}
}
