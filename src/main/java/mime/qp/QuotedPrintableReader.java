package mime.qp;

import codec.BitFlags;
import codec.Strings;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to read line-by-line from a stream, joining folded continuation lines
 * (lines starting with a space or tab) into one logical line. Optionally also
 * joins quoted-printable soft breaks (lines ending with "=").
 */
public class QuotedPrintableReader {

	/**
	 * Matcher is not thread-safe, so each thread gets its own and the pattern is not compiled on
	 * every call. It matches "quoted-printable" in any letter case.
	 */
	private static final ThreadLocal<Matcher> quotedPrintableMatcher = new ThreadLocal<Matcher>() {
		@Override
		public Matcher initialValue() {
			return Pattern.compile(
					"[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]")
					.matcher("");
		}
	};

	private BufferedReader reader;
	private final int flags;
	private final boolean softBreaks;
	private final ArrayList<String> lines = new ArrayList<String>();
	private final String charset;

	/**
	 * Construct a QuotedPrintableReader to read from the given InputStream
	 * 
	 * @param in
	 *            The stream to read from
	 * @param charset
	 *            The charset.
	 * @param flags
	 *            The scanning flags. Flag 1 enables soft-break handling
	 * @throws UnsupportedEncodingException
	 */
	public QuotedPrintableReader(InputStream in, String charset, int flags)
			throws UnsupportedEncodingException {
		reader = new BufferedReader(new InputStreamReader(in, charset), 20480);
		this.charset = charset;
		this.flags = flags;
		this.softBreaks = BitFlags.hasAllFlags(flags, 1);
	}

	/**
	 * Read the next logical line, specified using the RFC-822 defined logical
	 * fold as defined as CRLF whitespace
	 * 
	 * @return The line read, or null for EOF
	 * @throws IOException
	 */
	public String readLogicalLine() throws IOException {
		final Matcher matcher = quotedPrintableMatcher.get();
		final BufferedReader br = this.reader;
		String line = br.readLine();
		if (line == null)
			return null; // EOF;
		final ArrayList<String> lines = this.lines;
		lines.clear(); // Reuse
		lines.add(line);
		boolean softBreak = false;
		if (softBreaks) {
			// The trimmed copy is used only for the test; lines keeps the line untrimmed.
			line = line.trim();
			matcher.reset(line); // Watch the re-use of the same matcher
			// A soft-break run starts only on a line that names quoted-printable and ends with
			// '='.
			if (matcher.find() && line.endsWith("="))
				softBreak = true;
		}
		// Only one char is read before reset, so the peek stays within the mark limit.
		br.mark(20480); // Bit risky
		final char[] chars = new char[1];
		for (int count = br.read(chars); count == 1; count = br.read(chars)) {
			// A leading space or tab continues the logical line
			char c = chars[0];
			if (c == '\040' || c == '\t' || softBreak) {
				if (softBreaks && softBreak) {
					// Soft breaks keep a CRLF, and the peeked char, which begins the next line.
					lines.add("\r\n");
					lines.add(new String(chars));
					String subLine = br.readLine();
					if (subLine != null)
						lines.add(subLine);
					// A line holding only "=" is consumed whole by the peek, so subLine is empty
					// or null.
					if (subLine != null && subLine.trim().endsWith("=")
							|| ((subLine == null || subLine.length() == 0) && chars[0] == '='))
						softBreak = true;
					else
						softBreak = false;
				} else {
					// The peeked space or tab is dropped and the lines are joined with no
					// separator, so "a" then " b" gives "ab".
					String subLine = br.readLine();
					if (subLine != null)
						lines.add(subLine);
				}
				br.mark(20480); // Bit risky
			} else
				try {
					// Pushes the peeked char back so it starts the next logical line.
					br.reset();
					break;
				} catch (IOException ex) {
					lines.clear(); // Not an exception-safe way of handling this
									// case!
					line = br.readLine();
					if (line != null) {
						lines.add(line);
						softBreak = false;
						if (softBreaks) {
							line = line.trim();
							matcher.reset(line); // Watch the re-use of the
													// same matcher
							if (matcher.find() && line.endsWith("="))
								softBreak = true;
						}
					}
					br.mark(20480); // Bit risky
				}
		}
		return Strings.concat(lines);
	}

	/**
	 * Resets the reader on a specified input stream
	 * 
	 * @param in
	 *            The InputStream to set the reader to read from
	 * @throws UnsupportedEncodingException
	 */
	public void setInput(InputStream in) throws UnsupportedEncodingException {
		this.reader = new BufferedReader(new InputStreamReader(in, this.charset), 20480);
		// Soft-break state lives only inside readLogicalLine, so clearing lines is all that
		// carries over.
		lines.clear(); // Reuse
	}

}
