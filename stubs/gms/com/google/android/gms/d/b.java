/*
 * Stand-in for Play services' SafetyNet (not the real library): its attestation
 * statement is the Base64 of the nonce it was asked for.
 */
package com.google.android.gms.d;

import java.util.Base64;

public class b
{
    /** The SafetyNet API, added to the client's builder. */
    public static final b c = new b();

    /** The SafetyNet API object. */
    public static final b d = c;

    /** Requests an attestation statement for the nonce. */
    public com.google.android.gms.d.c a(com.google.android.gms.common.api.c client, byte[] nonce)
    {
        return new com.google.android.gms.d.c(new com.google.android.gms.d.c.a(Base64.getEncoder().encodeToString(nonce)));
    }
}
