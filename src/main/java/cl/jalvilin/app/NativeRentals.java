/*
 * Builds and drives the rentals screen: a toggle between rental records and rentable items, each
 * with search, a filter spinner and a paged card list, plus dialogs for item editing, delivery
 * detail, item photos and an Excel export. Rental state comes from ui rows, and the item list
 * comes from NativeSharedStock, so items shared with inventory and items kept only for rent appear
 * together. Availability and status are always derived again from rentals, returns and releases
 * rather than stored. Photo preparation and export run on one background thread and report back on
 * the UI thread, where revision counters and dialog identity checks drop stale results.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRentals {
    private final Activity activity;
    private final NativeSales ui;
    /**
     * Screen state that outlives each draw: mode, the spinner position for each mode, the search
     * text and the page limit, which grows in steps of 30. The photo fields belong to the item
     * dialog that is open; photoRevision is bumped to invalidate photo work still in flight.
     * exportBytes holds a finished workbook between the export and the save picker result.
     */
    private boolean itemsView = false; private int filter = 0, itemFilter = 0, limit = 30; private String query = ""; private EditText searchField; private TextView filterSummary; private Button clearSearch; private final ExecutorService files = Executors.newSingleThreadExecutor(); private AlertDialog photoEditor, pendingPhotoEditor; private TextView photoStatus; private ImageView photoPreview; private Button photoChoose, photoRemove; private String[] photoDraft; private boolean photoBusy = false, exporting = false; private int photoRevision = 0; private byte[] exportBytes;
    /**
     * Optional hook that opens a shared product in inventory; when it is null, shared item cards
     * get no edit button.
     */
    Consumer<String> editProduct;
    NativeRentals(Activity activity, NativeSales ui) { this.activity = activity; this.ui = ui; }
    /**
     * Brings back the defaults that the fields start with; the next render then opens in rentals
     * mode with no search and the first page.
     */
    void resetFilters() { query = ""; filter = 0; itemFilter = 0; limit = 30; itemsView = false; }
    /**
     * Bumping photoRevision makes any pending photo callback see a mismatched id and return;
     * shutdownNow stops queued file work, and dropping exportBytes makes a later save result
     * report that the export must be downloaded again.
     */
    void destroy() { photoRevision++; files.shutdownNow(); exportBytes = null; }
    /**
     * Linear scan by id over the merged item list; returns null when nothing matches, and callers
     * fall back to the raw id or to zero stock.
     */
    JSONObject item(String id) { JSONArray array = rows("rentalItems"); for (int i = 0; i < array.length(); i++) if (id.equals(array.optJSONObject(i).optString("id"))) return array.optJSONObject(i); return null; }
    /**
     * The merged item list is the one name not read from ui.rows, because it also carries
     * inventory products.
     */
    JSONArray rows(String name) { return name.equals("rentalItems") ? NativeSharedStock.items(ui.state()) : ui.rows(name); }
    /**
     * Adds up amounts while skipping any entry flagged cancelled, so an annulled payment or refund
     * no longer counts. A null array gives 0. For example, payments of 20000, 15000 (cancelled)
     * and 5000 sum to 25000.
     */
    static long sum(JSONArray payments) { long result = 0; if (payments != null) for (int i = 0; i < payments.length(); i++) { JSONObject payment = payments.optJSONObject(i); if (!payment.optBoolean("cancelled")) result += payment.optLong("amount"); } return result; }
    /**
     * Counts units of one item across every return event. With repair true only units sent to
     * review count; otherwise good units count too. A return of good=2, repair=1 gives 3 when
     * repair is false and 1 when it is true.
     */
    static int returned(JSONObject rental, String itemId, boolean repair) { int result = 0; JSONArray returns = rental.optJSONArray("returns"); if (returns == null) return 0; for (int i = 0; i < returns.length(); i++) { JSONArray rows = returns.optJSONObject(i).optJSONArray("items"); for (int r = 0; r < rows.length(); r++) { JSONObject row = rows.optJSONObject(r); if (itemId.equals(row.optString("itemId"))) result += row.optInt("repair") + (repair ? 0 : row.optInt("good")); } } return result; }
    /**
     * Status is picked in fixed priority: cancelled first, then fully returned (no pending units),
     * then overdue when the due day is before today in SalesMath.ZONE, then partial if any return
     * exists, otherwise delivered. A rental of 4 units with 4 returned reads as returned even past
     * its due date.
     */
    static String status(JSONObject rental) { if (rental.optBoolean("cancelled")) return "Anulado"; JSONArray items = rental.optJSONArray("items"); int pending = 0; for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); pending += item.optInt("qty") - returned(rental, item.optString("itemId"), false); } if (pending == 0) return "Devuelto"; LocalDate due = SalesMath.day(rental.optString("due")); if (due != null && due.isBefore(LocalDate.now(SalesMath.ZONE))) return "Devolución atrasada"; return rental.optJSONArray("returns").length() > 0 ? "Devolución parcial" : "Entregado"; }
    /**
     * Returns {available, delivered, inReview} for one item. Delivered is units still out on
     * non-cancelled rentals, review is units returned for repair minus units later released.
     * Example: total 10, one rental of 5 with returns good=2 and repair=1, and a release of 1:
     * delivered 5−3=2, review 1−1=0, available 10−2−0=8.
     */
    int[] availability(String itemId) { int total = 0, delivered = 0, repair = 0; JSONArray rentals = rows("rentals"); for (int i = 0; i < rentals.length(); i++) { JSONObject rental = rentals.optJSONObject(i); if (rental.optBoolean("cancelled")) continue; JSONArray items = rental.optJSONArray("items"); for (int r = 0; r < items.length(); r++) { JSONObject item = items.optJSONObject(r); if (itemId.equals(item.optString("itemId"))) { delivered += item.optInt("qty") - returned(rental, itemId, false); repair += returned(rental, itemId, true); } } } JSONArray releases = rows("rentalReleases"); for (int i = 0; i < releases.length(); i++) { JSONObject release = releases.optJSONObject(i); if (itemId.equals(release.optString("itemId"))) repair -= release.optInt("qty"); } JSONObject item = item(itemId); return new int[]{(item == null ? total : item.optInt("total")) - delivered - repair, delivered, repair}; }
    /**
     * Base payload for a rental action; callers add the event fields to it.
     */
    JSONObject op(String type, String id) throws Exception { return new JSONObject().put("action", type).put("rentalId", id); }
    /**
     * Accepts only finite, non-negative whole numbers up to max: 3 passes, while 2.5, −1 or max+1
     * throw with the shared message, which callers usually replace with their own field error.
     */
    long integer(EditText field, long max) { double value = ui.number(field); if (!Double.isFinite(value) || value < 0 || value != Math.rint(value) || value > max) throw new IllegalArgumentException("Usa cantidades enteras y montos positivos dentro del límite permitido."); return (long) value; }
    /**
     * Date in SalesMath.ZONE as ISO yyyy-mm-dd, used for export file names.
     */
    String today() { return LocalDate.now(SalesMath.ZONE).toString(); }
    /**
     * Every rental form posts through the same endpoint; the payload builder runs when the user
     * confirms.
     */
    void save(String title, LinearLayout form, NativeSales.Payload payload) { ui.dialogAt("/api/rentals", title, form, payload); }

    /**
     * Builds the mode toggle once and lets draw rebuild only the body below it, so switching modes
     * keeps the toggle views.
     */
    void render(LinearLayout root) {
        ui.text(root, "Entregas, devoluciones y cobros. Los artículos y las garantías se controlan separados de las ventas.", 14);
        LinearLayout modeBar = new LinearLayout(activity); root.addView(modeBar);
        LinearLayout body = ui.col(); root.addView(body);
        // The empty actions given here are replaced by the click listeners set below, which need
        // the reload runnable declared after them.
        Button rentalsMode = ui.button(modeBar, "Arriendos", !itemsView, () -> {});
        Button itemsMode = ui.button(modeBar, "Artículos para arrendar", itemsView, () -> {});
        // Zero width with equal weight splits the bar in half; only the left button gets a gap.
        for (Button button : new Button[]{rentalsMode, itemsMode}) { LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams(); params.width = 0; params.weight = 1f; params.rightMargin = button == rentalsMode ? ui.dp(6) : 0; button.setLayoutParams(params); button.setTextSize(12); }
        // Restyling resets the text size, so it is set again before the body is redrawn.
        Runnable reload = () -> { NativeStyle.button(rentalsMode, !itemsView); NativeStyle.button(itemsMode, itemsView); rentalsMode.setTextSize(12); itemsMode.setTextSize(12); draw(body); };
        // Switching modes clears the search and the page limit but keeps each mode's own spinner
        // position.
        rentalsMode.setOnClickListener(v -> { itemsView = false; limit = 30; query = ""; reload.run(); }); itemsMode.setOnClickListener(v -> { itemsView = true; limit = 30; query = ""; reload.run(); }); draw(body);
    }
    /**
     * Rebuilds the action row, search field, filter spinner and list for the current mode; the
     * list itself is filled by fill, which the listeners call again on every change.
     */
    void draw(LinearLayout root) {
        // At font scales above 1.25 the two actions stack vertically so their labels fit.
        root.removeAllViews(); LinearLayout actions = new LinearLayout(activity); boolean stacked = activity.getResources().getConfiguration().fontScale > 1.25f; actions.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); root.addView(actions);
        Button mainAction = ui.button(actions, itemsView ? "＋ Agregar artículo" : "＋ Registrar arriendo", true, () -> { if (itemsView) editItem(null); else create(); });
        // Stacked buttons take full width with no weight; side by side they split the row
        // evenly.
        for (Button button : new Button[]{mainAction, ui.button(actions, "↓ Descargar Excel", false, this::export)}) { LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams(); params.width = stacked ? LinearLayout.LayoutParams.MATCH_PARENT : 0; params.weight = stacked ? 0 : 1; params.rightMargin = (!stacked && button == mainAction) ? ui.dp(6) : 0; button.setLayoutParams(params); button.setTextSize(12); }
        LinearLayout panel = NativeStyle.panel(root); if (itemsView) ui.text(panel, "Los productos de Inventario por unidad ya están incluidos. Agrega un artículo solo si será exclusivo para arriendo.", 13);
        searchField = ui.field(panel, itemsView ? "Buscar artículo" : "Buscar cliente o artículo", query, false); searchField.setContentDescription("Buscar en arriendos"); searchField.setHint(itemsView ? "Nombre o identificación" : "Cliente, contacto o nombre del artículo");
        // Spinner positions match the index checks in fill: items 1 to 5 mean available, none
        // available, in review, rent-only and from inventory; rentals 1 to 4 mean pending,
        // overdue, returned and cancelled. Clearing resets both modes' filters and the field, then
        // refills.
        LinearLayout list = ui.col(); Spinner choice = ui.choice(panel, "Mostrar", itemsView ? new String[]{"Todos los artículos", "Con disponibilidad", "Sin disponibilidad", "En revisión", "Exclusivos para arriendo", "Del inventario"} : new String[]{"Todos los arriendos", "Pendientes de devolución", "Atrasados", "Devueltos", "Anulados"}, itemsView ? itemFilter : filter); choice.setContentDescription("Filtro de arriendos"); filterSummary = ui.text(panel, "", 13); filterSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); clearSearch = ui.button(panel, "Limpiar búsqueda y filtros", false, () -> { query = ""; filter = 0; itemFilter = 0; limit = 30; searchField.setText(""); choice.setSelection(0); fill(list); }); panel.addView(list);
        // Any selection stores the position for the current mode and restarts paging at 30.
        choice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (itemsView) itemFilter = position; else filter = position; limit = 30; fill(list); } @Override public void onNothingSelected(AdapterView<?> parent) {} });
        // Each keystroke updates query, resets the limit and refills the list.
        searchField.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { query = s.toString(); limit = 30; fill(list); } @Override public void afterTextChanged(Editable s) {} }); fill(list);
    }
    /**
     * Adds a padded, rounded white card with vertical margins to the list and returns it for
     * content.
     */
    LinearLayout card(LinearLayout list) { LinearLayout card = ui.col(); card.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(14)); card.setBackground(NativeStyle.shape(activity, Color.WHITE, 14, true)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(0, ui.dp(8), 0, ui.dp(8)); list.addView(card, params); return card; }
    /**
     * Joins the searchable fields (item name and code, or customer, contact and every line's name
     * and code), normalises both sides with ui.norm and tests containment, so "Pérez" and "perez"
     * can match if norm folds accents.
     */
    boolean matches(JSONObject item) { StringJoiner text = new StringJoiner(" "); if (itemsView) text.add(item.optString("name")).add(item.optString("code")); else { text.add(item.optString("customer")).add(item.optString("contact")); JSONArray items = item.optJSONArray("items"); for (int i = 0; items != null && i < items.length(); i++) { JSONObject row = items.optJSONObject(i); if (row != null) text.add(row.optString("name")).add(row.optString("code")); } } return ui.norm(text.toString()).contains(ui.norm(query.trim())); }
    /**
     * Redraws the list: the summary panel in rentals mode, then cards for matching rows up to
     * limit, then the counter, the empty-state text and a load-more button.
     */
    void fill(LinearLayout list) {
        // The clear button shows only when a search or a non-default filter is active.
        list.removeAllViews(); JSONArray rows = rows(itemsView ? "rentalItems" : "rentals"); boolean filtering = !query.trim().isEmpty() || (itemsView ? itemFilter : filter) != 0; clearSearch.setVisibility(filtering ? View.VISIBLE : View.GONE);
        // Totals are over all non-cancelled rentals, whatever the search or filter. Each rental's
        // balance is clamped at zero, so an overpaid one (total 50000, paid 60000) adds 0 rather
        // than −10000 to the receivable.
        if (!itemsView) { JSONArray all = rows("rentals"); long receivable = 0; int overdue = 0; for (int i = 0; i < all.length(); i++) { JSONObject rental = all.optJSONObject(i); if (rental == null || rental.optBoolean("cancelled")) continue; receivable += Math.max(0L, rental.optLong("total") - sum(rental.optJSONArray("payments"))); if (status(rental).equals("Devolución atrasada")) overdue++; } LinearLayout summary = NativeStyle.panel(list); ui.text(summary, "Resumen de todos los arriendos vigentes", 13).setTextColor(0xFF66788D); ui.text(summary, "Por cobrar: " + ui.money(receivable), 20).setTypeface(null, Typeface.BOLD); ui.text(summary, overdue + " arriendos atrasados · garantías excluidas", 14); }
        // Counts every row that passes the search and filter, including those beyond limit, so the
        // counter can report the full match count.
        int shown = 0;
        // Rentals are read from the end of the array so the last stored appears first; items keep
        // their order. Rows past limit are still counted but get no card.
        for (int i = 0; i < rows.length(); i++) { JSONObject item = rows.optJSONObject(itemsView ? i : rows.length() - 1 - i); if (item == null || !matches(item)) continue; String current = itemsView ? "" : status(item); int[] stock = itemsView ? availability(item.optString("id")) : null; if (itemsView && ((itemFilter == 1 && stock[0] <= 0) || (itemFilter == 2 && stock[0] > 0) || (itemFilter == 3 && stock[2] <= 0) || (itemFilter == 4 && item.has("productId")) || (itemFilter == 5 && !item.has("productId")))) continue; if (!itemsView && ((filter == 1 && (current.equals("Anulado") || current.equals("Devuelto"))) || (filter == 2 && !current.equals("Devolución atrasada")) || (filter == 3 && !current.equals("Devuelto")) || (filter == 4 && !current.equals("Anulado")))) continue; shown++; if (shown > limit) continue;
            // Empty names fall back to a placeholder title.
            LinearLayout card = card(list); ui.text(card, itemsView ? (item.optString("name").isEmpty() ? "Artículo" : item.optString("name")) : (item.optString("customer").isEmpty() ? "Sin cliente registrado" : item.optString("customer")), 19).setTypeface(null, Typeface.BOLD);
            // An item with productId is shared with inventory: its rent button is disabled when
            // nothing is available, and editing goes through editProduct. Other items open the
            // local editor. The release button appears only while units are in review.
            if (itemsView) { boolean shared = item.has("productId"); ui.text(card, shared ? "Inventario compartido" : "Exclusivo para arriendo", 13).setTextColor(0xFF2457A7); showThumbnail(card, item); if (!shared && !item.optString("code").isEmpty()) ui.text(card, "Identificación: " + item.optString("code"), 14); ui.text(card, "Disponibles: " + stock[0], 23).setTypeface(null, Typeface.BOLD); ui.text(card, "Entregadas: " + stock[1] + " · En revisión: " + stock[2], 15); ui.text(card, (shared ? "Existencias en inventario: " : "Total propio: ") + item.optInt("total"), 14); ui.text(card, item.optLong("rate") == 0 ? "Tarifa orientativa no definida" : "Tarifa orientativa: " + ui.money(item.optLong("rate")) + " por " + (item.optString("period").equals("day") ? "día" : "período"), 15); ui.text(card, "La tarifa es una referencia; el valor de cada entrega se registra por separado.", 12).setTextColor(0xFF66788D); if (shared) { ui.text(card, "Lo entregado o en revisión no queda disponible para vender.", 13); ui.button(card, "Arrendar este producto", true, () -> create(item.optString("productId"))).setEnabled(stock[0] > 0); if (editProduct != null) ui.button(card, "Editar en inventario", false, () -> editProduct.accept(item.optString("productId"))); } else ui.button(card, "Editar artículo", false, () -> editItem(item)); if (stock[2] > 0) ui.button(card, "Habilitar unidades revisadas", false, () -> release(item)); }
            else { ui.text(card, current, 16).setTextColor(item.optBoolean("cancelled") ? 0xFF66788D : 0xFF2457A7); ui.text(card, "Entrega: " + NativeStyle.date(item.optString("start")) + "\nDevolver: " + NativeStyle.date(item.optString("due")), 14); JSONArray items = item.optJSONArray("items"); for (int row = 0; items != null && row < Math.min(3, items.length()); row++) { JSONObject article = items.optJSONObject(row); if (article != null) ui.text(card, article.optString("name", "Artículo") + " × " + article.optInt("qty"), 14); } if (items != null && items.length() > 3) ui.text(card, "+" + (items.length() - 3) + " artículos · abre el detalle", 13); ui.text(card, "Total del arriendo: " + ui.money(item.optLong("total")), 17); if (!item.optBoolean("cancelled")) ui.text(card, "Por cobrar: " + ui.money(Math.max(0L, item.optLong("total") - sum(item.optJSONArray("payments")))), 17); ui.button(card, "Ver arriendo", false, () -> detail(item)); }
        }
        // With 75 matches and limit 30 the counter reads 30 of 75 and the load-more button
        // appears; each press adds 30, so after two presses all 75 show and the button goes away.
        filterSummary.setText("Mostrando " + Math.min(shown, limit) + " de " + shown + (itemsView ? " artículos" : " arriendos")); if (shown == 0) { ui.text(list, rows.length() == 0 ? (itemsView ? "Prepara tus artículos" : "Todavía no hay arriendos") : (itemsView ? "Ningún artículo coincide" : "Ningún arriendo coincide"), 18).setTypeface(null, Typeface.BOLD); ui.text(list, rows.length() == 0 ? (itemsView ? "Los productos de Inventario por unidad se muestran aquí. Agrega por separado los exclusivos para arriendo." : "Las entregas que registres aparecerán aquí.") : "Prueba otra búsqueda o limpia los filtros.", 14).setTextColor(0xFF66788D); } if (shown > limit) ui.button(list, "Mostrar más", false, () -> { limit += 30; fill(list); });
    }
    /**
     * Opens the create or edit form for a rent-only item; passing null creates one with a fresh
     * UUID.
     */
    void editItem(JSONObject current) {
        // Shared items, marked by productId or an "inv:" id, are refused with an explanation,
        // since their stock is edited in inventory.
        if (current != null && (current.has("productId") || current.optString("id").startsWith("inv:"))) { AlertDialog shared = new AlertDialog.Builder(activity).setTitle("Artículo de inventario compartido").setMessage("Modifica este producto desde Inventario. No se crea otra ficha ni una segunda cantidad para arrendarlo.").setPositiveButton("Entendido", null).create(); shared.show(); NativeStyle.dialog(shared); return; }
        LinearLayout form = ui.col(); ui.text(form, current == null ? "Artículo exclusivo para arriendo" : "Editar artículo exclusivo", 19).setTypeface(null, Typeface.BOLD); ui.text(form, "Úsalo solo para artículos que no están en Inventario. La cantidad propia incluye unidades disponibles, entregadas y en revisión.", 14).setTextColor(0xFF66788D);
        // Name length is capped at 160 characters; the total defaults to 1 for a new item.
        EditText nameField = ui.field(form, "Nombre del artículo", current == null ? "" : current.optString("name"), false); EditText totalField = ui.field(form, "Cantidad total propia", current == null ? "1" : current.optString("total"), true); nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        // Shows current stock for an existing item; a new item starts at zero committed.
        int[] currentStock = current == null ? new int[]{0, 0, 0} : availability(current.optString("id")); LinearLayout availability = NativeStyle.panel(form); if (current != null) { ui.text(availability, "Disponibles ahora: " + currentStock[0], 16); ui.text(availability, "Entregadas: " + currentStock[1] + " · En revisión: " + currentStock[2], 15); } TextView availabilityMessage = ui.text(availability, "", 18); availabilityMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); ui.text(availability, "Puedes dejar el total en cero solo si no hay unidades entregadas ni en revisión. Esto no elimina el artículo ni cambia el inventario de venta.", 13).setTextColor(0xFF66788D);
        // Committed units are delivered plus in review; the total may not fall below them. With 3
        // delivered and 1 in review, a total of 10 shows 6 available after saving, while a total
        // of 3 shows the range hint instead.
        Runnable updateAvailability = () -> { totalField.setError(null); try { long total = integer(totalField, 1_000_000L); long committed = current == null ? 0 : availability(current.optString("id"))[1] + availability(current.optString("id"))[2]; if (total < committed) throw new IllegalArgumentException(); availabilityMessage.setText("Disponibles después de guardar: " + (total - committed)); availabilityMessage.setTextColor(0xFF2457A7); } catch (Exception error) { availabilityMessage.setText("Indica un total entero entre las unidades comprometidas y 1.000.000."); availabilityMessage.setTextColor(0xFF66788D); } }; NativeSimpleSupply.watch(totalField, updateAvailability); updateAvailability.run();
        // The optional section opens already expanded when the item has a code or a rate. An empty
        // rate means 0; otherwise it must be a whole number up to one trillion. The preview
        // redraws on typing and on a period change.
        LinearLayout details = NativeStyle.fold(form, "Identificación y tarifa · opcional", current != null && (!current.optString("code").isEmpty() || current.optLong("rate") > 0)); EditText codeField = ui.field(details, "Identificación, talla o modelo", current == null ? "" : current.optString("code"), false); EditText rateField = ui.field(details, "Tarifa orientativa en pesos", current == null ? "" : current.optString("rate"), true); codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); Spinner period = ui.choice(details, "Referencia de tarifa", new String[]{"Por día", "Por período"}, current != null && current.optString("period").equals("period") ? 1 : 0); period.setContentDescription("Período de la tarifa"); TextView rateMessage = ui.text(details, "", 15); rateMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); Runnable updateRate = () -> { rateField.setError(null); try { long rate = ui.value(rateField).isEmpty() ? 0 : integer(rateField, 1_000_000_000_000L); rateMessage.setText(rate == 0 ? "Sin tarifa orientativa. Acuerda el valor de cada entrega." : "Referencia: " + ui.money(rate) + (period.getSelectedItemPosition() == 0 ? " por día." : " por período.") + " No calcula el total del arriendo."); } catch (Exception error) { rateMessage.setText("Usa una tarifa entera desde cero hasta $1.000.000.000.000."); } }; NativeSimpleSupply.watch(rateField, updateRate); period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { updateRate.run(); } @Override public void onNothingSelected(AdapterView<?> parent) {} }); updateRate.run(); ui.text(details, "Cambiar nombre, identificación o tarifa no modifica las entregas, cobros ni garantías ya registrados.", 13).setTextColor(0xFF66788D);
        // Each open of the form bumps photoRevision and clears the busy flag, so results from an
        // earlier dialog are dropped. draft is a one-slot array shared with photoDraft so lambdas
        // and updatePhoto see the same value. Choosing records which dialog launched the picker
        // (request 303); removing needs confirmation and applies only if the same dialog is still
        // open and idle.
        photoRevision++; photoBusy = false; String[] draft = {current == null ? "" : current.optString("image")}; photoDraft = draft; LinearLayout photo = NativeStyle.fold(form, "Foto del artículo · opcional", false); photoPreview = new ImageView(activity); photoPreview.setScaleType(ImageView.ScaleType.FIT_CENTER); photoPreview.setContentDescription("Vista previa de la foto del artículo"); photo.addView(photoPreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(170))); photoStatus = ui.text(photo, "JPG, PNG o WebP · hasta 10 MB. Se reduce automáticamente.", 13); updatePhoto(); photoChoose = ui.button(photo, "Elegir foto del artículo", false, () -> { if (!photoBusy && pendingPhotoEditor == null) { pendingPhotoEditor = photoEditor; try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"}), 303); } catch (ActivityNotFoundException missing) { pendingPhotoEditor = null; photoStatus.setText("No hay selector de fotos disponible en este dispositivo."); } } }); photoRemove = ui.button(photo, "Quitar foto del artículo", false, () -> { if (photoBusy || draft[0].isEmpty()) return; AlertDialog editor = photoEditor; AlertDialog confirm = new AlertDialog.Builder(activity).setTitle("Quitar foto del artículo").setMessage("La foto se quitará de la ficha al guardar los cambios.").setNegativeButton("Conservar", null).setPositiveButton("Quitar", (d, w) -> { if (editor == photoEditor && editor.isShowing() && !photoBusy) { draft[0] = ""; updatePhoto(); updatePhotoActions(); photoStatus.setText("La foto se quitará al guardar."); } }).create(); confirm.show(); NativeStyle.dialog(confirm); }); updatePhotoActions();
        // The payload is rejected while a photo is being prepared, and total and rate are checked
        // again against availability taken at save time. photoEditor is then taken from
        // ui.dialog() so the photo callbacks can check they still target this dialog, and the
        // confirm button is relabelled.
        String itemId = current == null ? UUID.randomUUID().toString() : current.optString("id"); save("Artículo para arrendar", form, () -> { if (photoBusy) throw new IllegalArgumentException("Espera a que termine de prepararse la foto."); if (ui.value(nameField).isEmpty()) throw NativeSimpleSupply.invalid(nameField, "Escribe el nombre del artículo."); long total; try { total = integer(totalField, 1_000_000L); } catch (Exception error) { throw NativeSimpleSupply.invalid(totalField, "Usa un total entero entre cero y 1.000.000."); } int[] existing = current == null ? new int[]{0, 0, 0} : availability(itemId); long committed = (long) existing[1] + existing[2]; if (total < committed) throw NativeSimpleSupply.invalid(totalField, "El total no puede ser menor que las " + committed + " unidades entregadas o en revisión."); long rate; try { rate = ui.value(rateField).isEmpty() ? 0 : integer(rateField, 1_000_000_000_000L); } catch (Exception error) { throw NativeSimpleSupply.invalid(rateField, "Usa una tarifa entera desde cero hasta $1.000.000.000.000."); } return new JSONObject().put("action", "item").put("itemId", itemId).put("create", current == null).put("item", new JSONObject().put("name", ui.value(nameField)).put("total", total).put("code", ui.value(codeField)).put("rate", rate).put("period", period.getSelectedItemPosition() == 0 ? "day" : "period").put("image", draft[0])); }); photoEditor = ui.dialog(); photoEditor.getButton(AlertDialog.BUTTON_POSITIVE).setText(current == null ? "Crear artículo" : "Guardar cambios");
    }
    void create() { create(null); }
    /**
     * Offers only items with at least one available unit. When started from a shared product, it
     * stops if that product's "inv:" entry is no longer available.
     */
    void create(String preferredSharedItem) {
        JSONArray items = rows("rentalItems"); List<JSONObject> available = new ArrayList<>(); for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (availability(item.optString("id"))[0] > 0) available.add(item); }
        if (preferredSharedItem != null && available.stream().noneMatch(item -> item.optString("id").equals("inv:" + preferredSharedItem))) { new AlertDialog.Builder(activity).setMessage("Este producto ya no tiene unidades disponibles para arrendar.").setPositiveButton("Entendido", null).show(); return; }
        if (available.isEmpty()) { new AlertDialog.Builder(activity).setMessage("Agrega un artículo con unidades disponibles antes de registrar una entrega.").setPositiveButton("Entendido", null).show(); return; }
        // Hands the filtered list and the preferred product to the delivery form.
        new NativeRentalDelivery(activity, ui, this, available, preferredSharedItem);
    }
    /**
     * Builds a scrolling dialog with status, dates, money summary, lines with pending counts, the
     * allowed actions and the history of returns, payments and refunds.
     */
    void detail(JSONObject rental) {
        LinearLayout detail = ui.col(); detail.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(20)); ui.text(detail, status(rental) + "\n" + rental.optString("customer"), 22); ui.text(detail, "Entrega: " + NativeStyle.date(rental.optString("start")) + " · Devolver: " + NativeStyle.date(rental.optString("due")) + "\n" + rental.optString("contact") + "\n" + rental.optString("notes"), 14); NativeRentalMoney.summary(ui, detail, rental); JSONArray items = rental.optJSONArray("items"); for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); ui.text(detail, item.optString("name") + " · " + item.optString("code") + "\n" + item.optInt("qty") + " entregadas · " + (item.optInt("qty") - returned(rental, item.optString("itemId"), false)) + " pendientes", 14); }
        // Actions appear only for non-cancelled rentals and only when they apply: returns while
        // not fully returned, charges while payments are below total, deposit refunds while
        // refunds are below deposit. Each dismisses this dialog before opening its own. Return
        // rows use the item's current name, or the raw id if it is gone.
        ScrollView scroll = new ScrollView(activity); scroll.addView(detail); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Detalle del arriendo").setView(scroll).setNegativeButton("Cerrar", null).create(); if (!rental.optBoolean("cancelled")) { if (!status(rental).equals("Devuelto")) ui.button(detail, "Registrar devolución", true, () -> { dialog.dismiss(); giveBack(rental); }); if (sum(rental.optJSONArray("payments")) < rental.optLong("total")) ui.button(detail, "Registrar cobro", false, () -> { dialog.dismiss(); moneyEvent(rental, false); }); if (sum(rental.optJSONArray("refunds")) < rental.optLong("deposit")) ui.button(detail, "Devolver garantía", false, () -> { dialog.dismiss(); moneyEvent(rental, true); }); if (NativeRentalMoney.canCancelDelivery(rental)) ui.button(detail, "Anular entrega", false, () -> { dialog.dismiss(); annul(rental, null, null); }); } else ui.text(detail, "Anulada: " + rental.optString("cancelReason"), 14); ui.text(detail, "Historial", 19); JSONArray returns = rental.optJSONArray("returns"); for (int i = 0; i < returns.length(); i++) { JSONObject event = returns.optJSONObject(i); ui.text(detail, "Devolución · " + NativeStyle.date(event.optString("date")) + "\n" + event.optString("notes"), 14); JSONArray rows = event.optJSONArray("items"); for (int r = 0; r < rows.length(); r++) { JSONObject row = rows.optJSONObject(r); JSONObject article = item(row.optString("itemId")); ui.text(detail, (article == null ? row.optString("itemId") : article.optString("name")) + ": " + row.optInt("good") + " disponibles · " + row.optInt("repair") + " en revisión", 13); } }
        // One loop renders both money lists. Each active entry on a live rental gets an annul
        // button that passes the list key so NativeRentalMoney knows which kind it is.
        for (String key : new String[]{"payments", "refunds"}) { JSONArray rows = rental.optJSONArray(key); for (int i = 0; i < rows.length(); i++) { JSONObject event = rows.optJSONObject(i); ui.text(detail, (key.equals("payments") ? "Cobro" : "Garantía devuelta") + " · " + ui.money(event.optLong("amount")) + "\n" + NativeStyle.date(event.optString("date")) + " · " + event.optString("notes") + (event.optBoolean("cancelled") ? "\nAnulado: " + event.optString("cancelReason") : ""), 14); if (!rental.optBoolean("cancelled") && !event.optBoolean("cancelled")) ui.button(detail, key.equals("payments") ? "Anular cobro" : "Anular devolución de garantía", false, () -> { dialog.dismiss(); annul(rental, key, event); }); } }
        // The dialog is shown only after all buttons are added to the scrolled content.
        ui.text(detail, "Registrar o anular estos movimientos no transfiere dinero ni procesa reembolsos.", 12); dialog.show();
    }
    /**
     * Return, charge, release and annul flows are handled by helper classes that get this object
     * for lookups and saving.
     */
    void giveBack(JSONObject rental) { NativeRentalReturn.open(activity, ui, this, rental); }
    void moneyEvent(JSONObject rental, boolean isRefund) { NativeRentalMoney.record(activity, ui, this, rental, isRefund); }
    void release(JSONObject item) { NativeRentalReturn.release(activity, ui, this, item); }
    void annul(JSONObject rental, String key, JSONObject event) { NativeRentalMoney.annul(ui, this, rental, key, event); }
    /**
     * Decodes the data after the first comma of the draft (a data URI or bare Base64) into the
     * preview; an empty draft, a failed decode or a null bitmap hides it.
     */
    void updatePhoto() { if (photoPreview == null) return; photoPreview.setImageDrawable(null); if (photoDraft == null || photoDraft[0].isEmpty()) { photoPreview.setVisibility(View.GONE); return; } try { String image = photoDraft[0]; byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); photoPreview.setImageBitmap(bitmap); photoPreview.setVisibility(bitmap == null ? View.GONE : View.VISIBLE); } catch (Exception error) { photoPreview.setVisibility(View.GONE); } }
    /**
     * Reads only the bounds first, then doubles inSampleSize until both sides fit in 256 px. A
     * 2000×1500 image is decoded at sample 8 (250×187). Bad images add no thumbnail.
     */
    void showThumbnail(LinearLayout card, JSONObject item) { String image = item.optString("image"); if (image.isEmpty()) return; try { byte[] bytes = Base64.decode(image.substring(image.indexOf(',') + 1), Base64.DEFAULT); BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds); BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; while (bounds.outWidth / options.inSampleSize > 256 || bounds.outHeight / options.inSampleSize > 256) options.inSampleSize *= 2; Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); if (bitmap != null) { ImageView view = new ImageView(activity); view.setImageBitmap(bitmap); view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setContentDescription("Foto de " + item.optString("name")); card.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(120))); } } catch (Exception ignored) {} }
    /**
     * Labels and visibility follow whether a draft photo exists; both buttons are disabled while
     * one is being prepared.
     */
    private void updatePhotoActions() { boolean hasPhoto = photoDraft != null && !photoDraft[0].isEmpty(); photoChoose.setText(hasPhoto ? "Reemplazar foto del artículo" : "Elegir foto del artículo"); photoRemove.setVisibility(hasPhoto ? View.VISIBLE : View.GONE); photoChoose.setEnabled(!photoBusy); photoRemove.setEnabled(!photoBusy); }
    /**
     * The pending dialog is cleared before any check, so a cancelled or stale pick unlocks the
     * chooser; the result is used only if it came back to the same dialog that launched it.
     */
    void photoResult(int resultCode, Intent data) { AlertDialog target = pendingPhotoEditor; pendingPhotoEditor = null; if (target == null || target != photoEditor || resultCode != Activity.RESULT_OK || data == null) return; photo(data.getData()); }
    /**
     * Only content URIs are accepted, on a showing dialog with no preparation running. The request
     * id and disabled confirm button keep the save from running mid-work. On return the result is
     * dropped if the activity died, the dialog changed or closed, or a newer request replaced it.
     * A failed preparation keeps the previous photo.
     */
    void photo(Uri uri) { AlertDialog editor = photoEditor; if (editor == null || !editor.isShowing() || photoBusy || uri == null || !"content".equals(uri.getScheme())) return; int requestId = ++photoRevision; photoBusy = true; updatePhotoActions(); editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); photoStatus.setText("Preparando foto…"); files.execute(() -> { String prepared = NativePhoto.prepare(activity, uri); activity.runOnUiThread(() -> { if (activity.isDestroyed() || editor != photoEditor || !editor.isShowing() || requestId != photoRevision) return; photoBusy = false; editor.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); if (prepared == null) { updatePhotoActions(); photoStatus.setText("No se pudo preparar la foto. Elige una imagen de hasta 10 MB. La anterior se conserva."); return; } photoDraft[0] = prepared; updatePhoto(); updatePhotoActions(); photoStatus.setText("Foto lista. Guarda los cambios para conservarla en línea."); }); }); }
    /**
     * Only one export at a time, and none while unsaved bytes are waiting. The workbook is built
     * from freshly fetched state for the company captured at start; the file name is the profile
     * name with accents removed, lowercased, non-alphanumerics turned to single dashes, trimmed
     * and cut to 60 characters. The result is discarded if the company changed meanwhile. Bytes
     * are kept for the save picker (request 304).
     */
    void export() { if (exporting || exportBytes != null) return; exporting = true; String company = ui.company(); Toast.makeText(activity, "Preparando arriendos en Excel…", Toast.LENGTH_SHORT).show(); files.execute(() -> { byte[] export = null; String name = "empresa"; try { JSONObject data = ui.fresh(company); JSONObject state = data.optJSONObject("state"); export = RentalWorkbook.write(state == null ? new JSONObject() : state); JSONObject profile = data.optJSONObject("profile"); if (profile != null) name = Normalizer.normalize(profile.optString("name", "empresa"), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""); } catch (Exception error) { name = "empresa"; } String fileName = "jalvilin-arriendos-" + (name.isEmpty() ? "empresa" : name.substring(0, Math.min(60, name.length()))) + "-" + today() + ".xlsx"; byte[] output = export; activity.runOnUiThread(() -> { exporting = false; if (activity.isDestroyed()) return; if (!company.equals(ui.company())) return; if (output == null) { Toast.makeText(activity, "No se pudieron descargar los arriendos. Revisa tu conexión e intenta nuevamente.", Toast.LENGTH_LONG).show(); return; } exportBytes = output; try { activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").putExtra(Intent.EXTRA_TITLE, fileName), 304); } catch (ActivityNotFoundException missing) { exportBytes = null; Toast.makeText(activity, "No hay selector disponible para guardar el archivo.", Toast.LENGTH_LONG).show(); } }); }); }
    /**
     * Bytes are consumed once, whatever the outcome. Mode "wt" truncates an existing file before
     * writing, and the write runs on the file thread, with only the toast going back to the UI.
     */
    void saveExport(int resultCode, Intent data) { byte[] output = exportBytes; exportBytes = null; if (resultCode != Activity.RESULT_OK || data == null) return; if (output == null) { Toast.makeText(activity, "Vuelve a descargar los arriendos para guardarlos.", Toast.LENGTH_LONG).show(); return; } Uri uri = data.getData(); if (uri == null || !"content".equals(uri.getScheme())) return; files.execute(() -> { boolean saved = false; try (OutputStream stream = activity.getContentResolver().openOutputStream(uri, "wt")) { if (stream != null) { stream.write(output); saved = true; } } catch (Exception ignored) {} boolean wasSaved = saved; activity.runOnUiThread(() -> { if (!activity.isDestroyed()) Toast.makeText(activity, wasSaved ? "Arriendos guardados en Excel." : "No se pudo guardar el archivo. Vuelve a descargarlo.", Toast.LENGTH_LONG).show(); }); }); }
}
