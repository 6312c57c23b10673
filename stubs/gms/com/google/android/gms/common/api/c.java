/*
 * Stand-in for Play services' API client (not the real library): it connects at once,
 * unless a test has set connectionFails.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class c
{
    /** Set by a test to make the next clients fail to connect. */
    public static boolean connectionFails;

    /** Blocks until connected; the result tells whether it succeeded. */
    public ConnectionResult f()
    {
        return new ConnectionResult(!connectionFails);
    }

    /** Disconnects. */
    public void g()
    {
    }

    /** Builder of the API client. */
    public static class a
    {
        public a(Context context)
        {
        }

        /** Adds an API. */
        public a a(Object api)
        {
            return this;
        }

        /** Builds the client. */
        public c b()
        {
            return new c();
        }
    }

    /** Result of a connection attempt. */
    public static class ConnectionResult
    {
        private final boolean success;

        ConnectionResult(boolean success)
        {
            this.success = success;
        }

        public boolean b()
        {
            return success;
        }
    }
}
