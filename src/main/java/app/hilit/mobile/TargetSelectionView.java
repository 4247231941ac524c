package app.hilit.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the first frame fitted into the view with its aspect kept, and lets the user drag a box over
 * it. The box is kept in frame fractions, so it stays on the same spot when the view is resized.
 */
final class TargetSelectionView extends View {
    private final Paint image = new Paint(Paint.FILTER_BITMAP_FLAG), fill = new Paint(), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    // Drag anchor and current corner, as frame fractions; null until the first drag.
    private float[] from, to;

    TargetSelectionView(Context context) {
        super(context);
        setBackgroundColor(Ui.NIGHT);
        fill.setColor(Ui.MINT & 0x33ffffff);
        stroke.setColor(Ui.MINT); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(Ui.dp(context, 2));
    }

    void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; from = to = null; invalidate(); }

    /**
     * The selection as {x, y, w, h} fractions of the frame, clipped to it, or null before any drag.
     */
    float[] normalized() {
        if (from == null) return null;
        float x = Math.min(from[0], to[0]), y = Math.min(from[1], to[1]);
        return new float[]{x, y, Math.max(from[0], to[0]) - x, Math.max(from[1], to[1]) - y};
    }

    /** Where the frame is drawn: centred and scaled to fit, with its aspect kept. */
    private RectF frame() {
        float w = getWidth(), h = getHeight();
        if (bitmap == null) return new RectF(0, 0, w, h);
        float scale = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight()), fw = bitmap.getWidth() * scale, fh = bitmap.getHeight() * scale;
        return new RectF((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF f = frame();
        if (bitmap != null) canvas.drawBitmap(bitmap, null, f, image);
        float[] r = normalized();
        if (r == null) return;
        RectF box = new RectF(f.left + r[0] * f.width(), f.top + r[1] * f.height(), f.left + (r[0] + r[2]) * f.width(), f.top + (r[1] + r[3]) * f.height());
        canvas.drawRect(box, fill); canvas.drawRect(box, stroke);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        RectF f = frame();
        float[] p = {Math.max(0, Math.min(1, (e.getX() - f.left) / f.width())), Math.max(0, Math.min(1, (e.getY() - f.top) / f.height()))};
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) from = p;
        to = p;
        invalidate();
        return true;
    }
}
