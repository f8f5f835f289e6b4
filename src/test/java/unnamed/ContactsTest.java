/*
 * Drives the phone client over TCP as fred through the contact list, adding contacts, requests,
 * details, groups, presence and blocking. setUp gives fred a Work group, a request from gina and a
 * mobile-only contact Mum in Work, then logs in. The jobs run in name order and build on each
 * other's changes, so each check of contacts() expects every earlier addition, rename and
 * deletion. Results are checked on the phone's list and in the gateway's record of fred's account.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 8, 10-15 and 18 over TCP: the contact list, contacts, requests, groups, presence and blocking.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
	static Peer gina, ivan;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		gina = new Peer("gina", "pw", true);
		new Peer("hank", "pw", true).close();
		Peer fred = new Peer("fred", "pw", true);
		// Creates the Work group and reads its new id from field 1 of the reply, which the Mum
		// contact then uses.
		int work = fred.request(408, 2, "Work").getInt((short) 1).intValue();
		fred.request(405, 12, "gina", 24, (byte) 0);
		fred.request(405, 2, work, 3, "Mum", 8, "0400123123");
		fred.close();
		button("TCP");
		waitForPage(16);
		login("fred", "pw");
	}

	@Test
	public void job08ContactListNavigation() throws Exception {
		// contacts() lists each group in brackets, followed by its members with a number. gina's
		// number later becomes 4 when she sends 600 with 4.
		assertEquals("[Friends] gina:1 [Work] Mum:99", contacts());
		// The cursor indices put Friends at 1, gina at 2, Work at 3 and Mum at 4. NUM9 jumps to
		// the last item and NUM1 to the first.
		assertEquals(0, ContactListView.getCursorIndex());
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals("gina", ContactListView.getItem(ContactListView.getCursorIndex()).getContact().displayName);
		key(Canvas.UP);
		assertEquals(1, ContactListView.getCursorIndex());
		keyCode(Canvas.KEY_NUM9);
		assertEquals(4, ContactListView.getCursorIndex());
		keyCode(Canvas.KEY_NUM1);
		assertEquals(0, ContactListView.getCursorIndex());

		Target work = select("Work");
		menu("Collapse");
		assertTrue(work.getGroup().collapsed);
		// With Work collapsed, Mum is hidden, so DOWN from Work wraps to index 0 and NUM7 lands on
		// Work at 3.
		key(Canvas.DOWN);
		assertEquals(0, ContactListView.getCursorIndex());
		keyCode(Canvas.KEY_NUM7);
		assertEquals(3, ContactListView.getCursorIndex());
		menu("Expand");
		assertFalse(work.getGroup().collapsed);
		key(Canvas.DOWN);
		assertEquals("Mum", ContactListView.getItem(ContactListView.getCursorIndex()).getContact().displayName);
	}

	@Test
	public void job10AddContacts() throws Exception {
		menu("Add Contact");
		waitForPage(3);
		button("Mig Messenger");
		waitForPage(4);
		fill("mig33 Username", "nobody");
		button("Add");
		// A Mig Messenger contact needs a group pick, and the missing user is reported only after
		// it.
		waitForState(8);
		pick("Friends", "finish");
		waitForState(21);
		assertEquals("The user nobody does not exist.", panelText(canvas.errorMenu));
		press("back");
		fill("mig33 Username", "Hank");
		button("Add");
		waitForState(8);
		pick("Work", "finish");
		waitForPage(10);
		// "Hank" is added as hank, and the request is recorded on hank's account.
		assertTrue(gateway.service.account("hank").requests.contains("fred"));

		menu("Add Contact");
		waitForPage(3);
		button("Mobile Number");
		type("0411222333");
		type("Bob");
		waitForState(8);
		pick("Friends", "finish");
		waitForPage(10);

		menu("Add Contact");
		waitForPage(3);
		// MSN and Yahoo! contacts go straight back to the list without a group pick.
		button("MSN");
		type("kim@hotmail.com");
		waitForPage(10);
		menu("Add Contact");
		waitForPage(3);
		button("Yahoo!");
		type("lee_y");
		waitForPage(10);
		assertEquals("[Friends] gina:1 Bob:99 kim@hotmail.com:99 lee_y:99 [Work] hank:99 Mum:99", contacts());
	}

	@Test
	public void job11ContactRequests() throws Exception {
		ivan = new Peer("ivan", "pw", true);
		// ivan's request differs from jill's in the extra field 24. After Allow, each side gets
		// the other's mobile: the phone shows ivan's, and ivan receives fred's in push 402.
		ivan.request(405, 12, "fred", 24, (byte) 1);
		waitForPage(8);
		assertEquals("ivan would like to add you to their contact list.", formText());
		button("Allow");
		waitForState(8);
		pick("Friends", "finish");
		waitForPage(10);
		assertTrue(contacts().startsWith("[Friends] gina:1 ivan:1 "));
		assertEquals(gateway.service.account("ivan").mobile, ContactListView.getItem(ContactListView.getCursorIndex()).getContact().mobile);
		assertEquals(gateway.service.account("fred").mobile, ivan.push(402).getString((short) 8));

		Peer jill = new Peer("jill", "pw", true);
		jill.request(405, 12, "fred");
		waitForPage(8);
		button("Reject");
		waitForPage(10);
		// Rejecting must leave no pending request on fred's account and no jill on the list.
		assertTrue(gateway.service.account("fred").requests.isEmpty());
		assertEquals(-1, contacts().indexOf("jill"));
		jill.close();
	}

	@Test
	public void job12ViewAndUpdateDetails() throws Exception {
		select("gina");
		menu("View Details");
		waitForPage(9);
		// Page 9 shows the display name first and the username second.
		assertEquals("gina", form().getValue(0));
		assertEquals("gina", form().getValue(1));
		fill("Display Name", "Gina B");
		fill("Mobile Number", "0400777888");
		button("Update");
		waitForPage(10);
		assertTrue(contacts().startsWith("[Friends] Gina B:1 "));
		// The update must reach the gateway's contact record as well as the list.
		assertEquals("0400777888", gateway.service.account("fred").contacts.get(0).mobile);
	}

	@Test
	public void job13MoveAndDeleteContact() throws Exception {
		select("Bob");
		menu("Move to Group");
		waitForState(8);
		pick("Work", "finish");
		waitForState(0);
		assertTrue(contacts().endsWith("[Work] Bob:99 hank:99 Mum:99"));
		select("Bob");
		menu("Delete Contact");
		waitForState(22);
		press("continue");
		waitForPage(10);
		assertTrue(contacts().endsWith("[Work] hank:99 Mum:99"));
		assertEquals(6, gateway.service.account("fred").contacts.size());
	}

	@Test
	public void job14Groups() throws Exception {
		menu("Add Group");
		type("Family");
		waitForPage(10);
		select("Family");
		menu("Rename Group");
		type("Relatives");
		waitForPage(10);
		assertTrue(contacts().indexOf("[Relatives] [Work]") > 0);
		select("Work");
		menu("Delete Group");
		waitForState(21);
		// A group with members cannot be deleted. Closing the error returns to screen state 2.
		assertEquals("Group must be empty.", panelText(canvas.errorMenu));
		press("back");
		assertEquals(2, canvas.screenState);
		press("back");
		select("Relatives");
		menu("Delete Group");
		waitForState(22);
		press("continue");
		waitForPage(10);
		assertEquals(-1, contacts().indexOf("Relatives"));
		// Friends and Work remain after Relatives is deleted.
		assertEquals(2, gateway.service.account("fred").groups.size());
	}

	@Test
	public void job15Presence() throws Exception {
		menu("Set Presence", "Busy");
		waitForPage(10);
		assertEquals(3, gateway.service.account("fred").presence);
		// Busy sets presence 3 on fred's account, and ivan receives 3 in field 2 of push 404.
		assertEquals(3, ivan.push(404).getByte((short) 2).intValue());

		select("Gina B");
		menu("Chat");
		waitForPage(6);
		// The chat with Gina B stays open after this job, and job18 blocks her from it.
		gina.request(600, 1, (byte) 4);
		waitFor("Gina's presence", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				return chatText().endsWith("Info: Gina B is away|");
			}
		});
		assertTrue(contacts().startsWith("[Friends] Gina B:4 "));
	}

	@Test
	public void job18BlockAndUnblock() throws Exception {
		press("menu");
		// Block User applies to the open chat with Gina B from job15.
		choose("Block User");
		waitForState(22);
		press("continue");
		waitForState(0);
		assertTrue(gateway.service.account("fred").blocked.contains("gina"));
		key(Canvas.LEFT);
		waitForPage(10);
		menu("Settings", "Blocked Users");
		waitForState(34);
		assertEquals("gina", menu().getText(0));
		// Unblocking from the Blocked Users menu must empty fred's blocked list.
		press("unblock");
		waitForState(0);
		assertTrue(gateway.service.account("fred").blocked.isEmpty());
	}
}
