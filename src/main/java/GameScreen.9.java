import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen
implements PlayerListener {
    public int mode;
    public int width;
    public int height;
    private long elapsedTime;
    public int cellSize;
    public Image tileImage;
    private int scoreX;
    private int scoreY;
    private int coinCount;
    private boolean bombEnabled;
    private int bossPhase;
    private int hintLimit;
    private int crossCount;
    private int playerIndex;
    // 6x6 board, 11 ints per cell: a row takes 66 entries, a column 11
    private int[] cells;
    private int[] cellCache;
    public boolean soundOn;
    public boolean mirrored;
    public boolean fastMode;
    public Image backgroundImage;
    private int colorCount2;
    private int jumpHeight;
    private boolean[] cellLocked;
    private int[] columnCounts;
    private int[] colorCounts2;
    private int[] delayTable;
    public int[] bestTimes;
    public GameCanvas2 renderer;

    /**
     * Counts same-color cells in a straight run along the 11-step axis, starting at first * 66 +
     * second * 11. direction is the side the call came from (0 from the +11 neighbor, 2 from the
     * -11 neighbor, -1 at the start), so the walk never steps back. Empty (-1) and placeholder (8)
     * cells end the run, and so do pieces of type 1 and 3.
     */
    private int swapCells(int column, int row, int value, int direction) {
        int index = column * 66 + row * 11;
        if (cells[index + 1] == -1) return 0;
        if (cells[index + 1] == 8) return 0;
        if (cells[index + 2] == 1) return 0;
        if (cells[index + 2] == 3) {
            return 0;
        }
        if (value == cells[index + 1]) {
            int leftSum = 0;
            int rightSum = 0;
            cells[index + 5] = 1;
            if (row > 0 && direction != 2) {
                leftSum = swapCells(column, row - 1, value, 0);
            }
            if (row + 1 < 6 && direction != 0) {
                rightSum = swapCells(column, row + 1, value, 2);
            }
            // The +9 == 1 half of a type 2 piece adds nothing, so the piece counts once. For
            // example, a single, a type 2 pair and a single of one color give 3, not 4.
            if (cells[index + 2] == 2 && cells[index + 9] == 1) {
                return leftSum + rightSum;
            }
            return leftSum + 1 + rightSum;
        }
        return 0;
    }


    /**
     * Counts connected cells of value along both axes. Direction 3 means the call came from the
     * +66 neighbor and 1 from the -66 neighbor. Type 2 and 3 pieces stop the walk.
     */
    private int countAll(int column, int row, int value, int direction) {
        int index = column * 66 + row * 11;
        if (cells[index + 1] == -1) return 0;
        if (cells[index + 1] == 8) return 0;
        if (cells[index + 2] == 2) return 0;
        if (cells[index + 2] == 3) {
            return 0;
        }
        if (value == cells[index + 1]) {
            int leftSum = 0;
            int rightSum = 0;
            int upSum = 0;
            int downSum = 0;
            cells[index + 5] = 1;
            if (column > 0 && direction != 1) {
                leftSum = countAll(column - 1, row, value, 3);
            }
            if (column + 1 < 6 && direction != 3) {
                rightSum = countAll(column + 1, row, value, 1);
            }
            // With bombEnabled the two axes are counted apart: this walk keeps to the 66-step axis
            // and swapCells covers the other, so an L shape no longer adds up.
            if (!bombEnabled) {
                if (row > 0 && direction != 2) {
                    upSum = countAll(column, row - 1, value, 0);
                }
                if (row + 1 < 6 && direction != 0) {
                    downSum = countAll(column, row + 1, value, 2);
                }
            }
            // The +9 == 2 half of a type 1 piece adds nothing, so a type 1 piece counts once.
            if (cells[index + 2] == 1 && cells[index + 9] == 2) {
                return leftSum + rightSum + upSum + downSum;
            }
            return leftSum + 1 + rightSum + upSum + downSum;
        }
        return 0;
    }


    /**
     * Matches the pair at this index and 66 entries before it, walking along the 11-step axis. It
     * returns -1 when exactly one of the two matches and that one is the +9 == 1 half of a type 2
     * piece reached with direction 2. A -1 from a neighbor lowers the sum.
     */
    private int countVertical(int column, int row, int value, int direction) {
        int index = column * 66 + row * 11;
        if (cells[index + 1] == -1) return 0;
        if (cells[index + 1] == 8) return 0;
        if (value == cells[index + 1] && (index >= 66 && value == cells[(index - 66) + 1] || index + 11 < 396 && cells[(index - 66) + 9] == 2 && value == cells[(index - 66) + 1] || index + 11 < 396 && cells[(index - 66) + 9] == 3 && value == cells[(index - 66) + 1])) {
            if (index >= 66 && value == cells[(index - 66) + 1]) {
                if (cells[(index - 66) + 2] != 1 && cells[(index - 66) + 2] != 3 || cells[(index - 66) + 9] != 0 && cells[(index - 66) + 9] != 1) {
                    if ((cells[index + 2] == 1 || cells[index + 2] == 3) && (cells[index + 9] == 2 || cells[index + 9] == 3)) {
                        if (value == cells[(index - 66) + 1] && direction == 2 && cells[(index - 66) + 2] == 2 && cells[(index - 66) + 9] == 1 && (cells[index + 2] == 1 || cells[index + 2] == 3)) {
                            return -1;
                        }
                        return 0;
                    }
                } else {
                    if (value == cells[index + 1] && direction == 2 && cells[index + 2] == 2 && cells[index + 9] == 1 && (cells[(index - 66) + 2] == 1 || cells[(index - 66) + 2] == 3))
                    {
                        return -1;
                    }
                    return 0;
                }
            }
            int upSum = 0;
            int downSum = 0;
            cells[index + 5] = 1;
            cells[(index - 66) + 5] = 1;
            if (row > 0 && direction != 2) {
                upSum = countVertical(column, row - 1, value, 0);
            }
            if (row + 1 < 6 && direction != 0) {
                downSum = countVertical(column, row + 1, value, 2);
            }
            // A later half of a multi-cell piece, or a cell whose partner is a later type 2 half,
            // adds nothing, so each piece counts once.
            if (cells[index + 2] != 0 && cells[index + 9] != 0 || cells[(index - 66) + 2] == 2 && cells[(index - 66) + 9] != 0) {
                return upSum + downSum;
            }
            return upSum + 1 + downSum;
        }
        if (value == cells[index + 1] && direction == 2 && cells[index + 2] == 2 && cells[index + 9] == 1 && value != cells[(index - 66) + 1] || value == cells[(index - 66) + 1] && direction == 2 && cells[(index - 66) + 2] == 2 && cells[(index - 66) + 9] == 1 && value != cells[index + 1]) {
            return -1;
        }
        return 0;
    }


    /**
     * Mirrors countVertical: the partner is 11 entries ahead and the walk runs along the 66-step
     * axis. It returns -1 for a lone matching +9 == 2 half of a type 1 piece reached with
     * direction 3.
     */
    private int countHorizontal(int column, int row, int value, int direction) {
        int index = column * 66 + row * 11;
        if (cells[index + 1] == -1) return 0;
        if (cells[index + 1] == 8) return 0;
        if (value == cells[index + 1] && (index + 11 < 396 && value == cells[index + 11 + 1] || index + 11 < 396 && cells[index + 11 + 9] == 1 && value == cells[index + 11 + 1] || index + 11 < 396 && cells[index + 11 + 9] == 3 && value == cells[index + 11 + 1])) {
            if (index + 11 < 396 && value == cells[index + 11 + 1]) {
                if (cells[index + 11 + 2] != 2 && cells[index + 11 + 2] != 3 || cells[index + 11 + 9] != 0 && cells[index + 11 + 9] != 2) {
                    if ((cells[index + 2] == 2 || cells[index + 2] == 3) && (cells[index + 9] == 1 || cells[index + 9] == 3)) {
                        return 0;
                    }
                } else return 0;
            }
            int rightSum = 0;
            int leftSum = 0;
            cells[index + 5] = 1;
            cells[index + 11 + 5] = 1;
            if (column > 0 && direction != 1) {
                leftSum = countHorizontal(column - 1, row, value, 3);
            }
            if (column + 1 < 6 && direction != 3) {
                rightSum = countHorizontal(column + 1, row, value, 1);
            }
            if (cells[index + 2] != 0 && cells[index + 9] != 0 || cells[index + 11 + 2] == 1 && cells[index + 11 + 9] != 0) {
                return rightSum + leftSum;
            }
            return rightSum + 1 + leftSum;
        }
        if (value == cells[index + 1] && direction == 3 && cells[index + 2] == 1 && cells[index + 9] == 2 && value != cells[index + 11 + 1] || value == cells[index + 11 + 1] && direction == 3 && cells[index + 11 + 2] == 1 && cells[index + 11 + 9] == 2 && value != cells[index + 1]) {
            return -1;
        }
        return 0;
    }


    /**
     * Adds one piece at slot columnCounts[column] of this column in cellCache and colors it in
     * cells. A column holding 6 is left unchanged. The multi-cell kinds are tried in order 1, 2,
     * 3, each behind a percentage roll and a cap: bossPhase < hintLimit for pairs, crossCount <
     * playerIndex for 2x2.
     */
    private void growColumn(int column, int rowsBelow, boolean allowStackX, boolean allowStackY, boolean allowCross) {
        if (columnCounts[column] >= 6) {
            return;
        }
        int cellOffset;
        int columnOffset = column * 11;
        int cellIndex = columnCounts[column] * 66;
        initCell(cellIndex + columnOffset, column);
        if (allowStackY && bossPhase < hintLimit && renderer.randomInt(100) < scoreY) {
            cellCache[cellIndex + columnOffset + 2] = 1;
            cellCache[cellIndex + columnOffset + 9] = 0;
            ++bossPhase;
            initCell(cellIndex + columnOffset + 66, column);
            cellCache[cellIndex + columnOffset + 66 + 2] = 1;
            cellCache[cellIndex + columnOffset + 66 + 9] = 2;
            cellCache[cellIndex + columnOffset + 66 + 8] = cellCache[cellIndex + columnOffset + 8] - cellSize;
            // The extra half takes a slot here and the shared increment at the end takes another,
            // so a type 1 piece raises the count by 2.
            columnCounts[column] = columnCounts[column] + 1;
            if (rowsBelow >= 66) {
                cells[(rowsBelow - 66) + 6] = -1;
                cells[rowsBelow - 66] = -1;
                ++jumpHeight;
            }
            if (cellIndex - 66 > -1 && cellCache[(cellIndex - 66) + columnOffset + 8] < 0) {
                cellCache[cellIndex + columnOffset + 8] = cellCache[(cellIndex - 66) + columnOffset + 8] - cellSize;
            }
        } else if (allowStackX && bossPhase < hintLimit && renderer.randomInt(100) < coinCount) {
            cellCache[cellIndex + columnOffset + 2] = 2;
            cellCache[cellIndex + columnOffset + 9] = 0;
            ++bossPhase;
            // columnOffset now points at column + 1, which must exist. That column's count rises
            // for the partner.
            initCell(cellIndex + (columnOffset += 11), column);
            cellCache[cellIndex + columnOffset + 2] = 2;
            cellCache[cellIndex + columnOffset + 9] = 1;
            cellCache[cellIndex + columnOffset + 8] = cellCache[cellIndex + columnOffset - 11 + 8];
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            cells[(rowsBelow + 11) + 6] = -1;
            cells[rowsBelow + 11] = -1;
            ++jumpHeight;
        } else if (allowCross && crossCount < playerIndex && renderer.randomInt(100) < scoreX) {
            cellCache[cellIndex + columnOffset + 2] = 3;
            cellCache[cellIndex + columnOffset + 9] = 0;
            ++crossCount;
            initCell(cellIndex + 66 + columnOffset, column);
            cellCache[cellIndex + 66 + columnOffset + 2] = 3;
            cellCache[cellIndex + 66 + columnOffset + 9] = 2;
            cellCache[cellIndex + 66 + columnOffset + 8] = cellCache[cellIndex + columnOffset + 8] - cellSize;
            columnCounts[column] = columnCounts[column] + 1;
            if (rowsBelow >= 66) {
                cells[(rowsBelow - 66) + 6] = -1;
                cells[rowsBelow - 66] = -1;
                ++jumpHeight;
            }
            initCell(cellIndex + (columnOffset += 11), column);
            cellCache[cellIndex + columnOffset + 2] = 3;
            cellCache[cellIndex + columnOffset + 9] = 1;
            cellCache[cellIndex + columnOffset + 8] = cellCache[cellIndex + columnOffset - 11 + 8] - cellSize;
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            cells[(rowsBelow + 11) + 6] = -1;
            cells[rowsBelow + 11] = -1;
            ++jumpHeight;
            initCell(cellIndex + 66 + columnOffset, column);
            cellCache[cellIndex + 66 + columnOffset + 2] = 3;
            cellCache[cellIndex + 66 + columnOffset + 9] = 3;
            cellCache[cellIndex + 66 + columnOffset + 8] = cellCache[cellIndex + columnOffset - 11 + 8] - cellSize;
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            if (rowsBelow >= 66) {
                cells[(rowsBelow - 66 + 11) + 6] = -1;
                cells[rowsBelow - 66 + 11] = -1;
                ++jumpHeight;
            }
        }
        // pick a color for the new piece that does not complete a match of three
        columnOffset = column * 11;
        // Counts changed above. For types 1 and 3, cacheRow lands on the +66 half, so it steps
        // back to the base half (+9 == 0).
        int cacheRow = columnCounts[column] * 66;
        int color = randomColor();
        int tried = 0;
        int row = 5;
        if (cellCache[cacheRow + columnOffset + 2] == 1) {
            cacheRow -= 66;
        } else if (cellCache[cacheRow + columnOffset + 2] == 3) {
            cacheRow -= 66;
        }
        for (int i = 0; i < colorCount2; ++i) {
            cellLocked[i] = false;
        }
        // The color last placed in this column is excluded and counts as tried. A stored 0
        // excludes nothing.
        if (delayTable[column] > 0) {
            cellLocked[delayTable[column]] = true;
            ++tried;
        }
        // Scans from offset 330 toward 0 for the first empty cell (-1). row ends as cellOffset /
        // 66: if 330 and 264 are filled and 198 is empty, row is 3. The column must have an empty
        // cell.
        for (cellOffset = 330; cellOffset > -1; cellOffset -= 66) {
            cellIndex = cellOffset;
            if (cells[cellIndex + columnOffset + 1] == -1) break;
            --row;
        }
        // Each pass locks one more color, so while tried < colorCount2 an unlocked color remains
        // and the stepping loop at 288 ends.
        while (true) {
            // Draws of 6..9 out of 10 pick the least-used unlocked color. Ties are taken with
            // chance 1/loops, which spreads them about evenly.
            if (renderer.randomInt(10) > 5) {
                int loops = 2;
                for (int i = 0; i < colorCount2; ++i) {
                    if (cellLocked[i]) continue;
                    if (colorCounts2[color] > colorCounts2[i]) {
                        color = i;
                        continue;
                    }
                    if (colorCounts2[color] != colorCounts2[i]) continue;
                    if (renderer.randomInt(loops) == 0) {
                        color = i;
                    }
                    ++loops;
                }
            } else {
                color = randomColor();
                while (cellLocked[color]) {
                    color = (color + 1) % colorCount2;
                }
            }
            cellLocked[color] = true;
            int matched = 0;
            ++tried;
            cells[cellIndex + columnOffset + 1] = color;
            int rowMatch = 0;
            int verticalMatch = 0;
            int horizontalMatch = 0;
            if (bombEnabled) {
                rowMatch = swapCells(row, column, color, -1);
            }
            int allMatch = countAll(row, column, color, -1);
            if (cellCache[cacheRow + columnOffset + 2] == 1) {
                verticalMatch = countVertical(row, column, color, -1);
            } else if (cellCache[cacheRow + columnOffset + 2] == 2) {
                horizontalMatch = countHorizontal(row, column, color, -1);
            } else if (cellCache[cacheRow + columnOffset + 2] == 3) {
                verticalMatch = countVertical(row, column, color, -1);
                horizontalMatch = countHorizontal(row, column, color, -1);
            }
            if (rowMatch >= 3 || allMatch >= 3 || verticalMatch >= 3 || horizontalMatch >= 3) {
                matched = 1;
            }
            if (matched == 0) {
                cellCache[cacheRow + columnOffset] = color;
                cells[cellIndex + columnOffset + 1] = color;
                break;
            }
            if (tried != colorCount2) {
                color = (color + 1) % colorCount2;
                continue;
            }
            // Every color completed a match, so a random one is taken, stepping past this column's
            // previous color.
            if ((color = randomColor()) == delayTable[column]) {
                color = (color + 1) % colorCount2;
            }
            cellCache[cacheRow + columnOffset] = color;
            cells[cellIndex + columnOffset + 1] = color;
            break;
        }
        delayTable[column] = color;
        // cells fills from offset 330 downward while cellCache grows upward, so a partner at +66
        // in cellCache sits at -66 in cells.
        if (cellCache[cacheRow + columnOffset + 2] == 1) {
            cellCache[cacheRow + columnOffset + 66] = cellCache[cacheRow + columnOffset];
            cells[(cellIndex - 66) + columnOffset + 1] = color;
        } else if (cellCache[cacheRow + columnOffset + 2] == 2) {
            cellCache[cacheRow + columnOffset + 11] = cellCache[cacheRow + columnOffset];
            cells[cellIndex + (columnOffset + 11) + 1] = color;
        } else if (cellCache[cacheRow + columnOffset + 2] == 3) {
            cellCache[cacheRow + columnOffset + 11] = cellCache[cacheRow + columnOffset];
            cellCache[cacheRow + columnOffset + 66] = cellCache[cacheRow + columnOffset];
            cellCache[cacheRow + columnOffset + 66 + 11] = cellCache[cacheRow + columnOffset];
            cells[(cellIndex - 66) + columnOffset + 1] = color;
            cells[cellIndex + (columnOffset + 11) + 1] = color;
            cells[(cellIndex - 66) + (columnOffset + 11) + 1] = color;
        }
        if (cellCache[cacheRow + columnOffset] == 0) {
            cacheRow = cacheRow + 1 - 1;
        }
        ++colorCounts2[cellCache[cacheRow + columnOffset]];
        ++colorCounts2[0];
        ++columnCounts[column];
    }

    /**
     * Resets one cellCache entry: placeholder color 8, type 0, x = column * cellSize, y one cell
     * above the top.
     */
    private void initCell(int i, int column) {
        cellCache[i + 9] = 0;
        cellCache[i] = 8;
        cellCache[i + 2] = 0;
        cellCache[i + 6] = 13;
        cellCache[i + 3] = 0;
        cellCache[i + 4] = 0;
        cellCache[i + 7] = column * cellSize;
        cellCache[i + 8] = -cellSize;
        // If the slot 66 below is still off screen (y < 0), the new entry stacks above it. With
        // cellSize 20 and y -20 below, y becomes -40.
        if (i - column * 11 - 66 > -1 && cellCache[(i - 66) + 8] < 0) {
            cellCache[i + 8] = cellCache[(i - 66) + 8] - cellSize;
        }
    }

    private int randomColor() {
        return renderer.randomInt(colorCount2);
    }

    // 16.16 fixed-point helpers
    private static int fixedDivide(int x, int y) {
        long z = (long)x << 32;
        z /= (long)y;
        return (int)(z >> 16);
    }

    /**
     * fixedMultiply(98304, 131072) = 196608, that is 1.5 * 2 = 3.0. The long product avoids
     * overflow before the shift.
     */
    private static int fixedMultiply(int x, int y) {
        long z = (long)x * (long)y;
        return (int)(z >> 16);
    }

    private static int toFixed(int x) {
        return x << 16;
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so -32768 (-0.5) gives -1.
     */
    private static int toInt(int x) {
        return x >> 16;
    }

    // angle in degrees, result in 16.16 fixed point
    private static int fixedCos(int x) {
        // The degrees are themselves 16.16. Multiplying by 205887 (π) and dividing by 180 gives
        // radians, so 90 << 16 becomes 102943 (π/2). 308830 is 3π/2 and 411774 is 2π. Only 0..2π
        // is folded.
        long z = (x * 205887L >> 16) << 32;
        z /= 11796480L;
        int y = (int)(z >> 16);
        int a = 1;
        // Folds into [0, π/2] using cos y = -cos(π - y) = -cos(y - π) = cos(2π - y).
        if (y > 102943 && y <= 205887) {
            y = 205887 - y;
            a = -1;
        } else if (y > 102943 && y <= 308830) {
            y -= 205887;
            a = -1;
        } else if(y > 308830) y = 411774 - y;
        // Computes 1 - 0.4967 y² + 0.0355 y⁴ by Horner's rule on y². At 90° this yields -608
        // (about -0.009).
        int ySquared = (int)((long)y * (long)y >> 16);
        int poly4 = 2328;
        int poly3 = -32551;
        int poly1 = 65536;
        int eval = poly4;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += poly3;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += poly1;
        eval *= a;
        return eval;
    }

    // angle in degrees, result in 16.16 fixed point
    private static int fixedSin(int x) {
        long z = (x * 205887L >> 16) << 32;
        z /= 11796480L;
        int y = (int)(z >> 16);
        int a = 1;
        // sin(π - y) = sin y. Past π the sign flips.
        if (y > 102943 && y <= 205887) y = 205887 - y;
        else if (y > 205887 && y <= 308830) {
            y -= 205887;
            a = -1;
        } else if (y > 308830) {
            y = 411774 - y;
            a = -1;
        }
        // Computes y (1 - 0.1660 y² + 0.0076 y⁴). At 90° this yields 65525, just under 65536.
        int ySquared = (int)((long)y * (long)y >> 16);
        int poly4 = 498;
        int poly3 = -10882;
        int poly1 = 65536;
        int eval = poly4;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += poly3;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += poly1;
        eval = (int)((long)eval * (long)y >> 16);
        eval *= a;
        return eval;
    }
}
