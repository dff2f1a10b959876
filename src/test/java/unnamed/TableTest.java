/*
 * Walks the hall's room, table and seat screens in the emulator against the local server. One
 * login is shared by the tests, which run in name order, each starting on the screen the one
 * before left. `v` is the hall's GameView, read directly or through Emulator.get. Key codes match
 * SmGameTest's constants: -2 DOWN, -4 RIGHT, -5 FIRE, -7 RSK.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rooms, tables and seats: from a game's mode menu to the game's waiting screen and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
	static GameView v;
	static final String YO = "10000";

	@BeforeClass
	public static void start() throws Exception {
		v = Emulator.start("http://127.0.0.1:" + stand.HallServer.start(0) + "/yz");
		Emulator.login(YO, "123456");
	}

	static void until(Callable<Boolean> c) throws Exception {
		Emulator.waitFor(c, 30000);
	}

	/** Moves the room list's selection to the room. */
	static void room(String id) throws Exception {
		// Presses DOWN up to 8 times until sessionArgs[0] names the room, then checks that it
		// does.
		for (int i = 0; i < 8 && (v.sessionArgs == null || !v.sessionArgs[0].equals(id)); i++) {
			Emulator.key(-2);
		}
		assertEquals(id, v.sessionArgs[0]);
	}

	/** Waits for the table's players to arrive. */
	static void seated() throws Exception {
		until(new Callable<Boolean>() {
			public Boolean call() {
				// items stays null until the table's player list has been read.
				return Boolean.valueOf(v.items != null);
			}
		});
	}

	/** Leaves the game as the game does: its quit request, its scene stopped, exit code 0. */
	static void quitGame(String code) {
		// Sends the game's quit, stops its scene, then reports exit code 0 as the game would.
		v.sendRequest("c=" + code + "-QUIT");
		v.connection.pause();
		v.onGameExit((byte) 0);
	}

	@Test
	public void c1QuickSeatFullTableStartsByItself() throws Exception {
		Emulator.modeMenu("CQ");
		Emulator.key(-5);
		Emulator.waitMode(109, 30000);
		seated();
		// After a quick seat the user is the last entry in items.
		assertEquals(YO, v.items[v.items.length - 1].yoNumber);
		// the table fills; a CQ table (2 of 2) starts by itself; the game shows its waiting screen
		Emulator.waitMode(200, 30000);
		assertTrue(v.connection instanceof MorraCanvas);
		// screenState 7 on the game is the screen the table is read on before play.
		assertEquals(7, ((Number) Emulator.get(v.connection, "screenState")).intValue());
		// after a quick seat the game ends back on the mode menu
		quitGame("CQ");
		Emulator.waitMode(100, 20000);
		Emulator.key(-7);
		Emulator.waitMode(35, 20000);
	}

	@Test
	public void c2RoomsAndTheirPointRanges() throws Exception {
		Emulator.roomList("CN");
		assertEquals(4, v.roomList.length);
		// DiceNew: at most 5000 points, the user has more; DiceVIP: at least 500000
		room("DiceNew");
		Emulator.key(-5);
		Emulator.waitMode(205, 5000);
		// The dialog text must contain the room's point bound.
		assertTrue(((String) Emulator.get(v, "dialogMessage")).indexOf("\u5e76\u5c0f\u4e8e5000") != -1);
		Emulator.key(-5);
		Emulator.waitMode(105, 5000);
		room("DiceVIP");
		Emulator.key(-5);
		Emulator.waitMode(205, 5000);
		assertTrue(((String) Emulator.get(v, "dialogMessage")).indexOf("\u5927\u4e8e500000") != -1);
		Emulator.key(-5);
		Emulator.waitMode(105, 5000);
	}

	@Test
	public void c3TablePickerSitAndLeave() throws Exception {
		// Dice1: table 0 empty, 1 and 2 playing, 3 full, 4 one waiting bot
		room("Dice1");
		Emulator.key(-5);
		Emulator.waitMode(108, 20000);
		assertEquals(8, v.tableList.length);
		// The third field of each table row is "1" for a table in play.
		assertEquals("1", v.tableList[1][2]);
		assertEquals("0", v.tableList[0][2]);
		// a playing table, then a full one, are refused by the code's own check
		Emulator.key(-4);
		assertEquals("1", v.user.tableNo);
		Emulator.key(-7);
		assertEquals(108, v.mode);
		// DOWN moves from table 1 to table 3, which is full and likewise refused.
		Emulator.key(-2);
		assertEquals("3", v.user.tableNo);
		Emulator.key(-7);
		assertEquals(108, v.mode);
		// table 4 has a free seat
		Emulator.key(-4);
		Emulator.key(-7);
		Emulator.waitMode(109, 20000);
		seated();
		assertEquals(2, v.items.length);
		// leave the seat: back to the table picker
		Emulator.key(-7);
		Emulator.waitMode(108, 20000);
		// quick join from the pop-up
		Emulator.popup(0);
		Emulator.waitMode(109, 20000);
		// the game's help page, and back
		Emulator.popup(1);
		Emulator.waitMode(77, 5000);
		Emulator.key(-7);
		Emulator.waitMode(109, 5000);
		// leave, then back to the hall from the table picker's pop-up
		Emulator.key(-7);
		Emulator.waitMode(108, 20000);
		Emulator.popup(3);
		Emulator.waitMode(35, 20000);
	}

	@Test
	public void c4SeatsRefreshAndTheHostStarts() throws Exception {
		Emulator.roomList("SM");
		Emulator.key(-5);
		Emulator.waitMode(108, 20000);
		// sit at the empty table 0: the user is the host, alone, and may not start yet
		Emulator.key(-7);
		Emulator.waitMode(109, 20000);
		seated();
		assertEquals(1, v.items.length);
		// Alone at the table, the host cannot start: hasFlag is false.
		assertTrue(!((Boolean) Emulator.get(v, "hasFlag")).booleanValue());
		// a bot sits down: the poll refreshes the table, and the host may start
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(v.mode == 109 && v.items != null && v.items.length == 2
						&& ((Boolean) Emulator.get(v, "hasFlag")).booleanValue());
			}
		});
		// The host sits first, ahead of the bot.
		assertEquals(YO, v.items[0].yoNumber);
		Emulator.key(-5);
		Emulator.waitMode(200, 30000);
		assertTrue(v.connection instanceof ArrowGameCanvas);
		// after a game entered through a room the hall returns to its table picker
		quitGame("SM");
		Emulator.waitMode(108, 30000);
		// a network error in the game ends on the hall's error dialog, then the main menu
		v.onGameExit((byte) 1);
		Emulator.waitMode(205, 5000);
		Emulator.key(-5);
		Emulator.waitMode(8, 5000);
	}
}
