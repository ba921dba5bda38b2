import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game screen: draws the screens, menus and panels, and handles pausing, resuming and filling cells.
public final class GameScreen implements PlayerListener {

    public int mode;
    public int screen;
    public int previousScreen;
    public int lives;
    public int changed;
    public int frame;
    private int menu;
    private int cursorIndex;
    public int speed;
    public int code;
    public int cols2;
    public int bonus;
    private int animStep;
    private int storedValue;
    private int storedIndex;
    private int storedCount;
    private long startTime;
    public int level;
    public int optionValue;
    public int optionIndex;
    public int optionCount;
    public int settingValue;
    public int settingIndex;
    public Image tileImage;
    private int[] cells;
    private int recoilX;
    public Image backgroundImage;
    public int settingCount;
    public boolean drawn;
    private int paletteType;
    private long elapsedMs;
    public int[] unlockEntries;
    public GameCanvas renderer;
    private MenuList footerPanel;
    private MenuList helpMenu;
    public MenuList mainMenu;
    public MenuList menuPanel;
    public MenuList dialogPanel;
    private MenuList extraMenu;
    private MenuList specialMenu;
    public MenuList activePanel;
    private MenuList pauseMenu;
    private int soundCursorPos;
    private int bufferIndex;
    private int lastBlockId;
    public byte[] nameBuffer;
    public int[] bestTimes;
    public boolean inMenu;
    public int fuel;
    private int[] codeTable;
    private int menuId2;
    public int codeIndex;
    private int optionsMenuId;
    private int langMenuId;
    private int backMenuId;
    private Image menuImage;
    public Image selectImage;
    public Image checkImage;
    public Image crossImage;
    public Image cursorImage;
    public Image soundOnImage;
    public Image soundOffImage;
    private Image titleImage;
    private int menuRow;
    private int menuColumn;
    private int[] menuPositions;
    private boolean hasItem;
    private boolean canJump;
    private long saveTimeMs;
    private int lineHeight = 0;
    private Player player;

    public final void paint(Graphics graphics) {
        // Speed 1 and 5 draw only a reduced picture. Frame 3 shows the regular layers, and frame 1
        // shows a black screen with a centred image until drawn is set by pause.
        if (speed == 1 || speed == 5) {
            if (frame == 3) {
                // Screens 171 and 173 cover the whole display themselves, so the background is
                // skipped.
                if (screen != 171 && screen != 173) {
                    drawBackground(graphics);
                }
                if (mode == 2 && changed == 115 || screen == 115 && previousScreen == 53) {
                    drawMainMenu(graphics);
                }
                drawMainMenu(graphics);
            } else if (frame == 1 && !drawn) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, renderer.width, renderer.height);
                renderer.drawCentered(graphics, menuImage);
            }
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, renderer.width, renderer.height);
            if (mode == 6) {
                drawBackground(graphics);
                drawMainMenu(graphics);
                drawDialogPanel(graphics);
                drawPanelMain(graphics);
            } else if (mode == 1) {
                drawFrame(graphics);
                drawTitleScreen(graphics);
                if (lastBlockId != -1) {
                    if (activePanel == null) {
                        createActivePanel();
                    }
                    drawActivePanel(graphics);
                }
            } else if (mode == 2) {
                if (speed == 0) {
                    drawFrame(graphics);
                    drawMainMenu(graphics);
                    if (screen == 55) {
                        drawMenuPanel(graphics);
                        drawPanelMain(graphics);
                    } else if (screen == 123) {
                        drawDialogPanel(graphics);
                        drawPanelMain(graphics);
                    } else if (screen == 124) {
                        drawDialogPanel(graphics);
                        drawPanelMain(graphics);
                    } else if (screen == 125) {
                        drawDialogPanel(graphics);
                        drawPanelMain(graphics);
                    } else if (screen == 126) {
                        drawDialog(graphics);
                    } else if (screen == 54) {
                        drawCheck(graphics);
                    } else {
                        if (screen == 55) {
                            drawPanelMain(graphics);
                        } else {
                            drawPanelMain(graphics);
                            drawMenuPanel(graphics);
                        }
                        drawArrows(graphics);
                    }
                    drawArrows(graphics);
                } else {
                    drawFrame(graphics);
                    drawMainMenu(graphics);
                }
            } else if (mode == 2) {
                if (speed == 0) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawArrows(graphics);
                } else {
                    drawFrame(graphics);
                    drawMainMenu(graphics);
                }
            } else if (mode == 4) {
                drawBackground(graphics);
                if (speed == 0) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, renderer.width, renderer.height);
                    drawMenuPanel(graphics);
                    drawArrows(graphics);
                } else {
                    drawMainMenu(graphics);
                }
            } else if (mode == 5) {
                drawNameEntry(graphics);
            } else if (mode == 3) {
                if (screen != 171 && screen != 173) {
                    drawBackground(graphics);
                }
                if (screen == 100) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawPanelMain(graphics);
                    // The label shows on odd seconds only, so it blinks with a one-second period.
                    if (hasItem && (System.currentTimeMillis() / 1000) % 2 == 1) {
                        renderer.drawText(graphics, backgroundImage, 105, renderer.width - 3, 0, 20 | 4);
                    }
                } else if (screen == 102) {
                    drawMainMenu(graphics);
                    drawCheck(graphics);
                } else if (screen == 103) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 120) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 121) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 122) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 127) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 172) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 104) {
                    drawMainMenu(graphics);
                    drawDialog(graphics);
                } else if (screen == 108) {
                    if (changed != 109) {
                        graphics.drawImage(cursorImage, menuPositions[0], menuPositions[1], 20);
                        graphics.drawImage(selectImage, menuPositions[6], menuPositions[7], 20);
                        int sfirstCol = 0;
                        int ssecondCol = 0;
                        // Menu data stores 13 ints per item, so selection is an offset into data
                        // and selection / 13 is the item index. The arrow sits at the item's
                        // horizontal middle.
                        sfirstCol = extraMenu.getItemX(extraMenu.selection / 13, 4) + (extraMenu.getItemWidth(extraMenu.selection / 13) / 2);
                        ssecondCol = extraMenu.getItemY(extraMenu.selection / 13, 16);
                        // The sound strip holds one frame per item, each menuPositions[18] wide.
                        // Item 3 with 20-pixel frames reads from x 40.
                        graphics.drawRegion(soundOnImage, (extraMenu.selection / 13 - 1) * menuPositions[18], 0, menuPositions[18], menuPositions[19], 0, sfirstCol, ssecondCol, 1 | 16);
                        // recoilX runs 0..6, so this highlight is drawn on six frames out of seven
                        // and skipped on the seventh, which makes it blink.
                        if (backMenuId == 0 && recoilX != 6) {
                            graphics.drawImage(soundOffImage, sfirstCol, ssecondCol, 2 | 1);
                        }
                        // The row of five icons starts at the centre of the rectangle at
                        // menuPositions[8..11]. Each icon moves right by the selected item's
                        // width.
                        int cursorLeft = menuPositions[8] + menuPositions[10] / 2;
                        int cursorTop = menuPositions[9] + menuPositions[11] / 2;
                        // Each item owns a run of five 20-pixel frames in crossImage. Item 2
                        // starts at x 100 and item 3 at x 200.
                        int cursorOffset = (extraMenu.selection / 13 - 1) * 5 * 20;
                        sfirstCol = specialMenu.getItemX(specialMenu.selection / 13, 4) + (specialMenu.getItemWidth(specialMenu.selection / 13) / 2);
                        ssecondCol = specialMenu.getItemY(specialMenu.selection / 13, 16);
                        graphics.drawImage(checkImage, sfirstCol, ssecondCol, 16 | 1);
                        for (int n = 0; n < 5; n++) {
                            // Field 12 of item n + 1 selects the item's own frame when it is 0;
                            // otherwise frame 0 is drawn. The n <= itemCount - 2 bound keeps (n +
                            // 1) * 13 + 12 inside the items that exist.
                            if (n >= 0 && n <= specialMenu.itemCount - 2 && specialMenu.data[(n + 1) * 13 + 12] == 0) {
                                graphics.drawRegion(crossImage, cursorOffset, 0, 20, 20, 0, cursorLeft, cursorTop, 2 | 1);
                            } else {
                                graphics.drawRegion(crossImage, 0, 0, 20, 20, 0, cursorLeft, cursorTop, 2 | 1);
                            }
                            cursorLeft += specialMenu.getItemWidth(specialMenu.selection / 13);
                            cursorOffset += 20;
                        }
                        if (backMenuId == 1 && recoilX != 6) {
                            graphics.drawImage(soundOffImage, sfirstCol, ssecondCol, 2 | 1);
                        }
                        drawOverlay(graphics, 0x0);
                        // The modulo keeps recoilX in 0..6 for the blink test above.
                        recoilX = (recoilX + 1) % 7;
                    }
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (screen == 109) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 107) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 115) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawPanelMain(graphics);
                } else if (screen == 114) {
                    drawNameEntry(graphics);
                } else if (screen == 116) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawHelpMenu(graphics);
                } else if (screen == 119) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawHelpMenu(graphics);
                    int column = 0;
                    // Four palette types share one 20-pixel column: paletteType 9 gives column 2,
                    // read from x 40.
                    column = paletteType / 4;
                    int row = renderer.height * 2 / 3;
                    graphics.drawImage(tileImage, renderer.centerX, row, 17);
                    graphics.drawRegion(crossImage, column * 20, 0, 20, 20, 0, renderer.centerX, row + tileImage.getHeight() / 2, 2 | 1);
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (screen == 117 || screen == 118) {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    if (speed == 0) {
                        drawOverlay(graphics, 10);
                    }
                    drawHelpMenu(graphics);
                    if (lastBlockId != -1) {
                        drawActivePanel(graphics);
                    }
                } else if (screen == 171) {
                    graphics.drawImage((Image) renderer.getResource(61), renderer.centerX, renderer.centerY, 2 | 1);
                    if (canJump && !hasItem) {
                        // The two key labels appear only while canJump is set and hasItem is not.
                        renderer.drawText(graphics, backgroundImage, 103, 2, renderer.height - 2, 32 | 4);
                        renderer.drawText(graphics, backgroundImage, 23, renderer.width - 2, renderer.height - 2, 32 | 8);
                    }
                    // Screen 171 stays up for 3 seconds after saveTimeMs before moving on.
                    if ((System.currentTimeMillis() - saveTimeMs) > 3000) {
                        renderer.advance();
                    }
                } else if (screen == 173) {
                    drawMainMenu(graphics);
                    drawDialogPanel(graphics);
                    if (canJump) {
                        renderer.drawText(graphics, backgroundImage, 111, 2, renderer.height - 2, 32 | 4);
                    }
                    renderer.drawText(graphics, backgroundImage, 23, renderer.width - 2, renderer.height - 2, 32 | 8);
                } else {
                    drawMainMenu(graphics);
                    drawMenuPanel(graphics);
                    drawPanelMain(graphics);
                }
                drawArrows(graphics);
            }
            System.currentTimeMillis();
        }
    }

    private void drawPanelMain(Graphics graphics) {
        if (this.footerPanel != null) {
            if (mode != 2) {
                // The panel slides left by width / bonus per step of cols2; integer division
                // happens first. Width 240, bonus 4 and cols2 2 give x = -120. bonus must not be 0
                // here, or the division throws ArithmeticException.
                this.footerPanel.setX(renderer.width / bonus * -cols2);
            }
            this.footerPanel.paint(graphics);
        }
    }

    private void drawDialogPanel(Graphics graphics) {
        if (mode != 2) {
            this.dialogPanel.setX(renderer.width / bonus * -cols2);
        }
        this.dialogPanel.paint(graphics);
        if (this.dialogPanel.contentHeight > this.dialogPanel.data[this.dialogPanel.layoutOffset + 7]) {
            if (this.dialogPanel.canScrollUp()) {
                // The arrow stays centred as the panel slides: centerX is shifted by how far the
                // panel's x has moved from soundCursorPos.
                graphics.drawRegion(titleImage, 15, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20), 0x20 | 0x1);
            }
            if (this.dialogPanel.canScrollDown()) {
                graphics.drawRegion(titleImage, 0, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20) + this.dialogPanel.getItemHeight(1) + 10, 0x10 | 0x1);
            }
        }
    }

    private void drawMenuPanel(Graphics graphics) {
        if (this.menuPanel != null) {
            if (mode == 4) {
                this.menuPanel.setX(soundCursorPos);
            } else if (mode != 2) {
                this.menuPanel.setX(renderer.width / bonus * -cols2 + soundCursorPos);
            }
            // The arrows frame the selected item with 3 pixels on each side; the width gets the
            // matching +6.
            int left = this.menuPanel.getItemX(this.menuPanel.selection / 13, 4) - 3;
            if (screen == 115) {
                left -= 10;
                this.menuPanel.setX(this.menuPanel.data[4] - 10);
            }
            int top = this.menuPanel.getItemY(this.menuPanel.selection / 13, 16) + 2;
            int width = this.menuPanel.getItemWidth(this.menuPanel.selection / 13) + 6;
            // the selection arrows move with the tick counter: 0, 1, 2, 2
            int shift = renderer.tick % 4;
            if (shift == 3) {
                shift = 2;
            }
            if (screen != 116 && screen != 115) {
                // On screens 102 and 54 the row carrying the check mark is item 2 when inMenu and
                // item 3 otherwise, matching drawCheck. Its left arrow moves 8 pixels further out
                // so it clears the mark.
                if (screen != 102 && screen != 54 || (!inMenu || this.menuPanel.selection / 13 != 2) && (inMenu || this.menuPanel.selection / 13 != 3)) {
                    graphics.drawRegion(titleImage, 120, 0, 10, 23, 0, left - shift, top, 16 | 8);
                } else {
                    graphics.drawRegion(titleImage, 120, 0, 10, 23, 0, left - 8 - shift, top, 16 | 8);
                }
            } else {
                graphics.drawRegion(titleImage, 120, 0, 10, 23, 0, left - 15 - shift, top, 16 | 8);
            }
            if (screen != 116 && screen != 115) {
                graphics.drawRegion(titleImage, 135, 0, 10, 23, 0, left + width + shift, top, 16 | 4);
            }
            if (screen == 115) {
                if (this.menuPanel.canScrollUp()) {
                    graphics.drawRegion(titleImage, 15, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.menuPanel.data[4]), this.menuPanel.data[5], 0x20 | 0x1);
                }
                if (this.menuPanel.canScrollDown()) {
                    graphics.drawRegion(titleImage, 0, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.menuPanel.data[4]) + 2, this.menuPanel.data[5] + this.menuPanel.data[7] + 2, 0x10 | 0x1);
                }
            }
            this.menuPanel.paint(graphics);
            if (screen == 116) {
                for (int item = 1; item < this.menuPanel.itemCount; item++) {
                    // look for an unlock entry for this level and item
                    boolean unlocked = false;
                    // unlockEntries holds 40 entries of 4 ints each, so it must have at least 160
                    // elements. An entry marks this row when its field 1 is 1, field 2 is the
                    // level and field 3 is the item index minus one.
                    for (int entry = 0; entry < 160; entry += 4) {
                        if (level == unlockEntries[entry + 2] && item - 1 == unlockEntries[entry + 3] && unlockEntries[entry + 1] == 1) {
                            unlocked = true;
                            break;
                        }
                    }
                    if (unlocked) {
                        graphics.drawRegion(titleImage, 270, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), 16 | 8);
                    } else if (bestTimes[(level << 2) + item - 1] == -1) {
                        graphics.drawRegion(titleImage, 105, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), 16 | 8);
                    } else {
                        graphics.drawRegion(titleImage, 90, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), 16 | 8);
                    }
                }
            } else if (screen == 115) {
                for (int item = 1; item < this.menuPanel.itemCount; item++) {
                    // Only rows whose top falls within the visible band get an icon, 5 pixels of
                    // leeway included. data[5] is the band's top and data[7] its height, so
                    // scrolled-out rows stay bare.
                    if (this.menuPanel.getItemY(item, 16) + 5 >= this.menuPanel.data[5]
                            && this.menuPanel.getItemY(item, 16) <= this.menuPanel.data[7] + this.menuPanel.data[5]) {
                        // Only the first slot of each level is checked here: item 3 reads index (3
                        // - 1) << 2 = 8.
                        if (bestTimes[(item - 1) << 2] == -1) {
                            graphics.drawRegion(titleImage, 105, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), 16 | 8);
                        } else {
                            graphics.drawRegion(titleImage, 90, 0, 15, 23, 0, this.menuPanel.data[4], this.menuPanel.getItemY(item, 16), 16 | 8);
                        }
                    }
                }
            }
            if (lineHeight > this.menuPanel.data[7] && screen != 115) {
                if (this.menuPanel.getScrollOffset() > 0) {
                    graphics.drawRegion(titleImage, 15, 0, 8, 5, 0, renderer.centerX - (soundCursorPos - this.menuPanel.data[4]), this.menuPanel.data[5] - 2, 0x20 | 0x1);
                }
                // The down arrow stays until the offset reaches the total height minus the visible
                // height, the last position that still fills the view.
                if (this.menuPanel.getScrollOffset() < lineHeight - this.menuPanel.data[7]) {
                    graphics.drawRegion(titleImage, 0, 0, 8, 5, 0, renderer.centerX - (soundCursorPos - this.menuPanel.data[4]), this.menuPanel.data[5] + this.menuPanel.data[7] + 2, 0x10 | 0x1);
                }
            }
        }
    }

    private void drawHelpMenu(Graphics graphics) {
        if (helpMenu != null) {
            if (mode == 3 && frame != 1 && changed != 117 && changed != 118 && changed != 119) {
                if (cols2 != 0) {
                    // The help menu eases in from -50 as |cols2| grows smaller: cols2 5 gives -40,
                    // 2 gives -25 and 1 gives 0. Zero is handled separately to avoid dividing by
                    // zero.
                    this.helpMenu.setY((-50) + (50 / (Math.abs(cols2))));
                } else {
                    this.helpMenu.setY(0);
                }
            }
            this.helpMenu.paint(graphics);
        }
    }

    private void drawDialog(Graphics graphics) {
        renderer.drawText(graphics, backgroundImage, renderer.labelId, renderer.width - 2, renderer.height - 15, 32 | 8);
        if (this.dialogPanel.canScrollUp()) {
            drawDialogPanel(graphics);
        } else {
            // At the top of the dialog the picture from resource 60 is shown 50 pixels below the
            // panel's top instead of the panel, with only the down arrow.
            graphics.drawImage((Image) renderer.getResource(60), renderer.centerX, this.dialogPanel.data[5] + 50, 17);
            graphics.drawRegion(titleImage, 0, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.dialogPanel.data[4]), this.dialogPanel.getItemY(1, 20) + this.dialogPanel.getItemHeight(1) + 10, 0x10 | 0x1);
        }
        drawPanelMain(graphics);
    }

    private void drawMainMenu(Graphics graphics) {
        if (this.mainMenu != null) {
            // Pinned to the bottom, one item tall. The white fill then covers everything above the
            // menu's top, so whatever must show there has to be drawn after this call.
            this.mainMenu.setY(renderer.height - this.mainMenu.getItemHeight(1));
            this.mainMenu.paint(graphics);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, renderer.width, this.mainMenu.data[5]);
        }
    }

    private void drawArrows(Graphics graphics) {
        int chan;
        if (speed != 0) {
            return;
        }
        if (lastBlockId == -1 || screen == 114) {
            // Slots 4 and 6 of the current codeTable row give the left and right key codes, and -1
            // means no key. On the left, codes 3, 5 and 8 choose the icons at x 30, 45 and 60;
            // other codes draw nothing.
            chan = codeTable[codeIndex + 4];
            // 4 - left arrow
            if (chan > -1) {
                if (chan == 3) {
                    graphics.drawRegion(titleImage, 30, 0, 15, 14, 0, 0, renderer.height - 14, 4 | 16);
                } else if (chan == 5) {
                    graphics.drawRegion(titleImage, 45, 0, 15, 14, 0, 0, renderer.height - 14, 4 | 16);
                } else if (chan == 8) {
                    graphics.drawRegion(titleImage, 60, 0, 15, 14, 0, 0, renderer.height - 14, 4 | 16);
                }
            }
            chan = codeTable[codeIndex + 6];
            // 6 - right arrow
            if (chan <= -1) {
                return;
            }
            // On the right, code 3 uses the icon at x 30, other positive codes draw nothing, and 0
            // falls through to the icon at x 75. While a panel is open on any screen but 114, that
            // icon is always drawn.
            if (chan != 0) {
                if (chan == 3) {
                    graphics.drawRegion(titleImage, 30, 0, 15, 14, 0, renderer.width - 15, renderer.height - 14, 4 | 16);
                }
                return;
            }
        }
        graphics.drawRegion(titleImage, 75, 0, 15, 14, 0, renderer.width - 15, renderer.height - 14, 4 | 16);
    }

    private void drawCheck(Graphics graphics) {
        drawMenuPanel(graphics);
        int cx = 0;
        int cy = 0;
        if (this.inMenu) {
            cx = this.menuPanel.getItemX(2, 4);
            cy = this.menuPanel.getItemY(2, 16) + this.menuPanel.getItemHeight(2) / 2;
        } else {
            cx = this.menuPanel.getItemX(3, 4);
            cy = this.menuPanel.getItemY(3, 16) + this.menuPanel.getItemHeight(3) / 2;
        }
        // The check mark sits 5 pixels left of the item's left edge, centred on the row.
        graphics.drawRegion(titleImage, 195, 0, 8, 8, 0, cx - 5, cy, 2 | 8);
        drawPanelMain(graphics);
    }

    private void drawActivePanel(Graphics graphics) {
        this.pauseMenu.paint(graphics);
        // Each step of |animStep| lifts the panel by a third of the screen. With height 320 and
        // animStep -2 it sits at y -212, and at 0 it rests at the top.
        this.activePanel.setY(renderer.height / 3 * (-Math.abs(animStep)));
        this.activePanel.paint(graphics);
        if (this.activePanel.contentHeight > this.activePanel.data[this.activePanel.layoutOffset + 7]) {
            if (this.activePanel.canScrollUp()) {
                graphics.drawRegion(titleImage, 15, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.activePanel.data[4]), this.activePanel.getItemY(1, 20), 0x20 | 0x1);
            }
            if (this.activePanel.canScrollDown()) {
                graphics.drawRegion(titleImage, 0, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - this.activePanel.data[4]), this.activePanel.getItemY(1, 20) + this.activePanel.getItemHeight(1) + 10, 0x10 | 0x1);
            }
        }
        drawArrows(graphics);
    }

    private void drawNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawMainMenu(graphics);
        if (cols2 != 0) {
            activePanel.setY(-renderer.height / 3 * Math.abs(cols2));
        } else {
            activePanel.setY(0);
        }
        activePanel.paint(graphics);
        if (lastBlockId == 94) {
            renderer.drawChars(graphics, backgroundImage, nameBuffer, 0, 10, renderer.width / 2, menuRow, menuColumn, 1 | 16);
            // Ten characters are drawn centred, so index 5 is the middle. Each character cell is
            // menuColumn * 5 + menuColumn / 2 wide; menuColumn 2 and bufferIndex 7 put the arrows
            // at centerX + 7 + 22.
            graphics.drawRegion(titleImage, 15, 0, 15, 23, 0, renderer.centerX + 7 + (bufferIndex - 5) * (menuColumn * 5 + menuColumn / 2), menuRow - 10, 1 | 16);
            graphics.drawRegion(titleImage, 0, 0, 15, 23, 0, renderer.centerX + 7 + (bufferIndex - 5) * (menuColumn * 5 + menuColumn / 2), menuRow + 18, 1 | 16);
        }
        // Taking the panel's own x makes the offset in the arrow x below zero, so the scroll
        // arrows sit at centerX.
        soundCursorPos = activePanel.data[4];
        if (activePanel.contentHeight > activePanel.data[activePanel.layoutOffset + 7]) {
            if (activePanel.canScrollUp()) {
                graphics.drawRegion(titleImage, 15, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - activePanel.data[4]), activePanel.getItemY(1, 20), 0x20 | 0x1);
            }
            if (activePanel.canScrollDown()) {
                graphics.drawRegion(titleImage, 0, 0, 10, 9, 0, renderer.centerX - (soundCursorPos - activePanel.data[4]) + 2, activePanel.getItemY(1, 20) + activePanel.getItemHeight(1) + 1, 0x10 | 0x1);
            }
        }
    }

    public final void pause() {
        drawn = true;
        // Outside screen 51 and mode 3, the current screen and open panel are kept in menu and
        // cursorIndex. The panel is then closed by setting lastBlockId to -1.
        if (screen != 51 && mode != 3 && speed == 0) {
            menu = changed;
            cursorIndex = lastBlockId;
            lastBlockId = -1;
        }
        if (speed != 0 && mode == 1 && lives == 3) {
            code = 0;
        } else if (mode == 1 && speed != 1) {
            speed = 3;
            frame = 2;
            changed = 51;
            codeIndex = langMenuId;
        } else if (mode == 3 && speed != 1 && screen != 99 && (screen != 106 || previousScreen != 99) && screen != 160 && frame != 4 && frame != 6) {
            speed = 3;
            frame = 4;
            changed = 51;
            menuId2 = codeIndex;
            codeIndex = optionsMenuId;
        }
        if (this.player != null) {
            try {
                // Exceptions from stop are ignored so pausing always finishes.
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public final void resume() {
        drawn = false;
        restoreState();
        // fuel is reset to 10 unless mode is 2, frame is 2 or the screen is 99.
        if (mode == 2 || frame == 2 || screen == 99) {
        } else {
            fuel = 10;
        }
        if (speed == 1 && mode == 1 && lives == 3) {
            code = 0;
        }
        if (this.inMenu && this.player != null) {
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
     * Calls fillCell(column, row) for each cell of a 6 by 6 grid whose entry equals 12. The index
     * for row i, column j is i * 11 + j * 66 + 6, so the last cell reads index 55 + 330 + 6 = 391
     * and cells must hold at least 392 entries. When setting 5 is on, -1 is passed in place of
     * setting 18.
     */
    private void fillMarked() {
        boolean removedOne = renderer.getSetting(2) > 0;
        boolean removedAll = renderer.getSetting(5) > 0;
        int antialiasing = removedAll ? -1 : renderer.getSetting(18);
        int y = 0;
        for (int i = 0; i < 6; i++) {
            int x = 0;
            for (int j = 0; j < 6; j++) {
                int index = y + x;
                if (cells[index + 6] == 12) {
                    fillCell(j, i, removedOne, antialiasing, false);
                }
                x += 66;
            }
            y += 11;
        }
    }
}
