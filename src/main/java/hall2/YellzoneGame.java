/*
 * A MIDlet that builds one GameView bound to its Display and shows it. Start resumes the view's
 * room, pause suspends it, and destroy flushes stored user info before calling the view's
 * onDestroy.
 */
package hall2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameView;
import unnamed.UserInfoStore;

public class YellzoneGame extends MIDlet
{
	
	//程序入口
	public YellzoneGame()
	{
	   	view = new GameView(this, Display.getDisplay(this));
		display.setCurrent(view);
		view.onRoomResume();
	}
	/**
	 * Also runs at first launch, after the constructor has already called onRoomResume.
	 */
	public void startApp()
	throws MIDletStateChangeException 
	{
		view.onRoomResume();
	}
	public void pauseApp()
	{
		view.onRoomSuspend();
	}	
	public final void exitGame()
	{
		notifyDestroyed();
	}
	public void destroyApp(boolean unconditional)
	throws MIDletStateChangeException
	{		
		//程序销毁时的清理
		UserInfoStore.flushUserInfo();
		view.onDestroy();		
	}
	private GameView view;
	/**
	 * Field initializers run before the constructor body, so display is already set when the
	 * constructor calls setCurrent.
	 */
	private Display display = Display.getDisplay(this);	
}
