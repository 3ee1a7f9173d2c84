/*
 * A binary-tree node holding one GameObject with prev (left) and next (right) children; SpriteTree
 * links and walks nodes through these static accessors, and the constructor ignores its tree
 * argument.
 */
package app.packet.decode;

import app.battle.unit.GameObject;

final class TreeNode
{
	private GameObject sprite;
	private TreeNode prev;
	private TreeNode next;
	
	public TreeNode(SpriteTree tree, GameObject primitive)
	{
		this.sprite = primitive;
	}
	
	static TreeNode getNext(TreeNode node)
	{
		return node.next;
	}
	
	static TreeNode getPrev(TreeNode node)
	{
		return node.prev;
	}
	
	static GameObject getSprite(TreeNode node)
	{
		return node.sprite;
	}
	
	static TreeNode setPrev(TreeNode node, TreeNode prev)
	{
		return node.prev = prev;
	}
	
	static TreeNode setNext(TreeNode node, TreeNode next)
	{
		return node.next = next;
	}
}
