/*
 * Checks the CN rules on a DiceGameCanvas whose listener records each request and answers CN-OK|,
 * paused so the test runs every frame itself. begin starts a table session, feed queues the lines
 * as one poll would and calls the private processPacket until packets is empty, key presses a key
 * and calls handleInput once, and request takes the oldest recorded request. All tests share the
 * one canvas and each begins a new session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CN rules the jobs rest on: a DiceGameCanvas fed well-formed CN lines and keys, one frame at a time. */
public class CnRulesTest {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/**
	 * Filled by the listener, which the game calls from its own request threads, and emptied
	 * oldest first by request.
	 */
	static final Vector requests = new Vector();
	static DiceGameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		int port = stand.HallServer.start(0);
		Emulator.start("http://127.0.0.1:" + port + "/yz");
		// The user's number is 10000, so CN-BEGIN entries with 10000 fix myIndex.
		UserInfoStore.loadUserInfo().yoNumber = "10000";
		game = new DiceGameCanvas(new PacketListener() {
			public void setPolling(boolean b) {
			}

			public void onGameExit(byte b) {
			}

			public void setFrameDelay(int i) {
			}

			public String sendRequest(String s) {
				requests.addElement(s);
				return "CN-OK|";
			}
		}, (Display) Emulator.get(Emulator.view, "display"));
		game.pause(); // the test runs the frames
		Thread.sleep(300);
	}

	@Test
	public void beginSeatsAndWinRates() throws Exception {
		// Seats wind from the user: myIndex 2 sits at the bottom, 3 on the left, 0 on top and 1 on
		// the right. CN-PARA triples are points, wins and losses, and the expected rates are wins
		// x 100 / games, capped at 99, with 99 for no games: 2 and 1 give 200 / 3 = 66, 5 and 0
		// give 99.
		begin("CN-BEGIN 20001 A 1 0 x 20002 B 2 1 x 10000 Me 3 0 x 20003 C 4 0 x",
				"CN-PARA 100,0,0,200,2,1,300,0,3,400.5,5,0");
		assertEquals(4, get("playerCount"));
		assertEquals(2, get("myIndex"));
		assertEquals(2, game.bottomPlayer);
		assertEquals(3, game.leftPlayer);
		assertEquals(0, game.topPlayer);
		assertEquals(1, game.rightPlayer);
		PlayerData[] p = players();
		assertEquals("B", p[1].nickName);
		assertEquals(2, p[1].head);
		assertEquals("女", p[1].gender);
		assertEquals("男", p[2].gender);
		assertEquals("400.5", p[3].points);
		int[] rates = { p[0].rate, p[1].rate, p[2].rate, p[3].rate };
		assertTrue(Arrays.toString(rates), Arrays.equals(new int[] { 99, 66, 0, 99 }, rates));
	}

	/** count x face must be above the last bid's: 2 x 6 after 3 x 4 is refused, 4 x 4 goes out. */
	@Test
	public void bidMustBeAboveTheLast() throws Exception {
		// The dealt dice 6 1 3 5 3 are kept sorted as 1 3 3 5 6.
		begin("CN-BEGIN 10000 Me 0 0 x 20001 A 1 0 x", "CN-PARA 100,0,0,100,0,0", "CN-DICE 6 1 3 5 3", "CN-TURN 1");
		assertEquals("the roll", 0, state());
		assertTrue(Arrays.equals(new byte[] { 1, 3, 3, 5, 6 }, players()[0].hand));
		// CN-HIM 1 3 4 is player 1 bidding 3 x 4 = 12, which opens the choice on 相信; FIRE then
		// sends CN-PASS.
		feed("CN-TURN 1", "CN-HIM 1 3 4");
		assertEquals(1, choice());
		key(FIRE);
		assertEquals("c=CN-PASS", request());
		feed("CN-TURN 0");
		assertEquals(1, state());
		// LEFT and five RIGHT set the face to 6 and UP the count to 2: 2 x 6 = 12 does not beat 12
		// and is refused. Two DOWN and two LEFT make 4 x 4 = 16, sent as count then face.
		key(LEFT);
		for (int i = 0; i < 5; i++) {
			key(RIGHT);
		}
		key(UP);
		assertEquals(2, game.myCall[0]);
		assertEquals(6, game.myCall[1]);
		key(FIRE);
		assertEquals(1, state());
		assertTrue((Boolean) get("callTooSmall"));
		key(DOWN);
		key(DOWN);
		key(LEFT);
		key(LEFT);
		key(FIRE);
		assertEquals("c=CN-OUT+4+4", request());
		assertEquals(2, state());
	}

	/** After a maximum bid (5n of six) only 开 is left: from CN-HIM and from the user's own CN-TURN. */
	@Test
	public void maximumBidForcesOpen() throws Exception {
		begin("CN-BEGIN 10000 Me 0 0 x 20001 A 1 0 x", "CN-PARA 100,0,0,100,0,0", "CN-DICE 6 1 3 5 3", "CN-TURN 1");
		// 10 x 6 is the top bid with two players, so the choice opens on 开 and LEFT cannot leave
		// it.
		feed("CN-TURN 1", "CN-HIM 1 10 6");
		assertEquals(2, choice());
		key(LEFT);
		assertEquals("pinned to 开", 2, choice());
		key(FIRE);
		assertEquals("c=CN-CALL", request());
		// The user's own turn after a top bid goes straight to the choice, again pinned to 开.
		feed("CN-TURN 0");
		assertEquals(2, state());
		assertEquals(2, choice());
		assertTrue((Boolean) get("maxCall"));
	}

	/** 结果为N个F: ones count for the bid face until face 1 has been bid (by anyone), and once when it is the face. */
	@Test
	public void resultCountWithAndWithoutWildOnes() throws Exception {
		// CN-SHOW lists five dice per player in seat order: Me 1,3,3,5,6 and A 2,4,1,6,6, so two
		// threes and two ones. With wild ones a bid on 3 counts 4; once 1 has been bid only the 2
		// threes count; a bid on 1 counts the 2 ones once each.
		String[] deal = { "CN-BEGIN 10000 Me 0 0 x 20001 A 1 0 x", "CN-PARA 100,0,0,100,0,0", "CN-DICE 1 3 3 5 6", "CN-TURN 1" };
		String show = "CN-SHOW 1,3,3,5,6,2,4,1,6,6";
		begin(deal);
		feed("CN-TURN 1", "CN-HIM 1 3 3", show);
		assertEquals("threes and wild ones", "4 of 3", count());

		begin(deal);
		feed("CN-TURN 0");
		// LEFT then FIRE bids count 2 on face 1.
		key(LEFT);
		key(FIRE); // the user bids 2 x 1: ones are no longer wild
		assertEquals("c=CN-OUT+2+1", request());
		feed("CN-TURN 1", "CN-HIM 1 3 3", show);
		assertEquals("threes only", "2 of 3", count());

		begin(deal);
		feed("CN-TURN 1", "CN-HIM 1 3 1", show);
		assertEquals("ones once", "2 of 1", count());
	}

	/** CN-WINLOSE: the user's own r picks tie, win or lose; a loser's amount gets its minus; a wrong length is ignored. */
	@Test
	public void winLoseTie() throws Exception {
		begin("CN-BEGIN 20001 A 1 0 x 10000 Me 2 0 x 20002 B 3 1 x", "CN-PARA 100,0,0,100,0,0,100,0,0",
				"CN-SHOW 1,1,1,1,1,2,2,2,2,2,3,3,3,3,3", "CN-WINLOSE 2,12,0,0,1,12");
		assertEquals(1, get("myIndex"));
		// With three players the top seat is left empty.
		assertEquals(-1, game.topPlayer);
		assertEquals("tie", 5, state());
		PlayerData[] p = players();
		assertEquals("12 0 -12", p[0].message + " " + p[1].message + " " + p[2].message);
		feed("CN-WINLOSE 1,5,2,5");
		assertEquals(5, state());
		feed("CN-WINLOSE 0,0,2,9,1,-9");
		assertEquals("win", 3, state());
		assertEquals("-9", p[2].message);
		feed("CN-WINLOSE 0,0,1,9,2,9");
		assertEquals("lose", 4, state());
		assertEquals("-9", p[1].message);
	}

	// ---- helpers ----

	static Object get(String field) throws Exception {
		return Emulator.get(game, field);
	}

	static int state() throws Exception {
		return ((Byte) get("state")).intValue();
	}

	static PlayerData[] players() throws Exception {
		return (PlayerData[]) get("players");
	}

	static int choice() throws Exception {
		return ((CallPanel) get("choicePanel")).mode;
	}

	static String count() {
		return game.resultCount[0] + " of " + game.resultCount[1];
	}

	/** A new table session, as the hall's BEGIN starts it (the hall stays on screen: no paints), then the lines. */
	static void begin(String... lines) throws Exception {
		// A session starts as the hall's BEGIN does; putting the hall back on screen keeps the
		// canvas from painting.
		game.start();
		((Display) Emulator.get(Emulator.view, "display")).setCurrent(Emulator.view);
		Thread.sleep(200);
		feed(lines);
	}

	/** The lines as one poll hands them over, then one frame per line. */
	static void feed(String... lines) throws Exception {
		StringBuffer b = new StringBuffer();
		for (String line : lines) {
			b.append(line).append('|');
		}
		game.addLines(b.toString());
		// One processPacket call takes one queued line, so the loop runs until packets is empty.
		Method m = DiceGameCanvas.class.getDeclaredMethod("processPacket");
		m.setAccessible(true);
		while (!game.packets.isEmpty()) {
			m.invoke(game);
		}
	}

	/** A key and the frame that handles it. */
	static void key(int code) throws Exception {
		game.keyPressed(code);
		Method m = DiceGameCanvas.class.getDeclaredMethod("handleInput");
		m.setAccessible(true);
		m.invoke(game);
	}

	/** The next request the game sent (each goes out on its own thread). */
	static String request() throws Exception {
		Emulator.waitFor(() -> !requests.isEmpty(), 3000);
		// Requests are taken oldest first, so each call matches the next key that sent one.
		return (String) requests.remove(0);
	}
}
