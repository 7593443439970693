/*
 * Checks that Strings.remove drops every full occurrence of a substring.
 */
package codec;

import org.junit.Test;

import static org.junit.Assert.assertEquals;


public class StringsTest
{
	@Test
	public void removeDropsWholeMatches()
	{
		assertEquals("abc", Strings.remove("a--b--c", "--"));
	}
}
