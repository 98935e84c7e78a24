package EldaVan;

/**
 * HTTP request client app.
 *
 */
public class HttpRequestClient implements HttpEvents, HttpBodyEvents {

    protected RequestSender requestSender;
    protected ConnectionParams connectionParams;
    protected ResponseListener listener;
    protected ResponseCallback callback;
    protected Exception lastError = null;
    /**
     * Size is checked before appending, so one block can exceed the limit: 1000 bytes held plus a
     * 500-byte block gives 1500.
     */
    protected java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
    private StreamDecoder decoder;
    private String charsetName;
    
    // Maximum number of response bytes kept in the buffer
    private int maxBufferSize  = 1024;


    /**
     * Constructs a new HTTP request client that passes the decoded response to the given listener.
     *
     * @param connectionParams the connection parameters to use
     * @param listener a listener that receives the decoded response text
     * @throws ConfigException if an error occurs while initializing the app
     */
    public HttpRequestClient(ConnectionParams connectionParams, ResponseListener listener) throws ConfigException {
        this(connectionParams, listener, null);
    }
    
    /**
     * Constructs a new HTTP request client that passes the decoded response to the given listener.
     *
     * @param connectionParams the connection parameters to use
     * @param listener a listener that receives the decoded response text
     * @param charsetName a charset name passed to the response decoder, or {@code null}
     * @throws ConfigException if an error occurs while initializing the app
     */
    public HttpRequestClient(ConnectionParams connectionParams, ResponseListener listener, String charsetName) throws ConfigException {
        this.listener = listener;
        this.connectionParams = connectionParams;
        this.requestSender = new RequestSender(connectionParams);
        requestSender.setListener(this);
        this.charsetName = charsetName;
        // Starts with the connection's charset; a Content-Type header naming a charset replaces
        // this decoder.
        this.decoder = new StreamDecoder(4096, connectionParams.getCharset(), charsetName, this);
    }

    /**
     * Sends an HTTP GET request to the HTTP server and waits until the
     * operation completes. If there is an error during the operation, then this
     * method throws a corresponding exception.
     *
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void get() throws ConfigException {
        execute("GET");
    }

    /**
     * Sends an HTTP POST request to the HTTP server and waits until the
     * operation completes. If there is an error during the operation, then this
     * method throws a corresponding exception.
     *
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void post() throws ConfigException {
        execute("POST");
    }

    /**
     * Sends an HTTP PUT request to the HTTP server and waits until the
     * operation completes. If there is an error during the operation, then this
     * method throws a corresponding exception.
     *
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void put() throws ConfigException {
        execute("PUT");
    }

    /**
     * Sends an HTTP DELETE request to the HTTP server and waits until the
     * operation completes. If there is an error during the operation, then this
     * method throws a corresponding exception.
     *
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void delete() throws ConfigException {
        execute("DELETE");
    }
    
    
    /**
     * Sends an HTTP PATCH request to the HTTP server and waits until the
     * operation completes. If there is an error during the operation, then this
     * method throws a corresponding exception.
     *
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void patch() throws ConfigException {
        execute("PATCH");
    }

    /**
     * Sends an HTTP request of the form {@code {method} request-uri
     * HTTP-version} to the HTTP server and waits until the operation
     * completes. If there is an error during the operation, then this method
     * throws a corresponding exception.
     * 
     * @param method a valid HTTP 1.1 method
     * @throws ConfigException if an error occurs during communication with
     * the server
     */
    public void execute(String method) throws ConfigException {
        lastError = null;
        buffer.reset();
        // The sender is closed in every case before the error from receiving the response is
        // reported.
        try {
            // Send request to HTTP server and wait until complete
            requestSender.execute(method);
        }
        catch (ConfigException e) {
            // Kept and reported once after the finally block.
            lastError = e;
        }
        finally {
            // Close client
            requestSender.close();
        }
        // Report an error that occurred while receiving the response
        handleError(lastError);
    }
    
    /**
     * Reports the result to the callback, or throws an application-specific wrapper for a given exception.
     * 
     * @param error an exception to wrap, or {@code null}
     * @throws ConfigException with a specific fault reason for the given exception
     */
    private void handleError(Exception error) throws ConfigException {
        // A callback takes precedence: errors are passed to it instead of being thrown.
        if (callback != null) {
            // Response callback
            callback.onComplete(requestSender.getStatus(), buffer.toByteArray(), error == null ? null : wrapException(error));
        }
        else if (error != null) {
            // Standalone operation
            throw wrapException(error);
        }
    }
    
    /**
     * Wraps/converts the given exception into an exception of the appropriate class
     * 
     * @param e exception to wrap
     * @return an exception of the appropriate class
     */
    private ConfigException wrapException(Exception e) {
        // Exceptions of these fault kinds are returned unchanged; any other is classified by its
        // message text.
        if (!ErrorFactory.isConfigFault(e)
            && !ErrorFactory.isXPathFault(e)
            && !ErrorFactory.isApiFault(e)
            && !ErrorFactory.isErrorInfoFault(e)) {
            // Classify error
            String message = StringUtils.exceptionMessage(e);
            // Matched as a case-insensitive substring of the message.
            if(StringUtils.contains(message, "Connection reset", true)) {
                // Connection reset
                return ErrorFactory.wrap(e, new ErrorRecord(262149, message));
            }
            if(StringUtils.contains(message, "HTTP protocol error. 401", true)) {
                // Unauthorized
                return ErrorFactory.wrap(e, new ErrorRecord(262147, message));
            }
            return ErrorFactory.create(e);
        }
        // The cast relies on every exception passing one of the checks above being a
        // ConfigException.
        return (ConfigException) e;
    }

    /**
     * Returns the request sender.
     *
     * @return the request sender
     */
    public RequestSender getRequestSender() {
        return requestSender;
    }

    /**
     * Writes the given request body.
     *
     * @param body the request body
     * @throws ConfigException if an error occurs during transmission
     */
    public void writeBody(String body) throws ConfigException {
        requestSender.writeBody(body);
    }

    // Implementation
    @Override
    public void onControl(int i, String s) {
    }
    @Override
    public void onNamedValue(String s, int i, String s1) {
    }
    @Override
    public void onStatus(int i, String s) {
    }
    @Override
    public void onCode(int i) {
    }
    @Override
    public void onReason(int i, String s) {
    }
    @Override
    public void onHeader(String name, String value) {
        if(StringUtils.equalsIgnoreCase(name, "Content-Type")) {
            if (callback != null) {
                callback.onContentType(value);
            }
            // The index comes from the lowercased text but the substring from the original:
            // "text/html; Charset=utf-8" yields "utf-8" after skipping the 8 characters of
            // "charset=".
            if(value.toLowerCase().contains("charset")) {
                String encoding = value.substring(value.toLowerCase().indexOf("charset") + 8);
                if(encoding.contains(";")) {
                    encoding = encoding.substring(0, encoding.indexOf(";"));
                }
                try {
                    // If the new decoder cannot be built, the previous one stays in use.
                    this.decoder = new StreamDecoder(4096, encoding, charsetName, this);
                }
                catch(Exception e) {
                    // ignore
                }
            }
        }
    }
    @Override
    public void onTriple(int i, String s, String s1) {
    }
    @Override
    public void onFlags(String s, boolean[] booleans) {
    }
    @Override
    public void onDetails(String detail, String detail1, String format, String subject, String issuer, boolean aBoolean) {
    }
    @Override
    public void onTagged(String s, int i, String s1) {
    }
    @Override
    public void onBlock(int channelNumber, long seqNumber, int flags, byte[] data) {
        // Only channel 1 data is buffered and decoded; other channels are ignored.
        if(channelNumber == 1) {
            try {
                if (buffer.size() < maxBufferSize) {
                    // Keep the start of the response
                    buffer.write(data);
                }
                // After the first decoding failure, later blocks are still buffered but not
                // decoded; execute reports the stored error.
                if(lastError == null) {
                    decoder.write(data, 0, data.length);
                }
            }
            catch (Exception e) {
                lastError = e;
            }
        }
    }
    @Override
    public void onCount(int i) {
    }
    @Override
    public void onText(String s) {
    }
    @Override
    public void onBytes(byte[] bytes, String detail, String format, String subject, boolean[] flags) {
    }
    @Override
    public void onChars(char[] chars, int offset, int length) throws Exception {
        // Decoded text is dropped when no listener is set.
        if (listener != null) {
            listener.onText(new String(chars, offset, length));
        }
    }
}
