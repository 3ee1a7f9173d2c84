/*
 * Stores a position plus a Dimension made per rectangle; getSize returns that same object, so its
 * setters resize the rectangle in place.
 */
package app;

/** A position with a live size: changes made through getSize() change this rectangle. */
public class Rectangle {
  private int x;
  private int y;
  private final Dimension size;

  public Rectangle() {
    this(0, 0, 0, 0);
  }

  public Rectangle(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.size = new Dimension(width, height);
  }

  /**
   * Sizes are copied into a new Dimension, so the two rectangles don't share a size.
   */
  public Rectangle(Rectangle other) {
    this(other.x, other.y, other.size.getWidth(), other.size.getHeight());
  }

  public int getX() {
    return this.x;
  }

  public int getY() {
    return this.y;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setY(int y) {
    this.y = y;
  }

  public Dimension getSize() {
    return this.size;
  }

  /**
   * Right and bottom edges are excluded: x 0 with width 10 covers 0 to 9.
   */
  public boolean contains(int px, int py) {
    return px >= this.x && px < this.x + this.size.getWidth()
        && py >= this.y && py < this.y + this.size.getHeight();
  }
}
