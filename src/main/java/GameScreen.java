import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements PlayerListener {
    public int selectedIndex;
    public int hoverIndex;
    public int gameState;
    public int nextState;
    public int maxValue;
    public int lives;
    private int stateTimer;
    private int frameCounter;
    public int level;
    public int score;
    public int scoreDisplay;
    public int bestScore;
    private int scrollX;
    private int scrollY;
    private int panelWidth;
    private int largeStepY;
    private int cursorX;
    private int cursorY;
    private boolean keyHeld;
    public boolean showGrid;
    private int stepX;
    private int smallStepY;
    private int mediumStepY;
    private int fadeLevel;
    private int flashCount;
    private int animFrame;
    private int animDelay;
    private int blinkTimer;
    private long startTime;
    private long lastTime;
    public int moveCount;
    private int comboCount;
    public int boxLeft;
    public int boxTop;
    public int cellSize;
    public int boxWidth;
    public int boxHeight;
    private int gridX;
    private int gridY;
    private int gridCols;
    private int gridRows;
    private int pickX;
    private int pickY;
    private int dropX;
    private int dropY;
    private int swapFrom;
    private int swapTo;
    private int swapTimer;
    private int swapPhase;
    public Image backgroundImage;
    private int textX;
    private int textY;
    private int textWidth;
    private int timeLeft;
    private int timeStep;
    private int bonusTimer;
    private int bonusValue;
    private int popupTimer;
    private int popupValue;
    private int[] frameX;
    private int[] frameY;
    private int[] frameW;
    private int[] frameH;
    private int cellIndex;
    private int cellType;
    private int matchCount;
    private int chainCount;
    private int fallTimer;
    private int fallStep;
    private int removeTimer;
    private int removeCount;
    private int hintTimer;
    private int hintCell;
    private int hintDir;
    private int selCell;
    private int selCol;
    private int selRow;
    private int targetCell;
    private int targetCol;
    private int targetRow;
    private int moveDir;
    private int movePhase;
    private boolean needsRedraw;
    private int menuScroll;
    private int menuSelection;
    private int menuCount;
    private int menuTop;
    private int menuHeight;
    private int menuSpeed;
    private int menuBlink;
    private int menuDirection;
    private boolean menuActive;
    private int[] cells;
    private int[] savedCells;
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    public boolean soundEnabled;
    public boolean vibrationEnabled;
    public boolean fastMode;
    public Image sheetImage;
    public Image currentSheet;
    private int sheetFrame;
    public int pageIndex;
    private int pageCount;
    private int lineHeight;
    private int lineStart;
    private int lineEnd;
    private int scrollDelay;
    public int repeatVal;
    private int promptTimer;
    private boolean swapping;
    private boolean falling;
    private boolean removing;
    private boolean hinting;
    private boolean levelDone;
    private boolean timeUp;
    private boolean newRecord;
    private int explodeX;
    private int explodeY;
    private int explodeFrame;
    private int explodeTimer;
    private int particleCount;
    private int particleTimer;
    private int shakeX;
    private int shakeY;
    private int shakeTimer;
    private int tipIndex;
    public boolean gameStarted;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    private int keyRepeat;
    private int keyCode;
    private int keyDelay;
    private int touchX;
    private int touchY;
    private int touchState;
    private int menuRoot;
    private int jumpTarget;
    private int altTarget;
    public int currentLanguage;
    private long levelStartTime;
    private long pauseTime;
    private long lastFrameTime;
    private long frameDuration;
    private long bonusStartTime;
    private boolean[] rowFlags;
    private int[] typeCounts;
    private int[] columnHeights;
    private int[] columnOffsets;
    private int[] fieldValues;
    private int[] fieldBackup;
    private int[] typeTargets;
    public int[] stringOffsets;
    public int[] highScores;
    public int[] highLevels;
    private int[] colors;
    private int[] dirX;
    private int[] dirY;
    public GameCanvas2 renderer;
    private Cursor titleCursor;
    private Cursor menuCursor;
    public Cursor mainCursor;
    public Cursor dialogCursor;
    public Cursor pauseCursor;
    private Cursor hintCursor;
    private Cursor selectCursor;
    public Cursor activeCursor;
    private Cursor boardCursor;
    private Image logoImage;
    private Image splashImage;
    private Cursor effectCursor;
    private int recordCount;
    public byte[] recordData;
    public RecordStore rs;
    private int pixelCount;
    private int[] pixelBuffer;
    private int pixelOffset;
    public int namePosition;
    private int lastKeyPressed;
    public int nameLetter;
    public byte[] nameChars;
    public int[] savedValues;
    public boolean firstLaunch;
    public int loadedLevel;
    private int[] codeTable;
    private int[] labelTable;
    private int menuDepth;
    public int codeIndex;
    private int menuWriteIndex;
    private int maxMenuItems;
    private int linkWriteIndex;
    private int maxLinks;
    private int mainMenuId;
    private int dirIndex;
    private int extraMenuId;
    private int soundMenuId;
    private int idleIndex;
    private int jumpIndex;
    private int optionsMenuId;
    private int langMenuId;
    private int dayIndex;
    private int helpMenuId;
    private int pauseMenuId;
    private int creditsMenuId;
    private int rightBonusC;
    private int menuItemIndex;
    private int menuLinkIndex;
    public int titleId;
    private int helpId;
    public int menuOffset = 0;
    private Image menuBackground;
    private int[] offsetX;
    private int[] offsetY;
    public Image[] images;
    public Image arrowImage;
    public Image selectImage;
    public Image checkImage;
    public Image crossImage;
    public Image cursorImage;
    public Image soundOnImage;
    public Image soundOffImage;
    private Image titleImage;
    private Image frameImage;
    private Image frameImageLight;
    private Image creditsImage;
    private Image exitImage;
    private Image iconSheet;
    private Image iconImage;
    private int tileWidth;
    private int tileHeight;
    private int[] paletteColors;
    private int[] typeLabels;
    private int[] typeNames;
    public int selectedItem = -1;
    private int[] smallTileRects;
    private int[] squareTileRects;
    private int[] tallTileRects;
    private int[] wideTileRects;
    private int[] layout;
    private boolean hasItem;
    private boolean hasMenuOption;
    private boolean canJump;
    private long buyTime;
    public int[] keyMap;
    public int languageCount;
    private int playerState = 0;
    private String[] languageCodes = {"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES"};
    private Player player;

    public GameScreen(GameCanvas2 renderer) {
        this.renderer = renderer;
    }

    // For modes 0 and 1, each 11-int cell record gets slot 1 cleared to -1
    // unless its type (slot 6) is empty or one of the kept kinds; those copy slot 0.
    private void resetCellLinks(int mode, int unused) {
        if (mode == 1 || mode == 0) {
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
        keyMap = new int[5];
        // All five slots start at -1, so slots not filled below read as "none".
        for (int lang = 0; lang < 5; lang++) {
            keyMap[lang] = -1;
        }
        languageCount = 0;
        String langList;
        if ((langList = renderer.midlet.getAppProperty("C2M-LangList")) != null && langList.length() > 0) {
            // keyMap keeps the fixed order of languageCodes, not the order used in the property.
            // Codes are found by substring search, and slots past languageCount stay -1.
            for (int lang = 0; lang < 5; lang++) {
                if (langList.indexOf(languageCodes[lang]) >= 0) {
                    keyMap[languageCount++] = lang;
                }
            }
        }
        // A missing property, or one holding no known code, enables all five languages.
        if (languageCount == 0) {
            for (int lang = 0; lang < 5; lang++) {
                keyMap[languageCount++] = lang;
            }
        }

        // With every optional item and all five languages, buildMenus adds at most 41 items (410
        // of 500 ints) and 79 links (158 of 200 ints). Neither add method checks bounds, so going
        // past these sizes throws ArrayIndexOutOfBoundsException.
        menuWriteIndex = 0;
        maxMenuItems = 500;
        linkWriteIndex = 0;
        maxLinks = 200;
        timeLeft = 920;
        // Each step is a fraction of the screen plus one, so it stays at least 1 on tiny screens.
        // For example, width 176 gives stepX 176/35+1 = 6, and height 208 gives largeStepY
        // 208/25+1 = 9.
        panelWidth = renderer.width * 9 / 10;
        largeStepY = renderer.height / 25 + 1;
        stepX = renderer.width / 35 + 1;
        smallStepY = renderer.height / 100 + 1;
        mediumStepY = renderer.height / 60 + 1;
        // buildMenus reads hasItem, hasMenuOption, keyMap, languageCount and both table sizes, so
        // it must stay after all of them are set.
        buildMenus();
        needsRedraw = true;
        gameStarted = false;
        menuSpeed = 2;
        menuDirection = 1;
        namePosition = 0;
        lastKeyPressed = -1;
        scrollX = 0;
        scrollY = 0;
        nameChars = new byte[10];
        // All ten name characters start as '_' (95).
        for (int i = 0; i < 10; i++) {
            nameChars[i] = 95;
        }
        cellSize = 17;
        showGrid = true;
        // With cellSize 17 the box is 99 x 105. It is centred horizontally, and boxTop ends at
        // height - 105 - 8 + 2; a height of 208 gives 97.
        boxWidth = cellSize * 6 - 3;
        boxHeight = cellSize * 6 + 3;
        boxLeft = (renderer.width - boxWidth) / 2;
        boxTop = renderer.height - boxHeight - cellSize / 2;
        boxTop += 2;
        // 36 records of 11 ints each; fieldValues and fieldBackup are sized to one record.
        cells = new int[396];
        savedCells = new int[396];
        fieldValues = new int[11];
        fieldBackup = new int[11];
        columnOffsets = new int[7];
        columnHeights = new int[7];
        rowFlags = new boolean[7];
        typeCounts = new int[6];
        typeTargets = new int[6];
        savedValues = new int[32];
        stringOffsets = new int[160];
        highScores = new int[8];
        highLevels = new int[8];
        frameX = new int[18];
        frameY = new int[18];
        frameW = new int[18];
        frameH = new int[18];
        colors = new int[6];
        dirX = new int[8];
        dirY = new int[8];
        typeLabels = new int[8];
        typeNames = new int[8];
        paletteColors = new int[8];
        for (int i = 0; i < 8; i++) {
            // typeLabels holds 42 to 49 and typeNames holds 34 to 41.
            typeLabels[i] = i + 42;
            typeNames[i] = i + 34;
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
        dirY[0] = -getStep();
        dirX[1] = getStep();
        dirY[1] = -getStep();
        dirX[2] = getStep();
        dirY[2] = 0;
        dirX[3] = getStep();
        dirY[3] = getStep();
        dirX[4] = 0;
        dirY[4] = getStep();
        dirX[5] = -getStep();
        dirY[5] = getStep();
        dirX[6] = -getStep();
        dirY[6] = 0;
        dirX[7] = -getStep();
        dirY[7] = -getStep();

        // Slots 14 to 17 keep Java's default of 0.
        layout = new int[20];
        layout[0] = 2;
        layout[1] = 2;
        layout[2] = 7;
        layout[3] = 2;
        layout[4] = 14;
        layout[5] = 18;
        layout[6] = 2;
        layout[7] = 22;
        layout[8] = 7;
        layout[9] = 22;
        layout[10] = 23;
        layout[11] = 24;
        layout[12] = renderer.centerX;
        layout[13] = renderer.height - 5;
        layout[18] = 19;
        layout[19] = 17;

        // Three rows of six frames: 16x15, 10x10 and 7x7
        int largeX = 0;
        int mediumX = 0;
        int smallX = 0;
        for (int frame = 0; frame < 6; frame++) {
            frameX[frame] = largeX;
            frameY[frame] = 0;
            frameX[frame + 6] = mediumX;
            // The rows stack by height: large frames sit at y 0, medium at 15 (the large height),
            // and small at 25 = 15 + 10.
            frameY[frame + 6] = 15;
            frameX[frame + 12] = smallX;
            frameY[frame + 12] = 25;
            frameW[frame] = 16;
            frameH[frame] = 15;
            frameW[frame + 6] = 10;
            frameH[frame + 6] = 10;
            frameW[frame + 12] = 7;
            frameH[frame + 12] = 7;
            largeX += 16;
            mediumX += 10;
            smallX += 7;
        }
        savedValues[0] = 0;
        firstLaunch = true;
        loadSavedData();
        // The resource is cast to Image, so any other type stored there throws ClassCastException.
        // currentSheet starts as the same object.
        sheetImage = (Image) renderer.getResource(19);
        currentSheet = sheetImage;
        // These assignments run after loadSavedData, so these fields always start at these values
        // whatever it read into them.
        selectedIndex = -1;
        hoverIndex = -1;
        lives = 3;
        maxValue = 99;
        level = 1;
        soundEnabled = true;
        vibrationEnabled = true;
        fastMode = false;
        clearScores();
        pixelCount = 2592;
        pixelBuffer = new int[pixelCount];

        // Six source rectangles (x, y, w, h) per tile shape
        smallTileRects = new int[24];
        squareTileRects = new int[24];
        tallTileRects = new int[24];
        wideTileRects = new int[24];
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
            smallTileRects[rect] = tileX + 9;
            smallTileRects[rect + 1] = 121;
            smallTileRects[rect + 2] = 14;
            smallTileRects[rect + 3] = 14;
            squareTileRects[rect] = squareX + 31;
            squareTileRects[rect + 1] = squareY;
            squareTileRects[rect + 2] = 31;
            squareTileRects[rect + 3] = 31;
            tallTileRects[rect] = tallX + 3;
            tallTileRects[rect + 1] = tallY;
            tallTileRects[rect + 2] = 14;
            tallTileRects[rect + 3] = 31;
            wideTileRects[rect] = wideX;
            wideTileRects[rect + 1] = wideY + 93;
            wideTileRects[rect + 2] = 31;
            wideTileRects[rect + 3] = 14;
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
        titleId = addMenuItem(3, 160, -1, -1, -1, -1, 0);
        mainMenuId = addMenuItem(3, 100, 18, -1, 3, -1, 0);
        int mapFocusIdx = addMenuItem(3, 101, 19, mainMenuId, 3, -1, 0);
        int setlarItem = addMenuItem(3, 102, 21, mainMenuId, 3, -1, 0);
        int seroxBox = addMenuItem(3, 103, 22, mainMenuId, 3, -1, 0);
        soundMenuId = addMenuItem(3, 171, -1, -1, -1, -1, -1);
        dirIndex = addMenuItem(3, 106, 23, mainMenuId, 3, soundMenuId, 0);
        // extraMenuId and idleIndex are assigned only under these flags, and every later use of
        // them sits behind the same test.
        if (hasMenuOption) {
            if (hasItem) {
                extraMenuId = addMenuItem(3, 170, 104, mainMenuId, 3, -1, 0);
            } else {
                extraMenuId = addMenuItem(3, 170, 103, mainMenuId, 3, -1, 0);
            }
        }
        if (hasItem) {
            idleIndex = addMenuItem(3, 173, -1, -1, -1, -1, -1);
        }
        jumpIndex = addMenuItem(3, 99, 16, -1, -1, -1, 0);
        // mainMenuId was created with -1 in slot 3; this stores dirIndex there.
        setItemChild(mainMenuId, dirIndex);
        optionsMenuId = addMenuItem(4, 51, 55, -1, -1, -1, 0);
        langMenuId = addMenuItem(2, 51, 55, -1, 3, -1, 0);
        addMenuItem(1, 1, 56, langMenuId, 3, -1, 0);
        int firstOption = addMenuItem(2, 52, 57, langMenuId, 3, -1, 0);
        int secondOption = addMenuItem(2, 53, 58, langMenuId, 3, -1, 0);
        int thirdOption = addMenuItem(2, 54, 59, langMenuId, 3, -1, 0);
        int levelsMenu = addMenuItem(2, 55, 60, langMenuId, 3, -1, 0);
        int mph = addMenuItem(3, 107, 31, mapFocusIdx, 3, -1, -1);
        menuRoot = addMenuItem(3, 109, 1, -1, -1, -1, 0);
        int helpItem = addMenuItem(3, 108, 20, -1, -1, menuRoot, 0);
        int scoreMenu = addMenuItem(3, 113, 33, setlarItem, 3, -1, 0);
        // Built with the same arguments as titleId, but it is a separate item with its own links.
        helpId = addMenuItem(3, 160, -1, -1, -1, -1, 0);
        int statsMenu = addMenuItem(3, 115, 40, mapFocusIdx, 3, -1, 0);
        int statsDetail = addMenuItem(3, 116, 50, statsMenu, 3, -1, 0);
        int startItemA = addMenuItem(3, 120, 34, seroxBox, 3, -1, -1);
        int startItemB = addMenuItem(3, 121, 35, seroxBox, 3, -1, -1);
        int startItemC = addMenuItem(3, 122, 36, seroxBox, 3, -1, -1);
        int startItemD = addMenuItem(3, 127, 38, seroxBox, 3, -1, -1);
        // Stays -1 when hasMenuOption is false; it is linked only under that flag.
        int extraOption = -1;
        if (hasMenuOption) {
            if (hasItem) {
                extraOption = addMenuItem(3, 172, 104, seroxBox, 3, -1, -1);
            } else {
                extraOption = addMenuItem(3, 172, 103, seroxBox, 3, -1, -1);
            }
        }
        int exitItem = addMenuItem(3, 104, 37, mainMenuId, 3, -1, -1);
        int levelItem1 = addMenuItem(2, 123, 34, levelsMenu, 3, -1, -1);
        int levelItem2 = addMenuItem(2, 124, 35, levelsMenu, 3, -1, -1);
        int levelItem3 = addMenuItem(2, 125, 36, levelsMenu, 3, -1, -1);
        int levelItem4 = addMenuItem(2, 126, 37, levelsMenu, 3, -1, -1);
        jumpTarget = addMenuItem(3, 114, 41, mainMenuId, 3, statsMenu, 0);
        altTarget = addMenuItem(1, 1, -1, langMenuId, 8, -1, -1);
        // langMenuId and altTarget now hold each other in slot 3, since altTarget was created with
        // langMenuId as its parentId.
        setItemChild(langMenuId, altTarget);
        dayIndex = addMenuItem(3, 117, 70, statsMenu, 3, -1, 0);
        helpMenuId = addMenuItem(3, 117, 70, statsDetail, 3, -1, 0);
        pauseMenuId = addMenuItem(3, 118, 71, -1, -1, -1, 0);
        creditsMenuId = addMenuItem(3, 119, 62, -1, -1, -1, 0);
        rightBonusC = addMenuItem(3, 119, 62, -1, -1, -1, 0);
        // Each item's links are added back to back, so an item's first..last range covers only its
        // own links. Adding a link later for an earlier item would stretch that range over other
        // items' links.
        addMenuLink(jumpIndex, 17, mainMenuId);
        addMenuLink(jumpIndex, 6, mainMenuId);
        addMenuLink(jumpIndex, 7, mainMenuId);
        addMenuLink(dayIndex, 73, statsMenu);
        addMenuLink(dayIndex, 75, mainMenuId);
        addMenuLink(helpMenuId, 74, statsDetail);
        addMenuLink(helpMenuId, 75, mainMenuId);
        addMenuLink(pauseMenuId, 77, altTarget);
        addMenuLink(pauseMenuId, 74, statsDetail);
        addMenuLink(creditsMenuId, 72, dayIndex);
        addMenuLink(creditsMenuId, 76, dayIndex);
        addMenuLink(rightBonusC, 72, helpMenuId);
        addMenuLink(rightBonusC, 76, helpMenuId);
        addMenuLink(mainMenuId, 19, mapFocusIdx);
        addMenuLink(mainMenuId, 20, helpItem);
        addMenuLink(mainMenuId, 21, setlarItem);
        addMenuLink(mainMenuId, 22, seroxBox);
        addMenuLink(mainMenuId, 37, exitItem);
        if (hasMenuOption) {
            if (hasItem) {
                addMenuLink(mainMenuId, 104, extraMenuId);
            } else {
                addMenuLink(mainMenuId, 103, extraMenuId);
            }
        }
        addMenuLink(mainMenuId, 23, dirIndex);
        // One link per enabled language, labelled 11 to 15 by languageCodes index, all leading to
        // jumpIndex.
        for (int lang = 0; lang < languageCount; lang++) {
            addMenuLink(titleId, 11 + keyMap[lang], jumpIndex);
        }
        addMenuLink(mapFocusIdx, 30, statsMenu);
        addMenuLink(mapFocusIdx, 31, mph);
        // repeatVal keeps this link's offset in labelTable, not an item id.
        repeatVal = addMenuLink(menuRoot, 4, mainMenuId);
        addMenuLink(menuRoot, 5, mainMenuId);
        addMenuLink(scoreMenu, 39, helpId);
        // helpId gets one link per language. With a single language it is skipped, and label 4
        // leads straight back to setlarItem.
        if (languageCount > 1) {
            addMenuLink(scoreMenu, 4, helpId);
        } else {
            addMenuLink(scoreMenu, 4, setlarItem);
        }
        addMenuLink(scoreMenu, 5, setlarItem);
        for (int lang = 0; lang < languageCount; lang++) {
            addMenuLink(helpId, 11 + keyMap[lang], setlarItem);
        }
        addMenuLink(setlarItem, 32, -1);
        addMenuLink(setlarItem, 6, -1);
        addMenuLink(setlarItem, 7, -1);
        addMenuLink(setlarItem, 33, scoreMenu);
        addMenuLink(seroxBox, 34, startItemA);
        addMenuLink(seroxBox, 35, startItemB);
        addMenuLink(seroxBox, 36, startItemC);
        addMenuLink(seroxBox, 38, startItemD);
        if (hasMenuOption) {
            if (hasItem) {
                addMenuLink(seroxBox, 104, extraOption);
            } else {
                addMenuLink(seroxBox, 103, extraOption);
            }
        }
        addMenuLink(levelsMenu, 34, levelItem1);
        addMenuLink(levelsMenu, 35, levelItem2);
        addMenuLink(levelsMenu, 36, levelItem3);
        addMenuLink(levelsMenu, 37, levelItem4);
        // Label 4 of dirIndex goes to idleIndex only when hasItem is true, the same condition
        // under which idleIndex was created.
        if (hasItem) {
            addMenuLink(dirIndex, 4, idleIndex);
        } else {
            addMenuLink(dirIndex, 4, soundMenuId);
        }
        addMenuLink(dirIndex, 5, mainMenuId);
        if (hasMenuOption) {
            addMenuLink(extraMenuId, 112, -1);
            addMenuLink(extraMenuId, 4, -1);
            addMenuLink(extraMenuId, 5, mainMenuId);
        }
        // Eight links, labels 42 to 49, the same range init stores in typeLabels.
        for (int statItemId = 42; statItemId <= 49; statItemId++) {
            addMenuLink(statsMenu, statItemId, statsDetail);
        }
        addMenuLink(statsDetail, 51, altTarget);
        addMenuLink(statsDetail, 52, altTarget);
        addMenuLink(statsDetail, 53, altTarget);
        addMenuLink(statsDetail, 54, altTarget);
        addMenuLink(optionsMenuId, 56, mainMenuId);
        addMenuLink(langMenuId, 56, altTarget);
        addMenuLink(langMenuId, 57, firstOption);
        addMenuLink(langMenuId, 58, secondOption);
        addMenuLink(langMenuId, 59, thirdOption);
        addMenuLink(langMenuId, 60, levelsMenu);
        addMenuLink(secondOption, 61, statsMenu);
        addMenuLink(secondOption, 4, statsMenu);
        addMenuLink(secondOption, 5, langMenuId);
        addMenuLink(firstOption, 4, altTarget);
        addMenuLink(firstOption, 5, langMenuId);
        addMenuLink(thirdOption, 32, thirdOption);
        codeIndex = jumpIndex;
    }

    // Each menu item takes ten ints; slots 7..9 hold its first, last and current link.
    private int addMenuItem(int type, int arg0, int arg1,
                            int parentId, int command, int altTarget, int flag) {
        codeTable[menuWriteIndex] = type;
        codeTable[menuWriteIndex + 1] = arg0;
        codeTable[menuWriteIndex + 2] = arg1;
        codeTable[menuWriteIndex + 3] = parentId;
        codeTable[menuWriteIndex + 4] = command;
        codeTable[menuWriteIndex + 5] = altTarget;
        codeTable[menuWriteIndex + 6] = flag;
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
    private void setItemChild(int menuItemId, int childId) {
        codeTable[menuItemId + 3] = childId;
    }

    /**
     * Writes slot 2, the slot addMenuItem fills from arg1.
     */
    private void setItemSibling(int menuItemId, int siblingId) {
        codeTable[menuItemId + 2] = siblingId;
    }

    /**
     * A link is two ints in labelTable: a label and a target. The first link for an item sets both
     * its first and current slots, and every link moves the last slot. The returned value is the
     * link's offset in labelTable, always even.
     */
    private int addMenuLink(int menuItemId, int labelId, int altTarget) {
        labelTable[linkWriteIndex] = labelId;
        labelTable[linkWriteIndex + 1] = altTarget;
        if (codeTable[menuItemId + 7] == -1) {
            codeTable[menuItemId + 7] = linkWriteIndex;
            codeTable[menuItemId + 9] = linkWriteIndex;
        }
        codeTable[menuItemId + 8] = linkWriteIndex;
        linkWriteIndex += 2;
        return linkWriteIndex - 2;
    }
}
