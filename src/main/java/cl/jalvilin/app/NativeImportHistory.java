/*
 * Builds the inventory-import section of a screen: a button that opens a searchable, paged dialog
 * of earlier purchase and sale records, and, when the most recent import lists product ids, a
 * button to undo that import. All data comes from the shared NativeSales helper through
 * rows("imports") and rows("historical"), and the same helper builds the views and dialogs. The
 * undo review records the company and its business version when it opens, and the request body is
 * only built if both are unchanged at confirmation.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeImportHistory {
    /**
     * Number of records added per "Mostrar más" press, and the limit restored whenever the search
     * text or type changes.
     */
    private static final int PAGE_SIZE = 25;

    private final Activity activity;
    private final NativeSales ui;

    NativeImportHistory(Activity activity, NativeSales ui) {
        this.activity = activity;
        this.ui = ui;
    }

    void render(LinearLayout columnLayout) {
        ui.button(columnLayout, "Consultar historial anterior", false, this::openHistory);

        JSONArray imports = ui.rows("imports");
        // The last element of imports is taken as the latest; with an empty array the index is -1,
        // optJSONObject returns null, and only the history button is rendered.
        JSONObject latest = imports.optJSONObject(imports.length() - 1);
        if (latest == null) {
            return;
        }

        // An import without a non-empty "ids" array offers no undo; the array's length is the
        // product count shown in the review.
        JSONArray products = latest.optJSONArray("ids");
        if (products == null || products.length() == 0) {
            return;
        }

        String fileName = latest.optString("name", "Archivo importado");
        ui.text(columnLayout, "Última carga de inventario · " + fileName, 14);
        ui.button(
                columnLayout,
                "Deshacer última carga",
                false,
                () -> reviewUndo(fileName, products.length()));
    }

    private void openHistory() {
        ArrayList<JSONObject> records = new ArrayList<>();
        JSONArray source = ui.rows("historical");
        for (int i = 0; i < source.length(); i++) {
            JSONObject record = source.optJSONObject(i);
            if (record != null) {
                records.add(record);
            }
        }
        // Reversed so the dialog lists records from the end of the stored array backwards.
        Collections.reverse(records);

        LinearLayout layout = ui.col();
        layout.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), ui.dp(18));
        ui.text(layout, "Compras y ventas anteriores importadas en esta empresa.", 14);

        EditText searchInput = ui.field(
                layout,
                "Buscar en historial anterior",
                "",
                false);
        searchInput.setHint("Producto, factura o archivo");

        Spinner type = ui.choice(
                layout,
                "Tipo",
                new String[]{"Todos los registros", "Compras", "Ventas"},
                0);
        type.setContentDescription("Tipo de historial anterior");

        TextView count = ui.text(layout, "", 14);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        LinearLayout results = ui.col();
        layout.addView(results);

        // One-element arrays let the lambdas change the page limit and let refresh call itself
        // from its own "Mostrar más" button, since captured locals must be effectively final.
        int[] limit = {PAGE_SIZE};
        Runnable[] refresh = new Runnable[1];
        refresh[0] = new Runnable() {
            @Override
            public void run() {
                // Spinner position 1 filters to "purchase", 2 to "sale", and 0 gives an empty
                // string meaning no type filter.
                String wantedType = type.getSelectedItemPosition() == 1
                        ? "purchase"
                        : type.getSelectedItemPosition() == 2 ? "sale" : "";
                String query = ui.norm(ui.value(searchInput));
                ArrayList<JSONObject> visible = new ArrayList<>();
                for (JSONObject record : records) {
                    // The query is matched as a substring of name, invoice and source joined by
                    // spaces, with both sides passed through ui.norm.
                    if ((wantedType.isEmpty() || wantedType.equals(record.optString("type")))
                            && ui.norm(record.optString("name") + " "
                                    + record.optString("invoice") + " "
                                    + record.optString("source")).contains(query)) {
                        visible.add(record);
                    }
                }
                // Example: 60 matches with limit 25 shows 25 and a "Mostrar más" button; after two
                // presses the limit is 75, all 60 show and the button is not drawn.
                int shown = Math.min(limit[0], visible.size());
                count.setText("Mostrando " + shown + " de " + visible.size() + " registros");
                results.removeAllViews();
                // The message tells an empty history apart from a filter that matched nothing.
                if (shown == 0) {
                    ui.text(
                            results,
                            records.isEmpty()
                                    ? "Todavía no hay historial importado."
                                    : "No hay registros que coincidan.",
                            14);
                }
                for (int i = 0; i < shown; i++) {
                    record(results, visible.get(i));
                }
                if (shown < visible.size()) {
                    ui.button(results, "Mostrar más", false, () -> {
                        limit[0] += PAGE_SIZE;
                        refresh[0].run();
                    });
                }
            }
        };

        // Any filter change resets paging to a single page before redrawing.
        Runnable filter = () -> {
            limit[0] = PAGE_SIZE;
            refresh[0].run();
        };
        NativeSimpleSupply.watch(searchInput, filter);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long itemId) {
                filter.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // First draw happens before the dialog is shown, so the count and first page are already
        // filled in.
        refresh[0].run();

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Historial anterior")
                .setView(scroll)
                .setNegativeButton("Cerrar", null)
                .create();
        dialog.show();
        NativeStyle.dialog(dialog);
    }

    /**
     * Renders one record as a card; quantity defaults to 0 and unit to "unidad", and the source
     * line, with the sheet appended when present, only appears when source is non-empty.
     */
    private void record(LinearLayout layout, JSONObject record) {
        LinearLayout card = NativeSimpleSupply.section(ui, layout, record.optString("name"));
        // Any type other than "purchase", including a missing one, is labelled as a sale.
        String kind = "purchase".equals(record.optString("type")) ? "Compra" : "Venta";
        ui.text(card, kind + " · " + NativeStyle.date(record.optString("date")), 14);
        ui.text(
                card,
                "Factura " + record.optString("invoice")
                        + " · " + NativeSales.quantity(record.optDouble("qty", 0))
                        + " " + record.optString("unit", "unidad"),
                14);
        String source = record.optString("source");
        String sheet = record.optString("sheet");
        if (!source.isEmpty()) {
            ui.text(card, source + (sheet.isEmpty() ? "" : " · " + sheet), 13)
                    .setTextColor(0xff66788d);
        }
    }

    /**
     * Shows the review for undoing the latest import; the request body with action "undoImport" is
     * produced by the callback given to ui.dialogAt for "/api/inventory", which runs at
     * confirmation rather than now.
     */
    private void reviewUndo(String fileName, int count) {
        String expectedCompany = ui.company();
        // Snapshot compared inside the callback; a business with no version reads -1 here but 0 in
        // the later optLong, so such a request is refused.
        long expectedVersion = ui.business().optLong("version", -1);
        LinearLayout layout = ui.col();
        ui.text(layout, fileName, 18).setTypeface(null, Typeface.BOLD);
        ui.text(
                layout,
                "Se retirarán " + (count == 1 ? "1 producto" : count + " productos")
                        + " de la última carga.",
                15);
        ui.text(
                layout,
                "JalviLin comprobará si los productos cambiaron o están vinculados a pedidos, cotizaciones, ventas, arriendos o movimientos.",
                14);
        ui.dialogAt("/api/inventory", "Deshacer última carga", layout, () -> {
            // Refuse if the company or its data changed while the dialog was open.
            if (!expectedCompany.equals(ui.company())
                    || ui.business() == null
                    || expectedVersion != ui.business().optLong("version")) {
                throw new IllegalArgumentException(
                        "La empresa cambió. Vuelve a revisar la última carga.");
            }
            return new JSONObject().put("action", "undoImport");
        });
        // Relabels the positive button of the dialog ui.dialogAt has just opened, so it must run
        // after that call.
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .setText("Confirmar reversión");
    }
}
