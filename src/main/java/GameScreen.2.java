import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen implements PlayerListener
{
	public int status;
	public int phase;
	public int previousPhase;
	public int counter;
	private int areaWidth;
	private int colorCount;
	private int roundTime;
	private boolean bonusActive;
	public boolean running;
	private int fallSpeed;
	private int movesLeft;
	private int targetLeft;
	private int speedFactor;
	private int speedStep;
	private int baseSpeed;
	private long lastTick;
	private long frameTime;
	public int levelNumber;
	private int sublevelNumber;
	public int score;
	public int bestScore;
	private int cursorX;
	private int cursorY;
	private int pairX;
	private int pairY;
	private int lastCursorX;
	private int lastCursorY;
	private int cursorIndex;
	public Image background;
	private int levelTime;
	private int dropInterval;
	private int dropTimer;
	private int initialSpeed;
	private int moveLimit;
	private int targetScore;
	private int bonusGoal;
	private int comboLimit;
	private int chainBonus;
	private int selectedItem;
	private int levelStage;
	private int lockDelay;
	private int animFrame;
	private int scale;
	private int scaledOffsetY;
	private int scaledOffsetX;
	private int tileSize;
	private int offsetX;
	private int offsetY;
	private int parScore;
	private int goodScore;
	private int maxScore;
	private int chainCount;
	private int dropCount;
	private int itemCount;
	private int bonusPoints;
	private int itemChance;
	private int comboPoints;
	private int hintCount;
	private boolean cleared;
	// board of 6 x 6 cells, 11 ints per cell
	private int[] cells;
	private int[] cellBackup;
	private int ammo;
	private int hintIndex;
	public boolean soundOn;
	private int itemTimer;
	public int menuIndex;
	private int points;
	private int pointsShown;
	private int chainPoints;
	private int clearedBlocks;
	private int clearedRows;
	private int moveCounter;
	private boolean dropping;
	private boolean swapping;
	private boolean matching;
	private boolean falling;
	private boolean shaking;
	private boolean levelUp;
	private int multiplier;
	private int bonusDelay;
	private int bonusStep;
	private int activeColors;
	private int savedCursorX;
	private int savedCursorY;
	private int savedPairX;
	private int savedPairY;
	private int clearTimer;
	public boolean completed;
	private boolean inputEnabled;
	private boolean finished;
	private boolean canSwap;
	private int hintX1;
	private int hintY1;
	private int hintX2;
	private int hintY2;
	private int hintTimer;
	private long pausedTime;
	private long startTime;
	private long elapsedTime;
	private int[] columnDrops;
	private int[] stats;
	private int[] colorCounts;
	private int[] colorTotals;
	private int[] columnTops;
	public int[] itemTable;
	public int[] itemIds;
	public int[] itemCounts;
	private int[] particles;
	public GameCanvas renderer;
	private int effectCount;
	private int effectSize;
	private int[] effects;
	public byte[] playerList;
	public int[] records;
	// current language variant in use 0: EN 1: FR 2: IT 3: DE 4: ES
	public int variant = 0;
	private int[] scratch;
	private boolean labelLocked;
	private boolean hasMenuOption;
	private boolean showMenuOption;
	private String[] languageCodes = { "en-GB", "fr-FR", "it-IT", "de-DE", "es-ES" };

	private void loadLevel(int level, int sub, int mode)
	{
		levelNumber = level;
		sublevelNumber = sub;
		levelStage = mode;
		ammo = 1;
		selectedItem = -1;
		// Cursor and pair are saved before the level changes; the board itself is rebuilt later by
		// initializeLevel.
		savedCursorX = cursorX;
		savedCursorY = cursorY;
		savedPairX = pairX;
		savedPairY = pairY;
		phase = 1;
		previousPhase = phase;
		cleared = false;
		completed = false;
		finished = false;
	}

	private void initializeLevel()
	{
		for (int i = 0; i < 396; i++) {
			cells[i] = -1;
			cellBackup[i] = -1;
		}
		for (int i = 0; i < 11; i++) {
			colorCounts[i] = 0;
			colorTotals[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			columnDrops[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			columnTops[i] = -1;
		}
		effectSize = 2592;
		for (int i = 0; i < effectSize; i++) {
			effects[i] = -1;
		}
		itemCount = 0;
		itemTimer = 0;
		if (levelStage == 1)
		{
			byte[] data = (byte[]) GameCanvas.unpack(renderer.getResource(6));
			// Each level holds 4 sublevels of 57 units after a 32-unit header; level 1, sub 2
			// gives 32 + 6 * 57 = 374.
			int base = 32 + ((levelNumber << 2) + sublevelNumber) * 57;
			initialSpeed = renderer.readField(data, 720896, base);
			moveLimit = renderer.readField(data, 131083, base);
			movesLeft = moveLimit;
			targetScore = renderer.readField(data, 524301, base);
			targetLeft = targetScore;
			bonusGoal = renderer.readField(data, 393237, base);
			comboLimit = renderer.readField(data, 131099, base);
			chainBonus = renderer.readField(data, 262173, base);
			colorCount = renderer.readField(data, 196641, base);
			levelTime = renderer.readField(data, 327716, base);
			dropInterval = renderer.readField(data, 327721, base);
			dropTimer = dropInterval;
			renderer.readField(data, 196654, base);
			lockDelay = renderer.readField(data, 196657, base);
			itemChance = renderer.readField(data, 196660, base);
			hintCount = renderer.readField(data, 131127, base);
			ammo = 1;
			roundTime = 30;
		}
		else
		{
			colorCount = 6;
			roundTime = 100;
		}
		// Outside stage 1 initialSpeed is not reread here, so the value left by the last stage 1
		// load is used.
		speedFactor = mixValues(initialSpeed, areaWidth);
		if (levelStage == 1) {
			baseSpeed = mixValues(initialSpeed, 3);
		} else {
			// Shifting by 16 multiplies by 65536, so 3 becomes 196608.
			baseSpeed = initialSpeed << 16;
		}
		speedStep = mixValues(baseSpeed, speedFactor);
		dropping = false;
		swapping = false;
		falling = false;
		matching = false;
		canSwap = true;
		falling = false;
		shaking = false;
		inputEnabled = true;
		cleared = false;
		levelUp = false;
		bonusActive = false;
		dropCount = 0;
		points = 0;
		pointsShown = 0;
		chainPoints = 0;
		clearedBlocks = 0;
		clearedRows = 0;
		animFrame = 0;
		chainCount = 0;
		moveCounter = 0;
		cursorX = 0;
		cursorY = 0;
		pairX = cursorX;
		pairY = cursorY;
		pairX++;
		pairY++;
		lastCursorX = cursorX;
		lastCursorY = cursorY;
		// Each row is 66 ints and each cell 11, so cell (x, y) starts at y * 66 + x * 11.
		cursorIndex = cursorY * 66 + cursorX * 11;
		updateSelection();
		hintIndex = 0;
		hintTimer = 0;
		hintX1 = -1;
		hintY1 = -1;
		hintX2 = -1;
		hintY2 = -1;
		bonusPoints = 0;
		comboPoints = 0;
		clearTimer = 0;
		activeColors = colorCount;
		for (int i = 0; i < 7; i++) {
			stats[i] = 0;
		}
		multiplier = 1;
		bonusDelay = 200;
		bonusStep = 0;
		if (levelStage == 2)
		{
			loadStage();
			// place the cursor on the first filled cell
			int index = 0;
			boolean found = false;
			for (int row = 0; row < 6; row++) {
				int col = 0;
				while (col < 6) {
					if (cells[index] == -1) {
						index += 11;
						col++;
						continue;
					}
					cursorX = col;
					pairX = cursorX + 1;
					cursorY = row;
					pairY = cursorY + 1;
					found = true;
					break;
				}
				if (found) {
					break;
				}
			}
			// Integer division: areaWidth 176 with tileSize 16 gives scale 12. tileSize from the
			// stage data must not be 0.
			scale = areaWidth / tileSize + 1;
			scaledOffsetX = scale * offsetX;
			scaledOffsetY = scale * offsetY;
		}
		else
		{
			// fill the empty cells from the bottom row up
			int rowBase = 330;
			for (int row = 5; row > -1; row--) {
				int colOffset = 0;
				for (int col = 0; col < 6; col++) {
					if (cells[rowBase + colOffset] == -1) {
						boolean rightFree = false;
						boolean aboveFree = false;
						boolean aboveRightFree = false;
						prepareSpawn();
						// The last column has no right neighbour and the top row no row above;
						// above-right counts only when both right and above are free.
						if (colOffset + 11 < 66 && cells[rowBase + colOffset + 11] == -1) {
							rightFree = true;
						}
						if (rowBase > 0) {
							if (cells[rowBase - 66 + colOffset] == -1) {
								aboveFree = true;
							}
							if (rightFree && aboveFree && cells[rowBase - 66 + colOffset + 11] == -1) {
								aboveRightFree = true;
							}
						}
						spawnBlock(col, colOffset, rightFree, aboveFree, aboveRightFree);
						settleCell(row, 0, colOffset);
						// Reset the drop counters of this column and, unless it is the last, of
						// the one to its right.
						columnDrops[col] = 0;
						if (col + 1 != 6) {
							columnDrops[col + 1] = 0;
						}
					}
					colOffset += 11;
				}
				rowBase -= 66;
			}
			int col = 0;
			int row = 0;
			int cell = 0;
			for (int index = 0; index < 396; index += 11) {
				// Slot 1 copies slot 0 only when slot 6 is -1, 7, 10, 11, 12 or 15; every other
				// cell gets -1.
				if (cells[index + 6] != -1 && cells[index + 6] != 12 && cells[index + 6] != 11 && cells[index + 6] != 10
						&& cells[index + 6] != 15 && cells[index + 6] != 7) {
					cells[index + 1] = -1;
				} else {
					cells[index + 1] = cells[index];
				}
			}
			// recolor multi-cell blocks that would start with a ready match
			for (int n = 0; n < 36; n++) {
				int color = cells[cell];
				int type = cells[cell + 2];
				int part = cells[cell + 9];
				// Only the part 0 cell of a two-row or two-column block is checked, and type 3
				// blocks keep their placed color. Type 2 spans two columns, so its row is counted;
				// type 1 spans two rows, so its column is counted.
				if ((type == 1 || type == 2 || type == 3) && part == 0) {
					if (type == 2) {
						int firstColor = color;
						int nextColor = color;
						cells[cell + 1] = cells[cell];
						int matches = countRowMatches(row, col, color, -1);
						// Try each following color, wrapping modulo activeColors, until fewer than
						// 3 match or the colors run back to the first one; at most activeColors -
						// 1 changes.
						while (matches >= 3 && (nextColor = (nextColor + 1) % activeColors) != firstColor) {
							cells[cell] = nextColor;
							cells[cell + 1] = cells[cell];
							matches = countRowMatches(row, col, nextColor, -1);
							for (int index = 0; index < 396; index += 11) {
								cells[index + 5] = 0;
							}
						}
						// Slot 5 of every cell is reset to 0 once this block's color is settled.
						for (int index = 0; index < 396; index += 11) {
							cells[index + 5] = 0;
						}
					} else if (type == 1) {
						int firstColor = color;
						int nextColor = color;
						cells[cell + 1] = cells[cell];
						for (int matches = countColumnMatches(row, col, color, -1); matches >= 3 && (nextColor = (nextColor + 1) % activeColors) != firstColor; matches = countColumnMatches(row, col, nextColor, -1)) {
							cells[cell] = nextColor;
							cells[cell + 1] = cells[cell];
						}
						for (int index = 0; index < 396; index += 11) {
							cells[index + 5] = 0;
						}
					}
				}
				cell += 11;
				// row and col track cell: col wraps every 6 steps and row then moves down.
				if ((col = (col + 1) % 6) == 0) {
					row = (row + 1) % 6;
				}
			}
		}
		for (int i = 0; i < 396; i++) {
			cellBackup[i] = -1;
		}
		for (int i = 0; i < 6; i++) {
			columnDrops[i] = 0;
		}
		elapsedTime = 0L;
		pausedTime = 0L;
		// Timestamps are taken after the board is built, so the time spent loading is not counted.
		startTime = System.currentTimeMillis();
		lastTick = System.currentTimeMillis();
		frameTime = lastTick;
	}

	private void loadStage()
	{
		byte[] data = (byte[]) GameCanvas.unpack(renderer.getResource(7));
		int index = 32 + (levelNumber << 3);
		// The 8-bit value at 32 + level * 8 gives the stage start in steps of 8, past a 96-unit
		// offset; a value of 5 gives base 136.
		int base = renderer.readBits(data, index, 8) << 3;
		base += 96;
		tileSize = renderer.readField(data, 327680, base);
		offsetX = renderer.readField(data, 262149, base);
		offsetY = renderer.readField(data, 196617, base);
		parScore = renderer.readField(data, 655372, base);
		goodScore = renderer.readField(data, 720918, base);
		maxScore = renderer.readField(data, 852001, base);
		int cellCount = renderer.readField(data, 327726, base);
		// Skip the seven header fields by their widths so pos lands on the first cell entry; each
		// entry takes 11 units.
		int pos = base + GameCanvas.fieldWidth(327680) + GameCanvas.fieldWidth(262149) + GameCanvas.fieldWidth(196617) + GameCanvas.fieldWidth(655372) + GameCanvas.fieldWidth(720918) + GameCanvas.fieldWidth(852001) + GameCanvas.fieldWidth(327726);
		for (int n = 0; n < cellCount; n++) {
			int row = renderer.readField(data, 196608, pos);
			int col = renderer.readField(data, 196611, pos);
			int color = renderer.readField(data, 196614, pos);
			int type = renderer.readField(data, 131081, pos);
			int cell = row * 66 + col * 11;
			cells[cell] = color;
			cells[cell + 2] = type;
			cells[cell + 9] = 0;
			// blocks of type 3 fill 2 x 2 cells, type 1 two rows, type 2 two columns
			if (type == 3) {
				cells[cell + 9] = 2;
				cells[cell + 11 + 9] = 3;
				cells[cell + 11] = color;
				cells[cell + 11 + 2] = type;
				cells[cell + 66 + 9] = 0;
				cells[cell + 66] = color;
				cells[cell + 66 + 2] = type;
				cells[cell + 66 + 11 + 9] = 1;
				cells[cell + 66 + 11] = color;
				cells[cell + 66 + 11 + 2] = type;
			} else if (type == 1) {
				cells[cell + 9] = 2;
				cells[cell + 66 + 9] = 0;
				cells[cell + 66] = color;
				cells[cell + 66 + 2] = type;
			} else if (type == 2) {
				cells[cell + 9] = 0;
				cells[cell + 11 + 9] = 1;
				cells[cell + 11] = color;
				cells[cell + 11 + 2] = type;
			}
			pos += 11;
		}
	}

	private void loadItem()
	{
		byte[] data = (byte[]) GameCanvas.unpack(renderer.getResource(5));
		int pos = 32;
		int entry = 0;
		for (int n = 0; n < 40; n++) {
			itemTable[entry] = renderer.readField(data, 196608, pos);
			itemTable[entry + 2] = renderer.readField(data, 262147, pos);
			itemTable[entry + 3] = renderer.readField(data, 262151, pos);
			// Every fifth entry (0, 5, 10, ...) starts as found, leaving 32 of 40 to collect. Each
			// entry is 4 ints: id, found flag, x, y.
			if (n % 5 == 0) {
				itemTable[entry + 1] = 1;
			} else {
				itemTable[entry + 1] = 0;
			}
			pos += 11;
			entry += 4;
		}
	}

	// marks the item at the given position as found; -1 if none or already found
	private int takeItemAt(int x, int y)
	{
		// Only the first entry at (x, y) is considered, so an already found entry there hides any
		// later one at the same place.
		for (int entry = 0; entry < 160; entry += 4) {
			if (x == itemTable[entry + 2] && y == itemTable[entry + 3]) {
				if (itemTable[entry + 1] == 0) {
					itemTable[entry + 1] = 1;
					return entry;
				}
				return -1;
			}
		}
		return -1;
	}

	private boolean allItems()
	{
		// True only when all 40 entries have their found flag set.
		for (int entry = 0; entry < 160; entry += 4) {
			if (itemTable[entry + 1] == 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isEmpty()
	{
		for (int i = 0; i < 10; i++) {
			if (playerList[i] != 95) {
				return false;
			}
		}
		return true;
	}

	private int head()
	{
		// Records are 4 ints apart. Returns the index just before the first record starting with
		// -1: -1 if record 0 is unused, 7 if all 8 are used.
		for (int i = 0; i < 8; i++) {
			if (records[i << 2] == -1) {
				return i - 1;
			}
		}
		return 7;
	}

	private void highlight(int index)
	{
		// index is an offset into itemTable, a multiple of 4; it is stored under the item's id in
		// both itemIds and itemCounts before saving.
		int id = itemTable[index];
		itemIds[id] = index;
		itemCounts[id] = itemIds[id];
		saveRecords();
	}

	public final void changeLanguage(int language)
	{
		renderer.texts = null;
		this.variant = language;
		switch (this.variant)
		{
		case 0:
			renderer.loadTexts(renderer.getResource(0));
			break;
		case 1:
			renderer.loadTexts(renderer.getResource(1));
			break;
		case 2:
			renderer.loadTexts(renderer.getResource(2));
			break;
		case 3:
			renderer.loadTexts(renderer.getResource(3));
			break;
		case 4:
			renderer.loadTexts(renderer.getResource(4));
			break;
		default:
			renderer.loadTexts(renderer.getResource(0));
			this.variant = -1;
			break;
		}
		// An unknown language loads the first text set but stops here, since languageCodes has no
		// entry for -1.
		if (this.variant == -1) {
			return;
		}
		renderer.url = renderer.midlet.getAppProperty("C2M-URL-" + languageCodes[this.variant]);
		// A missing or empty URL hides the menu option; a present one leaves both flags as they
		// were.
		if (renderer.url == null || renderer.url.length() == 0) {
			hasMenuOption = false;
			showMenuOption = false;
		}
		if (!labelLocked)
		{
			String label = renderer.midlet.getAppProperty("C2M-Label-" + languageCodes[this.variant]);
			if (label != null && label.length() > 0)
			{
				byte[] data = new byte[12];
				int pos = 0;
				char[] code = new char[4];
				// The label always fills exactly 12 bytes: a shorter one is padded with 0, a
				// longer one is cut off.
				for (int i = 0; i < 12; i++) {
					if (label.length() <= pos) {
						data[i] = 0;
					} else if (label.charAt(pos) == '\\' && label.charAt(pos + 1) == 'u') {
						label.getChars(pos + 2, pos + 6, code, 0);
						int ch = Integer.parseInt(new String(code), 16);
						// map accented letters to the font's character codes
						switch (ch)
						{
						case 192:
						case 224:
							ch = 133;
							break;
						case 193:
						case 225:
							ch = 160;
							break;
						case 194:
						case 226:
							ch = 131;
							break;
						case 196:
						case 228:
							ch = 142;
							break;
						case 198:
						case 230:
							ch = 145;
							break;
						case 199:
						case 231:
							ch = 128;
							break;
						case 200:
						case 232:
							ch = 138;
							break;
						case 201:
						case 233:
							ch = 130;
							break;
						case 202:
						case 234:
							ch = 136;
							break;
						case 203:
						case 235:
							ch = 137;
							break;
						case 204:
						case 236:
							ch = 141;
							break;
						case 205:
						case 237:
							ch = 161;
							break;
						case 206:
						case 238:
							ch = 140;
							break;
						case 207:
						case 239:
							ch = 139;
							break;
						case 209:
						case 241:
							ch = 164;
							break;
						case 210:
						case 242:
							ch = 149;
							break;
						case 211:
						case 243:
							ch = 162;
							break;
						case 212:
						case 244:
							ch = 134;
							break;
						case 214:
						case 246:
							ch = 148;
							break;
						case 217:
						case 249:
							ch = 151;
							break;
						case 218:
						case 250:
							ch = 163;
							break;
						case 219:
						case 251:
							ch = 150;
							break;
						case 220:
						case 252:
							ch = 154;
							break;
						case 223:
							ch = 167;
							break;
						default:
							break;
						}
						data[i] = (byte) ch;
						pos += 5;
					} else {
						data[i] = (byte) label.charAt(pos);
					}
					pos++;
				}
				renderer.writeRecord(103, 0, 12, data);
			}
			else
			{
				// trim trailing spaces and zeros from the stored label
				byte[] data;
				// Trailing bytes equal to 32 or 0 in record 103 are set to 0, scanning back until
				// another byte is met; the record is then written back as 12 bytes.
				for (int i = (data = renderer.readRecord(103)).length - 1; data[i] == 32 || data[i] == 0; i--) {
					data[i] = 0;
				}
				renderer.writeRecord(103, 0, 12, data);
			}
		}
	}
}
