package core.ui;

/** Receives the messages of the screens it owns. */
public interface MessageListener {
  void onMessage(ScreenMessage message);
}
