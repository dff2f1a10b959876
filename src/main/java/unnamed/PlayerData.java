package unnamed;

public final class PlayerData
{
	/**
	 * Sets all five hand slots to 7 and result to −1; rate, ratio and message keep their values.
	 */
	public final void reset()
	{
		userName = nickName = region = "";
		hand = new byte[5];
		fillHand();
		cards = new byte[2];
		cards[0] = 0;
		cards[1] = 0;
		gender = "";
		result = -1;
		points = "0";
	}
	private void fillHand()
	{
		for	(int i = 0; i < 5; ++i) hand[i] = 7;
	}

	public String userName;
	public String nickName;
	public String region;
	public String gender;
	public int    head;
	public int    rate  = 99;
	public String ratio = "0.0";
	public byte[] cards;
	public byte[] hand;
	public byte   result  = -1;
	public String message = "";
	public String points = "0";
	public int    nameOffset;
}
