package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * Requests in the world: entering, the map and the units on it, movement, fights, NPCs and their
 * services, the quest, the hot-key bar, teleports. Also the pushes the other handlers share.
 */
final class Play {
  /** Seconds a killed monster stays away. */
  private static final int RESPAWN_MS = 10000;
  /** Members a guild can have (the guild list shows members/size). */
  private static final int GUILD_SIZE = 50;

  private final GameServer server;
  private final World world;

  Play(GameServer server) {
    this.server = server;
    this.world = server.world;
  }

  static String mapName(int id) {
    return Catalog.mapName(id);
  }

  // --- pushes shared by the handlers ---

  /** A line of the status bar (23020). */
  static void say(GameServer.Conn c, String text) {
    if (c != null) {
      c.send(new Packet(23020).result(0, text).putInt(3, 0xFFFF00).putInt(4, 1));
    }
  }

  /** Attribute changes (23010) of a unit; unit 0 means the player itself. */
  static void attrs(GameServer.Conn c, long unit, int... pairs) {
    Blob b = new Blob().i32(pairs.length / 2);
    for (int v : pairs) {
      b.i32(v);
    }
    Packet p = new Packet(23010);
    if (unit != 0) {
      p.putLong(2053, unit);
    }
    c.send(p.putBytes(4010, b.bytes()));
  }

  /** The player's own money, experience, level and health after a change. */
  static void stats(GameServer.Conn c) {
    World.Role r = c.role;
    attrs(c, 0, 2001, r.level, 2003, r.hp, 2004, r.mp, 2005, r.maxHp, 2006, r.maxMp, 2011, r.attack(),
        2014, r.defense(), 2025, r.exp, 2047, r.gold, 2058, r.points, 2062, r.skillPoints);
  }

  /** The whole bag (36000 {2028}, the stand-in's choice): replaces the client's item list. */
  static void bag(GameServer.Conn c) {
    c.send(new Packet(36000).result(0, "").putBytes(2028, items(c.role.items)));
  }

  /**
   * Items in PacketHandler.parseItems form. The place (group 0 worn / 1 / 2, slot) goes in
   * bag/slot; weight is the worn slot; useType 1 marks equipment (PlayerPanel: 2.装备, 36001), 0 the rest (2.使用, 36004
   * on the target); target 4 (oneself); 1 = tradable.
   */
  static byte[] items(List<World.Item> list) {
    Blob b = new Blob().i32(list.size());
    for (World.Item i : list) {
      Catalog.Kind k = i.kind();
      b.i32(k.id).str(k.name + (i.refine > 0 ? "+" + i.refine : ""));
      b.i32(k.clientCategory()).i32(i.refine).i32(Catalog.ICON).i32(k.price).i32(k.sellPrice).i32(k.category);
      b.i32(k.attack + 2 * i.refine).i32(0).i32(k.defense + i.refine).i32(0).i32(k.hp).i32(k.mp);
      b.i32(0).i32(0).i32(i.group).i32(i.slot).str(k.description);
      b.i32(k.stackMax).i32(k.equipment() ? 1 : 0).i32(4).i32(0).i32(0); // 1: worn (36001), 0: used (36004)
      b.i32(100).i32(100).i32(0).i32(1).i32(0).i32(0).i32(i.count);
    }
    return b.bytes();
  }

  /** Connections of roles on a map, but the one given. */
  List<GameServer.Conn> onMap(int map, GameServer.Conn but) {
    List<GameServer.Conn> list = new ArrayList<GameServer.Conn>();
    for (GameServer.Conn c : server.conns()) {
      if (c != but && c.role != null && c.role.map == map) {
        list.add(c);
      }
    }
    return list;
  }

  // --- entering and leaving ---

  void enter(GameServer.Conn c, World.Role r) {
    left(c);
    GameServer.Conn old = server.connOf(r);
    if (old != null) {
      left(old);
    }
    c.role = r;
    c.placed = false;
    Packet p = new Packet(22005).result(0, "");
    // The role's whole skill table, learned or not: a hot key's skill is found here by id, so one
    // learned later is cast at once; the skill panel lets only a learned skill onto a key.
    Blob skills = new Blob();
    for (int i = -1; i < r.skillLevels.length; i++) {
      skill(skills, i);
    }
    p.putBytes(2029, skills.bytes()).putInt(2061, r.skillLevels.length + 1);
    // action code ACTION: one step on animation row 2 for 4 frames, no effect parts
    p.putBytes(3410, new Blob().i32(1).i32(Catalog.ACTION).i8(1).i8(2).i16(4).i8(0).bytes());
    p.putBytes(3400, new Blob().i32(0).bytes());
    p.putBytes(2028, items(r.items));
    Blob keys = new Blob().i32(r.hotKeys.size());
    for (java.util.Map.Entry<Integer, int[]> e : r.hotKeys.entrySet()) {
      int[] k = e.getValue();
      int count = k[2];
      if (k[0] == 2) { // an item's slot counts what the bag holds of it
        count = 0;
        for (World.Item i : r.items) {
          count += i.kindId == k[1] && i.group != 0 ? i.count : 0;
        }
      }
      keys.i32(e.getKey()).i32(k[0]).i32(k[1]).i32(count).i32(k[3]);
    }
    p.putBytes(3013, keys.bytes());
    Blob shops = new Blob().i32(Catalog.SHOPS.length);
    for (int i = 0; i < Catalog.SHOPS.length; i++) {
      shops.i32(Catalog.SHOPS[i][0]).rstr(Catalog.SHOP_NAMES[i]);
    }
    p.putBytes(6003, shops.bytes());
    p.putInts(14000, new int[] {0, 0, r.worldMuted ? 1 : 0, 0, 0});
    p.putStrings(14001, new String[] {"欢迎来到本地服务器"});
    c.send(p);
  }

  /**
   * One skill of the learned list (PacketHandler.parseLevels): -1 is the basic attack, else an
   * index of Catalog.SKILLS. Values in the order parseLevels reads them; 0 where it skips.
   */
  private void skill(Blob b, int index) {
    int id = index < 0 ? Catalog.BASIC_ATTACK : Catalog.SKILL_BASE + index;
    b.i32(id).str(index < 0 ? "普通攻击" : Catalog.SKILLS[index]);
    b.i32(Catalog.ICON).i32(0).i32(0).i32(index < 0 ? 1 : 3); // icon, cooldown seconds
    // target type 1 (enemy), range 40 px, cost type 1 (mp), hp cost, mp cost
    b.i32(0).i32(0).i32(1).i32(40).i32(1).i32(0).i32(index < 0 ? 0 : 5);
    b.i32(Catalog.ACTION).i32(1).i32(0).i32(1).str(""); // action, physical, melee
    // damage %, area flag, area mode, area radius, debuff, buff, effect seconds
    b.i32(index < 0 ? 100 : 150).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0);
  }

  /** The role leaves the world (back to the role list, quit, or the connection ends). */
  void left(GameServer.Conn c) {
    World.Role r = c.role;
    if (r == null) {
      return;
    }
    leaveMap(c);
    server.social.left(c);
    c.role = null;
  }

  /** Others on the role's map stop seeing it (23004). */
  private void leaveMap(GameServer.Conn c) {
    byte[] gone = new Blob().i32(1).i64(c.role.id).bytes();
    for (GameServer.Conn o : onMap(c.role.map, c)) {
      o.send(new Packet(23004).putBytes(10019, gone));
    }
    c.placed = false;
  }

  /** Moves the role to a map (30009 reply, which makes the client load it). */
  void teleport(GameServer.Conn c, int map, int x, int y) {
    leaveMap(c);
    c.role.map = map;
    c.role.x = x;
    c.role.y = y;
    c.send(new Packet(30009).result(0, "").putInt(3001, map).putInt(4003, x).putInt(4004, y));
  }

  private boolean knownMap(int map) {
    for (int[] m : Catalog.MAPS) {
      if (m[0] == map) {
        return true;
      }
    }
    return false;
  }

  // --- units on the map ---

  private static void presence(Blob b, long id, int direction, int layer, int x, int y) {
    b.i64(id).i64(System.currentTimeMillis()).i16(direction | layer << 8).i16(x).i16(y);
  }

  /** 23002 with the given players (parseNpcs type 0) and, on the start map, the NPCs (type 1). */
  private Packet units(int map, List<World.Role> players, boolean npcs) {
    Blob p = new Blob().i16(players.size()).i16(0);
    for (World.Role r : players) {
      presence(p, r.id, r.direction, r.layer, r.x, r.y);
      p.i32(0).i32(0);
    }
    Blob n = new Blob();
    int count = npcs && map == World.START_MAP ? Catalog.NPC_IDS.length : 0;
    n.i16(count).i16(0);
    for (int i = 0; i < count; i++) {
      presence(n, Catalog.NPC_IDS[i], 0, 0, Catalog.NPC_POS[i][0], Catalog.NPC_POS[i][1]);
    }
    return new Packet(23002).putInt(3001, map).putBytes(10015, p.bytes()).putBytes(10016, n.bytes());
  }

  /** Monsters in PacketHandler.applyTasks form. */
  private static byte[] monsters(List<World.Monster> list) {
    Blob b = new Blob().i32(list.size());
    for (World.Monster m : list) {
      b.i64(m.id).str(Catalog.MONSTER).i32(1).i8(0).i16(m.x).i16(m.y).i8(0);
      b.i32(Catalog.MONSTER_LEVEL).i32(Catalog.MONSTER_HP).i32(0).i32(Catalog.MONSTER_HP).i32(0);
      b.i32(0).i32(0).i32(0).i32(5).i32(2); // 3 unread, defense, magic defense
      b.i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(2); // 7 unread, mode 2
      b.i32(0).i32(World.BODY).i32(0).i32(World.MOTION);
      b.i32(60).i32(40).i32(100).i32(150).i32(0); // alert, wander, chase min/max, aggro /1000
      b.i32(1).i32(0).i32(0).i32(0); // team 1 (can be attacked), text timer, skill mode, no skills
    }
    return b.bytes();
  }

  /** Details of players (PacketHandler.updateTasks type 0). */
  private byte[] playerDetails(List<World.Role> list) {
    Blob b = new Blob().i32(list.size());
    for (World.Role r : list) {
      b.i64(r.id).str(r.name).i32(r.map).i32(r.level).i32(r.sex).i32(r.hp).i32(r.mp).i32(r.maxHp);
      b.i32(r.maxMp).i32(0).i32(World.BODY).i32(0).i32(World.MOTION).i32(0).i32(0);
    }
    return b.bytes();
  }

  /** Details of NPCs (PacketHandler.updateTasks type 1). */
  private byte[] npcDetails(long[] ids) {
    List<Integer> found = new ArrayList<Integer>();
    for (long id : ids) {
      for (int i = 0; i < Catalog.NPC_IDS.length; i++) {
        if (Catalog.NPC_IDS[i] == id) {
          found.add(i);
        }
      }
    }
    Blob b = new Blob().i32(found.size());
    for (int i : found) {
      b.i64(Catalog.NPC_IDS[i]).str(Catalog.NPC_NAMES[i]).i32(0).i32(World.START_MAP).i32(50);
      b.i32(1).i32(100).i32(0).i32(100).i32(0).i32(0).i32(World.BODY).i32(0).i32(World.MOTION);
      b.i32(0).i32(0).i32(0).i32(6).i32(0).str("").i32(0);
    }
    return b.bytes();
  }

  /** The role's place (23001); on the first after a map load, the map's units are sent. */
  private void moved(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    byte[] s = p.getBytes(4005);
    if (s != null && s.length == 14) {
      r.direction = s[8] & 0xFF;
      r.layer = s[9] & 0xFF;
      r.x = (short) ((s[10] & 0xFF) | s[11] << 8);
      r.y = (short) ((s[12] & 0xFF) | s[13] << 8);
    }
    List<World.Role> me = new ArrayList<World.Role>();
    me.add(r);
    for (GameServer.Conn o : onMap(r.map, c)) {
      o.send(units(r.map, me, false));
    }
    if (!c.placed) {
      c.placed = true;
      List<World.Role> others = new ArrayList<World.Role>();
      for (GameServer.Conn o : onMap(r.map, c)) {
        others.add(o.role);
      }
      if (world.merchant.map == r.map) {
        others.add(world.merchant);
      }
      c.send(units(r.map, others, true));
      List<World.Monster> alive = new ArrayList<World.Monster>();
      for (World.Monster m : world.monsters(r.map)) {
        if (m.deadUntil == 0) {
          alive.add(m);
        }
      }
      c.send(new Packet(23003).putBytes(10017, monsters(alive)));
    }
  }

  /** Monsters whose time is up come back (called about once a second). */
  void tick() {
    long now = System.currentTimeMillis();
    for (int[] map : Catalog.MAPS) {
      for (World.Monster m : world.monsters(map[0])) {
        if (m.deadUntil != 0 && m.deadUntil <= now) {
          m.deadUntil = 0;
          List<World.Monster> one = new ArrayList<World.Monster>();
          one.add(m);
          for (GameServer.Conn o : onMap(m.map, null)) {
            o.send(new Packet(23003).putBytes(10017, monsters(one)));
          }
        }
      }
    }
  }

  /** A monster the client fought down (39305): experience, gold, the quest count. */
  private void killed(GameServer.Conn c, long id) {
    World.Monster m = world.monster(id);
    if (m == null || m.deadUntil != 0) {
      return;
    }
    m.deadUntil = System.currentTimeMillis() + RESPAWN_MS;
    byte[] gone = new Blob().i32(1).i64(id).bytes();
    for (GameServer.Conn o : onMap(m.map, c)) {
      o.send(new Packet(23004).putBytes(10019, gone));
    }
    World.Role r = c.role;
    r.exp += 20;
    r.gold += 10;
    if (r.exp >= r.level * 100) {
      r.exp -= r.level * 100;
      r.level++;
      r.maxHp += 20;
      r.maxMp += 10;
      r.hp = r.maxHp;
      r.mp = r.maxMp;
      r.skillPoints += 2;
      say(c, "恭喜你升到了" + r.level + "级");
    }
    if (r.quest == 1 && r.questKills < Catalog.QUEST_KILLS) {
      r.questKills++;
      say(c, Catalog.QUEST_TITLE + ": " + r.questKills + "/" + Catalog.QUEST_KILLS);
    }
    stats(c);
  }

  /** An attack or item on a player (26005 / 26006): only between two roles with PK on. */
  private void hit(GameServer.Conn c, Packet p) {
    GameServer.Conn t = server.connOf(world.role(p.getLong(2100)));
    if (t == null || t.role.map != c.role.map) {
      return;
    }
    if (p.type == 26006) {
      useOn(c, t, p.getInt(3200));
      return;
    }
    if (!c.role.pk || !t.role.pk) {
      say(c, "对方没有开启PK模式");
      return;
    }
    World.Role r = t.role;
    int damage = Math.max(1, c.role.attack() - r.defense() / 2);
    r.hp -= damage;
    t.send(new Packet(23011).putBytes(4011, new Blob().i32(1).i64(r.id).str("-" + damage)
        .i32(1000).i8(255).i8(0).i8(0).bytes()));
    if (r.hp <= 0) {
      r.hp = r.maxHp;
      say(t, "你被" + c.role.name + "打败了");
      say(c, "你打败了" + r.name);
      teleport(t, World.START_MAP, World.START_X, World.START_Y);
    }
    attrs(t, 0, 2003, r.hp);
    attrs(c, r.id, 2003, r.hp);
  }

  /** A healing item of the actor's bag used on another player; false when it is none. */
  static boolean useOn(GameServer.Conn c, GameServer.Conn t, int kindId) {
    World.Item item = Goods.first(c.role, kindId);
    if (item == null || item.kind().category != 20) {
      return false;
    }
    Goods.take(c.role, item, 1);
    World.Role r = t.role;
    r.hp = Math.min(r.maxHp, r.hp + item.kind().hp);
    r.mp = Math.min(r.maxMp, r.mp + item.kind().mp);
    attrs(t, 0, 2003, r.hp, 2004, r.mp);
    say(t, c.role.name + "对你使用了" + item.kind().name);
    bag(c);
    return true;
  }

  // --- NPCs and the quest ---

  private int npcIndex(long id) {
    for (int i = 0; i < Catalog.NPC_IDS.length; i++) {
      if (Catalog.NPC_IDS[i] == id) {
        return i;
      }
    }
    return -1;
  }

  private void talk(GameServer.Conn c, long npc) {
    int i = npcIndex(npc);
    if (i < 0) {
      c.send(new Packet(23300).result(1, "这里没有人"));
      return;
    }
    int[] values = Catalog.NPC_SERVICES[i].clone();
    for (int k = 0; k < values.length; k++) {
      values[k] = values[k] < 0 ? 9 : values[k];
    }
    c.send(new Packet(23300).result(0, "").putLong(2053, npc)
        .putString(2, Catalog.NPC_NAMES[i] + ": 你好,有什么可以帮你的?")
        .putStrings(3602, Catalog.NPC_OPTIONS[i]).putInts(3603, values));
  }

  /** An NPC option (25005): 9 is the quest, other values the service numbers of RoleHandler. */
  private void service(GameServer.Conn c, Packet p) {
    int value = p.getInt(1);
    Packet r = new Packet(25005);
    switch (value) {
    case 9:
      quest(c, r);
      return;
    case 3:
      c.send(r.result(0, "").putInt(3, 3).putBytes(15081, Goods.stored(c.role, 1))
          .putBytes(15082, Goods.stored(c.role, 2)));
      return;
    case 4:
    case 6:
    case 10: // deposit: the bag in store mode
    case 11: // sell: the bag in sell mode
      c.send(r.result(0, "").putInt(3, value));
      return;
    case 5: {
      Blob b = new Blob().i32(world.guilds.size());
      for (World.Guild g : world.guilds) {
        b.i64(g.id).str(g.name).i32(GUILD_SIZE).i32(g.members.size()); // shown members/size
      }
      c.send(r.result(0, "").putInt(3, 5).putBytes(8012, b.bytes()));
      return;
    }
    case 7:
    case 13: {
      List<World.Role> all = world.allRoles();
      java.util.Collections.sort(all, new java.util.Comparator<World.Role>() {
        public int compare(World.Role a, World.Role b) {
          return b.level != a.level ? b.level - a.level : b.exp - a.exp;
        }
      });
      Blob b = new Blob().i32(all.size());
      for (World.Role o : all) {
        b.str(o.name).i32(o.level).i64(o.id);
      }
      c.send(r.result(0, "").putInt(3, 7).putInt(12005, value == 7 ? 2 : 1)
          .putBytes(12004, b.i32(0).bytes()));
      return;
    }
    case 8:
    case 12: { // the exchange of one category (1 equipment, 2 other): ExchangeItem id, name, text, price, icon
      int category = value == 8 ? 1 : 2;
      List<Catalog.Kind> kinds = new ArrayList<Catalog.Kind>();
      for (Catalog.Kind k : Catalog.KINDS) {
        if (k.group() == category) {
          kinds.add(k);
        }
      }
      Blob b = new Blob().i32(kinds.size());
      for (Catalog.Kind k : kinds) {
        b.i32(k.id).str(k.name).str(k.description).i32(k.price).i32(Catalog.ICON);
      }
      c.send(r.result(0, "").putInt(3, 8).putInt(20010, category)
          .putString(2, category == 1 ? "兑换装备" : "兑换药品").putBytes(20011, b.bytes()));
      return;
    }
    default:
      c.send(r.result(1, "暂时没有这项服务"));
    }
  }

  /** The elder's quest by its state: accept (1), in progress (0), hand in (2), or done. */
  private void quest(GameServer.Conn c, Packet r) {
    World.Role role = c.role;
    if (role.quest == 5) {
      c.send(r.result(1, "你已经完成了我的任务,谢谢你!"));
    } else if (role.quest == 0) {
      c.send(r.result(0, "").putInt(3, 1).putBytes(3604, letter(role, 1)));
    } else if (role.questKills < Catalog.QUEST_KILLS) {
      c.send(r.result(0, "").putInt(3, 0).putBytes(3604, letter(role, 0)));
    } else {
      c.send(r.result(0, "").putInt(3, 2).putBytes(3604, letter(role, 2)));
    }
  }

  /** The quest as a PacketHandler.parseLetter blob of the given kind. */
  private byte[] letter(World.Role r, int kind) {
    Blob b = new Blob().i32(Catalog.QUEST).str(Catalog.QUEST_TITLE).i64(0).i64(0);
    b.str(Catalog.QUEST_TEXT + " (" + r.questKills + "/" + Catalog.QUEST_KILLS + ")");
    if (kind == 2) {
      // the rewards to choose from: parseLetter fills them from the last, so written backwards
      b.i32(Catalog.QUEST_EXP).i32(Catalog.QUEST_GOLD).i32(Catalog.QUEST_REWARDS.length);
      for (int i = Catalog.QUEST_REWARDS.length; --i >= 0;) {
        Catalog.Kind k = Catalog.kind(Catalog.QUEST_REWARDS[i]);
        b.i32(k.id).str(k.name).i32(Catalog.ICON).str(k.name + ": " + k.description);
      }
    } else if (kind == 0) {
      // the travel link and its places: the monsters of the start map, and of another map
      b.str("寻路: 野兔出没的地方").i32(2);
      for (int map : new int[] {World.START_MAP, Catalog.MAPS[1][0]}) {
        b.str(Catalog.mapName(map) + "的野兔").i32(map).i32(96).i32(96);
      }
    }
    return b.bytes();
  }

  private void quests(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    switch (p.type) {
    case 25009: { // quest list (PacketHandler.showQuests)
      Blob b = new Blob().i32(r.quest == 0 ? 0 : 1);
      if (r.quest != 0) {
        // title, then QuestPanel type 3's rows: the NPC giving it, the NPC taking it back, and
        // the text shown in parentheses after that; then the state (5 = done)
        b.i32(Catalog.QUEST).str(Catalog.QUEST_TITLE).str(Catalog.NPC_NAMES[0])
            .str(Catalog.NPC_NAMES[0]).str("进度 " + r.questKills + "/" + Catalog.QUEST_KILLS)
            .i32(r.quest);
      }
      c.send(new Packet(25009).result(0, "").putBytes(3601, b.bytes()));
      return;
    }
    case 25006: // one quest of the list
      if (p.getInt(3600) != Catalog.QUEST || r.quest == 0) {
        c.send(new Packet(25006).result(1, "没有这个任务"));
      } else {
        int kind = r.quest == 1 && r.questKills >= Catalog.QUEST_KILLS ? 2 : 0;
        c.send(new Packet(25006).result(0, "").putInt(3, kind).putBytes(3604, letter(r, kind)));
      }
      return;
    case 25007: // accept
      if (r.quest == 0) {
        r.quest = 1;
        r.questKills = 0;
        say(c, "接受了任务: " + Catalog.QUEST_TITLE);
      }
      return;
    case 25008: // hand in, with the chosen reward (3200)
      if (r.quest == 1 && r.questKills >= Catalog.QUEST_KILLS) {
        Catalog.Kind reward = null;
        for (int id : Catalog.QUEST_REWARDS) {
          reward = id == p.getInt(3200) ? Catalog.kind(id) : reward;
        }
        if (reward == null) {
          say(c, "请选择一件奖励物品");
          return;
        }
        if (!Goods.give(r.items, reward.id, 1, Goods.BAG)) {
          say(c, "背包已满");
          return;
        }
        r.quest = 5;
        r.exp += Catalog.QUEST_EXP;
        r.gold += Catalog.QUEST_GOLD;
        say(c, "完成了任务: " + Catalog.QUEST_TITLE + ",获得" + reward.name);
        stats(c);
        bag(c);
      } else {
        say(c, "任务还没有完成");
      }
      return;
    default: // 25012 give up
      if (r.quest == 1) {
        r.quest = 0;
        r.questKills = 0;
        say(c, "放弃了任务: " + Catalog.QUEST_TITLE);
      }
    }
  }

  // --- the world map ---

  private byte[] worldMap() {
    Blob b = new Blob().i32(Catalog.MAPS.length);
    for (int i = 0; i < Catalog.MAPS.length; i++) {
      int[] m = Catalog.MAPS[i];
      b.i32(m[0]).rstr(Catalog.MAP_NAMES[i]).i8(1).i16(m[1]).i16(m[2]).i16(m[1]).i16(m[2]);
      b.i32(m[3]).i32(m[4]).i32(m[5]).i32(m[6]).i32(0);
    }
    return b.bytes();
  }

  /**
   * The 结义榜 (OathShowcasePage.handleMessage 60007): its places hold the roles, highest level
   * first, each with a portrait sprite the client then asks for (24002); the rest stay empty.
   */
  private byte[] oathList() {
    List<World.Role> all = world.allRoles();
    java.util.Collections.sort(all, new java.util.Comparator<World.Role>() {
      public int compare(World.Role a, World.Role b) {
        return b.level != a.level ? b.level - a.level : b.exp - a.exp;
      }
    });
    Blob b = new Blob().i32(Catalog.OATH_PLACES);
    for (int i = 0; i < Catalog.OATH_PLACES; i++) {
      if (i < all.size()) {
        World.Role o = all.get(i);
        b.i32(Catalog.OATH_SPRITE + i).i8(1).rstr(o.name)
            .rstr(o.name + " 等级" + o.level + " " + mapName(o.map));
      } else {
        b.i32(0).i8(0).rstr("虚位以待").rstr("这个位置还没有人");
      }
    }
    return b.bytes();
  }

  private byte[] autoPath() {
    Blob b = new Blob().i32(2).str("NPC").i32(Catalog.NPC_IDS.length);
    for (int i = 0; i < Catalog.NPC_IDS.length; i++) {
      b.str(Catalog.NPC_NAMES[i]).i32(World.START_MAP).i32(Catalog.NPC_POS[i][0])
          .i32(Catalog.NPC_POS[i][1]);
    }
    b.str("地图").i32(Catalog.MAPS.length);
    for (int i = 0; i < Catalog.MAPS.length; i++) {
      b.str(Catalog.MAP_NAMES[i]).i32(Catalog.MAPS[i][0]).i32(World.START_X).i32(World.START_Y);
    }
    return b.bytes();
  }

  boolean handle(GameServer.Conn c, Packet p) {
    if (c.role == null) {
      return false;
    }
    World.Role r = c.role;
    switch (p.type) {
    case 23001:
      moved(c, p);
      return true;
    case 24001: { // a map the client lacks: the map and its tile image as a sync blob
      int map = p.getInt(3001);
      Blob b = new Blob().i32(Accounts.RESOURCE_VERSION).i32(2);
      b.i32(1).record(map, Art.map(map, mapName(map)));
      b.i32(2).record(Art.TILE_IMAGE, Art.png(Art.TILE, Art.TILE, 0x3C783C));
      c.send(new Packet(24001).result(0, "").putBytes(1012, b.bytes()));
      return true;
    }
    case 23203: { // players' details
      List<World.Role> list = new ArrayList<World.Role>();
      for (long id : p.getLongs(10015)) {
        World.Role o = world.role(id);
        if (o != null) {
          list.add(o);
        }
      }
      c.send(new Packet(23203).putBytes(10015, playerDetails(list)));
      return true;
    }
    case 23202:
      c.send(new Packet(23202).putBytes(10016, npcDetails(p.getLongs(10016))));
      return true;
    case 27011: {
      List<World.Role> list = new ArrayList<World.Role>();
      World.Role o = world.role(p.getLong(2053));
      if (o != null) {
        list.add(o);
        c.send(new Packet(27011).putBytes(10015, playerDetails(list)));
      }
      return true;
    }
    case 30009: { // teleport to a map of the world map
      int map = p.getInt(1);
      if (!knownMap(map)) {
        c.send(new Packet(30009).result(1, "无法到达那里"));
      } else {
        teleport(c, map, World.START_X, World.START_Y);
      }
      return true;
    }
    case 22011: // unstuck: back to the middle of the map
      teleport(c, r.map, World.START_X, World.START_Y);
      return true;
    case 60008:
      c.send(new Packet(60008).result(0, "").putBytes(16003, worldMap()));
      return true;
    case 60007:
      c.send(new Packet(60007).result(0, "").putBytes(16002, oathList()));
      return true;
    case 39002:
      c.send(new Packet(39002).result(0, "").putBytes(3500, autoPath()));
      return true;
    case 23300:
      talk(c, p.getLong(2053));
      return true;
    case 25005:
      service(c, p);
      return true;
    case 25006:
    case 25007:
    case 25008:
    case 25009:
    case 25012:
      quests(c, p);
      return true;
    case 39305:
      killed(c, p.getLong(3020));
      return true;
    case 26005:
    case 26006:
      hit(c, p);
      return true;
    case 26011: { // an item used from the hot-key bar: one fewer in the bag, as on 36004
      World.Item item = Goods.first(r, p.getInt(3200));
      if (item != null) {
        Goods.take(r, item, 1);
      }
      return true;
    }
    case 26010: // fights with monsters are worked out by the client
    case 26013:
    case 26014:
    case 50054:
      return true;
    case 24009: { // save a hot-key slot: 1, slot, state, id, count, icon
      byte[] b = p.getBytes(3013);
      if (b != null && b.length == 24) {
        int slot = app.codec.ByteCodec.bytesToInt(b, 4);
        int state = app.codec.ByteCodec.bytesToInt(b, 8);
        if (state == 0) {
          r.hotKeys.remove(slot);
        } else {
          r.hotKeys.put(slot, new int[] {state, app.codec.ByteCodec.bytesToInt(b, 12),
              app.codec.ByteCodec.bytesToInt(b, 16), app.codec.ByteCodec.bytesToInt(b, 20)});
        }
      }
      c.send(new Packet(24009).result(0, "")); // ends the wait PlayerPanel shows after binding
      return true;
    }
    case 24012: { // reset the hot-key bar: the reply clears every slot (state 0) of the client's bar
      r.hotKeys.clear();
      Blob cleared = new Blob().i32(36);
      for (int i = 0; i < 36; i++) {
        cleared.i32(i).i32(0).i32(0).i32(0).i32(0);
      }
      c.send(new Packet(24012).result(0, "").putBytes(3013, cleared.bytes()));
      return true;
    }
    case 26017:
      r.pk = p.getInt(1) == 1;
      attrs(c, 0, 2070, r.pk ? 1 : 0); // the PK flag the system menu's label reads
      say(c, r.pk ? "PK模式已开启" : "PK模式已关闭");
      return true;
    default:
      return false;
    }
  }
}
