/*
 * Shared look of the native screens: rounded surfaces, cards, collapsible sections, buttons,
 * fields, shown dialogs, tinted icons and display dates. Every helper only styles or builds
 * views; none sets text, listeners, enabled state or the layout params of a view it receives.
 */
package cl.jalvilin.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

final class NativeStyle {
    private static final int BLUE = 0xff2457a7, INK = 0xff1a2d48, MUTED = 0xff546780, BORDER = 0xffdce5f2, LIGHT = 0xffe8effb;
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");

    private NativeStyle() {}

    static int dp(Context context, int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    /** A new rounded fill on every call; with border it matches MainActivity.surface at 14dp. */
    static GradientDrawable shape(Context context, int color, int radiusDp, boolean border) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(context, radiusDp));
        if (border) result.setStroke(dp(context, 1), BORDER);
        return result;
    }

    /** Adds a vertical white card directly to parent and returns it. */
    static LinearLayout panel(LinearLayout parent) {
        Context ctx = parent.getContext();
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(ctx, 16), dp(ctx, 12), dp(ctx, 16), dp(ctx, 14));
        card.setBackground(shape(ctx, Color.WHITE, 14, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(ctx, 6), 0, dp(ctx, 8));
        parent.addView(card, params);
        return card;
    }

    /**
     * Adds a wrapper whose child 0 is the header button ("＋ title" closed, "− title" open) and
     * child 1 the returned body. The toggle reads the body's visibility, since
     * NativeInventory.invalid may open it directly.
     */
    static LinearLayout fold(LinearLayout parent, String title, boolean open) {
        Context ctx = parent.getContext();
        LinearLayout wrapper = new LinearLayout(ctx);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        Button header = new Button(ctx);
        button(header, false);
        header.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        Runnable label = () -> {
            boolean shown = body.getVisibility() == View.VISIBLE;
            header.setText((shown ? "− " : "＋ ") + title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) header.setStateDescription(shown ? "expandido" : "contraído");
        };
        label.run();
        header.setOnClickListener(v -> {
            body.setVisibility(body.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            label.run();
        });
        wrapper.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyParams.topMargin = dp(ctx, 4);
        wrapper.addView(body, bodyParams);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(ctx, 4), 0, dp(ctx, 4));
        parent.addView(wrapper, params);
        return body;
    }

    /** Idempotent: resets colours and background each time, never params, text or listeners. */
    static void button(Button button, boolean primary) {
        Context ctx = button.getContext();
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(ctx, 48));
        button.setMinimumHeight(dp(ctx, 48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(colors(primary ? Color.WHITE : BLUE, primary ? 0xb3ffffff : 0xff8a9ab0));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x33ffffff : 0x222457a7),
            shape(ctx, primary ? BLUE : LIGHT, 14, !primary), null));
        button.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        button.setStateListAnimator(null);
    }

    static void input(EditText field) {
        Context ctx = field.getContext();
        field.setBackground(shape(ctx, Color.WHITE, 14, true));
        field.setPadding(dp(ctx, 14), dp(ctx, 12), dp(ctx, 14), dp(ctx, 12));
        field.setMinHeight(dp(ctx, 52));
        field.setMinimumHeight(dp(ctx, 52));
        field.setTextColor(INK);
        field.setHintTextColor(MUTED);
    }

    /** Styles a dialog after show(): rounded window, plain-case blue buttons where present. */
    static void dialog(AlertDialog dialog) {
        Context ctx = dialog.getContext();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new InsetDrawable(shape(ctx, Color.WHITE, 20, false), dp(ctx, 16)));
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = dialog.getButton(which);
            if (b == null) continue;
            b.setAllCaps(false);
            b.setTextColor(colors(BLUE, 0xff8a9ab0));
            b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(INK);
    }

    /** A new tinted copy of res/drawable/icon_<id>.png; unknown ids fall back to "more". */
    static Drawable icon(Context context, String id, int color) {
        int res;
        switch (id == null ? "" : id) {
            case "home": res = R.drawable.icon_home; break;
            case "inventory": res = R.drawable.icon_inventory; break;
            case "sales": res = R.drawable.icon_sales; break;
            case "rental": res = R.drawable.icon_rental; break;
            case "orders": res = R.drawable.icon_orders; break;
            case "catalog": res = R.drawable.icon_catalog; break;
            case "chart": res = R.drawable.icon_chart; break;
            case "settings": res = R.drawable.icon_settings; break;
            case "notifications": res = R.drawable.icon_notifications; break;
            case "company": res = R.drawable.icon_company; break;
            case "refresh": res = R.drawable.icon_refresh; break;
            case "help": res = R.drawable.icon_help; break;
            case "logout": res = R.drawable.icon_logout; break;
            default: res = R.drawable.icon_more;
        }
        Drawable result = context.getDrawable(res).mutate();
        result.setTint(color);
        return result;
    }

    /**
     * A stored day (yyyy-MM-dd) shows as dd-MM-yyyy and an ISO instant as dd-MM-yyyy HH:mm in
     * Punta Arenas; null, empty or unreadable text comes back unchanged.
     */
    static String date(String value) {
        if (value == null || value.isEmpty()) return value;
        try {
            return value.length() == 10 ? LocalDate.parse(value).format(DAY)
                : Instant.parse(value).atZone(SalesMath.ZONE).format(DAY_TIME);
        } catch (Exception ignored) {
            return value;
        }
    }

    private static ColorStateList colors(int normal, int disabled) {
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{disabled, normal});
    }
}
