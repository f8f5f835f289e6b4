package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

import com.projectgoth.Roshan.Main;

import gateway.Gateway;

// Starts the stand-in gateway and the MIDlet in MicroEmulator once per test JVM, and drives the canvas as a user does.
public class Phone {
	public static Gateway gateway;
	public static MigMessengerCanvas canvas;

	public static synchronized void start() throws Exception {
		start(9119);
	}

	/**
	 * Starts only once per JVM: once the canvas exists the call returns at once and tcpPort is
	 * ignored, so a test that needs another port must start the phone first.
	 */
	public static synchronized void start(int tcpPort) throws Exception {
		if (canvas != null)
			return;
		gateway = new Gateway();
		gateway.start(tcpPort, 80, 443);
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "com.projectgoth.Roshan.Main" });
		waitFor("the canvas", new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof MigMessengerCanvas;
			}
		});
		canvas = (MigMessengerCanvas) current();
		// Registered so that relaunch finds the MIDlet in the launcher's list.
		Launcher.addMIDletEntry(new MIDletEntry("Mig Messenger", Main.class));
	}

	// Starts the MIDlet again from the emulator's launcher, after it exited: one Launch, once its list is shown
	public static void relaunch() throws Exception {
		waitFor("the launcher's list", new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() instanceof Launcher && current() instanceof List;
			}
		});
		final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		final Displayable list = current();
		// CMD_LAUNCH is private and static, so it is read by reflection with get(null).
		final Field f = Launcher.class.getDeclaredField("CMD_LAUNCH");
		f.setAccessible(true);
		serially(new Runnable() {
			public void run() {
				try {
					launcher.commandAction((Command) f.get(null), list);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		});
		waitFor("the MIDlet to start again", new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof MigMessengerCanvas && current() != canvas;
			}
		});
		// Every helper reads this field, so it must point at the new canvas.
		canvas = (MigMessengerCanvas) current();
	}

	// Logs in from the Welcome or Login page and goes on to the contact list
	public static void login(String user, String password) throws Exception {
		// Page 16 needs its Login button first to reach the login form, page 15.
		if (MigMessengerCanvas.currentPage == 16)
			button("Login");
		waitForPage(15);
		fill("Username", user);
		fill("Password", password);
		button("Login");
		waitFor("the next page after login", new Callable<Boolean>() {
			public Boolean call() {
				return canvas.screenState == 0 && (MigMessengerCanvas.currentPage == 41 || MigMessengerCanvas.currentPage == 7)
						|| canvas.screenState == 20;
			}
		});
		if (MigMessengerCanvas.currentPage == 41) {
			waitForPage(41);
			button("Remind me later");
		}
		if (canvas.screenState == 20) // the announcement
			press("continue");
		waitForPage(7);
		button("Connect");
		waitForPage(10);
	}

	// Opens the menu and chooses each item in turn
	public static void menu(String... path) throws Exception {
		press("menu");
		for (String item : path)
			choose(item);
	}

	// The current MIDlet's display, or null while the emulator switches MIDlets. It is looked up without making one:
	// Display.getDisplay here, while the MIDlet makes its own in startApp, can leave the MIDlet's screen on a lost display.
	static Display display() {
		MIDletContext context = MIDletBridge.getMIDletContext();
		DisplayAccess access = context == null || context.getMIDletAccess() == null ? null : context.getMIDletAccess().getDisplayAccess();
		return access == null ? null : access.getDisplay();
	}

	public static Displayable current() {
		Display display = display();
		return display == null ? null : display.getCurrent();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 s and asks for a repaint before each check.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			paint();
			if (condition.call().booleanValue())
				return;
		}
		// The failure message names the page and the state, and in states 20 and 21 it adds the
		// text of the info or error panel.
		fail("timed out waiting for " + what + " (page " + MigMessengerCanvas.currentPage + ", state " + canvas.screenState + ", " + current() + ") " + (canvas.screenState == 20 ? panelText(canvas.infoMenu) : canvas.screenState == 21 ? panelText(canvas.errorMenu) : ""));
	}

	public static void waitForPage(final int page) throws Exception {
		waitFor("page " + page, new Callable<Boolean>() {
			public Boolean call() {
				// State 0 with the canvas on screen rules out an open TextBox or panel. For pages
				// other than 10 and 6 the panel must also be built for this page, so a panel left
				// over from the last page does not count.
				return MigMessengerCanvas.currentPage == page && canvas.screenState == 0 && current() == canvas && (page == 10 || page == 6
						|| canvas.currentPanel != null && canvas.currentPanel.pageId == page || canvas.requestPanel != null && canvas.requestPanel.pageId == page);
			}
		});
	}

	// The state is read between replies: a reply sets it before it fills the menu
	public static void waitForState(final int state) throws Exception {
		final Field link = MigMessengerCanvas.class.getDeclaredField("connection");
		link.setAccessible(true);
		waitFor("screen state " + state, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				synchronized (link.get(canvas)) {
					return canvas.screenState == state;
				}
			}
		});
	}

	// Asks the phone for a frame of the screen
	public static void paint() {
		if (canvas != null)
			canvas.repaint();
	}

	// Presses the soft key of the canvas's command, e.g. "continue", "select", "menu"
	public static void press(String name) throws Exception {
		// The field is named after the command, e.g. continueCommand; an unknown name throws
		// NoSuchFieldException.
		Field f = MigMessengerCanvas.class.getDeclaredField(name + "Command");
		f.setAccessible(true);
		final Command command = (Command) f.get(canvas);
		// Read before the action is queued, so the command goes with the screen shown at the
		// press.
		final Displayable on = current();
		serially(new Runnable() {
			public void run() {
				canvas.commandAction(command, on);
			}
		});
	}

	// Runs a user's action on the phone's event thread, as the phone delivers key presses and commands
	static void serially(Runnable action) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Runnable r = action;
		// callSerially needs the MIDlet's display, which is absent while the emulator switches
		// MIDlets.
		waitFor("the phone's display", new Callable<Boolean>() {
			public Boolean call() {
				return display() != null;
			}
		});
		// The latch is counted down in finally, so an action that throws still ends the wait; a
		// stuck event thread fails the test after 20 s.
		display().callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} finally {
					done.countDown();
				}
			}
		});
		if (!done.await(20, TimeUnit.SECONDS))
			fail("the phone did not take the action");
		paint();
	}

	/**
	 * Indexed by game action, which covers the directions and FIRE (up to 8); 0 marks an action
	 * not looked up yet.
	 */
	private static final int[] keyCodes = new int[9];

	// The phone's key for a game action (looked up once: each look-up grows the emulator's button list)
	public static void key(int gameAction) throws Exception {
		if (keyCodes[gameAction] == 0)
			keyCodes[gameAction] = canvas.getKeyCode(gameAction);
		keyCode(keyCodes[gameAction]);
	}

	public static void keyCode(final int code) throws Exception {
		serially(new Runnable() {
			public void run() {
				canvas.keyPressed(code);
			}
		});
	}

	public static ScrollList menu() throws Exception {
		Method m = MigMessengerCanvas.class.getDeclaredMethod("getActiveMenu");
		m.setAccessible(true);
		return (ScrollList) m.invoke(canvas);
	}

	// Moves the open menu's cursor to the item and selects it
	public static void choose(String label) throws Exception {
		pick(label, "select");
	}

	// Moves the open menu's cursor to the item and presses the command
	public static void pick(String label, String command) throws Exception {
		ScrollList menu = menu();
		// At most getCount()+1 moves, so a missing label fails instead of looping.
		for (int i = 0; i <= menu.getCount() && !label.equals(menu.getText(menu.cursor)); i++)
			key(Canvas.DOWN);
		if (!label.equals(menu.getText(menu.cursor)))
			fail("no " + label + " in menu " + menu.title);
		press(command);
	}

	public static FormPanel form() {
		return MigMessengerCanvas.currentPage == 8 ? canvas.requestPanel : canvas.currentPanel;
	}

	// Moves the form's selection to the item
	public static void focus(String label) throws Exception {
		FormPanel form = form();
		for (int i = 0; i <= form.size() && !label.equals(form.getLabel(form.selectedIndex)); i++)
			key(Canvas.DOWN);
		if (!label.equals(form.getLabel(form.selectedIndex)))
			fail("no " + label + " on page " + form.title + " at " + form.selectedIndex + " " + form.getLabel(form.selectedIndex) + " page " + MigMessengerCanvas.currentPage + " state " + canvas.screenState + " " + current());
	}

	// Edits a field through the TextBox the canvas opens
	public static void fill(String label, String value) throws Exception {
		focus(label);
		press("edit");
		type(value);
	}

	public static void type(String value) throws Exception {
		waitFor("the text box", new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof TextBox;
			}
		});
		final TextBox box = (TextBox) current();
		box.setString(value);
		press("continue");
		waitFor("the text box to close", new Callable<Boolean>() {
			public Boolean call() {
				// The next step must not find the box still on screen.
				return current() != box;
			}
		});
	}

	// Writes a message in the open chat tab
	public static void write(String text) throws Exception {
		press("write");
		waitFor("the message box", new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof TextBox;
			}
		});
		((TextBox) current()).setString(text);
		press("send");
		// Page 6 with the canvas current also means the message box has closed.
		waitForPage(6);
	}

	public static void waitForChat(final String line) throws Exception {
		// chatText() in the description runs only once, so a failure shows the chat as it was
		// before the wait.
		waitFor("the chat line " + line + " in " + chatText(), new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Lines are joined by '|'; once these become spaces, the trailing space makes a
				// match end at a line or word break, so "msn back" does not match "msn backup".
				return chatText().replace('|', ' ').indexOf(line + " ") >= 0;
			}
		});
	}

	// Presses a form's button
	public static void button(String label) throws Exception {
		focus(label);
		press("continue");
	}

	// Moves the contact list's cursor to the group or contact with this name
	public static Target select(String name) throws Exception {
		// Leaves an open chat (page 6) with LEFT, pressing it at most 9 times.
		for (int i = 0; i < 9 && MigMessengerCanvas.currentPage == 6; i++)
			key(Canvas.LEFT);
		String seen = "";
		for (int i = 0; i < 40; i++) {
			// Records cursor/top/state for each step, for the failure message.
			seen += ContactListView.getCursorIndex() + "/" + ContactListView.topIndex + "/" + canvas.screenState + " ";
			Target t = ContactListView.getItem(ContactListView.getCursorIndex());
			if (t.getType() == 0 ? name.equals(t.getGroup().name) : t.getType() == 1 && name.equals(t.getContact().displayName))
				return t;
			key(Canvas.DOWN);
		}
		fail("no " + name + " in the contact list " + contacts() + " " + seen);
		// Never reached, since fail throws.
		return null;
	}

	// The contact list's entries as the user sees them: groups, then their contacts with presence
	public static String contacts() {
		StringBuffer b = new StringBuffer();
		for (int i = 1; ; i++) {
			Target t;
			try {
				t = ContactListView.getItem(i);
			} catch (ArrayIndexOutOfBoundsException e) {
				return b.toString().trim();
			}
			b.append(t.getType() == 0 ? "[" + t.getGroup().name + "] " : t.getContact().displayName + ":" + t.getContact().presence + " ");
		}
	}

	// The lines of the open chat tab
	public static String chatText() throws Exception {
		Field f = ChatView.class.getDeclaredField("lines");
		f.setAccessible(true);
		StringBuffer b = new StringBuffer();
		for (Object line : (java.util.Vector) f.get(canvas.contactList.getItem(canvas.contactList.selected)))
			b.append(line.toString().startsWith("\\") ? line.toString().substring(3) : line).append('|');
		return b.toString();
	}

	// The read-only text of the form or help page
	public static String formText() {
		// Takes the request panel on page 8, or when the current panel belongs to another page.
		FormPanel form = MigMessengerCanvas.currentPage == 8 || canvas.currentPanel.pageId != MigMessengerCanvas.currentPage ? canvas.requestPanel : canvas.currentPanel;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			if (form.getType(i) == 2)
				b.append(form.getLabel(i)).append(' ');
		return b.toString().trim();
	}

	public static String panelText(ScrollList list) throws Exception {
		Field f = ScrollList.class.getDeclaredField("items");
		f.setAccessible(true);
		StringBuffer b = new StringBuffer();
		for (Object o : (java.util.Vector) f.get(list))
			b.append(o instanceof ListEntry ? ((ListEntry) o).text : o).append(' ');
		return b.toString().trim();
	}
}
