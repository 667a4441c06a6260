package com.zalrotia.sdk.activities;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.CommonUtils;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.net.Rest;
import restmodule.net.rest.RestDeepLink;

/**
 * Opened with a link (the intent's data). Resolves it through RestDeepLink into a BaseDeepLink
 * and hands the result to onDeepLinkReady on the main thread. A link on the API server is a deep
 * link read directly; any other link is an open-URI link that first names the deep link's URL.
 */
public abstract class LvgDeepLinkActivity extends AppCompatActivity {

    public enum Type {DEEP_LINK, OPEN_URI}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        final String link = data != null ? data.toString() : null;
        if (link == null) {
            finish();
            return;
        }
        String endPoint = Rest.getEndPoint();
        final Type type = (endPoint != null && !endPoint.isEmpty() && CommonUtils.compareURIAuthority(endPoint, link))
                ? Type.DEEP_LINK : Type.OPEN_URI;
        RestDeepLink.OnDeepLinkActionObjectListener listener = new RestDeepLink.OnDeepLinkActionObjectListener() {
            @Override
            public void success(String dataResponse, final BaseDeepLink obj) {
                runOnUiThread(() -> onDeepLinkReady(link, null, obj, type));
            }

            @Override
            public void failure(final ENetworkError e) {
                runOnUiThread(() -> onDeepLinkReady(link, e, null, type));
            }
        };
        if (type == Type.DEEP_LINK) {
            new RestDeepLink().getActionByDeepLink(link, listener);
        } else {
            new RestDeepLink().getActionByOpenURI(link, listener);
        }
    }

    /**
     * The link's result: the deep link it stands for, or the error that kept it from resolving.
     */
    protected abstract void onDeepLinkReady(String link, ENetworkError error, BaseDeepLink linkContainer, Type type);
}
