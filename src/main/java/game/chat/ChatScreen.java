/*
 * Lets the player compose one chat message: init builds a target field, a content field limited to
 * 30 characters and two buttons, handleInput routes taps and keys, and sendMessage checks the
 * fields, sends one packet and closes the screen. init must run before paint or handleInput, since
 * the widgets are created there. The active element is held in the fields' focus flags and the
 * buttons' pressed flags; the branches for keys 15 to 18 set all four flags together. Closing
 * removes the screen from the host's screen list.
 */
package game.chat;

import app.net.NmgReader;
import app.net.NmgWriter;
import app.net.SocketClient;

import core.ui.GameScreen;
import core.ui.Host;

import game.GameConfig;
import game.packet.PacketFactory;

import game.ui.Button;
import game.ui.MessageDialog;
import game.ui.TextField2;
import game.ui.UiRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen for writing one chat message: a target field, a content field, a send button
 * (sendButton) and a cancel button.
 */
public final class ChatScreen extends GameScreen
{

    private Button sendButton;
    private Button cancelButton;
    private TextField2 targetField;
    private TextField2 contentField;
	private int channel;
	/**
	 * Sent with the packet only while the entered target still equals originalTarget.
	 */
	private Long targetId;
	/**
	 * Target given to the constructor; sendMessage compares the entered target with it.
	 */
	private String originalTarget;
	/**
	 * Latches true once a send sees a different target; nothing here sets it back to false.
	 */
	private boolean changed;
	private Font font;                               

	public ChatScreen(Host host, String target, Long id_, int chan)
    {
        super(host);
        font = null;
        changed = false;
        originalTarget = target;
        targetId = id_;
        channel = chan;
    }

    public final void init()
    {
        font = host.getFont();
        sendButton = new Button(host, 4);
        cancelButton = new Button(host, 1);
        sendButton.setPosition(20, host.getHeight() - sendButton.getHeight() - 20);
        // Both buttons sit on the same row, whose y comes from sendButton's height.
        cancelButton.setPosition((host.getWidth() - cancelButton.getWidth()) - 20, host.getHeight() - sendButton.getHeight() - 20);
        // The target field starts with originalTarget and holds the initial focus.
        targetField = new TextField2("\u804A\u5929\u5BF9\u8C61\uFF1A", host.getWidth() - 30, null);
        targetField.setPosition(15, 20);
        targetField.setInputMode(0);
        targetField.setText(originalTarget);
        targetField.setFocused(true);
        contentField = new TextField2("\u804A\u5929\u5185\u5BB9\uFF1A", host.getWidth() - 30, null);
        contentField.setPosition(15, targetField.getY() + targetField.getTotalHeight() + 10);
        // Content height takes what is left of the screen: with height 320, button height 30 and
        // target total height 40, it is 320 - 30 - 40 - 100 = 150.
        contentField.setHeight((host.getHeight() - sendButton.getHeight() - targetField.getTotalHeight()) - 100);
        contentField.setInputMode(0);
        contentField.setMaxChars(30);
        // Channels 2 to 5 get a fixed target label and a locked field; channels 1, 6 and any other
        // keep originalTarget editable.
        if(channel == 2 || channel == 3 || channel == 4 || channel == 5)
        {
            if(channel == 2)
            {
                targetField.setText("\u5E2E\u4F1A");
            } else
            if(channel == 3)
            {
                targetField.setText("\u4E16\u754C");
            } else
            if(channel == 4)
            {
                targetField.setText("\u961F\u4F0D");
            } else
            if(channel == 5)
            {
                targetField.setText("\u5730\u56FE");
            }
            targetField.lock(true);
        }
    }

    public final void paint(Graphics g)
    {
        g.setFont(font);
        UiRenderer.drawBackPanel(g, 0, 0, host.getWidth(), host.getHeight());
        targetField.paint(g);
        contentField.paint(g);
        sendButton.paint(g);
        cancelButton.paint(g);
    }

    public final boolean handleMessage(NmgReader reader)
    {
        return false;
    }

    public final void handleKey(int tick)
    {
    }

    public final boolean handleInput()
    {
        // Key 14 is read with the host's input position and hit-tested against send, cancel,
        // target and content in that order; only this branch returns true.
        if(host.isKeyDown(14))
        {
            int mx = host.getInput().x;
            int my = host.getInput().y;
            if(sendButton.contains(mx, my))
            {
                sendMessage();
            } else
            if(cancelButton.contains(mx, my))
            {
                close();
            } else
            if(targetField.hitTest(mx, my))
            {
                targetField.setFocused(true);
                contentField.setFocused(false);
                targetField.show(host.getDisplay(), host.getThis());
            } else
            if(contentField.hitTest(mx, my))
            {
                targetField.setFocused(false);
                contentField.setFocused(true);
                contentField.show(host.getDisplay(), host.getThis());
            }
            host.releaseKey(14);
            return true;
        }
        // From the content field this goes back to the target field; from either pressed button it
        // returns to the content field.
        if(host.isKeyDown(15))
        {
            if(contentField.isFocused())
            {
                targetField.setFocused(true);
                contentField.setFocused(false);
                sendButton.setPressed(false);
                cancelButton.setPressed(false);
                host.clearKeys();
            } else
            if(sendButton.isPressed())
            {
                targetField.setFocused(false);
                contentField.setFocused(true);
                sendButton.setPressed(false);
                cancelButton.setPressed(false);
                host.clearKeys();
            } else
            if(cancelButton.isPressed())
            {
                targetField.setFocused(false);
                contentField.setFocused(true);
                sendButton.setPressed(false);
                cancelButton.setPressed(false);
                host.clearKeys();
            }
        } else
        if(host.isKeyDown(16))
        {
            if(targetField.isFocused())
            {
                targetField.setFocused(false);
                contentField.setFocused(true);
                sendButton.setPressed(false);
                cancelButton.setPressed(false);
                host.clearKeys();
            } else
            if(contentField.isFocused())
            {
                targetField.setFocused(false);
                contentField.setFocused(false);
                sendButton.setPressed(true);
                cancelButton.setPressed(false);
                host.clearKeys();
            }
        } else
        if(host.isKeyDown(17))
        {
            if(cancelButton.isPressed())
            {
                targetField.setFocused(false);
                contentField.setFocused(false);
                sendButton.setPressed(true);
                cancelButton.setPressed(false);
                host.clearKeys();
            }
        } else
        if(host.isKeyDown(18))
        {
            if(sendButton.isPressed())
            {
                targetField.setFocused(false);
                contentField.setFocused(false);
                sendButton.setPressed(false);
                cancelButton.setPressed(true);
                host.clearKeys();
            }
        } else
        if(host.isKeyDown(19))
        {
            if(targetField.isFocused())
            {
                targetField.show(host.getDisplay(), host.getThis());
                host.clearKeys();
            } else
            if(contentField.isFocused())
            {
                contentField.show(host.getDisplay(), host.getThis());
                host.clearKeys();
            } else
            if(sendButton.isPressed())
            {
                sendMessage();
                host.clearKeys();
            }
        } else
        if(host.isKeyDown(12))
        {
            sendMessage();
            host.clearKeys();
        } else
        if(host.isKeyDown(13))
        {
            close();
            host.clearKeys();
        }
        return false;
    }

    public final boolean update()
    {
        return false;
    }

    private void sendMessage()
    {
        String target = targetField.getText().trim();
        String content = contentField.getText().trim();
        // Both fields must be non-empty after trimming; otherwise a dialog opens and nothing is
        // sent.
        if(target.length() <= 0)
        {
            new MessageDialog(host, "\u4F60\u9700\u8981\u8F93\u5165\u804A\u5929\u5BF9\u8C61\u7684\u6635\u79F0\u3002");
            return;
        }
        if(content.length() <= 0)
        {
            new MessageDialog(host, "\u4F60\u9700\u8981\u8F93\u5165\u804A\u5929\u5185\u5BB9\u3002");
            return;
        }
        if(!target.equals(originalTarget))
            changed = true;
        // For channel 1, GameConfig keeps the entered name and the targetId as it stood before the
        // clearing below.
        if(channel == 1)
        {
            GameConfig.whisperName = target;
            GameConfig.whisperId = targetId;
        }
        if(changed)
            targetId = null;
        // 构造聊天消息包并发送
        SocketClient client = host.getLoader();
        // Packet 29000 carries the channel under 3009, the target under 3011, the content under
        // 3010 and, when still kept, the id under 3014.
        NmgWriter packet = PacketFactory.newPacket(29000);
        packet.putInt(3009, channel);
        if(target != null)
            packet.putString(3011, target);
        packet.putString(3010, content);
        if(targetId != null)
            packet.putLong(3014, targetId);
        client.send(packet);
        // The screen closes right after sending. handleMessage ignores every packet, so no reply is
        // awaited here.
        close();
    }

    private void close()
    {
        // Dropping this screen from the host's list ends it, and cleared keys keep the last press
        // from reaching the screen below.
        host.getScreens().remove(this);
        host.clearKeys();
    }

}
