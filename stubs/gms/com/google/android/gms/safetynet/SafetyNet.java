/*
 * Stand-in for Play services' SafetyNet entry point (not the real library).
 */
package com.google.android.gms.safetynet;

public class SafetyNet
{
    /** The SafetyNet API, added to the client's builder. */
    public static final Object API = new Object();

    /** The SafetyNet API object. */
    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();
}
