import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of JOBS.md, on one game started once, keys pressed as the phone does. Each test
 * starts from a screen reached through a menu record; where a job needs progress that play would
 * take long to make, the test sets it as saved progress would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start("memory");
	}

	/** No panel left open by an earlier test. */
	@Before
	public void closePanels()
	{
		set(screen, "lastBlockId", -1);
		set(screen, "activePanel", null);
		set(screen, "panelAnimState", 0);
	}

	static int[] scores()
	{
		return (int[]) get(screen, "levelScores");
	}

	static Player player()
	{
		return (Player) get(screen, "player");
	}

	/** Whether the time drains on the next frame once a drain interval has passed. */
	static boolean drains()
	{
		int left = i("timeLeft");
		set(screen, "startTime", System.currentTimeMillis() - i("drainInterval"));
		frames(1);
		return i("timeLeft") < left;
	}

	/**
	 * Enters level 0's puzzle from the stage menu, as the first stage played after the start (blocked and
	 * gameMode as init leaves them), and solves it: mirroring column 2 of rows 4 and 5 leaves two rows of 3.
	 */
	static void winPuzzle()
	{
		set(screen, "blocked", true);
		set(screen, "gameMode", 0);
		scores()[3] = 0;
		set(screen, "level", 0);
		go(116);
		press(DOWN, FIRE);
		assertEquals(2, i("gameMode"));
		assertEquals("the first puzzle's tip", 85, i("lastBlockId"));
		press(FIRE);
		press(DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT);
		press(FIRE, UP, FIRE);
		for (int n = 0; n < 200 && i("lastBlockId") == -1; n++)
			frames(1);
		assertEquals(1, i("moveCount"));
	}

	/** Job 1: the first start loads the texts and no progress, and asks for the language. */
	@Test
	public void job01Start()
	{
		assertEquals("Version 1.0", text(0));
		assertEquals(0, scores()[0]);
		assertEquals(-1, scores()[1]);
		assertEquals("language choice", 160, i("state"));
		assertEquals(5, items());
	}

	/** Job 2: choosing a language loads its texts. */
	@Test
	public void job02Language() throws Exception
	{
		go("languageMenuId");
		press(DOWN, FIRE);
		assertEquals(1, i("currentLanguage"));
		assertEquals(line(1, 18), text(18));
		assertEquals(99, i("state"));
	}

	/** Job 3: music on at the sound question plays the menu track; Options and the pause menu turn it off and on. */
	@Test
	public void job03Music()
	{
		set(screen, "currentLanguage", 0);
		go("musicQuestionId");
		press(FIRE);
		assertEquals(100, i("state"));
		assertEquals(9, i("musicIndex"));
		assertEquals(Player.STARTED, player().getState());
		press(DOWN, DOWN, FIRE, DOWN, FIRE);
		assertEquals(102, i("state"));
		assertNull("Options: off", player());
		press(UP, FIRE);
		assertEquals("Options: on", Player.STARTED, player().getState());
		set(screen, "flags", 4);
		set(screen, "level", 0);
		set(screen, "stage", 0);
		go("gameplayId");
		assertEquals("arcade track", 8, i("musicIndex"));
		assertEquals(Player.STARTED, player().getState());
		press(SOFT_LEFT, DOWN, DOWN, DOWN, FIRE);
		assertEquals(54, i("state"));
		press(DOWN, FIRE, CLEAR, FIRE);
		assertEquals(1, i("mode"));
		assertNull("pause menu: off", player());
	}

	/** Job 4: fire or the right soft key selects, clear or the left soft key goes back; the menu wraps. */
	@Test
	public void job04MainMenu()
	{
		go("mainMenuId");
		assertEquals(6, items());
		press(DOWN, DOWN, FIRE);
		assertEquals(102, i("state"));
		press(CLEAR);
		assertEquals(100, i("state"));
		press(UP, SOFT_RIGHT);
		assertEquals(106, i("state"));
		press(SOFT_LEFT);
		assertEquals(100, i("state"));
	}

	/** Job 5: the first Play tells the story (back from it leaves the main menu working) and asks the name; a blank name is refused. */
	@Test
	public void job05IntroAndName()
	{
		call("resetGame");
		call("changeLanguage", 0);
		go("mainMenuId");
		press(FIRE);
		assertEquals(114, i("state"));
		assertEquals(93, i("lastBlockId"));
		press(CLEAR, DOWN);
		assertEquals("back from the story: the main menu moves", 2, selected());
		press(UP, FIRE);
		assertEquals(93, i("lastBlockId"));
		press(FIRE);
		byte[] name = (byte[]) get(screen, "nameBuffer");
		invoke(canvas, "keyPressed", DOWN);
		invoke(canvas, "keyPressed", (int) '1');
		invoke(canvas, "keyReleased", (int) '1');
		frames(1);
		byte letter = name[0];
		frames(1);
		invoke(canvas, "keyReleased", DOWN);
		assertNotEquals("down still held goes on through the letters", letter, name[0]);
		for (int k = 0; k < 10; k++, press(RIGHT))
			while (name[k] != '_')
				press(DOWN);
		press(FIRE);
		assertEquals("a blank name is refused", 94, i("lastBlockId"));
		assertEquals("PUZLITO___", new String(name));
		press(DOWN, FIRE);
		assertEquals(95, i("lastBlockId"));
		assertTrue(text(95), text(95).startsWith("It is nice to meet you, QUZLITO! "));
		press(FIRE, FIRE, FIRE);
		assertEquals(115, i("state"));
		press(DOWN);
		assertEquals("the level menu moves", 2, selected());
	}

	/** Job 6: 8 levels of 4 stages; locked ones cannot be chosen; the demo stops at a later level. */
	@Test
	public void job06LevelAndStageSelect()
	{
		call("resetGame");
		go(115);
		assertEquals(8, items());
		press(DOWN, FIRE);
		assertEquals("level 2 is locked", 115, i("state"));
		press(UP, FIRE);
		assertEquals(116, i("state"));
		assertEquals(4, items());
		press(DOWN);
		assertEquals("stages 2 to 4 are locked", 1, selected());
		scores()[4] = 0;
		press(CLEAR, FIRE);
		assertEquals("demo: buy prompt", 173, i("state"));
	}

	/** Job 7: a random board; a mirror that makes a group of 3 scores; the time bar shows and drains; time up fails. */
	@Test
	public void job07ArcadePlay()
	{
		call("resetGame");
		set(screen, "level", 0);
		go(116);
		press(FIRE);
		assertEquals(1, i("gameMode"));
		assertEquals("the first stage's tip", 81, i("lastBlockId"));
		press(FIRE);
		int[] c = cells();
		for (int o = 0; o < 396; o += 11)
			assertNotEquals(-1, c[o]);
		Image shot = Image.createImage((Integer) get(engine, "width"), (Integer) get(engine, "height"));
		call("drawScene", shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, shot.getWidth() - i("barWidth") + i("barInset"), i("barY"), 1, 1);
		assertEquals("the time bar shows over the background", 2011658, pixel[0] & 0xffffff);
		// a known board: no group, until the top row's columns 2 and 3 swap
		for (int o = 0; o < 396; o += 11)
			put(o / 66, o % 66 / 11, (o / 66 + o % 66 / 11) % 6, 0, 0);
		int[] top = { 0, 0, 1, 0, 2, 3 };
		for (int col = 0; col < 6; col++)
			put(0, col, top[col], 0, 0);
		press(RIGHT, RIGHT, FIRE, RIGHT, FIRE);
		for (int n = 0; n < 100 && (i("score") == 0 || i("state") != 1); n++)
			frames(1);
		assertEquals(1, i("moveCount"));
		assertTrue("a group of 3 scores", i("score") > 0);
		int bar = i("timeBar");
		assertTrue("time drains", drains());
		assertTrue("the bar drains", i("timeBar") < bar);
		set(screen, "timeLeft", 1);
		set(screen, "startTime", System.currentTimeMillis() - i("drainInterval"));
		for (int n = 0; n < 300 && i("state") != 118; n++)
			frames(1);
		idle();
		assertEquals("time up", 118, i("state"));
		press(FIRE);
		assertEquals("try again", 1, i("state"));
		assertTrue(i("timeLeft") > 0);
	}

	/** Job 8: the puzzle board comes from the level data; clearing it in one move wins gold and the stage's reward. */
	@Test
	public void job08PuzzlePlay()
	{
		call("resetGame");
		winPuzzle();
		assertEquals("gold medal and reward", 89, i("lastBlockId"));
		assertEquals(3, scores()[3] >>> 29);
		press(FIRE);
		assertEquals(119, i("state"));
	}

	/** Job 9: the pause menu continues (play runs on, also after back), restarts, shows help and quits to level select. */
	@Test
	public void job09Pause()
	{
		set(screen, "flags", 4);
		set(screen, "level", 0);
		set(screen, "stage", 0);
		go("gameplayId");
		press(SOFT_LEFT);
		assertEquals(51, i("state"));
		press(FIRE);
		assertEquals(1, i("state"));
		assertTrue("continue: play runs on", drains());
		press(SOFT_LEFT, CLEAR);
		assertEquals(1, i("state"));
		assertTrue("back: play runs on", drains());
		set(screen, "score", 123);
		press(SOFT_LEFT, DOWN, FIRE);
		assertEquals(52, i("state"));
		press(FIRE);
		assertEquals("restarted", 0, i("score"));
		press(SOFT_LEFT, UP, FIRE);
		assertEquals(55, i("state"));
		press(FIRE);
		assertEquals(123, i("state"));
		press(CLEAR, CLEAR, DOWN, DOWN, FIRE);
		assertEquals(53, i("state"));
		press(FIRE);
		assertEquals(115, i("state"));
	}

	/** Job 10: a won item is shown and worn; the editor skips locked styles; leaving asks to save, and yes keeps the change. */
	@Test
	public void job10RewardAndAvatar()
	{
		call("resetGame");
		int item = (Integer) call("takeItemAt", 0, 3);
		int part = ((int[]) get(screen, "itemTable"))[item];
		set(screen, "rewardEntry", item);
		go("puzzleRewardMenuId");
		assertEquals(119, i("state"));
		assertEquals(62 + part, ((int[]) get(screen, "codeTable"))[i("puzzleRewardMenuId") + 2]);
		press(FIRE);
		int[] worn = (int[]) get(screen, "wornItems");
		assertEquals(item, worn[part]);
		go("mainMenuId");
		press(DOWN, FIRE);
		assertEquals(108, i("state"));
		press(FIRE);
		for (int k = 0; k < part; k++)
			press(RIGHT);
		press(DOWN, LEFT);
		assertEquals("locked styles are skipped", part * 20, ((int[]) get(screen, "editedItems"))[part]);
		press(FIRE);
		assertEquals(109, i("state"));
		press(FIRE);
		assertEquals(100, i("state"));
		assertEquals(part * 20, worn[part]);
	}

	/** Job 11: the statistics show completed stages, items found and the score. */
	@Test
	public void job11Statistics()
	{
		call("resetGame");
		winPuzzle();
		int score = i("score");
		press(FIRE);
		go(101);
		press(DOWN, FIRE);
		assertEquals(107, i("state"));
		assertTrue(text(25), text(25).startsWith("1 "));
		assertTrue(text(27), text(27).startsWith("1 "));
		assertEquals(String.valueOf(score), text(29));
	}

	/** Job 12: reset clears progress and name and asks the language again. */
	@Test
	public void job12ResetProgress()
	{
		scores()[1] = 0;
		((byte[]) get(screen, "nameBuffer"))[0] = 'Q';
		go("mainMenuId");
		press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
		assertEquals(113, i("state"));
		press(FIRE);
		assertEquals(160, i("state"));
		assertEquals(-1, scores()[1]);
		assertEquals("PUZLITO___", new String((byte[]) get(screen, "nameBuffer")));
		press(DOWN, DOWN, FIRE);
		assertEquals(2, i("currentLanguage"));
		assertEquals(102, i("state"));
	}

	/** Job 13: the help pages and the about page open from their menus; the about text scrolls in over the picture and back. */
	@Test
	public void job13HelpAndAbout()
	{
		go("mainMenuId");
		press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(103, i("state"));
		press(FIRE);
		assertEquals(120, i("state"));
		press(CLEAR, DOWN, FIRE);
		assertEquals(121, i("state"));
		press(CLEAR, DOWN, DOWN, FIRE);
		assertEquals(122, i("state"));
		press(CLEAR, UP, FIRE);
		assertEquals(127, i("state"));
		press(CLEAR, CLEAR, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(104, i("state"));
		Object about = get(screen, "dialogPanel");
		hold(RIGHT, 100);
		assertTrue("right scrolls the text into view", (Boolean) invoke(about, "canScrollUp"));
		assertFalse("to its end", (Boolean) invoke(about, "canScrollDown"));
		hold(LEFT, 100);
		assertFalse("left back to the picture", (Boolean) invoke(about, "canScrollUp"));
	}

	/** Job 17: hiding the game in play pauses it and its music; continuing restores the play; in menus a paused screen shows. */
	@Test
	public void job17Interruption()
	{
		set(screen, "musicOn", true);
		set(screen, "flags", 4);
		set(screen, "level", 0);
		set(screen, "stage", 0);
		go("gameplayId");
		Player music = player();
		assertEquals(Player.STARTED, music.getState());
		invoke(canvas, "hideNotify");
		assertNotEquals(Player.STARTED, music.getState());
		invoke(canvas, "showNotify");
		idle();
		assertEquals(51, i("state"));
		press(FIRE);
		assertEquals(1, i("state"));
		assertEquals(Player.STARTED, player().getState());
		go("mainMenuId");
		invoke(midlet, "pauseApp");
		invoke(midlet, "startApp");
		idle();
		assertEquals("paused", 51, i("state"));
		press(FIRE);
		assertEquals(100, i("state"));
	}
}
