/*
 * Lists the payments recorded for one sale and lets the user void one that is still active. render
 * filters the shared "payments" rows by sale id, counts active and voided entries, sorts them with
 * the newest date first and adds them to the detail dialog twenty at a time behind a "show more"
 * button. Each active row closes that dialog and passes the payment to sales.reason. cancel reads
 * the payment again from the store through current and explains when it is gone or already voided.
 * Otherwise it previews the collected amount and the balance before and after voiding, requires a
 * reason, and returns a "cancelPayment" operation after confirming the payment is still active.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePaymentHistory {
    static void render(NativeSales sales, LinearLayout root, JSONObject sale, AlertDialog detail) {
        sales.text(root, "Abonos registrados", 18).setTypeface(null, Typeface.BOLD);
        List<JSONObject> payments = new ArrayList<>();
        // Every stored payment is scanned, not just the ones belonging to this sale.
        JSONArray source = sales.rows("payments");
        int activeCount = 0;
        // Walking backwards puts rows stored later first. Because List.sort is stable, payments
        // that share a date keep that order. Dates are compared as strings, and ISO dates such as
        // those written by LocalDate.toString sort chronologically.
        for (int index = source.length() - 1; index >= 0; index--) {
            JSONObject payment = source.optJSONObject(index);
            // Only non-null rows whose saleId matches this sale are kept. A voided payment stays
            // in the list but is left out of activeCount.
            if (payment != null && sale.optString("id").equals(payment.optString("saleId"))) {
                payments.add(payment);
                if (!payment.optBoolean("cancelled")) activeCount++;
            }
        }
        // Newest payment date first.
        payments.sort((first, second) -> second.optString("date").compareTo(first.optString("date")));
        if (payments.isEmpty()) {
            sales.text(root, "Todavía no hay abonos.", 14);
            return;
        }
        // For example, four payments with one voided show "3 vigentes · 1 anulados".
        sales.text(root, activeCount + " vigentes · " + (payments.size() - activeCount) + " anulados", 14).setTextColor(0xFF66788D);
        sales.text(root, "Los anulados se conservan como respaldo y no cuentan en el saldo.", 13).setTextColor(0xFF66788D);
        LinearLayout list = sales.col();
        // list is added to root before the more button, so each new page appended to list stays
        // above the button.
        root.addView(list);
        // The one-element array lets the render lambda advance the paging position between clicks.
        int[] shown = {0};
        Button more = sales.button(root, "Mostrar más abonos", false, () -> { });
        // Adds the next page of up to 20 payments.
        Runnable render = () -> {
            // With 45 payments, the first call adds rows 0 to 19, the next adds 20 to 39, and the
            // third adds 40 to 44 and hides the button.
            int end = Math.min(payments.size(), shown[0] + 20);
            for (int index = shown[0]; index < end; index++) {
            JSONObject payment = payments.get(index);
            boolean cancelled = payment.optBoolean("cancelled");
            LinearLayout row = NativeStyle.panel(list);
            sales.text(row, cancelled ? "Abono anulado" : "Abono vigente", 14).setTextColor(cancelled ? 0xFFAA3030 : 0xFF2457A7);
            sales.text(row, sales.money(payment.optLong("amount")), 22).setTypeface(null, Typeface.BOLD);
            sales.text(row, "Fecha del abono: " + NativeStyle.date(payment.optString("date")), 14);
            sales.text(row, "Medio: " + NativeSales.paymentName(payment.optString("method")), 14);
            sales.text(row, payment.optString("reference").trim().isEmpty() ? "Sin referencia" : "Referencia: " + payment.optString("reference"), 14);
            if (cancelled) {
                sales.text(row, payment.optString("cancelReason").trim().isEmpty()
                    ? "Motivo no registrado" : "Motivo de anulación: " + payment.optString("cancelReason"), 14);
            } else {
                // The detail dialog is closed before the payment is passed to sales.reason.
                Button cancel = sales.button(row, "Anular este abono", false, () -> { detail.dismiss(); sales.reason(sale, payment); });
                cancel.setTextColor(0xFFAA3030);
                cancel.setContentDescription("Anular abono de " + sales.money(payment.optLong("amount")) + " del " + NativeStyle.date(payment.optString("date")));
            }
            }
            shown[0] = end;
            more.setVisibility(end >= payments.size() ? View.GONE : View.VISIBLE);
        };
        more.setOnClickListener(view -> render.run());
        render.run();
    }

    /**
     * Looks up the stored row that has the same id as the given payment and belongs to this sale,
     * so callers see its current cancelled flag rather than an older copy. It returns null for a
     * null payment, an empty id or no match.
     */
    private static JSONObject current(NativeSales sales, JSONObject sale, JSONObject payment) {
        if (payment == null || payment.optString("id").isEmpty()) return null;
        JSONArray payments = sales.rows("payments");
        for (int index = 0; index < payments.length(); index++) {
            JSONObject item = payments.optJSONObject(index);
            if (item != null && payment.optString("id").equals(item.optString("id")) && sale.optString("id").equals(item.optString("saleId"))) return item;
        }
        return null;
    }

    static void cancel(Activity activity, NativeSales sales, JSONObject sale, JSONObject selectedPayment) {
        JSONObject payment = current(sales, sale, selectedPayment);
        // This covers a payment that was removed or moved to another sale, and one that was voided
        // after the list was drawn.
        if (payment == null || payment.optBoolean("cancelled")) {
            AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Revisa el abono")
                .setMessage(payment == null ? "El abono ya no está disponible para esta venta. Actualiza los datos." : "Este abono ya está anulado. Su motivo permanece en el historial.")
                .setPositiveButton("Entendido", null).create();
            alert.show();
            NativeStyle.dialog(alert);
            return;
        }
        LinearLayout root = sales.col();
        sales.text(root, sale.optString("customer").isEmpty() ? "Sin cliente registrado" : sale.optString("customer"), 19).setTypeface(null, Typeface.BOLD);
        sales.text(root, sale.optString("invoiceNumber").isEmpty() ? "Sin factura registrada" : "Factura: " + sale.optString("invoiceNumber"), 14);
        LinearLayout payload = NativeStyle.panel(root);
        sales.text(payload, "Abono a anular: " + sales.money(payment.optLong("amount")), 22).setTypeface(null, Typeface.BOLD);
        sales.text(payload, "Fecha del abono: " + NativeStyle.date(payment.optString("date")), 14);
        sales.text(payload, "Medio: " + NativeSales.paymentName(payment.optString("method")), 14);
        sales.text(payload, payment.optString("reference").trim().isEmpty() ? "Sin referencia" : "Referencia: " + payment.optString("reference"), 14);
        long paid = SalesMath.paid(sales.state(), sale.optString("id"), LocalDate.now(SalesMath.ZONE));
        LocalDate paymentDay = SalesMath.day(payment.optString("date"));
        // Only payments dated up to today count towards the collected amount.
        long afterPaid = paid - (paymentDay != null && !paymentDay.isAfter(LocalDate.now(SalesMath.ZONE)) ? payment.optLong("amount") : 0);
        LinearLayout before = NativeStyle.panel(root);
        sales.text(before, "Cobrado actual: " + sales.money(paid), 16);
        sales.text(before, "Cobrado después de anular: " + sales.money(afterPaid), 16);
        // The balance lines appear only for sales with credit tracking, and both are floored at
        // zero.
        if (sale.optJSONObject("credit") != null) {
            sales.text(before, "Saldo actual: " + sales.money(Math.max(0, sale.optLong("total") - paid)), 16);
            sales.text(before, "Saldo después de anular: " + sales.money(Math.max(0, sale.optLong("total") - afterPaid)), 20).setTypeface(null, Typeface.BOLD);
        }
        sales.text(root, "Solo se corrige el registro del abono. No se devuelve dinero, no se anula la venta y no cambian las existencias. El abono y su motivo quedarán en el historial.", 14);
        EditText reason = sales.field(root, "Motivo de anulación (obligatorio)", "", false);
        reason.setSingleLine(false); reason.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        reason.setMinLines(3); reason.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        reason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        sales.dialog("Anular abono", root, () -> {
            // The payment is looked up again at confirm time, so a voiding done elsewhere while
            // this form was open is refused.
            JSONObject stillActive = current(sales, sale, payment);
            if (stillActive == null || stillActive.optBoolean("cancelled")) throw new IllegalArgumentException("El abono cambió. Actualiza antes de anular.");
            if (sales.value(reason).isEmpty()) { reason.setError("Indica el motivo de la anulación."); reason.requestFocus(); throw new IllegalArgumentException("Indica el motivo de la anulación."); }
            // getString cannot fail here, because current only matches payments that have a
            // non-empty id.
            return sales.operation("cancelPayment", sale).put("paymentId", payment.getString("id")).put("reason", sales.value(reason));
        });
        sales.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar anulación");
    }
}
