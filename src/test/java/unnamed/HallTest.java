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

	static int row() throws Exception {
		return ((Byte) Emulator.get(v, "selectedRow")).intValue();
	}

	static Object field(String name) throws Exception {
		return Emulator.get(v, name);
	}

	static String text(int i) throws Exception {
		return ((TextField[]) field("textFields"))[i].getString();
	}

	/** Waits until the main menu takes keys. */
	static void mainMenu() throws Exception {
		Emulator.waitMode(8, 20000);
		Emulator.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(((Integer) field("animCounter")).intValue() < 1);
			}
		}, 10000);
	}

	/** Moves the game list's selection to the game with this code and presses FIRE. */
	static void pick(String code) throws Exception {
		while (!v.gameList[row()][0].equals(code)) {
			Emulator.key(-2);
		}
		Emulator.key(-5);
	}

	/** The form's own check refused the input with an alert; the user goes back to the form. */
	static void alerted() throws Exception {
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
		Emulator.key(-6);
		assertTrue(Emulator.closed());
		assertEquals("11081", UserInfoStore.loadUserInfo().version);
		v = Emulator.restart();
		mainMenu();
		Emulator.key(-5);
		Emulator.waitMode(230, 20000);
		Emulator.key(-7);
		assertTrue(Emulator.closed());
		stand.HallServer.cqVersion = "11071";
		v = Emulator.restart();
	}

	@Test
	public void a2Register() throws Exception {
		mainMenu();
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
		Emulator.waitMode(220, 20000);
		yo = UserInfoStore.loadUserInfo().yoNumber;
		assertTrue(yo.length() > 0);
		assertEquals("pass_1", UserInfoStore.loadUserInfo().password);
	}

	@Test
	public void a3SmsBackupThenLogin() throws Exception {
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
		assertEquals(yo, text(0));
		assertEquals("pass_1", text(1));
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
		pick("CN");
		Emulator.waitMode(97, 20000);
		Emulator.key(-7);
		Emulator.waitMode(100, 5000);
		Emulator.key(-7);
		Emulator.waitMode(35, 20000);
		pick("DZ");
		Emulator.waitMode(98, 5000);
		Emulator.key(-6);
		Emulator.waitMode(35, 20000);
	}
}
