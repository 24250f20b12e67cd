package unnamed;

/** A run of bytes (bytes[offset..offset+length)) that a StreamBuffer reads from. */
final class ByteChunk {
    byte[] bytes;
    int offset;
    int length;

    ByteChunk(byte[] bytes) {
        this.bytes = bytes;
        this.length = bytes.length;
    }

    /** Copies up to maxBytes into the buffer's output; -1 when nothing is left. */
    int read(StreamBuffer buffer, int maxBytes) {
        if (length == 0) {
            return -1;
        }
        long before = buffer.bytesCopied;
        buffer.remaining = maxBytes;
        buffer.transfer();
        return (int) (buffer.bytesCopied - before);
    }
}
