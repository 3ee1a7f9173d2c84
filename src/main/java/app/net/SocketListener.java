/*
 * Callbacks a SocketClient worker makes when its session ends or fails.
 */
package app.net;

public abstract interface SocketListener {
    public abstract void onStatusChanged(boolean closing);

    public abstract void onConnectionError(SocketClient client, Exception e);
}
