package com.zalrotia.sdk2.net;

import restmodule.models.NetMetaData;

/**
 * The answer to a request made through Net: the request's meta data and what came back.
 */
public class NetEvent {

    private final NetMetaData metaData;
    private final Object payload;

    public NetEvent(NetMetaData metaData, Object payload) {
        this.metaData = metaData;
        this.payload = payload;
    }

    public NetMetaData getMetaData() {
        return metaData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPayload() {
        return (T) payload;
    }
}
