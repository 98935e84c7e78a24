package EldaVan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the GISB/NAESB EDM sending engine of another of the maker's products, which
 * GisbSender drives: an in-process engine with only the members its callers use. It keeps the
 * settings by name and the segments queued for sending; getProperty gives a setting as text,
 * and an unknown name fails.
 */
public class GisbSenderCore {
	/** Raised by the owner while it applies its defaults. */
	public boolean initializing;

	private final Map<String, String> settings = new HashMap<String, String>();
	private final List<EdiSegment> segments = new ArrayList<EdiSegment>();

	public GisbSenderCore(GisbListener events, Object owner) {
	}

	public void setEncryptionRequired(boolean value) { settings.put("EncryptionRequired", String.valueOf(value)); }
	public void setFrom(String value) { settings.put("From", value); }
	public void setTo(String value) { settings.put("To", value); }
	public void setSigned(boolean value) { settings.put("Signed", String.valueOf(value)); }
	public void setVersion(String value) { settings.put("Version", value); }
	public void setUrl(String value) { settings.put("URL", value); }
	public void setRecipientCertificate(byte[] value) { settings.put("RecipientCertificate", new String(value)); }
	public void setReceiptSignatureOptions(String value) { settings.put("ReceiptSignatureOptions", value); }
	public void setReceiptTo(String value) { settings.put("ReceiptTo", value); }
	public void setReceiptName(String value) { settings.put("ReceiptName", value); }
	public void setSigningCertificate(byte[] value) { settings.put("SigningCertificate", new String(value)); }
	public void setCompressed(boolean value) { settings.put("Compressed", String.valueOf(value)); }
	public void setTransferMode(int value) { settings.put("TransferMode", String.valueOf(value)); }
	public void setPassword(String value) { settings.put("Password", value); }
	public void setTimeout(int value) { settings.put("Timeout", String.valueOf(value)); }
	public void setLogFile(String value) { settings.put("LogFile", value); }
	public void setUserAgent(String value) { settings.put("UserAgent", value); }

	public void addSegment(EdiSegment segment) {
		segments.add(segment);
	}

	public String getProperty(String name) {
		String value = settings.get(name);
		if (value == null) {
			throw new ApiException(201, "Unknown property: " + name);
		}
		return value;
	}
}
