/*
 * Adds an annual-closure card that lets the user review and save a copy of the current company's
 * state for the current year, and browse saved copies. All server work goes through run, which
 * uses one background thread, allows a single task at a time through the busy flag, and hands
 * results to the UI thread only while the activity lives and the selected company is unchanged.
 * Saving posts the reviewed year and version, and if the response is lost looks for a matching
 * closure in the list, then reloads and verifies the snapshot. Saved closures are listed with a
 * year filter and pages of 20, and each one opens a dialog that can export it to Excel.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAnnual {
    private static final String API = "/api/annual";
    private static final int PAGE_SIZE = 20;
    private final Activity activity;
    private final NativeSales ui;
    private final NativeDocumentExport export;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by run when a task starts and cleared on the UI thread when its result is delivered;
     * while set, further run calls are dropped.
     */
    private boolean busy;

    NativeAnnual(Activity activity, NativeSales ui) {
        this.activity = activity;
        this.ui = ui;
        export = new NativeDocumentExport(activity, ui, NativeDocumentExport.Kind.ANNUAL);
    }

    /**
     * shutdownNow interrupts any task in flight; the export helper is released with it.
     */
    void destroy() { worker.shutdownNow(); export.destroy(); }
    /**
     * Forwards the activity result of the export save flow to the export helper.
     */
    void saveExport(int code, Intent data) { export.result(code, data); }

    void render(LinearLayout content) {
        LinearLayout card = NativeSimpleSupply.section(ui, content, "Cierres de año");
        ui.text(card, "Guarda una copia de las existencias y los movimientos del año. El inventario sigue operativo.", 14);
        ui.text(card, "El corte usa los datos disponibles hoy. Puedes guardar otro cuando cambien los registros.", 13)
                .setTextColor(-10061683);
        // Shared by both buttons; each action replaces what the other left here.
        LinearLayout area = ui.col();
        ui.button(card, "Revisar y guardar cierre", true, () -> review(card, area));
        ui.button(card, "Consultar cierres guardados", false, () -> history(card, area));
        card.addView(area);
    }

    /**
     * The background step reads the current year from the server and a fresh state. Its version is
     * kept in the Review so saving can send exactly the version the user looked at.
     */
    private void review(View owner, LinearLayout area) {
        String company = ui.company();
        run(company, () -> {
            JSONObject status = ui.call("GET", API, null, company);
            int year = status.getInt("currentYear");
            JSONObject state = ui.fresh(company);
            return new Review(year, state.getLong("version"), state.getJSONObject("state"), state.getJSONObject("profile"));
        }, review -> {
            // The card may have been removed while loading, so nothing is shown then.
            if (!owner.isAttachedToWindow()) return;
            LinearLayout form = form();
            ui.text(form, review.profile.optString("name"), 19).setTypeface(null, Typeface.BOLD);
            ui.text(form, "El cierre guardará la versión revisada de la empresa con la fecha efectiva del corte.", 14);
            summary(form, review.state, review.year);
            ui.text(form, "Las existencias siguen disponibles para operar después de guardar esta copia.", 14);
            AlertDialog dialog = dialog("Revisar cierre " + review.year, form)
                    .setNegativeButton("Volver", null)
                    .setPositiveButton("Guardar copia del cierre", null).create();
            dialog.show();
            NativeStyle.dialog(dialog);
            Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            save.setOnClickListener(ignored -> {
                // Extra taps are ignored while a task runs. If the user switched company since the
                // review, the dialog is closed instead of saving for the old company.
                if (busy) return;
                if (!company.equals(ui.company())) { dialog.dismiss(); return; }
                // Both buttons and cancelling are disabled so the dialog cannot be dismissed or
                // submitted twice while saving.
                save.setEnabled(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                dialog.setCancelable(false);
                run(company, () -> save(company, review), snapshot -> {
                    dialog.dismiss();
                    area.removeAllViews();
                    showSnapshot(company, snapshot);
                    message("Cierre guardado.");
                }, error -> {
                    dialog.setCancelable(true);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                    // 409 is treated as the company having changed since the review, so the dialog
                    // is closed and the user has to review again with the new version.
                    if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status == 409) {
                        dialog.dismiss();
                        message("Hubo cambios en tu empresa. Vuelve a revisar el cierre.");
                        return;
                    }
                    // On 401 the dialog closes and failure sends the user to the expired-session
                    // path. Other errors re-enable saving for a retry, and the message points to
                    // the saved list because the closure may already exist.
                    if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status == 401) {
                        dialog.dismiss();
                    } else save.setEnabled(true);
                    failure(error, "No se pudo confirmar el cierre. Consulta los cierres guardados.");
                });
            });
        }, error -> failure(error, "No se pudo preparar la revisión del cierre."));
    }

    /**
     * Sends the year, the reviewed version and the fixed confirmation word. Errors with a status
     * below 500 are rethrown at once. Other failures, server errors or exceptions that are not
     * StockApi.Failure, fall through to a lookup.
     */
    private JSONObject save(String company, Review review) throws Exception {
        JSONObject body = new JSONObject().put("year", review.year)
                .put("version", review.version).put("confirmation", "GUARDAR");
        String id;
        try {
            JSONObject created = ui.call("POST", API, body, company);
            id = created.getString("id");
        } catch (Exception error) {
            if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status < 500) throw error;
            // The closure may have been stored even though the response was lost; look it up before giving up.
            JSONObject status = ui.call("GET", API, null, company);
            JSONArray closures = status.getJSONArray("closures");
            String found = "";
            for (int i = 0; i < closures.length(); i++) {
                JSONObject row = closures.getJSONObject(i);
                // The first closure with the same year and version is taken as ours; rows without
                // a version default to -1.
                if (row.optInt("year") == review.year && row.optLong("version", -1L) == review.version) {
                    found = row.getString("id");
                    break;
                }
            }
            // Nothing matched, so the original POST error is reported rather than a lookup result.
            if (found.isEmpty()) throw error;
            id = found;
        }
        // The stored closure is always reloaded, whichever path found its id, and must carry the
        // reviewed year and version.
        JSONObject verified = snapshot(company, id);
        if (verified.getInt("year") != review.year || verified.getLong("version") != review.version)
            throw new IllegalStateException("No se pudo verificar el cierre guardado.");
        return verified;
    }

    /**
     * Loads the closure list once. The filter offers "all years" first, then each distinct year in
     * order of first appearance, and the list is redrawn locally on every change.
     */
    private void history(View owner, LinearLayout area) {
        String company = ui.company();
        run(company, () -> ui.call("GET", API, null, company).getJSONArray("closures"), closures -> {
            if (!owner.isAttachedToWindow()) return;
            area.removeAllViews();
            if (closures.length() == 0) {
                ui.text(area, "Todavía no hay cierres guardados.", 14);
                return;
            }
            List<String> years = new ArrayList<>();
            years.add("Todos los años");
            for (int i = 0; i < closures.length(); i++) {
                JSONObject row = closures.optJSONObject(i);
                if (row == null) continue;
                String year = row.optString("year");
                if (!year.isEmpty() && !years.contains(year)) years.add(year);
            }
            Spinner select = ui.choice(area, "Año del cierre", years.toArray(new String[0]), 0);
            select.setContentDescription("Filtrar cierres por año");
            LinearLayout list = ui.col();
            area.addView(list);
            // Single-element arrays let the lambdas and listener share and change the page limit
            // and the redraw action.
            int[] limit = {PAGE_SIZE};
            Runnable[] render = new Runnable[1];
            render[0] = () -> {
                String year = select.getSelectedItemPosition() <= 0
                        ? "" : String.valueOf(select.getSelectedItem());
                fillHistory(list, closures, year, limit, company);
            };
            select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Changing the year always starts again from the first page.
                    limit[0] = PAGE_SIZE; render[0].run();
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            render[0].run();
        }, error -> failure(error, "No se pudo consultar el historial de cierres."));
    }

    /**
     * Redraws from the start each time. Example with limit 20: the first 20 matches are drawn, and
     * a 21st match sets shown to 21 and breaks, so the "more" button appears. With exactly 20
     * matches shown stays 20 and no button is added.
     */
    private void fillHistory(LinearLayout area, JSONArray closures, String year, int[] limit, String company) {
        area.removeAllViews();
        int shown = 0;
        for (int i = 0; i < closures.length(); i++) {
            JSONObject row = closures.optJSONObject(i);
            // Parsed as row == null || (year filter set && year differs); the filter compares year
            // strings.
            if (row == null || !year.isEmpty() && !year.equals(row.optString("year"))) continue;
            if (shown++ == limit[0]) break;
            int value = row.optInt("year");
            String date = NativeStyle.date(row.optString("cutoff"));
            ui.text(area, "Cierre " + value + " · " + date, 15).setTypeface(null, Typeface.BOLD);
            // The row is captured per entry and its id is read only when tapped; a missing id
            // fails inside the task and goes to the error callback.
            ui.button(area, "Ver cierre", false, () -> run(company,
                    () -> snapshot(company, row.getString("id")),
                    snapshot -> {
                        if (area.isAttachedToWindow()) showSnapshot(company, snapshot);
                    }, error -> failure(error, "No se pudo recuperar el cierre.")))
                    .setContentDescription("Ver cierre " + value + " · " + date);
        }
        if (shown > limit[0])
            ui.button(area, "Mostrar más cierres", false, () -> {
                limit[0] += PAGE_SIZE;
                fillHistory(area, closures, year, limit, company);
            });
    }

    /**
     * The returned id must equal the requested one. Any exception thrown here reaches run's error
     * callback.
     */
    private JSONObject snapshot(String company, String id) throws Exception {
        JSONObject snapshot = ui.call("GET", API + "?id=" + id, null, company);
        if (!id.equals(snapshot.getString("id")))
            throw new IllegalStateException("El cierre recibido es distinto al solicitado.");
        // Fail early if any part needed to show or export the closure is missing or malformed.
        snapshot.getJSONObject("state");
        snapshot.getJSONObject("profile");
        snapshot.getInt("year");
        Instant.parse(snapshot.getString("cutoff"));
        return snapshot;
    }

    /**
     * Uses opt accessors because snapshot already checked the parts it needs. The workbook is
     * built only when the download button is tapped, inside export.prepare.
     */
    private void showSnapshot(String company, JSONObject snapshot) {
        int year = snapshot.optInt("year");
        LinearLayout form = form();
        ui.text(form, "Copia guardada al " + NativeStyle.date(snapshot.optString("cutoff")), 17)
                .setTypeface(null, Typeface.BOLD);
        ui.text(form, snapshot.optJSONObject("profile").optString("name"), 14);
        summary(form, snapshot.optJSONObject("state"), year);
        ui.text(form, "El Excel contiene las existencias y los movimientos guardados en este corte.", 14);
        ui.button(form, "Descargar cierre en Excel", true, () ->
                export.prepare(company, () -> {
                    // The file name combines the company slug, the closure year and the cutoff day
                    // from SalesMath.day.
                    LocalDate cutoff = SalesMath.day(snapshot.getString("cutoff"));
                    String file = "jalvilin-cierre-"+NativeDocumentExport.slug(ui,snapshot.getJSONObject("profile"))
                            +"-"+year+"-"+cutoff+".xlsx";
                    return new NativeDocumentExport.FileData(file, BusinessWorkbook.writeAnnual(snapshot));
                }));
        AlertDialog dialog = dialog("Cierre " + year, form).setPositiveButton("Cerrar", null).create();
        dialog.show();
        NativeStyle.dialog(dialog);
    }

    /**
     * Counts the year's sales not marked undone and sums their long totals, and counts receipts of
     * the year that are not reversals. The product count covers all products in the state,
     * regardless of year. Rows with unparseable dates get year 0 and are left out.
     */
    private void summary(LinearLayout parent, JSONObject state, int year) {
        JSONArray sales = RentalWorkbook.rows(state, "sales");
        int salesCount = 0; long salesTotal = 0;
        for (int i = 0; i < sales.length(); i++) {
            JSONObject row = sales.optJSONObject(i);
            if (row == null || row.optBoolean("undone") || yearOf(row) != year) continue;
            salesCount++; salesTotal += row.optLong("total");
        }
        JSONArray receipts = RentalWorkbook.rows(state, "receipts");
        int receiptCount = 0;
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject row = receipts.optJSONObject(i);
            if (row != null && row.optString("reversalOf").isEmpty() && yearOf(row) == year) receiptCount++;
        }
        LinearLayout box = NativeSimpleSupply.section(ui,parent,"Datos del corte");
        ui.text(box, "Productos al corte · " + RentalWorkbook.rows(state, "products").length(), 16);
        ui.text(box, "Ventas vigentes del año · " + salesCount + " · " + ui.money(salesTotal), 16);
        ui.text(box, "Ingresos originales de mercadería · " + receiptCount, 14);
    }

    /**
     * A missing or malformed date throws a DateTimeException and yields 0, which never matches a
     * real year. A plain date is already a day and gives its own year; a full instant is placed in
     * SalesMath.ZONE first.
     */
    private static int yearOf(JSONObject row) {
        String value = row.optString("date");
        try {
            // Plain dates (yyyy-MM-dd) are read as they are; anything else must be a full instant.
            if (value.length() == 10) return LocalDate.parse(value).getYear();
            return Instant.parse(value).atZone(SalesMath.ZONE).getYear();
        } catch (DateTimeException error) { return 0; }
    }

    private LinearLayout form() {
        LinearLayout layout = ui.col();
        layout.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(16));
        return layout;
    }

    /**
     * Wraps the form in a ScrollView so long summaries stay reachable; callers add the buttons and
     * create the dialog.
     */
    private AlertDialog.Builder dialog(String title, LinearLayout form) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        return new AlertDialog.Builder(activity).setTitle(title).setView(scroll);
    }

    private interface Work<T> { T get() throws Exception; }
    /**
     * Requests made while busy, or for a company that is no longer selected, are dropped rather
     * than queued. busy is cleared before the destroyed and company checks, so a discarded result
     * still frees the next task.
     */
    private <T> void run(String company, Work<T> work, Consumer<T> done, Consumer<Exception> error) {
        if (busy || !ui.company().equals(company)) return;
        busy = true;
        worker.execute(() -> {
            T result = null; Exception failed = null;
            try { result = work.get(); } catch (Exception exception) { failed = exception; }
            Exception finalError = failed; T finalResult = result;
            activity.runOnUiThread(() -> {
                busy = false;
                if (activity.isDestroyed() || !ui.company().equals(company)) return;
                if (finalError == null) done.accept(finalResult);
                else error.accept(finalError);
            });
        });
    }
    /**
     * A 401 means the session expired and is handled by ui.expired instead of a message.
     */
    private void failure(Exception error, String fallback) {
        if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status == 401) ui.expired();
        else message(fallback);
    }
    private void message(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }

    /**
     * The year and version captured at review time; save sends both and the server's check against
     * them produces the 409 handled above.
     */
    private static final class Review {
        final int year; final long version; final JSONObject state; final JSONObject profile;
        Review(int year, long version, JSONObject state, JSONObject profile) {
            this.year = year; this.version = version; this.state = state; this.profile = profile;
        }
    }
}
