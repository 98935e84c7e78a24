package EldaVan;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds the headers and body of a request. The body is either read once from the connection or set
 * directly.
 */
public class HttpRequestData {
	private Object            connection = null;
	private HeaderList      headers = new HeaderList();
	private byte[]            content = null;
	private String            text = "";
	private boolean           hasContent = false;
	private boolean           chunked = false;  // Used in this.openInputStream()

	// Drops the connection and clears the cached content and headers
	private void reset() {
		this.connection = null;
		this.content=null;
		this.headers.clear();
		this.hasContent=false;
		this.text = "";
	}

	// Opens an input stream over the request data, dechunking it if needed.
	public InputStream openInputStream() throws ApiException {
		try {
			if (this.chunked) {
				return new ChunkedDataInputStream (HttpStreams.getInputStream(this.connection));
			} else {
				return HttpStreams.getInputStream(this.connection);
			}
		}catch(IOException ex) {
			throw new ApiException(4001, "Cannot obtain HTTP request input stream;");
		}
	}

	// Read entire content and cache it
	private void readAllContent() throws ApiException {
		// Read through openInputStream so that chunked HTTP content is handled transparently.
		try {
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
			InputStream is = this.openInputStream();
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, bytesRead);
			}
			this.content = os.toByteArray();
		}catch(IOException ex) {
			throw new ApiException(305,"Cannot read data from HTTP request.");
		}
	}


	/**
	 * Returns the cached body. With no connection and nothing set, it returns the shared empty
	 * array. Otherwise the first call reads the whole stream and later calls reuse it.
	 */
	public byte[] getContent() throws ApiException {
		if (this.content == null) {
			if (this.connection == null) {
				return ByteConstants.EMPTY_BYTES;
			} else {
				readAllContent();
			}
		}
		return this.content;
	}

	public HeaderList getHeaders() {
		return this.headers;
	}

	public void setContent(byte[] content) {
		// Once a connection is attached, setting content first drops it, along with its headers
		// and cached text.
		if (this.connection != null) reset();
		// Empty content is kept as null, so getContent then returns the shared empty array.
		if (content == null || content.length == 0) {
			this.content = null;
		}else {
			this.content = content;
		}
		// hasContent needs both a non-empty body and at least one header. Both setters recompute
		// it, so the order of the two calls does not matter.
		this.hasContent = this.content != null && this.content.length > 0 && this.headers.getEntries().size() > 0 ;
	}


	public void setHeaders(Vector headers) {
		if (this.connection != null) reset();
		this.headers.clear();
		if (headers != null) {
			for(int i = 0; i < headers.size(); i++) {
				// Every element must be a NameValuePair; any other type fails the cast.
				final NameValuePair hpair = (NameValuePair) headers.get(i);
				this.headers.add(hpair.getName(), hpair.getValue());
			}
		}
		this.hasContent = this.content != null && this.content .length > 0 && this.headers.getEntries().size() > 0 ;
	}

}
