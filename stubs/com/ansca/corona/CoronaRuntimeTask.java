// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
