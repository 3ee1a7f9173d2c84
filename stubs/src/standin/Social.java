package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * Requests between roles: chat, friends, team, guild, mail, trade, player search and view.
 */
final class Social {
  private final GameServer server;
  private final World world;
  /** Trades in progress: each role's partner, offer (kind id -> count; -100 gold) and lock. */
  private final Map<World.Role, World.Role> partner = new HashMap<World.Role, World.Role>();
  private final Map<World.Role, int[]> offer = new HashMap<World.Role, int[]>();
  private final Map<World.Role, Boolean> locked = new HashMap<World.Role, Boolean>();

  Social(GameServer server) {
    this.server = server;
    this.world = server.world;
  }

  private GameServer.Conn online(World.Role r) {
    return r == null ? null : server.connOf(r);
  }

  // --- chat ---

  /** A chat line (29000) to everyone it is for: 1 private, 2 guild, 3 world, 4 team, 5 map. */
  private void chat(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    int channel = p.getInt(3009);
    String text = p.getString(3010);
    List<World.Role> to = new ArrayList<World.Role>();
    if (channel == 1) {
      World.Role t = p.getLong(3014) != 0 ? world.role(p.getLong(3014))
          : world.roleNamed(p.getString(3011));
      if (online(t) == null) {
        Play.say(c, "对方不在线");
        return;
      }
      to.add(t);
      to.add(r);
    } else if (channel == 2 && r.guild != null) {
      to.addAll(r.guild.members);
    } else if (channel == 4 && r.team != null) {
      to.addAll(r.team);
    } else if (channel == 3 || channel == 5) {
      for (GameServer.Conn o : server.conns()) {
        if (o.role != null && (channel == 3 || o.role.map == r.map)) {
          to.add(o.role);
        }
      }
    } else {
      Play.say(c, channel == 2 ? "你还没有加入帮会" : "你还没有队伍");
      return;
    }
    for (World.Role t : to) {
      GameServer.Conn o = online(t);
      if (o != null && !t.blocked.contains(r.id) && !(channel == 3 && t.worldMuted)) {
        o.send(new Packet(29000).result(0, "").putInt(3009, channel).putString(2000, r.name)
            .putString(3011, p.getString(3011)).putString(3010, text).putLong(3014, r.id));
      }
    }
  }

  // --- friends ---

  /** The friend list (PacketHandler.parseNotices form): state 0 online. */
  private byte[] friends(World.Role r) {
    Blob b = new Blob().i32(r.friends.size());
    for (long id : r.friends) {
      World.Role f = world.role(id);
      b.i64(id).str(f == null ? "?" : f.name).i32(online(f) != null ? 0 : 1).i32(f == null ? 0 : f.level);
    }
    return b.bytes();
  }

  private Packet friendList(int type, World.Role r, String message) {
    Packet p = new Packet(type);
    if (r.friends.isEmpty() && type == 27008) {
      return p.result(1, "你还没有好友");
    }
    return p.result(0, message).putBytes(6005, friends(r));
  }

  // --- team ---

  private void teamFlags(List<World.Role> team) {
    for (World.Role m : team) {
      GameServer.Conn o = online(m);
      if (o != null && team.size() > 1) {
        Blob b = new Blob().i32(team.size() - 1);
        for (World.Role other : team) {
          if (other != m) {
            b.i64(other.id).i32(1);
          }
        }
        o.send(new Packet(23005).putBytes(10020, b.bytes()));
      }
    }
  }

  /** A role no longer in a team: 23005 with only its own entry empties its team list. */
  private void alone(World.Role r) {
    GameServer.Conn o = online(r);
    if (o != null) {
      o.send(new Packet(23005).putBytes(10020, new Blob().i32(1).i64(r.id).i32(1).bytes()));
    }
  }

  private void leaveTeam(World.Role r) {
    List<World.Role> team = r.team;
    if (team == null) {
      return;
    }
    team.remove(r);
    r.team = null;
    alone(r);
    for (World.Role m : team) {
      Play.say(online(m), r.name + "离开了队伍");
    }
    if (team.size() == 1) {
      team.get(0).team = null;
      alone(team.get(0));
    } else {
      teamFlags(team);
    }
  }

  // --- guild ---

  /** Guild members (PacketHandler.parseRewards form): state 0 online, rank 1 leader. */
  private byte[] members(World.Guild g) {
    Blob b = new Blob().i32(g.members.size());
    for (World.Role m : g.members) {
      b.i64(m.id).str(m.name).i32(online(m) != null ? 0 : 1).i32(m.level).i32(m == g.members.get(0) ? 1 : 2);
    }
    return b.bytes();
  }

  private void guild(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    World.Guild g = r.guild;
    Packet reply = new Packet(p.type);
    switch (p.type) {
    case 32001: { // create
      String name = p.getString(8000);
      if (g != null) {
        reply.result(1, "你已经加入了帮会");
      } else if (name == null || name.trim().length() == 0) {
        reply.result(2, "请输入帮会名称");
      } else if (world.createGuild(r, name.trim()) == null) {
        reply.result(3, "该帮会名称已被使用");
      } else {
        reply.result(0, "创建帮会" + name.trim() + "成功");
      }
      break;
    }
    case 32012: { // join
      World.Guild to = world.guild(p.getLong(8011));
      if (g != null) {
        reply.result(1, "你已经加入了帮会");
      } else if (to == null) {
        reply.result(2, "帮会不存在");
      } else {
        to.members.add(r);
        r.guild = to;
        reply.result(0, "加入了帮会" + to.name);
      }
      break;
    }
    case 32010: // members
      if (g == null) {
        reply.result(1, "你还没有加入帮会");
      } else {
        reply.result(0, "").putString(8000, g.name).putBytes(8002, members(g));
      }
      break;
    case 32004: { // kick
      World.Role m = world.role(p.getLong(2053));
      if (g == null || g.members.get(0) != r) {
        reply.result(1, "只有会长可以开除会员");
      } else if (m == null || m == r || m.guild != g) {
        reply.result(2, "该玩家不是本帮会员");
      } else {
        g.members.remove(m);
        m.guild = null;
        Play.say(online(m), "你被开除出了帮会" + g.name);
        reply.result(0, "开除了" + m.name).putBytes(8002, members(g));
      }
      break;
    }
    case 32002: { // invite: the invited role joins
      World.Role m = p.has(2053) ? world.role(p.getLong(2053)) : world.roleNamed(p.getString(2000));
      if (g == null) {
        Play.say(c, "你还没有加入帮会");
      } else if (m == null || m.guild != null) {
        Play.say(c, m == null ? "没有这个玩家" : m.name + "已经加入了帮会");
      } else {
        g.members.add(m);
        m.guild = g;
        Play.say(c, m.name + "加入了帮会");
        Play.say(online(m), r.name + "邀请你加入了帮会" + g.name);
      }
      return;
    }
    case 32003: // leave
    case 32006: // dismiss
      if (g == null) {
        Play.say(c, "你还没有加入帮会");
      } else if (p.type == 32003 && g.members.get(0) == r && g.members.size() > 1) {
        Play.say(c, "会长不能离开帮会,请先解散");
      } else {
        boolean disband = p.type == 32006 && g.members.get(0) == r;
        List<World.Role> gone = disband
            ? new ArrayList<World.Role>(g.members) : java.util.Collections.singletonList(r);
        for (World.Role m : gone) {
          g.members.remove(m);
          m.guild = null;
          Play.say(online(m), disband ? "帮会" + g.name + "已解散" : "你离开了帮会" + g.name);
        }
        if (g.members.isEmpty()) {
          world.guilds.remove(g);
        }
      }
      return;
    default:
      return;
    }
    c.send(reply);
  }

  // --- mail ---

  private void mail(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    if (p.type == 39203) { // send
      World.Role to = p.has(2053) ? world.role(p.getLong(2053)) : world.roleNamed(p.getString(2000));
      if (to == null) {
        Play.say(c, "收件人不存在");
        return;
      }
      to.mails.add(new World.Mail(world.nextMailId(), p.getString(13001), p.getString(13002), r.name, r.id));
      Play.say(online(to), "你收到了" + r.name + "的邮件");
      return;
    }
    if (p.type == 39200) { // list (PacketHandler.parseChats form)
      Blob b = new Blob();
      for (World.Mail m : r.mails) {
        b.str(m.id).str(m.title).str(m.text).str(m.sender).i64(m.senderId).i32(m.status);
      }
      c.send(new Packet(39200).result(0, "").putInt(13005, r.mails.size()).putBytes(13006, b.bytes()));
      return;
    }
    World.Mail mail = null;
    for (World.Mail m : r.mails) {
      if (m.id.equals(p.getString(13003))) {
        mail = m;
      }
    }
    if (p.type == 39205) { // read
      if (mail != null && mail.status == 0) {
        mail.status = 1;
      }
      return;
    }
    Packet reply = new Packet(p.type);
    if (mail == null) {
      reply.result(1, "邮件不存在");
    } else if (p.type == 39201) {
      r.mails.remove(mail);
      reply.result(0, "邮件已删除");
    } else {
      mail.status = 2;
      reply.result(0, "邮件已保存");
    }
    c.send(reply);
  }

  // --- trade ---

  /** An offer as the partner sees it (PacketHandler.parseSimpleItems form). */
  private static byte[] shown(int[] offer) {
    Blob b = new Blob().i32(offer.length / 2);
    for (int i = 0; i < offer.length; i += 2) {
      Catalog.Kind k = Catalog.kind(offer[i]);
      b.i32(offer[i]).str(k == null ? "金" : k.name).i32(offer[i + 1]);
    }
    return b.bytes();
  }

  private static int[] readPairs(byte[] b) {
    if (b == null || b.length < 4) {
      return new int[0];
    }
    int n = app.codec.ByteCodec.bytesToInt(b, 0);
    int[] a = new int[Math.max(0, Math.min(n, (b.length - 4) / 8)) * 2];
    for (int i = 0; i < a.length; i++) {
      a[i] = app.codec.ByteCodec.bytesToInt(b, 4 + 4 * i);
    }
    return a;
  }

  /** Whether the role has what it offers. */
  private static boolean has(World.Role r, int[] offer) {
    for (int i = 0; i < offer.length; i += 2) {
      int have = 0;
      if (offer[i] == -100) {
        have = r.gold;
      } else {
        for (World.Item item : r.items) {
          have += item.kindId == offer[i] && item.group != 0 ? item.count : 0;
        }
      }
      if (have < offer[i + 1]) {
        return false;
      }
    }
    return true;
  }

  private static void move(World.Role from, World.Role to, int[] offer) {
    for (int i = 0; i < offer.length; i += 2) {
      if (offer[i] == -100) {
        from.gold -= offer[i + 1];
        to.gold += offer[i + 1];
        continue;
      }
      for (int left = offer[i + 1]; left > 0;) {
        World.Item item = Goods.first(from, offer[i]);
        int n = Math.min(left, item.count);
        Goods.take(from, item, n);
        Goods.give(to.items, offer[i], n, Goods.BAG);
        left -= n;
      }
    }
  }

  /** The merchant's offer for an offer: the sell price of the goods, and a 回气丹 for money. */
  private int[] merchantOffer(int[] theirs) {
    World.Role m = world.merchant;
    if (Goods.first(m, Catalog.PILL) == null) {
      Goods.give(m.items, Catalog.PILL, 20, Goods.BAG);
    }
    int gold = 0;
    boolean money = false;
    for (int i = 0; i < theirs.length; i += 2) {
      Catalog.Kind k = Catalog.kind(theirs[i]);
      money |= theirs[i] == -100 && theirs[i + 1] > 0;
      gold += k == null ? 0 : k.sellPrice * theirs[i + 1];
    }
    List<Integer> o = new ArrayList<Integer>();
    if (gold > 0) {
      o.add(-100);
      o.add(gold);
    }
    if (money) {
      o.add(Catalog.PILL);
      o.add(1);
    }
    int[] a = new int[o.size()];
    for (int i = 0; i < a.length; i++) {
      a[i] = o.get(i);
    }
    return a;
  }

  /** Ends the role's trade: 30008 with the code and a text to each side (none when null). */
  private void endTrade(World.Role r, int code, String mine, String theirs) {
    World.Role o = partner.remove(r);
    offer.remove(r);
    locked.remove(r);
    if (o != null) {
      partner.remove(o);
      offer.remove(o);
      locked.remove(o);
      GameServer.Conn oc = online(o);
      if (oc != null) {
        oc.send(new Packet(30008).result(code, theirs));
      }
    }
    GameServer.Conn rc = online(r);
    if (rc != null && mine != null) {
      rc.send(new Packet(30008).result(code, mine));
    }
  }

  private void trade(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    switch (p.type) {
    case 30005: { // ask to trade: both screens open
      World.Role t = world.role(p.getLong(2053));
      GameServer.Conn tc = online(t);
      if (tc == null && t != world.merchant || t == r || t.map != r.map) {
        c.send(new Packet(30005).result(1, "对方不在附近"));
      } else if (partner.containsKey(t) || partner.containsKey(r)) {
        c.send(new Packet(30005).result(2, "对方正在交易中"));
      } else {
        partner.put(r, t);
        partner.put(t, r);
        offer.put(r, new int[0]);
        offer.put(t, new int[0]);
        c.send(new Packet(30005).result(0, "").putLong(2053, t.id).putString(2000, t.name));
        if (tc != null) {
          tc.send(new Packet(30005).result(0, "").putLong(2053, r.id).putString(2000, r.name));
        }
      }
      return;
    }
    case 30006: // offer changed: both unlock
    case 30007: { // lock; when both are locked the goods change hands
      World.Role t = partner.get(r);
      if (t == null) {
        return;
      }
      int[] mine = readPairs(p.getBytes(5000));
      if (!has(r, mine)) {
        Play.say(c, "你没有足够的物品或金钱");
        return;
      }
      offer.put(r, mine);
      if (p.type == 30006) {
        locked.remove(r);
        locked.remove(t);
      } else {
        locked.put(r, true);
      }
      if (t == world.merchant) { // the stand-in's side answers each offer, and locks when r does
        offer.put(t, merchantOffer(mine));
        if (p.type == 30007) {
          locked.put(t, true);
        }
        c.send(new Packet(p.type).putBytes(5001, shown(offer.get(t))));
      } else {
        online(t).send(new Packet(p.type).putBytes(5001, shown(mine)));
      }
      if (locked.containsKey(r) && locked.containsKey(t)) {
        int[] theirs = offer.get(t);
        if (!has(t, theirs)) {
          endTrade(r, 1, "交易失败", "交易失败");
          return;
        }
        move(r, t, mine);
        move(t, r, theirs);
        endTrade(r, 0, "交易成功", "交易成功");
        for (World.Role m : new World.Role[] {r, t}) {
          if (online(m) != null) {
            Play.bag(online(m));
            Play.stats(online(m));
          }
        }
      }
      return;
    }
    default: // 30010 leave
      endTrade(r, 1, null, "对方取消了交易");
    }
  }

  // --- search and view ---

  private void search(GameServer.Conn c, String name) {
    List<World.Role> found = new ArrayList<World.Role>();
    for (World.Role o : world.allRoles()) {
      if (name != null && o.name.contains(name.trim())) {
        found.add(o);
      }
    }
    if (found.isEmpty()) {
      c.send(new Packet(25014).result(1, "没有找到该玩家"));
      return;
    }
    Blob b = new Blob();
    for (World.Role o : found) {
      b.str(o.name).i64(o.id).i32(o.level);
    }
    c.send(new Packet(25014).result(0, "").putInt(2057, found.size()).putBytes(7000, b.bytes()));
  }

  private String describe(World.Role o) {
    return o.name + "\n等级: " + o.level + "\n性别: " + (o.sex == 1 ? "男" : "女") + "\n帮会: "
        + (o.guild == null ? "无" : o.guild.name) + "\n" + (online(o) != null ? "在线" : "离线");
  }

  /** The 结义展示 list (OathShowcasePage): the first roles there are. */
  private byte[] showcase() {
    List<World.Role> all = world.allRoles();
    List<World.Role> shown = all.subList(0, Math.min(4, all.size()));
    Blob b = new Blob().i32(shown.size());
    for (World.Role o : shown) {
      b.i32(World.BODY).i8(1).rstr(o.name).rstr(o.level + "级");
    }
    return b.bytes();
  }

  /** The role leaves the world: its trade ends and it leaves its team. */
  void left(GameServer.Conn c) {
    endTrade(c.role, 1, null, "对方取消了交易");
    leaveTeam(c.role);
  }

  boolean handle(GameServer.Conn c, Packet p) {
    if (c.role == null) {
      return false;
    }
    World.Role r = c.role;
    switch (p.type) {
    case 29000:
      chat(c, p);
      return true;
    case 29004: // mute the world channel
      r.worldMuted = p.getInt(1) == 1;
      Play.say(c, r.worldMuted ? "已屏蔽世界频道" : "已取消屏蔽世界频道");
      return true;
    case 29005: { // block a player
      World.Role o = world.role(p.getLong(2053));
      if (o != null) {
        if (p.getInt(1) == 1) {
          r.blocked.add(o.id);
        } else {
          r.blocked.remove(o.id);
        }
        Play.say(c, (p.getInt(1) == 1 ? "已屏蔽" : "已取消屏蔽") + o.name);
      }
      return true;
    }
    case 27006: { // add a friend
      World.Role o = p.getLong(2053) != 0 ? world.role(p.getLong(2053)) : world.roleNamed(p.getString(2000));
      if (o == null || o == r) {
        Play.say(c, "没有这个玩家");
      } else {
        r.friends.add(o.id);
        Play.say(c, "已将" + o.name + "加为好友");
      }
      return true;
    }
    case 27007:
      r.friends.remove(p.getLong(2053));
      c.send(friendList(27007, r, "已删除好友"));
      return true;
    case 27008:
      c.send(friendList(27008, r, ""));
      return true;
    case 27001: { // invite to the team: the invited role joins
      World.Role o = world.role(p.getLong(2100));
      if (online(o) == null || o == r) {
        Play.say(c, "对方不在线");
      } else if (o.team != null) {
        Play.say(c, o.name + "已经有队伍了");
      } else {
        if (r.team == null) {
          r.team = new ArrayList<World.Role>();
          r.team.add(r);
        }
        r.team.add(o);
        o.team = r.team;
        Play.say(c, o.name + "加入了队伍");
        Play.say(online(o), "你加入了" + r.name + "的队伍");
        teamFlags(r.team);
      }
      return true;
    }
    case 27003: { // the leader sends a member away
      World.Role o = world.role(p.getLong(2053));
      if (r.team != null && r.team.get(0) == r && o != null && o.team == r.team) {
        Play.say(online(o), "你被请出了队伍");
        leaveTeam(o);
      }
      return true;
    }
    case 27004:
      leaveTeam(r);
      Play.say(c, "你离开了队伍");
      return true;
    case 27010: {
      World.Role o = world.role(p.getLong(2053));
      c.send(o == null ? new Packet(27010).result(1, "没有这个玩家")
          : new Packet(27010).result(0, describe(o)));
      return true;
    }
    case 25014:
      search(c, p.getString(2000));
      return true;
    case 60007:
      c.send(new Packet(60007).result(0, "").putBytes(16002, showcase()));
      return true;
    case 32001:
    case 32002:
    case 32003:
    case 32004:
    case 32006:
    case 32010:
    case 32012:
      guild(c, p);
      return true;
    case 39200:
    case 39201:
    case 39202:
    case 39203:
    case 39205:
      mail(c, p);
      return true;
    case 30005:
    case 30006:
    case 30007:
    case 30010:
      trade(c, p);
      return true;
    default:
      return false;
    }
  }
}
