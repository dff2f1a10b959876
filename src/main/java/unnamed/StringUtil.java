/*
 * Sends each request as a UTF-8 POST body to url, reads the whole reply, splits it on '|' and,
 * inside fields, on '^'. query turns any transport failure into an empty string; check turns a
 * reply whose first field is not OK into a null result and posts errorCode and errorMessage on
 * ChatSource; call then drops the status field and the last field. rows and records turn the
 * remaining fields into string tables or GameRecords. poll reads the pending and waiting state
 * that sendCommand, clearPending, abort and begin set.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 网络存取: the client of the game server, one per canvas, plus the string helpers of the protocol.
 * Each request is one HTTP POST of "c=WORD+arg+..." to the address in the MIDlet property
 * Hall-Server; the reply is '|'-separated, status word first ("OK" for the hall). The store calls
 * never throw: on failure they return null or false and post the error on ChatSource.
 */
public final class StringUtil {
	// 服务器地址, 由GameView从MIDlet属性Hall-Server读取
	public String url;
	// 当前游戏代码, 房间与桌号
	public String nameText;
	public String roomId;
	public String seatId;

	// 等待在轮询中到达的列表 (32 房间玩家, 35 桌上玩家)
	private int pending = -1;
	private boolean waiting;

	// 昵称查找的上一次文字与页号
	String lastSearch;
	/**
	 * The page number findByNickname sends; it goes up only while lastSearch matches.
	 */
	private int page;

	// 发送请求, 返回服务器原始回复; 出错时返回""
	public synchronized String query(String s) {
		try {
			return new String(exchange(url, s), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// POST body (or GET when body is null) and read the whole reply
	private static byte[] exchange(String address, String body) throws Exception {
		HttpConnection c = null;
		InputStream in = null;
		try {
			c = (HttpConnection) Connector.open(address);
			if (body != null) {
				byte[] data = body.getBytes("UTF-8");
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
				c.setRequestProperty("Content-Length", String.valueOf(data.length));
				OutputStream out = c.openOutputStream();
				out.write(data);
				out.close();
			}
			// Any status other than 200 throws, so query reports it as the empty reply.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + c.getResponseCode());
			}
			in = c.openInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int b;
			// The reply is read byte by byte to the end of the stream, so its whole length is held
			// in memory.
			while ((b = in.read()) != -1) {
				buf.write(b);
			}
			return buf.toByteArray();
		} finally {
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		}
	}

	// 回复以OK开头则原样返回, 否则登记错误代码与信息并返回null
	private String check(String reply) {
		// An empty reply from a failed query splits to one empty field, which is not OK, so the
		// code becomes NETERR. The message is f[1] only with three or more fields: "E1|bad name|"
		// gives E1, bad name and "", so the message is bad name, while "E1|bad name" gives only
		// two fields and the message is E1.
		String[] f = split(reply, '|');
		if (f[0].equals("OK")) {
			return reply;
		}
		ChatSource cs = ChatSource.getInstance();
		cs.errorCode = f[0].length() > 0 ? f[0] : "NETERR";
		cs.errorMessage = f.length > 2 ? f[1] : cs.errorCode;
		return null;
	}

	// 大厅请求: 返回状态字之后的各字段, 出错为null
	private String[] call(String s) {
		String reply = check(query(s));
		if (reply == null) {
			return null;
		}
		String[] f = split(reply, '|');
		// The status and the last field are dropped: "OK|a|b|" splits to OK, a, b, "" and gives
		// [a, b]; "OK" or "OK|" gives an empty array, and a last field without a trailing '|' is
		// lost too.
		String[] tail = new String[f.length > 1 ? f.length - 2 : 0];
		System.arraycopy(f, 1, tail, 0, tail.length);
		return tail;
	}

	/**
	 * Each non-empty field from index from on becomes one row split on '^'; empty fields add no
	 * row and a null input stays null.
	 */
	private static String[][] rows(String[] f, int from) {
		if (f == null) {
			return null;
		}
		Vector v = new Vector();
		for (int i = from; i < f.length; i++) {
			if (f[i].length() > 0) {
				v.addElement(split(f[i], '^'));
			}
		}
		String[][] t = new String[v.size()][];
		v.copyInto(t);
		return t;
	}

	/**
	 * Each field other than an empty one or OK must hold at least eleven '^' parts in the order
	 * read below, or an ArrayIndexOutOfBoundsException is thrown; playing is true only for "1".
	 */
	private static GameRecord[] records(String[] f) {
		if (f == null) {
			return null;
		}
		Vector v = new Vector();
		for (int i = 0; i < f.length; i++) {
			if (f[i].length() > 0 && !f[i].equals("OK")) {
				String[] c = split(f[i], '^');
				GameRecord r = new GameRecord();
				r.yoNumber = c[0];
				r.nickname = c[1];
				r.headIndex = c[2];
				r.gender = c[3];
				r.birthday = c[4];
				r.region = c[5];
				r.score = c[6];
				r.gameName = c[7];
				r.tableNo = c[8];
				r.playing = c[9].equals("1");
				r.accountId = c[10];
				r.password = null; // 回复不带密码
				v.addElement(r);
			}
		}
		GameRecord[] t = new GameRecord[v.size()];
		v.copyInto(t);
		return t;
	}

	private static GameRecord first(GameRecord[] r) {
		return (r == null || r.length == 0) ? null : r[0];
	}

	// ---- 大厅命令 (GameCanvas2.handleCommand) ----

	public String autoLogin(String token) {
		return check(query("c=HELLO+" + encode(token)));
	}

	public void send(String s) {
		query("c=LOG+" + encode(s));
	}

	public String[] register(GameRecord r) {
		return call("c=REG+" + encode(r.nickname) + "+" + encode(r.password) + "+" + r.gender + "+" + r.headIndex);
	}

	/**
	 * Returns the first field after the status, or the text ERROR when the call fails; only a
	 * successful call sets DataFlag.connected.
	 */
	public String login(String yo, String pwd) {
		String[] f = call("c=LOGIN+" + encode(yo) + "+" + encode(pwd));
		if (f == null) {
			return "ERROR";
		}
		DataFlag.connected = true;
		return f[0];
	}

	public boolean logout() {
		return exitRoom();
	}

	/**
	 * logout and exitRoom both send LOGOUT, and the flag is cleared only when the server answers
	 * OK.
	 */
	public boolean exitRoom() {
		if (call("c=LOGOUT") == null) {
			return false;
		}
		DataFlag.disconnect();
		return true;
	}

	public GameRecord getUserInfo(String yo) {
		return first(records(call("c=INFO+" + encode(yo))));
	}

	public Player loadSound(String path) {
		try {
			// The sound is read from the application's resources as MIDI; any failure posts
			// MUSICERR and gives null.
			return Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
		} catch (Exception e) {
			ChatSource.getInstance().errorCode = "MUSICERR";
			ChatSource.getInstance().errorMessage = "音乐载入错误!";
			return null;
		}
	}

	public String[][] getGameList() {
		// Uses check and parseTable instead of call, so the whole reply is kept and games are read
		// from the third field on, after the status and a hint.
		String reply = check(query("c=GAMES"));
		return reply == null ? null : parseTable(split(reply, '|'));
	}

	public String[] getGamePoints(String codes) {
		return call("c=POINTS+" + codes);
	}

	public String[][] getRoomList() {
		return rows(call("c=ROOMS+" + nameText), 0);
	}

	public String[][] enterRoom(String room) {
		return rows(call("c=ENTER+" + encode(room)), 0);
	}

	public GameRecord[] getPlayers(String room) {
		return records(call("c=PLAYERS+" + encode(room)));
	}

	public boolean sitDown(String room, String table) {
		return call("c=SIT+" + encode(room) + "+" + table) != null;
	}

	public String[] quickSeat() {
		return call("c=QUICK+" + nameText);
	}

	public String[] joinTable(String room) {
		return call("c=JOIN+" + encode(room));
	}

	public GameRecord[] getTablePlayers(String room, String table) {
		return records(call("c=TABLE+" + encode(room) + "+" + table));
	}

	public boolean startGame() {
		return call("c=START") != null;
	}

	public boolean leaveSeat() {
		return call("c=STAND") != null;
	}

	public String[] queryStatus() {
		return call("c=STATUS");
	}

	public boolean sendPair(String flag, String name) {
		return call("c=PAIR+" + flag + "+" + encode(name)) != null;
	}

	// 超级喇叭 (大厅), 游戏喇叭, 房间喇叭
	public boolean sendHallSpeaker(String s) {
		return call("c=SPEAKER+hall+" + encode(s)) != null;
	}

	public boolean sendGameSpeaker(String s) {
		return call("c=SPEAKER+game+" + encode(s)) != null;
	}

	public boolean sendRoomSpeaker(String s) {
		return call("c=SPEAKER+room+" + encode(s)) != null;
	}

	public boolean sendTableTalk(String s) {
		return call("c=TALKTABLE+" + encode(s)) != null;
	}

	public GameRecord findByPhone(String phone) {
		return first(records(call("c=FIND+phone+" + encode(phone))));
	}

	// 按昵称查找, 每页5个; 同一文字再次查找取下一页, 表单查找前清空lastSearch
	public GameRecord[] findByNickname(String nick) {
		// A different text, or lastSearch cleared to null, starts again at page 0; searching "ab"
		// three times in a row sends pages 0, 1 and 2.
		page = nick.equals(lastSearch) ? page + 1 : 0;
		lastSearch = nick;
		return records(call("c=FIND+nick+" + encode(nick) + "+" + page));
	}

	public Image fetchImage() {
		String[] f = call("c=IMAGE");
		// Two requests: the hall reply's first field is an address that downloadImage then
		// fetches.
		return f == null ? null : downloadImage(f[0]);
	}

	public Image downloadImage(String address) {
		try {
			// A null body makes exchange send a GET with no request body.
			byte[] b = exchange(address, null);
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			ChatSource.getInstance().errorCode = "DLERR";
			ChatSource.getInstance().errorMessage = "DLERR";
			return null;
		}
	}

	public String[][] getTopList(int n) {
		return rows(call("c=TOP+" + n), 0);
	}

	public boolean editUser(GameRecord u) {
		return call("c=EDIT+" + encode(u.nickname) + "+" + encode(u.password) + "+" + u.headIndex + "+"
				+ u.gender + "+" + encode(u.birthday) + "+" + encode(u.region)) != null;
	}

	public String[] getExchangeRate(String code) {
		return call("c=RATE+" + code);
	}

	// 点数换积分
	public String[] pointsToScore(String code, String n) {
		return call("c=P2S+" + code + "+" + n);
	}

	// 积分换点数
	public String[] scoreToPoints(String code, String n) {
		return call("c=S2P+" + code + "+" + n);
	}

	// 轮询: 等待列表时说明要哪个列表; 出错为null
	public String poll() {
		String s = "c=POLL";
		// pending only picks a list while waiting is true: after sendCommand(32, ...) the poll is
		// c=POLL+32+room and after sendCommand(35, ...) c=POLL+35+room+seat; abort keeps pending
		// but stops sending it, and begin sends it again.
		if (waiting && pending == 32) {
			s = s + "+32+" + encode(roomId);
		} else if (waiting && pending == 35) {
			s = s + "+35+" + encode(roomId) + "+" + seatId;
		}
		String reply = query(s);
		// A failed query gives "", which becomes null here.
		return reply.length() > 0 ? reply : null;
	}

	public void sendCommand(int command, String text) {
		pending = command;
		waiting = true;
	}

	public void clearPending() {
		pending = -1;
		waiting = false;
	}

	public void abort() {
		waiting = false;
	}

	public void begin() {
		waiting = true;
	}

	// ---- 字符串工具 ----

	// 按字符切分, 保留末尾的空段: "a|OK|" 得 [a, OK, ""]
	public static String[] split(String s, char c) {
		Vector v = new Vector();
		int from = 0;
		int i;
		// An empty string still gives one empty field, never an empty array, which check relies on
		// when it reads f[0].
		while ((i = s.indexOf(c, from)) != -1) {
			v.addElement(s.substring(from, i));
			from = i + 1;
		}
		v.addElement(s.substring(from));
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	// 最多切成n段, 最后一段为余下的全部
	public static String[] splitLimited(String s, String sep, int n) {
		Vector v = new Vector();
		int from = 0;
		int i;
		// At most n - 1 cuts are made, so n of 1 or less gives the whole text as one piece; "a b
		// c" with " " and 2 gives a and "b c".
		while (v.size() < n - 1 && (i = s.indexOf(sep, from)) != -1) {
			v.addElement(s.substring(from, i));
			from = i + sep.length();
		}
		v.addElement(s.substring(from));
		String[] t = new String[v.size()];
		v.copyInto(t);
		return t;
	}

	// 启动回复 "OK|提示|游戏|游戏|...|" 中的游戏列表
	public static String[][] parseTable(String[] parts) {
		return rows(parts, 2);
	}

	// 轮询回复前部 "记录|记录|OK|" 中的玩家记录
	public static GameRecord[] parseItems(String s) {
		return records(split(s, '|'));
	}

	// UTF-8 字节, [A-Za-z0-9_.-] 之外写作 %XX
	public static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		try {
			byte[] b = s.getBytes("UTF-8");
			for (int i = 0; i < b.length; i++) {
				// Masking with 0xFF makes the byte unsigned, so c >> 4 and c & 15 both index 0 to
				// 15 in the hex digits; a space, byte 0x20, is written as %20.
				int c = b[i] & 0xFF;
				if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_'
						|| c == '.' || c == '-') {
					sb.append((char) c);
				} else {
					sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Exception e) {
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A '%' needs two more characters after it to be read as a byte; with fewer it is
			// copied as it stands.
			if (c == '%' && i + 2 < s.length()) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.write(c);
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// 数字文字的整数部分, null或非数字为0
	public static long toLong(String s) {
		if (s == null) {
			return 0;
		}
		// Only the part before the first '.' is parsed, so "400.5" gives 400, "-3.9" gives -3 and
		// "abc" gives 0 through the catch.
		int end = s.indexOf('.');
		try {
			return Long.parseLong(end == -1 ? s : s.substring(0, end));
		} catch (Exception e) {
			return 0;
		}
	}
}
