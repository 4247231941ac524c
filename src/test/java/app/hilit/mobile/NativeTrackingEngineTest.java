/*
 * Runs the tracker over walk.mp4, starting from a box drawn around the figure's first position. It
 * checks that there is one point per frame, that every box coordinate lies in 0..1, and that the
 * box centre follows the moving figure.
 */
package app.hilit.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeTrackingEngineTest {
    @Test public void followsAFigureMovingAcrossTheFrame() throws Exception {
        TestVideo video = new TestVideo("walk.mp4");
        NativeTrackingEngine.Result result;
        try (NativeTrackingEngine engine = new NativeTrackingEngine(RuntimeEnvironment.getApplication())) {
            // The start box has a 3 px margin around the 24x60 figure: x 37, y 87, w 30, h 66 px,
            // each divided by the frame size.
            result = engine.track(video.uri, (TestVideo.figureX(0) - 3) / TestVideo.W, (TestVideo.FIGURE_Y - 3f) / TestVideo.H, 30f / TestVideo.W, 66f / TestVideo.H, (p, s, f) -> {});
        }
        // TestVideo.FRAMES is the 120 frames drawn at 1/20 s steps.
        assertEquals(TestVideo.FRAMES, result.points.size());
        for (NativeTrackingEngine.Point p : result.points) {
            for (float v : new float[]{p.box.x, p.box.y, p.box.w, p.box.h}) assertTrue(v >= 0 && v <= 1);
            // The box centre stays within 15 px of the figure's centre all the way across.
            assertEquals((TestVideo.figureX(p.timestamp) + TestVideo.FIGURE_W / 2f) / TestVideo.W, p.box.cx(), 15f / TestVideo.W);
        }
    }
}
