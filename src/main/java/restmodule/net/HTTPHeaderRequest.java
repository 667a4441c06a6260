/*
 * Defines Retrofit RequestInterceptor classes that each fill a header map, mostly in their
 * constructors, and copy every entry onto each outgoing request. ExtendHeaderRequest owns the map
 * and the copying. SimpleHeaderRequest adds app name, version and user agent, PublicHeaderRequest
 * adds the API token on top, and PrivateHeaderRequest adds session credentials that it reloads
 * before every request. JSONHeaderRequest extends the base directly, so it sends only its two JSON
 * headers. Superclass constructors run first, so when a subclass puts the same name, its value
 * wins.
 */
package restmodule.net;

import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import restmodule.models.Session;

import retrofit.RequestInterceptor;

/**
 * Custom headers for requests to the server.
 */
public class HTTPHeaderRequest {

    public static class PublicHeaderRequest extends SimpleHeaderRequest {

        public PublicHeaderRequest() {
            headers.put("Zalrotia-Api-Token", CommonSingleton.getInstance().getAppSetting().getApiToken());
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }

    public static class JSONHeaderRequest extends ExtendHeaderRequest {

        public JSONHeaderRequest() {
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
        }

    }

    public static class ExtendHeaderRequest implements RequestInterceptor {

        /**
         * Package-visible so subclasses can write into it. Keyed by header name, so putting a name
         * again replaces its value and only one value per name is sent. HashMap gives no fixed
         * order.
         */
        Map<String, String> headers = new HashMap<String, String>();

        /**
         * Returns the live map, so changes made through it affect later requests.
         */
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public void intercept(RequestFacade request) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    public static class SimpleHeaderRequest extends ExtendHeaderRequest {

        public SimpleHeaderRequest() {
            // These values are read once here, so the app name, version code and Accept value stay
            // as they were when the interceptor was created.
            String applicationName = String.format("%s %s (%s)", CommonUtils.getAppName(), CommonSingleton.getInstance().getVersionCode(), "Android");
            headers.put("Accept", CommonSingleton.getInstance().getLvgConf().getAPIServerConf().apiVersion.getAPIValue());
            headers.put("Zalrotia-Application", applicationName);
            headers.put("Zalrotia-Api-Version", "1.2.0");
            headers.put("User-Agent", CommonUtils.getUserAgent());
        }

        @Override
        public void intercept(RequestFacade request) {
            super.intercept(request);
        }
    }

    public static class PrivateHeaderRequest extends PublicHeaderRequest {

        public PrivateHeaderRequest() {
            setupCredentialsSession();
        }

        @Override
        public void intercept(RequestFacade request) {
            // Credentials are reloaded before the headers are copied, so a login or logout since
            // the last request shows up. The constructor call alone would leave the values from
            // creation time.
            setupCredentialsSession();
            super.intercept(request);
        }

        /**
         * Mirrors the stored session. With a session, the auth key and token are set, and each
         * self-service header is set or removed depending on whether its value is null. Without a
         * session, all four are removed, so no old credentials stay in the map.
         */
        void setupCredentialsSession() {
            Session session = SessionPrefs.getSession();
            if (session != null) {
                headers.put("Zalrotia-Auth-Key", session.getEmail());
                headers.put("Zalrotia-Auth-Token", session.getToken());
                if (session.getSelfServiceAuthKey() != null) {
                    headers.put("Self-Service-Auth-Key", session.getSelfServiceAuthKey());
                } else {
                    headers.remove("Self-Service-Auth-Key");
                }
                if (session.getSelfServiceAuthToken() != null) {
                    headers.put("Self-Service-Auth-Token", session.getSelfServiceAuthToken());
                } else {
                    headers.remove("Self-Service-Auth-Token");
                }
            } else {
                headers.remove("Zalrotia-Auth-Key");
                headers.remove("Zalrotia-Auth-Token");
                headers.remove("Self-Service-Auth-Key");
                headers.remove("Self-Service-Auth-Token");
            }
        }

        /**
         * Any name can be added, but the four credential names are rewritten by
         * setupCredentialsSession on the next request.
         */
        public void addHeader(String headerName, String headerValue) {
            headers.put(headerName, headerValue);
        }

        public void removeHeader(String headerName) {
            headers.remove(headerName);
        }
    }

}
