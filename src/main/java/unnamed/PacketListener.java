package unnamed;

/**
 * What a game asks of the hall: polling on or off, leaving the game (0 back, 1 error, 2 close), the frame delay, a request and its reply.
 */
public interface PacketListener
{
	void setPolling(boolean b);
	void onGameExit(byte b);
	void setFrameDelay(int i);
	String sendRequest(String s);
	
}
