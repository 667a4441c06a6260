package com.zalrotia.sdk2.activities.event;

/**
 * Posted on every connectivity change; subscribers check the network state themselves.
 */
public class NetworkConnectivityChangeEvent {
}
