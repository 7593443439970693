package solmemex;

import codec.Strings;

/**
 * Holds the data, the e-tag and the status of a fetch operation.
 * 
 */
public class FetchResponse
{
    private String data;
    private String etag;
    /**
     * HttpFetcher builds UNCHANGED responses with null data and e-tag; only OK responses carry
     * data.
     */
    public final Status status;


    /**
     * Create a new fetch response.
     * 
     * @param data
     *            The fetched data.
     * @param etag
     *            The e-tag, it is unquoted before it's stored.
     * @param status
     *            The status of the fetch.
     */
    public FetchResponse(String data, String etag, Status status)
    {
        this.data = data;
        // Stored without quotes. HttpFetcher adds the quotes back when it sends if-none-match.
        this.etag = Strings.unquote(etag);
        this.status = status;
    }


    /**
     * @return the etag
     */
    public String getEtag()
    {
        return etag;
    }


    public String getData()
    {
        return data;
    }


    /**
     * Status of a fetch operation.
     */
    public enum Status
    {
        /**
         * The fetch was successful.
         */
        OK,
        /**
         * The data hasn't changed, should be reused.
         */
        UNCHANGED,

        /**
         * The requested resource was not found
         */
        REMOVED;
    }

}
