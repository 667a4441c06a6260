// Stand-in for ActiveAndroid's From clause (com.activeandroid.query.From), which no registry
// serves: where/and conditions with values bound as parameters, orderBy and limit, run on the
// database opened by ActiveAndroid.initialize.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArguments = new ArrayList<>();
    private String mOrderBy;
    private String mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * Conditions chain with AND; each one keeps its own parentheses.
     */
    public From where(String clause) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        return this;
    }

    public From where(String clause, Object... args) {
        return where(clause).addArguments(args);
    }

    public From and(String clause) {
        return where(clause);
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = String.valueOf(limit);
        return this;
    }

    private From addArguments(Object[] args) {
        for (Object arg : args) {
            mArguments.add(TableInfo.toSqlArgument(arg));
        }
        return this;
    }

    private String tail() {
        StringBuilder sql = new StringBuilder();
        if (mWhere.length() > 0) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        return sql.toString();
    }

    private String[] arguments() {
        return mArguments.toArray(new String[0]);
    }

    /**
     * The matching rows as models; for a Delete, removes them and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo info = ActiveAndroid.getTableInfo(mType);
        if (mDelete) {
            ActiveAndroid.getDatabase().execSQL("DELETE FROM " + info.getTableName() + tail(), arguments());
            // A Delete gives an empty list here, unlike ActiveAndroid's From, which returns null
            // after running a Delete.
            return new ArrayList<>();
        }
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM " + info.getTableName() + tail(), arguments());
        return info.processCursor(cursor);
    }

    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> list = execute();
        return list.isEmpty() ? null : list.get(0);
    }

    public int count() {
        TableInfo info = ActiveAndroid.getTableInfo(mType);
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(),
                "SELECT COUNT(*) FROM " + info.getTableName() + tail(), arguments());
    }
}
