/*
 * Builds and caches content URIs for one authority: the constructor stores the bare authority URI
 * under the null key, addPath registers authority/segment, and getUri looks entries up, returning
 * null for unregistered segments.
 */
package org.dmfs.android.calendarcontent.provider;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple helper to map sub-uris.
 * 
 */
public class UriMap
{

	private final Map<String, Uri> uris = new HashMap<String, Uri>();

	public final String authority;


	UriMap(String authority)
	{
		this.authority = authority;
		uris.put(null, Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority));
	}


	void addPath(String pathSegment)
	{
		uris.put(pathSegment, Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/" + pathSegment));
	}


	public Uri getUri(String pathSegment)
	{
		return uris.get(pathSegment);
	}
}
