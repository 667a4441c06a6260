/*
 * One process-wide instance fans each reported error out to every registered observer, in
 * registration order. Observers are never removed, and with none registered an error goes nowhere.
 */
package com.zalrotia.sdk.error;

import com.zalrotia.sdk2.ErrorObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects the errors the SDK reports and passes each one to the registered observers.
 */
public class ErrorHandler {

    private static final ErrorHandler INSTANCE = new ErrorHandler();

    /**
     * A copy-on-write list lets observers be registered while setError is iterating.
     */
    private final List<ErrorObserver> observers = new CopyOnWriteArrayList<>();

    private ErrorHandler() {
    }

    public static ErrorHandler getInstance() {
        return INSTANCE;
    }

    public void registerObserver(ErrorObserver observer) {
        observers.add(observer);
    }

    public void setError(Throwable error, String message) {
        for (ErrorObserver observer : observers) {
            observer.onError(error, message);
        }
    }
}
