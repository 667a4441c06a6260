package com.zalrotia.sdk.services;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import java.io.File;

import restmodule.net.Rest;

/**
 * Sends the SDK log files, which carry the audit records, to the server's storage under this
 * device's folder.
 */
public class LvgAuditUploader {

    private static final String TAG = LvgAuditUploader.class.getSimpleName();
    private static LvgAuditUploader instance;

    public static synchronized LvgAuditUploader getInstance() {
        if (instance == null) {
            instance = new LvgAuditUploader();
        }
        return instance;
    }

    public void upload() {
        final String server = Rest.getEndPoint();
        if (server == null) {
            return;
        }
        CommonSingleton.submit(() -> {
            for (File file : CommonUtils.getCustomLogFiles()) {
                boolean sent = BaseUploadService.putFile(server + "/s3/audit/" + CommonUtils.getDeviceUUID() + "/" + file.getName(),
                        file, event -> {
                        });
                Log.d(TAG, file.getName() + (sent ? " sent" : " not sent"));
            }
        });
    }
}
