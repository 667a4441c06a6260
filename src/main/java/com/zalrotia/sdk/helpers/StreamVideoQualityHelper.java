/*
 * Reads both singletons on every call, so a mode change or a bitrate update in
 * StreamQualitySettings shows in the next returned Quality.
 */
package com.zalrotia.sdk.helpers;

import com.zalrotia.sdk.helpers.online.quality.Quality;
import com.zalrotia.sdk.helpers.online.quality.StreamQualitySettings;
import com.zalrotia.sdk.singletons.CommonSingleton;

/**
 * The Quality of the current stream quality mode.
 */
public class StreamVideoQualityHelper {
    public static Quality update() {
        return StreamQualitySettings.getInstance().getQuality(CommonSingleton.getInstance().getStreamQualityMode());
    }
}
