/*
 * Stand-in for Play services' instance ID (not the real library): one random ID.
 */
package com.google.android.gms.b;

import android.content.Context;

import java.util.UUID;

public class a
{
    private static final a instance = new a();
    private final String id = UUID.randomUUID().toString();

    /** The instance ID of the app. */
    public static a b(Context context)
    {
        return instance;
    }

    /** The ID. */
    public String b()
    {
        return id;
    }
}
