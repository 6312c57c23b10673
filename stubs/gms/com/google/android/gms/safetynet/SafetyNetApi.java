/*
 * Stand-in for Play services' SafetyNet API (not the real library): its attestation
 * statement is the Base64 of the nonce it was asked for.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Base64;

public class SafetyNetApi
{
    /** Requests an attestation statement for the nonce. */
    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce)
    {
        // Base64 of the nonce, not a signed JWS as SafetyNet returns.
        return new PendingResult<>(new AttestationResult(Base64.getEncoder().encodeToString(nonce)));
    }

    /** Attestation result. */
    public static class AttestationResult
    {
        private final String statement;

        AttestationResult(String statement)
        {
            this.statement = statement;
        }

        /** The status. */
        public Status getStatus()
        {
            return new Status(statement != null);
        }

        /** The attestation statement. */
        public String getJwsResult()
        {
            return statement;
        }
    }
}
