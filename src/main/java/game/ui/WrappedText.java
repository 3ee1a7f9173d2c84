/*
 * Wraps a string into character-array lines, pages through them a screenful at a time, and paints
 * them inside a padded area, optionally with per-character colours and a highlighted match. The
 * constructors fix the line list and visibleCount, and colorRange builds a colour table parallel
 * to the lines. setHighlight creates a bounds rectangle that paint fills in whenever it draws a
 * line containing the highlight string. paint draws lines firstLine up to firstLine +
 * visibleCount, 10 pixels in from the area's top-left corner.
 */
package game.ui;

import java.util.Vector;

import app.Rect;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    /**
     * System face, plain, small; paint sets it on the Graphics so drawn widths match the
     * measurements.
     */
    private Font font = Font.getFont(0, 0, 8);
    private Rect area = new Rect();

    private int textColor = 0xffffff;
    /**
     * One colour per character, shaped like lines. It is null until colorRange is first called,
     * and paint takes the per-character path only once it exists.
     */
    private int[][] lineColors;

    private Vector lines;
    /**
     * Index of the first line drawn; only scrollDown changes it.
     */
    private int firstLine;
    private int visibleCount;

    private String text;
    private String highlight;
    /**
     * Created by setHighlight and written by paint, so it describes the last painted line that
     * contained the highlight.
     */
    private Rect highlightBounds = null;
    private boolean highlightFilled = false;

    public WrappedText(String text, int width, int height, Font font) {
        if (font != null) {
            this.font = font;
        }

        this.area.width = width;
        this.area.height = height;
        this.text = text;
        // Wraps to the width less 30. visibleCount then allows 20 pixels of vertical padding and
        // font height plus 2 per line; for example, height 100 with font height 14 fits 80 / 16 =
        // 5 lines.
        this.lines = UiRenderer.wrapCharLines(text, this.font, this.area.width - 30);
        this.visibleCount = (this.area.height - 20) / (this.font.getHeight() + 2);
    }

    public WrappedText(String text, int width, int minLines, int maxLines, Font font) {
        if (font != null) {
            this.font = font;
        }

        this.area.width = width;
        this.text = text;
        this.lines = UiRenderer.wrapCharLines(text, this.font, this.area.width - 30);
        // Clamps the line count into minLines..maxLines and derives the height from it. For
        // example, 7 lines with limits 2 and 5 give 5 visible lines and height 5 * 16 + 20 = 100
        // at font height 14.
        if (this.lines.size() > maxLines) {
            this.visibleCount = maxLines;
        } else if (this.lines.size() < minLines) {
            this.visibleCount = minLines;
        } else {
            this.visibleCount = this.lines.size();
        }

        this.area.height = this.visibleCount * (this.font.getHeight() + 2) + 20;
    }

    public final void setHighlight(String highlight) {
        // highlight and highlightBounds are set together, so paint can write into the bounds
        // whenever highlight is non-empty.
        this.highlight = highlight;
        this.highlightBounds = new Rect();
    }

    public final void setHighlightFilled(boolean filled) {
        this.highlightFilled = filled;
    }

    public final Rect getHighlightBounds() {
        // Null for a missing or empty highlight; otherwise the bounds from the last paint.
        return this.highlight != null && this.highlight.length() != 0 ? this.highlightBounds : null;
    }

    public final void setPosition(int x, int y) {
        this.area.x = x;
        this.area.y = y;
    }

    public final void updateSize() {
        // Fits the area to every line with no padding and shows them all at once.
        this.area.height = this.lines.size() * (this.font.getHeight() + 2);
        this.visibleCount = this.lines.size();
    }

    public final boolean contains(int x, int y) {
        return this.area.contains(x, y);
    }

    public final void scrollDown() {
        // Pages forward a whole page only while lines remain past the current one; 12 lines at 5
        // per page go 0, 5, 10 and stop. Nothing pages back.
        if (this.firstLine + this.visibleCount < this.lines.size()) {
            this.firstLine += this.visibleCount;
        }

    }

    public final boolean canScrollDown() {
        return this.firstLine + this.visibleCount < this.lines.size();
    }

    public final int getLineCount() {
        return this.lines.size();
    }

    public final int getX() {
        return this.area.x;
    }

    public final int getY() {
        return this.area.y;
    }

    public final int getWidth() {
        return this.area.width;
    }

    public final int getHeight() {
        return this.area.height;
    }

    public final void setTextColor(int color) {
        this.textColor = color;
        // Only entries equal to 0 take the new colour; characters already holding the old
        // textColor or a range colour keep it.
        if (this.lineColors != null) {
            for (int i = 0; i < this.lineColors.length; ++i) {
                for (int j = 0; j < this.lineColors[i].length; ++j) {
                    if (this.lineColors[i][j] == 0) {
                        this.lineColors[i][j] = color;
                    }
                }
            }
        }

    }

    /**
     * Colours only the first match. Positions count characters across the wrapped lines, which
     * leave out the newlines, so start is moved back by one for every newline before the match.
     */
    public final void colorRange(int color, String text) {
        // For a text of "ab", a newline and "cd", searching "cd" gives index 3, one newline, start
        // 2 and end 3, which are the first two characters of the second wrapped line. Nothing
        // happens when the text is not found.
        int index = this.text.indexOf(text);
        if (index != -1) {
            int newlineCount = UiRenderer.countOccurrences(this.text.substring(0, index), "\n");
            int start = index - newlineCount * "\n".length();
            int end = start + text.length() - 1;
            this.applyColor(color, start, end);
        }
    }

    private void applyColor(int color, int start, int end) {
        // The table is built on first use, with every entry starting at the current textColor.
        if (this.lineColors == null) {
            this.lineColors = new int[this.lines.size()][];

            int lineIndex;
            for (lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
                char[] line = (char[]) this.lines.elementAt(lineIndex);
                this.lineColors[lineIndex] = new int[line.length];

                for (int charIndex = 0; charIndex < line.length; ++charIndex) {
                    this.lineColors[lineIndex][charIndex] = this.textColor;
                }
            }
        }

        // position counts characters across all lines in order, and each one from start to end
        // inclusive takes the colour.
        int position = 0;

        for (int lineIndex = 0; lineIndex < this.lines.size(); ++lineIndex) {
            char[] line = (char[]) this.lines.elementAt(lineIndex);

            for (int charIndex = 0; charIndex < line.length; ++charIndex) {
                if (position >= start && position <= end) {
                    this.lineColors[lineIndex][charIndex] = color;
                }

                ++position;
            }
        }

    }

    public final void paint(Graphics g) {
        g.setFont(this.font);
        int y;
        if (this.lineColors != null) {
            y = this.area.y + 10;
            int lineIndex = this.firstLine;

            // Per-character path, taken once any range colour exists.
            while (lineIndex < this.lines.size() && lineIndex < this.firstLine + this.visibleCount) {
                boolean isTarget = false;
                char[] chars = (char[]) this.lines.elementAt(lineIndex);
                int x = this.area.x + 10;
                // On a line containing the highlight, the bounds start just after the
                // three-character label. They cover the line's characters from index 3 up to the
                // highlight's length, with 1 pixel added on each side; a 7-character highlight
                // measures characters 3 to 6. The line contains the highlight, so it has at least
                // that many characters.
                if (this.highlight != null && this.highlight.length() != 0) {
                    String text = new String(chars);
                    if (text.indexOf(this.highlight) != -1) {
                        isTarget = true;
                        int labelWidth = this.font.stringWidth("目标：");
                        int highlightLength = this.highlight.length();
                        this.highlightBounds.x = x + labelWidth - 1;
                        this.highlightBounds.y = y - 1;
                        this.highlightBounds.height = this.font.getHeight() + 2;
                        int highlightWidth = 0;

                        for (int charIndex = 3; charIndex < highlightLength; ++charIndex) {
                            highlightWidth += this.font.charWidth(chars[charIndex]);
                        }

                        this.highlightBounds.width = highlightWidth + 2;
                        // The fill goes down before the characters so the text is drawn over it.
                        if (this.highlightFilled) {
                            g.setColor(250, 242, 17);
                            g.fillRect(this.highlightBounds.x, this.highlightBounds.y, this.highlightBounds.width, this.highlightBounds.height);
                        }
                    }
                }

                for (int charIndex = 0; charIndex < chars.length; ++charIndex) {
                    // 标签“目标：”的三个字保持默认颜色
                    if (isTarget && charIndex < 3) {
                        g.setColor(this.textColor);
                    } else {
                        g.setColor(this.lineColors[lineIndex][charIndex]);
                    }

                    // Each character is placed by summing character widths so colours can change
                    // mid-line; anchor 0 is TOP|LEFT.
                    g.drawChar(chars[charIndex], x, y, 0);
                    x += this.font.charWidth(chars[charIndex]);
                }

                // The line step is font height plus 2, the same unit used in the constructors'
                // height calculation.
                y += this.font.getHeight() + 2;
                ++lineIndex;
            }
        } else {
            // Single-colour path: whole lines are drawn with drawChars.
            g.setColor(this.textColor);
            y = this.area.y + 10;

            for (int lineIndex = this.firstLine; lineIndex < this.lines.size() && lineIndex < this.firstLine + this.visibleCount; ++lineIndex) {
                boolean isTarget = false;
                char[] chars = (char[]) this.lines.elementAt(lineIndex);
                int x = this.area.x + 10;
                // Same bounds calculation as the per-character path.
                if (this.highlight != null && this.highlight.length() != 0) {
                    String lineText = new String(chars);
                    if (lineText.indexOf(this.highlight) != -1) {
                        isTarget = true;
                        int labelWidth = this.font.stringWidth("目标：");
                        int highlightLength = this.highlight.length();
                        this.highlightBounds.x = x + labelWidth - 1;
                        this.highlightBounds.y = y - 1;
                        this.highlightBounds.height = this.font.getHeight() + 2;
                        int highlightWidth = 0;

                        for (int charIndex = 3; charIndex < highlightLength; ++charIndex) {
                            highlightWidth += this.font.charWidth(chars[charIndex]);
                        }

                        this.highlightBounds.width = highlightWidth + 2;
                        if (this.highlightFilled) {
                            g.setColor(250, 242, 17);
                            g.fillRect(this.highlightBounds.x, this.highlightBounds.y, this.highlightBounds.width, this.highlightBounds.height);
                        }
                    }
                }

                // Drawn in textColor over the highlight fill. The label is then redrawn in
                // textColor over the first characters.
                g.setColor(this.textColor);
                g.drawChars(chars, 0, chars.length, this.area.x + 10, y, 0);
                if (isTarget) {
                    g.setColor(this.textColor);
                    g.drawString("目标：", this.area.x + 10, y, 20);
                }

                y += this.font.getHeight() + 2;
            }
        }

    }
}
