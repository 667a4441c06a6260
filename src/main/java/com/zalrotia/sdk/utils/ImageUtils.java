/*
 * Every loader here builds its request through load, which turns a path into a request on one
 * shared Picasso instance made on first use. The avatar loader first asks its callback for a
 * locally stored upload; when that file is still there it is shown and nothing else loads.
 * Otherwise the server's avatar loads, and only after it is shown is the callback told to clear
 * the local path, so later calls use the server copy. preload only warms Picasso's cache, with no
 * view.
 */
package com.zalrotia.sdk.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.zalrotia.sdk.LvgApplication;

import java.io.File;

import de.hdodenhof.circleimageview.CircleImageView;
import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Ticket;

/**
 * Loads avatars, thumbnails and local pictures with Picasso.
 */
public class ImageUtils {
    /**
     * Built by getPicasso and shared by every load in this class; VideoPicasso keeps its own
     * instance.
     */
    private static Picasso picasso;

    /**
     * Supplies the picture just uploaded as the avatar, shown until the server's copy loads.
     */
    public interface OnProfileAvatarCallback {
        String provideInternalAvatarPath();

        void clearInternalAvatarPath();
    }

    /**
     * Synchronized so two threads calling this at the same moment still build a single instance.
     */
    private static synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(LvgApplication.getContext()).build();
        }
        return picasso;
    }

    /**
     * A local path or an http(s) address; empty loads nothing (the placeholder).
     */
    private static RequestCreator load(String path) {
        // TextUtils.isEmpty is true for both null and "".
        if (TextUtils.isEmpty(path)) {
            // The cast picks the String overload, since a bare null would match several load
            // overloads.
            return getPicasso().load((String) null);
        }
        // Only these two prefixes go to the network; any other string, including other URI forms,
        // is read as a file path.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return getPicasso().load(path);
        }
        return getPicasso().load(new File(path));
    }

    public static void loadProfileAvatar(ImageView imageView, UserProfile profile, @DrawableRes int placeholder,
                                         final OnProfileAvatarCallback callback) {
        String localPath = callback.provideInternalAvatarPath();
        // A path whose file has since been deleted falls through to the server avatar.
        if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
            load(localPath).placeholder(placeholder).error(placeholder).into(imageView);
            return;
        }
        load(profile.getAvatarUrl()).placeholder(placeholder).error(placeholder).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Cleared only after a successful server load, so a failed one keeps the local
                // picture for the next call.
                callback.clearInternalAvatarPath();
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    public static void loadSmallUserAvatar(CircleImageView imageView, UserProfile profile,
                                           @DrawableRes int placeholder, @DrawableRes int error) {
        // A null profile gives a null path, so only the placeholder shows.
        load(profile == null ? null : profile.getAvatarUrl()).placeholder(placeholder).error(error).into(imageView);
    }

    public static void preload(UserProfile profile) {
        if (!TextUtils.isEmpty(profile.getAvatarUrl())) {
            load(profile.getAvatarUrl()).fetch();
        }
    }

    public static void loadTicketThumb(ImageView imageView, Ticket ticket) {
        // The locally made thumbnail wins over the server's address whenever it is set.
        load(!TextUtils.isEmpty(ticket.localThumbnail) ? ticket.localThumbnail : ticket.getThumbnailUrl()).into(imageView);
    }

    public static void loadImage(ImageView imageView, String path) {
        load(path).into(imageView);
    }

    public static void loadImage(ImageView imageView, String path, int width, int height, @DrawableRes int error) {
        RequestCreator request = load(path).error(error);
        // Resizing needs both sizes positive; centerInside keeps the aspect ratio inside the box.
        if (width > 0 && height > 0) {
            request.resize(width, height).centerInside();
        }
        request.into(imageView);
    }
}
