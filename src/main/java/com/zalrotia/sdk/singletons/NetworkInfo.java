package com.zalrotia.sdk.singletons;

/**
 * Network state shared through CommonSingleton.getNetworkInfo(); nothing is read from it yet.
 */
public class NetworkInfo {
}
