/*
 * Builds the sales and supply history screen from plain Android views and runs every change to a
 * sale as a form dialog that sends one JSON operation to the server. Lists are drawn from the
 * host's current business JSON under "state", filtered by section and search text, and cut to a
 * growing limit. Each form builds its operation only when confirmed, stamps it with the host's
 * current version, posts it on a single background thread and hands the result back on the UI
 * thread to the host. The busy flag blocks clicks while a save is in flight, and lastDialog,
 * editing and activeDraft track which form is open. Other screens call back in through the
 * package-private helpers and dialog methods here.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.Normalizer;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de ventas implementada directamente con vistas Android. Cada venta se guarda en el
 * servidor; las pantallas muestran la versión confirmada por el servicio.
 */
final class NativeSales {
  /** Contrato con el host. */
  interface Host {
    /** Cuenta usada para los borradores. */
    default String account() { return ""; }

    /** Última versión confirmada por el servidor; puede ser null. */
    JSONObject business();

    void changed(JSONObject response);

    /** Versión que confirmó el servidor tras un guardado correcto. */
    default void saved(JSONObject response) { changed(response); }

    /** Identidad de la empresa usada al registrar la operación en segundo plano. */
    String company();

    /** Regresa a la entrada cuando la sesión ya no es válida. */
    void expired();

    /** Consulta datos frescos. */
    void reload();
  }

  /**
   * Activity that owns every view and dialog built here; it also supplies the UI thread for
   * delivering save results.
   */
  private final Activity activity;

  private final StockApi api;

  private final Host host;

  /**
   * One thread runs saves one at a time in the order they were submitted; destroy stops it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  /**
   * Most recently opened form dialog. create and retailCancellation read it right after dialogAt
   * returns to relabel its confirm button, and the dismiss listener compares against it so an
   * older dialog cannot clear a newer one's state.
   */
  private AlertDialog lastDialog;
  private NativeDrafts.Editor activeDraft;

  /**
   * True from the moment a save is submitted until its result is handled on the UI thread; buttons
   * made by button() and the confirm listener ignore clicks while it is set.
   */
  private boolean busy;

  private boolean editing;

  /**
   * Maximum number of matching rows fill builds; it is reset to 30 on every search or section
   * change and grows by 30 with "Mostrar más".
   */
  private int limit = 30;

  /**
   * Raw search text as typed; fill trims and normalizes it before matching.
   */
  private String query = "";

  /**
   * Belongs to the body drawn last by renderBody; fill writes into it, so fill must only run after
   * renderBody has created it.
   */
  private TextView searchSummary;

  private Button clearSearch;

  /**
   * Chooses which records fill lists (kind "supply" versus every other record) and which form the
   * main button opens.
   */
  private boolean supplyView = false;

  /**
   * Created on first use by receiptManager, so supplyFile and destroy both allow it to be null.
   */
  private NativeSupplyReceipt receipts;

  NativeSales(Activity activity, StockApi api, Host host) {
    this.activity = activity;
    this.api = api;
    this.host = host;
  }

  /**
   * Passes a response to the host through changed, without the saved callback that dialogAt uses
   * after a confirmed save.
   */
  void accept(JSONObject response) {
    host.changed(response);
  }

  JSONObject business() {
    return host.business();
  }

  /**
   * Pass-through used by the other screens so their requests go through the same api.
   */
  JSONObject call(String method, String path, JSONObject body, String company)
      throws Exception {
    return api.request(method, path, body, company);
  }

  String company() { return host.company(); }

  void expired() { host.expired(); }

  /** Vuelve a leer el negocio desde el servidor. */
  JSONObject fresh(String expectedCompany) throws Exception {
    // Full business read for the given company; dialogAt uses it with the company captured when
    // the save started.
    return api.request("GET", "/api/business", null, expectedCompany);
  }

  NativeDrafts.Editor draft(String type, String signature, String recordsKey) {
    // The draft belongs to the current account and company, and its baseline rows come from the
    // state array named by recordsKey; the empty string is passed on as it stands.
    return new NativeDrafts(activity).open(
        host.account(), host.company(), type, signature, "", rows(recordsKey));
  }

  /** Persistencia silenciosa para cambios activos y recuperación por ciclo de vida. */
  void flushDraft() { if (activeDraft != null) activeDraft.flush(); }

  /** Restablece la búsqueda, la sección y el límite de la lista. */
  void resetFilters() {
    query = "";
    supplyView = false;
    limit = 30;
  }

  void destroy() {
    // shutdownNow also interrupts a save in progress; a result that still arrives is dropped by
    // the isDestroyed check in dialogAt.
    worker.shutdownNow();
    if (receipts != null) receipts.destroy();
  }

  /** Indica si hay un formulario abierto. */
  boolean editing() { return editing; }

  AlertDialog dialog() { return lastDialog; }

  JSONArray rows(String key) {
    // Never returns null: a missing business, state or key gives a new empty array. When the key
    // exists, the array is the one held inside the host's business object, not a copy.
    JSONArray rows = state().optJSONArray(key);
    return rows == null ? new JSONArray() : rows;
  }

  JSONObject state() {
    // Returns an empty object when the host has no business yet or it has no "state".
    JSONObject root = host.business();
    JSONObject state = root == null ? null : root.optJSONObject("state");
    return state == null ? new JSONObject() : state;
  }

  LinearLayout col() {
    LinearLayout c = new LinearLayout(activity);
    c.setOrientation(LinearLayout.VERTICAL);
    return c;
  }

  int dp(int v) {
    return NativeStyle.dp(activity, v);
  }

  TextView text(LinearLayout p, String s, int sp) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(sp);
    t.setTextColor(0xFF203650);
    t.setPadding(0, dp(5), 0, dp(8));
    p.addView(t);
    return t;
  }

  /** CLP es entero; no generar centavos inexistentes. */
  String money(long amount) {
    // Integer formatting with Chilean grouping, for example 1234567 becomes "$1.234.567", with no
    // decimal part.
    return "$" + NumberFormat.getIntegerInstance(new Locale("es", "CL")).format(amount);
  }

  Button button(LinearLayout p, String label, boolean primary, Runnable action) {
    Button b = new Button(activity);
    b.setText(label);
    NativeStyle.button(b, primary);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(0, dp(4), 0, dp(4));
    p.addView(b, lp);
    // Clicks are ignored while a save is running. render later replaces this listener on its tab
    // buttons, so those two buttons skip the check.
    b.setOnClickListener(v -> {
      if (!busy) action.run();
    });
    return b;
  }

  EditText field(LinearLayout p, String label, String value, boolean number) {
    text(p, label, 14);
    EditText e = new EditText(activity);
    e.setSingleLine(true);
    e.setContentDescription(label);
    e.setText(value);
    e.setTextSize(16);
    // Numeric fields allow a decimal point; number() also accepts a comma.
    e.setInputType(number ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
        : InputType.TYPE_CLASS_TEXT);
    NativeStyle.input(e);
    p.addView(e, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return e;
  }

  Spinner choice(LinearLayout p, String label, String[] values, int selected) {
    text(p, label, 14);
    Spinner s = new Spinner(activity);
    s.setAdapter(new ArrayAdapter<>(
        activity, android.R.layout.simple_spinner_dropdown_item, values));
    // A negative selection, such as -1 from an indexOf miss in edit, falls back to the first
    // entry.
    s.setSelection(Math.max(0, selected));
    p.addView(s, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    return s;
  }

  double number(EditText e) {
    // Accepts a comma as the decimal separator, so "12,5" gives 12.5. Empty or non-numeric text
    // throws NumberFormatException, which the callers turn into a message.
    return Double.parseDouble(value(e).replace(',', '.'));
  }

  String value(EditText e) {
    return e.getText().toString().trim();
  }

  // La operación se construye al confirmar; así las cantidades, precios y stock
  // siempre se leen de la sesión exactamente al momento del guardado.
  interface Payload { JSONObject get() throws Exception; }

  void dialog(String title, LinearLayout p, Payload payload) {
    // Default save target for sale operations.
    dialogAt("/api/sales", title, p, payload);
  }

  void dialogAt(String path, String title, LinearLayout p, Payload payload) {
    dialogAt(path, title, p, payload, false);
  }

   void dialogAt(String path, String title, LinearLayout p, Payload payload,
       boolean refreshAfterSave) {
    dialogAt(path, title, p, payload, refreshAfterSave, null);
  }

  void dialogAt(String path, String title, LinearLayout p, Payload payload,
      boolean refreshAfterSave, NativeDrafts.Editor draft) {
    ScrollView sv = new ScrollView(activity);
    // Padding goes on the form before it is wrapped in the scroll view.
    p.setPadding(dp(20), dp(10), dp(20), dp(20));
    sv.addView(p);
    // The confirm button gets a null listener here and a real one after show(). AlertDialog
    // buttons exist only once shown, and a custom listener keeps the dialog open when validation
    // or the save fails.
    AlertDialog d = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setView(sv)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar", null)
        .create();
    // Solo el último diálogo abierto restablece el estado de edición al cerrarse.
    lastDialog = d; editing = true; activeDraft = draft;
    // The draft is closed on every dismissal, but editing and activeDraft are cleared only if no
    // newer form has been opened since.
    d.setOnDismissListener(ignored -> {
      if (draft != null) draft.close();
      if (lastDialog == d) { editing = false; activeDraft = null; }
    });
    d.show();
    NativeStyle.dialog(d);
    // The error line is added below the caller's fields after show; the live region makes screen
    // readers announce status and error text.
    TextView error = text(p, "", 14);
    error.setTextColor(0xFFAA3030);
    error.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Any exception from requireChoice or from the payload reaches the outer catch, which only
    // shows its message, so nothing is sent and the form stays editable.
    d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (busy) return;
      try {
        JSONObject operation;
        if (draft != null) draft.requireChoice();
        // The operation carries the version the host holds at the moment of confirming, not the
        // version from when the form opened.
        operation = payload.get().put("version", host.business().getLong("version"));
        if (draft != null) draft.flush();
        // Company is captured before the request so the result can be checked against the company
        // that is current when it returns.
        String company = host.company();
        // Locks the whole form: busy, disabled fields, no back-button dismissal and both buttons
        // off until the worker reports back.
        busy = true;
        enable(p, false);
        d.setCancelable(false);
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        error.setText("Guardando en línea…");
        worker.execute(() -> {
          Exception primary = null;
          JSONObject confirmed = null;
          try {
            // With refreshAfterSave the host receives a fresh full read instead of the POST
            // response.
            JSONObject saved = api.request("POST", path, operation, company);
            // Opcionalmente relee el negocio completo tras guardar.
            confirmed = refreshAfterSave ? fresh(company) : saved;
          } catch (Exception ex) {
            primary = ex;
          }
          // Copied into final locals so the UI-thread lambda can capture them.
          Exception failure = primary;
          JSONObject saved = confirmed;
          activity.runOnUiThread(() -> {
            // The activity may have been destroyed while the request ran; then nothing is touched.
            if (activity.isDestroyed()) return;
            busy = false;
            if (failure == null) {
              // The draft is marked saved before dismissal; the dismiss listener then closes it.
              if (draft != null) draft.saved();
              d.dismiss();
              // If the user switched company while saving, the dialog still closes but the
              // response is not pushed to the host.
              if (company.equals(host.company())) host.saved(saved);
              android.widget.Toast.makeText(
                  activity, "Guardado en línea", android.widget.Toast.LENGTH_SHORT).show();
              return;
            }
            boolean expired = failure instanceof StockApi.Failure
                && ((StockApi.Failure) failure).status == 401;
            // A 401 closes the form and sends the user back to sign in, without re-enabling
            // anything.
            if (expired) { d.dismiss(); host.expired(); return; }
            // On other failures the fields and Cancel come back, while the confirm button is
            // handled below.
            enable(p, true);
            d.setCancelable(true);
            d.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            StockApi.Failure apiFailure = failure instanceof StockApi.Failure
                ? (StockApi.Failure) failure : null;
            // Sin respuesta del servicio, ante 5xx o 409 la operación pudo guardarse; se ofrece
            // actualizar en vez de repetir.
            boolean reconcile = apiFailure == null || apiFailure.status == 409
                || apiFailure.status >= 500;
            error.setText(failure instanceof StockApi.Failure
                ? failure.getMessage() : "No pudimos confirmar el guardado. "
                + "Actualiza para comprobarlo antes de repetir.");
            if (reconcile) {
              d.getButton(AlertDialog.BUTTON_POSITIVE).setText("Actualizar");
              d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
              // After an uncertain failure the confirm button no longer resends. It asks for
              // confirmation, then closes the form and reloads, so the same operation cannot be
              // posted twice from this dialog.
              d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(vv ->
                  new AlertDialog.Builder(activity)
                      .setMessage("Se cerrará este formulario para consultar "
                          + "los datos guardados. ¿Continuar?")
                      .setNegativeButton("Seguir revisando", null)
                      .setPositiveButton("Actualizar", (ignoredDialog, ignoredWhich) -> {
                        d.dismiss(); host.reload(); })
                      .show());
            } else {
              d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
          });
        });
      } catch (Exception ex) {
        // Validation errors without a message fall back to a generic prompt to check the input.
        error.setText(ex.getMessage() == null ? "Revisa los datos ingresados."
            : ex.getMessage());
      }
    });
  }

  /** Habilita o deshabilita la vista y todos sus hijos. */
  void enable(View v, boolean enabled) {
    // Recurses through every descendant so no field stays editable during a save.
    v.setEnabled(enabled);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) enable(g.getChildAt(i), enabled);
    }
  }

  JSONObject operation(String action, JSONObject sale) throws Exception {
    // Base for follow-up operations on an existing sale; getString throws if the sale has no id,
    // which dialogAt shows as an error.
    return new JSONObject().put("action", action).put("saleId", sale.getString("id"));
  }

  void renderSupplies(LinearLayout root) {
    // Resets search and limit and draws only the body, without the section tabs that render adds.
    supplyView = true;
    query = "";
    limit = 30;
    renderBody(root);
  }

  void renderSales(LinearLayout root) {
    // Keeps the current query and limit, unlike the tab buttons, which reset them.
    supplyView = false;
    render(root);
  }

  void render(LinearLayout root) {
    LinearLayout tabs = new LinearLayout(activity);
    root.addView(tabs);
    LinearLayout body = col();
    root.addView(body);
    // Created with empty actions; their listeners are replaced below, which also bypasses the busy
    // check in button().
    Button sales = button(tabs, "Ventas de inventario", !supplyView, () -> { });
    Button supply = button(tabs, "Abastecimientos", supplyView, () -> { });
    for (Button b : new Button[] {sales, supply}) {
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
      // Zero width with weight 1 splits the row evenly; only the left tab gets a gap.
      lp.width = 0; lp.weight = 1; lp.rightMargin = b == sales ? dp(6) : 0;
      b.setLayoutParams(lp); b.setTextSize(12);
    }
    // Restyles both tabs for the new section and rebuilds the body from scratch.
    Runnable select = () -> {
      NativeStyle.button(sales, !supplyView); NativeStyle.button(supply, supplyView);
      sales.setTextSize(12); supply.setTextSize(12); body.removeAllViews(); renderBody(body);
    };
    sales.setOnClickListener((view) -> { supplyView = false; query = ""; limit = 30; select.run(); });
    supply.setOnClickListener((view) -> { supplyView = true; query = ""; limit = 30; select.run(); });
    renderBody(body);
  }

  void renderBody(LinearLayout root) {
    LinearLayout section = NativeStyle.panel(root);
    text(section, supplyView ? "Historial de abastecimientos" : "Historial de ventas", 20)
        .setTypeface(null, Typeface.BOLD);
    button(section, supplyView ? "＋ Nuevo abastecimiento" : "＋ Registrar venta", true,
        () -> { if (supplyView) createSupply(); else create(); });
    // The field is filled with the current query before the watcher is attached, so building it
    // does not trigger an extra fill.
    EditText search = field(section, "Buscar ventas", query, false);
    search.setContentDescription("Buscar ventas");
    search.setHint("Cliente, factura o producto");
    searchSummary = text(section, "", 13);
    searchSummary.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    clearSearch = button(section, "Limpiar búsqueda", false, () -> {
      // Clearing the text fires the watcher, which refills the list; the assignments here keep the
      // state correct before that.
      query = ""; limit = 30; search.setText(""); search.requestFocus();
    });
    clearSearch.setVisibility(android.view.View.GONE);
    // El contenedor se reutiliza cada vez que cambia la búsqueda.
    LinearLayout list = col();
    section.addView(list);
    Runnable fill = () -> fill(list);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence seq, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence seq, int start, int before, int count) {
        // Every keystroke resets the limit and rebuilds the list from the current state.
        query = seq.toString(); limit = 30; fill.run();
      }
      @Override public void afterTextChanged(Editable s) { }
    });
    fill.run();
  }

  void fill(LinearLayout list) {
    list.removeAllViews();
    JSONArray sales = rows("sales");
    String needle = norm(query.trim());
    int shown = 0;
    int visible = 0;
    // Recorre desde el final para mostrar primero los registros más recientes.
    for (int i = sales.length() - 1; i >= 0; i--) {
      JSONObject s = sales.optJSONObject(i);
      // Only records of kind "supply" appear in the supply section; every other record appears
      // under sales.
      if (s == null || s.optString("kind").equals("supply") != supplyView) continue;
      // Counts records that are not undone in this section whether or not they match the search;
      // the summary uses it only when the search is empty.
      if (!s.optBoolean("undone")) visible++;
      // Matched text is customer, invoice number and item names from both "items" and
      // "supplyItems", normalized the same way as the query, so "jose" finds "José".
      StringJoiner searchable = new StringJoiner(" ");
      searchable.add(s.optString("customer")).add(s.optString("invoiceNumber"));
      for (String field : new String[] {"items", "supplyItems"}) { JSONArray items = s.optJSONArray(field);
      for (int j = 0; items != null && j < items.length(); j++)
        { JSONObject item = items.optJSONObject(j); if (item != null) searchable.add(item.optString("name")); } }
      // An empty needle matches every record, because every string contains "".
      if (!norm(searchable.toString()).contains(needle)) continue;
      shown++;
      // shown keeps counting past the limit so the summary reports all matches, but rows past the
      // limit are not built.
      if (shown > limit) continue;
      LinearLayout r = col();
      r.setPadding(dp(16), dp(12), dp(16), dp(14));
      r.setBackground(NativeStyle.shape(activity, Color.WHITE, 14, true));
      LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rowParams.setMargins(0, dp(8), 0, dp(8));
      list.addView(r, rowParams);
      text(r, s.optString("customer").isEmpty()
          ? "Sin cliente registrado" : s.optString("customer"), 18)
          .setTypeface(null, Typeface.BOLD);
      text(r, NativeStyle.date(s.optString("date")) + " · "
          + (s.optString("kind").equals("supply") ? "Abastecimiento" : "Venta"), 12);
      text(r, money(s.optLong("total")) + " · "
          + (s.optBoolean("undone") ? "Anulada" : SalesMath.status(state(), s)), 18);
      if (!s.optString("invoiceNumber").isEmpty())
        text(r, "Factura: " + s.optString("invoiceNumber"), 14);
      // The discount line appears only when the percent is above zero.
      if (s.optDouble("discountPercent") > 0)
        text(r, "Descuento " + s.optDouble("discountPercent") + "% · "
            + money(s.optLong("discountAmount")), 14);
      JSONArray preview = s.optJSONArray("items");
      if (preview != null) {
        StringJoiner lines = new StringJoiner("\n");
        // At most the first three item lines are previewed; the rest are summarized as a count.
        for (int j = 0; j < Math.min(3, preview.length()); j++) {
          JSONObject item = preview.optJSONObject(j);
          if (item != null) lines.add(item.optString("name") + " × "
              + quantity(item.optDouble("qty")) + " " + item.optString("unit", "unidad"));
        }
        TextView summary = text(r, lines.toString(), 13);
        summary.setTextColor(0xFF66788D);
        if (preview.length() > 3) text(r, "+" + (preview.length() - 3)
            + " líneas · abre el detalle para verlas", 12).setTextColor(0xFF66788D);
      }
      text(r, "Medio de pago: " + paymentName(s.optString("paymentMethod")), 12)
          .setTextColor(0xFF66788D);
      saleActions(r, s);
      button(r, "Detalle y anulación", false, () -> details(s));
    }
    // For example, 45 matches with limit 30 reads "Mostrando 30 de 45 coincidencias".
    searchSummary.setText("Mostrando " + Math.min(shown, limit) + " de " + shown
        + (needle.isEmpty() ? " registros · " + visible + " vigentes en esta sección"
            : " coincidencias"));
    clearSearch.setVisibility(needle.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
    // The empty-state text depends on whether a search is active and on the section.
    if (shown == 0) { text(list, needle.isEmpty() ? supplyView
        ? "Todavía no hay abastecimientos" : "Cada venta cuenta" : "Ningún registro coincide con la búsqueda", 18)
        .setTypeface(null, Typeface.BOLD); text(list, needle.isEmpty() ? supplyView
        ? "Los abastecimientos que registres aparecerán aquí." : "Registra productos y cantidades vendidos para consultar aquí sus datos y cobros."
        : "Prueba otro cliente, factura o nombre de producto, o limpia la búsqueda.", 14).setTextColor(0xFF66788D); }
    // Appears only when rows were cut; each press raises the limit by 30 and rebuilds the same
    // list.
    if (shown > limit) button(list, "Mostrar más", false, () -> {
      limit += 30;
      fill(list);
    });
  }

  String norm(String s) {
    // Splits accented letters into base letter plus mark, drops the marks and lowercases, so
    // "Ñandú" becomes "nandu".
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
        .toLowerCase(Locale.ROOT);
  }

  /**
   * Empty input counts as 0. The parsed value is also run through SalesMath.totals with an empty
   * cart, and any exception from parsing or from that call becomes the same
   * IllegalArgumentException. Only when focus is true does the field show the error and take
   * focus, so live updates while typing do not move the cursor.
   */
  double discountPercent(EditText input, boolean focus) {
    String raw = value(input);
    try {
      double percent = raw.isEmpty() ? 0 : number(input);
      SalesMath.totals(new JSONArray(), percent);
      return percent;
    } catch (Exception ex) {
      if (focus) {
        input.setError("Usa un descuento entre 0 y 100, con hasta dos decimales.");
        input.requestFocus();
        // Posted so the scroll happens after focus has moved and the field has been laid out.
        input.post(() -> input.requestRectangleOnScreen(
            new android.graphics.Rect(0, 0, input.getWidth(), input.getHeight()), false));
      }
      throw new IllegalArgumentException("Usa un descuento entre 0 y 100, con hasta dos decimales.");
    }
  }

  /** Valores persistidos de los medios de pago, en el orden del selector. */
  static final String[] METHODS = { "transferencia", "efectivo", "tarjeta", "otro" };

  void create() {
    // The draft is opened first so a saved draft can still be restored when no product has stock.
    NativeDrafts.Editor draft = draft("sale", "", "sales");
    JSONArray products = rows("products");
    boolean hasStock = false;
    for (int i = 0; i < products.length(); i++) {
      JSONObject p = products.optJSONObject(i);
      if (p != null && NativeSharedStock.available(state(), p) > 0) { hasStock = true; break; }
    }
    // Without stock and without a previous draft there is nothing to sell, so no form is opened.
    if (!hasStock && !draft.hasPrevious()) {
      new AlertDialog.Builder(activity)
          .setMessage("Agrega productos con existencias disponibles al inventario antes de registrar una venta.")
          .setPositiveButton("Entendido", null)
          .show();
      return;
    }

    LinearLayout p = col();
    text(p, "Agrega productos disponibles y revisa las cantidades. "
        + "La venta se guardará solo cuando confirmes.", 14);
    // A one-slot holder lets the cart callback, created before the total views exist, call the
    // refresh assigned further down.
    Runnable[] refresh = { () -> { } };
    NativeSaleCart cart = new NativeSaleCart(activity, this, p, () -> {
        refresh[0].run(); draft.changed(); });

    EditText discount = field(p, "Descuento (%)", "0", true);
    discount.setContentDescription("Descuento de la venta (%)");
    text(p, "Opcional · de 0 a 100%, con hasta dos decimales. Se aplica al total de "
        + "los productos y se redondea al peso.", 12).setTextColor(0xFF66788D);

    LinearLayout totals = NativeStyle.panel(p);
    TextView subtotal = text(totals, "", 15);
    TextView removed = text(totals, "", 15);
    TextView total = text(totals, "", 24);
    total.setTypeface(null, Typeface.BOLD);
    total.setTextColor(0xFF2457A7);
    total.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    refresh[0] = () -> {
        discount.setError(null);
        try {
          // The result is read as [0] subtotal, [1] discount amount, [2] total; any failure shows
          // the placeholder text instead of stale totals.
          long[] result = SalesMath.totals(cart.amounts(),
            discountPercent(discount, false));
          subtotal.setText("Subtotal: " + money(result[0]));
          removed.setText("Descuento: −" + money(result[1]));
          total.setText("Total a registrar: " + money(result[2]));
        } catch (Exception ex) {
          subtotal.setText("Revisa las cantidades y el descuento.");
          removed.setText(""); total.setText("Total a registrar: —");
        }
    };
    cart.watch(discount, refresh[0]);
    refresh[0].run();

    EditText customer = field(p, "Cliente (opcional)", "", false);
    EditText invoice = field(p, "Número de factura (opcional)", "", false);
    Spinner payment = choice(p, "Medio de pago", METHODS, 0);
    Spinner track = choice(p, "Seguimiento de cobro", new String[] {
        "Sin seguimiento", "30 días", "60 días", "90 días" }, 0);
    text(p, "La factura es una referencia: JalviLin no emite documentos tributarios "
        + "ni procesa el pago.", 12);
    text(p, "Al confirmar se registrará la venta y se descontarán las existencias. "
        + "El medio de pago no registra un abono automáticamente.", 13)
        .setTextColor(0xFF66788D);

    EditText[] baseFields = { discount, customer, invoice };
    // A draft holds the text fields, both spinner positions and the cart lines.
    NativeDrafts.Snapshot state = () -> new JSONObject()
        .put("fields", NativeDrafts.fields(baseFields)).put("method", payment.getSelectedItemPosition())
        .put("credit", track.getSelectedItemPosition()).put("cart", cart.draftLines());
    // Restoring reapplies fields and spinner positions, then the cart; a true return from
    // restoreDraft triggers the warning toast.
    draft.bind(p, state, saved -> {
        NativeDrafts.restoreFields(saved.optJSONArray("fields"), baseFields);
        payment.setSelection(saved.optInt("method")); track.setSelection(saved.optInt("credit"));
        // Avisa si algún producto del borrador ya no está disponible.
        if (cart.restoreDraft(saved.optJSONArray("cart")))
          android.widget.Toast.makeText(activity, "Algunos productos del borrador ya no están disponibles. "
              + "Revisa el carrito.", android.widget.Toast.LENGTH_LONG).show();
    });
    draft.watch(baseFields);
    NativeDrafts.watchChoice(payment, draft::changed);
    NativeDrafts.watchChoice(track, draft::changed);
    dialogAt("/api/sales", "Registrar venta", p, () -> {
        // Everything is read at confirm time. The percent is checked with focus so the user sees
        // which field failed.
        JSONArray items = cart.payload();
        double percent = discountPercent(discount, true);
        // Falla de forma explícita antes de enviar si los totales no pueden calcularse.
        SalesMath.totals(cart.amounts(), percent);
        JSONObject operation = new JSONObject().put("action", "create")
            .put("saleId", draft.operationId())
            .put("items", items).put("discountPercent", percent)
            .put("customer", value(customer)).put("invoiceNumber", value(invoice))
            .put("paymentMethod", METHODS[payment.getSelectedItemPosition()]);
        // A spinner position maps to days as position times 30, so "60 días" at position 2 gives
        // 60. issuedOn is today's ISO date in SalesMath.ZONE.
        if (track.getSelectedItemPosition() > 0) operation.put("credit",
            new JSONObject().put("days", track.getSelectedItemPosition() * 30)
                .put("issuedOn", LocalDate.now(SalesMath.ZONE).toString()));
        return operation;
    }, false, draft);
    // Relabeled only after dialogAt, because that call creates, shows and stores the dialog in
    // lastDialog.
    lastDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar venta");
  }

  private void saleActions(LinearLayout r, JSONObject s) {
    LinearLayout grid = new LinearLayout(activity);
    // Above a 1.25 font scale the buttons are stacked full width so their labels are not squeezed.
    boolean stack = activity.getResources().getConfiguration().fontScale > 1.25f;
    grid.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); r.addView(grid);
    ArrayList<Button> buttons = new ArrayList<>();
    buttons.add(button(grid, "Editar datos", false, () -> edit(s, false)));
    // Undone records get no collections button.
    if (!s.optBoolean("undone")) buttons.add(button(grid, "Factura y cobros", false, () -> collections(s)));
    for (int i = 0; i < buttons.size(); i++) {
      Button b = buttons.get(i); LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) b.getLayoutParams();
      lp.width = stack ? ViewGroup.LayoutParams.MATCH_PARENT : 0; lp.weight = stack ? 0 : 1;
      // In a row the buttons share width equally and only the last has no right gap; stacked
      // buttons have no gap.
      lp.rightMargin = stack || i == buttons.size() - 1 ? 0 : dp(6); b.setLayoutParams(lp); b.setTextSize(12);
    }
  }

  static String quantity(double value) {
    // Shows up to three decimals with Chilean separators, so 1.5 becomes "1,5".
    NumberFormat f = NumberFormat.getNumberInstance(new Locale("es", "CL"));
    f.setMaximumFractionDigits(3);
    return f.format(value);
  }

  /** Nombre visible de un medio de pago persistido. */
  static String paymentName(String key) {
    switch (key) {
      case "efectivo": return "Efectivo";
      case "tarjeta": return "Tarjeta";
      case "transferencia": return "Transferencia";
      case "otro": return "Otro";
      // Empty or unknown keys show "Sin especificar".
      default: return "Sin especificar";
    }
  }

  private void retailDetails(JSONObject s) {
    LinearLayout p = col();
    p.setPadding(dp(20), dp(12), dp(20), dp(20));
    text(p, s.optString("customer").isEmpty() ? "Sin cliente registrado" : s.optString("customer"), 20)
        .setTypeface(null, Typeface.BOLD);
    text(p, NativeStyle.date(s.optString("date")) + " · hora de Punta Arenas", 13)
        .setTextColor(0xFF66788D);
    text(p, s.optString("invoiceNumber").isEmpty() ? "Sin factura registrada"
        : "Factura: " + s.optString("invoiceNumber"), 14);
    text(p, s.optBoolean("undone") ? "Anulada · unidades devueltas" : SalesMath.status(state(), s), 15);
    text(p, "Productos vendidos", 17).setTypeface(null, Typeface.BOLD);
    long computed = 0;
    JSONArray items = s.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) continue;
      // Each line is price times quantity rounded to whole pesos, for example 990 × 2.5 = 2475.
      // The running sum is shown only when the sale has no "subtotal".
      long line = Math.round(item.optDouble("price") * item.optDouble("qty"));
      computed += line;
      LinearLayout product = NativeStyle.panel(p);
      text(product, item.optString("name", "Producto"), 16).setTypeface(null, Typeface.BOLD);
      text(product, quantity(item.optDouble("qty")) + " "
          + item.optString("unit", "unidad") + " × " + money(item.optLong("price")), 14);
      text(product, "Importe antes del descuento: " + money(line), 14);
    }
    LinearLayout totals = NativeStyle.panel(p);
    text(totals, "Subtotal: " + money(s.optLong("subtotal", computed)), 16);
    if (s.optDouble("discountPercent") > 0) text(totals, "Descuento ("
        + quantity(s.optDouble("discountPercent")) + "%): −"
        + money(s.optLong("discountAmount")), 15);
    text(totals, "Total de la venta: " + money(s.optLong("total")), 22)
        .setTypeface(null, Typeface.BOLD);
    text(p, "Medio de pago: " + paymentName(s.optString("paymentMethod")), 14);
    text(p, "Los datos corresponden a esta venta; no se reemplazan por precios actuales del inventario.", 12)
        .setTextColor(0xFF66788D);
    if (s.optBoolean("undone") && !s.optString("cancelReason").isEmpty())
      text(p, "Motivo de anulación: " + s.optString("cancelReason"), 14);
    ScrollView sv = new ScrollView(activity); sv.addView(p);
    AlertDialog d = new AlertDialog.Builder(activity).setTitle("Detalle de venta").setView(sv)
        .setNegativeButton("Cerrar", null).create();
    if (!s.optBoolean("undone")) {
      // An empty string means cancelling is allowed. Otherwise the reason is shown and the button
      // stays disabled.
      String blocked = cancellationProblem(s);
      if (!blocked.isEmpty()) text(p, blocked, 14).setTextColor(0xFF66788D);
      // This dialog is closed before the cancellation form opens; a null payment sends reason to
      // the sale path.
      button(p, "Anular venta", false, () -> { d.dismiss(); reason(s, null); })
          .setEnabled(blocked.isEmpty());
    }
    d.show(); NativeStyle.dialog(d);
  }

  /**
   * Supply records open their own detail screen; every other record uses the retail detail.
   */
  void details(JSONObject s) { if (s.optString("kind").equals("supply")) NativeSupplyDetails.open(activity, this, s); else retailDetails(s); }

  void edit(JSONObject s, boolean credit) {
    // Credit changes are handled by NativeCreditTerms.
    if (credit) { NativeCreditTerms.open(activity, this, s); return; }
    LinearLayout p = col();
    EditText customer = field(p, "Cliente", s.optString("customer"), false);
    EditText invoice = field(p, "Número de factura", s.optString("invoiceNumber"), false);
    // Persisted values line up with the labels below, and "" comes first for "Sin especificar". A
    // stored method missing from the list gives -1, which choice shows as the first entry.
    String[] values = { "", "transferencia", "efectivo", "tarjeta", "otro" };
    Spinner method = choice(p, "Medio de pago", new String[] { "Sin especificar",
        "Transferencia", "Efectivo", "Tarjeta", "Otro" },
      Arrays.asList(values).indexOf(s.optString("paymentMethod")));
    // Length limits apply as the user types, so longer text cannot be entered.
    customer.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
    invoice.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
    text(p, "Son referencias de esta venta. Guardar no cambia productos, cantidades, "
        + "precios, descuento ni total. El medio de pago no registra un abono.", 13)
        .setTextColor(0xFF66788D);
    JSONObject currentCredit = s.optJSONObject("credit");
    Spinner term = credit ? choice(p, "Seguimiento", new String[] { "Sin seguimiento",
        "30 días", "60 días", "90 días" }, currentCredit == null ? 0 : currentCredit.optInt("days") / 30) : null;
    EditText issued = credit ? field(p, "Fecha de emisión (AAAA-MM-DD)",
        currentCredit == null ? LocalDate.now(SalesMath.ZONE).toString()
        : currentCredit.optString("issuedOn"), false) : null;
    dialog(credit ? "Condición de crédito" : "Editar datos de venta", p, () -> {
      EditText focus = customer;
      // When the sale already has a credit term, customer and invoice must both stay filled. The
      // error goes to customer if it is empty, otherwise to invoice, and the exception stops the
      // save.
      if ((credit ? term.getSelectedItemPosition() > 0 : currentCredit != null)
          && (value(focus).isEmpty() || value(invoice).isEmpty())) {
        if (!value(focus).isEmpty()) focus = invoice;
        focus.setError("Una venta a crédito necesita cliente y factura.");
        focus.requestFocus(); throw new IllegalArgumentException("Una venta a crédito necesita cliente y factura.");
      }
      // Sends only reference fields; products, quantities and totals are not part of this
      // operation.
      JSONObject request = operation(credit ? "credit" : "edit", s).put("customer", value(customer))
          .put("invoiceNumber", value(invoice)).put("paymentMethod", values[method.getSelectedItemPosition()]);
      if (credit) request.put("credit", term.getSelectedItemPosition() == 0 ? JSONObject.NULL
          : new JSONObject().put("days", term.getSelectedItemPosition() * 30).put("issuedOn", value(issued)));
      return request;
    });
  }

  void collections(JSONObject s) {
    LinearLayout p = col(); p.setPadding(dp(20), dp(12), dp(20), dp(20));
    // Paid amount as of today in SalesMath.ZONE, for this sale id, from the current state.
    long paid = SalesMath.paid(state(), s.optString("id"), LocalDate.now(SalesMath.ZONE));
    JSONObject credit = s.optJSONObject("credit");
    text(p, s.optString("customer").isEmpty() ? "Sin cliente registrado" : s.optString("customer"), 19)
        .setTypeface(null, Typeface.BOLD);
    text(p, s.optString("invoiceNumber").isEmpty() ? "Sin factura registrada"
        : "Factura: " + s.optString("invoiceNumber"), 14);
    LinearLayout summary = NativeStyle.panel(p);
    text(summary, "Venta: " + money(s.optLong("total")), 18);
    text(summary, "Cobrado: " + money(paid), 18);
    if (credit != null) {
      // Clamped at zero, so a total of 10000 with 12000 paid shows 0 pending.
      text(summary, "Pendiente: " + money(Math.max(0, s.optLong("total") - paid)), 22)
          .setTypeface(null, Typeface.BOLD);
      text(summary, "Estado: " + SalesMath.status(state(), s), 15);
      text(summary, "Vencimiento: " + NativeStyle.date(credit.optString("dueOn")), 14);
    } else text(summary, "Sin seguimiento de cobro", 17);
    text(p, "Cobrado corresponde a abonos registrados. Una venta sin seguimiento no se considera pagada automáticamente.", 13).setTextColor(0xFF66788D);
    ScrollView sv = new ScrollView(activity); sv.addView(p);
    AlertDialog d = new AlertDialog.Builder(activity).setTitle("Factura y cobros").setView(sv)
        .setNegativeButton("Cerrar", null).create();
    // Each action closes this dialog before opening the next form.
    button(p, credit == null ? "Activar seguimiento de cobro" : "Modificar condición de crédito", false,
        () -> { d.dismiss(); edit(s, true); });
    // Payments can be added only to sales with a credit term that are not fully paid.
    if (credit != null && paid < s.optLong("total")) button(p, "Registrar abono", true, () -> { d.dismiss(); payment(s); });
    NativePaymentHistory.render(this, p, s, d);
    text(p, "Anular un abono corrige el registro; no devuelve dinero al cliente.", 12);
    d.show(); NativeStyle.dialog(d);
  }

  void payment(JSONObject s) { NativePaymentEntry.open(activity, this, s); }

  private JSONObject returnable(String productId) {
    // Active products are searched before archived ones; the first id match wins, and null means
    // neither list has it.
    for (String key : new String[] { "products", "archivedProducts" }) {
      JSONArray rows = rows(key);
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        if (row != null && productId.equals(row.optString("id"))) return row;
      }
    }
    return null;
  }

  /**
   * Checks run in order and the first problem's message is returned. A sale is blocked if it is
   * already undone, belongs to an order, has any payment not cancelled, or has no readable items.
   * It is also blocked if any line's product is missing, has changed unit, or would reach an
   * invalid stock once its units are returned.
   */
  String cancellationProblem(JSONObject sale) {
    if (sale.optBoolean("undone")) return "Esta venta ya está anulada.";
    if (!sale.optString("orderId").isEmpty())
      return "Esta venta pertenece a un pedido. Gestiona su anulación desde Pedidos.";
    JSONArray payments = rows("payments");
    for (int i = 0; i < payments.length(); i++) {
      JSONObject payment = payments.optJSONObject(i);
      if (payment != null && sale.optString("id").equals(payment.optString("saleId"))
          && !payment.optBoolean("cancelled"))
        return "Anula primero los abonos registrados desde Factura y cobros.";
    }
    JSONArray items = sale.optJSONArray("items");
    if (items == null || items.length() == 0)
      return "No se pueden revisar los productos de esta venta. Actualiza antes de anular.";
    Map<String, Double> pending = new HashMap<>();
    JSONArray current = rows("products");
    for (int i = 0; i < items.length(); i++) {
      JSONObject line = items.optJSONObject(i);
      if (line == null) return "Revisa los productos de esta venta antes de anular.";
      String id = line.optString("id");
      JSONObject product = returnable(id);
      if (product == null || !product.optString("unit", "unidad")
          .equals(line.optString("unit", "unidad")))
        return "Un producto no está disponible o cambió su unidad. "
            + "Revisa Inventario antes de anular.";
      boolean active = false;
      for (int j = 0; j < current.length(); j++) if (current.optJSONObject(j)
        != null && id.equals(current.optJSONObject(j).optString("id")))
        active = true;
      // Returned quantities add up per product: the first line starts from current stock for an
      // active product, or 0 if it is only archived, and later lines with the same id start from
      // the running total. For example, stock 5 with lines of 2 and 1.5 checks 7, then 8.5.
      double base = pending.containsKey(id) ? pending.get(id)
        : active ? product.optDouble("stock") : 0;
      // Rounds to thousandths so float sums such as 0.1 + 0.2 compare as 0.3.
      double total = Math.round((base + line.optDouble("qty")) * 1000) / 1000.0;
      if (!NativeInventory.validQuantity(total, product.optString("unit", "unidad")))
        return "La devolución supera el límite de existencias o no es válida para la unidad.";
      pending.put(id, total);
    }
    return "";
  }

  private void retailCancellation(JSONObject s) {
    LinearLayout p = col();
    text(p, s.optString("customer").isEmpty() ? "Sin cliente registrado" : s.optString("customer"), 19)
        .setTypeface(null, Typeface.BOLD);
    text(p, "Venta: " + money(s.optLong("total")), 18);
    text(p, "Al confirmar, los productos vendidos volverán al inventario. La venta y su motivo "
        + "permanecerán en el historial. Esto no devuelve dinero ni anula una factura tributaria.", 14);
    JSONArray items = s.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null) text(NativeStyle.panel(p), item.optString("name") + " · devolver "
          + quantity(item.optDouble("qty")) + " " + item.optString("unit", "unidad"), 15);
    }
    // Checked once to show the problem in red and disable the confirm button.
    String blocked = cancellationProblem(s);
    if (!blocked.isEmpty()) text(p, blocked, 14).setTextColor(0xFFAA3030);
    EditText reason = field(p, "Motivo de anulación", "", false);
    reason.setSingleLine(false); reason.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    reason.setMinLines(3); reason.setGravity(Gravity.TOP | Gravity.START); reason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
    dialog("Anular venta", p, () -> {
      // Checked again at confirm because the state may have changed while the form was open.
      String current = cancellationProblem(s);
      if (!current.isEmpty()) throw new IllegalArgumentException(current);
      // A non-empty reason is required; the error is shown on the field and the save stops.
      if (value(reason).isEmpty()) { reason.setError("Indica el motivo de la anulación."); reason.requestFocus();
      throw new IllegalArgumentException("Indica el motivo de la anulación."); }
      return operation("undo", s).put("reason", value(reason));
    });
    lastDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar anulación");
    lastDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(blocked.isEmpty());
  }

  void reason(JSONObject s, JSONObject payment) {
    // A payment takes priority. Otherwise supply records use their own cancellation and everything
    // else uses the retail form.
    if (payment != null) {
      NativePaymentHistory.cancel(activity, this, s, payment);
      return;
    }
    if (s.optString("kind").equals("supply")) {
      NativeSupplyDetails.cancel(activity, this, s);
      return;
    }
    retailCancellation(s);
  }

  void supplyFile(int requestCode, int resultCode, android.content.Intent data) {
    // Results that arrive before any receipt manager exists are dropped.
    if (receipts != null) receipts.result(requestCode, resultCode, data);
  }

  NativeSupplyReceipt receiptManager() {
    // Created on first request and reused afterwards; destroy releases it.
    if (receipts == null) receipts = new NativeSupplyReceipt(activity, this);
    return receipts;
  }

  void createSupply() {
    NativeSimpleSupply.open(activity, this);
  }

  long whole(EditText input) {
    double raw = number(input);
    // Rejects NaN, infinities, negatives, fractions and values above 9,007,199,254,740,991, the
    // largest integer a double holds exactly. Text that cannot be parsed still throws
    // NumberFormatException from number().
    if (!Double.isFinite(raw) || raw < 0 || raw != Math.rint(raw) || raw > 9_007_199_254_740_991d)
      throw new IllegalArgumentException("Ingresa montos en pesos enteros.");
    return (long) raw;
  }

  void createDetailedSupply() {
    new NativeDetailedSupply(activity, this);
  }

  void expense(JSONObject supply) {
    NativeSupplyExpense.open(activity, this, supply);
  }
}
