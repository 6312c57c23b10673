/*
 * Stand-in for Play services' result of a connection attempt (not the real library).
 */
package com.google.android.gms.common;

public class ConnectionResult
{
    private final boolean success;

    public ConnectionResult(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
