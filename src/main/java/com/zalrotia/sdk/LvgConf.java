/*
 * Holds the SDK settings the host app picks: API key, server, environment, screens to open,
 * branding and feature switches. A Builder fills one private instance through chained setters, and
 * build hands out that same instance. Only some settings have getters here, and several fields
 * have defaults that apply when no setter is called.
 */
package com.zalrotia.sdk;

import android.Manifest;

/**
 * SDK configuration, built once by the application with {@link Builder} and handed to
 * LvgStream.init.
 */
public class LvgConf {

    public enum Environment {
        /**
         * Defaults to the first constant when setEnvironment is not called.
         */
        LIVELOGIK, STAGING, BETA
    }

    /**
     * Where a stream-screen feature (speed test, share) works: always, online only, or never.
     */
    public enum WorkMode {
        /**
         * speedTestWorkMode defaults to ALL.
         */
        ALL, ONLINE, DISABLE
    }

    /**
     * Permissions the camera screen needs before it can stream or record.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * 25 MB, the server's limit for one attachment.
     */
    private static final long DEFAULT_MAX_ATTACHMENT_SIZE = 25L * 1024 * 1024;

    /**
     * Set only through Builder.setApiKey. Null until that setter is called.
     */
    private String apiKey;
    private Class openLinkActivity;
    private int companyLogoResource;
    private String copyright;
    /**
     * Set together with backActivity by one Builder call.
     */
    private boolean backBtnEnabled;
    private Class backActivity;
    private boolean showPoweredByZalrotia;
    private boolean showDisclaimerScreen;
    private boolean voipEnabled;
    /**
     * Default environment when the builder leaves it unset.
     */
    private Environment environment = Environment.LIVELOGIK;
    private Class agreementScreen;
    private String appName;
    private boolean forceManualSwitchRecordMode;
    private boolean production;
    /**
     * Null unless setAPIServerConf is called; nothing here fills it in from the environment.
     */
    private APIServerConfiguration apiServerConf;
    private Class splashActivityClass;
    private boolean forceHideRecordMode;
    private boolean pitchGaugeFeatureEnabled;
    private boolean authEnabled;
    /**
     * Set together with incomingCallClass by setIncomingCallEnabled.
     */
    private boolean incomingCallEnabled;
    private Class incomingCallClass;
    private boolean tipsFeatureEnabled;
    /**
     * Set together with backUpActivity by setBackUpEnabled.
     */
    private boolean backUpEnabled;
    private Class backUpActivity;
    private boolean hangUpButtonEnabledOnCameraScreen;
    private boolean focusUiEnabled;
    private boolean newSearchScreenEnabled;
    private boolean closedTicketsFeatureEnabled;
    private String defaultPhoneCountryCode;
    private boolean renameBackButtonEnabled;
    /**
     * Size checks on attachments are on by default. The Builder has no setter for this field, for
     * the size limit or for the EULA switch.
     */
    private boolean validationAttachmentSizeEnabled = true;
    /**
     * Defaults to 25 MB, which is 26,214,400 bytes.
     */
    private long maxAttachmentSizeInBytes = DEFAULT_MAX_ATTACHMENT_SIZE;
    private boolean customEulaHandlingEnabled;
    /**
     * Defaults to ALL, and the Builder offers no setter for it.
     */
    private WorkMode speedTestWorkMode = WorkMode.ALL;

    /**
     * Private, so instances come only from Builder.
     */
    private LvgConf() {
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getCompanyLogoResource() {
        return companyLogoResource;
    }

    public String getCopyright() {
        return copyright;
    }

    public boolean isBackBtnEnabled() {
        return backBtnEnabled;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Class getAgreementScreen() {
        return agreementScreen;
    }

    public boolean isForceManualSwitchRecordMode() {
        return forceManualSwitchRecordMode;
    }

    public boolean isProduction() {
        return production;
    }

    public APIServerConfiguration getAPIServerConf() {
        return apiServerConf;
    }

    public Class getSplashActivityClass() {
        return splashActivityClass;
    }

    public boolean isForceHideRecordMode() {
        return forceHideRecordMode;
    }

    public boolean isAuthEnabled() {
        return authEnabled;
    }

    public boolean isIncomingCallEnabled() {
        return incomingCallEnabled;
    }

    public Class getIncomingCallClass() {
        return incomingCallClass;
    }

    public boolean isTipsFeatureEnabled() {
        return tipsFeatureEnabled;
    }

    public boolean isBackUpEnabled() {
        return backUpEnabled;
    }

    public boolean isFocusUiEnabled() {
        return focusUiEnabled;
    }

    public boolean isClosedTicketsFeatureEnabled() {
        return closedTicketsFeatureEnabled;
    }

    public boolean isRenameBackButtonEnabled() {
        return renameBackButtonEnabled;
    }

    public boolean isValidationAttachmentSizeEnabled() {
        return validationAttachmentSizeEnabled;
    }

    public long getMaxAttachmentSizeInBytes() {
        return maxAttachmentSizeInBytes;
    }

    public boolean isCustomEulaHandlingEnabled() {
        return customEulaHandlingEnabled;
    }

    public WorkMode getSpeedTestWorkMode() {
        return speedTestWorkMode;
    }

    /**
     * Each Builder owns one LvgConf from the start, and every setter writes straight into it.
     */
    public static class Builder {
        private final LvgConf conf = new LvgConf();

        public Builder setApiKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }

        public Builder setOpenLinkActivity(Class activity) {
            conf.openLinkActivity = activity;
            return this;
        }

        public Builder setCompanyLogoResource(int resource) {
            conf.companyLogoResource = resource;
            return this;
        }

        public Builder setCopyright(String copyright) {
            conf.copyright = copyright;
            return this;
        }

        /**
         * Switches the back button and names the activity it opens, in one call.
         */
        public Builder setBackBtnEnabled(boolean enabled, Class backActivity) {
            conf.backBtnEnabled = enabled;
            conf.backActivity = backActivity;
            return this;
        }

        public Builder setShowPoweredByZalrotia(boolean show) {
            conf.showPoweredByZalrotia = show;
            return this;
        }

        public Builder setShowDisclaimerScreen(boolean show) {
            conf.showDisclaimerScreen = show;
            return this;
        }

        public Builder setVOIPEnabled(boolean enabled) {
            conf.voipEnabled = enabled;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            conf.environment = environment;
            return this;
        }

        public Builder setAgreementScreen(Class activity) {
            conf.agreementScreen = activity;
            return this;
        }

        public Builder setAppName(String appName) {
            conf.appName = appName;
            return this;
        }

        public Builder setForceManualSwitchRecordMode(boolean force) {
            conf.forceManualSwitchRecordMode = force;
            return this;
        }

        public Builder setForceProductionMode(boolean production) {
            conf.production = production;
            return this;
        }

        public Builder setAPIServerConf(APIServerConfiguration serverConf) {
            conf.apiServerConf = serverConf;
            return this;
        }

        public Builder setSplashActivityClass(Class activity) {
            conf.splashActivityClass = activity;
            return this;
        }

        public Builder setForceHideRecordMode(boolean hide) {
            conf.forceHideRecordMode = hide;
            return this;
        }

        public Builder setEnablePitchGaugeFeature(boolean enabled) {
            conf.pitchGaugeFeatureEnabled = enabled;
            return this;
        }

        public Builder setAuthEnabled(boolean enabled) {
            conf.authEnabled = enabled;
            return this;
        }

        /**
         * Switches incoming calls and names the activity that shows them, in one call.
         */
        public Builder setIncomingCallEnabled(boolean enabled, Class activity) {
            conf.incomingCallEnabled = enabled;
            conf.incomingCallClass = activity;
            return this;
        }

        public Builder setTipsFeatureEnabled(boolean enabled) {
            conf.tipsFeatureEnabled = enabled;
            return this;
        }

        /**
         * Switches backup and names the activity for it, in one call.
         */
        public Builder setBackUpEnabled(boolean enabled, Class activity) {
            conf.backUpEnabled = enabled;
            conf.backUpActivity = activity;
            return this;
        }

        public Builder setHangUpButtonEnabledOnCameraScreen(boolean enabled) {
            conf.hangUpButtonEnabledOnCameraScreen = enabled;
            return this;
        }

        /**
         * A setter despite its is-prefix: it stores the flag and returns the builder.
         */
        public Builder isFocusUiEnabled(boolean enabled) {
            conf.focusUiEnabled = enabled;
            return this;
        }

        public Builder isNewSearchScreenEnabled(boolean enabled) {
            conf.newSearchScreenEnabled = enabled;
            return this;
        }

        public Builder isClosedTicketsFeatureEnabled(boolean enabled) {
            conf.closedTicketsFeatureEnabled = enabled;
            return this;
        }

        /**
         * Stored as given, without any check of its format.
         */
        public Builder setDefaultPhoneCountryCode(String countryCodes) {
            conf.defaultPhoneCountryCode = countryCodes;
            return this;
        }

        public Builder isRenameBackButtonEnabled(boolean enabled) {
            conf.renameBackButtonEnabled = enabled;
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy. Calling setters after build still
         * changes the configuration already handed out, and a second build returns the same
         * object.
         */
        public LvgConf build() {
            return conf;
        }
    }
}
