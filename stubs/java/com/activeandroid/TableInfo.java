// Part of the ActiveAndroid stand-in (see ActiveAndroid.java): the table of one model class, read
// from its @Table and @Column annotations, and the mapping between field values and SQLite values.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private final Class<? extends Model> mType;
    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        Table table = type.getAnnotation(Table.class);
        mTableName = table.name();
        mIdName = table.id();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(field, column.name());
                }
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> column : mColumns.entrySet()) {
            sql.append(", ").append(column.getValue()).append(' ').append(sqlType(column.getKey().getType()));
        }
        return sql.append(')').toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<Field, String> column : mColumns.entrySet()) {
                Object value = column.getKey().get(model);
                String name = column.getValue();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Enum) {
                    values.put(name, ((Enum<?>) value).name());
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    values.put(name, (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load(Model model, Cursor cursor) throws IllegalAccessException {
        for (Map.Entry<Field, String> column : mColumns.entrySet()) {
            Field field = column.getKey();
            Class<?> type = field.getType();
            int index = cursor.getColumnIndex(column.getValue());
            if (index < 0) {
                continue;
            }
            if (cursor.isNull(index)) {
                if (!type.isPrimitive()) {
                    field.set(model, null);
                }
                continue;
            }
            Object value;
            if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == Date.class) {
                value = new Date(cursor.getLong(index));
            } else if (type.isEnum()) {
                value = Enum.valueOf((Class<Enum>) type, cursor.getString(index));
            } else if (Model.class.isAssignableFrom(type)) {
                value = Model.load((Class<? extends Model>) type, cursor.getLong(index));
            } else {
                throw new IllegalArgumentException("Unsupported column type " + type + " in " + mType);
            }
            field.set(model, value);
        }
    }

    /**
     * Turns every row of the cursor into a model, reusing the cached instance of a row already
     * loaded, and closes the cursor.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> processCursor(Cursor cursor) {
        List<T> list = new ArrayList<>();
        try {
            int idIndex = cursor.getColumnIndex(mIdName);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                Model model = ActiveAndroid.getCached(mType, id);
                if (model == null) {
                    model = mType.newInstance();
                    model.setId(id);
                    ActiveAndroid.cache(model);
                }
                load(model, cursor);
                list.add((T) model);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * A query argument as ActiveAndroid binds it: a model by its id, a date by its milliseconds, an
     * enum by its name, a boolean as 1 or 0, anything else by toString.
     */
    public static String toSqlArgument(Object arg) {
        if (arg instanceof Model) {
            return String.valueOf(((Model) arg).getId());
        } else if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        } else if (arg instanceof Enum) {
            return ((Enum<?>) arg).name();
        } else if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        }
        return arg.toString();
    }
}
