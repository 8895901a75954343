/*
 * Converts between the Lua stack and Java Hashtables for the plugin. A Scheme lists the keys and
 * kinds a Lua table argument may hold, Table.parse copies the matching values off the stack into a
 * map by path, and the typed getters read them back with defaults. In the other direction,
 * newEvent and put build an event Hashtable, and dispatchEvent pushes it as a Lua table and calls
 * a listener reference inside a runtime task. getDirPointers has to run before getBitmap, because
 * getBitmap finds a directory's name in Dirs.names by its pointer.
 */
package plugin.vk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lua helpers of the plugin: table arguments, logging, events and Corona's directories.
 */
@SuppressWarnings("unchecked")
abstract class LuaUtils {
    private static final String TAG = "plugin.vk";
    /**
     * This is static, so once enableDebug runs it stays on for every later call in the process;
     * nothing in this class turns it off again.
     */
    private static boolean debug = false;

    static void enableDebug() {
        debug = true;
    }

    static void log(String message) {
        Log.i(TAG, message);
    }

    static void debugLog(String message) {
        if (debug) {
            log(message);
        }
    }

    static void checkArgCount(LuaState L, int count) {
        // Counts every value on the stack, so call it before pushing anything. For example, with
        // two arguments and a count of 1 it throws "1 argument(s) expected, got 2.".
        if (L.getTop() != count) {
            throw new IllegalArgumentException(count + " argument(s) expected, got " + L.getTop() + ".");
        }
    }

    static Hashtable<Object, Object> newEvent(String name) {
        Hashtable<Object, Object> event = new Hashtable<Object, Object>();
        event.put("name", name);
        return event;
    }

    static void put(Hashtable<Object, Object> table, Object key, Object value) {
        // A Hashtable rejects null values, so a null is skipped here instead of throwing. The key
        // is then absent, and Lua sees nil for it.
        if (value != null) {
            table.put(key, value);
        }
    }

    /**
     * The new table sits on top of the stack, and each key and value is pushed above it.
     * setTable(-3) therefore stores the pair in the table and pops it, which leaves the table
     * alone on top after the loop.
     */
    static void pushHashtable(LuaState L, Hashtable<Object, Object> table) {
        L.newTable();
        for (Map.Entry<Object, Object> entry : table.entrySet()) {
            pushValue(L, entry.getKey());
            pushValue(L, entry.getValue());
            L.setTable(-3);
        }
    }

    private static void pushValue(LuaState L, Object value) {
        if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);
        } else if (value instanceof Number) {
            // Every Java number reaches Lua as a double, so an Integer 7 arrives as the number
            // 7.0.
            L.pushNumber(((Number) value).doubleValue());
        } else if (value instanceof Hashtable) {
            pushHashtable(L, (Hashtable<Object, Object>) value);
        } else {
            // Any other value, keys included, is sent as its toString. A null would throw here,
            // which is why put keeps nulls out of the table.
            L.pushString(value.toString());
        }
    }

    static void dispatchEvent(int luaListener, Hashtable<Object, Object> event) {
        dispatchEvent(luaListener, event, false);
    }

    /**
     * Calls the Lua listener with the event on Corona's Lua side; -1 reaches nobody. With
     * release, the listener's reference is freed after.
     */
    static void dispatchEvent(final int luaListener, final Hashtable<Object, Object> event, final boolean release) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (luaListener == -1 || activity == null) {
            return;
        }

        // The task reads the event when it runs, not now, so any change made to the Hashtable
        // after this call is what the listener sees.
        activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState L = runtime.getLuaState();
                pushHashtable(L, event);
                CoronaLua.dispatchEvent(L, luaListener, 0);
                if (release) {
                    CoronaLua.deleteRef(L, luaListener);
                }
            }
        });
    }

    /**
     * Decodes the image file that Corona's system.pathForFile(filename, baseDir) names.
     */
    static Bitmap getBitmap(LuaState L, String filename, LuaLightuserdata baseDir) {
        L.getGlobal("system");
        L.getField(-1, "pathForFile");
        L.pushString(filename);
        // system is at -3, below pathForFile and the filename. The directory is looked up by the
        // name getDirPointers stored for its pointer, and a pointer that was never stored gives a
        // null name.
        L.getField(-3, Dirs.names.get(baseDir.pointer));
        // Calls pathForFile(filename, dir) for one result, which leaves system and the path on the
        // stack; pop(2) removes both.
        L.call(2, 1);
        String path = L.toString(-1);
        L.pop(2);
        // decodeFile gives null when the file is missing or cannot be decoded as an image.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Reads Corona's directory values from the system table; the stack is left as it was.
     */
    static void getDirPointers(LuaState L) {
        L.getGlobal("system");
        for (String name : new String[] {"ResourceDirectory", "DocumentsDirectory", "TemporaryDirectory", "CachesDirectory"}) {
            L.getField(-1, name);
            // The pointer is read while the value is on top, then popped, so that system is back
            // at -1 for the next getField.
            LuaLightuserdata dir = new LuaLightuserdata(L.toPointer(-1));
            L.pop(1);
            // Keying by the pointer lets a lightuserdata read later from a table argument, such as
            // image.baseDir, map back to its directory name.
            Dirs.names.put(dir.pointer, name);
            if (name.equals("ResourceDirectory")) {
                Dirs.resourceDirectoryPointer = dir;
            }
        }
        L.pop(1);
    }

    static class LuaLightuserdata {
        /**
         * The raw pointer of a Lua lightuserdata. Dirs.names looks directories up by this value,
         * not by the wrapper object.
         */
        final long pointer;

        LuaLightuserdata(long pointer) {
            this.pointer = pointer;
        }
    }

    /**
     * Corona's directories: their names by pointer.
     */
    static class Dirs {
        static final Hashtable<Long, String> names = new Hashtable<Long, String>();
        static LuaLightuserdata resourceDirectoryPointer;
    }

    /**
     * The keys that a Lua table argument may hold, with their kinds; a dotted path reaches into
     * nested tables.
     */
    static class Scheme {
        // A LuaType, or a listener's event name.
        final LinkedHashMap<String, Object> kinds = new LinkedHashMap<String, Object>();

        void bool(String path) {
            kinds.put(path, LuaType.BOOLEAN);
        }

        void string(String path) {
            kinds.put(path, LuaType.STRING);
        }

        void table(String path) {
            kinds.put(path, LuaType.TABLE);
        }

        void lightuserdata(String path) {
            kinds.put(path, LuaType.LIGHTUSERDATA);
        }

        /**
         * A listener entry stores a String where the other kinds store a LuaType. Table.parse
         * tells the two apart by that difference.
         */
        void listener(String path, String eventName) {
            kinds.put(path, eventName);
        }
    }

    /**
     * The values of the Lua table at an index, by path; "" is the whole table.
     */
    static class Table {
        private final LuaState L;
        private final int index;
        private final Hashtable<String, Object> values = new Hashtable<String, Object>();

        Table(LuaState L, int index) {
            this.L = L;
            this.index = index;
        }

        /**
         * Keeps the values whose kind matches the scheme; a listener is kept as a registry
         * reference.
         */
        Table parse(Scheme scheme) {
            for (Map.Entry<String, Object> entry : scheme.kinds.entrySet()) {
                // Saves the stack height, so that setTop below drops whatever the path walk
                // pushed, however deep it went.
                int top = L.getTop();
                L.pushValue(index);
                // Walks a dotted path one field at a time. Once a step is not a table, nil is
                // pushed for each remaining key. For example, "image.filename" with image = 5
                // pushes the argument, then 5, then nil, so the kind check fails and nothing is
                // stored.
                for (String key : entry.getKey().split("\\.")) {
                    if (L.isTable(-1)) {
                        L.getField(-1, key);
                    } else {
                        L.pushNil();
                    }
                }
                Object kind = entry.getValue();
                Object value = null;
                if (kind instanceof String) {
                    if (CoronaLua.isListener(L, -1, (String) kind)) {
                        // newRef stores a copy in the registry, so the reference outlives the
                        // setTop below. The caller then owns it and frees it, for example through
                        // dispatchEvent with release.
                        value = CoronaLua.newRef(L, -1);
                    }
                } else if (L.type(-1) == kind) {
                    value = read();
                }
                if (value != null) {
                    values.put(entry.getKey(), value);
                }
                L.setTop(top);
            }
            return this;
        }

        /**
         * Keeps the whole table: string and number keys, nested tables as Hashtables.
         */
        Table parse() {
            L.pushValue(index);
            values.put("", read());
            L.pop(1);
            return this;
        }

        /**
         * The value on top of the stack; null for a kind that is not kept.
         */
        private Object read() {
            switch (L.type(-1)) {
                case BOOLEAN:
                    return L.toBoolean(-1);
                case STRING:
                    return L.toString(-1);
                case NUMBER:
                    double number = L.toNumber(-1);
                    // Whole numbers come back as Integer and others as Double, so 3.0 gives 3 and
                    // 2.5 stays 2.5. A number such as 3e10 casts to 2147483647, fails the
                    // comparison and stays a Double.
                    if (number == (int) number) {
                        return (int) number;
                    }
                    return number;
                case LIGHTUSERDATA:
                    return new LuaLightuserdata(L.toPointer(-1));
                case TABLE:
                    Hashtable<Object, Object> table = new Hashtable<Object, Object>();
                    // next(-2) pops the key and pushes the next key and its value, with the table
                    // at -2 each time. The value is read at -1, and pop(1) leaves the key for the
                    // following call to next.
                    for (L.pushNil(); L.next(-2); L.pop(1)) {
                        Object value = read();
                        // The key is read from a copy, so the key that next needs stays as it is.
                        L.pushValue(-2);
                        // Only string and number keys are kept. A pair with a boolean or table
                        // key, or with a value that read gives null for (such as a function), is
                        // dropped. An array {'a', 'b'} gives {1 = 'a', 2 = 'b'}.
                        Object key = L.type(-1) == LuaType.STRING || L.type(-1) == LuaType.NUMBER ? read() : null;
                        L.pop(1);
                        if (key != null && value != null) {
                            table.put(key, value);
                        }
                    }
                    return table;
                default:
                    return null;
            }
        }

        private Object get(String path, Object defaultValue) {
            Object value = values.get(path);
            // A path missing from the map gives the default. The getters cast whatever is stored,
            // so a default must be of the same type as the value stored.
            return value != null ? value : defaultValue;
        }

        boolean getBoolean(String path, boolean defaultValue) {
            // parse stores a Boolean under a path only when the scheme declared it with bool, so
            // reading with getBoolean a path declared with another kind would fail the cast.
            return (Boolean) get(path, defaultValue);
        }

        String getString(String path) {
            return (String) values.get(path);
        }

        Integer getListener(String path) {
            // Null when the argument had no listener under this path, or the value there was not a
            // listener for its event.
            return (Integer) values.get(path);
        }

        Integer getListener(String path, int defaultValue) {
            // A default of -1 matches dispatchEvent's rule that -1 reaches nobody.
            return (Integer) get(path, defaultValue);
        }

        LuaLightuserdata getLightuserdata(String path, LuaLightuserdata defaultValue) {
            return (LuaLightuserdata) get(path, defaultValue);
        }

        Hashtable<Object, Object> getTable(String path) {
            return (Hashtable<Object, Object>) values.get(path);
        }
    }
}
