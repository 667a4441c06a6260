/*
 * Resolves which API server the app talks to for an enterprise name or a self-service customer
 * name, and reports the answer through a Retrofit callback. When auth is disabled in the
 * configuration, the configured API server becomes both the work and the root end point at once,
 * on the calling thread. Otherwise the lookup goes to the production or staging call of the auth
 * service, as the configuration says. AuthCallback compares the answer with the end points already
 * stored in Rest, then resets RestManager's services before passing the result on.
 */
package restmodule.net.rest;

import android.text.TextUtils;

import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk.utils.Log;

import restmodule.models.AuthService;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.RestManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RestAuthService extends Rest {

    public final String TAG = RestAuthService.class.getName();

    public static final String AUTH_SERVICE_URL = "https://auth.zalrotia.com";

    private IRestApi.IAuthService service;

    public RestAuthService() {

        // This overload is given the fixed auth URL as its base, so lookups do not depend on the
        // end point they are used to set. The false flag matches RestPublic's public service.
        service = createThreadService(AUTH_SERVICE_URL,
                IRestApi.IAuthService.class, false,
                uiHTTPNormalClient, Rest.LOG_LEVEL);

    }

    public void getEnterpriseEndPoint(String enterpriseName, Callback<AuthService> auth) {
        if (!CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            Log.d(TAG, "AuthService is disabled. Set current end point:" + CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server);
            String endPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            Rest.updateEndPoint(endPoint, endPoint);
            // The callback runs synchronously with a null Response, so callers must handle a null
            // response.
            auth.success(new AuthService(endPoint, endPoint), null);
            return;
        }
        if(CommonSingleton.getInstance().getLvgConf().isProduction()) {
            service.getEnterpriseEndPointProduction(enterpriseName, new AuthCallback(auth));
        } else {
            service.getEnterpriseEndPointStaging(enterpriseName, new AuthCallback(auth));
        }
    }

    /**
     * Follows the same flow as getEnterpriseEndPoint but calls the self-service lookups.
     */
    public void getCustomerEndPoint(String customerName, Callback<AuthService> auth) {
        if (!CommonSingleton.getInstance().getLvgConf().isAuthEnabled()) {
            Log.d(TAG, "AuthService is disabled. Set current end point:" + CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server);
            String endPoint = CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server;
            Rest.updateEndPoint(endPoint, endPoint);
            auth.success(new AuthService(endPoint, endPoint), null);
            return;
        }
        if(CommonSingleton.getInstance().getLvgConf().isProduction()) {
            service.getSelfServiceEndPointProduction(customerName, new AuthCallback(auth));
        } else {
            service.getSelfServiceEndPointStaging(customerName, new AuthCallback(auth));
        }
    }

    private class AuthCallback implements Callback<AuthService> {

        private Callback<AuthService> auth;

        public AuthCallback(Callback<AuthService> auth) {
            this.auth = auth;
        }

        @Override
        public void success(AuthService authService, Response response) {
            Log.d(TAG, "AuthService is enabled. Set current end point:" + authService.getEnv().getWorkUrl());
            String oldEndPoint = Rest.getEndPoint();
            String oldRootEndPoint = Rest.getRootEndPoint();

            // On a first resolution nothing is stored yet, so both URLs are taken as returned.
            if (TextUtils.isEmpty(oldEndPoint) || TextUtils.isEmpty(oldRootEndPoint)) {
                Rest.updateEndPoint(authService.getEnv().getWorkUrl(), authService.getEnv().getRootUrl());
            } else {
                // Only URI authorities are compared. When the root authority differs, the stored
                // end points are left as they are here, and the result is marked with
                // setNeedResetData(true) for the caller to act on.
                if (!CommonUtils.compareURIAuthority(oldRootEndPoint, authService.getEnv().getRootUrl())) {
                    Log.i(TAG, "AuthService is enabled. Need reset all date");
                    authService.setNeedResetData(true);
                } else {
                    // Same root but a different work authority: both end points are updated and no
                    // reset flag is set. If both authorities match, nothing is updated even when
                    // the paths differ.
                    if (!CommonUtils.compareURIAuthority(oldEndPoint, authService.getEnv().getWorkUrl())) {
                        Log.i(TAG, "AuthService is enabled. Update work URL only");
                        Rest.updateEndPoint(authService.getEnv().getWorkUrl(), authService.getEnv().getRootUrl());
                    }
                }
            }

            // Runs after every branch of a successful lookup, including the reset case, and before
            // the caller's callback.
            RestManager.resetRestService();

            auth.success(authService, response);
        }

        @Override
        public void failure(RetrofitError error) {
            // Failures pass straight through and leave the stored end points untouched.
            auth.failure(error);
        }
    }

}
