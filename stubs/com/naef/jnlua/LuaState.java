// Stand-in for JNLua 0.9 (Corona's Lua binding, which no registry serves); see README.md.
// The members that the plugins and the other stand-ins call, with JNLua's signatures, on a Lua
// stack of its own; all Lua work is handed to LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.util.ArrayList;

public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals;
    private final LuaTable registry = new LuaTable();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    private int base;
    private int lastRef;

    public LuaState(Globals globals) {
        this.globals = globals;
    }

    /** Not JNLua's: a Lua function that calls f on a frame of its own, as JNLua does. */
    public LuaValue function(final JavaFunction f) {
        return new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                int callerBase = base;
                base = stack.size();
                try {
                    for (int i = 1; i <= args.narg(); i++) {
                        stack.add(args.arg(i));
                    }
                    int n = f.invoke(LuaState.this);
                    return LuaValue.varargsOf(stack.subList(stack.size() - n, stack.size()).toArray(new LuaValue[n]));
                } catch (LuaError e) {
                    throw e;
                } catch (RuntimeException e) {
                    throw new LuaError(e);
                } finally {
                    stack.subList(base, stack.size()).clear();
                    base = callerBase;
                }
            }
        };
    }

    private LuaValue value(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int i = index > 0 ? base + index - 1 : stack.size() + index;
        return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
    }

    private LuaValue pop() {
        return stack.remove(stack.size() - 1);
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void setTop(int index) {
        int size = index >= 0 ? base + index : stack.size() + index + 1;
        while (stack.size() > size) {
            pop();
        }
        while (stack.size() < size) {
            stack.add(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        setTop(-count - 1);
    }

    public void pushValue(int index) {
        stack.add(value(index));
    }

    public void pushNil() {
        stack.add(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        stack.add(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        stack.add(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        stack.add(LuaValue.valueOf(s));
    }

    public void newTable() {
        stack.add(new LuaTable());
    }

    public LuaType type(int index) {
        int type = value(index).type();
        return type < 0 ? null : LuaType.values()[type];
    }

    public boolean isString(int index) {
        return value(index).isstring();
    }

    public boolean isTable(int index) {
        return value(index).istable();
    }

    public String toString(int index) {
        LuaValue v = value(index);
        return v.isstring() ? v.tojstring() : null;
    }

    public int toInteger(int index) {
        return (int) toNumber(index);
    }

    public double toNumber(int index) {
        LuaValue n = value(index).tonumber();
        return n.isnil() ? 0 : n.todouble();
    }

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    public long toPointer(int index) {
        // An identity hash rather than an address: every value gets one, numbers and strings
        // included, and two live values may share one, while lua_topointer gives 0 for anything
        // but tables, functions, userdata and threads.
        return System.identityHashCode(value(index));
    }

    /** Converts a Lua array of strings, the one conversion that the plugins ask for. */
    public <T> T toJavaObject(int index, Class<T> type) {
        LuaValue t = value(index);
        String[] array = new String[t.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = t.get(i + 1).tojstring();
        }
        return type.cast(array);
    }

    public String checkString(int index) {
        checkType(index, LuaType.STRING);
        return toString(index);
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type && !(type == LuaType.STRING && isString(index))) {
            throw new LuaError("bad argument #" + index + " (" + type.name().toLowerCase() + " expected, got " + value(index).typename() + ")");
        }
    }

    public boolean next(int index) {
        LuaValue table = value(index);
        Varargs entry = table.next(pop());
        if (entry.arg1().isnil()) {
            return false;
        }
        stack.add(entry.arg1());
        stack.add(entry.arg(2));
        return true;
    }

    public void getGlobal(String name) {
        stack.add(globals.get(name));
    }

    public void getField(int index, String key) {
        stack.add(value(index).get(key));
    }

    public void setTable(int index) {
        LuaValue table = value(index);
        LuaValue v = pop();
        table.set(pop(), v);
    }

    public void rawGet(int index, int key) {
        stack.add(value(index).rawget(key));
    }

    public int ref(int index) {
        // Reference numbers only grow, from one counter for all tables: a number freed by unref is
        // never handed out again, and a nil value gets a fresh number, where luaL_ref reuses freed
        // numbers and answers nil with its nil reference.
        value(index).rawset(++lastRef, pop());
        return lastRef;
    }

    public void unref(int index, int reference) {
        value(index).rawset(reference, LuaValue.NIL);
    }

    /** Registers the functions in a new module table and leaves it on the stack. */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        // moduleName is ignored here: the table is neither set as a global nor kept in
        // package.loaded, both of which luaL_register, under JNLua's register, does.
        LuaTable module = new LuaTable();
        for (NamedJavaFunction f : functions) {
            module.set(f.getName(), function(f));
        }
        stack.add(module);
    }

    public void load(String chunk, String chunkName) {
        stack.add(globals.load(chunk, chunkName));
    }

    public void call(int argCount, int returnCount) {
        LuaValue[] args = new LuaValue[argCount];
        for (int i = argCount - 1; i >= 0; i--) {
            args[i] = pop();
        }
        Varargs results = pop().invoke(LuaValue.varargsOf(args));
        for (int i = 1; i <= (returnCount < 0 ? results.narg() : returnCount); i++) {
            stack.add(results.arg(i));
        }
    }
}
