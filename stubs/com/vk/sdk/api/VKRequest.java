// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Sends the method to <vk.api><method> (the setting vk.api: a system property) over HTTP. */
public class VKRequest {
    public interface VKRequestListener {
        void onComplete(VKResponse response);

        void onError(VKError error);
    }

    private final String method;
    private final VKParameters parameters;

    public VKRequest(String method, VKParameters parameters) {
        this.method = method;
        this.parameters = parameters;
    }

    /** Runs in the background; the listener hears on the main thread. */
    public void executeWithListener(final VKRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            VKError error = null;
            VKResponse response = new VKResponse();
            try {
                VKAccessToken token = VKAccessToken.currentToken();
                // No API version (v) is sent, unlike the SDK, which adds it to every request.
                StringBuilder query = new StringBuilder("access_token=").append(URLEncoder.encode(token == null ? "" : token.accessToken, "UTF-8"));
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    query.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
                try (InputStream in = new URL(System.getProperty("vk.api", "https://api.vk.com/method/") + method + "?" + query).openStream()) {
                    response.responseString = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject apiError = new JSONObject(response.responseString).optJSONObject("error");
                if (apiError != null) {
                    error = new VKError(apiError.optInt("error_code"), apiError.optString("error_msg"));
                }
            } catch (IOException e) {
                error = new VKError(VKError.VK_REQUEST_HTTP_FAILED, e.toString());
            } catch (JSONException e) {
                // Not a JSON object: no error in it.
            }
            final VKError result = error;
            main.post(() -> {
                if (result != null) {
                    listener.onError(result);
                } else {
                    listener.onComplete(response);
                }
            });
        }).start();
    }
}
