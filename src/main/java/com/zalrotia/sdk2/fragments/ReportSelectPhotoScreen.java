/*
 * Lists claimsPhotoList as rows of a thumbnail and a checkbox inside a scroll view, writing each
 * toggle straight to the presenter. Check states are read from the presenter when the view is
 * built, so returning to this step shows the earlier choices.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import restmodule.models.ticket.photos.Photo;

/**
 * Wizard step 2: the ticket's photos to put in the report.
 */
public class ReportSelectPhotoScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportPresenter presenter = ReportPresenter.getInstance();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int size = getResources().getDimensionPixelSize(R.dimen.report_photo_size);
        int number = 1;
        // claimsPhotoList must already have been filled by preparePhotoList; rows follow its
        // order.
        for (Photo photo : presenter.claimsPhotoList) {
            LinearLayout row = new LinearLayout(getContext());
            ImageView ivPhoto = new ImageView(getContext());
            row.addView(ivPhoto, new LinearLayout.LayoutParams(size, size));
            // Falls back to the full image URL when there is no thumbnail.
            ImageUtils.loadImage(ivPhoto, photo.getThumbnailUrl() != null ? photo.getThumbnailUrl() : photo.getUrl());
            CheckBox cbPhoto = new CheckBox(getContext());
            // Untitled photos are numbered from 1 in list order.
            cbPhoto.setText(photo.getTitle() != null ? photo.getTitle() : getString(R.string.report_photo_number, number));
            // Set before the listener is attached, so restoring the state does not call
            // setPhotoSelected.
            cbPhoto.setChecked(presenter.isPhotoSelected(photo));
            // Each toggle removes the photo or moves it to the end of the selection, then posts a
            // refresh.
            cbPhoto.setOnCheckedChangeListener((v, isChecked) -> presenter.setPhotoSelected(photo, isChecked));
            row.addView(cbPhoto);
            root.addView(row);
            number++;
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
