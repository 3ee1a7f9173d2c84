/*
 * Holds a width and height that setters change in place, so every holder of the same instance sees
 * the change.
 */
package app;

/** A mutable width and height. */
public class Dimension {
  private int width;
  private int height;

  public Dimension(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
