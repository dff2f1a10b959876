/*
 * Holds one user's profile and settings, and turns part of it into a byte array and back with Java
 * data streams. toBytes writes eighteen fields in a fixed order, and fromBytes reads them back in
 * the same order, so the two must change together. accountId, nickname, gender, gameName, playing,
 * roomId and tableNo are not written. A record read back therefore carries their constructor or
 * field defaults, such as a null accountId and gender "0".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 记录存储的数据项，可与字节数组相互转换
public final class GameRecord
{
	public GameRecord()
	{
	    accountId = null;
	    nickname = null;
	    headIndex = "0";
	    soundOn = false;
	    musicOn = false;
	    version = "1";
	    // The token is the current millisecond clock as decimal text, e.g. 123456 becomes
	    // "123456".
	    token = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();  //以当前毫秒数作为时间戳
	    this.slot = -1;
	}

	public String birthday  = "1900-1-1";   //birthday
	public String yoNumber = "";
	public String team = "";      //team
	public String score = "0";                 //score
	private int    wins = 0;
	public String email = "";      //email
	private String extra = "";       //extra
	public String phone = "";      //phone
	public String headIndex;      //headIndex
	public String rank = "";          //rank
	public String region = "";    //region
	private int    count = 0;          //count
	public boolean musicOn;    //musicOn
	public boolean soundOn;         //soundOn
	public String version;
	public String token;
	public int slot;
	public String accountId;                        //ID
	public String nickname;                  //nickname
	public String password = "";             //password
	public String gender = "0";              //gender
	public String gameName;                  //gameName
	public boolean playing;                  //playing
	public String roomId;                    //roomId
	public String tableNo;                   //tableNo

	/**
	 * Every string field written here must be non-null, since DataOutputStream.writeUTF throws
	 * NullPointerException on null. Each must also encode to at most 65535 bytes, or writeUTF
	 * throws UTFDataFormatException.
	 */
	public final byte[] toBytes()
	throws IOException
	{
		ByteArrayOutputStream byteStream = null;
		DataOutputStream out = null;
		try
		{
			byteStream = new ByteArrayOutputStream();
			out = new DataOutputStream(byteStream);
			out.writeUTF(birthday);
			out.writeUTF(yoNumber);
			out.writeUTF(team);
			out.writeUTF(score);
			out.writeInt(wins);
			out.writeUTF(email);
			out.writeUTF(extra);
			out.writeUTF(phone);
			out.writeUTF(headIndex);
			out.writeUTF(rank);
			out.writeUTF(region);
			out.writeInt(count);
			out.writeBoolean(musicOn);
			out.writeBoolean(soundOn);
			out.writeUTF(version);
			out.writeUTF(token);
			out.writeInt(slot);
			out.writeUTF(password);
			// The array is taken before the finally block closes the streams; closing a
			// ByteArrayOutputStream does not clear what it produced.
			return byteStream.toByteArray();
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
			if (byteStream != null)
			{
				byteStream.close();
			}
		}
	}

	/**
	 * Returns null for null input. Bytes too short for the full field sequence make a read throw
	 * EOFException, and the partly filled record is dropped.
	 */
	public static GameRecord fromBytes(byte[] bytes)
	throws IOException
	{
		if (bytes != null)
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(new ByteArrayInputStream(bytes));
				// Starting from a fresh record gives the unwritten fields their defaults. Its new
				// token and slot are then overwritten by the stored ones.
				GameRecord record = new GameRecord();
				record.birthday  = in.readUTF();
				record.yoNumber  = in.readUTF();
				record.team  = in.readUTF();
				record.score     = in.readUTF();
				record.wins   = in.readInt();
				record.email     = in.readUTF();
				record.extra     = in.readUTF();
				record.phone     = in.readUTF();
				record.headIndex     = in.readUTF();
				record.rank         = in.readUTF();
				record.region   = in.readUTF();
				record.count     = in.readInt();
				record.musicOn    = in.readBoolean();
				record.soundOn   = in.readBoolean();
				record.version   = in.readUTF();
				record.token = in.readUTF();
				record.slot    = in.readInt();
				record.password = in.readUTF();
				return record;
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
			}
		}
		else
		{
			return null;
		}
	}
}
