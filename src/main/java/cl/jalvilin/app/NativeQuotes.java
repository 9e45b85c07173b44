/*
 * Builds the quote history screen for the current company. render lays out a search box, a status
 * dropdown and action buttons, and fill rebuilds the result list from ui.rows("quotes") whenever
 * the query, status filter or page limit changes. Those three values live in fields so they
 * survive re-renders, and they are reset only when ui.company() no longer matches the remembered
 * company. Each result card opens a detail dialog that can edit or duplicate the quote through
 * NativeQuoteEditor, or open and share its PDF through NativeQuoteFiles.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeQuotes {
    private static final int PAGE_SIZE = 30;
    /**
     * STATES and LABELS are parallel arrays indexed by the spinner position. Index 0 holds an
     * empty state, so a filter of 0 makes fill skip the state comparison and show every status.
     */
    private static final String[] STATES = {"", "draft", "sent", "accepted", "cancelled", "expired"};
    private static final String[] LABELS = {"Todos los estados", "Borradores", "Enviadas", "Aceptadas", "Anuladas", "Vencidas"};
    private final Activity activity;
    private final NativeSales ui;
    private final Runnable reload;
    private final NativeQuoteFiles files;
    private String company = "";
    private String query = "";
    private int filter;
    /**
     * limit is how many matching quotes fill shows. It starts at one page, grows by PAGE_SIZE on
     * each "Mostrar más" tap, and goes back to one page when the query, filter or company changes.
     */
    private int limit = PAGE_SIZE;

    NativeQuotes(Activity activity, NativeSales ui, Runnable reload) {
        this.activity = activity;
        this.ui = ui;
        this.reload = reload;
        files = new NativeQuoteFiles(activity);
    }

    void render(LinearLayout root) {
        // When the company changes, the previous company's search text, filter and page size are
        // dropped so they are not applied to another company's quotes.
        if (!company.equals(ui.company())) {
            company = ui.company();
            query = "";
            filter = 0;
            limit = PAGE_SIZE;
        }
        LinearLayout section = NativeSimpleSupply.section(ui, root, "Historial de cotizaciones");
        ui.text(section, "Consulta las propuestas guardadas para esta empresa.", 14);
        ui.button(section, "Nueva cotización", true, () -> NativeQuoteEditor.open(activity, ui));
        EditText search = ui.field(section, "Buscar cotizaciones", query, false);
        search.setHint("Cliente, número o producto");
        Spinner status = ui.choice(section, "Estado", LABELS, filter);
        status.setContentDescription("Filtrar cotizaciones por estado");
        ui.button(section, "Actualizar cotizaciones", false, reload);
        LinearLayout results = ui.col();
        section.addView(results);
        // show is bound to the results container created in this render, so the listeners below
        // always refresh this render's views.
        Runnable show = () -> fill(results);
        // A new search text starts again from the first page, because the old limit belonged to a
        // different result set.
        NativeSimpleSupply.watch(search, () -> {
            query = ui.value(search);
            limit = PAGE_SIZE;
            show.run();
        });
        status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View item, int position, long id) {
                // The spinner can report the position it already shows, for example when it is
                // first laid out. The equality check avoids a redundant redraw and a reset of
                // limit in that case.
                if (filter != position) {
                    filter = position;
                    limit = PAGE_SIZE;
                    show.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                // El filtro conserva su última selección.
            }
        });
        show.run();
    }

    private void fill(LinearLayout target) {
        // The list is rebuilt from scratch on every call, so repeated calls such as "Mostrar más"
        // never duplicate cards.
        target.removeAllViews();
        JSONArray rows = ui.rows("quotes");
        List<JSONObject> quotes = new ArrayList<>();
        // today is read once per pass so every quote in the list is judged against the same date
        // in SalesMath.ZONE.
        LocalDate today = LocalDate.now(SalesMath.ZONE);
        // The query is normalized with ui.norm, the same function matches applies to the
        // searchable text, so both sides are compared in the same form.
        String needle = ui.norm(query.trim());
        for (int index = 0; index < rows.length(); index++) {
            JSONObject quote = rows.optJSONObject(index);
            if (quote == null) {
                continue;
            }
            // Filtering uses the derived state rather than the stored status. "Vencidas" therefore
            // includes a sent quote whose validity date has passed, and "Enviadas" leaves it out.
            boolean stateMatches = filter == 0 || STATES[filter].equals(state(quote, today));
            if (stateMatches && matches(quote, needle)) {
                quotes.add(quote);
            }
        }
        // Sorted by number, highest first. Quotes without a number read as 0 and sink to the end.
        quotes.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("number")).reversed());
        // With 45 matches and limit 30, visible is 30, the header reads "Mostrando 30 de 45" and
        // "Mostrar más" appears. After one tap limit is 60, visible is 45 and the button is gone.
        int visible = Math.min(limit, quotes.size());
        ui.text(target, "Mostrando " + visible + " de " + quotes.size() + " cotizaciones", 13);
        if (visible == 0) {
            // The raw row count tells an empty store apart from a search or filter that matched
            // nothing.
            ui.text(target, rows.length() == 0
                    ? "Todavía no hay cotizaciones guardadas."
                    : "No hay cotizaciones que coincidan con la búsqueda y el estado.", 14);
            return;
        }
        for (int index = 0; index < visible; index++) {
            JSONObject quote = quotes.get(index);
            LinearLayout card = NativeSimpleSupply.section(ui, target, number(quote));
            ui.text(card, quote.optString("customer"), 18).setTypeface(null, Typeface.BOLD);
            ui.text(card, label(state(quote, today)), 14)
                    .setTextColor(0xff2457a7);
            ui.text(card, "Válida hasta " + NativeStyle.date(quote.optString("validUntil")), 14);
            ui.text(card, ui.money(quote.optLong("total")), 20).setTypeface(null, Typeface.BOLD);
            ui.button(card, "Ver cotización", false, () -> detail(quote))
                    .setContentDescription("Ver cotización " + number(quote));
        }
        if (quotes.size() > visible) {
            ui.button(target, "Mostrar más", false, () -> {
                limit += PAGE_SIZE;
                fill(target);
            });
        }
    }

    /**
     * Returns on the first hit. Customer name and reference are checked first, then each item
     * name, all normalized with ui.norm.
     */
    private boolean matches(JSONObject quote, String needle) {
        if (needle.isEmpty()) {
            return true;
        }
        String searchable = ui.norm(quote.optString("customer") + " " + number(quote));
        if (searchable.contains(needle)) {
            return true;
        }
        JSONArray items = quote.optJSONArray("items");
        // When the quote has no items array, the loop does not run and only the customer and
        // reference are searched.
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && ui.norm(item.optString("name")).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private void detail(JSONObject quote) {
        LinearLayout content = ui.col();
        content.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        ui.text(content, label(state(quote, LocalDate.now(SalesMath.ZONE))), 18)
                .setTypeface(null, Typeface.BOLD);
        ui.text(content, "Emitida el " + NativeStyle.date(quote.optString("issuedOn")), 14);
        ui.text(content, "Válida hasta " + NativeStyle.date(quote.optString("validUntil")), 14);
        // Edit and duplicate are offered only for quotes with an id. The buttons start with empty
        // actions because their real listeners need the dialog, which is created further down.
        boolean existing = !quote.optString("id").isEmpty();
        Button edit = existing ? ui.button(content, "Editar cotización", false, () -> { }) : null;
        Button duplicate = existing ? ui.button(content, "Duplicar cotización", false, () -> { }) : null;
        JSONObject issuer = quote.optJSONObject("issuer");
        JSONArray items = quote.optJSONArray("items");
        // PDF actions appear only when the quote has a positive number, an issuer object and at
        // least one item.
        if (quote.optLong("number") > 0 && issuer != null && items != null && items.length() > 0) {
            ui.button(content, "Abrir PDF", false, () -> files.open(quote));
            ui.button(content, "Compartir PDF", false, () -> files.share(quote));
        }
        if (issuer != null && !issuer.optString("name").isEmpty()) {
            ui.text(content, "Emitida por " + issuer.optString("name"), 14);
        }
        LinearLayout customer = NativeSimpleSupply.section(ui, content, "Cliente");
        ui.text(customer, quote.optString("customer"), 17);
        if (!quote.optString("contact").isEmpty()) {
            ui.text(customer, quote.optString("contact"), 14).setTextIsSelectable(true);
        }
        LinearLayout lines = NativeSimpleSupply.section(ui, content, "Productos y conceptos");
        for (int index = 0; items != null && index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            // A missing qty reads as 0, so that line's amount shows as zero.
            double quantity = item.optDouble("qty", 0);
            long price = item.optLong("price");
            ui.text(lines, item.optString("name"), 16).setTypeface(null, Typeface.BOLD);
            ui.text(lines, NativeSales.quantity(quantity) + " "
                    + item.optString("unit", "unidad") + " × " + ui.money(price), 14);
            // Each line amount is rounded from price times quantity. For example, 1500 × 2.5 gives
            // 3750. These amounts are only displayed; the totals below come from the stored
            // fields.
            ui.text(lines, "Importe: " + ui.money(Math.round(price * quantity)), 14);
        }
        LinearLayout totals = NativeSimpleSupply.section(ui, content, "Importes");
        ui.text(totals, "Subtotal: " + ui.money(quote.optLong("subtotal")), 15);
        ui.text(totals, "Descuento (" + NativeSales.quantity(quote.optDouble("discountPercent", 0))
                + "%): " + ui.money(quote.optLong("discountAmount")), 15);
        ui.text(totals, "Total CLP: " + ui.money(quote.optLong("total")), 22)
                .setTypeface(null, Typeface.BOLD);
        if (!quote.optString("notes").isEmpty()) {
            LinearLayout notes = NativeSimpleSupply.section(ui, content, "Observaciones");
            ui.text(notes, quote.optString("notes"), 15);
        }
        ScrollView view = new ScrollView(activity);
        // content is wrapped in a ScrollView with wrap-content height so long quotes can scroll
        // inside the dialog.
        view.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(number(quote))
                .setView(view)
                .setNegativeButton("Cerrar", null)
                .create();
        if (edit != null) {
            // Dismissing first closes the detail dialog before the editor opens. The false flag
            // edits the quote in place, while the duplicate button below passes true.
            edit.setOnClickListener(ignored -> {
                dialog.dismiss();
                NativeQuoteEditor.open(activity, ui, quote, false);
            });
        }
        if (duplicate != null) {
            duplicate.setOnClickListener(ignored -> {
                dialog.dismiss();
                NativeQuoteEditor.open(activity, ui, quote, true);
            });
        }
        dialog.show();
        // Styling is applied after show, once the dialog's views have been created.
        NativeStyle.dialog(dialog);
    }

    /**
     * Derives the status to display. A draft or sent quote whose validUntil is before today
     * becomes "expired", while one valid until today still counts as valid. A date that
     * SalesMath.day cannot read leaves the stored status unchanged.
     */
    static String state(JSONObject quote, LocalDate today) {
        String stored = quote.optString("status");
        LocalDate validUntil = SalesMath.day(quote.optString("validUntil"));
        if (("draft".equals(stored) || "sent".equals(stored))
                && validUntil != null && validUntil.isBefore(today)) {
            return "expired";
        }
        return stored;
    }

    private static String label(String state) {
        switch (state) {
            case "draft": return "Borrador";
            case "sent": return "Enviada";
            case "accepted": return "Aceptada";
            case "cancelled": return "Anulada";
            case "expired": return "Vencida";
            // An empty or unrecognized status falls through to this generic label.
            default: return "Estado desconocido";
        }
    }

    /**
     * All of the screen's references come from QuotePdf.reference, so the list, search, dialog
     * title and PDF show the same quote reference.
     */
    private static String number(JSONObject quote) {
        return QuotePdf.reference(quote);
    }
}
