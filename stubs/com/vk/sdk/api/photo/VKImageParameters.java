// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
