package app.packet.decode;

import app.ImageCache;
import app.Rect;
import app.battle.unit.Bullet;
import app.battle.unit.GameState;
import app.battle.unit.IconSlot;
import app.battle.unit.ExchangeItem;
import app.battle.unit.MapContext;
import app.battle.unit.ModuleGroup;
import app.battle.unit.ModulePart;
import app.battle.unit.PathFinder;
import app.battle.unit.PathNode;
import app.battle.unit.ResourceStore;
import app.battle.unit.TileFrame;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.util.BinaryReader;
import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import core.ui.MessageListener;
import game.GameConfig;
import game.chat.ChatMessage;
import game.chat.ChatWindow;
import game.craft.AutoPathScreen;
import game.craft.BagScreen;
import game.craft.ItemSelectPage;
import game.craft.PlayerPanel;
import game.craft.RankingScreen;
import game.craft.ShopPage;
import game.craft.SynthesisScreen;
import game.craft.TradeScreen;
import game.guild.CreateGuildScreen;
import game.guild.GuildListScreen;
import game.mail.MailListPage;
import game.packet.PacketFactory;
import game.payment.BillingScreen;
import game.payment.PurchaseScreen;
import game.quest.QuestPanel;
import game.ui.LoadingScreen;
import game.ui.MemberMenuScreen;
import game.ui.MutualMenu;
import game.ui.SelectMenu;
import game.ui.SystemMenuScreen;
import game.ui.UiRenderer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world screen: loads the map, drives it each frame, takes the player's keys and taps, reads
 * the in-world packets and opens the in-game screens.
 */
public final class RoleHandler extends GameScreen implements MapContext, MessageListener {

    /** Shown while the map loads; MapLoader sets its mode and text. */
    public LoadingScreen loadingScreen;

    private volatile TileMapView map;

    private volatile boolean loading;

    private int mapId;

    /** The map was asked of the server once for this entry. */
    private boolean mapRequested;

    private boolean walking;

    private Long npcId;

    private int billingType;

    private ChatWindow chatScreen;

    /** The players of the '#' list, in its order. */
    private Vector nearby = new Vector();
    private Vector shown = new Vector();

    private PathFinder pathFinder = new PathFinder();

    /** Menu rows of the recharge screen, as the system menu gives them. */
    private static final String[] BILLING_ITEMS = {"1.点数充值", "2.余额查询", "3.充值记录", "4.消费记录", "5.帮助", "0.返回"};

    public RoleHandler(Host host) {
        super(host);
        // Set up for its mode here, so a paint before MapLoader sets the mode finds it ready.
        this.loadingScreen = new LoadingScreen(host, LoadingScreen.MODE_DOWNLOAD);
        this.loadingScreen.setMode(LoadingScreen.MODE_DOWNLOAD);
    }

    /**
     * Leaves the current map and loads mapId on a MapLoader thread. The player must be set and
     * placed on that map.
     */
    public final void enterMap(int mapId) {
        SpriteLayer layer = this.host.getScreenManager();
        this.mapId = mapId;
        this.map = null;
        this.mapRequested = false;
        this.walking = false;
        this.loading = true;
        layer.player.context = this;
        layer.clearSprites();
        // Details still awaited were for the units just dropped: the new map's are asked afresh.
        this.host.getMediaManager().zeroTypeIds.removeAllElements();
        this.host.getMediaManager().oneTypeIds.removeAllElements();
        layer.objects.removeAllElements();
        layer.effects.removeAllElements();
        this.host.hideScene();
        new MapLoader(this).start();
    }

    /**
     * Runs on the MapLoader thread. A map not in the resource store is asked of the server; its
     * reply starts another loader. A map that can't be read throws, as a tile that can't.
     */
    public final void loadMap() {
        ResourceStore store = this.host.getOverlay();
        Integer key = new Integer(this.mapId);
        int source = store.getValue(key, 1);
        byte[] data = source > 0 ? store.loadResource(key, 1, source) : null;
        if (data == null) {
            if (!this.mapRequested) {
                this.mapRequested = true;
                NmgWriter packet = PacketFactory.newPacket(24001);
                packet.putInt(3001, this.mapId);
                this.host.getLoader().send(packet);
            }
            return;
        }

        TileMapView view = this.host.getMediaManager().parseMap(data);
        if (view == null) {
            throw new IllegalArgumentException("map " + this.mapId + " can't be read");
        }

        for (int i = view.imageKeys.length; --i >= 0;) {
            Integer id = view.imageKeys[i];
            Image image = null;
            source = store.getValue(id, 2);
            if (source == 4) {
                image = ImageCache.get(id);
            } else if (source > 0) {
                byte[] png = store.loadResource(id, 2, source);
                if (png != null) {
                    image = Image.createImage(png, 0, png.length);
                }
            }
            if (image != null) {
                view.putImage(id, image);
            }
        }

        SpriteLayer layer = this.host.getScreenManager();
        for (int i = layer.objects.size(); --i >= 0;) {
            ((Bullet) layer.objects.elementAt(i)).loadSprites(view);
        }

        Unit player = layer.player;
        view.setTarget(player);
        this.map = view;
        this.loading = false;
        player.sendState();
        // A teleport keeps its destination with mode 1; on the new map the player walks there.
        if (player.returnMode == 1) {
            player.returnMode = 2;
            player.sendReturnPoint();
        }
    }

    public boolean update() {
        if (this.loading) {
            this.loadingScreen.tick();
        } else if (this.map != null) {
            this.map.onShow();
            // The player's skill cooldowns run down here, as the monsters' do in Unit.collidesWith;
            // a quiet player reports its place again after tickRecover's interval.
            Unit player = this.host.getScreenManager().player;
            for (int i = player.slots == null ? 0 : player.slots.length; --i >= 0;) {
                if (player.slots[i].cooldown != 0 && (player.slots[i].cooldown -= this.host.getSpeed()) < 0) {
                    player.slots[i].cooldown = 0;
                }
            }
            if (player.tickRecover()) {
                player.sendState();
            }
        }
        return false;
    }

    public void paint(Graphics g) {
        if (this.loading) {
            this.loadingScreen.render(g);
        } else if (this.map != null) {
            this.map.paint(g);
            // The hot-key bar: slots 0-8 for the keys 1-9, while the system menu has it shown.
            IconSlot[] slots = this.host.getScreenManager().player.skills;
            int x = (this.host.getWidth() - 9 * 20) >> 1;
            int y = this.host.getHeight() - 2 * UiRenderer.lineSpacing - 20; // above the status bar's bottom line
            for (int i = 0; GameConfig.showTips && slots != null && i < 9; i++, x += 20) {
                g.setColor(0);
                g.drawRect(x, y, 18, 18);
                if (slots[i] != null && slots[i].icon != null) {
                    g.drawImage(slots[i].icon, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (slots[i] != null && slots[i].state == 2) {
                    g.setColor(0xFFFFFF);
                    g.drawString(String.valueOf(slots[i].count), x + 18, y + 19, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // The nearby players, kept on the screen while the system menu has them shown.
            if (GameConfig.battleReady) {
                findNearby(this.shown);
                g.setColor(0xFFFFFF);
                for (int i = 0; i < this.shown.size(); i++) {
                    g.drawString(((Unit) this.shown.elementAt(i)).caption, this.host.getWidth() - 2, 2 + i * UiRenderer.lineSpacing, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /** World keys and taps; only while this screen is on top and the map is up. */
    public boolean handleInput() {
        GameScreen[] screens = this.host.getScreens().toArray();
        if (this.loading || this.map == null || screens[screens.length - 1] != this) {
            return false;
        }

        Unit player = this.host.getScreenManager().player;
        int dir = -1;
        if (this.host.isKeyDown(15)) {
            dir = 2;
        } else if (this.host.isKeyDown(16)) {
            dir = 0;
        } else if (this.host.isKeyDown(17)) {
            dir = 1;
        } else if (this.host.isKeyDown(18)) {
            dir = 3;
        }

        if (dir != -1) {
            if (!this.walking) {
                this.walking = true;
                player.clearQueue();
                player.abortAction();
            }
            step(player, dir);
            return true;
        }

        if (this.walking) {
            this.walking = false;
            player.walkDirection();
            player.sendState();
        }

        if (this.host.isKeyDown(14)) {
            consume(14);
            tap(player, this.host.getInput().x + this.map.camera.getX(), this.host.getInput().y + this.map.camera.getY());
        } else if (this.host.isKeyDown(19)) {
            consume(19);
            interact(player);
        } else if (this.host.isKeyDown(10)) {
            consume(10);
            player.beginEncounter(false);
        } else if (this.host.isKeyDown(0)) {
            consume(0);
            player.setHighlight(true);
            player.endEncounter(false);
            this.host.getScreenManager().resetTick();
        } else if (this.host.isKeyDown(11)) {
            consume(11);
            showNearby();
        } else if (this.host.isKeyDown(13)) {
            consume(13);
            open(new SystemMenuScreen(this.host));
        } else if (this.host.isKeyDown(12)) {
            consume(12);
            open(new MemberMenuScreen(this.host));
        } else {
            for (int k = 1; k <= 9; k++) {
                if (this.host.isKeyDown(k)) {
                    consume(k);
                    player.useSlot(k - 1, this.map);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A tap on a unit focuses it, and a tap on the unit already focused interacts with it. A tap
     * elsewhere walks there.
     */
    private void tap(Unit player, int x, int y) {
        Unit focused = player.target;
        if (this.host.getScreenManager().hitTest(x, y, 1, 1)) {
            if (player.target != null && player.target == focused) {
                interact(player);
            }
            return;
        }
        player.clearQueue();
        player.abortAction();
        player.returnX = x;
        player.returnY = y;
        player.returnMode = 2;
        player.sendReturnPoint();
    }

    /** OK: a monster (or no target yet) is attacked, an NPC talked to, a player offered the menu. */
    private void interact(Unit player) {
        Unit target = player.target;
        if (target == null || target.flagged) {
            player.useSlot(-1, this.map);
        } else if (target.kind == 0) {
            open(new MutualMenu(this.host));
        } else {
            this.npcId = target.objectId;
            this.host.getLoader().send(PacketFactory.buildRequestById(target.objectId));
            this.host.showScene(0);
        }
    }

    /** One step along dir; a blocked or outside tile takes the step back. */
    private boolean step(Unit unit, int dir) {
        unit.moveBy(dir);
        unit.stepForward(true);
        TileFrame tile = this.map.tileAt(unit.posX, unit.posY);
        if (tile == null || tile.alpha == 1) {
            unit.stepForward(false);
            return false;
        }
        if (unit.tick(this.host.getSpeed())) {
            unit.nextFrame();
        }
        // The player reports each new tile; sendState keeps its index in reportedTile.
        if (unit == this.host.getScreenManager().player && this.map.toIndex(unit.posX, unit.posY) != unit.reportedTile) {
            unit.sendState();
        }
        return true;
    }

    private void open(GameScreen screen) {
        screen.setOwner(this);
        this.host.getScreens().push(screen);
    }

    /** The team list (SpriteLayer.selected, the player last); the choice comes back tagged. */
    private void showPlayers(int tag) {
        String[] names = this.host.getScreenManager().getNames();
        if (names != null) {
            SelectMenu menu = new SelectMenu(this.host, SelectMenu.LO_LIST);
            menu.setItems(names, null);
            menu.tag = tag;
            open(menu);
        }
    }

    /** The other players on the screen, into the given list. */
    private void findNearby(Vector nearby) {
        SpriteLayer layer = this.host.getScreenManager();
        nearby.removeAllElements();
        for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
            Unit unit = (Unit) e.nextElement();
            if (unit.kind == 0 && unit.visible && unit.frame == layer.player.frame && this.map.contains(unit.posX, unit.posY)) {
                nearby.addElement(unit);
            }
        }
    }

    /** '#': the other players on the screen; picking one focuses it. */
    private void showNearby() {
        findNearby(this.nearby);
        if (this.nearby.size() > 0) {
            String[] names = new String[this.nearby.size()];
            for (int i = names.length; --i >= 0;) {
                names[i] = ((Unit) this.nearby.elementAt(i)).caption;
            }
            SelectMenu menu = new SelectMenu(this.host, SelectMenu.LO_LIST);
            menu.setItems(names, null);
            menu.tag = 11;
            open(menu);
        }
    }

    private void showText(String text) {
        SelectMenu menu = new SelectMenu(this.host, SelectMenu.LO_TITLE);
        menu.setTitle(text);
        this.host.getScreens().push(menu);
    }

    public boolean handleMessage(NmgReader reader) {
        PacketHandler handler = this.host.getMediaManager();
        SpriteLayer layer = this.host.getScreenManager();
        switch (reader.getType()) {
            case 23002:
                handler.parseNpcs(reader.getBytes(10015), 0, reader.getInt(3001), this);
                handler.parseNpcs(reader.getBytes(10016), 1, reader.getInt(3001), this);
                return true;
            case 23202:
                handler.updateTasks(reader.getBytes(10016), 1, this);
                return true;
            case 23203:
            case 27011:
                handler.updateTasks(reader.getBytes(10015), 0, this);
                return true;
            case 23003:
                handler.applyTasks(reader.getBytes(10017), this);
                return true;
            case 23004:
                handler.removeTasks(reader.getBytes(10019));
                return true;
            case 23005:
                handler.applyTaskFlags(reader.getBytes(10020));
                return true;
            case 23010: {
                Long id = reader.getLong(2053);
                Unit unit = id == null || id.equals(layer.player.objectId) ? layer.player : (Unit) layer.sprites.get(id);
                handler.applyTaskConditions(unit, reader.getBytes(4010));
                return true;
            }
            case 23011:
                handler.applyStatuses(reader.getBytes(4011));
                return true;
            case 23012:
                handler.applyRewardIds(reader.getBytes(4012));
                return true;
            case 23013: {
                Long[] ids = reader.getLongArray(10021);
                if (ids != null) {
                    layer.setLevel(ids, reader.getInt(3));
                }
                return true;
            }
            case 23014: {
                Long[] ids = reader.getLongArray(10021);
                if (ids != null) {
                    layer.updateSprites(ids, reader.getIntArray(10022), true);
                }
                return true;
            }
            case 36000: {
                // The whole bag, after a change or when asked for (returnCommand): it replaces the player's items.
                app.battle.unit.Item[] items = PacketHandler.parseItems(reader.getBytes(2028));
                if (items != null) {
                    layer.player.items.removeAllElements();
                    for (int i = items.length; --i >= 0;) {
                        layer.player.items.addElement(items[i]);
                    }
                }
                this.host.hideScene();
                return true;
            }
            case 24009:
                // A hot key saved: PlayerPanel waits for this after binding one.
                this.host.hideScene();
                return true;
            case 24012:
                // The hot-key bar after the system menu's 重置快捷.
                handler.applyTaskStates(reader.getBytes(3013));
                return true;
            case 23020:
                this.host.getStatusBar().addText(reader.getString(2), reader.getInt(3), reader.getInt(4));
                return true;
            case 24001:
                if (this.loading) {
                    handler.handleSyncPacket(reader.getBytes(1012));
                    new MapLoader(this).start();
                }
                return true;
            case 24002:
                handler.handlePacketByType(reader.getBytes(3003), 4);
                // The loader retries its waiting requests once per deferred entry.
                this.host.getMenus().addDeferred(reader);
                return true;
            case 24003:
                handler.handlePacketByType(reader.getBytes(3004), 3);
                this.host.getMenus().addDeferred(reader);
                return true;
            case 29000: {
                ChatMessage line = new ChatMessage(reader.getInt(3009), reader.getString(2000), reader.getString(3011), reader.getString(3010), reader.getLong(3014));
                GameConfig.messageQueue.addElement(line);
                if (this.chatScreen != null && this.host.getScreens().contains(this.chatScreen)) {
                    this.chatScreen.addChatEntry(line);
                }
                return true;
            }
            case 23300: {
                this.host.hideScene();
                this.npcId = reader.getLong(2053);
                SelectMenu menu = new SelectMenu(this.host, SelectMenu.LO_TITLE_LIST);
                menu.setTitleAndItems(reader.getString(2), reader.getStringArray(3602), reader.getIntArray(3603));
                menu.tag = 25005;
                open(menu);
                return true;
            }
            case 25005:
            case 25006:
                this.host.hideScene();
                openService(reader);
                return true;
            case 25009:
                this.host.hideScene();
                handler.showQuests(reader.getBytes(3601));
                return true;
            case 27010:
            case 38004:
            case 38005:
            case 38007:
                this.host.hideScene();
                showText(reader.getString(2));
                return true;
            default:
                break;
        }

        // Replies that open a screen; a result other than 0 shows the message instead.
        GameScreen screen = null;
        switch (reader.getType()) {
            case 30005:
                if (reader.getInt(1) == 0) {
                    TradeScreen trade = new TradeScreen(this.host);
                    // Leaving the trade asks for the bag again (36000): offered items were taken out of it.
                    layer.player.returnCommand = 36000;
                    trade.setOwner(layer.player);
                    trade.setCaption(reader.getString(2000));
                    screen = trade;
                }
                break;
            case 30009:
                this.host.hideScene();
                if (reader.getInt(1) == 0) {
                    layer.player.posX = reader.getInt(4003);
                    layer.player.posY = reader.getInt(4004);
                    layer.player.frame = reader.getInt(3001);
                    enterMap(layer.player.frame);
                    return true;
                }
                break;
            case 30100: {
                int kind = reader.getInt(6001);
                if (reader.getInt(1) == 0) {
                    screen = new ShopPage(this.host, kind, PacketHandler.parseNodes(reader.getBytes(6002), kind));
                }
                break;
            }
            case 39200:
                if (reader.getInt(1) == 0) {
                    screen = new MailListPage(this.host, PacketHandler.parseChats(reader.getBytes(13006), reader.getInt(13005)));
                }
                break;
            case 39002:
                if (reader.getInt(1) == 0) {
                    screen = new AutoPathScreen(this.host, parseGroups(reader.getBytes(3500)));
                }
                break;
            case 38001:
                if (reader.getInt(1) == 0) {
                    screen = new BillingScreen(this.host, BILLING_ITEMS, PacketHandler.parseStrings(reader.getBytes(10100)));
                }
                break;
            case 38003:
                if (reader.getInt(1) == 0) {
                    screen = new PurchaseScreen(this.host, PacketHandler.parseStringPairs(reader.getBytes(10103)), this.billingType);
                }
                break;
            default:
                return false;
        }
        this.host.hideScene();
        if (screen != null) {
            open(screen);
        } else {
            showText(reader.getString(2));
        }
        return true;
    }

    /** An NPC service (25005) or a quest (25006, and services 0-2): field 3 picks the screen. */
    private void openService(NmgReader reader) {
        GameScreen screen = null;
        int service = reader.getInt(3);
        if (reader.getInt(1) == 0) {
            switch (service) {
                case 0:
                case 1:
                case 2:
                    screen = new QuestPanel(this.host, service, PacketHandler.parseLetter(service, reader.getBytes(3604)));
                    break;
                case 3:
                    screen = new BagScreen(this.host, reader.getBytes(15081), reader.getBytes(15082));
                    break;
                case 4:
                    screen = new SynthesisScreen(this.host);
                    break;
                case 5:
                    screen = new GuildListScreen(this.host, PacketHandler.parseMails(reader.getBytes(8012)));
                    break;
                case 6:
                    screen = new CreateGuildScreen(this.host);
                    break;
                case 7:
                    screen = new RankingScreen(this.host, PacketHandler.parseRecords(reader.getBytes(12004)), reader.getInt(12005));
                    break;
                case 8:
                    screen = new ItemSelectPage(this.host, reader.getInt(20010), reader.getString(2), parseItems(reader.getBytes(20011)));
                    break;
                case 10:
                case 11: {
                    // The bag on its equipment page, to put items in the warehouse (10) or sell them (11).
                    PlayerPanel bag = new PlayerPanel(this.host, 3);
                    if (service == 10) {
                        bag.enableStore(true);
                    } else {
                        bag.enableSell(true);
                    }
                    screen = bag;
                    break;
                }
                default:
                    break;
            }
        }
        if (screen != null) {
            open(screen);
        } else {
            showText(reader.getString(2));
        }
    }

    /** Messages of the screens this one opened. */
    public void onMessage(ScreenMessage message) {
        SpriteLayer layer = this.host.getScreenManager();
        if ("SelectMenu".equals(message.sender)) {
            Long id = message.type == 11 ? ((Unit) this.nearby.elementAt(message.index)).objectId : layer.keyAt(message.index);
            if (message.type == 25005) {
                NmgWriter packet = PacketFactory.newPacket(25005);
                packet.putLong(2053, this.npcId);
                packet.putInt(1, ((Integer) message.args[1]).intValue());
                this.host.getLoader().send(packet);
                this.host.showScene(0);
            } else if (message.type == 42) {
                if (id != null) {
                    NmgWriter packet = PacketFactory.newPacket(27003);
                    packet.putLong(2053, id);
                    this.host.getLoader().send(packet);
                }
            } else {
                // The last row is the player: focusing it drops the target.
                Unit unit = id == null ? null : (Unit) layer.sprites.get(id);
                layer.player.endEncounter(false);
                layer.player.setHighlight(unit == null);
                if (unit != null) {
                    layer.player.target = unit;
                    unit.setHighlight(true);
                }
            }
        } else if ("Billing".equals(message.sender)) {
            this.billingType = ((Integer) message.args[0]).intValue();
            NmgWriter packet = PacketFactory.newPacket(38003);
            packet.putInt(10107, this.billingType);
            this.host.getLoader().send(packet);
            this.host.showScene(0);
        } else {
            switch (message.type) {
                case 301:
                    layer.player.useSlot(-1, this.map);
                    break;
                case 100:
                    if (this.chatScreen == null) {
                        this.chatScreen = new ChatWindow(this.host);
                    }
                    open(this.chatScreen);
                    break;
                case 41:
                case 42:
                    showPlayers(message.type);
                    break;
                case 1002:
                    this.host.hideScene();
                    break;
                default:
                    break;
            }
        }
    }

    // MapContext

    public Stack getStack(Unit unit, GameState gameState) {
        Stack stack = new Stack();
        int w = this.map.tileWidth;
        int h = this.map.tileHeight;
        // Parents lead from the goal back to the start, so the start ends on top of the stack.
        for (PathNode node = this.pathFinder.findPath(unit.posX / w, unit.posY / h, gameState.targetX / w, gameState.targetY / h, this.map); node != null; node = node.parent) {
            stack.push(new Rect(node.tileX * w, node.tileY * h, w, h));
        }
        return stack;
    }

    public TileMapView getMap() {
        return this.map;
    }

    /** Ended effects report here; no effect in the code asks for anything after it ends. */
    public void onMessage(int type, Long id, Object[] args) {
    }

    /** Moves a unit other than the player one step in direction value. */
    public boolean canPlace(Unit unit, int value) {
        return step(unit, value);
    }

    /** The direction from one path tile to the next. */
    public int distance(Rect from, Rect to) {
        if (to.x > from.x) {
            return 3;
        } else if (to.x < from.x) {
            return 1;
        } else if (to.y > from.y) {
            return 0;
        }
        return 2;
    }

    /**
     * Inside the last tile: the direction towards (x, y), keeping the axis of value while it still
     * has a step to go, or -1 when both axes are within a step.
     */
    public int evaluate(Unit unit, int x, int y, int value) {
        int dx = x - unit.posX;
        int dy = y - unit.posY;
        boolean moveX = Math.abs(dx) >= unit.moveStep;
        boolean moveY = Math.abs(dy) >= unit.moveStep;
        if (moveX && (!moveY || value == 1 || value == 3)) {
            return dx > 0 ? 3 : 1;
        } else if (moveY) {
            return dy > 0 ? 0 : 2;
        }
        return -1;
    }

    public int getIndex(int x, int y) {
        return this.map.toIndex(x, y);
    }

    /** Moves the player one step of its path in direction value. */
    public boolean canAct(int value, GameState gameState) {
        return step(this.host.getScreenManager().player, value);
    }

    // Lists for which the code has no parser.

    /** i32 n; per group: str name, i32 k, k x (str name, i32 map id, i32 x, i32 y). */
    private static ModuleGroup[] parseGroups(byte[] data) {
        try {
            BinaryReader reader = new BinaryReader(data);
            ModuleGroup[] groups = new ModuleGroup[reader.readInt()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = new ModuleGroup();
                groups[i].name = reader.readUTF(reader.readInt());
                groups[i].parts = new ModulePart[reader.readInt()];
                for (int j = 0; j < groups[i].parts.length; j++) {
                    ModulePart part = groups[i].parts[j] = new ModulePart();
                    part.name = reader.readUTF(reader.readInt());
                    part.frame = reader.readInt();
                    part.x = reader.readInt();
                    part.y = reader.readInt();
                }
            }
            return groups;
        } catch (IOException e) {
            return null;
        }
    }

    /** i32 n; per item: i32 id, str name, str text, i32 price, i32 iconId. */
    private static ExchangeItem[] parseItems(byte[] data) {
        try {
            BinaryReader reader = new BinaryReader(data);
            ExchangeItem[] items = new ExchangeItem[reader.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ExchangeItem();
                items[i].id = reader.readInt();
                items[i].name = reader.readUTF(reader.readInt());
                items[i].text = reader.readUTF(reader.readInt());
                items[i].price = reader.readInt();
                items[i].iconId = reader.readInt();
            }
            return items;
        } catch (IOException e) {
            return null;
        }
    }
}
