package dav;

import cz.msebera.android.httpclient.impl.auth.DigestScheme;

/**
 * A {@link DigestScheme} that reports an <code>algorithm</code> parameter equal to <code>MD5</code> in any case as upper case <code>MD5</code>.
 */
public class Md5DigestScheme extends DigestScheme {
    @Override
    public String getParameter(String name) {
        // Only the algorithm parameter changes: "md5" or "Md5" comes back as "MD5". All other
        // values pass through unchanged.
        String param = super.getParameter(name);
        if ("algorithm".equals(name) && "MD5".equalsIgnoreCase(param)) { // normalize the case of the MD5 algorithm name
            return "MD5";
        }
        return param;
    }
}
