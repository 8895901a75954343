// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

public final class CoronaEnvironment {
    static CoronaActivity activity;

    /** The runtime's life cycle is not modelled here, so listeners hear nothing. */
    public static void addRuntimeListener(CoronaRuntimeListener listener) {
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }
}
