/*
 * Boots the YellzoneGame MIDlet inside MicroEmulator's headless host and gives the tests a driver
 * for it: keys go straight to the key handlers of the hall view or a canvas, private fields are
 * read by reflection, and waits poll a condition every 50 ms until a deadline. start sets the
 * static view and restart replaces it; key(int), pick, popup, form and the navigation helpers all
 * act on that view, so callers must use the one returned after each restart. The navigation
 * helpers build on one another: login ends on the game list (35), modeMenu on mode 100, and
 * roomList and enterGame continue from modeMenu.
 */
package unnamed;

import hall2.YellzoneGame;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts YellzoneGame in MicroEmulator's headless host and reads the view's state. */
public final class Emulator {
	public static GameView view;

	/** Starts the MIDlet with Hall-Server pointing at the given address; returns its GameView. */
	public static GameView start(String server) throws Exception {
		// The JAD only carries the MIDlet's properties, with Hall-Server set to the given address;
		// the temp file is removed on exit.
		File jad = File.createTempFile("hall", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-1: YellzoneGame,,hall2.YellzoneGame\nMIDlet-Name: YellzoneGame\n"
				+ "MIDlet-Vendor: hall2\nMIDlet-Version: 1.0.7\nHall-Server: " + server + "\n").getBytes("UTF-8"));
		out.close();
		// Record stores kept in memory and the system class loader, so the MIDlet's classes are
		// the test's own, which the casts to GameView and the static resets below rely on.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				jad.getAbsolutePath(), "hall2.YellzoneGame" });
		// Waits up to 10 s for the MIDlet instance to appear.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000);
		view = (GameView) get(MIDletBridge.getCurrentMIDlet(), "view");
		return view;
	}

	/** Starts the MIDlet again in the same host (same record stores), as a user reopens it. */
	public static GameView restart() throws Exception {
		final javax.microedition.midlet.MIDlet old = MIDletBridge.getCurrentMIDlet();
		// The MIDlet is destroyed only if it is still running, then the host must show it closed
		// within 20 s.
		if (!closed()) {
			MIDletBridge.getMIDletAccess(old).destroyApp(true);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(closed());
				}
			}, 20000);
		}
		// a new VM would start without the old threads and with these empty: the record store alone
		// carries over
		Field running = GameView.class.getDeclaredField("running");
		// Stopping the old view's loop and timer, and clearing the cached user info and chat
		// singleton, leaves the in-memory record store as the only state the new instance sees.
		running.setAccessible(true);
		running.setBoolean(view, false);
		view.timer.cancel();
		setStatic(UserInfoStore.class, "cachedInfo", null);
		setStatic(ChatSource.class, "instance", null);
		Object common = getStatic(org.microemu.app.Common.class, "instance");
		// initMIDlet is reached by reflection on the host's Common instance and launches the
		// MIDlet again.
		common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, Boolean.TRUE);
		// Only a new YellzoneGame instance counts, not the one just destroyed.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(MIDletBridge.getCurrentMIDlet() instanceof YellzoneGame
						&& MIDletBridge.getCurrentMIDlet() != old);
			}
		}, 10000);
		view = (GameView) get(MIDletBridge.getCurrentMIDlet(), "view");
		return view;
	}

	static Object getStatic(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStatic(Class c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** True once the MIDlet has closed (the host's launcher took its place). */
	public static boolean closed() {
		// Any current MIDlet other than a YellzoneGame, null included, counts as closed.
		return !(MIDletBridge.getCurrentMIDlet() instanceof YellzoneGame);
	}

	/** Presses and releases a key on the hall view. */
	public static void key(int code) {
		key(view, code);
	}

	public static void key(javax.microedition.lcdui.Canvas c, int code) {
		// The hall view is called directly; any other canvas goes through its public keyPressed
		// and keyReleased found by reflection, with failures wrapped in RuntimeException.
		if (c == view) {
			view.keyPressed(code);
			view.keyReleased(code);
		} else {
			invoke(c, "keyPressed", code);
			invoke(c, "keyReleased", code);
		}
	}

	private static void invoke(Object o, String name, int arg) {
		try {
			java.lang.reflect.Method m = o.getClass().getMethod(name, int.class);
			m.invoke(o, arg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the game list's selection to the game with this code and presses FIRE. */
	public static void pick(String code) throws Exception {
		// The code must be in the list: the loop moves down with no bound until column 0 of the
		// selected row matches.
		while (!view.gameList[row()][0].equals(code)) {
			key(-2);
		}
		key(-5);
	}

	/** The hall's selected row. */
	public static int row() throws Exception {
		// selectedRow is a byte field, so it is read boxed as Byte.
		return ((Byte) get(view, "selectedRow")).intValue();
	}

	/** Opens the hall's pop-up menu (LSK) and chooses its row r. */
	public static void popup(int r) throws Exception {
		// LSK opens the pop-up (mode 36), DOWN moves to row r and LSK chooses it; the row must
		// exist.
		key(-6);
		waitMode(36, 5000);
		while (row() != r) {
			key(-2);
		}
		key(-6);
	}

	/** Fills the hall's current form fields (null leaves one) and gives it command i (0 OK, 1 cancel). */
	public static void form(int command, String... texts) throws Exception {
		javax.microedition.lcdui.TextField[] fields = (javax.microedition.lcdui.TextField[]) get(view, "textFields");
		// Texts go to textFields by index, so more texts than fields throws; commands index the
		// same way.
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				fields[i].setString(texts[i]);
			}
		}
		javax.microedition.lcdui.Command[] commands = (javax.microedition.lcdui.Command[]) get(view, "commands");
		// The command is delivered with the hall's form as the displayable, as the device would
		// do.
		view.commandAction(commands[command], (javax.microedition.lcdui.Displayable) get(view, "form"));
	}

	/** From the start: main menu, log in with the account, wait for the game list (35). */
	public static void login(String yo, String password) throws Exception {
		waitMode(8, 20000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The main menu takes keys only once its animation counter has run down below 1.
				return Boolean.valueOf(((Integer) get(view, "animCounter")).intValue() < 1);
			}
		}, 10000);
		key(-5);
		waitMode(30, 20000);
		form(0, yo, password);
		waitMode(35, 30000);
	}

	/** From the game list (35) to the game's mode menu (100). */
	public static void modeMenu(String code) throws Exception {
		waitMode(35, 20000);
		pick(code);
		// Picking a game shows its page (97); RSK goes on to the mode menu.
		waitMode(97, 20000);
		key(-7);
		waitMode(100, 20000);
	}

	/** From the game list (35) to the game's room list (105), the mode menu's second row. */
	public static void roomList(String code) throws Exception {
		modeMenu(code);
		// DOWN then FIRE picks the mode menu's second row.
		key(-2);
		key(-5);
		waitMode(105, 20000);
	}

	/** From the game list (35): picks the game, quick-seats, starts the table and waits for the game (200). */
	public static GameCommands enterGame(String code) throws Exception {
		modeMenu(code);
		key(-5);
		waitMode(109, 30000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// While the table shows a flag waiting for FIRE, every poll presses it, until the
				// game screen (200) is up.
				if (((Boolean) get(view, "hasFlag")).booleanValue()) {
					key(-5);
				}
				return Boolean.valueOf(view.mode == 200);
			}
		}, 60000);
		return view.connection;
	}

	/** A private field of the object (or of its superclasses). */
	public static Object get(Object o, String name) throws Exception {
		// Walks up the class chain; the first class declaring the name wins, so a subclass field
		// hides one of the same name above it.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * The condition is checked before the deadline, so one already true returns at once;
	 * exceptions it throws pass straight through.
	 */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + millis + " ms");
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the hall shows the given mode. */
	public static void waitMode(final int mode, long millis) throws Exception {
		// the mode is reached and the hall's queued commands have run, and the state holds a moment
		// (the next frame may still act on a reply), as a user's pause lets them
		Callable<Boolean> settled = new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(view.mode == mode && view.pendingCommands.isEmpty() && !GameCanvas2.busy);
			}
		};
		// A state is accepted only if it holds on two checks 300 ms apart; on timeout the message
		// gives the mode actually shown.
		long end = System.currentTimeMillis() + millis;
		do {
			if (settled.call().booleanValue()) {
				Thread.sleep(300);
				if (settled.call().booleanValue()) {
					return;
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("mode " + view.mode + ", expected " + mode);
	}
}
