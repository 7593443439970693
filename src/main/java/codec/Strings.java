package codec;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Some useful string utilities.
 * 
 */
public final class Strings
{
	/**
	 * Joins all the given strings in an efficient way.
	 * 
	 * @param separator
	 *            The string to be used for separation.
	 * @param strings
	 *            The strings to join.
	 */
	public static String join(String separator, String... strings)
	{
		// Capacity is only a guess of about four characters per string; the builder grows as
		// needed.
		StringBuilder sb = new StringBuilder(strings.length * (separator.length() + 4));

		boolean first = true;

		for (String s : strings)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(separator);
			}
			sb.append(s);
		}

		return sb.toString();
	}


	/**
	 * Joins all the given strings in an efficient way.
	 * 
	 * @param separator
	 *            The string to be used for separation.
	 * @param strings
	 *            The strings to join.
	 */
	public static String join(String separator, Iterable<String> strings)
	{
		// The iterable is walked twice, once to size the builder and once to append, so it must be
		// iterable more than once.
		int totalLength = 0;
		int n = 0;

		for (String s : strings)
		{
			totalLength += s.length();
			n++;
		}

		// When all strings are empty the result is "" even if there are several, e.g. ["", ""]
		// with "," gives "".
		if (totalLength == 0)
		{
			return "";
		}

		// Exact capacity, e.g. "ab" and "c" joined with ", " -> 3 + 2 * 1 = 5.
		StringBuilder sb = new StringBuilder(totalLength + separator.length() * (n - 1));

		boolean first = true;

		for (String s : strings)
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append(separator);
			}
			sb.append(s);
		}

		return sb.toString();
	}


	/**
	 * Concatenates all the given strings in an efficient way.
	 * 
	 * @param strings
	 *            The strings to join.
	 */
	public static String concat(Iterable<String> strings)
	{
		// Walks the iterable twice, like join.
		int totalLength = 0;

		for (String s : strings)
		{
			totalLength += s.length();
		}

		if (totalLength == 0)
		{
			return "";
		}

		StringBuilder sb = new StringBuilder(totalLength);

		for (String s : strings)
		{
			sb.append(s);
		}

		return sb.toString();
	}


	/**
	 * Returns the digest of a byte array as other byte array.
	 * 
	 * @param algorithm
	 *            The digest to use.
	 * @param data
	 *            The data to digest.
	 * @return The digest or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data);
			return digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Callers must handle null for an unknown algorithm.
			return null;
		}
	}


	/**
	 * Returns the digest of a string as byte array.
	 * 
	 * @param algorithm
	 *            The digest to use.
	 * @param data
	 *            The data to digest.
	 * @return The digest or <code>null</code> if the algorithm is not available.
	 */
	public static byte[] digestString(String algorithm, String data)
	{
		// getBytes uses the platform default charset, so the digest depends on it for non-ASCII
		// text.
		return digest(algorithm, data.getBytes());
	}


	/**
	 * Convert a byte array into a hexadecimal string.
	 * 
	 * @param separator
	 *            The string to put between the bytes.
	 * @param aDigest
	 *            a byte array to be converted
	 * @return a string representation of the byte array
	 */
	public static String toHex(String separator, byte[] aDigest)
	{
		ArrayList<String> digestStrings = new ArrayList<String>();
		if (aDigest != null)
		{
			for (byte b : aDigest)
			{
				// toHexString of a negative byte is sign-extended, e.g. -128 -> "ffffff80"; the
				// last two characters give "80". Small values are padded by the leading "0", e.g.
				// 5 -> "05".
				String s = "0" + Integer.toHexString(b);
				digestStrings.add(s.substring(s.length() - 2, s.length()));
			}
		}
		// A null digest gives an empty string.
		return TextUtils.join(separator, digestStrings);
	}


	/**
	 * This method returns an X509 certificate given as base64 string.
	 * 
	 * @param cert64
	 *            A base64 encoded x.509 certificate.
	 * @return The {@link X509Certificate} of the certificate.
	 */
	public static X509Certificate parseCertificate(String cert64)
	{
		try
		{
			// Returns null for null input or when certificate parsing fails.
			if (cert64 != null)
			{
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(cert64, Base64.DEFAULT)));
			}
		}
		catch (CertificateException e)
		{
		}
		return null;
	}


	/**
	 * Remove quotes around a string if there are any.
	 * 
	 * @param value
	 *            The string to remove quotes from.
	 * @return The trimmed value without quotes if it was quoted, the original value otherwise.
	 */
	public static String unquote(String value)
	{
		// Values shorter than 2 characters are returned as they are. A quoted value is trimmed
		// before unquoting, e.g. ' "a" ' -> "a"; an unquoted value comes back untrimmed.
		if (value == null || value.length() < 2)
		{
			return value;
		}
		else
		{
			String trimmed = value.trim();
			if (trimmed.startsWith("\"") && trimmed.endsWith("\""))
			{
				return trimmed.substring(1, trimmed.length() - 1);
			}

			return value;
		}
	}


	/**
	 * Convert the given strings to a set of strings.
	 * 
	 * @param elements
	 *            The elements to put into the set.
	 * @return A set containing the elements.
	 */
	public static Set<String> toSet(String... elements)
	{
		// Duplicates collapse into one, and the order is not kept.
		return new HashSet<String>(Arrays.asList(elements));
	}


	/**
	 * Split a string at every unescaped occurrence of a delimiter. If the delimiter is escaped the string is not splitted at the escaped position. If we have
	 * two or more separators in a row they will produce empty segments.
	 * 
	 * @param value
	 *            The String to split.
	 * @param delimiter
	 *            The delimiter at which the string should be splitted.
	 * @return A list of segments.
	 */
	public static ArrayList<String> split(String value, String delimiter)
	{
		ArrayList<String> result = new ArrayList<String>();
		int pos = 0;
		int start = 0;
		int found;

		while ((found = value.indexOf(delimiter, pos)) >= 0)
		{
			// The escape check is skipped when the delimiter starts the string or directly follows
			// the previous delimiter. Escape backslashes stay in the segments.
			if (pos == found || !isEscaped(value, found))
			{
				result.add(value.substring(start, found));
				// start moves one past the match, so the delimiter is expected to be one character
				// long.
				start = found + 1;
			}
			pos = found + 1;
		}
		// The tail is always added, so the result is never empty; "" gives [""].
		result.add(value.substring(start));
		return result;
	}


	/**
	 * Checks if the character at a given position of a String is escaped, based on the previous escaping characters.
	 * 
	 * @param value
	 *            The string to check the character in.
	 * @param pos
	 *            The position of the character.
	 * @return <code>true</code> if the character is escaped, <code>false</code> otherwise.
	 */
	public static boolean isEscaped(String value, int pos)
	{
		// Counts consecutive backslashes before pos; an odd count means the character is escaped,
		// e.g. "\\," is escaped but "\\\\," is not.
		int uneven = 0;

		while (--pos >= 0 && value.charAt(pos) == '\\')
		{
			uneven = 1 - uneven;
		}

		return uneven == 1;
	}


	/**
	 * Index of the first character from chars at or after start, or -1 if there is none or value
	 * is null or empty.
	 */
	public static int indexOfAnyChar(String value, int start, char... chars)
	{
		int length;
		if (TextUtils.isEmpty(value))
		{
			return -1;
		}
		length = value.length();
		String chars_ = new String(chars);
		for (int i = start; i < length; i++)
		{
			if (chars_.indexOf(value.charAt(i)) >= 0)
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Same as indexOfAnyChar, with the character set given as a String.
	 */
	public static int indexOfAnyString(String value, int start, String chars)
	{
		int length;
		if (TextUtils.isEmpty(value))
		{
			return -1;
		}
		length = value.length();
		for (int i = start; i < length; i++)
		{
			if (chars.indexOf(value.charAt(i)) >= 0)
			{
				return i;
			}
		}
		return -1;
	}


	/**
	 * Replaces all separators in a string by a single char. This method can be used to normalize a whitespace separated string so all whitespace separators
	 * are the same.
	 * 
	 * @param value
	 *            The value to normalize.
	 * @param normalizedSeperator
	 *            The char to replace the separators with.
	 * @param anyChars
	 *            A list of separators to be normalized.
	 * @return The normalized string.
	 */
	public static String replaceSeparators(String value, char normalizedSeperator, char... anyChars)
	{
		// Null or empty input gives "", never null.
		if (value == null || value.length() == 0)
		{
			return "";
		}
		List<String> segments = null;
		int start = 0;
		int prev = 0;
		// Each separator is replaced on its own and runs are not collapsed, e.g. "a\tb  c" with
		// '\t' and ' ' -> "a b  c".
		while ((start = indexOfAnyChar(value, prev, anyChars)) >= 0)
		{
			if (segments == null)
			{
				segments = new ArrayList<String>();
			}
			segments.add(value.substring(prev, start));
			prev = start + 1;
		}
		// prev stays 0 only when no separator was found, since a match at index 0 sets prev to 1.
		if (prev == 0)
		{
			// There was no separator - return the original text.
			return value;
		}
		else
		{
			segments.add(value.substring(prev));
			value = TextUtils.join(String.valueOf(normalizedSeperator), segments);
		}
		return value;
	}


	/**
	 * Removes all occurrences of a substring from the given input string.
	 * 
	 * @param input
	 *            The string to search in.
	 * @param what
	 *            The string to remove.
	 * @return The input string minus all occurrences of the substring.
	 */
	public static String remove(String input, String what)
	{
		if (input == null)
		{
			return null;
		}

		if (what.length() == 0)
		{
			return input;
		}

		int start = 0;
		StringBuilder result = new StringBuilder(input.length());

		int pos;
		while ((pos = input.indexOf(what, start)) >= 0)
		{
			result.append(input.substring(start, pos));
			start = pos + what.length();
		}

		// No match returns the input instance itself.
		if (start == 0)
		{
			// nothing found
			return input;
		}

		result.append(input.substring(start));

		return result.toString();
	}
}
