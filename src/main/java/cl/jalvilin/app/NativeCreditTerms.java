/*
 * Form for a sale's collection follow-up: customer, invoice and payment method, plus no follow-up
 * or a 30, 60 or 90 day term from an emission date. It sends the "credit" operation to
 * /api/sales, with credit {days, issuedOn} or null to remove the term. term builds the follow-up
 * choice, the emission date and the live due date, and the detailed supply form reuses it.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;

import org.json.JSONObject;

final class NativeCreditTerms {
    static void open(Activity activity, NativeSales sales, JSONObject sale) {
        LinearLayout p = sales.col();
        EditText customer = NativeSimpleSupply.field(sales, p, "Cliente", 160);
        customer.setText(sale.optString("customer"));
        EditText invoice = NativeSimpleSupply.field(sales, p, "Número de factura", 60);
        invoice.setText(sale.optString("invoiceNumber"));
        // "" comes first for "Sin especificar"; a stored method missing from the list shows the
        // first entry.
        String[] values = { "", "transferencia", "efectivo", "tarjeta", "otro" };
        Spinner method = sales.choice(p, "Medio de pago", new String[] { "Sin especificar", "Transferencia", "Efectivo", "Tarjeta", "Otro" },
            Arrays.asList(values).indexOf(sale.optString("paymentMethod")));
        JSONObject credit = sale.optJSONObject("credit");
        LocalDate stored = credit == null ? null : SalesMath.day(credit.optString("issuedOn"));
        LocalDate[] issued = { stored == null ? LocalDate.now(SalesMath.ZONE) : stored };
        Spinner days = term(activity, sales, p, credit == null ? 0 : credit.optInt("days") / 30, issued);
        sales.text(p, "Son referencias de esta venta. Guardar no cambia productos, cantidades, precios, descuento ni total. El medio de pago no registra un abono.", 13)
            .setTextColor(0xFF66788D);
        sales.dialog("Condición de crédito", p, () -> {
            int term = days.getSelectedItemPosition();
            if (term > 0) {
                String message = "Una venta a crédito necesita cliente y factura.";
                if (sales.value(customer).isEmpty()) throw NativeSimpleSupply.invalid(customer, message);
                if (sales.value(invoice).isEmpty()) throw NativeSimpleSupply.invalid(invoice, message);
                if (issued[0].isAfter(LocalDate.now(SalesMath.ZONE))) throw new IllegalArgumentException("La emisión no puede tener una fecha futura.");
            }
            return sales.operation("credit", sale).put("customer", sales.value(customer))
                .put("invoiceNumber", sales.value(invoice)).put("paymentMethod", values[method.getSelectedItemPosition()])
                .put("credit", term == 0 ? JSONObject.NULL : new JSONObject().put("days", term * 30).put("issuedOn", issued[0].toString()));
        });
    }

    /**
     * Adds the "Seguimiento" choice (index times 30 days, 0 for none), a live due date and the
     * emission date button, which writes the picked day into issued[0]. Returns the choice.
     */
    static Spinner term(Activity activity, NativeSales s, LinearLayout p, int selected, LocalDate[] issued) {
        Spinner days = s.choice(p, "Seguimiento", new String[] { "Sin seguimiento", "30 días", "60 días", "90 días" }, selected);
        TextView due = s.text(p, "", 16);
        due.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Runnable update = () -> due.setText(days.getSelectedItemPosition() == 0 ? "Sin seguimiento: no se registra un abono."
            : "Vencimiento: " + NativeStyle.date(issued[0].plusDays(days.getSelectedItemPosition() * 30L).toString()));
        NativeSimpleSupply.dateButton(activity, s, p, "Emisión", issued, update);
        days.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { update.run(); }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        update.run();
        return days;
    }
}
