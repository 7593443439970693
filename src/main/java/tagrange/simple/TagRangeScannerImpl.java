/*
 * Switches between two PrefixScanners built from the start and end keys, so scanning looks for the
 * start key, then the end key, then the start key again. The state field picks which scanner is
 * current; nextScanner flips it and reset restores START. TagRangeDescriptorImpl.updateOffset
 * compares the matching item against getStartScanner and getEndScanner by identity to decide which
 * offset to set.
 */
package tagrange.simple;

import java.io.UnsupportedEncodingException;

import scan.ScanState;
import parse.Item;
import parse.PrefixScanner;
import parse.ScanListener;
import tagrange.TagRangeDescriptor;
import tagrange.TagRangeScanner;

/**
 * Simple implementation of a scanner. This scanner wraps two
 * {@link PrefixScanner} - one for the start of each range and one for the end
 * of each range.
 */
public class TagRangeScannerImpl extends TagRangeScanner {

	private ScanState state;
	private final String startKey;
	private final String endKey;
	private final TagRangeDescriptorImpl descriptor;
	private final PrefixScanner startScanner;
	private final PrefixScanner endScanner;

	/**
	 * Create a scanner for the given start and end keys.
	 * 
	 * @throws UnsupportedEncodingException
	 *             if a key cannot be encoded.
	 */
	public TagRangeScannerImpl(String startKey, String endKey,
			ScanListener listener, TagRangeDescriptorImpl descriptor, Integer priority) throws UnsupportedEncodingException {
		this.startKey = startKey;
		this.endKey = endKey;
		this.state = ScanState.START;
		this.descriptor = descriptor;

		// PrefixScanner may throw UnsupportedEncodingException here, which the descriptor's
		// getScanner turns into an IllegalArgumentException; only the start scanner is flagged
		// with setStartScanner.
		this.startScanner = new PrefixScanner(this.startKey, listener, priority, true);
		this.startScanner.setStartScanner(true);
		this.endScanner = new PrefixScanner(this.endKey,listener, priority, true);
	}

	@Override
	public Item nextScanner() {
		// Any state other than START, including END, switches back to the start scanner.
		if (this.state == ScanState.START) {
			this.state = ScanState.END;
			return this.endScanner;
		}
		this.state = ScanState.START;
		return this.startScanner;
	}

	@Override
	public Item getCurrentScanner() {
		if (this.state == ScanState.START) {
			return this.startScanner;
		}
		if (this.state == ScanState.END) {
			return this.endScanner;
		}
		// Reached only if state holds a ScanState value other than START or END.
		throw new IllegalStateException(
				"Invalid state in getCurrentScanner! State=" + this.state);
	}

	@Override
	public TagRangeDescriptor getDescriptor() {
		return this.descriptor;
	}

	@Override
	public void reset() {
		// Both sub-scanners are reset before state returns to START, so scanning begins again with
		// the start key.
		this.startScanner.reset();
		this.endScanner.reset();
		this.state = ScanState.START;
	}

	public Item getStartScanner() {
		return this.startScanner;
	}

	public Item getEndScanner() {
		return this.endScanner;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("SimpleTagRangeScanner").append(" - ");
		b.append("startKey=").append(this.startKey);
		b.append(", endKey=").append(this.endKey);
		b.append(", state=").append(this.state);
		return b.toString();
	}
}
