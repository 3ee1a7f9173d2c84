package app;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Images kept in memory by key: a sheet under its id, and regions cut from it under (id, sub). */
public final class ImageCache {
  private static final Hashtable images = new Hashtable();
  private static final Hashtable regions = new Hashtable();

  private ImageCache() {
  }

  public static Image get(Integer key) {
    return (Image) images.get(key);
  }

  public static void put(Integer key, Image image) {
    images.put(key, image);
  }

  public static Image get(Integer key, int sub) {
    Hashtable of = (Hashtable) regions.get(key);
    return of == null ? null : (Image) of.get(new Integer(sub));
  }

  public static void put(Integer key, int sub, Image image) {
    Hashtable of = (Hashtable) regions.get(key);
    if (of == null) {
      of = new Hashtable();
      regions.put(key, of);
    }
    of.put(new Integer(sub), image);
  }

  /** Drops the sheet and every region cut from it. */
  public static void release(int key) {
    Integer k = new Integer(key);
    images.remove(k);
    regions.remove(k);
  }
}
