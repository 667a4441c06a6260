// Stand-in for ActiveAndroid's Model (com.activeandroid.Model), which no registry serves: a row of
// the table its subclass names with @Table; save() inserts or updates it, delete() removes it.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

public abstract class Model {
    // transient: Gson copies of models (sync task JSON) carry only the columns.
    private transient Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo info = ActiveAndroid.getTableInfo(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        ContentValues values = info.toValues(this);
        if (mId == null || db.update(info.getTableName(), values, info.getIdName() + "=?",
                new String[]{mId.toString()}) == 0) {
            if (mId != null) {
                values.put(info.getIdName(), mId);
            }
            mId = db.insert(info.getTableName(), null, values);
        }
        ActiveAndroid.cache(this);
        return mId;
    }

    public final void delete() {
        TableInfo info = ActiveAndroid.getTableInfo(getClass());
        ActiveAndroid.getDatabase().delete(info.getTableName(), info.getIdName() + "=?",
                new String[]{String.valueOf(mId)});
        ActiveAndroid.uncache(this);
    }

    static <T extends Model> T load(Class<T> type, long id) {
        Model cached = ActiveAndroid.getCached(type, id);
        if (cached != null) {
            return type.cast(cached);
        }
        TableInfo info = ActiveAndroid.getTableInfo(type);
        return new Select().from(type).where(info.getIdName() + "=?", id).executeSingle();
    }
}
