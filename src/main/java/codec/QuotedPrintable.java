package codec;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Decoder for quoted printable encoded strings.
 * 
 */
public abstract class QuotedPrintable
{
	// patterns we use to match hex strings and soft breaks
	private final static Pattern HEX_UPPER_PATTERN = Pattern.compile("^=[A-F0-9][A-F0-9]");
	private final static Pattern HEX_LOWER_PATTERN = Pattern.compile("^=[a-f0-9][a-f0-9]");
	/**
	 * A soft break is "=" followed by optional tabs or spaces and then CRLF.
	 */
	private final static Pattern SOFT_BREAK_PATTERN = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");

	/**
	 * A segment is a quoted printable encoded string that possibly contains linebreaks and doesn't need to contain a trailing line-break. The last line of a
	 * string should be treated as a string that has no trailing line-break.
	 * 
	 * @param segment
	 *            The encoded segment.
	 * @param result
	 *            The raw result.
	 * @param position
	 *            The position in the result to write bytes to.
	 * @param flags
	 *            The decoding flags.
	 * @return The position in the result after the decoded bytes.
	 * @throws DecodingException
	 */
	private static int decodeSegment(String segment, byte[] result, int position, int flags) throws DecodingException
	{
		// substringStart marks the start of the literal run not yet copied to result.
		int pos = 0;
		int length = segment.length();

		int substringStart;

		while ((pos = segment.indexOf("=", substringStart = pos)) != -1)
		{
			// Two characters must follow the "=". For example, "=41" at the end of a segment of
			// length 3 passes (2 < 3), while a trailing "=4" does not.
			if ((pos + 2) < length)
			{
				// flag 1 allows lower case hex digits
				if (HEX_UPPER_PATTERN.matcher(segment.substring(pos)).lookingAt() || (BitFlags.hasAllFlags(flags, 1)
					&& HEX_LOWER_PATTERN.matcher(segment.substring(pos)).lookingAt()))

				{
					// this looks like a valid hex string
					position = copy(segment.substring(substringStart, pos), result, position);
					// The two hex digits become one byte, e.g. "=41" -> 65.
					result[position] = (byte) (Integer.parseInt(segment.substring(pos + 1, pos + 3), 16) & 0xff);
					pos += 3;
					position++;
				}
				else if (SOFT_BREAK_PATTERN.matcher(segment.substring(pos)).lookingAt())
				{
					// when we find a soft break we keep on processing on the next line
					position = copy(segment.substring(substringStart, pos), result, position);

					// Scanning resumes after the LF; the "=", the whitespace and the CRLF produce
					// no output.
					pos = segment.indexOf("\n", pos) + 1;
				}
				else if (BitFlags.hasAllFlags(flags, 2))
				{
					// with flag 2 an invalid sequence after an equals sign is copied unchanged
					// The "=" and the two characters after it are copied as they are.
					position = copy(segment.substring(substringStart, pos + 3), result, position);
					pos += 3;
				}
				else
				{
					throw new DecodingException("illegal characters after equals sign");
				}
			}
			else
			{
				// with flag 2 an equals sign near the end is copied unchanged
				if (BitFlags.hasAllFlags(flags, 2))
				{
					// pos still points at the "=", so the tail copy below includes it.
					break;
				}
				throw new DecodingException("premature ending");
			}
		}

		// copy over the bytes left
		// Returns the write position after the tail bytes.
		return copy(segment.substring(substringStart), result, position);
	}

	/**
	 * Copies the UTF-8 bytes of literal text to the result and returns the position after them.
	 */
	private static int copy(String literal, byte[] result, int position)
	{
		byte[] bytes = literal.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, result, position, bytes.length);
		return position + bytes.length;
	}

	/**
	 * Decode a quoted-printable encoded string.
	 * 
	 * @param value
	 *            The encoded string.
	 * @param flags
	 *            The decoding flags.
	 * @return The decoded bytes.
	 * @throws DecodingException
	 */
	public static byte[] decode(String value, int flags) throws DecodingException
	{
		// we can have less bytes than the UTF-8 input however the result won't have more bytes than the input string
		byte[] result = new byte[value.getBytes(StandardCharsets.UTF_8).length];

		// assume we have an encoded string
		int pos = 0;
		// Write index into result, carried across all segments.
		int position = 0;

		int substringStart;
		// Splits at CRLF; each segment keeps its CRLF so a trailing soft break can match.
		while ((pos = value.indexOf("\r\n", substringStart = pos)) != -1)
		{
			String segment = value.substring(substringStart, pos += 2);

			// flag 8 disables the line length check
			if (BitFlags.hasNoFlags(flags, 8))
			{
				// we don't really check here but a quoted printable encoded line must not be longer than 76 characters
				if (segment.length() > 78)
				{
					// The limit is 78 because each segment still holds its CRLF, giving 76
					// characters plus 2.
					throw new DecodingException("line longer than 76 characters \"" + segment + "\"");
				}
			}

			// decode the segment and set position accordingly
			position = decodeSegment(segment, result, position, flags);
		}

		// the last segment may not end with a line break.
		position = decodeSegment(value.substring(substringStart), result, position, flags);

		// copy only the bytes up to position
		byte[] truncatedResult = new byte[position];
		// Escapes shrink three characters to one byte, so the decoded length can be below the
		// input's; only the written part is returned.
		System.arraycopy(result, 0, truncatedResult, 0, position);
		return truncatedResult;
	}
}
