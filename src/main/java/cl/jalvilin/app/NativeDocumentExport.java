/*
 * Builds an export file on one background thread, then asks the system document picker for a
 * destination and writes the bytes there. prepare() runs the producer off the main thread and
 * returns to the UI thread. It keeps the bytes, company id and callback, then launches
 * ACTION_CREATE_DOCUMENT with the Kind's request code. The activity must forward the matching
 * result to result(), which clears that state, checks the company is still active and writes to
 * the chosen content URI on the same worker. Each instance handles one file at a time, and
 * destroy() stops the worker.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Prepara un archivo en segundo plano y lo guarda mediante ACTION_CREATE_DOCUMENT.
 * El contenido se mantiene en memoria hasta que el usuario elige el destino y
 * luego se copia hacia el URI elegido.
 */
final class NativeDocumentExport {
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Each constant carries the request code given to startActivityForResult, so the activity can
     * route the picker's result to the export of that kind, plus the MIME type and the Spanish
     * texts shown in toasts.
     */
    enum Kind {
        REPORT(309, XLSX, "el informe en Excel", "Informe guardado en Excel."),
        BUSINESS(310, XLSX, "el negocio en Excel", "Negocio guardado en Excel."),
        BACKUP(311, "application/json", "el respaldo JSON", "Respaldo JSON guardado."),
        ANNUAL(312, XLSX, "el cierre en Excel", "Cierre guardado en Excel."),
        IMPORT_TEMPLATE(314, XLSX, "la plantilla de importación", "Plantilla guardada."),
        RESET_BACKUP(316, "application/json", "el respaldo antes del reinicio", "Respaldo previo guardado.");

        final int request;
        final String mime;
        final String description;
        final String saved;

        Kind(int request, String mime, String description, String saved) {
            this.request = request;
            this.mime = mime;
            this.description = description;
            this.saved = saved;
        }
    }

    static final class FileData {
        final String name;
        final byte[] bytes;

        FileData(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    interface Prepare {
        FileData run() throws Exception;
    }

    private final Activity activity;
    private final NativeSales ui;
    private final Kind kind;
    /**
     * A single thread runs preparation and writing in submission order and never in parallel for
     * one instance.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the bytes waiting for the picker result; while non-null, new prepare calls are ignored
     * until result() runs.
     */
    private byte[] pending;
    private String company;
    private Runnable onSaved;
    private boolean busy;

    NativeDocumentExport(Activity activity, NativeSales ui, Kind kind) {
        this.activity = activity;
        this.ui = ui;
        this.kind = kind;
    }

    /**
     * shutdownNow interrupts a running producer or write, and the executor rejects any later
     * execute on this worker.
     */
    void destroy() {
        worker.shutdownNow();
    }

    void prepare(String id, Prepare producer) {
        prepare(id, producer, null);
    }

    /**
     * Does nothing while a job runs or a file still awaits its picker result. id is the company
     * the file belongs to, and saved runs only after a successful write.
     */
    void prepare(String id, Prepare producer, Runnable saved) {
        if (busy || pending != null) {
            return;
        }
        busy = true;
        message("Preparando " + kind.description + "…", Toast.LENGTH_SHORT);
        worker.execute(() -> {
            FileData data;
            Exception error = null;
            try {
                data = producer.run();
            } catch (Exception e) {
                data = null;
                error = e;
            }
            final FileData prepared = data;
            final Exception failure = error;
            activity.runOnUiThread(() -> {
                // Cleared before the checks below, so a dropped result still lets the next prepare
                // start.
                busy = false;
                // Drops the result if the activity is gone or the active company changed while the
                // file was built, so one company's data is not offered under another.
                if (activity.isDestroyed() || !id.equals(ui.company())) {
                    return;
                }
                if (prepared == null) {
                    // A StockApi.Failure with status 401 goes to ui.expired() instead of the
                    // generic retry toast.
                    if (failure instanceof StockApi.Failure
                            && ((StockApi.Failure) failure).status
                            == 401) {
                        ui.expired();
                    } else {
                        message("No se pudo preparar "
                                        + kind.description
                                        + ". Intenta nuevamente.",
                                Toast.LENGTH_LONG);
                    }
                    return;
                }
                pending = prepared.bytes;
                company = id;
                onSaved = saved;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType(kind.mime)
                        .putExtra(Intent.EXTRA_TITLE, prepared.name);
                try {
                    activity.startActivityForResult(intent, kind.request);
                } catch (ActivityNotFoundException e) {
                    // Without a picker nothing will call result(), so the state is cleared here;
                    // otherwise every later prepare would be ignored.
                    pending = null;
                    company = null;
                    onSaved = null;
                    message("El selector de archivos no está disponible.", Toast.LENGTH_LONG);
                }
            });
        });
    }

    void result(int resultCode, Intent intent) {
        // Takes and clears the pending state first, so a cancelled or rejected pick also frees the
        // instance for another prepare.
        byte[] bytes = pending;
        String id = company;
        Runnable saved = onSaved;
        onSaved = null;
        pending = null;
        company = null;
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return;
        }
        // The company is checked again because the picker can return after the user switched
        // company; bytes is null when no prepare reached the picker.
        if (bytes == null || !ui.company().equals(id)) {
            message("Vuelve a descargar el archivo de la empresa activa.", Toast.LENGTH_LONG);
            return;
        }
        Uri uri = intent.getData();
        // Rejects any URI whose scheme is not content, so the write below only goes through the
        // ContentResolver.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            message("Elige una ubicación válida para guardar el archivo.", Toast.LENGTH_LONG);
            return;
        }
        worker.execute(() -> {
            boolean written = false;
            try {
                // Mode "wt" truncates an existing document, so a shorter export leaves no trailing
                // bytes from the older file.
                try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) {
                        throw new IOException("El archivo no está disponible.");
                    }
                    out.write(bytes);
                }
                written = true;
            } catch (Exception ignored) {
            }
            // Any failure, including a null stream, leaves ok false and shows the generic error
            // toast.
            final boolean ok = written;
            activity.runOnUiThread(() -> {
                if (activity.isDestroyed() || !ui.company().equals(id)) {
                    return;
                }
                message(ok ? kind.saved : "No se pudo guardar el archivo.", Toast.LENGTH_LONG);
                if (ok && saved != null) {
                    saved.run();
                }
            });
        });
    }

    /**
     * Builds a file-name part from the client's name after ui.norm: every run of characters
     * outside a-z and 0-9 becomes one hyphen, edge hyphens are trimmed and the result is cut to 60
     * characters. For example "mi tienda #1" gives "mi-tienda-1", and a null client or nothing
     * left gives "empresa".
     */
    static String slug(NativeSales ui, JSONObject client) {
        String raw = client == null ? "" : ui.norm(client.optString("name"));
        String value = raw.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (value.isEmpty()) {
            return "empresa";
        }
        return value.substring(0, Math.min(value.length(), 60));
    }

    private void message(String text, int duration) {
        Toast.makeText(activity, text, duration).show();
    }
}
