/*
 * Trims cut.mp4 to one segment from 1.25 s to 2.5 s and reads the exported item back. The expected
 * bytes are the raw sample bytes the clip's extractor tracks serve.
 */
package app.hilit.mobile;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class Mp4TrimExporterTest {
    @Test public void aSegmentStartingBetweenSyncSamplesStartsAtTheSyncBeforeItAndStopsAtItsEnd() throws Exception {
        // The export writes through the media authority, so the stub provider must be registered
        // before export is called.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        TestVideo video = new TestVideo("cut.mp4");
        Uri out = Mp4TrimExporter.export(context, video.uri, List.of(new HighlightEngine.Segment("h1", "하이라이트 1", 1.25, 2.5)), pct -> {});
        // Video samples 1.0 s to 2.4 s (sync at 1.0 s), then audio samples 1.0 s to 2.45 s.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Video samples fall every 100 ms with a sync sample every tenth. The 1.25 s start falls
        // back to sample 10 at 1.0 s, and k < 25 stops at 2.4 s, so the sample at 2.5 s is left
        // out.
        for (int k = 10; k < 25; k++) expected.write(video.video.get(k).data);
        // Audio samples fall every 50 ms: k = 20 is 1.0 s and k = 49 is 2.45 s.
        for (int k = 20; k < 50; k++) expected.write(video.audio.get(k).data);
        try (InputStream in = context.getContentResolver().openInputStream(out)) { assertArrayEquals(expected.toByteArray(), in.readAllBytes()); }
    }
}
