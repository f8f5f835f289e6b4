package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import gateway.Service;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 5, 6, 22, 24-27 over TCP: log in, activation, my account, settings, help, server notices, exit.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
	@BeforeClass
	public static void setUp() throws Exception {
		start();
		new Peer("dave", "pw", true).close();
		new Peer("erin", "pw", true).close();
		button("TCP");
		waitForPage(16);
	}

	@Test
	public void job05LogInThroughActivationAnnouncementAndImConnection() throws Exception {
		button("Login");
		waitForPage(15);
		// Logs in as "Dave" with a wrong password first, expecting the error panel. The later
		// login with the same capitalized name is expected to succeed.
		fill("Username", "Dave");
		fill("Password", "wrong");
		button("Login");
		waitForState(21);
		assertEquals("Incorrect username or password.", panelText(canvas.errorMenu));
		press("back");
		// The announcement is set before the successful login so that it appears in the info panel
		// after the activation page 41 is dismissed.
		gateway.service.announcement = "Free calls this weekend";
		fill("Password", "pw");
		button("Login");
		waitForPage(41);
		button("Remind me later");
		waitForState(20);
		assertEquals("Free calls this weekend", panelText(canvas.infoMenu));
		press("continue");
		waitForPage(7);
		button("Connect");
		waitForPage(10);
		// On the contact list, item 1 is expected to be the Friends group.
		assertEquals("Friends", ContactListView.getItem(1).getGroup().name);
	}

	@Test
	public void job06ActivateAccount() throws Exception {
		// dave is not yet activated, so Make Call is expected to lead through a confirm panel to
		// activation page 41.
		menu("Make Call");
		waitForState(22);
		press("continue");
		waitForPage(41);
		button("Resend Code");
		waitForPage(40);
		fill("Mobile Number", "0400555666");
		button("Submit");
		waitForPage(41);
		assertEquals("0400555666", gateway.service.account("dave").mobile);
		button("Enter Code");
		// A wrong code must fail before the gateway's real code is typed.
		type("0000");
		waitForState(21);
		assertEquals("The activation code is not valid.", panelText(canvas.errorMenu));
		press("back");
		button("Enter Code");
		type(gateway.service.account("dave").activationCode);
		waitForState(20);
		press("continue");
		waitForPage(10);
		assertTrue(MigMessengerCanvas.activated);
		assertTrue(gateway.service.account("dave").activated);
	}

	@Test
	public void job22MyAccount() throws Exception {
		// 1250 is shown as AUD$12.50, so balances are kept in cents. The transfer of 5 then leaves
		// 750 for dave, with 500 expected for erin.
		gateway.service.setBalance("dave", 1250);
		menu("My Account", "My Balance");
		waitForPage(20);
		assertEquals("Your balance is AUD$12.50.", formText());
		button("Transfer credit");
		waitForPage(38);
		fill("Recipient username", "Erin");
		fill("Amount (AUD$)", "50");
		button("Transfer");
		waitForState(21);
		assertEquals("Your balance of AUD$12.50 is too low to transfer AUD$50.00.", panelText(canvas.errorMenu));
		press("back");
		fill("Amount (AUD$)", "5");
		button("Transfer");
		waitForState(22);
		assertEquals("Transfer AUD$5.00 to erin?", panelText(canvas.confirmMenu));
		press("continue");
		waitForState(20);
		assertEquals(750, gateway.service.account("dave").balance);
		assertEquals(500, gateway.service.account("erin").balance);
		press("continue");

		menu("My Account", "Recharge");
		waitForPage(25);
		button("Voucher/Prepaid Card");
		waitForPage(27);
		fill("Number", "12345");
		button("Submit");
		waitForState(21);
		assertEquals("The voucher number is not valid.", panelText(canvas.errorMenu));
		press("back");
		// The first back closes the error panel, and the second leaves the voucher page for the
		// recharge page 25.
		press("back");
		waitForPage(25);
		button("Credit Card");
		waitForPage(29);
		fill("Name on Card", "Dave Smith");
		fill("Credit Card Number", "4111111111111111");
		fill("Expiry Date (MMYY)", "1230");
		fill("Verification N0. (CVN)", "123");
		button("Recharge AUD$20");
		waitForState(22);
		assertEquals("You are about to recharge AUD$20 through credit card.", panelText(canvas.confirmMenu));
		press("continue");
		waitForState(21);
		assertEquals("Your card payment was declined.", panelText(canvas.errorMenu));
		press("back");
		// The declined card must leave the balance at the 750 left by the transfer.
		assertEquals(750, gateway.service.account("dave").balance);

		press("back");
		waitForPage(25);
		press("back");
		menu("My Account", "Change Password");
		waitForPage(5);
		fill("Password", "nope");
		fill("New Password", "pw2");
		button("Change");
		waitForState(21);
		press("back");
		fill("Password", "pw");
		button("Change");
		waitForState(20);
		assertEquals("Your password has been changed.", panelText(canvas.infoMenu));
		// From here on, dave's password is pw2.
		assertEquals("pw2", gateway.service.account("dave").password);
		press("continue");
	}

	@Test
	public void job24Settings() throws Exception {
		menu("Settings", "Auto Login");
		// Choosing Auto Login is expected to turn the setting from 2 to 1, and choosing Sound
		// turns its setting to 2.
		assertEquals(2, MigMessengerCanvas.getSetting(1));
		choose("Auto Login");
		assertEquals(1, MigMessengerCanvas.getSetting(1));
		choose("Sound");
		assertEquals(2, MigMessengerCanvas.getSetting(2));
		ScrollList settings = menu();
		assertEquals("TCP", settings.getValue(3) == -1 ? "TCP" : "");
		choose("About Mig Messenger");
		waitForPage(1);
		// formText joins the About page's text lines.
		assertEquals("Mig Messenger Version 1.0", formText());
		press("close");
		assertEquals(3, canvas.screenState);
		press("back");
	}

	@Test
	public void job25HelpPages() throws Exception {
		menu("My Account", "My Balance");
		waitForPage(20);
		button("Transfer credit");
		waitForPage(38);
		button("Help?");
		// Help? opens page 39, a text-only page that uses the constructor's default branch, and
		// close returns to page 38.
		waitForPage(39);
		assertEquals("Enter the recipient's username and the amount to transfer from your balance.", formText());
		press("close");
		waitForPage(38);
		press("back");
		waitForPage(20);
		press("back");
		press("back");
	}

	@Test
	public void job26ServerNotices() throws Exception {
		// The erin peer stays connected while dave adds her and she answers.
		Peer erin = new Peer("erin", "pw", false);
		menu("Add Contact");
		waitForPage(3);
		button("Mig Messenger");
		waitForPage(4);
		fill("mig33 Username", "erin");
		button("Add");
		waitForPage(10);
		erin.push(412);
		erin.request(413, 1, "dave", 2, (byte) 0, 3, 0, 4, (byte) 0);
		waitForState(20);
		assertEquals("erin has accepted your contact request.", panelText(canvas.infoMenu));
		press("continue");
		erin.close();

		// A second login as dave with pw2 must push this phone off, showing the error panel and
		// then the login page 15.
		new Peer("dave", "pw2", false).close();
		waitForState(21);
		assertEquals("You have logged in from another device.", panelText(canvas.errorMenu));
		press("back");
		waitForPage(15);
	}

	@Test
	public void job27ExitAndAutoLoginAtTheNextStart() throws Exception {
		login("dave", "pw2");
		menu("Exit");
		// After Exit and a relaunch, the announcement is expected without any credentials being
		// entered, relying on the Auto Login setting from job24 and the login from this job.
		relaunch();
		waitForState(20);
		assertEquals("Free calls this weekend", panelText(canvas.infoMenu));
		press("continue");
		waitForPage(7);
		assertTrue(Service.online(gateway.service.account("dave")));
	}
}
