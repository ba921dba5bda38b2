import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * The game in MicroEmulator without a window, one MIDlet a JVM. After the start the test runs the
 * frames itself (repaint and serviceRepaints, as the engine's loop does) and presses keys through
 * the game's Canvas, so every step is deterministic. The game's state is read by reflection.
 */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
	static final StringBuffer log = new StringBuffer();
	static MIDlet midlet;
	static Object engine, screen, canvas;

	static
	{
		Logger.addAppender(e -> log.append(e.getMessage()).append('\n'));
		// the emulator's settings and file record stores go to a fresh folder
		try
		{
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Starts the game from the test's classpath. */
	static void start(String rms) throws Exception
	{
		start(new String[] { "--rms", rms, "--appclassloader", "system", "GameMIDlet" });
	}

	/** Starts the game from a suite jar built from target/classes with this /boxal.inf, through a JAD with these lines. */
	static void startSuite(String boxal, String jad) throws Exception
	{
		File dir = Files.createTempDirectory("suite").toFile();
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.putValue("Manifest-Version", "1.0");
		a.putValue("MIDlet-1", "Puzzle,,GameMIDlet");
		a.putValue("MicroEdition-Profile", "MIDP-2.0");
		a.putValue("MicroEdition-Configuration", "CLDC-1.1");
		Path classes = new File("target/classes").toPath();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, "p.jar")), m))
		{
			for (Object o : Files.walk(classes).filter(Files::isRegularFile).toArray())
			{
				String name = classes.relativize((Path) o).toString();
				out.putNextEntry(new JarEntry(name));
				out.write(name.equals("boxal.inf") ? boxal.getBytes("ISO-8859-1") : Files.readAllBytes((Path) o));
			}
		}
		File f = new File(dir, "p.jad");
		Files.write(f.toPath(), ("MIDlet-Name: Puzzle\nMIDlet-Vendor: Puzzle\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-1: Puzzle,,GameMIDlet\nMIDlet-Jar-URL: p.jar\n" + jad).getBytes("ISO-8859-1"));
		start(new String[] { "--rms", "memory", f.getPath() });
	}

	private static void start(final String[] args) throws Exception
	{
		engine = null;
		Thread t = new Thread(() -> Headless.main(args));
		t.setDaemon(true);
		t.start();
		for (int n = 0; n < 400 && (engine == null || !(Boolean) get(engine, "ready")); n++)
		{
			Thread.sleep(25);
			midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("GameMIDlet"))
				engine = get(midlet, "engine");
		}
		assertNotNull("the game did not start", engine);
		// The test runs the frames from here on: the engine's loop thread ends, running stays set.
		set(engine, "running", false);
		Thread.sleep(200);
		set(engine, "running", true);
		screen = get(engine, "screen");
		canvas = Display.getDisplay(midlet).getCurrent();
		idle();
	}

	/** Runs n frames while the game is the running MIDlet. */
	static void frames(int n)
	{
		for (int k = 0; k < n && MIDletBridge.getCurrentMIDlet() == midlet; k++)
		{
			((javax.microedition.lcdui.Canvas) canvas).repaint();
			((javax.microedition.lcdui.Canvas) canvas).serviceRepaints();
		}
	}

	/** Runs frames until no screen transition or panel animation runs. */
	static void idle()
	{
		for (int n = 0; n < 300 && MIDletBridge.getCurrentMIDlet() == midlet; n++)
		{
			if (i("transition") == 0 && i("panelAnimState") == 0)
				return;
			frames(1);
		}
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			fail("the game stays in a transition on screen " + i("state"));
	}

	/** Presses and releases a key between two frames, then lets the game settle. */
	static void press(int... keys)
	{
		for (int k : keys)
		{
			idle();
			invoke(canvas, "keyPressed", k);
			invoke(canvas, "keyReleased", k);
			frames(1);
			idle();
		}
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n)
	{
		invoke(canvas, "keyPressed", key);
		frames(n);
		invoke(canvas, "keyReleased", key);
		frames(1);
	}

	/** Moves to the screen of a menu record (a GameScreen record id field such as "mainMenuId"), as a menu link does. */
	static void go(String record)
	{
		go(i(record), 0);
	}

	/** Moves to a screen by its code, through the first menu record of that screen. */
	static void go(int code)
	{
		int[] table = (int[]) get(screen, "codeTable");
		int k = 0;
		while (table[k + 1] != code)
			k += 10;
		go(k, 0);
	}

	private static void go(int k, int unused)
	{
		int[] table = (int[]) get(screen, "codeTable");
		set(screen, "codeIndex", k);
		set(screen, "nextMode", table[k]);
		set(screen, "nextState", table[k + 1]);
		set(screen, "transition", 3);
		frames(1);
		idle();
	}

	/** The number of items of the screen's menu. */
	static int items()
	{
		return (Integer) get(get(screen, "menuPanel"), "itemCount") - 1;
	}

	/** The selected item of the screen's menu, 1 = first. */
	static int selected()
	{
		return (Integer) invoke(get(screen, "menuPanel"), "getSelected");
	}

	/** Text id as the game holds it now, up to a 0 byte. */
	static String text(int id)
	{
		String t = new String(((byte[][]) get(engine, "texts"))[id], StandardCharsets.ISO_8859_1);
		return t.indexOf(0) < 0 ? t : t.substring(0, t.indexOf(0));
	}

	/** Line id of the text file of a language, as shipped. */
	static String line(int language, int id) throws IOException
	{
		byte[] b = Files.readAllBytes(new File("target/classes/" + language + ".txt").toPath());
		return new String(b, StandardCharsets.ISO_8859_1).split("\n")[id];
	}

	/** Data in the level-file format: a 4-byte header, then fields given as width, value pairs, most significant bit first. */
	static byte[] data(int... fields)
	{
		int n = 32;
		for (int k = 0; k < fields.length; k += 2)
			n += fields[k];
		byte[] b = new byte[(n + 7) / 8];
		for (int k = 0, pos = 32; k < fields.length; pos += fields[k], k += 2)
			for (int bit = 0; bit < fields[k]; bit++)
				if ((fields[k + 1] >> (fields[k] - 1 - bit) & 1) != 0)
					b[(pos + bit) >> 3] |= 0x80 >> ((pos + bit) & 7);
		return b;
	}

	/** Makes the engine serve this data as resource id. */
	static void resource(int id, byte[] data)
	{
		((Object[]) get(engine, "resources"))[id] = data;
	}

	static int[] cells()
	{
		return (int[]) get(screen, "cells");
	}

	/** Empties the board. */
	static void empty()
	{
		for (int c = 0; c < 396; c += 11)
			put(c / 66, c % 66 / 11, -1, 0, 0);
	}

	/** Places a piece part: colour (-1 none), shape (0 single, 1 two rows, 2 two columns, 3 square), part. */
	static void put(int row, int col, int colour, int shape, int part)
	{
		int[] c = cells();
		int o = row * 66 + col * 11;
		for (int k = 0; k < 11; k++)
			c[o + k] = 0;
		c[o] = colour;
		c[o + 1] = colour;
		c[o + 2] = shape;
		c[o + 6] = -1;
		c[o + 9] = part;
	}

	static int i(String field)
	{
		return (Integer) get(screen, field);
	}

	static Object get(Object o, String name)
	{
		try
		{
			return field(o, name).get(o);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object v)
	{
		try
		{
			field(o, name).set(o, v);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws ReflectiveOperationException
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a method of the game screen. */
	static Object call(String name, Object... args)
	{
		return invoke(screen, name, args);
	}

	static Object invoke(Object o, String name, Object... args)
	{
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(o, args);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new RuntimeException(e);
				}
			}
		throw new IllegalArgumentException(name);
	}
}
