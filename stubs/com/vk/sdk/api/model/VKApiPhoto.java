// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk.api.model;

public class VKApiPhoto {
    /** OWNER_ID_PHOTO_ID, as in the attachment "photo" + id. */
    public final String id;

    public VKApiPhoto(String id) {
        this.id = id;
    }
}
