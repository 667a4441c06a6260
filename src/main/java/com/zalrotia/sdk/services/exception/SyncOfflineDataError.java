package com.zalrotia.sdk.services.exception;

import retrofit.RetrofitError;

/**
 * A step of the offline sync failed on the server; syncType says which one.
 */
public class SyncOfflineDataError {

    public static class SyncType {
        public static final String ERROR_TICKET = "ERROR_TICKET";
        public static final String ERROR_TICKET_SYNC_TASK = "ERROR_TICKET_SYNC_TASK";
        public static final String ERROR_TICKET_JOB_COMPLETE = "ERROR_TICKET_JOB_COMPLETE";
        public static final String ERROR_TICKET_NO_USER_AUTH = "ERROR_TICKET_NO_USER_AUTH";
        public static final String ERROR_TICKET_FROM_OTHER_TENANT = "ERROR_TICKET_FROM_OTHER_TENANT";
    }

    private final String syncType;
    private final RetrofitError error;

    public SyncOfflineDataError(String syncType, RetrofitError error) {
        this.syncType = syncType;
        this.error = error;
    }

}
