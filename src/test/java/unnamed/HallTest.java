/*
 * Walks the hall's account and lobby screens from a fresh MIDlet against stand.HallServer, sending
 * keys and filling forms through Emulator and checking the hall view's mode and fields. The tests
 * run in name order and share state: the registered number kept in yo, the password changed in a7,
 * and the in-memory record store, which survives every Emulator.restart while the view does not,
 * so v is reassigned after each restart. Static fields of HallServer and ChatSource inject server
 * answers and errors, and the static helpers wrap the waits and key sequences that recur between
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The hall's account and lobby jobs, from the MIDlet's start against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallTest {
	static GameView v;
	static String yo;

	@BeforeClass
	public static void start() throws Exception {
		v = Emulator.start("http://127.0.0.1:" + stand.HallServer.start(0) + "/yz");
	}

	static Object field(String name) throws Exception {
		return Emulator.get(v, name);
	}

	static String text(int i) throws Exception {
		// textFields follows the order of the current form's fields.
		return ((TextField[]) field("textFields"))[i].getString();
	}

	/** Waits until the main menu takes keys. */
	static void mainMenu() throws Exception {
		Emulator.waitMode(8, 20000);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The main menu takes keys only once its animation counter is below 1.
				return Boolean.valueOf(((Integer) field("animCounter")).intValue() < 1);
			}
		}, 10000);
	}

	/** The form's own check refused the input with an alert; the user goes back to the form. */
	static void alerted() throws Exception {
		// The form's refusal shows an Alert; the test puts the form back itself, as dismissing the
		// alert would, and waits until it is current.
		final Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		final Object form = field("form");
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(d.getCurrent() instanceof Alert);
			}
		}, 5000);
		d.setCurrent((javax.microedition.lcdui.Displayable) form);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(d.getCurrent() == form);
			}
		}, 5000);
	}

	@Test
	public void a1HandshakeAndUpgradePrompt() throws Exception {
		mainMenu();
		// A plain start ends logged in to the server, with a login tip and four games listed.
		assertTrue(v.loggedIn);
		assertNotNull(v.loginTip);
		assertEquals(4, v.gameList.length);
		// the server announces another CQ version: Cancel goes on to the login form
		stand.HallServer.cqVersion = "11072";
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(230, 20000);
		Emulator.key(-7);
		Emulator.waitMode(30, 20000);
		// a version ending in 1 must be installed: OK opens the download and quits, Cancel quits
		stand.HallServer.cqVersion = "11081";
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(230, 20000);
		// LSK closes the app at once and the announced version is stored in the record store.
		Emulator.key(-6);
		assertTrue(Emulator.closed());
		assertEquals("11081", UserInfoStore.loadUserInfo().version);
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(230, 20000);
		Emulator.key(-7);
		// RSK also closes the app while this version is announced.
		assertTrue(Emulator.closed());
		// Setting cqVersion back and restarting lets a2 go from the main menu straight to the
		// register form.
		stand.HallServer.cqVersion = "11071";
		v = Emulator.restart();
	}

	@Test
	public void a2Register() throws Exception {
		mainMenu();
		// DOWN then FIRE picks the main menu's second row, the register form (10).
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.waitMode(10, 20000);
		// the form's own checks: a nickname with a space, a password too short
		Emulator.form(0, null, "a b", "pass_1");
		alerted();
		Emulator.form(0, null, "tester", "ab");
		alerted();
		// a name already taken
		Emulator.form(0, null, "\u6d4b\u8bd5", "pass_1");
		Emulator.waitMode(205, 20000);
		assertEquals("\u6ce8\u518c\u540d\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u8bd5!", field("dialogMessage"));
		Emulator.key(-5);
		Emulator.waitMode(10, 20000);
		Emulator.form(0, null, "tester", "pass_1");
		// Mode 220 follows a successful registration; the number and password are stored in the
		// record store.
		Emulator.waitMode(220, 20000);
		yo = UserInfoStore.loadUserInfo().yoNumber;
		assertTrue(yo.length() > 0);
		assertEquals("pass_1", UserInfoStore.loadUserInfo().password);
	}

	@Test
	public void a3SmsBackupThenLogin() throws Exception {
		// LSK from the registration result enters the game list, and the number is sent by SMS;
		// the emulated SMS connection keeps the last text and number statically.
		Emulator.key(-6);
		Emulator.waitMode(35, 30000);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(org.microemu.cldc.sms.Connection.lastText != null);
			}
		}, 10000);
		assertEquals(yo, org.microemu.cldc.sms.Connection.lastText);
		assertEquals("5550100", org.microemu.cldc.sms.Connection.lastNumber);
	}

	@Test
	public void a4LoginPrefilledAfterRestart() throws Exception {
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(30, 20000);
		// The login form is filled from the record store after the restart.
		assertEquals(yo, text(0));
		assertEquals("pass_1", text(1));
		// A wrong password ends in the error dialog; FIRE goes back to the form, and the right one
		// reaches the game list.
		Emulator.form(0, null, "wrong_1");
		Emulator.waitMode(205, 20000);
		assertTrue(((String) field("dialogMessage")).startsWith("\u7528\u6237\u540d\u6216\u5bc6\u7801\u9519\u8bef"));
		Emulator.key(-5);
		Emulator.waitMode(30, 20000);
		Emulator.form(0, yo, "pass_1");
		Emulator.waitMode(35, 30000);
	}

	@Test
	public void a5EnterHallAndTabs() throws Exception {
		// The nickname given at registration.
		assertEquals("tester", v.user.nickname);
		assertNotNull(v.audio);
		assertEquals("CQ", v.gameList[0][0]);
		assertTrue(Integer.parseInt(v.gameList[0][4]) >= 0);
		// the tabs wrap: hall, my, system
		Emulator.key(-3);
		Emulator.waitMode(40, 5000);
		Emulator.key(-3);
		Emulator.waitMode(75, 5000);
		Emulator.key(-3);
		Emulator.waitMode(35, 10000);
	}

	@Test
	public void a6PickGame() throws Exception {
		// The room list's pop-up row 2 returns to the game list, and its row 0 opens the selected
		// game's mode menu (100).
		Emulator.roomList("CN");
		// the room list's pop-up: back to the hall
		Emulator.popup(2);
		Emulator.waitMode(35, 20000);
		// the game list's pop-up: enter the selected game
		Emulator.popup(0);
		Emulator.waitMode(100, 20000);
		Emulator.key(-7);
		Emulator.waitMode(35, 20000);
		// Picking DZ shows its own page (98), which LSK leaves.
		Emulator.pick("DZ");
		Emulator.waitMode(98, 5000);
		Emulator.key(-6);
		Emulator.waitMode(35, 20000);
	}

	/** From the game list to the "my" tab, then FIRE on its row r (0 profile, 1 search, 3 exchange). */
	static void myTab(int r) throws Exception {
		// LEFT from the game list opens the "my" tab (40); DOWN moves to row r.
		Emulator.waitMode(35, 20000);
		Emulator.key(-3);
		Emulator.waitMode(40, 5000);
		while (Emulator.row() != r) {
			Emulator.key(-2);
		}
		Emulator.key(-5);
	}

	/** On the profile (46): row r, LSK opens its editor. */
	static void edit(int r) throws Exception {
		Emulator.waitMode(46, 10000);
		while (Emulator.row() != r) {
			Emulator.key(-2);
		}
		Emulator.key(-6);
	}

	/** On the profile (46): a new nickname alone, saved; waits for the screen that follows. */
	static void save(String nick, int next) throws Exception {
		// Each editor returns to the profile; RSK there leads to 121, and a second RSK saves and
		// moves on.
		edit(0);
		Emulator.waitMode(41, 5000);
		Emulator.form(0, null, nick);
		Emulator.waitMode(46, 5000);
		Emulator.key(-7);
		Emulator.waitMode(121, 5000);
		Emulator.key(-7);
		Emulator.waitMode(next, 20000);
	}

	@Test
	public void a7EditProfileKeptAfterRestart() throws Exception {
		myTab(0);
		edit(0);
		Emulator.waitMode(41, 5000);
		Emulator.form(0, null, "renamed0");
		// The head editor (42): RIGHT moves to the next head, RSK returns.
		edit(1);
		Emulator.waitMode(42, 5000);
		Emulator.key(-4);
		Emulator.key(-7);
		edit(2);
		Emulator.waitMode(43, 5000);
		((ChoiceGroup) field("choiceGroup")).setSelectedIndex(0, true);
		Emulator.form(0);
		edit(3);
		Emulator.waitMode(44, 5000);
		// A year alone is refused by the form; eight digits are taken and shown back as
		// 1999-01-02.
		Emulator.form(0, null, "1999");
		alerted();
		Emulator.form(0, null, "19990102");
		edit(4);
		Emulator.waitMode(45, 5000);
		// A password with a space is refused by the form itself.
		Emulator.form(0, "bad pass");
		alerted();
		Emulator.form(0, "newpass_2");
		Emulator.waitMode(46, 5000);
		Emulator.key(-7);
		Emulator.waitMode(121, 5000);
		Emulator.key(-7);
		Emulator.waitMode(40, 20000);
		// After the restart the profile fields are read again from the server's answer, and the
		// stored password is the new one.
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(30, 20000);
		assertEquals("newpass_2", text(1));
		Emulator.form(0);
		myTab(0);
		Emulator.waitMode(46, 20000);
		assertEquals("renamed0", v.selected.nickname);
		assertEquals("14", v.selected.headIndex);
		assertEquals("0", v.selected.gender);
		assertEquals("1999-01-02", v.selected.birthday);
		// a name taken: the error dialog, then the profile takes keys again; then the name alone
		save("\u6d4b\u8bd5", 205);
		// FIRE dismisses the error dialog and returns to the profile.
		Emulator.key(-5);
		save("renamed", 40);
		// Saving the nickname alone keeps the stored password.
		assertEquals("newpass_2", UserInfoStore.loadUserInfo().password);
		Emulator.key(-4);
	}

	/** From the search results (55) back to the "my" tab, then a search from its form (0 phone, 1 nickname). */
	static void searchAgain(int by, String text, int next) throws Exception {
		// RSK leaves the results for the "my" tab; FIRE on the selected row opens the search form
		// (50).
		Emulator.key(-7);
		Emulator.waitMode(40, 5000);
		Emulator.key(-5);
		Emulator.waitMode(50, 5000);
		((ChoiceGroup) field("choiceGroup")).setSelectedIndex(by, true);
		Emulator.form(0, text);
		Emulator.waitMode(next, 20000);
	}

	@Test
	public void a8SearchByPhoneAndNickname() throws Exception {
		myTab(1);
		Emulator.waitMode(50, 5000);
		Emulator.form(0, "13800000001");
		Emulator.waitMode(55, 20000);
		// A phone number matches one user; the nickname text matches a full page of 5.
		assertEquals(1, v.choices.length);
		searchAgain(1, "\u5c0f", 55);
		assertEquals(5, v.choices.length);
		String first = v.choices[0].yoNumber;
		for (int i = 0; i < 5; i++) {
			// Five RIGHT presses ask for the next page, seen as a different first result.
			Emulator.key(-4);
		}
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(v.mode == 55 && v.choices != null && !v.choices[0].yoNumber.equals(first));
			}
		}, 20000);
		// the same text again from the form: the first page
		searchAgain(1, "\u5c0f", 55);
		assertEquals(first, v.choices[0].yoNumber);
		// No match ends in the error dialog instead of the results.
		searchAgain(0, "nobody", 205);
		assertEquals("\u67e5\u627e\u4e0d\u5230\u8be5\u9009\u9879\u6216\u65e0\u67e5\u8be2\u7ed3\u679c!", field("dialogMessage"));
		Emulator.key(-5);
		Emulator.waitMode(50, 5000);
		// Command 1 cancels the search form back to the "my" tab.
		Emulator.form(1);
		Emulator.waitMode(40, 5000);
		Emulator.key(-4);
		Emulator.waitMode(35, 10000);
	}

	/** Waits for the exchange screen to show this balance in names[i]. */
	static void names(final int i, final long value) throws Exception {
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only counts on the exchange screen (118), with the balance parsed as a long.
				return Boolean.valueOf(v.mode == 118 && StringUtil.toLong(v.names[i]) == value);
			}
		}, 20000);
	}

	@Test
	public void a9ExchangePointsAndScore() throws Exception {
		myTab(3);
		Emulator.waitMode(118, 20000);
		// names[2] holds the points and names[0] the score.
		long points = StringUtil.toLong(v.names[2]);
		long score = StringUtil.toLong(v.names[0]);
		// points to score: 1 thousand SM points
		Emulator.key(-5);
		Emulator.waitMode(119, 5000);
		Emulator.key('1');
		Emulator.key(-6);
		names(2, points - 1000);
		assertTrue(StringUtil.toLong(v.names[0]) > score);
		// more than the balance is refused by the code's own check: no request; 3000000 thousand
		// is past what an int holds
		Emulator.key(-5);
		Emulator.waitMode(119, 5000);
		// '3' and six zeros type 3000000, more than the balance, so LSK leaves the screen
		// unchanged.
		Emulator.key('3');
		for (int i = 0; i < 6; i++) {
			Emulator.key('0');
		}
		Emulator.key(-6);
		Thread.sleep(500);
		assertEquals(119, v.mode);
		Emulator.key(-7);
		Emulator.waitMode(118, 5000);
		// score to points
		score = StringUtil.toLong(v.names[0]);
		// DOWN then FIRE opens score to points (130); '1' and LSK take 1000 off the score.
		Emulator.key(-2);
		Emulator.key(-5);
		Emulator.waitMode(130, 5000);
		Emulator.key('1');
		Emulator.key(-6);
		names(0, score - 1000);
		Emulator.key(-7);
		Emulator.waitMode(40, 5000);
		Emulator.key(-4);
		Emulator.waitMode(35, 10000);
	}

	/** Waits for the ticker to show a line containing the text. */
	static void ticker(final String text) throws Exception {
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The ticker's current line lives in the TextPanel singleton's message field.
				Object m = Emulator.get(TextPanel.getInstance(), "message");
				return Boolean.valueOf(m != null && ((String) m).indexOf(text) != -1);
			}
		}, 20000);
	}

	/** Chooses the pop-up's row, sends the text from its form and waits for the screen it returns to. */
	static void say(int row, int form, String text, int back) throws Exception {
		// The pop-up row opens the loudspeaker or chat form; sending it returns to the screen
		// given as back.
		Emulator.popup(row);
		Emulator.waitMode(form, 5000);
		Emulator.form(0, text);
		Emulator.waitMode(back, 20000);
	}

	/** Posts an error as a failed store call does; the hall shows its dialog; a key goes on. */
	static void error(String code, String dialog, int next) throws Exception {
		// The hall picks the error up from ChatSource, shows the dialog (205), and FIRE leads to
		// the screen given as next.
		ChatSource.getInstance().errorCode = code;
		ChatSource.getInstance().errorMessage = code;
		Emulator.waitMode(205, 5000);
		assertEquals(dialog, field("dialogMessage"));
		Emulator.key(-5);
		Emulator.waitMode(next, 5000);
	}

	@Test
	public void b0ErrorCodesToDialogs() throws Exception {
		Emulator.waitMode(35, 5000);
		// These codes keep the session: FIRE returns to the game list.
		error("FULL", "\u623f\u95f4\u6216\u684c\u5b50\u5df2\u6ee1\uff0c\u8bf7\u53e6\u9009\u62e9!", 35);
		error("LOW", "\u6e38\u620f\u79ef\u5206\u592a\u4f4e,\u4e0d\u80fd\u8fdb\u5165\u6e38\u620f!", 35);
		error("LOWROOM", "\u7528\u6237\u79ef\u5206\u592a\u4f4e\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u623f\u95f4\u3002", 35);
		error("STANDNOT", "\u6e38\u620f\u5f00\u59cb\u4e2d\uff0c\u4e0d\u80fd\u9000\u51fa\uff0c\u8bf7\u7a0d\u5019...", 35);
		// NOTLOG, like an unknown code, means the session is gone: main menu
		error("NOTLOG", "\u7f51\u7edc\u53d1\u751f\u9519\u8bef\u8bf7\u91cd\u65b0\u767b\u5f55!", 8);
		// The NOTLOG dialog leaves the user disconnected, so the next test logs in again.
		assertTrue(!DataFlag.connected);
		Emulator.login(yo, "newpass_2");
	}

	@Test
	public void b1LoudspeakersAndTableChat() throws Exception {
		// hall loudspeaker, from the game list's pop-up
		Emulator.waitMode(35, 20000);
		say(1, 210, "hall1\t", 35); // a tab at the end: the ticker still runs out for the next line
		ticker("hall1");
		// game loudspeaker, from the room list's pop-up
		Emulator.roomList("CN");
		say(1, 213, "game1", 105);
		ticker("game1");
		// room loudspeaker, from the table picker's pop-up; back in the room
		Emulator.key(-5);
		Emulator.waitMode(108, 20000);
		say(2, 214, "room1", 108);
		ticker("room1");
		// table chat: sit at the empty table 0, chat from the table's pop-up, read the log
		Emulator.key(-7);
		Emulator.waitMode(109, 20000);
		say(0, 110, "table1", 109);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(v.chatLog.size() > 0);
			}
		}, 20000);
		// The table chat log holds lines as nickname:text.
		assertEquals("renamed:table1", v.chatLog.lastElement());
		for (int i = 0; i < 12; i++) {
			v.chatLog.addElement("line" + i); // more than the box shows
		}
		// '0' opens the chat log box (111); after half a second its scroll position y is read.
		Emulator.key('0');
		Emulator.waitMode(111, 5000);
		Thread.sleep(500);
		int top = ((Integer) Emulator.get(TextPanel.getInstance(), "y")).intValue();
		Emulator.key(-2);
		Thread.sleep(500); // the next frames keep the scroll
		// DOWN scrolls the box, lowering y.
		assertTrue(((Integer) Emulator.get(TextPanel.getInstance(), "y")).intValue() < top);
		Emulator.key('0');
		Emulator.waitMode(109, 5000);
		// The table's pop-up row 2 leaves for the game list.
		Emulator.popup(2);
		Emulator.waitMode(35, 20000);
	}

	/** On the system tab (75): FIRE on row r. */
	static void tabRow(int r) throws Exception {
		Emulator.waitMode(75, 5000);
		while (Emulator.row() != r) {
			Emulator.key(-2);
		}
		Emulator.key(-5);
	}

	@Test
	public void b2SystemTextsAndSettingsKeptAfterRestart() throws Exception {
		// RIGHT from the game list wraps round to the system tab.
		Emulator.key(-4);
		// the system tab's texts: basic operations, chat help, rewards
		int[][] pages = { { 0, 80 }, { 1, 85 }, { 4, 95 } };
		java.util.HashSet<Object> texts = new java.util.HashSet<Object>();
		Emulator.waitMode(75, 5000);
		texts.add(Emulator.get(TextPanel.getInstance(), "text"));
		for (int[] page : pages) {
			tabRow(page[0]);
			Emulator.waitMode(page[1], 5000);
			texts.add(Emulator.get(TextPanel.getInstance(), "text"));
			Emulator.key(-7);
		}
		// The set holds the tab's own text plus the three pages' texts, so four means each one
		// differs from the others.
		assertEquals(4, texts.size()); // each page set a text of its own
		tabRow(2);
		Emulator.waitMode(15, 5000);
		boolean music = UserInfoStore.loadUserInfo().musicOn;
		boolean sound = UserInfoStore.loadUserInfo().soundOn;
		// The settings page (15): LEFT flips the first setting, DOWN moves to the second, RIGHT
		// flips it, and RSK saves and returns to the tab.
		Emulator.key(-3);
		Emulator.key(-2);
		Emulator.key(-4);
		Emulator.key(-7);
		Emulator.waitMode(75, 5000);
		v = Emulator.restart();
		// The restart reads both flipped settings back from the record store.
		assertEquals(!music, UserInfoStore.loadUserInfo().musicOn);
		assertEquals(!sound, UserInfoStore.loadUserInfo().soundOn);
		Emulator.login(yo, null); // the password as the login form is pre-filled
	}

	@Test
	public void b3LogoutIdleAndExit() throws Exception {
		// log out from the game list: main menu
		Emulator.key(-7);
		Emulator.waitMode(8, 20000);
		assertTrue(!DataFlag.connected);
		// log out from the system tab: login form
		Emulator.login(yo, "newpass_2");
		Emulator.key(-4);
		// Row 5 of the system tab logs out to the login form, from which the user logs in again.
		tabRow(5);
		Emulator.waitMode(30, 20000);
		Emulator.form(0);
		Emulator.waitMode(35, 30000);
		// 180 s without a key: logged out to the main menu
		v.startTime -= 181000;
		Emulator.waitMode(8, 20000);
		assertTrue(!DataFlag.connected);
		// exit from the main menu
		mainMenu();
		// UP then FIRE on the main menu exits, and the app is closed by the time key returns.
		Emulator.key(-1);
		Emulator.key(-5);
		assertTrue(Emulator.closed());
		// exit from a pop-up: log out, then quit
		v = Emulator.restart();
		Emulator.login(yo, "newpass_2");
		Emulator.key(-3);
		Emulator.waitMode(40, 5000);
		// Row 1 of the "my" tab's pop-up logs out and closes the app.
		Emulator.popup(1);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Emulator.closed());
			}
		}, 20000);
		assertTrue(!DataFlag.connected);
		// the host closes the MIDlet: log out, then exit
		v = Emulator.restart();
		Emulator.login(yo, "newpass_2");
		assertTrue(DataFlag.connected);
		// restart destroys the running MIDlet, and destroying it logs out.
		v = Emulator.restart();
		assertTrue(!DataFlag.connected);
		// the server ends the session
		Emulator.login(yo, "newpass_2");
		// Once the server ends the session, the app closes on its own.
		stand.HallServer.end();
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(Emulator.closed());
			}
		}, 20000);
	}
}
