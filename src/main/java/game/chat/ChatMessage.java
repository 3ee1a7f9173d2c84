/*
 * Holds one chat line: the constructor builds the display text from channel, sender and content
 * and picks its color. layout wraps that text to a width and places the block so it ends at a
 * given y. paint then draws the wrapped lines, with a highlight box when selected. layout must run
 * before paint, because lines stays null until then and paint returns without drawing. Each layout
 * replaces bounds, so getBounds reports the rectangle from the latest layout.
 */
package game.chat;

import app.Rect;

import game.ui.UiRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ChatMessage
{
    /** 消息频道 */
    private int channel;
	
	/** 聊天消息显示的颜色 */
    private int color;
	
	/** 消息发送者 */
    private String sender;
	
	/** 私聊对象 */
    private String recipient;
	
	/** 相关对象的ID */
    private Long targetId;
	
	/** 可见区域 */
    private Rect bounds;
	
	/** 消息文本 */
    private String text;
	
	/** 字体 */
    private Font font;
	
    /** 分行后的聊天消息 */
    private Vector lines;
    
    /**
     * Set through setSelected; when true, paint fills bounds and outlines it before drawing the
     * text.
     */
    private boolean selected;
    
    /**
     * Draw cursor reset to the top-left of bounds on each paint and moved down one line pitch per
     * wrapped line.
     */
    private int textX;
    
    private int textY;
	
    
    /**
     * The channel picks both prefix and color; only channel 1 also places the recipient between sender
     * and text. A channel outside 1 to 6 leaves text null and color 0.
     */
    public ChatMessage(int chan, String sender, String recipient, String text, Long id_)
    {
        // One small system font serves every message; its height fixes lineHeight below.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lines = null;
        selected = false;
        bounds = new Rect();
        channel = chan;
        this.sender = sender;
        this.recipient = recipient;
        targetId = id_;
        switch(chan)
        {
        case 2:
            this.text = (new StringBuffer()).append("[\u4f1a]").append(sender).append(":").append(text).toString();
            color = 16711731;
            break;
        case 3:
            this.text = (new StringBuffer()).append("[\u4e16]").append(sender).append(":").append(text).toString();
            color = 0xffffff;
            break;
        case 1:
            this.text = (new StringBuffer()).append("[\u79c1]").append(sender).append("\u5bf9").append(recipient).append("\u8bf4:").append(text).toString();
            color = 3407616;
            break;
        case 4:
            this.text = (new StringBuffer()).append("[\u961f]").append(sender).append(":").append(text).toString();
            color = 0xffff;
            break;
        case 6:
            color = 0xff00ff;
            this.text = (new StringBuffer()).append("[\u7cfb]").append(sender).append(":").append(text).toString();
            break;
        case 5:
            color = 0xffcc00;
            this.text = (new StringBuffer()).append("[\u56fe]").append(sender).append(":").append(text).toString();
            break;
        }
        // Read after the switch; layout and paint both use lineHeight + 1 as the pitch of one
        // line.
        lineHeight = font.getHeight();
    }

    
    public final String getText()
    {
        return text;
    }
    
    public final int getColor()
    {
        return color;
    }
    
    public final Rect getBounds()
    {
        return bounds;
    }
    
    public final int getChannel()
    {
        return channel;
    }
    
    public final void setSelected(boolean flag)
    {
        selected = flag;
    }
    
    public final String getSender()
    {
        return sender;
    }
    
    public final String getRecipient()
    {
        return recipient;
    }
    
    public final Long getTargetId()
    {
        return targetId;
    }
    
    public final void layout(int x, int y, int width)
    {
        // Wraps into char[] lines, leaving 10 pixels of the given width unused for text.
        lines = UiRenderer.wrapCharLines(text, font, width - 10);
        // The block grows upward from y: with 3 lines and a line height of 12, h is 3 * 13 = 39,
        // so the rectangle spans y - 39 to y.
        int h = lines.size() * (lineHeight + 1);
        bounds = new Rect(x, y - h, width, h);
    }
    
    public final void paint(Graphics g)
    {
        g.setFont(font);
        // The font is set even when nothing is drawn; with no wrapped lines yet, painting stops
        // here.
        if(lines == null || lines.size() == 0)
            return;
        if(bounds == null)
            return;
        if(selected)
        {
            int x = bounds.x;
            int y = bounds.y;
            int w = bounds.width;
            int h = bounds.height;
            g.setColor(86, 80, 77);
            g.fillRect(x, y, w, h);
            g.setColor(125, 108, 110);
            // The outline is an octagon: four sides inset by 2 pixels at each end, joined by four
            // short diagonals that cut the corners.
            g.drawLine(x + 2, y, (x + 2 + w) - 4, y);
            g.drawLine(x + 2, y + h, (x + 2 + w) - 4, y + h);
            g.drawLine(x, y + 2, x, (y + 2 + h) - 4);
            g.drawLine(x + w, y + 2, x + w, (y + 2 + h) - 4);
            g.drawLine(x, y + 2, x + 2, y);
            g.drawLine((x + 2 + w) - 4, y, x + w, y + 2);
            g.drawLine(x + w, (y + 2 + h) - 4, (x + 2 + w) - 4, y + h);
            g.drawLine(x + 2, y + h, x, (y + 2 + h) - 4);
        }
        textX = bounds.x;
        textY = bounds.y;
        for(int i = 0; i < lines.size(); i++)
        {
            // Each element is a char[] produced by wrapCharLines in layout.
            char ch[] = (char[])lines.elementAt(i);
            g.setColor(color);
            g.drawChars(ch, 0, ch.length, textX, textY, 0);
            textY += lineHeight + 1;
        }

    }

    /**
     * Font height cached once in the constructor.
     */
    private int lineHeight;
}
