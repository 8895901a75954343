// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<RESULT> {
    void onResult(RESULT res);

    void onError(VKError error);
}
