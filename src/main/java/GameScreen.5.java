import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen implements PlayerListener {

    public int mode;
    public int cursorY;
    public int changed;
    public int fuel;
    private int bonusBase;
    public int bonusTotal;
    private int bonusScore;
    private int animStep;
    private int menuLeft;
    private int menuRight;
    private long startTime;
    public int level;
    private int animationTimer;
    private int fadeTimer;
    private int altStartCol;
    private int altStartRow;
    private int endCol;
    private int endRow;
    private int levelTime;
    private int lives;
    private int endCol2;
    private int endRow2;
    private int limitX;
    private int limitY;
    private int cursorOffset;
    private boolean dirty;
    /** Grid cells, 11 ints per cell and 6 cells (66 ints) per row. */
    private int[] cells;
    public int backMenuId;
    private boolean blocked;
    private boolean animating2;
    private int moveMode;
    private int gridCols;
    private int gridRows;
    private int cellX;
    private long animStartTime;
    public int[] itemTable;
    public int[] itemIds;
    public int[] itemCounts;
    private int[] labelTable;
    public GameCanvas2 renderer;
    private Cursor extraMenu;
    private Cursor specialMenu;
    private Cursor pauseMenu;
    private Image fontImage;
    private Image iconImage;
    private Cursor cursorMenu;
    private int[] buffer2;
    private int bufferIndex;
    public byte[] nameBuffer;
    public int exitMenuId;
    private int[] bestTimes;
    private int menuSelection;
    private int selectedItem;
    public int frame;
    public int variant = 0;
    private int[] offsetX;
    private int[] offsetY;
    public Image[] frameImages;
    public Image arrowImage;
    private int[] colorsA;
    private int[] colorsC;
    private int[] colorsB;
    private int[] menuPositions;

    private void handleKey(final int keys) {
        if (cursorY == 4) {
            return;
        }

        if (cursorY == 5) {
            if ((keys & renderer.fireKey) > 0) {
                if (changed == 11) {
                    resetRound();

                    return;
                }

                animating2 = false;
            }

            return;
        }

        // While dirty is false, direction keys move the span with advance(); while it is true they
        // go to moveSelection(). Fire toggles between the two, and the move is committed only on
        // the press that clears dirty.
        if (cursorY != 11 && changed != 5) {
            if (!dirty) {
                advance();
            } else {
                moveSelection();
            }

            if ((keys & renderer.fireKey) > 0) {
                dirty = !dirty;

                if (!dirty) {
                    if (cursorY == 1) {
                        if (blocked) {
                            resetCursor();
                        } else {
                            resetCounters();

                            // Modes 0 to 3 always switch to state 4. Mode 10 starts timing and
                            // switches to state 5 only when gridCols is not -1.
                            switch (moveMode) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    changed = 4;

                                    break;

                                case 10:
                                    if (gridCols != -1) {
                                        animStartTime = System.currentTimeMillis();

                                        changed = 5;
                                    }

                                    break;

                                default:
                                    break;
                            }
                        }
                    } else {
                        resetCursor();
                    }
                }
            }

            // Clearing the keys here means the next call does not act on this same press again.
            renderer.pressedKeys = 0;

            return;
        }

        if ((keys & renderer.fireKey) > 0) {
            resetRound();
        }
    }

    private int advance() {
        // Each cell takes 11 ints and each row 66, so the cell at row r, column c starts at r * 66
        // + c * 11; offset 2 holds its category and offset 9 its type. For row 2, column 3 that is
        // 132 + 33 = 165, with the category at 167.
        int category = cells[(endRow - 1) * 66 + altStartCol * 11 + 2];
        boolean moveCell = false;

        // Each direction first adjusts the span for the current category, then shifts the whole
        // span by one cell. The shift is bounded by endRow < 6, altStartCol > 0, altStartRow > 0
        // and endCol < 6.
        if ((renderer.pressedKeys & renderer.downKey) > 0) {
            if (category == 1) {
                altStartRow++;
            } else if (category == 2) {
                if (limitX == altStartCol) {
                    endCol--;
                } else {
                    altStartCol++;
                }
            } else if (category == 3) {
                if (limitX == altStartCol) {
                    endCol--;
                } else {
                    altStartCol++;
                }
                altStartRow++;
            }
            if (endRow < 6) {
                altStartRow++;
                endRow++;
            }
            moveCell = true;
        } else if ((renderer.pressedKeys & renderer.leftKey) > 0) {
            if (category == 1) {
                if (limitY == altStartRow) {
                    endRow--;
                } else {
                    altStartRow++;
                }
            } else if (category == 2) {
                endCol--;
            } else if (category == 3) {
                endCol--;
                if (limitY == altStartRow) {
                    endRow--;
                } else {
                    altStartRow++;
                }
            }
            if (altStartCol > 0) {
                altStartCol--;
                endCol--;
            }
            moveCell = true;
        } else if ((renderer.pressedKeys & renderer.upKey) > 0) {
            if (category == 1) {
                endRow--;
            } else if (category == 2) {
                if (limitX == altStartCol) {
                    endCol--;
                } else {
                    altStartCol++;
                }
            } else if (category == 3) {
                if (limitX == altStartCol) {
                    endCol--;
                } else {
                    altStartCol++;
                }
                endRow--;
            }
            if (altStartRow > 0) {
                altStartRow--;
                endRow--;
            }
            moveCell = true;
        } else if ((renderer.pressedKeys & renderer.rightKey) > 0) {
            if (category == 1) {
                if (limitY == altStartRow) {
                    endRow--;
                } else {
                    altStartRow++;
                }
            } else if (category == 2) {
                altStartCol++;
            } else if (category == 3) {
                altStartCol++;
                if (limitY == altStartRow) {
                    endRow--;
                } else {
                    altStartRow++;
                }
            }
            if (endCol < 6) {
                altStartCol++;
                endCol++;
            }
            moveCell = true;
        }

        // With no direction key held nothing changes and 0 is returned; 1 means the span moved.
        if (!moveCell) {
            return 0;
        }

        limitX = altStartCol;
        limitY = altStartRow;
        cursorOffset = altStartRow * 66 + altStartCol * 11;
        final int index = altStartRow * 66 + altStartCol * 11;
        fadeTimer = cells[index + 2];
        final int type = cells[index + 9];

        // These are cleared before the new cell is read, so only a category 3 cell leaves moveMode
        // at 10.
        moveMode = -1;
        gridCols = -1;
        gridRows = -1;
        cellX = -1;

        if (fadeTimer == 1) {
            if (type == 2) {
                endRow++;
            } else {
                altStartRow--;
            }
        } else if (fadeTimer == 2) {
            if (type == 1) {
                altStartCol--;
            } else {
                endCol++;
            }
        } else if (fadeTimer == 3) {
            if (type == 3) {
                altStartCol--;
                endRow++;
            } else if (type == 1) {
                altStartCol--;
                altStartRow--;
            } else if (type == 2) {
                endCol++;
                endRow++;
            } else {
                endCol++;
                altStartRow--;
            }

            moveMode = 10;
            gridCols = -1;
            gridRows = -1;
            cellX = -1;
        }

        return 1;
    }

    private void resetCursor() {

        // With a non-empty span, limitX and limitY alternate between the span's far edge (end - 1)
        // and its start.
        if (endCol > 0 || endRow > 0) {
            if (limitX == endCol - 1) {
                limitX = altStartCol;
            } else {
                limitX = endCol - 1;
            }

            if (limitY == endRow - 1) {
                limitY = altStartRow;
            } else {
                limitY = endRow - 1;
            }
        }

        altStartCol = limitX;
        altStartRow = limitY;
        endCol = altStartCol + 1;
        endRow = altStartRow + 1;

        final int cursorx = limitX * 11;
        final int cursory = limitY * 66;

        final int category = cells[cursory + cursorx + 2];
        final int type = cells[cursory + cursorx + 9];

        moveMode = -1;
        gridCols = -1;
        fadeTimer = category;

        // A cell whose first int is -1, or whose category is 0 or 5 to 8, keeps the one-cell span
        // and the cleared modes.
        if (category == 0
                || category == 5
                || category == 6
                || category == 7
                || category == 8
                || cells[cursory + cursorx] == -1) {
            return;
        }

        // The type chooses which way the span grows from the cell. Spans that grow along both axes
        // set moveMode to 10.
        if (type == 0) {
            if (category == 1) {
                altStartRow--;
            } else if (category == 2) {
                endCol++;
            } else {
                altStartRow--;
                endCol++;

                moveMode = 10;
            }
        } else if (type == 2) {
            if (category == 1) {
                endRow++;
            } else {
                endCol++;
                endRow++;

                moveMode = 10;
            }
        } else if (type == 1) {
            if (category == 2) {
                altStartCol--;
            } else {
                altStartCol--;
                altStartRow--;

                moveMode = 10;
            }
        } else if (type == 3) {
            altStartCol--;
            endRow++;

            moveMode = 10;
        }
    }

    private void resetCounters() {
        levelTime = 0;
        lives = 0;
        endCol2 = 0;
        endRow2 = 0;
    }

    /** Edits the entered name: letters 'A' (65) to 'Z' (90) cycle through '_' (95). */
    private void editName() {
        final int moveKey = renderer.pressedKeys;

        // Down moves through 'A'..'Z' and then '_', and '_' wraps back to 'A'. Up runs the same
        // cycle in reverse. A position above 9 is left unchanged.
        if ((moveKey & renderer.downKey) > 0) {
            if (nameBuffer[bufferIndex] == 95) {
                nameBuffer[bufferIndex] = 65;
                return;
            }
            if (bufferIndex <= 9) {
                if (nameBuffer[bufferIndex] < 90) {
                    nameBuffer[bufferIndex]++;
                    return;
                }
                nameBuffer[bufferIndex] = 95;
                return;
            }
        } else if ((moveKey & renderer.upKey) > 0) {
            if (nameBuffer[bufferIndex] == 95) {
                nameBuffer[bufferIndex] = 90;
                return;
            }
            if (bufferIndex <= 9) {
                if (nameBuffer[bufferIndex] > 65) {
                    nameBuffer[bufferIndex]--;
                    return;
                }
                nameBuffer[bufferIndex] = 95;
                return;
            }
        } else {
            // Either of these bits moves the position back, and either of the next two moves it
            // forward. Both wrap within 0..9, so the name is ten characters long.
            if ((moveKey & 4) > 0 || (moveKey & 0x2000) > 0) {
                if (bufferIndex > 0) {
                    bufferIndex--;
                    return;
                }
                bufferIndex = 9;
                return;
            }
            if ((moveKey & 8) > 0 || (moveKey & 0x8000) > 0) {
                if (bufferIndex < 9) {
                    bufferIndex++;
                    return;
                }
                bufferIndex = 0;
            }
        }
    }

    private void buildExtraMenu() {
        menuSelection = 0;

        extraMenu = new Cursor(renderer);
        extraMenu.beginMenu();

        // One first item plus seven more gives eight entries, matching the eight counters copied
        // below.
        int item = extraMenu.addFirstItem(menuPositions[2], menuPositions[3], menuPositions[4], menuPositions[5]);

        for (int i = 0; i < 7; i++) {
            item = extraMenu.addNextItem(item, menuPositions[4], menuPositions[5]);
        }

        // The counters are copied from the ids so that itemsChanged() can later report whether any
        // of the eight was edited.
        for (int i = 0; i < 8; i++) {
            itemCounts[i] = itemIds[i];
        }
    }

    private boolean itemsChanged() {
        for (int i = 0; i < 8; i++) {
            if (itemIds[i] != itemCounts[i]) {
                return true;
            }
        }

        return false;
    }

    private void buildSpecialMenu() {
        specialMenu = new Cursor(renderer);
        specialMenu.beginMenu();

        int item = specialMenu.addFirstItem(menuPositions[8], menuPositions[9], menuPositions[10], menuPositions[11]);

        for (int i = 0; i < 4; i++) {
            item = specialMenu.addNextItem(item, menuPositions[10], menuPositions[11]);
        }

        // Five records of four ints per selected item; the second int flags availability.
        int offset = (selectedItem << 2) * 5;

        for (int i = 0; i < 5; i++) {
            if (itemTable[offset + 1] == 0) {
                specialMenu.disableItem(i);
            }

            offset += 4;
        }

        // A counter of 13 gives 13 / 4 = 3, and 3 % 5 = 3, so item 3 is selected.
        final int selected = itemCounts[selectedItem] / 4 % 5;

        specialMenu.selectItem(selected);
    }

    private void loadFrameImages() {
        // Images load only once, while arrowImage is still null. This variant loads ids 20 to 24
        // and 26 to 28, skipping 25.
        if (arrowImage == null) {
            frameImages = new Image[8];

            for (int c = 20; c < 20 + frameImages.length; c++) {
                if (c >= 25) {
                    frameImages[c - 20] = (Image) renderer.loadResource(c + 1);
                } else {
                    frameImages[c - 20] = (Image) renderer.loadResource(c);
                }
            }

            arrowImage = (Image) renderer.loadResource(32);
        }
    }

    private void loadFrameImagesAlt() {
        if (arrowImage == null) {
            frameImages = new Image[8];

            for (int c = 20; c < 20 + frameImages.length; c++) {
                // This variant loads ids 20 to 23 and 25 to 28, skipping 24.
                if (c >= 24) {
                    frameImages[c - 20] = (Image) renderer.loadResource(c + 1);
                } else {
                    frameImages[c - 20] = (Image) renderer.loadResource(c);
                }
            }

            arrowImage = (Image) renderer.loadResource(32);
        }
    }

    public final void releaseFrameImages() {
        if (frameImages != null) {
            // Releases ids 20 to 24, 26 to 28 and then 32, and nulls every reference so the
            // loaders run again next time.
            for (int c = 20; c < 28; c++) {
                if (c >= 25) {
                    renderer.releaseResource(c + 1);
                    frameImages[c - 20] = null;
                } else {
                    renderer.releaseResource(c);
                    frameImages[c - 20] = null;
                }
            }

            frameImages = null;
        }

        renderer.releaseResource(32);

        arrowImage = null;
    }

    private void drawCells(final Graphics g, final int param) {
        // The arrow is drawn first, and each layer after it covers the earlier ones, so this call
        // order sets the stacking.
        g.drawImage(arrowImage, menuPositions[12], menuPositions[13] + param, Graphics.BOTTOM | Graphics.HCENTER);

        // The frame column is count / 4 % 5 times the frame width; a counter of 13 selects column
        // 3, at x = 102. The unwrapped count / 4 indexes offsetY, so offsetY needs at least count
        // / 4 + 1 entries.
        int moveOffs = 34 * (itemCounts[4] / 4 % 5);
        int visible = itemCounts[4] / 4;

        g.drawRegion(frameImages[6], moveOffs, 0, 34, 28, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 34 * (itemCounts[0] / 4 % 5);
        visible = itemCounts[0] / 4;

        g.drawRegion(frameImages[1], moveOffs, 0, 34, 13, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 10 * (itemCounts[1] / 4 % 5);
        visible = itemCounts[1] / 4;

        g.drawRegion(frameImages[5], moveOffs, 0, 10, 5, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 20 * (itemCounts[2] / 4 % 5);
        visible = itemCounts[2] / 4;

        g.drawRegion(frameImages[4], moveOffs, 0, 20, 8, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 63 * (itemCounts[3] / 4 % 5);
        visible = itemCounts[3] / 4;

        // This layer and the last one are placed by their left edge using offsetX. The other
        // layers are centred.
        g.drawRegion(frameImages[2], moveOffs, 0, 63, 34, 0, menuPositions[12] + offsetX[visible], menuPositions[13]
                + offsetY[visible] + param, Graphics.TOP | Graphics.LEFT);

        moveOffs = 22 * (itemCounts[6] / 4 % 5);
        visible = itemCounts[6] / 4;

        g.drawRegion(frameImages[7], moveOffs, 0, 22, 11, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 26 * (itemCounts[7] / 4 % 5);
        visible = itemCounts[7] / 4;

        g.drawRegion(frameImages[3], moveOffs, 0, 26, 25, 0, menuPositions[12], menuPositions[13] + offsetY[visible] + param, Graphics.TOP | Graphics.HCENTER);

        moveOffs = 30 * (itemCounts[5] / 4 % 5);
        visible = itemCounts[5] / 4;

        g.drawRegion(frameImages[0], moveOffs, 0, 30, 23, 0, menuPositions[12] + offsetX[visible], menuPositions[13]
                + offsetY[visible] + param, Graphics.TOP | Graphics.LEFT);
    }

    private void buildGradientPanel() {
        cursorMenu = new Cursor(renderer);
        cursorMenu.beginPanel();

        int x = 0;
        int y = 0;
        final int colorR_to = 10139904;

        final int[] colorA = new int[3];
        final int[] colorA_diff = new int[3];
        final int[] colorB = new int[3];

        colorA[0] = 85;
        colorA[1] = 113;
        colorA[2] = 0;

        colorB[0] = 154;
        colorB[1] = 185;
        colorB[2] = 0;

        cursorMenu.fillRect(0, 0, renderer.width, renderer.height, colorR_to, 20);

        for (int i = 0; i < 3; i++) {
            // Each step is the difference over 18 plus one unit toward the target. For red, 154 -
            // 85 = 69 gives 69 / 18 + 1 = 4; for blue, a difference of 0 still gives a step of +1.
            colorA_diff[i] = (colorB[i] - colorA[i]) / 18
                    + ((colorB[i] - colorA[i]) < 0 ? -1 : 1);
        }

        for (int i = 0; i < 18; i += 2) {
            // Components are capped at 255 below, and each is masked to one byte before being
            // packed as 0xRRGGBB.
            final int colorValue = ((colorA[0] & 0xff) << 16)
                    | ((colorA[1] & 0xff) << 8)
                    | (colorA[2] & 0xff);

            cursorMenu.fillRect(0, y, 100, 2, colorValue, 20);

            for (int j = 0; j < 3; j++) {
                colorA[j] += colorA_diff[j];
                colorA[j] = colorA[j] > 255 ? 255 : colorA[j];
            }

            y++;
        }

        // Fourteen 7-pixel stripes, each followed by a 1-pixel line, repeat every 8 pixels and
        // cover 112 pixels.
        for (int i = 0; i < 14; i++) {
            cursorMenu.fillRect(x, y, 7, 65, 11061760, 20);
            cursorMenu.fillRect(x + 7, y, 1, 65, 10139904, 20);

            x += 8;
        }

        y += 65;
        colorA[0] = 233;
        colorA[1] = 248;
        colorA[2] = 78;
        colorB[0] = 86;
        colorB[1] = 124;
        colorB[2] = 2;

        // This second gradient reuses the steps worked out for the first, starting from the new
        // colorA values.
        for (int i = 0; i < 40; i += 2) {
            final int colorValue = ((colorA[0] & 0xff) << 16)
                    | ((colorA[1] & 0xff) << 8)
                    | (colorA[2] & 0xff);

            cursorMenu.fillRect(0, y, 100, 2, colorValue, 20);

            for (int j = 0; j < 3; j++) {
                colorA[j] += colorA_diff[j];
                colorA[j] = colorA[j] > 255 ? 255 : colorA[j];
            }

            y += 2;
        }
    }

    private void buildLevelPanel() {
        cursorMenu = new Cursor(renderer);
        cursorMenu.beginPanel();

        // level indexes colorsA, colorsB and colorsC, so it must be a valid index into all three.
        final Image img = (Image) renderer.loadResource(colorsC[level]);
        final Image img2 = (Image) renderer.loadResource(colorsB[level]);

        cursorMenu.fillRect(0, 0, 100, 100, colorsA[level], 20);
        cursorMenu.drawImage(img, 0, 0, Graphics.TOP | Graphics.HCENTER);
        cursorMenu.drawImage(img2, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void buildPausePanel() {
        // Resources 14 and 15 are loaded again on every call and kept in fields.
        fontImage = (Image) renderer.loadResource(14);
        iconImage = (Image) renderer.loadResource(15);

        pauseMenu = new Cursor(renderer);
        pauseMenu.beginPanel();
        pauseMenu.fillRect(0, 0, 100, 100, 16777215, 20);
        pauseMenu.drawImage(fontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        pauseMenu.drawImage(iconImage, 0, 0, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawCursorMenu(Graphics g) {
        cursorMenu.paint(g);
    }
}
