package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the game's server, which is not part of this project and can't be had. It is
 * not that server: it answers the client's requests plainly from what it keeps in memory while it
 * runs (accounts, roles and what they own), so the client can be driven past its start menu. One
 * port on 127.0.0.1 serves both the login gateway and the game server (the server list it sends
 * names 127.0.0.1 and this port). Payments never succeed. Unknown requests are logged to stderr
 * and get no answer.
 *
 * <p>Run: {@code java standin.GameServer [port]} (default 29999; -Dstandin.trace=true logs every
 * request). Tests: {@link #start(int)}, {@link #stop()} and {@link #restart()}.
 */
public final class GameServer {
  public static final int DEFAULT_PORT = 29999;
  /** With -Dstandin.trace=true every request is logged to stderr. */
  private static final boolean TRACE = Boolean.getBoolean("standin.trace");

  final World world = new World();
  private ServerSocket listener;
  private final List<Conn> conns = new ArrayList<Conn>();
  private final Accounts accounts = new Accounts(this);
  final Play play = new Play(this);
  final Social social = new Social(this);
  private final Goods goods = new Goods(this);
  private java.util.Timer timer = new java.util.Timer("standin-tick", true);
  private int nextSession = 1;

  private GameServer(int port) throws IOException {
    listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public static void main(String[] args) throws IOException {
    GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    System.err.println("stand-in game server on 127.0.0.1:" + server.port());
  }

  /** Starts a server on 127.0.0.1 at the port (0: any free port) and returns it running. */
  public static GameServer start(int port) throws IOException {
    final GameServer server = new GameServer(port);
    server.run();
    return server;
  }

  /** After stop(): listens on the same port again with the same accounts and roles, as a server back up. */
  public synchronized void restart() throws IOException {
    listener = new ServerSocket(port(), 50, InetAddress.getByName("127.0.0.1"));
    timer = new java.util.Timer("standin-tick", true);
    run();
  }

  /** Starts the tick and the accept loop. */
  private void run() {
    final GameServer server = this;
    server.timer.schedule(new java.util.TimerTask() {
      public void run() {
        synchronized (server.world) {
          server.play.tick();
        }
      }
    }, 1000, 1000);
    Thread t = new Thread(new Runnable() {
      public void run() {
        server.acceptLoop();
      }
    }, "standin-accept");
    t.start();
  }

  /** The port it listens on. */
  public int port() {
    return listener.getLocalPort();
  }

  /** Closes the listener and every connection. */
  public void stop() {
    timer.cancel();
    try {
      listener.close();
    } catch (IOException e) {
      // closing anyway
    }
    for (Conn c : conns()) {
      c.close();
    }
  }

  private void acceptLoop() {
    while (!listener.isClosed()) {
      try {
        Socket s = listener.accept();
        s.setTcpNoDelay(true);
        final Conn c;
        synchronized (this) {
          c = new Conn(s, nextSession++);
          conns.add(c);
        }
        Thread t = new Thread(new Runnable() {
          public void run() {
            serve(c);
          }
        }, "standin-conn-" + c.session);
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        if (!listener.isClosed()) {
          e.printStackTrace();
        }
      }
    }
  }

  private void serve(Conn c) {
    try {
      InputStream in = new BufferedInputStream(c.socket.getInputStream());
      Packet p;
      while ((p = Packet.read(in)) != null) {
        if (TRACE) {
          System.err.println("stand-in: " + c.session + " <- " + p);
        }
        try {
          synchronized (world) {
            if (!accounts.handle(c, p) && !play.handle(c, p) && !social.handle(c, p)
                && !goods.handle(c, p)) {
              System.err.println("stand-in: unknown request " + p);
            }
          }
        } catch (RuntimeException e) {
          System.err.println("stand-in: request " + p + " failed");
          e.printStackTrace();
        }
      }
    } catch (SocketException e) {
      // the client went away
    } catch (IOException e) {
      System.err.println("stand-in: connection " + c.session + ": " + e);
    } finally {
      c.close();
      synchronized (world) {
        play.left(c);
      }
      synchronized (this) {
        conns.remove(c);
      }
    }
  }

  synchronized List<Conn> conns() {
    return new ArrayList<Conn>(conns);
  }

  /** The connection of a role in the world, or null. */
  Conn connOf(World.Role r) {
    for (Conn c : conns()) {
      if (r != null && c.role == r) { // no role (a monster's id) is no one's, not a login's
        return c;
      }
    }
    return null;
  }

  /** One client connection, with the account and role it has logged in as. */
  static final class Conn {
    final Socket socket;
    final int session;
    World.Account account;
    World.Role role;
    /** Whether the units of the role's map were sent since it got there. */
    boolean placed;

    Conn(Socket socket, int session) {
      this.socket = socket;
      this.session = session;
    }

    /** Sends the packet plain, in one write. */
    void send(Packet p) {
      p.session = session;
      byte[] b = p.toBytes();
      try {
        synchronized (this) {
          OutputStream out = socket.getOutputStream();
          out.write(b);
          out.flush();
        }
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // closed anyway
      }
    }
  }
}
