package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * What the stand-in keeps while it runs: accounts, their roles and what the roles own, guilds,
 * and the monsters of each map. Callers lock the World while they read or change it.
 */
final class World {
  /** The map every new role starts on (MapScreen's default map id). */
  static final int START_MAP = 151000001;
  /** Sprite sheet (2044) and animation (2056) ids of every role. */
  static final int BODY = 140000001, MOTION = 140000002;
  static final int MAX_ROLES = 2;
  /** Where roles start and come back to: the middle of a map. */
  static final int START_X = Art.MAP_COLS * Art.TILE / 2, START_Y = Art.MAP_ROWS * Art.TILE / 2;

  static final class Account {
    final String name;
    String password;
    final List<Role> roles = new ArrayList<Role>();

    Account(String name, String password) {
      this.name = name;
      this.password = password;
    }
  }

  static final class Role {
    final long id;
    final Account account;
    String name;
    int sex;
    int level = 1, exp = 0, gold = 1000, skillPoints = 5;
    int hp = 100, mp = 60, maxHp = 100, maxMp = 60;
    int points = 0; // 2058: bought with money, which never succeeds here
    int map = START_MAP;
    int x = START_X, y = START_Y, direction, layer;
    final List<Item> items = new ArrayList<Item>();
    final List<Item> store = new ArrayList<Item>();
    final int[] skillLevels = new int[Catalog.SKILLS.length];
    /** Hot-key bar: slot -> {state, id, count, icon}. */
    final Map<Integer, int[]> hotKeys = new LinkedHashMap<Integer, int[]>();
    final Set<Long> friends = new LinkedHashSet<Long>();
    final Set<Long> blocked = new LinkedHashSet<Long>();
    final List<Mail> mails = new ArrayList<Mail>();
    Guild guild;
    List<Role> team;
    boolean pk, worldMuted;
    /** Quest state: 0 none, 1 taken, 5 done (handed in); kills counted while taken. */
    int quest, questKills;

    Role(long id, Account account, String name, int sex) {
      this.id = id;
      this.account = account;
      this.name = name;
      this.sex = sex;
    }

    int attack() {
      int a = 20;
      for (Item i : items) {
        a += i.group == 0 ? i.kind().attack + 2 * i.refine : 0;
      }
      return a;
    }

    int defense() {
      int d = 10;
      for (Item i : items) {
        d += i.group == 0 ? i.kind().defense + i.refine : 0;
      }
      return d;
    }

    /** One entry of the role list (PacketHandler.parseCharacters). */
    void writeTo(Blob b) {
      b.i64(id).str(name);
      b.i32(level).i32(sex).i32(hp).i32(mp).i32(maxHp).i32(maxMp);
      for (int stat = 2007; stat <= 2022; stat++) {
        b.i32(stat == 2011 ? attack() : stat == 2014 ? defense() : 10);
      }
      b.i32(exp).i32(0); // 2025 experience, reputation
      b.i32(0).i32(0).i32(0).i32(skillPoints); // 2023, 2024, 2026, 2062
      b.i32(6); // move step
      b.i32(0).i32(BODY).i32(0).i32(MOTION); // 2043 weapon, 2044 body, 2045 shield, 2056 motion
      b.i32(0).i32(gold).i32(points).i32(map); // 2046, 2047 gold, 2058 points, map
      b.i8(direction).i8(layer).i16(x).i16(y);
      b.i32(pk ? 1 : 0).i32(0).i32(0); // PK on (Unit.pkEnabled, attribute 2070), rank, faction
    }
  }

  /** One stack of an item kind, at a place: group 0 worn (slot = category), 1 and 2 bag. */
  static final class Item {
    final int kindId;
    int group, slot, count, refine;

    Item(int kindId, int group, int slot, int count) {
      this.kindId = kindId;
      this.group = group;
      this.slot = slot;
      this.count = count;
    }

    Catalog.Kind kind() {
      return Catalog.kind(kindId);
    }
  }

  static final class Mail {
    final String id, title, text, sender;
    final long senderId;
    int status; // 0 unread, 1 read, 2 kept

    Mail(String id, String title, String text, String sender, long senderId) {
      this.id = id;
      this.title = title;
      this.text = text;
      this.sender = sender;
      this.senderId = senderId;
    }
  }

  static final class Guild {
    final long id;
    final String name;
    final List<Role> members = new ArrayList<Role>();

    Guild(long id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /** A monster: its map and place; dead ones come back after a while. */
  static final class Monster {
    final long id;
    final int map, x, y;
    long deadUntil;

    Monster(long id, int map, int x, int y) {
      this.id = id;
      this.map = map;
      this.x = x;
      this.y = y;
    }
  }

  final List<Guild> guilds = new ArrayList<Guild>();
  private final Map<Integer, List<Monster>> monsters = new HashMap<Integer, List<Monster>>();
  private long nextGuildId = 5001;
  private int nextMailId = 1;

  private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  private final Map<Long, Role> roles = new LinkedHashMap<Long, Role>();
  private long nextRoleId = 10001;
  private int nextGenerated = 1;

  /**
   * A role the stand-in plays itself, always on the start map: the other side of a trade (it
   * buys what it is offered, see Social), and the leader of a first guild to join.
   */
  final Role merchant = createRole(register("#standin", ""), "行商", 1);

  {
    merchant.gold = 1000000;
    merchant.x = START_X + 48;
    createGuild(merchant, "天下会");
  }

  synchronized Account account(String name) {
    return name == null ? null : accounts.get(name.trim());
  }

  /** A new account, or null when the name is taken. */
  synchronized Account register(String name, String password) {
    name = name.trim();
    if (accounts.containsKey(name)) {
      return null;
    }
    Account a = new Account(name, password.trim());
    accounts.put(name, a);
    return a;
  }

  /** An account name no one has yet. */
  synchronized String freeAccountName() {
    String name;
    do {
      name = String.valueOf(10001000 + nextGenerated++); // 6-11 digits, as the register screen asks
    } while (accounts.containsKey(name));
    return name;
  }

  synchronized Role role(long id) {
    return roles.get(id);
  }

  synchronized Role roleNamed(String name) {
    for (Role r : roles.values()) {
      if (r.name.equals(name)) {
        return r;
      }
    }
    return null;
  }

  synchronized List<Role> allRoles() {
    return new ArrayList<Role>(roles.values());
  }

  /** A new role, or null when the name is taken. */
  synchronized Role createRole(Account a, String name, int sex) {
    if (roleNamed(name) != null) {
      return null;
    }
    Role r = new Role(nextRoleId++, a, name, sex);
    r.items.add(new Item(Catalog.SWORD, 0, Catalog.kind(Catalog.SWORD).category, 1));
    r.items.add(new Item(Catalog.ROBE, 1, 0, 1));
    r.items.add(new Item(Catalog.HERB, 2, 0, 5));
    r.items.add(new Item(Catalog.PILL, 2, 1, 3));
    r.items.add(new Item(Catalog.STONE, 2, 2, 2));
    r.hotKeys.put(0, new int[] {1, Catalog.BASIC_ATTACK, 1, Catalog.ICON});
    r.hotKeys.put(1, new int[] {2, Catalog.HERB, 5, Catalog.ICON});
    roles.put(r.id, r);
    a.roles.add(r);
    return r;
  }

  synchronized boolean deleteRole(Account a, long id) {
    Role r = roles.get(id);
    if (r == null || r.account != a) {
      return false;
    }
    roles.remove(id);
    a.roles.remove(r);
    if (r.guild != null) {
      r.guild.members.remove(r);
    }
    return true;
  }

  /** False when another role has the name. */
  synchronized boolean rename(Role r, String name) {
    Role other = roleNamed(name);
    if (other != null && other != r) {
      return false;
    }
    r.name = name;
    return true;
  }

  /** The role list field (10003) of an account. */
  synchronized byte[] roleList(Account a) {
    Blob b = new Blob().i32(a.roles.size());
    for (Role r : a.roles) {
      r.writeTo(b);
    }
    return b.bytes();
  }

  synchronized Guild guild(long id) {
    for (Guild g : guilds) {
      if (g.id == id) {
        return g;
      }
    }
    return null;
  }

  /** A new guild led by the role, or null when the name is taken. */
  synchronized Guild createGuild(Role leader, String name) {
    for (Guild g : guilds) {
      if (g.name.equals(name)) {
        return null;
      }
    }
    Guild g = new Guild(nextGuildId++, name);
    g.members.add(leader);
    leader.guild = g;
    guilds.add(g);
    return g;
  }

  synchronized String nextMailId() {
    return "m" + nextMailId++;
  }

  /** The monsters of a map, placed on first use. */
  synchronized List<Monster> monsters(int map) {
    List<Monster> list = monsters.get(map);
    if (list == null) {
      list = new ArrayList<Monster>();
      for (int i = 0; i < Catalog.MONSTERS_PER_MAP; i++) {
        list.add(new Monster(Catalog.MONSTER_BASE + (map % 1000) * 100 + i, map, 96 + 96 * i, 96));
      }
      monsters.put(map, list);
    }
    return list;
  }

  synchronized Monster monster(long id) {
    for (List<Monster> list : monsters.values()) {
      for (Monster m : list) {
        if (m.id == id) {
          return m;
        }
      }
    }
    return null;
  }
}
