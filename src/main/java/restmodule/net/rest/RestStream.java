/*
 * Blocking wrapper over the IRestApi.IStream service. The constructor builds the service once with
 * srvHTTPLongOperationClient, and each method forwards its arguments to the matching call and
 * returns that call's result.
 */
package restmodule.net.rest;

import com.google.gson.JsonObject;
import com.zalrotia.sdk.utils.DateUtilities;

import java.util.Date;

import restmodule.models.Demonstration;
import restmodule.models.Video;
import restmodule.net.IRestApi;
import restmodule.net.Rest;

/**
 * Live-stream calls: a demonstration (stream session) for a ticket, then the video to publish.
 * Blocking; they run on a worker thread.
 */
public class RestStream extends Rest {

    private IRestApi.IStream service;

    public RestStream() {
        service = createThreadService(IRestApi.IStream.class, true, srvHTTPLongOperationClient, LOG_LEVEL);
    }

    public Demonstration createDemonstration(int ticketId, Date startedAt) {
        // The start time goes out as the string made by DateUtilities.getDateTimeAsISOString, not
        // as a Date.
        return service.createDemonstration(ticketId, DateUtilities.getDateTimeAsISOString(startedAt));
    }

    public Video createVideo(Video video) {
        return service.createVideo(video);
    }

    public JsonObject heartbeat(String videoUUID, long streamDuration) {
        // streamDuration is passed through as given; no unit conversion happens here.
        return service.heartbeat(videoUUID, streamDuration);
    }

    public void streamEvent(int demonstrationId, String videoUUID, String reason) {
        service.streamEvent(demonstrationId, videoUUID, reason);
    }
}
