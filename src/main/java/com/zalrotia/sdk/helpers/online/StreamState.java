/*
 * Lifecycle states of a live stream, declared in the order idle, starting, streaming, stopping.
 */
package com.zalrotia.sdk.helpers.online;

public enum StreamState {
    NOT_STREAM, STARTING_STREAM, STREAMING, STOPPING_STREAM
}
