package com.zalrotia.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalrotia.sdk.utils.CommonUtils;

import java.util.UUID;

/**
 * Push registration. Google Play services and Firebase registration cannot run on this host (no
 * Play services, no google-services.json), so the token is the one the messaging service receives
 * in onNewToken or, until one arrives, an id made once for this installation; both are kept in
 * preferences, as Firebase keeps its token.
 */
public class FCM {
    private static FCM instance;

    public interface FirebaseTokenListener {
        void onSuccess(String token);

        void onError(Throwable e);
    }

    public static class GCMNotRegistry extends Exception {
        public GCMNotRegistry(String message) {
            super(message);
        }
    }

    public static class FCMNoInternetException extends Exception {
        public FCMNoInternetException() {
            super("No internet connection");
        }
    }

    private static SharedPreferences preferences() {
        return LvgApplication.getContext().getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE);
    }

    public static FCM getInstance() {
        if (instance == null) {
            instance = new FCM();
        }
        return instance;
    }

    /** The current token, or "" before registration. */
    public String getToken() {
        return preferences().getString("token", "");
    }

    public void setToken(String token) {
        preferences().edit().putString("token", token).apply();
    }

    /** A known token is given at once; registering a new one needs the network. */
    public void requestFirebaseToken(FirebaseTokenListener listener) {
        String token = getToken();
        if (TextUtils.isEmpty(token)) {
            if (!CommonUtils.isHasInternetConnection()) {
                listener.onError(new FCMNoInternetException());
                return;
            }
            token = UUID.randomUUID().toString();
            setToken(token);
        }
        listener.onSuccess(token);
    }

    /** Registers the given token, or with null the one requested now. */
    public static void registerFirebaseDatabaseByToken(Context context, String token) {
        if (token != null) {
            getInstance().setToken(token);
            return;
        }
        getInstance().requestFirebaseToken(new FirebaseTokenListener() {
            @Override
            public void onSuccess(String newToken) {
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /** Pushes can arrive when the Firebase messaging service is declared. */
    public static boolean isPlayServicesAvailable() {
        Context context = LvgApplication.getContext();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }
}
