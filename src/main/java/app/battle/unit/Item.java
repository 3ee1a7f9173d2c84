package app.battle.unit;

import javax.microedition.lcdui.Image;

/**
 * A bag, equipment, shop or trade item. The fields are named as PacketHandler's parsers set
 * them: parseItems (the player's items), parseNodes (shop lists: extra is the cash price of
 * shop 1, value the price of shops 2 and 3), parseSimpleItems (trade lists) and parseMonsters
 * (storage pages).
 */
public final class Item {
	public int id;
	public String name;
	public int category;
	public int quality;
	public int level; // icon id: /icon/<level>.png
	public int price;
	public int sellPrice; // unit price when sold
	public int weight;
	public int attack; // 武力
	public int value; // 法力; shop price
	public int extra; // 物防; shop cash price
	public int speed; // 法防
	public int hpBonus; // 气血
	public int mpBonus; // 念力
	public int strength; // 闪躲
	public int agility; // 暴击
	public int bag; // bag: 0 worn
	public int slot; // slot in the bag
	public String description;
	public int stackMax; // 1 = sold by count
	public int useType; // equipment slot type
	public int target; // 0 none, 1 enemy, 2 item, 3 teammate, 4 self
	public int effectId; // action code played on use
	public int effectValue; // use range
	public int durability;
	public int maxDurability;
	public int socketCount;
	public int bindType; // 1 = tradable
	public int rarity;
	public int setId;
	public int extra2; // count

	public Image icon;
	public int buyCount;

	public final boolean isUsable() {
		return useType != 0;
	}
}
