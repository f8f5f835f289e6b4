/*
 * Checks the phone's IM features against the gateway over TCP; the tests run in name order because
 * each one continues from the screen the previous one left. setUp registers pete with a saved MSN
 * login and with quinn's two IM names as contacts. It keeps quinn connected as the other side of
 * the chats. job07 connects both IMs, job09 chats over each, and job23 signs MSN out and in,
 * relaunches, then edits and removes the Yahoo! account.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 7, 9 (MSN and Yahoo! chats) and 23 over TCP: IM connection, IM chats and the Other IM menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImTest {
	/**
	 * Stays connected through every test so it can hear pete's messages and answer them.
	 */
	static Peer quinn;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		Peer pete = new Peer("pete", "pw", true);
		// Only an MSN login is saved for pete, which is why job07 finds MSN checked and Yahoo!
		// not.
		pete.request(907, 15, "pete@hotmail.com", 16, "msnpw");
		pete.request(405, 14, "quinn@hotmail.com");
		pete.request(405, 18, "quinn_y");
		// pete's own socket is closed before the phone logs in as pete.
		pete.close();
		quinn = new Peer("quinn", "pw", true);
		quinn.request(907, 15, "quinn@hotmail.com", 16, "x", 18, "quinn_y", 19, "y");
		quinn.request(206, 1, (byte) 2, 2, (byte) 1, 3, (byte) 0);
		quinn.request(206, 1, (byte) 4, 2, (byte) 1, 3, (byte) 0);
		button("TCP");
		waitForPage(16);
	}

	@Test
	public void job07ImConnection() throws Exception {
		button("Login");
		waitForPage(15);
		fill("Username", "pete");
		fill("Password", "pw");
		button("Login");
		waitForPage(41);
		button("Remind me later");
		waitForPage(7);
		assertTrue(form().isChecked(0)); // MSN: its login is saved
		assertFalse(form().isChecked(1));
		// Yahoo! has no saved login, so checking it makes Connect open the Yahoo! Setup page (22)
		// first.
		focus("Yahoo!");
		press("edit");
		button("Connect");
		waitForPage(22);
		assertEquals("Yahoo! Setup", form().title);
		fill("Username", "pete_y");
		fill("Password", "ypw");
		button("Save");
		waitForPage(7);
		button("Connect");
		waitForPage(10);
		// The IMs come up after the contact list shows, so both flags are polled, not asserted
		// once.
		waitFor("both IMs", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.msnEnabled && canvas.yahooEnabled;
			}
		});
		assertEquals("pete_y", gateway.service.account("pete").yahooUser);
		assertTrue(gateway.service.account("pete").msnOn && gateway.service.account("pete").yahooOn);
		assertEquals("[Friends] quinn@hotmail.com:1 quinn_y:1", contacts());
	}

	@Test
	public void job09ImChats() throws Exception {
		select("quinn@hotmail.com");
		menu("Chat");
		waitForPage(6);
		write("hi over msn");
		AttributeList msg = quinn.hears("hi over msn");
		// The sender in tag 2 is pete's MSN name, not "pete", and tag 1 is 4 on MSN messages.
		assertEquals("pete@hotmail.com", msg.getString((short) 2));
		assertEquals(4, msg.getByte((short) 1).intValue());
		// quinn answers with a message built the same way, which the phone shows in the open chat
		// tab.
		quinn.request(500, 1, (byte) 4, 2, "quinn@hotmail.com", 3, (byte) 1, 4, "pete@hotmail.com", 8, "msn back");
		waitForChat("quinn@hotmail.com: msn back");

		select("quinn_y");
		menu("Chat");
		waitForPage(6);
		write("hi over yahoo");
		assertEquals("pete_y", quinn.hears("hi over yahoo").getString((short) 2));
		// The Yahoo! chat is the second tab, at index 1.
		assertEquals(2, canvas.contactList.selected + 1);
	}

	@Test
	public void job23OtherIm() throws Exception {
		select("Friends");
		menu("Other IM", "MSN", "Sign Out");
		waitForState(21);
		assertEquals("Signed out of MSN.", panelText(canvas.errorMenu));
		assertFalse(gateway.service.account("pete").msnOn);
		press("back");
		menu("Other IM", "MSN", "Sign In");
		waitFor("MSN", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.msnEnabled && canvas.screenState == 0;
			}
		});
		assertTrue(gateway.service.account("pete").msnOn);

		menu("Exit");
		relaunch();
		// The relaunched MIDlet goes straight to page 41 without the login form.
		waitForPage(41);
		button("Remind me later");
		waitForPage(7);
		button("Connect");
		waitForPage(10);
		menu("Other IM", "Yahoo!", "Add/Edit IM");
		waitForPage(22);
		assertEquals("pete_y", form().getValue(1));
		fill("Username", "pete_yahoo");
		button("Save");
		waitForState(24);
		assertEquals("pete_yahoo", gateway.service.account("pete").yahooUser);
		// Remove IM first asks for a confirmation (state 22); continue carries out the removal on
		// both the gateway and the phone.
		choose("Remove IM");
		waitForState(22);
		press("continue");
		waitForState(24);
		assertNull(gateway.service.account("pete").yahooUser);
		assertFalse(MigMessengerCanvas.yahooLinked);
	}
}
