/*
 * Stand-in for Play services' status of a call (not the real library).
 */
package com.google.android.gms.common.api;

public class Status
{
    private final boolean success;

    public Status(boolean success)
    {
        this.success = success;
    }

    public boolean isSuccess()
    {
        return success;
    }
}
