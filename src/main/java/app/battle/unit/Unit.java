/*
 * Holds one map unit's stats, equipment sprites, skill slots, items and a queue of GameState
 * actions, and draws it. Server values arrive through onInt and onData; key-driven skill and item
 * use goes through useSlot and tryAct into enqueueAction. update advances the unit that owns skill
 * slots and auto-fighting, while think, useRandomSkill and collidesWith drive a unit that has a
 * MonsterConfig. Both loops share currentAction, actionQueue and the path fields. Each loop calls
 * nextAction before isActionDone, because isActionDone also drops a finished action.
 */
package app.battle.unit;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.Rect;
import core.ui.Host;
import app.packet.decode.SpriteLayer;
import app.codec.ByteCodec;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.util.RandomUtil;
import game.GameConfig;
import game.packet.PacketFactory;
import game.ui.Tooltip;

public final class Unit extends SpriteAnimation {

    /**
     * Id of the unit the next skill or item action is aimed at. tryAct sets it, and useSlot copies
     * it into each queued action's targetId.
     */
    private Long routeKey;

    public String tag = "0";

    public String caption;

    public int level; // 等级

    public int hp; // 气血
    public int mp; // 真气

    public int maxHp; // 气血上限
    public int maxMp; // 真气上限

    public int nextLevelExp;

    public int moveStep = 6; // 走路速度

    public int mode;

    /**
     * Stores server ints that have no field of their own, keyed by id. 2032 and 2033 act as flags
     * that other methods test for the value 1.
     */
    private Hashtable valueMap;
    /**
     * Scratch boxes shared by storeValue and lookupValue, replaced on every call.
     */
    private Integer mapKey, mapValue;

    public SpriteFrame bodySprite; // 身体包
    public SpriteFrame weaponSprite; // 武器包
    public SpriteFrame shieldSprite; // 衣服包

    public int stance;

    public Vector items;

    public LearnedSkill[] slots; // 技能列表

    public IconSlot[] skills; // 技能槽

    private Item currentItem;

    private LearnedSkill selectedSlot;

    /**
     * Result of the last rectangle test in collidesWith. Its move and skill branches read it to
     * decide whether to animate or to jump straight to the end.
     */
    private boolean moveResult;

    public Unit target;

    public int tileX;
    public int tileY;

    private Vector actionQueue;

    private GameState currentAction;

    private Stack pathStack;

    private Rect pathNodeA;
    private Rect pathNodeB;

    private int pathDistance;

    /**
     * Slot id that useSlot(-1), tryAct's auto-attack setup and startRoute's sound check all look
     * for.
     */
    private int sentinelId = 130000000;

    /**
     * Type 4 action that tryAct builds once from the sentinel slot. update re-queues this same
     * object on every auto-fight tick, after resetting its started and active flags.
     */
    private GameState pendingAction; // 预备执行动作

    private boolean engaged; // 是否进入战斗状态

    /**
     * Amount of host.getSpeed() that must build up in aiTimer before update re-queues
     * pendingAction.
     */
    private int aiTickLimit = 2000; // 时间粒度

    private int aiTimer; // 计量

    /**
     * Tile index of the last position report from sendState. findPath treats a target on this tile
     * as already reached.
     */
    public int reportedTile;

    /**
     * With tickRecover: at a speed of 50 per call, 10000 is reached after 200 calls.
     */
    private int recoverInterval = 10000;

    private int recoverTimer; // 计量

    public MonsterConfig config;

    public boolean flagged;

    private int idleMinDelay = 5000; // 闲置行动间隔最小值

    private int combatDelay = 3000; // 战斗行动间隔

    /**
     * Created lazily in think; after each expiry it restarts at a random delay from 5000 to 9999.
     */
    private ValueHolder idleTimer;

    private ValueHolder combatTimer;

    /**
     * Both hold screen-manager distanceSquared values for this unit's position. think rolls for
     * aggro only when the two differ.
     */
    private int currentTile = 0; // 当前位置

    private int previousTile = 0; // 上一位置

    private int labelHalfWidth;

    /**
     * Set from height whenever frame data loads. paint lifts the name label by this amount.
     */
    private int labelHeight;

    /**
     * Cached name colour; -1 makes paint work it out again. A faction change resets it to -1.
     */
    private int labelColor = -1;

    private int barHeight = 10; // 条高

    private int barArc = 45; // 条弧形半径

    private boolean highlighted = false;

    public boolean selected = false;

    public int team; // 阵营

    public boolean pkEnabled = true;

    public int rank = 0; // 称号

    public int faction = 0;

    /**
     * Indexed by rank when the label is drawn, so rank must stay between 0 and 3.
     */
    public String[] rankTitles = {
        "", "道士", "侠客", "武者"
    };

    public int effectType; // 特效类型

    public boolean armed;

    public boolean stunned;

    public boolean attackingNow; // 攻击

    /**
     * Pairs of (animation, frame count) read from the overlay for an action code. pathIndex moves
     * forward two entries per step.
     */
    private int[] pathSteps;

    private int pathIndex;

    private int stepAnim;

    /**
     * Frames played in the current step, and the frame count that ends it. isPathDone compares the
     * two.
     */
    private int stepProgress;

    private int stepTotal;

    public String message = "";

    public int bonusX = 0, bonusY = 0;

    public String notice = null;

    public String guildName = "";

    public int returnCommand;

    public boolean dirty2 = false;

    private Tooltip floatingText = null;

    /**
     * Countdown shown as a floating label. It drops by one each time textTimerGate ticks.
     */
    public int textTimer = 0; // 文本计时器

    private SecondTicker textTimerGate = null;

    /**
     * When either holder expires, update or collidesWith resets the matching 2033 or 2032 value to
     * 0.
     */
    public ValueHolder debuffTimer = null;

    public ValueHolder buffTimer = null;

    /**
     * Object ids of units that have engaged this one, without duplicates. update spawns effect 5
     * when the first id arrives and effect 6 when the list empties.
     */
    private Vector pendingKeys = new Vector();

    /**
     * Remembers whether effect 5 has been spawned, so each effect fires once per change rather
     * than every frame.
     */
    private boolean queuedWait = false;

    /**
     * Only mode 2 lets sendReturnPoint queue a move. finishAction sets it back to 0.
     */
    public int returnMode = 0; // 返回模式

    public int returnX = 0, returnY = 0; // 还原坐标

    /**
     * The type goes into kind, which picks the label colour rules in paint and the checks tryAct
     * applies to targets.
     */
    public Unit(Host world, int type) {
        super(world);

        kind = type;

        mapKey = new Integer(0);
        mapValue = new Integer(0);

        valueMap = new Hashtable();

        textTimerGate = new SecondTicker(host);
    }

    public final void dispose() {

        // Later calls to enqueueAction recreate the queue, so the unit can still take actions
        // after this.
        if (actionQueue != null) {
            actionQueue.removeAllElements();
            actionQueue = null;
        }
    }

    public final void syncPosition(GameState source, boolean rotate) {
        // Copies the action's destination coordinates only. posX and posY are left as they are.
        tileX = source.targetX;
        tileY = source.targetY;

        if (rotate)
            direction = source.direction; // 更新方向
    }

    public final void storeValue(int id, int value) {
        // put replaces any earlier value for the same id.
        mapKey = new Integer(id);
        mapValue = new Integer(value);

        valueMap.put(mapKey, mapValue);
    }

    public final int lookupValue(int id) {
        // Missing ids give -1, so a value stored as -1 reads the same as one that was never
        // stored. After die, lookupValue(2033) returns 0.
        mapKey = new Integer(id);

        mapValue = (Integer) valueMap.get(mapKey);

        if (mapValue != null)
            return mapValue.intValue();

        return -1;
    }

    public final void onInt(int id, int value) {

        // Routes one server int by id into a field or into valueMap. Ids not listed fall to
        // default and are dropped.
        switch (id) {

            case 2001: // 等级
                level = value;

                break;

            case 2003: // hp
                hp = value;

                break;

            case 2004: // mp
                mp = value;

                break;

            case 2005: // 最大hp

                maxHp = value;

                break;

            case 2006: // 最大mp

                maxMp = value;

                break;

            case 2007:
            case 2008:
            case 2009:
            case 2010:
            case 2011:
            case 2012:
            case 2013:
            case 2014:
            case 2015:
            case 2016:
            case 2017:
            case 2018:
            case 2019:
            case 2020:
            case 2021:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2026:
            case 2032:
            case 2033:
            case 2038:
            case 2039:
            case 2040:
            case 2041:
            case 2042:
            case 2047:
            case 2058:
            case 2062:
                // These ids are only kept in valueMap. Combat reads 2011 to 2013 and the flags
                // 2032 and 2033 from there.
                storeValue(id, value);

                break;

            case 2027: // 移动速度

                moveStep = value;

                break;

            case 2043:
            case 2044:
            case 2045:
            case 2056:
                // Equipment and frame ids are stored and also resolved at once. A cache hit sets
                // the sprite now; a miss leaves it to onData.
                storeValue(id, value);

                onItem(new Integer(value), id);

                break;

            case 2055:
                this.mode = value;

                break;

            case 2070:
                // Only the value 1 makes pkEnabled true.
                pkEnabled = value == 1;

                break;

            case 2071:
                rank = value;

                break;

            case 2072:
                faction = value;

                // Forces paint to pick the label colour again, because the kind 0 colour depends
                // on faction.
                labelColor = -1;

                break;

            case 3001:
                // update and collidesWith compare this frame value between units to decide whether
                // a target is still reachable.
                frame = value;

                break;

            case 10018: // 当前光效

                effectType = value;

                break;

            default:
                break;
        }
    }

    // 接收
    public final void onData(int id, Object data) {

        // The data must have the class that matches the id, since each case casts it straight into
        // a field.
        switch (id) {

            case 2043:
                weaponSprite = (SpriteFrame) data;

                break;

            case 2044:
                bodySprite = (SpriteFrame) data;

                break;

            case 2045:
                shieldSprite = (SpriteFrame) data;

                break;

            case 2056:

                frameData = (FrameTable) data;

                // walkDirection returns the result of setAnim. loadFrame runs only when that
                // result is false.
                if (!walkDirection()) {

                    loadFrame();
                }

                // The new frame data may change height, so the label offset is taken again here.
                labelHeight = this.height;

                break;

            default:
                break;
        }
    }

    // 获取
    public final void onItem(Integer resourceId, int id) {
        // Looks the resource up in the cache. A miss leaves the field null and queues a load
        // request, whose result arrives through onData.
        switch (id) {

            case 2043:
                weaponSprite = (SpriteFrame) host.getMenus().getObjectCache().get(resourceId);

                if (weaponSprite == null)
                    queueObject(resourceId, id);

                break;

            case 2044:
                bodySprite = (SpriteFrame) host.getMenus().getObjectCache().get(resourceId);

                if (bodySprite == null)
                    queueObject(resourceId, id);

                break;

            case 2045:
                shieldSprite = (SpriteFrame) host.getMenus().getObjectCache().get(resourceId);

                if (shieldSprite == null)
                    queueObject(resourceId, id);

                break;

            case 2056:

                frameData = (FrameTable) host.getMenus().getResourceCache().get(resourceId);

                if (frameData == null) {
                    queueObject(resourceId, id);

                    return;
                }

                if (!walkDirection()) {

                    loadFrame();
                }

                labelHeight = this.height;

                break;

            default:
                break;
        }
    }

    private void queueObject(Integer objectId, int type) {
        // Ids of zero or less are never requested, so the sprite field stays null and that part is
        // not drawn.
        if (objectId.intValue() > 0) {

            host.getMenus()
                    .addRequest(
                            new Object[] { this, objectId, new Integer(type)
                            });
        }
    }

    public final void setHighlight(boolean enable) {
        // Sets dirty and highlighted to the same value. paint shows status button 0 for dirty, and
        // the bars for highlighted.
        dirty = enable;

        if (enable) {
            highlighted = true;

        } else {
            highlighted = false;
        }
    }

    // 中断战斗
    public final void endEncounter(boolean flagged) {
        // Without a current target this does nothing, so engaged and the queue stay as they are.
        if (target != null) {
            target.setHighlight(false);
            target = null;

            engaged = false;

            if (flagged) { // 清空行动队列
                clearQueue();
            }
        }
    }

    // 富文本框
    public final void showLabel(String message, int type, int time) {
        // Replaces any label already shown. update and collidesWith keep it at getWidth() plus 5
        // above posY as the unit moves.
        floatingText = new Tooltip(host, posX, posY - getWidth() - 5, message, type, time);
    }

    // 朝向
    private int facingTo() {

        // Returns 1 or 3 when the horizontal gap is larger (1 when the target is to the left),
        // otherwise 2 when the target is above and 0 when it is below or level. Self at (10,10)
        // and target at (4,12) gives dx 6 and dy 2, so it returns 1. Equal gaps count as vertical.
        // With no target, the current direction is kept.
        if (target != null) {

            if (Math.abs(posX - target.posX) > Math.abs(posY - target.posY)) {

                if (posX > target.posX)
                    return 1;

                return 3;
            }

            if (posY > target.posY)
                return 2;

        } else {
            return direction;
        }

        return 0;
    }

    // 返回是否在攻击范围
    public final boolean isInRange(final int range) {
        int i = -1;

        {

            // Reads target's position, so a target must be set. Any non-negative result from
            // powerRange counts as in range.
            i = SpriteLayer.powerRange(
                    posX,
                    posY,
                    target.posX,
                    target.posY,
                    range);
        }

        if (i >= 0)
            return true;

        return false;
    }

    // 特效初始层
    public final void spawnEffect(final int effectA, final int effectB, int groupId, int layer) {

        Sprite effect = null;

        // Layers 0, 1, 2, 5 and 6 go to treeStack and every other layer goes to trees. Both
        // branches build the sprite the same way: effectA if it is non-zero, then effectB, else
        // effectA, which is 0.
        if (layer != 0 &&
                layer != 2 &&
                layer != 1 &&
                layer != 5 &&
                layer != 6) {

            if (effectA != 0) {

                effect =
                        new Sprite(
                                host,
                                effectA,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            } else if (effectB != 0) {

                effect =
                        new Sprite(
                                host,
                                effectB,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            } else {

                effect =
                        new Sprite(
                                host,
                                effectA,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            }

            host.getScreenManager().trees.addElement(effect);

        } else {

            if (effectA != 0) {

                effect =
                        new Sprite(
                                host,
                                effectA,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            } else if (effectB != 0) {

                effect =
                        new Sprite(
                                host,
                                effectB,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            } else {

                effect =
                        new Sprite(
                                host,
                                effectA,
                                groupId,
                                posX,
                                getTop(),
                                layer);
            }

            host.getScreenManager().treeStack.addElement(effect);
        }
    }

    // 死亡
    public final void die(int actionCode, Object[] groupId) {

        // Owner 0 and the given groupId are passed to the effects. Setting actionState to -1 makes
        // the next update clear the target, queue, keys and timers.
        spawnAttackEffects(actionCode, 0, new Long(0), groupId);

        // 令人死亡
        actionState = -1;

        hp = 0;
        mp = 0;

        storeValue(2033, 0);
        storeValue(2032, 0);
    }

    // 死亡
    public final void interruptWith(int id) {

        // A type 5 action is the removal case in collidesWith, and the stun check there lets type
        // 5 through. Marking the current action active lets isActionDone release it on the next
        // call.
        GameState action = new GameState(5);

        action.actionCode = id;

        if (currentAction != null) {
            currentAction.active = true;
            currentAction = null;
        }

        storeValue(2033, 0);
        storeValue(2032, 0);

        clearQueue();

        enqueueAction(action);
    }

    public final void setSkill(int index, int state, int id, int count, int icon) {

        // The array is built once with 36 entries, so index must be between 0 and 35.
        if (skills == null)
            skills = new IconSlot[36];

        if (skills[index] == null)
            skills[index] = new IconSlot();

        skills[index].index = index;

        skills[index].state = state;

        skills[index].id = id;

        skills[index].count = count;

        skills[index].iconId = icon;

        // Entry state 1 with id 0 is rewritten to the slot whose id is 130000000, the start value
        // of sentinelId. The loop runs downward without break, so the lowest matching index wins.
        // slots must be loaded here.
        if (state == 1 && id == 0) {
            for (int i = slots.length; --i >= 0;) {

                if (slots[i].id == 130000000) {

                    skills[index].iconId = slots[i].iconId;

                    skills[index].id = 130000000;
                }
            }
        }

        // The icon is loaded before the packet is built, so the rewritten sentinel id and icon are
        // what get sent.
        skills[index].loadIcon();

        // 发出技能槽
        SocketClient client = host.getLoader();

        IconSlot slot = skills[index];

        // Every slot change is sent to the server right away through the host's loader.
        NmgWriter packet = PacketFactory.newPacket(24009);

        // Payload is six ints at offsets 0, 4, ..., 20: a leading 1, then index, state, id,
        // count and iconId.
        byte[] array = new byte[24];

        ByteCodec.writeInt(array, 1, 0);
        ByteCodec.writeInt(array, slot.index, 4);
        ByteCodec.writeInt(array, slot.state, 8);
        ByteCodec.writeInt(array, slot.id, 12);
        ByteCodec.writeInt(array, slot.count, 16);
        ByteCodec.writeInt(array, slot.iconId, 20);

        packet.putBytes(3013, array);

        client.send(packet);
    }

    public final void useSlot(final int slotId, TileMapView curTile) {

        // skills must already exist. slotId -1 passes this test and is handled as the quick attack
        // below.
        if (slotId >= skills.length) {

            showMessage(GameConfig.errorMessages[8]);

            return;
        }

        // 快捷战斗 -1
        if (slotId == -1) {

            // Quick attack uses the highest-index slot whose id is sentinelId. A cooling slot only
            // shows a message, and no action is queued.
            for (int i = slots.length; --i >= 0;) {

                if (slots[i].id == sentinelId) {

                    selectedSlot = slots[i];

                    if (selectedSlot.cooldown != 0) {

                        showMessage(selectedSlot.name
                                +
                                GameConfig.errorMessages[13]);

                        return;
                    }

                    // actionState 2 means a path step is playing, so a press during a step is
                    // ignored. tryAct may also refuse or only pick a target.
                    if (actionState != 2 && tryAct(1)) {

                        GameState action = new GameState(1); // 命令

                        action.skillId = slots[i].id;

                        action.actionCode = selectedSlot.actionCode;

                        action.targetId = routeKey;

                        action.list = slots[i];

                        enqueueAction(action);
                    }

                    return;
                }
            }

            return;
        }

        boolean called = false;

        if (skills[slotId] != null) {

            switch (skills[slotId].state) {

                // 技能槽
                case 1: {

                    // The scan runs from the top, and the first live slot whose id matches the
                    // bound skill is used. break ends the search even when nothing was queued.
                    for (int i = slots.length; --i >= 0;) {

                        selectedSlot = slots[i];

                        if (selectedSlot == null || selectedSlot.id != skills[slotId].id) continue;

                        if (selectedSlot.cooldown != 0) {

                            showMessage(selectedSlot.name
                                    +
                                    GameConfig.errorMessages[13]);

                            return;
                        }

                        if (actionState != 2 && tryAct(1)) {

                            GameState action = new GameState(1); // 命令

                            action.skillId = skills[slotId].id;

                            action.actionCode = selectedSlot.actionCode;

                            action.targetId = routeKey;

                            action.list = slots[i];

                            enqueueAction(action);
                        }

                        called = true;

                        break;
                    }

                    // 技能无法使用
                    if (!called) {
                        showMessage(GameConfig.errorMessages[9]);
                    }

                }
                    break;

                // 物品槽
                case 2: {

                    // Item use needs an item in the list with the slot's id. tryAct(2) reads
                    // currentItem, which this loop has just set.
                    for (int i = items.size(); --i >= 0;) {

                        currentItem = (Item) items.elementAt(i);

                        if (currentItem == null || currentItem.id != skills[slotId].id) continue;

                        if (actionState != 2 && tryAct(2)) {

                            // Counts all stacks with this id. countItems uses a local, so
                            // currentItem still holds the matched item.
                            int itemNumber = countItems(skills[slotId].id);

                            if (itemNumber <= 0) return;

                            // Only the slot's shown count goes down here. The stack's extra2 is
                            // left as it is.
                            skills[slotId].count--;

                            GameState action = new GameState(2); // 喝药

                            action.actionCode = currentItem.effectId;

                            action.skillId = skills[slotId].id; // 道具ID

                            action.targetId = routeKey;

                            action.item = (Item) items.elementAt(i);

                            enqueueAction(action);
                        }

                        called = true;

                        break;
                    }

                    if (!called) {
                        showWarning(GameConfig.errorMessages[10]);
                    }
                }
                    break;

                default:
                    break;
            }
        } else {
            showWarning(GameConfig.errorMessages[11]);
        }
    }

    // 技能槽提示文字
    public final void showMessage(String message) {

        // showMessage and showWarning use the same colour and differ only in the last argument to
        // addText (3 or 1).
        host.getStatusBar().addText(message, 16730197, 3);
    }

    // 技能槽提示文字
    private void showWarning(String message) {

        host.getStatusBar().addText(message, 16730197, 1);
    }

    // 没有目标或目标已失效
    public final boolean canMove() {
        // True when there is no target or the target reports isPermanent. tryAct treats that as
        // having nothing to act on.
        if (target == null || target.isPermanent()) {
            return true;
        }

        return false;
    }

    // 搜寻战斗目标
    public final boolean beginEncounter(boolean flagged) {

        // Clears this unit's own highlight and drops the old target while keeping the queue. It
        // then asks the screen manager for the next target using the current time.
        setHighlight(false);

        // 结束一次战斗状态
        endEncounter(false);

        target = host.getScreenManager().nextTarget(System.currentTimeMillis());

        if (target == null) {

            // With no target found, this unit is highlighted again, which paint shows as status
            // button 0.
            setHighlight(true);

            return false;
        }

        target.setHighlight(true);

        return true;

    }

    public final void setEngaged(boolean engaged) {
        this.engaged = engaged;
    }

    public final boolean isAutoFighting() {

        // engaged counts as auto-fighting only while GameConfig.notifyOn is set.
        if (GameConfig.notifyOn) return engaged;

        return false;
    }

    // 报告行动
    private void reportPosition(int tileX, int tileY) {

        // Needs context and reads target's layer for the move. The facing from facingTo travels
        // with the destination.
        if (context != null) {

            GameState action = new GameState(0);

            action.setDestination(facingTo(), target.layer, tileX, tileY);

            enqueueAction(action);
        }
    }

    // 关联目标
    private boolean tryAct(int state) {

        // State 1 takes the target type and range from selectedSlot; any other state takes them
        // from currentItem's target and effectValue. The caller must have set the field that
        // matches.
        int actionType = (state == 1) ? selectedSlot.targetType : currentItem.target;

        int actionRange =
                (state == 1) ? selectedSlot.range : currentItem.effectValue;

        // Type 0 returns at once and leaves routeKey unchanged. Types 4 and the fall-through of
        // types 2 and 3 aim at this unit. Unknown types return true without touching routeKey.
        switch (actionType) {

            case 0: {

                return true;
            }

            case 1: {

                // With nothing targeted, the press only looks for a target and returns false, so
                // no action is queued this time.
                if (canMove()) {

                    beginEncounter(true);

                    return false;
                }

                // Kind 0 targets are refused when armed or on another layer. Kind 1 targets are
                // refused unless team is 1 and the layer matches. Other kinds pass.
                switch (target.kind) {

                    case 0:
                        if (target.armed) {

                            showMessage(GameConfig.errorMessages[3]);

                            return false;
                        }

                        if (target.layer != layer) {

                            showMessage(GameConfig.errorMessages[2]); // 多层

                            return false;
                        }
                        break;

                    case 1:
                        if (target.team != 1) {

                            showMessage(GameConfig.errorMessages[4]);

                            return false;
                        }

                        if (target.layer != layer) {

                            showMessage(GameConfig.errorMessages[2]); // 多层

                            return false;
                        }

                        break;

                    default:
                        break;
                }

                // Out of range, a move toward the target is queued ahead of the skill action, so
                // the skill runs after the walk.
                routeKey = target.objectId;

                // 不在攻击范围内
                if (!isInRange(actionRange)) {

                    reportPosition(
                            target.posX, // 目标坐标
                            target.posY // 目标坐标
                            );
                }

                // 准备自动攻击动作
                {
                    // pendingAction is built only once, from the highest-index sentinel slot.
                    // Later calls only update its targetId.
                    if (pendingAction == null)
                        for (int i = slots.length; --i >= 0;) {

                            if (slots[i].id == sentinelId) {

                                pendingAction = new GameState(4);

                                // 攻击ID
                                pendingAction.skillId = sentinelId;

                                pendingAction.actionCode = slots[i].actionCode;

                                break;
                            }
                        }
                }

                if (pendingAction != null)
                    pendingAction.targetId = routeKey;

                // Setting engaged lets update start repeating pendingAction, but only while
                // GameConfig.notifyOn is set.
                engaged = true;

                return true;
            }

            // 物品
            case 2: {

                // An item with a live target goes to the target when it is armed and not
                // attacking; otherwise it goes to the player.
                if (!canMove()) {

                    if (!target.attackingNow &&
                            target.armed) {

                        routeKey = target.objectId;

                    } else {

                        // If the player is this unit, endEncounter clears target. That is why the
                        // range check below tests target for null.
                        Unit obj = host.getScreenManager().player;

                        routeKey = obj.objectId;

                        obj.setHighlight(true);

                        obj.endEncounter(true);
                    }

                    // 不在攻击范围内
                    if (target != null && !isInRange(actionRange)) {

                        reportPosition(
                                target.posX, // 目标坐标
                                target.posY // 目标坐标
                                );
                    }

                    return true;
                }

                break;
            }

            case 3: {
                if (!canMove()) {

                    if (target.kind == 0 &&
                            target.armed) {

                        routeKey = target.objectId;

                        if (!isInRange(actionRange)) {

                            reportPosition(
                                    target.posX, // 目标坐标
                                    target.posY // 目标坐标
                                    );
                        }

                        return true;
                    }

                    // 目标不可攻击
                    showMessage(GameConfig.errorMessages[6]);

                    return false; // 不允许该操作
                }

                break;
            }

            case 4:
                break;

            default: {
                return true;
            }

        }

        // Reached for type 4, and for types 2 and 3 when canMove is true: the action is aimed at
        // this unit.
        routeKey = this.objectId;

        return true;
    }

    // id 记数
    public final int countItems(int itemId) {
        // Sums extra2 over every item with the id. Two stacks of 3 and 5 give 8. An empty or
        // missing list gives 0.
        if (items == null || items.size() == 0)
            return 0;

        int number = 0;

        for (int i = items.size(); --i >= 0;) {

            // A local: useSlot still reads the item it picked into currentItem after counting.
            Item item = (Item) items.elementAt(i);

            if (item.id == itemId)
                number += item.extra2;
        }

        return number;
    }

    public final Item findItem(int bag, int slot) {
        if (items == null || items.size() == 0)
            return null;

        // Scans from the end and returns the first item with this bag and slot. currentItem is
        // left on the last item examined.
        for (int i = items.size(); --i >= 0;) {

            currentItem = (Item) items.elementAt(i);

            if (currentItem.bag == bag &&
                    currentItem.slot == slot)
                return currentItem;
        }

        return null;
    }

    public final Item findSkillItem(int id, int category, int tag) {
        if (items == null || items.size() == 0)
            return null;

        for (int i = items.size(); --i >= 0;) {

            currentItem = (Item) items.elementAt(i);

            // Stops at the first bag 2 item in category, scanning from the end, and returns it
            // only when its category is 15.
            if (currentItem.bag == 2 &&
                    currentItem.slot == category) {

                if (currentItem.category == 15)
                    return currentItem;

                return null;
            }
        }

        return null;
    }

    public final void removeItem(int bag, int slot) {
        if (items == null || items.size() == 0)
            return;

        // Scans from the front and removes only the first item with this bag and slot.
        for (int i = 0; i < items.size(); i++) {

            currentItem = (Item) items.elementAt(i);

            if (currentItem.bag == bag &&
                    currentItem.slot == slot) {

                items.removeElementAt(i);

                return;
            }
        }
    }

    // 添加Key
    public final void addPendingKey(Long objectId) {

        if (pendingKeys == null) {
            pendingKeys = new Vector();
        }

        int i = 0;

        // Ids are compared with equals, so a duplicate id returns without any change.
        for (int size = pendingKeys.size(); i < size; i++) {

            Long id = (Long) pendingKeys.elementAt(i);

            if (id.equals(objectId)) {

                return;
            }
        }

        pendingKeys.addElement(objectId);

        // Only the first key added retargets this unit, ending the old encounter with its queue
        // kept and highlighting the new target. Keys added later do not change the target.
        if (pendingKeys.size() == 1) { // 需要更新

            Long id = (Long) pendingKeys.firstElement();

            Unit unit =
                    (Unit) host.getScreenManager().sprites
                            .get(id);

            if (unit != null) {

                setHighlight(false);

                endEncounter(false);

                target = unit;

                target.setHighlight(true);
            }
        }
    }

    // 删除Key
    public final boolean removePendingKey(final Long objectId) {

        if (pendingKeys == null)
            pendingKeys = new Vector();

        int i = 0;

        for (int size = pendingKeys.size(); i < size; i++) {

            Long id = (Long) pendingKeys.elementAt(i);

            if (id.equals(objectId)) {

                pendingKeys.removeElementAt(i);

                i = size;
            }
        }

        // i ends at size when the id is missing and at size plus 1 after a removal. So true comes
        // back only when the list was empty on entry.
        if (i == 0)
            return true;

        return false;
    }

    // 清除Key
    public final void clearPendingKeys() {

        if (pendingKeys == null)
            pendingKeys = new Vector();
        else
            pendingKeys.removeAllElements();

        // Resetting queuedWait here means effect 6 is not spawned for this emptying.
        queuedWait = false;
    }

    private byte[] encodeState() {

        // Layout, low byte first: 8 bytes of host.getLastTime(), then direction and layer one byte
        // each, then the low 16 bits of posX and of posY. posX 300 (0x012C) gives bytes 0x2C and
        // 0x01.
        byte[] array = new byte[14];

        // Layer goes in the high byte and direction in the low byte. Only the low 8 bits of each
        // survive.
        int value = ((layer & 0xFF) << 8) |
                ((direction & 0xFF));

        long time = host.getLastTime();

        array[0] = (byte) (time & 0xFFL);
        array[1] = (byte) ((time >>> 8) & 0xFFL);
        array[2] = (byte) ((time >>> 16) & 0xFFL);
        array[3] = (byte) ((time >>> 24) & 0xFFL);
        array[4] = (byte) ((time >>> 32) & 0xFFL);
        array[5] = (byte) ((time >>> 40) & 0xFFL);
        array[6] = (byte) ((time >>> 48) & 0xFFL);
        array[7] = (byte) ((time >>> 56) & 0xFFL);

        array[8] = (byte) value;
        array[9] = (byte) ((value >> 8) & 0xFF);

        // (byte) keeps only the low 8 bits. Coordinates at or above 65536 lose their upper bits.
        array[10] = (byte) posX;
        array[11] = (byte) ((posX >> 8) & 0xFF);

        array[12] = (byte) posY;
        array[13] = (byte) ((posY >> 8) & 0xFF);

        return array;
    }

    public final boolean tickRecover() {
        // Adds the frame speed and reports true once 10000 has built up, then starts from 0.
        // sendState also resets the count.
        recoverTimer += host.getSpeed();

        if (recoverTimer >= recoverInterval) {
            recoverTimer = 0;

            return true;
        }

        return false;
    }

    public final void sendState() {

        SocketClient client = host.getLoader();

        // Sends the same 14 bytes that encodeState also feeds into skill orders in update.
        byte[] array = encodeState();

        NmgWriter packet = PacketFactory.newPacket(23001);

        packet.putBytes(4005, array);

        client.send(packet);

        // reportedTile keeps the tile index of the last report, which findPath compares against.
        // recoverTimer restarts so tickRecover counts from the last report.
        reportedTile = context.getIndex(posX, posY);

        recoverTimer = 0;
    }

    public final boolean moveBy(int amount) {
        // A unit with 0 hp does not move. Otherwise it enters actionState 1 and plays animation 1,
        // with the amount passed as setAnim's second argument.
        if (hp == 0)
            return false;

        actionState = 1;

        return setAnim(1, amount);
    }

    // 按当前方向前进或后退一步
    public final void stepForward(boolean forward) {
        if (hp == 0)
            return;

        // Forward moves by moveStep along the facing: 0 is +y, 1 is -x, 2 is -y and 3 is +x.
        // Backward reverses each one. With moveStep 6, facing 1 forward lowers posX by 6.
        if (forward) {

            switch (direction) {
                case 0:
                    posY += moveStep;
                    break;
                case 1:
                    posX -= moveStep;
                    break;
                case 2:
                    posY -= moveStep;
                    break;
                case 3:
                    posX += moveStep;
                    break;
                default:
                    break;
            }

        } else {
            switch (direction) {
                case 0:
                    posY -= moveStep;
                    break;
                case 1:
                    posX += moveStep;
                    break;
                case 2:
                    posY += moveStep;
                    break;
                case 3:
                    posX -= moveStep;
                    break;
                default:
                    break;
            }
        }
    }

    public final boolean walkDirection() {

        // Sets actionState to 0 and plays animation 0 in the current direction. update advances
        // frames only in this state when idle.
        actionState = 0;

        return setAnim(0, direction);
    }

    private void resetPath() {
        // stepProgress and stepTotal both become 0, so isPathDone reports true until advancePath
        // loads a step.
        stepProgress = 0;
        stepTotal = 0;
        pathIndex = 0;
        pathSteps = null;
    }

    private void clearTargets() {
        // Only the timers are dropped. Values 2032 and 2033 keep whatever was last stored.
        buffTimer = null;
        debuffTimer = null;
    }

    private boolean advancePath() {

        // Returns false once every pair is used, and callers then end the action. actionState 2
        // blocks useSlot while steps play.
        if (pathSteps == null || pathIndex >= pathSteps.length)
            return false;

        // 行走中
        actionState = 2;

        // Each step uses two entries: the animation to play and how many frames it lasts.
        stepAnim = pathSteps[pathIndex++];
        stepTotal = pathSteps[pathIndex++];

        stepProgress = 0;

        if (!setAnim(stepAnim, direction)) {

            if (isValidAnim()) {
                loadFrame();
            }
        }

        return true;
    }

    private boolean isPathDone() {

        // stepProgress rises by one per animation tick in update and collidesWith. The step ends
        // when it equals stepTotal.
        if (stepProgress == stepTotal)
            return true;

        return false;
    }

    // 战斗特效
    public final boolean spawnAttackEffects(int actionCode, int effectType, Long objectId, Object[] data) {

        // Returns true on every path; a missing list, or a length that is not a multiple of 7,
        // adds no effects.
        final int[] records = host.getOverlay().getListArray(actionCode);

        if (records == null)
            return true;

        if (records.length % 7 != 0)
            return true;

        int cmds = records.length / 7;

        // Each record has 7 ints. Entry 0 picks a 4-int frame record, and entries 1 to 6 go to
        // place. A 14-int list makes two effects, read from offsets 0 and 7.
        for (int idx = 0, off = 0; idx < cmds; idx++, off = idx * 7) {

            final int[] frameRecord = host.getOverlay().getExtraArray(records[off]);

            if (frameRecord == null)
                continue;

            if (frameRecord.length != 4)
                continue;

            // Each effect takes this unit's direction, map, context, layer and the caller's kind,
            // owner and data.
            ActorSprite effect =
                    new ActorSprite(
                            host,
                            this.direction,
                            context.getMap());

            effect.context = context;
            effect.next = effectType;
            effect.key = objectId;
            effect.args = data;
            effect.layer = this.layer;

            // Field 3 of the record picks the link (owner): 0-2 attach the effect to this sprite, 3-5 to
            // the current target. Other values leave link as ActorSprite set it. For 3-5 with no
            // target the link is null.
            switch (records[off + 3]) {
                case 0:
                case 1:
                case 2:
                    effect.link = this;
                    break;
                case 3:
                case 4:
                case 5:
                    // 攻击目标
                    effect.link = this.target;

                    break;
                default:
                    break;
            }

            // 攻击特效
            effect.place(
                    frameRecord[0], frameRecord[1], frameRecord[2],
                    records[off + 1],
                    records[off + 2],
                    records[off + 3],
                    records[off + 4], records[off + 5], records[off + 6],
                    frameRecord[3]);

            // Effects are added to the screen manager's effects list, so they keep playing on
            // their own after this returns.
            host.getScreenManager().effects.addElement(effect);
        }

        return true;
    }

    private boolean startRoute(int actionCode, final GameState action) {

        if (action != null && action.list != null) {

            if (action.list.id == sentinelId) {

                GameConfig.attackSound.start();
            }
        }

        // Turns to face the target before the effects spawn, so they take the new direction.
        direction = facingTo();

        // 攻击效果
        spawnAttackEffects(actionCode, action.effectKind, action.effectOwner, null);

        // Clears the previous step state, so a missing path list leaves isPathDone true and
        // advancePath false.
        resetPath();

        // Returns false when the action code has no path list. In update, that action then ends on
        // the same frame.
        pathSteps = host.getOverlay().getMapArray(actionCode);

        if (pathSteps != null) {

            return advancePath();
        }

        return false;
    }

    // 加入队列
    public final void enqueueAction(GameState select) {

        // No size limit: each call appends, and nextAction takes actions from the front.
        if (actionQueue == null) {
            actionQueue = new Vector();
        }

        actionQueue.addElement(select);
    }

    // 清除队列
    public final void clearQueue() {

        // Only the waiting actions are removed. currentAction keeps running.
        if (actionQueue != null && actionQueue.size() > 0) {

            actionQueue.removeAllElements();
        }
    }

    public final boolean isActionDone() {

        // Marks completion by checking active. A finished action is released here, so a second
        // call returns true with no action set.
        if (currentAction == null) {

            return true;
        }

        if (currentAction.active) {

            currentAction = null;
            return true;
        }

        return false;
    }

    public final GameState getCurrentAction() {

        return currentAction;
    }

    public final void abortAction() {

        // Unlike isActionDone, this drops the action without marking it active.
        if (currentAction != null) {

            currentAction = null;
        }
    }

    // 获取队列里的下一个指令
    private void nextAction() {

        // A new action is taken only when the current one is done. Null entries stay at the front
        // of the queue.
        if (isActionDone()) {

            if (actionQueue == null || actionQueue.size() == 0)
                return;

            currentAction = (GameState) actionQueue.elementAt(0);

            if (currentAction != null)
                actionQueue.removeElementAt(0);
        }
    }

    // 路途
    private boolean findPath() {

        if (context != null) {

            int index = context.getIndex(
                    currentAction.targetX, currentAction.targetY);

            // A target index equal to reportedTile, the index stored by sendState, counts as already
            // arrived, with no path.
            if (index == reportedTile) {

                clearPath();

                currentAction.arrived = true;

                return false;
            }

            // The old stack is emptied before getStack returns the new one. A true result needs at
            // least one node.
            clearPath();

            pathStack = context.getStack(this, currentAction);

            if (pathStack.size() != 0) {

                return true;
            }
        }

        return false;
    }

    private void clearPath() {
        if (pathStack != null)
            pathStack.removeAllElements();
    }

    // 返回初始点
    public final void sendReturnPoint() {
        // Only return mode 2 queues the move home, facing 0 on the current layer.
        if (returnMode != 2)
            return;

        GameState action = new GameState(0);

        action.setDestination(0, layer, returnX, returnY);

        enqueueAction(action);
    }

    public final void paintBack(Graphics g, int ctx, int cty) {
        if (weaponSprite != null) {

            // Draws the first region of the weapon sheet centred on the given point, without any
            // transform.
            g.drawRegion(
                    weaponSprite.sheet,

                    weaponSprite.regions[0][0],
                    weaponSprite.regions[0][1],
                    weaponSprite.regions[0][2],
                    weaponSprite.regions[0][3],

                    0,

                    ctx - (weaponSprite.regions[0][2] >> 1), // 居中
                    cty - (weaponSprite.regions[0][3] >> 1), // 居中

                    Graphics.TOP | Graphics.LEFT);
        }
    }

    // 绘制层
    public final void paintLayers(Graphics g, int ctx, int cty) {

        // The frame index comes from the first sequence entry and applies to body, shield and
        // weapon alike.
        if (frameData == null)
            return;

        int sequence =
                frameData.frames[0][0];

        int frameIndex = frameData.offsets[sequence][0];

        if (bodySprite != null) {

            bodySprite.setFrame(frameIndex);

            for (int i = 0; i < bodySprite.frameCount; i++) {
                if (bodySprite.select(i, imageIndex, ctx, cty)) {
                    bodySprite.draw(g);
                }

                if (shieldSprite != null) {
                    int shieldLayer = shieldSprite.getFrameLayer(frameIndex);

                    // Shield and weapon are drawn right after the body part whose index matches
                    // their layer. A layer at or past frameCount matches every part, so they are
                    // drawn after each one.
                    if (shieldLayer == i ||
                            shieldLayer >= bodySprite.frameCount) {

                        shieldSprite.setFrame(frameIndex);

                        for (int j = 0; j < shieldSprite.frameCount; j++) {
                            if (shieldSprite.select(
                                    j,
                                    imageIndex,
                                    ctx,
                                    cty
                                    )) {
                                shieldSprite.draw(g);
                            }
                        }
                    }
                }

                if (weaponSprite != null) {
                    int weaponLayer = weaponSprite.getFrameLayer(frameIndex);

                    if (weaponLayer == i ||
                            weaponLayer >= bodySprite.frameCount) {

                        weaponSprite.setFrame(frameIndex);

                        for (int j = 0; j < weaponSprite.frameCount; j++) {
                            if (weaponSprite.select(
                                    j,
                                    imageIndex,
                                    ctx,
                                    cty
                                    )) {
                                weaponSprite.draw(g);
                            }

                        }
                    }
                }
            }
        }
    }

    // 绘制精灵
    public final void paintSprites(Graphics g, int ctx, int cty) {

        // Unlike paintLayers, this uses imageId as the frame and hands shield and weapon to the
        // inherited draw helper.
        if (bodySprite != null) {

            bodySprite.setFrame(imageId);

            for (int i = 0; i < bodySprite.frameCount; i++) {

                if (bodySprite.select(i, imageIndex, ctx, cty)) {

                    bodySprite.draw(g);
                }

                if (shieldSprite != null) {
                    int shieldLayer = shieldSprite.getFrameLayer(imageId);

                    if (shieldLayer == i ||
                            shieldLayer >= bodySprite.frameCount) {

                        draw(g, shieldSprite, ctx, cty);
                    }
                }

                if (weaponSprite != null) {
                    int weaponLayer = weaponSprite.getFrameLayer(imageId);

                    if (weaponLayer == i ||
                            weaponLayer >= bodySprite.frameCount) {

                        draw(g, weaponSprite, ctx, cty);
                    }
                }
            }
        }

    }

    // 绘制状态图标
    private void paintSpriteAt(Graphics g, int index, int ctx, int cty) {

        // Draws the button centred on posX plus ctx, half its height below posY.
        GameConfig.buttons[index].draw(
                g, GameConfig.buttons[index].frameSet,

                posX + ctx,

                posY +
                        (GameConfig.buttons[index].height >> 1) + cty

                );
    }

    // 绘制图标
    private void paintIcon(Graphics g, int index, int ctx, int cty) {

        // Centres the image horizontally on posX and anchors its bottom edge half the image height
        // above getTop().
        g.drawImage(
                GameConfig.uiImagesAlt[index],

                posX -
                        (GameConfig.uiImagesAlt[index].getWidth() >>
                                1) + ctx,

                getTop() -
                        (GameConfig.uiImagesAlt[index].getHeight() >>
                                1) + cty,

                Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void paint(Graphics g, int ctx, int cty) {

        // Nothing is drawn for permanent units or units whose data has not loaded.
        if (isPermanent()) return;

        if (!hasData()) return;

        // HP条
        if (this.maxHp != 0) {

            g.setColor(4605510);

            g.fillRoundRect(
                    getLeft() + ctx,
                    posY - barHeight +
                            (barHeight >> 2) + cty,
                    getHeight(), barHeight,
                    barArc, barArc
                    );
        }

        // 文本
        if (caption != null) {

            // rankTitles[0] is empty, so a rank-0 label starts with a space.
            String text = rankTitles[rank] + " " + caption;

            labelHalfWidth = host.getFont().stringWidth(text) >> 1;

            // Kind 0 uses a set colour when faction is non-zero and white otherwise. Kind 1 uses
            // red for team 1 and yellow for other teams. Other kinds keep -1, so the colour is
            // looked up again every frame.
            if (labelColor == -1) {

                switch (kind) {
                    case 0:

                        if (faction != 0) {

                            labelColor = ByteCodec.encode(0, 73, 180);
                        } else {

                            labelColor = ((Integer) GameConfig.colorNames.get("white")).intValue();
                        }

                        break;

                    case 1:

                        if (team == 1) {

                            labelColor = ((Integer) GameConfig.colorNames.get("red")).intValue();
                        } else {
                            labelColor = ((Integer) GameConfig.colorNames.get("yellow")).intValue();
                        }

                        break;

                    default:
                        break;
                }
            }

            g.setColor(labelColor);

            // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so labelHeight raises the text's
            // bottom edge above posY.
            g.drawString(
                    text,
                    posX - labelHalfWidth + ctx,
                    posY - labelHeight + cty, 36);

            // 选中时显示气血和真气条
            if ((highlighted || selected) &&
                    maxHp != 0 && maxHp != -1 && maxHp != 1) {

                // The bars are 34 pixels wide, starting 16 pixels left of posX. They sit above the
                // label by the font height plus 9.
                int px = posX - 17 + 1 +
                        ctx;

                int py = posY - labelHeight -
                        host.getFont().getHeight() - 4 - 2 - 3 +
                        cty;

                // Pass 0 draws the hp bar and pass 1 draws the mp bar 5 pixels lower. Each is an
                // outline with a 33 by 3 grey inside and then a coloured fill.
                for (int i = 0; i < 2; i++) {

                    // 描边
                    g.setColor(0, 0, 0);

                    if (i == 1)
                        py += 5;

                    // 上下边
                    g.drawLine(px, py, px + 34 - 2, py);

                    g.drawLine(px, py + 4, px + 34 - 2, py + 4);

                    // 竖边
                    g.drawLine(
                            px - 1,
                            py + 1,
                            px - 1,
                            py + 4 - 1);

                    // 竖边
                    g.drawLine(
                            px + 34 - 1,
                            py + 1,
                            px + 34 - 1,
                            py + 4 - 1);

                    g.setColor(188, 186, 186);

                    // 灰色背景
                    g.fillRect(
                            px,
                            py + 1,
                            33,
                            3
                            );

                    // 填充颜色
                    if (i == 0) {

                        g.setColor(192, 39, 4);

                        // The fill width is 33 times the share: hp 50 of maxHp 200 gives 1650
                        // divided by 200, which is 8 pixels. Values above the maximum fill the
                        // full 33.
                        if (hp <= maxHp) {

                            if (maxHp != 0) {
                                g.fillRect(
                                        px,
                                        py + 1,
                                        33 * hp / maxHp,
                                        3
                                        );
                            } else {
                                g.fillRect(
                                        px,
                                        py + 1,
                                        33,
                                        3
                                        );
                            }

                        } else {
                            g.fillRect(
                                    px,
                                    py + 1,
                                    33,
                                    3
                                    );
                        }

                    } else {

                        g.setColor(40, 125, 220);

                        if (mp <= maxMp) {

                            if (maxMp != 0) {

                                g.fillRect(
                                        px,
                                        py + 1,
                                        33 * mp / maxMp,
                                        3
                                        );
                            } else {
                                g.fillRect(
                                        px,
                                        py + 1,
                                        33,
                                        3
                                        );
                            }

                        } else {

                            g.fillRect(
                                    px,
                                    py + 1,
                                    33,
                                    3
                                    );
                        }
                    }
                }
            }
        }

        if (floatingText != null) {

            floatingText.paint(g);
        }

        // 怪物
        if (kind == 1 && stance == 1) {
            // Kind 1 in stance 1 gets button 3, drawn before the status button.
            paintSpriteAt(g, 3, ctx, cty);
        }

        // 状态
        if (dirty) {
            // Only one status button is shown: highlight first, then attacking, then armed.
            paintSpriteAt(g, 0, ctx, cty);
        } else if (attackingNow) {
            paintSpriteAt(g, 1, ctx, cty);
        } else if (armed) {
            paintSpriteAt(g, 2, ctx, cty);
        }

        // Effect type 2 shows icon 0, types 3 and 4 show icon 2, and type 5 shows icon 1. Other
        // values show nothing.
        if (this.effectType != 0) {
            switch (effectType) {
                case 2:
                    paintIcon(
                            g,
                            0, ctx, cty);
                    break;
                case 3:
                case 4:
                    paintIcon(
                            g,
                            2, ctx, cty);
                    break;
                case 5:
                    paintIcon(
                            g,
                            1, ctx, cty);
                    break;
                default:
                    break;
            }
        }

        // body
        paintSprites(g, posX + ctx, posY + cty);
    }

    public final void update() {

        // A dead unit drops its encounter, action, path, queue, keys, selection and timers every
        // frame and does nothing else.
        if (actionState == -1) { // 死亡状态

            endEncounter(true);

            abortAction();

            resetPath();

            clearQueue();

            engaged = false;

            clearPendingKeys();

            host.getScreenManager().resetSelection();

            clearTargets();

            return;
        }

        // 气血为零
        if (hp == 0) {

            endEncounter(true);

            abortAction();

            resetPath();

            clearQueue();

            engaged = false;

            clearPendingKeys();

            host.getScreenManager().resetSelection();

            clearTargets();

            return;
        }

        // 更新气泡文本位置
        if (floatingText != null) {

            floatingText.moveTo(posX, posY - getWidth() - 5);
        }

        // Each gate tick lowers the count and redraws the label with the new number. At 0 the
        // label is removed.
        if (textTimer != 0 &&
        textTimerGate.tick(host.getSpeed())) {

            textTimer--;

            if (textTimer == 0) {

                floatingText = null;

            } else {

                showLabel(
                        ByteCodec.toText(textTimer),
                        0, textTimer * 1000);
            }
        }

        // Expiry resets 2033, which collidesWith treats as a stun flag.
        if (buffTimer != null &&
        buffTimer.tick(host.getSpeed())) {

            storeValue(2033, 0);

            buffTimer = null;
        }

        if (debuffTimer != null &&
        debuffTimer.tick(host.getSpeed())) {

            storeValue(2032, 0);

            debuffTimer = null;
        }

        // 等待
        if (queuedWait) {

            if (pendingKeys.size() == 0) {

                spawnEffect(1, 0, 0, 6);

                queuedWait = false;
            }

        } else {

            // Effect 5 plays when the first engaging unit is recorded, and effect 6 when the last
            // one leaves.
            if (pendingKeys.size() != 0) {

                spawnEffect(1, 0, 0, 5);

                queuedWait = true;
            }
        }

        // Must run before isActionDone, so a queued action can start on the same frame the
        // previous one ends.
        nextAction();

        if (isActionDone()) {

            // Idle frames advance only in actionState 0, so an interrupted path step stays frozen.
            if (actionState == 0 && tick(host.getSpeed())) {
                nextFrame();
            }

            // 自动释放
            if (isAutoFighting() &&
                    pendingAction != null) {

                // 如果存在攻击目标
                if (target != null) {

                    // Fires once aiTimer reaches 2000. Each attack frame under auto-fight resets
                    // aiTimer, so the interval counts from the last attack frame.
                    int due = 0;

                    if (aiTimer >= aiTickLimit) {
                        aiTimer = 0;

                        due = 1;
                    }

                    if (due != 0) {

                        int slotIndex = 0;

                        // The last slot whose id matches wins. slotIndex stays 0 when none
                        // matches.
                        for (int i = 0; i < slots.length; i++) {

                            if (pendingAction.skillId == slots[i].id) {

                                pendingAction.list = slots[i];

                                slotIndex = i;
                            }
                        }

                        if (slots[slotIndex].cooldown != 0) {

                            showMessage(GameConfig.errorMessages[13]);

                        } else {

                            // 刷新
                            pendingAction.started = false;

                            // The same GameState is queued again, so clearing started and active
                            // makes it run as a fresh action.
                            pendingAction.active = false;

                            enqueueAction(pendingAction);
                        }
                    }
                }
            }

        } else {

            // Type 0 walks a path, types 1, 2 and 4 play a skill or item, and any other type
            // finishes at once.
            switch (currentAction.type) {
                // 移动
                case 0: {

                    if (!currentAction.arrived) {

                        // The first frame builds the path. pathNodeA is the rectangle being
                        // crossed and pathNodeB the next one, with pathDistance between them.
                        if (!currentAction.started) {

                            if (findPath()) {

                                pathNodeA = (Rect) pathStack.pop();

                                if (pathStack.size() > 0) {

                                    pathNodeB = (Rect) pathStack.pop();

                                    pathDistance = context.distance(
                                            pathNodeA, pathNodeB);
                                }

                                currentAction.started = true;

                            } else {
                                finishAction(false);
                            }

                        } else {

                            // Once every node is used, evaluate gives the last distance to the
                            // target point. -1 ends the move without moving the unit to the
                            // target.
                            if (pathStack.size() == 0) {

                                pathDistance = context.evaluate(
                                        this,
                                        currentAction.targetX,
                                        currentAction.targetY,
                                        pathDistance);

                                if (pathDistance == -1) {

                                    finishAction(false);

                                } else {

                                    if (!context.canAct(pathDistance, currentAction)) {

                                        finishAction(false);
                                    }
                                }

                            } else {

                                // canAct may end the move at any node. Leaving pathNodeA promotes
                                // pathNodeB and pops the next node.
                                if (!context.canAct(pathDistance, currentAction)) {

                                    finishAction(false);

                                } else if (!pathNodeA.contains(posX, posY)) {

                                    // 即将走到下一块
                                    pathNodeA = pathNodeB;

                                    if (pathStack.size() > 0) {

                                        pathNodeB = (Rect) pathStack.pop();

                                        pathDistance = context.distance(pathNodeA, pathNodeB);
                                    }
                                }
                            }
                        }

                    } else {

                        currentAction.active = true;
                    }
                }
                    break;

                case 1:
                case 2:
                case 4:

                    // Resetting aiTimer on every attack frame delays the next auto attack until
                    // this one has ended.
                    if (isAutoFighting()) aiTimer = 0;

                    if (!currentAction.started) {

                        // The hp and mp checks run before anything is sent. A failure ends the
                        // action and returns from update, so the target check below is skipped
                        // this frame.
                        if (currentAction.list != null &&
                                currentAction.list.hpCost > hp) { // 气血限制

                            host.getStatusBar().addText(
                                    "您的气血不足",
                                    16730197,
                                    3);

                            currentAction.active = true;

                            return;
                        }

                        if (currentAction.list != null &&
                                currentAction.list.mpCost > mp) {

                            host.getStatusBar().addText(
                                    "您的念力不足",
                                    16730197,
                                    3);

                            currentAction.active = true;

                            return;
                        }

                        // The result is ignored. Without path steps, isPathDone is true and
                        // advancePath is false, so the action ends later this frame.
                        startRoute(currentAction.actionCode, currentAction);

                        // Skill id 0 sends nothing. The cooldown in milliseconds is set even when
                        // the server order is not sent.
                        if (currentAction.skillId != 0) {

                            if (currentAction.list != null) {

                                // 冷却时间
                                currentAction.list.cooldown =
                                        currentAction.list.cooldownSeconds * 1000;
                            }

                            // A flagged target gets the full order: caster stats 2011 to 2013 and
                            // both levels go onto the action, and the action joins hitQueue.
                            if (this.target != null && target.flagged) {

                                currentAction.powerStat = lookupValue(2011);
                                currentAction.guardStat = lookupValue(2012);
                                currentAction.hitStat = lookupValue(2013);

                                currentAction.casterLevel = level;
                                currentAction.targetLevel = target.level;

                                // 服务器处理
                                host.getLoader().send(PacketFactory.buildJoinOrder(
                                        currentAction.type,
                                        objectId, encodeState(),
                                        currentAction.targetId, currentAction.skillId, true));

                                SpriteLayer screen = host.getScreenManager();

                                screen.hitQueue.addElement(currentAction);

                                // A mode 2 target is provoked only within its alert radius. Target
                                // at (100,100) and self at (130,140) give 900 + 1600 = 2500, so
                                // radius 50 provokes it, since 2500 is not more than 2500.
                                if (target.config.mode == 2) {

                                    int distance =
                                            ((target.posX - this.posX) * (target.posX - this.posX)) +
                                                    ((target.posY - this.posY) * (target.posY - this.posY));

                                    if ((target.config.alertRadius *
                                            target.config.alertRadius) >= distance) {

                                        target.attackingNow = true;

                                        addPendingKey(target.objectId);

                                        // An engaged target is not engaged again, so engage's
                                        // packet and chase radius roll happen once per fight.
                                        if (!target.engaged) {

                                            target.engaged = true;

                                            target.target = host.getScreenManager().player;

                                            target.engage();

                                            target.useRandomSkill();
                                        }
                                    }

                                } else {

                                    target.attackingNow = true;

                                    addPendingKey(target.objectId);

                                    if (!target.engaged) {

                                        target.engaged = true;

                                        target.target = host.getScreenManager().player;

                                        target.engage();

                                        target.useRandomSkill();
                                    }
                                }

                                // Cost type 1 takes hpCost and mpCost from hp and mp. Cost type 2
                                // reads hpCost as an item id and uses one from the last matching
                                // stack.
                                if (currentAction.list != null) {

                                    switch (currentAction.list.costType) {
                                        // 消耗气血 真气
                                        case 1: {

                                            hp = hp -
                                                    currentAction.list.hpCost;

                                            mp = mp -
                                                    currentAction.list.mpCost;

                                            break;
                                        }

                                        // 消耗道具
                                        case 2: {

                                            int pos = currentAction.list.hpCost;

                                            Item one = null;

                                            if (this.items != null &&
                                                    items.size() != 0) {

                                                for (int i = this.items.size(); --i >= 0;) {

                                                    currentItem = (Item) this.items.elementAt(i);

                                                    if (currentItem.id == pos) {

                                                        one = currentItem;

                                                        break;
                                                    }
                                                }

                                            }

                                            // Stacks already at 0 are not lowered, so extra2 does
                                            // not go negative.
                                            if (one != null && one.extra2 > 0) {

                                                // 使用个数
                                                one.extra2--;
                                            }

                                            break;
                                        }

                                        default:
                                            break;
                                    }
                                }

                            } else {

                                // A target without the flag still gets the order, with false as
                                // the last argument, but no hit entry, provoking or cost.
                                host.getLoader().send(PacketFactory.buildJoinOrder(
                                        currentAction.type,
                                        objectId, encodeState(),
                                        currentAction.targetId, currentAction.skillId,
                                        false));
                            }
                        }

                        // Marked as started even when skillId is 0, so setup runs once per action.
                        currentAction.started = true;

                    }

                    // When a step's frames are done the next pair loads. With none left the action
                    // ends and the unit returns to idle.
                    if (isPathDone()) {

                        if (!advancePath()) {

                            currentAction.active = true;

                            walkDirection();
                        }

                    } else {
                        if (tick(host.getSpeed())) {
                            nextFrame();
                            stepProgress++;
                        }

                    }

                    break;
                // Unknown types finish at once, so they do not block the queue.
                default:
                    currentAction.active = true;
                    break;
            }
        }

        // 目标失效或脱离视野范围
        if (target != null) {

            // The target is dropped when it becomes permanent, leaves four times
            // GameConfig.tileSize, or sits on another frame. This check runs after the action
            // handling on every frame.
            if (target.isPermanent() ||
                    !isInRange(GameConfig.tileSize << 2)
            ||
                    target.frame != this.frame) {

                setHighlight(true);

                // 解除选中
                removePendingKey(target.objectId);
                endEncounter(false);

                host.getScreenManager().resetSelection();
            }
        }

        if (isAutoFighting()) aiTimer += host.getSpeed();
    }

    public final void think() {

        // The previous value is kept before the new one is taken, so the aggro roll below can tell
        // whether the position changed.
        previousTile = currentTile;

        currentTile = host.getScreenManager().distanceSquared(posX, posY);

        // 行动结束
        if (!isActionDone()) {

            // While a move runs, only an engaged unit within vision goes on to the AI below, and
            // its queued actions are cleared first. Any other running action returns here.
            if (engaged &&
                    currentAction != null &&
                    currentAction.type == 0
                    && isInVision()) {

                clearQueue();

            } else {

                return;
            }
        }

        if (!engaged) {

            // 不在战斗状态
            {

                // Aggro needs the player within alertRadius and a changed position, then a roll
                // below aggroChance out of 1000. aggroChance 250 gives 25 percent.
                boolean attacking = host.getScreenManager().inRange(posX, posY, config.alertRadius);

                if (attacking) {

                    // 不在同一坐标
                    if (previousTile != this.currentTile) {

                        // 随机
                        if (RandomUtil.nextIntBelow(1000) < config.aggroChance) {

                            attacking = true;

                        } else {
                            attacking = false;
                        }

                    } else {
                        attacking = false;
                    }
                }

                if (attacking && !engaged) {

                    engage();
                }
            }
        }

        // Disengage when the player is permanent, or by mode: 1 compares home distance to
        // chaseRadius, 2 compares the unit's own distance to alertRadius, and 3 compares frames.
        if (engaged) {

            boolean disengage = false;

            if (host.getScreenManager().player.isPermanent()) {

                disengage = true;

            } else {

                if (this.config.mode == 1) {

                    int distance = host.getScreenManager().distanceSquared(config.homeX, config.homeY);

                    if (distance > config.chaseRadius * config.chaseRadius) {

                        disengage = true;
                    }

                } else if (this.config.mode == 2) {

                    int distance = host.getScreenManager().distanceSquared(
                            this.posX, this.posY);

                    if (distance > (this.config.alertRadius *
                            this.config.alertRadius)) { // 警戒半径范围

                        disengage = true;
                    }

                } else if (this.config.mode == 3) {

                    if (frame != host.getScreenManager().player.frame) {

                        disengage = true;
                    }
                }

            }

            if (disengage) {
                if (engaged) {

                    // The release packet carries this unit's id. The unit then stops attacking,
                    // leaves the player's key list and clears both flags.
                    SocketClient client = host.getLoader();
                    Long id = objectId;
                    NmgWriter packet = PacketFactory.newPacket(26014);

                    packet.putLong(3020, id);

                    client.send(packet);

                    attackingNow = false;

                    host.getScreenManager().player.removePendingKey(this.objectId);

                    storeValue(2033, 0);
                    storeValue(2032, 0);

                    // 返回出生点
                    GameState action = new GameState(0);

                    // The walk home uses layer 0 and facing 0, and think returns so no skill is
                    // chosen this turn.
                    action.setDestination(0, 0, this.config.homeX, this.config.homeY);

                    enqueueAction(action);

                    engaged = false;

                }

                return;
            }
        }

        // 战斗冷却时间
        {
            if (engaged) {

                // combatTimer is built once, and after each expiry it restarts at 3000. A skill is
                // tried only on that expiry.
                if (combatTimer == null) {
                    combatTimer = new ValueHolder(combatDelay);
                }

                // 追向玩家
                if ((config.mode == 1 ||
                        config.mode == 2) && !isInVision()) {

                    // Modes 1 and 2 queue a chase toward the player's position on every think call
                    // while out of vision.
                    Unit player = host.getScreenManager().player;

                    GameState action = new GameState(0);

                    action.setDestination(
                            player.direction,
                            player.layer,
                            player.posX,
                            player.posY);

                    enqueueAction(action);
                }

                // 间隔 技能冷却
                if (!combatTimer.tick(host.getSpeed())) return;

                combatTimer.setValue(combatDelay);

                useRandomSkill();

                return;
            }

            if (idleTimer == null) {

                idleTimer = new ValueHolder(idleMinDelay);
            }

            // 闲置逻辑 计时
            if (!idleTimer.tick(host.getSpeed())) return;

            // The next idle check comes after 5000 plus a random 0 to 4999, so idle moves are
            // spaced 5000 to 9999 apart.
            idleTimer.setValue(idleMinDelay + RandomUtil.nextIntBelow(idleMinDelay));

            // A wander radius of 0 keeps the unit still. Flags 2032 or 2033 at 1 also stop
            // wandering.
            if (config.wanderRadius != 0) { // 行动范围

                if (lookupValue(2032) == 1) return;

                if (lookupValue(2033) == 1) return;

                // Half the idle ticks are skipped at random.
                boolean loiter = RandomUtil.nextIntBelow(2) % 2 == 0;

                if (loiter) {

                    return;
                }

                // 在游荡半径的圆上随机取一点
                int offsetX = RandomUtil.nextIntBelow(config.wanderRadius);

                // offsetX is taken below the radius and offsetY is the integer square root of r²
                // minus x², so the point lies on the circle. r=10 and x=6 give 100 minus 36, which
                // is 64, and a root of 8.
                int radiusSq = config.wanderRadius * config.wanderRadius;

                int diff = radiusSq - offsetX * offsetX;

                long remainder = diff;

                long root = 0;

                // Bitwise square root: bit starts at the top even power of two and moves down two
                // places per round, building the root one bit at a time.
                long bit = 1L << 62;

                // 整数平方根
                while (bit > 0) {
                    if (remainder >= root + bit) {
                        remainder -= root + bit;
                        root = (root >> 1) + bit;
                    } else {
                        root >>= 1;
                    }
                    bit >>= 2;
                }

                long offsetY = root;

                int sign = RandomUtil.nextIntBelow(2) % 2 == 0 ? 1 : -1;

                // Each axis gets its own random sign, so the point can fall in any of the four
                // quarters around home.
                int destX = config.homeX + sign * offsetX;

                int destY = config.homeY + (RandomUtil.nextIntBelow(2) % 2 == 0 ? 1 : -1) * (int) offsetY;

                // Without a map the wander is dropped. A point with no tile is skipped too.
                if (context == null ||
                        context.getMap() == null) return;

                if (context.getMap().tileAt(destX, destY) == null) {
                    return;
                }

                // The destination is queued only if the tile exists and its alpha is not 1.
                // Otherwise this decision is lost until the next idle tick.
                if (context.getMap().tileAt(destX, destY).alpha != 1) { // 阻断

                    GameState action = new GameState(0);

                    action.setDestination(0, 0, destX, destY);

                    enqueueAction(action);
                }
            }

        }
    }

    /**
     * Vision is four times getHeight() around posX, posY, as judged by inRange.
     */
    private boolean isInVision() {

        return host.getScreenManager().inRange(
                posX, posY, this.getHeight() << 2);
    }

    public final void engage() {

        host.getScreenManager().distanceSquared(
                config.homeX, config.homeY);

        // An alert radius of 0 means the unit never engages, and no packet is sent.
        if (config.alertRadius * config.alertRadius == 0) return;

        // The engage packet carries this unit's id. The player then records this unit as engaging
        // it.
        SocketClient client = host.getLoader();
        Long id = this.objectId;
        NmgWriter packet = PacketFactory.newPacket(26013);

        packet.putLong(3020, id);

        client.send(packet);

        attackingNow = true;

        host.getScreenManager().player.addPendingKey(this.objectId);

        if (config.mode != 2) {

            // Equal bounds are handled apart, so RandomUtil.nextIntBelow is never called with 0. Otherwise the
            // radius lies in chaseMin..chaseMax-1; 100 and 150 give 100..149. Mode 2 keeps its
            // chaseRadius, since mode 2 disengages on alertRadius instead.
            if (config.chaseMax == config.chaseMin) {

                config.chaseRadius = config.chaseMax;

            } else {
                config.chaseRadius = config.chaseMin + RandomUtil.nextIntBelow(config.chaseMax - config.chaseMin);
            }
        }

        // engaged is set last, after the packet and the chase radius.
        engaged = true;
    }

    // 随机释放技能
    public final void useRandomSkill() {

        // A unit whose own 2032 flag is 1 casts nothing and does not move here.
        if (lookupValue(2032) == 1) return;

        if (config.skills != null &&
                config.skills.length != 0) {

            int mindex = 0;

            int count = config.skills.length;

            // Mode 1 picks any skill evenly. Mode 2 picks skill 0 75 percent of the time,
            // otherwise one of the rest evenly. With 4 skills, the other 25 percent is split over
            // 1 to 3. Other modes use skill 0.
            if (config.skillMode == 1) {

                mindex = RandomUtil.nextIntBelow(count);

            } else if (config.skillMode == 2) {

                int chance = RandomUtil.nextIntBelow(100);

                if (chance < 75) {

                    mindex = 0;

                } else {

                    // With a single skill, a roll of 75 or more casts nothing this time.
                    if (count <= 1) {

                        return;

                    } else {

                        mindex = RandomUtil.nextIntBelow(count - 1) + 1;
                    }
                }
            }

            int range = config.skills[mindex].range;

            // The skill is used only with the player in its range and its cooldown at 0.
            if (host.getScreenManager().inRange(
                    this.posX, this.posY,
                    range) &&
                    config.skills[mindex].cooldownLeft == 0) {

                Unit player = host.getScreenManager().player;

                // Kind 2 is applied locally to the player, with no packet: stunFlag sets 2033 and
                // rootFlag sets 2032, each timed for duration times 1000.
                if (config.skills[mindex].kind == 2) {

                    if (config.skills[mindex].stunFlag != 0) {

                        player.storeValue(2033, 1);

                        player.buffTimer =
                                new ValueHolder(
                                        config.skills[mindex].duration * 1000);
                    }

                    if (config.skills[mindex].rootFlag != 0) {

                        player.storeValue(2032, 1);

                        player.debuffTimer =
                                new ValueHolder(
                                        config.skills[mindex].duration * 1000);
                    }

                } else {

                    // 目标ID
                    Long targetId = player.objectId;

                    // Target type 4 aims the cast at this unit; every other type aims at the
                    // player.
                    if (config.skills[mindex].targetType == 4) {

                        targetId = this.objectId;
                    }

                    SocketClient client = host.getLoader();
                    int skillId = config.skills[mindex].skillId;
                    NmgWriter packet = PacketFactory.newPacket(50054);

                    packet.putInt(3300, skillId);
                    packet.putLong(2100, this.objectId);
                    packet.putLong(2053, targetId);

                    client.send(packet);
                }

                // The cooldown is set after the cast. collidesWith counts it down while flagged.
                config.skills[mindex].cooldownLeft = config.skills[mindex].cooldown; // 冷却时间

                // The animation action faces the player's position. targetId is set only for
                // target types 1 and 4, and list is left unset, so update's hp and mp checks do
                // not apply.
                GameState action = new GameState(1); // 命令

                action.direction = player.direction;

                action.layer = player.layer;

                action.targetX = player.posX;
                action.targetY = player.posY;

                if (config.skills[mindex].targetType == 1) {

                    action.targetId = player.objectId;

                } else if (config.skills[mindex].targetType == 4) {

                    action.targetId = objectId;
                }

                action.actionCode = config.skills[mindex].actionCode;
                enqueueAction(action);

                return;
            }

            // If nothing was cast, mode 2 units stay put and others walk toward the player when
            // out of vision.
            if (config.mode == 2) return;

            if (!isInVision()) {
                moveToPlayer();
            }

            return;
        }

        if (!isInVision()) {
            moveToPlayer();
        }
    }

    // 向玩家移动
    private void moveToPlayer() {
        // Queues a walk to where the player stands now, using the player's direction and layer.
        Unit player = host.getScreenManager().player;

        GameState action = new GameState(0);

        action.setDestination(player.direction, player.layer, player.posX, player.posY);

        enqueueAction(action);
    }

    public final boolean collidesWith(final Rect rect) {

        // Runs each frame for a visible, living unit and returns whether rect meets its bounds.
        // Otherwise it clears the path and queue and returns false.
        if (visible && actionState != -1) {

            // 更新气泡文本位置
            if (floatingText != null) {

                floatingText.moveTo(
                        posX, posY - getWidth() - 5);

            }

            if (textTimer != 0 &&
            textTimerGate.tick(host.getSpeed())) {

                textTimer--;

                if (textTimer == 0) {

                    floatingText = null;

                } else {

                    showLabel(
                            ByteCodec.toText(textTimer),
                            0, textTimer * 1000);
                }
            }

            if (buffTimer != null &&
            buffTimer.tick(host.getSpeed())) {

                storeValue(2033, 0);

                buffTimer = null;
            }

            if (debuffTimer != null &&
            debuffTimer.tick(host.getSpeed())) {

                storeValue(2032, 0);

                debuffTimer = null;
            }

            // 技能冷却计时
            if (flagged &&
                    config.skills != null &&
                    config.skills.length != 0) {

                // Only flagged units count down their config skill cooldowns, by the frame speed,
                // stopping at 0.
                for (int i = 0; i < config.skills.length; i++) {

                    if (config.skills[i].cooldownLeft != 0) {

                        config.skills[i].cooldownLeft -= host.getSpeed();

                        if (config.skills[i].cooldownLeft < 0) { // 归零

                            config.skills[i].cooldownLeft = 0;
                        }
                    }
                }
            }

            // Only a unit that meets the rectangle animates and plays skill steps. Off the
            // rectangle, moves finish at once.
            moveResult =
                    rect.intersects(getLeft(),
                            getTop(),

                            getHeight(),
                            getWidth()
                    );

            nextAction();

            if (isActionDone()) {

                if (moveResult && tick(host.getSpeed())) {

                    nextFrame();
                }

                return moveResult;
            }

            // A 2033 flag of 1 cancels any action except removal and clears the queue. The unit
            // then idles until the flag resets.
            if (lookupValue(2033) == 1 && currentAction.type != 5) {

                currentAction.active = true;
                currentAction = null;

                clearQueue();

                walkDirection();

                return moveResult;
            }

            switch (currentAction.type) {

                // 移动
                case 0: {

                    // A 2032 flag of 1 cancels moves only. Queued actions stay.
                    if (lookupValue(2032) == 1) {

                        currentAction.active = true;
                        currentAction = null;

                        walkDirection();

                        return moveResult;
                    }

                    // A unit outside the rectangle jumps straight to the move's destination,
                    // facing and layer.
                    if (!moveResult) {

                        finishAction(true);

                    } else {

                        if (!currentAction.arrived) {

                            if (!currentAction.started) {

                                // Same node walk as in update, but canPlace is checked instead of
                                // canAct, and the walk continues to the node check after a failed
                                // canPlace.
                                if (findPath()) {

                                    pathNodeA = (Rect) pathStack.pop();

                                    if (pathStack.size() > 0) {

                                        pathNodeB = (Rect) pathStack.pop();

                                        pathDistance = context.distance(
                                                pathNodeA, pathNodeB);
                                    }

                                    currentAction.started = true;

                                } else {
                                    finishAction(true);
                                }

                            } else {

                                if (pathStack.size() == 0) {

                                    pathDistance = context.evaluate(
                                            this,
                                            currentAction.targetX,
                                            currentAction.targetY,
                                            pathDistance);

                                    if (pathDistance == -1) {

                                        finishAction(false);

                                    } else {

                                        if (!context.canPlace(this, pathDistance)) {

                                            finishAction(false);
                                        }
                                    }

                                } else {

                                    if (!context.canPlace(this, pathDistance)) {

                                        finishAction(false);
                                    }

                                    // 即将走到下一块
                                    if (!pathNodeA.contains(posX, posY)) {

                                        pathNodeA = pathNodeB;

                                        if (pathStack.size() > 0) {

                                            pathNodeB = (Rect) pathStack.pop();

                                            pathDistance = context.distance(pathNodeA, pathNodeB);
                                        }
                                    }
                                }
                            }

                        } else {

                            currentAction.active = true;
                        }

                    }
                }
                    break;

                case 1:
                case 2:
                case 4: {

                    // Skill steps wait while the unit is outside the rectangle. The action stays
                    // current without advancing.
                    if (moveResult) {

                        if (!currentAction.started) {

                            // The target is chosen by id: this unit, the player, or a lookup in
                            // the screen manager's sprites, which may give null.
                            if (currentAction.targetId.equals(objectId)) {

                                this.target = this;

                            } else if (currentAction.targetId.equals(
                                    host.getScreenManager().player.objectId)) {

                                this.target = host.getScreenManager().player;

                            } else {

                                target = (Unit)
                                        host.getScreenManager().sprites.get(currentAction.targetId);
                            }

                            // Without path steps the action ends at once and is not marked
                            // started.
                            if (!startRoute(currentAction.actionCode, currentAction)) {

                                currentAction.active = true;

                                break;
                            }

                            currentAction.started = true;
                        }

                        if (isPathDone()) {

                            if (!advancePath()) {

                                currentAction.active = true;

                                walkDirection();
                            }

                        } else {

                            if (tick(host.getSpeed())) {

                                nextFrame();
                                stepProgress++;
                            }

                        }
                    }
                }
                    break;

                // 死亡
                case 5: {
                    // Removal plays the action's effects, zeroes hp and mp, and removes the sprite
                    // only when it has a config.
                    this.spawnAttackEffects(
                            currentAction.actionCode,
                            0, new Long(0), null);

                    actionState = -1;

                    hp = 0;
                    mp = 0;

                    // 移除对象
                    if (config != null) {

                        host.getScreenManager().removeSprite(this);
                    }

                    currentAction.active = true;
                    break;
                }

                default: {

                    currentAction.active = true;
                }
                    break;
            }

            return moveResult;

        }

        // Reached when invisible or dead: pending steps and queued actions are dropped, but
        // currentAction stays.
        resetPath();
        clearQueue();

        return false;
    }

    private void finishAction(boolean actionResult) {

        // A true result snaps the unit to the action's target coordinates, direction and layer. A
        // false result leaves it where it stopped.
        if (actionResult) {

            posX = currentAction.targetX;
            posY = currentAction.targetY;

            direction = currentAction.direction;
            layer = currentAction.layer;
        }

        // Any finished action ends return mode 2, so sendReturnPoint stops queueing until the mode
        // is set again.
        if (returnMode == 2) {

            returnMode = 0;
        }

        // Both flags are set, so the path code skips this action and isActionDone releases it on
        // the next call.
        currentAction.arrived = true;
        currentAction.active = true;

        walkDirection();
    }

    public final int getFocusX() {
        return posX;
    }

    public final int getFocusY() {
        return posY;
    }

    public final String toString() {
        return super.toString();
    }
}
