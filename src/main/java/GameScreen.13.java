import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements PlayerListener {
    public int mode;
    public int cursorY;
    public int nextMode;
    private int cursorIndex;
    public int lives2;
    public int cols2;
    public int transitionLength;
    private int transitionState;
    private int transitionFrame;
    private boolean started;
    private int totalSeconds;
    private int elapsedSeconds;
    private long startTime;
    private long pauseTime;
    public int level;
    private int sub;
    public int boardSize;
    public int cellSize;
    private int boardOffset;
    private int selLeft;
    private int selTop;
    private int selRight;
    private int selBottom;
    private int pointerX;
    private int pointerY;
    private int[] tileBuffer;
    private int[] tileOrder;
    private int gameType;
    private int moveCount;
    private int selectStep;
    private int dragStep;
    private int dragDx;
    private int dragDy;
    private int rotation;
    private int targetRotation;
    private boolean rotating;
    // Each board cell takes 11 ints; a row holds 6 cells (66 ints)
    private int[] cells;
    private int[] cellsBackup;
    private int levelScore;
    public boolean saveEnabled;
    public boolean newGame;
    public Image textImage;
    public Image titleImage;
    public int score;
    private int timeBonus;
    private int moveBonus;
    private int clearBonus;
    private int totalBonus;
    private boolean rewardUnlocked;
    private boolean menuOpen;
    private int lastLeft;
    private int lastTop;
    private int lastRight;
    private int lastBottom;
    public boolean frozen;
    private boolean dirty;
    private int rotateDirection;
    private int rewardIndex;
    private long lastTick;
    private long totalPlayTime;
    private long sessionTime;
    private boolean[] itemFlags;
    public int[] puzzleStats;
    public int[] rankScores;
    public int[] rankDefaults;
    public GameCanvas2 canvas2d;
    private Cursor panelMain;
    private Cursor helpMenu;
    public Cursor mainMenu;
    public Cursor menuPanel;
    public Cursor dialogPanel;
    public Cursor activePanel;
    private int rtnX;
    public byte[] saveData;
    public RecordStore recordStore;
    private int nameCursor;
    public int totalTime;
    private int transitionPanel;
    public int saveSlot;
    public byte[] playerName;
    public int[] levelScores;
    public boolean musicEnabled;
    private int[] menuDefs;
    private int[] menuTexts;
    public int menuIndex;
    public int language = 0;
    public int song = -1;
    private boolean saveLocked;
    public int languageCount;
    private int menuHeight = 0;
    private Player player;

    public final void update() {
        if (mode == 1) {
            if (cursorY == 1) {
                if (!started) {
                    // Before the level has started, the timer stays stopped.
                    stopTimer();
                    return;
                }
            } else if (cursorY == 4) {
                int moved = 0;
                // Directions 1 and 3 mirror vertically and 0 and 2 mirror horizontally. Any other
                // value, such as the -1 set when a rotation ends, leaves the board unchanged.
                if (rotateDirection != 0 && rotateDirection != 2) {
                    if (rotateDirection == 3 || rotateDirection == 1) {
                        // Mirror the selection vertically, column by column
                        for (int col = 0; col < selRight - selLeft; col++) {
                            int top = selTop;
                            int bottom = selBottom - 1;
                            // A cell starts at row * 66 + col * 11. Before the swap, field 6 gets
                            // a different code for the upper and lower cell, and fields 7 and 8
                            // get its pixel position.
                            int colOffset = (selLeft + col) * 11;
                            int topOffset = top * 66;
                            int bottomOffset = bottom * 66;
                            // The loop makes height / 2 swaps. With selTop 1 and selBottom 6, rows
                            // 1 and 5 swap, then rows 2 and 4, and row 3 is left alone.
                            for (int step = 0; step < (selBottom - selTop) / 2; step++) {
                                cells[topOffset + colOffset + 6] = 1;
                                cells[topOffset + colOffset + 7] = (selLeft + col) * cellSize;
                                cells[topOffset + colOffset + 8] = top * cellSize;
                                cells[bottomOffset + colOffset + 6] = 4;
                                cells[bottomOffset + colOffset + 7] = (selLeft + col) * cellSize;
                                cells[bottomOffset + colOffset + 8] = bottom * cellSize;
                                swapCells(topOffset, colOffset, bottomOffset, colOffset);
                                top++;
                                bottom--;
                                bottomOffset -= 66;
                                topOffset += 66;
                            }
                            // On an odd height, top and bottom meet on the middle row. That cell
                            // stays in place and only has its y position reset.
                            if (bottomOffset == topOffset) {
                                cells[bottomOffset + colOffset + 8] = bottom * cellSize;
                            }
                        }
                        // In the second pass, any non-empty cell marks the move as counted. Cells
                        // whose field 2 is 1 or 3 get field 9 updated and their y moved down one
                        // cell.
                        for (int rowOffset = selTop * 66; rowOffset < selBottom * 66; rowOffset += 66) {
                            for (int colOffset = selLeft * 11; colOffset < selRight * 11; colOffset += 11) {
                                if (cells[rowOffset + colOffset] != -1) {
                                    moved = 1;
                                }
                                int cell = rowOffset + colOffset;
                                if (cells[cell + 2] != 0) {
                                    // When field 2 is 1, field 9 toggles between 0 and 2, and any
                                    // other value becomes 2.
                                    if (cells[cell + 2] == 1) {
                                        if (cells[cell + 9] == 2) {
                                            cells[cell + 9] = 0;
                                        } else {
                                            cells[cell + 9] = 2;
                                        }
                                        cells[cell + 8] += cellSize;
                                    } else if (cells[cell + 2] == 3) {
                                        if (cells[cell + 9] == 1) {
                                            cells[cell + 9] = 3;
                                        } else if (cells[cell + 9] == 3) {
                                            cells[cell + 9] = 1;
                                        } else if (cells[cell + 9] == 2) {
                                            cells[cell + 9] = 0;
                                        } else {
                                            cells[cell + 9] = 2;
                                        }
                                        cells[cell + 8] += cellSize;
                                    }
                                }
                                fillNeighbours(rowOffset + colOffset);
                            }
                        }
                    }
                } else {
                    // Mirror the selection horizontally, row by row
                    for (int row = 0; row < selBottom - selTop; row++) {
                        int left = selLeft;
                        int right = selRight - 1;
                        int rowOffset = (selTop + row) * 66;
                        int leftOffset = left * 11;
                        int rightOffset = right * 11;
                        // The loop makes width / 2 swaps. The middle column of an odd width stays
                        // in place.
                        for (int step = 0; step < (selRight - selLeft) / 2; step++) {
                            cells[rowOffset + leftOffset + 6] = 3;
                            cells[rowOffset + leftOffset + 7] = left * cellSize;
                            cells[rowOffset + leftOffset + 8] = (selTop + row) * cellSize;
                            cells[rowOffset + rightOffset + 6] = 2;
                            cells[rowOffset + rightOffset + 7] = right * cellSize;
                            cells[rowOffset + rightOffset + 8] = (selTop + row) * cellSize;
                            swapCells(rowOffset, leftOffset, rowOffset, rightOffset);
                            left++;
                            right--;
                            rightOffset -= 11;
                            leftOffset += 11;
                        }
                        // On an odd width, left and right meet on the middle column, which only
                        // has its x position reset.
                        if (leftOffset == rightOffset) {
                            cells[rowOffset + rightOffset + 7] = right * cellSize;
                        }
                    }
                    int startCol = selLeft * 11;
                    int endCol = selRight * 11;
                    // In the second pass, cells whose field 2 is 2 or 3 get field 9 updated and
                    // their x moved left one cell.
                    for (int rowOffset = selTop * 66; rowOffset < selBottom * 66; rowOffset += 66) {
                        for (int colOffset = startCol; colOffset < endCol; colOffset += 11) {
                            if (cells[rowOffset + colOffset] != -1) {
                                moved = 1;
                            }
                            int cell = rowOffset + colOffset;
                            if (cells[cell + 2] != 0) {
                                // Field 9 toggles between 0 and 1, and any other value becomes 1.
                                if (cells[cell + 2] == 2) {
                                    if (cells[cell + 9] == 1) {
                                        cells[cell + 9] = 0;
                                    } else {
                                        cells[cell + 9] = 1;
                                    }
                                    cells[cell + 7] -= cellSize;
                                } else if (cells[cell + 2] == 3) {
                                    if (cells[cell + 9] == 1) {
                                        cells[cell + 9] = 0;
                                    } else if (cells[cell + 9] == 3) {
                                        cells[cell + 9] = 2;
                                    } else if (cells[cell + 9] == 2) {
                                        cells[cell + 9] = 3;
                                    } else {
                                        cells[cell + 9] = 1;
                                    }
                                    cells[cell + 7] -= cellSize;
                                }
                            }
                            fillNeighbours(rowOffset + colOffset);
                        }
                    }
                }
                // A mirror counts as a move only when the selection held at least one non-empty
                // cell.
                if (moved == 1) {
                    moveCount++;
                    return;
                }
            } else {
                if (cursorY == 5) {
                    // Decide whether the selection needs another quarter turn
                    int rowOffset = selTop * 66;
                    int startCol = selLeft * 11;
                    int unturned = 0;
                    int empty = 0;
                    int row = selTop;
                    int turnAgain;
                    outer:
                    while (true) {
                        if (row >= selBottom) {
                            turnAgain = unturned > 0 && empty > 0 ? 1 : 0;
                            break;
                        }
                        int colOffset = startCol;
                        for (int col = selLeft; col < selRight; col++) {
                            if (cells[rowOffset + colOffset] != -1 && cells[rowOffset + colOffset + 9] == 0) {
                                if (++unturned > 1) {
                                    turnAgain = 1;
                                    break outer;
                                }
                            } else if (cells[rowOffset + colOffset] == -1) {
                                empty++;
                            }
                            colOffset += 11;
                        }
                        rowOffset += 66;
                        row++;
                    }
                    if (turnAgain == 1) {
                        // Each extra turn raises the target by 90, up to 360. At any other
                        // rotation value no target is set.
                        if (rotation == 0) {
                            targetRotation = 90;
                            return;
                        }
                        if (rotation == 90) {
                            targetRotation = 180;
                            return;
                        }
                        if (rotation == 180) {
                            targetRotation = 270;
                            return;
                        }
                        if (rotation == 270) {
                            targetRotation = 360;
                            return;
                        }
                        return;
                    }
                    rotating = false;
                    rotateDirection = -1;
                    // An all-zero selection is not remembered as the last one.
                    if (selLeft != 0 || selRight != 0 || selTop != 0 || selBottom != 0) {
                        lastLeft = selLeft;
                        lastTop = selTop;
                        lastRight = selRight;
                        lastBottom = selBottom;
                        releaseTileIndex();
                    }
                    nextMode = 1;
                    return;
                }
                if (cursorY == 13) {
                    // Every displayed figure is capped at six digits.
                    if (score > 999999) {
                        score = 999999;
                    }
                    if (timeBonus > 999999) {
                        timeBonus = 999999;
                    }
                    if (moveBonus > 999999) {
                        moveBonus = 999999;
                    }
                    if (clearBonus > 999999) {
                        clearBonus = 999999;
                    }
                    if (totalBonus > 999999) {
                        totalBonus = 999999;
                    }
                    if (gameType != 2) {
                        // 1610612736 is 0x60000000, which sets bits 29 and 30 of the record. The
                        // stats panel counts a record as completed when the record shifted right
                        // by 29 is positive.
                        compareAndSaveScore(levelScore, 1610612736, level, sub);
                        System.currentTimeMillis();
                        totalPlayTime += sessionTime;
                        rewardIndex = lookupReward(level, sub);
                        if (rewardIndex > -1) {
                            rewardUnlocked = true;
                        }
                        return;
                    }
                } else {
                    if (cursorY == 14) {
                        // Collapses the selection to an empty area at its anchor corner.
                        selectStep = 0;
                        selRight = selLeft;
                        selBottom = selTop;
                        return;
                    }
                    if (cursorY == 15) {
                        // Clears the drag offset and collapses the selection to its anchor corner.
                        dragStep = 0;
                        dragDx = 0;
                        dragDy = 0;
                        selRight = selLeft;
                        selBottom = selTop;
                    }
                }
            }
        }
    }

    // Advances the open/close transition of the current panel each frame
    public final void setNormalMode() {
        if (mode == 3) {
            if (transitionPanel != -1) {
                // State 2 counts frames down to 0. State 4 counts up to transitionLength and then
                // drops the panel. Other states leave the frame unchanged.
                if (transitionState == 2) {
                    if (transitionFrame == 0) {
                        transitionState = 0;
                    } else {
                        transitionFrame--;
                    }
                } else if (transitionState == 4) {
                    if (transitionFrame == transitionLength) {
                        transitionState = 0;
                        transitionPanel = -1;
                        activePanel = null;
                    } else {
                        transitionFrame++;
                    }
                }
            }
            if (cursorY != 100 && cursorY != 108 && cursorY != 117 && cursorY == 118) {
                return;
            }
        } else if (mode == 1) {
            if (transitionPanel != -1) {
                if (transitionState == 2) {
                    if (transitionFrame == 0) {
                        transitionState = 0;
                    } else {
                        transitionFrame--;
                    }
                } else if (transitionState == 4) {
                    if (transitionFrame == transitionLength) {
                        transitionState = 0;
                        transitionPanel = -1;
                        activePanel = null;
                        // In play mode, closing a panel also stops the level timer.
                        stopTimer();
                    } else {
                        transitionFrame++;
                    }
                }
                // While a panel stays set and the canvas isn't paused, the timer is started again
                // every frame.
                if (!canvas2d.paused && transitionPanel != -1) {
                    startTimer();
                }
            }
            // Game state advances whenever the screen isn't frozen, even during a transition.
            if (!frozen) {
                updateState();
            }
        }
    }

    private void initPanelMain() {
        int titleId = menuDefs[menuIndex + 2];
        panelMain = new Cursor(canvas2d);
        panelMain.reset();
        // A negative title id means the panel has no header.
        if (titleId > -1) {
            panelMain.addHeader(titleId, titleImage);
        }
    }

    private void initSecondPanel() {
        int titleId = menuDefs[menuIndex + 2];
        helpMenu = new Cursor(canvas2d);
        helpMenu.reset();
        helpMenu.addHeader(titleId, titleImage);
    }

    private void initHeaderPanel() {
        mainMenu = new Cursor(canvas2d);
        mainMenu.reset();
        Image image = (Image) canvas2d.getResource(53);
        mainMenu.addImage(image, 0, 0, 20);
    }

    private void buildMenuPanel() {
        // From menuIndex, menuDefs holds the title text at +2, the first item at +7, the last item
        // at +8 and the current item at +9.
        int firstItem = menuDefs[menuIndex + 7];
        int lastItem = menuDefs[menuIndex + 8];
        menuPanel = null;
        menuPanel = new Cursor(canvas2d);
        int maxItemWidth = 0;
        // The text width is four fifths of the screen, plus one on odd widths. A width of 175
        // gives 700 / 5 = 140, plus 1 = 141.
        int textWidth = (canvas2d.screenWidth << 2) / 5;
        if (canvas2d.screenWidth % 2 == 1) {
            textWidth++;
        }
        // menuTexts is read in steps of 2, so panel item k is (item - firstItem) / 2. A firstItem
        // of -1 gives an empty menu.
        for (int item = firstItem; item <= lastItem && item != -1; item += 2) {
            byte[] text = canvas2d.getText(menuTexts[item]);
            // Every item is drawn into textImage, but the widest width is measured only for menus
            // 116 and 115.
            canvas2d.drawText(null, textImage, text, 0, 0, textWidth, canvas2d.lineHeight, 0, 20, false);
            int itemWidth;
            if ((cursorY == 116 || cursorY == 115) && (itemWidth = canvas2d.measureText(textImage, text, textWidth)) > maxItemWidth) {
                maxItemWidth = itemWidth;
            }
        }
        if (cursorY == 116) {
            menuPanel.setBounds(10, 20, 80, 80, 20);
        } else if (cursorY == 115) {
            menuPanel.setBounds(35, 20, 60, 60, 20);
        } else if (cursorY == 119) {
            menuPanel.setBounds(10, 40, 80, 80, 17);
        } else if (cursorY == 160) {
            menuPanel.setBounds(10, 10, 80, 80, 17);
        } else if (cursorY != 53 && cursorY != 113) {
            menuPanel.setBounds(10, 20, 80, 80, 17);
        } else {
            menuPanel.setBounds(10, 20, 80, 80, 17);
        }
        for (int item = firstItem; item <= lastItem && item != -1; item += 2) {
            menuPanel.addItem(menuTexts[item], textImage);
            // Levels without a record are still locked
            if (cursorY == 116 && levelScores[(level << 2) + (item - firstItem) / 2] == -1) {
                menuPanel.disableItem((item - firstItem) / 2);
            }
        }
        menuHeight = 0;
        // The height sums the items from index 1 on, each with its spacing, then drops the last
        // spacing. Three items of height 12 with spacing 2 give 14 + 14 - 2 = 26.
        for (int idx = 1; idx < menuPanel.itemCount; idx++) {
            menuHeight += menuPanel.getItemHeight(idx) + menuPanel.itemSpacing;
        }
        menuHeight -= menuPanel.itemSpacing;
        // If the items are taller than the layout height, the height is cut by 14, except for menu
        // 115.
        if (menuHeight > menuPanel.layout[7] && cursorY != 115) {
            menuPanel.layout[7] -= 14;
        }
        // The current item starts at the first one. Menus 113 and 170 start one entry (2 text
        // slots) later because their first item is disabled.
        menuDefs[menuIndex + 9] = menuDefs[menuIndex + 7];
        rtnX = menuPanel.layout[4];
        if (cursorY == 116) {
            // Menu 116 is centred on its widest item plus a 15-pixel margin. A screen of 176 with
            // a widest item of 100 gives (176 - 100 - 15) / 2 + 15 = 45.
            rtnX = (canvas2d.screenWidth - maxItemWidth - 15) / 2 + 15;
            return;
        }
        if (cursorY == 99) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            return;
        }
        if (cursorY == 53) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            return;
        }
        if (cursorY == 113) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            menuDefs[menuIndex + 9] += 2;
            return;
        }
        if (cursorY == 170) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            menuDefs[menuIndex + 9] += 2;
        }
    }

    private void buildTitlePanel() {
        menuPanel = null;
        menuPanel = new Cursor(canvas2d);
        menuPanel.setBounds(10, 20, 80, 80, 17);
        menuPanel.addItem(32, textImage);
        // The first item is a disabled title line.
        menuPanel.disableItem(0);
        menuPanel.addItem(6, textImage);
        menuPanel.addItem(7, textImage);
        // Music switches to song 9 unless in mode 2 or song 9 is already set.
        if (musicEnabled && mode != 2 && song != 9) {
            stopPlayer();
            loadPlayer(9);
            startPlayer();
        }
        if (mode == 3) {
            menuPanel.addItem(33, textImage);
        }
        rtnX = menuPanel.layout[4];
    }

    private void buildHelpPanel() {
        menuPanel = null;
        menuPanel = new Cursor(canvas2d);
        menuPanel.setBounds(0, 20, 100, 50, 17);
        menuPanel.addItem(4, textImage);
        menuPanel.addItem(5, textImage);
    }

    private void buildDialog(int textId) {
        activePanel = null;
        dialogPanel = new Cursor(canvas2d);
        dialogPanel.reset();
        dialogPanel.addLabel(textId, textImage, 25, 50, 17);
        rtnX = dialogPanel.layout[4];
    }

    private void buildStatsPanel() {
        // Texts are reloaded before slots 25, 27 and 29 get numbers written into them.
        setLanguage(language);
        activePanel = null;
        dialogPanel = new Cursor(canvas2d);
        dialogPanel.setBounds(0, 17, 100, 83, 17);
        dialogPanel.addItem(24, textImage);
        int completed = 0;
        // A missing record (-1) shifted right by 29 stays -1, and a score without bits 29 or 30
        // gives 0, so only flagged records are counted.
        for (int idx = 0; idx < 32; idx++) {
            if (levelScores[idx] >> 29 > 0) {
                completed++;
            }
        }
        byte[] completedText = GameCanvas2.numberToText(completed);
        canvas2d.replaceText(25, 0, 2, completedText);
        dialogPanel.addItem(25, textImage);
        dialogPanel.addItem(26, textImage);
        int solved = 0;
        int offset = 0;
        // puzzleStats holds 4 ints for each of 40 puzzles. A puzzle counts as solved when its
        // field 1 is above 0.
        for (int idx = 0; idx < 40; idx++) {
            if (puzzleStats[offset + 1] > 0) {
                solved++;
            }
            offset += 4;
        }
        byte[] solvedText = GameCanvas2.numberToText(solved - 8);
        canvas2d.replaceText(27, 0, 2, solvedText);
        dialogPanel.addItem(27, textImage);
        dialogPanel.addItem(28, textImage);
        int end = canvas2d.writeNumber(29, 0, score);
        // Ends the number with a zero byte.
        canvas2d.writeChar(29, end, (byte) 0);
        dialogPanel.addItem(29, textImage);
        rtnX = dialogPanel.layout[4];
    }

    // Stores the score of a solved level when it beats the record (always below sub-level 3)
    // and unlocks the following level.
    private void compareAndSaveScore(int newScore, int flags, int group, int stage) {
        // Records are kept 4 per group, so group 2 stage 1 is index 9. Shifting left then right by
        // 3 strips the top three flag bits before comparing. A missing record (-1) stays -1 after
        // the shift, so any non-negative score beats it.
        int index = (group << 2) + stage;
        if (newScore > levelScores[index] << 3 >> 3 || stage < 3) {
            levelScores[index] = newScore | flags;
        }
        // The last record (index 31) has no next level to unlock.
        if (index + 1 < 32 && levelScores[index + 1] == -1) {
            levelScores[index + 1] = 0;
        }
    }

    public final void resetGame() {
        saveSlot = 0;
        score = 0;
        totalTime = 0;
        // The records must be cleared before the first one is set to 0 below.
        showInstr2();
        resetBoard();
        initSignature();
        // The language is reset to -1 only when more than one language is available.
        if (languageCount > 1) {
            language = -1;
        }
        // Setting this record to 0 instead of -1 unlocks the first level.
        levelScores[0] = 0;
        newGame = true;
    }

    // Clears all level records and restores the default rank table
    private void showInstr2() {
        for (int i = 0; i < 32; i++) {
            levelScores[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            // The defaults run 0, 20, 40 and so on up to 140.
            rankScores[i] = (i << 2) * 5;
            rankDefaults[i] = rankScores[i];
        }
    }

    // Restores the default player name
    public final void initSignature() {
        // The name is exactly 10 bytes, the length saveRecords writes.
        playerName[0] = 80;
        playerName[1] = 85;
        playerName[2] = 90;
        playerName[3] = 76;
        playerName[4] = 73;
        playerName[5] = 84;
        playerName[6] = 79;
        playerName[7] = 95;
        playerName[8] = 95;
        playerName[9] = 95;
        nameCursor = 0;
    }

    // ---- Record Management System ----

    // Opens the score file; creates it if it doesn't exist.
    public final boolean createStore() {
        try {
            recordStore = RecordStore.openRecordStore("_RMS_NAME_", true);
            return true;
        } catch (Exception ex) {
            System.out.println("Could not create RMS error: " + ex);
            return false;
        }
    }

    // Opens the existing score file.
    public final boolean openStore() {
        try {
            recordStore = RecordStore.openRecordStore("_RMS_NAME_", false);
            return true;
        } catch (Exception ex) {
            System.out.println("Could not open RMS error: " + ex);
            return false;
        }
    }

    // Closes the currently open score file.
    public final boolean closeStore() {
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (Exception ex) {
            System.out.println("Could not close RMS error: " + ex);
            return false;
        }
    }

    // Serializes all saved data and writes it to the RMS score file.
    // Layout: 4 (length) + 1 (slot) + 32*4 (level records) + 8*4 (ranks) + 40*4 (zeros)
    // + 4 (score) + 4 (total time) + 4 (language) + 40 (puzzle stats) + 10 (player name) = 387
    public final void saveRecords() {
        // Nothing is written unless saving is enabled and not locked.
        if (!saveEnabled) {
            return;
        }
        if (saveLocked) {
            return;
        }
        // Creating the store is tried only when opening it fails.
        if (!openStore()) {
            createStore();
        }
        if (recordStore != null) {
            saveData = new byte[387];
            int idx = 4;
            // The slot is stored as the character '0' plus the slot, so only slots 0 to 9 fit in
            // one byte.
            saveData[idx++] = (byte) (48 + saveSlot);
            for (int i = 0; i < 32; i++) {
                byte[] bytes = toBytes(levelScores[i]);
                for (int j = 0; j < 4; j++) {
                    saveData[idx++] = bytes[j];
                }
            }
            for (int i = 0; i < 8; i++) {
                byte[] bytes = toBytes(rankScores[i]);
                for (int j = 0; j < 4; j++) {
                    saveData[idx++] = bytes[j];
                }
            }
            // These 160 reserved bytes are always zero.
            for (int i = 0; i < 40; i++) {
                byte[] bytes = toBytes(0);
                for (int j = 0; j < 4; j++) {
                    saveData[idx++] = bytes[j];
                }
            }
            byte[] scoreBytes = toBytes(score);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = scoreBytes[j];
            }
            byte[] timeBytes = toBytes(totalTime);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = timeBytes[j];
            }
            byte[] languageBytes = toBytes(language);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = languageBytes[j];
            }
            int statIdx = 0;
            for (int i = 0; i < 40; i++) {
                // Only field 1 of each 4-int puzzle entry is kept, cut to one byte, so values
                // outside -128 to 127 wrap.
                saveData[idx++] = (byte) puzzleStats[statIdx + 1];
                statIdx += 4;
            }
            for (int i = 0; i < 10; i++) {
                saveData[idx++] = playerName[i];
            }
            // The length prefix is written last, once idx is known, and it comes to 387.
            byte[] lengthBytes = toBytes(idx);
            for (int j = 0; j < 4; j++) {
                saveData[j] = lengthBytes[j];
            }
            try {
                // RMS record ids start at 1. The first save adds that record, and every save then
                // overwrites it.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(saveData, 0, 387);
                }
                recordStore.setRecord(1, saveData, 0, 387);
            } catch (Exception ex) {
                System.out.println("Error writing RMS error:" + ex);
            }
            // The store is closed even when the write fails.
            closeStore();
        }
    }

    // Converts an int to a 4-byte big-endian array for RMS serialization.
    private static byte[] toBytes(int val) {
        byte[] b = new byte[4];
        // For example, 300 becomes 0, 0, 1, 44.
        b[0] = (byte) (val >> 24);
        b[1] = (byte) (val >> 16);
        b[2] = (byte) (val >> 8);
        b[3] = (byte) val;
        return b;
    }

    // Reads a big-endian int from a 4-byte subarray starting at idx
    public static int readInt(byte[] data, int idx) {
        // The masks undo the sign extension of each byte, so a last byte of -1 adds 255, not -1.
        return (data[idx++] << 24 & 0xFF000000) | (data[idx++] << 16 & 0x00FF0000) | (data[idx++] << 8 & 0x0000FF00) | (data[idx] & 0x000000FF);
    }

    // ---- Multimedia player management ----

    // Creates a player for the given song index.
    public final void loadPlayer(int song) {
        // A song of -1 leaves the current song and player untouched.
        if (song == -1) {
            return;
        }
        stopPlayer();
        this.song = song;
        // The song index is kept even with music off, but a player is fetched only when music is
        // on.
        if (musicEnabled && song >= 0) {
            player = (Player) canvas2d.getResource(song);
            return;
        }
    }

    public final void startPlayer() {
        if (musicEnabled && song >= 0 && player != null) {
            try {
                // The volume control is looked up only after realize and prefetch.
                player.realize();
                player.prefetch();
                VolumeControl control;
                if (Settings.customVolume && (control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl"))
                        != null) {
                    control.setLevel(Settings.volumeLevel);
                }
                player.addPlayerListener(this);
                // A loop count of -1 loops forever, and it must be set before start.
                player.setLoopCount(-1);
                player.start();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Required by PlayerListener; all events are ignored.
     */
    public final void playerUpdate(Player player, String event, Object data) {
    }

    public final void stopPlayer() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
            player = null;
        } catch (Exception ex) {
            return;
        } finally {
            // The reference is dropped even if stop or deallocate throws.
            player = null;
        }
    }
}
