/*
 * Stand-in for Play services' SafetyNet pending result (not the real library).
 */
package com.google.android.gms.d;

public class c
{
    private final a result;

    c(a result)
    {
        this.result = result;
    }

    /** Waits for the attestation result. */
    public a a()
    {
        return result;
    }

    /** Attestation result, which is its own status. */
    public static class a
    {
        private final String statement;

        a(String statement)
        {
            this.statement = statement;
        }

        /** The attestation statement. */
        public String a()
        {
            return statement;
        }

        /** The status. */
        public a b()
        {
            return this;
        }

        /** Whether the attestation succeeded. */
        public boolean d()
        {
            return statement != null;
        }
    }
}
