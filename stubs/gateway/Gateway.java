/*
 * STAND-IN: the gateway server's transports, for the stand-in gateway (see Service).
 * TCP (packets both ways on one socket), HTTP (one request packet a POST, polls with no
 * body answered from the session's queue) and HTTPS for the credit card servlet, with a
 * self-signed certificate for www.messenger.example made with the JDK's keytool.
 * Start: java -cp ... gateway.Gateway [tcpPort httpPort httpsPort]  (defaults 9119 80 443)
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import unnamed.AttributeList;

public final class Gateway {
	public static final String KEYSTORE = "target/stub-keystore.jks", PASSWORD = "changeit";

	public final Service service = new Service();
	private final Map<String, Service.Session> httpSessions = new ConcurrentHashMap<String, Service.Session>();
	private ServerSocket tcp;
	private HttpServer http;
	private HttpsServer https;
	private int nextSession = 1;
	private final List<Socket> sockets = new java.util.Vector<Socket>();

	public static void main(String[] args) throws Exception {
		Gateway g = new Gateway();
		g.start(args.length > 0 ? Integer.parseInt(args[0]) : 9119, args.length > 1 ? Integer.parseInt(args[1]) : 80,
				args.length > 2 ? Integer.parseInt(args[2]) : 443);
		if (args.length > 3)
			g.service.announcement = args[3];
		System.out.println("listening: TCP " + g.tcp.getLocalPort() + ", HTTP " + g.http.getAddress().getPort() + ", HTTPS "
				+ g.https.getAddress().getPort());
	}

	public void start(int tcpPort, int httpPort, int httpsPort) throws Exception {
		InetAddress local = InetAddress.getLoopbackAddress();
		tcp = new ServerSocket(tcpPort, 50, local);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				accept();
			}
		}, "gateway-tcp");
		acceptor.setDaemon(true);
		acceptor.start();

		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
		http.createContext("/", handler);
		http.start();

		https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/servlet/CreditCardPaymentServlet", handler);
		https.start();
	}

	// Stops listening and drops the connected clients
	public void stop() throws IOException {
		tcp.close();
		for (Socket s : sockets.toArray(new Socket[0]))
			s.close();
		http.stop(0);
		https.stop(0);
	}

	// A fresh self-signed certificate for www.messenger.example, made by the JDK's keytool
	private static SSLContext sslContext() throws Exception {
		File file = new File(KEYSTORE);
		file.getParentFile().mkdirs();
		file.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=www.messenger.example", "-ext", "SAN=dns:www.messenger.example", "-validity", "365",
				"-storetype", "JKS", "-keystore", KEYSTORE, "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				final Socket socket = tcp.accept();
				sockets.add(socket);
				Thread t = new Thread(new Runnable() {
					public void run() {
						connection(socket);
					}
				}, "gateway-tcp-client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// One TCP client: pushes are written at once, under the stream's lock
	private void connection(final Socket socket) {
		final OutputStream[] out = new OutputStream[1];
		Service.Session session = new Service.Session() {
			void push(AttributeList p) {
				write(out[0], p);
			}

			void close() {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		};
		try {
			out[0] = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			while (true) {
				AttributeList request = new AttributeList();
				request.read(in);
				for (AttributeList reply : service.handle(session, request))
					write(out[0], reply);
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			service.disconnected(session);
			session.close();
			sockets.remove(socket);
		}
	}

	private static void write(OutputStream out, AttributeList p) {
		synchronized (out) {
			try {
				p.write(out);
			} catch (IOException e) {
			}
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		String path = exchange.getRequestURI().getPath().substring(1);
		Service.Session session = httpSessions.get(path);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (body.size() == 0) {
			// A poll: the pushes queued for this session
			if (session != null)
				synchronized (session.queue) {
					for (int i = 0; i < session.queue.size(); i++)
						reply.write(session.queue.elementAt(i).toBytes());
					session.queue.removeAllElements();
				}
		} else {
			AttributeList[] requests = AttributeList.parse(body.toByteArray());
			if (session == null) {
				session = new Service.Session();
				if (requests[0].code == 200) {
					synchronized (this) {
						session.path = "s" + nextSession++;
					}
					httpSessions.put(session.path, session);
				}
			}
			List<AttributeList> replies = service.handle(session, requests[0]);
			for (AttributeList p : replies)
				reply.write(p.toBytes());
		}
		byte[] bytes = reply.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
