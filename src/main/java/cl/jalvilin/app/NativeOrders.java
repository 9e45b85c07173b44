/*
 * Shows the current company's received order requests as a searchable, status-filtered and paged
 * list, and lets the user confirm, deliver or cancel an order after a review dialog. render builds
 * the controls and starts a first load. load runs network calls on one background thread and posts
 * the results back to the UI thread, where fill redraws the rows from the cached orders. Actions
 * go from detail to action, then reviewAction, then load(order, action). Shared fields (owner,
 * busy, error, request) keep stale responses, company switches and repeated taps from mixing
 * results or starting overlapping work.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOrders {
  /**
   * Number of matching orders drawn before "Mostrar más" appears; each press raises the limit by
   * another 30.
   */
  private static final int PAGE_SIZE = 30;
  /**
   * Indexed by spinner position, so the order must match the labels in render; index 0 is empty
   * and means no status filter.
   */
  private static final String[] FILTERS = {"", "pending", "confirmed", "delivered", "cancelled"};
  final Activity activity;
  final NativeSales ui;
  /**
   * A single thread means background requests run one at a time, in the order they were submitted.
   */
  final ExecutorService work = Executors.newSingleThreadExecutor();
  JSONArray orders = new JSONArray();
  /**
   * Company the cached fields belong to; render compares it with ui.company() to detect a company
   * switch.
   */
  private String owner = "";
  private String query = "";
  private int filter;
  private int limit = PAGE_SIZE;
  /**
   * List container from the latest render, so a finished background load redraws what is currently
   * on screen.
   */
  private LinearLayout activeList;
  /**
   * True while a load is in flight; it blocks new loads and makes the action buttons do nothing.
   */
  boolean busy;
  /**
   * Set only after a successful response; until then fill draws no order rows.
   */
  private boolean loaded;
  /**
   * Asks the next load to also fetch the business state through ui.fresh; it stays set after a
   * refresh that failed before any state came back.
   */
  private boolean refreshBusiness;
  /**
   * Token raised by every load, company reset and destroy; a response whose token no longer
   * matches is dropped on arrival.
   */
  private int request;
  /**
   * Non-empty message blocks automatic loads and all order actions until a plain reload succeeds.
   */
  private String error = "";

  NativeOrders(Activity activity, NativeSales ui) { this.activity = activity; this.ui = ui; }

  /**
   * Raising the token makes any pending UI callback return early; shutdownNow stops the worker
   * thread.
   */
  void destroy() { request++; work.shutdownNow(); }

  /**
   * On a company switch, every cached field is reset and the token raised, so late responses for
   * the previous company are ignored.
   */
  void render(LinearLayout parent) {
    if (!owner.equals(ui.company())) {
      owner = ui.company(); orders = new JSONArray(); query = ""; filter = 0; limit = PAGE_SIZE;
      loaded = false; busy = false; refreshBusiness = false; error = ""; request++;
    }
    LinearLayout root = NativeSimpleSupply.section(ui, parent, "Solicitudes recibidas");
    ui.text(root, "Las solicitudes pendientes quedan sujetas a confirmación y disponibilidad de tu tienda.", 14);
    EditText search = ui.field(root, "Buscar pedidos", query, false);
    search.setHint("Cliente, referencia, contacto o producto");
    Spinner states = ui.choice(root, "Estado", new String[]{"Todos los estados", "Pendientes", "Confirmados", "Entregados", "Cancelados"}, filter);
    states.setContentDescription("Filtrar pedidos por estado");
    // A manual refresh also re-fetches the business state, not just the order list.
    ui.button(root, "Actualizar pedidos", false, () -> { if (!busy) { refreshBusiness = true; load(null, null); } });
    LinearLayout list = ui.col(); activeList = list; root.addView(list);
    // Searching only redraws the cached list, with no network call, and goes back to the first
    // page.
    NativeSimpleSupply.watch(search, () -> { query = ui.value(search); limit = PAGE_SIZE; fill(list); });
    states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // The position check avoids resetting paging when the spinner reports the position it
      // already has.
      @Override public void onItemSelected(AdapterView<?> _parent, View _view, int position, long _id) { if (filter != position) { filter = position; limit = PAGE_SIZE; fill(list); } }
      @Override public void onNothingSelected(AdapterView<?> _parent) {}
    });
    fill(list);
    // No automatic load while one is running or after an error; the retry button from fill covers
    // that case.
    if (!busy && error.isEmpty()) load(null, null);
  }

  /**
   * With a null order it only reloads the list. With an order it first posts the action
   * ("confirm", "deliver" or "cancel") and then checks that the reloaded list shows the result.
   */
  private void load(JSONObject order, String action) {
    // An action is refused while an error is shown, but a plain reload is still allowed so the
    // user can recover.
    if (busy || !owner.equals(ui.company()) || (order != null && !error.isEmpty())) return;
    if (order != null) {
      // The action goes ahead only if the cached order still has the status it had when the dialog
      // opened; a confirm also re-runs the local stock check.
      JSONObject current = findById(orders, order.optString("id"));
      if (current == null || !order.optString("status").equals(current.optString("status")) || "confirm".equals(action) && !stockReview(current, null)) return;
    }
    // Account and token are captured before leaving the UI thread. Actions always refresh the
    // business state because they change stock and sales.
    busy = true; error = ""; String account = owner; int token = ++request; boolean refresh = refreshBusiness || order != null; fill(activeList);
    work.execute(() -> {
      JSONObject state = null; JSONArray next = null; Exception failure = null;
      try {
        if (order != null) {
          // A cancel re-reads the server's list first, so an order whose status changed elsewhere
          // is refused with a 409 Failure.
          if ("cancel".equals(action)) {
            JSONArray remote = ui.call("GET", "/api/orders", null, account).optJSONArray("orders");
            JSONObject fresh = remote == null ? null : findById(remote, order.optString("id"));
            if (fresh == null || !order.optString("status").equals(fresh.optString("status"))) throw new StockApi.Failure(409, "El pedido cambió de estado. Actualiza los pedidos antes de cancelar.");
            // For a confirmed order, the latest state is checked again. When it blocks the cancel,
            // that state is still kept so the UI applies it.
            if ("confirmed".equals(fresh.optString("status"))) {
              JSONObject latest = ui.fresh(account); JSONObject latestState = latest.optJSONObject("state");
              String warning = cancellationProblem(fresh, latestState == null ? new JSONObject() : latestState);
              if (!warning.isEmpty()) { state = latest; throw new StockApi.Failure(409, warning); }
            }
          }
          // The server must answer with ok true, or the action counts as failed.
          if (!ui.call("POST", "/api/orders", new JSONObject().put("id", order.optString("id")).put("action", action), account).optBoolean("ok")) throw new IOException("Operación sin confirmar");
        }
        // The state is fetched before the order list, so a failure in the list call still leaves
        // any fetched state in place.
        if (refresh) state = ui.fresh(account); next = ui.call("GET", "/api/orders", null, account).optJSONArray("orders");
        if (next == null) throw new IOException("Respuesta sin pedidos");
        // After an action, the reloaded list must show the order in the expected status, as
        // checked by reachedState.
        if (order != null && !reachedState(next, order.optString("id"), action)) throw new IOException("Estado del pedido sin confirmar");
      } catch (Exception error) { failure = error; }
      JSONObject result = state; JSONArray loaded = next; Exception finalError = failure;
      activity.runOnUiThread(() -> {
        // The result is dropped if the activity is gone or if a newer load, reset or destroy has
        // replaced this request.
        if (activity.isDestroyed() || token != request) return;
        busy = false;
        // If the company changed meanwhile, clearing owner makes the next render run a full reset.
        if (!account.equals(ui.company())) { owner = ""; orders = new JSONArray(); this.loaded = false; return; }
        // A 401 goes to ui.expired and skips the rest of the handling.
        if (finalError instanceof StockApi.Failure && ((StockApi.Failure) finalError).status == 401) { ui.expired(); return; }
        if (finalError != null) {
          // A refresh that brought back no state keeps the flag, so the next load fetches it
          // again. For example, a manual refresh that fails on the network leaves result null, and
          // the flag stays true.
          refreshBusiness = refresh && result == null;
          // Failure messages are shown as they are. Other errors get a generic text; the refresh
          // variant warns that an action may already have taken effect.
          error = finalError instanceof StockApi.Failure ? finalError.getMessage()
              : refresh ? "No pudimos confirmar el resultado. Actualiza los pedidos antes de repetir la acción."
              : "No se pudieron cargar los pedidos. Revisa tu conexión.";
        } else { orders = loaded; this.loaded = true; refreshBusiness = false; }
        // Busy is held while the state is applied, so a render triggered by it skips its automatic
        // load.
        if (result != null) { busy = true; try { ui.accept(result); } finally { busy = false; } }
        if (activeList != null) fill(activeList);
        // The toast appears only when an action succeeded, never after a plain reload.
        if (finalError == null && order != null) {
          String done = "confirm".equals(action) ? "Pedido confirmado y venta registrada" : "deliver".equals(action) ? "Pedido marcado como entregado" : "Pedido cancelado";
          Toast.makeText(activity, done, Toast.LENGTH_SHORT).show();
        }
      });
    });
  }

  /**
   * Linear scan that skips non-object entries and returns the first row whose id matches, or null.
   */
  private static JSONObject findById(JSONArray collection, String id) {
    for (int index = 0; index < collection.length(); index++) { JSONObject row = collection.optJSONObject(index); if (row != null && id.equals(row.optString("id"))) return row; }
    return null;
  }

  /**
   * A confirm also accepts "delivered", since the order may have moved past confirmation already.
   * A deliver needs "delivered", and any other action needs "cancelled".
   */
  private static boolean reachedState(JSONArray loaded, String id, String action) {
    JSONObject order = findById(loaded, id);
    if (order == null) return false;
    String status = order.optString("status");
    return "confirm".equals(action) ? "confirmed".equals(status) || "delivered".equals(status)
        : ("deliver".equals(action) ? "delivered" : "cancelled").equals(status);
  }

  /**
   * Checks every item against the current products; a null layout means check only, otherwise one
   * card is drawn per item. Missing or empty items count as invalid.
   */
  private boolean stockReview(JSONObject order, LinearLayout layout) {
    JSONArray items = order.optJSONArray("items"); JSONArray products = ui.rows("products"); boolean valid = items != null && items.length() != 0;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index); if (item == null) { valid = false; continue; }
      JSONObject product = findById(products, item.optString("id")); String unit = item.optString("unit", "unidad"); double requested = item.optDouble("qty");
      // The first problem that applies wins: missing product, changed unit, bad quantity, then
      // stock. For example, 5 requested with 3 available gives "Existencias insuficientes." The
      // loop keeps going, so every item gets a card.
      double stock = product == null ? 0 : NativeSharedStock.available(ui.state(), product); String problem = product == null ? "El producto ya no está en Inventario."
          : !unit.equals(product.optString("unit", "unidad")) ? "Cambió la unidad del producto en Inventario."
          : requested <= 0 || !NativeInventory.validQuantity(requested, unit) ? "La cantidad solicitada no es válida."
          : stock < requested ? "Existencias insuficientes." : "";
      if (!problem.isEmpty()) valid = false;
      if (layout != null) {
        LinearLayout card = NativeSimpleSupply.section(ui, layout, item.optString("name", "Producto"));
        ui.text(card, "Solicitado: " + NativeSales.quantity(requested) + " " + unit, 15);
        // Availability is shown only when the units match, since amounts in different units cannot
        // be compared.
        if (product != null && unit.equals(product.optString("unit", "unidad"))) ui.text(card, "Disponible: " + NativeSales.quantity(stock) + " " + unit, 15);
        if (!problem.isEmpty()) ui.text(card, problem, 14).setTextColor(0xffaa3030);
      }
    }
    return valid;
  }

  /**
   * Loading and error notices are drawn even before the first successful load; order rows are
   * drawn only after it.
   */
  private void fill(LinearLayout list) {
    list.removeAllViews(); if (busy) ui.text(list, "Consultando pedidos…", 14);
    if (!error.isEmpty()) { ui.text(list, error, 14); ui.button(list, "Consultar estado actual", false, () -> load(null, null)); }
    // The needle is normalized once and compared with normalized text in matches.
    if (!loaded) return; int shown = 0; String needle = ui.norm(query.trim());
    for (int index = 0; index < orders.length(); index++) {
      JSONObject order = orders.optJSONObject(index); if (order == null || (filter != 0 && !FILTERS[filter].equals(order.optString("status"))) || !matches(order, needle)) continue;
      // Every match is counted but only the first limit are drawn. For example, 75 matches with
      // limit 30 give 30 rows, "Mostrando 30 de 75" and a "Mostrar más" button.
      shown++; if (shown > limit) continue; LinearLayout row = NativeStyle.panel(list); ui.text(row, order.optString("customer", "Cliente"), 19).setTypeface(null, Typeface.BOLD);
      ui.text(row, stateLabel(order.optString("status")), 15).setTextColor(0xff2457a7);
      ui.text(row, order.optString("reference") + " · " + NativeStyle.date(order.optString("created_at")), 13);
      JSONArray items = order.optJSONArray("items"); int units = items == null ? 0 : items.length();
      ui.text(row, units + (units == 1 ? " artículo" : " artículos") + " · " + ui.money(order.optLong("total")), 16);
      // Each button keeps the order object from this cached list, which is later compared against
      // the current list in load.
      ui.button(row, "Ver pedido", false, () -> detail(order)).setContentDescription("Ver pedido " + order.optString("reference"));
    }
    // The count is known only after the loop, so the line is created here and then moved to the
    // top of the list.
    TextView count = ui.text(list, "Mostrando " + Math.min(shown, limit) + " de " + shown + " pedidos", 13); list.removeView(count); list.addView(count, 0);
    if (shown == 0) ui.text(list, orders.length() == 0 ? "Todavía no hay solicitudes de pedidos." : "No hay pedidos que coincidan con la búsqueda y el estado.", 14);
    if (shown > limit) ui.button(list, "Mostrar más", false, () -> { limit += PAGE_SIZE; fill(list); });
    if (orders.length() >= 500) ui.text(list, "La lista incluye hasta 500 pedidos recientes.", 12);
  }

  /**
   * An empty needle matches everything. Otherwise it checks customer, reference and contact
   * together, then each item name.
   */
  private boolean matches(JSONObject order, String needle) {
    if (needle.isEmpty()) return true;
    String metadata = order.optString("customer") + " " + order.optString("reference") + " " + order.optString("contact");
    if (ui.norm(metadata).contains(needle)) return true; JSONArray items = order.optJSONArray("items");
    for (int index = 0; items != null && index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null && ui.norm(item.optString("name")).contains(needle)) return true; }
    return false;
  }

  /**
   * Any unrecognised status, including an empty one, gets the generic label.
   */
  static String stateLabel(String status) {
    switch (status) {
      case "pending": return "Pendiente de confirmar";
      case "confirmed": return "Confirmado";
      case "delivered": return "Entregado";
      case "cancelled": return "Cancelado";
      default: return "Estado desconocido";
    }
  }

  /**
   * Read-only view of the cached order; action buttons are added only for pending and confirmed
   * orders, and only when idle with no error.
   */
  private void detail(JSONObject order) {
    LinearLayout body = ui.col(); body.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(12));
    String status = order.optString("status"); ui.text(body, stateLabel(status), 18).setTypeface(null, Typeface.BOLD);
    ui.text(body, "Recibido · " + NativeStyle.date(order.optString("created_at")), 13);
    LinearLayout customer = NativeSimpleSupply.section(ui, body, "Cliente");
    ui.text(customer, order.optString("customer"), 17);
    if (!order.optString("contact").isEmpty()) ui.text(customer, order.optString("contact"), 14).setTextIsSelectable(true);
    if (!order.optString("notes").isEmpty()) { ui.text(customer, "Observación del cliente", 13); ui.text(customer, order.optString("notes"), 14); }
    LinearLayout details = NativeSimpleSupply.section(ui, body, "Productos solicitados"); JSONArray items = order.optJSONArray("items");
    for (int index = 0; items != null && index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null) ui.text(details, item.optString("name") + " × " + NativeSales.quantity(item.optDouble("qty")) + " " + item.optString("unit", "unidad"), 15); }
    ui.text(details, "Total solicitado: " + ui.money(order.optLong("total")), 19).setTypeface(null, Typeface.BOLD);
    ScrollView scroll = new ScrollView(activity); scroll.addView(body);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Pedido " + order.optString("reference")).setView(scroll).setNegativeButton("Cerrar", null).create();
    if (!busy && error.isEmpty()) {
      if (status.equals("pending")) { action(body, dialog, order, "confirm", "Confirmar y registrar venta"); action(body, dialog, order, "cancel", "Cancelar solicitud"); }
      else if (status.equals("confirmed")) { action(body, dialog, order, "deliver", "Marcar entregado"); action(body, dialog, order, "cancel", "Cancelar y devolver unidades"); }
    }
    dialog.show(); NativeStyle.dialog(dialog);
  }

  /**
   * Busy, error and company are checked again at click time, because the dialog can stay open
   * while they change; owner at that moment is passed as the account.
   */
  private void action(LinearLayout parent, AlertDialog dialog, JSONObject order, String action, String label) {
    ui.button(parent, label, action.equals("confirm"), () -> { if (!busy && error.isEmpty() && owner.equals(ui.company())) reviewAction(dialog, order, owner, action, label); });
  }

  /**
   * The linked sale is found by the id "pedido:" plus the order id.
   */
  private static JSONObject associatedSale(JSONObject order, JSONObject state) {
    JSONArray sales = state.optJSONArray("sales"); return sales == null ? null : findById(sales, "pedido:" + order.optString("id"));
  }

  /**
   * Returns "" when a cancel may go ahead, otherwise the reason. Pending orders always pass.
   * Confirmed ones need their sale and no active payments; a sale already undone skips the stock
   * check.
   */
  private static String cancellationProblem(JSONObject order, JSONObject state) {
    if ("pending".equals(order.optString("status"))) return "";
    if (!"confirmed".equals(order.optString("status"))) return "Este pedido ya no se puede cancelar.";
    JSONObject sale = associatedSale(order, state); if (sale == null) return "No se encontró la venta asociada. Actualiza los pedidos antes de cancelar.";
    JSONArray payments = state.optJSONArray("payments"); for (int index = 0; payments != null && index < payments.length(); index++) {
      JSONObject payment = payments.optJSONObject(index); if (payment != null && sale.optString("id").equals(payment.optString("saleId")) && !payment.optBoolean("cancelled")) return "Revisa y anula primero los abonos activos desde Factura y cobros.";
    }
    if (sale.optBoolean("undone")) return "";
    JSONArray items = sale.optJSONArray("items"), current = state.optJSONArray("products"), archived = state.optJSONArray("archivedProducts");
    if (items == null || items.length() == 0) return "Faltan los productos de la venta. Actualiza los pedidos antes de cancelar.";
    // Holds the running stock per product, so repeated lines add up. For example, stock 2 with two
    // lines of 1.5 becomes 3.5 and then 5.0, and each value is validated.
    Map<String, Double> runningStock = new HashMap<>();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index); if (item == null) return "Faltan datos de un producto de la venta.";
      // Archived products still resolve, but their running stock starts at 0 because only active
      // products supply a stock value.
      String productId = item.optString("id"); String unit = item.optString("unit", "unidad"); JSONObject active = current == null ? null : findById(current, productId); JSONObject product = active != null ? active : archived == null ? null : findById(archived, productId);
      if (product == null) return "Falta un producto de la venta en Inventario."; if (!unit.equals(product.optString("unit", "unidad"))) return "Cambió la unidad de un producto. Revisa Inventario antes de cancelar.";
      // Rounding to three decimals before validating and storing keeps the running sum from
      // drifting.
      double returned = item.optDouble("qty"); double next = runningStock.getOrDefault(productId, active == null ? 0.0 : active.optDouble("stock")) + returned; double rounded = Math.round(next * 1000D) / 1000D;
      if (!Double.isFinite(next) || returned <= 0 || !NativeInventory.validQuantity(returned, unit) || !NativeInventory.validQuantity(rounded, unit)) return "La cantidad a devolver no es válida para las existencias y la unidad del producto.";
      runningStock.put(productId, rounded);
    }
    return "";
  }

  /**
   * Explains the effect of the cancel in the body and returns whether cancellationProblem allows
   * it, showing the reason if not.
   */
  private boolean cancellationReview(LinearLayout body, JSONObject order) {
    if ("pending".equals(order.optString("status"))) ui.text(body, "La solicitud quedará cancelada sin descontar ni devolver unidades.", 14);
    else {
      JSONObject sale = associatedSale(order, ui.state());
      if (sale != null && sale.optBoolean("undone")) ui.text(body, "La venta asociada ya está anulada. Solo se actualizará el estado del pedido.", 14);
      else {
        ui.text(body, "Se anulará la venta asociada y sus unidades volverán a Inventario. Cualquier devolución de dinero se gestiona por separado.", 14);
        JSONArray items = sale == null ? null : sale.optJSONArray("items");
        if (items != null && items.length() > 0) { LinearLayout section = NativeSimpleSupply.section(ui, body, "Unidades que volverán a Inventario"); for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null) ui.text(section, item.optString("name") + " × " + NativeSales.quantity(item.optDouble("qty")) + " " + item.optString("unit", "unidad"), 15); } }
      }
    }
    String problem = cancellationProblem(order, ui.state()); if (!problem.isEmpty()) ui.text(body, problem, 14).setTextColor(0xffaa3030); return problem.isEmpty();
  }

  /**
   * Second confirmation step; the positive button starts disabled when the checks fail, and the
   * user must refresh to try again.
   */
  private void reviewAction(AlertDialog listDialog, JSONObject order, String account, String action, String title) {
    boolean confirm = "confirm".equals(action), cancel = "cancel".equals(action); LinearLayout review = ui.col(); review.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
    ui.text(review, order.optString("reference") + " · " + order.optString("customer"), 18).setTypeface(null, Typeface.BOLD); ui.text(review, "Total del pedido: " + ui.money(order.optLong("total")), 17);
    if (!cancel) ui.text(review, confirm ? "Al confirmar se registra la venta y se descuentan las unidades solicitadas." : "Confirma solo cuando el cliente haya recibido el pedido. Esta acción registra la entrega de la venta existente.", 14);
    boolean valid = cancel ? cancellationReview(review, order) : !confirm || stockReview(order, review); if (confirm && !valid) ui.text(review, "Revisa las existencias en Inventario y actualiza los pedidos para volver a comprobarlas.", 14);
    // The positive listener is set after show, so a failed recheck leaves the dialog open instead
    // of closing it.
    ScrollView scroll = new ScrollView(activity); scroll.addView(review); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Volver", null).setPositiveButton(confirm ? "Confirmar pedido" : cancel ? "Confirmar cancelación" : "Confirmar entrega", null).create(); dialog.show(); NativeStyle.dialog(dialog);
    // The click re-runs the checks on the latest local state. On failure it disables the button
    // and adds the reason; on success it closes both dialogs and starts the action.
    Button confirmation = dialog.getButton(DialogInterface.BUTTON_POSITIVE); confirmation.setEnabled(valid); confirmation.setOnClickListener(v -> { if (!account.equals(ui.company()) || busy || !error.isEmpty()) return; if (confirm && !stockReview(order, null)) { confirmation.setEnabled(false); ui.text(review, "Las existencias cambiaron. Cierra esta revisión y actualiza los pedidos.", 14); return; } if (cancel) { String warning = cancellationProblem(order, ui.state()); if (!warning.isEmpty()) { confirmation.setEnabled(false); ui.text(review, warning, 14); return; } } dialog.dismiss(); listDialog.dismiss(); load(order, action); });
  }
}
