/*
 * Builds and drives a full-screen quest dialog whose layout, painting and input all branch on
 * panelType, using questData for text, travel targets and rewards and npcNames/npcInfo for the NPC
 * list. The constructor only sizes the screen, setData must supply NPC arrays for type 3, and init
 * composes the text and creates the buttons and text panel that paint and handleInput later use.
 * Input arrives as key codes from host; type 0 stacks overlays (the delete menu or travel menu in
 * the shared popupMenu, then a confirmation dialog), and each handler serves only the topmost one.
 * Confirmed actions send packets through host's loader and then call closePanel, which unwinds one
 * overlay per call before removing the screen.
 */
package game.quest;

import app.Rect;
import app.battle.unit.ItemDef;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;
import core.ui.Host;
import core.ui.GameScreen;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Button;
import game.ui.ConfirmItem;
import game.ui.ListMenu;
import game.ui.ScrollList;
import game.ui.TextPanel;
import game.ui.Tooltip;
import game.ui.UiRenderer;
import app.codec.ByteCodec;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen quest panel whose layout and input depend on panelType. Type 0 shows quest text with
 * a travel link and a delete menu, type 1 shows text and sends packet 25007, type 2 shows rewards
 * with selectable item icons, and type 3 lists NPCs from setData. init must run before paint
 * or handleInput, because buttons and textList are created there.
 */
public final class QuestPanel extends GameScreen
{
    /**
     * Set from host in the constructor; type 2 derives lineHeight from it.
     */
    private Font font = null;
    
    /**
     * Only values 0 to 3 get buttons in layoutButtons; any other value leaves buttons null and
     * init then fails.
     */
    private int panelType;
    /**
     * Slot 0 holds the type-specific action button and slot 1 holds the close button;
     * layoutButtons fills both with a Button id that depends on panelType.
     */
    private Button[] buttons = new Button[2];
    /**
     * Index into buttons that toggleButton moves between; layoutButtons starts it at 1.
     */
    private int selectedButton;
    /**
     * Stays empty when questData is null; createList reads it, so it must be composed before any
     * createList call.
     */
    private String text = "";
    /**
     * Replaced by a new TextPanel on every createList call, so earlier highlight state is
     * discarded.
     */
    private TextPanel textList;
    /**
     * Created only for type 3; update checks it for null because other types never set it.
     */
    private ScrollList scrollPane;
    private ItemDef questData;
    private String[] npcNames;
    private String[][] npcInfo;
    /**
     * Row of npcInfo in use; submitQuest reads column 3 and showNpcInfo reads columns 0 to 2.
     */
    private int npcIndex;
    /**
     * Bottom and side inset for the buttons; text heights subtract the button height plus twice
     * this value.
     */
    private int margin = 5;
    private int scrollOffset;
    /**
     * Kept after a "no" answer and reused by the next delete prompt; whether it is shown depends
     * on deleteDialogShown, not on whether it is null.
     */
    private ConfirmItem deleteDialog = null;
    /**
     * Visible whenever non-null; every handler sets it back to null after its answer.
     */
    private ConfirmItem transDialog = null;
    /**
     * Opened by transfer for a target on another map; visible whenever non-null.
     */
    private ConfirmItem confirmDialog = null;
    private boolean deleteDialogShown;
    /**
     * Shared by the delete menu and the travel menu; deleteMenuOpen or transMenuOpen tells which
     * one it currently holds.
     */
    private ListMenu popupMenu = null;
    private boolean deleteMenuOpen;
    private boolean transMenuOpen;
    /**
     * True while focus is on the quest path link inside the type 0 text, not on the buttons.
     */
    private boolean linkHighlighted = false;
    /**
     * In type 2, the upper half of the screen holding the text; rightRect sits 2 pixels below it.
     */
    private Rect leftRect = null;
    private Rect rightRect = null;
    /**
     * Font height plus 2, used as the row step of the reward lines in type 2.
     */
    private int lineHeight = 0;
    private int padX = 10;
    private int padY = 5;
    private int iconGap = 10;
    private Image iconFrame = null;
    /**
     * One rectangle per entry of questData.offsets; it stays null when offsets is null or empty.
     */
    private Rect[] iconRects = null;
    /**
     * Selected reward slot; it indexes offsets, names and frameIndexes together.
     */
    private int iconIndex = 0;
    /**
     * In type 2, true while arrow keys move between reward icons, false while the action button
     * has focus.
     */
    private boolean iconsFocused = true;
    private Tooltip iconTip = null;
    private Image iconImage = null;

    /**
     * Only stores the type and data and fills the host area; no widgets exist until init runs.
     */
    public QuestPanel(Host host, int type, ItemDef data)
    {
        super(host);
        panelType = type;
        questData = data;
        setBounds(0, 0, host.getWidth(), host.getHeight());
        font = host.getFont();
    }

    /**
     * After this, text and buttons are null, so the panel must not be painted again.
     */
    public final void release()
    {
        super.release();
        text = null;
        textList = null;
        scrollPane = null;
        buttons[0] = null;
        buttons[1] = null;
    }

    /**
     * Creates the buttons and text area for panelType. Example for type 2 with bounds.height 320:
     * textHeight is 159, so leftRect covers y 0 to 158 and rightRect starts at y 161 with height
     * 159.
     */
    private void layoutButtons()
    {
        selectedButton = 1;
        switch (panelType)
        {
        case 0:
            buttons[0] = new Button(host, 6);
            buttons[1] = new Button(host, 1);
            // Example: height 320, button height 30 and margin 5 leave 320 - 30 - 10 = 280 pixels
            // of text above the buttons.
            createList(bounds.x, bounds.y, bounds.width, bounds.height - buttons[0].getHeight() - (margin << 1), false);
            break;
        case 1:
            buttons[0] = new Button(host, 2);
            buttons[1] = new Button(host, 1);
            createList(bounds.x, bounds.y, bounds.width, bounds.height - buttons[0].getHeight() - (margin << 1), false);
            break;
        case 2:
            buttons[0] = new Button(host, 8);
            buttons[1] = new Button(host, 1);
            int textHeight = (bounds.height / 2) - 1;
            leftRect = new Rect(bounds.x, bounds.y, bounds.width, textHeight);
            rightRect = new Rect(bounds.x, leftRect.y + leftRect.height + 2, bounds.width, bounds.height / 2 - 1);
            lineHeight = font.getHeight() + 2;
            createList(leftRect.x, leftRect.y, leftRect.width, leftRect.height, false);
            iconFrame = UiRenderer.loadCachedImage("/ui/pack06.png");
            // Icons and their rectangles are built only when there are reward offsets.
            if (questData.offsets != null && questData.offsets.length != 0)
            {
                // The loaded images are stored back into the shared questData object.
                questData.images = new Image[questData.offsets.length];
                iconRects = new Rect[questData.offsets.length];
                for (int i = 0; i < questData.offsets.length; i++)
                {
                    questData.images[i] = UiRenderer.loadImage(new StringBuffer().append("/icon/").append(questData.offsets[i]).append(".png").toString());
                    // Falls back to a fixed icon when the item icon cannot be loaded.
                    if (questData.images[i] == null)
                        questData.images[i] = UiRenderer.loadImage("/icon/170200066.png");
                    // Icons sit in one row below the three text rows painted at rightRect.y +
                    // padY. Example: with a 40-pixel frame, x is 20 for slot 0 and 70 for slot 1.
                    iconRects[i] = new Rect((padX << 1) + i * (iconGap + iconFrame.getWidth()), rightRect.y + padY + lineHeight * 3, iconFrame.getWidth(), iconFrame.getHeight());
                }
                // Opens the tooltip for the initially selected slot as soon as the icons exist.
                showRewardIcon();
            }
            scrollOffset = 0;
            break;
        case 3:
            buttons[0] = new Button(host, 4);
            buttons[1] = new Button(host, 1);
            // The NPC list takes the top half of the screen; showNpcInfo puts the details below
            // it.
            scrollPane = new ScrollList(host, bounds.x, bounds.y, bounds.width, bounds.height >> 1);
            scrollPane.setBorderVisible(false);
            // npcNames must be set through setData before init, or the list has no items.
            scrollPane.setItems(npcNames);
            // Uses the list's initial selection so showNpcInfo in init reads a valid row.
            npcIndex = scrollPane.getSelectedIndex();
        }
    }
    
    // Tooltip with the large icon of the selected reward item
    private void showRewardIcon()
    {
    	// Builds the "_a" variant path from the selected offset; a new Tooltip replaces the
    	// previous one on each call.
    	iconImage = UiRenderer.loadImage(new StringBuffer().append("/icon/").append(questData.offsets[iconIndex]).append("_a.png").toString());
        iconTip = new Tooltip(host, iconRects[iconIndex], questData.names[iconIndex], 16777215, iconImage);
        iconTip.setMaxShows(60);
    }
    
    /**
     * Rebuilds textList from the current text at the given area. The path is highlighted only when
     * it actually occurs in text, and linkHighlighted is set only in that case.
     */
    private void createList(int x, int y, int width, int height, boolean drawBorder)
    {
        textList = new TextPanel(host, text, x, y, width, height);
        textList.setDimmed(false);
        textList.getText().setTextColor(GameConfig.backgroundColor);
        // Type 0 and type 1 text ends with the path, so the check succeeds there; type 3 NPC text
        // normally lacks it.
        if (questData != null && questData.path != null && questData.path.length() != 0 && text.indexOf(questData.path) != -1)
        {
            textList.setHighlight(questData.path);
            // The first colour value marks the link as focused; handlers switch to the second
            // value when focus moves to the buttons.
            textList.colorRange(ByteCodec.encode(1, 26, 251), questData.path);
            linkHighlighted = true;
            textList.setHighlightFilled(true);
        }
    }

    /**
     * Must be called before init for type 3, which reads both arrays immediately.
     */
    public final void setData(String[] names, String[][] info)
    {
        npcNames = names;
        npcInfo = info;
    }
    
    public final void init()
    {
        // With null questData the text stays empty and no link is highlighted.
        if (questData != null)
        {
        	StringBuffer buff = new StringBuffer();
        	buff.append(questData.title);
        	buff.append('\n');
        	buff.append(questData.text);
        	// The path goes last, so the travel link always appears at the end of the text.
        	if (questData != null && questData.path != null && questData.path.length() != 0) {
        		buff.append('\n');
        		buff.append(questData.path);
        	}
        	
            text = buff.toString();
        }
        // Runs after text is composed because createList reads text.
        layoutButtons();
        // Button 0 sits bottom-left and button 1 bottom-right. Example: width 240, margin 5 and a
        // 60-pixel button put button 1 at x 175.
        buttons[0].setPosition(bounds.x + margin, bounds.height - margin - buttons[0].getHeight());
        buttons[1].setPosition(bounds.width - margin - buttons[1].getWidth(), bounds.height - margin - buttons[1].getHeight());
        // Type 3 replaces the quest text with details of the selected NPC.
        if (panelType == 3)
        {
            showNpcInfo();
        }
    }
    
    /**
     * Formats columns 0, 1 and 2 of the selected npcInfo row and rebuilds textList just below the
     * list, shortened by the button height and two margins.
     */
    private void showNpcInfo()
    {
    	StringBuffer buff = new StringBuffer();
    	buff.append("接受NPC : ");
    	buff.append(npcInfo[npcIndex][0]);
    	buff.append('\n');
    	buff.append("完成NPC : ");
    	buff.append(npcInfo[npcIndex][1]);
    	buff.append(' ');
    	buff.append('(');
    	buff.append(npcInfo[npcIndex][2]);
    	buff.append(')');
        text = buff.toString();
        createList(bounds.x, scrollPane.getY() + scrollPane.getHeight(), scrollPane.getWidth(), scrollPane.getHeight() - buttons[0].getHeight() - (margin << 1), false);
    }

    /**
     * Consumes no network messages.
     */
    public final boolean handleMessage(NmgReader msg)
    {
        return false;
    }
    
    /**
     * Draws the tiled background first and each frame after its content so the border overlays it.
     * The type 0 overlays follow in stacking order, and both buttons are drawn last, above
     * everything else.
     */
    public final void paint(Graphics g)
    {
        UiRenderer.drawTiledBack(g, bounds.x, bounds.y, bounds.width, bounds.height);
        switch (panelType)
        {
        case 0:
            textList.paint(g);
            UiRenderer.drawFrame(g, bounds.x, bounds.y, bounds.width, bounds.height);
            if (deleteMenuOpen || transMenuOpen)
                popupMenu.paint(g);
            if (deleteDialogShown)
                deleteDialog.paint(g);
            if (transDialog != null)
                transDialog.paint(g);
            if (confirmDialog != null) confirmDialog.paint(g);
            break;
        case 1:
            textList.paint(g);
            UiRenderer.drawFrame(g, bounds.x, bounds.y, bounds.width, bounds.height);
            break;
        case 2:
            textList.paint(g);
            UiRenderer.drawFrame(g, bounds.x, bounds.y, bounds.width, bounds.height);
            //绘制分割线
            g.setColor(140, 132, 113);
            // Divider lines at the bottom of the text area and the top of the reward area, each
            // inset 3 pixels from the sides.
            g.drawLine(leftRect.x + 3, leftRect.y + leftRect.height, leftRect.x + leftRect.width - 3, leftRect.y + leftRect.height);
            g.drawLine(rightRect.x + 3, rightRect.y, rightRect.x + rightRect.width - 3, rightRect.y);
            //绘制奖励信息
            g.setColor(16777215);
            // The two labelled lines show questData.ownerId and questData.slot, one lineHeight
            // apart.
            g.drawString(new StringBuffer().append("奖励经验:").append(questData.ownerId).toString(), padX, rightRect.y + padY, Graphics.TOP | Graphics.LEFT);
            g.drawString(new StringBuffer().append("奖励金钱:").append(questData.slot).toString(), padX, rightRect.y + padY + lineHeight, Graphics.TOP | Graphics.LEFT);
            // Item rows are drawn only when a reward choice is enabled.
            if (questData.enabled)
            {
                g.drawString("奖励物品:(选择一个)", padX, rightRect.y + padY + (lineHeight << 1), Graphics.TOP | Graphics.LEFT);
                // Iterates over frameIndexes but indexes iconRects and images, so these arrays are
                // expected to have the same length as offsets.
                for (int i = 0; i < questData.frameIndexes.length; i++)
                {
                    // Black fill, then the frame, then the icon inset by 1 pixel inside it.
                    g.setColor(0);
                    g.fillRect(iconRects[i].x, iconRects[i].y, iconRects[i].width, iconRects[i].height);
                    g.drawImage(iconFrame, iconRects[i].x, iconRects[i].y, Graphics.TOP | Graphics.LEFT);
                    if (questData.images[i] != null)
                        g.drawImage(questData.images[i], iconRects[i].x + 1, iconRects[i].y + 1, Graphics.TOP | Graphics.LEFT);
                    if (iconIndex == i)
                    {
                        // Red outline drawn 1 pixel outside the selected icon's rectangle.
                        g.setColor(255, 0, 0);
                        g.drawRect(iconRects[i].x - 1, iconRects[i].y - 1, iconRects[i].width + 2, iconRects[i].height + 2);
                    }
                }
            }
            if (iconTip != null)
                iconTip.paint(g);
            break;
        case 3:
            scrollPane.paint(g);
            UiRenderer.drawFrame(g, bounds.x, scrollPane.getY(), bounds.width, scrollPane.getHeight());
            textList.paint(g);
            UiRenderer.drawFrame(g, bounds.x, textList.getY(), bounds.width, textList.getHeight());
            break;
        }
        buttons[0].paint(g);
        buttons[1].paint(g);
    }
    
    /**
     * With two buttons, the index alternates 1 to 0 to 1; the old button is released before the
     * new one is pressed.
     */
    private void toggleButton()
    {
        buttons[selectedButton].setPressed(false);
        selectedButton = (selectedButton + 1) % 2;
        buttons[selectedButton].setPressed(true);
    }

    /**
     * Checks key codes in a fixed order and handles only the first one found down. Every handled
     * branch returns true after clearing or releasing keys; false means no known key was down.
     */
    public final boolean handleInput()
    {
        // Key 14 carries a pointer position, read from host.getInput.
        if (host.isKeyDown(14))
        {
            int px = host.getInput().x;
            int py = host.getInput().y;
            switch (panelType)
            {
            case 0:
                // Overlays are checked from the top down, so a tap reaches only the topmost open
                // layer.
                if (deleteDialogShown)
                {
                    // Tapping outside the dialog or answering no hides it but keeps the object for
                    // reuse.
                    if (deleteDialog.handleClick(px, py))
                    {
                        if (deleteDialog.isYesSelected())
                            deleteQuest();
                        else
                            deleteDialogShown = false;
                    }
                    else
                    {
                        deleteDialogShown = false;
                    }
                    host.clearKeys();
                    break;
                }
                if (transDialog != null)
                {
                    // transDialog is cleared after transfer, which may open confirmDialog or
                    // remove the screen.
                    if (transDialog.handleClick(px, py) && transDialog.isYesSelected())
                        transfer();
                    transDialog = null;
                    host.clearKeys();
                    break;
                }
                if (confirmDialog != null)
                {
                    if (confirmDialog.handleClick(px, py) && confirmDialog.isYesSelected())
                        transferDirect();
                    confirmDialog = null;
                    host.clearKeys();
                    break;
                }
                if (deleteMenuOpen)
                {
                    // Row 0 opens the delete prompt; row 1 goes to closePanel, which, with
                    // deleteMenuOpen set, only closes the menu.
                    if (popupMenu.handleTouch(px, py))
                    {
                        switch (popupMenu.getSelectedIndex())
                        {
                        case 0:
                            deleteDialogShown = true;
                            if (deleteDialog == null)
                            {
                                deleteDialog = new ConfirmItem(host, "确认删除任务?", host.getWidth(), "del");
                                // Subtraction binds tighter than the shift, so this centres the
                                // dialog. Example: (240 - 200) >> 1 = 20.
                                deleteDialog.setPosition(host.getWidth() - deleteDialog.getWidth() >> 1, host.getHeight() - deleteDialog.getHeight() >> 1);
                            }
                    	    // Returns early without the general clearKeys, releasing only key 14.
                    	    host.releaseKey(14);
                    	    return true;
                        case 1:
                            closePanel();
                            break;
                        }
                    }
                    else
                    {
                        deleteMenuOpen = false;
                    }
                    host.clearKeys();
                    break;
                }
                if (transMenuOpen)
                {
                    if (popupMenu.handleTouch(px, py))
                    {
                        int selectedIndex = popupMenu.getSelectedIndex();
                        if (selectedIndex != -1)
                        {
                            // showTransMenu adds a back row after the parts, so the index equal to
                            // parts.length means back.
                            if (selectedIndex == questData.parts.length)
                            {
                                popupMenu = null;
                                transMenuOpen = false;
                                // Leaves the switch with popupMenu null; the releaseKey after the
                                // switch still runs.
                                break;
                            }
                            // popupMenu keeps the travel menu, so transfer can read the chosen
                            // index after the dialog is answered.
                            transDialog = new ConfirmItem(host, new StringBuffer().append("确认自动寻路到").append(questData.parts[selectedIndex].name).append("?").toString(), host.getWidth(), "trans");
                            transDialog.setPosition(host.getWidth() - transDialog.getWidth() >> 1, host.getHeight() - transDialog.getHeight() >> 1);
                        }
                    }
                    else
                    {
                        transMenuOpen = false;
                        host.clearKeys();
                    }
                    break;
                }
                // A tap on the text can both re-focus the link (opening the travel menu) and turn
                // to the next page.
                if (textList.contains(px, py))
                {
                    if (textList.getBounds() != null && textList.getBounds().contains(px, py))
                    {
                        textList.setHighlight(questData.path);
                        textList.colorRange(ByteCodec.encode(1, 26, 251), questData.path);
                        linkHighlighted = true;
                        textList.setHighlightFilled(true);
                        showTransMenu();
                    }
                    if (textList.hasMore())
                    {
                        textList.advance();
                    }
                }
                else if (buttons[0].contains(px, py))
                {
                    // Moving focus to the buttons recolours the link with the second colour value.
                    if (linkHighlighted)
                    {
                        linkHighlighted = false;
                        textList.setHighlightFilled(false);
                        if (questData != null && questData.path != null && questData.path.length() != 0 && text.indexOf(questData.path) != -1)
                        {
                            textList.setHighlight(questData.path);
                            textList.colorRange(ByteCodec.encode(2, 253, 197), questData.path);
                        }
                    }
                    showDeleteMenu();
                }
                else if (buttons[1].contains(px, py))
                {
                    closePanel();
                }
                break;
            case 1:
                if (textList.contains(px, py))
                {
                    if (textList.hasMore())
                        textList.advance();
                }
                else if (buttons[0].contains(px, py))
                {
                    applyReward();
                }
                else if (buttons[1].contains(px, py))
                {
                    closePanel();
                }
                break;
            case 2:
                if (textList.contains(px, py))
                {
                    if (textList.hasMore())
                        textList.advance();
                    break;
                }
                if (buttons[0].contains(px, py))
                {
                    confirmAction();
                    break;
                }
                if (buttons[1].contains(px, py))
                {
                    closePanel();
                    break;
                }
                // Tapping an icon selects it, takes focus from both buttons and reopens the
                // tooltip for it.
                if (questData.enabled)
                {
                    for (int i = 0; i < iconRects.length; i++)
                    {
                        if (iconRects[i].contains(px, py))
                        {
                            iconIndex = i;
                            iconsFocused = true;
                            buttons[0].setPressed(false);
                            buttons[1].setPressed(false);
                            showRewardIcon();
                        }
                    }
                }
                break;
            case 3:
                // Compares the list's current selection with npcIndex: when they are equal the
                // quest is submitted for that NPC, otherwise the details switch to the new row.
                if (scrollPane.contains(px, py))
                {
                    if (scrollPane.getSelectedIndex() == npcIndex)
                    {
                        npcIndex = scrollPane.getSelectedIndex();
                        submitQuest();
                    }
                    else
                    {
                        npcIndex = scrollPane.getSelectedIndex();
                        showNpcInfo();
                    }
                }
                else if (scrollPane.clickUp(px, py))
                {
                    npcIndex = scrollPane.getSelectedIndex();
                    showNpcInfo();
                }
                else if (scrollPane.clickDown(px, py))
                {
                    npcIndex = scrollPane.getSelectedIndex();
                    showNpcInfo();
                }
                else if (buttons[0].contains(px, py))
                {
                    submitQuest();
                }
                else if (buttons[1].contains(px, py))
                {
                    closePanel();
                }
                break;
            }
        	// Every pointer tap that reaches this point releases key 14 after handling.
        	host.releaseKey(14);
            return true;
        }
        // Key 19 acts on the focused button: close when button 1 is pressed, confirm otherwise.
        if (host.isKeyDown(19))
        {
            if (buttons[1] != null && buttons[1].isPressed())
                closeOrBack();
            else
                onConfirm();
            host.clearKeys();
            return true;
        }
        // Key 15 is the upward move: it is blocked while a type 0 dialog is open, moves up in an
        // open menu, or returns focus from the buttons to the link.
        if (host.isKeyDown(15))
        {
            switch (panelType)
            {
            case 0:
                if (transDialog != null || deleteDialogShown || confirmDialog != null)
                {
                	host.clearKeys();
                    return true;
                }
                if (deleteMenuOpen || transMenuOpen)
                {
                    popupMenu.selectPrevious();
                    host.clearKeys();
                    return true;
                }
                if (buttons[0].isPressed() || buttons[1].isPressed())
                {
                    buttons[0].setPressed(false);
                    buttons[1].setPressed(false);
                    // Focus goes back to the link only when the path appears in the text.
                    if (questData != null && questData.path != null && questData.path.length() != 0 && text.indexOf(questData.path) != -1)
                    {
                        textList.setHighlight(questData.path);
                        textList.colorRange(ByteCodec.encode(1, 26, 251), questData.path);
                        linkHighlighted = true;
                        textList.setHighlightFilled(true);
                    }
                }
                break;
            case 1:
                toggleButton();
                break;
            case 2:
                // In type 2, focus moves back from the action button to the icons and their
                // tooltip.
                if (questData.enabled && !iconsFocused)
                {
                    buttons[0].setPressed(false);
                    buttons[1].setPressed(false);
                    iconsFocused = true;
                    showRewardIcon();
                }
                break;
            case 3:
                // Moves the NPC selection up and refreshes the details for the new row.
                npcIndex = scrollPane.selectPrevious();
                showNpcInfo();
                break;
            }
            host.clearKeys();
            return true;
        }
        // Key 16 mirrors key 15 downward: focus moves from the link to button 0, or in type 2 from
        // the icons to the action button.
        if (host.isKeyDown(16))
        {
            switch (panelType)
            {
            case 0:
                if (transDialog != null || deleteDialogShown || confirmDialog != null)
                {
                	host.clearKeys();
                    return true;
                }
                if (deleteMenuOpen || transMenuOpen)
                {
                    popupMenu.selectNext();
                    host.clearKeys();
                    return true;
                }
                if (linkHighlighted)
                {
                    buttons[0].setPressed(true);
                    selectedButton = 0;
                    linkHighlighted = false;
                    textList.setHighlightFilled(false);
                    if (questData != null && questData.path != null && questData.path.length() != 0 && text.indexOf(questData.path) != -1)
                    {
                        textList.setHighlight(questData.path);
                        textList.colorRange(ByteCodec.encode(2, 253, 197), questData.path);
                    }
                }
                break;
            case 1:
                toggleButton();
                break;
            case 2:
                if (questData.enabled && iconsFocused)
                {
                    buttons[0].setPressed(true);
                    buttons[1].setPressed(false);
                    iconsFocused = false;
                    // Leaving the icons drops the tooltip; moving back up recreates it.
                    iconTip = null;
                }
                break;
            case 3:
                npcIndex = scrollPane.selectNext();
                showNpcInfo();
                break;
            }
            host.clearKeys();
            return true;
        }
        // Key 17 marks yes on an open dialog; with nothing open or focused it toggles the buttons.
        // Types 1 and 3 only clear keys.
        if (host.isKeyDown(17))
        {
            switch (panelType)
            {
            case 0:
                if (deleteDialogShown)
                {
                    deleteDialog.setYesSelected(true);
                }
                else if (transDialog != null)
                {
                    transDialog.setYesSelected(true);
                }
                else if (confirmDialog != null)
                {
                    confirmDialog.setYesSelected(true);
                }
                else if ((deleteMenuOpen || transMenuOpen || linkHighlighted) == false)
                {
                    toggleButton();
                }
                break;
            case 2:
                if (iconsFocused && questData.enabled)
                {
                    // Stops at the first slot; there is no wrap-around.
                    if (iconIndex > 0)
                    {
                        iconIndex--;
                        showRewardIcon();
                    }
                }
                else
                {
                    buttons[0].setPressed(true);
                    buttons[1].setPressed(false);
                }
                break;
            case 3:
                break;
            }
            host.clearKeys();
            return true;
        }
        // Key 18 marks no on an open dialog; otherwise it mirrors key 17.
        if (host.isKeyDown(18))
        {
            switch (panelType)
            {
            case 0:
                if (deleteDialogShown)
                {
                    deleteDialog.setYesSelected(false);
                }
                else if (transDialog != null)
                {
                    transDialog.setYesSelected(false);
                }
                else if (confirmDialog != null)
                {
                    confirmDialog.setYesSelected(false);
                }
                else if ((deleteMenuOpen || transMenuOpen || linkHighlighted) == false)
                {
                    toggleButton();
                }
                break;
            case 2:
                if (iconsFocused && questData.enabled)
                {
                    // Stops at the last slot, frameIndexes.length - 1.
                    if (iconIndex < questData.frameIndexes.length - 1)
                    {
                        iconIndex++;
                        showRewardIcon();
                    }
                }
                else
                {
                    buttons[0].setPressed(false);
                    buttons[1].setPressed(true);
                }
                break;
            case 3:
                break;
            }
            host.clearKeys();
            return true;
        }
        // Key 13 goes back and key 12 confirms, for every panel type.
        if (host.isKeyDown(13))
        {
            closeOrBack();
            host.clearKeys();
            return true;
        }
        if (host.isKeyDown(12))
        {
            confirmAction();
            host.clearKeys();
            return true;
        }
        return false;
    }

    /**
     * Unwinds one layer per call: an open dialog or menu is dismissed and the call returns. Only
     * with no overlay open, or after a confirmed deletion, is the panel released and removed from
     * host's screens.
     */
    private void closePanel()
    {
        if (deleteDialogShown)
        {
            // the panel only closes once the deletion was confirmed
            deleteDialogShown = false;
            boolean confirmed = false;
            if (deleteDialog.isYesSelected())
                confirmed = true;
            deleteDialog = null;
            // A prompt answered no only hides; a yes answer, as set when deleteQuest runs, falls
            // through to the full close.
            if (confirmed == false)
                return;
        }
        else if (transDialog != null)
        {
            transDialog = null;
            return;
        }
        else if (confirmDialog != null)
        {
            confirmDialog = null;
            return;
        }
        else if (deleteMenuOpen)
        {
            deleteMenuOpen = false;
            popupMenu = null;
            return;
        }
        else if (transMenuOpen)
        {
            transMenuOpen = false;
            popupMenu = null;
            return;
        }
        release();
        host.getScreens().remove(this);
    }
    
    /**
     * Parses column 3 of the selected row as the NPC id; Integer.parseInt throws
     * NumberFormatException when it is not a decimal integer. Sends packet 25006 with the id in
     * field 3600, then closes and shows scene 0.
     */
    private void submitQuest()
    {
        SocketClient loader = host.getLoader();
        String npcKey = npcInfo[npcIndex][3];
        int npcId = Integer.parseInt(npcKey);
        NmgWriter packet = PacketFactory.newPacket(25006);
        packet.putInt(3600, npcId);
        loader.send(packet);
        closePanel();
        host.showScene(0);
    }

    /**
     * While more text pages remain, a confirm only turns the page. Hand-in sends -1 as the choice
     * when no item selection is enabled, otherwise the frameIndexes entry of the selected icon.
     */
    private void acceptReward()
    {
        if (textList.hasMore())
        {
            textList.advance();
            return;
        }
        if (!questData.enabled)
        {
            host.getLoader().send(PacketFactory.buildHandInQuest(questData.id, questData.timeEnd, -1));
            closePanel();
            return;
        }
        host.getLoader().send(PacketFactory.buildHandInQuest(questData.id, questData.timeEnd, questData.frameIndexes[iconIndex]));
        closePanel();
    }

    /**
     * Turns pages first, like acceptReward, then sends packet 25007 with the quest id in field
     * 3600 and the start time in field 3020.
     */
    private void applyReward()
    {
        if (textList.hasMore())
        {
            textList.advance();
            return;
        }
        SocketClient loader = host.getLoader();
        int taskId = questData.id;
        Long startTime = questData.timeStart;
        NmgWriter packet = PacketFactory.newPacket(25007);
        packet.putInt(3600, taskId);
        packet.putLong(3020, startTime);
        loader.send(packet);
        closePanel();
    }

    /**
     * Called while the delete prompt is shown with yes selected, so the closePanel here closes the
     * whole panel.
     */
    private void deleteQuest()
    {
        SocketClient loader = host.getLoader();
        int questId = questData.id;
        NmgWriter packet = PacketFactory.newPacket(25012);
        packet.putInt(3600, questId);
        loader.send(packet);
        closePanel();
    }

    /**
     * Shared confirm action. Type 0 serves, in order, the delete prompt, the travel prompt, the
     * teleport prompt, the link, text paging, the delete menu, and finally opening the delete
     * menu; the other types run their single action.
     */
    private void onConfirm()
    {
        switch (panelType)
        {
        case 0:
            if (deleteDialogShown)
            {
                if (deleteDialog.isYesSelected())
                    deleteQuest();
                else
                    deleteDialogShown = false;
                host.clearKeys();
                return;
            }
            if (transDialog != null)
            {
                if (transDialog.isYesSelected())
                    transfer();
                host.clearKeys();
                transDialog = null;
                return;
            }
            if (confirmDialog != null)
            {
                if (confirmDialog.isYesSelected())
                    transferDirect();
                confirmDialog = null;
                host.clearKeys();
                return;
            }
            if (linkHighlighted)
            {
                if (transMenuOpen)
                {
                    int selectedIndex = popupMenu.getSelectedIndex();
                    if (selectedIndex != -1)
                    {
                        if (selectedIndex == questData.parts.length)
                        {
                            popupMenu = null;
                            transMenuOpen = false;
                        }
                        else
                        {
                            transDialog = new ConfirmItem(host, new StringBuffer().append("确认自动寻路到").append(questData.parts[selectedIndex].name).append("?").toString(), host.getWidth(), "trans");
                            transDialog.setPosition(host.getWidth() - transDialog.getWidth() >> 1, host.getHeight() - transDialog.getHeight() >> 1);
                        }
                    }
                }
                else
                {
                    showTransMenu();
                }
                host.clearKeys();
                return;
            }
            if (textList.hasMore())
            {
                textList.advance();
                // Returns without clearKeys; the key-19 and key-12 callers clear keys afterwards.
                return;
            }
            if (deleteMenuOpen)
            {
                // Any other selection, including -1, leaves the menu open.
                switch (popupMenu.getSelectedIndex())
                {
                case 0:
                    deleteDialogShown = true;
                    if (deleteDialog == null)
                    {
                        deleteDialog = new ConfirmItem(host, "确认删除任务?", host.getWidth(), "del");
                        deleteDialog.setPosition(host.getWidth() - deleteDialog.getWidth() >> 1, host.getHeight() - deleteDialog.getHeight() >> 1);
                    }
                    return;
                case 1:
                    deleteMenuOpen = false;
                    popupMenu = null;
                    return;
                }
                return;
            }
            showDeleteMenu();
            return;
        case 1:
            applyReward();
            return;
        case 2:
            acceptReward();
            return;
        case 3:
            submitQuest();
        }
    }

    /**
     * Reads the target from popupMenu's selection, so the travel menu must still be held in
     * popupMenu. A target on another map asks for confirmation first; on the same map the player
     * walks there with returnMode 2.
     */
    private void transfer()
    {
        // A target whose frame differs from the player's frame needs the teleport confirmation,
        // and popupMenu stays set for transferDirect.
        if (questData.parts[popupMenu.getSelectedIndex()].frame != host.getScreenManager().player.frame)
        {
            confirmDialog = new ConfirmItem(host, "本次传送需要消耗一张传送卷,是否继续?", host.getWidth(), "trans");
            confirmDialog.setPosition(host.getWidth() - confirmDialog.getWidth() >> 1, host.getHeight() - confirmDialog.getHeight() >> 1);
            return;
        }
        host.getScreenManager().player.returnX = questData.parts[popupMenu.getSelectedIndex()].x;
        host.getScreenManager().player.returnY = questData.parts[popupMenu.getSelectedIndex()].y;
        host.getScreenManager().player.returnMode = 2;
        // The screen is removed without release, after the return point has been sent.
        host.getScreenManager().player.sendReturnPoint();
        host.getScreens().remove(this);
    }
    
    /**
     * Sets the target, sends the teleport request for the destination map, and switches to returnMode 1.
     */
    private void transferDirect()
    {
        host.getScreenManager().player.returnX = questData.parts[popupMenu.getSelectedIndex()].x;
        host.getScreenManager().player.returnY = questData.parts[popupMenu.getSelectedIndex()].y;
        // Requests entry into the target's frame with buildEnterWorld, then shows scene 0.
        host.getLoader().send(PacketFactory.buildEnterWorld(questData.parts[popupMenu.getSelectedIndex()].frame));
        host.getScreenManager().player.returnMode = 1;
        host.getScreens().remove(this);
        host.showScene(0);
    }

    /**
     * Two-row menu with row 1 selected by default; width is the first row's text width plus 30,
     * centred on the host. Example: 20-pixel rows on a 320-pixel screen put the menu at y 140.
     */
    private void showDeleteMenu()
    {
        deleteMenuOpen = true;
        String[] menuItems = { "1.删除", "0.返回" };
        Font f = host.getFont();
        popupMenu = new ListMenu(menuItems, f);
        popupMenu.selectIndex(1);
        popupMenu.setWidth(f.stringWidth(menuItems[0]) + 30);
        popupMenu.setRowHeight(f.getHeight() + 4);
        popupMenu.setPosition((host.getWidth() - (f.stringWidth(menuItems[0]) + 30)) / 2, (host.getHeight() - (f.getHeight() + 4) * menuItems.length) / 2);
    }

    /**
     * One row per travel target plus a final back row; width is the widest name plus 30. Example:
     * 3 targets with 20-pixel rows give a height of 80 and y = (320 - 80) / 2 = 120.
     */
    private void showTransMenu()
    {
        transMenuOpen = true;
        String[] menuItems = new String[questData.parts.length + 1];
        int maxWidth = 0;
        Font f = host.getFont();
        for (int i = 0; i < menuItems.length - 1; i++)
        {
            menuItems[i] = questData.parts[i].name;
            if (f.stringWidth(menuItems[i]) > maxWidth)
                maxWidth = f.stringWidth(menuItems[i]);
        }
        menuItems[menuItems.length - 1] = "返回";
        popupMenu = new ListMenu(menuItems, f);
        popupMenu.setWidth(maxWidth + 30);
        popupMenu.setRowHeight(f.getHeight() + 4);
        popupMenu.setPosition((host.getWidth() - (maxWidth + 30)) / 2, (host.getHeight() - (f.getHeight() + 4) * menuItems.length) / 2);
    }
    
    /**
     * Entry point for key 12 and the type 2 action button.
     */
    private void confirmAction()
    {
        onConfirm();
    }
    
    /**
     * Unlike closePanel alone, this also cancels the delete prompt before closing a layer.
     */
    private void closeOrBack()
    {
        switch (panelType)
        {
        case 0:
            // Back on the delete prompt cancels it, even with yes highlighted.
            if (deleteDialogShown)
                deleteDialog.setYesSelected(false);
            closePanel();
            return;
        case 1:
        case 2:
        case 3:
            closePanel();
        }
    }
    
    /**
     * Updates the NPC list only when it exists (type 3) before the base update.
     */
    public final boolean update() {
        if (scrollPane != null) {
            scrollPane.update();
        }
        return super.update();
    }
    
}
