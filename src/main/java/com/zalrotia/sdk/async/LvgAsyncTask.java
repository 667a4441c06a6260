package com.zalrotia.sdk.async;

import com.zalrotia.sdk.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a piece of work off the main thread once execute() is called. A failure is logged.
 */
public class LvgAsyncTask<T> {

    private static final String TAG = LvgAsyncTask.class.getSimpleName();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Callable<T> work;

    public LvgAsyncTask(Callable<T> work) {
        this.work = work;
    }

    public void execute() {
        EXECUTOR.execute(() -> {
            try {
                work.call();
            } catch (Exception e) {
                Log.e(TAG, "execute() failed: " + e);
            }
        });
    }
}
