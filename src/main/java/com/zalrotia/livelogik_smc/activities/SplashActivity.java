/*
 * Splash screen with no overrides; App names it as the SDK's splash, back and backup target.
 */
package com.zalrotia.livelogik_smc.activities;

import com.zalrotia.sdk2.activities.LvgBaseSplashActivity;

public class SplashActivity extends LvgBaseSplashActivity {
}
