/*
 * onCreate sets the shared toolbar layout, makes its toolbar the action bar, then inflates the
 * subclass layout into the content container. The home arrow shows only after enableBackArrow, and
 * it then acts as Back.
 */
package com.zalrotia.sdk2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.widget.Toolbar;

import com.zalrotia.sdk2.R;

/**
 * A screen with a toolbar as its action bar above the subclass's layout, which is in place when
 * super.onCreate returns.
 */
public abstract class LvgToolbarActivity extends LvgAbstractActivity {

    @LayoutRes
    protected abstract int obtainResLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lvg_toolbar_activity);
        Toolbar toolbar = findViewById(R.id.lvg_toolbar);
        setSupportActionBar(toolbar);
        ViewGroup content = findViewById(R.id.lvg_toolbar_content);
        // attachToRoot true adds the layout to the container at once, so subclasses can find its
        // views right after super.onCreate.
        getLayoutInflater().inflate(obtainResLayoutId(), content, true);
    }

    protected void enableBackArrow() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like Back, returning to the previous screen rather than to a
            // declared parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
