/*
 * Holds one range's start and end offsets, its start and end keys and the tags found inside it.
 * TagRangeDescriptorImpl.updateOffset fills the offsets as the start and end scanners match, and
 * toString prints all four values.
 */
package tagrange.simple;

import java.util.HashSet;
import java.util.Set;

import match.Candidate;
import tagrange.TagRange;
import tagrange.TagRangeDescriptor;

/**
 * Simple holder for tag range data.
 */
public class TagRangeImpl extends TagRange {
	private final String startKey;
	private final String endKey;
	private long startOffset;
	private long endOffset;
	private final Set<Candidate<?>> tags;

	/**
	 * Create a new tag range.
	 * 
	 * @param startKey
	 *            The start tag key.
	 * @param endKey
	 *            The end tag key.
	 * @param descriptor
	 *            The tag range descriptor.
	 */
	public TagRangeImpl(String startKey, String endKey,
			TagRangeDescriptor descriptor) {
		this.startKey = startKey;
		this.endKey = endKey;
		// -1 marks an offset as not found yet; updateOffset checks these markers so that a start
		// match must come before an end match.
		this.startOffset = -1;
		this.endOffset = -1;
		this.tags = new HashSet<Candidate<?>>();
	}

	@Override
	public Set<Candidate<?>> getTags() {
		// Returns the live set that addTag fills, so changes made through it show in this range.
		return this.tags;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SimpleTagRange").append(" - ");
		b.append("startOffset=").append(this.startOffset);
		b.append(", endOffset=").append(this.endOffset);
		b.append(", ");
		b.append("startKey=").append(this.startKey);
		b.append(", endKey=").append(this.endKey);
		return b.toString();
	}

	@Override
	public long getEndOffset() {
		return this.endOffset;
	}

	@Override
	public long getStartOffset() {
		return this.startOffset;
	}

	public void setEndOffset(long endOffset) {
		this.endOffset = endOffset;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	@Override
	public void addTag(Candidate<?> tag) {
		this.tags.add(tag);
	}

}
