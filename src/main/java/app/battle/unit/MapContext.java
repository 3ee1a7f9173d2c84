/*
 * Services a unit asks of the map that owns it: the TileMapView used for pathing, placement and
 * action checks, distance between rectangles, position scoring, tile indexing and message
 * dispatch.
 */
package app.battle.unit;

import app.Rect;

import java.util.Stack;

public interface MapContext {
    Stack getStack(Unit unit, GameState gameState);

    TileMapView getMap();

    void onMessage(int type, Long id, Object[] args);

    boolean canPlace(Unit unit, int value);

    int distance(Rect from, Rect to);

    int evaluate(Unit unit, int x, int y, int value);

    int getIndex(int x, int y);

    boolean canAct(int value, GameState gameState);
}
