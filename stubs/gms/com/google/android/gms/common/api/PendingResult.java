/*
 * Stand-in for Play services' pending result (not the real library): the result is there at once.
 */
package com.google.android.gms.common.api;

public class PendingResult<R>
{
    private final R result;

    public PendingResult(R result)
    {
        this.result = result;
    }

    /** Waits for the result. */
    public R await()
    {
        return result;
    }
}
