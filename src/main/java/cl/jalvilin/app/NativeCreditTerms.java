/*
 * Form for a sale's collection follow-up: customer, invoice and payment method, plus no follow-up
 * or a 30, 60 or 90 day term from an emission date. It sends the "credit" operation to
 * /api/sales, with credit {days, issuedOn} or null to remove the term.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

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
        Spinner days = NativeSimpleSupply.term(activity, sales, p, credit == null ? 0 : credit.optInt("days") / 30, issued);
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
}
