// Stand-in for the Corona runtime (the host program that loads these plugins); see README.md.
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Owns the Lua state; gives Lua Corona's require of plugins and the system.*Directory values. */
public class CoronaRuntime {
    private final LuaState L;
    private File resourceDirectory = new File(".");

    CoronaRuntime(final Context context) {
        Globals globals = JsePlatform.standardGlobals();
        L = new LuaState(globals);
        // require "plugin.NAME" creates plugin.NAME.LuaLoader and calls it with the module name.
        globals.get("package").get("searchers").checktable().insert(1, new OneArgFunction() {
            @Override
            public LuaValue call(LuaValue name) {
                try {
                    return L.function((JavaFunction) Class.forName(name + ".LuaLoader").getConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    return valueOf("\n\tno class '" + name + ".LuaLoader'");
                } catch (ReflectiveOperationException e) {
                    throw new LuaError(e);
                }
            }
        });
        final LuaTable system = new LuaTable();
        for (String name : new String[] {"ResourceDirectory", "DocumentsDirectory", "TemporaryDirectory", "CachesDirectory"}) {
            system.set(name, new LuaUserdata(name) {
                @Override
                public int type() {
                    return TLIGHTUSERDATA;
                }
            });
        }
        system.set("pathForFile", new TwoArgFunction() {
            @Override
            public LuaValue call(LuaValue filename, LuaValue baseDir) {
                // Unlike Corona, whose pathForFile gives nil for a resource file that does not
                // exist and accepts a nil filename to name the directory itself, this stub always
                // builds a path and throws on a nil filename.
                Object dir = (baseDir.isnil() ? system.get("ResourceDirectory") : baseDir).checkuserdata();
                File path = dir.equals("ResourceDirectory") ? resourceDirectory
                        : dir.equals("DocumentsDirectory") ? context.getFilesDir() : context.getCacheDir();
                return valueOf(new File(path, filename.checkjstring()).getPath());
            }
        });
        globals.set("system", system);
    }

    public LuaState getLuaState() {
        return L;
    }

    /** Runs an app's main.lua; its folder is the resource directory. */
    public void run(File mainLua) throws IOException {
        resourceDirectory = mainLua.getAbsoluteFile().getParentFile();
        L.load(new String(Files.readAllBytes(mainLua.toPath())), "=" + mainLua.getName());
        L.call(0, 0);
    }
}
