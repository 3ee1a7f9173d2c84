/*
 * Handles the role's goods requests. `handle` answers payment types first, even with no role, and
 * then needs a role before it dispatches by packet type. An item is found by its group and slot,
 * and group 0 is the worn set. `give` first adds to a stack of the same kind in that kind's group
 * while the count stays within `stackMax`, then tries the first free slot below the size it is
 * given, and returns false when neither fits. `buy` adds its items to a copy of the bag, so a full
 * bag leaves the items and money unchanged. Replies keep the request's type, with code 0 for
 * success, and the bag and stats pushes from `Play` usually follow a change.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * Requests about things a role owns: the bag (use, wear, take off, drop, sell), the warehouse,
 * skills, shops, the exchange, synthesis, and payments, which never succeed.
 */
final class Goods {
  /** Slots of each bag group and of the warehouse. */
  static final int BAG = 27, STORE = 117;

  private final GameServer server;

  Goods(GameServer server) {
    this.server = server;
  }

  // --- the bag ---

  /** The first stack of a kind in the bag (not worn), or null. */
  static World.Item first(World.Role r, int kindId) {
    for (World.Item i : r.items) {
      if (i.kindId == kindId && i.group != 0) {
        return i;
      }
    }
    return null;
  }

  private static World.Item at(List<World.Item> list, int group, int slot) {
    for (World.Item i : list) {
      if (i.group == group && i.slot == slot) {
        return i;
      }
    }
    return null;
  }

  static void take(World.Role r, World.Item item, int count) {
    item.count -= count;
    if (item.count <= 0) {
      r.items.remove(item);
    }
  }

  /** Adds to the bag, on a stack of the kind or in the first free slot; false when full. */
  static boolean give(List<World.Item> list, int kindId, int count, int size) {
    Catalog.Kind k = Catalog.kind(kindId);
    int group = k.group();
    for (World.Item i : list) {
      if (i.kindId == kindId && i.group == group && i.count + count <= k.stackMax) {
        i.count += count;
        return true;
      }
    }
    for (int slot = 0; slot < size; slot++) {
      if (at(list, group, slot) == null) {
        list.add(new World.Item(kindId, group, slot, count));
        return true;
      }
    }
    return false;
  }

  /** A warehouse page (PacketHandler.parseMonsters form). */
  static byte[] stored(World.Role r, int group) {
    List<World.Item> page = new ArrayList<World.Item>();
    for (World.Item i : r.store) {
      if (i.group == group) {
        page.add(i);
      }
    }
    Blob b = new Blob().i32(page.size());
    for (World.Item i : page) {
      Catalog.Kind k = i.kind();
      // quality 1 white, one better per refinement
      b.i32(k.id).str(k.name).i32(Catalog.ICON).i32(Math.min(5, 1 + i.refine)).i32(i.count).str(k.description);
      b.i32(k.attack + 2 * i.refine).i32(0).i32(k.defense + i.refine).i32(0).i32(k.hp).i32(k.mp);
      b.i32(0).i32(0);
    }
    return b.bytes();
  }

  /** Use (36001): wear equipment, or drink a potion. */
  private String use(GameServer.Conn c, World.Item item) {
    World.Role r = c.role;
    Catalog.Kind k = item.kind();
    if (k.equipment()) {
      World.Item worn = at(r.items, 0, k.category);
      if (worn != null) {
        worn.group = item.group;
        worn.slot = item.slot;
      }
      item.group = 0;
      item.slot = k.category;
      return "装备了" + k.name;
    }
    if (k.category != 20) {
      return k.name + "不能直接使用";
    }
    r.hp = Math.min(r.maxHp, r.hp + k.hp);
    r.mp = Math.min(r.maxMp, r.mp + k.mp);
    take(r, item, 1);
    return "使用了" + k.name;
  }

  private void bagRequest(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    World.Item item = at(r.items, p.getInt(3234), p.getInt(3235));
    Packet reply = new Packet(p.type);
    if (item == null || p.type != 30102 && item.kindId != p.getInt(3200)) {
      c.send(reply.result(1, "没有这件物品"));
      return;
    }
    Catalog.Kind k = item.kind();
    GameServer.Conn target = p.type == 36004 ? server.connOf(server.world.role(p.getLong(2053))) : null;
    switch (p.type) {
    case 36001:
    case 36004:
      if (target != null && target != c) {
        reply.result(Play.useOn(c, target, k.id) ? 0 : 1, "对" + target.role.name + "使用了" + k.name);
      } else {
        reply.result(0, use(c, item));
      }
      break;
    case 36002: // take off
      if (item.group != 0) {
        reply.result(1, k.name + "没有穿在身上");
      } else {
        r.items.remove(item);
        if (give(r.items, k.id, 1, BAG)) {
          reply.result(0, "卸下了" + k.name);
        } else {
          r.items.add(item);
          reply.result(2, "背包已满");
        }
      }
      break;
    case 36003:
      r.items.remove(item);
      reply.result(0, "丢弃了" + k.name);
      break;
    default: { // 30102 sell
      int count = Math.max(1, Math.min(p.getInt(3236), item.count));
      take(r, item, count);
      r.gold += k.sellPrice * count;
      reply.result(0, "出售" + k.name + "x" + count + ",获得" + k.sellPrice * count + "金");
    }
    }
    c.send(reply);
    Play.bag(c);
    Play.stats(c);
  }

  /** Warehouse: store (50031), take out (50032), throw away (50033). */
  private void warehouse(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    int kindId = p.getInt(15074);
    Packet reply = new Packet(p.type);
    if (p.type == 50031) {
      World.Item item = at(r.items, p.getInt(3234), p.getInt(3235));
      if (item == null || item.group == 0 || item.kindId != kindId) {
        reply.result(1, "没有这件物品");
      } else if (!give(r.store, kindId, item.count, STORE)) {
        reply.result(2, "仓库已满");
      } else {
        r.items.remove(item);
        reply.result(0, "存入了" + item.kind().name);
      }
    } else {
      World.Item item = null;
      for (World.Item i : r.store) {
        if (i.kindId == kindId) {
          item = i;
        }
      }
      if (item == null) {
        reply.result(1, "仓库里没有这件物品");
      } else if (p.type == 50032 && !give(r.items, kindId, item.count, BAG)) {
        reply.result(2, "背包已满");
      } else {
        r.store.remove(item);
        reply.result(0, (p.type == 50032 ? "取出了" : "丢弃了") + item.kind().name);
      }
    }
    c.send(reply);
    Play.bag(c);
  }

  // --- skills ---

  /** The skill panel (PacketHandler.parseShops form): state 1 locked, 2 can learn, 3 learned. */
  private static void skillEntry(Blob b, World.Role r, int i) {
    int level = r.skillLevels[i];
    int state = level > 0 ? 3 : i % 5 == 0 || r.skillLevels[i - 1] > 0 ? 2 : 1;
    int cost = level >= Catalog.SKILL_MAX_LEVEL ? 0 : level + 1;
    b.i32(Catalog.SKILL_BASE + i).str(Catalog.SKILLS[i]).i32(state).i32(Catalog.ICON).i32(level);
    b.str(Catalog.SKILLS[i] + " 等级" + level + "/" + Catalog.SKILL_MAX_LEVEL + ",学习需要" + cost + "技能点");
    b.str(Catalog.SKILLS[i]).i32(cost);
  }

  private void learn(GameServer.Conn c, int id) {
    World.Role r = c.role;
    int i = id - Catalog.SKILL_BASE;
    Packet reply = new Packet(23305);
    if (i < 0 || i >= r.skillLevels.length) {
      c.send(reply.result(1, "没有这个技能"));
      return;
    }
    int cost = r.skillLevels[i] + 1;
    if (i % 5 != 0 && r.skillLevels[i - 1] == 0) {
      reply.result(2, "您还没有学习" + Catalog.SKILLS[i - 1]);
    } else if (r.skillLevels[i] >= Catalog.SKILL_MAX_LEVEL) {
      reply.result(3, "该技能已学满!");
    } else if (r.skillPoints < cost) {
      reply.result(4, "您的技能点数不足" + cost + "点");
    } else {
      boolean first = r.skillLevels[i] == 0;
      r.skillPoints -= cost;
      r.skillLevels[i]++;
      Blob b = new Blob().i32(1);
      skillEntry(b, r, i);
      reply.result(0, "学会了" + Catalog.SKILLS[i] + r.skillLevels[i] + "级").putBytes(2029, b.bytes())
          .putInt(3300, first && i % 5 != 4 ? 1 : 0);
    }
    c.send(reply);
    Play.attrs(c, 0, 2062, r.skillPoints);
  }

  // --- shops, exchange, synthesis ---

  private void shop(GameServer.Conn c, int id) {
    for (int s = 0; s < Catalog.SHOPS.length; s++) {
      if (Catalog.SHOPS[s][0] == id) {
        int[] goods = Catalog.SHOP_GOODS[s];
        Blob b = new Blob().i32(goods.length);
        for (int kindId : goods) {
          Catalog.Kind k = Catalog.kind(kindId);
          b.i32(k.id).str(k.name).i32(Catalog.ICON).str(k.description).i32(k.sellPrice);
          b.i32(k.stackMax > 1 ? 1 : 0).i32(k.price); // 1: sold by count (ShopPage asks how many)
        }
        c.send(new Packet(30100).result(0, "").putInt(6001, Catalog.SHOPS[s][1])
            .putBytes(6002, b.bytes()));
        return;
      }
    }
    c.send(new Packet(30100).result(1, "商店不存在"));
  }

  /** Buys with gold (shop kind 1) or points (2, 3); points are only had by paying, so never. */
  private String buy(GameServer.Conn c, int kindId, int count, boolean points) {
    World.Role r = c.role;
    Catalog.Kind k = Catalog.kind(kindId);
    if (k == null) {
      return "没有这件物品";
    }
    count = Math.max(1, count);
    int cost = k.price * count;
    if ((points ? r.points : r.gold) < cost) {
      return points ? "您的点数不足" : "您的金钱不足";
    }
    List<World.Item> copy = new ArrayList<World.Item>();
    for (World.Item i : r.items) {
      World.Item j = new World.Item(i.kindId, i.group, i.slot, i.count);
      j.refine = i.refine;
      copy.add(j);
    }
    for (int n = 0; n < count; n++) {
      if (!give(copy, kindId, 1, BAG)) {
        return "背包已满";
      }
    }
    r.items.clear();
    r.items.addAll(copy);
    if (points) {
      r.points -= cost;
    } else {
      r.gold -= cost;
    }
    Play.bag(c);
    Play.stats(c);
    return "购买了" + k.name + "x" + count;
  }

  /** Synthesis: an equipment item (one in the bag first, as the client picks) and a refining stone give +1. */
  private void synthesis(GameServer.Conn c, Packet p) {
    World.Role r = c.role;
    World.Item item = null;
    for (World.Item i : r.items) {
      if (i.kindId == p.getInt(3200) && (item == null || item.group == 0)) {
        item = i;
      }
    }
    Packet reply = new Packet(p.type);
    if (item == null || !item.kind().equipment()) {
      c.send(reply.result(1, "请选择一件装备"));
      return;
    }
    String name = item.kind().name + "+" + item.refine;
    if (p.type == 60100) { // preview
      c.send(reply.result(0, name + " 合成后变为 " + item.kind().name + "+" + (item.refine + 1)
          + ",需要强化石1个"));
    } else if (p.type == 60103) {
      c.send(reply.result(0, "强化石: 每个加1级,成功率100%"));
    } else {
      World.Item stone = first(r, Catalog.STONE);
      if (p.getInt(19000) != Catalog.STONE) {
        c.send(reply.result(3, "请放入强化石"));
        return;
      } else if (stone == null) {
        c.send(reply.result(2, "缺少强化石"));
        return;
      }
      take(r, stone, 1);
      item.refine++;
      c.send(reply.result(0, "合成成功," + item.kind().name + "+" + item.refine));
      Play.bag(c);
      Play.stats(c);
    }
  }

  /** Payments answer unpaid: nothing is ever bought or recharged. */
  private boolean payment(GameServer.Conn c, Packet p) {
    switch (p.type) {
    case 38001: // the ways to pay (BillingScreen, server mode); 4 = phone credit
      c.send(new Packet(38001).result(0, "").putBytes(10100, new Blob().i32(2)
          .i32(4).str(".话费支付").str("使用话费购买游戏点数")
          .i32(1).str(".充值卡支付").str("使用充值卡购买游戏点数").bytes()));
      return true;
    case 38003: // the products of that way (PurchaseScreen): code, name, confirm text
      c.send(new Packet(38003).result(0, "").putBytes(10103, new Blob().i32(2)
          .i32(1001).str("100点").str("花费1元购买100点,确定吗?")
          .i32(1005).str("500点").str("花费5元购买500点,确定吗?").bytes()));
      return true;
    case 38002:
      c.send(new Packet(p.type).result(1, "支付服务暂不可用,未能完成支付"));
      return true;
    case 38004:
    case 38005:
    case 38007:
      c.send(new Packet(p.type).result(0, "没有记录"));
      return true;
    case 41001:
      c.send(new Packet(42001).putInt(10125, 1).putString(10110, "0")
          .putString(2, "充值服务暂不可用,未能充值"));
      return true;
    case 41002:
      c.send(new Packet(42002).putString(2, "当前余额: 0"));
      return true;
    case 41003:
    case 41005:
      c.send(new Packet(p.type + 1000).putString(2, "没有记录"));
      return true;
    case 41004:
      c.send(new Packet(42004).putInt(10125, 1).putString(2, "余额不足,购买失败"));
      return true;
    case 41006:
      c.send(new Packet(42006).putInt(10126, 0));
      return true;
    default:
      return false;
    }
  }

  boolean handle(GameServer.Conn c, Packet p) {
    if (payment(c, p)) {
      return true;
    }
    if (c.role == null) {
      return false;
    }
    World.Role r = c.role;
    switch (p.type) {
    case 36001:
    case 36002:
    case 36003:
    case 36004:
    case 30102:
      bagRequest(c, p);
      return true;
    case 50031:
    case 50032:
    case 50033:
      warehouse(c, p);
      return true;
    case 24004: {
      Blob b = new Blob().i32(r.skillLevels.length);
      for (int i = 0; i < r.skillLevels.length; i++) {
        skillEntry(b, r, i);
      }
      c.send(new Packet(24004).result(0, "").putBytes(4012, b.bytes()));
      return true;
    }
    case 23305:
      learn(c, p.getInt(3300));
      return true;
    case 30100:
      shop(c, p.getInt(6004));
      return true;
    case 30101: {
      String text = buy(c, p.getInt(3200), p.getInt(3236), p.getInt(6001) != 1);
      c.send(new Packet(30101).result(text.startsWith("购买") ? 0 : 1, text));
      return true;
    }
    case 60310: { // the exchange of the elder: no reply is read, the status bar tells
      Catalog.Kind k = Catalog.kind(p.getInt(1));
      Play.say(c, k == null || k.group() != p.getInt(20010) ? "没有这件物品" : buy(c, k.id, 1, false));
      return true;
    }
    case 36000: // the bag again (Unit.returnCommand, after a trade)
      Play.bag(c);
      return true;
    case 60100:
    case 60101:
    case 60103:
      synthesis(c, p);
      return true;
    default:
      return false;
    }
  }
}
