package com.zalrotia.sdk.helpers.online.stream.demonstration;

import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * Keeps or drops the held demonstration around a screen's resume. The resume dialog can be skipped
 * once (ignoreShowResumeStreamDialog) and the reset skipped (ignoreReset), e.g. when a stream moves
 * from the camera to the AR screen.
 */
public abstract class BaseDemonstrationManager {
    private boolean ignoreShowResumeStreamDialog = false;
    private boolean ignoreReset = false;

    public boolean isIgnoreShowResumeStreamDialog() {
        return ignoreShowResumeStreamDialog;
    }

    public void setIgnoreShowResumeStreamDialog(boolean ignore) {
        this.ignoreShowResumeStreamDialog = ignore;
    }

    public void setIgnoreReset(boolean ignoreReset) {
        this.ignoreReset = ignoreReset;
    }

    /**
     * On a resume without the resume dialog, a demonstration that is no longer valid is dropped,
     * unless the reset is ignored.
     */
    public void onResume() {
        if (ignoreReset) {
            ignoreReset = false;
            return;
        }
        CommonSingleton singleton = CommonSingleton.getInstance();
        if (singleton.getDemonstration() != null && !singleton.isValidDemonstration() && !singleton.isStreaming()) {
            singleton.setDemonstration(null);
        }
    }

    /** A new stream is being started by the user. */
    public void onStartStream() {
        CommonSingleton.getInstance().setNeedStartStreamForAR(false);
    }
}
