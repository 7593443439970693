package tagrange.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.List;

import tagrange.TagRange;

/**
 * Stream that only exports specific "ranges" of a RandomAccessFile.
 */
public class RangeInputStream extends InputStream {
	/**
	 * Optional Intro string. This string gets delivered as part of the stream.
	 */
	private byte[] intro = null;
	/**
	 * Optional Outro string. This string gets delivered as part of the stream.
	 */
	private byte[] outro = null;
	/**
	 * Current position in "intro"
	 */
	private int introPos = 0;
	/**
	 * Current position in "outro"
	 */
	private int outroPos = 0;
	/**
	 * Bytes read in the current ranges.
	 */
	private int rangeBytesRead = 0;
	/**
	 * An iterator for the ranges that are part of this stream.
	 */
	private Iterator<TagRange> rangeIterator;
	/**
	 * The current range to be read.
	 */
	private TagRange currentRange;
	/**
	 * The RandomAccessFile to read on.
	 */
	private RandomAccessFile file;

	/**
	 * Create a new RangeInputStream.
	 * 
	 * @param ranges
	 *            The ranges to copy/filter. There must be a least one range in
	 *            the list.
	 * @param source
	 *            The file to read the data from.
	 */
	public RangeInputStream(List<TagRange> ranges, RandomAccessFile source) {
		// An empty list is rejected, so the stream always starts with a current range.
		this.rangeIterator = ranges.iterator();
		if (this.rangeIterator.hasNext()) {
			this.currentRange = this.rangeIterator.next();
			this.file = source;
		} else {
			throw new IllegalArgumentException(
					"ranges must contain at least one range.");
		}
	}

	/**
	 * Check the bounds of the (buffer, offset, length) tuple.
	 */
	private static void checkBounds(byte[] buffer, int offset, int len)
			throws NullPointerException, IndexOutOfBoundsException {
		if (buffer == null) {
			throw new NullPointerException("buffer must not be null");
		}
		if (len > buffer.length - offset) {
			throw new IndexOutOfBoundsException(
					"len must not be larger than the size of the buffer");
		}
		if (len < 0) {
			throw new IndexOutOfBoundsException("len must not be negative");
		}
		if (offset < 0) {
			throw new IndexOutOfBoundsException(
					"the offset must not be negative");
		}
	}

	/**
	 * Add an intro string to this stream. Note: Setting the intro string
	 * resets the read-position inside this string.
	 * 
	 * @param data
	 *            The intro data to deliver before the first range.
	 * @return this to allow method chaining.
	 */
	public RangeInputStream setIntro(byte[] data) {
		// null is rejected; an empty array delivers no intro bytes.
		if (data != null) {
			this.intro = data;
			this.introPos = 0;
			return this;
		}
		throw new NullPointerException("intro must not be null!");
	}

	/**
	 * Add an outro string to this stream. Note: Setting the outro string
	 * resets the read-position inside this string.
	 * 
	 * @param data
	 *            The outro data to deliver after the last range.
	 * @return this to allow method chaining.
	 */
	public RangeInputStream setOutro(byte[] data) {
		if (data != null) {
			this.outro = data;
			this.outroPos = 0;
			return this;
		}
		throw new NullPointerException("outro must not be null!");
	}

	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException {
		checkBounds(buffer, offset, len);

		int readBytes = 0;

		/*
		 * Start with the intro, if it is set and we have not finished it yet.
		 */
		if (this.intro != null && this.introPos < this.intro.length) {
			/*
			 * If the amount of bytes we read so far from the intro plus the
			 * requested amount to read is smaller then the amount of remaining
			 * bytes in the intro, just read from it.
			 */
			if (this.intro.length - this.introPos >= len) {
				// The intro alone fills the request, so the call returns without touching the
				// ranges.
				System.arraycopy(this.intro, this.introPos, buffer, offset, len);
				this.introPos += len;
				return len;
			}
			// we have finished the intro now
			System.arraycopy(this.intro, this.introPos, buffer, offset,
					this.intro.length - this.introPos);
			// we have read so many bytes of our buffer
			readBytes += this.intro.length - this.introPos;
			// correct member and local instance
			this.introPos = this.intro.length;
			// readBytes started at 0, so here it holds exactly the intro bytes just copied.
			offset += readBytes;
			len -= readBytes;
		}

		/*
		 * Loop over all ranges, as long as the current range is set (aka there
		 * are more range to read in the map) and if we cannot read len number of
		 * bytes from the current range.
		 */
		while (this.currentRange != null
				&& this.currentRange.getStartOffset() + this.rangeBytesRead
						+ len > this.currentRange.getEndOffset()) {
			/*
			 * How many bytes do we have to read to get us to the end of the
			 * range?
			 */
			int readbytes = (int) (this.currentRange.getEndOffset()
					- this.currentRange.getStartOffset() - this.rangeBytesRead);
			// End offsets are inclusive: for a range from 10 to 19 with 3 bytes already read,
			// readbytes is 19 - 10 - 3 = 6, and 1 + 6 = 7 bytes (positions 13 to 19) are left.
			this.file.seek(this.currentRange.getStartOffset()
					+ this.rangeBytesRead);
			// A range that runs past the end of the file gives no more bytes.
			int read = Math.max(0, this.file.read(buffer, offset, 1 + readbytes));
			this.rangeBytesRead += read;
			readBytes += read;
			len -= read;
			offset += read;
			/*
			 * Move to the next range.
			 */
			if (this.rangeIterator.hasNext()) {
				// rangeBytesRead counts bytes within the current range only, so it restarts at 0
				// for each range.
				this.rangeBytesRead = 0;
				this.currentRange = this.rangeIterator.next();
				this.file.seek(this.currentRange.getStartOffset());
			} else {
				// null marks all ranges as read; later calls go straight to the outro.
				this.currentRange = null; // the last range has been read
			}
		}
		
		// The rest of the request fits inside the current range; this call returns before the
		// outro is reached.
		if (this.currentRange != null) {
			this.file.seek(this.currentRange.getStartOffset() + this.rangeBytesRead);
			int read = this.file.read(buffer, offset, len);
			// End of file while in a range: only the bytes gathered so far in this call are
			// returned.
			if (read == -1) {
				return readBytes;
			}
			this.rangeBytesRead += read;
			readBytes += read;
			return readBytes;
		}
		
		/*
		 * We read all ranges. So add the outro if it is there.
		 */
		if (this.outro != null && this.outroPos < this.outro.length) {
			// Copies either the whole remaining request or whatever is left of the outro,
			// whichever is smaller.
			if (this.outro.length - this.outroPos >= len) {
				System.arraycopy(this.outro, this.outroPos, buffer, offset, len);
				this.outroPos += len;
				readBytes += len;
			} else {
				System.arraycopy(this.outro, this.outroPos, buffer, offset,
						this.outro.length - this.outroPos);
				readBytes += this.outro.length - this.outroPos;
				this.outroPos += this.outro.length - this.outroPos;
			}
		}

		// -1 signals end of stream only when this call delivered nothing.
		return readBytes > 0 ? readBytes : -1;
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		int read = read(buffer, 0, 1);
		if (read == -1) {
			return -1;
		}
		// Masking gives 0 to 255 as InputStream.read requires, so a byte value cannot be confused
		// with -1.
		return buffer[0] & 0xFF;
	}
}
