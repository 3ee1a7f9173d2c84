/*
 * Singly linked list cell that pairs one path node with the next cell.
 */
package app.battle.unit;

final class ListNode {
  PathNode head;
  ListNode next;

  ListNode(PathFinder owner) {}
}
