/*
 * Draws the top section of the home dashboard: today's sales total and count, plus the product and
 * restock counts, all computed from the loaded data. figures does all the counting without
 * touching views, and render formats the numbers into three metric cards. The two stock cards sit
 * side by side only when the screen allows it. The section, the stock row and each card carry a
 * tag string.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHomeOverview {
  /**
   * Plain counters filled in by figures; revenue is a long sum of the sale totals.
   */
  static final class Figures {
    long revenue;
    int sales;
    int products;
    int low;
  }

  static Figures figures(JSONObject data, LocalDate today) {
    Figures result = new Figures();
    JSONArray sales = data.optJSONArray("sales");
    if (sales != null) {
      for (int index = 0; index < sales.length(); index++) {
        JSONObject sale = sales.optJSONObject(index);
        // Undone sales are skipped, and a sale whose date SalesMath.day maps to another day or to
        // null fails the equals check; a missing total adds 0.
        if (sale != null && !sale.optBoolean("undone")
            && today.equals(SalesMath.day(sale.optString("date")))) {
          result.revenue += sale.optLong("total");
          result.sales++;
        }
      }
    }
    JSONArray products = data.optJSONArray("products");
    if (products != null) {
      for (int index = 0; index < products.length(); index++) {
        JSONObject product = products.optJSONObject(index);
        if (product == null) continue;
        result.products++;
        // A missing stock reads as NaN, and NaN <= minimum is false, so such a product is counted
        // but never as low.
        double stock = product.optDouble("stock");
        // A missing, null or non-numeric minStock defaults to 5; e.g. stock 5 with no minimum
        // counts as low, while stock 3 with minStock 2 does not.
        double minimum = product.isNull("minStock") ? 5 : product.optDouble("minStock", 5);
        if (stock <= minimum) result.low++;
      }
    }
    return result;
  }

  static void render(Activity activity, LinearLayout parent, JSONObject data, LocalDate today) {
    Figures value = figures(data, today);
    // Integer formatting with Chilean grouping, so 1234567 appears as 1.234.567 after the dollar
    // sign.
    NumberFormat money = NumberFormat.getIntegerInstance(new Locale("es", "CL"));
    LinearLayout section = new LinearLayout(activity);
    section.setOrientation(LinearLayout.VERTICAL);
    parent.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    section.setTag("home-overview");

    TextView kicker =
        text(
            activity,
            section,
            "HOY · " + NativeStyle.date(today.toString()) + " · Punta Arenas",
            11,
            Color.rgb(102, 120, 141));
    kicker.setPadding(0, dp(activity, 8), 0, dp(activity, 6));
    // The wording is singular only for exactly one sale, so zero sales reads as plural.
    card(
        activity,
        section,
        "Ventas de hoy",
        "$" + money.format(value.revenue),
        value.sales + (value.sales == 1 ? " venta registrada" : " ventas registradas") + " · ingresos, no ganancias",
        "sales",
        false);

    LinearLayout stockRow = new LinearLayout(activity);
    // Side by side only on wide screens without enlarged fonts.
    boolean wideEnough =
        activity.getResources().getConfiguration().screenWidthDp >= 360
            && activity.getResources().getConfiguration().fontScale <= 1.25f;
    // E.g. a 411dp screen at font scale 1.3 stacks the cards vertically, while a 360dp screen at
    // 1.0 puts them in a row.
    stockRow.setOrientation(wideEnough ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    stockRow.setTag("home-stock-layout");
    section.addView(stockRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout inventory =
        card(
            activity,
            stockRow,
            "Productos en inventario",
            String.valueOf(value.products),
            "Cantidades detalladas en Inventario",
            "inventory",
            false);
    LinearLayout reorder =
        card(
            activity,
            stockRow,
            "Por reponer",
            String.valueOf(value.low),
            "En su mínimo o por debajo",
            "notifications",
            true);
    // Zero width with equal weight splits the row in half, and the inner 5dp margins leave a 10dp
    // gap; these replace the full-width params that card set.
    if (wideEnough) {
      LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      left.setMargins(0, dp(activity, 5), dp(activity, 5), dp(activity, 9));
      right.setMargins(dp(activity, 5), dp(activity, 5), 0, dp(activity, 9));
      inventory.setLayoutParams(left);
      reorder.setLayoutParams(right);
    }
  }

  /**
   * Returns the box so the caller can swap its layout params; low switches the background, icon
   * and value to the warning colors.
   */
  private static LinearLayout card(
      Activity activity, LinearLayout parent, String title, String value, String detail,
      String icon, boolean low) {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(activity, 16), dp(activity, 14), dp(activity, 16), dp(activity, 14));
    box.setBackground(
        NativeStyle.shape(
            activity, low ? Color.rgb(255, 250, 240) : Color.WHITE, 16, true));
    LinearLayout.LayoutParams boxParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    boxParams.setMargins(0, dp(activity, 5), 0, dp(activity, 9));
    parent.addView(box, boxParams);
    box.setTag("home-metric:" + title);

    ImageView image = new ImageView(activity);
    image.setImageDrawable(
        NativeStyle.icon(activity, icon, low ? Color.rgb(128, 96, 23) : Color.rgb(36, 87, 167)));
    // The icon is decorative, so screen readers skip it and read the title and value instead.
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    box.addView(image, new LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22)));
    text(activity, box, title, 14, Color.rgb(102, 120, 141));
    TextView main =
        text(activity, box, value, 30, low ? Color.rgb(128, 96, 23) : Color.rgb(32, 54, 80));
    main.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    text(activity, box, detail, 12, Color.rgb(102, 120, 141));
    return box;
  }

  private static TextView text(
      Activity activity, LinearLayout parent, String value, int sp, int color) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setPadding(0, dp(activity, 3), 0, dp(activity, 3));
    parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

  /**
   * A short wrapper that keeps the many padding calls compact.
   */
  private static int dp(Activity activity, int value) {
    return NativeStyle.dp(activity, value);
  }
}
