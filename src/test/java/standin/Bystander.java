package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for tests: a role of its own, online on the start map over a socket of its own
 * to the stand-in. The test plays it: its requests go to the stand-in's handlers as if its client
 * had sent them, and what the stand-in sends it is kept.
 */
public final class Bystander {
  private final GameServer server;
  private final Socket socket;
  private final GameServer.Conn conn;
  private final List<Packet> received = new ArrayList<Packet>();
  public final long id;

  public Bystander(GameServer server, String name) throws Exception {
    this.server = server;
    this.socket = new Socket("127.0.0.1", server.port());
    GameServer.Conn found = null;
    for (long end = System.currentTimeMillis() + 5000; found == null; Thread.sleep(20)) {
      for (GameServer.Conn c : server.conns()) {
        if (c.socket.getPort() == socket.getLocalPort()) {
          found = c;
        }
      }
      if (System.currentTimeMillis() > end) {
        throw new IllegalStateException("the stand-in did not take the connection");
      }
    }
    this.conn = found;
    synchronized (server.world) {
      World.Role r = server.world.roleNamed(name);
      if (r == null) {
        r = server.world.createRole(server.world.register("#" + name, ""), name, 1);
      }
      conn.account = r.account;
      conn.role = r;
      this.id = r.id;
    }
    Thread reader = new Thread(new Runnable() {
      public void run() {
        read();
      }
    }, "bystander-" + name);
    reader.setDaemon(true);
    reader.start();
  }

  private void read() {
    try {
      InputStream in = new BufferedInputStream(socket.getInputStream());
      while (true) {
        Packet p;
        try {
          p = Packet.read(in);
        } catch (IOException e) {
          if (socket.isClosed()) {
            return;
          }
          continue; // an entry kind the reader does not know: that packet is skipped
        }
        if (p == null) {
          return;
        }
        synchronized (received) {
          received.add(p);
        }
      }
    } catch (IOException e) {
      // the socket closed
    }
  }

  /**
   * A request as its client would send it: key, value pairs (Integer, Long or String values).
   */
  public void request(int type, Object... entries) {
    Packet p = new Packet(type);
    for (int i = 0; i < entries.length; i += 2) {
      int key = (Integer) entries[i];
      Object v = entries[i + 1];
      if (v instanceof Integer) {
        p.putInt(key, (Integer) v);
      } else if (v instanceof Long) {
        p.putLong(key, (Long) v);
      } else {
        p.putString(key, (String) v);
      }
    }
    p = reread(p);
    synchronized (server.world) {
      if (!server.play.handle(conn, p)) {
        server.social.handle(conn, p);
      }
    }
  }

  /** The packet as the stand-in reads one off a socket. */
  private static Packet reread(Packet p) {
    try {
      return Packet.read(new java.io.ByteArrayInputStream(p.toBytes()));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Whether a packet of this type came whose string entry key holds the text. */
  public boolean got(int type, int key, String text) {
    synchronized (received) {
      for (Packet p : received) {
        if (p.type == type && p.getString(key) != null && p.getString(key).contains(text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Goes offline: the stand-in sees the connection end. */
  public void leave() throws Exception {
    socket.close();
    for (long end = System.currentTimeMillis() + 5000; server.conns().contains(conn)
        && System.currentTimeMillis() < end;) {
      Thread.sleep(20);
    }
  }
}
