/*
 * Drives a MorraCanvas straight from the test thread. A local hall server and the emulator start
 * once. The canvas is built with a listener that records every request in `requests`, answers each
 * one with whatever `reply` holds, and records exit codes in `exits`. The canvas is then paused,
 * so its own ticks do not race the test. Tests reach its private state by reflection through
 * `get`, `set`, `slot` and `call`, queue CQ lines with `addLines`, and advance them with `step`,
 * which runs processMessages once. The static fields are shared by every test, so a test that
 * changes `reply` puts it back, and tests clear `requests` before counting what was sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The CQ rules the jobs rest on: a MorraCanvas fed well-formed CQ lines and keys, one step at a time. */
public class MorraRulesTest {
	/**
	 * Key codes handed to handleInputKeys; LSK confirms whichever prompt is open.
	 */
	static final int LSK = -6, RSK = -7;
	/**
	 * Filled by the listener, which may run on the canvas's threads; Vector's adds and reads are
	 * synchronized.
	 */
	static final Vector requests = new Vector(), exits = new Vector();
	/**
	 * Returned for every request; betChecks switches it to CQ-NOT| for one send and then back.
	 */
	static String reply = "CQ-OK|";
	static MorraCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		// The port the server returns is built into the URL the emulator starts with.
		int port = stand.HallServer.start(0);
		Emulator.start("http://127.0.0.1:" + port + "/yz");
		// The user's own number; the CQ-BEGIN line in roundLines names it second, which makes
		// myIndex 1.
		UserInfoStore.loadUserInfo().yoNumber = "10000";
		game = new MorraCanvas(new PacketListener() {
			public void setPolling(boolean b) {
			}

			public void onGameExit(byte b) {
				exits.addElement(Byte.valueOf(b));
			}

			public void setFrameDelay(int i) {
			}

			public String sendRequest(String s) {
				requests.addElement(s);
				return reply;
			}
		}, (Display) Emulator.get(Emulator.view, "display"));
		game.pause(); // the test runs the steps
		// Waits before any test touches the canvas's fields.
		Thread.sleep(1500);
	}

	/** 0 beats 1, 1 beats 2, 2 beats 0; judgeRound gives 0 win, 1 loss, 2 tie for the own hand. */
	@Test
	public void handRules() throws Exception {
		// Indexed verdict[mine][his]. For example, mine 0 against his 1 gives 0, a win because 0
		// beats 1; 0 against 2 gives 1, a loss; the diagonal gives 2, a tie.
		int[][] verdict = { { 2, 0, 1 }, { 1, 2, 0 }, { 0, 1, 2 } };
		for (int mine = 0; mine < 3; mine++) {
			for (int his = 0; his < 3; his++) {
				set(slot(0), "choice", mine);
				set(slot(1), "choice", his);
				// judgeRound reads the two choice fields set just above; slot() maps them through
				// myIndex, so the own hand is always slot 0.
				assertEquals(mine + " against " + his, verdict[mine][his], ((Integer) call("judgeRound")).intValue());
			}
		}
	}

	/** Score text: sign, whole part and any fraction, which rounds the points away from zero. */
	@Test
	public void scoreText() throws Exception {
		String[] text = { "5000", "0", "-7", "12.5", "-3.2", "7.0" };
		// The text is kept as given in scoreText. Points round any fraction away from zero: "12.5"
		// becomes 13 and "-3.2" becomes -4, while "7.0" stays 7.
		int[] points = { 5000, 0, -7, 13, -4, 7 };
		for (int i = 0; i < text.length; i++) {
			score(0, text[i]);
			assertEquals(text[i], Emulator.get(slot(0), "scoreText"));
			assertEquals(text[i], points[i], points(0));
		}
	}

	/** A proposal must be above 0 and covered by both scores; an agreement by the own score; CQ-NOT reopens. */
	@Test
	public void betChecks() throws Exception {
		// Own score 100, opponent 50.5 (51 points after rounding away from zero): 102 fails the
		// own limit, 52 fails the opponent's, and 51 passes.
		score(0, "100");
		score(1, "50.5");
		// Cleared so that the size checks below count only this test's sends.
		requests.clear();
		set(game, "promptType", 0);
		set(game, "betAmount", 0);
		set(game, "needBet", 0);
		// Confirming with betAmount 0 is refused and raises needBet.
		key(LSK);
		assertEquals(Boolean.TRUE, Emulator.get(game, "needBet"));
		propose(102);
		// 102 is over the own 100, so promptResult is 0.
		assertEquals(0, get("promptResult"));
		propose(52);
		// 52 is within the own 100 but over the opponent's 51 points, so promptResult is 1.
		assertEquals(1, get("promptResult"));
		// Neither refusal sent a request.
		assertEquals(0, requests.size());
		propose(51); // 50.5 covers 51
		// The accepted proposal moves the prompt to type 3 and sends CQ-BET+51.
		assertEquals(3, get("promptType"));
		// request() waits up to 5 s for a send and removes it, so the list is empty for the next
		// check.
		assertEquals("c=CQ-BET+51", request());

		set(game, "promptType", 2);
		set(game, "promptResult", -1);
		set(game, "betAmount", 101);
		key(LSK);
		assertEquals(0, get("promptResult")); // 您的分数不够, nothing sent
		assertEquals(0, requests.size());
		set(game, "promptResult", -1);
		set(game, "betAmount", 100);
		// The agreement's request is answered CQ-NOT, the opponent refusing.
		reply = "CQ-NOT|";
		key(LSK);
		assertEquals("c=CQ-BET+100", request());
		// The refusal is handled off the test thread, so this waits for promptResult 0 rather than
		// reading it at once.
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(get("promptResult") == 0);
			}
		}, 5000);
		assertEquals(2, get("promptType"));
		// Restored before the next key, which sends nothing but must leave later tests with the
		// normal answer.
		reply = "CQ-OK|";
		key(LSK); // back to the own bet
		assertEquals(0, get("promptType"));
		assertEquals(-1, get("promptResult"));
	}

	/** A round's lines: the opening group (the user in the second seat, the opponent proposes), the bet, verdicts. */
	@Test
	public void roundLines() throws Exception {
		requests.clear();
		// the group over two polls: the first part waits, the next tick joins the rest to it
		game.addLines("CQ-BEGIN 20001 Bot 3 1 Shanghai 10000 Me 5 0 Beijing|CQ-SCORE 80,120.5|");
		// The first step holds CQ-BEGIN and CQ-SCORE until the rest of the group arrives.
		step();
		game.addLines("CQ-PARA 3,1,0,0,0,0,0,0|CQ-YOUBET 30|");
		step();
		// These two steps handle the joined group; CQ-YOUBET is still queued after them.
		step();
		assertEquals(1, get("myIndex"));
		assertEquals(9, get("screenState"));
		assertEquals(1, get("promptType")); // waiting for the opponent's bet, which is still queued
		assertEquals("Bot", Emulator.get(slot(1), "nickname"));
		// Gender comes from the fourth field of each CQ-BEGIN record: the bot's 1 gives "女", the
		// user's 0 gives "男".
		assertEquals("女", Emulator.get(slot(1), "gender"));
		assertEquals("Shanghai", Emulator.get(slot(1), "region"));
		assertEquals(3, ((Integer) Emulator.get(slot(1), "rating")).intValue());
		assertEquals("男", Emulator.get(slot(0), "gender"));
		// CQ-SCORE lists scores by seat; the user is seat 1, so 120.5.
		assertEquals("120.5", Emulator.get(slot(0), "scoreText"));
		// Each winRate is a CQ-PARA pair's first number over the sum of the pair. Seat 0 takes the
		// first two numbers: 3 over 3+1 is 75. The user takes the fifth and sixth: 0 and 0 read as
		// 100.
		assertEquals(75, ((Integer) Emulator.get(slot(1), "winRate")).intValue());
		assertEquals(100, ((Integer) Emulator.get(slot(0), "winRate")).intValue());
		// One more step reads the queued CQ-YOUBET 30, which opens the agreement prompt (type 2)
		// with betAmount 30.
		step();
		assertEquals(2, get("promptType"));
		assertEquals(30, get("betAmount"));

		// CQ-BETDONE returns the screen to state 1 and stores the agreed 30 as the user's bet.
		feed("CQ-BETDONE|");
		assertEquals(1, get("screenState"));
		assertEquals(30, ((Integer) Emulator.get(slot(0), "bet")).intValue());

		feed("CQ-HIM 2|CQ-DEUCE|");
		assertEquals(2, ((Integer) Emulator.get(slot(1), "choice")).intValue());
		assertEquals(7, get("runCount"));
		// After the win, the user's score is written both to the slot and to the stored
		// UserInfoStore record.
		feed("CQ-HIM 1|CQ-YOUWIN|CQ-SCORE 50,150.5|CQ-PARA 3,2,0,0,1,0,0,0|");
		assertEquals(1, ((Integer) Emulator.get(slot(1), "choice")).intValue());
		assertEquals("150.5", Emulator.get(slot(0), "scoreText"));
		assertEquals("150.5", UserInfoStore.loadUserInfo().score);
		// Seat 0's pair is now 3 and 2: 3 over 5 gives 60.
		assertEquals(60, ((Integer) Emulator.get(slot(1), "winRate")).intValue());
		feed("CQ-HIM 0|CQ-YOULOSE|CQ-SCORE 80,120.5|CQ-PARA 4,2,0,0,1,1,0,0|");
		assertEquals("80", Emulator.get(slot(1), "scoreText"));
		// The user's pair is now 1 and 1: 1 over 2 gives 50.
		assertEquals(50, ((Integer) Emulator.get(slot(0), "winRate")).intValue());
		feed("CQ-PARA 1,3,0,0,2,2,0,0|");
		// Seat 0's pair 1 and 3: 1 over 4 gives 25.
		assertEquals(25, ((Integer) Emulator.get(slot(1), "winRate")).intValue());
		Object him = slot(1); // the quit that CQ-MISS starts resets the seats at once
		feed("CQ-MISS|CQ-SCORE 80,120.5|CQ-PARA 0,1,0,0,1,0,0,0|");
		// The earlier slot object still takes the following CQ-PARA: 0 over 0+1 gives 0.
		assertEquals(0, ((Integer) Emulator.get(him, "winRate")).intValue());
		assertEquals("c=CQ-QUIT", request());
		// Exit code 0 is reported through onGameExit, possibly after this line, so the test waits
		// for it.
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(exits.contains(Byte.valueOf((byte) 0))); // back to the hall
			}
		}, 5000);
	}

	// ---- helpers ----

	/** Queues one poll's CQ lines and handles them all, one head segment per step as the game's ticks do. */
	static void feed(String lines) throws Exception {
		game.addLines(lines);
		// Reads the private queue on every pass and stops once processMessages has taken every
		// segment.
		while (((Vector) Emulator.get(game, "queue")).size() > 0) {
			step();
		}
	}

	static void step() throws Exception {
		call("processMessages");
	}

	static void key(int k) throws Exception {
		// handleInputKeys is private, so it is looked up and opened on each call.
		Method m = MorraCanvas.class.getDeclaredMethod("handleInputKeys", int.class);
		m.setAccessible(true);
		m.invoke(game, Integer.valueOf(k));
	}

	/** Types the amount on the own-bet prompt and confirms it. */
	static void propose(int n) throws Exception {
		set(game, "betAmount", n);
		key(LSK);
	}

	static String request() throws Exception {
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(requests.size() > 0);
			}
		}, 5000);
		// Takes the oldest send, so successive calls return the sends in the order they were made.
		String s = (String) requests.elementAt(0);
		requests.removeElementAt(0);
		return s;
	}

	static Object call(String method) throws Exception {
		Method m = MorraCanvas.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(game);
	}

	/** The player slot of the user (0) or the opponent (1). */
	static Object slot(int who) throws Exception {
		int me = get("myIndex");
		// With myIndex 1, slot(0) is players[1] and slot(1) is players[0].
		return ((Object[]) Emulator.get(game, "players"))[who == 0 ? me : 1 - me];
	}

	static void score(int who, String text) throws Exception {
		Object p = slot(who);
		// setScore is looked up on the slot's runtime class, since the player type is not named
		// here.
		Method m = p.getClass().getDeclaredMethod("setScore", String.class);
		m.setAccessible(true);
		m.invoke(p, text);
	}

	static int points(int who) throws Exception {
		Object p = slot(who);
		Method m = p.getClass().getDeclaredMethod("getPoints");
		m.setAccessible(true);
		return ((Integer) m.invoke(p)).intValue();
	}

	static int get(String field) throws Exception {
		return ((Number) Emulator.get(game, field)).intValue();
	}

	static void set(Object o, String name, int value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		// The setter follows the field's type: for a boolean any nonzero value is true, and for a
		// byte the int is cast down.
		if (f.getType() == boolean.class) {
			f.setBoolean(o, value != 0);
		} else if (f.getType() == byte.class) {
			f.setByte(o, (byte) value);
		} else {
			f.setInt(o, value);
		}
	}
}
