import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen implements PlayerListener {
    public int level;
    public int substate;
    public int code;
    public int changed;
    public int speed;
    public int cols2;
    public int slideLimit;
    private int maxLevels;
    private int barHeight;
    private int barInset;
    private int barY;
    private int barPadding;
    private int progressFixed;
    public int startX;
    public int startY;
    public int cellSize;
    private int cursorLeft;
    private int cursorTop;
    private int cursorRight;
    private int cursorBottom;
    private int markLeft;
    private int markTop;
    private int markRight;
    private int markBottom;
    private int barState;
    private int shineStep;
    private int shineCoreWidth;
    private int shineWidth;
    private int shineFrames;
    private int shineFrame;
    private int flashFrame;
    private boolean cursorHighlighted;
    // 36 board cells, 11 ints each: [0] tile, [2] orientation, [3..4] offsets, [6] type, [7..8] position, [9] hidden flag
    private int[] cells;
    /**
     * Same 11-int layout and 36 entries as cells.
     */
    private int[] fallingCells;
    private int explodeFrame;
    private boolean flashing;
    public GameCanvas canvas;
    /**
     * Number of ints used in particles, not the number of particles.
     */
    private int particleCount;
    // particles, 9 ints each: x, y, dx, dy, age, lifetime, colour, gravity
    private int[] particles;
    private Image cursorFrameActive;
    private Image markFrame;
    private Image cursorFrame;
    private Image tileSheet;
    private Image blockImage;
    private Image effectSheet;
    // tile source rectangles (x, y, w, h) per orientation
    private int[] rectsSmall;
    private int[] rectsBig;
    private int[] rectsTall;
    private int[] rectsWide;

    /**
     * Draws the board in three passes: grid cells except type 5, then type 5 cells on top at their
     * stored pixel positions, then falling cells. Drawing also advances state (jitter, shrink
     * offsets, explodeFrame), so each extra call per frame speeds those animations. Anchor 20 is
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
                                int jitter = 1 + this.canvas.nextRandom(0);
                                if (this.canvas.nextRandom(2) == 0) {
                                    jitter--;
                                }
                                this.cells[offset + 3] = jitter;
                            } else {
                                this.cells[offset + 3] = 0;
                            }
                            if (this.cells[offset + 4] == 0) {
                                int jitter = 1 + this.canvas.nextRandom(0);
                                if (this.canvas.nextRandom(2) == 0) {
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
                    int drawX = x + this.startX;
                    int drawY = y + this.startY;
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
                            srcW = this.rectsWide[rectIndex + 2] - (shrinkX << 1);
                            srcH = this.rectsWide[rectIndex + 3] - (shrinkY << 2);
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
                            // explodeFrame is one field shared by every cell, and it counts cell
                            // visits, not frames.
                            if (this.explodeFrame == 0) {
                                graphics.drawRegion(this.effectSheet, 28, 0, 28, 28, 0, drawX, drawY, 20);
                                this.explodeFrame = 1;
                            } else if (this.explodeFrame % 5 == 0) {
                                // After the first frame, explodeCell runs each time the shared
                                // count reaches a multiple of 5.
                                this.explodeCell(row, col, false, -1, true);
                            }
                            if (this.explodeFrame > 0)
                                this.explodeFrame++;
                        } else graphics.drawRegion(this.effectSheet, 0, 0, 14, 14, 0, drawX, drawY, 20);
                    } else if (orientation == 6) {
                        // A type 12 cell in orientation 6, 7 or 8 draws nothing.
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 14, 0, 14, 14, 0, drawX, drawY, 20);
                    } else if (orientation == 7) {
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 0, 14, 14, 14, 0, drawX, drawY, 20);
                    } else if (orientation == 8) {
                        if (type != 12)
                            graphics.drawRegion(this.effectSheet, 14, 14, 14, 14, 0, drawX, drawY, 20);
                    } else if (type == 17) {
                        // One block image per covered cell. Orientation 3 covers 2x2 going right
                        // and up, 1 adds the cell above, 2 adds the cell to the right.
                        graphics.drawImage(this.blockImage, drawX, drawY, 20);
                        if (orientation == 3) {
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY, 20);
                            graphics.drawImage(this.blockImage, drawX, drawY - this.cellSize, 20);
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY - this.cellSize, 20);
                        } else if (orientation == 1) {
                            graphics.drawImage(this.blockImage, drawX, drawY - this.cellSize, 20);
                        } else if (orientation == 2) {
                            graphics.drawImage(this.blockImage, drawX + this.cellSize, drawY, 20);
                        }
                    } else {
                        graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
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
                int drawX = this.cells[offset2 + 7] + this.startX;
                int drawY = this.cells[offset2 + 8] + this.startY;
                if (orientation == 5) {
                    graphics.drawRegion(this.effectSheet, 0, 0, 14, 14, 0, drawX, drawY, 20);
                } else if (orientation == 6) {
                    graphics.drawRegion(this.effectSheet, 14, 0, 14, 14, 0, drawX, drawY, 20);
                } else if (orientation == 7) {
                    graphics.drawRegion(this.effectSheet, 0, 14, 14, 14, 0, drawX, drawY, 20);
                } else if (orientation == 8) {
                    graphics.drawRegion(this.effectSheet, 14, 14, 14, 14, 0, drawX, drawY, 20);
                } else {
                    srcX = this.rectsSmall[rectIndex];
                    srcY = this.rectsSmall[rectIndex + 1];
                    srcW = this.rectsSmall[rectIndex + 2];
                    srcH = this.rectsSmall[rectIndex + 3];
                    graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
                }
            }
            offset2 += 11;
        }
        int offset3 = 0;
        for (int cell = 0; cell < 36; cell++) {
            // Falling cells use the same 11-int layout as cells.
            int type = this.fallingCells[offset3 + 6];
            if (this.fallingCells[offset3] != -1 && this.fallingCells[offset3 + 9] == 0) {
                // still entirely above the board
                if (this.fallingCells[offset3 + 8] <= -this.cellSize) {
                    offset3 += 11;
                    continue;
                }
                int orientation = this.fallingCells[offset3 + 2];
                int rectIndex = this.fallingCells[offset3] << 2;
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
                int drawX = this.fallingCells[offset3 + 7] + this.startX;
                int drawY = this.fallingCells[offset3 + 8] + this.startY;
                if (orientation == 1 || orientation == 3) {
                    drawY -= this.cellSize;
                }
                graphics.drawRegion(this.tileSheet, srcX, srcY, srcW, srcH, 0, drawX, drawY, 20);
            }
            offset3 += 11;
        }
    }

    private void drawProgressBar(Graphics graphics) {
        int actualWidth;
        // progress is kept in 16.16 fixed point
        if ((this.progressFixed >> 16) > this.maxLevels) {
            // The integer part is the filled width in pixels, capped at maxLevels. For example,
            // (40 << 16) + 0x8000 gives 40.
            actualWidth = this.maxLevels;
        } else {
            actualWidth = this.progressFixed >> 16;
        }
        if (actualWidth < 0) actualWidth = 0;
        int slideY = 0;
        if (this.level == 1 && this.code == 116 || this.changed == 115) {
            // Level 1 lifts the bar 5 px per remaining step. For example, slideLimit 4 and cols2 1
            // give -15. Otherwise the offset is cols2 - 5.
            slideY = this.level == 1 ? (this.slideLimit - this.cols2) * -5 : this.cols2 - 5;
        }
        graphics.setColor(2735615);
        graphics.fillRect(0, 0, this.canvas.width, this.barHeight + 7);
        graphics.setColor(3255039);
        graphics.fillRect(0, this.barHeight + 7, this.canvas.width, 2);
        graphics.setColor(2571179);
        graphics.fillRect(0, this.barHeight + 9, this.canvas.width, 1);
        // With speed non-zero only the header strip is drawn.
        if (this.speed != 0) return;
        graphics.setColor(1977198);
        // This rectangle squares off the right end, so only the left end of the round rectangle
        // shows rounded.
        graphics.fillRect(this.canvas.width - this.maxLevels + this.barInset, this.barY + slideY, this.maxLevels - this.barInset, this.barHeight + this.barPadding);
        graphics.fillRoundRect(this.canvas.width - this.maxLevels, this.barY + slideY, this.maxLevels, this.barHeight + this.barPadding + 1, 8, 8);
        if (this.barState == 1) {
            int fillColor = 1542152;
            int topColor = 2011658;
            if (this.flashing) {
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
            graphics.setClip(this.canvas.width - this.maxLevels, this.barY + slideY, actualWidth, this.barHeight + this.barPadding + 1);
            graphics.fillRoundRect(this.canvas.width - this.maxLevels, this.barY + slideY, this.maxLevels, this.barHeight + this.barPadding + 1, 8, 8);
            graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
            // When actualWidth is below barInset the width is negative and fillRect draws nothing.
            graphics.fillRect(this.canvas.width - this.maxLevels + this.barInset, this.barY + slideY, actualWidth - this.barInset, this.barHeight + this.barPadding);
            graphics.setColor(topColor);
            // The top band covers barHeight, leaving the lower barPadding rows in the fill colour.
            graphics.fillRect(this.canvas.width - this.maxLevels + this.barInset, this.barY + slideY, actualWidth - this.barInset, this.barHeight);
            return;
        }
        // shineFrame is not advanced here.
        if (this.shineFrame <= this.shineFrames) {
            int outerColor = 16740363;
            int middleColor = 12042431;
            int innerColor = 16766976;
            // upper and lower half in different shades
            for (int half = 0; half < 2; half++) {
                // Each frame hides shineStep more pixels from the right. For example, step 4 at
                // frame 3 clips 12 px off.
                int width = this.shineStep * this.shineFrame;
                if (half == 0) {
                    graphics.setClip(0, this.barY + slideY, this.canvas.width - width, (this.barHeight + this.barPadding + 1) / 2);
                } else {
                    graphics.setClip(0, this.barY + slideY + (this.barHeight + this.barPadding + 1) / 2, this.canvas.width - width, this.barHeight + this.barPadding + 1);
                    outerColor = 14835201;
                    middleColor = 10068127;
                    innerColor = 15770624;
                }
                graphics.setColor(outerColor);
                graphics.fillRoundRect(this.canvas.width - this.maxLevels, this.barY + slideY, this.maxLevels, this.barHeight + this.barPadding + 1, 8, 8);
                graphics.setColor(middleColor);
                graphics.fillRect(this.canvas.width - this.shineWidth, this.barY + slideY, this.shineWidth, this.barHeight + this.barPadding);
                graphics.setColor(innerColor);
                graphics.fillRect(this.canvas.width - this.shineCoreWidth, this.barY + slideY, this.shineCoreWidth, this.barHeight + this.barPadding);
            }
            graphics.setClip(0, 0, this.canvas.width, this.canvas.height);
        }
    }

    /**
     * Draws background, mark and cursor frames, cell transitions, cells, particles, then the
     * overlay last so it lies over everything.
     */
    private void drawScene(Graphics g) {
        this.drawBackground(g);
        // With speed non-zero only the background is drawn.
        if (this.speed != 0) return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // first the marked area, then the cursor frame
        for (int j = 0; j < 2; j++) {
            int tempX;
            int tempY;
            int tempW;
            int tempH;
            Image tempImg;
            if (j == 0) {
                tempX = this.startX + this.markLeft * this.cellSize - 3;
                tempY = this.startY + this.markTop * this.cellSize - 3;
                tempW = (this.markRight - this.markLeft) * this.cellSize;
                tempH = (this.markBottom - this.markTop) * this.cellSize;
                tempImg = this.markFrame;
            } else {
                tempX = this.startX + this.cursorLeft * this.cellSize - 3;
                tempY = this.startY + this.cursorTop * this.cellSize - 3;
                tempW = (this.cursorRight - this.cursorLeft) * this.cellSize;
                tempH = (this.cursorBottom - this.cursorTop) * this.cellSize;
                if (this.cursorHighlighted) {
                    tempImg = this.cursorFrameActive;
                } else {
                    tempImg = this.cursorFrame;
                }
            }
            // An empty or inverted rectangle draws no frame.
            if (tempW > 0 && tempH > 0) {
                // Frame pieces are 4x4 tiles from the image: corners at x 0, 4, 8 and 12, top edge
                // 16, left 20, bottom 24, right 28. For two cells of 14 px, tempW is 29, the top
                // run covers 22 px with six tiles, and the corners sit at tempX+1 and tempX+26.
                tempW++;
                tempH += 2;
                // Each edge run is clipped so its last tile cannot overrun into the corners. Only
                // one axis is narrowed; the other keeps the original clip.
                g.setClip(tempX + 4, clipY, tempW - 8 + 1, clipH);
                for (int k = tempX + 4; k < tempX + 4 + tempW - 8 + 1; k += 4) {
                    g.drawRegion(tempImg, 16, 0, 4, 4, 0, k, tempY, 20);
                    g.drawRegion(tempImg, 24, 0, 4, 4, 0, k, tempY + tempH - 2, 20);
                }
                g.setClip(clipX, tempY + 4, clipW, tempH - 8 + 1);
                for (int k = tempY + 4; k < tempY + 4 + tempH - 8 + 1; k += 4) {
                    g.drawRegion(tempImg, 20, 0, 4, 4, 0, tempX, k, 20);
                    // The right edge piece is 3 px wide.
                    g.drawRegion(tempImg, 28, 0, 3, 4, 0, tempX + tempW - 1, k, 20);
                }
                // Restores the clip saved on entry before drawing corners.
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawRegion(tempImg, 0, 0, 4, 4, 0, tempX + 1, tempY + 1, 20);
                g.drawRegion(tempImg, 4, 0, 4, 4, 0, tempX + tempW - 4 + 1, tempY + 1, 20);
                g.drawRegion(tempImg, 8, 0, 4, 4, 0, tempX + 1, tempY + tempH - 4, 20);
                g.drawRegion(tempImg, 12, 0, 4, 4, 0, tempX + tempW - 4 + 1, tempY + tempH - 4, 20);
            }
        }
        // advance per-frame cell type transitions
        for (int type = 0; type < 396; type += 11) {
            switch (this.cells[type + 6]) {
                case 7:
                    this.cells[type + 6] = -1;
                    break;
                case 10:
                    this.cells[type + 6] = -1;
                    break;
                case 13:
                    this.cells[type + 6] = 14;
                    break;
                // Type 15 draws 3 px lower for one frame as type 16, then y is restored and the
                // type cleared.
                case 15:
                    this.cells[type + 8] = this.cells[type + 8] + 3;
                    this.cells[type + 6] = 16;
                    break;
                case 16:
                    this.cells[type + 8] = this.cells[type + 8] - 3;
                    this.cells[type + 6] = -1;
                    break;
                default:
                    break;
            }
        }
        this.drawCells(g);
        // particleCount counts ints, not particles, so it should stay a multiple of 9.
        for (int type = 0; type < this.particleCount; type += 9) {
            // Once age reaches lifetime the slot is skipped but stays in the array.
            if (this.particles[type + 4] < this.particles[type + 5]) {
                g.setColor(this.particles[type + 6]);
                // Particles are single pixels relative to the board origin. They are drawn before
                // being moved.
                g.fillRect(this.particles[type] + this.startX, this.particles[type + 1] + this.startY, 1, 1);
                this.particles[type + 4]++;
                this.particles[type] += this.particles[type + 2];
                this.particles[type + 1] += this.particles[type + 3];
                this.particles[type + 3] += this.particles[type + 7];
                // Caps the downward speed at 10 px per frame.
                if (this.particles[type + 3] > 10) {
                    this.particles[type + 3] = 10;
                }
            }
        }
        this.drawOverlay(g);
    }
}
