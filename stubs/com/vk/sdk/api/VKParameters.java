// Stand-in for the VK Android SDK (a remote sign-in and API service); see README.md.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
}
