/*
 * Publishes a trimmed copy of a source video through MediaStore. export first registers a pending
 * entry, then mux writes the chosen samples into a temporary cache file with MediaMuxer, the
 * file's bytes are copied into the entry, and only after that is the pending flag cleared.
 * Progress comes from mux once per segment and tops out at 99; export reports 100 only after the
 * entry is published. The temporary file is deleted whether muxing succeeds or throws.
 */
package app.hilit.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Cuts the segments out of the source without re-encoding and joins them, in list order, into one
 * MP4 in Movies/HILIT.
 */
final class Mp4TrimExporter {
    private Mp4TrimExporter() {}

    /**
     * Returns the MediaStore Uri of the new video. It stays pending until it is completely written.
     */
    static Uri export(Context context, Uri source, List<HighlightEngine.Segment> segments, IntConsumer progress) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The millisecond clock in the name keeps successive exports apart, giving names of the
        // form HILIT_<millis>.mp4.
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "HILIT_" + System.currentTimeMillis() + ".mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/HILIT");
        // IS_PENDING 1 keeps the entry hidden from other apps while its bytes are still being
        // written.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri out = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        // A null Uri means the provider refused the insert, so nothing is written and the caller
        // gets an IOException.
        if (out == null) throw new IOException("Movies/HILIT에 영상을 만들 수 없습니다.");
        // The muxer writes to a file of its own in the cache, which is then copied into the entry.
        File temp = File.createTempFile("hilit", ".mp4", context.getCacheDir());
        try {
            mux(context, source, segments, temp.getPath(), progress);
            // try-with-resources closes the stream before the pending flag is cleared, so the
            // published entry is complete.
            try (OutputStream o = resolver.openOutputStream(out)) { Files.copy(temp.toPath(), o); }
        } finally { temp.delete(); }
        // Clearing the values makes the update below touch only IS_PENDING and leave name, type
        // and path alone.
        values.clear();
        values.put(MediaStore.Video.Media.IS_PENDING, 0);
        resolver.update(out, values, null, null);
        // mux reports at most 99, so 100 signals that the entry is visible.
        progress.accept(100);
        return out;
    }

    /**
     * Each segment starts at the video's sync sample at or before its start, so its first frame
     * decodes, and takes every track's samples from there up to its end. Times continue from the
     * previous segment's end.
     */
    private static void mux(Context context, Uri source, List<HighlightEngine.Segment> segments, String path, IntConsumer progress) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            extractor.setDataSource(context, source, null);
            // Pairs of source track and muxer track, video and audio only.
            List<int[]> tracks = new ArrayList<>();
            // capacity starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of the kept
            // tracks, so one shared buffer holds any sample.
            int video = -1, capacity = 1 << 20;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue;
                // Only the first video track supplies the rotation hint and the sync points that
                // decide each segment's lead-in.
                if (mime.startsWith("video/") && video < 0) {
                    video = i;
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) capacity = Math.max(capacity, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                tracks.add(new int[]{i, muxer.addTrack(format)});
            }
            if (tracks.isEmpty()) throw new IOException("내보낼 영상 트랙이 없습니다.");
            // MediaMuxer needs every addTrack and the orientation hint before start.
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(capacity);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offset = 0;
            for (int s = 0; s < segments.size(); s++) {
                // Seconds become microseconds by truncation; base stays at the start when there is
                // no video track.
                long startUs = (long) (segments.get(s).start * 1_000_000), endUs = (long) (segments.get(s).end * 1_000_000), base = startUs;
                if (video >= 0) {
                    extractor.selectTrack(video);
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    // getSampleTime is -1 when the seek finds no sample. Example: a start of 2.3 s
                    // with keyframes every second gives base 2.0 s, so 0.3 s of lead-in is kept.
                    if (extractor.getSampleTime() >= 0) base = Math.min(startUs, extractor.getSampleTime());
                    extractor.unselectTrack(video);
                }
                for (int[] track : tracks) {
                    extractor.selectTrack(track[0]);
                    // Every track restarts from base, so audio is cut at the same lead-in point as
                    // the video.
                    extractor.seekTo(base, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0; extractor.advance()) {
                        long time = extractor.getSampleTime();
                        if (time >= endUs) break;
                        // Samples before base can still appear after a sync seek on audio;
                        // skipping them keeps output times from going below the segment's offset.
                        if (time < base) continue;
                        int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        // Example: a first segment 0.5–2.0 s with base 0 leaves offset at 2.0 s; a
                        // second segment 2.3–3.0 s with base 2.0 s writes its 2.5 s sample at 2.0
                        // + 0.5 = 2.5 s.
                        info.set(0, size, offset + time - base, flags);
                        muxer.writeSampleData(track[1], buffer, info);
                    }
                    extractor.unselectTrack(track[0]);
                }
                // The offset grows by the whole written span, lead-in included, so the next
                // segment starts where this one ends.
                offset += endUs - base;
                // Integer division gives, for two segments, 49 and then 99.
                progress.accept((s + 1) * 99 / segments.size());
            }
            muxer.stop();
        } finally { muxer.release(); extractor.release(); }
    }
}
