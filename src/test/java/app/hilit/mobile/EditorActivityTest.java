/*
 * Drives EditorActivity under Robolectric against a stub MediaStore provider and a TestVideo whose
 * Uri is handed back from the picker. Helpers find views by exact or regex text in a breadth-first
 * walk of the window, click them, and drag with synthetic touch events mapped from 320x240 frame
 * coordinates. Background work is awaited by idling the main looper and sleeping, with a 90-second
 * limit. pick and track chain the import, selection and tracking steps that the later jobs build
 * on.
 */
package app.hilit.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;
import stubs.ShadowMediaExtractor;

/** The seven jobs, run through EditorActivity as a user runs them, on TestVideo. */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
    private EditorActivity activity;
    private TestVideo video;

    @Before public void open() {
        // The exporter's insert, update and query go to this stub under the real MediaStore
        // authority, so it is registered before the activity starts.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The same TestVideo supplies the Uri given to the picker and the samples that the export
        // job compares against.
        video = new TestVideo("game.mp4");
        activity = Robolectric.buildActivity(EditorActivity.class).setup().get();
    }

    @Test public void job1_importScreenPicksAVideoAndBackCloses() {
        assertNotNull(find(TextView.class, "HILIT EDITOR\nLOCAL PROCESSING"));
        click("영상 선택");
        // The shadow only records the picker intent; nothing is launched, so pick answers it by
        // hand.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        click("‹");
        assertTrue(activity.isFinishing());
    }

    @Test public void job2_pickedVideoShowsItsFirstFrame() {
        TargetSelectionView selector = pick();
        Bitmap shown = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        selector.draw(new Canvas(shown));
        float[] at = onScreen(selector, TestVideo.figureX(0) + 12, TestVideo.FIGURE_Y + 30);
        // The view scales the frame to fit, so frame pixels are mapped to view pixels with
        // onScreen before being read.
        assertEquals(0xffd02020, shown.getPixel((int) at[0], (int) at[1]));
        at = onScreen(selector, 300, 20);
        assertEquals(0xff707070, shown.getPixel((int) at[0], (int) at[1]));
    }

    @Test public void job3_dragSelectsTheTargetAndStartsTracking() {
        TargetSelectionView selector = pick();
        click("이 대상 추적하기");
        // Clicking before any drag must give this toast and stay on the selection screen.
        assertEquals("사람을 감싸는 선택 영역을 그려주세요.", ShadowToast.getTextOfLatestToast());
        drag(selector, onScreen(selector, 37, 87), onScreen(selector, 67, 153));
        // Example: a drag from (37, 87) to (67, 153) gives {37/320, 87/240, 30/320, 66/240}; the
        // 0.005 tolerance absorbs rounding in the scaled view.
        assertArrayEquals(new float[]{37f / 320, 87f / 240, 30f / 320, 66f / 240}, selector.normalized(), .005f);
        click("이 대상 추적하기");
        assertNotNull(find(TextView.class, "02 · ON-DEVICE ANALYSIS"));
        await(() -> find(TextView.class, "03 · HIGHLIGHT CANDIDATES") != null);
    }

    @Test public void job4_trackingShowsProgressThenCandidates_job5_reviewTicksMoments() {
        List<String> statuses = track();
        assertTrue(statuses.stream().anyMatch(s -> s.matches(".+  ·  \\d+%  ·  \\d+\\.\\d FPS")));
        // find matches this text as a regex, so the Re-ID and NanoDet counts may be any number.
        assertNotNull(find(TextView.class, "120 분석 프레임  ·  \\d+ Re-ID  ·  \\d+ NanoDet"));
        CheckBox loud = null;
        for (CheckBox box : all(CheckBox.class)) {
            // Each candidate reads start—end, then a score, then reasons on the next line; the
            // pattern also requires both times to be under ten seconds.
            Matcher m = Pattern.compile("0:0(\\d)—0:0(\\d)   \\d+점\n.+").matcher(box.getText());
            assertTrue(box.getText().toString(), m.matches());
            // The candidate whose window spans 0:04 is the one expected to cite the sound signal.
            if (Integer.parseInt(m.group(1)) <= 4 && Integer.parseInt(m.group(2)) >= 4) loud = box;
        }
        assertTrue(loud.getText().toString().contains("현장 소리"));
        for (CheckBox box : all(CheckBox.class)) box.setChecked(false);
        click("타임라인에서 다듬기");
        // With nothing ticked the activity must toast and stay on the review screen.
        assertEquals("한 개 이상의 순간을 선택하세요.", ShadowToast.getTextOfLatestToast());
        loud.setChecked(true);
        click("타임라인에서 다듬기");
        assertNotNull(find(TextView.class, "04 · TIMELINE EDITOR"));
        // A single ticked candidate yields a single segment labelled 하이라이트 1.
        assertEquals(List.of("하이라이트 1"), labels());
    }

    @Test public void job4_unreadableSelectionToastsAndReturnsToImport() {
        TargetSelectionView selector = pick();
        // A 14x14 box is the case that must fail with a toast and return to the import screen.
        drag(selector, onScreen(selector, 45, 100), onScreen(selector, 59, 114));
        click("이 대상 추적하기");
        await(() -> "선택 영역에서 사람 특징을 읽을 수 없습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(find(TextView.class, "영상 선택"));
    }

    @Test public void job6_seekBarsTrimAndSplitLeavesHalvesInPlace() throws Exception {
        track();
        click("타임라인에서 다듬기");
        List<String> before = labels();
        HighlightEngine.Segment first = segments().get(0);
        SeekBar start = all(SeekBar.class).get(0);
        // Dragging the start bar to its right end must clamp the start to 0.1 s before the
        // segment's end.
        drag(start, new float[]{start.getWidth() * .1f, start.getHeight() / 2f}, new float[]{start.getWidth() - 1, start.getHeight() / 2f});
        assertEquals(first.end - .1, first.start, 1e-9);
        double from = first.start, to = first.end;
        click("가운데에서 분할");
        List<String> after = new ArrayList<>(before);
        // The split row is replaced in place by its A half followed by its B half, and every other
        // row keeps its position.
        after.set(0, before.get(0) + " B"); after.add(0, before.get(0) + " A");
        assertEquals(after, labels());
        List<HighlightEngine.Segment> halves = segments();
        assertEquals(from, halves.get(0).start, 1e-9);
        assertEquals((from + to) / 2, halves.get(0).end, 1e-9);
        assertEquals((from + to) / 2, halves.get(1).start, 1e-9);
        assertEquals(to, halves.get(1).end, 1e-9);
    }

    @Test public void job7_exportWritesTheSegmentsToMoviesHilitAndOpensIt() throws Exception {
        track();
        click("타임라인에서 다듬기");
        click("가운데에서 분할");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (HighlightEngine.Segment s : segments()) {
            // The expected bytes assume each segment is cut from the whole second at or before its
            // start, e.g. 2.3 s gives 2.0 s, and join the video and then the audio sample data in
            // that window.
            long startUs = (long) (s.start * 1e6), endUs = (long) (s.end * 1e6), base = startUs / 1_000_000 * 1_000_000;
            for (List<ShadowMediaExtractor.Sample> track : List.of(video.video, video.audio))
                for (ShadowMediaExtractor.Sample sample : track) if (sample.timeUs >= base && sample.timeUs < endUs) expected.write(sample.data);
        }
        find(TextView.class, "MP4로 내보내기").performClick();
        assertNotNull(find(TextView.class, "05 · LOCAL EXPORT"));
        await(() -> find(TextView.class, "EXPORT COMPLETE") != null);
        File[] files = new File(Environment.getExternalStorageDirectory(), "Movies/HILIT").listFiles();
        assertEquals(1, files.length);
        // Exactly one file must appear in Movies/HILIT, holding exactly those bytes in that order.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(files[0].toPath()));
        click("완성 영상 열기");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        try (Cursor entry = activity.getContentResolver().query(view.getData(), new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(files[0].getName(), entry.getString(0));
            // IS_PENDING 0 shows that the export published the entry it created.
            assertEquals(0, entry.getInt(1));
        }
        click("홈으로");
        assertTrue(activity.isFinishing());
    }

    private TargetSelectionView pick() {
        click("영상 선택");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers the video's Uri as if the system picker had returned it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(video.uri));
        await(() -> find(TargetSelectionView.class, null) != null);
        return find(TargetSelectionView.class, null);
    }

    /** Selects the figure on the first frame and tracks it; returns the status lines seen meanwhile. */
    private List<String> track() {
        TargetSelectionView selector = pick();
        drag(selector, onScreen(selector, 37, 87), onScreen(selector, 67, 153));
        click("이 대상 추적하기");
        List<String> statuses = new ArrayList<>();
        await(() -> {
            // The status view is found by tag on every poll, so the list records whatever text was
            // showing between idles and may contain repeats.
            TextView status = activity.getWindow().getDecorView().findViewWithTag("status");
            if (status != null) statuses.add(status.getText().toString());
            return find(TextView.class, "03 · HIGHLIGHT CANDIDATES") != null;
        });
        return statuses;
    }

    @SuppressWarnings("unchecked")
    private List<HighlightEngine.Segment> segments() throws Exception {
        // Reflection returns the activity's own list object, so these Segment objects reflect its
        // edits.
        java.lang.reflect.Field field = EditorActivity.class.getDeclaredField("segments");
        field.setAccessible(true);
        return (List<HighlightEngine.Segment>) field.get(activity);
    }

    /** The timeline rows' labels, without their times. */
    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        // The text before the first double space is the label; what follows is the time range.
        for (TextView t : all(TextView.class)) if (t.getText().toString().startsWith("하이라이트")) labels.add(t.getText().toString().split("  ")[0]);
        return labels;
    }

    /** Where a point of the 320x240 frame lies on the view, which fits the frame with its aspect kept. */
    private static float[] onScreen(View v, float x, float y) {
        // Uses the same fit as the view: on a 640x400 view the scale is min(2, 1.667) = 1.667, so
        // the 533x400 frame is centred with an x offset of about 53.
        float scale = Math.min(v.getWidth() / 320f, v.getHeight() / 240f);
        return new float[]{(v.getWidth() - 320 * scale) / 2 + x * scale, (v.getHeight() - 240 * scale) / 2 + y * scale};
    }

    private static void drag(View v, float[] from, float[] to) {
        long t = SystemClock.uptimeMillis();
        // TargetSelectionView sets its anchor only on ACTION_DOWN, so every drag starts with DOWN;
        // the two MOVEs and the UP then update the corner.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    private void click(String text) {
        find(TextView.class, text).performClick();
        // Idling 100 ms runs whatever the click posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 90_000;
        while (!done.getAsBoolean()) {
            assertFalse("timed out; last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() > end);
            // Idling lets posted UI updates run; the sleep gives background threads real time to
            // progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first shown view of the type whose text matches the pattern, or of the type at all when it is null. */
    private <T extends View> T find(Class<T> type, String text) {
        // A non-null text is compared as plain text first and then as a regex; the cast means a
        // text is only given for TextView types.
        for (T v : all(type)) if (text == null || ((TextView) v).getText().toString().equals(text) || ((TextView) v).getText().toString().matches(text)) return v;
        return null;
    }

    private <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Breadth-first from the decor view, so the first match is the shallowest one, with
        // siblings in child order.
        List<View> queue = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View v = queue.remove(0);
            if (type.isInstance(v)) found.add(type.cast(v));
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
        }
        return found;
    }
}
