/*
 * Creates TLS sockets for an HTTPS client and also acts as the trust manager and hostname verifier
 * of its own SSL context. The constructor loads the JDK's default trust manager and builds a TLS
 * context that consults this object. checkServerTrusted and verify accept the pinned certificate,
 * or any certificate with *, and otherwise defer to the default checks. With a proxy,
 * createSocket() returns a plain socket whose connect opens a CONNECT tunnel, so a client that
 * connects it and then wraps it with createSocket(Socket, ...) gets TLS over the tunnel.
 */
package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS sockets of an https request of the API: reached through the CONNECT tunnel of an HTTP
 * proxy (with its Proxy-Authorization) when a proxy is given, and with the server's certificate
 * accepted, name included, when it is the SSLServerCert (PEM text, a file holding it, or * for
 * any), whatever the trust store says; otherwise the JDK's checks decide.
 */
public class TunnelSocketFactory extends SSLSocketFactory implements X509TrustManager, HostnameVerifier
{
	private final InetSocketAddress proxy;
	private final String authorization;
	private final boolean anyCert;
	private final byte[] serverCert;
	private final X509TrustManager trust;
	private final SSLSocketFactory tls;

	public TunnelSocketFactory(InetSocketAddress proxy, String authorization, String serverCert) throws IOException, GeneralSecurityException
	{
		this.proxy = proxy;
		this.authorization = authorization;
		// A blank setting means no pinned certificate. The trimmed value is either *, PEM text
		// (recognised by its BEGIN marker) or the path of a file holding PEM text.
		String pem = StringUtils.isBlank(serverCert) ? null : serverCert.trim();
		anyCert = "*".equals(pem);
		if (pem != null && !anyCert && !pem.contains("-----BEGIN"))
		{
			pem = new String(Files.readAllBytes(Paths.get(pem)), StandardCharsets.US_ASCII);
		}
		// Strips the BEGIN and END armour lines and decodes the Base64 body with the MIME decoder,
		// which skips line breaks. This gives the DER bytes that are later compared with
		// certificate.getEncoded().
		this.serverCert = pem == null || anyCert ? null : Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]*-----", ""));
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JDK's default trust store.
		factory.init((KeyStore) null);
		// The first manager of the default algorithm is taken as the X509TrustManager that the
		// pinned checks fall back to.
		trust = (X509TrustManager) factory.getTrustManagers()[0];
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing this as the only trust manager routes every server check through
		// checkServerTrusted. Null key managers mean no client certificate, and null randomness
		// means the default source.
		context.init(null, new TrustManager[] { this }, null);
		tls = context.getSocketFactory();
	}

	private boolean accepted(Certificate certificate)
	{
		try
		{
			// && binds before ||, so * accepts everything; otherwise the DER encodings must be
			// equal byte for byte, and a certificate re-issued with the same key still fails.
			return anyCert || serverCert != null && Arrays.equals(serverCert, certificate.getEncoded());
		}
		catch (CertificateEncodingException e)
		{
			// A certificate that cannot be encoded counts as not pinned, so the default checks
			// decide.
			return false;
		}
	}

	/**
	 * An unconnected socket; through a proxy, connecting it opens the tunnel to the address given,
	 * waiting for the proxy's answer as long as for the connection.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		// Without a proxy, the TLS factory's own unconnected socket is returned. With one, a plain
		// Socket subclass is returned whose connect goes to the proxy instead of the endpoint.
		return proxy == null ? tls.createSocket() : new Socket()
		{
			@Override
			public void connect(SocketAddress endpoint, int timeout) throws IOException
			{
				// An unresolved proxy address is rebuilt, which resolves its host name now, since
				// connecting to an unresolved address fails.
				super.connect(proxy.isUnresolved() ? new InetSocketAddress(proxy.getHostString(), proxy.getPort()) : proxy, timeout);
				// The read timeout equals the connect timeout, so a silent proxy cannot hold the
				// tunnel reply forever; 0 waits without limit. The setting stays in effect for
				// later reads on the socket.
				setSoTimeout(timeout);
				// The endpoint is cast, so it must be an InetSocketAddress; its host string goes
				// to the proxy as given, without resolving it here.
				tunnel(this, (InetSocketAddress) endpoint);
			}
		};
	}

	private void tunnel(Socket socket, InetSocketAddress target) throws IOException
	{
		// host:port, for example a host name and 443, used in both the request line and the Host
		// header.
		String at = target.getHostString() + ":" + target.getPort();
		// Adds Proxy-Authorization only when an authorization value was given, and ends the
		// headers with a blank line.
		socket.getOutputStream().write(("CONNECT " + at + " HTTP/1.1\r\nHost: " + at + "\r\n"
			+ (authorization == null ? "" : "Proxy-Authorization: " + authorization + "\r\n") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = socket.getInputStream();
		StringBuilder reply = new StringBuilder();
		// Reads one byte at a time up to the blank line that ends the headers, so no byte after
		// the reply is consumed and the TLS handshake starts on a clean stream; end of stream also
		// stops the loop.
		for (int c; reply.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0;)
		{
			reply.append((char) c);
		}
		// Only the status line is checked and the headers are ignored; an empty reply gives an
		// empty status, which fails the match.
		String status = reply.toString().split("\r\n")[0];
		// Accepts HTTP/1.x with status 200, for example HTTP/1.1 200 Connection established. A 407
		// or any other status closes the socket and fails.
		if (!status.matches("HTTP/1\\.\\d 200\\b.*"))
		{
			socket.close();
			throw new IOException("Unable to tunnel through proxy. Proxy returns \"" + status + "\"");
		}
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an already connected socket, such as the tunnel, through the context
		// that uses this trust manager.
		return tls.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return tls.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return tls.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return tls.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return tls.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return tls.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return tls.getSupportedCipherSuites();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Client certificates are left wholly to the default trust manager.
		trust.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Only the leaf certificate is compared. A pinned match or * skips chain validation
		// entirely; anything else must pass the default checks, which refuse by throwing.
		if (!accepted(chain[0]))
		{
			trust.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return trust.getAcceptedIssuers();
	}

	/**
	 * Asked when the host is not a name of the server's certificate: then only the SSLServerCert
	 * passes.
	 */
	@Override
	public boolean verify(String host, SSLSession session)
	{
		try
		{
			// Compares the server's leaf certificate; with no pin and no *, this always returns
			// false, so a host name mismatch fails.
			return accepted(session.getPeerCertificates()[0]);
		}
		catch (SSLPeerUnverifiedException e)
		{
			return false;
		}
	}
}
