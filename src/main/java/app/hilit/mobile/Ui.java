/*
 * Holds the shared opaque ARGB colours and helpers that build styled TextViews and rounded
 * backgrounds, with sizes given in dp and converted through the display density.
 */
package app.hilit.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

/**
 * The editor's palette and the small view factories that every screen builds with.
 */
final class Ui {
    static final int NIGHT = 0xff161412, MINT = 0xff8ef0c6, INK = 0xff12110f;

    private Ui() {}

    /**
     * Rounds dp times density, e.g. 2 dp at density 2.75 gives 5.5, which rounds to 6 px.
     */
    static int dp(Context context, int dp) { return Math.round(dp * context.getResources().getDisplayMetrics().density); }

    static TextView text(Context context, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(context); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        t.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); return t;
    }

    static Drawable rounded(int color, int radiusDp, Context context) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(context, radiusDp)); return d;
    }
}
