/*
 * Holds a QUIC RESET_STREAM frame: stream ID, application error code and final size, each a
 * variable-length integer in that order. write emits the type byte first, while read consumes no
 * type byte.
 */
package EldaVan;

class ResetStreamFrame extends QuicFrame {
	public long streamId;
	public long appErrorCode;
	public long finalSize;
	
	// 4 is the RESET_STREAM frame type
	public ResetStreamFrame() { type = 4; }
	public ResetStreamFrame(long streamId, long errorCode, long finalSize) {
		type = 4;
		this.streamId = streamId;
		this.appErrorCode = errorCode;
		this.finalSize = finalSize;
	}
	
	@Override
	public void read(QuicBuffer pkt) {
		streamId = pkt.readVarInt();
		appErrorCode = pkt.readVarInt();
		finalSize = pkt.readVarInt();
	}
	
	@Override
	public void write(QuicBuffer pkt) {
		pkt.writeByte(4);
		pkt.writeVarInt(streamId);
		pkt.writeVarInt(appErrorCode);
		pkt.writeVarInt(finalSize);
	}
	
	@Override
	public String toString() {
		return "RESET_STREAM: (StreamId: " + streamId
				+ ", AppErrorCode: " + appErrorCode
				+ ", FinalSize: " + finalSize + ")";
	}
}
