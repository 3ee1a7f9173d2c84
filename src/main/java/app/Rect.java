package app;

/** A rectangle with public position and size. */
public class Rect {
  public int x, y, width, height;

  public Rect() {
  }

  public Rect(int x, int y, int width, int height) {
    set(x, y, width, height);
  }

  public void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  /** True when the point lies inside: the left and top edges count, the right and bottom don't. */
  public boolean contains(int px, int py) {
    return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
  }

  /** Overlap test in which touching edges count as a hit. */
  public boolean hitTest(int left, int top, int w, int h) {
    return this.x <= left + w && this.y <= top + h
        && this.x + this.width >= left && this.y + this.height >= top;
  }

  public boolean intersects(int left, int top, int w, int h) {
    return hitTest(left, top, w, h);
  }
}
