/*
 * Runs one background socket session that polls a server every 200 ms. The worker thread opens the
 * connection, decodes incoming bytes into packets with NmgStreamParser and queues them in
 * received, while packets queued by send() go out in one write per cycle. Callers on other threads
 * exchange data only through the two Vectors, under the lock on this, via send() and
 * takeMessages(). connect() must come first; stop() or reportStats() ends the loop, and the
 * listener hears of errors and of the final status when the thread exits.
 */
package app.net;

import app.Ticker;
import core.ui.Host;
import game.GameConfig;
import game.packet.PacketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient extends Ticker implements Runnable {
    private SocketListener listener;
    private NmgStreamParser decoder;
    private ByteArrayOutputStream buffer;
    private Vector received;
    private Vector pending;
    private String url;
    private Thread thread;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * running is true only while the worker loop is active; together with a live thread it is what
     * isConnected() checks.
     */
    private boolean running;
    /**
     * Set by reportStats() so that the next flush sends the report and then ends the loop; run()
     * passes it to the listener at the end.
     */
    private boolean closing;
    private int pollInterval;

    public SocketClient(Host host, SocketListener listener, int i) {
        super(host);
        this.running = false;
        this.closing = false;
        // Sleep in milliseconds between poll cycles of run().
        this.pollInterval = 200;
        this.listener = listener;
        // Ticker period of 180000; run() sets elapsed back to 0 each time a batch of packets
        // arrives.
        period = 180000;
        decoder = new NmgStreamParser();
        received = new Vector();
        pending = new Vector();
        buffer = new ByteArrayOutputStream();
    }

    public final void connect(String url) {
        this.url = url;
        // A stopped session's thread ends first (within its poll, at most 1 s here); a new one
        // beside it would share its streams and flag.
        for (int wait = 0; wait < 100 && thread != null && thread.isAlive() && !running; wait++) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A thread is started only when no live, running session exists, so calling again while
        // connected just updates url, which run() reads only when a session opens.
        if (!isConnected()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final boolean isConnected() {
        if (thread == null) {
            return false;
        }
        // Both conditions are needed: the thread is alive with running still false while
        // Connector.open is in progress, and running can be false for a moment before the thread
        // ends.
        if (thread.isAlive() && running == true) {
            return true;
        }
        return false;
    }

    public final void stop() {
        synchronized (this) {
            running = false;
        }
    }

    public final void send(NmgWriter packet) {
        synchronized (this) {
            // Only queued here; the worker writes it in its next cycle, and it stays queued while
            // the session is not connected.
            pending.addElement(packet);
        }
    }

    public final NmgReader[] takeMessages() {
        synchronized (this) {
            // Returns null, not an empty array, when nothing has arrived.
            if (received.isEmpty()) {
                return null;
            }
            NmgReader[] messages = new NmgReader[received.size()];
            received.copyInto(messages);
            NmgReader[] sorted = messages;
            int i;
            // Picks the largest gap of the 1, 4, 13, 40 sequence not above length/3; with 10
            // messages the loop stops at 4, so passes run with gaps 4 and then 1.
            for (i = 1; i <= sorted.length / 3; i = i * 3 + 1) {
            }
            while (i > 0) {
                for (int j = i; j < sorted.length; j++) {
                    NmgReader item = sorted[j];
                    int p = j;
                    // An entry whose getType() is 23002 is shifted behind the item being
                    // placed, so such entries drift toward the end. Order among the rest is not
                    // guaranteed.
                    while (p > i - 1 && sorted[p - i].getType() == 23002) {
                        sorted[p] = sorted[p - i];
                        p -= i;
                    }
                    sorted[p] = item;
                }
                i = (i - 1) / 3;
            }
            // Each message is handed out once, because the queue is emptied while the lock is
            // still held.
            received.removeAllElements();
            return messages;
        }
    }

    public final int getPacketLength() {
        if (!isConnected()) {
            return 0;
        }
        return decoder.getPacketLength();
    }

    /**
     * Both counters come from the decoder and read as 0 once the session is no longer connected.
     */
    public final int getByteCount() {
        if (!isConnected()) {
            return 0;
        }
        return decoder.getTotalLength();
    }

    private void flushOutgoing() throws IOException {
        // Holding the lock keeps send() from adding to pending between the copying loop and
        // removeAllElements().
        synchronized (this) {
            if (!isConnected()) {
                return;
            } else if (!pending.isEmpty()) {
                for (int i = 0; i < pending.size(); i++) {
                    byte[] bytes = ((NmgWriter) pending.elementAt(i)).toBytes();
                    GameConfig.bytesSent += bytes.length;
                    // All pending packets are joined in buffer so they leave in one write and
                    // flush; bytesSent counts them before the write.
                    buffer.write(bytes);
                }
                pending.removeAllElements();
                outputStream.write(buffer.toByteArray());
                outputStream.flush();
                buffer.reset();
            }
            // Once the report queued by reportStats() has been written, clearing running makes the
            // run() loop exit.
            if (closing) {
                running = false;
            }
            return;
        }
    }

    /**
     * Queues a stats report built from the sent byte count in units of 1024 and a time difference
     * divided by 1000. Sets closing so the worker stops after sending it. Does nothing when not
     * connected.
     */
    public final void reportStats() {
        if (isConnected()) {
            send(PacketFactory.buildStatsReport((int) GameConfig.bytesSent / 1024, (int) GameConfig.bytesReceived / 1024, (int) (GameConfig.frameTime - GameConfig.launchTime) / 1000, 0));
            closing = true;
        }
    }

    private void notifyError(SocketClient client, Exception error) {
        // running is cleared before the callback so isConnected() already reads false inside it.
        running = false;
        listener.onConnectionError(client, error);
    }

    public final void run() {
        SocketConnection connection = null;
        try {
            // The third argument asks for timeout exceptions; a failure here lands in one of the
            // catch blocks below.
            connection = (SocketConnection) Connector.open(this.url, Connector.READ_WRITE, true);
            boolean streamsOpened;
            if (connection == null) {
                streamsOpened = false;
                running = false;
            } else {
                inputStream = connection.openInputStream();
                outputStream = connection.openOutputStream();
                closing = false;
                streamsOpened = true;
                running = true;
            }
            if (streamsOpened) {
                while (running) {
                    NmgReader[] packets;
                    // Returns null when no complete packet is available; otherwise the batch is
                    // appended under the lock shared with takeMessages().
                    if ((packets = this.decoder.readPackets(inputStream)) != null) {
                        elapsed = 0;
                        synchronized (this) {
                            for (int i = 0; i < packets.length; i++) {
                                received.addElement(packets[i]);
                            }
                        }
                    }
                    flushOutgoing();
                    Thread.sleep(pollInterval);
                }
                flushOutgoing();
            }
        } catch (IllegalArgumentException e) {
            notifyError(this, e);
        } catch (IOException e) {
            notifyError(this, e);
        } catch (InterruptedException e) {
            notifyError(this, e);
        } catch (SecurityException e) {
            notifyError(this, e);
        } finally {
            // Runs on normal exit, after each caught error and on any other exception, so streams
            // are closed and onStatusChanged is called once per session; after an error the
            // listener gets onConnectionError first.
            NmgStreamParser.closeQuietly(connection, inputStream, outputStream);
            listener.onStatusChanged(closing);
        }
    }
}
