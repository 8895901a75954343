// Stand-in for JNLua 0.9 (Corona's Lua binding, which no registry serves); see README.md.
package com.naef.jnlua;

public interface JavaFunction {
    int invoke(LuaState L);
}
