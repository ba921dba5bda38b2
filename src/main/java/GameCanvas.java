import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	private GameCanvas2 game = null;	// reference to the game (needed for the screen and flags)
	public static int keyState;			// tracks when a key is pressed/released

	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private Graphics savedGraphics = null;

	private boolean pendingRelease = false;

	public GameCanvas(GameCanvas2 game) {
		this.game = game;
		setFullScreenMode(true);
		// Runs the size logic once at construction so the game size, and any off-screen buffer,
		// exist before the first paint.
		sizeChanged(getWidth(), getHeight());
	}

	public final void hideNotify() {
		// Pauses only when this canvas is the one on screen.
		if (game.display.getCurrent() == this)
			game.pause();
	}

	public final void showNotify() {
		if (game.display != null && game.display.getCurrent() == this)
			game.resume();
	}

	public final void sizeChanged(int w, int h) {
		int width = w;
		int height = h;

		// a configured screen size replaces the reported one
		if (ResourceConfig.hasScreenSize) {
			if (ResourceConfig.touchMode) {
				// In touch mode the configured size replaces the reported one only in one
				// orientation: portrait with sizeInPortrait, or landscape with sizeInLandscape.
				if (ResourceConfig.sizeInPortrait && width < height || ResourceConfig.sizeInLandscape && width > height) {
					width = ResourceConfig.screenWidth;
					height = ResourceConfig.screenHeight;
				}
			} else {
				width = ResourceConfig.screenWidth;
				height = ResourceConfig.screenHeight;
			}
		}
		game.setSize(width, height);

		// An off-screen buffer is kept only when the platform does not double buffer, and is
		// rebuilt when the size changes.
		if (!isDoubleBuffered()) {
			if (buffer == null || width != buffer.getWidth() || height != buffer.getHeight()) {
				buffer = Image.createImage(game.width, game.height);
				bufferGraphics = buffer.getGraphics();
			}
		}
	}

	public final void keyPressed(int keyCode) {

		int physicalMask = keyMask(keyCode);
		int code = keyCode;

		// redirect touch keys
		if (game.touchMode) {
			if (keyCode == GameCanvas2.keyPress1) {
				code = game.keyBit1;
			} 
			else if (keyCode == GameCanvas2.keyPress2) {
				code = game.keyBit0;
			} 
			else if (keyCode == GameCanvas2.keyPress3) {
				code = game.keyBit2;
			} 
			else if (keyCode == GameCanvas2.keyPress4) {
				code = game.keyBit3;
			} 
			else if (keyCode == GameCanvas2.keyPress5) {
				code = game.keyBit4;
			} 
			else if (keyCode == GameCanvas2.keyPress6) {
				code = game.keyBit10;
			}
		}

		// The mask comes from the redirected code, while physicalMask keeps the mask of the physical key.
		int mask = keyMask(code);
		int slot = indexOfKey(code);
		// applies when a new key is pressed (ensures key is recorded)
		if (game.touchMode)
			if (slot < 7)
				if ((keyState & mask) <= 0)
					game.keyBits[slot] |= physicalMask;
		// adds the key to heldKeys, downKeys and keyState
		game.heldKeys = addBits(mask, game.heldKeys);
		game.downKeys = addBits(mask, game.downKeys);
		// A key already held leaves the state unchanged, so auto-repeat presses are harmless.
		keyState = addBits(mask, keyState);

		if (game.touchMode)
			game.screen.handleKey(game.heldKeys);
		
	}

	private int indexOfKey(int keyCode) {
		for (int i = 0; i < 7; i++) {
			if (game.keyCodes[i] == keyCode)
				return i;
		}
		// Any value of 7 or more means "not found"; callers test for sI < 7.
		return 8;
	}

	/**
	 * Each configured key maps to one bit, from 1 for keyBit0 to 1048576 for keyBit20. Unknown
	 * codes give 0, and if two configured codes are equal the earlier one wins.
	 */
	private int keyMask(int keyCode) {
		int keyBit = 0;
		if (keyCode == game.keyBit0)
			keyBit = 1;
		else if (keyCode == game.keyBit1)
			keyBit = 2;
		else if (keyCode == game.keyBit2)
			keyBit = 4;
		else if (keyCode == game.keyBit3)
			keyBit = 8;
		else if (keyCode == game.keyBit4)
			keyBit = 16;
		else if (keyCode == game.keyBit5)
			keyBit = 32;
		else if (keyCode == game.keyBit6)
			keyBit = 64;
		else if (keyCode == game.keyBit7)
			keyBit = 128;
		else if (keyCode == game.keyBit8)
			keyBit = 256;
		else if (keyCode == game.keyBit9)
			keyBit = 512;
		else if (keyCode == game.keyBit10)
			keyBit = 1024;
		else if (keyCode == game.keyBit11)
			keyBit = 2048;
		else if (keyCode == game.keyBit12)
			keyBit = 4096;
		else if (keyCode == game.keyBit13)
			keyBit = 8192;
		else if (keyCode == game.keyBit14)
			keyBit = 16384;
		else if (keyCode == game.keyBit15)
			keyBit = 32768;
		else if (keyCode == game.keyBit16)
			keyBit = 65536;
		else if (keyCode == game.keyBit17)
			keyBit = 131072;
		else if (keyCode == game.keyBit18)
			keyBit = 262144;
		else if (keyCode == game.keyBit19)
			keyBit = 524288;
		else if (keyCode == game.keyBit20)
			keyBit = 1048576;
		return keyBit;
	}

	// updates keystate: if existing bits at keystate do not match the
	// new key, append the new keycode bits to the keystate
	private static int addBits(int bits, int state) {
		// Same result as state | bits, e.g. state 5 with bits 2 gives 7, and with bits
		// 4 stays 5.
		if ((state & bits) == 0) {
			state |= bits;
			return state;
		} else {
			return state;
		}
	}

	public final void keyReleased(int keyCode) {
		int physicalMask = keyMask(keyCode);
		int code = keyCode;

		// redirect touch keys
		if (game.touchMode) {
			if (keyCode == GameCanvas2.keyPress1) {
				code = GameCanvas2.keyRelease1;
			} else if (keyCode == GameCanvas2.keyPress2) {
				code = GameCanvas2.keyRelease2;
			} else if (keyCode == GameCanvas2.keyPress3) {
				code = GameCanvas2.keyRelease3;
			} else if (keyCode == GameCanvas2.keyPress4) {
				code = GameCanvas2.keyRelease4;
			} else if (keyCode == GameCanvas2.keyPress5) {
				code = GameCanvas2.keyRelease5;
			} else if (keyCode == GameCanvas2.keyPress6) {
				code = GameCanvas2.keyRelease6;
			}
		}
		// resets a pressed key and keystate when the key is released

		int slot = indexOfKey(code);
		if (slot < 7) {
			// The slot is cleared only when it holds exactly this key's mask.
			if ((keyState & physicalMask) != 0) {
				if (game.keyBits[slot] == physicalMask)
					game.keyBits[slot] = 0;
			}
		}
		// downKeys holds the keys still down; heldKeys keeps this key until the end of the next
		// paint, so a press and release between two frames is still seen by gameCycle.
		pendingRelease = true;
		game.downKeys = removeBits(physicalMask, game.downKeys);

		// Releasing a key whose bit is not set clears the whole state.
		if ((keyState & physicalMask) == 0) {
			keyState = 0;
		} else {
			keyState = removeBits(physicalMask, keyState);
		}
	}

	// removes bits from keystate for when the keys are released
	private static int removeBits(int bits, int state) {
		// Clears bits that are set, e.g. state 7 with bits 2 gives 5, while state 5 with bits 2
		// stays 5.
		if ((state & bits) > 0) {
			state ^= bits;
		}
		return state;

	}

	public final void paint(Graphics g) {
		if (g == null || !game.visible || !game.ready)
			return;
		// Drawing goes to the buffer and is copied to the screen at the end.
		if (buffer != null) {
			savedGraphics = g;
			g = bufferGraphics;
		}

		if (!game.touchMode) {
			game.drawGame(g);
		} else {

			if (game != null && game.screen != null) {
				// render the game screen
				GameCanvas2.updateFrame();
				if (!game.paused)
					game.screen.gameCycle();

				if (game != null && !game.paused)
					if (game.screen != null) {
						// An open dialog panel takes the scroll before the active panel, and right
						// wins when both directions are held.
						if (game.screen.dialogPanel != null) {
							if ((keyState & game.keyRight) > 0) {
								game.screen.dialogPanel.scroll(8);
							} else if ((keyState & game.keyLeft) > 0) {
								game.screen.dialogPanel.scroll(-8);
							}
						} else if (game.screen.activePanel != null) {
							if ((keyState & game.keyRight) > 0) {
								game.screen.activePanel.scroll(8);
							} else if ((keyState & game.keyLeft) > 0) {
								game.screen.activePanel.scroll(-8);
							}
						}
						game.screen.drawScene(g);
					}
			}
		}

		if (buffer != null)
			savedGraphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (pendingRelease) {
			pendingRelease = false;
			game.heldKeys &= game.downKeys;
		}
	}
}
