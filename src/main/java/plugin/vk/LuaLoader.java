/*
 * Exposes VK sign-in, token access, API requests and a share dialog to Lua through nine functions
 * registered when the plugin is required. Login passes the permissions saved by init, and init
 * also starts token tracking and initializes the SDK with the app id. Results of login, of the
 * authorization activity and of token changes all go to one stored listener reference; request and
 * showShareDialog take their own per-call listeners. Every result reaches Lua as an event table
 * with isError, plus errorCode and errorMessage on failure.
 */
package plugin.vk;

import android.content.Intent;
import android.graphics.Bitmap;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.Hashtable;
import java.util.Map;

/**
* Implements the Lua interface for a Corona plugin.
*/
@SuppressWarnings("unused")
public class LuaLoader extends VKAccessTokenTracker implements JavaFunction {
    /**
     * Registry reference to the Lua listener shared by login results, the authorization activity
     * result and token-change events; it is -1 until a login call supplies one, and a later login
     * with a listener replaces it. It is static, so the static ActivityResultHandler can read it.
     */
    private static int luaVkListener = -1;

    /**
     * Permissions set by init and passed to VKSdk.login, both on user login and on automatic
     * re-login after expiry; null until init runs, which the expiry path checks.
     */
    private String[] permissions;

    /** True while logout() ends the session, so that the token change is not taken for expiry. */
    private static boolean loggingOut;

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {


        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new EnableDebugWrapper(),
            new InitWrapper(),
            new LoginWrapper(),
            new LogoutWrapper(),
            new IsLoggedInWrapper(),
            new GetUserIdWrapper(),
            new GetAccessTokenWrapper(),
            new ShowShareDialogWrapper(),
            new RequestWrapper()
        };
        // Argument 1 is the module name given to require(), so the library is registered under
        // whatever name it was required by.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        Utils.getDirPointers(L);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    private int enableDebug(LuaState L) {
        Utils.enableDebug();
        return 0;
    }

    private int init(LuaState L) {
        Utils.debugLog("init");

        // Fetch the current Corona activity.
        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        if (coronaActivity == null) {
            return 0;
        }

        // Fetch arguments.
        String appId = L.toString(1);
        if (L.isTable(2)) {
            // A Lua table argument becomes a Java String array; any other second argument gives an
            // empty array, so permissions is non-null after init.
            permissions = L.toJavaObject(2, String[].class);
        } else {
            permissions = new String[0];
        }

        // Without an appId only a debug message is logged: token tracking is not started and the
        // SDK is not initialized.
        if (appId != null) {
            // startTracking is inherited from VKAccessTokenTracker and is what lets
            // onVKAccessTokenChanged below receive token changes.
            startTracking();

            // The app id arrives from Lua as a string and is parsed to the integer the SDK takes.
            VKSdk.customInitialize(coronaActivity, Integer.parseInt(appId), "");
        } else {
            Utils.debugLog("init(): appId is required.");
        }

        return 0;
    }

    private int login(LuaState L) {
        Utils.debugLog("login");

        Utils.checkArgCount(L, 1);

        // Fetch the current Corona activity.
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null) {
            return 0;
        }

        boolean userInitiated;

        LuaUtils.Scheme scheme = new LuaUtils.Scheme();
        scheme.bool("userInitiated");
        scheme.bool("inApp");
        scheme.listener("listener", "login");

        LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

        // userInitiated defaults to false, so a plain login call only resumes a saved session and
        // never opens the authorization screen; in the LoggedOut state it then sends no event at
        // all.
        userInitiated = table.getBoolean("userInitiated", false);

        Integer listener = table.getListener("listener");
        // A missing listener keeps the one stored by an earlier call instead of clearing it.
        if (listener != null) {
            luaVkListener = listener;
        }

        // wakeUpSession reports the saved session state; only LoggedOut and LoggedIn are handled,
        // so any other state produces no event.
        VKSdk.wakeUpSession(activity, new VKCallback<VKSdk.LoginState>() {
            public void onResult(VKSdk.LoginState res) {
                switch (res) {
                    case LoggedOut: {
                        if (userInitiated) {
                            // ActivityResultHandler is registered before VKSdk.login and its
                            // request code is stored in outerCode; the handler later passes the
                            // activity result to VKSdk.onActivityResult and sends the login event.
                            VKServiceActivity.VKServiceType.Authorization.outerCode = activity.registerActivityResultHandler(new ActivityResultHandler());
                            VKSdk.login(activity, permissions);
                        }

                        break;
                    }

                    case LoggedIn: {
                        Hashtable<Object, Object> event = Utils.newEvent("login");
                        event.put("isError", false);
                        Utils.dispatchEvent(luaVkListener, event);

                        break;
                    }
                }
            }

            // A failure while waking the session is reported as a login event carrying the SDK's
            // error code and text.
            public void onError(VKError error) {
                Hashtable<Object, Object> event = Utils.newEvent("login");
                event.put("isError", true);
                event.put("errorCode", error.errorCode);
                event.put("errorMessage", error.toString());

                Utils.dispatchEvent(luaVkListener, event);
            }
        });

        return 0;
    }

    private int logout(LuaState L) {
        Utils.debugLog("logout");

        // checkLoggedIn logs and returns false when there is no session, so logout then does
        // nothing.
        if (Utils.checkLoggedIn()) {
            // The flag is raised only while VKSdk.logout() runs, so it covers token changes
            // delivered during that call on this thread; a null token arriving after it returns is
            // reported as expiry.
            loggingOut = true;
            VKSdk.logout();
            loggingOut = false;
        }

        return 0;
    }

    private int isLoggedIn(LuaState L) {
        Utils.debugLog("isLoggedIn");

        L.pushBoolean(VKSdk.isLoggedIn());

        return 1;
    }

    private int getUserId(LuaState L) {
        Utils.debugLog("getUserId");

        if (Utils.checkLoggedIn()) {
            // The SDK holds userId as a string; it is returned to Lua as an integer, and as nil
            // when not logged in.
            L.pushInteger(Integer.parseInt(VKAccessToken.currentToken().userId));
        } else {
            L.pushNil();
        }

        return 1;
    }

    private int getAccessToken(LuaState L) {
        Utils.debugLog("getAccessToken");

        if (Utils.checkLoggedIn()) {
            VKAccessToken token = VKAccessToken.currentToken();
            Hashtable<Object, Object> result = new Hashtable<Object, Object>();
            result.put("accessToken", token.accessToken);
            // created is sent to Lua as a string rather than a number.
            result.put("timestamp", String.valueOf(token.created));
            // email and secret go through Utils.put instead of Hashtable.put, which throws on null
            // values.
            Utils.put(result, "email", token.email);
            result.put("expiresIn", token.expiresIn);
            result.put("isHttpsRequired", token.httpsRequired);
            Utils.put(result, "secret", token.secret);
            result.put("userId", token.userId);

            Utils.pushHashtable(L, result);
        } else {
            L.pushNil();
        }

        return 1;
    }

    private int request(LuaState L) {
        Utils.debugLog("request");

        if (Utils.checkLoggedIn()) {
            // Both a method name string and a parameter table are required; otherwise nothing is
            // sent and no event fires.
            if (!L.isString(1) || !L.isTable(2)) {
                Utils.debugLog("request: malformed arguments.");

                return 0;
            }

            String method = L.toString(1);

            LuaUtils.Table table = new LuaUtils.Table(L, 2);
            Hashtable<Object, Object> params = table.parse().getTable("");

            // The third argument is optional; without a listener the reference stays -1 and
            // results are dispatched to -1.
            int listener = -1;
            if (CoronaLua.isListener(L, 3, "request")) {
                listener = CoronaLua.newRef(L, 3);
            }
            final int fLuaListener = listener;

            VKParameters parameters = new VKParameters();
            // Entries whose key is not a String are skipped.
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                if (entry.getKey() instanceof String) {
                    parameters.put((String)entry.getKey(), entry.getValue());
                }
            }

            VKRequest request = new VKRequest(method, parameters);
            // Both outcomes are reported to this call's listener as a "request" event, not to the
            // shared login listener; on success the raw response string is passed on unparsed.
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    Utils.debugLog("request onComplete");

                    Hashtable<Object, Object> event = Utils.newEvent("request");
                    event.put("isError", false);
                    event.put("response", response.responseString);
                    Utils.dispatchEvent(fLuaListener, event, true);
                }

                @Override
                public void onError(VKError error) {
                    Utils.debugLog("request onError");

                    Hashtable<Object, Object> event = Utils.newEvent("request");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());

                    Utils.dispatchEvent(fLuaListener, event, true);
                }
            });
        }

        return 0;
    }

    private int showShareDialog(LuaState L) {
        Utils.debugLog("showShareDialog");

        // As with request, nothing happens and no event is sent when not logged in.
        if (Utils.checkLoggedIn()) {
            String text;
            String linkTitle;
            String link;
            String imageId;
            String imageFilename;
            LuaUtils.LuaLightuserdata imageBaseDir;

            LuaUtils.Scheme scheme = new LuaUtils.Scheme();
            scheme.string("text");
            scheme.string("linkTitle");
            scheme.string("link");
            scheme.string("imageId");
            scheme.table("image");
            // Dotted names address fields of the nested image table, e.g. image = {filename =
            // "pic.png", baseDir = ...}.
            scheme.string("image.filename");
            scheme.lightuserdata("image.baseDir");
            scheme.listener("listener", "showShareDialog");

            LuaUtils.Table table = new LuaUtils.Table(L, 1).parse(scheme);

            text = table.getString("text");
            linkTitle = table.getString("linkTitle");
            link = table.getString("link");
            imageId = table.getString("imageId");
            imageFilename = table.getString("image.filename");
            // Without image.baseDir the file is looked up relative to the resource directory
            // pointer.
            imageBaseDir = table.getLightuserdata("image.baseDir", LuaUtils.Dirs.resourceDirectoryPointer);

            // This listener belongs to this call only, unlike the shared login listener; it is -1
            // when absent.
            final Integer luaListener = table.getListener("listener", -1);

            VKShareDialogBuilder builder = new VKShareDialogBuilder();

            if (text != null) {
                builder.setText(text);
            }

            // A link is attached only when both title and URL are given; either one alone is
            // ignored.
            if (linkTitle != null && link != null) {
                builder.setAttachmentLink(linkTitle, link);
            }

            // imageId refers to a photo already on VK, while image.filename loads a local file
            // that is uploaded as PNG; both can be set in the same call.
            if (imageId != null) {
                VKPhotoArray photos = new VKPhotoArray();
                photos.add(new VKApiPhoto(imageId));

                builder.setUploadedPhotos(photos);
            }

            if (imageFilename != null) {
                Bitmap bitmap = Utils.getBitmap(L, imageFilename, imageBaseDir);

                VKUploadImage[] images = { new VKUploadImage(bitmap, VKImageParameters.pngImage()) };

                builder.setAttachmentImages(images);
            }

            builder.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
                public void onVkShareComplete(int postId) {
                    Hashtable<Object, Object> event = Utils.newEvent("showShareDialog");
                    event.put("isError", false);

                    Utils.dispatchEvent(luaListener, event);
                }

                // Cancelling is reported as an error with the fixed code 1002, set here rather
                // than by the SDK.
                public void onVkShareCancel() {
                    Hashtable<Object, Object> event = Utils.newEvent("showShareDialog");
                    event.put("isError", true);
                    event.put("errorCode", 1002);
                    event.put("errorMessage", "cancelled");

                    Utils.dispatchEvent(luaListener, event);
                }

                public void onVkShareError(VKError error) {
                    Hashtable<Object, Object> event = Utils.newEvent("showShareDialog");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());

                    Utils.dispatchEvent(luaListener, event);
                }
            });

            // The activity is fetched again here; if it is gone, the dialog is not shown and the
            // listener is never called.
            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            if (coronaActivity != null) {
                builder.show(coronaActivity.getFragmentManager(), "VK_SHARE_DIALOG");
            }
        }

        return 0;
    }

    @Override
    public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        // Every token change is sent to the shared listener as a "token" event. For a null
        // newToken delivered during logout(), loggingOut is true, so isError is false and no
        // re-login starts; a non-null newToken is never an error.
        Hashtable<Object, Object> event = Utils.newEvent("token");

        // A null new token not caused by logout() means the session expired; it is reported as
        // error 1001 and a new login is started with the saved permissions.
        boolean isError = newToken == null && !loggingOut;
        event.put("isError", isError);

        if (isError) {
            event.put("errorCode", 1001);
            event.put("errorMessage", "token is expired");
            CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
            // Re-login needs a live activity and the permissions from init; if either is missing,
            // only the error event is sent.
            if (coronaActivity != null && permissions != null) {
                VKSdk.login(coronaActivity, permissions);
            }
        }

        Utils.dispatchEvent(luaVkListener, event);
    }

    /**
     * Each wrapper binds the Lua name returned by getName to one private method; invoke registers
     * all nine in the library table.
     */
    private class EnableDebugWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enableDebug";
        }

        @Override
        public int invoke(LuaState L) {
            return enableDebug(L);
        }
    }

    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "init";
        }

        @Override
        public int invoke(LuaState L) {
            return init(L);
        }
    }

    private class LoginWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "login";
        }

        @Override
        public int invoke(LuaState L) {
            return login(L);
        }
    }

    private class LogoutWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "logout";
        }

        @Override
        public int invoke(LuaState L) {
            return logout(L);
        }
    }

    private class IsLoggedInWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isLoggedIn";
        }

        @Override
        public int invoke(LuaState L) {
            return isLoggedIn(L);
        }
    }

    private class GetUserIdWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getUserId";
        }

        @Override
        public int invoke(LuaState L) {
            return getUserId(L);
        }
    }

    private class GetAccessTokenWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "getAccessToken";
        }

        @Override
        public int invoke(LuaState L) {
            return getAccessToken(L);
        }
    }

    private class ShowShareDialogWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "showShareDialog";
        }

        @Override
        public int invoke(LuaState L) {
            return showShareDialog(L);
        }
    }

    private class RequestWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "request";
        }

        @Override
        public int invoke(LuaState L) {
            return request(L);
        }
    }

    /**
     * Handles one authorization result: it unregisters itself first so later activity results do
     * not reach it, then hands the result to VKSdk.onActivityResult, whose callback sends a login
     * event to the listener stored by the most recent login call.
     */
    private static class ActivityResultHandler implements CoronaActivity.OnActivityResultHandler {
        @Override
        public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
            Utils.debugLog("onHandleActivityResult");

            activity.unregisterActivityResultHandler(this);
            VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    Hashtable<Object, Object> event = Utils.newEvent("login");
                    event.put("isError", false);

                    Utils.dispatchEvent(luaVkListener, event);
                }

                @Override
                public void onError(VKError error) {
                    Hashtable<Object, Object> event = Utils.newEvent("login");
                    event.put("isError", true);
                    event.put("errorCode", error.errorCode);
                    event.put("errorMessage", error.toString());

                    Utils.dispatchEvent(luaVkListener, event);
                }
            });
        }
    }
}
