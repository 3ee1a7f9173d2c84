/*
 * Application entry point that, before creating the game canvas, copies optional application
 * descriptor properties into GameConfig statics and adjusts them for some handset values. Each
 * property overrides its default only when present, and the canvas is constructed only after all
 * of them are applied. The lifecycle methods stop the attack sound on pause, clear key state on
 * start, and ask the canvas's loader for a stats report before exit.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SanJie extends MIDlet {
    private GameCanvas canvas;

    public SanJie() {
        String props;
        SanJie midlet = this;
        if ((props = getAppProperty("ChannelID")) != null) {
            GameConfig.channelId = props;
        }
        if ((props = midlet.getAppProperty("Auth")) != null) {
            GameConfig.serverAddress = props;
            // Auth sets both the server address and the canvas's static server URL.
            GameCanvas.serverUrl = props;
        }
        if ((props = midlet.getAppProperty("Ver")) != null) {
            GameConfig.version = props;
        }
        // 根据渠道不同，名字也不同
        if (!GameConfig.channelId.equals("1000")) {
            GameConfig.gameTitle = "隋唐英雄";
        }
        if ((props = midlet.getAppProperty("JumpUrl")) != null) {
            GameConfig.forumUrl = props;
        }

        // Built after ChannelID and Ver are read, so the help text shows their final values; one
        // Handset value replaces it below.
        GameConfig.helpText = "操作方式\n" + "方向键：行走、菜单选择\n" + "左软键：确定\n" + "右软键：取消对话框、打开系统菜单\n"
                + "数字1-9键：使用快捷栏技能和物品\n" + "数字0键：取消目标选择\n" + "*键：切换目标\n" + "#键：打开附近玩家列表,焦点切换至玩家列表之上\n" + "\n游戏版本："
                + GameConfig.version + "\n" + "游戏渠道：" + GameConfig.channelId + "\n"
                + "客服热线：4000000000\n" + "客服邮箱: service@support.example";
        if ((props = midlet.getAppProperty("Handset")) != null) {
            String operator;
            // The carrier property is tried first, then the platform name; handsetInfo joins the
            // Handset value with whichever is found.
            if ((operator = System.getProperty("com.mot.carrier.URL")) == null) {
                operator = System.getProperty("microedition.platform");
            }
            if (operator != null) {
                GameConfig.handsetInfo = props + " " + operator;
                GameConfig.handsetModel = props;
            } else {
                GameConfig.handsetInfo = props + " null";
                GameConfig.handsetModel = "null";
            }

            // handsetModel holds the Handset value, or "null" when neither system property exists.
            if (GameConfig.handsetModel.indexOf("Moto") != -1) {
                GameConfig.paused = true;
            }

            // Besides the substring test above, this exact Handset value also sets paused.
            if (props.equals("SanJieSonyericssonW958C")) {
                GameConfig.paused = true;
            }

            if (props.equals("SanJieNokiaN97")) {
                GameConfig.helpText = "当点击屏幕下方，左右侧的两个按键时，可以打开相应的系统菜单\n"
                        + "当点击屏幕下方，左右侧的两个按键时，可以打开相应的系统菜单\n"
                        + "玩家可以点击屏幕中的任意按钮发送指令，进行游戏\n" + "当点击对话框右上角的”x”可以关闭当前对话框\n"
                        + "个别对话框中有箭头，点击左右箭头，可以进行翻页\n" + "通过点击屏幕中任意可行走位置，角色会自动走到该区域。\n"
                        + "点击想要任何怪物，NPC，人物，都会将焦点切换到该NPC 怪物，人物身上。\n"
                        + "当玩家点击焦点NPC时，将和NPC触发对话进行相应的互动。\n"
                        + "当玩家点击焦点人物（其他玩家），将打开与玩家的交互菜单进行互动。\n"
                        + "当玩家点击焦点怪物是，将对怪物进行自动攻击，此时玩家可以点击相应的技能使用。游戏版本："
                        + GameConfig.version + "\n" + "游戏渠道：" + GameConfig.channelId + "\n" + "客服热线：4000000000\n"
                        + "客服邮箱: service@support.example";
            }
        }

        if ((props = midlet.getAppProperty("Softleft")) != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
            // propagates out of the constructor.
            GameConfig.leftSoftKeyCode = Integer.parseInt(props);
        }

        if ((props = midlet.getAppProperty("Softright")) != null) {
            GameConfig.closeKeyCode = Integer.parseInt(props);
        }

        if ((props = midlet.getAppProperty("Highmemory")) != null) {
            // For this and the next two flags, any value other than exactly "true" sets false,
            // while an absent property keeps the default.
            if (props.equals("true")) {
                GameConfig.highMemory = true;
            } else {
                GameConfig.highMemory = false;
            }
        }

        if ((props = midlet.getAppProperty("Region")) != null) {
            if (props.equals("true")) {
                GameConfig.connected = true;
            } else {
                GameConfig.connected = false;
            }
        }

        if ((props = midlet.getAppProperty("Simu")) != null) {
            if (props.equals("true")) {
                GameConfig.musicEnabled = true;
            } else {
                GameConfig.musicEnabled = false;
            }
        }

        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    protected void destroyApp(boolean arg0) {
        // Queues the stats report through the canvas's loader before telling the platform the app
        // is done.
        canvas.getLoader().reportStats();
        notifyDestroyed();
    }

    protected void pauseApp() {
        GameConfig.attackSound.stop();
    }

    protected void startApp() {
        if (canvas != null) {
            // Clears held key state each time the platform starts or resumes the app.
            canvas.clearKeys();
        }
    }
}
