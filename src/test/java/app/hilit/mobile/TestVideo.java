package app.hilit.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.ShadowMediaExtractor;

/**
 * A made 6 s, 320x240 video: a red 24x60 px figure walks left to right over grey, with frames at
 * the engine's analysis times. Its extractor tracks: video samples at 10 fps, sync every second,
 * whose bytes name them ("v12"), and, unless it is silent, 16-bit PCM audio at 4 kHz in 50 ms
 * samples, quiet but for a loud burst from 4.2 s to 4.5 s.
 */
final class TestVideo {
    private static int made;
    static final int W = 320, H = 240, FIGURE_W = 24, FIGURE_H = 60, FIGURE_Y = 90, FRAMES = 120;
    final Uri uri;
    final List<ShadowMediaExtractor.Sample> video = new ArrayList<>(), audio = new ArrayList<>();

    static float figureX(double t) { return 40 + 200 * (float) t / 6; }

    TestVideo(String name) { this(name, true); }

    TestVideo(String name, boolean sound) {
        uri = Uri.parse("content://media/picked/" + ++made + "/" + name);
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + W);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + H);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        Paint red = new Paint(); red.setColor(0xffd02020);
        for (int i = 0; i < FRAMES; i++) {
            // The engine asks for frame i at (long) ((double) (i / 20f) * 1_000_000) µs.
            double t = i / 20f;
            Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame); canvas.drawColor(0xff707070);
            canvas.drawRect(figureX(t), FIGURE_Y, figureX(t) + FIGURE_W, FIGURE_Y + FIGURE_H, red);
            // Immutable, so that scaling it to the same size hands it back instead of recycling it.
            ShadowMediaMetadataRetriever.addFrame(source, (long) (t * 1_000_000), frame.copy(Bitmap.Config.ARGB_8888, false));
        }
        for (int k = 0; k < 60; k++) video.add(sample(k * 100_000L, k % 10 == 0, ("v" + k).getBytes(StandardCharsets.UTF_8)));
        for (int k = 0; k < 120; k++) {
            ByteBuffer pcm = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN);
            int amplitude = k >= 84 && k < 90 ? 20000 : 200;
            for (int s = 0; s < 200; s++) pcm.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * (k * 200 + s) / 4000.0)));
            audio.add(sample(k * 50_000L, true, pcm.array()));
        }
        ShadowMediaExtractor.addTrack(uri, MediaFormat.createVideoFormat("video/avc", W, H), video);
        if (sound) ShadowMediaExtractor.addTrack(uri, MediaFormat.createAudioFormat("audio/raw", 4000, 1), audio);
    }

    private static ShadowMediaExtractor.Sample sample(long timeUs, boolean sync, byte[] data) {
        return new ShadowMediaExtractor.Sample(timeUs, sync ? MediaExtractor.SAMPLE_FLAG_SYNC : 0, data);
    }
}
