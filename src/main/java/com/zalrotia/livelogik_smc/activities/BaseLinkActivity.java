/*
 * Deep-link activity whose one override passes every callback unchanged to the base class, so link
 * handling is exactly the inherited behavior.
 */
package com.zalrotia.livelogik_smc.activities;

import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk2.activities.deeplink.LvgBaseLinkActivity;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;

public class BaseLinkActivity extends LvgBaseLinkActivity {

    @Override
    protected void onDeepLinkReady(String link, ENetworkError error, BaseDeepLink linkContainer, LvgDeepLinkActivity.Type type) {
        super.onDeepLinkReady(link, error, linkContainer, type);
    }
}
