// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKSdk {
    public enum LoginState {
        LoggedOut, LoggedIn
    }

    private static int appId;

    public static void customInitialize(Context context, int vkAppId, String apiVersion) {
        // The context and apiVersion are ignored, unlike the SDK, which keeps the version for its
        // requests.
        appId = vkAppId;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void wakeUpSession(Context context, VKCallback<LoginState> callback) {
        callback.onResult(isLoggedIn() ? LoginState.LoggedIn : LoginState.LoggedOut);
    }

    /** Opens the sign-in for a result with VKServiceType.Authorization.outerCode. */
    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent(activity, VKServiceActivity.class).putExtra("client_id", appId).putExtra("scope", scope);
        activity.startActivityForResult(intent, VKServiceActivity.VKServiceType.Authorization.outerCode);
    }

    /** The sign-in's answer becomes the current token; without one the sign-in was cancelled. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VKServiceActivity.VKServiceType.Authorization.outerCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
            VKAccessToken.replace(new VKAccessToken(data));
            callback.onResult(VKAccessToken.currentToken());
        } else {
            callback.onError(new VKError(VKError.VK_CANCELED, "Sign-in cancelled"));
        }
        return true;
    }

    public static void logout() {
        VKAccessToken.replace(null);
    }
}
