package dav;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.Credentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

/**
 * A request interceptor for preemptive authentication. If no authentication scheme has been chosen yet and credentials for the target host are
 * available, a new scheme from the given factory is set up before the request is sent.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    /**
     * May be null, in which case process does nothing.
     */
    private final AuthSchemeFactory factory;

    public PreemptiveAuthInterceptor(AuthSchemeFactory factory) {
        this.factory = factory;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        if (factory != null) {
            // Assumes the client put the auth state, target host and credentials provider into the
            // context. Once a scheme is set, by a challenge or an earlier request, this
            // interceptor leaves it alone.
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);

            // If no auth scheme available yet, try to initialize it preemptively
            if (authState.getAuthScheme() == null) {
                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);

                Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                // Without credentials for this host and port, the request goes out without
                // authentication and a server challenge takes over.
                if (creds != null) {
                    request.removeHeaders("Authorization"); // drop any Authorization header that's already set
                    // use a newly created scheme object
                    authState.setAuthScheme(factory.newInstance(request.getParams()));
                    authState.setCredentials(creds);
                }
            }
        }
    }
}
