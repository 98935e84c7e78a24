/*
 * Wraps a SecureSocketComponent, which reports socket and TLS events back to this object. Each
 * event is forwarded to an optional SocketEvents listener and is dropped when there is none. send,
 * sendRecord, setTimeout and query pass through to the component and rethrow ApiException as
 * WrappedApiException.
 */
package EldaVan;

import javax.net.ssl.SSLSocket;

public class SecureSocketWrapper implements SocketListener {
   private SecureSocketComponent client = null;
   private SocketEvents listener = null;

   /**
    * Chains to the three-argument constructor with a null listener and a null owner.
    */
   public SecureSocketWrapper() {
      this(null);
   }

   public SecureSocketWrapper(SocketEvents listener) {
      this(listener, null);
   }

   /**
    * The component is flagged as initializing while its defaults are applied, then unflagged. An
    * ApiException during setup is swallowed, so settings after the failing one are skipped. A null
    * owner makes this wrapper the owner.
    */
   public SecureSocketWrapper(SocketEvents listener, Object owner) {
      this.listener = listener;

      try {
         this.client = new SecureSocketComponent(this, owner == null ? this : owner);
         this.client.initializing = true;
         this.client.setSecure(false);
         this.client.setEol(new byte[0]);
         this.client.setKeepAlive(false);
         this.client.setLinger(true);
         this.client.setLocalPort(0);
         this.client.setRemoteHost("");
         this.client.setRemotePort(0);
         this.client.setTimeout(0);
         this.client.setSslStartMode(3);
         this.client.setIdleTimeout(60);
      } catch (ApiException e) {
      }

      this.client.initializing = false;
   }

   public void send(String text) {
      try {
         this.client.send(new EdiSegment(text));
      } catch (ApiException e) {
         throw new WrappedApiException(e);
      }
   }

   /**
    * Builds a segment from a type code and three strings, then sends it.
    */
   public void sendRecord(int type, String first, String second, String third) {
      try {
         this.client.send(new EdiSegment(type, first, second, third));
      } catch (ApiException e) {
         throw new WrappedApiException(e);
      }
   }

   public void setTimeout(int timeout) {
      try {
         this.client.setTimeout(timeout);
      } catch (ApiException e) {
         throw new WrappedApiException(e);
      }
   }

   /**
    * Unlike the other pass-through calls, this one catches nothing.
    */
   public SSLSocket getSocket() {
      return this.client.getSslSocket();
   }

   public String query(String setting) {
      try {
         return this.client.query(setting);
      } catch (ApiException e) {
         throw new WrappedApiException(e);
      }
   }

   /**
    * Every on* callback forwards its arguments unchanged, and only when a listener is set.
    */
   @Override
   public void onConnected(int code, String description) {
      if (this.listener != null) {
         this.listener.connected(code, description);
      }

   }

   @Override
   public void onConnectionStatus(String event, int code, String description) {
      if (this.listener != null) {
         this.listener.connectionStatus(event, code, description);
      }

   }

   @Override
   public void onDataIn(byte[] data, boolean endOfLine) {
      if (this.listener != null) {
         this.listener.dataIn(data, endOfLine);
      }

   }

   @Override
   public void onDisconnected(int code, String description) {
      if (this.listener != null) {
         this.listener.disconnected(code, description);
      }

   }

   @Override
   public void onError(int code, String description) {
      if (this.listener != null) {
         this.listener.error(code, description);
      }

   }

   @Override
   public void onReadyToSend() {
      if (this.listener != null) {
         this.listener.readyToSend();
      }

   }

   /**
    * The accept array is passed on by reference, so a value the listener writes into it is visible
    * to the component.
    */
   @Override
   public void onServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
      if (this.listener != null) {
         this.listener.serverAuthentication(certificate, subject, issuer, status, accept);
      }

   }

   @Override
   public void onSslStatus(String message) {
      if (this.listener != null) {
         this.listener.sslStatus(message);
      }

   }
}
