/*
 * Draws a framed, titled list box centred in the content area and moves a selection or scroll
 * window over it. Rows live in one Vector: list modes hold ListEntry objects with a cursor, while
 * text modes 20 to 22 and mode 23 hold the Strings that wrapText produces. cursor, topIndex and
 * bottomIndex mark the selection and the visible window; moveUp and moveDown adjust them, paint
 * chooses a drawing direction, and each painter writes back the window edge it reached. The vector
 * is locked for edits, navigation and painting. A thread started by start repaints the canvas each
 * second, which advances the page-dot animation of mode 23.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollList implements Runnable {

	/**
	 * Chooses behaviour: 20, 21 and 22 are scrolling text, 23 is text with page dots that ignores
	 * navigation, and any other value is a selectable list.
	 */
	public int mode;

	/**
	 * Set to 7/8 of the screen width and 15/16 of the content height, each rounded down by the
	 * integer division, e.g. a 176-pixel screen gives 154.
	 */
	public int width, height;

	public String title;

	public int returnState;

	private Vector items;

	/**
	 * 0 paints downward from topIndex and 1 paints upward from bottomIndex; text modes keep
	 * whatever navigation last set.
	 */
	private int direction = 0;

	public int cursor = 0; // The index of the current item

	private int topIndex = 0; // The index of the first visible item

	private int bottomIndex = 0; // The index of the last visible item

	private MigMessengerCanvas canvas;

	/**
	 * Static, so every list shares these, and each constructor overwrites them from its canvas
	 * font.
	 */
	public static int headerHeight;

	public static int separatorHeight = 3;

	public static int rowHeight; // The height of a row in pixels

	public static int indent = 4; // Row item indentation

	/**
	 * Page-dot state for mode 23: how many dots are in the current phase, and whether the filled
	 * dots lead or trail.
	 */
	private int pageIndex = 1;

	private boolean forward = true;

	/**
	 * run loops only while this still refers to its own thread, so clearing or replacing it ends
	 * the loop.
	 */
	private volatile Thread thread = null;

	public ScrollList(MigMessengerCanvas canvas, int mode, String title, int returnState) {
		this.canvas = canvas;
		this.mode = mode;
		this.title = title;
		this.returnState = returnState;
		// Six pixels of padding over the font height, e.g. a 14-pixel font gives 20-pixel rows;
		// the header uses the same height.
		rowHeight = canvas.fontHeight + 6;
		headerHeight = rowHeight;
		width = (MigMessengerCanvas.screenWidth / 8) * 7;
		height = (MigMessengerCanvas.contentHeight / 16) * 15;
		items = new Vector();
	}

	/**
	 * Returns the window and selection to the first row; moveCursor(0) changes neither edge
	 * because 0 is then inside the window.
	 */
	public final void reset() {
		synchronized (this) {
			topIndex = 0;
			bottomIndex = 0;
			moveCursor(0);
		}
	}

	/**
	 * Locks items like navigation and painting do, so a row is not added in the middle of a paint.
	 */
	public final void addItem(int id, String text, byte kind, String subtext,
			int value) {
		synchronized (items) {
			items.addElement(new ListEntry(this, id, text, kind, subtext, value));
		}
	}

	/**
	 * Inserted rows have empty subtext and value -1.
	 */
	public final void insertItem(int id, int index, String text, byte kind) {
		synchronized (items) {
			items.insertElementAt(new ListEntry(this, id, text, kind, "", -1),
					index);
		}
	}

	public final String getText(int index) {
		return ((ListEntry) items.elementAt(index)).text;
	}

	/**
	 * Kind 2 marks a row that is drawn in grey.
	 */
	public final boolean isDisabled(int index) {
		if (((ListEntry) items.elementAt(index)).kind == 2) {
			return true;
		} else {
			return false;
		}
	}

	public final int getValue(int index) {
		return ((ListEntry) items.elementAt(index)).value;
	}

	private String getSubtext(int index) {
		return ((ListEntry) items.elementAt(index)).subtext;
	}

	/**
	 * Replaces every row with wrapped Strings, so it suits the text modes; the ListEntry accessors
	 * such as getText cannot read those rows.
	 */
	public final void setText(String str) {
		synchronized (items) {
			items.removeAllElements();
			wrapText(str);
		}
	}

	/**
	 * Shifts the window by one row when the index passes an edge: with top 0 and bottom 4, index 5
	 * gives top 1 and bottom 5. An index below top becomes the top and pulls bottom back by one. A
	 * jump of several rows still moves the other edge by only one, and the next paint recomputes
	 * it.
	 */
	private void moveCursor(int index) {
		synchronized (this) {
			if (index > bottomIndex) {
				topIndex++;
				bottomIndex = index;
			} else if (index < topIndex) {
				topIndex = index;
				bottomIndex--;
			}

			cursor = index;
		}
	}

	public final void setItem(int index, int id, String text, byte kind,
			String subtext, int value) {
		synchronized (items) {
			items.setElementAt(new ListEntry(this, id, text, kind, subtext,
					value), index);
		}
	}

	public final int getId(int index) {
		return ((ListEntry) items.elementAt(index)).id;
	}

	public final int getCount() {
		return items.size();
	}

	public final void moveDown() {
		synchronized (items) {
			// Mode 23 shows text without any navigation.
			if (mode == 23)
				return;
			if (mode == 20 || mode == 21 || mode == 22) { // Text modes scroll without a cursor
				// Text modes scroll only when the header plus all rows are taller than the box,
				// e.g. height 150 with 20-pixel rows and 7 rows gives 150 - 160 < 0; direction 1
				// then anchors painting at bottomIndex.
				if (bottomIndex <= items.size() - 1) {
					// There are hidden elements
					if ((this.height - rowHeight * (items.size() + 1)) <= 0) {
						// Scroll down
						if (bottomIndex != items.size() - 1) {
							bottomIndex++;
							topIndex++;
						}
						direction = 1;
					}
				}
			} else {
				// Cursor is inside the window: it steps down one row, and once more if it lands on
				// a separator row (null text).
				if (cursor < items.size() - 1 && cursor < bottomIndex) {
					// Move cursor down by 1 step
					moveCursor(cursor + 1);

					if (getText(cursor) == null) // Is separator
						moveCursor(cursor + 1);
					if (cursor <= items.size() - 1 && cursor > bottomIndex) { // Scroll down by 1 step
						bottomIndex++;
					}
				} else if (cursor < items.size() - 1 && cursor == bottomIndex) {
					// There are hidden elements at the end
					// Move cursor down by 1 step
					moveCursor(++bottomIndex);

					// Cursor was on the last visible row, so the bottom edge advances with it;
					// landing on a separator advances both once more.
					if (getText(cursor) == null) // Is separator
						moveCursor(++bottomIndex);
				} else { // Go to top
					// At the last row it wraps to the first row and resets the window top; the
					// next paint recomputes bottomIndex.
					topIndex = 0;
					moveCursor(0);
				}
			}
		}
	}

	public final void moveUp() {
		synchronized (items) {
			if (mode == 23)
				return;
			if (mode == 20 || mode == 21 || mode == 22) { // Text modes scroll without a cursor
				// Scrolls up only while the content overflows the box and topIndex is above 0;
				// direction 0 then paints from topIndex.
				if (topIndex >= 0) {
					// There are hidden elements
					if ((this.height - rowHeight * (items.size() + 1)) <= 0) {
						// Scroll up
						if (topIndex > 0) {
							bottomIndex--;
							topIndex--;
						}
						direction = 0;
					}
				}
			} else {
				// Cursor is inside the window: it steps up one row, and once more over a
				// separator.
				if (cursor > 0 && cursor > topIndex) {
					// Move cursor up by 1 step
					moveCursor(cursor - 1);

					if (getText(cursor) == null) // Is separator
						moveCursor(cursor - 1);
					if (cursor >= 0 && cursor < topIndex) { // Scroll up by 1
															// step
						topIndex--;
					}
				} else if (cursor > 0 && cursor == topIndex) {
					// There are hidden elements at the beginning
					// Move cursor up by 1 step
					moveCursor(cursor - 1);
					// Cursor was at the top edge, so moveCursor has already moved topIndex up to
					// it; bottomIndex is pulled back here as well, and paintList recomputes it on
					// the next paint.
					bottomIndex--;

					if (getText(cursor) == null) { // Is separator
						moveCursor(cursor - 1);
						bottomIndex--;
					}
				} else { // Go to bottom
					// At the first row it wraps to the last row and puts the window bottom there;
					// paint then picks the upward direction if the list overflows.
					moveCursor(items.size() - 1);
					bottomIndex = items.size() - 1;
				}
			}
		}
	}

	public final void wrapText(String str) {
		synchronized (items) {
			int numRows = 0; // Number of words in the text
			int space = 0;
			int lfindex = 0;
			String row = "";

			// Count the space-separated words in the text

			if (str.length() > 0) {
				// Counts words as one more than the number of spaces, because each found space
				// moves the search past it and -1 ends the loop with lfindex 0; "hi there you"
				// gives 3, and consecutive spaces yield empty words.
				do {
					++numRows;
					space = str.indexOf(" ", lfindex);
					lfindex = space + 1;
				} while (lfindex > 0);
			}

			int start = 0;

			for (int i = 0; i < numRows; i++) {
				String value = "";
				if (i < numRows - 1) {
					// Every word but the last ends at the next space; the last word runs to the
					// end of the string.
					value = str.substring(start, str.indexOf(" ", start));
					start = str.indexOf(" ", start) + 1;
				} else {
					value = str.substring(start, str.length());
				}

				// A word is appended while the row, a space and the word fit within width minus 4
				// by the measuring font; a word too wide on its own still becomes a whole row,
				// unbroken.
				if (row.length() > 0
						&& MigMessengerCanvas.measureGraphics.getFont()
								.stringWidth(row + " " + value) <= this.width - 4) {
					// String fits in the current row
					// Append to current row
					row = row.concat(" " + value);
				} else if (row.length() == 0
						&& MigMessengerCanvas.measureGraphics.getFont()
								.stringWidth(value) <= this.width - 4) {
					// Current row is empty
					// Append to current row
					row = row.concat(value);
				} else { // Word does not fit
					// Flush current row and start a new one
					if (row.length() > 0) {
						// Empty rows are not flushed, so a too-wide first word does not leave a
						// blank row.
						items.addElement(row);
					}
					row = value;
				}

				if ((i + 1) == numRows) { // Last item
					// The last word's row is always added, so non-empty text yields at least one
					// row; after setText, empty text yields none and bottomIndex becomes -1.
					items.addElement(row);
				}
			}

			// Top Of The Stack
			topIndex = 0;

			// Determine last visible line
			int remHeight = this.height - rowHeight;
			int i = 0;
			// Counts the rows that fit below the header, including one cut off at the bottom:
			// height 150 with 20-pixel rows leaves 130, which takes 7 subtractions, so bottomIndex
			// becomes 6 when there are at least 7 rows.
			for (; remHeight > 0 && i < items.size(); i++) {
				remHeight -= rowHeight;
			}
			// Set new bottom of stack
			bottomIndex = i - 1;
		}
	}

	public final void paint(Graphics g) {
		synchronized (items) {
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));

			// Centres the box horizontally, and vertically within the content area below
			// contentTop.
			int left = (MigMessengerCanvas.screenWidth - this.width) / 2;
			int top = ((MigMessengerCanvas.contentHeight - this.height) / 2)
					+ MigMessengerCanvas.contentTop;

			// Text modes keep the current direction
			if (mode == 21 || mode == 22 || mode == 20) {
			} else if (mode == 23) {
				direction = 0;
			} else if (cursor == topIndex) {
				// With the cursor at the top edge, the list is painted downward from topIndex.
				direction = 0;
				paintList(g, left, top);
			} else if (cursor == bottomIndex) {
				// Measure the height of the items from the end of the list
				int h = rowHeight;
				// Adds row heights from the end of the list until they exceed the box, so
				// direction becomes 1 only when the header plus all rows overflow; painting upward
				// then keeps the cursor on the bottom row in view.
				int i = items.size() - 1;
				while (i >= 0) {
					if (h > this.height) {
						break;
					} else {
						if (getText(i) == null) // Is separator
							h += separatorHeight;
						else
							h += rowHeight;
						i--;
					}
				}

				if (h > this.height) {
					// Scrolling up
					direction = 1;
				} else {
					// Scrolling down
					direction = 0;
				}
			}

			if (direction == 0) { // Down list
				paintList(g, left, top);
			} else { // Up list
				paintListUpward(g, left, top);
			}
		}
	}

	private void paintList(Graphics g, int left, int top) {
		int fontHeight = MigMessengerCanvas.measureFontHeight(g);

		// Fill background

		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(left, top, this.width, this.height);

		// Mode 21 gets a red header, and every other mode a blue one.
		if (mode == 21) {
			g.setColor(0xFF, 0x80, 0x80);
		} else {
			g.setColor(0xAA, 0xCC, 0xEE);
		}

		g.fillRect(left + 2, top + 2, this.width - 3, headerHeight - 2);

		// Title

		g.setColor(0, 0, 0);
		g.drawString(title, left + (this.width / 2), top + (headerHeight / 2)
				- (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);

		int i = topIndex;
		int y = headerHeight; // From top to bottom
		// Text rows are Strings centred horizontally; rows continue until y reaches the box
		// height.
		if (mode == 21 || mode == 20 || mode == 22 || mode == 23) {
			while (y < this.height) {
				if (i <= items.size() - 1) {
					// Display text row
					g.drawString((String) items.elementAt(i), left
							+ (this.width / 2), top + y + (rowHeight / 2)
							- (fontHeight / 2), Graphics.HCENTER
							| Graphics.TOP);

					i++;
					y += rowHeight;
				} else {
					break;
				}
			}

			if (mode == 23) {
				paintPageDots(g, left, top);
			}
		} else {
			while (y < this.height) {
				if (i <= items.size() - 1) {
					// The highlight box is sized to the text width and shifted 12 pixels right
					// when the row has an icon, matching where the text is drawn.
					if (i == this.cursor) {
						// Selected item
						int offset = indent * 2 - 3;
						// Add icon space
						if (getId(i) != -1
								&& canvas.getImage(getId(i)) != null) {
							offset += 12;
						}
						g.setColor(242, 245, 251);
						g.fillRect(left + offset + 1, top + y + 2,
								g.getFont().stringWidth(getText(i)) + 3,
								rowHeight - 3);
						g.setColor(51, 85, 153);
						g.drawRect(left + offset, top + y + 1,
								g.getFont().stringWidth(getText(i)) + 4,
								rowHeight - 2);
					}
					g.setColor(0, 0, 0);
					// Rows with a canvas image draw a 12-pixel icon at the indent and shift the
					// text right by 12 pixels.
					if (canvas.getImage(getId(i)) != null) {
						// Display image
						g.drawImage(canvas.getImage(getId(i)), left
								+ indent, top + y + ((rowHeight - 12) / 2),
								Graphics.LEFT | Graphics.TOP);
						// Display item name
						if (isDisabled(i)) {
							g.setColor(192, 192, 192);
						}
						g.drawString(getText(i), left + indent * 2 + 12, top
								+ y + (rowHeight / 2) - (fontHeight / 2),
								Graphics.LEFT | Graphics.TOP);
						if (getSubtext(i) != null && getSubtext(i).length() > 0) {
							// Add subtext
							g
									.drawString(getSubtext(i), left + this.width
											- 8, top + y + (rowHeight / 2)
											- (fontHeight / 2), Graphics.RIGHT
											| Graphics.TOP);
						}

						y += rowHeight;
					} else if (getText(i) == null) { // Item separator
						// Draw separator space
						g.setColor(160, 160, 160);
						// Separators have null text and take only separatorHeight pixels.
						g.drawLine(left + 4, top + y + 1, left + this.width - 4,
								top + y + 1);

						y += separatorHeight;
					} else {
						// Display item name
						if (isDisabled(i)) {
							g.setColor(192, 192, 192);
						}
						g.drawString(getText(i), left + indent * 2, top + y
								+ (rowHeight / 2) - (fontHeight / 2),
								Graphics.LEFT | Graphics.TOP);
						if (getSubtext(i) != null && getSubtext(i).length() > 0) {
							// Add subtext
							g
									.drawString(getSubtext(i), left + this.width
											- 8, top + y + (rowHeight / 2)
											- (fontHeight / 2), Graphics.RIGHT
											| Graphics.TOP);
						}

						y += rowHeight;
					}

					i++;
				} else {
					break;
				}
			}

			// Records the last row started, even one cut off at the bottom; moveDown compares the
			// cursor against this value.
			bottomIndex = i - 1;
		}

		if (mode != 23) {
			// The up arrow shows when rows are hidden above; the down arrow shows when the last
			// row drawn ran past the bottom and more than one row is visible.
			if (this.topIndex > 0) {
				MigMessengerCanvas.drawUpArrow(g, left + this.width - 8, top
						+ rowHeight + 3);
			}

			if (y > this.height && bottomIndex <= items.size() - 1) {
				if (bottomIndex != topIndex) {
					MigMessengerCanvas.drawDownArrow(g, left + this.width - 11,
							top + this.height - 7);
				}
			}
		}

		// Frame
		g.setColor(0, 0, 0);
		g.drawRect(left, top, this.width - 1, this.height - 1);
		// The second rectangle outlines the header row.
		g.drawRect(left, top, this.width, headerHeight);
	}

	private void paintListUpward(Graphics g, int left, int top) {
		int fontHeight = MigMessengerCanvas.measureFontHeight(g);

		// Fill background

		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(left, top, this.width, this.height);

		// Starts two pixels above the box bottom and moves y up by each row's height before
		// drawing that row, stopping once y reaches the header row.
		int y = this.height - 2; // From bottom to top
		int i = bottomIndex;

		g.setColor(0, 0, 0);

		if (mode == 21 || mode == 20 || mode == 22) {
			while (y > rowHeight) {
				if (i >= 0) {
					y -= rowHeight;

					// Display text row
					g.drawString((String) items.elementAt(i), left
							+ (this.width / 2), top + y + (rowHeight / 2)
							- (fontHeight / 2), Graphics.HCENTER
							| Graphics.TOP);

					i--;
				} else {
					break;
				}
			}
		} else if (mode == 23) {
		} else {
			while (y > rowHeight) {
				if (i >= 0) {
					// The highlight is drawn before y moves up for this row, hence the minus
					// rowHeight in its position.
					if (i == this.cursor) {
						// Selected item
						int offset = indent * 2 - 3;
						// Add icon space
						if (getId(i) != -1
								&& canvas.getImage(getId(i)) != null) {
							offset += 12;
						}
						g.setColor(242, 245, 251);
						g.fillRect(left + offset + 1, top + y + 2 - rowHeight,
								g.getFont().stringWidth(getText(i)) + 3,
								rowHeight - 3);
						g.setColor(51, 85, 153);
						g.drawRect(left + offset, top + y + 1 - rowHeight, g
								.getFont().stringWidth(getText(i)) + 4,
								rowHeight - 2);
					}

					g.setColor(0, 0, 0);
					if (getId(i) != -1
							&& canvas.getImage(getId(i)) != null) {
						y -= rowHeight;
						// Display image
						g.drawImage(canvas.getImage(getId(i)), left
								+ indent, top + y + ((rowHeight - 12) / 2),
								Graphics.LEFT | Graphics.TOP);
						// Display item name
						g.drawString(getText(i), left + indent * 2 + 12, top
								+ y + (rowHeight / 2) - (fontHeight / 2),
								Graphics.LEFT | Graphics.TOP);
						if (getSubtext(i) != null && getSubtext(i).length() > 0) {
							// Add subtext
							g
									.drawString(getSubtext(i), left + this.width
											- 8, top + y + (rowHeight / 2)
											- (fontHeight / 2), Graphics.RIGHT
											| Graphics.TOP);
						}
					} else if (getText(i) == null) { // Item separator
						// Display separator space
						g.setColor(160, 160, 160);
						// Separators consume separatorHeight before their line is drawn.
						y -= separatorHeight;
						g.drawLine(left + 4, top + y + 1, left + this.width - 4,
								top + y + 1);
					} else {
						y -= rowHeight;
						// Display item name
						if (isDisabled(i)) {
							g.setColor(192, 192, 192);
						}
						g.drawString(getText(i), left + indent * 2, top + y
								+ (rowHeight / 2) - (fontHeight / 2),
								Graphics.LEFT | Graphics.TOP);
						if (getSubtext(i) != null && getSubtext(i).length() > 0) {
							// Add subtext
							g
									.drawString(getSubtext(i), left + this.width
											- 8, top + y + (rowHeight / 2)
											- (fontHeight / 2), Graphics.RIGHT
											| Graphics.TOP);
						}
					}

					i--;
				} else {
					break;
				}
			}
		}

		// Records the first visible row for moveUp and the up arrow; when no rows remain above,
		// this is 0.
		topIndex = i + 1;

		// Title bar

		if (mode == 21) {
			g.setColor(0xFF, 0x80, 0x80);
		} else {
			g.setColor(0xAA, 0xCC, 0xEE);
		}

		// The header is filled after the rows so it covers any row drawn into the header area.
		g.fillRect(left + 2, top + 2, this.width - 3, rowHeight - 2);

		// Display Title
		g.setColor(0, 0, 0);
		g.drawString(title, left + (this.width / 2), top + (rowHeight / 2)
				- (fontHeight / 2), Graphics.HCENTER | Graphics.TOP);

		if (mode != 23) {
			if (this.topIndex > 0) {
				MigMessengerCanvas.drawUpArrow(g, left + this.width - 8, top
						+ rowHeight + 3);
			}

			// The down arrow shows whenever bottomIndex is not the last row.
			if (this.bottomIndex < items.size() - 1) {
				MigMessengerCanvas.drawDownArrow(g, left + this.width - 11,
						top + this.height - 7);
			}
		}

		// Frame
		g.setColor(0, 0, 0);
		g.drawRect(left, top, this.width - 1, this.height - 1);
		g.drawRect(left, top, this.width, rowHeight);
	}

	private void paintPageDots(Graphics g, int left, int top) {
		// Fits as many 16-pixel dots as the width minus 10 allows and centres them, e.g. width 154
		// gives 9 dots spanning 144 pixels with a 5-pixel offset.
		int wid = this.width - 10;
		int iconWid = 16;

		int num = wid / iconWid;
		int width = num * iconWid;
		int offset = (this.width - width) / 2;

		int oleft = left + offset;
		int otop = top + this.height - 20;
		for (int i = 0; i < num; i++) {
			// The forward phase uses image 7 for the first pageIndex dots and the backward phase
			// uses it for the dots from pageIndex on; the rest use image 8.
			if (forward == true && i < pageIndex
					|| forward == false && i >= pageIndex) {
				g.drawImage(canvas.getImage(7), oleft + (iconWid * i),
						otop, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(canvas.getImage(8), oleft + (iconWid * i),
						otop, Graphics.LEFT | Graphics.TOP);
			}
		}

		// Each paint advances one dot; after the last dot the phase flips and counting restarts at
		// 1.
		pageIndex++;
		if (pageIndex > num) {
			forward = !forward;
			pageIndex = 1;
		}
	}

	// ANIMATION START

	public final synchronized void start() {
		// Calling start again replaces the thread field, so the earlier loop exits after its next
		// wake.
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stop() {
		// The loop sees this after its current sleep and ends.
		thread = null;
	}

	public final void run() {
		Thread me = Thread.currentThread();

		try {
			// Repaints once a second; an interrupt during the sleep also ends the loop through the
			// catch.
			while (me == thread) {
				canvas.repaint();

				Thread.sleep(1000);
			}

		} catch (Exception e) {
			// Error during sleep
		}
	}

	// ANIMATION END

}
