/*
 * findPath runs a best-first search on a four-connected tile grid. It returns the goal's PathNode,
 * whose parent chain leads back to the start, or null once no open node is left. Every field is
 * reset at the start of each call, so one instance can run many searches but not two at a time.
 * Each node records the nodes it reached, so that when a cost goes down, the lower cost can be
 * passed on through nodes already expanded. Whether a step is allowed depends on fields of both
 * the source tile and the target tile.
 */
package app.battle.unit;

/**
 * Shortest-path search over the tile grid. Open nodes are kept sorted by priority
 * (cost plus squared distance to the goal); expanded nodes move to the closed list.
 */
public final class PathFinder {
    /**
     * Column count, used to turn coordinates into row-major indices.
     */
    private int mapWidth = 0;
    private int searchStamp = 0;
    private TileMapView map = null;
    /**
     * Sentinel head: the real nodes start at next and are kept in ascending priority order.
     */
    private PathNode openList = null;
    /**
     * Sentinel head of the expanded nodes, each pushed at the front; this list is unordered.
     */
    private PathNode closedList = null;
    /**
     * Sentinel head of a last-in-first-out work list of ListNode entries, whose head fields point
     * at nodes whose lower cost still has to be passed on.
     */
    private ListNode queue = null;

    public final PathNode findPath(int startX, int startY, int endX, int endY, TileMapView map) {
        this.map = map;
        int rows = map.rows;
        this.mapWidth = map.cols;
        PathNode current = null;
        // The goal is recognised only by its index, so start and end coordinates must be inside
        // the map for the index to be unique.
        int targetIndex = this.toIndex(endX, endY);
        this.openList = new PathNode();
        this.closedList = new PathNode();
        this.queue = new ListNode(this);
        PathNode start = new PathNode();
        start.cost = 0;
        // The heuristic is the squared straight-line distance: from start (2, 3) to goal (5, 7) it
        // is 9 + 16 = 25, so the start's priority is 25.
        start.heuristic = (startX - endX) * (startX - endX) + (startY - endY) * (startY - endY);
        start.priority = start.cost + start.heuristic;
        start.index = this.toIndex(startX, startY);
        start.tileX = startX;
        start.tileY = startY;
        this.openList.next = start;

        while (true) {
            // The head of the sorted open list is always the node with the lowest priority.
            current = this.openList.next == null ? null : this.openList.next;
            if (current == null) {
                return null;
            }
            // Move the best open node to the closed list.
            this.openList.next = current.next;
            current.next = this.closedList.next;
            this.closedList.next = current;
            // The goal test runs when a node is taken from the list, not when it is first created.
            if (current.index == targetIndex) {
                return current;
            }

            TileFrame fromTile;
            // Neighbours are tried up, right, down, left. A new node goes ahead of others with the
            // same priority, so among equal neighbours the one added last, left, is expanded
            // first.
            if (this.isWalkable(fromTile = this.map.tileAtUnchecked(current.tileX, current.tileY), current.tileX, current.tileY - 1)) {
                this.visitNeighbor(current, current.tileX, current.tileY - 1, endX, endY);
            }

            if (this.isWalkable(fromTile, current.tileX + 1, current.tileY)) {
                this.visitNeighbor(current, current.tileX + 1, current.tileY, endX, endY);
            }

            if (this.isWalkable(fromTile, current.tileX, current.tileY + 1)) {
                this.visitNeighbor(current, current.tileX, current.tileY + 1, endX, endY);
            }

            if (this.isWalkable(fromTile, current.tileX - 1, current.tileY)) {
                this.visitNeighbor(current, current.tileX - 1, current.tileY, endX, endY);
            }
        }
    }

    /**
     * Records the tile as a neighbour of parent and tries a cost of one step more. There are three
     * cases: an open node takes the lower cost and its sorted place, a closed node also pushes it
     * through its recorded neighbours, and a new node is inserted in sorted order.
     */
    private void visitNeighbor(PathNode parent, int tileX, int tileY, int endX, int endY) {
        // Each step costs 1, whatever the tiles.
        int newCost = parent.cost + 1;
        int index = this.toIndex(tileX, tileY);
        PathNode found = null;
        // Linear scan, so each visit costs time in proportion to the size of the open and closed
        // lists.
        PathNode node = this.openList.next;

        int slot;
        for (; node != null; node = node.next) {
            if (node.index == index) {
                found = node;
                break;
            }
        }

        if (found != null) {
            // Finds the first free neighbour slot. A node is expanded once and makes at most four
            // visits, so no more than four of the eight slots are filled.
            for (slot = 0; slot < 8 && parent.neighbors[slot] != null; ++slot) {
            }

            parent.neighbors[slot] = found;
            // A cheaper route through parent changes the node's parent, cost and priority, and
            // moves it to its new sorted place.
            if (newCost < found.cost) {
                found.parent = parent;
                found.cost = newCost;
                found.priority = found.cost + found.heuristic;
                this.resort(found);
            }

        } else {
            PathNode closedNode = this.closedList.next;

            for (; closedNode != null; closedNode = closedNode.next) {
                if (closedNode.index == index) {
                    found = closedNode;
                    break;
                }
            }

            if (found != null) {
                for (slot = 0; slot < 8 && parent.neighbors[slot] != null; ++slot) {
                }

                parent.neighbors[slot] = found;
                if (newCost < found.cost) {
                    found.parent = parent;
                    found.cost = newCost;
                    found.priority = found.cost + found.heuristic;
                    // An expanded node got cheaper: push the lower cost on through its neighbours.
                    int baseCost = found.cost;
                    PathNode neighbor;

                    // First pass over the improved node's direct neighbours. Each neighbour that
                    // gets cheaper is also queued, so its own neighbours are checked next.
                    for (int n = 0; n < 8 && (neighbor = found.neighbors[n]) != null; ++n) {
                        if (baseCost + 1 < neighbor.cost) {
                            neighbor.cost = baseCost + 1;
                            neighbor.priority = neighbor.cost + neighbor.heuristic;
                            neighbor.parent = found;
                            this.resort(neighbor);
                            this.enqueue(neighbor);
                        }
                    }

                    // Drains the work list until no neighbour improves. This ends because costs
                    // only go down and never drop below zero. resort moves only open nodes; closed
                    // nodes keep their place and just carry the new cost and parent.
                    while (this.queue.next != null) {
                        ListNode entry = this.queue.next;
                        PathNode queued = entry.head;
                        this.queue.next = entry.next;

                        for (int n = 0; n < 8 && (neighbor = queued.neighbors[n]) != null; ++n) {
                            if (queued.cost + 1 < neighbor.cost) {
                                neighbor.cost = queued.cost + 1;
                                neighbor.priority = neighbor.cost + neighbor.heuristic;
                                neighbor.parent = queued;
                                this.resort(neighbor);
                                this.enqueue(neighbor);
                            }
                        }
                    }
                }

            } else {
                PathNode created = new PathNode();
                created.parent = parent;
                created.cost = newCost;
                // A tile seen for the first time gets its heuristic, and is marked as the newest
                // neighbour of parent below.
                created.heuristic = (tileX - endX) * (tileX - endX) + (tileY - endY) * (tileY - endY);
                created.priority = newCost + created.heuristic;
                created.tileX = tileX;
                created.tileY = tileY;
                created.index = index;
                if (this.openList.next == null) {
                    this.openList.next = created;
                } else {
                    // Insert into the open list, kept sorted by priority.
                    long priority = created.priority;
                    PathNode previous = this.openList;

                    // Stops at the first node whose priority is not lower, so the new node goes
                    // ahead of equal ones: priorities 3, 5, 5, 8 with a new 5 become 3, 5(new), 5,
                    // 5, 8.
                    for (node = this.openList.next; node != null && node.priority < priority; node = node.next) {
                        previous = node;
                    }

                    created.next = node;
                    previous.next = created;
                }

                for (slot = 0; slot < 8 && parent.neighbors[slot] != null; ++slot) {
                }

                parent.neighbors[slot] = created;
            }
        }
    }

    /**
     * Row-major index: with 10 columns, (3, 2) gives 23. isWalkable checks neighbour coordinates
     * before this is used, so no two tiles share an index.
     */
    private int toIndex(int x, int y) {
        return y * this.mapWidth + x;
    }

    /**
     * Out-of-map targets and targets whose alpha is 1 are refused. Otherwise the target's duration
     * picks the rule: 1 allows the step only if the source rotation is at most the target's, 2
     * only if it is at least the target's, and any other value only if the two differ by at most
     * 1. For example, source 2 to target 4 fails under the default rule but passes under duration
     * 1. Any exception counts as not walkable.
     */
    private boolean isWalkable(TileFrame from, int tileX, int tileY) {
        if (tileX < 0 || tileX >= this.map.cols) {
            return false;
        } else if (tileY < 0 || tileY >= this.map.rows) {
            return false;
        } else {
            TileFrame target = this.map.tileAtUnchecked(tileX, tileY);

            try {
                switch (target.alpha) {
                    case 1:
                        return false;
                    default:
                        switch (target.duration) {
                            case 1:
                                if (from.rotation > target.rotation) {
                                    return false;
                                }

                                return true;
                            case 2:
                                if (from.rotation < target.rotation) {
                                    return false;
                                }

                                return true;
                            default:
                                if (Math.abs(from.rotation - target.rotation) > 1) {
                                    return false;
                                }

                                return true;
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Moves an open node whose priority fell to its sorted place, ahead of equal priorities as an
     * inserted node goes. A closed node is left where it is.
     */
    private void resort(PathNode target) {
        // Finds the node's predecessor in the open list. When the node is not there, for example
        // because it is already closed, nothing changes.
        PathNode before = this.openList;
        while (before.next != null && before.next != target) {
            before = before.next;
        }

        if (before.next == null) {
            return;
        }

        // The node is unlinked and inserted again with the same ahead-of-equal rule as new nodes.
        // Example: priorities 2, 6, 9 where the 9 drops to 6 give 2, 6(moved), 6.
        before.next = target.next;
        PathNode previous = this.openList;
        for (PathNode node = this.openList.next; node != null && node.priority < target.priority; node = node.next) {
            previous = node;
        }

        target.next = previous.next;
        previous.next = target;
    }

    /**
     * Pushes at the front, so the most recently improved node is handled first.
     */
    private void enqueue(PathNode targetNode) {
        ListNode entry = new ListNode(this);
        entry.head = targetNode;
        entry.next = this.queue.next;
        this.queue.next = entry;
    }
}
