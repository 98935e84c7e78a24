/*
 * Converts frames to and from a byte layout: a 4-byte total length, a header-length byte counted
 * in 4-byte words, a flags byte, a 16-bit stream id, extra header bytes, an optional extension and
 * the payload. parse takes one complete frame off the front of a DataBuffer and hands its bytes to
 * the byte[] constructor. toBytes writes the same layout back and patches the total length in
 * last.
 */
package EldaVan;

public class Frame {
   public Frame() {
   }

   public Frame(byte[] data) {
      ByteStream stream = new ByteStream(data);
      // The first four bytes are the total frame length that toBytes writes and parse reads; here
      // they are stored in version.
      this.version = stream.readInt();
      this.headerLength = stream.readByte() & 255;
      this.flags = stream.readByte() & 255;
      // Masking keeps the id unsigned, so a stored short of -1 becomes 65535.
      this.streamId = stream.readShort() & '\uffff';
      // headerLength counts the 8 fixed bytes too, so a value of 5 leaves 5*4-8 = 12 extra header
      // bytes.
      this.headerBytes = stream.readBytes(this.headerLength * 4 - 8);
      // Any bytes after the header are read as an extension first, and the payload gets only what
      // the extension leaves.
      if (stream.available() > 0) {
         this.extension = this.readExtension(stream);
      }

      this.payload = stream.readBytes(stream.length - stream.position);
   }

   public int getStreamId() {
      return this.streamId;
   }

   public byte[] getPayload() {
      return this.payload;
   }

   public FrameExtension getExtension() {
      return this.extension;
   }

   /**
    * Zero when no extension is attached.
    */
   public long getExtensionSize() {
      return this.extension == null ? 0L : this.extension.getLength();
   }

   public void setFlags(int flags) {
      this.flags = flags;
   }

   public void setExtension(FrameExtension extension) {
      this.extension = extension;
   }

   public void setStreamId(int streamId) {
      this.streamId = streamId;
   }

   public void setPayload(byte[] payload) {
      this.payload = payload;
   }

   public void setTrailer(FrameTrailer trailer) {
      this.trailer = trailer;
   }

   public void setMetadata(FrameMetadata metadata) {
      this.metadata = metadata;
   }

   public void setAuth(FrameAuth auth) {
      this.auth = auth;
   }

   public int getReserved() {
      return this.reserved;
   }

   public void setReserved(int reserved) {
      this.reserved = reserved;
   }

   public byte[] toBytes() {
      ByteStream stream = new ByteStream();
      // placeholder for the total length, patched at the end
      stream.writeInt(0);
      // Counts 4-byte words including the 8 fixed bytes, so 12 header bytes give (8+12)/4 = 5.
      // headerBytes must be a multiple of 4 long for the constructor to read the same count back.
      this.headerLength = (8 + (this.headerBytes == null ? 0 : this.headerBytes.length)) / 4;
      // The count is written as a single byte, so it can be at most 255 words, which is 1012
      // header bytes.
      if (this.headerLength > 255) {
         throw new ApiException(601, "Malformed frame; extended header is to large.");
      } else {
         stream.writeByte(this.headerLength);
         stream.writeByte(this.flags);
         stream.writeShort(this.streamId & '\uffff');
         if (this.headerBytes != null) {
            stream.write(this.headerBytes);
         }

         if (this.extension != null) {
            stream.write(this.extension.toBytes());
         }

         if (this.payload != null) {
            stream.write(this.payload);
         }

         // Overwrites the leading zero placeholder with the final size, which parse later uses to
         // find where the frame ends.
         stream.writeUIntAt(0, (long) stream.length);
         return stream.toByteArray();
      }
   }

   public static Frame parse(DataBuffer buffer) {
      // Fewer than 8 bytes cannot hold the fixed header. A null return marks an incomplete frame
      // and leaves the buffer untouched.
      if (buffer.size() < 8) {
         return null;
      } else {
         int frameLength = ByteUtil.readInt(buffer.copy(0, 4), 0, 4);
         // Only a complete frame is decoded. On success exactly frameLength bytes are removed from
         // the front, so the next call starts at the following frame.
         if (buffer.size() < frameLength) {
            return null;
         } else {
            Frame frame = new Frame(buffer.copy(0, frameLength));
            buffer.remove(0, frameLength);
            return frame;
         }
      }
   }

   /**
    * Reads a generic extension first. For a fixed set of header type codes it then creates the
    * matching subclass and copies the data read into it; any other type returns the generic
    * object.
    */
   private FrameExtension readExtension(ByteStream stream) {
      FrameExtension base = new FrameExtension();
      base.read(stream);
      long type = base.getHeader().getType();
      FrameExtension typed;
      if (type == 16L) {
         typed = new Type16Extension();
      } else if (type == 17L) {
         typed = new Type17Extension();
      } else if (type == 18L) {
         typed = new Type18Extension();
      } else if (type == 19L) {
         typed = new Type19Extension();
      } else if (type == 20L) {
         typed = new Type20Extension();
      } else if (type == 21L) {
         typed = new Type21Extension();
      } else if (type == 22L) {
         typed = new Type22Extension();
      } else if (type == 23L) {
         typed = new Type23Extension();
      } else if (type == 24L) {
         typed = new Type24Extension();
      } else if (type == 0x40L) {
         typed = new Type64Extension();
      } else if (type == 0x41L) {
         typed = new Type65Extension();
      } else {
         if (type != 0x44L) {
            return base;
         }

         typed = new Type68Extension();
      }

      typed.copyFrom(base);
      return typed;
   }

   private int version;
   private int headerLength;
   private int flags = 0;
   private int streamId;
   private byte[] headerBytes;
   private FrameExtension extension;
   private byte[] payload;
   private FrameMetadata metadata;
   private FrameTrailer trailer;
   private FrameAuth auth;
   private int reserved = 0;
}
