/*
 * Form that takes one chat line of up to 15 characters and hands it to the MorraCanvas controller.
 * Pressing send with text passes the text to appendChat and returns to the game through showGame;
 * cancel returns without sending.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * 游戏聊天输入窗口
 */
public final class ChatForm2 extends Form implements CommandListener {
	// UI
	private TextField input;
	private Command sendCommand;
	private Command cancelCommand;

	// 控制器  
	private MorraCanvas controller;
	// 发过告诫
	private boolean warned;

	// 构造方法
	public ChatForm2(MorraCanvas controller) {
		super("聊天界面");

		this.controller = controller;
		// Set after the first empty-send warning, so the warning item is appended only once for
		// the life of this form.
		this.warned = false;

		// 初始化对象
		this.input = new TextField("请输入聊天信息：", "", 15, TextField.ANY);
		this.sendCommand = new Command("发送", Command.SCREEN, 1);
		this.cancelCommand = new Command("取消", Command.BACK, 1);

		// 添加项目
		this.append(this.input);
		this.addCommand(this.sendCommand);
		this.addCommand(this.cancelCommand);
		this.setCommandListener(this);
	}

	// 处理命令消息
	public final void commandAction(Command c, Displayable d) {
		if (this.sendCommand == c) {
			// 检查信息
			if (!this.input.getString().equals("")) {
				this.controller.appendChat(this.input.getString());
				this.controller.showGame();
			} else {
				if (!this.warned) {
					this.append("不能发空信息");
					this.warned = true;
				}
			}
		} else if (this.cancelCommand == c) {
			this.controller.showGame();
		}
	}
}
