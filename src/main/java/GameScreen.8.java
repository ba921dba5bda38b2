import javax.microedition.media.PlayerListener;

// The board is a 6x6 grid stored in cells, 11 ints per cell (66 per row):
// +0 colour (-1 empty, 7 special piece), +2 block shape, +3/+4 clear animation counters,
// +5 scan mark, +6 cell state (12 = being cleared), +7 x pixel, +8 y pixel, +9 part of the block.
public final class GameScreen implements PlayerListener {
    public int offsetX;
    public int offsetY;
    public int boardWidth;
    public int boardHeight;
    public int state;
    private int maxEnergyLevel;
    private int frameCounter;
    private int savedStageTimer;
    private int timeRemaining;
    private int energyDivisor;
    private int energyLevel;
    private int energy;
    public int cellSpacing;
    public int cellSize;
    private int regionLeft;
    private int regionTop;
    private int regionRight;
    private int regionBottom;
    private int stageTimer;
    private int timeLimit;
    private int timeElapsed;
    private int gameMode;
    private int stage;
    private boolean lineMatchEnabled;
    private int clearMaxCol;
    private int clearMaxRow;
    private int[] cells;
    private int specialsCompleted;
    private int score;
    public boolean running;
    public int gemsCleared;
    private int squaresCleared;
    private int pairsCleared;
    private int specialsMatched;
    private int playerCleared;
    private int cascadeCleared;
    private int specialDelay;
    private boolean playerMove;
    private boolean specialActive;
    private boolean specialFinished;
    private boolean freePlay;
    private int scorePercent;
    private int bonusActive;
    private int bonusTimer;
    private int lockedCells;
    private int altRegionLeft;
    private int altRegionTop;
    private int altRegionRight;
    private int altRegionBottom;
    private boolean regionPending;
    private boolean[] cellFlags;
    private int[] gemCounts;
    private int[] cellBuffer;
    private int[] swapBuffer;
    public int[] levelData;
    public GameManager manager;

    /**
     * Empties a cell: colour and state become -1, shape and part 0. Offsets +1 and +10 are not
     * touched.
     */
    private void clearCell(int cell) {
        cells[cell] = -1;
        cells[cell + 9] = 0;
        cells[cell + 2] = 0;
        cells[cell + 6] = -1;
        cells[cell + 3] = 0;
        cells[cell + 4] = 0;
        cells[cell + 5] = 0;
        cells[cell + 7] = 0;
        cells[cell + 8] = 0;
    }

    // Looks at the first cell being cleared and tells whether its clear animation is over.
    private boolean isClearAnimationDone() {
        // Only the first clearing cell with part 0 decides; other block cells are skipped. A board
        // with nothing clearing counts as done.
        for (int cell = 0; cell < 396; cell += 11) {
            if (cells[cell + 9] == 0 && cells[cell + 6] == 12) {
                // A clearing shape 5 cell waits on specialDelay instead of its counter. -1 means
                // no wait, and passing the check sets it back to -1.
                if (cells[cell + 6] == 12 && cells[cell + 2] == 5) {
                    if (specialDelay < 15 && specialDelay != -1) {
                        return false;
                    }
                    specialDelay = -1;
                    return true;
                }
                if (cells[cell + 3] <= 0) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Moves every field except +1 and +10, then empties the source. from must differ from to, or
     * the cell ends up empty.
     */
    private void moveCell(int from, int to) {
        cells[to] = cells[from];
        cells[to + 9] = cells[from + 9];
        cells[to + 2] = cells[from + 2];
        cells[to + 6] = cells[from + 6];
        cells[to + 3] = cells[from + 3];
        cells[to + 4] = cells[from + 4];
        cells[to + 5] = cells[from + 5];
        cells[to + 7] = cells[from + 7];
        cells[to + 8] = cells[from + 8];
        clearCell(from);
    }

    /**
     * Each position is a row offset (row * 66) plus a column offset (col * 11). Two empty cells
     * are left as they are, and +1 and +10 are not swapped.
     */
    private void swapCells(int rowOffset1, int colOffset1, int rowOffset2, int colOffset2) {
        int first = rowOffset1 + colOffset1;
        int second = rowOffset2 + colOffset2;
        if (cells[first] == -1 && cells[second] == -1) {
            return;
        }
        int color = cells[first];
        int part = cells[first + 9];
        int shape = cells[first + 2];
        int animB = cells[first + 4];
        int mark = cells[first + 5];
        int cellState = cells[first + 6];
        int animA = cells[first + 3];
        int x = cells[first + 7];
        int y = cells[first + 8];
        cells[first] = cells[second];
        cells[first + 9] = cells[second + 9];
        cells[first + 2] = cells[second + 2];
        cells[first + 6] = cells[second + 6];
        cells[first + 3] = cells[second + 3];
        cells[first + 4] = cells[second + 4];
        cells[first + 5] = cells[second + 5];
        cells[first + 7] = cells[second + 7];
        cells[first + 8] = cells[second + 8];
        cells[second] = color;
        cells[second + 9] = part;
        cells[second + 2] = shape;
        cells[second + 6] = cellState;
        cells[second + 3] = animA;
        cells[second + 4] = animB;
        cells[second + 5] = mark;
        cells[second + 7] = x;
        cells[second + 8] = y;
    }

    // Copies the state of a block's cell to the other cells of the same block.
    private void spreadState(int cell) {
        if (cells[cell + 2] == 0) {
            return;
        }
        int cellState = cells[cell + 6];
        int shape = cells[cell + 2];
        int part = cells[cell + 9];
        // Only states 1 to 4 are shared. Other states, and single cells (shape 0), leave the
        // partners alone.
        if (cellState != 1 && cellState != 2 && cellState != 4 && cellState != 3) {
            return;
        }
        // Square parts are 0 bottom-left, 1 bottom-right, 2 top-left and 3 top-right, and each
        // writes the other three. There are no bounds checks, so the whole block must lie on the
        // board.
        if (shape == 3) {
            if (part == 0) {
                cells[cell - 66 + 6] = cellState;
                cells[cell - 66 + 11 + 6] = cellState;
                cells[cell + 11 + 6] = cellState;
                return;
            }
            if (part == 1) {
                cells[cell - 11 + 6] = cellState;
                cells[cell - 66 + 6] = cellState;
                cells[cell - 66 - 11 + 6] = cellState;
                return;
            }
            if (part == 2) {
                cells[cell + 11 + 6] = cellState;
                cells[cell + 66 + 6] = cellState;
                cells[cell + 66 + 11 + 6] = cellState;
                return;
            }
            cells[cell + 66 + 6] = cellState;
            cells[cell - 11 + 6] = cellState;
            cells[cell + 66 - 11 + 6] = cellState;
            return;
        }
        // Horizontal pair, with part 0 on the left. The partner also takes this cell's y pixel so
        // both halves stay level.
        if (shape == 2) {
            if (part == 0) {
                cells[cell + 11 + 6] = cellState;
                cells[cell + 11 + 8] = cells[cell + 8];
                return;
            }
            cells[cell - 11 + 6] = cellState;
            cells[cell - 11 + 8] = cells[cell + 8];
            return;
        }
        // Vertical pair, with part 0 at the bottom. The partner also takes this cell's x pixel.
        if (shape == 1) {
            if (part == 0) {
                cells[cell - 66 + 6] = cellState;
                cells[cell - 66 + 7] = cells[cell + 7];
                return;
            }
            cells[cell + 66 + 6] = cellState;
            cells[cell + 66 + 7] = cells[cell + 7];
        }
    }

    /**
     * Sets state 7 on every cell of the pending region, then clears the pending flag. Bottom and
     * right are exclusive: regionTop 1, regionBottom 3, regionLeft 2 and regionRight 4 mark rows
     * 1-2 and columns 2-3.
     */
    private void applyRegion() {
        if (regionPending) {
            int top = regionTop * 66;
            int bottom = regionBottom * 66;
            int left = regionLeft * 11;
            int right = regionRight * 11;
            // An empty main region falls back to the alt region.
            if (top == bottom && left == right) {
                top = altRegionTop * 66;
                bottom = altRegionBottom * 66;
                left = altRegionLeft * 11;
                right = altRegionRight * 11;
            }
            for (; top < bottom; top += 66) {
                for (int col = left; col < right; col += 11) {
                    cells[top + col + 6] = 7;
                }
            }
            regionPending = false;
        }
    }

    // Turns the selected region a quarter turn in place, then fixes the part numbers of multi-cell blocks.
    private boolean rotateRegion(boolean option) {
        int middleRow = regionTop + (regionBottom - regionTop) / 2;
        int rowOffset = regionTop * 66;
        int leftOffset = regionLeft * 11;
        if (regionBottom % 2 != 0) {
            middleRow++;
        }
        // Every +5 mark on the board is cleared first, because the cycle walk below reads a mark
        // of 1 as "already placed".
        for (int cell = 0; cell < 396; cell += 11) {
            cells[cell + 5] = 0;
        }
        // Only the upper rows start cycles, and every four-cell cycle passes through them; cells
        // reached from an earlier start are skipped by their mark. Example: regionTop 1 and
        // regionBottom 4 give middleRow 2, so only row 1 starts cycles. The extra row added for an
        // odd regionBottom holds only marked or self-mapping cells.
        for (int row = regionTop; row < middleRow; row++) {
            int colOffset = leftOffset;
            for (int col = regionLeft; col < regionRight; col++) {
                if (cells[rowOffset + colOffset + 5] != 1) {
                    for (int k = 0; k < 11; k++) {
                        cellBuffer[k] = cells[rowOffset + colOffset + k];
                    }
                    // The row comes from the column offset and the column from the row offset, so
                    // the region must be square. A taller or wider region would send cells outside
                    // it.
                    int destRow = col - regionLeft + regionTop;
                    int destCol = regionRight - 1 - (row - regionTop);
                    // Follows one rotation cycle: each destination takes the carried cell and
                    // passes its old contents on, and the loop stops at the first destination
                    // already marked 1 in +5. With regionTop 0, regionBottom 2, regionLeft 0 and
                    // regionRight 2, the cell at (0,0) goes to (0,1), then (1,1), then (1,0), then
                    // back to (0,0). The start cell still holds its own copy, so the cycle closes
                    // without loss. A centre cell of an odd-sized region maps onto itself and is
                    // written back unchanged.
                    for (int dest = (destRow * 6 + destCol) * 11; cells[dest + 5] == 0; dest = (destRow * 6 + destCol) * 11) {
                        for (int k = 0; k < 11; k++) {
                            swapBuffer[k] = cells[dest + k];
                        }
                        for (int k = 0; k < 11; k++) {
                            cells[dest + k] = cellBuffer[k];
                        }
                        for (int k = 0; k < 11; k++) {
                            cellBuffer[k] = swapBuffer[k];
                        }
                        cells[dest + 5] = 1;
                        int prevRow = destRow;
                        destRow = destCol - regionLeft + regionTop;
                        destCol = regionRight - 1 - (prevRow - regionTop);
                    }
                }
                colOffset += 11;
            }
            rowOffset += 66;
        }
        // Renumbers block parts after the clockwise quarter turn. Rows run top to bottom, so the
        // cell above a new part 0 has already been renumbered when values are copied from it.
        for (int rowOff = regionTop * 66; rowOff < regionBottom * 66; rowOff += 66) {
            for (int colOff = regionLeft * 11; colOff < regionRight * 11; colOff += 11) {
                // For a square, part 0 (bottom-left) moves to top-left and gets 2 at the shared
                // line below. Part 2 (top-left) becomes 3, 3 (top-right) becomes 1, and 1
                // (bottom-right) becomes 0.
                if (cells[rowOff + colOff + 2] == 3) {
                    if (cells[rowOff + colOff + 9] != 0) {
                        if (cells[rowOff + colOff + 9] == 2) {
                            cells[rowOff + colOff + 9] = 3;
                            continue;
                        }
                        if (cells[rowOff + colOff + 9] == 3) {
                            cells[rowOff + colOff + 9] = 1;
                            continue;
                        }
                        // The new bottom-left part 0 takes colour, +1, shape, mark and state from
                        // the cell above it. Its own x and y pixels are kept.
                        cells[rowOff + colOff + 9] = 0;
                        cells[rowOff + colOff + 6] = cells[rowOff - 66 + colOff + 6];
                        cells[rowOff + colOff] = cells[rowOff - 66 + colOff];
                        cells[rowOff + colOff + 1] = cells[rowOff - 66 + colOff + 1];
                        cells[rowOff + colOff + 2] = cells[rowOff - 66 + colOff + 2];
                        cells[rowOff + colOff + 5] = cells[rowOff - 66 + colOff + 5];
                        continue;
                    }
                } else {
                    // A vertical pair turns horizontal: a top cell numbered 2 becomes part 1, and
                    // any other cell becomes part 0.
                    if (cells[rowOff + colOff + 2] == 1) {
                        cells[rowOff + colOff + 2] = 2;
                        if (cells[rowOff + colOff + 9] == 2) {
                            cells[rowOff + colOff + 9] = 1;
                            continue;
                        }
                        cells[rowOff + colOff + 9] = 0;
                        continue;
                    }
                    if (cells[rowOff + colOff + 2] != 2) {
                        continue;
                    }
                    // A horizontal pair turns vertical. The right half lands at the bottom and
                    // becomes part 0, with values from the cell above; the left half lands on top
                    // and gets part 2 at the shared line below.
                    cells[rowOff + colOff + 2] = 1;
                    if (cells[rowOff + colOff + 9] == 1) {
                        cells[rowOff + colOff + 9] = 0;
                        cells[rowOff + colOff + 6] = cells[rowOff - 66 + colOff + 6];
                        cells[rowOff + colOff] = cells[rowOff - 66 + colOff];
                        cells[rowOff + colOff + 1] = cells[rowOff - 66 + colOff + 1];
                        cells[rowOff + colOff + 2] = cells[rowOff - 66 + colOff + 2];
                        cells[rowOff + colOff + 5] = cells[rowOff - 66 + colOff + 5];
                        continue;
                    }
                }
                // Only a square's former part 0 and a former horizontal left half reach here; both
                // now sit at the top of their block.
                cells[rowOff + colOff + 9] = 2;
            }
        }
        return true;
    }

    // Scans the board for matches of the given kind (mode 4: the four-piece special) and starts clearing them.
    private boolean findMatches(int mode) {
        boolean found = false;
        int cell = 0;
        int row = 0;
        int col = 0;
        int matchLength = 0;
        int topLeftFound = 0;
        int topRightFound = 0;
        int bottomLeftFound = 0;
        int bottomRightFound = 0;
        beginScan(mode, 0);
        // cell, row and col advance together, with row and col wrapping at 6, so cell always
        // equals (row * 6 + col) * 11.
        for (int index = 0; index < 36; index++) {
            int color = cells[cell];
            int shape = cells[cell + 2];
            int part = cells[cell + 9];
            if (mode == 4) {
                if (color == 7) {
                    if (shape == 7) {
                        // Shape 5 is top-left, 6 top-right, 7 bottom-left and 8 bottom-right. Each
                        // corner first checks that its two neighbours are on the board: cell / 66
                        // is the row, cell % 66 / 11 is the column, and cell % 66 == 0 means
                        // column 0. Each flag is set on its own, and all four are needed below.
                        if (cell / 66 != 0 && cell % 66 / 11 != 5 && cells[cell - 66 + 2] == 5 && cells[cell + 11 + 2] == 8) {
                            bottomLeftFound = 1;
                        }
                    } else if (shape == 8) {
                        if (cell / 66 != 0 && cell % 66 != 0 && cells[cell - 66 + 2] == 6 && cells[cell - 11 + 2] == 7) {
                            bottomRightFound = 1;
                        }
                    } else if (shape == 5) {
                        if (cell / 66 != 5 && cell % 66 / 11 != 5 && cells[cell + 66 + 2] == 7 && cells[cell + 11 + 2] == 6) {
                            topLeftFound = 1;
                        }
                    } else if (shape == 6 && cell / 66 != 5 && cell % 66 != 0 && cells[cell + 66 + 2] == 8
                            && cells[cell - 11 + 2] == 5) {
                        topRightFound = 1;
                    }
                }
                cell += 11;
                if ((col = (col + 1) % 6) == 0) {
                    row = (row + 1) % 6;
                }
            } else {
                // Empty cells, colour 7 pieces and cells already clearing (state 12) never start a
                // match.
                if (color != -1 && color != 7 && cells[cell + 6] != 12) {
                    if (mode == 1) {
                        if (lineMatchEnabled && part == 0) {
                            matchLength = countLineMatch(row, col, color, -1);
                        }
                    } else if (mode == 0) {
                        matchLength = countMatch(row, col, color, -1);
                    } else if (mode == 2) {
                        // Vertical pair matching starts only from part 0 of a vertical pair or a
                        // square.
                        if (shape != 1 && shape != 3 || part != 0) {
                            matchLength = 0;
                        } else {
                            matchLength = countVerticalPairMatch(row, col, color, -1);
                        }
                    } else if (mode == 3) {
                        // Horizontal pair matching starts only from part 0 of a horizontal pair or
                        // a square.
                        if (shape != 2 && shape != 3 || part != 0) {
                            matchLength = 0;
                        } else {
                            matchLength = countHorizontalPairMatch(row, col, color, -1);
                        }
                    }
                    if (matchLength >= 3) {
                        found = true;
                        int energyBase = 0;
                        int pointsBase = 1;
                        int other = 0;
                        int otherRow = 0;
                        int otherCol = 0;
                        clearMaxCol = 0;
                        clearMaxRow = 0;
                        // Every cell marked 1 in +5 that has the match colour and is not already
                        // clearing is cleared, with its pixel position stored for the clear
                        // animation.
                        for (int k = 0; k < 36; k++) {
                            if (cells[other + 5] == 1 && color == cells[other] && cells[other + 6] != 12) {
                                cells[other + 6] = 12;
                                cells[other + 3] = 5;
                                cells[other + 4] = 5;
                                cells[other + 8] = otherRow * cellSize;
                                cells[other + 7] = otherCol * cellSize;
                                // A block's partner cells are set to 12 whatever their mark.
                                // Because later cells of that block are then already in state 12,
                                // each block is counted once per pass.
                                if (cells[other + 2] != 0) {
                                    if (cells[other + 2] == 2) {
                                        pairsCleared++;
                                        if (playerMove) {
                                            playerCleared++;
                                        } else {
                                            cascadeCleared++;
                                        }
                                        if (cells[other + 9] == 0) {
                                            cells[other + 11 + 6] = 12;
                                            cells[other + 11 + 3] = 5;
                                            cells[other + 11 + 4] = 5;
                                            cells[other + 11 + 8] = otherRow * cellSize;
                                            cells[other + 11 + 7] = (otherCol + 1) * cellSize;
                                        } else {
                                            cells[other - 11 + 6] = 12;
                                            cells[other - 11 + 3] = 5;
                                            cells[other - 11 + 4] = 5;
                                            cells[other - 11 + 8] = otherRow * cellSize;
                                            cells[other - 11 + 7] = (otherCol - 1) * cellSize;
                                        }
                                    } else if (cells[other + 2] == 1) {
                                        pairsCleared++;
                                        if (playerMove) {
                                            playerCleared++;
                                        } else {
                                            cascadeCleared++;
                                        }
                                        if (cells[other + 9] == 0) {
                                            cells[other - 66 + 6] = 12;
                                            cells[other - 66 + 3] = 5;
                                            cells[other - 66 + 4] = 5;
                                            cells[other - 66 + 8] = (otherRow - 1) * cellSize;
                                            cells[other - 66 + 7] = otherCol * cellSize;
                                        } else {
                                            cells[other + 66 + 6] = 12;
                                            cells[other + 66 + 3] = 5;
                                            cells[other + 66 + 4] = 5;
                                            cells[other + 66 + 8] = (otherRow + 1) * cellSize;
                                            cells[other + 66 + 7] = otherCol * cellSize;
                                        }
                                    } else if (cells[other + 2] == 3) {
                                        squaresCleared++;
                                        if (playerMove) {
                                            playerCleared++;
                                        } else {
                                            cascadeCleared++;
                                        }
                                        if (cells[other + 9] == 0) {
                                            cells[other - 66 + 6] = 12;
                                            cells[other - 66 + 3] = 5;
                                            cells[other - 66 + 4] = 5;
                                            cells[other - 66 + 8] = (otherRow - 1) * cellSize;
                                            cells[other - 66 + 7] = otherCol * cellSize;
                                            cells[other + 11 + 6] = 12;
                                            cells[other + 11 + 3] = 5;
                                            cells[other + 11 + 4] = 5;
                                            cells[other + 11 + 8] = otherRow * cellSize;
                                            cells[other + 11 + 7] = (otherCol + 1) * cellSize;
                                            cells[other + 11 - 66 + 6] = 12;
                                            cells[other + 11 - 66 + 3] = 5;
                                            cells[other + 11 - 66 + 4] = 5;
                                            cells[other + 11 - 66 + 8] = (otherRow - 1) * cellSize;
                                            cells[other + 11 - 66 + 7] = (otherCol + 1) * cellSize;
                                        } else if (cells[other + 9] == 1) {
                                            cells[other - 11 + 6] = 12;
                                            cells[other - 11 + 3] = 5;
                                            cells[other - 11 + 4] = 5;
                                            cells[other - 11 + 8] = otherRow * cellSize;
                                            cells[other - 11 + 7] = (otherCol - 1) * cellSize;
                                            cells[other - 66 + 6] = 12;
                                            cells[other - 66 + 3] = 5;
                                            cells[other - 66 + 4] = 5;
                                            cells[other - 66 + 8] = (otherRow - 1) * cellSize;
                                            cells[other - 66 + 7] = otherCol * cellSize;
                                            cells[other - 11 - 66 + 6] = 12;
                                            cells[other - 11 - 66 + 3] = 5;
                                            cells[other - 11 - 66 + 4] = 5;
                                            cells[other - 11 - 66 + 8] = (otherRow - 1) * cellSize;
                                            cells[other - 11 - 66 + 7] = (otherCol - 1) * cellSize;
                                        } else if (cells[other + 9] == 3) {
                                            cells[other - 11 + 6] = 12;
                                            cells[other - 11 + 3] = 5;
                                            cells[other - 11 + 4] = 5;
                                            cells[other - 11 + 8] = otherRow * cellSize;
                                            cells[other - 11 + 7] = (otherCol - 1) * cellSize;
                                            cells[other + 66 + 6] = 12;
                                            cells[other + 66 + 3] = 5;
                                            cells[other + 66 + 4] = 5;
                                            cells[other + 66 + 8] = (otherRow + 1) * cellSize;
                                            cells[other + 66 + 7] = otherCol * cellSize;
                                            cells[other - 11 + 66 + 6] = 12;
                                            cells[other - 11 + 66 + 3] = 5;
                                            cells[other - 11 + 66 + 4] = 5;
                                            cells[other - 11 + 66 + 8] = (otherRow + 1) * cellSize;
                                            cells[other - 11 + 66 + 7] = (otherCol - 1) * cellSize;
                                        } else {
                                            cells[other + 66 + 6] = 12;
                                            cells[other + 66 + 3] = 5;
                                            cells[other + 66 + 4] = 5;
                                            cells[other + 66 + 8] = (otherRow + 1) * cellSize;
                                            cells[other + 66 + 7] = otherCol * cellSize;
                                            cells[other + 11 + 6] = 12;
                                            cells[other + 11 + 3] = 5;
                                            cells[other + 11 + 4] = 5;
                                            cells[other + 11 + 8] = otherRow * cellSize;
                                            cells[other + 11 + 7] = (otherCol + 1) * cellSize;
                                            cells[other + 11 + 66 + 6] = 12;
                                            cells[other + 11 + 66 + 3] = 5;
                                            cells[other + 11 + 66 + 4] = 5;
                                            cells[other + 11 + 66 + 8] = (otherRow + 1) * cellSize;
                                            cells[other + 11 + 66 + 7] = (otherCol + 1) * cellSize;
                                        }
                                    }
                                } else if (playerMove) {
                                    playerCleared++;
                                } else {
                                    cascadeCleared++;
                                }
                                // gemsCleared and gemCounts change once per block, not per cell.
                                // gemCounts[0] is the total and gemCounts[color] the count for
                                // that colour.
                                gemsCleared++;
                                gemCounts[0]--;
                                gemCounts[color]--;
                                // clearMaxCol and clearMaxRow end one past the furthest column and
                                // row cleared in this match; a clear reaching column 4 gives 5.
                                if (otherCol + 1 > clearMaxCol) {
                                    clearMaxCol = otherCol + 1;
                                }
                                if (otherRow + 1 > clearMaxRow) {
                                    clearMaxRow = otherRow + 1;
                                }
                            }
                            other += 11;
                            if ((otherCol = (otherCol + 1) % 6) == 0) {
                                otherRow = (otherRow + 1) % 6;
                            }
                        }
                        // Worked numbers at scorePercent 100: a match of 3 gives energyBase
                        // 35+55+75 = 165 and pointsBase 1+160+160+160 = 481. A match of 4 adds 95
                        // energy (260) and 240 points (721). pointsStep rises on every third item
                        // and stops at 240.
                        int energyStep = 15;
                        int pointsStep = 80;
                        for (int k = 0; k < matchLength; k++) {
                            energyStep += 20;
                            energyBase += energyStep;
                            if (k % 3 == 0) {
                                pointsStep += 80;
                                if (pointsStep > 240) {
                                    pointsStep = 240;
                                }
                            }
                            pointsBase += pointsStep;
                        }
                        // Integer division rounds the share down; for example, 481 points at 50%
                        // gives 240.
                        int energyGain = energyBase * scorePercent / 100;
                        int points = pointsBase * scorePercent / 100;
                        score += points;
                        if (score > 999999) {
                            score = 999999;
                        }
                        if (gameMode == 1) {
                            // energy is kept in toFixed units. energyLevel is energy divided by
                            // energyDivisor, held at toFixed(maxEnergyLevel).
                            energy += toFixed(energyGain);
                            energyLevel = fixedDiv(energy, energyDivisor);
                            if (energyLevel > toFixed(maxEnergyLevel)) {
                                energyLevel = toFixed(maxEnergyLevel);
                            }
                            // Once energy passes toFixed(250) while cells are locked, every state
                            // 11 cell is freed and bonusTimer is set to 200. Zeroing lockedCells
                            // keeps this from repeating until cells are locked again.
                            if (energy > toFixed(250) && lockedCells > 0) {
                                lockedCells = 0;
                                bonusTimer = 200;
                                bonusActive = 1;
                                for (int lockCell = 0; lockCell < 396; lockCell += 11) {
                                    if (cells[lockCell + 6] == 11) {
                                        cells[lockCell + 6] = -1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Marks are wiped after every start cell that measured a match, so the next start
                // cell counts from a clean board.
                if (matchLength > 0) {
                    for (int markCell = 0; markCell < 396; markCell += 11) {
                        if (cells[markCell + 5] == 1) {
                            cells[markCell + 5] = 0;
                        }
                    }
                }
                cell += 11;
                if ((col = (col + 1) % 6) == 0) {
                    row = (row + 1) % 6;
                }
            }
        }
        if (mode == 4 && bottomLeftFound != 0 && bottomRightFound != 0 && topLeftFound != 0 && topRightFound != 0) {
            found = true;
            specialsMatched++;
            int specialRow = 0;
            int specialCol = 0;
            int removed = 0;
            // Clears the first four colour 7 cells in row-major order.
            for (int specialCell = 0; specialCell < 396; specialCell += 11) {
                if (cells[specialCell] == 7) {
                    cells[specialCell + 6] = 12;
                    cells[specialCell + 3] = 5;
                    cells[specialCell + 4] = 5;
                    cells[specialCell + 8] = specialRow * cellSize;
                    cells[specialCell + 7] = specialCol * cellSize;
                    if (++removed == 4) {
                        break;
                    }
                }
                if ((specialCol = (specialCol + 1) % 6) == 0) {
                    specialRow = (specialRow + 1) % 6;
                }
            }
            specialActive = false;
            // In free play the special only sets specialFinished; the stage does not change.
            if (freePlay) {
                specialFinished = true;
                return found;
            }
            stage++;
            specialsCompleted++;
            // Otherwise the stage advances, and the unused time and stageTimer are saved before
            // startNextStage runs.
            timeRemaining = timeLimit - timeElapsed;
            savedStageTimer = stageTimer;
            startNextStage();
            return found;
        }
        return found;
    }
}
