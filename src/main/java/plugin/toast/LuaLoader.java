package plugin.toast;

import android.view.Gravity;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
* Implements the Lua interface for a Corona plugin.
*/
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new ShowWrapper()
            };
        // The first argument require() passes is the module name, so the library is registered
        // under whatever name the plugin was required as.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * This corresponds to the Lua function show(message, options).
     *
     * @param L Reference to the Lua state that the function was called from.
     * @return Returns 0, no values are returned to Lua.
     */

    public int show(LuaState L) {
        // Fetch the current Corona activity.
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        // Without an activity there is nothing to show a toast on, so the call is silently
        // ignored.
        if (coronaActivity == null) {
            return 0;
        }

        // Defaults apply when an argument is missing or of the wrong type: an empty message, a
        // short toast, bottom centre, 64 dp offsets.
        String message = "";
        String corona_gravity = "BottomCenter";
        int xOffset = 64, yOffset = 64;
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        boolean longDuration = false;

        // A non-string first argument is ignored rather than raising a Lua error, leaving the
        // empty message.
        if (L.isString(1)) {
            message = L.checkString(1);
        }

        if (L.isTable(2)) {
            Map<String, Object> table = luaTableToMap(L, 2);

            if (!table.isEmpty()) {
                // Any duration other than the exact string "long" gives a short toast.
                if (table.get("duration") != null) {
                    longDuration = (table.get("duration").toString().equals("long"));
                }

                if (table.get("gravity") != null) {
                    corona_gravity = table.get("gravity").toString();

                    // Only these nine names change the position; anything else keeps the
                    // bottom-centre default.
                    if (corona_gravity.equals("TopLeft") ||
                            corona_gravity.equals("TopRight") ||
                            corona_gravity.equals("TopCenter") ||
                            corona_gravity.equals("BottomLeft") ||
                            corona_gravity.equals("BottomRight") ||
                            corona_gravity.equals("BottomCenter") ||
                            corona_gravity.equals("CenterLeft") ||
                            corona_gravity.equals("CenterRight") ||
                            corona_gravity.equals("Center")) {

                        // Axes the gravity centres on get a zero offset, since Android adds the
                        // offset to the centred position and would push the toast off centre.
                        switch (corona_gravity) {
                            case "TopLeft":
                                gravity = Gravity.TOP | Gravity.LEFT;
                                xOffset = yOffset = 64;

                                break;

                            case "TopRight":
                                gravity = Gravity.TOP | Gravity.RIGHT;
                                xOffset = yOffset = 64;
                                break;

                            case "TopCenter":
                                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                                xOffset = 0;
                                yOffset = 64;
                                break;

                            case "BottomLeft":
                                gravity = Gravity.BOTTOM | Gravity.LEFT;
                                xOffset = yOffset = 64;
                                break;

                            case "BottomRight":
                                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                                xOffset = yOffset = 64;
                                break;

                            case "BottomCenter":
                                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                                xOffset = yOffset = 64;
                                break;

                            case "CenterLeft":
                                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                                xOffset = 64;
                                yOffset = 0;

                                break;

                            case "CenterRight":
                                gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                                xOffset = 64;
                                yOffset = 0;

                                break;

                            case "Center":
                                gravity = Gravity.CENTER;
                                xOffset = yOffset = 0;

                                break;
                        }
                    } else {
                        // Unknown gravity values fall back to the default.
                        corona_gravity = "BottomCenter";
                    }
                }

                // Offsets given in Lua as {x, y} arrive keyed "1" and "2", because numeric keys
                // are turned into strings when the table is converted, and override the
                // per-gravity defaults.
                if (table.get("offset") != null) {
                    // This cast fails if "offset" is not a table, because a string or number value
                    // is stored as-is.
                    final HashMap<String, Object> offset = (HashMap<String, Object>)table.get("offset");

                    if(offset.get("1") != null) {
                        // A non-numeric entry becomes 0 through toInt instead of throwing.
                        xOffset = toInt(offset.get("1").toString());
                    }

                    if(offset.get("2") != null) {
                        yOffset = toInt(offset.get("2").toString());
                    }
                }
            }
        }

        // Bottom centre always ignores the horizontal offset, even one given explicitly, so the
        // toast stays horizontally centred.
        if(corona_gravity.equals("BottomCenter")) {
            xOffset = 0;
        }

        // Convert dp to pixels, rounding to the nearest pixel.
        xOffset = (int)(xOffset * coronaActivity.getResources().getDisplayMetrics().density + 0.5);

        // Example: 64 dp at density 2.0 gives 128.5, truncated to 128 px.
        yOffset = (int)(yOffset * coronaActivity.getResources().getDisplayMetrics().density + 0.5);

        // The values are copied to finals so the UI-thread runnable can capture them.
        final String finalMessage = message;
        final int finalGravity = gravity;
        final int finalDuration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        final int finalXOffset = xOffset;
        final int finalYOffset = yOffset;

        // Run the following code on UI thread.
        coronaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity is fetched again because it may have gone away before the runnable
                // runs.
                CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
                if (coronaActivity == null) {
                    return;
                }

                // Create a Toast Message
                Toast toast = Toast.makeText(coronaActivity, finalMessage, finalDuration);
                toast.setGravity(finalGravity, finalXOffset, finalYOffset);
                toast.show();
            }
        });
        // show() is asynchronous; it returns before the toast appears.
        return 0;
    }

    /**
     * Returns 0 for any string that is not a plain decimal int, including "1.5" and out-of-range
     * values.
     */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Recursively packs a Lua table into a Java HashMap.
     * The Lua table must be located at the given 'index' on the Lua stack.
     */
    private Map<String, Object> luaTableToMap(LuaState L, int index) {
        // Raises a Lua error if the value at index is not a table.
        L.checkType(index, LuaType.TABLE);
        Map<String, Object> map = new HashMap<String, Object>();
        // A copy of the table is pushed so the relative indexes below work and index -1 in a
        // recursive call still refers to the right table.
        L.pushValue(index);

        // next() pops the key and pushes the next key and value; pop(1) drops only the value so
        // the key stays for the next step.
        for (L.pushNil(); L.next(-2); L.pop(1)) {
            String key = null;
            LuaType keyType = L.type(-2);
            switch (keyType) {
                case STRING:
                    key = L.toString(-2);
                    break;
                case NUMBER:
                    // Number keys are truncated to integers, so keys 1 and 1.5 both become "1" and
                    // the later one overwrites the earlier.
                    key = Integer.toString(L.toInteger(-2)); // <- explicit type conversion
                    break;
                default: // ignore keys that aren't strings and number
                    break;
            }
            if (key != null) {
                LuaType valueType = L.type(-1);
                switch (valueType) {
                    case STRING:
                        map.put(key, L.toString(-1));
                        break;
                    case NUMBER:
                        // Number values are stored as integers, so fractions are dropped.
                        map.put(key, L.toInteger(-1));
                        break;
                    case BOOLEAN:
                        map.put(key, L.toBoolean(-1));
                        break;
                    case TABLE:
                        // Nested tables become nested maps; the table stack layout is restored
                        // before the loop continues.
                        map.put(key, luaTableToMap(L, -1));
                        break;
                    default:
                        // ignore values that aren't recognised
                        break;
                }
            }
        }

        // Remove table from stack.
        L.pop(1);
        // The stack is back to its state on entry.
        return map;
    }

    // declares all OVERRIDE METHODS of the CoronaRuntimeListener interface
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    @Override
    public void onExiting(CoronaRuntime runtime) {
    }
    // end of OVERRIDE METHODS of the CoronaRuntimeListener interface

    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "show";
        }

        @Override
        public int invoke(LuaState L) {
            return show(L);
        }
    }
}
