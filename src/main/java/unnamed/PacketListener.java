package unnamed;

/**
 * One callback per value type; transformText returns a string for the given one.
 */
public interface PacketListener
{
	void onBoolean(boolean b);
	void onByte(byte b);
	void onInt(int i);
	String transformText(String s);
	
}
