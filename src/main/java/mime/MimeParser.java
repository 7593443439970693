package mime;

import java.io.IOException;

import mime.error.CalendarParseException;
import mime.qp.QuotedPrintableReader;

/**
 * The parser entry: reads one component, with its children, from a reader.
 */
public final class MimeParser
{

	/**
	 * Reads the first component of the text, for instance a VCALENDAR.
	 * 
	 * @return The component or <code>null</code> if the text holds no line.
	 * @throws CalendarParseException
	 *             if the text doesn't start with BEGIN or isn't well formed (see {@link MimeComponent}).
	 */
	public static MimeComponent parse(QuotedPrintableReader reader, int flags) throws IOException, CalendarParseException
	{
		String text;
		do
		{
			text = reader.readLogicalLine();
			if (text == null)
			{
				return null;
			}
		} while (text.trim().length() == 0);

		ContentLine line = new ContentLine(text, flags);
		if (!line.hasValue() || !"BEGIN".equals(line.getName()))
		{
			throw new CalendarParseException("BEGIN expected: \"" + text + "\"");
		}
		return MimeComponent.readComponent(MimeComponent.componentName(line), reader, flags);
	}
}
