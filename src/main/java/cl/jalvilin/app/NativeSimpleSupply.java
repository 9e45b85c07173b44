/*
 * Builds the Android form for recording a supply delivery as a single purchase total and a sale
 * total, with an optional associated expense and an optional invoice follow-up term, and turns it
 * into a "createSupply" JSON payload. open lays out the sections in order, wires text watchers
 * that recompute a live cost and margin summary, and hands a validating payload builder to the
 * dialog that NativeSales shows. The helpers share one error path: amount and invalid raise
 * IllegalArgumentException carrying the message the user sees, and can mark and focus the field at
 * fault. Chosen dates live in single-element arrays read by the date pickers, the due-date text
 * and the payload builder.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSimpleSupply {
    /**
     * The order at the end matters: receipt.dialog and the positive button text are set only after
     * ui.dialog(title, body, builder) has run, so they read the dialog that call created.
     */
    static void open(Activity owner, NativeSales ui) {
        LinearLayout body = ui.col();
        TextView intro = ui.text(body, "Registro simple · total de la compra", 19);
        intro.setTypeface(null, Typeface.BOLD);
        TextView help = ui.text(body, "Registra lo comprado para un cliente sin detallar cada artículo. No crea productos ni cambia el inventario.", 14);
        help.setTextColor(0xFF66788D);

        LinearLayout entrega = section(ui, body, "1. Cliente y entrega");
        EditText customer = field(ui, entrega, "Cliente o embarcación", 160);
        // Single-element arrays so the date pickers can update the chosen dates from lambdas
        final LocalDate[] entregaAt = { LocalDate.now(SalesMath.ZONE) };
        // Emission starts on the delivery date but lives in its own array, so later moving the
        // delivery date does not move the emission date.
        final LocalDate[] emisionAt = { entregaAt[0] };
        // No follow-up action is needed here, because the delivery date is only read when the form
        // is submitted.
        dateButton(owner, ui, entrega, "Entrega", entregaAt, () -> {});

        LinearLayout compra = section(ui, body, "2. Compra y comprobante");
        EditText purchaseDescription = field(ui, compra, "Descripción de la compra", 160);
        EditText supplier = field(ui, compra, "Proveedor · opcional", 160);
        EditText purchaseTotal = ui.field(compra, "Total de compra en pesos", "", true);
        TextView purchaseHint = ui.text(compra, "Ingresa el total de la boleta o factura. El comprobante se adjunta como respaldo; su importe no se lee automáticamente.", 13);
        purchaseHint.setTextColor(0xFF66788D);
        // The draft's loading flag later blocks both switching to the detailed form and
        // submitting.
        NativeSupplyReceipt.Draft receipt = ui.receiptManager().control(compra);

        LinearLayout venta = section(ui, body, "3. Venta al cliente");
        EditText sale = ui.field(venta, "Total de venta en pesos", "", true);
        TextView saleHint = ui.text(venta, "Lo que cobrarás por toda la entrega. Usa la misma base de impuestos para compra, venta y gastos.", 13);
        saleHint.setTextColor(0xFF66788D);

        LinearLayout gastoCard = NativeStyle.fold(body, "Gasto asociado · opcional", false);
        TextView gastoHint = ui.text(gastoCard, "Solo costos adicionales, como transporte. No repitas el total de compra. El gasto aparecerá también en Gastos.", 13);
        gastoHint.setTextColor(0xFF66788D);
        EditText expenseAmount = ui.field(gastoCard, "Transporte u otro gasto en pesos", "", true);
        EditText expenseDescription = field(ui, gastoCard, "Descripción del gasto", 250);

        LinearLayout resumen = section(ui, body, "Resumen de esta entrega");
        TextView compraResumen = ui.text(resumen, "", 15);
        TextView gastoResumen = ui.text(resumen, "", 15);
        TextView costoResumen = ui.text(resumen, "", 16);
        TextView saleResumen = ui.text(resumen, "", 16);
        TextView result = ui.text(resumen, "", 21);
        result.setTypeface(null, Typeface.BOLD);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Purchase and sale must be positive, while a blank expense counts as 0. Fields are not
        // marked here, so typing never shows field errors. Any failure, including overflow in
        // addExact, clears the lines and shows the prompt instead. For example, purchase 100000,
        // expense 15000 and sale 140000 give a cost of 115000 and a result of 25000.
        Runnable calculate = () -> {
            try {
                long purchase = amount(ui, purchaseTotal, false, true, false);
                long expense = amount(ui, expenseAmount, true, false, false);
                long income = amount(ui, sale, false, true, false);
                long total = Math.addExact(purchase, expense);
                compraResumen.setText("Compra: " + ui.money(purchase));
                gastoResumen.setText("Gastos asociados: " + ui.money(expense));
                costoResumen.setText("Costo de esta entrega: " + ui.money(total));
                saleResumen.setText("Venta: " + ui.money(income));
                long margin = income - total;
                result.setText("Resultado estimado: " + ui.money(margin));
                // Only a sale below cost turns the result red, so a sale of 110000 against a cost
                // of 115000 shows -5000 in red, while break-even stays blue.
                result.setTextColor(income < total ? 0xFFAA3030 : 0xFF2457A7);
            }
            catch (Exception ignored) {
                compraResumen.setText("");
                gastoResumen.setText("");
                costoResumen.setText("");
                saleResumen.setText("");
                result.setText("Completa compra y venta con montos válidos para ver el resultado.");
                result.setTextColor(0xFF66788D);
            }
        };
        watch(purchaseTotal, calculate);
        watch(sale, calculate);
        watch(expenseAmount, calculate);
        // The first run happens before any edit, so the summary opens with the prompt text.
        calculate.run();
        TextView summaryHint = ui.text(resumen, "Considera solo la compra y los gastos asociados a esta entrega. No descuenta gastos generales ni registra dinero cobrado.", 13);
        summaryHint.setTextColor(0xFF66788D);

        LinearLayout credito = NativeStyle.fold(body, "Factura de venta y plazo de pago", false);
        EditText invoice = field(ui, credito, "Número de factura", 60);
        Spinner days = term(owner, ui, credito, 0, emisionAt);
        days.setContentDescription("Plazo de cobro del abastecimiento");
        TextView debtHint = ui.text(credito, "La factura es solo una referencia. JalviLin no emite documentos tributarios ni procesa pagos.", 13);
        debtHint.setTextColor(0xFF66788D);

        ui.button(body, "Usar registro detallado por artículos", false, () -> {
            // Taps are ignored while the receipt is still loading.
            if (receipt.loading) return;
            new AlertDialog.Builder(owner).setTitle("Cambiar a registro detallado")
                .setMessage("Se descartarán los datos de este formulario sin guardar.")
                .setNegativeButton("Conservar formulario", null)
                .setPositiveButton("Cambiar", (dialog, which) -> {
                    // The current dialog is closed before the detailed flow opens, which discards
                    // everything typed here.
                    ui.dialog().dismiss();
                    ui.createDetailedSupply();
                }).show();
        });

        // Both IDs are created once per opening of the form, outside the builder, so repeated
        // submit attempts from the same form send the same saleId and expenseId.
        String saleId = UUID.randomUUID().toString();
        String expenseId = UUID.randomUUID().toString();
        ui.dialog("Nuevo abastecimiento", body, () -> {
            // Checks run in a fixed order, and the first failure stops submission with its
            // message: receipt, customer, delivery date, amounts, expense description, then
            // invoice and emission date.
            if (receipt.loading) throw new IllegalArgumentException("Espera a que termine el comprobante.");
            if (ui.value(customer).isEmpty()) throw invalid(customer, "Indica el cliente o embarcación.");
            LocalDate today = LocalDate.now(SalesMath.ZONE);
            if (entregaAt[0].isAfter(today)) throw new IllegalArgumentException("La entrega no puede tener una fecha futura.");
            // Unlike the live summary, these calls pass mark=true, so an invalid amount also gets
            // an error on its field and takes focus.
            long purchase = amount(ui, purchaseTotal, false, true, true);
            long income = amount(ui, sale, false, true, true);
            long expense = amount(ui, expenseAmount, true, false, true);
            if (expense > 0 && ui.value(expenseDescription).isEmpty()) throw invalid(expenseDescription, "Describe el gasto asociado.");
            int daysIndex = days.getSelectedItemPosition();
            if (daysIndex > 0) {
                if (ui.value(invoice).isEmpty()) throw invalid(invoice, "Indica la factura para activar el seguimiento.");
                if (emisionAt[0].isAfter(today)) throw new IllegalArgumentException("La emisión no puede tener una fecha futura.");
            }
            // The item name falls back to a generic label, while purchaseDescription itself is
            // still sent exactly as typed, even when empty.
            String purchaseName = ui.value(purchaseDescription).isEmpty() ? "Compra según comprobante" : ui.value(purchaseDescription);
            // The whole purchase is sent as one item with qty 1 and unitCost equal to the purchase
            // total, so the item cost equals the entered total.
            JSONObject payload = new JSONObject().put("action", "createSupply").put("saleId", saleId)
                .put("customer", ui.value(customer)).put("date", entregaAt[0].toString())
                .put("items", new JSONArray().put(new JSONObject().put("name", purchaseName).put("qty", 1)
                    .put("unit", "unidad").put("unitCost", purchase)))
                .put("purchaseMode", "simple").put("purchaseSupplier", ui.value(supplier))
                .put("purchaseDescription", ui.value(purchaseDescription))
                .put("purchaseReceipt", receipt.value == null ? JSONObject.NULL : receipt.value)
                .put("total", income).put("invoiceNumber", ui.value(invoice)).put("paymentMethod", "otro");
            // The expense is attached only when positive, so a blank or zero expense sends no
            // initialExpense key.
            if (expense > 0) payload.put("initialExpense", new JSONObject().put("id", expenseId)
                .put("description", ui.value(expenseDescription)).put("amount", expense));
            // The credit block is sent only when a term is chosen, with days of 30, 60 or 90 taken
            // from the spinner index.
            if (daysIndex > 0) payload.put("credit", new JSONObject().put("days", daysIndex * 30).put("issuedOn", emisionAt[0].toString()));
            return payload;
        });
        receipt.dialog = ui.dialog();
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Registrar abastecimiento");
    }

    /**
     * Wraps a styled panel with a bold heading and returns the panel, so callers add their fields
     * below the heading.
     */
    static LinearLayout section(NativeSales ui, LinearLayout parent, String title) {
        LinearLayout panel = NativeStyle.panel(parent);
        TextView text = ui.text(panel, title, 18);
        text.setTypeface(null, Typeface.BOLD);
        return panel;
    }

    /**
     * Creates a non-numeric text field and caps its length with a LengthFilter, which stops longer
     * input as it is typed.
     */
    static EditText field(NativeSales ui, LinearLayout parent, String hint, int maximum) {
        EditText field = ui.field(parent, hint, "", false);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
        return field;
    }

    /**
     * The error is set and focus requested right away. The scroll is posted so that it runs after
     * layout, when getWidth and getHeight hold real sizes. The exception is returned rather than
     * thrown, so callers write throw invalid(...).
     */
    static IllegalArgumentException invalid(EditText field, String message) {
        field.setError(message);
        field.requestFocus();
        field.post(() -> field.requestRectangleOnScreen(new android.graphics.Rect(0, 0, field.getWidth(), field.getHeight()), false));
        return new IllegalArgumentException(message);
    }

    /**
     * With empty=true, a blank field gives 0. With positive=true, 0 is rejected. Any exception
     * from ui.whole or from the zero check is replaced by one generic message, and mark decides
     * whether that message is also shown on the field.
     */
    static long amount(NativeSales ui, EditText field, boolean empty, boolean positive, boolean mark) {
        try {
            if (empty && ui.value(field).isEmpty()) return 0;
            long value = ui.whole(field);
            if (positive && value == 0) throw new IllegalArgumentException();
            return value;
        }
        catch (Exception ignored) {
            String message = positive ? "Ingresa un monto entero mayor que cero." : "Ingresa un monto entero igual o mayor que cero.";
            if (mark) throw invalid(field, message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Adds the "Seguimiento" choice (index times 30 days, 0 for none), a live due date and the
     * emission date button, which writes the picked day into emisionAt[0]. Returns the choice; the
     * supply forms and NativeCreditTerms share it.
     */
    static Spinner term(Activity owner, NativeSales ui, LinearLayout credito, int selected, LocalDate[] emisionAt) {
        Spinner days = ui.choice(credito, "Seguimiento", new String[] { "Sin seguimiento", "30 días", "60 días", "90 días" }, selected);
        TextView due = ui.text(credito, "", 16);
        due.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The spinner index maps to 30-day steps: index 2 gives the emission date plus 60 days.
        // Index 0 means no follow-up.
        Runnable updateDue = () -> due.setText(days.getSelectedItemPosition() == 0 ? "Sin seguimiento: no se registra un abono."
            : "Vencimiento: " + NativeStyle.date(emisionAt[0].plusDays(days.getSelectedItemPosition() * 30L).toString()));
        // updateDue is passed as the after action, so picking a new emission date refreshes the
        // due text at once.
        dateButton(owner, ui, credito, "Emisión", emisionAt, updateDue);
        days.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { updateDue.run(); }
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
        updateDue.run();
        return days;
    }

    /**
     * Each edit clears the field's error before recomputing, so a marked error vanishes as soon as
     * the user types.
     */
    static void watch(EditText field, Runnable action) {
        field.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                field.setError(null);
                action.run();
            }
            public void afterTextChanged(android.text.Editable text) {}
        });
    }

    static Button dateButton(Activity owner, NativeSales ui, LinearLayout parent, String label, LocalDate[] value, Runnable after) {
        // The no-op click action is replaced by the listener set below, and the label is built the
        // same way as after a pick.
        Button button = ui.button(parent, label + " · " + NativeStyle.date(value[0].toString()), false, () -> {});
        // Only the label "Entrega" reads as delivery; any other label is announced as emission.
        button.setContentDescription("Elegir fecha de " + (label.equals("Entrega") ? "entrega" : "emisión"));
        button.setOnClickListener(ignored -> {
            DatePickerDialog dialog = new DatePickerDialog(owner, (picker, year, month, day) -> {
                // DatePicker months are zero-based, hence month + 1 here and getMonthValue() - 1
                // when the picker opens.
                value[0] = LocalDate.of(year, month + 1, day);
                button.setText(label + " · " + NativeStyle.date(value[0].toString()));
                after.run();
            }, value[0].getYear(), value[0].getMonthValue() - 1, value[0].getDayOfMonth());
            // The picker is capped at 23:59 of today's date in SalesMath.ZONE, converted to epoch
            // milliseconds through the device's default zone.
            dialog.getDatePicker().setMaxDate(LocalDate.now(SalesMath.ZONE).atTime(23, 59)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
            dialog.show();
        });
        return button;
    }
}
