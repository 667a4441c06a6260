package com.zalrotia.sdk;

import android.content.Context;

/**
 * The API server the SDK talks to. The address and the API token are a setting in the app's
 * resources (api_server_url, api_server_&lt;tokenKey&gt;); the system property api.server.url,
 * when set, overrides the address.
 */
public class APIServerConfiguration {

    public static final String SERVER_URL_PROPERTY = "api.server.url";

    /**
     * API version sent as the Accept header of every request.
     */
    public enum APIVersion {
        V1("application/vnd.zalrotia.v1+json");

        private final String value;

        APIVersion(String value) {
            this.value = value;
        }

        public String getAPIValue() {
            return value;
        }
    }

    public static class ServerEnvironment {
        public final String token;
        public final APIServerConfiguration serverConf;

        ServerEnvironment(String token, APIServerConfiguration serverConf) {
            this.token = token;
            this.serverConf = serverConf;
        }
    }

    public final String server;
    public final APIVersion apiVersion;

    public APIServerConfiguration(String server, APIVersion apiVersion) {
        this.server = server;
        this.apiVersion = apiVersion;
    }

    /**
     * Every environment reads the same setting; the app's resources hold the one server it uses.
     *
     * @param tokenKey the name of the token setting: the string resource api_server_&lt;tokenKey&gt;
     */
    public static ServerEnvironment getServerEnvironment(Context context, String tokenKey, LvgConf.Environment environment) {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server == null || server.isEmpty()) {
            server = getString(context, "api_server_url");
        }
        String token = getString(context, "api_server_" + tokenKey);
        return new ServerEnvironment(token, new APIServerConfiguration(server, APIVersion.V1));
    }

    private static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
