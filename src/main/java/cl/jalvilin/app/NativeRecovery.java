/*
 * A scrolling password-recovery form. It validates the typed email, posts a reset request on a
 * single background thread, and reports the outcome back on the UI thread through post. busy locks
 * the field and every button made by button while a request runs. destroyed keeps late results
 * from touching the views once destroy has shut the worker down. leave returns to login with the
 * typed address unless a request is still running.
 */
package cl.jalvilin.app;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeRecovery extends ScrollView {
    /**
     * The same text is shown for every successful response, so it does not reveal whether the
     * address belongs to an account.
     */
    static final String SENT = "Si hay una cuenta con ese correo, recibirás un enlace para "
            + "recuperar tu acceso. Revisa también spam.";

    private final StockApi api;
    private final Consumer<String> login;
    /**
     * A single thread runs requests one after another. After destroy calls shutdownNow, it accepts
     * no new tasks.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final EditText email;
    private final Button send;
    private final TextView result;
    /**
     * busy and destroyed are read and written only on the UI thread: in click handlers, in
     * destroy, and inside the post callback.
     */
    private boolean busy;
    private boolean destroyed;

    NativeRecovery(Context context, StockApi client, String prefilledEmail, Consumer<String> back) {
        super(context);
        api = client;
        login = back;
        setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(26), dp(22), dp(24));
        addView(content);

        text(content, "TU CUENTA, CONTIGO", 12, 0xff2457a7);
        text(content, "Recupera tu acceso", 28, 0xff203650);
        text(content, "Escribe el correo que usas en Inventaria. El enlace del mensaje te "
                + "permitirá elegir una nueva contraseña de forma segura.", 16, 0xff66788d);
        text(content, "Correo electrónico", 14, 0xff203650);
        email = new EditText(context);
        email.setContentDescription("Correo de recuperación");
        email.setSingleLine(true);
        email.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Input is capped at 254 characters, the common maximum length of an email address.
        email.setFilters(new InputFilter[] { new InputFilter.LengthFilter(254) });
        email.setAutofillHints("emailAddress");
        email.setText(prefilledEmail);
        NativeStyle.input(email);
        content.addView(email);
        send = button(content, "Enviar enlace de recuperación", true, this::requestLink);
        result = text(content, "", 14, 0xff2457a7);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        text(content, "Abre el enlace del correo para cambiar tu contraseña en la página "
                + "segura de Inventaria. Después vuelve a esta app e inicia sesión con la "
                + "contraseña nueva.", 14, 0xff66788d);
        button(content, "Volver a iniciar sesión", false, this::leave);
    }

    private int dp(int value) {
        return NativeStyle.dp(getContext(), value);
    }

    private TextView text(LinearLayout target, String value, int sp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(12));
        target.addView(view);
        return view;
    }

    private Button button(LinearLayout target, String label, boolean primary, Runnable action) {
        Button view = new Button(getContext());
        view.setText(label);
        NativeStyle.button(view, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8));
        target.addView(view, params);
        // Clicks are ignored while busy. This guards both the send button and the back button
        // created through this helper.
        view.setOnClickListener(ignored -> {
            if (!busy) {
                action.run();
            }
        });
        return view;
    }

    private void message(String value, boolean error) {
        result.setText(value);
        result.setTextColor(error ? 0xffa62d2d : 0xff2457a7);
    }

    private void requestLink() {
        String value = address();
        // The trimmed address must match Patterns.EMAIL_ADDRESS. Otherwise the error is shown,
        // focus returns to the field and no request is made.
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            message("Revisa tu correo electrónico.", true);
            email.requestFocus();
            return;
        }
        JSONObject body;
        // JSONObject.put declares the checked JSONException, so building the body is wrapped and
        // any failure is reported as a form error.
        try {
            body = new JSONObject().put("email", value)
                    .put("redirectTo", "https://recovery.example/reset-password");
        } catch (JSONException error) {
            message("Revisa el correo e intenta nuevamente.", true);
            return;
        }
        InputMethodManager keyboard = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(email.getWindowToken(), 0);
        // The form is locked before the task is queued, so a second tap cannot start another
        // request.
        busy = true;
        email.setEnabled(false);
        send.setEnabled(false);
        message("Solicitando enlace…", false);
        worker.execute(() -> {
            Exception failure = null;
            try {
                api.request("POST", "/api/auth/request-password-reset", body, null);
            } catch (Exception error) {
                failure = error;
            }
            // failure is reassigned in the catch, so it is copied into an effectively final
            // variable the posted lambda can capture.
            Exception completed = failure;
            // post runs the callback on the view's UI thread. The destroyed check skips it if the
            // screen was torn down while the request ran.
            post(() -> {
                if (destroyed) {
                    return;
                }
                busy = false;
                email.setEnabled(true);
                send.setEnabled(true);
                if (completed == null) {
                    message(SENT, false);
                } else if (completed instanceof StockApi.Failure
                        && ((StockApi.Failure) completed).status == 429) {
                    message("Se realizaron varios intentos. Espera un momento antes de "
                            + "solicitar otro enlace.", true);
                } else {
                    message("No pudimos confirmar la solicitud. Revisa tu conexión y tu "
                            + "correo antes de volver a intentarlo. El correo escrito se "
                            + "conserva.", true);
                }
            });
        });
    }

    /**
     * Trimmed, so surrounding spaces are neither validated nor passed back to login.
     */
    String address() {
        return email.getText().toString().trim();
    }

    void leave() {
        if (busy) {
            Toast.makeText(getContext(), "Espera a que termine la solicitud.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The current address goes back to the login callback so it can carry over what the user
        // typed.
        login.accept(address());
    }

    /**
     * shutdownNow interrupts a running request and drops queued ones. Setting destroyed first
     * makes any callback that was already posted return without updating the views.
     */
    void destroy() {
        destroyed = true;
        worker.shutdownNow();
    }
}
