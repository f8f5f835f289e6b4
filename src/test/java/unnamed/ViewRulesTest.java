/*
 * Exercises the phone's view and protocol classes directly, calling their methods instead of
 * pressing keys. Each test gets a fresh ContactListView and ContactList on the shared canvas. The
 * unseen count and blink are reset so that the blink assertions start from off. The cases are
 * contact ordering and group counts, chat wrapping with emoticon lookup and the line limit, tab
 * reuse and unseen marking, and how the link matches replies to its current request by minor.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.Main;

// The rules the jobs rest on: contact list order and groups, chat wrapping and emoticons, chat tabs, reply matching.
public class ViewRulesTest {
	ContactListView view;
	ContactList tabs;

	@Before
	public void setUp() throws Exception {
		start();
		view = new ContactListView(canvas);
		tabs = new ContactList(canvas, view);
		canvas.unseenCount = 0;
		canvas.blinkEnabled = false;
	}

	/**
	 * The id, name and presence are also set as string fields, which updateStatus later uses to
	 * find a contact by id (Bob is 12).
	 */
	static ListItem contact(int id, int group, String name, int presence) {
		ListItem item = new ListItem(name, presence, group, 0);
		item.setField(53, "" + id);
		item.setField(57, name);
		item.setField(58, "" + presence);
		return item;
	}

	@Test
	public void contactListKeepsGroupsAndContactsInOrder() throws Exception {
		ContactEntry friends = new ContactEntry("friends", 1, false, 0);
		view.insertItem(new Target(new ContactEntry("Work", 2, false, 0)), false, false);
		view.insertItem(new Target(friends), false, false);
		ListItem amy = contact(11, 1, "amy", 99), bob = contact(12, 1, "Bob", 1);
		view.insertItem(new Target(contact(10, 1, "zed", 1)), false, false);
		view.insertItem(new Target(amy), false, false);
		view.insertItem(new Target(bob), false, false);
		// Contacts with presence 1 come before amy's 99, Bob comes before zed despite his capital,
		// and friends comes before Work though Work was inserted first.
		assertEquals("[friends] Bob:1 zed:1 amy:99 [Work]", contacts());
		assertEquals(3, friends.memberCount);

		view.setTopIndex(1);
		view.setCollapsed(true, 1);
		view.selectNext();
		// Index 5 is [Work] in the list above (1 friends, 2 Bob, 3 zed, 4 amy), so once group 1 is
		// collapsed selectNext passes over its three members.
		assertEquals(5, ContactListView.getCursorIndex());

		view.removeItem(new Target(amy));
		assertEquals(2, friends.memberCount);
		// When Bob's presence becomes 99 he moves after zed.
		view.updateStatus(12, 99, -1, -1);
		assertEquals("[friends] zed:1 Bob:99 [Work]", contacts());
	}

	@Test
	public void chatWrapsLongMessagesAndCountsEmoticons() throws Exception {
		ChatView chat = new ChatView(canvas, null, 1, "room", 3);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 30; i++)
			text.append("word").append(i).append(' ');
		text.append("Supercalifragilisticexpialidocious-and-then-some-more-letters-that-never-end");
		// Thirty short words plus one long word with no spaces force wrapping both at spaces and
		// inside a word.
		chat.addWrapped(1, "kate", text.toString());
		Vector lines = lines(chat);
		assertTrue(lines.size() > 3);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// Every wrapped line fits ChatView.viewWidth in the font used for measuring.
			assertTrue(line, MigMessengerCanvas.measureGraphics.getFont().stringWidth(line) <= ChatView.viewWidth);
			// The first line's three-character prefix is dropped. With the spaces removed, the
			// lines join back into "kate:" plus the text, so wrapping loses nothing but spaces.
			joined.append(i == 0 ? line.substring(3) : line);
		}
		assertEquals(("kate:" + text).replaceAll(" ", ""), joined.toString().replaceAll(" ", ""));

		Method at = ChatView.class.getDeclaredMethod("emoticonAt", String.class, int.class);
		Method icon = ChatView.class.getDeclaredMethod("emoticonIconId", String.class);
		at.setAccessible(true);
		icon.setAccessible(true);
		assertEquals(":d", at.invoke(null, "say :D now", 4));
		// In "say :D now" the emoticon starts at index 4 and comes back lower-cased; index 3 is
		// the space, which gives an empty string.
		assertEquals("", at.invoke(null, "say :D now", 3));
		assertEquals(44, icon.invoke(null, ":-)"));
		assertEquals(48, icon.invoke(null, ";)"));
		assertEquals(42, icon.invoke(null, "@;-"));

		for (int i = 0; i < 120; i++)
			chat.addWrapped(1, "kate", "line " + i);
		// After 120 more messages the view keeps only 100 lines.
		assertEquals(100, lines(chat).size());
	}

	@Test
	public void chatTabsAreReusedAndBlinkUntilSeen() throws Exception {
		ListItem kate = contact(20, 1, "kate", 1);
		view.insertItem(new Target(new ContactEntry("friends", 1, false, 0)), false, false);
		view.insertItem(new Target(kate), false, false);
		tabs.upsertContact(kate, 1, 1);
		// A second upsert with the same contact id 20 reuses kate's tab instead of adding one.
		tabs.upsertContact(contact(20, 1, "kate", 1), 1, 1);
		assertEquals(0, tabs.selected);
		// A message from olga, who has id -1 and no tab yet, opens a second tab that is marked
		// unseen and turns blink on.
		tabs.receiveMessage(1, -1, "hi", 1, "olga", "olga", 1, null);
		assertEquals("olga", tabs.getItem(1).getUser());
		assertTrue(tabs.getItem(1).unseen);
		assertTrue(canvas.blinkEnabled);
		tabs.moveSelection(2);
		assertEquals(1, tabs.selected);
		assertFalse(tabs.getItem(1).unseen);
		// Once olga's tab is selected, no tab is unseen, so blink goes off.
		assertFalse(canvas.blinkEnabled);
		tabs.receiveMessage(1, 20, "back", 1, "kate", "kate", 1, null);
		// A message for kate's tab while another tab is selected marks it unseen.
		assertTrue(tabs.getItem(0).unseen);
		tabs.removeSelected();
		assertEquals(0, tabs.selected);
		assertEquals("kate", tabs.getItem(0).getUser());
		tabs.moveSelection(1);
		tabs.removeSelected();
		assertEquals("kate", tabs.getItem(0).getUser());
	}

	@Test
	public void repliesMatchTheirRequestByMinor() throws Exception {
		ServerLink link = new ServerLink(canvas, (Main) MIDletBridge.getCurrentMIDlet(), view, tabs);
		canvas.warningMenu = new ScrollList(canvas, 23, "Wait", 0);
		Field current = ServerLink.class.getDeclaredField("currentRequest");
		current.setAccessible(true);
		AttributeList balance = new AttributeList((short) 901);
		balance.minor = 5;
		current.set(link, balance);
		// The current request has minor 5, so this reply with minor 4 is not taken as its answer
		// and the page stays at 42.
		link.handleResponses(new AttributeList[] { reply(902, 4, 1, "other") });
		assertEquals(42, MigMessengerCanvas.currentPage);
		waitFor("the page's own panel, so that a late paint does not replace the next one", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.currentPanel != null && canvas.currentPanel.pageId == 42;
			}
		});
		link.handleResponses(new AttributeList[] { reply(902, 5, 1, "Your balance is AUD$1.00.") });
		// The reply with the matching minor shows the balance text on page 20.
		assertEquals(20, MigMessengerCanvas.currentPage);
		assertEquals("My Balance", canvas.currentPanel.title);

		AttributeList message = new AttributeList((short) 500);
		message.addAttribute(new Attribute((short) 1, (byte) 1));
		message.addAttribute(new Attribute((short) 3, (byte) 1));
		message.addAttribute(new Attribute((short) 4, "olga"));
		current.set(link, message);
		tabs.receiveMessage(1, -1, "hi", 1, "olga", "olga", 1, null);
		link.handleResponses(new AttributeList[] { reply(0, 0, 2, "olga is not online.") });
		// A failure reply to a chat message goes into the chat tab of the recipient (tag 4, olga)
		// as a marked line, not into the error panel.
		assertEquals("\\> olga: olga is not online.", lines(tabs.getItem(0)).lastElement());

		current.set(link, new AttributeList((short) 200));
		link.handleResponses(new AttributeList[] { reply(0, 0, 2, "Incorrect username or password.") });
		// The same kind of reply to a login request (200) opens the error panel.
		assertEquals(21, canvas.screenState);
		assertEquals("Incorrect username or password.", panelText(canvas.errorMenu));
		link.handleResponses(null);
		// A null batch of responses adds "Unexpected response." to the error panel.
		assertTrue(panelText(canvas.errorMenu).endsWith("Unexpected response."));
	}

	/**
	 * Builds a reply with the given code and minor and a single string attribute.
	 */
	static AttributeList reply(int code, int minor, int tag, String text) {
		AttributeList p = new AttributeList((short) code);
		p.minor = (short) minor;
		p.addAttribute(new Attribute((short) tag, text));
		return p;
	}

	static Vector lines(ChatView chat) throws Exception {
		Field f = ChatView.class.getDeclaredField("lines");
		f.setAccessible(true);
		return (Vector) f.get(chat);
	}
}
