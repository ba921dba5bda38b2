import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs that end the MIDlet: each test starts its own game; record stores in files live in a fresh folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest extends Phone
{
	/** Job 15: Exit, yes: the demo's buy prompt, then the goodbye screen, which ends the MIDlet after 3 seconds. */
	@Test
	public void job15Exit() throws Exception
	{
		start("memory");
		go("mainMenuId");
		press(UP, FIRE);
		assertEquals(106, i("state"));
		press(FIRE);
		assertEquals(173, i("state"));
		press(FIRE);
		assertEquals(171, i("state"));
		set(screen, "splashStartTime", System.currentTimeMillis() - 3001);
		frames(1);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Job 16: in the full version (set by this test) progress, name, flags and language saved in the record store are read back at the next start. */
	@Test
	public void job16SavedProgress() throws Exception
	{
		start("file");
		set(screen, "hasItem", false);
		go("languageMenuId");
		press(DOWN, DOWN, FIRE, FIRE);
		int[] scores = (int[]) get(screen, "levelScores");
		scores[1] = 0x60000000 | 1234;
		scores[2] = 0;
		((byte[]) get(screen, "nameBuffer"))[0] = 'Q';
		go("mainMenuId");
		press(DOWN, FIRE);
		assertEquals("the tip of the editor", 80, i("lastBlockId"));
		press(FIRE, FIRE, FIRE);
		assertEquals("saved on leaving the editor", 100, i("state"));
		invoke(engine, "exit");
		start("file");
		assertEquals("the language is known", 99, i("state"));
		assertEquals(2, i("currentLanguage"));
		assertEquals(line(2, 18), text(18));
		scores = (int[]) get(screen, "levelScores");
		assertEquals(0x60000000 | 1234, scores[1]);
		assertEquals(0, scores[2]);
		assertEquals(-1, scores[3]);
		assertEquals("QUZLITO___", new String((byte[]) get(screen, "nameBuffer")));
		go("mainMenuId");
		press(DOWN, FIRE);
		assertEquals("the tip was seen", -1, i("lastBlockId"));
	}
}
