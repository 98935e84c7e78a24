/*
 * Tests SecureSocketWrapper against a local ServerSocket and an HTTPS server started by
 * TalkdeskApiStub, and checks that engine errors are wrapped and that CallbackForwarder relays
 * group events. Listeners are dynamic proxies that record each callback's method name in a
 * thread-safe list. Only the leading events are compared in order.
 */
package EldaVan;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class LibraryWrappersTest {

	@Test
	void secureSocketWrapperSendsSegmentsToTheConfiguredHost() throws Exception {
		List<String> events = new CopyOnWriteArrayList<String>();
		// Every SocketEvents call is recorded by its method name.
		SocketEvents listener = (SocketEvents) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SocketEvents.class }, (proxy, method, args) -> events.add(method.getName()));
		// Port 0 picks a free port on the loopback address. The socket timeout bounds accept, so a
		// failed connection ends the test instead of blocking it.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			SecureSocketWrapper socket = new SecureSocketWrapper(listener);
			socket.setTimeout(10);
			// Setting a value through query returns the empty string.
			assertEquals("", socket.query("RemoteHost=127.0.0.1"));
			socket.query("RemotePort=" + server.getLocalPort());
			// send connects to the configured host and port and writes the text; the peer reads
			// exactly its 9 bytes.
			socket.send("ISA*00*ok");
			try (Socket peer = server.accept()) {
				byte[] got = new byte[9];
				peer.setSoTimeout(10000);
				new DataInputStream(peer.getInputStream()).readFully(got);
				assertEquals("ISA*00*ok", new String(got, "UTF-8"));
			}
			// After a plain send getSocket returns null, while after the TLS send in the next test
			// it does not.
			assertNull(socket.getSocket());
			assertEquals(java.util.Arrays.asList("connectionStatus", "connected", "readyToSend"), new java.util.ArrayList<String>(events).subList(0, 3));
		}
	}

	@Test
	void aTlsServerCertificateIsPutToTheCallerBeforeConnected() throws Exception {
		// The https API stand-in serves a self-signed certificate (CN=localhost).
		TalkdeskApiStub https = new TalkdeskApiStub(new File("stubs/data"), "token");
		int port = https.startHttps(0);
		List<String> events = new CopyOnWriteArrayList<String>();
		SocketEvents listener = (SocketEvents) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SocketEvents.class }, (proxy, method, args) -> {
			events.add(method.getName());
			if (method.getName().equals("serverAuthentication")) {
				// serverAuthentication receives the certificate subject in args[1] and the
				// validation error in args[3]. Setting the first element of the boolean array in
				// args[4] to true accepts the self-signed certificate, so the handshake goes on.
				assertEquals("CN=localhost", args[1]);
				assertTrue(((String) args[3]).contains("PKIX path building failed"), (String) args[3]);
				((boolean[]) args[4])[0] = true;
			}
			return null;
		});
		try {
			SecureSocketWrapper socket = new SecureSocketWrapper(listener);
			socket.setTimeout(10);
			socket.query("RemoteHost=127.0.0.1");
			socket.query("RemotePort=" + port);
			socket.query("Secure=true");
			socket.send("ISA*00*ok");
			assertNotNull(socket.getSocket());
			// The two sslStatus events bracket serverAuthentication, and all three come before
			// connected.
			assertEquals(java.util.Arrays.asList("connectionStatus", "sslStatus", "serverAuthentication", "sslStatus", "connectionStatus", "connected", "readyToSend"),
					new java.util.ArrayList<String>(events).subList(0, 7));
		} finally {
			// The HTTPS server is stopped even if an assertion fails.
			https.stop();
		}
	}

	@Test
	void engineErrorsReachCallersWrapped() {
		// A send with nothing configured and an unknown setting name both raise
		// WrappedApiException, whose cause is an ApiException with code 301 or 201.
		WrappedApiException e = assertThrows(WrappedApiException.class, () -> new SecureSocketWrapper().send("x"));
		assertEquals(301, ((ApiException) e.getCause()).getCode());
		e = assertThrows(WrappedApiException.class, () -> new SecureSocketWrapper().query("NoSuchSetting"));
		assertEquals(201, ((ApiException) e.getCause()).getCode());
		assertThrows(WrappedApiException.class, () -> new SshClient().execute("ls"));
	}

	@Test
	void callbackForwarderRelaysGroupHeadersAndFootersUnswapped() {
		List<String> events = new CopyOnWriteArrayList<String>();
		ParserEventListener listener = (ParserEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ParserEventListener.class }, (proxy, method, args) -> events.add(method.getName()));
		CallbackForwarder forwarder = new CallbackForwarder(listener);
		// The forwarder passes both calls on under their own names, so a header arrives as
		// onGroupHeader and a footer as onGroupFooter.
		forwarder.onGroupHeader("h", "g", true, null, null, null);
		forwarder.onGroupFooter("h", "g", true, null, null, null);
		assertEquals(java.util.Arrays.asList("onGroupHeader", "onGroupFooter"), events);
	}
}
