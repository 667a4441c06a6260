/*
 * One shared Picasso with an extra handler: requests whose URI scheme is "video" get the video's
 * thumbnail from the handler, and other requests go through Picasso's own handlers.
 */
package com.zalrotia.sdk.utils.picasso;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.zalrotia.sdk.LvgApplication;

/**
 * Picasso that also loads "video:&lt;path&gt;" URIs as the video's thumbnail.
 */
public class VideoPicasso {

    private static Picasso instance;

    /**
     * Synchronized so the instance and its handler are built only once.
     */
    public static synchronized Picasso get() {
        if (instance == null) {
            instance = new Picasso.Builder(LvgApplication.getContext())
                    .addRequestHandler(new VideoRequestHandler())
                    .build();
        }
        return instance;
    }

    private static class VideoRequestHandler extends RequestHandler {

        @Override
        public boolean canHandleRequest(Request data) {
            // For "video:/sdcard/a.mp4" the scheme is "video" and the scheme-specific part
            // "/sdcard/a.mp4" is the file path used by load.
            return "video".equals(data.uri.getScheme());
        }

        @Override
        public Result load(Request request, int networkPolicy) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(request.uri.getSchemeSpecificPart(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            // A null bitmap, when no frame could be read, returns no result; DISK marks the image
            // as loaded from local storage.
            return bitmap == null ? null : new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }
}
