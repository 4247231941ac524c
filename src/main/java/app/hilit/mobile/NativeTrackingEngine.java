/*
 * Follows one selected person through a video on the device, using ONNX Runtime sessions that the
 * constructor builds from bundled assets. Frames are decoded at 20 per second and scaled so the
 * shorter side is at most 720 pixels. A template tracker proposes a box for each frame, and an
 * appearance embedding compares that box with the one taken from frame 0. A weighted health score
 * and a sliding window of bad frames decide when to run the detector. The detector's boxes are
 * then ranked by appearance, motion and size, and the tracker is moved onto the winner. Each frame
 * adds a Point with a box in [0,1] units, a state label and its scores, and close releases the
 * sessions and the last template tensor.
 */
package app.hilit.mobile;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The tracker's mutable state lives in this one instance, so calls to track share it, and each
 * call reinitialises the tracker from its own frame 0.
 */
final class NativeTrackingEngine implements AutoCloseable {
    /**
     * lostThreshold maps this level 2 to a 0.50 bad-frame ratio; only levels 3 and 4 give other
     * values.
     */
    static final int N_LEVEL = 2;
    /**
     * Embeddings are unit length, so scores fall in [-1,1]; a score under this marks the frame bad
     * and blocks nothing else on its own.
     */
    static final float REID_THRESHOLD = 0.60f;

    private final Context context;
    private final OrtEnvironment env;
    private final OrtSession.SessionOptions options;
    private NanoTrack nanoTrack;
    private OSNet osnet;
    private NanoDet nanoDet;

    /**
     * Loads every model eagerly, so a missing asset or an unreadable model fails construction with
     * the exception from the asset manager or createSession.
     */
    NativeTrackingEngine(Context context) throws Exception {
        this.context = context.getApplicationContext();
        this.env = OrtEnvironment.getEnvironment();
        options = new OrtSession.SessionOptions();
        // The options are set before any session is created, because each session takes its
        // settings when it is built.
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
        nanoTrack = new NanoTrack(session("models/nanotrack_backbone_dyn.onnx"), session("models/nanotrack_head_sim.onnx"));
        osnet = new OSNet(session("models/osnet_ain_x1_0_msmt17.onnx"));
        nanoDet = new NanoDet(session("models/nanodet_2022nov.onnx"));
    }

    /**
     * Reads the whole asset into memory in 64 KiB chunks and builds the session from the byte
     * array; the streams are closed even if createSession throws.
     */
    private OrtSession session(String asset) throws Exception {
        try (InputStream in = context.getAssets().open(asset); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return env.createSession(out.toByteArray(), options);
        }
    }

    /**
     * The nx, ny, nw and nh arguments are fractions of the frame; for example nx=0.25 on a
     * 1280-wide processed frame puts the box's left edge at 320 px. The box is tracked through
     * frames 1 to totalFrames-1, and one Point is returned per analysed frame.
     */
    Result track(Uri uri, float nx, float ny, float nw, float nh, Progress progress) throws Exception {
        long start = System.nanoTime();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap baseBitmap = null, bitmap = null;
        try {
            retriever.setDataSource(context, uri);
            // Missing metadata falls back to 1, and then processW and processH come out as
            // even(1)=2.
            int width = Integer.parseInt(value(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1"));
            int height = Integer.parseInt(value(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1"));
            long durationMs = Long.parseLong(value(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION, "0"));
            // Only downscales: 1920x1080 gives 720/1080=0.667, so 1280x720, while 640x360 gives
            // 720/360=2, which is capped to 1 and keeps its size.
            float scale = Math.min(1f, 720f / Math.max(1, Math.min(width, height)));
            int processW = even(width * scale), processH = even(height * scale);
            float analysisFps = 20f;
            // A 10.3 s video gives floor(10.3*20)=206 frames, and a zero or missing duration still
            // yields frame 0, so the result has one point.
            int totalFrames = Math.max(1, (int) Math.floor((durationMs / 1000f) * analysisFps));

            // Frame 0 is the reference both for the tracker template and for the trusted embedding
            // that every later score is compared against.
            baseBitmap = frame(retriever, 0, processW, processH);
            Box target = new Box(processW * nx, processH * ny, processW * nw, processH * nh);
            nanoTrack.init(baseBitmap, target);
            float[] trustedEmbedding = osnet.embed(baseBitmap, target);
            // embed returns null when the padded selection is under 24 px on its shorter side, and
            // the video is then rejected.
            if (trustedEmbedding == null) throw new IllegalArgumentException("선택 영역에서 사람 특징을 읽을 수 없습니다.");

            Result result = new Result();
            result.width = width;
            result.height = height;
            result.orientation = width >= height ? "landscape" : "portrait";
            // The first point is the user's selection itself, so every score in it is set to 1.
            result.points.add(point(0, target, 1, 1, 1, "TRACKING_OK", processW, processH));

            HealthWindow recentFailures = new HealthWindow(HEALTH_WINDOW_SIZE);
            Box previousBox = target.copy();
            float lastReid = 1;
            float velocityX = 0, velocityY = 0;
            // lastDetector starts at -100 so the 5-frame detector spacing lets the first reacquire
            // run at once.
            int lastPeriodicReid = 0, lastDetector = -100;
            String state = "TRACKING_OK";
            Box candidateBox = null;
            int candidateFrames = 0;

            for (int frameIndex = 1; frameIndex < totalFrames; frameIndex++) {
                double timestamp = frameIndex / analysisFps;
                // Seconds are converted to microseconds; frame 7 is 0.35 s, which is 350000 µs.
                bitmap = frame(retriever, (long) (timestamp * 1_000_000), processW, processH);
                NanoTrack.Update tracking = nanoTrack.update(bitmap);
                Box box = tracking.box;

                float motion = motionContinuity(previousBox, box, processW, processH);
                float shapeStability = boxStability(previousBox, box);
                float visibility = visibility(box, processW, processH);
                // A warning state carried over from the previous frame keeps the frame risky,
                // which holds the 5-frame re-identification interval until health recovers.
                boolean riskyFrame = tracking.confidence < 0.45f || motion < 0.45f || shapeStability < 0.35f || "TRACKING_WARNING".equals(state);
                // Re-identify more often while tracking looks uncertain
                int reidInterval = riskyFrame ? REID_WARNING : REID_NORMAL;
                // Between embedding runs the last score is reused, so the health score below
                // always has a re-identification term.
                float reid = lastReid;
                // Catches a sudden tracker drop while appearance was still clearly good (last
                // score above 0.70, confidence under 0.25); it forces an early embedding, but no
                // sooner than 3 frames after the last one.
                boolean scoreDropped = (lastReid - REID_THRESHOLD) > 0.10f && tracking.confidence < 0.25f;
                if (frameIndex - lastPeriodicReid >= reidInterval || (scoreDropped && frameIndex - lastPeriodicReid >= 3)) {
                    float[] embedding = osnet.embed(bitmap, box);
                    reid = embedding == null ? 0 : cosine(trustedEmbedding, embedding);
                    result.reidCalls++;
                    lastPeriodicReid = frameIndex;
                    lastReid = reid;
                }

                // The occlusion term reads the state left by the previous frame, so it is 0 for
                // the frame after an occluded or lost result.
                float occlusion = ("OCCLUDED".equals(state) || "TARGET_LOST".equals(state)) ? 0 : 1;
                // A pending detector candidate halves this term, which lowers health while a
                // switch is still unconfirmed.
                float similarityMargin = candidateFrames > 0 ? 0.5f : 1;
                // Weighted mix of tracking signals, normalised into [0, 1]
                float health = clamp((0.40f * reid + 0.25f * tracking.confidence + 0.15f * motion + 0.10f * shapeStability + 0.10f * visibility + 0.12f * occlusion + 0.08f * similarityMargin) / 1.20f);
                // The weights sum to 1.20, so all signals at 1 give health 1. With reid 0.7 and
                // confidence 0.5 and everything else at 1: (0.28+0.125+0.15+0.1+0.1+0.12+0.08)/1.2
                // = 0.796, which is not bad, although reid 0.7 alone would pass too.
                boolean badFrame = health < 0.55f || reid < REID_THRESHOLD || tracking.confidence < 0.22f;
                // Returns the bad fraction over the frames held so far, so early on a single bad
                // frame gives 1/1 = 1.0.
                float unhealthyRatio = recentFailures.add(badFrame);
                // The area floor is 0.05% of the frame; at 1280x720 that is 460.8 px².
                boolean severe = reid < CRITICAL_REID || tracking.confidence < 0.10f || motion < 0.10f || box.area() < processW * processH * 0.0005f;

                // With level 2, reacquiring starts once half of the window is bad; as noted above,
                // the very first bad frame already meets this.
                if (severe || unhealthyRatio >= lostThreshold(N_LEVEL)) {
                    state = "REACQUIRING";
                    // The detector runs at most once every 5 frames; in between, the state stays
                    // REACQUIRING and the tracker's own box is kept.
                    if (frameIndex - lastDetector >= 5) {
                        result.detectorCalls++;
                        result.reacquireTried++;
                        List<Box> detections = nanoDet.detect(bitmap);
                        Candidate best = rank(bitmap, detections, trustedEmbedding, previousBox, processW, processH);
                        // A candidate must pass both an appearance floor of 0.45 and a combined
                        // score of 0.62 to be considered.
                        if (best != null && best.reid >= 0.45f && best.score >= 0.62f) {
                            // Require the same candidate over several detector runs unless tracking is critical
                            if (candidateBox != null && iou(candidateBox, best.box) > 0.45f) {
                                // An IoU above 0.45 with the pending box counts as the same person
                                // seen again.
                                candidateFrames++;
                            } else {
                                candidateBox = best.box;
                                candidateFrames = 1;
                            }
                            // A severe frame accepts the first hit; otherwise three matching
                            // detector runs (at least 10 frames apart from the first) are needed.
                            if (severe || candidateFrames >= 3) {
                                box = best.box.copy();
                                // Only the tracker's centre and size move here; the template from
                                // frame 0 is kept.
                                nanoTrack.reposition(box);
                                lastReid = best.reid;
                                result.reacquireOk++;
                                state = "TRACKING_WARNING";
                                candidateFrames = 0;
                                candidateBox = null;
                            }
                        } else if (best != null && best.secondMargin < 0.06f) {
                            state = "TARGET_LOST";
                            result.userReviews++;
                        } else {
                            state = "OCCLUDED";
                            // The motion is damped by 0.92 and kept inside the frame: previous
                            // x=100 with velocityX=10 gives 109.2.
                            box = new Box(bound(previousBox.x + velocityX * .92f, 0, processW - previousBox.w), bound(previousBox.y + velocityY * .92f, 0, processH - previousBox.h), previousBox.w, previousBox.h);
                            nanoTrack.reposition(box);
                        }
                        // The detector time is recorded whether or not a candidate was accepted,
                        // so the 5-frame spacing always applies.
                        lastDetector = frameIndex;
                    }
                } else state = health < 0.68f || unhealthyRatio >= 0.30f ? "TRACKING_WARNING" : "TRACKING_OK";

                result.points.add(point(timestamp, box, health, reid, tracking.confidence, state, processW, processH));
                // The velocity is taken from the final box after any reposition or coasting, in
                // pixels per analysed frame.
                velocityX = box.x - previousBox.x;
                velocityY = box.y - previousBox.y;
                previousBox = box.copy();
                bitmap.recycle();
                if (frameIndex % 5 == 0 || frameIndex == totalFrames - 1) {
                    double elapsed = (System.nanoTime() - start) / 1_000_000_000.0;
                    // The fps figure is frames analysed divided by wall time since start, which
                    // includes model loading of frame 0 and the init call.
                    progress.onProgress(Math.round(frameIndex * 100f / totalFrames), state, (float) (frameIndex / elapsed));
                }
            }
            result.elapsed = (System.nanoTime() - start) / 1_000_000_000.0;
            return result;
        } finally {
            // Runs on every exit, so a failed frame or inference still frees the decoder and frames.
            if (bitmap != null) bitmap.recycle();
            if (baseBitmap != null) baseBitmap.recycle();
            retriever.release();
        }
    }

    /**
     * Embeds every detection, so the cost grows with the box count (up to 12). The score is
     * 0.70*reid + 0.20*motion + 0.10*size. The method returns null for an empty list.
     */
    private Candidate rank(Bitmap bitmap, List<Box> boxes, float[] anchor, Box previous, int width, int height) throws Exception {
        Candidate best = null, second = null;
        for (Box box : boxes) {
            float[] embedding = osnet.embed(bitmap, box);
            float reid = embedding == null ? 0 : cosine(anchor, embedding);
            // The centre shift is measured as a fraction of the frame width and height.
            float dx = (box.cx() - previous.cx()) / width, dy = (box.cy() - previous.cy()) / height;
            // Motion reaches 0 at a shift of 0.25 of the frame; dx=0.1, dy=0 gives 1-0.4=0.6.
            float motion = clamp(1 - (float) Math.hypot(dx, dy) * 4);
            // Size is the smaller area over the larger, so 100 px² against 400 px² gives 0.25.
            float size = clamp(Math.min(box.area(), previous.area()) / Math.max(1, Math.max(box.area(), previous.area())));
            Candidate candidate = new Candidate(box, reid, 0.70f * reid + 0.20f * motion + 0.10f * size);
            // A single pass keeps the top two; a new leader pushes the old one down to second.
            if (best == null || candidate.score > best.score) { second = best; best = candidate; }
            else if (second == null || candidate.score > second.score) second = candidate;
        }
        // With no runner-up, the margin equals the best score.
        if (best != null) best.secondMargin = best.score - (second == null ? 0 : second.score);
        return best;
    }

    private static Point point(double time, Box box, float health, float reid, float confidence, String state, int width, int height) {
        // Each coordinate is clamped on its own, so a box hanging off the left edge keeps its full
        // width with x set to 0.
        return new Point(time, new Box(clamp(box.x / width), clamp(box.y / height), clamp(box.w / width), clamp(box.h / height)), health, reid, confidence, state);
    }

    private static String value(MediaMetadataRetriever retriever, int key, String fallback) { String value = retriever.extractMetadata(key); return value == null ? fallback : value; }

    private static Bitmap frame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        // OPTION_CLOSEST asks for the frame nearest the time rather than the nearest sync frame,
        // and a null result aborts the run.
        Bitmap source = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        if (source == null) throw new IllegalStateException("영상 프레임을 디코딩하지 못했습니다.");
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) source.recycle();
        // The copy is an immutable ARGB_8888 bitmap, so later getPixels calls read one known pixel
        // format.
        return scaled.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static float clamp(float value) { return Math.max(0, Math.min(1, value)); }
    /**
     * Rounds to the nearest even number, with a minimum of 2; 405 becomes round(202.5)=203, then
     * 406.
     */
    private static int even(float value) { return Math.max(2, Math.round(value / 2) * 2); }

    /**
     * Returns the plain dot product, which is the cosine because embed returns unit vectors; null
     * gives 0, and arrays of different length use the shorter.
     */
    private static float cosine(float[] left, float[] right) {
        if (left == null || right == null) return 0;
        float total = 0;
        for (int i = 0; i < Math.min(left.length, right.length); i++) total += left[i] * right[i];
        return total;
    }

    private static float motionContinuity(Box a, Box b, int width, int height) {
        // A centre shift of 12% of the frame scores 0; a 6% shift gives 0.5.
        return clamp(1 - (float) Math.hypot((b.cx() - a.cx()) / width, (b.cy() - a.cy()) / height) / .12f);
    }

    private static float boxStability(Box a, Box b) {
        float ratio = b.area() / Math.max(1, a.area());
        // Scores the log of the area change; doubling the area gives 1-0.693/1.4=0.505. The ratio
        // floor of 0.01 keeps the log finite when the area is 0.
        return clamp(1 - Math.abs((float) Math.log(Math.max(.01f, ratio))) / 1.4f);
    }

    private static float visibility(Box box, int width, int height) {
        float left = Math.max(0, box.x), top = Math.max(0, box.y), right = Math.min(width, box.x + box.w), bottom = Math.min(height, box.y + box.h);
        // Returns the fraction of the box's area that lies inside the frame; an empty box divides
        // by 1 and scores 0.
        return clamp(Math.max(0, right - left) * Math.max(0, bottom - top) / Math.max(1, box.area()));
    }

    private static float iou(Box a, Box b) {
        float iw = Math.min(a.x + a.w, b.x + b.w) - Math.max(a.x, b.x), ih = Math.min(a.y + a.h, b.y + b.h) - Math.max(a.y, b.y);
        if (iw <= 0 || ih <= 0) return 0;
        float intersection = iw * ih;
        // The union is floored at 1 px² so that tiny boxes cannot divide by zero.
        return intersection / Math.max(1, a.area() + b.area() - intersection);
    }

    /**
     * Maps level 4 to 0.75 and level 3 to 0.667; any other level, including 2, gives 0.50.
     */
    private static float lostThreshold(int nLevel) { return nLevel == 4 ? .75f : (nLevel == 3 ? .667f : .50f); }

    private static float bound(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Builds an NCHW shape with batch 1 and three channels.
     */
    private OnnxTensor tensor(float[] values, int height, int width) throws OrtException { return OnnxTensor.createTensor(env, FloatBuffer.wrap(values), new long[]{1, 3, height, width}); }
    /**
     * Takes the channel count separately, so backbone features of any depth can be wrapped as the
     * template.
     */
    private OnnxTensor tensor(float[] values, int height, int width, int channels) throws OrtException { return OnnxTensor.createTensor(env, FloatBuffer.wrap(values), new long[]{1, channels, height, width}); }

    private static float[] read(OnnxTensor tensor) {
        FloatBuffer buffer = tensor.getFloatBuffer();
        // Rewinds first so the copy starts at index 0 whatever the buffer's position is.
        buffer.rewind();
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }

    @Override public void close() throws Exception {
        // The template tensor outlives each update. init closes the one it replaces, and this
        // closes the last.
        if (nanoTrack != null && nanoTrack.template != null) nanoTrack.template.close();
        nanoTrack.backbone.close(); nanoTrack.head.close(); osnet.session.close(); nanoDet.session.close(); options.close();
    }

    /**
     * Called every fifth frame and on the last one, with the state of that frame and the running
     * analysis rate.
     */
    interface Progress { void onProgress(int percent, String state, float fps); }
    /**
     * Measured in frames: 20 is one second at 20 fps and 5 is a quarter second.
     */
    static final int REID_NORMAL = 20, REID_WARNING = 5;
    /**
     * A re-identification score below this is severe and allows a detector candidate to be
     * accepted on its first hit.
     */
    static final float CRITICAL_REID = .35f;
    static final int HEALTH_WINDOW_SIZE = 20;
    /**
     * The counters are filled during track, and elapsed is set only when the loop finishes.
     */
    static final class Result { int width, height; String orientation; int detectorCalls, reidCalls, reacquireTried, reacquireOk, userReviews; double elapsed; final List<Point> points = new ArrayList<>(); }
    /**
     * The box is in [0,1] units of the processed frame, and timestamp is in seconds.
     */
    static final class Point { final double timestamp; final Box box; final float health, reid, confidence; final String state; Point(double t,Box b,float h,float r,float c,String s){timestamp=t;box=b;health=h;reid=r;confidence=c;state=s;} }

    /**
     * A sliding window of pass/fail flags whose counter tracks the bad ones; when the oldest flag
     * drops out and it was bad, the counter falls. With size 20, after 25 frames only the last 20
     * count.
     */
    private static final class HealthWindow { final int size; int bad; final ArrayDeque<Boolean> window = new ArrayDeque<>(); HealthWindow(int size){this.size=size;} float add(boolean value){window.add(value);if(value)bad++;if(window.size()>size&&window.remove())bad--;return (float)bad/Math.max(1,window.size());}}
    private static final class Candidate { Box box; float reid, score, secondMargin; Candidate(Box b,float r,float s){box=b;reid=r;score=s;} }
    /**
     * x and y are the top-left corner in pixels; area treats a negative width or height as 0.
     */
    static final class Box { float x,y,w,h; Box(float x,float y,float w,float h){this.x=x;this.y=y;this.w=w;this.h=h;} float cx(){return x+w/2;} float cy(){return y+h/2;} float area(){return Math.max(0,w)*Math.max(0,h);} Box copy(){return new Box(x,y,w,h);} }
    /**
     * Matches a 127 px template crop against a 255 px search crop on a 16x16 score map with a
     * stride of 16. The tracker keeps the target centre and size in frame pixels between calls.
     */
    private final class NanoTrack {
        static final int EXEMPLAR = 127, INSTANCE = 255, SCORE = 16, STRIDE = 16;
        static final float CONTEXT = .5f, WINDOW_INFLUENCE = .455f, PENALTY = .148f, LR = .34f;
        final OrtSession backbone, head; final String bbInput; final String[] headInputs; final float[] hann, gridX, gridY; int average; OnnxTensor template; float cx, cy, w, h;
        /**
         * Precomputes a 2-D Hann window (0 at the edges, peaking in the middle) and cell offsets
         * from -128 to 112 px around the search centre. The head gets its first input name as the
         * template and its second as the search features, in the order getInputNames returns them.
         */
        NanoTrack(OrtSession b, OrtSession h){backbone=b;head=h;bbInput=b.getInputNames().iterator().next();headInputs=h.getInputNames().toArray(new String[0]);hann=new float[256];gridX=new float[256];gridY=new float[256];for(int r=0;r<SCORE;r++)for(int c=0;c<SCORE;c++){int i=r*SCORE+c;float hc=.5f-(float)Math.cos(2*Math.PI*c/(SCORE-1))*.5f,hr=.5f-(float)Math.cos(2*Math.PI*r/(SCORE-1))*.5f;hann[i]=hr*hc;gridX[i]=(c-8)*STRIDE;gridY[i]=(r-8)*STRIDE;}}
        /**
         * Pads the crop with the frame's average colour where it leaves the frame. It stores the
         * backbone output as the template using its own [1,C,H,W] shape, and closes any earlier
         * template so that only one stays open.
         */
        void init(Bitmap bitmap, Box target) throws Exception { average=averageColor(bitmap); cx=target.cx();cy=target.cy();w=target.w;h=target.h; float side=context(w,h); float[] exemplar=crop(bitmap,cx,cy,side,EXEMPLAR,average,false); try(OnnxTensor input=tensor(exemplar,EXEMPLAR,EXEMPLAR); OrtSession.Result features=backbone.run(Map.of(bbInput,input))){ OnnxTensor out=(OnnxTensor)features.get(0); float[] values=read(out); if(template!=null)template.close(); template=tensor(values,(int)out.getInfo().getShape()[2],(int)out.getInfo().getShape()[3],(int)out.getInfo().getShape()[1]);} }
        /**
         * The search crop is 255/127 times the context side, and scaleZ converts frame pixels to
         * crop pixels. For each cell, a two-way softmax gives the raw score and l,t,r,b are
         * offsets from the cell centre. Scale and aspect changes are penalised, with penalty 1
         * when both match, and the score is blended with the Hann window at 0.455.
         */
        Update update(Bitmap bitmap) throws Exception { float sz=context(w,h), scaleZ=EXEMPLAR/sz, instance=sz*INSTANCE/EXEMPLAR; float[] search=crop(bitmap,cx,cy,instance,INSTANCE,average,false); try(OnnxTensor searchTensor=tensor(search,INSTANCE,INSTANCE); OrtSession.Result features=backbone.run(Map.of(bbInput,searchTensor))){ OnnxTensor xf=(OnnxTensor)features.get(0); Map<String,OnnxTensor> feeds=new HashMap<>(); feeds.put(headInputs[0],template); feeds.put(headInputs[1],xf); try(OrtSession.Result output=head.run(feeds)){ float[] cls=read((OnnxTensor)output.get(0)), reg=read((OnnxTensor)output.get(1)); int n=SCORE*SCORE; float targetW=w*scaleZ, targetH=h*scaleZ, sPrev=pad(targetW,targetH), rPrev=w/Math.max(h,1e-6f); float bestScore=-Float.MAX_VALUE,bestPenalty=0,bestRaw=0; float bl=0,bt=0,br=0,bb=0; for(int i=0;i<n;i++){ float neg=cls[i], pos=cls[n+i]; float max=Math.max(neg,pos); float e0=(float)Math.exp(neg-max), e1=(float)Math.exp(pos-max); float raw=e1/(e0+e1); float l=gridX[i]-reg[i], t=gridY[i]-reg[n+i], r=gridX[i]+reg[2*n+i], b=gridY[i]+reg[3*n+i]; float pw=r-l,ph=b-t; float s=Math.max(pad(pw,ph),1e-6f); float sc=Math.max(s/sPrev,sPrev/s); float ratio=pw/Math.max(ph,1e-6f); float rc=Math.max(rPrev/Math.max(ratio,1e-6f),ratio/Math.max(rPrev,1e-6f)); float penalty=(float)Math.exp(-(rc*sc-1)*PENALTY); float score=(penalty*raw*(1-WINDOW_INFLUENCE))+(hann[i]*WINDOW_INFLUENCE); if(score>bestScore){bestScore=score;bestPenalty=penalty;bestRaw=raw;bl=l;bt=t;br=r;bb=b;}}
                    // The crop offsets are converted back to frame pixels. The size moves toward
                    // the new box by penalty*raw*0.34, so penalty 1 and raw 0.9 move it 30.6% of
                    // the way, never below 10 px. The raw score of the chosen cell is returned as
                    // the confidence.
                    float dx=(bl+br)/2/scaleZ, dy=(bt+bb)/2/scaleZ; cx=bound(cx+dx,0,bitmap.getWidth()); cy=bound(cy+dy,0,bitmap.getHeight()); float pw=(br-bl)/scaleZ, ph=(bb-bt)/scaleZ, lr=bestPenalty*bestRaw*LR; w=bound(w*(1-lr)+pw*lr,10,bitmap.getWidth()); h=bound(h*(1-lr)+ph*lr,10,bitmap.getHeight()); return new Update(new Box(Math.round(cx-w/2),Math.round(cy-h/2),Math.round(w),Math.round(h)),bestRaw); } } }
        /**
         * Only the centre and size change; the template and the average colour stay as set by
         * init.
         */
        void reposition(Box value) { cx=value.cx();cy=value.cy();w=value.w;h=value.h; }
        /**
         * Pads each side by half the perimeter term; w=100, h=200 gives p=150 and
         * sqrt(250*350)=295.8.
         */
        float context(float width,float height){return (float)Math.sqrt((width+CONTEXT*(width+height))*(height+CONTEXT*(width+height)));}
        float pad(float width,float height){return (float)Math.sqrt((width+CONTEXT*(width+height))*(height+CONTEXT*(width+height)));}
        final class Update { final Box box; final float confidence; Update(Box b,float c){box=b;confidence=c;} }
    }

    private final class OSNet {
        final OrtSession session; final String input;
        OSNet(OrtSession s){session=s;input=s.getInputNames().iterator().next();}
        /**
         * Pads the box by 8% on each side and crops it to 128x256 (width x height). The crop is
         * normalised with the mean/std constants in cropRect, and the output is scaled to unit
         * length. Returns null for padded boxes under 24 px, and a zero output stays a zero
         * vector.
         */
        float[] embed(Bitmap bitmap,Box box) throws Exception { float padding=.08f, x=box.x-box.w*padding,y=box.y-box.h*padding,w=box.w*(1+2*padding),h=box.h*(1+2*padding); if(Math.min(w,h)<24)return null; float[] crop=cropRect(bitmap,x,y,w,h,128,256,true); try(OnnxTensor input=tensor(crop,256,128); OrtSession.Result result=session.run(Map.of(this.input,input))){ float[] values=read((OnnxTensor)result.get(0)); float norm=0; for(float value:values)norm+=value*value; norm=(float)Math.sqrt(norm);if(norm==0)norm=1;for(int i=0;i<values.length;i++)values[i]/=norm; return values;} }
    }

    private final class NanoDet {
        final OrtSession session; final String input;
        NanoDet(OrtSession s){session=s;input=s.getInputNames().iterator().next();}
        /**
         * Stretches the whole frame to 416x416 with raw 0-255 BGR values. Outputs whose last
         * dimension is 32 are treated as box distributions (4 edges x 8 bins) and the rest as
         * class scores. Both lists are sorted by cell count, largest first, so level 0 pairs with
         * stride 8. Only class column 0 is read, and cells scoring below 0.35 are skipped.
         */
        List<Box> detect(Bitmap bitmap) throws Exception { float[] values=cropRect(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),416,416,false); try(OnnxTensor input=tensor(values,416,416); OrtSession.Result result=session.run(Map.of(this.input,input))){ List<Output> classes=new ArrayList<>(),bboxes=new ArrayList<>(); for(String name:session.getOutputNames()){ Optional<OnnxValue> value=result.get(name); if(value.isEmpty())continue; OnnxTensor tensor=(OnnxTensor)value.get(); long[] shape=tensor.getInfo().getShape(); Output output=new Output(read(tensor),shape); if(shape[shape.length-1]==32)bboxes.add(output);else classes.add(output);} classes.sort((a,b)->Long.compare(b.shape[1],a.shape[1])); bboxes.sort((a,b)->Long.compare(b.shape[1],a.shape[1])); List<CandidateDet> candidates=new ArrayList<>(); int[] strides={8,16,32}; for(int level=0;level<Math.min(classes.size(),bboxes.size());level++){ Output cls=classes.get(level), box=bboxes.get(level); int cellCount=(int)cls.shape[1], numClasses=(int)cls.shape[2], stride=strides[level]; int grid=(int)Math.ceil(416f/stride); for(int cell=0;cell<cellCount;cell++){ float score=cls.data[cell*numClasses]; if(score<.35f)continue; float[] dist=new float[4]; int base=cell*32; // each edge distance is the expectation of a softmax over 8 bins
                        // Cell index runs row-major over a ceil(416/stride) grid: stride 8 makes
                        // grid 52, and cell 60 is column 8, row 1, centre (68,12). Edges are
                        // mapped back to bitmap pixels and clipped, and empty boxes are dropped.
                        for(int edge=0;edge<4;edge++){ float max=-Float.MAX_VALUE; for(int bin=0;bin<8;bin++)max=Math.max(max,box.data[base+edge*8+bin]); float sum=0,expected=0; for(int bin=0;bin<8;bin++){float e=(float)Math.exp(box.data[base+edge*8+bin]-max); sum+=e; expected+=e*bin;} dist[edge]=expected/sum*stride;} float centerX=(cell%grid+.5f)*stride,centerY=(cell/grid+.5f)*stride; float left=Math.max(0,(centerX-dist[0])*bitmap.getWidth()/416f),top=Math.max(0,(centerY-dist[1])*bitmap.getHeight()/416f),right=Math.min(bitmap.getWidth(),(centerX+dist[2])*bitmap.getWidth()/416f),bottom=Math.min(bitmap.getHeight(),(centerY+dist[3])*bitmap.getHeight()/416f); if(right>left&&bottom>top)candidates.add(new CandidateDet(new Box(left,top,right-left,bottom-top),score)); } }
            // Greedy suppression in score order drops any box overlapping a kept one by more than
            // 0.60 IoU, and stops after 12 boxes.
            candidates.sort((a,b)->Float.compare(b.score,a.score)); List<Box> boxes=new ArrayList<>(); for(CandidateDet candidate:candidates){ boolean keep=true; for(Box accepted:boxes) if(iou(candidate.box,accepted)>.60f){keep=false;break;} if(keep)boxes.add(candidate.box); if(boxes.size()>=12)break;} return boxes; } }
        final class CandidateDet{Box box;float score;CandidateDet(Box b,float s){box=b;score=s;}}
        final class Output{float[] data;long[] shape;Output(float[] d,long[] s){data=d;shape=s;}}
    }

    private static float[] cropRect(Bitmap bitmap,float x,float y,float w,float h,int outW,int outH,boolean normalize){return cropRect(bitmap,x,y,w,h,outW,outH,normalize,Color.BLACK);}
    /**
     * Stretches the rectangle onto the output with FILL, which does not keep the aspect ratio, and
     * fills uncovered pixels with the background. Output is planar CHW: ImageNet-style normalised
     * RGB when normalize is set, otherwise raw 0-255 BGR.
     */
    private static float[] cropRect(Bitmap bitmap,float x,float y,float w,float h,int outW,int outH,boolean normalize,int background){ Bitmap out=Bitmap.createBitmap(outW,outH,Bitmap.Config.ARGB_8888); Canvas canvas=new Canvas(out); canvas.drawColor(background); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); Matrix matrix=new Matrix(); matrix.setRectToRect(new RectF(x,y,x+w,y+h),new RectF(0,0,outW,outH),Matrix.ScaleToFit.FILL); canvas.drawBitmap(bitmap,matrix,paint); int pixels=outW*outH; int[] colors=new int[pixels]; out.getPixels(colors,0,outW,0,0,outW,outH); out.recycle(); float[] tensor=new float[pixels*3]; for(int i=0;i<pixels;i++){int color=colors[i],r=Color.red(color),g=Color.green(color),b=Color.blue(color); if(normalize){tensor[i]=((r/255f)-.485f)/.229f;tensor[pixels+i]=((g/255f)-.456f)/.224f;tensor[2*pixels+i]=((b/255f)-.406f)/.225f;} else {tensor[i]=b;tensor[pixels+i]=g;tensor[2*pixels+i]=r;}} return tensor; }
    /**
     * Centres a square of the given side on cx,cy and resamples it to output x output.
     */
    private static float[] crop(Bitmap bitmap,float cx,float cy,float side,int output,int background,boolean normalize){return cropRect(bitmap,cx-(side-1)/2,cy-(side-1)/2,side,side,output,output,normalize,background);}
    /**
     * Averages a 32x32 thumbnail, so the result stands for the whole frame at low cost.
     */
    private static int averageColor(Bitmap bitmap){Bitmap thumbnail=Bitmap.createScaledBitmap(bitmap,32,32,true);int[] pixels=new int[1024];thumbnail.getPixels(pixels,0,32,0,0,32,32);long r=0,g=0,b=0;for(int color:pixels){r+=Color.red(color);g+=Color.green(color);b+=Color.blue(color);}thumbnail.recycle();return Color.rgb((int)(r/1024),(int)(g/1024),(int)(b/1024));}
}
