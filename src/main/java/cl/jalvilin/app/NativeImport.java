/*
 * Runs the spreadsheet import flow. The user picks an .xlsx or CSV file through the system
 * document picker. The file is read into sheets on a background thread. A chain of dialogs then
 * lets the user choose a sheet, confirm the header row and the column mapping, and optionally link
 * price, purchase and sales sheets for an inventory import, before reviewing the rows and saving
 * them. requestedCompany ties the picker result to the company that was active when the picker
 * opened. busy and a single-thread executor let only one background job run at a time, and each
 * result is dropped if the activity is gone or the active company changed. Results of the request
 * started with OPEN must be routed to picked, and template export results to saveTemplate.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeImport {
    /**
     * Request code handed to startActivityForResult in open; the host's result handling has to
     * match it to send the picker result to picked.
     */
    static final int OPEN = 313;

    private final Activity activity;
    private final NativeSales ui;
    private final NativeDocumentExport template;
    /**
     * One thread, so a file read and a review never run at the same time; destroy interrupts
     * whatever is running.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Company that was active when the picker was launched; non-null means a picker request is
     * still pending, which stops open from launching a second one until picked or a launch failure
     * clears it.
     */
    private String requestedCompany;
    /**
     * Set by run before work is queued and cleared on the UI thread when it finishes; it is read
     * and written only on the UI thread.
     */
    private boolean busy;

    NativeImport(Activity activity, NativeSales ui) {
        this.activity = activity;
        this.ui = ui;
        // Exporter dedicated to the import template; its activity results come back through
        // saveTemplate.
        template = new NativeDocumentExport(
                activity,
                ui,
                NativeDocumentExport.Kind.IMPORT_TEMPLATE);
    }

    /**
     * shutdownNow interrupts a running read or review; a completion already posted to the UI
     * thread is still stopped by the isDestroyed check in run.
     */
    void destroy() {
        worker.shutdownNow();
        template.destroy();
    }

    /**
     * Forwards the activity result of the template save dialog to the exporter that started it.
     */
    void saveTemplate(int code, Intent data) {
        template.result(code, data);
    }

    /**
     * Builds the import section: the file picker button, the template download and the list of
     * past imports.
     */
    void render(LinearLayout root) {
        LinearLayout section = NativeSimpleSupply.section(ui, root, "Cargar Excel");
        ui.text(
                section,
                "Agrega productos o incorpora compras y ventas anteriores desde un archivo "
                        + ".xlsx o CSV de hasta 5 MB.",
                14);
        ui.button(section, "Elegir Excel o CSV", true, this::open);
        ui.button(
                section,
                "Descargar plantilla de importación",
                false,
                () -> template.prepare(
                        ui.company(),
                        () -> {
                            // The template has header rows only: products, prices, and two history
                            // sheets that share one column layout; the exporter builds it lazily
                            // for the company active when the button is tapped.
                            LinkedHashMap sheets = new LinkedHashMap<>();
                            ReportWorkbook.sheet(
                                    sheets,
                                    "Productos",
                                    "Producto",
                                    "Cantidad",
                                    "Precio de venta",
                                    "Costo de compra",
                                    "Unidad",
                                    "Categoría",
                                    "Proveedor",
                                    "Factura de compra",
                                    "Stock inicial");
                            ReportWorkbook.sheet(
                                    sheets,
                                    "Precios",
                                    "Producto",
                                    "Precio de venta",
                                    "Costo de compra");
                            for (String name : new String[]{
                                    "Compras anteriores",
                                    "Ventas anteriores"}) {
                                ReportWorkbook.sheet(
                                        sheets,
                                        name,
                                        "Producto",
                                        "Factura",
                                        "Fecha",
                                        "Cantidad",
                                        "Unidad");
                            }
                            return new NativeDocumentExport.FileData(
                                    "jalvilin-plantilla-importacion.xlsx",
                                    RentalWorkbook.writeSheets(
                                            sheets,
                                            new HashSet<>(Arrays.asList(
                                                    "Precio de venta",
                                                    "Costo de compra"))));
                        }));
        // Past imports are listed inside the same section, below the buttons.
        new NativeImportHistory(activity, ui).render(section);
    }

    private void open() {
        // Ignores taps while a job runs or while a picker request is already pending, so one
        // picker result never races another.
        if (busy || requestedCompany != null) {
            return;
        }
        // Remembers the company before launching so picked can reject a file chosen after the user
        // switched company.
        requestedCompany = ui.company();
        // The MIME list is broad, including text/plain and octet-stream, so files that providers
        // label generically can still be chosen; ImportFile.read decides the format from the bytes
        // and the name.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        new String[]{
                                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                                "application/vnd.ms-excel",
                                "text/csv",
                                "text/plain",
                                "application/octet-stream"});
        try {
            activity.startActivityForResult(intent, OPEN);
        } catch (ActivityNotFoundException missing) {
            // Clears the pending request so the button works again after a launch failure.
            requestedCompany = null;
            message("El selector de archivos no está disponible.");
        }
    }

    void picked(int code, Intent data) {
        // The pending company is cleared before any check, so every outcome, cancel included,
        // releases the lock taken in open.
        String company = requestedCompany;
        requestedCompany = null;
        if (code != Activity.RESULT_OK || data == null) {
            return;
        }
        // A file picked for one company is refused if another company is now active; the user has
        // to pick again.
        if (company == null || !company.equals(ui.company())) {
            message("Vuelve a elegir el archivo para la empresa activa.");
            return;
        }
        Uri uri = data.getData();
        // Only content URIs from the document provider are accepted; other schemes such as file
        // are rejected before any read.
        if (uri == null || !"content".equals(uri.getScheme())) {
            message("Elige un archivo del dispositivo.");
            return;
        }
        // The name lookup, the stream read and the parse all run on the worker thread; on success
        // the sheet chooser opens with the first sheet preselected.
        run(company, () -> {
            String name = fileName(uri);
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IOException("No se pudo abrir el archivo.");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The check runs before writing, so the buffer never exceeds 5242880 bytes (5
                    // × 1024 × 1024). For example, with 5,240,000 bytes held, an 8,192-byte chunk
                    // gives 5,248,192, which throws. run then shows the message because it is an
                    // IOException.
                    if (bytes.size() + read > ImportFile.MAX_FILE) {
                        throw new IOException("El archivo supera 5 MB.");
                    }
                    bytes.write(buffer, 0, read);
                }
                return new Source(company, name, ImportFile.read(bytes.toByteArray(), name));
            }
        }, source -> chooseSheet(source, 0));
    }

    /**
     * Called on the worker thread; it asks the provider for the display name and cuts it to 250
     * characters.
     */
    private String fileName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(
                uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null,
                null,
                null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0);
                return name.substring(0, Math.min(250, name.length()));
            }
        } catch (RuntimeException ignored) {
            // Fall back to a name based on the MIME type.
        }
        String type = activity.getContentResolver().getType(uri);
        // Only a type containing "csv" gives a CSV name; any other or unknown type, including
        // null, gets an .xlsx name.
        return type != null && type.contains("csv") ? "archivo.csv" : "archivo.xlsx";
    }

    /**
     * selected is the sheet to preselect, so returning from configure keeps the sheet the user was
     * working on.
     */
    private void chooseSheet(Source source, int selected) {
        LinearLayout form = form();
        ui.text(form, source.filename, 16);
        String[] labels = source.sheets.stream().map(sheet -> sheet.name).toArray(String[]::new);
        Spinner spinner = ui.choice(form, "Hoja del archivo", labels, selected);
        spinner.setContentDescription("Hoja de importación");
        AlertDialog dialog = dialog("Elegir hoja", form)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Configurar hoja", null)
                .create();
        dialog.show();
        NativeStyle.dialog(dialog);
        // The click listener is attached after show because getButton returns null before the
        // dialog is shown; this also leaves dismissal under the code's control.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int index = spinner.getSelectedItemPosition();
            dialog.dismiss();
            // Starts with a guessed header row and no forced role, so configure guesses the role
            // from the detected columns.
            configure(source, index, ImportPlan.guessHeader(source.sheets.get(index)), null);
        });
    }

    /**
     * forcedRole is non-null when coming back from the header change or the preview, so the user's
     * role choice survives the rebuild.
     */
    private void configure(Source source, int index, int headerRow, ImportPlan.Role forcedRole) {
        ImportFile.Sheet sheet = source.sheets.get(index);
        ImportFile.Row header;
        try {
            // header throws IllegalArgumentException for a row it cannot use; the user then sees
            // the message and returns to the sheet chooser.
            header = ImportPlan.header(sheet, headerRow);
        } catch (IllegalArgumentException error) {
            message(error.getMessage());
            chooseSheet(source, index);
            return;
        }
        // Detected columns are 0-based indexes. Spinner positions are shifted by one, so a stored
        // -1 lands on "Sin columna" at position 0.
        EnumMap<ImportPlan.Field, Integer> columns = ImportPlan.columns(header);
        ImportPlan.Role selectedRole = forcedRole != null
                ? forcedRole
                : ImportPlan.guessRole(sheet, columns);
        LinearLayout form = form();

        ui.text(form, sheet.name + " · Fila de encabezados " + headerRow, 16)
                .setTypeface(null, Typeface.BOLD);
        Spinner roleSpinner = ui.choice(
                form,
                "Qué contiene la hoja",
                Arrays.stream(ImportPlan.Role.values())
                        .map(role -> role.label)
                        .toArray(String[]::new),
                selectedRole.ordinal());
        roleSpinner.setContentDescription("Tipo de importación");
        ui.text(
                form,
                "Revisa las columnas detectadas. Los precios y costos se redondean al peso.",
                13).setTextColor(0xff66788d);

        LinearLayout fieldsArea = ui.col();
        form.addView(fieldsArea);
        EnumMap<ImportPlan.Field, Spinner> spinners = new EnumMap<>(ImportPlan.Field.class);
        // One slot per header cell plus "Sin columna". For example, header cells "Producto" and an
        // empty one give "Sin columna", "Producto · 1", "Columna 2".
        String[] options = new String[header.cells.size() + 1];
        options[0] = "Sin columna";
        for (int column = 1; column < options.length; column++) {
            String name = ImportPlan.text(header.get(column - 1));
            options[column] = name.isEmpty()
                    ? "Columna " + column
                    : name + " · " + column;
        }
        LinearLayout linkedSources = ui.col();
        form.addView(linkedSources);
        // Linking needs at least one other sheet, so a single-sheet file gets no link controls;
        // their stock column starts from the detected INITIAL column.
        LinkControls links = source.sheets.size() > 1
                ? new LinkControls(
                        linkedSources,
                        source,
                        index,
                        options,
                        columns.get(ImportPlan.Field.INITIAL))
                : null;

        // Rebuilds the field pickers from the detected columns each time the role changes, so
        // picks made under the previous role are replaced. max(0, …) keeps a -1 (no selection)
        // position from indexing out of range.
        Runnable refresh = () -> {
            fieldsArea.removeAllViews();
            spinners.clear();
            ImportPlan.Role role = ImportPlan.Role.values()[Math.max(
                    0,
                    roleSpinner.getSelectedItemPosition())];
            // Link controls apply only to inventory imports and are hidden for history roles.
            linkedSources.setVisibility(role == ImportPlan.Role.INVENTORY && links != null
                    ? View.VISIBLE
                    : View.GONE);
            for (ImportPlan.Field field : role == ImportPlan.Role.INVENTORY
                    ? ImportPlan.INVENTORY
                    : ImportPlan.HISTORY) {
                Spinner column = ui.choice(
                        fieldsArea,
                        field.label,
                        options,
                        columns.get(field) + 1);
                column.setContentDescription("Columna de " + field.label);
                spinners.put(field, column);
            }
        };
        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                refresh.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs once right away so the fields exist when the dialog first shows; the listener
        // rebuilds them on later role changes.
        refresh.run();

        AlertDialog dialog = dialog("Configurar importación", form)
                .setNegativeButton("Otra hoja", null)
                .setNeutralButton("Cambiar encabezados", null)
                .setPositiveButton("Revisar filas", null)
                .create();
        dialog.show();
        NativeStyle.dialog(dialog);
        // Back to the sheet chooser with this sheet preselected.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            dialog.dismiss();
            chooseSheet(source, index);
        });
        // The current role is passed along so it survives the header change; this dialog stays
        // open until the new row is accepted.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                view -> changeHeader(
                        dialog,
                        source,
                        index,
                        headerRow,
                        ImportPlan.Role.values()[roleSpinner.getSelectedItemPosition()]));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            JSONObject business = ui.business();
            // Silently ignores the tap while another job runs, when no business is loaded, or
            // after a company switch.
            if (busy || business == null || !source.company.equals(ui.company())) {
                return;
            }
            ImportPlan.Role role = ImportPlan.Role.values()[roleSpinner.getSelectedItemPosition()];
            // Starts from a copy of all detected columns, so fields the current role does not show
            // keep their detected index, then overwrites the shown ones with the picks, where
            // position 0 becomes -1.
            EnumMap<ImportPlan.Field, Integer> selected = new EnumMap<>(columns);
            for (var entry : spinners.entrySet()) {
                selected.put(entry.getKey(), entry.getValue().getSelectedItemPosition() - 1);
            }
            LinkSelection link = null;
            // Link errors, such as the same sheet used twice, are shown as a toast and leave the
            // dialog open. The stock column from the link controls overrides the field picker
            // because it is written last.
            if (links != null
                    && role == ImportPlan.Role.INVENTORY) {
                try {
                    link = links.selected();
                } catch (IllegalArgumentException error) {
                    message(error.getMessage());
                    return;
                }
                selected.put(ImportPlan.Field.INITIAL, link.initial);
                // Remembered per inventory sheet index, so reopening configure for this sheet
                // restores the link choices.
                source.linkSelections.put(index, link);
            }
            // Effectively final copy so the worker lambda can capture it.
            LinkSelection reconciliation = link;
            run(source.company, () -> {
                // One date in SalesMath.ZONE is computed here and shared by the reconciliation and
                // the review, so both use the same day.
                LocalDate today = LocalDate.now(SalesMath.ZONE);
                ImportReconciliation reconcile = reconciliation == null
                        ? null
                        : new ImportReconciliation(
                                reconciliation.prices,
                                reconciliation.priceColumn,
                                reconciliation.costColumn,
                                reconciliation.purchases,
                                reconciliation.sales,
                                today);
                ImportPlan plan = ImportPlan.review(
                        sheet,
                        headerRow,
                        role,
                        selected,
                        business.getJSONObject("state"),
                        source.filename,
                        today,
                        reconcile);
                // The business version is captured with the plan so the save step can detect
                // changes made after this review.
                return new Review(
                        source,
                        index,
                        headerRow,
                        business.getLong("version"),
                        plan);
            }, review -> {
                // If the dialog was closed while the review ran, the result is discarded and no
                // preview opens.
                if (!dialog.isShowing()) {
                    return;
                }
                dialog.dismiss();
                showPreview(review);
            });
        });
    }

    /**
     * Asks for a new header row and reopens configure with it and with the role that was selected.
     */
    private void changeHeader(
            AlertDialog parent,
            Source source,
            int sheetIndex,
            int currentHeader,
            ImportPlan.Role role) {
        LinearLayout form = form();
        EditText input = ui.field(
                form,
                "Número de fila",
                Integer.toString(currentHeader),
                true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog dialog = dialog("Fila de encabezados", form)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Aplicar", null)
                .create();
        dialog.show();
        NativeStyle.dialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                int row = Integer.parseInt(ui.value(input));
                // The row is validated by building the header. parseInt's NumberFormatException is
                // an IllegalArgumentException, so non-numeric input gets the same field error and
                // both dialogs stay open.
                ImportPlan.header(source.sheets.get(sheetIndex), row);
                dialog.dismiss();
                parent.dismiss();
                configure(source, sheetIndex, row, role);
            } catch (IllegalArgumentException error) {
                input.setError("Indica una fila que tenga encabezados.");
            }
        });
    }

    /**
     * Shows the review result: counts, an optional errors-only filter and a paged row list. It
     * then either saves through the business endpoint or, with nothing valid, only offers going
     * back.
     */
    private void showPreview(Review review) {
        ImportPlan plan = review.plan;
        LinearLayout form = ui.col();
        ui.text(form, plan.role.label, 19).setTypeface(null, Typeface.BOLD);
        // For example, 10 entries with 7 valid read "7 filas listas · 3 excluidas".
        int excluded = plan.entries.size() - plan.valid;
        ui.text(
                form,
                plan.valid + (plan.valid == 1 ? " fila lista" : " filas listas")
                        + " · "
                        + excluded
                        + (excluded == 1 ? " excluida" : " excluidas"),
                16);
        if (plan.role != ImportPlan.Role.INVENTORY) {
            ui.text(form, "El historial se guarda por separado. Las existencias y los totales "
                    + "de ventas siguen operativos.", 14);
        }
        if (plan.entries.isEmpty()) {
            ui.text(form, "La hoja no tiene filas para importar.", 14);
        }
        CheckBox errorsOnly = new CheckBox(activity);
        errorsOnly.setText("Mostrar solo filas excluidas");
        form.addView(errorsOnly);
        LinearLayout rows = ui.col();
        form.addView(rows);
        // One-element array as a mutable row limit shared with showRows and its "show more"
        // button; toggling the filter resets it to 25.
        final int[] rendered = {25};
        Runnable renderRows = () -> showRows(rows, plan, errorsOnly.isChecked(), rendered);
        errorsOnly.setOnCheckedChangeListener((button, checked) -> {
            rendered[0] = 25;
            renderRows.run();
        });
        renderRows.run();

        // With no valid rows there is nothing to save, so only Close and a way back to the sheet
        // are offered.
        if (plan.valid == 0) {
            form.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(12));
            AlertDialog dialog = dialog("Revisar importación", form)
                    .setNegativeButton("Cerrar", null)
                    .setPositiveButton(
                            "Volver a la hoja",
                            (dialogInterface, ignored) -> configure(
                                    review.source,
                                    review.index,
                                    review.header,
                                    plan.role))
                    .create();
            dialog.show();
            NativeStyle.dialog(dialog);
            return;
        }
        // The payload is built when saving, not now. It throws instead when the active company
        // changed or the business version differs from the one reviewed, which forces a fresh
        // review against current data.
        ui.dialogAt(
                "/api/business",
                "Revisar importación",
                form,
                () -> {
                    if (!review.source.company.equals(ui.company())) {
                        throw new IllegalArgumentException("Cambió la empresa activa.");
                    }
                    JSONObject current = ui.business();
                    if (current == null || current.getLong("version") != review.version) {
                        throw new IllegalArgumentException(
                                "La empresa cambió. Vuelve a revisar la hoja con los datos "
                                        + "actualizados.");
                    }
                    return plan.payload(current, review.source.filename);
                },
                true);
        // Relabels the save button with the number of rows that will be saved, such as "Guardar 1
        // fila".
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText(
                "Guardar " + plan.valid + (plan.valid == 1 ? " fila" : " filas"));
        // Closes the save dialog and reopens configure with the same sheet, header and role.
        ui.button(form, "Volver a la hoja", false, () -> {
            ui.dialog().dismiss();
            configure(review.source, review.index, review.header, plan.role);
        });
    }

    /**
     * Lists up to rendered[0] matching entries. When one more match exists, it adds a button that
     * raises the limit by 25 and redraws. For example, with 60 excluded rows and the filter on: 25
     * rows plus the button, then 50, then all 60 and no button.
     */
    private void showRows(
            LinearLayout target,
            ImportPlan plan,
            boolean errorsOnly,
            int[] rendered) {
        target.removeAllViews();
        int shown = 0;
        for (ImportPlan.Entry entry : plan.entries) {
            if (errorsOnly && entry.error.isEmpty()) {
                continue;
            }
            // The button appears only on reaching a further matching entry, so an exact multiple
            // of 25 shows no extra button.
            if (shown == rendered[0]) {
                ui.button(target, "Mostrar más filas", false, () -> {
                    rendered[0] += 25;
                    showRows(target, plan, errorsOnly, rendered);
                });
                break;
            }
            LinearLayout row = NativeSimpleSupply.section(
                    ui,
                    target,
                    "Fila " + entry.row + " · "
                            + (entry.name.isEmpty() ? "Sin producto" : entry.name));
            // Valid rows show their caption in the dark color; excluded rows show their error in
            // red.
            ui.text(
                    row,
                    entry.error.isEmpty() ? entry.caption : entry.error,
                    14).setTextColor(
                    entry.error.isEmpty() ? 0xff203650 : 0xff9b3b3b);
            shown++;
        }
    }

    private LinearLayout form() {
        LinearLayout form = ui.col();
        form.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        return form;
    }

    /**
     * Wraps the form in a ScrollView so long column lists stay reachable in the dialog.
     */
    private AlertDialog.Builder dialog(String title, LinearLayout form) {
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        return new AlertDialog.Builder(activity).setTitle(title).setView(scroll);
    }

    /**
     * Runs work on the worker thread and delivers the result on the UI thread. A call made while
     * busy is dropped without notice.
     */
    private <T> void run(String company, Work<T> work, Consumer<T> success) {
        if (busy) {
            return;
        }
        busy = true;
        worker.execute(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.get();
            } catch (Exception caught) {
                error = caught;
            }
            T completed = value;
            Exception failure = error;
            activity.runOnUiThread(() -> {
                // busy is cleared before the checks, so a discarded result still frees the flow.
                busy = false;
                // Results are discarded after the activity is destroyed or when the active company
                // no longer matches the job's company.
                if (activity.isDestroyed() || !company.equals(ui.company())) {
                    return;
                }
                if (failure == null) {
                    success.accept(completed);
                    return;
                }
                // IOException and IllegalArgumentException carry messages meant for the user, such
                // as the 5 MB limit; any other failure gets a generic message.
                message(
                        failure instanceof IOException
                                || failure instanceof IllegalArgumentException
                                ? failure.getMessage()
                                : "No se pudo leer el archivo. Revisa la hoja e intenta nuevamente.");
            });
        });
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Like a supplier but allowed to throw checked exceptions; run reports them to the user.
     */
    private interface Work<T> {
        T get() throws Exception;
    }

    /**
     * A parsed file bound to the company it was picked for. linkSelections keeps, per inventory
     * sheet index, the last confirmed link choices.
     */
    private static final class Source {
        final String company;
        final String filename;
        final List<ImportFile.Sheet> sheets;
        final Map<Integer, LinkSelection> linkSelections = new HashMap<>();

        Source(String company, String filename, List<ImportFile.Sheet> sheets) {
            this.company = company;
            this.filename = filename;
            this.sheets = sheets;
        }
    }

    /**
     * Everything needed to return to configure from the preview, plus the business version the
     * plan was built against.
     */
    private static final class Review {
        final Source source;
        final int index;
        final int header;
        final long version;
        final ImportPlan plan;

        Review(Source source, int index, int header, long version, ImportPlan plan) {
            this.source = source;
            this.index = index;
            this.header = header;
            this.version = version;
            this.plan = plan;
        }
    }

    /**
     * Linked sheets are null for "Sin hoja"; the column fields are 0-based indexes, where -1 means
     * no column.
     */
    private static final class LinkSelection {
        final ImportFile.Sheet prices;
        final ImportFile.Sheet purchases;
        final ImportFile.Sheet sales;
        final int initial;
        final int priceColumn;
        final int costColumn;

        LinkSelection(
                ImportFile.Sheet prices,
                ImportFile.Sheet purchases,
                ImportFile.Sheet sales,
                int initial,
                int priceColumn,
                int costColumn) {
            this.prices = prices;
            this.purchases = purchases;
            this.sales = sales;
            this.initial = initial;
            this.priceColumn = priceColumn;
            this.costColumn = costColumn;
        }
    }

    /**
     * Link controls for an inventory sheet. options holds null ("Sin hoja") first, then every
     * other sheet in file order, so spinner positions index options directly.
     */
    private final class LinkControls {
        private final Spinner priceSheet;
        private final Spinner purchases;
        private final Spinner sales;
        private final Spinner initial;
        private final List<ImportFile.Sheet> options = new ArrayList<>();
        private ImportFile.Sheet configuredPriceSheet;
        private Spinner price;
        private Spinner cost;

        LinkControls(
                LinearLayout parent,
                Source source,
                int inventoryIndex,
                String[] sourceColumns,
                int initialColumn) {
            LinearLayout body = NativeStyle.fold(parent, "Cruzar datos con otras hojas", false);
            ui.text(
                    body,
                    "Si eliges movimientos, selecciona el stock inicial. El saldo será stock "
                            + "inicial más compras menos ventas.",
                    13);
            ui.text(
                    body,
                    "Los movimientos elegidos sirven para calcular el saldo. Para guardarlos "
                            + "como historial, importa sus hojas por separado.",
                    13);

            options.add(null);
            for (int i = 0; i < source.sheets.size(); i++) {
                if (i != inventoryIndex) {
                    options.add(source.sheets.get(i));
                }
            }
            String[] labels = options.stream()
                    .map(sheet -> sheet == null ? "Sin hoja" : sheet.name)
                    .toArray(String[]::new);
            // Restores the last confirmed links for this sheet. indexOf(null) gives 0, the "Sin
            // hoja" slot; the sheets are the same objects held in source.sheets, so a stored sheet
            // is found.
            LinkSelection previous = source.linkSelections.get(inventoryIndex);
            priceSheet = ui.choice(
                    body,
                    "Hoja de precios",
                    labels,
                    previous == null ? 0 : options.indexOf(previous.prices));
            priceSheet.setContentDescription("Hoja de precios");
            LinearLayout priceArea = ui.col();
            body.addView(priceArea);

            purchases = ui.choice(
                    body,
                    "Hoja de compras",
                    labels,
                    previous == null ? 0 : options.indexOf(previous.purchases));
            purchases.setContentDescription("Hoja de compras");
            sales = ui.choice(
                    body,
                    "Hoja de ventas",
                    labels,
                    previous == null ? 0 : options.indexOf(previous.sales));
            sales.setContentDescription("Hoja de ventas");
            initial = ui.choice(
                    body,
                    "Columna de stock inicial",
                    sourceColumns,
                    (previous == null ? initialColumn : previous.initial) + 1);
            initial.setContentDescription("Columna de stock inicial");

            // Rebuilds the price and cost pickers only when the price sheet really changed.
            // Without this, the listener firing for the initial selection would wipe choices
            // already restored or made.
            Runnable refreshPriceColumns = () -> {
                ImportFile.Sheet selected = sheet(priceSheet);
                if (selected == configuredPriceSheet) {
                    return;
                }
                configuredPriceSheet = selected;
                priceArea.removeAllViews();
                price = null;
                cost = null;
                if (selected == null) {
                    return;
                }
                try {
                    ImportFile.Row header = ImportPlan.header(
                            selected,
                            ImportPlan.guessHeader(selected));
                    EnumMap<ImportPlan.Field, Integer> mapped = ImportPlan.columns(header);
                    String[] choices = new String[header.cells.size() + 1];
                    choices[0] = "Sin columna";
                    int prices = 0;
                    for (int i = 1; i < choices.length; i++) {
                        String name = ImportPlan.text(header.get(i - 1));
                        choices[i] = (name.isEmpty() ? "Columna " : name + " · ") + i;
                        // Counts header cells that match the price aliases. With more than one
                        // match both pickers start on "Sin columna" and a hint asks the user to
                        // choose, so no price column is taken by guess.
                        if (ImportPlan.Field.PRICE.aliases.contains(ImportPlan.normal(name))) {
                            prices++;
                        }
                    }
                    int selectedPrice = prices > 1 ? -1 : mapped.get(ImportPlan.Field.PRICE);
                    int selectedCost = prices > 1 ? -1 : mapped.get(ImportPlan.Field.COST);
                    // A choice confirmed earlier for this same price sheet wins over the detected
                    // columns.
                    if (previous != null && previous.prices == selected) {
                        selectedPrice = previous.priceColumn;
                        selectedCost = previous.costColumn;
                    }
                    price = ui.choice(
                            priceArea,
                            "Precio en la hoja de precios",
                            choices,
                            selectedPrice + 1);
                    price.setContentDescription("Precio en la hoja de precios");
                    cost = ui.choice(
                            priceArea,
                            "Costo en la hoja de precios",
                            choices,
                            selectedCost + 1);
                    cost.setContentDescription("Costo en la hoja de precios");
                    if (prices > 1) {
                        ui.text(
                                priceArea,
                                "Elige el precio que usa tu negocio y un costo con la misma "
                                        + "base de impuestos.",
                                13);
                    }
                } catch (IllegalArgumentException error) {
                    ui.text(priceArea, error.getMessage(), 14);
                }
            };
            priceSheet.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {
                    refreshPriceColumns.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            refreshPriceColumns.run();
        }

        /**
         * Reads the current link choices. It throws IllegalArgumentException when two roles share
         * a sheet, or when a price sheet is set without a price column. Any number of roles may be
         * "Sin hoja", since null sheets are not compared.
         */
        LinkSelection selected() {
            ImportFile.Sheet priceSource = sheet(priceSheet);
            ImportFile.Sheet purchaseSource = sheet(purchases);
            ImportFile.Sheet saleSource = sheet(sales);
            if ((purchaseSource != null
                            && (purchaseSource == saleSource || purchaseSource == priceSource))
                    || (saleSource != null && saleSource == priceSource)) {
                throw new IllegalArgumentException(
                        "Selecciona una hoja distinta para precios, compras y ventas.");
            }
            // Column pickers are trusted only when they were built for the sheet now selected;
            // otherwise the price column is -1 and the check below rejects it.
            int priceColumn = priceSource == configuredPriceSheet && price != null
                    ? price.getSelectedItemPosition() - 1
                    : -1;
            if (priceSource != null && priceColumn < 0) {
                throw new IllegalArgumentException(
                        "Elige una columna en la hoja de precios.");
            }
            // The cost column is optional; -1 is passed on when none is chosen.
            int costColumn = priceSource == configuredPriceSheet && cost != null
                    ? cost.getSelectedItemPosition() - 1
                    : -1;
            return new LinkSelection(
                    priceSource,
                    purchaseSource,
                    saleSource,
                    initial.getSelectedItemPosition() - 1,
                    priceColumn,
                    costColumn);
        }

        /**
         * Maps a spinner position to its sheet; max(0, …) turns a -1 (no selection) position into
         * "Sin hoja".
         */
        private ImportFile.Sheet sheet(Spinner spinner) {
            return options.get(Math.max(0, spinner.getSelectedItemPosition()));
        }
    }
}
