import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements PlayerListener {
    public int mode;
    public int state;
    public int prevState;
    public int prevMode;
    public int nextState;
    public int nextMode;
    private int savedState;
    private int savedPanelId;
    public int transition;
    public int loadStep;
    public int slideStep;
    public int slideSteps;
    private int panelAnimState;
    private int panelAnimStep;
    private int barWidth;
    private int barHeight;
    private int colorCount;
    private int spreadChance;
    private boolean playStarted;
    public boolean running;
    private int barInset;
    private int barY;
    private int barPadding;
    private int timeDrain;
    private int drainInterval;
    private int timeBarScale;
    private int timeBar;
    /**
     * timeLeft and timeBar are 16.16 fixed point, so a value of 3 is stored as 3 << 16 = 196608.
     */
    private int timeLeft;
    private long startTime;
    private long elapsedTime;
    public int level;
    private int stage;
    public int boardX;
    public int boardY;
    public int cellSize;
    public int boxWidth;
    public int boxHeight;
    private int selShape;
    /**
     * Last committed rectangle (left column, top row, end column, end row). The current one is reset
     * to it when the current one is all zero.
     */
    private int selLeft;
    private int selTop;
    private int selRight;
    private int selBottom;
    /**
     * editLeft, editTop, editRight and editBottom hold the current rectangle: left column, top row, and the
     * exclusive right and bottom bounds, each in 0..6.
     */
    private int editLeft;
    private int editTop;
    private int editRight;
    private int editBottom;
    private int pivotCol;
    private int pivotRow;
    private int cursorOffset;
    public Image tileImage;
    private int squareChance;
    private int vPairChance;
    private int hPairChance;
    private int timeLimit;
    private int baseTimeDrain;
    private int baseDrainInterval;
    private int bonusGoal;
    private int comboLimit;
    private int chainBonus;
    private int[] frameX;
    private int[] frameY;
    private int[] frameW;
    private int[] frameH;
    private int selectedTile;
    private int gameMode;
    private int stageDifficulty;
    private int animFrame;
    private int barScale;
    private int goldMark;
    private int silverMark;
    private int maxMoves;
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
    private int rotation;
    private boolean lineMatchEnabled;
    private int targetRotation;
    private int clearMaxCol;
    private int clearMaxRow;
    private int flashFrame;
    private int pairCount;
    private int pairLimit;
    private int squareCount;
    private int squareLimit;
    private boolean selectionActive;
    /**
     * Holds 36 cells of 11 ints each, 396 in all. Row stride is 66 and column stride 11, so row 2,
     * column 3 starts at 2*66 + 3*11 = 165. Offset 0 is the tile (-1 when empty), 2 the shape, 6
     * the cell state (-1 idle) and 9 the part checked at selection edges.
     */
    private int[] cells;
    /**
     * Same 11-int records as cells: field 0 color (-1 empty), 1 marker, 2 shape, 6 state, 7 pixel
     * x, 8 pixel y, 9 part of a multi-cell piece (0 for its main cell). Here the six rows of a
     * column act as its queue, and the first non-empty slot is popped first.
     */
    private int[] cellQueue;
    private int blinkTick;
    private int score;
    private int rank;
    private int dialogHeight;
    public boolean saveEnabled;
    public boolean blocked;
    public boolean newGame;
    public Image textImage;
    public Image headerImage;
    private int endDelay;
    public int totalScore;
    private int squaresCleared;
    private int pairsCleared;
    private int specialsCleared;
    private int playerCleared;
    private int cascadeCleared;
    public int linkOffset;
    private int specialDelay;
    private boolean playerMove;
    private boolean recordSet;
    private boolean levelPrepared;
    private boolean levelComplete;
    private boolean firstSetPlaced;
    private boolean secondSetPlaced;
    private boolean awaitingDrop;
    private int chainPercent;
    private int locksPerDrain;
    private int lockThreshold;
    private int lockedCells;
    private int activeColors;
    private int prevSelLeft;
    private int prevSelTop;
    private int prevSelRight;
    private int prevSelBottom;
    private int clearedCells;
    public boolean paused;
    /**
     * False between pauseClock and resumeClock, and from the start of the end-of-level clearing
     * (state 14); updateTimer drains time only while it is true.
     */
    private boolean clockRunning;
    private boolean regionPending;
    private boolean rotationStarted;
    /**
     * Step states saved on commit, so the next move can resume the last one: resizeSelection copies
     * them back into stepKind and subStep when no rectangle is in progress.
     */
    private int moveMode;
    private int savedSubStep;
    private int stepKind;
    private int subStep;
    private int touchRow;
    private int matchStreak;
    private int saveChangesMenuId;
    private int newGameId;
    private int gameplayId;
    public int rewardEntry;
    private long waitStartTime;
    private long levelStartTime;
    private long pauseStartTime;
    private long totalPlayTime;
    private long sessionTime;
    private boolean[] colorLocked;
    private int[] columnCounts;
    private int[] boardColorCounts;
    private int[] columnOffsets;
    private int[] colorCounts;
    private int[] swapBuffer;
    private int[] columnLastColors;
    public int[] itemTable;
    public int[] wornItems;
    public int[] editedItems;
    private int[] colors;
    private int[] dirX;
    private int[] dirY;
    public GameCanvas2 renderer;
    private Cursor titlePanel;
    private Cursor levelTitlePanel;
    public Cursor bottomBar;
    public Cursor menuPanel;
    public Cursor dialogPanel;
    private Cursor partMenu;
    private Cursor styleMenu;
    public Cursor activePanel;
    private Cursor popupBackdrop;
    private Image backdropLeftImage;
    private Image backdropRightImage;
    private Cursor backgroundPanel;
    private int panelX;
    public byte[] saveData;
    public RecordStore recordStore;
    /**
     * Number of ints used in particles, not the number of particles.
     */
    private int effectSize;
    // particles, 9 ints each: x, y, dx, dy, age, lifetime, colour, gravity, sprite
    private int[] particles;
    private int nameCursor;
    public int flags;
    private int lastBlockId;
    public int saveSlot;
    public byte[] nameBuffer;
    public int[] levelScores;
    public boolean musicOn;
    public int fuel;
    /**
     * Each screen record starts at codeIndex: +0 and +1 hold the mode and screen pair, +3 the back target
     * and +5 the fallback target. +7 is the base value of the first item, and +9 is the value of
     * the selected item, kept as +7 plus (item - 1) * 2. A target of -1 means no move.
     */
    private int[] codeTable;
    private int[] labelTable;
    private int savedCodeIndex;
    public int codeIndex;
    private int menuWriteIndex;
    private int maxMenuItems;
    private int linkWriteIndex;
    private int maxLinks;
    private int mainMenuId;
    private int quitMenuId;
    private int webLinkMenuId;
    private int exitSplashId;
    private int demoNoticeId;
    private int musicQuestionId;
    private int interruptMenuId;
    private int gamePauseMenuId;
    private int puzzleClearMenuId;
    private int timedClearMenuId;
    private int failMenuId;
    private int puzzleRewardMenuId;
    private int timedRewardMenuId;
    private int editorRow;
    private int selectedPart;
    public int languageMenuId;
    private int resetLanguageMenuId;
    // current language variant in use 0: EN 1: FR 2: IT 3: DE 4: ES
    public int currentLanguage = 0;
    private Image loadingImage;
    private int[] offsetX;
    private int[] offsetY;
    public Image[] frameImages;
    public Image bodyImage;
    public Image styleRowImage;
    public Image checkImage;
    public Image itemIconImage;
    public Image partRowImage;
    public Image partIconImage;
    public Image highlightImage;
    private Image iconStrip;
    private Image frameImageDark;
    private Image frameImage;
    private Image frameImageLight;
    private Image tileSheet;
    private Image blockImage;
    private Image effectSheet;
    private int nameY;
    private int nameScale;
    private int[] paletteColors;
    private int[] topImageIds;
    private int[] bottomImageIds;
    public int musicIndex = -1;
    // tile source rectangles (x, y, w, h) per orientation
    private int[] rectsSmall;
    private int[] rectsBig;
    private int[] rectsTall;
    private int[] rectsWide;
    private int[] menuPositions;
    private boolean hasItem;
    private boolean hasMenuOption;
    private boolean canJump;
    private long splashStartTime;
    public int[] enabledLanguages;
    public int languageCount;
    private int menuHeight = 0;
    private String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private Player player;

    public GameScreen(GameCanvas2 renderer) {
        this.renderer = renderer;
    }

    // For modes 0 and 1, each 11-int cell record gets slot 1 cleared to -1
    // unless its type (slot 6) is empty or one of the kept kinds; those copy slot 0.
    private void resetMatchColors(int scanKind, int unused) {
        if (scanKind == 1 || scanKind == 0) {
            // 396 ints are 36 records of 11, the size init gives cells. Modes other than 0 and 1
            // change nothing.
            for (int offset = 0; offset < 396; offset += 11) {
                int type;
                if ((type = cells[offset + 6]) != -1 && type != 12 && type != 11 && type != 10 && type != 15 && type != 16 && type != 7) {
                    cells[offset + 1] = -1;
                } else {
                    cells[offset + 1] = cells[offset];
                }
            }
        }
    }

    public final void init() {
        String demoProp;
        // getAppProperty returns null when the application descriptor lacks the attribute.
        if ((demoProp = renderer.midlet.getAppProperty("C2M-Demo")) != null && demoProp.length() != 0) {
            // "PRODUCT_KEY" is itself 11 characters long, so hasItem is false only when the
            // property is exactly that text. A missing value, an empty value or any other value
            // gives true.
            if (demoProp.indexOf("PRODUCT_KEY") > -1 && demoProp.length() == 11) {
                hasItem = false;
            } else {
                hasItem = true;
            }
        } else {
            hasItem = true;
        }
        String buySetup;
        if ((buySetup = renderer.midlet.getAppProperty("C2M-BuySetup")) != null) {
            String buySetupLower;
            // Matching is a case-insensitive substring search, so one value can contain both
            // "menu" and "exit" and set both flags.
            if ((buySetupLower = buySetup.toLowerCase()).indexOf("menu") != -1) {
                hasMenuOption = true;
            } else {
                hasMenuOption = false;
            }
            if (buySetupLower.indexOf("exit") != -1) {
                canJump = true;
            } else {
                canJump = false;
            }
        } else {
            hasMenuOption = false;
            canJump = false;
        }

        // Language setup
        enabledLanguages = new int[5];
        // All five slots start at -1, so slots not filled below read as "none".
        for (int lang = 0; lang < 5; lang++) {
            enabledLanguages[lang] = -1;
        }
        languageCount = 0;
        String langList;
        if ((langList = renderer.midlet.getAppProperty("C2M-LangList")) != null && langList.length() > 0) {
            // enabledLanguages keeps the fixed order of languageCodes, not the order used in the property.
            // Codes are found by substring search, and slots past languageCount stay -1.
            for (int lang = 0; lang < 5; lang++) {
                if (langList.indexOf(languageCodes[lang]) >= 0) {
                    enabledLanguages[languageCount++] = lang;
                }
            }
        }
        // A missing property, or one holding no known code, enables all five languages.
        if (languageCount == 0) {
            for (int lang = 0; lang < 5; lang++) {
                enabledLanguages[languageCount++] = lang;
            }
        }

        // With every optional item and all five languages, buildMenus adds at most 41 items (410
        // of 500 ints) and 79 links (158 of 200 ints). Neither add method checks bounds, so going
        // past these sizes throws ArrayIndexOutOfBoundsException.
        menuWriteIndex = 0;
        maxMenuItems = 500;
        linkWriteIndex = 0;
        maxLinks = 200;
        timeLimit = 920;
        // Each step is a fraction of the screen plus one, so it stays at least 1 on tiny screens.
        // For example, width 176 gives barInset 176/35+1 = 6, and height 208 gives barHeight
        // 208/25+1 = 9.
        barWidth = renderer.width * 9 / 10;
        barHeight = renderer.height / 25 + 1;
        barInset = renderer.width / 35 + 1;
        barY = renderer.height / 100 + 1;
        barPadding = renderer.height / 60 + 1;
        // buildMenus reads hasItem, hasMenuOption, enabledLanguages, languageCount and both table sizes, so
        // it must stay after all of them are set.
        buildMenus();
        lineMatchEnabled = true;
        paused = false;
        pairLimit = 2;
        squareLimit = 1;
        flags = 0;
        lastBlockId = -1;
        panelAnimState = 0;
        panelAnimStep = 0;
        nameBuffer = new byte[10];
        // All ten name characters start as '_' (95).
        for (int i = 0; i < 10; i++) {
            nameBuffer[i] = 95;
        }
        cellSize = 17;
        running = true;
        // With cellSize 17 the box is 99 x 105. It is centred horizontally, and boardY ends at
        // height - 105 - 8 + 2; a height of 208 gives 97.
        boxWidth = cellSize * 6 - 3;
        boxHeight = cellSize * 6 + 3;
        boardX = (renderer.width - boxWidth) / 2;
        boardY = renderer.height - boxHeight - cellSize / 2;
        boardY += 2;
        // 36 records of 11 ints each; colorCounts and swapBuffer are sized to one record.
        cells = new int[396];
        cellQueue = new int[396];
        colorCounts = new int[11];
        swapBuffer = new int[11];
        columnOffsets = new int[7];
        boardColorCounts = new int[7];
        colorLocked = new boolean[7];
        columnCounts = new int[6];
        columnLastColors = new int[6];
        levelScores = new int[32];
        itemTable = new int[160];
        wornItems = new int[8];
        editedItems = new int[8];
        frameX = new int[18];
        frameY = new int[18];
        frameW = new int[18];
        frameH = new int[18];
        colors = new int[6];
        dirX = new int[8];
        dirY = new int[8];
        topImageIds = new int[8];
        bottomImageIds = new int[8];
        paletteColors = new int[8];
        for (int i = 0; i < 8; i++) {
            // topImageIds holds 42 to 49 and bottomImageIds holds 34 to 41.
            topImageIds[i] = i + 42;
            bottomImageIds[i] = i + 34;
        }
        paletteColors[0] = 9164287;
        paletteColors[1] = 10840899;
        paletteColors[2] = 3236864;
        paletteColors[3] = 9369525;
        paletteColors[4] = 8048374;
        paletteColors[5] = 5963754;
        paletteColors[6] = 60100;
        paletteColors[7] = 16183694;
        colors[0] = 255;
        colors[1] = 16711680;
        colors[2] = 16776960;
        colors[3] = 65280;
        colors[4] = 11141120;
        colors[5] = 16711935;

        // Eight directions, clockwise from up
        dirX[0] = 0;
        // Screen y grows downward, so "up" is a negative y step.
        dirY[0] = -randomSpeed();
        dirX[1] = randomSpeed();
        dirY[1] = -randomSpeed();
        dirX[2] = randomSpeed();
        dirY[2] = 0;
        dirX[3] = randomSpeed();
        dirY[3] = randomSpeed();
        dirX[4] = 0;
        dirY[4] = randomSpeed();
        dirX[5] = -randomSpeed();
        dirY[5] = randomSpeed();
        dirX[6] = -randomSpeed();
        dirY[6] = 0;
        dirX[7] = -randomSpeed();
        dirY[7] = -randomSpeed();

        // Slots 14 to 17 keep Java's default of 0.
        menuPositions = new int[20];
        menuPositions[0] = 2;
        menuPositions[1] = 2;
        menuPositions[2] = 7;
        menuPositions[3] = 2;
        menuPositions[4] = 14;
        menuPositions[5] = 18;
        menuPositions[6] = 2;
        menuPositions[7] = 22;
        menuPositions[8] = 7;
        menuPositions[9] = 22;
        menuPositions[10] = 23;
        menuPositions[11] = 24;
        menuPositions[12] = renderer.centerX;
        menuPositions[13] = renderer.height - 5;
        menuPositions[18] = 19;
        menuPositions[19] = 17;

        // Three rows of six frames: 16x15, 10x10 and 7x7
        int largeX = 0;
        int mediumX = 0;
        int smallX = 0;
        for (int frameIndex = 0; frameIndex < 6; frameIndex++) {
            frameX[frameIndex] = largeX;
            frameY[frameIndex] = 0;
            frameX[frameIndex + 6] = mediumX;
            // The rows stack by height: large frames sit at y 0, medium at 15 (the large height),
            // and small at 25 = 15 + 10.
            frameY[frameIndex + 6] = 15;
            frameX[frameIndex + 12] = smallX;
            frameY[frameIndex + 12] = 25;
            frameW[frameIndex] = 16;
            frameH[frameIndex] = 15;
            frameW[frameIndex + 6] = 10;
            frameH[frameIndex + 6] = 10;
            frameW[frameIndex + 12] = 7;
            frameH[frameIndex + 12] = 7;
            largeX += 16;
            mediumX += 10;
            smallX += 7;
        }
        levelScores[0] = 0;
        musicOn = true;
        loadSavedData();
        // The resource is cast to Image, so any other type stored there throws ClassCastException.
        // headerImage starts as the same object.
        textImage = (Image) renderer.loadResource(19);
        headerImage = textImage;
        // These assignments run after loadSavedData, so these fields always start at these values
        // whatever it read into them.
        mode = -1;
        state = -1;
        this.nextMode = 3;
        nextState = 99;
        transition = 1;
        saveEnabled = true;
        blocked = true;
        newGame = false;
        resetOutfitEdits();
        effectSize = 2592;
        particles = new int[effectSize];

        // Six source rectangles (x, y, w, h) per tile shape
        rectsSmall = new int[24];
        rectsBig = new int[24];
        rectsTall = new int[24];
        rectsWide = new int[24];
        int tileX = 0;
        int squareX = 0;
        int squareY = 0;
        int tallX = 0;
        int tallY = 0;
        int wideX = 0;
        int wideY = 0;
        // Worked positions: small tiles sit in one row at x 9, 23 ... 79, y 121. Square tiles fill
        // two columns (x 31, 62) over y 0, 31 and 62. Tall tiles fill two columns (x 3, 17) over
        // the same y values. Wide tiles fill three columns (x 0, 31, 62) over y 93 and 107.
        for (int rect = 0; rect < 24; rect += 4) {
            rectsSmall[rect] = tileX + 9;
            rectsSmall[rect + 1] = 121;
            rectsSmall[rect + 2] = 14;
            rectsSmall[rect + 3] = 14;
            rectsBig[rect] = squareX + 31;
            rectsBig[rect + 1] = squareY;
            rectsBig[rect + 2] = 31;
            rectsBig[rect + 3] = 31;
            rectsTall[rect] = tallX + 3;
            rectsTall[rect + 1] = tallY;
            rectsTall[rect + 2] = 14;
            rectsTall[rect + 3] = 31;
            rectsWide[rect] = wideX;
            rectsWide[rect + 1] = wideY + 93;
            rectsWide[rect + 2] = 31;
            rectsWide[rect + 3] = 14;
            tileX += 14;
            // A column wraps when the next x would reach the limit: 62 for squares and 28 for tall
            // tiles give two columns each, and 93 for wide tiles gives three.
            if (squareX + 31 == 62) {
                squareX = 0;
                squareY += 31;
            } else {
                squareX += 31;
            }
            if (tallX + 14 == 28) {
                tallX = 0;
                tallY += 31;
            } else {
                tallX += 14;
            }
            if (wideX + 31 == 93) {
                wideX = 0;
                wideY += 14;
            } else {
                wideX += 31;
            }
        }
        offsetX = new int[40];
        offsetY = new int[40];
        offsetX[0] = -13;
        offsetX[1] = -16;
        offsetX[2] = -16;
        offsetX[3] = -14;
        offsetX[4] = -14;
        offsetX[5] = 0;
        offsetX[6] = -3;
        offsetX[7] = 0;
        offsetX[8] = -4;
        offsetX[9] = -2;
        offsetX[10] = -8;
        offsetX[11] = -4;
        offsetX[12] = -5;
        offsetX[13] = -8;
        offsetX[14] = -9;
        offsetX[15] = -3;
        offsetX[16] = -31;
        offsetX[17] = -19;
        offsetX[18] = -24;
        offsetX[19] = 6;
        offsetX[20] = 0;
        offsetX[21] = -15;
        offsetX[22] = -16;
        offsetX[23] = -16;
        offsetX[24] = -14;
        offsetX[25] = 0;
        offsetX[26] = -8;
        offsetX[27] = -15;
        offsetX[28] = 10;
        offsetX[29] = -5;
        offsetX[30] = 0;
        offsetX[31] = -10;
        offsetX[32] = -10;
        offsetX[33] = -10;
        offsetX[34] = -10;
        offsetX[35] = 0;
        offsetX[36] = -12;
        offsetX[37] = -9;
        offsetX[38] = -11;
        offsetX[39] = -12;
        offsetY[0] = -56;
        offsetY[1] = -55;
        offsetY[2] = -56;
        offsetY[3] = -55;
        offsetY[4] = -56;
        offsetY[5] = 0;
        offsetY[6] = -48;
        offsetY[7] = -46;
        offsetY[8] = -46;
        offsetY[9] = -47;
        offsetY[10] = -42;
        offsetY[11] = -41;
        offsetY[12] = -42;
        offsetY[13] = -43;
        offsetY[14] = -42;
        offsetY[15] = -80;
        offsetY[16] = -75;
        offsetY[17] = -75;
        offsetY[18] = -75;
        offsetY[19] = -84;
        offsetY[20] = 0;
        offsetY[21] = -56;
        offsetY[22] = -61;
        offsetY[23] = -53;
        offsetY[24] = -57;
        offsetY[25] = 0;
        offsetY[26] = -34;
        offsetY[27] = -37;
        offsetY[28] = -34;
        offsetY[29] = -41;
        offsetY[30] = 0;
        offsetY[31] = -35;
        offsetY[32] = -35;
        offsetY[33] = -35;
        offsetY[34] = -35;
        offsetY[35] = 0;
        offsetY[36] = -24;
        offsetY[37] = -32;
        offsetY[38] = -30;
        offsetY[39] = -24;
    }

    private void buildMenus() {
        codeTable = new int[maxMenuItems];
        // Every slot starts at -1, the same "none" value the add methods store, so slots past the
        // last item read -1.
        for (int i = 0; i < maxMenuItems; i++) {
            codeTable[i] = -1;
        }
        // labelTable is not prefilled, so slots past the last link read 0.
        labelTable = new int[maxLinks];
        languageMenuId = addMenuItem(3, 160, -1, -1, -1, -1, 0);
        mainMenuId = addMenuItem(3, 100, 18, -1, 3, -1, 0);
        int playMenu = addMenuItem(3, 101, 19, mainMenuId, 3, -1, 0);
        int optionsMenu = addMenuItem(3, 102, 21, mainMenuId, 3, -1, 0);
        int helpTopics = addMenuItem(3, 103, 22, mainMenuId, 3, -1, 0);
        exitSplashId = addMenuItem(3, 171, -1, -1, -1, -1, -1);
        quitMenuId = addMenuItem(3, 106, 23, mainMenuId, 3, exitSplashId, 0);
        // webLinkMenuId and demoNoticeId are assigned only under these flags, and every later use of
        // them sits behind the same test.
        if (hasMenuOption) {
            if (hasItem) {
                webLinkMenuId = addMenuItem(3, 170, 104, mainMenuId, 3, -1, 0);
            } else {
                webLinkMenuId = addMenuItem(3, 170, 103, mainMenuId, 3, -1, 0);
            }
        }
        if (hasItem) {
            demoNoticeId = addMenuItem(3, 173, -1, -1, -1, -1, -1);
        }
        musicQuestionId = addMenuItem(3, 99, 16, -1, -1, -1, 0);
        // mainMenuId was created with -1 in slot 3; this stores quitMenuId there.
        setBackTarget(mainMenuId, quitMenuId);
        interruptMenuId = addMenuItem(4, 51, 55, -1, -1, -1, 0);
        gamePauseMenuId = addMenuItem(2, 51, 55, -1, 3, -1, 0);
        addMenuItem(1, 1, 56, gamePauseMenuId, 3, -1, 0);
        int restartMenu = addMenuItem(2, 52, 57, gamePauseMenuId, 3, -1, 0);
        int quitMenu = addMenuItem(2, 53, 58, gamePauseMenuId, 3, -1, 0);
        int gameMusicMenu = addMenuItem(2, 54, 59, gamePauseMenuId, 3, -1, 0);
        int gameHelpTopics = addMenuItem(2, 55, 60, gamePauseMenuId, 3, -1, 0);
        int statsPage = addMenuItem(3, 107, 31, playMenu, 3, -1, -1);
        saveChangesMenuId = addMenuItem(3, 109, 1, -1, -1, -1, 0);
        int dressUpMenu = addMenuItem(3, 108, 20, -1, -1, saveChangesMenuId, 0);
        int resetMenu = addMenuItem(3, 113, 33, optionsMenu, 3, -1, 0);
        // Built with the same arguments as languageMenuId, but it is a separate item with its own links.
        resetLanguageMenuId = addMenuItem(3, 160, -1, -1, -1, -1, 0);
        int levelMenu = addMenuItem(3, 115, 40, playMenu, 3, -1, 0);
        int stageMenu = addMenuItem(3, 116, 50, levelMenu, 3, -1, 0);
        int rulesPage = addMenuItem(3, 120, 34, helpTopics, 3, -1, -1);
        int controlsPage = addMenuItem(3, 121, 35, helpTopics, 3, -1, -1);
        int stagesPage = addMenuItem(3, 122, 36, helpTopics, 3, -1, -1);
        int rewardsPage = addMenuItem(3, 127, 38, helpTopics, 3, -1, -1);
        // Stays -1 when hasMenuOption is false; it is linked only under that flag.
        int extraOption = -1;
        if (hasMenuOption) {
            if (hasItem) {
                extraOption = addMenuItem(3, 172, 104, helpTopics, 3, -1, -1);
            } else {
                extraOption = addMenuItem(3, 172, 103, helpTopics, 3, -1, -1);
            }
        }
        int aboutPage = addMenuItem(3, 104, 37, mainMenuId, 3, -1, -1);
        int gameRulesPage = addMenuItem(2, 123, 34, gameHelpTopics, 3, -1, -1);
        int gameControlsPage = addMenuItem(2, 124, 35, gameHelpTopics, 3, -1, -1);
        int gameStagesPage = addMenuItem(2, 125, 36, gameHelpTopics, 3, -1, -1);
        int gameAboutPage = addMenuItem(2, 126, 37, gameHelpTopics, 3, -1, -1);
        newGameId = addMenuItem(3, 114, 41, mainMenuId, 3, levelMenu, 0);
        gameplayId = addMenuItem(1, 1, -1, gamePauseMenuId, 8, -1, -1);
        // gamePauseMenuId and gameplayId now hold each other in slot 3, since gameplayId was created with
        // gamePauseMenuId as its parentId.
        setBackTarget(gamePauseMenuId, gameplayId);
        puzzleClearMenuId = addMenuItem(3, 117, 70, levelMenu, 3, -1, 0);
        timedClearMenuId = addMenuItem(3, 117, 70, stageMenu, 3, -1, 0);
        failMenuId = addMenuItem(3, 118, 71, -1, -1, -1, 0);
        puzzleRewardMenuId = addMenuItem(3, 119, 62, -1, -1, -1, 0);
        timedRewardMenuId = addMenuItem(3, 119, 62, -1, -1, -1, 0);
        // Each item's links are added back to back, so an item's first..last range covers only its
        // own links. Adding a link later for an earlier item would stretch that range over other
        // items' links.
        addMenuLink(musicQuestionId, 17, mainMenuId);
        addMenuLink(musicQuestionId, 6, mainMenuId);
        addMenuLink(musicQuestionId, 7, mainMenuId);
        addMenuLink(puzzleClearMenuId, 73, levelMenu);
        addMenuLink(puzzleClearMenuId, 75, mainMenuId);
        addMenuLink(timedClearMenuId, 74, stageMenu);
        addMenuLink(timedClearMenuId, 75, mainMenuId);
        addMenuLink(failMenuId, 77, gameplayId);
        addMenuLink(failMenuId, 74, stageMenu);
        addMenuLink(puzzleRewardMenuId, 72, puzzleClearMenuId);
        addMenuLink(puzzleRewardMenuId, 76, puzzleClearMenuId);
        addMenuLink(timedRewardMenuId, 72, timedClearMenuId);
        addMenuLink(timedRewardMenuId, 76, timedClearMenuId);
        addMenuLink(mainMenuId, 19, playMenu);
        addMenuLink(mainMenuId, 20, dressUpMenu);
        addMenuLink(mainMenuId, 21, optionsMenu);
        addMenuLink(mainMenuId, 22, helpTopics);
        addMenuLink(mainMenuId, 37, aboutPage);
        if (hasMenuOption) {
            if (hasItem) {
                addMenuLink(mainMenuId, 104, webLinkMenuId);
            } else {
                addMenuLink(mainMenuId, 103, webLinkMenuId);
            }
        }
        addMenuLink(mainMenuId, 23, quitMenuId);
        // One link per enabled language, labelled 11 to 15 by languageCodes index, all leading to
        // musicQuestionId.
        for (int lang = 0; lang < languageCount; lang++) {
            addMenuLink(languageMenuId, 11 + enabledLanguages[lang], musicQuestionId);
        }
        addMenuLink(playMenu, 30, levelMenu);
        addMenuLink(playMenu, 31, statsPage);
        // linkOffset keeps this link's offset in labelTable, not an item id.
        linkOffset = addMenuLink(saveChangesMenuId, 4, mainMenuId);
        addMenuLink(saveChangesMenuId, 5, mainMenuId);
        addMenuLink(resetMenu, 39, resetLanguageMenuId);
        // resetLanguageMenuId gets one link per language. With a single language it is skipped, and label 4
        // leads straight back to optionsMenu.
        if (languageCount > 1) {
            addMenuLink(resetMenu, 4, resetLanguageMenuId);
        } else {
            addMenuLink(resetMenu, 4, optionsMenu);
        }
        addMenuLink(resetMenu, 5, optionsMenu);
        for (int lang = 0; lang < languageCount; lang++) {
            addMenuLink(resetLanguageMenuId, 11 + enabledLanguages[lang], optionsMenu);
        }
        addMenuLink(optionsMenu, 32, -1);
        addMenuLink(optionsMenu, 6, -1);
        addMenuLink(optionsMenu, 7, -1);
        addMenuLink(optionsMenu, 33, resetMenu);
        addMenuLink(helpTopics, 34, rulesPage);
        addMenuLink(helpTopics, 35, controlsPage);
        addMenuLink(helpTopics, 36, stagesPage);
        addMenuLink(helpTopics, 38, rewardsPage);
        if (hasMenuOption) {
            if (hasItem) {
                addMenuLink(helpTopics, 104, extraOption);
            } else {
                addMenuLink(helpTopics, 103, extraOption);
            }
        }
        addMenuLink(gameHelpTopics, 34, gameRulesPage);
        addMenuLink(gameHelpTopics, 35, gameControlsPage);
        addMenuLink(gameHelpTopics, 36, gameStagesPage);
        addMenuLink(gameHelpTopics, 37, gameAboutPage);
        // Label 4 of quitMenuId goes to demoNoticeId only when hasItem is true, the same condition
        // under which demoNoticeId was created.
        if (hasItem) {
            addMenuLink(quitMenuId, 4, demoNoticeId);
        } else {
            addMenuLink(quitMenuId, 4, exitSplashId);
        }
        addMenuLink(quitMenuId, 5, mainMenuId);
        if (hasMenuOption) {
            addMenuLink(webLinkMenuId, 112, -1);
            addMenuLink(webLinkMenuId, 4, -1);
            addMenuLink(webLinkMenuId, 5, mainMenuId);
        }
        // Eight links, labels 42 to 49, the same range init stores in topImageIds.
        for (int levelLabel = 42; levelLabel <= 49; levelLabel++) {
            addMenuLink(levelMenu, levelLabel, stageMenu);
        }
        addMenuLink(stageMenu, 51, gameplayId);
        addMenuLink(stageMenu, 52, gameplayId);
        addMenuLink(stageMenu, 53, gameplayId);
        addMenuLink(stageMenu, 54, gameplayId);
        addMenuLink(interruptMenuId, 56, mainMenuId);
        addMenuLink(gamePauseMenuId, 56, gameplayId);
        addMenuLink(gamePauseMenuId, 57, restartMenu);
        addMenuLink(gamePauseMenuId, 58, quitMenu);
        addMenuLink(gamePauseMenuId, 59, gameMusicMenu);
        addMenuLink(gamePauseMenuId, 60, gameHelpTopics);
        addMenuLink(quitMenu, 61, levelMenu);
        addMenuLink(quitMenu, 4, levelMenu);
        addMenuLink(quitMenu, 5, gamePauseMenuId);
        addMenuLink(restartMenu, 4, gameplayId);
        addMenuLink(restartMenu, 5, gamePauseMenuId);
        addMenuLink(gameMusicMenu, 32, gameMusicMenu);
        codeIndex = musicQuestionId;
    }

    // Each menu item takes ten ints; slots 7..9 hold its first, last and current link.
    private int addMenuItem(int screenMode, int screenCode, int titleText,
                            int backTarget, int leftIcon, int fallbackTarget, int rightIcon) {
        codeTable[menuWriteIndex] = screenMode;
        codeTable[menuWriteIndex + 1] = screenCode;
        codeTable[menuWriteIndex + 2] = titleText;
        codeTable[menuWriteIndex + 3] = backTarget;
        codeTable[menuWriteIndex + 4] = leftIcon;
        codeTable[menuWriteIndex + 5] = fallbackTarget;
        codeTable[menuWriteIndex + 6] = rightIcon;
        // A new item has no links yet; addMenuLink fills slots 7 to 9.
        codeTable[menuWriteIndex + 7] = -1;
        codeTable[menuWriteIndex + 8] = -1;
        codeTable[menuWriteIndex + 9] = -1;
        // The returned id is the item's offset in codeTable, a multiple of 10. The first item gets
        // 0, so -1, not 0, is the "no item" value in the other slots.
        menuWriteIndex += 10;
        return menuWriteIndex - 10;
    }

    /**
     * Writes slot 3, the slot addMenuItem fills from parentId, replacing whatever was passed
     * there.
     */
    private void setBackTarget(int menuItemId, int targetId) {
        codeTable[menuItemId + 3] = targetId;
    }

    /**
     * Writes slot 2, the slot addMenuItem fills from arg1.
     */
    private void setItemTitle(int menuItemId, int titleText) {
        codeTable[menuItemId + 2] = titleText;
    }

    /**
     * A link is two ints in labelTable: a label and a target. The first link for an item sets both
     * its first and current slots, and every link moves the last slot. The returned value is the
     * link's offset in labelTable, always even.
     */
    private int addMenuLink(int menuItemId, int labelId, int targetId) {
        labelTable[linkWriteIndex] = labelId;
        labelTable[linkWriteIndex + 1] = targetId;
        if (codeTable[menuItemId + 7] == -1) {
            codeTable[menuItemId + 7] = linkWriteIndex;
            codeTable[menuItemId + 9] = linkWriteIndex;
        }
        codeTable[menuItemId + 8] = linkWriteIndex;
        linkWriteIndex += 2;
        return linkWriteIndex - 2;
    }

	private void loadLevel(int level, int sub, int levelMode)
	{
		this.level = level;
		stage = sub;
		gameMode = levelMode;
		blinkTick = 1;
		selectedTile = -1;
		// Cursor and pair are saved before the level changes; the board itself is rebuilt later by
		// initializeLevel.
		prevSelLeft = selLeft;
		prevSelTop = selTop;
		prevSelRight = selRight;
		prevSelBottom = selBottom;
		state = 1;
		prevState = state;
		nextState = state;
		selectionActive = false;
		paused = false;
		regionPending = false;
	}

	private void initializeLevel()
	{
		for (int i = 0; i < 396; i++) {
			cells[i] = -1;
			cellQueue[i] = -1;
		}
		for (int i = 0; i < 11; i++) {
			colorCounts[i] = 0;
			swapBuffer[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			columnCounts[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			columnLastColors[i] = -1;
		}
		effectSize = 2592;
		for (int i = 0; i < effectSize; i++) {
			particles[i] = -1;
		}
		fillCount = 0;
		endDelay = 0;
		if (gameMode == 1)
		{
			byte[] data = (byte[]) GameCanvas2.unpack(renderer.loadResource(6));
			// Each level holds 4 sublevels of 57 units after a 32-unit header; level 1, sub 2
			// gives 32 + 6 * 57 = 374.
			int base = 32 + ((level << 2) + stage) * 57;
			timeLimit = renderer.readField(data, 720896, base);
			baseTimeDrain = renderer.readField(data, 131083, base);
			timeDrain = baseTimeDrain;
			baseDrainInterval = renderer.readField(data, 524301, base);
			drainInterval = baseDrainInterval;
			bonusGoal = renderer.readField(data, 393237, base);
			comboLimit = renderer.readField(data, 131099, base);
			chainBonus = renderer.readField(data, 262173, base);
			colorCount = renderer.readField(data, 196641, base);
			squareChance = renderer.readField(data, 327716, base);
			vPairChance = renderer.readField(data, 327721, base);
			hPairChance = vPairChance;
			renderer.readField(data, 196654, base);
			stageDifficulty = renderer.readField(data, 196657, base);
			pairLimit = renderer.readField(data, 196660, base);
			squareLimit = renderer.readField(data, 131127, base);
			blinkTick = 1;
			spreadChance = 30;
		}
		else
		{
			colorCount = 6;
			spreadChance = 100;
		}
		// Outside stage 1 timeLimit is not reread here, so the value left by the last stage 1
		// load is used.
		timeBarScale = fixedDivide(timeLimit, barWidth);
		if (gameMode == 1) {
			timeLeft = fixedDivide(timeLimit, 3);
		} else {
			// Shifting by 16 multiplies by 65536, so 3 becomes 196608.
			timeLeft = timeLimit << 16;
		}
		timeBar = fixedDivide(timeLeft, timeBarScale);
		playerMove = false;
		blocked = false;
		recordSet = false;
		levelComplete = false;
		levelPrepared = false;
		rotationStarted = true;
		firstSetPlaced = false;
		clockRunning = true;
		selectionActive = false;
		secondSetPlaced = false;
		playStarted = false;
		clearFrame = 0;
		squaresCleared = 0;
		pairsCleared = 0;
		specialsCleared = 0;
		playerCleared = 0;
		cascadeCleared = 0;
		animFrame = 0;
		moveCount = 0;
		specialDelay = 0;
		selLeft = 0;
		selTop = 0;
		selRight = selLeft;
		selBottom = selTop;
		selRight++;
		selBottom++;
		pivotCol = selLeft;
		pivotRow = selTop;
		// Each row is 66 ints and each cell 11, so cell (x, y) starts at y * 66 + x * 11.
		cursorOffset = selTop * 66 + selLeft * 11;
		resetCursor();
		score = 0;
		touchRow = 0;
		moveMode = -1;
		savedSubStep = -1;
		stepKind = -1;
		subStep = -1;
		pairCount = 0;
		squareCount = 0;
		clearedCells = 0;
		activeColors = colorCount;
		for (int i = 0; i < 7; i++) {
			boardColorCounts[i] = 0;
		}
		locksPerDrain = 1;
		lockThreshold = 200;
		lockedCells = 0;
		if (gameMode == 2)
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
					selLeft = col;
					selRight = selLeft + 1;
					selTop = row;
					selBottom = selTop + 1;
					found = true;
					break;
				}
				if (found) {
					break;
				}
			}
			// Integer division: barWidth 176 with maxMoves 16 gives barScale 12. maxMoves from the
			// stage data must not be 0.
			barScale = barWidth / maxMoves + 1;
			silverMark = barScale * silverMoves;
			goldMark = barScale * goldMoves;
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
						updateMatchColors();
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
						queuePiece(col, colOffset, rightFree, aboveFree, aboveRightFree);
						landPiece(row, 0, colOffset);
						// Reset the drop counters of this column and, unless it is the last, of
						// the one to its right.
						columnCounts[col] = 0;
						if (col + 1 != 6) {
							columnCounts[col + 1] = 0;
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
						int matches = countHorizontal(row, col, color, -1);
						// Try each following color, wrapping modulo activeColors, until fewer than
						// 3 match or the colors run back to the first one; at most activeColors -
						// 1 changes.
						while (matches >= 3 && (nextColor = (nextColor + 1) % activeColors) != firstColor) {
							cells[cell] = nextColor;
							cells[cell + 1] = cells[cell];
							matches = countHorizontal(row, col, nextColor, -1);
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
						for (int matches = countVertical(row, col, color, -1); matches >= 3 && (nextColor = (nextColor + 1) % activeColors) != firstColor; matches = countVertical(row, col, nextColor, -1)) {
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
			cellQueue[i] = -1;
		}
		for (int i = 0; i < 6; i++) {
			columnCounts[i] = 0;
		}
		pauseStartTime = 0L;
		waitStartTime = 0L;
		// Timestamps are taken after the board is built, so the time spent loading is not counted.
		levelStartTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
		elapsedTime = startTime;
	}

	private void loadStage()
	{
		byte[] data = (byte[]) GameCanvas2.unpack(renderer.loadResource(7));
		int index = 32 + (level << 3);
		// The 8-bit value at 32 + level * 8 gives the stage start in steps of 8, past a 96-unit
		// offset; a value of 5 gives base 136.
		int base = renderer.readBits(data, index, 8) << 3;
		base += 96;
		maxMoves = renderer.readField(data, 327680, base);
		silverMoves = renderer.readField(data, 262149, base);
		goldMoves = renderer.readField(data, 196617, base);
		bronzeBonus = renderer.readField(data, 655372, base);
		silverBonus = renderer.readField(data, 720918, base);
		goldBonus = renderer.readField(data, 852001, base);
		int cellCount = renderer.readField(data, 327726, base);
		// Skip the seven header fields by their widths so pos lands on the first cell entry; each
		// entry takes 11 units.
		int pos = base + GameCanvas2.fieldWidth(327680) + GameCanvas2.fieldWidth(262149) + GameCanvas2.fieldWidth(196617) + GameCanvas2.fieldWidth(655372) + GameCanvas2.fieldWidth(720918) + GameCanvas2.fieldWidth(852001) + GameCanvas2.fieldWidth(327726);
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

	private void loadItemTable()
	{
		byte[] data = (byte[]) GameCanvas2.unpack(renderer.loadResource(5));
		int pos = 32;
		int entry = 0;
		for (int n = 0; n < 40; n++) {
			itemTable[entry] = renderer.readField(data, 196608, pos);
			itemTable[entry + 2] = renderer.readField(data, 262147, pos);
			itemTable[entry + 3] = renderer.readField(data, 262151, pos);
			// Every fifth entry (0, 5, 10, ...) starts as found, leaving 32 of 40 to collect. Each
			// entry is 4 ints: id, found flag, level, stage.
			if (n % 5 == 0) {
				itemTable[entry + 1] = 1;
			} else {
				itemTable[entry + 1] = 0;
			}
			pos += 11;
			entry += 4;
		}
	}

	// marks the item of the given level and stage as found; -1 if none or already found
	private int takeItemAt(int group, int stage)
	{
		// Only the first entry for the group and stage is considered, so an already found entry
		// there hides any later one for the same group and stage.
		for (int entry = 0; entry < 160; entry += 4) {
			if (group == itemTable[entry + 2] && stage == itemTable[entry + 3]) {
				if (itemTable[entry + 1] == 0) {
					itemTable[entry + 1] = 1;
					return entry;
				}
				return -1;
			}
		}
		return -1;
	}

	private boolean allItemsFound()
	{
		// True only when all 40 entries have their found flag set.
		for (int entry = 0; entry < 160; entry += 4) {
			if (itemTable[entry + 1] == 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isNameBlank()
	{
		for (int i = 0; i < 10; i++) {
			if (nameBuffer[i] != 95) {
				return false;
			}
		}
		return true;
	}

	private int lastUnlockedLevel()
	{
		// Records are 4 ints apart. Returns the index just before the first record starting with
		// -1: -1 if record 0 is unused, 7 if all 8 are used.
		for (int i = 0; i < 8; i++) {
			if (levelScores[i << 2] == -1) {
				return i - 1;
			}
		}
		return 7;
	}

	private void wearItem(int index)
	{
		// index is an offset into itemTable, a multiple of 4; it is stored under the item's id in
		// both wornItems and editedItems before saving.
		int id = itemTable[index];
		wornItems[id] = index;
		editedItems[id] = wornItems[id];
		saveRecords();
	}

	public final void changeLanguage(int language)
	{
		renderer.texts = null;
		this.currentLanguage = language;
		switch (this.currentLanguage)
		{
		case 0:
			renderer.loadTexts(renderer.loadResource(0));
			break;
		case 1:
			renderer.loadTexts(renderer.loadResource(1));
			break;
		case 2:
			renderer.loadTexts(renderer.loadResource(2));
			break;
		case 3:
			renderer.loadTexts(renderer.loadResource(3));
			break;
		case 4:
			renderer.loadTexts(renderer.loadResource(4));
			break;
		default:
			renderer.loadTexts(renderer.loadResource(0));
			this.currentLanguage = -1;
			break;
		}
		// An unknown language loads the first text set but stops here, since languageCodes has no
		// entry for -1.
		if (this.currentLanguage == -1) {
			return;
		}
		renderer.url = renderer.midlet.getAppProperty("C2M-URL-" + languageCodes[this.currentLanguage]);
		// A missing or empty URL hides the menu option; a present one leaves both flags as they
		// were.
		if (renderer.url == null || renderer.url.length() == 0) {
			hasMenuOption = false;
			canJump = false;
		}
		if (!hasItem)
		{
			String label = renderer.midlet.getAppProperty("C2M-Label-" + languageCodes[this.currentLanguage]);
			if (label != null && label.length() > 0)
			{
				byte[] data = new byte[12];
				int pos = 0;
				char[] hexDigits = new char[4];
				// The label always fills exactly 12 bytes: a shorter one is padded with 0, a
				// longer one is cut off.
				for (int i = 0; i < 12; i++) {
					if (label.length() <= pos) {
						data[i] = 0;
					} else if (label.charAt(pos) == '\\' && label.charAt(pos + 1) == 'u') {
						label.getChars(pos + 2, pos + 6, hexDigits, 0);
						int ch = Integer.parseInt(new String(hexDigits), 16);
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
				renderer.replaceText(103, 0, 12, data);
			}
			else
			{
				// trim trailing spaces and zeros from the stored label
				byte[] data;
				// Trailing bytes equal to 32 or 0 in record 103 are set to 0, scanning back until
				// another byte is met; the record is then written back as 12 bytes.
				for (int i = (data = renderer.getText(103)).length - 1; data[i] == 32 || data[i] == 0; i--) {
					data[i] = 0;
				}
				renderer.replaceText(103, 0, 12, data);
			}
		}
	}

    // Game screen state and key handling: menu navigation, name entry and level/stage selection.
    public final void handleKey(int keys) {
        if (keys == 0) {
            return;
        }
        // Input is taken only when no transition and no block animation (panelAnimState) is
        // running. Setting transition to 3 below is what blocks further keys.
        if ((transition == 0) && (panelAnimState == 0)) {
            // While a block is shown, all four direction keys are consumed here. On block 94 any
            // of them goes to editName(). Otherwise up and down scroll activePanel by 8, and left
            // and right do nothing.
            if ((this.lastBlockId != -1) && (((keys & this.renderer.keyDown) > 0) || ((keys & this.renderer.keyUp) > 0) || ((keys & this.renderer.keyLeft) > 0) || ((keys & this.renderer.keyRight) > 0))) {
                if (this.lastBlockId == 94) {
                    editName();
                    return;
                }
                if ((keys & this.renderer.keyDown) > 0) {
                    this.activePanel.scroll(8);
                } else if ((keys & this.renderer.keyUp) > 0) {
                    this.activePanel.scroll(-8);
                }
                return;
            }
            switch (this.mode) {
                case 1:
                    if (this.lastBlockId != -1) {
                        if (((keys & 0x40) <= 0) && ((keys & this.renderer.keyFire) <= 0) && ((keys & 0x80) <= 0)) {
                            break;
                        }
                        if ((this.lastBlockId == 86) || (this.lastBlockId == 87) || (this.lastBlockId == 88) || (this.lastBlockId == 89)) {
                            // Before the 0x800 flag is set, blocks 86 to 89 on level 7 stage 3
                            // only swap to block 90 or 91 and redraw. They return without starting
                            // the closing animation.
                            if ((this.level == 7) && (this.stage == 3) && ((this.flags & 0x800) == 0)) {
                                if (allItemsFound()) {
                                    this.lastBlockId = 91;
                                } else {
                                    // Copy the entered name into the text table at the language's offsets
                                    if (this.currentLanguage == 0) {
                                        this.renderer.replaceText(90, 160, 10, this.nameBuffer);
                                        // j is the count of unused characters out of 10, and the
                                        // second copy starts j places earlier so its end lands at
                                        // a fixed spot. For example, a 6-character name gives j =
                                        // 4, and with variant 0 it is written at 256.
                                        int j = 10 - GameCanvas2.measureName(this.nameBuffer, 10);
                                        this.renderer.replaceText(90, 260 - j, 10, this.nameBuffer);
                                    } else if (this.currentLanguage == 1) {
                                        this.renderer.replaceText(90, 176, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.measureName(this.nameBuffer, 10);
                                        this.renderer.replaceText(90, 264 - j, 10, this.nameBuffer);
                                    } else if (this.currentLanguage == 2) {
                                        this.renderer.replaceText(90, 156, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.measureName(this.nameBuffer, 10);
                                        this.renderer.replaceText(90, 234 - j, 10, this.nameBuffer);
                                    } else if (this.currentLanguage == 3) {
                                        this.renderer.replaceText(90, 131, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.measureName(this.nameBuffer, 10);
                                        this.renderer.replaceText(90, 234 - j, 10, this.nameBuffer);
                                    } else if (this.currentLanguage == 4) {
                                        this.renderer.replaceText(90, 162, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.measureName(this.nameBuffer, 10);
                                        this.renderer.replaceText(90, 237 - j, 10, this.nameBuffer);
                                    }
                                    this.lastBlockId = 90;
                                }
                                reopenPanel();
                                break;
                            }
                        } else {
                            if (this.lastBlockId == 91) {
                                this.lastBlockId = 90;
                            }
                            // The shift binds looser than the subtraction, so this sets bit
                            // (lastBlockId - 79). Block 91 was turned into 90 first, so it sets
                            // bit 11, which is the 0x800 flag tested above.
                            this.flags |= 1 << this.lastBlockId - 79;
                            this.panelAnimState = 4;
                            resumeClock();
                            break;
                        }
                        this.panelAnimState = 4;
                        resumeClock();
                        break;
                    }
                    // With no block shown, 0x20 or 0x80 calls pause(). Any other key goes to
                    // processKey, except in states 12 to 15.
                    if (((keys & 0x20) <= 0) && ((keys & 0x80) <= 0)) {
                        if ((this.state != 12) && (this.state != 13) && (this.state != 14) && (this.state != 15)) {
                            processKey(keys);
                        }
                        break;
                    }
                    pause();
                    break;
                case 5:
                    if (((keys & this.renderer.keyFire) > 0) || ((keys & 0x20) > 0) || ((keys & 0x80) > 0)) {
                        this.renderer.exit();
                    }
                    break;
                case 2:
                case 3:
                    if ((keys & 0x80) > 0) {
                        int k = 0;
                        // On block 94, back overwrites the current character and moves left. At
                        // position 0 it steps back a block instead.
                        if ((this.state == 114) && (this.lastBlockId == 94)) {
                            this.nameBuffer[this.nameCursor] = 95;
                            if (this.nameCursor > 0) {
                                this.nameCursor -= 1;
                            } else {
                                this.lastBlockId -= 1;
                                reopenPanel();
                            }
                        } else if ((this.state == 114) && (this.lastBlockId != 93)) {
                            this.lastBlockId -= 1;
                            reopenPanel();
                        } else if ((this.lastBlockId != -1) && (this.state != 114)) {
                            this.flags |= 1 << this.lastBlockId - 79;
                            this.panelAnimState = 4;
                        } else {
                            this.running = false;
                            // The record's own back target is the default. The screens checked
                            // below replace it.
                            k = this.codeTable[(this.codeIndex + 3)];
                            if ((this.state == 108) && (!itemsChanged())) {
                                k = this.mainMenuId;
                            } else if (this.state == 100) {
                                k = this.quitMenuId;
                            } else if ((this.state == 106) && (this.prevState == 99)) {
                                this.running = true;
                                k = this.musicQuestionId;
                            } else if (this.state == 119) {
                                this.running = true;
                                if (this.stage == 3) {
                                    k = this.puzzleClearMenuId;
                                } else {
                                    k = this.timedClearMenuId;
                                }
                            }
                            if (k > -1) {
                                this.transition = 3;
                                this.nextMode = this.codeTable[k];
                                this.nextState = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            }
                        }
                    } else if (((keys & this.renderer.keyFire) > 0) || ((keys & 0x40) > 0)) {
                        this.running = true;
                        if (this.state == 160) {
                            changeLanguage(this.enabledLanguages[(this.menuPanel.getSelected() - 1)]);
                        }
                        // Item values step by 2, so this matches when the second item of screen
                        // 170 is selected.
                        if ((this.state == 170) && (this.codeTable[(this.codeIndex + 9)] == this.codeTable[(this.codeIndex + 7)] + 2)) {
                            this.renderer.openUrlOnExit = true;
                            this.renderer.exit();
                        } else if ((this.state == 171) && (this.canJump) && (!this.hasItem)) {
                            this.renderer.exit();
                        } else if (this.state == 173) {
                            this.transition = 3;
                            this.nextState = 171;
                        } else if ((this.state == 114) && (this.lastBlockId < 97)) {
                            // On block 94 the step forward is held back until the name is not
                            // blank. Block 97 is the last one stepped to.
                            if ((this.lastBlockId != 94) || (!isNameBlank())) {
                                this.lastBlockId += 1;
                            }
                            reopenPanel();
                        } else if ((this.lastBlockId != -1) && (this.state != 114)) {
                            this.flags |= 1 << this.lastBlockId - 79;
                            this.panelAnimState = 4;
                            if (this.state == 119) {
                                saveRecords();
                            }
                        } else {
                            // Screen 115 reads levelScores at (item - 1) * 4 and screen 116 at level
                            // * 4 + item - 1, so levelScores holds four stages per level. For
                            // example, level 2 stage 3 reads index 10. An entry of -1 ignores the
                            // press.
                            if (((this.state == 115) && (this.levelScores[(this.menuPanel.getSelected() - 1 << 2)] == -1)) || ((this.state == 116) && (this.levelScores[((this.level << 2) + this.menuPanel.getSelected() - 1)] == -1))) {
                                break;
                            }
                            // Confirming block 97 sets flag 0x40000 (1 << 18) and closes the block
                            // sequence. Until that flag is set, the first item on screens 100 and
                            // 101 leads to newGameId.
                            if ((this.state == 114) && (this.lastBlockId == 97)) {
                                this.flags |= 262144;
                                this.lastBlockId = -1;
                                this.activePanel = null;
                                this.panelAnimStep = this.slideStep;
                            } else if ((this.state == 113) && (this.menuPanel.getSelected() == 2)) {
                                resetGame();
                            } else if ((this.state == 51) && (this.menuPanel.getSelected() == 1)) {
                                this.fuel = 10;
                            } else if (this.state == 102) {
                                // The second item starts player 9 only if it is not already on.
                                // Both this item and the third return before any screen change.
                                if ((this.menuPanel.getSelected() == 2) && (!this.musicOn)) {
                                    this.musicOn = true;
                                    loadPlayer(9);
                                    startPlayer();
                                    return;
                                }
                                if (this.menuPanel.getSelected() == 3) {
                                    this.musicOn = false;
                                    stopPlayer();
                                    return;
                                }
                            } else if (this.state == 54) {
                                if (this.menuPanel.getSelected() == 2) {
                                    this.musicOn = true;
                                    // Both the second and third items pick player 10 when
                                    // gameMode is 2 and player 8 otherwise. Only musicOn differs
                                    // between them.
                                    if (this.gameMode == 2) {
                                        loadPlayer(10);
                                        return;
                                    }
                                    loadPlayer(8);
                                    return;
                                }
                                if (this.menuPanel.getSelected() == 3) {
                                    this.musicOn = false;
                                    if (this.gameMode == 2) {
                                        loadPlayer(10);
                                        return;
                                    }
                                    loadPlayer(8);
                                    return;
                                }
                            } 

                            else if (this.state == 99) {
                                this.musicOn = (this.menuPanel.getSelected() == 2);
                            } 

                            else if ((this.state == 119) && (this.menuPanel.getSelected() - 1 == 0)) {
                                wearItem(this.rewardEntry);
                            } else if (this.state == 109) {
                                // Yes keeps the edited avatar parts and saves them; no drops the edits.
                                for (int n = 0; n < 8; n++) {
                                    if (this.menuPanel.getSelected() == 1) {
                                        this.wornItems[n] = this.editedItems[n];
                                    } else {
                                        this.editedItems[n] = this.wornItems[n];
                                    }
                                }
                                if (this.menuPanel.getSelected() == 1) {
                                    saveRecords();
                                }
                            }
                            int k;
                            if (((this.state == 100) && (this.menuPanel.getSelected() == 1) && ((this.flags & 0x40000) == 0)) || ((this.state == 101) && (this.menuPanel.getSelected() == 1) && ((this.flags & 0x40000) == 0))) {
                                k = this.newGameId;
                            } else if (((keys & 0x40) > 0) && (this.state == 108) && (!itemsChanged())) {
                                k = this.mainMenuId;
                            } else if ((this.state == 100) && (this.menuPanel.getSelected() == 1) && (this.newGame)) {
                                k = this.newGameId;
                            } else if ((this.state == 52) && (this.menuPanel.getSelected() == 1)) {
                                k = this.gameplayId;
                            } else if ((this.state == 106) && (this.prevState == 99) && (this.menuPanel.getSelected() == 2)) {
                                k = this.musicQuestionId;
                            } else {
                                this.linkOffset = this.codeTable[(this.codeIndex + 9)];
                                k = this.labelTable[(this.linkOffset + 1)];
                            }

                            // linkOffset keeps its value from an earlier press when a branch
                            // above picked k. While it is -1, that k is dropped and the record's
                            // +5 target is used instead.
                            if ((this.linkOffset > -1) && (k > -1)) {
                                this.transition = 3;
                                this.nextMode = this.codeTable[k];
                                this.nextState = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            } else if ((this.linkOffset == -1) && (k > -1)) {
                                k = this.codeTable[(this.codeIndex + 5)];
                                if (k > -1) {
                                    this.transition = 3;
                                    this.nextMode = this.codeTable[k];
                                    this.nextState = this.codeTable[(k + 1)];
                                    this.codeIndex = k;
                                }
                            }
                            // level and stage are stored after the move to the next record has
                            // already been set up. Holding an item with a filled slot then
                            // reroutes to screen 173 at demoNoticeId.
                            if (this.state == 115) {
                                this.level = (this.menuPanel.getSelected() - 1);
                                if ((this.hasItem) && (lastUnlockedLevel() > 0)) {
                                    this.transition = 3;
                                    this.nextState = 173;
                                    this.codeIndex = this.demoNoticeId;
                                }
                            } else if (this.state == 116) {
                                this.stage = (this.menuPanel.getSelected() - 1);
                            }
                        }
                    } else if ((keys & 0x20) > 0) {
                        if ((this.state == 114) && (this.lastBlockId != 93)) {
                            this.lastBlockId -= 1;
                            reopenPanel();
                        } else if ((this.state == 171) && (this.canJump) && (!this.hasItem)) {
                            this.renderer.openUrlOnExit = true;
                            this.renderer.exit();
                        } else if ((this.state == 173) && (this.canJump)) {
                            this.renderer.openUrlOnExit = true;
                            this.renderer.exit();
                        } else {
                            this.running = false;
                            int k = this.codeTable[(this.codeIndex + 3)];
                            if ((this.state == 106) && (this.prevState == 99)) {
                                this.running = true;
                                k = this.musicQuestionId;
                            } else if ((this.state == 51) && (this.menuPanel.getSelected() == 1)) {
                                this.fuel = 10;
                            }
                            if (k > -1) {
                                this.transition = 3;
                                this.nextMode = this.codeTable[k];
                                this.nextState = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            }
                        }
                    } else if ((keys & this.renderer.keyDown) > 0) {
                        if (this.state == 107) {
                            this.dialogPanel.scroll(8);
                        }
                        // If dialogPanel or activePanel is open, up and down do nothing more and
                        // return. That return skips clearing renderer.heldKeys.
                        if ((this.dialogPanel == null) && (this.activePanel == null)) {
                            if (this.state == 108) {
                                // On screen 108, up and down toggle editorRow between 0 and 1,
                                // which chooses the row that left and right act on.
                                this.editorRow = ((this.editorRow + 1) % 2);
                            } else if (this.codeTable[(this.codeIndex + 9)] > -1) {
                                int k = this.menuPanel.selectNext();
                                // This keeps the +9 slot in step with the new selection, using the
                                // record layout of +7 plus (item - 1) * 2.
                                this.codeTable[(this.codeIndex + 9)] = (this.codeTable[(this.codeIndex + 7)] + (k - 1 << 1));
                            }
                        } else {
                            return;
                        }
                    } else if ((keys & this.renderer.keyUp) > 0) {
                        if (this.state == 107) {
                            this.dialogPanel.scroll(-8);
                        }
                        if ((this.dialogPanel == null) && (this.activePanel == null)) {
                            if (this.state == 108) {
                                this.editorRow -= 1;
                                if (this.editorRow < 0) {
                                    this.editorRow = 1;
                                }
                            } else if (this.codeTable[(this.codeIndex + 9)] > -1) {
                                int k = this.menuPanel.selectPrevious();
                                this.codeTable[(this.codeIndex + 9)] = (this.codeTable[(this.codeIndex + 7)] + (k - 1 << 1));
                            }
                        } else {
                            return;
                        }
                    } else if ((keys & this.renderer.keyRight) > 0) {
                        if ((this.state != 115) && (this.state == 108)) {
                            if (this.editorRow == 0) {
                                // Row 0 cycles through the 8 entries of editedItems and moves the
                                // option cursor to that entry's stored option, value / 4 % 5.
                                this.selectedPart = ((this.selectedPart + 1) % 8);
                                buildStyleMenu();
                                this.partMenu.selectNext();
                                this.styleMenu.setSelected(this.editedItems[this.selectedPart] / 4 % 5);
                            } else if (this.editorRow == 1) {
                                int j = this.styleMenu.getSelected();
                                int k = this.styleMenu.selectNext();
                                this.editedItems[this.selectedPart] += (k - j << 2);
                                // Each option step is worth 4 and five options span 20. Moving
                                // right, a value reaching e * 20 + 40 drops by 20. For entry 1, 56
                                // + 4 = 60 becomes 40.
                                if (this.editedItems[this.selectedPart] == (this.selectedPart << 2) * 5 + 40) {
                                    this.editedItems[this.selectedPart] -= 20;
                                }
                            }
                        }
                    } else if (((keys & this.renderer.keyLeft) > 0) && (this.state != 115) && (this.state == 108)) {
                        if (this.editorRow == 0) {
                            this.selectedPart -= 1;
                            if (this.selectedPart < 0) {
                                this.selectedPart = 7;
                            }
                            buildStyleMenu();
                            this.partMenu.selectPrevious();
                            this.styleMenu.setSelected(this.editedItems[this.selectedPart] / 4 % 5);
                        } else if (this.editorRow == 1) {
                            int j = this.styleMenu.getSelected();
                            int k = this.styleMenu.selectPrevious();
                            this.editedItems[this.selectedPart] -= (j - k << 2);
                            // Moving left, a value below e * 20 rises by 20. For entry 2, 36
                            // becomes 56.
                            if (this.editedItems[this.selectedPart] < (this.selectedPart << 2) * 5) {
                                this.editedItems[this.selectedPart] += 20;
                            }
                        }
                    }
                break;
                // Only fire or 0x40 resumes play. This refills fuel to 10 and jumps back to the
                // record saved in savedCodeIndex.
                case 4:
                    if (((keys & this.renderer.keyFire) <= 0) && ((keys & 0x40) <= 0)) {
                        return;
                    }
                    this.fuel = 10;
                    this.codeIndex = this.savedCodeIndex;
                    this.transition = 3;
                    this.nextMode = this.codeTable[this.codeIndex];
                    this.nextState = this.codeTable[(this.codeIndex + 1)];
                    break;
                default:
                    break;
            }
            // The press is cleared only on paths that reach here. Early returns leave
            // renderer.heldKeys as it was.
            this.renderer.heldKeys = 0;
            return;
        }
    }

  /**
   * Moves a rectangle over a 6x6 board of cells, one step per call, and commits it only when it
   * fits the board, its shape rule and its walls. Only one direction key is handled per call,
   * checked in the order up, down, left, right. stepKind and subStep carry the step in progress
   * between frames, and selShape values 1-3 switch the key handling.
   */
  private void resizeSelection() {

	boolean shapeSet = false;
	if ((renderer.heldKeys & (renderer.keyUp | renderer.keyDown | renderer.keyLeft | renderer.keyRight)) == 0)
		return;

	// An all-zero rectangle counts as empty. A real rectangle starting at 0,0 always has editRight
	// and editBottom above zero, so it is never taken for empty.
	if((editLeft == 0) && (editTop == 0)) {
		if((editRight == 0) && (editBottom == 0)) { //nothing in progress: start from the last committed position
			editLeft = selLeft;
			editTop = selTop;
			editRight = selRight;
			editBottom = selBottom;

			stepKind = moveMode;
			subStep = savedSubStep;
		}
	}

    if ((renderer.heldKeys & renderer.keyUp) > 0) {

      if(selShape == 3) { //instant move

          if( (editRight < 6) && (editBottom < 6) && (editLeft > 0) && (editBottom == 6) || (editLeft == 0) && (editBottom < 6)) {
    		  editRight++;
    		  editBottom++;
        	  subStep = 14;
        	  stepKind = 10;
          }
          else if( (editLeft > 0) && (editBottom < 6) ) {
        	  editLeft--;
        	  editBottom++;
        	  subStep = 11;
        	  stepKind = 10;
          }

      }
      else {
      if(selShape == 2) {
    	  if( (editRight > 0) && (cells[cursorOffset+9] == 1) ) {
    		  stepKind = 0;
    	  }
    	  else stepKind = 2;
      }

    if (((stepKind == -1) || (stepKind == 1)) && (editBottom < 6)) {

    		editBottom++;

            if(editRight - editLeft == 1) {
            	// For a one-column rectangle this looks at the newly covered bottom cell. A type-1
            	// wall on side 2 there grows the rectangle one more row.
            	int cell = (editLeft * 11) + (editBottom - 1) * 66;

            	if( (cells[cell+2] == 1) && (cells[cell+9] == 2) ) {
            		editBottom++;
            	}
            }

    		stepKind = 1;
    }
    else if (((stepKind == -1) || (stepKind == 3)) && (editBottom - editTop > 1)) {
        if(selShape != 1) {

	      	editTop++;

	        if(editRight - editLeft == 1) {
	        	int cell = (editLeft * 11 + editTop * 66);

	        	if( (cells[cell+2] == 1) && (cells[cell+9] == 0) ) {
	        		editTop++;
	        	}
	        }

	        // Once the rectangle is back to one row, -1 lets the next press choose either branch
	        // again.
	        if (editBottom - editTop == 1) {
	        	stepKind = -1;
	        }

        }
    }
    else if((stepKind == 0) || (stepKind == 2)) {
    	// Sets the height equal to the width, making a square. The guard keeps editBottom at 6 or
    	// less. Example: editTop 2, width 2 gives editBottom 4.
    	if(editRight - editLeft <= 6 - editTop) {
    		editBottom = editTop + (editRight - editLeft);

    		if(selShape == 2) {
    	    	subStep = 16;
    		}
    		else if((stepKind != 2) && (pivotRow >= editTop)) {
    			subStep = 11;
    		}
    		else subStep = 14;
    		stepKind = 10;
    	}
    }
    else if(stepKind == 10) { //continuing move

    	if( (subStep == 14) || (subStep == 17) || ( (subStep == 16) || (subStep == -1)) && (editRight < 6)) {

    		if( (editRight < 6) && (editBottom < 6)) {
    			editRight++;
    			editBottom++;
    		}

    		subStep = 14;
    	}
    	else if( (subStep == 11) || (subStep == 15) || ((subStep == 16) || (subStep == -1)) && (editLeft > 0)) {

        	if( (editLeft > 0) && (editBottom < 6) ) {
        		editLeft--;
        		editBottom++;
        	}
        	subStep = 11;
    	}
    	else if((subStep == 12) || (subStep == 18)) {
      		// Reads the committed bottom-right cell. Wall type 3 there gives a 2x2 ending at that
      		// corner, and type 2 gives a two-wide, one-tall rectangle.
      		int cell = (selBottom - 1) * 66 + (selRight - 1) * 11;
      		if(cells[cell+2] == 3) {
      			editLeft = editRight - 2;
      			editTop = editBottom - 2;

      			// shapeSet keeps the selShape set here from being cleared at the end of this
      			// call.
      			selShape = 3;
      			stepKind = 10;
            	subStep = -1;
            	shapeSet = true;
      		}
      		else if(cells[cell+2] == 2) {
      			editLeft = editRight - 2;
      			editTop = editBottom - 1;

      			selShape = 2;
      			stepKind = -1;
      			subStep = -1;
      			shapeSet = true;
      		}
      		else { //stop sliding
      			editTop = editBottom - 1;
      			stepKind = 0;
      		}
    	}
    	else if(subStep == 13) {
    		int cell = (selBottom - 1) * 66 + (selLeft * 11);
    		if(cells[cell+2] == 3) {
    			editRight = editLeft + 2;
    			editTop = editBottom - 2;

    			selShape = 3;
    			stepKind = 10;
              	subStep = -1;
              	shapeSet = true;
    		}
    		else if(cells[cell+2] == 2) {
    			editRight = editLeft + 2;
    			editTop = editBottom - 1;

    			selShape = 2;
    			stepKind = -1;
    			subStep = -1;
    			shapeSet = true;
    		}
    		else { //stop sliding
    			editTop = editBottom - 1;
    			stepKind = 2;
    		}
    	}
    }
      }

    } else if ((renderer.heldKeys & renderer.keyDown) > 0) {

        if(selShape == 3) { //instant move

            if( (editBottom < 6) && (editLeft > 0) && (editTop == 0) && (editLeft > 0) || (editTop > 0) && (editLeft == 0)) {
      		  editLeft--;
      		  editBottom++;
          	  subStep = 11;
          	  stepKind = 10;
            }
            else if( (editTop > 0) && (editLeft > 0) ) {
          	  editLeft--;
          	  editTop--;
          	  subStep = 12;
          	  stepKind = 10;
            }

        }
        else {
        if(selShape == 1) {
        	if( (editBottom < 6) && (cells[cursorOffset+9] == 2) ) {
        		stepKind = 1;
        	}
        	else stepKind = 3;
        }

  if (((stepKind == -1) || (stepKind == 0)) && (editLeft > 0)) {

      	editLeft--;

	        if (editBottom - editTop == 1) {
	            int cell = (editLeft * 11 + editTop * 66);

	            if( (cells[cell+2] == 2) && (cells[cell+9] == 1) ) {
	          	  editLeft--;
	            }
	        }

	        stepKind = 0;
  }
  else if (((stepKind == -1) || (stepKind == 2)) && (editRight - editLeft > 1)) {
      if (selShape != 2) {

	        editRight--;
	        if (editBottom - editTop == 1) {
	            int cell = ((editRight - 1) * 11 + editTop * 66);

	            if( (cells[cell+2] == 2) && (cells[cell+9] == 0) ) {
	          	  editRight--;
	            }
	        }

	        if (editRight - editLeft == 1) {
	        	stepKind = -1;
	        }

      }
  }
  else if((stepKind == 3) || (stepKind == 1)) {
	  // Sets the width equal to the height. The guard keeps editLeft at zero or above. Example:
	  // editRight 5, height 3 gives editLeft 2.
	  if(editBottom - editTop <= editRight) {
		  editLeft = editRight - (editBottom - editTop);

		  if(selShape == 1) {
			  subStep = 15;
		  }
		  else if((stepKind != 1) && (pivotRow >= editTop)) {
			  subStep = 12;
		  }
		  else subStep = 11;
		  stepKind = 10;

	  }
  }
  else if(stepKind == 10) { //continuing move

	if( (subStep == 11) || (subStep == 16) || ( (subStep == 15) || (subStep == -1)) && (editBottom < 6)) {

		if( (editLeft > 0) && (editBottom < 6) ) {
			editLeft--;
			editBottom++;
		}

		subStep = 11;
	}
	else if( (subStep == 12) || (subStep == 18) || ( (subStep == 15) || (subStep == -1) ) && (editTop > 0)) {

    	if( (editLeft > 0) && (editTop > 0) ) {
    		editLeft--;
    		editTop--;
    	}
    	subStep = 12;
	}
	else if((subStep == 13) || (subStep == 17)) {
  		int cell = (selBottom - 1) * 66 + selLeft * 11;

  		if(cells[cell+2] == 3) {
  			editRight = editLeft + 2;
      		editTop = editBottom - 2;

  			selShape = 3;
  			stepKind = 10;
        	subStep = -1;
        	shapeSet = true;
  		}
  		else if(cells[cell+2] == 1) {
  			editRight = editLeft + 1;
  			editTop = editBottom - 2;

  			selShape = 2;
  			stepKind = -1;
  			subStep = -1;
  			shapeSet = true;
  		}
  		else { //stop sliding
  			editRight = editLeft + 1;
  			stepKind = 3;
  		}
	}
	else if(subStep == 14) {
		int cell = selTop * 66 + selLeft * 11;

		if(cells[cell+2] == 3) {
			editRight = editLeft + 2;
			editBottom = editTop + 2;

			selShape = 3;
			stepKind = 10;
			subStep = -1;
			shapeSet = true;
		}
		else if(cells[cell+2] == 1) {
			editRight = editLeft + 1;
			editBottom = editTop + 2;

			selShape = 2;
			stepKind = -1;
			subStep = -1;
			shapeSet = true;
		}
		else { //stop sliding
			editRight = editLeft + 1;
			stepKind = 1;
		}
	}
  }
        }

    } else if ((renderer.heldKeys & renderer.keyLeft) > 0) {

  if(selShape == 3) { //instant move

    if( (editLeft > 0) && (editTop > 0) && (editRight == 6) && (editTop > 0) || (editRight < 6) && (editTop == 0)) {
    	editLeft--;
    	editTop--;
    	subStep = 12;
    	stepKind = 10;
    }
    else if( (editRight < 6) && (editTop > 0) ) {
    	editRight++;
    	editTop--;
    	subStep = 13;
    	stepKind = 10;
    }

  }
  else {
  if(selShape == 2) {
	  	if( (editLeft > 0) && (cells[cursorOffset+9] == 1) ) {
	  		stepKind = 0;
	  	}
	  	else stepKind = 2;
  }

if (((stepKind == -1) || (stepKind == 3)) && (editTop > 0)) {
        editTop--;
          if (editRight - editLeft == 1) {
              int cell = (editLeft * 11 + editTop * 66);
              if( (cells[cell+2] == 1) && (cells[cell+9] == 0) ) {
                editTop--;
              }
          }
          stepKind = 3;
}
else if (((stepKind == -1) || (stepKind == 1)) && (editBottom - editTop > 1)) {
    if (selShape != 1) {

        editBottom--;
        if (editRight - editLeft == 1) {
            int cell = (editLeft * 11 + (editBottom - 1) * 66);

			if( (cells[cell+2] == 1) && (cells[cell+9] == 2) ) {
				editBottom--;
            }
        }

        if (editBottom - editTop == 1) {
        	stepKind = -1;
        }

    }
}
else if((stepKind == 0) || (stepKind == 2)) {
	  // Sets the height equal to the width, anchored on editBottom. The guard keeps editTop at zero or
	  // above.
	  if(editRight - editLeft <= editBottom) {
		  editTop = editBottom - (editRight - editLeft);

		  if(selShape == 2) {
			  subStep = 18;
		  }
		  else if((stepKind != 2) && (pivotCol >= editLeft)) {
			  subStep = 12;
		  }
		  else subStep = 13;
		  stepKind = 10;

	  }
}
else if(stepKind == 10) { //continuing move

	if( (subStep == 12) || (subStep == 15) || ( (subStep == 18) || (subStep == -1)) && (editLeft > 0)) {

		if( (editLeft > 0) && (editTop > 0) ) {
			editLeft--;
			editTop--;
		}

		subStep = 12;
	}
	else if( (subStep == 13) || (subStep == 17) || ((subStep == 18) || (subStep == -1)) && (editRight < 6)) {

    	if( (editRight < 6) && (editTop > 0) ) {
    		editRight++;
    		editTop--;
    	}
    	subStep = 13;
	}
	else if((subStep == 14) || (subStep == 16)) {
  		int cell = selTop * 66 + selLeft * 11;
  		if(cells[cell+2] == 3) {
  			editRight = editLeft + 2;
  			editBottom = editTop + 2;

  			selShape = 3;
  			stepKind = 10;
        	subStep = -1;
        	shapeSet = true;
  		}
  		else if(cells[cell+2] == 2) {
  			editRight = editLeft + 2;
  			editBottom = editTop + 1;

  			selShape = 2;
  			stepKind = -1;
  			subStep = -1;
  			shapeSet = true;
  		}
  		else { //stop sliding
  			editBottom = editTop + 1;
  			stepKind = 2;
  		}
	}
	else if(subStep == 11) {
		int cell = selTop * 66 + (selRight - 1) * 11;
		if(cells[cell+2] == 3) {
			editLeft = editRight - 2;
			editBottom = editTop + 2;

			selShape = 3;
			stepKind = 10;
			subStep = -1;
			shapeSet = true;
		}
		else if(cells[cell+2] == 2) {
			editLeft = editRight - 2;
			editBottom = editTop + 1;

			selShape = 2;
			stepKind = -1;
			subStep = -1;
			shapeSet = true;
		}
		else { //stop sliding
			editBottom = editTop + 1;
			stepKind = 0;
		}
	}
}
  }

    } else if ((renderer.heldKeys & renderer.keyRight) > 0) {

        if(selShape == 3) { //instant move
            if( (editRight < 6) && (editTop > 0) && ((editBottom == 6) && (editRight < 6) || (editBottom < 6) && (editRight == 6)) ) {
          	  editRight++;
              editTop--;
          	  subStep = 13;
          	  stepKind = 10;
            }
            else if( (editBottom < 6) && (editRight < 6) ) {
        	  editRight++;
        	  editBottom++;
        	  subStep = 14;
        	  stepKind = 10;
            }

        }
        else {
        if(selShape == 1) {
        	if( (editTop < 6) && (cells[cursorOffset+9] == 2) ) {
        		stepKind = 1;
        	}
        	else stepKind = 3;
        }

  if (((stepKind == -1) || (stepKind == 2)) && (editRight < 6)) {

          editRight++;

          if (editBottom - editTop == 1) {
              int cell = (editRight - 1) * 11 + editTop * 66;

              if( (cells[cell+2] == 2) && (cells[cell+9] == 0) ) {
                editRight++;
              }
          }

          stepKind = 2;

  }
  else if (((stepKind == -1) || (stepKind == 0)) && (editRight - editLeft > 1)) {
      if (selShape != 2) {

        editLeft++;

          if (editBottom - editTop == 1) {
              int cell = (editLeft * 11 + editTop * 66);

              if( (cells[cell+2] == 2) && (cells[cell+9] == 1) ) {
            	  editLeft++;
              }
          }

          if((editRight - editLeft) == 1) {
        	  stepKind = -1;
          }

      }
  }
  else if((stepKind == 3) || (stepKind == 1)) {
	  // Sets the width equal to the height, anchored on editLeft. The guard keeps editRight at 6 or
	  // less.
	  if(editBottom - editTop <= 6 - editLeft) {
		  editRight = editLeft + (editBottom - editTop);

		  if(selShape == 1) {
	    	subStep = 17;
		  }
		  else if((stepKind != 1) && (pivotRow >= editTop)) {
	    	subStep = 13;
		  }
		  else subStep = 14;
		  stepKind = 10;

	  }
  }
  else if(stepKind == 10) { //continuing move

	if( (subStep == 13) || (subStep == 18) || ( (subStep == 17) || (subStep == -1)) && (editTop > 0)) {

		if( (editRight < 6) && (editTop > 0) ) {
			editRight++;
			editTop--;
		}

		subStep = 13;
	}
	else if( (subStep == 14) || (subStep == 16) || ( (subStep == 17) || (subStep == -1)) && (editBottom < 6)) {

    	if( (editRight < 6) && (editBottom < 6) ) {
    		editRight++;
    		editBottom++;
    	}
    	subStep = 14;
	}
	else if((subStep == 11) || (subStep == 17)) {
  		int cell = selTop * 66 + (selRight - 1) * 11;

  		if(cells[cell+2] == 3) {
  			editLeft = editRight - 2;
  			editBottom = editTop + 2;

  			selShape = 3;
  			stepKind = 10;
        	subStep = -1;
        	shapeSet = true;
  		}
  		else if(cells[cell+2] == 1) {
  			editLeft = editRight - 1;
  			editBottom = editTop + 2;

  			selShape = 2;
  			stepKind = -1;
  			subStep = -1;
  			shapeSet = true;
  		}
  		else { //stop sliding
  			editLeft = editRight - 1;
  			stepKind = 1;
  		}
	}
	else if((subStep == 12) || (subStep == 15)) {
  		int cell = (selBottom - 1) * 66 + (selRight - 1) * 11;

  		if(cells[cell+2] == 3) {
  			editLeft = editRight - 2;
  			editTop = editBottom - 2;

  			selShape = 3;
  			stepKind = 10;
        	subStep = -1;
        	shapeSet = true;
  		}
  		else if(cells[cell+2] == 1) {
  			editLeft = editRight - 1;
  			editTop = editBottom - 2;

  			selShape = 2;
  			stepKind = -1;
  			subStep = -1;
  			shapeSet = true;
  		}
  		else { //stop sliding
  			editLeft = editRight - 1;
  			stepKind = 3;
  		}
	}
  }
        }

  }

    // Assumed valid until a check below rejects the rectangle. The out-of-board test must run
    // first, because the wall loops index cells from these coordinates.
    boolean valid = true;

    // outside the board
    if (editLeft < 0 || editTop < 0 || editRight > 6 || editBottom > 6) {
      valid = false;
      settleRegion();
    }

    // only 1x2, 2x1 and square shapes are allowed
    if ((editRight - editLeft != 1 || editBottom - editTop <= 1) && (editRight - editLeft <= 1 || editBottom - editTop != 1) && editRight - editLeft != editBottom - editTop) {
      valid = false;
    }

    // walls on the left and right edges of the shape
    if (valid) {
      // Reached only for in-board rectangles. A negative editLeft or editTop would give offsets
      // that fall before the start of cells.
      int rowStart = editTop * 66;
      int rowEnd = editBottom * 66;
      int leftOffset = editLeft * 11;
      int rightOffset = (editRight - 1) * 11;
      for (int row = rowStart; row < rowEnd; row += 66) {
        // On the left edge, a wall of type 2 or 3 blocks on side 1 or 3. On the right edge it
        // blocks on side 0 or 2.
        int leftType = cells[row + leftOffset + 2];
        int leftSide = cells[row + leftOffset + 9];
        if ((leftType == 2 || leftType == 3) && (leftSide == 1 || leftSide == 3)) {
          valid = false;
          break;
        }
        int rightType = cells[row + rightOffset + 2];
        int rightSide = cells[row + rightOffset + 9];
        if ((rightType == 2 || rightType == 3) && (rightSide == 0 || rightSide == 2)) {
          valid = false;
          break;
        }
      }
    }

    // walls on the top and bottom edges of the shape
    if (valid) {
      int colStart = editLeft * 11;
      int colEnd = editRight * 11;
      int topOffset = editTop * 66;
      int bottomOffset = (editBottom - 1) * 66;
      for (int col = colStart; col < colEnd; col += 11) {
        // On the top edge, a wall of type 1 or 3 blocks on side 0 or 1. On the bottom edge it
        // blocks on side 2 or 3.
        int topType = cells[col + topOffset + 2];
        int topSide = cells[col + topOffset + 9];
        if ((topType == 1 || topType == 3) && (topSide == 0 || topSide == 1)) {
          valid = false;
          break;
        }
        int bottomType = cells[col + bottomOffset + 2];
        int bottomSide = cells[col + bottomOffset + 9];
        if ((bottomType == 1 || bottomType == 3) && (bottomSide == 2 || bottomSide == 3)) {
          valid = false;
          break;
        }
      }
    }

    if (valid) {

      // The accepted rectangle becomes the committed one. It is what the start of resizeSelection
      // restores when nothing is in progress, and what the slide branches read through selRight,
      // selBottom, selLeft and selTop.
      selLeft = editLeft;
      selTop = editTop;
      selRight = editRight;
      selBottom = editBottom;
      settleRegion();

      moveMode = stepKind;
      savedSubStep = subStep;

      // The step is cleared, so the next frame starts from the -1 state that allows either branch.
      stepKind = -1;
      subStep = -1;

        // A two-wide, one-tall rectangle on a type-2 start cell commits again, sets selShape 2
        // and drops every saved step. A one-wide, two-tall one on type 1 does the same with
        // selShape 1.
        if(selRight - selLeft == 2 && selBottom - selTop == 1) {
        	int index = selTop * 66 + selLeft * 11;
        	if(cells[index+2] == 2) {
        		settleRegion();
        		selShape = 2;
        		moveMode = -1;
        	    savedSubStep = -1;
        		stepKind = -1;
        	    subStep = -1;
        	    shapeSet = true;
        	}
        }
        else if(selRight - selLeft == 1 && selBottom - selTop == 2) {
        	int index = selTop * 66 + selLeft * 11;
        	if(cells[index+2] == 1) {
        		settleRegion();
        		selShape = 1;
        		moveMode = -1;
        	    savedSubStep = -1;
        		stepKind = -1;
        	    subStep = -1;
        	    shapeSet = true;
        	}
        }

    }


    // selShape is cleared when the current rectangle differs from the committed one, unless a
    // branch set shapeSet this call.
    if(shapeSet == false) if( (selLeft != editLeft) || (selTop != editTop) || (selRight != editRight) || (selBottom != editBottom) ) {
    	selShape = 0;
    }
  }

    private void processKey(final int keys) {
        if (state == 4) {
            return;
        }

        if (state == 5) {
            if ((keys & renderer.keyFire) > 0) {
                if (nextState == 11) {
                    finishRotation();

                    return;
                }

                rotationStarted = false;
            }

            return;
        }

        // While selectionActive is false, direction keys move the span with moveCursor(); while it is true they
        // go to resizeSelection(). Fire toggles between the two, and the move is committed only on
        // the press that clears selectionActive.
        if (state != 11 && nextState != 5) {
            if (!selectionActive) {
                moveCursor();
            } else {
                resizeSelection();
            }

            if ((keys & renderer.keyFire) > 0) {
                selectionActive = !selectionActive;

                if (!selectionActive) {
                    if (state == 1) {
                        if (blocked) {
                            resetCursor();
                        } else {
                            clearEditRect();

                            // Modes 0 to 3 always switch to state 4. Mode 10 starts timing and
                            // switches to state 5 only when savedSubStep is not -1.
                            switch (moveMode) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    nextState = 4;

                                    break;

                                case 10:
                                    if (savedSubStep != -1) {
                                        waitStartTime = System.currentTimeMillis();

                                        nextState = 5;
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
            renderer.heldKeys = 0;

            return;
        }

        if ((keys & renderer.keyFire) > 0) {
            finishRotation();
        }
    }

    private int moveCursor() {
        // Each cell takes 11 ints and each row 66, so the cell at row r, column c starts at r * 66
        // + c * 11; offset 2 holds its category and offset 9 its part. For row 2, column 3 that is
        // 132 + 33 = 165, with the category at 167.
        int category = cells[(selBottom - 1) * 66 + selLeft * 11 + 2];
        boolean moveCell = false;

        // Each direction first adjusts the span for the current category, then shifts the whole
        // span by one cell. The shift is bounded by selBottom < 6, selLeft > 0, selTop > 0
        // and selRight < 6.
        if ((renderer.heldKeys & renderer.keyDown) > 0) {
            if (category == 1) {
                selTop++;
            } else if (category == 2) {
                if (pivotCol == selLeft) {
                    selRight--;
                } else {
                    selLeft++;
                }
            } else if (category == 3) {
                if (pivotCol == selLeft) {
                    selRight--;
                } else {
                    selLeft++;
                }
                selTop++;
            }
            if (selBottom < 6) {
                selTop++;
                selBottom++;
            }
            moveCell = true;
        } else if ((renderer.heldKeys & renderer.keyLeft) > 0) {
            if (category == 1) {
                if (pivotRow == selTop) {
                    selBottom--;
                } else {
                    selTop++;
                }
            } else if (category == 2) {
                selRight--;
            } else if (category == 3) {
                selRight--;
                if (pivotRow == selTop) {
                    selBottom--;
                } else {
                    selTop++;
                }
            }
            if (selLeft > 0) {
                selLeft--;
                selRight--;
            }
            moveCell = true;
        } else if ((renderer.heldKeys & renderer.keyUp) > 0) {
            if (category == 1) {
                selBottom--;
            } else if (category == 2) {
                if (pivotCol == selLeft) {
                    selRight--;
                } else {
                    selLeft++;
                }
            } else if (category == 3) {
                if (pivotCol == selLeft) {
                    selRight--;
                } else {
                    selLeft++;
                }
                selBottom--;
            }
            if (selTop > 0) {
                selTop--;
                selBottom--;
            }
            moveCell = true;
        } else if ((renderer.heldKeys & renderer.keyRight) > 0) {
            if (category == 1) {
                if (pivotRow == selTop) {
                    selBottom--;
                } else {
                    selTop++;
                }
            } else if (category == 2) {
                selLeft++;
            } else if (category == 3) {
                selLeft++;
                if (pivotRow == selTop) {
                    selBottom--;
                } else {
                    selTop++;
                }
            }
            if (selRight < 6) {
                selLeft++;
                selRight++;
            }
            moveCell = true;
        }

        // With no direction key held nothing changes and 0 is returned; 1 means the span moved.
        if (!moveCell) {
            return 0;
        }

        pivotCol = selLeft;
        pivotRow = selTop;
        cursorOffset = selTop * 66 + selLeft * 11;
        final int index = selTop * 66 + selLeft * 11;
        selShape = cells[index + 2];
        final int part = cells[index + 9];

        // These are cleared before the new cell's category is acted on, so only a category 3 cell
        // leaves moveMode at 10.
        moveMode = -1;
        savedSubStep = -1;
        stepKind = -1;
        subStep = -1;

        if (selShape == 1) {
            if (part == 2) {
                selBottom++;
            } else {
                selTop--;
            }
        } else if (selShape == 2) {
            if (part == 1) {
                selLeft--;
            } else {
                selRight++;
            }
        } else if (selShape == 3) {
            if (part == 3) {
                selLeft--;
                selBottom++;
            } else if (part == 1) {
                selLeft--;
                selTop--;
            } else if (part == 2) {
                selRight++;
                selBottom++;
            } else {
                selRight++;
                selTop--;
            }

            moveMode = 10;
            savedSubStep = -1;
            stepKind = -1;
            subStep = -1;
        }

        return 1;
    }

    private void resetCursor() {

        // With a non-empty span, pivotCol and pivotRow alternate between the span's far edge (end - 1)
        // and its start.
        if (selRight > 0 || selBottom > 0) {
            if (pivotCol == selRight - 1) {
                pivotCol = selLeft;
            } else {
                pivotCol = selRight - 1;
            }

            if (pivotRow == selBottom - 1) {
                pivotRow = selTop;
            } else {
                pivotRow = selBottom - 1;
            }
        }

        selLeft = pivotCol;
        selTop = pivotRow;
        selRight = selLeft + 1;
        selBottom = selTop + 1;

        final int colOffset = pivotCol * 11;
        final int rowOffset = pivotRow * 66;

        final int category = cells[rowOffset + colOffset + 2];
        final int part = cells[rowOffset + colOffset + 9];

        moveMode = -1;
        savedSubStep = -1;
        selShape = category;

        // A cell whose first int is -1, or whose category is 0 or 5 to 8, keeps the one-cell span
        // and the cleared modes.
        if (category == 0
                || category == 5
                || category == 6
                || category == 7
                || category == 8
                || cells[rowOffset + colOffset] == -1) {
            return;
        }

        // The part chooses which way the span grows from the cell. Spans that grow along both axes
        // set moveMode to 10.
        if (part == 0) {
            if (category == 1) {
                selTop--;
            } else if (category == 2) {
                selRight++;
            } else {
                selTop--;
                selRight++;

                moveMode = 10;
            }
        } else if (part == 2) {
            if (category == 1) {
                selBottom++;
            } else {
                selRight++;
                selBottom++;

                moveMode = 10;
            }
        } else if (part == 1) {
            if (category == 2) {
                selLeft--;
            } else {
                selLeft--;
                selTop--;

                moveMode = 10;
            }
        } else if (part == 3) {
            selLeft--;
            selBottom++;

            moveMode = 10;
        }
    }

    private void clearEditRect() {
        editLeft = 0;
        editTop = 0;
        editRight = 0;
        editBottom = 0;
    }

    /** Edits the entered name: letters 'A' (65) to 'Z' (90) cycle through '_' (95). */
    private void editName() {
        final int moveKey = renderer.heldKeys;

        // Down moves through 'A'..'Z' and then '_', and '_' wraps back to 'A'. Up runs the same
        // cycle in reverse. A position above 9 is left unchanged.
        if ((moveKey & renderer.keyDown) > 0) {
            if (nameBuffer[nameCursor] == 95) {
                nameBuffer[nameCursor] = 65;
                return;
            }
            if (nameCursor <= 9) {
                if (nameBuffer[nameCursor] < 90) {
                    nameBuffer[nameCursor]++;
                    return;
                }
                nameBuffer[nameCursor] = 95;
                return;
            }
        } else if ((moveKey & renderer.keyUp) > 0) {
            if (nameBuffer[nameCursor] == 95) {
                nameBuffer[nameCursor] = 90;
                return;
            }
            if (nameCursor <= 9) {
                if (nameBuffer[nameCursor] > 65) {
                    nameBuffer[nameCursor]--;
                    return;
                }
                nameBuffer[nameCursor] = 95;
                return;
            }
        } else {
            // Left moves the position back and right moves it forward. Both wrap within 0..9, so
            // the name is ten characters long.
            if ((moveKey & renderer.keyLeft) > 0) {
                if (nameCursor > 0) {
                    nameCursor--;
                    return;
                }
                nameCursor = 9;
                return;
            }
            if ((moveKey & renderer.keyRight) > 0) {
                if (nameCursor < 9) {
                    nameCursor++;
                    return;
                }
                nameCursor = 0;
            }
        }
    }

    private void buildPartMenu() {
        editorRow = 0;

        partMenu = new Cursor(renderer);
        partMenu.reset();

        // One first item plus seven more gives eight entries, matching the eight counters copied
        // below.
        int item = partMenu.addFirstItem(menuPositions[2], menuPositions[3], menuPositions[4], menuPositions[5]);

        for (int i = 0; i < 7; i++) {
            item = partMenu.addNextItem(item, menuPositions[4], menuPositions[5]);
        }

        // The counters are copied from the ids so that itemsChanged() can later report whether any
        // of the eight was edited.
        for (int i = 0; i < 8; i++) {
            editedItems[i] = wornItems[i];
        }
    }

    private boolean itemsChanged() {
        for (int i = 0; i < 8; i++) {
            if (wornItems[i] != editedItems[i]) {
                return true;
            }
        }

        return false;
    }

    private void buildStyleMenu() {
        styleMenu = new Cursor(renderer);
        styleMenu.reset();

        int item = styleMenu.addFirstItem(menuPositions[8], menuPositions[9], menuPositions[10], menuPositions[11]);

        for (int i = 0; i < 4; i++) {
            item = styleMenu.addNextItem(item, menuPositions[10], menuPositions[11]);
        }

        // Five records of four ints per selected item; the second int flags availability.
        int offset = (selectedPart << 2) * 5;

        for (int i = 0; i < 5; i++) {
            if (itemTable[offset + 1] == 0) {
                styleMenu.disableItem(i);
            }

            offset += 4;
        }

        // A counter of 13 gives 13 / 4 = 3, and 3 % 5 = 3, so item 3 is selected.
        final int selected = editedItems[selectedPart] / 4 % 5;

        styleMenu.setSelected(selected);
    }

    private void loadCharacterImages() {
        // Images load only once, while bodyImage is still null. This variant loads ids 20 to 24
        // and 26 to 28, skipping 25.
        if (bodyImage == null) {
            frameImages = new Image[8];

            for (int id = 20; id < 20 + frameImages.length; id++) {
                if (id >= 25) {
                    frameImages[id - 20] = (Image) renderer.loadResource(id + 1);
                } else {
                    frameImages[id - 20] = (Image) renderer.loadResource(id);
                }
            }

            bodyImage = (Image) renderer.loadResource(32);
        }
    }

    private void loadFailedCharacterImages() {
        if (bodyImage == null) {
            frameImages = new Image[8];

            for (int id = 20; id < 20 + frameImages.length; id++) {
                // This variant loads ids 20 to 23 and 25 to 28, skipping 24.
                if (id >= 24) {
                    frameImages[id - 20] = (Image) renderer.loadResource(id + 1);
                } else {
                    frameImages[id - 20] = (Image) renderer.loadResource(id);
                }
            }

            bodyImage = (Image) renderer.loadResource(32);
        }
    }

    public final void releaseCharacterImages() {
        if (frameImages != null) {
            // Releases ids 20 to 24, 26 to 28 and then 32, and nulls every reference so the
            // loaders run again next time.
            for (int id = 20; id < 28; id++) {
                if (id >= 25) {
                    renderer.releaseResource(id + 1);
                    frameImages[id - 20] = null;
                } else {
                    renderer.releaseResource(id);
                    frameImages[id - 20] = null;
                }
            }

            frameImages = null;
        }

        renderer.releaseResource(32);

        bodyImage = null;
    }

    private void drawCharacter(final Graphics g, final int yOffset) {
        // The body is drawn first, and each layer after it covers the earlier ones, so this call
        // order sets the stacking.
        g.drawImage(bodyImage, menuPositions[12], menuPositions[13] + yOffset, Graphics.BOTTOM | Graphics.HCENTER);

        // The frame column is count / 4 % 5 times the frame width; a counter of 13 selects column
        // 3, at x = 102. The unwrapped count / 4 indexes offsetY, so offsetY needs at least count
        // / 4 + 1 entries.
        int srcX = 34 * (editedItems[4] / 4 % 5);
        int option = editedItems[4] / 4;

        g.drawRegion(frameImages[6], srcX, 0, 34, 28, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 34 * (editedItems[0] / 4 % 5);
        option = editedItems[0] / 4;

        g.drawRegion(frameImages[1], srcX, 0, 34, 13, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 10 * (editedItems[1] / 4 % 5);
        option = editedItems[1] / 4;

        g.drawRegion(frameImages[5], srcX, 0, 10, 5, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 20 * (editedItems[2] / 4 % 5);
        option = editedItems[2] / 4;

        g.drawRegion(frameImages[4], srcX, 0, 20, 8, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 63 * (editedItems[3] / 4 % 5);
        option = editedItems[3] / 4;

        // This layer and the last one are placed by their left edge using offsetX. The other
        // layers are centred.
        g.drawRegion(frameImages[2], srcX, 0, 63, 34, 0, menuPositions[12] + offsetX[option], menuPositions[13]
                + offsetY[option] + yOffset, Graphics.TOP | Graphics.LEFT);

        srcX = 22 * (editedItems[6] / 4 % 5);
        option = editedItems[6] / 4;

        g.drawRegion(frameImages[7], srcX, 0, 22, 11, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 26 * (editedItems[7] / 4 % 5);
        option = editedItems[7] / 4;

        g.drawRegion(frameImages[3], srcX, 0, 26, 25, 0, menuPositions[12], menuPositions[13] + offsetY[option] + yOffset, Graphics.TOP | Graphics.HCENTER);

        srcX = 30 * (editedItems[5] / 4 % 5);
        option = editedItems[5] / 4;

        g.drawRegion(frameImages[0], srcX, 0, 30, 23, 0, menuPositions[12] + offsetX[option], menuPositions[13]
                + offsetY[option] + yOffset, Graphics.TOP | Graphics.LEFT);
    }

    private void buildGradientBackground() {
        backgroundPanel = new Cursor(renderer);
        backgroundPanel.reset();

        int x = 0;
        int y = 0;
        final int backColor = 10139904;

        final int[] rgb = new int[3];
        final int[] rgbStep = new int[3];
        final int[] endRgb = new int[3];

        rgb[0] = 85;
        rgb[1] = 113;
        rgb[2] = 0;

        endRgb[0] = 154;
        endRgb[1] = 185;
        endRgb[2] = 0;

        backgroundPanel.addFill(0, 0, renderer.width, renderer.height, backColor, Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < 3; i++) {
            // Each step is the difference over 18 plus one unit toward the target. For red, 154 -
            // 85 = 69 gives 69 / 18 + 1 = 4; for blue, a difference of 0 still gives a step of +1.
            rgbStep[i] = (endRgb[i] - rgb[i]) / 18
                    + ((endRgb[i] - rgb[i]) < 0 ? -1 : 1);
        }

        for (int i = 0; i < 18; i += 2) {
            // Components are capped at 255 below, and each is masked to one byte before being
            // packed as 0xRRGGBB.
            final int colorValue = ((rgb[0] & 0xff) << 16)
                    | ((rgb[1] & 0xff) << 8)
                    | (rgb[2] & 0xff);

            backgroundPanel.addFill(0, y, 100, 2, colorValue, Graphics.TOP | Graphics.LEFT);

            for (int j = 0; j < 3; j++) {
                rgb[j] += rgbStep[j];
                rgb[j] = rgb[j] > 255 ? 255 : rgb[j];
            }

            y += 2;
        }

        // Fourteen 7-pixel stripes, each followed by a 1-pixel line, repeat every 8 pixels and
        // cover 112 pixels.
        for (int i = 0; i < 14; i++) {
            backgroundPanel.addFill(x, y, 7, 65, 11061760, Graphics.TOP | Graphics.LEFT);
            backgroundPanel.addFill(x + 7, y, 1, 65, 10139904, Graphics.TOP | Graphics.LEFT);

            x += 8;
        }

        y += 65;
        rgb[0] = 233;
        rgb[1] = 248;
        rgb[2] = 78;
        endRgb[0] = 86;
        endRgb[1] = 124;
        endRgb[2] = 2;

        // This second gradient reuses the steps worked out for the first, starting from the new
        // rgb values.
        for (int i = 0; i < 40; i += 2) {
            final int colorValue = ((rgb[0] & 0xff) << 16)
                    | ((rgb[1] & 0xff) << 8)
                    | (rgb[2] & 0xff);

            backgroundPanel.addFill(0, y, 100, 2, colorValue, Graphics.TOP | Graphics.LEFT);

            for (int j = 0; j < 3; j++) {
                rgb[j] += rgbStep[j];
                rgb[j] = rgb[j] > 255 ? 255 : rgb[j];
            }

            y += 2;
        }
    }

    private void buildLevelBackground() {
        backgroundPanel = new Cursor(renderer);
        backgroundPanel.reset();

        // level indexes paletteColors, bottomImageIds and topImageIds, so it must be a valid index into all three.
        final Image topImage = (Image) renderer.loadResource(topImageIds[level]);
        final Image bottomImage = (Image) renderer.loadResource(bottomImageIds[level]);

        backgroundPanel.addFill(0, 0, 100, 100, paletteColors[level], Graphics.TOP | Graphics.LEFT);
        backgroundPanel.addImage(topImage, 0, 0, Graphics.TOP | Graphics.HCENTER);
        backgroundPanel.addImage(bottomImage, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void buildPanelBackdrop() {
        // Resources 14 and 15 are loaded again on every call and kept in fields.
        backdropLeftImage = (Image) renderer.loadResource(14);
        backdropRightImage = (Image) renderer.loadResource(15);

        popupBackdrop = new Cursor(renderer);
        popupBackdrop.reset();
        popupBackdrop.addFill(0, 0, 100, 100, 16777215, Graphics.TOP | Graphics.LEFT);
        popupBackdrop.addImage(backdropLeftImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        popupBackdrop.addImage(backdropRightImage, 0, 0, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawBackground(Graphics g) {
        backgroundPanel.paint(g);
    }

    // Advances the game state machine by one tick.
    private void updateState() {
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
                    int leftShape = cells[row + leftCol + 2];
                    int leftPart = cells[row + leftCol + 9];
                    // The left and right edges test shapes 2 and 3 only. Top and bottom test
                    // shapes 1 and 3 below, so shape 3 is checked on all four sides.
                    if ((leftShape == 2 || leftShape == 3) && (leftPart == 1 || leftPart == 3)) {
                        valid = 0;
                        break;
                    }
                    int rightShape = cells[row + rightCol + 2];
                    int rightPart = cells[row + rightCol + 9];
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
                        int topShape = cells[col + topRow + 2];
                        int topPart = cells[col + topRow + 9];
                        // A top-edge cell of shape 1 or 3 with part 0 or 1 rejects. So does a
                        // bottom-edge cell of those shapes with part 2 or 3. Any other pair moves
                        // on one column.
                        if (topShape != 1 && topShape != 3 || topPart != 0 && topPart != 1) {
                            int bottomShape = cells[col + bottomRow + 2];
                            int bottomPart = cells[col + bottomRow + 9];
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
                    clearEditRect();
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
            // All five checks empty means the board has settled. Any match goes to spawnClearParticles
            // and state 10 instead.
            if (noMatch0 != 0 && noMatch1 != 0 && noMatch2 != 0 && noMatch3 != 0 && noMatch4 != 0) {
                matchStreak = 0;
                if (gameMode != 2) {
                    // Time above the limit is clamped, and the bar is reset to full with it.
                    if (toInt(timeLeft) > timeLimit) {
                        timeLeft = toFixed(timeLimit);
                        timeBar = toFixed(barWidth);
                    }
                    // Before the level is prepared, reaching exactly the limit can send play
                    // through state 9 up to twice, each pass guarded by its own flag. That happens
                    // when needsCheck() or playStarted asks for it. Once both passes are spent,
                    // pauseClock holds the clock and play begins.
                    if (!levelPrepared && toInt(timeLeft) == timeLimit) {
                        timeLeft = toFixed(timeLimit);
                        timeBar = toFixed(barWidth);
                        int showHint = !needsCheck() && !playStarted ? 0 : 1;
                        if (!firstSetPlaced && showHint != 0) {
                            nextState = 9;
                            firstSetPlaced = true;
                            removeClearedCells();
                            playStarted = false;
                            return;
                        }
                        if (!secondSetPlaced && showHint != 0) {
                            nextState = 9;
                            secondSetPlaced = true;
                            removeClearedCells();
                            playStarted = false;
                            return;
                        }
                        pauseClock();
                        playStarted = true;
                        nextState = 1;
                        return;
                    }
                    nextState = 1;
                } else if (!canStillWin()) {
                    nextState = 15;
                    for (int cell = 0; cell < 396; cell += 11) {
                        if (cells[cell + 6] == 12) {
                            cells[cell] = -1;
                        }
                    }
                } else if (!levelComplete) {
                    // level 7 ends one move before maxMoves.
                    if (gameMode == 2 && !levelComplete && (moveCount >= maxMoves || level == 7 && moveCount >= maxMoves - 1)) {
                        nextState = 15;
                        for (int cell = 0; cell < 396; cell += 11) {
                            if (cells[cell + 6] == 12) {
                                cells[cell] = -1;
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
                        rewardEntry = takeItemAt(level, stage);
                        if (rewardEntry > -1) {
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
                    compareAndSaveScore(score, rank, level, stage);
                    nextState = 14;
                }
            } else {
                // matchStreak counts settle checks in a row that found matches. It returns to 0 once
                // the board has none.
                spawnClearParticles();
                matchStreak++;
                if (!levelComplete) {
                    nextState = 10;
                    if (gameMode == 1) {
                        awaitingDrop = true;
                    }
                } else {
                    nextState = 14;
                }
            }
        } else if (state == 10) {
            // Leaves only when isClearAnimationDone() holds and no failed move is flagged. awaitingDrop is
            // set only in mode 1.
            if (isClearAnimationDone() && !awaitingDrop) {
                nextState = 16;
            }
        } else if (state == 16) {
            // The board is reset and the selection dropped before refilling; state 2 then starts a
            // drop.
            queueRefill();
            clearSelection();
            removeClearedCells();
            nextState = 2;
        } else if (state == 4) {
            if (!slideCells()) {
                // -1 marks no touched cell.
                subStep = -1;
                touchRow = -1;
                playerMove = true;
                nextState = 3;
            }
        } else if (state == 11) {
            int elapsed = (int) (System.currentTimeMillis() - waitStartTime);
            // Pauses 750 ms between rotation steps, timed from waitStartTime.
            if (elapsed >= 750) {
                nextState = 5;
            }
        } else if (state == 5) {
            if (!animateRotation()) {
                // While rotationStarted is still false, the first finished step goes straight to
                // finishRotation. Later steps below 360 degrees queue another pass through the 750
                // ms wait.
                regionPending = rotateRegion(true);
                if (targetRotation < 360 && rotationStarted) {
                    waitStartTime = System.currentTimeMillis();
                    nextState = 11;
                } else {
                    finishRotation();
                }
                rotationStarted = true;
            }
        } else if (state == 6) {
            // Each committed move counts toward maxMoves and the medal thresholds.
            settleRegion();
            moveCount++;
            playerMove = false;
            subStep = -1;
            touchRow = -1;
            nextState = 3;
        } else if (state == 3) {
            startFalls();
            // An all-zero selection means none. Any other selection is copied to altRegion* before
            // clearing.
            if (selLeft != 0 || selRight != 0 || selTop != 0 || selBottom != 0) {
                prevSelLeft = selLeft;
                prevSelTop = selTop;
                prevSelRight = selRight;
                prevSelBottom = selBottom;
                clearSelection();
            }
            // chainPercent starts at 15 here and gains 20 when the drop finishes, giving 35.
            chainPercent = 15;
            nextState = 8;
        } else if (state == 2) {
            startFalls();
            nextState = 8;
        } else if (state == 8) {
            if (!animateFalls()) {
                if (gameMode == 1) {
                    // Only mode 1 adds pieces, and does so before the settle check in state 7.
                    dropQueuedPieces();
                }
                chainPercent += 20;
                nextState = 7;
            }
        } else if (state != 50) {
            if (state == 12) {
                nextMode = 3;
                nextState = 118;
                transition = 3;
                codeIndex = failMenuId;
            } else if (state == 13 && lastBlockId == -1) {
                if (recordSet) {
                    nextMode = 3;
                    nextState = 119;
                    transition = 3;
                    if (gameMode == 2) {
                        codeIndex = puzzleRewardMenuId;
                    } else {
                        codeIndex = timedRewardMenuId;
                    }
                } else {
                    nextMode = 3;
                    nextState = 117;
                    transition = 3;
                    if (gameMode == 2) {
                        codeIndex = puzzleClearMenuId;
                    } else {
                        codeIndex = timedClearMenuId;
                    }
                }
                recordSet = false;
            } else if (state == 9) {
                placeCornerPieces();
            } else if (state == 14) {
                int cell = 0;
                // Clearing stops the clock. Each tick, every cell not yet in state 12 turns with a
                // 1 in 18 chance. From clearFrame 36 all remaining cells turn at once, and at
                // clearFrame 48 the sequence ends in state 13.
                clockRunning = false;
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 6; col++) {
                        if (cells[cell + 6] != 12 && (clearFrame > 35 || renderer.nextInt(18) == 0)) {
                            cells[cell + 6] = 12;
                            cells[cell + 3] = 5;
                            cells[cell + 4] = 5;
                            spawnParticles(row, col, renderer.nextInt(2) > 0, -1, false);
                        }
                        cell += 11;
                    }
                }
                if (clearFrame > 47) {
                    if (gameMode == 2) {
                        // Only mode 2 runs showPuzzleResult before the result screen.
                        showPuzzleResult();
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
                        int startCol = renderer.nextInt(6);
                        // 330 is 5 * 66, the start of the bottom row.
                        cells[330 + startCol * 11 + 6] = 17;
                        fillCount++;
                    } else {
                        // Filled cells spread left, right and up, never down, each with a
                        // spreadChance percent chance. A cell filled to the right is met later in
                        // the same pass and can spread again.
                        for (int rowOffset = 0; rowOffset < 396; rowOffset += 66) {
                            for (int colOffset = 0; colOffset < 66; colOffset += 11) {
                                if (cells[rowOffset + colOffset + 6] == 17) {
                                    // colOffset 55 is the last column and rowOffset 0 the top row;
                                    // they bound the neighbour checks.
                                    if (colOffset > 0 && cells[rowOffset + colOffset - 11 + 6] != 17 && renderer.nextInt(100) < spreadChance) {
                                        cells[rowOffset + colOffset - 11 + 6] = 17;
                                        fillCount++;
                                    }
                                    if (colOffset < 55 && cells[rowOffset + colOffset + 11 + 6] != 17 && renderer.nextInt(100) < spreadChance) {
                                        cells[rowOffset + colOffset + 11 + 6] = 17;
                                        fillCount++;
                                    }
                                    if (rowOffset > 0 && cells[rowOffset + colOffset - 66 + 6] != 17 && renderer.nextInt(100) < spreadChance) {
                                        cells[rowOffset + colOffset - 66 + 6] = 17;
                                        fillCount++;
                                    }
                                } else if (fillStep == 15) {
                                    cells[rowOffset + colOffset + 6] = 17;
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
        if (selectedTile > -1 && (cells[selectedTile] == -1 || cells[selectedTile + 6] != -1)) {
            selectedTile = -1;
        }
    }

    // Drains the timer and drops blocking tiles onto the board when time runs low.
    private void updateTimer() {
        // Animation and settle states (4, 5, 6, 7, 8, 11) freeze the timer, spawns and the
        // time-out check.
        if (state != 11 && state != 4 && state != 5 && state != 6 && state != 8 && state != 7) {
            if (gameMode == 1 && state != 5 && state != 6) {
                // In mode 1, a pending return to play is redirected to state 7 when needsCheck()
                // reports something.
                if (needsCheck() && nextState == 1) {
                    nextState = 7;
                }
            }
            if (clockRunning) {
                long currentTimeMillis;
                int elapsed = (int) ((currentTimeMillis = System.currentTimeMillis()) - startTime);
                // Drains in whole steps: after drainInterval ms, timeDrain << 16 leaves timeLeft,
                // so timeDrain 2 subtracts 131072. startTime moves to now, so a late tick
                // still drains only one step.
                if (gameMode == 1 && elapsed >= drainInterval) {
                    timeLeft -= timeDrain << 16;
                    // The bar is timeLeft scaled by timeBarScale, clamped to barWidth.
                    timeBar = fixedDivide(timeLeft, timeBarScale);
                    startTime = currentTimeMillis;
                    if (timeBar >> 16 > barWidth) {
                        timeBar = barWidth << 16;
                    }
                    int boardFull = 0;
                    // Below lockThreshold, each drain puts up to locksPerDrain tiles in state 11 on
                    // idle cells.
                    if (timeLeft < lockThreshold << 16) {
                        for (int spawn = 0; spawn < locksPerDrain; spawn++) {
                            int start;
                            // Walks forward one cell at a time with wraparound from a random
                            // start. Getting back to the start means no idle cell was found, and
                            // the remaining spawns are skipped.
                            int cell = start = renderer.nextInt(36) * 11;
                            while (true) {
                                if ((cell = (cell + 11) % 396) == start) {
                                    boardFull = 1;
                                    break;
                                }
                                if (cells[cell + 6] == -1) {
                                    cells[cell + 6] = 11;
                                    lockedCells++;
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
            // Running out of time in mode 1 starts the end fill, unless nextMode is already 3.
            if (nextMode != 3 && gameMode == 1 && timeLeft <= 0) {
                nextState = 15;
            }
        }
    }

    /**
     * Ends a rotation: queues the commit in state 6 and resets the rotation angle and wait timer.
     */
    private void finishRotation() {
        nextState = 6;
        rotation = 0;
        selectionActive = false;
        waitStartTime = 0L;
    }

    // Places four rotated pieces, one in each quadrant of the board, then starts play.
    private void placeCornerPieces() {
        squaresCleared = 0;
        // Message 82 shows only on level 0, stage 0, while flag 8 (bit 3) of flags is clear.
        if (level == 0 && stage == 0 && (flags & 8) == 0) {
            lastBlockId = 82;
            openPanel();
        }
        int[] quadrantCells = new int[9];
        int[] pieceTypes = new int[4];
        int pattern = 0;
        // Drain speed returns to its base values on every setup.
        drainInterval = baseDrainInterval;
        timeDrain = baseTimeDrain;
        // The pattern sets the order of piece types 5 to 8. stageDifficulty 2 uses patterns 1 to 6 and
        // stageDifficulty 4 uses 6 to 8. All others use pattern 0, which is 5, 6, 7, 8.
        if (stageDifficulty == 2) {
            pattern = 1 + renderer.nextInt(6);
        } else if (stageDifficulty == 4) {
            pattern = 6 + renderer.nextInt(3);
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
        switch (stageDifficulty) {
            case 1:
                rotationCase = 2 + renderer.nextInt(4);
                break;
            case 2:
                rotationCase = 6 + renderer.nextInt(4);
                break;
            case 3:
                rotationCase = 10 + renderer.nextInt(4);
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
                rotations[piece] = 1 + renderer.nextInt(3);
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
            int firstPick = pick = renderer.nextInt(9);
            // Look for a free cell in this quadrant; if none is left, try the next quadrant.
            while (pick == excludedSlot || cells[quadrantCells[pick] + 2] != 0 || cells[quadrantCells[pick]] == -1) {
                if ((pick = (pick + 1) % 9) != firstPick) {
                    continue;
                }
                // The fallback keeps pick and firstPick, so the next quadrant is scanned from the
                // same slot index. The break then leaves pick wherever that scan stopped.
                int fillSlot = 0;
                int nextQuadrant = (quadrant + 1) % 4;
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
                while ((pick == excludedSlot || cells[quadrantCells[pick] + 2] != 0 || cells[quadrantCells[pick]] == -1) && (pick = (pick + 1) % 9) != firstPick) {}
                break;
            }
            int cell = quadrantCells[pick];
            // The replaced tile is taken out of boardColorCounts: both the total at index 0 and the
            // count for its own value.
            if (cells[cell] != -1) {
                boardColorCounts[0]--;
                boardColorCounts[cells[cell]]--;
            }
            cells[cell] = 7;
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
            cells[cell + 2] = orientedType;
        }
        // levelPrepared stops state 7 from routing back to setup.
        levelPrepared = true;
        nextState = 1;
    }

    /**
     * moveCount is shown under text id 86, 87, or 88/89 (chosen by recordSet) according to
     * rank, with a second argument that depends on variant. For a variant outside 0 to 4, no
     * text is set but lastBlockId still changes. openPanel runs even when no rank matches.
     */
    private void showPuzzleResult() {
        changeLanguage(this.currentLanguage);
        if (this.rank == 536870912) {
            byte[] digits = GameCanvas2.intToBytes(this.moveCount);
            if (this.currentLanguage == 0) {
                this.renderer.replaceText(86, 46, 2, digits);
            }
            else if (this.currentLanguage == 1) {
                this.renderer.replaceText(86, 45, 2, digits);
            }
            else if (this.currentLanguage == 2) {
                this.renderer.replaceText(86, 25, 2, digits);
            }
            else if (this.currentLanguage == 3) {
                this.renderer.replaceText(86, 34, 2, digits);
            }
            else if (this.currentLanguage == 4) {
                this.renderer.replaceText(86, 56, 2, digits);
            }
            this.lastBlockId = 86;
        }
        else if (this.rank == 1073741824) {
            byte[] digits = GameCanvas2.intToBytes(this.moveCount);
            if (this.currentLanguage == 0) {
                this.renderer.replaceText(87, 47, 2, digits);
            }
            else if (this.currentLanguage == 1) {
                this.renderer.replaceText(87, 37, 2, digits);
            }
            else if (this.currentLanguage == 2) {
                this.renderer.replaceText(87, 40, 2, digits);
            }
            else if (this.currentLanguage == 3) {
                this.renderer.replaceText(87, 41, 2, digits);
            }
            else if (this.currentLanguage == 4) {
                this.renderer.replaceText(87, 38, 2, digits);
            }
            this.lastBlockId = 87;
        }
        else if (this.rank == 1610612736) {
            byte[] digits = GameCanvas2.intToBytes(this.moveCount);
            if (!this.recordSet) {
                if (this.currentLanguage == 0) {
                    this.renderer.replaceText(88, 57, 2, digits);
                }
                else if (this.currentLanguage == 1) {
                    this.renderer.replaceText(88, 46, 2, digits);
                }
                else if (this.currentLanguage == 2) {
                    this.renderer.replaceText(88, 43, 2, digits);
                }
                else if (this.currentLanguage == 3) {
                    this.renderer.replaceText(88, 42, 2, digits);
                }
                else if (this.currentLanguage == 4) {
                    this.renderer.replaceText(88, 46, 2, digits);
                }
                this.lastBlockId = 88;
            }
            else {
                if (this.currentLanguage == 0) {
                    this.renderer.replaceText(89, 57, 2, digits);
                }
                else if (this.currentLanguage == 1) {
                    this.renderer.replaceText(89, 45, 2, digits);
                }
                else if (this.currentLanguage == 2) {
                    this.renderer.replaceText(89, 43, 2, digits);
                }
                else if (this.currentLanguage == 3) {
                    this.renderer.replaceText(89, 36, 2, digits);
                }
                else if (this.currentLanguage == 4) {
                    this.renderer.replaceText(89, 46, 2, digits);
                }
                this.lastBlockId = 89;
            }
        }
        this.openPanel();
    }

    private void queueRefill() {
        // Empties every queue slot; the per-column counts are zeroed to match.
        for (int i = 0; i < 396; ++i) {
            this.cellQueue[i] = -1;
        }
        for (int i = 0; i < 6; ++i) {
            this.columnCounts[i] = 0;
        }
        this.updateMatchColors();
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
        // For each empty-marker cell, bottom row up. rightFree holds when the next column's cell on
        // this row is free and nothing above it is occupied without being cleared. aboveFree holds
        // when the cell above is free. aboveRightFree needs both, plus a free cell above-right. Row
        // 0 and the last column give false.
        for (int j = 330; j > -1; j -= 66) {
            for (int i = 0; i < 66; i += 11) {
                if (this.cells[j + i + 1] == -1) {
                    boolean rightFree = false;
                    boolean aboveFree = false;
                    boolean aboveRightFree = false;
                    if (i + 11 < 66 && this.cells[j + i + 11 + 1] == -1 && (this.cells[j + i + 11 + 6] == 12 || this.cells[j + i + 11] == -1)) {
                        rightFree = true;
                        for (int k = j - 66; k > -1; k -= 66) {
                            if (this.cells[k + i + 11 + 6] != 12 && this.cells[k + i + 11] != -1) {
                                rightFree = false;
                                break;
                            }
                        }
                    }
                    if (j > 0) {
                        if (this.cells[j - 66 + i + 1] == -1 && (this.cells[j - 66 + i + 6] == 12 || this.cells[j - 66 + i] == -1)) {
                            aboveFree = true;
                        }
                        if (rightFree && aboveFree && this.cells[j - 66 + i + 11 + 1] == -1 && (this.cells[j - 66 + i + 11 + 6] == 12 || this.cells[j - 66 + i + 11] == -1)) {
                            aboveRightFree = true;
                        }
                    }
                    this.queuePiece(i / 11, j + i, rightFree, aboveFree, aboveRightFree);
                }
            }
        }
    }

    /**
     * Moves every queued part-0 entry down 24 pixels and lands the ones that reach the stack.
     * Returns true if any landed.
     */
    private boolean dropQueuedPieces() {
        boolean landed = false;
        this.blocked = false;
        for (int y = 0; y < 396; y += 66) {
            for (int x = 0; x < 66; x += 11) {
                if (this.cellQueue[y + x] != -1) {
                    if (this.cellQueue[y + x + 9] == 0) {
                        this.cellQueue[y + x + 8] += 24;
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
                            if (stackTop == 6 * this.cellSize || this.cellQueue[y + x + 8] < stackTop - this.cellSize) {
                                if (this.cellQueue[y + x + 8] >= 5 * this.cellSize) {
                                    land = true;
                                }
                            }
                            else {
                                this.cellQueue[y + x + 8] = stackTop - this.cellSize;
                                if (stackTop > 0) {
                                    land = true;
                                }
                            }
                        }
                        else {
                            // the column is full: drop every queued cell of it
                            for (int k = 0; k < 396; k += 66) {
                                if (this.cellQueue[k + x] != -1) {
                                    for (int l = 0; l < 11; ++l) {
                                        this.cellQueue[k + x + l] = -1;
                                    }
                                }
                            }
                        }
                        if (land) {
                            if (this.cellQueue[y + x + 9] == 0) {
                                // landPiece pops queue entries while this scan continues, so slots
                                // checked later may already be cleared.
                                this.landPiece(topRow - 1, y, x);
                                landed = true;
                            }
                        }
                        else if (this.cellQueue[y + x + 8] >= -this.cellSize) {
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
            this.cells[row * 66 + colOffset + i] = this.cellQueue[cacheRow + colOffset + i];
        }
        this.cells[row * 66 + colOffset + 6] = 15;
        this.cells[row * 66 + colOffset + 7] = colOffset / 11 * this.cellSize;
        this.cells[row * 66 + colOffset + 8] = row * this.cellSize;
        // Shape 1 adds a part 2 cell in the row above. Shape 2 adds a part 1 cell in the next
        // column. Shape 3 adds both, plus a part 3 cell above-right. With no row above (row 0),
        // shape 1 lands as a single shape 0 cell and shape 3 lands as shape 2.
        if (this.cellQueue[cacheRow + colOffset + 2] != 0) {
            if (this.cellQueue[cacheRow + colOffset + 2] == 1) {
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
            else if (this.cellQueue[cacheRow + colOffset + 2] == 2) {
                for (int k = 0; k < 11; ++k) {
                    this.cells[row * 66 + colOffset + 11 + k] = this.cells[row * 66 + colOffset + k];
                }
                this.cells[row * 66 + colOffset + 11 + 9] = 1;
                if (row <= 0) {
                    reachedTop = true;
                }
            }
            else if (this.cellQueue[cacheRow + colOffset + 2] == 3) {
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
        if (this.cellQueue[cacheRow + colOffset + 2] != 0) {
            if (this.cellQueue[cacheRow + colOffset + 2] == 1) {
                this.popQueue(colOffset);
                this.popQueue(colOffset);
                if (reachedTop) {
                    // Pops this column until the slot the piece came from is empty.
                    while (this.cellQueue[cacheRow + colOffset] != -1) {
                        this.popQueue(colOffset);
                    }
                }
            }
            else if (this.cellQueue[cacheRow + colOffset + 2] == 2) {
                this.popQueue(colOffset);
                this.popQueue(colOffset + 11);
                if (reachedTop) {
                    while (this.cellQueue[cacheRow + colOffset] != -1) {
                        this.popQueue(colOffset);
                    }
                    while (this.cellQueue[cacheRow + colOffset + 11] != -1) {
                        this.popQueue(colOffset + 11);
                    }
                }
            }
            else if (this.cellQueue[cacheRow + colOffset + 2] == 3) {
                this.popQueue(colOffset);
                this.popQueue(colOffset);
                this.popQueue(colOffset + 11);
                this.popQueue(colOffset + 11);
                if (reachedTop) {
                    while (this.cellQueue[cacheRow + colOffset] != -1) {
                        this.popQueue(colOffset);
                    }
                    while (this.cellQueue[cacheRow + colOffset + 11] != -1) {
                        this.popQueue(colOffset + 11);
                    }
                }
            }
        }
        else {
            this.popQueue(colOffset);
        }
    }

    private void popQueue(final int colOffset) {
        // The count never goes below 0. Only the first non-empty slot of the column is cleared;
        // with nothing queued, only the count changes.
        if (this.columnCounts[colOffset / 11] > 0) {
            --this.columnCounts[colOffset / 11];
        }
        for (int i = 0; i < 396; i += 66) {
            if (this.cellQueue[i + colOffset] != -1) {
                for (int j = 0; j < 11; ++j) {
                    this.cellQueue[i + colOffset + j] = -1;
                }
                break;
            }
        }
    }

    private boolean canStillWin() {
        // Only the first activeColors counters are reset, so every color in field 0 must be below
        // activeColors.
        for (int i = 0; i < this.activeColors; ++i) {
            this.colorCounts[i] = 0;
        }
        this.levelComplete = true;
        for (int j = 0; j < 396; j += 11) {
            int color;
            // Only part 0 is counted, so a multi-cell piece counts once. Three pieces of one color
            // return true at once, leaving levelComplete false; otherwise the result is true only
            // when no piece remains.
            if ((color = this.cells[j]) != -1 && this.cells[j + 9] == 0) {
                this.levelComplete = false;
                ++this.colorCounts[color];
                if (this.colorCounts[color] == 3) {
                    return true;
                }
            }
        }
        return this.levelComplete;
    }

    private void removeClearedCells() {
        boolean first = true;
        for (int y = 330; y > -1; y -= 66) {
            for (int x = 0; x < 66; x += 11) {
                if (this.cells[y + x + 6] == 12) {
                    final int part = this.cells[y + x + 9];
                    final int shape = this.cells[y + x + 2];
                    if (shape == 2 || shape == 1) {
                        // pairCount and squareCount drop once per piece of shape 1/2 and shape 3
                        // respectively, and never go below zero.
                        if (this.pairCount > 0 && part == 0) {
                            --this.pairCount;
                        }
                    }
                    else if (shape == 3 && this.squareCount > 0 && part == 0) {
                        --this.squareCount;
                    }
                    if (first) {
                        first = false;
                        // This runs once, before any cleared cell is reset. Every cell being
                        // cleared still has state 12 here, so one pass drops all their markers and
                        // lets the rest fall.
                        this.updateMatchColors();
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
                    this.clearCell(y + x);
                    this.cells[y + x + 6] = -1;
                    // clearedCells counts cleared cells, so a 2x2 piece adds 4.
                    ++this.clearedCells;
                }
            }
        }
    }

    /**
     * Marker: -1 for an empty or cleared (state 12) cell. A resting (state -1 or 15) cell of shape
     * 0, 5, 6, 7 or 8 gets its own color. Any other occupied cell gets 8.
     */
    private void updateMatchColors() {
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

    private void pauseClock() {
        // clockRunning doubles as a running flag, so repeated calls before resumeClock keep the first
        // pause start.
        if (this.clockRunning) {
            this.pauseStartTime = System.currentTimeMillis();
            this.clockRunning = false;
        }
    }

    private void resumeClock() {
        if (!this.clockRunning) {
            this.waitStartTime = System.currentTimeMillis();
            // Each stored time moves forward by the pause length, so differences taken against
            // them skip the pause. Pausing at 10,000 ms and resuming at 12,500 ms shifts each by
            // 2,500.
            final long elapsed = this.waitStartTime - this.pauseStartTime;
            this.startTime += elapsed;
            this.elapsedTime += elapsed;
            this.levelStartTime += elapsed;
            this.clockRunning = true;
        }
    }

    private void startFalls() {
        // The scan starts at row 4, since row 5 cannot fall, and goes upward, so cells already
        // moved below are seen when the ones above pick a target.
        int rowY = 4 * this.cellSize;
        for (int i = 264; i > -1; i -= 66) {
            int colX = 0;
            for (int k = 0; k < 66; k += 11) {
                final int value = this.cells[i + k];
                final int shape = this.cells[i + k + 2];
                final int part = this.cells[i + k + 9];
                final int cellState = this.cells[i + k + 6];
                final int below = this.cells[i + 66 + k];
                final int belowState = this.cells[i + 66 + k + 6];
                // Only a resting part-0 cell with an empty or cleared cell below starts a fall;
                // its other parts move with it.
                if (value != -1 && part == 0 && (cellState == -1 || cellState == 11 || cellState == 10 || cellState == 7 || cellState == 15) && (below == -1 || belowState == 12)) {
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
                        // animateFalls then moves state-13 cells down 24 pixels per call until they
                        // reach their row's y.
                        this.cells[i + k + 6] = 13;
                        this.cells[i + k + 7] = colX;
                        this.cells[i + k + 8] = rowY;
                        this.moveCell(i + k, target + k);
                        if (shape == 2) {
                            this.cells[i + k + 11 + 6] = 13;
                            this.cells[i + k + 11 + 7] = colX + this.cellSize;
                            this.cells[i + k + 11 + 8] = rowY;
                            this.moveCell(i + k + 11, target + k + 11);
                        }
                        else if (shape == 1) {
                            this.cells[i - 66 + k + 6] = 13;
                            this.cells[i - 66 + k + 7] = colX;
                            this.cells[i - 66 + k + 8] = rowY - this.cellSize;
                            this.moveCell(i - 66 + k, target - 66 + k);
                        }
                        else if (shape == 3) {
                            this.cells[i - 66 + k + 6] = 13;
                            this.cells[i - 66 + k + 7] = colX;
                            this.cells[i - 66 + k + 8] = rowY - this.cellSize;
                            this.moveCell(i - 66 + k, target - 66 + k);
                            this.cells[i + k + 11 + 6] = 13;
                            this.cells[i + k + 11 + 7] = colX + this.cellSize;
                            this.cells[i + k + 11 + 8] = rowY;
                            this.moveCell(i + k + 11, target + k + 11);
                            this.cells[i - 66 + k + 11 + 6] = 13;
                            this.cells[i - 66 + k + 11 + 7] = colX + this.cellSize;
                            this.cells[i - 66 + k + 11 + 8] = rowY - this.cellSize;
                            this.moveCell(i - 66 + k + 11, target - 66 + k + 11);
                        }
                    }
                }
                colX += this.cellSize;
            }
            rowY -= this.cellSize;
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

    private boolean animateRotation() {
        // rotation is the current angle in degrees, 30 more per call. The turn ends when it
        // reaches targetRotation.
        this.rotation += 30;
        int rowStart = this.selTop * 66;
        int rowEnd = this.selBottom * 66;
        int colStart = this.selLeft * 11;
        int colEnd = this.selRight * 11;
        // An empty region falls back to the other bounds for the final shape turn only. The
        // animation loop below uses the region bounds, so it does nothing for an empty region.
        if (rowStart == rowEnd && colStart == colEnd) {
            rowStart = this.prevSelTop * 66;
            rowEnd = this.prevSelBottom * 66;
            colStart = this.prevSelLeft * 11;
            colEnd = this.prevSelRight * 11;
        }
        if (this.rotation >= this.targetRotation) {
            this.rotation = this.targetRotation;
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
        final int size = this.selRight - this.selLeft;
        int angle = this.rotation;
        // Only the angle within the current quarter turn is used: 210 gives 30. This holds below
        // 360.
        if (this.rotation >= 270) {
            angle -= 270;
        }
        else if (this.rotation >= 180) {
            angle -= 180;
        }
        else if (this.rotation >= 90) {
            angle -= 90;
        }
        final int fixedAngle = angle << 16;
        final int centerCol = this.selLeft + size / 2;
        final int centerRow = this.selTop + size / 2;
        for (int row = this.selTop; row < this.selBottom; ++row) {
            for (int col = this.selLeft; col < this.selRight; ++col) {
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
                final int rotatedX = fixedMultiply(dx << 16, fixedCos(fixedAngle)) + fixedMultiply(dy << 16, -fixedSin(fixedAngle)) >> 16;
                final int rotatedY = fixedMultiply(dx << 16, fixedSin(fixedAngle)) + fixedMultiply(dy << 16, fixedCos(fixedAngle)) >> 16;
                this.cells[index + 6] = 5;
                // col * cellSize + dx is the centre's pixel x, so each cell is placed at the
                // centre minus its rotated offset. State 5 marks it as rotating.
                this.cells[index + 7] = -rotatedX + dx + col * this.cellSize;
                this.cells[index + 8] = -rotatedY + dy + row * this.cellSize;
            }
        }
        return true;
    }

    private boolean animateFalls() {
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

    // The board is a 6x6 grid stored in cells, 11 ints per cell (66 per row):
    // +0 colour (-1 empty, 7 special piece), +2 block shape, +3/+4 clear animation counters,
    // +5 scan mark, +6 cell state (12 = being cleared), +7 x pixel, +8 y pixel, +9 part of the block.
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
     * right are exclusive: selTop 1, selBottom 3, selLeft 2 and selRight 4 mark rows
     * 1-2 and columns 2-3.
     */
    private void settleRegion() {
        if (regionPending) {
            int top = selTop * 66;
            int bottom = selBottom * 66;
            int left = selLeft * 11;
            int right = selRight * 11;
            // An empty main region falls back to the alt region.
            if (top == bottom && left == right) {
                top = prevSelTop * 66;
                bottom = prevSelBottom * 66;
                left = prevSelLeft * 11;
                right = prevSelRight * 11;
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
    private boolean rotateRegion(boolean notUsed) {
        int middleRow = selTop + (selBottom - selTop) / 2;
        int rowOffset = selTop * 66;
        int leftOffset = selLeft * 11;
        if (selBottom % 2 != 0) {
            middleRow++;
        }
        // Every +5 mark on the board is cleared first, because the cycle walk below reads a mark
        // of 1 as "already placed".
        for (int cell = 0; cell < 396; cell += 11) {
            cells[cell + 5] = 0;
        }
        // Only the upper rows start cycles, and every four-cell cycle passes through them; cells
        // reached from an earlier start are skipped by their mark. Example: selTop 1 and
        // selBottom 4 give middleRow 2, so only row 1 starts cycles. The extra row added for an
        // odd selBottom holds only marked or self-mapping cells.
        for (int row = selTop; row < middleRow; row++) {
            int colOffset = leftOffset;
            for (int col = selLeft; col < selRight; col++) {
                if (cells[rowOffset + colOffset + 5] != 1) {
                    for (int k = 0; k < 11; k++) {
                        colorCounts[k] = cells[rowOffset + colOffset + k];
                    }
                    // The row comes from the column offset and the column from the row offset, so
                    // the region must be square. A taller or wider region would send cells outside
                    // it.
                    int destRow = col - selLeft + selTop;
                    int destCol = selRight - 1 - (row - selTop);
                    // Follows one rotation cycle: each destination takes the carried cell and
                    // passes its old contents on, and the loop stops at the first destination
                    // already marked 1 in +5. With selTop 0, selBottom 2, selLeft 0 and
                    // selRight 2, the cell at (0,0) goes to (0,1), then (1,1), then (1,0), then
                    // back to (0,0). The start cell still holds its own copy, so the cycle closes
                    // without loss. A centre cell of an odd-sized region maps onto itself and is
                    // written back unchanged.
                    for (int dest = (destRow * 6 + destCol) * 11; cells[dest + 5] == 0; dest = (destRow * 6 + destCol) * 11) {
                        for (int k = 0; k < 11; k++) {
                            swapBuffer[k] = cells[dest + k];
                        }
                        for (int k = 0; k < 11; k++) {
                            cells[dest + k] = colorCounts[k];
                        }
                        for (int k = 0; k < 11; k++) {
                            colorCounts[k] = swapBuffer[k];
                        }
                        cells[dest + 5] = 1;
                        int prevRow = destRow;
                        destRow = destCol - selLeft + selTop;
                        destCol = selRight - 1 - (prevRow - selTop);
                    }
                }
                colOffset += 11;
            }
            rowOffset += 66;
        }
        // Renumbers block parts after the clockwise quarter turn. Rows run top to bottom, so the
        // cell above a new part 0 has already been renumbered when values are copied from it.
        for (int rowOff = selTop * 66; rowOff < selBottom * 66; rowOff += 66) {
            for (int colOff = selLeft * 11; colOff < selRight * 11; colOff += 11) {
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
    private boolean findMatches(int matchKind) {
        boolean found = false;
        int cell = 0;
        int row = 0;
        int col = 0;
        int matchLength = 0;
        int topLeftFound = 0;
        int topRightFound = 0;
        int bottomLeftFound = 0;
        int bottomRightFound = 0;
        resetMatchColors(matchKind, 0);
        // cell, row and col advance together, with row and col wrapping at 6, so cell always
        // equals (row * 6 + col) * 11.
        for (int index = 0; index < 36; index++) {
            int color = cells[cell];
            int shape = cells[cell + 2];
            int part = cells[cell + 9];
            if (matchKind == 4) {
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
                    if (matchKind == 1) {
                        if (lineMatchEnabled && part == 0) {
                            matchLength = countLineMatch(row, col, color, -1);
                        } else {
                            matchLength = 0;
                        }
                    } else if (matchKind == 0) {
                        matchLength = countConnected(row, col, color, -1);
                    } else if (matchKind == 2) {
                        // Vertical pair matching starts only from part 0 of a vertical pair or a
                        // square.
                        if (shape != 1 && shape != 3 || part != 0) {
                            matchLength = 0;
                        } else {
                            matchLength = countVertical(row, col, color, -1);
                        }
                    } else if (matchKind == 3) {
                        // Horizontal pair matching starts only from part 0 of a horizontal pair or
                        // a square.
                        if (shape != 2 && shape != 3 || part != 0) {
                            matchLength = 0;
                        } else {
                            matchLength = countHorizontal(row, col, color, -1);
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
                                // endDelay and boardColorCounts change once per block, not per cell.
                                // boardColorCounts[0] is the total and boardColorCounts[color] the count for
                                // that colour.
                                endDelay++;
                                boardColorCounts[0]--;
                                boardColorCounts[color]--;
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
                        // Worked numbers at chainPercent 100: a match of 3 gives energyBase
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
                        int energyGain = energyBase * chainPercent / 100;
                        int points = pointsBase * chainPercent / 100;
                        score += points;
                        if (score > 999999) {
                            score = 999999;
                        }
                        if (gameMode == 1) {
                            // energy is kept in toFixed units. timeBar is energy divided by
                            // timeBarScale, held at toFixed(barWidth).
                            timeLeft += toFixed(energyGain);
                            timeBar = fixedDivide(timeLeft, timeBarScale);
                            if (timeBar > toFixed(barWidth)) {
                                timeBar = toFixed(barWidth);
                            }
                            // Once energy passes toFixed(250) while cells are locked, every state
                            // 11 cell is freed and lockThreshold is set to 200. Zeroing lockedCells
                            // keeps this from repeating until cells are locked again.
                            if (timeLeft > toFixed(250) && lockedCells > 0) {
                                lockedCells = 0;
                                lockThreshold = 200;
                                locksPerDrain = 1;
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
        if (matchKind == 4 && bottomLeftFound != 0 && bottomRightFound != 0 && topLeftFound != 0 && topRightFound != 0) {
            found = true;
            specialsCleared++;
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
            recordSet = false;
            // In free play the special only sets levelPrepared; the stage does not change.
            if (levelComplete) {
                levelPrepared = true;
                return found;
            }
            stageDifficulty++;
            blinkTick++;
            // Otherwise the stage advances, and the unused time and hPairChance are saved before
            // finishCornerRound runs.
            spreadChance = timeLimit - bonusGoal;
            colorCount = hPairChance;
            finishCornerRound();
            return found;
        }
        return found;
    }

    /**
     * Counts same-color cells in a straight run along the 11-step axis, starting at first * 66 +
     * second * 11. direction is the side the call came from (0 from the +11 neighbor, 2 from the
     * -11 neighbor, -1 at the start), so the walk never steps back. Empty (-1) and placeholder (8)
     * cells end the run, and so do pieces of type 1 and 3.
     */
    private int countLineMatch(int cellRow, int cellCol, int value, int direction) {
        int index = cellRow * 66 + cellCol * 11;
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
            if (cellCol > 0 && direction != 2) {
                leftSum = countLineMatch(cellRow, cellCol - 1, value, 0);
            }
            if (cellCol + 1 < 6 && direction != 0) {
                rightSum = countLineMatch(cellRow, cellCol + 1, value, 2);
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
    private int countConnected(int cellRow, int cellCol, int value, int direction) {
        int index = cellRow * 66 + cellCol * 11;
        if (cells[index + 1] == -1) return 0;
        if (cells[index + 1] == 8) return 0;
        if (cells[index + 2] == 2) return 0;
        if (cells[index + 2] == 3) {
            return 0;
        }
        if (value == cells[index + 1]) {
            int prevRowSum = 0;
            int nextRowSum = 0;
            int prevColSum = 0;
            int nextColSum = 0;
            cells[index + 5] = 1;
            if (cellRow > 0 && direction != 1) {
                prevRowSum = countConnected(cellRow - 1, cellCol, value, 3);
            }
            if (cellRow + 1 < 6 && direction != 3) {
                nextRowSum = countConnected(cellRow + 1, cellCol, value, 1);
            }
            // With lineMatchEnabled the two axes are counted apart: this walk keeps to the 66-step axis
            // and countLineMatch covers the other, so an L shape no longer adds up.
            if (!lineMatchEnabled) {
                if (cellCol > 0 && direction != 2) {
                    prevColSum = countConnected(cellRow, cellCol - 1, value, 0);
                }
                if (cellCol + 1 < 6 && direction != 0) {
                    nextColSum = countConnected(cellRow, cellCol + 1, value, 2);
                }
            }
            // The +9 == 2 half of a type 1 piece adds nothing, so a type 1 piece counts once.
            if (cells[index + 2] == 1 && cells[index + 9] == 2) {
                return prevRowSum + nextRowSum + prevColSum + nextColSum;
            }
            return prevRowSum + 1 + nextRowSum + prevColSum + nextColSum;
        }
        return 0;
    }


    /**
     * Matches the pair at this index and 66 entries before it, walking along the 11-step axis. It
     * returns -1 when exactly one of the two matches and that one is the +9 == 1 half of a type 2
     * piece reached with direction 2. A -1 from a neighbor lowers the sum.
     */
    private int countVertical(int cellRow, int cellCol, int value, int direction) {
        int index = cellRow * 66 + cellCol * 11;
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
            int prevColSum = 0;
            int nextColSum = 0;
            cells[index + 5] = 1;
            cells[(index - 66) + 5] = 1;
            if (cellCol > 0 && direction != 2) {
                prevColSum = countVertical(cellRow, cellCol - 1, value, 0);
            }
            if (cellCol + 1 < 6 && direction != 0) {
                nextColSum = countVertical(cellRow, cellCol + 1, value, 2);
            }
            // A later half of a multi-cell piece, or a cell whose partner is a later type 2 half,
            // adds nothing, so each piece counts once.
            if (cells[index + 2] != 0 && cells[index + 9] != 0 || cells[(index - 66) + 2] == 2 && cells[(index - 66) + 9] != 0) {
                return prevColSum + nextColSum;
            }
            return prevColSum + 1 + nextColSum;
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
    private int countHorizontal(int cellRow, int cellCol, int value, int direction) {
        int index = cellRow * 66 + cellCol * 11;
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
            int nextRowSum = 0;
            int prevRowSum = 0;
            cells[index + 5] = 1;
            cells[index + 11 + 5] = 1;
            if (cellRow > 0 && direction != 1) {
                prevRowSum = countHorizontal(cellRow - 1, cellCol, value, 3);
            }
            if (cellRow + 1 < 6 && direction != 3) {
                nextRowSum = countHorizontal(cellRow + 1, cellCol, value, 1);
            }
            if (cells[index + 2] != 0 && cells[index + 9] != 0 || cells[index + 11 + 2] == 1 && cells[index + 11 + 9] != 0) {
                return nextRowSum + prevRowSum;
            }
            return nextRowSum + 1 + prevRowSum;
        }
        if (value == cells[index + 1] && direction == 3 && cells[index + 2] == 1 && cells[index + 9] == 2 && value != cells[index + 11 + 1] || value == cells[index + 11 + 1] && direction == 3 && cells[index + 11 + 2] == 1 && cells[index + 11 + 9] == 2 && value != cells[index + 1]) {
            return -1;
        }
        return 0;
    }


    /**
     * Adds one piece at slot columnCounts[column] of this column in cellQueue and colors it in
     * cells. A column holding 6 is left unchanged. The multi-cell kinds are tried in order 1, 2,
     * 3, each behind a percentage roll and a cap: pairCount < pairLimit for pairs, squareCount <
     * squareLimit for 2x2.
     */
    private void queuePiece(int column, int boardCell, boolean allowStackX, boolean allowStackY, boolean allowSquare) {
        if (columnCounts[column] >= 6) {
            return;
        }
        int cellOffset;
        int columnOffset = column * 11;
        int cellIndex = columnCounts[column] * 66;
        initCell(cellIndex + columnOffset, column);
        if (allowStackY && pairCount < pairLimit && renderer.nextInt(100) < vPairChance) {
            cellQueue[cellIndex + columnOffset + 2] = 1;
            cellQueue[cellIndex + columnOffset + 9] = 0;
            ++pairCount;
            initCell(cellIndex + columnOffset + 66, column);
            cellQueue[cellIndex + columnOffset + 66 + 2] = 1;
            cellQueue[cellIndex + columnOffset + 66 + 9] = 2;
            cellQueue[cellIndex + columnOffset + 66 + 8] = cellQueue[cellIndex + columnOffset + 8] - cellSize;
            // The extra half takes a slot here and the shared increment at the end takes another,
            // so a type 1 piece raises the count by 2.
            columnCounts[column] = columnCounts[column] + 1;
            if (boardCell >= 66) {
                cells[(boardCell - 66) + 6] = -1;
                cells[boardCell - 66] = -1;
                ++clearedCells;
            }
            if (cellIndex - 66 > -1 && cellQueue[(cellIndex - 66) + columnOffset + 8] < 0) {
                cellQueue[cellIndex + columnOffset + 8] = cellQueue[(cellIndex - 66) + columnOffset + 8] - cellSize;
            }
        } else if (allowStackX && pairCount < pairLimit && renderer.nextInt(100) < hPairChance) {
            cellQueue[cellIndex + columnOffset + 2] = 2;
            cellQueue[cellIndex + columnOffset + 9] = 0;
            ++pairCount;
            // columnOffset now points at column + 1, which must exist. That column's count rises
            // for the partner.
            initCell(cellIndex + (columnOffset += 11), column);
            cellQueue[cellIndex + columnOffset + 2] = 2;
            cellQueue[cellIndex + columnOffset + 9] = 1;
            cellQueue[cellIndex + columnOffset + 8] = cellQueue[cellIndex + columnOffset - 11 + 8];
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            cells[(boardCell + 11) + 6] = -1;
            cells[boardCell + 11] = -1;
            ++clearedCells;
        } else if (allowSquare && squareCount < squareLimit && renderer.nextInt(100) < squareChance) {
            cellQueue[cellIndex + columnOffset + 2] = 3;
            cellQueue[cellIndex + columnOffset + 9] = 0;
            ++squareCount;
            initCell(cellIndex + 66 + columnOffset, column);
            cellQueue[cellIndex + 66 + columnOffset + 2] = 3;
            cellQueue[cellIndex + 66 + columnOffset + 9] = 2;
            cellQueue[cellIndex + 66 + columnOffset + 8] = cellQueue[cellIndex + columnOffset + 8] - cellSize;
            columnCounts[column] = columnCounts[column] + 1;
            if (boardCell >= 66) {
                cells[(boardCell - 66) + 6] = -1;
                cells[boardCell - 66] = -1;
                ++clearedCells;
            }
            initCell(cellIndex + (columnOffset += 11), column);
            cellQueue[cellIndex + columnOffset + 2] = 3;
            cellQueue[cellIndex + columnOffset + 9] = 1;
            cellQueue[cellIndex + columnOffset + 8] = cellQueue[cellIndex + columnOffset - 11 + 8] - cellSize;
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            cells[(boardCell + 11) + 6] = -1;
            cells[boardCell + 11] = -1;
            ++clearedCells;
            initCell(cellIndex + 66 + columnOffset, column);
            cellQueue[cellIndex + 66 + columnOffset + 2] = 3;
            cellQueue[cellIndex + 66 + columnOffset + 9] = 3;
            cellQueue[cellIndex + 66 + columnOffset + 8] = cellQueue[cellIndex + columnOffset - 11 + 8] - cellSize;
            columnCounts[column + 1] = columnCounts[column + 1] + 1;
            if (boardCell >= 66) {
                cells[(boardCell - 66 + 11) + 6] = -1;
                cells[boardCell - 66 + 11] = -1;
                ++clearedCells;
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
        if (cellQueue[cacheRow + columnOffset + 2] == 1) {
            cacheRow -= 66;
        } else if (cellQueue[cacheRow + columnOffset + 2] == 3) {
            cacheRow -= 66;
        }
        for (int i = 0; i < activeColors; ++i) {
            colorLocked[i] = false;
        }
        // The color last placed in this column is excluded and counts as tried. A stored 0
        // excludes nothing.
        if (columnLastColors[column] > 0) {
            colorLocked[columnLastColors[column]] = true;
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
        // Each pass locks one more color, so while tried < activeColors an unlocked color remains
        // and the stepping loops below end.
        while (true) {
            // Draws of 6..9 out of 10 pick the least-used unlocked color. Ties are taken with
            // chance 1/tieCount, which spreads them about evenly.
            if (renderer.nextInt(10) > 5) {
                int tieCount = 2;
                while (colorLocked[color]) {
                    color = (color + 1) % activeColors;
                }
                for (int i = 0; i < activeColors; ++i) {
                    if (colorLocked[i]) continue;
                    if (boardColorCounts[color] > boardColorCounts[i]) {
                        color = i;
                        continue;
                    }
                    if (boardColorCounts[color] != boardColorCounts[i]) continue;
                    if (renderer.nextInt(tieCount) == 0) {
                        color = i;
                    }
                    ++tieCount;
                }
            } else {
                color = randomColor();
                while (colorLocked[color]) {
                    color = (color + 1) % activeColors;
                }
            }
            colorLocked[color] = true;
            int matched = 0;
            ++tried;
            cells[cellIndex + columnOffset + 1] = color;
            int rowMatch = 0;
            int verticalMatch = 0;
            int horizontalMatch = 0;
            if (lineMatchEnabled) {
                rowMatch = countLineMatch(row, column, color, -1);
            }
            int allMatch = countConnected(row, column, color, -1);
            if (cellQueue[cacheRow + columnOffset + 2] == 1) {
                verticalMatch = countVertical(row, column, color, -1);
            } else if (cellQueue[cacheRow + columnOffset + 2] == 2) {
                horizontalMatch = countHorizontal(row, column, color, -1);
            } else if (cellQueue[cacheRow + columnOffset + 2] == 3) {
                verticalMatch = countVertical(row, column, color, -1);
                horizontalMatch = countHorizontal(row, column, color, -1);
            }
            if (rowMatch >= 3 || allMatch >= 3 || verticalMatch >= 3 || horizontalMatch >= 3) {
                matched = 1;
            }
            if (matched == 0) {
                cellQueue[cacheRow + columnOffset] = color;
                cells[cellIndex + columnOffset + 1] = color;
                break;
            }
            if (tried != activeColors) {
                color = (color + 1) % activeColors;
                continue;
            }
            // Every color completed a match, so a random one is taken, stepping past this column's
            // previous color.
            if ((color = randomColor()) == columnLastColors[column]) {
                color = (color + 1) % activeColors;
            }
            cellQueue[cacheRow + columnOffset] = color;
            cells[cellIndex + columnOffset + 1] = color;
            break;
        }
        columnLastColors[column] = color;
        // cells fills from offset 330 downward while cellQueue grows upward, so a partner at +66
        // in cellQueue sits at -66 in cells.
        if (cellQueue[cacheRow + columnOffset + 2] == 1) {
            cellQueue[cacheRow + columnOffset + 66] = cellQueue[cacheRow + columnOffset];
            cells[(cellIndex - 66) + columnOffset + 1] = color;
        } else if (cellQueue[cacheRow + columnOffset + 2] == 2) {
            cellQueue[cacheRow + columnOffset + 11] = cellQueue[cacheRow + columnOffset];
            cells[cellIndex + (columnOffset + 11) + 1] = color;
        } else if (cellQueue[cacheRow + columnOffset + 2] == 3) {
            cellQueue[cacheRow + columnOffset + 11] = cellQueue[cacheRow + columnOffset];
            cellQueue[cacheRow + columnOffset + 66] = cellQueue[cacheRow + columnOffset];
            cellQueue[cacheRow + columnOffset + 66 + 11] = cellQueue[cacheRow + columnOffset];
            cells[(cellIndex - 66) + columnOffset + 1] = color;
            cells[cellIndex + (columnOffset + 11) + 1] = color;
            cells[(cellIndex - 66) + (columnOffset + 11) + 1] = color;
        }
        ++boardColorCounts[cellQueue[cacheRow + columnOffset]];
        ++boardColorCounts[0];
        ++columnCounts[column];
    }

    /**
     * Resets one cellQueue entry: placeholder color 8, type 0, x = column * cellSize, y one cell
     * above the top.
     */
    private void initCell(int offset, int column) {
        cellQueue[offset + 9] = 0;
        cellQueue[offset] = 8;
        cellQueue[offset + 2] = 0;
        cellQueue[offset + 6] = 13;
        cellQueue[offset + 3] = 0;
        cellQueue[offset + 4] = 0;
        cellQueue[offset + 7] = column * cellSize;
        cellQueue[offset + 8] = -cellSize;
        // If the slot 66 below is still off screen (y < 0), the new entry stacks above it. With
        // cellSize 20 and y -20 below, y becomes -40.
        if (offset - column * 11 - 66 > -1 && cellQueue[(offset - 66) + 8] < 0) {
            cellQueue[offset + 8] = cellQueue[(offset - 66) + 8] - cellSize;
        }
    }

    private int randomColor() {
        return renderer.nextInt(activeColors);
    }

    // 16.16 fixed-point helpers
    private static int fixedDivide(int x, int y) {
        long z = (long)x << 32;
        z /= y;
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
        int sign = 1;
        // Folds into [0, π/2] using cos y = -cos(π - y) = -cos(y - π) = cos(2π - y).
        if (y > 102943 && y <= 205887) {
            y = 205887 - y;
            sign = -1;
        } else if (y > 102943 && y <= 308830) {
            y -= 205887;
            sign = -1;
        } else if(y > 308830) y = 411774 - y;
        // Computes 1 - 0.4967 y² + 0.0355 y⁴ by Horner's rule on y². At 90° this yields -607
        // (about -0.009).
        int ySquared = (int)((long)y * (long)y >> 16);
        int coeff4 = 2328;
        int coeff2 = -32551;
        int coeff0 = 65536;
        int eval = coeff4;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += coeff2;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += coeff0;
        eval *= sign;
        return eval;
    }

    // angle in degrees, result in 16.16 fixed point
    private static int fixedSin(int x) {
        long z = (x * 205887L >> 16) << 32;
        z /= 11796480L;
        int y = (int)(z >> 16);
        int sign = 1;
        // sin(π - y) = sin y. Past π the sign flips.
        if (y > 102943 && y <= 205887) y = 205887 - y;
        else if (y > 205887 && y <= 308830) {
            y -= 205887;
            sign = -1;
        } else if (y > 308830) {
            y = 411774 - y;
            sign = -1;
        }
        // Computes y (1 - 0.1660 y² + 0.0076 y⁴). At 90° this yields 65526, just under 65536.
        int ySquared = (int)((long)y * (long)y >> 16);
        int coeff5 = 498;
        int coeff3 = -10882;
        int coeff1 = 65536;
        int eval = coeff5;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += coeff3;
        eval = (int)((long)eval * (long)ySquared >> 16);
        eval += coeff1;
        eval = (int)((long)eval * (long)y >> 16);
        eval *= sign;
        return eval;
    }

    /**
     * Draws the board in three passes: grid cells except type 5, then type 5 cells on top at their
     * stored pixel positions, then falling cells. Drawing also advances state (jitter, shrink
     * offsets, specialDelay), so each extra call per frame speeds those animations. Anchor 20 is
     * Graphics.TOP | Graphics.LEFT.
     */
    private void drawCells(Graphics graphics) {
        int srcX = 0;
        int srcY = 0;
        int srcW = 0;
        int srcH = 0;
        int offset = 0;
        int col = 0;
        int row = 0;
        for (int cell = 0; cell < 36; cell++) {
            int type;
            // Type 5 cells are skipped here, but offset, col and row still advance so later cells
            // keep their grid position.
            if ((type = this.cells[offset + 6]) == 5) {
                offset += 11;
                if ((col = (col + 1) % 6) == 0) {
                    row = (row + 1) % 6;
                }
            } else {
                if (this.cells[offset] != -1 && this.cells[offset + 9] == 0) {
                    int orientation = this.cells[offset + 2];
                    // Each rectangle table holds four ints per tile.
                    int rectIndex = this.cells[offset] << 2;
                    int x = col * this.cellSize;
                    int y = row * this.cellSize;
                    if (type != 17) {
                        if (type == 2 || type == 3) {
                            // Horizontally moving types take pixel x from [7]. The types on the
                            // next check take pixel y from [8]. All others use the grid position.
                            x = this.cells[offset + 7];
                        }
                        if (type == 1 || type == 4 || type == 13 || type == 14 || type == 15 || type == 16) {
                            y = this.cells[offset + 8];
                        }
                        // Orientations 1 and 3 span two rows; the stored position is the lower
                        // cell, so drawing starts one cell higher.
                        if (orientation == 1 || orientation == 3) {
                            y -= this.cellSize;
                        }
                        if (type == 11) {
                            // shaking tile: alternate between a random jitter and no offset
                            if (this.cells[offset + 3] == 0) {
                                int jitter = 1 + this.renderer.nextInt(0);
                                if (this.renderer.nextInt(2) == 0) {
                                    jitter--;
                                }
                                this.cells[offset + 3] = jitter;
                            } else {
                                this.cells[offset + 3] = 0;
                            }
                            if (this.cells[offset + 4] == 0) {
                                int jitter = 1 + this.renderer.nextInt(0);
                                if (this.renderer.nextInt(2) == 0) {
                                    jitter--;
                                }
                                this.cells[offset + 4] = jitter;
                            } else {
                                this.cells[offset + 4] = 0;
                            }
                            x += this.cells[offset + 3];
                            y += this.cells[offset + 4];
                        }
                    }
                    int drawX = x + this.boardX;
                    int drawY = y + this.boardY;
                    if (type == 12) {
                        // shrinking tile
                        int shrinkX = 7 - this.cells[offset + 3];
                        int shrinkY = 7 - this.cells[offset + 4];
                        if (orientation == 0) {
                            srcX = this.rectsSmall[rectIndex] + shrinkX;
                            srcY = this.rectsSmall[rectIndex + 1] + shrinkY;
                            srcW = this.rectsSmall[rectIndex + 2] - (shrinkX << 1);
                            srcH = this.rectsSmall[rectIndex + 3] - (shrinkY << 1);
                        } else if (orientation == 3) {
                            srcX = this.rectsBig[rectIndex] + (shrinkY << 1);
                            srcY = this.rectsBig[rectIndex + 1] + (shrinkX << 1);
                            srcW = this.rectsBig[rectIndex + 2] - (shrinkY << 2);
                            srcH = this.rectsBig[rectIndex + 3] - (shrinkX << 2);
                        } else if (orientation == 1) {
                            srcX = this.rectsTall[rectIndex] + shrinkX;
                            srcY = this.rectsTall[rectIndex + 1] + (shrinkY << 1);
                            srcW = this.rectsTall[rectIndex + 2] - (shrinkX << 1);
                            srcH = this.rectsTall[rectIndex + 3] - (shrinkY << 2);
                        } else if (orientation == 2) {
                            srcX = this.rectsWide[rectIndex] + (shrinkX << 1);
                            srcY = this.rectsWide[rectIndex + 1] + shrinkY;
                            srcW = this.rectsWide[rectIndex + 2] - (shrinkX << 2);
                            srcH = this.rectsWide[rectIndex + 3] - (shrinkY << 1);
                        }
                        if (orientation != 5) {
                            drawX += shrinkX;
                            drawY += shrinkY;
                        }
                        // The offsets keep falling past zero, so srcW and srcH can go negative;
                        // the clamp below stops them at 0.
                        this.cells[offset + 3] -= 3;
                        this.cells[offset + 4] -= 3;
                    } else if (orientation == 0) {
                        srcX = this.rectsSmall[rectIndex];
                        srcY = this.rectsSmall[rectIndex + 1];
                        srcW = this.rectsSmall[rectIndex + 2];
                        srcH = this.rectsSmall[rectIndex + 3];
                    } else if (orientation == 3) {
                        srcX = this.rectsBig[rectIndex];
                        srcY = this.rectsBig[rectIndex + 1];
                        srcW = this.rectsBig[rectIndex + 2];
                        srcH = this.rectsBig[rectIndex + 3];
                    } else if (orientation == 1) {
                        srcX = this.rectsTall[rectIndex];
                        srcY = this.rectsTall[rectIndex + 1];
                        srcW = this.rectsTall[rectIndex + 2];
                        srcH = this.rectsTall[rectIndex + 3];
                    } else if (orientation == 2) {
                        srcX = this.rectsWide[rectIndex];
                        srcY = this.rectsWide[rectIndex + 1];
                        srcW = this.rectsWide[rectIndex + 2];
                        srcH = this.rectsWide[rectIndex + 3];
                    }
                    // drawRegion throws IllegalArgumentException when the region is negative or
                    // outside the image, so shrinking widths are clamped here.
                    if (srcX <= 0) srcX = 0;
                    if (srcY <= 0) srcY = 0;
                    if (srcW <= 0) srcW = 0;
                    if (srcH <= 0) srcH = 0;
                    if (srcX > this.tileSheet.getWidth()) srcX = this.tileSheet.getWidth() - srcW;
                    if (srcY > this.tileSheet.getHeight()) srcY = this.tileSheet.getHeight() - srcH;
                    if (srcW > this.tileSheet.getWidth()) srcW = this.tileSheet.getWidth();
                    if (srcH > this.tileSheet.getHeight()) srcH = this.tileSheet.getHeight();
                    if (orientation == 5) {
                        if (type == 12) {
                            // specialDelay is one field shared by every cell, and it counts cell
                            // visits, not frames.
                            if (this.specialDelay == 0) {
                                graphics.drawRegion(this.effectSheet, 28, 0, 28, 28, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                this.specialDelay = 1;
                            } else if (this.specialDelay % 5 == 0) {
                                // After the first frame, spawnParticles runs each time the shared
                                // count reaches a multiple of 5.
                                this.spawnParticles(row, col, false, -1, true);
                            }
                            if (this.specialDelay > 0)
                                this.specialDelay++;
                        } else graphics.drawRegion(this.effectSheet, 0, 0, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (orientation == 6) {
                        // A type 12 cell in orientation 6, 7 or 8 draws nothing.
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 14, 0, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (orientation == 7) {
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 0, 14, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (orientation == 8) {
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 14, 14, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    } else if (type == 17) {
                        // One block image per covered cell. Orientation 3 covers 2x2 going right
                        // and up, 1 adds the cell above, 2 adds the cell to the right.
                        graphics.drawImage(this.blockImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        if (orientation == 3) {
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(this.blockImage, drawX, drawY - this.cellSize, Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY - this.cellSize, Graphics.TOP | Graphics.LEFT);
                        } else if (orientation == 1) {
                            graphics.drawImage(this.blockImage, drawX, drawY - this.cellSize, Graphics.TOP | Graphics.LEFT);
                        } else if (orientation == 2) {
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        if (type == 12) {
                            graphics.setColor(0);
                            // Outline sits 1 px outside the shrunken tile.
                            graphics.drawRoundRect(drawX - 1, drawY - 1, srcW + 2, srcH + 2, 15, 15);
                        }
                    }
                }
                offset += 11;
                if ((col = (col + 1) % 6) == 0) {
                    row = (row + 1) % 6;
                }
            }
        }
        // type-5 cells are drawn on top of the others
        int offset2 = 0;
        // This pass ignores the hidden flag and always uses the small rectangle, even for
        // orientations 1 to 3.
        for (int cell = 0; cell < 36; cell++) {
            int type = this.cells[offset2 + 6];
            if (this.cells[offset2] != -1 && type == 5) {
                int orientation = this.cells[offset2 + 2];
                int rectIndex = this.cells[offset2] << 2;
                int drawX = this.cells[offset2 + 7] + this.boardX;
                int drawY = this.cells[offset2 + 8] + this.boardY;
                if (orientation == 5) {
                    graphics.drawRegion(this.effectSheet, 0, 0, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (orientation == 6) {
                    graphics.drawRegion(this.effectSheet, 14, 0, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (orientation == 7) {
                    graphics.drawRegion(this.effectSheet, 0, 14, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (orientation == 8) {
                    graphics.drawRegion(this.effectSheet, 14, 14, 14, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    srcX = this.rectsSmall[rectIndex];
                    srcY = this.rectsSmall[rectIndex + 1];
                    srcW = this.rectsSmall[rectIndex + 2];
                    srcH = this.rectsSmall[rectIndex + 3];
                    graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
            offset2 += 11;
        }
        int cacheOffset = 0;
        for (int cell = 0; cell < 36; cell++) {
            // Falling cells use the same 11-int layout as cells.
            int type = this.cellQueue[cacheOffset + 6];
            if (this.cellQueue[cacheOffset] != -1 && this.cellQueue[cacheOffset + 9] == 0) {
                // still entirely above the board
                if (this.cellQueue[cacheOffset + 8] <= -this.cellSize) {
                    cacheOffset += 11;
                    continue;
                }
                int orientation = this.cellQueue[cacheOffset + 2];
                int rectIndex = this.cellQueue[cacheOffset] << 2;
                // Orientation 0 and type 5 use the small rectangle.
                if (orientation != 0 && type != 5) {
                    if (orientation == 3) {
                        srcX = this.rectsBig[rectIndex];
                        srcY = this.rectsBig[rectIndex + 1];
                        srcW = this.rectsBig[rectIndex + 2];
                        srcH = this.rectsBig[rectIndex + 3];
                    } else if (orientation == 1) {
                        srcX = this.rectsTall[rectIndex];
                        srcY = this.rectsTall[rectIndex + 1];
                        srcW = this.rectsTall[rectIndex + 2];
                        srcH = this.rectsTall[rectIndex + 3];
                    } else if (orientation == 2) {
                        srcX = this.rectsWide[rectIndex];
                        srcY = this.rectsWide[rectIndex + 1];
                        srcW = this.rectsWide[rectIndex + 2];
                        srcH = this.rectsWide[rectIndex + 3];
                    }
                } else {
                    srcX = this.rectsSmall[rectIndex];
                    srcY = this.rectsSmall[rectIndex + 1];
                    srcW = this.rectsSmall[rectIndex + 2];
                    srcH = this.rectsSmall[rectIndex + 3];
                }
                int drawX = this.cellQueue[cacheOffset + 7] + this.boardX;
                int drawY = this.cellQueue[cacheOffset + 8] + this.boardY;
                if (orientation == 1 || orientation == 3) {
                    drawY -= this.cellSize;
                }
                graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
            cacheOffset += 11;
        }
    }

    private void drawProgressBar(Graphics graphics) {
        int actualWidth;
        // progress is kept in 16.16 fixed point
        if ((this.timeBar >> 16) > this.barWidth) {
            // The integer part is the filled width in pixels, capped at barWidth. For example,
            // (40 << 16) + 0x8000 gives 40.
            actualWidth = this.barWidth;
        } else {
            actualWidth = this.timeBar >> 16;
        }
        if (actualWidth < 0) actualWidth = 0;
        int slideY = 0;
        if (this.mode == 1 && this.prevState == 116 || this.nextState == 115) {
            // Mode 1 lifts the bar 5 px per remaining step. For example, slideSteps 4 and slideStep 1
            // give -15. Otherwise the offset is slideStep - 5.
            slideY = this.mode == 1 ? (this.slideSteps - this.slideStep) * -5 : this.slideStep - 5;
        }
        graphics.setColor(2735615);
        graphics.fillRect(0, 0, this.renderer.width, this.barHeight + 7);
        graphics.setColor(3255039);
        graphics.fillRect(0, this.barHeight + 7, this.renderer.width, 2);
        graphics.setColor(2571179);
        graphics.fillRect(0, this.barHeight + 9, this.renderer.width, 1);
        // With transition non-zero only the header strip is drawn.
        if (this.transition != 0) return;
        graphics.setColor(1977198);
        // This rectangle squares off the right end, so only the left end of the round rectangle
        // shows rounded.
        graphics.fillRect(this.renderer.width - this.barWidth + this.barInset, this.barY + slideY, this.barWidth - this.barInset, this.barHeight + this.barPadding);
        graphics.fillRoundRect(this.renderer.width - this.barWidth, this.barY + slideY, this.barWidth, this.barHeight + this.barPadding + 1, 8, 8);
        if (this.gameMode == 1) {
            int fillColor = 1542152;
            int topColor = 2011658;
            if (this.playerMove) {
                // flashFrame cycles 0 to 5, showing each colour for three frames.
                this.flashFrame = (this.flashFrame + 1) % 6;
                if (this.flashFrame > 2) {
                    fillColor = 16724370;
                    topColor = 16724370;
                } else {
                    fillColor = 16770048;
                    topColor = 16770048;
                }
            }
            graphics.setColor(fillColor);
            // The clip limits the round rectangle to the filled width. Afterwards the clip is
            // reset to the whole canvas, not to the clip on entry.
            graphics.setClip(this.renderer.width - this.barWidth, this.barY + slideY, actualWidth, this.barHeight + this.barPadding + 1);
            graphics.fillRoundRect(this.renderer.width - this.barWidth, this.barY + slideY, this.barWidth, this.barHeight + this.barPadding + 1, 8, 8);
            graphics.setClip(0, 0, this.renderer.width, this.renderer.height);
            // When actualWidth is below barInset the width is negative and fillRect draws nothing.
            graphics.fillRect(this.renderer.width - this.barWidth + this.barInset, this.barY + slideY, actualWidth - this.barInset, this.barHeight + this.barPadding);
            graphics.setColor(topColor);
            // The top band covers barHeight, leaving the lower barPadding rows in the fill colour.
            graphics.fillRect(this.renderer.width - this.barWidth + this.barInset, this.barY + slideY, actualWidth - this.barInset, this.barHeight);
            return;
        }
        // moveCount is not advanced here.
        if (this.moveCount <= this.maxMoves) {
            int outerColor = 16740363;
            int middleColor = 12042431;
            int innerColor = 16766976;
            // upper and lower half in different shades
            for (int half = 0; half < 2; half++) {
                // Each frame hides scale more pixels from the right. For example, step 4 at
                // frame 3 clips 12 px off.
                int width = this.barScale * this.moveCount;
                if (half == 0) {
                    graphics.setClip(0, this.barY + slideY, this.renderer.width - width, (this.barHeight + this.barPadding + 1) / 2);
                } else {
                    graphics.setClip(0, this.barY + slideY + (this.barHeight + this.barPadding + 1) / 2, this.renderer.width - width, this.barHeight + this.barPadding + 1);
                    outerColor = 14835201;
                    middleColor = 10068127;
                    innerColor = 15770624;
                }
                graphics.setColor(outerColor);
                graphics.fillRoundRect(this.renderer.width - this.barWidth, this.barY + slideY, this.barWidth, this.barHeight + this.barPadding + 1, 8, 8);
                graphics.setColor(middleColor);
                graphics.fillRect(this.renderer.width - this.silverMark, this.barY + slideY, this.silverMark, this.barHeight + this.barPadding);
                graphics.setColor(innerColor);
                graphics.fillRect(this.renderer.width - this.goldMark, this.barY + slideY, this.goldMark, this.barHeight + this.barPadding);
            }
            graphics.setClip(0, 0, this.renderer.width, this.renderer.height);
        }
    }

    /**
     * Draws background, mark and cursor frames, cell transitions, cells, particles, then the
     * overlay last so it lies over everything.
     */
    private void drawPlayfield(Graphics g) {
        this.drawBackground(g);
        // With transition non-zero only the background is drawn.
        if (this.transition != 0) return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // first the marked area, then the cursor frame
        for (int j = 0; j < 2; j++) {
            int frameLeft;
            int frameTop;
            int frameWidth;
            int frameHeight;
            Image frameTiles;
            if (j == 0) {
                frameLeft = this.boardX + this.editLeft * this.cellSize - 3;
                frameTop = this.boardY + this.editTop * this.cellSize - 3;
                frameWidth = (this.editRight - this.editLeft) * this.cellSize;
                frameHeight = (this.editBottom - this.editTop) * this.cellSize;
                frameTiles = this.frameImage;
            } else {
                frameLeft = this.boardX + this.selLeft * this.cellSize - 3;
                frameTop = this.boardY + this.selTop * this.cellSize - 3;
                frameWidth = (this.selRight - this.selLeft) * this.cellSize;
                frameHeight = (this.selBottom - this.selTop) * this.cellSize;
                if (this.selectionActive) {
                    frameTiles = this.frameImageDark;
                } else {
                    frameTiles = this.frameImageLight;
                }
            }
            // An empty or inverted rectangle draws no frame.
            if (frameWidth > 0 && frameHeight > 0) {
                // Frame pieces are 4x4 tiles from the image: corners at x 0, 4, 8 and 12, top edge
                // 16, left 20, bottom 24, right 28. For two cells of 14 px, frameWidth is 29, the top
                // run covers 22 px with six tiles, and the corners sit at frameLeft+1 and frameLeft+26.
                frameWidth++;
                frameHeight += 2;
                // Each edge run is clipped so its last tile cannot overrun into the corners. Only
                // one axis is narrowed; the other keeps the original clip.
                g.setClip(frameLeft + 4, clipY, frameWidth - 8 + 1, clipH);
                for (int k = frameLeft + 4; k < frameLeft + 4 + frameWidth - 8 + 1; k += 4) {
                    g.drawRegion(frameTiles, 16, 0, 4, 4, 0, k, frameTop, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(frameTiles, 24, 0, 4, 4, 0, k, frameTop + frameHeight - 2, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(clipX, frameTop + 4, clipW, frameHeight - 8 + 1);
                for (int k = frameTop + 4; k < frameTop + 4 + frameHeight - 8 + 1; k += 4) {
                    g.drawRegion(frameTiles, 20, 0, 4, 4, 0, frameLeft, k, Graphics.TOP | Graphics.LEFT);
                    // The right edge piece is 3 px wide.
                    g.drawRegion(frameTiles, 28, 0, 3, 4, 0, frameLeft + frameWidth - 1, k, Graphics.TOP | Graphics.LEFT);
                }
                // Restores the clip saved on entry before drawing corners.
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawRegion(frameTiles, 0, 0, 4, 4, 0, frameLeft + 1, frameTop + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(frameTiles, 4, 0, 4, 4, 0, frameLeft + frameWidth - 4 + 1, frameTop + 1, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(frameTiles, 8, 0, 4, 4, 0, frameLeft + 1, frameTop + frameHeight - 4, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(frameTiles, 12, 0, 4, 4, 0, frameLeft + frameWidth - 4 + 1, frameTop + frameHeight - 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        // advance per-frame cell type transitions
        for (int offset = 0; offset < 396; offset += 11) {
            switch (this.cells[offset + 6]) {
                case 7:
                    this.cells[offset + 6] = -1;
                    break;
                case 10:
                    this.cells[offset + 6] = -1;
                    break;
                case 13:
                    this.cells[offset + 6] = 14;
                    break;
                // Type 15 draws 3 px lower for one frame as type 16, then y is restored and the
                // type cleared.
                case 15:
                    this.cells[offset + 8] = this.cells[offset + 8] + 3;
                    this.cells[offset + 6] = 16;
                    break;
                case 16:
                    this.cells[offset + 8] = this.cells[offset + 8] - 3;
                    this.cells[offset + 6] = -1;
                    break;
                default:
                    break;
            }
        }
        this.drawCells(g);
        // effectSize counts ints, not particles, so it should stay a multiple of 9.
        for (int offset = 0; offset < this.effectSize; offset += 9) {
            // Once age reaches lifetime the slot is skipped but stays in the array.
            if (this.particles[offset + 4] < this.particles[offset + 5]) {
                g.setColor(this.particles[offset + 6]);
                // Particles are single pixels relative to the board origin. They are drawn before
                // being moved.
                g.fillRect(this.particles[offset] + this.boardX, this.particles[offset + 1] + this.boardY, 1, 1);
                this.particles[offset + 4]++;
                this.particles[offset] += this.particles[offset + 2];
                this.particles[offset + 1] += this.particles[offset + 3];
                this.particles[offset + 3] += this.particles[offset + 7];
                // Caps the downward speed at 10 px per frame.
                if (this.particles[offset + 3] > 10) {
                    this.particles[offset + 3] = 10;
                }
            }
        }
        this.drawSoftKeys(g);
    }

    // Game screen: draws the screens, menus and panels, and handles pausing, resuming and filling cells.
    public final void drawScene(Graphics graphics) {
        // Transitions 1 and 5 draw only a reduced picture. Next mode 3 shows the regular layers, and
        // next mode 1 shows a black screen with a centred image until paused is set by pause.
        if (transition == 1 || transition == 5) {
            if (nextMode == 3) {
                // Screens 171 and 173 cover the whole display themselves, so the background is
                // skipped.
                if (state != 171 && state != 173) {
                    drawBackground(graphics);
                }
                if (mode == 2 && nextState == 115 || state == 115 && prevState == 53) {
                    drawBottomBar(graphics);
                }
                drawBottomBar(graphics);
            } else if (nextMode == 1 && !paused) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, renderer.width, renderer.height);
                renderer.drawCentered(graphics, loadingImage);
            }
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, renderer.width, renderer.height);
            if (mode == 6) {
                drawBackground(graphics);
                drawBottomBar(graphics);
                drawDialogPanel(graphics);
                drawScreenTitle(graphics);
            } else if (mode == 1) {
                drawPlayfield(graphics);
                drawProgressBar(graphics);
                if (lastBlockId != -1) {
                    if (activePanel == null) {
                        openPanel();
                    }
                    drawActivePanel(graphics);
                }
            } else if (mode == 2) {
                if (transition == 0) {
                    drawProgressBar(graphics);
                    drawBottomBar(graphics);
                    if (state == 55) {
                        drawMenuPanel(graphics);
                        drawScreenTitle(graphics);
                    } else if (state == 123) {
                        drawDialogPanel(graphics);
                        drawScreenTitle(graphics);
                    } else if (state == 124) {
                        drawDialogPanel(graphics);
                        drawScreenTitle(graphics);
                    } else if (state == 125) {
                        drawDialogPanel(graphics);
                        drawScreenTitle(graphics);
                    } else if (state == 126) {
                        drawAbout(graphics);
                    } else if (state == 54) {
                        drawCheck(graphics);
                    } else {
                        if (state == 55) {
                            drawScreenTitle(graphics);
                        } else {
                            drawScreenTitle(graphics);
                            drawMenuPanel(graphics);
                        }
                        drawSoftKeys(graphics);
                    }
                    drawSoftKeys(graphics);
                } else {
                    drawProgressBar(graphics);
                    drawBottomBar(graphics);
                }
            } else if (mode == 2) {
                if (transition == 0) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawSoftKeys(graphics);
                } else {
                    drawProgressBar(graphics);
                    drawBottomBar(graphics);
                }
            } else if (mode == 4) {
                drawBackground(graphics);
                if (transition == 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, renderer.width, renderer.height);
                    drawMenuPanel(graphics);
                    drawSoftKeys(graphics);
                } else {
                    drawBottomBar(graphics);
                }
            } else if (mode == 5) {
                drawNameEntry(graphics);
            } else if (mode == 3) {
                if (state != 171 && state != 173) {
                    drawBackground(graphics);
                }
                if (state == 100) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawScreenTitle(graphics);
                    // The label shows on odd seconds only, so it blinks with a one-second period.
                    if (hasItem && (System.currentTimeMillis() / 1000) % 2 == 1) {
                        renderer.drawText(graphics, textImage, 105, renderer.width - 3, 0, Graphics.TOP | Graphics.RIGHT);
                    }
                } else if (state == 102) {
                    drawBottomBar(graphics);
                    drawCheck(graphics);
                } else if (state == 103) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 120) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 121) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 122) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 127) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 172) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 104) {
                    drawBottomBar(graphics);
                    drawAbout(graphics);
                } else if (state == 108) {
                    if (nextState != 109) {
                        graphics.drawImage(partRowImage, menuPositions[0], menuPositions[1], Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(styleRowImage, menuPositions[6], menuPositions[7], Graphics.TOP | Graphics.LEFT);
                        // Menu data stores 13 ints per item, so selection is an offset into data
                        // and selection / 13 is the item index. The arrow sits at the item's
                        // horizontal middle.
                        int itemX = partMenu.getItemX(partMenu.selection / 13, 4) + (partMenu.getItemWidth(partMenu.selection / 13) / 2);
                        int itemY = partMenu.getItemY(partMenu.selection / 13, 16);
                        // The part icon strip holds one frame per item, each menuPositions[18] wide.
                        // Item 3 with 20-pixel frames reads from x 40.
                        graphics.drawRegion(partIconImage, (partMenu.selection / 13 - 1) * menuPositions[18], 0, menuPositions[18], menuPositions[19], 0, itemX, itemY, Graphics.HCENTER | Graphics.TOP);
                        // blinkTick runs 0..6, so this highlight is drawn on six frames out of seven
                        // and skipped on the seventh, which makes it blink.
                        if (editorRow == 0 && blinkTick != 6) {
                            graphics.drawImage(highlightImage, itemX, itemY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        // The row of five icons starts at the centre of the rectangle at
                        // menuPositions[8..11]. Each icon moves right by the selected item's
                        // width.
                        int iconX = menuPositions[8] + menuPositions[10] / 2;
                        int iconY = menuPositions[9] + menuPositions[11] / 2;
                        // Each item owns a run of five 20-pixel frames in itemIconImage. Item 2
                        // starts at x 100 and item 3 at x 200.
                        int iconSrcX = (partMenu.selection / 13 - 1) * 5 * 20;
                        itemX = styleMenu.getItemX(styleMenu.selection / 13, 4) + (styleMenu.getItemWidth(styleMenu.selection / 13) / 2);
                        itemY = styleMenu.getItemY(styleMenu.selection / 13, 16);
                        graphics.drawImage(checkImage, itemX, itemY, Graphics.TOP | Graphics.HCENTER);
                        for (int n = 0; n < 5; n++) {
                            // Field 12 of item n + 1 selects the item's own frame when it is 0;
                            // otherwise frame 0 is drawn. The n <= itemCount - 2 bound keeps (n +
                            // 1) * 13 + 12 inside the items that exist.
                            if (n >= 0 && n <= styleMenu.itemCount - 2 && styleMenu.data[(n + 1) * 13 + 12] == 0) {
                                graphics.drawRegion(itemIconImage, iconSrcX, 0, 20, 20, 0, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
                            } else {
                                graphics.drawRegion(itemIconImage, 0, 0, 20, 20, 0, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
                            }
                            iconX += styleMenu.getItemWidth(styleMenu.selection / 13);
                            iconSrcX += 20;
                        }
                        if (editorRow == 1 && blinkTick != 6) {
                            graphics.drawImage(highlightImage, itemX, itemY, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        drawCharacter(graphics, 0x0);
                        // The modulo keeps blinkTick in 0..6 for the blink test above.
                        blinkTick = (blinkTick + 1) % 7;
                    }
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (state == 109) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 107) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 115) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawScreenTitle(graphics);
                } else if (state == 114) {
                    drawNameEntry(graphics);
                } else if (state == 116) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawLevelTitle(graphics);
                } else if (state == 119) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawLevelTitle(graphics);
                    // Four palette types share one 20-pixel column: rewardEntry 9 gives column 2,
                    // read from x 40.
                    int column = rewardEntry / 4;
                    int imageY = renderer.height * 2 / 3;
                    graphics.drawImage(tileImage, renderer.centerX, imageY, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawRegion(itemIconImage, column * 20, 0, 20, 20, 0, renderer.centerX, imageY + tileImage.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (state == 117 || state == 118) {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    if (transition == 0) {
                        drawCharacter(graphics, 10);
                    }
                    drawLevelTitle(graphics);
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (state == 171) {
                    graphics.drawImage((Image) renderer.loadResource(61), renderer.centerX, renderer.centerY, Graphics.VCENTER | Graphics.HCENTER);
                    if (canJump && !hasItem) {
                        // The two key labels appear only while canJump is set and hasItem is not.
                        renderer.drawText(graphics, textImage, 103, 2, renderer.height - 2, Graphics.BOTTOM | Graphics.LEFT);
                        renderer.drawText(graphics, textImage, 23, renderer.width - 2, renderer.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    // Screen 171 stays up for 3 seconds after splashStartTime before moving on.
                    if ((System.currentTimeMillis() - splashStartTime) > 3000) {
                        renderer.advance();
                    }
                } else if (state == 173) {
                    drawBottomBar(graphics);
                    drawDialogPanel(graphics);
                    if (canJump) {
                        renderer.drawText(graphics, textImage, 111, 2, renderer.height - 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    renderer.drawText(graphics, textImage, 23, renderer.width - 2, renderer.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    drawBottomBar(graphics);
                    drawMenuPanel(graphics);
                    drawScreenTitle(graphics);
                }
                drawSoftKeys(graphics);
            }
        }
    }

    private void drawScreenTitle(Graphics graphics) {
        if (this.titlePanel != null) {
            if (mode != 2) {
                // The panel slides left by width / slideSteps per step of slideStep; integer division
                // happens first. Width 240, slideSteps 4 and slideStep 2 give x = -120. slideSteps must not be 0
                // here, or the division throws ArithmeticException.
                this.titlePanel.setX(renderer.width / slideSteps * -slideStep);
            }
            this.titlePanel.paint(graphics);
        }
    }

    private void drawDialogPanel(Graphics graphics) {
        if (mode != 2) {
            this.dialogPanel.setX(renderer.width / slideSteps * -slideStep);
        }
        this.dialogPanel.paint(graphics);
        if (this.dialogPanel.contentHeight > this.dialogPanel.data[this.dialogPanel.viewportOffset + 7]) {
            if (this.dialogPanel.canScrollUp()) {
                // The arrow stays centred as the panel slides: centerX is shifted by how far the
                // panel's x has moved from panelX.
                graphics.drawRegion(iconStrip, 15, 0, 10, 9, 0, renderer.centerX - (panelX - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20), Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (this.dialogPanel.canScrollDown()) {
                graphics.drawRegion(iconStrip, 0, 0, 10, 9, 0, renderer.centerX - (panelX - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20) + this.dialogPanel.getItemHeight(1) + 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private void drawMenuPanel(Graphics graphics) {
        if (this.menuPanel != null) {
            if (mode == 4) {
                this.menuPanel.setX(panelX);
            } else if (mode != 2) {
                this.menuPanel.setX(renderer.width / slideSteps * -slideStep + panelX);
            }
            // The arrows frame the selected item with 3 pixels on each side; the width gets the
            // matching +6.
            int left = this.menuPanel.getItemX(this.menuPanel.selection / 13, 4) - 3;
            if (state == 115) {
                left -= 10;
                this.menuPanel.setX(this.menuPanel.data[4] - 10);
            }
            int top = this.menuPanel.getItemY(this.menuPanel.selection / 13, 16) + 2;
            int width = this.menuPanel.getItemWidth(this.menuPanel.selection / 13) + 6;
            // the selection arrows move with the tick counter: 0, 1, 2, 2
            int shift = GameCanvas2.tick % 4;
            if (shift == 3) {
                shift = 2;
            }
            if (state != 116 && state != 115) {
                // On screens 102 and 54 the row carrying the check mark is item 2 when musicOn and
                // item 3 otherwise, matching drawCheck. Its left arrow moves 8 pixels further out
                // so it clears the mark.
                if (state != 102 && state != 54 || (!musicOn || this.menuPanel.selection / 13 != 2) && (musicOn || this.menuPanel.selection / 13 != 3)) {
                    graphics.drawRegion(iconStrip, 120, 0, 10, 23, 0, left - shift, top, Graphics.TOP | Graphics.RIGHT);
                } else {
                    graphics.drawRegion(iconStrip, 120, 0, 10, 23, 0, left - 8 - shift, top, Graphics.TOP | Graphics.RIGHT);
                }
            } else {
                graphics.drawRegion(iconStrip, 120, 0, 10, 23, 0, left - 15 - shift, top, Graphics.TOP | Graphics.RIGHT);
            }
            if (state != 116 && state != 115) {
                graphics.drawRegion(iconStrip, 135, 0, 10, 23, 0, left + width + shift, top, Graphics.TOP | Graphics.LEFT);
            }
            if (state == 115) {
                if (this.menuPanel.canScrollUp()) {
                    graphics.drawRegion(iconStrip, 15, 0, 10, 9, 0, renderer.centerX - (panelX - this.menuPanel.data[4]), this.menuPanel.data[5], Graphics.BOTTOM | Graphics.HCENTER);
                }
                if (this.menuPanel.canScrollDown()) {
                    graphics.drawRegion(iconStrip, 0, 0, 10, 9, 0, renderer.centerX - (panelX - this.menuPanel.data[4]) + 2, this.menuPanel.data[5] + this.menuPanel.data[7] + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
            this.menuPanel.paint(graphics);
            if (state == 116) {
                for (int item = 1; item < this.menuPanel.itemCount; item++) {
                    // look for an unlock entry for this level and item
                    boolean unlocked = false;
                    // itemTable holds 40 entries of 4 ints each, so it must have at least 160
                    // elements. An entry marks this row when its field 1 is 1, field 2 is the
                    // level and field 3 is the item index minus one.
                    for (int entry = 0; entry < 160; entry += 4) {
                        if (level == itemTable[entry + 2] && item - 1 == itemTable[entry + 3] && itemTable[entry + 1] == 1) {
                            unlocked = true;
                            break;
                        }
                    }
                    if (unlocked) {
                        graphics.drawRegion(iconStrip, 270, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), Graphics.TOP | Graphics.RIGHT);
                    } else if (levelScores[(level << 2) + item - 1] == -1) {
                        graphics.drawRegion(iconStrip, 105, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), Graphics.TOP | Graphics.RIGHT);
                    } else {
                        graphics.drawRegion(iconStrip, 90, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), Graphics.TOP | Graphics.RIGHT);
                    }
                }
            } else if (state == 115) {
                for (int item = 1; item < this.menuPanel.itemCount; item++) {
                    // Only rows whose top falls within the visible band get an icon, 5 pixels of
                    // leeway included. data[5] is the band's top and data[7] its height, so
                    // scrolled-out rows stay bare.
                    if (this.menuPanel.getItemY(item, 16) + 5 >= this.menuPanel.data[5]
                            && this.menuPanel.getItemY(item, 16) <= this.menuPanel.data[7] + this.menuPanel.data[5]) {
                        // Only the first slot of each level is checked here: item 3 reads index (3
                        // - 1) << 2 = 8.
                        if (levelScores[(item - 1) << 2] == -1) {
                            graphics.drawRegion(iconStrip, 105, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), Graphics.TOP | Graphics.RIGHT);
                        } else {
                            graphics.drawRegion(iconStrip, 90, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            }
            if (menuHeight > this.menuPanel.data[7] && state != 115) {
                if (this.menuPanel.getScrollOffset() > 0) {
                    graphics.drawRegion(iconStrip, 15, 0, 8, 5, 0, renderer.centerX - (panelX - this.menuPanel.data[4]), this.menuPanel.data[5] - 2, Graphics.BOTTOM | Graphics.HCENTER);
                }
                // The down arrow stays until the offset reaches the total height minus the visible
                // height, the last position that still fills the view.
                if (this.menuPanel.getScrollOffset() < menuHeight - this.menuPanel.data[7]) {
                    graphics.drawRegion(iconStrip, 0, 0, 8, 5, 0, renderer.centerX - (panelX - this.menuPanel.data[4]), this.menuPanel.data[5] + this.menuPanel.data[7] + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    private void drawLevelTitle(Graphics graphics) {
        if (levelTitlePanel != null) {
            if (mode == 3 && nextMode != 1 && nextState != 117 && nextState != 118 && nextState != 119) {
                if (slideStep != 0) {
                    // The level title eases in from -50 as |slideStep| grows smaller: slideStep 5 gives -40,
                    // 2 gives -25 and 1 gives 0. Zero is handled separately to avoid dividing by
                    // zero.
                    this.levelTitlePanel.setY((-50) + (50 / (Math.abs(slideStep))));
                } else {
                    this.levelTitlePanel.setY(0);
                }
            }
            this.levelTitlePanel.paint(graphics);
        }
    }

    private void drawAbout(Graphics graphics) {
        renderer.drawText(graphics, textImage, renderer.labelId, renderer.width - 2, renderer.height - 15, Graphics.BOTTOM | Graphics.RIGHT);
        if (this.dialogPanel.canScrollUp()) {
            drawDialogPanel(graphics);
        } else {
            // At the top of the dialog the picture from resource 60 is shown 50 pixels below the
            // panel's top instead of the panel, with only the down arrow.
            graphics.drawImage((Image) renderer.loadResource(60), renderer.centerX, this.dialogPanel.data[5] + 50, Graphics.TOP | Graphics.HCENTER);
            graphics.drawRegion(iconStrip, 0, 0, 10, 9, 0, renderer.centerX - (panelX - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20) + this.dialogPanel.getItemHeight(1) + 10, Graphics.TOP | Graphics.HCENTER);
        }
        drawScreenTitle(graphics);
    }

    private void drawBottomBar(Graphics graphics) {
        if (this.bottomBar != null) {
            // Pinned to the bottom, one item tall. The white fill then covers everything above the
            // menu's top, so whatever must show there has to be drawn after this call.
            this.bottomBar.setY(renderer.height - this.bottomBar.getItemHeight(1));
            this.bottomBar.paint(graphics);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, renderer.width, this.bottomBar.data[5]);
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        int keyCode;
        if (transition != 0) {
            return;
        }
        if (lastBlockId == -1 || state == 114) {
            // Slots 4 and 6 of the current codeTable row give the left and right key codes, and -1
            // means no key. On the left, codes 3, 5 and 8 choose the icons at x 30, 45 and 60;
            // other codes draw nothing.
            keyCode = codeTable[codeIndex + 4];
            // 4 - left arrow
            if (keyCode > -1) {
                if (keyCode == 3) {
                    graphics.drawRegion(iconStrip, 30, 0, 15, 14, 0, 0, renderer.height - 14, Graphics.LEFT | Graphics.TOP);
                } else if (keyCode == 5) {
                    graphics.drawRegion(iconStrip, 45, 0, 15, 14, 0, 0, renderer.height - 14, Graphics.LEFT | Graphics.TOP);
                } else if (keyCode == 8) {
                    graphics.drawRegion(iconStrip, 60, 0, 15, 14, 0, 0, renderer.height - 14, Graphics.LEFT | Graphics.TOP);
                }
            }
            keyCode = codeTable[codeIndex + 6];
            // 6 - right arrow
            if (keyCode <= -1) {
                return;
            }
            // On the right, code 3 uses the icon at x 30, other positive codes draw nothing, and 0
            // falls through to the icon at x 75. While a panel is open on any screen but 114, that
            // icon is always drawn.
            if (keyCode != 0) {
                if (keyCode == 3) {
                    graphics.drawRegion(iconStrip, 30, 0, 15, 14, 0, renderer.width - 15, renderer.height - 14, Graphics.LEFT | Graphics.TOP);
                }
                return;
            }
        }
        graphics.drawRegion(iconStrip, 75, 0, 15, 14, 0, renderer.width - 15, renderer.height - 14, Graphics.LEFT | Graphics.TOP);
    }

    private void drawCheck(Graphics graphics) {
        drawMenuPanel(graphics);
        int cx = 0;
        int cy = 0;
        if (this.musicOn) {
            cx = this.menuPanel.getItemX(2, 4);
            cy = this.menuPanel.getItemY(2, 16) + this.menuPanel.getItemHeight(2) / 2;
        } else {
            cx = this.menuPanel.getItemX(3, 4);
            cy = this.menuPanel.getItemY(3, 16) + this.menuPanel.getItemHeight(3) / 2;
        }
        // The check mark sits 5 pixels left of the item's left edge, centred on the row.
        graphics.drawRegion(iconStrip, 195, 0, 8, 8, 0, cx - 5, cy, Graphics.VCENTER | Graphics.RIGHT);
        drawScreenTitle(graphics);
    }

    private void drawActivePanel(Graphics graphics) {
        this.popupBackdrop.paint(graphics);
        // Each step of |panelAnimStep| lifts the panel by a third of the screen. With height 320 and
        // panelAnimStep -2 it sits at y -212, and at 0 it rests at the top.
        this.activePanel.setY(renderer.height / 3 * (-Math.abs(panelAnimStep)));
        this.activePanel.paint(graphics);
        if (this.activePanel.contentHeight > this.activePanel.data[this.activePanel.viewportOffset + 7]) {
            if (this.activePanel.canScrollUp()) {
                graphics.drawRegion(iconStrip, 15, 0, 10, 9, 0, renderer.centerX - (panelX - this.activePanel.data[4]), this.activePanel.getItemY(1, 20), Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (this.activePanel.canScrollDown()) {
                graphics.drawRegion(iconStrip, 0, 0, 10, 9, 0, renderer.centerX - (panelX - this.activePanel.data[4]), this.activePanel.getItemY(1, 20) + this.activePanel.getItemHeight(1) + 10, Graphics.TOP | Graphics.HCENTER);
            }
        }
        drawSoftKeys(graphics);
    }

    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawBottomBar(graphics);
        if (slideStep != 0) {
            activePanel.setY(-renderer.height / 3 * Math.abs(slideStep));
        } else {
            activePanel.setY(0);
        }
        activePanel.paint(graphics);
        if (lastBlockId == 94) {
            renderer.drawChars(graphics, textImage, nameBuffer, 0, 10, renderer.width / 2, nameY, nameScale, Graphics.HCENTER | Graphics.TOP);
            // Ten characters are drawn centred, so index 5 is the middle. Each character cell is
            // nameScale * 5 + nameScale / 2 wide; nameScale 2 and nameCursor 7 put the arrows
            // at centerX + 7 + 22.
            graphics.drawRegion(iconStrip, 15, 0, 15, 23, 0, renderer.centerX + 7 + (nameCursor - 5) * (nameScale * 5 + nameScale / 2), nameY - 10, Graphics.HCENTER | Graphics.TOP);
            graphics.drawRegion(iconStrip, 0, 0, 15, 23, 0, renderer.centerX + 7 + (nameCursor - 5) * (nameScale * 5 + nameScale / 2), nameY + 18, Graphics.HCENTER | Graphics.TOP);
        }
        // Taking the panel's own x makes the offset in the arrow x below zero, so the scroll
        // arrows sit at centerX.
        panelX = activePanel.data[4];
        if (activePanel.contentHeight > activePanel.data[activePanel.viewportOffset + 7]) {
            if (activePanel.canScrollUp()) {
                graphics.drawRegion(iconStrip, 15, 0, 10, 9, 0, renderer.centerX - (panelX - activePanel.data[4]), activePanel.getItemY(1, 20), Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (activePanel.canScrollDown()) {
                graphics.drawRegion(iconStrip, 0, 0, 10, 9, 0, renderer.centerX - (panelX - activePanel.data[4]) + 2, activePanel.getItemY(1, 20) + activePanel.getItemHeight(1) + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void pause() {
        paused = true;
        // Outside screen 51 and mode 3, the current screen and open panel are kept in savedState and
        // savedPanelId. The panel is then closed by setting lastBlockId to -1.
        if (state != 51 && mode != 3 && transition == 0) {
            savedState = nextState;
            savedPanelId = lastBlockId;
            lastBlockId = -1;
        }
        if (transition != 0 && mode == 1 && prevMode == 3) {
            loadStep = 0;
        } else if (mode == 1 && transition != 1) {
            transition = 3;
            nextMode = 2;
            nextState = 51;
            codeIndex = gamePauseMenuId;
        } else if (mode == 3 && transition != 1 && state != 99 && (state != 106 || prevState != 99) && state != 160 && nextMode != 4 && nextMode != 6) {
            transition = 3;
            nextMode = 4;
            nextState = 51;
            savedCodeIndex = codeIndex;
            codeIndex = interruptMenuId;
        }
        if (this.player != null) {
            try {
                // Exceptions from stop are ignored so pausing always finishes.
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    // Plays again the music that pause stopped.
    private void resumeMusic() {
        startPlayer();
    }

    public final void resume() {
        paused = false;
        resumeMusic();
        // fuel is reset to 10 unless mode is 2, nextMode is 2 or the screen is 99.
        if (mode == 2 || nextMode == 2 || state == 99) {
        } else {
            fuel = 10;
        }
        if (transition == 1 && mode == 1 && prevMode == 3) {
            loadStep = 0;
        }
        if (this.musicOn && this.player != null) {
            System.gc();
            Thread.yield();
            try {
                // The 100 ms wait ends early on interruption; the exception is discarded.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Calls spawnParticles(row, col) for each cell of the 6 by 6 board whose state (+6) is 12. The
     * outer loop walks columns (11 apart) and the inner one rows (66 apart), so the last cell reads
     * index 55 + 330 + 6 = 391 and cells must hold at least 392 entries. One random flag is passed
     * as selected for all cells, and four times in five the sprite is -1 (random per record)
     * instead of one shared nextInt(18).
     */
    private void spawnClearParticles() {
        boolean selected = renderer.nextInt(2) > 0;
        boolean randomSprite = renderer.nextInt(5) > 0;
        int sprite = randomSprite ? -1 : renderer.nextInt(18);
        int colOffset = 0;
        for (int i = 0; i < 6; i++) {
            int rowOffset = 0;
            for (int j = 0; j < 6; j++) {
                if (cells[colOffset + rowOffset + 6] == 12) {
                    spawnParticles(j, i, selected, sprite, false);
                }
                rowOffset += 66;
            }
            colOffset += 11;
        }
    }

    // Fills the eight 9-int particle records that belong to one board cell. Board particle
    // records live in particles, 72 ints per cell.
    private void spawnParticles(int row, int col, boolean withGravity, int sprite, boolean large) {
        // Each cell owns 72 ints and a row holds 6 cells, so row 1, col 2 starts at 1*432 + 2*72 =
        // 576 and spans 576..647. particles must be long enough for the highest row passed in.
        int base = row * 6 * 72 + col * 72;
        int index = 0;

        // Eight steps of 9 ints. index runs 0..7 and selects the matching entry of dirX and
        // dirY, so both need at least 8 entries.
        for (int cell = base; cell < base + 72; cell += 9) {
            int colour = colors[randomColor()];
            int dx = dirX[index], dy = dirY[index];
            // Record slots: 0 and 1 hold x and y, 2 and 3 the dx and dy table entries, 4 is
            // cleared, 5 holds the kind, 6 the colour, 7 is 3 when withGravity else 0, and 8 holds
            // the sprite.
            particles[cell + 6] = colour;

            // Large records start three quarters into the cell, small ones a quarter in. With
            // cellSize 16 and col 2, x is 44 or 36.
            if (large) {
                particles[cell] = col * cellSize + cellSize * 3 / 4;
                particles[cell + 1] = row * cellSize + cellSize * 3 / 4;
            } else {
                particles[cell] = col * cellSize + cellSize / 4;
                particles[cell + 1] = row * cellSize + cellSize / 4;
            }

            particles[cell + 2] = dx;
            particles[cell + 3] = dy;
            particles[cell + 4] = 0;

            // -1 asks for a random sprite from renderer.nextInt(18) instead of a fixed one.
            if (sprite == -1) {
                particles[cell + 8] = renderer.nextInt(18);
            } else {
                particles[cell + 8] = sprite;
            }

            if (withGravity) {
                particles[cell + 7] = 3;
            } else {
                particles[cell + 7] = 0;
            }

            // Slot 5 is written only when renderer.nextInt(4) returns nonzero. Otherwise it keeps
            // whatever the record held before, since this method never clears it. Selected records
            // get kinds starting at 3, others starting at 2.
            if (renderer.nextInt(4) > 0) {
                int kind;
                if (withGravity) {
                    kind = 3 + renderer.nextInt(2);
                } else {
                    kind = 2 + renderer.nextInt(2);
                }
                particles[cell + 5] = kind;
            }
            ++index;
        }
    }

    private int randomSpeed() {
        return 4 + renderer.nextInt(6);
    }

    /**
     * Replaces the active panel with a new one built for lastBlockId, so callers set lastBlockId
     * first. panelX is read from activePanel.data[4] only after addLabel and buildPanelBackdrop have run.
     */
    private void openPanel() {
        activePanel = null;
        activePanel = new Cursor(renderer);
        activePanel.reset();
        activePanel.addLabel(lastBlockId, textImage, 8, 80, Graphics.TOP | Graphics.HCENTER);
        buildPanelBackdrop();
        panelX = activePanel.data[4];
        panelAnimStep = slideSteps;
        panelAnimState = 2;
    }

    /**
     * Rebuilds the active panel for lastBlockId. Outside mode 5, blocks 94 to 97 first edit or
     * write nameBuffer, which must hold at least 10 bytes. Mode 5 passes 0, 100, 3 to addLabel
     * instead of 8, 80, 17.
     */
    private void reopenPanel() {
        if (this.mode != 5) {
            if (lastBlockId == 94) {
                nameY = renderer.height / 2 + 20;
                nameScale = 2;
                if (isNameBlank()) {
                    setDefaultName();
                }
                nameCursor = 0;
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

                // changeLanguage(currentLanguage) runs before the writes. The second replaceText argument
                // differs per variant, and a variant outside 0..4 writes nothing.
                changeLanguage(currentLanguage);
                if (currentLanguage == 0) {
                    renderer.replaceText(95, 24, 10, nameBuffer);
                } else if (currentLanguage == 1) {
                    renderer.replaceText(95, 20, 10, nameBuffer);
                } else if (currentLanguage == 2) {
                    renderer.replaceText(95, 21, 10, nameBuffer);
                } else if (currentLanguage == 3) {
                    renderer.replaceText(95, 19, 10, nameBuffer);
                } else if (currentLanguage == 4) {
                    renderer.replaceText(95, 21, 10, nameBuffer);
                }
            } else if (lastBlockId == 96) {
                int len;
                changeLanguage(currentLanguage);
                if (currentLanguage == 0) {
                    renderer.replaceText(96, 17, 10, nameBuffer);
                    // len is 10 minus what measureName returns for the 10-byte name. The second
                    // write moves left by len and the third by 2*len. If measureName returns 6,
                    // variant 0 writes at 17, 54 and 145.
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(96, 58 - len, 10, nameBuffer);
                    renderer.replaceText(96, 153 - (len << 1), 10, nameBuffer);
                } else if (currentLanguage == 1) {
                    renderer.replaceText(96, 20, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(96, 58 - len, 10, nameBuffer);
                    renderer.replaceText(96, 157 - (len << 1), 10, nameBuffer);
                } else if (currentLanguage == 2) {
                    renderer.replaceText(96, 13, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(96, 52 - len, 10, nameBuffer);
                    renderer.replaceText(96, 176 - (len << 1), 10, nameBuffer);
                } else if (currentLanguage == 3) {
                    renderer.replaceText(96, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(96, 211 - len, 10, nameBuffer);
                } else if (currentLanguage == 4) {
                    renderer.replaceText(96, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(96, 51 - len, 10, nameBuffer);
                    renderer.replaceText(96, 151 - (len << 1), 10, nameBuffer);
                }
            } else if (lastBlockId == 97) {
                // Same scheme as block 96, but variants 0, 2 and 3 write twice and variant 4 only
                // once.
                int len;
                changeLanguage(currentLanguage);
                if (currentLanguage == 0) {
                    renderer.replaceText(97, 17, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(97, 54 - len, 10, nameBuffer);
                } else if (currentLanguage == 1) {
                    renderer.replaceText(97, 15, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(97, 45 - len, 10, nameBuffer);
                    renderer.replaceText(97, 136 - (len << 1), 10, nameBuffer);
                } else if (currentLanguage == 2) {
                    renderer.replaceText(97, 12, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(97, 48 - len, 10, nameBuffer);
                } else if (currentLanguage == 3) {
                    renderer.replaceText(97, 22, 10, nameBuffer);
                    len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                    renderer.replaceText(97, 50 - len, 10, nameBuffer);
                } else if (currentLanguage == 4) {
                    renderer.replaceText(97, 15, 10, nameBuffer);
                }
            }
        }

        // Unlike openPanel, buildPanelBackdrop runs here before addLabel, and panelX and the anim
        // fields are left unchanged.
        activePanel = null;
        activePanel = new Cursor(renderer);
        activePanel.reset();
        buildPanelBackdrop();
        if (this.mode == 5) {
            activePanel.addLabel(lastBlockId, textImage, 0, 100, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            activePanel.addLabel(lastBlockId, textImage, 8, 80, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs one loading or transition stage for the current mode and state. A branch that
     * finishes sets handled, which sets transition to 2 and leaves loadStep as it is. Otherwise loadStep
     * advances, so the next call runs the next stage. Mode 5 never sets handled, so there loadStep
     * just keeps counting.
     */
    public final void updateLoading() {
        int handled = 0;
        // slideSteps is reset to 3 on every call, and openPanel copies it into panelAnimStep.
        slideSteps = 3;
        // Loaded only once, and the reference is kept across calls.
        if (loadingImage == null) {
            loadingImage = (Image) renderer.loadResource(54);
        }
        
        // On stage 0, mode 3 does this shared preparation before the per-state dispatch below.
        if (this.mode == 3) {
            if(loadStep == 0) {
                // The title image is skipped when prevMode is 1, 2 or 3.
                if (prevMode != 3 && prevMode != 1 && prevMode != 2){
                    iconStrip = (Image) renderer.loadResource(16);
                }
                if (bottomBar == null)
                    initBottomBar();

                if(state == 116) {
                    initLevelTitle();
                    buildLevelBackground();
                    // This music pattern repeats throughout. Nothing happens when musicIndex
                    // already equals the track, so a running track is not restarted. The new track
                    // is loaded regardless but started only while musicOn is set.
                    if(musicIndex != 11) {
                        stopPlayer();
                        loadPlayer(11);
                        if(musicOn)
                            startPlayer();
                    }
                } else if (state == 119) {
                    // rewardEntry must be a valid index into itemTable. Both items get the same
                    // sibling, base + 62, before the records are saved.
                    int base = itemTable[rewardEntry];
                    setItemTitle(puzzleRewardMenuId, base + 62);
                    setItemTitle(timedRewardMenuId, base + 62);
                    saveRecords();
                    initLevelTitle();
                    buildLevelBackground();
                    tileImage = (Image) renderer.loadResource(59);
                } else if(state == 117) {
                    loadCharacterImages();
                    initLevelTitle();
                    buildLevelBackground();
                } else if(state == 118) {
                    loadFailedCharacterImages();
                    initLevelTitle();
                    buildLevelBackground();
                } else {
                    initScreenTitle();
                    buildGradientBackground();
                }
            }

            // Runs on every mode-3 call, so slot codeIndex+9 is reset from codeIndex+7 before the
            // branches that add 2 to it.
            codeTable[codeIndex + 9] = codeTable[codeIndex + 7];
            // Cursors 99 and 160 take two stages: the menu panel on stage 0, then done on stage 1.
            if(state != 99 && state != 160 ){
                if(state == 100){
                    if(loadStep == 0) {
                        lastBlockId = -1;
                        activePanel = null;
                        buildMenuPanel();
                        if(musicIndex != 9) {
                            stopPlayer();
                            loadPlayer(9);
                            if(musicOn)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(state == 107) {
                    if(loadStep == 0){
                        buildStatsPanel();
                        handled = 1;
                    }
                } else if(state == 101) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        if(musicIndex != 9) {
                            stopPlayer();
                            loadPlayer(9);
                            if(musicOn)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(state == 102) {
                    if(loadStep == 0) {
                        buildMusicMenu();
                        menuPanel.reset();
                        codeTable[codeIndex + 9] += 2;
                        handled = 1;
                    }
                } else if(state == 103) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(state == 120) {
                    if(loadStep == 0) {
                        buildDialog(98);
                        handled = 1;
                    }
                } else if(state == 121) {
                    if(loadStep == 0) {
                        buildDialog(99);
                        handled = 1;
                    }
                } else if(state == 122) {
                    if(loadStep == 0) {
                        buildDialog(100);
                        handled = 1;
                    }
                } else if(state == 127) {
                    if(loadStep == 0) {
                        buildDialog(101);
                        handled = 1;
                    }
                } else if(state == 172) {
                    if(loadStep == 0) {
                        if (hasItem)
                            buildDialog(108);
                        else
                            buildDialog(107);
                        handled = 1;
                    }
                } else if(state == 104) {
                    if(loadStep == 0) {
                        buildDialog(102);
                        handled = 1;
                    }
                } else if(state == 114) {
                    if(loadStep == 0) {
                        // The state 100 branch leaves lastBlockId at -1, meaning no block is
                        // chosen yet. Block 93 is used in that case.
                        if(lastBlockId == -1)
                            lastBlockId = 93;
                        initScreenTitle();
                        reopenPanel();
                        initBottomBar();
                    } else if(loadStep == 1){
                        if(musicIndex != 11){
                            stopPlayer();
                            loadPlayer(11);
                            if(musicOn)
                                startPlayer();
                        }
                        handled = 1;
                    }
                } else if(state == 104){
                    if(loadStep == 0)
                        handled = 1;
                } else if(state == 106) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(state == 170) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(state == 171) {
                    if(loadStep == 0) {
                        stopPlayer();
                        handled = 1;
                        splashStartTime = System.currentTimeMillis();
                    }
                } else if(state == 173) {
                    if (loadStep == 0) {
                        if (canJump)
                            buildDialog(109);
                        else
                            buildDialog(110);
                        handled = 1;
                    }
                } else if(state == 108){
                    if(loadStep == 0) {
                        // Runs in four stages. Stage 0 shows panel 80 only while bit 2 of flags is
                        // clear. Stage 1 loads the option images. Stage 2 does nothing. Stage 3
                        // sets up the options and finishes.
                        if((flags & 2) == 0) {
                            lastBlockId = 80;
                            openPanel();
                        }
                        selectedPart = 0;
                        loadCharacterImages();
                    } else if(loadStep == 1) {
                        itemIconImage = (Image) renderer.loadResource(30);
                        partRowImage = (Image) renderer.loadResource(29);
                        partIconImage = (Image) renderer.loadResource(50);
                        highlightImage = (Image) renderer.loadResource(33);
                        styleRowImage = (Image) renderer.loadResource(31);
                        checkImage = (Image) renderer.loadResource(51);
                    } else if(loadStep == 2) {

                    } else if(loadStep == 3) {
                        buildPartMenu();
                        buildStyleMenu();
                        blinkTick = 0;
                        handled = 1;
                    }
                } else if(state == 109) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(state == 113) {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                } else if(state == 115) {
                    // Stage 0 builds the menu without finishing. Stage 1 switches to track 11 and
                    // clears newGame.
                    if(loadStep == 0) {
                        buildMenuPanel();
                    } else if(loadStep == 1) {
                        if(musicIndex != 11) {
                            stopPlayer();
                            loadPlayer(11);
                            if(musicOn)
                                startPlayer();
                        }
                        newGame = false;
                        handled = 1;
                    }
                } else if(state != 116) {
                    // Cursors 117 to 119 already ran their initLevelTitle and buildLevelBackground
                    // preparation in the stage-0 block above.
                    if(state == 117) {
                        if(loadStep == 0) {
                            initScreenTitle();
                            buildMenuPanel();
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (musicOn)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    } else if(state == 118) {
                        if(loadStep == 0) {
                            initScreenTitle();
                            buildMenuPanel();
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (musicOn)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    } else if(state == 119) {
                        if(loadStep == 0) {
                            itemIconImage = (Image) renderer.loadResource(30);
                            initScreenTitle();
                            buildMenuPanel();
                            // Only when every item is claimed is the name written into block 92
                            // and that panel opened. lastBlockId is set before openPanel because
                            // openPanel builds from it.
                            if (allItemsFound()) {
                                if (currentLanguage == 0) {
                                    renderer.replaceText(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.replaceText(92, 58 - len, 10, nameBuffer);
                                } else if (currentLanguage == 1) {
                                    renderer.replaceText(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.replaceText(92, 76 - len, 10, nameBuffer);
                                } else if (currentLanguage == 2) {
                                    renderer.replaceText(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.replaceText(92, 94 - len, 10, nameBuffer);
                                } else if (currentLanguage == 3) {
                                    renderer.replaceText(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.replaceText(92, 96 - len, 10, nameBuffer);
                                } else if (currentLanguage == 4) {
                                    renderer.replaceText(92, 0, 10, nameBuffer);
                                    int len = 10 - GameCanvas2.measureName(nameBuffer, 10);
                                    renderer.replaceText(92, 73 - len, 10, nameBuffer);
                                    renderer.replaceText(92, 145 - (len << 1), 10, nameBuffer);
                                }
                                lastBlockId = 92;
                                openPanel();
                            }
                            if (musicIndex != 11) {
                                stopPlayer();
                                loadPlayer(11);
                                if (musicOn)
                                    startPlayer();
                            }
                            handled = 1;
                        }
                    }
                } else {
                    if(loadStep == 0) {
                        buildMenuPanel();
                        handled = 1;
                    }
                }
            } else if(loadStep == 0)
                buildMenuPanel();
            else if(loadStep == 1)
                handled = 1;
        } else if (this.mode == 1) {
            // In mode 1, any state other than 1 finishes at once.
            if (state != 1)
                handled = 1;
            else if (prevMode != 2) {
                if(loadStep == 0) {
                    renderer.startCol = 0;
                    renderer.startRow = 0;
                    tileSheet = (Image) renderer.loadResource(56);
                    blockImage = (Image) renderer.loadResource(18);
                    effectSheet = (Image) renderer.loadResource(17);
                    buildLevelBackground();
                } else if(loadStep == 1) {
                    newGame = false;
                    // The third loadLevel argument is 2 when stage is 3, else 1.
                    loadLevel(level, stage, stage == 3 ? 2 : 1);
                    initializeLevel();
                    // Each panel opens only while its flags bit is clear: 0x04 for 81, 0x40 for
                    // 85, 0x10 for 83 and 0x20 for 84. At most one opens per call.
                    if (level == 0 && stage == 0 && (flags & 4) == 0) {
                        lastBlockId = 81;
                        openPanel();
                    } else if (level == 0 && stage == 3 && (flags & 0x40) == 0) {
                        lastBlockId = 85;
                        openPanel();
                    } else if (level == 2 && stage == 0 && (flags & 0x10) == 0) {
                        lastBlockId = 83;
                        openPanel();
                    } else if (level == 4 && stage == 0 && (flags & 0x20) == 0) {
                        lastBlockId = 84;
                        openPanel();
                    }
                } else if(loadStep == 2) {

                } else if(loadStep == 3) {
                    frameImageDark = (Image) renderer.loadResource(12);
                    frameImage = (Image) renderer.loadResource(13);
                    frameImageLight = (Image) renderer.loadResource(52);
                } else if(loadStep == 4) {
                    
                } else if(loadStep == 5) {
                    // Uses track 10 when gameMode is 2, else track 8. Unlike the menu branches,
                    // nothing is loaded unless musicOn is set, though stopPlayer still runs.
                    if(gameMode == 2) {
                        if(musicIndex != 10) {
                            stopPlayer();
                            if(musicOn) {
                                loadPlayer(10);
                                startPlayer();
                            }
                        }
                    } else if(musicIndex != 8) {
                        stopPlayer();
                        if(musicOn) {
                            loadPlayer(8);
                            startPlayer();
                        }
                    }
                    handled = 1;
                }
            } else {
                if (prevState == 52) {
                    loadLevel(level, stage, stage == 3 ? 2 : 1);
                    initializeLevel();
                } else {
                    state = savedState;
                    nextState = savedState;
                    lastBlockId = savedPanelId;
                    paused = false;
                }
                loadPlayer(musicIndex);
                startPlayer();
                renderer.repaintAll();
                handled = 1;
            }
        } else if (this.mode == 2) {
            // On stage 0, the header panel and the slideStep reset are skipped when prevMode is 2.
            if(loadStep == 0) {
                if(prevMode != 2) {
                    initBottomBar();
                    this.slideStep = 0;
                }
                initScreenTitle();
                buildPanelBackdrop();
            }
            if(state == 51){
                if(loadStep == 0) {
                    buildMenuPanel();
                    stopPlayer();
                    handled = 1;
                }
            } else if(state == 123) {
                if(loadStep == 0) {
                    buildDialog(98);
                    handled = 1;
                }
            } else if(state == 124) {
                if(loadStep == 0) {
                    buildDialog(99);
                    handled = 1;
                }
            } else if(state == 125) {
                if(loadStep == 0) {
                    buildDialog(100);
                    handled = 1;
                }
            } else if(state == 126) {
                if(loadStep == 0) {
                    buildDialog(102);
                    handled = 1;
                }
            } else if(state == 52){
                if(loadStep == 0) {
                    buildYesNoMenu();
                    handled = 1;
                }
            } else if(state == 54) {
                if(loadStep == 0) {
                    buildMusicMenu();
                    menuPanel.reset();
                    codeTable[codeIndex + 9] += 2;
                    handled = 1;
                }
            } else if(state == 55) {
                if(loadStep == 0) {
                    buildMenuPanel();
                    handled = 1;
                }
            } else if(state == 53) {
                if(loadStep == 0) {
                    buildMenuPanel();
                    handled = 1;
                }
            } else {
                // An unrecognised state in mode 2 finishes at once.
                handled = 1;
            }
        } else if (this.mode == 4) {
            // Mode 4 does all of its work in a single call.
            initBottomBar();
            buildMenuPanel();
            initScreenTitle();
            handled = 1;
        } else if (this.mode == 5) {
            
        } else {
            // Any other mode finishes at once without doing any work.
            handled = 1;
        }

        if (handled != 0) {
            transition = 2;
        } else {
            ++loadStep;
        }
    }

    /**
     * Releases the images that updateLoading() loads in mode-1 stages 0 and 3, and drops their
     * references. Images loaded in mode 3 are not touched here.
     */
    public final void releaseImages() {
        renderer.releaseResource(56);
        tileSheet = null;
        renderer.releaseResource(18);
        blockImage = null;
        renderer.releaseResource(17);
        effectSheet = null;
        renderer.releaseResource(12);
        renderer.releaseResource(13);
        frameImageDark = null;
        frameImage = null;
        renderer.releaseResource(52);
        frameImageLight = null;

        // topImageIds and bottomImageIds each need at least 8 entries, and their values are passed as
        // resource ids.
        for (int i = 0; i < 8; ++i) {
            renderer.releaseResource(topImageIds[i]);
            renderer.releaseResource(bottomImageIds[i]);
        }
    }

    public final void enterGameState() {
        if (mode == 1) {
            if (state == 1) {
                if (!playStarted) {
                    // Before the level has started, entering state 1 lets the clock run.
                    resumeClock();
                    return;
                }
            } else if (state == 4) {
                int moved = 0;
                // Directions 1 and 3 mirror vertically and 0 and 2 mirror horizontally. Any other
                // value, such as the -1 set when a rotation ends, leaves the board unchanged.
                if (moveMode != 0 && moveMode != 2) {
                    if (moveMode == 3 || moveMode == 1) {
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
                                spreadState(rowOffset + colOffset);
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
                    int startColOffset = selLeft * 11;
                    int endColOffset = selRight * 11;
                    // In the second pass, cells whose field 2 is 2 or 3 get field 9 updated and
                    // their x moved left one cell.
                    for (int rowOffset = selTop * 66; rowOffset < selBottom * 66; rowOffset += 66) {
                        for (int colOffset = startColOffset; colOffset < endColOffset; colOffset += 11) {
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
                            spreadState(rowOffset + colOffset);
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
                if (state == 5) {
                    // Decide whether the selection needs another quarter turn
                    int rowOffset = selTop * 66;
                    int startColOffset = selLeft * 11;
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
                        int colOffset = startColOffset;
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
                    selectionActive = false;
                    moveMode = -1;
                    // An all-zero selection is not remembered as the last one.
                    if (selLeft != 0 || selRight != 0 || selTop != 0 || selBottom != 0) {
                        prevSelLeft = selLeft;
                        prevSelTop = selTop;
                        prevSelRight = selRight;
                        prevSelBottom = selBottom;
                        clearSelection();
                    }
                    nextState = 1;
                    return;
                }
                if (state == 13) {
                    totalScore += score;
                    // Every displayed figure is capped at six digits.
                    if (totalScore > 999999) {
                        totalScore = 999999;
                    }
                    if (squaresCleared > 999999) {
                        squaresCleared = 999999;
                    }
                    if (pairsCleared > 999999) {
                        pairsCleared = 999999;
                    }
                    if (specialsCleared > 999999) {
                        specialsCleared = 999999;
                    }
                    if (playerCleared > 999999) {
                        playerCleared = 999999;
                    }
                    if (gameMode != 2) {
                        // 1610612736 is 0x60000000, which sets bits 29 and 30 of the record. The
                        // stats panel counts a record as completed when the record shifted right
                        // by 29 is positive.
                        compareAndSaveScore(score, 1610612736, level, stage);
                        totalPlayTime += sessionTime;
                        rewardEntry = takeItemAt(level, stage);
                        if (rewardEntry > -1) {
                            recordSet = true;
                        }
                        return;
                    }
                } else {
                    if (state == 14) {
                        // Collapses the selection to an empty area at its anchor corner.
                        clearFrame = 0;
                        selRight = selLeft;
                        selBottom = selTop;
                        return;
                    }
                    if (state == 15) {
                        // Clears the drag offset and collapses the selection to its anchor corner.
                        fillCount = 0;
                        fillStep = 0;
                        fillTick = 0;
                        selRight = selLeft;
                        selBottom = selTop;
                    }
                }
            }
        }
    }

    /**
     * One frame: a requested transition (transition 3, or init's transition 1 into another mode) makes the
     * next mode and screen current and loads them one stage a call until updateLoading sets
     * transition 2, then transition returns to 0.
     * Before the frame's update, a new game state in mode 1 runs its entry actions once.
     */
    public final void gameCycle() {
        if (transition == 3 || transition == 1 && mode != nextMode) {
            prevState = state;
            prevMode = mode;
            mode = nextMode;
            state = nextState;
            loadStep = 0;
            transition = 1;
            // Until a language is chosen, the language choice comes before the sound question.
            if (state == 99 && currentLanguage == -1) {
                state = 160;
                nextState = 160;
                codeIndex = languageMenuId;
            }
        }
        if (transition == 1) {
            updateLoading();
        } else if (transition == 2) {
            transition = 0;
        }
        while (mode == 1 && transition == 0 && nextState != state) {
            state = nextState;
            enterGameState();
        }
        updatePanelAndPlay();
    }

    public final void updatePanelAndPlay() {
        if (mode == 3) {
            if (lastBlockId != -1) {
                // State 2 counts frames down to 0. State 4 counts up to slideSteps and then
                // drops the panel. Other states leave the frame unchanged.
                if (panelAnimState == 2) {
                    if (panelAnimStep == 0) {
                        panelAnimState = 0;
                    } else {
                        panelAnimStep--;
                    }
                } else if (panelAnimState == 4) {
                    if (panelAnimStep == slideSteps) {
                        panelAnimState = 0;
                        lastBlockId = -1;
                        activePanel = null;
                    } else {
                        panelAnimStep++;
                    }
                }
            }
            if (state != 100 && state != 108 && state != 117 && state == 118) {
                return;
            }
        } else if (mode == 1) {
            if (lastBlockId != -1) {
                if (panelAnimState == 2) {
                    if (panelAnimStep == 0) {
                        panelAnimState = 0;
                    } else {
                        panelAnimStep--;
                    }
                } else if (panelAnimState == 4) {
                    if (panelAnimStep == slideSteps) {
                        panelAnimState = 0;
                        lastBlockId = -1;
                        activePanel = null;
                        // In play mode, closing a panel lets the level clock run again.
                        resumeClock();
                    } else {
                        panelAnimStep++;
                    }
                }
                // While a panel stays set and the canvas isn't paused, the clock is held again
                // every frame.
                if (!renderer.paused && lastBlockId != -1) {
                    pauseClock();
                }
            }
            // Game state advances whenever the screen isn't frozen, even during a transition.
            if (!paused) {
                updateState();
            }
        }
    }

    private void initScreenTitle() {
        int titleId = codeTable[codeIndex + 2];
        titlePanel = new Cursor(renderer);
        titlePanel.reset();
        // A negative title id means the panel has no header.
        if (titleId > -1) {
            titlePanel.addItem(titleId, headerImage);
        }
    }

    private void initLevelTitle() {
        int titleId = codeTable[codeIndex + 2];
        levelTitlePanel = new Cursor(renderer);
        levelTitlePanel.reset();
        levelTitlePanel.addItem(titleId, headerImage);
    }

    private void initBottomBar() {
        bottomBar = new Cursor(renderer);
        bottomBar.reset();
        bottomBar.addImage((Image) renderer.loadResource(53), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void buildMenuPanel() {
        // From codeIndex, codeTable holds the title text at +2, the first item at +7, the last item
        // at +8 and the current item at +9.
        int firstItem = codeTable[codeIndex + 7];
        int lastItem = codeTable[codeIndex + 8];
        dialogPanel = null;
        menuPanel = new Cursor(renderer);
        int maxItemWidth = 0;
        // The text width is four fifths of the screen, plus one on odd widths. A width of 175
        // gives 700 / 5 = 140, plus 1 = 141.
        int textWidth = (renderer.width << 2) / 5;
        if (renderer.width % 2 == 1) {
            textWidth++;
        }
        // labelTable is read in steps of 2, so panel item k is (item - firstItem) / 2. A firstItem
        // of -1 gives an empty menu.
        for (int item = firstItem; item <= lastItem && item != -1; item += 2) {
            byte[] text = renderer.getText(labelTable[item]);
            // Every item is drawn into textImage, but the widest width is measured only for menus
            // 116 and 115.
            renderer.drawText(null, textImage, text, 0, 0, textWidth, renderer.lineHeight, 0, Graphics.TOP | Graphics.LEFT, false);
            int itemWidth;
            if ((state == 116 || state == 115) && (itemWidth = renderer.measureText(textImage, text, textWidth)) > maxItemWidth) {
                maxItemWidth = itemWidth;
            }
        }
        if (state == 116) {
            menuPanel.setBounds(10, 20, 80, 80, 20);
        } else if (state == 115) {
            menuPanel.setBounds(35, 20, 60, 60, 20);
        } else if (state == 119) {
            menuPanel.setBounds(10, 40, 80, 80, 17);
        } else if (state == 160) {
            menuPanel.setBounds(10, 10, 80, 80, 17);
        } else if (state != 53 && state != 113) {
            menuPanel.setBounds(10, 20, 80, 80, 17);
        } else {
            menuPanel.setBounds(10, 20, 80, 80, 17);
        }
        for (int item = firstItem; item <= lastItem && item != -1; item += 2) {
            menuPanel.addItem(labelTable[item], textImage);
            // Levels without a record are still locked
            if (state == 116 && levelScores[(level << 2) + (item - firstItem) / 2] == -1) {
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
        if (menuHeight > menuPanel.data[7] && state != 115) {
            menuPanel.data[7] -= 14;
        }
        // The current item starts at the first one. Menus 113 and 170 start one entry (2 text
        // slots) later because their first item is disabled.
        codeTable[codeIndex + 9] = codeTable[codeIndex + 7];
        panelX = menuPanel.data[4];
        if (state == 116) {
            // Menu 116 is centred on its widest item plus a 15-pixel margin. A screen of 176 with
            // a widest item of 100 gives (176 - 100 - 15) / 2 + 15 = 45.
            panelX = (renderer.width - maxItemWidth - 15) / 2 + 15;
            return;
        }
        if (state == 99) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            return;
        }
        if (state == 53) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            return;
        }
        if (state == 113) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            codeTable[codeIndex + 9] += 2;
            return;
        }
        if (state == 170) {
            menuPanel.disableItem(0);
            menuPanel.selectNext();
            codeTable[codeIndex + 9] += 2;
        }
    }

    private void buildMusicMenu() {
        dialogPanel = null;
        menuPanel = new Cursor(renderer);
        menuPanel.setBounds(10, 20, 80, 80, 17);
        menuPanel.addItem(32, textImage);
        // The first item is a disabled title line.
        menuPanel.disableItem(0);
        menuPanel.addItem(6, textImage);
        menuPanel.addItem(7, textImage);
        // Music switches to song 9 unless in mode 2 or song 9 is already set.
        if (musicOn && mode != 2 && musicIndex != 9) {
            stopPlayer();
            loadPlayer(9);
            startPlayer();
        }
        if (mode == 3) {
            menuPanel.addItem(33, textImage);
        }
        panelX = menuPanel.data[4];
    }

    private void buildYesNoMenu() {
        dialogPanel = null;
        menuPanel = new Cursor(renderer);
        menuPanel.setBounds(0, 20, 100, 50, 17);
        menuPanel.addItem(4, textImage);
        menuPanel.addItem(5, textImage);
    }

    private void buildDialog(int textId) {
        activePanel = null;
        dialogPanel = new Cursor(renderer);
        dialogPanel.reset();
        dialogPanel.addLabel(textId, textImage, 25, 50, Graphics.TOP | Graphics.HCENTER);
        panelX = dialogPanel.data[4];
    }

    private void buildStatsPanel() {
        // Texts are reloaded before slots 25, 27 and 29 get numbers written into them.
        changeLanguage(currentLanguage);
        activePanel = null;
        dialogPanel = new Cursor(renderer);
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
        renderer.replaceText(25, 0, 2, GameCanvas2.intToBytes(completed));
        dialogPanel.addItem(25, textImage);
        dialogPanel.addItem(26, textImage);
        int solved = 0;
        int offset = 0;
        // itemTable holds 4 ints for each of 40 rewards. A reward counts as found when its
        // field 1 is above 0; the 8 that loadItemTable marks found from the start are not shown.
        for (int idx = 0; idx < 40; idx++) {
            if (itemTable[offset + 1] > 0) {
                solved++;
            }
            offset += 4;
        }
        renderer.replaceText(27, 0, 2, GameCanvas2.intToBytes(solved - 8));
        dialogPanel.addItem(27, textImage);
        dialogPanel.addItem(28, textImage);
        int end = renderer.writeNumber(29, 0, totalScore);
        // Ends the number with a zero byte.
        renderer.writeChar(29, end, (byte) 0);
        dialogPanel.addItem(29, textImage);
        panelX = dialogPanel.data[4];
    }

    // Stores the score of a solved level when it beats the record (always below sub-level 3)
    // and unlocks the following level.
    private void compareAndSaveScore(int newScore, int rankBits, int group, int stage) {
        // Records are kept 4 per group, so group 2 stage 1 is index 9. Shifting left then right by
        // 3 strips the top three flag bits before comparing. A missing record (-1) stays -1 after
        // the shift, so any non-negative score beats it.
        int index = (group << 2) + stage;
        if (newScore > levelScores[index] << 3 >> 3 || stage < 3) {
            levelScores[index] = newScore | rankBits;
        }
        // The last record (index 31) has no next level to unlock.
        if (index + 1 < 32 && levelScores[index + 1] == -1) {
            levelScores[index + 1] = 0;
        }
    }

    public final void resetGame() {
        saveSlot = 0;
        totalScore = 0;
        flags = 0;
        // The records must be cleared before the first one is set to 0 below.
        clearRecords();
        loadItemTable();
        setDefaultName();
        // The language is reset to -1 only when more than one language is available.
        if (languageCount > 1) {
            currentLanguage = -1;
        }
        // Setting this record to 0 instead of -1 unlocks the first level.
        levelScores[0] = 0;
        newGame = true;
    }

    // Clears all level records and restores the default rank table
    private void clearRecords() {
        for (int i = 0; i < 32; i++) {
            levelScores[i] = -1;
        }
        for (int i = 0; i < 8; i++) {
            // The defaults run 0, 20, 40 and so on up to 140.
            wornItems[i] = (i << 2) * 5;
            editedItems[i] = wornItems[i];
        }
    }

    // Restores the default player name
    public final void setDefaultName() {
        // The name is exactly 10 bytes, the length saveRecords writes.
        nameBuffer[0] = 80;
        nameBuffer[1] = 85;
        nameBuffer[2] = 90;
        nameBuffer[3] = 76;
        nameBuffer[4] = 73;
        nameBuffer[5] = 84;
        nameBuffer[6] = 79;
        nameBuffer[7] = 95;
        nameBuffer[8] = 95;
        nameBuffer[9] = 95;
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
    // + 4 (score) + 4 (flags) + 4 (language) + 40 (puzzle stats) + 10 (player name) = 387
    public final void saveRecords() {
        // Nothing is written unless saving is enabled and not locked.
        if (!saveEnabled) {
            return;
        }
        if (hasItem) {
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
                byte[] bytes = toBytes(wornItems[i]);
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
            byte[] scoreBytes = toBytes(totalScore);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = scoreBytes[j];
            }
            byte[] flagBytes = toBytes(flags);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = flagBytes[j];
            }
            byte[] languageBytes = toBytes(currentLanguage);
            for (int j = 0; j < 4; j++) {
                saveData[idx++] = languageBytes[j];
            }
            int statIdx = 0;
            for (int i = 0; i < 40; i++) {
                // Only field 1 of each 4-int puzzle entry is kept, cut to one byte, so values
                // outside -128 to 127 wrap.
                saveData[idx++] = (byte) itemTable[statIdx + 1];
                statIdx += 4;
            }
            for (int i = 0; i < 10; i++) {
                saveData[idx++] = nameBuffer[i];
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
        this.musicIndex = song;
        // The song index is kept even with music off, but a player is fetched only when music is
        // on.
        if (musicOn && song >= 0) {
            player = (Player) renderer.loadResource(song);
            return;
        }
    }

    public final void startPlayer() {
        if (musicOn && musicIndex >= 0 && player != null) {
            try {
                // The volume control is looked up only after realize and prefetch.
                player.realize();
                player.prefetch();
                VolumeControl control;
                if (ResourceConfig.hasVolume && (control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl"))
                        != null) {
                    control.setLevel(ResourceConfig.volume);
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

    // Drops the selection: the selection rectangle is emptied and rebuilt as the one-piece cursor
    // at the pivot (pivotCol, pivotRow). resetCursor skips its corner swap for an all-zero span.
    private void clearSelection() {
        selLeft = 0;
        selTop = 0;
        selRight = 0;
        selBottom = 0;
        resetCursor();
    }

    // Arcade only: the incoming pieces fall one step a tick, and a landing means the board must be
    // checked again. A match found in arcade play (awaitingDrop) waits in state 10 until no incoming
    // piece is still falling in view.
    private boolean needsCheck() {
        boolean landed = dropQueuedPieces();
        if (!blocked) {
            awaitingDrop = false;
        }
        return landed;
    }

    // A completed special ends the round. After the first round the next full bar places a second
    // set (state 7, through secondSetPlaced); completing the second set completes the level, and
    // state 7 then goes to 14.
    private void finishCornerRound() {
        if (secondSetPlaced) {
            levelComplete = true;
        } else {
            levelPrepared = false;
        }
    }

    // The working copy of the avatar choices starts equal to the saved ones.
    private void resetOutfitEdits() {
        for (int i = 0; i < 8; i++) {
            editedItems[i] = wornItems[i];
        }
    }

    // Reads back the record saveRecords writes. Without a store or a record, the new-game
    // defaults of resetGame apply.
    private void loadSavedData() {
        saveData = null;
        if (openStore()) {
            try {
                saveData = recordStore.getRecord(1);
            } catch (Exception ex) {
                System.out.println("Error reading RMS error:" + ex);
            }
            closeStore();
        }
        if (saveData == null) {
            resetGame();
            changeLanguage(currentLanguage);
            return;
        }
        int idx = 4;
        saveSlot = saveData[idx++] - 48;
        for (int i = 0; i < 32; i++) {
            levelScores[i] = readInt(saveData, idx);
            idx += 4;
        }
        for (int i = 0; i < 8; i++) {
            wornItems[i] = readInt(saveData, idx);
            idx += 4;
        }
        // The 160 reserved bytes are skipped.
        idx += 160;
        totalScore = readInt(saveData, idx);
        idx += 4;
        flags = readInt(saveData, idx);
        idx += 4;
        currentLanguage = readInt(saveData, idx);
        idx += 4;
        // Only the found flags are stored; ids and places come from resource 5.
        loadItemTable();
        int statIdx = 0;
        for (int i = 0; i < 40; i++) {
            itemTable[statIdx + 1] = saveData[idx++];
            statIdx += 4;
        }
        for (int i = 0; i < 10; i++) {
            nameBuffer[i] = saveData[idx++];
        }
        changeLanguage(currentLanguage);
    }
}
