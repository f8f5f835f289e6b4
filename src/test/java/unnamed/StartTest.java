/*
 * Drives a first-run phone through the connection chooser, the three connection kinds,
 * registration and password recovery. The tests run in name order and build on each other: job1
 * expects the chooser (page 42) still showing, job2 ends on HTTP at the Welcome page (16), and
 * job4 looks up the mobile number that job3 registers.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.projectgoth.Roshan.Main;

// Jobs 1-4: the connection chooser, the connections, registration and forgotten passwords.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void job1FirstRunShowsTheConnectionChooser() throws Exception {
		assertEquals(42, MigMessengerCanvas.currentPage);
		// The chooser offers three buttons: TCP, HTTP and Manual.
		assertEquals("TCP HTTP Manual", form().getLabel(0) + " " + form().getLabel(1) + " " + form().getLabel(2));
	}

	@Test
	public void job2ConnectionsAreTestedByAPingAndKept() throws Exception {
		button("TCP");
		waitForPage(16);
		assertEquals(Main.TCP, MigMessengerCanvas.getTransportType());
		assertEquals("9119", MigMessengerCanvas.getServerSetting(2));

		button("Login");
		waitForPage(15);
		button("Connection Type");
		waitForPage(42);
		assertEquals("Connection Type", form().title);
		button("Manual");
		waitForPage(13);
		button("Connect");
		// An empty Server field gives the error panel (state 21) before any connection is tried.
		waitForState(21);
		assertEquals("Server is required.", panelText(canvas.errorMenu));
		press("back");
		fill("Server", "localhost");
		fill("Port", "9119");
		button("Connect");
		waitForPage(16);
		assertEquals("localhost", MigMessengerCanvas.getServerSetting(1));

		button("Login");
		waitForPage(15);
		button("Connection Type");
		waitForPage(42);
		// The remaining jobs use the HTTP transport.
		button("HTTP");
		waitForPage(16);
		assertEquals(Main.HTTP, MigMessengerCanvas.getTransportType());
	}

	@Test
	public void job3RegisterChecksEveryField() throws Exception {
		button("Register");
		waitForPage(31);
		// Entered as "Carol"; the gateway account and the login form both come back as "carol".
		fill("Username", "Carol");
		fill("Password", "pw");
		button("Submit");
		waitForState(21);
		assertEquals("Mobile Number is required.", panelText(canvas.errorMenu));
		press("back");
		fill("Mobile Number", "0400333444");
		button("Submit");
		waitForState(21);
		assertEquals("You must agree to the terms and conditions.", panelText(canvas.errorMenu));
		press("back");
		focus("I agree to the terms and conditions");
		// edit toggles the terms check box on the focused row.
		press("edit");
		button("Submit");
		waitForState(20);
		assertTrue(panelText(canvas.infoMenu).startsWith("Registration successful"));
		assertEquals("0400333444", gateway.service.account("carol").mobile);
		press("continue");
		waitForPage(15);
		assertEquals("carol", form().getValue(0));
	}

	@Test
	public void job4ForgotPasswordSendsItToTheMobile() throws Exception {
		button("Forgot Password");
		waitForPage(14);
		fill("Mobile Number", "0400999999");
		button("Submit");
		waitForState(21);
		// An unknown number gives an error naming it, while job3's number returns to the login
		// page (15).
		assertEquals("No account has the mobile number 0400999999.", panelText(canvas.errorMenu));
		press("back");
		fill("Mobile Number", "0400333444");
		button("Submit");
		waitForPage(15);
	}
}
