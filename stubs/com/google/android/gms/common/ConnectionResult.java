/*
 * Stand-in for ConnectionResult of Google Play services (com.google.android.gms.common): the result of a failed
 * connection to the Play services app, which this host lacks.
 */
package com.google.android.gms.common;

public class ConnectionResult
{
}
