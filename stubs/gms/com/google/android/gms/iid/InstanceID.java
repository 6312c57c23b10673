/*
 * Stand-in for Play services' instance ID (not the real library): one random ID.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID
{
    private static final InstanceID instance = new InstanceID();
    private final String id = UUID.randomUUID().toString();

    /** The instance ID of the app. */
    public static InstanceID getInstance(Context context)
    {
        return instance;
    }

    /** The ID. */
    public String getId()
    {
        return id;
    }
}
