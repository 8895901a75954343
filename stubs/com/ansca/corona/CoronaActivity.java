// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class CoronaActivity extends Activity {
    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    private final HashMap<Integer, OnActivityResultHandler> handlers = new HashMap<>();
    private int lastRequestCode;
    private CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new CoronaRuntime(this);
        CoronaEnvironment.activity = this;
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return new CoronaRuntimeTaskDispatcher(runtime);
    }

    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        handlers.put(++lastRequestCode, handler);
        return lastRequestCode;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        handlers.values().remove(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultHandler handler = handlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }
}
