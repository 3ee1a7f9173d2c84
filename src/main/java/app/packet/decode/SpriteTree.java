package app.packet.decode;

import app.battle.unit.GameObject;
import app.battle.unit.Unit;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A binary tree rebuilt each refresh. prev is the left subtree and next the right. All walks are
 * in-order, so drawing follows the insert order.
 */
final class SpriteTree
{
	protected TreeNode root;
	private TreeNode newNode;
	private TreeNode cursor;
	private TreeNode parentNode;
	protected Vector collected;
	private int cachedDist;
	private final SpriteLayer owner;
	
	public SpriteTree(SpriteLayer layer)
	{
		this.owner = layer;
		this.root = null;
		this.newNode = null;
		this.cursor = null;
		this.parentNode = null;
	}

	/**
	 * Adds units with kind 0 or 1 that lie within the threshold, including the edge. Their
	 * priority is overwritten with r² − d². collected is created on first use and must be emptied
	 * by the caller.
	 */
	public final void collectInRange(TreeNode node, int originX, int originY, int threshold)
	{
		while (node != null)
		{
			this.collectInRange(TreeNode.getPrev(node), originX, originY, threshold);
			if (TreeNode.getSprite(node).kind == 1 || TreeNode.getSprite(node).kind == 0)
			{
				this.cachedDist = SpriteLayer.powerRange(TreeNode.getSprite(node).posX, TreeNode.getSprite(node).posY,
						originX, originY, threshold);
				GameObject sprite = TreeNode.getSprite(node);
				if (this.cachedDist >= 0)
				{
					sprite.priority = this.cachedDist;
					if (this.collected == null)
					{
						this.collected = new Vector(20);
					}
					this.collected.addElement(sprite);
				}
			}
			node = TreeNode.getNext(node);
		}
	}

	public final void drawNodes(TreeNode node, Graphics g, int offsetX, int offsetY)
	{
		while (node != null)
		{
			this.drawNodes(TreeNode.getPrev(node), g, offsetX, offsetY);
			TreeNode.getSprite(node).paint(g, offsetX, offsetY);
			node = TreeNode.getNext(node);
		}
	}

	/**
	 * Stops at the first hit in walk order and returns true then. Nodes with kind 0 or 1 must hold
	 * Units.
	 */
	public final boolean clickNodes(TreeNode node, int x, int y, int width, int height)
	{
		while (node != null)
		{
			if (this.clickNodes(TreeNode.getPrev(node), x, y, width, height))
			{
				return true;
			}
			if (TreeNode.getSprite(node).kind == 0 || TreeNode.getSprite(node).kind == 1)
			{
				if (((Unit) TreeNode.getSprite(node)).hitTest(x, y, width, height))
				{
					// Any hit ends the current encounter and forces the next nextTarget call to
					// rebuild.
					this.owner.player.endEncounter(false);
					this.owner.resetTick();
					if (((Unit) TreeNode.getSprite(node)).objectId == this.owner.player.objectId)
					{
						this.owner.player.setHighlight(true);
					}
					else
					{
						this.owner.player.setHighlight(false);
						this.owner.player.target = ((Unit) TreeNode.getSprite(node));
						this.owner.player.target.setHighlight(true);
					}
					SpriteLayer.markHit(this.owner, true);
					return true;
				}
			}
			node = TreeNode.getNext(node);
		}
		return false;
	}

	/**
	 * Only the root is dropped; nodes are rebuilt by the next inserts.
	 */
	public final void clear()
	{
		this.root = null;
	}

	// Steps left; attaches the new node when there is no child there.
	private boolean stepPrev()
	{
		// parentNode must already be the node being left.
		if ((this.cursor = TreeNode.getPrev(this.cursor)) == null)
		{
			TreeNode.setPrev(this.parentNode, this.newNode);
			return true;
		}
		return false;
	}

	// Steps right; attaches the new node when there is no child there.
	private boolean stepNext()
	{
		if ((this.cursor = TreeNode.getNext(this.cursor)) == null)
		{
			TreeNode.setNext(this.parentNode, this.newNode);
			return true;
		}
		return false;
	}

	// Ordered by layer, then state, then position.
	public final void insert(GameObject sprite)
	{
		this.newNode = null;
		this.newNode = new TreeNode(this, sprite);
		if (this.root == null)
		{
			this.root = this.newNode;
		}
		else
		{
			// cursor, parentNode and newNode are shared fields, so inserts must not overlap.
			this.cursor = this.root;
			while (true)
			{
				this.parentNode = this.cursor;
				if (TreeNode.getSprite(this.newNode).layer < TreeNode.getSprite(this.cursor).layer)
				{
					if (this.stepPrev())
					{
						break;
					}
				}
				else
				{
					if (TreeNode.getSprite(this.newNode).layer > TreeNode.getSprite(this.cursor).layer)
					{
						if (this.stepNext())
						{
							break;
						}
					}
					else
					{
						// On equal layer, state 1 always goes left and state 2 always right,
						// whatever the position.
						if (TreeNode.getSprite(this.newNode).state == 1)
						{
							if (this.stepPrev())
							{
								break;
							}
						}
						else
						{
							if (TreeNode.getSprite(this.newNode).state == 2)
							{
								if (this.stepNext())
								{
									break;
								}
							}
							else
							{
								// A smaller posY goes left. Units with a greater posY,
								// and ties not sent left, go right.
								if (TreeNode.getSprite(this.newNode).posY < TreeNode.getSprite(this.cursor).posY)
								{
									if (this.stepPrev())
									{
										break;
									}
								}
								else
								{
									if (TreeNode.getSprite(this.newNode).posY <= TreeNode.getSprite(this.cursor).posY)
									{
										if (TreeNode.getSprite(this.newNode).posX < TreeNode.getSprite(this.cursor).posX)
										{
											if (this.stepPrev())
											{
												break;
											}
										}
										else
										{
											if (this.stepNext())
											{
												break;
											}
										}
									}
									else
									{
										if (this.stepNext())
										{
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
