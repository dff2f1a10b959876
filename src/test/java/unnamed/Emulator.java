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
		File jad = File.createTempFile("hall", ".jad");
		jad.deleteOnExit();
		FileOutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-1: YellzoneGame,,hall2.YellzoneGame\nMIDlet-Name: YellzoneGame\n"
				+ "MIDlet-Vendor: hall2\nMIDlet-Version: 1.0.7\nHall-Server: " + server + "\n").getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
				jad.getAbsolutePath(), "hall2.YellzoneGame" });
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		}, 10000);
		view = (GameView) get(MIDletBridge.getCurrentMIDlet(), "view");
		return view;
	}

	/** A private field of the object (or of its superclasses). */
	public static Object get(Object o, String name) throws Exception {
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
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(view.mode == mode);
				}
			}, millis);
		} catch (AssertionError e) {
			throw new AssertionError("mode " + view.mode + ", expected " + mode);
		}
	}
}
