package dav;

/**
 * The media type of a Content-Type header value, without its parameters.
 */
public class ContentType
{
	/**
	 * The media type, e.g. "text/calendar" for "text/calendar; charset=utf-8", null for no header.
	 */
	public final String mimeType;


	public ContentType(String header)
	{
		int semicolon = header == null ? -1 : header.indexOf(';');
		mimeType = header == null ? null : (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
	}
}
