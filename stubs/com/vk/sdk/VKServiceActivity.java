// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk;

import android.app.Activity;

/** The sign-in screen; the host answers it as the user would. */
public class VKServiceActivity extends Activity {
    public enum VKServiceType {
        Authorization;

        public int outerCode;
    }
}
