import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, run through the game's own methods on a started game. */
public class RulesTest extends Phone
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		start("memory");
	}

	static int cell(int row, int col, int field)
	{
		return cells()[row * 66 + col * 11 + field];
	}

	/** The selection (R1): left column, top row, exclusive right and bottom. */
	static void region(int left, int top, int right, int bottom)
	{
		set(screen, "selLeft", left);
		set(screen, "selTop", top);
		set(screen, "selRight", right);
		set(screen, "selBottom", bottom);
	}

	static String region()
	{
		return i("selLeft") + "," + i("selTop") + "-" + i("selRight") + "," + i("selBottom");
	}

	/** A one-cell cursor at a column and row, picked up to choose a move. */
	static void pick(int col, int row)
	{
		region(col, row, col + 1, row + 1);
		set(screen, "moveMode", -1);
		call("clearEditRect");
	}

	/** One step of the selection with a direction key held. */
	static void step(String key)
	{
		set(engine, "heldKeys", get(engine, key));
		call("resizeSelection");
	}

	/** Three pieces of a colour in a row or a column clear and score; two do not; a pair counts as one piece. */
	@Test
	public void matchFindingAndClearing()
	{
		set(screen, "gameMode", 2);
		set(screen, "chainPercent", 100);
		set(screen, "score", 0);
		empty();
		put(5, 0, 2, 0, 0);
		put(5, 1, 2, 0, 0);
		put(5, 2, 2, 0, 0);
		put(5, 4, 3, 0, 0);
		put(4, 4, 3, 0, 0);
		assertTrue("a row of 3", (Boolean) call("findMatches", 1));
		assertEquals(12, cell(5, 2, 6));
		assertEquals("a column of 2 stays", -1, cell(5, 4, 6));
		assertTrue(i("score") > 0);
		call("removeClearedCells");
		assertEquals(-1, cell(5, 0, 0));
		assertEquals(3, cell(5, 4, 0));
		empty();
		put(3, 1, 4, 0, 0);
		put(4, 1, 4, 0, 0);
		put(5, 1, 4, 0, 0);
		assertTrue("a column of 3", (Boolean) call("findMatches", 0));
		empty();
		put(5, 0, 1, 0, 0);
		put(5, 1, 1, 2, 0);
		put(5, 2, 1, 2, 1);
		assertFalse("a single and a pair are 2 pieces", (Boolean) call("findMatches", 1));
		empty();
		set(screen, "score", 0);
		for (int col = 0; col < 3; col++)
			put(4, col, 2, 0, 0);
		put(4, 3, 3, 1, 2);
		put(5, 3, 3, 1, 0);
		call("findMatches", 1);
		assertEquals("a match of 3 scores once", 481, i("score"));
	}

	/** A selection is a line or a square, and takes a pair whole or not at all. */
	@Test
	public void selectionLegality()
	{
		empty();
		pick(2, 2);
		step("keyRight");
		assertEquals("2x1", "2,2-4,3", region());
		step("keyRight");
		assertEquals("a line of 3", "2,2-5,3", region());
		step("keyUp");
		assertEquals("3x2 is refused", "2,2-5,3", region());
		step("keyUp");
		assertEquals("a square", "2,2-5,5", region());
		put(5, 3, 1, 2, 0);
		put(5, 4, 1, 2, 1);
		pick(2, 5);
		step("keyRight");
		assertEquals("growing into a pair takes all of it", "2,5-5,6", region());
		set(screen, "state", 1);
		set(screen, "selectionActive", true);
		region(3, 5, 5, 6);
		call("updateState");
		assertEquals("3,5-5,6", region());
		region(2, 5, 4, 6);
		call("updateState");
		assertNotEquals("a selection that cuts a pair is dropped", "2,5-4,6", region());
		set(screen, "selectionActive", false);
	}

	/** A turn moves a square region a quarter clockwise and renumbers pair parts; a mirror swaps and keeps parts in order. */
	@Test
	public void rotationAndMirroring()
	{
		empty();
		put(0, 0, 1, 0, 0);
		put(0, 1, 2, 0, 0);
		put(1, 0, 3, 0, 0);
		put(1, 1, 4, 0, 0);
		put(2, 0, 5, 2, 0);
		put(2, 1, 5, 2, 1);
		region(0, 0, 2, 2);
		call("rotateRegion", true);
		assertArrayEquals("a quarter turn clockwise", new int[] { 3, 1, 4, 2 },
				new int[] { cell(0, 0, 0), cell(0, 1, 0), cell(1, 0, 0), cell(1, 1, 0) });
		region(0, 1, 2, 3);
		call("rotateRegion", true);
		assertArrayEquals("a pair turns upright: top part 2, bottom part 0", new int[] { 1, 2, 1, 0 },
				new int[] { cell(1, 0, 2), cell(1, 0, 9), cell(2, 0, 2), cell(2, 0, 9) });
		put(4, 0, 7, 5, 0);
		region(0, 4, 1, 5);
		set(screen, "rotation", 60);
		set(screen, "targetRotation", 90);
		assertFalse((Boolean) call("animateRotation"));
		assertEquals("a corner piece turns", 6, cell(4, 0, 2));
		set(screen, "mode", 1);
		set(screen, "state", 4);
		set(screen, "moveCount", 0);
		put(5, 0, 1, 0, 0);
		put(5, 1, 2, 0, 0);
		region(0, 5, 2, 6);
		set(screen, "moveMode", 2);
		call("enterGameState");
		assertArrayEquals("mirrored", new int[] { 2, 1 }, new int[] { cell(5, 0, 0), cell(5, 1, 0) });
		put(3, 5, 4, 1, 2);
		put(4, 5, 4, 1, 0);
		region(5, 3, 6, 5);
		set(screen, "moveMode", 1);
		call("enterGameState");
		assertArrayEquals("a pair keeps top 2, bottom 0", new int[] { 2, 0 }, new int[] { cell(3, 5, 9), cell(4, 5, 9) });
		region(3, 0, 4, 2);
		call("enterGameState");
		assertEquals("an empty selection is no move", 2, i("moveCount"));
		set(screen, "mode", 3);
	}

	/** Puzzle, arcade and item data are read field by field, most significant bit first, after the 4-byte header. */
	@Test
	public void levelDataDecoding()
	{
		// puzzles: level 1 starts 7 bytes into the records: 9 moves, 6 silver, 4 gold, bonuses, 4 pieces
		resource(7, data(32, 7 << 16, 32, 0, 51, 0, 5, 0, 5, 9, 4, 6, 3, 4, 10, 300, 11, 1200, 13, 5000, 5, 4,
				3, 5, 3, 0, 3, 2, 2, 0, 3, 4, 3, 2, 3, 3, 2, 2, 3, 2, 3, 4, 3, 1, 2, 1, 3, 0, 3, 0, 3, 4, 2, 3));
		call("loadLevel", 1, 3, 2);
		call("initializeLevel");
		assertArrayEquals(new int[] { 9, 6, 4, 300, 1200, 5000 },
				new int[] { i("maxMoves"), i("silverMoves"), i("goldMoves"), i("bronzeBonus"), i("silverBonus"), i("goldBonus") });
		assertArrayEquals("single", new int[] { 2, 0, 0 }, new int[] { cell(5, 0, 0), cell(5, 0, 2), cell(5, 0, 9) });
		assertArrayEquals("pair", new int[] { 3, 2, 0, 3, 2, 1 },
				new int[] { cell(4, 2, 0), cell(4, 2, 2), cell(4, 2, 9), cell(4, 3, 0), cell(4, 3, 2), cell(4, 3, 9) });
		assertArrayEquals("upright pair", new int[] { 1, 2, 1, 0 },
				new int[] { cell(2, 4, 2), cell(2, 4, 9), cell(3, 4, 2), cell(3, 4, 9) });
		assertArrayEquals("square", new int[] { 4, 2, 3, 0, 1 },
				new int[] { cell(1, 1, 0), cell(0, 0, 9), cell(0, 1, 9), cell(1, 0, 9), cell(1, 1, 9) });
		// arcade: level 0 stage 1 is the second record of 57 bits
		resource(6, data(32, 0, 25, 0, 11, 600, 2, 2, 8, 150, 6, 20, 2, 1, 4, 5, 3, 4, 5, 10, 5, 15, 3, 0, 3, 1, 3, 4, 2, 2));
		call("loadLevel", 0, 1, 1);
		call("initializeLevel");
		assertArrayEquals(new int[] { 600, 2, 150, 4, 1, 4, 2 }, new int[] { i("timeLimit"), i("timeDrain"), i("drainInterval"),
				i("colorCount"), i("stageDifficulty"), i("pairLimit"), i("squareLimit") });
		// items: entry 1 is item 5 at level 7, stage 2
		resource(5, data(11, 0, 3, 5, 4, 7, 4, 2, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0, 32, 0,
				32, 0, 32, 0, 32, 0));
		call("loadItemTable");
		int[] items = (int[]) get(screen, "itemTable");
		assertArrayEquals(new int[] { 1, 5, 0, 7, 2 }, new int[] { items[1], items[4], items[5], items[6], items[7] });
		resource(5, null);
		resource(6, null);
		resource(7, null);
	}

	/** The bar shows the time left in pixels of its width; each drain interval takes the stage's drain; time up fails. */
	@Test
	public void timeBar()
	{
		call("loadLevel", 0, 0, 1);
		call("initializeLevel");
		int limit = i("timeLimit"), width = i("barWidth"), drain = i("timeDrain");
		assertEquals("a third full", limit / 3 * width / limit, i("timeBar") >> 16);
		set(screen, "state", 1);
		set(screen, "nextMode", 1);
		set(screen, "clockRunning", true);
		set(screen, "startTime", System.currentTimeMillis() - i("drainInterval"));
		call("updateTimer");
		assertEquals((limit / 3 - drain) << 16, i("timeLeft"));
		assertEquals("the bar drains", (limit / 3 - drain) * width / limit, i("timeBar") >> 16, 1);
		set(screen, "timeLeft", drain << 16);
		set(screen, "startTime", System.currentTimeMillis() - i("drainInterval"));
		call("updateTimer");
		assertEquals("time up fails", 15, i("nextState"));
	}

	/** A cleared puzzle board wins gold, silver or bronze by the moves used; no moves or no colour with 3 left fails. */
	@Test
	public void winFailAndMedals()
	{
		call("loadLevel", 0, 3, 2);
		call("initializeLevel");
		int moves = i("maxMoves");
		int[][] medals = { { i("goldMoves"), 3, i("goldBonus") }, { i("silverMoves"), 2, i("silverBonus") },
				{ moves, 1, i("bronzeBonus") } };
		set(screen, "state", 7);
		for (int[] medal : medals)
		{
			empty();
			set(screen, "moveCount", medal[0]);
			set(screen, "score", 0);
			call("updateState");
			assertEquals("an empty board wins", 14, i("nextState"));
			assertEquals(medal[1], i("rank") >>> 29);
			assertEquals(medal[2], i("score"));
		}
		empty();
		for (int col = 0; col < 6; col += 2)
			put(5, col, 1, 0, 0);
		set(screen, "moveCount", moves - 1);
		call("updateState");
		assertEquals("3 of a colour and a move left: play on", 1, i("nextState"));
		set(screen, "moveCount", moves);
		call("updateState");
		assertEquals("out of moves", 15, i("nextState"));
		put(5, 4, 2, 0, 0);
		set(screen, "moveCount", 0);
		call("updateState");
		assertEquals("no colour with 3 left", 15, i("nextState"));
	}

	/** The demo saves nothing; in the full version every saved field comes back as written, negative values too, and the store keeps one record of 387 bytes. */
	@Test
	public void recordStoreRoundTrip() throws Exception
	{
		call("saveRecords");
		assertNull("the demo saves nothing", RecordStore.listRecordStores());
		set(screen, "hasItem", false);
		call("loadItemTable");
		int[] scores = (int[]) get(screen, "levelScores"), worn = (int[]) get(screen, "wornItems");
		int[] items = (int[]) get(screen, "itemTable");
		for (int k = 0; k < 32; k++)
			scores[k] = k % 3 == 0 ? -1 : (k << 27) | k * 1000;
		for (int k = 0; k < 8; k++)
			worn[k] = k * 20 + 4;
		for (int k = 0; k < 40; k++)
			items[k * 4 + 1] = k % 2;
		set(screen, "totalScore", 987654);
		set(screen, "flags", 0x40006);
		set(screen, "currentLanguage", 3);
		set(screen, "nameBuffer", "ABCDEFGHIJ".getBytes());
		int[] s = scores.clone(), w = worn.clone(), it = items.clone();
		call("saveRecords");
		call("saveRecords");
		RecordStore store = RecordStore.openRecordStore("_RMS_NAME_", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(387, store.getRecordSize(1));
		store.closeRecordStore();
		call("resetGame");
		call("loadSavedData");
		assertArrayEquals(s, scores);
		assertArrayEquals(w, worn);
		assertArrayEquals(it, items);
		assertArrayEquals(new int[] { 987654, 0x40006, 3 }, new int[] { i("totalScore"), i("flags"), i("currentLanguage") });
		assertEquals("ABCDEFGHIJ", new String((byte[]) get(screen, "nameBuffer")));
	}

	/** Menus pass over disabled items and wrap; the screens with their own back or select rule follow it. */
	@Test
	public void menuSelectAndBack()
	{
		set(screen, "currentLanguage", 0);
		go("musicQuestionId");
		assertEquals("the title line is not selectable", 2, selected());
		press(UP);
		assertEquals("wraps past the title", 3, selected());
		press(DOWN);
		assertEquals(2, selected());
		go("mainMenuId");
		press(CLEAR);
		assertEquals("back from the main menu asks to exit", 106, i("state"));
		set(screen, "flags", 2);
		go("mainMenuId");
		press(DOWN, FIRE, SOFT_RIGHT);
		assertEquals("no change: the right soft key leaves", 100, i("state"));
		press(DOWN, FIRE, FIRE);
		assertEquals("fire asks to save", 109, i("state"));
		press(DOWN, FIRE);
		assertEquals(100, i("state"));
	}

	/** In every language the About text is taller than its box, on the default screen and on 240x320, so it scrolls in over the picture. */
	@Test
	public void aboutTextScrolls()
	{
		int[][] sizes = { { (Integer) get(engine, "width"), (Integer) get(engine, "height") }, { 240, 320 } };
		for (int[] size : sizes)
			for (int v = 0; v < 5; v++)
			{
				invoke(engine, "setSize", size[0], size[1]);
				call("changeLanguage", v);
				call("buildDialog", 102);
				assertTrue(v + " " + size[0], (Boolean) invoke(get(screen, "dialogPanel"), "canScrollDown"));
			}
		invoke(engine, "setSize", sizes[0][0], sizes[0][1]);
	}

	/** In every language the name and numbers the game writes replace exactly the placeholders of the text; on the last puzzle fire turns the medal into the ending, and the next fire closes it. */
	@Test
	public void textPlaceholders() throws Exception
	{
		set(screen, "nameBuffer", new byte[] { 'A', 'B', 0, 0, 0, 0, 0, 0, 0, 0 });
		set(screen, "moveCount", 12);
		set(screen, "level", 7);
		set(screen, "stage", 3);
		set(screen, "mode", 1);
		int[] found = (int[]) get(screen, "itemTable");
		for (int k = 0; k < 40; k++)
			found[k * 4 + 1] = k % 5 == 0 ? 1 : 0;
		java.util.Arrays.fill((int[]) get(screen, "levelScores"), -1);
		for (int v = 0; v < 5; v++)
		{
			set(screen, "currentLanguage", v);
			for (int block = 95; block < 98; block++)
			{
				set(screen, "lastBlockId", block);
				call("reopenPanel");
				assertEquals(line(v, block).replace("__________", "AB"), text(block));
			}
			for (int medal = 86; medal < 90; medal++)
			{
				set(screen, "rank", (medal < 88 ? medal - 85 : 3) << 29);
				set(screen, "recordSet", medal == 89);
				call("showPuzzleResult");
				assertEquals(line(v, medal).replace("00", "12"), text(medal));
			}
			set(screen, "lastBlockId", 86);
			set(screen, "panelAnimState", 0);
			set(screen, "flags", 0);
			call("changeLanguage", v);
			call("handleKey", get(engine, "keyFire"));
			assertEquals(line(v, 90).replace("__________", "AB"), text(90));
			Object ending = get(screen, "activePanel");
			assertEquals("the ending replaces the medal", 90, ((int[]) get(ending, "data"))[(Integer) get(ending, "viewportOffset") + 1]);
			call("handleKey", get(engine, "keyFire"));
			assertEquals("the next fire closes it", 4, i("panelAnimState"));
			set(screen, "totalScore", 4321);
			call("buildStatsPanel");
			assertEquals(line(v, 25).replace("00", "0"), text(25));
			assertEquals(line(v, 27).replace("00", "0"), text(27));
			assertEquals(line(v, 29).replace("0000000", "4321"), text(29));
		}
		set(screen, "mode", 3);
		set(screen, "lastBlockId", -1);
		set(screen, "panelAnimState", 0);
	}
}
