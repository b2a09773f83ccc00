package brarito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the MIDlet in MicroEmulator's headless host for each test (a fresh in-memory record
 * store each time), and drives it through its keys as the host would.
 */
public abstract class MidletCase {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	protected Brarito app;

	@Before
	public void startMidlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		final Object before = org.microemu.MIDletBridge.getCurrentMIDlet();
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "brarito.Brarito"});
			}
		}).start();
		waitFor("the MIDlet", new Callable<Boolean>() {
			public Boolean call() {
				Object m = org.microemu.MIDletBridge.getCurrentMIDlet();
				return m instanceof Brarito && m != before;
			}
		});
		app = (Brarito) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void stopMidlet() {
		if (app != null && !app.quit)
			app.quitGame();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	void titleMenu() throws Exception {
		waitFor("the title menu", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return app.menu != null && app.menu.screen == 2 && current() == app.menu
						&& (Boolean) get(app.menu, "ready");
			}
		});
	}

	/** Presses a key on the title menu and gives the loop a tick to act on it. */
	void menuKey(int key) throws Exception {
		app.menu.keyPressed(key);
		Thread.sleep(150);
	}

	/** Presses and releases a key on the game canvas once it takes keys, then lets two ticks pass. */
	void key(int key) throws Exception {
		waitFor("the game to take keys", new Callable<Boolean>() {
			public Boolean call() {
				return !app.game.loading;
			}
		});
		app.game.keyPressed(key);
		app.game.keyReleased(key);
		ticks(2);
	}

	void keys(int key, int times) throws Exception {
		for (int i = 0; i < times; i++)
			key(key);
	}

	void ticks(int n) throws Exception {
		final int until = CaravanCanvas.frame + n;
		waitFor(n + " ticks", new Callable<Boolean>() {
			public Boolean call() {
				return CaravanCanvas.frame >= until || app.game == null || current() != app.game;
			}
		});
	}

	void scene(final int scene) throws Exception {
		waitFor("scene " + scene, new Callable<Boolean>() {
			public Boolean call() {
				return app.game != null && app.game.scene == scene && !app.game.loading
						&& current() == app.game;
			}
		});
		// A loaded game has its scene before its canvas is shown, and ticks count only once it is.
		// One whole update in the new scene, which sets the input mode that its keys need: frame
		// counts up at the start of an update, so only the next count shows that one has ended
		ticks(2);
	}

	/** New game from the title menu: the intro, skipped with fire, then city 0's menu. */
	void newGame() throws Exception {
		titleMenu();
		menuKey(FIRE);
		waitFor("the intro", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return app.game != null && current() == app.game && num("mode") == 9;
			}
		});
		key(FIRE);
		scene(20);
	}

	/** From city 0's menu through the gate: depart, and the caravan stands on the world map. */
	void depart() throws Exception {
		key(FIRE);
		scene(21);
		key(DOWN);
		key(FIRE);
		scene(27);
		key(FIRE);
		scene(47);
		confirm();
		scene(100);
	}

	interface Step {
		void run() throws Exception;
	}

	/** Sets a precondition between two ticks of the game. */
	void between(Step step) throws Exception {
		app.game.paused = true;
		Thread.sleep(120);
		step.run();
		app.game.paused = false;
	}

	/** Holds a key down on the game canvas until the condition holds, then lets it go. */
	void hold(int key, Callable<Boolean> until) throws Exception {
		app.game.keyPressed(key);
		waitFor("the walk", until);
		app.game.keyReleased(key);
	}

	/** A new game on the map, then robbers at the hour drawn for them, on the roll that starts a fight. */
	void robbery() throws Exception {
		newGame();
		depart();
		between(() -> {
			set("hour", 5);
			set("minute", 50);
			set("robberyHour", 6);
			CaravanCanvas.frame = frameFor(10000000, 100, roll -> roll < 10);
		});
		scene(103);
		assertEquals("\u6709\u5f3a\u76d7\u5411\u6211\u4eec\u653b\u51fb\u4e86", shown());
		confirm();
		scene(104);
	}

	/** Confirms message pages until the game leaves the message scene. */
	void confirm() throws Exception {
		final int scene = app.game.scene;
		while (app.game != null && app.game.scene == scene)
			key(FIRE);
	}

	/** The text of the message box that the game shows now. */
	String shown() throws Exception {
		return (String) get(app.game, "message");
	}

	/** Every string that the game canvas draws on one paint, and its filled squares. */
	List<String> painted() throws Exception {
		final List<String> strings = new ArrayList<String>();
		final Graphics recorder = new Graphics() {
			int color;

			public void drawString(String s, int x, int y, int anchor) {
				strings.add(s);
			}

			public void drawImage(Image img, int x, int y, int anchor) {}

			public void drawRect(int x, int y, int w, int h) {}

			public void fillRect(int x, int y, int w, int h) {
				strings.add(Integer.toHexString(color) + " square at " + x + "," + y);
			}

			public void drawArc(int x, int y, int w, int h, int start, int arc) {}

			public void setClip(int x, int y, int w, int h) {}

			public void setColor(int rgb) {
				color = rgb;
			}

			public void setColor(int r, int g, int b) {
				color = r << 16 | g << 8 | b;
			}

			public void setFont(javax.microedition.lcdui.Font font) {}
		};
		final Exception[] failure = new Exception[1];
		final boolean[] done = new boolean[1];
		// Runs in the host's event thread, so no paint of the host's overlaps this one.
		Display.getDisplay(app).callSerially(new Runnable() {
			public void run() {
				try {
					app.game.paint(recorder);
				} catch (Exception e) {
					failure[0] = e;
				}
				done[0] = true;
			}
		});
		waitFor("a paint", new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return strings;
	}

	void assertPainted(String text) throws Exception {
		List<String> strings = painted();
		assertTrue(text + " in " + strings, strings.contains(text));
	}

	/** Presses the Back command of the form that the display shows. */
	void back() throws Exception {
		// The loop sets its form state (99, or -99 over the game) just after it shows the form, and
		// a Back before that would be overwritten by it.
		waitFor("the form's state", () -> Math.abs(app.screenState) == 99);
		Displayable form = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Command back = (Command) ((java.util.Vector<?>) commands.invoke(form)).elementAt(0);
		((HelpScreen) form).commandAction(back, form);
	}

	static byte[] record(int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("brarito", false);
		byte[] data = rs.getRecord(id);
		rs.closeRecordStore();
		return data;
	}

	/** Record 2 of the "brarito" store, the saved game, as its 113 ints. */
	static int[] savedGame() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(2)));
		int[] values = new int[113];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readInt();
		return values;
	}

	/**
	 * A frame value for which the game's roll random(max, offset + frame) passes the test on the
	 * next tick (update adds one to frame before it rolls), so a roll can be set up beforehand.
	 */
	static int frameFor(long offset, int max, java.util.function.IntPredicate roll) {
		int f = 1;
		while (!roll.test(Math.abs(new Random(offset + f).nextInt() % (max + 1))))
			f++;
		return f - 1;
	}

	static Object get(Object target, String name) throws Exception {
		Field f = field(target, name);
		return f.get(target);
	}

	int num(String name) throws Exception {
		return (Integer) get(app.game, name);
	}

	int[] ints(String name) throws Exception {
		return (int[]) get(app.game, name);
	}

	int[][] table(String name) throws Exception {
		return (int[][]) get(app.game, name);
	}

	void set(String name, Object value) throws Exception {
		field(app.game, name).set(app.game, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
