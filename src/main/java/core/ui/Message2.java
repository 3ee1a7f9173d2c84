package core.ui;

/** A message a screen sends to its owner: a type, the sender's name and optional arguments. */
public class Message2 {
  public int type;
  public String sender;
  public Object[] args;
  public int index;

  public Message2(int type, String sender) {
    this.type = type;
    this.sender = sender;
  }
}
