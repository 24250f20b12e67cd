/*
 * Holds the cursors for copying bytes from an attached ByteChunk into an output array. read
 * delegates to the chunk and returns -2 when none is attached. transfer copies as many bytes as
 * both the chunk's length and remaining allow, then advances the output, chunk and total counters.
 */
package unnamed;

public final class StreamBuffer {

	// ------------------------
	// Instance Data
	// ------------------------

	public byte[] buffer;

	public int offset;

	public int length;

	public long position;

	public byte[] output;

	public int outputOffset;

	public int remaining;

	public long bytesCopied;

	public String name;

	ByteChunk source;

	public long timestamp;

	Adler32 headers = new Adler32();

	public StreamBuffer() {
		super();
	}

	public final int read(int maxBytes) {
		if (this.source == null) {
			return -2;
		}
		return this.source.read(this, maxBytes);
	}

	final void transfer() {
		int size = source.length;
		if (size > remaining) {
			size = remaining;
		}
		if (size == 0) {
			return;
		}
		if ((source.bytes.length > source.offset) && (output.length > outputOffset)
				&& (source.bytes.length >= source.offset + size)) {
		}
		System.arraycopy(this.source.bytes, this.source.offset, this.output,
				this.outputOffset, size);
		this.outputOffset += size;
		this.source.offset += size;
		this.bytesCopied += size;
		this.remaining -= size;
		this.source.length -= size;
		// An emptied chunk has its offset reset to zero, so its next fill starts at the front of
		// its array.
		if (this.source.length == 0) {
			this.source.offset = 0;
		}
	}
}
