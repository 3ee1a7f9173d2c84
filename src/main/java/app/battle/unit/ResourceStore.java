/*
 * Keeps id-to-source tables that say where each map, build, mod and bin resource lives, plus
 * in-memory int-array caches. Source 1 means a bundled file and source 2 a record-store entry. The
 * constructor fills the tables from the bundled config file, then overlays the saved copy from the
 * record store, so saved sources win over config defaults. loadResource turns an id, table and
 * source into bytes, and convertResources uses it once to pre-parse the ids listed in the init
 * sections into the host's caches. save persists the four main tables in the order load reads
 * them.
 */
package app.battle.unit;

import app.Ticker;
import app.packet.decode.PacketHandler;
import app.recordstore.RecordStoreHelper;
import core.ui.Host;
import game.GameConfig;
import game.ui.MessageDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceStore extends Ticker {
   /**
    * Table codes used by putEntry, getValue and loadResource: 1 map, 2 buildIds, 3 modIds, 4
    * binIds, 5 initModIds, 6 initBinIds.
    */
   private Hashtable map;
   private Hashtable buildIds;
   private Hashtable modIds;
   private Hashtable binIds;
   /**
    * Filled only from the config file and never saved; convertResources consumes them and sets
    * them to null.
    */
   private Hashtable initModIds;
   private Hashtable initBinIds;
   /**
    * Per-id int arrays kept only in memory; clearArrays drops the map and list arrays, and
    * clearExtra drops the extra arrays.
    */
   private Hashtable mapArrays;
   private Hashtable listArrays;
   private Hashtable extraArrays;
   private RecordStoreHelper resources;
   /**
    * Only stored and returned by isDirty and setDirty; no other method here touches it.
    */
   private boolean dirty;

   public ResourceStore(Host host) {
      super(host);

      try {
         this.map = new Hashtable(25);
         this.buildIds = new Hashtable(50);
         this.binIds = new Hashtable(50);
         this.modIds = new Hashtable(50);
         this.initModIds = new Hashtable();
         this.initBinIds = new Hashtable();
         this.mapArrays = new Hashtable();
         this.listArrays = new Hashtable();
         this.extraArrays = new Hashtable();
         // Reads the whole config in one call sized by available(), then parses it before load so
         // that saved entries overwrite config entries for the same id.
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/config.txt"));
         byte[] data;
         try {
            data = new byte[in.available()];
            in.read(data);
         } finally {
            in.close();
         }
         this.parseConfig(new String(data));
         this.load();
      } catch (IOException e) {
         // An IOException from the config or the record store shows an error dialog and leaves the
         // tables partly filled; resources stays null if load was not reached.
         new MessageDialog(host, "\u6e38\u620f\u7a0b\u5e8f\u5f02\u5e38\uff0c\u8bf7\u91cd\u542f\u6e38\u620f\uff0c\u4ecd\u7136\u5f02\u5e38\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5ba2\u6237\u7aef\u3002", 3);
      }
   }

   /**
    * Layout is screenType as an int, then map, buildIds, modIds and binIds, each as a count
    * followed by key/value int pairs; load must read in the same order. The old record is deleted
    * before the new one is written under GameConfig.resourceKey.
    */
   public final void save() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         out.writeInt(GameConfig.screenType);
         writeTable(this.map, out);
         writeTable(this.buildIds, out);
         writeTable(this.modIds, out);
         writeTable(this.binIds, out);
         byte[] data = bytes.toByteArray();
         if(data != null) {
            this.resources.delete(GameConfig.resourceKey);
            this.resources.saveBytes(GameConfig.resourceKey, data);
         }
      } catch (IOException e) {
         new MessageDialog(this.host, "\u6e38\u620f\u7a0b\u5e8f\u5f02\u5e38\uff0c\u8bf7\u91cd\u542f\u6e38\u620f\uff0c\u4ecd\u7136\u5f02\u5e38\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u5ba2\u6237\u7aef\u3002", 3);
      } finally {
         try {
            out.close();
            bytes.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Pairs are written in Hashtable enumeration order, which is unspecified; load does not depend
    * on that order. An empty table writes just a zero count.
    */
   private static void writeTable(Hashtable table, DataOutputStream out) throws IOException {
      int size = table.size();
      out.writeInt(size);
      if(size > 0) {
         Enumeration keys = table.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Integer value = (Integer)table.get(key);
            out.writeInt(key.intValue());
            out.writeInt(value.intValue());
         }

      }
   }

   /**
    * Also stores the record-store helper that save later uses. With no saved record, the config
    * values stay as they are.
    */
   private void load() throws IOException {
      this.resources = this.host.getStorage();
      byte[] data = this.resources.loadBytes(GameConfig.resourceKey);
      if(data != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         // screenType is saved as an int and narrowed back to short here.
         GameConfig.screenType = (short)in.readInt();
         int count;
         if((count = in.readInt()) > 0) {
            for(int i = 0; i < count; ++i) {
               // Java evaluates the key read before the value read, matching the key-then-value
               // order written by writeTable.
               this.putEntryObj(1, new Integer(in.readInt()), new Integer(in.readInt()));
            }
         }

         if((count = in.readInt()) > 0) {
            for(int i = 0; i < count; ++i) {
               this.putEntryObj(2, new Integer(in.readInt()), new Integer(in.readInt()));
            }
         }

         if((count = in.readInt()) > 0) {
            for(int i = 0; i < count; ++i) {
               this.putEntryObj(3, new Integer(in.readInt()), new Integer(in.readInt()));
            }
         }

         if((count = in.readInt()) > 0) {
            for(int i = 0; i < count; ++i) {
               this.putEntryObj(4, new Integer(in.readInt()), new Integer(in.readInt()));
            }
         }
      }

   }

   /**
    * Characters build up in a buffer. A ']' ends a header that picks the section, and a line break
    * ends an id line that is stored with source 1 in the current section. Example:
    * "[MOD]\r\n12\r\n" selects section 3 at ']', skips the empty lines left by the breaks, and
    * maps 12 to 1 in modIds.
    */
   private void parseConfig(String text) {
      StringBuffer buffer = new StringBuffer();
      int section = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         buffer.append(ch);
         if(ch == ']') {
            String line = buffer.toString().trim();
            buffer.setLength(0);
            if(line.startsWith("[MAP]")) {
               section = 1;
            } else if(line.startsWith("[BUILD]")) {
               section = 2;
            } else if(line.startsWith("[BIN]")) {
               section = 4;
            } else if(line.startsWith("[MOD]")) {
               section = 3;
            } else if(line.startsWith("[INITMOD]")) {
               section = 5;
            } else if(line.startsWith("[INITBIN]")) {
               section = 6;
            } else if(line.startsWith("[END]")) {
               return;
            }
         } else if(ch == '\n' || ch == '\r') {
            String line = buffer.toString().trim();
            buffer.setLength(0);
            if(line.length() > 0) {
               // A non-numeric line throws NumberFormatException, which is not an IOException and
               // so escapes the constructor.
               this.putEntry(section, Integer.parseInt(line), 1);
            }
         }
      }

   }

   /**
    * A duplicate id replaces the earlier source; table codes outside 1 to 6 are ignored.
    */
   public final void putEntry(int table, int id, int source) {
      Integer key = new Integer(id);
      Integer value = new Integer(source);
      switch(table) {
      case 1:
         this.map.put(key, value);
         break;
      case 2:
         this.buildIds.put(key, value);
         break;
      case 3:
         this.modIds.put(key, value);
         break;
      case 4:
         this.binIds.put(key, value);
         break;
      case 5:
         this.initModIds.put(key, value);
         break;
      case 6:
         this.initBinIds.put(key, value);
      }

   }

   /**
    * Same as putEntry but for tables 1 to 4 only, taking the boxed values read by load.
    */
   private void putEntryObj(int table, Integer key, Integer value) {
      switch(table) {
      case 1:
         this.map.put(key, value);
         break;
      case 2:
         this.buildIds.put(key, value);
         break;
      case 3:
         this.modIds.put(key, value);
         break;
      case 4:
         this.binIds.put(key, value);
      }

   }

   /**
    * Returns the stored source for the id, or -1 when the id is absent or the table code is not 1
    * to 4.
    */
   public final int getValue(Integer key, int table) {
      boolean contains;
      switch(table) {
      case 1:
         contains = this.map.containsKey(key);
         break;
      case 2:
         contains = this.buildIds.containsKey(key);
         break;
      case 3:
         contains = this.modIds.containsKey(key);
         break;
      case 4:
         contains = this.binIds.containsKey(key);
         break;
      default:
         contains = false;
      }

      if(contains) {
         switch(table) {
         case 1:
            return ((Integer)this.map.get(key)).intValue();
         case 2:
            return ((Integer)this.buildIds.get(key)).intValue();
         case 3:
            return ((Integer)this.modIds.get(key)).intValue();
         case 4:
            return ((Integer)this.binIds.get(key)).intValue();
         }
      }

      return -1;
   }

   // source 1 reads a bundled resource file, source 2 reads from the record store
   public final byte[] loadResource(Integer key, int table, int source) {
      try {
         // Table 1 has no file path, so source 1 with table 1 returns null. Source 2 is fetched by
         // id and table from the host's storage, and any other source returns null.
         switch(source) {
         case 1:
            int id = key.intValue();
            StringBuffer path = new StringBuffer();
            switch(table) {
            case 2:
               path.append("/build/");
               path.append(id);
               path.append(".png");
               break;
            case 3:
               path.append("/mod/");
               path.append(id);
               path.append(".mod");
               break;
            case 4:
               path.append("/bin/");
               path.append(id);
               path.append(".bin");
               break;
            default:
               return null;
            }

            String name = path.toString();
            byte[] data = null;
            if(name != null && name.length() > 0) {
               // Returns null when the bundled file is missing; e.g. id 7 in table 3 looks up
               // "/mod/7.mod".
               InputStream in = this.getClass().getResourceAsStream(path.toString());
               if(in == null) {
                  return null;
               }

               // The buffer is sized from available() and filled with a single read call.
               data = new byte[in.available()];
               in.read(data);
               in.close();
            }

            return data;
         case 2:
            return this.host.getStorage().getKeyedRecord(key.intValue(), table);
         default:
            return null;
         }
      } catch (Throwable thrown) {
         // Any exception, checked or not, reaches the caller unchanged.
         throw rethrow(thrown);
      }
   }

   /**
    * Looks up each init id's source in modIds or binIds, loads its bytes, and parses them into an
    * animation or tile set. Non-null results go into the host's caches under the same id. The init
    * tables are set to null at the end, so a second call fails.
    */
   public final void convertResources() {
      Enumeration modKeys = this.initModIds.keys();

      while(modKeys.hasMoreElements()) {
         Integer id = (Integer)modKeys.nextElement();
         int source;
         // getValue returns -1 for an id missing from modIds, which matches no case, so that id is
         // skipped.
         switch(source = this.getValue(id, 3)) {
         case 1:
         case 2:
            byte[] data = this.loadResource(id, 3, source);
            this.host.getMediaManager();
            FrameTable table;
            if((table = PacketHandler.parseAnimation(data)) != null) {
               this.host.getMenus().getResourceCache().put(id, table);
            }
         }
      }

      Enumeration binKeys = this.initBinIds.keys();

      while(binKeys.hasMoreElements()) {
         Integer id = (Integer)binKeys.nextElement();
         int source;
         switch(source = this.getValue(id, 4)) {
         case 1:
         case 2:
            byte[] data = this.loadResource(id, 4, source);
            this.host.getMediaManager();
            SpriteFrame frame;
            if((frame = PacketHandler.parseTileSet(data)) != null) {
               this.host.getMenus().getObjectCache().put(id, frame);
            }
         }
      }

      this.initModIds.clear();
      this.initBinIds.clear();
      this.initModIds = null;
      this.initBinIds = null;
      // Requests a collection after the init tables and parsed byte arrays are dropped.
      System.gc();
      Thread.yield();
   }

   public final void putMapArray(int id, int[] values) {
      this.mapArrays.put(new Integer(id), values);
   }

   public final int[] getMapArray(int id) {
      return (int[])this.mapArrays.get(new Integer(id));
   }

   public final void putListArray(int id, int[] values) {
      this.listArrays.put(new Integer(id), values);
   }

   public final int[] getListArray(int id) {
      return (int[])this.listArrays.get(new Integer(id));
   }

   public final void putExtraArray(int id, int[] values) {
      this.extraArrays.put(new Integer(id), values);
   }

   public final void clearExtra() {
      this.extraArrays = new Hashtable();
   }

   public final void clearArrays() {
      this.mapArrays = new Hashtable();
      this.listArrays = new Hashtable();
   }

   public final int[] getExtraArray(int id) {
      return (int[])this.extraArrays.get(new Integer(id));
   }

   public final boolean isDirty() {
      return this.dirty;
   }

   public final void setDirty(boolean dirty) {
      this.dirty = dirty;
   }

   // Rethrows any throwable unchanged without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so no check happens and the original throwable is
      // thrown as is; callers write "throw rethrow(...)" only to satisfy the compiler.
      throw (T)thrown;
   }
}
