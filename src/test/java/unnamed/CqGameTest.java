/*
 * Drives the morra table screen through its key handlers and reads its private fields by
 * reflection, checking each step of the CQ round flow against stand.HallServer, whose CqGame bot
 * holds the other seat. The tests run in name order and share the static view and game, so each
 * one starts from the screen the previous one left. CqGame's static settings (botPoints, botHand,
 * leaveAfter, reserve) steer the bot between steps and are set back after use. The helpers turn
 * keys into waits: press blocks until keyCode reads 100, waitFor polls a field for up to 30 s, and
 * sit looks up game again after every seating.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import stand.CqGame;

/**
 * The CQ jobs (rock-paper-scissors with bets) through the MorraCanvas the hall creates, against the
 * stand-in, whose bot plays the other seat. The tests follow one another: each starts where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CqGameTest {
	static GameView view;
	/**
	 * Reassigned by sit, because every new seating hands over another canvas; reads made before a
	 * re-seat go to the old one.
	 */
	static MorraCanvas game;

	/**
	 * Key codes as passed to keyPressed: the soft keys and directions are negative, and LOG is the
	 * char '0', so its code is the character value, like the digits typed by bet.
	 */
	static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, FIRE = -5, LOG = '0';

	@BeforeClass
	public static void startHall() throws Exception {
		// The port that start returns goes into the Hall-Server address that the MIDlet is
		// launched with.
		int port = stand.HallServer.start(0);
		view = Emulator.start("http://127.0.0.1:" + port + "/yz");
		Emulator.login("10000", "123456");
		CqGame.botPoints = 1000; // fewer than the user's 5000, so a bet can be above the opponent's score
		// A fixed bot hand is what lets e predict the outcome: 0 against 0 ties, 2 wins and 1
		// loses.
		CqGame.botHand = 0;
	}

	/** Waiting for the start; standing up (refused while the bot is seated, allowed once it left). */
	@Test
	public void a_waitForTheStartAndStandUp() throws Exception {
		CqGame.leaveAfter = 0; // the bot leaves before the start: the table breaks up, the user waits alone
		sit();
		Thread.sleep(7000); // one poll
		// Screen 7 is the waiting screen; with the bot gone it stays there after a poll.
		assertEquals(7, get("screenState"));
		menu(1);
		Emulator.waitMode(100, 20000);
		// -1 keeps the bot seated for the following tests.
		CqGame.leaveAfter = -1;

		sit();
		menu(1); // the bot is seated: STAND is refused, the game asks "leave?"
		waitFor("dialogState", 1);
		press(RSK); // stay
		assertEquals(-1, get("dialogState"));
		waitFor("screenState", 9); // the round starts
		waitFor("promptType", 0); // the first seated player (the user) proposes
	}

	/** Propose a bet; the client's own refusals, then the server's CQ-NOT, then a bet it takes. */
	@Test
	public void b_proposeABet() throws Exception {
		// LSK opens the bet prompt, and needBet reads 1 until an amount is confirmed.
		press(LSK);
		assertEquals(1, get("needBet")); // 请您压分
		// With the user at 5000 this types 5001, which the client refuses itself: promptResult 0
		// and the amount is cleared to 0.
		bet(points(0) + 1);
		assertEquals(0, get("promptResult")); // 您的分数不够
		assertEquals(0, get("betAmount"));
		// The opponent has 1000, so 1001 is refused with promptResult 1, still without a request.
		bet(points(1) + 1);
		assertEquals(1, get("promptResult")); // 对家分数不够
		// A high reserve makes the server answer even a bet of 1 with CQ-NOT; it is set back to 0
		// so later bets pass.
		CqGame.reserve = 1000000;
		bet(1);
		waitFor("promptType", 2); // CQ-NOT: shown with 您的分数不够
		assertEquals(0, get("promptResult"));
		CqGame.reserve = 0;
		press(LSK); // back to the own bet
		assertEquals(0, get("promptType"));
		// 600 is within both 5000 and 1000, so the prompt moves on to waiting (type 3).
		bet(600);
		assertEquals(3, get("promptType")); // waiting for the agreement
	}

	/** The opponent proposes (here it counters 600 with 500): refuse and propose again, then agree. */
	@Test
	public void c_answerTheOpponentsBet() throws Exception {
		waitFor("promptType", 2);
		// The counter offer arrives as betAmount with no result code (-1).
		assertEquals(500, get("betAmount"));
		assertEquals(-1, get("promptResult"));
		press(RSK); // refuse: own bet
		assertEquals(0, get("promptType"));
		assertEquals(0, get("betAmount"));
		bet(600);
		waitFor("promptType", 2);
		press(LSK); // agree
		assertEquals(3, get("promptType"));
		waitFor("screenState", 1);
		// Both sides proposed and the user agreed to the bot's 500, so 500 is the bet on the
		// user's seat.
		assertEquals(500, ((Integer) Emulator.get(player(0), "bet")).intValue());
	}

	/** On the choose screen: chat and the ticker, the chat log, help, opponent info, sound, the menu. */
	@Test
	public void d_chatLogHelpInfoSoundAndMenu() throws Exception {
		// the host pauses the app: the game takes no key until it resumes
		MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		// While paused, the key sent below is not taken: showChats stays 0 for a second.
		host.pauseApp();
		Emulator.key(game, LOG); // the chat log, empty
		Thread.sleep(1000);
		assertEquals(0, get("showChats"));
		host.startApp();
		// After startApp the key sent during the pause is handled, opening the chat log.
		waitFor("keyCode", 100);
		assertEquals(1, get("showChats"));
		assertEquals(1, get("screenState"));
		press(UP);
		// UP on an empty log cannot scroll, so chatFrom stays at 0.
		assertEquals(0, get("chatFrom"));
		// LOG closes the log again before RSK opens the chat form.
		press(LOG);
		press(RSK); // chat
		final ChatForm2 form = (ChatForm2) Emulator.get(game, "chatForm");
		((TextField) Emulator.get(form, "input")).setString("你好cq");
		// The send command goes straight to the form's commandAction, as the device would deliver
		// it.
		form.commandAction((Command) Emulator.get(form, "sendCommand"), form);
		// The line comes back from the server prefixed with the sender's name; up to 15 s is
		// allowed.
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(((Vector) Emulator.get(game, "chats")).contains("测试:你好cq"));
			}
		}, 15000);
		assertEquals(1, get("specialShowing")); // in the ticker
		press(LOG);
		// The message sits in realChats as well as in the ticker's list; the second LOG closes the
		// log.
		assertTrue(((Vector) Emulator.get(game, "realChats")).contains("测试:你好cq"));
		press(LOG);

		menu(0); // help
		assertEquals(8, get("screenState"));
		press(DOWN);
		int lines = ((Vector) Emulator.get(game, "helpLines")).size();
		// One DOWN moves to the last offset, clamped at 0 when help fits: with 20 lines and 8
		// visible the offset must read 12.
		assertEquals(Math.max(0, lines - get("visibleLines")), get("helpOffset"));
		press(RSK);
		assertEquals(1, get("screenState"));
		menu(3); // opponent info
		assertEquals(11, get("screenState"));
		press(RSK);
		menu(4); // sound
		assertEquals(12, get("screenState"));
		int sound = get("soundOn");
		press(LSK);
		// LSK flips the setting, so 1 becomes 0 and 0 becomes 1.
		assertEquals(1 - sound, get("soundOn"));
		press(RSK);
		assertEquals(1, get("screenState"));
		press(LSK); // menu, closed again
		assertEquals(1, get("menuShowing"));
		press(RSK);
		assertEquals(0, get("menuShowing"));
	}

	/** Choose a hand, the reveal and the result: tie (choose again), win, lose, bankrupt. */
	@Test
	public void e_chooseAHandAndSeeTheResult() throws Exception {
		// Hand 0 against the bot's 0 is a tie: screen 5, then back to choosing on screen 1.
		pick(0);
		waitFor("screenState", 5); // tie
		waitFor("screenState", 1);
		pick(2); // 2 beats 0
		waitFor("screenState", 3);
		waitFor("screenState", 6);
		// The 500 bet moves from the bot to the user: 5000 + 500 and 1000 - 500.
		assertEquals("5500", Emulator.get(player(0), "scoreText"));
		assertEquals("500", Emulator.get(player(1), "scoreText"));
		press(RSK); // continue
		waitFor("screenState", 9);
		waitFor("promptType", 2); // the bot proposes this round
		press(LSK);
		waitFor("screenState", 1);
		pick(1); // 0 beats 1
		waitFor("screenState", 4);
		waitFor("screenState", 6);
		// Losing with 1 leaves the scores as before the round: 5500 - 500 and 500 + 500.
		press(LSK); // quit from the result screen
		Emulator.waitMode(100, 20000);

		// With the bot at 100000 the user's whole score is within the opponent's, so it can all be
		// bet and lost.
		CqGame.botPoints = 100000;
		sit();
		waitFor("screenState", 9);
		waitFor("promptType", 0);
		bet(points(0));
		waitFor("screenState", 1);
		pick(1);
		// Losing everything leads to screen 10 rather than the result screen.
		waitFor("screenState", 10); // 输光了
		press(LSK);
		Emulator.waitMode(100, 20000);
		CqGame.botPoints = 1000;
		stand.HallServer.handle("c=P2S+SM+20"); // the user changes points into score to play on
	}

	/** Continue to the next round; quit when the countdown runs out, while waiting, from the menu; the bot leaves. */
	@Test
	public void f_continueQuitAndTheOpponentLeaving() throws Exception {
		sit();
		waitFor("screenState", 9);
		waitFor("promptType", 0);
		// Jumping the countdown near its end makes the client leave the table for the mode menu on
		// its own.
		setInt("timeoutTicks", 2000); // the last two seconds of the countdown
		Emulator.waitMode(100, 20000);

		sit(); // back while waiting for the agreement: CQ-QUIT
		waitFor("screenState", 9);
		waitFor("promptType", 0);
		bet(1);
		assertEquals(3, get("promptType"));
		// LSK while waiting for the agreement leaves the table.
		press(LSK);
		Emulator.waitMode(100, 20000);

		sit();
		waitFor("screenState", 9);
		waitFor("promptType", 0);
		bet(1);
		waitFor("screenState", 1);
		menu(2); // quit
		Emulator.waitMode(100, 20000);

		// The bot leaves after one round, so continuing finds the table empty.
		CqGame.leaveAfter = 1;
		sit();
		waitFor("screenState", 9);
		waitFor("promptType", 0);
		bet(1);
		waitFor("screenState", 1);
		pick(1);
		waitFor("screenState", 6);
		press(RSK); // continue
		assertEquals(7, get("screenState"));
		Emulator.waitMode(100, 20000); // CQ-MISS: the client quits
		CqGame.leaveAfter = -1;
	}

	/** Stand and close, from a game picked again (a new scene, the old one's thread ended): the app closes. */
	@Test
	public void z_standAndClose() throws Exception {
		CqGame.leaveAfter = 0;
		// RSK from the mode menu returns to the game list, so sit takes the enterGame path and a
		// new scene is built.
		Emulator.key(RSK); // the game list
		Emulator.waitMode(35, 20000);
		sit();
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				// Counts stack frames of MorraCanvas.run across all live threads; exactly one
				// means the earlier scene's loop has ended and only the new one runs.
				for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
					for (StackTraceElement e : stack) {
						n += e.getClassName().equals("unnamed.MorraCanvas") && e.getMethodName().equals("run") ? 1 : 0;
					}
				}
				return Boolean.valueOf(n == 1);
			}
		}, 5000);
		Thread.sleep(7000); // the bot leaves
		// Option 5 stands and closes the app; closing may take up to 30 s.
		menu(5);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Emulator.closed());
			}
		}, 30000);
	}

	// ---- helpers ----

	/** From the game list or the game-mode menu: quick seat, wait for the game screen (waiting, screen 7). */
	static void sit() throws Exception {
		// Mode 35 is the game list, where the whole enterGame path runs; otherwise the caller is
		// on the mode menu (100), where FIRE quick-seats and mode 200 shows the table.
		if (view.mode == 35) {
			game = (MorraCanvas) Emulator.enterGame("CQ");
		} else {
			Emulator.waitMode(100, 20000);
			Emulator.key(FIRE);
			Emulator.waitMode(200, 60000);
			game = (MorraCanvas) view.connection;
		}
		// Both paths end on the waiting screen.
		waitFor("screenState", 7);
	}

	/** An int, byte, short or boolean (1/0) field of the game. */
	static int get(String field) throws Exception {
		Object o = Emulator.get(game, field);
		// Booleans become 1 or 0 and other numbers are narrowed with intValue; a field of another
		// type throws ClassCastException.
		return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Number) o).intValue();
	}

	static void setInt(String field, int value) throws Exception {
		// Only fields declared on MorraCanvas itself are found, unlike Emulator.get, which also
		// searches superclasses.
		java.lang.reflect.Field f = MorraCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(game, value);
	}

	static void waitFor(final String field, final int value) throws Exception {
		try {
			Emulator.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Boolean.valueOf(get(field) == value);
				}
			}, 30000);
		} catch (AssertionError e) {
			// Adds the field's current value to the failure, e.g. "screenState 6, expected 9"; it
			// is read again, so it may differ from the last poll.
			throw new AssertionError(field + " " + get(field) + ", expected " + value);
		}
	}

	/** Presses a key on the game and waits until the game took it. */
	static void press(int key) throws Exception {
		Emulator.key(game, key);
		// The game sets keyCode to 100 once it has handled a key, so each press finishes before
		// the next one is sent.
		waitFor("keyCode", 100);
	}

	/** Types the amount on the bet prompt and confirms it. */
	static void bet(int n) throws Exception {
		String s = String.valueOf(n);
		// Each digit goes as its char code: 600 becomes '6', '0', '0', then LSK confirms.
		for (int i = 0; i < s.length(); i++) {
			press(s.charAt(i));
		}
		press(LSK);
	}

	/** Turns the circles until the hand is in the middle, then picks it. */
	static void pick(int hand) throws Exception {
		// order[1] is the hand in the middle; each '6' turns the circles by one and stage 0 marks
		// the turn as finished, and a fourth turn fails the test.
		for (int i = 0; ((byte[]) Emulator.get(game, "order"))[1] != hand; i++) {
			assertTrue("hand " + hand, i < 3);
			press('6');
			waitFor("stage", 0);
		}
		press('5');
	}

	/** Opens the menu and chooses the option (0 help, 1 stand, 2 quit, 3 info, 4 sound, 5 stand and close). */
	static void menu(int option) throws Exception {
		press(LSK);
		// menuOptions holds option ids in display order, so the id's position is the index to
		// reach; an id not in the menu runs off the array.
		byte[] options = (byte[]) Emulator.get(game, "menuOptions");
		int at = 0;
		while (options[at] != option) {
			at++;
		}
		// '2' raises menuIndex and '8' lowers it until it matches the position, then LSK chooses.
		while (get("menuIndex") < at) {
			press('2');
		}
		while (get("menuIndex") > at) {
			press('8');
		}
		press(LSK);
	}

	static Object player(int who) throws Exception {
		int me = get("myIndex");
		// players is indexed by seat; with myIndex 0 or 1, the opponent's seat is 1 - me.
		return ((Object[]) Emulator.get(game, "players"))[who == 0 ? me : 1 - me];
	}

	/** The points of the user (0) or the opponent (1). */
	static int points(int who) throws Exception {
		Object p = player(who);
		// getPoints is found on the player's runtime class and called by reflection.
		return ((Integer) p.getClass().getMethod("getPoints").invoke(p)).intValue();
	}
}
