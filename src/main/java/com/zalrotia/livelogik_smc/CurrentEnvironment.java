/*
 * Holds the SDK environment that App reads once in onCreate.
 */
package com.zalrotia.livelogik_smc;

import com.zalrotia.sdk.LvgConf;

public class CurrentEnvironment {
    public static LvgConf.Environment environment = LvgConf.Environment.LIVELOGIK;
}
