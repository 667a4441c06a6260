package com.zalrotia.sdk.constants;

import java.util.Arrays;
import java.util.List;

public class SettingsConstants {

    /**
     * Package names of the apps built on the SDK.
     */
    public static final List<String> LVG_APPS = Arrays.asList("com.zalrotia.livelogik_smc");
}
