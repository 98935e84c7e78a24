package EldaVan;

/**
 * The GISBSender component sends GISB documents and forwards its events to an
 * optional listener.
 */
public class GisbSender implements GisbListener {
	/**
	 * Does the sending work; this class only forwards its events.
	 */
	private GisbSenderCore sender = null;
	private GisbListener listener = null;

	public GisbSender() {
		this(null);
	}

	public GisbSender(GisbListener listener) {
		this(listener, null);
	}

	/**
	 * @param callbackHelper call back listener for various values
	 * @param wrappedEvents the event source to report; this instance when null
	 */
	public GisbSender(GisbListener callbackHelper, Object wrappedEvents) {
		// The listener may be null, and then every event is dropped.
		this.listener = callbackHelper;
		try {
			// Events are reported with wrappedEvents as their source, or with this instance when
			// it is null.
			sender = new GisbSenderCore(this, wrappedEvents == null ? this : wrappedEvents);
			// The defaults below are applied with initializing set. An ApiException from a setter
			// ends the sequence without being reported.
			sender.initializing = true;
			sender.setEncryptionRequired(false);
			sender.setFrom("");
			sender.setTo("");
			sender.setSigned(false);
			sender.setVersion("1.6");
			sender.setUrl("");
			sender.setRecipientCertificate(new byte[0]);
			sender.setReceiptSignatureOptions("signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5");
			sender.setReceiptTo("");
			sender.setReceiptName("gisb-acknowledgement-receipt");
			sender.setSigningCertificate(new byte[0]);
			sender.setCompressed(false);
			sender.setTransferMode(0);
			sender.setPassword("");
			sender.setTimeout(60);
			sender.setLogFile("");
			sender.setUserAgent("IPWorks EDI GISBSender Component - www.edi-vendor.example");
		} catch (ApiException e) {
		}
		// Cleared after the defaults whether or not a setter threw.
		sender.initializing = false;
	}

	/**
	 * A raw segment.
	 * @param rawSegmentData The raw EDI segment data.
	 */
	public void addRawSegment(String rawSegmentData) {
		try {
			sender.addSegment(new EdiSegment(rawSegmentData));
		} catch (ApiException e) {
			// Setter and segment errors are rethrown unchecked as WrappedApiException.
			throw new WrappedApiException(e);
		}
	}

	/**
	 * Adds an EDI segment to the outbound EDI message.
	 * @param segmentIndex The index to insert the segment into.
	 * @param segmentHeader The segment header.
	 * @param segmentElements The segment elements.
	 * @param repetitionSeparator The repetition separator.
	 */
	public void addSegment(int segmentIndex, String segmentHeader, String segmentElements, String repetitionSeparator) {
		try {
			sender.addSegment(new EdiSegment(segmentIndex, segmentHeader, segmentElements, repetitionSeparator));
		} catch (ApiException e) {
			throw new WrappedApiException(e);
		}
	}

	/**
	 * Returns the value of a configuration setting.
	 * @param propertyName the name of the setting
	 * @return the value of the setting
	 */
	public String getProperty(String propertyName) {
		try {
			return sender.getProperty(propertyName);
		} catch (ApiException e) {
			throw new WrappedApiException(e);
		}
	}

	/**
	 * Each event handler passes its arguments unchanged to the listener, if one is set.
	 */
	@Override
	public void onConnected(int connectionId, String connectionEvent)  {
		if (listener != null) {
			listener.onConnected(connectionId, connectionEvent);
		}
	}

	@Override
	public void onDisconnected(int connectionId, String disconnectMessage)  {
		if (listener != null) {
			listener.onDisconnected(connectionId, disconnectMessage);
		}
	}

	@Override
	public void onError(int connectionId, String error)  {
		if (listener != null) {
			listener.onError(connectionId, error);
		}
	}

	@Override
	public void onHeader(String segmentTag, String segmentData)  {
		if (listener != null) {
			listener.onHeader(segmentTag, segmentData);
		}
	}

	@Override
	public void onDataReceived(String segmentTag, byte[] segmentData)  {
		if (listener != null) {
			listener.onDataReceived(segmentTag, segmentData);
		}
	}

	@Override
	public void onSslServerAuthentication(byte[] bytes, String connectionID, String status, String telnetMessage, boolean[] accept)  {
		if (listener != null) {
			// The same accept array is passed on, so a value the listener writes into it reaches
			// the caller.
			listener.onSslServerAuthentication(bytes, connectionID, status, telnetMessage, accept);
		}
	}

	@Override
	public void onSslStatus(String envelopeData)  {
		if (listener != null) {
			listener.onSslStatus(envelopeData);
		}
	}

	@Override
	public void onTransfer(int connectionId, long msgType, int transId, byte[] data)  {
		if (listener != null) {
			listener.onTransfer(connectionId, msgType, transId, data);
		}
	}
}
