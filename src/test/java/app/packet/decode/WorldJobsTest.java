/*
 * Drives the world screen through GameDriver the way a user does: walking by key and by tap,
 * targeting and hitting a monster, soft keys, menus and the hot-key bar, recovering from
 * unreadable map data, and NPC names that arrive after a map is entered again. Waits go through
 * game.until or hold, which poll a condition while the game runs; the description given names what
 * is awaited. The other tests build their inputs by hand and call the pieces the screen uses
 * directly. These pieces are tap hit-testing in the sprite tree, the effect grid, the turned
 * offsets of frame parts, status-bar trimming, the action a bar item queues and path finding.
 */
package app.packet.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.Rect;
import app.battle.unit.ActorSprite;
import app.battle.unit.GameState;
import app.battle.unit.Item;
import app.battle.unit.PathFinder;
import app.battle.unit.PathNode;
import app.battle.unit.SpriteFrame;
import app.battle.unit.TileFrame;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import core.ui.GameDriver;
import game.GameConfig;
import game.ui.MemberMenuScreen;
import game.ui.MutualMenu;
import game.ui.ReloginDialog;
import game.ui.SelectMenu;
import game.ui.SystemMenuScreen;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The world screen (RoleHandler) as a user drives it: walking, fighting, its keys and menus; and the
 * parts it draws and walks with, called as it calls them.
 */
public class WorldJobsTest {
  @Test
  public void entersTheMapAndWalksOneTileByKeyAndByTap() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    TileMapView map = game.enterWorld("走一格").getMap();
    final Unit hero = game.canvas.getScreenManager().player;
    // The hero's frame equals the map's level, so the hero stands on the entered map.
    assertEquals(map.level, hero.frame);
    final int tile = map.tileHeight;
    // Tile indices are pixel positions divided by the tile size.
    final int row = hero.posY / tile;
    final int col = hero.posX / tile;

    game.hold(game.canvas.getKeyCode(Canvas.DOWN), "a tile down", () -> hero.posY / tile == row + 1);
    // actionState 0 is taken as standing still, and the column must be unchanged after walking
    // down.
    game.until("standing", () -> hero.actionState == 0);
    assertEquals(col, hero.posX / tile);

    // A tap walks to the tapped tile; the tile on the straight way there is blocked and is gone round.
    TileFrame wall = map.tileAt(hero.posX - tile, hero.posY);
    // alpha 1 blocks the tile, as the '#' tiles in the path test do. The finally block resets it
    // to 0 so the map is left as it was.
    wall.alpha = 1;
    try {
      final boolean[] onWall = {false};
      // Targets the centre of tile (col - 2, row + 1) in screen coordinates, which are world
      // pixels minus the camera offset. With col 5 and 24 px tiles, x = 3 * 24 + 12 = 84 minus the
      // camera x. The hero is on row + 1 after the walk, so the blocked tile lies straight
      // between.
      game.tap((col - 2) * tile + tile / 2 - map.camera.getX(), (row + 1) * tile + tile / 2 - map.camera.getY());
      game.until("the tapped tile", () -> {
        // Latched across polls, so a single frame spent on the blocked tile fails the test.
        onWall[0] |= hero.posX / tile == col - 1 && hero.posY / tile == row + 1;
        return hero.posX / tile == col - 2 && hero.posY / tile == row + 1 && hero.getCurrentAction() == null;
      });
      assertTrue(!onWall[0]);
    } finally {
      wall.alpha = 0;
    }
  }

  @Test
  public void starPicksAMonsterAndOkHitsItAgainOnceTheSkillIsReady() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    game.enterWorld("打野兔");
    final SpriteLayer layer = game.canvas.getScreenManager();
    final Unit hero = layer.player;
    final Unit rabbit = game.targetMonster();
    assertTrue(rabbit.flagged);

    final int hp = rabbit.hp;
    final boolean[] number = {false};
    game.action(Canvas.FIRE);
    game.until("a hit and its floating number", () -> {
      // A floating number can vanish before the HP drop is seen, so its appearance is latched.
      number[0] |= layer.treeStack.size() > 0;
      return rabbit.hp < hp && number[0];
    });
    final int hit = rabbit.hp;
    // The second FIRE waits for slot 0's cooldown to reach 0 and for no action to be running.
    game.until("the attack ready again", () -> hero.slots[0].cooldown == 0 && hero.getCurrentAction() == null);
    game.action(Canvas.FIRE);
    game.until("a second hit", () -> rabbit.hp < hit);

    game.press('0');
    // Key '0' clears the target.
    assertNull(hero.target);
  }

  @Test
  public void aTapOnTwoUnitsTargetsTheFirstDrawn() {
    SpriteLayer layer = new SpriteLayer(null);
    // Tap targeting is set on layer.player, so it needs a player with an id.
    layer.player = new Unit(null, 0);
    layer.player.objectId = new Long(1);
    Unit back = new Unit(null, 1), front = new Unit(null, 1);
    back.objectId = new Long(2);
    front.objectId = new Long(3);
    // Both units sit at x 10, one pixel apart in y. A 1 x 1 tap at (10, 10) must pick the one
    // clickNodes reaches first.
    back.posX = front.posX = 10;
    back.posY = 10;
    front.posY = 11;
    SpriteTree tree = new SpriteTree(layer);
    tree.insert(front);
    tree.insert(back); // left of front: drawn and walked first
    tree.clickNodes(tree.root, 10, 10, 1, 1);
    assertSame(back, layer.player.target);
  }

  @Test
  public void softKeysOpenTheMenusHashListsPlayersAndDigitsUseTheBar() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    game.enterWorld("按按键");
    final Unit hero = game.canvas.getScreenManager().player;

    game.press(GameConfig.closeKeyCode);
    assertTrue(game.top() instanceof SystemMenuScreen);
    // The same close key opens the system menu from the world and closes it again.
    game.press(GameConfig.closeKeyCode);
    game.until("the system menu closed", () -> game.top() instanceof RoleHandler);
    game.press(GameConfig.leftSoftKeyCode);
    assertTrue(game.top() instanceof MemberMenuScreen);
    game.press(GameConfig.closeKeyCode);
    game.until("the member menu closed", () -> game.top() instanceof RoleHandler);

    // '#' lists the players on the screen each time; the one picked becomes the target, and OK
    // offers the player menu.
    game.until("another player shown", () -> player(game.canvas.getScreenManager()) != null);
    // Two passes check that the list opens again while a player is already targeted. kind 0 marks
    // a player, as in the player helper.
    for (int i = 0; i < 2; i++) {
      game.typeShifted('#', '3');
      assertTrue(game.top() instanceof SelectMenu);
      game.action(Canvas.FIRE);
      game.until("the player focused", () -> hero.target != null && hero.target.kind == 0);
    }
    // With a player targeted, FIRE opens the player menu instead of attacking.
    game.action(Canvas.FIRE);
    game.waitFor(MutualMenu.class);
    game.press(GameConfig.closeKeyCode);
    game.until("the player menu closed", () -> game.top() instanceof RoleHandler);

    // Key 2 is the bar's second slot: the herbs, one fewer once used.
    final int herbs = hero.skills[1].count;
    // State 2 marks the slot as holding an item.
    assertEquals(2, hero.skills[1].state);
    game.press('2');
    game.until("a herb used", () -> hero.skills[1].count == herbs - 1);
  }

  @Test
  public void aMapThatCannotBeShownOffersToLogInAgain() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    for (int table = 2; table >= 1; table--) { // a tile's image, then the map itself, unreadable
      RoleHandler world = game.enterWorld("坏图" + table);
      int map = game.canvas.getScreenManager().player.frame;
      // For the tile-image table the key is the map's first image key; for the map table it is the
      // map's id.
      Integer key = table == 2 ? world.getMap().imageKeys[0] : new Integer(map);
      assertEquals(2, game.canvas.getOverlay().getValue(key, table)); // saved in the record store
      byte[] saved = game.canvas.getStorage().getKeyedRecord(key.intValue(), table);
      // The record is overwritten with five bytes the loader is expected to reject. The finally
      // block restores the saved copy, so the next round and other tests read real data.
      game.canvas.getStorage().putKeyedBytes(key.intValue(), table, new byte[] {1, 2, 3, 4, 5});
      try {
        // Entering the map again reads the broken record, which must bring up the relogin dialog.
        world.enterMap(map);
        game.waitFor(ReloginDialog.class);
      } finally {
        game.canvas.getStorage().putKeyedBytes(key.intValue(), table, saved);
      }
      game.action(Canvas.FIRE);
      game.waitGone(ReloginDialog.class);
    }
  }

  @Test
  public void theNpcsAreNamedOnAMapEnteredAgainBeforeTheirNamesCame() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    game.enterWorld("早退甲");
    final PacketHandler handler = game.canvas.getMediaManager();
    // Waits until the names have been requested, so the next session ends while they are still
    // outstanding.
    game.until("the NPCs' names asked", () -> handler.oneTypeIds.size() > 0);
    game.enterWorld("早退乙"); // the session ends at once, as when the connection is lost
    final SpriteLayer layer = game.canvas.getScreenManager();
    // Passes only once the NPC arrives on the new map with its caption filled in and is visible.
    game.until("the elder named and shown", () -> {
      for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
        Unit unit = (Unit) e.nextElement();
        if ("村长".equals(unit.caption) && unit.visible) {
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void effectsFramePartsAndLongStatusTextsLandWhereDrawn() throws Exception {
    GameDriver game = GameDriver.start("0001");
    // 3 x 3 effect cells round tile (5, 2) of a map 20 wide, 15 high: each at its column's middle
    // and its row's foot; at the right edge the column past the map is left out.
    TileMapView map = new TileMapView(game.canvas, new TileFrame[15][20], 15, 20, 24, 24);
    int[][][] cells = (int[][][]) GameDriver.field(effect(game, map, 130, 60, 3), "gridCells");
    assertEquals(3, cells.length);
    assertArrayEquals(new int[] {108, 48}, cells[0][0]);
    assertArrayEquals(new int[] {156, 96}, cells[2][2]);
    // x 456 is column 19, the last one, so column 20 is dropped and the middle row keeps 2 cells.
    assertEquals(2, ((int[][][]) GameDriver.field(effect(game, map, 456, 60, 3), "gridCells"))[1].length);
    // Placed 100 px above the top, the effect does not meet the 480 x 480 rect.
    assertFalse(effect(game, map, 130, -100, 2).collidesWith(new Rect(0, 0, 480, 480)));

    // A 10 x 6 part at (2, -12) of a frame drawn at (50, 50) turns about that point with its image.
    SpriteFrame frame = new SpriteFrame();
    frame.sheet = Image.createImage(20, 10);
    frame.regions = new int[][] {{0, 0, 10, 6}, {15, 0, 10, 6}};
    frame.frames = new int[][] {{0, 2, -12, 0, 1, 0, 0, 0}};
    frame.cacheKey = Integer.valueOf(-1);
    frame.setFrame(0);
    // These are drawX, drawY pairs for turns 0 to 7. Turn 0 is the plain offset (50 + 2, 50 - 12)
    // = (52, 38). Turn 1 maps (x, y) to (-y, x), which moves the part's corners (2, -12) and (12,
    // -6) to x 6..12, y 2..12. Its top left therefore lands at (56, 52).
    int[] at = {52, 38, 56, 52, 38, 56, 38, 38, 38, 38, 56, 38, 52, 56, 38, 52};
    for (int turn = 0; turn < 8; turn++) {
      frame.select(0, turn, 50, 50);
      assertEquals("turn " + turn, at[2 * turn], GameDriver.field(frame, "drawX"));
      assertEquals("turn " + turn, at[2 * turn + 1], GameDriver.field(frame, "drawY"));
    }
    // Pre-turned images: one per turn, and none for a region past the sheet's edge.
    GameConfig.connected = true;
    try {
      frame.select(0, 4, 50, 50);
      frame.select(0, 5, 50, 50);
      // After turn 5 the cache holds a 6 px wide image, the 10 x 6 region with its sides swapped,
      // so it was not reused from turn 4.
      assertEquals(6, ((Image) GameDriver.field(frame, "cachedImage")).getWidth());
      frame.select(1, 4, 50, 50);
      // Region 1 spans x 15 to 25 on a 20 px sheet. Selecting and drawing it must finish without
      // throwing.
      frame.draw(Image.createImage(20, 20).getGraphics());
    } finally {
      GameConfig.connected = false;
    }

    // A text longer than the bottom bar's two lines shows its last two.
    String text = new String(new char[60]).replace('\0', '字') + "尾";
    game.canvas.getStatusBar().addText(text, 0xFFFFFF, 3);
    String[] shown = (String[]) GameDriver.field(GameDriver.field(game.canvas.getStatusBar(), "bottomLine"), "texts");
    // The last line shown ends the text, and the two lines together form one unbroken piece of it.
    assertTrue(shown[1].endsWith("尾") && text.contains(shown[0] + shown[1]));
  }

  private static ActorSprite effect(GameDriver game, TileMapView map, int x, int y, int size) {
    ActorSprite effect = new ActorSprite(game.canvas, 0, map);
    effect.posX = x;
    effect.posY = y;
    effect.place(0, 0, 0, 0, 1, 9, 0, 0, size, 0); // align mode 9 keeps this place
    return effect;
  }

  @Test
  public void aBarItemUsesItsOwnActionAmongOtherItems() throws Exception {
    Unit hero = new Unit(GameDriver.start("0001").canvas, 0);
    Item[] items = {new Item(), new Item()};
    for (int i = 0; i < 2; i++) {
      items[i].id = 2002 - i;
      items[i].effectId = 7 + i;
      items[i].target = 4;
      items[i].extra2 = 3;
    }
    hero.items = new Vector(Arrays.asList(items));
    hero.setSkill(0, 2, 2001, 3, 170200066);
    hero.useSlot(0, null);
    // The slot names item 2001, the second in the list, so its effectId 8 is queued rather than
    // the first item's 7.
    assertEquals(8, ((GameState) ((Vector) GameDriver.field(hero, "actionQueue")).elementAt(0)).actionCode);
  }

  @Test
  public void aPathGoesTheShortestWayRoundWalls() throws Exception {
    // From the top left corner to (4, 2), which only the way along the bottom row reaches.
    String[] rows = {"....#", ".#.#.", "...#.", "..#..", "....."};
    TileFrame[][] tiles = new TileFrame[5][5];
    for (int i = 0; i < 25; i++) {
      tiles[i / 5][i % 5] = new TileFrame();
      tiles[i / 5][i % 5].alpha = (byte) (rows[i / 5].charAt(i % 5) == '#' ? 1 : 0);
    }
    TileMapView map = new TileMapView(GameDriver.start("0001").canvas, tiles, 5, 5, 24, 24);
    // Starting at -1 turns the count of nodes in the parent chain into a count of moves.
    int steps = -1;
    for (PathNode node = new PathFinder().findPath(0, 0, 4, 2, map); node != null; node = node.parent) {
      steps++;
    }
    // Columns 3 and 4 are walled above row 3, so the path goes down column 0 and along row 4 to
    // (3, 4), 7 moves. Three more moves reach (4, 2), for 10 in all.
    assertEquals(10, steps);
  }

  private static Unit player(SpriteLayer layer) {
    for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
      Unit unit = (Unit) e.nextElement();
      // kind 0 is what these tests treat as a player.
      if (unit.kind == 0 && unit.visible) {
        return unit;
      }
    }
    return null;
  }
}
