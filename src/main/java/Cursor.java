import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel: a menu, a text page, a title bar or a list of drawing commands. data holds records of
 * 13 ints. Record 0 is the frame: [2] item alignment, [4] x, [5] y, [6] width, [7] visible height,
 * all in screen pixels. Records 1 to itemCount - 1 are the items: [0] kind, [1] text id or colour,
 * [2] anchor, [3] wrap width, [4..7] x, y, width, height relative to the frame (fills: percent of
 * the frame), [12] non-zero when disabled. selection is the offset of the selected record.
 */
public final class Cursor
{
	private static final int TEXT = 1;	// addItem: a text line, selectable
	private static final int LABEL = 2;	// addLabel: a wrapped text block that scrolls inside its box
	private static final int IMAGE = 3;	// addImage: placed at a corner or edge of the frame
	private static final int FILL = 4;	// addFill: a filled rectangle
	private static final int RECT = 5;	// addFirstItem/addNextItem: geometry only, never drawn

	private GameCanvas2 renderer;
	private Image[] images = new Image[60];	// the font or image of each record
	private int scrollY;

	public int[] data = new int[60 * 13];	// 58 records is the most a panel gets (the gradient)
	public int itemCount = 1;
	public int selection = 13;
	public int itemSpacing = 4;
	public int contentHeight;
	public int viewportOffset;	// the record whose [7] is the scroll viewport: the frame, or the label

	public Cursor(GameCanvas2 renderer)
	{
		this.renderer = renderer;
		data[2] = Graphics.TOP | Graphics.HCENTER;
		data[6] = renderer.width;
		data[7] = renderer.height;
	}

	// Back to the first enabled item and the top; the items stay.
	public void reset()
	{
		scrollY = 0;
		selection = 13;
		if (data[25] != 0)
		{
			selectNext();
		}
	}

	public void setBounds(int x, int y, int w, int h, int anchor)
	{
		data[2] = anchor;
		data[4] = renderer.width * x / 100;
		data[5] = renderer.height * y / 100;
		data[6] = renderer.width * w / 100;
		data[7] = renderer.height * h / 100;
	}

	private int add(int kind, int id, Image img, int anchor, int x, int y, int w, int h)
	{
		int o = itemCount * 13;
		data[o] = kind;
		data[o + 1] = id;
		data[o + 2] = anchor;
		data[o + 3] = w;
		data[o + 4] = x;
		data[o + 5] = y;
		data[o + 6] = w;
		data[o + 7] = h;
		images[itemCount] = img;
		return itemCount++;
	}

	// The items stack down from the frame's top, itemSpacing apart, aligned as setBounds said.
	public void addItem(int textId, Image font)
	{
		byte[] text = renderer.getText(textId);
		int w = renderer.measureText(font, text, data[6]);
		int h = renderer.drawText(null, font, text, 0, 0, data[6], renderer.lineHeight, 0, Graphics.TOP | Graphics.LEFT, false);
		int y = itemCount > 1 ? contentHeight + itemSpacing : 0;
		int x = (data[2] & Graphics.HCENTER) != 0 ? (data[6] - w) / 2 : (data[2] & Graphics.RIGHT) != 0 ? data[6] - w : 0;
		data[add(TEXT, textId, font, data[2], x, y, w, h) * 13 + 3] = data[6];
		contentHeight = y + h;
	}

	// A text block from top% to top% + height% of the screen, four fifths of the frame wide,
	// that scrolls when its text is taller.
	public void addLabel(int textId, Image font, int top, int height, int anchor)
	{
		int w = data[6] * 4 / 5;
		viewportOffset = add(LABEL, textId, font, anchor, (data[6] - w) / 2, renderer.height * top / 100, w, renderer.height * height / 100) * 13;
		contentHeight = renderer.drawText(null, font, renderer.getText(textId), 0, 0, w, renderer.lineHeight, 0, Graphics.TOP | Graphics.LEFT, false);
	}

	// With x = y = 0 the image sits at the frame's corner or edge that its anchor names.
	public void addImage(Image img, int x, int y, int anchor)
	{
		add(IMAGE, 0, img, anchor, x, y, img.getWidth(), img.getHeight());
	}

	public void addFill(int x, int y, int w, int h, int rgb, int anchor)
	{
		add(FILL, rgb, null, anchor, x, y, w, h);
	}

	public int addFirstItem(int x, int y, int w, int h)
	{
		return add(RECT, 0, null, 0, x, y, w, h);
	}

	// The new item sits right of item prev, on the same row.
	public int addNextItem(int prev, int w, int h)
	{
		return add(RECT, 0, null, 0, data[prev * 13 + 4] + data[prev * 13 + 6], data[prev * 13 + 5], w, h);
	}

	public void disableItem(int item)
	{
		data[(item + 1) * 13 + 12] = 1;
	}

	public int getSelected()
	{
		return selection / 13;
	}

	public void setSelected(int item)
	{
		selection = (item + 1) * 13;
		follow();
	}

	public int selectNext()
	{
		return step(1);
	}

	public int selectPrevious()
	{
		return step(-1);
	}

	// Moves by d, wrapping round and passing over disabled items.
	private int step(int d)
	{
		int i = selection / 13;
		for (int n = 1; n < itemCount; n++)
		{
			i = (i + d + itemCount - 2) % (itemCount - 1) + 1;
			if (data[i * 13 + 12] == 0)
			{
				break;
			}
		}
		selection = i * 13;
		follow();
		return i;
	}

	// Scrolls a menu just enough to show the selected item.
	private void follow()
	{
		int y = data[selection + 5];
		if (y < scrollY)
		{
			scrollY = y;
		}
		if (y + data[selection + 7] > scrollY + data[7])
		{
			scrollY = y + data[selection + 7] - data[7];
		}
	}

	public void scroll(int dy)
	{
		scrollY += dy;
		if (scrollY > contentHeight - data[viewportOffset + 7])
		{
			scrollY = contentHeight - data[viewportOffset + 7];
		}
		if (scrollY < 0)
		{
			scrollY = 0;
		}
	}

	public boolean canScrollUp()
	{
		return scrollY > 0;
	}

	public boolean canScrollDown()
	{
		return scrollY < contentHeight - data[viewportOffset + 7];
	}

	public int getScrollOffset()
	{
		return scrollY;
	}

	public void setX(int x)
	{
		data[4] = x;
	}

	public void setY(int y)
	{
		data[5] = y;
	}

	// Every caller asks for the left or top edge, so the anchor is not looked at.
	public int getItemX(int item, int anchor)
	{
		return data[4] + data[item * 13 + 4];
	}

	// Menu items move with the scroll; a label's box stays and its text scrolls inside.
	public int getItemY(int item, int anchor)
	{
		return data[5] + data[item * 13 + 5] - (viewportOffset == 0 ? scrollY : 0);
	}

	public int getItemWidth(int item)
	{
		return data[item * 13 + 6];
	}

	public int getItemHeight(int item)
	{
		return data[item * 13 + 7];
	}

	public void paint(Graphics g)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(cx, viewportOffset == 0 ? data[5] : getItemY(viewportOffset / 13, 0), cw, data[viewportOffset + 7]);
		for (int r = 1; r < itemCount; r++)
		{
			int o = r * 13;
			int a = data[o + 2];
			int x = getItemX(r, 0);
			int y = getItemY(r, 0);
			if (data[o] == FILL)
			{
				x = data[4] + data[6] * data[o + 4] / 100;
				y = data[5] + data[7] * data[o + 5] / 100;
				g.setColor(data[o + 1]);
				g.fillRect(x, y, data[4] + data[6] * (data[o + 4] + data[o + 6]) / 100 - x, data[5] + data[7] * (data[o + 5] + data[o + 7]) / 100 - y);
			}
			else if (data[o] == IMAGE)
			{
				x += (a & Graphics.HCENTER) != 0 ? data[6] / 2 : (a & Graphics.RIGHT) != 0 ? data[6] : 0;
				y += (a & Graphics.BOTTOM) != 0 ? data[7] : 0;
				g.drawImage(images[r], x, y, a);
			}
			else if (data[o] == TEXT || data[o] == LABEL)
			{
				x += (a & Graphics.HCENTER) != 0 ? data[o + 6] / 2 : (a & Graphics.RIGHT) != 0 ? data[o + 6] : 0;
				if (data[o] == LABEL)
				{
					y -= scrollY;
					if ((a & Graphics.VCENTER) != 0 && contentHeight < data[o + 7])
					{
						y += (data[o + 7] - contentHeight) / 2;
					}
				}
				// Disabled items are grey, the selected line is red, the rest black.
				g.setColor(data[o + 12] != 0 ? 0x999999 : data[o] == TEXT && o == selection ? 0xc00000 : 0);
				renderer.drawText(g, images[r], renderer.getText(data[o + 1]), x, y, data[o + 3], renderer.lineHeight, 0, (a & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP, false);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}
}
