/*
 * Byte helpers used by the digest classes.
 */
package digest;

import java.math.BigInteger;

public class DigestUtil
{
	public final static byte[] salt = "acme".getBytes();

	public static byte[] xor(byte[] one, byte[] two)
	{
		// Result length is the shorter input's, e.g. 16 bytes for inputs of 16 and 20.
		byte[] result = new byte[Math.min(one.length, two.length)];
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = (byte) (one[i] ^ two[i]);
		}
		return result;
	}

	public static String toHex(byte[] digest)
	{
		// Signum 1 reads the bytes as unsigned; leading zero nibbles are dropped, so {0x0f, 0xff}
		// prints as "fff".
		return new BigInteger(1, digest).toString(16);
	}
}
