/*
 * One search node, linked through next in PathFinder's open or closed list and through parent in
 * the returned path, with up to eight recorded neighbours used to pass on cost changes.
 */
package app.battle.unit;

public final class PathNode {
    public int priority;
    public int tileX;
    public int tileY;
    public int index;
    public int heuristic;
    public int cost;
    public PathNode parent;
    public PathNode next;
    public PathNode[] neighbors = new PathNode[8];
}
