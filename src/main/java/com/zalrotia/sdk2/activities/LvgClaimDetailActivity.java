package com.zalrotia.sdk2.activities;

/**
 * The app's claim detail screen (the SDK's screen as it is).
 */
public class LvgClaimDetailActivity extends LvgBaseClaimDetailActivity {
}
