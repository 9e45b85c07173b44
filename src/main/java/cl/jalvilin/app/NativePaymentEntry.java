/*
 * Opens a form for recording money already received against a credit sale. It first works out the
 * collected amount and the pending balance, and shows a simple alert instead when the sale is
 * voided, has no credit tracking, has nothing left to pay or has no usable issue date. Otherwise
 * it builds amount, date, method and reference fields, and the shared amount helper re-checks the
 * amount on every keystroke. On confirmation it checks the sale and the date again and returns a
 * "payment" operation built by sales.operation.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONObject;

final class NativePaymentEntry {
    static void open(Activity activity, NativeSales sales, JSONObject sale) {
        LocalDate today = LocalDate.now(SalesMath.ZONE);
        JSONObject credit = sale.optJSONObject("credit");
        // The balance is fixed for the life of this form. For example, a total of 100000 with
        // 40000 collected as of today gives a balance of 60000.
        long paid = SalesMath.paid(sales.state(), sale.optString("id"), today), balance = sale.optLong("total") - paid;
        LocalDate issued = credit == null ? null : SalesMath.day(credit.optString("issuedOn"));
        // The checks run in this order, and the first one that fails supplies the message. An
        // empty string means every check passed, which also guarantees that issued is non-null for
        // the date picker and the confirm step below.
        String block = sale.optBoolean("undone") ? "No puedes registrar abonos en una venta anulada."
            : credit == null ? "Activa primero el seguimiento de cobro desde Factura y cobros."
            : balance <= 0 ? "Esta venta ya no tiene saldo pendiente."
            : (issued != null && !issued.isAfter(today)) ? ""
            : "Revisa la fecha de emisión antes de registrar un abono.";
        if (!block.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("No se puede registrar el abono")
                .setMessage(block).setPositiveButton("Entendido", null).create();
            dialog.show();
            NativeStyle.dialog(dialog);
            return;
        }
        LinearLayout root = sales.col();
        sales.text(root, sale.optString("customer").isEmpty() ? "Sin cliente registrado" : sale.optString("customer"), 19).setTypeface(null, Typeface.BOLD);
        sales.text(root, "Factura: " + sale.optString("invoiceNumber"), 14);
        LinearLayout summary = NativeStyle.panel(root);
        sales.text(summary, "Venta: " + sales.money(sale.optLong("total")), 15);
        sales.text(summary, "Cobrado: " + sales.money(paid), 15);
        sales.text(summary, "Saldo pendiente: " + sales.money(balance), 20).setTypeface(null, Typeface.BOLD);

        EditText amount = sales.field(root, "Monto en pesos", "", true);
        TextView balancePreview = sales.text(root, "Ingresa el monto recibido para revisar el saldo.", 17);
        balancePreview.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Filling in the field fires the text watcher, so the preview immediately shows a balance
        // of zero.
        sales.button(root, "Completar saldo", false, () -> amount.setText(Long.toString(balance)));
        // This validation passes focus false, so typing never moves focus or leaves an error on
        // the field. Any rejection, including an empty field, only turns the preview into grey
        // hint text.
        Runnable refreshBalance = () -> {
            amount.setError(null);
            try {
                long after = balance - amount(sales, amount, balance, false);
                balancePreview.setText("Saldo después del abono: " + sales.money(after));
                balancePreview.setTextColor(0xFF2457A7);
            } catch (Exception exception) {
                balancePreview.setText("Ingresa un monto entero mayor que cero y dentro del saldo pendiente.");
                balancePreview.setTextColor(0xFF66788D);
            }
        };
        amount.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { refreshBalance.run(); }
            @Override public void afterTextChanged(Editable text) { }
        });

        // The date is held in a one-element array so the picker callback can replace it while the
        // lambdas still capture an effectively final variable.
        LocalDate[] paymentDate = {today};
        // The button is created with an empty action because the real listener below has to refer
        // to dateButton itself.
        Button dateButton = sales.button(root, "Fecha del abono · " + NativeStyle.date(today.toString()), false, () -> { });
        dateButton.setContentDescription("Elegir fecha del abono");
        dateButton.setOnClickListener(view -> {
            DatePickerDialog picker = new DatePickerDialog(activity, (datePicker, year, month, day) -> {
                // DatePickerDialog counts months from zero, hence the +1 here and the -1 when the
                // picker is seeded.
                paymentDate[0] = LocalDate.of(year, month + 1, day);
                dateButton.setText("Fecha del abono · " + NativeStyle.date(paymentDate[0].toString()));
            }, paymentDate[0].getYear(), paymentDate[0].getMonthValue() - 1, paymentDate[0].getDayOfMonth());
            // Only dates between the invoice issue date and today can be picked.
            picker.getDatePicker().setMinDate(issued.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            picker.getDatePicker().setMaxDate(today.atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            picker.show();
        });

        // These labels must stay in the same order as NativeSales.METHODS, because the selected
        // position indexes that array when the operation is built.
        Spinner method = sales.choice(root, "Medio del abono", new String[] {"Transferencia", "Efectivo", "Tarjeta", "Otro"}, 0);
        method.setContentDescription("Medio del abono");
        EditText reference = sales.field(root, "Referencia (opcional)", "", false);
        reference.setFilters(new InputFilter[] { new InputFilter.LengthFilter(250) });
        sales.text(root, "Registra solo dinero que ya recibiste. Esto no cobra al cliente ni procesa pagos; tampoco crea otra venta ni modifica productos.", 13).setTextColor(0xFF66788D);
        // The id is generated once when the form opens, so every confirm attempt from this form
        // carries the same payment id.
        String paymentId = UUID.randomUUID().toString();
        sales.dialog("Registrar abono", root, () -> {
            // Validating with focus true marks the field and brings it into view before the
            // exception rejects the confirmation.
            long value = amount(sales, amount, balance, true);
            // The same sale object is checked again at confirm time, because its voided or credit
            // state may have changed while the form was open.
            if (sale.optBoolean("undone") || sale.optJSONObject("credit") == null) throw new IllegalArgumentException("La venta cambió. Actualiza antes de registrar el abono.");
            // Today is read again so the upper bound follows the clock at confirmation, not the
            // moment the form opened.
            LocalDate currentToday = LocalDate.now(SalesMath.ZONE);
            if (paymentDate[0].isBefore(issued) || paymentDate[0].isAfter(currentToday)) throw new IllegalArgumentException("La fecha debe estar entre la emisión de la factura y hoy.");
            return sales.operation("payment", sale).put("paymentId", paymentId).put("amount", value).put("date", paymentDate[0].toString())
                .put("method", NativeSales.METHODS[method.getSelectedItemPosition()]).put("reference", sales.value(reference));
        });
        sales.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar abono");
    }

    /**
     * Parses the field through sales.number and accepts only whole amounts above zero and no
     * larger than balance, returning them as a long. Every failure, including a parse exception,
     * becomes one IllegalArgumentException with the same message. For example, with a balance of
     * 60000, "60000" returns 60000, while "0", "1500.5" and "60001" all throw. When focus is true
     * it also sets the field error, focuses the field and, in a posted step, scrolls the whole
     * field onto the screen.
     */
    private static long amount(NativeSales sales, EditText amount, long balance, boolean focus) {
        try {
            double value = sales.number(amount);
            // Whole positive amounts within the balance and the range a double holds exactly.
            if (!Double.isFinite(value) || value <= 0 || value != Math.rint(value) || value > balance || value > 9_007_199_254_740_991d) throw new IllegalArgumentException();
            return (long) value;
        } catch (Exception exception) {
            if (focus) {
                amount.setError("Ingresa un monto entero mayor que cero y no superior al saldo pendiente.");
                amount.requestFocus();
                amount.post(() -> amount.requestRectangleOnScreen(new Rect(0, 0, amount.getWidth(), amount.getHeight()), false));
            }
            throw new IllegalArgumentException("Ingresa un monto entero mayor que cero y no superior al saldo pendiente.");
        }
    }
}
