/*
 * Configures and starts the streaming SDK when the process starts. onCreate registers an error
 * observer, looks up server settings for the environment in CurrentEnvironment, logs an init
 * analytics event, builds an LvgConf from those settings and this app's resources and activities,
 * then passes it to LvgStream.init. onTerminate disposes the stream before the base class tears
 * down. The application type is set in the constructor and set again after a successful init.
 */
package com.zalrotia.livelogik_smc;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrotia.livelogik_smc.activities.InfoActivity;
import com.zalrotia.livelogik_smc.activities.SplashActivity;
import com.zalrotia.sdk.APIServerConfiguration;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.utils.TextFormatterUtils;
import com.zalrotia.sdk2.ErrorObserver;
import com.zalrotia.sdk2.LvgStream;
import com.zalrotia.sdk2.activities.LvgIncomingCallActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgOpenLinkActivity;
import com.zalrotia.sdk2.common.LvgBaseApplication;

public class App extends LvgBaseApplication {

    public App() {
        super();
        // The constructor runs before onCreate, so this value is already set when the base class
        // onCreate executes.
        ApplicationType.setApplicationType(5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorHandler.getInstance().registerObserver(new ErrorObserver());

        // The environment is read only once, here; changing CurrentEnvironment.environment later
        // does not change the built configuration.
        LvgConf.Environment currentEnvironment = CurrentEnvironment.environment;
        // One lookup supplies both the API key and the server configuration used below. It is
        // keyed by the same environment that is also passed to setEnvironment, so all three stay
        // consistent.
        APIServerConfiguration.ServerEnvironment serverEnvironment = APIServerConfiguration.getServerEnvironment(
                getApplicationContext(), "token", currentEnvironment);

        String alias = TextFormatterUtils.escapeAppName();

        // The event name changes with the escaped app name, and no parameters are attached.
        FirebaseAnalytics.getInstance(this).logEvent("Init_" + alias, null);

        LvgConf conf = new LvgConf.Builder()
                        .setApiKey(serverEnvironment.token)
                        .setOpenLinkActivity(LvgOpenLinkActivity.class)
                        .setCompanyLogoResource(R.drawable.ic_launcher)
                        .setCopyright(getString(R.string.copyright))
                        .setBackBtnEnabled(true, SplashActivity.class)
                        .setShowPoweredByZalrotia(false)
                        .setShowDisclaimerScreen(true)
                        .setVOIPEnabled(true)
                        .setEnvironment(currentEnvironment)
                        .setAgreementScreen(InfoActivity.class)
                        .setAppName(getString(R.string.app_name))
                        .setForceManualSwitchRecordMode(true)
                        .setForceProductionMode(true)
                        .setAPIServerConf(serverEnvironment.serverConf)
                        .setSplashActivityClass(SplashActivity.class)
                        .setForceHideRecordMode(true)
                        .setEnablePitchGaugeFeature(false)
                        .setAuthEnabled(false)
                        .setIncomingCallEnabled(true, LvgIncomingCallActivity.class)
                        .setTipsFeatureEnabled(true)
                        .setBackUpEnabled(true, SplashActivity.class)
                        .setHangUpButtonEnabledOnCameraScreen(true)
                .isFocusUiEnabled(true)
                        .isNewSearchScreenEnabled(true)
                        .isClosedTicketsFeatureEnabled(true)
                        .setDefaultPhoneCountryCode("US,AU")
                        .isRenameBackButtonEnabled(true)
                        .build();

        // If init rejects the configuration, the exception is only printed and startup carries on,
        // and the repeated setApplicationType call is skipped.
        try {
            LvgStream.init(conf);
            ApplicationType.setApplicationType(5);
        } catch (LvgConfException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onTerminate() {
        // The stream is disposed before the base class's onTerminate runs.
        LvgStream.dispose();
        super.onTerminate();

    }
}
