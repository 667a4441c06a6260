package com.zalrotia.sdk.constants;

/**
 * Which kind of app runs the SDK (1 inspector app, 2 SDK default, 5 self-service).
 */
public class ApplicationType {

    private static int applicationType;

    public static int getApplicationType() {
        return applicationType;
    }

    public static void setApplicationType(int type) {
        applicationType = type;
    }
}
