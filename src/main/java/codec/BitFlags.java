package codec;

/**
 * Utility that simplifies flag handling.
 * 
 */
public final class BitFlags
{
	/**
	 * Returns <code>true</code> if all the flags we test for are set.
	 * 
	 * @param flags
	 *            The flag bitmap.
	 * @param flagsToTestFor
	 *            The flags which should be set.
	 * @return <code>true</code> if all the flags we test for are set.
	 */
	public static boolean hasAllFlags(int flags, int flagsToTestFor)
	{
		// Example: flags 0b0110 with 0b0010 gives true, with 0b0011 gives false. Testing for 0 is
		// always true.
		return (flags & flagsToTestFor) == flagsToTestFor;
	}

	/**
	 * Returns <code>true</code> if all the flags we test for are not set.
	 * 
	 * @param flags
	 *            The flag bitmap.
	 * @param flagsToTestFor
	 *            The flags which should not be set.
	 * @return <code>true</code> if all the flags we test for are not set.
	 */
	public static boolean hasNoFlags(int flags, int flagsToTestFor)
	{
		// True when none of the tested bits is set; testing for 0 is always true.
		return (flags & flagsToTestFor) == 0;
	}
}
