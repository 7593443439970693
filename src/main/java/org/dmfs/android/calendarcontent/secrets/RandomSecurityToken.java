package org.dmfs.android.calendarcontent.secrets;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Class to create a random {@link SecurityToken}, which can be used to encrypt and decrypt secrets.
 * 
 */
public class RandomSecurityToken implements SecurityToken
{

	private final String token;


	public RandomSecurityToken()
	{
		// 127 characters, each from randomString's 0..127 range.
		token = randomString(127);
	}


	/**
	 * Returns a random string.
	 * 
	 * @param len
	 *            The length of the string to create.
	 */
	public static String randomString(int len)
	{
		Random random = new SecureRandom();
		int i = len;
		StringBuilder token = new StringBuilder(len);
		while (i-- > 0)
		{
			// Each character is a 7-bit value in 0..127, so a string of len characters carries up
			// to 7 * len random bits.
			token.append((char) random.nextInt(128));
		}
		return token.toString();
	}


	/**
	 * Return the token.
	 */
	String getToken()
	{
		return token;
	}
}
