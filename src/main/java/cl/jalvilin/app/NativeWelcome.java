/*
 * Shows a four-slide onboarding screen under a fixed header with a skip button. The current index
 * drives render(), which rebuilds the slide's icon, texts, dots and buttons each time it changes.
 * Slides change through the buttons, a horizontal swipe caught in dispatchTouchEvent, or
 * previous(). Leaving the flow calls finish with "/login" or "/register"; page() exposes the index
 * so a host can pass it back to the constructor later.
 */
package cl.jalvilin.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeWelcome extends LinearLayout {
    /**
     * Like the icon and caption arrays in render(), these hold one entry per slide and are indexed
     * by current.
     */
    private static final String[] TITLES = {"Tu negocio, en orden.", "Menos vueltas.\nMás control.", "Tu tienda tiene\nsu propio espacio.", "Tu cuenta,\ntu negocio."};
    private static final String[] BODIES = {"Bienvenido a JalviLin. Un lugar para organizar lo que vendes, lo que arriendas y lo que viene después.",
            "Consulta tus productos, registra ventas y gestiona entregas y devoluciones desde tu teléfono.",
            "Comparte un catálogo con la identidad de tu tienda y recibe solicitudes de tus clientes.",
            "Entra con la misma cuenta de la web y elige tu empresa. Si aún no tienes cuenta, créala aquí y confirma tu correo. La beta es gratuita y necesita internet."};
    private final Consumer<String> finish;
    private final LinearLayout content;
    private final Button skip;
    private ScrollView scroll;
    /**
     * Slide index, always 0 to 3; every four-entry array relies on it.
     */
    private int current;
    /**
     * Position of the last ACTION_DOWN, used to measure a swipe on ACTION_UP.
     */
    private float downX;
    private float downY;

    /**
     * page is clamped, so 7 opens the last slide and -1 the first.
     */
    NativeWelcome(Context context, int page, Consumer<String> finish) {
        super(context);
        this.finish = finish;
        current = Math.max(0, Math.min(3, page));
        setOrientation(VERTICAL);
        setBackgroundColor(Color.rgb(244, 247, 252));
        setPadding(dp(24), dp(16), dp(24), dp(16));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.jalvilin_mark);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(30), dp(34));
        markParams.rightMargin = dp(8);
        header.addView(mark, markParams);
        TextView brand = text("JalviLin", 20, Color.rgb(36, 87, 167));
        brand.setTypeface(null, Typeface.BOLD);
        header.addView(brand, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        skip = button("Ya tengo cuenta", false);
        skip.setTextSize(12);
        // Skip leaves for the login route from any slide.
        skip.setOnClickListener(v -> finish.accept("/login"));
        header.addView(skip);
        addView(header);
        scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll area take all space below the header.
        addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        render();
    }

    int page() { return current; }

    /**
     * Returns false on the first slide so the caller can handle going back itself.
     */
    boolean previous() {
        if (current == 0) return false;
        current--;
        render();
        return true;
    }

    /**
     * On ACTION_UP a move counts as a swipe when it is over 70 dp across, under 65 dp vertical and
     * more than 1.5 times the vertical distance. Example: 100 dp across and 60 dp down passes
     * since 60 × 1.5 = 90; 70 dp down fails. Left advances, right goes back, and returning true
     * keeps the lift from reaching a button, so no click fires too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) > dp(70)
                && Math.abs(event.getY() - downY) < dp(65)
                && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.5f) {
            if (event.getX() < downX && current < 3) {
                current++;
                render();
                return true;
            }
            if (event.getX() > downX && previous()) return true;
        }
        // Non-swipes, and swipes past either end, reach the children as usual.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Rebuilds the slide from scratch on every change of current and scrolls to the top so long
     * text never opens mid-page.
     */
    private void render() {
        content.removeAllViews();
        if (scroll != null) scroll.scrollTo(0, 0);
        skip.setVisibility(VISIBLE);
        LinearLayout frame = new LinearLayout(getContext());
        frame.setOrientation(VERTICAL);
        frame.setGravity(Gravity.CENTER);
        frame.setPadding(dp(20), dp(22), dp(20), dp(22));
        frame.setBackground(NativeStyle.shape(getContext(), Color.WHITE, 24, true));
        ImageView icon = new ImageView(getContext());
        icon.setImageDrawable(NativeStyle.icon(getContext(), new String[]{"home", "inventory", "catalog", "sales"}[current],
                Color.rgb(36, 87, 167)));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView caption = text(new String[]{"TODO BAJO CONTROL", "INVENTARIO · VENTAS · ARRIENDOS", "TU MARCA, TU CATÁLOGO", "WEB Y APP, LA MISMA CUENTA"}[current], 12, Color.rgb(36, 87, 167));
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, dp(18), 0, 0);
        frame.addView(caption);
        content.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView number = text((current + 1) + " / 4", 13, Color.rgb(102, 120, 141));
        number.setPadding(0, dp(24), 0, dp(8));
        content.addView(number);
        TextView heading = text(TITLES[current], 30, Color.rgb(32, 54, 80));
        heading.setTypeface(null, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        content.addView(heading);
        TextView body = text(BODIES[current], 17, Color.rgb(102, 120, 141));
        body.setLineSpacing(dp(4), 1);
        body.setPadding(0, dp(14), 0, dp(24));
        content.addView(body);
        StringBuilder dots = new StringBuilder();
        // A filled dot marks the current slide; trim drops the trailing spaces.
        for (int index = 0; index < 4; index++) dots.append(index == current ? "●  " : "○  ");
        TextView navigation = text(dots.toString().trim(), 16, Color.rgb(36, 87, 167));
        navigation.setGravity(Gravity.CENTER);
        navigation.setPadding(0, 0, 0, dp(20));
        // Screen readers hear the slide position instead of dot characters.
        navigation.setContentDescription("Diapositiva " + (current + 1) + " de 4");
        content.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button next = button(current == 3 ? "Crear mi cuenta" : "Siguiente", true);
        next.setOnClickListener(v -> {
            // On the last slide the main button finishes with the registration route instead of
            // advancing.
            if (current == 3) finish.accept("/register");
            else {
                current++;
                render();
            }
        });
        content.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button back = button(current == 3 ? "Iniciar sesión" : "Anterior", false);
        // INVISIBLE rather than GONE keeps the layout the same height on the first slide.
        back.setVisibility(current == 0 ? INVISIBLE : VISIBLE);
        back.setOnClickListener(v -> {
            // The button is hidden on slide 0 and acts as login on the last slide; in between it
            // steps back.
            if (current == 3 || current == 0) finish.accept("/login");
            else previous();
        });
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.topMargin = dp(10);
        content.addView(back, backParams);
    }

    /**
     * All sizes and swipe thresholds go through NativeStyle's dp-to-pixel conversion.
     */
    private int dp(int value) { return NativeStyle.dp(getContext(), value); }

    private TextView text(String value, int size, int color) {
        TextView output = new TextView(getContext());
        output.setText(value);
        output.setTextSize(size);
        output.setTextColor(color);
        return output;
    }

    private Button button(String label, boolean primary) {
        Button output = new Button(getContext());
        output.setText(label);
        NativeStyle.button(output, primary);
        return output;
    }
}
