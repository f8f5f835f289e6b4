/*
 * Builds one form page from a page id and lets the user move through it and paint it. The
 * constructor picks the items for that id: read-only text lines (type 2), which are word-wrapped
 * into several lines, and selectable text fields, password fields, buttons and check boxes.
 * selectedIndex and topIndex are the shared state. moveDown and moveUp change the selection and
 * skip text lines. showSelected then moves topIndex until the selection fits, and paint draws
 * items from topIndex for as long as whole items fit. Fields count as two rows (a label and an
 * input box), and all other items count as one.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// A form or text page: read-only text lines, then fields, boxes and buttons.
public final class FormPanel {

	public String title;

	/**
	 * Chooses which items the constructor adds. Any id without its own case gets the default
	 * branch, which shows only the given text.
	 */
	public int pageId;

	/**
	 * The constructor moves this past any leading text lines, so a page that holds only text
	 * leaves it on its last line.
	 */
	public int selectedIndex = 0; // The index of the selected item

	/**
	 * Set by showSelected, by moveDown and moveUp when they wrap, and by scrollUp and scrollDown.
	 * paint starts drawing here.
	 */
	private int topIndex = 0; // The index of the first visible item

	private Vector items = new Vector();

	private MigMessengerCanvas canvas;

	/**
	 * Static, so every FormPanel shares the value set by the most recent constructor: the canvas
	 * font height plus 6 pixels.
	 */
	public static int rowHeight;

	/**
	 * The margin unit. Wrapped text gets screenWidth - 4 * indent, and fields start at 2 * indent.
	 */
	public static int indent = 4;

	// Item types: 0 text field, 1 password field, 2 text line, 5 button, 6 check box

	public FormPanel(MigMessengerCanvas c, String t, int id, String text) {
		canvas = c;
		title = t;
		pageId = id;
		// Set before any item is added, because visibleRows and the scroll methods divide by it.
		rowHeight = canvas.fontHeight + 6;
		switch (id) {
		case 1:
			addText("Mig Messenger");
			addText("Version " + Main.version);
			break;
		case 3:
			addItem(5, "Mig Messenger", null);
			addItem(5, "Mobile Number", null);
			addItem(5, "MSN", null);
			addItem(5, "Yahoo!", null);
			break;
		case 4:
			addItem(0, "mig33 Username", text);
			addBox("Share Mobile", "Share Mobile", false);
			addItem(5, "Add", null);
			break;
		case 5:
			addItem(1, "Password", null);
			addItem(0, "New Password", null);
			addItem(5, "Change", null);
			break;
		case 7:
			// Each box starts checked only when its setting reads exactly 1.
			addBox("MSN", "MSN", MigMessengerCanvas.getSetting(4) == 1);
			addBox("Yahoo!", "Yahoo!", MigMessengerCanvas.getSetting(5) == 1);
			addBox("Show offline contacts", "Show offline contacts", MigMessengerCanvas.getSetting(6) == 1);
			addItem(5, "Connect", null);
			break;
		case 8:
			addText(text + " would like to add you to their contact list.");
			addBox("Add to Contact List", "Add to Contact List", true);
			addBox("Share Mobile", "Share Mobile", true);
			addItem(5, "Allow", null);
			addItem(5, "Reject", null);
			break;
		case 9:
			addItem(0, "Display Name", null);
			addItem(0, "mig33 Username", null);
			addItem(0, "Mobile Number", null);
			addItem(0, "MSN Username", null);
			addItem(0, "Yahoo! ID", null);
			addItem(5, "Update", null);
			break;
		case 11:
		case 34:
			addItem(0, "Room Name", null);
			// Ids 11 and 34 share one layout, and only the button label differs.
			addItem(5, id == 11 ? "Create" : "Search", null);
			addItem(5, "Help?", null);
			break;
		case 13:
			addItem(0, "Server", null);
			addItem(0, "Port", null);
			addItem(5, "Connect", null);
			break;
		case 14:
		case 40:
			addItem(0, "Mobile Number", null);
			addItem(5, "Submit", null);
			break;
		case 15:
			addItem(0, "Username", null);
			addItem(1, "Password", null);
			addItem(5, "Login", null);
			addItem(5, "Register", null);
			addItem(5, "Forgot Password", null);
			addItem(5, "Connection Type", null);
			break;
		case 16:
			addItem(5, "Login", null);
			addItem(5, "Register", null);
			break;
		case 17:
			addItem(0, "Destination Number", null);
			addItem(0, "Origin Number", null);
			addItem(5, "Call", null);
			addItem(5, "Help?", null);
			break;
		case 20:
			// Without text, page 20 holds only its two buttons.
			if (text != null)
				addText(text);
			addItem(5, "Recharge", null);
			addItem(5, "Transfer credit", null);
			break;
		case 22:
			addText(text);
			addItem(0, "Username", null);
			addItem(1, "Password", null);
			addItem(5, "Save", null);
			break;
		case 23:
			addItem(0, "Mobile Number", null);
			addItem(0, "Your name", null);
			addItem(5, "Invite", null);
			break;
		case 25:
			addItem(5, "Voucher/Prepaid Card", null);
			addItem(5, "Credit Card", null);
			addItem(5, "Send Money", null);
			break;
		case 27:
			addItem(0, "Number", null);
			addItem(5, "Submit", null);
			addItem(5, "Help?", null);
			break;
		case 29:
			addItem(0, "Name on Card", null);
			addItem(0, "Credit Card Number", null);
			addItem(0, "Expiry Date (MMYY)", null);
			addItem(0, "Verification N0. (CVN)", null);
			addItem(5, "Recharge AUD$10", null);
			addItem(5, "Recharge AUD$20", null);
			addItem(5, "Recharge AUD$50", null);
			addItem(5, "Help?", null);
			break;
		case 31:
			addItem(0, "Username", null);
			addItem(0, "Password", null);
			addItem(0, "Mobile Number", null);
			addBox("I agree to the terms and conditions", "TC", false);
			addItem(5, "Submit", null);
			addItem(5, "Help?", null);
			break;
		case 38:
			addItem(0, "Recipient username", null);
			addItem(0, MigMessengerCanvas.amountLabel, null);
			addItem(5, "Transfer", null);
			addItem(5, "Help?", null);
			break;
		case 41:
			addItem(5, "Enter Code", null);
			addItem(5, "Resend Code", null);
			addItem(5, "Remind me later", null);
			break;
		case 42:
			addItem(5, "TCP", null);
			addItem(5, "HTTP", null);
			addItem(5, "Manual", null);
			break;
		default: // Help pages
			if (text != null)
				addText(text);
			break;
		}
		// Focuses the first selectable item. The size() - 1 bound stops the loop on the last item,
		// and an empty page never enters it.
		while (selectedIndex < items.size() - 1 && getType(selectedIndex) == 2)
			selectedIndex++;
	}

	private void addItem(int type, String label, String value) {
		// Every item added here is editable. type is 0, 1 or 5 in the calls above, and value is
		// the initial text (null for an empty field).
		items.addElement(new Option(this, true, label, type, value));
	}

	private void addBox(String label, String key, boolean checked) {
		// Check boxes pass their key in the position where addItem passes the value.
		items.addElement(new Option(this, true, checked, label, 6, key));
	}

	// Wraps the text into lines that fit the page, as ScrollList.wrapText does
	private void addText(String str) {
		// Widths are measured with the canvas measuring font, not the font that paint later sets.
		Font font = MigMessengerCanvas.measureGraphics.getFont();
		int width = MigMessengerCanvas.screenWidth - 4 * indent;
		String row = "";
		int start = 0;
		// Splits on single spaces and greedily packs words into rows. For example, "Version 1.0"
		// adds "Version" and then "1.0" to the same row if the two fit the width, which gives one
		// text line. An empty string still adds one empty line.
		while (start <= str.length()) {
			int space = str.indexOf(" ", start);
			String word = str.substring(start, space < 0 ? str.length() : space);
			// The length check makes a word wider than the page start its own row rather than be
			// split.
			if (row.length() > 0 && font.stringWidth(row + " " + word) <= width) {
				row = row + " " + word;
			} else {
				if (row.length() > 0)
					items.addElement(new Option(this, false, row, 2, null));
				row = word;
			}
			// The break after the last word keeps the loop from running again with start past the
			// end.
			if (space < 0)
				break;
			start = space + 1;
		}
		// Adds the last row, which the loop only builds up and never adds.
		items.addElement(new Option(this, false, row, 2, null));
	}

	private Option get(int i) {
		return (Option) items.elementAt(i);
	}

	public final int size() {
		return items.size();
	}

	public final int getType(int i) {
		return get(i).type;
	}

	public final String getLabel(int i) {
		return get(i).label;
	}

	public final String getValue(int i) {
		return get(i).value;
	}

	public final void setValue(int i, String s) {
		get(i).value = s;
	}

	// Fills the first two fields: the username and the password
	public final void setValues(String username, String password) {
		// Only fields of type 0 and 1 count, in page order. On page 15 the first gets the username
		// and the second the password. On page 22 the leading text lines are skipped.
		int n = 0;
		for (int i = 0; i < items.size() && n < 2; i++) {
			if (getType(i) == 0 || getType(i) == 1)
				setValue(i, n++ == 0 ? username : password);
		}
	}

	public final boolean isChecked(int i) {
		return get(i).checked;
	}

	public final void setChecked(int i, boolean checked) {
		get(i).checked = checked;
	}

	public final boolean isEditable(int i) {
		return get(i).editable;
	}

	public final void focus(int i) {
		selectedIndex = i;
		// Every change of selection goes through showSelected, so the selected item is kept on the
		// page.
		showSelected();
	}

	public final void moveDown() {
		int i = selectedIndex;
		do {
			// Wraps past the end and skips text lines. If no other item is selectable, the loop
			// stops back at the start.
			i = (i + 1) % items.size();
		} while (i != selectedIndex && getType(i) == 2);
		// Wrapping to an earlier item resets the page to the top, so leading text lines show
		// again. For example, with items text, field and button, moving down from index 2 lands on
		// index 1 and sets topIndex to 0.
		if (i < selectedIndex)
			topIndex = 0;
		focus(i);
	}

	public final void moveUp() {
		int i = selectedIndex;
		do {
			i = (i + items.size() - 1) % items.size();
		} while (i != selectedIndex && getType(i) == 2);
		// Wrapping to the bottom puts that item at the top of the page, and showSelected then
		// leaves topIndex there.
		if (i > selectedIndex)
			topIndex = i;
		focus(i);
		// If text lines sit just above the page and everything from item 0 through the selection
		// fits, the view goes back to the top. For example, with topIndex 1, a one-line text at 0
		// and a field at 1, the rows are 1 + 2 = 3, which fits and gives topIndex 0.
		if (topIndex > 0 && getType(topIndex - 1) == 2 && rowsBetween(0, selectedIndex) <= visibleRows())
			topIndex = 0;
	}

	public final void scrollUp() {
		if (topIndex > 0)
			topIndex--;
	}

	public final void scrollDown() {
		// Scrolls only while the items from topIndex to the end need more rows than the page
		// holds.
		if (rowsBetween(topIndex, items.size() - 1) > visibleRows())
			topIndex++;
	}

	private int rows(int i) {
		// Text and password fields take two rows, a label row and a box row, which matches the
		// extra rowHeight that paint adds for them.
		return getType(i) == 0 || getType(i) == 1 ? 2 : 1;
	}

	private int rowsBetween(int from, int to) {
		int n = 0;
		for (int i = from; i <= to; i++)
			n += rows(i);
		return n;
	}

	private int visibleRows() {
		// The whole rows that fit below the title bar, less a margin of one indent above and one
		// below. For example, (208 - 20 - 8) / 18 gives 10.
		return (MigMessengerCanvas.screenHeight - MigMessengerCanvas.contentTop - 2 * indent) / rowHeight;
	}

	// Scrolls so that the selected item is on the page
	private void showSelected() {
		if (selectedIndex < topIndex)
			topIndex = selectedIndex;
		// Moves topIndex down one item at a time until the items from topIndex through the
		// selection fit. A single item taller than the page stops the loop at the selection
		// itself.
		while (topIndex < selectedIndex && rowsBetween(topIndex, selectedIndex) > visibleRows())
			topIndex++;
	}

	public final void paint(Graphics g) {
		int width = MigMessengerCanvas.screenWidth;
		int top = MigMessengerCanvas.contentTop;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// This height centers text within each row, and it is separate from the font height that
		// set rowHeight.
		int fontHeight = MigMessengerCanvas.measureFontHeight(g);

		// Background and title bar
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, width, MigMessengerCanvas.screenHeight);
		g.setColor(0xAA, 0xCC, 0xEE);
		g.fillRect(0, 0, width, top);
		g.setColor(0, 0, 0);
		g.drawLine(0, top, width, top);
		g.drawString(title, width / 2, top / 2 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP);

		int y = top + indent;
		int bottom = MigMessengerCanvas.screenHeight - indent;
		int i = topIndex;
		// Stops before the first item that would not fit whole, leaving i on the first unpainted
		// item for the down arrow.
		for (; i < items.size() && y + rows(i) * rowHeight <= bottom; i++) {
			Option item = get(i);
			// Text lines are never drawn as selected, which covers a page where selectedIndex
			// rests on a text line.
			boolean selected = i == selectedIndex && item.type != 2;
			int textY = y + rowHeight / 2 - fontHeight / 2;
			g.setColor(0, 0, 0);
			switch (item.type) {
			case 0:
			case 1:
				g.drawString(item.label, indent * 2, textY, Graphics.LEFT | Graphics.TOP);
				// The label takes the first row, the box is drawn on the second, and the shared
				// step at the end of the loop adds the second row.
				y += rowHeight;
				g.setColor(selected ? 242 : 0xFF, selected ? 245 : 0xFF, selected ? 251 : 0xFF);
				g.fillRect(indent * 2, y + 1, width - indent * 4, rowHeight - 2);
				g.setColor(selected ? 51 : 160, selected ? 85 : 160, selected ? 153 : 160);
				g.drawRect(indent * 2, y + 1, width - indent * 4, rowHeight - 2);
				String value = item.value != null ? item.value : "";
				if (item.type == 1)
					value = "********************".substring(0, Math.min(20, value.length()));
				g.setColor(0, 0, 0);
				// Clips the value to the box's inner width so it does not spill past the border.
				g.drawString(MigMessengerCanvas.truncateText(value, width - indent * 6, g), indent * 3, y + rowHeight / 2 - fontHeight / 2, Graphics.LEFT | Graphics.TOP);
				break;
			case 5:
				// A button is as wide as its label plus 12 pixels and is centered on the page.
				int w = g.getFont().stringWidth(item.label) + 12;
				g.setColor(selected ? 242 : 0xAA, selected ? 245 : 0xCC, selected ? 251 : 0xEE);
				g.fillRect((width - w) / 2, y + 1, w, rowHeight - 2);
				g.setColor(selected ? 51 : 0, selected ? 85 : 0, selected ? 153 : 0);
				g.drawRect((width - w) / 2, y + 1, w, rowHeight - 2);
				g.setColor(0, 0, 0);
				g.drawString(item.label, width / 2, textY, Graphics.HCENTER | Graphics.TOP);
				break;
			case 6:
				// The box side is half a row plus 2. The tick is two lines that meet at the middle
				// of the box.
				int box = rowHeight / 2 + 2;
				int boxY = y + (rowHeight - box) / 2;
				g.drawRect(indent * 2, boxY, box, box);
				if (item.checked) {
					g.drawLine(indent * 2 + 2, boxY + box / 2, indent * 2 + box / 2, boxY + box - 2);
					g.drawLine(indent * 2 + box / 2, boxY + box - 2, indent * 2 + box - 2, boxY + 2);
				}
				if (selected) {
					g.setColor(51, 85, 153);
					g.drawRect(indent * 3 + box, y + 1, g.getFont().stringWidth(item.label) + 4, rowHeight - 2);
					g.setColor(0, 0, 0);
				}
				g.drawString(item.label, indent * 3 + box + 2, textY, Graphics.LEFT | Graphics.TOP);
				break;
			default:
				g.drawString(item.label, indent * 2, textY, Graphics.LEFT | Graphics.TOP);
				break;
			}
			y += rowHeight;
		}

		// The arrows show whether items lie above topIndex or below the last item drawn.
		if (topIndex > 0)
			MigMessengerCanvas.drawUpArrow(g, width - 8, top + 3);
		if (i < items.size())
			MigMessengerCanvas.drawDownArrow(g, width - 11, bottom - 7);
	}
}
