/*
 * Carries the camera-screen options from the caller to the screen. The caller fills them through
 * Builder and attaches them to an Intent with attachToIntent, which writes the whole object,
 * including userProfile and streamSdkType, as one Gson JSON string under a single extra. The
 * screen reads it back with fromIntent and reads the getters. The getters return values exactly as
 * set, and each visibility is an android.view.View constant that LvgBaseStreamActivity passes
 * straight to setVisibility.
 */
package com.zalrotia.sdk;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.profile.UserProfile;

/**
 * How a caller wants the camera screen: which buttons show, an optional title and hint message,
 * photos as attachments, and flags (1 = opened by a call). It travels in the intent as JSON.
 */
public class StreamActivityConf {

    /**
     * This is the only extra key, so writing the extra and reading it back must both use this
     * constant.
     */
    private static final String EXTRA = "StreamActivityConf";

    public enum StreamSdkType {
        SDK2_STREAM, SDK3_STREAM
    }

    /**
     * The field defaults below apply to a freshly built conf. They also apply on reading, because
     * Gson creates the object through the no-argument constructor and keeps a default for any
     * field the JSON lacks.
     */
    private StreamSdkType streamSdkType = StreamSdkType.SDK3_STREAM;
    private String pictureTag;
    private UserProfile userProfile;
    /**
     * addFlag keeps duplicates, which does not matter because flags are only ever tested with
     * contains.
     */
    private List<Integer> flags = new ArrayList<>();
    private int speedTestVisibility = View.VISIBLE;
    private int pitchGaugeVisibility = View.VISIBLE;
    private int sharedVisibility = View.VISIBLE;
    private int startStreamVisibility = View.VISIBLE;
    private int infoVisibility = View.VISIBLE;
    private boolean takePhotoAsAttachment;
    /**
     * This is in milliseconds, and only a value above 0 makes the message go away by itself.
     */
    private int showMessageTime;
    private String message;
    private String title;
    private boolean photoButtonBackgroundEnabled;

    public void attachToIntent(Intent intent) {
        intent.putExtra(EXTRA, new Gson().toJson(this));
    }

    /**
     * The conf attached to the intent, or null when there is none.
     */
    public static StreamActivityConf fromIntent(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA);
        return json == null ? null : new Gson().fromJson(json, StreamActivityConf.class);
    }

    /**
     * The int is boxed to an Integer, and List.contains compares by equals, so a flag added as 1
     * is found again after the Gson round trip.
     */
    public boolean isContainFlag(int flag) {
        return flags.contains(flag);
    }

    public String getPictureTag() {
        return pictureTag;
    }

    public int getSpeedTestVisibility() {
        return speedTestVisibility;
    }

    public int getPitchGaugeVisibility() {
        return pitchGaugeVisibility;
    }

    public int getSharedVisibility() {
        return sharedVisibility;
    }

    public int getStartStreamVisibility() {
        return startStreamVisibility;
    }

    public int getInfoVisibility() {
        return infoVisibility;
    }

    public boolean isTakePhotoAsAttachment() {
        return takePhotoAsAttachment;
    }

    public int getShowMessageTime() {
        return showMessageTime;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPhotoButtonBackgroundEnabled() {
        return photoButtonBackgroundEnabled;
    }

    /**
     * The fields of the outer class are set directly, because Builder is nested and can reach its
     * private fields.
     */
    public static class Builder {
        /**
         * There is one conf per builder, and build hands out this same instance. Setters called on
         * the builder after build therefore still change the conf that was returned.
         */
        private final StreamActivityConf conf = new StreamActivityConf();

        public Builder setStreamSdkType(StreamSdkType type) {
            conf.streamSdkType = type;
            return this;
        }

        public Builder setPictureTag(String pictureTag) {
            conf.pictureTag = pictureTag;
            return this;
        }

        public Builder setUserProfile(UserProfile userProfile) {
            conf.userProfile = userProfile;
            return this;
        }

        /**
         * Flags are cumulative: each call adds one more entry to the list, and nothing removes an
         * entry.
         */
        public Builder addFlag(int flag) {
            conf.flags.add(flag);
            return this;
        }

        public Builder setSpeedTestVisibility(int visibility) {
            conf.speedTestVisibility = visibility;
            return this;
        }

        public Builder setPitchGaugeVisibility(int visibility) {
            conf.pitchGaugeVisibility = visibility;
            return this;
        }

        public Builder setSharedVisibility(int visibility) {
            conf.sharedVisibility = visibility;
            return this;
        }

        public Builder setStartStreamVisibility(int visibility) {
            conf.startStreamVisibility = visibility;
            return this;
        }

        public Builder setInfoVisibility(int visibility) {
            conf.infoVisibility = visibility;
            return this;
        }

        public Builder setTakePhotoAsAttachment(boolean takePhotoAsAttachment) {
            conf.takePhotoAsAttachment = takePhotoAsAttachment;
            return this;
        }

        /**
         * A value of 0 or less leaves the message on screen until something else dismisses it.
         */
        public Builder setShowMessageTime(int millis) {
            conf.showMessageTime = millis;
            return this;
        }

        public Builder setMessage(String message) {
            conf.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            conf.title = title;
            return this;
        }

        public Builder setPhotoButtonBackgroundEnabled(boolean enabled) {
            conf.photoButtonBackgroundEnabled = enabled;
            return this;
        }

        /**
         * There is no validation, so the visibility values and strings pass through as given.
         */
        public StreamActivityConf build() {
            return conf;
        }
    }
}
