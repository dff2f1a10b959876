package unnamed;

/**
 * What the hall asks of a game screen: its code, name and guide, the server lines for it, start and pause, updates on and off, one frame.
 */
public interface GameCommands
{

	public 	String getGameCode();
	public 	void   addLines(String p);
	public 	String getGameName();
	public 	String getGuide();	
	public 	void   start();
	public   void   pause();
	public   void   resumeUpdates();
	public   void   suspendUpdates();
	public   void   nextFrame();
}
