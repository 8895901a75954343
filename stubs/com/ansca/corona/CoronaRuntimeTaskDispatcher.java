// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/** Runs each task on the thread that runs the Lua code here, the main thread. */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;

    CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
        this.runtime = runtime;
    }

    public void send(final CoronaRuntimeTask task) {
        new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(runtime));
    }
}
