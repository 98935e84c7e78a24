/*
 * Wraps a SessionComponent, which reports transfer, trace, progress, error and TLS events back to
 * this object. Each event is forwarded unchanged to an optional SessionEvents listener and is
 * dropped when there is none. send, sendRecord and query pass through to the component and rethrow
 * ApiException as WrappedApiException.
 */
package EldaVan;

public class SessionWrapper implements Listener {
   private SessionComponent client = null;
   private SessionEvents listener = null;

   public SessionWrapper() {
      this(null);
   }

   public SessionWrapper(SessionEvents listener) {
      this(listener, null);
   }

   /**
    * initializing is true only while the defaults are set: not secure, empty hosts, user and
    * password, ports 0, passive off and idle timeout 60. An ApiException during setup is
    * swallowed, which skips the settings after it.
    */
   public SessionWrapper(SessionEvents listener, Object owner) {
      this.listener = listener;

      try {
         // A null owner makes this wrapper the owner passed to the component.
         this.client = new SessionComponent(this, owner == null ? this : owner);
         this.client.initializing = true;
         this.client.setSecure(false);
         this.client.setLocalHost("");
         this.client.setLocalPort(0);
         this.client.setRemoteHost("");
         this.client.setPassive(false);
         this.client.setUser("");
         this.client.setPassword("");
         this.client.setRemotePort(0);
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

   public String query(String setting) {
      try {
         return this.client.query(setting);
      } catch (ApiException e) {
         throw new WrappedApiException(e);
      }
   }

   @Override
   public void onStartTransfer(int direction) {
      if (this.listener != null) {
         this.listener.startTransfer(direction);
      }

   }

   @Override
   public void onError(int code, String description) {
      if (this.listener != null) {
         this.listener.error(code, description);
      }

   }

   @Override
   public void onTrace(int direction, String message, String detail) {
      if (this.listener != null) {
         this.listener.trace(direction, message, detail);
      }

   }

   @Override
   public void onProgress(int direction, long transferred, long total, int percent) {
      if (this.listener != null) {
         this.listener.progress(direction, transferred, total, percent);
      }

   }

   /**
    * The accept array is passed on by reference, so a value the listener stores in it reaches the
    * component.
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

   @Override
   public void onEndTransfer(int direction) {
      if (this.listener != null) {
         this.listener.endTransfer(direction);
      }

   }

   /**
    * Data and counters are forwarded exactly as received.
    */
   @Override
   public void onTransfer(int direction, long transferred, int percent, byte[] data) {
      if (this.listener != null) {
         this.listener.transfer(direction, transferred, percent, data);
      }

   }
}
