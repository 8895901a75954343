/*
 * VK helpers built on LuaUtils: checkLoggedIn guards calls that need a session and logs when there
 * is none, and startActivity launches an intent for a result with a registered handler.
 */
package plugin.vk;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.vk.sdk.VKSdk;

@SuppressWarnings("unused")
abstract class Utils extends LuaUtils {
    static boolean checkLoggedIn() {
        if (VKSdk.isLoggedIn()) {
            return true;
        }

        log("Not logged in.");

        return false;
    }

    static void startActivity(final Intent intent, final CoronaActivity.OnActivityResultHandler handler) {
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

        if (activity != null) {
            // The handler is registered before launch, and its request code is what routes the
            // result back to it.
            final int requestCode = activity.registerActivityResultHandler(handler);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startActivityForResult(intent, requestCode);
                }
            });
        }
    }
}
