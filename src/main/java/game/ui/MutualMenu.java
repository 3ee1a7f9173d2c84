/*
 * Shows a centered popup list of actions on a unit (attack, view, whisper, trade, add friend, team
 * invite, guild invite, back) and carries out the chosen one. init builds the ListMenu from
 * firstMenus. handleInput turns touches and keys into handleSelection calls, which add
 * actionOffset to the highlighted row to get an action number. Each action other than attack and
 * back uses the unit given to the two-argument constructor, or else the player's current target
 * from the screen manager, and does nothing while neither exists. A finished action removes this
 * screen from the host's screen stack.
 */
package game.ui;

import core.ui.GameScreen;
import core.ui.Host;
import core.ui.ScreenMessage;
import app.battle.unit.Unit;
import game.chat.ChatScreen;
import game.packet.PacketFactory;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 人物互动->人物菜单
 * 功能:攻击,信息,密语,交易,好友,组队,组会
 */

public final class MutualMenu extends GameScreen
{
    private Font fontMain= null; //主字体
    private ListMenu t_Menus =null; //文本菜单
    /**
     * Holds SELECT_LEVEL once init has run and SELECT_USEID after a second-level list replaces the
     * first; it is 0 before init.
     */
    private int status =0; //当前状态
    /**
     * First-level row picked in handleSelection, used as the index into secondMenus.
     */
    private int curindex = 0; //当前索引
    private Unit target =null;
    /**
     * Added to the selected row to form the action number tested in handleSelection: with 0, row 0
     * is attack; with 1, row 0 becomes action 1, view.
     */
    private int actionOffset = 0; //标识
    private final static int SELECT_LEVEL=1; //一级目录选择
    private final static int SELECT_USEID=2; //二级目录选择
    /**
     * Eight-entry menu kept by the one-argument constructor; there, with actionOffset 0, the row index
     * equals the action number.
     */
    private String[] firstMenus={"1.攻击","2.查看","3.密语","4.交易","5.加为好友","6.邀请组队","7.邀请帮会","0.返回"}; //一级菜单
    /**
     * One sub-array per first-level row, indexed by the selected row, so its length must match
     * firstMenus; an empty sub-array sends that row straight to its action instead of opening a
     * second-level list.
     */
    private String[][] secondMenus={{},{},{},{},{},{},{},{}}; //二级菜单
    public MutualMenu(Host gui,Unit target)
    {
        super(gui);
        super.name="MutualMenu";
        this.target=target;
        // Attack is dropped when a specific unit is given; actionOffset must stay 1 to keep the
        // row-to-action mapping.
        firstMenus= new String[]{"1.查看", "2.密语", "3.交易", "4.加为好友", "5.邀请组队", "6.邀请帮会", "0.返回"};
        // Seven empty sub-arrays, one per entry of the shortened menu above.
        secondMenus= (new String[][]{{},{},{},{},{},{},{}});
        this.actionOffset=1;
    }

    /**
     * Does nothing; this screen reads its input in handleInput.
     */
    public void handleKey(int delta)
    {

    }

    public MutualMenu(Host gui)
    {
        super(gui);
        super.name="MutualMenu";
        // Keeps the field's eight-entry menu, so row 7 maps to action 7 (back).
        actionOffset=0;
    }

    public void init()
    {
        // The font must be read first, because the menu's width, row height and position are all
        // measured with it.
        fontMain = host.getFont();
        t_Menus =new ListMenu(firstMenus,fontMain);  //文本菜单
        // Width is the pixel width of entry 4 plus 30 px of padding, so entry 4 must exist in
        // every menu built here.
        t_Menus.setWidth(fontMain.stringWidth(firstMenus[4])+30);
        t_Menus.setRowHeight(fontMain.getHeight()+4);
        // Centers the box: with a 240x320 screen, entry 4 of 60 px and a 16 px font, the width is
        // 90 and x=(240-90)/2=75; rows are 20 px, so eight rows give y=(320-160)/2=80.
        t_Menus.setPosition((host.getWidth()- (fontMain.stringWidth(firstMenus[4])+30))/2, (host.getHeight()-(fontMain.getHeight()+4)*firstMenus.length)/2);

        status = SELECT_LEVEL;
    }

    /**
     * 绘制菜单
     */
    public void paint(Graphics g)
    {
        if(t_Menus!=null)
            t_Menus.paint(g);
    }

    /**
     * 处理点击事件
     */
    public boolean handleInput()
    {
        //处理触摸操作
        if(host.isKeyDown(14)){
            // A touch inside the menu is handled as a selection and one outside closes the screen;
            // key 14 is then consumed and true returned, so the key branches below do not run for
            // this touch.
            int x=host.getInput().x;
            int y=host.getInput().y;
            if(t_Menus!=null&&t_Menus.handleTouch(x,y)){ 	//如果在菜单内则处理菜单被点击操作
                handleSelection();
            }else{
                close();
            }
            consume(14);
            return true;
        }

        //处理按键事件
        if(host.isKeyDown(16)) //下
        {
            if(t_Menus!=null)
                t_Menus.selectNext(); 		//选择下一个菜单

            host.clearKeys();			//清除按键状体
        }else if(host.isKeyDown(15)){ //上
            if(t_Menus!=null)
                t_Menus.selectPrevious(); 	//选择上一个菜单
            host.clearKeys();			//清除按键状体
        }else if(host.isKeyDown(19) || host.isKeyDown(12)){ //确认
            handleSelection();
        }else if(host.isKeyDown(13)){ //取消
            close();
        }

        // Let the menu handle its own input untill it consumes the game key
        //处理菜单内部的按键
        if(t_Menus!=null && t_Menus.handleInput(host)){
            // The menu's own input check runs on every call, after the key branches above, and a
            // true result is handled as a selection as well.
            handleSelection(); 			// Handle any new command the menu might have sent us
        }

        // Returns false on every path except the touch path.
        return false;
    }

    /**
     * 处理菜单切换操作
     */
    private void handleSelection()
    {
        if(status== SELECT_LEVEL){

            // The stored row decides below whether a second-level list exists.
            curindex=t_Menus.getSelectedIndex();

            // A non-empty sub-array swaps the first-level list for a second-level list sized and
            // centered the same way, using that list's first entry for the width.
            if(secondMenus[curindex].length != 0)
            {
                //构造新菜单
                if(secondMenus[curindex].length != 0)
                {
                    t_Menus = new ListMenu(secondMenus[curindex], fontMain);
                    t_Menus.setWidth(fontMain.stringWidth(secondMenus[curindex][0])+30);
                    t_Menus.setRowHeight(fontMain.getHeight()+4);
                    t_Menus.setPosition((host.getWidth() - (fontMain.stringWidth(secondMenus[curindex][0])+30))/2, (host.getHeight()-(fontMain.getHeight()+4)*secondMenus[curindex].length)/2);
                    // In SELECT_USEID, handleSelection only clears keys.
                    status = SELECT_USEID;
                }
            }
            else
            {
                // Action number = row + actionOffset. Under the two-argument constructor, row 0
                // ("1.查看") gives 0+1=1, the view branch.
                if(t_Menus.getSelectedIndex()+actionOffset==0) //攻击
                {
                    // Attack reads only the player's current target, never the constructor's unit;
                    // with no target it returns at once, so the screen stays open and keys are not
                    // cleared.
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    // Sends a ScreenMessage with code 301, tagged with this screen's name, then
                    // closes.
                    ScreenMessage msg = new ScreenMessage(301, name);
                    send(msg);

                    host.getScreens().remove(this);
                    host.clearKeys();
                    return;
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==1) //查看
                {
                    if(target!=null)
                    {
                        // A given unit takes priority: the view request goes out with its
                        // objectId, scene 0 is shown, and the screen closes.
                        host.getLoader().send(PacketFactory.buildViewPlayer(target.objectId));
                        host.showScene(0);
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    // Without a given unit, the player's current target is used; if there is none,
                    // the menu stays open.
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    host.getLoader().send(PacketFactory.buildViewPlayer(host.getScreenManager().player.target.objectId));
                    host.showScene(0);
                    // This fallback path does not clear keys itself; the clearKeys after the if
                    // chain does.
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==2) //密语
                {
                    if(target!=null)
                    {
                        // Opens a chat screen for the unit's caption and objectId with mode
                        // argument 1, pushed before this menu is removed.
                        ChatScreen chScreen = new ChatScreen(host, target.caption, target.objectId, 1);
                        host.getScreens().push(chScreen);
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    ChatScreen chScreen = new ChatScreen(host, host.getScreenManager().player.target.caption, host.getScreenManager().player.target.objectId, 1);
                    host.getScreens().push(chScreen);
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==3) //交易
                {
                    if(target!=null)
                    {
                        host.getLoader().send(PacketFactory.buildTradeRequest(target.objectId));
                        // After the trade request is sent, the scene is switched using
                        // LoadingScreen.MODE_SWORD.
                        host.showScene(LoadingScreen.MODE_SWORD);
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    host.getLoader().send(PacketFactory.buildTradeRequest(host.getScreenManager().player.target.objectId));
                    host.showScene(LoadingScreen.MODE_SWORD);
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==4) //加为好友
                {
                    if(target!=null)
                    {
                        // The friend request carries both the objectId and the caption.
                        host.getLoader().send(PacketFactory.buildAddFriend(target.objectId,target.caption));
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    host.getLoader().send(PacketFactory.buildAddFriend(host.getScreenManager().player.target.objectId,host.getScreenManager().player.target.caption));
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==5) //邀请组队
                {
                    if(target!=null)
                    {
                        // The team invite needs only the unit's objectId.
                        host.getLoader().send(PacketFactory.buildTeamInvite(target.objectId));
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    host.getLoader().send(PacketFactory.buildTeamInvite(host.getScreenManager().player.target.objectId));
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==6) //邀请帮会
                {
                    if(target!=null)
                    {
                        // The guild invite is sent by objectId.
                        host.getLoader().send(PacketFactory.buildInviteMemberById(target.objectId));
                        host.getScreens().remove(this);
                        host.clearKeys();
                        return;
                    }
                    if(host.getScreenManager().player.target == null)
                    {
                        return;
                    }
                    host.getLoader().send(PacketFactory.buildInviteMemberById(host.getScreenManager().player.target.objectId));
                    host.getScreens().remove(this);
                }
                else if (t_Menus.getSelectedIndex()+actionOffset==7) //返回
                {
                    // Action 7 (back) removes the menu without any packet; keys are cleared below.
                    host.getScreens().remove(this);
                }
            }
        }//end if
        else if(status ==SELECT_USEID){


        }//end else if
        // Reached by every branch that did not return early, so keys are cleared once per handled
        // selection.
        host.clearKeys();
    }


    /**
     * Used for cancel and for touches outside the menu.
     */
    private void close()
    {
        host.getScreens().remove(this);
        host.clearKeys();
    }

    public boolean update() {
        // Always returns false.
        return false;
    }
}
