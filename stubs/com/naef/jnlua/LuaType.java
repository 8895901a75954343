// Stand-in for JNLua 0.9 (Corona's Lua binding, which no registry serves); see README.md.
package com.naef.jnlua;

/** In the order of Lua's type numbers, which LuaJ shares. */
public enum LuaType {
    NIL, BOOLEAN, LIGHTUSERDATA, NUMBER, STRING, TABLE, FUNCTION, USERDATA, THREAD
}
