/*
 * String value holder for a StringPrefixMatcher. value stays null until the text after the prefix
 * is stored, so toString can return null.
 */
package prefix;

import match.Candidate;
import match.TagMatcher;

public class PrefixCandidate extends Candidate<String>
{
	protected String value;

	protected StringPrefixMatcher matcher;

	public PrefixCandidate(StringPrefixMatcher matcher)
	{
		this.matcher = matcher;
	}

	@Override
	public String getValue()
	{
		return value;
	}

	@Override
	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}

	@Override
	public TagMatcher<String> getMatcher()
	{
		return matcher;
	}
}
