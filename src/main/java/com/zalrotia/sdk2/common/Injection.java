package com.zalrotia.sdk2.common;

import com.zalrotia.sdk.LvgConf;

/**
 * Supplies the screens with the permissions the app is configured to need.
 */
public class Injection {

    public static String[] injectPermissions() {
        return LvgConf.permissions;
    }
}
