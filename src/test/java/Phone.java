import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs GTSMIDlet in a headless MicroEmulator (large device) from the built classes through its MIDlet class
// loader, presses keys on the canvas and reads the game's state through that loader.
public abstract class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, OK = -7, ONE = 49, NINE = 57, HASH = 35;
	static Class<?> game;
	static MIDlet midlet;
	static Object canvas;

	// the record stores live in files under user.home, which the build points at target/home
	@Before
	public void clearStores() {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for(int i = 0; children != null && i < children.length; i++) delete(children[i]);
		f.delete();
	}

	@After
	public void stop() {
		if(midlet == null) return;
		set("running", false);
		until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
		midlet = null;
	}

	static void start() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--device", "org/microemu/device/large/device.xml", "--appclasspath", "target/classes", "GTSMIDlet"});
		until(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GTSMIDlet"));
		midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		until(() -> (canvas = Display.getDisplay(midlet).getCurrent()) != null);
	}

	static void toTitle() throws Exception {
		start();
		until(() -> num("screenState") == 0 && num("loadStep") >= 25);
		press(FIRE);
		until(() -> num("screenState") == 2);
	}

	// starts the game and goes from the title menu through new game, the side (0 police, 1 brigand) and the shop into the round
	static void toRound(int side) throws Exception {
		toTitle();
		press(FIRE);
		until(() -> num("screenState") == 4);
		if(side == 1) press(RIGHT);
		press(OK);
		until(() -> num("screenState") == 5);
		press(OK);
		until(() -> num("screenState") == 1);
	}

	// stops the fighters after the frame in hand, so that the test may set them up
	static void freeze() {
		set("skipUpdate", true);
		int frame = num("frameCounter");
		until(() -> num("frameCounter") != frame);
	}

	// puts a unit in the middle of a map tile
	static void place(int i, int col, int row) {
		set(unit(i), "x", (short) ((col - row) * 12 + 960));
		set(unit(i), "y", (short) ((col + row) * 6 + 6));
		set(unit(i), "tileCol", (short) col);
		set(unit(i), "tileRow", (short) row);
	}

	// takes every fighter and figure but these off the map, leaving the team counts as they are
	static void only(int... keep) {
		for(int i = 0; i < num("unitCount"); i++) {
			boolean kept = false;
			for(int k : keep) kept |= k == i;
			if(!kept) set(unit(i), "state", num(unit(i), "state") | 0x20000);
		}
	}

	static void press(int code) {
		until(() -> ((Number) get("inputLockTimer")).intValue() == 0 && num("prevKeys") == 0);
		call("keyPressed", code);
		until(() -> num("prevKeys") != 0 || num("keysDown") == 0);
		call("keyReleased", code);
		until(() -> num("prevKeys") == 0);
	}

	static void hold(int code, int ms) {
		long end = System.currentTimeMillis() + ms;
		hold(code, () -> System.currentTimeMillis() > end);
	}

	static void hold(int code, BooleanSupplier untilDone) {
		until(() -> ((Number) get("inputLockTimer")).intValue() == 0);
		call("keyPressed", code);
		until(untilDone);
		call("keyReleased", code);
		until(() -> num("prevKeys") == 0);
	}

	static void call(String method, int code) {
		try {
			game.getMethod(method, int.class).invoke(canvas, code);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while(!condition.getAsBoolean()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	static Object get(String name) {
		return get(null, name);
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		set(null, name, value);
	}

	static Object unit(int i) {
		return Array.get(get("units"), i);
	}

	static int num(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws Exception {
		Field f = (o == null ? game : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
