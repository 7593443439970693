package dav.methods;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.impl.cookie.DateParseException;
import cz.msebera.android.httpclient.impl.cookie.DateUtils;

import codec.Strings;
import logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * An HTTP GET request.
 * 
 */
public class DavGet extends DavMethod
{

	private String etag;

	private String contentType;

	private long expires;


	public DavGet(URI uri)
	{
		super(uri);
	}


	@Override
	public boolean isBodyAllowed()
	{
		return false;
	}


	/**
	 * parse the response of the method
	 */
	@Override
	public boolean parseResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		// parse the status code
		statusCode = response.getStatusLine().getStatusCode();
		boolean success = false;
		Log.d("org.dmfs.dav.methods.DavGet", "Code : " + statusCode);
		// On failure no header is read, so etag, contentType and expires keep whatever values they
		// held before.
		if (statusCode != HttpStatus.SC_OK
			&& !(statusCode == HttpStatus.SC_MULTI_STATUS
				// a 207 is accepted from secureserver.net hosts
				&& getURI().getHost().endsWith("secureserver.net")))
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
				// A fixed placeholder instead of null, so getEtag returns text after every
				// successful parse.
				etag = "---no etag returned on GET---";
			}
			Log.d("org.dmfs.dav.methods.DavGet", "ETag : " + etag);
			Header expiresHeader = response.getFirstHeader("Expires");
			if (expiresHeader != null)
			{
				try
				{
					String expiresValue = expiresHeader.getValue();
					// A null value or an unparsable date sets -1; without an Expires header the
					// field keeps its previous value, 0 on a new instance.
					expires = (expiresValue != null) ? DateUtils.parseDate(Strings.unquote(expiresValue)).getTime() : -1;
				}
				catch (DateParseException e)
				{
					expires = -1;
				}
			}

			Header[] headers = response.getAllHeaders();
			setHeaders(headers);
			success = true;

		}

		// Stored whatever the status and left unconsumed, so openContent can read the body later.
		entity = response.getEntity();

		// done
		return success;
	}


	/**
	 * Get the input stream from the response
	 * 
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public InputStream openContent() throws IllegalStateException, IOException
	{
		return entity.getContent();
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
		return "GET";
	}


	/**
	 * @return The etag reported by the server, a placeholder text if no etag was reported.
	 */
	public String getEtag()
	{
		return etag;
	}

	public long getExpires()
	{
		return expires;
	}


	/**
	 * Set the if none match etag.
	 * 
	 * @param etag
	 */
	public void setIfNoneMatch(String etag)
	{
		// The value passes through Strings.unquote and is then wrapped in double quotes.
		this.setHeader("If-None-Match", '\"' + Strings.unquote(etag) + '\"');
	}

}
