/*
 * Runs the recovery and reset section of a business screen. It can add missing products from a
 * JSON backup file, or reset the business on the server once a prior backup is saved and the user
 * types a confirmation. Reading, validating and network calls run on one background worker through
 * run, and results return to the UI thread. The recovery path is chooseBackup, then picked, then
 * previewRecovery; the reset path is prepareReset, then previewReset, then reset. The busy,
 * readingCompany and resetDialog fields feed editing(), and every background step is bound to the
 * company that was active when it started.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeContinuity {
    /**
     * Request code for the file picker; results for this code are expected to be passed to picked.
     */
    static final int OPEN = 315;
    /**
     * 40 MiB, which is 41,943,040 bytes; readBackup checks it while streaming, before the file is
     * held in full.
     */
    private static final int MAX_BACKUP = 40 * 1024 * 1024;
    /**
     * The orders list fetched with this query is kept with the reset preview and compared again
     * just before the reset is posted.
     */
    private static final String ORDERS = "/api/orders?export=all";
    /**
     * Index 0 is only a prompt; the confirm button needs a selection above 0, and 1 maps to
     * "inventory" while 2 maps to "all".
     */
    private static final String[] MODES = {
        "Elige qué quieres reiniciar",
        "Vaciar inventario",
        "Reinicio completo"
    };
    private final Activity activity;
    private final NativeSales ui;
    private final Runnable reload;
    /**
     * A single thread keeps background jobs in order; together with busy, at most one job is in
     * flight.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final NativeDocumentExport export;
    /**
     * Set and cleared only on the UI thread by run; it blocks new jobs and keeps the reset confirm
     * button disabled.
     */
    private boolean busy;
    /**
     * The company that was active when the picker opened; it is non-null only while the picker is
     * pending.
     */
    private String readingCompany;
    /**
     * Held so editing() can see an open reset dialog; the dialog's dismiss listener clears it.
     */
    private AlertDialog resetDialog;

    NativeContinuity(Activity activity, NativeSales ui, Runnable reload) {
        this.activity = activity;
        this.ui = ui;
        this.reload = reload;
        export = new NativeDocumentExport(
            activity, ui, NativeDocumentExport.Kind.RESET_BACKUP);
    }

    /**
     * Callers return early when this is true, so two flows never overlap.
     */
    boolean editing() {
        return busy
            || readingCompany != null
            || resetDialog != null && resetDialog.isShowing();
    }

    /**
     * shutdownNow interrupts a running job; run's UI callback also ignores results once the
     * activity is destroyed.
     */
    void destroy() {
        worker.shutdownNow();
        export.destroy();
    }

    /**
     * Forwards the save-document result for the prior backup to the export helper created for
     * RESET_BACKUP.
     */
    void saveBackupResult(int result, Intent data) {
        export.result(result, data);
    }

    void render(LinearLayout list) {
        LinearLayout box = NativeSimpleSupply
            .section(ui, list, "Recuperación y reinicio");
        ui.text(box, "Recupera productos faltantes de un respaldo "
            + "de esta empresa o prepara un reinicio con una copia previa.", 14);
        ui.button(box, "Recuperar productos desde JSON", false, this::chooseBackup);
        ui.button(box, "Revisar opciones de reinicio", false, () -> prepareReset(box))
            .setTextColor(0xFF9B3B3B);
    }

    /**
     * Records the company before opening the picker, so picked can reject a file chosen while
     * another company became active.
     */
    private void chooseBackup() {
        if (editing()) return;
        readingCompany = ui.company();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"application/json", "text/plain", "application/octet-stream"});
        try {
            activity.startActivityForResult(intent, OPEN);
        } catch (ActivityNotFoundException ignored) {
            // Cleared so editing() stops reporting an open picker when no picker could start.
            readingCompany = null;
            message("El selector de archivos no está disponible.");
        }
    }

    /**
     * readingCompany is cleared before any check, so a cancelled or failed pick still frees
     * editing().
     */
    void picked(int result, Intent data) {
        String company = readingCompany;
        readingCompany = null;
        if (result != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // Only content URIs are read, and only if the active company is still the one that
        // launched the picker.
        if (company == null || !company.equals(ui.company()) || uri == null
            || !"content".equals(uri.getScheme())) {
            message("Vuelve a elegir un archivo para la empresa activa.");
            return;
        }
        // Checks run in this order: format tag, owning company, then the 5,000 cap on the backup
        // itself, and only then the merge in recover.
        run(company, () -> {
            JSONObject body = readBackup(uri);
            if (!"amano-backup-v1".equals(body.optString("format")))
                throw problem("El archivo no tiene el formato de respaldo de JalviLin.");
            if (!company.equals(body.optString("companyId")))
                throw problem("El respaldo pertenece a otra empresa.");
            // The merge compares against freshly fetched business data, not a cached copy.
            JSONObject stored = ui.fresh(company);
            JSONArray source = body.getJSONObject("data").getJSONArray("products");
            if (source.length() > 5000)
                throw problem("El respaldo supera el límite de 5.000 productos.");
            return recover(stored, source, body.optString("exportedAt"));
        }, recovery -> previewRecovery(company, recovery),
            error -> failure(error, "No se pudo leer el respaldo JSON."));
    }

    /**
     * Stops reading as soon as the next chunk would pass MAX_BACKUP. For example, with 41,940,000
     * bytes stored, an 8,192-byte read throws before it is written.
     */
    private JSONObject readBackup(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw problem("No se pudo abrir el respaldo.");
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > MAX_BACKUP)
                    throw problem("El respaldo supera el máximo de 40 MB.");
                output.write(buffer, 0, read);
            }
            // A decoder from newDecoder reports malformed UTF-8 as an exception instead of
            // silently replacing bytes.
            String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
            // A leading byte-order mark is stripped because JSONObject does not accept it before
            // the opening brace.
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            return new JSONObject(text);
        }
    }

    /**
     * Builds sets of the existing product ids and normalized names, then keeps each backup product
     * whose id and normalized name are both unseen. For example, with an existing id "a", backup
     * items "a", "b" and a third item whose name normalizes like "b" give one added and two
     * skipped. The business version is kept so the later save can detect concurrent changes.
     */
    private static Recovery recover(JSONObject business, JSONArray source, String exportedAt)
        throws Exception {
        JSONArray current = business.getJSONObject("state").getJSONArray("products");
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int index = 0; index < current.length(); index++) {
            JSONObject product = current.getJSONObject(index);
            ids.add(product.optString("id"));
            names.add(ImportPlan.normalName(product.optString("name")));
        }
        JSONArray added = new JSONArray();
        int skipped = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            String id = item.optString("id");
            String name = item.optString("name");
            String normal = ImportPlan.normalName(name);
            // One bad entry aborts the whole recovery instead of skipping that entry.
            if (id.isEmpty() || id.length() > 80 || normal.isEmpty() || name.length() > 160) {
                throw problem("El respaldo contiene productos con datos inválidos.");
            }
            // Matches against existing products and against products already accepted from this
            // backup both count as duplicates.
            if (ids.contains(id) || names.contains(normal)) {
                skipped++;
                continue;
            }
            // A missing stock value gives NaN from optDouble; validQuantity then decides whether
            // the value is acceptable for the unit.
            double quantity = item.optDouble("stock");
            String unit = item.optString("unit", "unidad");
            if (!NativeInventory.validQuantity(quantity, unit))
                throw problem("Revisa las existencias de " + name + " en el respaldo.");
            // Accepted entries join the sets, so later repeats inside the same backup are skipped.
            ids.add(id);
            names.add(normal);
            // Copied through its JSON text so the backup array is not changed; restored products
            // lose deletedAt and stay hidden from the catalog.
            JSONObject product = new JSONObject(item.toString());
            product.remove("deletedAt");
            product.put("catalogVisible", false);
            added.put(product);
        }
        // The cap covers the total after merging. For example, 4,990 current plus 20 added is
        // 5,010, which fails.
        if (current.length() + added.length() > 5000)
            throw problem("La empresa supera el máximo de 5.000 productos.");
        return new Recovery(business.getLong("version"), added, skipped, exportedAt);
    }

    /**
     * Shows counts and up to five names. With nothing to add, the dialog offers only a close
     * button; otherwise ui.dialogAt gets a builder for the /api/business body.
     */
    private void previewRecovery(String company, Recovery recovery) {
        LinearLayout form = form();
        if (!recovery.date.isEmpty())
            ui.text(form, "Copia del " + NativeStyle.date(recovery.date), 15);
        ui.text(form, recovery.added.length() + " productos para recuperar · "
            + recovery.duplicates + " ya existentes o repetidos", 17);
        ui.text(form, "Se agregan los productos faltantes con su stock e imágenes "
            + "guardados. Quedan ocultos del catálogo.", 14);
        for (int index = 0; index < Math.min(5, recovery.added.length()); index++)
            ui.text(form, recovery.added.optJSONObject(index).optString("name"), 14);
        if (recovery.added.length() == 0) {
            AlertDialog dialog = dialog("Revisar recuperación", form)
                .setPositiveButton("Cerrar", null).create();
            dialog.show();
            NativeStyle.dialog(dialog);
            return;
        }
        ui.dialogAt("/api/business", "Revisar recuperación", form, () -> {
            JSONObject business = ui.business();
            // Rejects the save if the company switched or the business version differs from the
            // one recover read.
            if (!company.equals(ui.company()) || business == null
                || business.getLong("version") != recovery.version) {
                throw problem("La empresa cambió. Actualiza y vuelve a revisar el respaldo.");
            }
            // The state is copied through its JSON text, so appending products leaves the object
            // returned by ui.business() unchanged.
            JSONObject state = new JSONObject(business.getJSONObject("state").toString());
            JSONArray products = state.getJSONArray("products");
            for (int index = 0; index < recovery.added.length(); index++)
                products.put(recovery.added.getJSONObject(index));
            return new JSONObject().put("state", state)
                .put("profile", business.getJSONObject("profile"));
        }, true);
        // The positive button exists only after the dialog is shown, so it is relabelled after
        // dialogAt.
        ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE)
            .setText("Recuperar productos");
    }

    /**
     * Fetches the business and all orders off the UI thread. The preview opens only if the
     * section's view is still attached.
     */
    private void prepareReset(View anchor) {
        if (editing()) return;
        String company = ui.company();
        run(company, () -> {
            JSONObject business = ui.fresh(company);
            if (business.optJSONObject("state") == null)
                throw problem("Todavía no hay datos para reiniciar.");
            // Called for its exception: a missing profile fails here instead of later in
            // previewReset.
            business.getJSONObject("profile");
            return new Reset(company, business, orders(company));
        }, preview -> {
            if (anchor.isAttachedToWindow()) previewReset(preview);
        }, e -> failure(e, "No se pudo preparar el reinicio."));
    }

    /**
     * The confirm button turns on only when the backup was saved from this dialog, a mode is
     * chosen, BORRAR is typed exactly, no product is held by rentals, and no job is running.
     */
    private void previewReset(Reset reset) {
        LinearLayout form = form();
        ui.text(form, reset.current.optJSONObject("profile").optString("name"), 19)
            .setTypeface(null, android.graphics.Typeface.BOLD);
        JSONArray products = RentalWorkbook
            .rows(reset.current.optJSONObject("state"), "products");
        ui.text(form, products.length() + " productos · "
            + reset.orders.length() + " pedidos", 15);
        Spinner mode = ui.choice(form, "Qué quieres reiniciar", MODES, 0);
        mode.setContentDescription("Alcance del reinicio");
        TextView affected = ui.text(form, "", 14);
        ui.text(form, "Guarda primero el respaldo de esta versión. "
            + "Escribe BORRAR para confirmar.", 14);
        Button saveBackup = ui.button(form, "Guardar respaldo previo (JSON)",
            false, () -> {});
        EditText confirm = ui.field(form, "Escribe BORRAR", "", false);
        confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // A one-element array gives the lambdas a mutable flag.
        boolean[] backupSaved = {false};
        AlertDialog dialog = dialog("Revisar reinicio", form)
            .setNegativeButton("Volver", null)
            .setPositiveButton("Confirmar reinicio", null).create();
        resetDialog = dialog;
        // Cleared only if the field still points to this dialog, so a newer dialog is not
        // forgotten.
        dialog.setOnDismissListener(dismissed -> {
            if (resetDialog == dialog) resetDialog = null;
        });
        dialog.show();
        NativeStyle.dialog(dialog);
        // Buttons are available only after show(). Setting the click listener directly replaces
        // the default handler, so a click does not close the dialog by itself.
        Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirmButton.setTextColor(0xFF9B3B3B);
        // Computed once from the preview snapshot; reset checks it again against fresh data.
        String heldWarning =
            inventoryCommitted(reset.current.optJSONObject("state"));
        // Re-run on mode change, on each edit of the confirmation text, after the backup is saved,
        // and once at the end of setup.
        Runnable refresh = () -> {
            int selected = mode.getSelectedItemPosition();
            String description = selected == 1
                ? "Vacía productos y cargas de inventario. Cancela pedidos "
                    + "pendientes y conserva ventas, cobros y gastos."
                : selected == 2
                ? "Borra productos, ventas, pedidos, cobros, gastos, movimientos "
                    + "e historial. Conserva cotizaciones y arriendos. Android "
                    + "puede recuperar productos del respaldo."
                : "Selecciona el alcance para ver qué datos se borrarán.";
            affected.setText(heldWarning.isEmpty()
                ? description : description + "\n" + heldWarning);
            confirmButton.setEnabled(!busy && backupSaved[0]
                && selected > 0 && "BORRAR".equals(confirm.getText().toString())
                && heldWarning.isEmpty());
        };
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                refresh.run();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        NativeSimpleSupply.watch(confirm, refresh);
        // The file name joins a company slug and today's date in SalesMath.ZONE. The content is
        // the same snapshot and orders that reset later compares against.
        saveBackup.setOnClickListener(v -> export.prepare(reset.company, () -> {
            Instant now = Instant.now();
            String name = "jalvilin-respaldo-previo-"
                + NativeDocumentExport.slug(ui, reset.current.getJSONObject("profile"))
                + "-" + now.atZone(SalesMath.ZONE).toLocalDate() + ".json";
            return new NativeDocumentExport.FileData(name,
                BusinessBackup.encode(reset.current, reset.company, reset.orders, now));
        }, () -> {
            // A save that finishes after the dialog closed does not mark the backup as saved.
            if (!dialog.isShowing()) return;
            backupSaved[0] = true;
            saveBackup.setText("Respaldo previo guardado");
            refresh.run();
        }));
        confirmButton.setOnClickListener(v -> {
            // Guards against a stale click after the active company changed.
            if (!confirmButton.isEnabled() || !reset.company.equals(ui.company())) return;
            int selected = mode.getSelectedItemPosition();
            // Only the inventory mode is blocked by confirmed orders; the full reset goes ahead
            // with them.
            if (selected == 1 && hasConfirmedOrders(reset.orders)) {
                message("Entrega o cancela los pedidos confirmados antes de vaciar el inventario.");
                return;
            }
            String resetMode = selected == 1 ? "inventory" : "all";
            // The dialog is locked while the reset runs, so it cannot be dismissed or edited
            // mid-request.
            confirmButton.setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            dialog.setCancelable(false);
            ui.enable(form, false);
            run(reset.company, () -> reset(reset, resetMode), next -> {
                dialog.dismiss();
                ui.accept(next);
                message("Reinicio confirmado.");
            }, e -> {
                dialog.dismiss();
                failure(e, "No se pudo confirmar el reinicio. Actualiza los datos antes de volver a intentarlo.");
                // After a 401, failure has already handed control to ui.expired, so no reload is
                // started.
                if (!(e instanceof StockApi.Failure)
                    || ((StockApi.Failure) e).status != 401) reload.run();
            });
        });
        refresh.run();
    }

    /**
     * The reset goes ahead only if the version and the serialized orders still match the snapshot
     * the backup was made from. The server must answer with exactly version + 1 (12 becomes 13),
     * and a new fetch must show at least that version.
     */
    private JSONObject reset(Reset reset, String mode) throws Exception {
        long version = reset.current.getLong("version");
        JSONObject fresh = ui.fresh(reset.company);
        if (fresh.getLong("version") != version
            || !reset.orders.toString().equals(orders(reset.company).toString())) {
            throw problem("Los datos cambiaron. Revisa el estado y guarda un respaldo nuevo.");
        }
        String heldWarning = inventoryCommitted(fresh.getJSONObject("state"));
        if (!heldWarning.isEmpty()) throw problem(heldWarning);
        JSONObject request = new JSONObject().put("mode", mode)
            .put("confirmation", "BORRAR").put("version", version);
        JSONObject result = ui.call("POST", "/api/reset", request, reset.company);
        if (result.getLong("version") != version + 1) {
            throw new IOException("La respuesta del reinicio no se pudo verificar.");
        }
        JSONObject confirmed = ui.fresh(reset.company);
        if (confirmed.getLong("version") < version + 1) {
            throw new IOException("La respuesta del reinicio no se pudo verificar.");
        }
        return confirmed;
    }

    /**
     * Returns all orders of the company as sent by the orders endpoint.
     */
    private JSONArray orders(String company) throws Exception {
        return ui.call("GET", ORDERS, null, company).getJSONArray("orders");
    }

    private static boolean hasConfirmedOrders(JSONArray orders) {
        for (int index = 0; index < orders.length(); index++) {
            if ("confirmed".equals(orders.optJSONObject(index).optString("status")))
                return true;
        }
        return false;
    }

    /**
     * Returns a user-facing message when any product has held units, and an empty string when none
     * do.
     */
    private static String inventoryCommitted(JSONObject state) {
        JSONArray products = RentalWorkbook.rows(state, "products");
        for (int index = 0; index < products.length(); index++) {
            if (NativeSharedStock.held(
                state, products.optJSONObject(index).optString("id")) > 0) {
                return "Hay productos del inventario comprometidos en arriendos. "
                    + "Registra sus devoluciones o libera las unidades antes de reiniciar.";
            }
        }
        return "";
    }

    private LinearLayout form() {
        LinearLayout content = ui.col();
        content.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        return content;
    }

    /**
     * Wraps the content in a ScrollView so long previews stay reachable on small screens.
     */
    private AlertDialog.Builder dialog(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        return new AlertDialog.Builder(activity).setTitle(title).setView(scroll);
    }

    /**
     * Like a supplier, but it may throw, so run can send checked exceptions to the failure
     * callback.
     */
    private interface Work<T> { T get() throws Exception; }

    /**
     * Returns silently when a job is running or the company changed. busy is cleared on the UI
     * thread even when the result is then dropped because the activity was destroyed or the
     * company switched.
     */
    private <T> void run(String company, Work<T> work, Consumer<T> success,
        Consumer<Exception> failure) {
        if (busy || !company.equals(ui.company())) return;
        busy = true;
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.get();
            } catch (Exception caught) {
                error = caught;
            }
            T result = value;
            Exception failed = error;
            activity.runOnUiThread(() -> {
                busy = false;
                if (activity.isDestroyed() || !company.equals(ui.company())) return;
                if (failed == null) success.accept(result);
                else failure.accept(failed);
            });
        });
    }

    /**
     * Messages of these exceptions are shown to the user as they are by failure.
     */
    private static IllegalArgumentException problem(String message) {
        return new IllegalArgumentException(message);
    }

    /**
     * A 401 goes to ui.expired. Validation problems show their own text, and any other error shows
     * the fallback text.
     */
    private void failure(Exception error, String fallback) {
        if (error instanceof StockApi.Failure && ((StockApi.Failure) error).status == 401) {
            ui.expired();
            return;
        }
        message(error instanceof IllegalArgumentException ? error.getMessage() : fallback);
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Result of a merge: the version it was based on, the products to add, the count skipped, and
     * the backup's export time.
     */
    private static final class Recovery {
        final long version;
        final JSONArray added;
        final int duplicates;
        final String date;

        Recovery(long version, JSONArray added, int duplicates, String date) {
            this.version = version;
            this.added = added;
            this.duplicates = duplicates;
            this.date = date;
        }
    }

    /**
     * Snapshot taken by prepareReset; it is used for the backup file and for the stale-data checks
     * in reset.
     */
    private static final class Reset {
        final String company;
        final JSONObject current;
        final JSONArray orders;

        Reset(String company, JSONObject current, JSONArray orders) {
            this.company = company;
            this.current = current;
            this.orders = orders;
        }
    }
}
