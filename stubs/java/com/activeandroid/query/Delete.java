// Stand-in for ActiveAndroid's Delete query builder (com.activeandroid.query.Delete), which no
// registry serves: new Delete().from(Model class).where(...).execute() deletes the matching rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
