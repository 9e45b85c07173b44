/*
 * Builds an HSV color chooser inside a dialog, made of a touch square for saturation and value,
 * three seek bars and a live preview strip. All of these read and write one shared float[3] hsv
 * array, and the positive button turns that array into a hex string. The control method adds a
 * button and a swatch that are bound to a one-element String array holding the current hex. A
 * confirmed pick writes the new hex into that array, refreshes the swatch and then runs the
 * caller's change callback. The square reports drags through its changed hook, which pushes the
 * new values back into the lower two bars.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

final class NativeColorPicker {
    interface Picked { void accept(String hex); }

    static int dp(Context ctx, int value) { return Math.round(value * ctx.getResources().getDisplayMetrics().density); }

    /**
     * Alpha is masked off so the result is always six lowercase hex digits, e.g. opaque red
     * 0xffff0000 gives "#ff0000".
     */
    static String hex(float[] hsv) { return String.format(Locale.ROOT, "#%06x", Color.HSVToColor(hsv) & 0xffffff); }

    static void control(Activity ctx, LinearLayout col, String label, String[] selected) {
        control(ctx, col, label, selected, () -> {});
    }

    /**
     * selected is a one-element array so the click lambda can replace the hex in place and the
     * caller sees it; selected[0] must be a string Color.parseColor accepts, or the first
     * update.run() throws IllegalArgumentException.
     */
    static void control(Activity ctx, LinearLayout col, String label, String[] selected, Runnable changed) {
        Button button = new Button(ctx);
        NativeStyle.button(button, false);
        button.setText(label + " · Elegir color");
        col.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52)));
        View preview = new View(ctx);
        col.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 18)));
        Runnable update = () -> {
            preview.setBackground(NativeStyle.shape(ctx, Color.parseColor(selected[0]), 6, true));
            button.setContentDescription(label + ", " + selected[0] + ". Elegir color");
        };
        // Run once up front so the swatch and the accessibility text match the starting value
        // before any pick.
        update.run();
        button.setOnClickListener(v -> NativeColorPicker.show(ctx, label, selected[0], color -> {
            selected[0] = color;
            update.run();
            changed.run();
        }));
    }

    /**
     * Relative luminance above 0.179 gets black text and anything darker gets white, e.g. white
     * (1.0) gives black and pure blue (about 0.07) gives white.
     */
    static int readableText(int color) { return Color.luminance(color) > 0.179F ? Color.BLACK : Color.WHITE; }

    static AlertDialog show(Activity ctx, String label, String current, Picked picked) {
        // This array is shared by the square, the bar listeners and refresh, and the positive
        // button reads it as it stands at press time.
        final float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(current), hsv);
        LinearLayout root = new LinearLayout(ctx); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(ctx, 20), dp(ctx, 12), dp(ctx, 20), dp(ctx, 12));
        TextView hint = new TextView(ctx); hint.setText("Desliza el cursor sobre el cuadro y ajusta el tono."); root.addView(hint);
        TextView preview = new TextView(ctx); preview.setPadding(16, 16, 16, 16);
        Square square = new Square(ctx, hsv); root.addView(square, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 190)));
        final String[] names = {"Tono", "Intensidad", "Luminosidad"};
        final SeekBar[] bars = new SeekBar[3];
        final Runnable refresh = () -> { preview.setText("Vista previa · " + hex(hsv)); int color = Color.HSVToColor(hsv); preview.setBackgroundColor(color); preview.setTextColor(readableText(color)); square.invalidate(); };
        for (int i = 0; i < 3; i++) {
            TextView caption = new TextView(ctx); caption.setText(names[i]); root.addView(caption);
            // The hue bar spans 0..360 degrees, while saturation and value are scaled to 0..100.
            final SeekBar bar = new SeekBar(ctx); bars[i] = bar; bar.setContentDescription(names[i]); bar.setMax(i == 0 ? 360 : 100);
            bar.setProgress(Math.round(hsv[i] * (i == 0 ? 1 : 100)));
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 40)));
            final int index = i;
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar ignored, int value, boolean user) {
                    // Only user moves write back; setProgress from square.changed arrives with
                    // user false, so the square's finer value (e.g. 0.537 shown as 54) is not
                    // overwritten by the rounded bar value.
                    if (user) { hsv[index] = value / (index == 0 ? 1f : 100f); refresh.run(); }
                }
                @Override public void onStartTrackingTouch(SeekBar ignored) {}
                @Override public void onStopTrackingTouch(SeekBar ignored) {}
            });
        }
        // The square changes only saturation and value, so only bars 1 and 2 are resynced and hue
        // stays as set.
        square.changed = () -> { bars[1].setProgress(Math.round(hsv[1] * 100)); bars[2].setProgress(Math.round(hsv[2] * 100)); refresh.run(); };
        // Adding preview here places it below the bars; the refresh call fills its text and color
        // for the initial value.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 52))); refresh.run();
        ScrollView scroll = new ScrollView(ctx); scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(label).setView(scroll)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Usar color", (d, w) -> picked.accept(hex(hsv))).create();
        dialog.show(); NativeStyle.dialog(dialog); return dialog;
    }

    static final class Square extends View {
        final float[] hsv; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Runnable changed = () -> {};

        Square(Context ctx, float[] hsv) { super(ctx); this.hsv = hsv; setContentDescription("Selector táctil de intensidad y luminosidad. También puedes usar las barras inferiores."); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float width = getWidth(), height = getHeight();
            // A horizontal white-to-pure-hue fill with a vertical transparent-to-black overlay on
            // top matches the touch mapping S = x/width, V = 1 - y/height.
            paint.setShader(new LinearGradient(0, 0, width, 0, Color.WHITE, Color.HSVToColor(new float[]{hsv[0],1,1}), Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(new LinearGradient(0, 0, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(getContext(), 3)); paint.setColor(Color.BLACK);
            // The marker sits at x = S·width and inverted y; a black 9dp ring under a white 7dp
            // ring keeps it visible on light and dark areas.
            canvas.drawCircle(hsv[1] * width, (1 - hsv[2]) * height, dp(getContext(), 9), paint);
            paint.setStrokeWidth(dp(getContext(), 2)); paint.setColor(Color.WHITE);
            canvas.drawCircle(hsv[1] * width, (1 - hsv[2]) * height, dp(getContext(), 7), paint);
            // Reset to FILL so the next onDraw paints its gradient rectangles filled, not stroked.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP) {
                // While a finger is down, the enclosing ScrollView is kept from taking the drag;
                // it is released on UP and on CANCEL.
                getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
                // Both values are clamped to 0..1, and Math.max(1, …) avoids dividing by zero
                // before layout; e.g. x=150 on a 300px width gives S=0.5, and y below the bottom
                // gives V=0.
                hsv[1] = Math.max(0, Math.min(1, event.getX() / Math.max(1, getWidth()))); hsv[2] = 1 - Math.max(0, Math.min(1, event.getY() / Math.max(1, getHeight())));
                changed.run(); if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) { getParent().requestDisallowInterceptTouchEvent(false); return true; }
            return false;
        }

        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
