/*
 * Shows a dialog that creates a new, empty company, built so that a retry repeats the same
 * request. Before the first send, a UUID requestId and the name are committed to SharedPreferences
 * under the account, so a later dialog restores them and reuses that id. submit POSTs on a single
 * worker thread, then GETs the business for that id, and both replies must echo the id. Back on
 * the UI thread, the pending entry is removed and the business is handed to created. The busy,
 * sent, destroyed and invalidPending flags gate the buttons and the late callback.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeCompanyCreation {
    private final Activity activity; private final StockApi api; private final String account;
    private final Consumer<JSONObject> created; private final SharedPreferences pending;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final EditText name; private final TextView status; private final AlertDialog dialog;
    /**
     * requestId is fresh for each dialog unless a pending entry replaces it; sent means this
     * id/name pair is already persisted and the name is locked.
     */
    private String requestId = UUID.randomUUID().toString(); private boolean sent, busy, destroyed, invalidPending;

    NativeCompanyCreation(Activity activity, StockApi api, String account, Consumer<JSONObject> created) {
        this.activity = activity; this.api = api; this.account = account; this.created = created;
        this.pending = activity.getSharedPreferences("company-creation-pending", Activity.MODE_PRIVATE);
        LinearLayout column = new LinearLayout(activity); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(20), dp(12), dp(20), dp(16));
        text(column, "La nueva empresa comenzará vacía. Tu empresa actual conserva sus productos, ventas, arriendos y demás registros.", 14);
        text(column, "Nombre de la nueva empresa", 14);
        name = new EditText(activity); name.setContentDescription("Nombre de la nueva empresa"); name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setHint("Ej. Segunda tienda"); NativeStyle.input(name); column.addView(name);
        text(column, "Puedes completar RUT, giro y contacto después, desde Mi empresa.", 13);
        status = text(column, "", 14); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        String saved = pending.getString(account, "");
        if (!saved.isEmpty()) try {
            JSONObject pendingValue = new JSONObject(saved);
            String savedId = pendingValue.getString("requestId"), savedName = pendingValue.getString("name");
            // The saved id must be 36 characters of lowercase hex and dashes, as UUID.toString
            // produces; the name must be nonblank and within the field's 160 limit; anything else,
            // including missing keys, lands in the catch.
            if (!Pattern.matches("[a-f0-9-]{36}", savedId) || savedName.trim().isEmpty() || savedName.length() > 160)
                throw new JSONException("Invalid pending creation");
            requestId = savedId; name.setText(savedName); name.setEnabled(false);
            sent = true; status.setText("Hay una creación pendiente. Comprobar creación verificará o completará esa misma solicitud.");
        } catch (Exception ex) {
            // While an unreadable entry sits in preferences, the button stays disabled and the
            // click handler inert, so no second id is issued.
            invalidPending = true;
            status.setText("No pudimos recuperar la creación pendiente. Revisa tus empresas antes de iniciar otra solicitud.");
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(column);
        dialog = new AlertDialog.Builder(activity).setTitle("Agregar empresa").setView(scroll)
                .setNegativeButton("Cancelar", null)
                .setPositiveButton(sent ? "Comprobar creación" : "Crear empresa", null).create();
        dialog.show(); NativeStyle.dialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!invalidPending && !account.isEmpty());
        // Replacing the button's listener after show() keeps the dialog open on click so status
        // can be shown; the busy check blocks double submission.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> { if (!busy && !invalidPending) submit(); });
    }

    private int dp(int value) { return NativeStyle.dp(activity, value); }
    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(size);
        view.setTextColor(0xff66788d); view.setPadding(0, dp(5), 0, dp(10)); parent.addView(view); return view;
    }

    private void submit() {
        final String companyName = name.getText().toString().trim();
        if (companyName.isEmpty()) { status.setText("Escribe el nombre de la nueva empresa."); name.requestFocus(); return; }
        final JSONObject body;
        try {
            body = new JSONObject().put("requestId", requestId).put("profile", new JSONObject().put("name", companyName));
            // The id/name pair is committed synchronously before any network call; if the write
            // fails nothing is sent, so a request never goes out without a record to retry with.
            if (!sent) {
                String saved = new JSONObject().put("requestId", requestId).put("name", companyName).toString();
                if (!pending.edit().putString(account, saved).commit()) {
                    status.setText("No se pudo preparar la solicitud en este teléfono. No se envió; intenta nuevamente.");
                    return;
                }
                sent = true; name.setText(companyName);
            }
        } catch (JSONException ex) { status.setText("Revisa el nombre e intenta nuevamente."); return; }
        // The dialog is made non-cancelable and both buttons are disabled so it cannot be
        // dismissed mid-request.
        busy = true; name.setEnabled(false); dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        status.setText("Comprobando y preparando la nueva empresa…");
        worker.execute(() -> {
            JSONObject business = null; Exception failure = null;
            try {
                JSONObject detail = api.request("POST", "/api/companies", body, null);
                // A reply whose id differs from requestId counts as a failure, and so does a
                // business reply lacking companyId equal to it or a profile object.
                if (!requestId.equals(detail.optString("id"))) throw new IOException("Unexpected company response");
                business = api.request("GET", "/api/business", null, requestId);
                if (!requestId.equals(business.optString("companyId")) || business.optJSONObject("profile") == null)
                    throw new IOException("Unexpected business response");
            } catch (Exception ex) { failure = ex; }
            Exception finalFailure = failure; JSONObject finalCreated = business;
            activity.runOnUiThread(() -> {
                // If the dialog or activity is already torn down, nothing is touched and the
                // pending entry stays for the next dialog.
                if (destroyed || activity.isDestroyed()) return;
                busy = false; dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Comprobar creación");
                // On failure the pending entry is kept; on success it is removed, and only when
                // that commit succeeds does the dialog close. Otherwise the user retries with the
                // same id.
                if (finalFailure != null) status.setText("No pudimos confirmar el resultado. La empresa podría haberse creado. Al reintentar se comprobará la misma solicitud; tu empresa actual se conserva.");
                else if (!pending.edit().remove(account).commit()) status.setText("La empresa está preparada, pero falta confirmar el resultado en este teléfono. Pulsa Comprobar creación para continuar sin duplicarla.");
                else { dialog.dismiss(); created.accept(finalCreated); }
            });
        });
    }

    boolean editing() { return dialog.isShowing(); }
    void back() { if (busy) Toast.makeText(activity, "Espera a que termine la solicitud.", Toast.LENGTH_SHORT).show(); else dialog.dismiss(); }
    /**
     * shutdownNow interrupts the worker, and the destroyed flag turns any UI callback it still
     * posts into a no-op.
     */
    void destroy() { destroyed = true; worker.shutdownNow(); dialog.dismiss(); }
}
