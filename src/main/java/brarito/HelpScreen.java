/*
 * Shows a text form, either the game instructions or the about text, with a single Back command
 * that returns either to the main menu or to the running game.
 */
package brarito;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpScreen extends Form implements CommandListener {

	private Brarito app;

	/**
	 * 0 returns to the main menu on Back; any other value resumes the game.
	 */
	private int mode;

	public HelpScreen(Brarito midlet,int mode) {
		super("游戏说明");
		app=midlet;
		this.mode=mode;
		this.append(" 玩家扮演一名中国商人，一开始玩家只有三万元的资金，" +
				"通过丝绸之路进行各种商品的买卖以获得之间的差价。" +
				"在路途中玩家会碰到强盗，当然可以选择逃跑或者战斗。" +
				"只要在一年的时间内玩家可以赚足一千万，即告游戏胜利。" +
				"将完整展现一段从白手起家，到千万富翁的艰辛历程。\n" +
				"游戏操作：\n" +
				"导航上键或数字键2：向上移动\n" +
				"导航下键或数字键8：向下移动\n" +
				"导航左键或数字键4：向左移动\n" +
				"导航右键或数字键6：向右移动\n" +
				"确定键或数字键5：确认\n" +
				"右软键：沙漠行走时进城");
		this.addCommand(new Command("返回",Command.BACK,0));
		this.setCommandListener(this);
	}
	
	/**
	 * The third argument only selects this overload; it is not stored.
	 */
	public HelpScreen(Brarito midlet,int mode,int about) {
		super("关于");
		app=midlet;
		this.mode=mode;
		this.append("丝绸之路之西域争霸\n" +
				"离线游戏\n" +
				"发行公司:示例发行\n" +
				"网址:www.publisher.example\n" +
				"客服电话:000-00000000\n" +
				"Email:support@publisher.example\n" +
				"开发公司:示例工作室\n" +
				"网址:www.studio.example\n" +
				"策划:张三\n" +
				"美工:李四\n" +
				"程序:王五");
		this.addCommand(new Command("返回",Command.BACK,0));
		this.setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Only the Back command is handled; other command types are ignored.
		if(c.getCommandType()==Command.BACK){
			if(mode==0)
				app.showMainMenu();
			else
				app.resumeGame();
		}
	}

}
