package com.zalrotia.sdk2.activities;

import com.zalrotia.sdk2.adapters.LvgBaseNotesAdapter;

/**
 * The notes screen of a ticket.
 */
public class LvgNotesViewActivity extends LvgBaseNotesViewActivity {

    @Override
    protected LvgBaseNotesAdapter provideAdapter() {
        return new LvgBaseNotesAdapter();
    }
}
