package mime;

import java.io.IOException;

import mime.error.CalendarParseException;
import mime.qp.QuotedPrintableReader;

/**
 * {@link MimeComponent} under the name that some components extend.
 */
public abstract class Component extends MimeComponent
{

	public Component(Integer flags)
	{
		super(flags);
	}


	public Component(QuotedPrintableReader reader, Integer flags) throws IOException, CalendarParseException
	{
		super(reader, flags);
	}
}
