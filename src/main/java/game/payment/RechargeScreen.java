/*
 * Shows one of several point-account forms chosen by the mode: amount entry (0), recharge records
 * (1), consumption records (2), a supplied text (4) or help (6). init builds the form for the
 * mode, attaches OK and back commands through showScreen, and then sends a default request packet
 * in every mode. commandAction sends the matching request and leaves through finishPurchase or
 * returnToGame. handleMessage rewrites the balance line on the amount form when packet 42006
 * arrives.
 */
package game.payment;

import core.ui.GameScreen;
import core.ui.Host;

import app.net.NmgReader;
import game.GameConfig;
import game.packet.PacketFactory;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Recharge screen (account recharge, records, help)
 *
 */
public final class RechargeScreen extends GameScreen implements CommandListener {
    /**
     * Picks the form in init and the branch in commandAction; a mode without a case in init builds
     * no form.
     */
    private int mode;
    /**
     * amount is sent with payType through buildShowRank. Mode 0 overwrites it from the amount
     * field, while mode 4 sends the value given to its constructor.
     */
    private int amount = 0;
    private int payType = 0;
    private Form mainForm;
    private TextField amountField;
    private TextField timeField;
    private ChoiceGroup dateChoice;
    private ChoiceGroup itemChoice;
    private Form recordForm;

    /**
     * The selected index plus 1 becomes the period in the record request. So index 1 gives 2,
     * which swaps in the time field instead of sending.
     */
    private String[] dateOptions = new String[]{"当天记录", "月记录", "近10天记录"};
    /**
     * Mode 1 replaces this with a single entry in init. In mode 2, getSelectedType maps all three
     * indices to request types.
     */
    private String[] itemOptions = new String[]{"所有客户端游戏消费", "所有WAP游戏消费", GameConfig.gameTitle + "游戏消费"};
    /**
     * Index 1 is the balance line that handleMessage rewrites.
     */
    private String[] messages = new String[]{"请输入\"1-100\"整数充值金额(单位:元)", "当前余额: 请稍候...", "[提示:1元钱可充值" + GameConfig.maxValue + "点点数，每月充值上限为10000点]"};

    private Command okCommand;
    private Command backCommand;
    private String accountText;
    private String[] helpTexts = new String[]{
        "(1)游戏点数：游戏点数是移动梦网游戏频道的为用户提供的一种游戏支付方式，用户可以使用账户中的点数来购买游戏或消费游戏道具。",
        "(2)点数充值：每个用户在移动梦网游戏频道都有自己的账户，用户可以通过话费购买点数的方式给自己的账户充值，1元话费可购买100点点数，单次充值上限100元，即10000点。每日充值上限100元，即10000点。每月充值上限100元即10000点。",
        "(3)点数账户：每个用户的手机号码在移动梦网游戏频道都有一个固定的点数账户，用户可以使用账户内的点数购买游戏和在不同的游戏中购买道具，点数账户并不是用户在某款游戏中的游戏账户。"};

    public RechargeScreen(Host host, int mode) {
        super(host);
        this.mode = mode;
    }

    public RechargeScreen(Host host, String info, int amount, int payType) {
        super(host);
        // Always mode 4, so init shows only the supplied text.
        this.mode = 4;
        accountText = info;
        this.amount = amount;
        this.payType = 1;
    }

    public final void release() {
        super.release();
    }

    public final void init() {
        switch (mode) {
        case 0:
            mainForm = new Form("账户充值");
            amountField = new TextField("请输入", "1", 3, TextField.NUMERIC);
            mainForm.append(amountField);
            // Items must keep this order: field (0), hint (1), newline (2), balance (3), limit
            // note (4). handleMessage deletes by index.
            mainForm.append(messages[0]);
            mainForm.append("\n");
            mainForm.append(messages[1]);
            mainForm.append(messages[2]);
            showScreen(mainForm);
            break;
        case 1:
        case 2:
            if (mode == 1) {
                recordForm = new Form("点数充值记录");
                itemOptions = new String[]{"所有充值记录"};
            } else if (mode == 2) {
                recordForm = new Form("点数消费记录");
            }
            // Both choice groups are exclusive (type 1), with the first entry selected. timeField
            // is only appended after the month option is confirmed.
            dateChoice = new ChoiceGroup("选择日期", 1, dateOptions, null);
            dateChoice.setSelectedIndex(0, true);
            itemChoice = new ChoiceGroup("选择内容", 1, itemOptions, null);
            itemChoice.setSelectedIndex(0, true);
            timeField = new TextField("输入时间，例：201105", "", 6, TextField.NUMERIC);
            recordForm.append(dateChoice);
            recordForm.append(itemChoice);
            showScreen(recordForm);
            break;
        case 4:
            mainForm = new Form("账户充值");
            mainForm.append(accountText);
            showScreen(mainForm);
            break;
        case 6:
            mainForm = new Form("帮助");
            mainForm.append(helpTexts[0]);
            mainForm.append(helpTexts[1]);
            mainForm.append(helpTexts[2]);
            showScreen(mainForm);
            break;
        }
        host.getLoader().send(PacketFactory.buildShowRankDefault());
    }

    private void showScreen(Displayable d) {
        // Fresh commands are made on each call. commandAction matches them by identity, so these
        // fields must hold the commands on the visible form. In MIDP, type 4 is OK and type 2 is
        // back.
        okCommand = new Command("确定", 4, 0);
        backCommand = new Command("返回", 2, 1);

        if (d == mainForm) {
            mainForm.addCommand(okCommand);
            mainForm.addCommand(backCommand);
            mainForm.setCommandListener(this);
            host.getDisplay().setCurrent(mainForm);
        } else if (d == recordForm) {
            recordForm.addCommand(okCommand);
            recordForm.addCommand(backCommand);
            recordForm.setCommandListener(this);
            host.getDisplay().setCurrent(recordForm);
        }
    }

    /**
     * Index 0, 1 and 2 map to types 3, 5 and 13, and anything else to 0; only mode 2 calls this.
     */
    private int getSelectedType() {
        switch (itemChoice.getSelectedIndex()) {
        case 0:
            return 3;
        case 1:
            return 5;
        case 2:
            return 13;
        }

        return 0;
    }

    public final boolean update() {
        return super.update();
    }

    public final boolean handleMessage(NmgReader nr) {
        int packet = nr.getType();

        try {
            int value;

            // The scene is hidden for every incoming packet, before its type is checked.
            host.hideScene();

            switch (packet) {
            case 42006:
                if (mode != 6) {
                    value = nr.getInt(10126);
                    messages[1] = new StringBuffer().append("当前余额: ").append(value).toString();
                    // The first delete removes the old balance line, and the second removes the
                    // limit note, which has shifted into index 3. Re-appending both keeps the
                    // order set up in init.
                    mainForm.delete(3);
                    mainForm.delete(3);
                    mainForm.append(messages[1]);
                    mainForm.append(messages[2]);
                }
                return true;
            default:
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == mainForm) {
            String value;

            if (c == okCommand) {
                switch (mode) {
                case 0:
                    // An empty field sends nothing, and a parsed value of 0 or less returns
                    // without sending.
                    if ((value = amountField.getString()) != null && value.length() > 0) {
                        amount = Integer.parseInt(value);

                        if (amount <= 0) {
                            return;
                        }
                        host.getLoader().send(PacketFactory.buildShowRank(amount, payType));
                        finishPurchase();
                    }
                    break;
                case 4:
                    host.getLoader().send(PacketFactory.buildShowRank(amount, payType));
                    finishPurchase();
                    break;
                case 6:
                    returnToGame();
                    break;
                }
            } else if (c == backCommand) {
                returnToGame();
            }
        } else if (d == recordForm) {
            int month;

            String s;
            int type;

            if (c == okCommand) {
                // A time field in slot 0 means month was chosen before. The trimmed entry needs
                // more than 4 characters, for example 201105, and is sent with period 2.
                if (recordForm.get(0) == timeField) {
                    if ((s = timeField.getString().trim()) != null && s.length() > 4) {
                        switch (mode) {
                        case 1:
                            host.getLoader().send(PacketFactory.buildShowTitle(2, s));
                            finishPurchase();
                            break;
                        case 2:
                            type = getSelectedType();
                            host.getLoader().send(PacketFactory.buildShowTitleWithLevel(2, s, type));
                            finishPurchase();
                            break;
                        }
                    }
                } else {
                    // Day (index 0) gives period 1 and the last option gives 3, both sent with a
                    // null time. Month gives 2 and only swaps the form to the time field, so a
                    // second OK sends it.
                    month = dateChoice.getSelectedIndex() + 1;
                    if (month == 2) {
                        recordForm.deleteAll();
                        recordForm.append(timeField);
                    } else {
                        switch (mode) {
                        case 1:
                            host.getLoader().send(PacketFactory.buildShowTitle(month, (String) null));
                            finishPurchase();
                            break;
                        case 2:
                            type = getSelectedType();
                            host.getLoader().send(PacketFactory.buildShowTitleWithLevel(month, (String) null, type));
                            finishPurchase();
                            break;
                        }
                    }
                }
            } else if (c == backCommand) {
                // Back from the time field re-appends the same two choice groups instead of
                // leaving; back from the choices returns to the game.
                if (recordForm.get(0) == timeField) {
                    recordForm.deleteAll();
                    recordForm.append(dateChoice);
                    recordForm.append(itemChoice);
                } else {
                    returnToGame();
                }
            }
        }
    }

    private void finishPurchase() {
        // Scene 0 is shown before this screen is removed and the canvas becomes current.
        host.showScene(0);
        returnToGame();
    }

    private void returnToGame() {
        // The screen leaves the stack before the canvas becomes current again.
        host.getScreens().remove(this);
        host.getDisplay().setCurrent(host.getThis());
    }
}
