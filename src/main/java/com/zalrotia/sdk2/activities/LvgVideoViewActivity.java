/*
 * Plays a list of videos handed over through the static fields, one after another in a single
 * VideoView. Each completion moves the index on and starts the next video, and playback simply
 * stops after the last one. The title and a "n of total" counter are shown above the player.
 */
package com.zalrotia.sdk2.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk2.R;

import java.util.List;

import restmodule.models.ticket.video.Video;

/**
 * Plays a group of videos one after the other (local files or the server's stream URLs).
 */
public class LvgVideoViewActivity extends AppCompatActivity {

    /**
     * Set by StartVideoViewActivity before this activity starts; when it is null or empty, the
     * screen closes at once.
     */
    static List<Video> videos;
    static String title;

    private VideoView videoView;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With nothing to play, the screen closes before the layout is inflated.
        if (videos == null || videos.isEmpty()) {
            finish();
            return;
        }
        setContentView(R.layout.lvg_video_view_activity);
        ((TextView) findViewById(R.id.tvVideoTitle)).setText(title);
        videoView = findViewById(R.id.videoView);
        videoView.setOnCompletionListener(mp -> {
            // Playback stops after the last video: with 3 videos, the completion at index 2 leaves
            // the player on that video.
            if (index + 1 < videos.size()) {
                index++;
                play();
            }
        });
        play();
    }

    private void play() {
        ((TextView) findViewById(R.id.tvVideoCounter)).setText(getString(R.string.slideshow_counter, index + 1, videos.size()));
        // Each video is played from its HLS playback URL.
        videoView.setVideoURI(Uri.parse(videos.get(index).getContent().getPlayback().getHlsUrl()));
        videoView.start();
    }
}
