package unnamed;

/**
 * Actions a screen exposes: text access, menu, pause and up/down/confirm navigation.
 */
public interface GameCommands
{

	public 	String getNameText();
	public 	void   setText(String p);
	public 	String getInput();
	public 	String getTitle();	
	public 	void   showMenu();
	public   void   pause();
	public   void   moveUp();
	public   void   moveDown();
	public   void   confirm();
}
