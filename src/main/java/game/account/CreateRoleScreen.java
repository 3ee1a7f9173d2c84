/*
 * Collects a nickname and a sex choice and sends them as either a create-role request or a
 * registration request, depending on which constructor built the screen. init loads the images and
 * lays out the name field, two arrow hit areas and two buttons. paint draws the images chosen by
 * sex, and handleInput changes sex or calls submit and cancel. submit sends the request and shows
 * a loading scene. handleMessage takes reply 21003 to open RoleSelectScreen, or reply 21009 to
 * report stats and return to StartMenuScreen.
 */
package game.account;

import app.Rect;
import core.ui.GameScreen;
import core.ui.Host;
import app.battle.unit.Unit;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CreateRoleScreen extends GameScreen {
	private Font font = null;

	private TextField2 nameInput;

	private Button leftButton;
	private Button rightButton;

	/**
	 * Passed on to RoleSelectScreen after a 21003 reply; stays 0 in register mode.
	 */
	private int versionCode = 0;
	/**
	 * Set only by the one-argument constructor; in submit it selects the 21009 packet instead of
	 * buildCreateRole.
	 */
	private boolean registerMode = false;
	/**
	 * Index into sexImages and avatarImages, so it must stay 0 or 1.
	 */
	private int sex = 0;

	private Image[] avatarImages = null;
	private Image playerImage = null;
	private Image nameImage = null;
	private Image sexLabelImage = null;
	private Image[] sexImages = null;
	private Image[] focusImages = null;
	/**
	 * Tap areas for the two arrow images; paint also draws the arrows at these positions.
	 */
	private Rect[] hitAreas = null;

	public CreateRoleScreen(Host host, int versionCode) {
		super(host);
		this.versionCode = versionCode;
	}

	public CreateRoleScreen(Host host) {
		super(host);
		registerMode = true;
	}

	public final void init() {
		// 初始化创建角色面板UI元件
		font = host.getFont();

		// 初始化输入框
		nameInput = new TextField2("", host.getWidth() - 30, null);
		nameInput.setCustomTitle("请输入昵称:");
		nameInput.setInputMode(0);
		nameInput.setMaxChars(12);
		// The field sits 30 pixels below one text line under the top padding; paint draws the name
		// label 10 pixels above that.
		nameInput.setPosition(15, UiRenderer.getPadding() + font.getHeight() + 30);
		nameInput.setFocused(true);

		// 初始化头像图片
		avatarImages = new Image[2];
		// Index 0 is girl.png and index 1 is boy.png, both selected by sex.
		avatarImages[0] = UiRenderer.loadImage("/ui/girl.png");
		avatarImages[1] = UiRenderer.loadImage("/ui/boy.png");

		playerImage = UiRenderer.loadImage("/ui/player.png");
		nameImage = UiRenderer.loadImage("/ui/name.png");
		sexLabelImage = UiRenderer.loadImage("/ui/sex.png");

		// 初始化性别图片
		sexImages = new Image[2];
		sexImages[0] = UiRenderer.loadImage("/ui/sex0.png");
		sexImages[1] = UiRenderer.loadImage("/ui/sex1.png");
		focusImages = new Image[2];
		focusImages[1] = UiRenderer.loadImage("/ui/focus.png");
		// The left arrow is a mirrored copy of the loaded right arrow, so both are the same size.
		focusImages[0] = Image.createImage(focusImages[1], 0, 0,
				focusImages[1].getWidth(), focusImages[1].getHeight(),
				Sprite.TRANS_MIRROR);

		// The left arrow's x is 10 pixels left of the centred sex image and the right arrow's x is
		// 10 pixels right of it. y is the sex image's top plus the height difference, so each
		// arrow's bottom lines up with the sex image's bottom. The areas are computed once with
		// sex at its initial value and do not move afterwards.
		hitAreas = new Rect[2];
		hitAreas[0] = new Rect((host.getWidth() - sexImages[sex].getWidth()) / 2
				- 10 - focusImages[0].getWidth(), nameInput.getY()
				+ nameInput.getTotalHeight() + 20 + sexLabelImage.getHeight()
				+ 20 + (sexImages[0].getHeight() - focusImages[0].getHeight()),
				focusImages[0].getWidth(), focusImages[0].getHeight());
		hitAreas[1] = new Rect((host.getWidth() + sexImages[sex].getWidth()) / 2
				+ 10, nameInput.getY() + nameInput.getTotalHeight() + 20
				+ sexLabelImage.getHeight() + 20 + (sexImages[0].getHeight() - focusImages[0]
				.getHeight()), focusImages[0].getWidth(),
				focusImages[0].getHeight());

		leftButton = new Button(host, 4);
		leftButton.setPosition(4, host.getHeight() - leftButton.getHeight() - UiRenderer.getPadding() - 1);
		rightButton = new Button(host, 1);
		rightButton.setPosition(
				host.getWidth() - rightButton.getWidth() - UiRenderer.getPadding() - 1, host.getHeight()
						- leftButton.getHeight() - UiRenderer.getPadding() - 1);
	}

	/**
	 * Must follow init, since it uses nameInput and both buttons; it moves focus from the field to
	 * the left button.
	 */
	public final void setNameAndSex(String name, int sex) {
		nameInput.setText(name);
		this.sex = sex;
		leftButton.setPressed(true);
		nameInput.setFocused(false);
		rightButton.setPressed(false);
	}

	public final void paint(Graphics graphics) {
		// 设置字体大小
		graphics.setFont(font);

		// 绘制背景
		UiRenderer.drawBackPanel(graphics, 0, 0, host.getWidth(), host.getHeight());

		// 设置颜色
		graphics.setColor(164, 139, 101);
		// 绘制标题图片
		graphics.drawImage(playerImage,
				(host.getWidth() - playerImage.getWidth()) / 2, 15,
				Graphics.TOP | Graphics.LEFT);

		// 绘制性别与昵称标签
		graphics.drawImage(sexLabelImage, 15, nameInput.getY()
				+ nameInput.getTotalHeight() + 20, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(nameImage, 15, UiRenderer.getPadding() + font.getHeight() + 20,
				Graphics.TOP | Graphics.LEFT);
		// Both images are read at sex on every paint, so a change made in handleInput shows on the
		// next frame.
		graphics.drawImage(sexImages[sex],
				(host.getWidth() - sexImages[sex].getWidth()) / 2,
				nameInput.getY() + nameInput.getTotalHeight() + 20
						+ sexLabelImage.getHeight() + 20, Graphics.TOP
						| Graphics.LEFT);
		// 绘制头像图片
		graphics.drawImage(avatarImages[sex],
				(host.getWidth() - avatarImages[sex].getWidth()) / 2,
				nameInput.getY() + nameInput.getTotalHeight() + 20
						+ (font.getHeight() << 1) + 20 + 20, Graphics.TOP
						| Graphics.LEFT);
		graphics.drawImage(focusImages[0], hitAreas[0].x, hitAreas[0].y,
				Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(focusImages[1], hitAreas[1].x, hitAreas[1].y,
				Graphics.TOP | Graphics.LEFT);

		// 绘制控件
		nameInput.paint(graphics);
		leftButton.paint(graphics);
		rightButton.paint(graphics);
	}

	/**
	 * Both reply codes close the loading scene and show field 2 as a dialog on failure; any other
	 * code returns false.
	 */
	public final boolean handleMessage(NmgReader reader) {
		int code = reader.getType();

		if (code == 21003) {

			int status = reader.getInt(1);
			String errorMsg = reader.getString(2);

			host.hideScene();
			if (status != 0) {
				host.hideScene();
				new MessageDialog(host, errorMsg);
			} else {

				byte characterData[] = reader.getBytes(10003);
				// At most two parsed roles are bound; with none, the role-select screen opens with
				// no roles bound.
				Unit roles[] = host.getMediaManager().parseCharacters(characterData);

				RoleSelectScreen roleSelectScreen = new RoleSelectScreen(host,
						versionCode);
				if (roles.length > 1) {
					roleSelectScreen.bindRoles(roles[0], roles[1]);
				} else if (roles.length > 0) {
					roleSelectScreen.bindRoles(roles[0], null);
				}

				host.getScreens().setScreen(roleSelectScreen);

				host.hideScene();
				// This success path returns false after switching screens, while the other handled
				// paths return true.
				return false;
			}

		} else if (code == 21009) {
			int status = reader.getInt(1);
			String errorMsg = reader.getString(2);

			host.hideScene();

			if (status != 0) {
				new MessageDialog(host, errorMsg);
			} else {
			    host.getLoader().reportStats();
				StartMenuScreen optionList = new StartMenuScreen(host);
				host.getScreens().setScreen(optionList);
			}

		} else
			return false;
		return true;
	}

	public final boolean update() {
		return false;
	}

	/**
	 * With key 14 down, the pointer is tested against the buttons, then the name field, then the
	 * arrows; the left arrow selects sex 1 and the right arrow sex 0, matching keys 17 and 18
	 * below. Keys 12 and 13 submit and cancel directly. Key 19 opens the name editor, then falls
	 * through to the sex keys and returns false.
	 */
	public final boolean handleInput() {
		// 判断输入键
		if (host.isKeyDown(14)) {
			int x = host.getInput().x;
			int y = host.getInput().y;

			if (leftButton.contains(x, y)) {
				// 左键
				submit();
				host.clearKeys();
			} else if (rightButton.contains(x, y)) {
				// 右键
				cancel();
				host.clearKeys();
			} else if (nameInput.hitTest(x, y)) {
				nameInput.setFocused(true);
				nameInput.show(host.getDisplay(), host.getThis());
			} else if (hitAreas[0].contains(x, y)) {
				sex = 1;
			} else if (hitAreas[1].contains(x, y)) {
				sex = 0;
			}

			host.releaseKey(14);
			host.clearKeys();
			return true;
		} else if (host.isKeyDown(12)) {
			submit();
			host.clearKeys();
			return true;
		} else if (host.isKeyDown(13)) {
			cancel();
			host.clearKeys();
			return true;
		} else if (host.isKeyDown(19)) {
			nameInput.show(host.getDisplay(), host.getThis());
			host.clearKeys();
		}

		if (host.isKeyDown(17)) {
			sex = 1;
			host.clearKeys();
		} else if (host.isKeyDown(18)) {

			sex = 0;
			host.clearKeys();
		}

		return false;
	}

	/**
	 * An empty name puts focus back on the field and unpresses both buttons before showing the
	 * dialog, then returns without sending.
	 */
	private void submit() {
		if (nameInput.getText().length() <= 0) {
			nameInput.setFocused(true);
			leftButton.setPressed(false);
			rightButton.setPressed(false);

			new MessageDialog(host, "请输入您的昵称");
			return;
		}

		if (!registerMode) {
			// Create mode sends the account saved by LoginScreen. Register mode sends the name in
			// field 2000 and the sex as an int in field 2002.
			host.getLoader().send(
					PacketFactory.buildCreateRole(LoginScreen.savedAccount, nameInput
							.getText(), (byte) sex));
		} else {

			SocketClient socketClient = host.getLoader();
			String name = nameInput.getText();
			byte sexValue = (byte) sex;
			NmgWriter packet = PacketFactory.newPacket(21009);
			packet.putUtf8String(2000, name);
			packet.putInt(2002, sexValue);
			socketClient.send(packet);
		}
		host.showScene(LoadingScreen.MODE_PERCENT);
	}

	/**
	 * Removes only this screen, whereas ChangePasswordScreen replaces itself with a new start
	 * menu.
	 */
	private void cancel() {
		host.getScreens().remove(this);
	}

	/**
	 * All key handling for this screen is in handleInput.
	 */
	public final void handleKey(int key) {
		// Nothing to do
	}
}
