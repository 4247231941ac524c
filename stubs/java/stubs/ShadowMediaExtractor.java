package stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's MediaExtractor, as a Robolectric shadow (Robolectric's own has no sample
 * times, flags or seeking). For each data-source Uri it serves the tracks registered with addTrack:
 * their MediaFormat and their samples (time in µs, flags, bytes). One track is read at a time.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    public static final class Sample {
        public final long timeUs; public final int flags; public final byte[] data;
        public Sample(long timeUs, int flags, byte[] data) { this.timeUs = timeUs; this.flags = flags; this.data = data; }
    }

    private static final class Track {
        final MediaFormat format; final List<Sample> samples;
        Track(MediaFormat format, List<Sample> samples) { this.format = format; this.samples = samples; }
    }

    private static final Map<String, List<Track>> sources = new ConcurrentHashMap<>();
    private List<Track> tracks = List.of();
    private int selected = -1, position;

    /**
     * Samples are served in the order given, which must be time order. Registrations stay for the
     * whole run (Robolectric resets only its own shadows), so each video takes a Uri of its own.
     */
    public static void addTrack(Uri uri, MediaFormat format, List<Sample> samples) {
        sources.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(new Track(format, samples));
    }

    @Implementation protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        tracks = sources.get(uri.toString());
        if (tracks == null) throw new IOException("No media at " + uri);
    }

    @Implementation protected int getTrackCount() { return tracks.size(); }

    @Implementation protected MediaFormat getTrackFormat(int index) { return new MediaFormat(tracks.get(index).format); }

    @Implementation protected void selectTrack(int index) { selected = index; position = 0; }

    @Implementation protected void unselectTrack(int index) { if (selected == index) selected = -1; }

    /** Moves to the last sync sample at or before timeUs, or to the first sample. */
    @Implementation protected void seekTo(long timeUs, int mode) {
        List<Sample> samples = tracks.get(selected).samples;
        position = 0;
        for (int i = 0; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) if ((samples.get(i).flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) position = i;
    }

    private Sample current() {
        if (selected < 0) return null;
        List<Sample> samples = tracks.get(selected).samples;
        return position < samples.size() ? samples.get(position) : null;
    }

    /** Puts the sample at offset and leaves the buffer's position there and its limit after it. */
    @Implementation protected int readSampleData(ByteBuffer buffer, int offset) {
        Sample s = current();
        if (s == null) return -1;
        buffer.clear(); buffer.position(offset); buffer.put(s.data);
        buffer.limit(offset + s.data.length).position(offset);
        return s.data.length;
    }

    @Implementation protected long getSampleTime() { Sample s = current(); return s == null ? -1 : s.timeUs; }

    @Implementation protected int getSampleFlags() { Sample s = current(); return s == null ? -1 : s.flags; }

    @Implementation protected boolean advance() {
        if (current() == null) return false;
        position++;
        return current() != null;
    }
}
