/*
 * Parses colour-tagged text into coloured runs and scrolls them leftwards through a rectangle,
 * marquee style. setText splits the string into parallel segment and colour vectors, sums their
 * pixel width and puts drawX at the right edge. update, paced by the Ticker period, moves drawX 3
 * pixels left on each tick and drops the text once its right end has passed the area's left edge.
 * paint draws the runs one after another from drawX inside a clip, and isEmpty reports whether the
 * text has been dropped.
 */
package app.battle.unit;

import app.Rect;
import app.Ticker;
import app.codec.ByteCodec;
import core.ui.Host;
import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RichText extends Ticker {

	private Rect area = null;
	private Font font = null;
	
	private String text = null;
	
	/**
	 * Left x of the first segment; it shrinks as the text scrolls.
	 */
	private int drawX = 0; //绘制坐标
	
	
	/**
	 * segments and colors are parallel, one colour per segment, and paint draws nothing if their
	 * sizes differ.
	 */
	private Vector segments = null; //每段文本
	private Vector colors = null; //构成分段文本色彩的RGB数组
	
	/**
	 * Vertical offset from area.y that centres one font line, e.g. an area 20 high and a font 14
	 * high give 3.
	 */
	private int baseline;
	private int textWidth = 0;
	
	
	
	public RichText(Host host, Rect area) {
		super(host);

		font = host.getFont();
		this.area = area;
		
		// Starting at the right edge makes the text enter the area from the right.
		drawX = this.area.x + this.area.width;  //初始化为矩形的右边界
		baseline = ( this.area.height - font.getHeight()) / 2;
		
	}
	
	// 格式: <r:R,g:G,b:B>文本</>
	public final void setText(String text) {
		this.text = text;
	
		
		int t = -1;
		
		segments = new Vector();
		colors = new Vector();
		textWidth = 0;
		
		// Each pass consumes one tagged run from the front of text, so the loop ends when no "<r:"
		// is left.
		while (text.indexOf("<r:") != -1) {
				
				// A tag at index 0 has no untagged prefix to store.
				if ((t = text.indexOf("<r:")) == 0) {

				} else {  //标签在文本中间
					
					// Untagged text before a tag becomes a white segment.
					String s = text.substring(0, t);
					segments.addElement(s);
					colors.addElement(new Integer(0xFFFFFF));
					textWidth += font.stringWidth(s);
				}

				
				text = text.substring(t, text.length());

				// Reads r between "<r:" and the first comma, then cuts text past that comma so the
				// next indexOf finds g's comma. A tag lacking a comma, '>' or "</>" makes
				// substring throw, and a non-numeric value makes parseInt throw
				// NumberFormatException.
				int	r = Integer.parseInt(text.substring(text.indexOf("<r:") + 3, text.indexOf(",")).trim());
				text = text.substring(text.indexOf(",") + 1, text.length());
				int g = Integer.parseInt(text.substring(text.indexOf("g:") + 2, text.indexOf(",")).trim());
				text = text.substring(text.indexOf(",") + 1, text.length());
				int b = Integer.parseInt(text.substring(text.indexOf("b:") + 2, text.indexOf(">")).trim());
				text = text.substring(text.indexOf(">")+ 1, text.length());
				
				// The colour is added before its segment, which keeps both vectors in step. For
				// "ab<r:255,g:0,b:0>Hi</>cd" the result is "ab" in white, "Hi" in the colour
				// encode builds from 255, 0, 0, and "cd" in white.
				colors.addElement(new Integer(ByteCodec.encode(r, g, b)));
				
				int endIndex = text.indexOf("</>");
				String s = text.substring(0, endIndex);  //标签之间的文本
				text = text.substring(endIndex + "</>".length(), text.length()); //获取剩下的文本
				segments.addElement(s);
				textWidth += font.stringWidth(s);
				
		}
		
		
		// Trailing untagged text becomes a final white segment.
		if (text.length() != 0) {
			segments.addElement(text);
			colors.addElement(new Integer(0xFFFFFF));
			textWidth += font.stringWidth(text);
		}
		
		
		// Sets the tick interval and restarts the scroll from the right for each new text.
		period = 100;
		drawX = area.x + area.width;  //初始化为矩形的右边界
	}

	
	
	public final void paint(Graphics g) {
		g.setFont(font);

		if (area == null || text == null) {
			return;
		}

		if (segments == null || segments.size() == 0 || colors == null
				|| colors.size() == 0 || segments.size() != colors.size()) {
			return;
		}

		UiRenderer.drawTiledGt(g, area.x, area.y, area.width, area.height);
		
		int x = drawX;
		
		// The clip sits 2 pixels inside each side of the area, so text is hidden at the border.
		g.setClip(area.x + 2, area.y, area.width - 4, area.height);
		
		
		for (int i = 0; i < segments.size(); i++) {
			String s = (String) segments.elementAt(i);
			int c = ((Integer) colors.elementAt(i)).intValue();
			g.setColor(c);
			g.drawString(s, x, area.y + baseline, Graphics.TOP | Graphics.LEFT);
			// Each segment starts where the previous one ended.
			x += font.stringWidth(s);
		}
}
	
	
	public final boolean isEmpty() {
		return text == null ? true : false;
	}	
	
	
	
	public final boolean update() {

		if (tick(host.getSpeed())) {
			 drawX -= 3;
		}

		if (text != null) {

			// Drops the text when its right end passes area.x. For example, with area.x 10 and
			// textWidth 50 this happens once drawX falls below -40.
			if (drawX + textWidth < area.x) {
				text = null;
				segments = null;
				colors = null;
			}

		}
		
		// Always returns true, so the holder keeps updating it even after the text has been
		// dropped.
		return true;

	}
	
	
}
