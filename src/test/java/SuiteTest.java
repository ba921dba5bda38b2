import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game started as a suite jar with device settings in /boxal.inf and a distributor's JAD. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuiteTest extends Phone
{
	@BeforeClass
	public static void startSuite() throws Exception
	{
		String levels = "";
		for (int k = 0; k < 16; k++)
			levels += ",0:0";
		startSuite("21, 200 ,150\n\n41,1:2,x:3" + levels + "\n131,1\n74,35\r\n131,2",
				"C2M-LangList: en-GB\nC2M-BuySetup: menu,exit\nC2M-URL-en-GB: http://localhost/buy\n");
	}

	static Object config(String field) throws Exception
	{
		java.lang.reflect.Field f = midlet.getClass().getClassLoader().loadClass("ResourceConfig").getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Job 18: record 21 sets the screen size, 131 touch mode (keys act at once, right scrolls a page), 74 the volume
	 * (the emulator's player has no VolumeControl, so only the setting is seen).
	 */
	@Test
	public void t1DeviceSettings() throws Exception
	{
		assertEquals(200, get(engine, "width"));
		assertEquals(150, get(engine, "height"));
		go("mainMenuId");
		invoke(canvas, "keyPressed", DOWN);
		assertEquals("a key acts before the next frame", 2, selected());
		invoke(canvas, "keyReleased", DOWN);
		frames(1);
		go(121);
		hold(RIGHT, 5);
		assertTrue("right scrolls the page", (Integer) invoke(get(screen, "dialogPanel"), "getScrollOffset") > 0);
		assertEquals("record 74: the music volume is set", true, config("hasVolume"));
	}

	/** /boxal.inf: fields trimmed, a blank line skipped, a part that is no number or missing gives -999, a last line without a line end is not read. */
	@Test
	public void t2ResourceConfigParsing() throws Exception
	{
		assertEquals(200, config("screenWidth"));
		assertEquals("74,35 ends with CR LF", 35, config("volume"));
		int[][] table = (int[][]) config("levelTable");
		assertArrayEquals(new int[] { 1, 2 }, table[0]);
		assertArrayEquals(new int[] { -999, 3 }, table[1]);
		assertArrayEquals(new int[] { -999, -999 }, table[18]);
		assertEquals("131,2 has no line end", true, config("sizeInPortrait"));
		assertEquals(false, config("sizeInLandscape"));
		assertNull("records are dropped once read", config("records"));
	}

	/** The JAD's buy prompt at exit leaves saving on in the full version (set by this test). */
	@Test
	public void t3SavingWithBuyAtExit() throws Exception
	{
		set(screen, "hasItem", false);
		call("saveRecords");
		assertEquals(1, RecordStore.openRecordStore("_RMS_NAME_", false).getNumRecords());
	}

	/** Job 14: the JAD's buy entry opens the language's address through the phone and quits (one language, so no choice). */
	@Test
	public void t4BuyLink() throws Exception
	{
		go("mainMenuId");
		assertEquals(7, items());
		press(UP, UP, FIRE);
		assertEquals(170, i("state"));
		press(FIRE);
		for (int n = 0; n < 40 && log.indexOf("URL: http://localhost/buy") < 0; n++)
			Thread.sleep(50);
		assertTrue("the address opened", log.indexOf("following URL: http://localhost/buy") >= 0);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
