/*
 * Shows a centered yes/no dialog after a network failure. Whichever answer is confirmed, the game
 * restarts through the host and this screen is removed; a yes also clears GameConfig.soundLoaded
 * first. init must run before input arrives, because it creates the dialog that paint and the
 * input handlers check for.
 */
package game.ui;

import core.ui.GameScreen;
import core.ui.Host;
import game.GameConfig;
import javax.microedition.lcdui.Graphics;

/**
 * 断线重连提示框
 */
public final class ReloginDialog extends GameScreen {
    private ConfirmItem dialog = null;   // 确认对话框
    private String message; // 断线信息提示框

    public ReloginDialog(Host gui) {
        super(gui);
    }

    /*
     * 创建一个断线重连对话框
     * @param gui
     * @param message 信息
     */
    public ReloginDialog(Host gui, String message) {
        super(gui);
        this.message = message;
    }

    public void init() {

        if (message == null) {
            // A null message, from either constructor, falls back to the default prompt.
            message = "网络故障,是否需要快重新登陆?";
        }

        // 创建一个确认对话框
        dialog = new ConfirmItem(host, message, host.getWidth(), "relogin");
        // 设置对话框的位置
        dialog.setPosition((host.getWidth() - dialog.getWidth())/2, (host.getHeight() - dialog.getHeight())/2);

    }


    public void paint(Graphics g) {

        // 绘制对话框
        if(dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * 确认屏幕
     */
    private void confirmRelogin() {
        // Both branches restart and remove the screen. They differ only in that yes clears
        // GameConfig.soundLoaded before the restart.
        if (dialog.isYesSelected()) {
            // 重新启动
            GameConfig.soundLoaded = false;
            host.restartGame();
            host.getScreens().remove(this);
        } else {
            // 用户选择取消
            host.restartGame();
            host.getScreens().remove(this);
        }
    }

    /**
     * 接收用户事件
     */
    public boolean handleInput() {
        // 触摸
        if (host.isKeyDown(14)) {
            // The touch is consumed before the hit test, so a tap outside the dialog still returns
            // true and goes no further.
            consume(14);
            int x = host.getInput().x;
            int y = host.getInput().y;
            if(dialog!=null&&dialog.handleClick(x, y)) {
                confirmRelogin();
            }
            return true;
        }

        // 处理按键确定的事件
        if(host.isKeyDown(19) && dialog != null) {
            // Key 19 acts on whichever answer is highlighted; keys 17 and 18 only move the
            // highlight to yes or no.
            confirmRelogin();
            super.consume(19);
            return true;
        }
        // 选择确认
        if(host.isKeyDown(17) && dialog != null) {
            super.consume(17);
            dialog.setYesSelected(true);
            return true;
        }
        // 选择取消
        if(host.isKeyDown(18) && dialog != null) {
            super.consume(18);
            dialog.setYesSelected(false);
            return true;
        }

        // Unhandled keys return false.
        return false;
    }
}
