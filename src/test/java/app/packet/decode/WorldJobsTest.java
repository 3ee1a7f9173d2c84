package app.packet.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The world screen (RoleHandler) as a user drives it: walking, fighting, its keys and menus. */
public class WorldJobsTest {
  @Test
  public void entersTheMapAndWalksOneTileByKeyAndByTap() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    TileMapView map = game.enterWorld("走一格").getMap();
    final Unit hero = game.canvas.getScreenManager().player;
    assertEquals(map.level, hero.frame);
    final int tile = map.tileHeight;
    final int row = hero.posY / tile;
    final int col = hero.posX / tile;

    game.hold(game.canvas.getKeyCode(Canvas.DOWN), "a tile down", () -> hero.posY / tile == row + 1);
    game.until("standing", () -> hero.actionState == 0);
    assertEquals(col, hero.posX / tile);

    // A tap walks to the tapped tile; the tile on the straight way there is blocked and is gone round.
    TileFrame wall = map.tileAt(hero.posX - tile, hero.posY);
    wall.alpha = 1;
    try {
      final boolean[] onWall = {false};
      game.tap((col - 2) * tile + tile / 2 - map.camera.getX(), (row + 1) * tile + tile / 2 - map.camera.getY());
      game.until("the tapped tile", () -> {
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
      number[0] |= layer.treeStack.size() > 0;
      return rabbit.hp < hp && number[0];
    });
    final int hit = rabbit.hp;
    game.until("the attack ready again", () -> hero.slots[0].cooldown == 0 && hero.getCurrentAction() == null);
    game.action(Canvas.FIRE);
    game.until("a second hit", () -> rabbit.hp < hit);

    game.press('0');
    assertNull(hero.target);
  }

  @Test
  public void aTapOnTwoUnitsTargetsTheFirstDrawn() {
    SpriteLayer layer = new SpriteLayer(null);
    layer.player = new Unit(null, 0);
    layer.player.objectId = new Long(1);
    Unit back = new Unit(null, 1), front = new Unit(null, 1);
    back.objectId = new Long(2);
    front.objectId = new Long(3);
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
    game.press(GameConfig.closeKeyCode);
    game.until("the system menu closed", () -> game.top() instanceof RoleHandler);
    game.press(GameConfig.networkErrorCode);
    assertTrue(game.top() instanceof MemberMenuScreen);
    game.press(GameConfig.closeKeyCode);
    game.until("the member menu closed", () -> game.top() instanceof RoleHandler);

    // '#' lists the players on the screen each time; the one picked becomes the target, and OK
    // offers the player menu.
    game.until("another player shown", () -> player(game.canvas.getScreenManager()) != null);
    for (int i = 0; i < 2; i++) {
      game.typeShifted('#', '3');
      assertTrue(game.top() instanceof SelectMenu);
      game.action(Canvas.FIRE);
      game.until("the player focused", () -> hero.target != null && hero.target.kind == 0);
    }
    game.action(Canvas.FIRE);
    game.waitFor(MutualMenu.class);
    game.press(GameConfig.closeKeyCode);
    game.until("the player menu closed", () -> game.top() instanceof RoleHandler);

    // Key 2 is the bar's second slot: the herbs, one fewer once used.
    final int herbs = hero.skills[1].frame;
    assertEquals(2, hero.skills[1].state);
    game.press('2');
    game.until("a herb used", () -> hero.skills[1].frame == herbs - 1);
  }

  @Test
  public void aMapThatCannotBeShownOffersToLogInAgain() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    RoleHandler world = game.enterWorld("坏图块");
    Integer tile = world.getMap().imageKeys[0];
    assertEquals(2, game.canvas.getOverlay().getValue(tile, 2)); // saved in the record store
    byte[] png = game.canvas.getStorage().getKeyedRecord(tile.intValue(), 2);
    game.canvas.getStorage().putKeyedBytes(tile.intValue(), 2, new byte[] {1, 2, 3, 4, 5});
    try {
      world.enterMap(game.canvas.getScreenManager().player.frame);
      game.waitFor(ReloginDialog.class);
    } finally {
      game.canvas.getStorage().putKeyedBytes(tile.intValue(), 2, png);
    }
    game.action(Canvas.FIRE);
    game.waitGone(ReloginDialog.class);
  }

  @Test
  public void theNpcsAreNamedOnAMapEnteredAgainBeforeTheirNamesCame() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    game.enterWorld("早退甲");
    final PacketHandler handler = game.canvas.getMediaManager();
    game.until("the NPCs' names asked", () -> handler.oneTypeIds.size() > 0);
    game.enterWorld("早退乙"); // the session ends at once, as when the connection is lost
    final SpriteLayer layer = game.canvas.getScreenManager();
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

  private static Unit player(SpriteLayer layer) {
    for (Enumeration e = layer.sprites.elements(); e.hasMoreElements();) {
      Unit unit = (Unit) e.nextElement();
      if (unit.kind == 0 && unit.visible) {
        return unit;
      }
    }
    return null;
  }
}
