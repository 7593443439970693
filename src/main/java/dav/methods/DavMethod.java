package dav.methods;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.CloneUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

/**
 * Base class for DAV methods implementation as well as methods with a body.
 * 
 */
public abstract class DavMethod extends HttpRequestBase implements HttpEntityEnclosingRequest
{

	/**
	 * Holds the request body from setEntity or createEntity, or the response body stored by
	 * parseResponse.
	 */
	protected HttpEntity entity;

	/**
	 * The status code of the result.
	 */
	protected int statusCode;


	/**
	 * Create a new DavMethod with a specified URI.
	 * 
	 * @param uri
	 *            The URI to be used for the method.
	 */
	public DavMethod(URI uri)
	{
		super();
		setURI(uri);

	}


	/**
	 * Parse the response of the method.
	 */
	public abstract boolean parseResponse(HttpResponse response) throws ClientProtocolException, IOException;


	/**
	 * @return true if the method might include a body, false otherwise.
	 */
	public abstract boolean isBodyAllowed();


	/**
	 * Create the entity that is to be sent along with the method.
	 * 
	 * @return the Entity that has to be sent. Might be <code> null </code> if
	 *         there is no entity.
	 */
	protected abstract HttpEntity createEntity() throws UnsupportedEncodingException, IOException;


	/**
	 * Set the entity of this method.
	 */
	@Override
	public void setEntity(HttpEntity entity)
	{
		// store the new entity
		this.entity = entity;

	}


	/**
	 * Fetch the entity for the transmission. If {@link #createEntity()} returns an entity, it replaces the stored one.
	 */
	@Override
	public HttpEntity getEntity()
	{
		// An UnsupportedEncodingException is ignored and an IOException only printed; both fall
		// back to the stored entity, which may be null.
		try
		{
			HttpEntity entity = createEntity();
			// overwrite the entity - if we are able to create one
			if (entity != null)
				this.entity = entity;
		}
		catch (UnsupportedEncodingException e)
		{
			// ignored, the stored entity is returned
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return entity;
	}


	@Override
	public boolean expectContinue()
	{
		// Expect: 100-continue is never requested, so the body is sent without waiting for an
		// interim response.
		return false;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DavMethod clone = (DavMethod) super.clone();
		if (entity != null)
		{
			// super.clone copies only the reference, so the entity is cloned separately to keep
			// the copy from sharing it.
			clone.entity = (HttpEntity) CloneUtils.clone(entity);
		}
		return clone;
	}


	public int getStatusCode()
	{
		// 0 until a subclass's parseResponse has set it.
		return statusCode;
	}

}
