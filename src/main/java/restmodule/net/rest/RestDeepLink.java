/*
 * Resolves deep-link URIs into BaseDeepLink objects by fetching them directly over HTTP.
 * getActionByDeepLink records the URI in CommonSingleton and picks private headers only when a
 * session exists and the URI's authority matches a stored API end point. It hands the response to
 * DirectRequestActionByDeepLink, which parses the body and retries once on a network error.
 * getActionByOpenURI runs on CommonSingleton's executor. It fetches a JSON document whose url
 * field names the real link, stores that url as the current deep link, fetches it with headers
 * chosen the same way, and reports the parsed object or an ENetworkError to the listener.
 */
package restmodule.net.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Modifier;

import restmodule.ENetworkError;
import restmodule.deeplink.BaseDeepLink;
import restmodule.models.Session;
import restmodule.net.HTTPHeaderRequest;
import restmodule.net.Rest;

public class RestDeepLink {

    private static final String TAG = RestDeepLink.class.getSimpleName();
    private Gson gson;

    public RestDeepLink() {
        // Dates parse with milliseconds and a zone. Final, transient and static fields are skipped
        // during serialization.
        gson = new GsonBuilder()
                .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
    }

    public void getActionByDeepLink(String uri, OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
        CommonSingleton.getInstance().setUriDeepLink(uri);

        Session session = SessionPrefs.getSession();

        HTTPHeaderRequest.ExtendHeaderRequest header = new HTTPHeaderRequest.PublicHeaderRequest();
        if (session != null && isApiServerUrl(uri)) {
            header = new HTTPHeaderRequest.PrivateHeaderRequest();
        }

        Rest.directRequest(uri, header, new DirectRequestActionByDeepLink(uri, header, onDeepLinkActionObjectListener));
    }

    /**
     * Only the url field is read from the JSON; other keys are ignored.
     */
    private class URIResponse {
        public String url;
    }

    /**
     * A null or empty stored end point never matches, so before any end point is set every URL
     * counts as a foreign host and gets public headers.
     */
    private static boolean isApiServerUrl(String url) {
        String endPoint = Rest.getEndPoint();
        String rootEndPoint = Rest.getRootEndPoint();
        return (endPoint != null && !endPoint.isEmpty() && CommonUtils.compareURIAuthority(endPoint, url))
                || (rootEndPoint != null && !rootEndPoint.isEmpty() && CommonUtils.compareURIAuthority(rootEndPoint, url));
    }

    public void getActionByOpenURI(final String uri, final OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
        CommonSingleton.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response;
                    // Blocking call on the background thread. The first request always uses JSON
                    // headers, with or without a session.
                    response = Rest.directRequest(uri, new HTTPHeaderRequest.JSONHeaderRequest());
                    if(response.code() == 200) {
                        int statusCode;
                        String responseString;
                        // Keeps the first response's status and body. They are replaced only when
                        // the second request fails. Example: if the JSON has no url, the listener
                        // gets an httpError for uri with status 200 and the first body.
                        statusCode = response.code();
                        responseString = response.body().string();
                        Rest.LoggingInterceptor.showLongString(responseString);
                        URIResponse uriResponse = gson.fromJson(responseString, new TypeToken<URIResponse>(){}.getType());
                        // An empty body reads as null: it is taken as a response without a url.
                        if (uriResponse == null) {
                            uriResponse = new URIResponse();
                        }
                        // Stores the url even when it is null, which clears the deep link set by
                        // an earlier call.
                        CommonSingleton.getInstance().setUriDeepLink(uriResponse.url);

                        Session session = SessionPrefs.getSession();
                        if (uriResponse.url != null) {
                            if (session != null && isApiServerUrl(uriResponse.url)) {
                                response = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PrivateHeaderRequest());
                            } else {
                                response = Rest.directRequest(uriResponse.url, new HTTPHeaderRequest.PublicHeaderRequest());
                            }

                            // Success returns early, so the failure call below never follows it.
                            if (response.code() == 200) {
                                // try to get shareable object
                                String body = response.body().string();
                                Rest.LoggingInterceptor.showLongString(body);
                                BaseDeepLink obj = BaseDeepLink.createBaseDeepLink(body);
                                onDeepLinkActionObjectListener.success(body, obj);
                                return;
                            } else {
                                statusCode = response.code();
                                responseString = response.body().string();
                                Rest.LoggingInterceptor.showLongString(responseString);
                            }
                        }

                        // The error always names the original uri, even when the status comes from
                        // the second request.
                        onDeepLinkActionObjectListener.failure(ENetworkError.httpError(uri, statusCode, responseString));
                    } else {
                        // A non-200 first response is reported with the Response object itself.
                        onDeepLinkActionObjectListener.failure(ENetworkError.httpError(uri, response));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only I/O errors clear the stored deep link; JSON parse errors leave it set.
                    CommonSingleton.getInstance().setUriDeepLink(null);
                    onDeepLinkActionObjectListener.failure(ENetworkError.networkError(uri, e));
                } catch (JsonParseException e) {
                    onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(uri, e));
                }
            }
        });
    }

    public interface OnDeepLinkActionObjectListener {
        void success(String dataResponse, BaseDeepLink obj);
        void failure(ENetworkError e);
    }

    /**
     * One instance serves each getActionByDeepLink call. attempt counts network retries for that
     * call only.
     */
    private class DirectRequestActionByDeepLink implements Rest.OnDirectRequestListener {

        private String url;
        private HTTPHeaderRequest.ExtendHeaderRequest header;
        private OnDeepLinkActionObjectListener onDeepLinkActionObjectListener;
        private int attempt = 0;

        public DirectRequestActionByDeepLink(String url, HTTPHeaderRequest.ExtendHeaderRequest header, OnDeepLinkActionObjectListener onDeepLinkActionObjectListener) {
            this.url = url;
            this.header = header;
            this.onDeepLinkActionObjectListener = onDeepLinkActionObjectListener;
        }

        @Override
        public void success(Response response) {
            try {
                // Errors while reading the body are reported as unexpected and are not retried.
                String body = response.body().string();
                BaseDeepLink obj = BaseDeepLink.createBaseDeepLink(body);

                onDeepLinkActionObjectListener.success(body, obj);
            } catch (IOException e) {
                e.printStackTrace();
                onDeepLinkActionObjectListener.failure(ENetworkError.unexpectedError(url, e));
            }

        }

        @Override
        public void failure(ENetworkError error) {

            // Only NETWORK errors retry. On the first network failure attempt goes from 0 to 1 and
            // the same url, header and listener are requested again. On the second, attempt goes
            // to 2 and the error reaches the listener. HTTP errors are passed on at once.
            if (error.getKind() == ENetworkError.Kind.NETWORK) {
                if(attempt < 1) {
                    // go for second attempt, try to fetch "Direct Link"
                    attempt++;
                    Rest.directRequest(url, header, this);
                    return;
                }
                attempt++;
            }
            onDeepLinkActionObjectListener.failure(error);
        }
    }
}
