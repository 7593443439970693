package solmemex;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import solmemex.FetchResponse.Status;

/**
 * A class to post data to a given URL and read the response.
 * 
 */
public class HttpPoster
{
	/**
     * Header to be used by {@link HttpPoster#post(String, String, String, PostHeader...)}.
     */
    public static class PostHeader
    {
        final String name;
        final String value;


        /**
         * Create a new post header.
         * 
         * @param name
         *            The non-<code>null</code> header name.
         * @param value
         *            The value to be used. This may be <code>null</code>.
         */
        public PostHeader(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }


    /**
     * Post a JSON object to server
     * 
     * @param urlString
     *            A URL as String.
     * @param jsonString
     *            String representation of JSON object 
     * @param authString
     *            The value of the Authorization header or <code>null</code>.
     * @param headers
     *            Optional header to add.
     * @return A {@link FetchResponse} or <code>null</code> if there was an exception.
     */
	public static FetchResponse post(String urlString, String jsonString, String authString, PostHeader... headers)
    {
        try
        {
            HttpURLConnection con = null;
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            // Redirects are disabled, so a 3xx reply is not followed and its body is returned as
            // the response.
            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);//connection timeout
            con.setReadTimeout(120000); //2 minutes

            con.setInstanceFollowRedirects(false); // don't follow redirects
            con.setDoOutput(true);

            if (authString != null)
            {
                con.addRequestProperty("Authorization", authString);
            }

            // add any additional headers
            if (headers != null)
            {
                for (PostHeader header : headers)
                {
                    if (header.value != null)
                    {
                        con.addRequestProperty(header.name, header.value);
                    }
                }
            }
            // No Content-Type is set here; pass it in headers if the server needs it.
            con.connect();

            // The body is encoded with the platform default charset.
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(jsonString);
            try
            {
                // A failed close is only printed, and the response is still read.
                wr.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            
            StringBuilder builder = new StringBuilder(0x10000); //0x10000 = 64kb
            InputStream input;
            // Error statuses make getInputStream throw, which is logged and returns null.
            input = con.getInputStream();

            try (InputStreamReader reader = new InputStreamReader(input))
            {
                char[] buff = new char[0x20000];
                int read;
                while ((read = reader.read(buff)) != -1)
                {
                    builder.append(buff, 0, read);
                }
            }
            String responseString = builder.toString();
            System.out.println(responseString);
            // The e-tag is always null and the status is always OK on this path.
            return new FetchResponse(responseString, null, Status.OK);
        }
        catch (IOException e)
        {
            Log.d("HttpsPost", "IO Exception Occurred", e);
        }
        return null;
    }

}
