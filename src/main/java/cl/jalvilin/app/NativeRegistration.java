/*
 * Builds a self-registration form in code and submits sign-up and resend-verification requests
 * through StockApi on a single background thread. Every network call goes through send, which sets
 * busy, disables the inputs, runs the request off the main thread and posts the outcome back with
 * View.post. A successful sign-up records submittedEmail, hides the form column and shows the
 * confirmation column, whose resend button reuses that address. While busy is set, leave and all
 * buttons ignore input, and destroy stops late results from touching the views.
 */
package cl.jalvilin.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native self-registration form. After sign-up it shows the e-mail confirmation step and can resend
 * the verification e-mail.
 */
final class NativeRegistration extends ScrollView {
    private final StockApi api;
    private final BiConsumer<String, String> login;
    /**
     * A single thread runs requests one at a time, away from the main thread; destroy shuts it
     * down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinearLayout form;
    private final LinearLayout confirmation;
    private final EditText name;
    private final EditText email;
    private final EditText password;
    private final EditText repeat;
    private final Button submit;
    private final Button resend;
    private final TextView result;
    /**
     * Set by send before a request starts and cleared only on the main thread when the result
     * arrives; button clicks and leave check it to block overlapping requests.
     */
    private boolean busy;
    /**
     * Once destroy sets this, results that arrive later are dropped instead of updating the
     * detached views.
     */
    private boolean destroyed;
    /**
     * Stays empty until a sign-up succeeds; resend sends it, and leave uses it to choose both the
     * address and the notice it passes on.
     */
    private String submittedEmail = "";

    NativeRegistration(Context context, StockApi api, String initialEmail, BiConsumer<String, String> login) {
        super(context);
        this.api = api;
        this.login = login;
        setFillViewport(true);
        LinearLayout root = column();
        root.setPadding(dp(22), dp(24), dp(22), dp(24));
        addView(root);

        text(root, "BETA GRATUITA · MISMA CUENTA WEB Y APP", 12, -14395481);
        text(root, "Crea tu cuenta", 28, -14666160);
        text(root, "Prueba Almacena gratis, sin tarjeta. Confirma tu correo para empezar. RUT, giro y dirección pueden esperar.",
                15, -10061683);
        // form must be assigned before the field calls below, because field always adds its label
        // and input to form.
        form = column();
        root.addView(form);
        name = field("Nombre del negocio", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 160);
        email = field("Correo electrónico", initialEmail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        email.setAutofillHints("emailAddress");
        password = field("Contraseña", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
        repeat = field("Repite la contraseña", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128);
        // With saving off, the view's state is not written into saved instance state, so the
        // passwords are not restored after a recreation.
        password.setSaveEnabled(false);
        repeat.setSaveEnabled(false);
        password.setAutofillHints("newPassword");
        repeat.setAutofillHints("newPassword");
        text(form, "Usa al menos 10 caracteres. Almacena no guarda tu contraseña en el teléfono.", 13, -10061683);
        CheckBox show = new CheckBox(context);
        show.setText("Mostrar contraseñas");
        show.setMinHeight(dp(48));
        form.addView(show);
        show.setOnCheckedChangeListener((view, checked) -> {
            for (EditText field : new EditText[]{password, repeat}) {
                // A null transformation shows plain text, and the password transformation masks it
                // again; the cursor is then moved back to the end of the text.
                field.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
                field.setSelection(field.length());
            }
        });
        submit = button(form, "Crear mi cuenta", true, this::signup);

        confirmation = column();
        confirmation.setVisibility(GONE);
        root.addView(confirmation);
        text(confirmation, "Confirma tu correo", 22, -14666160);
        text(confirmation, "Revisa tu bandeja de entrada y spam. Abre el enlace de Almacena para confirmar tu cuenta y después vuelve aquí para iniciar sesión.",
                15, -10061683);
        resend = button(confirmation, "Reenviar confirmación", false, this::resend);
        // result sits in root, outside both columns, so messages stay visible after the form is
        // swapped for the confirmation step.
        result = text(root, "", 14, -14395481);
        // A polite live region lets screen readers announce each new status or error message set
        // by message.
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        button(root, "Volver a iniciar sesión", false, this::leave);
        text(root, "Tu administración es privada. Solo el catálogo que actives será público.", 13, -10061683);
        button(root, "Política de privacidad", false, () -> {
            try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://almacena.example/privacidad")));
            } catch (ActivityNotFoundException ignored) {
                message("Puedes leer la política de privacidad en almacena.example/privacidad.", false);
            }
        });
    }

    private int dp(int value) { return NativeStyle.dp(getContext(), value); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(LinearLayout parent, String value, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(10));
        parent.addView(view);
        return view;
    }

    /**
     * Always adds to form, whatever column is current; maxLength is enforced while typing by a
     * LengthFilter, so longer input is cut off rather than rejected.
     */
    private EditText field(String labelText, String defaultValue, int inputType, int maxLength) {
        text(form, labelText, 14, -14666160);
        EditText field = new EditText(getContext());
        field.setContentDescription(labelText);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(defaultValue);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        NativeStyle.input(field);
        form.addView(field);
        return field;
    }

    private Button button(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        NativeStyle.button(button, primary);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(8), 0, dp(8));
        parent.addView(button, params);
        button.setOnClickListener(view -> {
            // Clicks are dropped while a request is running, so one tap cannot start a second
            // sign-up or resend.
            if (!busy) action.run();
        });
        return button;
    }

    private void message(String value, boolean error) {
        result.setText(value);
        // The error flag only chooses between two text colours; the text is replaced either way.
        result.setTextColor(error ? -5886675 : -14395481);
    }

    /**
     * Checks run in order and stop at the first failure, which shows a message and moves focus to
     * the offending field. Name and e-mail are trimmed but the password is not, so spaces count
     * toward the minimum: nine letters plus a trailing space is 10 characters and passes.
     */
    private void signup() {
        String business = name.getText().toString().trim();
        String account = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (business.isEmpty()) { message("Escribe el nombre de tu negocio.", true); name.requestFocus(); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(account).matches()) { message("Revisa tu correo electrónico.", true); email.requestFocus(); return; }
        if (secret.length() < 10) { message("Usa una contraseña de al menos 10 caracteres.", true); password.requestFocus(); return; }
        if (!secret.equals(repeat.getText().toString())) { message("Las contraseñas deben coincidir.", true); repeat.requestFocus(); return; }
        try {
            JSONObject body = new JSONObject().put("name", business).put("email", account).put("password", secret)
                    .put("callbackURL", "https://almacena.example/login?verified=1");
            // The keyboard is hidden before sending so it does not cover the status message or the
            // confirmation step.
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(password.getWindowToken(), 0);
            send("/api/auth/sign-up/email", body, () -> {
                // Runs only after the request succeeds: the address is stored for resend and
                // leave, the password fields are cleared, and the view scrolls to the top so the
                // confirmation step is seen.
                submittedEmail = account;
                password.setText("");
                repeat.setText("");
                form.setVisibility(GONE);
                confirmation.setVisibility(VISIBLE);
                message("Revisa el correo de " + submittedEmail + " antes de iniciar sesión.", false);
                scrollTo(0, 0);
            });
        } catch (JSONException caught) {
            // JSONObject.put only throws here for values it cannot store, so this branch is a
            // fallback message rather than a network error.
            message("Revisa los datos e intenta nuevamente.", true);
        }
    }

    private void resend() {
        try {
            // Always sends submittedEmail rather than the current field, and the resend button is
            // only visible after a successful sign-up has set it.
            send("/api/auth/send-verification-email",
                    new JSONObject().put("email", submittedEmail)
                            .put("callbackURL", "https://almacena.example/login?verified=1"),
                    () -> message("Si corresponde, recibirás un correo de confirmación. Revisa también spam.", false));
        } catch (JSONException caught) {
            message("No pudimos preparar la solicitud.", true);
        }
    }

    private void send(String path, JSONObject body, Runnable onSuccess) {
        busy = true;
        // All inputs and both action buttons are disabled until the result is posted back, in
        // addition to the busy check on clicks.
        for (EditText field : new EditText[]{name, email, password, repeat}) field.setEnabled(false);
        submit.setEnabled(false);
        resend.setEnabled(false);
        message("Procesando…", false);
        worker.execute(() -> {
            Exception failure = null;
            // Any exception, including StockApi.Failure, is captured and not thrown, so the UI is
            // always re-enabled afterwards.
            try { api.request("POST", path, body, null); } catch (Exception caught) { failure = caught; }
            Exception finalFailure = failure;
            // post runs the block on the main thread, the only place views may be changed; the
            // destroyed check comes first because the view may have been torn down while the
            // request ran.
            post(() -> {
                if (destroyed) return;
                busy = false;
                for (EditText field : new EditText[]{name, email, password, repeat}) field.setEnabled(true);
                submit.setEnabled(true);
                resend.setEnabled(true);
                // A StockApi.Failure shows its own message; any other exception shows a generic
                // hint that the typed data is kept, since the fields are not cleared on failure.
                if (finalFailure == null) onSuccess.run();
                else message(finalFailure instanceof StockApi.Failure
                        ? finalFailure.getMessage()
                        : "No pudimos confirmar la solicitud. Revisa tu conexión y tu correo antes de volver a intentarlo. Lo escrito se conserva.", true);
            });
        });
    }

    void leave() {
        if (busy) { Toast.makeText(getContext(), "Espera a que termine la solicitud.", Toast.LENGTH_SHORT).show(); return; }
        // Before sign-up the trimmed typed address is passed with an empty notice; afterwards the
        // submitted address is passed with a reminder to confirm it first.
        login.accept(submittedEmail.isEmpty() ? email.getText().toString().trim() : submittedEmail,
                submittedEmail.isEmpty() ? "" : "Confirma tu correo antes de iniciar sesión.");
    }

    void destroy() {
        destroyed = true;
        password.setText("");
        repeat.setText("");
        // shutdownNow interrupts a running request and discards queued ones; a result that is
        // still posted is ignored because destroyed is already true.
        worker.shutdownNow();
    }
}
