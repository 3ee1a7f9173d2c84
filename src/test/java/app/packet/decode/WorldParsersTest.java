/*
 * Builds byte blobs with the little-endian Bytes helper in the layouts PacketHandler reads. It
 * then checks the parsed roles, skills, hot-key bar, items, an encode-and-parse round trip of the
 * skill list, a map with animated tiles and a prop, and in-world packets delivered through
 * GameDriver. Each blob must list its fields in exactly the parser's order, because one missing or
 * extra i32 shifts every field after it. Tests that need a world screen call world(), which reuses
 * the current one when a map is loaded.
 */
package app.packet.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.battle.unit.Bullet;
import app.battle.unit.FrameSet;
import app.battle.unit.Item;
import app.battle.unit.LearnedSkill;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import app.net.NmgWriter;
import core.ui.GameDriver;
import game.item.ItemEntry;
import game.packet.PacketFactory;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The world's data as the client reads it, on packets built here in the byte layouts PacketHandler
 * reads: roles, skills and the hot-key bar, items, the map, and the in-world packets the world
 * screen hands on.
 */
public class WorldParsersTest {
  /** The stand-in's figure: its body sheet and animation ids. */
  private static final int BODY = 140000001, MOTION = 140000002;

  private static RoleHandler world(GameDriver game, String name) throws Exception {
    // Entering again is skipped when a world screen with a map is already on top.
    return game.top() instanceof RoleHandler && ((RoleHandler) game.top()).getMap() != null ? (RoleHandler) game.top() : game.enterWorld(name);
  }

  @Test
  public void rolesParseWithStatsPlaceAndTheirFigure() throws Exception {
    GameDriver game = GameDriver.start("0001");
    world(game, "读角色");
    // The count comes first, then each role's fields in parser order.
    Bytes roles = new Bytes().i32(2);
    for (int i = 1; i <= 2; i++) {
      roles.i64(700 + i).str("角色" + i).i32(10 * i).i32(1).i32(90).i32(40).i32(100).i32(50);
      for (int stat = 2007; stat <= 2022; stat++) {
        // Of the 16 stats 2007 to 2022, only 2011 is non-zero, so lookupValue(2011) shows each
        // value lands under its own id.
        roles.i32(stat == 2011 ? 17 : 0);
      }
      roles.i32(55).i32(200).i32(0).i32(0).i32(0).i32(3).i32(8); // exp, next level, 2023, 2024, 2026, points, step
      roles.i32(0).i32(BODY).i32(0).i32(MOTION).i32(0).i32(1234).i32(0).i32(151000001); // sprites, gold, map
      // The place is (100 + i, 200), so the second role is at (102, 200). The i32(i) that follows
      // becomes rank 2.
      roles.i8(2).i8(0).i16(100 + i).i16(200).i32(1).i32(i).i32(0); // direction, layer, place, rank
    }
    final Unit[] units = game.canvas.getMediaManager().parseCharacters(roles.bytes());
    assertEquals(2, units.length);
    Unit second = units[1];
    assertEquals(Long.valueOf(702), second.objectId);
    assertEquals("角色2", second.caption);
    assertEquals(20, second.level);
    assertEquals(90, second.hp);
    assertEquals(100, second.maxHp);
    assertEquals(17, second.lookupValue(2011));
    // The value written as exp is read back under id 2025.
    assertEquals(55, second.lookupValue(2025));
    assertEquals(200, second.nextLevelExp);
    assertEquals(8, second.moveStep);
    assertEquals(1234, second.lookupValue(2047));
    assertEquals(151000001, second.frame);
    assertEquals(102, second.posX);
    assertEquals(200, second.posY);
    assertEquals(2, second.rank);
    // The figure sheets load after parsing, so this waits until both have arrived.
    game.until("the figures' sheets from the stand-in", () -> units[0].bodySprite != null && units[1].bodySprite != null);

    try {
      // A count of 1000 with data for one id makes the parser run off the end of the array and
      // throw.
      game.canvas.getMediaManager().parseCharacters(new Bytes().i32(1000).i64(1).bytes());
      fail("a count beyond the data");
    } catch (ArrayIndexOutOfBoundsException expected) {
    }
  }

  @Test
  public void skillsAndTheHotKeyBarParse() throws Exception {
    GameDriver game = GameDriver.start("0001");
    world(game, "读技能");
    Bytes skills = new Bytes();
    for (int i = 0; i < 2; i++) {
      // For i = 1 the values are id 130000001, cooldown 1 + i = 2, range 40 + i = 41, MP 5 * i = 5
      // and damage 100 + 50 * i = 150.
      skills.i32(130000000 + i).str(i == 0 ? "普通攻击" : "重击").i32(170200066).i32(0).i32(0).i32(1 + i);
      skills.i32(0).i32(0).i32(1).i32(40 + i).i32(1).i32(0).i32(5 * i);
      skills.i32(9000).i32(1).i32(0).i32(2).str("");
      skills.i32(100 + 50 * i).i32(i).i32(1).i32(48).i32(0).i32(0).i32(3);
    }
    // The count is passed in rather than read, so this blob has no leading count.
    LearnedSkill[] learned = PacketHandler.parseLevels(skills.bytes(), 2);
    assertEquals(2, learned.length);
    LearnedSkill heavy = learned[1];
    assertEquals(130000001, heavy.id);
    assertEquals("重击", heavy.name);
    assertEquals(170200066, heavy.iconId);
    assertEquals(2, heavy.cooldownSeconds);
    // The running cooldown starts at 0 whatever cooldownSeconds is.
    assertEquals(0, heavy.cooldown);
    assertEquals(1, heavy.targetType);
    assertEquals(41, heavy.range);
    assertEquals(5, heavy.mpCost);
    assertEquals(9000, heavy.actionCode);
    assertEquals(2, heavy.attackSource);
    assertEquals(150, heavy.damagePercent);
    assertEquals(1, heavy.areaFlag);
    assertEquals(48, heavy.areaRadius);
    assertEquals(3, heavy.effectSeconds);

    // The bar: slot, state (1 skill, 2 item, 0 clears), id, count, icon; slots past 35 are skipped.
    PacketHandler handler = game.canvas.getMediaManager();
    Unit hero = game.canvas.getScreenManager().player;
    // Two records follow. Slot 8 becomes skill 130000001, and slot 40 is past 35, so it is
    // skipped.
    handler.applyTaskStates(new Bytes().i32(2).i32(8).i32(1).i32(130000001).i32(1).i32(170200066).i32(40).i32(1).i32(1).i32(1).i32(1).bytes());
    assertEquals(1, hero.skills[8].state);
    assertEquals(130000001, hero.skills[8].id);
    // The icon is loaded from the icon id given in the record.
    assertNotNull(hero.skills[8].icon);
    handler.applyTaskStates(new Bytes().i32(1).i32(8).i32(0).i32(0).i32(0).i32(0).bytes());
    // State 0 empties the slot to null.
    assertNull(hero.skills[8]);
  }

  @Test
  public void itemsParse() {
    Bytes item = new Bytes().i32(1).i32(2001).str("金创药");
    item.i32(20).i32(1).i32(170200066).i32(20).i32(10).i32(20); // category, quality, icon, price, sell, weight
    item.i32(0).i32(0).i32(0).i32(0).i32(50).i32(0).i32(0).i32(0).i32(2).i32(7); // stats, group 2, slot 7
    item.str("恢复50点气血").i32(20).i32(1).i32(4).i32(9001).i32(40); // stack, use, self, action, range
    item.i32(100).i32(100).i32(0).i32(1).i32(2).i32(7).i32(5); // durability, sockets, tradable, place, count
    Item herb = PacketHandler.parseItems(item.bytes())[0];
    assertEquals(2001, herb.id);
    assertEquals("金创药", herb.name);
    // The icon id is read into level.
    assertEquals(170200066, herb.level);
    assertEquals(10, herb.sellPrice);
    assertEquals(50, herb.hpBonus);
    assertEquals(2, herb.bag);
    assertEquals(7, herb.slot);
    assertEquals("恢复50点气血", herb.description);
    assertEquals(4, herb.target);
    assertEquals(9001, herb.effectId);
    assertEquals(40, herb.effectValue);
    assertEquals(1, herb.bindType);
    // The last value of the final group, 5, is read into extra2.
    assertEquals(5, herb.extra2);
    assertTrue(herb.isUsable());
  }

  @Test
  public void skillListEncodesPastAnEmptyPlaceAndParsesBack() {
    ItemEntry skill = new ItemEntry();
    skill.name = "重击";
    skill.title = "";
    skill.description = "说明";
    skill.price = 7;
    // The null entry is skipped when encoding, so one entry comes back with its description and
    // price.
    ItemEntry[] back = PacketHandler.parseShops(PacketHandler.encodeShops(new ItemEntry[] {skill, null}));
    assertEquals(1, back.length);
    assertEquals("说明", back[0].description);
    assertEquals(7, back[0].price);
  }

  @Test
  public void theMapParsesWithItsAnimatedTilesAndProps() throws Exception {
    GameDriver game = GameDriver.start("0001");
    world(game, "读地图");
    SpriteLayer layer = game.canvas.getScreenManager();
    // 3 x 2 tiles of 24: a blocked tile, a tile of the frame set 1 (index -1), a tile whose duration is an int.
    Bytes map = new Bytes().i32(0).i16(0).i32(151000099).i8(6).raw("新村".getBytes("UTF-8")).i16(3).i16(2).i8(24).i8(24);
    map.i16(1).i8(0).i8(0).i8(1).i8(0);
    map.i16(-1).i8(0).i8(0).i8(0).i8(0);
    // A third byte of 0x80 makes the duration an i32 instead of a single byte.
    map.i16(2).i8(0).i8(0).i8(0x80).i32(500);
    // These are the three tiles of the second row, making 3 x 2 = 6.
    for (int i = 0; i < 3; i++) {
      map.i16(1).i8(0).i8(0).i8(0).i8(0);
    }
    map.i8(1).i8(1).i8(2).i16(3).i8(0).i8(0).i8(0).i8(5).i16(4).i8(0).i8(0).i8(0).i8(5); // set 1: tiles 3, 4
    // one prop far off the screen, of one part (image 5) at (3000, 3000)
    map.i32(1).i16(0).i16(0).i16(0).i16(0).i8(0).i8(0).i8(1).i16(1).i32(5).i8(0).i16(3000).i16(3000);
    int props = layer.objects.size();
    TileMapView view = game.canvas.getMediaManager().parseMap(map.bytes());
    Bullet prop = (Bullet) layer.objects.lastElement();
    try {
      assertEquals(151000099, view.level);
      assertEquals("新村", view.name);
      assertEquals(3, view.cols);
      assertEquals(2, view.rows);
      assertEquals(1, view.tileAt(0, 0).alpha);
      // tileAt takes pixels, and 30 / 24 gives column 1.
      assertEquals(-1, view.tileAt(30, 0).index);
      assertEquals(500, view.tileAt(50, 10).duration);
      // x 72 is column 3, past the map's 3 columns.
      assertNull(view.tileAt(72, 0));
      assertEquals(props + 1, layer.objects.size());
      assertEquals(6, view.imageKeys.length); // -1 (the set) and 1 to 5

      // Drawn as the world screen loads it: images bound by id, the prop's parts measured.
      for (int i = 0; i < view.imageKeys.length; i++) {
        // One blank 24 x 24 image is bound to each key, as the screen does once images load.
        view.putImage(view.imageKeys[i], Image.createImage(24, 24));
      }
      prop.loadSprites(view);
      assertEquals(3000, prop.posX);
      // posY is the part's foot: 3000 plus the 24 px height of image 5.
      assertEquals(3024, prop.posY);
      view.setTarget(game.canvas.getScreenManager().player);
      // setTarget fills in each tile's image from images by its id.
      assertSame(view.images.get(Integer.valueOf(2)), view.tileAt(50, 10).image);
      // The tile of index -1 shows the first frame of set 1, its image bound as it was drawn.
      FrameSet set = (FrameSet) ((java.util.Hashtable) GameDriver.field(view, "tileCache")).get(Integer.valueOf(-1));
      assertSame(view.images.get(Integer.valueOf(3)), set.frames[0].image);
    } finally {
      layer.objects.removeElement(prop);
    }

    // A map claiming more tiles than its data holds is refused.
    assertNull(game.canvas.getMediaManager().parseMap(new Bytes().i32(0).i16(0).i32(1).i8(0).i16(100).i16(100).i8(24).i8(24).bytes()));
  }

  @Test
  public void inWorldPacketsSpawnMoveUpdateAndRemoveUnits() throws Exception {
    final GameDriver game = GameDriver.start("0001");
    final RoleHandler world = world(game, "读包");
    final SpriteLayer layer = game.canvas.getScreenManager();
    final Unit hero = layer.player;
    final Long monsterId = Long.valueOf(9100001), playerId = Long.valueOf(9100002);

    // The monster is placed 30 px to the right of the hero.
    Bytes monster = new Bytes().i32(1).i64(monsterId.longValue()).str("山贼").i32(1).i8(0).i16(hero.posX + 30).i16(hero.posY).i8(0);
    monster.i32(3).i32(60).i32(0).i32(60).i32(0).i32(0).i32(0).i32(0).i32(5).i32(2);
    monster.i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(2).i32(0).i32(BODY).i32(0).i32(MOTION);
    monster.i32(60).i32(40).i32(100).i32(150).i32(0).i32(1).i32(0).i32(0).i32(0);
    final byte[] spawn = monster.bytes();
    // deliver hands the built packet to the client as if it came from the server.
    game.deliver(() -> packet(23003, 10017, spawn));
    game.until("the monster spawned", () -> layer.sprites.get(monsterId) != null);
    Unit bandit = (Unit) layer.sprites.get(monsterId);
    assertEquals("山贼", bandit.caption);
    assertEquals(60, bandit.maxHp);
    assertTrue(bandit.flagged);
    assertEquals(1, bandit.team);
    assertEquals(5, bandit.config.defense);
    assertEquals(2, bandit.config.mode);
    // A spawned unit's context is the world screen itself.
    assertSame(world, bandit.context);

    // A player first seen (23002) waits for its details (23203), then walks where 23002 says.
    final int x = hero.posX - 40, y = hero.posY;
    game.deliver(() -> {
      NmgWriter p = packet(23002, 10015, new Bytes().i16(1).i16(0).i64(playerId.longValue()).i64(0).i16(0).i16(x).i16(y).i32(0).i32(0).bytes());
      // Key 3001 carries the hero's frame, the level of the map it stands on.
      p.putInt(3001, hero.frame);
      return p;
    });
    final byte[] details = new Bytes().i32(1).i64(playerId.longValue()).str("路人").i32(hero.frame).i32(5).i32(1).i32(80).i32(20).i32(80).i32(20).i32(0).i32(BODY).i32(0).i32(MOTION).i32(0).i32(0).bytes();
    // 23002 alone registers the player. Its caption and visibility come only with 23203.
    game.until("the player known", () -> layer.sprites.get(playerId) != null);
    game.deliver(() -> packet(23203, 10015, details));
    final Unit passer = (Unit) layer.sprites.get(playerId);
    game.until("the player's details", () -> passer.visible && "路人".equals(passer.caption));
    game.deliver(() -> {
      // The second position is 24 px, one tile, further left.
      NmgWriter p = packet(23002, 10015, new Bytes().i16(1).i16(0).i64(playerId.longValue()).i64(0).i16(0).i16(x - 24).i16(y).i32(0).i32(0).bytes());
      p.putInt(3001, hero.frame);
      return p;
    });
    // Movement goes in steps, so arriving within one moveStep counts.
    game.until("the player walked", () -> Math.abs(passer.posX - (x - 24)) < passer.moveStep);

    // Attribute changes: a rise of gold floats over the player.
    final int gold = hero.lookupValue(2047) + 25;
    // Trees are cleared so a new floating text can be detected.
    layer.trees.removeAllElements();
    // There are two changes: 2047 becomes gold, and 2003 set to 7 shows up as hp 7.
    game.deliver(() -> packet(23010, 4010, new Bytes().i32(2).i32(2047).i32(gold).i32(2003).i32(7).bytes()));
    game.until("gold and health changed", () -> hero.lookupValue(2047) == gold && hero.hp == 7);
    assertTrue(layer.trees.size() + layer.treeStack.size() > 0);

    // The count 2 is followed by the monster's id and the player's id.
    game.deliver(() -> packet(23004, 10019, new Bytes().i32(2).i64(monsterId.longValue()).i64(playerId.longValue()).bytes()));
    game.until("both gone", () -> layer.sprites.get(monsterId) == null && layer.sprites.get(playerId) == null);
  }

  private static NmgWriter packet(int type, int key, byte[] blob) {
    NmgWriter p = PacketFactory.newPacket(type);
    p.putBytes(key, blob);
    return p;
  }

  /** Little-endian fields as ByteCodec and BinaryReader read them; str is an i32 length and UTF-8. */
  static final class Bytes {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Bytes i8(int v) {
      // ByteArrayOutputStream.write keeps only the low 8 bits.
      out.write(v);
      return this;
    }

    Bytes i16(int v) {
      // The low byte goes first: i16(300) writes 0x2C then 0x01.
      return i8(v).i8(v >> 8);
    }

    Bytes i32(int v) {
      return i16(v).i16(v >> 16);
    }

    Bytes i64(long v) {
      // The low 32 bits go first, then the high 32 bits.
      return i32((int) v).i32((int) (v >> 32));
    }

    Bytes raw(byte[] b) {
      out.write(b, 0, b.length);
      return this;
    }

    Bytes str(String s) throws RuntimeException {
      try {
        byte[] b = s.getBytes("UTF-8");
        // The length is in bytes: "角色2" is 3 + 3 + 1 = 7.
        return i32(b.length).raw(b);
      } catch (java.io.UnsupportedEncodingException e) {
        // Java always supports UTF-8, and wrapping the checked exception lets calls chain without
        // a throws clause.
        throw new RuntimeException(e);
      }
    }

    byte[] bytes() {
      return out.toByteArray();
    }
  }
}
