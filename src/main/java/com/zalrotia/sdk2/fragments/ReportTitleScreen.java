/*
 * Builds one text field per photo in sortedPhotos, prefilled from the presenter's captions by
 * position, and writes each edit straight back with setCaption. Because captions are keyed by
 * position, a text stays with its slot rather than with a particular photo.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

/**
 * Wizard step 4: a description (caption) for each photo of the report.
 */
public class ReportTitleScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportPresenter presenter = ReportPresenter.getInstance();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // One field per position of the arranged order; sortedPhotos must be set.
        for (int i = 0; i < presenter.sortedPhotos.size(); i++) {
            // Copied into a final local so the listener captures this iteration's index.
            final int position = i;
            EditText etCaption = new EditText(getContext());
            etCaption.setHint(getString(R.string.report_photo_caption, i + 1));
            // setText runs before the watcher is added, so prefilling writes nothing back.
            etCaption.setText(presenter.getCaption(i));
            etCaption.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every change stores the field's whole current text; setCaption pads the list
                    // when this position lies beyond it.
                    presenter.setCaption(position, s.toString());
                }
            });
            root.addView(etCaption);
        }
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(root);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReportUpdate.post();
    }
}
