/*
 * Shows the URL from the posted report's result as selectable text, with an empty value when there
 * is none, and a Close button. Closing drops the shared presenter state before finishing the
 * activity, so the next wizard starts empty.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

/**
 * Last step: the posted report's link, and closing the wizard.
 */
public class ReportShareScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportPresenter presenter = ReportPresenter.getInstance();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView tvResult = new TextView(getContext());
        // Selectable so the link can be copied.
        tvResult.setTextIsSelectable(true);
        tvResult.setText(getString(R.string.report_created,
                presenter.reportResult != null && presenter.reportResult.getUrl() != null ? presenter.reportResult.getUrl() : ""));
        root.addView(tvResult);
        Button btnClose = new Button(getContext());
        btnClose.setText(R.string.CLOSE);
        btnClose.setOnClickListener(v -> menuClose());
        root.addView(btnClose);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReportUpdate.post();
    }

    /**
     * Closes the wizard; its state is dropped.
     */
    public void menuClose() {
        ReportPresenter.clear();
        // The fragment may already be detached, in which case only the state is cleared.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
