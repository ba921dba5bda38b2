import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Screen state plus a stepwise loader. update() is called repeatedly and runs one stage per call,
 * with lives2 as the stage counter. Board particle records live in buffer2, 72 ints per cell.
 */
public final class GameScreen implements PlayerListener {
    public int mode;
    public int cursorY;
    public int code;
    public int missCount;
    public int changed;
    private int menuLeft;
    private int cursorIndex;
    public int speed;
    public int lives2;
    public int cols2;
    public int bonus;
    private int animPhase;
    private int animStep;
    public boolean running;
    private int bonusScore;
    private int bonusTotal;
    private long startTime;
    private long elapsedTime;
    public int level;
    private int recoilY;
    public int boxTop;
    public int cellSize;
    public int boxWidth;
    private int fadeTimer;
    private int altStartCol;
    private int altStartRow;
    private int endCol;
    private int endRow;
    private int levelTime;
    public Image tileImage;
    private int[] slotX;
    private int difficulty2;
    private int[] cells;
    private int[] cellCache;
    private int recoilX;
    public boolean fastMode;
    public Image backgroundImage;
    public Image imageAlt;
    private boolean boardFilled;
    public boolean drawn;
    private int bonusValue;
    public int[] bestTimes;
    public int[] itemCounts;
    private int[] palette;
    private int[] dxTable;
    private int[] buffer;
    public GameCanvas2 renderer;
    public Cursor mainMenu;
    public Cursor menuPanel;
    public Cursor activePanel;
    private int bufferOffset;
    private int[] buffer2;
    private int bufferIndex;
    public int flags;
    private int lastBlockId;
    public byte[] nameBuffer;
    public boolean inMenu;
    public int fuel;
    private int[] codeTable;
    private int[] labelTable;
    public int codeIndex;
    private int creditsMenuId;
    private int rightBonusC;
    private int exitMenuId;
    public int titleId;
    public int indicesC;
    public int variant = 0;
    private Image menuImage;
    public Image selectImage;
    public Image checkImage;
    public Image crossImage;
    public Image cursorImage;
    public Image soundOnImage;
    public Image soundOffImage;
    private Image titleImage;
    private Image frameImageDark;
    private Image frameImage;
    private Image frameImageLight;
    private Image creditsImage;
    private Image exitImage;
    private Image iconSheet;
    private int menuRow;
    private int menuColumn;
    private int colorsA[];
    private int[] colorsB;
    private int colorsC[];
    public int musicIndex = -1;
    private boolean altMode;
    private boolean canJump;
    private long saveTimeMs;

    // Fills the eight 9-int particle records that belong to one board cell.
    private void fillSprites(int row, int col, boolean selected, int sprite, boolean large) {
        int unused = 0;
        // Each cell owns 72 ints and a row holds 6 cells, so row 1, col 2 starts at 1*432 + 2*72 =
        // 576 and spans 576..647. buffer2 must be long enough for the highest row passed in.
        int base = row * 6 * 72 + col * 72;
        int index = 0;
        int extraA = 0, extraB = 0;

        // Eight steps of 9 ints. index runs 0..7 and selects the matching entry of dxTable and
        // buffer, so both need at least 8 entries.
        for (int cell = base; cell < base + 72; cell += 9) {
            int colour = palette[randomIndex()];
            int dx = dxTable[index], dy = buffer[index];
            // Record slots: 0 and 1 hold x and y, 2 and 3 the dx and dy table entries, 4 is
            // cleared, 5 holds the kind, 6 the colour, 7 is 3 when selected else 0, and 8 holds
            // the sprite.
            buffer2[cell + 6] = colour;

            // Large records start three quarters into the cell, small ones a quarter in. With
            // cellSize 16 and col 2, x is 44 or 36.
            if (large) {
                buffer2[cell] = col * cellSize + cellSize * 3 / 4;
                buffer2[cell + 1] = row * cellSize + cellSize * 3 / 4;
            } else {
                buffer2[cell] = col * cellSize + cellSize / 4;
                buffer2[cell + 1] = row * cellSize + cellSize / 4;
            }

            buffer2[cell + 2] = dx;
            buffer2[cell + 3] = dy;
            buffer2[cell + 4] = 0;

            // -1 asks for a random sprite from renderer.nextRandom(18) instead of a fixed one.
            if (sprite == -1) {
                buffer2[cell + 8] = renderer.nextRandom(18);
            } else {
                buffer2[cell + 8] = sprite;
            }

            if (selected) {
                buffer2[cell + 7] = 3;
            } else {
                buffer2[cell + 7] = 0;
            }

            // Slot 5 is written only when nextRandom(4) returns nonzero. Otherwise it keeps
            // whatever the record held before, since this method never clears it. Selected records
            // get kinds starting at 3, others starting at 2.
            if (renderer.nextRandom(4) > 0) {
                int kind;
                if (selected) {
                    kind = 3 + renderer.nextRandom(2);
                } else {
                    kind = 2 + renderer.nextRandom(2);
                }
                buffer2[cell + 5] = kind;
            }
            ++index;
        }
    }

    private int randomDuration() {
        return 4 + renderer.nextRandom(6);
    }

    /**
     * Replaces the active panel with a new one built for lastBlockId, so callers set lastBlockId
     * first. bufferOffset is read from layout[4] only after setup and refreshPanel have run.
     */
    private void openPanel() {
        activePanel = null;
        activePanel = new Cursor(renderer);
        activePanel.build();
        activePanel.setup(lastBlockId, backgroundImage, 8, 80, 17);
        refreshPanel();
        bufferOffset = activePanel.layout[4];
        animStep = bonus;
        animPhase = 2;
    }

    /**
     * Rebuilds the active panel for lastBlockId. Outside mode 5, blocks 94 to 97 first edit or
     * write nameBuffer, which must hold at least 10 bytes. Mode 5 passes 0, 100, 3 to setup
     * instead of 8, 80, 17.
     */
    private void reopenPanel() {
        if (this.mode != 5) {
            if (lastBlockId == 94) {
                menuRow = renderer.screenHeight / 2 + 20;
                menuColumn = 2;
                if (isNameBlank()) {
                    initSignature();
                }
                bufferIndex = 0;
                // Block 94 puts the name into edit form: spaces and zero bytes become '_' (95) in
                // all 10 positions. Block 95 below undoes this.
                for (int idx = 0; idx < 10; idx++) {
                    if (nameBuffer[idx] == 32) {
                        nameBuffer[idx] = 95;
                    } else if (nameBuffer[idx] == 0) {
                        nameBuffer[idx] = 95;
                    }
                }
            } else if (lastBlockId == 95) {
                // Trailing underscores from index 9 down to 2 become 0 terminators. Indices 0 and
                // 1 are never cleared here, so an all-underscore name leaves two spaces, which the
                // shift loop below removes.
                for (int idx = 9; idx > 1 && nameBuffer[idx] == 95; idx--) {
                    nameBuffer[idx] = 0;
                }

                // Underscores still inside the name turn back into spaces.
                for (int idx = 0; idx < 10; idx++) {
                    if (nameBuffer[idx] == 95) {
                        nameBuffer[idx] = 32;
                    }
                }

                boolean normalized = false;

                // Strips leading spaces by shifting left one byte at a time. Each shift feeds a 0
                // into index 9, so within 10 shifts index 0 stops being a space and the loop ends
                // even for an all-space name.
                while (!normalized) {
                    if (nameBuffer[0] == 32) {
                        for (int j = 0; j < 9; j++) {
                            nameBuffer[j] = nameBuffer[j + 1];
                        }
                        nameBuffer[9] = 0;
                    } else {
                        normalized = true;
                    }
                }

                // setLanguage(variant) runs before the writes. The second writeName argument
                // differs per variant, and a variant outside 0..4 writes nothing.
                setLanguage(variant);
                if (variant == 0) {
                    renderer.writeName(95, 24, 10, nameBuffer);
                } else if (variant == 1) {
                    renderer.writeName(95, 20, 10, nameBuffer);
                } else if (variant == 2) {
                    renderer.writeName(95, 21, 10, nameBuffer);
                } else if (variant == 3) {
                    renderer.writeName(95, 19, 10, nameBuffer);
                } else if (variant == 4) {
                    renderer.writeName(95, 21, 10, nameBuffer);
                }
            } else if (lastBlockId == 96) {
                int len;
                setLanguage(variant);
                if (variant == 0) {
                    renderer.writeName(96, 17, 10, nameBuffer);
                    // len is 10 minus what measureName returns for the 10-byte name. The second
                    // write moves left by len and the third by 2*len. If measureName returns 6,
                    // variant 0 writes at 17, 54 and 145.
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(96, 58 - len, 10, nameBuffer);
                    renderer.writeName(96, 153 - (len << 1), 10, nameBuffer);
                } else if (variant == 1) {
                    renderer.writeName(96, 20, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(96, 58 - len, 10, nameBuffer);
                    renderer.writeName(96, 157 - (len << 1), 10, nameBuffer);
                } else if (variant == 2) {
                    renderer.writeName(96, 13, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(96, 52 - len, 10, nameBuffer);
                    renderer.writeName(96, 176 - (len << 1), 10, nameBuffer);
                } else if (variant == 3) {
                    renderer.writeName(96, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(96, 211 - len, 10, nameBuffer);
                } else if (variant == 4) {
                    renderer.writeName(96, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(96, 51 - len, 10, nameBuffer);
                    renderer.writeName(96, 151 - (len << 1), 10, nameBuffer);
                }
            } else if (lastBlockId == 97) {
                // Same scheme as block 96, but variants 0, 2 and 3 write twice and variant 4 only
                // once.
                int len;
                setLanguage(variant);
                if (variant == 0) {
                    renderer.writeName(97, 17, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(97, 54 - len, 10, nameBuffer);
                } else if (variant == 1) {
                    renderer.writeName(97, 15, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(97, 45 - len, 10, nameBuffer);
                    renderer.writeName(97, 136 - (len << 1), 10, nameBuffer);
                } else if (variant == 2) {
                    renderer.writeName(97, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(97, 48 - len, 10, nameBuffer);
                } else if (variant == 3) {
                    renderer.writeName(97, 22, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.writeName(97, 50 - len, 10, nameBuffer);
                } else if (variant == 4) {
                    renderer.writeName(97, 15, 10, nameBuffer);
                }
            }
        }

        // Unlike openPanel, refreshPanel runs here before setup, and bufferOffset and the anim
        // fields are left unchanged.
        activePanel = null;
        activePanel = new Cursor(renderer);
        activePanel.build();
        refreshPanel();
        if (this.mode == 5) {
            activePanel.setup(lastBlockId, backgroundImage, 0, 100, 3);
        } else {
            activePanel.setup(lastBlockId, backgroundImage, 8, 80, 17);
        }
    }

    /**
     * Runs one loading or transition stage for the current mode and cursorY. A branch that
     * finishes sets handled, which sets speed to 2 and leaves lives2 as it is. Otherwise lives2
     * advances, so the next call runs the next stage. Mode 5 never sets handled, so there lives2
     * just keeps counting.
     */
    public final void update() {
        int handled = 0;
        // bonus is reset to 3 on every call, and openPanel copies it into animStep.
        bonus = 3;
        // Loaded only once, and the reference is kept across calls.
        if (menuImage == null) {
            menuImage = (Image) renderer.loadResource(54);
        }
        
        // On stage 0, mode 3 does this shared preparation before the per-cursorY dispatch below.
        if (this.mode == 3) {
            if(lives2 == 0) {
                // The title image is skipped when missCount is 1, 2 or 3.
                if (missCount != 3 && missCount != 1 && missCount != 2){
                    titleImage = (Image) renderer.loadResource(16);
                }
                if (mainMenu == null)
                    initHeaderPanel();

                if(cursorY == 116) {
                    initSecondPanel();
                    resetView();
                    // This music pattern repeats throughout. Nothing happens when musicIndex
                    // already equals the track, so a running track is not restarted. The new track
                    // is loaded regardless but started only while inMenu is set.
                    if(musicIndex != 11) {
                        stopPlayer();
                        loadPlayer(11);
                        if(inMenu)
                            startPlayer();
                    }
                } else if (cursorY == 119) {
                    // bonusValue must be a valid index into bestTimes. Both items get the same
                    // sibling, base + 62, before the records are saved.
                    int base = bestTimes[bonusValue];
                    setItemSibling(creditsMenuId, base + 62);
                    setItemSibling(rightBonusC, base + 62);
                    saveRecords();
                    initSecondPanel();
                    resetView();
                    tileImage = (Image) renderer.loadResource(59);
                } else if(cursorY == 117) {
                    initCreditsPanel();
                    initSecondPanel();
                    resetView();
                } else if(cursorY == 118) {
                    initExitPanel();
                    initSecondPanel();
                    resetView();
                } else {
                    resetScreen();
                    clearOptions();
                }
            }

            // Runs on every mode-3 call, so slot codeIndex+9 is reset from codeIndex+7 before the
            // branches that add 2 to it.
            codeTable[codeIndex + 9] = codeTable[codeIndex + 7];
            // Cursors 99 and 160 take two stages: the menu panel on stage 0, then done on stage 1.
            if(cursorY != 99 && cursorY != 160 ){
                if(cursorY == 100){
                    if(lives2 == 0) {
                        lastBlockId = -1;
                        buildMenuPanel();
                        if(musicIndex != 9) {
                            stopPlayer();
                            loadPlayer(9);
                            if(inMenu)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(cursorY == 107) {
                    if(lives2 == 0){
                        buildStatsPanel();
                        handled = 1;
                    }
                } else if(cursorY == 101) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        if(musicIndex != 9) {
                            stopPlayer();
                            loadPlayer(9);
                            if(inMenu)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(cursorY == 102) {
                    if(lives2 == 0) {
                        buildTitlePanel();
                        menuPanel.reset();
                        codeTable[codeIndex + 9] += 2;
                        handled = 1;
                    }
                } else if(cursorY == 103) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(cursorY == 120) {
                    if(lives2 == 0) {
                        buildDialog(98);
                        handled = 1;
                    }
                } else if(cursorY == 121) {
                    if(lives2 == 0) {
                        buildDialog(99);
                        handled = 1;
                    }
                } else if(cursorY == 122) {
                    if(lives2 == 0) {
                        buildDialog(100);
                        handled = 1;
                    }
                } else if(cursorY == 127) {
                    if(lives2 == 0) {
                        buildDialog(101);
                        handled = 1;
                    }
                } else if(cursorY == 172) {
                    if(lives2 == 0) {
                        if (altMode)
                            buildDialog(108);
                        else
                            buildDialog(107);
                        handled = 1;
                    }
                } else if(cursorY == 104) {
                    if(lives2 == 0) {
                        buildDialog(102);
                        handled = 1;
                    }
                } else if(cursorY == 114) {
                    if(lives2 == 0) {
                        // The cursorY 100 branch leaves lastBlockId at -1, meaning no block is
                        // chosen yet. Block 93 is used in that case.
                        if(lastBlockId == -1)
                            lastBlockId = 93;
                        resetScreen();
                        reopenPanel();
                        initHeaderPanel();
                    } else if(lives2 == 1){
                        if(musicIndex != 11){
                            stopPlayer();
                            loadPlayer(11);
                            if(inMenu)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(cursorY == 104){
                    if(lives2 == 0)
                        handled = 1;
                } else if(cursorY == 106) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(cursorY == 170) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(cursorY == 171) {
                    if(lives2 == 0) {
                        stopPlayer();
                        handled = 1;
                        saveTimeMs = System.currentTimeMillis();
                    }
                } else if(cursorY == 173) {
                    if (lives2 == 0) {
                        if (canJump)
                            buildDialog(109);
                        else
                            buildDialog(110);
                        handled = 1;
                    }
                } else if(cursorY == 108){
                    if(lives2 == 0) {
                        // Runs in four stages. Stage 0 shows panel 80 only while bit 2 of flags is
                        // clear. Stage 1 loads the option images. Stage 2 does nothing. Stage 3
                        // sets up the options and finishes.
                        if((flags & 2) == 0) {
                            lastBlockId = 80;
                            openPanel();
                        }
                        exitMenuId = 0;
                        initCreditsPanel();
                    } else if(lives2 == 1) {
                        crossImage = (Image) renderer.loadResource(30);
                        cursorImage = (Image) renderer.loadResource(29);
                        soundOnImage = (Image) renderer.loadResource(50);
                        soundOffImage = (Image) renderer.loadResource(33);
                        selectImage = (Image) renderer.loadResource(31);
                        checkImage = (Image) renderer.loadResource(51);
                    } else if(lives2 == 2) {

                    } else if(lives2 == 3) {
                        initOptions();
                        resetOptions();
                        recoilX = 0;
                        handled = 1;
                    }
                } else if(cursorY == 109) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(cursorY == 113) {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(cursorY == 115) {
                    // Stage 0 builds the menu without finishing. Stage 1 switches to track 11 and
                    // clears fastMode.
                    if(lives2 == 0) {
                        buildMenuPanel();
                    } else if(lives2 == 1) {
                        if(musicIndex != 11) {
                            stopPlayer();
                            loadPlayer(11);
                            if(inMenu)
                                startPlayer();
                        }
                        fastMode = false;
                        handled = 1;
                    }
                } else if(cursorY != 116) {
                    // Cursors 117 to 119 already ran their initSecondPanel and resetView
                    // preparation in the stage-0 block above.
                    if(cursorY == 117) {
                        if(lives2 == 0) {
                            resetScreen();
                            buildMenuPanel();
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (inMenu)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    } else if(cursorY == 118) {
                        if(lives2 == 0) {
                            resetScreen();
                            buildMenuPanel();
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (inMenu)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    } else if(cursorY == 119) {
                        if(lives2 == 0) {
                            crossImage = (Image) renderer.loadResource(30);
                            resetScreen();
                            buildMenuPanel();
                            // Only when every item is claimed is the name written into block 92
                            // and that panel opened. lastBlockId is set before openPanel because
                            // openPanel builds from it.
                            if (isAllItemsClaimed()) {
                                if (variant == 0) {
                                    renderer.writeName(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.writeName(92, 58 - len, 10, nameBuffer);
                                } else if (variant == 1) {
                                    renderer.writeName(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.writeName(92, 76 - len, 10, nameBuffer);
                                } else if (variant == 2) {
                                    renderer.writeName(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.writeName(92, 94 - len, 10, nameBuffer);
                                } else if (variant == 3) {
                                    renderer.writeName(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.writeName(92, 96 - len, 10, nameBuffer);
                                } else if (variant == 4) {
                                    renderer.writeName(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.writeName(92, 73 - len, 10, nameBuffer);
                                    renderer.writeName(92, 145 - (len << 1), 10, nameBuffer);
                                }
                                lastBlockId = 92;
                                openPanel();
                            }
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (inMenu)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    }
                } else {
                    if(lives2 == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                }
            } else if(lives2 == 0)
                buildMenuPanel();
            else if(lives2 == 1)
                handled = 1;
        } else if (this.mode == 1) {
            // In mode 1, any cursorY other than 1 finishes at once.
            if (cursorY != 1)
                handled = 1;
            else if (missCount != 2) {
                if(lives2 == 0) {
                    renderer.startCol = 0;
                    renderer.startRow = 0;
                    creditsImage = (Image) renderer.loadResource(56);
                    exitImage = (Image) renderer.loadResource(18);
                    iconSheet = (Image) renderer.loadResource(17);
                    resetView();
                } else if(lives2 == 1) {
                    fastMode = false;
                    // The third initLevel argument is 2 when recoilY is 3, else 1.
                    initLevel(level, recoilY, recoilY == 3 ? 2 : 1);
                    resetBoard2();
                    // Each panel opens only while its flags bit is clear: 0x04 for 81, 0x40 for
                    // 85, 0x10 for 83 and 0x20 for 84. At most one opens per call.
                    if (level == 0 && recoilY == 0 && (flags & 4) == 0) {
                        lastBlockId = 81;
                        openPanel();
                    } else if (level == 0 && recoilY == 3 && (flags & 0x40) == 0) {
                        lastBlockId = 85;
                        openPanel();
                    } else if (level == 2 && recoilY == 0 && (flags & 0x10) == 0) {
                        lastBlockId = 83;
                        openPanel();
                    } else if (level == 4 && recoilY == 0 && (flags & 0x20) == 0) {
                        lastBlockId = 84;
                        openPanel();
                    }
                } else if(lives2 == 2) {

                } else if(lives2 == 3) {
                    frameImageDark = (Image) renderer.loadResource(12);
                    frameImage = (Image) renderer.loadResource(13);
                    frameImageLight = (Image) renderer.loadResource(52);
                } else if(lives2 == 4) {
                    
                } else if(lives2 == 5) {
                    // Uses track 10 when difficulty2 is 2, else track 8. Unlike the menu branches,
                    // nothing is loaded unless inMenu is set, though stopPlayer still runs.
                    if(difficulty2 == 2) {
                        if(musicIndex != 10) {
                            stopPlayer();
                            if(inMenu) {
                                loadPlayer(10);
                                startPlayer();
                            }
                        }
                    } else if(musicIndex != 8) {
                        stopPlayer();
                        if(inMenu) {
                            loadPlayer(8);
                            startPlayer();
                        }
                    }
                    handled = 1;
                }
            } else {
                if (code == 52) {
                    initLevel(level, recoilY, recoilY == 3 ? 2 : 1);
                    resetBoard2();
                } else {
                    cursorY = menuLeft;
                    changed = menuLeft;
                    lastBlockId = cursorIndex;
                }
                loadPlayer(musicIndex);
                renderer.repaintAll();
                handled = 1;
            }
        } else if (this.mode == 2) {
            // On stage 0, the header panel and the cols2 reset are skipped when missCount is 2.
            if(lives2 == 0) {
                if(missCount != 2) {
                    initHeaderPanel();
                    this.cols2 = 0;
                }
                resetScreen();
                refreshPanel();
            }
            if(cursorY == 51){
                if(lives2 == 0) {
                    buildMenuPanel();
                    stopPlayer();
                    handled = 1;
                }
            } else if(cursorY == 123) {
                if(lives2 == 0) {
                    buildDialog(98);
                    handled = 1;
                }
            } else if(cursorY == 124) {
                if(lives2 == 0) {
                    buildDialog(99);
                    handled = 1;
                }
            } else if(cursorY == 125) {
                if(lives2 == 0) {
                    buildDialog(100);
                    handled = 1;
                }
            } else if(cursorY == 126) {
                if(lives2 == 0) {
                    buildDialog(102);
                    handled = 1;
                }
            } else if(cursorY == 52){
                if(lives2 == 0) {
                    buildHelpPanel();
                    handled = 1;
                }
            } else if(cursorY == 54) {
                if(lives2 == 0) {
                    buildTitlePanel();
                    menuPanel.reset();
                    codeTable[codeIndex + 9] += 2;
                    handled = 1;
                }
            } else if(cursorY == 55) {
                if(lives2 == 0) {
                    buildMenuPanel();
                    handled = 1;
                }
            } else if(cursorY == 53) {
                if(lives2 == 0) {
                    buildMenuPanel();
                    handled = 1;
                }
            } else {
                // An unrecognised cursorY in mode 2 finishes at once.
                handled = 1;
            }
        } else if (this.mode == 4) {
            // Mode 4 does all of its work in a single call.
            initHeaderPanel();
            buildMenuPanel();
            resetScreen();
            handled = 1;
        } else if (this.mode == 5) {
            
        } else {
            // Any other mode finishes at once without doing any work.
            handled = 1;
        }

        if (handled != 0) {
            speed = 2;
        } else {
            ++lives2;
        }
    }

    /**
     * Releases the images that update() loads in mode-1 stages 0 and 3, and drops their
     * references. Images loaded in mode 3 are not touched here.
     */
    public final void releaseImages() {
        renderer.releaseResource(56);
        creditsImage = null;
        renderer.releaseResource(18);
        exitImage = null;
        renderer.releaseResource(17);
        iconSheet = null;
        renderer.releaseResource(12);
        renderer.releaseResource(13);
        frameImageDark = null;
        frameImage = null;
        renderer.releaseResource(52);
        frameImageLight = null;

        // colorsB and colorsC each need at least 8 entries, and their values are passed as
        // resource ids.
        for (int i = 0; i < 8; ++i) {
            renderer.releaseResource(colorsB[i]);
            renderer.releaseResource(colorsC[i]);
        }
    }
}
