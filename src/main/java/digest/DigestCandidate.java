/*
 * Holds the running digest for one DigestMatcher scan. getValue hands out a copy, so edits by the
 * caller don't reach the stored array; setValue stores the given array itself, and toString
 * renders the digest as hex.
 */
package digest;

import match.Candidate;
import match.TagMatcher;

public class DigestCandidate extends Candidate<byte[]>
{
	private final DigestMatcher matcher;
	private byte[] digest;

	public DigestCandidate(DigestMatcher matcher, byte[] digest)
	{
		this.matcher = matcher;
		this.digest = digest;
	}

	@Override
	public TagMatcher<byte[]> getMatcher()
	{
		return matcher;
	}

	@Override
	public byte[] getValue()
	{
		byte[] copy = new byte[digest.length];
		System.arraycopy(digest, 0, copy, 0, digest.length);
		return copy;
	}

	@Override
	public void setValue(byte[] value)
	{
		this.digest = value;
	}

	@Override
	public String toString()
	{
		return DigestUtil.toHex(digest);
	}
}
