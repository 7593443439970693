package org.dmfs.android.webcalsdk.provider;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple UriFactory that constructs URI's from a path. Paths are registered using the registerPath method.
 * 
 * 
 */
public class UriProvider
{
	public final String authority;

	private final Map<String, Uri> uris;


	/**
	 * Creates an UriFactory for a authority.
	 * 
	 * @param authority
	 *            The authority of the content provider.
	 */
	UriProvider(String authority)
	{
		this.uris = new HashMap<String, Uri>();
		this.authority = authority;
		uris.put(null, Uri.parse("content://" + authority));
	}


	void registerPath(String path)
	{
		// Registering the same path again replaces its URI.
		uris.put(path, Uri.parse("content://" + authority + "/" + path));
	}


	/**
	 * Returns the URI for the given path. If the path wasn't registered with {@link #registerPath} it simply returns <code>null</code>.
	 * 
	 * @param path
	 *            A registered path.
	 * @return The {@link Uri} of the path or <code>null</code>.
	 */
	public Uri getUri(String path)
	{
		return uris.get(path);
	}
}
