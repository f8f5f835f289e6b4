/*
 * Runs the transport failure paths on a phone that nothing else in this JVM has started.
 * start(19119) has no effect once the canvas exists. Choosing TCP against the refused port 9119
 * leaves the phone on HTTP. Then Manual to a gateway on 9119 gives TCP, and stopping that gateway
 * after login brings up the lost-connection error.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

import gateway.Gateway;

// The transports' failure paths: refused TCP ports fall back to HTTP, a lost TCP connection reports 301.
public class TransportTest {
	@Test
	public void refusedPortsFallBackToHttpAndALostConnectionGoesBackToLogin() throws Exception {
		start(19119);
		button("TCP");
		waitForPage(16);
		assertEquals(Main.HTTP, MigMessengerCanvas.getTransportType());
		assertEquals(Main.HTTP, Main.connectionType);

		gateway.stop();
		gateway = new Gateway();
		gateway.start(9119, 80, 443);
		// rita is registered through a direct socket so that the phone can log in with this
		// account.
		new Peer("rita", "pw", true).close();
		button("Login");
		waitForPage(15);
		button("Connection Type");
		waitForPage(42);
		button("Manual");
		waitForPage(13);
		fill("Server", "gateway.messenger.example");
		fill("Port", "9119");
		button("Connect");
		waitForPage(16);
		assertEquals(Main.TCP, MigMessengerCanvas.getTransportType());
		login("rita", "pw");
		gateway.stop();
		waitForState(21);
		assertEquals("Connection to server is lost. Please reconnect.", panelText(canvas.errorMenu));
		press("back");
		waitForPage(15);
	}
}
