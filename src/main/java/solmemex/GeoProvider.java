package solmemex;

/**
 * Gives the device's location, which the service helper sends to the catalogue service.
 */
public interface GeoProvider
{
    /**
     * Returns the location as "latitude,longitude", or <code>null</code> when it's not known.
     */
    public String getLocationString();
}
