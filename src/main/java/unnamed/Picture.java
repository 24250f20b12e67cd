/*
 * Turns image bytes into MIDP Images and scales them by nearest-pixel sampling. It also writes an
 * image back out as a PNG built by hand: RGBA rows, optional Sub filtering, a zlib stream of
 * stored (uncompressed) deflate blocks with an Adler-32 trailer, and chunks with CRC-32 checksums.
 * applyFilter produces the bytes and leaves them in data.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.bouncycastle.util.encoders.Base64;

/**
 * An image: decoded from PNG/JPEG bytes, scaled, and encoded back to PNG bytes (ARGB pixels in
 * an uncompressed zlib stream) for storing resized avatars.
 */
public final class Picture {
    /** PNG row filter: 0 none, 1 sub. */
    public static int DEFAULT_FILTER = 1;
    /**
     * CRC table for the chunk checksums, built on first use and shared by all instances.
     */
    private static int[] crcTable;
    private final Image image;
    /** PNG bytes of the last applyFilter. */
    public byte[] data;

    Picture(Image image) {
        this.image = image;
    }

    /** PNG or JPEG bytes, or their base64 text (a photo that storePhoto cached). */
    public static Picture decode(byte[] bytes, int length) {
        // PNG data starts with 0x89 and JPEG with 0xFF; any other first byte is taken as base64
        // text and decoded first. An empty input skips this check.
        if (length > 0 && bytes[0] != (byte) 0x89 && bytes[0] != (byte) 0xFF) {
            bytes = Base64.decode(new String(bytes, 0, length));
            length = bytes.length;
        }
        return new Picture(Image.createImage(bytes, 0, length));
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /** This image resized to w x h (nearest pixel). */
    public final Picture scale(int w, int h) {
        int sw = getWidth();
        int sh = getHeight();
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, 0, 0, sw, sh);
        int[] dst = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each target pixel takes the source pixel at the proportional position: shrinking
                // 100 wide to 50, target x 3 reads source x 6. Multiplying before dividing keeps
                // the integer division from losing the ratio.
                dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
            }
        }
        return new Picture(Image.createRGBImage(dst, w, h, true));
    }

    public final Picture applyFilter(int filter) {
        data = encodePng(filter);
        return this;
    }

    private byte[] encodePng(int filter) {
        int w = getWidth();
        int h = getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        // One filter-type byte and then four bytes per pixel, so a 2-pixel row has a stride of 9.
        int stride = w * 4 + 1;
        byte[] raw = new byte[stride * h];
        for (int y = 0; y < h; y++) {
            raw[y * stride] = (byte) filter;
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int o = y * stride + 1 + x * 4;
                // getRGB gives ARGB ints, while PNG colour type 6 wants R, G, B, A in that order.
                raw[o] = (byte) (p >> 16);
                raw[o + 1] = (byte) (p >> 8);
                raw[o + 2] = (byte) p;
                raw[o + 3] = (byte) (p >>> 24);
            }
            // Sub filter: each byte minus the byte one pixel to its left. The loop runs from the
            // row's end backwards so each subtraction still sees unfiltered values, and bytes 1 to
            // 4 (the first pixel) stay unchanged.
            for (int i = stride - 1; filter == 1 && i > 4; i--) {
                raw[y * stride + i] -= raw[y * stride + i - 4];
            }
        }
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        zlib.write(0x78);
        zlib.write(0x01);
        // Stored deflate blocks hold at most 65535 bytes, each headed by its length and that
        // length's complement, little-endian. 70000 raw bytes give blocks of 65535 and 4465, and
        // only the second is flagged final. off == 0 still writes one empty final block for an
        // image with no rows.
        for (int off = 0; off < raw.length || off == 0; off += 65535) {
            int len = Math.min(65535, raw.length - off);
            zlib.write(off + len >= raw.length ? 1 : 0);
            zlib.write(len);
            zlib.write(len >> 8);
            zlib.write(~len);
            zlib.write(~len >> 8);
            zlib.write(raw, off, len);
        }
        Adler32 adler = new Adler32();
        adler.update(raw, 0, raw.length);
        writeInt(zlib, (int) adler.getValue());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(0x89);
        png.write('P');
        png.write('N');
        png.write('G');
        png.write(0x0D);
        png.write(0x0A);
        png.write(0x1A);
        png.write(0x0A);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        // IHDR: 8 bits per sample and colour type 6 (RGBA), then default compression, default
        // filter method and no interlace.
        ihdr.write(8);
        ihdr.write(6);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", zlib.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] head = type.getBytes();
        writeInt(out, body.length);
        out.write(head, 0, 4);
        out.write(body, 0, body.length);
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        // The CRC covers the chunk type and body, not the length field.
        for (int i = 0; i < 4 + body.length; i++) {
            int b = i < 4 ? head[i] : body[i - 4];
            crc = crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8);
        }
        writeInt(out, ~crc);
    }
}
