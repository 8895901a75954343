// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VKAccessTokenTracker {
    static final CopyOnWriteArrayList<VKAccessTokenTracker> trackers = new CopyOnWriteArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        trackers.addIfAbsent(this);
    }
}
