/*
 * Builds the business-profile form inside a NativeSales dialog, with the name field up front and
 * folded optional fiscal and contact sections. The fields are prefilled from the current profile.
 * Each EditText is kept in a LinkedHashMap by its JSON key. The save callback collects every
 * trimmed value, checks the name and email, and returns {"profile": {...}} to dialogAt together
 * with the /api/company-profile path.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeCompanyProfile {
    static void open(Activity activity, NativeSales sales) {
        JSONObject business = sales.business(), profile = business.optJSONObject("profile");
        LinearLayout column = sales.col();
        // A missing profile means first-time setup, which selects this wording and the "Preparar
        // mi empresa" title.
        sales.text(column, profile == null ? "Solo necesitas el nombre de tu negocio para comenzar. Los demás datos son opcionales." : "Estos datos identifican tu negocio. Tus productos, ventas y arriendos se conservan.", 14);
        LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        add(sales, column, fields, profile, "name", "Nombre del negocio", 160);
        LinearLayout fiscal = NativeStyle.fold(column, "RUT y giro · opcional", false);
        add(sales, fiscal, fields, profile, "rut", "RUT", 250); add(sales, fiscal, fields, profile, "giro", "Giro", 250);
        LinearLayout contact = NativeStyle.fold(column, "Dirección y contacto · opcional", false);
        for (String[] field : new String[][]{{"address","Dirección"},{"commune","Comuna"},{"city","Ciudad"},{"phone","Teléfono"},{"email","Correo de contacto"}})
            add(sales, contact, fields, profile, field[0], field[1], 250);
        sales.text(column, "Son datos de tu negocio. Guardarlos no verifica información tributaria ni emite documentos.", 13);
        sales.dialogAt("/api/company-profile", profile == null ? "Preparar mi empresa" : "Editar datos de empresa", column, () -> {
            JSONObject next = new JSONObject();
            // Every field is included even when empty, in insertion order.
            for (Map.Entry<String, EditText> entry : fields.entrySet()) next.put(entry.getKey(), entry.getValue().getText().toString().trim());
            // These IllegalArgumentException messages are worded for the user.
            if (next.getString("name").isEmpty()) throw new IllegalArgumentException("Escribe el nombre de tu negocio.");
            // An empty email is allowed; otherwise it must match Patterns.EMAIL_ADDRESS.
            String email = next.getString("email"); if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) throw new IllegalArgumentException("Revisa el correo de contacto o déjalo vacío.");
            return new JSONObject().put("profile", next);
        });
    }
    private static void add(NativeSales sales, LinearLayout column, Map<String, EditText> fields, JSONObject profile, String key, String label, int maximum) {
        // JSONObject.isNull is true for both a missing key and JSON null, and either one prefills
        // an empty string.
        EditText field = sales.field(column, label, profile != null && !profile.isNull(key) ? profile.optString(key) : "", false);
        field.setContentDescription(label); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        // Phone and email get matching keyboards; the name is capped at 160 characters and the
        // others at 250.
        if (key.equals("phone")) field.setInputType(InputType.TYPE_CLASS_PHONE); if (key.equals("email")) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fields.put(key, field);
    }
}
