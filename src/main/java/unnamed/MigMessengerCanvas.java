/*
 * Runs the whole user interface of a MIDP messaging client on one Canvas. It paints the current
 * form, contact list or chat, places the soft-key commands, reacts to keys and commands, and
 * passes user requests on to a ServerLink. Two integers steer everything: currentPage picks the
 * full-screen form or list, and screenState picks an overlay menu or dialog through getActiveMenu,
 * with 0 meaning none. Handlers mostly change these two values and call repaint; paint then builds
 * the matching FormPanel on demand and re-adds the fitting commands, and the FIRE key replays the
 * default command that paint chose. pendingAction records why a text box or dialog was opened, so
 * the shared Continue, Send and Back handlers know which step comes next, while small settings
 * live in RMS record stores and a background thread toggles a blink flag.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MigMessengerCanvas extends Canvas implements CommandListener, Runnable{

	/**
	 * Canvas width, read once in the constructor; a later size change is not picked up.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Y coordinate where the content area starts, below a header strip one font line plus 4 pixels
	 * tall; a font height of 12 gives 16.
	 */
	public static int contentTop;

	/**
	 * Height left for content, screenHeight minus contentTop; a 208-pixel screen with contentTop
	 * 16 leaves 192.
	 */
	public static int contentHeight;

	/**
	 * Pending contact requests. While the vector is non-empty, paint on page 10 or 6 turns element
	 * 0 into a Contact Request page (8), and the Allow and Reject handlers read firstElement().
	 */
	public Vector requests = new Vector();

	private Main midlet;

	/**
	 * Open conversations. Its selected index is -1 while the contact list, not a chat, is on
	 * screen; paint, the back handler and the chat menu all test that value.
	 */
	public ContactList contactList = null;

	private ContactListView contactListView = null;

	/**
	 * Form for the current page. paint replaces it whenever its pageId differs from currentPage,
	 * so values typed into a form are lost once another form page is painted.
	 */
	public FormPanel currentPanel = null;

	/**
	 * Second form slot for the pages that paint draws with requestPanel (about, contact request
	 * and the others in that case list), so currentPanel stays intact underneath; Close on page 18
	 * returns to currentPanel.pageId.
	 */
	public FormPanel requestPanel = null;

	/**
	 * Group captured when Rename Group or Delete Group starts, read again when the text box or
	 * confirm dialog finishes the action.
	 */
	public ContactEntry selectedGroup;

	/**
	 * Contact captured when a menu action starts (chat, details, delete, move, SMS), read again
	 * when the action finishes in a later command.
	 */
	public ListItem selectedContact;

	/**
	 * Room list filled as AttributeList entries; showChatRooms shows attribute 1 as the name and
	 * attributes 4 and 3 as "(4/3)".
	 */
	public Vector chatRooms = new Vector();

	/**
	 * Number of startBlink calls not yet matched by stopBlink; read and written under this
	 * object's monitor.
	 */
	public int unseenCount = 0;

	public boolean blinkEnabled = false;

	/**
	 * Selects which external IM network the setup form, IM menu and sign-in requests address: 1 or
	 * 2. connectNetwork sets 3 after starting the second network, so it is not restarted.
	 */
	public int networkType = 1;

	public static String ownNumber;

	/**
	 * Gates Make Call and Send SMS; when false those menu entries open an activation prompt
	 * instead.
	 */
	public static boolean activated;

	/**
	 * Only when true do contacts' network IDs for this network appear as choices in the Chat
	 * chooser.
	 */
	public boolean msnEnabled = false;

	public boolean yahooEnabled = false;

	/**
	 * Text shown by afterAnnouncement after login for kinds 0 and 1.
	 */
	public static String announcement = null;

	/**
	 * Shown once as an Info dialog by the next paint that is not covered by the text box, then
	 * cleared.
	 */
	public static String infoMessage = null;

	public static String lastError = null;

	public static String currency = null;

	/**
	 * Supplies the first-read default of setting 4 and decides whether Remove IM is enabled for
	 * network 1.
	 */
	public static boolean msnLinked = false;

	public static boolean yahooLinked = false;

	public boolean showOfflineContacts = false;

	/**
	 * One-based page of the chat room list; showChatRooms resets it to 1 and menu values 4 and 5
	 * step it up or down.
	 */
	public int chatRoomPage = 1;

	/**
	 * Search term reused when paging through room results; null for the general list.
	 */
	private String chatRoomName;

	/**
	 * Where the IM setup flow returns: 1 during the post-login setup (page 7), 2 when reached from
	 * the IM menu, 3 while removing an IM. Back on page 22 and error dialogs on page 7 branch on
	 * it.
	 */
	public int inviteState = 1;

	private Thread worker;

	/**
	 * Cached images keyed by Integer id: 100 holds /k.png from the constructor, other ids hold
	 * 12x12 tiles cut by getImage.
	 */
	public static Hashtable imageCache = new Hashtable();

	/**
	 * Flipped every 750 ms by run() while blinking; readers use it to alternate the header
	 * drawing.
	 */
	public boolean blinkState = false;

	/**
	 * Active overlay: 0 means none, other values pick a menu or dialog in getActiveMenu and decide
	 * which commands paint adds and what Back does.
	 */
	public int screenState = 0;

	/**
	 * Records why the current text box or dialog was opened; the Continue, Send and Back handlers
	 * switch on it to pick the next step.
	 */
	public static int pendingAction = 0;

	/**
	 * Last TextBox shown; handlers compare it with display.getCurrent() to know whether the user
	 * is editing text.
	 */
	private TextBox inputBox;

	public Display display;

	/**
	 * Inset in pixels of the white content frame and its border lines inside the content area.
	 */
	public static int margin = 2;

	/**
	 * Carries text between two consecutive steps: the SMS body until the number is entered, the
	 * mobile number until the display name is entered, or a username until a group is chosen.
	 */
	public static String pendingText = "";

	public static String callbackNumber = "";

	/**
	 * Accept-request flag that also serves as a marker: set before the activation detour so that
	 * Remind me later and action 18 return to the contact list instead of calling
	 * afterAnnouncement.
	 */
	private static boolean addToContactList = false;

	private static boolean shareMobile = false;

	/**
	 * Page shown by paint; changed through setPage.
	 */
	public static int currentPage;

	public static String balance = "";

	/**
	 * IM details message (906) that collects login attributes for one or both networks; while
	 * null, Add/Edit IM first asks the server for the details.
	 */
	public AttributeList pendingRequest = null;

	private Command closeCommand;

	private Command menuCommand;

	private Command writeCommand;

	private Command backCommand;

	private Command selectCommand;

	private Command continueCommand;

	private Command sendCommand;

	private Command editCommand;

	private Command finishCommand;

	private Command exitCommand;

	/**
	 * Command run when FIRE is pressed; paint and the text box helpers set it each time they place
	 * commands.
	 */
	private Command defaultCommand;

	private Command unblockCommand;

	/**
	 * Command with a blank label that commandAction ignores; paint adds it next to Back or Close
	 * to fill the other soft-key slot.
	 */
	private Command blankCommand;

	/**
	 * Fixed menus built once in the constructor; only entry 0 (chat and contact menus) and the
	 * settings values are rewritten later.
	 */
	private ScrollList chatMenu;

	private ScrollList contactMenu;

	private ScrollList settingsMenu;

	private ScrollList addContactMenu;

	private ScrollList groupMenu;

	/**
	 * Confirm dialog shown in screenState 22; its returnState tells Back where to go.
	 */
	public ScrollList confirmMenu;

	/**
	 * Menu rebuilt for each dynamic list (rooms, presence, IMs, chat options and more);
	 * getActiveMenu returns it for every positive screenState it does not map to a fixed menu.
	 */
	public ScrollList currentMenu;

	public ScrollList warningMenu = null;

	public ScrollList errorMenu = null;

	public ScrollList infoMenu = null;

	/**
	 * Label of the amount field; validation compares labels against this value, so the form must
	 * use the same text.
	 */
	public static String amountLabel = "Amount (AUD$)";

	private ServerLink connection;

	/**
	 * Graphics of a 1x1 off-screen image, used to measure text with a font without waiting for a
	 * paint call.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();

	public int fontHeight = 0;

	/**
	 * Builds the fixed menus, starts the network link, chooses the first page from stored
	 * credentials and finally starts the blink thread; the static geometry fields are only valid
	 * after this runs.
	 */
	public MigMessengerCanvas(Main midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Font must be set before measuring, because measureFontHeight reads the font from the
		// Graphics.
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		fontHeight = measureFontHeight(measureGraphics);
		contentTop = fontHeight + 4;
		contentHeight = screenHeight - contentTop;
		// The view is created first because the ContactList constructor takes it.
		contactListView = new ContactListView(this);
		contactList = new ContactList(this, contactListView);
		// OK-type commands go to one soft key and BACK-type ones to the other; paint adds only the
		// ones that fit the current page.
		sendCommand = new Command("Send", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		continueCommand = new Command("Continue", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		blankCommand = new Command(" ", Command.OK, 1);
		writeCommand = new Command("Write", Command.BACK, 1);
		closeCommand = new Command("Close", Command.BACK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.BACK, 1);
		setCommandListener(this);
		display = Display.getDisplay(midlet);
		// On a load failure id 100 stays absent from the cache, so getImage(100) returns null.
		try {
			imageCache.put(new Integer(100), Image.createImage("/k.png"));
		} catch (Exception localException) {
		}
		// Entry order is fixed: commandAction rewrites entry 0 by index, and the select handler
		// recognises entries only by their text, so a renamed label must be renamed in the
		// matching compareTo string too.
		chatMenu = new ScrollList(this, 1, "Menu", 0);
		chatMenu.addItem(-1, "Chat", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		chatMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		chatMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		chatMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "My Account", (byte)1, null, -1);
		chatMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		chatMenu.addItem(-1, "View Details", (byte)1, null, -1);
		chatMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
		chatMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
		chatMenu.addItem(-1, null, (byte)1, null, -1);
		chatMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		chatMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		chatMenu.addItem(-1, "Settings", (byte)1, null, -1);
		chatMenu.addItem(-1, "Exit", (byte)1, null, -1);
		// Menu for a group row; entry 0 becomes Expand or Collapse when the menu opens.
		contactMenu = new ScrollList(this, 2, "Menu", 0);
		contactMenu.addItem(-1, "Collapse", (byte)1, null, -1);
		contactMenu.addItem(-1, null, (byte)1, null, -1);
		contactMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		contactMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		contactMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		contactMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		contactMenu.addItem(-1, null, (byte)1, null, -1);
		contactMenu.addItem(-1, "My Account", (byte)1, null, -1);
		contactMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		contactMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
		contactMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
		contactMenu.addItem(-1, null, (byte)1, null, -1);
		contactMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		contactMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		contactMenu.addItem(-1, "Settings", (byte)1, null, -1);
		contactMenu.addItem(-1, "Exit", (byte)1, null, -1);
		// Menu for the third row type; its first entry opens the room list.
		groupMenu = new ScrollList(this, 10, "Menu", 0);
		groupMenu.addItem(-1, "Join Chat Rooms", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
		groupMenu.addItem(-1, null, (byte)1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte)1, null, -1);
		// Entries 0, 1 and 3 (Auto Login, Sound, Current Conn.) are later rewritten by index, so
		// inserting entries before index 3 means updating those indexes.
		settingsMenu = new ScrollList(this, 3, "Settings", 0);
		// Auto Login and Sound store 1 for ON and 2 for OFF; a fresh store reads as 1, so both
		// start ON.
		settingsMenu.addItem(-1, "Auto Login", (byte)1, getSetting(1) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Sound", (byte)1, getSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
		settingsMenu.addItem(-1, "About Mig Messenger", (byte)1, null, -1);
		// The link is started before any login attempt, because login and every later request go
		// through it.
		connection = new ServerLink(this, midlet, contactListView, contactList);
		connection.start();
		// With stored credentials the login page is prefilled; Auto Login 1 logs in at once, 2
		// clears the password field and leaves the user to log in.
		if (ServerLink.loadCredentials()) {
			currentPanel = new FormPanel(this, "Mig Messenger", 15, null);
			currentPanel.setValues(ServerLink.credentials[0], ServerLink.credentials[1]);
			setPage(15);
			if (getSetting(1) == 1) {
				showWarning("Login", 0, "Connecting...");
				connection.login(ServerLink.credentials[0], ServerLink.credentials[1]);
			} else if (getSetting(1) == 2) {
				currentPanel.setValues(ServerLink.credentials[0], null);
			}
		} else {
			// Without credentials the app opens on page 42, whose title is chosen by paint from
			// the previous panel.
			currentPanel = new FormPanel(this, "Mig Messenger", 42, null);
			setPage(42);
		}
		// Started last so run() never sees a half-built canvas.
		worker = new Thread(this);
		worker.start();
	}

	public static int measureFontHeight(Graphics g) {
		// Uses the baseline position as line height unless it is 4 or less, then the full font
		// height; a font with baseline 3 and height 11 yields 11.
		int baseline = g.getFont().getBaselinePosition();
		if (baseline <= 4) {
			baseline = g.getFont().getHeight();
		}
		return baseline;
	}

	// Icons are 12x12 tiles cut from /j.png and cached by id.
	public final Image getImage(int id) {
		// Each case follows one pattern: on a cache miss cut the tile whose top-left corner is at
		// the given sheet offset, then return the cached tile. Offsets step by 12, so (24, 36) is
		// column 3, row 4. Paired ids such as 9 and 24 share a tile but are cached under separate
		// keys, so it is cut once per id.
		Integer key = new Integer(id);
		switch (id) {
		case 2:
			if (imageCache.get(key) == null) {
				cacheImage(0, 0, key);
			}
			return (Image)imageCache.get(key);
		case 5:
			if (imageCache.get(key) == null) {
				cacheImage(12, 12, key);
			}
			return (Image)imageCache.get(key);
		case 6:
			if (imageCache.get(key) == null) {
				cacheImage(12, 0, key);
			}
			return (Image)imageCache.get(key);
		case 7:
			if (imageCache.get(key) == null) {
				cacheImage(12, 24, key);
			}
			return (Image)imageCache.get(key);
		case 8:
			if (imageCache.get(key) == null) {
				cacheImage(12, 36, key);
			}
			return (Image)imageCache.get(key);
		case 9:
		case 24:
			if (imageCache.get(key) == null) {
				cacheImage(24, 48, key);
			}
			return (Image)imageCache.get(key);
		case 10:
		case 25:
			if (imageCache.get(key) == null) {
				cacheImage(24, 0, key);
			}
			return (Image)imageCache.get(key);
		case 11:
		case 26:
			if (imageCache.get(key) == null) {
				cacheImage(24, 12, key);
			}
			return (Image)imageCache.get(key);
		case 12:
		case 27:
			if (imageCache.get(key) == null) {
				cacheImage(24, 24, key);
			}
			return (Image)imageCache.get(key);
		case 13:
		case 28:
			if (imageCache.get(key) == null) {
				cacheImage(24, 36, key);
			}
			return (Image)imageCache.get(key);
		case 14:
			if (imageCache.get(key) == null) {
				cacheImage(36, 48, key);
			}
			return (Image)imageCache.get(key);
		case 15:
			if (imageCache.get(key) == null) {
				cacheImage(36, 0, key);
			}
			return (Image)imageCache.get(key);
		case 16:
			if (imageCache.get(key) == null) {
				cacheImage(36, 12, key);
			}
			return (Image)imageCache.get(key);
		case 17:
			if (imageCache.get(key) == null) {
				cacheImage(36, 24, key);
			}
			return (Image)imageCache.get(key);
		case 18:
			if (imageCache.get(key) == null) {
				cacheImage(36, 36, key);
			}
			return (Image)imageCache.get(key);
		case 19:
			if (imageCache.get(key) == null) {
				cacheImage(72, 48, key);
			}
			return (Image)imageCache.get(key);
		case 20:
			if (imageCache.get(key) == null) {
				cacheImage(72, 0, key);
			}
			return (Image)imageCache.get(key);
		case 21:
			if (imageCache.get(key) == null) {
				cacheImage(72, 12, key);
			}
			return (Image)imageCache.get(key);
		case 22:
			if (imageCache.get(key) == null) {
				cacheImage(72, 24, key);
			}
			return (Image)imageCache.get(key);
		case 23:
			if (imageCache.get(key) == null) {
				cacheImage(72, 36, key);
			}
			return (Image)imageCache.get(key);
		case 42:
			if (imageCache.get(key) == null) {
				cacheImage(12, 48, key);
			}
			return (Image)imageCache.get(key);
		case 43:
			if (imageCache.get(key) == null) {
				cacheImage(60, 48, key);
			}
			return (Image)imageCache.get(key);
		case 44:
			if (imageCache.get(key) == null) {
				cacheImage(48, 0, key);
			}
			return (Image)imageCache.get(key);
		case 45:
			if (imageCache.get(key) == null) {
				cacheImage(48, 12, key);
			}
			return (Image)imageCache.get(key);
		case 46:
			if (imageCache.get(key) == null) {
				cacheImage(48, 24, key);
			}
			return (Image)imageCache.get(key);
		case 47:
			if (imageCache.get(key) == null) {
				cacheImage(48, 36, key);
			}
			return (Image)imageCache.get(key);
		case 48:
			if (imageCache.get(key) == null) {
				cacheImage(48, 48, key);
			}
			return (Image)imageCache.get(key);
		case 49:
			if (imageCache.get(key) == null) {
				cacheImage(60, 12, key);
			}
			return (Image)imageCache.get(key);
		case 50:
			if (imageCache.get(key) == null) {
				cacheImage(60, 0, key);
			}
			return (Image)imageCache.get(key);
		case 51:
			if (imageCache.get(key) == null) {
				cacheImage(60, 24, key);
			}
			return (Image)imageCache.get(key);
		case 52:
			if (imageCache.get(key) == null) {
				cacheImage(60, 36, key);
			}
			return (Image)imageCache.get(key);
		case 71:
			if (imageCache.get(key) == null) {
				cacheImage(0, 12, key);
			}
			return (Image)imageCache.get(key);
		case 72:
			if (imageCache.get(key) == null) {
				cacheImage(0, 24, key);
			}
			return (Image)imageCache.get(key);
		case 73:
			if (imageCache.get(key) == null) {
				cacheImage(0, 36, key);
			}
			return (Image)imageCache.get(key);
		case 74:
			if (imageCache.get(key) == null) {
				cacheImage(0, 48, key);
			}
			return (Image)imageCache.get(key);
		// Never cut here; only the constructor fills this key.
		case 100:
			return (Image)imageCache.get(key);
		// Unknown ids return null, so callers must cope with a missing icon.
		default:
			return null;
		}
	}

	private static void cacheImage(int x, int y, Integer id) {
		// Loads the whole sheet again on every cache miss and draws it shifted by (-x, -y) into a
		// fresh 12x12 image, so only sheet pixels x..x+11 and y..y+11 land in the tile; the sheet
		// itself is not kept.
		Image image = null;
		try {
			image = Image.createImage("/j.png");
		} catch (Exception localException) {
		}
		Image tile = Image.createImage(12, 12);
		Graphics g = tile.getGraphics();
		g.drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
		imageCache.put(id, tile);
	}

	public final void startBlink() {
		// Counts one more unseen item and wakes run(), which may be in wait(30000); notify needs
		// this monitor, hence the synchronized block.
		synchronized (this) {
			unseenCount += 1;
			blinkEnabled = true;
			try {
				notify();
			} catch (Exception localException) {
			}
		}
	}

	public final void stopBlink() {
		// Blinking ends only when the count drops to zero or below, so three startBlink calls need
		// three stopBlink calls; no notify is sent, and run() sees the cleared flag after its
		// current 750 ms sleep.
		synchronized (this) {
			unseenCount -= 1;
			if (unseenCount <= 0) {
				blinkEnabled = false;
			}
		}
	}

	public static void setPage(int id) {
		// Only records the page; nothing is built until the next paint creates the FormPanel for
		// it. Being static, it can be called without a canvas reference.
		currentPage = id;
	}

	public final void paint(Graphics g) {
		// A queued contact request takes over the screen only from the contact list or a chat,
		// never from a form being filled in.
		if ((!requests.isEmpty()) && ((currentPage == 10) || (currentPage == 6)))
		{
			synchronized (requests) {
				// requests is locked while element 0 is read, so concurrent changes to the vector
				// do not interleave; the request text becomes the panel's extra argument and any
				// overlay is cleared.
				requestPanel = new FormPanel(this, "Contact Request", 8, requests.elementAt(0).toString());
				setPage(8);
				screenState = 0;
			}
		} else if ((infoMessage != null) && (display.getCurrent() != inputBox)) {
			showPanel(infoMessage, 43, "Info", screenState, currentPage, 20);
			// Cleared right away so the dialog is created once and not on every repaint.
			infoMessage = null;
		}
		// Pages 10 (contact list) and 6 (chat) draw the list branch below; all other pages draw a
		// FormPanel.
		if ((currentPage != 10) && (currentPage != 6)) {
			// Forms are built on demand: a setPage call takes effect here on the next paint. Pages
			// without a case keep the old panel, which then has a different pageId.
			if ((currentPanel == null) || (currentPanel.pageId != currentPage)) {
				switch (currentPage) {
				case 3:
					currentPanel = new FormPanel(this, "Add Contact", currentPage, null);
					break;
				case 4:
					currentPanel = new FormPanel(this, "Add mig33 contact", currentPage, null);
					break;
				case 5:
					currentPanel = new FormPanel(this, "Change Password", currentPage, null);
					break;
				case 7:
					currentPanel = new FormPanel(this, "IM Connection", currentPage, null);
					break;
				case 9:
					currentPanel = new FormPanel(this, "Contact Details", currentPage, null);
					break;
				case 11:
					currentPanel = new FormPanel(this, "Create Room", currentPage, null);
					break;
				case 13:
					currentPanel = new FormPanel(this, "Connection Type", currentPage, null);
					break;
				case 14:
					currentPanel = new FormPanel(this, "Forgot Password", currentPage, null);
					break;
				case 15:
					currentPanel = new FormPanel(this, "Login", currentPage, null);
					// Credentials are reloaded so the form shows the stored username; the password
					// is filled only while Auto Login is 1.
					ServerLink.loadCredentials();
					currentPanel.setValues(ServerLink.credentials[0], getSetting(1) == 1 ? ServerLink.credentials[1] : null);
					break;
				case 16:
					currentPanel = new FormPanel(this, "Welcome to Mig Messenger", currentPage, null);
					break;
				case 17:
					currentPanel = new FormPanel(this, "Make Call", currentPage, null);
					break;
				case 20:
					currentPanel = new FormPanel(this, "My Account", currentPage, null);
					break;
				case 22:
					// The same page 22 serves both networks; networkType picks the title and the
					// extra argument.
					currentPanel = new FormPanel(this, networkType == 1 ? "MSN Setup" : "Yahoo! Setup", currentPage, networkType == 1 ? "MSN" : "Yahoo!");
					break;
				case 23:
					currentPanel = new FormPanel(this, "Invite Friend", currentPage, null);
					break;
				case 25:
					currentPanel = new FormPanel(this, "Recharge", currentPage, null);
					break;
				case 27:
					currentPanel = new FormPanel(this, "Voucher/Prepaid Card", currentPage, null);
					break;
				case 29:
					currentPanel = new FormPanel(this, "Credit Card", currentPage, null);
					break;
				case 31:
					currentPanel = new FormPanel(this, "Registration", currentPage, null);
					break;
				case 34:
					currentPanel = new FormPanel(this, "Search Room", currentPage, null);
					break;
				case 38:
					currentPanel = new FormPanel(this, "Transfer credit", currentPage, null);
					break;
				case 40:
					currentPanel = new FormPanel(this, "Resend Code", currentPage, null);
					break;
				case 41:
					currentPanel = new FormPanel(this, "Activate Account", currentPage, null);
					break;
				case 42:
					// Reads the previous panel before replacing it: coming from the login page
					// (15) the title becomes "Connection Type", otherwise "Mig Messenger".
					// Commands later branch on this title.
					currentPanel = new FormPanel(this, currentPanel.pageId == 15 ? "Connection Type" : "Mig Messenger", currentPage, null);
					break;
				default:
					break;
				}
			}
			// The second slot is rebuilt only for pages 8 and 1; the other read-only pages reuse
			// whatever requestPanel already holds.
			if ((requestPanel == null) || (requestPanel.pageId != currentPage)) {
				if (currentPage == 8) {
					requestPanel = new FormPanel(this, "Contact Request", currentPage, " ");
				} else if (currentPage == 1) {
					requestPanel = new FormPanel(this, "About Mig Messenger", currentPage, null);
				}
			}
			// This case list must match the one in keyPressed and the Close list in the command
			// code, or a page would draw one panel and scroll another.
			switch (currentPage) {
			case 1:
			case 8:
			case 12:
			case 18:
			case 26:
			case 28:
			case 32:
			case 35:
			case 37:
			case 39:
				requestPanel.paint(g);
				break;
			default:
				currentPanel.paint(g);
				break;
			}
		} else {
			// Header first, then the framed content area: a light blue fill, a white inner box
			// inset by margin, and a clip so list or chat drawing stays inside.
			contactList.paint(g);

			g.setColor(142, 179, 231);
			g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
			g.setColor(255, 255, 255);
			g.fillRect(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);
			g.setClip(margin, contentTop + margin, screenWidth - 2 * margin, contentHeight - 2 * margin);

			// -1 means no chat is open, so the contact list is drawn; otherwise the selected chat
			// draws itself.
			if (contactList.selected == -1) {
				contactListView.paint(g);
			} else {
				contactList.getItem(contactList.selected).paint(g);
			}

			// Darker left and top edges, lighter right and bottom edges give the frame a sunken
			// look.
			g.setColor(51, 85, 153);
			g.drawLine(margin, contentTop + contentHeight - margin, margin, contentTop + margin);
			g.drawLine(margin, contentTop + margin, screenWidth - margin, contentTop + margin);
			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - margin, contentTop + margin, screenWidth - margin, contentTop + contentHeight - margin);
			g.drawLine(screenWidth - margin, contentTop + contentHeight - margin, margin, contentTop + contentHeight - margin);
		}
		// Grey drop shadow for the overlay menu, offset 3 pixels right and down.
		g.setColor(160, 160, 160);

		ScrollList activeMenu;
		if ((activeMenu = getActiveMenu()) != null) {
			// Centres the menu in the content area; with screenWidth 176 and a menu 120 wide, x is
			// 28 and the shadow starts at 31.
			g.fillRect((screenWidth - activeMenu.width) / 2 + 3, (contentHeight - activeMenu.height) / 2 + contentTop + 3, activeMenu.width, activeMenu.height);
			g.setClip((screenWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + contentTop, activeMenu.width, activeMenu.height);
			activeMenu.paint(g);
		}
		// Every paint removes all commands and adds back only those that fit the current overlay
		// or page, so command placement always follows the latest state.
		removeCommand(selectCommand);
		removeCommand(menuCommand);
		removeCommand(writeCommand);
		removeCommand(closeCommand);
		removeCommand(finishCommand);
		removeCommand(editCommand);
		removeCommand(continueCommand);
		removeCommand(exitCommand);
		removeCommand(backCommand);
		removeCommand(unblockCommand);
		removeCommand(blankCommand);
		// An open overlay decides the commands, and the page below is ignored.
		if (screenState > 0) {
			switch (screenState) {
			case 8:
				addCommand(finishCommand);
				defaultCommand = finishCommand;
				break;
			case 20:
				addCommand(continueCommand);
				defaultCommand = continueCommand;
				// Returns early, so the info dialog gets Continue and no Back.
				return;
			case 21:
			case 23:
			case 33:
				// Blank and Back go together for dialogs that can only be dismissed.
				addCommand(blankCommand);
				addCommand(backCommand);
				defaultCommand = backCommand;
				break;
			case 22:
				addCommand(continueCommand);
				defaultCommand = continueCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				defaultCommand = unblockCommand;
				break;
			default:
				addCommand(selectCommand);
				defaultCommand = selectCommand;
				break;
			}
			addCommand(backCommand);
			return;
		}
		// With no overlay, the page decides the commands.
		switch (currentPage) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 32:
		case 35:
		case 37:
		case 39:
			addCommand(blankCommand);
			addCommand(closeCommand);
			defaultCommand = closeCommand;
			return;
		case 3:
		case 4:
		case 5:
		case 7:
		case 9:
		case 11:
		case 13:
		case 14:
		case 15:
		case 17:
		case 20:
		case 22:
		case 23:
		case 25:
		case 27:
		case 29:
		case 31:
		case 34:
		case 38:
		case 40:
		case 41:
		case 42:
			// Type 5 marks a button item: Continue activates it, while other items get Edit.
			if (currentPanel.getType(currentPanel.selectedIndex) == 5) {
				addCommand(continueCommand);
				defaultCommand = continueCommand;
			} else {
				addCommand(editCommand);
				defaultCommand = editCommand;
			}
			// Back is left out on entry and setup pages (41, 15, 7, 42) that have no earlier page.
			if ((currentPage != 41) && (currentPage != 15) && (currentPage != 7) && (currentPage != 42)) {
				addCommand(backCommand);
			}
			// Net effect: Exit on page 15 and on page 42 titled "Mig Messenger"; Back on page 42
			// titled "Connection Type"; neither on the other form pages.
			if ((currentPage != 15) && ((currentPage != 42) || (!currentPanel.title.equals("Mig Messenger")))) {
				if ((currentPage == 42) && (currentPanel.title.equals("Connection Type"))) {
					addCommand(backCommand);
				}
				break;
			}
			addCommand(exitCommand);
			return;
		case 6:
			addCommand(menuCommand);
			addCommand(writeCommand);
			defaultCommand = writeCommand;
			return;
		case 8:
			if (requestPanel.getType(requestPanel.selectedIndex) == 5) {
				addCommand(continueCommand);
				defaultCommand = continueCommand;
			} else {
				addCommand(editCommand);
				defaultCommand = editCommand;
			}
			addCommand(backCommand);
			return;
		case 10:
			addCommand(menuCommand);
			defaultCommand = menuCommand;
			return;
		case 16:
			addCommand(continueCommand);
			addCommand(exitCommand);
			defaultCommand = continueCommand;
			return;
		default:
			break;
		}
	}

	public static int getTransportType() {
		RecordStore recordStore = null;
		try {
			// The store named "TCP" keeps the transport type as decimal text in record 1; an empty
			// store or any read or parse error yields -1.
			recordStore = RecordStore.openRecordStore("TCP", true);

			if (recordStore.getNumRecords() == 0) {
				return -1;
			}
			return Integer.parseInt(new String(recordStore.getRecord(1)));
		} catch (Exception localException1) {
			return -1;
		}
		finally {
			closeStore(recordStore);
		}
	}

	public static void saveTransportType(int type) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("TCP", true);

			byte[] data = Integer.toString(type).getBytes();
			// The first write adds the record, which in a fresh store gets id 1; later writes
			// replace record 1.
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception localException1) {
		}
		finally {
			closeStore(recordStore);
		}
	}

	public static int getSetting(int type) {
		// Default returned when the store is empty or reading fails.
		int value = 1;
		RecordStore recordStore = null;
		try {
			// Each setting has its own store. An unlisted type leaves recordStore null; the
			// resulting exception is swallowed and 1 is returned.
			switch (type) {
			case 1:
				recordStore = RecordStore.openRecordStore("Auto Login", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Sound", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("Show offline contacts", true);
				break;
			default:
				break;
			}

			// First read writes the default back, so later reads and saveSetting find record 1:
			// types 1 and 2 default to 1, 4 and 5 follow the linked flags, 6 defaults to 0.
			if (recordStore.getNumRecords() == 0) {
				if (type == 4) {
					value = msnLinked ? 1 : 0;
				} else if (type == 5) {
					value = yahooLinked ? 1 : 0;
				} else if (type == 6) {
					value = 0;
				}
				byte[] data = String.valueOf(value).getBytes();

				recordStore.addRecord(data, 0, data.length);
			} else {
				value = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		} catch (Exception localException1) {
		}
		finally {
			closeStore(recordStore);
		}
		return value;
	}

	private static void saveSetting(int type, int value) {
		RecordStore recordStore = null;
		try {
			switch (type) {
			case 1:
				recordStore = RecordStore.openRecordStore("Auto Login", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Sound", true);
				break;
			case 4:
				recordStore = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				recordStore = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				recordStore = RecordStore.openRecordStore("Show offline contacts", true);
				break;
			default:
				break;
			}

			byte[] data = String.valueOf(value).getBytes();
			// Overwrites record 1 only, so getSetting must have created it first; otherwise the
			// exception is swallowed and nothing is stored.
			recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception localException1) {
		}
		finally {
			closeStore(recordStore);
		}
	}

	public static String getServerSetting(int type) {
		RecordStore recordStore = null;
		try {
			// Type 1 is the server, type 2 the port; null when nothing is stored, on errors, or
			// for an unlisted type.
			switch (type) {
			case 1:
				recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Port", true);
				break;
			default:
				break;
			}

			if (recordStore.getNumRecords() == 0) {
				return null;
			}
			return new String(recordStore.getRecord(1));
		} catch (Exception localException1) {
			return null;
		}
		finally {
			closeStore(recordStore);
		}
	}

	public static void saveServerSetting(int type, String value) {
		RecordStore recordStore = null;
		try {
			switch (type) {
			case 1:
				recordStore = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				recordStore = RecordStore.openRecordStore("Port", true);
				break;
			default:
				break;
			}

			// value must not be null; its getBytes() is stored in record 1, added on the first
			// write and replaced afterwards.
			byte[] data = value.getBytes();
			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);
		}
		catch (Exception localException1) {
		}
		finally {
			closeStore(recordStore);
		}
	}

	public static void closeStore(RecordStore recordStore) {
		// Errors on close are ignored, and a null store is skipped, so finally blocks can call
		// this on any path.
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		catch (Exception localException) {
		}
	}

	// Keeps at most five entries; the oldest is dropped when full.
	public static void addFrequentRecipient(String username) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;
		try {
			// Opened with create set, so the first call makes the store.
			recordStore = RecordStore.openRecordStore("frms", true);
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			// A name that matches a stored record exactly ends the method with no change.
			for (int currentRecord = 1; currentRecord <= recordStore.getNumRecords(); currentRecord++) {
				if (username.compareTo(new String(recordEnumeration.nextRecord())) == 0) {
					return;
				}
			}
			// The duplicate scan used up the enumeration, so it is rewound before picking a record
			// to delete.
			recordEnumeration.reset();
			// With five or more records, the record the rewound enumeration yields first is
			// deleted before the new name is added.
			if (recordStore.getNumRecords() >= 5)
				recordStore.deleteRecord(recordEnumeration.nextRecordId());
			recordStore.addRecord(username.getBytes(), 0, username.getBytes().length);
		} catch (Exception localException1) {
		}
		finally {
			closeStore(recordStore);
			if (recordEnumeration != null)
				recordEnumeration.destroy();
		}
	}

	private static String loadFrequentRecipients() {
		String usernames = "";
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;
		try {
			// Opened without create, so before any name was added the open fails and the empty
			// string is returned.
			recordStore = RecordStore.openRecordStore("frms", false);

			recordEnumeration = recordStore.enumerateRecords(null, null, false);

			// Each name is preceded by ";", so records "a" and "b" give ";a;b".
			while (recordEnumeration.hasNextElement())
				usernames = usernames + ";" + new String(recordEnumeration.nextRecord());
			return usernames;
		}
		catch (Exception localException) {
		}
		finally {
			closeStore(recordStore);
			if (recordEnumeration != null)
				recordEnumeration.destroy();
		}
		return usernames;
	}

	public final void showPanel(String notice, int action, String title, int returnState, int redirect, int type)
	{
		// Opens an info (type 20) or error dialog; action goes into pendingAction so the dialog's
		// Continue knows its follow-up, and redirect sets the page beneath. The paint path uses
		// action 43, whose Continue restores returnState.
		pendingAction = action;
		setPage(redirect);
		if (type == 20) {
			infoMenu = new ScrollList(this, type, title, returnState);
			infoMenu.wrapText(notice);
		} else {
			errorMenu = new ScrollList(this, type, title, returnState);
			errorMenu.wrapText(notice);
		}
		screenState = type;
	}

	private synchronized void showWarning(String title, int returnState, String notice) {
		// Progress dialog in state 23, whose Back shuts the connection. setCurrent brings the
		// canvas back in case the text box was showing.
		screenState = 23;
		warningMenu = new ScrollList(this, 23, title, returnState);
		warningMenu.wrapText(notice);
		display.setCurrent(this);
		warningMenu.start();
	}

	public final synchronized void showImMenu(int type) {
		// returnState is the state that was open, so the menu can tell where it came from.
		currentMenu = new ScrollList(this, 24, type == 1 ? "MSN" : "Yahoo!", screenState);
		currentMenu.addItem(-1, "Sign In", (byte)1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
		currentMenu.addItem(-1, null, (byte)1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
		// Remove IM is flag 1 only when the chosen network is linked (networkType 1 with
		// msnLinked, 2 with yahooLinked); otherwise it is 2.
		currentMenu.addItem(-1, "Remove IM", (networkType == 1) && (msnLinked) ? (byte)1 : (networkType == 2) && (yahooLinked) ? (byte)1 : (byte)2, null, -1);

		screenState = 24;
	}

	public final synchronized void afterAnnouncement(int kind) {
		// Kind 0 from an unactivated account goes to the activation page and skips the rest.
		if ((!activated) && (kind == 0)) {
			setPage(41);
			return;
		}

		// Deselects any chat so the list, not a conversation, is shown afterwards.
		contactList.setSelected(-1);

		// An announcement is shown for kinds 0 and 1 with action 14, whose Continue calls this
		// again with kind 2; that skips the announcement and reaches page 7. So 0 -> announcement
		// -> 2 -> page 7.
		if ((announcement != null) && (kind <= 1)) {
			showPanel(announcement, 14, "Announcement", 0, currentPage, 20);
			return;
		}
		// Page 7 is the IM connection form shown after login.
		screenState = 0;
		setPage(7);
	}

	public final synchronized void connectNetwork() {
		// Tries network 1 first. When its setting is on but it is not linked, this call does
		// nothing.
		if ((getSetting(4) == 1) && (networkType == 1)) {
			if (msnLinked) {
				showWarning("Connect", 0, "Connecting to MSN");

				connection.sendImSetting((short)206, 2, 1, showOfflineContacts);
			}
		} else if ((getSetting(5) == 1) && (networkType <= 2)) {
			if (yahooLinked) {
				showWarning("Connect", 0, "Connecting to Yahoo!");

				connection.sendImSetting((short)206, 4, 1, showOfflineContacts);

				networkType = 3;
			}
		} else {
			inviteState = 1;
			setPage(10);
			screenState = 0;
		}
	}

	// Cuts the text and appends "..." so it fits into the given width.
	public static String truncateText(String text, int width, Graphics g) {
		// Text that already fits is returned unchanged.
		if (g.getFont().stringWidth(text) <= width) {
			return text;
		}
		int length;
		// Grows the prefix until its width reaches the width minus the width of "...". With
		// 6-pixel characters, "..." 9 pixels wide and width 39, a 10-character text gives limit
		// 30; the loop stops at length 5 (30 pixels), so the result is 5 characters plus "...", 39
		// pixels.
		for (length = 1; length < text.length()
				&& g.getFont().stringWidth(text.substring(0, length)) < width - g.getFont().stringWidth("..."); length++) {
		}
		return text.substring(0, length).concat("...");
	}

	public final void updateContactStatus(int contactId, int presence) {
		contactList.updatePresence(contactId, presence);
	}

	private void trimTrailingNull() {
		// Only phone-number boxes are trimmed, and only one trailing character 0; "123" followed
		// by it becomes "123".
		if ((inputBox.getConstraints() == TextField.PHONENUMBER) && (inputBox.getString().length() > 0) && (inputBox.getString().charAt(inputBox.getString().length() - 1) == 0))
		{
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	private void showChatRooms() {
		// Builds the first page of the room list, so the page counter restarts at 1.
		chatRoomPage = 1;
		currentMenu = new ScrollList(this, 7, "Chat Room", 0);
		for (int room = 0; room < chatRooms.size(); room++) {
			AttributeList attributes = (AttributeList)chatRooms.elementAt(room);
			// Rooms get value -1, which the state 7 select handler treats as join, and id 2.
			currentMenu.addItem(2, attributes.getString((short)1), (byte)1, "(" + attributes.getInt((short)4) + "/" + attributes.getInt((short)3) + ")", -1);
		}

		// A null-text entry goes after the rooms only if there are any.
		if (chatRooms.size() > 0)
			currentMenu.addItem(-1, null, (byte)1, null, -1);
		// The action values 1, 2 and 3 here, with 4 and 5 for paging, are what the state 7 handler
		// switches on; back also uses the last entry's value to tell this list from a results
		// list.
		currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
		currentMenu.addItem(-1, "Search", (byte)1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);
		setPage(10);
		screenState = 7;
	}

	private void showMyAccount() {
		// Also sets screenState, so callers only need to repaint.
		screenState = 26;
		currentMenu = new ScrollList(this, 26, "My Account", 0);
		currentMenu.addItem(-1, "My Balance", (byte)1, null, -1);
		currentMenu.addItem(-1, "Recharge", (byte)1, null, -1);
		currentMenu.addItem(-1, "Change Password", (byte)1, null, -1);
	}

	private int showGroupMenu(String title, int returnState) {
		// Each entry's value is the group id; callers read it with getValue.
		addContactMenu = new ScrollList(this, 8, title, returnState);

		Vector groups = contactListView.getGroups();
		for (int group = 0; group < groups.size(); group++) {
			addContactMenu.addItem(-1, ((ContactEntry)groups.elementAt(group)).name, (byte)1, null, ((ContactEntry)groups.elementAt(group)).id);
		}

		// Callers show the chooser only when this is above 1; with one group they use getValue(0)
		// directly.
		return addContactMenu.getCount();
	}

	private void showContactMenu() {
		// Chat type 3 gets room actions, type 2 group-chat actions, and any other type the
		// private-chat actions.
		ChatView chat = contactList.getItem(contactList.selected);
		screenState = 29;
		currentMenu = new ScrollList(this, 29, "Menu", 0);
		if (chat.type == 3) {
			currentMenu.addItem(-1, "List Users", (byte)1, null, -1);
			currentMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte)1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
		} else if (chat.type == 2) {
			currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		} else {
			// An id of -1 marks a chat whose partner is not in the contact list, so it can be
			// added.
			if (chat.getId() == -1) {
				currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
			}
			if (chat.getUser() != null) {
				currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte)1, null, -1);
			}
			currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
		}
		// May be called while the text box is showing, so the canvas is made current again.
		display.setCurrent(this);
	}

	private void showContactList() {
		// Reopens the main menu that fits the row under the cursor: 0 gives the contact menu (2),
		// 1 the chat menu (1), 3 the group menu (10); other types leave screenState as it was.
		switch (ContactListView.getItem(ContactListView.getCursorIndex()).getType()) {
		case 0:
			screenState = 2;
			return;
		case 1:
			screenState = 1;
			return;
		case 3:
			screenState = 10;
			break;
		default:
			break;
		}
	}

	/**
	 * Central dispatcher for every command from the canvas and the text boxes. Each branch reads
	 * currentPage, screenState and pendingAction to decide the next step, and most end with
	 * repaint so paint rebuilds forms and commands.
	 */
	public final void commandAction(Command command, Displayable d) {
		// The placeholder command only fills a soft-key slot.
		if (command == blankCommand) {
			return;
		}

		if (command == closeCommand) {
			// Close on a read-only page returns to the page that opened it; the about page (1)
			// goes back to the contact list with the settings menu open.
			switch (currentPage) {
			case 1:
				setPage(10);
				screenState = 3;
				break;
			case 12:
				setPage(11);
				break;
			case 18:
				setPage(currentPanel.pageId);
				break;
			case 26:
				setPage(29);
				break;
			case 28:
				setPage(27);
				break;
			case 32:
				setPage(31);
				break;
			case 35:
				setPage(34);
				break;
			case 37:
				setPage(25);
				break;
			case 39:
				setPage(38);
				break;
			default:
				break;
			}

			repaint();
		} else if (command == menuCommand) {
			// On a chat, Menu opens the chat options; on the list it opens the menu for the row
			// type.
			if (currentPage == 6) {
				showContactMenu();
			} else if (currentPage == 10) {
				Target selected = ContactListView.getItem(ContactListView.getCursorIndex());
				if (selected.getType() == 3) {
					screenState = 10;
					groupMenu.reset();
				} else if (selected.getType() == 0) {
					// A group with no members cannot expand, so entry 0 becomes a disabled-style
					// Expand (flag 2).
					if (selected.getGroup().memberCount == 0) {
						contactMenu.setItem(0, -1, "Expand", (byte)2, null, -1);
					} else {
						contactMenu.setItem(0, -1, selected.getGroup().collapsed ? "Expand" : "Collapse", (byte)1, null, -1);
					}
					screenState = 2;
					contactMenu.reset();
				} else if (selected.getType() == 1) {
					// Chat is flag 1 only when the contact has content and presence is not 99, the
					// value that Appear Offline sends.
					chatMenu.setItem(0, -1, "Chat", selected.getContact().hasContent() && (selected.getContact().presence != 99) ? (byte)1 : (byte)2, null, -1);
					screenState = 1;
					chatMenu.reset();
				}
			}
			repaint();
		}
		else if (command == unblockCommand) {
			// The username is the text at the cursor of the blocked-users menu; the warning
			// returns to the same state afterwards.
			showWarning("Blocked Users", screenState, "Unblocking " + currentMenu.getText(currentMenu.cursor));
			connection.sendBlockUser(currentMenu.getText(currentMenu.cursor), false);
		}
		else if (command == backCommand) {
			// With an overlay open, Back closes or steps back through overlays without changing
			// the page.
			if (screenState > 0) {
				switch (screenState) {
				case 1:
				case 2:
				case 10:
				case 29:
					// Closing a main menu returns to the bare list or chat.
					screenState = 0;
					break;
				case 3:
				case 9:
				case 25:
				case 26:
				case 27:
					// Submenus return to the main menu for the row under the cursor.
					showContactList();
					break;
				case 7:
					// A last value from 1 to 3 means the first room list built by showChatRooms,
					// so Back returns to the group menu; any other last value (results or another
					// page) rebuilds that first list.
					if ((currentMenu.getValue(currentMenu.getCount() - 1) <= 3) && (currentMenu.getValue(currentMenu.getCount() - 1) != -1)) {
						screenState = 10;
						break;
					}
					showChatRooms();
					break;
				case 8:
					// -1 means no menu to return to.
					screenState = (addContactMenu.returnState == -1) ? 0 : addContactMenu.returnState;
					break;
				case 21:
					// An error with returnState -1 ends the session: outside registration (page
					// 31) the app returns to login and clears the contact list.
					if (errorMenu.returnState == -1) {
						if (currentPage != 31) {
							setPage(15);
							ContactListView.clearItems();
						}
						screenState = 0;
						break;
					}
					screenState = errorMenu.returnState;
					// States 7 and 29 show currentMenu, which the error may have replaced, so
					// their menus are rebuilt.
					if (errorMenu.returnState == 7) {
						showChatRooms();
					} else if (errorMenu.returnState == 29) {
						showContactMenu();
					}
					// During post-login IM setup, dismissing an error for network 1 moves on to
					// network 2; otherwise setup ends on the contact list.
					if ((currentPage == 7) && (inviteState == 1)) {
						if (networkType == 1) {
							networkType = 2;
							connectNetwork();
							break;
						}
						setPage(10);
						screenState = 0;
					}
					break;
				case 22:
					// The Remove IM confirm uses returnState 24, so the IM menu is rebuilt with
					// the current network.
					if (confirmMenu.returnState == 24) {
						showImMenu(networkType);
						break;
					}
					screenState = confirmMenu.returnState;
					break;
				case 23:
					// Cancelling a progress dialog shuts the connection down before restoring the
					// previous state.
					screenState = warningMenu.returnState;
					connection.shutdown();
					warningMenu.stop();
					break;
				case 24:
					// Back from the IM menu goes up to the IM list; inviteState 2 marks that this
					// flow came from the menu.
					inviteState = 2;
					currentMenu = new ScrollList(this, 27, "IMs", 0);
					currentMenu.addItem(-1, "MSN", (byte)1, null, -1);
					currentMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
					screenState = 27;
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					showContactMenu();
					break;
				// State 34 is reached from the settings menu (Blocked Users), so Back returns to
				// settings (3).
				case 34:
					screenState = 3;
					break;
				default:
					break;
				}
			} else if (display.getCurrent() == inputBox) {
				switch (pendingAction) {
				case 0:
				case 1:
					showContactList();
					break;
				case 2:
					// Back from the number step reopens the SMS body box with the saved text.
					pendingAction = 1;
					showTextInput("SMS Message:", pendingText != null ? pendingText : "", 160, TextField.ANY);
					return;
				case 4:
					setPage(3);
					break;
				case 5:
					// Back from the display name step reopens the mobile number box empty.
					pendingAction = 4;
					showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
					return;
				case 6:
					setPage(17);
					break;
				case 10:
					screenState = 2;
					break;
				case 13:
					setPage(41);
					break;
				case 15:
					setPage(40);
					break;
				case 38:
					showContactMenu();
					break;
				default:
					break;
				}
				// Cases that return early have already shown another text box; all others bring
				// the canvas back.
				display.setCurrent(this);
			} else if ((screenState != -1) && (currentPage != 14) && (currentPage != 42)) {
				switch (currentPage) {
				case 3:
				case 17:
				case 23:
					showContactList();
					setPage(10);
					break;
				case 4:
					// Page 4 opened from a chat returns to the chat (6), otherwise to Add Contact
					// (3).
					if (contactList.selected == -1)
						setPage(3);
					else
						setPage(6);
					break;
				case 5:
				case 20:
				case 25:
					setPage(10);
					showMyAccount();
					break;
				case 9:
					if (contactList.selected != -1) {
						showContactMenu();
					} else {
						showContactList();
						setPage(10);
					}
					break;
				case 11:
				case 34:
					showChatRooms();
					break;
				case 13:
					setPage(42);
					break;
				case 22:
					// The IM setup form returns to the setup page in the post-login flow and to
					// the IM menu when opened from the menu.
					if (inviteState == 1) {
						setPage(7);
					} else if (inviteState == 2) {
						setPage(10);
						showImMenu(networkType);
					}
					break;
				case 27:
				case 29:
					setPage(25);
					break;
				case 31:
					setPage(16);
					break;
				case 38:
					setPage(20);
					break;
				case 40:
					setPage(41);
					break;
				default:
					break;
				}
			} else {
				setPage(15);
				screenState = 0;
			}
			repaint();
		} else if (command == selectCommand) {
			// Menu entries are recognised by their text, so the label strings here must match
			// those used when the menus were built.
			ScrollList activeMenu = getActiveMenu();
			if (!activeMenu.isDisabled(activeMenu.cursor)) {
				String selection = activeMenu.getText(activeMenu.cursor);
				if (selection.compareTo("Chat") == 0) {
					selectedContact = ContactListView.getItem(ContactListView.getCursorIndex()).getContact();
					// Lists only the networks on which the contact is reachable; when one remains,
					// the chat opens at once. Kinds passed to upsertContact: 1, 4 and 6.
					currentMenu = new ScrollList(this, 25, "Chat", screenState);
					if ((selectedContact.mig33Username != null) && (selectedContact.mig33Presence != 99)) {
						currentMenu.addItem(-1, "mig33 chat", (byte)1, null, -1);
					}
					if (msnEnabled && (selectedContact.msnUsername != null) && (selectedContact.msnPresence != 99)) {
						currentMenu.addItem(-1, "MSN chat", (byte)1, null, -1);
					}
					if (yahooEnabled && (selectedContact.yahooId != null) && (selectedContact.yahooPresence != 99)) {
						currentMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
					}
					if (currentMenu.getCount() > 1) {
						screenState = 25;
					} else {
						contactList.upsertContact(selectedContact, currentMenu.getText(currentMenu.cursor).equals("mig33 chat") ? 1 : currentMenu.getText(currentMenu.cursor).equals("MSN chat") ? 4 : 6, 1);
					}
					repaint();
				} else if (selection.compareTo("View Details") == 0) {
					selectedContact = ContactListView.getItem(ContactListView.getCursorIndex()).getContact();
					currentPanel = new FormPanel(this, "Contact Details", 9, null);
					// Fills only text fields (type 0), matched by label; absent values leave
					// fields empty.
					for (int index = 0; index < currentPanel.size(); index++) {
						if (currentPanel.getType(index) == 0) {
							if (currentPanel.getLabel(index).compareTo("Display Name") == 0) {
								currentPanel.setValue(index, selectedContact.displayName);
							} else if (currentPanel.getLabel(index).compareTo("mig33 Username") == 0) {
								if (selectedContact.mig33Username != null) {
									currentPanel.setValue(index, selectedContact.mig33Username);
								}
							} else if (currentPanel.getLabel(index).compareTo("Mobile Number") == 0) {
								if (selectedContact.mobile != null) {
									currentPanel.setValue(index, selectedContact.mobile);
								}
							} else if (currentPanel.getLabel(index).compareTo("MSN Username") == 0) {
								if (selectedContact.msnUsername != null) {
									currentPanel.setValue(index, selectedContact.msnUsername);
								}
							} else if ((currentPanel.getLabel(index).compareTo("Yahoo! ID") == 0) && (selectedContact.yahooId != null)) {
								currentPanel.setValue(index, selectedContact.yahooId);
							}
						}
					}
					setPage(9);
					screenState = 0;
					repaint();
				} else if (selection.compareTo("Sign In") == 0) {
					showWarning("Connect", screenState, "Connecting to " + (networkType == 1 ? "MSN" : "Yahoo!"));

					// Network codes sent: 2 for networkType 1, 4 for 2, 5 otherwise.
					connection.sendImSetting((short)206, networkType == 1 ? 2 : networkType == 2 ? 4 : 5, 1, showOfflineContacts);
				} else if (selection.compareTo("Sign Out") == 0) {
					showWarning("Disconnect", screenState, "Disconnecting from " + (networkType == 1 ? "MSN" : "Yahoo!"));

					connection.sendImSetting((short)302, networkType == 1 ? 2 : networkType == 2 ? 4 : 5, -1, false);
				} else if (selection.compareTo("Add/Edit IM") == 0) {
					inviteState = 2;
					// Without cached details, the server is asked first (905); with them, the
					// setup form is prefilled from attributes 15/16 or 18/19.
					if (pendingRequest == null) {
						showWarning("IM Details", screenState, "Retrieving IM Details...");

						connection.sendEmpty((short)905);
					} else {
						if (networkType == 1) {
							currentPanel = new FormPanel(this, "MSN Setup", 22, "MSN");
							currentPanel.setValues(pendingRequest.getString((short)15) != null ? pendingRequest.getString((short)15) : "", pendingRequest.getString((short)16) != null ? pendingRequest.getString((short)16) : "");
						} else if (networkType == 2) {
							currentPanel = new FormPanel(this, "Yahoo! Setup", 22, "Yahoo!");
							currentPanel.setValues(pendingRequest.getString((short)18) != null ? pendingRequest.getString((short)18) : "", pendingRequest.getString((short)19) != null ? pendingRequest.getString((short)19) : "");
						}
						setPage(22);
						screenState = 0;
						repaint();
					}
				} else if (selection.compareTo("Join Chat Rooms") == 0) {
					// A fresh general list: no search term, old rooms dropped, and the frequent
					// names sent along.
					chatRoomName = null;
					chatRooms.removeAllElements();
					showWarning("Chat Room", 0, "Retrieving...");
					connection.sendRoomRequest(null, -1, loadFrequentRecipients());
				} else if (selection.compareTo("Expand") == 0) {
					// The view is changed while holding its lock, the same lock used when
					// iterating it for invites.
					synchronized (contactListView) {
						contactListView.setCollapsed(false, ContactListView.getCursorIndex());
					}
					screenState = 0;
					repaint();
				} else if (selection.compareTo("Collapse") == 0) {
					synchronized (contactListView) {
						contactListView.setCollapsed(true, ContactListView.getCursorIndex());
						ContactListView.setNeedsRedraw(true);
					}
					screenState = 0;
					repaint();
				} else if (selection.compareTo("Delete Contact") == 0) {
					pendingAction = 21;
					selectedContact = ContactListView.getItem(ContactListView.getCursorIndex()).getContact();
					confirmMenu = new ScrollList(this, 22, "Delete Contact?", screenState);
					// When the contact has an external IM id, the message adds a sentence about
					// the desktop IM.
					confirmMenu.wrapText("You are about to delete \"" + selectedContact.displayName + "\" from your contact list." + ((selectedContact.msnUsername == null) && (selectedContact.yahooId == null) ? "" : "This will also delete this contact from your desktop IM."));

					screenState = 22;
					repaint();
				} else if (selection.compareTo("Delete Group") == 0) {
					selectedGroup = ContactListView.getItem(ContactListView.getCursorIndex()).getGroup();
					// A group can be deleted only when it is empty and is not the last one;
					// warnings return to the contact menu (state 2).
					if (selectedGroup.memberCount == 0) {
						if (contactListView.getGroups().size() > 1) {
							pendingAction = 22;
							confirmMenu = new ScrollList(this, 22, "Delete Group?", screenState);
							confirmMenu.wrapText("You are about to delete the group \"" + selectedGroup.name + "\" from your contact list.");

							screenState = 22;
						} else {
							showPanel("You must have at least one group.", pendingAction, "Warning", 2, currentPage, 21);
						}
					}
					else {
						showPanel("Group must be empty.", pendingAction, "Warning", 2, currentPage, 21);
					}
					repaint();
				} else if (selection.compareTo("Exit") == 0) {
					showWarning("Logout", 0, "Logging out...");

					// Logout is sent to the server; the actual exit is handled outside this
					// method.
					connection.sendEmpty((short)300);
				} else if (selection.compareTo("About Mig Messenger") == 0) {
					setPage(1);
					screenState = 0;
					repaint();
				} else if (selection.compareTo("Make Call") == 0) {
					// Prefills the call form: destination from the contact under the cursor,
					// origin from ownNumber; with both filled, the focus moves past the origin
					// field.
					if (activated) {
						boolean numberFilled = false;
						setPage(17);
						screenState = 0;

						currentPanel = new FormPanel(this, "Make Call", 17, null);
						Target item = ContactListView.getItem(ContactListView.getCursorIndex());
						for (int index = 0; index < currentPanel.size(); index++) {
							if (currentPanel.getType(index) == 0) {
								if ((currentPanel.getLabel(index) != null) && currentPanel.getLabel(index).equals("Destination Number")) {
									if ((item.getType() == 1) && (item.getContact().mobile != null)) {
										currentPanel.setValue(index, item.getContact().mobile);
										numberFilled = true;
									}
								} else if ((currentPanel.getLabel(index) != null) && currentPanel.getLabel(index).equals("Origin Number")) {
									currentPanel.setValue(index, ownNumber);
									if (numberFilled) {
										// Move the focus on to the next button.
										for (; currentPanel.getType(index) != 5; index++) {
										}
										currentPanel.focus(index);
									}
								}
							}
						}
					} else {
						// Reuses addToContactList as a marker so Remind me later returns to the
						// contact list; Continue (action 23) opens activation.
						addToContactList = true;
						confirmMenu = new ScrollList(this, 22, "Info", screenState);
						confirmMenu.wrapText("You need to activate your account first.");
						screenState = 22;
						pendingAction = 23;
					}
					repaint();
				} else if (selection.compareTo("Add Contact") == 0) {
					inviteState = 2;
					setPage(3);
					screenState = 0;
					repaint();
				} else if (selection.compareTo("Invite Friend") == 0) {
					setPage(23);
					screenState = 0;
					repaint();
				} else if ((selection.compareTo("Add Group") == 0) || (selection.compareTo("Rename Group") == 0)) {
					// Action 0 adds a new group, 10 renames the captured one; both finish when the
					// text box is continued.
					if (selection.compareTo("Add Group") == 0)
						pendingAction = 0;
					else if (selection.compareTo("Rename Group") == 0) {
						pendingAction = 10;
						selectedGroup = ContactListView.getItem(ContactListView.getCursorIndex()).getGroup();
					}
					screenState = 0;
					showTextInput(selection.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
				} else if (selection.compareTo("Send SMS") == 0) {
					if (activated) {
						// Step 1 of SMS: body (160 characters max), then number; a contact row
						// preloads its mobile for step 2.
						pendingAction = 1;
						selectedContact = null;
						selectedGroup = null;
						if (ContactListView.getItem(ContactListView.getCursorIndex()).getType() == 1) {
							selectedContact = ContactListView.getItem(ContactListView.getCursorIndex()).getContact();
						}
						screenState = 0;

						showTextInput("SMS Message", "", 160, TextField.ANY);
					} else {
						addToContactList = true;
						pendingAction = 23;
						confirmMenu = new ScrollList(this, 22, "Info", screenState);
						confirmMenu.wrapText("You need to activate your account first.");
						screenState = 22;
						repaint();
					}
				} else if (selection.compareTo("Settings") == 0) {
					screenState = 3;
					settingsMenu.reset();
					// Entry 3 is refreshed from the current transport each time settings open.
					settingsMenu.setItem(3, -1, "Current Conn.", (byte)2, Main.connectionType == Main.HTTP ? "HTTP" : "TCP", -1);

					repaint();
				} else if (selection.compareTo("Move to Group") == 0) {
					selectedContact = ContactListView.getItem(ContactListView.getCursorIndex()).getContact();

					// The chooser keeps the menu state as returnState; Finish on page 10 then
					// sends the move.
					showGroupMenu("Add to Group", screenState);
					screenState = 8;
					repaint();
				} else if (selection.compareTo("Set Presence") == 0) {
					currentMenu = new ScrollList(this, 9, "Presence", 0);
					// Item ids 10, 11, 12 and 9 map to presence 1, 4, 3 and 99 in the state 9
					// handler.
					currentMenu.addItem(10, "Online", (byte)1, null, -1);
					currentMenu.addItem(11, "Away", (byte)1, null, -1);
					currentMenu.addItem(12, "Busy", (byte)1, null, -1);
					currentMenu.addItem(9, "Appear Offline", (byte)1, null, -1);

					screenState = 9;
					repaint();
				} else if (selection.compareTo("Other IM") == 0) {
					currentMenu = new ScrollList(this, 27, "IMs", 0);
					currentMenu.addItem(-1, "MSN", (byte)1, null, -1);
					currentMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
					screenState = 27;

					repaint();
				} else if (selection.compareTo("Auto Login") == 0) {
					// Toggles between 1 (ON) and 2 (OFF): stored 1 saves 2 and shows OFF.
					saveSetting(1, getSetting(1) == 1 ? 2 : 1);

					settingsMenu.setItem(0, -1, "Auto Login", (byte)1, getSetting(1) == 1 ? "ON" : "OFF", -1);

					screenState = 3;
					repaint();
				} else if (selection.compareTo("Sound") == 0) {
					saveSetting(2, getSetting(2) == 1 ? 2 : 1);

					settingsMenu.setItem(1, -1, "Sound", (byte)1, getSetting(2) == 1 ? "ON" : "OFF", -1);

					screenState = 3;
					repaint();
				} else if (selection.compareTo("My Account") == 0) {
					showMyAccount();
					repaint();
				} else if (selection.compareTo("My Balance") == 0) {
					showWarning("Account Balance", screenState, "Retrieving Balance...");
					connection.sendEmpty((short)901);
				} else if (selection.compareTo("Change Password") == 0) {
					setPage(5);

					screenState = 0;
					repaint();
				} else if (selection.compareTo("Recharge") == 0) {
					setPage(25);

					screenState = 0;
					repaint();
				} else if (selection.compareTo("Remove IM") == 0) {
					pendingAction = 30;
					// returnState 24 returns to the IM menu if the user backs out.
					confirmMenu = new ScrollList(this, 22, "Remove IM", 24);
					confirmMenu.wrapText("Removing " + (networkType == 1 ? "MSN" : "Yahoo!") + " IM will remove all " + (networkType == 1 ? "MSN" : "Yahoo!") + " contacts as well as your login details for that messenger.");

					screenState = 22;
					repaint();
				} else if (selection.compareTo("Blocked Users") == 0) {
					showWarning("Blocked Users", screenState, "Retrieving...");
					connection.sendBlockedUsersRequest();
				} else {
					// Remaining selections are data entries (rooms, users, networks) handled by
					// the menu they came from.
					switch (screenState) {
					case 7:
						// Value -1 joins the room and remembers its name; 1 reloads the general
						// list; 2 and 3 open search and create forms; 4 and 5 step the result
						// page, reusing chatRoomName.
						if (currentMenu.getValue(currentMenu.cursor) == -1) {
							addFrequentRecipient(currentMenu.getText(currentMenu.cursor));
							showWarning("Chat Room", 7, "Joining Chat Room...");
							connection.sendRequest((short)703, currentMenu.getText(currentMenu.cursor));
						} else if (currentMenu.getValue(currentMenu.cursor) == 1) {
							chatRoomName = null;
							showWarning("Chat Room", 0, "Retrieving...");
							connection.sendRoomRequest(null, -1, null);
						} else if (currentMenu.getValue(currentMenu.cursor) == 2) {
							setPage(34);
							screenState = 0;
						} else if (currentMenu.getValue(currentMenu.cursor) == 3) {
							chatRoomName = null;
							setPage(11);
							screenState = 0;
						} else if (currentMenu.getValue(currentMenu.cursor) == 4) {
							showWarning("Chat Room", 0, "Retrieving...");
							connection.sendRoomRequest(chatRoomName, ++chatRoomPage, null);
						} else if (currentMenu.getValue(currentMenu.cursor) == 5) {
							showWarning("Chat Room", 0, "Retrieving...");
							connection.sendRoomRequest(chatRoomName, --chatRoomPage, null);
						}

						break;
					case 9:
						{
							int presence = 1;
							// Maps the item id to the presence code sent to the server.
							switch (currentMenu.getId(currentMenu.cursor)) {
							case 9:
								presence = 99;
								break;
							case 10:
								presence = 1;
								break;
							case 11:
								presence = 4;
								break;
							case 12:
								presence = 3;
								break;
							default:
								break;
							}
							showWarning("Presence", 0, "Changing Presence...");
							connection.sendPresence(presence);
							break;
						}
					case 25:
						if (currentMenu.getText(currentMenu.cursor).equals("mig33 chat"))
							contactList.upsertContact(selectedContact, 1, 1);
						else if (currentMenu.getText(currentMenu.cursor).equals("MSN chat"))
							contactList.upsertContact(selectedContact, 4, 1);
						else if (currentMenu.getText(currentMenu.cursor).equals("Yahoo! chat")) {
							contactList.upsertContact(selectedContact, 6, 1);
						}
						break;
					case 27:
						// Choosing a network sets networkType, which the IM menu and its actions
						// then use.
						if (currentMenu.getText(currentMenu.cursor).equals("MSN")) {
							networkType = 1;
						} else if (currentMenu.getText(currentMenu.cursor).equals("Yahoo!")) {
							networkType = 2;
						}
						showImMenu(networkType);
						break;
					case 29:
						// List Users, Private Chat and Kick User send the same request (707);
						// pendingAction 40, 41 or 39 tells the reply handler which list to build.
						if (currentMenu.getText(currentMenu.cursor).equals("List Users")) {
							pendingAction = 40;
							showWarning("List Users", screenState, "Listing room users...");

							connection.sendRequest((short)707, contactList.getItem(contactList.selected).room);
						} else if (currentMenu.getText(currentMenu.cursor).equals("Invite User")) {
							currentMenu = new ScrollList(this, 32, "Invite User", 0);
							synchronized (contactListView) {
								// Offers only online contacts with a username, excluding the
								// logged-in user; the view lock keeps the rows stable while
								// scanning up to endIndex inclusive.
								for (int invite = 0; invite <= contactListView.endIndex; invite++) {
									if ((ContactListView.getItem(invite).getType() == 1) && (ContactListView.getItem(invite).getContact().mig33Username != null) && (ContactListView.getItem(invite).getContact().mig33Presence != 99) && (!ContactListView.getItem(invite).getContact().mig33Username.equals(ServerLink.credentials[0])))
									{
										currentMenu.addItem(-1, ContactListView.getItem(invite).getContact().mig33Username, (byte)1, null, -1);
									}
								}
							}
							if (currentMenu.getCount() == 0) {
								showPanel("None of your contacts are online.", pendingAction, "Warning", 29, currentPage, 21);
							} else
								screenState = 32;
						} else if (currentMenu.getText(currentMenu.cursor).equals("Private Chat")) {
							pendingAction = 41;
							showWarning("Private Chat", 29, "Retrieving...");

							connection.sendRequest((short)707, contactList.getItem(contactList.selected).room);
						} else if (currentMenu.getText(currentMenu.cursor).equals("Kick User")) {
							pendingAction = 39;
							showWarning("Kick User", 29, "Retrieving...");

							connection.sendRequest((short)707, contactList.getItem(contactList.selected).room);
						} else if (currentMenu.getText(currentMenu.cursor).equals("Leave Room")) {
							showWarning("Leave Room", 0, "Leaving Chat Room...");

							connection.sendRequest((short)704, contactList.getItem(contactList.selected).room);
						} else if (currentMenu.getText(currentMenu.cursor).equals("Add to Contact List")) {
							// With a known user the add form opens directly; otherwise the user
							// list is fetched (754) and picked in state 35 with pendingAction 42.
							if (contactList.getItem(contactList.selected).getUser() != null) {
								currentPanel = new FormPanel(this, "Add mig33 contact", 4, contactList.getItem(contactList.selected).getUser());

								setPage(4);
								screenState = 0;
							} else {
								pendingAction = 42;
								showWarning("Group Chat", 0, "Retrieving User list...");

								connection.sendRequest((short)754, contactList.getItem(contactList.selected).room);
							}
						} else if (currentMenu.getText(currentMenu.cursor).equals("Block User")) {
							pendingAction = 35;
							confirmMenu = new ScrollList(this, 22, "Block User", screenState);
							confirmMenu.wrapText("Are you sure you would like to block " + contactList.getItem(contactList.selected).getUser() + " ?");

							screenState = 22;
						} else if (currentMenu.getText(currentMenu.cursor).equals("Close Chat")) {
							// Group chats (type 2) are left on the server; other chats are only
							// removed locally.
							if (contactList.getItem(contactList.selected).type == 2) {
								showWarning("Leave Room", 0, "Leaving Group Chat...");

								connection.sendRequest((short)753, contactList.getItem(contactList.selected).room);
							} else {
								contactList.removeSelected();
								screenState = 0;
							}
						}
						repaint();

						break;
					case 30:
						showWarning("Kick User", 0, "Request Kick...");

						connection.sendKick(currentMenu.getText(currentMenu.cursor), contactList.getItem(contactList.selected).room);

						break;
					case 31:
						// Entry 0 asks for a username to type; any other entry opens a private
						// chat with the listed user.
						if (currentMenu.cursor == 0) {
							pendingAction = 38;

							showTextInput("Enter Username", "", 320, TextField.ANY);
						} else {
							ListItem item = new ListItem(currentMenu.getText(currentMenu.cursor), 1, 1, 0);
							item.setField(57, currentMenu.getText(currentMenu.cursor));
							contactList.upsertContact(item, 1, 1);

							screenState = 0;
						}
						break;
					case 32:
						showWarning("Invite User", screenState, "Inviting user...");

						// For a room chat the first argument is null; otherwise it carries the
						// chat's user.
						connection.sendGroupChatInvite(contactList.getItem(contactList.selected).room != null ? null : contactList.getItem(contactList.selected).getUser(), currentMenu.getText(currentMenu.cursor), contactList.getItem(contactList.selected).room);

						break;
					case 35:
						if (pendingAction == 42) {
							currentPanel = new FormPanel(this, "Add mig33 contact", 4, currentMenu.getText(currentMenu.cursor));

							setPage(4);
							screenState = 0;
						}
						break;
					default:
						break;
					}
					repaint();
				}
			}
		}
		else if (command == writeCommand) {
			// Action 7 makes Send post the text to the open chat.
			pendingAction = 7;
			screenState = 0;
			inputBox = new TextBox("", "", 320, TextField.ANY);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(backCommand);
			inputBox.setCommandListener(this);
			inputBox.setTitle("Write Message:");
			display.setCurrent(inputBox);
			defaultCommand = sendCommand;
		}
		else if ((command == continueCommand) || (command == sendCommand)) {
			// With a dialog open, Continue completes the action that opened it.
			if (screenState > 0) {
				switch (pendingAction) {
				case 14:
					afterAnnouncement(2);
					break;
				case 15:
					// Text from the resend-code box is sent as a new activation code request
					// (205).
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
						trimTrailingNull();

						showWarning("Resend Code", 0, "Requesting Activation Code...");

						connection.sendRequest((short)205, inputBox.getString());
					}
					return;
				case 16:
				case 26:
				case 44:
					screenState = 0;
					break;
				case 18:
					// After the activation detour, Continue returns to the contact list instead of
					// going on to afterAnnouncement.
					if (!addToContactList) {
						afterAnnouncement(1);
						break;
					}
					addToContactList = false;
					setPage(10);
					screenState = 0;
					break;
				case 19:
					screenState = 3;
					break;
				case 20:
					afterAnnouncement(0);
					break;
				case 21:
					showWarning("Delete Contact", 0, "Deleting Contact...");

					// Confirmed deletion; the contact was captured when Delete Contact was chosen.
					connection.sendNumericValue((short)406, selectedContact.id);

					return;
				case 22:
					showWarning("Delete Group", 0, "Removing group...");

					connection.sendNumericValue((short)409, selectedGroup.id);

					return;
				case 23:
					setPage(41);
					screenState = 0;
					break;
				case 29:
					showWarning("Make Call", 0, "Requesting CallBack...");
					connection.sendCall(pendingText, callbackNumber, 0);
					break;
				case 30:
					inviteState = 3;
					// Removing an IM sends empty login attributes for the chosen network;
					// inviteState 3 marks the removal.
					if (pendingRequest == null) {
						pendingRequest = new AttributeList((short)906);
					}
					if (networkType == 1) {
						showWarning("Remove IM", screenState, "Removing MSN...");
						pendingRequest.addAttribute(new Attribute((short)15, ""));
						pendingRequest.addAttribute(new Attribute((short)16, ""));
					} else if (networkType == 2) {
						showWarning("Remove IM", screenState, "Removing Yahoo!...");
						pendingRequest.addAttribute(new Attribute((short)18, ""));
						pendingRequest.addAttribute(new Attribute((short)19, ""));
					}
					connection.sendImDetails();
					break;
				case 34:
					showMyAccount();
					break;
				case 35:
					showWarning("Block User", 29, "Blocking user...");
					connection.sendBlockUser(contactList.getItem(contactList.selected).getUser(), true);
					break;
				case 38:
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
						// A username typed for a private chat is lowercased before the chat opens.
						ListItem item = new ListItem(inputBox.getString().toLowerCase(), 1, 1, 0);
						item.setField(57, inputBox.getString().toLowerCase());
						contactList.upsertContact(item, 1, 1);
						display.setCurrent(this);
					}
					break;
				case 43:
					screenState = infoMenu.returnState;
					break;
				case 45:
				// Clearing screenState and calling this method again runs the page branch below,
				// where pendingAction 45 or 46 triggers the second step (credit card charge or
				// credit transfer).
				case 46:
					screenState = 0;
					commandAction(continueCommand, this);
					break;
				default:
					break;
				}
				repaint();
				return;
			}
			// Continue or Send from a text box completes the pending step by action.
			if (display.getCurrent() == inputBox) {
				switch (pendingAction) {
				case 0:
				case 10:
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
						if (pendingAction == 0) {
							showWarning("Add Group", 0, "Adding group...");

							connection.sendAddGroup(inputBox.getString());
							return;
						}
						if (pendingAction == 10) {
							showWarning("Update", 0, "Updating group...");

							connection.sendRenameGroup(inputBox.getString(), selectedGroup.id);
						}
					}
					return;
				case 1:
					pendingText = inputBox.getString();
					// Saves the SMS body and asks for the number, prefilled from the captured
					// contact.
					pendingAction = 2;
					showTextInput("Mobile Number", (selectedContact != null) && (selectedContact.mobile != null) ? selectedContact.mobile : "", 320, TextField.PHONENUMBER);
					return;
				case 2:
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
						trimTrailingNull();
						showWarning("SMS", 0, "Sending SMS...");

						connection.sendMessageToUser((short)2, inputBox.getString(), -1, pendingText);
					}
					return;
				case 4:
					if (inputBox.getString().length() > 0) {
						trimTrailingNull();
						pendingText = inputBox.getString();
						pendingAction = 5;

						showTextInput("Display Name", "", 320, TextField.ANY);
					}
					return;
				case 5:
					// With more than one group the chooser opens (state 8) and Finish sends the
					// add; otherwise the only group is used.
					if (showGroupMenu("Add to Group", screenState) > 1) {
						screenState = 8;
						break;
					}
					showWarning("Add Contact", 0, "Adding Contact...");

					connection.sendContactAdd(inputBox.getString(), pendingText, null, null, null, addContactMenu.getValue(0), false);

					return;
				case 6:
				case 8:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27:
					// Form field edits write back into the selected field; a Username field is
					// lowercased.
					if (inputBox.getTitle().equals("Username")) {
						currentPanel.setValue(currentPanel.selectedIndex, inputBox.getString().toLowerCase());
						break;
					}
					trimTrailingNull();
					currentPanel.setValue(currentPanel.selectedIndex, inputBox.getString());
					break;
				case 7:
					{
						// Empty or blank messages keep the text box open. The message is added to
						// the chat locally, then sent by room, by contact id (address by kind: 1
						// user, 4 first network, else second), or by user.
						String text = inputBox.getString().trim();
						if (text.length() > 0) {
							synchronized (contactList) {
								ChatView item = contactList.getItem(contactList.selected);
								item.addWrapped(0, ServerLink.credentials[0], text);
								if (item.room != null) {
									connection.sendChatMessage((short)item.kind, item.room, text, item.type);
								} else if (item.getId() != -1) {
									connection.sendMessageToUser((short)item.kind, item.kind == 1 ? item.getUser() : item.kind == 4 ? item.getMsnUsername() : item.getYahooId(), item.getId(), text);
								}
								else if (item.getUser() != null) {
									connection.sendMessageToUser((short)item.kind, item.getUser(), -1, text);
								}
							}
							// After sending, the chat page is shown again.
							setPage(6);
							break;
						}
						return;
					}
				case 13:
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0)) {
						showWarning("Activate Account", 0, "Activating Account...");

						connection.sendRequest((short)204, inputBox.getString());
					}
					break;
				case 31:
					if ((inputBox.getString() != null) && (inputBox.getString().length() > 0))
					{
						// The selected form label decides whether the id is added as a contact on
						// the first or second network.
						if (currentPanel.getLabel(currentPanel.selectedIndex).equals("MSN")) {
							showWarning("Add Contact", 0, "Adding MSN contact...");
							connection.sendContactAdd(null, null, null, inputBox.getString().trim(), null, -1, false);
							return;
						}
						if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Yahoo!")) {
							showWarning("Add Contact", 0, "Adding Yahoo! contact...");
							connection.sendContactAdd(null, null, null, null, inputBox.getString().trim(), -1, false);
						}
					}
					return;
				case 50:
					// Generic edit (action 50): usernames are lowercased, other values are stored
					// as typed.
					if ((!currentPanel.getLabel(currentPanel.selectedIndex).equals("mig33 Username")) && (!currentPanel.getLabel(currentPanel.selectedIndex).equals("Recipient username")))
					{
						currentPanel.setValue(currentPanel.selectedIndex, inputBox.getString());
						break;
					}
					currentPanel.setValue(currentPanel.selectedIndex, inputBox.getString().toLowerCase());
					break;
				default:
					break;
				}
				// Every non-returning case ends back on the canvas.
				display.setCurrent(this);

				repaint();
				return;
			}
			switch (currentPage) {
			case 3:
			case 4:
			case 5:
			case 9:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 22:
			case 23:
			case 25:
			case 27:
			case 29:
			case 31:
			case 34:
			case 38:
			case 40:
			case 41:
				// Fresh error dialog for validation; its text is set by the first failing field.
				errorMenu = new ScrollList(this, 21, "Error", 0);
				// Help buttons request help text; the topic number depends on the page.
				if (currentPanel.getLabel(currentPanel.selectedIndex).compareTo("Help?") == 0) {
					if (currentPage == 17) {
						showWarning("Make Call", 0, "Retrieving help...");

						connection.sendHelpRequest(4);
					} else if (currentPage == 31) {
						showWarning("Registration", 0, "Retrieving help...");

						connection.sendHelpRequest(5);
					} else if (currentPage == 11) {
						showWarning("Create Room", 0, "Retrieving help...");

						connection.sendHelpRequest(2);
					} else if (currentPage == 34) {
						showWarning("Search Room", 0, "Retrieving help...");

						connection.sendHelpRequest(1);
					} else if (currentPage == 27) {
						showWarning("Voucher/Prepaid Card", 0, "Retrieving help...");

						connection.sendHelpRequest(6);
					} else if (currentPage == 38) {
						showWarning("Transfer credit", 0, "Retrieving help...");

						connection.sendHelpRequest(17);
					} else if (currentPage == 29) {
						showWarning("Credit Card", 0, "Retrieving help...");

						connection.sendHelpRequest(3);
					}
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Mig Messenger")) {
					setPage(4);
				} else if ((currentPanel.getLabel(currentPanel.selectedIndex).equals("Mobile Number")) && (currentPanel.getType(currentPanel.selectedIndex) == 5)) {
					pendingAction = 4;

					showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
					return;
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("MSN")) {
					pendingAction = 31;

					showTextInput("MSN Username", "", 320, TextField.ANY);
					return;
				} else if ((currentPanel.getLabel(currentPanel.selectedIndex).equals("Yahoo!")) && (currentPage == 3)) {
					pendingAction = 31;

					showTextInput("Yahoo! ID", "", 320, TextField.ANY);
					return;
				} else if ((currentPanel.getLabel(currentPanel.selectedIndex).equals("Login")) && (currentPage == 16)) {
					setPage(15);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Register")) {
					setPage(31);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Connection Type")) {
					setPage(42);

					repaint();
					return;
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Enter Code")) {
					pendingAction = 13;

					showTextInput("Enter Code", "", 320, TextField.NUMERIC);
					return;
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Resend Code")) {
					setPage(40);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Remind me later")) {
					if (!addToContactList)
						afterAnnouncement(1);
					else {
						addToContactList = false;
						setPage(10);
					}
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Register")) {
					setPage(31);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Forgot Password")) {
					setPage(14);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Credit Card")) {
					setPage(29);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Voucher/Prepaid Card")) {
					setPage(27);
				} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Send Money")) {
					showWarning("Recharge", 0, "Retrieving help...");

					connection.sendHelpRequest(16);
				} else {
					// Validates the form in field order; the first required field left empty sets
					// the error text and stops the scan. Field types: 0 text, 1 password, 6
					// checkbox.
					boolean valid = true;
					boolean shareMobileChecked = false;
					String username = null;
					String password = null;
					String mobile = null;
					String destination = null;
					String origin = null;
					String creditCard = null;
					String expiry = null;
					String verification = null;
					String newPassword = null;
					String roomName = null;
					String mig33Username = null;
					String displayName = null;
					String msnUsername = null;
					String number = null;
					String amount = null;
					String yahooName = null;
					String server = null;
					String port = null;
					for (int index = 0; index < currentPanel.size(); index++) {
						if (currentPanel.getType(index) == 0) {
							if ((currentPanel.getLabel(index).equals("Username")) || (currentPanel.getLabel(index).equals("Recipient username"))) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Username is required.");

									break;
								}
								username = currentPanel.getValue(index);
								if (currentPage == 15)
									mig33Username = currentPanel.getValue(index);
							} else if ((currentPanel.getLabel(index).equals("Display Name")) || (currentPanel.getLabel(index).equals("Name on Card")) || (currentPanel.getLabel(index).equals("Your name"))) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText(currentPanel.getLabel(index) + " is required.");

									break;
								}
								displayName = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("mig33 Username")) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0)) {
									mig33Username = currentPanel.getValue(index);
								} else if (currentPage != 9) {
									valid = false;
									errorMenu.setText("mig33 Username is required.");

									break;
								}
							} else if (currentPanel.getLabel(index).equals(amountLabel)) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0)) {
									amount = currentPanel.getValue(index);
								} else if (currentPage != 9) {
									valid = false;
									errorMenu.setText(amountLabel + " is required.");

									break;
								}
							} else if (currentPanel.getLabel(index).equals("Receipt number")) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0)) {
									number = currentPanel.getValue(index);
								} else if (currentPage != 9) {
									valid = false;
									errorMenu.setText("Receipt number is required.");

									break;
								}
							} else if (currentPanel.getLabel(index).equals("MSN Username")) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0))
									msnUsername = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Yahoo! ID")) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0))
									yahooName = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Password")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Password is required.");

									break;
								}
								password = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Mobile Number")) {
								if ((currentPanel.getValue(index) != null) && (currentPanel.getValue(index).length() > 0)) {
									mobile = currentPanel.getValue(index);
								} else if (currentPage != 9) {
									valid = false;
									errorMenu.setText("Mobile Number is required.");

									break;
								}
							} else if (currentPanel.getLabel(index).equals("Destination Number")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Destination Number is required.");

									break;
								}
								destination = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Origin Number")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Origin Number is required.");

									break;
								}
								origin = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Credit Card Number")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Credit Card Number is required.");

									break;
								}
								creditCard = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Expiry Date (MMYY)")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Expiry Date (MMYY) is required.");

									break;
								}
								expiry = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Verification N0. (CVN)")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Verification N0. (CVN) is required.");

									break;
								}
								verification = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("New Password")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("New Password is required.");

									break;
								}
								newPassword = currentPanel.getValue(index);
							}
							else if ((currentPanel.getLabel(index).equals("Room Name")) || (currentPanel.getLabel(index).equals("New room name:")))
							{
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Room Name is required.");

									break;
								}
								roomName = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Number")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Number is required.");

									break;
								}
								number = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Server")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Server is required.");

									break;
								}
								server = currentPanel.getValue(index);
							} else if (currentPanel.getLabel(index).equals("Port")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Port is required.");

									break;
								}
								port = currentPanel.getValue(index);
							}
						} else if (currentPanel.getType(index) == 1) {
							if (currentPanel.getLabel(index).equals("Password")) {
								if ((currentPanel.getValue(index) == null) || (currentPanel.getValue(index).length() <= 0)) {
									valid = false;
									errorMenu.setText("Password is required.");

									break;
								}
								password = currentPanel.getValue(index);
								if (currentPage == 15)
									password = currentPanel.getValue(index);
							}
						} else if (currentPanel.getType(index) == 6) {
							// For checkboxes the value holds the box's name: "TC" must be checked;
							// "Share Mobile" is only read.
							if (currentPanel.getValue(index).equals("TC")) {
								if (!currentPanel.isChecked(index)) {
									valid = false;
									errorMenu.setText("You must agree to the terms and conditions.");

									break;
								}
							} else if (currentPanel.getValue(index).equals("Share Mobile")) {
								shareMobileChecked = currentPanel.isChecked(index);
							}
						}
					}
					if (valid) {
						switch (currentPage) {
						case 4:
							// Saves the username and share flag for the Finish handler in case a
							// group must be chosen first.
							pendingText = mig33Username;
							addToContactList = shareMobileChecked;
							if (showGroupMenu("Add to Group", screenState) > 1) {
								screenState = 8;
								repaint();
								break;
							}
							showWarning("Add Contact", 0, "Adding Contact...");
							connection.sendContactAdd(null, null, mig33Username, null, null, addContactMenu.getValue(0), shareMobileChecked);
							break;
						case 5:
							showWarning("Change Password", 0, "Changing password...");

							connection.sendPasswordChange(password, newPassword);

							break;
						case 9:
							showWarning("Update Details", 0, "Updating Contact...");

							connection.sendContactUpdate(displayName, mobile, mig33Username, msnUsername, yahooName, selectedContact.id, selectedContact.groupId);

							break;
						case 11:
							showWarning("Create Room", 0, "Sorry, this part is disabled for limiting multi kick room... You can create new room with original mig33");
							connection.sendRequest((short)705, roomName);

							break;
						case 13:
							// Manual settings switch to TCP with the typed host and port, then
							// test them with a ping (2).
							Main.connectionType = Main.TCP;
							ServerConnection.HOST = server;
							ServerConnection.PORT = port;

							showWarning("Ping", 0, "Testing Connection...");
							connection.sendEmpty((short)2);
							break;
						case 14:
							showWarning("Forgot Password", 0, "Requesting password...");

							connection.sendForgotPassword(mobile);

							break;
						case 15:
							showWarning("Login", 0, "Connecting...");

							connection.login(mig33Username, password);

							break;
						case 17:
							showWarning("Make Call", 0, "Retrieving rates...");

							connection.sendCall(origin, destination, 1);

							break;
						case 22:
							if (pendingRequest == null) {
								pendingRequest = new AttributeList((short)906);
							}
							// Login attributes for the chosen network are added to the shared IM
							// details message before it is sent.
							if (networkType == 1) {
								showWarning("MSN Setup", screenState, "Saving Details...");
								pendingRequest.addAttribute(new Attribute((short)15, username));
								pendingRequest.addAttribute(new Attribute((short)16, password));
								pendingRequest.addAttribute(new Attribute((short)17, (byte)0));
							} else if (networkType == 2) {
								showWarning("Yahoo! Setup", screenState, "Saving Details...");
								pendingRequest.addAttribute(new Attribute((short)18, username));
								pendingRequest.addAttribute(new Attribute((short)19, password));
								pendingRequest.addAttribute(new Attribute((short)20, (byte)0));
							}
							connection.sendImDetails();

							break;
						case 23:
							showWarning("Invite Friend", 0, "Sending Invite...");

							connection.sendInviteFriend(mobile, displayName);

							break;
						case 27:
							showWarning("Voucher/Prepaid Card", 0, "Processing...");

							connection.sendRecharge(5, null, null, null, null, null, null, number);

							break;
						case 29:
							{
								String amountStr = "";
								// Amount in cents from the selected button: "Recharge AUD$10"
								// gives "1000", shown as 1000 / 100 = 10 in the confirm text.
								if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Recharge AUD$10")) {
									amountStr = "1000";
								} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Recharge AUD$20")) {
									amountStr = "2000";
								} else if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Recharge AUD$50")) {
									amountStr = "5000";
								}
								// The first Continue asks for confirmation (action 45); the
								// Continue on that dialog re-enters here and sends the charge.
								if (pendingAction == 45) {
									showWarning("Recharge", 0, "Processing...");

									connection.sendRecharge(3, creditCard, expiry, amountStr, verification, displayName, null, null);
									break;
								}
								pendingAction = 45;
								confirmMenu = new ScrollList(this, 22, "Confirm", 0);
								confirmMenu.wrapText("You are about to recharge AUD$" + Integer.parseInt(amountStr) / 100 + " through credit card.");

								screenState = 22;
								break;
							}
						case 31:
							showWarning("Registration", 0, "Registering User...");

							connection.sendRegistration(username, password, mobile);

							break;
						case 34:
							currentMenu = null;
							chatRoomName = roomName;
							showWarning("Search Room", 0, "Searching room...");

							connection.sendRoomRequest(roomName, -1, null);

							break;
						case 38:
							// Amount typed in whole units is sent times 100; "5" becomes 500. Mode
							// 1 asks for confirmation and mode 2 transfers.
							if (pendingAction == 46) {
								showWarning("Transfer credit", 0, "Transfering credit...");

								connection.sendTransferCredit(username, Integer.parseInt(amount) * 100, 2);
								break;
							}
							pendingAction = 46;
							showWarning("Transfer credit", 0, "Acquiring confirmation...");

							connection.sendTransferCredit(username, Integer.parseInt(amount) * 100, 1);
							break;
						case 40:
							showWarning("Resend Code", 0, "Resending Code...");

							connection.sendRequest((short)205, mobile);
							break;
						default:
							break;
						}
					} else {
						screenState = 21;
					}
				}
				repaint();
				return;
			case 7:
				// Saves each editable checkbox as setting 4, 5 or 6 by label, and applies the
				// offline flag at once.
				for (int index = 0; index < currentPanel.size(); index++) {
					if ((currentPanel.getType(index) == 6) && currentPanel.isEditable(index)) {
						saveSetting(currentPanel.getLabel(index).equals("MSN") ? 4 : currentPanel.getLabel(index).equals("Yahoo!") ? 5 : 6, currentPanel.isChecked(index) ? 1 : 0);

						if (currentPanel.getLabel(index).equals("Show offline contacts")) {
							showOfflineContacts = currentPanel.isChecked(index);
						}
					}
				}
				networkType = 1;
				inviteState = 1;
				setPage(22);
				screenState = 0;
				// An enabled network that is not linked opens its setup form (page 22) first; when
				// none needs setup, networks are started.
				if ((getSetting(4) == 1) && (!msnLinked)) {
					networkType = 1;
				} else if ((getSetting(5) == 1) && (!yahooLinked)) {
					networkType = 2;
				} else {
					setPage(7);

					networkType = 1;

					connectNetwork();
				}

				repaint();
				return;
			case 8:
				// Allow reads both checkboxes, then chooses a group or accepts at once with the
				// only group.
				if (requestPanel.getLabel(requestPanel.selectedIndex).equals("Allow")) {
					addToContactList = true;
					shareMobile = true;
					for (int index = 0; index < requestPanel.size(); index++) {
						if (requestPanel.getType(index) == 6) {
							if (requestPanel.getValue(index).equals("Add to Contact List")) {
								if (!requestPanel.isChecked(index)) {
									addToContactList = false;
								}
							} else if ((requestPanel.getValue(index).equals("Share Mobile")) && (!requestPanel.isChecked(index)))
								shareMobile = false;
						}
					}
					if (showGroupMenu("Add to Group", screenState) > 1) {
						screenState = 8;

						display.setCurrent(this);

						repaint();
						return;
					}
					showWarning("Accept Contact", 0, "Accepting Contact...");

					connection.sendAcceptRequest(requests.firstElement().toString(), addToContactList, shareMobile, addContactMenu.getValue(0));
					return;
				}
				if (requestPanel.getLabel(requestPanel.selectedIndex).equals("Reject")) {
					showWarning("Contact Request", 0, "Reject User...");

					connection.sendRequest((short)414, requests.firstElement().toString());
					return;
				}
				break;
			case 20:
				if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Recharge"))
					setPage(25);
				else
					setPage(38);
				repaint();
				return;
			case 42:
				// Manual opens the server form; HTTP is saved; any other choice uses TCP without
				// saving it. A ping then tests the connection.
				if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Manual")) {
					setPage(13);

					repaint();
					return;
				}
				if (currentPanel.getLabel(currentPanel.selectedIndex).equals("HTTP")) {
					Main.connectionType = Main.HTTP;
					saveTransportType(Main.connectionType);
				}
				else {
					Main.connectionType = Main.TCP;
				}

				showWarning("Connection", 0, "Connecting to Server...");
				connection.sendEmpty((short)2);
				return;
			default:
				return;
			}
		} else if (command == finishCommand) {
			// Finish confirms a group in the chooser; the page tells which action the chosen group
			// completes.
			if (currentPage == 3) {
				if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Mobile Number"))
				{
					showWarning("Add Contact", 8, "Adding contact...");

					connection.sendContactAdd(inputBox.getString(), pendingText, null, null, null, addContactMenu.getValue(addContactMenu.cursor), false);
				}
			} else if (currentPage == 10) {
				showWarning("Move to Group", 8, "Moving Contact...");

				connection.sendMoveContact(selectedContact.id, addContactMenu.getValue(addContactMenu.cursor));
			} else if (currentPage == 4) {
				showWarning("Add Contact", 0, "Adding Contact...");

				connection.sendContactAdd(null, null, pendingText, null, null, addContactMenu.getValue(addContactMenu.cursor), addToContactList);
			}
			else if (currentPage == 8) {
				showWarning("Accept Contact", 0, "Accepting Contact...");

				connection.sendAcceptRequest(requests.firstElement().toString(), addToContactList, shareMobile, addContactMenu.getValue(addContactMenu.cursor));
			}
		} else if (command == editCommand) {
			// Edit opens a text box for the selected field; pendingAction tells Continue where the
			// text goes (50 generic).
			pendingAction = 50;

			switch (currentPage) {
			case 4:
			case 7:
			case 9:
			case 15:
			case 22:
			case 31:
				// Non-text items are not edited: checkboxes toggle, others do nothing.
				if ((currentPanel.getType(currentPanel.selectedIndex) != 0) && (currentPanel.getType(currentPanel.selectedIndex) != 1)) {
					if (currentPanel.getType(currentPanel.selectedIndex) == 6) {
						currentPanel.setChecked(currentPanel.selectedIndex, !currentPanel.isChecked(currentPanel.selectedIndex));

						repaint();
					}
					return;
				}
				if (currentPage == 31)
					pendingAction = 8;
				else if (currentPage == 9)
					pendingAction = 11;
				else if (currentPage == 15)
					pendingAction = 9;
				else if (currentPage == 22) {
					pendingAction = 25;
				}
				// Mobile numbers get a phone keypad and passwords are masked, except on
				// registration (31), where the password stays visible.
				showTextInput(currentPanel.getLabel(currentPanel.selectedIndex), currentPanel.getValue(currentPanel.selectedIndex) != null ? currentPanel.getValue(currentPanel.selectedIndex) : "", 320, currentPanel.getLabel(currentPanel.selectedIndex).equals("Mobile Number") ? TextField.PHONENUMBER : (currentPanel.getLabel(currentPanel.selectedIndex).equals("Password")) && (currentPanel.pageId != 31) ? TextField.PASSWORD : TextField.ANY);

				return;
			case 8:
				requestPanel.setChecked(requestPanel.selectedIndex, !requestPanel.isChecked(requestPanel.selectedIndex));

				repaint();

				return;
			default:
				pendingAction = 27;
				// Other pages choose the keypad by page and field label.
				int constraints = TextField.ANY;
				if (currentPage == 23) {
					if (currentPanel.getLabel(currentPanel.selectedIndex).equals("Mobile Number"))
						constraints = TextField.PHONENUMBER;
				}
				else if (currentPage == 17) {
					pendingAction = 6;
					constraints = TextField.PHONENUMBER;
				} else if (currentPage == 29) {
					if ((!currentPanel.getLabel(currentPanel.selectedIndex).equals("Name on Card")) && (!currentPanel.getLabel(currentPanel.selectedIndex).equals("Credit Card Number")))
					{
						constraints = TextField.NUMERIC;
					}
				}
				else if (currentPage == 40) {
					pendingAction = 15;
					constraints = TextField.PHONENUMBER;
				} else if (currentPage == 14) {
					pendingAction = 24;
					constraints = TextField.PHONENUMBER;
				} else if (currentPage == 38) {
					if (!currentPanel.getLabel(currentPanel.selectedIndex).equals("Recipient username"))
						constraints = TextField.NUMERIC;
				}
				else if ((currentPage == 13) && (currentPanel.getLabel(currentPanel.selectedIndex).equals("Port"))) {
					constraints = TextField.NUMERIC;
				}
				showTextInput(currentPanel.getLabel(currentPanel.selectedIndex), currentPanel.getValue(currentPanel.selectedIndex) != null ? currentPanel.getValue(currentPanel.selectedIndex) : "", 320, constraints);
				return;
			}
		} else if (command == exitCommand) {
			// From a logged-in page Exit logs out first; from login, connection type or welcome it
			// leaves the app.
			if ((currentPage != 15) && (currentPage != 42) && (currentPage != 16)) {
				showWarning("Logout", 0, "Logging Out...");
				connection.sendEmpty((short)300);
				return;
			}
			midlet.exit();
		}
	}

	private void showTextInput(String title, String text, int length, int constraints) {
		// A new box each time; Continue and Back route back into commandAction, and FIRE triggers
		// Continue.
		inputBox = new TextBox(title, text, length, constraints);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(editCommand);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.addCommand(continueCommand);
		inputBox.addCommand(backCommand);
		display.setCurrent(inputBox);
		defaultCommand = continueCommand;
	}

	public final void keyPressed(int keyCode) {
		// Keys are read as game actions first; unmapped keys fall to the default case.
		switch (getGameAction(keyCode)) {
		case UP:
			// An open overlay takes UP and DOWN before the page does.
			if (screenState > 0) {
				getActiveMenu().moveUp();
				repaint();
				return;
			}
			switch (currentPage) {
			case 1:
			case 12:
			case 18:
			case 26:
			case 32:
			case 35:
			case 37:
			case 39:
				requestPanel.scrollUp();
				repaint();
				return;
			case 6:
				// Only the content area is repainted, and only when the chat actually scrolled.
				if (contactList.getItem(contactList.selected).scrollUp())
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				return;
			case 10:
				contactListView.selectPrevious();
				repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				return;
			default:
				{
					FormPanel panel = currentPage == 8 ? requestPanel : currentPanel;
					panel.moveUp();
					repaint();
					return;
				}
			}
		case LEFT:
			// LEFT and RIGHT switch between open chats only when no overlay is open.
			if ((screenState == 0) && ((currentPage == 10) || (currentPage == 6))) {
				contactList.moveSelection(1);
				repaint();
				return;
			}
			break;
		case RIGHT:
			if ((screenState == 0) && ((currentPage == 10) || (currentPage == 6))) {
				contactList.moveSelection(2);
				repaint();
				return;
			}
			break;
		case DOWN:
			if (screenState > 0) {
				getActiveMenu().moveDown();
				repaint();
				return;
			}
			switch (currentPage) {
			case 1:
			case 12:
			case 18:
			case 26:
			case 32:
			case 35:
			case 37:
			case 39:
				requestPanel.scrollDown();
				repaint();
				return;
			case 6:
				if (contactList.getItem(contactList.selected).scrollDown())
					repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				return;
			case 10:
				contactListView.selectNext();
				repaint(0, contentTop, screenWidth, screenHeight - contentTop);
				return;
			default:
				{
					FormPanel panel = currentPage == 8 ? requestPanel : currentPanel;
					panel.moveDown();
					repaint();
					return;
				}
			}
		case FIRE:
			// FIRE on a list row opens the menu for its type and then selects the entry the cursor
			// of that menu sits on.
			if ((currentPage == 10) && (screenState == 0)) {
				if (ContactListView.getItem(ContactListView.getCursorIndex()).getType() == 3) {
					screenState = 10;
					groupMenu.reset();
				} else if (ContactListView.getItem(ContactListView.getCursorIndex()).getType() == 1) {
					screenState = 1;
					chatMenu.reset();
				} else if (ContactListView.getItem(ContactListView.getCursorIndex()).getType() == 0) {
					screenState = 2;
					contactMenu.reset();
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				return;
			}
			// Elsewhere FIRE replays the default command chosen by paint or the text box helper.
			if (defaultCommand != null) {
				commandAction(defaultCommand, this);
				return;
			}
			break;
		default:
			// On the contact list, keys 3 and 9 scroll by a page and 1 and 7 jump to the top and
			// bottom.
			if ((screenState == 0) && (currentPage == 10)) {
				if (keyCode == KEY_NUM3) {
					contactListView.scrollUp();
				} else if (keyCode == KEY_NUM9) {
					contactListView.scrollDown();
				} else if (keyCode == KEY_NUM1) {
					contactListView.scrollToTop();
				} else if (keyCode == KEY_NUM7) {
					contactListView.scrollToBottom();
				}
				repaint();
			}
			break;
		}
	}

	private ScrollList getActiveMenu() {
		// Maps screenState to its menu; 0 gives null, so callers must check screenState first.
		if (screenState == 0)
			return null;
		if (screenState == 3)
			return settingsMenu;
		if (screenState == 1)
			return chatMenu;
		if (screenState == 2)
			return contactMenu;
		if (screenState == 8)
			return addContactMenu;
		if (screenState == 10)
			return groupMenu;
		if (screenState == 21)
			return errorMenu;
		if (screenState == 20)
			return infoMenu;
		if (screenState == 22)
			return confirmMenu;
		if (screenState == 23) {
			return warningMenu;
		}
		return currentMenu;
	}

	public static void drawUpArrow(Graphics g, int x, int y) {
		// Draws an upward triangle from its apex at (x, y): rows 2, 4, 6 and 8 pixels wide, each
		// shifted 1 pixel left.
		g.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y++;
		}
	}

	public static void drawDownArrow(Graphics g, int x, int y) {
		// Draws a downward triangle from (x, y): rows 8, 6, 4 and 2 pixels wide, each shifted 1
		// pixel right.
		g.setColor(0, 0, 0);
		for (int i = 3; i >= 0; i--) {
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x++;
			y++;
		}
	}

	public final void run() {
		// While blinking, flips blinkState every 750 ms and repaints only the header strip;
		// otherwise waits up to 30 s or until startBlink notifies, so a new message starts
		// blinking at once.
		while (true) {
			if (blinkEnabled) {
				blinkState = (!blinkState);

				repaint(0, 0, screenWidth, contentTop);
				try {
					Thread.sleep(750L);
				}
				catch (Exception localException1) {
				}
			} else {
				synchronized (this) {
					try {
						wait(30000L);
					} catch (Exception localException2) {
					}
				}
			}
		}
	}
}
