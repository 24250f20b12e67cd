/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into two sums modulo 65521, and
 * getValue packs them into one value.
 */
package unnamed;

/** Adler-32 checksum (the PNG encoder's zlib trailer). */
final class Adler32 {
    private int a = 1, b = 0;

    void update(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            a = (a + (buf[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
    }

    long getValue() {
        return ((long) b << 16) | a;
    }
}
