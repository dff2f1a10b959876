/*
 * Plays game CN end to end on the DiceGameCanvas the hall creates: startHall starts
 * stand.HallServer on the port it returns, points the emulated hall at it, logs in and enters CN,
 * and the tests then press keys and wait on the canvas's private fields, read by name through
 * Emulator.get. NAME_ASCENDING with the j1 to j7 names makes the tests one sequence in which each
 * carries on from where the last left the game, and j7 stops the server, so it must stay last.
 * toMove, toChoice and toResult play on to a given point of a round, pressing RSK past finished
 * rounds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The CN jobs through the DiceGameCanvas the hall creates, against the stand-in (one bot). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CnGameTest {
	/**
	 * The key codes handed to keyPressed; ZERO is the character code of '0', which toggles the
	 * chat history.
	 */
	static final int FIRE = -5, LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, ZERO = 48;
	static GameView view;
	static DiceGameCanvas game;

	@BeforeClass
	public static void startHall() throws Exception {
		int port = stand.HallServer.start(0);
		view = Emulator.start("http://127.0.0.1:" + port + "/yz");
		Emulator.login("10000", "123456");
		game = (DiceGameCanvas) Emulator.enterGame("CN");
	}

	/** The deal after BEGIN, the roll (blank tray, keys ignored), then the own dice in the tray. */
	@Test
	public void j1WaitRollOwnDice() throws Exception {
		// state is -1 until the table starts; 6 is waiting for the deal and 0 is the roll.
		Emulator.waitFor(() -> state() != -1, 5000);
		assertTrue("waiting or rolling first", state() == 6 || state() == 0);
		waitState(10000, 0);
		assertEquals(2, players().length);
		assertEquals("10000", players()[myIndex()].userName);
		assertEquals("20000", players()[myIndex()].points);
		// While rolling, myDice holds 7 in every place, a value no die shows.
		assertTrue(Arrays.equals(new byte[] { 7, 7, 7, 7, 7 }, (byte[]) get("myDice")));
		game.keyPressed(LSK);
		// keyPressed leaves lastKey at 100 during the roll, which shows the key was not taken.
		assertEquals("no key during the roll", 100, ((Integer) get("lastKey")).intValue());
		waitState(15000, 1, 2);
		byte[] hand = players()[myIndex()].hand;
		assertTrue(Arrays.equals(hand, (byte[]) get("myDice")));
		for (int i = 0; i < 5; i++) {
			// The own hand must be five faces from 1 to 6 in ascending order.
			assertTrue(hand[i] >= 1 && hand[i] <= 6 && (i == 0 || hand[i - 1] <= hand[i]));
		}
	}

	/** Face and count keys, a bid, one not above the last, the maximum bid the bot must open. */
	@Test
	public void j2Bid() throws Exception {
		toChoice();
		// toChoice leaves the bot's bid open; FIRE takes the default 相信, and with two players the
		// turn comes straight back.
		press(FIRE); // believe: the turn comes back to the user
		waitState(15000, 1);
		// A bid's value is count x face, and the bot's bid must be worth at least 2.
		int last = game.lastCall[0] * game.lastCall[1];
		assertTrue(last >= 2);
		press(LEFT);
		// Seven RIGHT presses from the lowest face check that the face stops at 6 instead of
		// wrapping.
		for (int i = 0; i < 7; i++) {
			press(RIGHT);
		}
		assertEquals("face stops at 6", 6, game.myCall[1]);
		while (game.myCall[1] > 1) {
			press(LEFT);
		}
		while (game.myCall[0] != 2) {
			press(UP);
		}
		// UP lowers the count and DOWN raises it, wrapping between 2 and 10, the 5n top with two
		// players.
		press(UP);
		assertEquals("count wraps to 5n", 10, game.myCall[0]);
		press(DOWN);
		assertEquals("and back to 2", 2, game.myCall[0]);
		// 2 x 1 = 2 cannot beat a last bid worth at least 2, so state stays 1 and callTooSmall is
		// set.
		press(FIRE); // 2 x 1 is not above the last bid
		assertEquals(1, state());
		assertTrue("总点数太小", ((Boolean) get("callTooSmall")).booleanValue());
		// 10 x 6 = 60 is the largest bid, so the bot can only open it and the round ends in state
		// 3 or 4.
		bid(10, 6);
		assertEquals(2, state());
		waitState(15000, 3, 4); // the bot must open a maximum bid
		assertEquals("the tally counts the bid face", 6, game.resultCount[1]);
	}

	/** Believe a bid (相信, the left option, is the default; LEFT keeps it), open one (RIGHT selects 开). */
	@Test
	public void j3BelieveOpen() throws Exception {
		toChoice();
		assertEquals(1, choice());
		press(LEFT);
		Thread.sleep(300);
		assertEquals("LEFT keeps 相信", 1, choice());
		press(RIGHT);
		Emulator.waitFor(() -> choice() == 2, 2000);
		press(LEFT);
		Emulator.waitFor(() -> choice() == 1, 2000);
		press(FIRE); // CN-PASS
		assertEquals("the choice closes", 0, choice());
		waitState(15000, 1); // two players: the turn comes back
		toChoice();
		press(RIGHT);
		Emulator.waitFor(() -> choice() == 2, 2000);
		press(FIRE); // CN-CALL
		assertEquals(0, choice());
		waitState(15000, 3, 4);
	}

	/** All dice, the tally 结果为N个F, win or lose as the dice say, the animation, the score table, then 是否继续. */
	@Test
	public void j4Result() throws Exception {
		toResult();
		int me = myIndex();
		// turnPlayer equal to myIndex means the bid that was opened is the user's own.
		boolean mine = ((Integer) get("turnPlayer")).intValue() == me; // the user's own bid was opened
		int count = mine ? game.myCall[0] : game.lastCall[0];
		int face = game.resultCount[1];
		assertEquals(mine ? game.myCall[1] : game.lastCall[1], face);
		int n = 0;
		for (PlayerData p : players()) {
			for (byte d : p.hand) {
				assertTrue(d >= 1 && d <= 6);
				// A die counts when it shows the face, or when it is a 1 while onesWild is set.
				n += d == face || game.onesWild && d == 1 ? 1 : 0;
			}
		}
		assertEquals("结果为N个F", n, game.resultCount[0]);
		assertTrue("own dice as rolled", Arrays.equals(players()[me].hand, (byte[]) get("myDice")));
		// A bid holds when at least count dice match. The user wins when the opened bid held and
		// was their own, or failed and was the bot's, which is (n < count) != mine: own 10 x 6
		// with three sixes gives true != true, a loss.
		boolean won = (n < count) != mine;
		assertEquals(won ? 3 : 4, state());
		// The stake is count x face: a 10 x 6 result moves 60, shown plain for the winner and with
		// a minus for the loser.
		String amount = String.valueOf(count * face);
		assertEquals(won ? amount : "-" + amount, players()[me].message);
		assertEquals(won ? "-" + amount : amount, players()[1 - me].message);
		Emulator.waitFor(() -> ticks() > 0, 10000);
		SceneRenderer animation = (SceneRenderer) get("resultAnimation");
		Emulator.waitFor(() -> animation.state > 2, 5000);
		waitState(15000, 7);
	}

	/** The next round (waiting at once, then the deal); quit by timer expiry, menu, waiting screen, CN-MISS. */
	@Test
	public void j5NextRoundAndQuit() throws Exception {
		if (state() != 7) {
			toResult();
			waitState(20000, 7);
		}
		PlayerData mine = players()[myIndex()];
		// The points expected after the next deal: the old points plus the signed result amount.
		long points = Long.parseLong(mine.points) + Long.parseLong(mine.message);
		press(RSK); // CN-NEXT
		assertEquals("等待开始", 6, state());
		waitState(15000, 0);
		// A fresh round has lastCall worth 1, which toChoice reads as no bid yet.
		assertEquals("a new round", 1, game.lastCall[0] * game.lastCall[1]);
		assertEquals("the points moved by the last result", points, Long.parseLong(players()[myIndex()].points));
		toMove();
		// The timer is shown as countdown >> 4, so a new move must show more than 55; 20 >> 4 = 1,
		// leaving only a moment before expiry sends the hall back to mode 100 and state to -1.
		assertTrue("the timer shows a minute", game.countdown >> 4 > 55);
		game.countdown = 20; // let the minute run out
		Emulator.waitMode(100, 20000);
		assertEquals(-1, state());

		reenter();
		toResult();
		Emulator.waitFor(() -> ticks() > 20, 15000); // in the win or lose animation
		// LSK during the result animation opens the menu (state 11), FIRE takes its bottom item,
		// quit, and the notice shows while leaving.
		press(LSK);
		assertEquals(11, state());
		press(FIRE); // the bottom item: quit
		assertEquals("请稍候...", get("noticeText"));
		Emulator.waitMode(100, 20000);

		reenter();
		toResult();
		Emulator.waitFor(() -> ticks() > 0, 15000);
		// ticks below 10 shows the new result animation began from its start instead of carrying
		// on the last counter.
		assertTrue("the next result animates from its start", ticks() < 10);
		waitState(20000, 7);
		press(RSK);
		assertEquals(6, state());
		press(LSK); // quit from the waiting screen
		Emulator.waitMode(100, 20000);

		// A low kickPolls makes stand.CnGame kick the user soon after a result with no CN-NEXT;
		// finally restores 30 even when the wait fails.
		stand.CnGame.kickPolls = 2;
		try {
			reenter();
			toResult(); // then no CN-NEXT: the stand-in kicks with CN-MISS
			Emulator.waitMode(100, 40000);
		} finally {
			stand.CnGame.kickPolls = 30;
		}
	}

	/** Chat (an empty text is refused), the history and the bubble, the menu, help, the other player's profile. */
	@Test
	public void j6ChatMenuHelpProfiles() throws Exception {
		// Mode 200 is the game on screen; any other mode means j5 ended in the hall.
		if (view.mode != 200) {
			reenter();
		}
		toMove();
		int s = state();
		press(RSK);
		ChatForm form = (ChatForm) get("chatForm");
		assertTrue(((Display) Emulator.get(view, "display")).getCurrent() == form);
		Command send = (Command) Emulator.get(form, "sendCommand");
		// An empty send must be refused, leaving the form at two items.
		form.commandAction(send, form);
		assertEquals("不能发空信息", 2, form.size());
		((TextField) Emulator.get(form, "chatInput")).setString("你好");
		form.commandAction(send, form);
		// A real send closes the form (chatForm becomes null) and the message comes back through
		// the game as 测试:你好, into both the bubble and the history.
		assertNull(get("chatForm"));
		Emulator.waitFor(() -> game.messageShowing, 20000);
		assertEquals("测试:你好", ((Vector) get("bubbleMessages")).elementAt(0));
		assertTrue(((Vector) get("chatHistory")).contains("测试:你好"));
		press(ZERO);
		assertTrue(((Boolean) get("chatVisible")).booleanValue());
		press(ZERO);
		assertFalse(((Boolean) get("chatVisible")).booleanValue());

		press(LSK);
		assertEquals(11, state());
		press(RSK);
		assertEquals("menu closed", s, state());
		press(LSK);
		// From the menu, one UP and FIRE opens help (state 9) and two UP and FIRE open the
		// profiles (state 12).
		press(UP);
		press(FIRE); // help
		assertEquals(9, state());
		assertTrue(game.helpLines.size() > 20);
		press(DOWN);
		assertEquals(1, ((Integer) get("helpScroll")).intValue());
		press(RSK);
		assertEquals(s, state());
		// Opened twice, the profile view must start on the other player each time, and with two
		// players RIGHT stays on that player.
		for (int visit = 0; visit < 2; visit++) {
			press(LSK);
			press(UP);
			press(UP);
			press(FIRE); // profiles
			assertEquals(12, state());
			assertEquals("the other player, visit " + visit, 1 - myIndex(), ((Integer) get("profileIndex")).intValue());
			press(RIGHT);
			assertEquals(1 - myIndex(), ((Integer) get("profileIndex")).intValue());
			press(RSK);
			assertEquals(s, state());
		}
	}

	/** A request fails (the stand-in is gone): the alert, then FIRE leaves to the hall's network-error dialog. */
	@Test
	public void j7FailedRequest() throws Exception {
		toMove();
		// With the server stopped the quit request fails, which raises the alert in state 13; FIRE
		// on it hands over to the hall's network-error dialog in mode 205.
		stand.HallServer.stop();
		press(LSK);
		press(FIRE); // quit: CN-QUIT fails
		waitState(10000, 13);
		assertTrue((String) get("alertText"), ((String) get("alertText")).startsWith("网络超时quit="));
		press(FIRE);
		Emulator.waitMode(205, 10000);
		assertEquals("网络通信发生异常，游戏无法继续，任意键退出游戏", Emulator.get(view, "dialogMessage"));
	}

	// ---- helpers ----

	static Object get(String field) throws Exception {
		return Emulator.get(game, field);
	}

	static int state() throws Exception {
		return ((Byte) get("state")).intValue();
	}

	static int ticks() throws Exception {
		return ((Integer) get("resultTicks")).intValue();
	}

	static int myIndex() throws Exception {
		return ((Integer) get("myIndex")).intValue();
	}

	static PlayerData[] players() throws Exception {
		return (PlayerData[]) get("players");
	}

	static int choice() throws Exception {
		CallPanel p = (CallPanel) get("choicePanel");
		// 0 unless the game is in state 2 with a choice panel, so it also reads 0 between rounds.
		return state() == 2 && p != null ? p.mode : 0;
	}

	/** Presses a key on the game and waits until a frame has taken it. */
	static void press(int code) throws Exception {
		Emulator.key(game, code);
		// lastKey back at 100 means a frame has taken the key; the short sleep lets that frame
		// finish.
		Emulator.waitFor(() -> ((Integer) get("lastKey")).intValue() == 100, 3000);
		Thread.sleep(100);
	}

	static void waitState(long millis, final int... states) throws Exception {
		try {
			Emulator.waitFor(() -> {
				for (int s : states) {
					if (state() == s) {
						return true;
					}
				}
				return false;
			}, millis);
		} catch (AssertionError e) {
			// Rethrown with the current and expected states so a timeout shows where the game
			// stopped.
			throw new AssertionError("state " + state() + ", expected " + Arrays.toString(states));
		}
	}

	/** Picks the face and count with the arrow keys and bids (FIRE). */
	static void bid(int count, int face) throws Exception {
		// LEFT first, then the face is stepped to the target and the count raised with DOWN, which
		// wraps from 10 back to 2, until it matches.
		press(LEFT);
		while (game.myCall[1] < face) {
			press(RIGHT);
		}
		while (game.myCall[1] > face) {
			press(LEFT);
		}
		while (game.myCall[0] != count) {
			press(DOWN);
		}
		press(FIRE);
	}

	/** Back from the game (mode 100): quick seat again and start; the same scene shows the game. */
	static void reenter() throws Exception {
		Emulator.waitMode(100, 20000);
		// FIRE in the hall quick-seats (mode 109), and FIRE is pressed again each time hasFlag is
		// up until the game shows in mode 200.
		Emulator.key(FIRE);
		Emulator.waitMode(109, 30000);
		Emulator.waitFor(() -> {
			if (((Boolean) Emulator.get(view, "hasFlag")).booleanValue()) {
				Emulator.key(FIRE);
			}
			return view.mode == 200;
		}, 60000);
		// The hall must reuse the same canvas, so game stays valid across tests.
		assertTrue(view.connection == game);
	}

	/** Waits for the user's move (a bid or an open choice), past a finished round (RSK: next). */
	static void toMove() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (state() != 1 && choice() == 0) {
			if (state() == 7) {
				press(RSK);
			}
			assertTrue("no move, state " + state(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Plays on (opening bid 2 x 2, else the smallest raise on six) until the believe/open choice is open. */
	static void toChoice() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (choice() == 0) {
			if (state() == 7) {
				press(RSK);
			} else if (state() == 1) {
				int last = game.lastCall[0] * game.lastCall[1];
				// With no bid yet (worth 1) the opening bid is 2 x 2; otherwise the count is the
				// smallest whose value on six beats the last, capped at 10: last 12 gives 12 / 6 +
				// 1 = 3, and 3 x 6 = 18 > 12.
				bid(last == 1 ? 2 : Math.min(10, last / 6 + 1), last == 1 ? 2 : 6);
			}
			assertTrue("no choice, state " + state(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Plays on (the maximum bid, or opening the bot's) until a result shows. */
	static void toResult() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		// States 3, 4 and 5 are win, lose and tie.
		while (state() < 3 || state() > 5) {
			if (state() == 7) {
				press(RSK);
			} else if (state() == 1) {
				bid(10, 6);
			} else if (choice() == 1) {
				press(RIGHT);
				Emulator.waitFor(() -> choice() == 2, 2000);
			} else if (choice() == 2) {
				press(FIRE);
			}
			assertTrue("no result, state " + state(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
