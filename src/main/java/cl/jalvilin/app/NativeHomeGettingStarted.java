/*
 * Builds the home onboarding card, which guides a new business through naming the company, adding
 * a product and recording a sale, and also an empty-state card for the summary. render derives
 * three flags from the active company and the loaded data, chooses the headings from them and
 * draws one box per step. Every button only calls back into the Host, which does the navigation.
 * Steps unlock in order: products need a named company, and sales need both a company and a
 * product.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeHomeGettingStarted {
  /**
   * Callbacks for the destinations each button opens; this class never navigates on its own.
   */
  interface Host {
    void company();
    void product();
    void sale();
    void summary();
    void explore();
  }

  /**
   * False when the key is missing, is not an array, or holds an empty array.
   */
  static boolean hasRows(JSONObject data, String key) {
    JSONArray rows = data.optJSONArray(key);
    return rows != null && rows.length() > 0;
  }

  /**
   * A sale counts only when it is not undone and its kind is not supply; e.g. a list holding just
   * one undone sale and one supply entry gives false.
   */
  static boolean hasSale(JSONObject data) {
    JSONArray sales = data.optJSONArray("sales");
    if (sales != null) {
      for (int index = 0; index < sales.length(); index++) {
        JSONObject sale = sales.optJSONObject(index);
        if (sale != null && !sale.optBoolean("undone")
            && !"supply".equals(sale.optString("kind"))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when any of sales, expenses or payments has rows, including undone sales.
   */
  static boolean hasSummaryData(JSONObject data) {
    return hasRows(data, "sales")
        || hasRows(data, "expenses")
        || hasRows(data, "payments");
  }

  static void emptySummary(LinearLayout parent, Host host) {
    LinearLayout card = NativeStyle.panel(parent);
    label(card, "Cómo va tu negocio", 22, true);
    label(
        card,
        "Tus ventas y gastos darán forma a este resumen. Aquí podrás revisar "
            + "períodos, costos conocidos y resultados estimados.",
        14,
        false);
    Button summary = new Button(parent.getContext());
    summary.setText("Consultar resumen");
    NativeStyle.button(summary, false);
    // MATCH_PARENT and WRAP_CONTENT give full width and natural height.
    card.addView(summary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    summary.setOnClickListener(click -> host.summary());
  }

  static void render(
      Activity activity, LinearLayout parent, JSONObject active, JSONObject data, Host host) {
    // A name made only of spaces counts as missing.
    boolean hasCompany = active != null && !active.optString("name").trim().isEmpty();
    boolean hasProduct = hasRows(data, "products");
    boolean hasSale = hasSale(data);
    // complete changes only the headings; all three steps are still drawn.
    boolean complete = hasCompany && hasProduct && hasSale;

    LinearLayout card = NativeStyle.panel(parent);
    label(card, complete ? "Tu negocio ya está en marcha" : "Un buen lugar para empezar", 19, true);
    label(
        card,
        complete
            ? "Puedes volver a estos accesos cuando los necesites."
            : "Avanza a tu ritmo. No necesitas completar todos los pasos para explorar las herramientas.",
        14,
        false);

    // The fold flag is true while the company or the first product is still missing.
    LinearLayout steps = NativeStyle.fold(card, "Primeros pasos", !hasCompany || !hasProduct);

    step(
        activity,
        steps,
        "1. Dale nombre a tu negocio",
        hasCompany
            ? "Listo · " + active.optString("name")
            : "Empieza con el nombre; los demás datos pueden esperar.",
        hasCompany,
        hasCompany ? "Ver datos de mi empresa" : "Preparar mi empresa",
        true,
        host::company);

    step(
        activity,
        steps,
        "2. Agrega tus productos",
        hasProduct
            ? "Ya tienes productos en esta empresa."
            : "Nombre, precio y cantidad son suficientes para comenzar.",
        hasProduct,
        hasProduct ? "Agregar otro producto" : "Agregar mi primer producto",
        hasCompany,
        host::product);

    step(
        activity,
        steps,
        "3. Registra tu primera venta",
        hasSale
            ? "Ya hay ventas vigentes registradas."
            : "Elige productos, cantidades y revisa el total antes de confirmar.",
        hasSale,
        hasSale ? "Registrar otra venta" : "Registrar mi primera venta",
        hasCompany && hasProduct,
        host::sale);
    label(
        steps,
        "Estos accesos abren tu negocio real. Solo se guarda al confirmar un formulario.",
        12,
        false);

    Button explore = new Button(activity);
    explore.setText("Explorar más funciones");
    NativeStyle.button(explore, false);
    steps.addView(explore, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    explore.setOnClickListener(view -> host.explore());
    label(
        steps,
        "También puedes trabajar con arriendos, catálogo y pedidos desde Más funciones.",
        12,
        false);
  }

  /**
   * Done steps get a different background and a Listo prefix. A disabled step keeps its button
   * visible but not clickable and adds a hint below it.
   */
  private static void step(
      Activity activity,
      LinearLayout parent,
      String title,
      String detail,
      boolean done,
      String actionLabel,
      boolean enabled,
      Runnable action) {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(
        NativeStyle.dp(activity, 14),
        NativeStyle.dp(activity, 12),
        NativeStyle.dp(activity, 14),
        NativeStyle.dp(activity, 12));
    box.setBackground(
        NativeStyle.shape(activity, done ? 0xfff1f7f5 : 0xffedf3fc, 12, true));
    LinearLayout.LayoutParams boxParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    boxParams.setMargins(0, NativeStyle.dp(activity, 5), 0, NativeStyle.dp(activity, 8));
    parent.addView(box, boxParams);

    label(box, (done ? "Listo · " : "Por hacer · ") + title, 15, true);
    label(box, detail, 13, false);
    Button button = new Button(activity);
    button.setText(actionLabel);
    NativeStyle.button(button, false);
    button.setEnabled(enabled);
    box.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    button.setOnClickListener(ignored -> action.run());
    if (!enabled) {
      // The hint is chosen by the title's leading digit: step three asks for both a company and a
      // product, and any other locked step asks for the company.
      label(
          box,
          title.startsWith("3")
              ? "Prepara tu empresa y agrega un producto para registrar una venta."
              : "Primero prepara los datos de tu empresa.",
          12,
          false);
    }
  }

  /**
   * Bold labels use the darker color and a medium sans-serif face; every label spans the parent's
   * width with 4dp of padding above and 8dp below.
   */
  private static TextView label(LinearLayout parent, String text, int spSize, boolean bold) {
    TextView view = new TextView(parent.getContext());
    view.setText(text);
    view.setTextSize(spSize);
    view.setTextColor(bold ? 0xff203650 : 0xff66788d);
    if (bold)
      view.setTypeface(android.graphics.Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setPadding(
        0, NativeStyle.dp(parent.getContext(), 4), 0, NativeStyle.dp(parent.getContext(), 8));
    parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return view;
  }

}
