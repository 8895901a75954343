// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk;

import android.content.Intent;

/** The session; the sign-in's answer carries it as extras. */
public class VKAccessToken {
    private static VKAccessToken current;

    public String accessToken;
    public String userId;
    public String email;
    public String secret;
    public int expiresIn;
    public boolean httpsRequired;
    public long created = System.currentTimeMillis();

    VKAccessToken(Intent data) {
        accessToken = data.getStringExtra("access_token");
        userId = data.getStringExtra("user_id");
        email = data.getStringExtra("email");
        secret = data.getStringExtra("secret");
        expiresIn = data.getIntExtra("expires_in", 0);
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    static void replace(VKAccessToken token) {
        // The token is kept in memory only, unlike the SDK, which also saves it.
        VKAccessToken old = current;
        current = token;
        for (VKAccessTokenTracker tracker : VKAccessTokenTracker.trackers) {
            tracker.onVKAccessTokenChanged(old, token);
        }
    }
}
