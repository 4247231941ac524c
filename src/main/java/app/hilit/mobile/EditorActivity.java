/*
 * Runs the on-device highlight editor as one Activity that swaps screens inside a single body
 * container: import, target selection, tracking progress, highlight candidates, timeline trimming,
 * export and a done screen. Each step's result is kept in fields (videoUri, tracking, highlights,
 * segments) that later screens read. Slow work (first-frame extraction, tracking plus highlight
 * analysis, MP4 export) is queued on one background thread, and results come back through
 * runOnUiThread. Any failure shows a toast and returns to the import screen.
 */
package app.hilit.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class EditorActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's reply.
     */
    private static final int PICK_VIDEO = 301;
    /**
     * A single thread runs jobs one at a time in submission order, so frame extraction, analysis
     * and export never overlap. Fields it writes are read on the UI thread only after a
     * runOnUiThread post.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, body;
    private Uri videoUri;
    /**
     * Set on the worker once tracking finishes; showHighlights reads its frame, Re-ID and detector
     * counts.
     */
    private NativeTrackingEngine.Result tracking;
    private List<HighlightEngine.Candidate> highlights = new ArrayList<>();
    /**
     * Built from the checked highlights when leaving the candidate screen, then edited in place by
     * the timeline's seek bars and split buttons before export.
     */
    private List<HighlightEngine.Segment> segments = new ArrayList<>();
    private TargetSelectionView selector;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.NIGHT);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Ui.NIGHT);
        root.addView(header(), new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 58)));
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the body fill whatever height is left below the 58dp
        // header.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
        showImport();
    }

    private View header() {
        LinearLayout h = new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0); h.setBackgroundColor(Ui.NIGHT);
        TextView back = Ui.text(this, "‹", 32, android.graphics.Color.WHITE, false); back.setGravity(Gravity.CENTER);
        // The back arrow closes the whole editor rather than stepping back one screen.
        back.setOnClickListener(v -> finish());
        h.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), MATCH_PARENT));
        TextView title = Ui.text(this, "HILIT EDITOR\nLOCAL PROCESSING", 13, android.graphics.Color.WHITE, true);
        title.setLineSpacing(0, .8f); h.addView(title, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        return h;
    }

    private void showImport() {
        body.removeAllViews();
        LinearLayout p = darkPage("FROM FULL GAME TO YOUR MOMENT",
                "긴 영상 속\n나를 찾아요.",
                "영상은 서버 업로드 없이 이 기기에서 분석됩니다. MP4 등 Android가 재생할 수 있는 영상을 선택하세요.");
        Button pick = button("영상 선택", true);
        pick.setOnClickListener(v -> {
            // Opens the system document picker for video files; the chosen Uri arrives in
            // onActivityResult under PICK_VIDEO.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("video/*");
            i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, PICK_VIDEO);
        });
        p.addView(pick);
        TextView note = Ui.text(this, "✓  NanoTrack · OSNet · NanoDet 모델은 APK 안에 포함되어 있으며 GPU 서버 없이 실행됩니다.", 12, 0xffaaa39b, false);
        note.setPadding(0, Ui.dp(this, 20), 0, 0);
        p.addView(note);
        ScrollView sv = new ScrollView(this); sv.addView(p);
        body.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and results without a Uri are ignored, leaving the import screen in
        // place.
        if (req == PICK_VIDEO && res == RESULT_OK && data != null && data.getData() != null) {
            videoUri = data.getData();
            // Tries to keep read access to the Uri beyond this session; if the provider refuses,
            // the error is ignored and the temporary grant is used.
            try { getContentResolver().takePersistableUriPermission(videoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            showLoading("첫 프레임을 준비하는 중");
            worker.execute(() -> {
                // The retriever is closed by try-with-resources. OPTION_CLOSEST_SYNC at time 0
                // takes the sync frame nearest the start, which becomes the image the user draws
                // on.
                try (MediaMetadataRetriever mmr = new MediaMetadataRetriever()) {
                    mmr.setDataSource(this, videoUri);
                    Bitmap frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    runOnUiThread(() -> showSelection(frame));
                } catch (Exception e) { fail(e); }
            });
        }
    }

    private void showSelection(Bitmap frame) {
        body.removeAllViews();
        selector = new TargetSelectionView(this);
        selector.setBitmap(frame);
        body.addView(selector, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout panel = darkPage("01 · IDENTITY ANCHOR", "추적할 나를\n드래그해서 선택하세요.",
                "사용자가 고른 모습만 신뢰 앵커로 저장합니다.");
        Button next = button("이 대상 추적하기", true);
        next.setOnClickListener(v -> {
            float[] r = selector.normalized();
            // Rejects a missing selection, or one whose third or fourth normalized value is below
            // 0.03, before any tracking work starts.
            if (r == null || r[2] < .03f || r[3] < .03f) {
                Toast.makeText(this, "사람을 감싸는 선택 영역을 그려주세요.", Toast.LENGTH_SHORT).show(); return;
            }
            runTracking(r);
        });
        panel.addView(next); body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void runTracking(float[] r) {
        showProgress("02 · ON-DEVICE ANALYSIS", "당신의 움직임을\n따라가는 중.");
        // The tagged bar and label exist only after showProgress has rebuilt the body, so these
        // lookups must follow that call. The worker lambdas capture these exact views.
        ProgressBar progress = body.findViewWithTag("progress");
        TextView status = body.findViewWithTag("status");
        worker.execute(() -> {
            // The engine is closed when this block ends, which is after highlight analysis too, so
            // it stays open for the whole job.
            try (NativeTrackingEngine engine = new NativeTrackingEngine(this)) {
                NativeTrackingEngine.Result result = engine.track(videoUri, r[0], r[1], r[2], r[3], (pct, msg, fps) ->
                    runOnUiThread(() -> { progress.setProgress(pct); status.setText(msg + "  ·  " + pct + "%  ·  " + String.format("%.1f FPS", fps)); }));
                tracking = result;
                // Once tracking is done the bar switches to indeterminate, because the highlight
                // analysis that follows sends no percentage.
                runOnUiThread(() -> { status.setText("추적 안정화 완료 · 하이라이트 신호 분석 중"); progress.setIndeterminate(true); });
                highlights = HighlightEngine.analyze(this, videoUri, result);
                runOnUiThread(this::showHighlights);
            } catch (Exception e) { fail(e); }
        });
    }

    private void showHighlights() {
        body.removeAllViews(); ScrollView sv = new ScrollView(this);
        LinearLayout p = darkPage("03 · HIGHLIGHT CANDIDATES", "놓치기 아까운\n순간을 찾았어요.",
                "움직임·현장 소리·장면 변화·추적 건강도를 실제로 합산했습니다.");
        TextView metrics = Ui.text(this, tracking.points.size() + " 분석 프레임  ·  " +
                tracking.reidCalls + " Re-ID  ·  " + tracking.detectorCalls + " NanoDet", 11, Ui.MINT, true);
        metrics.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 12)); p.addView(metrics);
        // One checkbox per candidate, shown as its start–end time, its score times 100 rounded,
        // and its reasons. For example, score 0.874 is shown as 87.
        for (HighlightEngine.Candidate c : highlights) {
            CheckBox cb = new CheckBox(this); cb.setChecked(c.selected);
            String reason = String.join(" · ", c.reasons);
            cb.setText(time(c.start) + "—" + time(c.end) + "   " + Math.round(c.score * 100) + "점\n" + reason);
            cb.setTextColor(android.graphics.Color.WHITE); cb.setTextSize(13); cb.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), 0, Ui.dp(this, 8));
            // Ticking a box writes straight into the candidate's selected flag.
            // HighlightEngine.segments reads those flags when the next button is pressed.
            cb.setOnCheckedChangeListener((b, checked) -> c.selected = checked);
            p.addView(cb);
        }
        Button next = button("타임라인에서 다듬기", true);
        // Segments are rebuilt from the candidates on every press, so timeline edits are discarded
        // if this screen is shown again. An empty result shows a toast and keeps the user here.
        next.setOnClickListener(v -> { segments = HighlightEngine.segments(highlights);
            if (segments.isEmpty()) { Toast.makeText(this, "한 개 이상의 순간을 선택하세요.", Toast.LENGTH_SHORT).show(); return; }
            showTimeline(); });
        p.addView(next); sv.addView(p); body.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void showTimeline() {
        body.removeAllViews(); ScrollView sv = new ScrollView(this);
        LinearLayout p = darkPage("04 · TIMELINE EDITOR", "순간을\n내 리듬으로.",
                "구간의 시작과 끝을 다듬거나 가운데에서 분할할 수 있습니다. 출력은 원본 가로·세로 비율을 유지합니다.");
        VideoView preview = new VideoView(this); preview.setVideoURI(videoUri);
        preview.setMediaController(new MediaController(this)); p.addView(preview, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 220)));
        renderSegments(p);
        Button export = button("MP4로 내보내기", true); export.setOnClickListener(v -> export());
        p.addView(export); sv.addView(p); body.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void renderSegments(LinearLayout p) {
        // Walks a snapshot, so the split listeners can change segments without changing the list
        // being iterated.
        List<HighlightEngine.Segment> copy = new ArrayList<>(segments);
        for (HighlightEngine.Segment s : copy) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
            row.setBackground(Ui.rounded(0xff2a2622, 12, this));
            TextView label = Ui.text(this, s.label + "  " + time(s.start) + "—" + time(s.end), 14, android.graphics.Color.WHITE, true);
            row.addView(label);
            SeekBar start = new SeekBar(this); start.setMax(1000); start.setProgress(0);
            SeekBar end = new SeekBar(this); end.setMax(1000); end.setProgress(1000);
            // Both seek bars map 0..1000 onto the segment's original span.
            double base = s.start, baseEnd = s.end;
            // Maps the bar to base + span × v / 1000 and keeps the start at least 0.1 s before the
            // current end. For a 10–20 s segment, v = 250 gives 12.5 s.
            start.setOnSeekBarChangeListener(change(v -> { s.start = Math.min(s.end - .1, base + (baseEnd - base) * v / 1000.0); label.setText(s.label + "  " + time(s.start) + "—" + time(s.end)); }));
            // Same mapping for the end, kept at least 0.1 s after the current start. For a 10–20 s
            // segment, v = 500 gives 15 s unless the start is already past 14.9 s.
            end.setOnSeekBarChangeListener(change(v -> { s.end = Math.max(s.start + .1, base + (baseEnd - base) * v / 1000.0); label.setText(s.label + "  " + time(s.start) + "—" + time(s.end)); }));
            row.addView(start); row.addView(end);
            Button split = button("가운데에서 분할", false);
            // Replaces the segment at its index with two halves at the midpoint. B is inserted
            // first and A then at the same index, so A comes before B. For example, 12–18 s
            // becomes A 12–15 and B 15–18. The screen is then rebuilt.
            split.setOnClickListener(v -> { double mid = (s.start + s.end) / 2.0; int idx = segments.indexOf(s); segments.remove(idx); segments.add(idx, new HighlightEngine.Segment(s.id + "-b", s.label + " B", mid, s.end)); segments.add(idx, new HighlightEngine.Segment(s.id + "-a", s.label + " A", s.start, mid)); showTimeline(); });
            row.addView(split);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.setMargins(0, Ui.dp(this, 12), 0, 0); p.addView(row, lp);
        }
    }

    private SeekBar.OnSeekBarChangeListener change(IntConsumer action) {
        return new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user are passed on; programmatic setProgress calls leave the
            // segment times unchanged.
            @Override public void onProgressChanged(SeekBar s, int i, boolean user) { if (user) action.accept(i); }
            @Override public void onStartTrackingTouch(SeekBar s) {} @Override public void onStopTrackingTouch(SeekBar s) {}
        };
    }

    private void export() {
        showProgress("05 · LOCAL EXPORT", "선택한 장면을\nMP4로 만드는 중.");
        ProgressBar progress = body.findViewWithTag("progress");
        TextView status = body.findViewWithTag("status");
        worker.execute(() -> {
            try {
                // Exports the current segments list with its trims and splits. Progress callbacks
                // come from the worker and are posted to the UI thread.
                Uri out = Mp4TrimExporter.export(this, videoUri, segments, pct -> runOnUiThread(() -> { progress.setProgress(pct); status.setText("기기에서 인코딩 중 · " + pct + "%"); }));
                runOnUiThread(() -> showDone(out));
            } catch (Exception e) { fail(e); }
        });
    }

    private void showDone(Uri out) {
        body.removeAllViews(); LinearLayout p = darkPage("EXPORT COMPLETE", "나의 HILIT이\n완성됐어요.",
                "영상은 기기의 Movies/HILIT 폴더에 저장되었습니다.");
        TextView mark = Ui.text(this, "✓", 40, Ui.INK, true); mark.setGravity(Gravity.CENTER); mark.setBackground(Ui.rounded(Ui.MINT, 99, this));
        p.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 84)));
        Button open = button("완성 영상 열기", true); open.setOnClickListener(v -> {
            // The read grant lets the external player open the exported file's Uri.
            Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(out, "video/mp4"); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i);
        });
        p.addView(open); Button home = button("홈으로", false); home.setOnClickListener(v -> finish()); p.addView(home);
        body.addView(p, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void showLoading(String msg) {
        body.removeAllViews();
        LinearLayout p = darkPage("LOCAL PROCESSING", "영상을\n준비하는 중.", msg);
        // Shows an indeterminate spinner without the tags that showProgress sets.
        ProgressBar pb = new ProgressBar(this); p.addView(pb); body.addView(p, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void showProgress(String eyebrow, String title) {
        body.removeAllViews(); LinearLayout p = darkPage(eyebrow, title,
                "NanoTrack은 모든 분석 프레임을 처리하고, OSNet은 위험도에 따라 20/5프레임 간격으로 신원을 확인합니다.");
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The "progress" and "status" tags are how runTracking and export find these views after
        // this method has built them.
        pb.setMax(100); pb.setTag("progress"); p.addView(pb, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 14)));
        TextView status = Ui.text(this, "모델 준비 중", 12, Ui.MINT, true); status.setTag("status"); status.setPadding(0, Ui.dp(this, 14), 0, 0);
        p.addView(status); body.addView(p, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Builds the shared dark page: a small accent eyebrow, a large title and a muted description,
     * with any controls the caller appends below.
     */
    private LinearLayout darkPage(String eyebrow, String title, String description) {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL);
        p.setGravity(Gravity.CENTER_VERTICAL); p.setPadding(Ui.dp(this, 22), Ui.dp(this, 30), Ui.dp(this, 22), Ui.dp(this, 30));
        p.setBackgroundColor(Ui.NIGHT);
        TextView e = Ui.text(this, eyebrow, 10, Ui.MINT, true); p.addView(e);
        TextView t = Ui.text(this, title, 42, android.graphics.Color.WHITE, true); t.setLineSpacing(0, .88f); t.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 12)); p.addView(t);
        TextView d = Ui.text(this, description, 13, 0xffa9a29b, false); d.setLineSpacing(Ui.dp(this, 3), 1); d.setPadding(0, 0, 0, Ui.dp(this, 20)); p.addView(d);
        return p;
    }

    private Button button(String s, boolean primary) {
        // Primary buttons use dark text on the accent colour; secondary buttons use white text on
        // a dark fill. Both are full width and 50dp tall with a 12dp top margin.
        Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(primary ? Ui.INK : android.graphics.Color.WHITE);
        b.setBackground(Ui.rounded(primary ? Ui.MINT : 0xff2c2824, 99, this)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 50));
        lp.setMargins(0, Ui.dp(this, 12), 0, 0); b.setLayoutParams(lp); return b;
    }
    /**
     * Callable from any thread, since the toast and the return to the import screen are posted to
     * the UI thread. A null message falls back to a generic text.
     */
    private void fail(Exception e) { runOnUiThread(() -> { Toast.makeText(this, e.getMessage() == null ? "처리 중 오류가 발생했습니다." : e.getMessage(), Toast.LENGTH_LONG).show(); showImport(); }); }
    /**
     * Formats seconds as minutes:seconds, dropping fractions. For example, 125.7 becomes "2:05".
     */
    private static String time(double s) { return String.format("%d:%02d", (int)(s/60), (int)(s%60)); }
    /**
     * shutdownNow interrupts the running job and drops queued ones when the Activity is destroyed.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
