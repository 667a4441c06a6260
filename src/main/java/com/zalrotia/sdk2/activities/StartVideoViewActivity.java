/*
 * Hands the videos and a "#id" title to LvgVideoViewActivity through its static fields, then
 * starts it. The title is empty when the ticket has no id.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.video.Video;

/**
 * Opens the video player (LvgVideoViewActivity) for one group of a ticket's videos.
 */
public class StartVideoViewActivity {

    public static void starter(AppCompatActivity activity, TicketDetailed td, List<Video> videos) {
        // These must be set before startActivity, because the player reads them in onCreate.
        LvgVideoViewActivity.videos = videos;
        LvgVideoViewActivity.title = td.getId() != null ? "#" + td.getId() : "";
        activity.startActivity(new Intent(activity, LvgVideoViewActivity.class));
    }
}
