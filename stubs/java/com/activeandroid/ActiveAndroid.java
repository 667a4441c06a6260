// Stand-in for the ActiveAndroid ORM (com.activeandroid.ActiveAndroid), which no registry serves:
// opens one SQLite database through android.database.sqlite, creates the tables of the registered
// models and keeps loaded rows in an identity cache, as the library does.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one process-wide database: initialize first disposes any earlier database, tables and
 * cache, then creates one table per model class, and getDatabase throws until that has happened.
 * Loaded models are cached under the key "class name@id" in an access-ordered map that evicts the
 * least recently used entry once it holds more than 1024.
 */
public final class ActiveAndroid {
    private static final int CACHE_SIZE = 1024;

    private static SQLiteDatabase sDatabase;
    private static final Map<Class<?>, TableInfo> sTables = new HashMap<>();
    private static final Map<String, Model> sCache = new LinkedHashMap<String, Model>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    private ActiveAndroid() {
    }

    @SafeVarargs
    public static synchronized void initialize(Context context, String databaseName,
                                               Class<? extends Model>... models) {
        dispose();
        sDatabase = context.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> model : models) {
            TableInfo info = new TableInfo(model);
            sTables.put(model, info);
            sDatabase.execSQL(info.getCreateSql());
        }
    }

    public static synchronized void dispose() {
        synchronized (sCache) {
            sCache.clear();
        }
        sTables.clear();
        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static synchronized TableInfo getTableInfo(Class<?> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            throw new IllegalArgumentException(type.getName() + " is not a registered model");
        }
        return info;
    }

    static Model getCached(Class<?> type, long id) {
        synchronized (sCache) {
            return sCache.get(type.getName() + "@" + id);
        }
    }

    static void cache(Model model) {
        synchronized (sCache) {
            sCache.put(model.getClass().getName() + "@" + model.getId(), model);
        }
    }

    static void uncache(Model model) {
        synchronized (sCache) {
            sCache.remove(model.getClass().getName() + "@" + model.getId());
        }
    }
}
