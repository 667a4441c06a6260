// Stand-in for the host's media reader (android.media.MediaMetadataRetriever, which reads nothing on Robolectric):
// the duration of an MP4 file comes from its header, the movie header box (moov/mvhd: time scale and duration).
// A file without one has no duration, as a file that is not media.
package com.zalrotia.standin.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever extends org.robolectric.shadows.ShadowMediaMetadataRetriever {

    private String path;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        path = uri.getPath();
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            Long duration = durationMs(in, Long.MAX_VALUE);
            return duration == null ? null : String.valueOf(duration);
        } catch (IOException e) {
            return null;
        }
    }

    /** Walks the boxes (size, type, content) within length bytes: into moov, and reads mvhd. */
    private static Long durationMs(DataInputStream in, long length) throws IOException {
        for (long read = 0; read + 8 <= length; ) {
            long size = in.readInt() & 0xFFFFFFFFL;
            String type = new String(new byte[]{in.readByte(), in.readByte(), in.readByte(), in.readByte()}, "US-ASCII");
            if (size < 8) {
                return null;
            }
            if (type.equals("moov")) {
                return durationMs(in, size - 8);
            }
            if (type.equals("mvhd")) {
                int version = in.readUnsignedByte();
                in.skipBytes(3 + (version == 1 ? 16 : 8));
                long timeScale = in.readInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                return timeScale == 0 ? null : duration * 1000 / timeScale;
            }
            in.skipNBytes(size - 8);
            read += size;
        }
        return null;
    }
}
