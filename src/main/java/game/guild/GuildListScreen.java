/*
 * Shows the GuildListing vector passed in as a paged two-column table of guild name and
 * members/capacity, and lets the player ask to join the selected guild. confirmDialog is the
 * shared state: while it is set, taps and left/right keys go to it and up/down are swallowed.
 * joinGuild works in two passes. Without a dialog it opens one for the selected guild. With one it
 * either dismisses it or sends a 32012 join request carrying the guild's id. A null or empty list
 * shows a message and removes the screen during init, leaving memberList null so paint and input
 * skip the table.
 */
package game.guild;

import app.Rect;
import app.battle.unit.GuildListing;
import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;

import core.ui.GameScreen;
import core.ui.Host;

import game.packet.PacketFactory;

import game.ui.ConfirmItem;
import game.ui.MessageDialog;
import game.ui.PagedTableView;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GuildListScreen extends GameScreen {
  private Font font = null;
  private Vector guildList = null;
  private PagedTableView memberList = null;
  private Rect listArea = null;
  private int paddingX = 8;
  private int paddingY = 13;
  /**
   * Set in init to the font height plus 5, this reserves a header row above the table.
   */
  private int headerHeight = 0;
  private int[] columnWidths = null;
  private ConfirmItem confirmDialog = null;

  public GuildListScreen(Host host, Vector guildList) {
    super(host, 0, 0, host.getWidth(), host.getHeight());
    super.setCloseButton(true);
    this.guildList = guildList;
  }

  public final void init() {
    font = host.getFont();
    headerHeight = font.getHeight() + 5;
    // With a 240x320 screen and a 16-pixel font, the header is 21 high and the table area starts
    // at (8, 34) and is 224 by 273, since 320 - 26 - 21 = 273.
    listArea = new Rect(paddingX, paddingY + headerHeight, host.getWidth() - 2 * paddingX, host
        .getHeight()
        - 2 * paddingY - headerHeight);
    if (guildList == null || guildList.size() == 0) {
      new MessageDialog(host, "帮会列表暂时无法获得,请稍后再试!");
      host.getScreens().remove(this);
      return;
    }
    // Fixed widths, so the second header is drawn at paddingX + 144 = 152 whatever the screen
    // width.
    columnWidths = new int[] { 144, 80 };
    Vector tableData = new Vector();
    for (int i = 0; i < guildList.size(); i++) {
      GuildListing info = (GuildListing) guildList.elementAt(i);
      String[] row = new String[2];
      row[0] = info.name;
      // The second column reads like "12/30", member count over capacity. Rows keep guildList
      // order, so a table index is also a guildList index.
      row[1] = new StringBuffer().append(info.memberCount).append("/").append(info.capacity).toString();
      tableData.addElement(row);
    }
    memberList = new PagedTableView(host, listArea);
    memberList.setData(tableData, columnWidths);
  }

  public final boolean handleMessage(NmgReader packet) {
    switch (packet.getType()) {
      case 32012: {
        @SuppressWarnings("unused")
        int status = packet.getInt(1);
        String message = packet.getString(2);
        // Hides the waiting scene that joinGuild showed and shows the server's message. Unlike the
        // create screen, this list stays open.
        host.hideScene();
        new MessageDialog(host, message);
        return true;
      }
    }
    return false;
  }

  public final void paint(Graphics g) {
    g.setFont(font);
    UiRenderer.drawPack02Frame(g, new Rect(0, 0, host.getWidth(), host.getHeight()));
    if (memberList != null) {
      // Drawn in white (0xFFFFFF). The headers and table appear only when init got a non-empty
      // list.
      g.setColor(16777215);
      g.drawString("帮会名", paddingX, paddingY + 2, Graphics.LEFT | Graphics.TOP);
      g.drawString("帮会人数", paddingX + columnWidths[0], paddingY + 2, Graphics.LEFT | Graphics.TOP);
      memberList.render(g);
    }
    // The dialog is painted after the table so it sits on top, and the base class paints last.
    if (confirmDialog != null)
      confirmDialog.paint(g);
    super.paint(g);
  }

  public final boolean handleInput() {
    if (host.isKeyDown(14)) {
      int touchX = host.getInput().x;
      int touchY = host.getInput().y;

      if (super.hitCloseButton(touchX, touchY)) {
        super.pressCloseButton();
        goBack();
      } else if (memberList != null) {
        if (confirmDialog != null) {
          // While the dialog is open, taps go only to it, and joinGuild runs when the dialog
          // reports a handled click. Without a dialog, tapping a row selects it and opens the
          // confirmation at once.
          if (confirmDialog.handleClick(touchX, touchY))
            joinGuild();
        } else if (memberList.selectAt(touchX, touchY)) {
          joinGuild();
        } else if (!memberList.hitPrevPage(touchX, touchY)) {
          if (memberList.hitNextPage(touchX, touchY)) {}
        }
      }

      host.releaseKey(14);
      return true;
    }

    if (host.isKeyDown(15)) {
      // With the dialog open, up and down are consumed and return true without changing the
      // selection.
      if (confirmDialog != null)
        return true;
      if (memberList != null)
        memberList.selectPrev();
      host.clearKeys();
      return true;
    }

    if (host.isKeyDown(16)) {
      if (confirmDialog != null)
        return true;
      if (memberList != null)
        memberList.selectNext();
      host.clearKeys();
      return true;
    }

    if (host.isKeyDown(17)) {
      // With the dialog open, left and right choose yes and no instead of turning pages.
      if (confirmDialog != null) {
        confirmDialog.setYesSelected(true);
        super.consume(17);
        return true;
      }
      if (memberList != null) {
        memberList.prevPage();
      }
      host.clearKeys();
      return true;
    }

    if (host.isKeyDown(18)) {
      if (confirmDialog != null) {
        confirmDialog.setYesSelected(false);
        super.consume(18);
        return true;
      }
      if (memberList != null)
        memberList.nextPage();
      host.clearKeys();
      return true;
    }

    // Keys 19 and 12 both run joinGuild, which opens the dialog or resolves an open one.
    if (host.isKeyDown(19) || host.isKeyDown(12)) {
      joinGuild();
      host.clearKeys();
      return true;
    }

    if (host.isKeyDown(13)) {
      // Key 13 closes an open dialog first; it leaves the screen only when no dialog is showing.
      if (confirmDialog != null) {
        confirmDialog = null;
        host.clearKeys();
        return true;
      }
      goBack();
    }

    return false;
  }

  /**
   * First pass with no dialog: build one naming the selected guild. Second pass: No dismisses it,
   * and Yes on a dialog titled "guild" sends the join request. A dialog with Yes chosen but
   * another title falls through and is replaced by a fresh one.
   */
  private void joinGuild() {
    if (confirmDialog != null) {
      if (!confirmDialog.isYesSelected()) {
        confirmDialog = null;
        host.clearKeys();
        return;
      }

      if ("guild".equals(confirmDialog.getTitle())) {
        if (memberList != null) {
          GuildListing record = null;
          int selected = memberList.getSelectedIndex();
          record = (GuildListing) guildList.elementAt(selected);

          if (record == null)
            return;
          SocketClient socketClient = host.getLoader();
          Long guildId = record.id;
          NmgWriter packet = PacketFactory.newPacket(32012);
          // The guild id goes out as a long under field 8011, and scene 0 is shown until the 32012
          // reply hides it.
          packet.putLong(8011, guildId);
          socketClient.send(packet);
          host.showScene(0);
          confirmDialog = null;
          host.clearKeys();
          return;
        }
      }
    }

    if (memberList != null) {
      GuildListing record = null;
      int selected = memberList.getSelectedIndex();
      record = (GuildListing) guildList.elementAt(selected);

      if (record == null)
        return;
      String message = new StringBuffer().append("您确定要加入").append(record.name).append("吗?")
          .toString();
      confirmDialog = new ConfirmItem(host, message, host.getWidth(), "guild");
      // Centred on screen: with a 240-pixel width and a 200-pixel dialog, x = (240 - 200) / 2 =
      // 20.
      confirmDialog.setPosition((host.getWidth() - confirmDialog.getWidth()) / 2, (host.getHeight() - confirmDialog
          .getHeight()) / 2);
    }
  }

  private void goBack() {
    host.clearKeys();
    host.getScreens().remove(this);
  }
}
