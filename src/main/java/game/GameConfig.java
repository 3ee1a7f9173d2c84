/*
 * Holds the game's global settings and shared state as public static fields that any class reads
 * and writes directly, with no instances. Most fields are plain defaults: flags, key codes, record
 * store names, string keys for stored values, selection indices, counters and message texts. The
 * static initializer builds the color-name table. Field initializers run in source order, so
 * derived fields see earlier values as they stand at class load. The UI image and button arrays
 * start null and are filled by GameCanvas's constructor.
 */
package game;

import app.battle.unit.SoundPlayer;
import app.battle.unit.StaticSprite;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

//Configurations
public final class GameConfig {
  //是否开启音乐
  public static boolean musicEnabled = true;

  /**
   * Copied into helpText when the class loads, so changing it later leaves the help text showing
   * the old value.
   */
  public static String version = "0.5.5"; //版本号
  /**
   * Empty by default. PurchaseScreen treats empty or null account or password as "no credentials"
   * and takes the request path instead of sending directly.
   */
  public static String userAccount = ""; //用户名
  public static String userPassword = ""; //密码
  /**
   * GameCanvas compares this against three ids to decide on the splash screen, and BillingScreen
   * sends it in packet 41002. The default matches none of the three, so the default start calls
   * restart.
   */
  public static String channelId = "0001"; //channel id(渠道id)
  public static String serverAddress = null; //服务器(server)地址
  public static boolean highMemory = false; //高内存
  public static boolean connected = false; //是否连接
  public static boolean paused = false; //是否暂停
  public static short screenType = 2; //类型
  public static String lastError = "NULL"; //最后错误
  public static String handsetModel = ""; //机型
  public static String handsetInfo = ""; //机型和平台

  /**
   * PurchaseScreen compares raw key codes from handleKey against closeKeyCode to close itself, not
   * a game action.
   */
  public static int leftSoftKeyCode = -6; //左软键码
  public static int closeKeyCode = -7; //结束键码

  public static boolean debugMode = false; //调试模式

  public static boolean soundEnabled = false; //是否开启声音

  /**
   * Names of five separate record stores; MIDP limits record store names to 32 characters, and
   * each of these fits.
   */
  public static String rmsStoreName = "SanJie3_RMS"; //RMS(1)存储名
  public static String rmsMapStoreName = "SanJie3_RMS_MAP"; //RMS(2)存储名：MAP存储名
  public static String rmsPngStoreName = "SanJie3_RMS_PNG"; //RMS(3)存储名：PNG存储名
  public static String rmsModStoreName = "SanJie3_RMS_MOD"; //RMS(4)存储名：MOD存储名
  public static String rmsBinStoreName = "SanJie3_RMS_BIN"; //RMS(5)存储名：BIN存储名

  public static boolean firstRun = true; //是否第一次运行

  /**
   * Keys for values kept in the host's storage. PurchaseScreen looks up crackKey with loadString
   * and treats null as nothing stored.
   */
  public static String accountKey = "account"; //账户键
  public static String passwordKey = "password";
  public static String crackKey = "crack";
  public static String dymKey = "dymkey";
  public static String phoneKey = "phone";
  public static String resourceKey = "resource";
  public static String accountListKey = "accountlist";
  public static String passwordListKey = "passwordlist";
  public static String skillKey = "skill";
  public static String soundKey = "sound";
  public static String searchKey = "search";
  public static String gameIpKey = "gameip";
  public static String gameIdKey = "gameid";
  public static String gameRoleIdKey = "gameroleid";
  public static String gameHeroIndexKey = "gameheroindex";
  public static String flyingTipsKey = "flyingtips";

  public static int fontSize = 4; //字号(字体大小)
  public static boolean soundLoaded = false;
  public static String playerName = "";
  public static String playerId = "";
  public static int gridWidth = 12;
  public static int gridHeight = 12;
  public static long bytesReceived = 0L;
  public static long bytesSent = 0L;
  public static long launchTime = 0L;
  public static long frameTime = 0L;
  public static int tickCount = 0;
  public static int maxValue = 100; //最大值
  public static String tipText = "";
  public static String noticeText = "";
  public static String forumUrl = "http://forum.example/bbs/wml/fcs.jw?act=listall&forumId=7281";

  public static int levelCounts[] = {1000, 1000, 1000};
  public static byte mapData[] = null;
  public static int tileSize = 24;
  public static int backgroundColor = 10783589;
  public static int maxHp = 100;

  //颜色名称表
  public static Hashtable colorNames;
  static {
    // Maps lowercase color names to packed RGB ints. They are boxed as Integer because a CLDC
    // Hashtable holds only objects. transparent is the only negative entry, having just the top
    // byte set, so callers can tell it apart from any 24-bit color.
    colorNames = new Hashtable();

    colorNames.put("black", new Integer(0));
    colorNames.put("green", new Integer(2056960));
    colorNames.put("silver", new Integer(12632256));
    colorNames.put("lime", new Integer(65280));
    colorNames.put("gray", new Integer(8421504));
    colorNames.put("olive", new Integer(8421376));
    colorNames.put("white", new Integer(16777215));
    colorNames.put("yellow", new Integer(16577283));
    colorNames.put("maroon", new Integer(8388608));
    colorNames.put("navy", new Integer(128));
    colorNames.put("red", new Integer(16730197));
    colorNames.put("blue", new Integer(255));
    colorNames.put("purple", new Integer(8388736));
    colorNames.put("teal", new Integer(32896));
    colorNames.put("fuchsia", new Integer(16711935));
    colorNames.put("aqua", new Integer(65535));
    colorNames.put("transparent", new Integer(-16777216));
  }

  public static String whisperName = null; //私聊对象
  /**
   * A boxed Long, so it can start as null just as whisperName does.
   */
  public static Long whisperId = null; //私聊对象id
  public static int targetIndex = 0; //目标索引
  public static int skillIndex = 0; //技能索引
  public static int itemIndex = 0; //道具索引
  public static int rowIndex = 0; //行索引
  public static int columnIndex = 0; //列索引
  public static int pageIndex = 0; //页索引
  public static int cursorIndex = 0; //游标索引
  public static int scrollIndex = 0; //滚动索引
  public static int selectIndex = 0; //选择索引

  /**
   * Looked up by position, so reordering entries changes which message a given index shows.
   */
  public static String errorMessages[] = {"你不能在安全区攻击其他玩家", "你需要选择一个目标", "你离的太远了", "你不能攻击队友", "你不能攻击友善的目标", "你只能对自己施放这个技能", "你只能对队友或自己施放这个技能", "你不能对敌人施放这个技能", "指定的快捷栏不存在!", "快捷栏技能不存在!", "快捷栏道具不足!", "快捷栏为空!", "你不是队长!", "未到技能冷却时间!"};
  /**
   * Built once at class load. It can read version and channelId because both are declared above; a
   * field declared after this one would still be null here.
   */
  public static String helpText = new StringBuffer().append("操作方式\n方向键：行走、菜单选择\n左软键：确定\n右软键：取消对话框、打开系统菜单\n数字1-9键：使用快捷栏技能和物品\n数字0键：取消目标选择\n*键：切换目标\n#键：打开附近玩家列表,焦点切换至玩家列表之上\n\n游戏版本：").append(version).append("\n").append("游戏渠道：").append(channelId).append("\n").append("客服热线：4000000000\n").append("客服邮箱: service@company.example").toString();
  public static String gameTitle = "三界外传";
  public static Image uiImages[] = null; //UI形象
  public static Image uiImagesAlt[] = null; //UI形象备用
  public static StaticSprite buttons[] = null; //UI精灵
  public static String dialogTexts[] = {"{!}", "{?}", "{x}"}; //UI对话框

  public static boolean autoConnect = true; //自动连接
  public static boolean showTips = true; //显示提示
  public static boolean reconnecting = false; //重新连接中
  public static Vector messageQueue = new Vector(); //消息队列
  public static String notices[] = null; //公告
  public static String textArray[];
  /**
   * Five slots, all zero at start.
   */
  public static int mutedChannels[] = new int[5]; //屏蔽频道
  public static boolean shopOpen = false; //是否打开商店
  public static boolean battleReady = true; //是否对战准备就绪
  /**
   * Created when the class first loads, so the sound object exists before any screen asks for it.
   */
  public static SoundPlayer attackSound = new SoundPlayer("/sound/attack.wav"); //攻击声音
  public static boolean vibrateOn = true; //是否震动开启
  public static boolean notifyOn = true; //是否通知开启
  public static Vector pendingMessages = new Vector(); //待定消息
  public static String pendingText = ""; //待定文本

  public static String helpTips[] = { //帮助提示
    "使用*健可以在附近几个可选目标中来回切换。",
    "按OK键可以和目标进行交互，或者战斗。",
    "如果你在某一个场景无法移动，能使用系统功能中的脱离卡死功能。"
  };
}
