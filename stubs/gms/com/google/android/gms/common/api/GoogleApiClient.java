/*
 * Stand-in for Play services' API client (not the real library): it connects at once,
 * unless a test has set connectionFails.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
    /** Set by a test to make the next clients fail to connect. */
    public static boolean connectionFails;

    /** Blocks until connected; the result tells whether it succeeded. */
    public ConnectionResult blockingConnect()
    {
        // Returns at once. Play services blocks until the connection attempt ends.
        return new ConnectionResult(!connectionFails);
    }

    /** Disconnects. */
    public void disconnect()
    {
    }

    /** Builder of the API client. */
    public static class Builder
    {
        public Builder(Context context)
        {
        }

        /** Adds an API. */
        public Builder addApi(Object api)
        {
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient build()
        {
            return new GoogleApiClient();
        }
    }
}
