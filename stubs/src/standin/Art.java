package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in for the game's server (standin.GameServer), which is not that server.
 * The plainest files the client can draw, built in code: flat-colour PNGs, one-part sprite sheets
 * (tile sets, client kind 4), still animations (kind 3), and maps of one walkable tile.
 */
final class Art {
  /** Size of every unit sheet (body, weapon, shield): drawn centred on the unit's feet. */
  static final int UNIT_W = 24, UNIT_H = 48;
  /** Map tiles: square, of image id 1. */
  static final int TILE = 24, TILE_IMAGE = 1;
  /** Columns and rows of every map. */
  static final int MAP_COLS = 20, MAP_ROWS = 20;

  private Art() {
  }

  /** A w x h PNG of one colour (0xRRGGBB). */
  static byte[] png(int w, int h, int rgb) {
    try {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      DeflaterOutputStream z = new DeflaterOutputStream(raw);
      for (int y = 0; y < h; y++) {
        z.write(0);
        for (int x = 0; x < w; x++) {
          z.write(rgb >> 16);
          z.write(rgb >> 8);
          z.write(rgb);
        }
      }
      z.close();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(png);
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      DataOutputStream hd = new DataOutputStream(ihdr);
      hd.writeInt(w);
      hd.writeInt(h);
      hd.write(new byte[] {8, 2, 0, 0, 0});
      chunk(out, "IHDR", ihdr.toByteArray());
      chunk(out, "IDAT", raw.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return png.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
    byte[] t = type.getBytes("US-ASCII");
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    out.writeInt(data.length);
    out.write(t);
    out.write(data);
    out.writeInt((int) crc.getValue());
  }

  /** A sprite sheet (PacketHandler.parseTileSet, big-endian): one region, one frame of one part. */
  static byte[] tileSet(int id) {
    byte[] image = png(UNIT_W, UNIT_H, 0x808080);
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeInt(id);
      out.writeUTF("");
      out.writeInt(0);
      out.writeBoolean(false);
      out.writeInt(1);
      writeInts(out, 0, 0, UNIT_W, UNIT_H);
      out.writeInt(1);
      out.writeInt(4);
      writeInts(out, 0, -UNIT_W / 2, -UNIT_H, 0);
      out.writeInt(image.length);
      out.write(image);
      return b.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** An animation (PacketHandler.parseAnimation, big-endian): 8 rows, all on one still frame. */
  static byte[] animation(int id) {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      out.writeInt(id);
      out.writeInt(8);
      for (int i = 0; i < 8 * 8; i++) {
        out.writeInt(0);
      }
      out.writeInt(1);
      out.writeInt(4);
      writeInts(out, 0, 200, UNIT_W, UNIT_H);
      return b.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void writeInts(DataOutputStream out, int... values) throws IOException {
    for (int v : values) {
      out.writeInt(v);
    }
  }

  /**
   * A map (PacketHandler.parseMap, little-endian): every tile image 1, walkable, no objects. Its
   * level field is the map id, which the client compares with the units' map.
   */
  static byte[] map(int id, String name) {
    byte[] n = Packet.utf8(name);
    Blob b = new Blob().i32(0).i16(0).i32(id).i8(n.length).raw(n);
    b.i16(MAP_COLS).i16(MAP_ROWS).i8(TILE).i8(TILE);
    for (int i = 0; i < MAP_COLS * MAP_ROWS; i++) {
      b.i16(TILE_IMAGE).i8(0).i8(0).i8(0).i8(0);
    }
    return b.i8(0).i32(0).bytes();
  }

  /** A pack of records (PacketHandler.handlePacketByType): count, then id, length, bytes. */
  static byte[] pack(int[] ids, int kind) {
    Blob b = new Blob().i32(ids.length);
    for (int id : ids) {
      b.record(id, kind == 4 ? tileSet(id) : kind == 3 ? animation(id) : png(TILE, TILE, 0x3C783C));
    }
    return b.bytes();
  }
}
