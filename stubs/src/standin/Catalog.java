package standin;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * The fixed game data the stand-in serves: item kinds, skills, maps, NPCs, monsters, shops and
 * one quest. Plain and few, enough for each screen to have something to show.
 */
final class Catalog {
  private Catalog() {
  }

  /** The icon every item and skill names (a placeholder icon of the client's jar). */
  static final int ICON = 170200066;
  /** The player's basic attack (Unit's quick-fight skill id) and the action code of every skill. */
  static final int BASIC_ATTACK = 130000000, ACTION = 1;

  /** An item kind. Equipment has a category below 12 (its worn slot); bag group 1, others 2. */
  static final class Kind {
    final int id, category, price, sellPrice, attack, defense, hp, mp, stackMax;
    final String name, description;

    Kind(int id, String name, int category, int price, int attack, int defense, int hp, int mp,
        int stackMax, String description) {
      this.id = id;
      this.name = name;
      this.category = category;
      this.price = price;
      this.sellPrice = price / 2;
      this.attack = attack;
      this.defense = defense;
      this.hp = hp;
      this.mp = mp;
      this.stackMax = stackMax;
      this.description = description;
    }

    boolean equipment() {
      return category < 12;
    }

    /** Bag group the kind lies in when not worn: 1 equipment, 2 other items. */
    int group() {
      return equipment() ? 1 : 2;
    }

    /**
     * The category the client reads (PlayerPanel): 1 healing and 2 mana potions (they can be put
     * on a hot key), 15 material, 0 equipment (its place is the worn slot, sent as weight).
     */
    int clientCategory() {
      return equipment() ? 0 : category == 20 ? (hp > 0 ? 1 : 2) : category;
    }
  }

  static final int SWORD = 1101, ROBE = 1201, CAP = 1301, HERB = 2001, PILL = 2002, STONE = 3001;

  static final Kind[] KINDS = {
    // slot 5: the client's weapon position (PlayerPanel shows it as 武器 and enhances only it)
    new Kind(SWORD, "木剑", 5, 100, 5, 0, 0, 0, 1, "新手用的木剑,物攻+5"),
    new Kind(ROBE, "布衣", 1, 100, 0, 3, 0, 0, 1, "粗布衣服,物防+3"),
    new Kind(CAP, "布帽", 2, 60, 0, 2, 0, 0, 1, "粗布帽子,物防+2"),
    new Kind(HERB, "金创药", 20, 20, 0, 0, 50, 0, 20, "恢复50点气血"),
    new Kind(PILL, "回气丹", 20, 20, 0, 0, 0, 30, 20, "恢复30点真气"),
    new Kind(STONE, "强化石", 15, 50, 0, 0, 0, 0, 20, "合成装备的材料"),
  };

  static Kind kind(int id) {
    for (Kind k : KINDS) {
      if (k.id == id) {
        return k;
      }
    }
    return null;
  }

  /** The 15 skills of the skill panel: three schools of five; each needs the one before it. */
  static final String[] SKILLS = {
    "烈火斩", "破军", "横扫", "裂地", "狂怒",
    "冰心诀", "寒冰掌", "雪舞", "冰封", "霜天",
    "疾风步", "回春术", "金钟罩", "凝神", "天护",
  };
  static final int SKILL_BASE = 131000001, SKILL_MAX_LEVEL = 3;

  /** Maps: id, name, position on the world map, neighbours up/down/left/right (0 none). */
  static final int[][] MAPS = {
    {151000001, 120, 160, 0, 151000002, 0, 151000003},
    {151000002, 120, 240, 151000001, 0, 0, 0},
    {151000003, 200, 160, 0, 0, 151000001, 0},
  };
  static final String[] MAP_NAMES = {"新手村", "南郊", "东林"};

  static String mapName(int id) {
    for (int i = 0; i < MAPS.length; i++) {
      if (MAPS[i][0] == id) {
        return MAP_NAMES[i];
      }
    }
    return "地图" + id;
  }

  /** NPCs of the start map: id, name, x, y, and the services of their options (25005 field 3). */
  static final long NPC_ELDER = 2000001, NPC_KEEPER = 2000002, NPC_STEWARD = 2000003;
  static final long[] NPC_IDS = {NPC_ELDER, NPC_KEEPER, NPC_STEWARD};
  static final String[] NPC_NAMES = {"村长", "仓库管理员", "帮会总管"};
  static final int[][] NPC_POS = {{200, 200}, {280, 200}, {200, 280}};
  static final String[][] NPC_OPTIONS = {
    {"1.任务", "2.兑换装备", "3.兑换药品", "4.出售物品"},
    {"1.仓库", "2.存放物品", "3.合成装备"},
    {"1.帮会列表", "2.创建帮会", "3.玩家英雄榜", "4.隋唐英雄榜"},
  };
  /**
   * Option values: quest (0/1/2 by state: -1 here), or the service number; 12 is the exchange of
   * category 2 (8 is category 1), 13 the ranking of type 1 (7 is type 2).
   */
  static final int[][] NPC_SERVICES = {{-1, 8, 12, 11}, {3, 10, 4}, {5, 6, 7, 13}};

  /** Monsters on every map: names, count per map, level. */
  static final String MONSTER = "野兔";
  static final int MONSTERS_PER_MAP = 3, MONSTER_LEVEL = 1, MONSTER_HP = 40;
  static final long MONSTER_BASE = 3000000;

  /** The one quest: kill three monsters, for experience and gold. */
  static final int QUEST = 4001, QUEST_KILLS = 3, QUEST_EXP = 100, QUEST_GOLD = 200;
  /** The rewards of the quest, one to choose. */
  static final int[] QUEST_REWARDS = {HERB, PILL, STONE};
  static final String QUEST_TITLE = "清除野兔";
  static final String QUEST_TEXT = "村外的野兔啃坏了庄稼,去打败" + QUEST_KILLS + "只野兔。";

  /** Shops of the system menu: id, kind (1 gold, 2 points), name, kinds sold. */
  static final int[][] SHOPS = {{1, 1}, {2, 2}};
  static final String[] SHOP_NAMES = {"杂货铺", "点数商城"};
  static final int[][] SHOP_GOODS = {{HERB, PILL, STONE, SWORD, ROBE, CAP}, {HERB, PILL}};

  /** The places of the 结义榜 (OathShowcasePage shows exactly 46) and its first portrait sprite. */
  static final int OATH_PLACES = 46, OATH_SPRITE = 140200001;
}
