/*
 * Holds the map's units (keyed by object id), objects, effects and animations, and on each refresh
 * rebuilds a SpriteTree of what lies in view, which paint draws in order and hitTest searches for
 * a tapped unit. Combat runs through hitQueue: processHits applies each queued entry to its target
 * and to any splash victims via applyEffect. applyEffect either subtracts hp at once or parks a
 * delayed Slot in shots, which refresh applies when its timer runs out. nextTarget cycles through
 * nearby units sorted nearest first and rebuilds that list from the tree once holdTime has passed.
 * paint, hitTest and nextTarget all read the tree that refresh builds.
 */
package app.packet.decode;

import app.Rect;
import app.Ticker;
import app.battle.unit.ActorSprite;
import app.battle.unit.Bullet;
import app.battle.unit.GameObject;
import app.battle.unit.GameState;
import app.battle.unit.LearnedSkill;
import app.battle.unit.Slot;
import app.battle.unit.Sprite;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import app.battle.unit.ValueHolder;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.util.RandomUtil;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer extends Ticker
{
	/**
	 * The local player's unit; the range checks measure from its posX and posY, and refresh
	 * inserts it into the tree first.
	 */
	public Unit player;
	
	/**
	 * Units keyed by their objectId (a Long); hit, level and update handling look units up here.
	 */
	public Hashtable sprites;
	
	private Sprite currentSprite;
	
	private ActorSprite currentActor;
	
	/**
	 * Units in the current selection; getNames and keyAt index into it, and resetSelection empties
	 * it.
	 */
	public Vector selected;
	
	/**
	 * Units queued by addTargets; removeSprite takes out the first entry with a matching id.
	 */
	public Vector pending;
	
	/**
	 * Nearby units from the last rebuildTargets, nearest first; nextTarget steps through it with
	 * cycleIndex, and null means none were found.
	 */
	private Unit[] targets;
	
	public Vector objects;
	
	public Vector effects;
	
	public Vector trees;
	
	public Vector treeStack;
	
	/**
	 * GameState hit entries waiting for processHits, which empties the queue after each pass.
	 */
	public Vector hitQueue;
	
	/**
	 * Delayed hits as Slot records (unit, damage in page, crit flag in position); refresh applies
	 * and removes them when their timers expire.
	 */
	private Vector shots;
	/**
	 * Shared enumeration reused by several methods; each one sets it afresh before looping.
	 */
	private Enumeration keyIterator;
	/**
	 * Value passed to interruptWith when a unit dies or setLevel runs; setLevel replaces the
	 * starting value.
	 */
	private int levelKey = 140200032;
	/**
	 * Set by markHit during a tree walk and returned by hitTest.
	 */
	private boolean flag;
	/**
	 * How long a target list stays in use, in the same units as nextTarget's time argument; after
	 * that the list is rebuilt.
	 */
	private int holdTime;
	
	/**
	 * Time of the last target rebuild; resetTick zeroes it so the next nextTarget call rebuilds.
	 */
	private long lastTick;
	
	private int cycleIndex;
	
	private SpriteTree spriteTree = null;
	private Rect viewRect = new Rect();

	public SpriteLayer(Host form)
	{
		super(form);

		this.sprites = new Hashtable(50);

		this.selected = new Vector();

		this.objects = new Vector(50, 25);

		this.effects = new Vector(25, 25);

		this.hitQueue = new Vector();
		this.trees = new Vector(25, 25);
		this.treeStack = new Vector();
		this.holdTime = 5000;

		this.pending = new Vector();
		this.spriteTree = new SpriteTree(this);
		this.shots = new Vector();
	}

	public final void paint(Graphics g, int xOffset, int yOffset)
	{
		// Draw the sprite tree from its root.
		this.spriteTree.drawNodes(this.spriteTree.root, g, xOffset, yOffset);
	}

	/**
	 * Bullets join objects, so refresh draws them whenever they overlap the view.
	 */
	public final void addShots(Bullet[] shots)
	{
		for (int j = shots.length; --j >= 0;)
		{
			this.objects.addElement(shots[j]);
		}
	}

	/**
	 * Within holdTime of the last rebuild it advances cycleIndex and wraps to 0, so repeated calls
	 * cycle the sorted list; with three targets the indices go 1, 2, 0. Once holdTime has passed
	 * it rebuilds and returns the nearest unit, or null when the rebuild finds nobody.
	 */
	public final Unit nextTarget(long time)
	{
		if (time - this.lastTick > this.holdTime)
		{
			this.lastTick = time;

			if (rebuildTargets())
			{
				return this.targets[this.cycleIndex];
			}
		}
		else
		{
			if (this.targets != null)
			{
				this.cycleIndex++;

				if (this.cycleIndex >= this.targets.length)
				{
					this.cycleIndex = 0;
				}

				return this.targets[this.cycleIndex];
			}

			// With no list yet, it rebuilds at once rather than waiting for holdTime to pass.
			if (rebuildTargets())
			{
				return this.targets[this.cycleIndex];
			}
		}

		return null;
	}

	public final void resetTick()
	{
		this.lastTick = 0L;
	}

	/**
	 * Walks the tree with a 1×1 area at (x, y); width and height are not passed on. clickNodes
	 * calls markHit on a hit, so the result is true only when some unit was tapped.
	 */
	public final boolean hitTest(int x, int y, int width, int height)
	{
		this.flag = false;

		if (this.spriteTree == null)
		{
			return this.flag;
		}

		this.spriteTree.clickNodes(this.spriteTree.root, x, y, 1, 1);

		return this.flag;
	}

	/**
	 * Searches the root's two subtrees, not the root itself, which refresh makes the player's
	 * node. The radius is four tiles: with tileSize 16, that is 64 pixels. collectInRange stores
	 * r² − d² as priority, so a unit 30 pixels away gets 4096 − 900 = 3196 and sorts ahead of one
	 * farther off.
	 */
	private boolean rebuildTargets()
	{
		if (this.spriteTree == null)
			return false;
		if (this.spriteTree.root == null)
			return false;
		// Collect the sprites on both sides of the root that lie within range of the player.
		int tileSize = GameConfig.tileSize;

		this.spriteTree.collectInRange(TreeNode.getNext(this.spriteTree.root), this.player.posX,
				this.player.posY, tileSize << 2);

		this.spriteTree.collectInRange(TreeNode.getPrev(this.spriteTree.root), this.player.posX,
				this.player.posY, tileSize << 2);

		if (this.spriteTree.collected == null)
		{
			this.targets = null;
			return false;
		}
		else
		{
			if (this.spriteTree.collected.size() == 0)
			{
				this.targets = null;
				return false;
			}
		}

		this.targets = new Unit[this.spriteTree.collected.size()];
		this.spriteTree.collected.copyInto(this.targets);
		// collected is kept by the tree across calls, so it is emptied here for the next rebuild.
		this.spriteTree.collected.removeAllElements();

		this.cycleIndex = 0;
		// Shell sort, highest priority (nearest) first.
		Unit[] array = this.targets;
		// Gaps run 1, 4, 13, …; this picks the first gap above length / 3. For 12 targets it is
		// 13, then the passes use 13, 4 and 1, and the 13 pass moves nothing.
		int h = 1;

		for (; h <= array.length / 3; h = h * 3 + 1)
			;

		for (; h > 0; h = (h - 1) / 3)
		{
			for (int i = h; i < array.length; i++)
			{
				Unit value = array[i];
				int j;

				// Shifting while the earlier entry's priority is <= the value moves larger
				// priorities forward, giving descending order.
				for (j = i; j > h - 1 && array[j - h].priority <= value.priority; j = j - h)
				{
					array[j] = array[j - h];
				}

				array[j] = value;
			}
		}

		return true;
	}

	/**
	 * Uses posX and posY as the player's x and y. For example, an offset of (3, 4) gives
	 * 25.
	 */
	public final int distanceSquared(int x, int y)
	{
		return (((this.player.posX - x) * (this.player.posX - x)) + ((this.player.posY - y) * (this.player.posY - y)));
	}

	/**
	 * Returns r² minus the squared distance: positive inside the circle, zero on its edge,
	 * negative outside. For radius 5 and points 3 and 4 apart on the axes, the result is 25 − 9 −
	 * 16 = 0.
	 */
	public static int powerRange(int x1, int y1, int x2, int y2, int radius)
	{
		return ((radius * radius) - ((x1 - x2) * (x1 - x2)) - ((y1 - y2) * (y1 - y2)));
	}

	/**
	 * Strict test: a point exactly on the radius, as in the 0 example, is out of range here, while
	 * collectInRange counts it in.
	 */
	public final boolean inRange(int mapXLoc, int mapYLoc, int i)
	{
		if (SpriteLayer.powerRange(mapXLoc, mapYLoc, this.player.posX, this.player.posY, i) > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Stores value as levelKey for later deaths, then interrupts each listed unit found in
	 * sprites; ids not in the table are skipped.
	 */
	public final void setLevel(Long[] array, int value)
	{
		Unit sprite = null;
		this.levelKey = value;

		for (int i = array.length; --i >= 0;)
		{
			if ((sprite = (Unit) this.sprites.get(array[i])) != null)
			{
				sprite.interruptWith(this.levelKey);
			}
		}
	}

	/**
	 * param, when given, runs parallel to array: param[i] becomes the textTimer of the unit with
	 * id array[i]. The player is matched by id before the table lookup and also gets highlighted,
	 * and the host's status is refreshed. The flag argument is not read.
	 */
	public final void updateSprites(Long[] array, int[] param, boolean flag)
	{
		Unit sprite = null;

		for (int i = array.length; --i >= 0;)
		{
			if (array[i].equals(this.player.objectId))
			{
				sprite = this.player;
				sprite.walkDirection();
				this.player.setHighlight(true);
				if (param != null)
				{
					this.player.textTimer = param[i];
				}
				
				host.updatePlayerStatus();
			}
			else
			{
				if ((sprite = (Unit) this.sprites.get(array[i])) != null)
				{
					sprite.walkDirection();
					if (param != null)
					{
						sprite.textTimer = param[i];
					}
				}
			}
		}
	}

	/**
	 * Only units with kind 1 are checked. Each distinct sprite id is released once per part.
	 */
	public final void notifyChanges()
	{
		Object o = null;
		Unit sprite = null;
		// The Vectors drop duplicate ids before release; the three parts are released under
		// separate codes.
		Vector bodyIds = new Vector();
		Vector weaponIds = new Vector();
		Vector shieldIds = new Vector();
		this.keyIterator = this.sprites.keys();
		while (this.keyIterator.hasMoreElements())
		{
			o = this.keyIterator.nextElement();
			sprite = (Unit) this.sprites.get(o);
			if (sprite.kind != 1)
			{
				continue;
			}
			if (sprite.bodySprite != null && !bodyIds.contains(sprite.bodySprite.id))
			{
				bodyIds.addElement(sprite.bodySprite.id);
			}
			if (sprite.weaponSprite != null && !weaponIds.contains(sprite.weaponSprite.id))
			{
				weaponIds.addElement(sprite.weaponSprite.id);
			}
			if (sprite.shieldSprite != null && !shieldIds.contains(sprite.shieldSprite.id))
			{
				shieldIds.addElement(sprite.shieldSprite.id);
			}
		}
		
		for (int i = bodyIds.size(); --i >= 0;)
		{
			Integer label = (Integer) bodyIds.elementAt(i);
			host.getMenus().release(2044, label);
		}

		for (int i = weaponIds.size(); --i >= 0;)
		{
			Integer label = (Integer) weaponIds.elementAt(i);
			host.getMenus().release(2043, label);
		}

		for (int i = shieldIds.size(); --i >= 0;)
		{
			Integer label = (Integer) shieldIds.elementAt(i);
			host.getMenus().release(2045, label);
		}
	}

	public final void clearSprites()
	{ // Drops every sprite that is not armed.
		Object key = null;
		Unit sprite = null;
		this.keyIterator = this.sprites.keys();
		while (this.keyIterator.hasMoreElements())
		{
			key = this.keyIterator.nextElement();
			if (!(sprite = (Unit) this.sprites.get(key)).armed)
			{
				sprite.dispose();
				this.sprites.remove(key);
			}
		}

		// After the removals, pending is replaced, the tree emptied and the animation lists
		// cleared, so the next refresh starts from the kept sprites.
		this.pending = new Vector();
		this.spriteTree.clear();
		this.clearLists();
	}

	/**
	 * Clears the armed and stunned flags on the player and on each selected unit. Selected units
	 * on a frame other than the player's are removed from sprites; those on the same frame stay in
	 * the table.
	 */
	public final void resetSelection()
	{
		if (this.player != null)
		{
			this.player.armed = false;
			this.player.stunned = false;
		}
		
		Unit sprite = null;

		if (this.selected.size() > 0)
		{
			for (int i = this.selected.size(); --i >= 0;)
			{
				(sprite = (Unit) this.selected.elementAt(i)).stunned = false;
				sprite.armed = false;
				
				if (sprite.frame != this.player.frame)
				{
					this.sprites.remove(sprite.objectId);
				}
			}

			this.selected.removeAllElements();
		}
	}

	/**
	 * Returns null for a negative index, an empty selection or an index past the end.
	 */
	public final Long keyAt(int index)
	{
		if (index >= 0)
		{
			if (this.selected.size() > 0)
			{
				if (index < this.selected.size())
				{
					return ((Unit) this.selected.elementAt(index)).objectId;
				}
			}
		}
		
		return null;
	}

	/**
	 * The result has one slot more than the selection, and the last slot holds the player's
	 * caption: two selected units give three names. Missing captions become a single space.
	 * Returns null when nothing is selected.
	 */
	public final String[] getNames()
	{
		String[] names = null;

		if (this.selected.size() > 0)
		{
			names = new String[this.selected.size() + 1];
			for (int i = this.selected.size(); --i >= 0;)
			{
				names[i] = ((Unit) this.selected.elementAt(i)).caption;
				if (names[i] == null)
				{
					names[i] = " ";
				}
			}

			names[names.length - 1] = this.player.caption;
		}

		return names;
	}

	public final void clearLists()
	{
		if (this.trees != null)
		{
			if (this.trees.size() > 0)
			{
				this.trees.removeAllElements();
			}
		}

		if (this.treeStack != null)
		{
			if (this.treeStack.size() > 0)
			{
				this.treeStack.removeAllElements();
			}
		}
	}

	/**
	 * A null array and null entries are skipped; the order of the rest is kept.
	 */
	public final void addTargets(Unit[] targets)
	{
		if (targets != null)
		{
			if (targets.length != 0)
			{
				for (int i = 0; i < targets.length; i++)
				{
					if (targets[i] != null)
					{
						this.pending.addElement(targets[i]);
					}
				}
			}
		}
	}
	
	/**
	 * Each queued entry hits the unit keyed by its targetId. When the entry has an area flag, it
	 * also hits other units around the player (mode 1) or around the victim (mode 0). Entries
	 * whose victim is gone are dropped. The queue is always emptied at the end.
	 */
	public final void processHits(TileMapView map)
	{
		Unit victim = null;
		for (int i = 0; i < this.hitQueue.size(); i++)
		{
			GameState e = (GameState) this.hitQueue.elementAt(i);
			
			if ((victim = (Unit) this.sprites.get(e.targetId)) != null)
			{
				this.applyEffect(victim, e.list, map, e);

				// With areaFlag 0 only the victim is hit; an areaMode other than 0 or 1 also hits
				// only the victim.
				if (e.list.areaFlag != 0)
				{
					if (e.list.areaMode == 1)
					{
						// Area around the player.
						Enumeration iterator = this.sprites.elements();
						while (iterator.hasMoreElements())
						{
							Unit other = (Unit) iterator.nextElement();
							// Splash reaches only other units with kind 1 that are flagged and
							// share the player's layer.
							if (other.objectId.equals(victim.objectId) || other.kind != 1 || !other.flagged
									|| other.layer != this.player.layer)
							{
								continue;
							}
							
							if (this.inRange(other.posX, other.posY, e.list.areaRadius))
							{
								// A unit not already auto-fighting is made to fight the player:
								// the player records its id, and the unit engages with a random
								// skill before it takes damage.
								if (!other.isAutoFighting())
								{
									other.attackingNow = true;
									this.player.addPendingKey(other.objectId);
									other.setEngaged(true);
									other.target = this.player;
									other.engage();
									other.useRandomSkill();
								}
								
								this.applyEffect(other, e.list, map, e);
							}
						}
					}
					else
					{
						if (e.list.areaMode == 0)
						{
							// Area around the victim.
							Enumeration iterator = this.sprites.elements();
							while (iterator.hasMoreElements())
							{
								Unit other = (Unit) iterator.nextElement();
								if (other.objectId.equals(victim.objectId) || other.kind != 1 || !other.flagged
										|| other.layer != this.player.layer)
								{
									continue;
								}
								
								// Same splash as above, but the distance is measured from the
								// victim.
								if (SpriteLayer.powerRange(victim.posX, victim.posY, other.posX,
										other.posY, e.list.areaRadius) > 0)
								{
									if (!other.isAutoFighting())
									{
										other.attackingNow = true;
										this.player.addPendingKey(other.objectId);
										other.setEngaged(true);
										other.target = this.player;
										other.engage();
										other.useRandomSkill();
									}
									
									this.applyEffect(other, e.list, map, e);
								}
							}
						}
					}
				}
			}
		}
		
		this.hitQueue.removeAllElements();
	}

	/**
	 * Damage type 1 takes the caster's power or guard stat as attack against the target's defense;
	 * type 2 takes the hit stat against magic defense. Any other type leaves amount at 0, which
	 * later becomes the minimum of 1.
	 */
	private void applyEffect(Unit sprite, LearnedSkill npcInfo, TileMapView map, GameState update)
	{
		int attack = 0;
		int amount = 0;
		int rawAttack = 0;
		int reduced = 0;
		switch (npcInfo.damageType)
		{
			case 1 :
				
				switch (npcInfo.attackSource)
				{
					case 1 :
						rawAttack = update.powerStat;
						break;
					case 2 :
						rawAttack = update.guardStat;
						break;
					default :
						rawAttack = 0;
						break;
				}
				
				// Negative attack counts as zero.
				attack = rawAttack > 0 ? rawAttack : 0;
				// Reduced by the target's defense.
				reduced = attack * (100 - ((sprite.config.defense * 100) / (5 * update.casterLevel + sprite.config.defense))) / 100;
				// Mitigation is defense·100 / (5·level + defense) percent. For example, level 10,
				// defense 50 and attack 200 give 50%, so 100. With a target level of 20 and
				// damagePercent 150 the result is (100 − 20)·150/100 = 120. 5·level + defense must
				// not be 0.
				amount = (reduced - update.targetLevel) * npcInfo.damagePercent / 100;
				
				break;
			case 2 :
				
				if ((attack = update.hitStat) > 0)
				{
				}
				else
				{
					attack = 0;
				}
				
				// Reduced by the target's magic defense.
				reduced = attack * (100 - ((sprite.config.magicDefense * 100) / ((5 * update.casterLevel) + sprite.config.magicDefense))) / 100;
				amount = (reduced - update.targetLevel) * npcInfo.damagePercent / 100;
				break;
		}
		
		// The debuff and buff flags store a value on the target and start a timer of effectSeconds
		// × 1000; 3 gives 3000.
		if (npcInfo.debuffFlag != 0)
		{
			sprite.storeValue(2032, 1);
			sprite.debuffTimer = new ValueHolder(npcInfo.effectSeconds * 1000);
		}
		
		if (npcInfo.buffFlag != 0)
		{
			sprite.storeValue(2033, 1);
			sprite.buffTimer = new ValueHolder(npcInfo.effectSeconds * 1000);
		}
		
		// Every hit does at least 1, so a fully mitigated or negative result still counts.
		amount = amount <= 0 ? 1 : amount;
		// The player's lookupValue(2017) is the threshold for RandomUtil.nextIntBelow(1000). The
		// check runs after the minimum is applied, so a critical hit does at least 2, and 120
		// becomes 240.
		int crit = 0, critChance = this.player.lookupValue(2017);
		
		if (RandomUtil.nextIntBelow(1000) < critChance)
		{ // A critical hit doubles the damage.
			crit = 1;
			amount <<= 1;
		}
		
		// Delayed hits are queued and applied later in refresh.
		if (npcInfo.hitDelay != 0)
		{
			// The slot carries the final amount and the crit flag. Returning here leaves hp
			// untouched until refresh counts down hitDelay and applies the same steps.
			Slot bullet = new Slot();
			bullet.value = new ValueHolder(npcInfo.hitDelay);
			bullet.unit = sprite;
			bullet.page = amount;
			bullet.position = crit;
			this.shots.addElement(bullet);
			return;
		}
		else
		{
			// The effect shows the damage as a negative number.
			sprite.spawnEffect(-amount, 0, crit, 0);
			if (crit == 1)
			{
				map.shake();
			}
		}
		
		sprite.hp -= amount;
		// At 0 hp or less the unit is interrupted with levelKey, stops attacking and is dropped
		// from the player's pending keys.
		if (sprite.hp <= 0)
		{
			sprite.interruptWith(this.levelKey);
			sprite.attackingNow = false;
			
			this.player.removePendingKey(sprite.objectId);
		}
	}

	/**
	 * Sends packet 39305 carrying the unit's id, then drops the unit locally; only the first
	 * matching pending entry is removed.
	 */
	public final void removeSprite(Unit victim)
	{
		SocketClient client = host.getLoader();
		Long mId = victim.objectId;
		NmgWriter request = PacketFactory.newPacket(39305);
		request.putLong(3020, mId);
		client.send(request);
		this.sprites.remove(victim.objectId);
		
		for (int i = 0; i < this.pending.size(); i++)
		{
			Unit pendingSprite = (Unit) this.pending.elementAt(i);
			if (pendingSprite.objectId.equals(victim.objectId))
			{
				this.pending.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Rebuilds the draw tree from scratch: the player goes in first and so becomes the root,
	 * followed by the visible units, objects and effects. A unit is inserted only if it is on the
	 * view's level, is unarmed or shares the player's tag, overlaps the view and passes the kind
	 * filters. refresh also advances the animations and applies delayed hits that are due.
	 */
	public final void refresh(TileMapView tileMapView)
	{
		if (this.spriteTree == null)
		{
			return;
		}
		
		Unit element = null;
		this.spriteTree.clear();
		// Re-insert player.
		this.player.update();
		this.spriteTree.insert(this.player);
		// Visible area with a margin around the camera.
		this.viewRect.x = tileMapView.lastCamera.getX() - 30;
		this.viewRect.y = tileMapView.lastCamera.getY() - 30;
		this.viewRect.width = (tileMapView.lastCamera.getSize().getWidth() + 60);
		this.viewRect.height = (tileMapView.lastCamera.getSize().getHeight() + 60);
		this.keyIterator = this.sprites.elements();
		while (this.keyIterator.hasMoreElements())
		{
			element = (Unit) this.keyIterator.nextElement();
			if (element.frame != tileMapView.level)
			{
				continue;
			}
			
			if (!element.armed || element.tag.equals(this.player.tag))
			{
				if (element.collidesWith(this.viewRect))
				{
					if (GameConfig.autoConnect || element.kind == 1)
					{
						// On frame 151000040 only sprites of kind 1 are shown.
						if (this.player.frame != 151000040 || element.kind == 1)
						{
							this.spriteTree.insert(element);
						}
					}
				}
			}
		}
		
		// Objects.
		for (int i = this.objects.size(); --i >= 0;)
		{
			GameObject object = (GameObject) this.objects.elementAt(i);
			if (object.collidesWith(this.viewRect))
			{
				this.spriteTree.insert(object);
			}
		}
		
		// Effects leaving the view are dropped.
		for (int i = this.effects.size(); --i >= 0;)
		{
			// Walking backwards lets removeElementAt drop an effect without skipping the next one.
			this.currentActor = (ActorSprite) this.effects.elementAt(i);
			if (this.currentActor == null)
			{
				continue;
			}
			
			if (this.currentActor.collidesWith(this.viewRect))
			{
				this.spriteTree.insert(this.currentActor);
			}
			else
			{
				this.effects.removeElementAt(i);
			}
		}
		
		if (this.trees != null)
		{
			if (this.trees.size() > 0)
			{
				// Each animation ticks once per refresh; those whose tick returns true are
				// finished and are removed.
				for (int i = this.trees.size(); --i >= 0;)
				{
					this.currentSprite = (Sprite) this.trees.elementAt(i);
					if (this.currentSprite.tick())
					{
						this.trees.removeElement(this.currentSprite);
					}
				}
			}
		}
		
		if (this.treeStack != null)
		{
			if (this.treeStack.size() > 0)
			{
				// Only the top of treeStack runs; it is popped when finished, so the entry below
				// starts on a later refresh.
				Sprite top;
				if ((top = (Sprite) this.treeStack.elementAt(this.treeStack.size() - 1)).tick())
				{
					this.treeStack.removeElementAt(this.treeStack.size() - 1);
				}
			}
		}
		
		// Apply delayed hits that are due.
		Vector remove = new Vector();
		for (int i = this.shots.size(); --i >= 0;)
		{
			Slot slot = (Slot) this.shots.elementAt(i);
			if (slot != null)
			{
				// Each timer advances by the host's speed; when it returns true, the stored damage
				// is applied the same way applyEffect applies undelayed hits.
				if (slot.value.tick(host.getSpeed()))
				{
					slot.unit.spawnEffect(-slot.page, 0, slot.position, 0);
					if (slot.position == 1)
					{
						tileMapView.shake();
					}
					slot.unit.hp -= slot.page;
					if (slot.unit.hp <= 0)
					{
						slot.unit.interruptWith(this.levelKey);
						slot.unit.attackingNow = false;
						
						this.player.removePendingKey(slot.unit.objectId);
					}
					
					// The loop gathers indices from the end, so they are in descending order, and
					// removing them in turn never shifts one still to be removed; due slots 4 and
					// 1 are removed as 4, then 1.
					remove.addElement(new Integer(i));
				}
			}
		}
		
		for (int i = 0; i < remove.size(); i++)
		{
			int index = ((Integer) remove.elementAt(i)).intValue();
			this.shots.removeElementAt(index);
		}
	}

	/**
	 * Lets SpriteTree set the private flag that hitTest reads; the hit argument is not read, and
	 * the result is always true.
	 */
	static boolean markHit(SpriteLayer layer, boolean hit)
	{
		layer.flag = true;
		return true;
	}
}
