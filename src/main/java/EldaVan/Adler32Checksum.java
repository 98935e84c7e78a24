/*
 * Computes an Adler-32 checksum incrementally: update folds each byte of the given range into two
 * sums kept modulo 65521, getValue packs them as sum2 * 65536 + sum1, and toBytes returns that
 * value as four big-endian bytes.
 */
package EldaVan;

public class Adler32Checksum implements Checksum {
    /** largest prime number less than 65536 */
    int modulus = 65521;
    int sum1 = 1;
    int sum2 = 0;

    @Override
    public void update(byte[] b, int offset, int length) {
        for (int i = offset; i < offset + length; ++i) {
            sum1 = (sum1 + (b[i] & 0xff)) % modulus;
            sum2 = (sum2 + sum1) % modulus;
        }
    }

    @Override
    public long getValue() {
        return ((long) sum2 << 16) + sum1;
    }

    public byte[] toBytes(){
        long value = getValue();
        byte[] result = new byte[4];
        for(int i = 0; i < 4; i++){
            result[i] = (byte)((value >> (8 * (3 - i))) & 0xFF);
        }
        return result;
    }
}
