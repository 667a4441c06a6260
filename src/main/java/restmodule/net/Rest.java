package restmodule.net;

import android.text.TextUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.activities.events.EventAlert;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import restmodule.ENetworkError;
import restmodule.models.BaseModel;
import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

/**
 * Base of the REST classes: the HTTP clients, the API endpoint, and the Retrofit services built
 * on them with the app's headers. Callbacks of the services run on the main thread.
 */
public class Rest {

    private static final String TAG = "Rest";

    public static RestAdapter.LogLevel LOG_LEVEL = RestAdapter.LogLevel.BASIC;
    public static RestAdapter.LogLevel LOG_LEVEL_VOIP = RestAdapter.LogLevel.BASIC;

    private static final OkHttpClient normalClient = createClient(30);
    private static final OkHttpClient longOperationClient = createClient(120);
    private static final OkHttpClient criticalClient = createClient(10);

    /**
     * Screens' requests.
     */
    public static Client uiHTTPNormalClient = new OkClient(normalClient);
    /**
     * Uploads and sync work, which may take long.
     */
    public static Client srvHTTPLongOperationClient = new OkClient(longOperationClient);
    /**
     * Calls that must answer fast or fail (VoIP).
     */
    public static Client uiHTTPCriticalClient = new OkClient(criticalClient);

    private static String endPoint;
    private static String rootEndPoint;

    /**
     * Read on each request, so services made before an endpoint change use the new one.
     */
    private static final Endpoint currentEndPoint = new Endpoint() {
        @Override
        public String getUrl() {
            return endPoint;
        }

        @Override
        public String getName() {
            return "api";
        }
    };

    private static OkHttpClient createClient(int timeoutSeconds) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setReadTimeout(timeoutSeconds, TimeUnit.SECONDS);
        client.setWriteTimeout(timeoutSeconds, TimeUnit.SECONDS);
        return client;
    }

    /**
     * With the auth service disabled the configured API server is the endpoint; otherwise
     * RestAuthService sets it once looked up.
     */
    public static void init() {
        LvgConf conf = CommonSingleton.getInstance().getLvgConf();
        if (conf != null && !conf.isAuthEnabled() && conf.getAPIServerConf() != null) {
            updateEndPoint(conf.getAPIServerConf().server, conf.getAPIServerConf().server);
        }
    }

    public static void updateEndPoint(String work, String root) {
        endPoint = work;
        rootEndPoint = root;
    }

    public static String getEndPoint() {
        return endPoint;
    }

    public static String getRootEndPoint() {
        return rootEndPoint;
    }

    public <T> T createThreadService(Class<T> service, boolean withAuth, Client client, RestAdapter.LogLevel logLevel) {
        return createService(currentEndPoint, service, withAuth, client, logLevel);
    }

    public <T> T createThreadService(String baseUrl, Class<T> service, boolean withAuth, Client client, RestAdapter.LogLevel logLevel) {
        return createService(Endpoints.newFixedEndpoint(baseUrl), service, withAuth, client, logLevel);
    }

    /**
     * withAuth true sends the session's auth headers (PrivateHeaderRequest), false only the API
     * token (PublicHeaderRequest).
     */
    private static <T> T createService(Endpoint endpoint, final Class<T> service, boolean withAuth, Client client, RestAdapter.LogLevel logLevel) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setClient(client)
                .setConverter(new GsonRxConverter())
                .setRequestInterceptor(withAuth ? new HTTPHeaderRequest.PrivateHeaderRequest() : new HTTPHeaderRequest.PublicHeaderRequest())
                .setLogLevel(logLevel)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        android.util.Log.d(TAG, message);
                    }
                })
                .build();
        final T retrofitService = adapter.create(service);
        // Retrofit 1.9 knows no io.reactivex.Observable: such a method is made a blocking call
        // (its body read by GsonRxConverter), deferred until the Observable is subscribed.
        Object wrapped = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getReturnType() == Observable.class) {
                return Observable.defer(() -> {
                    try {
                        return (Observable<?>) method.invoke(retrofitService, args);
                    } catch (InvocationTargetException e) {
                        return Observable.error(e.getCause());
                    }
                });
            }
            try {
                return method.invoke(retrofitService, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
        return service.cast(wrapped);
    }

    /**
     * Gson converter with the app's Gson; a body read as Observable<T> is read as T and handed
     * back as an Observable of it.
     */
    private static class GsonRxConverter extends GsonConverter {
        GsonRxConverter() {
            super(BaseModel.getGson());
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Observable.class) {
                return Observable.just(super.fromBody(body, ((ParameterizedType) type).getActualTypeArguments()[0]));
            }
            return super.fromBody(body, type);
        }
    }

    public String getAppName() {
        return CommonUtils.getAppName();
    }

    public String getOSName() {
        return "Android";
    }

    public String getAppVersion() {
        return CommonUtils.getVersionName();
    }

    public String getAppId() {
        return CommonUtils.getAppId();
    }

    public String getDeviceUUID() {
        return CommonUtils.getDeviceUUID();
    }

    /**
     * Tells the user about a failed request, on the screen in front.
     */
    public static void processUIError(RetrofitError error) {
        String message;
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            message = "No connection to the server. Please check your internet connection.";
        } else if (error.getResponse() != null) {
            message = "Server error " + error.getResponse().getStatus() + ": " + error.getResponse().getReason();
        } else {
            message = "Request failed: " + error.getMessage();
        }
        EventAlert.message(message);
    }

    private static Request buildRequest(String url, HTTPHeaderRequest.ExtendHeaderRequest header) {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> entry : header.getHeaders().entrySet()) {
            if (!TextUtils.isEmpty(entry.getValue())) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * A GET of an absolute URL with the given headers, outside Retrofit. The listener is called
     * on OkHttp's thread: success for a 2xx answer, failure otherwise.
     */
    public static void directRequest(final String url, HTTPHeaderRequest.ExtendHeaderRequest header, final OnDirectRequestListener listener) {
        Call call;
        try {
            call = normalClient.newCall(buildRequest(url, header));
        } catch (RuntimeException e) {
            listener.failure(ENetworkError.unexpectedError(url, e));
            return;
        }
        call.enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                listener.failure(ENetworkError.networkError(url, e));
            }

            @Override
            public void onResponse(Response response) {
                if (response.isSuccessful()) {
                    listener.success(response);
                } else {
                    listener.failure(ENetworkError.httpError(url, response));
                }
            }
        });
    }

    /**
     * A blocking GET of an absolute URL with the given headers.
     */
    public static Response directRequest(String url, HTTPHeaderRequest.ExtendHeaderRequest header) throws IOException {
        return normalClient.newCall(buildRequest(url, header)).execute();
    }

    public interface OnDirectRequestListener {
        void success(Response response);

        void failure(ENetworkError error);
    }

    /**
     * Logs long texts (such as response bodies) in parts that fit the log.
     */
    public static class LoggingInterceptor {
        public static void showLongString(String text) {
            if (text == null) {
                return;
            }
            for (int i = 0; i < text.length(); i += 4000) {
                android.util.Log.d(TAG, text.substring(i, Math.min(text.length(), i + 4000)));
            }
        }
    }
}
