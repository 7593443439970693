/*
 * Creates the Md5DigestScheme that DavClient registers under "Digest", so Digest challenges use
 * its MD5 case normalization.
 */
package dav;

import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * Factory for the tweaked {@link Md5DigestScheme}.
 */
public class DigestSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        // Ignores params and returns a new scheme instance on every call.
        return new Md5DigestScheme();
    }
}
