/*
 * Stand-in for an HTTP proxy, which can't be had here. A small proxy on 127.0.0.1 that forwards
 * plain requests (absolute URLs, sent on with Connection: close) and opens CONNECT tunnels, asking
 * for Basic proxy authentication (407) when a user is given. It keeps the request line of each
 * request it saw ("GET http://127.0.0.1:8089/users", "CONNECT 127.0.0.1:8443").
 *
 * Tests:  HttpProxyStub proxy = new HttpProxyStub("user", "secret"); int port = proxy.start(0);
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *              -Dexec.mainClass=EldaVan.HttpProxyStub -Dexec.args="3128 user secret"
 */
package EldaVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class HttpProxyStub {

	/** The request lines seen, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final String credentials;
	private ServerSocket server;
	private java.io.PrintStream log;

	/** A proxy asking for that user and password, or for none when user is null. */
	public HttpProxyStub(String user, String password) {
		credentials = user == null ? null
			: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Starts listening on 127.0.0.1 (port 0 picks a free port) and returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					Thread serving = new Thread(() -> serve(client));
					serving.setDaemon(true);
					serving.start();
				} catch (IOException closed) {
					// stopped
				}
			}
		}, "proxy stand-in");
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** Arguments: [port (3128)] [user password (none)]. */
	public static void main(String[] args) throws IOException {
		HttpProxyStub proxy = new HttpProxyStub(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		proxy.log = System.out;
		int port = proxy.start(args.length > 0 ? Integer.parseInt(args[0]) : 3128);
		System.out.println("HTTP proxy stand-in on 127.0.0.1:" + port + (args.length > 2 ? " (Basic, user " + args[1] + ")" : "")
			+ "; Ctrl-C stops it.");
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			proxy.stop();
		}
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			List<String> head = readHead(in);
			if (head.isEmpty()) {
				return;
			}
			String[] line = head.get(0).split(" ");
			requests.add(line[0] + " " + line[1]);
			if (log != null) {
				log.println(line[0] + " " + line[1]);
			}
			String authorization = null;
			int length = 0;
			StringBuilder headers = new StringBuilder();
			for (String header : head.subList(1, head.size())) {
				String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim().toLowerCase();
				String value = header.substring(header.indexOf(':') + 1).trim();
				authorization = name.equals("proxy-authorization") ? value : authorization;
				length = name.equals("content-length") ? Integer.parseInt(value) : length;
				if (!name.startsWith("proxy-") && !name.equals("connection") && !name.equals("keep-alive")) {
					headers.append(header).append("\r\n");
				}
			}
			if (credentials != null && !credentials.equals(authorization)) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
					+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			if (line[0].equals("CONNECT")) {
				int colon = line[1].lastIndexOf(':');
				try (Socket target = new Socket(line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)))) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					Thread up = pump(in, target.getOutputStream());
					pump(target.getInputStream(), out).join();
					up.join();
				}
				return;
			}
			URL url = new URL(line[1]);
			try (Socket target = new Socket(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort())) {
				OutputStream to = target.getOutputStream();
				to.write((line[0] + " " + url.getFile() + " " + line[2] + "\r\n" + headers + "Connection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
				byte[] body = new byte[length];
				for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) > 0; n += r) {
				}
				to.write(body);
				to.flush();
				// The reply's own Connection headers give way to Connection: close.
				InputStream from = target.getInputStream();
				StringBuilder reply = new StringBuilder();
				for (String header : readHead(from)) {
					String name = header.toLowerCase();
					if (!name.startsWith("connection:") && !name.startsWith("keep-alive:")) {
						reply.append(header).append("\r\n");
					}
				}
				out.write((reply + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				pump(from, out).join();
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			// the client sees the connection close
		}
	}

	/** The lines up to the blank line, read byte by byte so nothing after them is taken. */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			if (b == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
				if (text.isEmpty()) {
					break;
				}
				lines.add(text);
				line.reset();
			} else {
				line.write(b);
			}
		}
		return lines;
	}

	/** Copies until the end of input, then closes the output (its socket), on a thread of its own. */
	private static Thread pump(InputStream in, OutputStream out) {
		Thread t = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (IOException e) {
				// one side closed
			}
			try {
				out.close();
			} catch (IOException e) {
				// closed already
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
