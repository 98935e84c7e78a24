/*
 * Sends EDI segments to a remote host over plain TCP or TLS and reports what comes back through
 * the SocketListener given at construction. The setters only store text in the settings table. The
 * first send calls connect, which reads those settings, opens the socket and runs the TLS
 * handshake when Secure is true. It then starts a daemon thread that hands each block read to
 * onDataIn. The socket field ties send and the reader thread together: the reader clears it when
 * the connection ends, so the next send connects again.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The TCP client that SecureSocketWrapper drives, on the JDK's sockets. Settings are kept by name
 * (query as in NamedSettings). send connects on first use, over TLS when Secure is true, and writes the
 * segment's text followed by the end-of-line bytes; bytes received are reported by onDataIn. The
 * connection and TLS progress are reported by onConnectionStatus and onSslStatus, and the caller
 * decides on the server's certificate in onServerAuthentication before "connected".
 */
public class SecureSocketComponent
{
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final SocketListener events;
	private final NamedSettings settings = new NamedSettings();
	/**
	 * Starts empty, so segments are written with no line ending until setEol is called.
	 */
	private byte[] eol = ByteConstants.EMPTY_BYTES;
	/**
	 * Null until connect succeeds, and null again after the reader thread ends; send uses that to
	 * decide whether to reconnect.
	 */
	private Socket socket;

	public SecureSocketComponent(SocketListener events, Object owner)
	{
		this.events = events;
	}

	/**
	 * Every setting is kept as text and parsed only in connect, so a change made while connected
	 * applies from the next connection on.
	 */
	public void setSecure(boolean value) { settings.put("Secure", String.valueOf(value)); }
	public void setEol(byte[] value) { eol = value; }
	public void setKeepAlive(boolean value) { settings.put("KeepAlive", String.valueOf(value)); }
	public void setLinger(boolean value) { settings.put("Linger", String.valueOf(value)); }
	public void setLocalPort(int value) { settings.put("LocalPort", String.valueOf(value)); }
	public void setRemoteHost(String value) { settings.put("RemoteHost", value); }
	public void setRemotePort(int value) { settings.put("RemotePort", String.valueOf(value)); }
	/** Seconds; 0 waits without limit. */
	public void setTimeout(int value) { settings.put("Timeout", String.valueOf(value)); }
	public void setSslStartMode(int value) { settings.put("SSLStartMode", String.valueOf(value)); }
	public void setIdleTimeout(int value) { settings.put("IdleTimeout", String.valueOf(value)); }

	public String query(String setting)
	{
		return settings.query(setting);
	}

	/**
	 * Connects on first use, then writes the segment text as UTF-8 and the end-of-line bytes, and
	 * flushes so the data leaves at once.
	 */
	public void send(EdiSegment segment)
	{
		try
		{
			if (socket == null)
			{
				// A missing RemoteHost raises ApiException 301 from here; that is not an
				// IOException, so it passes through without onError.
				connect();
			}
			OutputStream out = socket.getOutputStream();
			out.write(segment.getData().getBytes(StandardCharsets.UTF_8));
			out.write(eol);
			out.flush();
		}
		catch (IOException ex)
		{
			// The listener hears of the failure before the exception is thrown, so it is told even
			// when the caller catches the ApiException.
			events.onError(302, StringUtils.exceptionMessage(ex));
			throw new ApiException(ex, 302, "Could not send: " + StringUtils.exceptionMessage(ex));
		}
	}

	/**
	 * Returns the socket when it is a TLS one, else null.
	 */
	public SSLSocket getSslSocket()
	{
		return socket instanceof SSLSocket ? (SSLSocket) socket : null;
	}

	/**
	 * A TLS context whose trust check hands the server's certificate to onServerAuthentication:
	 * accept[0] comes in true when the JDK's trust store accepts it for the host, and the caller's answer holds.
	 */
	private SSLContext sslContext() throws IOException
	{
		try
		{
			// Initialising with a null KeyStore gives the JDK's default trust store, whose first
			// manager does the real certificate check below.
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			final X509ExtendedTrustManager trusted = (X509ExtendedTrustManager) factory.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509ExtendedTrustManager()
			{
				// SSLSocket calls this overload. It passes the socket on, so the default manager
				// also checks the host name against the certificate, because connect turns on
				// HTTPS endpoint identification.
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
				{
					String status = "OK";
					try
					{
						trusted.checkServerTrusted(chain, authType, socket);
					}
					catch (CertificateException ex)
					{
						status = StringUtils.exceptionMessage(ex);
					}
					// A one-element array lets onServerAuthentication change the decision: it
					// starts true only when the default check passed, and whatever the listener
					// leaves in it holds.
					boolean[] accept = { status.equals("OK") };
					// Only the leaf certificate, chain[0], is shown to the listener: its encoded
					// bytes, subject and issuer.
					events.onServerAuthentication(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(), chain[0].getIssuerX500Principal().getName(), status, accept);
					if (!accept[0])
					{
						// Throwing here aborts the handshake, so startHandshake in connect fails
						// and the socket is closed.
						throw new CertificateException("The server certificate was not accepted: " + status);
					}
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					// These overloads pass no socket, so the default manager gets no connection to
					// check a host name against.
					checkServerTrusted(chain, authType, (Socket) null);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
				{
					checkServerTrusted(chain, authType, (Socket) null);
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					trusted.checkClientTrusted(chain, authType);
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
				{
					trusted.checkClientTrusted(chain, authType, socket);
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
				{
					trusted.checkClientTrusted(chain, authType, engine);
				}

				public X509Certificate[] getAcceptedIssuers()
				{
					return trusted.getAcceptedIssuers();
				}
			} }, null);
			return context;
		}
		catch (GeneralSecurityException ex)
		{
			// GeneralSecurityException is wrapped so that send reports it the same way as any I/O
			// failure, with code 302.
			throw new IOException(ex);
		}
	}

	/**
	 * The order matters: bind, then TCP connect, then the TLS handshake, and only after that the
	 * field is set, the events raised and the reader started. Timeout, LocalPort and RemotePort
	 * must hold integer text, or parseInt throws.
	 */
	private void connect() throws IOException
	{
		String host = settings.get("RemoteHost");
		if (StringUtils.isEmpty(host))
		{
			throw new ApiException(301, "No remote host is set.");
		}
		// Seconds become milliseconds, e.g. 30 gives 30000; 0 stays 0, which waits without limit
		// both for connecting and for reads.
		int timeout = Integer.parseInt(settings.get("Timeout")) * 1000;
		// The TLS factory's createSocket() returns an unconnected socket, so the same bind and
		// connect steps below serve both kinds.
		Socket s = Boolean.parseBoolean(settings.get("Secure")) ? sslContext().getSocketFactory().createSocket() : new Socket();
		s.setKeepAlive(Boolean.parseBoolean(settings.get("KeepAlive")));
		// A local port of 0 lets the system pick a free port.
		s.bind(new InetSocketAddress(Integer.parseInt(settings.get("LocalPort"))));
		s.connect(new InetSocketAddress(host, Integer.parseInt(settings.get("RemotePort"))), timeout);
		// The read timeout also applies to the reader thread: a read that times out ends the
		// connection with onDisconnected 302.
		s.setSoTimeout(timeout);
		// Reported once the TCP connection stands, before any TLS step.
		events.onConnectionStatus("Remote host connected", 0, "OK");
		if (s instanceof SSLSocket)
		{
			// The handshake asks onServerAuthentication about the server's certificate.
			events.onSslStatus("TLS handshake started.");
			try
			{
				SSLParameters params = ((SSLSocket) s).getSSLParameters();
				// Makes the default trust check compare the server's host name with its
				// certificate.
				params.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) s).setSSLParameters(params);
				((SSLSocket) s).startHandshake();
			}
			catch (IOException ex)
			{
				// On a failed handshake the socket is closed and the field stays null, so the next
				// send tries a fresh connection.
				s.close();
				throw ex;
			}
			events.onSslStatus("TLS handshake complete: " + ((SSLSocket) s).getSession().getProtocol() + ", " + ((SSLSocket) s).getSession().getCipherSuite() + ".");
			events.onConnectionStatus("SSL handshake complete", 0, "OK");
		}
		// Set only after a successful handshake, so send never writes on a half-opened TLS socket.
		socket = s;
		events.onConnected(0, "OK");
		events.onReadyToSend();
		final InputStream in = s.getInputStream();
		Thread reader = new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buf = new byte[8192];
				try
				{
					// The loop ends at end of stream, when read returns -1, which means the peer
					// closed the connection.
					for (int n; (n = in.read(buf)) > 0;)
					{
						// The buffer is reused for every read, so each block is copied to exactly
						// n bytes before it is handed out.
						events.onDataIn(Arrays.copyOf(buf, n), false);
					}
					events.onDisconnected(0, "Connection closed by the peer.");
				}
				catch (IOException ex)
				{
					events.onDisconnected(302, StringUtils.exceptionMessage(ex));
				}
				finally
				{
					try
					{
						s.close();
					}
					catch (IOException ignored)
					{
					}
					// The field is cleared only if it still refers to this socket, so an end that
					// comes late does not drop a newer connection.
					if (socket == s)
					{
						socket = null;
					}
				}
			}
		}, "SecureSocketComponent reader");
		// As a daemon thread the reader does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}
}
