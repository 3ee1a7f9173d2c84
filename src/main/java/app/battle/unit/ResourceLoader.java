/*
 * Background loader that serves resource requests on a worker thread started by the constructor.
 * Each request is an Object[] of target GameObject, Integer key and Integer type. Types 2043,
 * 2044, 2045, 2048 and 2049 become SpriteFrame objects cached in objectCache, and type 2056
 * becomes FrameTable objects cached in resourceCache. A cached key is delivered at once; a key the
 * store reports as source 1 or 2 is loaded, parsed, cached and delivered; any other key is parked
 * in pending and sent to the server in one batch per kind. Each addDeferred call makes one retry
 * pass over pending, and every onData callback runs on the worker thread.
 */
package app.battle.unit;

import app.ImageCache;
import app.Ticker;
import core.ui.Host;
import app.packet.decode.PacketHandler;
import app.net.NmgWriter;
import app.net.SocketClient;
import game.packet.PacketFactory;

import java.util.Hashtable;
import java.util.Vector;

public final class ResourceLoader extends Ticker implements Runnable {
    /**
     * Integer key to parsed FrameTable, for type 2056. release never removes entries from it.
     */
    private Hashtable resourceCache;
    /**
     * Integer key to parsed SpriteFrame for the sprite types, emptied key by key through release.
     */
    private Hashtable objectCache;
    private boolean running;
    /**
     * True when the request queue was empty at the start of the latest pass.
     */
    private boolean idle;
    /**
     * Pause between passes of the worker loop, in milliseconds.
     */
    private int sleepMs;
    private Thread worker;
    private ResourceStore store;
    /**
     * Incoming requests, handled first-in first-out and drained completely in each busy pass.
     */
    private Vector requests;
    /**
     * Requests whose data was not in the store. They stay here until a retry pass parses their
     * key.
     */
    private Vector pending;
    /**
     * Only the number of entries matters: each entry removed triggers one retry pass, and its
     * value is never read.
     */
    private Vector deferred;
    private int bundleType;

    /**
     * Every field is assigned before the worker starts, since run reads them straight away.
     */
    public ResourceLoader(Host host) {
        super(host);
        this.sleepMs = 100;
        this.bundleType = 4;
        this.store = this.host.getOverlay();
        this.resourceCache = new Hashtable();
        this.objectCache = new Hashtable();
        this.requests = new Vector();
        this.pending = new Vector();
        this.deferred = new Vector();
        this.period = 10000;
        int type = this.bundleType;
        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * request[2] must be a non-null Integer. The worker unboxes it and catches only
     * InterruptedException, so a null or another type ends the thread.
     */
    public final void addRequest(Object[] request) {
        this.requests.addElement(request);
    }

    /**
     * For the sprite types this frees the sprite's image cache entry and removes it from
     * objectCache, so a later request for the key loads it again. Frame tables of type 2056 and
     * null ids are left alone.
     */
    public final void release(int type, Integer id) {
        if (id != null) {
            switch (type) {
                case 2043:
                case 2044:
                case 2045:
                case 2048:
                case 2049:
                    SpriteFrame sprite;
                    if ((sprite = (SpriteFrame) this.objectCache.get(id)) != null) {
                        ImageCache.release(sprite.cacheKey.intValue());
                        this.objectCache.remove(id);
                    }
                    break;
                case 2056:
                    return;
                default:
                    break;
            }

        }
    }

    public final void addDeferred(Object data) {
        this.deferred.addElement(data);
    }

    // Retries requests whose data was not available locally when first asked for.
    private void processPending() {
        ResourceLoader loader = this;
        Vector resolved = new Vector();
        if (this.pending.size() > 0) {
            // Walks pending backwards. A request whose key is cached by an earlier entry in this
            // pass is served from objectCache or resourceCache without a second load.
            for (int i = this.pending.size(); --i >= 0; ) {
                Object[] request;
                GameObject target = (GameObject) (request = (Object[]) this.pending.elementAt(i))[0];
                Integer key = (Integer) request[1];
                int reqType = (Integer) request[2];
                switch (reqType) {
                    case 2043:
                    case 2044:
                    case 2045:
                    case 2048:
                    case 2049: {
                        SpriteFrame sprite;
                        if ((sprite = (SpriteFrame) loader.objectCache.get(key)) == null) {
                            // Here the store is always asked with source 2, whatever getValue
                            // would report.
                            byte[] data = loader.store.loadResource(key, 4, 2);
                            loader.host.getMediaManager();
                            sprite = PacketHandler.parseTileSet(data);
                        }
                        if (sprite != null) {
                            loader.objectCache.put(key, sprite);
                            resolved.addElement(key);
                            if (target != null) {
                                target.onData(reqType, sprite);
                            }
                        }
                        break;
                    }
                    case 2056: {
                        FrameTable table;
                        if ((table = (FrameTable) loader.resourceCache.get(key)) == null) {
                            byte[] data = loader.store.loadResource(key, 3, 2);
                            loader.host.getMediaManager();
                            table = PacketHandler.parseAnimation(data);
                        }
                        // If parsing fails, the request stays in pending and is tried again on the
                        // next retry pass.
                        if (table != null) {
                            loader.resourceCache.put(key, table);
                            resolved.addElement(key);
                            if (target != null) {
                                target.onData(reqType, table);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            if (resolved.size() > 0) {
                for (int r = resolved.size(); --r >= 0; ) {
                    Integer resolvedKey = (Integer) resolved.elementAt(r);

                    // Removes every pending request with a resolved key. Requests that share the
                    // key have already been served by this pass, since each one found the cached
                    // entry.
                    for (int p = loader.pending.size(); --p >= 0; ) {
                        if (resolvedKey.equals((Integer) ((Object[]) loader.pending.elementAt(p))[1])) {
                            loader.pending.removeElementAt(p);
                        }
                    }
                }
            }
        }

        // Runs after every retry pass, even when nothing was pending.
        System.gc();
        Thread.yield();
    }

    public final Hashtable getResourceCache() {
        return this.resourceCache;
    }

    public final Hashtable getObjectCache() {
        return this.objectCache;
    }

    public final void run() {
        while (this.running) {
            try {
                this.idle = this.requests.size() == 0;
                if (!this.idle) {
                    Vector missingAnimations = null;
                    Vector missingSprites = null;
                    // Drains the whole queue before sending anything, so each batch packet covers
                    // all of one pass's misses.
                    while (this.requests.size() > 0) {
                        Object[] request = (Object[]) this.requests.firstElement();
                        this.requests.removeElementAt(0);
                        GameObject target = (GameObject) request[0];
                        Integer key = (Integer) request[1];
                        int type = (Integer) request[2];
                        switch (type) {
                            case 2043:
                            case 2044:
                            case 2045:
                            case 2048:
                            case 2049: {
                                byte[] data = null;
                                SpriteFrame sprite;
                                if ((sprite = (SpriteFrame) this.objectCache.get(key)) != null) {
                                    if (target != null) {
                                        target.onData(type, sprite);
                                    }
                                    continue;
                                }
                                int source;
                                // Only sources 1 and 2 are loaded from the store. For any other
                                // value the key is listed once for the server and the request is
                                // parked in pending.
                                switch (source = this.store.getValue(key, 4)) {
                                    case 1:
                                    case 2:
                                        data = this.store.loadResource(key, 4, source);
                                        break;
                                    default:
                                        // Not available locally: ask the server and retry later.
                                        if (missingSprites == null) {
                                            missingSprites = new Vector();
                                        }

                                        if (!missingSprites.contains(key)) {
                                            missingSprites.addElement(key);
                                        }

                                        this.pending.addElement(request);
                                        break;
                                }

                                this.host.getMediaManager();
                                SpriteFrame parsed;
                                if ((parsed = PacketHandler.parseTileSet(data)) != null) {
                                    // The parsed set is cached before it is delivered, so later
                                    // requests for the key are served from objectCache.
                                    this.objectCache.put(key, parsed);
                                    if (target != null) {
                                        target.onData(type, parsed);
                                    }
                                }
                                continue;
                            }
                            case 2056: {
                                byte[] data = null;
                                FrameTable table;
                                if ((table = (FrameTable) this.resourceCache.get(key)) != null) {
                                    if (target != null) {
                                        target.onData(type, table);
                                    }
                                    continue;
                                }
                                int source;
                                switch (source = this.store.getValue(key, 3)) {
                                    case 1:
                                    case 2:
                                        data = this.store.loadResource(key, 3, source);
                                        break;
                                    default:
                                        if (missingAnimations == null) {
                                            missingAnimations = new Vector();
                                        }

                                        if (!missingAnimations.contains(key)) {
                                            missingAnimations.addElement(key);
                                        }

                                        this.pending.addElement(request);
                                        break;
                                }

                                this.host.getMediaManager();
                                FrameTable parsed;
                                if ((parsed = PacketHandler.parseAnimation(data)) != null) {
                                    this.resourceCache.put(key, parsed);
                                    if (target != null) {
                                        target.onData(type, parsed);
                                    }
                                }
                                continue;
                            }
                            default:
                                continue;
                        }
                    }

                    if (missingAnimations != null) {
                        this.host.getMediaManager();
                        int[] ids;
                        // All missing animation keys go out as a single packet of type 24003, with
                        // the keys as an int array under field 3004.
                        if ((ids = PacketHandler.toIntArray(missingAnimations)) != null) {
                            SocketClient client = this.host.getLoader();
                            NmgWriter packet;
                            (packet = PacketFactory.newPacket(24003)).putIntArray(3004, ids);
                            client.send(packet);
                        }
                    }

                    if (missingSprites != null) {
                        this.host.getMediaManager();
                        int[] ids;
                        if ((ids = PacketHandler.toIntArray(missingSprites)) != null) {
                            // Missing sprite keys go out in one batch query built by
                            // PacketFactory, sent through the same connection.
                            this.host.getLoader().send(PacketFactory.buildBatchQuery(ids));
                        }
                    }

                    System.gc();
                    Thread.yield();
                }

                // One deferred entry is taken per pass, so pending requests wait until something
                // calls addDeferred and then get one retry for each call.
                if (this.deferred.size() > 0) {
                    this.deferred.removeElementAt(0);
                    this.processPending();
                }

                // An interrupt during the sleep is printed and the loop goes on, so only running
                // controls how long the worker lives.
                Thread.sleep((long) this.sleepMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
