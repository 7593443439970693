package mime.qp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream which unfolds folded lines: a CRLF (or, in lenient mode, a LF)
 * followed by a tab or space is removed together with that whitespace.
 */
public class UnfoldingInputStream extends FilterInputStream {
	/**
	 * Not final: fillBuffer and the look-ahead below can swap the pending block in as the buffer.
	 */
	private byte[] buffer;
	private final int bufferSize;
	private int pos = 0, count = 0;
	/**
	 * Holds a block read ahead while peeking past the buffer end. fillBuffer uses it before
	 * reading from in again, so byte order is kept.
	 */
	private byte[] pending = null;
	private int pendingCount;
	private final boolean lenient;

	public UnfoldingInputStream(InputStream in) {
		this(in, 8192, false);
	}

	public UnfoldingInputStream(InputStream in, int bufferSize, boolean lenient) {
		super(in);
		this.buffer = new byte[this.bufferSize = bufferSize];
		this.lenient = lenient;
	}

	private final int fillBuffer() throws IOException {
		pos = 0;
		byte[] pending = this.pending;
		if (pending == null)
			return count = in.read(buffer, 0, bufferSize);
		// Use the look-ahead block read earlier
		buffer = pending;
		this.pending = null;
		return count = pendingCount;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count, n = off, b_end = off + len, bytesRead, buffer_end, pos = this.pos;
		if (pos >= (count = this.count)) {
			bytesRead = fillBuffer(); // Read the first block
			pos = this.pos;
			buffer_end = bytesRead;
		} else {
			buffer_end = count;
			bytesRead = count - pos;
		}
		byte[] buffer = this.buffer;
		final boolean lenient = this.lenient;
		// 0 none, 1 after CR, 2 after CRLF, 3 after LF (lenient only). This state is local to each
		// call, so a fold cut off by the end of b is settled by peeking below before returning.
		int lineEnd = 0;
		while (bytesRead > 0) {
			byte c;
			while ((n < b_end) && (pos < buffer_end)) {
				c = buffer[pos++];
				b[n++] = c;
				if (lineEnd == 0 && c != '\r' && c != '\n')
					continue; // Fast path
				// Check for soft-break sequences
				switch (lineEnd) {
				case 0:
					switch (c) {
					case '\r':
						lineEnd = 1;
						break;
					case '\n':
						// Hack: accept '\n' as CRLF in lenient mode
						if (lenient)
							lineEnd = 3;
						else
							lineEnd = 0;
						break;
					}
					break;
				case 1:
					switch (c) {
					case '\n':
						lineEnd = 2;
						break;
					case '\r':
						lineEnd = 1;
						break;
					default:
						lineEnd = 0;
					}
					break;
				case 2:
					switch (c) {
					case ' ':
					case '\t':
						// For "a\r\n b" the bytes a, CR, LF and space are all copied and n steps
						// back by 3, leaving only "a". All three were copied in this call, so n
						// never falls below off.
						n -= 3; // drop CR LF and this tab/space
						lineEnd = 0;
						break;
					case '\r':
						lineEnd = 1;
						break;
					case '\n':
						// Hack: accept '\n' as CRLF in lenient mode
						if (lenient)
							lineEnd = 3;
						else
							lineEnd = 0;
						break;
					default:
						lineEnd = 0;
					}
					break;
				case 3: // line-break with '\n' in lenient mode
					switch (c) {
					case ' ':
					case '\t':
						n -= 2; // drop the LF and this tab/space
						lineEnd = 0;
						break;
					case '\r':
						lineEnd = 1;
						break;
					case '\n':
						lineEnd = 3;
						break;
					default:
						lineEnd = 0;
					}
				default:
					break;
				}
			}
			if (n < b_end) { // Need to refill buffer?
				buffer_end = fillBuffer();
				buffer = this.buffer;
				pos = this.pos;
				bytesRead = buffer_end;
				continue; // Keep the line-end state across blocks
			} else { // Bytes placed. Does a fold continue past the output?
				if (lineEnd == 0)
					break; // No. This was not a soft-break
				if (pos >= buffer_end) {
					bytesRead = buffer_end = fillBuffer();
					pos = this.pos;
					if (bytesRead <= 0)
						break; // There is no more data
					buffer = this.buffer;
				}
				// This peek consumes the byte only when it is fold whitespace.
				c = buffer[pos];
				// Where we have already inserted "\r\n", remove the first
				// whitespace character
				if (lineEnd == 2 || (lenient && lineEnd == 3)) {
					if (c == '\t' || c == ' ') {
						pos++; // Drop this character
						n -= lineEnd == 2 ? 2 : 1; // Drop the already copied
													// "\r\n" or "\n"
					} else
						break; // Leave this character alone
				} else if (c == '\n') { // Start with "\n"?
					int newPos = pos + 1;
					if (newPos < this.count) { // Already in buffer?
						c = buffer[newPos];
						if (c == '\t' || c == '\040') {
							pos = newPos + 1; // Skip "\n[\t\040]"
							n--; // Drop the '\r'
						} else
							break;
					} else { // Read ahead into the pending buffer
						// If the first look-ahead byte is not whitespace, pending stays set and
						// the LF stays unread at pos. The next call returns the LF before the
						// pending block.
						pending = new byte[bufferSize];
						bytesRead = this.pendingCount = in
								.read(pending, 0, bufferSize);
						if (bytesRead < 1) { // Nothing more to read?
							pending = null;
							break;
						} else {
							c = pending[0];
							if (c == '\t' || c == '\040') {
								this.buffer = pending;
								pending = null;
								buffer = this.buffer;
								this.count = bytesRead;
								buffer_end = bytesRead;
								pos = 1; // skip the [\t\040]; mark it as the
											// first unread byte
								this.pos = 1; // in the new buffer (as this
												// one will be used for the
												// remainder)
								n--; // Drop the '\r'
							} else
								break;
						}
					}
				} else
					break; // Not a soft-break
			}
			lineEnd = 0; // Reset line-end
		}
		this.pos = pos;
		// Returns -1 whenever no byte was placed.
		return (n - off) == 0 ? -1 : n - off;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		// The mask makes byte 0xFF read as 255, not as the -1 end marker.
		return (read(b, 0, 1) == 1) ? b[0] & 0xFF : -1;
	}
}
