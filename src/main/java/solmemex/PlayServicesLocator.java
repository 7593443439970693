/*
 * Follows a Play Services client connection through its callbacks, setting the connected flag on
 * connect and clearing it on failure or suspension. It hands out the stored location, or as text
 * in "latitude,longitude" form, for example "52.5,13.4".
 */
package solmemex;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class PlayServicesLocator implements GeoProvider, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private Location location;
    private long lastUpdate;
    private boolean connected;

    public PlayServicesLocator(Context context)
    {
        location = null;
        lastUpdate = 0;
        connected = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getLocationString()
    {
        Location location = getLocation();
        // With no location stored, the string form is null rather than empty.
        if (location == null)
        {
            return null;
        }
        return location.getLatitude() + "," + location.getLongitude();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connected = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
    }
}
