package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 记录存储的数据项，可与字节数组相互转换
public final class GameRecord
{
	/**
	 * id and nickname are never serialized, so records read back by fromBytes have them null.
	 */
	public GameRecord()
	{
	    id = null;
	    nickname = null;
	    state = "0";
	    enabled = false;
	    locked = false;
	    version = "1";
	    // The current time in milliseconds, as a decimal string.
	    timestamp = new StringBuffer(String.valueOf(System.currentTimeMillis())).toString();  //以当前毫秒数作为时间戳
	    this.slot = -1;
	}

	public String birthDate  = "1900-1-1";   //birthDate
	public String playerName = "";
	public String team = "";      //team
	public String score = "0";                 //score
	private int    wins = 0;
	public String email = "";      //email
	private String extra = "";       //extra
	public String phone = "";      //phone
	public String state;      //state
	public String rank = "";          //rank
	public String address = "";    //address
	private int    count = 0;          //count
	public boolean locked;    //locked
	public boolean enabled;         //enabled
	public String version;
	public String timestamp;
	public int slot;
	public String id;                        //ID
	public String nickname;                  //nickname

	/**
	 * The field order here must match fromBytes exactly, or records already stored become
	 * unreadable. writeUTF throws on a null string and on text over 65535 encoded bytes, so every
	 * string written must be non-null.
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
			out.writeUTF(birthDate);
			out.writeUTF(playerName);
			out.writeUTF(team);
			out.writeUTF(score);
			out.writeInt(wins);
			out.writeUTF(email);
			out.writeUTF(extra);
			out.writeUTF(phone);
			out.writeUTF(state);
			out.writeUTF(rank);
			out.writeUTF(address);
			out.writeInt(count);
			out.writeBoolean(locked);
			out.writeBoolean(enabled);
			out.writeUTF(version);
			out.writeUTF(timestamp);
			out.writeInt(slot);
			byte[] abyte0 = byteStream.toByteArray();
			return abyte0;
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
	 * Returns null for null input. Data shorter than the full field list throws EOFException.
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
				// Starts from a fresh record, so id and nickname stay null and the constructor's
				// timestamp is overwritten.
				GameRecord livingThing = new GameRecord();
				livingThing.birthDate  = in.readUTF();
				livingThing.playerName  = in.readUTF();
				livingThing.team  = in.readUTF();
				livingThing.score     = in.readUTF();
				livingThing.wins   = in.readInt();
				livingThing.email     = in.readUTF();
				livingThing.extra     = in.readUTF();
				livingThing.phone     = in.readUTF();
				livingThing.state     = in.readUTF();
				livingThing.rank         = in.readUTF();
				livingThing.address   = in.readUTF();
				livingThing.count     = in.readInt();
				livingThing.locked    = in.readBoolean();
				livingThing.enabled   = in.readBoolean();
				livingThing.version   = in.readUTF();
				livingThing.timestamp = in.readUTF();
				livingThing.slot    = in.readInt();
				return livingThing;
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
