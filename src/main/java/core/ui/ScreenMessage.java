package core.ui;

/** A message a screen sends to its owner: a type, the sender's name and optional arguments. */
public class ScreenMessage {
  public int type;
  public String sender;
  public Object[] args;
  public int index;

  public ScreenMessage(int type, String sender) {
    this.type = type;
    this.sender = sender;
  }
}
