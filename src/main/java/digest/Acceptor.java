/*
 * Line filter: DigestMatcher leaves out of its digest any line for which accept returns true.
 */
package digest;

public interface Acceptor
{
	public boolean accept(String value);
}
