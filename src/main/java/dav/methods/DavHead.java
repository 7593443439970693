/*
 * Sends an HTTP HEAD request and copies selected response headers into fields that the getters
 * then expose. parseResponse must run first: it stores the status code, and only for 200 or 204
 * does it read the Content-Type, the unquoted etag, a Content-Disposition filename, and the
 * Expires and Last-Modified dates as epoch milliseconds. For any other status these fields keep
 * their earlier values. Any response entity is consumed in both cases, since a HEAD result carries
 * no content to read.
 */
package dav.methods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.cookie.DateParseException;
import cz.msebera.android.httpclient.impl.cookie.DateUtils;

import codec.Strings;
import logging.Log;

import java.io.IOException;
import java.net.URI;

public class DavHead extends DavMethod
{
	private String etag;

	private long expires;

	private long lastModified;

	private String contentType;

	private String filename;


	public DavHead(URI uri)
	{
		super(uri);
	}


	@Override
	public boolean isBodyAllowed()
	{
		return false;
	}


	@Override
	/**
	 * parse the response of the method
	 */
	public boolean parseResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		// parse the status code
		boolean success = false;
		int statusCode = response.getStatusLine().getStatusCode();
		// The local variable hides the inherited field, so the value is copied there explicitly;
		// otherwise getStatusCode would keep returning its old value.
		this.statusCode = statusCode;
		// Every other status, including redirects and 207, returns false without touching the
		// header fields.
		if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NO_CONTENT)
		{
			success = false;
		}
		else
		{

			Header ctype = response.getFirstHeader("Content-Type");
			if (ctype != null)
			{
				contentType = ctype.getValue();
			}

			// deal with the etag
			Header etagHeader = response.getFirstHeader("Etag");
			if (etagHeader != null)
			{
				etag = Strings.unquote(etagHeader.getValue());
			}
			else
			{
				// Without an Etag header the field holds this fixed text instead of null, matching
				// what DavGet does for GET.
				etag = "---no etag returned on HEAD---";
			}

			Header contentDisposition = response.getFirstHeader("Content-Disposition");
			if (contentDisposition != null)
			{
				// Each header element is checked; if several carry a filename parameter, the last
				// one wins, and without one the filename keeps its earlier value.
				for (HeaderElement element : contentDisposition.getElements())
				{
					NameValuePair filenameParameter = element.getParameterByName("filename");
					if (filenameParameter != null)
					{
						filename = filenameParameter.getValue();
					}
				}
			}

			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader != null)
			{
				try
				{
					String expiresValue = expiresHeader.getValue();
					// DateUtils parses the standard HTTP date formats; for example, a parsed date
					// of 1 January 1970 00:00:01 GMT gives 1000. A missing header leaves expires
					// unchanged (0 on a fresh instance), while an unparseable one sets -1.
					expires = (expiresValue != null) ? DateUtils.parseDate(Strings.unquote(expiresValue)).getTime() : -1;
				}
				catch (DateParseException e)
				{
					expires = -1;
				}
			}
			Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
			if (lastModifiedHeader != null)
			{
				try
				{
					String lastModifiedValue = lastModifiedHeader.getValue();
					// Same rule as for expires: -1 on a parse failure, unchanged when the header
					// is absent.
					lastModified = (lastModifiedValue != null) ? DateUtils.parseDate(Strings.unquote(lastModifiedValue)).getTime() : -1;
				}
				catch (DateParseException e)
				{
					lastModified = -1;
				}
			}

			Log.d("org.dmfs.dav.methods.DavHead", "ETag : " + etag);
			success = true;
		}

		// consume the entity, if any
		entity = response.getEntity();
		// Consuming the content releases the underlying stream, so the connection can be reused
		// even for failed statuses.
		if (entity != null)
		{
			entity.consumeContent();
		}

		// done
		return success;
	}


	public String getContentType()
	{
		return contentType;
	}


	@Override
	protected HttpEntity createEntity()
	{
		// no entity returned
		return null;
	}


	@Override
	public String getMethod()
	{
		return "HEAD";
	}


	public String getEtag()
	{
		return etag;
	}


	public String getFilename()
	{
		return filename;
	}


	public long getLastModified()
	{
		return lastModified;
	}
}
