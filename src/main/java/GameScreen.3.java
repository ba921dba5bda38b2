import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game screen state and key handling: menu navigation, name entry and level/stage selection.
public final class GameScreen implements PlayerListener {
    /**
     * Each screen record starts at codeIndex: +0 and +1 hold the frame pair, +3 the back target
     * and +5 the fallback target. +7 is the base value of the first item, and +9 is the value of
     * the selected item, kept as +7 plus (item - 1) * 2. A target of -1 means no move.
     */
    private int codeTable[];
    private int labelTable[];
    public int[] jumpTable;
    private int menuSize;
    public int codeIndex;
    public int[] keyMap;
    private int mainMenuId;
    private int dirIndex;
    private int idleIndex;
    private int jumpIndex;
    private int dayIndex;
    private int helpMenuId;

    private int backMenuId;
    private int exitMenuId;
    public byte[] nameBuffer;
    public boolean inMenu;
    public int variant = 0;
    public Cursor menuPanel;
    public Cursor dialogPanel;
    public int difficulty;
    private int difficulty2;
    private long startTime;
    private long elapsedTime;
    private boolean boardFilled;
    public boolean running;
    public boolean inFlight;
    public int fuel;
    public Cursor activePanel;
    public int mode;
    private int stage;
    private boolean hasItem;
    private boolean canJump;
    private Cursor extraMenu;
    private Cursor specialMenu;
    private int bonusValue;

    public int code;
    public int frame;
    public int nextFrame;
    public int speed;
    public int keys;
    public int flags;

    public int level;
    public int creditsLeft;
    private int[] buffer2;
    public int[] itemCounts;
    private int jumpTarget;
    private int altTarget;
    private int boxWidth;
    private int lastBlockId;
    private int bufferIndex;
    private int resumeIndex;
    public int cols2;
    public int cursorY;
    private int cursorRow;
    private int slotIndex;
    private int nextFrame2;
    private int fadeTimer;
    private int animPhase;
    private int animStep;
    public Image tileImage;
    private int[] cellData;
    public boolean mirrored;
    public boolean fastMode;
    public GameCanvas2 renderer;

    public final void handleKey(int i) {
        if (i == 0) {
            return;
        }
        // Input is taken only when no transition (speed) and no block animation (animPhase) is
        // running. Setting speed to 3 below is what blocks further keys.
        if ((speed == 0) && (animPhase == 0)) {
            // While a block is shown, all four direction keys are consumed here. On block 94 any
            // of them starts the round. Otherwise up and down scroll activePanel by 8, and left
            // and right do nothing.
            if ((this.lastBlockId != -1) && (((i & this.renderer.keyDown) > 0) || ((i & this.renderer.keyUp) > 0) || ((i & this.renderer.keyLeft) > 0) || ((i & this.renderer.keyRight) > 0))) {
                if (this.lastBlockId == 94) {
                    startRound();
                    return;
                }
                if ((i & this.renderer.keyDown) > 0) {
                    this.activePanel.scroll(8);
                } else if ((i & this.renderer.keyUp) > 0) {
                    this.activePanel.scroll(-8);
                }
                return;
            }
            switch (this.mode) {
                case 1:
                    if (this.lastBlockId != -1) {
                        if (((i & 0x40) <= 0) && ((i & this.renderer.keyFire) <= 0) && ((i & 0x80) <= 0)) {
                            break;
                        }
                        if ((this.lastBlockId == 86) || (this.lastBlockId == 87) || (this.lastBlockId == 88) || (this.lastBlockId == 89)) {
                            // Before the 0x800 flag is set, blocks 86 to 89 on level 7 stage 3
                            // only swap to block 90 or 91 and redraw. They return without starting
                            // the closing animation.
                            if ((this.level == 7) && (this.stage == 3) && ((this.flags & 0x800) == 0)) {
                                if (allItemsClaimed()) {
                                    this.lastBlockId = 91;
                                } else {
                                    // Copy the entered name into the text table at the language's offsets
                                    if (this.variant == 0) {
                                        this.renderer.writeText(90, 160, 10, this.nameBuffer);
                                        // j is the count of unused characters out of 10, and the
                                        // second copy starts j places earlier so its end lands at
                                        // a fixed spot. For example, a 6-character name gives j =
                                        // 4, and with variant 0 it is written at 256.
                                        int j = 10 - GameCanvas2.textLength(this.nameBuffer, 10);
                                        this.renderer.writeText(90, 260 - j, 10, this.nameBuffer);
                                    } else if (this.variant == 1) {
                                        this.renderer.writeText(90, 176, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.textLength(this.nameBuffer, 10);
                                        this.renderer.writeText(90, 264 - j, 10, this.nameBuffer);
                                    } else if (this.variant == 2) {
                                        this.renderer.writeText(90, 156, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.textLength(this.nameBuffer, 10);
                                        this.renderer.writeText(90, 234 - j, 10, this.nameBuffer);
                                    } else if (this.variant == 3) {
                                        this.renderer.writeText(90, 131, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.textLength(this.nameBuffer, 10);
                                        this.renderer.writeText(90, 234 - j, 10, this.nameBuffer);
                                    } else if (this.variant == 4) {
                                        this.renderer.writeText(90, 162, 10, this.nameBuffer);
                                        int j = 10 - GameCanvas2.textLength(this.nameBuffer, 10);
                                        this.renderer.writeText(90, 237 - j, 10, this.nameBuffer);
                                    }
                                    this.lastBlockId = 90;
                                }
                                refreshPanel();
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
                            this.animPhase = 4;
                            stopTimer();
                            break;
                        }
                        this.animPhase = 4;
                        stopTimer();
                        break;
                    }
                    // With no block shown, 0x20 or 0x80 confirms. Any other key goes to
                    // processKey, except on cursor rows 12 to 15.
                    if (((i & 0x20) <= 0) && ((i & 0x80) <= 0)) {
                        if ((this.cursorY != 12) && (this.cursorY != 13) && (this.cursorY != 14) && (this.cursorY != 15)) {
                            processKey(i);
                        }
                        break;
                    }
                    confirmAction();
                    break;
                case 5:
                    if (((i & this.renderer.keyFire) > 0) || ((i & 0x20) > 0) || ((i & 0x80) > 0)) {
                        this.renderer.exit();
                    }
                    break;
                case 2:
                case 3:
                    if ((i & 0x80) > 0) {
                        int k = 0;
                        // On block 94, back overwrites the current character and moves left. At
                        // position 0 it steps back a block instead.
                        if ((this.cursorY == 114) && (this.lastBlockId == 94)) {
                            this.nameBuffer[this.bufferIndex] = 95;
                            if (this.bufferIndex > 0) {
                                this.bufferIndex -= 1;
                            } else {
                                this.lastBlockId -= 1;
                                refreshCursor();
                            }
                        } else if ((this.cursorY == 114) && (this.lastBlockId != 93)) {
                            this.lastBlockId -= 1;
                            refreshCursor();
                        } else if ((this.lastBlockId != -1) && (this.cursorY != 114)) {
                            this.flags |= 1 << this.lastBlockId - 79;
                            this.animPhase = 4;
                        } else {
                            this.running = false;
                            // The record's own back target is the default. The screens checked
                            // below replace it.
                            k = this.codeTable[(this.codeIndex + 3)];
                            if ((this.cursorY == 108) && (!canEnter())) {
                                k = this.mainMenuId;
                            } else if (this.cursorY == 100) {
                                k = this.dirIndex;
                            } else if ((this.cursorY == 106) && (this.code == 99)) {
                                this.running = true;
                                k = this.jumpIndex;
                            } else if (this.cursorY == 119) {
                                this.running = true;
                                if (this.stage == 3) {
                                    k = this.dayIndex;
                                } else {
                                    k = this.helpMenuId;
                                }
                            }
                            if (k > -1) {
                                this.speed = 3;
                                this.frame = this.codeTable[k];
                                this.nextFrame = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            }
                        }
                    } else if (((i & this.renderer.keyFire) > 0) || ((i & 0x40) > 0)) {
                        this.running = true;
                        if (this.cursorY == 160) {
                            setLanguage(this.keyMap[(this.menuPanel.getSelected() - 1)]);
                        }
                        // Item values step by 2, so this matches when the second item of screen
                        // 170 is selected.
                        if ((this.cursorY == 170) && (this.codeTable[(this.codeIndex + 9)] == this.codeTable[(this.codeIndex + 7)] + 2)) {
                            this.renderer.exitRequested = true;
                            this.renderer.exit();
                        } else if ((this.cursorY == 171) && (this.canJump) && (!this.hasItem)) {
                            this.renderer.exit();
                        } else if (this.cursorY == 173) {
                            this.speed = 3;
                            this.nextFrame = 171;
                        } else if ((this.cursorY == 114) && (this.lastBlockId < 97)) {
                            // On block 94 the step forward is held back until the name is not
                            // blank. Block 97 is the last one stepped to.
                            if ((this.lastBlockId != 94) || (!isNameBlank())) {
                                this.lastBlockId += 1;
                            }
                            refreshCursor();
                        } else if ((this.lastBlockId != -1) && (this.cursorY != 114)) {
                            this.flags |= 1 << this.lastBlockId - 79;
                            this.animPhase = 4;
                            if (this.cursorY == 119) {
                                updateLabel();
                            }
                        } else {
                            // Screen 115 reads jumpTable at (item - 1) * 4 and screen 116 at level
                            // * 4 + item - 1, so jumpTable holds four stages per level. For
                            // example, level 2 stage 3 reads index 10. An entry of -1 ignores the
                            // press.
                            if (((this.cursorY == 115) && (this.jumpTable[(this.menuPanel.getSelected() - 1 << 2)] == -1)) || ((this.cursorY == 116) && (this.jumpTable[((this.level << 2) + this.menuPanel.getSelected() - 1)] == -1))) {
                                break;
                            }
                            // Confirming block 97 sets flag 0x40000 (1 << 18) and closes the block
                            // sequence. Until that flag is set, the first item on screens 100 and
                            // 101 leads to jumpTarget.
                            if ((this.cursorY == 114) && (this.lastBlockId == 97)) {
                                this.flags |= 262144;
                                this.lastBlockId = -1;
                                this.animStep = this.cols2;
                            } else if ((this.cursorY == 113) && (this.menuPanel.getSelected() == 2)) {
                                resetGame();
                            } else if ((this.cursorY == 51) && (this.menuPanel.getSelected() == 1)) {
                                this.fuel = 10;
                            } else if (this.cursorY == 102) {
                                // The second item starts player 9 only if it is not already on.
                                // Both this item and the third return before any screen change.
                                if ((this.menuPanel.getSelected() == 2) && (!this.inMenu)) {
                                    this.inMenu = true;
                                    loadPlayer(9);
                                    startPlayer();
                                    return;
                                }
                                if (this.menuPanel.getSelected() == 3) {
                                    this.inMenu = false;
                                    stopPlayer();
                                    return;
                                }
                            } else if (this.cursorY == 54) {
                                if (this.menuPanel.getSelected() == 2) {
                                    this.inMenu = true;
                                    // Both the second and third items pick player 10 when
                                    // difficulty2 is 2 and player 8 otherwise. Only inMenu differs
                                    // between them.
                                    if (this.difficulty2 == 2) {
                                        loadPlayer(10);
                                        return;
                                    }
                                    loadPlayer(8);
                                    return;
                                }
                                if (this.menuPanel.getSelected() == 3) {
                                    this.inMenu = false;
                                    if (this.difficulty2 == 2) {
                                        loadPlayer(10);
                                        return;
                                    }
                                    loadPlayer(8);
                                    return;
                                }
                            } 

                            else if (this.cursorY == 99) {
                                this.inMenu = (this.menuPanel.getSelected() == 2);
                            } 

                            else if ((this.cursorY == 119) && (this.menuPanel.getSelected() - 1 == 0)) {
                                assignSlot(this.bonusValue);
                            }
                            int k;
                            if (((this.cursorY == 100) && (this.menuPanel.getSelected() == 1) && ((this.flags & 0x40000) == 0)) || ((this.cursorY == 101) && (this.menuPanel.getSelected() == 1) && ((this.flags & 0x40000) == 0))) {
                                k = this.jumpTarget;
                            } else if (((i & 0x40) > 0) && (this.cursorY == 108) && (!canEnter())) {
                                k = this.mainMenuId;
                            } else if ((this.cursorY == 100) && (this.menuPanel.getSelected() == 1) && (this.fastMode)) {
                                k = this.jumpTarget;
                            } else if ((this.cursorY == 52) && (this.menuPanel.getSelected() == 1)) {
                                k = this.altTarget;
                            } else if ((this.cursorY == 106) && (this.code == 99) && (this.menuPanel.getSelected() == 2)) {
                                k = this.jumpIndex;
                            } else {
                                this.creditsLeft = this.codeTable[(this.codeIndex + 9)];
                                k = this.labelTable[(this.creditsLeft + 1)];
                            }

                            // creditsLeft keeps its value from an earlier press when a branch
                            // above picked k. While it is -1, that k is dropped and the record's
                            // +5 target is used instead.
                            if ((this.creditsLeft > -1) && (k > -1)) {
                                this.speed = 3;
                                this.frame = this.codeTable[k];
                                this.nextFrame = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            } else if ((this.creditsLeft == -1) && (k > -1)) {
                                k = this.codeTable[(this.codeIndex + 5)];
                                if (k > -1) {
                                    this.speed = 3;
                                    this.frame = this.codeTable[k];
                                    this.nextFrame = this.codeTable[(k + 1)];
                                    this.codeIndex = k;
                                }
                            }
                            // level and stage are stored after the move to the next record has
                            // already been set up. Holding an item with a filled slot then
                            // reroutes to frame 173 at idleIndex.
                            if (this.cursorY == 115) {
                                this.level = (this.menuPanel.getSelected() - 1);
                                if ((this.hasItem) && (findLastSlot() > 0)) {
                                    this.speed = 3;
                                    this.nextFrame = 173;
                                    this.codeIndex = this.idleIndex;
                                }
                            } else if (this.cursorY == 116) {
                                this.stage = (this.menuPanel.getSelected() - 1);
                            }
                        }
                    } else if ((i & 0x20) > 0) {
                        if ((this.cursorY == 114) && (this.lastBlockId != 93)) {
                            this.lastBlockId -= 1;
                            refreshCursor();
                        } else if ((this.cursorY == 171) && (this.canJump) && (!this.hasItem)) {
                            this.renderer.exitRequested = true;
                            this.renderer.exit();
                        } else if ((this.cursorY == 173) && (this.canJump)) {
                            this.renderer.exitRequested = true;
                            this.renderer.exit();
                        } else {
                            this.running = false;
                            int k = this.codeTable[(this.codeIndex + 3)];
                            if ((this.cursorY == 106) && (this.code == 99)) {
                                this.running = true;
                                k = this.jumpIndex;
                            } else if ((this.cursorY == 51) && (this.menuPanel.getSelected() == 1)) {
                                this.fuel = 10;
                            }
                            if (k > -1) {
                                this.speed = 3;
                                this.frame = this.codeTable[k];
                                this.nextFrame = this.codeTable[(k + 1)];
                                this.codeIndex = k;
                            }
                        }
                    } else if ((i & this.renderer.keyDown) > 0) {
                        if (this.cursorY == 107) {
                            this.dialogPanel.scroll(8);
                        }
                        // If dialogPanel or activePanel is open, up and down do nothing more and
                        // return. That return skips clearing pressedKeys.
                        if ((this.dialogPanel == null) && (this.activePanel == null)) {
                            if (this.cursorY == 108) {
                                // On screen 108, up and down toggle backMenuId between 0 and 1,
                                // which chooses the row that left and right act on.
                                this.backMenuId = ((this.backMenuId + 1) % 2);
                            } else if (this.codeTable[(this.codeIndex + 9)] > -1) {
                                int k = this.menuPanel.next();
                                // This keeps the +9 slot in step with the new selection, using the
                                // record layout of +7 plus (item - 1) * 2.
                                this.codeTable[(this.codeIndex + 9)] = (this.codeTable[(this.codeIndex + 7)] + (k - 1 << 1));
                            }
                        } else {
                            return;
                        }
                    } else if ((i & this.renderer.keyUp) > 0) {
                        if (this.cursorY == 107) {
                            this.dialogPanel.scroll(-8);
                        }
                        if ((this.dialogPanel == null) && (this.activePanel == null)) {
                            if (this.cursorY == 108) {
                                this.backMenuId -= 1;
                                if (this.backMenuId < 0) {
                                    this.backMenuId = 1;
                                }
                            } else if (this.codeTable[(this.codeIndex + 9)] > -1) {
                                int k = this.menuPanel.previous();
                                this.codeTable[(this.codeIndex + 9)] = (this.codeTable[(this.codeIndex + 7)] + (k - 1 << 1));
                            }
                        } else {
                            return;
                        }
                    } else if ((i & this.renderer.keyRight) > 0) {
                        if ((this.cursorY != 115) && (this.cursorY == 108)) {
                            if (this.backMenuId == 0) {
                                // Row 0 cycles through the 8 entries of itemCounts and moves the
                                // option cursor to that entry's stored option, value / 4 % 5.
                                this.exitMenuId = ((this.exitMenuId + 1) % 8);
                                refreshMenu();
                                this.extraMenu.next();
                                int k = this.itemCounts[this.exitMenuId] / 4 % 5;
                                this.specialMenu.setSelected(k);
                            } else if (this.backMenuId == 1) {
                                int j = this.specialMenu.getSelected();
                                int k = this.specialMenu.next();
                                this.itemCounts[this.exitMenuId] += (k - j << 2);
                                // Each option step is worth 4 and five options span 20. Moving
                                // right, a value reaching e * 20 + 40 drops by 20. For entry 1, 56
                                // + 4 = 60 becomes 40.
                                if (this.itemCounts[this.exitMenuId] == (this.exitMenuId << 2) * 5 + 40) {
                                    this.itemCounts[this.exitMenuId] -= 20;
                                }
                            }
                        }
                    } else if (((i & this.renderer.keyLeft) > 0) && (this.cursorY != 115) && (this.cursorY == 108)) {
                        if (this.backMenuId == 0) {
                            this.exitMenuId -= 1;
                            if (this.exitMenuId < 0) {
                                this.exitMenuId = 7;
                            }
                            refreshMenu();
                            this.extraMenu.previous();
                            int k = this.itemCounts[this.exitMenuId] / 4 % 5;
                            this.specialMenu.setSelected(k);
                        } else if (this.backMenuId == 1) {
                            int j = this.specialMenu.getSelected();
                            int k = this.specialMenu.previous();
                            this.itemCounts[this.exitMenuId] -= (j - k << 2);
                            // Moving left, a value below e * 20 rises by 20. For entry 2, 36
                            // becomes 56.
                            if (this.itemCounts[this.exitMenuId] < (this.exitMenuId << 2) * 5) {
                                this.itemCounts[this.exitMenuId] += 20;
                            }
                        }
                    }
                break;
                // Only fire or 0x40 resumes play. This refills fuel to 10 and jumps back to the
                // record saved in resumeIndex.
                case 4:
                    if (((i & this.renderer.keyFire) <= 0) && ((i & 0x40) <= 0)) {
                        return;
                    }
                    this.fuel = 10;
                    this.codeIndex = this.resumeIndex;
                    this.speed = 3;
                    this.frame = this.codeTable[this.codeIndex];
                    this.nextFrame = this.codeTable[(this.codeIndex + 1)];
                    break;
                default:
                    break;
            }
            // The press is cleared only on paths that reach here. Early returns leave pressedKeys
            // as it was.
            this.renderer.pressedKeys = 0;
            return;
        }
    }
}
