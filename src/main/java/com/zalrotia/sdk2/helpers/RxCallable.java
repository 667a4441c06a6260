package com.zalrotia.sdk2.helpers;

import com.zalrotia.sdk.db.model.Claims;

import java.util.Date;
import java.util.concurrent.Callable;

import restmodule.models.Demonstration;
import restmodule.models.LvgSettings;
import restmodule.models.Video;
import restmodule.net.rest.RestPublic;
import restmodule.net.rest.RestStream;

/**
 * Callables for Rx chains: a ready value, or one blocking server call (a failure surfaces as the
 * RetrofitError the call throws).
 */
public class RxCallable<T> implements Callable<T> {
    private final T value;

    public RxCallable(T value) {
        this.value = value;
    }

    @Override
    public T call() {
        return value;
    }

    /** The server settings for an object ("ticket", id), or the global ones. */
    public static class GetSettings implements Callable<LvgSettings> {
        private final String objectType;
        private final Integer objectId;

        public GetSettings(String objectType, Integer objectId) {
            this.objectType = objectType;
            this.objectId = objectId;
        }

        @Override
        public LvgSettings call() {
            return new RestPublic().getSettings(objectType, objectId);
        }
    }

    /** A new demonstration (stream session) for the ticket, started at the given time. */
    public static class GetDemonstration implements Callable<Demonstration> {
        private final Claims ticket;
        private final Date startedAt;

        public GetDemonstration(Claims ticket, Date startedAt) {
            this.ticket = ticket;
            this.startedAt = startedAt;
        }

        @Override
        public Demonstration call() {
            return new RestStream().createDemonstration(ticket.getTicketId(), startedAt);
        }
    }

    /** The video to publish for a demonstration, created on the server. */
    public static class GetVideo implements Callable<Video> {
        private final Video video;

        public GetVideo(Video video) {
            this.video = video;
        }

        @Override
        public Video call() {
            return new RestStream().createVideo(video);
        }
    }
}
