/*
 * World map screen. It asks the server for the map node list, draws each node with a blinking
 * marker on the selected one, and lets the player move between nodes and teleport. init sends the
 * request, and handleMessage parses the 60008 reply into mapNodes and selects the player's current
 * map through selectNodeById. Keys 15 to 18 jump to the node ids stored in each node's attack,
 * defense, level and cost fields. Confirming either enters the node or, when the node lists
 * sub-maps in skills, opens popupMenu to pick one. enterMap sends the enter-world request unless
 * the target is the map the player is already on.
 */
package game.map;

import app.Rect;
import app.codec.ByteCodec;
import app.net.NmgReader;
import core.ui.GameScreen;
import core.ui.Host;
import app.battle.unit.UnitSkill;
import app.battle.unit.UnitTemplate;

import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameScreen {
    private Font font = null;
    private Image mapImage = null;
    private Image statIcon = null;
    private Image visibleImage = null;
    private Image unvisibleImage = null;
    private Image twinkle1Image = null;
    private Image twinkle2Image = null;
    private Button exitButton;
    /**
     * In each node, width and height are the marker's screen position, solid means it can be
     * entered, typeId is its map id, bounds is its touch area, and skills lists sub-maps whose
     * passive flag means they can be entered.
     */
    private UnitTemplate[] mapNodes = null;
    private ListMenu popupMenu = null;
    /**
     * Index into mapNodes of the highlighted node.
     */
    private int selectedIndex = 0;
    /**
     * Counts paint calls and drives the marker blink.
     */
    private int frameCounter = 0;

    public MapScreen(Host host) {
        super(host);
    }

    /**
     * Places the exit button in the bottom-right corner, 1 px from both edges. With no node list
     * held yet, it sends packet 60008 and shows the loading scene. handleMessage then fills
     * mapNodes and hides that scene.
     */
    @Override
    public final void init() {
        this.font = this.host.getFont();
        // Every image goes through the renderer's cache.
        this.statIcon = UiRenderer.loadCachedImage("/ui/stat01.png");
        this.mapImage = UiRenderer.loadCachedImage("/ui/map.png");
        this.visibleImage = UiRenderer.loadCachedImage("/ui/mapVisble.png");
        this.unvisibleImage = UiRenderer.loadCachedImage("/ui/mapUnVisble.png");
        this.twinkle1Image = UiRenderer.loadCachedImage("/ui/mapTwinkle1.png");
        this.twinkle2Image = UiRenderer.loadCachedImage("/ui/mapTwinkle2.png");
        this.exitButton = new Button(this.host, 1);
        this.exitButton.setPosition(this.host.getWidth() - this.exitButton.getWidth() - 1, this.host.getHeight() - this.exitButton.getHeight() - 1);
        if (this.mapNodes == null || this.mapNodes.length == 0) {
            this.host.getLoader().send(PacketFactory.newPacket(60008));
            this.host.showScene(0);
        }
    }

    // Selects the node with this id or containing a sub-map with it; falls back to the default map id.
    private void selectNodeById(int id) {
        while (true) {
            for (int index = 0; index < this.mapNodes.length; ++index) {
                if (this.mapNodes[index] != null) {
                    if (this.mapNodes[index].typeId == id) {
                        this.selectedIndex = index;
                        return;
                    }
                    // Sub-map ids also match, so asking for a sub-map's id highlights the node
                    // that contains it.
                    if (this.mapNodes[index].skills != null && this.mapNodes[index].skills.length != 0) {
                        for (int skillIndex = 0; skillIndex < this.mapNodes[index].skills.length; ++skillIndex) {
                            if (this.mapNodes[index].skills[skillIndex].skillId == id) {
                                this.selectedIndex = index;
                                return;
                            }
                        }
                    }
                }
            }
            // No node matched, so the search repeats once with the default map id. If that is
            // absent too, the first node is selected.
            if (id == 151000001) {
                this.selectedIndex = 0;
                return;
            }
            id = 151000001;
        }
    }

    /**
     * Picking the map the player is already on only shows a message with mapName. Otherwise the
     * teleport request for mapId is sent, the loading scene is shown and this screen leaves the screen
     * list.
     */
    private void enterMap(int mapId, String mapName) {
        if (mapId == this.host.getScreenManager().player.frame) {
            new MessageDialog(this.host, "\u60a8\u5df2\u7ecf\u5728" + mapName);
            return;
        }
        this.host.getLoader().send(PacketFactory.buildEnterWorld(mapId));
        this.host.showScene(0);
        this.host.getScreens().remove(this);
    }

    @Override
    public final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        // Map background at the top-left; anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.mapImage, 0, 0, 20);
        graphics.drawImage(this.statIcon, (this.host.getWidth() - this.statIcon.getWidth()) / 2, 5, 20);
        graphics.setColor(233, 133, 3);
        // The title is centred on the stat icon: with a 30 px icon and a 16 px font, y = 5 + 7 =
        // 12.
        graphics.drawString("\u5730\u56fe", (this.host.getWidth() - this.font.stringWidth("\u5730\u56fe")) / 2, 5 + (this.statIcon.getHeight() - this.font.getHeight()) / 2, 20);
        if (this.mapNodes != null) {
            graphics.setColor(16777215);
            for (int index = 0; index < this.mapNodes.length; ++index) {
                if (this.mapNodes[index] != null) {
                    // The marker image shows whether the node can be entered.
                    if (this.mapNodes[index].solid) {
                        graphics.drawImage(this.visibleImage, this.mapNodes[index].width, this.mapNodes[index].height, 20);
                    } else {
                        graphics.drawImage(this.unvisibleImage, this.mapNodes[index].width, this.mapNodes[index].height, 20);
                    }
                    // The name is centred under the marker and 2 px below it, using visibleImage's
                    // width for both marker images.
                    graphics.drawString(this.mapNodes[index].name, this.mapNodes[index].width + (this.visibleImage.getWidth() - this.font.stringWidth(this.mapNodes[index].name)) / 2, this.mapNodes[index].height + this.visibleImage.getHeight() + 2, 20);
                    if (this.selectedIndex == index) {
                        // With frameCounter % 8, twinkle1 shows for 4 paints at the node position,
                        // then twinkle2 for 4 paints at 2 px up and left: an 8-paint cycle.
                        if (this.frameCounter % 8 < 4) {
                            graphics.drawImage(this.twinkle1Image, this.mapNodes[index].width, this.mapNodes[index].height, 20);
                            continue;
                        }
                        graphics.drawImage(this.twinkle2Image, this.mapNodes[index].width - 2, this.mapNodes[index].height - 2, 20);
                    }
                }
            }
        }
        this.exitButton.paint(graphics);
        if (this.popupMenu != null) {
            this.popupMenu.paint(graphics);
        }
        super.paint(graphics);
        // Counted after each paint, so the blink speed follows the paint rate.
        ++this.frameCounter;
    }

    @Override
    public final boolean handleMessage(NmgReader reader) {
        // The message id comes from getType(). Only 60008 is handled; any other id returns
        // false as not handled.
        switch (reader.getType()) {
            case 60008: {
                final MapScreen screen = this;
                final byte[] payload = reader.getBytes(16003);
                screen.host.getMediaManager();
                UnitTemplate[] parsedNodes;
                // A missing payload gives null nodes, which the code below turns into an error
                // message and closes the screen.
                if (payload == null) {
                    parsedNodes = null;
                } else {
                    parsedNodes = null;
                    // Any failed hasBytes check breaks out of this block with parsedNodes still
                    // null, so a short payload rejects the whole list. Layout: an int count, then
                    // per node an int id, an int name length and the name bytes, one flag byte,
                    // four shorts, five ints (the last one the sub-map count), and per sub-map an
                    // int id, an int name length, the name and one flag byte.
                    parse:
                    {
                    int cursor = 0;
                    if (!hasBytes(payload, cursor, 4)) break parse;
                    int nodeCount = ByteCodec.bytesToInt(payload, 0);
                    cursor += 4;
                    // Requires at least one byte per node before allocating, so a negative count
                    // or one larger than the payload fails early.
                    if (!hasBytes(payload, cursor, nodeCount)) break parse;
                    UnitTemplate[] nodes = new UnitTemplate[nodeCount];
                    for (int index = 0; index < nodeCount; ++index) {
                        nodes[index] = new UnitTemplate();
                        if (!hasBytes(payload, cursor, 8)) break parse;
                        nodes[index].typeId = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        int nameLength = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        if (!hasBytes(payload, cursor, nameLength)) break parse;
                        nodes[index].name = ByteCodec.readString(payload, cursor, nameLength);
                        cursor += nameLength;
                        // 29 covers the fixed fields after the name: 1 flag byte + 4 shorts (8) +
                        // 4 ints (16) + the sub-map count (4). A node with a 6-byte name and no
                        // sub-maps therefore takes 8 + 6 + 29 = 43 bytes.
                        if (!hasBytes(payload, cursor, 29)) break parse;
                        nodes[index].solid = payload[cursor] == 1;
                        ++cursor;
                        nodes[index].width = (short)ByteCodec.bytesToShort(payload, cursor);
                        cursor += 2;
                        nodes[index].height = (short)ByteCodec.bytesToShort(payload, cursor);
                        cursor += 2;
                        nodes[index].offsetX = (short)ByteCodec.bytesToShort(payload, cursor);
                        cursor += 2;
                        nodes[index].offsetY = (short)ByteCodec.bytesToShort(payload, cursor);
                        cursor += 2;
                        // Touch rectangle anchored at offsetX and offsetY. Its size comes from
                        // baseRadius and sightRadius, which the payload does not fill.
                        nodes[index].bounds = new Rect(nodes[index].offsetX, nodes[index].offsetY, nodes[index].baseRadius, nodes[index].sightRadius);
                        nodes[index].attack = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        nodes[index].defense = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        nodes[index].level = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        nodes[index].cost = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        int skillCount = ByteCodec.bytesToInt(payload, cursor);
                        cursor += 4;
                        if (skillCount != 0) {
                            // The same one-byte-per-entry lower bound, applied before allocating
                            // the sub-map array.
                            if (!hasBytes(payload, cursor, skillCount)) break parse;
                            nodes[index].skills = new UnitSkill[skillCount];
                            for (int skillIndex = 0; skillIndex < skillCount; ++skillIndex) {
                                nodes[index].skills[skillIndex] = new UnitSkill();
                                if (!hasBytes(payload, cursor, 8)) break parse;
                                nodes[index].skills[skillIndex].skillId = ByteCodec.bytesToInt(payload, cursor);
                                cursor += 4;
                                int skillNameLength = ByteCodec.bytesToInt(payload, cursor);
                                cursor += 4;
                                if (!hasBytes(payload, cursor, skillNameLength)) break parse;
                                nodes[index].skills[skillIndex].skillName = ByteCodec.readString(payload, cursor, skillNameLength);
                                cursor += skillNameLength;
                                if (!hasBytes(payload, cursor, 1)) break parse;
                                nodes[index].skills[skillIndex].passive = payload[cursor] == 1;
                                ++cursor;
                            }
                        }
                    }
                    parsedNodes = nodes;
                    }
                }
                screen.mapNodes = parsedNodes;
                if (screen.mapNodes == null) {
                    new MessageDialog(screen.host, "\u5730\u56fe\u6682\u65f6\u65e0\u6cd5\u6253\u5f00,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    screen.host.getScreens().remove(screen);
                } else {
                    // Highlights the player's current map, or the default map or first node if it
                    // is not found.
                    screen.selectNodeById(screen.host.getScreenManager().player.frame);
                }
                // Runs on both branches, closing the scene that init opened when it sent the
                // request.
                screen.host.hideScene();
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean handleInput() {
        // With no popup open, a touch is tested against the exit button and then each node's
        // bounds in order. The first node hit is selected by its typeId and entered at once.
        if (this.host.isKeyDown(14)) {
            int keyX = this.host.getInput().x;
            int keyY = this.host.getInput().y;
            final MapScreen screen = this;
            if (screen.popupMenu == null) {
                if (screen.exitButton.contains(keyX, keyY)) {
                    screen.goBack();
                    screen.host.releaseKey(14);
                    return true;
                }
                if (screen.mapNodes != null) {
                    for (int index = 0; index < screen.mapNodes.length; ++index) {
                        if (!screen.mapNodes[index].bounds.contains(keyX, keyY)) continue;
                        screen.selectNodeById(screen.mapNodes[index].typeId);
                        screen.enterSelected();
                        screen.host.clearKeys();
                        screen.host.releaseKey(14);
                        return true;
                    }
                }
            }
            // With a popup open, a touch that misses it closes it. A hit runs the chosen entry.
            if (screen.popupMenu == null || !screen.popupMenu.handleTouch(keyX, keyY)) {
                screen.popupMenu = null;
                screen.host.clearKeys();
            } else {
                screen.enterSelected();
                screen.host.clearKeys();
            }
            screen.host.releaseKey(14);
            return true;
        }
        // Keys 16 and 15 move the popup selection when it is open. Otherwise they jump to the node
        // id in defense or attack, and 0 means no move. An id found nowhere sends the selection to
        // the default map, or to the first node.
        if (this.host.isKeyDown(16)) {
            if (this.popupMenu != null) {
                this.popupMenu.selectNext();
            } else {
                if (this.mapNodes[this.selectedIndex].defense != 0) {
                    this.selectNodeById(this.mapNodes[this.selectedIndex].defense);
                }
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(15)) {
            if (this.popupMenu != null) {
                this.popupMenu.selectPrevious();
            } else {
                if (this.mapNodes[this.selectedIndex].attack != 0) {
                    this.selectNodeById(this.mapNodes[this.selectedIndex].attack);
                }
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(17)) {
            if (this.popupMenu == null) {
                if (this.mapNodes[this.selectedIndex].level != 0) {
                    this.selectNodeById(this.mapNodes[this.selectedIndex].level);
                }
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(18)) {
            if (this.popupMenu == null) {
                if (this.mapNodes[this.selectedIndex].cost != 0) {
                    this.selectNodeById(this.mapNodes[this.selectedIndex].cost);
                }
            }
            this.host.clearKeys();
        } else if (this.host.isKeyDown(19) || this.host.isKeyDown(12)) {
            this.enterSelected();
            this.host.clearKeys();
        } else if (this.host.isKeyDown(13)) {
            this.goBack();
            this.host.clearKeys();
        }
        // Lets the popup's own key handling pick an entry. The method returns false on every key
        // path, and true only after a touch.
        if (this.popupMenu != null && this.popupMenu.handleInput(this.host)) {
            this.enterSelected();
        }
        return false;
    }

    private void enterSelected() {
        if (this.popupMenu != null) {
            // The last popup entry is the "back" item.
            if (this.popupMenu.getSelectedIndex() == this.mapNodes[this.selectedIndex].skills.length) {
                this.popupMenu = null;
                return;
            }
            // Only sub-maps flagged passive can be entered; the others show a message with their
            // name.
            if (this.mapNodes[this.selectedIndex].skills[this.popupMenu.getSelectedIndex()].passive) {
                this.enterMap(this.mapNodes[this.selectedIndex].skills[this.popupMenu.getSelectedIndex()].skillId, this.mapNodes[this.selectedIndex].skills[this.popupMenu.getSelectedIndex()].skillName);
            } else {
                new MessageDialog(this.host, "\u60a8\u65e0\u6cd5\u8fdb\u5165\u5730\u56fe:" + this.mapNodes[this.selectedIndex].skills[this.popupMenu.getSelectedIndex()].skillName);
            }
        } else if (this.mapNodes[this.selectedIndex].skills != null && this.mapNodes[this.selectedIndex].skills.length != 0) {
            // One extra row holds the back entry. Sub-map rows are labelled from "1." and the
            // widest label sets the menu width plus 30. The back label is not measured.
            String[] items = new String[this.mapNodes[this.selectedIndex].skills.length + 1];
            int widestIndex = 0;
            int widestWidth = 0;
            for (int index = 0; index < this.mapNodes[this.selectedIndex].skills.length; ++index) {
                items[index] = index + 1 + "." + this.mapNodes[this.selectedIndex].skills[index].skillName;
                if (this.font.stringWidth(items[index]) <= widestWidth) continue;
                widestIndex = index;
                widestWidth = this.font.stringWidth(items[index]);
            }
            items[items.length - 1] = "0.\u8fd4\u56de";
            this.popupMenu = new ListMenu(items, this.font);
            this.popupMenu.setWidth(this.font.stringWidth(items[widestIndex]) + 30);
            this.popupMenu.setRowHeight(this.font.getHeight() + 4);
            // Centred menu: with 3 sub-maps there are 4 rows of font height + 4 (20 px with a 16
            // px font), 80 px in all, so on a 320 px host y = 120.
            this.popupMenu.setPosition((this.host.getWidth() - (this.font.stringWidth(items[widestIndex]) + 30)) / 2, (this.host.getHeight() - (this.font.getHeight() + 4) * items.length) / 2);
        } else if (this.mapNodes[this.selectedIndex].solid) {
            // A node without sub-maps is entered directly when solid, otherwise a message names
            // it.
            this.enterMap(this.mapNodes[this.selectedIndex].typeId, this.mapNodes[this.selectedIndex].name);
        } else {
            new MessageDialog(this.host, "\u60a8\u65e0\u6cd5\u8fdb\u5165\u5730\u56fe:" + this.mapNodes[this.selectedIndex].name);
        }
    }

    /**
     * True when count bytes are available from cursor. It compares count with length - cursor, so
     * no sum can overflow. With length 10 and cursor 6, count 4 passes and count 5 fails; a
     * negative count from a bad length field fails.
     */
    private static boolean hasBytes(byte[] payload, int cursor, int count) {
        return count >= 0 && cursor >= 0 && cursor <= payload.length && count <= payload.length - cursor;
    }

    /**
     * The back key and the exit button close an open popup first, and only leave the screen when
     * no popup is open.
     */
    private void goBack() {
        if (this.popupMenu != null) {
            this.popupMenu = null;
            return;
        }
        this.host.getScreens().remove(this);
    }
}
