/*
 * Plays ArrowGameCanvas inside the emulator against the local hall server. The a-tests log in
 * once, enter SM and share the static `game`, so their name order matters: each starts where the
 * one before left off. a1 lays arrows, a2 dodges the rounds that follow, a3 waits out the
 * scoreboard, a4 quits, and a5 enters again. The counts in stand.SmGame, set before and between
 * steps, shape what the server sends. The rules-tests instead build canvases of their own with
 * `offline`, feed lines with `lines`, and call nextFrame themselves. Keys go through the
 * emulator's display in `press`, and `until` polls a condition for up to 70 s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** SM (ArrowGameCanvas) against the stand-in: the jobs in order, then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmGameTest {
	/**
	 * Key codes passed to the display's keyPressed and keyReleased; the same negative codes go to
	 * Emulator.key in the other tests.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	static GameView view;
	static ArrowGameCanvas game;

	@BeforeClass
	public static void startHall() throws Exception {
		stand.SmGame.arrows = 3;
		// Seven players give six bots, which a2 relies on for 18 arrows.
		stand.SmGame.players = 7; // two scoreboard pages
		int port = stand.HallServer.start(0);
		view = Emulator.start("http://127.0.0.1:" + port + "/yz");
		Emulator.login("10000", "123456");
	}

	/** Wait for the round, walk along the edge, aim (with the refusals), shoot; the layout goes after 60 s. */
	@Test
	public void a1Layout() throws Exception {
		game = (ArrowGameCanvas) Emulator.enterGame("SM");
		assertEquals(1, game.subState); // 等候游戏开始 until SM-BEGIN
		assertEquals(11, game.screenState);
		// Waits for SM-BEGIN to move the screen from the waiting state 11 to play state 1.
		until(() -> game.screenState == 1);
		assertEquals("0", game.playerNames[51]); // own record found in SM-BEGIN
		assertEquals("测试", game.displayNames[0]);
		// Presses RIGHT until slot 2 is selected, then checks that its side gives direction 1.
		walk(RIGHT, 2, 1);
		press(FIRE);
		assertEquals(1, game.gameState); // aiming
		press(LEFT);
		assertEquals(0, game.facing); // no diagonal off the corner
		press(RIGHT);
		assertEquals(2, game.facing);
		press(RSK);
		assertEquals(0, game.gameState); // aim cancelled
		walk(RIGHT, 7, 1);
		shoot(RIGHT, 0, LEFT, 1); // arrow 1: slot 7 tilted left
		walk(RIGHT, 8, 6);
		shoot(LEFT, 0, RIGHT, 0); // arrow 2: corner 8, diagonal only
		walk(DOWN, 9, 2);
		press(FIRE);
		press(UP);
		assertEquals(0, game.facing); // refused next to corner 8
		press(DOWN);
		assertEquals(2, game.facing);
		press(RSK);
		// Waits for a countdown such as 39, 35 or 31, each leaving 3 when divided by 4, so the
		// next FIRE aims with little time left.
		until(() -> game.countdown < 40 && game.countdown % 4 == 3);
		press(FIRE); // aiming when the time runs out, the aim's sway at its phase 3 or 4
		until(() -> game.subState == 2 && game.screenState == 11); // 等候玩家布局
		assertEquals(0, game.countdown);
		assertTrue(game.hitFlags[0]); // sent: c=SM-ME+1 180 17 1 7*6 210 17 0 8
		// shots() joins shotData[1..shotCount], so the two laid arrows appear in the order they
		// were shot.
		assertEquals("1 180 17 1 7|6 210 17 0 8", shots());
	}

	/** Dodge; hit (lose animation, WINLOSE 0), next round survive (win animation, WINLOSE 1). */
	@Test
	public void a2Dodge() throws Exception {
		until(() -> game.gameState == 4); // SM-SETTLED: the dodge (from standing, though the time ran out mid-aim)
		assertEquals(18, game.totalShots); // 6 bots x 3 arrows
		int[] p = null;
		// Searches arrows 1 to 10, each over 60 steps of at(), for a point inside x 30..180 and y
		// 44..229. The figure must reach it before the arrow does: the Chebyshev distance d from
		// 110,149 gives 2*d/5, which must be under 36+k. For example, d 100 gives 40, so only
		// steps k above 4 count.
		for (int i = 1; i <= 10 && p == null; i++) { // a point on the way of an arrow of the first ten, reached in time
			for (int k = 0; k < 60 && p == null; k++) {
				int[] a = at(game.shotState[i], k);
				int x = a[0], y = a[1] + 2;
				boolean in = x >= 30 && x <= 180 && y >= 44 && y <= 229;
				p = in && 2 * Math.max(Math.abs(x - 110), Math.abs(y - 149)) / 5 < 36 + k ? new int[] { x, y } : null;
			}
		}
		assertNotNull(p);
		// Walks there so that the arrow meets the figure.
		moveTo(p[0], p[1]);
		until(() -> game.gameState == 6); // hit: lose animation
		until(() -> game.subState == 3); // 等候游戏战况
		assertEquals("0", game.scores[0]); // reported: c=SM-WINLOSE+0
		until(() -> game.gameState == 8);
		assertTrue(Integer.parseInt(game.scores[0]) <= 0);

		stand.SmGame.arrows = 1;
		// The next round uses the single arrow set just above, so six bots lay six arrows.
		press(RSK); // next round
		assertEquals(4, game.subState); // 等候继续游戏
		until(() -> game.screenState == 1 && game.gameState == 0);
		press(FIRE);
		press(FIRE); // the one arrow from corner 1: all laid, the layout goes
		until(() -> game.subState == 2);
		// All arrows laid ends the layout early, so the countdown is still high.
		assertTrue(game.countdown > 500);
		until(() -> game.gameState == 4);
		assertEquals(6, game.totalShots);
		p = null;
		// Tries points on square rings growing by 5 around 110,149. A point is kept when it is
		// inside the field and no arrow's 10x6 box, at any of its 60 steps, overlaps a 10x6 box
		// there.
		for (int d = 0; d <= 100 && p == null; d += 5) { // the nearest spot no arrow crosses
			for (int x = 110 - d; x <= 110 + d && p == null; x += 5) {
				for (int y = 149 - d; y <= 149 + d && p == null; y += 5) {
					boolean safe = x >= 30 && x <= 180 && y >= 44 && y <= 229;
					for (int i = 1; i <= game.totalShots && safe; i++) {
						for (int k = 0; k < 60; k++) {
							int[] a = at(game.shotState[i], k);
							safe &= !DelimitedText.overlaps(a[0], a[1], 10, 6, x, y, 10, 6);
						}
					}
					p = safe ? new int[] { x, y } : null;
				}
			}
		}
		assertNotNull(p);
		moveTo(p[0], p[1]);
		until(() -> game.gameState == 5); // every arrow passed: win animation
		until(() -> game.subState == 3);
		assertEquals("1", game.scores[0]); // reported: c=SM-WINLOSE+1
		until(() -> game.gameState == 8);
		assertTrue(Integer.parseInt(game.scores[0]) >= 0);
	}

	/** The scoreboard's two pages (7 players); the next round by itself after 15 s. */
	@Test
	public void a3Scoreboard() throws Exception {
		// Seven players fill index 0 to 6; DOWN and UP switch between the two pages.
		assertEquals(6, game.lastPlayerIndex);
		assertTrue(game.firstPage);
		press(DOWN);
		assertFalse(game.firstPage);
		press(UP);
		assertTrue(game.firstPage);
		long t = System.currentTimeMillis();
		until(() -> game.subState == 4);
		// The round advances on its own, with no key pressed, after more than 10 s.
		assertTrue(System.currentTimeMillis() - t > 10000);
		until(() -> game.screenState == 1 && game.gameState == 0); // round 3
	}

	/** Menu and help, chat (empty refused), ticker, chat history; quit. */
	@Test
	public void a4MenuHelpChat() throws Exception {
		press(LSK);
		assertTrue(game.softMenuOpen);
		// FIRE on the freshly opened menu picks its first item, the help page, which is read into
		// chatLines.
		press(FIRE); // 帮助
		assertEquals(9, game.gameState);
		assertEquals("《十面埋伏游戏指南》", game.chatLines.firstElement());
		assertTrue(((String) game.chatLines.lastElement()).endsWith("关闭聊天记录窗口。")); // its last line
		press(DOWN);
		// DOWN scrolls the help by one line.
		assertEquals(1, game.chatScroll);
		press(RSK);
		assertEquals(0, game.gameState);

		// RSK outside the menu opens the chat form.
		press(RSK);
		until(() -> game.display.getCurrent() == game.chatForm);
		game.commandAction(game.okCommand, game.chatForm);
		// Confirming the empty field adds one item to the form and keeps the form on screen.
		assertEquals(2, game.chatForm.size()); // 不能发空信息!
		assertTrue(game.display.getCurrent() == game.chatForm);
		game.chatField.setString("hi");
		game.commandAction(game.okCommand, game.chatForm);
		until(() -> game.display.getCurrent() == game);
		until(() -> "测试:hi".equals(game.lastChat) && !game.chatMarqueeFirst); // the echo scrolls in the ticker
		until(() -> game.chatMarqueeFirst); // twice, then done
		// The '0' key opens the chat history (state 10) and closes it again.
		press('0');
		assertEquals(10, game.gameState);
		assertEquals("1、测试:hi。", game.chatLines.firstElement());
		press('0');
		assertEquals(0, game.gameState);

		// Lays the arrow and lets the dodge end, so the round reaches state 8 before the quit.
		press(FIRE);
		press(FIRE);
		until(() -> game.gameState == 8); // dodged and reported
		// The second menu item quits.
		press(LSK);
		press(DOWN);
		press(FIRE); // 退出: c=SM-QUIT, then the hall
		Emulator.waitMode(100, 20000);
		assertFalse(game.networkReady);
	}

	/** The server ends the session (SM-MISS, SM-END); NOTLOG; a waiting screen left too long. */
	@Test
	public void a5Endings() throws Exception {
		// No bots and a single round, so the session ends after one game.
		stand.SmGame.players = 0;
		stand.SmGame.rounds = 1;
		Emulator.key(RSK);
		game = (ArrowGameCanvas) Emulator.enterGame("SM");
		until(() -> game.screenState == 1);
		press(FIRE);
		press(FIRE);
		until(() -> game.gameState == 8);
		// In the one-round session the bot is shown as fled.
		assertTrue(game.displayNames[1].endsWith("(逃跑)")); // the bot fled
		press(RSK); // SM-NEXT, answered by SM-END: c=SM-QUIT, then the hall
		Emulator.waitMode(100, 20000);
		assertFalse(game.canAct);

		Emulator.key(RSK);
		game = (ArrowGameCanvas) Emulator.enterGame("SM");
		until(() -> game.screenState == 1);
		// The next request, the chat sent below, is answered NOTLOG because the user has been
		// dropped.
		stand.HallServer.handle("c=LOGOUT"); // the server drops the user
		press(RSK);
		game.chatField.setString("hi");
		game.commandAction(game.okCommand, game.chatForm);
		until(() -> game.subState == 7); // NOTLOG: 网络连接超时,任意键退出游戏!
		press(FIRE);
		// Mode 205 carries the dialog whose message is read next.
		Emulator.waitMode(205, 20000);
		assertEquals("网络通信发生异常，游戏无法继续，任意键退出游戏", Emulator.get(view, "dialogMessage"));

		// Dismisses the dialog and logs in again, since the session was lost.
		Emulator.key(FIRE);
		Emulator.login("10000", "123456");
		game = (ArrowGameCanvas) Emulator.enterGame("SM");
		until(() -> game.screenState == 1);
		// Drops the user again, so the layouts the game waits for never come.
		stand.HallServer.handle("c=LOGOUT");
		press(FIRE);
		press(FIRE);
		until(() -> game.subState == 2); // waits for layouts that never come
		long t = System.currentTimeMillis();
		Emulator.waitFor(() -> !game.networkReady, 200000); // 游戏超时退出: c=SM-QUIT, then the hall
		// The time-out comes after more than 140 s, which is why the wait above allows 200 s.
		assertTrue(System.currentTimeMillis() - t > 140000);
		Emulator.waitMode(100, 20000);
	}

	/** Hit test: boxes that only touch do not overlap; one pixel in does. */
	@Test
	public void rules1Overlap() {
		// The first box is at 100,100 and is 10 wide and 6 high; 109,105 is one pixel inside on
		// both axes.
		assertTrue(DelimitedText.overlaps(100, 100, 10, 6, 109, 105, 10, 6));
		assertTrue(DelimitedText.overlaps(100, 100, 10, 6, 91, 95, 10, 6));
		// 110,100 starts exactly at the right edge, so the boxes only touch.
		assertFalse(DelimitedText.overlaps(100, 100, 10, 6, 110, 100, 10, 6));
		assertFalse(DelimitedText.overlaps(100, 100, 10, 6, 90, 100, 10, 6));
		assertFalse(DelimitedText.overlaps(100, 100, 10, 6, 100, 106, 10, 6));
		assertFalse(DelimitedText.overlaps(100, 100, 10, 6, 100, 94, 10, 6));
	}

	/** The SM lines as a game of three, the user in the middle. */
	@Test
	public void rules2Lines() throws Exception {
		Vector<String> sent = new Vector<String>();
		ArrowGameCanvas g = offline(sent);
		// SM-ARROW sets scores[0] to the arrow count 4. SM-BEGIN holds three five-field records,
		// with the user second, which gives lastPlayerIndex 2.
		lines(g, "SM-ARROW 4|SM-PARA 7,8,9|SM-BEGIN 20001 A 1 0 x 10000 Me 2 1 y 20002 B 3 0 z|OK|");
		assertEquals("4", g.scores[0]);
		assertEquals(2, g.lastPlayerIndex);
		assertEquals("1", g.playerNames[51]);
		assertEquals("A Me B", g.displayNames[0] + " " + g.displayNames[1] + " " + g.displayNames[2]);
		assertEquals(1, g.screenState);
		assertTrue(g.countdown > 590); // 60 s
		// The SM-HIM for player 1, the user, is skipped. The second line holds two arrows split at
		// '*'.
		lines(g, "SM-HIM 1 1 60 17 0 3|SM-HIM 2 1 0 0 1 3*4 0 0 2 27|SM-SETTLED|");
		assertEquals(2, g.totalShots); // the own line skipped
		assertEquals("1 60 17 1 3|4 0 137 2 27", shots(g, 2)); // x y from the slot
		assertEquals(4, g.gameState);
		assertEquals(2, g.maxShot);
		assertEquals(137, g.shotState[2][2]);
		// SM-MISS 2 marks B as fled; SM-RES sets every score and moves the game to state 8.
		lines(g, "SM-MISS 2|SM-RES 5,-5,0|");
		assertEquals("B(逃跑)", g.displayNames[2]);
		assertEquals("5 -5 0", g.scores[0] + " " + g.scores[1] + " " + g.scores[2]);
		assertEquals(8, g.gameState);
		lines(g, "SM-END|");
		Emulator.waitFor(() -> sent.contains("c=SM-QUIT"), 5000);
	}

	/** The layout the client sends: dir x y facing slot per arrow, joined by '*'; none gives an empty list. */
	@Test
	public void rules3LayoutString() throws Exception {
		Vector<String> sent = new Vector<String>();
		ArrowGameCanvas g = offline(sent);
		// shotData is filled from index 1; shotCount tells the send how many entries to join.
		g.shotData[1] = new String[] { "1", "180", "17", "1", "7" };
		g.shotData[2] = new String[] { "6", "210", "17", "0", "8" };
		g.shotCount = 2;
		// nextAction 1 makes startNetworkRequest send the layout.
		g.nextAction = 1;
		call(g, "startNetworkRequest");
		Emulator.waitFor(() -> sent.contains("c=SM-ME+1 180 17 1 7*6 210 17 0 8"), 5000);
		g.shotCount = 0;
		call(g, "startNetworkRequest");
		// With shotCount 0 the layout part is empty, but the request is still sent.
		Emulator.waitFor(() -> sent.contains("c=SM-ME+"), 5000);
	}

	/** The waiting screen's time-out leaves the room in a frame that ends without using the released images. */
	@Test
	public void rules4TimeOutLeaves() throws Exception {
		ArrowGameCanvas g = offline(new Vector<String>());
		g.screenState = 11;
		g.subState = 6;
		// One more than 500 on the waiting screen's timer; a single frame leaves and resets
		// subState to 1.
		g.stateTimer = 501;
		g.nextFrame();
		assertFalse(g.networkReady);
		assertEquals(1, g.subState);
	}

	// ---- helpers ----

	static void until(Callable<Boolean> c) throws Exception {
		Emulator.waitFor(c, 70000);
	}

	/** Presses and releases a key as the keypad does (key code and key state), and lets the game see it. */
	static void press(int code) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		d.keyPressed(code);
		d.keyReleased(code);
		// Gives the game's frame time to see the key before the next step.
		Thread.sleep(300);
	}

	/** Walks along the edge with the key to the slot, whose side gives the direction. */
	static void walk(int key, int slot, int dir) throws Exception {
		while (game.selectedPoint != slot) {
			press(key);
			// Each step waits for the walk to settle back to state 0, so the next check reads the
			// updated selectedPoint.
			until(() -> game.gameState == 0);
		}
		assertEquals(dir, game.selectedDir);
	}

	/** Aims, tries a tilt the slot refuses, tilts with the other key, and shoots. */
	static void shoot(int refused, int kept, int tilt, int facing) throws Exception {
		press(FIRE);
		press(refused);
		assertEquals(kept, game.facing);
		press(tilt);
		assertEquals(facing, game.facing);
		// Captured before the shot, so the wait compares against the count the shot must raise.
		int before = game.shotCount;
		press(FIRE);
		until(() -> game.shotCount == before + 1 && game.gameState != 3);
	}

	static String shots() {
		return shots(game, game.shotCount);
	}

	static String shots(ArrowGameCanvas g, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= n; i++) {
			b.append(i > 1 ? "|" : "").append(String.join(" ", g.shotData[i]));
		}
		return b.toString();
	}

	/**
	 * Step signs per direction 1 to 8; index 0 is unused.
	 */
	static final int[] MX = { 0, 0, -1, 0, 1, 1, -1, -1, 1 }, MY = { 0, 1, 0, -1, 0, 1, 1, -1, -1 };

	/** Where an incoming arrow (dir x y facing slot) is after k of its 5-pixel steps: the field's directions. */
	static int[] at(short[] a, int k) {
		// A straight arrow's zero axis takes the sign from its facing. For example, "1 180 17 1
		// 7": direction 1 moves +y, facing 1 gives -x, so after 2 steps it is at 170, 27.
		int side = a[3] == 0 ? 0 : a[3] == 1 ? -1 : 1;
		int dx = MX[a[0]] == 0 ? side : MX[a[0]], dy = MY[a[0]] == 0 ? side : MY[a[0]];
		return new int[] { a[1] + 5 * k * dx, a[2] + 5 * k * dy };
	}

	/** Moves the dodging figure (5 pixels a frame, diagonals too) to x, y, unless the dodge ends first. */
	static void moveTo(int x, int y) throws Exception {
		DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
		while (game.gameState == 4 && (game.panX != x || game.panY != y)) {
			final int px = game.panX, py = game.panY;
			// Diagonal moves press both axis keys together; a zero key means that axis is already
			// aligned.
			int h = x < px ? LEFT : x > px ? RIGHT : 0, v = y < py ? UP : y > py ? DOWN : 0;
			for (int c = 0; c < 2; c++) {
				for (int key : new int[] { h, v }) {
					if (key != 0 && c == 0) {
						d.keyPressed(key);
					} else if (key != 0) {
						d.keyReleased(key);
					}
				}
			}
			// Waits for the position to change or the dodge to end, so the next pass reads the new
			// position.
			Emulator.waitFor(() -> game.panX != px || game.panY != py || game.gameState != 4, 5000);
		}
	}

	/** A game scene of its own, not the hall's, whose requests are recorded and answered SM-OK. */
	static ArrowGameCanvas offline(final Vector<String> sent) {
		ArrowGameCanvas g = new ArrowGameCanvas(new PacketListener() {
			public void setPolling(boolean b) {
			}

			public void onGameExit(byte b) {
			}

			public void setFrameDelay(int i) {
			}

			public String sendRequest(String s) {
				sent.add(s);
				return "SM-OK|";
			}
		}, Display.getDisplay(MIDletBridge.getCurrentMIDlet()));
		// Started and given one frame before any lines are fed.
		g.start();
		g.nextFrame(); // a first frame
		return g;
	}

	/** The lines as one poll hands them over, and a frame. */
	static void lines(ArrowGameCanvas g, String text) {
		g.addLines(text);
		// One frame handles everything queued by this addLines.
		g.nextFrame();
	}

	static void call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(o);
	}
}
