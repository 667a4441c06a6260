package com.zalrotia.sdk.log.audit3;

import com.zalrotia.sdk.utils.Log;

/**
 * The audit trail: each record is written to the SDK log, which the support email sends.
 */
public class Audit {

    private static final String TAG = "Audit";

    public static void add(JSONAudit audit) {
        Log.i(TAG, audit.toString());
    }
}
