package solmemex;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import solmemex.FetchResponse.Status;

/**
 * A class to fetch text content from a given URL.
 * 
 */
public class HttpFetcher
{
    /**
     * Header to be used by {@link HttpFetcher#fetch(String, String, String, FetchHeader...)}.
     */
    public static class FetchHeader
    {
        final String name;
        final String value;


        /**
         * Create a new fetch header.
         * 
         * @param name
         *            The non-<code>null</code> header name.
         * @param value
         *            The value to be used. This may be <code>null</code>.
         */
        public FetchHeader(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }


    /**
     * Fetch the content of a URL.
     * 
     * @param urlString
     *            A URL as String.
     * @param etag
     *            The e-tag of a previously fetched version or <code>null</code>.
     * @param authString
     *            The value of the Authorization header or <code>null</code>.
     * @param headers
     *            Optional header to add.
     * @return A {@link FetchResponse} or <code>null</code> if there was an exception.
     */
    public static FetchResponse fetch(String urlString, String etag, String authString, FetchHeader... headers)
    {
        // Any IOException ends in a null return, so callers must treat null as a failed fetch.
        HttpURLConnection con = null;

        try
        {
            long start = System.currentTimeMillis();
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            // A connect timeout of 5 s and a read timeout of 120 s. Exceeding either throws
            // SocketTimeoutException, an IOException, and the method returns null.
            con.setConnectTimeout(5000);//connection timeout
            con.setReadTimeout(120000); //2 minutes
            long end = System.currentTimeMillis();
            // Logged in seconds; for example, 1500 ms logs 1.5.
            Log.d(ProfilingConfig.PROFILING_ACTION, "Time to open connection to " + urlString + ": " + (end-start)/1000.0);

            if (authString != null)
            {
                con.addRequestProperty("Authorization", authString);
            }
            
            // The e-tag is kept unquoted, so the surrounding quotes are added here.
            if (etag != null)
            {
                // send the e-tag
                con.addRequestProperty("if-none-match", "\"" + etag + "\"");
            }

            // add any additional headers
            if (headers != null)
            {
                for (FetchHeader header : headers)
                {
                    // Headers with a null value are skipped. A null element in the array throws
                    // NullPointerException.
                    if (header.value != null)
                    {
                        con.addRequestProperty(header.name, header.value);
                    }
                }
            }
            // Because gzip is requested by hand, the body is decompressed below whenever
            // content-encoding mentions gzip.
            con.addRequestProperty("accept-encoding", "gzip"); // accept a gzip-compressed response
            con.connect();

            // A 304 reply returns UNCHANGED with null data and e-tag, so the caller keeps its
            // earlier copy.
            if (con.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                // data hasn't changed.

                // close this input stream and return
                con.getInputStream().close();
                return new FetchResponse(null, null, Status.UNCHANGED);
            }

            String eTag = con.getHeaderField("Etag");
            // The initial capacity is 64K chars and the builder grows beyond that as needed.
            StringBuilder builder = new StringBuilder(0x10000); //0x10000 = 64kb

            // Error statuses make getInputStream throw an IOException, so they end as null rather
            // than REMOVED.
            try (InputStream input = con.getInputStream())
            {
                // The reader decodes with the platform default charset, not any charset the
                // response declares.
                try (InputStreamReader reader = new InputStreamReader((con.getHeaderField("content-encoding") != null &&
                        con.getHeaderField("content-encoding").contains("gzip")) ?
                        new GZIPInputStream(input)
                        : input))
                {
                    // The read buffer holds 128K chars per call.
                    char[] buff = new char[0x20000];
                    int read;
                    while ((read = reader.read(buff)) != -1)
                    {
                        builder.append(buff, 0, read);
                    }
                }
                long finished = System.currentTimeMillis();
                Log.d(ProfilingConfig.PROFILING_ACTION, "Total Time to Fetch and Create Response: " + (finished-start)/1000.0);
                return new FetchResponse(builder.toString(), eTag, Status.OK);
            }
        }
        catch (IOException e)
        {
            Log.d("HttpsFetch", "IO Exception Occurred", e);
        }
        return null;
    }

}
