/*
 * Checks two HighlightEngine paths under Robolectric. The first is segments, which turns hand-made
 * candidates into timeline segments. The second is analyze, which scores candidates from a
 * TestVideo's frames and audio together with a tracking result. steadyWalk gives every frame the
 * same motion, so only the sound can set one moment apart.
 */
package app.hilit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HighlightEngineTest {
    @Test public void segmentsKeepOnlyTheTickedCandidatesInTimeOrder() {
        // The input is out of time order and the candidate at 2–6 s is not ticked, so the expected
        // output is (5, 9) and then (10, 14).
        List<HighlightEngine.Segment> segments = HighlightEngine.segments(List.of(candidate(10, 14, true), candidate(2, 6, false), candidate(5, 9, true)));
        assertEquals(2, segments.size());
        assertEquals(5, segments.get(0).start, 0);
        assertEquals(9, segments.get(0).end, 0);
        assertEquals(10, segments.get(1).start, 0);
        // Two segments with the same start shape must still get their own id and label.
        assertNotEquals(segments.get(0).id, segments.get(1).id);
        assertNotEquals(segments.get(0).label, segments.get(1).label);
        // The timeline splits segments in place.
        segments.remove(0);
    }

    @Test public void aLouderMomentOutranksQuietOnesWithTheSameMotion() throws Exception {
        // match.mp4 has sound, with a loud burst from 4.2 s to 4.5 s over quiet audio.
        List<HighlightEngine.Candidate> candidates = HighlightEngine.analyze(RuntimeEnvironment.getApplication(), new TestVideo("match.mp4").uri, steadyWalk());
        HighlightEngine.Candidate top = Collections.max(candidates, Comparator.comparingDouble(c -> c.score));
        // The best-scoring candidate must span the whole burst, and it must be ticked and give the
        // sound reason.
        assertTrue(top.start <= 4.2 && top.end >= 4.5);
        assertTrue(top.selected && top.reasons.contains("현장 소리"));
    }

    @Test public void aSilentVideoStillGetsCandidatesFromTheOtherSignals() throws Exception {
        // With false, TestVideo registers no audio track for this clip.
        List<HighlightEngine.Candidate> candidates = HighlightEngine.analyze(RuntimeEnvironment.getApplication(), new TestVideo("silent.mp4", false).uri, steadyWalk());
        assertFalse(candidates.isEmpty());
        // Each candidate must still carry at least one reason, and none of them may be the sound
        // reason.
        for (HighlightEngine.Candidate c : candidates) assertFalse(c.reasons.isEmpty() || c.reasons.contains("현장 소리"));
    }

    /** The same motion and health on every frame. */
    private static NativeTrackingEngine.Result steadyWalk() {
        NativeTrackingEngine.Result result = new NativeTrackingEngine.Result();
        // 120 points, one every 1/20 s from 0 to 5.95 s, with the box moving .005 to the right per
        // frame (x from .1 to .695).
        for (int i = 0; i < TestVideo.FRAMES; i++) result.points.add(new NativeTrackingEngine.Point(i / 20f, new NativeTrackingEngine.Box(.1f + i * .005f, .4f, .1f, .25f), .9f, .9f, .9f, "TRACKING_OK"));
        return result;
    }

    private static HighlightEngine.Candidate candidate(double start, double end, boolean selected) {
        HighlightEngine.Candidate c = new HighlightEngine.Candidate();
        c.start = start; c.end = end; c.selected = selected;
        return c;
    }
}
