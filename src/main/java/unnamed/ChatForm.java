/*
 * A chat entry form tied to one DiceGameCanvas. Send passes non-empty text to the canvas's
 * sendChat and switches back to the canvas. Cancel switches back without sending. An empty Send
 * keeps the form open.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ChatForm extends Form implements CommandListener
{
	public ChatForm(DiceGameCanvas _screen)
	{
		super("聊天界面");
		screen 	 	  = _screen;
		warningShown = false;
		chatInput      = new TextField("请输入聊天信息：", "", 15, TextField.ANY);
		sendCommand   = new Command("发送", Command.SCREEN, 1);
		cancelCommand = new Command("取消", Command.BACK, 1);
		append(chatInput);
		addCommand(sendCommand);
		addCommand(cancelCommand);
		setCommandListener(this);	
	}
	
	public final void commandAction(Command c, Displayable d) 
	{
		if (sendCommand==c)
		{
			// Empty text leaves the form shown. The warning string is appended only once, since
			// warningShown is never cleared, so repeated empty sends add no more items.
			if (!chatInput.getString().equals(""))
			{
				screen.sendChat(chatInput.getString());
				screen.showCanvas();
			}
			else if (!warningShown)
			{
				warningShown = true;
				append("不能发空信息");
			}
		}
		else if (cancelCommand==c)
		{
			screen.showCanvas();
		}
	}
	
	private DiceGameCanvas screen;
	private boolean 		  warningShown;
	private TextField 	  chatInput;
	private Command 		  sendCommand;
	private Command 		  cancelCommand;
	
}
