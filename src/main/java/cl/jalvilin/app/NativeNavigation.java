/*
 * Defines the ten app pages with their display labels, icon keys and descriptions, and stores per
 * company the three pages used as bottom shortcuts. The choice is kept in the "navigation"
 * SharedPreferences file as a JSON array under the company key. selected reads and validates it,
 * falling back to DEFAULT, and save refuses anything valid rejects. edit builds a dialog with
 * three spinners whose positions index PAGES, writes the choice through save and runs the given
 * callback only after a successful save.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;

final class NativeNavigation {
    /**
     * Order matters: spinner positions in edit index straight into this array, and "Restaurar"
     * selects positions 0 to 2, which are exactly the DEFAULT pages.
     */
    static final String[] PAGES = {
            "Inicio", "Inventario", "Ventas", "Arriendos", "Catálogo",
            "Pedidos", "Resumen", "Abastecimientos", "Cotizaciones", "Gastos"
    };
    /**
     * selected returns a clone, so a caller changing the returned array never alters this
     * constant.
     */
    static final String[] DEFAULT = {"Inicio", "Inventario", "Ventas"};

    /**
     * Only three pages get a different display name; every other key is shown as it is.
     */
    static String label(String page) {
        return page.equals("Inicio") ? "Mi negocio" : page.equals("Ventas") ? "Mis ventas" : page.equals("Resumen") ? "Resumen e informes" : page;
    }

    static String icon(String page) {
        switch (page) {
            case "Inicio": return "home";
            case "Inventario": return "inventory";
            // Several pages share the "sales" icon key, and an unknown name gets "more".
            case "Ventas": case "Gastos": case "Cotizaciones": case "Abastecimientos": return "sales";
            case "Arriendos": return "rental";
            case "Pedidos": return "orders";
            case "Catálogo": return "catalog";
            case "Resumen": return "chart";
            default: return "more";
        }
    }

    static String description(String page) {
        switch (page) {
            case "Inicio": return "Ventas, productos y reposición de tu negocio";
            case "Inventario": return "Consulta productos, existencias y movimientos";
            case "Ventas": return "Registra ventas y revisa sus cobros";
            case "Arriendos": return "Gestiona entregas y devoluciones";
            case "Catálogo": return "Personaliza y comparte tu vitrina";
            case "Pedidos": return "Revisa las solicitudes de tus clientes";
            case "Resumen": return "Consulta gráficos y resultados estimados";
            case "Cotizaciones": return "Consulta propuestas guardadas para tus clientes";
            case "Gastos": return "Consulta gastos vigentes y anulados";
            case "Abastecimientos": return "Registra compras por encargo, comprobantes y costos asociados";
            default: return "";
        }
    }

    /**
     * Valid means exactly three entries, no duplicates and each one a known page; for example
     * {"Inicio", "Ventas", "Ventas"} fails because the set has size 2.
     */
    static boolean valid(String[] pages) {
        return pages.length == 3 && new HashSet<>(Arrays.asList(pages)).size() == 3
                && Arrays.asList(PAGES).containsAll(Arrays.asList(pages));
    }

    static String[] selected(Context context, String companyKey) {
        try {
            // A missing key yields "[]", which parses to an empty array and fails valid, so a
            // company with no saved choice gets DEFAULT.
            JSONArray saved = new JSONArray(context.getSharedPreferences("navigation", Context.MODE_PRIVATE).getString(companyKey, "[]"));
            String[] pages = new String[saved.length()];
            for (int index = 0; index < pages.length; index++) pages[index] = saved.getString(index);
            if (valid(pages)) return pages;
        } catch (Exception ignored) {}
        return DEFAULT.clone();
    }

    static void save(Context context, String companyKey, String[] pages) {
        // The message is what edit shows in its error line.
        if (!valid(pages)) throw new IllegalArgumentException("Elige tres funciones distintas.");
        context.getSharedPreferences("navigation", Context.MODE_PRIVATE).edit()
                .putString(companyKey, new JSONArray(Arrays.asList(pages)).toString()).apply();
    }

    static void edit(Activity activity, String companyKey, Runnable saved) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(NativeStyle.dp(activity, 20), NativeStyle.dp(activity, 12), NativeStyle.dp(activity, 20), NativeStyle.dp(activity, 12));
        TextView intro = new TextView(activity);
        intro.setTextSize(14);
        intro.setTextColor(0xff66788d);
        intro.setPadding(0, 0, 0, NativeStyle.dp(activity, 16));
        intro.setText("Elige los tres accesos inferiores y su orden. Se guardan para esta empresa en este teléfono; las demás herramientas siguen en Más funciones.");
        layout.addView(intro);

        Spinner[] spinners = new Spinner[3];
        // The current choice is always valid, so indexOf below finds every entry and never returns
        // -1.
        String[] current = selected(activity, companyKey);
        // labels runs parallel to PAGES, so a spinner position maps back to the same PAGES index.
        String[] labels = Arrays.stream(PAGES).map(NativeNavigation::label).toArray(String[]::new);
        for (int index = 0; index < 3; index++) {
            TextView label = new TextView(activity);
            label.setText("Acceso " + (index + 1));
            label.setTextSize(14);
            label.setTextColor(0xff203650);
            label.setPadding(0, NativeStyle.dp(activity, 8), 0, NativeStyle.dp(activity, 6));
            layout.addView(label);
            Spinner spinner = new Spinner(activity);
            spinner.setContentDescription("Acceso " + (index + 1));
            spinner.setBackground(NativeStyle.shape(activity, Color.WHITE, 10, true));
            spinner.setPadding(NativeStyle.dp(activity, 10), 0, NativeStyle.dp(activity, 10), 0);
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            spinner.setSelection(Arrays.asList(PAGES).indexOf(current[index]));
            layout.addView(spinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeStyle.dp(activity, 52)));
            spinners[index] = spinner;
        }
        TextView error = new TextView(activity);
        error.setTextColor(0xffa62d2d);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        // Neutral and positive get null listeners here and real ones after show(), so pressing
        // them does not dismiss the dialog automatically; an invalid choice keeps it open with the
        // error shown.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Personalizar accesos")
                .setView(scroll).setNegativeButton("Cancelar", null).setNeutralButton("Restaurar", null)
                .setPositiveButton("Aplicar", null).create();
        dialog.show();
        NativeStyle.dialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
            // Restaurar only resets the spinners to Inicio, Inventario and Ventas; nothing is
            // saved until Aplicar.
            for (int index = 0; index < 3; index++) spinners[index].setSelection(index);
            error.setText("");
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String[] pages = new String[3];
            // Duplicate choices are not blocked in the spinners; they reach save, which throws,
            // and its message lands in the error line.
            for (int index = 0; index < 3; index++) pages[index] = PAGES[spinners[index].getSelectedItemPosition()];
            try {
                save(activity, companyKey, pages);
                dialog.dismiss();
                saved.run();
            } catch (IllegalArgumentException invalid) {
                error.setText(invalid.getMessage());
            }
        });
    }
}
