import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The engine: owns the MIDlet, the display, the canvas and the game screen, runs the frame loop,
 * and serves resources, texts, random numbers and text drawing to the screen.
 */
public final class GameCanvas2 implements Runnable
{
	// Touch mode sends keyPressN as the key keyReleaseN names; no device remap is known, so each
	// key stands for itself.
	public static final int keyPress1 = -2, keyPress2 = -1, keyPress3 = -3, keyPress4 = -4, keyPress5 = -5, keyPress6 = '1';
	public static final int keyRelease1 = keyPress1, keyRelease2 = keyPress2, keyRelease3 = keyPress3, keyRelease4 = keyPress4,
			keyRelease5 = keyPress5, keyRelease6 = keyPress6;

	// Text bytes 128..167 are the font's accented letters; '?' where no code is known.
	private static final String ACCENTS = "\u00e7?\u00e9\u00e2?\u00e0\u00f4?\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00e4??\u00e6??"
			+ "\u00f6\u00f2\u00fb\u00f9??\u00fc?????\u00e1\u00ed\u00f3\u00fa\u00f1??\u00df";

	public static int tick;	// frames drawn

	public GameMIDlet midlet;
	public Display display;
	public GameScreen screen;
	private GameCanvas canvas;

	public int width, height, centerX, centerY;
	public boolean touchMode, visible, ready, running, openUrlOnExit;
	public boolean paused;	// no frames are drawn while set
	public String url;
	public int labelId;	// the text in the corner of the About dialogs: text 0
	public int startCol, startRow;

	// Key codes of the bits 0..20 (MicroEmulator): up, down, left, right, fire, left and right
	// soft key, clear, (unused), '0'..'9', '*', '#'.
	public int keyBit0 = -1, keyBit1 = -2, keyBit2 = -3, keyBit3 = -4, keyBit4 = -5, keyBit5 = -6, keyBit6 = -7, keyBit7 = -8, keyBit8,
			keyBit9 = '0', keyBit10 = '1', keyBit11 = '2', keyBit12 = '3', keyBit13 = '4', keyBit14 = '5', keyBit15 = '6',
			keyBit16 = '7', keyBit17 = '8', keyBit18 = '9', keyBit19 = '*', keyBit20 = '#';
	public int[] keyCodes = { -1, -2, -3, -4, -5, -6, -7 };
	public int[] keyBits = new int[7];
	public int heldKeys, downKeys;
	// a direction or fire is its key or its digit: '2', '8', '4', '6', '5'
	public int keyUp = 0x801, keyDown = 0x20002, keyLeft = 0x2004, keyRight = 0x8008, keyFire = 0x4010;

	public byte[][] texts;
	private Object[] resources = new Object[62];
	private Random random = new Random();
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public int lineHeight = font.getHeight();
	private int widest;	// widest line of the last wrapped text

	public GameCanvas2(GameMIDlet m)
	{
		midlet = m;
		display = Display.getDisplay(m);
		// The canvas constructor already reads the settings.
		ResourceConfig.loadRecords();
		touchMode = ResourceConfig.touchMode;
		canvas = new GameCanvas(this);
		screen = new GameScreen(this);
	}

	public void start()
	{
		display.setCurrent(canvas);
		visible = true;
		loadTexts(loadResource(0));
		screen.init();
		ready = true;
		running = true;
		new Thread(this).start();
	}

	public void run()
	{
		while (running)
		{
			long t = System.currentTimeMillis();
			if (!paused)
			{
				canvas.repaint();
				canvas.serviceRepaints();
			}
			t = 55 - (System.currentTimeMillis() - t);
			try
			{
				Thread.sleep(t > 5 ? t : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void pause()
	{
		// hideNotify and pauseApp can both come
		if (!paused)
		{
			paused = true;
			screen.pause();
		}
	}

	public void resume()
	{
		if (paused)
		{
			screen.resume();
			paused = false;
		}
	}

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
		centerX = w / 2;
		centerY = h / 2;
	}

	public static void updateFrame()
	{
		tick++;
	}

	/** One frame when not in touch mode, as GameCanvas.paint does in touch mode. */
	public void drawGame(Graphics g)
	{
		updateFrame();
		if (paused)
			return;
		// held right/left scroll an open dialog panel, else the active panel, as in touch mode
		Cursor panel = screen.dialogPanel != null ? screen.dialogPanel : screen.activePanel;
		if (panel != null && (GameCanvas.keyState & keyRight) > 0)
			panel.scroll(8);
		else if (panel != null && (GameCanvas.keyState & keyLeft) > 0)
			panel.scroll(-8);
		if (heldKeys != 0)
			screen.handleKey(heldKeys);
		screen.gameCycle();
		screen.drawScene(g);
	}

	public void repaintAll()
	{
		// runs inside paint, so no serviceRepaints
		canvas.repaint();
	}

	public void exit()
	{
		if (!running)
			return;
		midlet.destroyApp(true);
		if (openUrlOnExit)
		{
			try
			{
				midlet.platformRequest(url);
			}
			catch (Exception e)
			{
			}
		}
		midlet.notifyDestroyed();
	}

	/** Ends the goodbye screen. */
	public void advance()
	{
		exit();
	}

	/**
	 * Resource by id, kept once loaded: texts 0-4 and data 5-7 as the file's bytes, music 8-11 as
	 * a Player, images 12-61. Null when it cannot be made.
	 */
	public Object loadResource(int id)
	{
		if (resources[id] == null)
		{
			try
			{
				if (id < 8)
				{
					InputStream in = getClass().getResourceAsStream("/" + id + (id < 5 ? ".txt" : ".bin"));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					for (int n; (n = in.read(b)) > 0;)
						out.write(b, 0, n);
					in.close();
					resources[id] = out.toByteArray();
				}
				else if (id < 12)
					resources[id] = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".mid"), "audio/midi");
				else
					resources[id] = Image.createImage("/" + id + ".png");
			}
			catch (Exception e)
			{
			}
		}
		return resources[id];
	}

	public void releaseResource(int id)
	{
		resources[id] = null;
	}

	/** The data files are stored as they are read. */
	public static Object unpack(Object data)
	{
		return data;
	}

	/** The width of a packed field, (width << 16) | bit offset. */
	public static int fieldWidth(int packed)
	{
		return packed >>> 16;
	}

	/** n bits from bit pos on, most significant first. */
	public int readBits(byte[] data, int pos, int n)
	{
		int v = 0;
		for (int i = pos; i < pos + n; i++)
			v = (v << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
		return v;
	}

	public int readField(byte[] data, int packed, int base)
	{
		return readBits(data, base + (packed & 0xFFFF), packed >>> 16);
	}

	/** A random number in [0, n), or 0 when n <= 0. */
	public int nextInt(int n)
	{
		return n > 0 ? random.nextInt(n) : 0;
	}

	/** Splits a text file into its lines, fresh copies each time, since the game writes into them. */
	public void loadTexts(Object data)
	{
		byte[] b = (byte[]) data;
		int n = 1;
		for (int i = 0; i < b.length; i++)
			if (b[i] == 10)
				n++;
		texts = new byte[n][];
		n = 0;
		for (int i = 0, start = 0; i <= b.length; i++)
		{
			if (i == b.length || b[i] == 10)
			{
				texts[n] = new byte[i - start];
				System.arraycopy(b, start, texts[n++], 0, i - start);
				start = i + 1;
			}
		}
	}

	public byte[] getText(int id)
	{
		return texts[id];
	}

	/**
	 * Puts src, up to its first 0 and at most len bytes, in place of the len bytes at off of text
	 * id; the text shrinks by the bytes src leaves unused.
	 */
	public void replaceText(int id, int off, int len, byte[] src)
	{
		byte[] t = texts[id];
		int n = measureName(src, len);
		int end = off + len < t.length ? off + len : t.length;
		byte[] r = new byte[off + n + t.length - end];
		System.arraycopy(t, 0, r, 0, off);
		System.arraycopy(src, 0, r, off, n);
		System.arraycopy(t, end, r, off + n, t.length - end);
		texts[id] = r;
	}

	/** Writes the digits of value over text id at off; returns the offset after them. */
	public int writeNumber(int id, int off, int value)
	{
		byte[] d = intToBytes(value);
		System.arraycopy(d, 0, texts[id], off, d.length);
		return off + d.length;
	}

	public void writeChar(int id, int off, byte b)
	{
		texts[id][off] = b;
	}

	/** The bytes before the first 0, at most max. */
	public static int measureName(byte[] b, int max)
	{
		int n = 0;
		while (n < max && n < b.length && b[n] != 0)
			n++;
		return n;
	}

	public static byte[] intToBytes(int value)
	{
		return String.valueOf(value).getBytes();
	}

	// Text is drawn with the phone's font: the font image the callers pass is not used.

	private static String toText(byte[] t, int off, int len)
	{
		char[] c = new char[len];
		int n = 0;
		for (int b; n < len && (b = t[off + n] & 0xFF) != 0; n++)
			c[n] = b < 128 ? (char) b : b < 168 ? ACCENTS.charAt(b - 128) : '?';
		return new String(c, 0, n);
	}

	private void drawLine(Graphics g, Font f, String s, int x, int y, int anchor)
	{
		g.setFont(f);
		g.drawString(s, x, y, anchor);
	}

	public void drawText(Graphics g, Image fontImage, int id, int x, int y, int anchor)
	{
		g.setColor(0);
		drawLine(g, font, toText(texts[id], 0, texts[id].length), x, y, anchor);
	}

	/**
	 * Draws text word-wrapped to maxW, lineH apart, each line placed at x by the anchor's
	 * horizontal part, in the Graphics' colour; with g null it only measures. Returns the height.
	 * p8 and p10 are not used.
	 */
	public int drawText(Graphics g, Image fontImage, byte[] text, int x, int y, int maxW, int lineH, int p8, int anchor, boolean p10)
	{
		String s = toText(text, 0, text.length);
		int len = s.length(), lines = 0;
		widest = 0;
		for (int start = 0, end; start < len; start = end + 1)
		{
			// as many words as fit, at least one
			end = start;
			while (end < len)
			{
				int next = s.indexOf(' ', end + 1);
				if (next < 0)
					next = len;
				if (end > start && font.stringWidth(s.substring(start, next)) > maxW)
					break;
				end = next;
			}
			String line = s.substring(start, end);
			int w = font.stringWidth(line);
			if (w > widest)
				widest = w;
			if (g != null)
				drawLine(g, font, line, x, y + lines * lineH, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0 ? Graphics.TOP | Graphics.LEFT
						: (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
			lines++;
		}
		return lines * lineH;
	}

	/** The width of the widest line of text wrapped to maxW. */
	public int measureText(Image fontImage, byte[] text, int maxW)
	{
		drawText(null, fontImage, text, 0, 0, maxW, 0, 0, Graphics.TOP | Graphics.LEFT, false);
		return widest;
	}

	/** len characters in cells scale * 5 + scale / 2 wide, placed at x by the anchor. */
	public void drawChars(Graphics g, Image fontImage, byte[] c, int off, int len, int x, int y, int scale, int anchor)
	{
		int pitch = scale * 5 + scale / 2;
		String s = toText(c, off, len);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= len * pitch / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= len * pitch;
		g.setColor(0);
		for (int i = 0; i < s.length(); i++)
			drawLine(g, scale > 1 ? bigFont : font, s.substring(i, i + 1), x + i * pitch + pitch / 2, y, Graphics.TOP | Graphics.HCENTER);
	}

	public void drawCentered(Graphics g, Image img)
	{
		if (img != null)
			g.drawImage(img, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
	}
}
