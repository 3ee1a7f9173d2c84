package standin;

import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * The account path: client check, generated account, register, login, change password, server
 * list, game login with the role list, create / delete / rename a role, enter the world, and the
 * sprite packs the client asks for.
 */
final class Accounts {
  /** Resource version the sync blob of the game login carries. */
  static final int RESOURCE_VERSION = 3;
  /** The current client version; the client check asks older ones to update. */
  static final String CLIENT_VERSION = "0.5.5";

  private final GameServer server;
  private final World world;
  private final Random random = new Random();

  Accounts(GameServer server) {
    this.server = server;
    this.world = server.world;
  }

  boolean handle(GameServer.Conn c, Packet p) {
    switch (p.type) {
    case 37001: // client check: a client older than CLIENT_VERSION is asked to update
      if (older(p.getString(1005), CLIENT_VERSION)) {
        c.send(new Packet(37001).result(1, "发现新版本" + CLIENT_VERSION + ",是否现在更新?"));
      } else {
        c.send(new Packet(37001).result(0, ""));
      }
      return true;
    case 20805: // a free account name and a password, which the client then registers
      c.send(new Packet(20805).result(0, "").putString(1000, world.freeAccountName())
          .putString(1002, String.valueOf(100000 + random.nextInt(900000))));
      return true;
    case 20801:
      register(c, p);
      return true;
    case 20800:
      login(c, p);
      return true;
    case 21010:
      changePassword(c, p);
      return true;
    case 21000:
      gameLogin(c, p);
      return true;
    case 21003:
      createRole(c, p);
      return true;
    case 21004:
      deleteRole(c, p);
      return true;
    case 21009:
      rename(c, p);
      return true;
    case 22005:
      enter(c, p);
      return true;
    case 21001: // traffic report on leaving the world or the game: no reply
      server.play.left(c);
      return true;
    case 24002:
      c.send(new Packet(24002).putBytes(3003, Art.pack(p.getInts(3003), 4)));
      return true;
    case 24003:
      c.send(new Packet(24003).putBytes(3004, Art.pack(p.getInts(3004), 3)));
      return true;
    default:
      return false;
    }
  }

  /** Whether version a ("0.5.4") is older than b, compared part by part. */
  static boolean older(String a, String b) {
    String[] x = (a == null ? "" : a.trim()).split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < y.length; i++) {
      int u;
      try {
        u = i < x.length ? Integer.parseInt(x[i]) : 0;
      } catch (NumberFormatException e) {
        return true;
      }
      int v = Integer.parseInt(y[i]);
      if (u != v) {
        return u < v;
      }
    }
    return false;
  }

  private static boolean blank(String s) {
    return s == null || s.trim().length() == 0;
  }

  private void register(GameServer.Conn c, Packet p) {
    String name = p.getString(1000);
    String password = p.getString(1002);
    if (blank(name) || blank(password)) {
      c.send(new Packet(20801).result(1, "账号和密码不能为空").putString(1000, world.freeAccountName())
          .putString(1002, blank(password) ? "123456" : password));
      return;
    }
    World.Account a = world.register(name, password);
    if (a == null) {
      c.send(new Packet(20801).result(2, "该账号已被注册,请换一个").putString(1000, world.freeAccountName())
          .putString(1002, password));
      return;
    }
    c.account = a;
    c.send(serverList(new Packet(20801).result(0, "注册成功")));
  }

  private void login(GameServer.Conn c, Packet p) {
    World.Account a = world.account(p.getString(1000));
    String password = p.getString(1002);
    if (a == null) {
      c.send(new Packet(20800).result(1, "账号不存在"));
    } else if (password == null || !a.password.equals(password.trim())) {
      c.send(new Packet(20800).result(2, "密码错误"));
    } else {
      c.account = a;
      c.send(serverList(new Packet(20800).result(0, "")));
    }
  }

  /** The server list: one server, this process. */
  private Packet serverList(Packet p) {
    return p.putInt(1100, 1).putBytes(1001, new byte[] {1, 2, 3, 4}).putInts(500, new int[] {1})
        .putInts(501, new int[] {0}).putStrings(502, new String[] {"本地服务器"})
        .putStrings(503, new String[] {""}).putStrings(504, new String[] {"127.0.0.1"})
        .putInts(505, new int[] {server.port()});
  }

  private void changePassword(GameServer.Conn c, Packet p) {
    World.Account a = world.account(p.getString(1000));
    String old = p.getString(1002);
    String fresh = p.getString(1013);
    Packet r = new Packet(21010);
    if (a == null) {
      r.result(1, "账号不存在");
    } else if (old == null || !a.password.equals(old.trim())) {
      r.result(2, "原密码错误");
    } else if (blank(fresh)) {
      r.result(3, "新密码不能为空");
    } else {
      synchronized (world) {
        a.password = fresh.trim();
      }
      r.result(0, "密码修改成功").putString(1000, a.name).putString(1002, a.password);
    }
    c.send(r);
  }

  private void gameLogin(GameServer.Conn c, Packet p) {
    World.Account a = world.account(p.getString(1000));
    String password = p.getString(1002);
    Packet r = new Packet(21000);
    if (a == null || password == null || !a.password.equals(password.trim())) {
      c.send(r.result(1, "账号或密码错误").putLong(506, p.getLong(506))
          .putLong(507, System.currentTimeMillis()));
      return;
    }
    c.account = a;
    boolean none;
    synchronized (world) {
      none = a.roles.isEmpty();
    }
    if (none) {
      r.result(3003, "").putString(2000, suggestName()).putString(2002, "男");
    } else {
      r.result(0, "");
    }
    r.putLong(506, p.getLong(506)).putLong(507, System.currentTimeMillis());
    c.send(r.putBytes(1012, sync(a)).putBytes(10003, world.roleList(a)));
  }

  private String suggestName() {
    String name;
    do {
      name = "侠客" + (100 + random.nextInt(900));
    } while (world.roleNamed(name) != null);
    return name;
  }

  /**
   * The resource sync of the game login (PacketHandler.handleSyncPacket): the maps of the
   * account's roles and the start map, the tile image, and the roles' sprite sheet and animation.
   */
  private byte[] sync(World.Account a) {
    Set<Integer> maps = new LinkedHashSet<Integer>();
    maps.add(World.START_MAP);
    synchronized (world) {
      for (World.Role r : a.roles) {
        maps.add(r.map);
      }
    }
    Blob b = new Blob().i32(RESOURCE_VERSION).i32(maps.size() + 3);
    for (int id : maps) {
      b.i32(1).record(id, Art.map(id, Play.mapName(id)));
    }
    b.i32(2).record(Art.TILE_IMAGE, Art.png(Art.TILE, Art.TILE, 0x3C783C));
    b.i32(4).record(World.BODY, Art.tileSet(World.BODY));
    b.i32(3).record(World.MOTION, Art.animation(World.MOTION));
    return b.bytes();
  }

  private void createRole(GameServer.Conn c, Packet p) {
    String name = p.getString(2000);
    Packet r = new Packet(21003);
    if (c.account == null) {
      r.result(1, "请先登录");
    } else if (blank(name)) {
      r.result(2, "请输入您的昵称");
    } else if (c.account.roles.size() >= World.MAX_ROLES) {
      r.result(3, "角色已满,不能再创建");
    } else if (world.createRole(c.account, name.trim(), p.getInt(2002) == 1 ? 1 : 0) == null) {
      r.result(4, "该昵称已被使用,请换一个");
    } else {
      r.result(0, "创建成功").putBytes(10003, world.roleList(c.account));
    }
    c.send(r);
  }

  private void deleteRole(GameServer.Conn c, Packet p) {
    Packet r = new Packet(21004);
    if (c.account == null || !world.deleteRole(c.account, p.getLong(2053))) {
      r.result(1, "角色不存在");
    } else {
      r.result(0, "删除成功").putBytes(10003, world.roleList(c.account));
    }
    c.send(r);
  }

  private void rename(GameServer.Conn c, Packet p) {
    String name = p.getString(2000);
    Packet r = new Packet(21009);
    if (c.role == null) {
      r.result(1, "请先进入游戏");
    } else if (blank(name)) {
      r.result(2, "请输入您的昵称");
    } else if (!world.rename(c.role, name.trim())) {
      r.result(3, "该昵称已被使用,请换一个");
    } else {
      c.role.sex = p.getInt(2002) == 1 ? 1 : 0;
      r.result(0, "修改成功");
    }
    c.send(r);
  }

  private void enter(GameServer.Conn c, Packet p) {
    World.Role role = world.role(p.getLong(2053));
    if (c.account == null || role == null || role.account != c.account) {
      c.send(new Packet(22005).result(1, "角色不存在"));
      return;
    }
    server.play.enter(c, role);
  }
}
