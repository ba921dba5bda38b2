import javax.microedition.media.PlayerListener;

/**
 * Moves a rectangle over a 6x6 board of cells, one step per call to advance, and commits it only
 * when it fits the board, its shape rule and its walls.
 */
public final class GameScreen implements PlayerListener
{
  public int selectedLevel;
  private int fadeTimer;
  /**
   * Last committed rectangle (left column, top row, end column, end row). The current one is reset
   * to it when the current one is all zero.
   */
  private int altStartCol;
  private int altStartRow;
  private int endCol2;
  private int endRow2;
  /**
   * levelTime, lives, endCol and endRow hold the current rectangle: left column, top row, and the
   * exclusive right and bottom bounds, each in 0..6.
   */
  private int levelTime;
  private int lives;
  private int endCol;
  private int endRow;
  private int pivotCol;
  private int pivotRow;
  private int cursorOffset;
  /**
   * Each cell is 11 ints and a row is 6 cells, so a cell starts at col*11 + row*66. Offset +2
   * holds the wall type and +9 the wall side. Example: column 2, row 3 starts at 220.
   */
  private int[] cells;
  public int cursorY;
  /**
   * Step states saved on commit, so an idle frame can resume the last move from lines 40-41.
   */
  private int moveMode;
  private int cellX;
  private int gridRows;
  private int gridCols;
  private int[] buffer;
  public GameCanvas2 physicsGame;


  /**
   * Only one direction key is handled per call, checked in the order up, down, left, right.
   * gridRows and gridCols carry the step in progress between frames, and fadeTimer values 1-3
   * switch the key handling.
   */
  private void advance() {

	boolean shouldNotMove = false;

	// An all-zero rectangle counts as empty. A real rectangle starting at 0,0 always has endCol
	// and endRow above zero, so it is never taken for empty.
	if((levelTime == 0) && (lives == 0)) {
		if((endCol == 0) && (endRow == 0)) { //nothing in progress: start from the last committed position
			levelTime = altStartCol;
			lives = altStartRow;
			endCol = endCol2;
			endRow = endRow2;

			gridRows = moveMode;
			gridCols = cellX;
		}
	}

    if ((physicsGame.keys & physicsGame.keyUp) > 0) {

      if(fadeTimer == 3) { //instant move

          if( (endCol < 6) && (endRow < 6) && (levelTime > 0) && (endRow == 6) || (levelTime == 0) && (endRow < 6)) {
    		  endCol++;
    		  endRow++;
        	  gridCols = 14;
        	  gridRows = 10;
          }
          else if( (levelTime > 0) && (endRow < 6) ) {
        	  levelTime--;
        	  endRow++;
        	  gridCols = 11;
        	  gridRows = 10;
          }

      }
      else {
      if(fadeTimer == 2) {
    	  if( (endCol > 0) && (cells[cursorOffset+9] == 1) ) {
    		  gridRows = 0;
    	  }
    	  else gridRows = 2;
      }

    if (((gridRows == -1) || (gridRows == 1)) && (endRow < 6)) {

    		endRow++;

            if(endCol - levelTime == 1) {
            	// For a one-column rectangle this looks at the newly covered bottom cell. A type-1
            	// wall on side 2 there grows the rectangle one more row.
            	int var_cords = (levelTime * 11) + (endRow - 1) * 66;

            	if( (cells[var_cords+2] == 1) && (cells[var_cords+9] == 2) ) {
            		endRow++;
            	}
            }

    		gridRows = 1;
    }
    else if (((gridRows == -1) || (gridRows == 3)) && (endRow - lives > 1)) {
        if(fadeTimer != 1) {

	      	lives++;

	        if(endCol - levelTime == 1) {
	        	int var_cords = (levelTime * 11 + lives * 66);

	        	if( (cells[var_cords+2] == 1) && (cells[var_cords+9] == 0) ) {
	        		lives++;
	        	}
	        }

	        // Once the rectangle is back to one row, -1 lets the next press choose either branch
	        // again.
	        if (endRow - lives == 1) {
	        	gridRows = -1;
	        }

        }
    }
    else if((gridRows == 0) || (gridRows == 2)) {
    	// Sets the height equal to the width, making a square. The guard keeps endRow at 6 or
    	// less. Example: lives 2, width 2 gives endRow 4.
    	if(endCol - levelTime <= 6 - lives) {
    		endRow = lives + (endCol - levelTime);

    		if(fadeTimer == 2) {
    	    	gridCols = 16;
    		}
    		else if((gridRows != 2) && (pivotRow >= lives)) {
    			gridCols = 11;
    		}
    		else gridCols = 14;
    		gridRows = 10;
    	}
    }
    else if(gridRows == 10) { //continuing move

    	if( (gridCols == 14) || (gridCols == 17) || ( (gridCols == 16) || (gridCols == -1)) && (endCol < 6)) {

    		if( (endCol < 6) && (endRow < 6)) {
    			endCol++;
    			endRow++;
    		}

    		gridCols = 14;
    	}
    	else if( (gridCols == 11) || (gridCols == 15) || ((gridCols == 16) || (gridCols == -1)) && (levelTime > 0)) {

        	if( (levelTime > 0) && (endRow < 6) ) {
        		levelTime--;
        		endRow++;
        	}
        	gridCols = 11;
    	}
    	else if((gridCols == 12) || (gridCols == 18)) {
      		// Reads the committed bottom-right cell. Wall type 3 there gives a 2x2 ending at that
      		// corner, and type 2 gives a two-wide, one-tall rectangle.
      		int var_cords = (endRow2 - 1) * 66 + (endCol2 - 1) * 11;
      		if(cells[var_cords+2] == 3) {
      			levelTime = endCol - 2;
      			lives = endRow - 2;

      			// shouldNotMove keeps the fadeTimer set here from being cleared at the end of this
      			// call.
      			fadeTimer = 3;
      			gridRows = 10;
            	gridCols = -1;
            	shouldNotMove = true;
      		}
      		else if(cells[var_cords+2] == 2) {
      			levelTime = endCol - 2;
      			lives = endRow - 1;

      			fadeTimer = 2;
      			gridRows = -1;
      			gridCols = -1;
      			shouldNotMove = true;
      		}
      		else { //stop sliding
      			lives = endRow - 1;
      			gridRows = 0;
      		}
    	}
    	else if(gridCols == 13) {
    		int var_cords = (endRow2 - 1) * 66 + (altStartCol * 11);
    		if(cells[var_cords+2] == 3) {
    			endCol = levelTime + 2;
    			lives = endRow - 2;

    			fadeTimer = 3;
    			gridRows = 10;
              	gridCols = -1;
              	shouldNotMove = true;
    		}
    		else if(cells[var_cords+2] == 2) {
    			endCol = levelTime + 2;
    			lives = endRow - 1;

    			fadeTimer = 2;
    			gridRows = -1;
    			gridCols = -1;
    			shouldNotMove = true;
    		}
    		else { //stop sliding
    			lives = endRow - 1;
    			gridRows = 2;
    		}
    	}
    }
      }

    } else if ((physicsGame.keys & physicsGame.keyDown) > 0) {

        if(fadeTimer == 3) { //instant move

            if( (endRow < 6) && (levelTime > 0) && (lives == 0) && (levelTime > 0) || (lives > 0) && (levelTime == 0)) {
      		  levelTime--;
      		  endRow++;
          	  gridCols = 11;
          	  gridRows = 10;
            }
            else if( (lives > 0) && (levelTime > 0) ) {
          	  levelTime--;
          	  lives--;
          	  gridCols = 12;
          	  gridRows = 10;
            }

        }
        else {
        if(fadeTimer == 1) {
        	if( (endRow < 6) && (cells[cursorOffset+9] == 2) ) {
        		gridRows = 1;
        	}
        	else gridRows = 3;
        }

  if (((gridRows == -1) || (gridRows == 0)) && (levelTime > 0)) {

      	levelTime--;

	        if (endRow - lives == 1) {
	            int var_cords = (levelTime * 11 + lives * 66);

	            if( (cells[var_cords+2] == 2) && (cells[var_cords+9] == 1) ) {
	          	  levelTime--;
	            }
	        }

	        gridRows = 0;
  }
  else if (((gridRows == -1) || (gridRows == 2)) && (endCol - levelTime > 1)) {
      if (fadeTimer != 2) {

	        endCol--;
	        if (endRow - lives == 1) {
	            int var_cords = ((endCol - 1) * 11 + lives * 66);

	            if( (cells[var_cords+2] == 2) && (cells[var_cords+9] == 0) ) {
	          	  endCol--;
	            }
	        }

	        if (endCol - levelTime == 1) {
	        	gridRows = -1;
	        }

      }
  }
  else if((gridRows == 3) || (gridRows == 1)) {
	  // Sets the width equal to the height. The guard keeps levelTime at zero or above. Example:
	  // endCol 5, height 3 gives levelTime 2.
	  if(endRow - lives <= endCol) {
		  levelTime = endCol - (endRow - lives);

		  if(fadeTimer == 1) {
			  gridCols = 15;
		  }
		  else if((gridRows != 1) && (pivotRow >= lives)) {
			  gridCols = 12;
		  }
		  else gridCols = 11;
		  gridRows = 10;

	  }
  }
  else if(gridRows == 10) { //continuing move

	if( (gridCols == 11) || (gridCols == 16) || ( (gridCols == 15) || (gridCols == -1)) && (endRow < 6)) {

		if( (levelTime > 0) && (endRow < 6) ) {
			levelTime--;
			endRow++;
		}

		gridCols = 11;
	}
	else if( (gridCols == 12) || (gridCols == 18) || ( (gridCols == 15) || (gridCols == -1) ) && (lives > 0)) {

    	if( (levelTime > 0) && (lives > 0) ) {
    		levelTime--;
    		lives--;
    	}
    	gridCols = 12;
	}
	else if((gridCols == 13) || (gridCols == 17)) {
  		int var_cords = (endRow2 - 1) * 66 + altStartCol * 11;

  		if(cells[var_cords+2] == 3) {
  			endCol = levelTime + 2;
      		lives = endRow - 2;

  			fadeTimer = 3;
  			gridRows = 10;
        	gridCols = -1;
        	shouldNotMove = true;
  		}
  		else if(cells[var_cords+2] == 1) {
  			endCol = levelTime + 1;
  			lives = endRow - 2;

  			fadeTimer = 2;
  			gridRows = -1;
  			gridCols = -1;
  			shouldNotMove = true;
  		}
  		else { //stop sliding
  			endCol = levelTime + 1;
  			gridRows = 3;
  		}
	}
	else if(gridCols == 14) {
		int var_cords = altStartRow * 66 + altStartCol * 11;

		if(cells[var_cords+2] == 3) {
			endCol = levelTime + 2;
			endRow = lives + 2;

			fadeTimer = 3;
			gridRows = 10;
			gridCols = -1;
			shouldNotMove = true;
		}
		else if(cells[var_cords+2] == 1) {
			endCol = levelTime + 1;
			endRow = lives + 2;

			fadeTimer = 2;
			gridRows = -1;
			gridCols = -1;
			shouldNotMove = true;
		}
		else { //stop sliding
			endCol = levelTime + 1;
			gridRows = 1;
		}
	}
  }
        }

    } else if ((physicsGame.keys & physicsGame.keyLeft) > 0) {

  if(fadeTimer == 3) { //instant move

    if( (levelTime > 0) && (lives > 0) && (endCol == 6) && (lives > 0) || (endCol < 6) && (lives == 0)) {
    	levelTime--;
    	lives--;
    	gridCols = 12;
    	gridRows = 10;
    }
    else if( (endCol < 6) && (lives > 0) ) {
    	endCol++;
    	lives--;
    	gridCols = 13;
    	gridRows = 10;
    }

  }
  else {
  if(fadeTimer == 2) {
	  	if( (levelTime > 0) && (cells[cursorOffset+9] == 1) ) {
	  		gridRows = 0;
	  	}
	  	else gridRows = 2;
  }

if (((gridRows == -1) || (gridRows == 3)) && (lives > 0)) {
        lives--;
          if (endCol - levelTime == 1) {
              int var_cords = (levelTime * 11 + lives * 66);
              if( (cells[var_cords+2] == 1) && (cells[var_cords+9] == 0) ) {
                lives--;
              }
          }
          gridRows = 3;
}
else if (((gridRows == -1) || (gridRows == 1)) && (endRow - lives > 1)) {
    if (fadeTimer != 1) {

        endRow--;
        if (endCol - levelTime == 1) {
            int var_cords = (levelTime * 11 + (endRow - 1) * 66);

			if( (cells[var_cords+2] == 1) && (cells[var_cords+9] == 2) ) {
				endRow--;
            }
        }

        if (endRow - lives == 1) {
        	gridRows = -1;
        }

    }
}
else if((gridRows == 0) || (gridRows == 2)) {
	  // Sets the height equal to the width, anchored on endRow. The guard keeps lives at zero or
	  // above.
	  if(endCol - levelTime <= endRow) {
		  lives = endRow - (endCol - levelTime);

		  if(fadeTimer == 2) {
			  gridCols = 18;
		  }
		  else if((gridRows != 2) && (pivotCol >= levelTime)) {
			  gridCols = 12;
		  }
		  else gridCols = 13;
		  gridRows = 10;

	  }
}
else if(gridRows == 10) { //continuing move

	if( (gridCols == 12) || (gridCols == 15) || ( (gridCols == 18) || (gridCols == -1)) && (levelTime > 0)) {

		if( (levelTime > 0) && (lives > 0) ) {
			levelTime--;
			lives--;
		}

		gridCols = 12;
	}
	else if( (gridCols == 13) || (gridCols == 17) || ((gridCols == 18) || (gridCols == -1)) && (endCol < 6)) {

    	if( (endCol < 6) && (lives > 0) ) {
    		endCol++;
    		lives--;
    	}
    	gridCols = 13;
	}
	else if((gridCols == 14) || (gridCols == 16)) {
  		int var_cords = altStartRow * 66 + altStartCol * 11;
  		if(cells[var_cords+2] == 3) {
  			endCol = levelTime + 2;
  			endRow = lives + 2;

  			fadeTimer = 3;
  			gridRows = 10;
        	gridCols = -1;
        	shouldNotMove = true;
  		}
  		else if(cells[var_cords+2] == 2) {
  			endCol = levelTime + 2;
  			endRow = lives + 1;

  			fadeTimer = 2;
  			gridRows = -1;
  			gridCols = -1;
  			shouldNotMove = true;
  		}
  		else { //stop sliding
  			endRow = lives + 1;
  			gridRows = 2;
  		}
	}
	else if(gridCols == 11) {
		int var_cords = altStartRow * 66 + (endCol2 - 1) * 11;
		if(cells[var_cords+2] == 3) {
			levelTime = endCol - 2;
			endRow = lives + 2;

			fadeTimer = 3;
			gridRows = 10;
			gridCols = -1;
			shouldNotMove = true;
		}
		else if(cells[var_cords+2] == 2) {
			levelTime = endCol - 2;
			endRow = lives + 1;

			fadeTimer = 2;
			gridRows = -1;
			gridCols = -1;
			shouldNotMove = true;
		}
		else { //stop sliding
			endRow = lives + 1;
			gridRows = 0;
		}
	}
}
  }

    } else if ((physicsGame.keys & physicsGame.keyRight) > 0) {

        if(fadeTimer == 3) { //instant move
            if( (endCol < 6) && (lives > 0) && ((endRow == 6) && (endCol < 6) || (endRow < 6) && (endCol == 6)) ) {
          	  endCol++;
              lives--;
          	  gridCols = 13;
          	  gridRows = 10;
            }
            else if( (endRow < 6) && (endCol < 6) ) {
        	  endCol++;
        	  endRow++;
        	  gridCols = 14;
        	  gridRows = 10;
            }

        }
        else {
        if(fadeTimer == 1) {
        	if( (lives < 6) && (cells[cursorOffset+9] == 2) ) {
        		gridRows = 1;
        	}
        	else gridRows = 3;
        }

  if (((gridRows == -1) || (gridRows == 2)) && (endCol < 6)) {

          endCol++;

          if (endRow - lives == 1) {
              int var_cords = (endCol - 1) * 11 + lives * 66;

              if( (cells[var_cords+2] == 2) && (cells[var_cords+9] == 0) ) {
                endCol++;
              }
          }

          gridRows = 2;

  }
  else if (((gridRows == -1) || (gridRows == 0)) && (endCol - levelTime > 1)) {
      if (fadeTimer != 2) {

        levelTime++;

          if (endRow - lives == 1) {
              int var_cords = (levelTime * 11 + lives * 66);

              if( (cells[var_cords+2] == 2) && (cells[var_cords+9] == 1) ) {
            	  levelTime++;
              }
          }

          if((endCol - levelTime) == 1) {
        	  gridRows = -1;
          }

      }
  }
  else if((gridRows == 3) || (gridRows == 1)) {
	  // Sets the width equal to the height, anchored on levelTime. The guard keeps endCol at 6 or
	  // less.
	  if(endRow - lives <= 6 - levelTime) {
		  endCol = levelTime + (endRow - lives);

		  if(fadeTimer == 1) {
	    	gridCols = 17;
		  }
		  else if((gridRows != 1) && (pivotRow >= lives)) {
	    	gridCols = 13;
		  }
		  else gridCols = 14;
		  gridRows = 10;

	  }
  }
  else if(gridRows == 10) { //continuing move

	if( (gridCols == 13) || (gridCols == 18) || ( (gridCols == 17) || (gridCols == -1)) && (lives > 0)) {

		if( (endCol < 6) && (lives > 0) ) {
			endCol++;
			lives--;
		}

		gridCols = 13;
	}
	else if( (gridCols == 14) || (gridCols == 16) || ( (gridCols == 17) || (gridCols == -1)) && (endRow < 6)) {

    	if( (endCol < 6) && (endRow < 6) ) {
    		endCol++;
    		endRow++;
    	}
    	gridCols = 14;
	}
	else if((gridCols == 11) || (gridCols == 17)) {
  		int var_cords = altStartRow * 66 + (endCol2 - 1) * 11;

  		if(cells[var_cords+2] == 3) {
  			levelTime = endCol - 2;
  			endRow = lives + 2;

  			fadeTimer = 3;
  			gridRows = 10;
        	gridCols = -1;
        	shouldNotMove = true;
  		}
  		else if(cells[var_cords+2] == 1) {
  			levelTime = endCol - 1;
  			endRow = lives + 2;

  			fadeTimer = 2;
  			gridRows = -1;
  			gridCols = -1;
  			shouldNotMove = true;
  		}
  		else { //stop sliding
  			levelTime = endCol - 1;
  			gridRows = 1;
  		}
	}
	else if((gridCols == 12) || (gridCols == 15)) {
  		int var_cords = (endRow2 - 1) * 66 + (endCol2 - 1) * 11;

  		if(cells[var_cords+2] == 3) {
  			levelTime = endCol - 2;
  			lives = endRow - 2;

  			fadeTimer = 3;
  			gridRows = 10;
        	gridCols = -1;
        	shouldNotMove = true;
  		}
  		else if(cells[var_cords+2] == 1) {
  			levelTime = endCol - 1;
  			lives = endRow - 2;

  			fadeTimer = 2;
  			gridRows = -1;
  			gridCols = -1;
  			shouldNotMove = true;
  		}
  		else { //stop sliding
  			levelTime = endCol - 1;
  			gridRows = 3;
  		}
	}
  }
        }

  }

    // Assumed valid until a check below rejects the rectangle. The out-of-board test must run
    // first, because the wall loops index cells from these coordinates.
    boolean lastFrameValidMove = true;

    // outside the board
    if (levelTime < 0 || lives < 0 || endCol > 6 || endRow > 6) {
      lastFrameValidMove = false;
      commitMove();
    }

    // only 1x2, 2x1 and square shapes are allowed
    if ((endCol - levelTime != 1 || endRow - lives <= 1) && (endCol - levelTime <= 1 || endRow - lives != 1) && endCol - levelTime != endRow - lives) {
      lastFrameValidMove = false;
    }

    // walls on the left and right edges of the shape
    if (lastFrameValidMove) {
      // Reached only for in-board rectangles. A negative levelTime or lives would give offsets
      // that fall before the start of cells.
      int rowStart = lives * 66;
      int rowEnd = endRow * 66;
      int leftOffset = levelTime * 11;
      int rightOffset = (endCol - 1) * 11;
      for (int row = rowStart; row < rowEnd; row += 66) {
        // On the left edge, a wall of type 2 or 3 blocks on side 1 or 3. On the right edge it
        // blocks on side 0 or 2.
        int leftType = cells[row + leftOffset + 2];
        int leftSide = cells[row + leftOffset + 9];
        if ((leftType == 2 || leftType == 3) && (leftSide == 1 || leftSide == 3)) {
          lastFrameValidMove = false;
          break;
        }
        int rightType = cells[row + rightOffset + 2];
        int rightSide = cells[row + rightOffset + 9];
        if ((rightType == 2 || rightType == 3) && (rightSide == 0 || rightSide == 2)) {
          lastFrameValidMove = false;
          break;
        }
      }
    }

    // walls on the top and bottom edges of the shape
    if (lastFrameValidMove) {
      int colStart = levelTime * 11;
      int colEnd = endCol * 11;
      int topOffset = lives * 66;
      int bottomOffset = (endRow - 1) * 66;
      for (int col = colStart; col < colEnd; col += 11) {
        // On the top edge, a wall of type 1 or 3 blocks on side 0 or 1. On the bottom edge it
        // blocks on side 2 or 3.
        int topType = cells[col + topOffset + 2];
        int topSide = cells[col + topOffset + 9];
        if ((topType == 1 || topType == 3) && (topSide == 0 || topSide == 1)) {
          lastFrameValidMove = false;
          break;
        }
        int bottomType = cells[col + bottomOffset + 2];
        int bottomSide = cells[col + bottomOffset + 9];
        if ((bottomType == 1 || bottomType == 3) && (bottomSide == 2 || bottomSide == 3)) {
          lastFrameValidMove = false;
          break;
        }
      }
    }

    if (lastFrameValidMove) {

      // The accepted rectangle becomes the committed one. It is what line 33 restores and what the
      // slide branches read through endCol2, endRow2, altStartCol and altStartRow.
      altStartCol = levelTime;
      altStartRow = lives;
      endCol2 = endCol;
      endRow2 = endRow;
      commitMove();

      moveMode = gridRows;
      cellX = gridCols;

      // The step is cleared, so the next frame starts from the -1 state that allows either branch.
      gridRows = -1;
      gridCols = -1;

        // A two-wide, one-tall rectangle on a type-2 start cell commits again, sets fadeTimer 2
        // and drops every saved step. A one-wide, two-tall one on type 1 does the same with
        // fadeTimer 1.
        if(endCol2 - altStartCol == 2 && endRow2 - altStartRow == 1) {
        	int index = altStartRow * 66 + altStartCol * 11;
        	if(cells[index+2] == 2) {
        		commitMove();
        		fadeTimer = 2;
        		moveMode = -1;
        	    cellX = -1;
        		gridRows = -1;
        	    gridCols = -1;
        	    shouldNotMove = true;
        	}
        }
        else if(endCol2 - altStartCol == 1 && endRow2 - altStartRow == 2) {
        	int index = altStartRow * 66 + altStartCol * 11;
        	if(cells[index+2] == 1) {
        		commitMove();
        		fadeTimer = 1;
        		moveMode = -1;
        	    cellX = -1;
        		gridRows = -1;
        	    gridCols = -1;
        	    shouldNotMove = true;
        	}
        }

    }


    // fadeTimer is cleared when the current rectangle differs from the committed one, unless a
    // branch set shouldNotMove this call.
    if(shouldNotMove == false) if( (altStartCol != levelTime) || (altStartRow != lives) || (endCol2 != endCol) || (endRow2 != endRow) ) {
    	fadeTimer = 0;
    }
  }

}
