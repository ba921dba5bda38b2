import javax.microedition.media.PlayerListener;

public final class GameScreen implements PlayerListener {
    // 6x6 board, 11 ints per cell, 66 ints per row
    private int[] cells;
    /**
     * Same 11-int records as cells: field 0 color (-1 empty), 1 marker, 2 shape, 6 state, 7 pixel
     * x, 8 pixel y, 9 part of a multi-cell piece (0 for its main cell). Here the six rows of a
     * column act as its queue, and the first non-empty slot is popped first.
     */
    private int[] cellCache;
    private int dropTimer;
    private int dropDelay;
    private boolean bonusAwarded;
    private int bonusScore;
    private int baseHeight;
    /**
     * False only between startTimer and stopTimer.
     */
    private boolean hasFocus;
    private int difficulty;
    private int altStartRow;
    private int altStartCol;
    private int endRow;
    private int endCol;
    private boolean boardEmpty;
    private int[] colorCounts;
    private int fadeCount;
    private int blockType;
    private int colorCount;
    private int colorCount2;
    private int bossPhase;
    private int crossCount;
    private boolean blocked;
    private int clickCount;
    private int colorsA;
    private int cursorRow;
    private int dropTimer2;
    private int charWidth;
    private int lockTarget;
    private int fireRate;
    private int ammoBonus;
    private int jumpHeight;
    private int jumpCount;
    private int[] columnCounts;
    private int lastBlockId;
    private long startTime;
    private long elapsedTime;
    private long elapsedMs2;
    private long pauseStartMs;
    private long endTime;
    public int level;
    public int lives2;
    public int cols2;
    public int speed;
    public boolean mirrored;
    public int boxLeft;
    public int boxHeight;
    public int cellSize;
    public int bonus;
    public int cursorY;
    public int bufferOffset;
    public int frame;
    public GameCanvas2 renderer;
    public boolean fastMode;
    public int variant = 0;
    private int[] workBuffer;

    /**
     * fadeCount is shown under text id 86, 87, or 88/89 (chosen by bonusAwarded) according to
     * blockType, with a second argument that depends on variant. For a variant outside 0 to 4, no
     * text is set but lastBlockId still changes. openMessage runs even when no blockType matches.
     */
    private void drawBlock() {
        setLanguage(this.variant);
        if (this.blockType == 536870912) {
            byte[] digits = null;
            digits = GameCanvas2.intToBytes(this.fadeCount);
            if (this.variant == 0) {
                this.renderer.setText(86, 46, 2, digits);
            }
            else if (this.variant == 1) {
                this.renderer.setText(86, 45, 2, digits);
            }
            else if (this.variant == 2) {
                this.renderer.setText(86, 25, 2, digits);
            }
            else if (this.variant == 3) {
                this.renderer.setText(86, 34, 2, digits);
            }
            else if (this.variant == 4) {
                this.renderer.setText(86, 56, 2, digits);
            }
            this.lastBlockId = 86;
        }
        else if (this.blockType == 1073741824) {
            byte[] digits = null;
            digits = GameCanvas2.intToBytes(this.fadeCount);
            if (this.variant == 0) {
                this.renderer.setText(87, 47, 2, digits);
            }
            else if (this.variant == 1) {
                this.renderer.setText(87, 37, 2, digits);
            }
            else if (this.variant == 2) {
                this.renderer.setText(87, 40, 2, digits);
            }
            else if (this.variant == 3) {
                this.renderer.setText(87, 41, 2, digits);
            }
            else if (this.variant == 4) {
                this.renderer.setText(87, 38, 2, digits);
            }
            this.lastBlockId = 87;
        }
        else if (this.blockType == 1610612736) {
            byte[] digits = null;
            digits = GameCanvas2.intToBytes(this.fadeCount);
            if (!this.bonusAwarded) {
                if (this.variant == 0) {
                    this.renderer.setText(88, 57, 2, digits);
                }
                else if (this.variant == 1) {
                    this.renderer.setText(88, 46, 2, digits);
                }
                else if (this.variant == 2) {
                    this.renderer.setText(88, 43, 2, digits);
                }
                else if (this.variant == 3) {
                    this.renderer.setText(88, 42, 2, digits);
                }
                else if (this.variant == 4) {
                    this.renderer.setText(88, 46, 2, digits);
                }
                this.lastBlockId = 88;
            }
            else {
                if (this.variant == 0) {
                    this.renderer.setText(89, 57, 2, digits);
                }
                else if (this.variant == 1) {
                    this.renderer.setText(89, 45, 2, digits);
                }
                else if (this.variant == 2) {
                    this.renderer.setText(89, 43, 2, digits);
                }
                else if (this.variant == 3) {
                    this.renderer.setText(89, 36, 2, digits);
                }
                else if (this.variant == 4) {
                    this.renderer.setText(89, 46, 2, digits);
                }
                this.lastBlockId = 89;
            }
        }
        this.openMessage();
    }

    private void resetBoard() {
        // Empties every queue slot; the per-column counts are zeroed to match.
        for (int i = 0; i < 396; ++i) {
            this.cellCache[i] = -1;
        }
        for (int i = 0; i < 6; ++i) {
            this.columnCounts[i] = 0;
        }
        this.updateColumns();
        // let the column markers drop into the empty slots below them
        for (int x = 0; x < 66; x += 11) {
            int prevY = 0;
            for (int y = 330; y > -1; y -= 66) {
                if (this.cells[y + x + 1] == -1) {
                    if (prevY < y) {
                        prevY = ((y > 0) ? (y - 66) : 0);
                    }
                    else {
                        prevY = ((prevY > 0) ? (prevY - 66) : 0);
                    }
                    if (prevY != y) {
                        for (int i = prevY; i > -1; i -= 66) {
                            prevY = i;
                            if (this.cells[prevY + x + 1] != -1) {
                                this.cells[y + x + 1] = this.cells[prevY + x + 1];
                                this.cells[prevY + x + 1] = -1;
                                break;
                            }
                        }
                        continue;
                    }
                    break;
                }
            }
        }
        // For each empty-marker cell, bottom row up. left holds when the next column's cell on
        // this row is free and nothing above it is occupied without being cleared. mid holds when
        // the cell above is free. right needs left and mid, plus a free cell above-right. Row 0
        // and the last column give false.
        for (int j = 330; j > -1; j -= 66) {
            for (int i = 0; i < 66; i += 11) {
                if (this.cells[j + i + 1] == -1) {
                    boolean left = false;
                    boolean mid = false;
                    boolean right = false;
                    if (i + 11 < 66 && this.cells[j + i + 11 + 1] == -1 && (this.cells[j + i + 11 + 6] == 12 || this.cells[j + i + 11] == -1)) {
                        left = true;
                        for (int k = j - 66; k > -1; k -= 66) {
                            if (this.cells[k + i + 11 + 6] != 12 && this.cells[k + i + 11] != -1) {
                                left = false;
                                break;
                            }
                        }
                    }
                    if (j > 0) {
                        if (this.cells[j - 66 + i + 1] == -1 && (this.cells[j - 66 + i + 6] == 12 || this.cells[j - 66 + i] == -1)) {
                            mid = true;
                        }
                        if (left && mid && this.cells[j - 66 + i + 11 + 1] == -1 && (this.cells[j - 66 + i + 11 + 6] == 12 || this.cells[j - 66 + i + 11] == -1)) {
                            right = true;
                        }
                    }
                    this.placeCell(i / 11, j + i, left, mid, right);
                }
            }
        }
    }

    /**
     * Moves every queued part-0 entry down 24 pixels and lands the ones that reach the stack.
     * Returns true if any landed.
     */
    private boolean advanceCells() {
        boolean landed = false;
        this.blocked = false;
        for (int y = 0; y < 396; y += 66) {
            for (int x = 0; x < 66; x += 11) {
                if (this.cellCache[y + x] != -1) {
                    if (this.cellCache[y + x + 9] == 0) {
                        this.cellCache[y + x + 8] += 24;
                        // For an empty column topRow stays 6, so the landing row topRow - 1 is row
                        // 5.
                        int stackTop = this.boxHeight;
                        int topRow = 6;
                        boolean land = false;
                        int rowOffset = 0;
                        for (int j = 0; j < 6; ++j) {
                            if (this.cells[rowOffset + x] != -1) {
                                stackTop = j * this.cellSize;
                                topRow = j;
                                break;
                            }
                            rowOffset += 66;
                        }
                        // stackTop is 0 only when row 0 of this column is occupied.
                        if (stackTop != 0) {
                            // In an empty column (stackTop of 6 * cellSize) the cell lands once y
                            // reaches the bottom row, 5 * cellSize. Over a stack it falls until it
                            // is within one row of the top cell, then snaps to stackTop -
                            // cellSize. With cellSize 40 and the top cell in row 3, it lands at y
                            // 80, in row 2.
                            if (stackTop == 6 * this.cellSize || this.cellCache[y + x + 8] < stackTop - this.cellSize) {
                                if (this.cellCache[y + x + 8] >= 5 * this.cellSize) {
                                    land = true;
                                }
                            }
                            else {
                                this.cellCache[y + x + 8] = stackTop - this.cellSize;
                                if (stackTop > 0) {
                                    land = true;
                                }
                            }
                        }
                        else {
                            // the column is full: drop every queued cell of it
                            for (int k = 0; k < 396; k += 66) {
                                if (this.cellCache[k + x] != -1) {
                                    for (int l = 0; l < 11; ++l) {
                                        this.cellCache[k + x + l] = -1;
                                    }
                                }
                            }
                        }
                        if (land) {
                            if (this.cellCache[y + x + 9] == 0) {
                                // landPiece pops queue entries while this scan continues, so slots
                                // checked later may already be cleared.
                                this.landPiece(topRow - 1, y, x);
                                landed = true;
                            }
                        }
                        else if (this.cellCache[y + x + 8] >= -this.cellSize) {
                            this.blocked = true;
                        }
                    }
                }
            }
        }
        return landed;
    }

    private void landPiece(final int row, final int cacheRow, final int colOffset) {
        boolean reachedTop = false;
        for (int i = 0; i < 11; ++i) {
            // All 11 ints of the queue entry are copied, then state and pixel position are
            // overwritten with the landing cell's exact spot.
            this.cells[row * 66 + colOffset + i] = this.cellCache[cacheRow + colOffset + i];
        }
        this.cells[row * 66 + colOffset + 6] = 15;
        this.cells[row * 66 + colOffset + 7] = colOffset / 11 * this.cellSize;
        this.cells[row * 66 + colOffset + 8] = row * this.cellSize;
        // Shape 1 adds a part 2 cell in the row above. Shape 2 adds a part 1 cell in the next
        // column. Shape 3 adds both, plus a part 3 cell above-right. With no row above (row 0),
        // shape 1 lands as a single shape 0 cell and shape 3 lands as shape 2.
        if (this.cellCache[cacheRow + colOffset + 2] != 0) {
            if (this.cellCache[cacheRow + colOffset + 2] == 1) {
                if (row < 1) {
                    this.cells[row * 66 + colOffset + 2] = 0;
                }
                else {
                    for (int j = 0; j < 11; ++j) {
                        this.cells[(row - 1) * 66 + colOffset + j] = this.cells[row * 66 + colOffset + j];
                    }
                    this.cells[(row - 1) * 66 + colOffset + 9] = 2;
                    this.cells[(row - 1) * 66 + colOffset + 8] = (row - 1) * this.cellSize;
                    // reachedTop means the piece now occupies row 0, so its columns are full and
                    // their whole queues are drained below.
                    if (row - 1 <= 0) {
                        reachedTop = true;
                    }
                }
            }
            else if (this.cellCache[cacheRow + colOffset + 2] == 2) {
                for (int k = 0; k < 11; ++k) {
                    this.cells[row * 66 + colOffset + 11 + k] = this.cells[row * 66 + colOffset + k];
                }
                this.cells[row * 66 + colOffset + 11 + 9] = 1;
                if (row <= 0) {
                    reachedTop = true;
                }
            }
            else if (this.cellCache[cacheRow + colOffset + 2] == 3) {
                if (row < 1) {
                    this.cells[row * 66 + colOffset + 2] = 2;
                    for (int l = 0; l < 11; ++l) {
                        this.cells[row * 66 + colOffset + 11 + l] = this.cells[row * 66 + colOffset + l];
                    }
                    this.cells[row * 66 + colOffset + 11 + 9] = 1;
                    this.cells[row * 66 + colOffset + 11 + 2] = 2;
                }
                else {
                    for (int m = 0; m < 11; ++m) {
                        this.cells[row * 66 + colOffset + 11 + m] = this.cells[row * 66 + colOffset + m];
                        this.cells[(row - 1) * 66 + colOffset + m] = this.cells[row * 66 + colOffset + m];
                        this.cells[(row - 1) * 66 + colOffset + 11 + m] = this.cells[row * 66 + colOffset + m];
                    }
                    this.cells[row * 66 + colOffset + 11 + 9] = 1;
                    this.cells[(row - 1) * 66 + colOffset + 9] = 2;
                    this.cells[(row - 1) * 66 + colOffset + 11 + 9] = 3;
                    if (row - 1 <= 0) {
                        reachedTop = true;
                    }
                }
            }
        }
        // How many queue entries are popped comes from the queued shape, not the board's, so a
        // piece shrunk at row 0 still removes every entry it was queued as.
        if (this.cellCache[cacheRow + colOffset + 2] != 0) {
            if (this.cellCache[cacheRow + colOffset + 2] == 1) {
                this.removeCell(colOffset);
                this.removeCell(colOffset);
                if (reachedTop) {
                    // Pops this column until the slot the piece came from is empty.
                    while (this.cellCache[cacheRow + colOffset] != -1) {
                        this.removeCell(colOffset);
                    }
                }
            }
            else if (this.cellCache[cacheRow + colOffset + 2] == 2) {
                this.removeCell(colOffset);
                this.removeCell(colOffset + 11);
                if (reachedTop) {
                    while (this.cellCache[cacheRow + colOffset] != -1) {
                        this.removeCell(colOffset);
                    }
                    while (this.cellCache[cacheRow + colOffset + 11] != -1) {
                        this.removeCell(colOffset + 11);
                    }
                }
            }
            else if (this.cellCache[cacheRow + colOffset + 2] == 3) {
                this.removeCell(colOffset);
                this.removeCell(colOffset);
                this.removeCell(colOffset + 11);
                this.removeCell(colOffset + 11);
                if (reachedTop) {
                    while (this.cellCache[cacheRow + colOffset] != -1) {
                        this.removeCell(colOffset);
                    }
                    while (this.cellCache[cacheRow + colOffset + 11] != -1) {
                        this.removeCell(colOffset + 11);
                    }
                }
            }
        }
        else {
            this.removeCell(colOffset);
        }
    }

    private void removeCell(final int colOffset) {
        // The count never goes below 0. Only the first non-empty slot of the column is cleared;
        // with nothing queued, only the count changes.
        if (this.columnCounts[colOffset / 11] > 0) {
            --this.columnCounts[colOffset / 11];
        }
        for (int i = 0; i < 396; i += 66) {
            if (this.cellCache[i + colOffset] != -1) {
                for (int j = 0; j < 11; ++j) {
                    this.cellCache[i + colOffset + j] = -1;
                }
                break;
            }
        }
    }

    private boolean checkWin() {
        // Only the first colorCount2 counters are reset, so every color in field 0 must be below
        // colorCount2.
        for (int i = 0; i < this.colorCount2; ++i) {
            this.colorCounts[i] = 0;
        }
        this.boardEmpty = true;
        for (int j = 0; j < 396; j += 11) {
            int color;
            // Only part 0 is counted, so a multi-cell piece counts once. Three pieces of one color
            // return true at once, leaving boardEmpty false; otherwise the result is true only
            // when no piece remains.
            if ((color = this.cells[j]) != -1 && this.cells[j + 9] == 0) {
                this.boardEmpty = false;
                ++this.colorCounts[color];
                if (this.colorCounts[color] == 3) {
                    return true;
                }
            }
        }
        return this.boardEmpty;
    }

    private void clearLines() {
        boolean first = true;
        for (int y = 330; y > -1; y -= 66) {
            for (int x = 0; x < 66; x += 11) {
                if (this.cells[y + x + 6] == 12) {
                    final int part = this.cells[y + x + 9];
                    final int shape = this.cells[y + x + 2];
                    if (shape == 2 || shape == 1) {
                        // bossPhase and crossCount drop once per piece of shape 1/2 and shape 3
                        // respectively, and never go below zero.
                        if (this.bossPhase > 0 && part == 0) {
                            --this.bossPhase;
                        }
                    }
                    else if (shape == 3 && this.crossCount > 0 && part == 0) {
                        --this.crossCount;
                    }
                    if (first) {
                        first = false;
                        // This runs once, before any cleared cell is reset. Every cell being
                        // cleared still has state 12 here, so one pass drops all their markers and
                        // lets the rest fall.
                        this.updateColumns();
                        for (int i = 0; i < 66; i += 11) {
                            int prevY = 0;
                            for (int j = 330; j > -1; j -= 66) {
                                if (this.cells[j + i + 1] == -1) {
                                    if (prevY < j) {
                                        prevY = ((j > 0) ? (j - 66) : 0);
                                    }
                                    else {
                                        prevY = ((prevY > 0) ? (prevY - 66) : 0);
                                    }
                                    if (prevY != j) {
                                        for (int k = prevY; k > -1; k -= 66) {
                                            prevY = k;
                                            if (this.cells[prevY + i + 1] != -1) {
                                                this.cells[j + i + 1] = this.cells[prevY + i + 1];
                                                this.cells[prevY + i + 1] = -1;
                                                break;
                                            }
                                        }
                                        continue;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    this.resetCell(y + x);
                    this.cells[y + x + 6] = -1;
                    // jumpHeight counts cleared cells, so a 2x2 piece adds 4.
                    ++this.jumpHeight;
                }
            }
        }
    }

    /**
     * Marker: -1 for an empty or cleared (state 12) cell. A resting (state -1 or 15) cell of shape
     * 0, 5, 6, 7 or 8 gets its own color. Any other occupied cell gets 8.
     */
    private void updateColumns() {
        for (int i = 0; i < 66; i += 11) {
            for (int j = 0; j < 396; j += 66) {
                final int shape = this.cells[j + i + 2];
                if (this.cells[j + i + 6] == 12 || this.cells[j + i] == -1) {
                    this.cells[j + i + 1] = -1;
                }
                else if ((shape == 0 || shape == 5 || shape == 6 || shape == 7 || shape == 8) && (this.cells[j + i + 6] == -1 || this.cells[j + i + 6] == 15)) {
                    this.cells[j + i + 1] = this.cells[j + i];
                }
                else {
                    this.cells[j + i + 1] = 8;
                }
            }
        }
    }

    private void startTimer() {
        // hasFocus doubles as a running flag, so repeated calls before stopTimer keep the first
        // pause start.
        if (this.hasFocus) {
            this.elapsedMs2 = System.currentTimeMillis();
            this.hasFocus = false;
        }
    }

    private void stopTimer() {
        if (!this.hasFocus) {
            this.endTime = System.currentTimeMillis();
            // Each stored time moves forward by the pause length, so differences taken against
            // them skip the pause. Pausing at 10,000 ms and resuming at 12,500 ms shifts each by
            // 2,500.
            final long elapsed = this.endTime - this.elapsedMs2;
            this.startTime += elapsed;
            this.elapsedTime += elapsed;
            this.pauseStartMs += elapsed;
            this.hasFocus = true;
        }
    }

    private void spawnPieces2() {
        // x is the pixel y of the scanned row and j the pixel x of the column. The scan starts at
        // row 4, since row 5 cannot fall, and goes upward, so cells already moved below are seen
        // when the ones above pick a target.
        int x = 4 * this.cellSize;
        for (int i = 264; i > -1; i -= 66) {
            int j = 0;
            for (int k = 0; k < 66; k += 11) {
                final int value = this.cells[i + k];
                final int shape = this.cells[i + k + 2];
                final int part = this.cells[i + k + 9];
                final int state = this.cells[i + k + 6];
                final int below = this.cells[i + 66 + k];
                final int belowState = this.cells[i + 66 + k + 6];
                // Only a resting part-0 cell with an empty or cleared cell below starts a fall;
                // its other parts move with it.
                if (value != -1 && part == 0 && (state == -1 || state == 11 || state == 10 || state == 7 || state == 15) && (below == -1 || belowState == 12)) {
                    int target = i + 66;
                    while (target < 330 && this.cells[target + 66 + k] == -1) {
                        target += 66;
                    }
                    if (shape == 2 || shape == 3) {
                        // a two-wide piece falls only as far as its right half can
                        int rightTarget = i;
                        if (this.cells[rightTarget + k + 11] != -1) {
                            while (rightTarget < 330 && this.cells[rightTarget + 66 + k + 11] == -1) {
                                rightTarget += 66;
                            }
                        }
                        else {
                            rightTarget -= 66;
                        }
                        if (target > rightTarget) {
                            target = rightTarget;
                        }
                    }
                    if (target != i) {
                        // State 13 and the current pixel position are set before moveCell.
                        // updateFlash then moves state-13 cells down 24 pixels per call until they
                        // reach their row's y.
                        this.cells[i + k + 6] = 13;
                        this.cells[i + k + 7] = j;
                        this.cells[i + k + 8] = x;
                        this.moveCell(i + k, target + k);
                        if (shape == 2) {
                            this.cells[i + k + 11 + 6] = 13;
                            this.cells[i + k + 11 + 7] = j + this.cellSize;
                            this.cells[i + k + 11 + 8] = x;
                            this.moveCell(i + k + 11, target + k + 11);
                        }
                        else if (shape == 1) {
                            this.cells[i - 66 + k + 6] = 13;
                            this.cells[i - 66 + k + 7] = j;
                            this.cells[i - 66 + k + 8] = x - this.cellSize;
                            this.moveCell(i - 66 + k, target - 66 + k);
                        }
                        else if (shape == 3) {
                            this.cells[i - 66 + k + 6] = 13;
                            this.cells[i - 66 + k + 7] = j;
                            this.cells[i - 66 + k + 8] = x - this.cellSize;
                            this.moveCell(i - 66 + k, target - 66 + k);
                            this.cells[i + k + 11 + 6] = 13;
                            this.cells[i + k + 11 + 7] = j + this.cellSize;
                            this.cells[i + k + 11 + 8] = x;
                            this.moveCell(i + k + 11, target + k + 11);
                            this.cells[i - 66 + k + 11 + 6] = 13;
                            this.cells[i - 66 + k + 11 + 7] = j + this.cellSize;
                            this.cells[i - 66 + k + 11 + 8] = x - this.cellSize;
                            this.moveCell(i - 66 + k + 11, target - 66 + k + 11);
                        }
                    }
                }
                j += this.cellSize;
            }
            x -= this.cellSize;
        }
    }

    private boolean slideCells() {
        boolean moving = false;
        int n = 0;
        int i = 0;
        int j = 0;
        // States 1 to 4 slide a cell 24 pixels per call toward its own grid spot (2 left, 3 right,
        // 1 down, 4 up), clamp there and switch to state 10. With cellSize 40, a cell at x 100
        // sliding into column 1 goes to 76, then 52, then clamps to 40.
        for (int k = 0; k < 36; ++k) {
            if (this.cells[n] != -1) {
                final int direction = this.cells[n + 6];
                if (direction == 2) {
                    this.cells[n + 7] -= 24;
                    if (this.cells[n + 7] <= j * this.cellSize) {
                        this.cells[n + 7] = j * this.cellSize;
                        this.cells[n + 6] = 10;
                    }
                    else {
                        moving = true;
                    }
                }
                else if (direction == 1) {
                    this.cells[n + 8] += 24;
                    if (this.cells[n + 8] >= i * this.cellSize) {
                        this.cells[n + 8] = i * this.cellSize;
                        this.cells[n + 6] = 10;
                    }
                    else {
                        moving = true;
                    }
                }
                else if (direction == 3) {
                    this.cells[n + 7] += 24;
                    if (this.cells[n + 7] >= j * this.cellSize) {
                        this.cells[n + 7] = j * this.cellSize;
                        this.cells[n + 6] = 10;
                    }
                    else {
                        moving = true;
                    }
                }
                else if (direction == 4) {
                    this.cells[n + 8] -= 24;
                    if (this.cells[n + 8] <= i * this.cellSize) {
                        this.cells[n + 8] = i * this.cellSize;
                        this.cells[n + 6] = 10;
                    }
                    else {
                        moving = true;
                    }
                }
            }
            n += 11;
            // j is the column and i the row of index n, because cells are stored row by row.
            j = (j + 1) % 6;
            if (j == 0) {
                i = (i + 1) % 6;
            }
        }
        return moving;
    }

    private boolean rotateBoard() {
        // difficulty is the current angle in degrees, 30 more per call. The turn ends when it
        // reaches clickCount.
        this.difficulty += 30;
        int rowStart = this.altStartRow * 66;
        int rowEnd = this.endRow * 66;
        int colStart = this.altStartCol * 11;
        int colEnd = this.endCol * 11;
        // An empty region falls back to the other bounds for the final shape turn only. The
        // animation loop below uses the region bounds, so it does nothing for an empty region.
        if (rowStart == rowEnd && colStart == colEnd) {
            rowStart = this.lockTarget * 66;
            rowEnd = this.jumpCount * 66;
            colStart = this.fireRate * 11;
            colEnd = this.ammoBonus * 11;
        }
        if (this.difficulty >= this.clickCount) {
            this.difficulty = this.clickCount;
            // rotation finished: turn each cell's shape a quarter and stop its animation
            for (int j = rowStart; j < rowEnd; j += 66) {
                for (int k = colStart; k < colEnd; k += 11) {
                    final int shape = this.cells[j + k + 2];
                    // Shapes 5, 6, 8, 7 form a four-step cycle. Other shapes keep their code but
                    // still get state -1.
                    if (shape == 5) {
                        this.cells[j + k + 2] = 6;
                    }
                    else if (shape == 6) {
                        this.cells[j + k + 2] = 8;
                    }
                    else if (shape == 7) {
                        this.cells[j + k + 2] = 5;
                    }
                    else if (shape == 8) {
                        this.cells[j + k + 2] = 7;
                    }
                    this.cells[j + k + 6] = -1;
                }
            }
            return false;
        }
        final int size = this.endCol - this.altStartCol;
        int angle = this.difficulty;
        // Only the angle within the current quarter turn is used: 210 gives 30. This holds below
        // 360.
        if (this.difficulty >= 270) {
            angle -= 270;
        }
        else if (this.difficulty >= 180) {
            angle -= 180;
        }
        else if (this.difficulty >= 90) {
            angle -= 90;
        }
        final int fixedAngle = angle << 16;
        final int centerCol = this.altStartCol + size / 2;
        final int centerRow = this.altStartRow + size / 2;
        for (int row = this.altStartRow; row < this.endRow; ++row) {
            for (int col = this.altStartCol; col < this.endCol; ++col) {
                final int index = row * 66 + col * 11;
                int offset = 0;
                // With an even size the centre falls between cells, so offsets shift half a cell.
                // Size 2 gives dx of cellSize / 2 and -cellSize / 2.
                if (size % 2 == 0) {
                    offset = -this.cellSize / 2;
                }
                final int dx = (centerCol - col) * this.cellSize + offset;
                final int dy = (centerRow - row) * this.cellSize + offset;
                // rotate the offset from the centre in 16.16 fixed point
                final int rotatedX = fixedMul(dx << 16, cosFixed(fixedAngle)) + fixedMul(dy << 16, -sinFixed(fixedAngle)) >> 16;
                final int rotatedY = fixedMul(dx << 16, sinFixed(fixedAngle)) + fixedMul(dy << 16, cosFixed(fixedAngle)) >> 16;
                this.cells[index + 6] = 5;
                // col * cellSize + dx is the centre's pixel x, so each cell is placed at the
                // centre minus its rotated offset. State 5 marks it as rotating.
                this.cells[index + 7] = -rotatedX + dx + col * this.cellSize;
                this.cells[index + 8] = -rotatedY + dy + row * this.cellSize;
            }
        }
        return true;
    }

    private boolean updateFlash() {
        boolean moving = false;
        int n = 0;
        int i = 0;
        int j = 0;
        for (int k = 0; k < 36; ++k) {
            // Cells in state 13 or 14 move down 24 pixels per call until y reaches their row, then
            // become state 15. Returns true while any still moves.
            if (this.cells[n + 6] == 13 || this.cells[n + 6] == 14) {
                this.cells[n + 8] += 24;
                if (this.cells[n + 8] >= i * this.cellSize) {
                    this.cells[n + 8] = i * this.cellSize;
                    this.cells[n + 6] = 15;
                }
                else {
                    moving = true;
                }
            }
            n += 11;
            j = (j + 1) % 6;
            if (j == 0) {
                i = (i + 1) % 6;
            }
        }
        return moving;
    }

}
