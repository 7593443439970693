package dav;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HeaderElement;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.auth.AuthScheme;
import cz.msebera.android.httpclient.auth.AuthSchemeFactory;
import cz.msebera.android.httpclient.auth.AuthSchemeRegistry;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.auth.params.AuthParams;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.RedirectHandler;
import cz.msebera.android.httpclient.client.protocol.ClientContext;
import cz.msebera.android.httpclient.entity.HttpEntityWrapper;
import cz.msebera.android.httpclient.impl.auth.BasicSchemeFactory;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

import codec.Strings;
import dav.methods.DavMethod;
import errors.ReadOnlyException;
import errors.ResponseException;
import logging.Log;
import util.Callback;

public abstract class DavClient {
    /**
     * Methods that never get an Accept-Encoding: gzip header. Names are compared exactly, so they
     * must be upper case.
     */
    private static final Set<String> noGzipMethods = Strings.toSet(new String[]{"OPTIONS", "HEAD", "DELETE", "PUT"});
    protected final DefaultHttpClient httpClient;
    private final HttpContext httpContext = new BasicHttpContext();
    // Connection parameters
    private HttpParams params = new BasicHttpParams();

    // preemptive mode
    private boolean preemptiveAuth = false;
    private HttpRequestInterceptor preemptiveInterceptor;

    //User-Agent
    protected String userAgent = null;
    protected boolean readOnly = true;;
    protected URI baseUri;
    private final Set<String> redirectLocations = new HashSet<String>();
    private int redirectsRemaining = 5;
    /**
     * Timestamp of the last request
     */
    private long lastRequestTime = 0l;
    /**
     * Minimum interval (ms) between two requests. 0 means no limitation.
     */
    private long minRequestInterval = 0l;
    /**
     * The interceptor that adds <code>Accept-Encoding: gzip</code> to the request headers.
     */
    HttpRequestInterceptor acceptGzipRequestInterceptor = new HttpRequestInterceptor() {
        @Override
        public void process(HttpRequest request, HttpContext context) {
            // An Accept-Encoding header set by the caller is kept as it is.
            if (!request.containsHeader("Accept-Encoding") && !noGzipMethods.contains(request.getRequestLine().getMethod())) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    };
    /**
     * The interceptor that takes care of gzip encoded responses.
     */
    HttpResponseInterceptor gzipResponseInterceptor = new HttpResponseInterceptor() {
        @Override
        public void process(HttpResponse response, HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity == null) {
                return;
            }
            final Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                HeaderElement[] codecs = ceheader.getElements();
                for (HeaderElement codec : codecs) {
                    // Only the entity is wrapped. The Content-Encoding header stays on the
                    // response.
                    if (codec.getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(new GzipEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };
    /**
     * Splits WWW-Authenticate headers starting with "X-MobileMe" that contain further challenges. Each unquoted comma that is followed by a Basic or
     * Digest challenge starts a new header, so the following challenge can be handled by the regular authentication schemes.
     */
    HttpResponseInterceptor authChallengeInterceptor = new HttpResponseInterceptor() {
        // lookingAt anchors the match right after the comma. The trailing whitespace stops a word
        // that merely starts with basic or digest from counting.
        final Pattern challengePattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);

        @Override
        public void process(HttpResponse response, HttpContext context) {
            final String headerName = "WWW-Authenticate";
            if (!response.containsHeader(headerName)) {
                return;
            }
            for (Header header : response.getHeaders(headerName)) {
                if (header.getValue().startsWith("X-MobileMe")) {
                    // The returned second half may hold yet another challenge, so splitting
                    // repeats until nothing is left. Three challenges end up as three headers.
                    do {
                        header = splitChallenge(response, header);
                    } while (header != null);
                }
            }
        }

        /**
         * Returns the second new element, <code>null</code> if the header couldn't be split.
         */
        public Header splitChallenge(HttpResponse response, Header original) {
            final String value = original.getValue();
            // split at the first unquoted comma that starts a Basic or Digest challenge
            boolean quotes = false;
            // Only commas, quotes and backslashes matter here. A backslash skips the next
            // character, so an escaped quote doesn't toggle the quoted state.
            for (int pos = 0; (pos = Strings.indexOfAnyString(value, pos, ",\"\\")) >= 0; ++pos) {
                switch (value.charAt(pos)) {
                    case '"':
                        quotes = !quotes; // toggle quotes
                        break;
                    case ',':
                        // Example: 'X-MobileMe a="1,2", Basic realm="x"' splits only at the second
                        // comma, giving 'X-MobileMe a="1,2"' and ' Basic realm="x"'.
                        if (!quotes && challengePattern.matcher(value.substring(pos + 1)).lookingAt()) {
                            response.removeHeader(original);
                            response.addHeader(new BasicHeader(original.getName(), value.substring(0, pos)));
                            final Header hdr = new BasicHeader(original.getName(), value.substring(pos + 1));
                            response.addHeader(hdr);
                            return hdr;
                        }
                        break;
                    case '\\':
                        ++pos; // skip next character
                        break;
                }
            }
            return null;
        }
    };

    /**
     * Create a new WebDAV client with the given base URL. A trailing slash is appended to the URL if it's missing.
     */
    public DavClient(String url) {
        httpClient = new DefaultHttpClient(params);
        /*
         * Set connection parameters, the socket timeout may be changed later by setSocketTimeout().
         */
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        // UTF-8 lets credentials with non-ASCII characters be encoded.
        AuthParams.setCredentialCharset(params, "UTF-8");

        if (!url.endsWith("/")) {
            url += "/";
        }
        baseUri = URI.create(url);
        /*
         * Redirects are not followed by the HTTP client, execute() handles them.
         */
        httpClient.setRedirectHandler(new RedirectHandler() {
            @Override
            public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                return null;
            }

            @Override
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                return false;
            }
        });
        AuthSchemeRegistry authSchemeRegistry = new AuthSchemeRegistry();
        authSchemeRegistry.register("Basic", new BasicSchemeFactory());
        authSchemeRegistry.register("Digest", new DigestSchemeFactory()); // Use a modified DigestScheme that accepts the MD5 algorithm in any case
        httpClient.addRequestInterceptor(acceptGzipRequestInterceptor);
        httpClient.addResponseInterceptor(gzipResponseInterceptor);
        httpClient.addResponseInterceptor(authChallengeInterceptor);
        httpClient.setAuthSchemes(authSchemeRegistry);
    }

    /**
     * Keeps request starts at least minRequestInterval apart. Example: with an interval of 1000 ms
     * and the last request 400 ms ago, it sleeps 600 ms. A lastRequestTime of 0 means no request
     * yet, so the first request never waits.
     */
    private void throttle() {
        if ((minRequestInterval > 0) && (lastRequestTime != 0)) {
            long sinceLastRequest = SystemClock.elapsedRealtime() - lastRequestTime;
            if (sinceLastRequest < minRequestInterval) {
                Log.info("org.dmfs.dav.Dav", "limiting connection rate!");
                SystemClock.sleep(minRequestInterval - sinceLastRequest);
            }
        }
        // Taken after sleeping, so the next interval is measured from this request's start.
        lastRequestTime = SystemClock.elapsedRealtime();
    }

    /**
     * Executes the request, trying up to three times on connection errors.
     *
     * @param method
     *            the method to execute
     * @return the response of the server
     * @throws ClientProtocolException
     * @throws IOException
     */
    private HttpResponse executeWithRetry(DavMethod method) throws ClientProtocolException, IOException {
        // Each failure counts down and the method gives up on reaching 1. Failures leave 3, then
        // 2, then 1, so the request is sent at most three times.
        int retry = 4;
        while (true) {
            // Retries go through throttle as well, so they also respect the minimum interval.
            if (minRequestInterval > 0) {
                throttle();
            }
            try {
                return httpClient.execute(method, httpContext);
            } catch (SocketException se) {
                if (--retry <= 1) {
                    Log.error("org.dmfs.dav.Dav", "SSL Errro 3", se);
                    throw se;
                }
            } catch (SSLProtocolException ssle) {
                if (--retry <= 1) {
                    Log.error("org.dmfs.dav.Dav", "SSL Errro2 ", ssle);
                    throw ssle;
                }
            } catch (SSLException sslx) {
                // certificate problems are not retried
                if (--retry <= 1 || sslx.getCause() instanceof CertificateException) {
                    Log.error("org.dmfs.dav.Dav", "SSL Errro ", sslx);
                    throw sslx;
                }
            } catch (IOException x) {
                if (--retry <= 1) {
                    throw x;
                }
            }
            Log.warn("org.dmfs.dav.Dav", "connection error - trying again");
        }
    }

    /**
     * Set a custom user agent. Use this to set an appropriate user agent that includes e.g. your DAV application name and version. Placeholders in the
     * given string are replaced.
     */
    public void setUserAgent(Context context, String userAgent) {
        // If the package lookup fails, the application placeholders stay in the string. The device
        // and locale placeholders below are still replaced.
        try {
            PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // we may use the following replacements
            // {AppVersion} -> the application's version
            // {AppPackage} -> the application's package
            // {AppVersionCode} -> the application's version code
            // {AppName} -> the application's label or the package name if none is given
            // {AndroidSDKLevel} -> the android sdk level
            // {DeviceModel} -> the device's model
            // {DeviceManufacturer} -> the device's manufacturer
            // {Language} -> the current language
            // {Country} -> the current country
            userAgent = userAgent.replaceAll("\\{AppVersion\\}", packageInfo.versionName);
            userAgent = userAgent.replaceAll("\\{AppVersionCode\\}", Integer.toString(packageInfo.versionCode));
            userAgent = userAgent.replaceAll("\\{AppPackage\\}", packageInfo.packageName);
            CharSequence appName = packageManager.getApplicationLabel(context.getApplicationInfo());
            userAgent = userAgent.replaceAll("\\{AppName\\}", appName != null ? appName.toString() : packageInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // leave the application placeholders as they are
        }
        userAgent = userAgent.replaceAll("\\{AndroidSDKLevel\\}", Integer.toString(Build.VERSION.SDK_INT));
        userAgent = userAgent.replaceAll("\\{DeviceModel\\}", Build.MODEL);
        userAgent = userAgent.replaceAll("\\{DeviceManufacturer\\}", Build.MANUFACTURER);
        Locale locale = Locale.getDefault();
        userAgent = userAgent.replaceAll("\\{Language\\}", locale.getLanguage());
        userAgent = userAgent.replaceAll("\\{Country\\}", locale.getCountry());
        HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
    }
    /**
     * Timeout is in seconds and is accepted only from 1 to 9999; for example, 30 becomes 30000 ms.
     * Any other value, including 0, leaves the current timeout unchanged.
     */
    public void setSocketTimeout(int timeout) {
        if (timeout > 0 && timeout < 10000) {
            HttpConnectionParams.setSoTimeout(params, timeout * 1000);
        } else {
            Log.info("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + timeout);
        }
    }



    /**
     * Allow Write requests on a {@link DavClient}.
     */
    public void allowWrites() {
        // Until this is called, execute() rejects every method that allows a body, before anything
        // is sent.
        readOnly = false;
    }

    /**
     * Returns the name of the authentication scheme that is currently in use or null, if no authentication took place yet.
     */
    public String getAuthSchemeName() {
        // The context is shared by all requests of this client, so this reflects the scheme
        // negotiated most recently.
        AuthState authState = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
        if (authState != null) {
            AuthScheme authScheme = authState.getAuthScheme();
            if (authScheme != null) {
                return authScheme.getSchemeName();
            }
        }
        return null;
    }

    /**
     * Execute a {@link DavMethod} on the server. It follows up to 5 redirects.
     * <p>
     * throws {@link ResponseException} if the server replied with 401 Unauthorized, {@link ReadOnlyException} if the client is read only and the method
     * has a body.
     *
     * @param req
     *            the method to execute
     * @return the result of {@link DavMethod#parseResponse}, or <code>false</code> if the server replied 401 with "Not Found" in the reason phrase
     * @throws IOException
     * @throws ResponseException
     * @throws ReadOnlyException
     */
    public boolean execute(DavMethod req) throws IOException, ResponseException, ReadOnlyException {
        if (readOnly && req.isBodyAllowed()) {
            throw new ReadOnlyException("dav client is set to read only");
        }
        HttpResponse response = executeWithRetry(req);
        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_UNAUTHORIZED && !response.getStatusLine().getReasonPhrase().contains("Not Found")) {
            /*
             * authentication failed
             */
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // required action in order to be able to reuse the connection
                entity.consumeContent();
            }
            throw new ResponseException();
        } else if (status == HttpStatus.SC_UNAUTHORIZED) {
            /*
             * a 401 with "Not Found" in the reason phrase is not treated as an authentication failure
             */
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // required action in order to be able to reuse the connection
                entity.consumeContent();
            }
            return false;
        } else if (status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
            // required action in order to be able to reuse the connection
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
            // follow a limited number of redirects and detect loops
            if (redirectsRemaining-- > 0) {
                String newLocation = response.getFirstHeader("Location").getValue();
                // Locations are compared as the literal header values.
                if (!redirectLocations.contains(newLocation)) {
                    redirectLocations.add(newLocation);
                    // Resolved against the current request URI, so relative Location values work.
                    // The same method object is sent again.
                    req.setURI(req.getURI().resolve(newLocation));
                    Log.debug("org.dmfs.dav.Dav", "following redirect to " + req.getURI().toString());
                    // Recursion depth is bounded by redirectsRemaining. Whatever ends the chain, the
                    // next request gets a full redirect allowance and an empty loop history.
                    try {
                        return execute(req);
                    } finally {
                        redirectsRemaining = 5;
                        redirectLocations.clear();
                    }
                } else {
                    throw new ClientProtocolException("redirect loop detected");
                }
            } else {
                throw new ClientProtocolException("too many redirects");
            }
        } else {
            // Resetting here gives the next request a full redirect allowance and an empty loop
            // history.
            redirectsRemaining = 5;
            redirectLocations.clear();
            return req.parseResponse(response);
        }
    }

    /**
     * enable/disable preemptive authentication at our HTTP client
     *
     * @param enable
     *            <code>true</code> to enable preemptive authentication, <code>false</code> to disable it.
     */
    public void setPreemptiveAuth(boolean enable) {
        if (enable != preemptiveAuth) {
            // Enabling without a configured interceptor does nothing and leaves preemptiveAuth
            // false. Index 0 puts the interceptor ahead of the client's built-in ones that add the
            // Authorization header.
            if (enable && preemptiveInterceptor != null) {
                // preemptive authentication is not used for the moment, enable it
                httpClient.addRequestInterceptor(preemptiveInterceptor, 0);
                preemptiveAuth = true;
                Log.info("org.dmfs.dav.Dav", "enabling preemptive Authentication");
            } else if (!enable) {
                // disable preemptive authentication
                httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
                preemptiveAuth = false;
            }
        }
    }

    /**
     * Configure preemptive authentication. If <code>preemptive</code> is <code>true</code> preemptive authentication will be enabled with the given scheme
     * factory. In case <code>preemptive</code> is set to false, preemptive authentication will be disabled.
     */
    public void configurePreemptiveAuth(AuthSchemeFactory schemeFactory, boolean preemptive) {
        // remove any existing preemptive authentication interceptors
        httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
        preemptiveAuth = false;

        // A null factory leaves no interceptor, so preemptive auth stays off until this is called
        // again with a factory.
        preemptiveInterceptor = (schemeFactory != null) ? new PreemptiveAuthInterceptor(schemeFactory) : null;

        setPreemptiveAuth(preemptive && (schemeFactory != null));
    }

    /**
     * Call the given {@link Callback} with the underlying {@link AbstractHttpClient}.
     */
    public void withClient(Callback<AbstractHttpClient> callback) {
        // The callback gets the live client, so any change it makes applies to all later requests.
        callback.call(httpClient);
    }

    /**
     * Closes all (open) connections
     */
    public void shutdown() {
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * A simple {@link HttpEntityWrapper} that takes care of <code>gzip</code> encoded content.
     */
    private static class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            // Every call wraps a new decompressing stream around the wrapped entity's content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() {
            // The length on the wire is that of the compressed data, not of what getContent
            // returns.
            return -1; // don't know the content length
        }
    }
}
