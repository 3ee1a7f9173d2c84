/*
 * A two-sided trade screen: the left half lists what the player offers and the right half lists
 * what the other side offers. Money and item picks enter the offer through addTransaction, which
 * merges rows and calls sendSave to redraw the left list and send the whole offer as id/count
 * pairs. handleMessage replaces the right-hand list from incoming packets, and a 30008 message
 * opens a text panel that ends the trade. Touch and key input go first to the input box, then the
 * open menu, then the message panel, and only then to the buttons and the list. init must run
 * before any other method, because it creates the canvas, the lists and the vectors.
 */
package game.craft;

import core.ui.GameScreen;
import core.ui.Host;
import app.battle.unit.Item;
import app.battle.unit.Unit;
import app.packet.decode.PacketHandler;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.codec.ByteCodec;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.InputItem;
import game.ui.ListMenu;
import game.ui.MessageDialog;
import game.ui.ScrollList;
import game.ui.WrappedText;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TradeScreen extends GameScreen {
    private Font font = null;
    private Canvas canvas;
    private Button menuButton, exitButton;

    // list
    private ScrollList ownedList;
    /**
     * Own offer rows, kept aligned with ownedList. A money row (id -100) is always inserted at
     * index 0, so a list index can be used directly as a vector index.
     */
    private Vector ownedItems;

    private ListMenu actionMenu;
    private ListMenu openMenu;
    private InputItem inputBox;

    // state
    private Unit owner;
    private String caption;

    private ScrollList pendingList;
    private WrappedText messagePanel;

    /**
     * The other side's offer. It is rebuilt from scratch by each 30006 or 30007 packet.
     */
    private Vector pendingItems;
    /**
     * Each Item passed to addTransaction, kept unmerged with its own count, bag and slot.
     * removeSelectedItem uses them to hand items back to the player.
     */
    private Vector transactions = null;
    /**
     * These flags choose drawPanel over drawTiledPanel for each half in paint. sendSave and a
     * 30006 packet clear both flags, so any change to either offer resets the highlight.
     */
    private boolean leftActive = false;
    private boolean rightActive = false;
    /**
     * Set while a PlayerPanel picker is on the screen stack, so that a 30008 message can pop it.
     */
    private PlayerPanel itemPicker = null;

    public TradeScreen(Host host) {
        super(host);
        font = host.getFont();
    }

    /**
     * All layout comes from the canvas size. With a 240-pixel-wide canvas, each list is 110 wide:
     * ownedList starts at x=5 and pendingList at x=125.
     */
    public final void init() {
        canvas = host.getThis();
        menuButton = new Button(host, 6);
        exitButton = new Button(host, 1);
        // position
        menuButton.setPosition(4,
                canvas.getHeight() - menuButton.getHeight() - UiRenderer.getPadding() - 1);
        exitButton.setPosition(canvas.getWidth() - exitButton.getWidth() - UiRenderer.getPadding() - 1,
                canvas.getHeight() - menuButton.getHeight() - UiRenderer.getPadding() - 1);
        // item list
        ownedList = new ScrollList(host, 5, 35, canvas.getWidth() / 2
                - 10, canvas.getHeight() - menuButton.getHeight() - 45);
        ownedList.setBorderVisible(false);
        ownedItems = new Vector();
        pendingItems = new Vector();
        transactions = new Vector();
        // The menu has five rows. activateMenu acts on indexes 0 to 3, and the last row only
        // closes the menu.
        actionMenu = new ListMenu(new String[] {
                "1.\u6dfb\u52a0\u91d1\u94b1", "2.\u6dfb\u52a0\u7269\u54c1",
                "3.\u6dfb\u52a0\u88c5\u5907", "4.\u5b8c\u6210\u4ea4\u6613", "0.\u8fd4\u56de"
        }, font);
        actionMenu.setPosition((canvas.getWidth() - actionMenu.getWidth()) / 2,
                (canvas.getHeight() - actionMenu.getHeight()) / 2);
    }

    public final void setOwner(Unit cr) {
        owner = cr;
    }

    public final void setCaption(String text) {
        caption = text;
    }

    /**
     * Returns 0 until init has created the owned list.
     */
    public final int itemCount() {
        return ownedItems == null ? 0 : ownedItems.size();
    }

    /**
     * The name is null-checked before any row is built. The pending list is created lazily in the
     * right half, because it may receive data before refreshPendingList runs.
     */
    private void addPendingItem(String name, int count, int id) {
        if (name == null) {
            return;
        }
        if (pendingList == null) {
            pendingList = new ScrollList(host, canvas.getWidth() / 2 + 5,
                    35, canvas.getWidth() / 2 - 10, canvas.getHeight()
                            - menuButton.getHeight() - 45);
            pendingList.setBorderVisible(false);
        }
        Item item = new Item();
        item.name = name;
        item.id = id;
        item.extra2 = count;
        pendingItems.addElement(item);
    }

    /**
     * Money rows are drawn first as the amount plus "G". Other rows show the count in parentheses
     * only when it exceeds 1, so 12 arrows show as "Arrow(12)" and a single sword shows as
     * "Sword".
     */
    private void refreshPendingList() {
        String[] names = null;
        if (pendingList == null) {
            pendingList = new ScrollList(host, canvas.getWidth() / 2 + 5,
                    35, canvas.getWidth() / 2 - 10, canvas.getHeight()
                            - menuButton.getHeight() - 45);
            pendingList.setBorderVisible(false);
        }
        pendingList.setItems(null);
        Vector v = new Vector();
        for (int i = 0; i < pendingItems.size(); i++) {
            Item item = (Item) pendingItems.elementAt(i);
            if (item.id == -100) {
                v.insertElementAt(new StringBuffer().append(item.extra2).append("G").toString(), 0);
            } else {
                String name;
                if (item.extra2 > 1) {
                    name = new StringBuffer().append(item.name).append("(").append(item.extra2).append(")").toString();
                } else {
                    name = item.name;
                }
                v.addElement(name);
            }
        }
        names = new String[v.size()];
        v.copyInto(names);
        pendingList.setItems(names);
    }

    /**
     * Money and entries with stackMax 1 look for an owned row with the same name. A matched item
     * row is replaced by a new Item whose count is the sum, so an owned 2 plus an added 3 gives 5.
     * A matched money row is overwritten with the new amount, so an owned 50G plus an added 30
     * shows 30G. An unmatched money row goes to index 0 and any other unmatched row goes to the
     * end. Every call records the transaction and resends the offer.
     */
    public final void addTransaction(Item data) {
        int i;
        boolean unmatched = true;
        transactions.addElement(data);
        // money (id -100) and stackable items merge into an entry with the same name
        if (data.stackMax == 1 || data.id == -100) {
            for (i = 0; i < ownedItems.size(); i++) {
                Item item = (Item) ownedItems.elementAt(i);
                if (!data.name.equals(item.name))
                    continue;
                if (data.id != -100) {
                    // The merged row is a new entry, so the transactions keep their own counts.
                    Item merged = new Item();
                    merged.id = item.id;
                    merged.name = item.name;
                    merged.stackMax = item.stackMax;
                    merged.extra2 = item.extra2 + data.extra2;
                    ownedItems.setElementAt(merged, i);
                    unmatched = false;
                    break;
                }
                ((Item) ownedItems.elementAt(i)).extra2 = data.extra2;
                unmatched = false;
                break;
            }


        }
        if (unmatched) {
            if (data.id == -100) {
                ownedItems.insertElementAt(data, 0);
            } else {
                ownedItems.addElement(data);
            }
        }
        sendSave();
    }

    /**
     * The left list is rebuilt with money first, matching the index-0 rule of ownedItems. Every
     * owned row, money included, is encoded as parallel id/count arrays into field 5000 of packet
     * 30006. An empty offer is still sent, as encodePairs(null, null).
     */
    private void sendSave() {
        ownedList.setItems(null);
        Item money = null;
        Vector v = new Vector();
        for (int i = 0; i < ownedItems.size(); i++) {
            Item item = (Item) ownedItems.elementAt(i);
            if (item.id == -100) {
                money = item;
                continue;
            }
            String name;
            if (item.extra2 > 1) {
                name = new StringBuffer().append(item.name).append("(").append(item.extra2).append(")").toString();
            } else {
                name = item.name;
            }
            v.addElement(name);
        }
        if (money != null) {
            v.insertElementAt(new StringBuffer().append(money.extra2).append("G").toString(), 0);
        }
        String s[] = new String[v.size()];
        v.copyInto(s);
        ownedList.setItems(s);
        byte data1[] = null;
        if (ownedItems != null && ownedItems.size() != 0) {
            int[] ids = new int[ownedItems.size()];
            int[] counts = new int[ownedItems.size()];
            for (int i = 0; i < ownedItems.size(); i++) {
                Item currItem = (Item) ownedItems.elementAt(i);
                ids[i] = currItem.id;
                counts[i] = currItem.extra2;
            }
            data1 = host.getMediaManager().encodePairs(ids, counts);
        } else {
            data1 = host.getMediaManager().encodePairs(null, null);
        }
        leftActive = false;
        rightActive = false;
        SocketClient socketclient = host.getLoader();
        NmgWriter packet = PacketFactory.newPacket(30006);
        packet.putBytes(5000, data1);
        socketclient.send(packet);
    }

    /**
     * Each half is drawn as a plain panel when its active flag is set and as a tiled panel
     * otherwise. The captions are centred in their halves at y=15: on a 240-wide canvas, a
     * 40-pixel caption starts at x=40 on the left and at x=160 on the right. Overlays are painted
     * last, so the menu, the input box and the message panel sit on top.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        UiRenderer.drawBackPanel(g, 0, 0, w, h);
        if (leftActive) {
            UiRenderer.drawPanel(g, UiRenderer.getPadding(), UiRenderer.getPadding(),
                    w / 2 - 6, h - 6);
        } else {
            UiRenderer.drawTiledPanel(g, UiRenderer.getPadding(), UiRenderer.getPadding(),
                    w / 2 - 6, h - 6);
        }
        if (rightActive) {
            UiRenderer.drawPanel(g, host.getWidth() / 2 + UiRenderer.getPadding(), UiRenderer.getPadding(),
                    w / 2 - 6, h - 6);
        } else {
            UiRenderer.drawTiledPanel(g, host.getWidth() / 2 + UiRenderer.getPadding(), UiRenderer.getPadding(),
                    w / 2 - 6, h - 6);
        }
        g.setColor(0xffffff); // white
        // owner must be set through setOwner before the first paint, because its caption is read
        // here.
        g.drawString(owner.caption, (w / 2 - font.stringWidth(owner.caption)) / 2, 15, 0);
        g.drawString(caption, w / 2 + (w / 2 - font.stringWidth(caption)) / 2, 15, 0);
        if (ownedList != null) {
            ownedList.paint(g);
        }
        if (pendingList != null) {
            pendingList.paint(g);
        }
        menuButton.paint(g);
        exitButton.paint(g);
        if (openMenu != null) {
            openMenu.paint(g);
        }
        if (inputBox != null) {
            inputBox.paint(g);
        }
        if (messagePanel != null) {
            UiRenderer.drawBackPanel(g, 0, host.getHeight() / 4, host.getWidth(), host.getHeight() / 2);
            messagePanel.paint(g);
        }
    }

    /**
     * Unknown packet types and any exception thrown while reading fall through to return false.
     */
    public final boolean handleMessage(NmgReader pr) {
        int cmd = pr.getType();
        try {
            switch (cmd) {
            // The other side's offer arrives in field 5001 and replaces pendingItems completely. A
            // null parse result just empties the list.
            case 30006:
                byte data[] = pr.getBytes(5001);
                Item itemsArr[] = host.getMediaManager().parseSimpleItems(data);
                if (itemsArr == null) {
                    pendingItems.removeAllElements();
                } else {
                    pendingItems.removeAllElements();
                    for (int i = 0; i < itemsArr.length; i++) {
                        addPendingItem(itemsArr[i].name, itemsArr[i].extra2, itemsArr[i].id);
                    }
                }
                refreshPendingList();
                leftActive = false;
                rightActive = false;
                return true;

            // This handles the same list replacement as 30006, but it marks the right panel active
            // instead of clearing both flags.
            case 30007: {
                byte data2[] = pr.getBytes(5001);
                Item itemsArr2[] = host.getMediaManager().parseSimpleItems(data2);
                if (itemsArr2 == null) {
                    pendingItems.removeAllElements();
                } else {
                    pendingItems.removeAllElements();
                    for (int i = 0; i < itemsArr2.length; i++) {
                        addPendingItem(itemsArr2[i].name, itemsArr2[i].extra2, itemsArr2[i].id);
                    }
                }
                refreshPendingList();
                rightActive = true;
                return true;
            }
            // Field 1 is read and discarded, and field 2 becomes the message text. Once
            // messagePanel exists, handleInput sends every touch or accepted key toward
            // leaveTrade, and any open item picker is popped first.
            case 30008: {
                pr.getInt(1);
                String message = pr.getString(2);
                messagePanel = new WrappedText(message, host.getWidth(),
                        host.getHeight() / 2, font);
                messagePanel.setPosition(0, host.getHeight() / 4);
                if (itemPicker != null && host.getScreens().contains(itemPicker)) {
                    host.getScreens().remove(itemPicker);
                    itemPicker = null;
                }
                return true;
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Nothing runs per frame. This screen removes itself through leaveTrade or the exit
     * button.
     */
    public final boolean update() {
        return false;
    }

    /**
     * Removing the money row changes only the offer. Removing an item returns every recorded
     * transaction with the same id to the player's inventory, stacking onto an entry found by its
     * place (bag, slot), and then drops those transactions.
     */
    private void removeSelectedItem() {
        // fullRemove is computed before the row is removed, so that removing the last row can move
        // the selection onto the new last row.
        int index = ownedList.getSelectedIndex();
        boolean fullRemove = index == ownedList.getItemCount() - 1;
        if (ownedItems != null) {
            if (((Item) ownedItems.elementAt(index)).id != -100) {
                boolean unmatched = true;
                Item data = (Item) ownedItems.elementAt(index);
                for (int i = 0; i < transactions.size(); i++) {
                    Item item = (Item) transactions.elementAt(i);
                    if (item.id != data.id) {
                        continue;
                    }
                    unmatched = false;
                    // A transaction is stacked onto whatever the player holds at its bag and slot.
                    // For example, transactions of 2 and 3 with id 7 each add their own count back
                    // to the entry at their place.
                    if (host.getScreenManager().player.findItem(item.bag, item.slot) != null) {
                        host.getScreenManager().player.findItem(item.bag, item.slot).extra2 += item.extra2;
                    } else {
                        host.getScreenManager().player.items.addElement(item);
                    }
                }

                // When no transaction carries this id, the owned row itself is handed back.
                // Otherwise the matching transactions are filtered out by rebuilding the vector
                // from the rest.
                if (unmatched) {
                    host.getScreenManager().player.items.addElement(data);
                } else {
                    if (transactions != null && transactions.size() != 0) {
                        Vector vector = new Vector();
                        for (int j = 0; j < transactions.size(); j++) {
                            Item item1 = (Item) transactions.elementAt(j);
                            if (item1.id != data.id) {
                                vector.addElement(item1);
                            }
                        }

                        transactions.removeAllElements();
                        if (vector.size() != 0) {
                            for (int k = 0; k < vector.size(); k++) {
                                transactions.addElement(vector.elementAt(k));
                            }

                        }
                    }
                }
            }
            ownedItems.removeElementAt(index);
            sendSave();
        }
        if (fullRemove && ownedList != null && ownedList.getItemCount() != 0) {
            ownedList.setSelectedIndex(ownedList.getItemCount() - 1);
        }
    }

    /**
     * This path sends only the player's return command; it does not send the 30010 packet that
     * sendExitRequest sends. It also removes the screen itself.
     */
    private void leaveTrade() {
        messagePanel = null;
        host.getLoader().send(
                PacketFactory.newPacket(host.getScreenManager().player.returnCommand));
        host.getScreens().remove(this);
        host.showScene(0);
    }

    /**
     * A result of 1 applies the input and a result of 2 cancels it. Any other value leaves the box
     * open. Text that fails the numeric check also keeps the box open, so the player can retry.
     */
    private void handleInputResult(int v) {
        if (v == 1) {
            if ("money".equals(inputBox.getTitle())) {
                String s = inputBox.getText().trim();
                if (!ByteCodec.isNumeric(s.trim())) {
                    new MessageDialog(host, "\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6570\u91cf\u3002");
                    host.clearKeys();
                    return;
                }
                if (s.length() > 0) {
                    int n = Integer.parseInt(s.trim());
                    // Zero or negative amounts add nothing. Larger amounts are capped at
                    // player.lookupValue(2047): with a cap of 300, typing 500 adds a 300 money
                    // row.
                    if (n > 0) {
                        if (n > host.getScreenManager().player.lookupValue(2047)) {
                            n = host.getScreenManager().player.lookupValue(2047);
                        }
                        Item m = new Item();
                        m.id = -100;
                        m.extra2 = n;
                        m.name = "\u91d1\u94b1"; // gold
                        addTransaction(m);
                    }
                }
            }
            inputBox = null;
        } else if (v == 2) {
            inputBox = null;
        }
    }

    private void activateMenu() {
        int option = openMenu.getSelectedIndex();
        if (openMenu == actionMenu) {
            if (option == 0) {
                // The "money" argument is the tag that handleInputResult compares with getTitle to
                // route the typed text into a money transaction.
                inputBox = new InputItem(host,
                    new StringBuffer().append("\u8bf7\u8f93\u5165\u91d1\u94b1(\u6700\u5927\u503c")
                        .append(owner.lookupValue(2047))
                        .append(")\uff1a")
                        .toString(),
                    canvas.getWidth(),
                    "money");
                inputBox.setPosition((canvas.getWidth() - inputBox.getWidth()) / 2, (canvas.getHeight() - inputBox.getHeight()) / 2);
                inputBox.setMaxChars(10);
            } else if (option == 1) {
                // Options 1 and 2 open the same PlayerPanel with modes 2 and 3 and register this
                // screen as its trade listener. The panel stays in itemPicker so that a 30008
                // message can remove it.
                itemPicker = new PlayerPanel(host, 2); 
                itemPicker.setTradeListener(this); 
                host.getScreens().push(itemPicker); 
            } else if (option == 2) {
                itemPicker = new PlayerPanel(host, 3); 
                itemPicker.setTradeListener(this); 
                host.getScreens().push(itemPicker); 
            } else if (option == 3) {
                // Both offers are sent together in packet 30007: own pairs in field 5000 and the
                // other side's pairs in field 5001. Empty sides are sent as encodePairs(null,
                // null). After sending, the left panel is drawn as active.
                byte[] ownData = null;
                byte[] otherData = null;
                if (ownedItems != null && ownedItems.size() != 0) {
                    int[] ownIds = new int[ownedItems.size()];
                    int[] ownCounts = new int[ownedItems.size()];
                    for (int i = 0; i < ownedItems.size(); i++) {
                        Item ownedItem = (Item)ownedItems.elementAt(i);
                        ownIds[i] = ownedItem.id;
                        ownCounts[i] = ownedItem.extra2;
                    }
                    ownData = host.getMediaManager().encodePairs(ownIds, ownCounts);
                } else {
                    ownData = host.getMediaManager().encodePairs(null, null);
                }
                if (pendingItems != null && pendingItems.size() != 0) {
                    int[] otherIds = new int[pendingItems.size()];
                    int[] otherCounts = new int[pendingItems.size()];
                    for (int i = 0; i < pendingItems.size(); i++) {
                        Item pendingItem = (Item)pendingItems.elementAt(i);
                        otherIds[i] = pendingItem.id;
                        otherCounts[i] = pendingItem.extra2;
                    }
                    otherData = host.getMediaManager().encodePairs(otherIds, otherCounts);
                } else {
                    otherData = host.getMediaManager().encodePairs(null, null);
                }
                SocketClient socketclient = host.getLoader();
                NmgWriter packet = PacketFactory.newPacket(30007);
                packet.putBytes(5000, ownData);
                packet.putBytes(5001, otherData);
                socketclient.send(packet);
                leftActive = true;
            }
        }
        openMenu = null;
    }

    /**
     * Key 14 carries a touch position from host.getInput(). The touch goes to the first layer
     * present, in this order: input box, open menu, message panel, buttons, list. A touch outside
     * an open menu closes it. Tapping a list row removes that row, and other list taps scroll the
     * list.
     */
    public final boolean handleInput() {
        if (host.isKeyDown(14)) {
            int x = host.getInput().x;
            int y = host.getInput().y;
            if (inputBox != null) {
                int r = inputBox.handleTouch(x, y, host.getDisplay(), host.getThis());
                handleInputResult(r);
            } else if (openMenu != null) {
                if (openMenu.handleTouch(x, y)) {
                    activateMenu();
                } else {
                    openMenu = null;
                }
            } else if (messagePanel != null) {
                if (menuButton.contains(x, y)
                        || exitButton.contains(x, y)) {
                    leaveTrade();
                } else if (messagePanel.canScrollDown()) {
                    messagePanel.scrollDown();
                } else {
                    leaveTrade();
                }
            } else if (menuButton.contains(x, y)) {
                openMenu = actionMenu;
            } else if (exitButton.contains(x, y)) {
                sendExitRequest();
                host.getScreens().remove(this);
            } else if (ownedList.getItemCount() > 0) {
                if (ownedList.selectAt(x, y)) {
                    removeSelectedItem();
                } else if (!ownedList.clickUp(x, y)) {
                    ownedList.clickDown(x, y);
                }
            }
            host.releaseKey(14);
            return true;
        }
        
        // While the menu is open, it takes every key, and keys are cleared whether or not one
        // matched.
        if (openMenu != null) {
            if (host.isKeyDown(15)) {
                openMenu.selectPrevious();
            } else if (host.isKeyDown(16)) {
                openMenu.selectNext();
            } else if (host.isKeyDown(19)) {
                activateMenu();
            } else if (host.isKeyDown(13)) {
                openMenu = null;
                host.clearKeys();
            } else if (openMenu.handleInput(host)) {
                activateMenu();
            }
            host.clearKeys();
            return true;
        }
        if (messagePanel != null) {
            if (host.isKeyDown(13) || host.isKeyDown(12)) {
                leaveTrade();
                host.clearKeys();
                return true;
            }
            if (host.isKeyDown(19)) {
                if (messagePanel.canScrollDown()) {
                    messagePanel.scrollDown();
                } else {
                    leaveTrade();
                }
            }
            host.clearKeys();
            return true;
        }
        // Key 12 opens the action menu and key 13 leaves through sendExitRequest. The list keys
        // apply only when the own offer has rows.
        if (host.isKeyDown(12)) {
            openMenu = actionMenu;
            host.clearKeys();
            return true;
        }
        if (host.isKeyDown(13)) {
            sendExitRequest();
            host.getScreens().remove(this);
            host.clearKeys();
            return true;
        }
        if (ownedList.getItemCount() > 0) {
            if (host.isKeyDown(15)) {
                ownedList.selectPrevious();
                host.clearKeys();
                return true;
            }
            if (host.isKeyDown(16)) {
                ownedList.selectNext();
                host.clearKeys();
                return true;
            }
            if (host.isKeyDown(19)) {
                removeSelectedItem();
                host.clearKeys();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the input box uses raw key presses here. The key is first mapped to a game action
     * through the canvas, and with no box open the key is ignored.
     */
    public final void handleKey(int keyCode) {
        int action = canvas.getGameAction(keyCode);
        if (inputBox != null) {
            handleInputResult(inputBox.handleKey(action, host.getDisplay(), host.getThis()));
            host.clearKeys();
            return;
        }
    }

    /**
     * Packet 30010 is sent before the return command. The callers remove this screen from the
     * stack themselves.
     */
    private void sendExitRequest() {
        NmgWriter packet = PacketFactory.newPacket(30010);
        host.getLoader().send(packet);
        host.getLoader().send(
                PacketFactory.newPacket(host.getScreenManager().player.returnCommand));

        host.showScene(0);
    }
}
