/*
 * Holds an EdDSA public key as raw bytes plus curve parameters. getEncoded wraps those bytes in a
 * PublicKeyInfo whose algorithm is chosen from the curve id.
 */
package EldaVan;

import java.security.PublicKey;
import java.util.Arrays;

class EdDsaPublicKey implements PublicKey {
   public EdDsaPublicKey(byte[] keyBytes, CurveSpec params) {
      this.params = params;
      this.keyBytes = keyBytes;
   }

   public int getKeyBits() {
      // Eight bits per byte, so 32 key bytes give 256; null key bytes give 0.
      return this.keyBytes == null ? 0 : this.keyBytes.length * 8;
   }

   @Override
   public byte[] getEncoded() {
      PublicKeyInfo info = new PublicKeyInfo();
      info.algorithm = EdDsaKey.algorithmFor(this.params.getCurveId());
      info.keyData = this.keyBytes;
      return info.encode();
   }

   public CurveSpec getParams() {
      return this.params;
   }

   public byte[] getKeyBytes() {
      return this.keyBytes;
   }

   @Override
   public String getAlgorithm() {
      return "EdDSA";
   }

   @Override
   public String getFormat() {
      return "";
   }

   @Override
   public boolean equals(Object other) {
      // equals compares only the key bytes through DataBuffer.sameBytes, and hashCode hashes the
      // same array; params is consulted by neither.
      if (!(other instanceof EdDsaPublicKey)) {
         return false;
      } else {
         EdDsaPublicKey key = (EdDsaPublicKey)other;
         return DataBuffer.sameBytes(this.getKeyBytes(), key.getKeyBytes());
      }
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.keyBytes);
   }

   private byte[] keyBytes;
   private CurveSpec params;
}
