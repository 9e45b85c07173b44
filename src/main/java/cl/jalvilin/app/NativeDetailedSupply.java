/*
 * The detailed counterpart of NativeSimpleSupply's form: the purchase is entered as article lines
 * (name, quantity, unit and unit cost) instead of one total. It sends the same "createSupply"
 * operation with purchaseMode "detailed", the lines under supplyItems and, under items, one line
 * of qty 1 whose unitCost is the purchase total, the cost NativeSupplyDetails.purchase and
 * NativeSupplyExpense read. Constructing it opens the form.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fields and units are parallel lists, where index i is the i-th article card; calculate reads
 * them all to refresh the summary.
 */
final class NativeDetailedSupply {
    private final NativeSales ui;
    private final LinearLayout lines;
    /** Per line: name, quantity and unit cost fields, plus the unit choice. */
    private final List<EditText[]> fields = new ArrayList<>();
    private final List<Spinner> units = new ArrayList<>();
    /**
     * A no-op at first, because the first line() call in the constructor runs before the real
     * summary is assigned.
     */
    private Runnable calculate = () -> {};

    NativeDetailedSupply(Activity owner, NativeSales ui) {
        this.ui = ui;
        LinearLayout body = ui.col();
        ui.text(body, "Registro detallado · artículos de la compra", 19).setTypeface(null, Typeface.BOLD);
        ui.text(body, "Registra cada artículo comprado para un cliente. No crea productos ni cambia el inventario.", 14).setTextColor(0xFF66788D);

        LinearLayout entrega = NativeSimpleSupply.section(ui, body, "1. Cliente y entrega");
        EditText customer = NativeSimpleSupply.field(ui, entrega, "Cliente o embarcación", 160);
        final LocalDate[] entregaAt = { LocalDate.now(SalesMath.ZONE) };
        // The emission date starts on the delivery day but is kept separately, and the delivery
        // picker does not update it.
        final LocalDate[] emisionAt = { entregaAt[0] };
        NativeSimpleSupply.dateButton(owner, ui, entrega, "Entrega", entregaAt, () -> {});

        LinearLayout compra = NativeSimpleSupply.section(ui, body, "2. Artículos y comprobante");
        EditText supplier = NativeSimpleSupply.field(ui, compra, "Proveedor · opcional", 160);
        lines = ui.col();
        compra.addView(lines);
        // Starts the form with one article card.
        line();
        ui.button(compra, "＋ Agregar artículo", false, this::line);
        NativeSupplyReceipt.Draft receipt = ui.receiptManager().control(compra);

        LinearLayout venta = NativeSimpleSupply.section(ui, body, "3. Venta al cliente");
        EditText sale = ui.field(venta, "Total de venta en pesos", "", true);
        ui.text(venta, "Lo que cobrarás por toda la entrega. Usa la misma base de impuestos para compra, venta y gastos.", 13).setTextColor(0xFF66788D);

        LinearLayout gasto = NativeStyle.fold(body, "Gasto asociado · opcional", false);
        ui.text(gasto, "Solo costos adicionales, como transporte. No repitas el total de compra. El gasto aparecerá también en Gastos.", 13).setTextColor(0xFF66788D);
        EditText expenseAmount = ui.field(gasto, "Transporte u otro gasto en pesos", "", true);
        EditText expenseDescription = NativeSimpleSupply.field(ui, gasto, "Descripción del gasto", 250);

        LinearLayout resumen = NativeSimpleSupply.section(ui, body, "Resumen de esta entrega");
        TextView summary = ui.text(resumen, "", 15);
        TextView result = ui.text(resumen, "", 21);
        result.setTypeface(null, Typeface.BOLD);
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Nothing is marked while typing; any invalid line or amount shows the prompt instead.
        calculate = () -> {
            try {
                // Reads the lines without marking fields; Math.addExact throws on overflow, and
                // that lands in the catch below like any invalid input.
                long purchase = purchase(null, false), expense = NativeSimpleSupply.amount(ui, expenseAmount, true, false, false);
                long income = NativeSimpleSupply.amount(ui, sale, false, true, false), total = Math.addExact(purchase, expense);
                summary.setText("Compra: " + ui.money(purchase) + "\nGastos asociados: " + ui.money(expense)
                    + "\nCosto de esta entrega: " + ui.money(total) + "\nVenta: " + ui.money(income));
                // A loss gives a negative result, which is shown in red.
                result.setText("Resultado estimado: " + ui.money(income - total));
                result.setTextColor(income < total ? 0xFFAA3030 : 0xFF2457A7);
            }
            catch (Exception ignored) {
                summary.setText("");
                result.setText("Completa los artículos y la venta con montos válidos para ver el resultado.");
                result.setTextColor(0xFF66788D);
            }
        };
        NativeSimpleSupply.watch(sale, calculate);
        NativeSimpleSupply.watch(expenseAmount, calculate);
        calculate.run();

        LinearLayout credito = NativeStyle.fold(body, "Factura de venta y plazo de pago", false);
        EditText invoice = NativeSimpleSupply.field(ui, credito, "Número de factura", 60);
        // Index 0 means no term; the picked emission date is written into emisionAt.
        Spinner days = NativeSimpleSupply.term(owner, ui, credito, 0, emisionAt);
        ui.text(credito, "La factura es solo una referencia. JalviLin no emite documentos tributarios ni procesa pagos.", 13).setTextColor(0xFF66788D);

        // Created once per form, so repeated submits send the same ids.
        String saleId = UUID.randomUUID().toString();
        String expenseId = UUID.randomUUID().toString();
        ui.dialog("Nuevo abastecimiento", body, () -> {
            // Saving is refused while the receipt is still loading.
            if (receipt.loading) throw new IllegalArgumentException("Espera a que termine el comprobante.");
            if (ui.value(customer).isEmpty()) throw NativeSimpleSupply.invalid(customer, "Indica el cliente o embarcación.");
            LocalDate today = LocalDate.now(SalesMath.ZONE);
            if (entregaAt[0].isAfter(today)) throw new IllegalArgumentException("La entrega no puede tener una fecha futura.");
            JSONArray supplyItems = new JSONArray();
            // This time the field at fault is marked, and supplyItems is filled with each article
            // line.
            long purchase = purchase(supplyItems, true);
            long income = NativeSimpleSupply.amount(ui, sale, false, true, true);
            long expense = NativeSimpleSupply.amount(ui, expenseAmount, true, false, true);
            // A description is required only when there is an expense amount.
            if (expense > 0 && ui.value(expenseDescription).isEmpty()) throw NativeSimpleSupply.invalid(expenseDescription, "Describe el gasto asociado.");
            int daysIndex = days.getSelectedItemPosition();
            // A term needs an invoice number and an emission date that is not in the future.
            if (daysIndex > 0) {
                if (ui.value(invoice).isEmpty()) throw NativeSimpleSupply.invalid(invoice, "Indica la factura para activar el seguimiento.");
                if (emisionAt[0].isAfter(today)) throw new IllegalArgumentException("La emisión no puede tener una fecha futura.");
            }
            // paymentMethod is always "otro" here; the purchase total goes as the single summary
            // line's unitCost.
            JSONObject payload = new JSONObject().put("action", "createSupply").put("saleId", saleId)
                .put("customer", ui.value(customer)).put("date", entregaAt[0].toString())
                .put("items", new JSONArray().put(new JSONObject().put("name", "Compra detallada por artículos").put("qty", 1)
                    .put("unit", "unidad").put("unitCost", purchase)))
                .put("supplyItems", supplyItems).put("purchaseMode", "detailed").put("purchaseSupplier", ui.value(supplier))
                .put("purchaseReceipt", receipt.value == null ? JSONObject.NULL : receipt.value)
                .put("total", income).put("invoiceNumber", ui.value(invoice)).put("paymentMethod", "otro");
            // initialExpense is sent only for a positive amount, reusing the form's fixed
            // expenseId.
            if (expense > 0) payload.put("initialExpense", new JSONObject().put("id", expenseId)
                .put("description", ui.value(expenseDescription)).put("amount", expense));
            // For example, term index 2 gives 60 days.
            if (daysIndex > 0) payload.put("credit", new JSONObject().put("days", daysIndex * 30).put("issuedOn", emisionAt[0].toString()));
            return payload;
        });
        // The receipt control is given the dialog that was just opened.
        receipt.dialog = ui.dialog();
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Registrar abastecimiento");
    }

    /** Adds an article card with its fields and a button that removes it. */
    private void line() {
        LinearLayout card = NativeStyle.panel(lines);
        // row[2] is filled after the unit spinner, so the card shows name, quantity, unit and then
        // cost.
        EditText[] row = { NativeSimpleSupply.field(ui, card, "Artículo", 160), ui.field(card, "Cantidad", "1", true), null };
        Spinner unit = ui.choice(card, "Unidad", NativeInventory.UNITS, 0);
        row[2] = ui.field(card, "Costo unitario en pesos", "", true);
        fields.add(row);
        units.add(unit);
        // The summary is assigned after the first line exists, so the watchers read the field late.
        NativeSimpleSupply.watch(row[1], () -> calculate.run());
        NativeSimpleSupply.watch(row[2], () -> calculate.run());
        ui.button(card, "Quitar artículo", false, () -> {
            lines.removeView(card);
            // The index is read before fields.remove, so the matching spinner is removed and units
            // stays aligned with fields.
            units.remove(fields.indexOf(row));
            fields.remove(row);
            calculate.run();
        });
        // Adding a line refreshes the summary right away.
        calculate.run();
    }

    /**
     * Sums each line's quantity times unit cost, rounded to the peso as NativeSupplyDetails shows
     * it, and adds the lines to out when given. With mark, the field at fault shows the error.
     */
    private long purchase(JSONArray out, boolean mark) throws Exception {
        // With no lines, this throws in summary mode too, so the summary shows the prompt.
        if (fields.isEmpty()) throw new IllegalArgumentException("Agrega al menos un artículo.");
        long total = 0;
        for (int i = 0; i < fields.size(); i++) {
            EditText[] row = fields.get(i);
            // The spinner position indexes NativeInventory.UNITS, the same list the spinner was
            // built from.
            String unit = NativeInventory.UNITS[units.get(i).getSelectedItemPosition()];
            // Empty names are checked only when marking, so the summary still shows while names
            // are blank.
            if (mark && ui.value(row[0]).isEmpty()) throw NativeSimpleSupply.invalid(row[0], "Escribe el nombre del artículo.");
            double qty;
            // Text that cannot be read becomes -1, which fails the check below with the same
            // message.
            try { qty = ui.number(row[1]); } catch (Exception e) { qty = -1; }
            if (qty <= 0 || !NativeInventory.validQuantity(qty, unit)) {
                String message = "Cantidad no válida: usa enteros para unidades, cajas, tambores, paquetes y botellas; hasta 3 decimales para medidas.";
                throw mark ? NativeSimpleSupply.invalid(row[1], message) : new IllegalArgumentException(message);
            }
            long cost = NativeSimpleSupply.amount(ui, row[2], false, true, mark);
            // For example, 2.5 × 1999 = 4997.5, which rounds to 4998; an overflowing total throws.
            total = Math.addExact(total, Math.round(qty * cost));
            // Each sent line keeps the unrounded quantity and the unit cost; only the total is
            // rounded.
            if (out != null) out.put(new JSONObject().put("name", ui.value(row[0])).put("qty", qty).put("unit", unit).put("unitCost", cost));
        }
        return total;
    }
}
