/*
 * Manages an optional receipt attachment on a supply form and lets a stored receipt be saved back
 * to a file. control() builds the status line and buttons into a form and returns a Draft. The
 * attach button opens the system document picker, and result() hands the picked URI to a single
 * background worker. The worker reads a PDF or passes an image to photoPreparation, checks the
 * data URL and stores a {name, data} object in draft.value. download() and save() go the other
 * way: they ask the create-document picker for a destination, then write the decoded bytes on the
 * same worker. pendingImport, exporting and writing are shared between both flows so only one
 * picker or write runs at a time, and the activity must forward results to result() and call
 * destroy() when done.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativeSupplyReceipt {
    /**
     * Request codes passed to startActivityForResult; result() uses them to tell a picked
     * attachment from a chosen save destination.
     */
    private static final int CHOOSE_FILE = 307;
    private static final int SAVE_FILE = 308;
    /**
     * 350 × 1024 = 358,400 bytes; read() rejects a PDF one byte larger, matching the 350 KB in the
     * status text.
     */
    private static final int PDF_LIMIT = 350 * 1024;
    /**
     * Hook that turns a picked image into a data URL string; the constructor installs the
     * NativePhoto default, and its output must still pass valid().
     */
    interface PhotoPreparation { String prepare(Uri uri); }

    /**
     * Per-form state: value holds the attached {name, data} JSON or null, loading is true while
     * the worker prepares a file, and the views are the ones control() created. dialog must be set
     * before a pick is accepted, because result() drops picks for a null or hidden dialog.
     */
    static final class Draft {
        JSONObject value;
        boolean loading;
        AlertDialog dialog;
        TextView status;
        Button attach;
        Button remove;
    }

    final Activity activity;
    final NativeSales ui;
    /**
     * Single thread, so image preparation and file writes run one at a time, in submission order,
     * off the UI thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Draft from the latest control() call; a result for any older draft is dropped.
     */
    Draft active;
    /**
     * Draft waiting for the open-document picker; set before launching and cleared as soon as any
     * CHOOSE_FILE result arrives.
     */
    Draft pendingImport;
    /**
     * Copy of the attachment waiting to be saved; non-null from download() until the write
     * finishes or the picker is cancelled, and it blocks new attach or download actions.
     */
    JSONObject exporting;
    /**
     * True while save() writes on the worker, so a later cancelled result cannot clear exporting
     * mid-write.
     */
    boolean writing;
    PhotoPreparation photoPreparation;

    NativeSupplyReceipt(Activity activity, NativeSales ui) {
        this.activity = activity;
        this.ui = ui;
        photoPreparation = uri -> NativePhoto.prepare(activity, uri, 1600);
    }

    /**
     * Adds the title, status line and two buttons to form, makes the new draft the active one and
     * returns it; the remove button starts hidden because nothing is attached yet.
     */
    Draft control(LinearLayout form) {
        Draft draft = new Draft();
        active = draft;
        ui.text(form, "Comprobante · opcional", 14);
        draft.status = ui.text(form, "Sin comprobante. Foto hasta 10 MB o PDF hasta 350 KB. Ingresa el total manualmente.", 13);
        // Polite live region so screen readers announce status changes such as preparing or
        // errors.
        draft.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        draft.attach = ui.button(form, "Adjuntar boleta o factura", false, () -> {
            if (draft.loading) return;
            boolean started = false;
            // Only one picker may be open: an import still waiting or a download in progress keeps
            // this one from launching.
            if (pendingImport == null && exporting == null) {
                pendingImport = draft;
                try {
                    activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp", "application/pdf"}), CHOOSE_FILE);
                    started = true;
                } catch (ActivityNotFoundException ignored) {
                    pendingImport = null;
                }
            }
            // pendingImport is null again after ActivityNotFoundException, so both fields null
            // means no picker app exists; otherwise another picker is still busy.
            if (!started) draft.status.setText(pendingImport == null && exporting == null
                    ? "No hay selector de archivos disponible."
                    : "Termina la selección de archivo anterior antes de continuar.");
        });
        draft.remove = ui.button(form, "Quitar comprobante", false, () -> {
            if (draft.loading || draft.value == null) return;
            new AlertDialog.Builder(activity).setTitle("Quitar comprobante")
                    .setMessage("Se quitará el archivo de este formulario. El archivo original de tu teléfono se conserva.")
                    .setNegativeButton("Conservar", null)
                    .setPositiveButton("Quitar", (ignored, option) -> {
                // Checked again at confirmation time because the form may have closed or started
                // loading a file while the question was shown.
                if (draft.dialog != null && draft.dialog.isShowing() && !draft.loading) {
                    draft.value = null;
                    update(draft);
                }
            })
                    .show();
        });
        draft.remove.setVisibility(View.GONE);
        return draft;
    }

    /**
     * Syncs the attach label, remove visibility and status text with draft.value; call after every
     * change of value.
     */
    void update(Draft draft) {
        draft.attach.setText(draft.value == null ? "Adjuntar boleta o factura" : "Reemplazar comprobante");
        draft.remove.setVisibility(draft.value == null ? View.GONE : View.VISIBLE);
        draft.status.setText(draft.value == null
                ? "Sin comprobante adjunto."
                : draft.value.optString("name") + " · listo para guardar con el abastecimiento.");
    }

    void result(int request, int result, Intent data) {
        // A destination is taken only as a content URI; on cancel, exporting is cleared so
        // downloads can start again, unless a write already owns it.
        if (request == SAVE_FILE) {
            if (result == Activity.RESULT_OK && data != null && data.getData() != null && "content".equals(data.getData().getScheme())) save(data.getData());
            else if (!writing) exporting = null;
            return;
        }
        if (request != CHOOSE_FILE) return;
        // The pending draft is taken and cleared first, so even a rejected result frees the picker
        // for the next attempt.
        Draft target = pendingImport;
        pendingImport = null;
        // Dropped when cancelled, not a content URI, for a draft that is no longer active, when
        // its dialog is absent or closed, or while it is already loading.
        if (target == null || result != Activity.RESULT_OK || data == null || data.getData() == null || !"content".equals(data.getData().getScheme()) || target != active || target.dialog == null || !target.dialog.isShowing() || target.loading) return;
        Uri source = data.getData();
        // Lock the form while the file is being prepared in the background.
        target.loading = true;
        target.attach.setEnabled(false);
        target.remove.setEnabled(false);
        target.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        target.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        target.dialog.setCancelable(false);
        target.status.setText("Preparando comprobante…");
        // Every failure on the worker, including an unsupported type or a failed valid() check, is
        // swallowed and leaves attached null.
        worker.execute(() -> {
            JSONObject attached = null;
            try {
                String type = activity.getContentResolver().getType(source);
                String content;
                // PDFs are read whole, capped at PDF_LIMIT, and wrapped as a base64 data URL;
                // images go through photoPreparation instead.
                if ("application/pdf".equals(type)) content = "data:application/pdf;base64,"
                        + android.util.Base64.encodeToString(read(source, PDF_LIMIT), android.util.Base64.NO_WRAP);
                else if ("image/jpeg".equals(type) || "image/png".equals(type) || "image/webp".equals(type)) content = photoPreparation.prepare(source);
                else throw new IOException();
                if (!valid(content)) throw new IOException();
                // The extension is pdf for PDFs and jpg for every image type, whatever format the
                // prepared data has.
                attached = new JSONObject().put("name", name(source, "application/pdf".equals(type) ? "pdf" : "jpg")).put("data", content);
            } catch (Exception ignored) {}
            final JSONObject prepared = attached;
            activity.runOnUiThread(() -> {
                // loading is cleared before the stale checks so a draft no longer shown is not
                // left locked; controls are re-enabled only when it is still active and visible.
                target.loading = false;
                if (activity.isDestroyed() || target != active || !target.dialog.isShowing()) return;
                target.attach.setEnabled(true);
                target.remove.setEnabled(true);
                target.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                target.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                target.dialog.setCancelable(true);
                // A failed attach keeps any earlier value and says so.
                if (prepared == null) target.status.setText("No se pudo adjuntar. Usa foto hasta 10 MB o PDF hasta 350 KB."
                        + (target.value == null ? "" : " El anterior se conserva."));
                else {
                    target.value = prepared;
                    update(target);
                }
            });
        });
    }

    /**
     * Keeps the last path segment without control characters, drops the final extension and caps
     * the base at 150 characters. Example: "Boleta.Mayo.jpeg" with jpg gives "Boleta.Mayo.jpg"; a
     * missing or blank display name gives "comprobante.jpg". ".pdf" keeps its only dot because dot
     * must be above 0, giving ".pdf.pdf".
     */
    String name(Uri source, String extension) {
        String original = "comprobante";
        try (android.database.Cursor cursor = activity.getContentResolver().query(source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null && !cursor.getString(0).trim().isEmpty()) original = cursor.getString(0).trim();
        } catch (Exception ignored) {}
        int separator = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
        String base = original.substring(separator + 1).replaceAll("\\p{Cntrl}", "");
        int dot = base.lastIndexOf('.');
        if (dot > 0) base = base.substring(0, dot);
        base = base.isEmpty() ? "comprobante" : base;
        if (base.length() > 150) base = base.substring(0, 150);
        return base + "." + extension;
    }

    static boolean valid(String data) {
        try {
            // The 500,000 character cap admits the largest allowed PDF: 358,400 bytes encode to
            // 477,868 base64 characters, plus the 28-character "data:application/pdf;base64,"
            // prefix, 477,896 in all.
            if (data == null || data.length() > 500_000 || !data.matches("data:(image/(jpeg|png|webp)|application/pdf);base64,[A-Za-z0-9+/]+={0,2}")) return false;
            String encoded = data.substring(data.indexOf(',') + 1);
            // Length must be a multiple of four, so unpadded base64 is rejected before decoding.
            if (encoded.length() % 4 != 0) return false;
            byte[] decoded = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
            // Decoded bytes must start with the well-known signature of the declared format;
            // whatever passes the PDF, JPEG and PNG branches untaken is WebP, the only other type
            // the pattern allows.
            if (data.startsWith("data:application/pdf;"))
                return decoded.length >= 5 && new String(decoded, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-");
            if (data.startsWith("data:image/jpeg;")) return decoded.length >= 3
                    && (decoded[0] & 0xff) == 0xff && (decoded[1] & 0xff) == 0xd8 && (decoded[2] & 0xff) == 0xff;
            if (data.startsWith("data:image/png;")) return decoded.length >= 8 && decoded[0] == (byte) 0x89
                    && decoded[1] == 'P' && decoded[2] == 'N' && decoded[3] == 'G'
                    && decoded[4] == '\r' && decoded[5] == '\n' && decoded[6] == 0x1a && decoded[7] == '\n';
            return decoded.length >= 12 && new String(decoded, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    && new String(decoded, 8, 4, StandardCharsets.US_ASCII).equals("WEBP");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Collects the stream in 8 KB chunks and throws once the running total would pass maximum, so
     * exactly maximum bytes is accepted and a larger file is never held whole; a null stream also
     * throws.
     */
    byte[] read(Uri source, int maximum) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(source);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > maximum) throw new IOException();
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Refuses while any picker or write is active, checks the data again, keeps a separate copy in
     * exporting, and asks for a destination with MIME type and extension taken from the data URL.
     * Example: "data:image/png;base64,…" gives image/png and comprobante-jalvilin.png.
     */
    void download(JSONObject attached) {
        if (writing || exporting != null || pendingImport != null) return;
        if (attached == null || !valid(attached.optString("data"))) {
            Toast.makeText(activity, "El comprobante no se pudo leer. Actualiza y vuelve a intentarlo.", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            exporting = new JSONObject(attached.toString());
            String value = attached.optString("data");
            String mime = value.substring(5, value.indexOf(';'));
            String extension = mime.equals("application/pdf") ? "pdf"
                    : mime.equals("image/png") ? "png" : mime.equals("image/webp") ? "webp" : "jpg";
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, "comprobante-jalvilin." + extension), SAVE_FILE);
        } catch (Exception ignored) {
            exporting = null;
            Toast.makeText(activity, "No hay selector de archivos disponible.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only one write at a time; writing stays true until the UI-thread callback, which also clears
     * exporting whether or not the write succeeded.
     */
    void save(Uri destination) {
        if (exporting == null || writing) return;
        JSONObject attached = exporting;
        writing = true;
        worker.execute(() -> {
            boolean written = false;
            try (java.io.OutputStream output = activity.getContentResolver().openOutputStream(destination)) {
                String value = attached.getString("data");
                if (output == null) throw new IOException();
                // Writes the bytes decoded from the part after the comma, the file as it was
                // attached.
                output.write(android.util.Base64.decode(value.substring(value.indexOf(',') + 1), android.util.Base64.DEFAULT));
                written = true;
            } catch (Exception ignored) {}
            final boolean saved = written;
            activity.runOnUiThread(() -> {
                writing = false;
                exporting = null;
                if (activity.isDestroyed()) return;
                Toast.makeText(activity, saved ? "Comprobante guardado"
                        : "No se pudo guardar el comprobante. Puedes intentarlo nuevamente.", Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Interrupts the worker and drops shared references, so a later picker result finds no pending
     * draft or export and returns early.
     */
    void destroy() {
        worker.shutdownNow();
        active = null;
        pendingImport = null;
        exporting = null;
    }
}
