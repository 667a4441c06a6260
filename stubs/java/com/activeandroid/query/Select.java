// Stand-in for ActiveAndroid's Select query builder (com.activeandroid.query.Select), which no
// registry serves: new Select().from(Model class) starts a SELECT of whole rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
