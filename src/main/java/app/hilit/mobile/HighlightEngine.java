package app.hilit.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Finds highlight moments on the tracked timeline by combining four signals per analysis frame: the
 * target's motion, the loudness of the video's sound, scene change between frames and tracking
 * health. Turns the ticked candidates into timeline segments.
 */
final class HighlightEngine {
    static final String[] SIGNALS = {"움직임", "현장 소리", "장면 변화", "추적 건강도"};
    static final float[] WEIGHTS = {.35f, .30f, .20f, .15f};
    static final int MAX_CANDIDATES = 8, TICKED = 3, SCENE_STEP = 5;

    static final class Candidate { double start, end, score; final List<String> reasons = new ArrayList<>(); boolean selected; }
    static final class Segment { final String id, label; double start, end; Segment(String id, String label, double start, double end) { this.id = id; this.label = label; this.start = start; this.end = end; } }

    private HighlightEngine() {}

    /**
     * Candidates in time order. Each is a window around a peak of the combined signal, scored by the
     * signal's mean over the window; the strongest come ticked.
     */
    static List<Candidate> analyze(Context context, Uri uri, NativeTrackingEngine.Result result) throws Exception {
        List<NativeTrackingEngine.Point> points = result.points;
        int n = points.size();
        List<Candidate> candidates = new ArrayList<>();
        if (n == 0) return candidates;
        double step = n > 1 ? points.get(1).timestamp : .05, duration = points.get(n - 1).timestamp + step;
        float[][] signal = {motion(points), loudness(context, uri, n, step), sceneChange(context, uri, points), new float[n]};
        for (int i = 0; i < n; i++) signal[3][i] = points.get(i).health;
        float[] combined = new float[n];
        for (int k = 0; k < 4; k++) for (int i = 0; i < n; i++) combined[i] += WEIGHTS[k] * signal[k][i];
        // Windows are a third of the video, between 1 and 6 s, and never overlap.
        int half = (int) Math.round(Math.max(1, Math.min(6, duration / 3)) / step / 2);
        float[] smooth = new float[n];
        for (int i = 0; i < n; i++) smooth[i] = mean(combined, Math.max(0, i - half), Math.min(n, i + half + 1));
        float[] overall = new float[4];
        for (int k = 0; k < 4; k++) overall[k] = mean(signal[k], 0, n);
        boolean[] used = new boolean[n];
        while (candidates.size() < MAX_CANDIDATES) {
            int peak = -1;
            for (int i = 0; i < n; i++) if (!used[i] && (peak < 0 || smooth[i] > smooth[peak])) peak = i;
            if (peak < 0) break;
            int from = Math.max(0, Math.min(peak - half, n - 2 * half)), to = Math.min(n, from + 2 * half);
            for (int i = Math.max(0, from - half); i < Math.min(n, to + half); i++) used[i] = true;
            Candidate c = new Candidate();
            c.start = from * step; c.end = Math.min(duration, to * step); c.score = mean(combined, from, to);
            // A signal stands out when its mean in the window is at least 1.5x its mean over the
            // video and at least 0.1. With none standing out, the largest contribution is named.
            int strongest = 0;
            float largest = -1;
            for (int k = 0; k < 4; k++) {
                float inside = mean(signal[k], from, to);
                if (inside >= 1.5f * overall[k] && inside >= .1f) c.reasons.add(SIGNALS[k]);
                if (WEIGHTS[k] * inside > largest) { largest = WEIGHTS[k] * inside; strongest = k; }
            }
            if (c.reasons.isEmpty()) c.reasons.add(SIGNALS[strongest]);
            candidates.add(c);
        }
        List<Candidate> ranked = new ArrayList<>(candidates);
        ranked.sort((a, b) -> Double.compare(b.score, a.score));
        for (int i = 0; i < Math.min(TICKED, ranked.size()); i++) ranked.get(i).selected = true;
        candidates.sort(Comparator.comparingDouble(c -> c.start));
        return candidates;
    }

    /**
     * One segment per ticked candidate, in time order, in a new list that the timeline edits.
     */
    static List<Segment> segments(List<Candidate> candidates) {
        List<Candidate> ticked = new ArrayList<>();
        for (Candidate c : candidates) if (c.selected) ticked.add(c);
        ticked.sort(Comparator.comparingDouble(c -> c.start));
        List<Segment> segments = new ArrayList<>();
        for (int i = 0; i < ticked.size(); i++) segments.add(new Segment("h" + (i + 1), "하이라이트 " + (i + 1), ticked.get(i).start, ticked.get(i).end));
        return segments;
    }

    private static float mean(float[] values, int from, int to) {
        float sum = 0;
        for (int i = from; i < to; i++) sum += values[i];
        return sum / Math.max(1, to - from);
    }

    /** Scales values by their maximum, but never by less than floor, so noise stays small. */
    private static float[] normalize(float[] values, float floor) {
        float max = floor;
        for (float v : values) max = Math.max(max, v);
        for (int i = 0; i < values.length; i++) values[i] /= max;
        return values;
    }

    /** How far the target's centre moved since the previous frame, in frame fractions. */
    private static float[] motion(List<NativeTrackingEngine.Point> points) {
        float[] out = new float[points.size()];
        for (int i = 1; i < out.length; i++) {
            NativeTrackingEngine.Box a = points.get(i - 1).box, b = points.get(i).box;
            out[i] = (float) Math.hypot(b.cx() - a.cx(), b.cy() - a.cy());
        }
        return normalize(out, .01f);
    }

    /**
     * RMS of the decoded 16-bit PCM per analysis frame. A video without an audio track gives zeros.
     */
    private static float[] loudness(Context context, Uri uri, int n, double step) throws Exception {
        double[] energy = new double[n]; int[] count = new int[n];
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            int track = -1;
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) track = i;
            if (track < 0) return new float[n];
            MediaFormat format = extractor.getTrackFormat(track);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            extractor.selectTrack(track);
            MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            try {
                codec.configure(format, null, null, 0); codec.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                while (true) {
                    int in = inputDone ? -1 : codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (size < 0) { codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                        else { codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0); extractor.advance(); }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10_000);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat decoded = codec.getOutputFormat();
                        if (decoded.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = decoded.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (decoded.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = decoded.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (out < 0) continue;
                    ByteBuffer pcm = codec.getOutputBuffer(out).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < info.size / 2; i++) {
                        int slot = (int) ((info.presentationTimeUs / 1e6 + (double) (i / channels) / rate) / step);
                        if (slot < 0 || slot >= n) continue;
                        double v = pcm.getShort(info.offset + 2 * i) / 32768.0;
                        energy[slot] += v * v; count[slot]++;
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
                codec.stop();
            } finally { codec.release(); }
        } finally { extractor.release(); }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = count[i] == 0 ? 0 : (float) Math.sqrt(energy[i] / count[i]);
        return normalize(out, .01f);
    }

    /**
     * Mean colour difference of 16x16 thumbnails taken every SCENE_STEP analysis frames, at the
     * frame times the engine read. A change counts for the frames since the previous thumbnail.
     */
    private static float[] sceneChange(Context context, Uri uri, List<NativeTrackingEngine.Point> points) throws Exception {
        float[] out = new float[points.size()];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            int[] previous = null;
            for (int i = 0; i < out.length; i += SCENE_STEP) {
                Bitmap frame = retriever.getFrameAtTime((long) (points.get(i).timestamp * 1_000_000), MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) continue;
                Bitmap thumb = Bitmap.createScaledBitmap(frame, 16, 16, true);
                int[] pixels = new int[256];
                thumb.getPixels(pixels, 0, 16, 0, 0, 16, 16);
                if (previous != null) {
                    float diff = 0;
                    for (int p = 0; p < 256; p++) for (int shift = 0; shift <= 16; shift += 8) diff += Math.abs((pixels[p] >> shift & 0xff) - (previous[p] >> shift & 0xff));
                    for (int j = Math.max(0, i - SCENE_STEP + 1); j <= i; j++) out[j] = diff / (256 * 3 * 255f);
                }
                previous = pixels;
            }
        } finally { retriever.release(); }
        return normalize(out, .05f);
    }
}
