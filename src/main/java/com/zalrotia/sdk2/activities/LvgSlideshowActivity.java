/*
 * starter keeps the ticket in a static field and passes the start index in the Intent. onCreate
 * closes the screen when no ticket is set; otherwise it shows that photo and moves on by one on
 * every tap.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.utils.ImageUtils;
import com.zalrotia.sdk2.R;

import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.photos.Photo;

/**
 * Full-screen photos of a ticket, starting at the tapped one; a tap on the photo shows the next.
 */
public class LvgSlideshowActivity extends AppCompatActivity {

    private static final String EXTRA_POSITION = "position";
    private static TicketDetailed ticketDetailed;

    private int position;

    public static void starter(AppCompatActivity activity, TicketDetailed td, int position) {
        ticketDetailed = td;
        Intent intent = new Intent(activity, LvgSlideshowActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a ticket set by starter there is nothing to show, so the screen closes.
        if (ticketDetailed == null) {
            finish();
            return;
        }
        setContentView(R.layout.lvg_slideshow_activity);
        // A missing extra starts at the first photo.
        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        findViewById(R.id.ivSlide).setOnClickListener(v -> {
            // Modulo wraps after the last photo: with 3 photos, taps go 0, 1, 2, 0.
            position = (position + 1) % ticketDetailed.getPhotosCollection().size();
            showPhoto();
        });
        showPhoto();
    }

    private void showPhoto() {
        List<Photo> photos = ticketDetailed.getPhotosCollection();
        ((TextView) findViewById(R.id.tvSlideCounter)).setText(getString(R.string.slideshow_counter, position + 1, photos.size()));
        ImageUtils.loadImage((ImageView) findViewById(R.id.ivSlide), photos.get(position).getUrl());
    }
}
