/*
 * Runs the game's start menu. It draws a vertical image menu, loads saved settings and account
 * data, and walks the server login handshake until the game map opens. Nothing is selectable until
 * menuReady is set, either in init or later by confirmPayment. Login replies come back through
 * handleMessage, keyed by packet type, and the verifyMode flag chooses between two chains of
 * replies. In the stored-account chain, a SERVERINFO reply leads to 21000, then QUICKLOGIN. In the
 * verify chain, 20805 leads to LOGIN, then 21000, 21003 and QUICKLOGIN. Success ends with a
 * RoleHandler pushed and this screen removed from the screen stack.
 */
package game.account;

import core.event.ResultListener;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import core.ui.MessageListener;

import app.battle.unit.NamedRef;
import app.battle.unit.Unit;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.packet.decode.PacketHandler;
import app.packet.decode.RoleHandler;

import game.GameCanvas;
import game.GameConfig;
import game.craft.QuitPage;
import game.packet.PacketFactory;
import game.payment.BillingScreen;
import game.ui.LoadingScreen;
import game.ui.MessageDialog;
import game.ui.TextPanel;
import game.ui.UiRenderer;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartMenuScreen extends GameScreen implements ResultListener, MessageListener {
    /**
     * Packet types shared by requests and replies. SERVERINFO is sent for the stored-account login
     * and its reply goes to handleLoginResponse. LOGIN is sent in verify mode and its reply goes
     * to handleServerListResponse.
     */
    private final static short SERVERINFO = 20800;
    private final static short LOGIN = 20801;
    private final static short QUICKLOGIN = 22005;

    private Font menuFont = null;
    private Image logoImage = null;
    private Image badgeImage = null;
    private int textColor = 3433814;
    private Image[] menuItemImages = null;
    private Image itemNormalImage = null;
    private Image itemSelectedImage = null;
    /**
     * Index of the highlighted row, kept in 0..itemCount-1 by handleKey's wrap-around.
     */
    private int selectedIndex = 0;
    private int menuX = 3;
    private int menuY = 0;
    private int iconOffsetX = 0;
    private int iconOffsetY = 0;
    private TextPanel popupPanel = null;
    /**
     * False until init or confirmPayment sets it. While false, paint shows tipText and both key
     * and pointer input do nothing.
     */
    private boolean menuReady;
    /**
     * Static, so it outlives this screen. It is only ever raised to 6 (in init), never set
     * back to 4.
     */
    private static int itemCount = 4;
    /**
     * Values read from storage in init. Auto-login runs only when every one of them is present and
     * non-blank.
     */
    private String userName = null;
    private String password = null;
    private String gatewayAddress = null;
    private short serverId = 0;
    private Long roleId;
    /**
     * Created once and reused if a later quick-login reply arrives again.
     */
    private RoleHandler gameConnection;
    /**
     * Non-null once shown, which stops a second update prompt from stacking on this screen.
     */
    private UpdatePromptScreen updatePrompt;

    /**
     * Roles parsed from the 21000 reply, indexed with roleSlot - 1.
     */
    private Unit[] roles = null;
    private int roleSlot = 0;
    /**
     * Set only by menu item 0 on channel "1000" and cleared in init. It decides which branch
     * handles the 20805, 21000 and QUICKLOGIN replies.
     */
    private boolean verifyMode = false;
    /**
     * Account received in verify mode from the 20805 reply, then used for the LOGIN, game-login,
     * create-role and enter-game packets.
     */
    private String playerName = "";
    private String playerPassword = "";
    /**
     * Set from field 1100 of the LOGIN reply and passed on to buildGameLogin.
     */
    private int channelId = 0;

    public StartMenuScreen(Host host) {
        super(host);
    }

    /**
     * Loads images and lays out the menu, reads settings from storage, starts client verification
     * or marks the menu ready, connects, and may start the stored-account auto-login.
     */
    public final void init() {
        menuFont = host.getFont();
        this.logoImage = UiRenderer.loadImage("/ui/logo.png");

        this.itemNormalImage = UiRenderer.loadImage("/ui/13.png");
        this.itemSelectedImage = UiRenderer.loadImage("/ui/30.png");
        // Channel "1000" gets six items, including an extra first entry and an empty-slot image at
        // index 2. Other channels load menu1..menuN for the current itemCount.
        if (GameConfig.channelId.equals("1000")) {
            itemCount = 6;
            menuItemImages = new Image[itemCount];
            menuItemImages[0] = UiRenderer.loadImage("/ui/menu5.png");
            menuItemImages[1] = UiRenderer.loadImage("/ui/menu1.png");
            menuItemImages[2] = UiRenderer.loadImage("/ui/menu_null.png");
            menuItemImages[3] = UiRenderer.loadImage("/ui/menu2.png");
            menuItemImages[4] = UiRenderer.loadImage("/ui/menu3.png");
            menuItemImages[5] = UiRenderer.loadImage("/ui/menu4.png");
            this.badgeImage = UiRenderer.loadImage("/ui/1000.png");
        } else {
            menuItemImages = new Image[itemCount];
            for (int i = 0; i < this.menuItemImages.length; ++i) {
                menuItemImages[i] = UiRenderer.loadImage("/ui/menu" + (i + 1) + ".png");
            }
            this.badgeImage = UiRenderer.loadImage("/ui/other.png");
        }

        // Centers each item icon on its background tile. Example: a 120-pixel tile and an 80-pixel
        // icon give an offset of (120-80)/2 = 20.
        this.iconOffsetX = (this.itemNormalImage.getWidth() - this.menuItemImages[0].getWidth()) / 2;
        this.iconOffsetY = (this.itemNormalImage.getHeight() - this.menuItemImages[0].getHeight()) / 2;
        // Anchors the menu to the bottom edge, with one pixel between rows. Example: height 320,
        // tile height 30 and 4 items give 320 - 4*31 = 196.
        this.menuY = this.host.getHeight() - itemCount * (this.itemNormalImage.getHeight() + 1);

        this.verifyMode = false;
        GameConfig.tipText = "";
        // The stored sound value drives vibrateOn, and any stored dym text replaces pendingText.
        // Absent keys leave pendingText and helpTips unchanged.
        String soundValue = this.host.getStorage().loadString(GameConfig.soundKey);
        String dymValue = this.host.getStorage().loadString(GameConfig.dymKey);
        if (dymValue != null) {
            GameConfig.pendingText = dymValue;
        }

        // Vibration is on for any stored value except the exact string "false". It is off when
        // nothing is stored.
        if (soundValue != null && !soundValue.equals("false")) {
            GameConfig.vibrateOn = true;
        } else {
            GameConfig.vibrateOn = false;
        }

        String[] tips = null;
        if ((tips = this.host.getStorage().loadStrings(GameConfig.flyingTipsKey)) != null) {
            GameConfig.helpTips = tips;
        }

        // Until menuReady is set, paint shows tipText and keys are ignored. confirmPayment
        // sends client info and sets menuReady. Channel "1000" returns here, so it skips the
        // stored-account auto-login.
        if (!GameConfig.musicEnabled) {
            if (GameConfig.channelId.equals("1000")) {
                this.host.getThis().request(2, this);
                GameConfig.tipText = "正在验证游戏客户端...";
                return;
            } else {
                this.host.getThis().request(3, this);
                GameConfig.tipText = "正在验证游戏客户端...";
            }
        } else {
            this.menuReady = true;
        }

        // Runs for every path that did not return above, so the loader is connected before the
        // auto-login packet below is sent.
        this.sendClientInfo();
        this.userName = this.host.getStorage().loadString(GameConfig.accountKey);
        this.password = this.host.getStorage().loadString(GameConfig.passwordKey);
        this.gatewayAddress = this.host.getStorage().loadString(GameConfig.gameIpKey);
        this.serverId = (short) this.host.getStorage().getInt(GameConfig.gameIdKey);
        this.roleId = this.host.getStorage().getLong(GameConfig.gameRoleIdKey);
        this.roleSlot = this.host.getStorage().getInt(GameConfig.gameHeroIndexKey);
        if (!GameConfig.channelId.equals("1000")) {
            // soundLoaded is a static flag set just below, so the auto-login is attempted only
            // once even if this screen is built again. A roleSlot of 0 blocks it, which keeps
            // roles[roleSlot - 1] in range later.
            if (!GameConfig.soundLoaded && this.userName != null && this.userName.trim().length() != 0 && this.password != null && this.password.trim().length() != 0 && this.gatewayAddress != null && this.gatewayAddress.trim().length() != 0 && this.serverId != 0 && this.roleId != null && this.roleSlot != 0) {
                GameConfig.playerName = this.userName.trim();
                GameConfig.playerId = this.password.trim();
                SocketClient loader = this.host.getLoader();
                NmgWriter packet = PacketFactory.newPacket(SERVERINFO);
                String name = GameConfig.playerName;
                String id = GameConfig.playerId;
                loader.send(PacketFactory.addPlayerInfo(packet, name, id));
                this.host.showScene(LoadingScreen.MODE_PERCENT);
                this.host.setSceneText("正在验证账号密码");
                GameConfig.soundLoaded = true;
            }
        }
    }

    /**
     * Reconnects on every call, and it is called again from confirmPayment. The 37001 packet
     * goes out only when soundEnabled is false.
     */
    private void sendClientInfo() {
        // Overwrites the global account with the stored one on every call. Either value may be
        // null if nothing was saved.
        GameConfig.playerName = this.host.getStorage().loadString(GameConfig.accountKey);
        GameConfig.playerId = this.host.getStorage().loadString(GameConfig.passwordKey);
        // connect runs before the send, so the 37001 packet travels on the serverUrl connection.
        this.host.getLoader().connect(GameCanvas.serverUrl);
        if (!GameConfig.soundEnabled) {
            SocketClient loader = this.host.getLoader();
            NmgWriter packet;
            (packet = PacketFactory.newPacket(37001)).putString(1003, "SanJieNokiaN73");
            packet.putString(1005, GameConfig.version);
            packet.putString(1009, GameConfig.channelId);
            loader.send(packet);
        }
    }

    public final void paint(Graphics g) {
        g.setFont(this.menuFont);
        g.setColor(this.textColor);
        if (this.logoImage != null) {
            // On screens 220 pixels high or less, the logo is drawn 20 pixels above the top. The
            // subtraction binds before >> 1, so x is (width - logoWidth) / 2. Anchor 20 is
            // TOP|LEFT.
            if (this.host.getHeight() <= 220) {
                g.drawImage(this.logoImage, this.host.getWidth() - this.logoImage.getWidth() >> 1, -20, 20);
            } else {
                g.drawImage(this.logoImage, this.host.getWidth() - this.logoImage.getWidth() >> 1, 0, 20);
            }
        }

        if (this.badgeImage != null) {
            g.drawImage(this.badgeImage, this.host.getWidth() - this.badgeImage.getWidth() >> 1, 10, 20);
        }

        // tipText is centered and placed 30 pixels above the font's height from the bottom.
        if (!this.menuReady) {
            g.setColor(0);
            g.drawString(GameConfig.tipText, (this.host.getWidth() - this.menuFont.stringWidth(GameConfig.tipText)) / 2, this.host.getHeight() - this.menuFont.getHeight() - 30, 20);
        } else {
            // Row i sits at menuY + i * (tileHeight + 1), the same pitch that handleInput divides
            // by to find a row.
            for (int i = 0; i < itemCount; ++i) {
                if (this.selectedIndex == i) {
                    g.drawImage(this.itemSelectedImage, this.menuX, this.menuY + i * (this.itemNormalImage.getHeight() + 1), 20);
                } else {
                    g.drawImage(this.itemNormalImage, this.menuX, this.menuY + i * (this.itemNormalImage.getHeight() + 1), 20);
                }

                g.drawImage(this.menuItemImages[i], this.menuX + this.iconOffsetX, this.menuY + i * (this.itemNormalImage.getHeight() + 1) + this.iconOffsetY, 20);
            }
        }
    }

    /**
     * Reply to the SERVERINFO auto-login. On success it moves the loader from the gateway
     * connection to the stored game address and sends the game login. It always returns true.
     */
    private boolean handleLoginResponse(NmgReader d1) {
        int code = d1.getInt(1);
        String message = d1.getString(2);
        if (code != 0) {
            new MessageDialog(this.host, message);
            this.host.hideScene();
        } else {
            // This local shadows the channelId field, so the field keeps its earlier value.
            int channelId = d1.getInt(1100);
            byte[] zoneData = d1.getBytes(1001);
            // The stored server id becomes the packet channel before any game-server packet is
            // built.
            PacketFactory.channelId = this.serverId;
            // Polls once a second until the loader reports the connection closed. Only then does
            // it connect to gatewayAddress.
            this.host.getLoader().stop();

            // wait until the old connection is closed before switching servers
            while (this.host.getLoader().isConnected()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            this.host.getLoader().connect(this.gatewayAddress);
            // Uses the account that init copied into GameConfig and the current time. The reply is
            // handled by the non-verify 21000 branch.
            this.host.getLoader().send(PacketFactory.buildGameLogin(GameConfig.playerName, GameConfig.playerId, channelId, zoneData, new Long(System.currentTimeMillis())));
            this.host.setSceneText("正在登陆游戏服务器");
        }

        return true;
    }

    /**
     * Reply to QUICKLOGIN outside verify mode. roleSlot is 1-based into roles, which the
     * 21000 reply filled.
     */
    private boolean handleQuickLoginResponse(NmgReader d1) {
        int code = d1.getInt(1);
        String message = d1.getString(2);
        if (code != 0) {
            this.host.hideScene();
            new MessageDialog(this.host, message);
            return true;
        } else {
            // Each field is read by its id. The player data, frames, kit, map ids and module
            // buffer all go to applyPlayerData.
            byte[] playerData = d1.getBytes(2029);
            int level = d1.getInt(2061);
            GameConfig.mapData = d1.getBytes(6003);
            byte[] frameData = d1.getBytes(3400);
            byte[] kit = d1.getBytes(3410);
            byte[] mapIds = d1.getBytes(2028);
            byte[] moduleBuf = d1.getBytes(3013);
            int[] layoutConfig = d1.getIntArray(14000);
            GameConfig.notices = d1.getStringArray(14001);
            GameConfig.textArray = d1.getStringArray(14002);
            byte[] configData = d1.getBytes(14003);
            // A missing layout array keeps the previous mutedChannels rather than clearing them.
            if (layoutConfig != null) {
                GameConfig.mutedChannels = layoutConfig;
            }

            if (GameConfig.mutedChannels != null) {
                for (int i = 0; i < GameConfig.mutedChannels.length; ++i) {
                }
            }

            // Config bytes are applied only when present.
            if (configData != null) {
                this.host.getMediaManager();
                PacketHandler.applyConfig(configData);
            }

            this.host.getMediaManager().applyPlayerData(playerData, level, frameData, kit, mapIds, moduleBuf);
            if (this.gameConnection == null) {
                this.gameConnection = new RoleHandler(this.host);
            }

            // The RoleHandler is pushed before enterMap. If enterMap throws, this screen stays and
            // shows an error dialog.
            this.host.getScreens().push(this.gameConnection);

            try {
                this.gameConnection.enterMap(this.roles[this.roleSlot - 1].frame);
            } catch (Exception e) {
                e.printStackTrace();
                this.host.hideScene();
                new MessageDialog(this.host, "快速登陆失败!");
                return true;
            }

            // This screen is removed only after enterMap succeeds.
            this.host.getScreens().remove(this);
            return true;
        }
    }

    /**
     * getType() is used here as the reply type. True means the reply was consumed. False means
     * it was not handled, or a verify-mode step threw.
     */
    public final boolean handleMessage(NmgReader data) {
        int pType = data.getType();
        // Reply to a free-account request. In verify mode it logs in with the new account through
        // LOGIN. Otherwise it opens RegisterScreen with the name and password filled in. A nonzero
        // code shows msg.
        if (pType == 20805) {
            int code = data.getInt(1);
            String msg = data.getString(2);
            if (code == 0) {
                // If either field is missing, nothing is sent and the loading scene stays open.
                if (this.verifyMode) {
                    this.playerName = data.getString(1000);
                    this.playerPassword = data.getString(1002);
                    if (this.playerName != null && this.playerPassword != null) {
                        GameConfig.playerName = this.playerName;
                        GameConfig.playerId = this.playerPassword;
                        SocketClient loader = this.host.getLoader();
                        NmgWriter packet = PacketFactory.newPacket(LOGIN);
                        String name = this.playerName;
                        String pass = this.playerPassword;
                        loader.send(PacketFactory.addPlayerInfo(packet, name, pass));
                    }
                } else {
                    // trim assumes both fields are present. A missing field throws here and
                    // handleMessage does not catch it.
                    GameConfig.playerName = data.getString(1000).trim();
                    GameConfig.playerId = data.getString(1002).trim();
                    this.host.hideScene();
                    RegisterScreen registerScreen;
                    // fillFields gets the password twice, presumably for a password box and its
                    // confirmation.
                    this.host.getScreens().push(registerScreen = new RegisterScreen(this.host));
                    registerScreen.fillFields(GameConfig.playerName, GameConfig.playerId, GameConfig.playerId);
                    this.host.getScreens().remove(this);
                }
            } else {
                new MessageDialog(this.host, msg);
            }
            return true;
        } else if (pType == 37001) {
            // A client the server calls out of date gets the update prompt, once per menu.
            if (data.getInt(1) != 0 && this.updatePrompt == null) {
                this.host.getScreens().push(this.updatePrompt = new UpdatePromptScreen(this.host, data.getString(2)));
            }
            return true;
        } else if (pType == SERVERINFO) {
            return this.handleLoginResponse(data);
        } else if (pType == 21000) {
            // Verify-mode path: sync the clock, then send a role creation built from the returned
            // role name and gender.
            if (verifyMode) {
                try {
                    data.getInt(1);
                    data.getString(2);
                    // Both times are unboxed into long. If a field is missing, the
                    // NullPointerException is caught below and the reply returns false.
                    long sentTime = data.getLong(506);
                    long serverTime = data.getLong(507);
                    long elapsed;
                    long adjustedTime;
                    // estimate the server clock, compensating for half the round trip
                    if ((elapsed = System.currentTimeMillis() - sentTime) < 1000L) {
                        adjustedTime = serverTime - 1000L;
                    } else {
                        // Example: sent at 10000, now 13000 and server time 50000. Elapsed is
                        // 3000, so the clock is set to 50000 + 1500 - 1000 = 50500. Under one
                        // second elapsed, it would be 49000.
                        adjustedTime = serverTime + (elapsed >> 1) - 1000L;
                    }

                    this.host.setLastTime(adjustedTime);
                    byte[] syncData = data.getBytes(1012);
                    this.host.getMediaManager().handleSyncPacket(syncData);
                    String roleName = data.getString(2000);
                    String gender = data.getString(2002);
                    // The gender string "男" maps to byte 1. Any other value, null included, maps
                    // to 0. The reply comes back as 21003.
                    this.host.getLoader().send(PacketFactory.buildCreateRole(this.playerName, roleName, "男".equals(gender) ? (byte) 1 : (byte) 0));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // Non-verify 21000: reply to the game login sent from handleLoginResponse. Missing
            // times default to 0 before the same clock estimate.
            int code12 = data.getInt(1);
            String message = data.getString(2);
            Long timestamp = data.getLong(506);
            Long timestamp2 = data.getLong(507);
            long timeDiff = 0L;
            long localTime = 0L;
            if (timestamp != null) {
                timeDiff = timestamp;
            }

            if (timestamp2 != null) {
                localTime = timestamp2;
            }

            long correctedTime;
            if ((correctedTime = System.currentTimeMillis() - timeDiff) < 1000) {
                timestamp = localTime - 1000L;
            } else {
                timestamp = localTime + (correctedTime >> 1) - 1000L;
            }

            this.host.setLastTime(timestamp);

            // Code 3003 is handled like success, so the role list is still read.
            if (code12 == 0 || code12 == 3003) {
                byte[] characterData = data.getBytes(10003);
                this.roles = this.host.getMediaManager().parseCharacters(characterData);
                // roleSlot comes from storage and is 1-based. 0 is excluded by the auto-login
                // check.
                this.host.getScreenManager().player = this.roles[this.roleSlot - 1];
                // Enters with the stored roleId. The reply arrives as QUICKLOGIN.
                this.host.getLoader().send(PacketFactory.buildEnterGame(GameConfig.playerName, this.roleId));
                this.host.setSceneText("正在进入游戏世界");
                return true;
            } else {
                new MessageDialog(this.host, message, 1);
                this.host.hideScene();
                return true;
            }
        } else if (pType == QUICKLOGIN) {
            // Verify-mode QUICKLOGIN uses the player set from the 21003 reply. A nonzero code is
            // swallowed, the method returns true, and the loading scene stays.
            if (verifyMode) {
                try {
                    int code1 = data.getInt(1);
                    data.getString(2);
                    if (code1 == 0) {
                        this.host.hideScene();
                        byte[] playerData1 = data.getBytes(2029);
                        int level1 = data.getInt(2061);
                        GameConfig.mapData = data.getBytes(6003);
                        byte[] frameData1 = data.getBytes(3400);
                        byte[] kit1 = data.getBytes(3410);
                        byte[] mapIds1 = data.getBytes(2028);
                        byte[] moduleBuf1 = data.getBytes(3013);
                        int[] layoutConfig1 = data.getIntArray(14000);
                        GameConfig.notices = data.getStringArray(14001);
                        GameConfig.textArray = data.getStringArray(14002);
                        byte[] configData1 = data.getBytes(14003);
                        if (layoutConfig1 != null) {
                            GameConfig.mutedChannels = layoutConfig1;
                        }

                        if (configData1 != null) {
                            this.host.getMediaManager();
                            PacketHandler.applyConfig(configData1);
                        }

                        this.host.getMediaManager().applyPlayerData(playerData1, level1, frameData1, kit1, mapIds1, moduleBuf1);
                        if (this.gameConnection == null) {
                            this.gameConnection = new RoleHandler(this.host);
                        }

                        this.host.getScreens().push(this.gameConnection);
                        // Any exception here is caught, and the reply returns false. The
                        // RoleHandler may already be pushed at that point.
                        this.gameConnection.enterMap(this.host.getScreenManager().player.frame);
                        this.host.getScreens().remove(this);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return this.handleQuickLoginResponse(data);
        } else if (pType == LOGIN) {
            return this.handleServerListResponse(data);
        } else if (pType == 21003) {
            // Reply to the create-role packet. The first parsed unit becomes the player and enters
            // the game with its objectId. An empty or null list sends nothing.
            int code = data.getInt(1);
            String message = data.getString(2);
            if (code != 0) {
                this.host.hideScene();
                new MessageDialog(this.host, message);
            } else {
                byte[] characterData = data.getBytes(10003);
                Unit[] units;
                if ((units = this.host.getMediaManager().parseCharacters(characterData)) != null && units.length > 0) {
                    this.host.getScreenManager().player = units[0];
                    this.host.getLoader().send(PacketFactory.buildEnterGame(this.playerName, units[0].objectId));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reply to the LOGIN packet sent in verify mode. On success it reconnects to the first listed
     * server and sends the game login with the verify-mode account. It always returns true.
     */
    private boolean handleServerListResponse(NmgReader d1) {
        int code = d1.getInt(1);
        String message = d1.getString(2);
        if (code == 0) {
            this.channelId = d1.getInt(1100);
            byte[] zoneData = d1.getBytes(1001);
            // Only index 0 of the id, host and port lists is used. Fields 501-503 are read and
            // discarded.
            int[] serverIds = d1.getIntArray(500);
            d1.getIntArray(501);
            d1.getStringArray(502);
            d1.getStringArray(503);
            String[] hosts = d1.getStringArray(504);
            int[] ports = d1.getIntArray(505);
            if (serverIds != null && serverIds.length > 0) {
                this.host.getLoader().stop();
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("socket://");
                buffer.append(hosts[0]);
                buffer.append(":");
                buffer.append(ports[0]);
                String serverUrl = buffer.toString();

                // The first server's id is narrowed to short and becomes the packet channel.
                PacketFactory.channelId = (short) serverIds[0];
                try {
                    // A fixed three-second wait after stop, in place of the connection poll used
                    // in handleLoginResponse.
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.host.getLoader().connect(serverUrl);
                this.host.getLoader().send(PacketFactory.buildGameLogin(this.playerName, this.playerPassword, this.channelId, zoneData, new Long(System.currentTimeMillis())));
            } else {
                // No server to move to: the gateway connection stays for another try.
                this.host.hideScene();
            }
        } else {
            new MessageDialog(this.host, message);
        }
        return true;
    }

    public final boolean handleInput() {
        // Key 14 is consumed and released whether or not the menu is ready. Other keys return
        // false so they are handled elsewhere.
        if (this.host.isKeyDown(14)) {
            int pointerX = this.host.getInput().x;
            int pointerY = this.host.getInput().y;
            int itemWidth;
            int menuHeight;
            if (this.menuReady) {
                itemWidth = this.menuItemImages[0].getWidth();
                // The hit box spans every row plus one pixel per gap and one extra. Example: 4
                // tiles 30 pixels high give 4*30 + 4 + 1 = 125.
                menuHeight = (this.menuItemImages.length * this.itemNormalImage.getHeight()) + this.menuItemImages.length + 1;
                if (pointerX > this.menuX &&
                    pointerX < this.menuX + itemWidth &&
                    pointerY > this.menuY &&
                    pointerY < this.menuY + menuHeight) {

                    // Row under the pointer. Example: menuY 196 and pointerY 260 give 64 / 31 =
                    // row 2. The bounds check uses strict comparisons, so taps on the exact edge
                    // are ignored.
                    this.selectedIndex = (pointerY - this.menuY) / (this.itemNormalImage.getHeight() + 1);
                    this.activateSelected();
                }
            }

            this.host.releaseKey(14);
            return true;
        } else {
            return false;
        }
    }

    private void enterGame() {
        // With a stored account, LoginScreen opens with its fields hidden and replaces this
        // screen. Otherwise a free account is requested, and the non-verify 20805 branch opens
        // RegisterScreen.
        if (GameConfig.playerName != null && GameConfig.playerName.trim().length() != 0 &&
            GameConfig.playerId != null && GameConfig.playerId.trim().length() != 0) {

            LoginScreen loginScreen;
            this.host.getScreens().push(loginScreen = new LoginScreen(this.host));
            loginScreen.hideFields();
            this.host.getScreens().remove(this);
        } else {
            this.host.getLoader().send(PacketFactory.buildFreeAccountRequest());
            this.host.showScene(LoadingScreen.MODE_PERCENT);
        }
    }

    private void openPanel() {
        // Covers the whole screen with the help text, dimmed, on top of this menu. This screen
        // stays underneath.
        this.popupPanel = new TextPanel(this.host, GameConfig.helpText, 0, 0, this.host.getWidth(), this.host.getHeight());
        this.popupPanel.setDimmed(true);
        this.host.getScreens().push(this.popupPanel);
    }

    private void openPlatformUrl() {
        // The string "0" marks no URL, and this item then does nothing.
        if (GameConfig.forumUrl.equals("0")) {
            return;
        }

        try {
            this.host.getMidlet().platformRequest(GameConfig.forumUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void exitOrOpenUrl() {
        if (GameConfig.channelId.equals("1000")) {
            // Channel "1000" asks through QuitPage instead of exiting at once.
            this.host.getScreens().push(new QuitPage(this.host));
            this.host.clearKeys();
        } else if (GameConfig.forumUrl.equals("0")) {
            this.host.exit();
        } else {
            try {
                this.host.getMidlet().platformRequest(GameConfig.forumUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }

            this.host.exit();
        }
    }

    /**
     * Indices must match the image order loaded in init for the current channel.
     */
    private void activateSelected() {
        // Channel "1000" adds a verify-mode login at index 0 and a billing menu at index 2. The
        // other items shift to indices 1 and 3-5.
        if (GameConfig.channelId.equals("1000")) {
            switch (this.selectedIndex) {
            case 0:
                this.verifyMode = true;
                // Sets verifyMode first, so the 20805 reply takes the verify branch.
                this.host.getLoader().send(PacketFactory.buildFreeAccountRequest());
                this.host.showScene(LoadingScreen.MODE_PERCENT);
                break;
            case 1:
                this.enterGame();
                break;
            case 2:
                final StartMenuScreen screen = this;
                String[] items;
                (items = new String[6])[0] = "1.点数充值";
                items[1] = "2.余额查询";
                items[2] = "3.充值记录";
                items[3] = "4.消费记录";
                items[4] = "5.帮助";
                items[5] = "0.返回";
                NamedRef[] refs;
                (refs = new NamedRef[1])[0] = new NamedRef();
                refs[0].key = "";
                refs[0].label = "";
                refs[0].index = 100;
                final BillingScreen billingScreen;
                (billingScreen = new BillingScreen(screen.host, items, refs)).setOwner(screen);
                screen.host.getScreens().push(billingScreen);
                break;
            case 3:
                this.openPanel();
                break;
            case 4:
                this.openPlatformUrl();
                break;
            case 5:
                this.exitOrOpenUrl();
                break;
            default:
                break;
            }
        } else {
            // Four-item layout for other channels: enter game, help panel, forum URL, exit.
            switch (this.selectedIndex) {
            case 0:
                this.enterGame();
                break;
            case 1:
                this.openPanel();
                break;
            case 2:
                this.openPlatformUrl();
                break;
            case 3:
                this.exitOrOpenUrl();
            default:
                break;
            }
        }

        // Runs after every selection, so held keys do not trigger the new screen or dialog.
        this.host.clearKeys();
    }

    public final void handleKey(int keyCode) {
        int gameAction;
        // Menu keys are ignored until the menu is ready, matching the tipText-only paint.
        if (!this.menuReady) return;

        // MIDP game actions: 1 is UP, 6 is DOWN and 8 is FIRE. UP at row 0 wraps to the last row,
        // and DOWN at the last row wraps to 0.
        if ((gameAction = this.host.getThis().getGameAction(keyCode)) == 1) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = itemCount - 1;
            }
        } else if (gameAction == 6) {
            ++this.selectedIndex;
            if (this.selectedIndex > itemCount - 1) {
                this.selectedIndex = 0;
            }
        } else if (gameAction == 8) {
            this.activateSelected();
        }
    }

    /**
     * Whatever value is passed, it repaints, reconnects through sendClientInfo and unlocks the
     * menu. The boolean is not read.
     */
    public final void confirmPayment(boolean shown) {
        this.host.getThis().refresh();
        this.sendClientInfo();
        this.menuReady = true;
    }

    /**
     * Only messages from "Billing" are inspected. The first argument is cast to Integer, and its
     * value is discarded.
     */
    public final void onMessage(ScreenMessage event) {
        if (event.sender.equals("Billing")) {
            ((Integer) event.args[0]).intValue();
        }
    }
}
