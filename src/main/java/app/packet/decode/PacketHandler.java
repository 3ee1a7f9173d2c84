/*
 * Decodes binary server payloads into game objects and applies them to the host's screen manager,
 * overlay, record storage and caches. Most decoders walk a byte array with a running offset
 * through ByteCodec: a leading int count, then fixed-width fields and length-prefixed UTF-8
 * strings. The map, tile-set and animation parsers use stream readers instead. Resource payloads
 * (records, images, tile sets, animations) are copied out, cached, and written per type through
 * saveRecords, with overlay entries tracking each id's state and overlay.save flushing them. Unit
 * handlers share the two pending-id vectors: parseNpcs fills them, flushRecords requests details
 * for them, and updateTasks drains them as hidden units become visible.
 */
package app.packet.decode;

import app.Dimension;
import app.ImageCache;
import app.Ticker;
import core.ui.Host;
import app.battle.unit.Bullet;
import app.battle.unit.FrameSet;
import app.battle.unit.FrameTable;
import app.battle.unit.GameState;
import app.battle.unit.IconSlot;
import app.battle.unit.Friend;
import app.battle.unit.Item;
import app.battle.unit.ItemDef;
import app.battle.unit.MapContext;
import app.battle.unit.ModulePart;
import app.battle.unit.NamedEntry;
import app.battle.unit.NamedRef;
import app.battle.unit.LearnedSkill;
import app.battle.unit.RankingEntry;
import app.battle.unit.GuildListing;
import app.battle.unit.GuildMember;
import app.battle.unit.SpriteFrame;
import app.battle.unit.MonsterSkill;
import app.battle.unit.MonsterConfig;
import app.battle.unit.TileFrame;
import app.battle.unit.TileMapView;
import app.battle.unit.Unit;
import app.codec.ByteCodec;
import app.net.NmgWriter;
import app.net.SocketClient;
import app.util.BinaryReader;
import game.GameConfig;
import game.item.ItemEntry;
import game.mail.MailItem;
import game.packet.PacketFactory;
import game.quest.QuestPanel;
import game.search.PlayerInfo;
import game.ui.SelectMenu;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Extends Ticker, whose constructor receives the host. Every handler here reaches the game's
 * subsystems through this.host (screen manager, overlay, storage, menus, loader and screen stack),
 * so the handler holds no game state of its own beyond the two pending-id vectors below.
 */
public final class PacketHandler extends Ticker {

   /**
    * Long ids of type-0 units that parseNpcs created as hidden placeholders and that still await
    * their details. flushRecords sends the whole list in one request; updateTasks removes an id
    * once its unit has been filled in and made visible. contains is checked before adding, so an
    * id appears at most once.
    */
   public Vector zeroTypeIds = new Vector();
   /**
    * Same role as zeroTypeIds for type-1 units; flushRecords sends these under a different packet
    * and field id, and updateTasks with type 1 removes entries from here.
    */
   public Vector oneTypeIds = new Vector();


   public PacketHandler(Host host) {
      super(host);
   }

   /**
    * Layout: int screen type, int entry count, then per entry int type, int id, int length and
    * that many payload bytes. Payloads are grouped by type into per-type lists and handed to
    * saveRecords, one record store per type. Data shorter than the 8-byte header is ignored
    * entirely, including the screen type.
    */
   public final void handleSyncPacket(byte[] data) {
      if(data != null && data.length >= 8) {
         int offset = 0;
         // The screen type occupies a full four-byte int on the wire but is narrowed to a short
         // before comparing with the stored value.
         short screenType = (short)ByteCodec.bytesToInt(data, 0);
         offset += 4;
         // A changed screen type is stored globally and marks the overlay dirty, so the overlay is
         // saved at the end even if the packet carries no entries.
         if(GameConfig.screenType != screenType) {
            GameConfig.screenType = screenType;
            this.host.getOverlay().setDirty(true);
         }

         int count = ByteCodec.bytesToInt(data, 4);
         offset += 4;
         // Index into these arrays is a list slot, not the wire type; a slot stays null until an
         // entry of its type appears, and saveRecords skips null lists.
         Vector[] idLists = new Vector[4];
         Vector[] dataLists = new Vector[4];
         if(count > 0) {
            for(int index = 0; index < count; ++index) {
               // Each entry header is 12 bytes; parsing stops at the first header that would run
               // past the end, and entries already collected are still saved below.
               if(!fitsIn(data, offset, 12)) {
                  break;
               }

               int type = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int id = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int length = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               // A negative or oversized length also ends the loop before anything is allocated,
               // so a corrupt length cannot trigger a huge array.
               if(!fitsIn(data, offset, length)) {
                  break;
               }

               // The payload is copied into its own array because saveRecords keeps it in a vector
               // after this method's offsets move on.
               byte[] payload = new byte[length];
               System.arraycopy(data, offset, payload, 0, length);
               offset += length;
               // Every well-formed entry is marked with state 3, even when its type falls through
               // to default; saveRecords later raises the ones it stores successfully to state 2.
               this.host.getOverlay().putEntry(type, id, 3);
               // Wire types map to slots as 1 to 0, 2 to 1, 3 to 3 and 4 to 2. The saveRecords
               // calls below pass the matching wire type back with each slot, so the mapping only
               // decides the order in which stores are written: 1, 2, 4, then 3.
               switch(type) {
               case 1:
                  if(idLists[0] == null) {
                     idLists[0] = new Vector();
                     dataLists[0] = new Vector();
                  }

                  idLists[0].addElement(new Integer(id));
                  dataLists[0].addElement(payload);
                  break;
               case 2:
                  if(idLists[1] == null) {
                     idLists[1] = new Vector();
                     dataLists[1] = new Vector();
                  }

                  idLists[1].addElement(new Integer(id));
                  dataLists[1].addElement(payload);
                  break;
               case 3:
                  if(idLists[3] == null) {
                     idLists[3] = new Vector();
                     dataLists[3] = new Vector();
                  }

                  idLists[3].addElement(new Integer(id));
                  dataLists[3].addElement(payload);
                  break;
               case 4:
                  if(idLists[2] == null) {
                     idLists[2] = new Vector();
                     dataLists[2] = new Vector();
                  }

                  idLists[2].addElement(new Integer(id));
                  dataLists[2].addElement(payload);
                  break;
               default:
                  break;
               }
            }
         }

         // Each call opens and closes its own store; a slot that never received an entry is null
         // and the call does nothing.
         this.saveRecords(idLists[0], dataLists[0], 1);
         this.saveRecords(idLists[1], dataLists[1], 2);
         this.saveRecords(idLists[2], dataLists[2], 4);
         this.saveRecords(idLists[3], dataLists[3], 3);
         // The overlay is written only when its dirty flag is set; the flag is cleared before
         // saving so a later packet starts clean.
         if(this.host.getOverlay().isDirty()) {
            this.host.getOverlay().setDirty(false);
            this.host.getOverlay().save();
         }

         // Asks the VM to reclaim the payload copies and lets other threads run after a possibly
         // large batch of record writes.
         System.gc();
         Thread.yield();
      }
   }

   /**
    * Writes parallel id and record vectors into the store opened by type, with one open before the
    * loop and one close after it. A null vector or a size mismatch makes it do nothing at all. For
    * types 1 to 4 each write that putKeyedBytesLazy reports as true sets the overlay entry for
    * that id to state 2; any other type opens and closes the store without writing.
    */
   private void saveRecords(Vector ids, Vector records, int type) {
      // The vectors are matched by position, so ids.elementAt(i) must belong to
      // records.elementAt(i); equal sizes are the only check made.
      if(ids != null && records != null && ids.size() == records.size()) {
         this.host.getStorage().openStoreById(type);
         int index = ids.size();

         // Walks from the last element to the first, so records are written in reverse of the
         // order they were collected.
         while(--index >= 0) {
            int id = ((Integer)ids.elementAt(index)).intValue();
            byte[] record = (byte[])records.elementAt(index);

            // A full or failing record store is printed and the loop moves on to the next record,
            // so one failed write does not stop the rest of the batch.
            try {
               switch(type) {
               case 1:
                  if(this.host.getStorage().putKeyedBytesLazy(id, record)) {
                     this.host.getOverlay().putEntry(1, id, 2);
                  }
                  break;
               case 2:
                  if(this.host.getStorage().putKeyedBytesLazy(id, record)) {
                     this.host.getOverlay().putEntry(2, id, 2);
                  }
                  break;
               case 3:
                  if(this.host.getStorage().putKeyedBytesLazy(id, record)) {
                     this.host.getOverlay().putEntry(3, id, 2);
                  }
                  break;
               case 4:
                  if(this.host.getStorage().putKeyedBytesLazy(id, record)) {
                     this.host.getOverlay().putEntry(4, id, 2);
                  }
                  break;
               default:
                  break;
               }
            } catch (RecordStoreFullException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }
         }

         // Reached after any record-store exception, since those are caught per record inside the
         // loop.
         this.host.getStorage().close();
      }
   }

   /**
    * Dispatches a resource batch by type: 2 carries images, 3 animation tables, 4 tile sets, and
    * any other type is ignored. Types 2 and 3 share the layout of an int count followed by int id,
    * int length and bytes per entry, and both stop at the first entry that does not fit in the
    * data.
    */
   public final void handlePacketByType(byte[] data, int type) {
      switch(type) {
         case 2:
            // Needs at least the 4-byte count; shorter or null data is skipped silently.
            if(data != null && data.length >= 4) {
               int offset = 0;
               int count = ByteCodec.bytesToInt(data, 0);
               offset += 4;
               if(count > 0) {
                  int index = count;

                  while(--index >= 0) {
                     // Entries here have an 8-byte header (id and length); the count is only an
                     // upper bound, since running out of bytes ends the loop early.
                     if(!fitsIn(data, offset, 8)) {
                        break;
                     }

                     int id = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     int length = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     if(!fitsIn(data, offset, length)) {
                        break;
                     }

                     // The image bytes get their own array because they are either stored under
                     // the id or decoded into an Image, and both need an exact-length buffer.
                     byte[] imageData = new byte[length];
                     System.arraycopy(data, offset, imageData, 0, length);
                     // When putKeyedBytes reports true the overlay gets state 2; otherwise the
                     // image is decoded right away, placed in ImageCache under the id and marked
                     // state 4.
                     if(this.host.getStorage().putKeyedBytes(id, 2, imageData)) {
                        this.host.getOverlay().putEntry(2, id, 2);
                     } else {
                        this.host.getOverlay().putEntry(2, id, 4);
                        ImageCache.put(id, Image.createImage(imageData, 0, imageData.length));
                     }

                     // The offset advances only after the payload has been handled, so the next
                     // entry's header starts right after these bytes.
                     offset += length;
                  }

                  System.gc();
                  Thread.yield();
                  // The overlay is saved for any positive count, even when the loop broke early on
                  // a truncated entry.
                  this.host.getOverlay().save();
               }
            }
            break;
         case 3:
            if(data != null && data.length >= 4) {
               // Tracks whether any record parsed, so the overlay is saved only when an entry
               // changed.
               boolean changed = false;
               int offset = 0;
               int count = ByteCodec.bytesToInt(data, 0);
               offset += 4;
               if(count > 0) {
                  Vector ids = new Vector();
                  Vector records = new Vector();
                  int index = count;

                  while(--index >= 0) {
                     if(!fitsIn(data, offset, 8)) {
                        break;
                     }

                     int id = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     int length = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     if(!fitsIn(data, offset, length)) {
                        break;
                     }

                     byte[] record = new byte[length];
                     System.arraycopy(data, offset, record, 0, length);
                     FrameTable animation;
                     // parseAnimation returns null only for null input and otherwise returns a
                     // table or rethrows its stream exception, so a malformed record's exception
                     // leaves this method. A parsed table is cached in the menus' resource cache
                     // under its id, queued for storage and marked with state 2.
                     if((animation = parseAnimation(record)) != null) {
                        this.host.getMenus().getResourceCache().put(new Integer(id), animation);
                        ids.addElement(new Integer(id));
                        records.addElement(record);
                        changed = true;
                        this.host.getOverlay().putEntry(3, id, 2);
                     }

                     offset += length;
                  }

                  // All parsed records go into store 3 with a single open and close, after every
                  // entry has been cached.
                  this.saveRecords(ids, records, 3);
                  if(changed) {
                     this.host.getOverlay().save();
                  }

                  System.gc();
                  Thread.yield();
               }
            }
            break;
         case 4:
            this.loadSpriteSheets(data);
            break;
         default:
            break;
      }
   }

   /**
    * Unboxes a Vector of Integer into an int array in the same order. An empty vector yields null
    * rather than a zero-length array, so callers must check for null; an element that is not an
    * Integer throws ClassCastException.
    */
   public static int[] toIntArray(Vector values) {
      int[] result = null;
      if(values.size() > 0) {
         result = new int[values.size()];
         int index = values.size();

         while(--index >= 0) {
            result[index] = ((Integer)values.elementAt(index)).intValue();
         }
      }

      return result;
   }

   /**
    * Builds a tile map view from a BinaryReader stream and, as a side effect, registers the map's
    * shots with the screen manager. Returns null for data under 4 bytes, for negative or
    * implausibly large grid sizes, and on IO or array-index failures, which include the AIOOBE
    * thrown by checkedCount. The reader is closed in every path once it exists.
    */
   public final TileMapView parseMap(byte[] data) {
      if(data != null && data.length >= 4) {
         TileMapView map = null;
         BinaryReader reader = null;

         try {
            // Collects every image id referenced by grid cells, frame sets and shot points; keys
            // map to themselves, so the table works as a set of distinct ids.
            reader = new BinaryReader(data);
            Hashtable imageKeys = new Hashtable();
            // A leading int and short are read and discarded to reach the level field.
            reader.readInt();
            reader.readShort();
            int level = reader.readInt();
            // The name's byte length is read as an unsigned value immediately before the UTF bytes
            // it measures.
            String name = reader.readUTF(reader.readUnsigned());
            int columns = reader.readShort();
            int rows = reader.readShort();
            int tileWidth = reader.readUnsigned();
            int tileHeight = reader.readUnsigned();
            // Each grid cell consumes several bytes, so more cells than payload bytes means
            // corrupt dimensions. For example 300 columns by 300 rows is 90000 cells and is
            // rejected for a 50000-byte payload. Since both are shorts the product stays within
            // int range.
            if(rows < 0 || columns < 0 || rows * columns > data.length) {
               return null;
            }

            // Rows are the outer index, so tiles[row][column] matches the row-major order in which
            // cells are read below.
            TileFrame[][] tiles = new TileFrame[rows][columns];

            for(int row = 0; row < tiles.length; ++row) {
               for(int column = 0; column < tiles[row].length; ++column) {
                  tiles[row][column] = new TileFrame();
                  tiles[row][column].index = reader.readShort();
                  tiles[row][column].flipMode = (byte)reader.readUnsigned();
                  tiles[row][column].rotation = (byte)reader.readUnsigned();
                  tiles[row][column].alpha = (byte)reader.readUnsigned();
                  // The alpha value is narrowed to a byte, so an unsigned value above 127 becomes
                  // negative (200 becomes -56); a negative alpha means the duration follows as a
                  // full int, otherwise as one unsigned value.
                  tiles[row][column].duration = tiles[row][column].alpha < 0 ? reader.readInt() : reader.readUnsigned();
                  // Boxed once and used as both key and value so the table acts as a set.
                  Integer key = new Integer(tiles[row][column].index);
                  imageKeys.put(key, key);
               }
            }

            int frameSetCount;
            // The frame-set count is an unsigned value and sizes the array directly.
            FrameSet[] frameSets = new FrameSet[frameSetCount = reader.readUnsigned()];
            int setIndex = frameSetCount;
            Hashtable animatedTiles = new Hashtable();

            // Frame sets fill the array from the last slot down, so array order is reversed
            // relative to the stream; lookups go through animatedTiles by key, not by array
            // position.
            while(--setIndex >= 0) {
               frameSets[setIndex] = new FrameSet();
               int setId = reader.readUnsigned();
               int frameCount;
               TileFrame[] frames = new TileFrame[frameCount = reader.readUnsigned()];

               for(int frame = 0; frame < frames.length; ++frame) {
                  frames[frame] = new TileFrame();
                  frames[frame].index = reader.readShort();
                  frames[frame].flipMode = (byte)reader.readUnsigned();
                  frames[frame].rotation = (byte)reader.readUnsigned();
                  frames[frame].alpha = (byte)reader.readUnsigned();
                  // Frame durations in a frame set are always one unsigned value narrowed to a
                  // byte, unlike grid cells whose duration may widen to an int.
                  frames[frame].duration = (byte)reader.readUnsigned();
                  Integer key = new Integer(frames[frame].index);
                  imageKeys.put(key, key);
               }

               // Grid tiles with index -setId show this set.
               frameSets[setIndex].frames = frames;
               animatedTiles.put(new Integer(-setId), frameSets[setIndex]);
            }

            int shotCount;
            // The shot count is a full int bounded by the whole payload length through
            // checkedCount; an impossible value throws AIOOBE, caught below so the method returns
            // null.
            Bullet[] shots = new Bullet[shotCount = checkedCount(data, 0, reader.readInt())];
            int shotIndex = shotCount;

            while(--shotIndex >= 0) {
               shots[shotIndex] = new Bullet(this.host, 2);
               // A shot rectangle arrives as left, top, right, bottom and is stored as a top-left
               // corner plus a size. For example left 10, top 20, right 42, bottom 36 gives posX
               // 10, posY 20 and size 32 by 16.
               int left = reader.readShort();
               int top = reader.readShort();
               int right = reader.readShort();
               int bottom = reader.readShort();
               shots[shotIndex].posX = left;
               shots[shotIndex].posY = top;
               shots[shotIndex].size = new Dimension(right - left, bottom - top);
               shots[shotIndex].layer = reader.readUnsigned();
               // One unsigned value between layer and state is read and discarded.
               reader.readUnsigned();
               shots[shotIndex].state = reader.readUnsigned();
               int pointCount;
               int[] ids = new int[pointCount = checkedCount(data, 0, reader.readShort())];
               // offsets holds an x,y pair per point at indices 2p and 2p+1, so its length is
               // twice the point count.
               int[] offsets = new int[pointCount << 1];
               byte[] flags = new byte[pointCount];

               for(int point = 0; point < pointCount; ++point) {
                  ids[point] = reader.readInt();
                  flags[point] = (byte)reader.readUnsigned();
                  offsets[point << 1] = reader.readShort();
                  offsets[(point << 1) + 1] = reader.readShort();
                  Integer key = new Integer(ids[point]);
                  imageKeys.put(key, key);
               }

               // The three arrays are parallel: index p in ids, flags and the pair at 2p in
               // offsets describe the same point.
               shots[shotIndex].setIds(ids);
               shots[shotIndex].setOffsets(offsets);
               shots[shotIndex].setTypes(flags);
            }

            // Shots go to the screen manager, not into the returned view, so they are registered
            // before the view is built.
            this.host.getScreenManager().addShots(shots);
            (map = new TileMapView(this.host, tiles, rows, columns, tileHeight, tileWidth)).setImageKeys(imageKeys);
            // Animated tiles are looked up by the negative set ids used as keys above.
            map.setFrameSets(animatedTiles);
            imageKeys.clear();
            // Level and name are set after construction, on the view returned to the caller.
            map.level = level;
            map.name = name;
         } catch (IOException e) {
            e.printStackTrace();
            return null;
         } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return null;
         } finally {
            if(reader != null) {
               reader.close();
            }
         }

         return map;
      } else {
         return null;
      }
   }

   /**
    * Decodes a tile set with a DataInputStream: id, then a discarded UTF string, int and boolean,
    * then region rectangles, per-frame index lists, a cache key and the sheet image. Null data
    * returns null; every other failure, including the size checks, is rethrown unchanged through
    * rethrowUnchecked, so a checked IOException can leave this method without being declared.
    */
   public static SpriteFrame parseTileSet(byte[] data) {
      try {
         if(data == null) {
            return null;
         }

         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
         SpriteFrame tileSet;
         (tileSet = new SpriteFrame()).id = new Integer(stream.readInt());
         stream.readUTF();
         stream.readInt();
         stream.readBoolean();
         // Each region is four ints, 16 bytes, so the region count is capped at the remaining
         // bytes divided by 16.
         tileSet.regions = new int[checkedLength(stream, stream.readInt(), 16)][4];

         for(int region = 0; region < tileSet.regions.length; ++region) {
            for(int value = 0; value < tileSet.regions[region].length; ++value) {
               tileSet.regions[region][value] = stream.readInt();
            }
         }

         // The frame count is checked at 4 bytes per frame, since every frame carries at least its
         // length int.
         tileSet.frames = new int[checkedLength(stream, stream.readInt(), 4)][];

         for(int frame = 0; frame < tileSet.frames.length; ++frame) {
            int length;
            // A frame whose length is zero or negative is left null in the array rather than
            // holding an empty list.
            if((length = stream.readInt()) > 0) {
               tileSet.frames[frame] = new int[checkedLength(stream, length, 4)];

               for(int value = 0; value < tileSet.frames[frame].length; ++value) {
                  tileSet.frames[frame][value] = stream.readInt();
               }
            }
         }

         // The cache key field does double duty, as the comment below explains, and is replaced by
         // the tile set id in the second case.
         tileSet.cacheKey = new Integer(stream.readInt());
         int imageLength;
         // Keys below 100000000 carry the image length themselves and are cached under the tile set id.
         if(tileSet.cacheKey.intValue() >= 100000000) {
            imageLength = stream.readInt();
         } else {
            imageLength = tileSet.cacheKey.intValue();
            tileSet.cacheKey = tileSet.id;
         }

         Image image;
         // The image bytes are read only on a cache miss; on a hit they stay unread, and nothing
         // further is read from the record after them.
         if((image = ImageCache.get(tileSet.cacheKey)) == null) {
            byte[] imageData = new byte[checkedLength(stream, imageLength, 1)];
            // checkedLength made sure that many bytes remain, and a ByteArrayInputStream hands
            // over everything it holds in one read, so the array is filled in full.
            stream.read(imageData);
            image = Image.createImage(imageData, 0, imageData.length);
            ImageCache.put(tileSet.cacheKey, image);
         }

         tileSet.sheet = image;
         return tileSet;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Decodes an animation table: a discarded leading int, a frame count with eight ints per frame,
    * then a row count and variable-length rows of offsets. Null data returns null; stream errors
    * and failed size checks are rethrown unchanged through rethrowUnchecked.
    */
   public static FrameTable parseAnimation(byte[] data) {
      try {
         if(data == null) {
            return null;
         }

         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
         FrameTable animation = new FrameTable();
         stream.readInt();
         // Eight ints make 32 bytes per frame, hence the unit size given to checkedLength.
         animation.frames = new int[checkedLength(stream, stream.readInt(), 32)][8];

         for(int frame = 0; frame < animation.frames.length; ++frame) {
            for(int value = 0; value < animation.frames[frame].length; ++value) {
               animation.frames[frame][value] = stream.readInt();
            }
         }

         animation.offsets = new int[checkedLength(stream, stream.readInt(), 4)][];

         for(int row = 0; row < animation.offsets.length; ++row) {
            // Row lengths are bounded too; a zero length yields an empty row here, whereas
            // parseTileSet leaves such frames null.
            int length = checkedLength(stream, stream.readInt(), 4);
            animation.offsets[row] = new int[length];

            for(int value = 0; value < animation.offsets[row].length; ++value) {
               animation.offsets[row][value] = stream.readInt();
            }
         }

         return animation;
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Applies a bundle of player data in a fixed order: skill slots, positions, effects, items,
    * then icon slots. Each decoder returns or does nothing on null data. Slots and items are
    * applied only when the screen manager has a player, while applyTaskStates reads the player's
    * skills array directly.
    */
   public final void applyPlayerData(byte[] levelData, int levelCount, byte[] positionData, byte[] effectData, byte[] itemData, byte[] slotData) {
      LearnedSkill[] levels;
      // levelCount comes from the caller because the level payload has no count header of its own.
      if((levels = parseLevels(levelData, levelCount)) != null && this.host.getScreenManager().player != null) {
         this.host.getScreenManager().player.slots = levels;
      }

      // Positions and effects are stored in the overlay, not on the player, so they are applied
      // whether or not a player exists.
      this.applyPositions(positionData);
      this.applyEffects(effectData);
      Item[] items;
      // Items are appended to the existing vector, which is created with capacity 100 on first
      // use; they are added from last to first, reversing payload order.
      if((items = parseItems(itemData)) != null && this.host.getScreenManager().player != null) {
         if(this.host.getScreenManager().player.items == null) {
            this.host.getScreenManager().player.items = new Vector(100);
         }

         int index = items.length;

         while(--index >= 0) {
            this.host.getScreenManager().player.items.addElement(items[index]);
         }
      }

      this.applyTaskStates(slotData);
   }

   /**
    * Decodes the character list: an int count, then per character a long id, a length-prefixed
    * name, 37 ints, two unsigned tile bytes, two short pixel coordinates and three more ints. Each
    * decoded character becomes a type-0 Unit, visible, with 36 empty icon slots.
    */
   public final Unit[] parseCharacters(byte[] data) {
      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      // The count is bounded by the bytes left after the header before the array is allocated; a
      // negative or impossible count throws AIOOBE to the caller.
      Unit[] units = new Unit[checkedCount(data, offset, count)];

      for(int index = 0; index < units.length; ++index) {
         units[index] = new Unit(this.host, 0);
         // Each character takes 178 bytes plus its name: 8 for the id, 4 for the name length, 160
         // for forty ints, 2 tile bytes and 4 for the two shorts. A 6-byte name therefore makes a
         // 184-byte entry.
         Long id = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         String name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         int level = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2002 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int hp = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int mp = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int maxHp = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int maxMp = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2007 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2008 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2009 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2010 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2011 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2012 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2013 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2014 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2015 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2016 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2017 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2018 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2019 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2020 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2021 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2022 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // Wire order does not follow the stat numbering: 2025 and reputation come before 2023 and
         // 2024, and 2056 sits between 2045 and 2046, so reads must stay in exactly this sequence.
         int stat2025 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int reputation = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2023 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2024 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2026 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2062 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int moveStep = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2043 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2044 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2045 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2056 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2046 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2047 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int stat2058 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int sceneId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // Tile coordinates are single unsigned bytes, 0 to 255; pixel positions that follow are
         // signed shorts.
         int tileX = data[offset++] & 255;
         int tileY = data[offset++] & 255;
         int posX = ByteCodec.bytesToShort(data, offset);
         offset += 2;
         int posY = ByteCodec.bytesToShort(data, offset);
         offset += 2;
         int visibleFlag = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int rank = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int faction = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         units[index].objectId = id;
         units[index].caption = name;
         units[index].level = level;
         units[index].storeValue(2002, stat2002);
         units[index].hp = hp;
         units[index].mp = mp;
         units[index].maxHp = maxHp;
         units[index].maxMp = maxMp;
         // The value read in the reputation position is stored in nextLevelExp.
         units[index].nextLevelExp = reputation;
         units[index].storeValue(2007, stat2007);
         // Stats 2007 to 2010 are each stored twice, also under 2039 to 2042 respectively.
         units[index].storeValue(2039, stat2007);
         units[index].storeValue(2008, stat2008);
         units[index].storeValue(2040, stat2008);
         units[index].storeValue(2009, stat2009);
         units[index].storeValue(2041, stat2009);
         units[index].storeValue(2010, stat2010);
         units[index].storeValue(2042, stat2010);
         units[index].storeValue(2011, stat2011);
         units[index].storeValue(2012, stat2012);
         units[index].storeValue(2013, stat2013);
         units[index].storeValue(2014, stat2014);
         units[index].storeValue(2015, stat2015);
         units[index].storeValue(2016, stat2016);
         units[index].storeValue(2017, stat2017);
         units[index].storeValue(2018, stat2018);
         units[index].storeValue(2019, stat2019);
         units[index].storeValue(2020, stat2020);
         units[index].storeValue(2021, stat2021);
         units[index].storeValue(2022, stat2022);
         units[index].storeValue(2023, stat2023);
         units[index].storeValue(2024, stat2024);
         units[index].storeValue(2025, stat2025);
         units[index].storeValue(2026, stat2026);
         units[index].storeValue(2062, stat2062);
         units[index].moveStep = moveStep;
         units[index].storeValue(2056, stat2056);
         units[index].storeValue(2043, stat2043);
         units[index].storeValue(2044, stat2044);
         units[index].storeValue(2045, stat2045);
         // The values stored under 2056 and 2043 to 2045 are also passed to onItem as boxed
         // Integers, after they have been stored.
         units[index].onItem(new Integer(stat2056), 2056);
         units[index].onItem(new Integer(stat2043), 2043);
         units[index].onItem(new Integer(stat2044), 2044);
         units[index].onItem(new Integer(stat2045), 2045);
         units[index].storeValue(2046, stat2046);
         units[index].storeValue(2047, stat2047);
         units[index].storeValue(2058, stat2058);
         units[index].tileX = tileX;
         units[index].tileY = tileY;
         units[index].frame = sceneId;
         units[index].posX = posX;
         units[index].posY = posY;
         // Only a flag of exactly 1 sets pkEnabled; any other value clears it.
         units[index].pkEnabled = visibleFlag == 1;
         units[index].rank = rank;
         units[index].faction = faction;
         units[index].visible = true;
         // Each character starts with 36 empty icon slots; applyTaskStates bounds slot indexes by
         // this array's length when the unit is the player.
         units[index].skills = new IconSlot[36];
      }

      return units;
   }

   /**
    * Accepts only a 14-byte payload: the first 8 bytes are skipped and three shorts are read at
    * offsets 8, 10 and 12. Any other length, or null, returns null.
    */
   public static int[] parseIntTriple(byte[] data) {
      if(data != null && data.length == 14) {
         int offset = 8;
         int[] values = new int[3];

         for(int index = 0; index < values.length; ++index) {
            values[index] = ByteCodec.bytesToShort(data, offset);
            offset += 2;
         }

         return values;
      } else {
         return null;
      }
   }

   /**
    * Creates monster units from a BinaryReader payload, each with AI settings in a MonsterConfig
    * and its skills in MonsterSkill entries, registers each in the sprite table by id, and passes
    * the whole array to addTargets. New units copy the player's frame and tag, so a player must
    * already exist. Any exception is printed and stops processing; units already put in the sprite
    * table stay there, but addTargets is not called.
    */
   public final void applyTasks(byte[] data, MapContext context) {
      if(data == null) {
         return;
      }

      BinaryReader reader = null;

      try {
         int count;
         // A zero or negative count skips everything, including addTargets.
         if((count = (reader = new BinaryReader(data)).readInt()) > 0) {
            // The count is bounded by the total payload size before the array is allocated.
            Unit[] units = new Unit[checkedCount(data, 0, count)];

            for(int index = 0; index < count; ++index) {
               Long id = new Long(reader.readLong());
               String name = reader.readUTF(reader.readInt());
               int stance = reader.readInt();
               // Field order here is tileY, posX, posY, tileX, unlike the other unit decoders in
               // this class.
               int tileY = reader.readUnsigned();
               int posX = reader.readShort();
               int posY = reader.readShort();
               int tileX = reader.readUnsigned();
               int level = reader.readInt();
               int hp = reader.readInt();
               int mp = reader.readInt();
               int maxHp = reader.readInt();
               int maxMp = reader.readInt();
               // Three ints after maxMp are read and discarded.
               reader.readInt();
               reader.readInt();
               reader.readInt();
               int exp = reader.readInt();
               int gold = reader.readInt();
               // Seven ints between gold and honor are read and discarded.
               reader.readInt();
               reader.readInt();
               reader.readInt();
               reader.readInt();
               reader.readInt();
               reader.readInt();
               reader.readInt();
               int honor = reader.readInt();
               int stat2043 = reader.readInt();
               int stat2044 = reader.readInt();
               int stat2045 = reader.readInt();
               int stat2056 = reader.readInt();
               int itemA = reader.readInt();
               int itemB = reader.readInt();
               int rewardA = reader.readInt();
               int rewardB = reader.readInt();
               int rewardC = reader.readInt();
               int team = reader.readInt();
               int textTimer = reader.readInt();
               int rewardType = reader.readInt();
               int subItemCount;
               // The skill count is bounded by the payload size before allocation, the same way as
               // the unit count.
               MonsterSkill[] subItems = new MonsterSkill[subItemCount = checkedCount(data, 0, reader.readInt())];

               for(int sub = 0; sub < subItemCount; ++sub) {
                  subItems[sub] = new MonsterSkill();
                  subItems[sub].kind = reader.readInt();
                  // Cooldown arrives in seconds and is stored in milliseconds; 3 becomes 3000.
                  subItems[sub].cooldown = reader.readInt() * 1000;
                  subItems[sub].range = reader.readInt();
                  subItems[sub].targetType = reader.readInt();
                  subItems[sub].skillId = reader.readInt();
                  subItems[sub].actionCode = reader.readInt();
                  subItems[sub].duration = reader.readInt();
                  subItems[sub].stunFlag = reader.readInt();
                  subItems[sub].rootFlag = reader.readInt();
               }

               MonsterConfig reward;
               (reward = new MonsterConfig()).defense = exp;
               // MonsterConfig fields take values by wire position: exp goes to defense, gold to
               // magicDefense and honor to mode. The home point copies the spawn pixel position,
               // and the four ints after stat 2056 fill the alert, wander and chase settings.
               reward.magicDefense = gold;
               reward.mode = honor;
               reward.homeX = posX;
               reward.homeY = posY;
               reward.alertRadius = itemA;
               reward.wanderRadius = itemB;
               reward.chaseMin = rewardA;
               reward.chaseMax = rewardB;
               reward.aggroChance = rewardC;
               reward.skillMode = rewardType;
               reward.skills = subItems;
               // These are type-1 units created flagged and visible at once, unlike the hidden
               // placeholders made by parseNpcs.
               units[index] = new Unit(this.host, 1);
               units[index].flagged = true;
               units[index].visible = true;
               units[index].team = team;
               // Frame and tag come from the player rather than the payload.
               units[index].frame = this.host.getScreenManager().player.frame;
               units[index].tag = this.host.getScreenManager().player.tag;
               units[index].objectId = id;
               units[index].caption = name;
               units[index].stance = stance;
               units[index].tileY = tileY;
               units[index].posX = posX;
               units[index].posY = posY;
               units[index].tileX = tileX;
               units[index].level = level;
               units[index].hp = hp;
               units[index].mp = mp;
               units[index].maxHp = maxHp;
               units[index].maxMp = maxMp;
               units[index].config = reward;
               units[index].context = context;
               units[index].textTimer = textTimer;
               units[index].storeValue(2043, stat2043);
               units[index].storeValue(2044, stat2044);
               units[index].storeValue(2045, stat2045);
               units[index].storeValue(2056, stat2056);
               units[index].onItem(new Integer(stat2056), 2056);
               units[index].onItem(new Integer(stat2043), 2043);
               units[index].onItem(new Integer(stat2044), 2044);
               units[index].onItem(new Integer(stat2045), 2045);
               // walkDirection runs only after every field is set.
               units[index].walkDirection();
               // A unit already in the sprite table under the same id is replaced.
               this.host.getScreenManager().sprites.put(id, units[index]);
            }

            // The whole batch is handed over once, after all entries parsed.
            this.host.getScreenManager().addTargets(units);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(reader != null) {
            reader.close();
         }
      }
   }

   /**
    * Removes units by id: an int count followed by one long per id. If an id is the player's
    * current target, highlighting is set, the encounter ends and the tick resets before removal.
    * Each id then leaves the sprite table and the pending vector; exceptions are printed and end
    * the loop.
    */
   public final void removeTasks(byte[] data) {
      if(data == null) {
         return;
      }

      BinaryReader reader = null;

      try {
         int count = (reader = new BinaryReader(data)).readInt();

         for(int index = 0; index < count; ++index) {
            Long id = new Long(reader.readLong());
            // Long ids compare by value through equals, so a freshly read id matches the target's
            // stored one.
            if(this.host.getScreenManager().player.target != null && this.host.getScreenManager().player.target.objectId.equals(id)) {
               this.host.getScreenManager().player.setHighlight(true);
               this.host.getScreenManager().player.endEncounter(false);
               this.host.getScreenManager().resetTick();
               this.host.getScreenManager().player.removePendingKey(id);
            }

            // Removing an id that is not in the table is harmless; Hashtable.remove just returns
            // null.
            this.host.getScreenManager().sprites.remove(id);
            if(this.host.getScreenManager().pending != null && this.host.getScreenManager().pending.size() != 0) {
               for(int position = 0; position < this.host.getScreenManager().pending.size(); ++position) {
                  Unit unit;
                  // Only the first pending unit with this id is removed; the loop breaks right
                  // after.
                  if((unit = (Unit)this.host.getScreenManager().pending.elementAt(position)).objectId.equals(id)) {
                     this.host.getScreenManager().pending.removeElementAt(position);
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(reader != null) {
            reader.close();
         }
      }
   }

   /**
    * Fills in hidden units that parseNpcs created once their details arrive. Per entry: long id,
    * name, a stance int for type 1 only, scene id, level and stats, then type-specific fields
    * (type 1: team, effect, bonuses, move step, notice and text timer; type 0: rank and faction).
    * Only units present in the sprite table and still invisible are updated; they are made visible
    * and removed from the matching pending-id vector. Entries for other ids are still fully parsed
    * so the offset stays aligned.
    */
   public final void updateTasks(byte[] data, int type, MapContext context) {
      if(data == null) {
         return;
      }

      int offset = 0;
      // Declared outside the loop; each is overwritten only by its type's branch, so fields
      // belonging to the other type keep their initial zero or null.
      int stance = 0;
      int team = 0;
      int effectType = 0;
      int textTimer = 0;
      int rank = 0;
      int faction = 0;
      int bonusY = 0;
      int bonusX = 0;
      int moveStep = 0;
      String notice = null;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count > 0) {
         for(int index = 0; index < count; ++index) {
            Long id = new Long(ByteCodec.bytesToLong(data, offset));
            offset += 8;
            int nameLength = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            String name = ByteCodec.readUtf8String(data, offset, nameLength);
            offset += nameLength;
            // Stance exists on the wire only for type 1; reading it for other types would shift
            // every later field.
            if(type == 1) {
               stance = ByteCodec.bytesToInt(data, offset);
               offset += 4;
            }

            int sceneId = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int level = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int stat2002 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int hp = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int mp = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int maxHp = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int maxMp = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int stat2043 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int stat2044 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int stat2045 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int stat2056 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            // For types other than 0 and 1 no trailing fields are read, so each entry ends after
            // stat 2056.
            if(type == 1) {
               team = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               effectType = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               bonusY = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               moveStep = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               bonusX = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int noticeLength = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               notice = ByteCodec.readUtf8String(data, offset, noticeLength);
               offset += noticeLength;
               textTimer = ByteCodec.bytesToInt(data, offset);
               offset += 4;
            } else if(type == 0) {
               rank = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               faction = ByteCodec.bytesToInt(data, offset);
               offset += 4;
            }

            Unit unit;
            // Already visible units are left untouched, so a repeated detail packet cannot
            // overwrite a live unit.
            if((unit = (Unit)this.host.getScreenManager().sprites.get(id)) != null && !unit.visible) {
               unit.context = context;
               unit.caption = name;
               unit.stance = stance;
               unit.frame = sceneId;
               unit.storeValue(2002, stat2002);
               unit.level = level;
               unit.hp = hp;
               unit.mp = mp;
               unit.maxHp = maxHp;
               unit.maxMp = maxMp;
               unit.storeValue(2043, stat2043);
               unit.storeValue(2044, stat2044);
               unit.storeValue(2045, stat2045);
               unit.storeValue(2056, stat2056);
               unit.onItem(new Integer(stat2056), 2056);
               unit.onItem(new Integer(stat2043), 2043);
               unit.onItem(new Integer(stat2044), 2044);
               unit.onItem(new Integer(stat2045), 2045);
               if(type == 1) {
                  unit.team = team;
                  unit.effectType = effectType;
                  unit.bonusY = bonusY;
                  unit.bonusX = bonusX;
                  unit.notice = notice;
                  unit.dirty2 = false;
                  unit.moveStep = moveStep;
                  unit.textTimer = textTimer;
               } else if(type == 0) {
                  unit.rank = rank;
                  unit.faction = faction;
               }

               unit.walkDirection();
               unit.visible = true;
               // removeElement compares with equals, so the newly built Long removes the stored id
               // of equal value.
               switch(type) {
               case 0:
                  this.zeroTypeIds.removeElement(id);
                  break;
               case 1:
                  this.oneTypeIds.removeElement(id);
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   /**
    * Applies int key and value pairs to a unit through onInt. For the player only, a positive
    * incoming value of key 2047 spawns an effect with last argument 3, and key 2025 spawns one
    * with last argument 4 only when it rose. lookupValue runs before onInt, so the amount is new
    * minus old: stored 120 and incoming 150 gives 30.
    */
   public final void applyTaskConditions(Unit unit, byte[] data) {
      if(data != null && unit != null) {
         int offset = 0;
         int count = ByteCodec.bytesToInt(data, 0);
         offset += 4;
         if(count > 0) {
            int index = count;

            // The countdown only counts; pairs are still read and applied in stream order.
            while(--index >= 0) {
               int key = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int value = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               // For 2047 the difference may be zero or negative; only the 2025 case below
               // requires an increase.
               if(unit.objectId.equals(this.host.getScreenManager().player.objectId) && key == 2047 && value > 0) {
                  unit.spawnEffect(value - unit.lookupValue(2047), 0, 0, 3);
               }

               if(unit.objectId.equals(this.host.getScreenManager().player.objectId) && key == 2025 && value > 0 && value - unit.lookupValue(2025) > 0) {
                  unit.spawnEffect(value - unit.lookupValue(2025), 0, 0, 4);
               }

               // The new value is stored after the effect checks, which rely on the old value
               // still being in place.
               unit.onInt(key, value);
            }
         }
      }
   }

   /**
    * Decodes a record with int id, a title, two long times and text, then fields that depend on
    * kind: kind 2 adds owner, slot and attachments, kind 0 adds a path and positioned parts, and
    * any other kind stops after the text. Null data returns null.
    */
   public static ItemDef parseLetter(int kind, byte[] data) {
      if(data == null) {
         return null;
      }

      ItemDef letter;
      (letter = new ItemDef()).id = ByteCodec.bytesToInt(data, 0);
      int titleLength = ByteCodec.bytesToInt(data, 4);
      letter.title = ByteCodec.readUtf8String(data, 8, titleLength);
      // The title starts at offset 8, so a 10-byte title puts the first time field at offset 18.
      int offset = titleLength + 8;
      letter.timeStart = new Long(ByteCodec.bytesToLong(data, offset));
      offset += 8;
      letter.timeEnd = new Long(ByteCodec.bytesToLong(data, offset));
      offset += 8;
      int contentLength = ByteCodec.bytesToInt(data, offset);
      offset += 4;
      letter.text = ByteCodec.readUtf8String(data, offset, contentLength);
      offset += contentLength;
      // Fields after the text exist only for kinds 2 and 0; other kinds leave the rest of the data
      // unread.
      if(kind == 2) {
         letter.ownerId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         letter.slot = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int attachmentCount = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         if(attachmentCount > 0) {
            // The attachment count is bounded once; the other three parallel arrays reuse the same
            // length.
            letter.frameIndexes = new int[checkedCount(data, offset, attachmentCount)];
            letter.labels = new String[attachmentCount];
            letter.offsets = new int[attachmentCount];
            letter.names = new String[attachmentCount];
            int index = attachmentCount;

            // Attachments are filled from the last index down, so index order is the reverse of
            // wire order.
            while(--index >= 0) {
               letter.frameIndexes[index] = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int nameLength = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               // A zero name length ends that attachment: its label, offset and name stay unset
               // and no further bytes are read for it.
               if(nameLength != 0) {
                  letter.labels[index] = ByteCodec.readUtf8String(data, offset, nameLength);
                  offset += nameLength;
                  letter.offsets[index] = ByteCodec.bytesToInt(data, offset);
                  offset += 4;
                  int infoLength = ByteCodec.bytesToInt(data, offset);
                  offset += 4;
                  // Likewise an empty info string leaves names[index] null with nothing to skip.
                  if(infoLength != 0) {
                     letter.names[index] = ByteCodec.readUtf8String(data, offset, infoLength);
                     offset += infoLength;
                  }
               }
            }

            // enabled is set only when at least one attachment was declared.
            letter.enabled = true;
         }
      } else if(kind == 0) {
         int extraLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         letter.path = ByteCodec.readUtf8String(data, offset, extraLength);
         offset += extraLength;
         int lineCount = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // A nonzero but negative count throws AIOOBE from checkedCount.
         if(lineCount != 0) {
            letter.parts = new ModulePart[checkedCount(data, offset, lineCount)];

            for(int line = 0; line < lineCount; ++line) {
               letter.parts[line] = new ModulePart();
               int textLength = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               letter.parts[line].name = ByteCodec.readUtf8String(data, offset, textLength);
               offset += textLength;
               letter.parts[line].frame = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               letter.parts[line].x = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               letter.parts[line].y = ByteCodec.bytesToInt(data, offset);
               offset += 4;
            }
         }
      }

      return letter;
   }

   /**
    * Parses a quest list and pushes a QuestPanel with titles and detail lines; an empty list
    * instead pushes a SelectMenu with a fixed title and returns. Per quest the layout is int id,
    * four length-prefixed strings and an int state. Null data does nothing.
    */
   public final void showQuests(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      // Only exactly zero takes this path; a negative count fails in checkedCount below.
      if(count == 0) {
         SelectMenu menu;
         (menu = new SelectMenu(this.host, 1)).setTitle("\u4f60\u73b0\u5728\u6ca1\u6709\u4efb\u52a1!");
         this.host.getScreens().push(menu);
         return;
      }

      // The panel is created before parsing and pushed only after every quest has been decoded.
      QuestPanel panel = new QuestPanel(this.host, 3, null);
      String[] titles = new String[checkedCount(data, offset, count)];
      // details[index][0..2] hold the three text lines and [3] the quest id as text.
      String[][] details = new String[count][4];
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < count; ++index) {
         details[index] = new String[4];
         int questId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // The quest id is kept as decimal text in the fourth detail slot.
         details[index][3] = String.valueOf(questId);
         // Text fields arrive in reverse order: title first, then the three detail lines.
         int field = 4;

         while(--field >= 0) {
            int length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            // A zero length leaves that field null and consumes no further bytes.
            if(length != 0) {
               String text = ByteCodec.readUtf8String(data, offset, length);
               offset += length;
               switch(field) {
               case 0:
                  details[index][2] = text;
                  break;
               case 1:
                  details[index][1] = text;
                  break;
               case 2:
                  details[index][0] = text;
                  break;
               case 3:
                  titles[index] = text;
                  break;
               default:
                  break;
               }
            }
         }

         int state = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // States 4 and 5 append a fixed suffix to the title; other states leave the title as
         // sent.
         switch(state) {
         case 4:
            buffer.append(titles[index]);
            buffer.append("(\u5931\u8d25)");
            titles[index] = buffer.toString();
            // The shared buffer is emptied after each use so the next title starts fresh.
            buffer.setLength(0);
            break;
         case 5:
            buffer.append(titles[index]);
            buffer.append("(\u5b8c\u6210)");
            titles[index] = buffer.toString();
            buffer.setLength(0);
            break;
         default:
            break;
         }
      }

      panel.setData(titles, details);
      this.host.getScreens().push(panel);
   }

   /**
    * Decodes shop entries in the field order that encodeShops writes: level, name, width, height,
    * count, title, description, price. Null data returns null.
    */
   public static ItemEntry[] parseShops(byte[] data) {
      if(data == null) {
         return null;
      } else {
         int offset = 0;
         int entryCount;
         // The count is bounded against the bytes after the 4-byte header, so a negative or
         // impossible count throws AIOOBE before allocation.
         ItemEntry[] entries = new ItemEntry[entryCount = checkedCount(data, 4, ByteCodec.bytesToInt(data, 0))];
         offset += 4;

         for(int index = 0; index < entryCount; ++index) {
            entries[index] = new ItemEntry();
            entries[index].level = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            int length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            entries[index].name = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            entries[index].width = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            entries[index].height = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            entries[index].count = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            entries[index].title = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            entries[index].description = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            entries[index].price = ByteCodec.bytesToInt(data, offset);
            offset += 4;
         }

         return entries;
      }
   }

   /**
    * Per entry: long id and int state, where state 0 sets stunned. The player's own entry only
    * updates its flag. Every other id is armed, given its stunned flag and appended to the
    * selection list, which is reset once before the loop when the count is positive. Null data
    * does nothing.
    */
   public final void applyTaskFlags(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count > 0) {
         // Resetting happens only for a positive count, so an empty packet keeps the current
         // selection.
         this.host.getScreenManager().resetSelection();
         int index = count;

         while(--index >= 0) {
            Long id = new Long(ByteCodec.bytesToLong(data, offset));
            offset += 8;
            int state = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            SpriteLayer layer = this.host.getScreenManager();
            // The player's entry is not added to the selection.
            if(layer.player.objectId.equals(id)) {
               layer.player.stunned = state == 0;
               continue;
            }

            Unit unit;
            // Unknown ids get a hidden type-0 placeholder in the sprite table and a request packet
            // 27011 carrying the id under field 2053, so its details can arrive later.
            if((unit = (Unit)layer.host.getScreenManager().sprites.get(id)) == null) {
               (unit = new Unit(layer.host, 0)).objectId = id;
               unit.visible = false;
               layer.host.getScreenManager().sprites.put(id, unit);
               SocketClient loader = layer.host.getLoader();
               NmgWriter packet;
               (packet = PacketFactory.newPacket(27011)).putLong(2053, id);
               // One request is sent per unknown id, as each is met.
               loader.send(packet);
            }

            // Existing and newly created units are handled the same from here on.
            unit.armed = true;
            unit.stunned = state == 0;
            layer.selected.addElement(unit);
         }
      }
   }

   /**
    * Reads friend entries: long id, a name, an int state where 0 means online, and an int count.
    * Null data or a zero count returns null; a negative count gives an empty vector because the
    * loop never runs.
    */
   public static Vector parseNotices(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      Vector notices = new Vector();

      for(int index = 0; index < count; ++index) {
         Friend info;
         (info = new Friend()).id = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         info.name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         int state = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // Any nonzero state counts as offline.
         info.online = state == 0;
         info.count = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         notices.addElement(info);
      }

      return notices;
   }

   /**
    * Reads an int index and two length-prefixed strings per entry into NamedRef objects. Null data
    * or a zero count returns null; a negative count throws AIOOBE from checkedCount.
    */
   public static NamedRef[] parseStrings(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      NamedRef[] refs = new NamedRef[checkedCount(data, offset, count)];

      for(int index = 0; index < count; ++index) {
         refs[index] = new NamedRef();
         refs[index].index = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int keyLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         refs[index].key = ByteCodec.readUtf8String(data, offset, keyLength);
         offset += keyLength;
         int labelLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         refs[index].label = ByteCodec.readUtf8String(data, offset, labelLength);
         offset += labelLength;
      }

      return refs;
   }

   /**
    * Same layout as parseStrings (index, key string, value string), decoded into NamedEntry
    * objects. Null data or a zero count returns null.
    */
   public static NamedEntry[] parseStringPairs(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      NamedEntry[] entries = new NamedEntry[checkedCount(data, offset, count)];

      for(int index = 0; index < count; ++index) {
         entries[index] = new NamedEntry();
         entries[index].index = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int keyLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         entries[index].key = ByteCodec.readUtf8String(data, offset, keyLength);
         offset += keyLength;
         int valueLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         entries[index].value = ByteCodec.readUtf8String(data, offset, valueLength);
         offset += valueLength;
      }

      return entries;
   }

   /**
    * Reads GuildMember entries: long key, a name, an int state where 0 means online, a count and a
    * rank. Null data or a zero count returns null.
    */
   public static Vector parseRewards(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      Vector rewards = new Vector();

      for(int index = 0; index < count; ++index) {
         GuildMember reward;
         (reward = new GuildMember()).key = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         reward.label = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         int state = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         reward.online = state == 0;
         int rewardCount = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         reward.count = rewardCount;
         reward.rank = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         rewards.addElement(reward);
      }

      return rewards;
   }

   /**
    * Copies nine consecutive ints, at offsets 0 through 32, into GameConfig fields; the data must
    * hold at least 36 bytes. Null data does nothing.
    */
   public static void applyConfig(byte[] data) {
      if(data == null) {
         return;
      }

      // Fields are read at fixed offsets with no count header, so the order of these assignments
      // mirrors the wire layout exactly.
      GameConfig.targetIndex = ByteCodec.bytesToInt(data, 0);
      GameConfig.skillIndex = ByteCodec.bytesToInt(data, 4);
      GameConfig.rowIndex = ByteCodec.bytesToInt(data, 8);
      GameConfig.columnIndex = ByteCodec.bytesToInt(data, 12);
      GameConfig.scrollIndex = ByteCodec.bytesToInt(data, 16);
      GameConfig.itemIndex = ByteCodec.bytesToInt(data, 20);
      GameConfig.selectIndex = ByteCodec.bytesToInt(data, 24);
      GameConfig.cursorIndex = ByteCodec.bytesToInt(data, 28);
      GameConfig.pageIndex = ByteCodec.bytesToInt(data, 32);
   }

   /**
    * Reads name and count pairs into RankingEntry objects. Null data or a zero count returns null.
    */
   public static Vector parseMessages(byte[] data) {
      if(data == null) {
         return null;
      }

      Vector messages = new Vector();
      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      for(int index = 0; index < count; ++index) {
         RankingEntry record = new RankingEntry();
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         record.name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         record.count = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         messages.addElement(record);
      }

      int selected = ByteCodec.bytesToInt(data, offset);
      if(selected >= 0 && selected < messages.size() && messages.elementAt(selected) != null) {
         messages.elementAt(selected);
      }

      return messages;
   }

   /**
    * Like parseMessages but each entry also carries a long id, and the trailing int must be a
    * valid index into the decoded entries; any out-of-range value makes the whole result null.
    */
   public static Vector parseRecords(byte[] data) {
      if(data == null) {
         return null;
      }

      Vector records = new Vector();
      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      for(int index = 0; index < count; ++index) {
         RankingEntry record = new RankingEntry();
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         record.name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         record.count = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         record.id = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         records.addElement(record);
      }

      int selected;
      // For example with three entries, trailing values 0 to 2 keep the list and 3 or -1 discard
      // it.
      if((selected = ByteCodec.bytesToInt(data, offset)) < 0 || selected >= records.size()) {
         return null;
      }

      if(records.elementAt(selected) != null) {
         records.elementAt(selected);
      }

      return records;
   }

   /**
    * Reads Item entries in a monster layout: id, name, level, quality, extra2, a description, then
    * eight ints from attack to agility. Null data or a zero count returns null.
    */
   public static Item[] parseMonsters(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      Item[] monsters = new Item[checkedCount(data, offset, count)];

      for(int index = 0; index < count; ++index) {
         monsters[index] = new Item();
         monsters[index].id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         monsters[index].level = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].quality = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].extra2 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int pathLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].description = ByteCodec.readUtf8String(data, offset, pathLength);
         offset += pathLength;
         monsters[index].attack = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].value = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].extra = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].speed = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].hpBonus = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].mpBonus = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].strength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         monsters[index].agility = ByteCodec.bytesToInt(data, offset);
         offset += 4;
      }

      return monsters;
   }

   /**
    * Shows floating text on units: per entry a long id, a text, an int duration and three colour
    * bytes combined by ByteCodec.encode. Ids missing from the sprite table fall back to the player
    * when they match the player's id; unknown ids are skipped after their bytes are consumed.
    */
   public final void applyStatuses(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;

      for(int index = 0; index < count; ++index) {
         Long id = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         int textLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         String text = ByteCodec.readUtf8String(data, offset, textLength);
         offset += textLength;
         int duration = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         byte red = data[offset];
         ++offset;
         byte green = data[offset];
         ++offset;
         byte blue = data[offset];
         ++offset;
         Unit unit;
         // The sprite table is checked first; the player is used only when no sprite exists and a
         // player is present.
         if((unit = (Unit)this.host.getScreenManager().sprites.get(id)) == null && this.host.getScreenManager().player != null && this.host.getScreenManager().player.objectId.equals(id)) {
            unit = this.host.getScreenManager().player;
         }

         if(unit != null) {
            // The three bytes are passed as signed Java bytes; any unsigned interpretation happens
            // inside encode.
            unit.showLabel(text, ByteCodec.encode(red, green, blue), duration);
         }
      }
   }

   /**
    * Spawns one effect on the player per int in the payload, with an amount of 1 and the value as
    * the last spawnEffect argument. Null data does nothing.
    */
   public final void applyRewardIds(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;

      for(int index = 0; index < count; ++index) {
         int value = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         this.host.getScreenManager().player.spawnEffect(1, 0, 0, value);
      }
   }

   /**
    * Reads GuildListing entries: long id, a name, capacity and member count. Unlike most parsers
    * here, a zero count returns an empty vector rather than null.
    */
   public static Vector parseMails(byte[] data) {
      if(data == null) {
         return null;
      }

      Vector mails = new Vector();
      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;

      for(int index = 0; index < count; ++index) {
         GuildListing mail;
         (mail = new GuildListing()).id = new Long(ByteCodec.bytesToLong(data, offset));
         offset += 8;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         mail.name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         mail.capacity = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         mail.memberCount = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         mails.addElement(mail);
      }

      return mails;
   }

   /**
    * Serializes shop entries in the layout parseShops reads, skipping null elements. A first pass
    * computes the exact size, a second fills it. Null or empty input yields just a zero count; a
    * null string field or an encoding failure is caught and returns null.
    */
   public static byte[] encodeShops(ItemEntry[] entries) {
      if(entries == null || entries.length == 0) {
         // Four zero bytes encode a count of 0 as a full int header.
         return new byte[]{0, 0, 0, 0};
      }

      int offset = 0;
      int size = 4;
      int count = 0;

      try {
         for(int index = 0; index < entries.length; ++index) {
            if(entries[index] != null) {
               ++count;
               // Each entry has eight fixed ints, 32 bytes: level, three string lengths, width,
               // height, count and price. Adding the UTF-8 lengths, a 6-byte name, 3-byte title
               // and 10-byte description make 51 bytes.
               size += 32;
               size = size + entries[index].name.getBytes("UTF-8").length + entries[index].title.getBytes("UTF-8").length
                     + entries[index].description.getBytes("UTF-8").length;
            }
         }

         byte[] result = new byte[size];
         // The non-null count is written, not entries.length, so null elements leave no trace in
         // the output.
         System.arraycopy(ByteCodec.intToBytes(count), 0, result, 0, 4);
         offset += 4;

         for(int index = 0; index < entries.length; ++index) {
            if(entries[index] != null) {
               System.arraycopy(ByteCodec.intToBytes(entries[index].level), 0, result, offset, 4);
               offset += 4;
               byte[] nameBytes = entries[index].name.getBytes("UTF-8");
               int nameLength = nameBytes.length;
               System.arraycopy(ByteCodec.intToBytes(nameLength), 0, result, offset, 4);
               offset += 4;
               System.arraycopy(nameBytes, 0, result, offset, nameLength);
               offset += nameLength;
               System.arraycopy(ByteCodec.intToBytes(entries[index].width), 0, result, offset, 4);
               offset += 4;
               System.arraycopy(ByteCodec.intToBytes(entries[index].height), 0, result, offset, 4);
               offset += 4;
               System.arraycopy(ByteCodec.intToBytes(entries[index].count), 0, result, offset, 4);
               offset += 4;
               byte[] titleBytes = entries[index].title.getBytes("UTF-8");
               int titleLength = titleBytes.length;
               System.arraycopy(ByteCodec.intToBytes(titleLength), 0, result, offset, 4);
               offset += 4;
               System.arraycopy(titleBytes, 0, result, offset, titleLength);
               offset += titleLength;
               byte[] descriptionBytes = entries[index].description.getBytes("UTF-8");
               int descriptionLength = descriptionBytes.length;
               System.arraycopy(ByteCodec.intToBytes(descriptionLength), 0, result, offset, 4);
               offset += 4;
               System.arraycopy(descriptionBytes, 0, result, offset, descriptionLength);
               offset += descriptionLength;
               System.arraycopy(ByteCodec.intToBytes(entries[index].price), 0, result, offset, 4);
               offset += 4;
            }
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Reads count MailItem entries from a headerless payload, the count coming from the caller:
    * four length-prefixed strings (id, title, content, sender name), a long sender id and an int
    * status. Null data or a zero count returns null.
    */
   public static Vector parseChats(byte[] data, int count) {
      if(data != null && count != 0) {
         Vector chats = new Vector();
         int offset = 0;

         for(int index = 0; index < count; ++index) {
            MailItem item = new MailItem();
            int length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            item.mailId = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            item.title = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            item.content = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            length = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            item.senderName = ByteCodec.readUtf8String(data, offset, length);
            offset += length;
            item.senderId = new Long(ByteCodec.bytesToLong(data, offset));
            offset += 8;
            item.status = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            chats.addElement(item);
         }

         return chats;
      } else {
         return null;
      }
   }

   /**
    * Writes an int count then key and value int pairs; the size is 4 plus 8 per pair, so 3 pairs
    * make 28 bytes. values must be at least as long as keys. Null or empty keys return just a zero
    * count.
    */
   public static byte[] encodePairs(int[] keys, int[] values) {
      if(keys != null && keys.length != 0) {
         int offset = 0;
         int size = 0;
         size += 4;

         for(int index = 0; index < keys.length; ++index) {
            size += 8;
         }

         // Every field has a fixed width, so the buffer is filled exactly with no leftover bytes.
         byte[] result = new byte[size];
         System.arraycopy(ByteCodec.intToBytes(keys.length), 0, result, 0, 4);
         offset += 4;

         for(int index = 0; index < keys.length; ++index) {
            System.arraycopy(ByteCodec.intToBytes(keys[index]), 0, result, offset, 4);
            offset += 4;
            System.arraycopy(ByteCodec.intToBytes(values[index]), 0, result, offset, 4);
            offset += 4;
         }

         return result;
      } else {
         return ByteCodec.intToBytes(0);
      }
   }

   /**
    * Decodes count skill definitions from a headerless payload, the count coming from the caller.
    * Each entry is 100 fixed bytes plus the name and one discarded string; several ints are
    * skipped by advancing the offset. Null data returns null.
    */
   public static LearnedSkill[] parseLevels(byte[] data, int count) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      // The caller's count is bounded by the payload length; a negative or impossible count throws
      // AIOOBE.
      LearnedSkill[] levels = new LearnedSkill[checkedCount(data, 0, count)];

      for(int index = 0; index < levels.length; ++index) {
         levels[index] = new LearnedSkill();
         levels[index].id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         levels[index].iconId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         offset += 4;
         offset += 4;
         levels[index].cooldownSeconds = ByteCodec.bytesToInt(data, offset);
         // The running cooldown starts at zero; only the configured seconds come from the data.
         levels[index].cooldown = 0;
         offset += 4;
         offset += 4;
         offset += 4;
         levels[index].targetType = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].range = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].costType = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].hpCost = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].mpCost = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].actionCode = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].damageType = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         offset += 4;
         levels[index].attackSource = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // A length-prefixed string is read and discarded just to step past it.
         int skippedLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         ByteCodec.readUtf8String(data, offset, skippedLength);
         offset += skippedLength;
         levels[index].damagePercent = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].areaFlag = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].areaMode = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].areaRadius = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].debuffFlag = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].buffFlag = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         levels[index].effectSeconds = ByteCodec.bytesToInt(data, offset);
         offset += 4;
      }

      return levels;
   }

   /**
    * Reads Item entries: id, name, level, description, sell price, stack max and one trailing int
    * whose field depends on kind (1 into extra, 2 or 3 into value, any other kind discards it).
    * Null data or a zero count returns null.
    */
   public static Vector parseNodes(byte[] data, int kind) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      Vector nodes = new Vector();

      for(int index = 0; index < count; ++index) {
         Item item;
         (item = new Item()).id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         item.name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         item.level = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int descriptionLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         item.description = ByteCodec.readUtf8String(data, offset, descriptionLength);
         offset += descriptionLength;
         item.sellPrice = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         item.stackMax = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // The trailing int is present for every kind, only its destination changes.
         if(kind == 1) {
            item.extra = ByteCodec.bytesToInt(data, offset);
         } else if(kind == 2) {
            item.value = ByteCodec.bytesToInt(data, offset);
         } else if(kind == 3) {
            item.value = ByteCodec.bytesToInt(data, offset);
         }

         // The offset advances by 4 in every case so entries stay aligned even when the value is
         // discarded.
         offset += 4;
         nodes.addElement(item);
      }

      return nodes;
   }

   /**
    * Reads count PlayerInfo entries (name, long id, level) from a headerless payload, the count
    * coming from the caller. Null data or a zero count returns null.
    */
   public static PlayerInfo[] parseAwards(byte[] data, int count) {
      if(data != null && count != 0) {
         int offset = 0;
         PlayerInfo[] players = new PlayerInfo[checkedCount(data, 0, count)];

         for(int index = 0; index < count; ++index) {
            players[index] = new PlayerInfo();
            int nameLength = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            players[index].name = ByteCodec.readUtf8String(data, offset, nameLength);
            offset += nameLength;
            players[index].id = new Long(ByteCodec.bytesToLong(data, offset));
            offset += 8;
            players[index].level = ByteCodec.bytesToInt(data, offset);
            offset += 4;
         }

         return players;
      } else {
         return null;
      }
   }

   /**
    * Full item layout: id, name, sixteen ints from category to slot, a description, then twelve
    * ints from stackMax to extra2. Unlike parseSimpleItems, a zero count returns an empty array;
    * null data returns null.
    */
   public static Item[] parseItems(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      // A negative count or one larger than the bytes left throws AIOOBE.
      Item[] items = new Item[checkedCount(data, offset, count)];

      for(int index = 0; index < items.length; ++index) {
         items[index] = new Item();
         items[index].id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].name = ByteCodec.readUtf8String(data, offset, nameLength);
         offset += nameLength;
         items[index].category = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].quality = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].level = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].price = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].sellPrice = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].weight = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].attack = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].value = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].extra = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].speed = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].hpBonus = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].mpBonus = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].strength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].agility = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].bag = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].slot = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int descriptionLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].description = ByteCodec.readUtf8String(data, offset, descriptionLength);
         offset += descriptionLength;
         items[index].stackMax = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].useType = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].target = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].effectId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].effectValue = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].durability = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].maxDurability = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].socketCount = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].bindType = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].rarity = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].setId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         items[index].extra2 = ByteCodec.bytesToInt(data, offset);
         offset += 4;
      }

      return items;
   }

   /**
    * Reads an id and an optional name per item. Null data or a zero count returns null.
    */
   public static Item[] parseSimpleItems(byte[] data) {
      if(data == null) {
         return null;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count == 0) {
         return null;
      }

      Item[] items = new Item[checkedCount(data, offset, count)];

      for(int index = 0; index < count; ++index) {
         items[index] = new Item();
         items[index].id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         int nameLength = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         // A zero name length leaves name and extra2 unset and reads nothing more for that item.
         if(nameLength != 0) {
            items[index].name = ByteCodec.readUtf8String(data, offset, nameLength);
            offset += nameLength;
            items[index].extra2 = ByteCodec.bytesToInt(data, offset);
            offset += 4;
         }
      }

      return items;
   }

   /**
    * Per effect: int id, a count byte with that many (unsigned byte, short) pairs, then a count
    * byte with that many seven-field groups; both flat arrays go into the overlay under the effect
    * id. Null data or a non-positive count does nothing.
    */
   public final void applyEffects(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      if(count > 0) {
         for(int index = 0; index < count; ++index) {
            int effectId = ByteCodec.bytesToInt(data, offset);
            offset += 4;
            // Pairs of (unsigned byte, short).
            int[] frames = new int[(data[offset++] & 255) << 1];

            // A count byte of 3 gives a six-slot array and consumes 9 bytes.
            for(int frame = 0; frame < frames.length; frame += 2) {
               frames[frame] = data[offset++] & 255;
               frames[frame + 1] = ByteCodec.bytesToShort(data, offset);
               offset += 2;
            }

            // Groups of seven: int, two shorts, four unsigned bytes.
            int[] parts = new int[(data[offset++] & 255) * 7];

            // Each group is 12 bytes on the wire, so a count byte of 2 gives 14 slots and consumes
            // 24 bytes.
            for(int part = 0; part < parts.length; part += 7) {
               parts[part] = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               parts[part + 1] = ByteCodec.bytesToShort(data, offset);
               offset += 2;
               parts[part + 2] = ByteCodec.bytesToShort(data, offset);
               offset += 2;
               parts[part + 3] = data[offset++] & 255;
               parts[part + 4] = data[offset++] & 255;
               parts[part + 5] = data[offset++] & 255;
               parts[part + 6] = data[offset++] & 255;
            }

            // Later effects with the same id replace earlier ones in the overlay.
            this.host.getOverlay().putMapArray(effectId, frames);
            this.host.getOverlay().putListArray(effectId, parts);
         }
      }
   }

   /**
    * Per entry: int id, two ints and two unsigned bytes packed into a four-slot array stored as
    * overlay extra data under the id; each entry takes 14 bytes. Null data does nothing.
    */
   public final void applyPositions(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;

      for(int index = 0; index < count; ++index) {
         int[] position = new int[4];
         int id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         position[0] = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         position[1] = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         position[2] = data[offset++] & 255;
         position[3] = data[offset++] & 255;
         this.host.getOverlay().putExtraArray(id, position);
      }
   }

   /**
    * Handles unit position updates for the given type. Per entry: long id, a skipped long, a
    * packed tile short, two short pixel positions, and for type 0 an int rank and faction. Unknown
    * ids get hidden placeholder units and are queued in the pending vector of their type; if any
    * id was newly queued, flushRecords requests details for the whole list.
    */
   public final void parseNpcs(byte[] data, int type, int channel, MapContext context) {
      if(data == null) {
         return;
      }

      int offset = 0;
      // Only two bytes are read as the count, but the header occupies four, so entries start at
      // offset 4.
      int count = ByteCodec.bytesToShort(data, 0);
      offset += 4;
      if(count > 0) {
         boolean added = false;

         for(int index = 0; index < count; ++index) {
            Long id = new Long(ByteCodec.bytesToLong(data, offset));
            offset += 8;
            // A second long after the id is skipped.
            offset += 8;
            int tile = ByteCodec.bytesToShort(data, offset);
            offset += 2;
            // The tile short packs tileX in the low byte and tileY in the high byte: 0x0305 gives
            // tileX 5 and tileY 3.
            int tileX = tile & 255;
            int tileY = tile >> 8 & 255;
            int posX = ByteCodec.bytesToShort(data, offset);
            offset += 2;
            int posY = ByteCodec.bytesToShort(data, offset);
            offset += 2;
            // The player's own entry never becomes a sprite.
            if(!id.equals(this.host.getScreenManager().player.objectId)) {
               Unit unit;
               // A new placeholder is captioned with its id as text until updateTasks supplies the
               // real name.
               if((unit = (Unit)this.host.getScreenManager().sprites.get(id)) == null) {
                  Unit created;
                  (created = new Unit(this.host, type)).context = context;
                  created.objectId = id;
                  created.caption = String.valueOf(id);
                  created.tileX = tileX;
                  created.tileY = tileY;
                  created.posX = posX;
                  created.posY = posY;
                  created.visible = false;
                  this.host.getScreenManager().sprites.put(id, created);
                  switch(type) {
                  case 0:
                     int rank = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     int faction = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     created.rank = rank;
                     created.faction = faction;
                     if(!this.zeroTypeIds.contains(id)) {
                        this.zeroTypeIds.addElement(id);
                        added = true;
                     }
                     break;
                  case 1:
                     if(!this.oneTypeIds.contains(id)) {
                        this.oneTypeIds.addElement(id);
                        added = true;
                     }
                     break;
                  default:
                     break;
                  }
               } else {
                  int rank = 0;
                  int faction = 0;
                  if(type == 0) {
                     rank = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                     faction = ByteCodec.bytesToInt(data, offset);
                     offset += 4;
                  }

                  // Visible units get a GameState 0 move built from their current tile and the new
                  // pixel position; their tile fields are not changed here. Hidden units are
                  // simply moved in place.
                  if(unit.visible) {
                     GameState move;
                     (move = new GameState(0)).setDestination(unit.tileX, unit.tileY, posX, posY);
                     unit.enqueueAction(move);
                  } else {
                     unit.tileX = tileX;
                     unit.tileY = tileY;
                     unit.posX = posX;
                     unit.posY = posY;
                     if(type == 0) {
                        unit.rank = rank;
                        unit.faction = faction;
                     }
                  }
               }
            } else if(type == 0) {
               // The player's own entry still carries rank and faction.
               offset += 8;
            }
         }

         // Requests go out at most once per packet and include every id still queued, not only the
         // new ones.
         if(added) {
            this.flushRecords(type, channel);
         }
      }
   }

   /**
    * Sends the whole pending id list for a type in one request: type 1 as packet 23202 with the
    * ids under field 10016, type 0 as 23203 under field 10015, both with the channel under field
    * 3001. Empty lists and other types send nothing. The lists are copied, not cleared; ids leave
    * them only in updateTasks.
    */
   public final void flushRecords(int type, int channel) {
      Long[] ids = null;
      switch(type) {
      case 0:
         if(this.zeroTypeIds.size() > 0) {
            ids = new Long[this.zeroTypeIds.size()];
            this.zeroTypeIds.copyInto(ids);
         }
         break;
      case 1:
         if(this.oneTypeIds.size() > 0) {
            ids = new Long[this.oneTypeIds.size()];
            this.oneTypeIds.copyInto(ids);
         }
         break;
      default:
         break;
      }

      // A packet is built only for types 0 and 1, which are also the only types that can fill ids.
      if(ids != null && ids.length > 0) {
         SocketClient loader = this.host.getLoader();
         NmgWriter packet = null;
         if(type == 1) {
            (packet = PacketFactory.newPacket(23202)).putInt(3001, channel);
            packet.putLongArray(10016, ids);
         } else if(type == 0) {
            (packet = PacketFactory.newPacket(23203)).putInt(3001, channel);
            packet.putLongArray(10015, ids);
         }

         loader.send(packet);
      }
   }

   /**
    * Decodes id, length and image-byte entries straight into the given map view; nothing is stored
    * or placed in the global image cache. Stops at the first entry that does not fit.
    */
   public static void loadImages(byte[] data, TileMapView map) {
      if(data != null && data.length >= 4) {
         int offset = 0;
         int count = ByteCodec.bytesToInt(data, 0);
         offset += 4;
         if(count > 0) {
            int index = count;

            while(--index >= 0) {
               if(!fitsIn(data, offset, 8)) {
                  break;
               }

               int id = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int length = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               if(!fitsIn(data, offset, length)) {
                  break;
               }

               byte[] imageData = new byte[length];
               System.arraycopy(data, offset, imageData, 0, length);
               Image image;
               // Only a non-null image is put, so a map lookup for an id never returns a null
               // entry from here.
               if((image = Image.createImage(imageData, 0, length)) != null) {
                  map.putImage(new Integer(id), image);
               }

               offset += length;
            }

            System.gc();
            Thread.yield();
         }
      }
   }

   /**
    * Type 4 counterpart of the animation branch: parses each record as a tile set, caches it in
    * the menus' object cache under its id, writes parsed records to store 4, and saves the overlay
    * only if at least one parsed.
    */
   private void loadSpriteSheets(byte[] data) {
      if(data != null && data.length >= 4) {
         boolean changed = false;
         int offset = 0;
         int count = ByteCodec.bytesToInt(data, 0);
         offset += 4;
         if(count > 0) {
            Vector ids = new Vector();
            Vector records = new Vector();
            int index = count;

            while(--index >= 0) {
               if(!fitsIn(data, offset, 8)) {
                  break;
               }

               int id = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               int length = ByteCodec.bytesToInt(data, offset);
               offset += 4;
               if(!fitsIn(data, offset, length)) {
                  break;
               }

               byte[] record = new byte[length];
               System.arraycopy(data, offset, record, 0, length);
               SpriteFrame tileSet;
               // parseTileSet returns null only for null input, which cannot happen here; a
               // malformed record's exception leaves this method.
               if((tileSet = parseTileSet(record)) != null) {
                  this.host.getMenus().getObjectCache().put(new Integer(id), tileSet);
                  ids.addElement(new Integer(id));
                  records.addElement(record);
                  changed = true;
                  this.host.getOverlay().putEntry(4, id, 2);
               }

               offset += length;
            }

            this.saveRecords(ids, records, 4);
            if(changed) {
               this.host.getOverlay().save();
            }

            System.gc();
            Thread.yield();
         }
      }
   }

   /**
    * Decodes icon slot entries (index, state, id, count, icon id; 20 bytes each) and applies them
    * to the player's skills array. Indexes outside the array are ignored, state 0 clears the slot,
    * and any other state installs the entry and loads its icon. Null data does nothing.
    */
   public final void applyTaskStates(byte[] data) {
      if(data == null) {
         return;
      }

      int offset = 0;
      int count = ByteCodec.bytesToInt(data, 0);
      offset += 4;
      IconSlot[] slots = new IconSlot[checkedCount(data, offset, count)];
      int index = count;

      // Entries fill the array from the end and the apply loop below also runs from the end, so
      // the two reversals cancel: entries apply in payload order, and with duplicate indexes the
      // later one wins.
      while(--index >= 0) {
         slots[index] = new IconSlot();
         slots[index].index = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         slots[index].state = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         slots[index].id = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         slots[index].count = ByteCodec.bytesToInt(data, offset);
         offset += 4;
         slots[index].iconId = ByteCodec.bytesToInt(data, offset);
         offset += 4;
      }

      Unit player = this.host.getScreenManager().player;
      int slot = slots.length;

      // For the 36 slots set by parseCharacters, valid indexes are 0 to 35; 36 or -1 is skipped.
      while(--slot >= 0) {
         if(slots[slot].index < 0 || slots[slot].index >= player.skills.length) {
            continue;
         }

         // A cleared slot is set to null, not to an empty IconSlot.
         if(slots[slot].state == 0) {
            player.skills[slots[slot].index] = null;
            continue;
         }

         player.skills[slots[slot].index] = slots[slot];
         player.skills[slots[slot].index].loadIcon();
      }
   }

   // Whether length bytes starting at offset lie within data.
   private static boolean fitsIn(byte[] data, int offset, int length) {
      // Comparing length with data.length - offset avoids the overflow that offset + length could
      // hit; with offset 10 and length near Integer.MAX_VALUE the sum would wrap negative.
      return length >= 0 && offset >= 0 && offset <= data.length && length <= data.length - offset;
   }

   // A count of entries, each taking at least one byte, must fit in the bytes left after offset.
   private static int checkedCount(byte[] data, int offset, int count) {
      // With 100 bytes and offset 4, counts up to 96 pass. The AIOOBE is caught in parseMap and
      // applyTasks but reaches the caller from most other decoders.
      if(count < 0 || offset < 0 || count > data.length - offset) {
         throw new ArrayIndexOutOfBoundsException(count);
      }

      return count;
   }

   // A count of entries of unitSize bytes each must fit in what the stream has left.
   private static int checkedLength(DataInputStream stream, int length, int unitSize) throws IOException {
      // Dividing available bytes, rather than multiplying length, avoids overflow; with 40 bytes
      // left and a unit of 16, at most 2 entries pass.
      if(length < 0 || length > stream.available() / unitSize) {
         throw new EOFException();
      }

      return length;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast to T is unchecked and erased at run time, so the original throwable leaves
      // unchanged whether checked or not; callers write throw rethrowUnchecked(...) so their
      // method needs no return after it.
      throw (T) thrown;
   }

}
