package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Vector;

import gateway.Service;

// A second user: a small protocol client of the gateway over TCP.
public class Peer {
	public final String user;
	private final Socket socket;
	private final InputStream in;
	/**
	 * Requests are numbered from 1 up; a packet with the same minor is the reply, and any other
	 * minor is a push.
	 */
	private short minor = 1;
	public final Vector<AttributeList> pushes = new Vector<AttributeList>();

	public Peer(String user, String password, boolean register) throws IOException {
		this.user = user;
		socket = new Socket("gateway.messenger.example", 9119);
		in = socket.getInputStream();
		if (register)
			request(100, 1, (byte) 1, 2, user, 3, password, 4, "0499" + user.hashCode() % 1000);
		String challenge = request(200, 5, user).getString((short) 1);
		// The password is lower-cased before hashing, so its case never changes what is sent.
		request(202, 1, (challenge + password.toLowerCase()).hashCode());
		request(400);
	}

	// Sends a request and returns its reply (the last packet with its minor); pushes are kept
	public synchronized AttributeList request(int code, Object... tagsAndValues) throws IOException {
		AttributeList req = Service.packet(code, minor++, tagsAndValues);
		req.write(socket.getOutputStream());
		while (true) {
			AttributeList p = read();
			// For requests 400 and 700, packets of codes 401, 402 and 701 that carry their minor
			// are dropped, and reading goes on.
			if (p.minor != req.minor)
				pushes.addElement(p);
			else if (p.code != 401 && p.code != 402 && p.code != 701 || code != 400 && code != 700)
				return p;
		}
	}

	private AttributeList read() throws IOException {
		AttributeList p = new AttributeList();
		p.read(in);
		return p;
	}

	// Waits for a push with this code
	public AttributeList push(int code) throws Exception {
		// After 20 s with nothing to read, the read throws SocketTimeoutException instead of
		// blocking the test.
		socket.setSoTimeout(20000);
		while (true) {
			for (AttributeList p : pushes)
				if (p.code == code) {
					// Removing inside the for-each is allowed only because the method returns
					// right after.
					pushes.remove(p);
					return p;
				}
			synchronized (this) {
				pushes.addElement(read());
			}
		}
	}

	// Waits for a message with this text, passing over the others
	public AttributeList hears(String text) throws Exception {
		AttributeList p;
		while (!text.equals((p = push(500)).getString((short) 8)))
			;
		return p;
	}

	public void close() throws IOException {
		socket.close();
	}
}
