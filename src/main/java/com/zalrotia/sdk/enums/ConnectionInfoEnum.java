/*
 * Two kinds of network connection: Wi-Fi and telephony.
 */
package com.zalrotia.sdk.enums;

public enum ConnectionInfoEnum {
    WI_FI_CONNECTION, TELEPHONY_CONNECTION
}
