import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Runs one game session on a 6x6 board: a tick-driven state machine, the timer and level setup. It
 * also implements PlayerListener.
 */
public final class GameScreen implements PlayerListener {
    public int viewState;
    public int state;
    public int nextState;
    public int screenMode;
    private int idleTicks;
    public int screenTransition;
    public int viewX;
    public int viewY;
    public int viewSize;
    private int bonusTicks;
    private int bonusLimit;
    private int timeBarMax;
    private int hintTicks;
    private int hintDelay;
    private int spreadChance;
    private boolean refillFlag;
    private int comboTicks;
    private int comboLimit;
    private int timeDrain;
    private int drainInterval;
    private int timeBarScale;
    private int timeBar;
    /**
     * timeLeft and timeBar are 16.16 fixed point, so a value of 3 is stored as 3 << 16 = 196608.
     */
    private int timeLeft;
    private long lastDrainTime;
    public int levelGroup;
    private int levelIndex;
    public int levelTotal;
    private int selLeft;
    private int selTop;
    private int selRight;
    private int selBottom;
    public Image boardImage;
    private int timeLimit;
    private int baseDrainInterval;
    private int baseTimeDrain;
    private int selectedTile;
    private int gameMode;
    private int difficulty;
    private int moveLimit;
    private int silverMoves;
    private int goldMoves;
    private int bronzeBonus;
    private int silverBonus;
    private int goldBonus;
    private int moveCount;
    private int clearFrame;
    private int fillCount;
    private int fillStep;
    private int fillTick;
    private int animFrame;
    private int rotationAngle;
    private boolean selectionActive;
    /**
     * Holds 36 cells of 11 ints each, 396 in all. Row stride is 66 and column stride 11, so row 2,
     * column 3 starts at 2*66 + 3*11 = 165. Offset 0 is the tile (-1 when empty), 2 the shape, 6
     * the cell state (-1 idle) and 9 the part checked at selection edges.
     */
    private int[] board;
    private int score;
    private int rank;
    public boolean visible;
    public Image frameImage;
    private int endDelay;
    private int setupCount;
    private boolean moveStarted;
    private boolean recordSet;
    private boolean levelPrepared;
    private boolean levelComplete;
    private boolean firstHintShown;
    private boolean secondHintShown;
    private boolean failedMove;
    private int animDelay;
    private int spawnCount;
    private int spawnThreshold;
    private int spawnedCount;
    private int prevSelLeft;
    private int prevSelTop;
    private int prevSelRight;
    private int prevSelBottom;
    private boolean timerRunning;
    private boolean moveResult;
    private boolean rotationStarted;
    private int touchCol;
    private int touchRow;
    private int failCount;
    private int recordRank;
    private long waitStartTime;
    private boolean[] cellFlags;
    private int[] tileCounts;
    public int[] levelScores;
    private int[] scratchValues;
    public Randomizer random;
    public int tutorialFlags;
    private int messageId;
    public int resultText;
    private int puzzleEndText;
    private int arcadeEndText;
    private int timeUpText;
    private int puzzleRecordText;
    private int arcadeRecordText;

    // Advances the game state machine by one tick.
    private void updateState() {
        System.currentTimeMillis();
        System.currentTimeMillis();
        if (state == 1) {
            if (!selectionActive) {
                clearSelection();
            } else if (selLeft != selRight && selTop != selBottom) {
                // A selection may not cut through a piece that spans several cells.
                int valid = 1;
                // Selection bounds are exclusive on the right and bottom. The last column inside
                // is selRight - 1, so selLeft 1 and selRight 4 give edge offsets 11 and 33.
                int rowStart = selTop * 66;
                int rowEnd = selBottom * 66;
                int leftCol = selLeft * 11;
                int rightCol = (selRight - 1) * 11;
                for (int row = rowStart; row < rowEnd; row += 66) {
                    int leftShape = board[row + leftCol + 2];
                    int leftPart = board[row + leftCol + 9];
                    // The left and right edges test shapes 2 and 3 only. Top and bottom test
                    // shapes 1 and 3 below, so shape 3 is checked on all four sides.
                    if ((leftShape == 2 || leftShape == 3) && (leftPart == 1 || leftPart == 3)) {
                        valid = 0;
                        break;
                    }
                    int rightShape = board[row + rightCol + 2];
                    int rightPart = board[row + rightCol + 9];
                    if ((rightShape == 2 || rightShape == 3) && (rightPart == 0 || rightPart == 2)) {
                        valid = 0;
                        break;
                    }
                }
                // The top and bottom scan runs only if the side edges passed.
                if (valid != 0) {
                    int colStart = selLeft * 11;
                    int colEnd = selRight * 11;
                    int topRow = selTop * 66;
                    int bottomRow = (selBottom - 1) * 66;
                    int col = colStart;
                    while (col < colEnd) {
                        int topShape = board[col + topRow + 2];
                        int topPart = board[col + topRow + 9];
                        // A top-edge cell of shape 1 or 3 with part 0 or 1 rejects. So does a
                        // bottom-edge cell of those shapes with part 2 or 3. Any other pair moves
                        // on one column.
                        if (topShape != 1 && topShape != 3 || topPart != 0 && topPart != 1) {
                            int bottomShape = board[col + bottomRow + 2];
                            int bottomPart = board[col + bottomRow + 9];
                            if (bottomShape != 1 && bottomShape != 3 || bottomPart != 2 && bottomPart != 3) {
                                col += 11;
                                continue;
                            }
                            valid = 0;
                            break;
                        }
                        valid = 0;
                        break;
                    }
                }
                // A rejected selection is dropped and any pending rotation cancelled, so an
                // illegal area never reaches the rotation states.
                if (valid == 0) {
                    clearSelection();
                    cancelRotation();
                }
            } else {
                // A zero-width or zero-height selection counts as no selection.
                clearSelection();
            }
        } else if (state == 7) {
            int noMatch0 = !findMatches(0) ? 1 : 0;
            int noMatch1 = !findMatches(1) ? 1 : 0;
            int noMatch2 = !findMatches(2) ? 1 : 0;
            int noMatch3 = !findMatches(3) ? 1 : 0;
            // In mode 2, kind 4 counts as no match without calling findMatches(4).
            int noMatch4 = gameMode != 2 && findMatches(4) ? 0 : 1;
            // All five checks empty means the board has settled. Any match goes to collectMatches
            // and state 10 instead.
            if (noMatch0 != 0 && noMatch1 != 0 && noMatch2 != 0 && noMatch3 != 0 && noMatch4 != 0) {
                failCount = 0;
                if (gameMode != 2) {
                    // Time above the limit is clamped, and the bar is reset to full with it.
                    if (fromFixed(timeLeft) > timeLimit) {
                        timeLeft = toFixed(timeLimit);
                        timeBar = toFixed(timeBarMax);
                    }
                    // Before the level is prepared, reaching exactly the limit can send play
                    // through state 9 up to twice, each pass guarded by its own flag. That happens
                    // when needsCheck() or refillFlag asks for it. Once both passes are spent, the
                    // timer starts and play begins.
                    if (!levelPrepared && fromFixed(timeLeft) == timeLimit) {
                        timeLeft = toFixed(timeLimit);
                        timeBar = toFixed(timeBarMax);
                        int showHint = !needsCheck() && !refillFlag ? 0 : 1;
                        if (!firstHintShown && showHint != 0) {
                            nextState = 9;
                            firstHintShown = true;
                            prepareBoard();
                            refillFlag = false;
                            return;
                        }
                        if (!secondHintShown && showHint != 0) {
                            nextState = 9;
                            secondHintShown = true;
                            prepareBoard();
                            refillFlag = false;
                            return;
                        }
                        startTimer();
                        refillFlag = true;
                        nextState = 1;
                        return;
                    }
                    nextState = 1;
                } else if (!hasMovesLeft()) {
                    nextState = 15;
                    for (int cell = 0; cell < 396; cell += 11) {
                        if (board[cell + 6] == 12) {
                            board[cell] = -1;
                        }
                    }
                } else if (!levelComplete) {
                    // levelGroup 7 ends one move before moveLimit.
                    if (gameMode == 2 && !levelComplete && (moveCount >= moveLimit || levelGroup == 7 && moveCount >= moveLimit - 1)) {
                        nextState = 15;
                        for (int cell = 0; cell < 396; cell += 11) {
                            if (board[cell + 6] == 12) {
                                board[cell] = -1;
                            }
                        }
                    } else {
                        nextState = 1;
                    }
                } else {
                    // Fewer moves earn a higher rank and a larger bonus.
                    if (moveCount <= goldMoves) {
                        // Rank values are 3, 2 and 1 shifted left by 29. Only the gold rank looks
                        // up a record position, and recordSet is read later by state 13 to pick
                        // the record text.
                        rank = 1610612736;
                        score += goldBonus;
                        recordRank = findRecordRank(levelGroup, levelIndex);
                        if (recordRank > -1) {
                            recordSet = true;
                        }
                    } else if (moveCount <= silverMoves) {
                        rank = 1073741824;
                        score += silverBonus;
                    } else {
                        rank = 536870912;
                        score += bronzeBonus;
                    }
                    // Score is capped at 999999 before saving.
                    if (score > 999999) {
                        score = 999999;
                    }
                    saveRecord(score, rank, levelGroup, levelIndex);
                    nextState = 14;
                }
            } else {
                // failCount counts settle checks in a row that found matches. It returns to 0 once
                // the board has none.
                collectMatches();
                failCount++;
                if (!levelComplete) {
                    nextState = 10;
                    if (gameMode == 1) {
                        failedMove = true;
                    }
                } else {
                    nextState = 14;
                }
            }
        } else if (state == 10) {
            // Leaves only when isIntroDone() holds and no failed move is flagged. failedMove is
            // set only in mode 1.
            if (isIntroDone() && !failedMove) {
                nextState = 16;
            }
        } else if (state == 16) {
            // The board is reset and the selection dropped before refilling; state 2 then starts a
            // drop.
            resetBoard();
            clearSelection();
            prepareBoard();
            nextState = 2;
        } else if (state == 4) {
            if (!isDealing()) {
                // -1 marks no touched cell.
                touchCol = -1;
                touchRow = -1;
                moveStarted = true;
                nextState = 3;
            }
        } else if (state == 11) {
            long now = System.currentTimeMillis();
            long startOffset = 0L;
            int elapsed = (int) (now - waitStartTime);
            int unusedIndex = 0;
            // Pauses 750 ms between rotation steps, timed from waitStartTime.
            if (elapsed >= 750) {
                nextState = 5;
            }
        } else if (state == 5) {
            if (!isRotating()) {
                // While rotationStarted is still false, the first finished step goes straight to
                // finishRotation. Later steps below 360 degrees queue another pass through the 750
                // ms wait.
                moveResult = applyRotation(true);
                if (rotationAngle < 360 && rotationStarted) {
                    waitStartTime = System.currentTimeMillis();
                    nextState = 11;
                } else {
                    finishRotation();
                }
                rotationStarted = true;
            }
        } else if (state == 6) {
            // Each committed move counts toward moveLimit and the medal thresholds.
            commitMove();
            moveCount++;
            moveStarted = false;
            touchCol = -1;
            touchRow = -1;
            nextState = 3;
        } else if (state == 3) {
            beginDrop();
            // An all-zero selection means none. Any other selection is copied to prevSel* before
            // clearing.
            if (selLeft != 0 || selRight != 0 || selTop != 0 || selBottom != 0) {
                prevSelLeft = selLeft;
                prevSelTop = selTop;
                prevSelRight = selRight;
                prevSelBottom = selBottom;
                clearSelection();
            }
            // animDelay starts at 15 here and gains 20 when the drop finishes, giving 35.
            animDelay = 15;
            nextState = 8;
        } else if (state == 2) {
            beginDrop();
            nextState = 8;
        } else if (state == 8) {
            if (!isDropping()) {
                if (gameMode == 1) {
                    // Only mode 1 adds pieces, and does so before the settle check in state 7.
                    addPieces();
                }
                animDelay += 20;
                nextState = 7;
            }
        } else if (state != 50) {
            if (state == 12) {
                screenMode = 3;
                nextState = 118;
                screenTransition = 3;
                resultText = timeUpText;
            } else if (state == 13 && messageId == -1) {
                if (recordSet) {
                    screenMode = 3;
                    nextState = 119;
                    screenTransition = 3;
                    if (gameMode == 2) {
                        resultText = puzzleRecordText;
                    } else {
                        resultText = arcadeRecordText;
                    }
                } else {
                    screenMode = 3;
                    nextState = 117;
                    screenTransition = 3;
                    if (gameMode == 2) {
                        resultText = puzzleEndText;
                    } else {
                        resultText = arcadeEndText;
                    }
                }
                recordSet = false;
            } else if (state == 9) {
                setupLevel();
            } else if (state == 14) {
                int cell = 0;
                // Clearing stops the timer. Each tick, every cell not yet in state 12 turns with a
                // 1 in 18 chance. From clearFrame 36 all remaining cells turn at once, and at
                // clearFrame 48 the sequence ends in state 13.
                timerRunning = false;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        if (board[cell + 6] != 12 && (clearFrame > 35 || random.nextInt(18) == 0)) {
                            board[cell + 6] = 12;
                            board[cell + 3] = 5;
                            board[cell + 4] = 5;
                            spawnTile(row, col, random.nextInt(2) > 0, -1, false);
                        }
                        cell += 11;
                    }
                }
                if (clearFrame > 47) {
                    if (gameMode == 2) {
                        // Only mode 2 runs finishPuzzle before the result screen.
                        finishPuzzle();
                    }
                    nextState = 13;
                } else {
                    clearFrame++;
                }
            } else if (state == 15) {
                // endDelay counts the ticks between a full board and state 12. While it runs, the
                // fill does nothing else.
                if (endDelay > 0) {
                    endDelay--;
                    if (endDelay == 0) {
                        nextState = 12;
                    }
                    return;
                }
                // The fill advances every third tick.
                fillTick++;
                if (fillTick > 2) {
                    fillTick = 0;
                    fillStep++;
                    if (fillCount == 0) {
                        // Start filling from a random cell of the bottom row.
                        int startCol = random.nextInt(6);
                        // 330 is 5 * 66, the start of the bottom row.
                        board[330 + startCol * 11 + 6] = 17;
                        fillCount++;
                    } else {
                        // Filled cells spread left, right and up, never down, each with a
                        // spreadChance percent chance. A cell filled to the right is met later in
                        // the same pass and can spread again.
                        for (int rowOffset = 0; rowOffset < 396; rowOffset += 66) {
                            for (int colOffset = 0; colOffset < 66; colOffset += 11) {
                                if (board[rowOffset + colOffset + 6] == 17) {
                                    // colOffset 55 is the last column and rowOffset 0 the top row;
                                    // they bound the neighbour checks.
                                    if (colOffset > 0 && board[rowOffset + colOffset - 11 + 6] != 17 && random.nextInt(100) < spreadChance) {
                                        board[rowOffset + colOffset - 11 + 6] = 17;
                                        fillCount++;
                                    }
                                    if (colOffset < 55 && board[rowOffset + colOffset + 11 + 6] != 17 && random.nextInt(100) < spreadChance) {
                                        board[rowOffset + colOffset + 11 + 6] = 17;
                                        fillCount++;
                                    }
                                    if (rowOffset > 0 && board[rowOffset + colOffset - 66 + 6] != 17 && random.nextInt(100) < spreadChance) {
                                        board[rowOffset + colOffset - 66 + 6] = 17;
                                        fillCount++;
                                    }
                                } else if (fillStep == 15) {
                                    board[rowOffset + colOffset + 6] = 17;
                                    fillCount++;
                                }
                            }
                        }
                    }
                    // Every write first checks that the cell is not already 17, so fillCount rises
                    // once per cell and 36 means the whole board. Mode 1 then waits 5 ticks, other
                    // modes 1.
                    if (fillCount == 36) {
                        if (gameMode == 1) {
                            endDelay = 5;
                        } else {
                            endDelay = 1;
                        }
                    }
                }
            }
        }
        updateTimer();
        // A selected tile is dropped once its cell empties or leaves the idle state -1.
        if (selectedTile > -1 && (board[selectedTile] == -1 || board[selectedTile + 6] != -1)) {
            selectedTile = -1;
        }
    }

    // Drains the timer and drops blocking tiles onto the board when time runs low.
    private void updateTimer() {
        // Animation and settle states (4, 5, 6, 7, 8, 11) freeze the timer, spawns and the
        // time-out check.
        if (state != 11 && state != 4 && state != 5 && state != 6 && state != 8 && state != 7) {
            if (gameMode == 1 && state != 5 && state != 6) {
                boolean needsCheck = needsCheck();
                int unusedFlag = 0;
                // In mode 1, a pending return to play is redirected to state 7 when needsCheck()
                // reports something.
                if (needsCheck && nextState == 1) {
                    nextState = 7;
                }
            }
            if (timerRunning) {
                long currentTimeMillis;
                int elapsed = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastDrainTime);
                // Drains in whole steps: after drainInterval ms, timeDrain << 16 leaves timeLeft,
                // so timeDrain 2 subtracts 131072. lastDrainTime moves to now, so a late tick
                // still drains only one step.
                if (gameMode == 1 && elapsed >= drainInterval) {
                    timeLeft -= timeDrain << 16;
                    // The bar is timeLeft scaled by timeBarScale, clamped to timeBarMax.
                    timeBar = fixedMul(timeLeft, timeBarScale);
                    lastDrainTime = currentTimeMillis;
                    if (timeBar >> 16 > timeBarMax) {
                        timeBar = timeBarMax << 16;
                    }
                    int boardFull = 0;
                    // Below spawnThreshold, each drain puts up to spawnCount tiles in state 11 on
                    // idle cells.
                    if (timeLeft < spawnThreshold << 16) {
                        for (int spawn = 0; spawn < spawnCount; spawn++) {
                            int start;
                            // Walks forward one cell at a time with wraparound from a random
                            // start. Getting back to the start means no idle cell was found, and
                            // the remaining spawns are skipped.
                            int cell = start = random.nextInt(36) * 11;
                            while (true) {
                                if ((cell = (cell + 11) % 396) == start) {
                                    boardFull = 1;
                                    break;
                                }
                                if (board[cell + 6] == -1) {
                                    board[cell + 6] = 11;
                                    spawnedCount++;
                                    break;
                                }
                            }
                            if (boardFull != 0) {
                                break;
                            }
                        }
                    }
                }
            }
            // Running out of time in mode 1 starts the end fill, unless screenMode is already 3.
            if (screenMode != 3 && gameMode == 1 && timeLeft <= 0) {
                nextState = 15;
            }
        }
    }

    /**
     * Ends a rotation: queues the commit in state 6 and resets the animation frame and wait timer.
     */
    private void finishRotation() {
        nextState = 6;
        animFrame = 0;
        selectionActive = false;
        waitStartTime = 0L;
        selectionActive = false;
    }

    // Places four rotated pieces, one in each quadrant of the board, then starts play.
    private void setupLevel() {
        setupCount = 0;
        // Message 82 shows only on group 0, level 0, while bit 8 of tutorialFlags is clear.
        if (levelGroup == 0 && levelIndex == 0 && (tutorialFlags & 8) == 0) {
            messageId = 82;
            showMessage();
        }
        int[] quadrantCells = new int[9];
        int[] pieceTypes = new int[4];
        int pattern = 0;
        // Drain speed returns to its base values on every setup.
        drainInterval = baseDrainInterval;
        timeDrain = baseTimeDrain;
        // The pattern sets the order of piece types 5 to 8. Difficulty 2 uses patterns 1 to 6 and
        // difficulty 4 uses 6 to 8. All others use pattern 0, which is 5, 6, 7, 8.
        if (difficulty == 2) {
            pattern = 1 + random.nextInt(6);
        } else if (difficulty == 4) {
            pattern = 6 + random.nextInt(3);
        }
        // Each pattern is a permutation, so every setup places one piece of each type 5 to 8.
        for (int piece = 0; piece < 4; piece++) {
            switch (pattern) {
                case 0:
                    if (piece == 0) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 8;
                    }
                    break;
                case 1:
                    if (piece == 0) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 8;
                    }
                    break;
                case 2:
                    if (piece == 0) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 6;
                    }
                    break;
                case 3:
                    if (piece == 0) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 7;
                    }
                    break;
                case 4:
                    if (piece == 0) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 5;
                    }
                    break;
                case 5:
                    if (piece == 0) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 8;
                    }
                    break;
                case 6:
                    if (piece == 0) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 5;
                    }
                    break;
                case 7:
                    if (piece == 0) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 7;
                    }
                    break;
                case 8:
                    if (piece == 0) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 5;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 6;
                    }
                    break;
                case 9:
                    if (piece == 0) {
                        pieceTypes[piece] = 8;
                        break;
                    }
                    if (piece == 1) {
                        pieceTypes[piece] = 7;
                        break;
                    }
                    if (piece == 2) {
                        pieceTypes[piece] = 6;
                        break;
                    }
                    if (piece == 3) {
                        pieceTypes[piece] = 5;
                    }
                    break;
                default:
                    break;
            }
        }
        int rotationCase = 0;
        int[] rotations;
        (rotations = new int[4])[0] = 0;
        rotations[1] = 0;
        rotations[2] = 0;
        rotations[3] = 0;
        // Difficulty sets how many pieces start rotated: 1 gives one, 2 two, 3 three and 4 all
        // four. Other values give none.
        switch (difficulty) {
            case 1:
                rotationCase = 2 + random.nextInt(4);
                break;
            case 2:
                rotationCase = 6 + random.nextInt(4);
                break;
            case 3:
                rotationCase = 10 + random.nextInt(4);
                break;
            case 4:
                rotationCase = 14;
                break;
            default:
                break;
        }
        // Marks which of the four pieces start rotated.
        switch (rotationCase) {
            case 2:
                rotations[0] = 1;
                break;
            case 3:
                rotations[1] = 1;
                break;
            case 4:
                rotations[1] = 1;
                break;
            case 5:
                rotations[2] = 1;
                break;
            case 6:
                rotations[0] = 1;
                rotations[1] = 1;
                break;
            case 7:
                rotations[1] = 1;
                rotations[2] = 1;
                break;
            case 8:
                rotations[2] = 1;
                rotations[3] = 1;
                break;
            case 9:
                rotations[0] = 1;
                rotations[3] = 1;
                break;
            case 10:
                rotations[0] = 1;
                rotations[1] = 1;
                rotations[2] = 1;
                break;
            case 11:
                rotations[1] = 1;
                rotations[2] = 1;
                rotations[3] = 1;
                break;
            case 12:
                rotations[0] = 1;
                rotations[2] = 1;
                rotations[3] = 1;
                break;
            case 13:
                rotations[0] = 1;
                rotations[1] = 1;
                rotations[3] = 1;
                break;
            case 14:
                rotations[0] = 1;
                rotations[1] = 1;
                rotations[2] = 1;
                rotations[3] = 1;
                break;
            default:
                break;
        }
        for (int piece = 0; piece < 4; piece++) {
            if (rotations[piece] != 0) {
                // A rotated piece gets 90, 180 or 270 degrees with equal chance. Unrotated pieces
                // stay at 0.
                rotations[piece] = 1 + random.nextInt(3);
                switch (rotations[piece]) {
                    case 1:
                        rotations[piece] = 90;
                        break;
                    case 2:
                        rotations[piece] = 180;
                        break;
                    case 3:
                        rotations[piece] = 270;
                        break;
                    default:
                        break;
                }
            }
        }
        int colStart = 0;
        int colEnd = 0;
        int rowStart = 0;
        int rowEnd = 0;
        int excludedSlot = 0;
        // Quadrants are 3x3 blocks: 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
        // rowEnd 198 is 3 * 66.
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            int slot = 0;
            // The excluded slots, in board coordinates, are: row 2, column 2 for quadrant 0; row
            // 0, column 5 for 1; row 5, column 0 for 2; row 3, column 3 for 3.
            switch (quadrant) {
                case 0:
                    colStart = 0;
                    colEnd = 33;
                    rowStart = 0;
                    rowEnd = 198;
                    excludedSlot = 8;
                    break;
                case 1:
                    colStart = 33;
                    colEnd = 66;
                    rowStart = 0;
                    rowEnd = 198;
                    excludedSlot = 6;
                    break;
                case 2:
                    colStart = 0;
                    colEnd = 33;
                    rowStart = 198;
                    rowEnd = 396;
                    excludedSlot = 2;
                    break;
                case 3:
                    colStart = 33;
                    colEnd = 66;
                    rowStart = 198;
                    rowEnd = 396;
                    excludedSlot = 0;
                    break;
                default:
                    break;
            }
            // Slots fill column by column, so slot = local column * 3 + local row; slot 7 is local
            // column 2, row 1.
            for (int col = colStart; col < colEnd; col += 11) {
                for (int row = rowStart; row < rowEnd; row += 66) {
                    quadrantCells[slot] = col + row;
                    slot++;
                }
            }
            int pick;
            // A usable cell holds a tile (not -1), has shape 0 and is not the excluded slot.
            int firstPick = pick = random.nextInt(9);
            // Look for a free cell in this quadrant; if none is left, try the next quadrant.
            while (pick == excludedSlot || board[quadrantCells[pick] + 2] != 0 || board[quadrantCells[pick]] == -1) {
                if ((pick = (pick + 1) % 9) != firstPick) {
                    continue;
                }
                // The fallback keeps pick and firstPick, so the next quadrant is scanned from the
                // same slot index. The break then leaves pick wherever that scan stopped.
                int fillSlot = 0;
                int nextQuadrant = (quadrant + 1) % 4;
                int unusedSlot = 0;
                switch (nextQuadrant) {
                    case 0:
                        colStart = 0;
                        colEnd = 33;
                        rowStart = 0;
                        rowEnd = 198;
                        excludedSlot = 8;
                        break;
                    case 1:
                        colStart = 33;
                        colEnd = 66;
                        rowStart = 0;
                        rowEnd = 198;
                        excludedSlot = 6;
                        break;
                    case 2:
                        colStart = 0;
                        colEnd = 33;
                        rowStart = 198;
                        rowEnd = 396;
                        excludedSlot = 2;
                        break;
                    case 3:
                        colStart = 33;
                        colEnd = 66;
                        rowStart = 198;
                        rowEnd = 396;
                        excludedSlot = 0;
                        break;
                    default:
                        break;
                }
                for (int col = colStart; col < colEnd; col += 11) {
                    for (int row = rowStart; row < rowEnd; row += 66) {
                        quadrantCells[fillSlot] = col + row;
                        fillSlot++;
                    }
                }
                while ((pick == excludedSlot || board[quadrantCells[pick] + 2] != 0 || board[quadrantCells[pick]] == -1) && (pick = (pick + 1) % 9) != firstPick) {}
                break;
            }
            int cell = quadrantCells[pick];
            // The replaced tile is taken out of tileCounts: both the total at index 0 and the
            // count for its own value.
            if (board[cell] != -1) {
                tileCounts[0]--;
                tileCounts[board[cell]]--;
            }
            board[cell] = 7;
            int unusedType = 0;
            int orientedType;
            // Each 90 degrees advances one step around the cycle 5, 6, 8, 7, so type 6 at 180
            // becomes 7. Unknown types fall back to 8.
            switch (pieceTypes[quadrant]) {
                case 5:
                    switch (rotations[quadrant]) {
                        case 90:
                            orientedType = 6;
                            break;
                        case 180:
                            orientedType = 8;
                            break;
                        case 270:
                            orientedType = 7;
                            break;
                        default:
                            orientedType = 5;
                            break;
                    }
                    break;
                case 6:
                    switch (rotations[quadrant]) {
                        case 90:
                            orientedType = 8;
                            break;
                        case 180:
                            orientedType = 7;
                            break;
                        case 270:
                            orientedType = 5;
                            break;
                        default:
                            orientedType = 6;
                            break;
                    }
                    break;
                case 7:
                    switch (rotations[quadrant]) {
                        case 90:
                            orientedType = 5;
                            break;
                        case 180:
                            orientedType = 6;
                            break;
                        case 270:
                            orientedType = 8;
                            break;
                        default:
                            orientedType = 7;
                            break;
                    }
                    break;
                case 8:
                    switch (rotations[quadrant]) {
                        case 90:
                            orientedType = 7;
                            break;
                        case 180:
                            orientedType = 5;
                            break;
                        case 270:
                            orientedType = 6;
                            break;
                        default:
                            orientedType = 8;
                            break;
                    }
                    break;
                default:
                    orientedType = 8;
                    break;
            }
            board[cell + 2] = orientedType;
        }
        // levelPrepared stops state 7 from routing back to setup.
        levelPrepared = true;
        nextState = 1;
    }
}
