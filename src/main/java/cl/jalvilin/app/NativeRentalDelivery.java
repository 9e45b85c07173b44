/*
 * Builds the form that records a rental delivery that has already taken place, and supplies
 * rentals.save with a callback that validates everything and returns the operation JSON. Delivery
 * and return dates live in a two-slot array that the date pickers change; chosen items live in
 * quantities, keyed by item id, and each maps to its quantity field. pick filters the available
 * items by search text and adds one through add, which also serves the preselected item.
 * updateMoney checks the money fields while the user types and never throws, while money with
 * throughAlert turns bad input into a field error during save.
 */
package cl.jalvilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registers a rental delivery that already happened; delivered items leave current availability until returned. */
final class NativeRentalDelivery {
    /**
     * Upper bound passed to rentals.integer for the price, payment and deposit fields; the error
     * text in money states the same limit.
     */
    private static final long MAX_AMOUNT = 1000000000000L;

    private final Activity activity;
    private final NativeSales ui;
    private final NativeRentals rentals;
    /**
     * Candidate items for pick and the preselect loop; ids starting with "inv:" are shown as
     * shared inventory in add.
     */
    private final List<JSONObject> available;
    /**
     * Insertion order is kept, so the items array in the saved JSON follows the order items were
     * added; its size is what the 100-item cap in pick checks.
     */
    private final LinkedHashMap<String, EditText> quantities = new LinkedHashMap<>();
    /**
     * Slot 0 is the delivery date and slot 1 the expected return; both start as today in
     * SalesMath.ZONE. An array lets the picker callbacks change them from inside lambdas.
     */
    private final LocalDate[] dates = {LocalDate.now(SalesMath.ZONE), LocalDate.now(SalesMath.ZONE)};
    private final EditText total;
    private final EditText paid;
    private final EditText deposit;
    private final TextView moneySummary;
    private final TextView itemSummary;
    private final LinearLayout cart;

    NativeRentalDelivery(Activity activity, NativeSales ui, NativeRentals rentals,
                         List<JSONObject> available, String preselectedId) {
        this.activity = activity;
        this.ui = ui;
        this.rentals = rentals;
        this.available = available;
        LinearLayout content = ui.col();

        ui.text(content, "Registra una entrega que ya ocurrió. Los artículos entregados dejan de estar disponibles hasta su devolución.", 14);
        LinearLayout renter = NativeSimpleSupply.section(ui, content, "Cliente y fechas");
        EditText customer = NativeSimpleSupply.field(ui, renter, "Cliente", 160);
        TextView dateSummary = ui.text(renter, "", 14);
        // Both buttons are created with empty actions; their labels are set once dates can be
        // read, and their click listeners are set just below.
        Button departure = ui.button(renter, "", false, () -> { });
        Button due = ui.button(renter, "", false, () -> { });
        departure.setContentDescription("Elegir fecha de entrega");
        due.setContentDescription("Elegir devolución prevista");
        updateDates(dateSummary);
        departure.setText(dateLabel(0));
        due.setText(dateLabel(1));
        departure.setOnClickListener(view -> chooseDate(0, () -> {
            departure.setText(dateLabel(0));
            updateDates(dateSummary);
        }));
        due.setOnClickListener(view -> chooseDate(1, () -> {
            due.setText(dateLabel(1));
            updateDates(dateSummary);
        }));

        LinearLayout items = NativeSimpleSupply.section(ui, content, "Artículos entregados");
        itemSummary = ui.text(items, "Agrega al menos un artículo.", 14);
        cart = ui.col();
        items.addView(cart);
        ui.button(items, "Agregar artículo a la entrega", false, this::pick);
        for (JSONObject item : available) {
            // Only an item whose id equals "inv:" followed by preselectedId is added; a null
            // preselectedId adds nothing.
            if (preselectedId != null && ("inv:" + preselectedId).equals(item.optString("id"))) add(item);
        }

        LinearLayout finance = NativeSimpleSupply.section(ui, content, "Precio, cobro y garantía");
        total = ui.field(finance, "Precio total acordado en pesos", "", true);
        ui.text(finance, "Indica el precio acordado por todos los artículos y el período completo.", 13);
        paid = ui.field(finance, "Cobro recibido al entregar", "", true);
        deposit = ui.field(finance, "Garantía recibida", "", true);
        moneySummary = ui.text(finance, "", 17);
        moneySummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.text(finance, "La garantía se registra aparte del precio del arriendo.", 13);
        // Each edit to any money field recomputes the summary, so the balance tracks typing.
        for (EditText field : new EditText[]{total, paid, deposit}) NativeSimpleSupply.watch(field, this::updateMoney);
        updateMoney();

        LinearLayout optional = NativeStyle.fold(content, "Contacto y observaciones · opcional", false);
        EditText contact = NativeSimpleSupply.field(ui, optional, "Contacto del cliente", 200);
        EditText notes = NativeSimpleSupply.field(ui, optional, "Observaciones", 1000);
        // Generated once when the form is built, so every save attempt from this form sends the
        // same id.
        String requestId = UUID.randomUUID().toString();
        rentals.save("Registrar arriendo entregado", content, () -> {
            if (ui.value(customer).isEmpty()) throw NativeSimpleSupply.invalid(customer, "Indica el cliente.");
            // The delivery must be today or earlier and the return on or after it; when either
            // check fails, the error at the end of the callback is thrown.
            if (!dates[0].isAfter(LocalDate.now(SalesMath.ZONE)) && !dates[1].isBefore(dates[0])) {
                if (quantities.isEmpty()) throw new IllegalArgumentException("Agrega al menos un artículo.");
                JSONArray selected = new JSONArray();
                for (Map.Entry<String, EditText> selection : quantities.entrySet()) {
                    long quantity;
                    try {
                        // Anything rentals.integer rejects, as well as zero, is reported as one
                        // field error, so quantities run from 1 to 1,000,000.
                        quantity = rentals.integer(selection.getValue(), 1000000L);
                        if (quantity == 0) throw new IllegalArgumentException();
                    } catch (IllegalArgumentException exception) {
                        throw NativeSimpleSupply.invalid(selection.getValue(), "Indica una cantidad entera mayor que cero.");
                    }
                    // Slot 0 of availability is the free count also shown in pick and add; the
                    // check runs again at save time, not only when the item is picked.
                    if (quantity > rentals.availability(selection.getKey())[0]) {
                        throw NativeSimpleSupply.invalid(selection.getValue(), "La cantidad supera las unidades disponibles.");
                    }
                    selected.put(new JSONObject().put("itemId", selection.getKey()).put("qty", quantity));
                }
                long rate = money(total, false, true);
                long payment = money(paid, true, true);
                long deliveryDeposit = money(deposit, true, true);
                // The deposit is not compared with the price; only the payment may not exceed it.
                // For example, a price of 50,000 with a payment of 60,000 fails here.
                if (payment > rate) throw NativeSimpleSupply.invalid(paid, "El cobro inicial no puede superar el precio acordado.");
                return rentals.op("create", requestId).put("customer", ui.value(customer))
                        .put("contact", ui.value(contact)).put("notes", ui.value(notes))
                        .put("start", dates[0].toString()).put("due", dates[1].toString())
                        .put("total", rate).put("paid", payment).put("deposit", deliveryDeposit)
                        .put("items", selected);
            }
            throw new IllegalArgumentException("Revisa las fechas de entrega y devolución.");
        });
        ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).setText("Confirmar entrega");
    }

    private String dateLabel(int index) {
        return (index == 0 ? "Entrega · " : "Devolución prevista · ") + NativeStyle.date(dates[index].toString());
    }

    /**
     * A negative count means the return date is before the delivery date. For example, delivery on
     * the 3rd and return on the 5th of the same month gives 2 days.
     */
    private void updateDates(TextView summary) {
        long dayCount = ChronoUnit.DAYS.between(dates[0], dates[1]);
        summary.setText(dayCount < 0
                ? "Elige una devolución igual o posterior a la entrega."
                : dayCount == 0 ? "Entrega y devolución el mismo día." : "Días entre entrega y devolución: " + dayCount);
    }

    private void chooseDate(int index, Runnable onChange) {
        // If the return date is earlier than the delivery date, the return picker opens on the
        // delivery date instead.
        LocalDate initial = index == 1 && dates[1].isBefore(dates[0]) ? dates[0] : dates[index];
        DatePickerDialog picker = new DatePickerDialog(activity, (view, year, month, day) -> {
            // DatePicker months start at zero, so one is added to build the LocalDate.
            dates[index] = LocalDate.of(year, month + 1, day);
            onChange.run();
        }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
        ZoneId zone = ZoneId.systemDefault();
        if (index == 0) {
            // The latest selectable delivery date is 23:59 of today's date in SalesMath.ZONE,
            // converted with the device zone that the picker uses.
            picker.getDatePicker().setMaxDate(LocalDate.now(SalesMath.ZONE).atTime(23, 59).atZone(zone).toInstant().toEpochMilli());
        } else {
            // A return earlier than the delivery date cannot be chosen in the picker, although a
            // later change to the delivery date can still leave it earlier.
            picker.getDatePicker().setMinDate(dates[0].atStartOfDay(zone).toInstant().toEpochMilli());
        }
        picker.show();
    }

    private void pick() {
        // The cap is checked before the picker opens, so a full delivery never shows the list.
        if (quantities.size() >= 100) {
            new AlertDialog.Builder(activity).setMessage("Puedes registrar hasta 100 artículos por entrega.")
                    .setPositiveButton("Entendido", null).show();
            return;
        }
        List<JSONObject> candidates = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Skips items already in the delivery and items with nothing free. labels is kept in step
        // with candidates, so one index reads both.
        for (JSONObject item : available) {
            String id = item.optString("id");
            if (quantities.containsKey(id)) continue;
            int free = rentals.availability(id)[0];
            if (free <= 0) continue;
            candidates.add(item);
            String code = item.optString("code");
            labels.add(item.optString("name") + (code.isEmpty() ? "" : " · " + code) + " · " + free + " disponibles");
        }
        if (candidates.isEmpty()) {
            new AlertDialog.Builder(activity).setMessage("Ya agregaste todos los artículos disponibles.")
                    .setPositiveButton("Entendido", null).show();
            return;
        }
        LinearLayout picker = ui.col();
        picker.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), 0);
        EditText search = ui.field(picker, "Buscar artículo", "", false);
        ListView list = new ListView(activity);
        picker.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(240)));
        TextView count = ui.text(picker, "", 13);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        List<JSONObject> matches = new ArrayList<>();
        // Rebuilds matches and the adapter rows together, so a row's position in the list is also
        // its index in matches. The search text is normalised with ui.norm and matched against the
        // name and code.
        Runnable filter = () -> {
            String query = ui.norm(ui.value(search));
            matches.clear();
            adapter.clear();
            for (int index = 0; index < candidates.size(); index++) {
                JSONObject item = candidates.get(index);
                if (ui.norm(item.optString("name") + " " + item.optString("code")).contains(query)) {
                    matches.add(item);
                    adapter.add(labels.get(index));
                }
            }
            count.setText(matches.isEmpty() ? "Ningún artículo coincide." : matches.size() + " artículos");
        };
        NativeSimpleSupply.watch(search, filter);
        filter.run();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Artículo entregado").setView(picker)
                .setNegativeButton("Volver", null).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            add(matches.get(position));
            dialog.dismiss();
        });
        dialog.show();
        NativeStyle.dialog(dialog);
    }

    private void add(JSONObject item) {
        String id = item.optString("id");
        // Guards against adding the same id twice, for example the preselected item picked again.
        if (quantities.containsKey(id)) return;
        LinearLayout row = NativeStyle.panel(cart);
        ui.text(row, item.optString("name"), 17).setTypeface(null, Typeface.BOLD);
        ui.text(row, (id.startsWith("inv:") ? "Inventario compartido" : "Exclusivo para arriendo") + " · " + rentals.availability(id)[0] + " disponibles", 14);
        // The quantity starts at 1; save reads and validates it only when the form is confirmed.
        EditText quantity = ui.field(row, "Cantidad a entregar", "1", true);
        quantity.setContentDescription("Cantidad a entregar · " + item.optString("name"));
        quantities.put(id, quantity);
        ui.button(row, "Quitar artículo", false, () -> {
            // Removing the item drops both its map entry and its row, so save no longer sends it
            // and the count shrinks.
            quantities.remove(id);
            cart.removeView(row);
            updateCount();
        }).setContentDescription("Quitar " + item.optString("name"));
        updateCount();
    }

    private void updateCount() {
        itemSummary.setText(quantities.isEmpty() ? "Agrega al menos un artículo." : quantities.size() + " de 100 artículos seleccionados");
    }

    /**
     * An empty optional field counts as zero. With throughAlert the error is turned into a field
     * error for save; without it the original exception is rethrown for updateMoney to catch.
     */
    private long money(EditText field, boolean optional, boolean throughAlert) {
        try {
            if (optional && ui.value(field).isEmpty()) return 0;
            return rentals.integer(field, MAX_AMOUNT);
        } catch (IllegalArgumentException invalid) {
            if (throughAlert) throw NativeSimpleSupply.invalid(field, "Ingresa un monto entero entre cero y $1.000.000.000.000.");
            throw invalid;
        }
    }

    private void updateMoney() {
        try {
            // The price is required, so an empty or invalid price falls to the hint in the catch.
            // For example, a price of 50,000 with a payment of 20,000 shows 30,000 still to
            // collect, with the deposit listed separately.
            long rate = money(total, false, false);
            long payment = money(paid, true, false);
            long deliveryDeposit = money(deposit, true, false);
            moneySummary.setText(payment > rate
                    ? "El cobro inicial supera el precio acordado."
                    : "Por cobrar: " + ui.money(rate - payment) + "\nGarantía recibida: " + ui.money(deliveryDeposit));
        } catch (IllegalArgumentException invalid) {
            moneySummary.setText("Completa el precio y revisa los montos para ver el saldo.");
        }
    }
}
