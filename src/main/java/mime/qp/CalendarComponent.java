package mime.qp;

import java.io.IOException;

import mime.MimeComponent;
import mime.error.CalendarParseException;

/**
 * {@link MimeComponent} under the name that some components extend.
 */
public abstract class CalendarComponent extends MimeComponent
{

	public CalendarComponent(Integer flags)
	{
		super(flags);
	}


	public CalendarComponent(QuotedPrintableReader reader, Integer flags) throws IOException, CalendarParseException
	{
		super(reader, flags);
	}
}
