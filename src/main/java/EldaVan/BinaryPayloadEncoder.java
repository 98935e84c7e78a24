/*
 * Holds a byte payload tagged with type 3 and writes it with that type, rejecting null, empty or
 * first-byte-above-7 data.
 */
package EldaVan;

// Single Payload
class BinaryPayloadEncoder extends BasePayload {

	public BinaryPayloadEncoder() {
		type = 3;
	}

	public BinaryPayloadEncoder(byte[] data) {
		type = 3;
		this.data = data;
	}

	@Override
	public void encode(BinaryWriter writer) throws ApiException {
		// Validation
		if (data==null || data.length==0 || data[0]>7) {
			throw new ApiException(445, "Error encoding.");
		}
		writer.write(data, type);
	}

}
