/*
 * Builds and draws a popup text box with an arrow that points at either a rectangle or a screen
 * point. Each constructor stores the host, text and colour, then runs one layout pass. That pass
 * wraps the text, sizes the box, and chooses the side field (0 below, 1 above, 2 right of, 3 left
 * of the anchor) along with the box position. paint later reads those same fields to draw the
 * arrow, frame and lines. The point constructor also loads corner and hint images and switches to
 * the flat framed style, moveTo shifts the box afterwards, and maxShows caps how many paint calls
 * draw anything.
 */
package game.ui;

import java.util.Vector;

import app.Rect;
import core.ui.Host;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tooltip {
    /**
     * System face, plain style, small size in MIDP constants; every width and height measured in
     * this class comes from this font.
     */
    private Font font = Font.getFont(0, 0, 8);
    private Host canvas = null;
    private int anchorX = 0;
    private int anchorY = 0;
    private Rect box = null;
    /**
     * Placement of the box relative to the anchor: 0 below, 1 above, 2 to the right, 3 to the
     * left. layoutAtPoint always picks 1.
     */
    private int side = 0;
    /**
     * Rectangle the arrow points at; null on the point constructor, where anchorX and anchorY are
     * used as given.
     */
    private Rect target = null;
    private String text = null;
    /**
     * Wrapped lines as char arrays, produced during layout and read back by paint.
     */
    private Vector lines = null;
    private int textColor = 0;
    /**
     * Gap between anchor and box along each axis. layoutAroundTarget may raise offsetX while
     * pushing the box back on screen, so it is per-instance state.
     */
    private int offsetX = 15;
    private int offsetY = 15;
    private int arrowWidth = 10;
    /**
     * 0 means paint draws without limit; otherwise see the check at the top of paint.
     */
    private int maxShows = 0;
    private int shownCount = 0;

    private Image icon = null;

    private Image[] cornerImages = null;
    private Image hintImage = null;
    /**
     * True only after layoutAtPoint; it selects the image-framed drawing and turns off the plain
     * black outline.
     */
    private boolean flat = false;
    /**
     * Width of the corner image. The frame lines stop this far from each corner so the corner
     * images cover the joins.
     */
    private int cornerSize = 0;

    /**
     * Points at the given rectangle; layout picks the side from where the target's centre falls on
     * screen.
     */
    public Tooltip(Host host, Rect target, String text, int textColor) {
        this.canvas = host;
        this.target = target;
        this.text = text;
        this.textColor = textColor;
        this.layoutAroundTarget();
    }

    /**
     * Reserves room for an image at the box's left. The icon is stored before layout runs because
     * the box size depends on it.
     */
    public Tooltip(Host host, Rect target, String text, int textColor, Image image) {
        this.canvas = host;
        this.target = target;
        this.text = text;
        this.textColor = textColor;
        this.icon = image;
        this.layoutAroundTarget();
    }

    // 指向屏幕某个点的Tooltip
    public Tooltip(Host host, int x, int y, String text, int textColor, int maxShows) {
        // The icon is not set on this path, so the layout below sizes the box from the text alone.
        this.canvas = host;
        this.anchorX = x;
        this.anchorY = y;
        this.text = text;
        this.textColor = textColor;
        this.maxShows = maxShows;
        this.layoutAtPoint();
    }

    // 四角的
    private void layoutAtPoint() {
        // Corner 0 is the loaded image. The other three are mirror transforms of it, so one asset
        // serves all four corners.
        this.cornerImages = new Image[4];
        this.cornerImages[0] = UiRenderer.loadImage("/ui/53.png");
        this.cornerImages[1] = Image.createImage(this.cornerImages[0], 0, 0, this.cornerImages[0].getWidth(), this.cornerImages[0].getHeight(), Sprite.TRANS_MIRROR);
        this.cornerImages[2] = Image.createImage(this.cornerImages[0], 0, 0, this.cornerImages[0].getWidth(), this.cornerImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT180);
        this.cornerImages[3] = Image.createImage(this.cornerImages[0], 0, 0, this.cornerImages[0].getWidth(), this.cornerImages[0].getHeight(), Sprite.TRANS_MIRROR_ROT90);
        this.hintImage = UiRenderer.loadImage("/ui/54.png");
        this.flat = true;
        this.cornerSize = this.cornerImages[0].getWidth();
        // Wraps to the screen width less 30 pixels, a wider limit than the 80 used for target
        // tooltips.
        this.lines = UiRenderer.splitEvenLines(this.text, this.font, this.canvas.getWidth() - 30);
        this.box = new Rect();
        // Each line takes the font height plus 3 pixels, the same step paint uses between lines;
        // for example, 3 lines at font height 12 give 45.
        this.box.height = this.lines.size() * (this.font.getHeight() + 3);
        int widestIndex = 0, widestWidth = 0;
        int lineIndex;
        char[] line;
        // Finds the widest line by rendered width; on a tie the earlier line is kept.
        for (lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            line = (char[]) this.lines.elementAt(lineIndex);
            String lineText = new String(line);
            int lineWidth;
            if ((lineWidth = this.font.stringWidth(lineText)) > widestWidth) {
                widestWidth = lineWidth;
                widestIndex = lineIndex;
            }
        }

        line = (char[]) this.lines.elementAt(widestIndex);
        int textWidth = 0;

        // Re-measures the chosen line char by char; the 8 added below leaves room around the text.
        for (int charIndex = 0; charIndex < line.length; ++charIndex)
            textWidth += this.font.charWidth(line[charIndex]);

        this.box.width = textWidth + 8;
        if (this.icon != null) {
            this.box.width += this.icon.getWidth() + 6;
            if (this.box.height < this.icon.getHeight() + 6)
                this.box.height = this.icon.getHeight() + 6;
        }

        // A point tooltip always sits above its anchor, with the box centre offsetX toward the
        // screen middle. For example, anchor (50,200) on a 240-wide screen with a 100x45 box gives
        // box (15,140).
        this.side = 1;
        if (this.anchorX < this.canvas.getWidth() / 2) {
            this.box.x = this.anchorX + this.offsetX - this.box.width / 2;
            this.box.y = this.anchorY - this.offsetY - this.box.height;
        } else {
            this.box.x = this.anchorX - this.offsetX - this.box.width / 2;
            this.box.y = this.anchorY - this.offsetY - this.box.height;
        }

    }

    /**
     * Recomputes only box x and y, using the side-1 formula. Wrapping, size, side and offsetX are
     * left as they are, and no edge clamping is repeated.
     */
    public final void moveTo(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
        if (this.anchorX < this.canvas.getWidth() / 2) {
            this.box.x = this.anchorX + this.offsetX - this.box.width / 2;
            this.box.y = this.anchorY - this.offsetY - this.box.height;
        } else {
            this.box.x = this.anchorX - this.offsetX - this.box.width / 2;
            this.box.y = this.anchorY - this.offsetY - this.box.height;
        }

    }

    /**
     * Takes effect on the next paint; shownCount is not reset.
     */
    public final void setMaxShows(int maxShows) {
        this.maxShows = maxShows;
    }

    private void layoutAroundTarget() {
        // Same sizing as layoutAtPoint, but wraps to the screen width less 80.
        this.lines = UiRenderer.splitEvenLines(this.text, this.font, this.canvas.getWidth() - 80);
        this.box = new Rect();
        this.box.height = this.lines.size() * (this.font.getHeight() + 3);
        int widestIndex = 0, widestWidth = 0;
        char[] line;
        int lineIndex;
        for (lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            line = (char[]) this.lines.elementAt(lineIndex);
            String lineText = new String(line);
            int lineWidth;
            if ((lineWidth = this.font.stringWidth(lineText)) > widestWidth) {
                widestWidth = lineWidth;
                widestIndex = lineIndex;
            }
        }

        line = (char[]) this.lines.elementAt(widestIndex);
        int textWidth = 0;

        for (int charIndex = 0; charIndex < line.length; ++charIndex)
            textWidth += this.font.charWidth(line[charIndex]);

        this.box.width = textWidth + 8;
        // An icon widens the box by its width plus 6 and makes the box at least 6 pixels taller
        // than the icon, even when the text is shorter.
        if (this.icon != null) {
            this.box.width += this.icon.getWidth() + 6;
            if (this.box.height < this.icon.getHeight() + 6)
                this.box.height = this.icon.getHeight() + 6;
        }

        int centerX, centerY;
        // Without a target, the anchor fields are used; they are still 0 in the target
        // constructors.
        if (this.target != null) {
            centerX = this.target.x + this.target.width / 2;
            centerY = this.target.y + this.target.height / 2;
        } else {
            centerX = this.anchorX;
            centerY = this.anchorY;
        }

        // Vertical edges are checked first. A centre in the top quarter puts the box below the
        // target's bottom centre, and one in the bottom quarter puts it above the top centre. Only
        // after that do the left and right quarters put the box beside the target.
        if (centerY < this.canvas.getHeight() / 4) {
            this.side = 0;
            if (this.target != null) {
                this.anchorX = this.target.x + this.target.width / 2;
                this.anchorY = this.target.y + this.target.height;
            }
        } else if (centerY > this.canvas.getHeight() * 3 / 4) {
            this.side = 1;
            if (this.target != null) {
                this.anchorX = this.target.x + this.target.width / 2;
                this.anchorY = this.target.y;
            }
        } else if (centerX < this.canvas.getWidth() / 4) {
            this.side = 2;
            if (this.target != null) {
                this.anchorX = this.target.x + this.target.width;
                this.anchorY = this.target.y + this.target.height / 2;
            }
        } else if (centerX > this.canvas.getWidth() * 3 / 4) {
            this.side = 3;
            if (this.target != null) {
                this.anchorX = this.target.x;
                this.anchorY = this.target.y + this.target.height / 2;
            }
        } else if (centerX < this.canvas.getWidth() / 2) {
            this.side = 2;
            if (this.target != null) {
                this.anchorX = this.target.x + this.target.width / 2;
                this.anchorY = this.target.y + this.target.height;
            }
        } else {
            this.side = 3;
            if (this.target != null) {
                this.anchorX = this.target.x + this.target.width / 2;
                this.anchorY = this.target.y;
            }
        }

        // Every case places the box offsetX and offsetY from the anchor, and in each case the
        // offset moves the box centre toward the middle of the screen.
        if (this.side == 0) {
            if (this.anchorX < this.canvas.getWidth() / 2) {
                this.box.x = this.anchorX + this.offsetX - this.box.width / 2;
                this.box.y = this.anchorY + this.offsetY;
            } else {
                this.box.x = this.anchorX - this.offsetX - this.box.width / 2;
                this.box.y = this.anchorY + this.offsetY;
            }
        } else if (this.side == 1) {
            if (this.anchorX < this.canvas.getWidth() / 2) {
                this.box.x = this.anchorX + this.offsetX - this.box.width / 2;
                this.box.y = this.anchorY - this.offsetY - this.box.height;
            } else {
                this.box.x = this.anchorX - this.offsetX - this.box.width / 2;
                this.box.y = this.anchorY - this.offsetY - this.box.height;
            }
        } else if (this.side == 2) {
            if (this.anchorY < this.canvas.getHeight() / 2) {
                this.box.x = this.anchorX + this.offsetX;
                this.box.y = this.anchorY + this.offsetY - this.box.height / 2;
            } else {
                this.box.x = this.anchorX + this.offsetX;
                this.box.y = this.anchorY - this.offsetY - this.box.height / 2;
            }
        } else if (this.side == 3) {
            if (this.anchorY < this.canvas.getHeight() / 2) {
                this.box.x = this.anchorX - this.offsetX - this.box.width;
                this.box.y = this.anchorY + this.offsetY - this.box.height / 2;
            } else {
                this.box.x = this.anchorX - this.offsetX - this.box.width;
                this.box.y = this.anchorY - this.offsetY - this.box.height / 2;
            }
        }

        // Only horizontal overflow is corrected, in 5-pixel steps. offsetX grows with each step
        // because paint ends the arrow offsetX from the anchor, so the arrow follows the moved
        // box. For example, box.x of -12 takes three steps to reach 3, and offsetX goes from 15 to
        // 30.
        for (; this.box.x < 0; this.offsetX += 5) {
            this.box.x += 5;
        }

        // Same correction for the right edge; a box wider than the screen ends with a negative x.
        while (this.box.x + this.box.width > this.canvas.getWidth()) {
            this.box.x -= 5;
            this.offsetX += 5;
        }

    }

    public final void paint(Graphics g) {
        // The count is checked before it is incremented, so drawing happens while shownCount runs
        // from 0 to maxShows. A maxShows of 2 therefore draws on three calls.
        if (this.maxShows != 0 && this.shownCount > this.maxShows) {
            return;
        }
        ++this.shownCount;
        g.setColor(0);
        Graphics g2;
        // Plain black outline for the arrow styles; the flat style draws its own frame.
        if (!this.flat) {
            g.drawRect(this.box.x, this.box.y, this.box.width, this.box.height);
        }

        int i;
        if (this.side == 0) { // 上
            if (this.anchorX < this.canvas.getWidth() / 2) { // 左上
                // The arrow is a fan of arrowWidth grey lines from the anchor. They end at points
                // spread over arrowWidth pixels, offsetY away, which fills a triangle whose far
                // end is centred where layout put the box centre.
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX - this.arrowWidth / 2 + i, this.anchorY + this.offsetY);
                }

                // The fill still uses the grey set in the loop, inset by 1 so the outline stays
                // visible. The two black lines then edge the triangle.
                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX - this.arrowWidth / 2, this.anchorY + this.offsetY);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX + this.arrowWidth / 2, this.anchorY + this.offsetY);
            } else { // 右上
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX - this.arrowWidth / 2 + i, this.anchorY + this.offsetY);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX - this.arrowWidth / 2, this.anchorY + this.offsetY);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX + this.arrowWidth / 2, this.anchorY + this.offsetY);
            }
        } else if (this.side == 1) { // 下
            // The flat style draws no arrow: three frame rings, dark to light, inset by 0, 1 and 2
            // pixels, each stopping cornerSize short of the corners.
            if (this.flat) {
                g2 = g;
                g2.setColor(89, 74, 43);
                g2.drawLine(this.box.x + this.cornerSize, this.box.y, this.box.x + this.box.width - this.cornerSize, this.box.y);// 上
                g2.drawLine(this.box.x + this.cornerSize, this.box.y + this.box.height, this.box.x + this.box.width - this.cornerSize,
                        this.box.y + this.box.height);
                g2.drawLine(this.box.x, this.box.y + this.cornerSize, this.box.x, this.box.y + this.box.height - this.cornerSize);// 左边
                g2.drawLine(this.box.x + this.box.width, this.box.y + this.cornerSize, this.box.x + this.box.width,
                        this.box.y + this.box.height - this.cornerSize);
                g2.setColor(195, 151, 120);
                g2.drawLine(this.box.x + this.cornerSize + 1, this.box.y + 1, this.box.x + this.box.width - this.cornerSize - 1, this.box.y + 1);// 上边线
                g2.drawLine(this.box.x + this.cornerSize + 1, this.box.y + this.box.height - 1, this.box.x + this.box.width - this.cornerSize - 1,
                        this.box.y + this.box.height - 1);
                g2.drawLine(this.box.x + 1, this.box.y + this.cornerSize + 1, this.box.x + 1, this.box.y + this.box.height - this.cornerSize - 1);// 左边线
                g2.drawLine(this.box.x + this.box.width - 1, this.box.y + this.cornerSize + 1, this.box.x + this.box.width - 1,
                        this.box.y + this.box.height - this.cornerSize - 1);
                g2.setColor(228, 202, 184);
                g2.drawLine(this.box.x + this.cornerSize + 2, this.box.y + 2, this.box.x + this.box.width - this.cornerSize - 2, this.box.y + 2);// 上边线
                g2.drawLine(this.box.x + this.cornerSize + 2, this.box.y + this.box.height - 2, this.box.x + this.box.width - this.cornerSize - 2,
                        this.box.y + this.box.height - 2);
                g2.drawLine(this.box.x + 2, this.box.y + this.cornerSize + 2, this.box.x + 2, this.box.y + this.box.height - this.cornerSize - 2);// 左边线
                g2.drawLine(this.box.x + this.box.width - 2, this.box.y + this.cornerSize + 2, this.box.x + this.box.width - 2,
                        this.box.y + this.box.height - this.cornerSize - 2);
                g2.setColor(252, 244, 214);
                // The inner fill starts inside the three rings.
                g2.fillRect(this.box.x + 3, this.box.y + 3, this.box.width - 5, this.box.height - 5);
                // Anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and BOTTOM|RIGHT,
                // so each corner image sits inside the box at its own corner.
                g2.drawImage(this.cornerImages[0], this.box.x, this.box.y, 20);
                g2.drawImage(this.cornerImages[1], this.box.x + this.box.width, this.box.y, 24);
                g2.drawImage(this.cornerImages[2], this.box.x, this.box.y + this.box.height, 36);
                g2.drawImage(this.cornerImages[3], this.box.x + this.box.width, this.box.y + this.box.height, 40);
                // The hint image is centred horizontally and hangs from 2 pixels above the bottom
                // edge.
                g2.drawImage(this.hintImage, this.box.x + (this.box.width - this.hintImage.getWidth()) / 2, this.box.y + this.box.height - 2, 20);
            } else if (this.anchorX < this.canvas.getWidth() / 2) { // 左下
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX - this.arrowWidth / 2 + i, this.anchorY - this.offsetY);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX - this.arrowWidth / 2, this.anchorY - this.offsetY);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX + this.arrowWidth / 2, this.anchorY - this.offsetY);
            } else { // 右下
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX - this.arrowWidth / 2 + i, this.anchorY - this.offsetY);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX - this.arrowWidth / 2, this.anchorY - this.offsetY);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX + this.arrowWidth / 2, this.anchorY - this.offsetY);
            }
        } else if (this.side == 2) {
            // Sides 2 and 3 draw the same fan turned sideways: the far end is offsetX across and
            // offsetY down or up, with the spread running vertically.
            if (this.anchorY < this.canvas.getHeight() / 2) {
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY + this.offsetY - this.arrowWidth / 2 + i);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY + this.offsetY - this.arrowWidth / 2);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY + this.offsetY + this.arrowWidth / 2);
            } else {
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY - this.offsetY - this.arrowWidth / 2 + i);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY - this.offsetY - this.arrowWidth / 2);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX + this.offsetX, this.anchorY - this.offsetY + this.arrowWidth / 2);
            }
        } else if (this.side == 3) {
            if (this.anchorY < this.canvas.getHeight() / 2) {
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY + this.offsetY - this.arrowWidth / 2 + i);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY + this.offsetY - this.arrowWidth / 2);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY + this.offsetY + this.arrowWidth / 2);
            } else {
                for (i = 0; i < this.arrowWidth; ++i) {
                    g.setColor(66, 66, 66);
                    g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY - this.offsetY - this.arrowWidth / 2 + i);
                }

                g.fillRect(this.box.x + 1, this.box.y + 1, this.box.width - 1, this.box.height - 1);
                g.setColor(0);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY - this.offsetY - this.arrowWidth / 2);
                g.drawLine(this.anchorX, this.anchorY, this.anchorX - this.offsetX, this.anchorY - this.offsetY + this.arrowWidth / 2);
            }
        }

        // Text goes over the fill in textColor, starting 5 pixels in, or past the icon and a
        // 6-pixel gap when there is one.
        g.setColor(this.textColor);
        i = this.box.x + 5;
        char[] line;
        g2 = g;
        if (this.icon != null) {
            g2.drawImage(this.icon, this.box.x + 3, this.box.y + 3, 20);
            i = this.box.x + 5 + this.icon.getWidth() + 6;
        }

        // Lines start at the box top and step by font height plus 3, the spacing used to size the
        // box; anchor 0 means TOP|LEFT in MIDP.
        int textY = this.box.y;

        for (int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            line = (char[]) this.lines.elementAt(lineIndex);
            g2.drawChars(line, 0, line.length, i, textY, 0);
            textY += this.font.getHeight() + 3;
        }

    }
}
