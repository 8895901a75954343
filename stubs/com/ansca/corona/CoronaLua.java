// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public final class CoronaLua {
    /** A function, or a table with a method named after the event. */
    public static boolean isListener(LuaState L, int index, String eventName) {
        if (L.type(index) == LuaType.FUNCTION) {
            return true;
        }
        if (L.type(index) != LuaType.TABLE) {
            return false;
        }
        L.getField(index, eventName);
        boolean isListener = L.type(-1) == LuaType.FUNCTION;
        L.pop(1);
        return isListener;
    }

    public static int newRef(LuaState L, int index) {
        L.pushValue(index);
        return L.ref(LuaState.REGISTRYINDEX);
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }

    /** Calls the listener with the event on top of the stack; pops the event and keeps no results. */
    public static void dispatchEvent(LuaState L, int ref, int resultCount) {
        int top = L.getTop();
        L.rawGet(LuaState.REGISTRYINDEX, ref);
        if (L.type(-1) == LuaType.TABLE) {
            L.getField(-2, "name");
            L.getField(-2, L.toString(-1));
            L.pushValue(-3);
            L.pushValue(-5);
            L.call(2, 0);
        } else {
            L.pushValue(-2);
            L.call(1, 0);
        }
        L.setTop(top - 1);
    }
}
